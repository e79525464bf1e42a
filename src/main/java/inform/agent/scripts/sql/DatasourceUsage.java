/*
 * Records which query entries, and which of their fields, are used while SQL is generated. Adding
 * an entry also adds its parent entry, found through the query, and so on up the chain until an
 * entry is already present, has no parent or names itself as its parent. An entry added without
 * fields keeps a null field set, and getFieldsUsage returns that null as well.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;

public class DatasourceUsage {

    public DatasourceUsage(Query query) {
        this.query = query;
    }

    static class Usage implements IntegerHash.Entry {
        public final int id;
        public IntegerSet fields = null;

        public Usage(int id) {
            this.id = id;
        }

        @Override
        public int key() {
            return id;
        }

    }

    public boolean contains(int id) {
        return null != usage.get(id);
    }

    public boolean contains(int id, int fieldId) {
        Usage u = usage.get(id);

        return u != null && u.fields != null && u.fields.contains(fieldId);
    }

    public Usage add(int id) {
        Usage u = this.usage.get(id);
        if (u == null) {
            u = new Usage(id);
            this.usage.add(u);

            GenericQueryNode node = query.findNodeById(id);
            if (node != null) {
                int parentId = node.getParentEntryId();

                // Recursion stops at a parent of 0 or a self-parent. It also stops at any parent
                // already recorded, because add recurses only for new entries.
                if (parentId != 0 && parentId != id)
                    add(parentId);
            }
        }

        return u;
    }

    public void add(int id, int fieldId) {
        Usage u = add(id);

        if (u.fields == null) {
            u.fields = new IntegerSet();
        }

        u.fields.add(fieldId);
    }

    public IntegerSet getFieldsUsage(int id) {
        Usage u = usage.get(id);
        if (u == null) {
            return null;
        } else {
            return u.fields;
        }
    }

    private final IntegerHash<Usage> usage = new IntegerHash<>();
    private final Query query;
}
