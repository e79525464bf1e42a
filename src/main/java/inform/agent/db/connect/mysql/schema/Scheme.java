/*
 * Maps the generic data types to MySQL column types and creates MySQL table objects. The scheme
 * name is used as the JDBC catalog, and names are lowercased both when sent and when read back, so
 * comparisons happen in lowercase.
 */
package inform.agent.db.connect.mysql.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.mysql.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;

import java.sql.DatabaseMetaData;

public class Scheme extends DbScheme {

    public Scheme(final String name, final Connection connection, final DatabaseMetaData metaData) {
        super(connection, metaData, name);
    }

    @Override
    protected DbTable newTableObject(final String name) {
        return new Table(name, this);
    }

    @Override
    public String ct2sql(final DataType type, final FieldDescriptor.BlobRawType brt, final int size
            , final boolean keyable) {
        // Size is used only for STRING and UNICODE, e.g. size 50 gives "VARCHAR(50)"; FILE always
        // gets a fixed 256 length, and any type not listed here falls through to the base mapping.
        switch (type) {
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
                return "BIGINT";
            case FLOAT:
            case INTERVAL:
                return "DOUBLE";
            case INTEGER:
                return "INTEGER";
            case BOOLEAN:
                return "BIT";
            case STRING:
            case UNICODE:
                return "VARCHAR(" + size + ")";
            case DATE_TIME:
                return "DATETIME";
            case BLOB:
                // Only the TEXT raw type gives a TEXT column; every other raw type is stored as
                // BLOB.
                if (brt == FieldDescriptor.BlobRawType.TEXT) {
                    return "TEXT";
                }
                return "BLOB";
            case FILE:
                return "VARCHAR(256)";
            case GEOMETRY:
                return "GEOMETRY";
        }
        return super.ct2sql(type, brt, size, keyable);
    }

    @Override
    protected String catalog() {
        // MySQL's JDBC driver reports databases as catalogs, so the scheme name scopes metadata
        // lookups to that database.
        return name;
    }

    @Override
    public String toCaseIfNeed(final String name) {
        return name.toLowerCase();
    }

    @Override
    public String nameFromDb(final String name) {
        return name.toLowerCase();
    }

}
