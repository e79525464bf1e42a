/*
 * Creates columns and indexes on a SQL Server table by running the DDL first and then returning
 * the matching Column or Index object, and renames the table with sp_rename.
 */
package inform.agent.db.connect.mssql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

class Table extends DbTable{
    Table(String name, Scheme scheme) {
        super(name, scheme);
    }

    protected DbColumn newColumn(SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd) throws SQLException {
        Column result = new Column(this, name, type, brt, size, nullable);
        // Adds the column with its SQL type and default, plus NOT NULL only when it is not
        // nullable; the foreign key is added afterwards because it needs the column to exist.
        statement.execute(ssContext, "ALTER TABLE " + fullName()+ " ADD " + result.name() + " " + result.getSqlType() + scheme.columnDefValue(fd, false) + (nullable ? "" : " NOT NULL"));
        addForeignKey(ssContext, statement, result.name(), fd);
        return result;
    }

    @Override
    protected DbColumn newColumnObject(String name) {
        // Builds only the object, with no SQL run: type NONE, binary blob kind, size 0 and
        // nullable.
        return new Column(this, name,  DataType.NONE, FieldDescriptor.BlobRawType.BINARY, 0, true);
    }

    @Override
    protected DbIndex newIndexObject(String name, int type, String condition) {
        // Type 1 marks the index as clustered; uniqueness starts false and the condition is not
        // used.
        return new Index(this, name, false, type == 1);
    }

    @Override
    protected DbIndex newIndex(SSContext ssContext, Statement statement, IndexDescriptor id) throws SQLException {
        // The index name passes through toCaseIfNeed, so it is upper-cased here.
        Index result= new Index(this, scheme.toCaseIfNeed(id.getRawName()), id.isUnique(), id.isClustered());
        StringBuilder sql= new StringBuilder("CREATE");

        if (id.isUnique())
            sql.append(" UNIQUE");

        if (id.isClustered())
            sql.append(" CLUSTERED");

        sql.append(" INDEX ").append(result.fullName()).append(" ON ").append(fullName()).append(" (");

        // The first field gets a leading space and later ones a comma, so fields A and B give "( A
        // ASC,B ASC)"; one direction applies to all fields.
        char delim= ' ';
        for (FieldDescriptor fd : id.getFields()) {
            sql.append(delim).append(fd.getRawName()).append(' ').append(id.isDescending() ? "DESC" : "ASC");
            delim= ',';
        }
        sql.append(')');

        statement.execute(ssContext, sql.toString());
        return result;
    }

    @Override
    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        statement.execute(ssContext, String.format("EXEC sp_rename \"%s\", %s", fullName(), to));
    }
}
