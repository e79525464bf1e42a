/*
 * Binds a numeric column of the current row to scripts, reading and writing it as a number,
 * string, date or boolean. With no current row, reads give 0, false or empty text. Writes go to
 * the current row and call notifyModified only when setNumeric reports a change. The primary key
 * of a non-internal table that has a record-ID field can be set only on new rows.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NumericField extends DatasourceField {
    private final boolean isReadonlyPrimaryKey;
    /**
     * Computed once at construction: a key of an external table with a record-ID field is
     * read-only, while a key of an INTERNAL table stays writable.
     */
    private static boolean isReadonlyPrimaryKey(FieldDescriptor desc, RowsetAccessor ra) {
        if(desc.isPrimaryKey()) {
            TableDescriptor table = ra.getTableDescriptor();
            return table.getKind() != TableDescriptor.Kind.INTERNAL && table.getRecordIdField() != null;
        }
        return false;
    }

    protected NumericField(FieldDescriptor desc, RowsetAccessor ra) {
        super(desc, ra);
        isReadonlyPrimaryKey = isReadonlyPrimaryKey(desc, ra);
    }

    public double getAsDateValue() throws InformException {
        // Returns the stored number as is, like getAsNumber, so a null value is not told apart
        // here as it is in getAsString.
        return !ra.isCurrentRowAvailable() ? 0.0 : ra.getCurrentRow().getNumeric(getDescriptor().getIndex());
    }
    public void setAsDateValue(double value) throws InformException { setAsNumber(value); }

    public String getAsString() throws InformException {
        if(!ra.isCurrentRowAvailable())
            return "";
        int index = getDescriptor().getIndex();
        Row row = ra.getCurrentRow();
        return row.getNullFlag(index) ? "" : NumberConverter.doubleToString(row.getNumeric(index));
    }

    /**
     * Text is parsed with Double.parseDouble, so "" or "1,5" throws NumberFormatException before
     * the row is touched.
     */
    public void setAsString(String value) throws InformException { setAsNumber(Double.parseDouble(value)); }

    public double getAsNumber() throws InformException {
        return !ra.isCurrentRowAvailable() ? 0.0 : ra.getCurrentRow().getNumeric(getDescriptor().getIndex());
    }

    /**
     * Whole values pass through unchanged. Otherwise the negated precision goes to simpleRoundTo;
     * precision 2, for example, passes -2.
     */
    private static double roundValue(double value, int precision) {
        long intVal = (long)value;
        if(intVal == value)
            return value;
        return NumberConverter.simpleRoundTo(value, -precision);
    }

    public void setAsNumber(Double value) throws InformException {
        // Fields whose value is generated from a blob size ignore assignment without error.
        if (desc.getAutoValueGenerator() == FieldDescriptor.AutoValueGenerator.BLOBSIZE)
            return;
        checkNumberValue(value);
        Row row = ra.getCurrentRow();
        checkAssignable(row);
        // Rounding applies only to FLOAT fields with a non-negative precision, and only after the
        // read-only key check has passed.
        if (desc.getType() == DataType.FLOAT && desc.getPrecision() >= 0)
            value = roundValue(value, desc.getPrecision());
        if (row.setNumeric(getDescriptor().getIndex(), value))
            notifyModified();
    }

    public Scriptable getAsDate() throws InformException {
        // With no current row, the Date is built from 0.0 as converted by DateTime.toUnixTime.
        double dateValue = ra.isCurrentRowAvailable() ? ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) : 0.0;
        Object[] ctorArgs = { DateTime.toUnixTime(dateValue) };
        return Context.getCurrentContext().newObject(this, "Date", ctorArgs);
    }

    public void setAsDate(Scriptable value) throws InformException { setAsNumber(DateTime.fromUnixTime(((Date)Context.jsToJava(value, Date.class)).getTime())); }

    public boolean getAsBoolean() throws InformException { return !ra.isCurrentRowAvailable() ? false : ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) != 0.0; }

    public void setAsBoolean(boolean value) throws InformException {
        // Stores 1.0 or 0.0 directly, skipping the BLOBSIZE check, number check and rounding that
        // setAsNumber applies.
        Row row = ra.getCurrentRow();
        checkAssignable(row);
        if (row.setNumeric(getDescriptor().getIndex(), value ? 1.0 : 0.0))
            notifyModified();
    }

    @Override
    protected void assignNotNullValue(Object value) {
        setAsNumber(ValueCaster.toNumber(value).doubleValue());
    }

    @Override
    public boolean isCompatibleValue(Object value) {
        // Only Number and Boolean values count as compatible; strings and dates do not, although
        // setters exist for them.
        return value instanceof Number
                || value instanceof Boolean;
    }

    private void checkAssignable(Row row) {
        if(isReadonlyPrimaryKey && !row.isNew())
            throw new InformException("Невозможно изменить первичный ключ внешней таблицы");
    }
}
