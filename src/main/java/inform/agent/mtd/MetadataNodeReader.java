/*
 * Maps nodes of the metadata tree between their database rows and the agent's in-memory records.
 * Table names, column names and most SQL strings are built once in static fields from the
 * configured schema prefixes. The readers look columns up by those names, so every query's column
 * aliases must produce exactly them. Query methods either hand back a ClosableResult that carries
 * the open statement and result, or read rows straight into a NodeRecord, a MetadataNodeReader
 * snapshot or plain collections. Write methods turn a NodeChanges column list into INSERT or
 * UPDATE text and register each write in the history through MtdEngine.registerMtdOperation; some
 * commit themselves, while the ...Transact ones leave the commit to the caller.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.FetchHint;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlBatchParamList;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.request.GetNodeContent;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.SSDataHost;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * An instance is a detached copy of one MTD_TREE row, content included, filled by the createNode
 * factories; it holds no connection and does no database work of its own.
 */
public class MetadataNodeReader {
    /**
     * Bare table names; the SQL in this class uses the schema-qualified names built from them
     * below.
     */
    public static final String	MTD_TREE			= "MTD_TREE";			/** дерево метаданных */
    public static final String	MTD_TREE_LOG		= "MTD_TREE_LOG";		/** история изменений дерева метаданных*/
    public static final String	MTD_CONF_NODES		= "MTD_CONF_NODES";		/** конфигурационное дерево - узлы */
    public static final String	MTD_CONF			= "MTD_CONF";			/** конфигурационное дерево - атрибуты узлов */
    public static final String	MTD_AGENTS			= "MTD_AGENTS";			/** список экземпляров агента подключенных к базе метаданнных в данный момент */
    public static final String	MTD_LOCKS			= "MTD_LOCKS";			/** список текущих блокировок */
    public static final String	MTD_TICKETS			= "MTD_TICKETS";		/** список подключений по тикету */
    public static final String	MTD_PERSISTENT_SESSIONS	= "MTD_PERSISTENT_SESSIONS";/** список постоянных сессий */

    /** префикс таблиц основной базы */
    private static final String pfxMtd	= (Ini.MetabaseScheme.isEmpty() ? "" : Ini.MetabaseScheme + ".");
    /** префикс таблиц базы журнала (если схема журнала не задана, то совпадает с pfxMtd) */
    private static final String pfxMtdLog	= (Ini.MetabaseLogScheme.isEmpty() ? pfxMtd : Ini.MetabaseLogScheme + ".");

    /**
     * With Ini.MetabaseScheme set to S the tree table is S.MTD_TREE, and with it empty just
     * MTD_TREE. Only the log table uses pfxMtdLog, so MTD_TREE_LOG can sit in a schema of its own
     * while the other tables share the main one.
     */
    public static final String	mtdTreeTableName						= pfxMtd + MTD_TREE;
    public static final String	mtdTreeLogTableName						= pfxMtdLog + MTD_TREE_LOG;
    public static final String	mtdConfNodesTableName					= pfxMtd + MTD_CONF_NODES;
    public static final String	mtdConfTableName						= pfxMtd + MTD_CONF;
    public static final String	mtdAgentsTableName						= pfxMtd + MTD_AGENTS;
    public static final String	mtdLocksTableName						= pfxMtd + MTD_LOCKS;
    public static final String	mtdTicketsTableName						= pfxMtd + MTD_TICKETS;
    public static final String	mtdPersistentSessionsTableName			= pfxMtd + MTD_PERSISTENT_SESSIONS;

    /**
     * Column names of MTD_TREE. Readers find columns by these names through findColumn, so any
     * aliased SELECT, such as the log query in getHistoryEntryResultSet, must return exactly these
     * names.
     */
    public static final String	fieldId									= "ID";					/** внеший идентификатор (уникальный) */
    public static final String	fieldParentId							= "PARENT_ID";			/** идентификатор родительского узла */
    public static final String	fieldNodeType							= "NODE_TYPE";			/** тип узла */
    public static final String	fieldNodeName							= "NODE_NAME";			/** наименование */
    public static final String	fieldIdentName							= "IDENT_NAME";			/** служебное наименование */
    public static final String	fieldNodeDescription					= "NODE_DESCRIPTION";	/** описание */
    public static final String	fieldOwnerId							= "OWNER_ID";			/** владелец узла */
    public static final String	fieldOrderNo							= "ORDER_NO";			/** порядковый номер узла */
    public static final String	fieldCreationTime						= "CREATION_TIME";		/** время создания */
    public static final String	fieldModificationAttributeTime			= "MOD_ATTRS_TIME";		/** время модификации свойств */
    public static final String	fieldModificationContentTime			= "MOD_CONTENT_TIME";	/** время модификации контента */
    public static final String	fieldModificationUserId					= "MOD_USER_ID";		/** кто модифицировал */
    public static final String	fieldUserId								= "USER_ID";			/** пользователь-владелец */
    public static final String	fieldAttributesB64						= "ATTRS_B64";			/** дополнительные свойства */
    public static final String	fieldApplicationTime					= "APP_TIME";			/** время */
    public static final String	fieldApplicationId						= "APP_ID";				/** идентификатор */
    public static final String	fieldSessionId							= "SESSION_ID";			/** сессия */
    public static final String	fieldRawContent							= "RAW_CONTENT";		/** контент */
    public static final String	fieldDslContent							= "DSL_CONTENT";		/** DSL-контент */
    public static final String	fieldNodeId								= "NODE_ID";			/** идентификатор узла */
    public static final String	fieldOpTime								= "OP_TIME";			/** время операции */
    public static final String	fieldOpCode								= "OP_CODE";			/** код операции */
    public static final String	fieldContentAttrB64						= "CNT_ATTR_B64";		/** Строка содержимого расширения контента после base64-кодирования */
    public static final String	fieldReplId								= "REPL_ID";
    public static final String	fieldReplNodeId							= "REPL_NODE_ID";

    /**
     * Names used when reading MTD_TREE_LOG, where ID is the log row's own key and NODE_ID points
     * at the node; history queries that must look like tree rows therefore alias NODE_ID as ID.
     */
    private static final String  historyFieldId						= "ID";
    private static final String  historyAliasId						= "HISTORY_ID";			/** идентификатор */
    private static final String  historyFieldOpCode					= "OP_CODE";			/** код операции */
    private static final String  historyFieldOpTime					= "OP_TIME";			/** время операции */
    private static final String  historyFieldNodeId					= "NODE_ID";			/** идентификатор */
    private static final String  historyFieldEntryComment			= "ENTRY_COMMENT";

    /**
     * Columns of MTD_CONF_NODES, read and written by ConfNode.
     */
    public static final String  confFieldId							= "ID";				/** внеший идентификатор (уникальный) */
    public static final String  confFieldUserId						= "CONF_USER";		/** ид пользователя*/
    public static final String  confFieldName						= "CONF_NAME";		/** имя ветки*/
    public static final String  confFieldNodeId						= "NODE_ID";		/** идентификатор узла*/
    public static final String  confFieldType						= "CONF_TYPE";		/** тип (свойство)*/
    public static final String  confFieldContent					= "CONF_CONTENT";	/** содержимое((свойство))*/

    /**
     * Columns of MTD_AGENTS, written by createAgentApplication; ACTIVITY is refreshed by
     * updateAgentApplicationActivity and tested by deleteObsoleteAgentApplications.
     */
    public static final String	agentFieldID			= "ID";					/** идентификатор */
    public static final String	agentFieldServerID		= "SERVER_ID";			/** идентификатор сервера */
    public static final String	agentFieldAgentID		= "AGENT_ID";			/** идентификатор агента */
    public static final String	agentFieldAgentName		= "AGENT_NAME";			/** имя агента */
    public static final String	agentFieldHostName		= "HOST_NAME";			/** имя хоста */
    public static final String	agentFieldAgentPID		= "PID";				/** номер процесса */
    public static final String	agentFieldWorkerID		= "WORKER_ID";			/** ид рабочего процесса */
    public static final String	agentFieldAgentVersion	= "AGENT_VERSION";		/** версия */
    public static final String	agentFieldConnected		= "CONNECTED";			/** время подключения */
    public static final String	agentFieldActivity		= "ACTIVITY";			/** время последней активности */

    /**
     * Ticket, lock and persistent session column names; within this class only the lock columns
     * feed a query, selectLocks.
     */
    public static final String	ticketFieldID			= "ID";					/** идентификатор */
    public static final String	ticketFieldIPAddress	= "IP_ADDRESS";			/** IP адрес */
    public static final String	ticketFieldOpCode		= "OP_CODE";			/** код операции */
    public static final String	ticketFieldNodeID		= "NODE_ID";			/** идентификатор */
    public static final String	ticketFieldUserID		= "USER_ID";			/** идентификатор пользователя */
    public static final String	ticketFieldSessionID	= "SESSION_ID";			/** идентификатор сессии */
    public static final String	ticketFieldCreationTime	= "CREATION_TIME";		/** время создания */
    public static final String	ticketFieldKey			= "KEY";				/** ключ */

    public static final String  lockFieldID				= "ID";					/** идентификатор */
    public static final String  lockFieldAppID			= "APP_ID";				/** идентификатор приложения */
    public static final String  lockFieldLockType		= "LOCK_TYPE";			/** тип блокировки */
    public static final String  lockFieldNodeID			= "NODE_ID";			/** идентификатор заблокированного узла */
    public static final String  lockFieldRecordID		= "RECORD_ID";			/** идентификатор добавленной записи */
    public static final String  lockFieldUserID			= "USER_ID";			/** идентификатор пользователя */
    public static final String  lockFieldSessionID		= "SESSION_ID";			/** идентификатор сессии */
    public static final String  lockFieldCreationTime	= "CREATION_TIME";		/** время создания блокировки */

    public static final String  persistentSessionFieldID			= "ID";			/** идентификатор */
    public static final String  persistentSessionFieldUserID		= "USER_ID";			/** идентификатор пользователя */
    public static final String  persistentSessionFieldHash1			= "HASH1";		/** хэш */
    public static final String  persistentSessionFieldCreationTime	= "CREATION_TIME";		/** время создания */
    public static final String  persistentSessionFieldLastLoginTime	= "LAST_LOGIN_TIME";		/** время последнего логина */
    public static final String  persistentSessionFieldLastUserAgent	= "LAST_USER_AGENT";		/** User-Agent */

    /**
     * Reads every lock row, table aliased as L; the lock's own ID and CREATION_TIME are not
     * selected.
     */
    public static final String selectLocks	= "select L." + lockFieldAppID + ",L." + lockFieldLockType + ",L." + lockFieldNodeID + ",L." + lockFieldRecordID + ",L." + lockFieldUserID + ",L." + lockFieldSessionID +
            " from " + mtdLocksTableName + " L";

    /**
     * Attribute column list shared by selectNodeAttributesSql, selectNodeSql and
     * selectNodeEntrySql; it includes every column FieldsIndexes looks up, so results of those
     * queries can be read by loadNodeRecord.
     */
    private static final String nodeRecordSqlAttributeFields	= fieldId + "," + fieldParentId + "," + fieldNodeType + "," + fieldNodeName + "," +
            fieldIdentName + "," + fieldNodeDescription + "," + fieldOwnerId + "," + fieldOrderNo + "," + fieldCreationTime + "," +
            fieldModificationAttributeTime + "," + fieldModificationContentTime + "," + fieldModificationUserId + "," + fieldAttributesB64 + "," +
            fieldApplicationTime + "," + fieldApplicationId + "," + fieldSessionId+ "," + fieldContentAttrB64 + ","+ fieldReplId + "," + fieldReplNodeId;

    private static final String historySqlAttributeFields	= fieldNodeId + " as " + historyFieldId + "," + fieldParentId + "," + fieldNodeType + "," + fieldNodeName + "," +
                                                              fieldIdentName + "," + fieldNodeDescription + "," + fieldOwnerId + "," + fieldOrderNo + "," + fieldCreationTime + "," +
                                                              fieldModificationAttributeTime + "," + fieldModificationContentTime + "," + fieldModificationUserId + "," +
                                                              fieldAttributesB64 + "," +
                                                              fieldReplId + "," + fieldReplNodeId + "," + fieldSessionId;

    /**
     * Children of one parent ordered by ORDER_NO and then ID, so siblings with equal order numbers
     * still come back in a stable order; the row whose ID is 0 is never returned.
     */
    private static final String selectNodeChildrenIdsSql= "select " + fieldId + " from " + mtdTreeTableName + " MT where MT." + fieldParentId +
            "=? and MT." + fieldId + "!=0 order by " + fieldOrderNo + "," + fieldId;

    private static final String selectNodeAttributesSql= "select " + nodeRecordSqlAttributeFields + " from " + mtdTreeTableName;
    private static final String orderBySql= " order by " + fieldParentId + "," + fieldOrderNo;

    /**
     * All tree rows, attributes only, grouped by parent and ordered by ORDER_NO within each
     * parent; used for a full reload by getReloadNodesResultSet.
     */
    private static final String reloadNodeAttributesSql= selectNodeAttributesSql + orderBySql;

    /**
     * Attributes plus both content columns with no condition and no alias; getResultSetForNode and
     * getResultSetForTypedNode append their own WHERE text.
     */
    private static final String selectNodeSql= "select " + nodeRecordSqlAttributeFields + "," + fieldRawContent + "," + fieldDslContent +
                " from " + mtdTreeTableName;

    private static final String selectNodeEntrySql= "select " + nodeRecordSqlAttributeFields + "," + fieldRawContent + "," + fieldDslContent +
            " from " + mtdTreeTableName + " MT where MT." + fieldId + "=?";

    /**
     * One row's attributes by ID, without content columns; used by loadNodeRecord(SSContext, ...).
     */
    private static final String selectTheNodeAttributesSql = selectNodeAttributesSql + " MT where MT." + fieldId +"=?";

    /**
     * Returns the row only if at least one compared column differs from the values needReloadNode
     * binds; NODE_TYPE, CREATION_TIME, APP_TIME, CNT_ATTR_B64 and the replication columns take no
     * part in the comparison.
     */
    private static final String needReloadNodeSql	= "select " + fieldId + " from " + mtdTreeTableName + " MT where MT." + fieldId +"=? AND " +
            "(MT." + fieldParentId + "<>? OR MT." + fieldNodeName + "<>? OR MT." + fieldIdentName + "<>? OR " +
            "MT." + fieldNodeDescription + "<>? OR MT." + fieldOwnerId + "<>? OR MT." + fieldOrderNo + "<>? OR " +
            "MT." + fieldModificationAttributeTime + "<>? OR MT." + fieldModificationContentTime + "<>? OR " +
            "MT." + fieldModificationUserId + "<>? OR MT." + fieldAttributesB64 + "<>? OR " +
            "MT." + fieldApplicationId + "<>? OR MT." + fieldSessionId + "<>?)";

    /**
     * A row qualifies if it was created or changed after the bound time and its APP_ID differs
     * from the bound one; the same time is bound to all three time placeholders, and the result is
     * ordered by parent and order number.
     */
    private static final String selectSyncNodeAttributesSql	= selectNodeAttributesSql + " MT where (MT." + fieldCreationTime + ">? or MT." + fieldModificationAttributeTime + ">? or MT." + fieldModificationContentTime + ">?)" +
            " and MT." + fieldApplicationId + "<>? and MT." + fieldNodeType + "<>16" + orderBySql;

    /**
     * Same change test narrowed to one ID, with no ordering since at most one row matches.
     */
    private static final String selectSyncNodeAttributesSqlForNode	= selectNodeAttributesSql + " MT where (MT." + fieldCreationTime + ">? or MT." + fieldModificationAttributeTime + ">? or MT." + fieldModificationContentTime + ">?)" +
            " and MT." + fieldApplicationId + "<>? and MT." + fieldId + "=?";

    /**
     * Same change test narrowed to rows of type 3 whose NODE_NAME equals the bound login; see
     * syncUserResultSet.
     */
    private static final String selectSyncNodeAttributesSqlForUser	= selectNodeAttributesSql + " MT where (MT." + fieldCreationTime + ">? or MT." + fieldModificationAttributeTime + ">? or MT." + fieldModificationContentTime + ">?)" +
            " and MT." + fieldApplicationId + "<>? and MT." + fieldNodeName + "=? and MT." + fieldNodeType + "=3";

    /**
     * Only the INSERT head; createNode and createNodeTransact append a column list and
     * placeholders built from a NodeChanges.
     */
    private static final String createNodeSql	= "insert into " + mtdTreeTableName;

    /**
     * Attribute columns qualified by MT and aliased back to their bare names, so findColumn still
     * works when another table is joined under alias P in getResultSetForJobs. Unlike
     * nodeRecordSqlAttributeFields this list has no CNT_ATTR_B64.
     */
    private static final String nodeRecordSqlAttributeFieldsMT	= "MT." + fieldId + " as ID," + "MT." + fieldParentId + " as PARENT_ID," + "MT." + fieldNodeType + " as NODE_TYPE," + "MT." + fieldNodeName + " as NODE_NAME," +
            "MT." + fieldIdentName + " as IDENT_NAME," + "MT." + fieldNodeDescription + " as NODE_DESCRIPTION," + "MT." + fieldOwnerId + " as OWNER_ID," + "MT." + fieldOrderNo + " as ORDER_NO," + "MT." + fieldCreationTime + " as CREATION_TIME," +
            "MT." + fieldModificationAttributeTime + " as MOD_ATTRS_TIME," + "MT." + fieldModificationContentTime + " as MOD_CONTENT_TIME," + "MT." + fieldModificationUserId + " as MOD_USER_ID," +
            "MT." + fieldAttributesB64 + " as ATTRS_B64," + "MT." + fieldApplicationTime + " as APP_TIME," + "MT." + fieldApplicationId + " as APP_ID," + "MT." + fieldSessionId+ " as SESSION_ID,"+
            " MT." + fieldReplId + " as REPL_ID," + "MT." + fieldReplNodeId + " as REPL_NODE_ID";

    private static final String nodeRecordSqlAllFieldsMT= nodeRecordSqlAttributeFieldsMT + ",MT." + fieldRawContent + " as " + fieldRawContent +",MT." + fieldDslContent + " as " + fieldDslContent;

    /**
     * Join-ready form of selectNodeSql: full row with RAW_CONTENT and DSL_CONTENT, every column
     * MT-qualified and aliased to its bare name.
     */
    private static final String selectNodeSqlMT		= "select " + nodeRecordSqlAttributeFieldsMT + ",MT." + fieldRawContent + " as " + fieldRawContent  +",MT." + fieldDslContent + " as " + fieldDslContent + " from " + mtdTreeTableName + " MT";
    /**
     * Touches only MOD_ATTRS_TIME; updateNodes runs it for each entry of arg.modifiedParents.
     */
    private static final String updateNodeAttrTimeSql	= "update " + mtdTreeTableName + " set " + fieldModificationAttributeTime + "=? where " + fieldId + "=?";
    /**
     * Writes CNT_ATTR_B64 only while the row's content time still equals the bound one. The fourth
     * placeholder gets the same time as a number, so with a time of 0 the equality test cannot
     * match a null column but ?=0 holds and the is-null branch does.
     */
    private static final String createContentAttrSql= "update " + mtdTreeTableName + " set " + fieldContentAttrB64 + "=? where " + fieldId + "=? and (" + fieldModificationContentTime + "=? or (?=0 and " + fieldModificationContentTime + " is null))";

    //-----------------------------------------------------------
    //              Данные
    //-----------------------------------------------------------

    private double 			id;					/** идентификатор */
    private double 			parentId;			/** идентификатор родителя */
    private int 			type;				/** тип */
    private String 			name;				/** имя */
    private String 			identName;			/** идентификационное имя */
    private String			description;		/** описание */
    private double 			ownerId;			/** идентификатор владельца */
    private int 			orderNo;			/** порядок */
    /**
     * Times in an instance are what createNode stored: the column's milliseconds passed through
     * DateTime.fromUnixTime, or the default 0 when the column is null.
     */
    private double 			creationTime;		/** время создания */
    private double 			modificationAttributeTime;/** время модификации атрибута */
    private double 			modificationContentTime;	/** время модификации контента */
    private double 			modificationUserId;	/** идентификатор того кто модифицировал */
    /**
     * Bytes decoded from the ATTRS_B64 text; newAttributeReader parses them as tagged data.
     */
    private byte[] 			attributesContent;  /** доп св- ва*/
    private double 			applicationTime;	/** время присоединения к мета базе */
    private double 			applicationId;		/** идентификатор присоединения к мета базе */
    private double 			sessionId;
    /**
     * Bytes of RAW_CONTENT as fetched by createNode; newContentReader parses them as tagged data.
     */
    private byte[] 			content;			/** контент (бинарный) */
    private String			dslContent;			/** контент (текстовый; язык DSL) */
    private double          replId;             /** идентификатор постановки на репликацию (если был реплицирован извне) */
    private double 		    replNodeId;         /** Id узла в БД-источнике при репликации */

    private static final String WHERE = " where";
    private static final String AND = " AND";

    //---------------------------------------
    //            Методы
    //---------------------------------------

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public double getParentId() {
        return parentId;
    }

    public void setParentId(double parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentName() {
        return identName;
    }

    public void setIdentName(String identName) {
        this.identName = identName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(double ownerId) {
        this.ownerId = ownerId;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public double getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(double creationTime) {
        this.creationTime = creationTime;
    }

    public double getModificationAttributeTime() {
        return modificationAttributeTime;
    }

    public void setModificationAttributeTime(double modificationAttributeTime) {
        this.modificationAttributeTime = modificationAttributeTime;
    }

    public double getModificationContentTime() {
        return modificationContentTime;
    }

    public void setModificationContentTime(double modificationContentTime) {
        this.modificationContentTime = modificationContentTime;
    }

    public double getModificationUserId() {
        return modificationUserId;
    }

    public void setModificationUserId(double modificationUserId) {
        this.modificationUserId = modificationUserId;
    }

    public byte[] getAttributesContent() {
        return attributesContent;
    }

    public void setAttributesContent(byte[] attributesContent) {
        this.attributesContent = attributesContent;
    }

    public double getApplicationTime() {
        return applicationTime;
    }

    public void setApplicationTime(double applicationTime) {
        this.applicationTime = applicationTime;
    }

    public double getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(double applicationId) {
        this.applicationId = applicationId;
    }

    public double getSessionId() {
        return sessionId;
    }

    public void setSessionId(double sessionId) {
        this.sessionId = sessionId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getDslContent() {
        return dslContent;
    }

    public void setDslContent(String dslContent) {
        this.dslContent = dslContent;
    }

    public double getReplId() {
        return replId;
    }

    public void setReplId(double replId) {
        this.replId = replId;
    }

    public double getReplNodeId() {
        return replNodeId;
    }

    public void setReplNodeId(double replNodeId) {
        this.replNodeId = replNodeId;
    }

    //Модель сообщения истории события
    public static class NodeHistoryEntry {
        /**
         * id is the log row's own key and nodeId the node it describes. getNodeHistory fills every
         * field from one log row.
         */
        public double 		id;
        public double 		nodeId;
        public double 		parentId;				//Идентификатор родительского узла
        public Timestamp	date;					//Время операции
        public double 		user;					//Автор операции
        public int 		    operation;				//Операция
        public int 		    nodeType;				//Тип узла
        /**
         * getNodeHistory sets this to GetNodeContent.Kind Text when DSL_CONTENT is non-null, and
         * Binary otherwise.
         */
        public int          nodeContentKind;        //Вид содержимого (binary, text)
        public String 		nodeName;				//Наименование
        public String 		comment;				//Комментарий к операции
        /**
         * getNodeHistory presets this and modUserId to -1 before reading, so -1 means the column
         * was null.
         */
        public double       replId;                 //Идентификатор постановки на репликацию (если был реплицирован извне)
        public double       modUserId;              //кто модифицировал
        public Timestamp    modContentTime;         //время модификации контента
        public byte[]       acl;                    //acl узла (если операция связана с установкой acl)
        /**
         * Length of RAW_CONTENT, replaced by the length of DSL_CONTENT whenever that one is
         * non-null and non-zero.
         */
        public int 		    blobSize;				//размер блоба узла
    }

    /**
     * One node to revert in revokeReplica, keyed by nodeId so the DoubleHash holds a single entry
     * per node; the first entry added for a node is the one kept.
     */
    private static class RevokeReplicaParams implements DoubleHash.Entry {
        public double nodeId;   // ID узла, для которого нужно отменить изменения данной репликой
        public double fieldId;  // ID записи в истории изменений для отменяемой репликации
        public String comment;  // комментарий

        @Override
        public double key() {
            return nodeId;
        }
    }

    /**
     * Создает средство чтения содержимого узла метаданных
     * @return средство для чтения содержимого узла метаданных
     */
    public TaggedReader newContentReader(){
        // Returns null rather than an empty reader when no content was loaded, so callers must
        // check before reading.
        if(getContent() == null){
            return null;
        }
        return new TaggedReader(new ByteArrayInputStream(getContent()), getContent().length);
    }

    /**
     * Создает средство чтения дополнительных свойств узла метаданных
     * @return средство для чтения дополнительных свойств узла метаданных
     */
    public TaggedReader newAttributeReader(){
        // Same null rule as newContentReader, over the decoded attribute bytes.
        if(getAttributesContent() == null){
            return null;
        }
        return new TaggedReader(new ByteArrayInputStream(getAttributesContent()), getAttributesContent().length);
    }


    /**
     * Column positions resolved once per result set, so a loop over many rows can call
     * loadNodeRecord(rs, fidxs, nr) without a findColumn lookup for every field of every row.
     */
    public static class FieldsIndexes
    {
        private final int id;
        private final int parentId;
        private final int nodeType;
        private final int nodeName;
        private final int identName;
        private final int nodeDescription;
        private final int ownerId;
        private final int orderNo;
        private final int creationTime;
        private final int modificationAttributeTime;
        private final int modificationContentTime;
        private final int modificationUserId;
        private final int applicationTime;
        private final int applicationId;
        private final int sessionId;
        private final int attributesB64;
        private final int contentAttrB64;
        private final int replId;
        private final int replNodeId;

        /**
         * Looks up all nineteen attribute columns by name, CNT_ATTR_B64, APP_TIME and APP_ID
         * included, so the result set must contain each of them.
         */
        public FieldsIndexes(ResultSet rs) throws SQLException
        {
            id = 							rs.findColumn(fieldId);
            parentId = 						rs.findColumn(fieldParentId);
            nodeType = 						rs.findColumn(fieldNodeType);
            nodeName = 						rs.findColumn(fieldNodeName);
            identName = 					rs.findColumn(fieldIdentName);
            nodeDescription =				rs.findColumn(fieldNodeDescription);
            ownerId = 						rs.findColumn(fieldOwnerId);
            orderNo = 						rs.findColumn(fieldOrderNo);
            creationTime = 					rs.findColumn(fieldCreationTime);
            modificationAttributeTime = 	rs.findColumn(fieldModificationAttributeTime);
            modificationContentTime = 		rs.findColumn(fieldModificationContentTime);
            modificationUserId = 			rs.findColumn(fieldModificationUserId);
            applicationTime = 				rs.findColumn(fieldApplicationTime);
            applicationId = 				rs.findColumn(fieldApplicationId);
            sessionId = 					rs.findColumn(fieldSessionId);
            attributesB64 =					rs.findColumn(fieldAttributesB64);
            contentAttrB64  = 					rs.findColumn(fieldContentAttrB64);
            replId  = 						rs.findColumn(fieldReplId);
            replNodeId = 					rs.findColumn(fieldReplNodeId);
        }
    }

    /**
     * Fills nr from the current row. Times are kept as plain milliseconds from Timestamp.getTime
     * and set to 0 when null; the two replication ids are set only when non-null, so a null leaves
     * whatever nr already held.
     */
    public static void loadNodeRecord(ResultSet rs, FieldsIndexes fidxs, NodeRecord nr) throws SQLException
    {
        nr.setId(rs.getDouble(fidxs.id));
        nr.setParentId(rs.getDouble(fidxs.parentId));
        final int typeId = rs.getInt(fidxs.nodeType);
        nr.setType(typeId);
        nr.setName(rs.getString(fidxs.nodeName));
        nr.setIdentName(rs.getString(fidxs.identName));
        nr.setDescription(rs.getString(fidxs.nodeDescription));
        nr.setOwnerId(rs.getDouble(fidxs.ownerId));
        nr.setOrderNo(rs.getInt(fidxs.orderNo));
        // wasNull is read right after getTimestamp so it describes this column; t is tested too,
        // and either sign of null gives 0.
        Timestamp t=rs.getTimestamp(fidxs.creationTime);
        if (!rs.wasNull() && t!=null)
            nr.setCreationTime( t.getTime() );
        else
            nr.setCreationTime( 0 );
        t=rs.getTimestamp(fidxs.modificationAttributeTime);
        if (!rs.wasNull() && t!=null)
            nr.setModificationAttributeTime(t.getTime());
        else
            nr.setModificationAttributeTime(0);
        t=rs.getTimestamp(fidxs.modificationContentTime);
        if (!rs.wasNull() && t!=null)
            nr.setModificationContentTime(t.getTime());
        else
            nr.setModificationContentTime(0);
        nr.setModificationUserId(rs.getDouble(fidxs.modificationUserId));
        t=rs.getTimestamp(fidxs.applicationTime);
        if (!rs.wasNull() && t!=null)
            nr.setApplicationTime(t.getTime());
        else
            nr.setApplicationTime(0);
        nr.setApplicationId(rs.getDouble(fidxs.applicationId));
        nr.setSessionId(rs.getDouble(fidxs.sessionId));
        // Both attribute columns are Base64 text in the table and reach nr as decoded bytes.
        nr.setRawAttributes( Base64BinString.Decode(rs.getString(fidxs.attributesB64)) );
        nr.setContentAttr( Base64BinString.Decode(rs.getString(fidxs.contentAttrB64)) );
        final double replId = rs.getDouble(fidxs.replId);
        if (!rs.wasNull()) nr.setReplId(replId);
        double replNodeId = rs.getDouble(fidxs.replNodeId);
        if (!rs.wasNull()) nr.setReplNodeId(replNodeId);
    }

    /**
     * Resolves the column positions on every call; inside a loop over rows, build one
     * FieldsIndexes and use the three-argument form instead.
     */
    public static void loadNodeRecord(ResultSet rs, NodeRecord nr) throws SQLException
    {
        final FieldsIndexes fidxs = new FieldsIndexes(rs);
        loadNodeRecord(rs, fidxs, nr);
    }

    /**
     * Returns false when no row has this ID, leaving nr cleared. The query is the attribute-only
     * one, so no content columns are fetched.
     */
    public static boolean loadNodeRecord(SSContext ssctx, DatabaseConnection dbc, double id, NodeRecord nr) throws SQLException, InformException {
        // Cleared first so fields the row may leave unset, such as the replication ids when null,
        // do not keep values from an earlier node.
        nr.clear();
        final PreparedStatement prep = dbc.prepareStatement("loadNodeRecord", selectTheNodeAttributesSql);
        try {
            prep.setDouble(1, id);
            final ResultSet rs = prep.executeQuery(ssctx);
            try {
                // The finally blocks close the result and the statement even when true is returned
                // from inside the try.
                if (rs.next()) {
                    loadNodeRecord(rs, nr);
                    return true;
                }
            }
            finally {
                rs.close();
            }
        }
        finally {prep.close();}
        return false;
    }

    /**
     * Считывает из результирующего набора идентификатор, время создания и модификации узла
     * @param rs результирующий набор с узлом
     * @param nr запись с узлом для считывания
     */
    public static void loadNodeRecordTime(ResultSet rs, NodeRecord nr) throws SQLException
    {
        // Reads only ID and the three times; loadNodeRecordExceptTime reads the rest, and together
        // they cover what loadNodeRecord reads except the two replication ids.
        nr.setId(rs.getDouble(rs.findColumn(fieldId)));
        Timestamp t=rs.getTimestamp(rs.findColumn(fieldCreationTime));
        if (!rs.wasNull() && t!=null)
            nr.setCreationTime(t.getTime());
        else
            nr.setCreationTime(0);
        t=rs.getTimestamp(rs.findColumn(fieldModificationAttributeTime));
        if (!rs.wasNull() && t!=null)
            nr.setModificationAttributeTime(t.getTime());
        else
            nr.setModificationAttributeTime(0);
        t=rs.getTimestamp(rs.findColumn(fieldModificationContentTime));
        if (!rs.wasNull() && t!=null)
            nr.setModificationContentTime(t.getTime());
        else
            nr.setModificationContentTime(0);
    }

    /**
     * Считывает из результирующего набора все поля узла, кроме идентификатора, времени создания и модификации
     * @param rs результирующий набор с узлом
     * @param nr запись с узлом для считывания
     */
    public static void loadNodeRecordExceptTime(ResultSet rs, NodeRecord nr) throws SQLException
    {
        // Looks each column up by name on every call, so it works on any result that has these
        // columns, at the cost of one findColumn per field.
        nr.setParentId(rs.getDouble(rs.findColumn(fieldParentId)));
        final int typeId = rs.getInt(rs.findColumn(fieldNodeType));
        nr.setType(typeId);
        nr.setName(rs.getString(rs.findColumn(fieldNodeName)));
        nr.setIdentName(rs.getString(rs.findColumn(fieldIdentName)));
        nr.setDescription(rs.getString(rs.findColumn(fieldNodeDescription)));
        nr.setOwnerId(rs.getDouble(rs.findColumn(fieldOwnerId)));
        nr.setOrderNo(rs.getInt(rs.findColumn(fieldOrderNo)));
        nr.setModificationUserId(rs.getDouble(rs.findColumn(fieldModificationUserId)));
        Timestamp t = rs.getTimestamp(rs.findColumn(fieldApplicationTime));
        if (!rs.wasNull() && t != null)
            nr.setApplicationTime(t.getTime());
        else
            nr.setApplicationTime(0);
        nr.setApplicationId(rs.getDouble(rs.findColumn(fieldApplicationId)));
        nr.setSessionId(rs.getDouble(rs.findColumn(fieldSessionId)));
        nr.setRawAttributes(Base64BinString.Decode(rs.getString(rs.findColumn(fieldAttributesB64))));
        nr.setContentAttr(Base64BinString.Decode(rs.getString(rs.findColumn(fieldContentAttrB64))));
    }

    /**
     * Delegates with the fetch flag set to true.
     */
    public static MetadataNodeReader createNode(double id, ResultSet rs) throws SQLException, IOException {
        return createNode(id, rs, true);
    }

    /**
     * Builds a snapshot from the current row, which the caller must already have advanced to. The
     * id comes from the argument rather than from the ID column.
     */
    public static MetadataNodeReader createNode(double id, ResultSet rs, boolean fetch) throws SQLException, IOException {
        MetadataNodeReader result = 	new MetadataNodeReader();

        result.setId(id);
        result.setParentId(rs.getDouble(rs.findColumn(fieldParentId)));
        result.setType(rs.getInt(rs.findColumn(fieldNodeType)));
        result.setName(rs.getString(rs.findColumn(fieldNodeName)));
        result.setIdentName(rs.getString(rs.findColumn(fieldIdentName)));
        result.setDescription(rs.getString(rs.findColumn(fieldNodeDescription)));
        result.setOwnerId(rs.getDouble(rs.findColumn(fieldOwnerId)));
        result.setOrderNo(rs.getInt(rs.findColumn(fieldOrderNo)));

        // Unlike loadNodeRecord, time columns go through DateTime.fromUnixTime, and a null column
        // leaves the field at its default 0 instead of setting it.
        Timestamp t=rs.getTimestamp(rs.findColumn(fieldCreationTime));
        if(t != null){
            result.setCreationTime(DateTime.fromUnixTime(t.getTime()));
        }

        t=rs.getTimestamp(rs.findColumn(fieldModificationAttributeTime));
        if(t != null){
            result.setModificationAttributeTime(DateTime.fromUnixTime(t.getTime()));
        }

        t=rs.getTimestamp(rs.findColumn(fieldModificationContentTime));
        if(t != null){
            result.setModificationContentTime(DateTime.fromUnixTime(t.getTime()));
        }

        result.setModificationUserId(rs.getDouble(rs.findColumn(fieldModificationUserId)));

        // Attributes are stored decoded; the CNT_ATTR_B64 column is not read by this factory.
        String attrB64=rs.getString(rs.findColumn(fieldAttributesB64));

        result.setAttributesContent(Base64BinString.Decode(attrB64));

        t=rs.getTimestamp(rs.findColumn(fieldApplicationTime));
        if(t != null){
            result.setApplicationTime(DateTime.fromUnixTime(t.getTime()));
        }

        result.setApplicationId(rs.getDouble(rs.findColumn(fieldApplicationId)));

        result.setSessionId(rs.getDouble(rs.findColumn(fieldSessionId)));

        // Both content forms are read; rows written through NodeChanges.setContent or
        // setDslContent hold null in the other column.
        result.setContent(rs.getBlobBytes(rs.findColumn(fieldRawContent)));
        result.setDslContent(rs.getString(rs.findColumn(fieldDslContent)));

        result.setReplId(rs.getDouble(rs.findColumn(fieldReplId)));
        result.setReplNodeId(rs.getDouble(rs.findColumn(fieldReplNodeId)));

        return result;
    }

    /**
     * Takes the id from the row's ID column and delegates to the fetching form.
     */
    public static MetadataNodeReader createNode(ResultSet rs) throws SQLException, IOException {
        return createNode(rs.getDouble(rs.findColumn(fieldId)), rs);

    }

    /**
     * Takes the id from the row and wraps an IOException into an InformException, so callers
     * handle only InformException and SQLException.
     */
    public static MetadataNodeReader createNode(ResultSet rs, boolean fetch) throws SQLException, InformException {
        try {
            return createNode(rs.getDouble(rs.findColumn(fieldId)), rs, false);
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Returns true only when a row with nr's ID exists and differs from nr in at least one
     * compared column; a missing row also gives false.
     */
    public static boolean needReloadNode(SSContext ssctx, DatabaseConnection dbc, NodeRecord nr) throws InformException, SQLException {
        final PreparedStatement prep = dbc.prepareStatement("needReloadNode", needReloadNodeSql);
        try {
            prep.setDouble(1, nr.getId());
            prep.setDouble(2, nr.getParentId());
            prep.setString(3, nr.getName());
            prep.setString(4, nr.getIdentName());
            prep.setString(5, nr.getDescription());
            prep.setDouble(6, nr.getOwnerId());
            prep.setInt(7, nr.getOrderNo());
            // NodeRecord times are milliseconds and become Timestamps directly; a time of 0 is
            // sent as the epoch, not as NULL.
            prep.setTimestamp(8, new Timestamp(nr.getModificationAttributeTime()));
            prep.setTimestamp(9, new Timestamp(nr.getModificationContentTime()));
            prep.setDouble(10, nr.getModificationUserId());
            // The table keeps attributes as Base64 text, so nr's bytes are encoded before the
            // comparison.
            prep.setString(11, Base64BinString.Encode(nr.getRawAttributes()));
            prep.setDouble(12, nr.getApplicationId());
            prep.setDouble(13, nr.getSessionId());
            final ResultSet rs = prep.executeQuery(ssctx);
            try {
                // The query filters by ID, so one row at most can come back and next() alone gives
                // the answer.
                return rs.next();
            }
            finally {
                rs.close();
            }
        }
        finally {
            prep.close();
        }
    }

    /**
     * Returns the child ids in ORDER_NO, ID order, or the shared Empty.doubleArray when there are
     * none.
     */
    public static double[] getNodeChildrenIds(SSContext ssContext, DatabaseConnection connection, double id) throws InformException, SQLException {
        // The buffer grows in 32-slot steps and is trimmed at the end: 40 children fill 32 slots,
        // grow the array to 64 and are copied down to 40, while exactly 32 or 64 children need no
        // final copy.
        final int baseSize = 32;
        double[] result;

        PreparedStatement statement = connection.prepareStatement("getNodeChildrenIds", selectNodeChildrenIdsSql);

        statement.setDouble(1, id);

        try {
            ResultSet rs = statement.executeQuery(ssContext);

            try {
                result = new double[baseSize];
                int resultCount=0;

                while (rs.next()) {
                    if (resultCount >= result.length) {
                        result = Arrays.copyOf(result, result.length + baseSize);
                    }

                    double childId = rs.getDouble(1);
                    result[resultCount++]= childId;
                }

                if (resultCount == 0) {
                    result = Empty.doubleArray;
                }
                else if (resultCount == result.length) {
                    ; // ничего не надо
                }
                else {
                    result = Arrays.copyOf(result, resultCount);
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            statement.close();
        }

        return result;
    }

    /**
     * Full ordered attribute reload; the statement stays open inside the returned ClosableResult,
     * which the caller must close.
     */
    public static ClosableResult getReloadNodesResultSet(SSContext ssContext, DatabaseConnection connection) throws SQLException {
        final PreparedStatement prep = connection.prepareStatement("getReloadNodesResultSet", reloadNodeAttributesSql);
        return new ClosableResult(prep, prep.executeQuery(ssContext));
    }

    /**
     * Возвращает результирующий набор узлов, у которых время создания или модификации больше указанного,
     * а applicationId не равен заданному
     *
     * @param ssContext контекст исполнения
     * @param connection соединение с БД метаданных
     * @param timeTo время синхронизации
     * @param currentApplicationId текущий applicationId
     * @return результирующий набор с обновленными узлами
     * @throws SQLException
     */
    public static ClosableResult getSyncNodesResultSet(SSContext ssContext, DatabaseConnection connection, Timestamp timeTo, double currentApplicationId) throws SQLException {
        // timeTo goes to all three time placeholders, so a node qualifies if it was created, had
        // attributes changed or had content changed after that moment. Rows whose APP_ID equals
        // currentApplicationId are left out; the write methods here stamp APP_ID with
        // Core.getApplicationId.
        final PreparedStatement prep = connection.prepareStatement("getSyncNodesResultSet", selectSyncNodeAttributesSql);
        prep.setTimestamp(1, timeTo);
        prep.setTimestamp(2, timeTo);
        prep.setTimestamp(3, timeTo);
        prep.setDouble(4, currentApplicationId);

        return new ClosableResult(prep, prep.executeQuery(ssContext));
    }

    /**
     * Возвращает результирущий набор с измененными время создания или/и модификации конкретного узла
     *
     * @param ssContext контекст исполнения
     * @param connection соединение с БД метаданных
     * @param timeTo время синхронизации
     * @param currentApplicationId текущий applicationId
     * @param nodeId id узла
     * @return результирующий набор с обновленным узлом
     * @throws SQLException
     */
    public static ClosableResult syncNodeResultSet(SSContext ssContext, double nodeId, DatabaseConnection connection, double timeTo, double currentApplicationId) throws SQLException {
        // Same filter as getSyncNodesResultSet for a single node, with the time given as a double
        // through setDateTime rather than as a Timestamp.
        final PreparedStatement prep = connection.prepareStatement("syncNodeResultSet", selectSyncNodeAttributesSqlForNode);
        prep.setDateTime(1, timeTo);
        prep.setDateTime(2, timeTo);
        prep.setDateTime(3, timeTo);
        prep.setDouble(4, currentApplicationId);
        prep.setDouble(5, nodeId);

        return new ClosableResult(prep, prep.executeQuery(ssContext));
    }

    /**
     * Возвращает результирущий набор с измененными время создания или/и модификации пользоватля
     *
     * @param ssContext контекст исполнения
     * @param connection соединение с БД метаданных
     * @param timeTo время синхронизации
     * @param currentApplicationId текущий applicationId
     * @param login имя узла пользователя
     * @return результирующий набор с обновленным узлом
     * @throws SQLException
     */
    public static ClosableResult syncUserResultSet(SSContext ssContext, String login, DatabaseConnection connection, double timeTo, double currentApplicationId) throws SQLException {
        // Same filter for the type-3 node whose NODE_NAME equals login, with the time again given
        // as a double.
        final PreparedStatement prep = connection.prepareStatement("syncUserResultSet", selectSyncNodeAttributesSqlForUser);
        prep.setDateTime(1, timeTo);
        prep.setDateTime(2, timeTo);
        prep.setDateTime(3, timeTo);
        prep.setDouble(4, currentApplicationId);
        prep.setString(5, login);

        return new ClosableResult(prep, prep.executeQuery(ssContext));
    }

    /**
     * Appends a test for one or many values: a count of 1 gives "=?" and a count of 3 gives " in (
     * ?,?,?)", the first separator being a space. paramCount must be at least 1, because 0 would
     * leave " in ()".
     */
    private static void appendEqualOrInToSql(StringBuilder sql, int paramCount)
    {
        if (paramCount == 1)
        {
            sql.append("=?");
        }
        else
        {
            sql.append(" in (");
            char separator = ' ';
            for (int i = 0; i < paramCount; ++i)
            {
                sql.append(separator).append('?');
                separator = ',';
            }
            sql.append(')');
        }
    }

    /**
     * Finds job nodes outside the trash, optionally limited to children of the given parent ids or
     * of parents whose IDENT_NAME is in parentIdents; when both lists are given, the two limits
     * are joined with OR.
     */
    public static ClosableResult getResultSetForJobs(SSContext ssctx, DatabaseConnection dbc, final double[] parents, final String[] parentIdents) throws SQLException, InformException
    {
        final StringBuilder sql = new StringBuilder();
        sql.append(selectNodeSqlMT);

        StringBuilder parentWhere = null;
        if (parentIdents != null && parentIdents.length != 0)
        {
            // The join to the parent row, aliased P, is added only when idents are given; the
            // column list is the MT-qualified one so the joined table adds no clashing names.
            sql.append(" left outer join ").append(mtdTreeTableName).append(" P on P.").append(fieldId).append("=MT.").append(fieldParentId);
            parentWhere = new StringBuilder();
            parentWhere.append("P.").append(fieldIdentName);
            appendEqualOrInToSql(parentWhere, parentIdents.length);
        }

        if (parents != null && parents.length != 0)
        {
            if (parentWhere == null)
            {
                parentWhere = new StringBuilder();
            }
            else
            {
                parentWhere.append(" or ");
            }
            parentWhere.append(" MT.").append(fieldParentId);
            appendEqualOrInToSql(parentWhere, parents.length);
        }

        // Example with idents {x} and parents {10, 20}: where ( P.IDENT_NAME=? or  MT.PARENT_ID in
        // ( ?,?)) and  MT.NODE_TYPE=? and MT.PARENT_ID!=?, bound as x, 10, 20, NodeType.JOB, 1.
        // With neither list only the type and trash tests remain.
        sql.append(" where ");
        if (parentWhere != null)
        {
            sql.append('(').append(parentWhere).append(") and ");
        }

        sql.append(" MT.").append(fieldNodeType).append("=?");
        sql.append(" and MT.").append(fieldParentId).append("!=?");

        final PreparedStatement prep = dbc.prepareStatement("getResultSetForJobs", sql.toString());
        int i = 0;

        // Values are bound in the order the WHERE text was built: idents, then parent ids, then
        // type and trash parent. A null array binds nothing and an empty one loops zero times,
        // matching the text that was left out for it.
        if (parentIdents != null)
        {
            for (final String ident : parentIdents)
            {
                prep.setString(++i, ident);
            }
        }

        if (parents != null)
        {
            for (final double parentId : parents)
            {
                prep.setDouble(++i, parentId);
            }
        }

        prep.setInt(++i, NodeType.JOB);

        prep.setDouble(++i, 1); // trash

        return new ClosableResult(prep, prep.executeQuery(ssctx));
    }

    /**
     * Запрашивает из Базы данных дерево метаданных, удовлетворяющее типам узлов заданым в nodeTypes
     * @param nodeTypes массив id типов
     * @param db соединение с БД
     * @param withTrash следует ли включать узлы из корзины в результирующий набор
     * @return результирущий набор содержащий дерево метаданных с заданными типами узлов
     * @throws InformException
     * @throws SQLException
     */
    public static ClosableResult getResultSetForTypedNode(SSContext ssContext, int[] nodeTypes, DatabaseConnection db, boolean withTrash) throws InformException, SQLException {
        // Returns null, not an empty result, when nodeTypes is empty, so callers must handle null.
        if (nodeTypes.length == 0) {
            return null;
        }

        StringBuilder sql = new StringBuilder();

        sql.append(selectNodeSql).append(" MT where");

        if (nodeTypes.length == 1)
            sql.append(" MT.").append(fieldNodeType).append("=?");
        else {
            sql.append(" MT.").append(fieldNodeType).append(" in (");

            char separator = ' ';

            for (int nodeType : nodeTypes) {
                sql.append(separator).append('?');
                separator = ',';
            }

            sql.append(')');
        }

        // Parent id 1 is excluded as the trash, the same value getResultSetForJobs binds; with
        // withTrash true both the test and its parameter are left out.
        if (!withTrash) {
            sql.append(" and MT.").append(fieldParentId).append("!=?");
        }

        PreparedStatement pstmt = db.prepareStatement("getResultSetForTypedNode", sql.toString());

        // Type ids are bound as doubles from position 1, so the optional trash parameter falls at
        // nodeTypes.length + 1.
        for (int i = 0; i < nodeTypes.length; i++) {
            pstmt.setDouble(i + 1, nodeTypes[i]);
        }

        if (!withTrash) {
            pstmt.setDouble(nodeTypes.length + 1, 1);
        }

        return new ClosableResult(pstmt, pstmt.executeQuery(ssContext));
    }

    /**
     * A parent id with the ids of its children, usable as a DoubleHash entry keyed by the parent.
     */
    public static class Children extends DoubleList implements DoubleHash.Entry
    {
        public final double id;

        /**
         * Starts with capacity 1; fillNodePathInfo creates one per distinct parent and adds
         * children to it.
         */
        public Children(double id) { super(1); this.id = id; }

        @Override
        public double key() { return id; }
    }

    /**
     * Reads every ID and PARENT_ID pair of the tree in one unordered query. nodeParents maps each
     * node to its parent, and parentChildren, when given, gets one Children per parent listing its
     * children in row order.
     */
    public static void fillNodePathInfo(SSContext ssctx, DoubleDoubleMap nodeParents, DoubleHash<Children> parentChildren, DatabaseConnection dbc) throws InformException, SQLException
    {
        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(", ").append(fieldParentId).append(" from ").append(mtdTreeTableName).append(" MT");

        final PreparedStatement prep = dbc.prepareStatement("fillNodePathInfo", sql.toString());
        try
        {
            final ResultSet rs = prep.executeQuery(ssctx);
            try
            {
                while (rs.next())
                {
                    final double nodeId = rs.getDouble(1);
                    final double parentId = rs.getDouble(2);

                    nodeParents.put(nodeId, parentId);

                    // parentChildren is optional; passing null builds only the child-to-parent
                    // map.
                    if (parentChildren != null)
                    {
                        Children children = parentChildren.get(parentId);
                        if (children == null)
                        {
                            children = new Children(parentId);
                            parentChildren.add(children);
                        }
                        children.add(nodeId);
                    }
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            prep.close();
        }
    }

    /**
     * Запрашивает из БД узлы метаданных с учетом условий поиска
     * в названии узла, идентификаторе узла, описании узла,
     * временной период и типы узла
     * @param smn входные условия запроса
     * @param db соединение с БД
     * @return результирущий набор с узлами, удовлетворяющим условиям поиска
     * @throws InformException
     * @throws SQLException
     */
    public static ClosableResult getResultSetForSearch(SSContext ssContext, SearchMetatreeNodeData smn, DatabaseConnection db) throws InformException, SQLException
    {
        // Budget of 1000 placeholders: each placeholder added below lowers it, and what is left
        // caps how many ids from the node slice go into this query.
        int parCount = 1000;
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(',').append(fieldParentId).append(',').append(fieldNodeName);
        // Attributes and RAW_CONTENT are selected only when content is wanted; otherwise the rows
        // carry only ID, PARENT_ID and NODE_NAME.
        if (smn.isNeedContent()) {
            // нужно содержимое
            sql.append(',').append(fieldAttributesB64).append(',').append(fieldRawContent);
        }

        sql.append(" from ").append(mtdTreeTableName).append(" MT");

        // Joins the next condition: " where" before the first one and " AND" once any condition
        // has been appended.
        String andLiteral = " where";
        // формируем условие по названию узла
        if (smn.isHasName()) {
            // Strict mode tests equality against name, ident name and description; otherwise each
            // column is upper-cased and matched with LIKE against the bound pattern, which is the
            // name wrapped in percent signs.
            if (smn.isStrict()) {
                sql.append(andLiteral).append('(').append(" MT.").append(fieldNodeName).append(" = ?");
                --parCount;
                sql.append(" or ").append(" MT.").append(fieldIdentName).append(" = ?");
                --parCount;
                sql.append(" or ").append(" MT.").append(fieldNodeDescription).append(" = ?");
                --parCount;
                sql.append(')');
                andLiteral = " AND";
            }
            else {
                sql.append(andLiteral).append('(').append(" UPPER(MT.").append(fieldNodeName).append(") LIKE ?");
                --parCount;
                sql.append(" or ").append(" UPPER(MT.").append(fieldIdentName).append(") LIKE ?");
                --parCount;
                sql.append(" or ").append(" UPPER(MT.").append(fieldNodeDescription).append(") LIKE ?");
                --parCount;
                sql.append(')');
                andLiteral = " AND";
            }
        }
        // формируем условие по типу узла
        if (smn.isHasTypes()) {
            sql.append(andLiteral).append(" MT.").append(fieldNodeType);
            if (smn.getNodeTypes().length == 1) {
                sql.append("=?");
                --parCount;
            }
            else {
                sql.append(" in (");
                char s = ' ';

                for (int i3 = 0; i3 < smn.getNodeTypes().length; i3++) {
                    sql.append(s).append('?');
                    s = ',';
                    --parCount;
                }

                sql.append(')');
            }
            andLiteral = " AND";
        }
        // формируем условие по времени
        if (smn.getDateMask() != 0) {
            // Each selected time kind adds a range group, the groups joined by OR: mask bit 1 for
            // creation, 4 for attribute change, 2 for content change. With mask 5 and both bounds
            // the text is AND ((MT.CREATION_TIME>=?AND MT.CREATION_TIME<=?) OR
            // (MT.MOD_ATTRS_TIME>=?AND MT.MOD_ATTRS_TIME<=?)).
            sql.append(andLiteral).append(" (");
            boolean needOr = false;

            // время создания
            if ((smn.getDateMask() & 1) != 0) {
                sql.append("(");
                if (smn.isHasBeginCreationTime()) {
                    sql.append("MT.").append(fieldCreationTime).append(">=?");
                    --parCount;
                }
                if (smn.isHasEndCreationTime()) {
                    if (smn.isHasBeginCreationTime()) {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldCreationTime).append("<=?");
                    --parCount;
                }
                sql.append(")");
                needOr = true;
            }
            // время модификации свойств
            if ((smn.getDateMask() & 4) != 0) {
                if (needOr) {
                    sql.append(" OR ");
                }
                sql.append("(");
                if (smn.isHasBeginAttrTime()) {
                    sql.append("MT.").append(fieldModificationAttributeTime).append(">=?");
                    --parCount;
                }
                if (smn.isHasEndAttrTime()) {
                    if (smn.isHasBeginAttrTime()) {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldModificationAttributeTime).append("<=?");
                    --parCount;
                }
                sql.append(")");
                needOr = true;
            }
            // время модификации контента
            if ((smn.getDateMask() & 2) != 0) {
                if (needOr) {
                    sql.append(" OR ");
                }
                sql.append("(");
                if (smn.isHasBeginModifyTime()) {
                    sql.append("MT.").append(fieldModificationContentTime).append(">=?");
                    --parCount;
                }
                if (smn.isHasEndModifyTime()) {
                    if (smn.isHasBeginModifyTime()) {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldModificationContentTime).append("<=?");
                    --parCount;
                }
                sql.append(")");
            }
            sql.append(")");
            andLiteral = " AND";
        }
        // формируем условие по списку id-шников узлов
        int start = 0;
        // start and cnt are kept for the binding step, which must bind exactly cnt ids beginning
        // at start.
        int cnt = 0;
        if (smn.getNodeSlice() != null && smn.sliceCount() > 0) {
            sql.append(andLiteral).append(" MT.").append(fieldId).append(" in (");
            char s = ' ';
            // The unprocessed ids are the last sliceCount entries of the slice: size 2500 with
            // sliceCount 1500 gives start 1000. After a non-strict name test (3 placeholders) and
            // two types (2), the budget is 995, so at most 995 ids go into this query.
            start = smn.getNodeSlice().size() - smn.sliceCount();

            for (int i3 = start; i3 < smn.getNodeSlice().size() &&
                    cnt < parCount; i3++) {
                sql.append(s).append('?');
                s = ',';
                cnt++;
            }

            sql.append(')');
            andLiteral = " AND";
        }

        // Rows come back grouped by parent and, within a parent, in order number.
        sql.append(" order by ").append(fieldParentId).append(",").append(fieldOrderNo);

        // подготавливаем выражение
        PreparedStatement pstmt = db.prepareStatement("getResultSetForSearch", sql.toString(), FetchHint.BLOBS);

        // теперь записываем значения параметров
        int par = 0;

        // Binding follows the same order as the clauses: name values, node types, date bounds,
        // then slice ids.
        if (smn.isHasName()) {
            if (smn.isStrict()) {
                pstmt.setString(++par, smn.getName());
                pstmt.setString(++par, smn.getName());
                pstmt.setString(++par, smn.getName());
            }
            else {
                pstmt.setString(++par, "%" + smn.getName() + "%");
                pstmt.setString(++par, "%" + smn.getName() + "%");
                pstmt.setString(++par, "%" + smn.getName() + "%");
            }
        }

        if (smn.isHasTypes()) {
            for (int i3 = 0; i3 < smn.getNodeTypes().length; i3++) {
                pstmt.setDouble(++par, smn.getNodeTypes()[i3]);
            }
        }

        // Each date bound is bound by its isHasBegin or isHasEnd flag; every begin uses
        // getBeginDate and every end getEndDate, so all time kinds share one date range.
        if (smn.isHasBeginCreationTime()) {
            pstmt.setDateTime(++par, smn.getBeginDate());
        }

        if (smn.isHasEndCreationTime()) {
            pstmt.setDateTime(++par, smn.getEndDate());
        }

        if (smn.isHasBeginAttrTime()) {
            pstmt.setDateTime(++par, smn.getBeginDate());
        }

        if (smn.isHasEndAttrTime()) {
            pstmt.setDateTime(++par, smn.getEndDate());
        }

        if (smn.isHasBeginModifyTime()) {
            pstmt.setDateTime(++par, smn.getBeginDate());
        }

        if (smn.isHasEndModifyTime()) {
            pstmt.setDateTime(++par, smn.getEndDate());
        }

        // Binds the same cnt ids counted while building the IN list, starting at the same index,
        // then passes cnt to smn.processSlices.
        if (smn.getNodeSlice() != null && smn.sliceCount() > 0 && cnt > 0) {
            for (int i3 = 0; i3 < cnt; i3++) {
                pstmt.setDouble(++par, smn.getNodeSlice().get(start++));
            }
            smn.processSlices(cnt);
        }

        // теперь выполняем запрос
        return new ClosableResult(pstmt, pstmt.executeQuery(ssContext));
    }

    /**
     * Delegates with the fetch flag set to true.
     */
    public static MetadataNodeReader createNode(SSContext ssCtx, double id, DatabaseConnection db) throws InformException {
        return createNode(ssCtx, id, db, true);
    }

    /**
     * Returns null when the node is absent and also when reading fails: SQL and IO errors are
     * logged, not thrown.
     */
    public static MetadataNodeReader createNode(SSContext ssCtx, double id, DatabaseConnection db, boolean fetch) throws InformException {
        MetadataNodeReader result = null;

        try {
            // getResultSetForNode is called in its fetching form, so the result is already on the
            // row and createNode reads it directly.
            ClosableResult rs = getResultSetForNode(ssCtx, id, db);

            if (rs == null) return null;

            try {
                result = createNode(id, rs.getResultSet(), fetch);
            }
            finally {
                rs.close();
            }
        }
        catch (IOException | SQLException e) {
            Core.logger.error("Ошибка получения узла метаданных", e);
        }

        return result;
    }

    /**
     * historyId 0 reads the live tree row by nodeId; any other value reads that log row by its own
     * ID and ignores nodeId. Either way the result comes back positioned on its row, or the method
     * returns null when there is none.
     */
    public static ClosableResult getHistoryEntryResultSet(SSContext ssctx, double nodeId, double historyId, DatabaseConnection dbc) throws InformException, SQLException {
        final PreparedStatement pstmt;
        final String sql;
        // The log branch aliases NODE_ID as ID and selects APP_ID, APP_TIME and CNT_ATTR_B64 as
        // null, so both branches return the same column names and the same name-based readers,
        // such as createNode and FieldsIndexes, work on either.
        if(historyId == 0)
            sql = selectNodeEntrySql;
        else
            sql= "select NODE_ID as ID" +
                ",PARENT_ID" +
                ",NODE_TYPE" +
                ",NODE_NAME" +
                ",IDENT_NAME" +
                ",NODE_DESCRIPTION" +
                ",OWNER_ID" +
                ",ORDER_NO" +
                ",CREATION_TIME" +
                ",MOD_ATTRS_TIME" +
                ",MOD_CONTENT_TIME" +
                ",MOD_USER_ID" +
                ",ATTRS_B64" +
                ",REPL_ID" +
                ",REPL_NODE_ID" +
                ",SESSION_ID" +
                ",RAW_CONTENT" +
                ",DSL_CONTENT" +
                ", null as APP_ID" +
                ", null as APP_TIME" +
                ", null as CNT_ATTR_B64" +
                " from " + mtdTreeLogTableName + " H where H.ID=?";

        pstmt = dbc.prepareStatement("getHistoryEntryResultSet", sql);
        if(historyId == 0)
            pstmt.setDouble(1, nodeId);
        else
            pstmt.setDouble(1, historyId);

        ResultSet result = null;
        try
        {
            result = pstmt.executeQuery(ssctx);
            // Advancing here lets the caller read the row without calling next; an empty result is
            // closed at once and reported as null.
            if (!result.next())
            {
                result.close();
                result = null;
            }
        }
        catch (SQLException e)
        {
            // A failure while closing is only logged, so the SQLException being handled is the one
            // rethrown.
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Throwable t)
                {
                    Core.logger.error(null, t);
                }
            }
            result = null;
            throw e;
        }
        finally
        {
            // When a result is returned the statement stays open; the ClosableResult built below
            // carries both and is the caller's to close.
            if (result == null) pstmt.close();
        }

        if (result == null) return null;
        return new ClosableResult(pstmt, result);
    }

    /**
     * Fetching form: the result comes back on its row, or null when the ID is absent.
     */
    public static ClosableResult getResultSetForNode(SSContext ssCtx, double id, DatabaseConnection db) throws InformException, SQLException {
        return getResultSetForNode(ssCtx, id, db, true);
    }

    /**
     * Проверяет, что время модификации контента узла в таблице совпадает (с точностью до секунды) с переданным;
     * иначе выбрасывается исключение о том, что узел уже записан другим пользователем.
     * Вызывать перед накладыванием блокировок на таблицы данных содержимого узла
     */
    public static void lockContentBarrier(SSContext ssctx, double id, long contentTime, DatabaseConnection dbc) throws SQLException
    {
        // A contentTime of 0 means there is nothing to check, and the method returns without
        // reading or locking the row.
        if (contentTime == 0)
            return;

        // The database capabilities supply the row-locking clause that addSelectForUpdate appends
        // to this SELECT.
        final DatabaseCaps dbcaps = dbc.getDescriptor().getDatabaseType().caps();

        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldModificationContentTime).append(',').append(fieldNodeName).append(" from ").append(mtdTreeTableName).append(" where ").append(fieldId).append("=?");
        dbcaps.addSelectForUpdate(sql);

        final PreparedStatement prep = dbc.prepareStatement("lockContentBarrier", sql.toString());
        try
        {
            prep.setDouble(1, id);
            final ResultSet rs = prep.executeQuery(ssctx);
            try
            {
                // A missing node is reported through MtdEngine.throwError with the text "не
                // найден".
                if (!rs.next())
                    MtdEngine.throwError(id, "не найден");

                final Timestamp t = rs.getTimestamp(1);
                long stamp = t == null ? 0 : t.getTime();
                // Both stamps are cut to whole seconds before comparing, so differences inside one
                // second pass: 5999 ms and 5001 ms both give 5. A null stored time counts as 0,
                // which fails against any contentTime of 1000 ms or more.
                stamp /= 1000;
                contentTime /= 1000;
                if (stamp != contentTime)
                {
                    String name = rs.getString(2);
                    if (name == null) name = "";
                    throw new InformException("Узел \"" + name + "\" [" + NumberConverter.doubleToString(id) + "] уже записан другим пользователем");
                }
            }
            finally {rs.close();}
        }
        finally {prep.close();}
    }

    /**
     * With fetch false the result is returned without advancing, even when it is empty, and the
     * caller must call next itself; with fetch true it is advanced, and null is returned for a
     * missing row.
     */
    public static ClosableResult getResultSetForNode(SSContext ssCtx, double id, DatabaseConnection db, boolean fetch) throws InformException, SQLException {
        // The condition uses a bare ID because selectNodeSql gives the table no alias.
        PreparedStatement pstmt = db.prepareStatement("getResultSetForNode", selectNodeSql + " where ID=?");
        pstmt.setDouble(1, id);
        ResultSet result = null;

        try {
            result = pstmt.executeQuery(ssCtx);

            if (fetch && !result.next()) {
                result.close();
                result = null;
            }
        }
        catch (SQLException e) {
            result = null;
            throw e;
        }
        finally {
            // The statement is closed here only when nothing is returned; otherwise it travels
            // inside the ClosableResult.
            if (result==null) pstmt.close();
        }

        if (result==null) return null;

        return new ClosableResult(pstmt, result);
    }
    /**
     * Возвращает Id типа узла по его id
     * @param nodeId id узла
     * @param dataHost среда скрипта
     * @return id типа узла
     * @throws InformException
     * @throws SQLException
     * @throws InterruptedException
     */
    public static int getNodeTypeId(SSContext ssContext, double nodeId, SSDataHost dataHost) throws InformException, SQLException, InterruptedException {
        // Returns 0 both when the node is absent and when the query fails, the failure being
        // logged. The connection comes from the data host's database manager.
        DatabaseConnection db = dataHost.getDatabaseManager().getConnection(2.0, "MetadataNodeReader::getNodeTypeId");
        PreparedStatement prep = db.prepareStatement("getNodeTypeId", "select NODE_TYPE from " + mtdTreeTableName + " where ID=?");
        prep.setDouble(1, nodeId);

        try {
            // dataHost.idle() is called before the query and again after it returns, around the
            // database wait.
            dataHost.idle();
            ResultSet rs = null;
            try {
                try {
                    rs = prep.executeQuery(ssContext);
                }
                catch (SQLException ex) {
                    Core.logger.error(null, ex);
                    return 0;
                }

                dataHost.idle();

                if (!rs.next()) {
                    return 0;
                }

                return rs.getInt(1);
            }
            finally {
                if (rs != null) rs.close();
            }
        }
        finally {
            prep.close();
        }
    }

    /**
     * Возвращает id узла, на который ссылается данный узел, или 0, если ссылки нет
     * @param attributes атрибуты узла
     * @return id узла, на который ссылается данный узел, или 0, если ссылки нет
     * @throws IOException
     * @throws TaggedReaderException
     */
    public static double extractRefNode(byte[] attributes) throws IOException, TaggedReaderException {
        // Walks the tags in order and returns the double of the first tag 24, or 0 once getNextTag
        // reports the end with 0. attributes must not be null, since its length is read before any
        // tag.
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(attributes), attributes.length);

        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case 24: // ссылка на узел
                    return in.getDouble();
            }
        }

        return 0;
    }

    /**
     * Handles one batch: takes up to 1000 ids from the shared iterator, asks which of them exist
     * in the tree and appends those to validNodes. The iterator's position is the state shared
     * with the public overload, which calls this until the iterator is used up.
     */
    private static void getValidNodes(
            SSContext ssctx,
            Iterator<inform.adt.collections.Cursor.Double> nodes,
            Connector metabase,
            DoubleList validNodes
    ) throws SQLException
    {
        if (!nodes.hasNext()) return;

        // 1000 ids per IN list: 2500 ids run as three queries of 1000, 1000 and 500.
        final int maxExptInList = 1000;

        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(" from ").append(mtdTreeTableName).append(" where ").append(fieldId).append(" in(");

        final double[] ids = new double[maxExptInList];
        int count = 0;
        char comma = ' ';
        while (count < maxExptInList && nodes.hasNext())
        {
            sql.append(comma).append('?');
            comma = ',';
            final double id = nodes.next().value;
            ids[count] = id;
            ++count;
        }
        sql.append(')');

        // подготавливаем выражение
        PreparedStatement pstmt = metabase.connection().prepareStatement("getValidNodes", sql.toString());
        // теперь записываем значения параметров
        for (int i = count - 1; i >= 0; i--)
        {
            double id = ids[i];
            // Positive ids below 1.0e-222 are bound as -1; every other id is bound unchanged at
            // position i+1, so the reverse loop order does not change the placement.
            if (id > 0 && id < 1.0e-222) id = -1;
            pstmt.setDouble(i + 1, id);
        }
        // теперь выполняем запрос

        try
        {
            final ResultSet rs = pstmt.executeQuery(ssctx);
            try
            {
                while (rs.next())
                {
                    // Only ids that have a row come back, in the database's order; an input id
                    // without a row is simply absent from validNodes.
                    validNodes.add(rs.getDouble(1));
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            pstmt.close();
        }
    }

    /**
     * An empty set returns at once; otherwise batches of up to 1000 ids are checked until the
     * iterator is used up, all results going into the same validNodes.
     */
    public static void getValidNodes(
            SSContext ssctx,
            DoubleSet nodes,
            Connector metabase,
            DoubleList validNodes
    ) throws InformException, InterruptedException, SQLException
    {
        if (nodes.empty()) return;

        // делим на порции, иначе могут быть проблемы с длиной sql-запроса

        final Iterator<inform.adt.collections.Cursor.Double> iter = nodes.iterator();
        while (iter.hasNext())
        {
            getValidNodes(ssctx, iter, metabase, validNodes);
        }
    }

    /**
     * Id and NODE_TYPE of an existing node, as collected by getValidNodesFiltered.
     */
    public static class NodeAndType
    {
        public final double nodeId;
        public final int typeId;

        public NodeAndType(double nodeId, int typeId)
        {
            this.nodeId = nodeId;
            this.typeId = typeId;
        }
    }

    /**
     * Same batching as getValidNodes with one more filter: only rows whose NODE_TYPE is a set bit
     * of types come back, each as a NodeAndType.
     */
    private static void getValidNodesFiltered(
            final SSContext ssctx,
            final Iterator<inform.adt.collections.Cursor.Double> nodes,
            final BitSet types,
            final Connector metabase,
            Collection<NodeAndType> out
    ) throws InformException, InterruptedException, SQLException
    {
        if (!nodes.hasNext()) return;

        final int maxExptInList = 1000;

        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(", ").append(fieldNodeType).append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append(" in (");

        final double[] ids = new double[maxExptInList];
        int count = 0;
        char comma = ' ';
        while (count < maxExptInList && nodes.hasNext())
        {
            sql.append(comma).append('?');
            comma = ',';
            final double id = nodes.next().value;
            ids[count] = id;
            ++count;
        }
        sql.append(")");

        // One placeholder per set bit of types, walked from the highest bit down; the binding loop
        // below walks the same way, so text and values line up. types needs at least one set bit,
        // since none would leave "in ()".
        sql.append(" and ").append(fieldNodeType).append(" in (");
        comma = ' ';
        for (int t = types.length() - 1; t >= 0; t--)
        {
            if (types.get(t))
            {
                sql.append(comma).append('?');
                comma = ',';
            }
        }
        sql.append(")");


        // подготавливаем выражение
        final PreparedStatement pstmt = metabase.connection().prepareStatement("getValidNodesFiltered", sql.toString());
        // теперь записываем значения параметров
        for (int i = count - 1; i >= 0; i--)
        {
            pstmt.setDouble(i + 1, ids[i]);
        }
        for (int t = types.length() - 1; t >= 0; t--)
        {
            if (types.get(t))
            {
                // count already equals the number of id placeholders, so incrementing it first
                // puts the type values right after the ids: with 3 ids and bits {2, 5}, ids take
                // positions 1 to 3, then 5 goes to 4 and 2 to 5.
                ++count;
                pstmt.setInt(count, t);
            }
        }

        // теперь выполняем запрос
        try
        {
            final ResultSet rs = pstmt.executeQuery(ssctx);
            try
            {
                while (rs.next())
                {
                    out.add(new NodeAndType(rs.getDouble(1), rs.getInt(2)));
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            pstmt.close();
        }
    }

    /**
     * Runs the filtered batches until every id has been offered; out collects the NodeAndType rows
     * of all batches.
     */
    public static void getValidNodesFiltered(
            SSContext ssctx,
            DoubleSet nodes,
            final BitSet types,
            final Connector metabase,
            Collection<NodeAndType> out
    ) throws InformException, InterruptedException, SQLException
    {
        if (nodes.empty()) return;

        // делим на порции, иначе могут быть проблемы с длиной sql-запроса

        final Iterator<inform.adt.collections.Cursor.Double> iter = nodes.iterator();
        while (iter.hasNext())
        {
            getValidNodesFiltered(ssctx, iter, types, metabase, out);
        }
    }

    /**
     * Создание SQL запроса для истории
     * @param nodeId   Идентификатор узла
     * @param pinId    Идентификатор закрепленной записи
     * @param sDate    Начальная дата истории
     * @param eDate    Конечная дата истории
     * @param attr     Включать в историю узла изменения свойств
     * @param maxRec   Максимальное число записей
     * @param ops      Типы операций
     * @param nodeType Типы узлов
     * @param users    Пользователи
     * @return Передаваемая строка
     */
    private static String createHistorySQL(
            final double nodeId,
            final double pinId,
            Timestamp sDate,
            Timestamp eDate,
            boolean attr,
            int maxRec,
            Iterable<? extends inform.adt.collections.Cursor.Integer> ops,
            Iterable<? extends inform.adt.collections.Cursor.Integer> nodeType,
            Iterable<? extends inform.adt.collections.Cursor.Double> users)
    {
        // Builds the history SELECT with its conditions in this order: dates, operations, node
        // types, users, node, pinned record. getNodeHistory binds its values in the same order, so
        // the two methods must change together.
        StringBuilder sql = new StringBuilder();

        // where gets " and " only between conditions; the first condition gets a leading space
        // instead.
        StringBuilder where = new StringBuilder();
        final StringBuilder fields = new StringBuilder();

        //Определение диапазона дат
        if (sDate.getTime() > 0) {
            where.append(where.length() > 0 ? " and " : " ").append(" OP_TIME >= ?");
        }
        // Each end of the date range is optional: a time of 0 or less leaves it out, so two zero
        // times mean no date filter.
        if (eDate.getTime() > 0) {
            where.append(where.length() > 0 ? " and " : " ").append(" OP_TIME <= ?");
        }

        //Фильтр по операциям
        StringBuilder tmp = new StringBuilder();
        // Each filter iterable adds one placeholder per element and an empty one adds no
        // condition; only the count matters here, the values are bound by getNodeHistory.
        String delim = "";
        for(inform.adt.collections.Cursor.Integer c : ops) {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if(tmp.length() > 0) {
            where.append(where.length() > 0 ? " and " : " ").append(" OP_CODE in (").append(tmp.toString()).append(")");
        }

        //Типы узлов
        tmp = new StringBuilder();
        delim = "";
        for(inform.adt.collections.Cursor.Integer c : nodeType) {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if(tmp.length() > 0) {
            where.append(where.length() > 0 ? " and " : " ").append(" NODE_TYPE in (").append(tmp.toString()).append(")");
        }

        //Пользователи
        tmp = new StringBuilder();
        delim = "";
        for(inform.adt.collections.Cursor.Double c : users) {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if(tmp.length() > 0) {
            where.append(where.length() > 0 ? " and " : " ").append(" USER_ID in (").append(tmp.toString()).append(")");
        }

        //Конкретный узел
        if (nodeId != 0) {
            where.append(where.length() > 0 ? " and " : " ").append("NODE_ID = ?");
        }

        //Конкретная запись
        if (pinId != 0) {
            where.append(where.length() > 0 ? " and " : " ").append("ID = ?");
        }

        // The row-limit syntax and the blob length function depend on the metabase's database
        // type.
        final DatabaseCaps dbcaps = DatabaseType.getMetabaseType().caps();

        // The column order is fixed: ID, NODE_ID (qualified by the log table name), OP_TIME,
        // USER_ID, OP_CODE, NODE_TYPE, NODE_NAME, PARENT_ID, ENTRY_COMMENT, REPL_ID, MOD_USER_ID,
        // MOD_CONTENT_TIME, ATTRS_B64, DSL_CONTENT and two lengths; getNodeHistory reads them by
        // position in exactly this order.
        fields.append(" " + historyFieldId + ", " + mtdTreeLogTableName);
        fields.append(
                "." + historyFieldNodeId +
                ", " + fieldOpTime +
                ", " + fieldUserId +
                ", " + fieldOpCode +
                ", " + fieldNodeType +
                ", " + fieldNodeName +
                ", " + fieldParentId +
                ", " + historyFieldEntryComment +
                ", " + fieldReplId +
                ", " + fieldModificationUserId +
                ", " + fieldModificationContentTime +
                ", " + fieldAttributesB64
        );

        // The two length columns let the reader report content size without fetching RAW_CONTENT;
        // DSL_CONTENT is selected so that its null tells binary content from text.
        fields.append(
                ", " + fieldDslContent +
                ", " + dbcaps.blobLengthFunction + "(" + fieldRawContent + ")" +
                ", " + dbcaps.blobLengthFunction + "(" + fieldDslContent + ")"
        );

        sql.append(" select ");

        // The row limit is added in two parts, one right after select by fetchLimitBeginning and
        // one at the end by fetchLimitEnding, and only when maxRec is above 0.
        if ( maxRec > 0 )
            dbcaps.fetchLimitBeginning(maxRec, sql);

        // Across all nodes the rows are ordered by NODE_ID first, which keeps each node's rows
        // together, newest first; for one node only time, operation code and ID order them.
        if (nodeId == 0) {
            sql.append(fields).append(" from ").append(mtdTreeLogTableName).append(" where ");
            sql.append(where).append(" order by " + fieldNodeId + ", " + fieldOpTime + " desc, " + fieldOpCode + " desc, " + historyFieldId + " desc");
        } else {
            sql.append(" ").append(fields).append(" from ").append(mtdTreeLogTableName);
            sql.append(" where ").append(where).append(" order by " + fieldOpTime + " desc, " + fieldOpCode + " desc, " + historyFieldId + " desc");
        }

        if ( maxRec > 0 )
            sql = dbcaps.fetchLimitEnding(maxRec, sql);

        return sql.toString();
    }

    /**
     * Возвращает записи по истории изменения узлов дерева метаданных
     * @param nodeId           Идентификатор узла
     * @param startDate        Начальная дата истории
     * @param endDate          Конечная дата истории
     * @param includeAttrChange Включать в историю узла изменения свойств
     * @param maxRecords       Максимальное число записей
     * @param operations       Типы операций
     * @param nodeTypes        Типы узлов
     * @param users            Пользователи
     * @param isUsersView      Режим представления пользователей: пара [узел, пользователь] попадает в список один раз
     * @return список записей ArrayList<NodeHistoryEntry>
     */
    public ArrayList<NodeHistoryEntry> getNodeHistory(
            SSContext ssctx,
            double nodeId,
            Timestamp startDate,
            Timestamp endDate,
            boolean includeAttrChange,
            int maxRecords,
            Iterable<? extends inform.adt.collections.Cursor.Integer> operations,
            Iterable<? extends inform.adt.collections.Cursor.Integer> nodeTypes,
            Iterable<? extends inform.adt.collections.Cursor.Double> users,
            boolean isUsersView) throws IOException, SQLException, InformException 
    {
        // The metabase connection is opened privileged and closed in the outer finally, so nothing
        // stays open once the list is returned.
        final ArrayList<NodeHistoryEntry> r = new ArrayList<>();

        DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MetadataNodeReader::getNodeHistory");
        try {
            double pinId = 0; // идентификатор закрепленной записи
            final String sql = createHistorySQL(nodeId, pinId, startDate, endDate, includeAttrChange, maxRecords, operations, nodeTypes, users);

            final PreparedStatement pstmt = conn.prepareStatement("inform.agent.mtd.MetadataNodeReader.getNodeHistory()", sql);
            try {
                //Заполнение данных для запроса
                int index = 1;

                //Диапазон дат
                if (startDate.getTime() > 0) {
                    pstmt.setTimestamp(index++, startDate);
                }
                // Binding mirrors createHistorySQL: each date only when positive, then each
                // operation, node type and user value, then nodeId when non-zero.
                if (endDate.getTime() > 0) {
                    pstmt.setTimestamp(index++, endDate);
                }

                //Фильтр по операциям
                for(inform.adt.collections.Cursor.Integer c : operations) {
                    pstmt.setInt(index++, c.value);
                }

                //Типы узлов
                for(inform.adt.collections.Cursor.Integer c : nodeTypes) {
                    pstmt.setInt(index++, c.value);
                }

                //Пользователи
                for(inform.adt.collections.Cursor.Double c : users) {
                    pstmt.setDouble(index++, c.value);
                }

                //Конкретный узел
                if (nodeId != 0)
                    pstmt.setDouble(index++, nodeId);

                //Конкретная запись
                if (pinId != 0)
                    pstmt.setDouble(index++, pinId);

                //Обработка результата
                final ResultSet rs = pstmt.executeQuery(ssctx);
                try {
                    // maxRecords counts rows read, not entries kept: each fetched row lowers it,
                    // even one the collapsing below drops. With a limit of 10 and four rows
                    // collapsed, the list gets 6 entries; zero or less means no limit.
                    if (maxRecords <= 0) {
                        maxRecords = Integer.MAX_VALUE;
                    }

                    // Node and user of the last entry added, -1 before the first; used to collapse
                    // consecutive rows of the same node and user.
                    double prevNodeId = -1.0;
                    double prevUser = -1.0;

                    while (rs.next() && maxRecords-- > 0) {
                        int col = 1;
                        final NodeHistoryEntry entry = new NodeHistoryEntry();
                        // -1 stays when REPL_ID or MOD_USER_ID is null, since those values are
                        // copied only when wasNull is false.
                        entry.replId = -1;
                        entry.modUserId = -1;

                        // Columns are read by position in the order createHistorySQL selects them.
                        entry.id = rs.getDouble(col++);
                        entry.nodeId = rs.getDouble(col++);
                        entry.date = rs.getTimestamp(col++);
                        entry.user = rs.getDouble(col++);
                        entry.operation = rs.getInt(col++);
                        entry.nodeType = rs.getInt(col++);
                        entry.nodeName = rs.getString(col++);
                        entry.parentId = rs.getDouble(col++);
                        entry.comment = rs.getString(col++);
                        double tmp = rs.getDouble(col++);
                        if(!rs.wasNull())
                            entry.replId = tmp;
                        tmp = rs.getDouble(col++);
                        if(!rs.wasNull())
                            entry.modUserId = tmp;

                        entry.modContentTime = rs.getTimestamp(col++);


                        // The attributes are scanned for tag 2 and its raw value kept as acl; if
                        // the tag occurs more than once, the last one wins.
                        final byte[] attrs = Base64BinString.Decode(rs.getString(col++));
                        final String dsl = rs.getString(col++);
                        if (dsl == null)
                            entry.nodeContentKind = GetNodeContent.Kind.Binary.toInt();
                        else
                            entry.nodeContentKind = GetNodeContent.Kind.Text.toInt();

                        final ByteArrayInputStream is = new ByteArrayInputStream(attrs);
                        final TaggedReader reader = new TaggedReader(is, attrs.length);

                        while (reader.getNextTag() != 0) {
                            if (reader.getCurrentTag() == 2) // ACL
                                entry.acl = reader.getRaw();
                        }

                        // размер
                        entry.blobSize = rs.getInt(col++);

                        // col now points at the length of DSL_CONTENT; a non-null, non-zero value
                        // replaces the RAW_CONTENT length, so text content reports its text
                        // length.
                        int tmpInt = rs.getInt(col);
                        if (!rs.wasNull() && tmpInt != 0) {
                            entry.blobSize = tmpInt;
                        }

                        // в представлении пользователей повтор пары [узел, пользователь] добавляется,
                        // только если такой пары ещё нет в списке; перенос в корзину (parentId == 1, операция 2) добавляется всегда
                        if(isUsersView) {
                            // Users view across all nodes: a row with the same node and user as
                            // the last added entry, unless it is a move to the trash (parent
                            // TRASH_NODE_ID with operation 2), is added only if that pair is
                            // nowhere in the list yet.
                            if ((entry.nodeId == prevNodeId) && (nodeId == 0) && (entry.user == prevUser) && ((entry.parentId != CoreConsts.TRASH_NODE_ID) || (entry.operation != 2)))
                            {   // та же пара, что в предыдущей записи: проверим, есть ли она уже в списке
                                boolean f = true;
                                for(int ii=0; ii<r.size(); ++ii) {
                                    if((r.get(ii).nodeId == entry.nodeId) && (r.get(ii).user == entry.user)) {
                                        // уже была такая запись
                                        f = false;
                                        break;
                                    }
                                }
                                if(f) {
                                    r.add(entry);
                                    prevNodeId = entry.nodeId;
                                    prevUser = entry.user;
                                }
                            }
                            else   // не та пара [node, user], что в предыдущей, добавим
                            {
                                // A different pair, single-node mode or a trash move is added and
                                // becomes the new last pair.
                                r.add(entry);
                                prevNodeId = entry.nodeId;
                                prevUser = entry.user;
                            }
                        }
                        else {   // добавим, если пара [узел, пользователь] отличается от предыдущей или это перенос в корзину
                            // Default view: for a single node every row is kept; across all nodes
                            // consecutive rows with the same node and user collapse to the first,
                            // newest one, except trash moves, which are always kept. Rows (5,u1),
                            // (5,u1), (5,u2), (7,u1) give three entries.
                            if((entry.nodeId != prevNodeId) || (nodeId != 0) || (entry.user != prevUser) || ((entry.parentId == CoreConsts.TRASH_NODE_ID) && (entry.operation == 2))) {
                                r.add(entry);
                                prevNodeId = entry.nodeId;
                                prevUser = entry.user;
                            }
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            conn.close();
        }

        return r;
    }

    /**
     * Before a content change is written, compares the live row's MOD_CONTENT_TIME and MOD_USER_ID
     * with those of the newest history row with operation 1 or 4 for the node. When they differ,
     * or no such history row exists, it registers an operation with code 4 and the comment auto
     * recovery.
     */
    public static void checkHistoryPreviousEntry(SSContext ssContext, Node.ModifyNodeArg arg, Node node) throws SQLException {
        // Nothing is checked unless attribute bit 512 is set, the same bit updateNodes treats as
        // changed content.
        if(!node.isNodeAttrChanged(512))
            return;

        final Connector connector = arg.connector;
        final DatabaseConnection connection = connector.connection();

        // ищем в дереве узлов
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(fieldModificationContentTime).append(',');
        sql.append(fieldModificationUserId);
        sql.append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append("=?");

        // The defaults stand only when the node has no live row, and in that case the method
        // returns before looking at history.
        boolean existEntry = false;
        double modificationUserId = 0;
        Timestamp modificationContentTime = new Timestamp(0);
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try {
            statement.setDouble(1, node.getId());
            ResultSet resultSet = statement.executeQuery(ssContext);
            if (resultSet.next()) {
                modificationContentTime = resultSet.getTimestamp(1);
                modificationUserId = resultSet.getAsDouble(2);
                existEntry = true;
            }
        }
        finally {
            statement.close();
        }

        if (!existEntry)
            return;

        // ищем в истории
        sql = new StringBuilder();
        // The limit of 1 combined with the descending order returns only the newest matching log
        // row.
        DatabaseCaps dbcaps = DatabaseType.getMetabaseType().caps();

        sql.append("select ");
        dbcaps.fetchLimitBeginning(1, sql);
        sql.append(fieldModificationContentTime).append(',');
        sql.append(fieldModificationUserId);
        sql.append(" from ").append(mtdTreeLogTableName);
        sql.append(" where ").append(historyFieldNodeId).append("=?");
        sql.append(" and ").append(fieldOpCode).append(" in (?,?)");
        sql.append(" order by "+fieldOpTime+" desc, " + historyFieldId + " desc");
        sql = dbcaps.fetchLimitEnding(1, sql);

        existEntry = false;
        statement = connection.prepareStatement(sql.toString());
        try {
            statement.setDouble(1, node.getId());
            // Codes 1 and 4 are the ones registered by createNode and by updateNodes for content
            // changes.
            statement.setInt(2, 1);
            statement.setInt(3, 4);
            ResultSet resultSet = statement.executeQuery(ssContext);
            try {
                if (resultSet.next()) {
                    Timestamp timestamp = resultSet.getTimestamp(1);
                    // Here the times must be exactly equal, unlike lockContentBarrier, which
                    // compares whole seconds; both the time and the user must match for the
                    // history to count as current.
                    if(timestamp != null && modificationContentTime != null && modificationContentTime.equals(timestamp) && modificationUserId == resultSet.getAsDouble(2)) {
                        existEntry = true;
                    }
                }
            }
            finally {
                resultSet.close();
            }
        }
        finally {
            statement.close();
        }

        if (existEntry)
            return;

        MtdEngine.registerMtdOperation(ssContext, connection, node.getId(), arg.userId, arg.sessionId, "auto recovery", 4, true, node.getType());
    }

    /**
     * Обновляет в базе метаданных узлы, а также родительские узлы,
     * и при необходимости регистрирует операцию в истории.
     * При этом метод обеспечивает нормальную транзакционность.
     */
    public static void updateNodes(SSContext ssContext, Node.ModifyNodeArg arg) throws SQLException, InformException {
        // Обновляем узлы
        final Connector connector = arg.connector;
        // Per node: gather the attribute changes, add the content columns if content changed, then
        // outside read-only mode write one UPDATE guarded by the expected content time and
        // register the operation. Parent attribute times are updated next, everything is committed
        // once, and only after that commit are audit-setting changes journaled.
        final DatabaseConnection connection = connector.connection();

        for (Node node : arg.modifiedNodes) {
            final NodeChanges chgs = new NodeChanges();
            node.getNodeChanges(chgs);
            // Content is stored in one form only: DSL text sets RAW_CONTENT to null; otherwise
            // RAW_CONTENT gets the bytes, or is left as it is when they are null, and DSL_CONTENT
            // becomes null.
            if (node.isNodeAttrChanged(512)) {   // изменено содержимое узла
                final String dslContent = node.getModifiedDslContent();
                if (dslContent != null) { // если не пустой dsl, то rawContent не пишем
                    chgs.putNullBlob(fieldRawContent);
                    chgs.putString(fieldDslContent, dslContent);
                } else {
                    final byte[] cnt = node.getModifiedContent();
                    if(cnt != null) {
                        chgs.putBlob(fieldRawContent, node.getModifiedContent());
                    }
                    chgs.putNullString(fieldDslContent);
                }
            }

            if (!Ini.ReadonlyMode) {
                // A node with no changed columns is skipped entirely: no UPDATE and no history
                // record.
                if (chgs.isEmpty())
                    continue;

                // Application id and time are stamped on every write; getSyncNodesResultSet
                // filters rows by that APP_ID.
                chgs.setApplicationId(Core.getApplicationId());
                chgs.setApplicationTime(System.currentTimeMillis());

                // The replication ids come from the call: the in-memory node and the row both get
                // arg.replId.
                node.setReplId(arg.replId);
                chgs.setReplId(arg.replId);
                chgs.setReplNodeId(arg.replNodeId);
                // Runs before the UPDATE, so it still sees the content time and user the row had
                // before this write.
                checkHistoryPreviousEntry(ssContext, arg, node);

                // The SET list has one column=? per change in iterator order; applyTo binds values
                // in the same order and returns the next free index.
                StringBuilder sql = new StringBuilder();
                sql.append("update ").append(mtdTreeTableName).append(" set");
                char sep = ' ';
                final Iterator<NodeRecordChanges.Modification> itch = chgs.iterator();
                while (itch.hasNext()) {
                    final NodeRecordChanges.Modification modification = itch.next();
                    sql.append(sep).append(modification.field).append("=?");
                    sep = ',';
                }
                sql.append(" where ").append(fieldId).append("=?");
                // With a non-zero contentStamp the row is updated only while MOD_CONTENT_TIME
                // still equals it, so a concurrent content write leaves updateCount at 0.
                if (arg.contentStamp != 0)
                    sql.append(" and ").append(fieldModificationContentTime).append("=?");

                final PreparedStatement pstmt = connection.prepareStatement(sql.toString());
                int updateCount;

                try {
                    int par = chgs.applyTo(1, pstmt);
                    pstmt.setDouble(par++, node.getId());
                    if (arg.contentStamp != 0)
                        pstmt.setTimestamp(par, new Timestamp(arg.contentStamp));

                    updateCount = pstmt.executeUpdate(ssContext);
                }
                finally {
                    pstmt.close();
                }

                // Zero rows means the stamp no longer matches or the ID is gone. The current user
                // and time are read back only to build the error text, and a failure while reading
                // them is logged, not thrown.
                if (updateCount == 0) {
                    long existingStamp = 0;
                    double userId = 0;

                    sql = new StringBuilder();
                    sql.append("select MT.").append(fieldModificationUserId).append(", MT.").append(fieldModificationContentTime).append(" from ").append(mtdTreeTableName).append(" MT where MT." + fieldId +"=?");
                    final PreparedStatement pst = connection.prepareStatement(sql.toString());
                    try {
                        pst.setDouble(1, node.getId());
                        final ResultSet rs = pst.executeQuery(ssContext);

                        try {
                            if (rs.next()) {
                                userId = rs.getAsDouble(1);
                                if (rs.wasNull()) userId = 0;

                                Timestamp t = rs.getTimestamp(2);
                                if(t != null) {
                                    existingStamp = t.getTime();
                                }
                            }
                        }
                        finally {rs.close();}
                    }
                    catch (Throwable e) {
                        Core.logger.error(null, e);
                    }
                    finally {
                        pst.close();
                    }

                    // msg goes into the user-facing text with readable times; sb carries the raw
                    // stamps and the session id as exception detail.
                    final StringBuilder msg = new StringBuilder();
                    // подробности для сообщения об ошибке
                    msg.append("\n\nПользователь: ");
                    MtdEngine.appendUserNameForLog(msg, userId);
                    msg.append("\n").append("Время: ");
                    msg.append(DateTime.unixTimeToReadableString(existingStamp));
                    msg.append("\nПервоначальное время: ");
                    msg.append(DateTime.unixTimeToReadableString(arg.contentStamp));

                    final StringBuilder sb = new StringBuilder();
                    sb.append("\nПользователь: ");
                    MtdEngine.appendUserNameForLog(sb, userId);
                    sb.append("\n").append("existingStamp: ");
                    sb.append(existingStamp);
                    sb.append(" contentStamp: ");
                    sb.append(arg.contentStamp);
                    sb.append(" session: ");
                    sb.append(NumberConverter.doubleToString(arg.sessionId));

                    // With a stamp set, the failure is reported as a concurrent write; without one
                    // the WHERE tested only the ID, so zero rows means the node is absent.
                    if (arg.contentStamp != 0) {
                        throw new InformException("Узел \"" + node.getName() + "\" [" + NumberConverter.doubleToString(node.getId()) + "] уже записан другим пользователем" + msg.toString())
                                .detail(sb.toString())
                                .detail("Modified by ApplicationID " + NumberConverter.doubleToString(node.getApplicationId()) + ", SessionID " + NumberConverter.doubleToString(node.getSessionId()));
                    }

                    throw new InformException("Узел \"" + node.getName() + "\" [" + NumberConverter.doubleToString(node.getId()) + "] не найден в таблице дерева метаданных").detail(sb.toString());
                }

                // Change-mask bit 16 with no caller comment is recorded with the comment
                // "Сортировка узла".
                String comment = arg.auditComment;
                if (node.isNodeChangeMask(16) && Strings.isVoid(comment)) {
                    comment = "Сортировка узла";
                }

                // Code 4 is registered when content changed and 2 otherwise, with the content flag
                // passed along.
                MtdEngine.registerMtdOperation(ssContext, connection, node.getId(), arg.userId, arg.sessionId, comment, node.isNodeAttrChanged(512) ? 4 : 2, node.isNodeAttrChanged(512), node.getType());
            }
            else {
                // Read-only mode rejects any node but CONFIG; a CONFIG node ends the loop with
                // break, so neither it nor the nodes after it are written.
                if (node.getType() != NodeType.CONFIG)
                    throw new InformException("Агент запущен в режиме только для чтения!");
                break;
            }
        }

        // обновляем родительские узлы
        if (!Ini.ReadonlyMode && !arg.modifiedParents.empty()) {
            // Parent ids are sorted ascending before updating, and each one gets a fresh clock
            // reading.
            final double[] modpar = arg.modifiedParents.toArray();
            if (modpar.length > 1) Arrays.sort(modpar);

            PreparedStatement ps = null;
            try {
                for (double parentId : modpar)
                {
                    final long modificationTime = System.currentTimeMillis();
                    // A parent that is itself among the modified nodes gets no separate UPDATE,
                    // but its cached Node still receives the new attribute time.
                    if (arg.modifiedNodes.get(parentId) == null) {
                        if (ps == null) ps = connection.prepareStatement(updateNodeAttrTimeSql);
                        ps.setDateTime(1, DateTime.fromUnixTime(modificationTime));
                        ps.setDouble(2, parentId);
                        ps.executeUpdate(ssContext);
                    }
                    // MtdEngine.getNode may return null, in which case only the database row is
                    // changed.
                    final Node node = MtdEngine.getNode(parentId);
                    if (node != null) node.setModificationAttributeTime(modificationTime);
                }
            }
            finally {if (ps != null) ps.close();}
        }

        // The one commit of this method, covering node updates, history records and parent times.
        connector.commit();

        // регистрируем в журнале аудита изменение настройки аудита событий узла
        for (Node node : arg.modifiedNodes) {
            // Attribute bit 16384 triggers an EVENTS journal entry, code 1 when node auditing is
            // now on and 2 when off, but only if that journal is enabled.
            if (node.isNodeAttrChanged(16384)) {
                final AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
                if (journal.isEnabled()) {
                    AuditJournal.EventParams params = new AuditJournal.EventParams();
                    params.userId = arg.userId;
                    params.loginId = arg.sessionId;
                    params.startTime = params.stopTime = System.currentTimeMillis();
                    params.code = node.isAuditEvents() ? 1 : 2;
                    params.nodeId = node.getId();
                    journal.registrateEvent(ssContext, params);
                }
            }
        }
    }

    /**
     * Создает в базе метаданных запись узла по его свойствам и регистрирует операцию в истории.
     * При этом метод обеспечивает нормальную транзакционность.
     *
     * @param connector соединение с БД метаданных
     * @param node создаваемый узел
     * @param auditComment описание операции
     * @throws InformException
     * @throws SQLException
     */
    static void createNode(SSContext ssCtx, Connector connector, Node node, String auditComment) throws InformException, SQLException {
        // Inserts ID first and then every column of the node's creation changes, registers
        // operation 1 and commits on the connector's connection.
        final NodeChanges chgs = new NodeChanges();
        node.getCreationChanges(chgs);

        chgs.setApplicationId(Core.getApplicationId());
        chgs.setApplicationTime(System.currentTimeMillis());

        final StringBuilder fields = new StringBuilder();
        final StringBuilder values = new StringBuilder();

        fields.append(fieldId);
        values.append('?');

        final Iterator<NodeRecordChanges.Modification> itch = chgs.iterator();
        while (itch.hasNext()) {
            final NodeRecordChanges.Modification modification = itch.next();
            fields.append(',').append(modification.field);
            values.append(",?");
        }

        final StringBuilder sql = new StringBuilder();
        // With changes NODE_NAME and PARENT_ID the text is insert into MTD_TREE
        // (ID,NODE_NAME,PARENT_ID) VALUES (?,?,?); ID is bound at 1 and applyTo binds from 2.
        sql.append(createNodeSql).append(" (").append(fields.toString()).append(") VALUES (").append(values).append(')');

        DatabaseConnection connection = connector.connection();
        PreparedStatement pstmt = connection.prepareStatement(sql.toString());
        try {
            pstmt.setDouble(1, node.getId());
            chgs.applyTo(2, pstmt);
            pstmt.executeUpdate(ssCtx);
        }
        finally {
            pstmt.close();
        }

        // The history record takes its user and session from the node itself rather than from
        // separate arguments.
        MtdEngine.registerMtdOperation(ssCtx, connection, node.getId(), node.getModificationUserId(), node.getSessionId(), auditComment, 1, node.isNodeAttrChanged(512), node.getType());

        connection.commit();
    }

    /**
     *  Создаёт узел и регистрирует операцию, но без commit, так что обеспечить транзакционность операций остаётся вызывающей стороне.
     */
    public static void createNodeTransact(final SSContext ssCtx, final NodeChanges chgs, final double nodeId, final double userId, final double sessionId, final String auditComment, final int nodeType, DatabaseConnection connection) throws InformException, SQLException {
        // Unlike createNode, no ID column is added: the row gets an ID only if chgs contains one
        // through NodeChanges.setId, and nodeId is used only for the history record.
        chgs.setApplicationId(Core.getApplicationId());
        chgs.setApplicationTime(System.currentTimeMillis());

        final StringBuilder fields = new StringBuilder();
        final StringBuilder values = new StringBuilder();

        // The first column and placeholder get a space as separator and later ones a comma,
        // keeping both lists aligned.
        char separator = ' ';
        final Iterator<NodeRecordChanges.Modification> itch = chgs.iterator();
        while (itch.hasNext()) {
            final NodeRecordChanges.Modification modification = itch.next();
            fields.append(separator).append(modification.field);
            values.append(separator).append('?');
            separator = ',';
        }

        final StringBuilder sql = new StringBuilder();
        sql.append(createNodeSql).append(" (").append(fields.toString()).append(") VALUES (").append(values).append(')');

        final PreparedStatement pstmt = connection.prepareStatement(sql.toString());
        try {
            chgs.applyTo(1, pstmt);
            pstmt.executeUpdate(ssCtx);
        }
        finally {
            pstmt.close();
        }

        // The content flag for the history record comes from chgs.isContentChanged, which
        // setContent and setDslContent set.
        MtdEngine.registerMtdOperation(ssCtx, connection, nodeId, userId, sessionId, auditComment, 1, chgs.isContentChanged, nodeType);
    }

    /**
     * Updates by nodeId with no content-time guard and no commit, the caller owning the
     * transaction; code 4 is registered when content changed, 2 otherwise.
     */
    public static void updateNodeTransact(final SSContext ssCtx, final NodeChanges chgs, final double nodeId, final double userId, final double sessionId, final String auditComment, final int nodeType, final DatabaseConnection connection) throws InformException, SQLException {
        chgs.setApplicationId(Core.getApplicationId());
        chgs.setApplicationTime(System.currentTimeMillis());

        final StringBuilder sql = new StringBuilder();
        sql.append("update ").append(mtdTreeTableName).append(" set");
        char sep = ' ';
        final Iterator<NodeRecordChanges.Modification> itch = chgs.iterator();
        while (itch.hasNext()) {
            final NodeRecordChanges.Modification modification = itch.next();
            sql.append(sep).append(modification.field).append("=?");
            sep = ',';
        }
        sql.append(" where ").append(fieldId).append("=?");

        final PreparedStatement pstmt = connection.prepareStatement(sql.toString());
        try {
            // applyTo returns the next free index, which is where the ID for the WHERE goes.
            int par = chgs.applyTo(1, pstmt);
            pstmt.setDouble(par, nodeId);

            pstmt.executeUpdate(ssCtx);
        }
        finally {
            pstmt.close();
        }

        MtdEngine.registerMtdOperation(ssCtx, connection, nodeId, userId, sessionId, auditComment, chgs.isContentChanged ? 4 : 2, chgs.isContentChanged, nodeType);
    }

    /**
     * Переносит узлы в корзину без проверки, сохраняя в их атрибутах исходного родителя
     * и пользователя для последующего восстановления. Commit не выполняется.
     *
     * @param ssctx контекст выполнения
     * @param userId пользователь, выполняющий удаление
     * @param nodeIds массив id узлов для удаления
     * @param count количество узлов
     * @param connection соединение с БД метаданных
     * @param context контекст для пакетного выполнения обновлений
     * @throws SQLException
     * @throws IOException
     * @throws InformException
     */
    public static void rawDeleteNodesTransact(final SSContext ssctx, final double userId, final double[] nodeIds, final int count, final DatabaseConnection connection,
                                              final SSContext context) throws
            SQLException, IOException, InformException {
        // этот SQL нам нужен для выбора самого узла
        final StringBuilder selectSql = new StringBuilder();
        // Reads parent, attributes and ID of the first count ids in one query; nodeIds must hold
        // at least count entries and count must be at least 1.
        selectSql.append("select ").append(fieldParentId).append(',')
                .append(fieldAttributesB64).append(',')
                .append(fieldId)
                .append(" from ").append(mtdTreeTableName).append(" where ")
                .append(fieldId);

        if (count == 1) {
            selectSql.append("=?");
        }
        else {
            selectSql.append(" in (?");
            for (int i = 1; i < count; ++i)
                selectSql.append(",?");
            selectSql.append(')');
        }

        // Per-node UPDATE of parent and attributes, run as a batch with three parameters per row.
        final StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ")
                .append(mtdTreeTableName).append(" set ")
                .append(fieldParentId).append("=?,")
                .append(fieldAttributesB64).append("=?")
                .append(" where ")
                .append(fieldId).append("=?");

        final SqlCommandBatch cmd = new SqlCommandBatch();
        cmd.setSql(updateSql.toString(), 3);

        // теперь цикл обработки
        final PreparedStatement select = connection.prepareStatement(selectSql.toString());
        try {
            for (int i = 0; i < count; ++i)
                select.setDouble(i+1, nodeIds[i]);

            final ResultSet set = select.executeQuery(ssctx);
            try {
                // Rows come back in database order, not in nodeIds order; ids without a row are
                // skipped.
                while (set.next()) {
                    final double parentId = set.getDouble(1);
                    final byte[] attr = Base64BinString.Decode(set.getString(2));
                    final double nodeId = set.getDouble(3);

                    // дописываем в атрибуты данные для восстановления: исходного родителя и пользователя
                    final double[] undeleteInfo = new double[]{parentId, userId};
                    // The old attribute bytes are copied first, so the new tag 15, holding the
                    // original parent and the deleting user as little-endian doubles, follows
                    // them.
                    ByteArrayOutputStream newAttr = new ByteArrayOutputStream(attr.length+2+8+8);
                    newAttr.write(attr);
                    TaggedWriter out = new TaggedWriter(newAttr);
                    out.putRaw(15, LittleEndian.doubleArrayToBinary(undeleteInfo));
                    out.flush();

                    // addBatch starts a new parameter row; getParameters indexes are 0-based: 0
                    // parent, 1 attributes, 2 id.
                    cmd.addBatch(connection, context);
                    // Parent 1 is the trash parent, the same value getResultSetForJobs binds.
                    cmd.getParameters().setInteger(0, 1); // parentId

                    cmd.getParameters().setString(1, Base64BinString.Encode(newAttr.toByteArray())); // attrs
                    cmd.getParameters().setDouble(2, nodeId); // id
                }
            }
            finally {
                set.close();
            }
            // The batch runs once after all rows are read, using context rather than ssctx; no
            // commit follows.
            cmd.execute(connection, context);
        }
        finally {
            select.close();
        }
    }


    /**
     * Присутствует ли узел в БД
     * @param ssctx параметры сценариев Смарт-Скрипта
     * @param id идентификатор искомого узла
     * @param dbc соединение с БД метаданных
     * @return True, если существует
     */
    public static boolean isNodeExists(SSContext ssctx, double id, DatabaseConnection dbc) throws SQLException {
        // этот SQL нам нужен для выбора самого узла
        final StringBuilder sql = new StringBuilder();
        // Selects only the ID; true when a row with it exists.
        sql.append("select ").append(fieldId).append(" from ").append(mtdTreeTableName).append(" where ").append(fieldId).append("=?");

        // подготавливаем выражение
        PreparedStatement pstmt = dbc.prepareStatement(sql.toString());

        try {
            // теперь записываем значения параметров
            pstmt.setDouble(1, id);
            final ResultSet rs = pstmt.executeQuery(ssctx);

            try {
                return rs.next();
            }
            finally {
                rs.close();
            }
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * @param nodes созданные или измененные узлы
     * @param connection соединение с бд
     * @param ssCtx контекст сценария
     */
    public static void createContentAttributes(Iterable<Node> nodes, DatabaseConnection connection, SSContext ssCtx) throws SQLException {
        // Batches one guarded CNT_ATTR_B64 update per node that needs it; a row whose content time
        // differs from the node's matches nothing and is left unchanged.
        final SqlCommandBatch command = new SqlCommandBatch();
        command.setSql(createContentAttrSql, 4);

        for (final Node node : nodes) {
            if (node.needCreateContentAttr()) {
                final SqlBatchParamList params = command.addBatch(connection, ssCtx);

                long mct = node.getModificationContentTime();
                final String contentAttr = Base64BinString.Encode(node.createContentAttr());

                params.setString(0, contentAttr);
                params.setDouble(1, node.getId());
                // The same content time fills the equality test and the ?=0 test, so a time of 0
                // also matches a null column.
                params.setTimestamp(2, mct);
                params.setDouble(3, mct);
            }
        }

        // Nodes that need no content attributes add nothing to the batch; flush runs either way.
        command.flush(connection, true, ssCtx);
    }

    /**
     * Класс, инкапсулирующий NodeRecordChanges, у которого дополнительно реализован интерфейс к типовым свойствам узла метаданных.
     */
    public static class NodeChanges extends NodeRecordChanges implements NodeRecordIntf {
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setContentAttr(byte[] extAttr) throws InformException {
            // Each setter records a column change instead of storing a field, and the iterator
            // later yields these changes for UPDATE and INSERT text. Byte values are stored
            // Base64-encoded, as the table keeps them.
            putString(fieldContentAttrB64, Base64BinString.Encode(extAttr));
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void  setRawAttributes(byte[] rawAttributes) throws InformException {
            putString(fieldAttributesB64, Base64BinString.Encode(rawAttributes));
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setApplicationId(double applicationId) {
            putDouble(fieldApplicationId, applicationId);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setApplicationTime(long applicationTime) {
            putTimeStamp(fieldApplicationTime, applicationTime);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setCreationTime(long creationTime) {
            putTimeStamp(fieldCreationTime, creationTime);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setDescription(String description) {
            putString(fieldNodeDescription, description);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setIdentName(String identName) {
            putString(fieldIdentName, identName);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setModificationAttributeTime(long modificationAttributeTime) {
            putTimeStamp(fieldModificationAttributeTime, modificationAttributeTime);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setSessionId(double sessionId) {
            putDouble(fieldSessionId, sessionId);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setModificationContentTime(long modificationContentTime) {
            putTimeStamp(fieldModificationContentTime, modificationContentTime);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setModificationUserId(double modificationUserId) {
            putDouble(fieldModificationUserId, modificationUserId);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setName(String name) {
            putString(fieldNodeName, name);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setOrderNo(int orderNo) {
            putInt(fieldOrderNo, orderNo);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setOwnerId(double ownerId) {
            putDouble(fieldOwnerId, ownerId);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setParentId(double parentId) {
            putDouble(fieldParentId, parentId);
        }
        /**
         * Для интерфейса дополнительных свойств
         */
        @Override
        public void setType(int type) {
            putInt(fieldNodeType, type);
        }

        /**
         * ID is just another change column here; createNodeTransact needs it to give the new row
         * its key, while updates bind the ID separately in the WHERE.
         */
        public void setId(double id){
            putDouble(fieldId, id);
        }

        /**
         * Setting either content form writes null to the other and raises isContentChanged, so a
         * row written this way never keeps both.
         */
        public void setContent(byte[] content){
            putBlob(fieldRawContent, content);
            putNullString(fieldDslContent);
            isContentChanged = true;
        }

        public void setDslContent(String dslContent) {
            putNullBlob(fieldRawContent);
            putString(fieldDslContent, dslContent);
            isContentChanged = true;
        }

        @Override
        public void setReplId(double replId){
            putNullDouble(fieldReplId, replId);
        }

        @Override
        public void setReplNodeId(double replNodeId){
            putNullDouble(fieldReplNodeId, replNodeId);
        }

        /**
         * Clears the recorded changes and the content flag together.
         */
        @Override
        public void clear() {
            super.clear();
            isContentChanged = false;
        }

        public boolean isContentChanged = false;
    }

    /**
     * In-memory entry of MTD_CONF_NODES. Every member that touches the database commits right
     * after, the reading constructor included.
     */
    public static class ConfNode {
        public double id;
        public double userId;
        public String name; // используется только для формирования списка
        public byte[] content;

        /**
         * A new entry with a freshly generated id and empty content; create inserts it.
         */
        public ConfNode(double userId, String name) {
            this.id = Core.generateId();
            this.userId = userId;
            this.name = name;
            this.content = Empty.byteArray;
        }

        public ConfNode(double id, double userId, String name) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.content = Empty.byteArray;
        }

        /**
         * name stays null and userId 0; this form carries content to write with update.
         */
        public ConfNode(double id, byte[] content) {
            this.id = id;
            this.name = null;
            if(content == null)
                this.content = Empty.byteArray;
            else
                this.content = content;
        }

        /**
         * Loads user and content by id. An unknown id still gives an object with that id, userId 0
         * and empty content, never null content.
         */
        public ConfNode(double id, DatabaseConnection dbc) throws SQLException{
            final PreparedStatement pstmt = dbc.prepareStatement("ConfNode.ConfNode(id):", "select CONF_USER, CONF_CONTENT from " + mtdConfNodesTableName + " where ID=?");
            try{
                pstmt.setDouble(1, id);
                final ResultSet rs = pstmt.executeQuery(null);
                try{
                    this.id = id;
                    if(rs.next()){
                        this.userId = rs.getAsDouble(1);
                        this.content = rs.getBlobBytes(2);
                        if(rs.wasNull() || this.content == null)
                            this.content = Empty.byteArray;
                    }
                    else{
                        this.content = Empty.byteArray;
                    }
                }
                finally{
                    rs.close();
                }
            }
            finally{
                pstmt.close();
            }
            dbc.commit();
        }

        /**
         * Inserts ID, user and name only; CONF_CONTENT is written later by update.
         */
        public void create(DatabaseConnection dbc) throws SQLException {
            final PreparedStatement pstmt = dbc.prepareStatement("ConfNode.create", "insert into " + mtdConfNodesTableName + " (" + confFieldId + ", " + confFieldUserId + ", " + confFieldName + ") values (?,?,?)");
            try{
                pstmt.setDouble(1, this.id);
                pstmt.setDouble(2, this.userId);
                pstmt.setString(3, this.name);
                pstmt.executeUpdate(null);
            }
            finally{
                pstmt.close();
            }
            dbc.commit();
        }

        /**
         * Null content is replaced with an empty array before writing, so the column gets an empty
         * blob rather than null.
         */
        public void update(DatabaseConnection dbc) throws SQLException {
            final PreparedStatement pstmt = dbc.prepareStatement("ConfNode.update", "update " + mtdConfNodesTableName + " set " + confFieldContent + "=? where ID = ?");
            try{
                if(this.content == null) this.content = Empty.byteArray;
                pstmt.setBlob(1, this.content);
                pstmt.setDouble(2, this.id);
                pstmt.executeUpdate(null);
            }
            finally{
                pstmt.close();
            }
            dbc.commit();
        }

        /**
         * Lists the user's entries by ascending id with their names; each comes with empty
         * content.
         */
        public static ArrayList<ConfNode> selectUserConf(double userId, DatabaseConnection dbc) throws SQLException{
            final ArrayList<ConfNode> confNodes= new ArrayList<>();
            final PreparedStatement pstmt = dbc.prepareStatement("ConfNode.selectUserConf", "select " + confFieldId + ", " + confFieldName + " from " + mtdConfNodesTableName + " where " + confFieldUserId + "=? order by id asc");
            try{
                pstmt.setDouble(1, userId);
                final ResultSet rs = pstmt.executeQuery(null);
                try{
                    while (rs.next()) {
                        confNodes.add(new ConfNode(rs.getAsDouble(1), userId, rs.getString(2)));
                    }
                }
                finally{
                    rs.close();
                }
            }
            finally {
                pstmt.close();
            }
            dbc.commit();
            return confNodes;
        }
    }

    /**
     *  Регистрирует в БД экземпляр приложения агента с указанным идентификатором.
     * @param applicationId - идентификатор экземпляра приложения
     */
    public static void createAgentApplication(DatabaseConnection dbc, double applicationId) throws SQLException
    {
        // Inserts this instance's row; CONNECTED and ACTIVITY come from the database clock through
        // caps.currentDateTime, not from bound values.
        final DatabaseType dbType = dbc.getDescriptor().getDatabaseType();
        final DatabaseCaps caps = dbType.caps();

        final String sql = "insert into " + mtdAgentsTableName + " (" +
                agentFieldID + ", " +
                agentFieldServerID + ", " +
                agentFieldAgentID + ", " +
                agentFieldAgentName + ", " +
                agentFieldHostName + ", " +
                agentFieldAgentPID + ", " +
                agentFieldWorkerID + ", " +
                agentFieldAgentVersion + ", " +
                agentFieldConnected + ", " +
                agentFieldActivity + ") values(?, ?, ?, ?, ?, ?, ?, ?, "+caps.currentDateTime()+", "+caps.currentDateTime()+")";

        final PreparedStatement pstmt = dbc.prepareStatement("MetadataNodeReader.createAgentApplication", sql);

        try {
            // Debug builds get " dbg" appended to the version text.
            String version = AgentJARVersion.asString();
            if (Ini.DebugVersion)
                version = version + " dbg";

            int par = 0;
            pstmt.setDouble(++par, applicationId);
            pstmt.setString(++par, Ini.ServerID);
            pstmt.setString(++par, Ini.AgentID);
            pstmt.setString(++par, Ini.AgentName);
            pstmt.setString(++par, Core.getHostName());
            pstmt.setDouble(++par, Ini.ProcessID);
            pstmt.setDouble(++par, Ini.WorkerID);
            pstmt.setString(++par, version);

            pstmt.executeUpdate(dbc.getSSContext());
        }
        finally {
            pstmt.close();
        }

        dbc.commit();
    }

    /**
     * Удаляет в БД экземпляр приложения агента.
     *
     * @param applicationId - идентификатор экземпляра приложения.
     */
    public static void deleteAgentApplication(DatabaseConnection dbc, double applicationId) throws SQLException
    {
        // Deletes the instance's row by id and commits; a missing row is not an error.
        final DatabaseType dbType = dbc.getDescriptor().getDatabaseType();
        final DatabaseCaps caps = dbType.caps();

        final String sql = "delete from " + mtdAgentsTableName + " where "+agentFieldID+"=?";

        final PreparedStatement pstmt = dbc.prepareStatement("MetadataNodeReader.deleteAgentApplication", sql);

        try {
            pstmt.setDouble(1, applicationId);
            pstmt.executeUpdate(dbc.getSSContext());
        }
        finally {
            pstmt.close();
        }

        dbc.commit();
    }

    /**
     * Removes rows of other instances whose last ACTIVITY is more than 12 minutes old, since
     * daysBetween counts days and 12 / 1440 is 0.00833. With selfApplicationId 0 no row is exempt.
     * SQL errors are logged and swallowed.
     */
    public static void deleteObsoleteAgentApplications(DatabaseConnection dbc, double selfApplicationId)
    {
        final DatabaseCaps caps = dbc.getDescriptor().getDatabaseType().caps();

        final StringBuilder sql = new StringBuilder();
        sql.append("delete from ").append(mtdAgentsTableName).append(" where ");
        // The own-id exclusion and its parameter are added under the same condition, so par keeps
        // them aligned.
        if (selfApplicationId != 0)
            sql.append(agentFieldID).append("<>? and ");
        caps.daysBetween(sql, caps.currentDateTime(), agentFieldActivity);
        sql.append(">?");

        try
        {
            final PreparedStatement pstmt = dbc.prepareStatement("MetadataNodeReader.deleteObsoleteAgentApplications", sql.toString());
            try
            {
                int par = 0;

                if (selfApplicationId != 0) pstmt.setDouble(++par, selfApplicationId);
                pstmt.setDouble(++par, 0.008333333333333333); // 12 минут в долях суток

                pstmt.executeUpdate(dbc.getSSContext());
            }
            finally
            {
                pstmt.close();
            }

            dbc.commit();
        }
        catch (SQLException e)
        {
            Core.logger.error(null, e);
        }
    }

    /**
     * Обновить в БД значение времени активности указанного applicationId
     */
    public static void updateAgentApplicationActivity(DatabaseConnection dbc, double applicationId)
    {
        // Stamps ACTIVITY with the database clock; if no row matched, createAgentApplication
        // inserts one and commits itself. SQL errors are logged, not thrown.
        final DatabaseCaps caps = dbc.getDescriptor().getDatabaseType().caps();

        final String sql = "update " + mtdAgentsTableName + " set " + agentFieldActivity + "=" + caps.currentDateTime() + " where " + agentFieldID + " = ?";
        try
        {
            int updateCount;
            final PreparedStatement pstmt = dbc.prepareStatement("MetadataNodeReader.updateAgentApplicationActivity", sql);
            try
            {
                pstmt.setDouble(1, applicationId);
                updateCount = pstmt.executeUpdate(dbc.getSSContext());
            }
            finally
            {
                pstmt.close();
            }
            if (updateCount == 0)
            {
                createAgentApplication(dbc, applicationId);
            }
            dbc.commit();
        }
        catch (SQLException e)
        {
            Core.logger.error(null, e);
        }
    }

    /**
     * Отмена(откат)  репликации,
     * сделанной с помощью PEX
     * @param ssctx - параметры сценариев Смарт-Скрипта
     * @param replicaId - ID репликации, для которой будет выполнена отмена
     * @param hostNodeId - идентификатор, регистрируемый в истории как автор операции отмены
     * @param hostSessionId - session при регистрации операции
     */
    public static void revokeReplica(SSContext ssctx, double replicaId, double hostNodeId, double hostSessionId) throws
            SQLException, IOException, InformException, InterruptedException {

        // Reverts each node touched by replica replicaId to the last state its history holds from
        // before that replica, one node per transaction. Step 1 collects the nodes; steps 2 to 6
        // run for each node on fresh metabase connections.
        boolean existEntry = false;  // содержит ли возвращаемый результат данные
        double fldId = 0;
        String comment = null;

        // Keyed by node id and filled in descending log ID order, so each node keeps its newest
        // log row for this replica.
        final DoubleHash<RevokeReplicaParams> nodesParams = new DoubleHash<>();   // сюда сделаем сбор id узлов, которые надо будет обработать

        // 1) для каждой записи с этой репликой в MTD_TREE_LOG

        Connector.Metabase connector = new Connector.Metabase();
        try {
            DatabaseConnection connection = connector.connection();
            StringBuilder sql = new StringBuilder();

            sql.append("select ");
            sql.append(fieldId);
            sql.append(", ").append(fieldNodeId);
            sql.append(", ").append(historyFieldEntryComment);
            sql.append(" from ").append(mtdTreeLogTableName);
            sql.append(" where ").append(fieldReplId).append("=?");
            sql.append(" order by ").append(fieldId).append(" desc");
            final PreparedStatement statement = connection.prepareStatement("Replications.revokePex select #1", sql.toString());
            try {
                statement.setDouble(1, replicaId);
                final ResultSet resultSet = statement.executeQuery(ssctx);

                while (resultSet.next()) {
                    // для каждого узла запоминаем последнюю (с наибольшим ID) запись истории с этой репликой
                    fldId = resultSet.getDouble(1);
                    final double nodeId = resultSet.getDouble(2);
                    comment = resultSet.getString(3);
                    // Log rows 30 for node 7, 25 for node 9 and 20 for node 7 give entries for
                    // node 7 at 30 and node 9 at 25. Rows with a node id of 0 or less are skipped
                    // but still set existEntry.
                    if(nodeId > 0 && nodesParams.get(nodeId) == null) {
                        RevokeReplicaParams params = new RevokeReplicaParams();
                        params.nodeId = nodeId;
                        params.fieldId = fldId;
                        params.comment = comment;
                        nodesParams.add(params);
                    }

                    existEntry = true;  // запись присутствует, есть узлы для отмены ...
                }
            }
            finally {
                statement.close();
            }
        }
        finally {
            connector.close();
        }

        // No rows for this replica, or only non-positive node ids, means there is nothing to
        // revert.
        if(!existEntry || nodesParams.empty())
            return;

        for(RevokeReplicaParams par : nodesParams) {
            fldId = par.fieldId;

            existEntry = false;  // содержит ли возвращаемый результат данные
            String nodeName = "";   // в это заносим название узла
            String attrsStr = null;
            double parentId = -1;
            // These defaults apply when no earlier history row exists.
            byte[] content = Empty.byteArray;  // в это заносим его контент (если ничего не нашли, то он становится пустым)
            String dslContent = null;  // в это заносим его контент в dsl   (если ничего не нашли, то он становится null)
            String tableName = null;
            int code = 0;   // в это заносим код операции по этой записи
            double modContentTime = 0;
            double modAttrsTime = 0;
            double modUserId = 0;   // кто модифицировал
            int nodeType = -1;

            // 2) выберем информацию о полях узла на момент времени fldId в таблице MTD_TREE_LOG

            connector = new Connector.Metabase();
            try {
                DatabaseConnection connection = connector.connection();
                StringBuilder sql = new StringBuilder();

                sql.append("select ");
                sql.append(fieldParentId);
                sql.append(", ").append(fieldNodeName);
                sql.append(", ").append(fieldRawContent);
                sql.append(", ").append(fieldOpCode);
                sql.append(", ").append(fieldAttributesB64);
                sql.append(", ").append(fieldModificationContentTime);
                sql.append(", ").append(fieldModificationUserId);
                sql.append(", ").append(fieldModificationAttributeTime);
                sql.append(", ").append(fieldNodeType);
                sql.append(" from ").append(mtdTreeLogTableName);
                // Newest log row for the node strictly before the replica's row and written by
                // something other than this replica, that is with REPL_ID null or different.
                sql.append(" where ").append(fieldId).append("<?");
                sql.append(" and ").append(fieldNodeId).append("=?");
                sql.append(" and (").append(fieldReplId).append(" is null or ").append(fieldReplId).append("<>?)");
                sql.append(" order by ").append(fieldId).append(" desc");
                final PreparedStatement statement = connection.prepareStatement("Replications.revokePex select #2", sql.toString());
                try {
                    statement.setDouble(1, fldId);
                    statement.setDouble(2, par.nodeId);
                    statement.setDouble(3, replicaId);
                    final ResultSet resultSet = statement.executeQuery(ssctx);
                    // Only the first, newest row is read.
                    if (resultSet.next()) {
                        int i = 1;
                        parentId = resultSet.getDouble(i++);
                        nodeName = resultSet.getString(i++);
                        content = resultSet.getBlobBytes(i++);
                        code = resultSet.getInt(i++);
                        attrsStr = resultSet.getString(i++);
                        modContentTime = resultSet.getDateTime(i++);
                        modUserId = resultSet.getDouble(i++);
                        modAttrsTime = resultSet.getDateTime(i++);
                        nodeType = resultSet.getAsInteger(i++);

                        existEntry = true;  // запись присутствует, есть узлы без реплики с id меньше repl_id
                    }
                }
                finally {
                    statement.close();
                }
            }
            finally {
                connector.close();
            }
            if(content == null)
                content = Empty.byteArray;

            boolean createdInPex = false;  // был ли узел создан репликой, которую надо откатить
            // Without an earlier state, the node is looked up for a creation row with operation 1
            // before fldId; if one names it, the node goes under TRASH_NODE_ID with that name, and
            // if not, the node is skipped.
            if (!existEntry && (nodeType != NodeType.TRASH) && (nodeType != NodeType.SERVER) && (nodeType != NodeType.CONST) && (nodeType != NodeType.AUDIT)) {
                // 3) поищем операцию создания этого узла до момента fldId и, если есть, то получим первоначальное имя узла
                String oldName = revokePex_createdInPex(ssctx, fldId, par.nodeId);
                if(Strings.isVoid(oldName))
                    continue;  // иначе - нет узла вообще, пропускаем его

                createdInPex = true;
                parentId = CoreConsts.TRASH_NODE_ID;
                nodeName = oldName;
            }

            // When the earlier row is not itself a code-4 content change and the node was not sent
            // to the trash, content and content time are taken from the newest earlier code-4 row
            // of another origin; parent and name still come from step 2.
            if(code != 4 && !createdInPex) {
                // 4) выберем информацию о содержимом узла на момент времени fldId в таблице MTD_TREE_LOG;

                connector = new Connector.Metabase();
                try {
                    DatabaseConnection connection = connector.connection();
                    StringBuilder sql = new StringBuilder();

                    sql.append("select ");
                    sql.append(fieldRawContent);
                    sql.append(", ").append(fieldDslContent);
                    sql.append(", ").append(fieldNodeName);
                    sql.append(", ").append(fieldModificationContentTime);
                    sql.append(", ").append(fieldModificationUserId);
                    sql.append(" from ").append(mtdTreeLogTableName);
                    sql.append(" where ").append(fieldId).append("<?");
                    sql.append(" and ").append(fieldNodeId).append("=?");
                    sql.append(" and (").append(fieldReplId).append(" is null or ").append(fieldReplId).append("<>?)");
                    sql.append(" and ").append(fieldOpCode).append("=?");
                    sql.append(" order by ").append(fieldId).append(" desc");
                    final PreparedStatement statement = connection.prepareStatement("Replications.revokePex select #3", sql.toString());
                    try {
                        statement.setDouble(1, fldId);
                        statement.setDouble(2, par.nodeId);
                        statement.setDouble(3, replicaId);
                        statement.setInt(4, 4);
                        final ResultSet resultSet = statement.executeQuery(ssctx);
                        if (resultSet.next()) {
                            int i = 1;
                            content = resultSet.getBlobBytes(i++);
                            dslContent = resultSet.getString(i++);
                            tableName = resultSet.getString(i++);
                            modContentTime = resultSet.getDateTime(i++);
                            modUserId = resultSet.getDouble(i++);
                        }
                    }
                    finally {
                        statement.close();
                    }
                }
                finally {
                    connector.close();
                }
            }
            // Content is never written as null: a missing blob becomes an empty array.
            if(content == null)
                content = Empty.byteArray;

            // 5) запишем в MTD_TREE под этим id все полученные данные узла
            connector = new Connector.Metabase();
            try {
                DatabaseConnection connection = connector.connection();

                StringBuilder sql = new StringBuilder();
                // Overwrites the live row with the gathered state and clears REPL_ID; NODE_TYPE,
                // IDENT_NAME, NODE_DESCRIPTION and DSL_CONTENT are not touched.
                sql.append("update ").append(mtdTreeTableName);
                sql.append(" set ");
                sql.append(fieldParentId).append("=?,");
                sql.append(fieldNodeName).append("=?,");
                sql.append(fieldRawContent).append("=?,");
                sql.append(fieldAttributesB64).append("=?,");
                sql.append(fieldModificationContentTime).append("=?,");
                sql.append(fieldModificationUserId).append("=?,");
                sql.append(fieldModificationAttributeTime).append("=?,");
                sql.append(fieldContentAttrB64).append("=?,");
                sql.append(fieldReplId).append("=? ");
                sql.append(" where ").append(fieldId).append("=?");

                // Only TABLE nodes get freshly generated content attributes; any other node gets
                // CNT_ATTR_B64 set to null.
                byte[] ca =  (nodeType == NodeType.TABLE)? TableNode.generateContentAttr(par.nodeId, nodeName, modContentTime, content, dslContent) : null; // создаем contentAttr для узла
                String ca64 = null;
                if (ca != null) {
                    ca64 = Base64BinString.Encode(ca);
                }

                final PreparedStatement statement = connection.prepareStatement("Replications.revokePex update", sql.toString());
                try {
                    int i = 1;
                    statement.setDouble(i++, parentId);
                    statement.setString(i++, nodeName);
                    statement.setBlob(i++, content);
                    statement.setString(i++, attrsStr);
                    statement.setDateTime(i++, modContentTime);
                    statement.setDouble(i++, modUserId);
                    statement.setDateTime(i++, modAttrsTime);
                    if(Strings.isVoid(ca64))
                        statement.setNull(i++, SqlDataType.STRING);
                    else
                        statement.setString(i++, ca64);
                    statement.setNull(i++, SqlDataType.DOUBLE);
                    statement.setDouble(i++, par.nodeId);
                    statement.executeUpdate(null);
                } finally {
                    statement.close();
                }

                // 6) регистрируем операцию отмены в истории
                String commentStr;
                // The history comment quotes the replica's own comment when there is one.
                if (Strings.isVoid(par.comment))
                    commentStr = "Отмена репликации";
                else
                    commentStr = "Отмена \"" + par.comment + "\"";
                // Registered with code 4, content flag true and node type 0, with hostNodeId as
                // the author.
                MtdEngine.registerMtdOperation(null, connection, par.nodeId, hostNodeId, hostSessionId, commentStr, 4, true, 0);

                // Commits this node's revert before syncing it, so a failure on a later node
                // leaves the earlier ones reverted.
                connection.commit();

                // sync полученного узла

                ClosableResult closableResult = getResultSetForNode(null, par.nodeId, connection, false);
                // The row is fetched without advancing (fetch false) and handed to MtdEngine.sync
                // with the current time and the metadata cache.
                try {
                    MtdEngine.sync(closableResult, System.currentTimeMillis(), MtdEngine.getMtdCache());
                    connection.commit();
                }
                finally {
                    closableResult.close();
                }
            } finally {
                connector.close();
            }
        }  // наконец вернемся к следующему узлу
    }

    /**
     * Returns the name from the newest operation-1 log row of the node before fldId, or null when
     * there is none; revokeReplica treats a void name as no creation found.
     */
    private static String revokePex_createdInPex(SSContext ssctx, double fldId, double nodeId) throws SQLException {
        String name = null;

        // выберем первоначальное имя узла (с operation=1 в MTD_TREE_LOG) до момента fldId
        Connector.Metabase connector = new Connector.Metabase();
        try {
            DatabaseConnection connection = connector.connection();
            StringBuilder sql = new StringBuilder();

            sql.append("select ");
            sql.append(fieldNodeName);
            sql.append(" from ").append(mtdTreeLogTableName);
            sql.append(" where ").append(fieldId).append("<?");
            sql.append(" and ").append(fieldNodeId).append("=?");
            sql.append(" and ").append(fieldOpCode).append("=?");
            sql.append(" order by ").append(fieldId).append(" desc");
            final PreparedStatement statement = connection.prepareStatement("Replications.revokePex createdInPex", sql.toString());
            try {
                statement.setDouble(1, fldId);
                statement.setDouble(2, nodeId);
                statement.setInt(3, 1);
                final ResultSet resultSet = statement.executeQuery(ssctx);
                if (resultSet.next()) {
                    int i = 1;
                    name = resultSet.getString(i++);
                }
            }
            finally {
                statement.close();
            }
        }
        finally {
            connector.close();
        }

        return name;
    }
}
