/*
 * A Thread subclass whose run logs any Throwable escaping its Runnable through Core.logger. It
 * also offers helpers that start daemon threads, build named thread factories and pools, and dump
 * stack traces into a StringBuilder. A thread's daemon status is set once at construction from its
 * Type.
 */
package inform.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PhaThread extends Thread
{
    public static void daemonize(Runnable r)
    {
        new PhaThread(r, Type.DAEMON).start();
    }

    /**
     * maxThreads sets both the core and the maximum pool size, and the LinkedBlockingQueue is
     * unbounded, so tasks beyond maxThreads wait in the queue.
     */
    public static ExecutorService newFixedThreadPool(int coreThreads, int maxThreads, String prefix)
    {
        return new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
            createFactory(prefix));
    }

    /**
     * Threads are named name-1, name-2, and so on, from a counter owned by each factory, and are
     * created as THREAD, that is, non-daemon.
     */
    public static ThreadFactory createFactory(final String name)
    {
        return new ThreadFactory()
        {
            private final AtomicInteger idGen = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r)
            {
                return new PhaThread(r, name + "-" + idGen.incrementAndGet(), Type.THREAD);
            }
        };
    }

    public PhaThread(String name, Type type)
    {
        super(name);
        setDaemon(type == Type.DAEMON);
    }

    public PhaThread(Runnable r, String name, Type type)
    {
        super(r, name);
        setDaemon(type == Type.DAEMON);
    }

    public PhaThread(Runnable r, Type type)
    {
        // Names the thread after the Runnable's simple class name; for an anonymous class that
        // name is empty.
        this(r, r.getClass().getSimpleName(), type);
    }

    @Override
    public synchronized void start()
    {
        super.start();
        // Runs in the thread that called start(), after the new thread has been launched, passing
        // it the new thread's name.
        Core.setCurrentThreadName(getName());
    }

    @Override
    public void run()
    {
        try
        {
            super.run();
        }
        catch (Throwable e)
        {
            // Catching Throwable here lets the thread end normally after logging, so the
            // uncaught-exception handler is not reached.
            Core.logger.error("Oops! Uncatched error:", e);
        }
    }

    public enum Type
    {
        THREAD, DAEMON
    }

    /**
     * Writes one frame per line, with no header or indentation. The Thread overload instead adds a
     * header with the quoted thread name and tab-indents each frame.
     */
    public static void dumpStackTrace(StringBuilder out, StackTraceElement... stack)
    {
        for (StackTraceElement e : stack)
            out.append(e).append('\n');
    }

    public static void dumpStackTrace(StringBuilder out, Thread thread)
    {
        out.append("Thread \"").append(thread.getName()).append("\" callstack:\n");
        for (StackTraceElement e : thread.getStackTrace())
            out.append('\t').append(e).append('\n');
    }
}
