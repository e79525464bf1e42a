/*
 * DateField keeps a date as a numeric value in the current row's column at the descriptor index
 * and exposes it to scripts as a number, a formatted string, a JavaScript Date or a boolean.
 * Getters return a default (0, "", false) when no current row is available. Setters write through
 * Row.setNumeric and call notifyModified only when that call returns true.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Datasource field for date values
 */
class DateField extends DatasourceField {
	/**
	 * getAsString returns an empty string whenever this stays null.
	 */
	Format format = null;
	DateField(FieldDescriptor desc, RowsetAccessor ra) throws InformException {
		super(desc, ra);
		// Created once for the DATE_TIME type, so every getAsString call reuses the same format.
		format = FormatManager.createFormat(this.getDescriptor().getFormat(), DataType.DATE_TIME, new byte[0]);
	}
	public double getAsDateValue() throws InformException {
		if(!this.ra.isCurrentRowAvailable())
			return 0;
		return this.ra.getCurrentRow().getNumeric(this.getDescriptor().getIndex());
	}
	public void setAsDateValue(double number) throws InformException {		
		    checkNumberValue(number);
			if(this.ra.getCurrentRow().setNumeric(this.getDescriptor().getIndex(), number))
				notifyModified();
	}
	public String getAsString() throws InformException {
		if(!this.ra.isCurrentRowAvailable())
			return "";
		int index = this.getDescriptor().getIndex();
		Row row = this.ra.getCurrentRow();
		// A null-flagged cell yields an empty string rather than the formatted stored number.
		if(this.format!=null && !row.getNullFlag(index))
			return this.format.format(row.getNumeric(index));
		return "";
	}
	public void setAsString(String s) throws InformException {
		if(this.ra.getCurrentRow().setNumeric(this.getDescriptor().getIndex(), ValueCaster.toNumber(s).doubleValue()))
			notifyModified();		
	}
	public double getAsNumber() throws InformException {
		if(!this.ra.isCurrentRowAvailable())
			return 0;		
		return getAsDateValue();
	}
	public void setAsNumber(Double number) throws InformException {
		checkNumberValue(number);
		setAsDateValue(number.doubleValue());
	}
	public Scriptable getAsDate() throws InformException {
		double value = 0;
		if(this.ra.isCurrentRowAvailable())
			value = this.ra.getCurrentRow().getNumeric(this.getDescriptor().getIndex());
		// The stored number goes through DateTime.toUnixTime first; with no current row the value
		// stays 0, so a Date is still built from toUnixTime(0).
		Object[] args = new Object[] { DateTime.toUnixTime(value) };
		Context cx = Context.getCurrentContext();
		// Builds a script Date with this field as scope, so a Rhino context must be current on the
		// calling thread.
		return cx.newObject(this, "Date", args);
	}
	public void setAsDate(Scriptable value) throws InformException {
		Date date = (Date)Context.jsToJava(value, Date.class);
		if(this.ra.getCurrentRow().setNumeric(this.getDescriptor().getIndex(), ValueCaster.toNumber(date).doubleValue()))
			notifyModified();		
	}
	public boolean getAsBoolean() throws InformException {
		if(!this.ra.isCurrentRowAvailable())
			return false;
		return this.ra.getCurrentRow().getNumeric(this.getDescriptor().getIndex()) != 0;
	}
	public void setAsBoolean(boolean value) throws InformException {
		// True is stored as 1 and false as 0; getAsBoolean treats any nonzero value, such as 2, as
		// true.
		if(this.ra.getCurrentRow().setNumeric(this.getDescriptor().getIndex(), value ? 1 : 0))
			notifyModified();		
	}
	@Override
	protected void assignNotNullValue(Object value) {
		// Routing through setAsDateValue means checkNumberValue runs before the write.
		setAsDateValue(ValueCaster.toDouble(value));
	}
	@Override
	public boolean isCompatibleValue(Object value) {
		// Only Number instances count as compatible, so a Date or a String is rejected here even
		// though setAsDate and setAsString accept them.
		return value instanceof java.lang.Number;
	}
}
