/*
 * Exposes a script function "report" under the class name MtdReport. Each call builds a DReport on
 * the library's ServerSideHost and keeps it in the report field. It then passes the report, with
 * the first script argument (or null when none is given), to createDslItem.
 */
package inform.agent.scripts.dsl;

import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.report.DReport;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdReportLibrary extends MtdDslLibrary {
  DReport report = null;
  public final ServerSideHost ssHost;
  
  public MtdReportLibrary(Scriptable scope, ServerSideHost ssHost) {
    this.ssHost = ssHost;
    setParentScope(scope);
  }
  
  @Override  
  public String getClassName() {
    return "MtdReport";
  }
  
  @SmartScriptableObject.FunctionTag(name="report")
  public static Object create_report(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // If the function is invoked on any object other than this library, this cast throws
    // ClassCastException.
    MtdReportLibrary library = (MtdReportLibrary)thisObj;
    // Each call overwrites the field, so it only ever holds the latest report.
    library.report = new DReport(((MtdReportLibrary)thisObj).ssHost);
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, library.report);
  }
}
