/*
 * Checks server variables, the constants of node 3 and per-user configuration. Request 81 sets,
 * raises and reads named variables, and the values stay visible to a later session. Constants
 * appended to node 3 show up in the settings of request 14 for both the server and a new user, and
 * a value the user sets on its own node overrides them in request 14 but not in request 15.
 * Request 138 stores configuration per node, and request 137 returns it only for the same node and
 * type.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Constants, server variables and per-user configuration. */
class ServerSettingsIT {

    /**
     * Suffix that keeps the variable and user names distinct between runs.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    /** Request 81 on variable ID: the int value it answers, or null if it answers another kind. */
    private static Integer variable(TestClient c, String name, int operation, Integer value) throws Exception {
        // Only the first tag of the reply is read; a string value comes back under tag 7 and
        // yields null here.
        TaggedReader r = ok(c, 81, 0, tagged(w -> { w.putInt32(1, operation); w.putString(2, name); if (value != null) w.putInt32(4, value); }));
        r.next();
        return r.getCurrentTag() == 4 ? r.getInt() : null;
    }

    /**
     * Naive search for part inside all, trying every start offset; an empty part matches at offset
     * 0.
     */
    private static boolean contains(byte[] all, byte[] part) {
        for (int i = 0; i + part.length <= all.length; i++)
            if (java.util.Arrays.equals(all, i, i + part.length, part, 0, part.length))
                return true;
        return false;
    }

    @Test
    void serverVariablesAreSetIncrementedAndNumbered() throws Exception {
        String name = "settingsvariable" + ID;
        try (TestClient c = TestClient.admin()) {
            // The asserted sequence starts from a missing variable (null). Operation 1 with 5
            // gives 5 and operation 3 with 2 gives 7. Operation 4 then gives 8 with 3 and 10 with
            // 10.
            assertNull(variable(c, name, 0, null));
            assertEquals(5, variable(c, name, 1, 5));
            assertEquals(7, variable(c, name, 3, 2));
            assertEquals(8, variable(c, name, 4, 3));
            assertEquals(10, variable(c, name, 4, 10));
            // Operation 2 leaves 10 when given 9 and gives 100 when given 100. Operation 3 with no
            // value leaves 100, and with the empty tag 3 it gives 101.
            assertEquals(10, variable(c, name, 2, 9));
            assertEquals(100, variable(c, name, 2, 100));
            assertEquals(100, variable(c, name, 3, null));
            assertEquals(101, ok(c, 81, 0, tagged(w -> { w.putInt32(1, 3); w.putString(2, name); w.putEmpty(3); })).getInt(4));
            // For the string under tag 7, operation 1 sets "b". Operation 2 with "a" keeps "b",
            // and operation 3 with an int still answers "b".
            assertEquals("b", new String(values(c, 81, 0, tagged(w -> { w.putInt32(1, 1); w.putString(2, name); w.putString(7, "b"); }), 7).get(0)));
            assertEquals("b", new String(values(c, 81, 0, tagged(w -> { w.putInt32(1, 2); w.putString(2, name); w.putString(7, "a"); }), 7).get(0)));
            assertEquals("b", new String(values(c, 81, 0, tagged(w -> { w.putInt32(1, 3); w.putString(2, name); w.putInt32(4, 1); }), 7).get(0)));
            assertEquals("Не задано имя сереверной переменной", error(c, 81, 0, tagged(w -> w.putInt32(1, 0))));
            assertEquals("b", new String(values(c, 81, 0, tagged(w -> w.putString(2, name)), 7).get(0)));
        }
        // A new session reads the same value, so variables outlive the session that set them.
        try (TestClient d = TestClient.admin()) {
            assertEquals("b", new String(values(d, 81, 0, tagged(w -> w.putString(2, name)), 7).get(0)));
        }
    }

    @Test
    void constantsAreInheritedFromTheConstantsNodeAndOverriddenByTheAccount() throws Exception {
        int constant = 9000 + (int) (System.nanoTime() % 1000);
        try (TestClient c = TestClient.admin()) {
            // The current content of node 3, so the new constant is appended to it rather than
            // replacing it.
            List<byte[]> stored = c.send(10, 3, new byte[0]);
            byte[] old = stored.isEmpty() ? new byte[0] : stored.get(0);
            // Tag 10 packs the constant and 1; tag 13 carries the value 42.
            byte[] added = tagged(w -> { w.putRaw(10, LittleEndian.intArrayToBinary(new int[] { constant, 1 }, 2)); w.putInt32(13, 42); });
            byte[] content = java.util.Arrays.copyOf(old, old.length + added.length);
            System.arraycopy(added, 0, content, old.length, added.length);
            ok(c, 11, 3, content);
            double u = user(c, "settingsuser" + ID, "pw");
            // The byte sequence that request 14 must contain, both for the server (node 0) and for
            // the new user.
            byte[] inherited = tagged(w -> { w.putInt32(19, constant); w.putEmpty(20); w.putInt32(13, 42); });
            assertTrue(contains(c.send(14, 0, new byte[0]).get(0), inherited));
            assertTrue(contains(c.send(14, u, new byte[0]).get(0), inherited));
            // Attribute 37 on the user node holds the user's own value 7 for the constant.
            ok(c, 4, u, tagged(w -> w.putRaw(37, tagged(v -> { v.putInt32(19, constant); v.putInt32(13, 7); }))));
            assertTrue(contains(c.send(14, u, new byte[0]).get(0), tagged(w -> { w.putInt32(19, constant); w.putInt32(13, 7); })));
            // Request 15 still shows the value 42 inherited from node 3, not the user's override.
            assertTrue(contains(c.send(15, u, new byte[0]).get(0), inherited));
        }
    }

    @Test
    void configurationIsKeptPerUserNodeAndType() throws Exception {
        try (TestClient c = TestClient.admin()) {
            double node = add(c, 0, 0, "Settings conf " + ID);
            // The second store replaces the first, so request 137 reads "second".
            ok(c, 138, node, "first".getBytes());
            ok(c, 138, node, "second".getBytes());
            assertEquals("second", text(c, 137, node, new byte[0]));
            // Tag 1 set to 1 asks for another type, and node 2 has no stored configuration; both
            // yield empty text.
            assertEquals("", text(c, 137, node, tagged(w -> w.putInt32(1, 1))));
            assertEquals("", text(c, 137, 2, new byte[0]));
        }
    }
}
