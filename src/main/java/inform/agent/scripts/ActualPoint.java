/*
 * Holds a numeric point, either as a fixed value or bound to a ScriptableValue that is read on
 * demand; setting either one clears the other.
 */
package inform.agent.scripts;

import inform.agent.db.types.ValueCaster;

public class ActualPoint
	{
public void setBindValue (final ScriptableValue bindValue)
	{
	this.bindValue = bindValue;
	this.valueAssigned = false;
	}
public void setValue (final double value)
	{
	this.value = value;
	this.bindValue = null;
	this.valueAssigned = true;
	}
public double getValue ()
	{
	// A bound value is read and cast to double on every call, so it follows later changes.
	if (bindValue != null) return ValueCaster.toDouble (bindValue.getRawValue ());
	else return value;
	}
public boolean isAssigned ()
	{
	// A bound point counts as assigned only when the value is not ignored and its raw value is not
	// null.
	if (bindValue != null) return !bindValue.getIsIgnored () && bindValue.getRawValue () != null;
	else return valueAssigned;
	}
private ScriptableValue bindValue = null;
private double value = 0;
private boolean valueAssigned = false;
	}
