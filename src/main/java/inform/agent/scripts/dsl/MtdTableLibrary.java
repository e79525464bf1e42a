package inform.agent.scripts.dsl;

import org.mozilla.javascript.Scriptable;

/*
 * Library for table-based datasources (like tables, views)
*/

public class MtdTableLibrary extends MtdDslLibrary {

  /**
   * Only sets the parent scope; this library adds no functions of its own.
   */
  public MtdTableLibrary(Scriptable scope) {
    setParentScope(scope);
  }

}
