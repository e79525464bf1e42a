/*
 * Checks how node dependencies are found, listed and replaced. Table ta has a directory field that
 * points at table tb, and the content of node a refers to node b and to node 10. Request 16 lists
 * what a node depends on, optionally filtered by node type. Requests 97 and 545 find the nodes
 * that refer to a given one, and request 77 gives the global list for one type. Request 98 then
 * swaps b for b2 in a, and role r for role r2 in the access list of e, and the lists are checked
 * again.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.agent.TestClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Node dependencies. */
class NodeDependenciesIT {

    /**
     * Suffix that keeps folder, role and raw table names distinct between runs.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    /**
     * Table DSL with the given field list in database 10. The raw name is used as given, so
     * callers append ID themselves.
     */
    static byte[] tableDsl(String rawName, String fields) throws Exception {
        return ("//#region TABLE FIELDS\nconst fields = [" + fields + "];\n//#endregion TABLE FIELDS\n"
            + "//#region TABLE PROPS\nconst table = { database: 10, kind: 0, rawName: \"" + rawName + "\" };\n"
            + "//#endregion TABLE PROPS\n").getBytes("UTF-8");
    }

    /**
     * Sorted so comparisons do not depend on the order of ids in the reply.
     */
    private static double[] ids(byte[] raw) {
        double[] ids = LittleEndian.toDoubleArray(raw);
        Arrays.sort(ids);
        return ids;
    }

    @Test
    void dependenciesAreFoundListedAndReplaced() throws Exception {
        try (TestClient c = TestClient.admin()) {
            double f = add(c, 0, 0, "Dependencies " + ID);
            double tb = add(c, 12, f, "tb");
            double ta = add(c, 12, f, "ta");
            ok(c, 573, tb, tableDsl("DependenciesB" + ID, "{ id: 1, name: \"NAME\", rawName: \"NAME\", type: \"string\", size: 40 }"));
            ok(c, 573, ta, tableDsl("DependenciesA" + ID, "{ id: 1, name: \"B\", rawName: \"B\", type: \"directory\", directory: { table: " + tb + " } }"));
            double b = add(c, 14, f, "b"), b2 = add(c, 14, f, "b2"), a = add(c, 11, f, "a");
            // Marker 150 followed by two 151 references, so a depends on b and on node 10;
            // expected below is {10, b}.
            ok(c, 11, a, tagged(w -> { w.putEmpty(150); w.putDouble(151, b); w.putDouble(151, 10); }));

            double[] expected = { 10, b };
            Arrays.sort(expected);
            assertArrayEquals(expected, ids(values(c, 16, a, new byte[0], 2).get(0)));
            // Tag 1 lists nodes a and ta, and tag 3 lists node types 10 and 12. The reply holds
            // only node 10, under both tag 2 and tag 4.
            byte[] typed = tagged(w -> { w.putRaw(1, LittleEndian.doubleArrayToBinary(new double[] { a, ta })); w.putRaw(3, LittleEndian.intArrayToBinary(new int[] { 10, 12 }, 2)); });
            assertArrayEquals(new double[] { 10 }, ids(values(c, 16, 0, typed, 2).get(0)));
            assertArrayEquals(new double[] { 10 }, ids(values(c, 16, 0, typed, 4).get(0)));
            // Request 97 on b within folder f names a, the node whose content refers to b.
            assertEquals(a, number(c, 97, b, tagged(w -> w.putDouble(1, f)), 1));
            // Request 545 finds ta from tb through the directory field; ta itself has no such
            // referrers, so the next lookup is empty.
            assertEquals(ta, number(c, 545, 0, tagged(w -> w.putDouble(1, tb)), 2));
            assertTrue(values(c, 545, 0, tagged(w -> w.putDouble(1, ta)), 2).isEmpty());
            assertTrue(values(c, 97, tb, tagged(w -> w.putDouble(1, 4.5)), 1).isEmpty());
            // a node without content whose own ACL names a role
            double r = add(c, 57, 2, "dependencyrole" + ID), r2 = add(c, 57, 2, "dependencyrole2" + ID), e = add(c, 11, f, "e");
            // A 16-byte little-endian access entry: role id as a double, the int 0x80000000, then
            // int 0. This gives e a dependency on r alone.
            ok(c, 4, e, tagged(w -> w.putRaw(5, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(r).putInt(0x80000000).putInt(0).array())));

            boolean found = false, foundEmpty = false;
            // The reply pairs an 8-byte tag 5 node id with the raw id list that follows it; any
            // other tag is skipped.
            var global = ok(c, 77, 0, tagged(w -> w.putRaw(3, LittleEndian.intArrayToBinary(new int[] { 11 }, 1))));
            while (global.next())
                if (global.getCurrentTag() == 5 && global.getCurrentTagSize() == 8) {
                    double id = global.getDouble();
                    // Moves from the id onto its dependency list, which is read in place of
                    // skipping.
                    global.next();
                    if (id == a)
                        found = Arrays.equals(expected, ids(global.getRaw()));
                    else if (id == e)
                        foundEmpty = Arrays.equals(new double[] { r }, ids(global.getRaw()));
                    else
                        global.skip();
                } else
                    global.skip();
            assertTrue(found);
            assertTrue(foundEmpty);

            // Tag 1 values are read as old id, new id, then the nodes to update: b becomes b2 in a
            // and ta, so a then lists {10, b2}.
            ok(c, 98, 0, tagged(w -> { w.putDouble(1, b); w.putDouble(1, b2); w.putDouble(1, a); w.putDouble(1, ta); }));
            double[] replaced = { 10, b2 };
            Arrays.sort(replaced);
            assertArrayEquals(replaced, ids(values(c, 16, a, new byte[0], 2).get(0)));
            ok(c, 98, 0, tagged(w -> { w.putDouble(1, r); w.putDouble(1, r2); w.putDouble(1, e); }));
            assertArrayEquals(new double[] { r2 }, ids(values(c, 16, e, new byte[0], 2).get(0)));
            // After the replacement nothing in f refers to b.
            assertTrue(values(c, 97, b, tagged(w -> w.putDouble(1, f)), 1).isEmpty());
        }
    }
}
