/*
 * Keeps the union branches of a search as a list of DSearchRoot items, each owned by the same
 * DSearch. Loading from tags builds one branch per call, sending each tag to the matching part of
 * that root. Script values and copies likewise become new roots. Storing writes each root into a
 * separate buffer and emits it as a marker tag plus a raw block.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchUnions extends DArray {

    public DSearchUnions(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // use fake existing root entry for search
        DSearchRoot root = new DSearchRoot(this, null, (DSearch)object, 32);
        // The root is appended before any tag is read, so each call adds one branch even if the
        // stream is empty.
        add(root);

        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 2: // Root entry
                // Nested sections are read from sub-stream readers; only the distinct flag under
                // tag 9 is read in place.
                DSearchEntries.loadEntries(root.rootEntry, root, null, null, in.getSubStreamReader());
                break;
            case 11: // Root subjects
                // Subjects load into root.subjects with no root entry, whereas tag 2 loads into
                // root.rootEntry.
                DSearchEntries.loadEntries(null, root, null, root.subjects, in.getSubStreamReader());
                break;
            case 6: // Root fields
                root.fields.loadTaggedContent(in.getSubStreamReader());
                break;
            case 3: // Where
                root.where.loadTaggedContent(in.getSubStreamReader());
                break;
            case 12: // Connect by
                root.connectBy.loadTaggedContent(in.getSubStreamReader());
                break;
            case 13: // Start with
                root.startWith.loadTaggedContent(in.getSubStreamReader());
                break;
            case 7: // Having
                root.having.loadTaggedContent(in.getSubStreamReader());
                break;
            case 9: // Distinct
                root.distinct.loadTaggedContent(in);
                break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // An existing DSearchRoot is added as is, not copied, so it is shared with the caller.
        if (obj instanceof DSearchRoot)
            return (DSearchRoot)obj;
        if (obj instanceof ScriptableObject) {
            DSearchRoot item = new DSearchRoot(this, null, (DSearch)object, 32);
            item.loadScriptValue(obj);
            return item;
        }
        // Values that are neither a root nor a script object fall back to the DArray handling.
        return super.loadScriptArrayItem(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DSearchUnions)source).properties) {
                if (sourceProperty instanceof DSearchRoot) {
                    DSearchRoot sourceItem = (DSearchRoot)sourceProperty;
                    // Each copy is a new root bound to this array and its DSearch before assign
                    // fills it.
                    DSearchRoot item = new DSearchRoot(this, null, (DSearch)object, 32);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty property : properties) {
            if (property instanceof DSearchRoot) {
                DSearchRoot item = (DSearchRoot)property;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Each root is written to its own buffer so it can be written out whole as one raw
                // block.
                TaggedWriter stream = new TaggedWriter(data);
                item.storeTaggedContent(stream);
                // The distinct flag is written after the root's own content under tag 9, the tag
                // the loader reads it from.
                item.distinct.storeTaggedContentAs(9, stream);
                stream.flush();
                // union marker followed by the union content
                out.putEmpty(10);
                out.putRaw(202, data);
            }
        }
    }
}
