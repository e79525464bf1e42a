/*
 * Supplies a database connection that is opened only on the first request and then reused, with a
 * read-only flag that may be set before or after opening. Commit and read-only calls reach the
 * connection only once it exists. The metabase variant opens a privileged metabase connection
 * under a caller label and can close it so that the next request reconnects.
 */
package inform.agent.db.connect;

import java.sql.SQLException;

public interface Connector {
    public DatabaseConnection connection() throws SQLException;

    public void commit() throws SQLException;
    public void markAsReadonly() throws IllegalStateException;

    public static abstract class Lazy implements Connector {
        protected DatabaseConnection connection;

        private boolean readonly;

        public DatabaseConnection connection() throws SQLException {
            if (connection == null) {
                connection = connect();
                // A read-only mark set before the first connect is applied here, so markAsReadonly
                // and connection() work in either order.
                if (readonly)
                    connection.markAsReadonly();
            }
            return connection;
        }

        public void commit() throws SQLException {
             // Committing before any connection has been opened does nothing.
             if (connection != null)
                 connection.commit();
        }

        public void markAsReadonly() throws IllegalStateException {
            readonly = true;
            if (connection != null)
                connection.markAsReadonly();
        }

        protected abstract DatabaseConnection connect() throws SQLException;
    }

    public static class Metabase extends Lazy {
        private final String who;

        public Metabase(String who) {
            this.who = who;
        }
        public Metabase() {
            // Uses a fixed label when the caller gives none.
            this("MetabaseLazyConnector");
        }

        public void close() throws SQLException {
            if (connection != null) {
                connection.close();
                // Clearing the field makes the next connection() call open a new privileged
                // connection.
                connection = null;
            }
        }

        protected DatabaseConnection connect() throws SQLException {
            return DatabaseDescriptor.getMetabase().connectPrivileged(who);
        }
    }
}
