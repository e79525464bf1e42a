/*
 * Collects the dependencies of metadata nodes and sends back those that still exist, as
 * little-endian arrays of doubles. The request body can carry a list of node ids and an optional
 * list of node type ids. A node id in the request header takes priority over that list. Every
 * dependency found is gathered into one set, which MetadataNodeReader then checks on the metabase
 * connection. Without a type filter, only the dependency list is written. With a filter, the nodes
 * of database type are also written under a second tag. The connector is closed in a finally block
 * before the result is flushed and sent.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;

public class GetNodesDependency extends Request {
    public static final int TAG_DEP_NODE_LIST = 1;
    public static final int TAG_DEP_DEPENDENCY_LIST = 2;
    public static final int TAG_DEP_TYPE_SET = 3; /** !!! list of int */
    public static final int TAG_DEP_DATABASE_NODES = 4;
    public static final int TAG_DEP_NODE = 5;

    public static final int TAG_DEP_CONFIGURATION = 6;

    public GetNodesDependency(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
    }

    @Override
    public void execute() throws Throwable {
        putRequestStateCaption("Поиск зависимостей узлов");
        BitSet types = null;
        double[] nodes = null;

        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case TAG_DEP_NODE_LIST:
                    nodes = LittleEndian.toDoubleArray(in.getRaw());
                    break;
                case TAG_DEP_TYPE_SET:
                    // The 128 is only a starting size: BitSet grows when a larger type id is set,
                    // and a negative id makes set throw IndexOutOfBoundsException.
                    types = new BitSet(128);
                    int[] list = LittleEndian.toIntArray(in.getRaw());
                    for (int t : list) { /** !!! list of int */
                        types.set(t);
                    }
                    break;
            }
        }

        // The same set is passed to every getNodeDependencies call, so the results for all
        // requested nodes build up in it.
        DoubleSet set = new DoubleSet();
        double nodeId = getNodeID();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        Connector.Metabase connector = new Connector.Metabase("rq:GetNodesDependency");
        try {
            putRequestStateInstruction("Поиск зависимостей для узлов...");
            // A nonzero header node id means the body's node list is ignored. When the header id
            // is zero and the list is absent or empty, the set stays empty and an empty list is
            // sent.
            if (nodeId != 0) {
                NodeDependeceEngine.getNodeDependencies(nodeId, set);
            } else if (nodes != null && nodes.length > 0) {
                for (double id : nodes) {
                    idle();
                    NodeDependeceEngine.getNodeDependencies(id, set);
                }
            }

            putRequestStateInstruction("Формирование списка существующих узлов...");
            if (types == null) {
                DoubleList validNodes = new DoubleList(1);


                MetadataNodeReader.getValidNodes(null, set, connector, validNodes);

                // Only the first size() entries of the backing array are written; any spare
                // capacity after them is left out.
                out.putRaw(TAG_DEP_DEPENDENCY_LIST, LittleEndian.doubleArrayToBinary(validNodes.internalArray(), validNodes.size()));
            } else {
                ArrayList<MetadataNodeReader.NodeAndType> validNodes = new ArrayList<>();

                MetadataNodeReader.getValidNodesFiltered(null, set, types, connector, validNodes);

                // Both buffers get 8 bytes for each valid node, which is enough even if every node
                // is a database node. With 3 valid nodes, one of them a database, each buffer
                // holds 24 bytes, and dbnodes is filled only up to 8.
                ByteBuffer deps = ByteBuffer.allocate(validNodes.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer dbnodes = ByteBuffer.allocate(validNodes.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
                for (MetadataNodeReader.NodeAndType nt : validNodes) {
                    deps.putDouble(nt.nodeId);
                    // type 10: database node
                    if (nt.typeId == NodeType.DATABASE)
                        dbnodes.putDouble(nt.nodeId);
                }
                // flip sets the limit to the bytes actually written. Since array() returns the
                // whole backing array, passing limit() keeps the unfilled tail out of the output.
                deps.flip();
                out.putRaw(TAG_DEP_DEPENDENCY_LIST, deps.array(), deps.limit());
                dbnodes.flip();
                out.putRaw(TAG_DEP_DATABASE_NODES, dbnodes.array(), dbnodes.limit());
            }
        } finally {
            connector.close();
        }
        out.flush();
        sendResult(result.internalBuffer(), result.size());

    }

}
