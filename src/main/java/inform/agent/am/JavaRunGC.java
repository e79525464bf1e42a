/*
 * Asks the JVM for a garbage collection through the platform MemoryMXBean, or through System.gc if
 * no bean is returned, and sends an empty reply; both calls only request a collection.
 */
package inform.agent.am;

import inform.common.Empty;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class JavaRunGC 
    extends AMRequest
{
    public JavaRunGC(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        
        if (memoryBean != null)
            memoryBean.gc();
        else
            System.gc();

        return Empty.byteArray;
    }
}
