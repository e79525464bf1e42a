/*
 * Defines numeric tag identifiers and bit flags as public static int constants and has no behavior
 * of its own. The values fall into several independent number spaces: stored node and user tags
 * (TAG_MTD_*, 1 to 38 and 100 to 124), a second TAG_NODE_* sequence that restarts at 1,
 * request-option bits (ro*), table filter tags, data source fields (TAG_UDL_*), server IP fields
 * and content attribute fields. Because these spaces reuse the same small numbers, a value
 * identifies a field only together with its group, and a new constant needs a number that is
 * unused within its group.
 */
package inform.agent.mtd;

public class MtdTags {

	/**
	 * TAG_MTD_* node tags are consecutive from 1 to 30. Entries marked OBSOLATE still hold their
	 * numbers, so those numbers are taken within this sequence.
	 */
	public final static int TAG_MTD_NODE_HEADER = 1;
	public final static int TAG_MTD_NODE_ACL = 2;
	public final static int TAG_MTD_NODE_NAME = 3;
	public final static int TAG_MTD_SYMLINK_OBSOLATE = 4;
	public final static int TAG_MTD_NODE_DATA = 5;
	public final static int TAG_MTD_NODE_DATAFILE_ID = 6;
	public final static int TAG_MTD_NODE_TIME_OBSOLATE = 7;
	public final static int TAG_MTD_NODE_IDENTIFIER = 8;
	public final static int TAG_MTD_NODE_DESCRIPTION = 9;
	public final static int TAG_MTD_NODE_UIMETRICS = 10;
	public final static int TAG_MTD_UNDELETE_INFO_OBSOLATE = 11;
	public final static int TAG_MTD_NODE_DATAFILE_DESCRIPTOR = 12;
	public final static int TAG_MTD_NODE_DEFAULT_ACTION = 13;
	public final static int TAG_MTD_NODE_INLINE_CONTENT = 14;
	public final static int TAG_MTD_UNDELETE_INFO = 15;
	public final static int TAG_MTD_NODE_OWNER = 16;
	public final static int TAG_MTD_STRICT_SYMLINK = 17;
	public final static int TAG_MTD_NODE_ACL_INHERITED = 18;
	public final static int TAG_MTD_TABLE_DATA_UPDATE = 19;
	public final static int TAG_MTD_PRECEDING_NODE = 20;
	public final static int TAG_MTD_STORAGE_LAYER = 21;
	public final static int TAG_MTD_NODE_ORDER = 22;
	public final static int TAG_MTD_NODE_LAYER = 23;
	public final static int TAG_MTD_REF_ID = 24;
    public final static int TAG_MTD_LAST_REPLICA_TIME = 25;
    public final static int TAG_MTD_NODE_CREATION_TIME = 26;
    public final static int TAG_MTD_CONTENT_MODIFICATION_TIME = 27;
    public final static int TAG_MTD_ATTRS_MODIFICATION_TIME = 28;
    public final static int TAG_MTD_LAST_ACCESS_TIME = 29;
    public final static int TAG_MTD_CHILD_ID_LIST = 30;
    /**
     * The TAG_MTD_* node sequence skips 31 and resumes here at 32, running to 38.
     */
    public static final int TAG_MTD_CONTENT_MODIFICATION_USER_ID = 32;
    public static final int TAG_MTD_NODE_REGISTRATE_AUDIT_EVENTS = 33;
    public static final int TAG_MTD_NODE_STATE = 34;
    /**
     * The low byte holds the node state value. Masking keeps bits 0x01 to 0x80, so
     * NODE_STATE_DISABLED (0x1) survives the mask.
     */
    public static final int NODE_STATE_MASK = 0xff;
    public static final int NODE_STATE_DISABLED = 0x1;
    /**
     * 0x100 sits just above the 0xff mask, so it can be OR-ed onto a state without changing the
     * masked value; for example 0x101 & NODE_STATE_MASK = 0x1.
     */
    public static final int NODE_STATE_WORK = 0x100;
    public static final int TAG_MTD_REPL_DELETED_NODE = 35;
    /**
     * These restart at 1 and 2, the same values as TAG_MTD_NODE_HEADER and TAG_MTD_NODE_ACL, so
     * their meaning depends on which group is being read.
     */
    public static final int TAG_MTD_REPL_DELETED_NODE_ID = 1;
    public static final int TAG_MTD_REPL_DELETED_NODE_INFO = 2;
    public static final int TAG_MTD_NODE_CHILDREN_TYPES = 36;
    public static final int TAG_MTD_NODE_CHILDREN_ACL = 37;
    public static final int TAG_MTD_NODE_CHILDREN_ACL_INHERITED = 38;

    /**
     * User tags form a separate block from 100 to 124, well above the node tags' 1 to 38, so the
     * two blocks do not clash within the TAG_MTD_* space.
     */
    public final static int TAG_MTD_USER_ID_OBSOLATE = 100;
	public final static int TAG_MTD_USER_HASH = 101;
	public final static int TAG_MTD_USER_SALT = 102;
	public final static int TAG_MTD_USER_GROUP_OBSOLATE = 103;
	public final static int TAG_MTD_USER_HAS_STARTUP = 104;
	public final static int TAG_MTD_USER_GROUPS = 105;
	public final static int TAG_MTD_USER_ADMIN_OBSOLATE = 106;
	public final static int TAG_MTD_USER_CONSTANTS = 107;
	public final static int TAG_MTD_USER_ROLE = 108;
	public final static int TAG_MTD_USER_PROPS = 109;
	public static final int TAG_MTD_USER_UI_SETTINGS = 110;
	public static final int TAG_MTD_USER_INHERIT_UI_SETTINGS = 111;
	public static final int TAG_MTD_USER_DB_LOGINS = 112;
	public static final int TAG_MTD_USER_SERVER_IPS = 113;
	public static final int TAG_MTD_USER_INHERIT_SERVER_IPS = 114;
	public static final int TAG_MTD_USER_LOCKED = 115;
	public static final int TAG_MTD_USER_SINGLE_LOGIN = 116;
	public static final int TAG_MTD_USER_CHANGEPASWORDONLOGIN = 117;
	/**
	 * 117 is followed by 119; no TAG_MTD_USER_* constant uses 118.
	 */
	public static final int TAG_MTD_USER_ACTIVEDIRECTORYLOGIN = 119;
    
    public final static int TAG_MTD_USER_LASTPASSWORDCHANGE = 120;
    
    /**
     * The SHA-256 hash and salt get their own numbers, distinct from TAG_MTD_USER_HASH and
     * TAG_MTD_USER_SALT (101, 102), so both pairs can be stored side by side.
     */
    public final static int TAG_MTD_USER_SHA256_HASH = 121;
    public final static int TAG_MTD_USER_SHA256_SALT = 122;

    public final static int TAG_MTD_TIME_ZONE_SOURCE_MS = 123;

    /**
     * 124 is the highest TAG_MTD_* value.
     */
    public final static int TAG_MTD_NODE_INLINE_DSL_CONTENT = 124;

	// Seders ids

	public final static int TAG_NODE_ID = 1;
	/**
	 * TAG_NODE_* values restart at 1 with TAG_NODE_ID, so 1 to 21 here equal TAG_MTD_* node values
	 * numerically; for example, TAG_NODE_NAME and TAG_MTD_SYMLINK_OBSOLATE are both 4.
	 */
	public final static int TAG_NODE_TYPE = 2;
	public final static int TAG_NODE_PARENT_ID = 3;
	public final static int TAG_NODE_NAME = 4;
	public final static int TAG_NODE_ACL = 5;
	public final static int TAG_NODE_SIZE = 6;
	public final static int TAG_NODE_SYMLINK_ID = 7;
	public final static int TAG_NODE_STYLE = 8;
	public final static int TAG_NODE_CUSTOM_IMAGE_ID = 9;
	public final static int TAG_HAS_CHILDREN = 10;
	public final static int TAG_NODE_TIME = 11;
	public final static int TAG_NODE_DESCRIPTION = 12;
	public final static int TAG_NODE_IDENTIFIER = 13;
	public final static int TAG_NODE_PATH = 14;
	public final static int TAG_NODE_IDPATH = 15;
	public final static int TAG_NODE_DEFAULT_ACTION = 16;
	public final static int TAG_NODE_INHERITED_ACL = 17;
	public final static int TAG_NODE_ACCESS = 18;
	public final static int TAG_NODE_STRICT_SYMLINK = 19;
	public final static int TAG_NODE_ACL_INHERITED = 20;
	public final static int TAG_NODE_PRECEDING_ID = 21;
	public final static int TAG_REQUEST_OPTIONS = 22;

	/**
	 * Each option is a single distinct bit from 0x1 to 0x400, so several can be OR-ed into one int
	 * and tested with AND. For instance roNodePath | roAcl = 0x9, and (0x9 & roSize) == 0.
	 */
	public static final int roNodePath =       0x00001;
	public static final int roNodeIDPath =     0x00002;
	public static final int roDoExcept =       0x00004;
	public static final int roAcl =            0x00008; // Отправить информацию о ACL на узле по запросу
	public static final int roRealPath =       0x00010; // Возвращать реальный путь и не корректировать его с учётом привилегий доступа и прав пользователя на узле
	public static final int roCopyChild =      0x00020; // Требуется полное копирование списка узлов
	public static final int roSize =           0x00040; // Запрашивать размер файла
	public static final int roRecordCount =    0x00080; // Запрашивать количество записей в таблицах
	public static final int roDecoration =     0x00100; // Требуется атрибуция узлов по данным из MetaAttributes
	public static final int roUserInfo =       0x00200;
	public static final int roAlreadyTranslated = 0x00400;
	/**
	 * This is not a single bit: 0x300 = roDecoration (0x100) | roUserInfo (0x200). A test like
	 * (options & roCheckUT) != 0 is true if either bit is set, while comparing the result with ==
	 * roCheckUT needs both bits.
	 */
	public static final int roCheckUT =           0x00300;

    /**
     * The TAG_NODE_* sequence continues from 22 after the ro* flags and runs without gaps up to
     * 57.
     */
    public static final int TAG_REQUEST_NODE_LIST = 23;
    public static final int TAG_DROP_CHILDREN_ACL = 24;
    public static final int TAG_MOVE_NODE_LAST = 25;
    public static final int TAG_NODE_HISTORY_ENTRY = 26;
    public static final int TAG_NODE_RECORD_COUNT = 27;
    public static final int TAG_NODE_CONTENT_ATTRIBUTE = 28;
    public static final int TAG_NODE_REPL_ID = 29;
    public static final int TAG_NODE_USER_HASH = 30;
    public static final int TAG_NODE_USER_SALT = 31;
    public static final int TAG_NODE_USER_GROUPS_OBSOLATE = 32;
    public static final int TAG_NODE_USER_NAME = 33;
    public static final int TAG_NODE_USER_GROUP_NODES = 34;
    public static final int TAG_NODE_USER_INHERITED_STARTUP = 35;
    public static final int TAG_NODE_USER_ADMINISTRATOR_OBSOLATE = 36;
   	public static final int TAG_NODE_USER_CONSTANTS = 37;
	public static final int TAG_NODE_USER_ROLE = 38;
	public static final int TAG_NODE_USER_UI_SETTINGS = 39;
	public static final int TAG_NODE_STORAGE_LAYER = 40;
	public static final int TAG_NODE_SET_CHILD_STORAGE_LAYER = 41;
	public static final int TAG_NODE_USER_PROPS = 42;
	public static final int TAG_NODE_SELF_TIME = 43;
	public static final int TAG_NODE_USER_INHERIT_UI_SETTINGS = 44;
	public static final int TAG_NODE_USER_DB_LOGINS = 45;
	public static final int TAG_NODE_CREATION_TIME = 46;
	public static final int TAG_NODE_CONTENT_MODIFICATION_TIME = 47;
	public static final int TAG_NODE_ATTRS_MODIFICATION_TIME = 48;
	public static final int TAG_NODE_LAST_ACCESS_TIME = 49;
	public static final int TAG_NODE_USER_SERVER_IPS = 50;
	public static final int TAG_NODE_USER_INHERIT_SERVER_IPS = 51;
	public static final int TAG_NODE_USER_LOCKED = 52;
	/**
	 * The values 53 to 57 (TAG_NODE_PIN_ID to TAG_NODE_STATE) are also the values of
	 * TAG_NODE_BEGIN_DATE to TAG_SEARCH_ALL below, so the same number means different fields in
	 * node data and in table filters.
	 */
	public static final int TAG_NODE_PIN_ID = 53;
    public static final int TAG_NODE_CONTENT_MODIFICATION_USER_ID = 54;
    public static final int TAG_NODE_USER_HAS_PASSWORD = 55;
    public static final int TAG_NODE_REGISTRATE_AUDIT_EVENTS = 56;
    public static final int TAG_NODE_STATE = 57;
    /**
     * Both lie above NODE_STATE_WORK (0x100) and outside NODE_STATE_MASK, so 0x1, 0x100, 0x200 and
     * 0x400 occupy separate bits; for example, NODE_STATE_SET_DISABLED | NODE_STATE_SET_ENABLED =
     * 0x600.
     */
    public static final int NODE_STATE_SET_DISABLED = 0x200;
    public static final int NODE_STATE_SET_ENABLED = 0x400;

	// Фильтры над таблицами

	public static final int TAG_NODE_BEGIN_DATE = 53;
	/**
	 * Filter numbering begins at 53 with TAG_NODE_BEGIN_DATE and runs to 69 without gaps,
	 * continuing past the node tags' last value of 57.
	 */
	public static final int TAG_NODE_END_DATE = 54;
	public static final int TAG_NODE_COMPARE_TYPE = 55;
	public static final int TAG_NODE_TEXT = 56;
	public static final int TAG_SEARCH_ALL = 57;
    public static final int TAG_NODE_DATE_TYPE = 58;
    public static final int TAG_NODE_FIND_WITH_FULLPATH = 59;
    public static final int TAG_NODE_DATE_TYPE_EX = 60;
    public static final int TAG_NODE_CONTENT_SEARCH_BY_ID_OBSOLATE = 61;
    public static final int TAG_NODE_REPL_NODE_ID = 62;
    public static final int TAG_NODE_CHILDREN_TYPES = 63;
    public static final int TAG_NODE_CHILDREN_ACLS = 64;
    public static final int TAG_NODE_CHILDREN_ACLS_INHERITED = 65;
    public static final int TAG_NODE_IN_TRASH = 66;
    public static final int TAG_NODE_FIND_STRICT = 67;
    public static final int TAG_NODE_FIND_REGEXP = 68;
    public static final int TAG_NODE_FIND_IDS_LIST = 69;

    /**
     * After 69 the numbering jumps to 80, leaving 70 to 79 unused. These user tags run from 80 to
     * 116, with only 85 skipped.
     */
    public static final int TAG_NODE_USER_SINGLE_LOGIN = 80;
    public static final int TAG_NODE_USER_CHANGEPASSWORDONLOGIN = 81;
    public static final int TAG_NODE_USER_ACTIVEDIRECTORYLOGIN = 82;
    public static final int TAG_NODE_USER_STARTUP = 83;
    public static final int TAG_NODE_USER_INHERITED_CONSTANTS = 84;

    public static final int TAG_NODE_USER_DISPLAYED_PASS_HASH = 86;

    public static final int TAG_NODE_USER_MODIFY_PROPS = 87;

    public static final int TAG_NODE_USER_SAVE_PER_RECORD = 88;
    public static final int TAG_NODE_USER_INHERITED_SAVE_PER_RECORD = 89;

    /**
     * Many user permission tags come in pairs: the value itself and its INHERITED counterpart on
     * the next number, such as 90 and 91 here.
     */
    public static final int TAG_NODE_USER_CAN_SETUP_USER = 90;
    public static final int TAG_NODE_USER_INHERITED_CAN_SETUP_USER = 91;
    public static final int TAG_NODE_USER_CAN_CREATE_ANY_NODES = 92;
    public static final int TAG_NODE_USER_CAN_CREATE_NODE_TYPES = 93;
    public static final int TAG_NODE_USER_INHERITED_CAN_CREATE_NODE_TYPES = 94;
    public static final int TAG_NODE_USER_SIMPLE_POPUP = 95;
    public static final int TAG_NODE_USER_INHERITED_SIMPLE_POPUP = 96;

    public static final int TAG_NODE_USER_CAN_WRITE_PUBLIC_FILTERS = 97;
    public static final int TAG_NODE_USER_INHERITED_CAN_WRITE_PUBLIC_FILTERS = 98;

    public static final int TAG_NODE_USER_CAN_OPERATE_PEX_OBSOLETE = 99;
    public static final int TAG_NODE_USER_INHERITED_CAN_OPERATE_PEX_OBSOLETE = 100;

    public static final int TAG_NODE_USER_CARD_ID = 101;

    public static final int TAG_NODE_USER_CAN_VIEW_DATA_HISTORY = 102;
    public static final int TAG_NODE_USER_INHERITED_CAN_VIEW_DATA_HISTORY = 103;
    public static final int TAG_NODE_USER_CAN_VIEW_METADATA_HISTORY = 104;
    public static final int TAG_NODE_USER_INHERITED_CAN_VIEW_METADATA_HISTORY = 105;

    public static final int TAG_NODE_USER_CAN_WRITE_PEX = 106;
    public static final int TAG_NODE_USER_INHERITED_CAN_WRITE_PEX = 107;
    public static final int TAG_NODE_USER_CAN_UPLOAD_PEX = 108;
    public static final int TAG_NODE_USER_INHERITED_CAN_UPLOAD_PEX = 109;

    public static final int TAG_NODE_USER_POSSIBLE_LOGIN_COUNT = 110;

    public static final int TAG_NODE_USER_EDIT_NODE = 111;
    public static final int TAG_NODE_USER_INHERITED_EDIT_NODE = 112;


    public static final int TAG_NODE_USER_USE_ROLES_TABLE = 113;
    public static final int TAG_NODE_USER_SERVICE_USER = 114;

    /**
     * These are kept apart from TAG_NODE_USER_HASH and TAG_NODE_USER_SALT (30, 31), as
     * TAG_MTD_USER_SHA256_HASH and TAG_MTD_USER_SHA256_SALT (121, 122) are in the stored tags.
     */
    public static final int TAG_NODE_USER_SHA256_HASH = 115;
    public static final int TAG_NODE_USER_SHA256_SALT = 116;


	// Поля запроса инофрмации об источнике данных
	public final static int TAG_UDL_BEGIN_DATABASE = 1;
	/**
	 * UDL fields restart at 1 and run to 5, so they share values with every other group that
	 * starts at 1.
	 */
	public final static int TAG_UDL_END_DATABASE = 2;
	public final static int TAG_UDL_LOGIN = 3;
	public final static int TAG_UDL_PASS = 4;
	public static final int TAG_UDL_DB_PROPS = 5;

    /**
     * Server IP fields form another group, restarting at 1 and numbered 1 to 3.
     */
    public static final int TAG_USER_SERVER_ALL_IP = 1;
    public static final int TAG_USER_SERVER_IP = 2;
    public static final int TAG_USER_SERVER_NAME = 3;

    /**
     * Content attribute fields also restart at 1 and have only two members.
     */
    public final static int TAG_CNTATTR_TIME = 1;
    public final static int TAG_CNTATTR_SUBTYPE = 2;
}
