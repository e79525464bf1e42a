/*
 * Integration test of a user account's life, run against a server through TestClient. An admin
 * session creates a user and checks it through several numbered requests. Separate sessions then
 * log in with the right and a wrong password. A later admin request sets the user's tag 52, after
 * which a login is refused. Request 139 is also driven by hand: authenticate sends the header and
 * the name, reads the challenge's salt and key, and answers with a hash from Security, and
 * checkAuthentication reads the verdict. The steps depend on the account state left by the earlier
 * ones, so their order matters.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;
import inform.agent.mtd.Security;


import org.junit.jupiter.api.Test;

/** User accounts. */
class AccountsIT {

    /**
     * nanoTime modulo a million gives 0 to 999999, appended to names so that reruns against one
     * server usually make a new user.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    /**
     * Tests whether the id appears among request 111's values under tag `which`, each read as a
     * little-endian double; the body carries an empty tag of the same number. A new user is found
     * under 2 but not 1, and under 1 once tag 52 is set.
     */
    private static boolean listed(TestClient c, int which, double user) throws Exception {
        return values(c, 111, 0, tagged(w -> w.putEmpty(which)), which).stream()
            .anyMatch(v -> java.nio.ByteBuffer.wrap(v).order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble() == user);
    }

    @Test
    void aUserIsCreatedDescribedBlockedAndLogsIn() throws Exception {
        String name = "accountuser" + ID;
        double u;
        try (TestClient c = TestClient.admin()) {
            u = user(c, name, "pw1");
            assertEquals(name, new String(values(c, 115, u, new byte[0], 4).get(0)));
            assertEquals(1, values(c, 115, u, new byte[0], 83).size());
            assertEquals(1, values(c, 103, u, tagged(w -> w.putInt32(1, 0xF)), 38).size());
            assertEquals(1, values(c, 116, u, new byte[0], 14).size());
            ok(c, 117, u, new byte[0]);
            // The same request on id 3 instead of the new user must fail with its error text.
            assertEquals("Пользователь или группа не найдены", error(c, 117, 3, new byte[0]));
            assertEquals("Не задано имя пользователя", error(c, 537, 0, new byte[0]));
            assertTrue(listed(c, 2, u));
            assertFalse(listed(c, 1, u));
            assertArrayEquals(new byte[] { 0 }, values(c, 569, u, tagged(w -> w.putEmpty(1)), 2).get(0));
            ok(c, 559, u, new byte[0]);
            assertEquals("Пользователь не найден", error(c, 559, 3, new byte[0]));
        }
        // pw2 differs from the password given at creation, and the test expects the failed login
        // to be reported in error.
        try (TestClient wrong = new TestClient(name, "pw2")) {
            assertEquals("Неверное имя пользователя или неправильный пароль", wrong.error);
        }
        try (TestClient d = new TestClient(name, "pw1")) {
            assertNull(d.error);
            // Within a logged-in session, checkAuthentication gives role 0 for the user's own
            // credentials, the error's first line for a wrong password, and 1 for admin with an
            // empty password.
            assertEquals(0, checkAuthentication(d, name, "pw1"));
            assertEquals("Неверное имя пользователя или неправильный пароль", checkAuthentication(d, name, "pw2"));
            assertEquals(1, checkAuthentication(d, "admin", ""));
        }
        try (TestClient c = TestClient.admin()) {
            ok(c, 538, u, tagged(w -> w.putBool(52, true)));
            assertTrue(listed(c, 1, u));
        }
        try (TestClient blocked = new TestClient(name, "pw1")) {
            // startsWith allows more text after the expected beginning of the message.
            assertTrue(blocked.error.startsWith("Пользователь заблокирован"), blocked.error);
        }
    }

    /**
     * Request 139, which takes the answer to its challenge as chunked input: the role it answers,
     * or the first line of its error.
     */
    private static Object checkAuthentication(TestClient client, String name, String password) throws Exception {
        TaggedReader in = authenticate(client, name, password);
        // A tag 5 frame marks failure, so a later tag 3 frame carries the error, whose first line
        // (split on CRLF or LF) is returned. A tag 3 frame before any tag 5 is skipped. Tag 79
        // holds a nested record whose tag 38 int is the role. Null means the stream ended with
        // neither.
        boolean failed = false;
        while (in.next())
            switch (in.getCurrentTag()) {
                case 5: failed = true; in.skip(); break;
                case 3:
                    if (failed)
                        return in.getAnsi().split("\r?\n")[0];
                    in.skip();
                    break;
                case 79: return new TaggedReader(in.getRaw()).getInt(38);
                default: in.skip();
            }
        return null;
    }

    private static TaggedReader authenticate(TestClient client, String name, String password) throws Exception {
        TaggedWriter out = client.out;
        TaggedReader in = client.in;
        // The request id lies between 100000 and 199999 and is sent again under tag 88 just before
        // the answer.
        int id = 100000 + (int) (System.nanoTime() % 100000);
        // The header is 20 little-endian bytes: the id, the request number 139, a double 0 and an
        // int 0.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        LittleEndianDataOutputStream h = new LittleEndianDataOutputStream(header);
        h.writeInt(id);
        h.writeInt(139);
        h.writeDouble(0);
        h.writeInt(0);
        out.putRaw(1, header);
        out.putRaw(3, tagged(w -> w.putAnsi(20, name)));
        out.flush();
        byte[] salt = null, key = null;
        // Skips frames until a tag 3 challenge, whose nested record gives the salt (22) and the
        // key (24). If the stream ends first, both stay null and are passed on as null.
        while (key == null && in.next()) {
            if (in.getCurrentTag() == 3) {
                TaggedReader challenge = new TaggedReader(in.getRaw());
                salt = challenge.getRaw(22);
                key = challenge.getRaw(24);
            } else
                in.skip();
        }
        out.putInt32(88, id);
        // The answer is H2 of H1(name, password, salt) with the server's key. The reader comes
        // back with the verdict still unread.
        byte[] answer = Security.calculateH2(Security.calculateH1(name, password, salt), key);
        out.putRaw(3, tagged(w -> w.putRaw(21, answer)));
        out.flush();
        return in;
    }
}
