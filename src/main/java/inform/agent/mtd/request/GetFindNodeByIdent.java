/*
 * Resolves a node from a string identifier under tag 13 and returns its numeric id as a double
 * under tag 1. An identifier that matches no node raises an InformException naming it.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 *         GetFindNodeByIdent
 *         ==================
 * 
 *         Request content:
 *         ---------------
 *         • 13 MC, string - node universal identifier.
 * 
 *         Response content:
 *         ----------------
 *         • 1, NODEID - id of the found node.
 */

public class GetFindNodeByIdent extends Request
    {

    public GetFindNodeByIdent(RequestHeader rq)
        {
        super(rq, RequestDuration.NORMAL);
        }

    @Override
    public void execute() throws Throwable
        {
        TaggedReader in = createRequestContentReader();

        String ident = null;

        // Reading stops at the first tag 13. If no tag 13 is present, ident stays null and is
        // passed to getNodeByIdent unchanged.
        while (in.next())
            {
            if (in.getCurrentTag() == 13)
                {
                ident = in.getAnsi();
                break;
                }
            }

        Node node = MtdEngine.getNodeByIdent(ident);
        if (node == null)
            throw new InformException("Узел с идентификатором \"" + ident + "\" не найден");

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        out.putDouble(1, node.getId());
        out.flush();

        // Only the written bytes, size() of them, are sent.
        sendResult(result.internalBuffer(), result.size());
        }
    }
