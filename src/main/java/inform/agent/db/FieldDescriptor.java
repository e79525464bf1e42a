/*
 * Describes one table column: its numeric id and position, data type, raw and display names,
 * nullability, key and reference flags, auto-value generation, blob storage and default values,
 * plus enums that map stored integer codes to options. Fields are package-private, so code in this
 * package fills them after one of the constructors, and public accessors expose them or values
 * derived from them. Derived results include nullability that honours the primary-key flag,
 * foreign-key targets resolved through TableDescriptor.getIfExists, and index expressions built
 * from a DbScheme's database capabilities. Instances are IntegerHash entries keyed by id.
 */
package inform.agent.db;

import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.DataType;
import inform.agent.scripts.sql.ExtraField;

import java.util.Collection;
import java.util.Collections;

public class FieldDescriptor implements IntegerHash.Entry {
	public static final int KIND_NATIVE = 0;
	public static final int KIND_MULTILOOKUP = 1;
	public static final int KIND_CALCULATED = 2;

	public static final int BLOBFS_TYPE_DEFAULT = 0;
	public static final int BLOBFS_TYPE_SHA1 = 1;

	public static final int FVGOPTION_ONLYINSERT = 0x01;

	public enum MultipleWriteProtection {
		None(0), Fields(1), AllFields(2);
		private int id;

		MultipleWriteProtection(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}

		/**
		 * Linear scan over values(); an unrecognized stored code yields None instead of throwing,
		 * and the other code-mapping enums below follow the same fallback rule with their own
		 * default.
		 */
		public static MultipleWriteProtection get(int id) {
			for (MultipleWriteProtection t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return None;
		}
	}

	public enum BlobRawType {
		BINARY(0), TEXT(1);
		private int id;

		BlobRawType(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}

		public static BlobRawType get(int id) {
			for (BlobRawType t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return BINARY;
		}
	}

	public enum BlobType {
		TEXT(0), IMAGE(1), OBJECT(2), SCHEME(3), REPORT(4), DOCUMENT(5);
		private int id;

		BlobType(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}

		public static BlobType get(int id) {
			for (BlobType t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return TEXT;
		}
	}

	/**
	 * Each generator carries its stored code and whether it runs at commit; TIMESTAMP, USER,
	 * EFFECTIVE_USER and BLOBSIZE are the commit-time ones, the rest are not.
	 */
	public enum AutoValueGenerator {
		NONE(0, false), MAX_VALUE(1, false), ORACLE_SEQUENCE(2, false), TIMESTAMP(3, true), USER(4, true), ORACLE_PROC(5, false), COMPUTER_NAME(6, false), WINDOWS_USER_NAME(7, false), COMPUTER_IP(8, false), SESSION(9, false), EFFECTIVE_USER(10,
		        true), BLOBSIZE(11, true);

		public final int id;
		public final boolean generateOnCommit;

		AutoValueGenerator(int id, boolean generateOnCommit) {
			this.id = id;
			this.generateOnCommit = generateOnCommit;
		}

		public int toInt() {
			return id;
		}

		/**
		 * Create-time means any generator except NONE (code 0) that is not commit-time: MAX_VALUE
		 * (1, false) gives true, TIMESTAMP (3, true) gives false, NONE gives false.
		 */
		public boolean isGenerateOnCreate() {
			return id != 0 && !generateOnCommit;
		}

		public boolean isGenerateOnCommit() {
			return generateOnCommit;
		}

		public static AutoValueGenerator get(int id) {
			for (AutoValueGenerator t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return NONE;
		}
	}

	public enum PostgreSQLReviewType {
		DEFAULT(0), TSVECTOR(1);
		private final int id;

		PostgreSQLReviewType(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}

		public static PostgreSQLReviewType get(int id) {
			for (PostgreSQLReviewType t : values()) {
				if (t.id == id) {
					return t;
				}
			}
			return DEFAULT;
		}
	}

	/**
	 * A non-null instance attached to a field makes isVirtual() true for it.
	 */
	public static class PeriodicFieldStorage {
		public final double tableId;
		public final int fieldId;

		PeriodicFieldStorage(int fieldId, double tableId) {
			this.fieldId = fieldId;
			this.tableId = tableId;
		}
	}

	/**
	 * One entry of multiLookupFields, holding an int path.
	 */
	public static class LookupField {
		public final int[] path;

		LookupField(int[] path) {
			this.path = path;
		}
	}

	public static final int frtNumber = 0;
	public static final int frtRecordID = 1;

	private static FieldDescriptor internalPrimaryKeyField;

	/**
	 * Lazily builds one shared descriptor with index and id -1, name and caption "ID", PRIMARY_KEY
	 * type and not nullable; synchronized so concurrent first calls create a single instance, and
	 * every caller receives that same mutable object.
	 */
	public static synchronized FieldDescriptor getInternalPrimaryKeyField() {
		if (internalPrimaryKeyField == null) {
			internalPrimaryKeyField = new FieldDescriptor(-1);
			internalPrimaryKeyField.id = -1;
			internalPrimaryKeyField.isPrimaryKey = true;
			internalPrimaryKeyField.rawName = internalPrimaryKeyField.caption = "ID";
			internalPrimaryKeyField.type = DataType.PRIMARY_KEY;
			internalPrimaryKeyField.nullable = false;
		}
		return internalPrimaryKeyField;
	}

	/**
	 * Position of the field, separate from id; key() uses id, not this.
	 */
	private int index;
	int id;
	int size;
	String ident;
	DataType type;
	String rawName;
	boolean nullable = true;
	boolean isPrimaryKey;
	boolean isAlternative;
	boolean isRightPadded;
	double referenceId;
	int refFieldId;
	String caption;
	AutoValueGenerator autoValueGenerator = AutoValueGenerator.NONE;
	int valueGeneratorField;
	int valueGeneratorOptions = 0;
	String valueGeneratorName = null;
	BlobRawType blobRawType = BlobRawType.BINARY;
	BlobType blobType = BlobType.TEXT;
	int precision;
	int kind;
	PeriodicFieldStorage periodicStorage;
	boolean dontCheckRefs = false;
	int format = 0;
	MultipleWriteProtection multipleWriteProtection;
	int mwpLabel;
	String blobFS = null;
	int blobFSType = BLOBFS_TYPE_DEFAULT;
	boolean usedForParams; // признак того, что поле может
	                       // использоваться для
	                       // доступа к записи (параметров есть
	                       // поле с
	                       // указанием этого поля)
	Collection<LookupField> multiLookupFields;
	boolean detailAudit;
	boolean deleteDataAudit = false;
	boolean isForeignKey = false;
	String foreignKeyRawName = null;
	boolean isForeignKeyCascadeDelete = false;
	boolean isRecordIdPresentation = false;
	String stringDefValue = null;
	double numberDefValue = 0.0;
	boolean hasDefValue = false;
	PostgreSQLReviewType postgreSQLReviewType = null;
	IntegerSet textExtractionFields;
	int[] blobSizeFields = null;
	boolean autoFill;

	/**
	 * Package-level constructor that sets only the index and explicit defaults, leaving names and
	 * type null until same-package code fills them; every constructor starts precision at -1.
	 */
	FieldDescriptor(int index) {
		this.index = index;
		id = 0;
		size = 0;
		valueGeneratorField = 0;
		isRightPadded = false;
		kind = KIND_NATIVE;
		periodicStorage = null;
		multipleWriteProtection = MultipleWriteProtection.None;
		mwpLabel = 0;
		precision = -1;
	}

	/**
	 * Caption defaults to the raw name; index stays 0 and kind stays KIND_NATIVE.
	 */
	public FieldDescriptor(int id, String rawName, DataType type, int size, boolean nullable) {
		this.id = id;
		this.rawName = rawName;
		this.caption = rawName;
		this.type = type;
		this.size = size;
		this.nullable = nullable;
		precision = -1;
	}

	/**
	 * Forces the type to BLOB; blobRawType chooses binary or text storage.
	 */
	public FieldDescriptor(int id, String rawName, BlobRawType blobRawType, boolean nullable) {
		this.id = id;
		this.rawName = rawName;
		this.caption = rawName;
		this.type = DataType.BLOB;
		this.blobRawType = blobRawType;
		size = 0;
		this.nullable = nullable;
		precision = -1;
	}

	/**
	 * referenceId holds the referenced table id that the foreign-key helpers below look up.
	 */
	public FieldDescriptor(int id, int index, String rawName, String caption, double refTableId) {
		this.id = id;
		this.index = index;
		this.rawName = rawName;
		this.caption = caption;
		this.type = DataType.DIRECTORY;
		size = 0;
		this.nullable = true; // all the directories are nullable
		precision = -1;
		this.referenceId = refTableId;
	}

	/**
	 * ident comes from the extra field's name, while rawName comes from its getRawName().
	 */
	public FieldDescriptor(ExtraField extraField, int index) {
		this.id = extraField.id;
		this.index = index;
		this.caption = extraField.caption;
		this.ident = extraField.name;
		this.rawName = extraField.getRawName();
		this.type = extraField.dataType;
		size = 0;
		nullable = true; // all extra fields are nullable
		precision = -1;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getIdent() {
		return ident;
	}

	public DataType getType() {
		return type;
	}

	public String getRawName() {
		return rawName;
	}

	/**
	 * The primary-key flag overrides nullable: nullable true with isPrimaryKey true reports false.
	 * getNameForIndex reads the raw nullable field instead of this method.
	 */
	public boolean isNullable() {
		return nullable && !isPrimaryKey;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public boolean isAlternativeKey() {
		return isAlternative;
	}

	public double getReferenceId() {
		return referenceId;
	}

	public int getRefFieldId() {
		return refFieldId;
	}

	public String getCaption() {
		return caption;
	}

	public boolean isRecordIdPresentation() {
		return isRecordIdPresentation;
	}

	public void setRecordIdPresentation(boolean recordIdPresentation) {
		isRecordIdPresentation = recordIdPresentation;
	}

	/**
	 * Normalizes the generator code against the field type. DATE_TIME keeps any code; DIRECTORY,
	 * INTEGER, METATREE_NODE, STRING and FLOAT keep the code but clear valueGeneratorField unless
	 * it is USER (4) or BLOBSIZE (11); any other type forces code 0. Example: an INTEGER field
	 * with code 1 becomes MAX_VALUE with valueGeneratorField 0. Code 0 skips the switch and keeps
	 * valueGeneratorField; a nonzero code with a null type throws NullPointerException at the
	 * switch.
	 */
	void setValueGeneratorType(int generatorType) {
		if (generatorType != 0) {
			switch (type) {
				case DATE_TIME:
					break;
				case DIRECTORY:
				case INTEGER:
				case METATREE_NODE:
				case STRING:
				case FLOAT:
					if (generatorType != AutoValueGenerator.USER.toInt() && generatorType != AutoValueGenerator.BLOBSIZE.toInt()) {
						// only USER and BLOBSIZE generators keep their source field
						valueGeneratorField = 0;
					}
					break;
				default:
					generatorType = 0;
			}
		}
		// Codes that match no enum value fall back to NONE.
		autoValueGenerator = AutoValueGenerator.get(generatorType);
	}

	public AutoValueGenerator getAutoValueGenerator() {
		return autoValueGenerator;
	}

	public String getValueGeneratorName() {
		return valueGeneratorName;
	}

	public int getValueGeneratorField() {
		return valueGeneratorField;
	}

	/**
	 * Tests the FVGOPTION_ONLYINSERT bit (0x01) of the options mask; other bits are ignored.
	 */
	public boolean isCalcValueGeneratorForInsertOnly() {
		return (valueGeneratorOptions & FVGOPTION_ONLYINSERT) == FVGOPTION_ONLYINSERT;
	}

	public boolean isRightPadded() {
		return isRightPadded;
	}

	public int getMWPLabel() {
		return mwpLabel;
	}

	public BlobRawType getBlobRawType() {
		return blobRawType;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Virtual when the type is VARIANT, the kind is not native, or periodic storage is set;
	 * isAbstract drops the last test, so a native field with periodic storage is virtual but not
	 * abstract.
	 */
	public boolean isVirtual() {
		return type == DataType.VARIANT || kind != KIND_NATIVE || periodicStorage != null;
	}

	public boolean isAbstract() {
		return type == DataType.VARIANT || kind != KIND_NATIVE;
	}

	public boolean isDetailAudit() {
		return detailAudit;
	}

	public boolean isDeleteDataAudit() {
		return deleteDataAudit;
	}

	public int getKind() {
		return kind;
	}

	public void toLogString(StringBuilder msg) {
		msg.append(caption).append('[').append(id).append(']');
	}

	/**
	 * Produces "caption[id]" and then "[ident]" when Strings.isVoid says ident is not void;
	 * caption "Name", id 5, ident "NAME" gives "Name[5][NAME]".
	 */
	public void toErrorString(StringBuilder msg) {
		toLogString(msg);
		if (!Strings.isVoid(ident)) {
			msg.append('[').append(ident).append(']');
		}
	}

	@Override
	public String toString() {
		return "FD:" + rawName + ":" + type;
	}

	public int getPrecision() {
		return precision;
	}

	public boolean isDontCheckRefs() {
		return dontCheckRefs;
	}

	public int getFormat() {
		return format;
	}

	public boolean hasPeriodicStorage() {
		return periodicStorage != null;
	}

	public PeriodicFieldStorage getPeriodicStorage() {
		return periodicStorage;
	}

	public String getBlobFS() {
		return blobFS;
	}

	public int getBlobFSType() {
		return blobFSType;
	}

	public BlobType getBlobType() {
		return blobType;
	}

	/**
	 * Any blob file-store type other than the default, such as SHA1, counts as hashed.
	 */
	public boolean isHashedBlobFs() {
		return blobFSType != BLOBFS_TYPE_DEFAULT;
	}

	public boolean isHasDefValue() {
		return hasDefValue;
	}

	public String getStringDefValue() {
		return stringDefValue;
	}

	public double getNumberDefValue() {
		return numberDefValue;
	}

	/**
	 * Scores the field for record-access parameters: 0 when usedForParams is set, otherwise -10
	 * for STRING and UNICODE, -20 for FLOAT and INTEGER, -30 for PRIMARY_KEY and -99 for every
	 * other type.
	 */
	public int calcUsedForParamsPriority() {
		if (usedForParams) {
			return 0;
		}
		switch (type) {
			case FLOAT:
			case INTEGER:
				return -20;
			case STRING:
			case UNICODE:
				return -10;
			case PRIMARY_KEY:
				return -30;
			default:
				return -99;
		}
	}

	/**
	 * Never returns null: an unset collection becomes an empty list.
	 */
	public Iterable<LookupField> multiLookupFields() {
		Iterable<LookupField> result = multiLookupFields;
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}

	public boolean isForeignKey() {
		return isForeignKey;
	}

	public boolean isForeignKeyCascadeDelete() {
		return isForeignKeyCascadeDelete;
	}

	/**
	 * Returns the referenced table's raw name only when the field is a foreign key, the table with
	 * id referenceId exists and it has a record-id field; failing any check gives null.
	 * foreignKeyDir runs the same checks and returns the table.
	 */
	public String foreignKeyRefs() {
		if (!isForeignKey) {
			return null;
		}
		TableDescriptor dir = TableDescriptor.getIfExists(referenceId);
		if (dir == null) {
			return null;
		}
		FieldDescriptor recordIdField = dir.getRecordIdField();
		if (recordIdField == null) {
			return null;
		}
		return dir.getRawName();
	}

	public String foreignKeyRawName() {
		return foreignKeyRawName;
	}

	public TableDescriptor foreignKeyDir() {
		if (!isForeignKey) {
			return null;
		}
		TableDescriptor dir = TableDescriptor.getIfExists(referenceId);
		if (dir == null) {
			return null;
		}
		FieldDescriptor recordIdField = dir.getRecordIdField();
		if (recordIdField == null) {
			return null;
		}
		return dir;
	}

	/**
	 * Unlike the two methods above, does not check isForeignKey, so any field whose referenceId
	 * resolves to a table with a record-id field gets that field's raw name.
	 */
	public String foreignKeyRefField() {
		TableDescriptor dir = TableDescriptor.getIfExists(referenceId);
		if (dir == null) {
			return null;
		}
		FieldDescriptor recordIdField = dir.getRecordIdField();
		if (recordIdField == null) {
			return null;
		}
		return recordIdField.getRawName();
	}

	/**
	 * Without a scheme returns the raw name unchanged. With strongUnique and a nullable field,
	 * wraps the case-adjusted name in coalesce with a type-specific zero from DatabaseCaps, so
	 * every null maps to one constant that the unique index compares. Example: nullable INTEGER
	 * "CODE" gives "(coalesce(CODE, 0))" when toCaseIfNeed leaves it as is; types not listed, such
	 * as FLOAT, use "0.0".
	 */
	public String getNameForIndex(boolean strongUnique, DbScheme scheme) {
		if (scheme == null) {
			return getRawName();
		}
		DatabaseCaps caps = scheme.getDatabaseType().caps();
		if (strongUnique && nullable) {
			String result = "(coalesce(" + scheme.toCaseIfNeed(getRawName()) + ", ";
			switch (type) {
				case DATE_TIME:
					result += caps.c_zeroTime2sql();
					break;
				case INTEGER:
					result += "0";
					break;
				case STRING:
				case UNICODE:
					result += caps.c_string2sql("", false);
					break;
				case BOOLEAN:
					result += caps.c_bool2sql(false);
					break;
				default:
					result += "0.0";
					break;
			}
			result += "))";
			return result;
		} else {
			return scheme.toCaseIfNeed(getRawName());
		}
	}

	/**
	 * Hash key is id, not index, so IntegerHash lookups go by id; the internal primary key field
	 * has key -1.
	 */
	@Override
	public int key() {
		return id;
	}

	public PostgreSQLReviewType getPostgreSQLReviewType() {
		return postgreSQLReviewType;
	}

	public IntegerSet getExtractionTextFields() {
		return textExtractionFields;
	}

	public boolean isAutoFill() {
		return autoFill;
	}

	public boolean hasExtractionText() {
		return textExtractionFields != null;
	}

	public int[] getBlobSizeFields() {
		return blobSizeFields;
	}

	/**
	 * Requires a non-null and non-empty array, unlike getBlobSizeFields, which may return null.
	 */
	public boolean hasBlobSizeFields() {
		return blobSizeFields != null && blobSizeFields.length > 0;
	}
}
