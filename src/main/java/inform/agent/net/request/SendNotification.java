/*
 * Delivers notification content to users by reading the request in groups. User ids (tag 1) build
 * up until a content tag (tag 2) arrives; that content is then sent to every gathered user, and a
 * new group starts.
 */
package inform.agent.net.request;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.IOException;

/**
 * Отправка сообщения уведомления пользователям
 */
public class SendNotification extends Request {

    public SendNotification(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();
        // Reset at the start because this state lives in fields shared with send().
        users = null;
        content = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_NOTIFICATION_TOPIC_USER_ID:
                    if (users == null) {
                        users = new DoubleSet();
                    }
                    users.add(in.getDouble());
                    break;
                case TAG_NOTIFICATION_TOPIC_CONTENT:
                    content = in.getRaw();
                    send();
                    break;
            }
        }
    }

    /**
     * Returns without clearing when either part is missing, so content with no ids before it stays
     * set until the next content replaces it. Ids after the last content are not delivered.
     * Example: ids A and B, content X, id C, content Y sends X to A and B, then Y to C.
     */
    private void send() throws InformException, IOException {
        if (users == null || content == null)
            return;
        for (Cursor.Double userId : users) {
            Core.sendUserNotification(userId.value, content);
        }
        users = null;
        content = null;
    }

    private DoubleSet   users   = null;
    private byte[]      content = null;
    public static final int TAG_NOTIFICATION_TOPIC_USER_ID  = 1;
    public static final int TAG_NOTIFICATION_TOPIC_CONTENT  = 2;
}
