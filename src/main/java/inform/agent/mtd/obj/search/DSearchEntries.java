/*
 * Holds the child entries of a search entry or of a search root. This array builds the entry tree
 * from a tagged stream, from script objects and by deep assignment, and writes it back.
 * loadEntries reads in two modes. With no subjects list, it builds a nested tree bracketed by
 * begin/end tags. With a subjects list, it collects only find entries into that flat list. Entry
 * ids are found by searching every entry in turn. Output is either a bracketed tree or a raw
 * sub-stream under a caller-chosen tag.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchEntries extends DArray {
    public DSearchEntries(DProperty object, String name, boolean entryBindable) {
        super(object, name, 2);
        this.entryBindable = entryBindable;
    }

    /**
     * Each entry's own findEntry is asked in list order, and the first non-null result is
     * returned. Null means no entry matched.
     */
    public DSearchEntry findEntry(int entryId) {
        for (DProperty property : properties) {
            if (property instanceof DSearchEntry) {
                DSearchEntry entry = ((DSearchEntry) property).findEntry(entryId);
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Reads tags until the stream ends, or until the end tag in tree mode. A description tag
     * either fills the caller's entry, only the first time and only if one was passed, or creates
     * a new one. Every other tag goes to the current entry. An entries tag in tree mode recurses
     * with the current entry as parent, so nested brackets become child lists.
     */
    public static void loadEntries(DSearchEntry entry, DObject object, DSearchEntry parent, DSearchEntries subjects,
            TaggedReader in) throws IOException {
        boolean fillEntry = entry != null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
            // The begin tag drops the current entry and turns off filling, so the next description
            // always creates a new entry.
            case TAG_SEARCH_BEGIN:
                entry = null;
                fillEntry = false;
                break;

            case TAG_SEARCH_ENTRIES:
                if (subjects == null) {
                    loadEntries(null, object, entry, null, in);
                }
                break;

            case TAG_SEARCH_ENTRIES_END:
                // In subjects mode the end tag does not return; reading goes on to the end of the
                // stream.
                if (subjects == null) {
                    return;
                }
                break;

            case TAG_SEARCH_ENTRY_DESCRIPTION: {
                byte[] data = in.getRaw();
                // The description's raw block holds the entry id at byte 0 and the kind at byte 4,
                // both little-endian ints. The table id is a separate double read from the reader.
                int id = LittleEndian.getInt(data, 0);
                int kind = LittleEndian.getInt(data, 4);
                double tableId = in.getDouble(151);

                if (fillEntry) {
                    fillEntry = false;
                    entry.entryId.setValue(id);
                    entry.tableId = tableId;
                    entry.node.setValue(tableId);
                } else {
                    entry = null;
                    // In subjects mode only Find entries are built, flagged bindable. Directory
                    // and other kinds leave entry null, so their following tags are skipped by the
                    // default branch below. An unknown kind in tree mode becomes a datasource
                    // entry.
                    switch (SearchEntry.Kind.fromInt(kind)) {
                    case Find:
                        entry = new DSearchDatasourceEntry(object, parent, id, tableId,
                                new FindNode.Descriptor(MtdEngine.getNodeContentForce(tableId)), subjects != null);
                        break;
                    case Directory:
                        if (subjects == null) {
                            entry = new DSearchDirectoryEntry(object, parent, id, tableId);
                        }
                        break;
                    default:
                        if (subjects == null) {
                            entry = new DSearchDatasourceEntry(object, parent, id, tableId);
                        }
                        break;
                    }
                }
                // Skips the add step for entries that were not built in subjects mode.
                if (entry == null) {
                    continue;
                }
                if (parent != null) {
                    parent.entries.properties.add(entry);
                } else if (subjects != null) {
                    subjects.properties.add(entry);
                }
                break;
            }
            default:
                // Tree mode asserts that a description came first. Subjects mode silently drops
                // tags that belong to an entry it did not build.
                if (subjects == null) {
                    assert (entry != null);
                    entry.loadTaggedContent(in);
                } else if (entry != null) {
                    entry.loadTaggedContent(in);
                }
                break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        if (obj instanceof ScriptableObject) {
            // Under a search entry, an item with a referenceFieldId key becomes a directory entry
            // and any other item becomes a datasource entry, both with the owner as parent. Under
            // a root, the root's rootEntry is the parent and the item is always a datasource
            // entry. Non-script items and other owners go to the base handler.
            if (object instanceof DSearchEntry) {
                ScriptableObject s = (ScriptableObject) obj;
                DSearchEntry entry;
                if (s.has("referenceFieldId", null)) {
                    entry = new DSearchDirectoryEntry(object, (DSearchEntry) object);
                } else {
                    entry = new DSearchDatasourceEntry(object, (DSearchEntry) object, entryBindable);
                }
                entry.loadScriptContent(s);
                return entry;
            } else if (object instanceof DSearchRoot) {
                DSearchEntry entry = new DSearchDatasourceEntry(object, ((DSearchRoot) object).rootEntry, entryBindable);
                entry.loadScriptContent((ScriptableObject) obj);
                return entry;
            }
        }
        return super.loadScriptArrayItem(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        // Each source entry is rebuilt as a new object of the matching class, Directory or
        // datasource, then assigned, given a table id by updateTableId, and appended. The copy is
        // deep rather than sharing the source entries. Nothing is done if the source type check
        // fails.
        if (checkAssignType(source, getClass())) {
            DSearchEntry parent = object instanceof DSearchEntry ? (DSearchEntry) object : null;
            for (DProperty sourceProperty : ((DSearchEntries) source).properties) {
                if (sourceProperty instanceof DSearchEntry) {
                    DSearchEntry sourceEntry = (DSearchEntry) sourceProperty;
                    DSearchEntry entry = (SearchEntry.Kind.Directory.typeId == sourceEntry.entryKind())
                            ? new DSearchDirectoryEntry(object, parent)
                            : new DSearchDatasourceEntry(object, parent, entryBindable);
                    entry.assign(sourceEntry);
                    entry.updateTableId();
                    properties.add(entry);
                }
            }
        }
    }

    protected void store(TaggedWriter out) throws IOException {
        // A default array writes nothing, not even the bracket tags.
        if (isDefault()) {
            return;
        }

        out.putEmpty(TAG_SEARCH_ENTRIES);
        for (DProperty property : properties) {
            if (property instanceof DSearchEntry) {
                ((DSearchEntry) property).store(out);
            }
        }
        out.putEmpty(TAG_SEARCH_ENTRIES_END);
    }

    protected void storeSubjectsAs(int tag, TaggedWriter out) throws IOException {
        if (isDefault()) {
            return;
        }

        // The entries are written to a separate buffer first, so that nothing is written when no
        // entry produces output. Otherwise the caller's tag is written empty, followed by the
        // buffered bytes as a raw record under tag 202.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        for (DProperty property : properties) {
            if (property instanceof DSearchEntry) {
                ((DSearchEntry) property).store(stream);
            }
        }
        stream.flush();

        if (data.size() == 0) {
            return;
        }

        out.putEmpty(tag);
        out.putRaw(TAG_RPTF, data);
    }

    protected final boolean entryBindable;

    private static final int TAG_RPTF = 202;
    private static final int TAG_SEARCH_ENTRIES = 5;
    private static final int TAG_SEARCH_ENTRIES_END = 6;
    private static final int TAG_SEARCH_BEGIN = 2;
    private static final int TAG_SEARCH_ENTRY_DESCRIPTION = 1;
}
