/*
 * Shared helper for DSL factory functions: it attaches a new item to the calling scope and fills
 * it from a script object.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DItem;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * DSL library.
 */
public abstract class MtdDslLibrary extends SmartScriptableObject {

    public static Object createDslItem(Scriptable that, Object source, DItem item) {
        item.setParentScope(that);
        // A null source, or any source that is not a ScriptableObject, leaves the item unloaded.
        if (source instanceof ScriptableObject) {
            item.loadScriptContent((ScriptableObject) source);
        }
        return item;
    }

}
