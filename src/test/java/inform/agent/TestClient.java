package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.Security;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the test agent over the client port: the login exchange, then numbered requests.
 * The licence lets two clients be connected at once.
 */
public class TestClient implements AutoCloseable {

    public final Socket socket;
    public final TaggedWriter out;
    public final TaggedReader in;
    /** The login refusal (tag 11), null after a login. */
    public String error;
    /** The error text of the last request that failed, null if it succeeded. */
    public String requestError;
    /** The request-state frames (tag 18) of the last request. */
    public final List<byte[]> states = new ArrayList<>();
    private int requestId;

    public TestClient(String user, String password) throws Exception {
        this(0, user, password);
    }

    /**
     * A client of the agent on the given port, or of the test agent for port 0; the client
     * version (major, minor, release), if given, is sent at login.
     */
    public TestClient(int port, String user, String password, int... version) throws Exception {
        // Port 0 gives a null socket, which the constructor below turns into a connection to the
        // test agent.
        this(port != 0 ? new Socket("localhost", port) : null, user, password, version);
    }

    /** A client over this socket (a TLS one, say), or of the test agent for null. */
    public TestClient(Socket socket, String user, String password, int... version) throws Exception {
        this(socket, user, password, null, version);
    }

    /** As above, with more tags of the login request (the client level 78, say). */
    public TestClient(Socket socket, String user, String password, TaggedWriterBody login, int... version) throws Exception {
        if (socket == null) {
            // The test agent starts on the first client that needs it.
            TestAgent.start();
            socket = new Socket("localhost", TestAgent.port);
        }
        this.socket = socket;
        out = new TaggedWriter(socket.getOutputStream());
        in = new TaggedReader(socket.getInputStream());
        // The signature must come first in the stream.
        out.putSignature();
        out.putInt32(7, 10);
        out.putAnsi(20, user);
        // The version is sent only when exactly three numbers are given.
        if (version.length == 3)
            out.putRaw(71, TagVersionInfo.getBinary(version[0], version[1], version[2]));
        if (login != null)
            login.write(out);
        // Tag 9 ends each message; the reads below stop at the agent's tag 9.
        out.putEmpty(14);
        out.putEmpty(9);
        out.flush();
        byte[] salt = null, key = null;
        // First reply: the salt (22) and the key (24), or a refusal (11) that ends the login with
        // error set.
        while (in.next() && in.getCurrentTag() != 9) {
            switch (in.getCurrentTag()) {
                case 22: salt = in.getRaw(); break;
                case 24: key = in.getRaw(); break;
                case 11: error = in.getAnsi(); return;
            }
        }
        // Only the proof H2 of H1 and the agent's key goes out; the password itself stays here.
        out.putRaw(21, Security.calculateH2(Security.calculateH1(user, password, salt), key));
        out.flush();
        // Second reply: tag 9 without a tag 11 means logged in.
        while (in.next() && in.getCurrentTag() != 9) {
            if (in.getCurrentTag() == 11) {
                error = in.getAnsi();
                return;
            }
        }
    }

    /** Logs in as admin, whose password is empty on a fresh metabase. */
    public static TestClient admin() throws Exception {
        TestClient client = new TestClient("admin", "");
        assertNull(client.error);
        return client;
    }

    /**
     * Sends a request and gathers the contents of its result: the chunks, then the result; the
     * request-state frames (tag 18) go to states. A failed request gives null and leaves its text
     * in requestError.
     */
    public List<byte[]> send(int code, double nodeId, byte[] content) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        LittleEndianDataOutputStream h = new LittleEndianDataOutputStream(header);
        // Little-endian header of 20 bytes: request id (4), code (4), node id (8) and 0 (4); ids
        // rise by one per request.
        h.writeInt(++requestId);
        h.writeInt(code);
        h.writeDouble(nodeId);
        h.writeInt(0);
        // Tag 1 carries the header, tag 3 the content.
        out.putRaw(1, header);
        out.putRaw(3, content);
        out.flush();
        requestError = null;
        states.clear();
        List<byte[]> result = new ArrayList<>();
        int frame = 0;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Tags 2, 5 and 18 mark the frame kind (result chunk, error, state) for the tag 3
                // that follows.
                case 2: case 5: case 18: frame = in.getCurrentTag(); break;
                case 3:
                    if (frame == 5) {
                        requestError = in.getAnsi();
                        return null;
                    }
                    (frame == 2 ? result : states).add(in.getRaw());
                    break;
                // Tag 4 ends the response to the request.
                case 4: return result;
            }
        }
        throw new IOException("connection closed");
    }

    /** Sends a request that must succeed and gives the content of its result. */
    public TaggedReader request(int code, double nodeId, TaggedWriterBody body) throws Exception {
        // Writes the tagged body, then joins the result chunks into one reader.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        body.write(w);
        w.flush();
        List<byte[]> result = send(code, nodeId, content.toByteArray());
        assertNotNull(result, () -> "request " + code + ": " + requestError);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : result)
            all.write(part);
        return new TaggedReader(all.toByteArray());
    }

    public interface TaggedWriterBody {
        void write(TaggedWriter out) throws Exception;
    }

    /** Logs out and waits until the agent has closed the connection. */
    @Override
    public void close() throws Exception {
        try {
            // A refused login has no session to log out of.
            if (error == null) {
                out.putEmpty(12);
                out.flush();
                // Drains until the agent closes, so its slot under the licence limit is free for
                // the next client.
                while (in.next()) {
                    in.skip();
                }
            }
        } catch (IOException ignored) {
            // already closed by the agent
        } finally {
            socket.close();
        }
    }
}
