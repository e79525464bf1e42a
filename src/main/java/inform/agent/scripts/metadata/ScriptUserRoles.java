/*
 * Holds an ordered list of numeric role ids that scripts fill and query through clear, add, remove
 * and contains, read by index, and size through count. Java code reads the ids as an array copy
 * through getList or as the live list through arrayList.
 */
package inform.agent.scripts.metadata;

import inform.agent.db.types.ValueCaster;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptUserRoles extends ScriptableObject {
	private static final String[] jsMethods = {"clear", "add", "contains", "remove"};
	private static final String[] jsProperties = {"count"};
	
	private final ArrayList<Double> roles;
	
	public ScriptUserRoles() {
		roles = new ArrayList<Double>();
		defineFunctionProperties(jsMethods, getClass(), 0);
		for (String propertyName: jsProperties)
			defineProperty(propertyName, getClass(), ScriptableObject.READONLY);
	}

	@Override
	public String getClassName() {
		return "ScriptUserRoles";
	}

	@Override
	public Object get(int index, Scriptable start) {
		// Indices within the list return the stored id; any other index falls through to ordinary
		// Rhino property lookup.
		if (index < roles.size())
			return roles.get(index);
		else
			return super.get(index, start);
	}
	
	public int getCount() {
		return roles.size();
	}
	
	public double[] getList() {
		double[] list = new double[roles.size()];
		for (int i = 0; i < roles.size(); i++)
			list[i] = roles.get(i);
		return list;
	}
	
	public ArrayList<Double> arrayList() {
		return roles;
	}
	
	public static void clear(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		final ScriptUserRoles self = (ScriptUserRoles)thisObj;
		self.roles.clear();
	}
	
	/**
	 * Each argument is cast to a double and appended, so add(5, 5) stores two entries; duplicates
	 * are not filtered.
	 */
	public static void add(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		final ScriptUserRoles self = (ScriptUserRoles)thisObj;
		for (int i = 0; i < args.length; i++) {
			double nodeId = ValueCaster.toDouble(args[i]);
			self.roles.add(nodeId);
		}
	}
	
	/**
	 * Each argument removes only the first equal entry, because the boxed Double selects the
	 * object overload of remove; after add(5, 5), one remove(5) leaves a single 5.
	 */
	public static void remove(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		final ScriptUserRoles self = (ScriptUserRoles)thisObj;
		for (int i = 0; i < args.length; i++) {
			double nodeId = ValueCaster.toDouble(args[i]);
			self.roles.remove(nodeId);
		}
	}
	
	/**
	 * With no arguments it returns false; otherwise only the first argument is checked.
	 */
	public static boolean contains(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (args.length == 0)
			return false;
		double nodeId = ValueCaster.toDouble(args[0]);
		final ScriptUserRoles self = (ScriptUserRoles)thisObj;
		return self.roles.contains(nodeId);
	}
	
}
