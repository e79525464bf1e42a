/*
 * The H2 schema: it creates Table objects, maps the agent's data types to H2 column types and
 * upper-cases unquoted names. When no schema name is set, listing tables temporarily uses the
 * connection's current schema.
 */
package inform.agent.db.connect.h2.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.h2.Connection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;

public class Scheme extends DbScheme {
    public Scheme(String name, Connection connection, DatabaseMetaData metaData) {
        super(connection, metaData, name);
    }

    @Override
    protected DbTable newTableObject(String name) {
        return new Table(name, this);
    }

    /**
     * H2 2.x lists its INFORMATION_SCHEMA tables as base tables too, so an unnamed scheme looks
     * only in the connection's current schema.
     */
    @Override
    protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException {
        if (!Strings.isVoid(name))
            return super.fetchTablesNames(ssContext, nameFilter);
        // name is set only for the super call and reset in finally, so the Scheme is unnamed again
        // afterwards, even after a failure.
        name = metadata.getConnection().getSchema();
        try {
            return super.fetchTablesNames(ssContext, nameFilter);
        } finally {
            name = null;
        }
    }

    @Override
    public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable) {
        // Key-like types map to bigint, and FLOAT and INTERVAL map to decfloat. STRING and UNICODE
        // both use the given size, e.g. size 40 gives varchar(40). Types not listed fall back to
        // the generic mapping.
        switch (type) {
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
                return "bigint";
            case FLOAT:
            case INTERVAL:
                return "decfloat";
            case INTEGER: return "integer";
            case BOOLEAN: return "boolean";
            case STRING:
            case UNICODE:
                return "varchar(" + size + ")";
            case DATE_TIME: return "timestamp";
            case BLOB:
                // A BLOB becomes clob only for raw type TEXT. Any other raw type, including null,
                // gives blob.
                if (brt == FieldDescriptor.BlobRawType.TEXT) {
                    return "clob";
                }
                return "blob";
            case FILE: return "varchar(256)";
            case GEOMETRY: return "geometry";
            default: return super.ct2sql(type, brt, size, keyable);
        }
    }

    @Override
    public String toCaseIfNeed(String name) {
        // A name starting with a double quote keeps its case and its quotes, while an unquoted
        // name such as abc becomes ABC.
        if (Strings.startsWith(name, '\"')) {
            return name;
        }
        // имена без кавычек приводятся к верхнему регистру
        return name.toUpperCase();
    }
}
