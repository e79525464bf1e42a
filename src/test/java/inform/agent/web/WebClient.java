package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;
import inform.agent.mtd.Security;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * A browser of the test agent's HTTP server (web mode): keeps its session cookie, follows no
 * redirects, logs in the way the login page does. Also makes the users and nodes the web tests
 * need, over the client port.
 */
public class WebClient {

    /**
     * One CookieManager per client, so each WebClient is its own session; HttpClient's default
     * redirect policy is NEVER, so 302 replies reach the caller.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /** The path of the last login's second step. */
    String lastLogin;

    public WebClient() throws Exception {
        TestAgent.start();
    }

    public static URI uri(String path) {
        return URI.create("http://localhost:" + TestAgent.httpPort + path);
    }

    /** GET with header name/value pairs. */
    public HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder rq = HttpRequest.newBuilder(uri(path));
        // Headers come in name/value pairs; an odd count throws at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2)
            rq.header(headers[i], headers[i + 1]);
        return http.send(rq.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** GET of a JSON reply with status 200, parsed. */
    public Object json(String path) throws Exception {
        HttpResponse<String> r = get(path);
        assertEquals(200, r.statusCode(), r.body());
        return JSON.parse(r.body());
    }

    /**
     * The JSON login: the salt and a one-time key for the user, then the hash of the password hash
     * with that key. Gives the reply of the second step.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> login(String user, String password) throws Exception {
        Map<String, Object> challenge = (Map<String, Object>) json("/login/json?$user=" + user);
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The salt is turned into ANSI bytes exactly as user() does when storing H1, or the hashes
        // differ.
        md.update(Security.calculateH1(user, password, ((String) challenge.get("salt")).getBytes(TaggedWriter.ANSI)));
        md.update((byte) ':');
        // The hash is MD5(H1 ':' key), where the key is the Base64-decoded "disp" of the first
        // step.
        byte[] hash = md.digest(Base64.getDecoder().decode((String) challenge.get("disp")));
        // Base64 may hold '+', '/' and '=', so the hash is URL-encoded or '+' would arrive as a
        // space.
        lastLogin = "/login/json?$user=" + user + "&$hash="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(hash), StandardCharsets.UTF_8);
        return (Map<String, Object>) json(lastLogin);
    }

    /** A new user with a password and an 8-byte salt; gives its id. */
    public static double user(TestClient admin, String name, String password, String salt) throws Exception {
        // The first field of the reply is the new user's id.
        TaggedReader r = admin.request(537, 0, w -> w.putAnsi(4, name));
        assertTrue(r.next());
        double id = r.getDouble();
        admin.request(106, id, w -> {
            // Tag 30 holds H1 built from the same salt that tag 31 stores; login() rebuilds H1
            // from that salt.
            w.putRaw(30, Security.calculateH1(name, password, salt.getBytes(TaggedWriter.ANSI)));
            w.putRaw(31, salt.getBytes(TaggedWriter.ANSI));
        });
        return id;
    }

    /** A new node under parent (0: the root) with binary content (none if null); gives its id. */
    public static double node(TestClient admin, int type, double parent, String name, byte[] content) throws Exception {
        TaggedReader r = admin.request(2, 0, w -> {
            w.putInt32(2, type);
            w.putDouble(3, parent);
            w.putAnsi(4, name);
        });
        assertTrue(r.next());
        double id = r.getDouble();
        // A null reply from send means the request failed, with the reason in requestError.
        if (content != null)
            assertNotNull(admin.send(11, id, content), () -> admin.requestError);
        return id;
    }

    /** A new node whose content is DSL text; gives its id. */
    public static double dslNode(TestClient admin, int type, double parent, String name, String dsl) throws Exception {
        // The node is made empty first, and the DSL goes in a separate request on its id.
        double id = node(admin, type, parent, name, null);
        assertNotNull(admin.send(573, id, dsl.getBytes(StandardCharsets.UTF_8)), () -> admin.requestError);
        return id;
    }

    /** Tagged content: a script (tag 1) whose function run (tag 3) handles the request. */
    public static byte[] script(String script, TestClient.TaggedWriterBody more) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        w.putAnsi(1, script);
        w.putAnsi(3, "run");
        // Extra tags are written after tags 1 and 3.
        more.write(w);
        w.flush();
        return content.toByteArray();
    }
}
