/*
 * Describes one table index: its id, names, ordered fields, uniqueness and storage options,
 * spatial bounds, an optional condition and a per-database bit mask. Fields are either collected
 * into a growable list and then frozen by lockFields, or given as an array and frozen at once.
 * isApplicableTo maps a database type to one bit of the mask, and fieldsList renders the field
 * names as a column list. ConditionItem collects the allowed values for one field and renders them
 * as a parenthesised OR group.
 */
package inform.agent.db;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IndexDescriptor {
	public static final int TAG_TBL_IDX_ID=1;
	public static final int TAG_TBL_IDX_NAME=2;
	public static final int TAG_TBL_IDX_FIELD_ID=3;
	public static final int TAG_TBL_IDX_UNIQUE=4;
	public static final int TAG_TBL_IDX_RAW_NAME=5;
	public static final int TAG_IDX_UNIQUE_ERR_MSG=6;
	public static final int TAG_TBL_IDX_CLUSTERED=7;
	public static final int TAG_TBL_IDX_COMPRESSED_FIELDS=8;
	public static final int TAG_TBL_IDX_BITMAP=9;
	public static final int TAG_TBL_IDX_DIM1_MIN=10;
	public static final int TAG_TBL_IDX_DIM1_MAX=11;
	public static final int TAG_TBL_IDX_DIM2_MIN=12;
	public static final int TAG_TBL_IDX_DIM2_MAX=13;
	public static final int TAG_TBL_IDX_DIM_TOLERANCE=14;
	public static final int TAG_TBL_IDX_DBTYPE_MASK = 16;
	public static final int TAG_TBL_IDX_NONUSAGE = 17;
	public static final int NONUSAGE_BITMAP = 0;
	public static final int NONUSAGE_CLUSTERED = 1;
	public static final int NONUSAGE_COMPRESSEDFIELDS = 2;
	public static final int TAG_TBL_IDX_METHOD = 18;
	public static final int TAG_TBL_IDX_CONDITION = 19;
	public static final int TAG_TBL_IDX_CONDITION_FIELD = 1;
	public static final int TAG_TBL_IDX_CONDITION_VALUE = 2;
	public static final int TAG_TBL_IDX_CONDITION_KIND = 3;
	public static final int TAG_TBL_IDX_STRONG_UNIQUE = 20;
	public static final int TAG_TBL_IDX_USE_TGRM = 21;
	/**
	 * These dbm values are single bits, so they can be combined in databaseMask and tested by
	 * isApplicableTo.
	 */
	public static final int dbmOther = 1;
	public static final int dbmOracle = 2;
	public static final int dbmMSSql = 4;
	public static final int dbmPgSql = 8;
	public static final int dbmH2 = 16;
	public static final int TAG_TBL_IDX_FIELD_RAW_NAME=99;
	public static final int TAG_TBL_IDX_FIELD_UNSUPPORTED=100;
	public static enum Method {
		DEFAULT(0),
		BTREE(1),
		GiST(2),
		SPGiST(3),
		GIN(4),
		BRIN(5),
		RUM(6);
		int method;
		private Method(int method){
			this.method=method;
		}
		public int toInt(){
			return method;
		}
		public static Method toMethod(int method){
			for (Method t : Method.values()){
				if (t.method==method){
					return t;
				}
			}
			// Any code without a matching constant, such as 7, falls back to DEFAULT instead of
			// failing.
			return Method.DEFAULT;
		}
	}
	final int id;
	String name;
	String rawName;
	String uniqueErrorMsg="";
	List<FieldDescriptor> fields;
	boolean unique, strongUnique, bitmap, clustered, descending;
	boolean SDOType, SRIDChanged, useTGRM;
	int compressedFieldsCount;
	double Dim1Min;
	double Dim1Max;
	double Dim2Min;
	double Dim2Max;
	double DimTolerance;
	/**
	 * The default -1 has every bit set, so an index with no mask applies to every database type.
	 */
	int databaseMask = -1;
	String condition;
	Method method=Method.DEFAULT;

	public IndexDescriptor(int id) {
		this.id = id;
		fields=new ArrayList<>();
	}
	public IndexDescriptor (int id,String rawName,FieldDescriptor[] fields) {
		this.id=id;
		this.rawName=rawName;
		// The list wraps the given array, so later writes to that array show through, while the
		// list itself rejects changes.
		this.fields=Collections.unmodifiableList(Arrays.asList(fields));
	}
	void lockFields() {
		// After this call the list can no longer be changed, so fields must be added before it.
		this.fields=Collections.unmodifiableList(fields);
	}
	public void setSRIDChanged(boolean Value) {
		this.SRIDChanged = Value;
	}
	public int getId() {
		return id;
	}
	public boolean isBitmap() {
		return bitmap;
	}
	public boolean isClustered() {
		return clustered;
	}
	public int getCompressedFieldsCount() {
		return compressedFieldsCount;
	}
	public String getCondition() {
		return condition;
	}
	public Method getMethod() {
		return method;
	}
	public Collection<FieldDescriptor> getFields() {
		return fields;
	}
	public String fieldsList() {
		return fieldsList(false, null, null);
	}
	public String fieldsList(boolean strongUnique, DbScheme scheme, String fieldOptions) {
		StringBuilder result=new StringBuilder();
		// The first name gets a leading space and later ones a comma, so fields a and b with
		// options "desc" give " a desc,b desc"; an empty field list gives an empty string.
		char delim=' ';
		for (FieldDescriptor fd:fields){
			result.append(delim);
			result.append(fd.getNameForIndex(strongUnique, scheme));
			if (null != fieldOptions && !fieldOptions.isEmpty()) {
				result.append(" ").append(fieldOptions);
			}
			delim=',';
		}
		return result.toString();
	}
	public String getName() {
		return name;
	}
	public String getRawName() {
		return rawName;
	}
	public boolean isUnique() {
		return unique;
	}
	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	public boolean isStrongUnique() {
		return strongUnique;
	}
	public void setStrongUnique(boolean strongUnique) {
		this.strongUnique = strongUnique;
	}
	public boolean isDescending() {
		return descending;
	}
	public boolean isSDOType() {
		return SDOType;
	}
	public boolean isSRIDChanged() {
		return SRIDChanged;
	}
	public boolean isUseTGRM() {
		return useTGRM;
	}
	public double getDim1Min() {
		return Dim1Min;
	}
	public double getDim1Max() {
		return Dim1Max;
	}
	public double getDim2Min() {
		return Dim2Min;
	}
	public double getDim2Max() {
		return Dim2Max;
	}
	public double getDimTolerance() {
		return DimTolerance;
	}
	public String getUniqueErrorMsg() {
		return uniqueErrorMsg;
	}
	public boolean isApplicableTo(DatabaseType dbt) {
		if (dbt==DatabaseType.METABASE) {
			// A metadata-base type is first replaced by the type for Core.getMetadataDBKind(), so
			// the bit test works on a concrete engine.
			dbt=DatabaseType.get(Core.getMetadataDBKind());
		}
		int mask;
		switch (dbt) {
		case ORACLE:
		case ORACLE_ODBC:
			mask = dbmOracle;
			break;
		case MSSQL_ODBC:
			mask = dbmMSSql;
			break;
		case POSTGRESQL:
			mask = dbmPgSql;
			break;
		case H2:
			mask = dbmH2;
			break;
		default:
			mask = dbmOther;
			break;
		}
		// The chosen bit must be set: with databaseMask 10 (Oracle plus PostgreSQL) an Oracle type
		// gives 10 & 2 = 2 and applies, while MSSQL gives 10 & 4 = 0 and does not.
		return (databaseMask & mask) == mask;
	}
	static class ConditionItemLoaded implements Comparable<ConditionItemLoaded> {
		FieldDescriptor field;
		String value;
		boolean isNull=false, isNotNull=false;
		@Override
		public int compareTo(ConditionItemLoaded o) {
			// Items without a field sort before all others; the rest are ordered by raw field name
			// ignoring case.
			if (null == field)
				if (null == o.field)
					return 0;
				else
					return -1;
			else if (null == o.field)
				return 1;
			return field.rawName.compareToIgnoreCase(o.field.rawName);
		}
	}
	public static class ConditionItem implements Comparable<ConditionItem> {
		int fieldId;
		String field;
		DataType type;
		final ArrayList<String> values;
		boolean isNull=false, isNotNull=false;
		public ConditionItem(String field) {
			this.field=field;
			values=new ArrayList<>();
		}
		public ConditionItem(ConditionItemLoaded l) {
			// The loaded item must have a field, since its id, raw name and type are read here
			// without a null check.
			fieldId=l.field.id;
			field=l.field.rawName;
			type=l.field.type;
			values = new ArrayList<String>();
			isNull=l.isNull;
			isNotNull=l.isNotNull;
			if (null != l.value)
				values.add(l.value);
		}
		public boolean isField(String fieldName) {
			return Strings.equalsIgnoreCaseNotNul(field, fieldName);
		}
		public void addValue(String v,DataType type) {
			values.add(v);
			// Only the first non-null type is kept, so later values are rendered with the type of
			// the first one.
			if (null==this.type)
				this.type=type;
		}
		public void addNull(boolean isNull, boolean isNotNull) {
			// The flags only ever switch on; passing false leaves an earlier true in place.
			if (isNull)
				this.isNull=true;
			if (isNotNull)
				this.isNotNull=true;
		}
		public void sortValues() {
			Collections.sort(values);
		}
		@Override
		public int compareTo(ConditionItem o) {
			if (null == field)
				if (null == o.field)
					return 0;
				else
					return -1;
			else if (null == o.field)
				return 1;
			return field.compareToIgnoreCase(o.field);
		}
		public void toSql(final DatabaseCaps caps, final StringBuilder sql) {
			// With no values and neither null flag set nothing is written, not even the " and "
			// separator.
			if (values.isEmpty() && !isNull && !isNotNull)
				return;
			boolean isString;
			if (null == type)
				isString=false;
			else {
				switch (type) {
				case STRING:
				case UNICODE:
				case BIG_NUMBER:
					isString=true;
					break;
				default:
					isString=false;
					break;
				}
			}
			// Items are joined with " and " onto whatever the builder already holds, while each
			// item's own alternatives are joined with " or ".
			if (0 != sql.length())
				sql.append(" and ");
			sql.append('(');
			boolean isNext=false;
			for (int j=0; j<values.size(); j++) {
				if (isNext)
					sql.append(" or ");
				isNext=true;
				sql.append(field);
				String v=values.get(j);
				if (null==v)
					v="";
				// STRING, UNICODE and BIG_NUMBER values are quoted through the database caps,
				// other values go in as written, and a null value becomes an empty string. For
				// field F of type STRING with values x and y plus isNull, the output is (F = x or
				// F = y or F is null), with x and y quoted by the caps.
				if (isString)
					sql.append(" = ").append(caps.c_string2sql(v, false));
				else
					sql.append(" = ").append(v);
			}
			if (isNull) {
				if (isNext)
					sql.append(" or ");
				isNext=true;
				sql.append(field).append(" is null");
			}
			if (isNotNull) {
				if (isNext)
					sql.append(" or ");
				sql.append(field).append(" is not null");
			}
			sql.append(')');
		}
	}
}
