/*
 * Exposes a script object named "Schemes" whose single function, getScheme, wraps a keep node ID
 * and scheme ID in a new SchemeDescriptor sharing this object's parent scope; nothing loads until
 * the descriptor's functions run.
 */
package inform.agent.scripts.libs;

import inform.agent.ServerSideHost;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SchemesLibrary extends SmartScriptableObject {

	public final SSContext context;
	private static final String[] availJSFunctionsNames = {
		"getScheme"
	};
	
	public SchemesLibrary(Scriptable scope, ServerSideHost ssHost) {
		super();
		setParentScope(scope);
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), ScriptableObject.EMPTY);

		context = null;
	}

	public String getClassName()
	{
		return "Schemes";
	}

	public Object getScheme(double keepNodeID, double schemeID) {
		return new SchemeDescriptor(getParentScope(), keepNodeID, schemeID, context);
	}
}
