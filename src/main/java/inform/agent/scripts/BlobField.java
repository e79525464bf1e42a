package inform.agent.scripts;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Представление BLOB-поля записи набора данных. The row holds a BinaryObject, or a String when
 * the value was set as text; text is converted with TaggedWriter.ANSI either way. Scalar and date
 * access is not supported.
 */
public class BlobField extends DatasourceField
{

	protected BlobField(FieldDescriptor desc, RowsetAccessor ra)
	{
		super(desc, ra);
		// Makes asBinary visible to scripts as a property.
		defineProperty("asBinary", BlobField.class, 0);
	}

	/**
	 * Stored value of the current row, or null without a current row.
	 */
	Object getObject()
	{
		if (!ra.isCurrentRowAvailable())
			return null;
		return ra.getCurrentRow().getComplex(desc.getIndex());
	}

	/**
	 * Null for a NULL value or without a current row.
	 */
	@Override
	public BinaryObject getAsBinary() throws IOException
	{
		Object value = getObject();
		// A value set as text is converted again on every read, into a new BinaryObject.
		if (value instanceof String)
			return new BinaryObject(((String)value).getBytes(TaggedWriter.ANSI));
		return (BinaryObject)value;
	}

	@Override
	public void setAsBinary(BinaryObject value)
	{
		// A null value clears the field instead of storing null.
		if (value == null)
			clear();
		else if (ra.getCurrentRow().setComplex(desc.getIndex(), value))
			notifyModified();
	}

	/**
	 * A NULL value reads as an empty string.
	 */
	@Override
	public String getAsString()
	{
		try {
			BinaryObject binary = getAsBinary();
			// Only the first getSize() bytes of the internal buffer are content.
			return binary == null ? "" : new String(binary.getInternalBuffer(), 0, binary.getSize(), TaggedWriter.ANSI);
		} catch (IOException e) {
			// Wrapped because getAsString declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setAsString(String value)
	{
		if (ra.getCurrentRow().setComplex(desc.getIndex(), value))
			notifyModified();
	}

	@Override
	public double getAsDateValue()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAsDateValue(double value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double getAsNumber()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAsNumber(Double value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Scriptable getAsDate()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAsDate(Scriptable value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getAsBoolean()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAsBoolean(boolean value)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A BinaryObject is stored as it is; any other value is stored as its text.
	 */
	@Override
	protected void assignNotNullValue(Object value)
	{
		if (value instanceof BinaryObject)
			setAsBinary((BinaryObject)value);
		else
			setAsString(ValueCaster.toString(value));
	}

	@Override
	public boolean isCompatibleValue(Object value)
	{
		return value instanceof BinaryObject || value instanceof String;
	}

	@Override
	public String getClassName()
	{
		return "BlobField";
	}
}
