/*
 * Represents a composite property whose children sit in the inherited properties list, and moves
 * it between script text, spec text and script objects. storeTextContent writes the children into
 * a separate buffer first, so it knows how many items there are before it writes the opening
 * bracket and chooses a one-line or multi-line layout. Loading from a non-array script object
 * records which named children were present in scriptModifiedProperties. doAssign then copies only
 * those children, and assign carries the list over. Array objects are loaded by replacing all
 * children, and doAssign throws for them.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.Strings;

import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class is a root for any complex object.
 *
 */
public class DObject extends DProperty {

    public DObject(DProperty object, String name) {
        this(object, name, 0);
    }

    public DObject(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public boolean isEmpty() {
        // Only an array with no children counts as empty, so a non-array object is never empty
        // here.
        return isArray() && properties.isEmpty();
    }

    @Override
    public boolean isDefault(){
        // A plain object is never treated as default, so it is always written. Subclasses override
        // this to allow it to be skipped.
        return false;
    }

    public StringBuilder storeTextName(StringBuilder out) {
        // This is only reached when isTextNameStorable returns true, so a subclass that enables a
        // storable name must also override this method.
        throw new IllegalStateException();
    }

    public boolean isTextNameStorable() {
        return false;
    }

    /**
     * See {@link DProperty#storeTextContent(int, StringBuilder, int, boolean)}
     * @param textOptions options
     *  with option 4 a storable name is always stored first as const at top level of result:
     * const ConstantName = {
     *   ...
     * };
     *  without it a storable name is stored instead of the content:
     *  name: ConstantName
     * @param out result stream
     * @param level initial indent level
     * @param needComma is comma needed explicitly, used for arrays.
     * @return number of written items, 0 if nothing was written or the item was stored as const
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        boolean textNameStorable = isTextNameStorable();
        // A default object writes nothing unless option 4 is set and it has a storable name. In
        // that case the const declaration is still written.
        if (isDefault() && ((textOptions & 4) == 0 || !textNameStorable)) {
            return 0;
        }
        // some properties are terminated with ';' so they are always at outer level, some are omitting terminating ','
        StringBuilder props;
        int propCount;
        int outputCount;
        int propLevel = level + 1;
        // A storable name without option 4 writes only a reference to the name. The children are
        // never rendered, and a count of 1 keeps the layout on one line.
        if (textNameStorable && (textOptions & 4) == 0) {
            propCount = 1;
            outputCount = 1;
            props = null;
        } else {
            props = new StringBuilder();
            // The count starts with the raw items left unrecognised on load. Children are rendered
            // at propLevel, passing option 0x10 through and adding option 1 only when there are no
            // unknown items.
            propCount = unhandledItems.size();
            propCount += storeTextContentProperties(textOptions & 0x10 | (propCount == 0 ? 1 : 0), props, propLevel);
            outputCount = propCount;
            // Property option 256 makes a multi-item object lay out as if it had one item.
            // outputCount keeps the real count for the return value and for the closing line
            // break.
            if (propCount > 1 && checkPropOptions(256)) {
                propCount = 1;
            }
        }
        if (propCount > 1) {
            // With several items, option bit 1 is cleared for the layout calls that follow.
            textOptions &= ~1;
        }
        if (textNameStorable) {
            addTextShiftLn(textOptions | 8, out, level);
            if ((textOptions & 4) == 0) {
                if (!Strings.isVoid(name)) {
                    out.append(name).append(": ");
                }
                // Without option 4 the output is "name: ConstantName" plus an optional comma, and
                // the method returns 1 without writing any content.
                addComma(storeTextName(out), needComma);
                return 1;
            } else {
                // With option 4 the body follows "const ConstantName = " and is closed by ';'
                // further down.
                storeTextName(out.append("const ")).append(" = ");
            }
        } else if (!Strings.isVoid(name)) {
            addTextShiftLn(textOptions, out, level);
            out.append(name).append( ": ");
        }
        // items that were not recognized on loading are written as a list of unknown tags
        if (!unhandledItems.isEmpty()) {
            // A comma is needed before unknownTags when option 2 is set or a real child was
            // written. For example, 2 unknown items with propCount 5 means 3 children, so a comma
            // is added.
            if ((textOptions & 2) != 0 || propCount - unhandledItems.size() > 0) {
                props.append(',');
            }
            addTextShiftLn(textOptions, props, propLevel);
            props.append("unknownTags:");
            addTextShiftLn(textOptions, props, propLevel).append('[');
            int lastIndex = unhandledItems.size() - 1;
            // Each raw item is written two levels deeper, with a comma after every item except the
            // last.
            for (int index = 0; index <= lastIndex; index++) {
                RawObject item = unhandledItems.get(index);
                item.storeTextContent(textOptions, props, level + 2, index != lastIndex);
            }
            addTextShiftLn(textOptions, props, propLevel).append("]");
        }
        // Arrays open with '['. Objects with a dsl are written as a call, "dsl({ ... })". Any
        // other object opens with '{'.
        if (isArray()) {
            if (propCount > 1) {
                addTextShiftLn(textOptions, out, level);
            }
            out.append('[');
        } else if (!Strings.isVoid(dsl)) {
            if (!textNameStorable && propCount > 1) {
                addTextShiftLn(textOptions, out, level);
            }
            out.append(dsl);
            if (propCount > 1) {
                addTextShiftLn(textOptions | 8, out, level);
            }
            out.append("({");
        } else {
            if (propCount > 1) {
                addTextShiftLn(textOptions | 8, out, level);
            } else {
                addTextShift(textOptions, out, level);
            }
            out.append('{');
        }
        // In multi-line layout the children must start on a new line. If props begins with a
        // space, only '\n' is added; otherwise a newline and indentation at propLevel are added.
        if (propCount > 1 && props.charAt(0) != '\n' ) {
            if (props.charAt(0) != ' ') {
                addTextShiftLn(textOptions & ~1 | 8, out, propLevel);
            } else {
                out.append('\n');
            }
        }
        out.append(props);
        // The closing bracket gets its own line only when more than one item was actually written,
        // even if option 256 forced a compact opening.
        if (outputCount > 1) {
            addTextShiftLn(textOptions & ~1 | 8, out, level);
        }
        if (isArray()) {
            out.append(']');
        } else {
            out.append('}');
            if (!Strings.isVoid(dsl)) {
                out.append(')');
            }
        }
        // The const form ends with ';' and returns 0, so the caller does not count it as an item
        // or add a comma.
        if (textNameStorable) {
            out.append(';');
            return 0;
        } else {
            addComma(out, needComma);
            return outputCount;
        }
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        // Option 0x10 suppresses the "name: " prefix, for example when the caller has already
        // written it.
        if ((textOptions & 0x10) == 0) {
            addTextShiftLn(textOptions, out, level).append(name).append(": ");
        }
        addTextShiftLn(textOptions, out, level).append("{");
        boolean comma = false;
        for (DProperty prop: properties) {
            if (properties.isEmpty()) {
                continue;
            }
            // A child of the same class as the owner object is written as a "{ ... }" placeholder
            // instead of being expanded. Every other child is described recursively at the next
            // level.
            if (object != null && object.getClass().isInstance(prop)){
                addComma(out, comma);
                addTextShiftLn(textOptions, out, level + 1)
                        .append(prop.name).append(": ").append("{ ").append("... ").append("}");
            } else {
                addComma(out, comma);
                prop.storeSpec(0, out, level + 1, false);
                comma = true;
            }
        }
        addTextShiftLn(textOptions, out, level).append("}");
        return 1;
    }

    @Override
    protected void doAssign(DItem source) {
        // If checkAssignType rejects the source, nothing is copied.
        if (!checkAssignType(source, getClass())) { return; }
        DObject sourceObject = (DObject) source;
        if (isArray()){
            throw new InformException("Для объекта-массива типа " +
                    getClass().getName() + " не реализован метод doAssign");
        } else {
            // Only children that the source's last script load marked as present are copied. A
            // source with no such list leaves this object unchanged.
            if (sourceObject.scriptModifiedProperties == null || sourceObject.scriptModifiedProperties.isEmpty()) {
                return;
            }
            for (String n : sourceObject.scriptModifiedProperties) {
                DProperty p = propertyByName.get(n);
                DProperty s = sourceObject.propertyByName.get(n);
                // Each name is looked up in both objects' propertyByName maps, so both objects
                // must declare a child with that name.
                p.assign(s);
            }
        }
    }

    @Override
    public void assign(DItem obj) {
        doAssign(obj);
        // After copying, this object refers to the same list instance as the source, so a later
        // assign from this object copies the same names.
        scriptModifiedProperties = ((DObject)obj).scriptModifiedProperties;
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        // A DObject passed in is copied through assign rather than read as a plain script object.
        if (obj instanceof DObject) {
            assign((DObject) obj);
        } else {
            if (isArray()) {
                if (obj instanceof NativeArray) {
                    NativeArray array = (NativeArray) obj;
                    // An array is rebuilt in the script array's order, index 0 up to length − 1. A
                    // non-NativeArray value leaves an array object unchanged.
                    properties.clear();
                    long count = array.getLength();
                    for (long index = 0; index < count; index++) {
                        DProperty p = loadScriptArrayItem(array.get(index));
                        properties.add(p);
                    }
                }
            } else {
                // Each non-array load starts a fresh list, so it holds only the named children
                // present in this script object.
                scriptModifiedProperties = new ArrayList<>();
                for (DProperty p: properties) {
                    if (!Strings.isVoid(p.name) && obj.has(p.name, null)) {
                        p.loadScriptValue(obj.get(p.name, null));
                        scriptModifiedProperties.add(p.name);
                    }
                }
            }
        }
    }

    public Collection<String> scriptModifiedProperties(){
        return scriptModifiedProperties;
    }

    /**
     * Stays null until a non-array script load, and doAssign treats null as nothing to copy.
     */
    ArrayList<String> scriptModifiedProperties = null;
}
