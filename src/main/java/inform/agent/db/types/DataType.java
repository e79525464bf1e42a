package inform.agent.db.types;

import inform.agent.db.FieldDescriptor;

import java.sql.Types;

/**
 * Перечисление поддерживаемых типов данных в полях
 *
 *
 */
public enum DataType {
	PRIMARY_KEY(-1, Types.DOUBLE, SqlDataType.DOUBLE, true, 8),
	NONE(0, Types.NULL, SqlDataType.UNSUPPORTED, true, 0),
	INTEGER(1, Types.INTEGER, SqlDataType.INTEGER, true, 4),  // Целое
	FLOAT(2, Types.DOUBLE, SqlDataType.DOUBLE, true, 8),        // Вещественное
	STRING(3, Types.VARCHAR, SqlDataType.STRING, false, -1),    // Строка
	DATE_TIME(4, Types.DATE, SqlDataType.DATE_TIME, true, 8),      // Дата/Время
	INTERVAL(5, Types.DOUBLE, SqlDataType.DOUBLE, true, 8),   // Интервал дат
	DIRECTORY(6, Types.DOUBLE, SqlDataType.DOUBLE, true, 8),   // Справочник
	BOOLEAN(7, Types.BOOLEAN, SqlDataType.BOOLEAN, true, 4),   // Логическое
	BLOB(8, Types.BLOB, SqlDataType.BLOB, false, -1), // Хранилище BLOB
	FILE(9, Types.VARCHAR, SqlDataType.FILE, false, -1),        // Файл
	/**
	 * Its binary size is 4 although its SQL type is DOUBLE, unlike the other DOUBLE-backed entries
	 * at 8.
	 */
	METATREE_NODE(10, Types.DOUBLE, SqlDataType.DOUBLE, true, 4),   //  Узел метадерева
	VARIANT(11, Types.NULL, SqlDataType.UNSUPPORTED, false, 0),      // Вариантный (null)
	/**
	 * Numeric, yet mapped to SqlDataType.STRING and to no fixed binary size.
	 */
	BIG_NUMBER(12, Types.DOUBLE, SqlDataType.STRING, true, -1),    // Бронебойное число
	UNICODE(13, Types.NVARCHAR, SqlDataType.UNICODE, false, -1),       // УНИКОД
	GEOMETRY(14, Types.STRUCT, SqlDataType.GEOMETRY, false, -1);

	public static final int JST_UNDEFINED = 0;   // undefined type
	public static final int JST_INT = 1;   // 32-х битное целое
	public static final int JST_DOUBLE = 2; // 64-х битное вещественное
	public static final int JST_HOST_STRING = 3;    // локальная строка (может быть местной или уникодной)
	public static final int JST_HOST_OBJECT = 4;    // хостовая Java-строка
	public static final int JST_BOOL = 5;
	public static final int JST_DATETIME = 7;    // дата/время (java.util.Date) в НВД REAL8 юникс-формате
	public static final int JST_WIDE_STRING = 8;    // 2-хбайтная строка (в Java таковыми являются все строки)
	public static final int JST_ARRAY = 9;
	public static final int JST_TAGGED_JSO = 10;    // тэгированный массив (JSO)
	public static final int JST_DECIMAL = 11;    // Десятичная дробь

	private final int typeId;
	private final boolean isNumeric;
	private final int sqlType;
	private final SqlDataType sqlDataType;
	private final boolean isDoublePresentation;
	private final boolean isNumberPresentation;
	private final int binarySize;

	/**
	 * Конструктор
	 *
	 * @param typeId    идентификатор типа данных
	 * @param sqlType   соответствующий тип данных SQL
	 * @param isNumeric возможно приведение поля к числу
	 * @param binarySize Размер элемента в байтах при записи в бинарный файл в таблице, -1 если размер неопределен
	 */
	private DataType(int typeId, int sqlType, SqlDataType sqlDataType, boolean isNumeric, int binarySize) {
		this.typeId = typeId;
		this.isNumeric = isNumeric;
		this.sqlType = sqlType;
		this.sqlDataType = sqlDataType;
		// DATE_TIME (4) и BIG_NUMBER (12) не представляются числом
		this.isNumberPresentation = isNumeric && (typeId != 4 && typeId != 12);
		// INTEGER (1) представляется целым, а не вещественным
		this.isDoublePresentation = this.isNumberPresentation && typeId != 1;
		this.binarySize = binarySize;
	}

	/**
	 * Возвращает идентификатор типа данных
	 *
	 * @return ID типа данных
	 */
	public int getTypeId() {
		return typeId;
	}

	public int toInt() {
		return typeId;
	}

	/**
	 * Возвращает признак возможности приведения данных к числу
	 *
	 * @return Числовое или нет
	 */
	public boolean isNumeric() {
		return isNumeric;
	}

	public boolean isDoublePresentation() {
		return isDoublePresentation;
	}

	public boolean isNumberPresentation() {
		return isNumberPresentation;
	}

	/**
	 * Поиск типа данных по идентификатору
	 *
	 * @param typeId идентификатор типа данных
	 * @return найденный тип данных
	 */
	public static DataType getDataTypeById(int typeId) {

		// Unknown ids fall back to NONE rather than null, so callers never need a null check.
		for (DataType type : DataType.values())
			if (type.getTypeId() == typeId) return type;

		return NONE;
	}

	/**
	 * Поиск типа данных по значению JST типов
	 *
	 * @param jstType - значение JST типа
	 * @return найденный тип данных
	 */
	public static DataType getDataTypeByJST(final int jstType) {

		// JST_DECIMAL is widened to FLOAT; JST_HOST_OBJECT, JST_ARRAY, JST_TAGGED_JSO and
		// JST_UNDEFINED all map to NONE.
		switch (jstType) {
			case JST_INT:
				return INTEGER;
			case JST_DOUBLE:
			case JST_DECIMAL:
				return FLOAT;
			case JST_HOST_STRING:
				return STRING;
			case JST_WIDE_STRING:
				return UNICODE;
			case JST_BOOL:
				return BOOLEAN;
			case JST_DATETIME:
				return DATE_TIME;
			default:
				return NONE;
		}
	}

	/**
	 * Only CLOB and NCLOB are text; every other SQL type, including unknown ones, counts as
	 * binary.
	 */
	public static FieldDescriptor.BlobRawType getBlobRawType(int sqlType) {
		switch (sqlType) {
			case Types.CLOB:
			case Types.NCLOB:
				return FieldDescriptor.BlobRawType.TEXT;
			case Types.LONGVARBINARY:
			default:
				return FieldDescriptor.BlobRawType.BINARY;
		}
	}

	/**
	 * BIGINT maps to FLOAT rather than INTEGER, since INTEGER holds only 32 bits. OTHER is assumed
	 * to be geometry.
	 */
	public static DataType getDataTypeBySqlTypeId(int sqlType) {
		switch (sqlType) {
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DECIMAL:
			case Types.BIGINT:
				return FLOAT;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return INTEGER;
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
				return STRING;
			case Types.NVARCHAR:
			case Types.NCHAR:
			case Types.LONGNVARCHAR:
				return UNICODE;
			case Types.BOOLEAN:
			case Types.BIT:
				return BOOLEAN;
			case Types.TIMESTAMP:
			case Types.TIME:
			case Types.DATE:
				return DATE_TIME;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
				return BLOB;
			case Types.OTHER:
			case Types.STRUCT:
				return GEOMETRY;
			default:
				return NONE;
		}
	}

	public int getSqlType() {
		return sqlType;
	}

	/**
	 * A BLOB field stored in a text column reports CLOB; every other combination returns the plain
	 * SQL type.
	 */
	public int getSqlType(FieldDescriptor.BlobRawType columnRawType) {
		return this == BLOB && columnRawType == FieldDescriptor.BlobRawType.TEXT ? Types.CLOB : sqlType;
	}

	public int getBinarySize() {
		return binarySize;
	}

	public SqlDataType toSqlDataType() {
		return sqlDataType;
	}

	/**
	 * INTEGER fits into any DOUBLE-backed type; otherwise the SQL types must match exactly, so
	 * DOUBLE does not fit into INTEGER.
	 */
	public boolean canHoldsIn(DataType in) {
		switch (sqlType) {
			case Types.INTEGER:
				if (in.sqlType == Types.DOUBLE)
					return true;
		}

		return sqlType == in.sqlType;
	}
}
