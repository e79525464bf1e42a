/*
 * Each test starts its own agent process from the shipped settings plus a few extra lines. It then
 * checks the outcome in that agent's log. Backup mode must write a zip of the metabase and exit.
 * It must also refuse a metabase locked by the running shared agent, and a backup name without a
 * scheme. Embedded mode must drop an idle client after its disconnect time.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * Start-up modes and the idle disconnect, each on an agent of its own started through
 * AgentHost with the shipped settings and the given ones.
 */
class StartModesIT {

    @Test
    void backupModeCopiesTheMetabaseAndStops() throws Exception {
        Path dir = Files.createTempDirectory("backup");
        Path backup = dir.resolve("backup.zip");
        Process agent = start(dir, "BackupMode=true\nBackupFileName=file:" + backup);
        // The agent must exit by itself within 60 s, with exit value 1.
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, agent.exitValue());
        assertTrue(log(dir).contains("backup is complete"), log(dir));
        try (ZipFile zip = new ZipFile(backup.toFile())) {
            // The zip must hold the metabase file.
            assertNotNull(zip.getEntry("metabase.mv.db"));
        }

        // a name without a scheme, and the metabase of the running test agent (locked): no backup
        TestAgent.start();
        Path locked = Files.createTempDirectory("backup");
        // mount.data points this agent at the shared agent's database folder.
        agent = start(locked, "BackupMode=true\nBackupFileName=file:" + locked.resolve("backup.zip")
                + "\nmount.data=" + TestAgent.dir.resolve("run/db"));
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log(locked).contains("Backup aborted! Database file is locked."), log(locked));
        // A refused backup must leave no zip behind.
        assertFalse(Files.exists(locked.resolve("backup.zip")));
        Path relative = Files.createTempDirectory("backup");
        // "backup.zip" has no "file:" scheme, so the name is refused.
        agent = start(relative, "BackupMode=true\nBackupFileName=backup.zip");
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log(relative).contains("File name is not correct!"));
        assertFalse(Files.exists(relative.resolve("backup.zip")));
    }

    @Test
    void embeddedAgentDisconnectsAnIdleClient() throws Exception {
        // The shared agent must be running before the embedded agent starts.
        TestAgent.start();
        Path dir = Files.createTempDirectory("embedded");
        Process agent = start(dir, "EmbeddedMode=true\nautoDisconnectTime=1\n"
                + "MetabaseDB=./run/db/metabase;NON_KEYWORDS=KEY;DB_CLOSE_ON_EXIT=FALSE");
        // Waits up to 600 times at 100 ms, about 60 s, for the log to show embedded mode.
        for (int i = 0; i < 600 && !log(dir).contains("EmbeddedMode"); i++)
            Thread.sleep(100);
        String log = log(dir);
        assertTrue(log.contains("EmbeddedMode"), log);
        // (?s) lets the match span lines, so the port is taken from anywhere in the log.
        int port = Integer.parseInt(log.replaceAll("(?s).*client port: (\\d+).*", "$1"));
        try (TestClient client = new TestClient(port, "admin", "")) {
            assertNull(client.error);
            // 100 s bounds the wait; the checks below expect the drop no sooner than 55 s after
            // login.
            client.socket.setSoTimeout(100_000);
            long start = System.currentTimeMillis();
            boolean killed = false;
            try {
                // Reads frames until the agent closes the stream, noting whether a frame with tag
                // 72 arrived.
                while (client.in.next())
                    killed |= client.in.getCurrentTag() == 72;
            } catch (SocketTimeoutException e) {
                // A timeout means the agent never dropped the client.
                fail("the idle client was not disconnected");
            } catch (IOException closed) {
                // closed by the agent
            }
            // The idle client must stay connected for at least 55 s.
            assertTrue(System.currentTimeMillis() - start >= 55_000);
            assertTrue(killed);
            assertTrue(log(dir).contains("logout admin"), log(dir));
        } finally {
            agent.destroy();
            // Waits for the agent to end so its files are free.
            agent.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** Starts AgentHost in dir with TestAgent's settings (any free client port, no HTTP), and more. */
    private static Process start(Path dir, String settings) throws Exception {
        // The extra lines come last, after the shipped settings.
        return TestAgent.launch(dir, TestAgent.settings() + "\n" + settings + "\n");
    }

    private static String log(Path dir) throws IOException {
        // Empty until the agent has written its log.
        Path log = dir.resolve("run/log/agent.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }
}
