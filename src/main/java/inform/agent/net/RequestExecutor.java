/*
 * Runs Request tasks on a shared thread pool and keeps load statistics about them. runRequest
 * counts a task as pending and submits it, and requestCompleted takes it off that count. The two
 * poll methods each report the peak pending count since their own last poll. shutdown stops the
 * pool, and awaitTermination, called after it, waits for the pool to finish.
 */
package inform.agent.net;

import inform.agent.AtomicUtils;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.PhaThread;
import inform.agent.Request;
import inform.agent.RequestDuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RequestExecutor {
	static private final ExecutorService shortExecutorService;
	static private final ExecutorService longExecutorService = null;
	
	static private final AtomicInteger pooledTaskCounter = new AtomicInteger();
	static private final AtomicInteger maxRequestCountSTS = new AtomicInteger();
	static private final AtomicInteger maxRequestCountTLM = new AtomicInteger();

	static private final AtomicLong totalRequestWaitForExecuteTime = new AtomicLong();

	static {
		final int maxSize = Ini.MaxThreads;
		// The lower bound is a third of the configured maximum and at least 1: MaxThreads 10 gives
		// 3, while MaxThreads 2 gives 0 and so 1.
		int minSize = maxSize / 3;
		if(minSize <= 0) {
			minSize = 1;
		}
		Core.logger.info("Starting executor pool. min:{} max:{} .", new Object[] {
				minSize, maxSize
		});
		shortExecutorService = PhaThread.newFixedThreadPool(minSize, maxSize, "w");
	} 

	static public void runRequest(final Request request) {
		// The count rises before submit and falls only in requestCompleted, so it covers a task
		// from submission until that call.
		final int  taskCount = pooledTaskCounter.incrementAndGet();
		ExecutorService executorService = shortExecutorService;
		if(longExecutorService != null && request.duration.duration() > RequestDuration.MIDDLE.duration()) {
			executorService = longExecutorService;
		}
		request.setFuture(executorService.submit(request));
		// Two separate peaks are kept so the STS and TLM pollers each see the highest count since
		// their own last poll without resetting each other.
		AtomicUtils.updateMaximum(maxRequestCountSTS, taskCount, pooledTaskCounter);
		AtomicUtils.updateMaximum(maxRequestCountTLM, taskCount, pooledTaskCounter);
	} 

	static public int pollMaximumRequestCountSTS() {
		// The peak restarts from the current count, not zero, so tasks still pending stay counted:
		// a peak of 7 polled while 2 are pending returns 7 and leaves 2.
		return maxRequestCountSTS.getAndSet(pooledTaskCounter.get());
	} 

	static public int pollMaximumRequestCountTLM() {
		return maxRequestCountTLM.getAndSet(pooledTaskCounter.get());
	} 

	static public void requestStarted(final Request request, final long waitForExecuteTime) {
		totalRequestWaitForExecuteTime.addAndGet(waitForExecuteTime);
	} 

	static public long getCurrentTotalRequestWaitForExecuteTime() {
		return totalRequestWaitForExecuteTime.get();
	} 

	static public void requestCompleted() {
		pooledTaskCounter.decrementAndGet();
	} 

	static public void shutdown() {
		shortExecutorService.shutdownNow();
		if(longExecutorService != null) {
			longExecutorService.shutdownNow();
		}
	} 

	static public void awaitTermination() throws InterruptedException {
		// Waits 2 seconds and logs a warning, then waits up to one hour more before a second
		// warning; it returns in either case.
		if(!shortExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
			Core.logger.warn("long(>2s) termination of shortExecutorService");
			if(!shortExecutorService.awaitTermination(1, TimeUnit.HOURS)) {
				Core.logger.warn("long(>1 hour) termination of shortExecutorService");
			}
		}
		if(longExecutorService != null) {
			if(!longExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
				Core.logger.warn("long(>2s) termination of longExecutorService");
				if(!longExecutorService.awaitTermination(1, TimeUnit.HOURS)) {
					Core.logger.warn("long(>1 hour) termination of longExecutorService");
				}
			}
		}
	} 

	static public boolean canStartSoftTerminate() {
		// The cast requires PhaThread to return a ThreadPoolExecutor; getActiveCount is
		// approximate and ignores queued tasks.
		final int shortActiveCount = ((ThreadPoolExecutor)shortExecutorService).getActiveCount();
		int longActiveCount = 0;
		if(longExecutorService != null) {
			longActiveCount = ((ThreadPoolExecutor)longExecutorService).getActiveCount();
		}
		return shortActiveCount == 0 && longActiveCount == 0;
	} 
}
