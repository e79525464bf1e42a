package org.postgresql.jdbc;

import org.postgresql.core.Oid;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Project helper placed in the driver's package to reach the driver's protected binding API.
 */
public final class PgPreparedStatementHelper {
    private PgPreparedStatementHelper() {
    }

    /**
     * Binds a double as a NUMERIC literal (its shortest decimal form) instead of a float8 value,
     * so that the server compares and stores it without binary rounding.
     */
    public static void setDoubleAsNumeric(PreparedStatement stmt, int parameterIndex, double x) throws SQLException {
        // unwrap reaches the driver's own statement class; Double.toString(0.1) is "0.1", so
        // NUMERIC gets exactly 0.1 rather than the nearest binary fraction.
        stmt.unwrap(PgPreparedStatement.class).bindLiteral(parameterIndex, Double.toString(x), Oid.NUMERIC);
    }
}
