package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin's client of the test agent for the scheme requests: results as one content, and the
 * helpers that build schemes.
 */
class SchemeClient implements AutoCloseable {

    private final TestClient client;
    /** The error text of the last request that failed, null if it succeeded. */
    String error;

    /** Logs in with the oldest client version that SchemeModificationRequest takes. */
    SchemeClient() throws Exception {
        this(0);
    }

    /** The same on the agent of the given client port. */
    SchemeClient(int port) throws Exception {
        // 204 is the client version; a lower one gets 502 refused, as SchemeEditIT shows with
        // TestClient.admin().
        client = new TestClient(port, "admin", "", 5, 0, 204);
        assertNull(client.error);
    }

    /** Sends a request; gives the content of its result, or null and the text in error. */
    byte[] send(int code, double nodeId, byte[] content) throws IOException {
        // The result may come in several parts; they are joined into one content.
        List<byte[]> parts = client.send(code, nodeId, content);
        // Taken on every call, so error always belongs to the last request.
        error = client.requestError;
        if (parts == null)
            return null;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] part : parts)
            result.write(part);
        return result.toByteArray();
    }

    byte[] send(int code, double nodeId, TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        body.write(w);
        // Flushed before toByteArray, or tags still buffered in the writer would be missing from
        // the content.
        w.flush();
        return send(code, nodeId, content.toByteArray());
    }

    /** Sends a request that must succeed and gives the content of its result. */
    byte[] request(int code, double nodeId, TestClient.TaggedWriterBody body) throws Exception {
        byte[] result = send(code, nodeId, body);
        assertNotNull(result, () -> "request " + code + ": " + error);
        return result;
    }

    /** Adds a node of the type under the root and gives its id. */
    double addNode(int type, String name) throws Exception {
        TaggedReader r = new TaggedReader(request(2, 0, w -> { w.putInt32(2, type); w.putAnsi(4, name); }));
        r.next();
        return r.getDouble();
    }

    /** A command of a 502 request (2 add, 3 modify, 4 delete) on an object and its shape data. */
    static void command(TaggedWriter w, int command, double id, int type, int revision, int order, byte[] params) throws Exception {
        // An object sits between tags 20 and 21 after the command tag; the order tag 36 comes
        // last, inside that pair.
        w.putEmpty(command);
        w.putEmpty(20);
        w.putDouble(22, id);
        w.putInt32(23, type);
        w.putInt32(25, revision);
        // Deletes pass null and send no shape data.
        if (params != null) {
            w.putEmpty(24);
            w.putRaw(202, params);
        }
        w.putInt32(36, order);
        w.putEmpty(21);
    }

    static PhxLayer layer(double id) {
        PhxLayer layer = new PhxLayer();
        layer.ID = id;
        // The caption "L" plus the id, e.g. "L1", is what the SVG label and the MIF layer name are
        // checked against.
        layer.setCaption("L" + (long) id);
        return layer;
    }

    /** A rectangle with its bounds, as a client computes them before it sends the shape. */
    static Rectangle rect(double id, double layerId, double left, double top, double right, double bottom) {
        Rectangle rect = new Rectangle();
        rect.ID = id;
        rect.LayerID = layerId;
        // Org is the centre and Side the size: rect(2, 1, 10, 10, 50, 30) gives SideX 40, SideY
        // 20, OrgX 30, OrgY 20.
        rect.SideX = right - left;
        rect.SideY = bottom - top;
        rect.OrgX = (left + right) / 2;
        rect.OrgY = (top + bottom) / 2;
        rect.Left = left;
        rect.Top = top;
        rect.Right = right;
        rect.Bottom = bottom;
        return rect;
    }

    /** The shapes of a scheme content in drawing order: class name and text, if any. */
    static List<String> shapes(byte[] content) throws Exception {
        Scheme scheme = SchemesManager.getScheme(0, content, null, null);
        // SortShapes is filled only by parse followed by sortObjects.
        scheme.parse(null, true);
        scheme.sortObjects();
        List<String> shapes = new ArrayList<>();
        for (SchemeObject o : scheme.SortShapes) {
            // A Paragraph is its own text; any other shape may hold embedded text, and a shape
            // with none gives a null here.
            Paragraph text = o.BG instanceof Paragraph ? (Paragraph) o.BG : o.BG.EmbeddedText;
            // A shape with no text or empty text shows only its class name.
            shapes.add(o.BG.getClass().getSimpleName() + (text == null || text.getText().isEmpty() ? "" : " " + text.getText()));
        }
        return shapes;
    }

    @Override
    public void close() throws Exception {
        client.close();
    }
}
