package inform.agent.scripts;

import inform.agent.Core;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * Objects a task has to close when it ends (connections, readers, servers opened by scripts).
 * closeAll closes them in reverse order of registration; a failure is logged and does not stop
 * the others.
 */
public class Closeables {

    private final ArrayList<Closeable> list = new ArrayList<Closeable>();

    public synchronized void register(Closeable closeable) {
        list.add(closeable);
    }

    /**
     * Removes the object (compared by identity) without closing it.
     */
    public synchronized void detach(Closeable closeable) {
        // Searches from the end, so when an object was registered twice, only its latest entry is
        // removed.
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i) == closeable) {
                list.remove(i);
                return;
            }
    }

    public void closeAll() {
        Closeable[] items;
        synchronized (this) {
            // A snapshot is taken and the list cleared under the lock. close then runs without
            // holding it, and objects registered meanwhile wait for the next closeAll.
            items = list.toArray(new Closeable[list.size()]);
            list.clear();
        }
        for (int i = items.length - 1; i >= 0; i--) {
            try {
                items[i].close();
            } catch (Throwable e) {
                Core.logger.warn("error closing " + items[i], e);
            }
        }
    }
}
