/*
 * Keeps the server's in-memory cache of parsed schemes and moves their bytes to and from storage:
 * schemes held as metadata node content, schemes held in a BLOB field of a table record, and the
 * font files schemes use. Loaders compare a cached scheme with the current stored size (and, for
 * BLOBs, an optional date field) and reparse only when these differ, registering the new scheme in
 * one of two static caches held through soft references. Saving goes the other way: trySaveScheme
 * acquires the scheme, doSaveScheme finds which cache holds it and hands it to the node or BLOB
 * writer, which serialises only non-deleted objects and records the new size and date. Methods
 * that read or change the caches or the font map run under the class lock.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.files.FileCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SchemesManager
{
    /**
     * Threshold in milliseconds above which a save step is logged as a warning; it affects logging
     * only.
     */
    private static final long SAVE_CRITICAL_TIME = 5000; //msec
    /**
     * Maps a lower-cased font face name to the file name under which its bytes are kept in CACHE;
     * rebuilt by loadFontsFromReader.
     */
    private static final HashMap<String,String> FONT_HASH_MAP;
    private static final FileCache CACHE;
    /**
     * Passed to Scheme.save so objects marked deleted are left out of the saved bytes.
     */
    private static SchemeObjectFilter aliveObjectsFilter;
    /**
     * Node-scheme cache keyed by node id; entries hold soft references, so the garbage collector
     * can reclaim a scheme while its descriptor stays until the next lookup replaces it.
     */
    private static DoubleHash<NodeSchemeDescriptor> nodeSchemes = new DoubleHash<NodeSchemeDescriptor>();
    /**
     * BLOB-scheme cache, searched linearly by table, record and field id; a descriptor whose
     * scheme was reclaimed is skipped on lookup.
     */
    private static Vector<BlobSchemeDescriptor> tableSchemes = new Vector<BlobSchemeDescriptor>();

    /**
     * Runs once when the class loads and throws InformException if the temp directory is unknown
     * or the font folder cannot be created, which makes class initialisation fail.
     */
    static
    {
        String tempDirProp = Core.getTempDir();
        if( tempDirProp == null )
            throw new InformException( "Can not determine temp directory path" );

        // Fonts are cached under PHA_CACHE/FONTS in the temp directory; mkdirs also creates any
        // missing parent folders.
        File dir = new File( tempDirProp, "PHA_CACHE/FONTS" );
        if( !dir.exists() )
        {
            if( !dir.mkdirs() )
                throw new InformException( "Cannot create directory:" + dir );
        }
        CACHE = new FileCache( dir, 1024, 1024 * 1024 * 1024 );
        FONT_HASH_MAP = new HashMap<String,String>();

        aliveObjectsFilter = new SchemeObjectFilter()
        {
            @Override
            public boolean fits( SchemeObject object )
            {
                return !object.isDeleted();
            }
        };
    }

    /**
     * Looks up the file name registered for the face, ignoring case, and reads that file's bytes
     * from CACHE; the face must first have been loaded by loadFontsFromReader.
     */
    public static synchronized byte[] getFontFileContent( String fontName ) throws IOException
    {
        return CACHE.get( FONT_HASH_MAP.get( fontName.toLowerCase() ), 0 );
    }

    /**
     * Rebuilds the face-to-file map from a tagged stream in stream order: tag 2 sets the current
     * file name, tag 3 stores a body under it and tag 4 maps a face to it, so a name must come
     * before its body and faces. Example: 2 "a.ttf", 3 body, 4 "Face", 4 "Face Bold" caches one
     * file and maps both lower-cased faces to a.ttf. Other tags are ignored. Only the map is
     * cleared first; files cached earlier stay in CACHE.
     */
    public static synchronized void loadFontsFromReader( TaggedReader reader ) throws TaggedReaderException, IOException
    {
        String fileName = null;
        FONT_HASH_MAP.clear();
        while( reader.next() )
        {
            switch( reader.getCurrentTag() )
            {
            case 2: // font file name
                fileName = reader.getAnsi();
                break;
            case 3: // font file body
                CACHE.put( fileName, reader.getRaw() );
                break;
            case 4: // font face name
                FONT_HASH_MAP.put( reader.getAnsi().toLowerCase(), fileName );
                break;
            }
        }
    }

    /**
     * Returns the raw content of a metadata node, or null in library mode without reading the
     * node.
     */
    static synchronized byte[] openScheme( double nodeID ) throws InformException
    {
        byte[] content = null;
        if( !Ini.libraryMode )
            content = MtdEngine.getNodeContent( nodeID );
        return content;
    }

    /**
     * Reads one BLOB field of one record as raw bytes, without parsing or caching. Returns null
     * for a table without a record id field and throws InformException when no row has the given
     * id.
     */
    static synchronized byte[] openScheme( SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID ) throws Exception
    {
        TableDescriptor tableDesc = TableDescriptor.get( tableID );
        if( tableDesc.getRecordIdField() == null )
            return null;
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor( fieldID );
        // The connection is closed in the outer finally on every path, after the result set and
        // statement have been closed.
        DatabaseConnection db = dbMgr.getConnection( tableDesc.getDbId(), "SchemesManager::openScheme" );
        try
        {
            String sql = new SqlStringBuilder().
                    append( "select " ).append( fieldDesc ).
                    append( " from " ).append( tableDesc ).
                    append( " where " ).append( tableDesc.getRecordIdField() ).append( " = ?" ).
                    toString();
            PreparedStatement stmt = db.prepareStatement( "openScheme", sql );
            try
            {
                stmt.setQueryTimeout();
                stmt.setDouble( 1, recordID );
                ResultSet result = stmt.executeQuery( ssContext );
                try
                {
                    if( !result.next() )
                        throw new InformException( String.format( "Схема не найдена в таблице %s, записи %s, поле %d",
                            NumberConverter.doubleToString( tableID ), NumberConverter.doubleToString( recordID ),
                            fieldID ) );
                    return result.getBlobBytes( 1 );
                }
                finally
                {
                    result.close();
                }
            }
            finally
            {
                // Closing and committing here ends the read transaction; failures are logged
                // rather than thrown, so they neither replace an exception leaving the try block
                // nor discard the returned bytes.
                try
                {
                    stmt.close();
                    db.commit();
                }
                catch( Throwable ex )
                {
                    Core.logger.error( null, ex );
                }
            }
        }
        finally
        {
            db.close();
        }
    }

    // Retreives scheme from node by treating size of node content 
    static synchronized Scheme getScheme( BasicNode node, ServerSideHost ssHost, SchemeKeepSettings newKeepSettings ) throws Exception
    {
        // Always caches the parsed scheme, so it can be saved later.
        return getScheme( node, true, ssHost, newKeepSettings );
    }

    // Retreives scheme from node by treating size of node content. Note, that is putIntoCache is false, attempts to save it will fail.
    static synchronized Scheme getScheme( BasicNode node, boolean putIntoCache, ServerSideHost ssHost, SchemeKeepSettings newKeepSettings ) throws Exception
    {
        Scheme schemeObj = null;
        // A cached scheme is reused only while its soft reference still holds it and the node
        // content size equals the size recorded at load or last save; otherwise the stale entry is
        // dropped before reparsing.
        NodeSchemeDescriptor schemeDesc = nodeSchemes.get( node.getId() );
        if( schemeDesc != null )
        {
            schemeObj = schemeDesc.schemeRef.get();
            if( (schemeObj != null) && (node.getContentSize() == schemeDesc.schemeSize) )
                return schemeObj;
            nodeSchemes.remove( node.getId() );
        }
        // Parses the full node content; schemeSize is that content's byte length, e.g. 2048 bytes
        // of content gives 2048, which later lookups compare with node.getContentSize().
        schemeDesc = new NodeSchemeDescriptor();
        schemeDesc.nodeID = node.getId();
        byte nodeContent[] = node.getContent();
        schemeObj = new Scheme( ssHost, new ByteArrayInputStream( nodeContent ), node.getId(), newKeepSettings );
        if( schemeObj != null )
        {
            schemeDesc.schemeRef = new SoftReference<Scheme>( schemeObj );
            schemeDesc.schemeSize = nodeContent.length;
            schemeObj.schemeSize = schemeDesc.schemeSize;
            // Without caching, doSaveScheme cannot find this scheme, so saving it throws.
            if( putIntoCache )
                nodeSchemes.add( schemeDesc );
            schemeObj.updateStartTime();
        }
        return schemeObj;
    }

    // Retreives scheme by specified bytes. Note it will be treated as a new one, not present in DB
    public static synchronized Scheme getScheme( double id, byte[] content, ServerSideHost ssHost, SchemeKeepSettings keepSettings ) throws Exception
    {
        // The scheme is built without keep settings and gets no cache entry, so doSaveScheme will
        // not find it; the given settings are applied only if the constructed scheme has none.
        Scheme schemeObj = new Scheme( ssHost, new ByteArrayInputStream( content ), id, null );
        schemeObj.schemeSize = content.length;
        if( schemeObj.getKeepSettings() == null )
            schemeObj.setKeepSettings( keepSettings );
        schemeObj.updateStartTime();
        return schemeObj;
    }

    /**
     * Reads the stored BLOB length, and the date field when one is given, without transferring the
     * BLOB itself. Uses the caller's connection and leaves commit and close to the caller. Returns
     * size -1 when no row has the record id, and throws when the database type has no BLOB length
     * function.
     */
    static SchemeSizeDate getBlobSchemeSize(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, FieldDescriptor field, FieldDescriptor dateField, double recordID) throws InformException, SQLException
    {
        SchemeSizeDate res = new SchemeSizeDate(); 
        String lengthFunc = connection.getDescriptor().getDatabaseType().caps().blobLengthFunction;
        if (lengthFunc == null)
            throw new InformException( String.format( "Операция с BLOB полями для данного типа БД не поддерживается: %d", Core.getMetadataDBKind() ) );

        // Formualte select query
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ");
        // The query has the form select [date,] LEN(blob) as len from table where id = ?, so the
        // date, when present, is column 1 and the length is read by its alias.
        if (dateField != null)
            sql.append(dateField).append(',');
        sql.append(lengthFunc).append('(').append(field).append(") as len");
        sql.append(" from ").append(table);
        sql.append(" where ").append(table.getRecordIdField()).append(" = ?");

        // Execute query and get field size
        PreparedStatement stmt = connection.prepareStatement("getBlobSchemeSize", sql.toString());
        try
        {
            stmt.setQueryTimeout();
            stmt.setDouble(1, recordID);
            ResultSet result = stmt.executeQuery(ssContext);
            try
            {
                if(result.next())
                {
                	if (dateField != null)
                		res.schemeDate = result.getDateTime(1);
                    res.schemeSize = result.getLong(result.findColumn("len"));
                    return res;
                }
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            try
            {
                // Close failures are logged, not thrown, so they do not mask the query's own
                // exception.
                stmt.close();
            }
            catch(Throwable ex)
            {
                Core.logger.error(null, ex);
            }
        }
        // Reached only when the query returned no row.
        res.schemeSize = -1;
        return res;
    }

    /**
     * Opens its own connection to the table's database, commits the read and always closes the
     * connection. A table without a record id field yields the defaults, size 0 and date 0.
     */
    static SchemeSizeDate getBlobSchemeSize(SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID) throws InformException, Exception
    {
    	SchemeSizeDate res = new SchemeSizeDate();
        TableDescriptor tableDesc = TableDescriptor.get(tableID);
        if(tableDesc.getRecordIdField() == null)
            // Table does not have primary key, so it cannot contain any blobs
            return res;
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(fieldID);
        FieldDescriptor dateFieldDesc = tableDesc.getFieldDescriptor(dateFieldID);
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(), "SchemesManager::getBlobSchemeSize");
        try
        {
            res = getBlobSchemeSize(ssContext, db, tableDesc, fieldDesc, dateFieldDesc, recordID);
            db.commit();
        }
        finally
        {
            db.close();
        }
        return res;
    }

    // Retrieves scheme stored inside blob with size checking
    static synchronized Scheme getScheme( SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID, SchemeKeepSettings newKeepSettings ) throws InformException, Exception
    {
        // Defaults: cache the scheme, and return an empty scheme rather than null for an empty
        // BLOB.
        return getScheme( ssContext, dbMgr, tableID, recordID, fieldID, dateFieldID, true, false, newKeepSettings );
    }

    // Retrieves scheme stored inside blob with size checking
    public static synchronized Scheme getScheme( SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID, boolean putIntoCache, boolean fromOpenRequest, SchemeKeepSettings newKeepSettings ) throws Exception
    {
        // Returns null for a table without a record id field; a missing BLOB field descriptor
        // fails at once with NullPointerException.
        TableDescriptor tableDesc = TableDescriptor.get(tableID);
        if(tableDesc.getRecordIdField() == null)
            // Table does not have primary key, so it cannot contain any blobs
            return null;
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(fieldID);
        if( fieldDesc == null )
            throw new NullPointerException( "#fsert: fieldDesc is null" );
        FieldDescriptor dateFieldDesc = tableDesc.getFieldDescriptor(dateFieldID);
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(), "SchemesManager::getScheme");
        try
        {
            // Size and date are read first so that a cached scheme can be reused without
            // transferring the BLOB.
            SchemeSizeDate SizeDate = getBlobSchemeSize(ssContext, db, tableDesc, fieldDesc, dateFieldDesc, recordID);
            long blobSchemeSize = SizeDate.schemeSize;
            double schemeDate = SizeDate.schemeDate;
            // Finds the cached descriptor for this table, record and field. A date of 0 from the
            // database, as with no date field, skips the date check, so equal size is enough;
            // otherwise both size and date must match per SchemeUtils.isEqual. Example: cached
            // size 5000 and date 45000.25; stored size 5000 and date 45000.25 reuses the scheme,
            // while stored date 45001.0 reloads it.
            Iterator iterator = tableSchemes.iterator();
            while(iterator.hasNext())
            {
                BlobSchemeDescriptor desc = (BlobSchemeDescriptor)iterator.next();
                if(desc.fieldID != fieldID || desc.recordID != recordID || desc.tableID != tableID)
                    // Not the required scheme
                    continue;
                Scheme scheme = desc.scheme.get();
                if(scheme == null)
                    // Scheme for declared object was cleared and therefore this descriptor is kept to be deleted
                    continue;
                if(blobSchemeSize == desc.schemeSize &&
                   (SchemeUtils.isEqual(schemeDate,0) || SchemeUtils.isEqual(schemeDate, desc.schemeDate)))
                    // Same size of blob field, returns found scheme
                    return scheme;
                // Scheme is outdated - removes descriptor from cache and proceeds loading from DB                
                scheme = null;
                // The outdated entry is cleared and removed, and the loop stops at once because
                // the iterator must not be used after the list has been changed directly.
                desc.scheme.clear();
                tableSchemes.remove(desc);
                break;
            }
            if(Ini.TraceScheme)
                Core.logger.info("SCHEME: load(t:{},r:{},f:{})",(long)tableID,(long)recordID,fieldID);
            // Formualte select query
            SqlStringBuilder sql = new SqlStringBuilder();
            // Selects the BLOB as column 1 and, when a date field is given, the date as column 2.
            sql.append("select ").append(fieldDesc);
            if (dateFieldDesc != null)
            	sql.append(',').append(dateFieldDesc);
            sql.append(" from ").append(tableDesc);
            sql.append(" where ").append(tableDesc.getRecordIdField()).append(" = ?");
            // Execute query and load scheme
            PreparedStatement stmt = db.prepareStatement("getScheme", sql.toString());
            try
            {
                stmt.setQueryTimeout();
                stmt.setDouble(1, recordID);
                ResultSet result = stmt.executeQuery(ssContext);
                try
                {
                    // No row means no record with this id; the method then falls through to return
                    // null after cleanup.
                    if(result.next())
                    {
                        BlobStream blobStream = null;
                        try
                        {
                            long t1 = System.currentTimeMillis();

                            BlobSchemeDescriptor schemeDesc = new BlobSchemeDescriptor();
                            schemeDesc.fieldID = fieldID;
                            schemeDesc.recordID = recordID;
                            schemeDesc.tableID = tableID;
                            blobStream = result.getBlobStream(1);
                            Scheme schemeObj = null;
                            // A null stream means an empty BLOB: an open request gets null, other
                            // callers get an empty scheme of size 0.
                            if(blobStream == null)
                            {
                                // Empty blob returned, so returns empty scheme unless opened by request
                                if(!fromOpenRequest)
                                {
                                    schemeObj = new Scheme();
                                    schemeDesc.scheme = new SoftReference<Scheme>(schemeObj);
                                    schemeDesc.schemeSize = 0;
                                    schemeObj.schemeSize = schemeDesc.schemeSize;
                                }
                            }
                            else
                            {
                                // The size kept in the descriptor is the stream length, which
                                // later lookups compare with the length query's result.
                                long sSize = blobStream.length();
                                schemeObj = new Scheme(dbMgr.getSSHost(), blobStream, recordID, newKeepSettings);
                                schemeDesc.scheme = new SoftReference<Scheme>(schemeObj);
                                schemeDesc.schemeSize = sSize;
                                schemeObj.schemeSize = schemeDesc.schemeSize;
                            }
                            // The stored date is kept with the scheme so later lookups and saves
                            // can compare and rewrite it; 0 means no date field.
                            if(dateFieldDesc != null)
                            	schemeDesc.schemeDate = result.getDateTime(2);
                            else
                            	schemeDesc.schemeDate = 0;
                            if(schemeObj != null)
                            {
                                schemeObj.schemeDate = schemeDesc.schemeDate;
                                schemeObj.updateStartTime();
                                // Only a cached scheme can be saved later, because doSaveScheme
                                // searches the caches for it.
                                if(putIntoCache)
                                    tableSchemes.add(schemeDesc);
                            }

                            long t2 = System.currentTimeMillis();

                            Core.logger.info( "Загрузка схемы {}: {}ms", NumberConverter.doubleToString( recordID ), t2-t1);

                            return schemeObj;
                        }
                        finally
                        {
                            // Closing the stream is guarded, so a close failure is logged and
                            // neither hides the returned scheme nor an earlier exception.
                            try
                            {
                                if(blobStream != null)
                                    blobStream.close();
                            }
                            catch(Throwable ex)
                            {
                                Core.logger.error(null, ex);
                            }
                        }
                    }
                }
                finally
                {
                    result.close();
                }
            }
            finally
            {
                // Ends the read transaction; errors here are logged only.
                try
                {
                    stmt.close();
                    db.commit();
                }
                catch(Throwable ex)
                {
                    Core.logger.error(null, ex);
                }
            }
        }
        finally
        {
            db.close();
        }
        //
        // Scheme was not found
        return null;
    }

    // Saves the scheme through its cache descriptor; throws if the scheme is not cached.
    private static synchronized void doSaveScheme( SSContext ssContext, ConnectionManager dbMgr, Request request, Scheme scheme ) throws InformException, Exception
    {
        Iterator iterator;

        // Looks for the entry whose soft reference points at this very scheme object, node cache
        // first and then the BLOB cache; the matching descriptor tells the writer where to store
        // it. A scheme in neither cache, such as one built from raw bytes or loaded with
        // putIntoCache false, gets InformException.
        for( Iterator iterator0 = nodeSchemes.iterator(); iterator0.hasNext(); )
        {
            NodeSchemeDescriptor schemeDesc = (NodeSchemeDescriptor)iterator0.next();
            if( (schemeDesc == null) || (schemeDesc.schemeRef.get() != scheme) )
                continue;

            saveScheme( request, schemeDesc );
            return;
        }

        iterator = tableSchemes.iterator();
        while( iterator.hasNext() )
        {
            BlobSchemeDescriptor schemeDesc = (BlobSchemeDescriptor)iterator.next();
            if( (schemeDesc == null) || (schemeDesc.scheme.get() != scheme) )
                continue;

            saveScheme( ssContext, dbMgr, request, schemeDesc );
            return;
        }

        throw new InformException( "Неизвестная схема!" );
    }

    // Saves scheme if it can be acquired for saving. Returns true if saved successfully.
    static boolean trySaveScheme( SSContext ssContext, ConnectionManager dbMgr, Request request, Scheme scheme ) throws InformException, Exception
    {
        // Returns false without saving when tryAcquireForSaving refuses. Release runs in finally,
        // so a failed save does not leave the scheme acquired, and a release error is only logged
        // so the save's own exception still propagates.
        boolean saved = false;
        if( scheme.tryAcquireForSaving() )
        {
            try
            {
                doSaveScheme( ssContext, dbMgr, request, scheme );
                saved = true;
            }
            finally
            {
                try
                {
                    scheme.releaseFromSaving();
                }
                catch(Throwable ex)
                {
                    Core.logger.error(null, ex);
                }
            }
        }
            return saved;
    }

    /**
     * Adds a placeholder for each TIMESTAMP-generated field of the table and records the current
     * date-time for each in outValues, in the same order. With valuesSql null it writes update
     * form into fieldsSql, e.g. ",MODIFIED=?"; otherwise the name goes to fieldsSql and "?" to
     * valuesSql. initComma precedes the first item and a comma each later one. Returns true if any
     * field was added.
     */
    private static boolean internalGenerateGeneratedField( char initComma, TableDescriptor tableInfo,
            IntegerSet modifiedFields, StringBuilder fieldsSql, StringBuilder valuesSql, boolean checkAllGenerators, ArrayList<Double> outValues )
    {
        final char COMMA = ',';
		boolean result = false;
        char sqlComma = initComma;
		for( Iterator iterator = tableInfo.getFields().iterator(); iterator.hasNext(); )
        {
            FieldDescriptor field = (FieldDescriptor)iterator.next();
            FieldDescriptor.AutoValueGenerator generatorType = field.getAutoValueGenerator();
            if( generatorType != FieldDescriptor.AutoValueGenerator.TIMESTAMP )
                continue;
            // Insert-only generators are skipped unless checkAllGenerators is set.
            if( !checkAllGenerators && field.isCalcValueGeneratorForInsertOnly() )
                continue;
            // A generator tied to a source field fires only when that field is in modifiedFields;
            // a source of 0 or a null set lets it always fire.
            if( (modifiedFields != null) && (field.getValueGeneratorField() != 0) && ( !modifiedFields.contains( field.getValueGeneratorField() ) ) )
                continue;

            fieldsSql.append(sqlComma).append( field.getRawName() );
            if (valuesSql == null)
                fieldsSql.append("=?");
            else
                valuesSql.append(sqlComma).append('?');
            sqlComma = COMMA;

            outValues.add( DateTime.currentDateTime() );
            result = true;
        }
        return result;
	}

    // Saves data from given blob scheme
    private static void saveScheme(SSContext ssContext, ConnectionManager dbMgr, Request request, BlobSchemeDescriptor schemeDesc) throws Exception
    {
        // Does nothing when the scheme was already reclaimed or the table has no record id field.
        Scheme scheme = schemeDesc.scheme.get();
        if(scheme == null)
            // Scheme is not in cache to be saved
            return;
        // Stays true until every step, commit included, has succeeded; otherwise the finally block
        // drops the descriptor so the next getScheme reloads from the database.
        boolean NeedClearCache = true;
        TableDescriptor tableDesc = TableDescriptor.get(schemeDesc.tableID);
        if(tableDesc.getRecordIdField() == null)
            // Table does not have primary key, so it cannot contain any blobs
            return;
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(schemeDesc.fieldID);
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(), "SchemesManager::saveScheme");
        try
        {
            long t1 = new Date().getTime();
            long SchemeSize = schemeDesc.schemeSize;
            double schDate = schemeDesc.schemeDate;

            FieldDescriptor schemeDateDesc = null;
            // When the keep settings name a scheme date field, the update also writes the save
            // time into it.
            if (scheme.getKeepSettings() != null) 
                schemeDateDesc = tableDesc.getFieldDescriptor( scheme.getKeepSettings().getSchemeDate() );
             
            SqlStringBuilder sql = new SqlStringBuilder();
            // The update has the form update T set BLOB = ? [, generated = ?...] [, date = ?]
            // where id = ?, and the parameters below are bound in exactly this order.
            sql.append("update ").append(tableDesc).append(" set ").append(fieldDesc).append(" = ?");

            ArrayList<Double> generatedValues = new ArrayList<Double>();
            // Only the BLOB field counts as modified, so generators tied to other source fields
            // are not added.
            IntegerSet modifiedFields = new IntegerSet();
            modifiedFields.add( schemeDesc.fieldID );
            boolean areGeneratedFields = internalGenerateGeneratedField( ',', tableDesc, modifiedFields, sql.getBuilder(), null, false, generatedValues );
            if (schemeDateDesc != null)
                sql.append(',').append(schemeDateDesc).append(" = ?");

            sql.append(" where ").append(tableDesc.getRecordIdField()).append(" = ?");
            PreparedStatement stmt = db.prepareStatement("saveScheme", sql.toString());
            try
            {
                stmt.setQueryTimeout();
                int paramIndex = 0;
                // The starting buffer is 32768 bytes, or 110% of the last known size when larger,
                // e.g. 100000 gives 110000, so a scheme near its previous size fits without the
                // buffer growing.
                int DefSchemeSize = 32768;
                if (SchemeSize > DefSchemeSize)
                	DefSchemeSize = (int)(1.1*SchemeSize);
                ByteArrayOutputStream outStream = new ByteArrayOutputStream(DefSchemeSize);
                // Serialises only objects that are not deleted; SchemeSize then becomes the byte
                // count actually written.
                scheme.save(outStream, aliveObjectsFilter, schemeDesc.recordID, request, db);
                outStream.close();
                SchemeSize = outStream.size();

				paramIndex++;
                // Binds the stream's internal buffer together with the written length, so unused
                // bytes past SchemeSize are not stored.
                stmt.setBlob( paramIndex, outStream.internalBuffer(), (int)SchemeSize );
                if (areGeneratedFields)
                {
                    for (int j = 0; j < generatedValues.size(); ++j)
                    {
                        paramIndex++;
                        stmt.setDateTime(paramIndex, generatedValues.get(j));
                    }
                }
                
                if (schemeDateDesc != null)
                {
                    // Current date-time with fractions of a second dropped
    		    schDate = DateTime.currentDateTime();
		    // Keeps the day part and the whole seconds of the day fraction. Example: 45000.5000123
		    // has fraction 0.5000123; times 86400 is 43201.06, truncated to 43201, divided by
		    // 86400.0 gives 0.500011574, so the value becomes 45000.500011574.
		    schDate = (int)schDate + ((int)((schDate - (int)schDate)*86400))/86400.0;

                    paramIndex++;
                    stmt.setDateTime( paramIndex, schDate );                    
                    paramIndex++;
                    stmt.setDouble( paramIndex, schemeDesc.recordID );
                }
                else
                {
                    paramIndex++;
                    stmt.setDouble( paramIndex, schemeDesc.recordID );
                }
                stmt.executeUpdate(ssContext);
            }
            finally
            {
                try
                {
                    stmt.close();
                }
                catch(Throwable ex)
                {
                    Core.logger.error(null, ex);
                }
            }

            //
            // Registrate modification in table data audit
            //
            TableDataAudit audit = db.getTableDataAudit();
            // Uses the connection's existing audit or creates one, taking user, effective user and
            // session ids from the request, or 0 when there is no request.
            if( audit == null )
                audit = new TableDataAudit( dbMgr.context, db, (request == null) ? 0 : request.getUserID(), (request == null) ? 0 : request.getEffectiveUserID(), 0, 0, (request == null) ? 0 : request.getSessionID() );
            audit.registrateModification( tableDesc, schemeDesc.recordID, AuditModification.MODIFY );
            // The audit is flushed before the commit below, so the commit follows both the update
            // and the audit flush.
            audit.flush();

            // Mark request as idle
            if(request != null)
                request.idle();

            db.commit();

            long t2 = new Date().getTime();
            if(t2-t1 > SAVE_CRITICAL_TIME)
                Core.logger.warn("Too long saving to blob: {} msec", t2-t1);

            // The change notice is sent only after the commit has succeeded.
            Core.notifyRecordChanged( schemeDesc.tableID, schemeDesc.recordID );

            // The descriptor and scheme take the new size and date, so the next getScheme, which
            // compares them with the stored values, reuses this scheme.
            schemeDesc.schemeSize = SchemeSize;
            scheme.schemeSize = schemeDesc.schemeSize;
            schemeDesc.schemeDate = schDate;
            scheme.schemeDate = schemeDesc.schemeDate;
            NeedClearCache = false;
        }
        finally
        {
            if(NeedClearCache)
            {
                schemeDesc.scheme.clear();
                tableSchemes.remove(schemeDesc);
            }
               db.close();
               scheme = null;
        }
    }

    // Saves data from given node scheme and stores it into node
    private static void saveScheme(Request request, NodeSchemeDescriptor schemeDesc) throws Exception, InformException, SQLException
    {
        // Requires a non-null request, whose context, user, session and security are used for the
        // node write. Does nothing in library mode or when the scheme was reclaimed.
        Scheme scheme = schemeDesc.schemeRef.get();
        if(scheme == null || Ini.libraryMode)
            // Scheme is not in cache to be saved
            return;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        long t1 = new Date().getTime();
        // Serialising and storing are timed separately and together, and each is logged when it
        // exceeds SAVE_CRITICAL_TIME.
        scheme.save(outStream, aliveObjectsFilter, schemeDesc.nodeID);
        long t2 = new Date().getTime();
        MtdEngine.setNodeContent( request.getSSContext(), request, schemeDesc.nodeID, 0, outStream.toByteArray(), null, request.getUserID(), request.getSessionID(), request.security());
        long t3 = new Date().getTime();
        if(t2-t1 > SAVE_CRITICAL_TIME)
            Core.logger.warn("Too long saving to byte stream: {} msec", t2-t1);
        if(t3-t2 > SAVE_CRITICAL_TIME)
            Core.logger.warn("Too long storing node content: {} msec", t3-t2);
        if(t3-t1 > SAVE_CRITICAL_TIME)
            Core.logger.warn("Too long saving node-scheme: {} msec", t3-t1);
        // The new size lets the node lookup keep reusing this scheme while the node reports the
        // same content size.
        schemeDesc.schemeSize = outStream.size();
        scheme.schemeSize = schemeDesc.schemeSize;
    }

    /**
     * Cache entry for a node scheme, keyed by node id in nodeSchemes; schemeSize is the node
     * content length at load or last save.
     */
    private static class NodeSchemeDescriptor implements DoubleHash.Entry
    {
        private double nodeID;
        private SoftReference<Scheme> schemeRef;
        private int schemeSize;

        @Override
        public double key()
        {
            return nodeID;
        }
    }

    /**
     * Cache entry for a BLOB scheme, identified by table, record and field ids, with the stored
     * BLOB length and date that lookups compare against.
     */
    private static class BlobSchemeDescriptor
    {
        private double tableID;
        private double recordID;
        private int fieldID;
        private SoftReference<Scheme> scheme;
        private long schemeSize;
        private double schemeDate;
    }

    /**
     * Result of the size and date query; the defaults 0 and 0 are returned for a table without a
     * record id field, and a date of 0 also skips the date check in getScheme.
     */
    public static class SchemeSizeDate
    {
    	public long schemeSize;
    	public double schemeDate;
    	
    	public SchemeSizeDate()
    	{
    		this.schemeSize = 0;
    		this.schemeDate = 0;
    	}
    }
}
