/*
 * Ordered list of path items, each pairing a metadata table with a field; it builds items from
 * script values and deep-copies them on assignment.
 */
package inform.agent.mtd.obj;

public class DFieldPath extends DArray {
    public DFieldPath(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DFieldPathItem item = new DFieldPathItem(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        // Copying needs a source of the same class; each item is rebuilt under this list, and
        // entries that are not path items are skipped.
        if (!checkAssignType(source, getClass())) {
            return;
        }
        DFieldPath sourceArray = (DFieldPath) source;
        for (DProperty sourceProperty : sourceArray.properties) {
            if (!checkAssignType(sourceProperty, DFieldPathItem.class)) {
                continue;
            }
            DFieldPathItem sourceItem = (DFieldPathItem) sourceProperty;
            DFieldPathItem item = new DFieldPathItem(this);
            item.assign(sourceItem);
            properties.add(item);
        }
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DFieldPathItem(null);
    }

}
