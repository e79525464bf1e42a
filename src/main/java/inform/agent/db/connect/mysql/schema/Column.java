/*
 * Changes, renames and drops a MySQL column by running ALTER TABLE statements through the given
 * statement object, and keeps the in-memory type, size and nullability in step after a type
 * change.
 */
package inform.agent.db.connect.mysql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

class Column extends DbColumn {

    public Column(final String name, final DataType type, final FieldDescriptor.BlobRawType brt,
                  final boolean nullable, final int size, final DbTable table) {
        super(name, type, brt, nullable, size, table);
    }

    @Override
    public void internal_setType(final SSContext ssContext, final Statement statement, final DataType type,
                                 final FieldDescriptor.BlobRawType brt, final int size, final boolean nullable,
                                 final boolean keyable, final FieldDescriptor fd) throws SQLException {
        // MODIFY COLUMN restates the whole definition: SQL type from the scheme, the default
        // clause, and "NOT NULL" only when not nullable; otherwise that slot is left empty.
        statement.execute(ssContext, String.format(
                "ALTER TABLE %s MODIFY COLUMN %s %s %s %s"
                , table.fullName()
                , name()
                , table.scheme.ct2sql(type, brt, size, keyable)
                , scheme().columnDefValue(fd, true)
                , (nullable ? "" : "NOT NULL")));
        // Fields are updated only after execute returns, so a failing ALTER leaves the object
        // describing the old column.
        this.type = type;
        this.blobRawType = brt;
        this.size = size;
        this.nullable = nullable;
    }

    @Override
    public void internal_rename(final SSContext ssContext, final Statement statement, final String to)
            throws SQLException {
        // CHANGE COLUMN needs the column type restated, so the current SQL type is appended after
        // the new name.
        statement.execute(ssContext
                , String.format("ALTER TABLE %s CHANGE COLUMN %s %s %s", table.fullName(), name(), to, getSqlType()));
    }

    @Override
    protected void internal_drop(final SSContext ssContext, final Statement statement) throws SQLException {
        // A foreign key constraint on the column is dropped first, and only when its name is
        // known, because MySQL refuses to drop a column that a foreign key uses.
        if (isForeignKey() && !Strings.isVoid(foreignKeyName)) {
            statement.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP FOREIGN KEY " + foreignKeyName);
        }
        statement.execute(ssContext, String.format("ALTER TABLE %s DROP COLUMN %s", table.fullName(), name()));
    }

}
