/*
 * An H2 table that adds columns and indexes and renames itself by running DDL through the given
 * Statement, returning a Column or DbIndex for each new one. newColumnObject builds a column
 * object with type NONE, nullable and size 0 without running any SQL.
 */
package inform.agent.db.connect.h2.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

class Table extends DbTable {
    Table(String name, Scheme scheme) {
        super(name, scheme);
    }

    @Override
    protected DbColumn newColumn(SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException {
        Column result = new Column(name, type, brt, nullable, size, this);
        // The SQL type comes from the new Column and the default clause from the scheme, and a
        // non-nullable column gets " NOT NULL". The foreign key is added only after the column
        // exists.
        statement.execute(ssContext, String.format("ALTER TABLE %s ADD COLUMN %s %s %s %s",
                fullName(),
                result.name(),
                result.getSqlType(),
                scheme.columnDefValue(fd, false),
                nullable ? "" : " NOT NULL"
        ));
        addForeignKey(ssContext, statement, result.name(), fd);
        return result;
    }

    @Override
    protected DbColumn newColumnObject(String name) {
        return new Column(name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, true, 0, this);
    }

    @Override
    protected DbIndex newIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException {
        // The index name passes through toCaseIfNeed so the stored name matches H2's upper-cased
        // form. A non-unique index leaves the modifier empty, giving "CREATE  INDEX".
        DbIndex result = new DbIndex(scheme.toCaseIfNeed(id.getRawName()), this);
        statement.execute(ssContext, String.format("CREATE %s INDEX %s ON %s ( %s )",
                id.isUnique() ? "UNIQUE" : "",
                result.name(),
                fullName(),
                id.fieldsList()
        ));
        return result;
    }

    @Override
    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        // Only the rename statement runs, and the new name is used as given.
        statement.execute(ssContext, String.format("ALTER TABLE %s RENAME TO %s", fullName(), to));
    }
}
