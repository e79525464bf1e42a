/*
 * Hands the whole raw request body, with its full length, to the alerting engine as an exchange
 * message from the calling client.
 */
package inform.agent.net.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

/**
 * Handle exchange message.
 */
public class SendExchangeMessage extends Request {

    public SendExchangeMessage(RequestHeader rh) {
        super(rh, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        byte[] content = getRequestContent();
        AlertingEngine.sendExchangeMessage(client(), content, content.length);
    }
}
