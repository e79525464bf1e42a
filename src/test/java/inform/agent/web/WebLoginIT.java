/*
 * Checks the JSON login of the login page, HTTP Digest, the server's web user and logout, each
 * against the test agent's HTTP server. The first test uses a fresh user only. The second rewrites
 * the content of node 2 with server settings and writes the saved content back in a finally block,
 * so the later tests see the settings as before.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Web logins (the JSON login of the login page, HTTP Digest, the server's web user) and
 * logout.
 */
class WebLoginIT {

    @Test
    void jsonLoginChecksTheSaltedHashWithAOneTimeKey() throws Exception {
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_login", "secret", "salt0001");
        }
        WebClient web = new WebClient();
        // the login page: a form that goes on to the redirect with the page's other parameters
        String page = web.get("/login?$redirect=/node/12&a=b").body();
        // The form posts to the redirect target and carries the page's other query parameter a=b
        // as a hidden input.
        assertTrue(page.contains("<title>agent</title>") && page.contains("<form id=\"login\" method='get' action='/node/12'>")
                && page.contains("<input type='hidden' name='a' value='b'/>"), page);
        assertEquals("Пользователь не найден", ((Map<?, ?>) web.json("/login/json?$user=web_nobody")).get("error"));
        assertEquals("Неверный пароль", web.login("web_login", "wrong").get("error"));
        // admin logs in with an empty password, which is refused here and accepted once the server
        // settings below allow it.
        assertEquals("Пустые пароли запрещены", web.login("admin", "").get("error"));

        Map<String, Object> user = web.login("web_login", "secret");
        assertEquals("web_login", user.get("name"));
        assertEquals(false, user.get("anonymous"));
        // The session cookie from the login lets the request through; after logout the same
        // request gets 302.
        assertEquals(200, web.get("/?nodes").statusCode());
        // the key is gone with its login: the same hash again is refused
        assertEquals("Неверный пароль", ((Map<?, ?>) web.json(web.lastLogin)).get("error"));

        assertEquals("{\"anonymous\":true}", web.get("/logout/json").body());
        assertEquals(302, web.get("/?nodes").statusCode());
    }

    @Test
    void serverSettingsAskForDigestOrLetTheWebUserIn() throws Exception {
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_digest", "secret", "realm001");
            // The web user has an empty password and is later named in the server settings as the
            // user anonymous sessions get.
            double anonymousId = WebClient.user(admin, "web_anonymous", "", "anon0001");
            // Request 10 on node 2 reads the current settings so the finally block can restore
            // them, since setServer replaces the whole content.
            byte[] saved = admin.send(10, 2, new byte[0]).get(0);
            try {
                setServer(admin, w -> {
                    // The realm is the same string as web_digest's salt.
                    w.putString(24, "realm001");
                    w.putBool(31, true);
                });
                WebClient web = new WebClient();
                HttpResponse<String> r = web.get("/?nodes");
                assertEquals(401, r.statusCode());
                // The wrong password answers the first challenge and gets a new 401; the right
                // password then answers the challenge of that second reply.
                r = web.get("/?nodes", "Authorization", digest(r, "web_digest", "wrong", "/?nodes"));
                assertEquals(401, r.statusCode());
                assertEquals(200, web.get("/?nodes", "Authorization", digest(r, "web_digest", "secret", "/?nodes")).statusCode());
                // empty passwords allowed
                assertEquals("admin", new WebClient().login("admin", "").get("name"));

                // This content replaces the previous settings as a whole; the 12 given here is the
                // node the start page redirect is checked against below.
                setServer(admin, w -> {
                    w.putEmpty(21);
                    w.putDouble(151, anonymousId);
                    w.putEmpty(28);
                    w.putDouble(151, 12);
                });
                WebClient anonymous = new WebClient();
                assertEquals(200, anonymous.get("/?nodes").statusCode());
                // the server's start page
                assertTrue(anonymous.get("/").headers().firstValue("Location").orElse("").endsWith("/node/12"));
                // an anonymous session gets no other node than those open to anonymous users
                assertEquals(302, anonymous.get("/node/12").statusCode());
                assertFalse(TestAgent.log().contains("IllegalStateException: Committed"), "the refusal was sent twice");
                // With an anonymous session, logout reports the web user given in the settings.
                Map<?, ?> who = (Map<?, ?>) anonymous.json("/logout/json");
                assertEquals("web_anonymous", who.get("name"));
                assertEquals(true, who.get("anonymous"));
            } finally {
                assertNotNull(admin.send(11, 2, saved));
            }
        }
    }

    /**
     * Writes the given tags as the whole content of node 2 with request 11, so any setting not
     * written is dropped.
     */
    private static void setServer(TestClient admin, TestClient.TaggedWriterBody settings) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        settings.write(w);
        w.flush();
        assertNotNull(admin.send(11, 2, content.toByteArray()), () -> admin.requestError);
    }

    /** The Authorization header answering the Digest challenge of r (qop auth, RFC 2617). */
    private static String digest(HttpResponse<String> r, String user, String password, String uri) throws Exception {
        // Takes realm and nonce from the WWW-Authenticate header and fails the test unless both
        // are present in a Digest challenge.
        String challenge = r.headers().firstValue("WWW-Authenticate").orElse("");
        Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
        Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(challenge);
        assertTrue(challenge.startsWith("Digest") && realm.find() && nonce.find(), challenge);
        String ha1 = md5(user + ":" + realm.group(1) + ":" + password);
        // response = md5(HA1:nonce:nc:cnonce:qop:HA2), where HA2 = md5("GET:" + uri); nc and
        // cnonce are fixed, which works because each call answers a new challenge.
        String response = md5(ha1 + ":" + nonce.group(1) + ":00000001:0a4f113b:auth:" + md5("GET:" + uri));
        return "Digest username=\"" + user + "\", realm=\"" + realm.group(1) + "\", nonce=\"" + nonce.group(1)
                + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\"" + response + "\"";
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(TaggedWriter.ANSI));
        // The positive BigInteger keeps the sign bit from making the value negative, and %032x
        // pads it back to 32 hex digits; a digest starting with byte 0x05 prints as "05..." rather
        // than "5...".
        return String.format("%032x", new BigInteger(1, d));
    }
}
