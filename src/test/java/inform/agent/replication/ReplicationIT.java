/*
 * Drives a running agent through TestClient requests to check metadata exchange and replication.
 * Nodes are made by addNode, which sends request 2 for the id and then request 11 through content;
 * request bodies are tagged-writer lambdas that body turns into bytes. The first test exports a
 * node's attributes with 66, overwrites its content and imports them back with 67, then provokes
 * the two refusals of a replication run. The second starts another agent in a temporary home,
 * sends nodes to it over a Net channel both by request 511 and from a server script, and polls it
 * until they arrive. The third points a channel check at a local socket that hangs up.
 */
package inform.agent.replication;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Replication and metadata exchange over the client port: the pex export and import, the
 * refusals of a replication run, and a run over a Net channel to a second agent of the test's own.
 */
class ReplicationIT {

    @Test
    void pexExportImportsANodeBack() throws Exception {
        try (TestClient client = TestClient.admin()) {
            String name = "repl" + System.nanoTime();
            // Type 47 nodes hold script text; it is written as ANSI here and read back below as
            // cp1251.
            double module = addNode(client, 47, name, out -> out.putAnsi(1, "function exported() {}"));
            // The export answer is a stream of tagged items; only the raw bytes of tag 2 are kept,
            // and if several come, the last one wins.
            TaggedReader pex = client.request(66, module, out -> { });
            byte[] attributes = null;
            while (pex.next()) {
                if (pex.getCurrentTag() == 2)
                    attributes = pex.getRaw();
            }
            assertNotNull(attributes);
            // The content changes after the export, so the check below passes only if the import
            // of 67 brings the exported text back.
            content(client, module, out -> out.putAnsi(1, "function changed() {}"));
            // The lambda can only capture an effectively final variable, hence the copy.
            byte[] exported = attributes;
            client.request(67, module, out -> out.putRaw(2, exported));
            // Request 10 answers with a list whose first element is the node's content.
            String now = new String(client.send(10, module, new byte[0]).get(0), "cp1251");
            assertTrue(now.contains("function exported() {}"), now);

            // a replication run needs its channel (53) and its replication node (22)
            assertNull(client.send(511, 0, body(out -> out.putDouble(2, module))));
            assertTrue(client.requestError.startsWith("Не задан канал репликаций"), client.requestError);
            // The receiver is a type 23 node with empty content; the channel names it under tag
            // 151, after an empty tag 29.
            double receiver = addNode(client, 23, name + "in", out -> { });
            double chanel = addNode(client, 53, name + "c", out -> {
                out.putEmpty(29);
                out.putDouble(151, receiver);
            });
            // With a channel given, the error moves on to the replication node: tag 2 names a type
            // 47 node, not a type 22 one.
            assertNull(client.send(511, 0, body(out -> { out.putDouble(1, chanel); out.putDouble(2, module); })));
            assertTrue(client.requestError.startsWith("Не найден узел настройки репликаций"), client.requestError);
        }
    }

    @Test
    void aNetChannelReplicatesANodeToASecondAgent() throws Exception {
        Path home = Files.createTempDirectory("agent2");
        // The second agent differs from the default settings only in its AgentID.
        Process second = TestAgent.launch(home, TestAgent.settings().replace("AgentID=agent1", "AgentID=agent2"));
        try {
            // clientPort gives 0 when the agent did not come up, and the next assertion turns that
            // into a failure that names the home directory.
            int port = TestAgent.clientPort(home, second);
            assertNotEquals(0, port, () -> "the second agent did not start: " + home);
            String name = "net" + System.nanoTime();
            double receiver;
            // The receiving node has to exist on the second agent before a channel can name it.
            try (TestClient remote = new TestClient(port, "admin", "")) {
                receiver = addNode(remote, 23, name + "in", out -> { });
            }
            double module, dslModule, after, synced;
            String dsl = "//#region SERVER SCRIPT\nfunction fromDsl() {}\n//#endregion SERVER SCRIPT\n";
            try (TestClient client = TestClient.admin()) {
                module = addNode(client, 47, name, out -> out.putAnsi(1, "function replicated() {}"));
                // a node with text (DSL) content asks the receiving agent for a version of at least 5.2.3022
                dslModule = client.request(2, 0, out -> { out.putInt32(2, 47); out.putAnsi(4, name + "dsl"); }).getDouble(1);
                assertNotNull(client.send(573, dslModule, dsl.getBytes("UTF-8")), client.requestError);
                // a node with binary content after the DSL one keeps its own content
                after = addNode(client, 47, name + "after", out -> out.putAnsi(1, "function after() {}"));
                // Each source of a replication node is an empty tag 1, the source id under 151 and
                // an empty tag 2.
                double repl = addNode(client, 22, name + "r", out -> {
                    out.putEmpty(1); out.putDouble(151, module); out.putEmpty(2);
                    out.putEmpty(1); out.putDouble(151, dslModule); out.putEmpty(2);
                    out.putEmpty(1); out.putDouble(151, after); out.putEmpty(2);
                });
                // Kept as a body so that the same tags serve both the check of 513 and the channel
                // node made at 92.
                TestClient.TaggedWriterBody net = out -> {
                    out.putEmpty(29);
                    out.putDouble(151, receiver);
                    out.putAnsi(10, "localhost:" + port);
                    out.putAnsi(11, "agent");
                    out.putAnsi(12, "admin");
                };
                // 513 checks the channel: it logs in to the second agent and finds the receiving node there
                assertNotNull(client.send(513, 0, body(net)), client.requestError);
                double chanel = addNode(client, 53, name + "c", net);
                // The run names the channel under tag 1 and the replication node under tag 2; a
                // null answer fails with the agent's error text.
                assertNotNull(client.send(511, 0, body(out -> { out.putDouble(1, chanel); out.putDouble(2, repl); out.putEmpty(4); })), client.requestError);
                // a script replica that sets only syncMetadata synchronises the nodes as a full replica
                synced = addNode(client, 47, name + "sync", out -> out.putAnsi(1, "function synced() {}"));
                double syncRepl = addNode(client, 22, name + "sr", out -> { out.putEmpty(1); out.putDouble(151, synced); out.putEmpty(2); });
                double script = client.request(2, 0, out -> { out.putInt32(2, 47); out.putAnsi(4, name + "script"); }).getDouble(1);
                // The channel and source ids are concatenated into the script as numbers, and run
                // returns 'ok' only after execute returns.
                String run = "function run() { var r = Replications.createReplica(); r.channelID = " + chanel + "; r.sourceID = " + syncRepl
                        + "; r.syncMetadata = true; r.execute(); return 'ok'; }";
                assertNotNull(client.send(573, script, ("//#region SERVER PROPS\nconst serverModule = MtdServer.serverModule({onExecute: 'run'});\n"
                        + "//#endregion SERVER PROPS\n//#region SERVER SCRIPT\n" + run + "\n//#endregion SERVER SCRIPT\n").getBytes("UTF-8")), client.requestError);
                // 501 executes the script node, whose SERVER PROPS region sets onExecute to run.
                assertNotNull(client.send(501, script, new byte[0]), client.requestError);
            }
            try (TestClient remote = new TestClient(port, "admin", "")) {
                // the node cache of the second agent takes the node at the updater's next reload
                for (int i = 0; i < 300 && remote.send(10, module, new byte[0]) == null; i++)
                    Thread.sleep(100);
                String content = new String(remote.send(10, module, new byte[0]).get(0), "cp1251");
                assertTrue(content.contains("function replicated() {}"), content);
                // The DSL node is read as text with 572 and decoded as UTF-8, unlike the cp1251
                // reads made with 10.
                for (int i = 0; i < 300 && remote.send(572, dslModule, new byte[0]) == null; i++)
                    Thread.sleep(100);
                String text = new String(remote.send(572, dslModule, new byte[0]).get(0), "UTF-8");
                assertTrue(text.contains("function fromDsl() {}"), text);
                for (int i = 0; i < 300 && remote.send(10, after, new byte[0]) == null; i++)
                    Thread.sleep(100);
                assertNotNull(remote.send(10, after, new byte[0]), remote.requestError);
                String afterContent = new String(remote.send(10, after, new byte[0]).get(0), "cp1251");
                assertTrue(afterContent.contains("function after() {}"), afterContent);
                for (int i = 0; i < 300 && remote.send(10, synced, new byte[0]) == null; i++)
                    Thread.sleep(100);
                assertNotNull(remote.send(10, synced, new byte[0]), remote.requestError);
            }
        } finally {
            // Because this runs in finally, the second agent is stopped even when an assertion
            // fails.
            second.destroy();
        }
    }

    @Test
    void aChannelCheckFailsWhenTheRemoteEndsTheConnection() throws Exception {
        // a remote that reads the login and closes the connection without an answer
        try (ServerSocket remote = new ServerSocket(0); TestClient client = TestClient.admin()) {
            new Thread(() -> {
                try (Socket s = remote.accept()) {
                    // Reads tagged items until tag 9 or the end of the stream and sends nothing
                    // back; the try then closes the socket.
                    for (TaggedReader in = new TaggedReader(s.getInputStream()); in.next() && in.getCurrentTag() != 9;) { }
                } catch (IOException e) { }
            }).start();
            // The 20-second timeout turns a hang into a failed test instead of a blocked one.
            client.socket.setSoTimeout(20000);
            assertNull(client.send(513, 0, body(out -> { out.putEmpty(29); out.putDouble(151, 0); out.putAnsi(10, "localhost:" + remote.getLocalPort()); out.putAnsi(11, "agent"); out.putAnsi(12, "admin"); })));
            assertTrue(client.requestError.contains("Соединение закрыто"), client.requestError);
        }
    }

    /**
     * Turns a lambda of tagged writes into the bytes of a request body; flush comes before
     * toByteArray so that the array holds every tag written.
     */
    static byte[] body(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(content);
        body.write(out);
        out.flush();
        return content.toByteArray();
    }

    /**
     * Writes a node's content with request 11 and fails the test with the agent's error text if
     * the answer is null.
     */
    static void content(TestClient client, double id, TestClient.TaggedWriterBody body) throws Exception {
        assertNotNull(client.send(11, id, body(body)), client.requestError);
    }

    /**
     * Reads the new id as the first item of the answer to request 2, then writes the content, so
     * even an empty body sends a request 11.
     */
    static double addNode(TestClient client, int type, String name, TestClient.TaggedWriterBody body) throws Exception {
        TaggedReader added = client.request(2, 0, out -> {
            out.putInt32(2, type);
            out.putAnsi(4, name);
        });
        assertTrue(added.next());
        double id = added.getDouble();
        content(client, id, body);
        return id;
    }
}
