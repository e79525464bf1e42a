/*
 * Exposes a script host's top-level scope, its constants and its root context.
 */
package inform.agent.scripts;

import org.mozilla.javascript.Scriptable;

public interface ScriptableHost {
    Scriptable getTopLevelScope();
    void setTopLevelScope(Scriptable topLevelScope);

    Constants getConstants();
    void setConstants(Constants constants);

    SSContext getRootContext();
}
