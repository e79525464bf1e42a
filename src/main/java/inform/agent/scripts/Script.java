/*
 * Exposes a loadable module to scripts as a scriptable object. The module is either a JavaScript
 * node or a server task, and it is loaded only on first access. Property lookups other than close
 * trigger the load and are passed on to the loaded module. A server task module can start
 * background workers, kept by id. close shuts down the module and cancels those workers that are
 * still running and not standalone. The module runs under a SCRIPT Component context whose parent
 * is the caller's context, so serialized contexts show the whole chain.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class Script extends ServerSideComponent {
    
    private static final int TAG_SS_SCRIPT_NODE = 40; // Double
    private static final int TAG_SS_SCRIPT_ISOLATED = 41; // isolated flag
    
    private double nodeId;
    private boolean isolated;
    private Scriptable scriptable;
    protected final SSContext.Component context;
    private String workerLogInfo = null;
    private DoubleHash<ScriptWorker> workers;

    /**
     * Built from serialized component data. The context id is set after load(reader), because
     * getId is only meaningful once the header and tags have been read.
     */
    Script(SSContext parentContext, Task task, Scriptable parentScope, ComponentHeader header, TaggedReader reader) throws IOException, InformException {
        super(task, parentScope, header);
        this.context = new SSContext.Component(parentContext, SSContext.SCRIPT);
        load(reader);
        this.context.id = getId();
    }

    /**
     * Built for a module picked at run time by node id, and loaded at once, so a bad node id or a
     * cyclic dependency fails here and not on first property access.
     */
    Script(SSContext parentContext, Task task, double nodeId) throws IOException, InformException {
        super(task, "dynamic_module", 0);
        this.nodeId = nodeId;
        this.context = new SSContext.Component(parentContext, SSContext.SCRIPT);
        scriptable();
    }

    //MARSHALING
    @Override
    protected void readTag(int tag, TaggedReader reader) throws IOException, InformException {
        // A node tag sets the module to load. The isolated tag carries no value that is used,
        // since its presence alone sets the flag. Any other tag is ignored.
        switch (tag) {
            case TAG_SS_SCRIPT_NODE:
                reader.skip();
                this.nodeId = reader.getDouble(151);
                break;
            case TAG_SS_SCRIPT_ISOLATED:
                this.isolated = true;
                break;
        }
    }

//SCRIPTABLE INTERFACE
    @Override
    public Object get(String name, Scriptable start) {
        // close is looked up without loading the module, so closing a Script that was never used
        // does not load it. Other names load the module and are looked up there, falling back to
        // this object when the node id is 0.
        if ("close".equals(name)) {
            return super.get(name, start);
        } else {
            Scriptable sc = scriptable();
            return (sc == null) ? super.get(name, start) : sc.get(name, start);
        }
    }

//JAVA-SCRIPT INTERACTION
    @Override
    public Object get(int index, Scriptable start) {
        // Loads the module before the indexed lookup, although the lookup itself is still answered
        // by this object.
        scriptable();
        return super.get(index, start);
    }

//OBJECT IMPLEMENTATION
    @Override
    public String getClassName() {
        return "Script";
    }

    @Override
    public Task childTask() {
        // Returns null before the module is loaded and whenever the loaded module is not a Task.
        return (this.scriptable instanceof Task) ? (Task) this.scriptable : null;
    }

//INTERNAL
    private Scriptable scriptable() {
        // Syncs the context node id on every call, so contexts serialized later carry the current
        // module node.
        this.context.nodeId = nodeId;
        // Loads at most once. A node id of 0 means no module is set, and the method then returns
        // null. The field is assigned before the module code runs, so if loading or execution
        // throws, later calls do not try again.
        if (scriptable == null && nodeId != 0.0D) {
            Node nodeInfo = MtdEngine.getValidNode(nodeId);
            byte[] content = null;
            Scriptable toplevelScope = null;
            ServerSideHost ssHost = getTask().getHost();
            if (ssHost instanceof ScriptableHost) {
                toplevelScope = ((ScriptableHost) ssHost).getTopLevelScope();
            }
            if (nodeInfo.getType() == NodeType.SCRIPT) {
                Javascript script = new Javascript(task, nodeId);
                scriptable = script;
                script.setParentScope(toplevelScope);
                
                Javascript.putConstProperty(script, "moduleID", nodeId);
            } else if (nodeInfo.getType() == NodeType.SERVER_TASK) {
                // Walks up the chain of tasks that are loading this module. Suppose this task's
                // node is 7, its parent's is 5, and nodeId is 5: the message lists 5, then the
                // chain from this task to the repeat, giving 5>7>5, and the load is refused.
                for (Task i = getTask(); i != null; i = i.parentTask()) {
                    if (i.nodeId() == nodeId) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Циклическая зависимость модулей: ").append((long) nodeId);
                        for (i = getTask(); i != null; i = i.parentTask()) {
                            msg.append('>').append((long) i.nodeId());
                            if (i.nodeId() == nodeId) {
                                break;
                            }
                        }
                        throw new InformException(msg.toString());
                    }
                }
                // The new task runs under this Script's context and the current task's host and
                // database manager, and takes the current task's constants before it is loaded.
                ServerTask scriptTask = new ServerTask(this.context, nodeId, getTask().getHost(), getTask().getDBManager(), getTask());
                scriptable = scriptTask;
                try {
                    scriptTask.setConstantsContent(getTask().getConstantsContent());
                    scriptTask.load();
                    content = MtdEngine.getRuntimeContent(scriptTask.ssHost, scriptTask.nodeID);
                } catch (IOException e) {
                    throw InformException.wrap(e);
                }
                scriptTask.setParentScope(toplevelScope);
                if (isolated) {
                    scriptTask.setIsolated();
                }
            } else {
                throw new UnsupportedOperationException(String.format("Тип узла %d не поддерживается в качестве подключаемого модуля", nodeInfo.getType()));
            }
            org.mozilla.javascript.Script compiledScript;
            try {
                // For JavaScript modules content stays null. For server tasks it holds the runtime
                // content fetched above. The compiled code then runs with the module object as its
                // scope, on the thread's current Rhino Context.
                compiledScript = CompiledScriptsCache.get((BasicNode) nodeInfo, content);
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
            compiledScript.exec(Context.getCurrentContext(), scriptable);
        }
        return this.scriptable;
    }
    
    /**
     * Reads the module without triggering a load.
     */
    public Scriptable scriptableOrNull() {
        return this.scriptable;
    }

    @SmartScriptableObject.FunctionTag
    public void close() throws InformException {
        // The Script is detached from its task only after the module and workers have been shut
        // down.
        internalClose();
        getTask().detach(this);
    }
    
    
    void internalClose() throws InformException {
    	// Closes the module only if it has been loaded and can be closed. It then cancels each
    	// worker that is neither standalone nor already done; jobs from createJob keep running.
    	if (scriptable instanceof ServerSideExecutable) {
    		((ServerSideExecutable)scriptable).close();
    	}
    	if (workers != null) {
    		Iterator<ScriptWorker> it = workers.iterator();
    		while (it.hasNext()) {
    			ScriptWorker worker = it.next();
    			if (!worker.getIsStandalone() && !worker.getIsDone()) {
    				worker.scriptCancel();
    			}
    		}
    	}
    }
    
    @SmartScriptableObject.FunctionTag
    public ScriptWorker createWorker(double workerId) throws IOException, NoSuchMethodException {
        // Loads the module if needed. Only a server task module can start workers, and each
        // workerId may be used once per Script.
        Scriptable scrip = this.scriptable();
        if (scrip == null) {
        	throw new InformException("Модуль не настроен");
        } else if (scrip instanceof ServerTask == false) {
        	throw new UnsupportedOperationException("Создание worker возможно только для типа уза расчетный модуль");
        } else {
            if (workers == null) {
                workers = new DoubleHash<ScriptWorker>();
            }
            ScriptWorker worker = workers.get(workerId);
            if (worker != null) {
            	throw new InformException("Worker с таким ID уже создан");
            }

            ServerTask serverTask = (ServerTask) scrip;
            // The worker gets the server task's modified parameters, so it starts with the values
            // the script has set so far.
            byte[] parameters = serverTask.getModifiedParameters();

            double ownerId = task.nodeId();

            // The log label is built once from the owning task's node name and id, and is then
            // reused for every later worker.
            if (this.workerLogInfo == null) {
            	Node nodeInfo = MtdEngine.getValidNode(ownerId);
                this.workerLogInfo = nodeInfo.getName() + "[" + NumberConverter.doubleToString(ownerId) + ")";
            }

            double userId = task.getHost().getUserID();
            worker = new ScriptWorker(workerId, userId, ownerId, this.workerLogInfo, nodeId, parameters);
            // The worker is registered before launch. An interrupted launch is only logged, and
            // the worker is still returned and stays registered.
            workers.add(worker);
            try {
                worker.launch();
            } catch (InterruptedException ex) {
                Core.logger.error(null, ex);
            }
            return worker;
        }
    }

    @SmartScriptableObject.FunctionTag
    public ScriptWorker createJob(double workerId) throws IOException, NoSuchMethodException {
        Scriptable scrip = this.scriptable();
        if (scrip == null) {
            throw new InformException("Модуль не настроен");
        } else if (scrip instanceof ServerTask == false) {
            throw new UnsupportedOperationException("Создание worker возможно только для типа уза расчетный модуль");
        } else {
            if (workers == null) {
                workers = new DoubleHash<ScriptWorker>();
            }
            ScriptWorker worker = workers.get(workerId);
            if (worker != null) {
                throw new InformException("Worker с таким ID уже создан");
            }

            ServerTask serverTask = (ServerTask) scrip;
            byte[] parameters = serverTask.getModifiedParameters();

            double ownerId = task.nodeId();

            if (this.workerLogInfo == null) {
            	Node nodeInfo = MtdEngine.getValidNode(ownerId);
                this.workerLogInfo = nodeInfo.getName() + "[" + NumberConverter.doubleToString(ownerId) + ")";
            }

            double userId = task.getHost().getUserID();
            worker = new ScriptWorker(workerId, userId, ownerId, this.workerLogInfo, nodeId, parameters);
            worker.setStandalone(true);
            workers.add(worker);
            try {
                worker.launch();
            } catch (InterruptedException ex) {
                Core.logger.error(null, ex);
            }
            return worker;
        }
    }
}
