/*
 * Ordered list of DLayoutItem entries that serves as a layout's rows or columns. On store, each
 * item is written as its own nested stream under tag 1. On load, each nested stream becomes a new
 * item. Items can also be created from script values, or copied from another list of the same
 * class through doAssign.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Layout rows and columns. */
public class DLayoutItems extends DArray {
    /** Creates new layout item list. */
    public DLayoutItems(DProperty object, String name) {
        super(object, name, 2);
    }
    
    @Override
    public boolean isDefault() {
        // Counts as default only when checkPropOptions(2) holds and the list has no items.
        return checkPropOptions(2)
                 && properties.isEmpty();
    }
    
    /** Load layout items from tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
                                   throws IOException {
        while (in.next()) {
            // Every entry is treated as an item sub-stream; its tag number is not checked.
            TaggedReader stream = in.getSubStreamReader();
            DLayoutItem item = new DLayoutItem(this);
            // The item is added before its content loads, so if loading throws, the partly filled
            // item stays in the list.
            properties.add(item);
            item.loadTaggedContent(stream);
        }
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DLayoutItem item = new DLayoutItem(this);
        item.loadScriptValue(obj);
        
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        // Copies are appended to properties. Source entries that are not DLayoutItem are skipped.
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DLayoutItems) source).properties) {
                if (checkAssignType(sourceProperty, DLayoutItem.class)) {
                    DLayoutItem sourceField = (DLayoutItem) sourceProperty;
                    DLayoutItem field = new DLayoutItem(this);
                    field.assign(sourceField);
                    properties.add(field);
                }
            }
        }
    }

    /** Saves layout items to tagged IO stream. */
    @Override
    public void storeTaggedContent(TaggedWriter out)
                                    throws IOException {
        for (DProperty p : properties) {
                // Every item shares tag 1, so list order is the only positional information on
                // reload.
                p.storeTaggedContentAsStream(1, out);
        }
    }
    
    @Override
    public DProperty getDefaultArrayItem() {
        return new DLayoutItem(this);
    }
}
