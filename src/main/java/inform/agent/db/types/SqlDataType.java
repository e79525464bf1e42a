/*
 * Lists SQL-level column types, each with a numeric id, a java.sql.Types code and a display
 * caption, and converts them to and from DataType. Both lookups scan values() in declaration
 * order.
 */
package inform.agent.db.types;

import java.sql.Types;

/**
 * Перечисление поддерживаемых типов данных в полях
 *
 *
 */
public enum SqlDataType {
	UNSUPPORTED(0, Types.NULL, "Неизвестный тип"),
	INTEGER(1, Types.INTEGER, "Целое"),
	DOUBLE(2, Types.DOUBLE, "Число"),
	STRING(3, Types.VARCHAR, "Строка"),
	BLOB(4, Types.BLOB, "Блоб"), // Хранилище BLOB
	DATE_TIME(5, Types.DATE, "Дата время"),
	UNICODE(6, Types.NVARCHAR, "Юникод"),
	BOOLEAN(7, Types.BOOLEAN, "Логическое"),
	/**
	 * Shares its caption with DATE_TIME and converts back to DataType.DATE_TIME.
	 */
	TIMESTAMP(17, Types.TIMESTAMP, "Дата время"),
	GEOMETRY(20, Types.OTHER, "Геометрия"),
	FILE(21, Types.VARCHAR, "Файл");           // Файл

	private int typeId;
	private int sqlType;
	private String caption;

	/**
	 * Конструктор
	 *
	 * @param typeId  идентификатор типа данных
	 * @param sqlType соответствующий тип данных SQL
	 */
	private SqlDataType(int typeId, int sqlType, String caption) {
		this.typeId = typeId;
		this.sqlType = sqlType;
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public int toInteger() {
		return  typeId;
	}

	public int toSqlType() {
		return  sqlType;
	}

	public static SqlDataType get(int typeId) {

		for (SqlDataType type : SqlDataType.values())
			if (type.toInteger() == typeId)
				return type;

		// An unknown id, e.g. 8, yields null rather than UNSUPPORTED, so callers must check for
		// it.
		return null;
	}

	/**
	 * Matches on the java.sql.Types code, so the first constant wins on a tie: DataType.FILE
	 * (VARCHAR) maps to STRING, not FILE, and DataType.GEOMETRY (STRUCT) matches nothing and
	 * yields null.
	 */
	public static SqlDataType get(DataType type) {

		for (SqlDataType sqlType : SqlDataType.values())
			if (sqlType.toSqlType() == type.getSqlType())
				return sqlType;

		return null;
	}

	public DataType toDataType() {

		switch (this) {
			case UNSUPPORTED: return DataType.NONE;
			case INTEGER:     return DataType.INTEGER;
			case DOUBLE:      return DataType.FLOAT;
			case STRING:      return DataType.STRING;
			case BLOB:        return DataType.BLOB;
			case DATE_TIME:   return DataType.DATE_TIME;
			case UNICODE:     return DataType.UNICODE;
			case TIMESTAMP:   return DataType.DATE_TIME;
			case BOOLEAN:     return DataType.BOOLEAN;
			case FILE:        return DataType.FILE;
			case GEOMETRY:    return DataType.GEOMETRY;
		}

		// The compiler needs this return because it does not treat a switch over an enum as
		// exhaustive.
		return DataType.NONE;
	}
}
