package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent of the tests: started once a test JVM through AgentHost with the shipped settings,
 * on a fresh metabase in a temporary folder, with a free client port and HTTP port.
 */
public class TestAgent {

    public static Path dir;
    public static int port;
    public static int httpPort;
    private static Process agent;

    public static synchronized void start() throws Exception {
        if (agent != null)
            return;
        dir = Files.createTempDirectory("agent");
        try (ServerSocket free = new ServerSocket(0)) {
            httpPort = free.getLocalPort();
        }
        String settings = Files.readString(Path.of("agent.properties"))
                .replace("ClientConnectionPort=5555", "ClientConnectionPort=0")
                .replace("http.port=0", "http.port=" + httpPort);
        Files.writeString(dir.resolve("agent.properties"), settings);
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "-cp", System.getProperty("surefire.test.class.path"), AgentHost.class.getName(), "agent.properties")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(agent::destroy));
        Pattern bound = Pattern.compile("client port: (\\d+)");
        for (int i = 0; i < 600 && port == 0; i++) {
            assertTrue(agent.isAlive(), "agent stopped: " + Files.readString(dir.resolve("console.txt")));
            Thread.sleep(100);
            Matcher m = bound.matcher(log());
            if (m.find())
                port = Integer.parseInt(m.group(1));
        }
        assertNotEquals(0, port, "the client port was not bound");
    }

    /** What the agent has logged so far. */
    public static String log() throws Exception {
        Path log = dir.resolve("run/log/agent.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }
}
