/*
 * Restores a node from its history-log record under a parent chosen by the client and replies with
 * the restored node's id. Tag 3 holds the parent id and tag 53 the log record id, and other tags
 * are skipped. The request fails with a message if either value is missing or the parent is not a
 * valid node.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Запрос восстановления удаленного узла
 */
public class RestoreDeletedNode extends Request {

    public RestoreDeletedNode(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        double parent = -1, logId = -1;
        boolean hasParent = false, hasId = false;

        TaggedReader reader = createRequestContentReader();

        // A repeated tag overwrites the earlier value; the hasParent and hasId flags, not the -1
        // defaults, decide whether a value was given.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    parent = reader.getDouble();
                    hasParent = true;
                    break;
                case 53:
                    logId = reader.getDouble();
                    hasId = true;
                    break;
            }
        }


        if (!hasId) {
            sendError("Не указан id записи в журнале истории.", "");
            return;
        }

        if (!hasParent) {
            sendError("Не указан родительский узел для восстанавливаемого узла", "");
            return;
        }

        Node parentNode = MtdEngine.getValidNode(parent);
        if (parentNode == null) {
            sendError("Указанный родительский узел не существует", "");
            return;
        }

        // When this returns null, no result is sent from here.
        Node node = MtdEngine.restoreDeletedNode(logId, parent, this);

        if (node != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(buffer);
            // The reply carries only the restored node's id, under tag 1.
            writer.putDouble(1, node.getId());
            writer.flush();
            sendResult(buffer.toByteArray());
        }
    }
}
