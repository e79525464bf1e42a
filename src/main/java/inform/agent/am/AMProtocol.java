/*
 * Defines the numeric codes for the agent-manager protocol: a magic value and a version number,
 * request type codes (ARQ_*) and tag codes (TAG_*) that name fields inside the tagged request and
 * response bodies. Tag numbers only have meaning inside one message or one nested block, so many
 * groups restart at 1 and values repeat across groups. Readers in the request classes switch on
 * these tags, and writers emit them in the orders the receiving side expects.
 */
package inform.agent.am;

public class AMProtocol
{
    /**
     * AMRequest.JNI_execute reads the header's magic field but only logs it at trace level.
     */
    static public final int AmMagicValue = 987654001;
    static public final int AmProtocolVersion = 2;
    
    static public final int CS_ONLINE = 0;
    static public final int CS_OFFLINE = 1;
    
    /**
     * Request type codes arrive in the packet header and are passed, together with the flags, to
     * RequestFactory.createAMRequest, which picks the AMRequest subclass to run.
     */
    static public final int ARQ_ATTACH_AGENT = 1;
    static public final int ARQ_SET_TELEMETRICS_OBSOLATE = 2;
    static public final int ARQ_TERMINATE_AGENT = 3;
    static public final int ARQ_AGENT_ATTACHED = 4;
    static public final int ARQ_GET_INFO = 5;
    static public final int ARQ_SET_INFO = 6;
    static public final int ARQ_SEND_BROADCAST_MESSAGE = 7;
    static public final int ARQ_KILL_CLIENT_CONNECTION = 8;
    static public final int ARQ_CHECK_AGENT_HANG = 9;
    static public final int ARQ_AGENT_NO_HANG = 10;
    static public final int ARQ_AGENT_TELEMETRICS = 12;
    static public final int ARQ_PING = 13;
    static public final int ARQ_GET_JAVA_INFO = 14;
    static public final int ARQ_SET_JAVA_INFO = 15;
    static public final int ARQ_AGENT_STATISTICS = 16;
    static public final int ARQ_AGENT_CONSOLE = 21;
    /**
     * Both console tags are 1 without clashing: AgentConsole reads TAG_CONSOLE_COMMAND from the
     * request and writes TAG_CONSOLE_ECHO into the separate reply.
     */
    static public final int TAG_CONSOLE_COMMAND = 1;
    static public final int TAG_CONSOLE_ECHO = 1;
    static public final int ARQ_KILL_ALL_CLIENT_CONNECTIONS = 22;
    static public final int ARQ_GET_SCHED_INFO = 23;
    static public final int ARQ_JAVA_RUN_GC = 24;
    

    static public final int TAG_SCHED_NODEID = 1;
    static public final int TAG_SCHED_COMMAND = 2;

    /**
     * Top-level tags of the GetJavaInfo reply; each tag except TAG_DB_TOTAL_CONNS carries a nested
     * tagged block built from one of the groups below.
     */
    static public final int TAG_JTHREAD = 1;
    static public final int TAG_HEAP_MEMORY = 2;
    static public final int TAG_NONHEAP_MEMORY = 3;
    static public final int TAG_DB_CONNECTION = 4;
    static public final int TAG_DB_TOTAL_CONNS = 5;
    static public final int TAG_VERSION_INFO = 6;
    
    /**
     * These tags live inside the TAG_VERSION_INFO block, one string per Java system property.
     */
    static public final int TAG_VI_RT_NAME = 1;
    static public final int TAG_VI_RT_VERSION = 2;
    static public final int TAG_VI_VM_NAME = 3;
    static public final int TAG_VI_VM_VERSION = 4;
    
    /**
     * These tags repeat once per thread inside the deflated TAG_JTHREAD block, with no begin or
     * end marker; TAG_JTHREAD_HANDLE starts each entry because the name tag may be absent.
     */
    static public final int TAG_JTHREAD_HANDLE = 1;
    static public final int TAG_JTHREAD_STACK = 2;
    static public final int TAG_JTHREAD_NAME = 3;

    /**
     * Both values are written in kilobytes as 32-bit ints inside the heap and non-heap blocks.
     */
    static public final int TAG_MEMORY_USED = 1;
    static public final int TAG_MEMORY_MAX = 2;
     
    /**
     * Each TAG_DB_CONNECTION block holds one set of these tags; TAG_DBC_ACTIVE is an empty tag
     * whose presence alone marks the connection as active.
     */
    static public final int TAG_DBC_ID = 1;
    static public final int TAG_DBC_ACTIVE = 2;
    static public final int TAG_DBC_DATABASE_ID = 3;
    static public final int TAG_DBC_DRIVER_NAME = 4;
    static public final int TAG_DBC_CREATION_TIME = 5;

    /**
     * Used by GetAgentInfo, where each client's fields sit between an empty TAG_AI_CLIENT_BEGIN
     * and an empty TAG_AI_CLIENT_END; KillClient reuses the user-id and client-id tags as its
     * request fields.
     */
    static public final int TAG_AI_CLIENT_BEGIN = 1;
    static public final int TAG_AI_CLIENT_END = 2;
    static public final int TAG_AI_CLIENT_NAME = 3;
    static public final int TAG_AI_CLIENT_STATUS = 4;
    static public final int TAG_AI_CLIENT_COMPUTER_NAME = 5;
    static public final int TAG_AI_CLIENT_WIN_NAME = 6;
    static public final int TAG_AI_CLIENT_USER_ID = 7;
    static public final int TAG_AI_CLIENT_CLIENT_ID = 8;
    static public final int TAG_AI_STATUS = 9;
    static public final int TAG_AI_AGENT_VERSION = 10;
    static public final int TAG_AI_AVAIL_CLIENT_VERSION = 11;
    static public final int TAG_AI_CLIENT_VERSION = 12;
    static public final int TAG_AI_CLIENT_LOGIN_TIME = 13;
    static public final int TAG_AI_CLIENT_WEB = 14;
    static public final int TAG_AI_APPLICATION_ID = 15;
    static public final int TAG_AI_CLIENT_SESSION_ID = 16;
    
    /**
     * Request fields for AgentStatistics: FROM and TO are doubles turned into Unix time, and
     * ASPECT selects the report (1 database connections, 2 client sessions).
     */
    static public final int TAG_ATS_FROM = 1;
    static public final int TAG_ATS_TO = 2;
    static public final int TAG_ATS_ASPECT = 3;
    
    /**
     * This group restarts at 1, so it overlaps the FROM/TO/ASPECT request tags; a reader must know
     * which message it is parsing.
     */
    static public final int TAG_ATS_SLICE = 1;
    static public final int TAG_ATS_RQ_COUNT = 2;
    static public final int TAG_ATS_RQ_TIME = 3;
    static public final int TAG_ATS_SQL_COUNT = 4;
    static public final int TAG_ATS_SQL_TIME = 5;
    static public final int TAG_ATS_SQL_R_MODIFIED = 6;
    static public final int TAG_ATS_SQL_R_FETCHED = 7;
    static public final int TAG_ATS_SLICE_OID = 8;
    static public final int TAG_ATS_DBC_COUNT = 9;
    static public final int TAG_ATS_DBC_USED = 10;
    static public final int TAG_ATS_HEALTH = 11;
    static public final int TAG_ATS_MEMORY_INFO = 12;
    
    /**
     * The ATSM group restarts at 1 in the middle of the ATS sequence, which resumes at 13 below,
     * so a new ATS tag takes the next number after 20, not after 5.
     */
    static public final int TAG_ATSM_HEAP = 1;
    static public final int TAG_ATSM_NONHEAP = 2;
    static public final int TAG_ATSM_GC_TIME = 3;
    static public final int TAG_ATSM_PROCESS = 4;
    static public final int TAG_ATSM_MAX_HEAP = 5;
    
    
    static public final int TAG_ATS_DBC_WAIT_COUNT = 13;
    static public final int TAG_ATS_DBC_WAIT_TIME = 14;
    
    static public final int TAG_ATS_RQ_MAX_COUNT = 15;
    static public final int TAG_ATS_RQ_WAIT_TO_EXEC_TIME = 16;
    
    static public final int TAG_ATS_WORKLOAD = 17;
    
    static public final int TAG_ATS_RQ_POOL_MAXSIZE = 18;
    static public final int TAG_ATS_DB_POOL_MAXSIZE = 19;
    
    static public final int TAG_ATS_APPLICATION_ID = 20;
}
