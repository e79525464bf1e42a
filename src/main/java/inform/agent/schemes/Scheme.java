/*
 * Holds one scheme in memory as a set of scheme objects indexed by ID. It loads the scheme from a
 * tagged stream, which may be gzip-compressed, and optionally loads more objects from a database
 * table, then writes everything back. When keep settings are present, objects with types 201–235
 * (the code's comments call them primitives) are stored as rows of a shared table, while the other
 * objects go to the stream; saving inserts, updates and deletes those rows and audits each change.
 * A semaphore lets up to 100 modifiers work at once but gives a saver every permit. The sort
 * methods build ordered shape and layer lists, and hit testing, layer lookup and bounds
 * calculation read those lists, so these find nothing until a sort has filled them.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.scripts.SSContext;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Collections owned by the scheme are guarded by synchronized methods on the scheme, and each
 * scheme object is also locked on itself while its flags or graphics are read or changed, so
 * iteration code takes the scheme lock first and the object lock second.
 */
public class Scheme
{
    public final SSContext               ssContext                        = null;
                                                                          
    /**
     * Permit count of lock. Each modifier takes one permit and a saver takes all of them, so a
     * save can only start once no modifier holds a permit, and no modifier can start while the
     * save holds them.
     */
    private final static int             MAX_SCHEME_MODIFICATORS          = 100;
    /**
     * Batch threshold for both the delete and the insert/update statements. A counter is checked
     * with "greater than" after each added statement, so a batch is sent when it reaches 1001
     * statements, and the remainder is sent after the loop.
     */
    private final static int             MAX_BATCH_REQUESTS               = 1000;
                                                                          
    /**
     * Starts with MAX_SCHEME_MODIFICATORS permits. It is used only through the acquire/release
     * pairs below, and each acquire must be matched by a release of the same size or the permit
     * count drifts.
     */
    private Semaphore                    lock                             = new Semaphore( MAX_SCHEME_MODIFICATORS );
    /**
     * Every object read from the stream or the table, deleted ones included. Deleted objects stay
     * here with their flag set, because saves need them to find table rows to remove and saveAll
     * can write their descriptors.
     */
    public DoubleHash<SchemeObject>      schemeObjects                    = new DoubleHash<SchemeObject>();
    /**
     * Rebuilt by sortObjects and sortObjectsWithConnPoints from live shapes that have graphics, in
     * ascending order. shapeByXY walks it front to back, and calcPageBounds reads it.
     */
    public List<SchemeObject>            SortShapes                       = new ArrayList<SchemeObject>();
    /**
     * Rebuilt together with SortShapes from live layers that have graphics. Each layer's SortIndex
     * is set to its position here, and layerById and layerByIndex search only this list.
     */
    public List<SchemeObject>            SortLayers                       = new ArrayList<SchemeObject>();
    /**
     * IDs of the head and tail of the chain formed by preceding/following IDs, with 0 meaning
     * none. Only unlink changes them in this class.
     */
    private double                       firstObject, lastObject;
    /**
     * Set from tag 11 when loading and written back under tag 11 by both save methods. getRevision
     * hands out this same instance, so increments made elsewhere appear in the next save.
     */
    private AtomicInteger                revision                         = new AtomicInteger();
    /**
     * Exclusive upper bound for the padding block length in addEmtyObj, so the block holds between
     * 0 and 199 bytes.
     */
    private final static int             MAX_SIZE_EMPTY_OBG               = 200;
    /**
     * Written under tag 14 by both save methods and refreshed only by updateStartTime.
     */
    private double                       schemeStartTime;
    
    //примитивы сохраняемые в БД в отдельной таблице
    private SchemeKeepSettings           keepSettings                     = null;
    /**
     * The storage settings the scheme had before the current ones. save compares the two: old null
     * with current non-null means every primitive is inserted as a new row, and old non-null with
     * current null means every old row of this scheme is deleted.
     */
    private SchemeKeepSettings           keepSettingsOld                  = null;
    private SchemeKeepSettings           libKeepSettings                  = null;
    /**
     * Stays -1 when the no-argument constructor is used. The load query compares the scheme-ID
     * column with this value, formatted into the SQL text.
     */
    private double                       schemeId                         = -1;

    /**
     * Written under tag 15 by saveAll. The cast to int there keeps only the low 32 bits of the
     * value.
     */
    protected long                       schemeSize                       = 0;
    
    public long getSchemeSize()
    {
        return schemeSize;
    }
    
    /**
     * Written under tag 17 by saveAll only; the compressed save does not include it.
     */
    protected double                     schemeDate                       = 0;
    
    public double getSchemeDate()
    {
        return schemeDate;
    }
    
    /**
     * Encoded by createPropObject for code -16 as a packed integer with red in the low byte.
     */
    Color                                BkColor                          = Color.WHITE;
    /**
     * Searched by primById in iteration order. A null entry is skipped rather than stopping the
     * search.
     */
    DoubleHash<PrimLibrary>              PrimLibraries                    = new DoubleHash<PrimLibrary>();
    /**
     * objIDByShapeID asks each node in turn and stops at the first non-zero answer.
     */
    DoubleHash<BindingNode>              BindingNodes                     = new DoubleHash<BindingNode>();
    
    private SchemePageLayout             pageLayout                       = null;
    private SchemePageNotes              pageNotes                        = null;
    /**
     * calcSchemeBounds recomputes bounds for each page here, and getPageById looks pages up by ID.
     */
    DoubleHash<SchemePage>               Pages                            = new DoubleHash<SchemePage>();
                                                                          
    /**
     * Guards parse, so SchemeParser runs at most once for this instance.
     */
    boolean                              Parsed                           = false;
    /**
     * When false, both sort methods return at once, and shapeByXY and layerByIndex return null.
     */
    boolean                              KeepSort                         = true;
    /**
     * Set by the sort methods; while true, the sort methods return without rebuilding the lists.
     */
    boolean                              Sorted                           = false;
    /**
     * Set by calcSchemeBounds; while true, further calls keep the cached bounds.
     */
    boolean                              BoundsCalculated                 = false;
    double                               exportPageId                     = 0;
    
    public static double                 INVISIBLE_PAGE_ID                = -2;
    
    private double                       SchemeLeft                       = 0.0;
    private double                       SchemeTop                        = 0.0;
    private double                       SchemeRight                      = 0.0;
    private double                       SchemeBottom                     = 0.0;
    private double                       SchemeWidth                      = 0.0;
    private double                       SchemeHeight                     = 0.0;
    
    // Параметры схемы
    
    int                                  hitPrecision                     = 4;
    /**
     * These defaults are what createPropObject encodes when a property object is requested, each
     * under its own negative type code. For example, showGrid being true becomes the single byte 1
     * under code -11.
     */
    public boolean                       showGrid                         = true;
    double                               gridStepX                        = 1.0;
    double                               gridStepY                        = 1.0;
    /**
     * Encoded as UTF-8 bytes for code -4, and mapGridStepY for code -5.
     */
    String                               mapGridStepX                     = "005\u00b059'59.99\"";
    String                               mapGridStepY                     = "004\u00b000'00.00\"";
    byte                                 primInsFlags                     = 1;
    double                               zoomingStep                      = 1.25;
    boolean                              snapToGrid                       = true;
    boolean                              snapToMapGrid                    = false;
    boolean                              snapToNearest                    = false;
    boolean                              showMapGrid                      = false;
    boolean                              showPrimInsDialog                = true;
    byte                                 schemeAlign                      = 5;
    int                                  units                            = 0;
    int                                  undoRedoDeepnes                  = 50;
    double                               zoomSensivity                    = 110.0;
    int                                  insMethod                        = 1;
    boolean                              drawArrows                       = true;
    double                               reperPrimId                      = 0.0;
    double                               viewForm                         = 0.0;
    String                               script                           = "";
    boolean                              transparentSelection             = true;
    boolean                              solveConflicts                   = true;
    double                               dimStyleId                       = 0.0;
    boolean                              needBlink                        = true;
    boolean                              showShapeHint                    = true;
    boolean                              snapPoints                       = true;
                                                                          
    // Внутренняя библиотека примитивов
                                                                          
    PrimLibrary                          internalLib;

    List<DiagramTable>                   diagTables;
    
    // ИД точки соединения -> тип и индекс фигуры, к которой она привязана
    private HashMap<Double, ConnPointHashEntry> _connHashTable           = new HashMap<Double, ConnPointHashEntry>();
                                                                          
    /**
     * Leaves every collection empty and schemeId at -1, with nothing loaded.
     */
    Scheme()
    {
        
    }
    
    /**
     * Reads the tagged stream until tag 0. Tag 20 adds an object, tag 11 sets the revision, tag 18
     * opens a sub-stream whose inner tag 1 loads fonts, and tag 49 reads keep settings and then
     * loads primitives from their table. Any other tag is passed over. The stream must support
     * mark/reset, because getSignature peeks at its first two bytes.
     */
    Scheme(ServerSideHost ssHost, InputStream schemeContentStream, double schemeId,
            SchemeKeepSettings newKeepSettings) throws IOException,
            TaggedReaderException, InformException, SQLException
    {
        this.schemeId = schemeId;
        
        // Если схема сжата, то распаковываем поток. Иначе читаем как есть.
        int sig = getSignature( schemeContentStream );
        // The two bytes 0x1F, 0x8B read little-endian give 0x8B1F, which equals GZIP_MAGIC, so
        // such streams are decompressed. Any other start, including an empty stream (signature
        // -1), is read as plain tagged data.
        GZIPInputStream zipStream = sig == GZIPInputStream.GZIP_MAGIC ? new GZIPInputStream( schemeContentStream )
                : null;
        TaggedReader schemeReader = new TaggedReader( zipStream != null ? zipStream : schemeContentStream );
        try
        {
            SchemeObject o = null;
            double prevObject = 0;
            // The first tag is read outside the loop so that an empty scheme (tag 0) can return
            // before any logging or object handling. The finally block still closes the
            // decompressor.
            int tag = schemeReader.getNextTag();
            
            if( tag == 0 ) return; // пустая схема
                
            // The log text names 150 as the signature tag. A different first tag is only logged,
            // and reading continues as if it were present.
            if( tag != 150 )
                Core.logger.info( "No scheme TAG_PHENIX_MTD_SIGNATURE, probably, wrong version of scheme" );
                
            // Set only by tag 49, so the database is queried only for schemes that carry keep
            // settings in their stream.
            boolean loadSeparatelyObjects = false;
            do
            {
                tag = schemeReader.getNextTag();
                switch( tag )
                {
                    case 20:
                    {
                        // For example, if objects with IDs 5 and 9 follow each other and both have
                        // preceding ID 0 and order 0, object 9 gets preceding ID 5, so the chain
                        // follows stream order.
                        o = SchemeObject.readObject( schemeReader, this );
                        // Объект без предшественника и порядка привязываем к предыдущему прочитанному
                        if( o.getPrecedingID() == 0 && o.getOrder() == 0 )
                        {
                            o.setPrecedingID( prevObject );
                        }
                        // Passing false keeps the object's modified flag as read, so loading does
                        // not mark objects as changed.
                        placeLast( o, false );
                        prevObject = o.getID();
                        break;
                    }
                    case 11:
                    {
                        revision.set( schemeReader.getInt() );
                        break;
                    }
                    case 18:
                    {
                        // Войти в поток
                        TaggedReader exportSubReader = schemeReader.getSubStreamReader();
                        // Only inner tag 1 is acted on; any other entry of the sub-stream is
                        // stepped over by next().
                        while( exportSubReader.next() )
                        {
                            switch( exportSubReader.getCurrentTag() )
                            {
                                case 1:
                                {
                                    // Загрузка шрифтов
                                    SchemesManager.loadFontsFromReader( exportSubReader.getSubStreamReader() );
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 49:
                    {
                        // Replaces any keep settings read earlier. The loaded objects are queried
                        // only after the whole stream is read, so the last tag 49 decides which
                        // table is used.
                        keepSettings = new SchemeKeepSettings( schemeReader.getSubStreamReader() );
                        loadSeparatelyObjects = true;
                        break;
                    }
                }
            } while( tag != 0 );
            
            if( loadSeparatelyObjects )
            {
                // Runs after the stream loop, so objects from the table are added after those from
                // the stream. If newKeepSettings lack geometry fields, those columns are left out
                // of the query.
                loadSeparatelyObjects( ssHost, newKeepSettings );
            }
            
            // Clears the modified flag on every live object, so the next save updates only objects
            // changed after loading.
            clearSchemeObjsState();
        }
        finally
        {
            // Only the decompressor is closed here. The caller's stream is closed only through it
            // when compressed; when plain, it is left to the caller.
            if( zipStream != null )
            {
                try
                {
                    zipStream.close();
                }
                catch( IOException e )
                {
                    Core.logger.warn( "Закрытие сжатого тегового потока", e );
                }
            }
        }
    }
    
    /**
     * Deleted objects keep their modified flag, so a later save still finds them in
     * checkSharedShapesTable1 and removes their rows.
     */
    private void clearSchemeObjsState()
    {
        Iterator<SchemeObject> it = schemeObjects.iterator();
        while( it.hasNext() )
        {
            SchemeObject i = it.next();
            assert i != null;
            synchronized( i )
            {
                if( !i.isDeleted() )
                {
                    i.setModified( false );
                }
            }
        }
    }
    
    /**
     * Selects every row of the keep-settings table whose scheme-ID column equals schemeId, and
     * turns each row into an object appended to schemeObjects. The connection is committed after
     * reading and closed in all cases.
     */
    private void loadSeparatelyObjects( ServerSideHost ssHost, SchemeKeepSettings newKeepSettings ) throws InformException,
            SQLException, IOException
    {
        // Guard for callers that reach this without keep settings; nothing is loaded and no
        // connection is opened.
        if( keepSettings == null ) return;
        
        // The connection comes from the database descriptor of the keep-settings table, so the
        // shapes may live in a different database than the caller's.
        DatabaseConnection conn = keepSettings.getTableDesc().getDatabaseDescriptor().connect( ssHost,
                "Scheme::loadSeparatelyObjects" );
        
        try
        {
            // Поля геометрии, отсутствующие в новых настройках, не загружаем
            if( newKeepSettings != null )
            {
                // The geometry fields are cleared on the stored settings themselves, so the
                // following query and any later save with these settings leave those columns out.
                if( newKeepSettings.getGeometryFieldDesc() == null )
                    keepSettings.geometryFieldDesc = null;
                if( newKeepSettings.getGeometryLrsFieldDesc() == null )
                    keepSettings.geometryLrsFieldDesc = null;
            }
            
            TableDescriptor tableDesc = keepSettings.getTableDesc();
            DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();
            FieldDescriptor geom = keepSettings.getGeometryFieldDesc();
            FieldDescriptor glrs = keepSettings.getGeometryLrsFieldDesc();
            
            // The revision column is always selected, and the optional geometry columns are
            // appended after it in a fixed order. For example, with both present this yields
            // "rev,geom,lrs" as the ninth placeholder's text.
            String geomStr = keepSettings.getRevisionFieldDesc().getRawName();
            if( geom != null )
                geomStr += "," + geom.getRawName();
            if( glrs != null )
                geomStr += "," + glrs.getRawName();
            
            // Prefixes the table name with the database schema name and a dot when the descriptor
            // has one, e.g. "s.table"; otherwise the bare table name is used.
            String schemeStr = "";
            if( dbDesc.getScheme() != null )
                schemeStr = dbDesc.getScheme() + ".";
                
            // readObjectFromTable receives every row of this result, so the order of the selected
            // columns here is the order it sees. schemeId is formatted into the text rather than
            // bound as a parameter.
            String sql = String
                    .format(
                            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s%s WHERE %s = %s",
                            keepSettings.getPrimaryKeyFieldDesc().getRawName(),
                            keepSettings.getShapeDataFieldDesc().getRawName(),
                            keepSettings.getShapeIDFieldDesc().getRawName(),
                            keepSettings.getShapeTypeFieldDesc().getRawName(),
                            keepSettings.getLastModificationDateFieldDesc().getRawName(),
                            keepSettings.getLastModificationAuthorFieldDesc().getRawName(),
                            keepSettings.getShapeOrderFieldDesc().getRawName(),
                            keepSettings.getLayerIDFieldDesc().getRawName(), geomStr, schemeStr,
                            tableDesc.getRawName(),
                            keepSettings.getSchemeIDFieldDesc().getRawName(),
                            schemeId );
                            
            PreparedStatement stmt = conn.prepareStatement( sql );
            try
            {
                long t1 = System.currentTimeMillis();
                SchemeObject o = null;
                ArrayList<Double> ids = new ArrayList<Double>();
                ResultSet result = stmt.executeQuery( ssContext );
                try
                {
                    // Each row becomes an object appended without marking it modified. ids only
                    // counts rows for the timing log.
                    while( result.next() )
                    {
                        o = SchemeObject.readObjectFromTable( result, this );
                        ids.add( o.getID() );
                        placeLast( o, false );
                    }
                }
                finally
                {
                    result.close();
                }
                long t2 = System.currentTimeMillis();
                
                // Logs the row count and elapsed milliseconds of the query and the reading.
                Core.logger.info( "Загрузка фигур ({}) схемы {}: {}ms", ids.size(), NumberConverter
                        .doubleToString( schemeId ), t2 - t1 );
            }
            finally
            {
                stmt.close();
            }
            
            // The transaction is committed even though it only read rows, before the connection is
            // closed.
            conn.commit();
        }
        finally
        {
            conn.close();
        }
    }
    
    /**
     * Takes one of the MAX_SCHEME_MODIFICATORS permits and blocks while a saver holds them all. It
     * must be paired with releaseFromModification.
     */
    void acquireForModification() throws InterruptedException
    {
        lock.acquire();
    }
    
    void releaseFromModification()
    {
        lock.release();
    }
    
    public double getFirstObject()
    {
        return firstObject;
    }
    
    public double getLastObject()
    {
        return lastObject;
    }
    
    /**
     * Asks for all permits at once, so it waits until every modifier has released. The debug line
     * shows how many were free when the wait began.
     */
    void acquireForSaving() throws InterruptedException
    {
        Core.logger.debug( "Available permissions for scheme modification: {}", lock.availablePermits() );
        lock.acquire( MAX_SCHEME_MODIFICATORS );
    }
    
    /**
     * Returns false at once when any modifier holds a permit; on true, the caller must call
     * releaseFromSaving.
     */
    boolean tryAcquireForSaving()
    {
        return lock.tryAcquire( MAX_SCHEME_MODIFICATORS );
    }
    
    /**
     * Returns all permits, which must have been taken by acquireForSaving or a successful
     * tryAcquireForSaving.
     */
    void releaseFromSaving()
    {
        lock.release( MAX_SCHEME_MODIFICATORS );
    }
    
    /**
     * A deleted object counts as missing. A type mismatch is accepted only when both the requested
     * and the stored type are shapes, so asking for one shape type can return a shape of another
     * type.
     */
    synchronized SchemeObject getObject( int type, double iD ) throws NoSuchObjectException
    {
        SchemeObject i = schemeObjects.get( iD );
        
        // Подходит объект того же типа, а для фигур - любая фигура
        if( i == null || i.isDeleted()
                || i.getType() != type && !(SchemeObjectsTypes.ObjTypeIsShape( type )
                        && SchemeObjectsTypes.ObjTypeIsShape( i.getType() )) )
            throw new NoSuchObjectException( type, iD );
        return i;
    }
    
    /**
     * Same matching rule as getObject, but returns null instead of throwing.
     */
    synchronized SchemeObject getObjectSilent( int type, double iD )
    {
        SchemeObject i = schemeObjects.get( iD );
        
        if( i == null || i.isDeleted()
                || i.getType() != type && !(SchemeObjectsTypes.ObjTypeIsShape( type )
                        && SchemeObjectsTypes.ObjTypeIsShape( i.getType() )) )
            return null;
        return i;
    }
    
    /**
     * Ignores the type and hides deleted objects.
     */
    synchronized SchemeObject getObjectSilent( double objID )
    {
        SchemeObject i = schemeObjects.get( objID );
        
        if( i == null || i.isDeleted() ) return null;
        return i;
    }
    
    /**
     * With retDeleted true, a deleted object is returned as well; only an unknown ID gives null.
     */
    synchronized SchemeObject getObjectSilent( double objID, boolean retDeleted )
    {
        SchemeObject i = schemeObjects.get( objID );
        
        if( i == null || i.isDeleted() && !retDeleted ) return null;
        return i;
    }
    
    synchronized double GetStartTime()
    {
        return schemeStartTime;
    }
    
    /**
     * Converts the current time in Unix milliseconds with DateTime.fromUnixTime. The result is
     * what both save methods write under tag 14.
     */
    synchronized void updateStartTime()
    {
        schemeStartTime = DateTime.fromUnixTime( new Date().getTime() );
    }
    
    /**
     * Writes a raw block under tag 13 whose length depends on the clock. The saved output
     * therefore varies in size between saves of the same content.
     */
    public void addEmtyObj( TaggedWriter writer ) throws IOException
    {
        int i;
        // The remainder of the millisecond clock by 200, e.g. a clock ending in 1234 gives 1234 %
        // 200 = 34, so 34 bytes holding 0, 1, …, 33 are written.
        int EmptySize = (int) (java.lang.System.currentTimeMillis() % MAX_SIZE_EMPTY_OBG);
        byte[] EptyObj = new byte[EmptySize];
        for( i = 0; i < EmptySize; i++ )
            EptyObj[i] = (byte) i;
        writer.putRaw( 13, EptyObj );
    }
    
    /**
     * Compressed save with no request and no connection. When keep settings exist,
     * saveSchemeObjects then writes only non-primitives to the stream and touches no table.
     */
    synchronized void save( OutputStream output, SchemeObjectFilter filter, double schemeId )
            throws IOException, InformException, SQLException
    {
        save( output, filter, schemeId, null, null );
    }
    
    /**
     * Serializes the settings into a separate buffer first, then writes an empty tag 49 followed
     * by that buffer under tag 202. The constructor reacts to tag 49 by reading a sub-stream,
     * which is where these bytes are read back.
     */
    public synchronized void saveKeepSettings( TaggedWriter writer )
            throws IOException
    {
        // Writes nothing when the scheme has no keep settings, so streams of schemes that keep
        // everything in the stream have no tag 49.
        if( writer == null || keepSettings == null ) return;
        
        ByteArrayOutputStream subOut = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter( subOut );
        keepSettings.store( subWriter );
        subWriter.flush();
        writer.putEmpty( 49 );
        writer.putRaw( 202, subOut );
    }
    
    /**
     * Удаление объектов(SchemeObject) из основной таблицы по списку ids
     * 
     * @param ids пары (ИД фигуры, ИД записи)
     * @param conn
     * @param schemeID
     * @param keepSettingsOld
     * @throws SQLException
     */
    private void deleteFromSharedTable( ArrayList<Double> ids, DatabaseConnection conn,
            double schemeID, SchemeKeepSettings keepSettingsOld ) throws SQLException
    {
        // ids holds pairs (shape ID, record ID). Only even positions, the shape IDs, go into the
        // WHERE clause; for example [s1, r1, s2, r2] deletes the rows for s1 and s2 of this
        // scheme. An empty or null list returns without preparing a statement.
        if( ids == null || ids.size() == 0 ) return;
        
        // Table and column names come from the settings passed in, not from this.keepSettings, so
        // rows can be deleted from the table used before a storage change.
        String sql = String
                .format(
                        "DELETE FROM %s WHERE %s = ? AND %s = ?",
                        keepSettingsOld.getTableDesc().getRawName(),
                        keepSettingsOld.getShapeIDFieldDesc().getRawName(),
                        keepSettingsOld.getSchemeIDFieldDesc().getRawName() );
                        
        PreparedStatement stmt = conn.prepareStatement( sql );
        
        // i counts list positions to pick the even ones; index counts statements in the current
        // batch.
        int i = 0;
        int index = 0;
        try
        {
            // Выполняем пакеты по MAX_BATCH_REQUESTS запросов
            for( Double id : ids )
            {
                if( i % 2 == 0 )
                {
                    stmt.setDouble( 1, id );
                    stmt.setDouble( 2, schemeID );
                    stmt.addBatch();
                    
                    // Sends the batch once more than MAX_BATCH_REQUESTS deletes have been added,
                    // and then starts counting again from zero.
                    if( ++index > MAX_BATCH_REQUESTS )
                    {
                        index = 0;
                        stmt.executeBatch( ssContext );
                    }
                }
                i++;
            }
            // Sends the remaining deletes. The statement is closed in all cases.
            stmt.executeBatch( ssContext );
        }
        finally
        {
            stmt.close();
        }
    }
    
    /**
     * Выполняет сохранение всех SchemeObject в таблицу keepSettings.getTableDesc
     * 
     * @param request
     * @param connection
     * @param schemeID
     * @param writer
     * @param filter
     * @param OnlyAdd
     * @throws IOException
     * @throws InformException
     * @throws SQLException
     */
    private synchronized void saveSchemeObjects( Request request, DatabaseConnection connection,
            double schemeID, TaggedWriter writer, SchemeObjectFilter filter, boolean OnlyAdd )
            throws IOException, InformException, SQLException
    {
        // Without a connection, only live objects outside types 201–235 that pass the filter are
        // written to the stream; primitives are neither written nor stored, and no flags are
        // changed. filter must not be null here.
        if( connection == null )
        {
            // Без соединения сохраняем в поток только объекты, не являющиеся примитивами
            Iterator<SchemeObject> it = schemeObjects.iterator();
            while( it.hasNext() )
            {
                SchemeObject o = it.next();
                assert o != null;
                synchronized( o )
                {
                    if( !o.isDeleted() && !(o.getType() >= 201 && o.getType() <= 235) && filter.fits( o ) )
                        o.saveObject( writer );
                }
            }
            return;
        }
        
        // Reuses the connection's audit when it has one, and otherwise builds one from the
        // request's user, effective user and session IDs, or zeros when request is null.
        TableDataAudit audit = connection.getTableDataAudit();
        if( audit == null )
        {
            audit = new TableDataAudit( ssContext, connection, request == null ? 0 : request.getUserID(), request == null ? 0
                    : request.getEffectiveUserID(), 0, 0, request == null ? 0 : request.getSessionID() );
        }
        // Batch mode lets the DELETE, APPEND and MODIFY entries registered below be written
        // together at flush().
        audit.setBatchMode( true );
        
        Iterator<SchemeObject> i;
        TableDescriptor tableDesc = keepSettings.getTableDesc();
        ArrayList<Double> deleted = null;
        
        // Определяем команды сохранения и список удаленных фигур
        deleted = checkSharedShapesTable1( connection, schemeID );
        
        // Удаление объектов из этой таблицы 
        deleteFromSharedTable( deleted, connection, schemeID, keepSettings );
        
        // Аудит удаления фигур с базы
        if( deleted != null && deleted.size() > 0 )
        {
            // Odd positions of the pair list are record IDs, so each deleted row is audited by its
            // record ID, e.g. r1 and r2 for [s1, r1, s2, r2].
            int k = 0;
            for( Double id : deleted )
            {
                if( k % 2 != 0 )
                {
                    audit.registrateModification( tableDesc, id, AuditModification.DELETE );
                }
                k++;
            }
        }
        
        //Добавление / обновление фигур в таблице 
        i = schemeObjects.iterator();
        // Either geometry field may be null, and each is then left out of both the INSERT and the
        // UPDATE. The parameter counts below change with them.
        FieldDescriptor geom = keepSettings.getGeometryFieldDesc();
        FieldDescriptor glrs = keepSettings.getGeometryLrsFieldDesc();
        
        // Строим заготовку для добавления объектов
        StringBuilder addSQL = new StringBuilder();
        // Builds an INSERT with eleven fixed columns plus up to two geometry columns.
        // addObjectToTable fills the placeholders of this statement, so the column order here is
        // the order in which it binds them.
        addSQL.append( "INSERT INTO " );
        addSQL.append( keepSettings.getTableDesc().getRawName() );
        addSQL.append( '(' );
        addSQL.append( keepSettings.getPrimaryKeyFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getLastModificationAuthorFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getLastModificationDateFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getLayerIDFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getSchemeIDFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getShapeDataFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getShapeIDFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getShapeOrderFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getShapeTypeFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getRevisionFieldDesc().getRawName() );
        addSQL.append( ',' );
        addSQL.append( keepSettings.getCaptionFieldDesc().getRawName() );
        
        if( geom != null )
        {
            addSQL.append( ',' );
            addSQL.append( geom.getRawName() );
        }
        
        if( glrs != null )
        {
            addSQL.append( ',' );
            addSQL.append( glrs.getRawName() );
        }
        // Eleven placeholders for the fixed columns, then one more for each geometry column
        // present, so the count always matches the column list built above.
        addSQL.append( ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" );
        
        if( geom != null )
            addSQL.append( ", ?" );
        if( glrs != null )
            addSQL.append( ", ?" );
        addSQL.append( ')' );
        
        // Строим заготовку для изменения атрибутов фигур
        StringBuilder updateSQL = new StringBuilder();
        // Builds an UPDATE that sets eight fixed columns plus the present geometry columns,
        // matched on scheme ID and shape ID. The two WHERE placeholders come last, after all SET
        // placeholders.
        updateSQL.append( "UPDATE " );
        updateSQL.append( keepSettings.getTableDesc().getRawName() );
        updateSQL.append( " SET " );
        
        updateSQL.append( keepSettings.getLastModificationAuthorFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getLastModificationDateFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getLayerIDFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getShapeDataFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getShapeOrderFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getShapeTypeFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getRevisionFieldDesc().getRawName() );
        updateSQL.append( "=?, " );
        
        updateSQL.append( keepSettings.getCaptionFieldDesc().getRawName() );
        updateSQL.append( "=?" );
        
        if( geom != null )
        {
            updateSQL.append( ',' );
            updateSQL.append( geom.getRawName() );
            updateSQL.append( "=?" );
        }
        if( glrs != null )
        {
            updateSQL.append( ',' );
            updateSQL.append( glrs.getRawName() );
            updateSQL.append( "=?" );
        }
        updateSQL.append( " WHERE " );
        updateSQL.append( keepSettings.getSchemeIDFieldDesc().getRawName() );
        updateSQL.append( "=?" );
        
        updateSQL.append( " AND " );
        updateSQL.append( keepSettings.getShapeIDFieldDesc().getRawName() );
        updateSQL.append( "=?" );
        
        // Заготовка подготовлена
        
        PreparedStatement addStmt = connection.prepareStatement( addSQL.toString() );
        // Both statements are prepared once and reused as batches for every object in the loop.
        PreparedStatement updateStmt = connection.prepareStatement( updateSQL.toString() );
        
        try
        {
            // Separate counters, because each statement's batch is sent on its own once it grows
            // past MAX_BATCH_REQUESTS.
            int addStmtCounter = 0;
            int updateStmtCounter = 0;
            // для каждого объекта выполняем его сохранение
            // если OnlyAdd == true, все объекты добавляются, иначе
            // изменённые объекты обновляются
            while( i.hasNext() )
            {
                SchemeObject o = i.next();
                assert o != null;
                synchronized( o )
                {
                    // Если не удалена
                    if( !o.isDeleted() )
                    {
                        // Примитив
                        if( o.getType() >= 201 && o.getType() <= 235 )
                        {
                            // An insert is chosen for every primitive when OnlyAdd is set, that is
                            // when the scheme had no previous keep settings, or when
                            // checkSharedShapesTable1 marked it ADD. Otherwise an update is made
                            // only if the object is modified, so unchanged primitives cost no
                            // statement.
                            if( OnlyAdd || o.getSaveCommand().equals( SaveSchemeObjectCommand.ADD ) )
                            {
                                o.addObjectToTable( connection, keepSettings, addStmt, schemeID );
                                addStmtCounter++;
                                audit.registrateModification( tableDesc, o.getRecordID(), AuditModification.APPEND );
                            }
                            else if( o.isModified() )
                            {
                                // Each insert or update is audited by record ID, as APPEND or
                                // MODIFY, alongside the batched statement.
                                o.updateObjectAtTable( connection, keepSettings, updateStmt, schemeID );
                                updateStmtCounter++;
                                audit.registrateModification( tableDesc, o.getRecordID(), AuditModification.MODIFY );
                            }
                            
                            // Выполняем пакеты по MAX_BATCH_REQUESTS запросов
                            if( addStmtCounter > MAX_BATCH_REQUESTS )
                            {
                                // Sends the accumulated inserts once the batch exceeds
                                // MAX_BATCH_REQUESTS, so a scheme with many primitives does not
                                // hold every insert in one batch.
                                addStmt.executeBatch( ssContext );
                                addStmtCounter = 0;
                            }
                            
                            // Выполняем пакеты по MAX_BATCH_REQUESTS запросов
                            if( updateStmtCounter > MAX_BATCH_REQUESTS )
                            {
                                updateStmt.executeBatch( ssContext );
                                updateStmtCounter = 0;
                            }
                        }
                        // Если не примитив..
                        else
                        {
                            // Если соответствует маске, то мы его будем сохранять
                            if( filter.fits( o ) )
                            {
                                o.saveObject( writer );
                            }
                        }
                        // Clears the added mark on every live object, including non-primitives, so
                        // a later save does not insert the same primitive again.
                        o.setAdded( false );
                    }
                    // Also clears deleted objects, so their rows, already deleted above, are not
                    // collected again by the next save.
                    o.setModified( false );
                }
            }
            
            // Оставшиеся команды на добавление или обновление
            addStmt.executeBatch( ssContext );
            // Sends the inserts and updates still pending after the loop; an empty batch may be
            // executed here.
            updateStmt.executeBatch( ssContext );
        }
        finally
        {
            addStmt.close();
            updateStmt.close();
        }
        
        // Writes the audit entries collected in batch mode, after all statements have run.
        audit.flush();
    }
    
    /**
     * Сохраняет схему в сжатый поток. При распределенном хранении фигуры записываются в таблицу.
     * 
     * @param output
     * @param filter
     * @param schemeId
     * @param request
     * @param connection
     * @throws IOException
     * @throws InformException
     * @throws SQLException
     */
    synchronized void save( OutputStream output, SchemeObjectFilter filter, double schemeId,
            Request request, DatabaseConnection connection ) throws IOException, InformException,
            SQLException
    {
        // Everything is written through a gzip stream with a 1 MB buffer, which is the compressed
        // form the constructor detects by its signature.
        GZIPOutputStream compressor = new GZIPOutputStream( output );
        TaggedWriter writer = new TaggedWriter( new BufferedOutputStream( compressor, 1024 * 1024 ) );
        
        // Header: tag 150 with no value, tag 10 with the value 1, the revision under tag 11 and
        // the start time under tag 14. This header has no size or date tags; saveAll adds those.
        writer.putEmpty( 150 );
        writer.putInt32( 10, 1 );
        writer.putInt32( 11, revision.get() );
        writer.putDouble( 14, schemeStartTime );
        
        // With keep settings, the settings block is written first, then primitives go to the table
        // and other filtered objects to the stream. Without them, every live object that passes
        // the filter goes to the stream. In both cases filter must not be null.
        if( keepSettings != null )
        {
            saveKeepSettings( writer );
            saveSchemeObjects( request, connection, schemeId, writer, filter, keepSettingsOld == null );
        }
        else
        {
            Iterator<SchemeObject> i = schemeObjects.iterator(); 
            while( i.hasNext() )
            {
                SchemeObject o = i.next();
                assert o != null;
                synchronized( o )
                {
                    if( !o.isDeleted() && filter.fits( o ) )
                        o.saveObject( writer );
                }
            }
        }
        
        // Padding is appended after the objects and before the stream is finished.
        addEmtyObj( writer );
        
        writer.flush();
        // finish() completes the gzip data without closing output, which stays with the caller.
        compressor.finish();
        
        // Switching to stream-only storage: every row of this scheme in the old table is read,
        // deleted and audited. This branch uses connection, so a save that drops keep settings
        // needs a connection.
        if( keepSettings == null && keepSettingsOld != null )
        {
            //Перевод схемы на сосредоточенное хранение -- удаляем все, что есть в таблице
            TableDataAudit audit = connection.getTableDataAudit();
            // Built the same way as in saveSchemeObjects: the connection's audit, or a new one
            // from the request IDs or zeros.
            if( audit == null )
            {
                audit = new TableDataAudit( ssContext, connection, request == null ? 0 : request.getUserID(), request == null ? 0
                        : request.getEffectiveUserID(), 0, 0, request == null ? 0 : request.getSessionID() );
            }
            audit.setBatchMode( true );
            
            // Audit entries name the old table, since the rows being removed belong to it.
            TableDescriptor tableDesc = keepSettingsOld.getTableDesc();
            ArrayList<Double> deleted = null;
            
            //  Вытаскиваем всё  
            deleted = getAllSharedShapes( connection, schemeId, keepSettingsOld );
            
            // Удаление объектов из базы
            deleteFromSharedTable( deleted, connection, schemeId, keepSettingsOld );
            
            // Аудит удаления фигур с базы
            if( deleted != null && deleted.size() > 0 )
            {
                // Odd positions of the list from getAllSharedShapes are primary-key values, so
                // each deleted row is audited by its key.
                int k = 0;
                for( Double id : deleted )
                {
                    if( k % 2 != 0 )
                    {
                        audit.registrateModification( tableDesc, id, AuditModification.DELETE );
                    }
                    k++;
                }
            }
            audit.flush();
            
            Core.logger.info( "Перевод схемы " + NumberConverter.doubleToString( schemeId )
                    + " на сосредоточенное хранение" );
        }
        else if( keepSettings != null && keepSettingsOld == null )
        {
            // Switching to table storage has already been done by saveSchemeObjects inserting
            // every primitive; here it is only logged.
            Core.logger.info( "Перевод схемы " + NumberConverter.doubleToString( schemeId )
                    + " на распределенное хранение" );
        }
    }
    
    /**
     * Debug aid: logs the chain head and tail, then the deleted IDs in the form "-[a]-[b]-". Live
     * objects are left out of the list.
     */
    void logObjects()
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append( "-" );
        Iterator<SchemeObject> i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            SchemeObject o = i.next();
            assert o != null;
            synchronized( o )
            {
                if( o.isDeleted() )
                {
                    bldr.append( String.format( "[%s]", NumberConverter.doubleToString( o.getID() ) ) );
                    bldr.append( "-" );
                }
            }
        }
        Core.logger.debug( "first {}, last {}", NumberConverter.doubleToString( firstObject ), NumberConverter
                .doubleToString( lastObject ) );
        Core.logger.debug( bldr.toString() );
    }
    
    /**
     * Uncompressed full save that includes deleted objects, in the order schemeObjects iterates
     * them.
     */
    synchronized void saveAll( OutputStream output, SchemeObjectFilter filter, boolean SameStartTime )
            throws IOException, InformException, SQLException
    {
        saveAll( output, filter, SameStartTime, true, false );
    }
    
    /**
     * Writes to output without compression, and the header adds the size (tag 15) and date (tag
     * 17). Each object is written as a descriptor, not as its saved form. A null filter accepts
     * every object. Table storage is not touched; only the settings block is written.
     */
    public synchronized void saveAll( OutputStream output, SchemeObjectFilter filter, boolean SameStartTime,
            boolean saveDelObjs, boolean isSortedShapes ) throws IOException, InformException, SQLException
    {
        // Сохранение всех объектов схемы
        TaggedWriter writer = new TaggedWriter( output );
        writer.putEmpty( 150 );
        writer.putInt32( 10, 1 );
        writer.putInt32( 11, revision.get() );
        writer.putDouble( 14, schemeStartTime );
        writer.putInt32( 15, (int) schemeSize );
        writer.putDouble( 17, schemeDate );
        if( keepSettings != null )
        {
            saveKeepSettings( writer );
        }
        
        int savedCount = 0;
        Iterator<SchemeObject> i = schemeObjects.iterator();
        
        // When requested, the live objects are written in ascending ID order. The deleted-object
        // pass below still follows the order of schemeObjects.
        if( isSortedShapes )
        {
            List<SchemeObject> sortedObjects = new ArrayList<SchemeObject>();
            while( i.hasNext() )
            {
                sortedObjects.add( i.next() );
            }
            Collections.sort( sortedObjects, GlobalSchemeObjectComparator );
            i = sortedObjects.iterator();
        }
        
        // Live objects come first, so in the output every live descriptor precedes every deleted
        // one.
        while( i.hasNext() )
        {
            SchemeObject o = i.next();
            synchronized( o )
            {
                if( !o.isDeleted() )
                {
                    if( filter == null || filter.fits( o ) )
                    {
                        Core.logger.debug( "Saving object {} {}", o, o.isDeleted() ? ", deleted" : "" );
                        o.saveDescriptor( writer );
                        savedCount++;
                    }
                }
            }
        }
        
        // Удаленные объекты
        if( saveDelObjs )
        {
            // A second pass over the full collection writes the descriptors of deleted objects
            // that pass the filter.
            i = schemeObjects.iterator();
            while( i.hasNext() )
            {
                SchemeObject o = i.next();
                synchronized( o )
                {
                    if( o.isDeleted() )
                    {
                        if( filter == null || filter.fits( o ) )
                        {
                            Core.logger.debug( "Saving object {} {}", o, o.isDeleted() ? ", deleted" : "" );
                            o.saveDescriptor( writer );
                            savedCount++;
                        }
                    }
                }
            }
        }
        
        // When the start time is not shared with the reader, an empty tag 40 is followed by one
        // tag 41 per live object ID, so the reader gets the full set of live IDs.
        if( !SameStartTime )
        {
            writer.putEmpty( 40 );
            i = schemeObjects.iterator();
            while( i.hasNext() )
            {
                SchemeObject o = i.next();
                synchronized( o )
                {
                    if( !o.isDeleted() )
                    {
                        // Запоминаем ID только неудаленных объектов
                        writer.putDouble( 41, o.getID() );
                    }
                }
            }
        }
        // Only flushes; neither writer nor output is closed here.
        writer.flush();
        Core.logger.debug( "Saved {} objects", savedCount );
    }
    
    /**
     * Adds the object and marks it modified, so the next save treats it as changed.
     */
    synchronized void placeLast( SchemeObject schemeObj ) throws NoSuchObjectException
    {
        placeLast( schemeObj, true );
    }
    
    /**
     * Only adds to schemeObjects. The object's preceding/following IDs stay as set on it, and
     * firstObject and lastObject are not changed here.
     */
    synchronized void placeLast( SchemeObject schemeObj, boolean changeObj ) throws NoSuchObjectException
    {
        schemeObjects.add( schemeObj );
        if( changeObj )
            schemeObj.setModified( true );
    }
    
    /**
     * A deleted object with the same ID does not count as existing, because getObjectSilent hides
     * deleted objects. The exception carries the revision of the object found.
     */
    synchronized void placeUnlinked( SchemeObject so ) throws ObjectExistsException
    {
        SchemeObject exists = getObjectSilent( so.getType(), so.getID() );
        
        if( exists != null )
            throw new ObjectExistsException( so.getType(), so.getID(), exists.getRevision() );
            
        // Регистрируем объект в схеме
        schemeObjects.add( so );
    }
    
    /**
     * Removes the object from the preceding/following chain without removing it from
     * schemeObjects, and zeroes both of its links. An ID of 0 means no neighbour. Each case
     * updates the neighbours and, at the ends, firstObject or lastObject.
     */
    synchronized void unlink( double objID ) throws NoSuchObjectException
    {
        SchemeObject h = schemeObjects.get( objID );
        
        if( h == null )
        {
            throw new NoSuchObjectException( objID );
        }
        
        SchemeObject p, f;
        
        // An object with no neighbours must be the only chain member, so the chain becomes empty.
        if( h.getPrecedingID() == 0.0 && h.getFollowingID() == 0.0 )
        {
            assert firstObject == objID && lastObject == objID;
            firstObject = 0.0;
            lastObject = 0.0;
        }
        else if( h.getPrecedingID() == 0.0 && h.getFollowingID() != 0.0 )
        {
            // The head case expects firstObject to name this object. A mismatch is logged with the
            // deleted-object list before the assertion.
            if( firstObject != objID )
            {
                Core.logger.debug( "Erroneous obj {}, first {}", NumberConverter.doubleToString( objID ), NumberConverter
                        .doubleToString( firstObject ) );
                logObjects();
            }
            
            assert firstObject == objID;
            // The follower becomes the new head: its preceding link is cleared and firstObject
            // moves to it.
            f = schemeObjects.get( h.getFollowingID() );
            if( f == null )
            {
                throw new NoSuchObjectException( h.getFollowingID() );
            }
            f.setPrecedingID( 0.0 );
            firstObject = h.getFollowingID();
        }
        else if( h.getPrecedingID() != 0.0 && h.getFollowingID() == 0.0 )
        {
            if( lastObject != objID )
            {
                Core.logger.debug( "Erroneous obj {}, last {}", NumberConverter.doubleToString( objID ), NumberConverter
                        .doubleToString( lastObject ) );
                logObjects();
            }
            
            assert lastObject == objID;
            // The tail case mirrors the head case: the predecessor loses its following link and
            // becomes lastObject.
            p = schemeObjects.get( h.getPrecedingID() );
            if( p == null )
            {
                throw new NoSuchObjectException( h.getPrecedingID() );
            }
            p.setFollowingID( 0.0 );
            lastObject = h.getPrecedingID();
        }
        else
        {
            // Middle case, e.g. A↔B↔C with B unlinked: A's following becomes C and C's preceding
            // becomes A. A missing neighbour throws before any link changes.
            f = schemeObjects.get( h.getFollowingID() );
            if( f == null )
            {
                throw new NoSuchObjectException( h.getFollowingID() );
            }
            p = schemeObjects.get( h.getPrecedingID() );
            if( p == null )
            {
                throw new NoSuchObjectException( h.getPrecedingID() );
            }
            p.setFollowingID( h.getFollowingID() );
            f.setPrecedingID( h.getPrecedingID() );
        }
        // Clearing both links last leaves the object detached, so it can be placed again.
        h.setPrecedingID( 0.0 );
        h.setFollowingID( 0.0 );
    }
    
    /**
     * Counts every entry of schemeObjects, deleted objects included.
     */
    synchronized int getObjectsCount()
    {
        return schemeObjects.size();
    }
    
    /**
     * Returns the shared counter itself, so changes made by callers are seen by the next save.
     */
    AtomicInteger getRevision()
    {
        return revision;
    }
    
    // Первые два байта потока как little-endian число
    int getSignature( InputStream stream ) throws IOException
    {
        // A stream without mark/reset cannot be peeked without losing bytes, so it is rejected.
        if( !stream.markSupported() )
            throw new IOException( "mark()/reset() not supported by input stream" );
        
        // The mark allows two bytes to be read; reset returns the stream to its start so the
        // tagged reader sees the full content.
        stream.mark( 2 );
        int lo = stream.read();
        int hi = stream.read();
        stream.reset();
        
        // Fewer than two bytes yields -1, which never matches GZIP_MAGIC, so the stream is read as
        // plain tagged data.
        if( lo < 0 || hi < 0 ) return -1;
        
        // Combines the bytes little-endian; for example, the bytes 0x1F then 0x8B give 0x8B1F.
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }
    
    public SchemeKeepSettings getKeepSettings()
    {
        return keepSettings;
    }
    
    public void setKeepSettings( SchemeKeepSettings keepSettings )
    {
        this.keepSettings = keepSettings;
    }
    
    public SchemeKeepSettings getKeepSettingsOld()
    {
        return keepSettingsOld;
    }
    
    public void setKeepSettingsOld( SchemeKeepSettings keepSettings )
    {
        keepSettingsOld = keepSettings;
    }
    
    public SchemeKeepSettings getLibKeepSettings()
    {
        return libKeepSettings;
    }
    
    public void setLibKeepSettings( SchemeKeepSettings keepSettings )
    {
        libKeepSettings = keepSettings;
    }
    
    /**
     * Marks each live object with the command its save will use and returns the (shape ID, record
     * ID) pairs of deleted primitives whose deletion is not yet stored. Returns null without keep
     * settings or when the table has no record-ID field, and deleteFromSharedTable then does
     * nothing.
     */
    private synchronized ArrayList<Double> checkSharedShapesTable1( DatabaseConnection conn, double schemeID )
            throws InformException, SQLException
    {
        if( keepSettings == null ) return null;
        TableDescriptor tableDesc = TableDescriptor.get( keepSettings.getTable() );
        if( tableDesc.getRecordIdField() == null ) return null;
        ArrayList<Double> deleted = new ArrayList<Double>();
        
        Iterator<SchemeObject>i = schemeObjects.iterator();
        // Указываем для каждого объекта, что именно надо выполнить -- добавить или обновить
        while( i.hasNext() )
        {
            SchemeObject o = i.next();
            assert o != null;
            synchronized( o )
            {
                if( !o.isDeleted() )
                {
                    // Only an object that is both added and modified gets ADD; an added but
                    // unmodified one gets MODIFY, and saveSchemeObjects then skips it because it
                    // is not modified.
                    if( o.isModified() && o.isAdded() )
                    {
                        o.setSaveCommand( SaveSchemeObjectCommand.ADD );
                    }
                    else
                    {
                        // значит только обновление
                        o.setSaveCommand( SaveSchemeObjectCommand.MODIFY );
                    }
                }
            }
        }
        
        // Определяем, какие объекты следует удалить из таблицы
        i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            SchemeObject o = i.next();
            synchronized( o )
            {
                // Only deleted objects still flagged as modified are collected. saveSchemeObjects
                // clears that flag afterwards, so each deletion is sent once.
                if( o.isModified() && o.isDeleted() )
                {
                    if( o.getType() >= 201 && o.getType() <= 235 )
                    {
                        // The shape ID and the record ID are added one after the other, forming
                        // the pair layout that deleteFromSharedTable and the audit loop read by
                        // position.
                        deleted.add( o.getID() );
                        
                        deleted.add( o.getRecordID() );
                    }
                }
            }
        }
        return deleted;
    }
    
    /**
     * Reads every row of the given scheme from the old settings' table and returns them as flat
     * pairs (shape ID, primary key), the same layout checkSharedShapesTable1 produces. Returns
     * null when there are no old settings or the table has no record-ID field.
     */
    private synchronized ArrayList<Double> getAllSharedShapes( DatabaseConnection conn, double schemeID,
            SchemeKeepSettings keepSettingsOld ) throws InformException, SQLException
    {
        if( keepSettingsOld == null ) return null;
        TableDescriptor tableDesc = TableDescriptor.get( keepSettingsOld.getTable() );
        DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();
        
        if( tableDesc.getRecordIdField() == null ) return null;
        
        ArrayList<Double> DbIds = null;
        
        FieldDescriptor PrimaryKeyFieldDesc = tableDesc.getRecordIdField();
        FieldDescriptor shapeIDFieldDesc = tableDesc.getFieldDescriptor( keepSettingsOld.getShapeID() );
        FieldDescriptor schemeIDFieldDesc = tableDesc.getFieldDescriptor( keepSettingsOld.getSchemeID() );
        
        String schemeStr = "";
        if( dbDesc.getScheme() != null )
            schemeStr = dbDesc.getScheme() + ".";
            
        // Column 1 is the primary key and column 2 the shape ID, matched on the scheme-ID column
        // bound as a parameter.
        String sql = String.format( "SELECT %s, %s FROM %s%s WHERE %s = ? ", PrimaryKeyFieldDesc.getRawName(),
                shapeIDFieldDesc.getRawName(), schemeStr, tableDesc.getRawName(), schemeIDFieldDesc.getRawName() );
                
        // The statement is prepared under a name; the query text depends on the old settings'
        // table.
        PreparedStatement stmt = conn.prepareStatement( "actualSharedShapesState", sql );
        try
        {
            stmt.setQueryTimeout();
            stmt.setDouble( 1, schemeID );
            ResultSet result = stmt.executeQuery( ssContext );
            try
            {
                DbIds = new ArrayList<Double>();
                while( result.next() )
                {
                    // Shape ID first, then the key, so even positions feed the DELETE and odd
                    // positions feed the audit.
                    DbIds.add( result.getDouble( 2 ) );
                    DbIds.add( result.getDouble( 1 ) );
                }
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            // An error while closing the statement is only logged, so it cannot replace an
            // exception thrown by the query.
            try
            {
                stmt.close();
            }
            catch( Throwable ex )
            {
                Core.logger.error( null, ex );
            }
        }
        return DbIds;
    }
    
    public double getSchemeId()
    {
        return schemeId;
    }
    
    /**
     * True when at least one live object has a non-zero order. The scan goes through every object
     * even after a match.
     */
    public boolean schemeOrdered()
    {
        boolean Res = false;
        Iterator<SchemeObject> i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            SchemeObject o = i.next();
            assert o != null;
            synchronized( o )
            {
                if( !o.isDeleted() && o.getOrder() != 0 )
                {
                    Res = true;
                }
            }
        }
        return Res;
    }
    
    /**
     * Runs SchemeParser once per instance; later calls return at once. Parsed is set only after
     * parseProps returns, so a failure leaves it false and the next call tries again.
     */
    public void parse( ConnectionManager dbMgr, boolean exporting ) throws IOException,
            TaggedReaderException, InformException, SQLException
    {
        if( Parsed ) return;
        SchemeParser Parser = new SchemeParser();
        Parser.parseProps( ssContext, dbMgr, this, exporting );
        Parsed = true;
    }
    
    /**
     * Ascending by order, computed as the difference of the two orders. Collections.sort is
     * stable, so objects with equal order keep the order in which schemeObjects produced them.
     */
    private static final Comparator<SchemeObject>CMP = new Comparator<SchemeObject>()
                                                     {
                                                         @Override
                                                         public int compare( SchemeObject o1, SchemeObject o2 )
                                                         {
                                                             return o1.getOrder() - o2.getOrder();
                                                         }
                                                     };
                                                     
    /**
     * Ascending by ID, used by saveAll when sorted output is requested.
     */
    private static final Comparator<SchemeObject>GlobalSchemeObjectComparator = new Comparator<SchemeObject>()
                                                                              {
                                                                                  @Override
                                                                                  public int compare( SchemeObject o1,
                                                                                          SchemeObject o2 )
                                                                                  {
                                                                                      return Double.compare( o1.getID(), o2.getID() );
                                                                                  }
                                                                              };
                                                                              
    /**
     * Rebuilds SortShapes and SortLayers from live objects that have graphics, sorts both by order
     * and stores each layer's position in its SortIndex. Once Sorted is set, later calls return
     * without rebuilding until it is cleared.
     */
    public synchronized void sortObjects() throws IllegalAccessException, InstantiationException
    {
        if( !KeepSort || Sorted ) return;
        
        SchemeObject o = null;
        
        // Both lists are cleared first, so objects deleted since the last sort drop out.
        SortShapes.clear();
        SortLayers.clear();
        
        Iterator<SchemeObject> i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            o = i.next();
            synchronized( o )
            {
                if( !o.isDeleted() )
                {
                    // Среди видимых ищем фигуры и слои с графикой
                    if( SchemeObjectsTypes.ObjTypeIsShape( o.getType() ) && o.BG != null )
                    {
                        // Нашли фигуру
                        SortShapes.add( o );
                    }
                    else if( SchemeObjectsTypes.ObjTypeIsLayer( o.getType() ) && o.BG != null )
                    {
                        // Нашли слой
                        SortLayers.add( o );
                    }
                }
            }
        }
         
        // Сортируем по порядку
        Collections.sort( SortShapes, CMP );
        
        int j = 0;
        // SortIndex values are 0, 1, 2, … in sorted layer order, so a layer with the lowest order
        // gets 0.
        Collections.sort( SortLayers, CMP );
        while( j < SortLayers.size() )
        {
            o = SortLayers.get( j );
            synchronized( o )
            {
                ((PhxLayer) (o.BG)).SortIndex = j;
                j++;
            }
        }
        
        Sorted = true;
    }
    
    /**
     * Same as sortObjects, but after sorting it also reorders shapes that share glue-point join
     * IDs, using _connHashTable to remember, for each join ID, the type and index of the shape
     * that last claimed it.
     */
    public synchronized void sortObjectsWithConnPoints() throws IllegalAccessException, InstantiationException
    {
        if( !KeepSort || Sorted ) return;
        
        SchemeObject o = null;
        
        SortShapes.clear();
        SortLayers.clear();
        
        Iterator<SchemeObject> i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            o = i.next();
            synchronized( o )
            {
                if( !o.isDeleted() )
                {
                    // Среди видимых ищем фигуры и слои с графикой
                    if( SchemeObjectsTypes.ObjTypeIsShape( o.getType() ) && o.BG != null )
                    {
                        // Нашли фигуру
                        SortShapes.add( o );
                    }
                    else if( SchemeObjectsTypes.ObjTypeIsLayer( o.getType() ) && o.BG != null )
                    {
                        // Нашли слой
                        SortLayers.add( o );
                    }
                }
            }
        }
         
        // Сортируем по порядку
        Collections.sort( SortShapes, CMP );
        
        Collections.sort( SortLayers, CMP );
        
        // Walks the sorted shapes by index; the swap below can move shapes, so indices recorded in
        // the table refer to positions in SortShapes at the time they were recorded.
        for( int j = 0; j < SortShapes.size(); j++ )
        {
            o = SortShapes.get( j );
            
            synchronized( o )
            {
                if( o.BG.GluePoints != null || o.BG.DynamicGluePoint != null )
                {
                    int count = o.BG.GluePoints == null ? 0 : o.BG.GluePoints.size();
                    
                    if( count == 0 && o.BG.DynamicGluePoint == null )
                    {
                        continue;
                    }
                    
                    // The loop runs one step past the list: positions 0…count−1 are listed glue
                    // points and position count is the dynamic glue point. For example, with two
                    // listed points and a dynamic one, three points are checked.
                    for( int i1 = 0; i1 <= count; i1++ )
                    {
                        BaseGraphic.GluePoint xGP = null;
                        
                        if( i1 < count && o.BG.GluePoints != null )
                        {
                            xGP = o.BG.GluePoints.get( i1 );
                        }
                        else if( i1 == count && o.BG.DynamicGluePoint != null )
                        {
                            xGP = o.BG.DynamicGluePoint;
                        }
                        
                        // A join ID of 0 means the point is not joined, so it takes no part in
                        // reordering.
                        if( xGP == null || xGP.joinId == 0 )
                        {
                            continue;
                        }
                        
                        // The first shape seen with a join ID records its type and index. A later
                        // shape with the same join ID swaps places with the recorded one when the
                        // recorded type is 210 or 212, so that recorded shape moves to the later
                        // position j. For example, a shape of type 210 at index 2 and a shape at
                        // index 5 sharing join 7 end up swapped, and the entry is updated to index
                        // 5.
                        ConnPointHashEntry xConnHashEntry = _connHashTable.get( xGP.joinId );
                        if( xConnHashEntry == null )
                        {
                            xConnHashEntry = new ConnPointHashEntry( o.BG.shapeType(), j );
                            _connHashTable.put( xGP.joinId, xConnHashEntry );
                        }
                        else if( xConnHashEntry._shapeType == 210
                                || xConnHashEntry._shapeType == 212 )
                        {
                            Collections.swap( SortShapes, j, xConnHashEntry._shapeIndex );
                            xConnHashEntry._shapeIndex = j;
                        }
                    }
                }
            }
        }
        
        // Layer SortIndex values are set after the shapes are reordered; layers themselves are not
        // swapped.
        int j = 0;
        while( j < SortLayers.size() )
        {
            o = SortLayers.get( j );
            synchronized( o )
            {
                ((PhxLayer) (o.BG)).SortIndex = j;
                j++;
            }
        }
        
        Sorted = true;
    }
    
    /**
     * Computes the bounding box of live shapes on exportable layers, skipping Guide shapes, widens
     * it by 1/256 of its larger side, then computes bounds for each page. Layers are found through
     * SortLayers, so before a sort no shape counts and the bounds stay at zero. The result is
     * cached by BoundsCalculated.
     */
    public synchronized void calcSchemeBounds()
    {
        if( BoundsCalculated ) return;
        SchemeObject obj = null, Layer = null;
        SchemeLeft = 0.0;
        SchemeTop = 0.0;
        SchemeRight = 0.0;
        SchemeBottom = 0.0;
        boolean First = true;
        Iterator<SchemeObject> i = schemeObjects.iterator();
        while( i.hasNext() )
        {
            obj = i.next();
            synchronized( obj )
            {
                if( !obj.isDeleted() && SchemeObjectsTypes.ObjTypeIsShape( obj.getType() ) && obj.BG != null ) // найденный видимый компактный объект
                {
                    // A shape whose layer is not found or is not a PhxLayer is skipped, as are
                    // shapes on non-exportable layers.
                    Layer = layerById( obj.BG.LayerID );
                    if( Layer != null && Layer.BG instanceof PhxLayer )
                    {
                        // слой экспортируемый
                        // размер считаем из первого найденного
                        if( !((PhxLayer) (Layer.BG)).Exportable ) continue;
                        // не считаем Guide
                        if( obj.BG instanceof Guide ) continue;
                        // The first counted shape sets all four edges, so the box is not forced to
                        // include the origin; later shapes only widen it.
                        if( First )
                        {
                            SchemeLeft = obj.BG.Left;
                            SchemeTop = obj.BG.Top;
                            SchemeRight = obj.BG.Right;
                            SchemeBottom = obj.BG.Bottom;
                            First = false;
                        }
                        else
                        {
                            if( obj.BG.Left < SchemeLeft )
                                SchemeLeft = obj.BG.Left;
                            if( obj.BG.Top < SchemeTop )
                                SchemeTop = obj.BG.Top;
                            if( obj.BG.Right > SchemeRight )
                                SchemeRight = obj.BG.Right;
                            if( obj.BG.Bottom > SchemeBottom )
                                SchemeBottom = obj.BG.Bottom;
                        }
                    } // if слой в схеме
                }// if компактный конец
            }
        }
            
        // One step is the larger side divided by 256. For example, a box 0..512 wide and 0..256
        // tall gives 512 / 256 = 2, so right becomes 514 and bottom becomes 258, giving width 514
        // and height 258. With no counted shapes the step is 0.
        double pixSize0 = SchemeRight - SchemeLeft;
        if( pixSize0 < (SchemeBottom - SchemeTop) ) pixSize0 = SchemeBottom - SchemeTop;
        pixSize0 /= 256.0;
        
        // Границу удлиним на пиксель
        SchemeBottom += pixSize0;
        SchemeRight += pixSize0;
        
        SchemeWidth = SchemeRight - SchemeLeft;
        SchemeHeight = SchemeBottom - SchemeTop;
        
        //данные для листа
        Iterator<SchemePage> pit = Pages.iterator();
        // Page bounds are computed from SortShapes, so they also depend on a prior sort.
        while( pit.hasNext() )
        {
            SchemePage page = pit.next();
            calcPageBounds( page );
        }
        
        BoundsCalculated = true;
    }
    
    /**
     * Bounding box of visible shapes in SortShapes whose exportable layer belongs to this page,
     * skipping Guide shapes and paragraphs without text. A page with no such shape keeps zero
     * bounds and zero size. No widening step is applied here.
     */
    private synchronized void calcPageBounds( SchemePage page )
    {
        if( page == null ) return;
        SchemeObject Layer = null;
        
        page.SchemePageLeft = 0.0;
        page.SchemePageTop = 0.0;
        page.SchemePageRight = 0.0;
        page.SchemePageBottom = 0.0;
        int shapeCount = SortShapes.size();
        boolean First = true;
        if( shapeCount != 0 )
        {
            for( SchemeObject xShapeObj : SortShapes )
            {
                if( xShapeObj.BG == null )
                    continue;
                    
                BaseGraphic xBG = xShapeObj.BG;
                
                if( xBG.Hidden )
                    continue;
                    
                Layer = layerById( xBG.LayerID );
                if( Layer != null && Layer.BG instanceof PhxLayer )
                {
                    if( !((PhxLayer) (Layer.BG)).Exportable )
                        continue;
                    // The layer's PageId is compared with the page's normalized ID, so layers
                    // stored with a raw ID that differs from it are not counted.
                    if( ((PhxLayer) (Layer.BG)).PageId != page.getNormalizeId() )
                        continue;
                    // не считаем Guide
                    if( xBG instanceof Guide )
                        continue;
                        
                    // если не параграф, или он имеет текст
                    if( xBG instanceof Paragraph )
                    {
                        // A paragraph counts only when it contains text, so empty text frames do
                        // not widen the page.
                        Paragraph p = (Paragraph) xBG;
                        if( !p.containsText() )
                            continue;
                    }
                    
                    if( First )
                    {
                        page.SchemePageLeft = xBG.Left;
                        page.SchemePageTop = xBG.Top;
                        page.SchemePageRight = xBG.Right;
                        page.SchemePageBottom = xBG.Bottom;
                        First = false;
                    }
                    else
                    {
                        page.SchemePageLeft = Math.min( xBG.Left, page.SchemePageLeft );
                        page.SchemePageTop = Math.min( xBG.Top, page.SchemePageTop );
                        page.SchemePageRight = Math.max( xBG.Right, page.SchemePageRight );
                        page.SchemePageBottom = Math.max( xBG.Bottom, page.SchemePageBottom );
                    }
                } // if слой в схеме
            }
        }
        
        // Width and height are derived after the loop, so they are zero when nothing was counted.
        page.SchemePageWidth = page.SchemePageRight - page.SchemePageLeft;
        page.SchemePageHeight = page.SchemePageBottom - page.SchemePageTop;
    }
    
    /**
     * Asks each binding node in turn for the object bound to the shape ID and returns the first
     * non-zero answer. 0 means no node binds the shape.
     */
    public double objIDByShapeID( double ID )
    {
        double res = 0.0;
        
        Iterator<BindingNode> i = BindingNodes.iterator();
        
        while( i.hasNext() )
        {
            BindingNode o = i.next();
            assert o != null;
            synchronized( o )
            {
                res = o.getDBObject( ID );
                if( res != 0 )
                {
                    break;
                }
            }
        }
        return res;
    }
    
    /**
     * Searches every library in iteration order and returns the first primitive with this ID. IDs
     * of 0 or below give null without a search.
     */
    private Primitive primById( double primId )
    {
        if( primId <= 0 )
            return null;
            
        Primitive prim = null;
        Iterator<PrimLibrary> i = PrimLibraries.iterator();
        
        while( i.hasNext() )
        {
            PrimLibrary lib = i.next();
            if( lib == null )
            {
                continue;
            }
            
            synchronized( lib )
            {
                prim = lib.Primitives.get( primId );
                if( prim == null )
                {
                    continue;
                }
                else
                {
                    return prim;
                }
            }
        }
        return null;
    }
    
    /**
     * Search order: the internal library first, then the named library, then every library. So an
     * ID present in both the internal library and libId resolves to the internal one.
     */
    public Primitive findPrimInLibsById( double primId, double libId )
    {
        if( primId <= 0 )
            return null;
            
        Primitive prim = internalPrimById( primId );
        if( prim == null )
        {
            prim = primById( primId, libId );
        }
        
        if( prim == null )
        {
            prim = primById( primId );
        }
        
        return prim;
    }
    
    /**
     * Null when there is no internal library or the ID is not positive.
     */
    private Primitive internalPrimById( double primId )
    {
        if( primId <= 0 )
            return null;
            
        if( internalLib == null )
        {
            return null;
        }
        
        synchronized( internalLib )
        {
            return internalLib.Primitives.get( primId );
        }
    }
    
    /**
     * Looks in one library only; a non-positive ID or library ID, or an unknown library, gives
     * null.
     */
    private Primitive primById( double primId, double libId )
    {
        if( primId <= 0 || libId <= 0 )
            return null;
            
        PrimLibrary lib = PrimLibraries.get( libId );
        if( lib == null )
        {
            return null;
        }
        
        synchronized( lib )
        {
            return lib.Primitives.get( primId );
        }
    }
    
    /**
     * Returns the first shape in SortShapes order whose box contains (x, y) and whose layer is
     * visible for layersConfig, so shapes earlier in the sorted list win. With bindOnly, a shape
     * counts only when some binding node maps it. Returns null when KeepSort is off or no shape
     * matches.
     */
    public SchemeObject shapeByXY( double x, double y, boolean bindOnly, boolean ignoreTexts, String layersConfig )
    {
        SchemeObject res = null;
        if( !KeepSort )
            return res;
            
        double OldLayerID = 0.0;
        boolean LayerVisible = false;
        SchemeObject i = null, LayerObject = null;
        
        int j = 0;
        while( j < SortShapes.size() )
        {
            i = SortShapes.get( j );
            synchronized( i )
            {
                if( i.BG == null || ignoreTexts && SchemeObjectsTypes.ObjTypeIsText( i.getType() ) )
                {
                    // Пропускаем фигуры без графики и, если нужно, тексты
                    j++;
                    continue;
                }
                // Layer visibility is looked up only when the layer ID changes from the previous
                // shape, so a run of shapes on one layer costs one lookup. It starts as not
                // visible, with the remembered layer ID 0.
                if( i.BG.LayerID != OldLayerID )
                {
                    OldLayerID = i.BG.LayerID;
                    LayerObject = schemeObjects.get( i.BG.LayerID );
                    if( LayerObject != null )
                    {
                        synchronized( LayerObject )
                        {
                            LayerVisible = LayerObject.BG != null
                                    && ((PhxLayer) LayerObject.BG).getConfigVisible( layersConfig );
                        }
                    }
                }
                
                // Edges are inclusive, so a point exactly on a shape's border hits it.
                if( LayerVisible && x >= i.BG.Left && x <= i.BG.Right && y >= i.BG.Top && y <= i.BG.Bottom )
                {
                    // Binding is checked only after the geometric hit, because objIDByShapeID
                    // scans every binding node.
                    if( !bindOnly || objIDByShapeID( i.getID() ) != 0 )
                    {
                        res = i;
                        break;
                    }
                }
                j++;
            }
        }
        return res;
    }
    
    /**
     * Returns null for an index outside SortLayers or when KeepSort is off; the index equals the
     * layer's SortIndex.
     */
    public SchemeObject layerByIndex( int index )
    {
        SchemeObject res = null;
        if( !KeepSort || index < 0 || index >= SortLayers.size() )
            return res;
        res = SortLayers.get( index );
        return res;
    }
    
    /**
     * Linear search of SortLayers by ID. Layers that are deleted, have no graphics or have not yet
     * been sorted are not found, and null is returned.
     */
    public SchemeObject layerById( double layerId )
    {
        SchemeObject res = null;
        
        for( int i = 0; i < SortLayers.size(); i++ )
        {
            if( SortLayers.get( i ).getID() == layerId )
                return SortLayers.get( i );
        }
        
        return res;
    }
    
    /**
     * The edge getters synchronize on the scheme, so they do not read while calcSchemeBounds is
     * running; the width and height getters do not.
     */
    public synchronized double getSchemeLeft()
    {
        return SchemeLeft;
    }
    
    public synchronized double getSchemeTop()
    {
        return SchemeTop;
    }
    
    public synchronized double getSchemeRight()
    {
        return SchemeRight;
    }
    
    public synchronized double getSchemeBottom()
    {
        return SchemeBottom;
    }
    
    public double getSchemeWidth()
    {
        return SchemeWidth;
    }
    
    public double getSchemeHeight()
    {
        return SchemeHeight;
    }
    
    /**
     * Creates default page layout settings on first use and keeps them, so later calls and
     * createPropObject code -34 share the same instance.
     */
    public SchemePageLayout getPageLayout()
    {
        if( pageLayout == null )
        {
            pageLayout = new SchemePageLayout();
        }
        return pageLayout;
    }
    
    public SchemePageNotes getPageNotes()
    {
        if( pageNotes == null )
        {
            pageNotes = new SchemePageNotes();
        }
        return pageNotes;
    }
    
    /**
     * With normalize set, ID 0 is taken as the default page and replaced by SchemePage.DEF_PAGE_ID
     * before the lookup.
     */
    public SchemePage getPageById( double id, boolean normalize )
    {
        if( normalize && id == 0 ) // 0 означает страницу по умолчанию
            id = SchemePage.DEF_PAGE_ID;
            
        return Pages.get( id );
    }
    
    /**
     * Builds a detached object whose type and ID are both the negative property code, with the
     * current setting encoded as its parameter bytes. Booleans become one byte, 1 or 0, and ints
     * and doubles use little-endian binary. A code not listed, such as -17, throws.
     */
    public SchemeObject createPropObject( int objType ) throws IOException
    {
        SchemeObject obj = new SchemeObject( objType, objType );
        // Shared one-byte parameter arrays for boolean settings; the same array is handed to every
        // object of a given value.
        byte[] propParamsTrue =
        {
            1
        };
        byte[] propParamsFalse =
        {
            0
        };
        
        switch( objType )
        {
            // The page layout is serialized with the tagged writer into a buffer, and those bytes
            // become the parameters.
            case -34:
            {
                SchemePageLayout pLayout = getPageLayout();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter( os );
                pLayout.store( writer );
                writer.flush();
                obj.setParams( os.toByteArray() );
                break;
            }
            
            case -33:
            {
                obj.setParams( snapPoints ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -32:
            {
                obj.setParams( showShapeHint ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -31:
            {
                obj.setParams( needBlink ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -30:
            {
                obj.setParams( LittleEndian.doubleToBinary( dimStyleId ) );
                break;
            }
            
            // A fixed block of zero values under tags 151, 162, 163 and 151 again, built the same
            // way regardless of scheme state.
            case -29:
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter( os );
                writer.putDouble( 151, 0 );
                writer.putInt32( 162, 0 );
                writer.putInt32( 163, 0 );
                writer.putDouble( 151, 0 );
                writer.flush();
                obj.setParams( os.toByteArray() );
                break;
            }
            
            // Left without parameters.
            case -28:
            {
                break;
            }
            
            case -27:
            {
                obj.setParams( LittleEndian.intToBinary( insMethod ) );
                break;
            }
            
            case -26:
            {
                obj.setParams( solveConflicts ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -25:
            {
                obj.setParams( transparentSelection ? propParamsTrue : propParamsFalse );
                break;
            }
            
            // getBytes() without a charset uses the platform default encoding, unlike the map-grid
            // strings below, which are encoded as UTF-8.
            case -24:
            {
                obj.setParams( script == null ? null : script.getBytes() );
                break;
            }
            
            case -23:
            {
                obj.setParams( LittleEndian.intToBinary( units ) );
                break;
            }
            
            case -22:
            {
                obj.setParams( new byte[]
                {
                    schemeAlign
                } );
                break;
            }
            
            case -21:
            {
                obj.setParams( new byte[]
                {
                    primInsFlags
                } );
                break;
            }
            
            case -20:
            {
                obj.setParams( LittleEndian.doubleToBinary( viewForm ) );
                break;
            }
            
            case -19:
            {
                obj.setParams( LittleEndian.doubleToBinary( reperPrimId ) );
                break;
            }
            
            case -18:
            {
                obj.setParams( drawArrows ? propParamsTrue : propParamsFalse );
                break;
            }
            
            // Packs the background colour with blue in bits 16–23, green in bits 8–15 and red in
            // bits 0–7. For example, red 255, green 128, blue 0 gives 0x0080FF, and white gives
            // 0xFFFFFF.
            case -16:
            {
                obj.setParams( LittleEndian.intToBinary( BkColor.getBlue() << 16 | BkColor.getGreen() << 8 | BkColor.getRed() ) );
                break;
            }
            
            case -15:
            {
                obj.setParams( LittleEndian.doubleToBinary( zoomSensivity ) );
                break;
            }
            
            case -14:
            {
                obj.setParams( LittleEndian.intToBinary( undoRedoDeepnes ) );
                break;
            }
            
            case -13:
            {
                obj.setParams( showPrimInsDialog ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -12:
            {
                obj.setParams( showMapGrid ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -11:
            {
                obj.setParams( showGrid ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -10:
            {
                obj.setParams( snapToNearest ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -9:
            {
                obj.setParams( snapToMapGrid ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -8:
            {
                obj.setParams( snapToGrid ? propParamsTrue : propParamsFalse );
                break;
            }
            
            case -7:
            {
                obj.setParams( LittleEndian.doubleToBinary( zoomingStep ) );
                break;
            }
            
            case -6:
            {
                obj.setParams( LittleEndian.intToBinary( hitPrecision ) );
                break;
            }
            
            // A null string gives null parameters rather than an empty array.
            case -5:
            {
                obj.setParams( mapGridStepY == null ? null : mapGridStepY.getBytes( Charset.forName( "UTF-8" ) ) );
                break;
            }
            
            case -4:
            {
                obj.setParams( mapGridStepX == null ? null : mapGridStepX.getBytes( Charset.forName( "UTF-8" ) ) );
                break;
            }
            
            case -3:
            {
                obj.setParams( LittleEndian.doubleToBinary( gridStepY ) );
                break;
            }
            
            case -2:
            {
                obj.setParams( LittleEndian.doubleToBinary( gridStepX ) );
                break;
            }
            
            case -1:
            {
                obj.setParams( LittleEndian.intToBinary( hitPrecision ) );
                break;
            }
            
            // The thrown exception's message carries the unknown code.
            default:
            {
                throw new InformException( "Неизвестный тип свойства схемы: " + objType );
            }
        }
        
        return obj;
    }
    
    /**
     * Value kept per glue-point join ID in sortObjectsWithConnPoints: the type of the shape that
     * claimed the join and its index in SortShapes. The index is updated whenever a swap moves
     * that shape.
     */
    private static class ConnPointHashEntry
    {
        public int _shapeType;
        
        public int _shapeIndex;
        
        public ConnPointHashEntry( int shapeType, int shapeIndex )
        {
            _shapeType = shapeType;
            _shapeIndex = shapeIndex;
        }
    }
    
    /**
     * Plain accessor pair for the field; nothing in this class reads it apart from these two
     * methods.
     */
    public double getExportPageId()
    {
        return exportPageId;
    }
    
    public void setExportPageId( double exportPageId )
    {
        this.exportPageId = exportPageId;
    }
}
