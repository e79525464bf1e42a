/*
 * Supplies the SQL Server pieces of schema building: the primary key clause, the mapping from data
 * types to column SQL types, table objects, and upper-casing of names.
 */
package inform.agent.db.connect.mssql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.mssql.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;

public class Scheme extends DbScheme{
    public Scheme(String name, Connection connection, DatabaseMetaData metaData) {
        super(connection, metaData, name);
    }

    /**
     * Appends nothing without a key name. Otherwise it appends ", PRIMARY KEY (name)", marked
     * NONCLUSTERED when the table has a clustered index, because SQL Server allows one clustered
     * index per table and clusters a primary key by default.
     */
    protected void genConstraintSql(StringBuilder sql, TableDescriptor table, String primaryKeyName){
        if (primaryKeyName == null)
            return;

        sql.append(", PRIMARY KEY ");
        if (table.isHasClusteredIndex())
            sql.append("NONCLUSTERED ");
        sql.append('(').append(primaryKeyName).append(')');
    }

    @Override
    protected DbTable newTableObject(String name) {
        return new Table(name, this);
    }

    public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable) {
        // Key, directory, tree-node and interval types are all stored as FLOAT, and BOOLEAN as
        // INTEGER. TEXT blobs map to TEXT and other blobs to IMAGE; unlisted types fall through to
        // the base mapping.
        switch (type){
            case FLOAT:
            case INTERVAL:
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
                return "FLOAT";
            case INTEGER:
            case BOOLEAN:
                return "INTEGER";
            case STRING:
                return "VARCHAR(" + size + ")";
            case UNICODE:
                return "NVARCHAR(" + size + ")";
            case DATE_TIME:
                return "DATETIME";
            case BLOB:
                if (brt == FieldDescriptor.BlobRawType.TEXT)
                    return "TEXT";
                else
                    return "IMAGE";
            case FILE:
                return "VARCHAR(256)";
        }
        return super.ct2sql(type, brt, size, keyable);

    }

    @Override
    public String toCaseIfNeed(String name) {
        // Both name hooks upper-case, so names built here and names read back from the database
        // compare equal.
        return name.toUpperCase();
    }

    @Override
    public String nameFromDb(String name) {
        return name.toUpperCase();
    }

}
