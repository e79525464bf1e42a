package inform.agent.scripts.util;

import inform.agent.scripts.libs.SystemLibrary;
import inform.common.SmartScriptableObject;

import java.io.Closeable;

/**
 * A held named mutex of System.lockMutex. close() frees the name; a mutex still held when the
 * task ends is freed then.
 */
public class ScriptMutex extends SmartScriptableObject implements Closeable {

    private final String key;
    private final SystemLibrary systemLibrary;
    private boolean closed = false;

    public ScriptMutex(String key, SystemLibrary systemLibrary) {
        this.key = key;
        this.systemLibrary = systemLibrary;
        // The parent scope puts the script object in the library's scope.
        setParentScope(systemLibrary);
        // Registered at creation, so the name is freed at the task's end even if the script never
        // calls close().
        systemLibrary.task.registerCloseable(this);
    }

    @Override
    public String getClassName() {
        return "Mutex";
    }

    @PropertyTag
    public String getName() {
        return key;
    }

    @PropertyTag
    public boolean getIsClosed() {
        return closed;
    }

    /**
     * A second call does nothing.
     */
    @FunctionTag
    @Override
    public synchronized void close() {
        if (closed)
            return;
        // The flag is set under the lock before the release. A script close() and the task-end
        // close() then free the name only once.
        closed = true;
        systemLibrary.task.detachCloseable(this);
        systemLibrary.closeMutex(key);
    }
}
