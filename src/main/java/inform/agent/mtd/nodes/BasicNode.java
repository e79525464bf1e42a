/*
 * Implements a metadata tree node that holds access-control lists, a pin id, a state byte, allowed
 * child types and a cached content blob or DSL text. Attributes are read from tagged streams by
 * loadTag and written back by storeAttributes. They reach clients through getNodeInfo and the
 * replication methods. Edits arrive through loadModifyTag and loadReplicationTag on a copy whose
 * status is non-null, and applyChanges then clears the pending content. Child ids are loaded
 * lazily from the database and cached; ordering, filtering, unique naming and ACL inheritance all
 * walk that child list or the parent chain through MtdEngine.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

public class BasicNode extends Node {

    /**
     * Own ACL of the node; null means the ACL is inherited (isInheritedAcl), while a non-null but
     * empty Acl is an own, empty list.
     */
    private Acl acl = null;
    /**
     * ACL handed down to descendants; null means none is set, and getInheritedAclContent then
     * looks further up the parent chain.
     */
    private Acl childrenAcl = null;
    /**
     * Pin for content reads, filled from MtdEngine in afterLoad and changed by tag 53 or unpin;
     * 0.0 means unpinned.
     */
    private double pinId;
    /**
     * Bit flags; bit 0 is set and cleared by the 0x200/0x400 bits of modify tag 57, and the other
     * bits are only ever OR-ed in there.
     */
    private byte nodeState;
    /**
     * Per-node content cache that also carries the content modification time returned by
     * getModificationContentTime.
     */
    private ContentCache content = new ContentCache(this);
    /**
     * Pending binary content set by setContent and cleared by applyChanges; never non-null
     * together with __modified_dslContent.
     */
    private byte[] __modified_content = null;
    private String __modified_dslContent = null;
    /**
     * Opaque allowed-child-types blob, stored and sent as raw bytes without interpretation here.
     */
    private byte[] childrenTypes = null;
    /**
     * Lazily loaded child ids, guarded by this object's monitor; null forces a database read in
     * getChildren.
     */
    private double[] childrenCache = null;

    public class GenericNodeContent {

        public final byte[] content;
        public final String dslContent;

        /**
         * At most one field is kept: when DSL text is given the binary content is discarded, so
         * the two are never both non-null.
         */
        public GenericNodeContent(byte[] content, String dslContent) {
            this.content = dslContent == null ? content : null;
            this.dslContent = dslContent;
        }

    }

    public class NodeContent extends GenericNodeContent {

        public final long lastContentTime;

        /**
         * The binary/DSL pair comes from the cache entry and the time is passed separately, so the
         * caller decides which entry's time to report.
         */
        public NodeContent(long lastContentTime, ContentCache.Entry entry) {
            super(entry.content(), entry.dslContent());
            this.lastContentTime = lastContentTime;
        }

    }

    public BasicNode(NodeRecord record) {
        super(record);
        // Seeds the content cache with the record's time so that dropContentIfNeed can later
        // compare against it.
        setModificationContentTime(record.getModificationContentTime());
    }

    @Override
    public final boolean dropContentIfNeed(NodeRecord r) {
        // A differing modification time in a freshly read record means the cached content is
        // stale; the cache is dropped and true tells the caller so.
        if (r.getModificationContentTime() != content.modContentTime()) {
            content.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public void invalidateContent() {
        super.invalidateContent();
        content.invalidate();
    }

    public Acl acl() {
        assert status == null;
        return acl;
    }

    public Acl childrenAcl() {
        assert status == null;
        return childrenAcl;
    }

    /**
     * Only a null own ACL counts as inherited; an own but empty ACL is not inherited.
     */
    public boolean isInheritedAcl() {
        return acl == null;
    }

    @Override
    public void getNodeInfo(Node.NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        super.getNodeInfo(arg);
        // Child presence is not reported for a node in the trash. With a type filter, a fresh
        // processedNodes set guards the recursive search against cycles.
        if (!isInTrash()) {
            if (arg.nodeTypeFilter == null) {
                if (hasChilldren(arg.connector)) {
                    arg.out.putEmpty(10);
                }
            } else {
                DoubleSet processedNodes = new DoubleSet();
                if (hasFilteredChildren(arg.connector, arg.nodeTypeFilter, processedNodes)) {
                    arg.out.putEmpty(10);
                }
            }
        }
        if (isInTrashRecursive()) {
            arg.out.putEmpty(66);
        }
        // The flags are true when the ACL is inherited or the children ACL is absent, matching the
        // null conventions of the fields.
        arg.out.putBool(20, acl == null);
        arg.out.putBool(65, childrenAcl == null);
        arg.out.putDouble(53, pinId);
        arg.out.putInt32(57, nodeState);
        arg.out.putRaw(63, childrenTypes);
    }

    @Override
    public void storeAttributes(TaggedWriter out) throws InformException, IOException {
        super.storeAttributes(out);
        // An empty own ACL writes no tag 2, but tag 18 is then false, and loadTag recreates an
        // empty Acl from that flag, so empty and inherited stay distinct across a reload.
        if (acl != null && !acl.isEmpty()) {
            out.putRaw(2, acl.getContent());
        }
        out.putBool(18, acl == null);
        if (childrenAcl != null && !childrenAcl.isEmpty()) {
            out.putRaw(37, childrenAcl.getContent());
        }
        out.putBool(38, childrenAcl == null);
        // A zero state is omitted; loadTag leaves nodeState at its default 0 when tag 34 is
        // absent.
        byte currentNodeState = getNodeState();
        if (currentNodeState != 0) {
            out.putInt08(34, currentNodeState);
        }
        out.putRaw(36, childrenTypes);
    }

    @Override
    protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        super.replicationStoreAttributes(mask, out, connector, client);
        // описание
        if (getDescription() != null && !getDescription().isEmpty()) {
            out.putString(9, getDescription());
        }
        // допустимые типы дочерних узлов
        out.putRaw(36, childrenTypes);
        // параметры доступа
        if ((mask & 4) != 0) {
            if (acl != null && !acl.isEmpty()) {
                out.putRaw(2, acl.getContent());
            }
            out.putBool(18, acl == null);
            if (childrenAcl != null && !childrenAcl.isEmpty()) {
                out.putRaw(37, childrenAcl.getContent());
            }
            out.putBool(38, childrenAcl == null);
        }
        // массив ссылок на подчиненные узлы
        if ((mask & 0x100) != 0) {
            double[] children = getChildren(connector);
            // The child ids are written as one raw little-endian blob of doubles under tag 30.
            out.putRaw(30, LittleEndian.doubleArrayToBinary(children));
        }
        // свойства узла
        byte currentNodeState = getNodeState();
        if (currentNodeState != 0) {
            out.putInt08(34, currentNodeState);
        }
    }

    @Override
    protected double replicationStoreContent(TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        // Content is read at the node's current pin, and that pin id is returned so the caller
        // knows which version was sent.
        double pinId = getPinId();
        NodeContent nodeContent = this.getNodeContent(pinId, false);

        if (nodeContent.dslContent != null) {
            // DSL text needs client level 4 and is sent as UTF-8 under tag 124; otherwise
            // non-empty binary content goes under tag 14, and empty content writes nothing.
            if (!client.isClientLevel(4)) {
                throw new InformException("Используйте клиент с версией не менее 5.2.1192 для выгрузки узлов с текстовыми представлениями контентов");
            }
            out.putRaw(124, nodeContent.dslContent.getBytes(TaggedWriter.UTF8));
        } else if (!Memory.isVoid(nodeContent.content)) {
            out.putRaw(14, nodeContent.content);
        }
        return pinId;
    }

    public double getPinId() {
        return pinId;
    }

    @Override
    protected BasicNode getRefNode(int loops) throws InformException {
        return this;
    }

    @Override
    public BasicNode getRealNode(int loops) throws InformException {
        return this;
    }

    /**
     * When pinId matches the node's own pin the shared cache is used; any other pin reads through
     * a fresh, throwaway ContentCache. The reported time always comes from the unpinned entry (pin
     * 0.0), while the content comes from the entry for the requested pin.
     */
    public NodeContent getNodeContent(double pinId, boolean currentPin) {
        if (currentPin) {
            pinId = getPinId();
        }
        ContentCache content = (pinId == this.pinId) ? this.content : new ContentCache(this);
        ContentCache.Entry entry = content.content(0.0d);
        if (pinId == 0.0d) {
            return new NodeContent(entry.modContentTime, entry);
        }
        return new NodeContent(entry.modContentTime, content.content(pinId));
    }

    public byte[] getContent() throws InformException {
        return getContent(getPinId());
    }

    /**
     * Reads through this node's own cache whatever pin is passed, unlike getNodeContent, which
     * builds a separate cache for a foreign pin.
     */
    public byte[] getContent(double pinId) throws InformException {
        return content.content(pinId).content();
    }

    public int getContentSize() throws InformException {
        assert status == null;
        return content.size(getPinId()).size();
    }

    public void cacheContent(long time, byte[] content, String dslContent) {
        this.content.cacheContent(time, content, dslContent);
    }

    public double[] tryGetFreshCachedRefs(long modTime) throws IOException {
        return content.tryGetFreshRefs(modTime);
    }

    public double[] findAndCacheRefs(long modTime, byte[] content, String dslContent) throws IOException {
        return this.content.findAndCacheRefs(modTime, content, dslContent);
    }

    protected synchronized double[] getChildrenCache() {
        return childrenCache;
    }

    @Override
    public synchronized void setChildrenCache(double[] cache) {
        childrenCache = cache;
    }

    @Override
    public String getNewChildName(Connector connector, String name) throws InformException {
        double[] children = getChildren(connector);
        String[] names = new String[children.length];
        String newName = name;
        int no = 0;
        boolean exists = true; // считаем, что конфликт убран не был
        while (exists) {
            exists = false;
            for (int i = 0; i < children.length; i++) {
                // Names are filled lazily so later passes reuse the lookups of earlier passes.
                if (names[i] == null) {
                    Node child = MtdEngine.getNode(children[i]);
                    if (child != null) {
                        names[i] = child.getName();
                    }
                }
                if (newName.equals(names[i])) {
                    exists = true;
                    no ++;
                    newName = name + '(' + no + ')';
                    // The scan restarts from the first sibling after each rename, because the new
                    // candidate may clash with a sibling already passed.
                    break;
                }
            }
        }
        return newName;
    }

    @Override
    public synchronized void dropChildrenCache() {
        childrenCache = null;
    }

    @Override
    protected void loadTag(MtdCache mtdCache, TaggedReader in) throws InformException, IOException, InterruptedException {
        // Tag 2 must come before tag 18 for an own ACL to survive: a true tag 18 afterwards clears
        // it, and a false one keeps it or creates an empty one. The same holds for tags 37 and 38
        // with the children ACL.
        switch (in.getCurrentTag()) {
            case 2:
                this.acl = new Acl();
                this.acl.load(in);
                break;

            case 18:
                if (in.getBoolean()) {
                    this.acl = null;
                } else if (this.acl == null) {
                    this.acl = new Acl();
                }
                break;

            case 34:
                nodeState = in.getByte();
                break;

            case 36:
                childrenTypes = in.getRaw();
                break;

            case 37:
                this.childrenAcl = new Acl();
                this.childrenAcl.load(in);
                break;

            case 38:
                if (in.getBoolean()) {
                    this.childrenAcl = null;
                } else if (this.childrenAcl == null) {
                    this.childrenAcl = new Acl();
                }
                break;

            default:
                // Unhandled tags go to Node.loadTag with a null cache rather than the given
                // mtdCache.
                super.loadTag(null, in);
                break;
        }
    }

    @Override
    public void initNode(MtdCache cache) throws InterruptedException, InformException {
        super.initNode(cache);
        if (contentAttr != null) {
            // The cached content attribute is kept only if it holds tag 1 and is at least 10
            // bytes. Its leading double is a timestamp, and it must also equal the content cache's
            // modification time after conversion to Unix time; otherwise the attribute is dropped
            // as stale.
            if (TaggedReader.containsTag(1, contentAttr) && contentAttr.length >= 10) {
                TaggedReader reader = new TaggedReader(contentAttr);
                double time;
                try {
                    time = reader.getDouble();
                } catch (IOException e) {
                    throw InformException.wrap(e);
                }
                if (DateTime.toUnixTime(time) != content.modContentTime()) {
                    contentAttr = null;
                }
            } else {
                contentAttr = null;
            }
        }
    }

    @Override
    protected void afterLoad() throws InformException {
        super.afterLoad();
        // After loading, the root node always has an own ACL: an inherited one is replaced by full
        // control for all users.
        if (getId() == CoreConsts.ROOT_NODE_ID && acl == null) {
            acl = new Acl();
            acl.setAllUserFullControl();
        }
        // The pin lives in MtdEngine, keyed by node id, so it is re-read on every load rather than
        // stored in the node's attributes.
        pinId = MtdEngine.getPin(getId());
    }

    /**
     * Returns the id just before nodeId in child order. It returns 0.0 when nodeId is the first
     * child or is not a child at all.
     */
    public double getPrecedingChildId(double nodeId, Connector connector) throws InformException {
        double[] children = getChildren(connector);
        double result = 0.0d;
        for (double childId : children) {
            if (childId == nodeId) {
                return result;
            }
            result = childId;
        }
        return 0.0d;
    }

    @Override
    public double[] getChildren(Connector connector) throws InformException {
        try {
            double[] children = getChildrenCache();
            if (children == null) {
                children = MetadataNodeReader.getNodeChildrenIds(null, connector.connection(), getId());
                setChildrenCache(children);
            }
            return children;
        } catch (SQLException ex) {
            throw InformException.wrap(ex);
        }
    }

    @Override
    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException {
        // processedNodes is shared by the whole search, so any node reached a second time, through
        // a cycle or another path, reports false.
        if (!processedNodes.add(getId())) { // предотвращение зацикливания
            return false;
        }
        double[] children = getChildren(connector);
        if (children.length == 0) {
            return false;
        }
        for (double childId : children) {
            Node child = MtdEngine.getNode(childId);
            // A child matches when its own type bit is set in the filter, or when any descendant
            // matches (depth-first, stopping at the first hit).
            if (child != null && (nodeTypeFilter.get(child.getType())
                || child.hasFilteredChildren(connector, nodeTypeFilter, processedNodes))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int permissions, Security security, DoubleSet processedNodes) throws InformException, SQLException {
        if (!processedNodes.add(getId())) { // предотвращение зацикливания
            return false;
        }
        double[] children = getChildren(connector);
        if (children.length == 0) {
            return false;
        }
        for (double childId : children) {
            Node child = MtdEngine.getNode(childId);
            if (child != null) {
                int accessMask = security.accessMask(child);
                // The access check applies only to a direct type match; descendants are checked by
                // the recursive call, so a child without permission can still be listed because an
                // accessible descendant matches.
                if ((nodeTypeFilter.get(child.getType()) && !AccessMask.accessDenied(permissions, accessMask))
                    || child.hasFilteredChildren(connector, nodeTypeFilter, permissions, security, processedNodes)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
        double[] children = getChildren(connector);
        if (children.length == 0) {
            return Empty.doubleArray;
        }
        // Results go into a buffer that starts at 32 slots and grows by 32. It is trimmed to the
        // exact count, or the shared empty array is returned when nothing matched.
        double[] filtered = new double[32];
        int filteredCount = 0;
        // One processedNodes set serves all children, so a node already examined under an earlier
        // child reports no match when reached again under a later one.
        DoubleSet processedNodes = new DoubleSet();
        for (double childId : children) {
            Node child = MtdEngine.getNode(childId);
            if (child != null && (nodeTypeFilter.get(child.getType())
                || child.hasFilteredChildren(connector, nodeTypeFilter, processedNodes))) {
                if (filteredCount >= filtered.length) {
                    // Growth example: at the 33rd match the buffer grows from 32 to 64 slots.
                    filtered = Arrays.copyOf(filtered, filtered.length + 32);
                }
                filtered[filteredCount ++] = child.getId();
            }
        }
        if (filteredCount == 0) {
            return Empty.doubleArray;
        }
        if (filteredCount == filtered.length) {
            return filtered;
        }
        return Arrays.copyOf(filtered, filteredCount);
    }

    @Override
    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter, int permissions, Security security) throws InformException, SQLException {
        double[] children = getChildren(connector);
        if (children.length == 0) {
            return Empty.doubleArray;
        }
        double[] filtered = new double[32];
        int filteredCount = 0;
        DoubleSet processedNodes = new DoubleSet();
        for (double childId : children) {
            Node child = MtdEngine.getNode(childId);
            if (child != null) {
                int accessMask = security.accessMask(child);
                if ((nodeTypeFilter.get(child.getType()) && !AccessMask.accessDenied(permissions, accessMask))
                    || child.hasFilteredChildren(connector, nodeTypeFilter, permissions, security, processedNodes)) {
                    if (filteredCount >= filtered.length) {
                        filtered = Arrays.copyOf(filtered, filtered.length + 32);
                    }
                    filtered[filteredCount ++] = child.getId();
                }
            }
        }
        if (filteredCount == 0) {
            return Empty.doubleArray;
        }
        if (filteredCount == filtered.length) {
            return filtered;
        }
        return Arrays.copyOf(filtered, filteredCount);
    }

    @Override
    public void getAclContent(TaggedWriter out) throws InformException {
        try {
            // надо понять свой acl или наследованный
            if (this.acl != null && !this.acl.isEmpty()) {
                // Tag 5 carries the own ACL, tag 17 the ACL found on an ancestor (only when no own
                // ACL exists), and tag 64 the ACL this node hands down to children.
                out.putRaw(5, this.acl.getContent());
            }
            byte[] inheritedAclContent = this.getInheritedAclContent();
            if (inheritedAclContent != null && inheritedAclContent.length != 0) {
                out.putRaw(17, inheritedAclContent);
            }
            if (this.childrenAcl != null && !this.childrenAcl.isEmpty()) {
                out.putRaw(64, this.childrenAcl.getContent());
            }
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Walks up from the parent, skipping ancestors that are not BasicNode. The first ancestor with
     * a children ACL supplies it, or else its own ACL. The walk stops with null at the root or
     * when a parent id cannot be resolved.
     */
    private byte[] getInheritedAclContent() throws InformException, IOException {
        // надо понять свой acl или наследованный
        if (this.acl != null) {
            return null;
        }
        
        for (Node parent = MtdEngine.getNode(this.getParentId());
             parent != null; parent = MtdEngine.getNode(parent.getParentId())) {
            if (!(parent instanceof BasicNode)) {
                continue;
            }
            BasicNode node = (BasicNode) parent;
            if (node.childrenAcl != null) {
                return node.childrenAcl.getContent();
            }
            if (node.acl != null) {
                return node.acl.getContent();
            }
            if (parent.getId() == CoreConsts.ROOT_NODE_ID) {
                return null;
            }
        }
        
        return null;
    }

    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        // Runs only on a modification copy (status non-null), unlike acl() and childrenAcl(),
        // which assert the opposite.
        assert status != null;
        TaggedReader in = arg.in;

        switch (tag) {
            case 5:
                this.acl = new Acl();
                this.acl.load(in);
                setSignificantAttrModified(true);
                break;
            case 20: {
                boolean inheritedAcl = in.getBoolean();
                // A false flag leaves the current ACL unchanged here, whereas loadTag creates an
                // empty Acl for the same value.
                if (inheritedAcl) {
                    this.acl = null;
                }
                setSignificantAttrModified(true);
                break;
            }
            case 64:
                this.childrenAcl = new Acl();
                this.childrenAcl.load(in);
                setSignificantAttrModified(true);
                break;
            case 65: {
                boolean inheritedAcl = in.getBoolean();
                if (inheritedAcl) {
                    this.childrenAcl = null;
                }
                setSignificantAttrModified(true);
                break;
            }
            case 63:
                childrenTypes = in.getRaw();
                setAttrModified();
                break;
            case 53:
                // The pin is stored both locally and in MtdEngine under getRefNodeId(), which is
                // where afterLoad reads it back.
                pinId = in.getDouble();
                MtdEngine.setPin(getRefNodeId(), pinId);
                setSignificantAttrModified(false);
                break;
            case 57: {
                int state = in.getInt();
                // Example: state 0x205 sets bit 0 (0x200 wins over 0x400), then 0x205 & 255 = 5,
                // and 5 & ~1 = 4 is OR-ed in, so bits 0 and 2 end up set. Bits other than 0 are
                // never cleared by this tag.
                if ((state & 0x200) != 0) {
                    nodeState |= (byte) 1;
                } else if ((state & 0x400) != 0) {
                    nodeState &= (byte) ~1;
                }
                state &= 255;
                nodeState |= state & ~1;
                setAttrModified();
                break;
            }
            case 24: {
                // Tag 24 carries no payload; it removes the own ACLs of all descendants through
                // dropChildrenAcl, while this node's own ACL is left as it is.
                double[] children = getChildren(arg.connector);
                for (double childId : children) {
                    Node child = arg.getNode(childId);
                    if (child != null) {
                        child.dropChildrenAcl(arg);
                    }
                }
                break;
            }
            default:
                super.loadModifyTag(tag, arg);
        }
    }

    @Override
    protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {
        // если у нас есть acl, то тоже надо удалить
        if (acl != null) {
            BasicNode node = arg.modifyNode(this);
            node.acl = null;
            node.setAttrModified();
        }
        // далее рекурсивно всем детям
        double[] children = getChildren(arg.connector);
        for (double childId : children) {
            Node child = arg.getNode(childId);
            if (child != null) {
                child.dropChildrenAcl(arg);
            }
        }
    }

    @Override
    public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg) throws InformException {
        // Each child is resolved through the modification context. Only children with an own ACL
        // get the entry replaced and their attribute time stamped; children with an inherited ACL
        // are passed through unchanged, but their subtrees are still visited.
        double[] children = getChildren(arg.connector);
        for (double childId: children) {
            // теперь суть операции
            BasicNode child = arg.getTranslatedNode(childId);
            if (child == null) {
                continue;
            }
            if (child.acl != null) {
                // такой ACL придется изменить, но пока необходимо использовать тот, который был на момент чтения исходных данных
                child = arg.modifyNode(child);
                child.acl.replace(aclEntry);
                child.setModificationAttributeTime(System.currentTimeMillis());
            }
            // далее необходимо проверить детей
            child.redistributeAcl(aclEntry, arg);
        }
    }

    @Override
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask) throws IOException, InformException, SQLException {
        assert status != null;
        TaggedReader in = arg.in;

        switch (tag) {
            // Replication ACL tags 2/18/37/38 are mapped to modify tags 5/20/64/65 and applied
            // only when bit 4 of the mask is set; otherwise their payload is not consumed here.
            case 2:
                if ((mask & 4) != 0) {
                    loadModifyTag(5, arg);
                }
                break;
            case 18:
                if ((mask & 4) != 0) {
                    loadModifyTag(20, arg);
                }
                break;
            case 37:
                if ((mask & 4) != 0) {
                    loadModifyTag(64, arg);
                }
                break;
            case 38:
                if ((mask & 4) != 0) {
                    loadModifyTag(65, arg);
                }
                break;
            case 36:
                childrenTypes = in.getRaw();
                setAttrModified();
                break;
            case 34:
                // Unlike modify tag 57, which merges bits, replication overwrites the whole state
                // byte.
                nodeState = in.getByte();
                setAttrModified();
                break;
            default:
                super.loadReplicationTag(tag, arg, mask);
        }
    }

    public void unpin() {
        assert status != null;
        // The engine's pin is cleared even when the local pinId is already 0.0; the attribute is
        // marked modified only when a pin was actually dropped.
        MtdEngine.setPin(getRefNodeId(), 0.0d);
        if (pinId != 0.0d) {
            pinId = 0.0d;
            setSignificantAttrModified(false);
        }
    }

    /**
     * Orders are spaced by 100. Example: a last child at order 300 gives 400; an unresolvable last
     * child with 3 siblings gives 300; no children gives 0.
     */
    public int getNewOrderNo(Connector connector) throws InformException {
        double[] children = getChildren(connector);
        if (children.length == 0) {
            return 0;
        }
        Node lastChild = MtdEngine.getNode(children[children.length - 1]);
        if (lastChild == null) {
            return children.length * 100;
        }
        return lastChild.getOrderNo() + 100;
    }

    /**
     * Does nothing with fewer than two children or when the child is already last; otherwise the
     * child gets the last order plus 100 and the parent is recorded in modifiedParents.
     */
    public void moveNodeLast(Node child, ModifyNodeArg arg) throws InformException {
        double[] children = getChildren(arg.connector); // уже содержит child
        if (children.length < 2 || children[children.length - 1] == child.getId()) {
            return;
        }
        Node lastChild = arg.getNode(children[children.length - 1]);
        if (lastChild == null) {
            return;
        }
        int childOrder = lastChild.getOrderNo() + 100;
        child.setOrderNo(childOrder);
        arg.modifiedParents.add(getId());
    }

    /**
     * Places the child right after precedinId by giving it an order number between the neighbours'
     * orders; 0.0 places it before the first child, with order first minus 100.
     */
    void moveNodeAfter(Node child, double precedinId, ModifyNodeArg arg) throws InformException {
        double[] children = getChildren(arg.connector); // уже содержит child
        if (children.length < 2) {
            return;
        }
        int childOrder;
        if (precedinId != 0.0d) {
            // нужно найти предшествующий узел (по этому определяется его порядок)
            int index = -1;
            // The search runs from the end and stops at the last occurrence; an id not among the
            // children leaves the order untouched.
            for (int i = children.length - 1; i >= 0; --i) {
                if (children[i] == precedinId) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
            Node beforeChild = arg.getNode(children[index]);
            if (index == children.length - 1) {
                // предшествующий узел последний
                childOrder = beforeChild.getOrderNo() + 100;
            } else {
                // необходимо узнать следующий узел(по этому узнаем order)
                double movingId = child.getId();
                double afterId = children[index + 1];
                // The child already sits right after the given node, so there is nothing to do.
                if (afterId == movingId) {
                    return;
                }
                Node afterChild = arg.getNode(afterId);
                double beforeId = beforeChild.getId();
                int beforeOrder = beforeChild.getOrderNo();
                int afterOrder = afterChild.getOrderNo();
                // Midpoint example: neighbours at 100 and 200 give 150. At 100 and 101 the
                // midpoint is 100, which is not above 100, so the gap is exhausted and renumbering
                // follows.
                childOrder = (afterOrder + beforeOrder) / 2;
                // Если между соседними узлами не осталось свободного номера, нужна перенумерация.
                if (childOrder <= beforeOrder || afterOrder <= childOrder) {
                    // Интервал между узлами схлопнулся до 0 => необходимо все перенумеровать.
                    childOrder = 0;
                    // Every other child gets 0, 100, 200, … in list order, and the counter still
                    // advances over the moving child's slot. Example: [A=100, B=101, M] moving M
                    // after A gives A=0 and B=100, and then the midpoint 50.
                    for (double childId : children) {
                        // child двигать не требуется, но он тоже участвует в перенумеровании. Иначе проедет 2 порядковых номера.
                        if (childId != movingId) {
                            Node node = arg.getNode(childId);
                            if (node != null) {
                                node = arg.modifyNode(node);
                                node.setOrderNo(childOrder);
                            }

                            if (childId == beforeId) {
                                beforeOrder = childOrder;
                            } else if (childId == afterId) {
                                afterOrder = childOrder;
                            }
                        }
                        childOrder += 100;
                    }
                    childOrder = (afterOrder + beforeOrder) / 2;
                }
            }
        } else {
            // перемещаем в начало
            Node firstChild = arg.getNode(children[0]);
            childOrder = firstChild.getOrderNo() - 100;
        }
        child.setOrderNo(childOrder);
        arg.modifiedParents.add(getId());
    }

    protected void replaceTagDependencies(TaggedReader tag, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
        switch (tag.getCurrentTag()) {
            case 151: {
                // A tag 151 double is swapped for its correlated value; tag 202 is a nested tagged
                // stream rewritten recursively; every other tag is copied unchanged.
                double key = tag.getDouble();
                out.putDouble(151, dependencies.getCorrelation(key));
                break;
            }
            case 202: {
                TaggedReader stream = tag.getStreamReader();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter newStream = new TaggedWriter(data);
                while (stream.next()) {
                    replaceTagDependencies(stream, newStream, dependencies);
                }
                newStream.flush();
                out.putRaw(202, data);
                break;
            }
            default:
                tag.transferTag(out);
        }
    }

    @Override
    public GenericNodeContent replaceDependencies(Correlations dependencies, ServerSideHost ssHost, byte[] content, String dslContent) throws InformException {
        assert status != null;
        // DSL text is first compiled to binary, so the dependency rewrite always works on binary
        // tags.
        if (!Strings.isVoid(dslContent)) {
            try {
                content = DslRuntime.getContent(ssHost, this.getId(), getType(), getName(), dslContent);
            } catch (Exception e) {
                throw InformException.wrap(e);
            }
        }
        // Only content that holds tag 150 is rewritten; anything else is returned as it came in,
        // with the DSL text kept when present.
        if (!TaggedReader.containsTag(150, content)) {
            return new GenericNodeContent(content, dslContent);
        }
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        try {
            while (in.next()) {
                replaceTagDependencies(in, out, dependencies);
            }
            out.flush();
            content = result.toByteArray();
            // When the input was DSL, the rewritten binary is turned back into DSL text, so the
            // result keeps the caller's representation.
            return Strings.isVoid(dslContent) ? new GenericNodeContent(content, null)
                                              : new GenericNodeContent(null, DslRuntime.getDslPresentation(ssHost, getId(), getName(), getType(), content));
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    @Override
    protected void setContentModified() {
        // Any content change drops the cached content so that later reads refetch it.
        super.setContentModified();
        content.invalidate();
    }

    public void setContent(byte[] buffer, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        assert status != null;
        // Calls the base method directly, skipping this class's override, so the cache is not
        // invalidated; content.set then fills it with the new content.
        super.setContentModified();
        setContentModificationUser(arg.userId);
        content.set(buffer, dslContent, arg.contentModificationTime);
        // Exactly one pending field is set, matching GenericNodeContent: DSL text wins over the
        // binary buffer.
        if (dslContent != null) {
            __modified_content = null;
            __modified_dslContent = dslContent;
        } else {
            __modified_content = buffer;
            __modified_dslContent = null;
        }
    }

    @Override
    public void applyChanges() {
        // The pending content is cleared after the base class has applied the changes.
        super.applyChanges();
        __modified_content = null;
        __modified_dslContent = null;
    }

    @Override
    public byte[] getModifiedContent() throws InformException {
        return __modified_content;
    }

    @Override
    public String getModifiedDslContent() {
        return __modified_dslContent;
    }

    @Override
    public boolean isModifiedDslContent() {
        return __modified_dslContent != null;
    }

    public byte getNodeState() {
        return nodeState;
    }

    @Override
    public long getModificationContentTime() {
        return content.modContentTime();
    }

    @Override
    public void setModificationContentTime(long time) {
        content.modContentTime(time);
    }

    @Override
    public Node clone(double appId, NodeStatus status) throws InformException {
        BasicNode result = (BasicNode) super.clone(appId, status);
        // The clone gets its own copy of the content cache so that it does not share cached
        // entries with this node.
        result.content = content.copy();
        return result;
    }

    @Override
    public byte[] createContentAttr() {
        try {
            // Builds tag 1 with the content modification time, then lets writeContentAttr add
            // more. If it adds nothing, or the result is 10 bytes or less, no attribute is kept.
            // On any error the base class's attribute is returned instead.
            if (!needCreateContentAttr()) {
                return contentAttr;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(stream);
            out.putDouble(1, DateTime.fromUnixTime(content.modContentTime()));
            if (!writeContentAttr(out)) {
                contentAttr = null;
            } else {
                out.flush();
                contentAttr = stream.toByteArray();
                if (contentAttr != null && contentAttr.length <= 10) {
                    contentAttr = null;
                }
            }
            return contentAttr;
        } catch (IOException | InformException ex) {
            Core.logger.error(null, ex);
            return super.createContentAttr();
        }
    }

    /**
     * Subclasses write their extra content attributes here and return true; the base returns
     * false, so BasicNode itself builds no attribute.
     */
    protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException {
        return false;
    }

    @Override
    public void changeParent(double newParentId, ModifyNodeArg arg) throws InformException, SQLException {
        // The root node can be neither moved nor deleted; every other node goes through the base
        // class.
        if (getId() == CoreConsts.ROOT_NODE_ID) {
            throw new InformException("Невозможно перенести/удалить корневой узел");
        }
        super.changeParent(newParentId, arg);
    }
}
