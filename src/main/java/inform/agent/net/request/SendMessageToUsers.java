/*
 * Reads target account ids (tag 4), session ids (tag 14) and the raw message (tag 10, where the
 * last one wins). It then gives the message to the alerting engine for either the sessions or the
 * accounts.
 */
package inform.agent.net.request;

import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

/**
 * Send a message to selected users or sessions.
 */
public class SendMessageToUsers extends Request {

    public SendMessageToUsers(RequestHeader rh) {
        super(rh, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        IntegerSet ids = new IntegerSet();
        // Stays null until the first session id arrives, so null means no session ids were sent.
        DoubleSet sessions = null;
        byte[] message = null;
        TaggedReader reader = createRequestContentReader();
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 4: { // account id
                    ids.add(reader.getInt());
                }
                break;
                case 10: { // raw message data
                    message = reader.getRaw();
                }
                break;
                case 14: { // user session id
                    if (sessions == null) sessions = new DoubleSet();
                    sessions.add(reader.getDouble());
                }
                break;
            }
        }
        // Any session id takes priority and the account ids are then ignored. Without session ids
        // the message goes to the account set, which may be empty.
        if (sessions != null) {
            AlertingEngine.sendSelectiveMessage
                    (client(), message, message.length, sessions);
        } else {
            AlertingEngine.sendSelectiveMessage
                    (client(), message, message.length, ids);
        }
    }
}
