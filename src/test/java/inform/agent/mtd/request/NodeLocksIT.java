/*
 * Uses two admin sessions to check edit locks on a node and editor registration on a scheme. The
 * first session locks the node, and the second session is refused the lock, a read and a write
 * until request 71 releases it. For schemes, request 126 registers the session as an editor,
 * request 127 unregisters it, and request 128 lists the registered editors, so each session only
 * removes its own entry.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;

import org.junit.jupiter.api.Test;

/** Edit locks of nodes and schemes, between two sessions. */
class NodeLocksIT {

    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    @Test
    void aLockedNodeIsRefusedToTheOtherSessionUntilUnlocked() throws Exception {
        try (TestClient c = TestClient.admin(); TestClient d = TestClient.admin()) {
            double s = add(c, 14, 0, "Locks " + ID);
            ok(c, 70, s, new byte[0]);
            // Locking again from the session that holds the lock succeeds.
            ok(c, 70, s, new byte[0]);
            // With tag 3 the other session asks who holds the lock instead of taking it; tag 5
            // gives 6, the same number shown in brackets in the refusal text.
            assertEquals(6, number(d, 70, s, tagged(w -> w.putEmpty(3)), 5));
            assertEquals(1, values(d, 70, s, tagged(w -> w.putEmpty(3)), 4).size());
            String locked = "Узел 'Locks " + ID + "' заблокирован пользователем admin [6]";
            assertEquals(locked, error(d, 70, s, new byte[0]));
            assertTrue(error(d, 3, s, new byte[0]).startsWith(locked));
            assertTrue(error(d, 11, s, "x".getBytes()).startsWith(locked));
            // The owner can still write while the other session is refused.
            ok(c, 11, s, "mine".getBytes());
            ok(c, 71, s, new byte[0]);
            ok(d, 70, s, new byte[0]);
            ok(d, 71, s, new byte[0]);
        }
    }

    @Test
    void schemeEditorsAreRegisteredPerSession() throws Exception {
        try (TestClient c = TestClient.admin(); TestClient d = TestClient.admin()) {
            double scheme = add(c, 14, 0, "Locks scheme " + ID);
            assertTrue(values(d, 128, scheme, new byte[0], 1).isEmpty());
            ok(c, 126, scheme, new byte[0]);
            assertEquals(6, number(d, 128, scheme, new byte[0], 1));
            assertEquals("admin", new String(values(d, 128, scheme, new byte[0], 3).get(0)));
            // Request 127 from d does not remove c's registration, so one editor remains.
            ok(d, 127, scheme, new byte[0]);
            assertEquals(1, values(d, 128, scheme, new byte[0], 1).size());
            ok(c, 127, scheme, new byte[0]);
            assertTrue(values(d, 128, scheme, new byte[0], 1).isEmpty());
            ok(c, 126, scheme, new byte[0]);
        }
        // A fresh session sees no editors on a scheme nobody has opened.
        try (TestClient d = TestClient.admin()) {
            assertTrue(values(d, 128, add(d, 14, 0, "Locks other " + ID), new byte[0], 1).isEmpty());
        }
    }
}
