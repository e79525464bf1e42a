/*
 * Integration tests of reading table data from tables created in the metabase (id 2). The first
 * test writes three rows, then reads them as rows, limited and filtered sets, a single record,
 * distinct values, a blob with the client cache check, field hashes and table digests, and text
 * for a client of a newer level. The second test reads directory records by id and counts
 * references from a child table. digest and join are small helpers for the digest request and for
 * replies sent in parts.
 */
package inform.agent.db.request;

import static inform.agent.db.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

/**
 * Reading table data. The tables here name the metabase by its id 2, which has no node.
 */
class TableDataIT {

    /**
     * Field 3 DATA holds the blob. Row 1 is the only row given one.
     */
    static final String FIELDS = "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"NUM\", type:1}, {id:3, rawName:\"DATA\", type:8}";
    static final byte[] BLOB = "blob of row 1".getBytes();

    @Test
    void rowsRecordsDistinctValuesBlobsAndHashes() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = table(client, 2, "TD_ROWS", FIELDS);
            assertNull(commit(client, 2, w -> {
                w.putDouble(5, table);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "alpha"); f.putInt32(4, 2); f.putInt32(11, 7); f.putInt32(4, 3); f.putRaw(15, BLOB); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "beta"); f.putInt32(4, 2); f.putInt32(11, 7); });
                append(w, 3, f -> { f.putInt32(4, 1); f.putAnsi(13, "gamma"); f.putInt32(4, 2); f.putInt32(11, 9); });
            }));
            Map<Double, String> rows = rows(client, table);
            assertEquals(Set.of(1.0, 2.0, 3.0), rows.keySet());
            assertTrue(rows.get(1.0).contains("alpha") && rows.get(3.0).contains("gamma"));
            // Tag 23 limits the row count: 2 returns two of the three rows, and 0 returns none.
            assertEquals(2, rows(client, table, w -> w.putInt32(23, 2)).size());
            assertEquals(0, rows(client, table, w -> w.putInt32(23, 0)).size());
            // an expression filter with a range block (18): 6 < NUM < 8
            TestClient.TaggedWriterBody less = e -> { e.putInt32(1, 6); e.putRaw(202, tags(t -> t.putInt32(4, 5))); };
            // Row 3 (NUM 9) fails the upper bound, and rows 1 and 2 (NUM 7) pass both bounds.
            assertEquals(Set.of(1.0, 2.0), rows(client, table, w -> w.putRaw(46, tags(e -> {
                e.putInt32(2, 1);
                e.putInt32(3, 18);
                e.putInt32(1, 2); e.putRaw(202, tags(t -> t.putDouble(17, 6)));
                less.write(e);
                e.putInt32(1, 1); e.putRaw(202, tags(t -> { t.putInt32(12, 1); t.putInt32(13, 2); }));
                less.write(e);
                e.putInt32(1, 2); e.putRaw(202, tags(t -> t.putDouble(17, 8)));
                e.putEmpty(4);
            }))).keySet());

            // Request 30 with id 2 under tag 7 returns that one record.
            Map<Double, String> record = rows(client.request(30, 0, w -> { w.putDouble(5, table); w.putInt32(6, 1); w.putRaw(7, le(2.0)); }));
            assertEquals(Set.of(2.0), record.keySet());
            assertTrue(record.get(2.0).contains("beta"));

            TaggedReader distinct = client.request(34, table, w -> { w.putDouble(1, table); w.putInt32(2, 2); w.putInt32(9, 0); });
            assertEquals(1, distinct.getInt(3));
            // NUM holds 7 twice and 9 once, so the distinct values are 7 and 9, and nothing
            // follows them.
            assertEquals(List.of(7, 9), List.of(distinct.getInt(5), distinct.getInt(5)));
            assertFalse(distinct.next());
            TaggedReader multiple = client.request(560, 0, w -> { w.putInt32(1, 5); w.putDouble(2, table);
                w.putRaw(3, tags(d -> { d.putDouble(1, table); d.putInt32(2, 1); d.putInt32(9, 0); })); });
            // Request 560 echoes 5 under tag 1, and its tag-3 text holds all three NAME values.
            assertEquals(5, multiple.getInt(1));
            String names = new String(multiple.getRaw(3));
            assertTrue(names.contains("alpha") && names.contains("beta") && names.contains("gamma"), names);

            byte[] blobId = le(0, table, 1.0, 3);
            // Row 1, field 3 of the table identify the blob, and request 33 returns its bytes in
            // parts.
            assertArrayEquals(BLOB, join(client.send(33, table, blobId)));
            // the cached copy of the client is sent again only when its size and Adler-32 differ
            Adler32 adler = new Adler32();
            adler.update(BLOB);
            // Size and Adler-32 match the stored blob, so the reply is the single byte 1 and no
            // content.
            assertArrayEquals(new byte[] {1}, join(client.send(100, 2, tags(w -> { w.putInt32(1, BLOB.length); w.putInt32(2, (int) adler.getValue()); w.putRaw(3, blobId); }))));
            // Checksum 1 does not match, so the reply is 0 followed by the whole blob.
            byte[] changed = join(client.send(100, 2, tags(w -> { w.putInt32(1, BLOB.length); w.putInt32(2, 1); w.putRaw(3, blobId); })));
            assertEquals(0, changed[0]);
            assertArrayEquals(BLOB, Arrays.copyOfRange(changed, 1, changed.length));
            // a blob over the limit: the header mode sends its beginning
            byte[] header = join(client.send(528, 2, tags(w -> { w.putInt32(1, 1); w.putInt32(2, 1); w.putRaw(3, blobId); w.putInt32(4, 4); })));
            // A limit of 4 is below the blob's length, and the first byte of the reply is 2.
            assertEquals(2, header[0]);

            // row hashes: equal values give equal field hashes; a copy of the table has the same digest
            TaggedReader fields = client.request(546, table, w -> { w.putInt32(5, 1); w.putInt32(5, 2); w.putDouble(7, 1); w.putDouble(7, 2); });
            List<String> hashes = new ArrayList<>();
            while (fields.next())
                if (fields.getCurrentTag() == 4)
                    hashes.add(Arrays.toString(fields.getRaw()));
            // The hashes come in order: row 1 NAME, row 1 NUM, row 2 NAME, row 2 NUM. alpha and
            // beta differ, while the NUM values (7 and 7) give equal hashes.
            assertEquals(4, hashes.size());
            assertNotEquals(hashes.get(0), hashes.get(2));
            assertEquals(hashes.get(1), hashes.get(3));
            double copy = table(client, 2, "TD_COPY", FIELDS);
            assertNull(commit(client, 2, w -> {
                w.putDouble(5, copy);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "alpha"); f.putInt32(4, 2); f.putInt32(11, 7); f.putInt32(4, 3); f.putRaw(15, BLOB); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "beta"); f.putInt32(4, 2); f.putInt32(11, 7); });
                append(w, 3, f -> { f.putInt32(4, 1); f.putAnsi(13, "gamma"); f.putInt32(4, 2); f.putInt32(11, 9); });
            }));
            // Same data gives the same digest. Changing row 3's NUM from 9 to 10 in the copy makes
            // the digests differ.
            assertEquals(digest(client, table), digest(client, copy));
            assertNull(commit(client, 2, w -> { w.putDouble(5, copy); modify(w, 3, f -> { f.putInt32(4, 2); f.putInt32(11, 10); }); }));
            assertNotEquals(digest(client, table), digest(client, copy));

            // a client of level 6 gets text that cp1251 cannot hold as UTF-8, written once
            assertNull(commit(client, 2, w -> { w.putDouble(5, copy); modify(w, 3, f -> { f.putInt32(4, 1); f.putUnicode(24, "snow \u2603"); }); }));
            // Tag 78 set to 6 in the login makes the client level 6. The snowman goes in as
            // Unicode text under tag 24, and the row text must hold snow exactly once.
            try (TestClient modern = new TestClient(null, "admin", "", w -> w.putInt32(78, 6))) {
                String snow = rows(modern, copy).get(3.0);
                assertTrue(snow.contains("snow") && snow.indexOf("snow") == snow.lastIndexOf("snow"), snow);
            }
        }
    }

    @Test
    void directoryRecordsAndReferenceCounts() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double parent = table(client, 2, "TD_PARENT", "{id:1, rawName:\"NAME\", type:3, size:40}");
            double child = table(client, 2, "TD_CHILD", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"PARENT\", type:6, directory:{table:" + parent + ", field:1}}");
            assertNull(commit(client, 2, w -> {
                w.putDouble(5, parent);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "one"); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "two"); });
                w.putDouble(5, child);
                append(w, 11, f -> { f.putInt32(4, 1); f.putAnsi(13, "c1"); f.putInt32(4, 2); f.putDouble(12, 1); });
                append(w, 12, f -> { f.putInt32(4, 1); f.putAnsi(13, "c2"); f.putInt32(4, 2); f.putDouble(12, 1); });
            }));
            // Request 553 returns parent record 2 by its id under tag 1.
            Map<Double, String> records = rows(client.request(553, 0, w -> { w.putDouble(5, parent); w.putDouble(1, 2); }));
            assertEquals(Set.of(2.0), records.keySet());
            assertTrue(records.get(2.0).contains("two"));
            // more than 64 ids run in frames of 64: each missing id is reported once, rows of later frames are not
            TaggedReader frames = client.request(553, 0, w -> { w.putDouble(5, parent); w.putDouble(1, 2);
                // The request carries 66 ids (2, then 101 to 164, then 1), so it spans two frames
                // of 64.
                for (int i = 101; i <= 164; i++) w.putDouble(1, i); w.putDouble(1, 1); });
            List<Double> found = new ArrayList<>(), absent = new ArrayList<>(), missing = new ArrayList<>();
            for (int i = 101; i <= 164; i++)
                missing.add((double) i);
            while (frames.next()) {
                if (frames.getCurrentTag() == 1)
                    found.add(frames.getDouble());
                else if (frames.getCurrentTag() == 51)
                    absent.add(frames.getDouble());
                else
                    frames.skip();
            }
            absent.sort(null);
            assertEquals(List.of(2.0, 1.0), found);
            // Rows 2 and 1 come back in request order under tag 1. Each of the 64 absent ids 101
            // to 164 comes once under tag 51 and is sorted before comparing.
            assertEquals(missing, absent);
            // Children 11 and 12 both refer to parent row 1, so its count is 2. Nothing refers to
            // row 2, so its count is 0.
            assertEquals(2, client.request(543, 0, w -> { w.putDouble(1, parent); w.putDouble(2, child); w.putDouble(3, 1); }).getInt(4));
            assertEquals(0, client.request(543, 0, w -> { w.putDouble(1, parent); w.putDouble(2, child); w.putDouble(3, 2); }).getInt(4));
        }
    }

    private static String digest(TestClient client, double table) throws Exception {
        // Request 529 on a table returns its digest text under tag 1.
        return client.request(529, table, w -> { }).getAnsi(1);
    }

    private static byte[] join(List<byte[]> parts) throws Exception {
        // The null check makes a failed send fail here, not later on a missing reply. The parts
        // are then joined in order into one array.
        assertNotNull(parts);
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts)
            all.write(part);
        return all.toByteArray();
    }
}
