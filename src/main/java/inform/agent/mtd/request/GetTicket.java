/*
 * Issues a ticket key for a node and an operation code. It reads both values from the request and
 * validates them. It then asks TicketEngine for a new ticket tied to the calling client. The reply
 * carries either one failure message or the key, and a result is sent in every case.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.TicketEngine;

public class GetTicket extends Request {

    public static final int TAG_TICKET_NODE_ID = 1;

    public static final int TAG_TICKET_OP_CODE = 2;

    public static final int TAG_TICKET_FAIL_MESSAGE = 3;

    public static final int TAG_TICKET_KEY = 4;

    public GetTicket(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        double nodeId = 0;

        int opCode = 0;

        TaggedReader in = createRequestContentReader();

        while (in.next()) {

            switch (in.getCurrentTag()) {

                case TAG_TICKET_NODE_ID:
                    nodeId = in.getDouble();
                    break;
                case TAG_TICKET_OP_CODE:
                    opCode = in.getInt();
                    break;
            }
        }

        boolean fail = false;

        RequestResult result = new RequestResult(this);

        TaggedWriter out = result.getWriter();

        // The fail flag ensures at most one failure message is written. Because the checks run in
        // order, a request with nodeId 0 and opCode 2 reports only the nodeId problem.
        if (!fail && (nodeId <= 0)) {

            out.putString(TAG_TICKET_FAIL_MESSAGE, "The nodeId is incorrect.");

            fail = true;

        }


        // Only op code 1 is accepted. A request without the op-code tag keeps the default 0 and
        // fails here.
        if (!fail && (opCode != 1)) {

            out.putString(TAG_TICKET_FAIL_MESSAGE, "OpCode is incorrect.");

            fail = true;

        }

        if (!fail) {

            TicketEngine.Ticket ticket = TicketEngine.getNewTicket(nodeId, opCode, client());

            // A null ticket or an empty key writes neither a key nor a failure message, so the
            // client gets an empty result.
            if (ticket != null && !ticket.getKey().isEmpty()) {

                out.putString(TAG_TICKET_KEY, ticket.getKey());

            }

        }

        out.flush();

        result.sendResult();

    }
}
