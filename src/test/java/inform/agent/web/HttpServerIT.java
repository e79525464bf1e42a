package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestAgent;

import java.io.InputStream;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The HTTP server AgentHost starts on http.port, in web mode (Web=true).
 */
class HttpServerIT {

    @Test
    void webModeServesItsRoutesWithTheSessionCookieOfThePort() throws Exception {
        WebClient web = new WebClient();
        HttpResponse<String> robots = web.get("/robots.txt");
        assertEquals(200, robots.statusCode());
        assertEquals("User-agent: *\nDisallow: /\n", robots.body());
        // Cookies are not kept apart by port, so naming the session cookie after the port stops
        // two agents on one host from sharing a session.
        assertTrue(robots.headers().firstValue("Set-Cookie").orElse("").startsWith("JSESSIONID_" + TestAgent.httpPort + "="));

        // pages send a browser that is not logged in to the login page, the data API refuses it
        HttpResponse<String> page = web.get("/node/12?a=b");
        assertEquals(302, page.statusCode());
        // The login redirect keeps the path in $redirect and passes the original query on after
        // it.
        assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/login?$redirect=/node/12&a=b"));
        assertEquals(302, web.get("/openNode/web_ident?a=b").statusCode());
        // The data API answers 403 and does not redirect, since its callers are not browsers.
        assertEquals(403, web.get("/rq/nodeInfo?nodes=0&options=1").statusCode());
        assertEquals("{\"error\":\"NOTFOUND\"}", web.get("/async/1").body());
    }

    @Test
    void http09AndTheTaggedProtocolGetNoPage() throws Exception {
        new WebClient();
        // A request line with no HTTP version gets no bytes back, only a closed connection.
        assertEquals(0, exchange("GET /robots.txt\r\n\r\n".getBytes(StandardCharsets.US_ASCII)).length);

        // a client of the tagged protocol that knocks on the HTTP port is told the client port
        TaggedReader reply = new TaggedReader(exchange(new byte[] {(byte) 201, 6, 't', 'i', 'o'}));
        boolean told = false;
        while (reply.next())
            if (reply.getCurrentTag() == 14)
                told = reply.getInt() == TestAgent.port;
        assertTrue(told);
    }

    /** Sends the bytes on a new connection to the HTTP port and reads until it is closed. */
    private static byte[] exchange(byte[] request) throws Exception {
        try (Socket socket = new Socket("localhost", TestAgent.httpPort)) {
            // The timeout fails the test rather than hanging it if the server keeps the connection
            // open; readAllBytes reads until close.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request);
            InputStream in = socket.getInputStream();
            return in.readAllBytes();
        }
    }
}
