/*
 * Script entry point that exposes one function, createTopic. It builds a Topic whose id is the
 * first argument converted to a number by ValueCaster. Extra arguments are ignored. Calling it
 * with no arguments throws IllegalArgumentException.
 */
package inform.agent.scripts.notify;

import inform.adt.InformException;
import inform.agent.db.types.ValueCaster;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class NotifyLib extends ScriptableObject
    {
    private final static String[] jsMethods = new String[] { "createTopic" };

    public NotifyLib(Scriptable scope)
        {
        setParentScope(scope);
        // Rhino binds createTopic here, which requires the public static (Context, Scriptable,
        // Object[], Function) signature.
        defineFunctionProperties(jsMethods, NotifyLib.class, 0);
        }

    public static Object createTopic(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
        {
        if (args.length > 0)
            {
            return new Topic(ValueCaster.toDouble(args[0]));
            }

        throw new IllegalArgumentException("Неверные аргументы: отсутствует TopicID.");
        }

    public String getClassName()
    {
        return "NotifyLib";
    }
}
