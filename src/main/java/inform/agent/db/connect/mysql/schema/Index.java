/*
 * Drops a MySQL index by issuing ALTER TABLE with DROP INDEX on its owning table through the given
 * statement.
 */
package inform.agent.db.connect.mysql.schema;

import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbIndex;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

class Index extends DbIndex {

    Index(final String name, final Table table) {
        super(name, table);
    }

    @Override
    public void internal_drop(final SSContext ssContext, final Statement statement) throws SQLException {
        statement.execute(ssContext, String.format("ALTER TABLE %s DROP INDEX %s", table.fullName(), name()));
    }

}
