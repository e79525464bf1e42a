/*
 * Declares what server-side request code can ask of the host running it. That covers ids of the
 * host, user, effective user, node and session; the client's version, connection and security
 * objects; database logins; request-state and log output; cancellation checks; and the per-request
 * statistics record.
 */
package inform.agent;

import inform.adt.TimeZoneHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public interface ServerSideHost extends TimeZoneHost
    {

        long                getHostID();

        double             getUserID();

        double             getEffectiveUserID();

        void                     idle();

        /**
         * Each putRequestState method takes a single value and may throw, so callers must handle
         * failures from any state update.
         */
        void putRequestStateCaption(String caption) throws Exception;

        void putRequestStateResultText(String resultText) throws Exception;

        void putRequestStateText(String text) throws Exception;

        void putRequestStateInstruction(String instruction) throws Exception;

        void putRequestStateProgressMin(int min) throws Exception;

        void putRequestStateProgressMax(int max) throws Exception;

        void putRequestStateProgressPosition(int position) throws Exception;

        void putRequestStateProgressVisible(boolean visible) throws Exception;

        void putRequestStateLog(String log) throws Exception;

        void putRequestStateEnter() throws Exception;

        void putRequestStateLeave() throws Exception;

        void                     writeLog(String s) throws Exception;

        void                     appendToLog(String text) throws Exception;

        void                     writeLogLine(String line) throws Exception;

        VersionInfo getClientVersion();

        double             getNodeID();

        double             getSessionID();

        void                     sendResult() throws Exception;

        Client client();

        Security                 security();

        /**
         * Takes a descriptor as a prototype and returns a descriptor for this request, reporting
         * failures as SQLException.
         */
        DatabaseDescriptor getDBLogin(DatabaseDescriptor prototype)
                throws SQLException;

        /**
         * Getter and setter for the RequestStatistics.Value that collects this request's counters
         * before RequestStatistics merges them.
         */
        RequestStatistics.Value             rqstat();

        void                     rqstat(RequestStatistics.Value rqstat);

        void personalSessionCreated(ConnectionManager
                session);

        void          personalSessionClosed(ConnectionManager session);

        SSContext            getSSContext();

        /**
         * Checked together with getCancelReason, which returns the text for a cancellation.
         */
        boolean                  isCancelled();

        String                   getCancelReason();

        void                     sendTraceLabel(SSContext context, String comment) throws Exception;

        void                     standing(long timeLastSlice);

        String                   toLogString();
        }
