/*
 * Ordered list of field references that builds each item from a script value and deep-copies items
 * on assignment.
 */
package inform.agent.mtd.obj;

public class DFieldRefs extends DArray {
    public DFieldRefs(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DFieldRef field = new DFieldRef(this);
        field.loadScriptValue(obj);
        return field;
    }

    @Override
    protected void doAssign(DItem source) {
        // Assignment needs a source of the same class; each reference is copied into a new item
        // owned by this list, and entries that are not references are skipped.
        if (!checkAssignType(source, getClass())) {
            return;
        }
        DFieldRefs sourceArray = (DFieldRefs) source;
        for (DProperty sourceProperty : sourceArray.properties) {
            if (!checkAssignType(sourceProperty, DFieldRef.class)) {
                continue;
            }
            DFieldRef sourceItem = (DFieldRef) sourceProperty;
            DFieldRef item = new DFieldRef(this);
            item.assign(sourceItem);
            properties.add(item);
        }
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DFieldRef(this);
    }

}
