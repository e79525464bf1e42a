/*
 * Models the chain of execution contexts that server-side code runs under, and writes that chain
 * as tagged fields. Root contexts (default, job, client, request and web request) have no parent;
 * Component and CommitDatasource contexts hang under a parent. When a child context stores itself,
 * it writes its parent's fields first and then its own, so one stream holds the whole chain from
 * the root down. storeAs wraps that output as a single raw tagged block. requestContext and
 * webContext walk up the parent links, and getContext turns a null context into the thread's
 * current one or the process default.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.ObjectSizer;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.RequestHeader;
import inform.agent.net.ClientLoginInfo;
import inform.agent.sched.JobSSSHost;
import inform.agent.web.Session;

import java.io.IOException;

public abstract class SSContext {

    /**
     * Every store implementation writes its fields under these numbers, so the numbers are the
     * serialized format; reusing or renumbering one changes what any reader of the stream decodes.
     */
    public static final int TAG_SSCONTEXT_REQUEST_NO = 1; // Int32
    public static final int TAG_SSCONTEXT_REQUEST_TYPE = 2; // Int32
    public static final int TAG_SSCONTEXT_REQUEST_SESSION_ID = 3; // Double
    public static final int TAG_SSCONTEXT_REQUEST_OWNER_ID = 4; // Double
    public static final int TAG_SSCONTEXT_REQUEST_UID = 5; // Int32
    public static final int TAG_SSCONTEXT_REQUEST_CREATE_TIME = 6; // DateTime
    public static final int TAG_SSCONTEXT_REQUEST_NODE_ID = 7; // Double
    public static final int TAG_SSCONTEXT_REQUEST_USER_ID = 8; // Double
    public static final int TAG_SSCONTEXT_CHILD_CONTEXT = 9; // Int32
    public static final int TAG_SSCONTEXT_CHILD_CONTEXT_ID = 10; // Int32
    public static final int TAG_SSCONTEXT_CHILD_CONTEXT_NODE = 11; // Double
    public static final int TAG_SSCONTEXT_REPLICA_CHANEL_ID = 12; // Double
    public static final int TAG_SSCONTEXT_REPLICA_TYPE = 13; // Int32
    public static final int TAG_SSCONTEXT_CHILD_TABLE_ID = 14; // Double
    public static final int TAG_SSCONTEXT_CHILD_SCRIPT = 15; // String
    public static final int TAG_SSCONTEXT_TYPE = 16; // int

    /**
     * Child-context kinds, written under TAG_SSCONTEXT_CHILD_CONTEXT: a Component writes its type,
     * WebRequest writes SCRIPT, and CommitDatasource writes COMMIT_DATASOURCE.
     */
    public static final int LABEL = 1;
    public static final int CALLABLE_STATEMENT = 2;
    public static final int SQL_STATEMENT = 3;
    public static final int DATASOURCE = 4;
    public static final int DATASOURCE_CURSOR = 5;
    public static final int REPLICA = 6;
    public static final int SCRIPT = 7;
    public static final int DIR_FIELD = 8;
    public static final int COMMIT_DATASOURCE = 9;
    public static final int DSL_RUNTIME = 10;
    
    /**
     * Root-context kinds, written under TAG_SSCONTEXT_TYPE as the first field by each root store.
     */
    public static final int CONTEXT_TYPE_REQUEST = 0;
    public static final int CONTEXT_TYPE_DEFAULT = 1;
    public static final int CONTEXT_TYPE_JOB = 2;
    public static final int CONTEXT_TYPE_CLIENT = 3;
    public static final int CONTEXT_TYPE_WEB = 4;

	/**
	 * Every root type passes null here, so only Component and CommitDatasource can have a parent;
	 * the value is set once in the constructor.
	 */
	@ObjectSizer.HintShared
    public final SSContext parent;
    
    /**
     * Not final: JobContext and Request fill it in at construction, CommitDatasource keeps the
     * owner id in it, and Script rewrites its Component's value on every module access.
     * DefaultContext, ClientContext and WebRequest leave it at 0 unless someone assigns it.
     */
    public double nodeId;
    
    /**
     * Being private, only the classes nested in this file can call it, so the kinds of context are
     * fixed to the ones declared here.
     */
    private SSContext(SSContext parent) {
        this.parent = parent;
    }
    
    /**
     * Child implementations call parent.store first, so the output for a child is its whole chain,
     * starting at the root.
     */
    public abstract void store(TaggedWriter out) throws IOException;
    
    public final void storeAs(int tag, TaggedWriter out) throws IOException {
        // The fields go into a private buffer first, because the block's length must be known
        // before it is written under the tag.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(data);
        store(writer);
        // The flush moves any bytes the writer still holds into data; without it, size() could
        // come up short.
        writer.flush();
        // If store produced no bytes, the tag is left out entirely instead of being written with
        // an empty payload.
        if (data.size() == 0) {
            return;
        }
        // internalBuffer can be longer than its content, so only the first size() bytes are
        // copied.
        out.putRaw(tag, data.internalBuffer(), data.size());
    }
        
    /**
     * Returns the nearest Request in the chain, counting this context; for example, a Component
     * whose parent is a Request returns that Request. Returns null if the chain reaches a root
     * that is not a Request.
     */
    public Request requestContext() {
        if (this instanceof Request) {
            return (Request)this;
        }
        if (parent == null) {
            return null;
        }
        return parent.requestContext();
    }
    
    /**
     * Works like requestContext but looks for a WebRequest. WebRequest does not extend Request, so
     * a web chain gives null from requestContext.
     */
    public WebRequest webContext() {
        if (this instanceof WebRequest) {
            return (WebRequest)this;
        }
        if (parent == null) {
            return null;
        }
        return parent.webContext();
    }
        
    /**
     * A non-null argument is returned as it is. For null, it tries the context held by the
     * thread's current LogContext, then falls back to Core.defaultContext, so the caller gets null
     * only if that default is also null.
     */
    public static SSContext getContext(SSContext ssContext) {
        if (ssContext == null) {
            LogContext logContext = LogContext.CURRENT.get();
            if (logContext != null) {
                ssContext = logContext.getSSContext();
            }
            if (ssContext == null) {
                ssContext = Core.defaultContext;
            }
        }
        return ssContext;
    }
    
    /**
     * A root context that carries nothing but its creation time.
     */
    public static class DefaultContext extends SSContext {
        
        public final double createTime;
        
        public DefaultContext() {
            super(null);
            createTime = DateTime.currentDateTime();
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            out.putInt32(TAG_SSCONTEXT_TYPE, CONTEXT_TYPE_DEFAULT);
            out.putDouble(TAG_SSCONTEXT_REQUEST_CREATE_TIME, createTime);
        }
    }
    
    /**
     * Takes a snapshot of the job host's node and user ids at construction; later changes on the
     * host do not reach it.
     */
    public static class JobContext extends SSContext {
        
        public final double userId;
        public final double createTime;
        
        public JobContext(JobSSSHost host) {
            super(null);
            this.nodeId = host.getNodeID();
            this.userId = host.getUserID();
            this.createTime = DateTime.currentDateTime();
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            out.putInt32(TAG_SSCONTEXT_TYPE, CONTEXT_TYPE_JOB);
            out.putDouble(TAG_SSCONTEXT_REQUEST_CREATE_TIME, createTime);
            out.putDouble(TAG_SSCONTEXT_REQUEST_NODE_ID, nodeId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_USER_ID, userId);
        }
    }
    
    /**
     * userId is volatile and not final, so it can be replaced after login and a store running on
     * another thread writes the latest value; sessionId stays fixed.
     */
    public static class ClientContext extends SSContext {
        
        public final double sessionId;
        public volatile double userId;
        public final double createTime;
        
        public ClientContext(ClientLoginInfo loginInfo) {
            super(null);
            this.sessionId = loginInfo.sessionId;
            this.userId = loginInfo.userId;
            this.createTime = DateTime.currentDateTime();
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            out.putInt32(TAG_SSCONTEXT_TYPE, CONTEXT_TYPE_CLIENT);
            out.putDouble(TAG_SSCONTEXT_REQUEST_SESSION_ID, sessionId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_CREATE_TIME, createTime);
            out.putDouble(TAG_SSCONTEXT_REQUEST_USER_ID, userId);
        }
    }
    
    /**
     * A root context built from an incoming request header. ownerId and uid stay 0 until the
     * caller sets them, and store writes them either way.
     */
    public static class Request extends SSContext {
        
        public final int requestNo;
        public final int requestType;
        public final double sessionId;
        public final double userId;
        public final double createTime;
        public double ownerId;
        public int uid;
        
        public Request(RequestHeader rq) {
            super(null);
            this.nodeId = rq.nodeId;
            this.requestNo = rq.id;
            this.requestType = rq.request;
            this.sessionId = rq.client.getSessionId();
            this.userId = rq.client.getUserId();
            this.createTime = DateTime.currentDateTime();
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            out.putInt32(TAG_SSCONTEXT_TYPE, CONTEXT_TYPE_REQUEST);
            out.putInt32(TAG_SSCONTEXT_REQUEST_NO, requestNo);
            out.putInt32(TAG_SSCONTEXT_REQUEST_TYPE, requestType);
            out.putDouble(TAG_SSCONTEXT_REQUEST_SESSION_ID, sessionId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_OWNER_ID, ownerId);
            out.putInt32(TAG_SSCONTEXT_REQUEST_UID, uid);
            out.putDouble(TAG_SSCONTEXT_REQUEST_CREATE_TIME, createTime);
            out.putDouble(TAG_SSCONTEXT_REQUEST_NODE_ID, nodeId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_USER_ID, userId);
        }
        
    }
    
    /**
     * A root context for a web request, built from a Session. It gets no nodeId from the
     * constructor. When script is non-empty, store also writes a SCRIPT child entry whose id is
     * uid.
     */
    public static class WebRequest extends SSContext {
        
        public final int requestNo;
        public final int requestType;
        public final double sessionId;
        public final double userId;
        public final double createTime;
        public double ownerId;
        public int uid;
        public String script;
        
        public WebRequest(int requestNo, int requestType, Session session) {
            super(null);
            this.requestNo = requestNo;
            this.requestType = requestType;
            this.sessionId = session.getSessionId();
            this.userId = session.getUserId();
            this.createTime = DateTime.currentDateTime();
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            out.putInt32(TAG_SSCONTEXT_TYPE, CONTEXT_TYPE_WEB);
            out.putInt32(TAG_SSCONTEXT_REQUEST_NO, requestNo);
            out.putInt32(TAG_SSCONTEXT_REQUEST_TYPE, requestType);
            out.putDouble(TAG_SSCONTEXT_REQUEST_SESSION_ID, sessionId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_OWNER_ID, ownerId);
            out.putInt32(TAG_SSCONTEXT_REQUEST_UID, uid);
            out.putDouble(TAG_SSCONTEXT_REQUEST_CREATE_TIME, createTime);
            out.putDouble(TAG_SSCONTEXT_REQUEST_NODE_ID, nodeId);
            out.putDouble(TAG_SSCONTEXT_REQUEST_USER_ID, userId);
            if (!Strings.isVoid(script)) {
                out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT, SCRIPT);
                out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT_ID, uid);
                out.putString(TAG_SSCONTEXT_CHILD_SCRIPT, script);
            }
        }
    }
    
    /**
     * A child context of a given kind (one of LABEL through DSL_RUNTIME). After the parent chain,
     * store writes the kind, id and nodeId, adds tableId only when it is non-zero, and adds script
     * only when it is not void.
     */
    public static class Component extends SSContext {
        
        public final int type;
        public int id;
        public double tableId;
        public String script;
        
        public Component(SSContext parent, int type) {
            super(parent);
            this.type = type;
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            if (parent != null) {
                parent.store(out);
            }
            
            out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT, type);
            out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT_ID, id);
            out.putDouble(TAG_SSCONTEXT_CHILD_CONTEXT_NODE, nodeId);
            if (tableId != 0) {
                out.putDouble(TAG_SSCONTEXT_CHILD_TABLE_ID, tableId);
            }
            if (!Strings.isVoid(script)) {
                out.putString(TAG_SSCONTEXT_CHILD_SCRIPT, script);
            }
        }
    }
    
    /**
     * A child context for a datasource commit. The private constructor means instances come only
     * from getContext, and the owner id is kept in nodeId.
     */
    public static class CommitDatasource extends SSContext {
        
        public final int uid;
        public final double tableId;
                
        private CommitDatasource(SSContext parent, double ownerId, int uid, double tableId) {
            super(parent);
            this.nodeId = ownerId;
            this.uid = uid;
            this.tableId = tableId;
        }

        @Override
        public void store(TaggedWriter out) throws IOException {
            if (parent != null) {
                parent.store(out);
            }
            
            out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT, COMMIT_DATASOURCE);
            out.putInt32(TAG_SSCONTEXT_CHILD_CONTEXT_ID, uid);
            out.putDouble(TAG_SSCONTEXT_CHILD_CONTEXT_NODE, nodeId);
            out.putDouble(TAG_SSCONTEXT_CHILD_TABLE_ID, tableId);
        }
        
        /**
         * Reuses context when uid, ownerId and tableId all match, and otherwise builds a new one.
         * Parent is not compared, so a reused context keeps the parent it was created with. For
         * example, a call with (uid 3, owner 10, table 20) against a context holding (3, 10, 21)
         * returns a new instance.
         */
        public static CommitDatasource getContext(SSContext parent, double ownerId, int uid, double tableId, CommitDatasource context) {
            if (context == null || context.uid != uid || context.nodeId != ownerId || context.tableId != tableId) {
                return new CommitDatasource(parent, ownerId, uid, tableId);
            }
            return context;
        }
    }
}
