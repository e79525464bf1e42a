/*
 * Script object named DataTypes that publishes each DataType id as a constant and offers two
 * factories. makeStruct returns a constructor for fixed-field records whose property names are
 * checked against the declared field list. makeStructProfiler returns a function that wraps any
 * script object to count which properties scripts touch. Both returned functions accept only a
 * String hint in getDefaultValue.
 */
package inform.agent.scripts;

import inform.adt.Collections;
import inform.adt.collections.ObjectIntegerMap;
import inform.adt.collections.ObjectSet;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.web.JSON;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Delegator;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scripting routines for data types like structures and primitives like datetime.
 *
 */
//TODO: Разобраться с назначением DataTypesLibrary и сделать спецификации и документацию для самостоятельного использования.
public class DataTypesLibrary extends ScriptableObject {
	// JavaScript routines to be defined at runtime
	private static String[] availJSFunctionsNames = new String[]{
		"makeStruct", // Returns a constructor for a structured datatype
		"makeStructProfiler"
	};

	private ServerSideHost ssHost;

	public DataTypesLibrary(Scriptable scope, ServerSideHost host) {
		ssHost = host;
		setParentScope(scope);

		// makeStruct and makeStructProfiler become script functions bound to the public methods of
		// this class.
		defineFunctionProperties(availJSFunctionsNames, getClass(), EMPTY);

		// Every enum constant is published under its Java name, such as DATE_TIME. The lines below
		// add alias names for the same ids, such as DATETIME, and REFERENCE for DIRECTORY.
		for (DataType t : DataType.values())
			putConstProperty(this, t.name(), t.getTypeId());
		
		
		putConstProperty(this, "PRIMARYKEY", DataType.PRIMARY_KEY.getTypeId());
		putConstProperty(this, "DATETIME", DataType.DATE_TIME.getTypeId());
		putConstProperty(this, "BIGNUMBER", DataType.BIG_NUMBER.getTypeId());
		putConstProperty(this, "METATREENODE", DataType.METATREE_NODE.getTypeId());
		putConstProperty(this, "REFERENCE", DataType.DIRECTORY.getTypeId());
		putConstProperty(this, "TIMESPAN", DataType.INTERVAL.getTypeId());
	}

	@Override
	public String getClassName() {
		return "DataTypes";
	}

	@Override
	public String toString() {
		return getClassName();
	}

	public Function makeStruct(final String typename, NativeArray fieldnames) {
		// Field names must be strings: each array element is cast, so a non-string element fails
		// with ClassCastException.
		final String[] _fieldnames = new String[(int) fieldnames.getLength()];
		for (int i = 0; i < _fieldnames.length; ++i)
			_fieldnames[i] = (String) fieldnames.get(i);
		// One descriptor is shared by every record this constructor makes; for example, fields
		// ["x","y"] map x to 0 and y to 1.
		final Struct.Descriptor descriptor = new Struct.Descriptor(typename, _fieldnames);

		return new BaseFunction(this, null) {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				return new Struct(descriptor);
			}

			@Override
			public boolean hasInstance(Scriptable instance) {
				// Any Struct counts as an instance, whatever descriptor it was made with.
				return instance instanceof Struct;
			}

			public Object getDefaultValue(Class<?> hint) {
				if (hint == String.class)
					return toString();
				throw new UnsupportedOperationException("Not supported yet.");
			}

			@Override
			public String toString() {
				// Renders as [class Name([f1,f2])]; for example, makeStruct("Point", ["x","y"])
				// prints [class Point([x,y])].
				final StringBuilder result = new StringBuilder();
				result.append("[class ").append(descriptor.typename).append("([");
				Collections.join(descriptor.fieldnames, ',', result);
				return result.append("])]").toString();
			}
		};
	}

	/**
	 * Record with a fixed field set whose storage is a plain array indexed through the
	 * descriptor's name map. It has no prototype or parent scope, and properties cannot be added,
	 * deleted or accessed by index.
	 */
	private static class Struct implements Scriptable {
		static class Descriptor extends ObjectIntegerMap {
			final String typename;
			final String[] fieldnames;

			Descriptor(String typename, String[] fieldnames) {
				this.typename = typename;
				this.fieldnames = fieldnames;
				for (int i = 0; i < fieldnames.length; ++i)
					put(fieldnames[i], i);
			}

			/**
			 * Returns -1 for an unknown name, which get and put turn into a TypeError and has
			 * turns into false.
			 */
			int name2index(String name) {
				return get(name, -1);
			}
		}

		final Descriptor descriptor;
		final Object[] values;

		public Struct(Descriptor descriptor) {
			this.descriptor = descriptor;
			// Slots are sized by the descriptor's entry count, one per mapped name.
			this.values = new Object[descriptor.size()];
		}

		public String getClassName() {
			return descriptor.typename;
		}

		private int name2index(String name) {
			return descriptor.name2index(name);
		}

		public Object get(String name, Scriptable start) {
			int idx = name2index(name);
			if (idx == -1)
				throw ScriptRuntime.typeError1("msg.prop.not.found", name);
			return values[idx];
		}

		public Object get(int index, Scriptable start) {
			// Numeric indexes are never fields, so index reads throw and has(int) reports false.
			throw ScriptRuntime.typeError1("msg.prop.not.found", Integer.toString(index));
		}

		public boolean has(String name, Scriptable start) {
			return name2index(name) != -1;
		}

		public boolean has(int index, Scriptable start) {
			return false;
		}

		public void put(String name, Scriptable start, Object value) {
			int idx = name2index(name);
			if (idx == -1)
				throw ScriptRuntime.typeError1("msg.prop.not.found", name);
			values[idx] = value;
		}

		public void put(int index, Scriptable start, Object value) {
			throw ScriptRuntime.typeError1("msg.prop.not.found", Integer.toString(index));
		}

		public void delete(String name) {
			throw new UnsupportedOperationException();
		}

		public void delete(int index) {
			throw new UnsupportedOperationException();
		}

		public Scriptable getPrototype() {
			return null;
		}

		public void setPrototype(Scriptable prototype) {
			throw new UnsupportedOperationException();
		}

		public Scriptable getParentScope() {
			return null;
		}

		public void setParentScope(Scriptable parent) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Enumeration yields the declared field names in declaration order.
		 */
		public Object[] getIds() {
			return descriptor.fieldnames;
		}

		public Object getDefaultValue(Class<?> hint) {
			if (hint == String.class)
				return toString();
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public boolean hasInstance(Scriptable instance) {
			return false;
		}

		@Override
		public String toString() {
			// Renders each value through JSON.toString, in the form [object Name({x:...,y:...})].
			final StringBuilder result = new StringBuilder();
			result.append("[object ").append(getClassName()).append("({");
			for (int i = 0; i < descriptor.fieldnames.length; ++i) {
				if (i != 0)
					result.append(',');
				result.append(descriptor.fieldnames[i]).append(':')
						.append(JSON.toString(values[i]));
			}
			return result.append("})]").toString();
		}
	}

	public Function makeStructProfiler() {
		return new BaseFunction(this, null) {
			// There is one profile map per profiler function. It is shared by every object that
			// function wraps and exposed to scripts as the permanent read-only property profile.
			Map<Object, Integer> profile = new HashMap<Object, Integer>();
			{
				defineProperty("profile", profile, PERMANENT | READONLY);
			}

			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				// The argument must be a Scriptable. The returned Delegator forwards each access
				// to it after recording the property key.
				return new Delegator((Scriptable) args[0]) {
					// Per-wrapper set of the keys already counted.
					final ObjectSet profiler_flags = new ObjectSet();

					@Override
					public Object get(String name, Scriptable start) {
						profile(name);
						return super.get(name, start);
					}

					@Override
					public Object get(int index, Scriptable start) {
						profile(index);
						return super.get(index, start);
					}

					@Override
					public boolean has(String name, Scriptable start) {
						profile(name);
						return super.has(name, start);
					}

					@Override
					public boolean has(int index, Scriptable start) {
						profile(index);
						return super.has(index, start);
					}

					@Override
					public void put(String name, Scriptable start, Object value) {
						profile(name);
						super.put(name, start, value);
					}

					@Override
					public void put(int index, Scriptable start, Object value) {
						profile(index);
						super.put(index, start, value);
					}

					@Override
					public Scriptable getPrototype() {
						profile("prototype");
						return super.getPrototype();
					}

					@Override
					public void setPrototype(Scriptable prototype) {
						profile("prototype");
						super.setPrototype(prototype);
					}

					// A key is counted at most once per wrapped object, so profile[key] is the
					// number of wrappers on which it was touched. For example, two wrappers each
					// reading x three times give x = 2. Integer indexes and string names are
					// separate keys, and prototype access is recorded under "prototype".
					private void profile(Object key) {
						if (!profiler_flags.add(key))
							return;
						Integer v = profile.get(key);
						profile.put(key, v == null ? 1 : v+1);
					}
				};
			}

			public Object getDefaultValue(Class<?> hint) {
				if (hint == String.class)
					return toString();
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
	}
}
