/*
 * Ignores the request content and answers every call with the same fixed six-byte reply.
 */
package inform.agent.obsolete;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 * Заглушка: всегда возвращает фиксированный ответ.
 */
public class GuiStyleOperation extends Request {

    public GuiStyleOperation(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        byte[] result = new byte[]{0x0a, 0x04, 0, 0, 0, 0};
        sendResult(result);
    }

}
