package inform.agent.net;

import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

/**
 * Everything the agent pushes to its connected clients (the sessions ClientSession keeps): change
 * notifications (tagChangeNotification), messages between users (tagImMessage) and user
 * notifications. A push to many clients goes on when one of them fails; the failure is logged.
 */
public class AlertingEngine {

    /**
     * Tags of one client in the list written by enumerateImClients. The client id and the session
     * id are the ones SendMessageToUsers addresses (its tags 4 and 14); each client starts with
     * its client id.
     */
    public static final int TAG_IM_CLIENT_ID = 4;
    public static final int TAG_IM_SESSION_ID = 14;
    public static final int TAG_IM_USER_NAME = ClientProtocol.tagUserName;
    public static final int TAG_IM_HOST_USER_NAME = ClientProtocol.tagWinName;
    public static final int TAG_IM_COMPUTER_NAME = ClientProtocol.tagCompName;
    public static final int TAG_IM_USER_ID = ClientProtocol.tagUserNodeID;
    public static final int TAG_IM_IP = ClientProtocol.tagClientIPonServer;

    /**
     * Tag of a change notification that carries a notification topic (scripts.notify.Topic
     * content); it follows the TAG_CN_* tags of db.ReplicationData.
     */
    public static final int TAG_CN_NOTIFICATION = 7;

    /**
     * Sends a change notification to every connected client except sender; a null sender means
     * every client.
     */
    public static void sendChangeNotification(Client sender, byte[] notification, int length, long timeout) {
        // Clients are compared by identity. A null sender matches no client, so every client gets
        // the notification.
        for (Client client : ClientSession.getClients()) {
            if (client == sender) continue;
            // Each send is guarded on its own so that one failed client does not stop the rest.
            try {
                client.sendChangeNotification(notification, length, timeout);
            } catch (Exception e) {
                Core.logger.error("AlertingEngine.sendChangeNotification", e);
            }
        }
    }

    /**
     * A message from sender to every other connected user.
     */
    public static void sendBroadcastMessage(Client sender, byte[] message) {
        for (Client client : ClientSession.getClients()) {
            if (client == sender) continue;
            // The whole array is sent; there is no length to cut it.
            sendMessage(client, message, message.length);
        }
    }

    /**
     * A message to the clients with the given client ids (as listed by enumerateImClients).
     */
    public static void sendSelectiveMessage(Client sender, byte[] message, int length, IntegerSet clientIds) {
        // The sender is not excluded here; if its own id is in the set, it gets the message too.
        for (Client client : ClientSession.getClients()) {
            if (clientIds.contains(client.getClientId()))
                sendMessage(client, message, length);
        }
    }

    /**
     * A message to the clients of the given sessions.
     */
    public static void sendSelectiveMessage(Client sender, byte[] message, int length, DoubleSet sessionIds) {
        // A session may have several clients, and each of them gets the message.
        for (Client client : ClientSession.getClients()) {
            if (sessionIds.contains(client.getSessionId()))
                sendMessage(client, message, length);
        }
    }

    /**
     * Data that a client hands on to the other clients; they get it as a change notification.
     */
    public static void sendExchangeMessage(Client sender, byte[] content, int length) {
        // Exchange data is sent with a zero timeout and skips the sender.
        sendChangeNotification(sender, content, length, 0);
    }

    /**
     * A notification topic to one client.
     */
    public static void sendNotificationToClient(Client client, byte[] content, int length) throws IOException {
        // Unlike the loops, a failure here reaches the caller.
        byte[] notification = notification(content, length);
        client.sendChangeNotification(notification, notification.length, 0);
    }

    /**
     * A notification topic to every client the user is connected with; nothing when the user is
     * not connected.
     */
    public static void sendUserNotification(double userId, byte[] content, int length) throws IOException {
        // Built only when a matching client turns up, then shared by all of that user's clients.
        byte[] notification = null;
        for (Client client : ClientSession.getClients()) {
            if (client.getUserId() != userId) continue;
            if (notification == null)
                notification = notification(content, length);
            try {
                client.sendChangeNotification(notification, notification.length, 0);
            } catch (Exception e) {
                Core.logger.error("AlertingEngine.sendUserNotification", e);
            }
        }
    }

    /**
     * Writes the clients that can take messages: the users' own clients, not replication, script
     * or service connections.
     */
    public static void enumerateImClients(TaggedWriter out) throws IOException {
        for (Client client : ClientSession.getClients()) {
            // Only live clients of the default type are listed.
            if (client.clientType() != ClientProtocol.ClientType.Default || !client.isLive()) continue;
            // The client id comes first because it opens each client's group of tags.
            out.putInt32(TAG_IM_CLIENT_ID, client.getClientId());
            out.putDouble(TAG_IM_SESSION_ID, client.getSessionId());
            out.putDouble(TAG_IM_USER_ID, client.getUserId());
            out.putAnsiIf(TAG_IM_USER_NAME, client.getUserName());
            out.putAnsiIf(TAG_IM_HOST_USER_NAME, client.getHostUserName());
            out.putAnsiIf(TAG_IM_COMPUTER_NAME, client.getHostComputerName());
            out.putAnsiIf(TAG_IM_IP, client.getHostIP());
        }
    }

    private static void sendMessage(Client client, byte[] message, int length) {
        try {
            client.sendMessage(message, length);
        } catch (Exception e) {
            Core.logger.error("AlertingEngine.sendMessage", e);
        }
    }

    private static byte[] notification(byte[] content, int length) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        // Wrapping the content under tag 7 lets the client tell a topic from the other change
        // notification tags.
        out.putRaw(TAG_CN_NOTIFICATION, content, length);
        // Flushed first so that buffered bytes reach the array.
        out.flush();
        return result.toByteArray();
    }

    /**
     * Holds no state; used only through its static methods.
     */
    private AlertingEngine() {
    }
}
