/*
 * Keeps the ordered sort fields of a search, each tying a field id to its owning search entry and
 * a direction. Fields come either from load, which reads them from a tagged stream and then marks
 * the search as self-sorted, or one at a time from addSortField, which becomes a no-op once that
 * mark is set and may create directory entries along a path. fillUsedFields lets a table entry
 * register the sort fields it owns.
 */
package inform.agent.db.sql.engine;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchSorting {

    public static final String SOURCE = "сортировке";
    public static final String LINE_NO = "элемент сортировки";

    public static class Field {
        final SearchEntry entry;
        final int fieldId;
        /**
         * Derived from a stored direction value, where any nonzero value means ascending.
         */
        final boolean ascending;

        public Field(SearchEntry entry, int fieldId, boolean ascending) {
            this.entry = entry;
            this.fieldId = fieldId;
            this.ascending = ascending;
        }
    }

    public boolean isEmpty() {
        return fields == null || fields.isEmpty();
    }

    public List<Field> fields(){
        return fields;
    }

    public void addSortField(SearchEntry entry, int fieldId, boolean ascending) {

        if (fields == null)
            fields = new ArrayList<>();

        fields.add(new Field(entry, fieldId, ascending));

    }

    public void addSortField(Search search, TaggedReader reader) throws IOException {

        // must be already loaded

        if (search.selfSortFields())
            return;

        // The raw block holds three little-endian ints: field id at offset 0, direction at 4 and
        // directory path length at 8.
        byte[] pair = reader.getRaw();

        int fieldId = LittleEndian.getInt(pair, 0);
        int direction = LittleEndian.getInt(pair, 4);

        int plength = LittleEndian.getInt(pair, 8);

        if (fields == null)
            fields = new ArrayList<>();

        if (plength == 0) {
            fields.add(new Field(search.rootEntry, fieldId, direction != 0));
        }
        else {

            DoubleList pathTable = new DoubleList(plength);
            IntegerList pathField = new IntegerList(plength);

            // directory path: pairs of table id and field id
            pair = reader.getRaw(19);

            // Each path record is 12 bytes, a double table id then an int field id; the inner += 8
            // plus the loop's += 4 advance one record, so a two-step path reads offsets 0 and 12.
            for(int index = 0; index < pair.length; index += 4) {
                pathTable.add(LittleEndian.getDouble(pair, index));
                index += 8;
                pathField.add(LittleEndian.getInt(pair, index));
            }

            SearchEntry child = search.rootEntry;

            // The path is walked from its last record to its first, each addDirectory call
            // starting from the entry the previous one returned, beginning at the root entry.
            for(int index = plength - 1; index >= 0; --index) {
                child = child.addDirectory(search, pathTable.get(index), pathField.get(index));
            }

            fields.add(new Field(child, fieldId, direction != 0));
        }
    }

    public void load(Search search, TaggedReader reader) throws IOException {

        // Entry and field ids persist between sort fields, so a field on the same entry as the
        // previous one need not resend tag 1.
        int entryId = 0;
        int fieldId = 0;

        fields = new ArrayList<>();

        while (reader.next()) {

            switch (reader.getCurrentTag()) {

                // entry id
                case 1:
                    entryId = reader.getInt();
                    break;

                // field id
                case 2:
                    fieldId = reader.getInt();
                    break;

                // direction, completes a sort field
                case 3: {

                    int direction = reader.getInt();

                    SearchEntry entry = search.entries.get(entryId);

                    // Sort fields naming an unknown entry are dropped.
                    if (entry == null)
                        break;

                    fields.add(new Field(entry, fieldId, direction != 0));
                    break;
                }
            }
        }

        if (!fields.isEmpty())
            search.selfSortFields(true);

    }

    void fillUsedFields(SearchEntry table) {
        if(fields != null) {
            for (Field field : fields) {
                if (field.entry.entryId == table.entryId)
                    table.addUsedField(field.fieldId);
            }
        }
    }

    private ArrayList<Field> fields = null;
}
