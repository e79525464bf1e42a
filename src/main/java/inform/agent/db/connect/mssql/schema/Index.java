/*
 * Describes a SQL Server index, tracking whether it is clustered, and drops it with the
 * table-qualified DROP INDEX form.
 */
package inform.agent.db.connect.mssql.schema;

import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbIndex;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

class Index extends DbIndex{
    private final boolean clustered;

    Index(Table table, String name, boolean unique, boolean clustered) {
        super(name, table);

        this.unique= unique;
        this.clustered= clustered;
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public void internal_drop(SSContext ssContext, Statement statement) throws SQLException {
        // DROP INDEX table.index names the owning table before the index, as SQL Server expects.
        statement.execute(ssContext, String.format("DROP INDEX %s.%s", table.fullName(), fullName()));
    }

    @Override
    public boolean equals(IndexDescriptor id) {
        // Compares uniqueness, clustering and columns; the index name is not part of the
        // comparison.
        return unique == id.isUnique() && clustered == id.isClustered() && columnsEquals(id);
    }

    @Override
    public boolean isUsageClustered() {
        return true;
    }
}
