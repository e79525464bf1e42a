/*
 * Builds the replication output for one table record. Callers register columns with add, then feed
 * result-set rows to getRecordContent; rows with the same record id merge into one record, and a
 * new id flushes the previous record to the TaggedWriter and clears the state. flush writes the
 * encoded values as a nested buffer under tag 10, together with the record id, optional user and
 * log ids, and Phenix element and link data. FILE fields stream the file's bytes in chunks
 * followed by a SHA-1 digest.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.PhenixLinks;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.sql.ParserStringReader;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class ReplicationRecord
	{
		/**
		 * A parameter typed from its field, remembering which result-set column supplies it.
		 */
		public static class Value extends SqlParameter
			{
				public final FieldDescriptor field;
				public final int columnIndex;
				
				
				public Value( FieldDescriptor field, int columnIndex )
					{
						super( field.getType().toSqlDataType() );
						this.field = field;
						this.columnIndex = columnIndex;
					}
			}
		
		public ReplicationRecord( ServerSideHost host, DatabaseConnection c, TableDescriptor tableInfo )
			{
				this.host = host;
				this.tableInfo = tableInfo;
				
				// The table part of linkKey is fixed here; loadContent changes only the row for
				// each record.
				double tableId = tableInfo.getNodeId();
				linkKey = new PhenixLinks.Record();
				linkKey.table = tableId;
			}
		
		public void add( FieldDescriptor field, int columnIndex )
			{
				values.add( new Value( field, columnIndex ) );		
			}
		
		/**
		 * Setting every value to null keeps one record from inheriting another's values; the field
		 * filter starts empty again.
		 */
		public void clear()
			{
				recordId = 0;
				loaded = false;
				fieldFilter = new IntegerSet();
				allFields = false;
				element = null;
				userId = 0;
				dataLogOwnerId = 0;
				dataLogEventId = 0;
				recordData.reset();
				linkedData.reset();
				
				for( Value v : values )
					v.setNull();
			}

		public int size()
			{
				return values.size();
			}
		
		/**
		 * Does nothing unless a record is loaded. A partial record is promoted to all fields when
		 * fieldFilter holds every id in topFilter: with topFilter {1,2}, fieldFilter {1,2,5}
		 * promotes and {1} does not. An empty topFilter never promotes.
		 */
		public void flush( IntegerSet topFilter, TaggedWriter out ) throws Exception
			{
				if( !loaded )
					return;
				
				if( !allFields && !topFilter.empty() )
					{
						boolean isAll = true;
						for( Cursor.Integer c : topFilter )
							if( !fieldFilter.contains( c.value ) )
								{
									isAll = false;
									break;
								}
						
						if( isAll )
							allFields = true;
					}

				
				// Fills recordData and writes any FILE contents straight to out, so file chunks
				// come before this record's tags.
				generateContent( recordData, out );
				
				out.putDouble( 4, recordId );
				// Zero ids count as absent and are omitted.
				if( userId != 0 )
					{
						out.putDouble( 9, userId );
					}
				
				if( dataLogOwnerId != 0 )
					{				
						out.putDouble( 14, dataLogOwnerId );
					}
				
				if( dataLogEventId != 0 )
					{
						out.putDouble( 15, dataLogEventId );
					}
				
				if( element != null )
					{
						out.putDouble( 21, element.left.table );
						out.putDouble( 22, element.left.row );					
					}
	
				if( linkedData.size() != 0 )
					out.putRaw( 23, linkedData );		
				
				out.putRaw( 10, recordData );
				
				out.notifyReady();				
			}
		
		/**
		 * Returns true when a different, previously loaded record was flushed. Column 1 holds the
		 * hex field list, column 2 the operation code, and columns 3 to 5 the user, log owner and
		 * log event ids. Example: record 7 arrives with fields "1", then "2"; the first row loads
		 * values, the second only widens the filter to {1,2}, and a row for record 8 flushes
		 * record 7 with both fields.
		 */
		public boolean getRecordContent( ResultSet resultSet, double recordId, boolean useFieldFilter, boolean useUser, IntegerSet topFilter, TaggedWriter out,
				PhenixLinks linked, PhenixLinks elements ) throws Exception
			{
				boolean result = false;
				if( loaded && this.recordId != recordId )
					{
						flush( topFilter, out );
						clear();
						result = true;
					}

				if( useUser )
					{
						userId = resultSet.getAsDouble( 3 );
						dataLogOwnerId = resultSet.getAsDouble( 4 );
						dataLogEventId = resultSet.getAsDouble( 5 );
					}

				// Once all fields are required, later rows change nothing but the user and log
				// ids.
				if( allFields )
					return result;
				this.recordId = recordId;

				if( useFieldFilter )
					{
						loadFieldFilter( resultSet, 1 );
						int opCode = resultSet.getInt( 2 );
						// An append operation needs every field, whatever the list says.
						if( opCode == AuditModification.APPEND.toInt() )
							allFields = true;
						// Values come only from the first row of a record; later rows merge only
						// their field lists.
						if( loaded )
							return result;                          
					}
				else
					allFields = true;
				
				loadContent( resultSet, linked, elements );
				return result;
			}

		
		
		/**
		 * Finds the Phenix element keyed by this table and row, writes each link whose right side
		 * is this row as a tag 21/22 pair, and then reads every registered column by its field
		 * type.
		 */
		private void loadContent( ResultSet resultSet, PhenixLinks linked, PhenixLinks elements ) throws SQLException, IOException
			{
				loaded = true;
				
				// элемент фенекса
				linkKey.row = recordId;
				element = elements.get( linkKey );
				
				// ссылки фенекса
				linkedData.reset();
				TaggedWriter linkedWriter = new TaggedWriter( linkedData );
				Iterator<PhenixLinks.LinkRecord> it = linked.iterator();
				while( it.hasNext() )
					{
						PhenixLinks.LinkRecord li = it.next();
						if( li.right.table == tableInfo.getNodeId() && li.right.row == recordId )
							{
								linkedWriter.putDouble( 21, li.left.table );
								linkedWriter.putDouble( 22, li.left.row );
							}
					}
				linkedWriter.flush();
				
				
				
				// данные записи
				for( Value value : values )
					{
						boolean isNull = false;
						// Virtual fields, unlisted types, empty blobs and null geometries all
						// become null.
						if( value.field.isVirtual() )
							isNull = true;
						else
							switch( value.field.getType() )
								{
									case FILE:
										// Only the stored path is kept here; writeBlobFile reads
										// the file later.
										String blobfs = resultSet.getString( value.columnIndex );
										if( blobfs != null && !resultSet.wasNull() )
											value.setFile( blobfs );
										else
											isNull = true;
										break;
									
									case PRIMARY_KEY:
									case FLOAT:
									case INTERVAL:
									case DIRECTORY:
									case METATREE_NODE:
										double number = resultSet.getDouble( value.columnIndex );
										isNull = resultSet.wasNull();
										if( !isNull )
											value.setDouble( number );
										break;
									
									case BOOLEAN:
										// Any non-zero integer reads as true.
										boolean boolVal = resultSet.getAsInteger( value.columnIndex ) != 0;
										isNull = resultSet.wasNull();
										if( !isNull )
											value.setBoolean( boolVal );
										break;
									
									case INTEGER:
										int intVal = resultSet.getAsInteger( value.columnIndex );
										isNull = resultSet.wasNull();
										if( !isNull )
											value.setInteger( intVal );
										break;				
										
									case BLOB:
										byte blfContent[] = resultSet.getBlobBytes( value.columnIndex );
										if( blfContent == null || blfContent.length == 0 )
											isNull = true;
										else
											value.setBlob( blfContent );
										break;
										
									case GEOMETRY:
										Geometry g = resultSet.getGeometry( value.columnIndex );
										if( g == null )
											isNull = true;
										else
											value.setGeom( g );
										break;				
										
									case BIG_NUMBER:
									case STRING:
										String str = resultSet.getString( value.columnIndex );
										if( str == null || resultSet.wasNull() )
											isNull = true;
										else
											value.setString( str );
										break;
										
									case DATE_TIME:
										double dval = resultSet.getDateTime( value.columnIndex );
										isNull = resultSet.wasNull();
										if( !isNull )
											value.setDateTime( dval );
										break;
										
									case UNICODE:
										str = resultSet.getString( value.columnIndex );
										if( str == null || resultSet.wasNull() )
											isNull = true;
										else
											value.setUnicode( str );
										break;
										
									default:
										isNull = true;
										break;
								}

						if( isNull )
							value.setNull();
					}
			}
		
		/**
		 * A null or empty column means all fields. Otherwise runs of hex digits are tokens and
		 * other ASCII characters separate them. Each token is parsed base 16 and cut to its low 32
		 * bits: "1a,ff" adds 26 and 255, and "FFFFFFFF" adds -1. A list with no tokens also means
		 * all fields.
		 */
		private void loadFieldFilter( ResultSet resultSet, int colIndex  ) throws SQLException, IOException
			{
				String flds = resultSet.getString( colIndex );
				if( resultSet.wasNull() || flds == null || flds.isEmpty() )
					allFields = true;
				else if( !allFields )
					{
						String str = flds;
						
						ParserStringReader reader = new ParserStringReader( str );
					
						// разбор списка шестнадцатеричных идентификаторов полей
						StreamTokenizer parser = new StreamTokenizer( reader );
						parser.resetSyntax();
						parser.whitespaceChars( 0, '/' );
						parser.whitespaceChars( ':', '@' );
						parser.whitespaceChars( '[', '`' );
						parser.whitespaceChars( '{', 255 );
						parser.wordChars( 'a', 'f' );
						parser.wordChars( 'A', 'F' );
						parser.wordChars( '0', '9' );
						
						int fieldCount = 0;
						int tokenType = 0;
						while( tokenType != StreamTokenizer.TT_EOF )
							{
								tokenType = parser.nextToken();
								if( tokenType != StreamTokenizer.TT_WORD )
									continue;
								fieldCount++;
								int filteredField = (int)(Long.parseLong( parser.sval, 16 ) & 0xFFFFFFFFL);
								fieldFilter.add( filteredField );
							}
						
						if( fieldCount == 0 )
							allFields = true;
					}
			}
		
		private void putValue( Value v, TaggedWriter out ) throws IOException
			{
				// Booleans go out as integers 0 or 1. STRING uses the ANSI form and UNICODE the
				// string form. Nulls and unlisted types become an empty TAG_NULL.
				if( v.isNull() )
					out.putEmpty( TAG_NULL );
				else
					switch( v.getType() )
						{
							case BLOB:
								out.putRaw( TAG_BLOB, v.getBlob() );
								break;

							case DATE_TIME:
								out.putDouble( TAG_DATEIME, v.getDateTime() );
								break;
								
							case DOUBLE:
								out.putDouble( TAG_DOUBLE, v.getDouble() );
								break;
								
							case BOOLEAN:
								out.putInt32( TAG_INTEGER, v.getBoolean() ? 1 : 0 );
								break;
								
							case INTEGER:
								out.putInt32( TAG_INTEGER, v.getInteger() );
								break;
								
							case STRING:
								out.putAnsi( TAG_STRING, v.getString() );
								break;
								
							case UNICODE:
								out.putString( TAG_UNICODE, v.getString() );
								break;
								
							case GEOMETRY:
								Geometry g = v.getGeom();
								if( g == null )
									out.putEmpty( TAG_NULL );
								else
									{
										ByteArrayOutputStream buff = new ByteArrayOutputStream();
										g.serialize( buff );
										out.putRaw( TAG_GEOMETRY, buff );
									}
								break;
								
							case FILE:
								out.putAnsi( TAG_FILE, v.getFile() );
								break;
								
							default:
								out.putEmpty( TAG_NULL );
								break;								
						}
			}

		/**
		 * Sends nothing for a null or blank path, for a path that already equals its resolved
		 * location, or for a missing or empty file. Otherwise it writes a TAG_CHANGES header of
		 * table id, field id and record id, then chunks of up to 2,000,000 bytes, then the SHA-1
		 * digest under tag 13. A 4,500,000-byte file gives chunks of 2,000,000, 2,000,000 and
		 * 500,000.
		 */
		private void writeBlobFile( Value value, TaggedWriter out ) throws Exception
			{
				if( value.isNull() )
					return;
				
				String blobPath = value.getFile();
				if( Strings.isVoid( blobPath ))
					return;
				
				String filePath = Core.blobfs.resolvePath( value.field.getBlobFS() + ":/" + value.getFile() );
				if( blobPath.equals( filePath ) )
					return; // файл по неизвестным причинам лежит в стандартной поддиректории
				
				// имя файла и путь не совпадают, файл необходимо передать 
				File file = new File( filePath );
				if( !file.exists() || file.length() == 0 )
					return; // пустые файлы не храним
				
				// Created on first use and reused; reset clears it before each file.
				if( messageDigest == null )
					{
						try
							{
								messageDigest = MessageDigest.getInstance("SHA-1");
							} 
						catch( NoSuchAlgorithmException e )
							{
								throw InformException.wrap( e );
							}
					}
				
				messageDigest.reset();
				FileInputStream in = new FileInputStream( file );
				try
					{
						// объект хранения файла и id строки
						double blobFile[] = {tableInfo.getNodeId(), value.field.getId(), recordId};
						out.putRaw( TAG_CHANGES, LittleEndian.doubleArrayToBinary( blobFile ) );
						
						byte chunk[] = new byte[2000000];
						int size;
						do
							{
								// Gives the host a chance to idle before every read of a long
								// file.
								if( host != null )
									host.idle();
								size = in.read( chunk, 0, chunk.length );
								if( size > 0 )
									{
										messageDigest.update( chunk, 0, size );
										out.putRaw( TAG_FILE, chunk, size );
										out.flush();
										out.notifyReady();
									}
							}
						while( size >= 0 );
						
						byte digest[] = messageDigest.digest();
						out.putRaw( 13, digest );
						out.notifyReady();
					}
				finally
					{
						in.close();
					}
			}
		
		private void generateContent( ByteArrayOutputStream recordBuffer, TaggedWriter out ) throws Exception
			{
				// Clearing loaded first keeps a record from being flushed twice.
				loaded = false;
				if( fieldFilter == null || fieldFilter.empty() )
					allFields = true;

				recordBuffer.reset();
				TaggedWriter recordOut = new TaggedWriter( recordBuffer );

				// An empty TAG_CHANGES at the start marks a record that carries only some fields.
				if( !allFields )
					recordOut.putEmpty( TAG_CHANGES );
					
				for( Value v : values )
					{
						if( allFields || fieldFilter.contains( v.field.getId() ) )
							{
								recordOut.putInt32( TAG_FIELD, v.field.getId() );
								// The record holds only a null placeholder for a file field, while
								// its bytes go to out.
								if( v.getType() == SqlDataType.FILE )
									{
										recordOut.putEmpty( ReplicationRecord.TAG_NULL );
										writeBlobFile( v, out );
									}
								else
									putValue( v, recordOut );
							}
						
						// Alternative keys are written again under TAG_ALT_KEY whether or not the
						// filter selects them.
						if( v.field.isAlternativeKey() )
							{
								recordOut.putInt32( ReplicationRecord.TAG_ALT_KEY, v.field.getId() );
								putValue( v, recordOut );
							}
					}
				recordOut.flush();
			}
			

		/**
		 * Zero means absent for every id here.
		 */
		private double recordId = 0, userId = 0, dataLogOwnerId = 0, dataLogEventId = 0;
		private final ServerSideHost host;
		/**
		 * loaded means values hold a record not yet flushed; allFields means every registered
		 * field is written.
		 */
		private boolean loaded = false, allFields = false;
		/**
		 * Union of the field ids listed across the rows of the current record.
		 */
		private IntegerSet fieldFilter = new IntegerSet();
		private final TableDescriptor tableInfo;
		private PhenixLinks.Record linkKey;
		private PhenixLinks.LinkRecord element = null;
		/**
		 * Buffers reused for each record: linkedData holds link pairs and recordData the encoded
		 * fields.
		 */
		final ByteArrayOutputStream linkedData = new ByteArrayOutputStream(), recordData = new ByteArrayOutputStream();
		private final ArrayList<Value> values = new ArrayList<>();
		MessageDigest messageDigest = null;
		
		/**
		 * Tags inside the record buffer. TAG_CHANGES also heads file data in the outer stream, and
		 * TAG_FILE is used both for file paths and for file chunks.
		 */
		public static final int
			TAG_FIELD = 1,
			TAG_NULL = 2,
			TAG_INTEGER = 3,
			TAG_DOUBLE = 4,
			TAG_STRING = 5,
			TAG_DATEIME = 6,
			TAG_BLOB = 7,
			TAG_UNICODE = 8,
			TAG_GEOMETRY = 9,
			TAG_ALT_KEY = 10,
			TAG_CHANGES = 11,
			TAG_FILE = 12;
	}
