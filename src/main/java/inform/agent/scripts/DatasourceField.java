/*
 * Abstract script-visible wrapper for one column of a RowsetAccessor's current row, with concrete
 * subclasses chosen by data type in createInstance. The constructor publishes descriptor constants
 * and Rhino-bound getters and setters. Reads treat a missing current row as null or unmodified.
 * Writes go through Row setters whose boolean result decides whether notifyModified runs, which,
 * for fields flagged as sorting, tells the accessor that its sort order may now be broken. The
 * generator flag is kept both here and in the accessor.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.SortDirection;
import inform.agent.db.types.DataType;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * базовый класс для полей записи.<br>
 * использует RowsetAccessor для получения доступа к данным.
 */
public abstract class DatasourceField extends ScriptableObject implements DatasetField, IntegerHash.Entry
{
	private static final String[] availJSFunctionsNames = {
			"toString",
			"clear",
			"assign",
	};

	/**
	 * Rhino binds each name to the matching getX/setX methods; the read-only names below get the
	 * READONLY attribute, so scripts cannot assign them.
	 */
	private static final String[] availJSPropertiesNames = {
			"asDate",
			"asDateValue",
			"asString",
			"asNumber",
			"asBoolean",
			"value",
			"generatorEnabled",
	};

	private static final String[] availJSReadOnlyPropertiesNames = {
			"isNull",
			"isModified",
	};

	protected RowsetAccessor ra;
	protected FieldDescriptor desc;

	/**
	 * Флаг необходимости контроля сортировки курсора источника данных при изменении поля
	 */
	boolean sorting;

	/**
	 * Direction this field uses when it acts as a sort key; ascending unless changed.
	 */
	public SortDirection sortDirection = SortDirection.ASCENDING;

	boolean generatorEnabled = true;

	protected DatasourceField(FieldDescriptor desc, RowsetAccessor rowsetAccessor)
	{
		this.desc = desc;
		this.ra = rowsetAccessor;
		for (String s : availJSPropertiesNames)
			defineProperty(s, DatasourceField.class, 0);
		// These constants are copied from the descriptor once, when the field is constructed.
		putConstProperty(this, "caption", desc.getCaption());
		putConstProperty(this, "dataType", desc.getType().getTypeId());
		putConstProperty(this, "id", desc.getId());
		putConstProperty(this, "name", desc.getIdent());
		putConstProperty(this, "rawName", desc.getRawName());
		putConstProperty(this, "referenceTableID", desc.getReferenceId());
		putConstProperty(this, "referenceFieldID", desc.getRefFieldId());
		for (String s : availJSReadOnlyPropertiesNames)
			defineProperty(s, DatasourceField.class, ScriptableObject.READONLY);
		defineFunctionProperties(availJSFunctionsNames, DatasourceField.class, 0);
	}

	protected void notifyModified()
	{
		// Only fields marked as sort keys report edits, so changes to other fields never disturb
		// the cursor's sort state.
		if (sorting)
			ra.notifySortingFieldModified(this);
	}

	public RowsetAccessor getRowsetAccessor()
	{
		return ra;
	}

	public static DatasourceField createInstance(SSContext parentContext, Scriptable scope, FieldDescriptor fieldDescriptor, Task task, RowsetAccessor ra) throws InformException
	{
		DatasourceField result;
		// Every branch creates an instance, with UnsupportedTypeField as the default, so the
		// result is never null.
		switch (fieldDescriptor.getType()) {
			case FLOAT:
			case BOOLEAN:
			case INTEGER:
			case PRIMARY_KEY:
			case INTERVAL:
			case METATREE_NODE:
				result = new NumericField(fieldDescriptor, ra);
				break;
			case UNICODE:
			case STRING:
			case BIG_NUMBER:
				result = new StringField(fieldDescriptor, ra);
				break;
			case DIRECTORY:
				result = new DirectoryField(parentContext, fieldDescriptor, task, ra);
				break;
			case DATE_TIME:
				result = new DateField(fieldDescriptor, ra);
				break;
			case BLOB:
				result = new BlobField(fieldDescriptor, ra);
				break;
			case FILE:
				result = new BlobFileField(fieldDescriptor, ra);
				break;
			case GEOMETRY:
				result = new GeometryField(fieldDescriptor, ra);
				break;
			default:
				result = new UnsupportedTypeField(fieldDescriptor, ra);
		}

		// The parent scope lets Rhino resolve the field's prototype and functions in the script
		// scope.
		result.setParentScope(scope);
		return result;
	}

	public DataType getDataType()
	{
		return desc.getType();
	}

	public FieldDescriptor getDescriptor()
	{
		return desc;
	}

	public abstract boolean isCompatibleValue(Object value);

	public boolean getIsNull()
	{
		// Without a current row the field reads as null and unmodified instead of throwing.
		if (!ra.isCurrentRowAvailable())
			return true;
		return ra.getCurrentRow().getNullFlag(desc.getIndex());
	}

	public boolean getIsModified() throws Exception
	{
		if (!ra.isCurrentRowAvailable())
			return false;
		return ra.getCurrentRow().getModFlag(desc.getIndex());
	}

	public abstract Scriptable getAsDate() throws Exception;

	public abstract void setAsDate(Scriptable value) throws InformException;

	public abstract double getAsDateValue();

	public abstract void setAsDateValue(double value) throws Exception;

	public abstract String getAsString();

	public abstract void setAsString(String value) throws Exception;

	public abstract double getAsNumber();

	public abstract void setAsNumber(Double value) throws Exception;

	public abstract boolean getAsBoolean();

	public abstract void setAsBoolean(boolean value) throws Exception;

	public BinaryObject getAsBinary() throws Exception
	{
		throw new UnsupportedOperationException("getAsBinary поле не является бинарным объектом");
	}

	public void setAsBinary(BinaryObject value) throws Exception
	{
		throw new UnsupportedOperationException("setAsBinary поле не является бинарным объектом");
	}

	public final void assign(Object value)
	{
		if (value instanceof DatasourceField) {
			assignField((DatasourceField)value);
			return;
		}
		// An SQL result field is unwrapped to its value, so a null result clears this field.
		if (value instanceof SqlStatement.ResultField)
			value = ((SqlStatement.ResultField)value).getValue();

		if (value == null)
			clear();
		else
			assignNotNullValue(value);
	}

	protected abstract void assignNotNullValue(Object value);

	public Object getAvailableValue() throws Exception
	{
		if (ra.isCurrentRowAvailable()) {
			return getValue();
		}
		return null;
	}

	public Object getValue() throws Exception
	{
		// Numeric kinds, including DIRECTORY, come back as a number, text kinds as a string and
		// DATE_TIME as a date value number; BLOB, FILE, GEOMETRY and unsupported types give null.
		if (getIsNull())
			return null;
		switch (desc.getType()) {
			case FLOAT:
			case BOOLEAN:
			case INTEGER:
			case PRIMARY_KEY:
			case DIRECTORY:
			case INTERVAL:
			case METATREE_NODE:
				return getAsNumber();

			case BIG_NUMBER:
			case STRING:
			case UNICODE:
				return getAsString();

			case DATE_TIME:
				return getAsDateValue();
		}
		return null;
	}

	public void setValue(Object value) throws Exception
	{
		assign(value);
	}

	public void clear() throws InformException
	{
		Row r = ra.getCurrentRow();
		// Listeners are notified only when setNullFlag reports a change; clearing an already null
		// field does nothing. A cursor accessor's getCurrentRow throws when the cursor is not
		// positioned.
		if (!r.setNullFlag(desc.getIndex()))
			return;
		notifyModified();
	}

	public final boolean getGeneratorEnabled()
	{
		return generatorEnabled;
	}

	public final void setGeneratorEnabled(boolean value)
	{
		// Turning a generator back on also tells the row accessor, which may share the flag with
		// other fields of the same source (a cursor's fields).
		if (value) {
			// Re-enabling is always allowed, whatever the generator kind.
			ra.enableFieldValueGenerator(desc.getIndex(), true);
			generatorEnabled = true;
			return;
		}
		FieldDescriptor.AutoValueGenerator avg = desc.getAutoValueGenerator();
		// For NONE, disabling is a no-op and the flag stays true; only MAX_VALUE and the two
		// Oracle kinds can be disabled, and any other kind throws.
		switch (avg) {
			case NONE:
				break;
			case MAX_VALUE:
			case ORACLE_SEQUENCE:
			case ORACLE_PROC:
				generatorEnabled = value;
				ra.enableFieldValueGenerator(desc.getIndex(), value);
				break;
			default:
				throw new InformException("Невозможно отменить генератор значения поля");
		}
	}

	public String getClassName()
	{
		return "DatasourceField";
	}

	public String toString()
	{
		return "field " + desc.getIdent() + " " + ra.toString();
	}

	void assignField(DatasourceField field)
	{
		Row destRow = ra.getCurrentRow();
		Row srcRow = field.ra.getCurrentRow();

		boolean modified;
		// Source and destination are indexed by their own descriptors, so fields of different
		// tables can be copied. Numeric fields copy the null flag or the number; other types copy
		// the complex value as is.
		if (desc.getType().isNumeric())
			if (srcRow.getNullFlag(field.desc.getIndex()))
				modified = destRow.setNullFlag(desc.getIndex());
			else
				modified = destRow.setNumeric(desc.getIndex(), srcRow.getNumeric(field.desc.getIndex()));
		else
			modified = destRow.setComplex(desc.getIndex(), srcRow.getComplex(field.desc.getIndex()));
		if (modified)
			notifyModified();
	}

	void checkNumberValue(double value)
	{
		// Rejects values a row cannot hold, e.g. 1/0 in a script gives Infinity and throws here.
		if (Double.isInfinite(value))
			throw new InformException("Невозможно присвоить полю бесконечное число");
		if (Double.isNaN(value))
			throw new InformException("Невозможно присвоить полю неопределенное число(NaN)");
	}

	public int key()
	{
		// The hash key is the descriptor's field id.
		return desc.getId();
	}
}
