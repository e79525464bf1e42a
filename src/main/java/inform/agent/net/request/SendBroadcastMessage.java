/*
 * Passes the raw request body, unparsed, to the alerting engine as a broadcast from the calling
 * client.
 */
package inform.agent.net.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

/**
 * Отправка широковещательного сообщения
 */
public class SendBroadcastMessage extends Request {

    public SendBroadcastMessage(RequestHeader rh) {
        super(rh, RequestDuration.LONG);
    }

    @Override
    public void execute() throws Throwable {
        byte[] content = getRequestContent();
        AlertingEngine.sendBroadcastMessage(client(), content);
    }
}
