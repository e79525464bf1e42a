/*
 * Holds the lookups defined for a table field as a list, and converts them to and from a flat
 * tagged stream. In loadTaggedContent, tag 1 opens a new lookup and reads its field. Tag 2, when
 * followed by tag 151, adds a path item to that lookup and reads the item's table. Tag 3 fills the
 * field of the latest path item, and tag 4 fills the lookup's key. Script conversion and
 * assignment both create lookups bound to the same table, and storing hands each lookup to its own
 * writer.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DFieldPathItem;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTableFieldLookups extends DArray {
    
    private static final Logger log = LoggerFactory.getLogger(DTableFieldLookups.class);
    
    public DTableFieldLookups(DProperty object, String name, DTable table) {
        super(object, name, 2);
        this.table = table;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // These track the most recently opened lookup and path item so that later tags attach to
        // them; the null checks below drop any tag that arrives before the thing it belongs to.
        DTableFieldLookup lookup = null;
        DFieldPathItem path = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    // Resetting path means a tag 3 that comes after a new lookup but before that
                    // lookup's first path item is ignored. Without the reset it would land in the
                    // previous lookup's last path item.
                    path = null;
                    lookup = new DTableFieldLookup(this, table);
                    add(lookup);
                    lookup.field.loadTaggedContent(in);
                    break;
                    
                case 2:
                    // tag 2 followed by 151 starts a path item, otherwise it is pushed back
                    if (in.getNextTag() == 151) {
                        // When no lookup is open yet, no path item is created and its table
                        // content is not read.
                        if (lookup != null) {
                            path = new DFieldPathItem(this);
                            lookup.path.add(path);
                            path.table.loadTaggedContent(in);
                        }
                    } else {
                        in.tagback();
                    }
                    break;
                    
                case 3:
                    if (path != null) {
                        path.field.loadTaggedContent(in);
                    }
                    break;
                    
                case 4:
                    if (lookup != null) {
                        lookup.key.loadTaggedContent(in);
                    }
                    break;
            }
        }
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // An existing lookup is returned unchanged, and a script object becomes a new lookup bound
        // to this list's table. Any other value goes to DArray's own conversion.
        if (obj instanceof DTableFieldLookup) {
            return (DTableFieldLookup)obj;
        } else if (obj instanceof ScriptableObject) {
            DTableFieldLookup item = new DTableFieldLookup(this, table);
            item.loadScriptValue(obj);
            return item;
        } else {
            return super.loadScriptArrayItem(obj);
        }        
    }
    
    /**
     * Only DTableFieldLookup entries of the source are copied, each into a fresh lookup owned by
     * this list. The copies are appended to properties, which is not cleared first, and nothing is
     * copied if checkAssignType rejects the source.
     */
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DTableFieldLookups)source).properties) {
                if (sourceProperty instanceof DTableFieldLookup) {
                    DTableFieldLookup sourceItem = (DTableFieldLookup)sourceProperty;
                    DTableFieldLookup item = new DTableFieldLookup(this, table);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // A non-storable list writes nothing at all, not even its items.
        if (!isStorable()) {
            return;
        }
        for (DProperty p : properties) {
            if (p instanceof DTableFieldLookup) {
                p.storeTaggedContent(out);
            }
        }
    }
    
    /**
     * This table is passed to every lookup the list creates, whether it comes from the stream, a
     * script or an assignment.
     */
    public final DTable table;
}
