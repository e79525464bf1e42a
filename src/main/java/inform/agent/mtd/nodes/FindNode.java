package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.sql.engine.Search;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.DslRuntime;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Node of a search (type 19). Its descriptor is read lazily from the node content and is dropped
 * whenever the content changes.
 */
public class FindNode extends BasicNode {

    /**
     * The parts of a search content that callers need before generating SQL: the root table, the
     * kind of the search and its input parameters.
     */
    public static class Descriptor {

        private static final int TAG_FIND_ROOT_TABLE = 1;
        private static final int TAG_FIND_ADVANCED = 8;
        private static final int TAG_FIND_KIND = 15;
        private static final int TAG_FIND_PARAMETERS = 153;

        private double rootTableId = 0;
        private int kind = Search.Kind.Standard.toInt();
        private byte[] inputParams = null;

        /**
         * Null or empty content gives a search with no root table. As in the search itself, the
         * marker tag 8 means an advanced search and an unknown kind counts as advanced.
         */
        public Descriptor(byte[] content) throws InformException {
            if (content == null)
                return;
            TaggedReader in = new TaggedReader(content);
            try {
                while (in.next()) {
                    switch (in.getCurrentTag()) {
                        case TAG_FIND_ROOT_TABLE:
                            rootTableId = in.getNodeID();
                            break;
                        case TAG_FIND_ADVANCED:
                            kind = Search.Kind.Advanced.toInt();
                            break;
                        case TAG_FIND_KIND:
                            Search.Kind k = Search.Kind.fromInt(in.getInt());
                            kind = (k == null ? Search.Kind.Advanced : k).toInt();
                            break;
                        case TAG_FIND_PARAMETERS:
                            inputParams = in.getSubStreamData();
                            break;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        public double getRootTableId() {
            return rootTableId;
        }

        /**
         * @return Search.Kind id: 0 standard, 1 advanced, 2 stored procedure
         */
        public int getKind() {
            return kind;
        }

        /**
         * @return stream of the input parameter descriptions, or null when the search has none
         */
        public byte[] getInputParams() {
            return inputParams;
        }
    }

    private Descriptor descriptor;

    public FindNode(NodeRecord record) {
        super(record);
    }

    /**
     * Read at the pinned revision; a DSL content is compiled to its binary form first.
     */
    public Descriptor getDescriptor() throws InformException {
        if (descriptor == null) {
            BasicNode.NodeContent nodeContent = getNodeContent(getPinId(), false);
            byte[] content = nodeContent.content;
            if (nodeContent.dslContent != null) {
                try {
                    content = DslRuntime.getContent(null, this, nodeContent.dslContent);
                } catch (Exception e) {
                    throw InformException.wrap(e);
                }
            }
            descriptor = new Descriptor(content);
        }
        return descriptor;
    }

    @Override
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        super.setContent(content, dslContent, arg);
        descriptor = null;
    }
}
