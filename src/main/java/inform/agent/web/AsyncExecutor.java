/*
 * Shares one static thread pool for background Callables; submit hands back the Future. shutdown
 * interrupts running tasks through shutdownNow. awaitTermination is meant to follow it: it waits
 * two seconds, warns, then waits up to a day, logging an error if the pool still has not stopped.
 */
package inform.agent.web;

import inform.agent.Core;
import inform.agent.PhaThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {
  private static final ExecutorService executor = PhaThread.newFixedThreadPool(2, 4, "ae");

  public static <T> Future<T> submit(Callable<T> callable) {
    return executor.submit(callable);
  }

  public static void shutdown() {
    executor.shutdownNow();
  }

  public static void awaitTermination() throws InterruptedException {
    if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
      Core.logger.warn("long(>2s) termination of AsyncExecutor");
      if (!executor.awaitTermination(1, TimeUnit.DAYS))
        Core.logger.error("the termination wasn't finished");
    }
  }
}
