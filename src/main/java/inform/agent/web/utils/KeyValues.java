/*
 * Holds an ordered list of typed values that form a key, compared element by element after each
 * value is cast to its data type. add and addFieldValue append values, set and put replace them,
 * and assign copies them from another instance. equals and hashCode both follow the cast
 * comparison, so instances can be used as hash keys.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;

public class KeyValues {

	KeyValues(KeyValues src) {
		assign(src);
	}
	public KeyValues(Scriptable parent, KeyValues src) {
		assign(src);
		assign(src);
	}
	public String getClassName() {
		return "KeyValues";
	}
	/**
	 * index must be in 0..size()-1; an index out of that range throws from the list, whereas set
	 * ignores it.
	 */
	public Object get(int index, Scriptable start) {
		return values.get(index).value;
	}
	public void put(int index, Scriptable start, Object value) {
		values.get(index).value = value;
	}
	
	public int size() {
		return values.size();
	}

	/**
	 * Returns false for a null or empty argument, so two empty keys are never equal here. Types
	 * must match position by position. Non-NONE values are cast with ValueCaster and compared with
	 * equals, so two FLOAT values whose cast results are equal match even when held as different
	 * objects.
	 */
	public boolean isEqual(KeyValues key) throws InformException {
		if (key == null || key.isEmpty()) {
			return false;
		}
		if (values.size() != key.values.size()) {
			return false;
		}
		for (int i = 0; i < values.size(); i++) {
			TypedValue v = values.get(i);
			TypedValue kv = key.values.get(i);
			if (v.dataType != kv.dataType) {
				return false;
			}
			// NONE entries are not cast; they are compared through TypedValue.equals.
			if (v.dataType == DataType.NONE) {
				if (!v.equals(kv)) {
					return false;
				}
			} else {
				Object o = ValueCaster.getCastedValue(v.dataType, v.value);
				Object ko = ValueCaster.getCastedValue(kv.dataType, kv.value);
				if (!o.equals(ko)) {
					return false;
				}
			}
		}
		return true;
	}

	public void clear() {
		values.clear();
	}
	public void add(int dataType, Object value) {
		values.add(new TypedValue(DataType.getDataTypeById(dataType), value));
	}
	public void set(int index, int dataType, Object value) {
		if (index < 0 || index >= values.size()) {
			return;
		}
		TypedValue v = values.get(index);
		v.dataType = DataType.getDataTypeById(dataType);
		v.value = value;
	}
	
	public void addFieldValue(DataType dataType, Object value) {
		values.add(new TypedValue(dataType, value));
	}
	public boolean isEmpty() {
		return values.isEmpty();
	}
	/**
	 * Copies references to src's TypedValue objects rather than new ones, so set or put on either
	 * instance changes the value both of them see.
	 */
	public void assign(KeyValues src) {
		values.clear();
		if (src == null || src.isEmpty()) {
			return;
		}
		for (TypedValue v : src.values) {
			values.add(v);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		KeyValues keyValues = (KeyValues)o;
		// A casting exception is logged and the objects are treated as not equal.
		try {
			return isEqual(keyValues);
		} catch (InformException e) {
			Core.logger.error(null, e);
			return false;
		}
	}

	/**
	 * Hashes each value after casting it to its type, as isEqual compares them.
	 */
	@Override
	public int hashCode() {
		int hashCode = 1;
		Iterator<TypedValue> i = values.iterator();
		while (i.hasNext()) {
			TypedValue v = i.next();
			// A null type and a NONE type are left uncast; if casting fails, the raw value is
			// hashed instead.
			hashCode = 31 * hashCode + (v.dataType == null ? 0 : v.dataType.toInt());
			Object hv = v.value;
			if (v.dataType != null && v.dataType != DataType.NONE) {
				try {
					hv = ValueCaster.getCastedValue(v.dataType, v.value);
				} catch (InformException e) {
					hv = v.value;
				}
			}
			hashCode = 31 * hashCode + (hv == null ? 0 : hv.hashCode());
		}
		return hashCode;
	}

	final ArrayList<TypedValue> values = new ArrayList<TypedValue>();
}
