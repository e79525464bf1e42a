/*
 * Exposes three script functions under the class name MtdSearch. "search" builds a new DSearch on
 * the library's host and stores it. "union" wraps the stored DSearch in a DSearchRoot, creating a
 * DSearch first if search has not been called. "parameter" makes a client-kind DParameter. Each
 * function passes its object, with the first script argument (or null), to createDslItem.
 */
package inform.agent.scripts.dsl;

import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.search.DSearchRoot;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdSearchLibrary extends MtdDslLibrary {
  /**
   * This field is shared by the search and union functions. A later search call replaces it, so
   * unions created after that call attach to the new DSearch.
   */
  DSearch search = null;
  public final ServerSideHost ssHost;
  
  public MtdSearchLibrary(Scriptable scope, ServerSideHost ssHost) {
    this.ssHost = ssHost;
    setParentScope(scope);
  }
  
  @Override  
  public String getClassName() {
    return "MtdSearch";
  }
  
  @SmartScriptableObject.FunctionTag(name="search")
  public static Object create_search(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    MtdSearchLibrary library = (MtdSearchLibrary)thisObj;
    library.search = new DSearch(((MtdSearchLibrary)thisObj).ssHost);
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, library.search);
  }

  @SmartScriptableObject.FunctionTag(name="union")
  public static Object create_union(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    MtdSearchLibrary library = (MtdSearchLibrary)thisObj;
    if (library.search == null) library.search = new DSearch(((MtdSearchLibrary)thisObj).ssHost);
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSearchRoot(null, null, library.search, 32)); 
  }
  
  @SmartScriptableObject.FunctionTag(name="parameter")
  public static Object create_clientParameter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // This function reads no library state, so unlike search and union it never casts thisObj.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameter(null, DParameters.Kind.Client, "MtdSearch.parameter"));
  }
  
}
