package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.Security;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the agent through AgentHost with the shipped settings on a fresh metabase, and talks to
 * it over the client port as a client does.
 */
class AgentHostIT {

    static Path dir;
    static Process agent;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("agent");
        String settings = Files.readString(Path.of("agent.properties")).replace("ClientConnectionPort=5555", "ClientConnectionPort=0");
        Files.writeString(dir.resolve("agent.properties"), settings);
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "-cp", System.getProperty("surefire.test.class.path"), AgentHost.class.getName(), "agent.properties")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
        Path log = dir.resolve("run/log/agent.log");
        Pattern bound = Pattern.compile("client port: (\\d+)");
        for (int i = 0; i < 600 && port == 0; i++) {
            assertTrue(agent.isAlive(), "agent stopped: " + Files.readString(dir.resolve("console.txt")));
            Thread.sleep(100);
            if (Files.exists(log)) {
                Matcher m = bound.matcher(Files.readString(log));
                if (m.find())
                    port = Integer.parseInt(m.group(1));
            }
        }
        assertNotEquals(0, port, "the client port was not bound");
        assertTrue(Files.readString(log).contains("MTD_TREE"), "the metabase tables were not created");
    }

    @AfterAll
    static void stop() throws Exception {
        agent.destroy();
        agent.waitFor(30, TimeUnit.SECONDS);
    }

    /** A client connection: the login exchange, then numbered requests. */
    static class Connection implements AutoCloseable {
        final Socket socket;
        final TaggedWriter out;
        final TaggedReader in;
        String error;
        int requestId;

        Connection(String user, String password) throws Exception {
            socket = new Socket("localhost", port);
            out = new TaggedWriter(socket.getOutputStream());
            in = new TaggedReader(socket.getInputStream());
            out.putSignature();
            out.putInt32(7, 10);
            out.putAnsi(20, user);
            out.putEmpty(14);
            out.putEmpty(9);
            out.flush();
            byte[] salt = null, key = null;
            while (in.next() && in.getCurrentTag() != 9) {
                switch (in.getCurrentTag()) {
                    case 22: salt = in.getRaw(); break;
                    case 24: key = in.getRaw(); break;
                    case 11: error = in.getAnsi(); return;
                }
            }
            out.putRaw(21, Security.calculateH2(Security.calculateH1(user, password, salt), key));
            out.flush();
            while (in.next() && in.getCurrentTag() != 9) {
                if (in.getCurrentTag() == 11) {
                    error = in.getAnsi();
                    return;
                }
            }
        }

        /** Sends a request and gathers its result contents: the chunks, then the result. */
        List<byte[]> request(int code, byte[] content) throws Exception {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            LittleEndianDataOutputStream h = new LittleEndianDataOutputStream(header);
            h.writeInt(++requestId);
            h.writeInt(code);
            h.writeDouble(0);
            h.writeInt(0);
            out.putRaw(1, header);
            out.putRaw(3, content);
            out.flush();
            List<byte[]> result = new ArrayList<>();
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case 3: result.add(in.getRaw()); break;
                    case 4: return result;
                    case 5: fail("request " + code + " failed");
                }
            }
            throw new AssertionError("connection closed");
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    void adminLogsInAndGetsServerInfoAndPing() throws Exception {
        try (Connection client = new Connection("admin", "")) {
            assertNull(client.error);
            List<byte[]> info = client.request(78, new byte[0]);
            TaggedReader r = new TaggedReader(info.get(0));
            assertTrue(r.next());
            assertTrue(r.getAnsi().startsWith("v 1.0.0r0"));

            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(ping);
            w.putInt32(1, 300);
            w.putInt32(2, 3);
            w.flush();
            List<byte[]> chunks = client.request(1024, ping.toByteArray());
            assertEquals(3, chunks.size());
            assertEquals(300, chunks.get(2).length);
            assertEquals((byte) 600, chunks.get(2)[0]);
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        try (Connection client = new Connection("admin", "wrong")) {
            assertNotNull(client.error);
        }
    }

    @Test
    void aThirdClientIsRefusedByTheLicenceLimit() throws Exception {
        try (Connection first = new Connection("admin", ""); Connection second = new Connection("admin", "")) {
            assertNull(first.error);
            assertNull(second.error);
            try (Connection third = new Connection("admin", "")) {
                assertNotNull(third.error);
                assertTrue(third.error.contains("количество подключений"), third.error);
            }
        }
    }
}
