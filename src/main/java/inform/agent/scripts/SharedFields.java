/*
 * Hands ObjectSizer a list of field names for each of three Rhino classes, and uses a static flag
 * under the class lock so that repeat calls do nothing.
 */
package inform.agent.scripts;

import inform.adt.ObjectSizer;

/**
 * Класс предназначен для регистрации классов и наименований полей для
 * алгоритма подсчёта размера объектов
 */
public class SharedFields {

    /**
     * Becomes true only after all three registrations return. If one throws
     * ClassNotFoundException, the flag stays false and the next call starts again from the first
     * class.
     */
    private static boolean registered = false;

    public static synchronized void registerSharedFields() throws ClassNotFoundException {
        if (registered) {
            return;
        }
        ObjectSizer.registerSizer("org.mozilla.javascript.NativeObject",
                new String[]{
                    "prototypeObject",
                    "prototypeValues",
                    "parentScopeObject",
                    "firstAdded",
                    "lastAdded"
                });

        // Gets the same five field names as NativeObject.
        ObjectSizer.registerSizer("org.mozilla.javascript.NativeArray",
                new String[]{
                    "prototypeObject",
                    "prototypeValues",
                    "parentScopeObject",
                    "firstAdded",
                    "lastAdded"
                });

        ObjectSizer.registerSizer("org.mozilla.javascript.ScriptableObject$Slot",
                new String[]{
                    "orderedNext",
                    "next"
                });

        registered = true;
    }
}
