/*
 * Represents one term of a search field expression, which may be a field, a function, a plain or
 * typed value, a parameter, or a system field. Script loading infers kind and dataType from the
 * properties present on the script object and marks the matching value slot storable.
 * storeTaggedContent writes kind first and then writes at most one value slot, the first storable
 * one. DSearchFieldExpression.load builds these items directly from tags, and doAssign copies the
 * settings that decide what gets written.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.sql.engine.Function;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldExprItem extends DObject
{
    public DSearchFieldExprItem(DProperty object)
    {
        super(object, null, 288);
    }

    public static final String[] KIND_NAMES = {"field", "function", "value", "parameter", "systemField", "typedValue"};
    public static final String[] TYPE_CAST_NAMES = {"", "bool", "number"};

    @Override
    public void loadScriptContent(ScriptableObject source)
    {
        // typedValue is read first because the value branches below use it to choose between
        // TypedValue and Value.
        if (source.has(typedValue.getPropName(), null))
            typedValue.setValue(true);

        // Precedence is entry, then parameter, then function, then the values; for example an
        // object with both entry and valueInt becomes kind Field, and no value slot is marked
        // storable.
        if (source.has(entry.getPropName(), null))
            kind.setValue(FieldExpression.Kind.Field.toInt());
        else if (source.has(parameter.getPropName(), null))
            kind.setValue(FieldExpression.Kind.Parameter.toInt());
        else if (source.has(function.getPropName(), null))
            kind.setValue(FieldExpression.Kind.Function.toInt());
        else
        {
            // Value slots are tested in the order int, bool, double, dateTime, string; the first
            // one present sets dataType and becomes the only slot marked storable here.
            if (source.has(valueInt.getPropName(), null))
            {
                kind.setValue(typedValue.getValue() ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                dataType.setValue(DataType.INTEGER.toInt());
                valueInt.setStorable(true);
            }
            else if (source.has(valueBool.getPropName(), null))
            {
                kind.setValue(typedValue.getValue() ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                dataType.setValue(DataType.BOOLEAN.toInt());
                valueBool.setStorable(true);
            }
            else if (source.has(valueDouble.getPropName(), null))
            {
                kind.setValue(typedValue.getValue() ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                dataType.setValue(DataType.FLOAT.toInt());
                valueDouble.setStorable(true);
            }
            else if (source.has(valueDateTime.getPropName(), null))
            {
                kind.setValue(typedValue.getValue() ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                dataType.setValue(DataType.DATE_TIME.toInt());
                valueDateTime.setStorable(true);
            }
            else if (source.has(valueString.getPropName(), null))
            {
                kind.setValue(typedValue.getValue() ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                dataType.setValue(DataType.STRING.toInt());
                valueString.setStorable(true);
            }
            else
            {
                // With no value property at all, the item is an untyped value with dataType 0
                // written through value; the loader reads tag 12 back into value only when
                // dataType is 0.
                kind.setValue(FieldExpression.Kind.Value.toInt());
                dataType.setValue(0);
                value.setStorable(true);
            }
        }

        // The base class loads the property values after kind, dataType and the storable flags
        // have been fixed above.
        super.loadScriptContent(source);
    }

    @Override
    protected void doAssign(DItem obj)
    {
        super.doAssign(obj);

        // The cast assumes that obj is another DSearchFieldExprItem.
        DSearchFieldExprItem source = (DSearchFieldExprItem) obj;
        kind.assign(source.kind);
        dataType.assign(source.dataType);

        // scale is marked storable on every copy, but storeTaggedContent still writes it only for
        // Trunc and RoundTo.
        scale.setStorable(true);
        // Copying the storable flags makes the copy write the same value slot as its source.
        value.setStorable(source.value.isStorable());
        valueInt.setStorable(source.valueInt.isStorable());
        valueBool.setStorable(source.valueBool.isStorable());
        valueDouble.setStorable(source.valueDouble.isStorable());
        valueDateTime.setStorable(source.valueDateTime.isStorable());
        valueString.setStorable(source.valueString.isStorable());
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // kind goes first under tag 7 because the loader starts a new item on tag 7; any tag
        // written before it would land on the previous item.
        kind.storeTaggedContentAs(7, out);
        braceCount.storeTaggedContentAs(3, out);
        entry.storeTaggedContentAs(4, out);
        field.storeTaggedContentAs(5, out);
        function.storeTaggedContentAs(6, out);

        parameter.storeTaggedContentAs(0x10, out);
        typeCast.storeTaggedContentAs(0x11, out);

        // dataType is written only for TypedValue items.
        if (kind.getValue() == FieldExpression.Kind.TypedValue.toInt())
            dataType.storeTaggedContentAs(0x12, out);

        // scale is written only for Trunc and RoundTo.
        if (function.getValue() == Function.Trunc.toInt() || function.getValue() == Function.RoundTo.toInt())
            scale.storeTaggedContentAs(0xF, out);

        // Only the first storable slot is written. A bool shares tag 10 with int and is written as
        // 1 or 0, so true becomes putInt32(10, 1), and the loader tells the two apart by the
        // dataType it is given.
        if (valueInt.isStorable())
            valueInt.storeTaggedContentAs(0xA, out);
        else if (valueBool.isStorable())
            out.putInt32(0xA, valueBool.getValue() ? 1 : 0);
        else if (valueDouble.isStorable())
            valueDouble.storeTaggedContentAs(0xB, out);
        else if (valueDateTime.isStorable())
            valueDateTime.storeTaggedContentAs(0xD, out);
        else if (valueString.isStorable())
            valueString.storeTaggedContentAs(0xC, out);
        else if (value.isStorable())
            value.storeTaggedContentAs(0xC, out);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // typedValue appears in text output only for TypedValue items and is forced to true there,
        // so loading that text as a script sets typedValue and picks TypedValue again.
        if (kind.getValue() == FieldExpression.Kind.TypedValue.toInt())
        {
            typedValue.setStorable(true);
            typedValue.setValue(true);
        }
        else
            typedValue.setStorable(false);

        return super.storeTextContent(textOptions, out, level, needComma);
    }

    protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 32772, KIND_NAMES);
    protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
    protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 2);
    protected final DPropertySearchField field = new DPropertySearchField(this, "field", 2, entry);
    protected final DPropertySearchField parameter = new DPropertySearchField(this, "parameter", 2, DPropertySearchField.Kind.Parameter);
    protected final DPropertyEnum typeCast = new DPropertyEnum(this, "typeCast", 32770, TYPE_CAST_NAMES);
    protected final DPropertyEnum function = new DPropertyEnum(this, "func", 8421378, DSearch.FUNCTION_NAMES);
    protected final DPropertyInt scale = new DPropertyInt(this, "scale", 32776);
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32774, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyBool typedValue = new DPropertyBool(this, "typedValue", 32776);

    protected final DPropertyBool valueBool = new DPropertyBool(this, "valueBool", 32776);
    protected final DPropertyInt valueInt = new DPropertyInt(this, "valueInt", 32776);
    protected final DPropertyDouble valueDouble = new DPropertyDouble(this, "valueDouble", 8);
    protected final DPropertyDateTime valueDateTime = new DPropertyDateTime(this, "valueDateTime", 8);
    protected final DPropertyString valueString = new DPropertyString(this, "valueString", 8);
    // untyped value, shares tag 12 with valueString
    protected final DPropertyString value = new DPropertyString(this, "value", 8);
}
