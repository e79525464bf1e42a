package inform.agent.scripts.sql;

import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ids of the fields a query source returns. While no id is set every field is returned;
 * -1 stands for the record id.
 */
public class ReturnedFields implements Iterable<Cursor.Integer> {

    public void add(int fieldId) {
        fields.add(fieldId);
    }

    /** True when the field is returned: it is listed, or nothing is listed */
    public boolean contains(int fieldId) {
        // An empty set means every field, so any id, -1 included, is returned then.
        return fields.empty() || fields.contains(fieldId);
    }

    /** True when no field is listed, that is every field is returned */
    public boolean empty() {
        return fields.empty();
    }

    public void setFields(IntegerSet fieldIds) {
        // A null or empty source clears the list, which turns it back into "every field".
        fields.clear();
        if (fieldIds != null)
            for (Cursor.Integer id : fieldIds)
                fields.add(id.value);
    }

    /** Copies the ids of another list; null returns every field */
    public void setReturnedFields(ReturnedFields source) {
        setFields(source == null ? null : source.fields);
    }

    /** Reads the ids stored as a tagged stream, each under tag 1 */
    public void load(byte[] content) throws IOException {
        fields.clear();
        // Tags other than 1 are skipped. Content without tag 1 leaves the list empty, which means
        // every field.
        for (TaggedReader reader = new TaggedReader(content); reader.next(); )
            if (reader.getCurrentTag() == 1)
                fields.add(reader.getInt());
    }

    @Override
    public Iterator<Cursor.Integer> iterator() {
        return fields.iterator();
    }

    private final IntegerSet fields = new IntegerSet();
}
