package inform.agent.am;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent-manager requests (J3) through their entry AMRequest.JNI_execute, in process: the ones that
 * need no running agent. No listener stands in for the native manager, so the agent can't be asked.
 */
class AMRequestTest {

    @Test
    void consoleCommands(@TempDir Path dir) throws Throwable {
        assertTrue(console("?").contains("srqm.count=count"));
        assertEquals("7", console("srqm.count=7"));
        assertEquals("7", console("srqm.count"));
        assertTrue(console("srqm.count=x").contains("NumberFormatException"));
        assertEquals("7", console("srqm.count"));
        assertEquals("неизвестная команда \"\"", console(null));

        Ini.DumpPath = dir.resolve("heap").toString();
        File dump = new File(console("dump"));
        assertTrue(dump.getPath().startsWith(Ini.DumpPath) && dump.length() > 0, dump.getPath());
    }

    @Test
    void javaInfoGivesThreadsMemoryAndVersions() throws Throwable {
        TaggedReader info = new TaggedReader(execute(14, null));
        assertTrue(info.next());
        assertEquals(AMProtocol.TAG_JTHREAD, info.getCurrentTag());
        TaggedReader threadList = new TaggedReader(new InflaterInputStream(new ByteArrayInputStream(info.getRaw()),
                new Inflater(true)).readAllBytes());
        StringBuilder threads = new StringBuilder();
        while (threadList.next()) {
            if (threadList.getCurrentTag() != AMProtocol.TAG_JTHREAD_HANDLE)
                threads.append(threadList.getString()).append('\n');
        }
        assertTrue(threads.indexOf(Thread.currentThread().getName()) >= 0);
        assertTrue(threads.indexOf("javaInfoGivesThreadsMemoryAndVersions") >= 0, threads.toString());
        assertTrue(info.next());
        TaggedReader heap = info.getStreamReader();
        assertEquals(AMProtocol.TAG_MEMORY_USED, heap.getNextTag());
        assertTrue(heap.getInt() > 0);
        while (info.next() && info.getCurrentTag() != AMProtocol.TAG_VERSION_INFO)
            info.skip();
        TaggedReader versions = info.getStreamReader();
        assertTrue(versions.next());
        assertEquals(System.getProperty("java.runtime.name"), versions.getString());
    }

    @Test
    void unknownRequestsThrowAndFailuresGiveNothing() throws Throwable {
        assertThrows(IllegalArgumentException.class, () -> execute(AMProtocol.ARQ_TERMINATE_AGENT, null));
        assertEquals(0, execute(AMProtocol.ARQ_JAVA_RUN_GC, null).length);
        // the statistics of a garbled window fail inside run: an empty reply
        assertEquals(0, execute(AMProtocol.ARQ_AGENT_STATISTICS, new byte[]{3, 9}).length);
    }

    private static String console(String command) throws Throwable {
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

    /** A packet as the manager sends it: seven ints of header, then the content. */
    private static byte[] execute(int type, byte[] content) throws Throwable {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(packet);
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
        return AMRequest.JNI_execute(packet.toByteArray());
    }
}
