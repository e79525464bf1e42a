/*
 * Checks access lists, roles and tickets, first through an admin client and then as a plain user.
 * acl packs account/allow/deny triples into the binary list format, mask reads one returned access
 * mask, and the Mtd helpers send the requests. The admin block creates the user, role, folder and
 * child node and sets their lists. The user block runs after it and depends on the ids kept in u,
 * r, f and g.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.agent.TestClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** Access control lists, roles and tickets. */
class AccessControlIT {

    /**
     * Up to six digits from nanoTime, so the user, role and folder names differ from run to run.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);
    /**
     * The top two bits of a 32-bit mask, held as long so they stay positive; (int) READ is
     * Integer.MIN_VALUE.
     */
    private static final long READ = 0x80000000L, WRITE = 0x40000000L;

    /** ACL entries from {account, allow, deny} triples. */
    private static byte[] acl(double... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        // Each triple becomes 16 bytes: a little-endian double account id and two little-endian
        // ints. A count that is not a multiple of 3 runs past the array.
        for (int i = 0; i < entries.length; i += 3) {
            out.writeDouble(entries[i]);
            // The cast goes through long first: 2147483648.0 cast straight to int would clamp to
            // Integer.MAX_VALUE, while via long it wraps to 0x80000000, and -1 gives all bits set.
            out.writeInt((int) (long) entries[i + 1]);
            out.writeInt((int) (long) entries[i + 2]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static int mask(TestClient c, int code, byte[] content, int tag) throws Exception {
        // The first value under the given tag, read as a little-endian int.
        return ByteBuffer.wrap(values(c, code, 0, content, tag).get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    void aclsAndRolesDecideWhatAUserReads() throws Exception {
        String name = "accessuser" + ID;
        double u, r, f, g;
        try (TestClient c = TestClient.admin()) {
            u = user(c, name, "pw");
            double role = r = add(c, 57, 2, "accessrole" + ID);
            // Tag 34 on the user gives its roles as a binary double array holding just the new
            // role.
            ok(c, 4, u, tagged(w -> w.putRaw(34, LittleEndian.doubleArrayToBinary(new double[] { role }))));
            double folder = f = add(c, 0, 0, "Access " + ID);
            g = add(c, 14, f, "g");
            ok(c, 11, g, "secret".getBytes());
            // The folder's list: account -1 with no rights, the role allowed READ, and account 6
            // allowed everything.
            ok(c, 4, f, tagged(w -> w.putRaw(5, acl(-1, 0, 0, role, READ, 0, 6, -1, 0))));
            ok(c, 4, g, tagged(w -> w.putRaw(5, acl(-1, -1, 0))));
            // Request 19 on the folder adds a READ denial for the user. The child's list, read
            // back, must then hold its own entry and that denial, in either order.
            ok(c, 19, f, tagged(w -> w.putRaw(1, acl(u, 0, READ))));
            byte[] redistributed = values(c, 1, g, tagged(w -> w.putInt32(22, 8)), 5).get(0);
            assertTrue(java.util.Arrays.equals(acl(-1, -1, 0, u, 0, READ), redistributed) || java.util.Arrays.equals(acl(u, 0, READ, -1, -1, 0), redistributed));

            assertEquals((int) READ, mask(c, 90, tagged(w -> { w.putDouble(1, u); w.putRaw(154, acl(role, READ, 0)); }), 156));
            // Everyone may read and write, but the user is denied READ, so only WRITE is left.
            assertEquals((int) WRITE, mask(c, 90, tagged(w -> { w.putDouble(1, u); w.putRaw(154, acl(-1, READ | WRITE, 0, u, 0, READ)); }), 156));
            // Without a user tag the mask is 0, even for a list that allows everything.
            assertEquals(0, mask(c, 90, tagged(w -> w.putRaw(154, acl(-1, -1, 0))), 156));

            assertEquals(1, values(c, 124, 0, tagged(w -> { w.putDouble(1, 1); w.putDouble(3, u); }), 7).size());
            assertEquals(u, number(c, 124, 0, tagged(w -> { w.putDouble(1, 1); w.putDouble(3, u); }), 3));
            assertEquals("Не задана начальная дата!", error(c, 124, 0, tagged(w -> w.putDouble(3, u))));
        }
        try (TestClient d = new TestClient(name, "pw")) {
            // As the user, request 82 gives READ through the role set under tag 34. The folder is
            // listed, but the child is refused because of the denial passed down to it.
            assertEquals((int) READ, mask(d, 82, tagged(w -> w.putRaw(1, acl(r, READ, 0))), 2));
            assertTrue(values(d, 5, 0, new byte[0], 1).stream().anyMatch(v -> ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getDouble() == f));
            assertEquals("Вам запрещено чтение этого узла", error(d, 10, g, new byte[0]));
            assertTrue(values(d, 93, g, new byte[0], 202).isEmpty());

            // After request 130 with the role, the same list gives 0 and the folder drops out of
            // the listing.
            ok(d, 130, 0, tagged(w -> w.putDouble(1, r)));
            assertEquals(0, mask(d, 82, tagged(w -> w.putRaw(1, acl(r, READ, 0))), 2));
            assertFalse(values(d, 5, 0, new byte[0], 1).stream().anyMatch(v -> ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getDouble() == f));

            // Op 1 on a node gives a 24-character string under tag 4; op 2, or no node id, gives
            // an error text under tag 3.
            assertEquals(24, new String(values(d, 558, 0, tagged(w -> { w.putDouble(1, f); w.putInt32(2, 1); }), 4).get(0)).length());
            assertEquals("OpCode is incorrect.", new String(values(d, 558, 0, tagged(w -> { w.putDouble(1, f); w.putInt32(2, 2); }), 3).get(0)));
            assertEquals("The nodeId is incorrect.", new String(values(d, 558, 0, tagged(w -> w.putInt32(2, 1)), 3).get(0)));
        }
    }
}
