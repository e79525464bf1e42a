/*
 * Collects JVM diagnostics for the manager: all thread stacks, heap and non-heap usage, active
 * database connections, the total connection count, and Java runtime and VM version strings. run
 * writes one top-level tag per part, and each helper builds its nested block in its own buffer for
 * run to embed with putRaw. The thread block is raw-deflate compressed, while the others are plain
 * tagged data.
 */
package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.PhaThread;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class GetJavaInfo 
    extends AMRequest
{
    public GetJavaInfo(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        
        out.putRaw(AMProtocol.TAG_JTHREAD, gatherThreadsInformation());
        out.putRaw(AMProtocol.TAG_HEAP_MEMORY, memoryUsage(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
        out.putRaw(AMProtocol.TAG_NONHEAP_MEMORY, memoryUsage(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));

        // One TAG_DB_CONNECTION block is written per active connection, followed by the total
        // count, which may include connections not listed here.
        for (DatabaseDescriptor.ConnectionInfo ci : DatabaseDescriptor.gatherActiveConnectionsInfo())
            out.putRaw(AMProtocol.TAG_DB_CONNECTION, connectionInfo(ci));

        out.putInt32(AMProtocol.TAG_DB_TOTAL_CONNS, DatabaseConnection.getTotalConnectionCount());

        out.putRaw(AMProtocol.TAG_VERSION_INFO, getJavaVersionInfo());
        
        out.flush();
        
        return result.toByteArray();
    }

    private byte[] gatherThreadsInformation()
        throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The true flag selects raw deflate with no zlib header or checksum, so the receiver must
        // inflate in the same no-header mode.
        DeflaterOutputStream deflated = new DeflaterOutputStream(result, new Deflater(Deflater.BEST_COMPRESSION, true));
        TaggedWriter out = new TaggedWriter(deflated);

        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

        for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet())
        {
            Thread thread = entry.getKey();

            StringBuilder stackTrace = new StringBuilder();
            PhaThread.dumpStackTrace(stackTrace, entry.getValue());

            // The thread id is cast to int, so ids above Integer.MAX_VALUE wrap around.
            out.putInt32(AMProtocol.TAG_JTHREAD_HANDLE, (int) thread.getId());
            out.putString(AMProtocol.TAG_JTHREAD_STACK, stackTrace.toString());

            String threadName = thread.getName();
            
            // The name tag is skipped for an empty name, so entries vary in length and a new
            // handle tag marks the next thread.
            if (threadName != null && threadName.length() > 0)
                out.putString(AMProtocol.TAG_JTHREAD_NAME, threadName);
        }

        // The order matters: the writer flushes its tags into the deflater, finish writes the
        // final compressed block, and only then is the buffer complete.
        out.flush();
        
        deflated.finish();
        deflated.flush();
        
        return result.toByteArray();
    }

    private byte[] memoryUsage(MemoryUsage mem)
        throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        // Sizes go out in kilobytes; an undefined max reported as -1 becomes 0 through integer
        // division (-1 / 1024 == 0), and the int cast limits values to under 2^31 KB.
        out.putInt32(AMProtocol.TAG_MEMORY_USED, (int) (mem.getUsed() / 1024));
        out.putInt32(AMProtocol.TAG_MEMORY_MAX, (int) (mem.getMax() / 1024));

        out.flush();
        
        return result.toByteArray();
    }

    private byte[] connectionInfo(DatabaseDescriptor.ConnectionInfo info)
        throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        out.putInt32(AMProtocol.TAG_DBC_ID, info.id);
        
        // Activity is sent as a flag tag, written only when true, not as a value.
        if (info.active)
            out.putEmpty(AMProtocol.TAG_DBC_ACTIVE);
        
        out.putDouble(AMProtocol.TAG_DBC_DATABASE_ID, info.databaseId);
        
        // Sends the driver class's package with the common prefix removed, e.g.
        // "inform.agent.db.connect.foo" becomes "foo".
        out.putAnsi(AMProtocol.TAG_DBC_DRIVER_NAME, info.driver.getPackage().getName().replace(
                "inform.agent.db.connect.", ""));

        out.putDouble(AMProtocol.TAG_DBC_CREATION_TIME, info.creationTime);

        out.flush();
        
        return result.toByteArray();
    }

    /**
     * Returns the stream itself rather than a byte array; putRaw accepts it directly, as in
     * GetAgentInfo.
     */
    private ByteArrayOutputStream getJavaVersionInfo() 
        throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        out.putString(AMProtocol.TAG_VI_RT_NAME, System.getProperty("java.runtime.name"));
        out.putString(AMProtocol.TAG_VI_RT_VERSION, System.getProperty("java.runtime.version"));
        out.putString(AMProtocol.TAG_VI_VM_NAME, System.getProperty("java.vm.name"));
        out.putString(AMProtocol.TAG_VI_VM_VERSION, System.getProperty("java.vm.version"));

        out.flush();

        return result;
    }
}
