/*
 * Acts as the server-side script host for running one Job, giving the script engine its identity,
 * time zone, scope, constants, cancellation state and database logins, and keeping a progress
 * report in memory. Log messages are appended at once as tagged records to a byte buffer. Caption,
 * text, instruction and progress values go instead to the innermost entry of a stack of
 * RequestStateTask objects, which putRequestStateEnter and putRequestStateLeave push and pop.
 * getRequestStateContent combines the buffer and the stack into one tagged byte snapshot. The host
 * owns its own DBLogin objects and the personal sessions opened during the run, and close releases
 * both; cancellation and idle checks are delegated to the JobLauncher and the Job.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.DBLogin;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class JobSSSHost implements ServerSideHost, ScriptableHost, LogContext {
    /**
     * One level of the progress-report stack; previous links to the enclosing level, so the chain
     * from currentRequestStateTask back to null holds every open level, innermost first.
     */
    private static class RequestStateTask {
        final RequestStateTask previous;
        String caption;
        String instruction;
        String text;
        boolean progressVisible;
        int progressMin, progressMax, progressPosition;
        RequestStateTask(RequestStateTask previous) {
            this.previous = previous;
        }
    } //RequestStateTask

    private final Security security;
    private Scriptable topLevelScope;
    /**
     * Collects the tagged log records written by putRequestStateLog, writeLog and writeLogLine;
     * getRequestStateContent copies from it.
     */
    private ByteArrayOutputStream requestState;
    private TaggedWriter requestStateWriter;
    private long runtime;
    private Constants constants = null;
    private final ArrayList<DBLogin> dbLogins;
    private final JobLauncher launcher;
    private final Job job;
    /**
     * Personal database sessions opened during the run, tracked so that close can release them.
     */
    private ConnectionManager[] personalSessions = PersonalSessionHelper.init();
    /**
     * Starts with an empty root level so the put methods always have a level to write into.
     */
    private RequestStateTask currentRequestStateTask = new RequestStateTask(null);

    private final SSContext.JobContext ssContext;

    /**
     * Records the start time in runtime and builds a new DBLogin from each login of the security
     * object into a list owned by this host, which close later closes. An absent or empty login
     * list leaves dbLogins null, and getDBLogin then finds nothing.
     */
    public JobSSSHost(Security security, JobLauncher launcher, Job job) {
        this.launcher = launcher;
        this.security = security;
        this.job = job;
        requestState = new ByteArrayOutputStream();
        requestStateWriter = new TaggedWriter(requestState);
        runtime = System.currentTimeMillis();
        ArrayList<DBLogin> dbLogins = security.getDbLogins();
        if (dbLogins != null && !dbLogins.isEmpty()) {
            this.dbLogins = new ArrayList<>(dbLogins.size());
            for(DBLogin dbl : dbLogins) {
                this.dbLogins.add(new DBLogin(dbl));
            }
        } else {
            this.dbLogins = null;
        }

        ssContext = new SSContext.JobContext(this);
    }
    @Override
    public String toLogString() {
        return "job(nodeId: " + NumberConverter.doubleToString(job.nodeId) + ")";
    }

    @Override
    public long getHostID() {
        return hostId;
    }

    @Override
    public double getUserID() {
        return security.id;
    }

    @Override
    public int getTimeZoneOffset() {
        return DateTime.serverZoneOffset();
    }

    @Override
    public double getEffectiveUserID() {
        return security.id;
    }

    @Override
    public void idle() {
        // Both collaborators are null-checked; the launcher gets its idle call and the job runs
        // its timeout check while a script is executing.
        if (launcher != null) {
            launcher.idle();
        }
        if (job != null) {
            job.checkTimeout();
        }
    }

    @Override
    synchronized public void putRequestStateCaption(String caption) throws IOException {
        currentRequestStateTask.caption = caption;
    }

    @Override
    synchronized public void putRequestStateText(String msg) throws IOException {
        currentRequestStateTask.text = msg;
    }

    @Override
    public void putRequestStateResultText(String msg) throws IOException {

    }

    @Override
    synchronized public void putRequestStateInstruction(String message) throws IOException {
        currentRequestStateTask.instruction = message;
    }

    @Override
    synchronized public void putRequestStateProgressMin(int min) throws IOException {
        currentRequestStateTask.progressMin = min;
    }

    @Override
    synchronized public void putRequestStateProgressMax(int max) throws IOException {
        currentRequestStateTask.progressMax = max;
    }

    @Override
    synchronized public void putRequestStateProgressPosition(int pos) throws IOException {
        currentRequestStateTask.progressPosition = pos;
    }

    @Override
    synchronized public void putRequestStateProgressVisible(boolean isVisible) throws IOException {
        currentRequestStateTask.progressVisible = isVisible;
    }

    @Override
    synchronized public void putRequestStateLog(String msg) throws IOException {
        // Unlike the field setters, log messages are appended right away to the byte buffer as tag
        // 3 records, so each message is kept in order rather than overwritten.
        requestStateWriter.putAnsi(3, msg);

    }

    @Override
    synchronized public void putRequestStateEnter() throws Exception {
        // Pushes a new, empty level whose previous is the current one; from then on the setters
        // change only the new level.
        currentRequestStateTask = new RequestStateTask(currentRequestStateTask);
    }

    @Override
    synchronized public void putRequestStateLeave() throws Exception {
        // Leaving at the root does not fail: the root is replaced by a fresh empty level, which
        // discards its caption, text and progress values.
        if (currentRequestStateTask.previous == null) {
            currentRequestStateTask = new RequestStateTask(null);
        } else {
            currentRequestStateTask = currentRequestStateTask.previous;
        }
    }

    @Override
    synchronized public void writeLog(String msg) throws IOException {
        // writeLog and writeLogLine differ only in the tag, 9 or 10, under which the message is
        // appended.
        requestStateWriter.putAnsi(9, msg);
    }

    @Override
    synchronized public void writeLogLine(String msg) throws IOException {
        requestStateWriter.putAnsi(10, msg);
    }

    @Override
    public void setTopLevelScope(Scriptable topLevelScope) {
        this.topLevelScope = topLevelScope;
    }

    @Override
    public Scriptable getTopLevelScope() {
        return topLevelScope;
    }

    @Override
    public Constants getConstants() {
        return constants;
    }
    @Override
    public void setConstants(Constants constants) {
        this.constants = constants;
    }

    @Override
    public SSContext getRootContext() {
        return ssContext;
    }

    @Override
    public boolean isCancelled() {
        if (launcher != null) {
            // Without a launcher the job never reports cancellation.
            return launcher.isCancelled();
        }
        return false;
    }

    @Override
    public String getCancelReason() {
        return null;
    }

    @Override
    public void sendTraceLabel(SSContext context, String text) {

    }

    public long getRuntime() {
        return runtime;
    }

    /**
     * Builds a snapshot without changing the host's state. After the writer is flushed, the bytes
     * logged so far are copied into a new stream and the task stack is serialized after them. For
     * example, after two log calls and one putRequestStateEnter, the result holds the two log
     * records, then the root level's fields, a tag 11 separator and the inner level's fields.
     */
    synchronized byte[] getRequestStateContent() throws IOException {
        requestStateWriter.flush();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(requestState.internalBuffer(), 0, requestState.size());
        TaggedWriter writer = new TaggedWriter(result);
        writeRequestStateTasks_R(currentRequestStateTask, writer);
        return result.toByteArray();
    }

    /**
     * Recurses to the root first, so levels are written from outermost to innermost, with an empty
     * tag 11 after each enclosing level as a separator. Within a level, null strings are skipped,
     * visibility is written only when true, and each progress number is written unless it equals
     * Integer.MIN_VALUE.
     */
    private static void writeRequestStateTasks_R(RequestStateTask task, TaggedWriter writer) throws IOException {
        if (task.previous != null) {
            writeRequestStateTasks_R(task.previous, writer);
            writer.putEmpty(11);
        }
        if (task.caption != null) {
            writer.putAnsi(1, task.caption);
        }
        if (task.instruction != null) {
            writer.putAnsi(8, task.instruction);
        }
        if (task.text != null) {
            writer.putAnsi(2, task.text);
        }
        if (task.progressVisible) {
            writer.putBool(7, true);
        }
        if (task.progressMin != Integer.MIN_VALUE) {
            writer.putInt32(4, task.progressMin);
        }
        if (task.progressMax != Integer.MIN_VALUE) {
            writer.putInt32(5, task.progressMax);
        }
        if (task.progressPosition != Integer.MIN_VALUE) {
            writer.putInt32(6, task.progressPosition);
        }
    }

    @Override
    public VersionInfo getClientVersion() {
        return null;
    }

    @Override
    public double getNodeID() {
        // Without a launcher the node id is reported as 0.
        if (launcher != null) {
            return launcher.key();
        }
        return 0;
    }

    /**
     * Returns the descriptor adjusted by the first host-owned login whose database id equals the
     * descriptor's node id; it returns null when there are no logins or none matches.
     */
    @Override
    public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) throws SQLException {
        if (dbLogins == null) {
            return null;
        }
        for(DBLogin dbl : dbLogins) {
            if (dbl.getDatabaseId() == db.getNodeId()) {
                return dbl.adjust(db);
            }
        }
        return null;
    }

    /**
     * Closes the personal sessions first, then each database login. An SQLException from one login
     * is logged and the loop goes on, so one failure does not leave the remaining logins open.
     */
    public void close() {
        PersonalSessionHelper.closeAll(this, personalSessions);
        if (dbLogins != null) {
            for(DBLogin dbl : dbLogins) {
                try {
                    dbl.close();
                } catch(SQLException ex) {
                    Core.logger.error(null, ex);
                }
            }
        }
    }

    public double getLoginRecordID() {
        return 0d;
    }
    @Override
    public double getSessionID() {
        return 0d;
    }

    @Override
    public void sendResult() throws Exception {

    }

    
    @Override
    public Client client() {
        return null;
    }

    @Override
    public Security security() {
        return security;
    }

    /**
     * Field initializers run before the constructor body, so the id from Core.newHostID is already
     * set when the host is constructed.
     */
    private long hostId = Core.newHostID();

    @Override
    public void appendToLog(String msg) throws Exception {

    }

    
    /**
     * Statistics slot written and read through the two rqstat methods; it stays null until
     * rqstat(value) is called.
     */
    RequestStatistics.Value rqstat;
    @Override
    public RequestStatistics.Value rqstat() {
        return rqstat;
    }
    
    @Override
    public SSContext getSSContext() {
        return ssContext;
    }

    @Override
    public void rqstat(RequestStatistics.Value rqstat) {
        this.rqstat = rqstat;
    }

    @Override
    public void contextMessage(LogContext.Builder out) {
        job.contextMessage(out);
    }

    @Override
    public void personalSessionCreated(ConnectionManager ps) {
        // The array returned by add replaces the field, whereas remove is given the existing
        // array.
        personalSessions = PersonalSessionHelper.add(personalSessions, ps);
    }

    @Override
    public void personalSessionClosed(ConnectionManager ps) {
        PersonalSessionHelper.remove(personalSessions, ps);
    }

    @Override
    public void standing(long time) {

    }

}
