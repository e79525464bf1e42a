/*
 * Represents a background job started for a script and exposes the job's state back to that
 * script. The constructor builds a Job with a fresh negative id and binds the cancel and wait
 * script functions. launch hands the job to the scheduler and keeps the returned launcher, which
 * every status property reads. Before launch, those properties report a finished, uncancelled run
 * with no error and an undefined result.
 */
package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.agent.sched.Job;
import inform.agent.sched.JobLauncher;
import inform.agent.sched.Sched;
import inform.common.SmartScriptableObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Undefined;

/*
 * Класс запускаемый из подсистемы заданий
 *
 */
public class ScriptWorker extends SmartScriptableObject implements DoubleHash.Entry
{
    /**
     * decrementAndGet yields -1, -2 and so on, so each job created in this process gets a distinct
     * negative id.
     */
    private static final AtomicLong _idGenerator = new AtomicLong(0);
    
    private final double workerId;
    private final Job job;
    private JobLauncher jobLauncher;
    private boolean standalone = false;

    public ScriptWorker(
        double workerId, double userId, double ownerId,
        String logInfo, double runNodeId, byte[] parameters) throws NoSuchMethodException
    {
        Method mCancel = null;
        Method mWait = null;
        // cancel and wait are bound by reflection as Rhino FunctionObjects; only the first
        // declared method with each name is taken.
        for (Method m : ScriptWorker.class.getDeclaredMethods()) {
            String mName = m.getName();

            if (mCancel == null && "scriptCancel".equals(mName)) mCancel = m;
            if (mWait == null && "scriptWait".equals(mName)) mWait = m;
        }

        if (mCancel != null) {
            FunctionObject f = new FunctionObject("cancel", mCancel, this);
            defineProperty("cancel", f, 0);
        }

        if (mWait != null) {
            FunctionObject f = new FunctionObject("wait", mWait, this);
            defineProperty("wait", f, 0);
        }

        this.workerId = workerId;
        this.job = new Job(_idGenerator.decrementAndGet(), userId, ownerId, logInfo, runNodeId, parameters);
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    @Override
    public double key() {
        return workerId;
    }

    public ScriptWorker launch() throws InterruptedException {
        jobLauncher = Sched.runWorker(job);
        return this;
    }

    @PropertyTag
    public double getId() {
        return workerId;
    }
    
    @PropertyTag
    public boolean getIsDone() {
        return jobLauncher == null || !jobLauncher.isRunning();
    }

    @PropertyTag
    public boolean getIsCanceled() {
        return jobLauncher != null && jobLauncher.isCancelled();
    }

    @PropertyTag
    public String getError() {
        return jobLauncher != null ? jobLauncher.lastError() : null;
    }

    @PropertyTag
    public Object getResult() {
        return jobLauncher != null ? jobLauncher.lastResult() : Undefined.instance;
    }

    @PropertyTag
    public Object getProgressState() {
        return jobLauncher != null ? jobLauncher.lastScriptRequestState() : null;
    }

    @PropertyTag
    public boolean getIsStandalone() {
        return standalone;
    }

    public void scriptCancel() {
        // Asks the scheduler to stop the job by its nodeId rather than going through the launcher.
        Sched.explicitStop(job.nodeId);
    }

    public boolean scriptWait(double timeout) throws InterruptedException {
        // The timeout is truncated to a whole long. Without a launcher there is nothing to wait
        // for, so true is returned at once.
        return jobLauncher == null || jobLauncher.waitRun((long)timeout);
    }
}
