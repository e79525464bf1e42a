/*
 * Array of integer node types. Items built from script values or copied by assignment are
 * DPropertyInt with options 32800, while getDefaultArrayItem uses options 0. storeItems writes
 * every item under a single caller-chosen tag. Text output adds bit 0x10 to the options before
 * delegating.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** List of the integers. */
public class DNodeTypeFilter extends DArray {
    /** Creates node type filter. */
    public DNodeTypeFilter(DProperty object, String name) {
        super(object, name, 258);
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DPropertyInt nodeType = new DPropertyInt(this, null, 32800);
        nodeType.loadScriptValue(obj);
        return nodeType;
    }
    
    /** Stores collection items with the given tag. */
    public void storeItems(int tag, TaggedWriter out)
                            throws IOException {
        for (DProperty p : properties) {
            // The same tag repeats for every item, so list order is the only order, and an empty
            // list writes nothing.
            p.storeTaggedContentAs(tag, out);
        }
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DNodeTypeFilter) source).properties) {
                // Source entries that are not DPropertyInt are skipped. Copies are appended.
                if (checkAssignType(sourceProperty, DPropertyInt.class)) {
                    DPropertyInt sourceItem = (DPropertyInt) sourceProperty;
                    DPropertyInt item = new DPropertyInt(this, null, 32800);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public int storeTextContent(int textOptions,
            StringBuilder out,
            int level,
            boolean needComma) {
        // Only bit 0x10 is added. All other option bits pass through unchanged.
        return super.storeTextContent(textOptions | 0x10, out, level, needComma);
    }
    
    @Override
    public DProperty getDefaultArrayItem() {
        return new DPropertyInt(this, null, 0);
    }
};
