/*
 * Collects the nodes named by one replication configuration node. The constructor parses the
 * node's tagged content into per-node settings (Conf), excluded node ids and an optional node-type
 * filter. getNodes later walks each configured root, and its children when asked, handing every
 * accepted node to the owning Replication with an option mask. Parsing must finish before
 * getNodes, because the walk reads nodeConf, excludeNodes and nodeTypeFilter.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.NodeType;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

public class ReplicationConf
	{
		/**
		 * Settings of one configured root node: option holds NOP_ bits, the two data filters hold
		 * node ids read under tag 151 and stay 0 when absent, and fieldFilter stays null unless a
		 * field list was present.
		 */
		public static class Conf
			{
				public final double nodeId;
				public int option = 0;
				public double includeDataFilter = 0, excludeDataFilter = 0;
				public IntegerSet fieldFilter = null;						

				public Conf( double nodeId )
					{
						this.nodeId = nodeId;
					}
			}

		public ReplicationConf( double id, final Replication replication ) throws InformException, IOException, SQLException
			{
				this.id = id;
				this.replication = replication;
				load();
			}

		/**
		 * Each call starts with an empty processed set, so every node is handed over again; the
		 * count includes nodes marked processed but then skipped by the time check.
		 */
		public int getNodes() throws InformException, SQLException
			{
				processedNodes = new DoubleSet();
				processRootNodes();
				return processedNodes.size();
			}

		private void load() throws InformException, IOException, SQLException
			{
				byte constent[] = MtdEngine.getNodeContent( id );
				load( new TaggedReader( constent ) );
			}
		
		
		
		private void load( TaggedReader in ) throws IOException, InformException, SQLException
			{
				while( in.next() )
					switch( in.getCurrentTag() )
						{
							case 1: // настройка узла
								loadNodeConf( in );
								break;

							case 22: // общие настройки
								loadSharedConf( in );
								break;

							case 4: // исключаемые узлы
								loadExcludeConf( in );
								break;

							case 3: // фильтр по типам узлов
								// An empty type list leaves the filter null, which means every
								// node type is accepted; several tag-3 sections add to one filter.
								int types[] = LittleEndian.toIntArray( in.getRaw() );
								if( types.length == 0 )
									break;
								if( nodeTypeFilter == null )
									nodeTypeFilter = new BitSet();
								for( int type : types )
									nodeTypeFilter.set( type );
								break;
						}
			}
		
		
		
		private void loadSharedConf( TaggedReader in ) throws IOException, InformException, SQLException
			{
				// Reads consecutive tag-151 shared configuration ids and returns at the first
				// other tag.
				while( in.next() )
					switch( in.getCurrentTag() )
						{
							case 151:
								replication.addSharedConf( in.getDouble() );
								break;
								
							default:
								return;
						}
			}
		
		
		
		private void loadExcludeConf( TaggedReader in ) throws IOException, InformException, SQLException
			{
				double nodeId = -1;
				DoubleSet excludeParents = new DoubleSet();

				// Tag 15 ends the section. Tag 24 applies to the id read most recently under tag
				// 151, so it must follow that id.
				while( in.next() && in.getCurrentTag() != 15 )
					switch( in.getCurrentTag() )
						{
							case 151:
								nodeId = in.getDouble();
								excludeNodes.add( nodeId );
								break;

							case 24: // исключать также дочерние узлы
								excludeParents.add( nodeId );
								break;
						}
			
				// Children of marked nodes join excludeNodes only after the section is read, using
				// the node-type filter as parsed so far.
				for( Cursor.Double c : excludeParents )
					enumChildren( c.value, excludeNodes, null, null );
			}
		
		
		
		private void loadNodeConf( TaggedReader in ) throws IOException, TaggedReaderException
			{
				double nodeId = in.getNodeID();
				// A reference to id 0 rejects the whole configuration.
				if( nodeId == 0 )
					throw new ReplicationException( "\u0423\u0437\u0435\u043b \u0440\u0435\u043f\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0441\u0441\u044b\u043b\u043a\u0438 \u043d\u0430 \u0443\u0437\u043b\u044b \u0441 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u043e\u043c 0. \u0420\u0435\u043f\u043b\u0438\u043a\u0430\u0446\u0438\u044f \u043d\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430." );
				Conf conf = new Conf( nodeId );
				// The Conf is registered before its options are read; tag 2 ends its section.
				nodeConf.add( conf );
				
				while( in.next() && in.getCurrentTag() != 2 )
					{
						switch( in.getCurrentTag() )
							{
								case 7:
									conf.option = in.getInt();
									break;
									
								case 5:
									in.skip();
									// After skip(), the filter node id is read from tag 151; tag 6
									// works the same way.
									conf.includeDataFilter = in.getDouble( 151 );
									break;
									
								case 6:
									in.skip();
									conf.excludeDataFilter = in.getDouble( 151 );
									break;
									
								case 18: // список полей
									in.skip();
									// The field list is a nested stream in which only tag-163
									// integers are collected; repeated lists merge into one set.
									TaggedReader stream = in.getStreamReader();
									if( conf.fieldFilter == null )
										conf.fieldFilter = new IntegerSet();
									while( stream.next() )
										{
											if( stream.getCurrentTag() != 163 )
												continue;
											conf.fieldFilter.add( stream.getInt() );
										}
									break;
							}
					}
			}
		
		
		
		/**
		 * Needs processedNodes set, as getNodes does. The root comes first in the list, followed
		 * by its children when NOP_CHILD_DEPENDENCY is set.
		 */
		protected void processRootNode( Conf conf ) throws InformException, SQLException
			{
				DoubleSet nodeIds = new DoubleSet();
				DoubleList nodes = new DoubleList( 8 );
				nodes.add( conf.nodeId );
				if( (conf.option & ReplicationConsts.NOP_CHILD_DEPENDENCY) != 0 )
					enumChildren( conf.nodeId, nodeIds, nodes, null );
				
				
				// проход по узлам для включения в реплику элементов метабазы
				for( Cursor.Double c : nodes )
					{
						double nodeId = c.value;
						// Skips excluded, already handed-over, missing and type-filtered nodes in
						// that order; a node passing all four is marked processed before the time
						// check.
						if( excludeNodes.contains( nodeId ) )
							continue;
						if( processedNodes.contains( nodeId ) )
							continue;
						
						Node node = MtdEngine.getNode( nodeId );
						if( node == null )
							continue;
						if( nodeTypeFilter != null && !nodeTypeFilter.get( node.getType() ) )
							continue;
						processedNodes.add( nodeId );
						
						int option = 0;
						if( (conf.option & ReplicationConsts.NOP_REPLACE_CHILDREN) != 0 )
							option |= ReplicationConsts.NA_ACL;
						
						double time = DateTime.fromUnixTime( node.lastModificationTime() );
						boolean excludeByTime = !replication.isProcessNodeByTime( time );
						// Example: NOP_INCLUDE_DATA (4) on a table whose database allows
						// replication and which passes the time check gives 1|2 = 3, or 7 with
						// NOP_REPLACE_CHILDREN adding NA_ACL. Under NOP_DATA_ONLY or a time
						// exclusion only bit 2 can be set, and a table whose database disables
						// replication is still added without it.
						if( !replication.isSyncMetadata() && node.getType() == NodeType.TABLE && (conf.option & (ReplicationConsts.NOP_INCLUDE_DATA|ReplicationConsts.NOP_DATA_ONLY)) != 0 )
							{
								boolean canDataScope = true;
								if( node instanceof TableNode )
									{
										DatabaseDescriptor databaseDescriptor = ((TableNode)node).getDescriptor().getDbDescIfExists();
										// Only a table whose database descriptor exists and has
										// replication disabled loses the data bit.
										canDataScope = databaseDescriptor == null || !databaseDescriptor.isReplicationDisabled();
									}
							
								if( excludeByTime || (conf.option & ReplicationConsts.NOP_DATA_ONLY) != 0 )
									{
										if( canDataScope )
											option |= 2;
									}
								else
									{
										option |= 1;
										if( (conf.option & ReplicationConsts.NOP_INCLUDE_DATA) != 0 && canDataScope )
											option |= 2;
									}
							}
						else
							{
								// Outside the table-data case, a node failing the time check is
								// not added at all.
								if( excludeByTime ) // исключено фильтром
									continue;
								option |= 1;
								if( (conf.option & ReplicationConsts.NOP_AUTHENTICATION_ONLY) != 0 && node.getType() == NodeType.USER )
									option |= 8;
							}
						
						replication.addItem( node, option, conf );
					}
			}
		
		
		
		protected void processRootNodes() throws InformException, SQLException
			{
				for( Conf conf : nodeConf )
					{
						// An excluded root is skipped together with its children; the owner's idle
						// runs after each processed root.
						if( excludeNodes.contains( conf.nodeId ))
							continue;
						processRootNode( conf );
						idle();
					}
			}
		
		
		
		private void idle()
			{
				replication.idle();
			}
		
		
		
		/**
		 * A missing node adds nothing; otherwise enumeration is delegated to the node with the
		 * metabase connection and the node-type filter.
		 */
		private void enumChildren( double nodeId, DoubleSet children, DoubleList orderedChildrent, DoubleSet excludeNodes ) throws InformException, SQLException
			{
				Node node = MtdEngine.getNode( nodeId );
				if( node != null )
					node.enumerateChildren( replication.metabaseConnector(), nodeTypeFilter, children, excludeNodes, orderedChildrent );
			}
		

		
		private final double id;
		private BitSet nodeTypeFilter = null;
		private final ArrayList<Conf> nodeConf = new ArrayList<>();
		private final DoubleSet excludeNodes = new DoubleSet();
		/**
		 * Ids handed to the owner during the current getNodes call; null before the first call.
		 */
		private DoubleSet processedNodes = null;
		private final Replication replication;// ссылка на родителя		
	}
