/*
 * Exercises FILE fields kept on the files mount point. Rows are committed either with inline bytes
 * or with the SHA-1 of a finished upload, then read back through request 522. download, longAt and
 * join read replies. The steps depend on their order: the upload must finish before a row can
 * refer to its digest, and the check and the deletion run over both stored files.
 */
package inform.agent.files;

import static inform.agent.db.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * FILE fields kept in the blob file storage (mount point "files" of agent.properties).
 */
class BlobFSIT {

    @Test
    void filesAreStoredUploadedDownloadedCheckedAndDeleted() throws Exception {
        try (TestClient client = TestClient.admin()) {
            assertTrue(strings(client.request(519, 0, w -> { }), 1).contains("files"));
            double db = node(client, 10, "BlobFsDb");
            // Type 9 with blobFileMountPoint sends DOC to the files storage, which request 519 has
            // just listed.
            double table = table(client, db, "TF_FILES", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"DOC\", type:9, blobFileMountPoint:\"files\"}");
            byte[] stored = "stored through a commit".getBytes();
            // Row 1 gets its file inline: field 2 under tag 4 and the bytes under tag 15.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); append(w, 1, f -> { f.putInt32(4, 2); f.putRaw(15, stored); }); }));
            assertArrayEquals(stored, download(client, table, 1));
            // Request 525 answers with the stored size as a little-endian long at the start of its
            // first value.
            assertEquals(stored.length, java.nio.ByteBuffer.wrap(client.send(525, 0, le(0, table, 1.0, 2)).get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong());

            // a resumable upload: nothing there yet, then two chunks, then the file is known by its digest
            byte[] uploaded = "uploaded in two chunks of a file".getBytes();
            // The text is 32 bytes long, so a block size of 16 gives exactly two blocks.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(uploaded);
            TestClient.TaggedWriterBody info = w -> { w.putLong(1, uploaded.length); w.putInt32(2, 16); w.putRaw(3, sha1); w.putInt32(4, 2); };
            // Before any upload the digest is unknown, and request 521 answers with nothing.
            assertFalse(client.request(521, table, info).next());
            // Chunks carry their offset under tag 7 and their bytes under tag 6: bytes 0 to 15,
            // then 16 to 31.
            assertNotNull(send(client, 520, table, tags(w -> { w.putLong(1, uploaded.length); w.putRaw(3, sha1); w.putInt32(4, 2); }), 0, List.of(
                    tags(w -> { w.putLong(7, 0); w.putRaw(6, Arrays.copyOf(uploaded, 16)); }),
                    tags(w -> { w.putLong(7, 16); w.putRaw(6, Arrays.copyOfRange(uploaded, 16, uploaded.length)); }))));
            TaggedReader known = client.request(521, table, info);
            // The reply lists one SHA-1 per 16-byte block under tag 5. The first digest is checked
            // here and the second is read and dropped on the next line; the size and the
            // whole-file digest come after them.
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(uploaded, 16)), known.getRaw(5));
            known.getRaw(5);
            assertEquals(uploaded.length, known.getLong());
            assertArrayEquals(sha1, known.getRaw(3));
            // the row takes the uploaded file by its digest
            assertNull(commit(client, db, w -> { w.putDouble(5, table); append(w, 2, f -> { f.putInt32(4, 2); f.putRaw(35, sha1); }); }));
            assertArrayEquals(uploaded, download(client, table, 2));
            // blocks the client already has (same SHA-1) are not sent again
            TaggedReader blocks = client.request(522, table, w -> { w.putInt32(4, 2); w.putDouble(8, 2);
                w.putInt32(2, 16); w.putRaw(5, MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(uploaded, 16))); });
            assertEquals(uploaded.length, blocks.getLong());
            // Tag 11 is 0 and the data starts at offset 16: only the second 16-byte block is sent.
            assertEquals(0, longAt(blocks, 11));
            assertEquals(16, longAt(blocks, 7));
            assertArrayEquals(Arrays.copyOfRange(uploaded, 16, uploaded.length), blocks.getRaw(10));

            assertNotNull(client.send(523, table, tags(w -> w.putEmpty(1))));
            // The check's report arrives as progress states; joined and decoded as ANSI, it must
            // give a file count of 2 and no errors.
            String check = new String(join(client.states), TaggedWriter.ANSI);
            assertTrue(check.contains("Кол-во используемых файлов: 2") && check.contains("Ошибок не обнаружено"), check);

            // Tag 3 with row 1 deletes that row, after which its file reports size 0 under tag 1.
            assertNull(commit(client, db, w -> { w.putDouble(5, table); w.putDouble(3, 1); }));
            assertEquals(0, longAt(client.request(522, table, w -> { w.putInt32(4, 2); w.putDouble(8, 1); }), 1));
        }
    }

    private static byte[] download(TestClient client, double table, double row) throws Exception {
        // With no blocks sent by the client, the reply gives the size, then offset 0 under tag 7,
        // then the whole file under tag 10.
        TaggedReader r = client.request(522, table, w -> { w.putInt32(4, 2); w.putDouble(8, row); });
        long size = r.getLong();
        assertEquals(0, longAt(r, 7));
        byte[] data = r.getRaw(10);
        assertEquals(size, data.length);
        return data;
    }

    private static long longAt(TaggedReader r, int tag) throws Exception {
        // Fails if the next tag is not the expected one, then reads its long.
        assertEquals(tag, r.getNextTag());
        return r.getLong();
    }

    private static byte[] join(List<byte[]> parts) throws Exception {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts)
            all.write(part);
        return all.toByteArray();
    }
}
