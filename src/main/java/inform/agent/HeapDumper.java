package inform.agent;

import inform.adt.InformException;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes the JVM heap to an .hprof file through the HotSpot diagnostic bean.
 */
public class HeapDumper {

    /**
     * @param live true to dump only objects that are still reachable
     */
    public static void dumpHeap(String fileName, boolean live) {
        try {
            // The bean refuses a file that already exists; that failure and any other, a missing
            // bean included, come out as InformException.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, live);
        } catch (Throwable e) {
            throw InformException.wrap(e);
        }
    }

    private HeapDumper() {
    }
}
