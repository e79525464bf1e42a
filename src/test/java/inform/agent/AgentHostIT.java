/*
 * Checks the agent's client port end to end against a running agent. Most tests use the shared
 * test agent that TestClient starts on first use. The TLS test starts a second agent of its own,
 * with a key store made by keytool, and stops it in a finally block. The login tests rely on the
 * licence letting only two clients connect at once.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The start (AgentHost), the login over the client port, server info (78) and ping (1024).
 */
class AgentHostIT {

    @Test
    void adminLogsInAndGetsServerInfoAndPing() throws Exception {
        // TestClient.admin starts the shared agent if needed, so the log checked next is that of
        // its fresh metabase.
        try (TestClient client = TestClient.admin()) {
            assertTrue(TestAgent.log().contains("TABLE CREATED [MTD_TREE]"), "the metabase tables were not created");
            // An empty body sends a request with no content.
            TaggedReader info = client.request(78, 0, out -> { });
            assertTrue(info.next());
            assertTrue(info.getAnsi().startsWith("v 5.2.3022r0"));

            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(ping);
            // The assertions below expect three chunks, the last of 300 bytes, matching the values
            // under tags 2 and 1.
            w.putInt32(1, 300);
            w.putInt32(2, 3);
            w.flush();
            // send rather than request, because the test counts the raw chunks instead of reading
            // them as one tagged stream.
            List<byte[]> chunks = client.send(1024, 0, ping.toByteArray());
            assertEquals(3, chunks.size());
            assertEquals(300, chunks.get(2).length);
            // The cast keeps the low 8 bits, so the expected first byte is 600 - 512 = 88.
            assertEquals((byte) 600, chunks.get(2)[0]);
        }
    }

    /** On an agent of its own with a key store, so that the clients of the other tests stay plain. */
    @Test
    void aTlsClientLogsInAndGetsServerInfo() throws Exception {
        Path home = Files.createTempDirectory("tls");
        Path store = home.resolve("agent.p12");
        // Makes a self-signed RSA key pair for CN=localhost in a PKCS12 store; an exit code of 0
        // means keytool succeeded.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "agent",
                "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor());
        // A distinct AgentID keeps this agent apart from the shared one; the KeyStore value is the
        // file and its password, joined by @.
        Process agent = TestAgent.launch(home, TestAgent.settings().replace("AgentID=agent1", "AgentID=tls") + "\nKeyStore=agent.p12@secret\n");
        try {
            // Returns 0 if the agent stopped before logging its port.
            int port = TestAgent.clientPort(home, agent);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, "secret".toCharArray());
            }
            // Trusting the same store lets the client accept the agent's self-signed certificate.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            // No key managers, so the client presents no certificate of its own.
            tls.init(null, trust.getTrustManagers(), null);
            try (TestClient client = new TestClient(tls.getSocketFactory().createSocket("localhost", port), "admin", "")) {
                assertNull(client.error);
                // getAnsi(1) reads tag 1 directly, without the next() call used above.
                assertTrue(client.request(78, 0, out -> { }).getAnsi(1).startsWith("v 5.2.3022r0"));
            }
        } finally {
            // Kills the extra agent even when an assertion fails.
            agent.destroy();
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // The constructor is used directly because admin() would assert a successful login.
        try (TestClient client = new TestClient("admin", "wrong")) {
            assertNotNull(client.error);
        }
    }

    @Test
    void aThirdClientIsRefusedByTheLicenceLimit() throws Exception {
        // The first two logins use up the licence, so the third must be refused.
        try (TestClient first = TestClient.admin(); TestClient second = TestClient.admin();
             TestClient third = new TestClient("admin", "")) {
            assertNotNull(third.error);
            // The refusal text must mention the number of connections.
            assertTrue(third.error.contains("количество подключений"), third.error);
        }
    }
}
