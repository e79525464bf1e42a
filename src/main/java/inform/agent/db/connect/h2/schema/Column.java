/*
 * An H2 column that changes itself by running ALTER TABLE statements through the given Statement:
 * a type or size change, a nullability change, a drop and a rename. Scheme supplies the SQL type
 * text and the default clause.
 */
package inform.agent.db.connect.h2.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class Column extends DbColumn {
    public Column(String name, DataType type, FieldDescriptor.BlobRawType brt, boolean nullable, int size, DbTable table) {
        super(name, type, brt, nullable, size, table);
    }

    @Override
    public void internal_setType(
            SSContext ssContext,
            Statement statement, DataType type,
            FieldDescriptor.BlobRawType brt, int size,
            boolean nullable, boolean keyable,
            FieldDescriptor fd) throws SQLException {
        try {
            // Each of the two statements runs only if its own attribute differs, so one call
            // issues zero, one or two ALTERs.
            if (type != this.type || size != this.size) {
                statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s %s %s",
                        table.fullName(),
                        name(),
                        scheme().ct2sql(type, brt, size, keyable),
                        scheme().columnDefValue(fd, false)));
            }
            if (nullable != this.nullable) {
                // When nullable is set the middle word is empty, giving "SET  NULL", otherwise
                // "SET NOT NULL".
                statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s SET %s NULL", table.fullName(), name(), nullable ? "" : "NOT"));
            }
        } catch (SQLException e) {
            Throwable c = e.getCause();
            // A cause with SQLState 42804 becomes SQLFeatureNotSupportedException, so callers can
            // handle it apart from other failures. All other errors propagate unchanged.
            if (c instanceof SQLException && "42804".equals(((SQLException) c).getSQLState())) {
                throw new SQLFeatureNotSupportedException(c);
            }
            throw e;
        }
    }

    @Override
    protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException {
        // A foreign-key constraint with a name is dropped before the column. Without a name, only
        // the column drop runs.
        if (isForeignKey() && !Strings.isVoid(foreignKeyName)) {
            statement.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP CONSTRAINT " + foreignKeyName);
        }
        statement.execute(ssContext, String.format("ALTER TABLE %s DROP COLUMN %s", table.fullName(), name()));
    }

    @Override
    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        // The new name is used exactly as given and does not pass through toCaseIfNeed.
        statement.execute(ssContext, String.format("ALTER TABLE %s ALTER COLUMN %s RENAME TO %s", table.fullName(), name(), to));
    }
}
