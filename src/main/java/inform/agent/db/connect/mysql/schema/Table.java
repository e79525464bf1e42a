/*
 * Adds columns and indexes to a MySQL table and renames it through ALTER TABLE statements, and
 * also builds bare column and index objects that run no SQL. A new column is created as an object
 * first, then added, then linked to any foreign key.
 */
package inform.agent.db.connect.mysql.schema;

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

    Table(final String name, final Scheme scheme) {
        super(name, scheme);
    }

    @Override
    protected DbColumn newColumn(final SSContext ssContext, final Statement statement, final String name
            , final DataType type, final FieldDescriptor.BlobRawType brt, final int size, final boolean nullable
            , final FieldDescriptor fd)
            throws SQLException {
        // The column object is built first so its name and getSqlType supply the type written into
        // the ADD statement.
        final Column result = new Column(name, type, brt, nullable, size, this);
        statement.execute(ssContext, String.format("ALTER TABLE %s ADD COLUMN %s %s %s %s", fullName(), result.name()
                , result.getSqlType()
                , scheme.columnDefValue(fd, true)
                , (nullable ? "" : " NOT NULL")));
        // The foreign key is added only after the ADD succeeds, since the constraint refers to the
        // new column.
        addForeignKey(ssContext, statement, result.name(), fd);
        return result;
    }

    @Override
    protected DbColumn newColumnObject(final String name) {
        // Placeholder values: type NONE, binary raw type, nullable, size 0.
        return new Column(name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, true, 0, this);
    }

    @Override
    protected DbIndex newIndex(final SSContext ssContext, final Statement statement, final IndexDescriptor id)
            throws SQLException {
        // The raw index name goes through toCaseIfNeed, so "IX_Name" is created as "ix_name".
        final Index result = new Index(scheme.toCaseIfNeed(id.getRawName()), this);
        statement.execute(ssContext
                , String.format("ALTER TABLE %s ADD %s INDEX %s ( %s )", fullName(), (id.isUnique() ? "UNIQUE" : "")
                        , result.name(), id.fieldsList()));
        return result;
    }

    @Override
    protected DbIndex newIndexObject(final String name, final int type, final String condition) {
        // Type and condition are ignored; only the name is kept.
        return new Index(name, this);
    }

    @Override
    public void internal_rename(final SSContext ssContext, final Statement statement, final String to)
            throws SQLException {
        statement.execute(ssContext, "ALTER TABLE " + fullName() + " RENAME TO " + to);
    }

}
