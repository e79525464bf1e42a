/*
 * Represents a constant operand holding one or more values plus a DataType. Loading appends a
 * value for each value tag and sets the type from the tag kind, so several tags build a list;
 * getValue, getRawValue and valueCount read that list in different shapes. setValue replaces the
 * type and every stored value at once. The term is never reported as ignored to scripts.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;
import inform.agent.scripts.ScriptableValue;

import java.io.IOException;
import java.util.ArrayList;

public class ValueTerm extends Term implements ScriptableValue {
    public ValueTerm(Expression expr) {
        super(expr);
    }

    @Override
    public final Term createClone(Expression expr) {
        // Copies the list contents into the clone's own list, so later additions to one do not
        // affect the other, though the value objects themselves are shared.
        ValueTerm o = new ValueTerm(expr);
        o.values.addAll(values);
        o.type = type;
        return o;
    }

    @Override
    public Priority getPriority() {
        return Priority.OPERAND;
    }

    @Override
    public Token getToken() {
        return Token.value;
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_CONSTANT_BOOL_VAL:
                // Each value tag both appends and overwrites type, so after mixed tags the type is
                // that of the last one read.
                type = DataType.BOOLEAN;
                values.add(in.getBoolean());
                break;
            case TAG_ELEMENT_CONSTANT_NUMBER_VAL:
                type = DataType.FLOAT;
                values.add(in.getDouble());
                break;
            case TAG_ELEMENT_CONSTANT_DATETIME_VAL:
                type = DataType.DATE_TIME;
                // Date-times are stored as doubles, just like numbers, and only the type tells
                // them apart.
                values.add(in.getDouble());
                break;
            case TAG_ELEMENT_CONSTANT_COLOR_VAL:
            case TAG_ELEMENT_CONSTANT_FONT_STYLE:
                // Color and font style share INTEGER and are stored as int values.
                type = DataType.INTEGER;
                values.add(in.getInt());
                break;
            case TAG_ELEMENT_CONSTANT_TEXT_VAL:
                type = DataType.STRING;
                values.add(in.getString());
                break;
            case TAG_ELEMENT_CONSTANT_DATATYPE:
                // Sets the type without adding a value; a value tag read afterwards overwrites
                // this type again.
                type = DataType.getDataTypeById(in.getInt());
                break;
            case TAG_ELEMENT_CONSTANT_IS_NULL:
                // Appends a null entry and leaves type as it was.
                values.add(null);
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    @Override
    public void afterLoad() {
    }

    /**
     * An Object[] argument is spread into separate entries, for example {1, 2} gives two values;
     * any other argument, null included, becomes a single entry.
     */
    public void setValue(DataType type, Object value) {
        this.type = type;
        values.clear();
        if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                values.add(v);
            }
        } else {
            values.add(value);
        }
    }

    public DataType getType() {
        return type;
    }

    /**
     * Returns only the first entry, or null when there are none.
     */
    public Object getValue() {
        if (values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    @Override
    public Object getRawValue() {
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.get(0);
        }
        return values.toArray();
    }

    /**
     * Never returns 0: an empty list counts as 1, matching getRawValue returning a single null.
     */
    public int valueCount() {
        if (values.isEmpty()) {
            return 1;
        }
        if (values.size() == 1) {
            return 1;
        }
        return values.size();
    }

    /**
     * Always false, regardless of the ignored field set through setIgnored.
     */
    @Override
    public boolean getIsIgnored() {
        return false;
    }

    /**
     * STRING until a tag or setValue changes it.
     */
    protected DataType type = DataType.STRING;
    protected final ArrayList<Object> values = new ArrayList<Object>();

}
