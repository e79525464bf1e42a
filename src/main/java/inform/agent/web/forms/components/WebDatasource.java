/*
 * Builds the client-side JavaScript statement for a form's table datasource from its tagged
 * definition. loadTag fills the table id, search node, parameter bindings, link, relations and
 * sortings as tags arrive, and load then trims the user-sorting flag. generate writes one
 * DM.TableDatasource statement to an Appendable, first calling the ResolveGenerator for every
 * datasource this one reads from, so those statements come earlier and each is written only once.
 * appendUsedDirectoriesTo reports to a Scanner the field paths this datasource touches, and
 * ResolveGenerator passes each datasource the field set its Scanner holds for it. Static helpers
 * resolve field paths across referenced tables and write field descriptions as object literals.
 */
package inform.agent.web.forms.components;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.SortDirection;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.sql.ExtraField;
import inform.agent.web.JSON;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.Resolver;
import inform.agent.web.forms.WebForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WebDatasource extends WebComponentContainer implements DatasourceUsage
{
	/**
	 * Tags at the top level of the datasource definition stream; a 43 entry is followed by a 44 or
	 * 45 tag giving its direction.
	 */
	private static final int TAG_SS_DATASOURCE_TABLE_ID = 40;
	private static final int TAG_SS_DATASOURCE_SEARCH_ID = 41;
	private static final int TAG_SS_DATASOURCE_PARAMS = 42;
	private static final int TAG_SS_DATASOURCE_SORT_ASCENDING = 44;
	private static final int TAG_SS_DATASOURCE_SORT_DESCENDING = 45;
	private static final int TAG_SS_DATASOURCE_SORT_FIELD = 43;
	private static final int TAG_SS_DATASOURCE_SCROLLABLE = 46;
	private static final int TAG_SS_DATASOURCE_KIND = 47;
	private static final int TAG_SS_DATASOURCE_BLOB_RECEIVING = 48;
	private static final int TAG_SS_DATASOURCE_LOCK_RECORDS = 49;
	private static final int TAG_SS_DATASOURCE_RELATIONS = 50;
	
	/**
	 * Tags inside one relation substream; the same numbers are reused by other substreams, so each
	 * set is read only by its own reader.
	 */
	private static final int TAG_MASTER_FIELD = 1;
	private static final int TAG_DATASOURCE = 2;
	private static final int TAG_FIELD = 3;
	
	private static final int TAG_SS_CHILD_DATASOURCE = 51;	
	private static final int TAG_SS_SORTING = 52;
	/**
	 * Inside a sorting substream, marks the sorting as chosen by the user.
	 */
	private static final int TAG_SS_SORTING_USER = 1;
	private static final int TAG_SS_DATALINK = 53;
	private static final int TAG_SS_ACTUAL_POINT_VALUE = 54;
	private static final int TAG_SS_ACTUAL_POINT_PARAM = 55;
	
	private static final int TAG_SS_DSORT = 56;
	/**
	 * Tags inside the substream of TAG_SS_DSORT.
	 */
	private static final int TAG_DSORT_ID = 1;
	private static final int TAG_DSORT_FIELDS = 3;

	
	/**
	 * Writes datasource statements in dependency order: a datasource's dependencies are generated
	 * before its own statement, and each id at most once per generator. generated holds finished
	 * ids; inprogress holds every id ever entered and is never cleared, so entering an id again
	 * before it reaches generated means a dependency cycle.
	 */
	public static class ResolveGenerator
	{
		public final Scanner scanner;
		private final IntegerSet generated, inprogress;
		public ResolveGenerator(Scanner scanner)
		{
			generated = new IntegerSet();
			inprogress = new IntegerSet();
			this.scanner = scanner;
		}
		void generate(int dsid, Appendable out, Resolver resolver) throws IOException
		{
			// -1 stands for no datasource.
			if ( dsid == -1 ) return;
			if ( generated.contains(dsid) ) return;
			// Reached only when an id is entered again before it finished, as when A needs B and B
			// needs A.
			if ( !inprogress.add(dsid) ) throw new InformException("Cyclic error");			
			WebDatasource ds = (WebDatasource)resolver.resolveComponent(dsid);
			if ( ds != null )
			{
				DatasourceUsage.Scanner.Fields.Ds fieldsDs = scanner.datasources.get(dsid);
				if ( fieldsDs != null )				
					ds.generate(out,this,fieldsDs.fields,resolver);
			}
			// Marked done even when the id resolves to nothing or the scanner lacks it, so it is
			// not tried again.
			generated.add(dsid);
		}
		/**
		 * Generates every datasource the scanner knows; ids already written as dependencies are
		 * skipped.
		 */
		public void generate(Appendable out, Resolver resolver) throws IOException
		{
			for ( DatasourceUsage.Scanner.Fields.Ds ds : scanner.datasources )
				if ( !generated.contains(ds.key()) )
					generate(ds.key(),out,resolver);
		}
	}
	
	/**
	 * One sort key: a direction and a field path in the form read by resolveFieldDescriptor.
	 */
	private static class SortingField
	{
		final SortDirection direction;
		final int[] fpath;
		SortingField(SortDirection direction, int ... fpath)
		{
			this.direction = direction;
			this.fpath = fpath;
		}
	}
	
	/**
	 * A set of sort keys; id is its key in the client's sortings map.
	 */
	private static class Sorting
	{
		final int id;
		final List<SortingField> fields;
		boolean user;
		Sorting(int id)
		{
			fields = new ArrayList<>(1);
			this.id = id;
		}
		/**
		 * Writes {paths:[[dir,path],...]} with dir as the direction's ordinal; a key over path
		 * {4,7} becomes [dir,[4, 7]], since Arrays.toString puts a space after each comma.
		 * user:true is added only when the flag is set.
		 */
		void jsonify(Appendable out) throws IOException
		{
			out.append("{paths:[");
			boolean nc = false;
			for ( SortingField s : fields )
			{
				if ( nc ) out.append(',');
				out.append('[')
					.append(Integer.toString(s.direction.ordinal()))
					.append(',')
					.append(Arrays.toString(s.fpath))
					.append(']');
				nc = true;
			}			
			out.append(']');
			if ( user )
				out.append(",user:true");
			out.append('}');
		}
	}
	
	/**
	 * Binds a field of this datasource to a field of another datasource, as read from a relation
	 * substream.
	 */
	private static class Relation
	{
		final int fieldId, linkDaatsourceId, linkFieldId;
		Relation(TaggedReader reader) throws IOException
		{
			int fid = 0;
			int lds = 0;
			int lfid = 0;
			// A later TAG_MASTER_FIELD entry overwrites an earlier one; values absent from the
			// stream stay 0.
			while ( reader.next() )
			{
				if ( reader.getCurrentTag() == TAG_MASTER_FIELD )
				{
					fid = reader.getInt();
					// The target datasource and field are read with their expected tags right
					// after the master field value.
					lds = reader.getInt(TAG_DATASOURCE);
					lfid = reader.getInt(TAG_FIELD);
				}
			}
			fieldId = fid;
			linkDaatsourceId = lds;
			linkFieldId = lfid;
		}
	}
	
	/**
	 * Data parsed from the search node: the raw parameter definitions and extra fields keyed by
	 * id.
	 */
	private static class SD
	{
		byte[] parameters;
		IntegerHash<ExtraField> extraFields = new IntegerHash<>();
	}
	
	/**
	 * Node id of the table; it is also the node written when there is no search node.
	 */
	private double tableId;
	private WebForm.NodeData<SD,IOException> search;
	/**
	 * Raw parameter bindings stream, kept unparsed until generate or appendUsedDirectoriesTo reads
	 * it.
	 */
	private byte[] pbindings;
	/**
	 * Link id in the parent datasource's table; 0 means no link.
	 */
	private int linkId;
	/**
	 * Default sorting, filled by the sort-field and sorting tags; the constructor also adds it to
	 * sortings, where its fixed id 1000 is its key.
	 */
	private final Sorting sorting = new Sorting(1000);
	private final Collection<Sorting> sortings = new ArrayList<>();
	private final Collection<Relation> relations = new ArrayList<>();
	private final double ownerId;
	
	public WebDatasource(int id, int options, WebComponentContainer parent)
	{
		super(id, parent, false);
		ownerId = parent != null ? parent.getOwnerId() : 0.0;
		sortings.add(sorting);
	}
	
	public double table()
	{
		return tableId;
	}
	
	@Override
	public void load(TaggedReader reader) throws IOException
	{
		super.load(reader);
		// The user flag survives only for exactly one sort key with a single-element path; one key
		// on path {5} keeps it, while a path {5,2} or a second key clears it.
		sorting.user = sorting.user && sorting.fields.size() == 1 && sorting.fields.get(0).fpath.length == 1;
	}
	
	@Override
	protected void loadTag(TaggedReader reader) throws IOException
	{
		switch ( reader.getCurrentTag() )
		{
			case TAG_SS_DATASOURCE_TABLE_ID:
				reader.skip();
				tableId = reader.getDouble();
				break;
			case TAG_SS_DATASOURCE_SEARCH_ID:
				// The search node is kept by id; read parses its content into an SD, which
				// generate and resolveDataType obtain through search.fetch().
				search = new WebForm.NodeData<SD,IOException>(reader.getNodeID())
				{
					@Override
					protected SD read(Node node) throws IOException
					{
						SD result = new SD();
						TaggedReader reader = new TaggedReader(((BasicNode)node).getContent());
						// For this node type the parameter stream sits in a tag 153 entry nested
						// inside a tag 152 substream; only the first 153 in each 152 substream is
						// taken, and no extra fields are read.
						if ( node.getType() == NodeType.SERVERSIDE_TABLE )
						{
							while ( reader.next() )
							{
								if ( reader.getCurrentTag() == 152 )
								{
									TaggedReader stream = new TaggedReader(reader.getSubStream());
									while ( stream.next() )
									{
										if ( stream.getCurrentTag() == 153 )
										{
											result.parameters = stream.getSubStreamData();
											break;
										}
									}
								}
							}
						}
						else
						{
							// Other nodes carry tag 153 parameters at top level plus tag 32
							// entries, each parsed into an ExtraField; a later 153 replaces an
							// earlier one.
							while ( reader.next() )
							{
								switch ( reader.getCurrentTag() )
								{
									case 153:
										result.parameters = reader.getSubStreamData();
										break;
									case 32:
										result.extraFields.add(new ExtraField(reader.getSubStreamReader()));
										break;
								}
							}
						}
						return result;
					}
				};
				break;
			case TAG_SS_DATASOURCE_PARAMS:
				reader.skip();
				pbindings = reader.getSubStreamData();
				break;
			case TAG_SS_DATASOURCE_SORT_FIELD:
				{
					// Single-field sort key; the direction stays ascending when the next tag is
					// neither direction tag.
					int fid = reader.getInt();
					SortDirection dir = SortDirection.ASCENDING;
					switch ( reader.getNextTag() )
					{
						case TAG_SS_DATASOURCE_SORT_ASCENDING:
							dir = SortDirection.ASCENDING;
							break;
						case TAG_SS_DATASOURCE_SORT_DESCENDING:
							dir = SortDirection.DESCENDING;
							break;
					}
					sorting.fields.add(new SortingField(dir,fid));
				}
				break;
			case TAG_SS_CHILD_DATASOURCE:
				// Child datasources become components of this container.
				components.add(loadTypedComponent(reader));
				break;
			case TAG_SS_SORTING:
				// Clearing first makes this tag replace keys added by earlier single sort-field
				// tags rather than append to them.
				sorting.fields.clear();
				loadSorting(reader.getSubStreamReader(),sorting);
				break;
			case TAG_SS_DATASOURCE_RELATIONS:
				relations.add(new Relation(reader.getSubStreamReader()));
				break;
			case TAG_SS_DATALINK:
				linkId = reader.getInt();
				break;
			case TAG_SS_DSORT:
				{
					// Each TAG_DSORT_ID starts a new sorting appended to sortings, and a following
					// TAG_DSORT_FIELDS fills the most recently started one, so the id must come
					// before its fields.
					TaggedReader stream = reader.getSubStreamReader();
					Sorting s = null;
					while ( stream.next() )
					{
						switch ( stream.getCurrentTag() )
						{
							case TAG_DSORT_ID:
								s = new Sorting(stream.getInt());
								sortings.add(s);
								break;
							case TAG_DSORT_FIELDS:
								loadSorting(stream.getSubStreamReader(),s);
								break;
						}
					}
				}
				break;
			default:
				super.loadTag(reader);
				break;
		}
	}
	
	private void loadSorting(TaggedReader reader, Sorting sorting) throws IOException
	{
		// The direction carries over between entries; each sort field entry adds its path once.
		int[] fpath = null;
		SortDirection dir = SortDirection.ASCENDING;
		while ( reader.next() )
		{
			switch ( reader.getCurrentTag() )
			{
				case TAG_SS_SORTING_USER:
					sorting.user = true;
					break;
				case TAG_SS_DATASOURCE_SORT_FIELD:
					// The raw value is a little-endian int array holding the whole path.
					fpath = LittleEndian.toIntArray(reader.getRaw());
					switch ( reader.getNextTag() )
					{
						case TAG_SS_DATASOURCE_SORT_ASCENDING:
							dir = SortDirection.ASCENDING;
							break;
						case TAG_SS_DATASOURCE_SORT_DESCENDING:
							dir = SortDirection.DESCENDING;
							break;
					}
					break;
			}
			// Runs after every tag, but only a sort field tag sets fpath, so the user tag adds no
			// key; an empty path is dropped.
			if ( fpath != null && fpath.length > 0 )
				sorting.fields.add(new SortingField(dir,fpath));
			fpath = null;
		}
	}
	
	/**
	 * Writes this datasource's JavaScript statement after its dependencies. Parameter definitions
	 * come from the search node and bindings from pbindings; the datasources those bindings read,
	 * the parent for link types 2 and 3, and each relation target are generated first through gen.
	 * fields selects which non-key fields are written.
	 */
	protected void generate(Appendable out, ResolveGenerator gen, IntegerSet fields, Resolver resolver) throws IOException
	{
		WebForm.Task arg = resolver.arg;
		double nodeId = tableId;
		
		StringBuilder params = new StringBuilder();
		StringBuilder pbinds = new StringBuilder();
		StringBuilder fbinds = new StringBuilder();

		SD sd = null;
		
		if ( search != null )
		{
			// With a search node, the node written is the search node instead of the table.
			nodeId = search.id;
			sd = search.fetch();

			ParametersList plist = new ParametersList();
			if ( sd.parameters != null )
				plist.load(arg.getConstants(),new TaggedReader(sd.parameters),Core.serverTimeZoneHost);			
			if ( pbindings != null )
				plist.loadParametersBindings(arg.getParameters(),arg.getConstants(),new TaggedReader(pbindings));
			
			generateParametersTo(ownerId,params,plist,"\n\t\t\t\t\t");
			
			// Datasources that the parameter bindings read are collected in deps and generated
			// before this statement.
			IntegerSet deps = new IntegerSet();
			generateParametersBindingsTo(pbinds,plist,"datasources","\n\t\t\t\t\t",false,deps);
			for ( Cursor.Integer i : deps )
				gen.generate(i.value,out, resolver);
		}		
		
		// nc is shared by the link loop and the relations loop, so their entries form one
		// comma-separated list.
		boolean nc = false;
		if ( linkId != 0 )
		{
			// The link is looked up in the parent's table, so the parent must be a WebDatasource;
			// an unknown link id stops generation.
			WebDatasource pds = (WebDatasource)parent;
			TableDescriptor ptd = TableDescriptor.get(pds.tableId);
			LinkDescriptor ld = ptd.getLinkList().getLink(linkId);
			if ( ld == null )
				throw new InformException("Null link");

			for ( LinkField lf : ld.getFields() )
			{
				if ( nc ) fbinds.append(',');
				// Each entry maps this datasource's field id to a JavaScript value; link field 5
				// bound to field 7 of parent 12 gives 5:datasources[12]._fbyid[7].
				fbinds.append("\n\t\t\t\t\t").append(lf.getFieldId()).append(':');
				switch ( lf.getLinkType() )
				{
					case 1: // constant value
						switch ( lf.getConstType() )
						{
							case INTEGER:
							case BOOLEAN:
							case FLOAT:
							case INTERVAL:
							case DIRECTORY:
							case METATREE_NODE:
							case DATE_TIME:
								fbinds.append(lf.getNumberValue());
								break;
							case STRING:
							case BIG_NUMBER:
								fbinds.append(JSON.toString(lf.getStringValue()));
								break;
							default:
								fbinds.append("null");
								break;
						}
						break;
					case 2: // field of the parent datasource
						{
							gen.generate(pds.id,out, resolver);
							fbinds.append("datasources[").append(pds.id)
								.append("]._fbyid[")
								.append(lf.getLinkField())
								.append(']');
						}
						break;
					case 3: // key of the parent datasource
						{
							gen.generate(pds.id,out, resolver);
							fbinds.append("datasources[")
								.append(pds.id)
								.append("]._fbyid[-1]");
						}
						break;
					case 4:
						fbinds.append("null");
						break;
				}
				nc = true;
			}
		}
		
		for ( Relation r : relations )
		{
			if ( nc ) fbinds.append(',');
			fbinds.append("\n\t\t\t\t\t")
				.append(r.fieldId)
				.append(':');
			// The target datasource is generated first so its datasources entry exists when this
			// statement runs.
			gen.generate(r.linkDaatsourceId,out, resolver);
			fbinds.append("datasources[")
				.append(r.linkDaatsourceId)
				.append("]._fbyid[")
				.append(r.linkFieldId)
				.append(']');
			nc = true;
		}
		
		// The if guards only the assignment below it, so an existing datasources entry is not
		// replaced; for id 8 the output begins if ( !datasources[8] ) components[8] =
		// datasources[8] = new DM.TableDatasource(this,{id:8,table:...
		out.append("\t\t\tif ( !datasources[").append(Integer.toString(id)).append("] )\n");
		out.append("\t\t\tcomponents[").append(Integer.toString(id)).append("] = datasources[").append(Integer.toString(id)).append("] = new DM.TableDatasource(this,{")
				.append("id:").append(Integer.toString(id))
				.append(",table:").append(Long.toString((long)tableId));

		TableDescriptor td = TableDescriptor.get(tableId);
		// A virtual table gets node only when a search node supplies one, and is flagged virtual.
		if ( td.getKind() != TableDescriptor.Kind.VIRTUAL )
			out.append(",node:").append(Long.toString((long)nodeId));
		else
		{
			if ( search != null )
				out.append(",node:").append(Long.toString((long)nodeId));
			out.append(",virtual:true");
		}
		
		out.append(",ownerId:'").append(NumberConverter.doubleToString(ownerId)).append("'");
		
		appendFieldsTo(
			out, 
			td, 
			fields, 
			sd == null ? null : sd.extraFields
		);
		
		// The display field has the highest calcUsedForParamsPriority; strict > keeps the earliest
		// on ties, and a table with any fields always yields one.
		FieldDescriptor display = null;
		for ( FieldDescriptor fd : td.getFields() )
			if (display == null || fd.calcUsedForParamsPriority()>display.calcUsedForParamsPriority() )
				display = fd;
		if ( display != null )
			out.append("\n\t\t\t\t,display:").append(Integer.toString(display.getId()));

		if ( !sorting.fields.isEmpty() )
		{
			out.append("\n\t\t\t\t,sorting:");
			sorting.jsonify(out);
		}

		if ( !sortings.isEmpty() )
		{
			nc = false;
			out.append("\n\t\t\t\t,sortings:{");
			for ( Sorting s : sortings )
			{
				if ( nc ) out.append(',');
				nc = true;
				out.append("\n\t\t\t\t\t")
					.append(Integer.toString(s.id))
					.append(':');
				s.jsonify(out);
			}
			out.append("\n\t\t\t\t}");
		}
		
		// Each block is written only when it has content.
		if ( params.length() > 0 )
			out.append("\n\t\t\t\t,parameters:{")
				.append(params)
				.append("\n\t\t\t\t}");
			
		if ( pbinds.length() > 0 )
			out.append("\n\t\t\t\t,p_bindings:{")
				.append(pbinds)
				.append("\n\t\t\t\t}");
		
		if ( fbinds.length() > 0 )
			out.append("\n\t\t\t\t,f_bindings:{")
				.append(fbinds)
				.append("\n\t\t\t\t}");
		
		out.append("\n\t\t\t});\n");
	}
	
	/**
	 * Reports to the scanner each field path this datasource reads: parameter bindings, keys of
	 * the default and named sortings, and link fields on both this and the parent datasource.
	 * Unlike generate, an unknown link id is passed over here rather than thrown.
	 */
	@Override
	public void appendUsedDirectoriesTo(Scanner out) throws IOException
	{
		if ( pbindings != null )
			out.appendPBindings(this,new TaggedReader(pbindings));
		
		for ( SortingField s : sorting.fields )
			out.append(this,id,s.fpath);
		for ( Sorting s : sortings )
			for ( SortingField f : s.fields )
				out.append(this,id,f.fpath);
		
		if ( linkId != 0 )
		{
			WebDatasource pds = (WebDatasource)parent;
			TableDescriptor ptd = TableDescriptor.get(pds.tableId);
			LinkDescriptor ld = ptd.getLinkList().getLink(linkId);
			if ( ld != null )
			{
				for ( LinkField lf : ld.getFields() )
				{
					out.append(this,id,lf.getFieldId());
					switch ( lf.getLinkType() )
					{
						case 2:
							out.append(this,pds.id,lf.getLinkField());
							break;
						case 3:
							out.append(this,pds.id,-1);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the type in order: a single id naming an extra field of the search node, -1 as the
	 * primary key, then the field path; anything unresolved falls back to STRING.
	 */
	public DataType resolveDataType(int ... fpath) throws IOException
	{
		if ( fpath.length == 1 && search != null )
		{
			ExtraField ef = search.fetch().extraFields.get(fpath[0]);
			if ( ef != null )
				return ef.dataType;
		}
		if ( fpath.length == 1 && fpath[0] == -1 )
			return DataType.PRIMARY_KEY;
		FieldDescriptor fd = resolveFieldDescriptor(fpath);
		if ( fd != null )
			return fd.getType();
		return DataType.STRING;
	}
	
	public FieldDescriptor resolveFieldDescriptor(int ... fpath) throws IOException
	{
		TableDescriptor td = TableDescriptor.get(tableId);
		return resolveFieldDescriptor(td,fpath);
	}
	
	/**
	 * Walks the path one table at a time: each id is looked up in the current table, and a field
	 * referencing another table makes that table current for the next id. For {4,7}, field 4
	 * referencing table R yields field 7 of R. A missing field returns null; a field without a
	 * reference ends the walk and is returned even if ids remain.
	 */
	public static FieldDescriptor resolveFieldDescriptor(TableDescriptor td, int ... fpath) throws IOException
	{
		FieldDescriptor fd = null;
		for ( int i=0; i<fpath.length; i++ )
		{
			fd = td.getFieldDescriptor(fpath[i]);
			if ( fd == null ) break;
			double ref = fd.getReferenceId();
			if ( ref == 0.0 ) break;
			td = TableDescriptor.get(ref);
		}
		return fd;
	}
	
	/**
	 * Writes a DM.Directory statement for a referenced table, using its node id as both id and
	 * node, with no existence guard, bindings or extra fields.
	 */
	public static void generateDirectory(double ownerId, double nodeId, Appendable out, IntegerSet fields) throws IOException
	{
		TableDescriptor td = TableDescriptor.get(nodeId);
		String _id = Long.toString((long)nodeId);
		out.append("\t\t\tcomponents[")
			.append(_id)
			.append("] = datasources[")
			.append(_id)
			.append("] = new DM.Directory(this,{")
			.append("id:").append(Long.toString((long)nodeId))
			.append(",node:").append(Long.toString((long)nodeId));

		out.append(",ownerId:'").append(NumberConverter.doubleToString(ownerId)).append("'");
		
		appendFieldsTo(out, td,fields,null);

		out.append("});\n");		
	}
	
	/**
	 * Primary key fields are written first and marked key whether or not fields holds them; then
	 * the table's other fields found in fields; then extra fields found in fields. Entries are
	 * comma-separated, each on its own indented line.
	 */
	private static void appendFieldsTo(Appendable out, TableDescriptor td, IntegerSet fields, IntegerHash<ExtraField> extra) throws IOException
	{
		out.append("\n\t\t\t\t,fields:{");
		boolean nc = false;
		IntegerSet used = new IntegerSet();
		for ( FieldDescriptor fd : td.getPrimaryKeyFields() )
		{
			if ( nc ) out.append(',');
			out.append("\n\t\t\t\t\t");
			appendFieldTo(out,fd,true);
			nc = true;			
			used.add(fd.getId());
		}
		for ( FieldDescriptor fd : td.getFields() )
		{
			if ( !fields.contains(fd.getId()) ) continue;
			if ( used.contains(fd.getId()) ) continue;
			if ( nc ) out.append(',');
			out.append("\n\t\t\t\t\t");
			appendFieldTo(out,fd,false);
			nc = true;
		}
		if ( extra != null )
			for ( ExtraField ef : extra )
			{
				if ( !fields.contains(ef.id) ) continue;
				if ( nc ) out.append(',');
				out.append("\n\t\t\t\t\t");
				appendExtraFieldTo(out,ef);
				nc = true;				
			}
		out.append("\n\t\t\t\t}");
	}
	
	private static void appendIntArray(Appendable out, int ... ints) throws IOException
	{
		out.append('[');
		boolean nc = false;
		for ( int i : ints )
		{
			if ( nc ) out.append(',');
			nc = true;
			out.append(Integer.toString(i));
		}
		out.append(']');
	}
	
	private static void appendFieldTo(Appendable out, FieldDescriptor fd, boolean key) throws IOException
	{
		// Negative ids are quoted as keys, so -1 becomes "-1":{...}.
		boolean nq = fd.getId() < 0;
		if ( nq ) out.append('"');
		out.append(Integer.toString(fd.getId()));
		if ( nq ) out.append('"');
		out.append(":{type:").append(Integer.toString(fd.getType().getTypeId()));
		out.append(",caption:").append(JSON.toString(fd.getCaption()));
		// Directory fields name the referenced table, its key as field -1, and the display field.
		if ( fd.getType() == DataType.DIRECTORY )
			out.append(",directory:{table:")
				.append(Long.toString((long)fd.getReferenceId()))
				.append(",field:-1,display:")
				.append(Integer.toString(fd.getRefFieldId()))
				.append('}');
		if ( key )
			out.append(",key:true");
		if ( fd.getAutoValueGenerator() != FieldDescriptor.AutoValueGenerator.NONE )
			out.append(",gen:true");
		// Each multi-lookup path is written as an int array, as in [[2,5],[3]]; the block is left
		// out when there are none.
		Iterator<FieldDescriptor.LookupField> mlfi = fd.multiLookupFields().iterator();
		if ( mlfi.hasNext() )
		{
			out.append(",multilookup:[");
			appendIntArray(out,mlfi.next().path);
			while ( mlfi.hasNext() )
			{
				out.append(',');
				appendIntArray(out,mlfi.next().path);
			}				
			out.append(']');
		}
		out.append('}');
	}
	
	/**
	 * Extra fields carry only their id, type and caption.
	 */
	private static void appendExtraFieldTo(Appendable out, ExtraField ef) throws IOException
	{
		out.append(Integer.toString(ef.id));
		out.append(":{type:").append(Integer.toString(ef.dataType.getTypeId()));
		out.append(",caption:").append(JSON.toString(ef.caption));
		out.append('}');
	}
}
