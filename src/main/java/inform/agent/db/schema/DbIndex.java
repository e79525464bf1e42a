/*
 * Models an index of a table: its name, uniqueness, a validity flag, and its columns both as
 * column objects and as raw names. An index matches an IndexDescriptor when uniqueness agrees and
 * the column names agree in the same order. Dropping runs DROP INDEX with the full name. In this
 * class the bitmap, clustered and compressed-field queries answer false or zero.
 */
package inform.agent.db.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbIndex extends DbObject
{
    protected DbTable table;
    protected boolean unique;
    /**
     * Starts true, and only setValid changes it here.
     */
    protected boolean valid = true;
    protected List<DbColumn> columns = new ArrayList<>();
    protected List<String> raw_columns = new ArrayList<>();

    public DbIndex(String name, DbTable table) {
        super(name);
        this.table = table;
    }

    @Override
    public String fullName() {
        DbObject parent = getParent();
        // The walk starts at the table's parent, so the table's own name is skipped: for table t
        // in scheme s the result is s.idx.
        return parent == null ? name() : parent.toFullName(name);
    }

    @Override
    protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException {
        statement.execute(ssContext, "DROP INDEX " + fullName());
    }

    public List<DbColumn> getColumns() {
        return columns;
    }

    public List<String> getRawColumns() {
        return raw_columns;
    }


    protected boolean columnsEquals(IndexDescriptor id) {
        // Names are compared in order, so the same columns in another order do not match;
        // descriptor names first go through the scheme's toCaseIfNeed.
        ArrayList<String> tcols = new ArrayList<>(columns.size());
        for (DbColumn c : columns)
            tcols.add(c.name);
        DbScheme scheme = scheme();
        ArrayList<String> ocols = new ArrayList<>(id.getFields().size());
        for (FieldDescriptor fd : id.getFields())
            ocols.add(scheme.toCaseIfNeed(fd.getRawName()));
        return tcols.equals(ocols);
    }


    public boolean equals(IndexDescriptor id) {
        return this.unique == id.isUnique() && columnsEquals(id);
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isBitmap() {
        return false;
    }

    public boolean isClustered() {
        return false;
    }

    public int getCompressedFields() {
        return 0;
    }

    @Override
    public DbTable getParent() {
        return table;
    }


    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isUsageBitmap() {
        return false;
    }


    public boolean isUsageClustered() {
        return false;
    }

    public boolean isUsageCompressedFields() {
        return false;
    }
}
