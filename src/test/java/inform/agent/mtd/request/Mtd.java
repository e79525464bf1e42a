package inform.agent.mtd.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;
import inform.agent.mtd.Security;

import java.util.ArrayList;
import java.util.List;

/** Requests shared by the metadata tree tests. */
class Mtd {

    /**
     * Builds a tagged request body. The flush comes before toByteArray so that nothing the writer
     * still holds is left out of the array.
     */
    static byte[] tagged(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        body.write(w);
        w.flush();
        return content.toByteArray();
    }

    /** Adds a node by request 2 and gives its id. */
    static double add(TestClient c, int type, double parent, String name) throws Exception {
        return c.request(2, 0, w -> { w.putInt32(2, type); w.putDouble(3, parent); w.putAnsi(4, name); }).getDouble(1);
    }

    /** Creates a user (request 537) with a password (request 106) and gives its id. */
    static double user(TestClient c, String name, String password) throws Exception {
        double id = c.request(537, 0, w -> { w.putDouble(3, 2); w.putAnsi(33, name); }).getDouble(1);
        // A fixed salt keeps the test repeatable. H1 is derived from name, password and this salt,
        // so the salt and the hash go in the same request.
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        ok(c, 106, id, tagged(w -> { w.putRaw(31, salt); w.putRaw(30, Security.calculateH1(name, password, salt)); }));
        return id;
    }

    /** Sends a request that must succeed and gives its result (and request state) as one stream. */
    static TaggedReader ok(TestClient c, int code, double node, byte[] content) throws Exception {
        List<byte[]> chunks = c.send(code, node, content);
        // The message supplier reads requestError only if the assertion fails, after send has set
        // it.
        assertNotNull(chunks, () -> "request " + code + ": " + c.requestError);
        // Request states go first and the result chunks after them, so a reader sees any state
        // tags before the result tags. values() and number() scan both.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] state : c.states)
            all.write(state);
        for (byte[] chunk : chunks)
            all.write(chunk);
        return new TaggedReader(all.toByteArray());
    }

    /** The raw values of one tag in the result of a request that must succeed. */
    static List<byte[]> values(TestClient c, int code, double node, byte[] content, int tag) throws Exception {
        TaggedReader r = ok(c, code, node, content);
        List<byte[]> values = new ArrayList<>();
        while (r.next())
            if (r.getCurrentTag() == tag)
                values.add(r.getRaw());
            else
                r.skip();
        return values;
    }

    /** The first double under a tag in the result of a request that must succeed. */
    static double number(TestClient c, int code, double node, byte[] content, int tag) throws Exception {
        List<byte[]> v = values(c, code, node, content, tag);
        assertFalse(v.isEmpty(), "no tag " + tag + " in the result of " + code);
        // Values are little-endian doubles, and only the first eight bytes are read. A value
        // shorter than eight bytes makes getDouble throw.
        return java.nio.ByteBuffer.wrap(v.get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /** The first line of the error of a request that must fail. */
    static String error(TestClient c, int code, double node, byte[] content) throws Exception {
        assertNull(c.send(code, node, content), "request " + code + " succeeded");
        // Splitting on \r?\n gives the first line whether the server ends lines with CRLF or LF.
        // An error without a line break comes back whole.
        return c.requestError.split("\r?\n")[0];
    }

    /** The parent of a node, from request 1. */
    static double parent(TestClient c, double node) throws Exception {
        return number(c, 1, node, new byte[0], 3);
    }

    /**
     * The last chunk only, decoded as UTF-8, and an empty string when there are no chunks. Unlike
     * ok(), request states are not included.
     */
    static String text(TestClient c, int code, double node, byte[] content) throws Exception {
        List<byte[]> chunks = c.send(code, node, content);
        assertNotNull(chunks, () -> "request " + code + ": " + c.requestError);
        return chunks.isEmpty() ? "" : new String(chunks.get(chunks.size() - 1), "UTF-8");
    }
}
