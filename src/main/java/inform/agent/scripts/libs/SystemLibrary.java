package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Task;
import inform.agent.scripts.util.RunnableProcess;
import inform.agent.scripts.util.ScriptMutex;
import inform.common.SmartScriptableObject;

import java.util.HashSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * "System" standart library to implement system access to ERM server.
 */
public class SystemLibrary extends SmartScriptableObject {

    //////////////////////
    // Constructors

    /**
     * Class constructor.
     * @param scope The scope to be parents to this.
     */
    public SystemLibrary(Scriptable scope, ServerSideHost ssHost, Task task) {
        setParentScope(scope);
        host = ssHost;
        this.task = task;
    }

    @Override public String getClassName() { return "System"; }



    //////////////////////////////
    // Process creation

    /**
     * Returns server process manager object.
     * @param cx JavaScript context.
     * @param thisObj The "this" object.
     * @param args The arguments specified.
     * @param funObj The function being executed.
     * @return Process manager object.
     * @scrfunc
     */
    @FunctionTag
    static public Object createProcess(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

        // create process manager object
        SystemLibrary self = (SystemLibrary)thisObj;
        // The first argument is the application; the rest become its arguments in order.
        RunnableProcess process = new RunnableProcess(self.host, self.task);

        // pass args
        if (args.length > 0) {
            process.setApplication(args[0].toString());
            for (int index = 1; index < args.length; index++) {
                process.addArgument(ValueCaster.toString(args[index].toString()));
            }
        }

        // return process manager
        return process;
    }





    //////////////////////////////
    // Mutexes

    /**
     * Attempts to create mutex.
     * @param key Mutex key (name).
     * @param systemLibrary Reference to the current SystemLibrary.
     * @return null if the mutex is already in use; ScriptMutex instance, in other case.
     * */
    private static Object internalCreateMutex(String key, SystemLibrary systemLibrary) {
        checkMutexName(key);
        synchronized (mutexSet) {
            // A key is taken only if it was not already in the set; the set is process-wide
            // because it is static.
            return (mutexSet.add(key) ? new ScriptMutex(key, systemLibrary) : null);
        }
    }

    /**
     * Attempts to create mutex.
     * @param arg Mutex key (name, String) or array of keys; the first free one is taken.
     * @param systemLibrary Reference to the current SystemLibrary.
     * @return null if the mutex is already in use; ScriptMutex instance, in other case.
     * */
    private static Object internalCreateMutex(Object arg, SystemLibrary systemLibrary) {
        // Tracks whether any non-empty name was seen so an all-empty input is reported as an
        // invalid name, not as busy.
        boolean hasValidMutexName = false;
        synchronized (mutexSet) {
            if (arg != null) {
                if (arg instanceof NativeArray) {
                    final Object[] array = (Object[]) Context.jsToJava(arg, Object[].class);
                    if (array != null) {
                        // Keys are tried in array order and the first free one wins; empty entries
                        // are skipped.
                        for (Object item : array) {
                            String key = ValueCaster.toString(item);
                            if (!Strings.isVoid(key)) {
                                hasValidMutexName = true;
                                Object mutex = internalCreateMutex(key, systemLibrary);
                                if (mutex != null) return mutex;
                            }
                        }
                    }
                }
                else {
                    String key = ValueCaster.toString(arg);
                    if (!Strings.isVoid(key)) {
                        hasValidMutexName = true;
                        Object mutex = internalCreateMutex(key, systemLibrary);
                        if (mutex != null) return mutex;
                    }
                }
            }
        }
        // Reached with a valid name only when every candidate was busy, in which case null is
        // returned.
        if (!hasValidMutexName) checkMutexName(null);
        return null;
    }

    /**
     * Locks mutex with a specified key.
     * @param cx JavaScript context.
     * @param thisObj The "this" object.
     * @param args First parameter - key of the mutex; second parameter (optional) - timeout in millis.
     * @param funObj The function being executed.
     * @return Mutex object (useful for {@code closeMutex()}).
     * @exception InformException "Имя мьютекса должно быть не пустое".
     * @scrfunc
     */
    @FunctionTag
    static public Object lockMutex(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if ((args == null) || (args.length == 0)) {
            checkMutexName(null);
            return null;
        }
        Object mutex = null;
        // The wait happens while holding mutexSet, which wait releases, so closeMutex can notify
        // and free a key.
        synchronized (mutexSet) {
            mutex = internalCreateMutex(args[0], (SystemLibrary)thisObj);
            if (mutex == null) {
                // Without a positive timeout the call does not wait and returns null if the key is
                // busy.
                long timeout = (args.length > 1) ? ValueCaster.toInt(args[1]) : 0;
                if (timeout > 0) {
                    long deadline = System.currentTimeMillis() + timeout;
                    while ((mutex == null) && (timeout > 0)) {
                        try {
                            // Each notify, even for another key, triggers a retry; waiting goes on
                            // until a key is taken or the timeout ends.
                            mutexSet.wait(timeout);
                        }
                        catch (InterruptedException e) {
                            // An interrupted wait is reported as a cancel request.
                            throw new CancelRequestException();
                        }
                        mutex = internalCreateMutex(args[0], (SystemLibrary) thisObj);
                        timeout = deadline - System.currentTimeMillis();
                    }
                }
            }
        }
        return mutex;
    }

    /**
     * Closes mutex.
     * @param key Mutex key (name).
     * @exception InformException "Мьютекс [KEY] не найден"
     */
    public void closeMutex(String key) {
        checkMutexName(key);
        synchronized (mutexSet) {
            // Waiters are woken only when a key was really held.
            if (mutexSet.remove(key)) mutexSet.notifyAll();
            else throw new InformException("Мьютекс " + key + " не найден");
        }
    }

    /**
     * Throws exception if the mutex name is invalid.
     * @param key Name of the mutex.
     * @exception InformException "Имя мьютекса должно быть не пустое"
     */
    private static void checkMutexName(String key) {
        if (Strings.isVoid(key)) throw new InformException("Имя мьютекса должно быть не пустое");
    }

    /** Reference to the server side host. */
    public final ServerSideHost host;

    /** Reference to the current Task. */
    public final Task task;

    /** Set of all mutexes in use. */
    private static final HashSet<String> mutexSet = new HashSet<>();
}
