/*
 * Exposes to scripts the @ScriptMethod methods declared directly on an object's own class, not
 * inherited ones. Each is wrapped as a Rhino function property named after the method.
 */
package inform.agent.js;

import java.lang.reflect.Method;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;

public class ScriptHelper {

	private boolean isScriptMethod(Method method) {
		final ScriptMethod scriptMethod = method.getAnnotation(ScriptMethod.class);
		return scriptMethod != null;
	}


	public void prepare(ScriptableObject obj) {
		final Class cls = obj.getClass();
		final Method[] methods = cls.getDeclaredMethods();

		for (Method method : methods) {
			if (isScriptMethod(method)) {
				FunctionObject function = new FunctionObject(method.getName(), method, obj);
				// If two annotated methods share a name, the property keeps whichever is defined
				// last, and getDeclaredMethods returns methods in no fixed order.
				obj.defineProperty(method.getName(), function, 0);
			}
		}
	}
}
