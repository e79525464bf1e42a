/*
 * Exposes one string column of a rowset's current row to scripts, converting reads and writes
 * between strings and numbers or booleans through ValueCaster. Reads return "", 0 or false when no
 * current row is available. Writes go through setComplex on the current row, and notifyModified is
 * called only when setComplex reports a change.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.ValueCaster;

import org.mozilla.javascript.Scriptable;

/**
 * Представление строкового поля записи набора данных табличного источника.
 */
public class StringField extends DatasourceField
{

    protected StringField(FieldDescriptor desc, RowsetAccessor ra)
    {
        super(desc, ra);
    }

    @Override
    public double getAsDateValue() throws InformException
    {
        throw new UnsupportedOperationException("@todo Преобразование строк в дату пока не поддерживается (нужен формат)");
    }

    @Override
    public void setAsDateValue(double value) throws InformException
    {
        throw new UnsupportedOperationException("@todo Преобразование дат в строку пока не поддерживается (нужен формат).");
    }

    @Override
    public String getAsString() throws InformException
    {
        if (!ra.isCurrentRowAvailable())
            return "";
        // A null stored value reads as "".
        String s = (String)ra.getCurrentRow().getComplex(getDescriptor().getIndex());
        return s != null ? s : "";
    }

    @Override
    public void setAsString(String value) throws InformException
    {
        if (ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value, ra, desc))
            notifyModified();
    }

    @Override
    public double getAsNumber() throws InformException
    {
        if (!ra.isCurrentRowAvailable())
            return 0;
        // Parsing is left to ValueCaster.toNumber on whatever the row holds.
        return ValueCaster.toNumber(ra.getCurrentRow().getComplex(getDescriptor().getIndex())).doubleValue();
    }

    @Override
    public void setAsNumber(Double value) throws InformException
    {
        // Stores the Double's own text, so 5 is written as "5.0".
        if (ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value.toString(), ra, desc))
            notifyModified();
    }

    @Override
    public Scriptable getAsDate() throws InformException
    {
        throw new UnsupportedOperationException("@todo Преобразование строк в дату пока не поддерживается.");
    }

    @Override
    public void setAsDate(Scriptable value) throws InformException
    {
        throw new UnsupportedOperationException("@todo Преобразование дат в строку пока не поддерживается.");
    }

    @Override
    public boolean getAsBoolean() throws InformException
    {
        if (!ra.isCurrentRowAvailable())
            return false;
        String value = (String)ra.getCurrentRow().getComplex(getDescriptor().getIndex());
        // Any non-empty string, including "false" or "0", reads as true; only null or "" read as
        // false.
        return value != null && value.length() > 0;
    }

    @Override
    public void setAsBoolean(boolean value) throws InformException
    {
        // Writes the literal text "true" or "false".
        if (ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value ? "true" : "false", ra, desc))
            notifyModified();
    }

    @Override
    protected void assignNotNullValue(Object value)
    {
        // Converts any non-null value to text with ValueCaster before storing.
        if (ra.getCurrentRow().setComplex(getDescriptor().getIndex(), ValueCaster.toString(value), ra, desc))
            notifyModified();
    }

    @Override
    public boolean isCompatibleValue(Object value)
    {
        // Strings and numbers are accepted, since both can be written as text.
        return value instanceof String || value instanceof Number;
    }

}
