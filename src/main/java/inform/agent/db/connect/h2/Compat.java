/*
 * Makes to_date(value, format) callable from H2 SQL: init creates a database alias to the static
 * method, which parses the text with Oracle's DATE.fromText and returns a Timestamp.
 */
package inform.agent.db.connect.h2;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.sql.DATE;

public class Compat {
    public static Timestamp to_date(String value, String format) throws SQLException {
        return DATE.fromText(value, format, null).timestampValue();
    }

    static void init(Statement st) throws SQLException {
        // The "if not exists" clause makes a repeated init on the same database a no-op.
        st.execute("create alias if not exists to_date for \"" + Compat.class.getCanonicalName() + ".to_date\"");
    }
}
