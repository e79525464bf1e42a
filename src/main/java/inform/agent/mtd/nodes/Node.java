/*
 * Keeps the in-memory metadata of one database node and the rules for reading, describing,
 * replicating and editing it. A node is built from a NodeRecord, parses its type attributes from
 * tagged streams in load and loadTag, and writes them out through storeAttributes, getNodeInfo or
 * replicationStore. Edits run through ModifyNodeArg: modifyNode clones a node once per id, the
 * change and load*Tag methods alter that clone and OR flags into changeMask, and getNodeChanges or
 * getCreationChanges copy only the flagged fields into a record before applyChanges clears status
 * and the mask. Tree walks such as paths, trash checks and levels follow parentId through
 * MtdEngine or a given MtdCache.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.TimeZoneHost;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.NodeRecordIntf;
import inform.agent.mtd.request.NodeDependeceEngine;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Базовый экземпляр элементов базы
 * <p>
 * <p>Key: id </p>
 */
public abstract class Node implements DoubleHash.Entry {

    static final int ORDER_NO_STEP = 100;
    /**
     * Node key, returned by both getId and key(), so DoubleHash collections index nodes by it.
     */
    private final double id;
    private double parentId;
    private final int type;
    private String name;
    private String identName;
    private String description;
    private double ownerId;
    private int orderNo;
    private long creationTime;
    private long modificationAttributeTime;
    private double contentUserId; //userId, который внёс текущую версию контента
    private double applicationId;
    private double sessionId;
    /**
     * Serialized type attributes in the storeAttributes format; rebuilt by setNodeChangingProps,
     * afterCreateSystem and afterCreateNew, replaced whole by changeNodeAttributes, and compared
     * byte by byte in isSame.
     */
    private byte[] rawAttributes;
    /**
     * Content attributes taken from the record; getNodeInfo sends them only when non-empty, and
     * getNodeChanges writes them only when NCM_CONTENT_ATTR is set and the array is non-null.
     */
    protected byte[] contentAttr;

    /**
     * Input for afterCreateNew: the name is always assigned, while the identifier is applied only
     * when no node already uses it.
     */
    public static class CreationArg {

        public String name="";
        public String identifier="";
        public double refNodeId=0;
        public boolean clone=false;


    }


    /**
     * Bundles what getNodeInfo needs; security supplies the access mask written to out, and
     * getChildInfo passes the same argument on to each child.
     */
    public static class NodeInfoArg {
        public final Security security;
        public BitSet nodeTypeFilter;
        public TaggedWriter out;
        public Connector connector;
        public int options = 0;

        public NodeInfoArg(Connector connector, Security security, BitSet nodeTypeFilter, TaggedWriter out) {
            this.security = security;
            this.nodeTypeFilter = nodeTypeFilter;
            this.out = out;
            this.connector = connector;
        }


    }

    /**
     * State of one modification batch. modifiedNodes holds the private copies being edited, keyed
     * by node id, and modifiedParents collects ids of parents and descendants touched by moves and
     * reordering; getNode and its variants look in modifiedNodes before the shared engine.
     */
    public static class ModifyNodeArg {
        public final ServerSideHost ssHost;
        public final Security security;
        public final Connector connector;
        public int options = 0;
        public double userId = 0;
        public double sessionId = 0;
        public String auditComment;
        public TaggedReader in = null;
        public DoubleSet modifiedParents = new DoubleSet();
        public DoubleHash<Node> modifiedNodes = new DoubleHash<>();
        /**
         * Read once when the batch is created; copied into each node whose name, parent or
         * attributes change in this batch.
         */
        public double applicationId = Core.getApplicationId();
        public long contentModificationTime;
        public double replId = 0;
        public double replNodeId = 0;

        public final NodeStatus status;
        public SSContext ssContext = null;
        public long contentStamp = 0;
        public TimeZoneHost timeZoneHost = null;

        public ModifyNodeArg(ServerSideHost ssHost, Connector connector, NodeStatus status, Security security)
            throws InformException {
            this.ssHost = ssHost;
            this.connector = connector;
            this.status = status;
            this.security = security;
            // Milliseconds are cut down to whole seconds, e.g. 12345678 ms becomes 12345000, so
            // every content time set from this batch lands on a second boundary.
            long sec = System.currentTimeMillis() / 1000;
            contentModificationTime = sec * 1000;
        }

        /**
         * Copy on first write: the first call for an id clones the node with this batch's
         * applicationId and status and stores the clone; later calls for the same id return that
         * same clone, so all edits of the batch pile up on one object. Callers must keep using the
         * returned node, not the argument.
         */
        public <T extends Node> T modifyNode(T node) throws InformException {
            T nc = (T) modifiedNodes.get(node.getId());
            if (nc == null) {
                nc = (T)node.clone(applicationId, status);
                modifiedNodes.add(nc);
            }
            return nc;
        }

        /**
         * A pending copy from this batch wins over the engine's node, so checks made during the
         * batch see names and parents already changed in it.
         */
        public Node getNode(double id) throws InformException {
            Node n = modifiedNodes.get(id);
            if (n == null) {
                n = MtdEngine.getNode(id);
            }
            return n;
        }

        /**
         * Same lookup order as getNode, falling back to MtdEngine.getValidNode when the batch
         * holds no copy.
         */
        public Node getValidNode(double id) throws InformException {
            Node n = modifiedNodes.get(id);
            if (n == null) {
                n = MtdEngine.getValidNode(id);
            }
            return n;
        }

        //возвращает обычную папку данного узла или null если такой папки нет
        public BasicNode getTranslatedNode(double id) throws InformException {
            Node n = getNode(id);
            if (n==null){
                return null;
            }
            // getRefNode maps the node to its BasicNode; the target is looked up again through
            // getNode so a pending copy of it from this batch is returned instead of the cached
            // object.
            BasicNode rn =  n.getRefNode();
            if (rn==null){
                //translation fails
                return null;
            }
            n = getNode(rn.getId());
            return (BasicNode)n;
        }

        /**
         * Same as getTranslatedNode, but a failed translation is passed to MtdEngine.throwError
         * with the id.
         */
        public BasicNode getValidTranslatedNode(double id) throws InformException {
            BasicNode n = getTranslatedNode(id);
            if (n==null) {
                MtdEngine.throwError(id, "не найден");
            }
            return n;
        }

    }

    public Node(NodeRecord rec) {
        // Copies every persisted field from the record, status included. Field initializers such
        // as replId = 0 and status = null run before this body, so the record values set here are
        // the ones that remain.
        super();

        id = rec.getId();
        parentId = rec.getParentId();
        type = rec.getType();
        name = rec.getName();
        identName = rec.getIdentName();
        description = rec.getDescription();
        ownerId = rec.getOwnerId();
        orderNo = rec.getOrderNo();
        creationTime = rec.getCreationTime();
        modificationAttributeTime = rec.getModificationAttributeTime();
        contentUserId = rec.getModificationUserId();
        applicationId = rec.getApplicationId();
        sessionId = rec.getSessionId();
        rawAttributes = rec.getRawAttributes();
        contentAttr = rec.getContentAttr();
        status = rec.getStatus();
        replId = rec.getReplId();
        replNodeId = rec.getReplNodeId();
    }

    //	Возвращает true если у указанной записи совпадают все не модифицируемые флаги,а также время создания , raw_attributes
    public final boolean isSame(NodeRecord rec) {
        // Checks id, parent, type, name, identifier, description, order number, content
        // modification time and raw attributes; owner and the stored creation and attribute times
        // are not compared here. Name, identifier and description of the record must be non-null
        // because equals is called on them.
        if (rec.getId() != id) {
            return false;
        }
        if (rec.getParentId() != parentId) {
            return false;
        }
        if (rec.getType() != type) {
            return false;
        }
        if (!rec.getName().equals(name)) {
            return false;
        }
        if (!rec.getIdentName().equals(identName)) {
            return false;
        }
        if (!rec.getDescription().equals(description)) {
            return false;
        }
        if (rec.getOrderNo() != orderNo) {
            return false;
        }
        if (rec.getModificationContentTime() != getModificationContentTime()) {
            return false;
        }

        // Arrays.equals also counts two null arrays as equal.
        if (!Arrays.equals(rec.getRawAttributes(), rawAttributes)) {
            return false;
        }

        return true;
    }

    /**
     * Сравнивает идентификатор и времена узла с записью.
     *
     * @param rec - запись узла
     * @return true, если совпадают идентификатор, время модификации атрибутов и время создания
     */
    public final boolean isSameTime(NodeRecord rec) {
        // Only the id and the two stored timestamps are compared, so a record that differs in name
        // or attributes but keeps these times still counts as the same.
        if (rec.getId() != id) {
            return false;
        }

        if (rec.getModificationAttributeTime() != modificationAttributeTime) {
            return false;
        }
        if (rec.getCreationTime() != creationTime) {
            return false;
        }
        return true;
    }

    /**
     * The base type holds no content to drop and always answers false.
     */
    public boolean dropContentIfNeed(NodeRecord rec) {
        return false;
    }

    public void invalidateContent() {
    }

    public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {

        // Reapplies the current name through assignName so that a subclass override of assignName
        // can act on it with the cache.
        assignName(mtdCache, name);
    }

    public Node clone(double applicationId, NodeStatus status) throws InformException {
        // Round-trips through a NodeRecord: the fields are written with getNodeRecord, the
        // application id is replaced, createNodeInstance builds an instance of the matching class,
        // and the raw attributes are parsed back with load.
        NodeRecord rec = new NodeRecord(status);
        getNodeRecord(rec);
        rec.setApplicationId(applicationId);
        Node n = MtdCache.createNodeInstance(rec);
        try {
            if (!rec.isAttributesEmpty()) {
                n.load(null, rec.createAttributesReader());
            }
            n.afterLoad();
            n.isLoaded = true;
        } catch (InformException e) {
            Core.logger.error(null, e);
        }
        return n;
    }

    public boolean isAuditEvents() {
        // Ini.AuditAll turns auditing on for every node whatever its own flag says.
        return auditEvents || Ini.AuditAll;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getDescription() {
        return description;
    }

    //	Ключ
    public double getId() {
        return id;
    }

    public String getIdentName() {
        return identName;
    }

    public long getModificationAttributeTime() {
        return modificationAttributeTime;
    }

    public double getApplicationId() {
        return applicationId;
    }

    public double getSessionId() {
        return sessionId;
    }

    public double getModificationUserId() {
        return contentUserId;
    }

    public String getName() {
        return name;
    }

    public double getOwnerId() {
        return ownerId;
    }

    public double getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public int getUiStyle() {
        return uiStyle;
    }

    public int getUiImageId() {
        return uiImageId;
    }

    protected int getDefaultAction() {
        return defaultAction;
    }

    public boolean isInTrash() {
        // Looks only at the direct parent; isInTrashRecursive checks the ancestors as well.
        return parentId == CoreConsts.TRASH_NODE_ID;
    }

    public boolean isInTrashRecursive(MtdCache mtdCache) {
        // Walks up at most 32 ancestors until the root, returning true as soon as one of them sits
        // directly in trash. Example: node, A, B where B's parent is trash gives true when B is
        // checked. An ancestor missing from the cache, or a chain deeper than 32, ends the walk
        // with false.
        if (parentId==CoreConsts.TRASH_NODE_ID)
            return true;
        double pid = parentId;
        Node n;
        for (int level=32; pid != CoreConsts.ROOT_NODE_ID && level > 0; pid = n.getParentId(), level--) {
            n = mtdCache.getNode(pid);
            if (n==null){
                return false;
            }
            if (n.isInTrash()){
                return true;
            }
        }
        return false;
    }

    public boolean isInTrashRecursive() throws InformException {
        // Same walk as the cache-based overload, but ancestors come from MtdEngine.getNode.
        if (parentId == CoreConsts.TRASH_NODE_ID) {
            return true;
        }
        double pid = parentId;
        Node n;
        for (int level = 32; pid != CoreConsts.ROOT_NODE_ID && level > 0; pid = n.getParentId(), level--) {
            n = MtdEngine.getNode(pid);
            if (n == null) {
                return false;
            }
            if (n.isInTrash()) {
                return true;
            }
        }
        return false;
    }

    public boolean isChildOf(double parentNodeId, MtdCache mtdCache) {
        // Recursive walk up the cache: true when some parent equals parentNodeId, false once the
        // parent is the root without matching or an ancestor is missing. Example: node under A
        // under root, asked about root, matches at A.
        if (parentId == parentNodeId) {
            return true;
        }
        if (parentId == CoreConsts.ROOT_NODE_ID) {
            return false;
        }
        Node n = mtdCache.getNode(parentId);
        return n != null && n.isChildOf(parentNodeId, mtdCache);
    }

    public double getLastAccessTime() {
        return lastAccessTime;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public double getUndeletePatentId() {
        return undeletePatentId;
    }

    public double getUndeleteUserId() {
        return undeleteUserId;
    }

    void setUndeleteInfo(double undeletePatentId, double undeleteUserId) {
        // Undelete data is stored under tag 15, which storeAttributes writes only while the node
        // is directly in trash.
        this.undeletePatentId = undeletePatentId;
        this.undeleteUserId = undeleteUserId;
    }

    public double getReplNodeId() {
        return replNodeId;
    }

    public void getNodeRecord(NodeRecord rec) throws InformException {

        // Clearing first keeps values from a previously filled record out of this one. The content
        // time comes from getModificationContentTime, which is 0 unless a subclass overrides it.
        rec.clear();
        rec.setId(id);
        rec.setParentId(parentId);
        rec.setType(type);
        rec.setName(name);
        rec.setIdentName(identName);
        rec.setDescription(description);
        rec.setOwnerId(ownerId);
        rec.setOrderNo(orderNo);
        rec.setCreationTime(creationTime);
        rec.setModificationAttributeTime(modificationAttributeTime);
        rec.setModificationContentTime(getModificationContentTime());
        rec.setModificationUserId(contentUserId);
        rec.setApplicationId(applicationId);
        rec.setSessionId(sessionId);
        rec.setRawAttributes(rawAttributes);
        rec.setContentAttr(contentAttr);
        rec.setReplId(replId);
        rec.setReplNodeId(replNodeId);
    }

    public String toLogString() {
        return "[" + NumberConverter.doubleToString(id) + "] " + name;
    }

    @Override
    public String toString() {
        // %.0f prints the id without a fraction, e.g. name "Docs" and id 42.0 give "Docs: <class
        // name>(42)".
        return String.format("%s: %s(%.0f)", name, getClass().getSimpleName(), id);
    }

    //записывает в out узла теги в которых хранятся аттрибуты типа узла
    public void storeAttributes(TaggedWriter out) throws InformException, IOException {

        // Tag 10 is written empty when both UI values are zero, otherwise as two little-endian
        // ints, style first. loadTag turns anything other than exactly two ints back into zeros,
        // so both forms survive a round trip.
        if (uiImageId==0&&uiStyle==0){
            out.putEmpty(10);
        }else {
            int idata[] = new int[2];
            idata[0] = uiStyle;
            idata[1] = uiImageId;
            out.putRaw(10, LittleEndian.intArrayToBinary(idata,idata.length));
        }
        // Undelete parent and user go out only while the node is directly in trash.
        if (isInTrash()) {
            double ddata[] = new double[2];
            ddata[0] = undeletePatentId;
            ddata[1] = undeleteUserId;
            out.putRaw(15, LittleEndian.doubleArrayToBinary(ddata,ddata.length));
        }
        // A zero default action is left out; on load the field then keeps its zero default.
        if (defaultAction != 0) {
            out.putInt32(13, defaultAction);
        }
        out.putBool(33, auditEvents);
    }

    /**
     * Сохранение аттрибутов узла в репликацию
     *
     * @param mask
     * @param out
     * @param connector
     * @param client
     * @throws inform.adt.InformException
     * @throws java.io.IOException
     */
    protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client)
        throws InformException, IOException {
        // Unlike storeAttributes, name, identifier, order and all three times are included, and
        // tag 13 is written even when zero. The mask argument is not consulted in this base
        // version.
        out.putAnsiNull(3, name);
        out.putDouble(26, DateTime.fromUnixTime(creationTime));
        out.putDouble(27, DateTime.fromUnixTime(getModificationContentTime()));
        out.putDouble(32, contentUserId);
        out.putDouble(28, DateTime.fromUnixTime(modificationAttributeTime));
        out.putAnsiNull(8, identName);


        if (uiImageId==0&&uiStyle==0){
            out.putEmpty(10);
        }else {
            int idata[] = new int[2];
            idata[0] = uiStyle;
            idata[1] = uiImageId;
            out.putRaw(10, LittleEndian.intArrayToBinary(idata,idata.length));
        }
        out.putInt32(13, defaultAction);
        out.putBool(33, auditEvents);
        out.putInt32(22, orderNo);
        // Sends the sibling preceding this node in its translated parent; on the receiving side
        // loadReplicationTag maps tag 20 to modify tag 21, which calls moveNodeAfter. Omitted when
        // the parent does not translate or no preceding child is reported.
        BasicNode pn = MtdEngine.getTranslatedNode(parentId);
        if (pn != null) {
            double preceding = pn.getPrecedingChildId(id, connector);
            if (preceding != 0) {
                out.putDouble(20, preceding);
            }
        }
    }

    protected abstract double replicationStoreContent(TaggedWriter out, Connector connector, Client client)
        throws InformException, IOException;

    public final double replicationStore(TaggedWriter out, int mask, Connector connector, Client client)
        throws InformException, IOException {

        // Attributes always go out; content only when the mask has NCM_CONTENT_ATTR, so
        // NCM_REPLICA includes it and NCM_NAME alone does not. Returns the id from
        // replicationStoreContent, or 0 when content is skipped.
        replicationStoreAttributes(mask, out, connector, client);
        double pinId = 0;
        if ((mask & NCM_CONTENT_ATTR) != 0) {
            pinId = replicationStoreContent(out, connector, client);
        }
        return pinId;
    }

    public void afterSave()
        throws InformException {

        // With assertions enabled, checks that the node is still an editable copy.
        assert status != null;
    }

    public void beforeLoad() {
    }

    //	Заполняет поля экземпляра данными в соответствии с тегами, содержащимися в reader
    public final void load(MtdCache mtdCache, TaggedReader reader) throws InformException {

        // Calls beforeLoad, then hands each tag to loadTag until getNextTag returns 0. Any
        // Throwable, runtime errors included, is wrapped in an InformException that names the node
        // id.
        try {
            beforeLoad();
            while (reader.getNextTag() != 0) {
                loadTag(null, reader);
            }
        } catch (Throwable e) {
            throw InformException
                .wrap(e, "Ошибка загрузки узла[" + NumberConverter.doubleToString(id) + "]");
        }
    }

    public synchronized void checkLoaded() throws InformException {
        // Runs afterLoad at most once per instance. The flag is set before afterLoad, so a
        // throwing afterLoad is not retried, and synchronization keeps two threads from both
        // running it.
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        afterLoad();
    }

    public synchronized void systemLoaded() {
        // Marks the node loaded without calling afterLoad.
        isLoaded = true;
    }

    public boolean needCreateContentAttr() {
        return false;
    }

    public byte[] createContentAttr() {
        // The base type has no content attributes, so it clears the field and returns null.
        contentAttr = null;
        return null;
    }

    protected void afterLoad() throws InformException {
    }

    protected void loadTag(MtdCache mtdCache, TaggedReader reader)
        throws InformException, IOException, InterruptedException {
        // Handles the tags common to all nodes; tags not listed are ignored here and are left to
        // subclass overrides.
        switch (reader.getCurrentTag()) {
            case 3:
                assignName(mtdCache, reader.getAnsi());
                break;
            case 7: {
                // время создания, модификации атрибутов и последнего доступа одним блоком
                ByteArrayInputStream bin = new ByteArrayInputStream(reader.getRaw());
                LittleEndianDataInputStream din = new LittleEndianDataInputStream(bin);
                creationTime = DateTime.toUnixTime(din.readDouble());
                modificationAttributeTime = DateTime.toUnixTime(din.readDouble());
                // The content time is first set equal to the attribute time; a later tag 27 in the
                // same stream overrides it.
                setModificationContentTime(modificationAttributeTime);
                lastAccessTime = DateTime.toUnixTime(din.readDouble());
                break;
            }
            case 8:
                identName = reader.getAnsi();
                break;
            case 10:
                // toIntArray may yield null, so both null and a wrong length reset style and image
                // to zero.
                int idata[] = LittleEndian.toIntArray(reader.getRaw());
                if (idata == null || idata.length != 2) {
                    uiStyle = uiImageId = 0;
                } else {
                    uiStyle = idata[0];
                    uiImageId = idata[1];
                }
                break;
            case 9:
                description = reader.getAnsi();
                break;
            case 26:
                creationTime = DateTime.toUnixTime(reader.getDouble());
                break;
            case 28:
                modificationAttributeTime = DateTime.toUnixTime(reader.getDouble());
                break;
            case 27:
                setModificationContentTime(DateTime.toUnixTime(reader.getDouble()));
                break;
            case 29:
                // Kept as the raw double with no conversion; getNodeInfo writes it back unchanged
                // under tag 49.
                lastAccessTime = reader.getDouble();
                break;
            case 32:
                contentUserId = reader.getDouble();
                break;
            case 15:
                // Same null and length guard as tag 10: anything but two doubles clears both
                // undelete values.
                double dddata[] = LittleEndian.toDoubleArray(reader.getRaw());
                if (dddata == null || dddata.length != 2) {
                    undeleteUserId = undeletePatentId = 0;
                } else {
                    undeletePatentId = dddata[0];
                    undeleteUserId = dddata[1];
                }
                break;
            case 22:
                orderNo = reader.getInt();
                break;
            case 16:
                ownerId = reader.getDouble();
                break;
            case 13:
                defaultAction = reader.getInt();
                break;
            case 33:
                auditEvents = reader.getBoolean();
                break;
        }
    }

    protected void loadedCreationTime(double time) {
        // Rounded to whole seconds by DateTime.toUnixTimeRoundSec.
        creationTime = DateTime.toUnixTimeRoundSec(time);
    }

    public synchronized long getLoadNodeTime() {
        // Accessed only under the node lock, like setLoadNodeTime.
        return loadNodeTime;
    }

    public synchronized void setLoadNodeTime(long loadNodeTime) {
        this.loadNodeTime = loadNodeTime;
    }

    //	Заполнение out содержимым узла для ACL
    public abstract void getAclContent(TaggedWriter out) throws InformException;

    /**
     * Возвращает имя для создаваемого дочернего элемента парент-узла.
     *
     * @param childName предлагаемое имя дочернего узла
     * @return имя дочернего узла с индексом (при необходимости) т. предложенное имя плюс постфикс
     */
    public abstract String getNewChildName(Connector connector, String childName) throws InformException;

    //	Заполняет out параметрами узла
    public void getNodeInfo(NodeInfoArg arg)
        throws InformException, IOException, SQLException, InterruptedException {

        // Writes the common fields for a client; zero UI values, a zero default action and zero
        // replication ids are left out. Audit is reported true whenever Ini.AuditAll is set, and
        // tag 18 carries the caller's access mask from Security.accessMask.
        arg.out.putDouble(1, id);
        arg.out.putDouble(3, parentId);
        arg.out.putAnsi(4, name);
        arg.out.putInt32(2, type);
        if (uiStyle != 0) {
            arg.out.putInt32(8, uiStyle);
        }
        if (uiImageId != 0) {
            arg.out.putInt32(9, uiImageId);
        }
        arg.out.putAnsiIf(13, identName);
        arg.out.putAnsiIf(12, description);
        arg.out.putDouble(46, DateTime.fromUnixTime(creationTime));
        arg.out.putDouble(47, DateTime.fromUnixTime(getModificationContentTime()));
        arg.out.putDouble(54, contentUserId);
        arg.out.putDouble(48, DateTime.fromUnixTime(modificationAttributeTime));
        arg.out.putDouble(49, lastAccessTime);
        if (defaultAction != 0) {
            arg.out.putInt32(16, defaultAction);
        }
        arg.out.putBool(56,auditEvents||Ini.AuditAll);
        int nodeMask = arg.security.accessMask(this);
        arg.out.putInt32(18, nodeMask);


        if (contentAttr != null && contentAttr.length != 0) {
            arg.out.putRaw(28, contentAttr);
        }
        if (replId != 0) {
            arg.out.putDouble(29, replId);
        }
        if (replNodeId != 0) {
            arg.out.putDouble(62, replNodeId);
        }

    }

    public void getChildInfo(Node n, NodeInfoArg arg)
        throws InformException, IOException, SQLException, InterruptedException {
        //todo проверка доступа
        if (n.parentId != id) {
            return;
        }

        n.getNodeInfo(arg);
    }

    public boolean hasChilldren(Connector connector) throws InformException, SQLException {
        // Builds the full child list just to test whether it is empty.
        double[] children = getChildren(connector);
        return children.length > 0;

    }

    public synchronized void dropChildrenCache() {
    }

    /**
     * Формирует путь в виде строки.
     *
     * @param rootNodeId узел,до которого строится путь
     * @param builder    куда дописывается путь
     * @throws inform.adt.InformException
     */
    public void getNodeStringPath(double rootNodeId, StringBuilder builder) throws InformException {
        // Collects ancestor names bottom-up, stopping after rootNodeId, when the root appears
        // twice in a row, when an ancestor is missing, or at 1024 names; the node's own name is
        // never added. Example: parent P, grandparent G, root R collect [P, G, R] and append
        // "/G/P"; only R appends "/"; the root node itself appends nothing.
        final int MAX_LEVELS = 1024;
        String[] path = new String[MAX_LEVELS];
        int np = 0;
        double previousId = -1;

        if (id != CoreConsts.ROOT_NODE_ID) {
            for (Node parentNode = MtdEngine.getNode(parentId); parentNode != null && np < path.length; parentNode = MtdEngine
                .getNode(parentNode.getParentId())) {
                double parentId = parentNode.getId();
                if (previousId == CoreConsts.ROOT_NODE_ID && parentId == CoreConsts.ROOT_NODE_ID) {
                    break;
                }
                previousId = parentId;
                path[np++] = parentNode.getName();
                if (parentNode.getId() == rootNodeId) {
                    break;
                }
            }
        }
        if (np <= 0) {
            return;
        }
        // Dropping the last entry removes the topmost ancestor, whose place the leading '/' takes.
        np--;

        builder.append('/');
        if (np <= 0) {
            return;
        }

        builder.append(path[--np]);
        while (np > 0) {
            builder.append('/').append(path[--np]);
        }

    }

    /*формирует путь с идентификаторам узла*/
    public double[] getNodeIDPath(double rootNodeId) throws InformException {
        // Collects ancestor ids bottom-up, then reverses them so the result runs from the top down
        // to the direct parent, keeping the topmost id. A missing or non-BasicNode ancestor is
        // replaced by the lost-and-found node and the walk goes on from its parent. Example:
        // parent P under root R, where R is its own parent, gives [R, P].
        final int MAX_LEVELS = 1024;
        double[] tmpPath = new double[MAX_LEVELS];
        int np = 0;
        double previousId = -1;

        for (Node parentNode = MtdEngine.getNode(parentId); np < tmpPath.length; parentNode = MtdEngine
            .getNode(parentNode.getParentId())) {
            if (parentNode == null || !(parentNode instanceof BasicNode)) {
                parentNode = MtdEngine.getNode(CoreConsts.LOSTFOUND_NODE_ID);
                if (parentNode == null) {
                    break;
                }
            }
            double parentId = parentNode.getId();
            if (previousId == CoreConsts.ROOT_NODE_ID && parentId == CoreConsts.ROOT_NODE_ID) {
                break;
            }
            previousId = parentId;
            tmpPath[np++] = parentNode.getId();

            if (parentNode.getId() == rootNodeId) {
                break;
            }
        }
        double[] path = new double[np];
        // Fills path from its start while counting np down, which reverses the bottom-up order.
        for (int i = 0; np > 0; i++) {
            path[i] = tmpPath[--np];
        }
        return path;
    }

    public int getRecordCount() {
        // -1 is the base answer; subclasses with records override it.
        return -1;
    }

    protected void assignName(MtdCache mtdCache, String newName) {
        // The base type just stores the name; overrides receive the cache, which is null when
        // called from loadTag.
        name = newName;
    }

    protected final void internalSetName(String newName) {
        // Final, so it sets the name without any assignName override and without setting a change
        // flag.
        name = newName;
    }

//	Заполняет children узлами из поддерева корневого узла, согласно условиям фильтра nodeTypeFilter

    public void enumerateChildren(Connector connector, BitSet nodeTypeFilter,
                                  DoubleSet children, DoubleSet excludeNodes, DoubleList orderedChildren)
        throws InformException, SQLException {

        // Depth-first walk of the subtree. An excluded id is skipped together with its whole
        // subtree, and children doubles as the visited set, so orderedChildren receives only ids
        // added for the first time, in first-visit order. Each level uses the same filter, so only
        // children returned by the filtered query are descended into.
        for (double childId : getChildren(connector, nodeTypeFilter)) {
            if (excludeNodes == null || !excludeNodes.contains(childId)) {
                if (children.add(childId) && orderedChildren != null) {
                    orderedChildren.add(childId);
                }
                Node childNode = MtdEngine.getNode(childId);
                if (childNode != null) {
                    childNode.enumerateChildren(connector, nodeTypeFilter, children, excludeNodes,
                        orderedChildren);
                }
            }
        }
    }

    public void enumerateDependedOn(double targetNodeId, Connector connector, int tag,
                                    TaggedWriter out)
        throws IOException, SQLException, InterruptedException {
        //ищем всех зависимых, даже если такой зависимый уже был обнаружен выше по иерархии
        if (NodeDependeceEngine.isNodeDependedOn(this, targetNodeId)) {
            out.putDouble(tag, getId());
        }
        for (double childId : getChildren(connector)) {
            Node childNode = MtdEngine.getNode(childId);
            if (childNode != null) {
                childNode.enumerateDependedOn(targetNodeId, connector, tag, out);
            }
        }
    }

    public double[] getChildren(Connector connector, BitSet filter) throws InformException, SQLException {
        // A null filter means no filtering, so the plain child list is returned.
        if (filter == null) {
            return getChildren(connector);
        }

        return getFilteredChildren(connector, filter);

    }


    public double[] getChildrenByFilters(Connector connector, BitSet filter, int mask, Security s) throws InformException, SQLException {

        return getFilteredChildren(connector, filter, mask, s);

    }


//	true если узел с указанным id является этим узлом или его предком

    public boolean containsParent(double parentId) throws InformException {

        // Walks from this node itself upward and stops on a missing node, on a node that is its
        // own parent, or right after checking the root. changeParent uses it to refuse moving a
        // node under itself or a descendant.
        for (Node n = this; n != null && n.getId() != n.getParentId();
             n = MtdEngine.getNode(n.getParentId())) {
            if (n.getId() == parentId) {
                return true;
            }
            if (n.getId() == CoreConsts.ROOT_NODE_ID) { //для main_node
                break;
            }
        }
        return false;
    }

    public double getRefNodeId() {
        // The base answer is the node's own id.
        return id;
    }

    protected abstract BasicNode getRefNode(int nesting) throws InformException;

    public final BasicNode getRefNode() throws InformException {
        // Passes a nesting value of 10 to the abstract overload; getRealNode below does the same.
        return getRefNode(10);
    }

    public abstract BasicNode getRealNode(int nesting) throws InformException;

    public final BasicNode getRealNode() throws InformException {
        return getRealNode(10);
    }

    public abstract double[] getChildren(Connector connector) throws InformException;

    /**
     * @param connector
     * @param filter          bitset of filtered node types
     * @param waitChilrenList list in wich node will getChildren(connector, filter) list. If null, method will not use it.
     * @return true if node has children that attend filter.
     * @throws InformException
     */

    protected abstract boolean hasFilteredChildren(Connector connector, BitSet filter, DoubleSet waitChilrenList)
        throws InformException, SQLException;

    protected abstract double[] getFilteredChildren(Connector connector, BitSet filter)
        throws InformException, SQLException;

    /**
     * @param connector
     * @param filter
     * @param mask
     * @param s
     * @param waitChilrenList list in wich node will getChildren(connector, filter) list. If null, method will not use it.
     * @return true if node has children.
     * @throws InformException
     */
    protected abstract boolean hasFilteredChildren(Connector connector, BitSet filter, int mask, Security s,
                                                   DoubleSet waitChilrenList)
        throws InformException, SQLException;


    protected abstract double[] getFilteredChildren(Connector connector, BitSet filter, int mask, Security s)
        throws InformException, SQLException;

    public byte[] getRawAttributes() {
        return rawAttributes;
    }

    protected byte[] getContentAttr() {
        return contentAttr;
    }

    @Override
    public double key() {
        return id;
    }

    /**
     * Время последней модификации узла.
     */
    public long lastModificationTime() {
        // Takes the latest of the three times, e.g. content 0, creation 5000 and attributes 9000
        // give 9000.
        long mtime = this.getModificationContentTime();

        if (mtime < creationTime) {
            mtime = creationTime;
        }

        if (mtime < modificationAttributeTime) {
            mtime = modificationAttributeTime;
        }

        return mtime;
    }

    /**
     * Вычисляет уровень вложенности узла, считая корневой (root) уровень равным нулю
     */
    public int calcLevel() throws InformException {
        // Counts parent steps up to the root: the root gives 0 and a child of the root gives 1.
        // The count stops at a missing ancestor or after 1024 steps.
        int level = 0;
        Node n = this;
        while (n != null && n.getId() != CoreConsts.ROOT_NODE_ID && level < 1024) {
            level++;
            n = MtdEngine.getNode(n.getParentId());
        }
        return level;
    }

    public abstract BasicNode.GenericNodeContent replaceDependencies(Correlations replList, ServerSideHost ssHost,
                                                           byte[] content, String charsetName)
        throws InformException;

    private double replId = 0; //для клиенского узла - репликационный идентификатор серверного узла
    private double replNodeId = 0; //для серверного узла - узел репликации, в котором находится клиентский узел (соответствующий серверному узлу)

    /**
     * Accessed only through the synchronized getter and setter.
     */
    private long loadNodeTime;
    private double lastAccessTime;

    private int uiStyle;
    protected int uiImageId;
    private double undeletePatentId;
    private double undeleteUserId;
    private int defaultAction;

    private boolean auditEvents;

    private boolean isLoaded = false; //признак того что узел полностью сконструирован и заргружен и разобран (включая все дополнения константами)

    /**
     * Bits of changeMask; getNodeChanges copies into the record only the fields whose bits are
     * set.
     */
    public static final int NCM_PARENT = 0x01;
    public static final int NCM_NAME = 0x02;
    //Изменение аттрибутов узла
    public static final int NCM_ATTRS = 0x04;
    //Изменение атрибутов контента
    public static final int NCM_CONTENT_ATTR = 0x08;
    //Изменение порядкового номера узла
    public static final int NCM_ORDER = 0x10;
    //Изменение описания узла
    public static final int NCM_DESCRIPTION = 0x20;
    //Изменение идентификатора узла
    public static final int NCM_IDENTIFIER = 0x40;
    //Изменение владельца узла
    public static final int NCM_OWNER = 0x80;

    //Изменение контента узла
    public static final int NCM_CONTENT = 0x0200;
    //Создание нового узла
    public static final int NCM_CREATE_NODE = 0x1000;
    //признак значительности изменений
    public static final int NCM_SIGNIFICANT = 0x2000;
    //признак изменения фдага аудита
    public static final int NCM_AUDITEVENTS = 0x4000;

    //признак изменения списка прав
    public static final int NCM_ACL = 0x8000;

    /**
     * All 32 bits set (-1 as an int), so a test against it matches any flag, e.g. replicationStore
     * then includes content.
     */
    public static final int NCM_REPLICA = 0xffffffff;

    /**
     * Non-null only on an editable copy; the constructor takes it from the record, every mutator
     * asserts it, and applyChanges sets it back to null.
     */
    public NodeStatus status = null;


    /**
     * OR of NCM_* bits gathered by edits. 0 means nothing to save, and exactly NCM_ORDER means an
     * order-only change that skips timestamps and attribute rebuilding.
     */
    private int changeMask = 0;

    public boolean isContentApplicable() {
        // Folders, trash and symlinks carry no content of their own; every other type does.
        switch (type) {
            case NodeType.FOLDER:
            case NodeType.TRASH:
            case NodeType.SYMLINK:
                return false;
        }
        return true;
    }

    //вызывается после успешного сохранения изменений и обновлении системных полей самого узла (но не родительских)

    public void applyChanges() {
        assert status != null;

        // Clearing status and the mask ends the edit state, so the mutators' assertions fail
        // afterwards when assertions are enabled.
        status = null;
        changeMask = 0;
        dropChildrenCache();
    }

    public byte[] getModifiedContent() throws InformException {
        return null;
    }

    public String getModifiedDslContent() {
        return null;
    }

    public boolean isModifiedDslContent() {
        return false;
    }

    public boolean isNodeAttrChanged(int mask) {
        assert status != null;
        // True if any bit of mask is set, while isNodeChangeMask below needs the whole mask to
        // match exactly.
        return (changeMask & mask) != 0;
    }

    public boolean isNodeChangeMask(int mask) {
        assert status != null;
        return changeMask == mask;
    }


    public boolean hasSignificantChanges() {
        assert status != null;
        return (changeMask & NCM_SIGNIFICANT) != 0;
    }

    public void applyUpdates(SSContext ssContext, ModifyNodeArg arg)
        throws SQLException, IOException {
        MtdEngine.updateNodes(ssContext, arg);
    }

    public void setNodeChangingProps(ModifyNodeArg arg) throws InformException {

        assert status != null;
        // An order-only change returns here, leaving times, ids and rawAttributes untouched.
        if (changeMask == NCM_ORDER) {
            return;
        }

        long currentTime = System.currentTimeMillis() / 1000;
        // Attribute time is now rounded down to whole seconds, and NCM_ATTRS is always added so
        // the rebuilt attributes are saved.
        modificationAttributeTime = currentTime * 1000;
        applicationId = arg.applicationId;
        sessionId = arg.sessionId;
        changeMask |= NCM_ATTRS;
        // The content time is taken from the batch only when content itself changed.
        if ((changeMask & NCM_CONTENT) != 0) {
            setModificationContentTime(arg.contentModificationTime);
        }
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(arr);
        try {
            storeAttributes(out);
            out.flush();
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        // Serializing through storeAttributes keeps rawAttributes in step with the fields edited
        // in this batch.
        rawAttributes = arr.toByteArray();
    }

    public void changeNodeAttributes(double sessionId, byte[] attributes, long attributeTime)
        throws InformException {

        assert status != null;
        if (changeMask == NCM_ORDER) {
            return;
        }

        // Truncated to whole seconds, e.g. 12345678 becomes 12345000; the blob is stored as given
        // rather than rebuilt from the fields.
        modificationAttributeTime = attributeTime / 1000 * 1000;
        applicationId = Core.getApplicationId();
        this.sessionId = sessionId;
        changeMask |= NCM_ATTRS;
        rawAttributes = attributes;
    }

    // заполняет данные при создании узла
    public void getCreationChanges(NodeRecordIntf rec) throws InformException {

        // Needs NCM_CREATE_NODE. Both modification times are written as the creation time, so a
        // new node starts with all three times equal, and replication ids are set only when
        // non-zero.
        assert status != null;
        assert (changeMask & NCM_CREATE_NODE) != 0;

        rec.setType(type);
        rec.setParentId(parentId);
        rec.setName(name);
        rec.setIdentName(identName);
        rec.setDescription(description);
        rec.setOwnerId(ownerId);
        rec.setOrderNo(orderNo);
        rec.setCreationTime(creationTime);
        rec.setModificationAttributeTime(creationTime);
        rec.setModificationContentTime(creationTime);
        rec.setModificationUserId(contentUserId);
        rec.setSessionId(sessionId);
        rec.setRawAttributes(rawAttributes);
        if (replId != 0) {
            rec.setReplId(replId);
        }
        if (replNodeId != 0) {
            rec.setReplNodeId(replNodeId);
        }
    }

    // заполняет record данны для сохраняемой модификации через интерфейс NodeRecordIntf
    public void getNodeChanges(NodeRecordIntf rec) throws InformException {

        assert status != null;

        // No flags means nothing is written to the record.
        if (changeMask == 0) {
            return;
        }

        // An order-only change writes just the order number, matching the early returns in
        // setNodeChangingProps and changeNodeAttributes.
        if (changeMask == NCM_ORDER) {
            rec.setOrderNo(orderNo);
            return;
        }
        if ((changeMask & NCM_PARENT) != 0) {
            rec.setParentId(parentId);
        }

        if ((changeMask & NCM_NAME) != 0) {
            rec.setName(name);
        }

        if ((changeMask & NCM_IDENTIFIER) != 0) {
            rec.setIdentName(identName);
        }

        if ((changeMask & NCM_DESCRIPTION) != 0) {
            rec.setDescription(description);
        }

        if ((changeMask & NCM_OWNER) != 0) {
            rec.setOwnerId(ownerId);
        }
        if ((changeMask & NCM_ORDER) != 0) {
            rec.setOrderNo(orderNo);
        }

        if ((changeMask & NCM_CONTENT) != 0) {
            rec.setModificationContentTime(getModificationContentTime());
            rec.setModificationUserId(contentUserId);
        }

        // Once any flag is set, attribute time and session are always written, even for a pure
        // rename.
        rec.setModificationAttributeTime(modificationAttributeTime);
        rec.setSessionId(sessionId);
        if ((changeMask & NCM_ATTRS) != 0) {
            rec.setRawAttributes(rawAttributes);
        }
        if ((changeMask & NCM_CONTENT_ATTR) != 0 && contentAttr != null) {
            rec.setContentAttr(contentAttr);
        }
    }

    public void loadReplicationTag(int tag, ModifyNodeArg arg, int realMask) throws IOException, InformException, SQLException {
        // Maps replication tags onto the same edits as modify tags: 8 to 13 (identifier), 9 to 12
        // (description), 33 to 56 (audit), 13 to 16 (default action) and 20 to 21 (place after a
        // sibling). Tags not listed are ignored.
        assert status != null;
        TaggedReader in = arg.in;

        switch (tag) {

            case 3:
                // The name is applied only when bit 1 of realMask is set; otherwise this tag
                // changes nothing.
                if ((realMask & 1) != 0) {
                    name = in.getString();
                    changeMask |= NCM_NAME;
                    applicationId = arg.applicationId;
                    sessionId = arg.sessionId;
                }
                break;
            case 8:
                loadModifyTag(13, arg);
                break;
            case 9:
                loadModifyTag(12, arg);
                break;
            case 10:
                int[] idata = LittleEndian.toIntArray(in.getRaw());
                if (idata == null || idata.length != 2) {
                    uiImageId=uiStyle=0;
                } else {
                    uiStyle = idata[0];
                    uiImageId = idata[1];
                }

                changeMask |= NCM_ATTRS;
                break;
            case 26:
                creationTime = DateTime.toUnixTime(in.getDouble());
                if (arg.timeZoneHost != null) {
                    // With a time-zone host the server offset is added to the incoming time; tag
                    // 27 below does the same.
                    creationTime += DateTime.serverTimeZoneOffset(arg.timeZoneHost);
                }
                changeMask |= NCM_ATTRS;
                break;
            case 27:
                long time = DateTime.toUnixTime(in.getDouble());
                if (arg.timeZoneHost != null) {
                    time += DateTime.serverTimeZoneOffset(arg.timeZoneHost);
                }
                setModificationContentTime(time);
                changeMask |= NCM_ATTRS;
                break;
            case 28:
                // The sent attribute time is not used; the current time, rounded down to seconds,
                // is stored instead.
                modificationAttributeTime = System.currentTimeMillis() / 1000 * 1000;
                changeMask |= NCM_ATTRS;
                break;
            case 33:
                loadModifyTag(56, arg);
                break;
            case 13:
                loadModifyTag(16, arg);
                break;
            case 22:
                orderNo = in.getInt();
                changeMask |= NCM_ORDER;
                break;
            case 20:
                loadModifyTag(21, arg);
                break;
            default:

        }

    }

    //загрузка теги поступившего через MODIFY в нод
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {

        // Applies one tag of a MODIFY request to this copy, reading its value from arg.in and
        // setting the matching change flags; moves, renames and reordering also go through the
        // parent and the batch.
        assert status != null;
        TaggedReader in = arg.in;

        switch (tag) {
            case 3:
                double nextId = in.getDouble();
                // Validation of the new parent (cycle, name clash, trash bookkeeping) happens in
                // changeParent.
                changeParent(nextId, arg);
                break;
            case 4:
                String newName = in.getString();
                // Rename in place: the same parent is passed, so only the sibling name check runs.
                changeNameAndParent(newName, parentId, arg);
                break;
            case 8:
                uiStyle = in.getInt();
                changeMask |= NCM_ATTRS;
                break;
            case 9:
                uiImageId = in.getInt();
                changeMask |= NCM_ATTRS;
                break;
            case 13:
                String readIdent = in.getString();
                // An unchanged identifier is a no-op; one used by another node raises an error
                // naming both nodes; otherwise it is stored and flagged.
                if (identName!=null && identName.equals(readIdent))
                    break;
                Node identNode = MtdEngine.getNodeByIdent(readIdent);
                if (identNode != null && identNode.id != id) {
                    throwDuplicateIdentifierError(identNode);
                } else {
                    identName = readIdent;
                    changeMask |= NCM_IDENTIFIER;
                }
                break;
            case 16:
                defaultAction = in.getInt();
                changeMask |= NCM_ATTRS;
                break;
            case 56:
                boolean audit = in.getBoolean()  ;
                // While Ini.AuditAll is on, the per-node flag is not changed; otherwise it is
                // flagged only when the value actually differs.
                if (!Ini.AuditAll&&auditEvents!=audit) {
                    changeMask |= NCM_ATTRS | NCM_AUDITEVENTS;
                    auditEvents=audit;
                }
                break;
            case 12:
                String desc = in.getString();
                setDescription(desc);
                break;
            case 21:
                double preceding = in.getDouble();
                Node parentNode = MtdEngine.getNode(parentId);
                // The parent id is recorded even when the parent is missing or not a BasicNode and
                // no move happens.
                arg.modifiedParents.add(parentId);
                if (parentNode != null && parentNode instanceof BasicNode) {
                    BasicNode bn = (BasicNode) parentNode;
                    bn.moveNodeAfter(this, preceding, arg);
                }
                break;
            case 25: {
                Node pn = MtdEngine.getNode(parentId);
                if (pn != null && pn instanceof BasicNode) {
                    BasicNode bn = (BasicNode) pn;
                    bn.moveNodeLast(this, arg);
                }
                break;
            }
            // Tag 63 is accepted and ignored.
            case 63:
                break;
            default:
                // Unknown tags are tolerated only while the node is being created; on any other
                // edit they raise an error.
                if (status != NodeStatus.CREATING) {
                    throw new InformException("Неизвестный тег " + tag + " при модификации узла");
                }

        }

    }

    private void throwDuplicateIdentifierError(Node identNode) throws InformException {
        StringBuilder sb = new StringBuilder();
        // The message names the identifier and both conflicting nodes with their ids.
        sb.append("Идентификатор '").append(identNode.getIdentName()).append("' уже используется\n").
            append("конфликт ").
            append(name).append(" [").append(NumberConverter.doubleToString(id)).append("] с ")
            .append(identNode.getName()).append(" [").append(NumberConverter.doubleToString(identNode.getId())).append("]");
        throw new InformException(sb.toString());
    }

    void setOrderNo(int orderNo) {

        assert status != null;
        this.orderNo = orderNo;
        // Sets the order flag alone; if nothing else changes, changeMask equals NCM_ORDER and the
        // save takes the order-only path.
        changeMask |= NCM_ORDER;
    }

    protected void setDescription(String d) throws InformException {

        assert status != null;
        // Null or empty replacing null, or equal text, records nothing; any other value is stored
        // and flagged, including null over existing text.
        if (description == null) {
            if (d == null || d.isEmpty()) {
                return;
            }
        } else {
            if (description.equals(d)) {
                return;
            }
        }
        description = d;
        changeMask |= NCM_DESCRIPTION;
    }

    protected void checkChildName(String newName, double checkedId, ModifyNodeArg arg)
        throws InformException {

        // Siblings are read through arg.getNode, so copies renamed earlier in the batch are
        // compared by their new names; checkedId is skipped so a node never clashes with itself.
        for (double child : getChildren(arg.connector)) {
            if (child != checkedId) {
                Node n = arg.getNode(child);
                if (n != null && n.getName().equals(newName)) {
                    throw (new InformException("Конфликт имен узлов [" + (long) n.getId() + "] с ["
                        + (long) checkedId + "] имя:'"
                        + newName + "'").detail("Папка " + this.toLogString()));
                }
            }
        }
    }

    protected final void internalSetParent(Node parentNode) throws InformException {
        assert status != null;
        // A null parent becomes 0; no change flag is set.
        parentId = parentNode == null ? 0 : parentNode.getId();
    }

    private void changeParent(Node parentNode, ModifyNodeArg arg) throws InformException {
        assert status != null;
        // Fails when the target parent is this node or one of its descendants.
        if (parentNode.containsParent(id)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Невозможно перенести узел[").append((long) id).append("]  сам в себя");
            StringBuilder sbDetail = new StringBuilder();
            sbDetail.append("Вышестоящий узел[").append((long) parentNode.getId()).append("], под который переносять узел[")
                .append((long) id).append("], является дочерним по отношению переносимому узлу");
            throw new InformException(sb.toString()).detail(sbDetail.toString());
        }
        parentNode.checkChildName(name, id, arg);

        // The old parent must be saved as the undelete parent before parentId is overwritten
        // below.
        if (parentNode.getType() == NodeType.TRASH) {
            undeletePatentId = parentId;
            undeleteUserId = arg.userId;
            changeMask |= NCM_ATTRS;
        }
        // Both the old and the new parent are recorded so the two child lists are refreshed.
        arg.modifiedParents.add(parentId);

        parentId = parentNode.getId();
        arg.modifiedParents.add(parentId);

        changeMask |= NCM_PARENT;
        applicationId = arg.applicationId;
        sessionId = arg.sessionId;

        // A move changes every descendant's path, so their ids are recorded as well.
        invalidateChildrenAttrTime(arg);
    }

    public void changeParent(double newParentId, ModifyNodeArg arg)
        throws InformException, SQLException {
        assert status != null;
        if (parentId != newParentId) {
            Node newParent = arg.getValidTranslatedNode(newParentId);
            changeParent(newParent, arg);
        }
    }

    private void invalidateChildrenAttrTime(ModifyNodeArg arg) throws InformException {
        // Every child id is recorded, but only BasicNode children are descended into.
        double[] children = getChildren(arg.connector);
        for (double child : children) {
            arg.modifiedParents.add(child);
            Node n = arg.getNode(child);
            if (n != null && n instanceof BasicNode) {
                n.invalidateChildrenAttrTime(arg);
            }
        }
    }

    public void changeName(String newName, ModifyNodeArg arg) throws InformException {

        assert status != null;
        // The name is checked against the translated parent's other children before it is stored.
        Node pn = arg.getValidTranslatedNode(parentId);
        pn.checkChildName(newName, id, arg);
        name = newName;
        changeMask |= NCM_NAME;
        applicationId = arg.applicationId;
        sessionId = arg.sessionId;
    }

    public void changeNameAndParent(String newName, double newParentId, ModifyNodeArg arg)
        throws InformException {

        assert status != null;
        Node pn = arg.getValidTranslatedNode(newParentId);

        // The name is set before changeParent, so the check that changeParent makes runs with the
        // new name too.
        if (parentId != newParentId) {
            pn.checkChildName(newName, id, arg);
            name = newName;
            changeMask |= NCM_NAME;
            changeParent(pn, arg);
        } else {
            pn.checkChildName(newName, id, arg);
            name = newName;
            changeMask |= NCM_NAME;
        }
        applicationId = arg.applicationId;
        sessionId = arg.sessionId;
    }

    protected void setSignificantAttrModified(boolean aclModification) {
        assert status != null;
        // Significant changes always include NCM_ATTRS; NCM_ACL is added only for access-list
        // changes.
        changeMask |= NCM_SIGNIFICANT | NCM_ATTRS;
        if (aclModification) {
            changeMask |= NCM_ACL;
        }
    }

    protected void setAttrModified() {
        assert status != null;
        changeMask |= NCM_ATTRS;
    }

    protected void setContentModified() {
        assert status != null;
        // A content change always counts as significant.
        changeMask |= NCM_CONTENT | NCM_SIGNIFICANT;
    }

    public void setContentModificationUser(double userId) {
        assert status != null;
        contentUserId = userId;
    }

    protected void setContentAttrModified() {
        assert status != null;
        changeMask |= NCM_CONTENT_ATTR;
    }

    protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {

    }

    public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg)
        throws InformException {

    }

    public void afterCreateSystem() throws InformException {
        // Unlike afterCreateNew, there is no status assertion and name and identifier are kept as
        // they are.
        changeMask |= NCM_CREATE_NODE;
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(arr);
        try {
            storeAttributes(out);
            out.flush();
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        rawAttributes = arr.toByteArray();
    }

    public void afterCreateNew(CreationArg arg)
            throws InformException {

        assert status != null;
        changeMask |= NCM_CREATE_NODE;
        // The identifier is applied only if no node already uses it; otherwise the field keeps its
        // value from the record without any error.
        assignName(MtdEngine.getMtdCache(), arg.name);
        Node identNode = MtdEngine.getNodeByIdent(arg.identifier);
        if (identNode == null) {
            identName = arg.identifier;
        }
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(arr);
        try {

            storeAttributes(out);
            out.flush();
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        rawAttributes = arr.toByteArray();
    }

    public final void lockBarrier(double sessionId) throws InformException {
        // No lock means no barrier; a lock held by another session makes the locker raise its
        // error for this node.
        LockEngine.Locker locker = LockEngine.getNodeLocker(id, 0, 0);
        if (locker == null) {
            return;
        }
        if (locker.getSessionId() != sessionId) {
            locker.throwNode(this);
        }
    }

    public long getModificationContentTime() {
        // The base type has no content time; isSame, lastModificationTime and the info and
        // replication writers read 0 unless a subclass overrides it.
        return 0;
    }

    /**
     * Does nothing in the base type, so content times from loadTag and replication are dropped
     * unless a subclass keeps them.
     */
    public void setModificationContentTime(long time) {
    }

    public void setReplId(double replId) {
        this.replId = replId;
    }

    public void setModificationAttributeTime(long modificationAttributeTime) {
        // Rounded down to whole seconds, e.g. 12345678 becomes 12345000.
        long sec = modificationAttributeTime / 1000;
        this.modificationAttributeTime = sec * 1000;
    }

    public abstract void setChildrenCache(double[] childRef);

}
