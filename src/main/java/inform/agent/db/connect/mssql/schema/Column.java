/*
 * Models one SQL Server table column and runs the ALTER TABLE statements that change its type,
 * drop it or rename it through the given Statement.
 */
package inform.agent.db.connect.mssql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class Column extends DbColumn {
    Column(Table table, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable) {
        super(name, table);

        this.type= type;
        blobRawType= brt;
        // Integer division halves UNICODE sizes, so 200 or 201 is stored as 100, which ct2sql
        // renders as NVARCHAR(100).
        this.size = (type == DataType.UNICODE ? size / 2 : size);
        this.nullable= nullable;
    }

    public void internal_setType(SSContext ssContext, Statement statement, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, boolean keyable, FieldDescriptor fd) throws SQLException {
        StringBuilder sql= new StringBuilder("ALTER TABLE ");
        sql.append(table.fullName()).append(" ALTER COLUMN ").append(name());
        sql.append(' ').append(table.getParent().ct2sql(type, brt, size, keyable));
        // The column's NULL/NOT NULL clause is added when nullability changes or the column must
        // stay NOT NULL, since ALTER COLUMN otherwise makes it nullable.
        scheme().columnDefValue(fd, sql, false);

        // Nullable to nullable adds nothing; nullable to NOT, or NOT to NOT, adds NOT NULL; NOT to
        // nullable adds NULL.
        if (this.nullable!= nullable || !nullable){
            if (!nullable)
                sql.append(" NOT");
            sql.append(" NULL");
        }

        try{
        statement.execute(ssContext, sql.toString());
        } catch (SQLException e) {
            // Errors 1439 and 22858 are rethrown as SQLFeatureNotSupportedException wrapping the
            // original; others are rethrown unchanged.
            if (e.getErrorCode() == 1439)
                throw new SQLFeatureNotSupportedException(e);
            if (e.getErrorCode() == 22858)
                throw new SQLFeatureNotSupportedException(e);
            throw e;
        }
    }

    @Override
    public void internal_drop(SSContext ssContext, Statement statement) throws SQLException {
        // A named foreign-key constraint is dropped first, since SQL Server will not drop a column
        // that a constraint depends on.
        if (isForeignKey() && !Strings.isVoid(foreignKeyName))
            statement.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP CONSTRAINT " + foreignKeyName);

        statement.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP COLUMN " + name());
    }

    @Override
    public void internal_rename(SSContext ssContext, Statement statement, String to) throws SQLException {
        // sp_rename takes the quoted full column name, the bare new name and 'COLUMN' as the
        // object kind.
        statement.execute(ssContext, String.format("EXEC sp_rename \"%s\", %s, 'COLUMN'", fullName(), to));
    }

}
