package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Messages and notifications between clients: requests 72, 73, 75, 104 and 135, pushed by
 * AlertingEngine to the other connected client. In this package for TestClient's reader.
 */
class ClientMessagesIT {

    @Test
    void messagesReachTheOtherClientOnly() throws Exception {
        try (TestClient a = TestClient.admin(); TestClient b = TestClient.admin()) {
            // A missing push then fails the test by timeout instead of hanging it.
            b.socket.setSoTimeout(20000);
            TaggedReader list = a.request(73, 0, out -> { });
            List<Integer> ids = new ArrayList<>();
            double userId = 0;
            while (list.next()) {
                // Request 73 lists the connected clients: tag 4 holds a client id, tag 29 the user
                // id.
                if (list.getCurrentTag() == 4)
                    ids.add(list.getInt());
                else if (list.getCurrentTag() == 29)
                    userId = list.getDouble();
            }
            assertEquals(2, ids.size());
            // The larger id is taken as b's, the client that logged in second.
            int bId = Math.max(ids.get(0), ids.get(1)), aId = Math.min(ids.get(0), ids.get(1));
            assertNotEquals(0, userId);

            // Request 72 goes to every other client; b receives it as a push under tag 63.
            assertNotNull(a.send(72, 0, bytes("to all")));
            assertArrayEquals(bytes("to all"), push(b, 63));

            // a message to a's own client id passes b by: b's next push is the one addressed to it
            a.request(75, 0, out -> { out.putInt32(4, aId); out.putRaw(10, bytes("to a")); });
            a.request(75, 0, out -> { out.putInt32(4, bId); out.putRaw(10, bytes("to b")); });
            assertArrayEquals(bytes("to b"), push(b, 63));

            assertNotNull(a.send(104, 0, bytes("exchange")));
            assertArrayEquals(bytes("exchange"), push(b, 58));

            // Copied into an effectively final local so the lambda below can use it.
            double user = userId;
            a.request(135, 0, out -> { out.putDouble(1, user); out.putRaw(2, bytes("topic")); });
            TaggedReader notification = new TaggedReader(push(b, 58));
            assertTrue(notification.next());
            assertEquals(7, notification.getCurrentTag());
            assertArrayEquals(bytes("topic"), notification.getRaw());
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The content of the next frame the agent pushes to the client unasked; it must have the tag. */
    private static byte[] push(TestClient client, int tag) throws Exception {
        while (client.in.next()) {
            // Frames other than the pushes (tags 63 and 58) are skipped; a push under the other
            // tag fails.
            if (client.in.getCurrentTag() == 63 || client.in.getCurrentTag() == 58) {
                assertEquals(tag, client.in.getCurrentTag());
                return client.in.getRaw();
            }
        }
        // next() returned false: the agent closed the connection before any push.
        throw new AssertionError("connection closed");
    }
}
