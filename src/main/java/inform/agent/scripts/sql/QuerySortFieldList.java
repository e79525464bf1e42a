package inform.agent.scripts.sql;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.SortField;
import inform.agent.db.SortingField;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sorting of a query: requested sort fields (root field with an optional path through directory
 * tables) and the sort fields resolved to query nodes while the SQL is built.
 */
public class QuerySortFieldList {

    /**
     * A sort field bound to a query node; fieldSql and fieldPosition tell how the select list
     * carries it (position -1 while it is not placed).
     */
    public static class QuerySortField {
        public QueryNode node;
        public int fieldId;
        public boolean ascending = true;
        public String fieldSql;
        public int fieldPosition;
    }

    public QuerySortFieldList() {
    }

    public QuerySortFieldList(Iterable<SortingField> sorting) {
        if (sorting != null)
            for (SortingField sortingField : sorting) {
                SortField sortField = new SortField();
                sortingField.transferTo(sortField);
                fields.add(sortField);
            }
    }

    public ArrayList<SortField> fields() {
        return fields;
    }

    public boolean isEmpty() {
        // Empty only when there are no requested fields and no resolved fields.
        return fields.isEmpty() && querySortFields.isEmpty();
    }

    /** True when a resolved sort field has the field id */
    public boolean contains(int fieldId) {
        // Only resolved fields are searched; a requested field that is not yet resolved does not
        // count.
        for (QuerySortField field : querySortFields)
            if (field.fieldId == fieldId)
                return true;
        return false;
    }

    /**
     * Reads one sort field from the current raw tag (little-endian field id, ascending flag, path
     * length) and, when it has a path, the (double table id, int field id) pairs from pathTag.
     */
    public void addFromStream(int pathTag, TaggedReader reader) throws IOException {
        byte[] raw = reader.getRaw();
        // The raw tag holds three little-endian ints: field id at byte 0, ascending flag at byte 4
        // (nonzero means ascending), path length at byte 8. So raw needs at least 12 bytes.
        SortField sortField = new SortField(LittleEndian.getInt(raw, 4) != 0);
        sortField.addField(LittleEndian.getInt(raw, 0));
        int pathLength = LittleEndian.getInt(raw, 8);
        // Path steps are read only when the length is positive; zero or negative leaves just the
        // root field.
        if (pathLength > 0) {
            byte[] path = reader.getRaw(pathTag);
            // Each path step takes 12 bytes: an 8-byte double table id, then a 4-byte int field
            // id. Step 2 starts at byte 24, and its field id is at byte 32.
            for (int i = 0; i < pathLength; i++)
                sortField.addField(LittleEndian.getDouble(path, i * 12), LittleEndian.getInt(path, i * 12 + 8));
        }
        fields.add(sortField);
    }

    private final ArrayList<SortField> fields = new ArrayList<>();
    public final ArrayList<QuerySortField> querySortFields = new ArrayList<>();
}
