package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

/**
 * Узлы, представляющие базы данных.
 */
public class DatabaseNode extends BasicNode {
    private DatabaseDescriptor descriptor;

    public DatabaseNode(NodeRecord record) {
        super(record);
    }

    /**
     * Возвращает дескриптор БД для узла.
     */
    public DatabaseDescriptor getDescriptor() throws InformException {
        // Resolved lazily once per node object; not synchronized, so concurrent callers may each
        // resolve.
        if (descriptor == null) {
            descriptor = DatabaseDescriptor.getDatabase(this);
        }
        return descriptor;
    }

    @Override
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        super.setContent(content, dslContent, arg);
        // After the content changes, the shared descriptor for this ID is dropped so it is
        // rebuilt; the field cached here is cleared as well.
        DatabaseDescriptor.invalidate(getId());
        descriptor = null;
    }

}
