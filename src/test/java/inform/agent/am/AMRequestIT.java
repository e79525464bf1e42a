/*
 * Drives the agent's manager port with raw packets. execute starts the test agent on first use,
 * opens one shared socket, writes a little-endian header plus optional tagged content, and reads
 * back a length-prefixed answer. console wraps execute for console commands and returns the echoed
 * text. Every test goes through that one connection, in whatever order the tests run, and close
 * shuts it after all of them. Each answer must be read whole, or the next request would read
 * leftover bytes.
 */
package inform.agent.am;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Agent-manager requests asked of the test agent through its manager port (AgentHost), as
 * the manager asks them: all over one connection.
 */
class AMRequestIT {

    /**
     * Opened by the first execute call and shared by every test. An answer not read to its end
     * would be taken by the next request as its own.
     */
    private static Socket link;

    @Test
    void clientsListedAndKilled() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // The loop pairs each client id with the name and user id read most recently, so it
            // expects those two tags before the id inside a client's block.
            TaggedReader info = new TaggedReader(execute(AMProtocol.ARQ_GET_INFO, null));
            String name = null, blockName = null;
            double userId = 0, blockUserId = 0;
            int clientId = 0;
            // client ids grow: the highest is this client's (web users' blocks have none)
            while (info.next()) {
                if (info.getCurrentTag() == AMProtocol.TAG_AI_CLIENT_NAME)
                    blockName = info.getAnsi();
                else if (info.getCurrentTag() == AMProtocol.TAG_AI_CLIENT_USER_ID)
                    blockUserId = info.getDouble();
                else if (info.getCurrentTag() == AMProtocol.TAG_AI_CLIENT_CLIENT_ID) {
                    int id = info.getInt();
                    // E.g. ids 3 then 5: the block with 5 wins and its name and user id are kept,
                    // while a later block with a smaller id changes nothing.
                    if (id > clientId) {
                        clientId = id;
                        name = blockName;
                        userId = blockUserId;
                    }
                }
            }
            assertEquals("admin", name);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(content);
            // The kill request names the connection by both the user id and the client id taken
            // from the info reply; an empty answer means success.
            w.putDouble(AMProtocol.TAG_AI_CLIENT_USER_ID, userId);
            w.putInt32(AMProtocol.TAG_AI_CLIENT_CLIENT_ID, clientId);
            w.flush();
            assertEquals(0, execute(AMProtocol.ARQ_KILL_CLIENT_CONNECTION, content.toByteArray()).length);
            // If the agent never closes this client's socket, read times out after 20 seconds and
            // the test fails instead of hanging.
            client.socket.setSoTimeout(20000);
            InputStream in = client.socket.getInputStream();
            // Reaching end of stream shows that the agent closed the killed connection; any bytes
            // it sent first are drained and ignored.
            while (in.read() != -1) {
                // what the agent sent before it closed the connection
            }
        }
    }

    @Test
    void consoleCommands() throws Exception {
        assertTrue(console("?").contains("srqm.count=count"));
        // The current value is kept so that the last line of the setting checks can put it back on
        // the shared agent.
        String count = console("srqm.count");
        assertEquals("7", console("srqm.count=7"));
        // An unparsable value echoes the exception text and, as the next line checks, leaves 7 in
        // place.
        assertTrue(console("srqm.count=x").contains("NumberFormatException"));
        assertEquals("7", console("srqm.count"));
        console("srqm.count=" + count);
        // With no command tag at all, the agent answers as for an unknown empty command.
        assertEquals("неизвестная команда \"\"", console(null));

        // The dump command echoes a file name relative to the agent's directory; the file must be
        // non-empty and is deleted afterwards.
        Path dump = TestAgent.dir.resolve(console("dump"));
        assertTrue(Files.size(dump) > 0, dump.toString());
        Files.delete(dump);
    }

    @Test
    void javaInfoGivesThreadsMemoryAndVersions() throws Exception {
        // Request 14 answers with a thread list first, then a heap block, then other entries up to
        // the version block.
        TaggedReader info = new TaggedReader(execute(14, null));
        assertTrue(info.next());
        assertEquals(AMProtocol.TAG_JTHREAD, info.getCurrentTag());
        // The thread list is raw deflate with no zlib header (the nowrap Inflater) and holds its
        // own tag stream.
        TaggedReader threadList = new TaggedReader(new InflaterInputStream(new ByteArrayInputStream(info.getRaw()),
                new Inflater(true)).readAllBytes());
        StringBuilder threads = new StringBuilder();
        while (threadList.next()) {
            // Handle tags carry no name; every other tag is taken as a thread name and ends with a
            // newline, so the search below matches a whole name.
            if (threadList.getCurrentTag() != AMProtocol.TAG_JTHREAD_HANDLE)
                threads.append(threadList.getString()).append('\n');
        }
        assertTrue(threads.indexOf("agent manager\n") >= 0, threads.toString());
        assertTrue(info.next());
        // The second entry is a nested stream whose first tag must be the used memory, a positive
        // int.
        TaggedReader heap = info.getStreamReader();
        assertEquals(AMProtocol.TAG_MEMORY_USED, heap.getNextTag());
        assertTrue(heap.getInt() > 0);
        // Entries between the heap block and the version block are skipped, whatever they hold.
        while (info.next() && info.getCurrentTag() != AMProtocol.TAG_VERSION_INFO)
            info.skip();
        TaggedReader versions = info.getStreamReader();
        assertTrue(versions.next());
        // The first version string is compared with this JVM's java.runtime.name.
        assertEquals(System.getProperty("java.runtime.name"), versions.getString());
    }

    @Test
    void unknownRequestsAndFailuresGiveNothing() throws Exception {
        // JNI_execute throws: an empty answer, and the connection goes on
        assertEquals(0, execute(AMProtocol.ARQ_TERMINATE_AGENT, null).length);
        // the statistics of a garbled window fail inside run: an empty reply
        assertEquals(0, execute(AMProtocol.ARQ_AGENT_STATISTICS, new byte[]{3, 9}).length);
    }

    @AfterAll
    static void close() throws Exception {
        if (link != null)
            link.close();
    }

    /**
     * A null command writes no tag, unlike an empty string. The reply's first tag must be the
     * echo, and its text is returned.
     */
    private static String console(String command) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        if (command != null)
            w.putAnsi(AMProtocol.TAG_CONSOLE_COMMAND, command);
        w.flush();
        TaggedReader reply = new TaggedReader(execute(AMProtocol.ARQ_AGENT_CONSOLE, content.toByteArray()));
        assertTrue(reply.next());
        assertEquals(AMProtocol.TAG_CONSOLE_ECHO, reply.getCurrentTag());
        return reply.getAnsi();
    }

    /**
     * A packet as the manager sends it: its length, seven ints of header, then the content; the
     * answer after its length.
     */
    private static byte[] execute(int type, byte[] content) throws Exception {
        if (link == null) {
            TestAgent.start();
            link = new Socket("localhost", TestAgent.managerPort);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(packet);
        // The first int counts the bytes after it: seven header ints (28 bytes) plus the content,
        // e.g. 38 for 10 bytes of content.
        out.writeInt(28 + (content == null ? 0 : content.length));
        // Header fields in order: header size 28, magic, request type, two zeros, number of
        // content parts (0 or 1) and content length.
        out.writeInt(28);
        out.writeInt(AMProtocol.AmMagicValue);
        out.writeInt(type);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(content == null ? 0 : 1);
        out.writeInt(content == null ? 0 : content.length);
        if (content != null)
            out.write(content);
        out.flush();
        link.getOutputStream().write(packet.toByteArray());
        DataInputStream in = new DataInputStream(link.getInputStream());
        // DataInputStream reads big-endian, so the little-endian length is byte-swapped before
        // sizing the buffer; readFully then takes exactly that many bytes, which leaves the socket
        // at the start of the next answer.
        byte[] answer = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(answer);
        return answer;
    }
}
