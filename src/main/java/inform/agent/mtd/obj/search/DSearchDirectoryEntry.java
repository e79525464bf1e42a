/*
 * Represents a search entry of the Directory kind that links to its parent entry through a
 * reference field. In tagged form the link is an 8-byte parent-link record holding the parent's
 * entry id and the reference field id. On load, only the field id is taken from that record, and
 * the child-link tag is ignored.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchDirectoryEntry extends DSearchEntry {
    public DSearchDirectoryEntry(DProperty object, DSearchEntry parent) {
        this(object, parent, 0, 0);
    }

    public DSearchDirectoryEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
        super(object, parent, entryId, tableId);
    }

    @Override
    public int entryKind() {
        return SearchEntry.Kind.Directory.typeId;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        // Child-link records are consumed and dropped.
        case TAG_CHILD_LINK:
            break;
        case TAG_PARENT_LINK:
            // Only the second int of the parent-link record is kept, as referenceFieldId. The
            // first int, the parent's entry id, is not read back.
            byte data[] = in.getRaw();
            referenceFieldId.setValue(LittleEndian.getInt(data, 4));
            break;
        default:
            super.loadTaggedContent(in);
            break;
        }
    }

    @Override
    protected void storeEntryTags(TaggedWriter out) throws IOException {
        super.storeEntryTags(out);
        // A root directory entry has no parent and writes no link record. Otherwise the record is
        // the parent's entry id followed by referenceFieldId, both as little-endian ints.
        if (parent != null) {
            byte data[] = new byte[8];
            LittleEndian.setInteger(parent.entryId.getValue(), data, 0);
            LittleEndian.setInteger(referenceFieldId.getValue(), data, 4);
            out.putRaw(TAG_PARENT_LINK, data);
        }
    }

    protected DPropertySearchField referenceFieldId = new DPropertySearchField(this, "referenceFieldId",
            0, parent);

    private static final int TAG_CHILD_LINK = 3;
    private static final int TAG_PARENT_LINK = 7;
}
