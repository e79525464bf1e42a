package inform.agent.db;

import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.stat.DatasourceProfile;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

/**
 * Набор записей, полученный по запросу
 */
public abstract class Rowset extends ArrayList<Row> {
	/**
	 * Int codes are stable external values; fromInt returns null for unknown codes.
	 */
	public enum Kind {
		FORWARD_ONLY(0), SCROLLABLE(1),

		/**
		 * Datasets which are not used to edit the real DB
		 */
		VIRTUAL(2);

		private int id;

		Kind(int id) {
			this.id = id;
		}

		public int toInt() {
			return id;
		}

		public static Kind fromInt(int id) {
			for (Kind t : values()) {
				if (t.toInt() == id) {
					return t;
				}
			}
			return null;
		}
	}

	public Rowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, int blobReceiving, boolean internStrings) {
		this.dbManager = dbManager;
		this.table = table;
		// Null when the table is null or has no record id field.
		this.hasRecordIdField = table != null && table.getRecordIdField() != null;
		this.blobReceiving = blobReceiving;
		this.internStrings = internStrings;
		this.ssContext = ssContext;
	}

	public TableDescriptor getTableDescriptor() {
		return table;
	}

	/**
	 * Добавляет запись в набор данных
	 * 
	 * @param recordId
	 */
	public abstract void appendRow(double recordId);

	/**
	 * Переводит указанную запись в состояние редактирования
	 * 
	 * @param recordId Идентификатор записи
	 */
	public abstract void editRow(double recordId);

	/**
	 * Сбрасываем виртуальную запись
	 */
	public abstract void reuseRow();
	
	public abstract void compact();

	/**
	 * Освобождение ресурса БД, используемого этим набором
	 */
	public void close() {
	}

	/**
	 * Возвращает текущую запись
	 */
	public Row getCurrentRow() {
		return curRow;
	}

	/**
	 * Устанавливает следующую запись
	 * 
	 * @return false, если дальше записи нет (текущая запись не изменяется)
	 */
	public abstract boolean next();

	/**
	 * Устанавливает предыдущую запись
	 * 
	 * @return false, если это первая запись (текущая запись не изменяется)
	 */
	public abstract boolean prev();

	/**
	 * Сбрасываем указатель на первую запись
	 */
	public abstract void reset();

	/**
	 * Фильтрация в памяти по условиям
	 * 
	 * @param filter
	 */
	public abstract void filter(RowFilter filter);

	/**
	 * Очищает фильтр в памяти
	 */
	public abstract void clearFilter();

	/**
	 * Сортировка в памяти
	 * 
	 * @param sortingFields
	 */
	public abstract void sort(Collection<SortingField> sortingFields);

	/**
	 * Возвращает кол-во записей
	 * 
	 * @return -1, если не определено
	 */
	public int getRecordCount() {
		return -1;
	}

	/**
	 * Возвращает положение курсора в отфильтрованном наборе
	 * 
	 * @see #setRecordIndex
	 */
	public abstract int getRecordIndex();

	/**
	 * Установка курсора в отфильтрованном наборе
	 * 
	 * @see #getRecordIndex
	 */
	public abstract void setRecordIndex(int newrecno);

	/**
	 * Устанавливает новую запись
	 * 
	 * @param newrec
	 */
	public abstract void setRecord(Row newrec);

	/**
	 * Устанавливает текущую запись по идентификатору
	 */
	public abstract boolean setRecord(double newrec);

	/**
	 * Устанавливаем положение записи в наборе по заданным фильтрам
	 * 
	 * @param filters
	 * @return false, если запись не найдена
	 */
	public abstract boolean locate(RowFilter... filters);

	protected Row createRowFromQueryResult(ResultSet queryResult, FieldDescriptor[] columnsMap) throws SQLException, IOException {
		return new DataRow(this, table, queryResult, columnsMap);
	}

	public DatabaseConnection getDatabase() throws SQLException {
		return dbManager.getConnection(table.getDbId(), "Rowset::getDatabase");
	}

	public ServerSideHost getSSHost() {
		if (dbManager == null)
			return null;
		return dbManager.getSSHost();
	}

	/**
	 * In batch mode only rows that already existed are registered; new rows are skipped.
	 */
	protected void registerModifiedRow(Row modifiedRow) {
		// В пакетном режиме новые записи не регистрируются.
		if (!batchMode || !modifiedRow.isNew())
			dbManager.registerModifiedRow(modifiedRow);
	}

	/**
	 * Index i in the result corresponds to column i + 1; columns with no field in the table give
	 * whatever getField returns for them.
	 */
	public static FieldDescriptor[] getColumnsMap(ResultSetMetaData metadata, TableDescriptor table) throws SQLException {
		FieldDescriptor[] columnsMap = new FieldDescriptor[metadata.getColumnCount()];
		for (int i = 0; i < metadata.getColumnCount(); ++i)
			columnsMap[i] = table.getField(metadata.getColumnLabel(i + 1));
		return columnsMap;
	}

	/**
	 * Проверяет, есть ли в результате запроса поле идентификатора записи
	 * 
	 * @param queryResult
	 * @throws SQLException
	 */
	public static boolean determineHasRecordIdField(TableDescriptor table, ResultSet queryResult, boolean hasPrimaryKey)
			throws SQLException {
		// Without a primary key the result is treated as having no id column.
		if (!hasPrimaryKey)
			return false;

		FieldDescriptor recordIdField = table.getRecordIdField();
		if (recordIdField == null) {
			// If the table has no declared id field, a column labelled "ID" in any case is
			// accepted.
			for (int i = 1; i <= queryResult.getColumnCount(); ++i) {
				String columnName = queryResult.getColumnLabel(i);
				if ("ID".equalsIgnoreCase(columnName))
					return true;
			}
			return false;
		}

		try {
			int idx = queryResult.findColumn(recordIdField.getRawName());
			return idx >= 1;
		} catch (SQLException e) {
			// нет такого поля
			Core.logger.error(null, e);
			return false;
		}
	}

	public boolean isHasRecordIdField() {
		return hasRecordIdField;
	}

	public int getBlobReceiving() {
		return blobReceiving;
	}

	public void setBlobReceiving(int blobReceiving) {
		this.blobReceiving = blobReceiving;
	}

	/**
	 * Индекс текущей записи
	 */
	protected int curRowIndex = -1;
	protected Row curRow;

	@ObjectSizer.HintShared
	protected AbstractConnectionManager dbManager;
	@ObjectSizer.HintShared
	protected TableDescriptor table;
	protected boolean hasRecordIdField;
	private int blobReceiving = 0;

	/**
	 * Отключенные генераторы значений
	 */
	protected BitSet disabledGenerators = null;

	/**
	 * Профиль статистики набора данных
	 */
	protected DatasourceProfile profile = null;

	public void setDisabledGenerators(BitSet value) {
		// May be set only once per rowset.
		assert disabledGenerators == null;

		disabledGenerators = value;
	}

	public final SSContext ssContext;

	String tryIntern(String s) {
		// Interning is skipped for null strings or when it is disabled for this rowset.
		return s != null && internStrings ? s.intern() : s;
	}

	private final boolean internStrings;
	private boolean batchMode;

	public void setProfile(DatasourceProfile profile) {
		this.profile = profile;
	}

	public void setBatchMode(boolean value) {
		batchMode = value;
	}
}
