package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;
import inform.agent.mtd.Security;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin's client of the test agent for the scheme requests. Unlike TestClient it logs in with a
 * client version (5.0.204, the oldest SchemeModificationRequest takes) and gives only the
 * content of a result, without the request-state frames that come before it.
 */
class SchemeClient implements AutoCloseable {

    private final Socket socket;
    private final TaggedWriter out;
    private final TaggedReader in;
    private int requestId;
    /** The error text of the last request that failed, null if it succeeded. */
    String error;

    SchemeClient() throws Exception {
        TestAgent.start();
        socket = new Socket("localhost", TestAgent.port);
        out = new TaggedWriter(socket.getOutputStream());
        in = new TaggedReader(socket.getInputStream());
        out.putSignature();
        out.putInt32(7, 10);
        out.putAnsi(20, "admin");
        out.putRaw(71, TagVersionInfo.getBinary(5, 0, 204));
        out.putEmpty(14);
        out.putEmpty(9);
        out.flush();
        byte[] salt = null, key = null;
        while (in.next() && in.getCurrentTag() != 9) {
            assertNotEquals(11, in.getCurrentTag(), "login refused");
            if (in.getCurrentTag() == 22)
                salt = in.getRaw();
            else if (in.getCurrentTag() == 24)
                key = in.getRaw();
        }
        out.putRaw(21, Security.calculateH2(Security.calculateH1("admin", "", salt), key));
        out.flush();
        while (in.next() && in.getCurrentTag() != 9)
            assertNotEquals(11, in.getCurrentTag(), "login refused");
    }

    /** Sends a request; gives the content of its result, or null and the text in error. */
    byte[] send(int code, double nodeId, byte[] content) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        LittleEndianDataOutputStream h = new LittleEndianDataOutputStream(header);
        h.writeInt(++requestId);
        h.writeInt(code);
        h.writeDouble(nodeId);
        h.writeInt(0);
        out.putRaw(1, header);
        out.putRaw(3, content);
        out.flush();
        error = null;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int frame = 0;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 2: case 5: case 18: frame = in.getCurrentTag(); break; // result, error, state
                case 3:
                    if (frame == 5) {
                        error = in.getAnsi();
                        return null;
                    }
                    byte[] part = in.getRaw();
                    if (frame == 2)
                        result.write(part);
                    break;
                case 4: return result.toByteArray();
            }
        }
        throw new IOException("connection closed");
    }

    byte[] send(int code, double nodeId, TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        body.write(w);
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
        w.putEmpty(command);
        w.putEmpty(20);
        w.putDouble(22, id);
        w.putInt32(23, type);
        w.putInt32(25, revision);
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
        layer.setCaption("L" + (long) id);
        return layer;
    }

    /** A rectangle with its bounds, as a client computes them before it sends the shape. */
    static Rectangle rect(double id, double layerId, double left, double top, double right, double bottom) {
        Rectangle rect = new Rectangle();
        rect.ID = id;
        rect.LayerID = layerId;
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
        scheme.parse(null, true);
        scheme.sortObjects();
        List<String> shapes = new ArrayList<>();
        for (SchemeObject o : scheme.SortShapes) {
            Paragraph text = o.BG instanceof Paragraph ? (Paragraph) o.BG : o.BG.EmbeddedText;
            shapes.add(o.BG.getClass().getSimpleName() + (text == null || text.getText().isEmpty() ? "" : " " + text.getText()));
        }
        return shapes;
    }

    @Override
    public void close() throws Exception {
        try {
            out.putEmpty(12);
            out.flush();
            while (in.next())
                in.skip();
        } catch (IOException ignored) {
            // already closed by the agent
        } finally {
            socket.close();
        }
    }
}
