/*
 * Integer tag numbers for datamodel content, grouped by naming prefix. The same number is reused
 * across groups (1 is the value of six different constants, for example), so a tag number only
 * identifies a constant together with the group it is read in. Interface constants are implicitly
 * public, static and final, and implementing classes can use them unqualified.
 */
package inform.agent.mtd.obj;

public interface DatamodelTags {
	static final int TAG_DM_ID = 1;
	static final int TAG_DM_PARENT_ID = 2;
	static final int TAG_DM_TYPE = 3;
	static final int TAG_DM_PARAMS = 4;
	static final int TAG_DM_IDENTIFICATOR = 5;
	static final int TAG_DM_EXTRA_INFO = 6;
	static final int TAG_DM_DESCRIPTION = 7;
	static final int TAG_DM_UNIQUE_ID = 8;
	static final int TAG_DM_NAME = 10;
	static final int TAG_DM_VALUE = 11;

	/**
	 * This run goes from 20 to 58 with no constants for 29, 39 and 52, and many of its values are
	 * taken again by later groups.
	 */
	static final int TAG_DM_TABLE_ID = 20;
	static final int TAG_DM_SYS_LINK = 21;
	static final int TAG_DM_SORT_FIELD_ID = 22;
	static final int TAG_DM_SORT_DS_ID = 23;
	static final int TAG_DM_SORT_IS_ASC = 24;
	static final int TAG_DM_FIND_FILTER = 25;
	static final int TAG_DM_FIND_PARAMS = 26;
	static final int TAG_DM_SORT_DIRECTION = 27;
	static final int TAG_DM_CUSTOM_SORT = 28;
	static final int TAG_DM_LOAD_ALL_CONTENTS = 30;
	static final int TAG_DM_MAX_ROW_COUNT = 31;
	static final int TAG_DM_VIRTUAL = 32;
	static final int TAG_DM_FETCH_KIND = 33;
	static final int TAG_DM_EXTERNAL_PARAMS = 34;
	static final int TAG_DM_EXTERNAL_NODE_ID = 35;
	static final int TAG_DM_RELATION_TYPE = 36;
	static final int TAG_DM_AUTO_REFRESH_OBSOLETE = 37;
	static final int TAG_DM_RELATION_MAP = 38;
	static final int TAG_DM_ISOLATED_CACHE = 40;
	static final int TAG_DM_PERIODIC_BIND = 41;
	static final int TAG_DM_VISIBLE_FIELDS = 42;
	static final int TAG_DM_FILTER_NODE_TYPE = 43;
	static final int TAG_DM_DATA_CACHE_KIND = 44;
	static final int TAG_DM_BLOB_RECEIVING = 45;
	static final int TAG_DM_GEO_FORMAT = 46;
	static final int TAG_DM_CHECK_REF_MSG = 47;
	static final int TAG_DM_TABLE_PARAMS = 48;
	static final int TAG_DM_EXTERNAL_SILENT_LOG = 49;
	static final int TAG_DM_FILTER_CONTENT = 50;
	static final int TAG_DM_VAR_MAX_ROW_COUNT = 51;

	/**
	 * The four DPF constants that follow restart numbering at 1 and run to 4, so they overlap the
	 * first group.
	 */
	static final int TAG_DM_DATA_PREFETCH = 53;
	static final int TAG_DM_DPF_FIELD_ID = 1;
	static final int TAG_DM_DPF_PARAM_ID = 2;
	static final int TAG_DM_DPF_DS_ID = 3;
	static final int TAG_DM_DPF_DEPTH = 4;

	/**
	 * The run resumes after 53; 52 is the value of TAG_DM_SORT_MODIFICATOR further down.
	 */
	static final int TAG_DM_CURSOR_CACHE_KIND = 54;
	static final int TAG_DM_RELOAD_VIRTUAL_DS = 55;
	static final int TAG_DM_GRADUAL_LOADING = 56;
	static final int TAG_DM_CHUNK_DATA_SIZE = 57;
	static final int TAG_DM_ASYNC_FETCH = 58;

	/**
	 * These two repeat 50 and 51, the values of TAG_DM_FILTER_CONTENT and
	 * TAG_DM_VAR_MAX_ROW_COUNT, so the number alone does not tell them apart.
	 */
	static final int TAG_DM_GENERATOR_ID = 50;
	static final int TAG_DM_PARAM_APPLYING = 51;

	static final int TAG_DM_DIR_REF_FIELD = 70;

	static final int TAG_DM_VS_FIELD_ID = 1;

	/**
	 * Source and destination pairs numbered 1 to 4, again overlapping other groups.
	 */
	static final int TAG_DM_SOU_DATASOURCE = 1;
	static final int TAG_DM_SOU_FIELD_ID = 2;
	static final int TAG_DM_DEST_DATASOURCE = 3;
	static final int TAG_DM_DEST_FIELD_ID = 4;

	/**
	 * Values 1 to 19 are assigned here without gaps.
	 */
	static final int TAG_DM_ON_BEFORE_SCROLL = 1;
	static final int TAG_DM_ON_AFTER_SCROLL = 2;
	static final int TAG_DM_ON_BEFORE_APPEND = 3;
	static final int TAG_DM_ON_AFTER_APPEND = 4;
	static final int TAG_DM_ON_BEFORE_CHANGE = 5;
	static final int TAG_DM_ON_AFTER_CHANGE = 6;
	static final int TAG_DM_ON_BEFORE_DELETE = 7;
	static final int TAG_DM_ON_AFTER_DELETE = 8;
	static final int TAG_DM_ON_FILL_DATA = 9;
	static final int TAG_DM_ON_SCROLLED = 10;
	static final int TAG_DM_SECURITY_ID = 11;
	static final int TAG_DM_ON_CHECK_CONSTRANTS = 12;
	static final int TAG_DM_DELETE_MSG = 13;
	static final int TAG_DM_ON_APPLY_FILTER = 14;
	static final int TAG_DM_KEEP_HISTORY = 15;
	static final int TAG_DM_NULL_SORT_TYPE = 16;
	static final int TAG_DM_ON_GET_RECORD_DESCRIPTION = 17;
	static final int TAG_DM_REFRESH_ON_EXTERNAL_CHANGES = 18;
	static final int TAG_DM_EXECUTION_TYPE = 19;
	/**
	 * From here the values jump to 47, 50, 51 and 53; each also belongs to a constant in the run
	 * that starts at TAG_DM_TABLE_ID (47 equals TAG_DM_CHECK_REF_MSG, for example).
	 */
	static final int TAG_DM_CHECK_REPLICATION = 47;

	static final int TAG_DM_REFRESH_PERIOD = 50;

	static final int TAG_DM_DROP_BLOB_CACHE_ON_COMMIT = 51;

	static final int TAG_DM_DO_COMPRESS_DATA = 53;

	/**
	 * Field tags run from 30 to 49, with 34 and 47 unassigned in this group.
	 */
	static final int TAG_DM_BEGIN_FIELD = 30;
	static final int TAG_DM_END_FIELD = 31;
	static final int TAG_DM_FIELD_NAME = 32;
	static final int TAG_DM_FIELD_ON_CHANGE = 33;
	static final int TAG_DM_VALUE_INT = 35;
	static final int TAG_DM_VALUE_DOUBLE = 36;
	static final int TAG_DM_VALUE_STRING = 37;
	static final int TAG_DM_VALUE_DATATIME = 38;
	static final int TAG_DM_VALUE_FIELD_DS = 39;
	static final int TAG_DM_VALUE_FIELD_ID = 40;
	static final int TAG_DM_VALUE_RECORD = 41;
	static final int TAG_DM_VALUE_CONST = 42;
	static final int TAG_DM_NOT_NULL = 43;
	static final int TAG_DM_FIELD_EXPRESSION = 44;
	static final int TAG_DM_FIELD_ON_BEFORE_CHANGE = 45;
	static final int TAG_DM_VALUE_NULL = 46;

	static final int TAG_DM_FIELD_MUSTINPUTMESSAGE = 48;
	static final int TAG_DM_FIELD_ON_VALIDATE = 49;

	static final int TAG_DM_SORT_MODIFICATOR = 52;

	/**
	 * Expression tags restart at 1 and run to 5.
	 */
	static final int TAG_DM_EXP_HEADER = 1;
	static final int TAG_DM_EXP_VALUE = 2;
	static final int TAG_DM_EXP_FIELD_REF = 3;
	static final int TAG_DM_EXP_EXTERNAL_VALUE = 4;
	static final int TAG_DM_TERM_OPERATOR_ARG = 5;
}
