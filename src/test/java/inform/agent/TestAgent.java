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
 * on a fresh metabase in a temporary folder, with a free client port, HTTP port and agent manager
 * port. launch and clientPort start more agents for the tests that need two.
 */
public class TestAgent {

    public static Path dir;
    public static int port;
    public static int httpPort;
    public static int managerPort;
    private static Process agent;

    public static synchronized void start() throws Exception {
        // Once per JVM: later calls reuse the running agent.
        if (agent != null)
            return;
        dir = Files.createTempDirectory("agent");
        // Free ports are picked before the launch and written into the settings.
        try (ServerSocket free = new ServerSocket(0)) {
            httpPort = free.getLocalPort();
        }
        try (ServerSocket free = new ServerSocket(0)) {
            managerPort = free.getLocalPort();
        }
        // the named DB configurations are a file the tests write when they need it
        agent = launch(dir, settings().replace("http.port=0", "http.port=" + httpPort)
                .replace("AgentManagerPort=0", "AgentManagerPort=" + managerPort) + "\nDBConfFileName=dbconf.properties\n");
        port = clientPort(dir, agent);
        // 0 means the agent stopped or logged no port; its console output is shown.
        assertNotEquals(0, port, "the client port was not bound: " + Files.readString(dir.resolve("console.txt")));
    }

    /** The shipped settings with a free client port and no agent manager port. */
    public static String settings() throws Exception {
        // The replacements match only these exact lines of the shipped file; port 0 lets the agent
        // take any free port and log it.
        return Files.readString(Path.of("agent.properties")).replace("ClientConnectionPort=5555", "ClientConnectionPort=0")
                .replace("AgentManagerPort=5556", "AgentManagerPort=0");
    }

    /** Starts an agent in home with these settings; it is stopped when the test JVM ends. */
    public static Process launch(Path home, String settings) throws Exception {
        Files.createDirectories(home);
        Files.writeString(home.resolve("agent.properties"), settings);
        // The class path is the one the surefire plugin sets, so launch works only under it.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "-cp", System.getProperty("surefire.test.class.path"), AgentHost.class.getName(), "agent.properties")
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
        // So an agent does not outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return p;
    }

    /** Waits for the client port of the agent started in home; 0 if it stopped or bound none. */
    public static int clientPort(Path home, Process p) throws Exception {
        Pattern bound = Pattern.compile("client port: (\\d+)");
        Path log = home.resolve("run/log/agent.log");
        // Up to 60 s, ending early if the agent process has stopped.
        for (int i = 0; i < 600 && p.isAlive(); i++) {
            // The log file may not exist yet right after the start.
            Matcher m = bound.matcher(Files.exists(log) ? Files.readString(log) : "");
            if (m.find())
                return Integer.parseInt(m.group(1));
            Thread.sleep(100);
        }
        return 0;
    }

    /** What the agent has logged so far. */
    public static String log() throws Exception {
        Path log = dir.resolve("run/log/agent.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }
}
