/*
 * Describes one database table as the agent sees it: its connection, physical name, kind, audit
 * settings, fields, indexes, primary key, links and periodic storage. Most descriptors are parsed
 * by load from a node's tagged binary content. When the node has a DSL script, that content is
 * first regenerated from the script. load walks the top-level tags and fills field descriptors in
 * stream order, then derives the primary key, record-id field, write protection, blob-size links
 * and type flags, and finally freezes the field and index lists. Lookups by id or raw name,
 * existence checks and error helpers read that state afterwards, while static factories build and
 * cache fixed descriptors for the service tables.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerList;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.obj.DslRuntime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances come either from a node, through the constructors that run load, or from the
 * rawName/kind constructors used for the fixed service tables. get and getIfExists return the
 * descriptor already held by a TableNode rather than building a new one.
 */
public class TableDescriptor {
	public final static int HISTORY_COMMENT_LENGTH = 512;
	/**
	 * Length of the LAST_USER_AGENT string column in MTD_PERSISTENT_SESSIONS.
	 */
	public final static int USER_AGENT_LENGTH = 512;
	
	/**
	 * Resolves this table's connection. dbId 2.0 maps straight to the metabase descriptor; any
	 * other id must name a valid DatabaseNode, otherwise MtdEngine reports an error. load calls
	 * this while rendering partial-index conditions, so dbId has to be read before such an index.
	 */
	public DatabaseDescriptor getDatabaseDescriptor(){
		if (dbId == 2.0)
			return DatabaseDescriptor.getMetabase();
		Node node = MtdEngine.getValidNode(dbId);
		if (!(node instanceof DatabaseNode))
			MtdEngine.throwError(dbId, " не является узлом подключения");
		return ((DatabaseNode)MtdEngine.getValidNode(dbId)).getDescriptor();
	}
	/**
	 * Lenient variant of getDatabaseDescriptor that returns null instead of reporting an error.
	 * This happens when dbId is 0 (no connection), when no node exists, or when the node is not a
	 * DatabaseNode. checkTableLinks relies on the null to skip tables without a connection.
	 */
	public DatabaseDescriptor getDbDescIfExists(){
		if (dbId == 2.0)
			return DatabaseDescriptor.getMetabase();
		if (dbId == 0)
			return null;
		Node node = MtdEngine.getNode(dbId);
		if (node == null)
			return null;
		
		if (!(node instanceof DatabaseNode))
			return null;
		return ((DatabaseNode)node).getDescriptor();
	}
	
	/**
	 * Table kinds, each with the numeric id stored under TAG_TABLE_KIND and a separate subType.
	 * The two numbers differ (EXTERNAL is id 1 but subType 3), so one must not be used in place of
	 * the other.
	 */
	public static enum Kind{
		INTERNAL(0, 0), EXTERNAL(1, 3), VIRTUAL(2, 2),
		VIEW(3, 1);
		
		private int kindId;
		private int subType;
		Kind(int kindId, int subType){
			this.kindId = kindId;
			this.subType = subType;
		}
		
		/**
		 * Linear search over values(). An id outside the set, such as 4, raises InformException,
		 * so a bad kind tag aborts the whole load.
		 */
		public static Kind getById(int kindId){
			for(Kind k : values()){
				if(k.kindId == kindId)
					return k;
			}
			throw new InformException(String.format("Неизвестный вид таблицы %d", kindId));
		}
		
		public int toInt(){
			return kindId;
		}
		
		public int getSubType(){
			return subType;
		}
	}

	/**
	 * Audit levels keyed by the id read from TAG_TBL_AUDIT_TYPE; TAG_TBL_AUDIT_DISABLED also
	 * selects NONE.
	 */
	public static enum AuditType{
		NONE(0), ACTIONS(1), ACTIONS_AND_DATA(2);
		private int typeId;
		AuditType(int typeId){
			this.typeId = typeId;
		}
		
		public int toInt(){
			return typeId;
		}
		
		/**
		 * Throws InformException for an unknown id, as Kind.getById does.
		 */
		public static AuditType getById(int typeId){
			for (AuditType a : values()){
				if (a.typeId == typeId)
					return a;
			}
			throw new InformException(String.format("Неизвестный вид аудита %d", typeId));
		}
		
	}

	
	
	/**
	 * Immutable record of one periodic storage item: the storage table and the ids of its
	 * reference, begin-date and end-date fields. key() returns tableId, so DoubleHash indexes the
	 * items by table.
	 */
	public static class PeriodicTableStorage implements DoubleHash.Entry{
		public final double tableId;
		public final int referenceFieldId;
		public final int beginFieldId;
		public final int endFieldId;
		public PeriodicTableStorage(double tableId, int referenceFieldId, int beginFieldId, int endFieldId){
			this.tableId = tableId;
			this.referenceFieldId = referenceFieldId;
			this.beginFieldId = beginFieldId;
			this.endFieldId = endFieldId;
		}
		@Override
		public double key() {
			return tableId;
		}
		
	}
	/**
	 * Strict lookup by node id. A missing node or a non-table node is reported through
	 * MtdEngine.throwDetailError. For nodeId 0 the report always says the table was not found,
	 * even when the node exists but is not a table.
	 */
	public static TableDescriptor get(double nodeId){
		Node node = MtdEngine.getNode(nodeId);
		if (node==null) {
			MtdEngine.throwDetailError("Таблица не найдена", nodeId);
		}
		if (!(node instanceof TableNode)) {
			if(nodeId == 0)
				MtdEngine.throwDetailError("Таблица не найдена", nodeId);
			MtdEngine.throwDetailError("Узел не является таблицей", nodeId);
		}
		return ((TableNode)node).getDescriptor();
	}
	
	/**
	 * Same lookup as get, but returns null for a missing node or a node of another type.
	 */
	public static TableDescriptor getIfExists(double nodeId){
		Node node = MtdEngine.getNode(nodeId);
		if (node==null)
			return null;
		if (!(node instanceof TableNode))
			return null;
		return ((TableNode)node).getDescriptor();
	}
	
	/**
	 * Top-level tags of the table content stream read by load. Most small-valued constants placed
	 * right after a tag are sub-tags that only mean something inside that tag's sub-stream. The
	 * periodic storage sub-tags are grouped further down.
	 */
	public final static int TAG_TBL_FIELD_ID = 10;
	public final static int TAG_TBL_FIELD_RAW_NAME = 11;
	public final static int TAG_TBL_FIELD_TYPE = 12;
	public final static int TAG_TBL_FIELD_NAME = 13;
	public final static int TAG_TBL_FIELD_SIZE = 14;
	public final static int TAG_TBL_FORMAT_OLD = 15;	
	public final static int TAG_TBL_REFERENCE_ID = 16;
	public final static int TAG_TBL_REF_FIELD_ID = 17;	
	public final static int TAG_TBL_HIDDEN_REF_ID = 18;
	public final static int TAG_TBL_FIELD_IDENT = 19;	
	public final static int TAG_TBL_DATABASE_ID = 20;	
	public final static int TAG_TBL_FORMAT = 21;
	public final static int TAG_TBL_TABLE_RAW_NAME = 23;
	public final static int TAG_TBL_SORT_RIGHT = 24;
    public static final int TAG_TBL_METATREE_FILTER_FIELDTYPE = 25;
    public final static int TAG_TBL_FIELD_NOT_NULL = 26;
    public final static int TAG_TABLE_KIND = 27;
    public final static int TAG_TBL_IGNORE_DELETE_ELEMENTS = 29;
    public static final int TAG_TBL_IGNORE_REF_INTEGRETY = 30;
    public static final int TAG_TBL_CHECK_DELETE = 31;
    public static final int TAG_TBL_FIELD_BLOB_TYPE = 32;
    public static final int TAG_TBL_FIELD_EVENTS = 33;
    /**
     * Sub-tags of TAG_TBL_FIELD_EVENTS; load does not read them.
     */
    public static final int TAG_TBL_FIELD_ON_VALIDATE = 1;
    public static final int TAG_TBL_FIELD_ON_GET_FIELD = 2;
    public static final int TAG_TBL_FIELD_ON_CHANGE = 3;
    public static final int TAG_TBL_FIELD_INVOKE_CHANGE_TYPE = 4;
    public final static int TAG_TBL_AUDIT_DISABLED = 34;
    public static final int TAG_TBL_FIELD_MAX_VALUE = 35;
    public static final int TAG_TBL_FIELD_MIN_VALUE = 36;
	public final static int TAG_TABLE_GENERATED = 37;
	public static final int TAG_TBL_FIELD_USE_FOR_PARAMS = 38;
	public final static int TAG_TBL_FIELD_RAW_BLOB_TYPE = 39;
	public final static int TAG_TBL_FIELD_KIND = 40;
	public final static int TAG_TBL_MULTILOOKUP_INFO = 41;
    /**
     * Sub-tags of the TAG_TBL_MULTILOOKUP_INFO sub-stream; load handles only the reference and
     * display field ids.
     */
    public static final int TAG_TBL_LOOKUP_REF_FIELD_ID = 1;
    public static final int TAG_TBL_LOOKUP_DISPLAY_TABLE_ID = 2;
    public static final int TAG_TBL_LOOKUP_DISPLAY_FIELD_ID = 3;
    public static final int TAG_TBL_LOOKUP_KEY = 4;
    
	public final static int TAG_TBL_PRIMARY_KEY_RAW_NAME = 42;
	public final static int TAG_TBL_PRIMARY_KEY_TYPE = 43;
	public final static int TAG_TBL_FIELD_BLOBFS = 44;
	public final static int TAG_TBL_LINKS = 45;
   	/**
   	 * Sub-tags of the link block. load keeps that block as raw bytes in dataLinksContent, and
   	 * TableLinkList reads it later.
   	 */
   	public static final int TAG_TBL_LINK_ID = 1;
   	public static final int TAG_TBL_LINK_NAME = 2;
   	public static final int TAG_TBL_LINK_TABLE = 3;
   	public static final int TAG_TBL_LINK_CAPTION = 4;
   	public static final int TAG_TBL_LINK_UPDATE_KEYS = 5;
   	public static final int TAG_TBL_LINK_ROWS_QWNERSHIP = 6;
   	public static final int TAG_TBL_LINK_CONT_FIELD_ID = 10;
   	public static final int TAG_TBL_LINK_CONT_FIELD = 11;
   	public static final int TAG_TBL_LINK_CONT_KEY = 12;
   	public static final int TAG_TBL_LINK_CONT_VALUE_INT = 15;
   	public static final int TAG_TBL_LINK_CONT_VALUE_DOUBLE = 16;
   	public static final int TAG_TBL_LINK_CONT_VALUE_STRING = 17;
   	public static final int TAG_TBL_LINK_CONT_VALUE_DATATIME = 18;
   	public static final int TAG_TBL_LINK_TAG_ID = 19;
   	public final static int TAG_TBL_FIELD_BLOBFS_TYPE = 46;
    public final static int TAG_TBL_INDEXES = 47;
    /**
     * Sub-tags inside each index stream, read by the index loop in load.
     */
    public static final int TAG_TBL_IDX_ID = 1;
    public static final int TAG_TBL_IDX_NAME = 2;
    public static final int TAG_TBL_IDX_FIELD_ID = 3;
    public static final int TAG_TBL_IDX_UNIQUE = 4;
    public static final int TAG_TBL_IDX_RAW_NAME = 5;
    public static final int TAG_TBL_IDX_UNIQUE_ERR_MSG = 6;
    public static final int TAG_TBL_IDX_CLUSTERED = 7;
    public static final int TAG_TBL_IDX_COMPRESSED_FIELDS = 8;
    public static final int TAG_TBL_IDX_BITMAP = 9;
    public static final int TAG_TBL_IDX_DIM1_MIN = 10;
    public static final int TAG_TBL_IDX_DIM1_MAX = 11;
    public static final int TAG_TBL_IDX_DIM2_MIN = 12;
    public static final int TAG_TBL_IDX_DIM2_MAX = 13;
    public static final int TAG_TBL_IDX_DIM_TOLERANCE = 14;
    public static final int TAG_TBL_IDX_COMMENT = 15;
    public static final int TAG_TBL_IDX_DBTYPE_MASK = 16;
    public static final int TAG_TBL_IDX_NONUSAGE = 17;
    /**
     * Values that go with TAG_TBL_IDX_NONUSAGE, which load does not read.
     */
    public static final int NONUSAGE_BITMAP = 0;
    public static final int NONUSAGE_CLUSTERED = 1;
    public static final int NONUSAGE_CОMPRESSEDFIELDS = 2;
    public static final int TAG_TBL_IDX_METHOD = 18;
    public static final int TAG_TBL_IDX_CONDITION = 19;
    /**
     * Sub-tags of a partial-index condition: field id, value, and kind, where load treats 1 as IS
     * NULL and 2 as IS NOT NULL.
     */
    public static final int TAG_TBL_IDX_CONDITION_FIELD = 1;
    public static final int TAG_TBL_IDX_CONDITION_VALUE = 2;
    public static final int TAG_TBL_IDX_CONDITION_KIND = 3;
    public static final int TAG_TBL_IDX_STRONG_UNIQUE = 20;
    public static final int TAG_TBL_IDX_USE_TGRM = 21;
    public static final int TAG_TBL_TABLE_STRUCTURE_MANAGED = 48;
    public final static int TAG_TBL_TABLE_MAX_GEN_FIELD_RAW = 49;
    public final static int TAG_TBL_TABLE_MAX_GEN_INDEX_RAW = 50;
    
    public static final int TAG_TBL_CONSTRAINS = 52;
    public static final int TAG_TBL_CNS_ID = 1;
    public static final int TAG_TBL_CNS_NAME = 2;
    public static final int TAG_TBL_CNS_FIELD_ID = 3;
    
    public final static int TAG_TBL_SCRIPT_TEXT = 53;
    public static final int TAG_TBL_SCRIPT = 54;
    
    public final static int TAG_TBL_FIELD_IS_PRIMARY_KEY = 55;
    public static final int TAG_TBL_FIELD_IS_ALTERNATIVE_KEY = 56;
    public static final int TAG_TBL_FIELD_COMMENT = 57;
    public static final int TAG_TBL_FIELD_VALUE_GENERATOR = 58;
	public static final int TAG_TBL_PRIMARY_KEY_GENERATOR = 59;
    public final static int TAG_TBL_AUDIT_TYPE = 60;
    public static final int TAG_TBL_SEARCH_CONDITION = 61;
    public static final int TAG_TBL_PERIODIC_STORAGE = 62;
    public static final int TAG_TBL_PERIODIC_FIELD = 63;
    public static final int TAG_TBL_FIELD_FOREIGN_KEY = 64;
    public static final int TAG_TBL_FIELD_FOREIGN_KEY_CASCADE_DELETE = 65;
    public static final int TAG_TBL_FIELD_DONT_CHECK_REFERENCES = 66;
    public static final int TAG_TBL_FIELD_MULTIPLEWRITEPROTECTION = 67;
    public static final int TAG_TBL_FIELD_MWP_LABEL = 68;
	public static final int TAG_TBL_FIELD_PRECISION = 69;
	public static final int TAG_TBL_EVENTS = 70;
	public static final int TAG_TBL_EVENT_ONAPPEND = 1;
	public static final int TAG_TBL_FIELD_VALUE_GENERATOR_NAME = 71;
	public static final int TAG_TBL_FIELD_VALUE_GENERATOR_FIELD = 72;
	public static final int TAG_TBL_FIELD_INTERVAL_STORE_FORMAT = 73;
	public static final int TAG_TBL_FIELD_NOT_ZERO = 74;
	public final static int TAG_TBL_FIELD_VALUE_GENERATOR_OPTIONS = 75;	//Дополнительные возможности генератора значений
	public final static int TAG_TBL_FIELD_DETAIL_AUDIT = 76;			//Флаг аудита деталей
	public final static int TAG_TBL_FIELD_DELETE_AUDIT = 77;			//Флаг аудита удаления данных
	public static final int TAG_TBL_AUDIT_SAVE_PREV = 78;				//Сохранять в аудит изменений не только новые но и предыдущие значения
	public static final int TAG_TBL_FORMAT_PARAMS = 79;		
	public static final int TAG_TBL_FIELD_FOREIGN_KEY_RAW_NAME = 80;
	public static final int TAG_TBL_FIELD_FLOAT_RAW_FORMAT = 81;
	public static final int TAG_TBL_FIELD_DEF_VALUE_NUMBER = 82;
	public static final int TAG_TBL_FIELD_DEF_VALUE_STRING = 83;
	public static final int TAG_TBL_FIELD_POSTGRESQL_REVIEW = 84;
	public static final int TAG_TBL_FIELD_TEXT_EXTRACTION = 85;
		public static final int TAG_TBL_FIELD_TEXT_EXTRACTION_FIELD_ID = 1;
	

    /**
     * TAG_TBL_PERIODIC_ITEM wraps one table item inside TAG_TBL_PERIODIC_STORAGE. The ITEM_* tags
     * are read by loadPeriodicTableStorage and the FIELD_MAP_* tags by loadPeriodicFieldStorage.
     */
    public static final int TAG_TBL_PERIODIC_ITEM = 1;
    public static final int TAG_TBL_PERIODIC_STORAGE_BASE_TABLE = 2;
    public static final int TAG_TBL_PERIODIC_ITEM_TABLE = 1;
    public static final int TAG_TBL_PERIODIC_ITEM_FIELD_REFERENCE = 2;
    public static final int TAG_TBL_PERIODIC_ITEM_FIELD_BEGIN_DATE = 3;
    public static final int TAG_TBL_PERIODIC_ITEM_FIELD_END_DATA = 4;
    public static final int TAG_TBL_PERIODIC_FIELD_MAP_TABLE = 1;
    public static final int TAG_TBL_PERIODIC_FIELD_MAP_FIELD = 2;

    public static final int TAG_PERIODIC_ARG_FIELD = 1;
    public static final int TAG_PERIODIC_ARG_VALUE = 2;
    public static final int TAG_PERIODIC_ARG_PARAMETER = 3;

    
	/**
	 * A value of 0 means no connection and 2.0 the metabase, as tested by the database lookups,
	 * isRealTable and isViewable.
	 */
	private double dbId;							//ссылка на узел с параметрами подключения к базе данных
	private String rawName;						//физическое имя таблицы
	/**
	 * Caption cache filled lazily by getCaption, from MtdEngine or else from rawName.
	 */
	private String nodeName = null;
	/**
	 * Holds the fields in stream order. A field's index equals its position in this list, which
	 * the blob-size pass in load relies on. load replaces the list with an unmodifiable view.
	 */
	private List<FieldDescriptor> fields;		//поля таблицы
	private double nodeId;						//узел соответствующий таблице
	private Kind kind;							//вид таблицы
	/**
	 * Stays null when the content carries neither an audit type tag nor the audit-disabled tag.
	 */
	private AuditType auditType;				//Вид аудита
	private boolean auditSavePrev;				//Сохранять в аудит изменений не только новые но и предыдущие значения

	
	/**
	 * For INTERNAL tables this holds the single shared internal key field; for other kinds, every
	 * field flagged as a key. It is empty for descriptors built by the rawName constructors,
	 * because load never runs for them.
	 */
	private final ArrayList<FieldDescriptor> primaryKeyFields = new ArrayList<>();
	private FieldDescriptor recordIdField;	//поле первичного ключа (null если нет первичного ключа)
	/**
	 * Exact-case index of raw names, filled as TAG_TBL_FIELD_RAW_NAME tags arrive. getField falls
	 * back to a case-insensitive scan when this map misses.
	 */
	private HashMap<String, FieldDescriptor> fieldsByRawName = new HashMap<>();
	
	/**
	 * Number of fields whose auto value generator is not NONE, counted at the end of load.
	 */
	private int valueGeneratorCount;

	/**
	 * Links are parsed on demand. load keeps only the raw sub-stream bytes, and only when fullLoad
	 * is set; getLinkList turns them into linkList once and then drops the bytes.
	 */
	private TableLinkList linkList = null;
	private byte[] dataLinksContent = null;
	/**
	 * Periodic storage items, keyed by table id in the hash and in stream order in the list. Both
	 * stay null when the table has no valid item.
	 */
	private DoubleHash<PeriodicTableStorage> periodicTableStorages = null;
	private ArrayList<PeriodicTableStorage> periodicTableStorageList = null;
    /**
     * Default to true; TAG_TBL_IGNORE_REF_INTEGRETY and TAG_TBL_IGNORE_DELETE_ELEMENTS clear them
     * respectively.
     */
    private boolean checkReferringIntegrity = true;
    private boolean cascadeDeleteElements = true;

    
	//Множественная защита от записи
    private boolean hasMultipleWriteProtection = false;
	/**
	 * Stays 0 when no field uses AllFields; when several fields do, the last one in field order
	 * wins.
	 */
	private int mwpAllFieldsLabel = 0;		//Идентификатор поля, управляющего защитой от записи для всей таблицы (MultipleWriteProtection.AllFields)



	//Признак управления структурой таблицы извне (для таблиц с внешней управляемой структурой)
	private boolean externalStructureManaged;
	
	//Код условий поиска/отбора для представлений (VIEW)
	private byte[] rawSearchConditions;

	
	/**
	 * Filled by load and addIndex; load makes it unmodifiable at the end.
	 */
	private List<IndexDescriptor> indexes = new ArrayList<IndexDescriptor>();
    /**
     * Set by load when any field is non-numeric or BIG_NUMBER; hasLobs is set when any field is a
     * BLOB.
     */
    private boolean hasComplexFields;
    private boolean hasLobs;
    /**
     * Set as soon as any field carries a TAG_TBL_FIELD_BLOBFS value.
     */
    private boolean hasBlobFile = false;

	/**
	 * Set by a field's delete-audit tag, but forced back to false for non-INTERNAL tables at the
	 * end of load.
	 */
	private boolean hasDeleteDataAudit = false;
	
	/**
	 * Counts TAG_TBL_FIELD_IS_ALTERNATIVE_KEY tags, so a field tagged twice is counted twice.
	 */
	private int alternativeKeyCount=0;
	
	/**
	 * Loads the descriptor from the node's current name, content and DSL script as held by
	 * MtdEngine.
	 */
	public  TableDescriptor(double nodeId, boolean fullLoad) {
		this(nodeId, MtdEngine.tryGetNodeName(nodeId), MtdEngine.getNodeContent(nodeId),
				MtdEngine.getNodeDslContent(nodeId), fullLoad);
	}

	/**
	 * Builds the descriptor from raw content alone, with a full load and no DSL script. The
	 * caption is fetched later by getCaption.
	 */
	public TableDescriptor(double nodeId, byte[] content) {
		this(nodeId, null, content, null);
	}

	public TableDescriptor(double nodeId, String nodeName, byte[] content, String dslContent) {
		this(nodeId, nodeName, content, dslContent, true);
	}
	
	/**
	 * Passed to the reader in place of null content, so the reader always has a stream to parse.
	 */
	private static final byte[] EMPTY_CONTENT = new byte[0];
	/***
	 * Загрузка дескриптора таблицы
	 * @param nodeId - идентификатор таблицы
	 * @param nodeName - имя таблицы
	 * @param content - контент описания таблицы (может быть null)
	 * @param dslContent - скрипт таблицы
	 * @param fullLoad - полная загрузка дескриптора (вместе с описанием связей)
	 */
	public TableDescriptor(double nodeId, String nodeName, byte[] content, String dslContent, boolean fullLoad){
		fields = new ArrayList<FieldDescriptor>();
		this.nodeId = nodeId;
		valueGeneratorCount = 0;
		//если дескриптор таблицы имеет скрипт управления - получаем на базе скрипта его контент
		if (dslContent!=null)
			try {
				// A DSL script takes precedence: the content is regenerated from it and the
				// content argument is ignored. Any failure is logged with its stack and rethrown
				// as InformException carrying only the message text; String.valueOf turns a null
				// message into the text "null".
				content = DslRuntime.getContent(null, nodeId
						, NodeType.TABLE, nodeName, dslContent);
			} catch (Exception e) {
				Core.logger.error(null, e);
				throw new InformException(String.valueOf(e.getMessage()));
			}
		
		try {
			// An IOException from parsing is wrapped by InformException.wrap, so callers of the
			// constructor see only unchecked errors from this step.
			load(new TaggedReader(new ByteArrayInputStream(content==null?EMPTY_CONTENT:content)), fullLoad);
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
	}
	/**
	 * Bare descriptor for a fixed service table, bound to the metabase (dbId 2.0) with nodeId 0.
	 * fields and indexes stay plain lists that the static factories fill. load is not run, so
	 * there are no primary key fields and no recordIdField.
	 */
	public TableDescriptor(String rawName, Kind kind){
		this.fields = new ArrayList<FieldDescriptor>();
		this.rawName = rawName;
		this.kind = kind;
		this.dbId = 2.0;
	}
	
	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so any later add to fields
	 * throws, and writes to the array show through.
	 */
	public TableDescriptor(String rawName, Kind kind, FieldDescriptor[] fields){
		this(rawName, kind);
		this.fields = Arrays.asList(fields);
	}

	
	/**
	 * Works only while indexes is still the initial ArrayList. On a loaded descriptor the list is
	 * unmodifiable, and add throws UnsupportedOperationException.
	 */
	public void addIndex(IndexDescriptor index){
		indexes.add(index);
	}
	
	/***
	 * Генерация IndexDescription из текста сообщения об ошибке выполнения (попытка узнать имя индекса, поля которого уже содержат записываемые значения)
	 * @param msg - сообщение об ошибке выполнения полученной от СУБД
	 * @return IndexDescription - с набором полей и именем или null
	 */
	private static IndexDescriptor getIndexDescriptorByParseErrorMsg(String msg){
		String idxName = ""; //Все варианты regexp имеют группу с именем индекса (полным), regexp для PostgreSQL и H2 имеют еще одну группу - строку с перечислением всех полей в индексе через запятую
		String idxFields = "";

		// The patterns match upper-case text only. That holds because extractIndexFromMessage
		// upper-cases the message before calling this method.
		Pattern oraReg = Pattern.compile("ORA-00001: UNIQUE CONSTRAINT \\((\\w+.\\w+)\\)", Pattern.MULTILINE);
		Pattern pgSqlReg = Pattern.compile("DUPLICATE KEY VALUE VIOLATES UNIQUE CONSTRAINT \"(\\w+)\"\\s+DETAIL: KEY \\(([\\w,\\s]+)\\)", Pattern.MULTILINE);
		Pattern h2Reg = Pattern.compile("UNIQUE INDEX OR PRIMARY KEY VIOLATION:\\s+\"([A-Z0-9_.\\s]+) ON \\w+.\\w+\\(([\\w,\\s]+)\\)", Pattern.MULTILINE);
		
		//Разбираем тект сообщения об ошибке
		
		//PostgreSQL
		Matcher m = pgSqlReg.matcher(msg);
        // The patterns are tried in a fixed order: pgSqlReg, then oraReg, then h2Reg. The first
        // one found anywhere in the message decides, and the oraReg branch yields a name without
        // fields.
        if (m.find (0)==true){
        	idxName = m.group(1);
        	idxFields = m.group(2);
        }
        else {
        	//Oracle
            m = oraReg.matcher(msg);
            if (m.find (0)==true)
            	idxName = m.group(1);
            else{
            	//H2
            	m = h2Reg.matcher(msg);
            	if (m.find (0)==true){
            		idxName = m.group(1);
                	idxFields = m.group(2);
            	}	
            }
        }

        // No pattern matched, so the index cannot be identified.
        if (idxName.isEmpty())
        	return null;

        // Only a name is known, so the result is a descriptor with id -1 and no fields.
        if (idxFields.isEmpty())
        	return new IndexDescriptor(-1, idxName, new FieldDescriptor[0]);

        // Builds placeholder field descriptors from the reported columns, each built with its
        // position as the first two arguments and the column text as both names. Example: group 2
        // "CODE, NAME" gives CODE at position 0 and NAME at position 1. A list separated by a
        // comma without a following space stays as a single entry.
        String[] strFields = idxFields.split(", ");
        FieldDescriptor[] fdList = new FieldDescriptor[strFields.length];
    	for (int i=0;i<strFields.length;i++)
    		fdList[i] = new FieldDescriptor(i, i, strFields[i], strFields[i], 0.0);
    			
    	return new IndexDescriptor(-1, idxName, fdList);
	}
	
	/***
	 * Получение дескриптора индекса из сообщения об ошибке 
	 * @param msg - сообщение об ошибке выполнения, возвращенное СУБД-ой
	 * @return интересующий индекс (с самым длинным именем среди найденных в сообщении или сгенерированный из текста сообщения) или null если индекс определить не удалось
	 */
	public IndexDescriptor extractIndexFromMessage(String msg){
		if (msg == null)
			return null;
		
		// Upper-casing makes the raw-name search case-insensitive and matches the upper-case
		// patterns of the fallback parser.
		msg = msg.toUpperCase();
		
		IndexDescriptor findedIndex = null;
		String findedName = null;
		// Picks the known index whose raw name occurs in the message, preferring the longest one.
		// Example: indexes T_IDX and T_IDX2 both match a message naming T_IDX2 by substring, and
		// the longer T_IDX2 wins. Indexes without a raw name are skipped.
		for(IndexDescriptor index : indexes){
			//Берем index.rawName
			if (Strings.isVoid(index.rawName))
				continue;
			String indexName = index.rawName.toUpperCase();
			//Ищем его в тексте сообщения об ошибке
			if (msg.contains(indexName) && (findedName==null || findedName.length()<indexName.length())){
				findedIndex = index;
				findedName = indexName;
			}
		}
		
		//Если не получилось(нет в структуре метаданных)
		if (findedIndex==null){
			//Пробуем узнать хотябы теоретически который это индекс из сообщения об ошибке. (генерируем IndexDescriptor и задаем ему поля с теми же именами что и в индесе)
			findedIndex = getIndexDescriptorByParseErrorMsg(msg);
		}
		
		// Either one of this table's own indexes, or a parsed placeholder with id -1 whose fields
		// are not this table's descriptors.
		return findedIndex;
	}
	
	/***
	 * Получение идентификаторов таблиц, имеющих ссылки на текущую
	 * @param ssHost - хост серверного приложения, в текущей транзакции которого запрашиваете список ссылок
	 * @return список узлов таблиц со ссылками
	 */
	public double[] getReferences(ServerSideHost ssHost) throws SQLException, IOException, TaggedReaderException {
		return TableDirectoryDependencis.getReferencesToTable(nodeId, ssHost);
	}
	

	
	
    /**Возвращает признак реальности таблицы (таблицы для чтения/записи в базе данных)*/
	public boolean isRealTable(){
    	//Если таблица не является таблицей вообще
    	if (kind!=Kind.INTERNAL && kind!=Kind.EXTERNAL)
    		return false;
    	//Если таблица не привязана к подключению
    	if (dbId==0)
    		return false;
    	//Если таблица не имеет сущности в физической базе данных
    	if (rawName==null || rawName.isEmpty())
    		return false;
    	// Reached only for an INTERNAL or EXTERNAL table with a connection and a non-empty raw
    	// name; VIRTUAL and VIEW tables never get here.
    	return true;
    }
    
    /**Возвращает признак законченности таблицы (таблицы, с которыми можно нормально работать)*/
    public boolean isOperableTable(){
    	// INTERNAL tables loaded from content always hold the internal key, so for them this
    	// equals isRealTable.
    	return isRealTable() && !primaryKeyFields.isEmpty();
    }

    /** Возвращает признак возможности отображения таблицы на клиенте
     * Представления не поддерживаются
     * */
    public boolean isViewable(){
    	//Если таблица не является таблицей вообще
    	if (kind!=Kind.INTERNAL && kind!=Kind.EXTERNAL)
    		return false;
    	//Если таблица не привязана к подключению
    	if (dbId==0)
    		return false;
    	//Если таблица имеет сущность в физической базе данных
    	if (rawName!=null && !rawName.isEmpty())
    		return true;
    	// Applies the same conditions as isRealTable: kind INTERNAL or EXTERNAL, a connection, and
    	// a non-empty raw name.
    	return false;
    }
 
   /**
    * True if any index carries the clustered flag set by TAG_TBL_IDX_CLUSTERED during load.
    */
   public boolean isHasClusteredIndex(){
    	
    	for(IndexDescriptor id : indexes)
    		if(id.isClustered())
    			return true;
    	return false;    	
    }
    
    public boolean isCheckReferringIntegrity() {
		return checkReferringIntegrity;
	}

	public boolean isCascadeDeleteElements() {
		return cascadeDeleteElements;
	}

	/**
	 * Searches by field id, not by position, and returns null for unknown ids. Id -1 returns
	 * recordIdField, which may itself be null. During load recordIdField is not yet set, so index
	 * field lookups that come back null are replaced with recordIdField after the primary key is
	 * known.
	 */
	public FieldDescriptor getFieldDescriptor(int fieldId){
		if (fieldId==-1)
			return recordIdField;
		for(FieldDescriptor f : fields)
			if (f.getId()==fieldId)
				return f;
		return null;
	}

	
	/**
	 * Like getFieldDescriptor, but throws InformException for a missing field. The message is msg
	 * or a default text, and the table and field id go into the detail.
	 */
	public FieldDescriptor getValidFieldDescriptor(int fieldId, String msg) {
		FieldDescriptor field= getFieldDescriptor(fieldId);
		if  (field== null){
    		StringBuilder detailing=new StringBuilder();
    		detailing.append("[таблица: ").append(toString()).append(" id поля: ").append(fieldId).append(']');
			if (msg==null) msg="Поле не найдено";
			throw  new InformException(msg)
			.detail(detailing.toString());
		}
		else 
			return field;
	}

	/**
	 * Linear search by index id; returns null when absent.
	 */
	public IndexDescriptor getIndexDescriptor(int idxId) {
		for (IndexDescriptor id : indexes)
			if (id.getId() == idxId)
				return  id;
		return null;
	}

	/**
	 * Throws with the table and field id in the message instead of returning null. load uses it to
	 * resolve text-extraction targets.
	 */
	public FieldDescriptor getExistingFieldDescriptor(int fieldId) {
		FieldDescriptor field = getFieldDescriptor(fieldId);
		if (field != null)
			return field;
		
		StringBuilder msg = new StringBuilder();
		msg.append("Поле не найдено [таблица: ").append(toString()).append(" id поля: ").append(fieldId).append(']');
		throw new InformException(msg.toString());
	}
	
	/**
	 * Same check and message as getExistingFieldDescriptor, without returning the field.
	 */
	public void checkFieldExists(int fieldId) {
		FieldDescriptor field = getFieldDescriptor(fieldId);
		if (field != null)
			return;
		
		StringBuilder msg = new StringBuilder();
		msg.append("Поле не найдено [таблица: ").append(toString()).append(" id поля: ").append(fieldId).append(']');
		throw new InformException(msg.toString());
	}
	
	public boolean isHasBlobFile() {
		return hasBlobFile;
	}

	/**
	 * Reads one field's periodic mapping sub-stream, where a later tag overrides an earlier one. A
	 * mapping whose table or field is still 0 gives null, so the field gets no periodic storage.
	 */
	private FieldDescriptor.PeriodicFieldStorage loadPeriodicFieldStorage(TaggedReader in) throws IOException{
		double tableId = 0;
		int fieldId = 0;
		while(in.next())
			switch(in.getCurrentTag()){
				case TAG_TBL_PERIODIC_FIELD_MAP_TABLE : tableId = in.getNodeID(); break;
				case TAG_TBL_PERIODIC_FIELD_MAP_FIELD : fieldId = in.getInt(); break;
			}
		if (tableId == 0 || fieldId == 0)
			return null;
		
		return new FieldDescriptor.PeriodicFieldStorage(fieldId, tableId);
	}
	
	/**
	 * Загрузка информации о периодическом хранении для таблицы
	 */
	private PeriodicTableStorage loadPeriodicTableStorage(TaggedReader in) throws IOException{
		double tableId = 0;
		int ref=0;
		int beg=0;
		int end=0;
		while(in.next())
			switch(in.getCurrentTag()){
				case TAG_TBL_PERIODIC_ITEM_TABLE : tableId = in.getNodeID(); break;
				case TAG_TBL_PERIODIC_ITEM_FIELD_REFERENCE : ref = in.getInt(); break;
				case TAG_TBL_PERIODIC_ITEM_FIELD_BEGIN_DATE : beg = in.getInt(); break;
				case TAG_TBL_PERIODIC_ITEM_FIELD_END_DATA : end = in.getInt(); break;
			}
		// An item missing any of its four values is dropped; an id of 0 counts as missing.
		if (tableId == 0 || ref==0 || beg==0 || end==0)
			return null;
		
		return new PeriodicTableStorage(tableId, ref, beg, end);
	}

	/**
	 * Загрузка информации о периодическом хранении
	 */
	private void loadPeriodicTableStorages(TaggedReader in) throws IOException{
		// Resets both collections, so a second periodic-storage block replaces the first instead
		// of merging with it. If no item is valid they stay null, and isHasPeriodicStorage reports
		// false.
		periodicTableStorageList = null;
		periodicTableStorages = null;
		while(in.next())
			switch(in.getCurrentTag()){
				case TAG_TBL_PERIODIC_ITEM:
					in.skip();
					PeriodicTableStorage p = loadPeriodicTableStorage(in.getSubStreamReader());
					if (p != null){
						if (periodicTableStorages == null)
							periodicTableStorages = new DoubleHash<PeriodicTableStorage>();
						periodicTableStorages.add(p);
						if (periodicTableStorageList == null)
							periodicTableStorageList = new ArrayList<PeriodicTableStorage>();
						periodicTableStorageList.add(p);
					}
					break;
			}
	}
	/**
	 * Collects the field ids listed in the sub-stream into a set. It returns null rather than an
	 * empty set when none are listed, so callers check for null. load then marks each listed field
	 * autoFill.
	 */
	private IntegerSet loadTextExtractionFields(TaggedReader in) throws IOException{
		IntegerSet fieldIDs=null;
		while (in.next())
			switch(in.getCurrentTag()){
				case TAG_TBL_FIELD_TEXT_EXTRACTION_FIELD_ID:
					if (fieldIDs == null)
						fieldIDs = new IntegerSet();
					fieldIDs.add(in.getInt()); 
					break;
			}
		return fieldIDs;
	}
	
	private static final int TAG_TBL_INDEX = 202;	// (внутренний тэг при загрузке индексов)
	/**
	 * Makes a single pass over the top-level tags. Field-level tags apply to the field most
	 * recently opened by TAG_TBL_FIELD_ID, so their position in the stream matters, while
	 * table-level tags may appear anywhere. After the pass it derives counters, write protection,
	 * the primary key, the record-id field and the type flags, then freezes fields and indexes.
	 */
	private void load(TaggedReader in, boolean fullLoad) throws IOException, TaggedReaderException{
		// Placeholder target for field-level tags that arrive before the first field id. It is
		// never added to fields, and its -1 index keeps it out of fieldsByRawName.
		FieldDescriptor fieldDescriptor = new FieldDescriptor(-1);
		// The generator type is held back and applied when the next field starts or after the
		// loop, that is, once all of the field's tags have been read.
		int fieldValueGeneratorType = 0;
		double TempDbl = 0;
		String primaryKeyName=null;
		// Defaults that remain when the stream lacks the matching tags.
		kind = Kind.INTERNAL;
		auditSavePrev = false;
		
		TaggedReader stream;
		int index;

		while(in.getNextTag()!=0){
			switch(in.getCurrentTag()){
			case TAG_TBL_FIELD_ID:
				// Closes the previous field, or the placeholder, by handing it its generator type.
				// It then starts a new field whose index is its position in fields.
				if (fieldDescriptor != null)
					fieldDescriptor.setValueGeneratorType(fieldValueGeneratorType);
				fieldValueGeneratorType = 0;

				fieldDescriptor = new FieldDescriptor(fields.size());
				fields.add(fieldDescriptor);
				fieldDescriptor.id = in.getInt();
				break;

			// Физическое имя поля
			case TAG_TBL_FIELD_RAW_NAME:
				fieldDescriptor.rawName = in.getAnsi();
				if (fieldDescriptor.getIndex()<0)
					break;
				fieldsByRawName.put(fieldDescriptor.rawName, fieldDescriptor);
				break;
			// Тип
			case TAG_TBL_FIELD_TYPE:
				// BIG_NUMBER gets size 100 here; a size tag that comes later in the stream
				// overwrites it.
				fieldDescriptor.type = DataType.getDataTypeById(in.getInt());
				if (fieldDescriptor.type == DataType.BIG_NUMBER) {
					fieldDescriptor.size = 100; //всегда заполнено размернсть для BIG_NUMBER у нас
				}
				break;
			//  Название
			case TAG_TBL_FIELD_NAME:
				fieldDescriptor.caption = in.getAnsi();
				break;
            // Размер
			case TAG_TBL_FIELD_SIZE:
				fieldDescriptor.size = in.getInt();
				break;
			// Ссылка
			case TAG_TBL_REFERENCE_ID:
				in.skip();
				fieldDescriptor.referenceId = in.getDouble(151);
				break;
			// Ссылочное поле
			case TAG_TBL_REF_FIELD_ID:
				fieldDescriptor.refFieldId = in.getInt();
				break;
			case TAG_TBL_FIELD_IDENT:
				fieldDescriptor.ident = in.getAnsi();
				break;

			case TAG_TABLE_KIND:
				kind = Kind.getById(in.getInt());
				break;
			
			case TAG_TBL_DATABASE_ID:
				dbId = in.getNodeID();
				break;
			
			case TAG_TBL_TABLE_RAW_NAME:
				rawName=in.getAnsi();
				break;
				
			case TAG_TBL_FORMAT:
				fieldDescriptor.format = in.getInt();
				break;
			case TAG_TBL_SORT_RIGHT:
				fieldDescriptor.isRightPadded = true;
				break;
			case TAG_TBL_FIELD_NOT_NULL:
				in.skip();
				fieldDescriptor.nullable = false;
				break;
			case TAG_TBL_IGNORE_DELETE_ELEMENTS:
				cascadeDeleteElements=false;
				break;
			case TAG_TBL_IGNORE_REF_INTEGRETY:
				checkReferringIntegrity=false;
				break;
			case TAG_TBL_FIELD_BLOB_TYPE:
				int bt = in.getInt();
				fieldDescriptor.blobType = FieldDescriptor.BlobType.get(bt);
				break;
			// TAG_TBL_AUDIT_DISABLED and TAG_TBL_AUDIT_TYPE both set auditType, and whichever
			// comes later in the stream wins.
			case TAG_TBL_AUDIT_DISABLED:
				auditType = AuditType.NONE;
				break;
			case TAG_TBL_FIELD_USE_FOR_PARAMS:
				fieldDescriptor.usedForParams = true;
				break;
			case TAG_TBL_FIELD_RAW_BLOB_TYPE:
				int brt = in.getInt();
				fieldDescriptor.blobRawType = FieldDescriptor.BlobRawType.get(brt);
				break;
			case TAG_TBL_FIELD_KIND:
				fieldDescriptor.kind = in.getInt();
				break;
			case TAG_TBL_MULTILOOKUP_INFO:
				// Each reference field id starts a new lookup chain and flushes the previous one.
				// A display field id is appended unless it repeats the chain's last id. Example:
				// REF 5, DISPLAY 7, REF 8, DISPLAY 8 gives the chains [5, 7] and [8]. Other
				// sub-tags are ignored.
				TaggedReader r = in.getSubStreamReader();
                IntegerList fids = null;
                while (r.next())
                    switch (r.getCurrentTag()) {
                        case TAG_TBL_LOOKUP_REF_FIELD_ID:
                            if (fids != null) {
                                fieldDescriptor.multiLookupFields.add(new FieldDescriptor.LookupField(fids.toArray()));
                                fids.clear();
                            } else {
                                fieldDescriptor.multiLookupFields = new ArrayList<>(2);
                                fids = new IntegerList(2);
                            }
                            fids.add(r.getInt());
                            break;
                        case TAG_TBL_LOOKUP_DISPLAY_FIELD_ID: {
                            assert (fids != null);
                            int fid = r.getInt();
                            if (fid != fids.get(fids.size() - 1)) {
                                fids.add(fid);
                            }
                            break;
                        }
                    }
                // Flushes the last chain, which no following reference tag closed.
                if (fids != null) {
                    fieldDescriptor.multiLookupFields.add(new FieldDescriptor.LookupField(fids.toArray()));
                }
				break;
			// Kept until after the loop. For non-INTERNAL tables, the field whose raw name matches
			// this value, ignoring case, is then flagged as a primary key.
			case TAG_TBL_PRIMARY_KEY_RAW_NAME: primaryKeyName= in.getAnsi(); break;
			case TAG_TBL_FIELD_BLOBFS: fieldDescriptor.blobFS = in.getString(); hasBlobFile = true; break;
			// Without fullLoad the links block is not kept, and dataLinksContent stays null.
			case TAG_TBL_LINKS: if (fullLoad){ in.skip(); dataLinksContent = in.getSubStreamData(); }break;
			case TAG_TBL_FIELD_BLOBFS_TYPE: fieldDescriptor.blobFSType = in.getInt(); break;
			//Загрузка описаний индексов
			case TAG_TBL_INDEXES: {
				// The index block must open with TAG_TBL_INDEX, and its stream with
				// TAG_TBL_IDX_ID. An empty stream adds no index; any other first tag is a
				// structure error. Later TAG_TBL_IDX_ID tags in the same stream start further
				// indexes, and every other option applies to the most recent one.
				if (in.getNextTag() == TAG_TBL_INDEX){
		    		stream = in.getStreamReader();
		    		int nextTag = stream.getNextTag();
		    		if(nextTag == 0)
		    			break;
		    		if(nextTag != TAG_TBL_IDX_ID)
		    			throw new InformException(String.format("Нарушена структура тэгового потока. Получен тэг %d вместо %d (TAG_TBL_IDX_ID)", nextTag, TAG_TBL_IDX_ID));
		    		index = stream.getInt();
		    		IndexDescriptor currentIndexDecription = new IndexDescriptor(index);
		    		indexes.add(currentIndexDecription);
		    		
		    		optionsLoop:
		    		for(;;) {
			    		switch (stream.getNextTag()){
			    		case 0:
			    			break optionsLoop;
				    	case TAG_TBL_IDX_ID:
				    		index = stream.getInt();
				    		currentIndexDecription = new IndexDescriptor(index);
				    		indexes.add(currentIndexDecription);
				    		break;//TAG_TBL_IDX_ID
				    	case TAG_TBL_IDX_NAME:
				    		currentIndexDecription.name = stream.getAnsi();
				    		break;//TAG_TBL_IDX_NAME
				    	case TAG_TBL_IDX_FIELD_ID:
				    		int idx = stream.getInt();
				    		// May be null, for an unknown id or for -1 before recordIdField is
				    		// known. Such nulls are replaced with recordIdField after the loop.
				    		FieldDescriptor fd = getFieldDescriptor(idx);
				    		currentIndexDecription.fields.add(fd);
				    		break;//TAG_TBL_IDX_FIELD_ID
				    	case TAG_TBL_IDX_UNIQUE:
				    		currentIndexDecription.unique = true;
				    		break;//TAG_TBL_IDX_UNIQUE
				    	case TAG_TBL_IDX_RAW_NAME:
				    		currentIndexDecription.rawName = stream.getAnsi();
				    		break;//TAG_TBL_IDX_RAW_NAME
				    	case TAG_TBL_IDX_UNIQUE_ERR_MSG:
				    		currentIndexDecription.uniqueErrorMsg = stream.getAnsi();
				    		break;//TAG_TBL_IDX_UNIQUE_ERR_MSG
				    	case TAG_TBL_IDX_CLUSTERED:
				    		currentIndexDecription.clustered = true;
				    		break;//TAG_TBL_IDX_CLUSTERED
				    	case TAG_TBL_IDX_COMPRESSED_FIELDS:
				    		currentIndexDecription.compressedFieldsCount = stream.getInt();
				    		break;//TAG_TBL_IDX_COMPRESSED_FIELDS
				    	case TAG_TBL_IDX_BITMAP:
				    		currentIndexDecription.bitmap = true;
				    		break;//TAG_TBL_IDX_BITMAP
				    	// Any of the five dimension tags also marks the index as SDOType.
				    	case TAG_TBL_IDX_DIM1_MIN:
				    		TempDbl = stream.getDouble();
				    		currentIndexDecription.Dim1Min = TempDbl;
				    		currentIndexDecription.SDOType = true;
				    		break;//TAG_TBL_IDX_DIM1_MIN
				    	case TAG_TBL_IDX_DIM1_MAX:
				    		TempDbl = stream.getDouble();
				    		currentIndexDecription.Dim1Max = TempDbl;
				    		currentIndexDecription.SDOType = true;
				    		break;//TAG_TBL_IDX_DIM1_MAX
				    	case TAG_TBL_IDX_DIM2_MIN:
				    		TempDbl = stream.getDouble();
				    		currentIndexDecription.Dim2Min = TempDbl;
				    		currentIndexDecription.SDOType = true;
				    		break;//TAG_TBL_IDX_DIM2_MIN
				    	case TAG_TBL_IDX_DIM2_MAX:
				    		TempDbl = stream.getDouble();
				    		currentIndexDecription.Dim2Max = TempDbl;
				    		currentIndexDecription.SDOType = true;
				    		break;//TAG_TBL_IDX_DIM2_MAX
				    	case TAG_TBL_IDX_DIM_TOLERANCE:
				    		TempDbl = stream.getDouble();
				    		currentIndexDecription.DimTolerance = TempDbl;
				    		currentIndexDecription.SDOType = true;
				    		break;//TAG_TBL_IDX_DIM_TOLERANCE
				    	case TAG_TBL_IDX_DBTYPE_MASK:
				    		currentIndexDecription.databaseMask = stream.getInt();
					    	break;
				    	case TAG_TBL_IDX_METHOD:
				    		currentIndexDecription.method = IndexDescriptor.Method.toMethod(stream.getInt());
				    		break;
				    	case TAG_TBL_IDX_CONDITION:{
				    		// Condition items are collected per field. A value or kind that comes
				    		// before the first valid field, or after an unknown field, is skipped
				    		// because item is null.
				    		ArrayList<IndexDescriptor.ConditionItemLoaded> loaded = new ArrayList<IndexDescriptor.ConditionItemLoaded>();
				    		TaggedReader s = stream.getSubStreamReader();
				    		IndexDescriptor.ConditionItemLoaded item = null;
				    		while(s.next())
				    			switch(s.getCurrentTag()){
					    			case TAG_TBL_IDX_CONDITION_FIELD:
					    				item = null;
					    				
					    				FieldDescriptor field = getFieldDescriptor(s.getInt()); 
					    				if (field == null)
					    					continue;
					    				item = new IndexDescriptor.ConditionItemLoaded();
					    				item.field = field;
					    				loaded.add(item);
					    				break;
					    			case TAG_TBL_IDX_CONDITION_VALUE:
					    				if (item == null)
					    					continue;
					    				item.value = s.getString();
					    				break;
					    			case TAG_TBL_IDX_CONDITION_KIND:
					    				if (item == null)
					    					continue;
					    				// Kinds other than 1 and 2 leave the item as a plain value
					    				// condition.
					    				switch(s.getInt()){
						    				case 1: item.isNull = true; break;
						    				case 2: item.isNotNull = true; break;
					    				}
					    				break;
					    				
				    			}
				    		// With no valid items, the index condition stays unset.
				    		if (loaded.isEmpty())
				    			break;
				    		// The grouping loop merges only adjacent items with the same field id,
				    		// so it relies on this sort placing equal fields together. Example:
				    		// items field 3 'A', field 5 IS NULL, field 3 'B' become a group for
				    		// field 3 with values A and B and a group for field 5 with isNull set.
				    		Collections.sort(loaded);
				    		ArrayList<IndexDescriptor.ConditionItem> condition = new ArrayList<IndexDescriptor.ConditionItem>();
				    		IndexDescriptor.ConditionItem cc = new IndexDescriptor.ConditionItem(loaded.get(0));
				    		condition.add(cc);
				    		for(int i=1;i<loaded.size();i++){
				    			IndexDescriptor.ConditionItemLoaded c = loaded.get(i);
				    			if (c.field.getId() == cc.fieldId){
				    				if (c.isNull)
				    					cc.isNull = true;
				    				else if (c.isNotNull)
				    					cc.isNotNull = true;
				    				else
				    					cc.values.add(c.value);
				    			}else{
				    				//Новая группа
				    				Collections.sort(cc.values);
				    				cc = new IndexDescriptor.ConditionItem(c);
				    				condition.add(cc);
				    			}
				    		}
				    		// Sorts the values of the last group, which the loop never closed.
				    		Collections.sort(cc.values);
			    			
				    		// Rendering to SQL needs the database capabilities, so a valid
				    		// connection id must already be loaded when an index with a condition
				    		// is read.
				    		DatabaseDescriptor databaseDescriptor = getDatabaseDescriptor();
				    		DatabaseCaps caps = databaseDescriptor.getDatabaseType().caps();
				    		StringBuilder sb = new StringBuilder();
				    		for(int i=0;i<condition.size();i++){
				    			cc = condition.get(i);
				    			cc.toSql(caps, sb);
				    		}
				    		// The groups' SQL is appended in order into one string; how the groups
				    		// are joined is left to ConditionItem.toSql.
				    		currentIndexDecription.condition = sb.toString();
				    		break;
				    	}
				    	case TAG_TBL_IDX_STRONG_UNIQUE:
				    		currentIndexDecription.strongUnique=true;
				    		break;
				    	case TAG_TBL_IDX_USE_TGRM:
				    		currentIndexDecription.useTGRM=true;
				    		break;
		    		}
		    	}
			}
			}
		    	break;
		    case TAG_TBL_TABLE_STRUCTURE_MANAGED:
		    	externalStructureManaged = true;
		    	break;
			case TAG_TBL_FIELD_IS_PRIMARY_KEY:
				fieldDescriptor.isPrimaryKey = true;
				break;
			case TAG_TBL_FIELD_IS_ALTERNATIVE_KEY:
				fieldDescriptor.isAlternative = true;
				++alternativeKeyCount;
				break;
			case TAG_TBL_FIELD_VALUE_GENERATOR:
				fieldValueGeneratorType = in.getInt();
				break;
			case TAG_TBL_AUDIT_TYPE:
				auditType = AuditType.getById(in.getInt());
				break;
			case TAG_TBL_SEARCH_CONDITION:
				in.skip();
				rawSearchConditions =  in.getRaw();
				break;
			case TAG_TBL_PERIODIC_STORAGE:
				in.skip();
				loadPeriodicTableStorages(in.getSubStreamReader());
				break;
			case TAG_TBL_PERIODIC_FIELD:
				in.skip();
				fieldDescriptor.periodicStorage = loadPeriodicFieldStorage(in.getSubStreamReader());
				break;
			case TAG_TBL_FIELD_FOREIGN_KEY:
				fieldDescriptor.isForeignKey = true;
				break;
			case TAG_TBL_FIELD_DONT_CHECK_REFERENCES:
				fieldDescriptor.dontCheckRefs = true;
				break;
			case TAG_TBL_FIELD_MULTIPLEWRITEPROTECTION:
				int mwp = in.getInt();
				fieldDescriptor.multipleWriteProtection = FieldDescriptor.MultipleWriteProtection.get(mwp);
				break;
			case TAG_TBL_FIELD_MWP_LABEL:
				fieldDescriptor.mwpLabel = in.getInt();
				break;
			case TAG_TBL_FIELD_PRECISION:
				fieldDescriptor.precision = in.getInt();
				break;
			case TAG_TBL_FIELD_VALUE_GENERATOR_NAME:
				fieldDescriptor.valueGeneratorName = in.getAnsi();
				break;
			case TAG_TBL_FIELD_VALUE_GENERATOR_FIELD:
				fieldDescriptor.valueGeneratorField = in.getInt();
				break;
			case TAG_TBL_FIELD_VALUE_GENERATOR_OPTIONS:
				fieldDescriptor.valueGeneratorOptions = in.getInt();
				break;
			case TAG_TBL_FIELD_DETAIL_AUDIT:
				fieldDescriptor.detailAudit = true;
				break;
			case TAG_TBL_FIELD_DELETE_AUDIT:
				hasDeleteDataAudit = true;
				fieldDescriptor.deleteDataAudit = true;
				break;
			case TAG_TBL_AUDIT_SAVE_PREV:
				auditSavePrev = true; 	
				break;
			case TAG_TBL_FIELD_FOREIGN_KEY_RAW_NAME:
				fieldDescriptor.foreignKeyRawName = in.getAnsi();
				break;
			case TAG_TBL_FIELD_FLOAT_RAW_FORMAT: 
				// A value of 1 turns record-id presentation on; any other value turns it off.
				fieldDescriptor.isRecordIdPresentation = (in.getInt() == 1);
				break;
			case TAG_TBL_FIELD_DEF_VALUE_NUMBER:
				fieldDescriptor.numberDefValue = in.getDouble();
				// Either default-value tag, number or string, marks the field as having a default.
				fieldDescriptor.hasDefValue = true;
				break;
			case TAG_TBL_FIELD_DEF_VALUE_STRING:
				fieldDescriptor.stringDefValue = in.getString();
				fieldDescriptor.hasDefValue = true;
				break;
			case TAG_TBL_FIELD_POSTGRESQL_REVIEW: 
				int pgreview = in.getInt();
				fieldDescriptor.postgreSQLReviewType = FieldDescriptor.PostgreSQLReviewType.get(pgreview);
				break;
			case TAG_TBL_FIELD_TEXT_EXTRACTION:
				in.skip();
				fieldDescriptor.textExtractionFields = loadTextExtractionFields(in.getStreamReader());
				break;
			}
		}

		// Applies the pending generator type to the last field read, or to the placeholder when
		// there were no fields.
		if (fieldDescriptor != null) {
			fieldDescriptor.setValueGeneratorType(fieldValueGeneratorType);
		}

		
		valueGeneratorCount = 0;
		
		hasMultipleWriteProtection = false;
		/* Подсчет генераторов значений и проверка поддержки множественной защиты от записи для полей */
		for(FieldDescriptor f : fields){
			// getHasAutoSetValues is true exactly when this count ends up non-zero.
			if (f.getAutoValueGenerator() != FieldDescriptor.AutoValueGenerator.NONE)
				++valueGeneratorCount;
			
			// Write protection survives only on non-key fields of type INTEGER, FLOAT, DATE_TIME
			// or INTERVAL; everything else is reset to None. Example: a STRING field with
			// AllFields protection is reset, and mwpAllFieldsLabel stays 0.
			if (f.multipleWriteProtection != FieldDescriptor.MultipleWriteProtection.None){
				if (f.isPrimaryKey()){
					//Для полей первичного ключа множественная защита от записи не поддерживается
					f.multipleWriteProtection = FieldDescriptor.MultipleWriteProtection.None;
				}
				else
					//Определяем поддержку множественной защиты от записи для сустомной пары поле/множественная защита от записи
					switch (f.getType()) {
						case INTEGER :
						case FLOAT :
						case DATE_TIME :
						case INTERVAL :
							// Защита поддерживается
							hasMultipleWriteProtection = true;
							//Определяем код метки если текущий элемент управляет защитой для целой таблицы
							if (f.multipleWriteProtection==FieldDescriptor.MultipleWriteProtection.AllFields)
								mwpAllFieldsLabel = f.id;
							break;
						default :
							// Защита не поддерживается
							f.multipleWriteProtection=FieldDescriptor.MultipleWriteProtection.None;
					}
			}
			
			// Each field id listed for text extraction must be a field of this table, otherwise
			// getExistingFieldDescriptor aborts the load. The listed target fields are marked
			// autoFill.
			if (f.textExtractionFields != null) {
				for (Cursor.Integer c : f.textExtractionFields) {
					FieldDescriptor extractionField = getExistingFieldDescriptor(c.value);
					extractionField.autoFill = true;
				}
			}
		}

		// INTERNAL tables use the shared internal key field and ignore field key flags. Other
		// kinds combine the table-level key name with the per-field key flags and lose any
		// delete-data audit.
		if (kind == Kind.INTERNAL) {
			primaryKeyFields.add(FieldDescriptor.getInternalPrimaryKeyField());
		} else {
			hasDeleteDataAudit = false;
			// A null key name matches no field, since equalsIgnoreCase(null) is false. Every field
			// needs a raw name here, or the call fails.
			for (FieldDescriptor f: fields) 
				if (f.getRawName().equalsIgnoreCase(primaryKeyName)) 
					f.isPrimaryKey = true;
			// Key fields are collected in field order, so a composite key keeps the column order
			// of the stream.
			for (FieldDescriptor f: fields) 
				if (f.isPrimaryKey()) 
					primaryKeyFields.add(f);
		}

		// A record id exists only for a single key field of an accepted type. Example: one FLOAT
		// key gives a recordIdField; two key fields, or one STRING key, leave it null.
		// getValidRecordIdField then reports a composite or a missing key.
		DataType pkt = primaryKeyFields.size() > 0 ? primaryKeyFields.get(0).getType() : DataType.NONE;
		if (primaryKeyFields.size() == 1 && isValidPrimaryKeyType(pkt)) 
			recordIdField = primaryKeyFields.get(0);
		else 
			recordIdField = null;
		
		// Index field slots that came back null during the loop now get recordIdField, which may
		// itself be null. Each index's field list is then locked.
		for(IndexDescriptor id : indexes)
			{
			for(int i=0;i<id.fields.size();++i) {
				if (id.fields.get(i)==null){
								id.fields.set(i, recordIdField);
				}
			}
			id.lockFields(); 
		}

		//Определяем есть ли среди полей сложные типы
		hasComplexFields=false;
		hasLobs=false;
		// индексы по текущему полю, через которые подсчитываются размеры данного поля
		boolean hasBlobSizeFields = false;
		// Indexed by field position, this array gathers for each blob field the ids of the
		// BLOBSIZE fields that report its size. Example: field id 7 has a BLOBSIZE generator with
		// valueGeneratorField 3, and field 3 sits at position 2; the result is
		// fields.get(2).blobSizeFields = [7].
		IntegerSet[] fieldsSet = new IntegerSet[fields.size()];
		for(int i = 0; i<fieldsSet.length;++i){
			FieldDescriptor f = fields.get(i);
			if(f.getAutoValueGenerator()==FieldDescriptor.AutoValueGenerator.BLOBSIZE) {
				FieldDescriptor blobField = getFieldDescriptor(f.valueGeneratorField);
				if (blobField != null) {
					int idx = blobField.getIndex();
					if (fieldsSet[idx] == null) {
						fieldsSet[idx] = new IntegerSet();
					}
					fieldsSet[idx].add(f.id);
					hasBlobSizeFields = true;
				}
			}
			if (f.getType()==DataType.BLOB)
				hasLobs=true;
			// Any non-numeric type, or BIG_NUMBER, makes the table count as having complex fields.
			if (!f.getType().isNumeric() || f.getType() == DataType.BIG_NUMBER){
				hasComplexFields=true;
			}
		}
		if (hasBlobSizeFields) {
			for(int i = 0; i<fieldsSet.length;++i) {
				if (fieldsSet[i] != null)
					fields.get(i).blobSizeFields = fieldsSet[i].toArray();
			}
		}

		// From here on fields and indexes are read-only views, and adds, including those from
		// addIndex, throw UnsupportedOperationException.
		fields = java.util.Collections.unmodifiableList(fields);
		indexes = java.util.Collections.unmodifiableList(indexes);
	}
	
	
	
	
	/**
	 * Types accepted for a single-field record-id key.
	 */
	private boolean isValidPrimaryKeyType(DataType t) {
		return t == DataType.INTEGER || t == DataType.BOOLEAN || t == DataType.DIRECTORY || t == DataType.FLOAT ||
				t == DataType.METATREE_NODE || t == DataType.PRIMARY_KEY;
	}
	
	
	public double getDbId() {
		return dbId;
	}


	/**
	 * True when the table has no raw name, either null or empty.
	 */
	public boolean urawnamed() {
		return rawName == null || rawName.isEmpty();
	}
	

	public String getRawName() {
		return rawName;
	}
	public List<FieldDescriptor> getFields() {
		return fields;
	}
	public List<IndexDescriptor> getIndexes() {
		return indexes;
	}
	public double getNodeId() {
		return nodeId;
	}
	
	public AuditType  getAuditType(){
		return auditType;
	}


	public boolean isAuditSavePrev(){
		return auditSavePrev;
	}

	
	public Kind getKind(){
		return kind;
	}

	public FieldDescriptor getRecordIdField() {
		return recordIdField;
	}
	
	/**
	 * Always throws InformException. The message is the error text followed by the table caption
	 * and the node id in brackets.
	 */
	public final void throwTableError(String error) {
		StringBuilder msg = new StringBuilder();
		msg.append(error)
		.append(" таблица ")
		.append(getCaption())
		.append(" [")
		.append(NumberConverter.doubleToString(nodeId))
		.append("]");
		throw new InformException(msg.toString());
	}
	
	/**
	 * Throws through throwTableError when there is no usable record id. With more than one key
	 * field the message is about composite keys, otherwise about a missing key. Descriptors built
	 * by the rawName constructors have no key fields, so it always throws for them.
	 */
	public FieldDescriptor getValidRecordIdField() {
		if (recordIdField==null){
			if (primaryKeyFields.size() > 1)
				throwTableError("Не поддерживаются операции с составным первичным ключом");
			else	
				throwTableError("Отсутствует первичный ключ");
		}
		return recordIdField;
	}

	/**
	 * Tries the exact-case map first, then a case-insensitive scan of fields, then recordIdField.
	 * For INTERNAL tables recordIdField is the internal key, which is not listed in fields.
	 * Returns null when nothing matches. Fields of the factory-built service tables are not in the
	 * map, so they are found only by the scan.
	 */
	public FieldDescriptor getField(String rawName){
		FieldDescriptor r = fieldsByRawName.get(rawName);
		if (r == null) {
			for (FieldDescriptor d : fields)
				if (d.rawName.equalsIgnoreCase(rawName))
					return d;
			if (recordIdField != null)
				if (recordIdField.rawName.equalsIgnoreCase(rawName))
					return recordIdField;
		}
		return  r;
	}


	public boolean getHasAutoSetValues() {
		return valueGeneratorCount != 0;
	}

	public int getValueGeneratorCount() {
		return valueGeneratorCount;
	}

	/**
	 * Parses the stored link bytes on the first call and releases them; later calls return the
	 * same list.
	 */
	public TableLinkList getLinkList() throws IOException, TaggedReaderException {
		if(linkList == null){
			linkList = new TableLinkList(dataLinksContent);
			dataLinksContent = null;
		}
		return linkList;
	}

	
	public boolean isHasPeriodicStorage(){
		return periodicTableStorages != null;
	}
	
	/**
	 * Получение хеша PeriodicTableStorage по идентификатору таблицы
	 */
	public DoubleHash<PeriodicTableStorage> getPeriodicTableStorages() {
		return periodicTableStorages;
	}
	
	/**
	 * Получение списка PeriodicTableStorage
	 */
	public ArrayList<PeriodicTableStorage> getPeriodicTableStorageList(){
		return periodicTableStorageList;
	}
	
	
	public boolean isHasMultipleWriteProtection() {
		return hasMultipleWriteProtection;
	}
	
	public int getMwpAllFieldsLabel() {
		return mwpAllFieldsLabel;
	}

	

	/**
	 * Caches the first name found: the node name from MtdEngine, or rawName when the node has
	 * none. Because of the cache, a later rename of the node does not show up here.
	 */
	public String getCaption(){
		if (nodeName == null) {
			nodeName = MtdEngine.getNodeName(nodeId);
			if (nodeName == null)
				nodeName = rawName;
		}
		return nodeName;
	}


	
	
	public int getAlternativeKeyCount() {
		return alternativeKeyCount;
	}
	
	/**
	 * @return - истина если структурой таблицы управляет внешний клиент
	 */
	public boolean isExternalStructureManaged() {
		return externalStructureManaged;
	}
	
	/**
	 * Recognises the fixed service table names regardless of case. A null or void raw name is
	 * never a system table.
	 */
	public boolean isSystemTableName() {
		if (Strings.isVoid(rawName))
			return false;
		if (rawName.equalsIgnoreCase("PHX_CHANGELOG"))
			return true;
		if (rawName.equalsIgnoreCase("PHX_CHANGELOG_VAL"))
			return true;
		if (rawName.equalsIgnoreCase("PHX_CHANGELOG_BLOB"))
			return true;
		if (rawName.equalsIgnoreCase("MTD_TREE"))
			return true;
		if (rawName.equalsIgnoreCase("MTD_TREE_LOG"))
			return true;
		if (rawName.equalsIgnoreCase("MTD_CONF_NODES"))
			return true;
		if (rawName.equalsIgnoreCase("MTD_CONF"))
			return true;
		if (rawName.equalsIgnoreCase("PHX_CHANGELOG_TRANS"))
			return true;
		return false;
	}

	
	public byte[] getRawSearchConditions() {
		return rawSearchConditions;
	}
	
	/**
	 * Возвращает SQL-запрос для представления
	 */
	public String getSqlForView() {
		// Only VIEW descriptors carry the search-condition content that becomes the view's query.
		if (kind != Kind.VIEW) //Контент SQL-текста для представления только у представлений
			throw new InformException("Неверный тип таблицы в запросе SQL текста для представления");
	
		StringBuilder sql = new StringBuilder("CREATE VIEW ");
		sql.append(getRawName()).append(" AS\r\n"); 
		// Builds the view body from rawSearchConditions with parameters inlined, so the statement
		// has no bind variables. A generation error becomes InformException carrying its detail.
		SqlGenerator sqlGen = new SqlGenerator(null, Core.serverTimeZoneHost);
		sqlGen.setTableId(nodeId);
		sqlGen.setSearchContent(rawSearchConditions);
		sqlGen.setInlineParams(true);
		try {
			GeneratedSql gSql = sqlGen.getGeneratedSql(SqlGenerator.extractSearchGenerationMethod(rawSearchConditions), -500);
			if (gSql.isHasError())
				throw new InformException(gSql.getError())
				.detail(gSql.getErrorDetailing());
			sql.append(gSql.getSqlText());
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
		
		return sql.toString();
	}


	/**
	 * Returns the live list, not a copy, so changes by callers affect this descriptor.
	 */
	public ArrayList<FieldDescriptor> getPrimaryKeyFields() {
		return primaryKeyFields;
	}



	/**
	 * Process-wide descriptor of the metadata tree table, built on first use by getSystemMtdTree
	 * and reused afterwards.
	 */
	private static TableDescriptor systemMtdTree;
	
	/**
	 * The cache is read once into result, so the method returns either the descriptor it found or
	 * the one it has just built.
	 */
	public static TableDescriptor getSystemMtdTree() {
		TableDescriptor result = systemMtdTree;
		if (result == null) {
			result = new TableDescriptor("MTD_TREE", Kind.INTERNAL);
			
	    	// Field ids are fixed numbers, not list positions. getFieldDescriptor searches by id,
	    	// so DSL_CONTENT (id 19) can sit before id 16 in the list.
	    	FieldDescriptor FD_PARENT_ID = new FieldDescriptor(0, "PARENT_ID", DataType.METATREE_NODE, 0, true); 	// ID родительского узла
	    	FieldDescriptor FD_APP_TIME =new FieldDescriptor(1, "APP_TIME", DataType.DATE_TIME, 0, true); 			// Время приложения изменений
	    	FieldDescriptor FD_APP_ID = new FieldDescriptor(2, "APP_ID", DataType.DIRECTORY, 0, true); 				// ID серверного приложения
	    	
	    	
			result.fields.add(FD_PARENT_ID); 
	    	result.fields.add(new FieldDescriptor(3, "NODE_TYPE", DataType.INTEGER, 0, true)); 						// Тип узла
	    	result.fields.add(new FieldDescriptor(4, "NODE_NAME", DataType.STRING, 512, true)); 					// имя узла
	    	result.fields.add(new FieldDescriptor(5, "IDENT_NAME", DataType.STRING, 512, true)); 					// имя ИД узла
	    	result.fields.add(new FieldDescriptor(6, "NODE_DESCRIPTION", DataType.STRING, 512, true)); 				// описание
	    	result.fields.add(new FieldDescriptor(7, "OWNER_ID", DataType.METATREE_NODE, 0, true)); 				// ИД владельца
	    	result.fields.add(new FieldDescriptor(8, "ORDER_NO", DataType.INTEGER, 0, true)); 						// порядковый номер
	    	result.fields.add(new FieldDescriptor(9, "CREATION_TIME", DataType.DATE_TIME, 0, true)); 				// Время создания узла
	    	result.fields.add(new FieldDescriptor(10, "MOD_ATTRS_TIME", DataType.DATE_TIME, 0, true)); 				// Время последней модификации атрибутов
	    	result.fields.add(new FieldDescriptor(11, "MOD_CONTENT_TIME", DataType.DATE_TIME, 0, true)); 			// Время последней модификации содержимого
	    	result.fields.add(new FieldDescriptor(12, "MOD_USER_ID", DataType.METATREE_NODE, 0, true)); 			// ID последнего модифицировавшего пользователя
	    	result.fields.add(new FieldDescriptor(13, "ATTRS_B64", DataType.STRING, 4000, true)); 					// Base 64 закодированный блок общих атрибутов
	    	result.fields.add(FD_APP_TIME); 
	    	result.fields.add(FD_APP_ID); 
	    	result.fields.add(new FieldDescriptor(14, "SESSION_ID", DataType.DIRECTORY, 0, true)); 					// идентификатор сессии в рамках которой произошло изменение
	    	result.fields.add(new FieldDescriptor(15, "RAW_CONTENT", DataType.BLOB, 0, true)); 						// Необработанные данные блока
	    	result.fields.add(new FieldDescriptor(19, "DSL_CONTENT", FieldDescriptor.BlobRawType.TEXT, true)); 		// DSL скрипт узла
	    	result.fields.add(new FieldDescriptor(16, "CNT_ATTR_B64", DataType.STRING, 4000, true)); 				// Base 64 закодированный блок атрибутов содержимого
	    	result.fields.add(new FieldDescriptor(17, "REPL_ID", DataType.DIRECTORY, 0, true)); 					// иденификатор директории репликатора
	    	result.fields.add(new FieldDescriptor(18, "REPL_NODE_ID", DataType.METATREE_NODE, 0, true)); 			// иденификатор записи репликации
	    	
	    	// Two indexes, on (APP_ID, APP_TIME) and on (PARENT_ID). Their names are derived from
	    	// the raw table name: MTD_TREE_IDX and MTD_TREE_IDX2.
	    	IndexDescriptor index = new IndexDescriptor(0);
	    	index.rawName = result.getRawName() + "_IDX";
	    	index.fields.add(FD_APP_ID );
	    	index.fields.add(FD_APP_TIME );
	    	index.lockFields();
	    	result.indexes.add(index);
	    	
	    	index = new IndexDescriptor(1);
	    	index.rawName = result.getRawName() + "_IDX2";
	    	index.fields.add(FD_PARENT_ID);
	    	index.lockFields();
	    	result.indexes.add(index);
	    	
			systemMtdTree = result;
		}
		return result;
	}

	
	private static TableDescriptor systemMtdTreeLog;
	
	/**
	 * Log table with the MTD_TREE columns plus operation code, time, user and ENTRY_COMMENT; it is
	 * cached the same way as getSystemMtdTree.
	 */
	public static TableDescriptor getSystemMtdTreeLog() {
		TableDescriptor result = systemMtdTreeLog;
		if (result == null) {
			result = new TableDescriptor("MTD_TREE_LOG", Kind.INTERNAL);
			
			FieldDescriptor FD_OP_TIME = new FieldDescriptor(0, "OP_TIME", DataType.DATE_TIME, 0, true) ;			// Время операции
			FieldDescriptor FD_NODE_ID = new FieldDescriptor(1, "NODE_ID", DataType.METATREE_NODE, 0, true);     	// "NODE_ID" поле из оригинального блока таблицы MTD_TREE
			FieldDescriptor FD_PARENT_ID = new FieldDescriptor(2, "PARENT_ID", DataType.METATREE_NODE, 0, true);   	// "PARENT_ID" поле из оригинального блока таблицы MTD_TREE
			
			FieldDescriptor FD_NODE_TYPE = new FieldDescriptor(3, "NODE_TYPE", DataType.INTEGER, 0, true);     		// "NODE_TYPE"
			result.fields.add(new FieldDescriptor(4, "OP_CODE", DataType.INTEGER, 0, true) );						// Код операции
			result.fields.add(FD_OP_TIME);
			result.fields.add(new FieldDescriptor(5, "USER_ID", DataType.METATREE_NODE, 0, true) );				// Код пользователя
			result.fields.add(FD_NODE_ID);
			result.fields.add(FD_PARENT_ID);
			result.fields.add(FD_NODE_TYPE);
			result.fields.add(new FieldDescriptor(6, "NODE_NAME", DataType.STRING, 512, true)); 					// имя узла
			result.fields.add(new FieldDescriptor(7, "IDENT_NAME", DataType.STRING, 512, true)); 					// имя ИД узла
			result.fields.add(new FieldDescriptor(8, "NODE_DESCRIPTION", DataType.STRING, 512, true)); 				// описание
			result.fields.add(new FieldDescriptor(9, "OWNER_ID", DataType.METATREE_NODE, 0, true)); 				// ИД владельца
			result.fields.add(new FieldDescriptor(10, "ORDER_NO", DataType.INTEGER, 0, true)); 						// порядковый номер
			result.fields.add(new FieldDescriptor(11, "CREATION_TIME", DataType.DATE_TIME, 0, true)); 				// Время создания узла
			result.fields.add(new FieldDescriptor(12, "MOD_ATTRS_TIME", DataType.DATE_TIME, 0, true)); 				// Время последней модификации атрибутов
			result.fields.add(new FieldDescriptor(13, "MOD_CONTENT_TIME", DataType.DATE_TIME, 0, true)); 			// Время последней модификации содержимого
			result.fields.add(new FieldDescriptor(14, "MOD_USER_ID", DataType.METATREE_NODE, 0, true)); 			// ID последнего модифицировавшего пользователя
			result.fields.add(new FieldDescriptor(15, "ATTRS_B64", DataType.STRING, 4000, true)); 					// Base 64 закодированный блок общих атрибутов
			result.fields.add(new FieldDescriptor(16, "SESSION_ID", DataType.DIRECTORY, 0, true)); 					// идентификатор сессии в рамках которой произошло изменение
			result.fields.add(new FieldDescriptor(17, "ENTRY_COMMENT", DataType.STRING, 512, true)); 				// Комментарий к записи (НЕ существует в MTD_TREE)
			result.fields.add(new FieldDescriptor(18, "RAW_CONTENT", DataType.BLOB, 0, true)); 						// Необработанные данные блока
			result.fields.add(new FieldDescriptor(21, "DSL_CONTENT", FieldDescriptor.BlobRawType.TEXT, true)); 		// DSL скрипт узла
			result.fields.add(new FieldDescriptor(19, "REPL_ID", DataType.DIRECTORY, 0, true)); 					// иденификатор директории репликатора
			result.fields.add(new FieldDescriptor(20, "REPL_NODE_ID", DataType.METATREE_NODE, 0, true)); 			// иденификатор записи репликации
			
			// The three indexes cover (NODE_ID, OP_TIME), (NODE_TYPE, NODE_ID, OP_TIME) and
			// (OP_TIME), named _IDX1 to _IDX3.
			IndexDescriptor index = new IndexDescriptor(0);
			index.rawName = result.getRawName() + "_IDX1";
			index.fields.add(FD_NODE_ID);
			index.fields.add(FD_OP_TIME);
			index.lockFields();
			result.indexes.add(index);
	    	
	    	index = new IndexDescriptor(1);
	    	index.rawName = result.getRawName() + "_IDX2";
	    	index.fields.add(FD_NODE_TYPE);
	    	index.fields.add(FD_NODE_ID);
	    	index.fields.add(FD_OP_TIME);
	    	index.lockFields();
	    	result.indexes.add(index);
			
	    	index = new IndexDescriptor(2);
	    	index.rawName = result.getRawName() + "_IDX3";
	    	index.fields.add(FD_OP_TIME);
	    	index.lockFields();
	    	result.indexes.add(index);

			systemMtdTreeLog = result;
		}
		return result;
	}

	private static TableDescriptor systemMtdConfNodes;

	/**
	 * MTD_CONF_NODES descriptor with three fields and one index on CONF_USER.
	 */
	public static TableDescriptor getSystemMtdConfNodes() {
		TableDescriptor result = systemMtdConfNodes;
		if (result == null) {
			result = new TableDescriptor("MTD_CONF_NODES", Kind.INTERNAL);
			FieldDescriptor fieldUser = new FieldDescriptor(0, "CONF_USER", DataType.METATREE_NODE, 0, true);
			FieldDescriptor fieldName = new FieldDescriptor(1, "CONF_NAME", DataType.STRING, 512, true);
			FieldDescriptor fieldContent = new FieldDescriptor(2, "CONF_CONTENT", DataType.BLOB, 0, true);
			result.fields.add(fieldUser);
			result.fields.add(fieldName);
			result.fields.add(fieldContent);
			
			IndexDescriptor index = new IndexDescriptor(0);
			index.rawName = result.getRawName() + "_IDX1";
			index.fields.add(fieldUser);
			index.lockFields();
			result.indexes.add(index);
	    	
			systemMtdConfNodes = result;
		}
		return result;
	}

	private static TableDescriptor systemMtdConf;

	/**
	 * MTD_CONF descriptor with one composite index on CONF_USER, NODE_ID and CONF_TYPE, in that
	 * order.
	 */
	public static TableDescriptor getSystemMtdConf() {
		TableDescriptor result = systemMtdConf;
		if (result == null) {
			result = new TableDescriptor("MTD_CONF", Kind.INTERNAL);
			FieldDescriptor fieldUser = new FieldDescriptor(0, "CONF_USER", DataType.METATREE_NODE, 0, true);
			FieldDescriptor fieldNode = new FieldDescriptor(1, "NODE_ID", DataType.METATREE_NODE, 0, true);
			FieldDescriptor fieldType = new FieldDescriptor(2, "CONF_TYPE", DataType.INTEGER, 0, true);
			FieldDescriptor fieldContent = new FieldDescriptor(3, "CONF_CONTENT", DataType.BLOB, 0, true);
			result.fields.add(fieldUser);
			result.fields.add(fieldNode);
			result.fields.add(fieldType);
			result.fields.add(fieldContent);
			
			IndexDescriptor index = new IndexDescriptor(0);
			index.rawName = result.getRawName() + "_IDX1";
			index.fields.add(fieldUser);
			index.fields.add(fieldNode);
			index.fields.add(fieldType);
			index.lockFields();
			result.indexes.add(index);
	    	
			systemMtdConf = result;
		}
		return result;
	}
	

	private static TableDescriptor systemMtdAgents;
	/**
	 * MTD_AGENTS descriptor with nine fields and no indexes. PID and WORKER_ID are FLOAT fields
	 * with record-id presentation turned on.
	 */
	public static TableDescriptor getSystemMtdAgents() {
		TableDescriptor result = systemMtdAgents;
		if (result == null) {
			result = new TableDescriptor("MTD_AGENTS", Kind.INTERNAL);
			FieldDescriptor fieldServerID = new FieldDescriptor(0, "SERVER_ID", DataType.STRING, 128, true);
			FieldDescriptor fieldAgentID = new FieldDescriptor(1, "AGENT_ID", DataType.STRING, 128, true);
			FieldDescriptor fieldAgentName = new FieldDescriptor(2, "AGENT_NAME", DataType.STRING, 512, true);
			FieldDescriptor fieldFieldHostName = new FieldDescriptor(3, "HOST_NAME", DataType.STRING, 512, true);
			FieldDescriptor fieldFieldAgentPID = new FieldDescriptor(4, "PID", DataType.FLOAT, 0, true);
			fieldFieldAgentPID.setRecordIdPresentation(true);
			FieldDescriptor fieldWorkerID = new FieldDescriptor(5, "WORKER_ID", DataType.FLOAT, 0, true) ;
			fieldWorkerID.setRecordIdPresentation(true);
			FieldDescriptor fieldVersion = new FieldDescriptor(6, "AGENT_VERSION", DataType.STRING, 128, true);
			FieldDescriptor fieldConnected = new FieldDescriptor(7, "CONNECTED", DataType.DATE_TIME, 0, false);
			FieldDescriptor fieldActivity = new FieldDescriptor(8, "ACTIVITY", DataType.DATE_TIME, 0, false);
			result.fields.add(fieldServerID);
			result.fields.add(fieldAgentID );
			result.fields.add(fieldAgentName );
			result.fields.add(fieldFieldHostName );
			result.fields.add(fieldFieldAgentPID );
			result.fields.add(fieldWorkerID);
			result.fields.add(fieldVersion);
			result.fields.add(fieldConnected);
			result.fields.add(fieldActivity);
			systemMtdAgents = result;
		}
		return result;
	}

	/**
	 * Описание служебной таблицы MTD_LOCKS
	 * @return Описание таблицы MTD_LOCKS
	 */
	private static TableDescriptor systemMtdLocks;
	/**
	 * MTD_LOCKS descriptor with one index over LOCK_TYPE, NODE_ID and RECORD_ID, marked unique
	 * after its fields are locked.
	 */
	public static TableDescriptor getSystemMtdLocks() {
		TableDescriptor result = systemMtdLocks;
		if(result == null){
			result = new TableDescriptor("MTD_LOCKS", Kind.INTERNAL);

			FieldDescriptor fieldAppID = new FieldDescriptor(0, "APP_ID", DataType.FLOAT, 0, false);
			fieldAppID.setRecordIdPresentation(true);
			FieldDescriptor fieldLockType = new FieldDescriptor(0, "LOCK_TYPE", DataType.FLOAT, 0, false);
			fieldLockType.setRecordIdPresentation(true);
			FieldDescriptor fieldNodeID = new FieldDescriptor(0, "NODE_ID", DataType.FLOAT, 0, false);
			fieldNodeID.setRecordIdPresentation(true);
			FieldDescriptor fieldRecordID = new FieldDescriptor(1, "RECORD_ID", DataType.FLOAT, 0, false);
			fieldRecordID.setRecordIdPresentation(true);
			FieldDescriptor fieldUserID = new FieldDescriptor(2, "USER_ID", DataType.METATREE_NODE, 0, false);
			fieldUserID.setRecordIdPresentation(true);
			FieldDescriptor fieldSessionID = new FieldDescriptor(3, "SESSION_ID", DataType.FLOAT, 0, true); //may be null
			fieldSessionID.setRecordIdPresentation(true);
			FieldDescriptor fieldCreated = new FieldDescriptor(4, "CREATION_TIME", DataType.DATE_TIME, 0, false);

			result.fields.add(fieldAppID);
			result.fields.add(fieldLockType);
			result.fields.add(fieldNodeID);
			result.fields.add(fieldRecordID);
			result.fields.add(fieldUserID);
			result.fields.add(fieldSessionID);
			result.fields.add(fieldCreated);


			IndexDescriptor index = new IndexDescriptor(0);
			index.rawName = result.getRawName() + "_IDX1";
			index.fields.add(fieldLockType); 
			index.fields.add(fieldNodeID);
			index.fields.add(fieldRecordID);
			index.lockFields();
			index.setUnique(true);
			result.indexes.add(index);

			systemMtdLocks = result;
		}
		return result;
	}

	
	
	
	private static TableDescriptor systemMtdTickets;
	/**
	 * MTD_TICKETS descriptor with seven fields and no indexes.
	 */
	public static TableDescriptor getSystemMtdTickets() {
		TableDescriptor result = systemMtdTickets;
		
		if (result == null) {
			result = new TableDescriptor("MTD_TICKETS", Kind.INTERNAL);

			FieldDescriptor fieldIPAddress = new FieldDescriptor(0, "IP_ADDRESS", DataType.STRING, 15, false);
			FieldDescriptor fieldOpCode = new FieldDescriptor(1, "OP_CODE", DataType.INTEGER, 0, false);
			FieldDescriptor fieldNodeID = new FieldDescriptor(2, "NODE_ID", DataType.METATREE_NODE, 0, false);
			FieldDescriptor fieldUserID = new FieldDescriptor(3, "USER_ID", DataType.METATREE_NODE, 0, false);
			FieldDescriptor fieldSessionID = new FieldDescriptor(4, "SESSION_ID", DataType.FLOAT, 0, true); //may be null
			FieldDescriptor fieldCreated = new FieldDescriptor(5, "CREATION_TIME", DataType.DATE_TIME, 0, false);
			FieldDescriptor fieldKey = new FieldDescriptor(6, "KEY", DataType.STRING, 32, false);

			result.fields.add(fieldIPAddress);
			result.fields.add(fieldOpCode);
			result.fields.add(fieldNodeID);
			result.fields.add(fieldUserID);
			result.fields.add(fieldSessionID);
			result.fields.add(fieldCreated);
			result.fields.add(fieldKey);

			systemMtdTickets = result;
		}
		return result;
	}
	
	private static TableDescriptor systemMtdPersistentSessions;
	/**
	 * Returns the cached descriptor early instead of nesting the build in an if, unlike the other
	 * factories.
	 */
	public static TableDescriptor getSystemMtdPersistentSessions() {
		TableDescriptor result = systemMtdPersistentSessions;
		
		if (result != null)
			return result;
		
		result = new TableDescriptor("MTD_PERSISTENT_SESSIONS", Kind.INTERNAL);
		int indx=0;
		
		FieldDescriptor fieldUser = new FieldDescriptor(indx++, "USER_ID", DataType.METATREE_NODE, 0, false);
		FieldDescriptor fieldHash1 = new FieldDescriptor(indx++, "HASH1", DataType.BLOB, 0, false);
		FieldDescriptor fieldCreationTime = new FieldDescriptor(indx++, "CREATION_TIME", DataType.DATE_TIME, 0, false);
		FieldDescriptor fieldLastLoginTime = new FieldDescriptor(indx++, "LAST_LOGIN_TIME", DataType.DATE_TIME, 0, false);
		FieldDescriptor fieldLastUserAgent = new FieldDescriptor(indx++, "LAST_USER_AGENT", DataType.STRING, USER_AGENT_LENGTH, true);

		result.fields.add(fieldUser);
		result.fields.add(fieldHash1);
		result.fields.add(fieldCreationTime);
		result.fields.add(fieldLastLoginTime);
		result.fields.add(fieldLastUserAgent);

		// indx is reset for index numbering. It is post-incremented before the name is built, so
		// the single index gets id 0 but the name suffix 1: MTD_PERSISTENT_SESSIONS_IDX1.
		indx = 0;
		IndexDescriptor index = new IndexDescriptor(indx++);
		index.rawName = result.getRawName() + "_IDX"+indx;
		index.fields.add(fieldUser);
		index.lockFields();
		result.indexes.add(index);

		systemMtdPersistentSessions = result;
		return result;
	}
	
	/**
	 * Descriptors without a node (nodeId 0, such as the service tables) print their raw name; the
	 * others print caption and id. A failure while getting the caption is logged, and '?' replaces
	 * the caption, so this step cannot throw out of toString.
	 */
	@Override
	public String toString() {
		if (nodeId == 0)
			return rawName;

		final String idStr = NumberConverter.doubleToString(nodeId);
		try {
			String caption = getCaption();
			return caption + " [" + idStr + "]";
		} catch (Throwable e) {
			Core.logger.error("TableDescriptor.toString [" + idStr + "]", e);
			return "? [" + idStr + "]";
		}
	}

	/**
	 * Caches the string form of the node id used in log output.
	 */
	public String getLogNodeId() {
		if (logNodeId == null)
			logNodeId = NumberConverter.doubleToString(nodeId);
		return logNodeId;
	}
	
	/**
	 * INTERNAL tables always have the standard key, and EXTERNAL ones only with a single FLOAT key
	 * field. VIRTUAL and VIEW tables never do.
	 */
	public boolean hasStandartPrimaryKey() {
		return kind == Kind.INTERNAL || (kind == Kind.EXTERNAL && primaryKeyFields.size() == 1 && primaryKeyFields.get(0).type == DataType.FLOAT);
	}


	public boolean hasComplexFields() {
		return hasComplexFields;
	}
	
	public boolean hasLobs() {
		return hasLobs;
	}
	
	public boolean hasDeleteDataAudit(){
		return hasDeleteDataAudit;
	}
	private String logNodeId=null;
	
	
	/**
	 * Checks that every link owning its rows points to a table on the same effective database as
	 * this one, and otherwise throws InformException naming the link and the table. It is skipped
	 * when the ini switch is off or this table has no connection. Linked tables that are missing
	 * or have no connection are ignored.
	 */
	public void checkTableLinks() {
		if (!Ini.EnableCascadingDeleteCheck)
			return;

		DatabaseDescriptor d = getDbDescIfExists();
		if (d == null)
			return;

		double rootDbId = d.getEffectiveDatabaseId();
		
		
		try {
			// Called only to fill linkList; the loop below reads the field directly.
			getLinkList();
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
		for(LinkDescriptor link : linkList.getLinks()){
			if (!link.isRowsOwnership())
				continue;
			TableDescriptor linkTable = TableDescriptor.getIfExists(link.getTable());
			if (linkTable == null)
				continue;
			d = linkTable.getDbDescIfExists();
			if (d == null)
				continue;
			double linkDbId = d.getEffectiveDatabaseId();
			// Compares effective ids, so two different connection nodes that resolve to the same
			// database id pass.
			if (rootDbId != linkDbId) {
				StringBuilder msg=new StringBuilder();
				msg.append("Ошибка в настройки связи \"").append(link.getCaption()).append("\" таблицы ");
				MtdEngine.appendNodeNameForLog(msg, nodeId);
				msg.append(":\n каскадное удаление невозможно, если подключения таблиц не совпадают или не совместимы");
				throw new InformException(msg.toString());
			}
		}
	}


}
