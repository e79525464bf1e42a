/*
 * Sets up the audit journals in five fresh metabase tables, then drives events, client logs,
 * replication imports, data filters and pivot settings through requests, and checks that each one
 * lands in its table and can be read back. The helpers build each table's DSL content, the tagged
 * journal blocks and small readers over replies. The content of node 4 and node 2 is read before
 * any change and written back in the finally block, so the journal settings return to their
 * previous state even when an assertion fails. The test ends by checking that the agent log names
 * none of the five journals.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Audit journals, saved filters and pivot settings, and record history. The journals are
 * tables of the metabase named in the content of the audit node (4) and the server node (2),
 * which the test puts back as it found them.
 */
class JournalsIT {

    /**
     * Up to six digits from the clock, appended to the folder name and to each table's raw name,
     * so repeated runs against the same database create distinct tables.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    /** A metabase table with fields {name, type} numbered from 1, the name also its column. */
    private static double table(TestClient c, double folder, String name, String... fields) throws Exception {
        // Type 12 makes the table node inside the folder; request 573 below gives it its fields.
        double table = add(c, 12, folder, name);
        StringBuilder list = new StringBuilder();
        // Steps over name/type pairs and numbers them from 1; for example
        // "USR","double","CONN","double" gives { id: 1, name: "USR", … }, { id: 2, name: "CONN", …
        // }. An odd count of strings throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2)
            list.append(i == 0 ? "" : ", ").append("{ id: ").append(i / 2 + 1).append(", name: \"").append(fields[i])
                .append("\", rawName: \"").append(fields[i]).append("\", type: \"").append(fields[i + 1]).append("\", size: 200 }");
        // Only the raw name carries the ID suffix, so the physical table is unique per run while
        // the node keeps the short name.
        ok(c, 573, table, ("//#region TABLE FIELDS\nconst fields = [" + list + "];\n//#endregion TABLE FIELDS\n"
            + "//#region TABLE PROPS\nconst table = { database: 10, kind: 0, rawName: \"" + name + ID + "\" };\n"
            + "//#endregion TABLE PROPS\n").getBytes("UTF-8"));
        return table;
    }

    /** A journal block, a marker then a stream: the table, then for each index the field of that number in the given order. */
    private static void journal(TaggedWriter w, int tag, double table, int... fieldByIndex) throws Exception {
        // The empty tag selects which journal the following 202 stream describes.
        w.putEmpty(tag);
        w.putRaw(202, tagged(j -> {
            j.putEmpty(1);
            j.putDouble(151, table);
            // Pairs of tag 5 (zero-based journal index) and tag 6 (table field number). The field
            // order need not match the table's order: for replications, index 10 maps to field 14
            // and index 13 maps to field 12.
            for (int index = 0; index < fieldByIndex.length; index++) {
                j.putInt32(5, index);
                j.putInt32(6, fieldByIndex[index]);
            }
        }));
    }

    /**
     * Request 10 reads a node's content; no chunk becomes an empty array, so restoring later
     * writes empty content instead of failing.
     */
    private static byte[] content(TestClient c, double node) throws Exception {
        List<byte[]> content = c.send(10, node, new byte[0]);
        return content.isEmpty() ? new byte[0] : content.get(0);
    }

    /**
     * Used to add blocks after the server node's existing content rather than replace it.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Returns the string of the first top-level tag 7, or null. Checked exceptions are wrapped so
     * the method can be used as a stream mapper.
     */
    private static String message(byte[] replication) {
        try {
            TaggedReader r = new TaggedReader(replication);
            while (r.next())
                if (r.getCurrentTag() == 7)
                    return r.getString();
                else
                    r.skip();
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Request 132: how many successful imports the replication journal holds for a replica id. */
    private static int count(TestClient c, double replica) throws Exception {
        return ok(c, 132, 0, tagged(w -> w.putDouble(1, replica))).getInt(1);
    }

    @Test
    void journalsRecordEventsReplicationsFiltersAndPivotSettings() throws Exception {
        try (TestClient c = TestClient.admin()) {
            // Captured before anything is changed; the finally block writes these exact bytes
            // back.
            byte[] audit = content(c, 4), server = content(c, 2);
            double f = add(c, 0, 0, "Journal " + ID);
            // Before the journals are configured, request 532 fails and the first line of its
            // error must equal this text.
            assertEquals("Журнал клиентских логов отключен", error(c, 532, 0, tagged(w -> w.putRaw(1, "e".getBytes()))));
            // Before the filter journal is configured, a filter query with an empty condition
            // still succeeds and returns one tag 5 value.
            assertEquals(1, values(c, 534, 0, tagged(w -> w.putRaw(1, new byte[0])), 5).size());
            double events = table(c, f, "JournalE", "USR", "double", "CONN", "double", "T0", "dateTime", "EVENT", "integer",
                "KIND", "integer", "NODE", "double", "INFO", "string", "T1", "dateTime", "L1", "double", "L2", "double");
            double replications = table(c, f, "JournalR", "OP", "integer", "T0", "dateTime", "T1", "dateTime", "S0", "dateTime",
                "USR", "double", "REPL", "double", "MSG", "string", "OK", "boolean", "FILEID", "double", "CHAN", "double",
                "FSIZE", "double", "FNAME", "string", "NOTE", "string", "S1", "dateTime");
            double logs = table(c, f, "JournalL", "USR", "double", "SESS", "double", "T", "dateTime", "ERR", "blob", "WARN", "blob");
            double filters = table(c, f, "JournalF", "USR", "double", "FORM", "double", "CTRL", "double", "NAME", "string",
                "BODY", "blob", "SORT", "double");
            double pivots = table(c, f, "JournalP", "TITLE", "string", "FORM", "double", "CTRL", "double", "USR", "double",
                "MTIME", "dateTime", "BODY", "blob", "SORT", "double", "DEF", "boolean");
            // Everything after the journal settings change runs inside try, so the settings are
            // restored by the finally block.
            try {
                // The audit node's content is replaced outright by three blocks: tag 1 for
                // replications, tag 3 for events and tag 4 for client logs.
                ok(c, 11, 4, tagged(w -> {
                    journal(w, 1, replications, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 13, 11, 12);
                    journal(w, 3, events, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
                    journal(w, 4, logs, 1, 2, 3, 4, 5);
                }));
                // Filters use a journal block under tag 15. Pivots give the table under tag 23 and
                // a 202 stream in which tag i holds field i for i from 1 to 8.
                ok(c, 11, 2, concat(server, tagged(w -> {
                    journal(w, 15, filters, 1, 2, 3, 4, 5, 6);
                    w.putDouble(23, pivots);
                    w.putRaw(202, tagged(p -> { for (int i = 1; i <= 8; i++) p.putInt32(i, i); }));
                })));

                double node = add(c, 14, f, "audited");
                // Auditing is not yet enabled on the node, so request 112 returns no event id
                // under tag 7.
                assertTrue(values(c, 112, node, tagged(w -> w.putInt32(3, 7)), 7).isEmpty());
                // Attribute 56 set to true enables auditing, after which the same request 112
                // yields an event id.
                ok(c, 4, node, tagged(w -> w.putBool(56, true)));
                double event = number(c, 112, node, tagged(w -> { w.putInt32(3, 7); w.putInt32(4, 1); w.putString(6, "journal"); }), 7);
                // A second request 112 that names the event id under tag 7 adds the value 1.5
                // under tag 9 to that record.
                ok(c, 112, node, tagged(w -> { w.putDouble(7, event); w.putDouble(9, 1.5); }));
                // The same request that failed at the start now succeeds, because the log journal
                // exists; it carries an error blob and a warning blob.
                ok(c, 532, 0, tagged(w -> { w.putRaw(1, "error".getBytes()); w.putRaw(2, "warning".getBytes()); }));

                // Records one replication for replica 1234, which count(c, 1234) later reports as
                // 1.
                ok(c, 119, 0, tagged(w -> { w.putInt32(1, 2); w.putDouble(6, f); w.putAnsi(7, "journal " + ID); w.putDouble(9, 1234); }));
                // Tag 1 set to true marks this import as successful; the next import omits it. The
                // counts below are 1 for 5678 and 0 for 9012, so request 132 counts only
                // successful imports.
                ok(c, 108, 0, tagged(w -> { w.putBool(1, true); w.putString(4, "journal.pex"); w.putDouble(5, 5678); }));
                ok(c, 108, 0, tagged(w -> { w.putString(4, "bad.pex"); w.putDouble(5, 9012); }));
                List<byte[]> imports = values(c, 551, 0, tagged(w -> w.putInt32(1, 3)), 202);
                // The messages are sorted before comparing, so the check does not depend on the
                // order of the records in the reply.
                assertEquals(List.of("Загрузка файла journal.pex", "Ошибка загрузки файла bad.pex"), imports.stream().map(JournalsIT::message).sorted().toList());
                assertEquals(1, count(c, 1234));
                assertEquals(1, count(c, 5678));
                assertEquals(0, count(c, 9012));
                assertEquals(2, values(c, 551, 0, tagged(w -> w.putInt32(2, 2)), 202).size());

                // One condition (form f, control 1), reused for every filter and pivot query
                // below.
                byte[] where = tagged(w -> { w.putDouble(3, f); w.putDouble(4, 1); });
                ok(c, 534, 0, tagged(w -> w.putRaw(2, tagged(d -> { d.putDouble(3, f); d.putDouble(4, 1); d.putString(5, "flt"); d.putRaw(6, "x".getBytes()); d.putDouble(7, 1); }))));
                // The first tag 4 record of the query; its tag 1 holds the saved filter's id.
                TaggedReader filter = new TaggedReader(values(c, 534, 0, tagged(w -> w.putRaw(1, where)), 4).get(0));
                double id = filter.getDouble(1);
                // Renames the filter by id (tag 7) to the name under tag 8; the query that follows
                // must find the new name.
                ok(c, 534, 0, tagged(w -> { w.putDouble(7, id); w.putString(8, "renamed"); }));
                assertTrue(new String(values(c, 534, 0, tagged(w -> w.putRaw(1, where)), 4).get(0), "UTF-8").contains("renamed"));
                // Deletes by tag 3, which holds the ids as a packed little-endian double array;
                // the query that follows is then empty.
                ok(c, 534, 0, tagged(w -> w.putRaw(3, inform.adt.LittleEndian.doubleArrayToBinary(new double[] { id }))));
                assertTrue(values(c, 534, 0, tagged(w -> w.putRaw(1, where)), 4).isEmpty());

                // Pivot settings use request 547 with the same nested layout as filters, plus tag
                // 8 set to true.
                ok(c, 547, 0, tagged(w -> w.putRaw(2, tagged(d -> { d.putDouble(3, f); d.putDouble(4, 1); d.putString(5, "pivot"); d.putRaw(6, "y".getBytes()); d.putBool(8, true); }))));
                assertTrue(new String(values(c, 547, 0, tagged(w -> w.putRaw(1, where)), 4).get(0), "UTF-8").contains("pivot"));

                String log = TestAgent.log();
                for (String journal : new String[] { "EVENTS journal", "CLIENTLOG journal", "REPLICATION journal", "DATAFILTER journal", "PIVOTCONF journal" })
                    assertFalse(log.contains(journal), journal);
            } finally {
                // Restores the audit node first and then the server node, from the bytes saved at
                // the start.
                ok(c, 11, 4, audit);
                ok(c, 11, 2, server);
            }
        }
    }
}
