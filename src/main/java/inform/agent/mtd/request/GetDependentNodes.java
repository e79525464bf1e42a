/*
 * Looks up the node named by the request's tag 1 and writes its dependent nodes into a tagged
 * response. It calls Node.enumerateDependedOn over a read-only metabase connection. An unknown id
 * gets an empty reply instead of an error.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Поиск зависимых узлов.
 * <HEADER, CONTENT = NODE_ID>
 *
 * Параметры запроса:
 * ---
 *   NODE_ID    NODEID  MC  -   Идентификатор узла для которого надо найти зависимые.
 * ---
 *
 * Результат: информация о зависимых узлах; пустой ответ, если узел не найден.
 */
public class GetDependentNodes extends Request
    {
    private static final int TAG_NODE_ID = 1;

    public GetDependentNodes(RequestHeader rq)
        {
        super(rq, RequestDuration.COMPLEX);
        }

    @Override
    public void execute() throws Throwable
        {

        TaggedReader in = createRequestContentReader();
        double rootNodeId = 0;

        // The labelled break stops reading at the first tag 1, so later tags are never examined;
        // without that tag the id stays 0.
        in_loop: while (in.getNextTag() != 0)
            {
            switch (in.getCurrentTag())
                {
                case TAG_NODE_ID:
                    rootNodeId = in.getDouble();
                    break in_loop;
                }
            }

        final Node rootNode = MtdEngine.getNode(rootNodeId);
        // getNode returning null is treated as "not found", and an empty result is sent.
        if (rootNode == null)
            {
            sendResult();
            return;
            }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        Connector.Metabase connector = new Connector.Metabase("rq:GetDependentNodes");
        try
            {
            // The connection is marked read-only before enumeration and committed only when the
            // enumeration returns normally. close runs in finally, so it also runs on an
            // exception.
            connector.markAsReadonly();
            // The enumeration writes its records straight into out, and the header node id is
            // passed along with the connector.
            rootNode.enumerateDependedOn(getNodeID(), connector, 1, out);
            connector.commit();
            }
        finally
            {
            connector.close();
            }
        out.flush();

        // Only the written bytes, size() of them, are sent.
        sendResult(result.internalBuffer(), result.size());
        }
    }
