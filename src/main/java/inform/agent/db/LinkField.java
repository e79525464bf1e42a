/*
 * Describes how one field of a link gets its value: from another field, from the key, as null, or
 * as a constant. linkType holds one of the LFT_ codes; numeric constants live in numberValue, and
 * string constants or value lists live in complexValue. The append methods turn a single constant
 * into a list once a second value arrives. getValueCount and getValueByIndex read either form the
 * same way.
 */
package inform.agent.db;

import inform.agent.db.types.DataType;

import java.util.ArrayList;
import java.util.List;

public class LinkField {
	public static final int LFT_NONE=0;
	public static final int LFT_CONST=1;
	public static final int LFT_FIELD=2;
	public static final int LFT_FIELD_KEY=3;
	public static final int LFT_NULL=4;
	private int fieldId;
	private DataType constType;
	private int linkType=LFT_NONE;
	private double numberValue;
	private Object complexValue;
	private int linkField;
	public LinkField(int fieldId) {
		this.fieldId = fieldId;
	}
	public void setFieldIdLink(int linkFieldId) {
		// The values 2 and 3 used here are those of LFT_FIELD and LFT_FIELD_KEY.
		linkType = 2;
		linkField = linkFieldId;
	}
	public void setPrimaryKeyLink() {
		linkType = 3;
	}
	public void setNullLink() {
		linkType = LFT_NULL;
	}
	public void setConstIntLink(int value) {
		linkType = LFT_CONST;
		constType = DataType.INTEGER;
		numberValue = value;
	}
	public void setConstDoubleLink(double value) {
		linkType = LFT_CONST;
		constType = DataType.FLOAT;
		numberValue = value;
	}
	public void setConstDateTimeLink(double value) {
		linkType = LFT_CONST;
		constType = DataType.DATE_TIME;
		numberValue = value;
	}
	public void setConstAnsiStringLink(String value) {
		linkType = LFT_CONST;
		constType = DataType.STRING;
		complexValue = value;
	}
	public void setConstUTFStringLink(String value) {
		linkType = LFT_CONST;
		constType = DataType.UNICODE;
		complexValue = value;
	}
	public DataType getConstType() {
		return constType;
	}
	public int getFieldId() {
		return fieldId;
	}
	public int getLinkField() {
		return linkField;
	}
	public int getLinkType() {
		return linkType;
	}
	public double getNumberValue() {
		return numberValue;
	}
	public String getStringValue() {
		return (String)complexValue;
	}
	public int getValueCount() {
		// Anything that is not a list, including a link with no value set, counts as one value.
		if (complexValue instanceof List<?>) {
			return ((List<?>)complexValue).size();
		}
		return 1;
	}
	@SuppressWarnings("unchecked")
	public Object getValueByIndex(int index) {
		if (index == 0 && !(complexValue instanceof List<?>)) {
			// Index 0 of a single value returns the number for numeric types, else the stored
			// object.
			return toComplexValue();
		}
		return ((List<Object>)complexValue).get(index);
	}

	private Object toComplexValue() {
		if (constType != null && constType.isNumeric())
			return numberValue;
		return complexValue;
	}

	public void appendConstNumberLink(double value, DataType dataType) {
		// The first value is stored as a single constant and later ones go to the list; appending
		// 5 then 7 as INTEGER gives a list of 5.0 and 7.0, since numbers are held as doubles.
		if (linkType != LFT_NONE) {
			appendToComplexList(value, dataType);
		} else {
			linkType = LFT_CONST;
			constType = dataType;
			numberValue = value;
		}
	}

	public void appendConstValueLink(Object value, DataType dataType) {
		if (linkType != LFT_NONE) {
			appendToComplexList(value, dataType);
		} else {
			// A first null value marks the link as null instead of storing a constant.
			if (value == null) {
				linkType = LFT_NULL;
			} else {
				linkType = LFT_CONST;
				constType = dataType;
				complexValue = value;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void appendToComplexList(Object value, DataType dataType) {
		assert linkType == LFT_CONST || linkType == LFT_NULL;
		assert constType == dataType;
		List<Object> list = complexValue instanceof List<?> ? (List<Object>)complexValue : null;
		if (list == null) {
			list = new ArrayList<Object>();
			// A null first value becomes a null list entry, and the link turns into a constant
			// list.
			if (linkType == LFT_NULL) {
				list.add(null);
				linkType = LFT_CONST;
			} else {
				list.add(toComplexValue());
			}
			complexValue = list;
		}
		list.add(value);
	}
}
