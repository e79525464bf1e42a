package inform.agent.mtd.obj;

/**
 * Object whose properties are an ordered item list; option bit 0x10 is always added to mark it as
 * an array.
 */
public class DArray extends DObject {
    public DArray(DProperty object, String name) {
        this(object, name, 0);
    }

    public DArray(DProperty object, String name, int propOptions) {
        super(object, name, propOptions | 0x10);
    }

    /**
     * Adds a property item into the array
     * @param property property array item
     */
    public void add(DProperty property) {
        properties.add(property);
    }

    /**
     * Removes a property item from the array
     * @param property property array item
     * @return true if the item was removed
     */
    public boolean remove(DProperty property) {
        return properties.remove(property);
    }

    /**
     * Removes all property array items
     */
    public void clear() {
        properties.clear();
    }

    /**
     * Empty when no item holds a storable non-default value, so a list of default items counts as
     * empty.
     */
    public boolean isEmpty() {
        for(DProperty p: properties) {
            if(!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Default needs option bit 2, no unhandled items and an empty list.
     */
    public boolean isDefault() {
        return checkPropOptions(2) && unhandledItems.isEmpty() && isEmpty();
    }

    public DProperty getDefaultArrayItem()
    {
        return null;
    }

    /**
     * Prints a spec with one example item then "..." for the rest; the name is left out when text
     * option bit 0x10 is set, as for nested items.
     */
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        if((textOptions & 0x10) == 0) {
            addTextShiftLn(textOptions, out, level).append(name).append(": ");
        }
        addTextShiftLn(textOptions, out, level).append("{");

        // Create an example array item and store it
        DProperty item = getDefaultArrayItem();
        if(item != null) {
            // The item is passed option 16 so it prints without its own name.
            item.storeSpec(16, out, level + 1, false);
        } else {
            addTextShiftLn(textOptions, out, level + 1).append("arrayItem: {}");
        }
        out.append(", ").append("... ");
        addTextShiftLn(textOptions, out, level).append("}");

        // Always reports 1 written entry.
        return 1;
    }
}
