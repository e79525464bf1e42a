/*
 * Holds one value with its data type and an optional summary function that accumulates the values
 * passed to setValue. count tracks how many non-null values have been taken in. fixateValue turns
 * the accumulated state into the final value for average and count.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.ScriptableValue;

public class TypedValue implements ScriptableValue {
	DataType dataType;
	Object value;
	/**
	 * Starts at 1 when the value given to the constructor is non-null.
	 */
	int count = 0;
	final int summaryFunction;
	
	public TypedValue(DataType dataType, Object value) {
		this(dataType, value, Summary.sfNone);
	}
	public TypedValue(DataType dataType, Object value, int summaryFunction) {
		this.dataType = dataType;
		this.value = value;
		this.summaryFunction = summaryFunction;
		if (value != null) {
			count = 1;
		}
	}
	public DataType getType() {
		return dataType;
	}
	public Object getValue() {
		return value;
	}
	@Override
	public Object getRawValue() {
		return value;
	}

	@Override
	public boolean getIsIgnored() {
		return false;
	}
	/**
	 * Average divides the accumulated sum by count, e.g. a sum of 10 over 4 values gives 2.5, and
	 * yields null when there were no values. Count replaces the value with the count itself. Every
	 * other function keeps the value as accumulated.
	 */
	public void fixateValue() {
		switch (summaryFunction) {
		case Summary.sfAverage:
			if (count == 0) {
				value = null;
			} else {
				value = asNumber(value) / count;
			}
			break;
		case Summary.sfCount:
			value = count;
			break;
		case Summary.sfCountDistinct:
		case Summary.sfNone:
		case Summary.sfCalcWith:
		case Summary.sfIncSum:
		case Summary.sfMax:
		case Summary.sfMin:
		case Summary.sfSum:
		case Summary.sfTotal:
		}
	}
	/**
	 * Without a summary function, the value is replaced, null included. Otherwise nulls are
	 * ignored and the first non-null value is taken as is. Later values are summed or compared
	 * numerically, with non-numeric ones read as 0. The remaining functions only raise the count.
	 */
	public void setValue(Object value) {
		if (summaryFunction == Summary.sfNone) {
			this.value = value;
		} else if (value != null) {
			if (count == 0) {
				this.value = value;
			} else {
				double v = asNumber(value);
				double summary = asNumber(this.value);
				switch (summaryFunction) {
				case Summary.sfAverage:
				case Summary.sfSum:
					this.value = summary + v;
					break;
				case Summary.sfMin:
					if (v < summary) {
						this.value = v;
					}
					break;
				case Summary.sfMax:
					if (summary < v) {
						this.value = v;
					}
					break;
				}
			}
			++count;
			
		}
	}

	private static double asNumber(Object value) {
		try {
			return ValueCaster.toDouble(value);
		} catch (InformException ex) {
			return 0;
		}
	}
}
