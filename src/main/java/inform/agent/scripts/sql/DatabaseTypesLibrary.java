/*
 * Script object named DatabaseTypes that exposes the ordinals of five database types as read-only
 * constants. It also exposes type, which holds the ordinal of the given database type or null when
 * none is given, so scripts can compare type with a constant such as PGSQL.
 */
package inform.agent.scripts.sql;

import inform.agent.db.connect.DatabaseType;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DatabaseTypesLibrary extends ScriptableObject {

    public DatabaseTypesLibrary(Scriptable scope, DatabaseType databaseType) {
        setParentScope(scope);

        putConstProperty(this, "ORACLE", DatabaseType.ORACLE.ordinal());
        putConstProperty(this, "PGSQL", DatabaseType.POSTGRESQL.ordinal());
        putConstProperty(this, "MSSQL", DatabaseType.MSSQL_ODBC.ordinal());
        putConstProperty(this, "MYSQL", DatabaseType.MYSQL.ordinal());
        putConstProperty(this, "H2", DatabaseType.H2.ordinal());

        if (databaseType == null)
            putConstProperty(this, "type", null);
        else
            putConstProperty(this, "type", databaseType.ordinal());

    }

    @Override
    public String getClassName() {
        return "DatabaseTypes";
    }

}
