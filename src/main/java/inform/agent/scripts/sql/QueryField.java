package inform.agent.scripts.sql;

import inform.adt.collections.IntegerHash;
import inform.agent.db.FieldDescriptor;
import inform.common.SmartScriptableObject;

/**
 * Script reference to a field of a query node, as returned by node.fieldName; conditions and
 * addFieldLink turn it into a column of that node.
 */
public class QueryField extends SmartScriptableObject implements IntegerHash.Entry {

    QueryField(FieldDescriptor descriptor, QueryNode node) {
        this.descriptor = descriptor;
        this.node = node;
        // The node it came from is the parent scope.
        setParentScope(node);
    }

    /** Entry id of the node the field belongs to */
    public int getEntryId() {
        return node.getEntryId();
    }

    /** Field id */
    @Override
    public int key() {
        // The key is the field id only, without the node's entry id.
        return descriptor.getId();
    }

    private final FieldDescriptor descriptor;
    private final QueryNode node;
}
