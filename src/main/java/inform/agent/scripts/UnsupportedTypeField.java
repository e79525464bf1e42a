/*
 * Overrides the date, string, number and boolean getters and setters and the non-null assignment
 * hook so that each throws an UnsupportedOperationException naming the field's ident and type.
 */
package inform.agent.scripts;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;

import org.mozilla.javascript.Scriptable;

/**
 * Field of a data type that scripts cannot read or write: it exposes only the common properties
 * (name, type, isNull, ...); every value access throws.
 */
public class UnsupportedTypeField extends DatasourceField
{

	protected UnsupportedTypeField(FieldDescriptor desc, RowsetAccessor ra)
	{
		super(desc, ra);
	}

	/**
	 * Returns the exception instead of throwing it, so each override can write "throw
	 * unsupported()" and still compile without a return value.
	 */
	private UnsupportedOperationException unsupported()
	{
		return new UnsupportedOperationException("Тип поля " + desc.getIdent() + " (" + desc.getType() + ") не поддерживается");
	}

	@Override
	public double getAsDateValue()
	{
		throw unsupported();
	}

	@Override
	public void setAsDateValue(double value)
	{
		throw unsupported();
	}

	@Override
	public String getAsString()
	{
		throw unsupported();
	}

	@Override
	public void setAsString(String value)
	{
		throw unsupported();
	}

	@Override
	public double getAsNumber()
	{
		throw unsupported();
	}

	@Override
	public void setAsNumber(Double value)
	{
		throw unsupported();
	}

	@Override
	public Scriptable getAsDate()
	{
		throw unsupported();
	}

	@Override
	public void setAsDate(Scriptable value)
	{
		throw unsupported();
	}

	@Override
	public boolean getAsBoolean()
	{
		throw unsupported();
	}

	@Override
	public void setAsBoolean(boolean value)
	{
		throw unsupported();
	}

	@Override
	protected void assignNotNullValue(Object value)
	{
		throw unsupported();
	}

	/**
	 * Returns false instead of throwing, so a compatibility check on this field answers no and
	 * raises no error.
	 */
	@Override
	public boolean isCompatibleValue(Object value)
	{
		return false;
	}
}
