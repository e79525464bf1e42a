package inform.agent.db.sql.engine;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.scripts.sql.JoinType;

import java.io.IOException;

/**
 * An entry in the query scheme, which describes the data
 * source as nested directory
 */
public class DirectoryEntry extends DataEntry {

    public DirectoryEntry(int entryId, double tableId) {
        super(entryId, Kind.Directory, tableId);
        // Link 5 marks a directory; it is left-joined so parent rows without a directory record
        // are kept.
        joinType = JoinType.LEFT_OUTER; linkId = 5;
    }

    public DirectoryEntry(int entryId, double tableId, int directoryReferenceFieldId) {
        super(entryId, Kind.Directory, tableId);
        joinType = JoinType.LEFT_OUTER; linkId = 5;
        this.directoryReferenceFieldId = directoryReferenceFieldId;
    }

    /**
     * Return the database identifier of actual database node.
     * The meta-search depends on it.
     *
     * @see SearchEntry#entryNodeId()
     * @return database identifier of actual database node
     * */
    @Override
    public double entryNodeId() { return tableId; }

    @Override
    public void fillSignificantFields() {
        // the parent's reference field is marked as used when it exists
        if (!ignored() && parentEntry != null) {
            var table = parentEntry.getTableDescriptor();
            var field = table.getFieldDescriptor(directoryReferenceFieldId);
            if (field != null) parentEntry.addUsedField(directoryReferenceFieldId);
        }
        super.fillSignificantFields();
    }

    @Override
    public boolean hasDistinctRelations() {
        return hasChildrenDistinctRelations();
    }

    /**
     * Enable the usage count check and then execute the super method.
     * @see SearchEntry#adjustRelations(DatabaseCaps)
     * @param caps database driver capabilities
     */
    @Override
    public void adjustRelations(DatabaseCaps caps) {
        // Set before the base call so the usage count check applies during the whole adjustment.
        checkUsageCount(true);
        super.adjustRelations(caps);
    }

    /**
     * Fill used fields to reference the parent table in the nested advanced query
     * @see SearchEntry#fillUsedFieldsAdvanced(Search )
     * @param topSearch nested advanced query
     */
    @Override
    void fillUsedFieldsAdvanced(Search topSearch) {
        // The reference field is marked used in the parent only when the parent trims unused
        // fields and its nested Advanced search exposes that field.
        if (!ignored() && parentEntry != null && !parentEntry.ignored()
                && parentEntry.excludeUnusedFields()
                && parentEntry.inplaceSearch != null && parentEntry.inplaceSearch.kind == Search.Kind.Advanced
                && parentEntry.inplaceSearch.fields != null
                && parentEntry.inplaceSearch.fields.find(directoryReferenceFieldId) != null)
            parentEntry.addUsedField(directoryReferenceFieldId);
        super.fillUsedFieldsAdvanced(topSearch);
    }

    /**
     * Load properties of search entry from the data file
     * @see DataEntry#loadTag(TaggedReader )
     * @param in input stream
     */
    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 7: {
                var raw = in.getRaw();
                // The reference field id is read from bytes 4 to 7; bytes 0 to 3 are not used.
                directoryReferenceFieldId = LittleEndian.getInt(raw, 4); break;
            }
            // Tag 3 carries the link id, which is skipped so the value 5 set in the constructor
            // stays.
            case 3: in.skip(); break;
            default: super.loadTag(in);
        }
    }

    int directoryReferenceFieldId;

}
