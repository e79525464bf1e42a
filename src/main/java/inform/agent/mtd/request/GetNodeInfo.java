/*
 * Answers a node information request. It reads an options bitmask, resolves the node, and for user
 * lookups can fall back to a virtual user record; the node then writes its own info through
 * getNodeInfo. Further option bits append a string path, an id path, ACL data, a record count and
 * the content size, but only for metadata nodes, so virtual users get just the base info.
 * getSymlinkPath rebuilds an id path through symbolic links when the node's own path does not
 * start at the root.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.agent.mtd.nodes.VirtualUser;

import java.io.IOException;
import java.util.Arrays;

public class GetNodeInfo extends Request
{
    public GetNodeInfo(RequestHeader rq) 
    { 
        super(rq, RequestDuration.SHORT);
    }
    
    /**
     * Returns the int of the first tag 22 and stops reading there; if the tag is absent it returns
     * 0, which leaves every option bit clear.
     */
    private int parseOptions() throws IOException, TaggedReaderException 
    { 
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            if (in.getCurrentTag() == 22) {
                return in.getInt();
            }
        }
        return 0;
    }
    
    /**
     * Walks the path from its second-to-last element back to index 1. For the first ancestor that
     * has a symlink whose own path reaches rootNodeId, it splices the symlink in place of that
     * ancestor: path [A,B,C,D] with a symlink S to C whose path is [R,X] gives [R,X,S,D], of
     * length 2+4-2. Symlink paths that miss the root are resolved recursively, and the call
     * returns null once level drops below zero.
     */
    public static double[] getSymlinkPath(final double rootNodeId, final double[] path, int level) throws InformException 
    {
        if (level-- < 0) return null;
        SymLinkNodeCache symlinkCache = MtdEngine.getSymlinkCache();
        for (int i = path.length - 2; i > 0; --i) {
            DoubleList symlinks = symlinkCache.get(path[i]);
            if (symlinks != null) {
                for (Cursor.Double c : symlinks) {
                    Node symNode = MtdEngine.getNode(c.value);
                    // Symlink ids that no longer resolve to a node are skipped.
                    if (symNode == null) continue;
                    double[] symPath = symNode.getNodeIDPath(rootNodeId);
                    if (symPath[0] != rootNodeId) {
                        symPath = getSymlinkPath(rootNodeId, symPath, level);
                        if (symPath == null || symPath[0] != rootNodeId) continue;
                    }
                    double[] p = Arrays.copyOf(symPath, symPath.length + path.length - i);
                    int symIndex = symPath.length;
                    p[symIndex++] = symNode.getId();
                    for (int index = i + 1; index < path.length; ++index) {
                        p[symIndex++] = path[index];
                    }
                    return p;
                }
            }
        }
        return null;
    }    

    @Override
    public void execute() throws Throwable 
    {
        int options = parseOptions();
        double nodeId;
        // 0x400: абсолютный идентификатор узла.
        if ((options & 0x400) != 0) 
            nodeId = getNodeID();
        else 
            nodeId = getTranslatedNodeID();
        boolean md = true;
        Node node;
        // Both branches fall back to a virtual user when bit 0x100 or 0x200 is set and the server
        // uses a users table. A node that is still missing throws InformException when the
        // request's node id is 0, and is otherwise reported through sendError.
        if (getNodeID() == 0) {
            node = MtdEngine.getNode(nodeId);
            if (node == null) {
            	if ((options & 0x300) != 0 && MtdEngine.serverNode().descriptor().useUsersTable) { 
            		node = VirtualUser.getUser(nodeId); 
            		md = false;
            	}
            	if (node == null) throw new InformException("Корневой узел для данного пользователя не найден"); 
            }
        } else {
            node = MtdEngine.getNode(nodeId);
            if (node == null) {
            	if ((options & 0x300) != 0 && MtdEngine.serverNode().descriptor().useUsersTable) { 
            		node = VirtualUser.getUser(nodeId); 
            		md = false;
            	}            	
            	if (node == null) {
            		sendError("Узел не найден", String.format("Node[%.0f]", nodeId));
            		return;
            	}
            }
        }
        
        // Metadata user nodes are replaced by their account node; if that is a VirtualUser, md
        // becomes false and the metadata-only extras below are skipped.
        if ((options & 0x300) != 0 && node.getType() == NodeType.USER && md) {
            node = MtdEngine.getValidAccountNode(nodeId);
            md = !(node instanceof VirtualUser);
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        // The connection is needed only while getNodeInfo runs and is closed even if that call
        // throws; the extras below do not use it.
        Connector.Metabase connector = new Connector.Metabase();
        try {
            Node.NodeInfoArg arg = new Node.NodeInfoArg(
                connector, security(), null, out);
            arg.options = options;
            node.getNodeInfo(arg);
        } finally {
            connector.close();
        }
        if ((options & 1) != 0 && md) {
            double rootNodeId = 0;
            // Bit 0x10 makes paths start from node id 0 instead of the request's root node.
            if ((options & 0x10) == 0)
                rootNodeId = getRootNodeID();
            final StringBuilder path = new StringBuilder();
            node.getNodeStringPath(rootNodeId, path);
            out.putAnsi(14, path.toString());
        }
        if ((options & 2) != 0 && md) {
            double rootNodeId = 0;
            if ((options & 0x10) == 0)
                rootNodeId = getRootNodeID();
            double[] path = node.getNodeIDPath(rootNodeId);
            // When the path does not start at the root, the node is looked up through symlinks
            // with a depth limit of 32, and the original path is kept when no symlink path is
            // found.
            if (path[0] != rootNodeId) {
                double[] symPath = getSymlinkPath(rootNodeId, path, 32);
                if (symPath != null) path = symPath;
            }
            if (path != null) {
                // The id path is sent as raw bytes in the little-endian form produced by
                // doubleArrayToBinary.
                out.putRaw(15, LittleEndian.doubleArrayToBinary(path));
            }
        }
        if ((options & 8) != 0 && md) {
            node.getAclContent(out);
        }
        if ((options & 0x80) != 0 && md) {
        	out.putInt32(27, node.getRecordCount());
        }
        if ((options & 0x40) != 0 && md) {
            out.putInt32(6, node.getRealNode().getContentSize());
        }
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
