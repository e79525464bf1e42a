/*
 * Handles a metatree node search. Tagged request fields set the filters: name, node types, dates,
 * size comparison, content text, regular expression, trash inclusion and an explicit id list.
 * Nodes are then read from the metabase in batches, and isMatch tests each row. Matching ids go
 * into foundNode, and any regex hits are kept at the same index in foundHints. For each hit,
 * getNodePath builds the ancestor path from the parent cache. When that path does not pass through
 * the request's root and start nodes, a path through a symbolic link to one of the hit's ancestors
 * is tried instead.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CoreConsts;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.SearchMetatreeNodeData;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.common.Base64BinString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMetatreeNode extends Request {

    public SearchMetatreeNode(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    /**
     * Values of compareContentType as read from tag 55. COMPARE_TYPE_NONE matches no switch case
     * in isMatch or needContent, so the size filter is then skipped.
     */
    private static final int COMPARE_TYPE_LESS = -1;
    private static final int COMPARE_TYPE_EQUAL = 0;
    private static final int COMPARE_TYPE_GREATER = 1;
    private static final int COMPARE_TYPE_NONE = -99999;

    /**
     * Caps the regex hints collected for one node; find stops once 512 strings are held.
     */
    private static final int MAX_MATCHED_GROUPS = 512;

    private int compareContentType = COMPARE_TYPE_NONE; // -1 меньше, 0 равно, 1 больше
    /**
     * Size bound from tag 6, compared with content length in bytes. The Long.MAX_VALUE default
     * only matters when a comparison type is set.
     */
    private long nodeSize = Long.MAX_VALUE;
    /**
     * Raw search bytes from tag 56. They are used as plain text, as a number when Memory.isNumber
     * accepts them, and as the regex source when tag 68 is present.
     */
    private byte[] contentText = null;
    private boolean strict = false;
    private boolean inTrash;
    private boolean regexp;
    /**
     * Byte-pattern matchers for the binary forms of a numeric search text. searchNumber holds the
     * little-endian double; searchInt holds the little-endian int and is built only when the value
     * fits in int range.
     */
    private Memory.Matcher searchInt, searchNumber;
    private Pattern searchRegExp;
    /**
     * Filters passed to MetadataNodeReader for the query side of the search; it also holds the
     * node slice that loadNodes works through batch by batch.
     */
    SearchMetatreeNodeData data = new SearchMetatreeNodeData();

    /**
     * One row of the search result set. content and attributesContent are null unless needContent
     * returned true.
     */
    private static class NodeStruct {
        final double id;
        final double parentId;
        final String name;
        final byte[] content;
        final byte[] attributesContent;

        NodeStruct(double id, double parentId, String name, byte[] content, byte[] attributesContent) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.content = content;
            this.attributesContent = attributesContent;
        }
    }

    /**
     * Presents a byte range as chars without building a String, so the regex runs directly over
     * node content. Bytes below 0x80 map to themselves, 0x80 to 0xBF go through MAP indexed by
     * byte minus 0x80, and 0xC0 and above map linearly from U+0410; for example 0xC5 gives U+0415.
     */
    private static class Win1251CharSequence implements CharSequence {
        private static final char[] MAP = {'\u0402', '\u0403', '\u201a', '\u0453', '\u201e',
            '\u2026', '\u2020', '\u2021', '\u20ac', '\u2030', '\u0409', '\u2039', '\u040a',
            '\u040c', '\u040b', '\u040f', '\u0452', '\u2018', '\u2019', '\u201c', '\u201d',
            '\u2022', '\u2013', '\u2014', '\ufffd', '\u2122', '\u0459', '\u203a', '\u045a',
            '\u045c', '\u045b', '\u045f', '\u00a0', '\u040e', '\u045e', '\u0408', '\u00a4',
            '\u0490', '\u00a6', '\u00a7', '\u0401', '\u00a9', '\u0404', '\u00ab', '\u00ac',
            '\u00ad', '\u00ae', '\u0407', '\u00b0', '\u00b1', '\u0406', '\u0456', '\u0491',
            '\u00b5', '\u00b6', '\u00b7', '\u0451', '\u2116', '\u0454', '\u00bb', '\u0458',
            '\u0405', '\u0455', '\u0457'};

        private final byte[] bytes;
        private final int offset, length;
        private String toStringCache;

        public Win1251CharSequence(byte[] bytes, int offset, int length) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(int index) {
            int ansi = bytes[offset + index] & 0xff;
            if (ansi < 0x80)
                return (char) ansi;
            if (ansi < 0xC0)
                return MAP[ansi - 0x80];
            return (char) (ansi - 0xC0 + 0x410);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Shares the same array; start and end are relative to this sequence's offset.
            return new Win1251CharSequence(bytes, offset + start, end - start);
        }

        @Override
        public String toString() {
            if (toStringCache == null) {
                // Decoded once with the ANSI charset and cached; charAt does not use this cache.
                toStringCache = new String(bytes, offset, length, TaggedWriter.ANSI);
            }
            return toStringCache;
        }
    }

    /**
     * Applies the filters in order: size comparison, trash exclusion, then content checks. The
     * numeric and regex checks can only accept a node. If neither does, the plain text search
     * decides. With no content filter, every node that passes the first two checks matches.
     */
    private boolean isMatch(NodeStruct node) {
        int contentLength;
        // Missing content counts as zero length for the size comparison.
        if (node.content == null)
            contentLength = 0;
        else
            contentLength = node.content.length;
        switch (compareContentType) {
            case COMPARE_TYPE_LESS:
                // Equal lengths pass for LESS: with nodeSize 100, a 100-byte node passes and a
                // 101-byte node fails. GREATER likewise accepts equality.
                if (contentLength > nodeSize)
                    return false;
                break;

            case COMPARE_TYPE_EQUAL:
                if (contentLength != nodeSize)
                    return false;
                break;

            case COMPARE_TYPE_GREATER:
                if (contentLength < nodeSize)
                    return false;
                break;
        }
        // Unless tag 66 asked for trash, nodes directly under the trash node, or anywhere
        // MtdEngine reports as in trash, are excluded.
        if (!inTrash) {
            if (node.parentId == CoreConsts.TRASH_NODE_ID)
                return false;
            if (MtdEngine.isNodeInTrash(node.id))
                return false;
        }
        // The int form is tried only after the double form fails on both content and attributes.
        if (searchNumber != null) {
            if (searchNumber.findIndex(node.content) >= 0)
                return true;
            if (searchNumber.findIndex(node.attributesContent) >= 0)
                return true;
            if (searchInt != null) {
                if (searchInt.findIndex(node.content) >= 0)
                    return true;
                if (searchInt.findIndex(node.attributesContent) >= 0)
                    return true;
            }
        }
        if (searchRegExp != null && node.content != null) {
            Matcher m = searchRegExp.matcher(new Win1251CharSequence(node.content, 0, node.content.length));
            // Collected strings stay in matchedGroups for processNode to take over; the cap bounds
            // memory when content has many hits.
            while (matchedGroups.size() < MAX_MATCHED_GROUPS && m.find()) {
                matchedGroups.add(m.group());
            }
            if (!matchedGroups.isEmpty())
                return true;
        }
        if (contentText != null) {
            // Strict mode from tag 67 compares bytes exactly; otherwise Memory.indexOfIgnoreCase
            // is used.
            int index = strict ?
                    Memory.indexOf(contentText, node.content) :
                    Memory.indexOfIgnoreCase(contentText, node.content);
            return (index >= 0);
        }
        return true;
    }

    /**
     * Tells the query whether to fetch RAW_CONTENT and ATTRS_B64. It returns true when a size
     * comparison, text, number or regex filter needs node bytes.
     */
    private boolean needContent() {
        switch (compareContentType) {
            case COMPARE_TYPE_LESS:
            case COMPARE_TYPE_EQUAL:
            case COMPARE_TYPE_GREATER:
                return true;
        }
        if (contentText != null) {
            return true;
        } else if (searchNumber != null) {
            return true;
        } else if (searchRegExp != null) {
            return true;
        }
        return false;
    }

    /**
     * Child lists per node id. fillNodePathInfo fills them only when the search starts below the
     * root, and addSliceNode walks them.
     */
    private final DoubleHash<MetadataNodeReader.Children> childrenCache =
            new DoubleHash<MetadataNodeReader.Children>();

    /**
     * Ids already handled, so a node returned by more than one batch is tested and reported once.
     */
    private final DoubleSet nodeCache = new DoubleSet();

    /**
     * Maps node id to parent id; getNodePath climbs it to build result paths.
     */
    private final DoubleDoubleMap nodePathCache = new DoubleDoubleMap();

    private SymLinkNodeCache symlinkCache;

    /**
     * Maps symlink id to target id; created from symlinkCache at the start of loadNodes.
     */
    private DoubleDoubleMap symlinkRefCache;

    /**
     * Matching node ids in discovery order. foundHints keeps one entry per id at the same index,
     * null when there were no regex hits.
     */
    private final DoubleList foundNode = new DoubleList(1);

    private final List<Collection<String>> foundHints = new ArrayList<Collection<String>>();

    private double[] nodesToLoad = new double[32];

    /**
     * Scratch buffer for getNodePath. Its length caps path depth at 128 entries and sizes the
     * output path arrays.
     */
    private final double[] reversePath = new double[128];

    /**
     * Subtree root of the search. execute sets it to the request node, or to the root node when
     * none is given or when tag 69 supplies ids.
     */
    private double startNodeId;

    private Collection<String> matchedGroups = new ArrayList<String>();

    private double[] nodeListIds = null;

    /**
     * Records a matched node and hands over the current regex hits by reference, leaving isMatch a
     * fresh list for the next node.
     */
    private void processNode(NodeStruct node) throws TaggedReaderException {
        if (!nodeCache.add(node.id))
            return;
        if (!isMatch(node))
            return;
        foundNode.add(node.id);
        if (matchedGroups.isEmpty()) {
            foundHints.add(null);
        } else {
            foundHints.add(matchedGroups);
            matchedGroups = new ArrayList<String>();
        }
    }

    /**
     * Depth-first walk that adds id and its descendants; processed stops cycles through symlinks.
     * A symlink contributes its target instead of children, so linked subtrees are searched too.
     */
    private void addSliceNode(DoubleList slice, double id, DoubleSet processed) {
        if (!processed.add(id))
            return;
        slice.add(id);
        if (symlinkRefCache.contains(id)) {
            addSliceNode(slice, symlinkRefCache.lget(), processed);
        } else {
            MetadataNodeReader.Children children = childrenCache.get(id);
            if (children == null)
                return;
            for (Cursor.Double c : children) {
                addSliceNode(slice, c.value, processed);
            }
        }
    }

    /**
     * Builds the id set the query is limited to: the explicit tag 69 list, or the subtree under
     * startNodeId. It returns null when any cache is empty, for instance when execute skipped
     * fillNodePathInfo because the search starts at the root.
     */
    private DoubleList getNodeSlice() {
        if (nodeListIds != null) {
            DoubleList slice = new DoubleList(nodeListIds.length);
            for (double id : nodeListIds) {
                slice.add(id);
            }
            return slice;
        }
        if (childrenCache.empty() || nodePathCache.empty() || symlinkCache.empty())
            return null;
        DoubleList slice = new DoubleList(1);
        DoubleSet processed = new DoubleSet();
        addSliceNode(slice, startNodeId, processed);
        return slice;
    }

    /**
     * Runs the search query repeatedly until data reports no slice entries left, feeding each row
     * through processNode. Content columns are looked up only when needContent is true, since only
     * then are they read.
     */
    private void loadNodes(DatabaseConnection connection) throws SQLException, IOException, TaggedReaderException, InformException {

        symlinkCache = MtdEngine.getMtdCache().getSymlinkCache();
        symlinkRefCache = symlinkCache.createRefCache();

        data.setNodeSlice(getNodeSlice());
        data.setNeedContent(needContent());
        int count = 0;
        do {
            ClosableResult closableResult = MetadataNodeReader.getResultSetForSearch(null, data, connection);
            try {
                ResultSet nodes = closableResult.getResultSet();
                int fidxId = nodes.findColumn("ID");
                int fidxParentId = nodes.findColumn("PARENT_ID");
                int fidxNodeName = nodes.findColumn("NODE_NAME");
                // Index 0 is a placeholder; the same needContent check guards the getters, so it
                // is never read.
                int fidxAttrsB64 = data.isNeedContent() ? nodes.findColumn("ATTRS_B64") : 0;
                int fidxRawContent = data.isNeedContent() ? nodes.findColumn("RAW_CONTENT") : 0;
                while (nodes.next()) {
                    idle();
                    NodeStruct node = new NodeStruct(
                            nodes.getDouble(fidxId),
                            nodes.getDouble(fidxParentId),
                            nodes.getString(fidxNodeName),
                            data.isNeedContent() ? nodes.getBlobBytes(fidxRawContent) : null,
                            data.isNeedContent() ? Base64BinString.Decode(nodes.getString(fidxAttrsB64)) : null
                    );
                    processNode(node);
                    if (count >= nodesToLoad.length) {
                        nodesToLoad = Arrays.copyOf(nodesToLoad, nodesToLoad.length + 32);
                    }
                    nodesToLoad[count++] = node.id;
                    // Progress text: rows read, matches so far in parentheses, then the current
                    // node name, e.g. 120(3): Report.
                    putRequestStateText(count + "(" + foundNode.size() + "): " + node.name);
                }
            } finally {
                closableResult.close();
            }
        } while (data.sliceCount() > 0);
    }

    /**
     * Climbs nodePathCache from nodeId and returns the number of ancestors written to path,
     * topmost first. It returns -1 when the walk did not see both rootId and startNodeId; nodeId
     * itself is left out but counts as the start when equal to it. The walk stops at ROOT_NODE_ID,
     * at a node with no parent entry, or after 128 steps. Example: 7→5→3→ROOT with start 3 gives
     * path [ROOT, 3, 5] and returns 3.
     */
    private int getNodePath(double nodeId, double rootId, double startNodeId, double[] path) {
        int count = 0;
        boolean hasRoot = false;
        boolean hasStart = (startNodeId == nodeId);
        while (count < reversePath.length && nodePathCache.contains(nodeId)) {
            nodeId = nodePathCache.lget();
            if (nodeId == rootId) {
                hasRoot = true;
            }
            if (nodeId == startNodeId) {
                hasStart = true;
            }
            reversePath[count++] = nodeId;
            if (nodeId == CoreConsts.ROOT_NODE_ID)
                break;
        }
        if (!(hasRoot && hasStart)) {
            return -1;
        }
        int c = count;
        for (int i = 0; i < count; i++) {
            c--;
            path[c] = reversePath[i];
        }
        return count;
    }

    /**
     * Reads the filters, prepares the matchers, then loads and tests nodes. For each hit it sends
     * tag 1 with its id, tag 15 with its path as a binary double array, and tag 68 for each regex
     * hit.
     */
    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case 2:
                    data.setNodeTypes(LittleEndian.toIntArray(in.getRaw()));
                    break;

                case 4:
                case 13:
                    data.setName(in.getAnsi());
                    break;

                case 6:
                    nodeSize = in.getUnsignedInt();
                    break;

                case 53:
                    data.setBeginDate(DateTime.toServerTime(in.getDouble(), this));
                    break;

                case 54:
                    data.setEndDate(DateTime.toServerTime(in.getDouble(), this));
                    break;

                case 55:
                    compareContentType = in.getInt();
                    break;

                case 56:
                    contentText = in.getRaw();
                    break;

                case 60:
                    data.setDateMask(in.getInt());
                    break;

                case 66:
                    inTrash = true;
                    break;

                case 67:
                    data.setStrict(true);
                    strict = true;
                    break;

                case 68:
                    regexp = true;
                    break;

                case 69:
                    nodeListIds = LittleEndian.toDoubleArray(in.getRaw());
                    break;
            }
        }
        // A numeric search text is also looked for in binary form. For example, 42 builds matchers
        // for its 4-byte int and 8-byte double encodings, while 5000000000 gets only the double
        // one.
        if (Memory.isNumber(contentText)) {
            long number = Memory.toLong(contentText);
            if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                byte[] intBytes = LittleEndian.intToBinary((int) number);
                searchInt = Memory.matcher(intBytes);
            }
            byte[] dblBytes = LittleEndian.doubleToBinary(number);
            searchNumber = Memory.matcher(dblBytes);
        }
        if (contentText != null && regexp) {
            // DOTALL lets a dot span line breaks in content; case is ignored unless tag 67 set
            // strict.
            int flags = Pattern.DOTALL;
            if (!strict) {
                flags |= Pattern.CASE_INSENSITIVE;
            }
            searchRegExp = Pattern.compile(new String(contentText, TaggedWriter.ANSI), flags);
        }
        idle();
        double rootNodeId = getRootNodeID();
        startNodeId = getNodeID();
        // An explicit id list is searched wherever the nodes sit, so paths are then built from the
        // root.
        if (startNodeId == 0d || nodeListIds != null) {
            startNodeId = rootNodeId;
        }
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("rq:SearchMetatreeNode");
        try {
            // Only a subtree search needs the parent and child caches up front, because
            // getNodeSlice walks them.
            if (startNodeId != rootNodeId) {
                MetadataNodeReader.fillNodePathInfo(null, nodePathCache, childrenCache, connection);
            }
            loadNodes(connection);
            // A root search fills only the parent map, and only when there are results to place.
            if (!foundNode.empty() && nodePathCache.empty()) {
                MetadataNodeReader.fillNodePathInfo(null, nodePathCache, null, connection);
            }
        } finally {
            connection.close();
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        double[] path = new double[reversePath.length];
        double[] symPath = new double[reversePath.length];
        for (DoubleList.Cursor fn : foundNode) {
            double nodeId = fn.value;
            int count = getNodePath(nodeId, rootNodeId, startNodeId, path);
            // No path runs through the start node, so this retries from the global root and looks
            // for a symlink inside the searched subtree that points to one of the node's
            // ancestors.
            if (count < 0) {
                count = getNodePath(nodeId, CoreConsts.ROOT_NODE_ID, CoreConsts.ROOT_NODE_ID, path);
                if (count < 0)
                    continue;
                boolean found = false;
                for (int index = 0; index < count; index++) {
                    double refId = path[index];
                    DoubleList symlinks = symlinkCache.get(refId);
                    if (symlinks == null)
                        continue;
                    for (Cursor.Double sl : symlinks) {
                        double symId = sl.value;
                        if (symId == nodeId) // Ссылка на ссылку
                            continue;
                        int symCount = getNodePath(symId, rootNodeId, startNodeId, symPath);
                        if (symCount < 0)
                            continue;
                        // The path reported through the link is the symlink's own ancestors, the
                        // symlink, then the ancestors below the linked one. For a link L with
                        // ancestors ROOT, S1 pointing to A1, where the hit's ancestors are ROOT,
                        // A1, A2, the result is [ROOT, S1, L, A2].
                        symPath[symCount++] = symId;
                        for (int i = index + 1; i < count && symCount < symPath.length; i++)
                            symPath[symCount++] = path[i];
                        out.putDouble(1, nodeId);
                        out.putRaw(15, LittleEndian.doubleArrayToBinary(symPath, symCount));
                        found = true;
                    }
                    // Only the topmost ancestor with a usable symlink is used, but every such link
                    // at that level gives its own entry.
                    if (found)
                        break;
                }
            } else {
                out.putDouble(1, nodeId);
                out.putRaw(15, LittleEndian.doubleArrayToBinary(path, count));
            }
            // fn.index lines up with foundHints because processNode grows both lists together.
            Collection<String> hints = foundHints.get(fn.index);
            if (hints != null) {
                for (String h : hints) {
                    out.putString(68, h);
                }
            }
        }
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
