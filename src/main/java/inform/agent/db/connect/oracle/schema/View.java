/*
 * Oracle view object whose columns are loaded once through the same Scheme.getColumns call that
 * Table uses and then kept in the inherited cache. Column placeholders are created with neutral
 * attributes and no SQL.
 */
package inform.agent.db.connect.oracle.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbView;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.Map;

public class View extends DbView {
    public View(String name, DbScheme scheme) {
        super(name, scheme);
    }

    @Override
    public Map<String, DbColumn> getColumns(SSContext ssContext)
            throws SQLException {
        // A null columns field means the columns are not loaded yet. Later calls return the cached
        // map.
        if (columns != null) {
            return columns;
        }
        columns = Scheme.getColumns(ssContext, scheme, this);
        return columns;
    }

    @Override
    protected DbColumn newColumnObject(String name) {
        return new Column(this, name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, 0, true);
    }
}
