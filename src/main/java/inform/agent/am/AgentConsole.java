/*
 * Runs one text console command sent by the manager and returns the reply as a single tagged ANSI
 * string. run scans the body for the command tag, matches the text exactly against a small command
 * set (help, heap usage, heap dump, and reading or setting RequestMonitor's maximum request
 * count), and wraps the reply under TAG_CONSOLE_ECHO.
 */
package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.RequestMonitor;
import inform.common.Exceptions;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class AgentConsole 
    extends AMRequest
{
    /**
     * The setter prefix includes "=", so "srqm.count" alone matches the getter exactly, while
     * "srqm.count=50" falls through to the setter branch.
     */
    private static final String GET_SRQM_COUNT = "srqm.count";
    private static final String SET_SRQM_COUNT = "srqm.count=";
    private static final String CONSOLE_HELP = 
            "Команды:\n" +
            "\thi               - информация о состоянии памяти\n" +
            "\tsrqm.count       - информация о количестве sql в трассе\n" +
            "\tsrqm.count=count - задать количество sql в трассе\n" +
            "\tdump             - дамп памяти\n" +
            "\t?                - справка";
    
    public AgentConsole(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        TaggedReader reader = createContentReader();
        String command = "";
        
        // Every tag is scanned; if the command tag repeats, the last one wins, and with no command
        // tag the empty string leads to the unknown-command reply.
        while (reader.next())
        {
            if (reader.getCurrentTag() == AMProtocol.TAG_CONSOLE_COMMAND)
                command = reader.getAnsi();
        }

        String response;
        
        if ("?".equals(command)) 
            response = CONSOLE_HELP;
        else if ("hi".equals(command)) 
            response = getHeapInfo();
        else if ("dump".equals(command)) 
            response = Core.dumpHeap();
        else if (GET_SRQM_COUNT.equals(command)) 
            response = RequestMonitor.getMaxRequestCount() + "";
        else if (command != null && command.startsWith(SET_SRQM_COUNT)) 
        {
            try 
            {
                // For "srqm.count=50" this yields "50"; the reply re-reads the count from
                // RequestMonitor, so it shows the value RequestMonitor actually holds, not the
                // requested one.
                String v = command.substring(SET_SRQM_COUNT.length());
                int count = Integer.parseInt(v);
                RequestMonitor.setMaxRequestCount(count);
 
                response = RequestMonitor.getMaxRequestCount() + "";
            }
            catch (Throwable e) 
            {
                Core.logger.error(null, e);
                
                response = Exceptions.toFullString(e);
            }
        } 
        else 
            response = "неизвестная команда \"" + command + "\"";
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        
        writer.putAnsi(AMProtocol.TAG_CONSOLE_ECHO, response);
        
        return out.toByteArray();
    }

    /**
     * Relies on MemoryUsage.toString, which lists init, used, committed and max sizes, once for
     * the heap and once for non-heap memory.
     */
    public static String getHeapInfo() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        return "heap: " + memory.getHeapMemoryUsage() + "\nnon-heap: " + memory.getNonHeapMemoryUsage();
    }
}
