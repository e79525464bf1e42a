/*
 * Gives scripts a record over a server-side table's rowset: they can append rows, mark the current
 * row for deletion, copy field values from another datasource on the same table, sort, and push
 * rows to the host's table-data result. The constructor registers each name in scriptFunctions as
 * a script method, and each name in jsProperties as a read-only property backed by its getter.
 * Rows marked through markDelete are compacted out before append flushes, send and
 * transferDatasource hand the rowset to the host. When chunkSend is set, append flushes the rowset
 * to the host once it holds 1000 or more records. Sorting is applied in place to the rowset by
 * sort, or stored on the owning ServerSideTable task by setSortColumns.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ServerSideTableRecord extends ServerSideRecord {
	/**
	 * Rhino resolves each entry by name to a public method of this class, so renaming a method
	 * here or there breaks the script binding.
	 */
	private static final String[] scriptFunctions = new String[] { "append",						// Добавляет запись в таблицу.
																   "markDelete",					// Помечает актуальную запись на удаление.
																   "send",							// Отправляет добавленные записи в рабочую область пользователя.
																   "assignFields", 					// Присваивает значения всех полей переданного в качестве параметра источника данных.
																   "assignNotNullFields",			// Присваивает значения всех не-null полей переданного в качестве параметра источника данных.
																   "transferDatasource",			// Передает в рабочую область пользователя записи из переданного источника данных.
																   "sort",							// Сортирует добавленные записи.
																   "setSortColumns"					// Принимает на вход произвольное число колонок и обрабатывает их как условие сортировки
	};
	
	/**
	 * Each name is bound through Rhino's defineProperty to the matching get-prefixed method, with
	 * attribute 1 (read-only).
	 */
	private static final String[] jsProperties = new String[] { "recordID", 						// Возвращает значение поля ID актуальной записи таблицы.
															    "fetchLimit"						// Указывает ограничение на количество читаемых записей.
	};
	
	/**
	 * The value -1 means no limit, and getFetchLimit reports it to scripts as undefined.
	 */
	int fetchLimit = -1;
	/**
	 * When true, appends flush in portions of 1000 rows, and transferDatasource applies the host's
	 * row filter.
	 */
	boolean chunkSend = false;
	/**
	 * Set by markDelete and cleared by compact, so rowset compaction runs only after something was
	 * marked.
	 */
	boolean hasDeleting = false;

	public ServerSideTableRecord(ServerSideExecutable task, int nullSortKind) {
		super(task, nullSortKind);
		defineFunctionProperties(scriptFunctions, ServerSideTableRecord.class, 0);
		for (String propertyName : jsProperties) {
			defineProperty(propertyName, getClass(), 1);
		}
	}
	
	public void setTable(double iid) throws IOException, InformException {
		super.setTable(iid);	
		// Scripts see the fields only after setTable, because the constant array is built here
		// from the loaded field map.
		putConstProperty(this, "fields", fields.values().toArray());
	}
	
	public String getClassName() {
		return "ServerSideTableRecord";
	}
	
	public double getRecordID() throws InformException {
		// Yields 0 both when no table is loaded and when there is no current row.
		if (rowset == null) return 0;
		Row curRow = rowset.getCurrentRow();
		return curRow != null ? curRow.getId() : 0;
	}
	
	public Object getFetchLimit() {
		return fetchLimit == -1 ? Undefined.instance : Integer.valueOf(fetchLimit);
	}

	@Override protected void compact() {
		if (hasDeleting) {
			rowset.compact();
			hasDeleting = false;
		}
	}

	/**
	 * A null result does nothing. Compaction runs on every other call, even when chunkSend is off
	 * and nothing is sent.
	 */
	private void checkFlush(ITableDataResult result, boolean force, boolean alreadyFiltered) throws Exception {
		if (result == null) return;
		compact();
		if (chunkSend && (force || rowset.getRecordCount() >= 1000)) result.sendTableData(rowset, false, alreadyFiltered);
	}

	private void checkFlush(boolean force) throws Exception {
		// The threshold is checked here first so the host is looked up only when a flush will
		// happen. The inner overload checks it again.
		if (chunkSend && (force || rowset.getRecordCount() >= 1000)) checkFlush((ITableDataResult)task.getHost(), force, false);
	}

	/**
	 * The flush happens before the new row is added. For example, with chunkSend on and 1000 rows
	 * held, those rows go out and the new row starts the next portion. Exactly one argument is
	 * taken as the row id, and any other count gets a generated id.
	 */
	public static double append(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ServerSideTableRecord self = (ServerSideTableRecord)thisObj;
		if (thisObj == null || !(thisObj instanceof ServerSideTableRecord))
			throw new InformException("this не является расчетной таблицей");
		self.checkFlush(false);
		double rowId;
		if (args.length == 1){
			rowId = ValueCaster.toDouble(args [0]);
		} else {
			rowId = Core.generateId();
		}
		self.rowset.appendRow(rowId);
		return rowId;
	}

	/**
	 * The row is only marked here. Physical removal waits for compact.
	 */
	public void markDelete() {
		hasDeleting = true;
		getCurrentRow().markDelete();
	}

	/**
	 * Each field of this record takes the value of the source field with the same descriptor id,
	 * nulls included.
	 */
	public void assignFields(Object datasource) throws Exception {
		Datasource ds = checkDatasourceWithSameTable(datasource);
		for (DatasourceField f : fields.values()) {
			f.assignField(ds.findfieldById(f.desc.getId()));
		}
	}
	
	/**
	 * Source fields that are null are skipped, so the target keeps its current value for them.
	 */
	public void assignNotNullFields(Object datasource) throws Exception {
		Datasource ds = checkDatasourceWithSameTable(datasource);
		for (DatasourceField f : fields.values()) {
			DatasourceField srcField = ds.findfieldById(f.desc.getId());
			boolean isNull = srcField.getIsNull();
			if (!isNull){
				f.assignField(srcField);
			}
		}
	}

	/**
	 * The datasource must not be loaded yet. Rows already held are sent first, then the source is
	 * executed and its rows are moved into this rowset, and the result is sent again. The
	 * datasource is closed even if reading fails.
	 */
	public void transferDatasource(Object datasource) throws Exception {
		Datasource ds = checkDatasourceWithSameTable(datasource);
		if (ds.isLoaded()) throw new InformException("Источник данных уже загружен");
		ITableDataResult result = (ITableDataResult)task.getHost();
		if (result == null) throw new InformException("Невозможно отослать данные из этого места");
		compact();
		result.sendTableData(rowset, false, false);
		ds.execute();
		try {
			while (ds.next()) {
				Row row = ds.getCurrentRow();
				if (chunkSend) {
					// фильтр проверяется по временно подставленной текущей записи
					try {
						tempCurrentRow = row;
						if (!result.isCurrentRowFiltered()) continue;
					} finally {
						tempCurrentRow = null;
					}
				}
				rowset.add(row);
				row.internalTransferTo(rowset);
			}
			// When chunkSend is on, the rows were filtered in the loop, so the host is told they
			// are already filtered.
			result.sendTableData(rowset, false, chunkSend);
		} finally {
			ds.close();
		}
	}

	/**
	 * Sameness is judged by the node id of the two table descriptors.
	 */
	private Datasource checkDatasourceWithSameTable(Object ds) {
		if (!(ds instanceof Datasource)) throw new InformException("Переданный параметр не является источником данных");
		Datasource datasource = (Datasource)ds;
		if (datasource.getTableDescriptor().getNodeId() != this.metadata.getNodeId()) throw new InformException("Таблица переданного источника отличается от корневой таблицы");
		return datasource;
	}

	/**
	 * Fails if no table rowset exists or the host can't take table data. Otherwise it compacts and
	 * sends everything held.
	 */
	public static void send(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {	
		if (!(thisObj instanceof ServerSideTableRecord)) throw new InformException("this не является расчетной таблицей");
		ServerSideTableRecord self = (ServerSideTableRecord)thisObj;
		if (self.rowset == null) throw new InformException("Нет добавленных записей");
		ITableDataResult result = (ITableDataResult)self.task.getHost();
		if (result == null) throw new InformException("Невозможно отослать данные из этого места");
		self.compact();
		result.sendTableData(self.rowset, false, false);
	}


	
	/**
	 * Arguments come in pairs of field and Boolean, where true means ascending. For example, (a,
	 * true, b, false) sorts by a ascending, then by b descending. Every field's sorting flag is
	 * cleared before the listed fields are flagged. Zero arguments fail as "no sort fields".
	 */
	public static void sort(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ServerSideTableRecord self = (ServerSideTableRecord)thisObj;
		if (thisObj == null || !(thisObj instanceof ServerSideTableRecord))
			throw new InformException("this не является расчетной таблицей");
		if (args.length % 2 != 0) throw new InformException("Аргументы должны быть [field, bool, field, bool, ...]");
		ArrayList<SortingField> sorting = new ArrayList<SortingField>();
		DatasourceField f;
		if (args.length > 0) {
			for (DatasourceField fi : self.fields.values()) fi.sorting = false;
			for (int i = 0; i < args.length; i+=2) {
				f = (DatasourceField)args [i]; 
				// Only fields whose rowset accessor is this record are accepted.
				if (f.getRowsetAccessor() != self) throw new InformException("Сортировка возможно только по полям из этого же источника");
				f.sorting = true;
				sorting.add(new SortingField(f.getDescriptor(), (Boolean)args [i+1] ? SortDirection.ASCENDING : SortDirection.DESCENDING, self.metadata.getDatabaseDescriptor().getDatabaseType().caps(), self.getNullSortKind()));
			}
		}
		if (sorting.isEmpty()) throw new InformException("Не заданы поля для сортировки");
		self.rowset.sort(sorting);
	}

	/**
	 * Задает колонки сортировки; за полем может следовать флаг направления (true — по возрастанию).
	 */
	public static void setSortColumns(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
		// Every field defaults to ascending, and a Boolean right after a field changes it only
		// when false. Other arguments, and Booleans not following a field, are ignored. For
		// example, (a, false, b, c, true) gives a descending, b ascending, c ascending. The array
		// is sized to the argument count, so unused trailing slots stay null.
		if (thisObj == null || !(thisObj instanceof ServerSideTableRecord))
			throw new InformException("this не является расчетной таблицей");
		DatasourceField[] fields = new DatasourceField[args.length];
		DatasourceField field = null;
		int i = 0;
		for (Object arg : args) {
			if (arg instanceof DatasourceField) {
				field = (DatasourceField) arg;
				field.sortDirection = SortDirection.ASCENDING;
				fields[i] = field;
				i++;
			} else if (field != null) {
				if (arg instanceof Boolean) {
					boolean isAscending = (Boolean) arg;
					if (!isAscending) field.sortDirection = SortDirection.DESCENDING;
					field = null;
				}
			}
		}
		ServerSideTableRecord table = (ServerSideTableRecord) thisObj;	
		table.doSetSortColumns(fields);
	}
	

	/**
	 * Without a task nothing changes. Otherwise the ServerSideTable's sort list is replaced, and
	 * only fields that yield a SortingField end up flagged as sorting.
	 */
	private void doSetSortColumns(DatasourceField... args) throws InformException {
		if (task == null) return;
		ServerSideTable ssTable = (ServerSideTable) task;
		ssTable.getSorting().clear();
		for (DatasourceField f : fields.values()) {
			f.sorting = false;
		}
		for (DatasourceField f : args) {
			if (f != null) {
				SortingField sf = null;
				// A field reached through directory fields gets an id path running from the field
				// of this table down to the target field.
				if (f.getParentScope() instanceof DirectoryField) {
					int[] fieldPath = null;
					ArrayList<Integer> fieldPathList = new ArrayList<Integer>();
					DatasourceField ref = f;
					while (ref.getParentScope() instanceof DirectoryField) {
						fieldPathList.add(ref.getDescriptor().getId());
						ref = (DatasourceField) ref.getParentScope();
					}
					fieldPathList.add(ref.getDescriptor().getId());
					fieldPath = new int[fieldPathList.size()];
					// The ids were collected from the target field upward, so they are written in
					// reverse. For example, collected [c, b, a] becomes fieldPath [a, b, c].
					int i = fieldPathList.size() - 1;
					for (Integer n : fieldPathList) {
						fieldPath[i--] = n;
					}
					if ((fieldPath != null) && (fieldPath.length > 0)) {
						FieldDescriptor fieldToSort = metadata.getFieldDescriptor(fieldPath[0]);
						// If the root id is not a field of this table's metadata, the column is
						// skipped and its sorting flag stays false.
						if (fieldToSort == null) {
							continue;
						}
						sf = new SortingField(metadata, this.getNullSortKind(), fieldToSort, f.sortDirection, fieldPath);
					}
				} else {
					sf = new SortingField(f.getDescriptor(), f.sortDirection, metadata.getDatabaseDescriptor().getDatabaseType().caps(), getNullSortKind());
				}
				if (sf != null) {
					ssTable.getSorting().add(sf);
					f.sorting = true;
				}
			}
		}
	}
	
}
