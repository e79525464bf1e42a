/*
 * Runs scheduled jobs from one static scheduler. run starts a SchedLauncher on a cached thread
 * pool that wakes every minute and calls execute, which refreshes the job list when needed,
 * submits each JobLauncher whose needRun is true, and also submits the version check job when its
 * interval has passed. The job list is a DoubleHash of JobLauncher keyed by node id, read from the
 * metabase and filtered by the folders set through setJobFolder. updateJobList builds a new map on
 * each call and swaps it in under the class lock, reusing existing launchers so their run state
 * survives reloads. The package-level methods serve the web interface by listing jobs, reporting
 * plans and run info, and starting or stopping a job explicitly; runWorker launches a given Job
 * directly.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.sql.ParserStringReader;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Sched {

    // interval to update the info on jobs
    private static final long JOB_LIST_INTERVAL_MILLIS = 50000;

    // map of jobs
    private static DoubleHash<JobLauncher> schedJobs = null;

    /**
     * The accessors share the class lock with runWorker, so the reference is swapped atomically.
     * The map is replaced by updateJobList rather than edited, except where runWorker adds a
     * launcher. While it is null, every update call reloads from the database.
     */
    private synchronized static DoubleHash<JobLauncher> getSchedJobs() {
        return schedJobs;
    }

    private synchronized static void setSchedJobs(DoubleHash<JobLauncher> jobs) {
        schedJobs = jobs;
    }

    // executor for all tasks
    private static ExecutorService executor = Executors.newCachedThreadPool(PhaThread.createFactory("she"));

    // time of last update in UNIX time milliseconds
    private static long updateTime = 0;
    // server's runtime
    private static long runtime = System.currentTimeMillis();

    /**
     * Guards run against starting a second launcher; volatile so that a value set by another
     * thread is seen.
     */
    private static volatile boolean running = false;

    /**
     * id of folders with jobs and workers
     */
    private static double[] jobFolderIds = null;

    /**
     * identifier of folders with jobs and workers
     */
    private static String[] jobFolderIdents = null;

    // cached data for filter
    static DoubleSet jobFolderIdSet = null;
    /**
     * Both sets are rebuilt together with their arrays by setJobFolder, and each is null when no
     * number or no word was configured.
     */
    static HashSet<String> jobFolderIdentSet = null;

    /**
     * A single instance whose lastRun and future fields execute reads to decide whether to submit
     * it again.
     */
    private static final CheckVersionJob checkVersionJob = new CheckVersionJob();

    /**
     * Parses a folder list in which commas and semicolons count as spaces: number tokens become
     * folder ids, word tokens become folder identifiers, and other characters add nothing. For
     * example, "12, 34; Reports" gives ids [12.0, 34.0] and idents ["Reports"]. Each call replaces
     * the whole previous configuration.
     */
    public static void setJobFolder(String folders) {
        ParserStringReader reader = new ParserStringReader(folders.replace(',', ' ').replace(';', ' '));
        StreamTokenizer parser = new StreamTokenizer(reader);
        parser.parseNumbers();
        double[] ids = {0, 0, 0, 0};
        int idCount = 0;
        String[] idents = {null, null, null, null};
        int identCount = 0;
        int tokenType = 0;
        while (tokenType != StreamTokenizer.TT_EOF) {
            try {
                tokenType = parser.nextToken();
            } catch (IOException ex) {
                Core.logger.error(null, ex);
                continue;
            }
            if (tokenType == StreamTokenizer.TT_NUMBER) {
                // Both arrays start with four slots and grow by four when full.
                if (idCount >= ids.length) {
                    ids = Arrays.copyOf(ids, ids.length + 4);
                }
                ids[idCount++] = parser.nval;
            } else if (tokenType == StreamTokenizer.TT_WORD) {
                if (identCount >= idents.length) {
                    idents = Arrays.copyOf(idents, idents.length + 4);
                }
                idents[identCount++] = parser.sval;
            }
        }
        if (idCount == 0) {
            jobFolderIds = null;
            jobFolderIdSet = null;
        } else {
            // An exactly full array is used as is; otherwise a trimmed copy keeps the unused zero
            // slots out of the id list.
            if (idCount == ids.length) {
                jobFolderIds = ids;
            } else {
                jobFolderIds = Arrays.copyOf(ids, idCount);
            }
            // convert to optimized set
            jobFolderIdSet = new DoubleSet();
            for(double id : jobFolderIds) {
                jobFolderIdSet.add(id);
            }
        }
        if (identCount == 0) {
            jobFolderIdents = null;
            jobFolderIdentSet = null;
        } else {
            if (identCount == idents.length) {
                jobFolderIdents = idents;
            } else {
                jobFolderIdents = Arrays.copyOf(idents, identCount);
            }
            // convert to optimized set
            jobFolderIdentSet = new HashSet<>();
            for(String s : jobFolderIdents) {
                jobFolderIdentSet.add(s);
            }
        }
    }

    // ------- runner ---------------------------------------------------------------------
    private static class SchedLauncher implements Runnable {
        /**
         * Sleeps before each pass, so the first execute comes one minute after run; an interrupt,
         * such as the one from shutdownNow, ends the loop.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException ex) {
                    // finish waiting
                    return;
                }
                execute();
            }
        }
    }
    private static SchedLauncher launcher = new SchedLauncher();

    // ------- job getting list -----------------------------------------------------------

    private static JobLauncher createAnyJob(SSContext ssContext, double nodeId) {
        // Reads one job node by id through a privileged metabase connection without the folder
        // filter; getInfo uses it when a forced lookup misses the map. The returned launcher is
        // not added to schedJobs. Null means there is no record. IO and SQL errors are rethrown
        // wrapped by InformException, and the result set is closed before the connection.
        try {
            DatabaseConnection jobRetrievalConnection = DatabaseDescriptor.getMetabase().connectPrivileged("Sched::createAnyJob");
            try {
                // read any job from db for explicit management
                ClosableResult closableResult = MetadataNodeReader.getResultSetForNode(ssContext, nodeId, jobRetrievalConnection);
                if (closableResult == null) {
                    // no record
                    return null;
                }
                try {
                    ResultSet jobs = closableResult.getResultSet();
                    JobLauncher job = new JobLauncher(nodeId, runtime, new Job(MetadataNodeReader.createNode(nodeId, jobs)));
                    jobRetrievalConnection.commit();
                    return job;
                } finally {
                    closableResult.close();
                }
            } finally {
                jobRetrievalConnection.close();
            }
        } catch (IOException | SQLException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Rebuilds the job map from the metabase query filtered by the configured folders. The first
     * load creates a launcher for each row. Later loads reuse the existing launcher for each id,
     * so its run state survives, and replace only its Job when isObsolete reports newer content or
     * attribute times. Launchers missing from the query are dropped unless still running. A
     * failure before the swap is logged and leaves the previous map and updateTime unchanged.
     */
    private static void updateJobList() {
        try {
            DoubleHash<JobLauncher> loadedJobs = getSchedJobs();
            DoubleHash<JobLauncher> jobList = null;
            DatabaseConnection jobRetrievalConnection = DatabaseDescriptor.getMetabase().connectPrivileged("Sched::updateJobList");
            boolean jobChanged = false;
            try {
                ClosableResult closableResult = MetadataNodeReader.getResultSetForJobs(null, jobRetrievalConnection, jobFolderIds, jobFolderIdents);
                try {
                    ResultSet jobs = closableResult.getResultSet();
                    if (loadedJobs == null) {
                        // first initialization - no load time for old jobs
                        while (jobs.next()) {
                            double nodeId = jobs.getDouble(jobs.findColumn("ID"));
                            JobLauncher job = new JobLauncher(nodeId, runtime, new Job(MetadataNodeReader.createNode(nodeId, jobs)));
                            if (jobList == null) {
                                jobList = new DoubleHash<>();
                            }
                            jobList.add(job);
                            jobChanged = true;
                        }
                    } else {
                        // list of jobs
                        while (jobs.next()) {
                            double nodeId = jobs.getDouble(jobs.findColumn("ID"));
                            // wasNull refers to the column read just before, so it is checked
                            // after each getDateTime and before the next read; a null time counts
                            // as 0.
                            double dateTime = jobs.getDateTime(jobs.findColumn("MOD_CONTENT_TIME"));
                            double contentTime = jobs.wasNull() ? 0 : dateTime;
                            dateTime = jobs.getDateTime(jobs.findColumn("MOD_ATTRS_TIME"));
                            double attributeTime = jobs.wasNull() ? 0 : dateTime;
                            JobLauncher job = loadedJobs.get(nodeId);
                            if (job == null) {
                                job = new JobLauncher(nodeId, runtime, new Job(MetadataNodeReader.createNode(nodeId, jobs)));
                                jobChanged = true;
                            } else {
                                // reload the job when its content or attributes have changed
                                if (job.isObsolete(contentTime, attributeTime)) {
                                    job.setJob(new Job(MetadataNodeReader.createNode(nodeId, jobs)));
                                    jobChanged = true;
                                }
                            }
                            if (jobList == null) {
                                jobList = new DoubleHash<>();
                            }
                            jobList.add(job);
                        }
                        // Running launchers whose node the query no longer returns, such as a
                        // worker launched by runWorker, are carried into the new map so they can
                        // still be listed and stopped.
                        for (Iterator it = loadedJobs.iterator(); it.hasNext();) {
                            JobLauncher job = (JobLauncher) it.next();
                            // preserve running jobs which moved out of our folders
                            if ((jobList == null || jobList.get(job.key()) == null) && job.isRunning()) {
                                if (jobList == null) {
                                    jobList = new DoubleHash<>();
                                }
                                jobList.add(job);
                            }
                        }
                    }
                    jobRetrievalConnection.commit();
                } finally {
                    closableResult.close();
                }
                // The state log is written only when a launcher was added or reloaded; removals
                // alone do not set jobChanged.
                if (jobChanged && jobList != null) {
                    StringBuilder jobLog = new StringBuilder();
                    jobLog.append("jobs: updateJobList\n").append("loaded ").append(jobList.size()).append(" jobs");
                    jobLog.append("\njobs states:\n");
                    for (Iterator it = jobList.iterator(); it.hasNext();) {
                        JobLauncher job = (JobLauncher) it.next();
                        job.getStateLog(jobLog);
                    }
                    Core.logger.info(jobLog.toString());
                }
                // A query with no rows and no running launchers stores null, so the next update
                // reloads again instead of waiting for the interval.
                setSchedJobs(jobList);
                updateTime = System.currentTimeMillis();
            } finally {
                jobRetrievalConnection.close();
            }
        } catch (IOException | SQLException | InformException ex) {
            Core.logger.error(null, ex);
        }
    }

    /**
     * Reloads when forced, when no map is loaded, or when at least JOB_LIST_INTERVAL_MILLIS has
     * passed since the last successful load. For example, with updateTime 1000, a call at 50999
     * keeps the cached map and a call at 51000 reloads.
     */
    private static void update(boolean force) {
        if (force || getSchedJobs() == null) {
            updateJobList();
        } else {
            // check timeout - reload the list when the interval has passed
            long now = System.currentTimeMillis();
            if (now - updateTime >= JOB_LIST_INTERVAL_MILLIS) {
                updateJobList();
            }
        }
    }

    // ------- job launch   ----------------------------------------------------------------
    private static void execute() {
        // With Java jobs disabled only the version check runs. Otherwise each launcher whose
        // needRun is true is submitted to the pool and its future stored; explicitStop later
        // cancels that future.
        if (!Ini.DisableJavaSchedJobs) {
            update(false);
            DoubleHash<JobLauncher> jobs = getSchedJobs();
            if (jobs != null) {
                for (Iterator it = jobs.iterator(); it.hasNext();) {
                    JobLauncher job  = (JobLauncher) it.next();
                    if (job.needRun()) {
                        job.setFuture(executor.submit(job));
                    }
                }
            }
        }
        
        // The version check is considered only while its future field is null or done. needRun
        // gets the milliseconds since lastRun, and lastRun is set before submitting so the next
        // interval counts from submission.
        if (checkVersionJob.future == null || checkVersionJob.future.isDone()) {
            long time = System.currentTimeMillis() - checkVersionJob.lastRun;
            if (checkVersionJob.needRun(time)) {
                checkVersionJob.lastRun = System.currentTimeMillis();
                executor.submit(checkVersionJob);
            }
        }
    }

    // ----- stop service ----------------------------------------------------------------
    public static void shutdown() {
        // shutdownNow interrupts the SchedLauncher sleep, which ends its loop, and interrupts
        // running job tasks; tasks still queued are not started.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public static void awaitTermination() throws InterruptedException {
        if (executor != null) {
            // Waits two seconds, then logs a warning and waits up to a day longer.
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                Core.logger.warn("long(>2s) termination of Sched");
                executor.awaitTermination(1, TimeUnit.DAYS);
            }
        }
    }

    // ----- start service ----------------------------------------------------------------
    public static void run() {

        // Later calls return immediately, so at most one SchedLauncher is started.
        if (running) {
            // already running
            return;
        }

        if (Ini.DisableJavaSchedJobs) {
            Core.logger.info("job scheduler disabled");
        } else {
            Core.logger.info("job scheduler enabled");
            // The folder filter is applied only when scheduling is enabled and a non-empty list is
            // configured; otherwise the folder arrays and sets keep their current values.
            if (Ini.JavaSchedJobFolders != null && !Ini.JavaSchedJobFolders.isEmpty()) {
                setJobFolder(Ini.JavaSchedJobFolders);
            }
        }

        running = true;
        // The launcher occupies one pool thread for as long as its loop runs.
        executor.execute(launcher);
    }

    //------   support of web interface     -----------------------------------------------------------
    /**
     * adds ids of all scheduled jobs to the list (plan for execution is not
     * taken into account)
     */
    static void enumJobs(DoubleList jobIds) {
        // A null target list returns before the forced reload, so nothing is read from the
        // database.
        if (jobIds == null) {
            return;
        }
        update(true);
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs == null) {
            return;
        }
        for (Iterator it = jobs.iterator(); it.hasNext();) {
            JobLauncher job = (JobLauncher) it.next();
            jobIds.add(job.key());
        }
    }

    public static boolean isPlanned(double nodeId) {
        // Uses the cached map unless it is stale, so a job that has just changed may be judged
        // from the previous load.
        update(false);
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs == null) {
            return false;
        }
        JobLauncher job = jobs.get(nodeId);
        return job != null && job.isPlanned();
    }

    static void getPlan(double nodeId, int count, int tag, TaggedWriter out) throws IOException {
        // A non-zero node id forces both a reload and a fresh plan computation; a zero id uses the
        // cached map without forcing.
        boolean force = nodeId != 0;
        update(force);
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs == null) {
            return;
        }
        JobLauncher job = jobs.get(nodeId);
        if (job == null) {
            return;
        }

        job.getSchedPlan(runtime, count, tag, out, force);
    }

    /**
     * Writes a job's state as tagged values: tag 1 with value 1 when the job is disabled; the
     * current run's request state under tag 2, or the last run's under tag 5 when getJobRunInfo
     * returns null, written empty when it has none; then the start under tag 3, the duration under
     * tag 4, the run node id under tag 8, and one plan entry under tag 6 based on the run's start
     * time.
     */
    static void getInfo(SSContext ssContext, double nodeId, TaggedWriter out, boolean force)  throws IOException {
        update(force);
        JobLauncher job = null;

        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs != null) {
            job = jobs.get(nodeId);
        }

        // A forced lookup that misses the map reads the node directly with createAnyJob, so jobs
        // outside the configured folders can still be reported; without force, a miss writes
        // nothing.
        if (job == null) {
            if (!force) {
                return;
            } else {
                job = createAnyJob(ssContext, nodeId);
                if (job == null) {
                    return;
                }
            }
        }

        if (!job.isEnabled()) {
            out.putInt32(1, 1);
        }
        int tag;
        Job.RunInfo runInfo = job.getJobRunInfo();
        if (runInfo == null) {
            runInfo = job.getJobLastRunInfo();
            tag = 5;
        } else {
            tag = 2;
        }
        if (runInfo != null) {
            if (runInfo.requestState == null) {
                out.putEmpty(tag);
            } else {
                out.putRaw(tag, runInfo.requestState);
            }
            // A runtime of 0 counts as unset and is omitted; otherwise the Unix milliseconds are
            // converted with DateTime.fromUnixTime.
            if (runInfo.runtime != 0) {
                out.putDouble(3, DateTime.fromUnixTime(runInfo.runtime));
            }
            out.putDouble(4, DateTime.fromMillis(runInfo.duration));
        }
        out.putDouble(8, job.getRunNodeId());
        if (runInfo != null) {
            job.getSchedPlan(runInfo.runtime, 1, 6, out, force);
        }

    }

    /**
     * Runs the given Job at once as an explicit launcher keyed by its node id, with a start
     * runtime of 0, creating the map if none is loaded. The class lock makes the duplicate check
     * and insert atomic with respect to map swaps, and it stays held during waitStart, so
     * getSchedJobs callers wait until the worker has started. A second call for a node id whose
     * launcher is still in the map throws InformException.
     */
    public synchronized static JobLauncher runWorker(Job worker) throws InterruptedException {
        if (schedJobs == null) {
            schedJobs = new DoubleHash<>();
        }
        
        JobLauncher launcher = schedJobs.get(worker.nodeId);
        if (launcher != null) {
            throw new InformException("Worker is already run");
        }
        
        launcher = new JobLauncher(worker.nodeId, 0, worker);
        schedJobs.add(launcher);
        launcher.setExplicit();
        launcher.setFuture(executor.submit(launcher));
        launcher.waitStart();
        return launcher;
    }
        
    /**
     * Forces a reload, marks the job explicit and submits it regardless of its schedule; unknown
     * or already running jobs are left alone.
     */
    static void explicitRun(double nodeId) {
        update(true);
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs == null) {
            return;
        }
        JobLauncher job = jobs.get(nodeId);
        if (job == null) {
            return;
        }
        if (job.isRunning()) {
            return;
        }

        job.setExplicit();
        job.setFuture(executor.submit(job));
    }

    /**
     * Cancels the job's pool task with interruption; nothing happens when the job is unknown, not
     * running, or has no live future.
     */
    public static void explicitStop(double nodeId) {
        update(false);
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs == null) {
            return;
        }
        JobLauncher job = jobs.get(nodeId);
        if (job == null) {
            return;
        }
        if (!job.isRunning()) {
            return;
        }

        Future future = job.getFuture();
        if (future == null || future.isDone() || future.isCancelled()) {
            return;
        }

        future.cancel(true);
    }

    public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
        // Reads the current map without refreshing it, so the telemetry reflects the last load.
        DoubleHash<JobLauncher> jobs = getSchedJobs();
        if (jobs != null) {
            for(JobLauncher j : jobs) {
                j.gatherTelemetry(gatherer);
            }
        }
    }
    
}
