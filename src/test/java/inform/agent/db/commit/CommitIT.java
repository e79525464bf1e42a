/*
 * Integration tests that drive a running server through an admin TestClient. Each test makes its
 * own database node and tables with the TestData helpers, writes rows with commit requests built
 * as tagged streams, and reads them back with rows() to check what was stored. The tests cover
 * all-or-nothing commits, write-protection labels, reference checks on delete, commit and rollback
 * in a personal session, and table scripts and text extraction during a commit. commit() gives
 * null on success and the server's error text on failure, so assertNull means the write was
 * accepted.
 */
package inform.agent.db.commit;

import static inform.agent.db.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Writing data (request 32) and transactions; table scripts and text extraction on
 * commit.
 */
class CommitIT {

    /**
     * Field 1 NAME (size 40) and field 2 NUM. Tests that need more fields append further
     * definitions after a leading comma.
     */
    static final String FIELDS = "{id:1, rawName:\"NAME\", type:3, size:40, name:\"NAME\"}, {id:2, rawName:\"NUM\", type:1}";

    @Test
    void commitAppendsModifiesAndDeletesAllOrNothing() throws Exception {
        // In each append body, a field is named by its id under tag 4 and its value follows: NAME
        // as text under tag 13, NUM as an int under tag 11.
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "CommitDb");
            double table = table(client, db, "TC_ROWS", FIELDS);
            assertNull(commit(client, db, w -> {
                w.putDouble(5, table);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "alpha"); f.putInt32(4, 2); f.putInt32(11, 7); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "beta"); f.putInt32(4, 2); f.putInt32(11, 8); });
            }));
            // The second commit changes row 1's NAME to gamma and deletes row 2 through tag 3, so
            // only row 1 is left.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); modify(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "gamma"); }); w.putDouble(3, 2); }));
            Map<Double, String> rows = rows(client, table);
            assertEquals(Set.of(1.0), rows.keySet());
            assertTrue(rows.get(1.0).contains("gamma"));

            // the second row names no field of the table: the first one is not written either
            String error = commit(client, db, w -> {
                w.putDouble(5, table);
                append(w, 3, f -> { f.putInt32(4, 1); f.putAnsi(13, "delta"); });
                // Field 9 is not one of the table's fields, so the whole commit fails and row 3
                // from the same request is not stored either.
                append(w, 4, f -> { f.putInt32(4, 9); f.putAnsi(13, "epsilon"); });
            });
            assertTrue(error.startsWith("Поле не найдено"), error);
            assertEquals(Set.of(1.0), rows(client, table).keySet());

            // generated values: the next maximum of NUM, and a user id refused for a string field
            TaggedReader generated = client.request(96, table, w -> { w.putInt32(1, 1); w.putInt32(2, 2); w.putInt32(1, 4); w.putInt32(2, 1); });
            // The reply gives each requested field's id under tag 2, then a value under tag 50 or
            // an error under tag 51. After row 2 (NUM 8) was deleted, NUM holds only row 1's 7, so
            // the next maximum is 7 + 1 = 8. Field 1 holds text, so a user id is refused for it.
            assertEquals(2, generated.getInt(2));
            assertEquals(8.0, generated.getDouble(50));
            assertEquals(1, generated.getInt(2));
            assertTrue(generated.getAnsi(51).startsWith("Неверный тип поля"));
        }
    }

    @Test
    void multipleWriteProtectionRefusesAStaleLabel() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "CommitDb5");
            // VER (field 3) has multipleWriteProtection, and row 1 is created with VER 1.
            double table = table(client, db, "TC_LABELED", FIELDS + ", {id:3, rawName:\"VER\", type:1, multipleWriteProtection:2}");
            assertNull(commit(client, db, w -> { w.putDouble(5, table); append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "first"); f.putInt32(4, 3); f.putInt32(11, 1); }); }));
            // This modify presents label 1 under tag 26 and 2 under tag 27 and is accepted, so the
            // row's label is no longer 1.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); modify(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "second");
                f.putInt32(4, 3); f.putDouble(26, 1); f.putDouble(27, 2); }); }));
            // another writer still holding label 1
            String error = commit(client, db, w -> { w.putDouble(5, table); modify(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "stale");
                f.putInt32(4, 3); f.putDouble(26, 1); f.putDouble(27, 3); }); });
            // The stale writer presents label 1 again under tag 26, and the server refuses the
            // change as a parallel modification.
            assertTrue(error.contains("Параллельное изменение данных"), error);
            // A modify that gives no label for VER at all is refused for the missing initial label
            // value.
            error = commit(client, db, w -> { w.putDouble(5, table); modify(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "unlabeled"); }); });
            assertTrue(error.contains("Отсутсвует начальное значение метки"), error);
            // Neither refused write touched row 1, so it still holds the text from the accepted
            // modify.
            assertTrue(rows(client, table).get(1.0).contains("second"));
        }
    }

    @Test
    void referencesGuardDeletes() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "CommitDb2");
            double parent = table(client, db, "TC_PARENT", "{id:1, rawName:\"NAME\", type:3, size:40}");
            // PARENT refers to field 1 of TC_PARENT, and EDITOR gets its value from a user
            // generator. Child row 12 below points at parent 99, which does not exist, yet the
            // commit still succeeds.
            double child = table(client, db, "TC_CHILD", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"PARENT\", type:6, directory:{table:" + parent + ", field:1}}, {id:3, rawName:\"EDITOR\", type:2, valueGenerator:{type:'user'}}");
            assertNull(commit(client, db, w -> {
                w.putDouble(5, parent);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "one"); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "two"); });
                w.putDouble(5, child);
                append(w, 11, f -> { f.putInt32(4, 2); f.putDouble(12, 1); });
                append(w, 12, f -> { f.putInt32(4, 2); f.putDouble(12, 99); });
            }));
            // row 2 may go, row 1 is referred to by child 11
            TaggedReader check = client.request(35, 0, w -> { w.putDouble(1, parent); w.putRaw(2, le(2.0, 1.0)); w.putAnsi(6, "row in use"); });
            // Request 35 checks parent rows 2 and 1 with a message text. Row 1 comes back under
            // tag 4 as referred to, with a description that names TC_PARENT. The message is echoed
            // under tag 5, and tag 3 holds only row 2, the one that may be deleted.
            assertEquals(1.0, check.getDouble(4));
            assertTrue(check.getAnsi(7).contains("на запись 1 из таблицы TC_PARENT"));
            assertEquals("row in use", check.getAnsi(5));
            assertArrayEquals(le(2.0), check.getRaw(3));
            // A plain delete (tag 3) of a referenced row fails, and the error lists the blocking
            // ids in brackets.
            String error = commit(client, db, w -> { w.putDouble(5, parent); w.putDouble(3, 1); });
            assertTrue(error.startsWith("Среди удаляемой информации имеются записи [1]"), error);
            // child 12 refers to a parent that does not exist
            TaggedReader constraints = client.request(133, child, w -> { });
            // Request 133 reports one broken reference, in child row 12.
            assertEquals(1, constraints.getInt(1));
            assertEquals(12.0, constraints.getDouble(2));

            // the references to row 1 move to row 2, after which row 1 may go
            assertEquals(1, client.request(544, 0, w -> { w.putDouble(1, parent); w.putDouble(2, child); w.putDouble(3, 1); w.putDouble(5, 2); }).getInt(4));
            // Request 544 moved child 11, the only reference to row 1, to row 2, so it answered 1
            // under tag 4 and row 1 can now be deleted.
            assertNull(commit(client, db, w -> { w.putDouble(5, parent); w.putDouble(3, 1); }));
            assertEquals(Set.of(2.0), rows(client, parent).keySet());

            // a relation update (tag 20: table, field, type; new value, old value) moves them on to
            // row 3, with the user generated for the child's EDITOR
            assertNull(commit(client, db, w -> { w.putDouble(5, parent); append(w, 3, f -> { f.putInt32(4, 1); f.putAnsi(13, "three"); });
                // Parent row 3 is appended earlier in the same commit, so the relation update can
                // point child references from 2 to 3.
                w.putDouble(5, child); w.putRaw(20, le(child, 2, 6)); w.putDouble(12, 3); w.putDouble(12, 2); }));
            // Child 11 now refers to row 3, so deleting row 3 is refused with its id in brackets.
            error = commit(client, db, w -> { w.putDouble(5, parent); w.putDouble(3, 3); });
            assertTrue(error.startsWith("Среди удаляемой информации имеются записи [3]"), error);
        }
    }

    @Test
    void personalSessionCommitsAndRollsBack() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "CommitDb3");
            double table = table(client, db, "TC_SESSION", FIELDS);
            // Request 24 on the table opens a personal session. The id it returns under tag 1 is
            // passed with every later send that belongs to the session.
            TaggedReader created = client.request(24, table, w -> { });
            int session = created.getInt(1);
            // a links lookup that fails, or rows of a database that cannot be reached, leave the
            // session to the next request
            double away = node(client, 10, "CommitAway");
            // The away database's connection text points at a host that cannot be reached, so
            // reading its tables must fail.
            assertNotNull(client.send(11, away, tags(w -> { w.putInt32(1, 8); w.putAnsi(4, "//elsewhere:5432/x"); w.putEmpty(9); })));
            double awayTable = table(client, away, "TC_AWAY", FIELDS);
            // Later reads on the socket wait at most 30 seconds before timing out, which covers
            // the failed connection attempt below.
            client.socket.setSoTimeout(30_000);
            assertNull(send(client, 45, db, new byte[0], session, null));
            assertNull(send(client, 31, awayTable, tags(w -> w.putDouble(5, awayTable)), session, null));
            // Request 45 and the read of the unreachable table both failed, yet a read in the same
            // session still succeeds, so those failures did not end the session.
            assertNotNull(send(client, 31, table, tags(w -> w.putDouble(5, table)), session, null), () -> client.requestError);
            byte[] row = tags(w -> { w.putDouble(5, table); append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "pending"); }); });
            assertNotNull(send(client, 32, db, row, session, null));
            // The row was written inside the session only, so a read outside it sees no rows.
            assertEquals(Set.of(), rows(client, table).keySet());
            assertEquals(Set.of(1.0), rows(new TaggedReader(send(client, 31, table, tags(w -> w.putDouble(5, table)), session, null))).keySet());
            // Request 52 discards the session's pending write, and a read in the session then sees
            // no rows again.
            assertNotNull(send(client, 52, 0, new byte[0], session, null));
            assertEquals(Set.of(), rows(new TaggedReader(send(client, 31, table, tags(w -> w.putDouble(5, table)), session, null))).keySet());

            assertNotNull(send(client, 32, db, row, session, null));
            assertNotNull(send(client, 51, 0, new byte[0], session, null));
            // After the same row is written again, requests 51 and 25 end the session with the
            // write kept, so the row is visible outside the session.
            assertNotNull(send(client, 25, 0, new byte[0], session, null));
            assertEquals(Set.of(1.0), rows(client, table).keySet());
            // the metabase id 2 has no database node to open a session on
            assertNull(client.send(24, 2, new byte[0]));
            // The error names node type 6 for id 2, the metabase, which has no database node.
            assertTrue(client.requestError.startsWith("Неверный тип:6 узла 2"), client.requestError);
        }
    }

    @Test
    void tableScriptsAndTextExtractionRunOnCommit() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "CommitDb4");
            double table = table(client, db, "TC_SCRIPTED", FIELDS + ", {id:3, rawName:\"DOC\", type:8, blobTextExtraction:[4]}, {id:4, rawName:\"TXT\", type:3, size:10}");
            // a server-side table on it whose onAppend refuses the name 'bad'
            double scripted = node(client, 48, "TC_SCRIPTED_SS");
            // The script text goes under tag 1, the base table under tag 151 and the event name
            // under tag 9.
            assertNotNull(client.send(11, scripted, tags(w -> {
                w.putAnsi(1, "function onAppend() { if (table.NAME.value == 'bad') throw new Error('refused by onAppend'); }");
                w.putEmpty(6);
                w.putDouble(151, table);
                w.putAnsi(9, "onAppend");
            })));
            // The commit is addressed to the server-side table, not to its base table, so onAppend
            // runs and its thrown error becomes the commit error.
            String error = commit(client, db, w -> { w.putDouble(5, scripted); append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "bad"); }); });
            assertTrue(error.contains("refused by onAppend"), error);
            // the text of the document goes into TXT, cut to its size
            assertNull(commit(client, db, w -> { w.putDouble(5, scripted); append(w, 2, f -> {
                // The HTML holds the 11-character text Hello world. TXT has size 10, so the stored
                // text is cut to Hello worl.
                f.putInt32(4, 1); f.putAnsi(13, "good"); f.putInt32(4, 3); f.putRaw(15, "<html><body><p>Hello world</p></body></html>".getBytes()); }); }));
            Map<Double, String> rows = rows(client, table);
            assertEquals(Set.of(2.0), rows.keySet());
            assertTrue(rows.get(2.0).contains("Hello worl") && !rows.get(2.0).contains("Hello world"), rows.get(2.0));
            // Changing only DOC refills TXT from the new content.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); modify(w, 2, f -> { f.putInt32(4, 3); f.putRaw(15, "plain text".getBytes()); }); }));
            assertTrue(rows(client, table).get(2.0).contains("plain text"));
            // An empty tag 10 for DOC clears it, and TXT loses the extracted text with it.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); modify(w, 2, f -> { f.putInt32(4, 3); f.putEmpty(10); }); }));
            assertFalse(rows(client, table).get(2.0).contains("plain"));
        }
    }
}
