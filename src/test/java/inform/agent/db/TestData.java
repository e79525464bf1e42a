package inform.agent.db;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata and data of the data tests: database and table nodes (a database node with no content
 * is the metabase, so the tables live in the test agent's H2 database), commits and row fetches.
 */
public class TestData {

    /** Adds a node of the type under the root and gives its id. */
    public static double node(TestClient client, int type, String name) throws Exception {
        TaggedReader r = client.request(2, 0, w -> { w.putInt32(2, type); w.putAnsi(4, name); });
        // Tag 1 of the answer is the new node's id.
        assertEquals(1, r.getNextTag());
        return r.getDouble();
    }

    /** Sets the DSL text of a node (request 573); null on success, else the error. */
    public static String dsl(TestClient client, double node, String dsl) throws Exception {
        // send gives null on failure with the text in requestError. This method inverts that, so
        // null means success.
        return client.send(573, node, dsl.getBytes(TaggedWriter.UTF8)) == null ? client.requestError : null;
    }

    /** DSL text of a table on the database with its physical name and the fields (JS objects). */
    public static String tableDsl(double database, String rawName, String fields) {
        // The region markers and const names are the text the agent looks for. The database id
        // prints as a double, so 5.0 becomes "database: 5.0".
        return "//#region TABLE FIELDS\nconst fields = [" + fields + "];\n//#endregion TABLE FIELDS\n"
                + "//#region TABLE PROPS\nconst table = { database: " + database + ", rawName: \"" + rawName
                + "\" };\n//#endregion TABLE PROPS\n";
    }

    /** A table node with its physical table. */
    public static double table(TestClient client, double database, String rawName, String fields) throws Exception {
        double id = node(client, 12, rawName);
        assertNull(dsl(client, id, tableDsl(database, rawName, fields)));
        return id;
    }

    public static byte[] tags(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        body.write(w);
        w.flush();
        return content.toByteArray();
    }

    /** Little-endian ints and doubles, as in blob ids and row-id lists. */
    public static byte[] le(Object... values) {
        // Room for 8 bytes per value, but an Integer takes only 4. The array is cut at the write
        // position, so le(1, 2.0) gives 12 bytes. Anything that is not an Integer must be a
        // Double.
        ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            if (v instanceof Integer)
                b.putInt((Integer) v);
            else
                b.putDouble((Double) v);
        }
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /** Appends a row in a commit stream: record id, then its field block (tags 4 field id, value). */
    public static void append(TaggedWriter w, double rowId, TestClient.TaggedWriterBody fields) throws Exception {
        w.putDouble(2, rowId);
        w.putRaw(202, tags(fields));
    }

    public static void modify(TaggedWriter w, double rowId, TestClient.TaggedWriterBody fields) throws Exception {
        w.putDouble(1, rowId);
        w.putRaw(202, tags(fields));
    }

    /** Runs a commit (request 32) on the database; null on success, else the error. */
    public static String commit(TestClient client, double database, TestClient.TaggedWriterBody body) throws Exception {
        return client.send(32, database, tags(body)) == null ? client.requestError : null;
    }

    /** The rows of a table (request 31) with more request tags: row id to packed field values. */
    public static Map<Double, String> rows(TestClient client, double table, TestClient.TaggedWriterBody more) throws Exception {
        // The table id goes both as the request node and under tag 5.
        return rows(client.request(31, table, w -> { w.putDouble(5, table); more.write(w); }));
    }

    public static Map<Double, String> rows(TestClient client, double table) throws Exception {
        return rows(client, table, w -> { });
    }

    /** Reads rows of tags 1 (row id) and 2 (packed values, as ANSI text to look into). */
    public static Map<Double, String> rows(TaggedReader r) throws Exception {
        Map<Double, String> rows = new LinkedHashMap<>();
        // A tag 2 before any tag 1 is keyed 0. A repeated id replaces the earlier row. The map
        // keeps answer order.
        double id = 0;
        while (r.next()) {
            if (r.getCurrentTag() == 1)
                id = r.getDouble();
            else if (r.getCurrentTag() == 2)
                rows.put(id, new String(r.getRaw(), TaggedWriter.ANSI));
            else
                r.skip();
        }
        return rows;
    }

    /** All values of one tag in a result, as ANSI strings. */
    public static List<String> strings(TaggedReader r, int tag) throws Exception {
        List<String> values = new ArrayList<>();
        while (r.next()) {
            if (r.getCurrentTag() == tag)
                values.add(r.getAnsi());
            else
                r.skip();
        }
        return values;
    }

    /**
     * Sends a request in a personal session and/or with input chunks (tags 88 and 3, then 88 and
     * 89), which TestClient.send does not do, with request ids of its own. Gives the joined
     * result, or null with the error in requestError.
     */
    public static byte[] send(TestClient client, int code, double node, byte[] content, int session, List<byte[]> chunks) throws Exception {
        // Ids start above 1,000,000 to stay apart from the ids TestClient gives. The counter is
        // static, so it is shared by all clients.
        int id = ++ownRequestId;
        // A 20-byte little-endian header: id (4), code (4), node (8), session (4).
        client.out.putRaw(1, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(code).putDouble(node).putInt(session).array());
        client.out.putRaw(3, content);
        if (chunks != null) {
            for (byte[] chunk : chunks) {
                client.out.putInt32(88, id);
                client.out.putRaw(3, chunk);
            }
            // After the last chunk, tag 88 with the id and an empty tag 89 end the input.
            client.out.putInt32(88, id);
            client.out.putEmpty(89);
        }
        client.out.flush();
        client.requestError = null;
        java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
        // Remembers the last of tags 2, 5 and 18. A following tag 3 is result data after 2 and
        // error text after 5; it is dropped after 18 or before any of them.
        int frame = 0;
        while (client.in.next()) {
            switch (client.in.getCurrentTag()) {
                case 2: case 5: case 18: frame = client.in.getCurrentTag(); break;
                case 3:
                    if (frame == 5) {
                        client.requestError = client.in.getAnsi();
                        return null;
                    }
                    if (frame == 2)
                        result.write(client.in.getRaw());
                    break;
                // Tag 4 ends a successful answer. An error returns at once, without reading up to
                // tag 4.
                case 4: return result.toByteArray();
            }
        }
        // Reached only when the stream ends before tag 4.
        throw new java.io.IOException("connection closed");
    }

    private static int ownRequestId = 1_000_000;
}
