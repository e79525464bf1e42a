/*
 * Wraps one scheduled job for a node, is stored in a hash keyed by node id, and runs the job on an
 * executor thread. run claims the job under the launcher's monitor, then blocks until setFuture
 * stores the Future from submission, so the submitter must call setFuture once the task is
 * submitted. When the job finishes, afterRun clears the running state and the Future, which wakes
 * waitRun. The launcher's monitor guards the job fields and run count, and futureMutex guards the
 * Future. While the job runs, idle lets it notice cancellation, and gatherTelemetry reports
 * progress, dumps stacks of long runs and cancels runs that exceed their timeout.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;

import java.io.IOException;
import java.util.concurrent.Future;

import org.mozilla.javascript.Undefined;

public class JobLauncher implements DoubleHash.Entry, Runnable {

  public final int id = Telemeter.genId();
  private final double nodeId;

  /**
   * job is the current definition and can be replaced by setJob; runningJob is the instance being
   * executed and is null when idle, so a replacement does not affect a run in progress.
   */
  private volatile Job job;
  private volatile Job runningJob;
  private volatile boolean isExplicit = false;

  /**
   * Time in milliseconds of the last run that returned normally; jobs use it to decide their next
   * run.
   */
  private long runtime;

  private final Object futureMutex = new Object();
  private Future<?> future = null;
  private Thread thread;
  /**
   * Counts idle calls during runs and is reported in telemetry as a progress indicator.
   */
  private int pulse;
  private boolean cancelThrowed;

  /**
   * Количество запусков нода
   */
  private int runCount = 0;

  /**
   * Инициализирует экземпляр класса.
   *
   * @param NodeId  node used as job scheduler definition
   * @param RunTime time of the last run
   * @param Job     job to launch
   */
  public JobLauncher(double NodeId, long RunTime, Job Job) {
      nodeId = NodeId;

      job = Job;
      runningJob = null;
      runtime = RunTime;
   }

  public synchronized void setExplicit() {
    isExplicit = true;
  }

  public Future<?> getFuture() {
    synchronized (futureMutex) {
      return future;
    }
  }

  public void setFuture(Future<?> future) {
    synchronized (futureMutex) {
      this.future = future;
      // Wakes run, which is waiting for the Future, and any waitRun callers.
      futureMutex.notifyAll();
   }
  }

  protected synchronized boolean canRun(long RunTime) {
    // False while a run is in progress, whatever the job would allow.
    return runningJob == null && job != null && job.canRun(RunTime, runtime);
  }

    /**
   * Возвращает true, если задание не выполняется и его можно запустить: явно, если задан isExplicit, иначе по
   * расписанию
   *
   * @return boolean
   */
  public synchronized boolean needRun() {
    if (isExplicit) {
      return runningJob == null && job != null && job.canExplicitRun();
    }
    return runningJob == null && job != null && job.needRun(runtime);
  }

  public synchronized boolean isObsolete(double ModifyTime, double StartTime) {
    return job.isObsolete(ModifyTime, StartTime);
  }

  public synchronized boolean isImportantTask() {
    return (runningJob != null) && runningJob.isImportantTask();
  }

  public synchronized void setJob(Job job) {
    this.job = job;
    // Replacing the job discards a pending explicit run request.
    isExplicit = false;
  }

  public synchronized boolean isRunning() {
    return runningJob != null;
  }

  /**
   * The check and the claim happen under one lock, so two threads cannot both start this launcher.
   */
  private synchronized boolean beforeRun() {
    if (runningJob != null) {
      return false;
    }

    if (!needRun()) {
      return false;
    }

    runningJob = job;

    runCount++;
    // Wakes threads blocked in waitStart.
    notifyAll();

    return runningJob != null;
  }

  private synchronized void afterRun() {
    runningJob = null;
    isExplicit = false;
    cancelThrowed = false;

    // Clearing the Future is what waitRun reports as completion.
    setFuture(null);
  }

    @Override
  public void run() {
    if (!beforeRun())
      return;

    try {
      assert runningJob != null;

      synchronized (futureMutex) {
        // Loops on the condition, so a wakeup that comes before setFuture sets a value does not
        // let the run proceed; if no Future is ever set, the thread stays blocked here.
        while (future == null)
          futureMutex.wait();
      }

      thread = Thread.currentThread();
      runningJob.run(this);
      // Reached only when the job returns normally; after an exception runtime keeps its old
      // value, but the finally block still resets the state.
      runtime = System.currentTimeMillis();
    }
    catch (InterruptedException ignore) {
      // Restores the interrupt flag that wait cleared.
      Thread.currentThread().interrupt();
    }
    finally {
      thread = null;
      afterRun();
    }
  }

  /**
   * Waits at most once for up to millis and returns true when no Future is stored, meaning no run
   * is pending or in progress; if none is stored at entry, it returns true at once.
   */
  public boolean waitRun(long millis) throws InterruptedException {
    synchronized (futureMutex) {
      if (future != null) {
        futureMutex.wait(millis);
      }
      return (future == null);
    }
  }

  /**
   * Blocks until at least one run has started, so it returns true whenever it returns.
   */
  public synchronized boolean waitStart() throws InterruptedException {
    while (runCount == 0) {
      wait();
    }
    return (runCount != 0);
  }


  @Override
  public double key() {
    return nodeId;
  }

  synchronized Job.RunInfo getJobRunInfo() {
    if (runningJob == null)
      return null;

    try {
      return runningJob.getRunInfo();
    }
    catch (IOException ex) {
      Core.logger.error(null, ex);
      return null;
    }
  }

  synchronized Job.RunInfo getJobLastRunInfo() {
    return job.getLastRunInfo();
  }

  synchronized double getRunNodeId() {
    return job.getRunNodeId();
  }

  synchronized void getSchedPlan(long startTime, int count, int tag, TaggedWriter out, boolean showSystems) throws IOException {
    if (job == null)
      return;
    job.getSchedPlan(startTime, count, tag, out, showSystems);
  }

  synchronized boolean isEnabled() {
    return job.isEnabled();
  }

  synchronized boolean isPlanned() {
    // A planned time of 0 means no future run.
    return (job.getNextRunPlan(runtime) != 0d);
  }

  public synchronized boolean isCancelled() {
    return future != null && future.isCancelled();
  }

  public synchronized String lastError() {
    if (job != null)
      return job.lastError;
    return null;
  }

  public synchronized Object lastResult() {
    if (job != null)
      return job.lastResult;
    // Without a job, Rhino's undefined value is returned so scripts see undefined rather than
    // null.
    return Undefined.instance;
  }

  public synchronized Object lastScriptRequestState() {
    if (job != null)
      return job.lastScriptRequestState;
    return Undefined.instance;
  }

  /**
   * Throws CancelRequestException only once per run; afterwards each call in that run does nothing
   * and pulse stops growing.
   */
  public synchronized void idle() {
    if (!cancelThrowed) {
      if (isCancelled()) {
        cancelThrowed = true;
        throw new CancelRequestException();
      }
      ++pulse;
    }
  }

  void getStateLog(StringBuilder log) {
    if (job == null)
      return;
    log.append("\n* ").append(job.getLogInfo());

  // A job that cannot run is logged with its reasons and nothing more.
  if (!job.canRun(0, System.currentTimeMillis())) {
      log.append(", cannot run(");
      job.getCannotRunLog(log);
      log.append(')');
      return;
    }

  if (isRunning()) {
    log.append(", running");
  }
  else {
    log.append(", stopped");
  }

  double nextRun = job.getNextRunPlan(runtime);
  if (nextRun == 0) {
      log.append(", unrunnable in future");
    }
    else {
    log.append(", will be run at ").append(DateTime.toString(nextRun));
    }
  }

  void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
    final Job.RunInfo ri = getJobRunInfo();
    if (ri == null)
      return;

    // On the first pass the hang timestamp is set to the run's start, so the first stack dump
    // comes more than five minutes after the run began.
    if (ri.lastHangCallstackTime == 0) {
      ri.lastHangCallstackTime = ri.runtime;
    }

    final long time = gatherer.time();
    final long duration = time - ri.runtime;

    final Thread t = thread;
    // 5 * 60 * 1000 = 300,000 ms. For a run that started at 0 and is sampled at 301,000 ms, the
    // stack is logged and the timestamp moves to 301,000, so the next dump comes more than five
    // minutes later.
    if (t != null && time - ri.lastHangCallstackTime > 5 * 60 * 1000L) {
        StringBuilder tmp = new StringBuilder();
        PhaThread.dumpStackTrace(tmp, t);
        Core.logger.warn("Long job (id:{},time:{}) {}", id, duration, tmp);
        ri.lastHangCallstackTime = time;
    }
    // Reported as PENDING while the Future is not yet stored.
    gatherer.job(id, duration, pulse, isImportantTask(), future == null ? "PENDING" : "RUNNING", thread);
    // Once the timeout is exceeded the Future is cancelled with interruption; the job then sees
    // the cancellation in idle or through the interrupt.
    if (runningJob != null && runningJob.isTimeoutExceed()) {
      synchronized (futureMutex) {
        if (future != null)
          future.cancel(true);
      }
    }
  }

}
