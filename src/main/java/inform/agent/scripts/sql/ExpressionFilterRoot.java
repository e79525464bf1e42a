/*
 * A root node for an expression filter that always uses FILTER as its alias. As fields are looked
 * up by id, it remembers which of them are TEXT blobs, so the query can report them as required
 * filter fields.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.agent.db.FieldDescriptor;

public class ExpressionFilterRoot extends RootQueryNode {

    public ExpressionFilterRoot(final Query query) {
        super(query);
    }

    @Override
    public void generateAlias(StringBuilder sql, boolean rootExpr) throws InformException {
        internalGenerateAlias(sql);
    }

    @Override
    public void internalGenerateAlias(StringBuilder sql) {
        sql.append(ExpressionFilterQuery.ALIAS);
        StringBuilder debugBuilder;
        // The debug line is added at most once per node. debugBuilderProcessed is set even when no
        // builder exists, so a builder that appears later gets nothing.
        if (debugBuilderProcessed) {
            debugBuilder = null;
        } else {
            debugBuilder = query.getDebugBuilder();
        }
        debugBuilderProcessed = true;
        if (debugBuilder != null) {
            debugBuilder.append("\r\n")
                    .append(ExpressionFilterQuery.ALIAS)
                    .append(": [id:").append(getEntryId()).append(", f: ").append((long) getQuery().getNodeId()).append(']');
            query.processDebugBuilder();
        }
    }

    @Override
    public FieldDescriptor getFieldById(final int id) {
        final FieldDescriptor field = super.getFieldById(id);
        // Unknown ids, which return null, are not recorded, and repeated lookups of the same id
        // collapse in the set.
        if (field != null && field.getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
            requiredFilterFields.add(id);
        }
        return field;
    }

    public int[] getRequiredFilterFields() {
        return requiredFilterFields.toArray();
    }

    /**
     * all required filter fields (that will be used in filter)
     */
    private final IntegerSet requiredFilterFields = new IntegerSet();
}
