package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.ServerSideHost;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.ScriptableObject;

/**
 * Any server-side executable object: either SSSJ script, or
 * server-side datasource.<br><br>
 *
 * Hosts own {@link #dynamical all the objects created} within it.
 */
public abstract class GenericServerSideExecutable extends BaseServerSideExecutable implements Task
{

    /** Maximum heap size of the JVM. */
    public static final long HEAP_MAX = Runtime.getRuntime().maxMemory();

    /** Heap limit: 70% of the maximum heap or 1 GiB below it, whichever is larger. */
    public static final long HEAP_LIM = Math.max(HEAP_MAX * 7 / 10, HEAP_MAX - 1L * 1024 * 1024 * 1024);

    private static final int TAG_DATAMODEL = 152;
    private static final int TAG_SS_SCRIPT = 1;
    private static final int TAG_SS_MEM_LIMIT = 13;

    /**
     * @param parentContext context to create the component in, may be null
     * @param componentType type of the component created in the parent context
     * @param nodeID node id of this executable
     * @param ssHost host of this executable
     * @param parent parent task
     */
    public GenericServerSideExecutable(final SSContext parentContext,
                                       final int componentType,
                                       final double nodeID,
                                       final ServerSideHost ssHost,
                                       final Task parent)

    {
        this.nodeID = nodeID;
        this.ssHost = ssHost;
        this.parent = parent;
        this.ssContext = parentContext == null ? null :
                                                 new SSContext.Component(parentContext, componentType);
    }

    /**
     * @return "GenericServerSideExecutable"
     */
    @Override
    public String getClassName() {
        return "GenericServerSideExecutable";
    }

    @Override
    public double nodeId() {
        return nodeID;
    }
    @Override
    public Task parentTask() {
        return parent;
    }
    @Override
    public ServerSideHost getHost() {
        return ssHost;
    }
    double getUserId() {
        return ssHost.getUserID();
    }

    /**
     * @return class name and node id
     */
    @Override
    public String toString() {
        return getClassName() + "(" + NumberConverter.doubleToString(nodeID) + ")";
    }

    /**
     * Sleeps for the specified number of milliseconds in steps of at most
     * 100 milliseconds, notifying the host before each step and after the last one.
     * @param msec to wait
     */
    @Override
    public void sleep(int msec) throws InterruptedException {
        // The loop body runs at least once, so msec of zero or less still sleeps for zero
        // milliseconds and calls idle twice. Example: 250 sleeps 100, 100, 50 with idle before
        // each step and once after.
        do {
            ssHost.idle();
            int sleep = Math.max(0, Math.min(100, msec));
            Thread.sleep(sleep);
            msec -= sleep;
        }
        while (msec > 0);
        // Final notification after the last step, so the host also hears from this task once the
        // whole wait has ended.
        ssHost.idle();
    }

    /**
     * Create dynamic script object, registered in {@link #dynamical}.
     * @param scriptNodeId is the nodeId of script to create
     * @return dynamic script object
     */
    @Override
    public Object createScript(double scriptNodeId) {
        Script script;
        try {
            script = new Script(ssContext, this, scriptNodeId);
            // Registered before the parent scope is set; close() later closes every registered
            // script and empties the collection.
            dynamical.add(script);
            script.setParentScope(this);
            return script;
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * @param dynamic dynamic object to remove from {@link #dynamical}.
     * @see #createScript
     */
    @Override
    public void detach(Object dynamic) {
        // Only scriptable objects can be in the collection, so anything else is ignored.
        if (dynamic instanceof ScriptableObject) {
            dynamical.remove((ScriptableObject)dynamic);
        }
    }
       
    /**
     * Get all dynamical objects. These objects belongs to this object.
     */
    @Override
    public Collection<ScriptableObject> getDynamical() {
        return dynamical;
    }

    /**
     * Close all dynamical objects.
     */
    public void close()
    {
        // Each entry is closed and then removed through the iterator. If closing a statement
        // throws, the wrap is rethrown and the remaining entries stay registered.
        for (Iterator<ScriptableObject> i = dynamical.iterator(); i.hasNext();) {
            ScriptableObject item = i.next();
            if (item instanceof Datasource) {
                ((Datasource)item).internalClose();
            }

            else if (item instanceof Script) {
                ((Script)item).internalClose();
            }
            else {
                try {
                    if (item instanceof SqlStatement) {
                        ((SqlStatement)item).internalClose();
                    }
                    else if (item instanceof CallableStatement) {
                        ((CallableStatement)item).internalClose();
                    }
                }
                catch (SQLException e) {
                    throw InformException.wrap(e);
                }
            }
            // Removal happens only after a successful close, so an entry whose close failed
            // remains in the collection.
            i.remove();
        }

        // Closeables is created lazily on the first registration, so it is null until then.
        if (closeables != null) {
            closeables.closeAll();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int generateId() {
        // Ids start at 1, because the counter starts at 0 and is incremented before being
        // returned.
        return idGenerator.incrementAndGet();
    }

    /** @see #generateId */
    @Override
    public void updateId(final int min) {
        // Only raises the counter, never lowers it. If another thread changes the counter between
        // the read and the compareAndSet, the counter is read again and the update retried.
        int current = idGenerator.get();
        while (current < min && !idGenerator.compareAndSet(current, min)) {
            current = idGenerator.get();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerCloseable(final Closeable closeable) {
        // Created lazily here; registration is not synchronized.
        if (closeables == null) {
            closeables = new Closeables();
        }
        closeables.register(closeable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detachCloseable(final Closeable closeable) {
        if (closeables != null) {
            closeables.detach(closeable);
        }
    }

    /**
     * Hosts the objects to be closed in {@link #close}.
     */
    protected final Collection<ScriptableObject> dynamical = new ArrayList<ScriptableObject>();

    /** Id of this instance */
    protected final double nodeID;

    protected final ServerSideHost ssHost;

    /** SSContext */
    public final SSContext.Component ssContext;

    /** parent task */
    protected final Task parent;


    /**
     * Shared by generateId and updateId; the next generated id is always greater than the highest
     * min passed to updateId.
     */
    private final AtomicInteger idGenerator = new AtomicInteger();
    private Closeables closeables = null;
}
