/*
 * Models one row of a search condition: a left operand, a comparison, an optional right operand or
 * right-hand expression, a logical operator, a brace count and a value modificator. Before tagged
 * or text output, updateDataType resolves the left operand's data type from a search parameter or
 * from an entry's table field. That type decides whether the modificator is written and which name
 * map it uses. storeTaggedContent then writes a fixed header record, the left reference, the
 * modificator and one encoding of the right side, chosen by a fixed order of checks.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DSearchConditionItem extends DObject
{
    public DSearchConditionItem(DProperty object) {
        super(object, null, 288);
    }

    /**
     * Runs at most once per instance, since any non-null dataType returns early. A parameter on
     * the left takes priority over an entry/field pair. Any lookup that finds nothing leaves
     * dataType as NONE rather than null, so later calls still skip the lookup. Only BOOLEAN,
     * DATE_TIME, STRING and UNICODE make the modificator storable, each with its own name map;
     * every other type suppresses it.
     */
    protected void updateDataType()
    {
        if (dataType != null)
            return;

        if (!left.parameter.isDefault()) {
            DParameter parameter = DSearch.findSearchParameter(this, left.parameter.getValue());
            if (parameter != null)
                dataType = DataType.getDataTypeById(parameter.dataType.getValue());
            else
                dataType = DataType.NONE;
        } else if (!left.entry.isDefault() && !left.field.isDefault()) {
            // Both entry and field must be set. The entry id is turned into a table id through the
            // enclosing entry container, and the field is then found in that table's descriptor. A
            // missing container, entry or table leaves field null.
            FieldDescriptor field = null;
            double tableId = 0;
            DSearchEntryContainer container = DSearch.findEntryContainer(this);
            if (container != null) {
                DSearchEntry entry = container.findEntry(left.entry.getValue());
                if (entry != null)
                    tableId = entry.tableId;
            }
            // A table id of 0 means no entry was found, so no table lookup is tried.
            if (tableId != 0) {
                TableDescriptor table = TableDescriptor.getIfExists(tableId);
                if (table != null)
                    field = table.getFieldDescriptor(left.field.getValue());
            }
            if (field != null)
                dataType = field.getType();
            else
                dataType = DataType.NONE;
        } else {
            dataType = DataType.NONE;
        }

        // The switch runs after every branch above, because dataType is non-null by this point,
        // even when it is NONE.
        switch (dataType) {
            case BOOLEAN:
                modificator.setMaps(DSearch.BOOL_MODIFICATOR_NAMES);
                modificator.setStorable(true);
                break;
            case DATE_TIME:
                modificator.setMaps(DSearch.DATE_MODIFICATOR_NAMES);
                modificator.setStorable(true);
                break;
            case STRING:
            case UNICODE:
                modificator.setMaps(DSearch.STRING_MODIFICATOR_NAMES);
                modificator.setStorable(true);
                break;
            default:
                modificator.setStorable(false);
                break;
        }
    }

    /**
     * If the left operand's options include flag 8, the left operand is marked storable and
     * returned; otherwise the right operand is. The returned operand is always storable
     * afterwards.
     */
    public DSearchConditionOperand getOperandToLoad()
    {
        if (left.checkPropOptions(8)) {
            left.setStorable(true);
            return left;
        } else {
            right.setStorable(true);
            return right;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Resolving the type first makes the modificator's storable flag current before
        // storeTaggedContentAs(12) checks it.
        updateDataType();

        // Header under tag 1 is three little-endian ints: braceCount, compare, operator. For
        // example, braceCount 2, compare 3 and operator 1 give the bytes 02 00 00 00 03 00 00 00
        // 01 00 00 00.
        byte data[] = new byte[12];
        LittleEndian.setInteger(braceCount.getValue(), data, 0);
        LittleEndian.setInteger(compare.getValue(), data, 4);
        LittleEndian.setInteger(operator.getValue(), data, 8);
        out.putRaw(1, data);

        data = new byte[8];
        // Entry id -1 marks a parameter reference
        if (!left.parameter.isDefault()) {
            LittleEndian.setInteger(-1, data, 0);
            LittleEndian.setInteger(left.parameter.getValue(), data, 4);
        } else {
            LittleEndian.setInteger(left.entry.getValue(), data, 0);
            LittleEndian.setInteger(left.field.getValue(), data, 4);
        }
        // Tag 10 marks a reference flagged prior and tag 2 a plain one. The right entry reference
        // below uses the same pair of tags.
        if (left.prior.getValue())
            out.putRaw(10, data);
        else
            out.putRaw(2, data);
        modificator.storeTaggedContentAs(12, out);

        // A non-default right-hand expression replaces the whole right operand, and none of the
        // right operand's own slots are written.
        if (!rightExpression.isDefault()) {
            rightExpression.storeTaggedContentAsStream(11, out);
        } else {
            // These steps normalize the right operand in place, changing its state as a side
            // effect of storing. A set parameter clears entry and field. An entry of -1 moves
            // field into parameter, so entry -1 with field 5 becomes parameter 5 and is written
            // under tag 8.
            if (!right.parameter.isDefault()) {
                right.entry.setValue(0);
                right.field.setValue(0);
            }
            if (right.entry.getValue() == -1) {
                right.parameter.setValue(right.field.getValue());
                right.entry.setValue(0);
                right.field.setValue(0);
            }
            if (!right.entry.isDefault())
            {
                // The 8-byte buffer from the left reference is reused; both ints are overwritten,
                // so no left bytes leak into the right reference.
                LittleEndian.setInteger(right.entry.getValue(), data, 0);
                LittleEndian.setInteger(right.field.getValue(), data, 4);
                if (right.prior.getValue())
                    out.putRaw(10, data);
                else
                    out.putRaw(2, data);
                right.function.storeTaggedContentAs(13, out);
            }
            else if (!right.parameter.isDefault())
                right.parameter.storeTaggedContentAs(8, out);
            else if (!right.value.isStorable() && !right.valueBool.isStorable() && !right.valueInt.isStorable() &&
                !right.valueDouble.isStorable() && !right.valueDateTime.isStorable() && !right.valueString.isStorable())
                out.putEmpty(7);
            else if (right.value.isStorable())
            {
                if (right.value.getType() == DPropertyValue.Type.Null)
                    out.putEmpty(7);
                else
                    right.value.storeTaggedContentAs(5, out);
            }
            else if (right.valueBool.isStorable())
                out.putInt32(3, right.valueBool.getValue() ? 1 : 0);
            else if (right.valueInt.isStorable())
                right.valueInt.storeTaggedContentAs(3, out);
            else if (right.valueDouble.isStorable())
                right.valueDouble.storeTaggedContentAs(4, out);
            else if (right.valueDateTime.isStorable())
                right.valueDateTime.storeTaggedContentAs(6, out);
            else if (right.valueString.isStorable())
                right.valueString.storeTaggedContentAs(5, out);
        }
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // The data type is resolved here too, so text output shows the modificator under the same
        // rules as tagged output.
        updateDataType();
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    /**
     * A null value means not yet resolved; see updateDataType.
     */
    protected DataType dataType = null;
    protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
    protected final DPropertyEnum operator = new DPropertyEnum(this, "operator", 8421378, DSearch.LOGICAL_OPERATOR_NAMES);
    protected final DSearchConditionOperand left = new DSearchConditionOperand(this, "left");
    protected final DPropertyEnum compare = new DPropertyEnum(this, "compare", 8421378, DSearch.COMPARE_OPERATOR_NAMES);
    protected final DSearchConditionOperand right = new DSearchConditionOperand(this, "right");
    protected final DSearchFieldExpression rightExpression = new DSearchFieldExpression(this, "rightExpression");
    /**
     * Starts with the date name map; updateDataType swaps the map to match the resolved type.
     */
    protected final DPropertyEnum modificator = new DPropertyEnum(this, "modificator", 32778, DSearch.DATE_MODIFICATOR_NAMES);
}
