/*
 * Exposes script factory functions under the class name MtdServer: "parameter", "datasource",
 * "folder", "module" and "serverModule". Each call builds a new metadata object and passes it,
 * with the first script argument (or null when the script gives none), to createDslItem. The
 * library has no fields, so calls neither depend on each other nor need any particular order.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DFolder;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DServerSideDatasource;
import inform.agent.mtd.obj.DServerSideScript;
import inform.agent.mtd.obj.ssmodule.DServerModule;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdServerModuleLibrary extends MtdDslLibrary {
  
  public MtdServerModuleLibrary(Scriptable scope) {
    setParentScope(scope);
  }
  
  @Override  
  public String getClassName() {
    return "MtdServer";
  }

  @SmartScriptableObject.FunctionTag(name="parameter")
  public static Object create_servertParameter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The parameter has server kind. MtdSearch has a function of the same name that makes
    // client-kind parameters instead.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameter(null, DParameters.Kind.Server, "MtdServer.parameter" ));
  }

    
  @SmartScriptableObject.FunctionTag(name="datasource")
  public static Object create_datasource(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerSideDatasource());
  }

  @SmartScriptableObject.FunctionTag(name="folder")
  public static Object create_folder(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DFolder());
  }
  
  @SmartScriptableObject.FunctionTag(name="module")
	public static Object create_script(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
  	// The script name "module" produces a DServerSideScript; a DServerModule comes only from
  	// "serverModule".
  	return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerSideScript());
	}
  
  @SmartScriptableObject.FunctionTag(name="serverModule")
	public static Object create_serverModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
  	return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerModule());
	}

}
