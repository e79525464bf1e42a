/*
 * Holds one scheme object's identity, payload bytes, links and geometry, and moves it between
 * three forms: a tagged binary stream (readObject, readDescriptor, saveObject, saveDescriptor), a
 * database row (readObjectFromTable), and batched insert or update statements (addObjectToTable,
 * updateObjectAtTable). Reading from a stream also records which parts arrived in a bit mask that
 * the isXxxChanged methods test. The same read builds Oracle JGeometry shapes from coordinate
 * tags, including a measured line whose measures are interpolated from per-vertex values stored
 * inside the params stream. Most setters raise the modified flag only when the value really
 * differs. A re-entrant monitor lock keyed by a caller handle makes threads take turns on one
 * object.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import oracle.spatial.geometry.JGeometry;

/**
 * Entries are stored in a DoubleHash under the object id returned by key.
 */
public class SchemeObject implements DoubleHash.Entry {

    /**
     * Row key in the objects table: read from the first result column, and replaced by a fresh
     * Core.generateId value on every addObjectToTable call, while id stays the identity used for
     * hashing and update matching.
     */
    private double recordID;
    private double id;
    private int type;
    /**
     * Opaque payload bytes; for LRS geometry they are read as a nested tagged stream, optionally
     * gzip-compressed, and scanned for tag 120 measure values.
     */
    private byte[] params;
    private int revision;
    private boolean deleted;
    private boolean added;
    private double parentID;
    private double followingID;
    private double precedingID;
    private long lockOwner;
    private double lastModUser;
    private double lastModTime;
    private double layerID;
    private Geometry geometry;
    private Geometry geometryLrs;
    private String caption;
    /**
     * Most setters raise this only on a real value change; setAdded, setSaveCommand, the geometry
     * setters and setCaption leave it alone, and only setModified clears it.
     */
    private boolean modified = false;
    private int order;

    /**
     * Defaults to ADD for every new instance, including objects built by the read methods.
     */
    private SaveSchemeObjectCommand saveCommand = SaveSchemeObjectCommand.ADD;

    /**
     * Bits of flags, set by fillParamsFromReader as matching tags are met; for example, a stream
     * holding tags 29 and 31 leaves flags = 0x0011.
     */
    private static final int SOC_POSITION = 0x0001;
    private static final int SOC_PARAMS =   0x0002;
    private static final int SOC_ACL =      0x0004;
    private static final int SOC_DELETE =   0x0008;
    private static final int SOC_PARENT =   0x0010;
    private static final int SOC_LAYER =    0x0020;
    private static final int SOC_ORDER =    0x0040;

    /**
     * Cleared to 0 by readObject and readObjectFromTable but kept by readDescriptor, so a received
     * descriptor reports which parts it carried.
     */
    private long flags;

    public SchemeObject(double id, int type) {
        this.id = id;
        this.type = type;
    }

    protected SchemeObject() {
    }

    //----------------------------------------------------------------------------
    /** Реализация интерфейса DoubleHash.Entry */
    public double key() {
        // The object id, not recordID, serves as the hash key.
        return getID();
    }
    //----------------------------------------------------------------------------
    public String toString(){
        // The id goes through NumberConverter.doubleToString rather than the default double
        // formatting.
        return "SchemeObject{type" +
                ":" + type +
                " id:" + NumberConverter.doubleToString(id) +
                "}";
    }

    //----------------------------------------------------------------------------
    private long ownerHandle;
    /**
     * ownerHandle 0 means unlocked; lockCount counts nested lock calls by the current owner, which
     * makes the lock re-entrant.
     */
    private int lockCount;

    /**
     * Blocks while another nonzero handle holds the lock; the same handle may lock again, and each
     * call must be matched by an unlock with that handle. A handle of 0 cannot take ownership,
     * because 0 is the free marker.
     */
    public synchronized void lock(long handle) throws InterruptedException {
        // A loop rather than an if, because wait can return spuriously or after another waiter has
        // already claimed the lock.
        while (ownerHandle != handle && ownerHandle != 0) {
            wait();
        }
        if (ownerHandle == 0) {
            ownerHandle = handle;
        }
        ++lockCount;
    }

    public synchronized void unlock(long handle) {
        // Calls from a handle that does not own the lock are ignored; only the unlock matching the
        // outermost lock frees it, so two locks need two unlocks.
        if (ownerHandle == handle && --lockCount == 0) {
            ownerHandle = 0;
            // notify wakes one waiter, which rechecks ownership in lock's loop.
            notify();
        }
    }

    public synchronized long getLockOwner() {
        return lockOwner;
    }
    //----------------------------------------------------------------------------
    public byte[] getParams() {
        return params;
    }
    //----------------------------------------------------------------------------
    public void setParams(byte[] value){
        // Arrays.equals compares content, so passing an equal copy, or null when params is already
        // null, does not mark the object modified.
        if (!Arrays.equals(value, params)){
            params = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public int getRevision() {
        return revision;
    }
    //----------------------------------------------------------------------------
    public void setRevision(int value){
        if (value != revision){
            revision = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public boolean isDeleted() {
        return deleted;
    }
    //----------------------------------------------------------------------------
    public boolean isAdded() {
        return added;
    }
    //----------------------------------------------------------------------------
    // положение изменилось
    public boolean isPositionChanged() {
        // Set when a stream carried tag 29 or tag 30.
        return (flags & SOC_POSITION) != 0;
    }
    //----------------------------------------------------------------------------
    // расшифровка содержимого изменилась
    public boolean isContentChanged() {
        return (flags & SOC_PARAMS) != 0;
    }
    //----------------------------------------------------------------------------
    // ACL изменился
    public boolean isAclChanged() {
        return (flags & SOC_ACL) != 0;
    }
    //----------------------------------------------------------------------------
    // родитель изменился
    public boolean isParentChanged(){
        return (flags & SOC_PARENT) != 0;
    }
    //----------------------------------------------------------------------------
    // принадлежность к слою изменилась
    public boolean isLayerChanged(){
        return (flags & SOC_LAYER) != 0;
    }
    //----------------------------------------------------------------------------
    public boolean isOrderChanged(){
        return (flags & SOC_ORDER) != 0;
    }
    //----------------------------------------------------------------------------
    public void setDeleted(boolean value){
        if (value != deleted){
            deleted = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public void setAdded(boolean value){
        // Unlike the other setters, this does not raise modified.
        if (value != added) {
            added = value;
        }
    }
    //----------------------------------------------------------------------------
    public double getParentID() {
        return parentID;
    }
    //----------------------------------------------------------------------------
    public void setParentID(double value){
        if (value != parentID){
            parentID = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public double getLayerID() {
        return layerID;
    }
    //----------------------------------------------------------------------------
    public void setLayerID(double value){
        if (value != layerID){
            layerID = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public double getFollowingID() {
        return followingID;
    }
    //----------------------------------------------------------------------------
    public void setFollowingID(double value){
        if (followingID != value){
            followingID = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public double getPrecedingID() {
        return precedingID;
    }
    //----------------------------------------------------------------------------
    public void setPrecedingID(double value){
        if (precedingID != value){
            precedingID = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public int getOrder(){
        return order;
    }
    //----------------------------------------------------------------------------
    public void setOrder(int value){
        if (order != value){
            order = value;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public static SchemeObject readObject(TaggedReader reader, Scheme scheme) throws IOException, TaggedReaderException, NoSuchObjectException {
        // The writer opens each object with tag 20; when the reader is not on it, one tag is
        // skipped and get(20) is called before the fields are read.
        if (reader.getCurrentTag() != 20) {
            reader.skipNextTag();
            reader.get(20);
        }
        SchemeObject o = new SchemeObject();
        o.fillParamsFromReader(reader, scheme);
        // Change bits gathered while reading are discarded, so a fully read object reports no
        // changes.
        o.flags = 0;
        return o;
    }
    //----------------------------------------------------------------------------
    public static SchemeObject readObjectFromTable(ResultSet row, Scheme scheme) throws IOException, NoSuchObjectException, SQLException {
        SchemeObject o = new SchemeObject();
        // Column order is fixed: recordID, params blob, id, type, modification time and user,
        // order, layer and revision, then geometry and LRS geometry only when keep settings
        // describe them. The query must select them in exactly this order; caption is not read.
        int nextIdx = 1;
        o.recordID = row.getDouble(nextIdx++);
        o.params = row.getBlobBytes(nextIdx++);
        o.id = row.getDouble(nextIdx++);
        o.type = row.getInt(nextIdx++);
        o.lastModTime = row.getDateTime(nextIdx++);
        o.lastModUser = row.getDouble(nextIdx++);
        o.order = row.getInt(nextIdx++);
        o.layerID = row.getDouble(nextIdx++);
        o.revision = row.getInt(nextIdx++);
        // Without keep settings, no geometry columns are read and both geometries stay null.
        if (scheme.getKeepSettings() != null) {
            // Geometry
            if (scheme.getKeepSettings().getGeometryFieldDesc() != null)
                o.geometry = row.getGeometry(nextIdx++);
            // GeometryLRS
            if (scheme.getKeepSettings().getGeometryLrsFieldDesc() != null)
                o.geometryLrs = row.getGeometry(nextIdx++);
        }
        o.flags = 0;
        return o;
    }
    //----------------------------------------------------------------------------
    public static SchemeObject readDescriptor(TaggedReader reader, Scheme scheme) throws IOException, TaggedReaderException, NoSuchObjectException {
        if (reader.getCurrentTag() != 20) {
            reader.takeNextTag();
            reader.get(20);
        }
        SchemeObject o = new SchemeObject();
        o.fillParamsFromReader(reader, scheme);
        return o;
    }
    //----------------------------------------------------------------------------
    private void fillParamsFromReader(TaggedReader reader, Scheme scheme) throws IOException, TaggedReaderException, NoSuchObjectException {
        // coords and elements are only collected during the tag loop and turned into geometry
        // afterwards, because the shape also depends on type and params, which may arrive in any
        // order.
        double[] coords = null;
        int[] elements = null;
        // Reads tags until end-of-object 21 or end-of-stream 0; tags with no case here change no
        // field. Tags 24, 29, 30, 31, 34 and 36 also set their change bit.
        for (int tag; ; ) {
            switch (tag = reader.getNextTag()) {
                case 22:
                    id = reader.getDouble();
                    break;
                case 23:
                    type = reader.getInt();
                    break;
                case 24:
                    params = reader.getSubStreamData();
                    flags |= SOC_PARAMS;
                    break;
                case 25:
                    revision = reader.getInt();
                    break;
                case 29:
                    followingID = reader.getDouble();
                    flags |= SOC_POSITION;
                    break;
                case 30:
                    precedingID = reader.getDouble();
                    flags |= SOC_POSITION;
                    break;
                case 31:
                    parentID = reader.getDouble();
                    flags |= SOC_PARENT;
                    break;
                case 32:
                    lastModUser = reader.getDouble();
                    break;
                case 33:
                    lastModTime = reader.getDouble();
                    break;
                case 34:
                    layerID = reader.getDouble();
                    flags |= SOC_LAYER;
                    break;
                case 35:
                    coords = LittleEndian.toDoubleArray(reader.getSubStreamData());
                    break;
                case 36:
                    order = reader.getInt();
                    flags |= SOC_ORDER;
                    break;
                case 37:
                    elements = LittleEndian.toIntArray(reader.getSubStreamData());
                    break;
                case 38:
                    caption = reader.getString();
                    break;
            }
            // 21 - конец объекта, 0 - конец потока
            if (tag == 21 || tag == 0) break;
        }
        // Both geometries are reset first, so an object whose stream lacks coordinates tag 35 ends
        // with no geometry.
        geometry = null;
        geometryLrs = null;
        if (coords != null) {
            if (scheme.getKeepSettings() != null) {
                if (scheme.getKeepSettings().getGeometryFieldDesc() != null)
                    geometry = new inform.agent.db.connect.oracle.Geometry.Old(createGeometryByCoords(coords, elements));
                // The measured line is built only for type 210 objects that have params.
                if (scheme.getKeepSettings().getGeometryLrsFieldDesc() != null &&
                        type == 210 &&
                        params != null) {
                    InputStream in = new ByteArrayInputStream(params);
                    // gzip is detected by its two header bytes and decompressed transparently.
                    if (isGZip(params))
                        in = new GZIPInputStream(in);
                    TaggedReader r = new TaggedReader(in);
                    // Each tag 120 yields per-vertex measures; if several appear, the last
                    // successful one sets geometryLrs.
                    while (r.next())
                        if (r.getCurrentTag() == 120) {
                            // Measures come as little-endian doubles, one per vertex, and
                            // buildGeometry pairs them with coords.
                            double[] pikets = LittleEndian.toDoubleArray(r.getRaw());
                            double[] ords = buildGeometry(pikets, coords);
                            // Built from x, y, m triplets with 2 spatial dimensions and SRID 0.
                            JGeometry g = JGeometry.createLRSLinearLineString(ords, 2, 0);
                            // On a null result, checkPikets runs first so that non-monotone
                            // measures are reported with their vertex index; otherwise a general
                            // creation error is thrown.
                            if (g == null) {
                                checkPikets(pikets, id);
                                throw new InformException("Ошибка создания " + JGeometry.class.getName() + " (объект:" + (long) id + ")");
                            }
                            geometryLrs = new inform.agent.db.connect.oracle.Geometry.Old(g);
                        }
                }
            }
        }
    }
    //--------------------------------------------------------------------------------
    private static boolean isGZip(byte[] data) {
        // Checks the gzip magic bytes 0x1F 0x8B; arrays shorter than two bytes are never treated
        // as gzip.
        return data.length > 1 && data[0] == 0x1F && data[1] == (byte) 0x8B;
    }
    //--------------------------------------------------------------------------------
    private static void checkPikets(double[] pikets, double objId) {
        int l = pikets.length;
        if (l < 2) return;
        double last = pikets[1];
        double lastSign = last - pikets[0];
        for (int i = 2; i < l; i++) {
            double p = pikets[i];
            double s = p - last;
            if (s * lastSign < 0)
                throw new InformException("Значения пикетов не монотонны (объект:" + (long) objId + ", вершина:" + (i - 1) + ")");
            last = p;
            lastSign = s;
        }
    }
    //--------------------------------------------------------------------------------
    private static void interpolate(double[] ll, double[] pk, int c0, int c1, int a, int b, double[] out) {
        double la = ll[a];
        double pa = pk[a];
        double k = (pk[b] - pa) / (ll[b] - la);
        for (int i = c0; i < c1; i++)
            out[i * 3 + 2] = (ll[i] - la) * k + pa;
    }
    //--------------------------------------------------------------------------------
    private static double[] buildGeometry(double[] pikets, double[] coords) {
        // Returns x, y, m triplets for 2D coords; a NaN piket means no known measure at that
        // vertex, and vertices past pikets.length count as unknown.
        if (coords == null) return null;
        if (coords.length % 2 != 0) throw new IllegalArgumentException("Only 2D coordinates supported");
        int pcount = coords.length / 2;
        int[] idxs = new int[pcount];
        // idxs collects the indexes of known measures in vertex order, and vcnt counts them.
        int vcnt = 0;
        for (int i = 0; i < pcount && i < pikets.length; i++)
            if (!Double.isNaN(pikets[i]))
                idxs[vcnt++] = i;
        if (vcnt == 0) throw new IllegalArgumentException("No LRS values");
        // Three values per vertex; x and y are copied from coords in both branches.
        double[] result = new double[pcount * 3];
        // With one known value, every vertex gets that same measure.
        if (vcnt == 1) {
            double v = pikets[idxs[0]];
            for (int i = 0; i < pcount; i++) {
                result[i * 3 + 0] = coords[i * 2 + 0];
                result[i * 3 + 1] = coords[i * 2 + 1];
                result[i * 3 + 2] = v;
            }
        } else {
            result[0] = coords[0];
            result[1] = coords[1];
            // накопленная длина линии до каждой вершины
            double[] ll = new double[pcount];
            for (int i = 1; i < pcount; i++) {
                double dx = coords[i * 2 + 0] - coords[(i - 1) * 2 + 0];
                double dy = coords[i * 2 + 1] - coords[(i - 1) * 2 + 1];
                ll[i] = ll[i - 1] + Math.sqrt(dx * dx + dy * dy);
                result[i * 3 + 0] = coords[i * 2 + 0];
                result[i * 3 + 1] = coords[i * 2 + 1];
            }
            // With two known values, one linear fit covers all vertices and extrapolates beyond
            // both ends.
            if (vcnt == 2) {
                interpolate(ll, pikets, 0, pcount, idxs[0], idxs[1], result);
            } else {
                // Vertices before the first known measure are extrapolated from the first two
                // anchors.
                if (idxs[0] != 0)
                    interpolate(ll, pikets, 0, idxs[0], idxs[0], idxs[1], result);
                result[idxs[0] * 3 + 2] = pikets[idxs[0]];
                // Each gap between neighbouring anchors is interpolated between them, and the
                // anchors keep their exact values.
                for (int i = 1; i < vcnt; i++) {
                    result[idxs[i] * 3 + 2] = pikets[idxs[i]];
                    interpolate(ll, pikets, idxs[i - 1] + 1, idxs[i], idxs[i - 1], idxs[i], result);
                }
                // Vertices after the last anchor are extrapolated from the last two anchors.
                if (idxs[vcnt - 1] != pcount - 1)
                    interpolate(ll, pikets, idxs[vcnt - 1] + 1, pcount, idxs[vcnt - 2], idxs[vcnt - 1], result);
            }
        }
        return result;
    }
    //----------------------------------------------------------------------------
    public void saveObject(TaggedWriter writer) throws IOException {
        // Writes start tag 20, identity and metadata, params as empty tag 24 followed by raw tag
        // 202, parent only when nonzero, order, then end tag 21. Unlike saveDescriptor, it omits
        // the deleted marker and the preceding id.
        writer.putEmpty(20);
        writer.putDouble(22, id);
        writer.putInt32(23, type);
        writer.putInt32(25, revision);
        writer.putDouble(32, lastModUser);
        writer.putDouble(33, lastModTime);
        if (params != null) {
            writer.putEmpty(24);
            writer.putRaw(202, params);
        }
        if (parentID != 0)
            writer.putDouble(31, parentID);
        writer.putInt32(36, order);
        writer.putEmpty(21);
    }

    public void addObjectToTable(DatabaseConnection conn, SchemeKeepSettings keepSettings, PreparedStatement stmt, double schemeId) throws SQLException, InformException {
        // Each call assigns a new recordID, so inserting the same instance twice creates two rows
        // with different keys.
        recordID = Core.generateId();
        // Parameter order must match the insert statement: recordID, user, time, layer, scheme,
        // params, id, order, type, revision, caption, then the optional geometry and LRS geometry.
        int nextIdx = 1;
        stmt.setDouble(nextIdx++, recordID);
        stmt.setDouble(nextIdx++, lastModUser);
        stmt.setDateTime(nextIdx++, lastModTime);
        stmt.setDouble(nextIdx++, layerID);
        stmt.setDouble(nextIdx++, schemeId);
        if (params == null)
            stmt.setNull(nextIdx++, SqlDataType.BLOB);
        else
            stmt.setBlob(nextIdx++, params);
        stmt.setDouble(nextIdx++, id);
        stmt.setInt(nextIdx++, order);
        stmt.setInt(nextIdx++, type);
        stmt.setInt(nextIdx++, revision);
        // Caption
        if (caption != null)
            stmt.setString(nextIdx++, caption);
        else
            stmt.setNull(nextIdx++, SqlDataType.STRING);
        // Geometry
        if (keepSettings.getGeometryFieldDesc() != null) {
          if (geometry == null)
            stmt.setNull(nextIdx++, SqlDataType.GEOMETRY);
          else
            stmt.setGeometry(nextIdx++, geometry);
        }
        // LRS_GEOMETRY
        if (keepSettings.getGeometryLrsFieldDesc() != null) {
          if (geometryLrs == null)
            stmt.setNull(nextIdx++, SqlDataType.GEOMETRY);
          else
            stmt.setGeometry(nextIdx++, geometryLrs);
        }
        // Only queues the row; the batch is executed elsewhere.
        stmt.addBatch();
    }

    public void updateObjectAtTable(DatabaseConnection conn, SchemeKeepSettings keepSettings, PreparedStatement stmt, double schemeId) throws SQLException {
        // Parameter order must match the update statement: user, time, layer, params, order, type,
        // revision, caption, the optional geometries, then the two selection values. recordID is
        // neither sent nor changed.
        int nextIdx = 1;
        stmt.setDouble(nextIdx++, lastModUser);
        stmt.setDateTime(nextIdx++, lastModTime);
        stmt.setDouble(nextIdx++, layerID);
        if (params == null)
            stmt.setNull(nextIdx++, SqlDataType.BLOB);
        else
            stmt.setBlob(nextIdx++, params);
        stmt.setInt(nextIdx++, order);
        stmt.setInt(nextIdx++, type);
        stmt.setInt(nextIdx++, revision);
        if (caption != null)
            stmt.setString(nextIdx++, caption);
        else
            stmt.setNull(nextIdx++, SqlDataType.STRING);
        // Geometry
        if (keepSettings.getGeometryFieldDesc() != null) {
          if (geometry == null)
            stmt.setNull(nextIdx++, SqlDataType.GEOMETRY);
          else
            stmt.setGeometry(nextIdx++, geometry);
        }
        // LRS_GEOMETRY
        if (keepSettings.getGeometryLrsFieldDesc() != null) {
          if (geometryLrs == null)
            stmt.setNull(nextIdx++, SqlDataType.GEOMETRY);
          else
            stmt.setGeometry(nextIdx++, geometryLrs);
        }
        // условие отбора: схема и идентификатор объекта
        stmt.setDouble(nextIdx++, schemeId);
        stmt.setDouble(nextIdx++, id);
        stmt.addBatch();
    }

    public void saveDescriptor(TaggedWriter writer) throws IOException {
        writer.putEmpty(20);
        writer.putDouble(22, id);
        writer.putInt32(23, type);
        writer.putInt32(25, revision);
        writer.putDouble(32, lastModUser);
        writer.putDouble(33, lastModTime);
        if (params != null) {
            writer.putEmpty(24);
            writer.putRaw(202, params);
        }
        if (parentID != 0)
            writer.putDouble(31, parentID);
        // Deletion is sent as a bare tag 27.
        if (deleted)
            writer.putEmpty(27);
        // The preceding id is written only for objects with order 0, under tag 30, which
        // fillParamsFromReader reads back into precedingID.
        if (order == 0)
            writer.putDouble(30, precedingID);
        writer.putInt32(36, order);
        writer.putEmpty(21);
    }
    //----------------------------------------------------------------------------
    public double getRecordID(){
      return recordID;
    }
    //----------------------------------------------------------------------------
    public double getID(){
        return id;
    }
    //----------------------------------------------------------------------------
    public int getType(){
        return type;
    }
    //----------------------------------------------------------------------------
    public void setType(int t){
        if (type != t){
            type = t;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public double getLastModUser() {
        return lastModUser;
    }
    //----------------------------------------------------------------------------
    public void setLastModUser(double u){
        if (lastModUser != u){
            lastModUser = u;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public double getLastModTime() {
        return lastModTime;
    }
    //----------------------------------------------------------------------------
    public void setLastModTime(double t){
        if (lastModTime != t){
            lastModTime = t;
            modified = true;
        }
    }
    //----------------------------------------------------------------------------
    public SaveSchemeObjectCommand getSaveCommand() {
        return saveCommand;
    }
    //----------------------------------------------------------------------------
    public void setSaveCommand(SaveSchemeObjectCommand saveCommand) {
        this.saveCommand = saveCommand;
    }
    //----------------------------------------------------------------------------
    public Geometry getGeometry() {
        return geometry;
    }
    //----------------------------------------------------------------------------
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
    //----------------------------------------------------------------------------
    public Geometry getGeometryLrs() {
        return geometryLrs;
    }
    //----------------------------------------------------------------------------
    public void setGeometryLrs(Geometry geometry) {
        this.geometryLrs = geometry;
    }
    //----------------------------------------------------------------------------
    public String getCaption() {
        return caption;
    }
    //----------------------------------------------------------------------------
    public void setCaption(String caption) {
        this.caption = caption;
    }
    //----------------------------------------------------------------------------
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
    //----------------------------------------------------------------------------
  public BaseGraphic BG;
  public boolean BGChanged = false;
    //----------------------------------------------------------------------------
    private JGeometry createGeometryByCoords(double[] coords, int[] elements) {
            // The shape is chosen by object type; coords are flat x, y pairs with no coordinate
            // system id.
            switch (type) {
                case 202:
                case 206:
                case 207:
                    int[] elems = null;
                    int count = 0;
                    // elements holds (kind, start vertex) pairs; an odd trailing value is ignored.
                    if (elements != null)
                        count = elements.length / 2;

                    if (count > 0) {
                        //[N]*[3](v-n+1, area or circle, 1)
                        elems = new int[3 * count];
                        for (int i = 0; i < count; i++) {
                            // Start vertex n becomes the 1-based ordinate offset 2n+1; for
                            // example, elements [210, 0, 200, 3] give elems [1, 2, 1, 7, 3, 1].
                            elems[3 * i] = 2 * elements[2 * i + 1] + 1;
                            if ((elements[2 * i] == 210)
                                    || (elements[2 * i] == 212)
                                    || (elements[2 * i] == 216))
                              elems[3 * i + 1] = 2;
                            else elems[3 * i + 1] = 3;
                            elems[3 * i + 2] = 1;
                        }
                        // A single element is built as a plain polygon or line according to its
                        // kind; several elements form one JGeometry with gtype 4 over all the
                        // coords.
                        if (count == 1) {
                            if (elems[1] == 3)
                                return JGeometry.createLinearPolygon(coords, 2, 0);
                            else
                                return  JGeometry.createLinearLineString(coords, 2, 0);
                        }
                        else
                            return new JGeometry(4, 0, elems, coords);
                    }
                    else
                        return JGeometry.createLinearPolygon(coords, 2, 0);
                case 210:
                case 212:
                    return JGeometry.createLinearLineString(coords, 2, 0);
                case 216:
                    // замкнутый контур строится как полигон, иначе как линия
                    int Count = coords.length;
                    // Count is the ordinate count; the outline is closed when the first x, y
                    // equals the last x, y, and fewer than two ordinates fall back to a line.
                    if ((Count <= 1) || (!((coords[0] == coords[Count - 2]) && (coords[1] == coords[Count - 1]))))
                        return JGeometry.createLinearLineString(coords, 2, 0);
                    else
                        return JGeometry.createLinearPolygon(coords, 2, 0);
                default:
                    return  JGeometry.createLinearPolygon(coords, 2, 0);
            }
    }
}
