/*
 * Represents one web request to scripts as a server-side host, and also as a Future that completes
 * when the request is closed. Request-state, progress and log updates are not sent directly:
 * putJSON appends them as [command,argument] pairs to a shared buffer, and poolJSON drains it.
 * Cancellation has two sources: an explicit cancel() call, or the Jetty connection's input being
 * shut down. Running work notices it only by calling idle(). close() ends the request by releasing
 * personal sessions and database logins and waking threads waiting in get().
 */
package inform.agent.web;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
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

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.io.AbstractConnection;
import org.mozilla.javascript.Scriptable;

public class WebServerSideHost implements ServerSideHost, Future<Void>, FutureInfo {

    /**
     * Adds the ScriptableHost state, a top-level scope and constants, as plain fields.
     * getRootContext returns whatever setSSContext stored, so it is null until that has been
     * called.
     */
    public static class WithScriptable extends WebServerSideHost implements ScriptableHost {
        public WithScriptable(double nodeId, Session.User user, AbstractConnection connection) {
            super(nodeId, user, connection);
        }
        @Override
        public Scriptable getTopLevelScope() {
            return topLevelScope;
        }
        @Override
        public void setTopLevelScope(Scriptable s) {
            topLevelScope = s;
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
            return getSSContext();
        }

        Scriptable topLevelScope;
        Constants constants;
    }

    public WebServerSideHost(double nodeId, Session.User user, AbstractConnection connection) {
        this.nodeId = nodeId;
        this.user = user;
        // The user's logins are captured once here; close() later closes each of them, and
        // getDBLogin searches them.
        this.dbLogins = user.dbLogins();
        this.connection = connection;
    }

    public WebServerSideHost(double nodeId, Session session, String asyncId, AbstractConnection connection) {
        this(nodeId, session.user(), connection);
        // Registers this host in the session's store under asyncId, after the other constructor
        // has fully initialised it.
        session.store().put(asyncId, this);
    }

    public void setSSContext(SSContext ssc) {
        ssContext = ssc;
    }

    /**
     * done is set before notifyAll so that waiters in get() see it as true when they wake.
     * Database logins are closed after the waiters are released; a failing close is logged and the
     * remaining logins are still closed.
     */
    public void close() {
        PersonalSessionHelper.closeAll(this, personalSessions);
        done = true;
        // wake up threads blocked in get()
        synchronized (this) {
            notifyAll();
        }
        if (dbLogins != null) {
            for (DBLogin d : dbLogins) {
                try {
                    d.close();
                } catch (SQLException ex) {
                    Core.logger.error(null, ex);
                }
            }
        }
    }

    @Override
    public long getHostID() {
        return 0;
    }
    @Override
    public String toLogString() {
        return "web request(nodeId: " + NumberConverter.doubleToString(nodeId) + ")";
    }

    @Override
    public double getUserID() {
        return user.id();
    }
    @Override
    public int getTimeZoneOffset() {
        return DateTime.serverZoneOffset();
    }
    @Override
    public double getEffectiveUserID() {
        return user.id();
    }

    @Override
    public void idle() {
        // cancelThrowed makes idle throw only the first time it sees cancellation. Later calls
        // return normally even though isCancelled stays true.
        if (!cancelThrowed && isCancelled()) {
            cancelThrowed = true;
            throw new CancelRequestException();
        }
    }

    //requests state manipulations
    @Override
    public void putRequestStateCaption(String caption) throws Exception {
        // Each request-state method maps to a short command code in the JSON buffer; enter and
        // leave carry a null argument.
        putJSON("capt", caption);
    }
    @Override
    public void putRequestStateText(String msg) throws Exception {
        putJSON("text", msg);
    }
    @Override
    public void putRequestStateResultText(String text) throws Exception {
        putJSON("resultText", text);
    }
    @Override
    public void putRequestStateInstruction(String message) throws Exception {
        putJSON("inst", message);
    }
    @Override
    public void putRequestStateProgressMin(int min) throws Exception {
        putJSON("p_mn", min);
    }
    @Override
    public void putRequestStateProgressMax(int max) throws Exception {
        putJSON("p_mx", max);
    }
    @Override
    public void putRequestStateProgressPosition(int pos) throws Exception {
        putJSON("p_ps", pos);
    }
    @Override
    public void putRequestStateProgressVisible(boolean isVisible) throws Exception {
        putJSON("p_vs", isVisible);
    }
    @Override
    public void putRequestStateLog(String msg) throws Exception {
        putJSON("r_lg", msg);
    }
    @Override
    public void putRequestStateEnter() throws Exception {
        putJSON("enter", null);
    }
    @Override
    public void putRequestStateLeave() throws Exception {
        putJSON("leave", null);
    }

    @Override
    public void writeLog(String msg) throws Exception {
        putJSON("lg_w", msg);
    }
    @Override
    public void appendToLog(String msg) throws Exception {
        putJSON("lg_a", msg);
    }
    @Override
    public void writeLogLine(String msg) throws Exception {
        putJSON("lg_l", msg);
    }
    @Override
    public VersionInfo getClientVersion() {
        return CLIENT_VERSION;
    }

    @Override
    public double getNodeID() {
        return nodeId;
    }

    /**
     * Login record, client and session ids are fixed at zero for web requests, as is the host id
     * above.
     */
    public double getLoginRecordID() {
        return 0.0d;
    }

    public int getClientID() {
        return 0;
    }

    @Override
    public double getSessionID() {
        return 0;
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
        return Security.ZERO;
    }

    @Override
    public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) throws SQLException {
        // Returns the first login whose database id equals the descriptor's node id, adjusted to
        // that descriptor. It returns null when the user has no logins or none match.
        if (dbLogins == null)
            return null;
        for (DBLogin dbl : dbLogins) {
            if (dbl.getDatabaseId() == db.getNodeId()) {
                return dbl.adjust(db);
            }
        }
        return null;
    }

    //Cancellation support

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Once close() has set done, cancel returns false and leaves the flag unchanged.
        // mayInterruptIfRunning is ignored: work stops only when it next calls idle().
        if (isDone())
            return false;
        cancelled = true;
        return true;
    }
    @Override
    public boolean isCancelled() {
        if (cancelled)
            return true;
        // A client whose input side has shut down counts as cancelled even if cancel() was never
        // called.
        if (isClientInputShutdown())
            return true;
        return false;
    }
    @Override
    public String getCancelReason() {
        return null;
    }

    //Timings

    @Override
    public void sendTraceLabel(SSContext ssc, String lbl) {
    }


    private boolean isClientInputShutdown() {
        // With no connection there is no client to watch, so only the explicit flag can cancel.
        return connection != null && connection.getEndPoint().isInputShutdown();
    }

    //Future<Void> implementation

    @Override
    public boolean isDone() {
        return done;
    }
    @Override
    public Void get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            // The loop re-checks done after every wake-up, so get returns only after close() has
            // run.
            while (!done) {
                wait();
            }
        }
        return null;
    }
    @Override
    public Void get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most once for the given time and then re-reads done; if it is still false,
        // TimeoutException is thrown.
        if (!done)
            synchronized (this) {
                unit.timedWait(this, timeout);
            }
        if (!done)
            throw new TimeoutException();
        return null;
    }

    @Override
    public String poolJSON() {
        String result;
        // Reading and clearing under the same lock as putJSON makes each entry land in exactly one
        // drained result, this one or the next.
        synchronized (json) {
            result = json.toString();
            json.setLength(0);
        }
        return result;
    }

    /**
     * A comma is written only between entries, so two calls leave the buffer as [c1,a1],[c2,a2]
     * with no enclosing brackets. Each part is encoded by JSON.toString.
     */
    private void putJSON(String cmd, Object arg) {
        synchronized (json) {
            if (json.length() > 0)
                json.append(',');
            json.append('[').append(JSON.toString(cmd)).append(',').append(JSON.toString(arg)).append(']');
        }
    }

    @Override
    public RequestStatistics.Value rqstat() {
        return null;
    }
    @Override
    public void rqstat(RequestStatistics.Value rqstat) {
    }

    @Override
    public void personalSessionCreated(ConnectionManager ps) {
        // add returns the array to keep, which may be a new one, so the field is reassigned;
        // close() hands the final array to closeAll.
        personalSessions = PersonalSessionHelper.add(personalSessions, ps);
    }
    @Override
    public void personalSessionClosed(ConnectionManager ps) {
        PersonalSessionHelper.remove(personalSessions, ps);
    }

    @Override
    public SSContext getSSContext() {
        return ssContext;
    }

    @Override
    public void standing(long time) {
    }

    /**
     * One default VersionInfo is shared by every instance and returned as the client version.
     */
    private static final VersionInfo CLIENT_VERSION = new VersionInfo();

    private final double nodeId;
    private final Session.User user;
    private final Collection<DBLogin> dbLogins;
    /**
     * The buffer also serves as the lock for putJSON and poolJSON, which keeps appends and drains
     * from interleaving.
     */
    private final StringBuilder json = new StringBuilder();
    private ConnectionManager[] personalSessions = PersonalSessionHelper.init();
    /**
     * Touched only by idle(), on the thread running the request, so it is not volatile.
     */
    private boolean cancelThrowed;
    /**
     * Both flags are volatile because close() and cancel() may run on another thread than the ones
     * polling isDone, isCancelled or get.
     */
    private volatile boolean done;
    private volatile boolean cancelled;
    private final AbstractConnection connection;

    /**
     * Null until setSSContext is called; getSSContext and WithScriptable.getRootContext return
     * this value.
     */
    private SSContext ssContext;
}
