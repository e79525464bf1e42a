/*
 * Integration test of node history. A node is created, given two contents and renamed, and request
 * 93's entries are read by history into {entry id, operation, node} triples and counted under
 * several filters. The test then reads an old version's content and record, comments an entry, and
 * restores the first content with request 527. It also checks that a user set up through tag 5 is
 * refused a restore and that the content stays as it was. Later steps rely on entry ids from the
 * first unfiltered listing.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Node history. */
class NodeHistoryIT {

    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    /** The entries of request 93 as {entry id, operation, node}. */
    private static List<double[]> history(TestClient c, double node, TestClient.TaggedWriterBody filter) throws Exception {
        // Each tag 202 value is a nested record. Tags 4, 3 and 7 fill slots 0, 1 and 2, and a
        // missing tag leaves 0 in its slot.
        List<double[]> entries = new ArrayList<>();
        for (byte[] raw : values(c, 93, node, tagged(filter), 202)) {
            TaggedReader entry = new TaggedReader(raw);
            double[] e = new double[3];
            while (entry.next())
                switch (entry.getCurrentTag()) {
                    case 4: e[0] = entry.getDouble(); break;
                    case 3: e[1] = entry.getInt(); break;
                    case 7: e[2] = entry.getDouble(); break;
                    default: entry.skip();
                }
            entries.add(e);
        }
        return entries;
    }

    @Test
    void historyIsListedCommentedAndRestored() throws Exception {
        try (TestClient c = TestClient.admin()) {
            double s = add(c, 14, 0, "History " + ID);
            ok(c, 11, s, "v1".getBytes());
            ok(c, 11, s, "v2".getBytes());
            ok(c, 4, s, tagged(w -> w.putAnsi(4, "History renamed " + ID)));

            List<double[]> all = history(c, s, w -> { });
            // The four changes yield operations 2, 4, 4 and 1 in this order. The test treats
            // entries 1 and 2 as the v2 and v1 writes, and operation 4 as a filter keeps just
            // those two.
            assertEquals(List.of(2.0, 4.0, 4.0, 1.0), all.stream().map(e -> e[1]).toList());
            assertEquals(2, history(c, s, w -> w.putInt32(3, 4)).size());
            assertEquals(1, history(c, s, w -> w.putInt32(11, 1)).size());
            assertEquals(4, history(c, s, w -> w.putDouble(12, 6)).size());
            assertEquals(0, history(c, s, w -> w.putDouble(12, 7)).size());
            assertEquals(0, history(c, s, w -> w.putDouble(5, 100000)).size());
            // Listing from 0 with type 14 under tag 8 must include exactly one entry whose node
            // slot is s.
            assertEquals(1, history(c, 0, w -> w.putInt32(8, 14)).stream().filter(e -> e[2] == s).count());

            double v1 = all.get(2)[0];
            // Request 122 with the entry id returns that version's content under tag 1. Request 95
            // returns the record as it was: the name before the rename, and type 14 as a
            // little-endian int under tag 2.
            assertArrayEquals("v1".getBytes(), values(c, 122, s, tagged(w -> w.putDouble(4, v1)), 1).get(0));
            assertFalse(values(c, 122, s, tagged(w -> w.putDouble(4, v1)), 2).isEmpty());
            assertEquals("History " + ID, new String(values(c, 95, 0, tagged(w -> w.putDouble(53, v1)), 4).get(0)));
            assertEquals(14, java.nio.ByteBuffer.wrap(values(c, 95, 0, tagged(w -> w.putDouble(53, v1)), 2).get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());

            // The comment stored by request 109 is looked for under tag 14 among the operation-4
            // entries.
            ok(c, 109, 0, tagged(w -> { w.putDouble(4, v1); w.putString(14, "первая " + ID); }));
            boolean commented = false;
            for (byte[] raw : values(c, 93, s, tagged(w -> w.putInt32(3, 4)), 202)) {
                TaggedReader entry = new TaggedReader(raw);
                while (entry.next())
                    if (entry.getCurrentTag() == 14)
                        commented |= entry.getString().equals("первая " + ID);
                    else
                        entry.skip();
            }
            assertTrue(commented);

            // Restoring v1 sets the content back and adds a fifth entry.
            ok(c, 527, s, tagged(w -> w.putDouble(1, v1)));
            assertArrayEquals("v1".getBytes(), c.send(10, s, new byte[0]).get(0));
            assertEquals(5, history(c, s, w -> { }).size());

            // a user who may only read the node cannot restore it
            user(c, "historyuser" + ID, "pw");
            // Tag 5 gets 16 little-endian bytes: a double -1, an int 0x80000000 and an int 0.
            ok(c, 4, s, tagged(w -> w.putRaw(5, java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putDouble(-1).putInt(0x80000000).putInt(0).array())));
            double v2 = all.get(1)[0];
            try (TestClient d = new TestClient("historyuser" + ID, "pw")) {
                assertTrue(error(d, 527, s, tagged(w -> w.putDouble(1, v2))).startsWith("Нет доступа к узлу"));
            }
            // The refused restore of v2 leaves the content at v1.
            assertArrayEquals("v1".getBytes(), c.send(10, s, new byte[0]).get(0));
        }
    }
}
