/*
 * Keeps cooperative locks on metadata nodes and on node replications as rows in a shared locks
 * table, keyed by lock type, node id and record id. Taking a lock means inserting a row, and any
 * insert error counts as the lock being held. After that first failure, stale rows are purged and
 * the insert is tried once more. Stale rows are those of a dead session of this application, or of
 * an application missing from the agents table or inactive past a threshold. If taking the lock
 * still fails, the current holder is read back as a Locker, which the caller can turn into a
 * message or an exception. Public entry points open their own metabase connection and close it in
 * finally, while the private helpers work on a passed connection and commit or roll back each
 * statement themselves.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Блокировки узлов.
 */
public class LockEngine {
    
    // типы блокировок
    private static final int LOCK_MTD = 1;
    /**
     * Both codes go into the LOCK_TYPE column, and lookups and per-node deletes filter on it, so a
     * node lock and a replica lock on the same node and record are kept apart.
     */
    private static final int LOCK_REPLICA = 2;

    /**
     * Описатель блокировки. Если владелец блокировки не определен,
     * то sessionId == -1.
     */
    public static class Locker {
        /**
         * Primary key of the lock row; validateLocks deletes a lock held by a dead local session
         * by this value alone.
         */
        private final double lockId;
        /**
         * Application that inserted the row; validateLocks compares it with Core.getApplicationId
         * to decide whether the owning session can be checked in this process.
         */
        private final double applicationId;
        
        /** тип блокировки: LOCK_MTD или LOCK_REPLICA */
        private final int locType;
        
        private final double nodeId;

        /** само значение зависит от вида блокировки */
        private final double recordId;
        
        private final double userId;
        /**
         * A value of -1 marks a placeholder built when the insert failed but no holder row was
         * found; replica locks are stored with 0.
         */
        private final double sessionId;
        
        /**
         * Время создания блокировки. Равно 0, если время не задано.
         */
        private final long time;
        
        /**
         * Placeholder lockers are built through this constructor with zero ids, session -1 and
         * time 0.
         */
        Locker(double lockId, double applicationId, int locType, 
               double nodeId, double recordId, double userId, double sessionId, long time) 
        {
            this.lockId = lockId;
            this.applicationId = applicationId;
            this.locType = locType;
            this.nodeId = nodeId;
            this.recordId = recordId;
            this.userId = userId;
            this.sessionId = sessionId;
            this.time = time;
        }
        
        /**
         * A null timestamp maps to 0, which getReplicaError reads as having no start time.
         */
        Locker(double lockId, double applicationId, int locType, 
               double nodeId, double recordId, double userId, double sessionId,
               Timestamp time) 
        {
            this(lockId, applicationId, locType, nodeId, recordId, 
                 userId, sessionId, (time != null) ? time.getTime() : 0);
        }
        
        public void throwNode(Node node) {
            throwNode(node, null);
        }
        
        /**
         * Always throws and never returns normally. The message names the node as locked, and when
         * userId is non-zero it adds the resolved user name (empty if the lookup gives null) and
         * the numeric id in brackets. The optional message goes on a new line. Any non-zero
         * session, including the -1 placeholder, is attached as exception detail.
         */
        public void throwNode(Node node, String message) {
            StringBuilder msg = new StringBuilder();
            msg.append("Узел '").append(node.getName());
            msg.append("' заблокирован");
            if (userId != 0.0) {
                String name = MtdEngine.tryGetUserName(userId);
                if (name == null) {
                    name = "";
                }

                msg.append(" пользователем ").append(name).append(" [");
                msg.append(NumberConverter.doubleToString(userId));
                msg.append(']');
            }
            if (message != null) {
                msg.append("\r\n").append(message);
            }
            InformException ex = new InformException(msg.toString());
            if (sessionId != 0.0) {
                ex.detail("SessionID: "+NumberConverter.doubleToString(sessionId));
            }
            throw ex;
        }
        
        /**
         * Возвращает текст ошибки для уже выполняющейся репликации.
         */
        public String getReplicaError() {
            // Both ids are resolved through tryGetNodeName: nodeId is the replicated node and
            // recordId is the channel node. The casts to long drop any fraction, so an id of
            // 1234.0 prints as [1234]. The user name lookup result is concatenated as returned.
            String text = "Репликация \"" + MtdEngine.tryGetNodeName(nodeId) + "\" " +
                    "[" + (long)nodeId + "] " +
                    "по каналу \"" + MtdEngine.tryGetNodeName(recordId) + "\" " +
                    "[" + (long)recordId + "] " +
                    "уже выполняется\n" +
                    " пользователь \"" + MtdEngine.tryGetUserName(userId) + "\" " +
                    "[" + (long)userId + "]";
            // time holds the millisecond value from Timestamp.getTime; 0 means the row had no
            // creation time, and the start time part is left out.
            if (time != 0) {
                double dt = DateTime.fromUnixTime(time);
                text +=" время начала " + DateTime.toString(dt);
            }
            return text;
        }

        public double getNodeId() {
            return nodeId;
        }
        
        public double getSessionId() {
            return sessionId;
        }
        
        public double getUserId() {
            return userId;
        }
        
        /**
         * Never returns null: a zero userId and an unresolved name both give an empty string.
         */
        public String getUserName() {
            if (userId == 0) {
                return "";
            }
            else {
                String name = MtdEngine.tryGetUserName(userId);
                if (name == null) {
                    return "";
                }
                else {
                    return name;
                }
            }
        }
    }

    /**
     * Возвращает locker для МТД узла.
     */
    public static Locker getNodeLocker(double nodeId, double recordId, double sessionId) throws InformException {
        // The connection is opened here and closed in finally; any failure, SQLException included,
        // is rethrown through InformException.wrap.
        try {
            Connector.Metabase mtd = new Connector.Metabase();
            try {
                return getLocker(LOCK_MTD, nodeId, recordId, sessionId, mtd.connection());
            }
            finally {
                mtd.close();
            }
        }
        catch(Throwable ex) {
            throw InformException.wrap(ex);
        }
    }
    
    /**
     * Возвращает locker для МТД узла.
     */
    public static Locker getNodeLocker(double nodeId, double recordId, double sessionId, DatabaseConnection connection) throws SQLException {
        // The caller owns the connection, and SQLException passes through unwrapped. A non-zero
        // sessionId excludes that session's own lock from the lookup.
        return getLocker(LOCK_MTD, nodeId, recordId, sessionId, connection);
    }
    
    /**
     * Возвращает locker для репликации узла.
     */
    public static Locker getReplicaLocker(double nodeId, double recordId, DatabaseConnection connection) throws SQLException {
        // Session 0 selects the unfiltered query, so a holder of the replica lock is found
        // whatever its session.
        return getLocker(LOCK_REPLICA, nodeId, recordId, 0, connection);
    }
    
    /**
     * Запросы описателя блокировки.
     */
    private final static String sqlSelectLocker = "select L.ID"+
            ",L.APP_ID,L.USER_ID"+
            ",L.SESSION_ID,"+
            "L.CREATION_TIME from "+
            MetadataNodeReader.mtdLocksTableName+" L where "+
            "L.LOCK_TYPE=? and "+
            "L.NODE_ID=? and "+
            "L.RECORD_ID=?";
    
    /**
     * Used for a non-zero sessionId, to find a lock held by some other session; that session id is
     * bound as the fourth parameter.
     */
    private final static String
            getSqlSelectLockerExceptSession = sqlSelectLocker+
                " and L.SESSION_ID<>?";
    private static Locker getLocker(int lockType, double nodeId, double recordId, 
                                    double sessionId, DatabaseConnection connection) 
            throws SQLException 
    {
        // sessionId 0 picks the three-parameter query; any other value picks the variant that
        // needs the fourth parameter set below.
        PreparedStatement stmt = connection.prepareStatement("LockEngine.getLocker",
                (sessionId == 0) ? sqlSelectLocker : getSqlSelectLockerExceptSession);
        try {
            stmt.setDouble(1, lockType);
            stmt.setDouble(2, nodeId);
            stmt.setDouble(3, recordId);
            if (sessionId != 0.0) {
                stmt.setDouble(4, sessionId);
            }
            ResultSet rset = stmt.executeQuery(connection.getSSContext());
            try {
                // Only the first matching row is read; if several rows match, which one comes back
                // depends on the row order the database returns.
                if (rset.next()) {
                    double lockId = rset.getAsDouble(1);
                    double appId = rset.getAsDouble(2);
                    double userId = rset.getAsDouble(3);
                    // The sessionId argument is overwritten with the stored value, so the Locker
                    // shows the holder's session, not the one used for filtering.
                    sessionId = rset.getAsDouble(4);
                    java.sql.Timestamp time = rset.getTimestamp(5);
                    return new Locker(lockId, appId, lockType, nodeId, recordId, 
                                      userId, sessionId, (time != null) ? time.getTime() : 0);
                }
            }
            finally {
                rset.close();
            }
        }
        finally {
            stmt.close();
        }
        
        // null means no row matched: there is no lock, or with a session filter, no lock from
        // another session.
        return null;
    }
    
    /**
     * Блокировка узла. Если блокировка установлена, то возвращает null,
     * если не установлена, то возвращает Locker, по которому можно определить
     * чья блокировка установлена.
     */
    public static Locker lockNode(double nodeId, double recordId, Client client) throws SQLException {
        // Unlike lockReplica, SQL failures here propagate as SQLException rather than being
        // wrapped.
        Connector.Metabase mtd = new Connector.Metabase();
        try {
            DatabaseConnection dbcon = mtd.connection();
            // если удалось установить блокировку на МТД, то вернет null,
            // если не удалось установить, возвращает текущего локера (если есть)
            if (insertLockValidated(LOCK_MTD, nodeId, recordId, client.getUserId(), 
                                    client.getSessionId(), dbcon))
            {
                return null;
            }
            // блокировку установить не удалось, узнаем, кто установил
            Locker locker = getLocker(LOCK_MTD, nodeId, recordId, 0, dbcon);
            // The lookup above passes session 0 and so can find this client's own row, for example
            // on a repeated lock request; that case is answered with null as success.
            if (locker == null) {
                // чужой блокировки нет, но установить блокировку не удалось
                return new Locker(0, 0, LOCK_MTD, nodeId, recordId, 0, -1, 0);
            }
            else 
            if (locker.sessionId == client.getSessionId()) {
                // данная сессия уже установила, возвратим удачу
                return null;
            }
            else {
                // Reached only when the holder row belongs to another session; the caller can pass
                // it to throwNode.
                return locker;
            }
        }
        finally { 
            mtd.close(); 
        }
    }
    
    /**
     * Блокировка репликации узла. Если блокировка установлена, то возвращает null,
     * если не установлена, то возвращает Locker, по которому можно определить
     * чья блокировка установлена.
     */
    public static Locker lockReplica(double nodeId, double recordId, double userId) {
        try {
            Connector.Metabase mtd = new Connector.Metabase();
            try {
                DatabaseConnection dbcon = mtd.connection();
                // Replica locks are stored with session 0. The dead-session check in validateLocks
                // needs a non-zero session, so it never applies to them, and only the stale-agent
                // purge can clear one.
                if (insertLockValidated(LOCK_REPLICA, nodeId, recordId, userId, 0, dbcon)) {
                    return null;
                }
                // не удалось выполнить блокировку
                Locker locker = getLocker(LOCK_REPLICA, nodeId, recordId, 0, dbcon);
                if (locker != null) {
                    return locker;
                }
                // блокировку не получается выполнить, но и владельца нет
                return new Locker(0, 0, LOCK_REPLICA, nodeId, recordId, 0, -1, 0);
            }
            finally { mtd.close(); }
        }
        catch(Throwable ex) {
            // Checked and unchecked failures alike leave this method through InformException.wrap.
            throw InformException.wrap(ex);
        }
    }

    /**
     * Удаление блокировки узла.
     */
    public static void unlockNode(double nodeId, double recordId) throws SQLException {
        Connector.Metabase mtd = new Connector.Metabase();
        try {
            // Removes the row no matter which session or application holds it; no ownership check
            // is made here.
            deleteLock(LOCK_MTD, nodeId, recordId, mtd.connection());
        }
        finally { 
            mtd.close(); 
        }
    }
    
    /**
     * Удаление блокировки репликации узла.
     */
    public static void unlockReplica(double nodeId, double recordId) {
        try {
            Connector.Metabase mtd = new Connector.Metabase();
            try {
                // Like unlockNode, this removes the replica row without checking who holds it, but
                // failures come back wrapped.
                deleteLock(LOCK_REPLICA, nodeId, recordId, mtd.connection());
            }
            finally { mtd.close(); }
        }
        catch(Throwable ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Удаляет все блокировки, установленные клиентом (по sessionId).
     */
    public static void unlockAll(Client client) {
        try {
            Connector.Metabase mtd = new Connector.Metabase();
            try {
                unlockAll(client, mtd.connection());
            }
            finally { 
                mtd.close(); 
            }
        }
        catch(Throwable ex) {
            throw InformException.wrap(ex);
        }
    }

    private static final String sqlDeleteAllClientLocks = "delete from " +
            MetadataNodeReader.mtdLocksTableName+" where "+
            "SESSION_ID=?";
    /**
     * Deletes every lock of the session, of either type, and commits. A failure is only logged, so
     * callers never see an error from this. Rows inserted by lockReplica carry session 0 and are
     * not matched by a client's non-zero session id.
     */
    private static void unlockAll(Client client, DatabaseConnection connection) {
        try {
            PreparedStatement stmt = connection.prepareStatement("LockEngine.unlockAll",sqlDeleteAllClientLocks);
            try {
                stmt.setDouble(1, client.getSessionId());
                stmt.executeUpdate(connection.getSSContext());
            }
            finally {
                stmt.close();
            }
            connection.commit();
        }
        catch(Throwable ex) {
            Core.logger.error(null, ex);
        }
    }
    
    /**
     * Удаляет блокировки приложений, которые отсутствуют или неактивны
     * дольше порогового времени.
     */
    static void deleteObsoleteLocks(DatabaseConnection connection) {
        // Removes locks across all types and nodes when their APP_ID has no agent row (A.ID is
        // null after the left join) or the agent's activity age exceeds the bound threshold. The
        // threshold is a fraction of a day compared with the daysBetween expression. For example,
        // an age of 0.01 days (14.4 minutes) exceeds 0.00833, so that agent's locks are deleted.
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        StringBuilder sbuiler = new StringBuilder();
        sbuiler.append("delete from ").append(MetadataNodeReader.mtdLocksTableName);
        sbuiler.append(" where ").append("ID").append(" in ");
        sbuiler.append("(select L.").append("ID");
        sbuiler.append(" from ").append(MetadataNodeReader.mtdLocksTableName).append(" L ");
        sbuiler.append("left outer join ").append(MetadataNodeReader.mtdAgentsTableName).append(" A ");
        sbuiler.append("ON A.ID").append("=L.");
        sbuiler.append("APP_ID").append(" where A.ID is null or (");
        // The day-difference expression is produced by the database caps because its syntax
        // depends on the database type.
        caps.daysBetween(sbuiler, caps.currentDateTime(), "A.ACTIVITY");
        sbuiler.append(") > ?)");
        try {
            PreparedStatement stmt = connection.prepareStatement("LockEngine.deleteObsoleteLocks",sbuiler.toString());
            try {
                // порог неактивности: 1/120 суток (12 минут)
                stmt.setDouble(1, 0.008333333333333333);
                stmt.executeUpdate(connection.getSSContext());
            }
            finally {
                stmt.close();
            }
            connection.commit();
        }
        catch(SQLException ex) {
            // Only SQLException is caught; it is logged, and no rollback is issued here.
            Core.logger.error(null, ex);
        }
    }
    
    /**
     * Проверяет соответствие блокировки сессии.
     * Если блокировка чужая, то проверяет ее на свежесть. Если она протухла -
     * то удаляет ее. В случае удачи возвращает true, и тогда вызывающая
     * процедура повторит запрос на установку блокировки.
     */
    private static boolean validateLocks(DatabaseConnection connection, int lockType, double nodeId, double recordId)
    {
        // A failed lookup is logged and rolled back, and validation goes on with locker null,
        // which leads straight to the stale-agent purge below.
        Locker locker = null;
        try {
            locker = getLocker(lockType, nodeId, recordId, 0, connection);
        }
        catch(SQLException ex) {
            Core.logger.error(null, ex);
            try {
                connection.rollback();
            }
            catch(SQLException ex2) {
                Core.logger.error(null, ex2);
            }
        }

        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        
        // если блокировка наша, то опровергнем ее наличие, только если у нас
        // нет такой сессии
        if (locker != null) {
            // The local check applies only to rows with a non-zero session from this same
            // application, since only this process's ClientSession registry can tell whether that
            // session is still alive.
            if (locker.sessionId != 0 && 
                locker.applicationId == Core.getApplicationId())
            {
                // For a dead local session, the row is deleted by primary key and true is
                // returned, so insertLockValidated retries the insert. If that delete fails, it is
                // logged and rolled back, and the code falls through to the stale-agent purge.
                if (!ClientSession.hasSession(locker.sessionId)) {
                    String sql = "delete from "+MetadataNodeReader.mtdLocksTableName+
                            " where ID=?";
                    try {
                        PreparedStatement stmt = connection.prepareStatement("LockEngine.validateLocks 1",sql);
                        try {
                            stmt.setDouble(1, locker.lockId);
                            stmt.executeUpdate(connection.getSSContext());
                        }
                        finally {
                            stmt.close();
                        }
                        connection.commit();
                        return true;
                    }
                    catch(SQLException ex) {
                        Core.logger.error(null, ex);
                        try {
                            connection.rollback();
                        }
                        catch(Throwable ex2) {
                            Core.logger.error(null, ex2);
                        }
                    }
                }
            }
        }

        // Same stale-application condition as deleteObsoleteLocks, narrowed to the one type, node
        // and record being requested.
        StringBuilder sbuiler = new StringBuilder();
        sbuiler.append("delete from ").append(MetadataNodeReader.mtdLocksTableName);
        sbuiler.append(" where ").append("LOCK_TYPE").append("=? and ");
        sbuiler.append("NODE_ID").append("=? and ");
        sbuiler.append("RECORD_ID").append("=? and ");
        sbuiler.append("ID").append(" in ");
        sbuiler.append("(select L.").append("ID");
        sbuiler.append(" from ").append(MetadataNodeReader.mtdLocksTableName).append(" L ");
        sbuiler.append("left outer join ").append(MetadataNodeReader.mtdAgentsTableName).append(" A ");
        sbuiler.append("ON A.ID").append("=L.");
        sbuiler.append("APP_ID").append(" where A.ID is null or (");
        caps.daysBetween(sbuiler, caps.currentDateTime(), "A.ACTIVITY");
        sbuiler.append(") > ?)");
        try {
            PreparedStatement stmt = connection.prepareStatement("LockEngine.validateLocks 2",sbuiler.toString());
            try {
                stmt.setDouble(1, lockType);
                stmt.setDouble(2, nodeId);
                stmt.setDouble(3, recordId);
                // порог неактивности: 1/120 суток (12 минут)
                stmt.setDouble(4, 0.008333333333333333);
                stmt.executeUpdate(connection.getSSContext());
            }
            finally {
                stmt.close();
            }
            connection.commit();
            // Returns true whenever the statement runs, even if it deleted nothing, so the retry
            // insert follows and will fail again against a live holder.
            return true;
        }
        catch(SQLException ex2) {
            Core.logger.error(null, ex2);
            try {
                connection.rollback();
            }
            catch(Throwable ex3) {
                Core.logger.error(null, ex3);
            }
            // false stops insertLockValidated from making the second insert attempt.
            return false;
        }
    }
    
    private static final String sqlDeleteLock = "delete from "+
            MetadataNodeReader.mtdLocksTableName+
            " where LOCK_TYPE=? and "+
            "NODE_ID=? and "+
            "RECORD_ID=?";
    /**
     * Commits on success; an SQLException from preparing or executing propagates without a
     * rollback.
     */
    private static void deleteLock(int lockType, double nodeId, double recordId, DatabaseConnection connection) 
            throws SQLException 
    {
        PreparedStatement stmt = connection.prepareStatement("LockEngine.deleteLock",sqlDeleteLock);
        try {
            stmt.setDouble(1, lockType);
            stmt.setDouble(2, nodeId);
            stmt.setDouble(3, recordId);
            stmt.executeUpdate(connection.getSSContext());
        }
        finally {
            stmt.close();
        }
        connection.commit();
    }
    
    private static boolean insertLockValidated(int lockType, double nodeId, double recordId, 
                                               double userId, double sessionId, 
                                               DatabaseConnection connection) 
            throws SQLException 
    {
        // && binds tighter than ||, so this reads insert || (validate && insert). That means at
        // most two insert attempts, with validation run only after the first one fails.
        return insertLock(lockType, nodeId, recordId, userId, sessionId, connection) ||
                validateLocks(connection, lockType, nodeId, recordId) &&
                insertLock(lockType, nodeId, recordId, userId, sessionId, connection);
    }
    
    private static boolean insertLock(int lockType, double nodeId, double recordId, 
                                      double userId, double sessionId, DatabaseConnection connection) 
            throws SQLException 
    {
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        // CREATION_TIME comes from the database's own current-time expression placed in the SQL
        // text, not from a bound parameter, so it follows the database clock.
        String sql = "insert into "+MetadataNodeReader.mtdLocksTableName+
                " (ID, "+
                "APP_ID, "+
                "LOCK_TYPE, "+
                "NODE_ID, "+
                "RECORD_ID, "+
                "USER_ID, "+
                "SESSION_ID, "+
                "CREATION_TIME"+
                ") values (?, ?, ?, ?, ?, ?, ?, "+caps.currentDateTime()+")";
        PreparedStatement stmt = connection.prepareStatement("LockEngine.insertLock", sql);
        try {
            // Each attempt gets a fresh id from Core.generateId, and APP_ID ties the row to this
            // application for validateLocks and the stale-agent purge.
            stmt.setDouble(1, Core.generateId());
            stmt.setDouble(2, Core.getApplicationId());
            stmt.setDouble(3, lockType);
            stmt.setDouble(4, nodeId);
            stmt.setDouble(5, recordId);
            stmt.setDouble(6, userId);
            stmt.setDouble(7, sessionId);
            try {
                stmt.executeUpdate(connection.getSSContext());
                // если ошибки не произошло, то будем считать, что блокировка
                // установлена, не проверяя ее через select
                connection.commit();
                return true;
            }
            catch(SQLException ex2) {
                Core.logger.error(null, ex2);
                try {
                    connection.rollback();
                } catch (Throwable ex3) {
                    Core.logger.error(null, ex3);
                }
                return false;
            }
        }
        finally {
            stmt.close();
        }
    }
}
