/*
 * Holds one side of a search condition. The side can be an entry/field reference, a search
 * parameter, or one literal value held in one of several typed slots. Each slot has a storable
 * flag, and the condition item writes only the first storable slot. So whichever slot is marked
 * storable decides how the literal is encoded. Script loading and assignment both set these flags,
 * and the owning item reads them when it stores its tagged form.
 */
package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValue;

import org.mozilla.javascript.ScriptableObject;

public class DSearchConditionOperand extends DObject
{
    public DSearchConditionOperand(DProperty object, String name) {
        super(object, name, 266);
    }

    /**
     * The value slot's type is forced to String first. The script object is then checked for slot
     * keys in a fixed order: int, bool, double, date-time, string, generic value. Only the first
     * key present is marked storable, even if several are given. The marking happens before
     * super.loadScriptContent, so the flags are set before the values are read in.
     */
    @Override
    public void loadScriptContent(ScriptableObject source)
    {
        value.setType(DPropertyValue.Type.String);
        if (source.has(valueInt.getPropName(), null))
            valueInt.setStorable(true);
        else if (source.has(valueBool.getPropName(), null))
            valueBool.setStorable(true);
        else if (source.has(valueDouble.getPropName(), null))
            valueDouble.setStorable(true);
        else if (source.has(valueDateTime.getPropName(), null))
            valueDateTime.setStorable(true);
        else if (source.has(valueString.getPropName(), null))
            valueString.setStorable(true);
        else if (source.has(value.getPropName(), null))
            value.setStorable(true);

        super.loadScriptContent(source);
    }

    @Override
    protected void doAssign(DItem obj)
    {
        // The storable flags are copied after the base assignment, so the copy ends up with the
        // same flags as the source. This includes the case where several slots are storable at
        // once, which script loading never produces.
        super.doAssign(obj);
        final DSearchConditionOperand source = (DSearchConditionOperand)obj;
        value.setStorable(source.value.isStorable());
        valueInt.setStorable(source.valueInt.isStorable());
        valueBool.setStorable(source.valueBool.isStorable());
        valueDouble.setStorable(source.valueDouble.isStorable());
        valueDateTime.setStorable(source.valueDateTime.isStorable());
        valueString.setStorable(source.valueString.isStorable());
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    protected final DPropertyBool prior = new DPropertyBool(this, "prior", 2);
    protected final DPropertyEnum function = new DPropertyEnum(this, "func", 8421378, DSearch.FUNCTION_NAMES);
    protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 2);
    /**
     * The field property is tied to the entry property, while the parameter property uses the
     * Parameter kind and has no entry.
     */
    protected final DPropertySearchField field = new DPropertySearchField(this, "field", 2, entry);
    protected final DPropertySearchField parameter = new DPropertySearchField(this, "parameter", 2, DPropertySearchField.Kind.Parameter);
    protected final DPropertyBool valueBool = new DPropertyBool(this, "valueBool", 32776);
    protected final DPropertyInt valueInt = new DPropertyInt(this, "valueInt", 32776);
    protected final DPropertyDouble valueDouble = new DPropertyDouble(this, "valueDouble", 8);
    protected final DPropertyDateTime valueDateTime = new DPropertyDateTime(this, "valueDateTime", 8);
    protected final DPropertyString valueString = new DPropertyString(this, "valueString", 2097160);
    protected final DPropertyValue value = new DPropertyValue(this, "value", 2097160);
}
