/*
 * Opens a new personal session for a database node and replies with a tagged binary message
 * holding the session key and the database's capability info. A table node is first replaced by
 * the database node its descriptor points to. Any other node type ends in
 * IllegalArgumentException, and no session is created.
 */
package inform.agent.db.request.ps;

import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

public class CreatePersonalSession extends Request {

    public CreatePersonalSession(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        Node node = getNode(getNodeID());
        // table node: use the database it belongs to
        if (node.getType() == NodeType.TABLE) {
            // Looks up the owning database by the id in the table descriptor, so that the switch
            // below sees a DATABASE node.
            node = getNode(((TableNode) node).getDescriptor().getDbId(), DatabaseNode.class);
        }
        switch (node.getType()) {
            case NodeType.DATABASE: {
                Core.logger.info("CreatePersonalSessionAction::Run with node_id = {} request_no = {}",
                        NumberConverter.doubleToString(getNodeID()), getID());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter(out);
                // Tag 1 carries the key of the newly created session, and tags 4 and 3 below carry
                // the capability ordinal and the null-sort type.
                writer.putInt32(1, ConnectionManager.create(this, "rq:CreatePersonalSession").key());
                DatabaseCaps dc = ((DatabaseNode) node).getDescriptor().getDatabaseType().caps();
                writer.putInt32(4, dc.ordinal());
                writer.putInt32(3, dc.nullSortType());
                writer.flush();
                // The reply is the stream's internal buffer, limited to out.size() bytes.
                sendResult(out.internalBuffer(), out.size());
                break;
            }
            default:
                throw new IllegalArgumentException(String.format("Неверный тип:%s узла %.0f", node.getType(), node.getId()));
        }
    }

}
