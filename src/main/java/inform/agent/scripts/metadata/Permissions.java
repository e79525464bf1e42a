/*
 * Publishes each AccessMask constant to scripts as a read-only property of a Permissions object.
 */
package inform.agent.scripts.metadata;

import inform.agent.mtd.AccessMask;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Permissions extends ScriptableObject {

    public Permissions(Scriptable scope) {
        setParentScope(scope);
        // The name and value arrays are paired by index.
        for (int i = 0; i < AccessMask.jsConstantNames.length; i++)
            putConstProperty(this,AccessMask.jsConstantNames[i], AccessMask.jsConstantValues[i]);
    }

    @Override
    public String getClassName() {
        return "Permissions";
    }

}
