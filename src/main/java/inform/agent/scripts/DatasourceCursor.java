/*
 * Script-side cursor over a private ScrollableRowset filled from a datasource's rows, exposing
 * navigation, field lookup, sorting, range filtering and locate to JavaScript. Its fields are
 * created from the table descriptor with the cursor as their row accessor. Because of this, a
 * field whose sorting flag is set reports edits back through notifySortingFieldModified. That
 * report is recorded in wellSorted, and locate and filterRange call mustBeWellSorted before
 * searching, so they fail until sort() is called again. Most navigation calls first give the host
 * an idle() turn, and close() releases the rows, detaches directory fields' rowsets and detaches
 * the cursor from its task.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetRandomAccessor;
import inform.agent.db.ScrollableRowset;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;
import inform.agent.replication.SelectableDataset;
import inform.common.SmartScriptableObject;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class DatasourceCursor extends SmartScriptableObject implements RowsetRandomAccessor, SelectableDataset
{
	/**
	 * Компонента контекста соответствующая данной записи таблицы
	 */
	public final SSContext.Component ssContext;

	public DatasourceCursor(Datasource datasource, Rowset rowset, ArrayList<SortingField> sorting, boolean sortingHasStringFields) throws InformException
	{
		this.datasource = datasource;

		// Without a datasource context the cursor has none; otherwise it gets its own child
		// component.
		ssContext = datasource.ssContext == null ? null : new SSContext.Component(datasource.ssContext, 5);

		rows = new ScrollableRowset(this.ssContext, datasource.getDBManager(), datasource.table(), datasource.getBlobReceiving(), false);
		rows.setDisabledGenerators(datasource.disabledGenerators);
		// The cursor keeps its own copy of the sort keys; sort() hands this list to
		// Datasource.doSort, and locate and filterRange read it.
		this.sorting = new ArrayList<SortingField>(sorting);
		this.sortingHasStringFields = sortingHasStringFields;
		fields = new DatasourceFieldList();
		for (FieldDescriptor fd : datasource.table().getFields()) {
			DatasourceField field = DatasourceField.createInstance(this.ssContext, this, fd, datasource.task, this);
			if (field != null) {
				fields.put(field);
			}
		}
		// A null rowset leaves the cursor empty; rows are appended in the given order. wellSorted
		// starts as null (S_UNKNOWN), so the first locate or filterRange checks the order.
		if (rowset != null) {
			for (Row row : rowset) {
				rows.add(row);
			}
		}
	}

	public TableDescriptor getTableDescriptor()
	{
		return datasource.getTableDescriptor();
	}

	public int getId()
	{
		return datasource.getId();
	}

	@Override
	public Rowset executeSelect() throws Exception
	{
		// The cursor always holds its rows already (isSelected is true), so a fresh select is
		// refused.
		throw new IllegalStateException();
	}

	@Override
	public boolean isSelected()
	{
		return true;
	}

	public boolean canRandomAccess()
	{
		return true;
	}

	public Row getRow(int recordIndex)
	{
		// Every row access yields to the host first via idle().
		idle();
		return rows.get(recordIndex);
	}

	public int getRowsCount()
	{
		idle();
		return rows.size();
	}

	public int getCurrentRowIndex()
	{
		idle();
		return rows.getRecordIndex();
	}

	public int getNullSortKind()
	{
		return datasource.getNullSortKind();
	}

	private void throwNotPositionedError() throws InformException
	{
		throw new InformException(String.format("Курсор источника %s не спозиционирован на записи.", datasource.toString()));
	}

	public Row getCurrentRow() throws InformException
	{
		idle();
		Row curRow = rows.getCurrentRow();
		// throwNotPositionedError always throws, so callers never receive a null row here.
		if (curRow == null) {
			throwNotPositionedError();
		}
		return curRow;
	}

	public AbstractConnectionManager getDBManager()
	{
		return datasource.getDBManager();
	}

	public ServerSideHost getHost()
	{
		return datasource.getHost();
	}

	public boolean internStrings()
	{
		return false;
	}

	@Override
	public ActualPoint getPeriodicBind()
	{
		if (datasource == null) return null;
		return datasource.getPeriodicBind();
	}


	public boolean isCurrentRowAvailable() throws InformException
	{
		// Unlike getCurrentRow, this neither idles nor throws, so fields can test for a row before
		// reading.
		return rows.getCurrentRow() != null;
	}


	public void idle()
	{
		datasource.getHost().idle();
	}


	@FunctionTag
	public void reset() throws InformException
	{
		idle();
		rows.reset();
	}

	@FunctionTag
	public boolean next() throws InformException
	{
		idle();
		return rows.next();
	}

	@FunctionTag
	public DatasourceField findfieldById(int fieldId)
	{
		return fields.get(fieldId);
	}

	public void enableFieldValueGenerator(int fieldIndex, boolean value)
	{
		datasource.enableFieldValueGenerator(fieldIndex, value);
	}

	@FunctionTag
	public boolean prev() throws InformException
	{
		idle();
		return rows.prev();
	}

	@FunctionTag
	public void close() throws InformException
	{
		// The rows are cleared before closing. Directory fields hold their own rowsets, which must
		// be detached separately.
		rows.clear();
		rows.close();

		for (DatasourceField f : fields.values())
			if (f instanceof DirectoryField)
				((DirectoryField)f).detachDirectoryRowset();

		datasource.task.detach(this);
	}

	@FunctionTag
	public static Object locate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
	{
		// Static Rhino function form: the cursor arrives as thisObj and must be checked before the
		// cast.
		if (thisObj == null || !(thisObj instanceof DatasourceCursor))
			throw new InformException("this не является курсором источника данных");
		DatasourceCursor ds = (DatasourceCursor)thisObj;
		// The locate search relies on rows being ordered by the sort keys, so a stale order is
		// either repaired or rejected first.
		ds.mustBeWellSorted();
		return Datasource.locateRecord(ds.datasource, ds.rows, ds.fields, ds.sorting, args);
	}

	@FunctionTag
	public boolean locateByID(double rowID) throws InformException
	{
		idle();
		return rows.setRecord(rowID);
	}

	@FunctionTag
	public static void sort(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
	{
		// Arguments come in field/direction pairs, e.g. ("name", true, "id", false) is four
		// arguments and accepted; three arguments throw.
		if (args.length % 2 != 0)
			throw new InformException("Аргументы должны быть [field, bool, field, bool, ...]");
		DatasourceCursor ds = (DatasourceCursor)thisObj;
		Datasource.doSort(ds, ds.rows, ds.datasource.table(), ds.fields, ds.sorting, args);
		// A successful sort clears any earlier "sort broken by field" cause.
		ds.wellSorted = S_SORTED;
	}

	@FunctionTag
	public static Object filterRange(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
	{
		if (thisObj == null || !(thisObj instanceof DatasourceCursor))
			throw new InformException("this не является курсором источника данных");
		DatasourceCursor ds = (DatasourceCursor)thisObj;
		ds.mustBeWellSorted();
		// The filter result is applied to the rowset in place; scripts get undefined back.
		Datasource.doFilterRange(ds.rows, ds.getNullSortKind(), ds.fields, ds.sorting, args);
		return null;
	}

	@FunctionTag
	public void clearFilter()
	{
		rows.clearFilter();
	}

	@FunctionTag
	public DatasourceField findLinkField(double tableID) throws InformException
	{
		return fields.findLink(tableID);
	}

	@FunctionTag
	public DatasourceField fieldByName(String name) throws InformException
	{
		DatasourceField field = fields.get(name);
		if (field == null)
			throw new InformException("Поле " + name + " источника " + datasource.toString() + " не найдено");
		return field;
	}

	@FunctionTag
	public DatasourceField findFieldByName(String name)
	{
		return fields.get(name);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		// Field names take priority over other properties, so cursor.name returns the field object
		// when a field is called "name".
		if (!fields.contains(name))
			return super.get(name, start);
		return fields.get(name);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		// Assigning to a field name copies only a DatasourceField value into that field; other
		// values are ignored, and copy errors are logged rather than thrown.
		if (fields.contains(name)) {
			if (value instanceof DatasourceField) {
				try {
					fields.get(name).assignField((DatasourceField)value);
				} catch (Exception e) {
					Core.logger.error("{} in {}", e, toString());
				}
			}
		}
		else super.put(name, start, value);
	}

	/**
	 * Инкапсулирует средства по своевременной сортировке набора записей
	 */
	private static final Object
			S_UNKNOWN = null, // Статус отсортированности неизвестен, нужно проверить сортировку по полям sorting
			S_SORTED = "отсортирован"; // Набор записей отсортирован

	@Override
	public void notifySortingFieldModified(Object field)
	{
		// A null cause would read as S_UNKNOWN and silently reset the state, hence the assertion.
		assert field != null;
		wellSorted = field;
	}

	private void mustBeWellSorted() throws InformException
	{
		// For an unknown state only sorts that include string fields are verified and re-sorted;
		// purely numeric sorts are trusted as loaded.
		if (wellSorted == S_UNKNOWN) {
			if (sortingHasStringFields && !rows.wellSorted(sorting)) {
				rows.sort(sorting);
			}
			wellSorted = S_SORTED;
		} else if (wellSorted != S_SORTED) {
			String cause;
			if (wellSorted instanceof DatasourceField)
				cause = "изменения значение поля " + ((DatasourceField)wellSorted).desc.getRawName();
			else
				cause = String.valueOf(wellSorted);
			throw new InformException(String.format("Требуется сортировка курсора %s (сортировка нарушена из-за %s)", this, cause));
		}
	}

	private final Datasource datasource;
	private final ScrollableRowset rows;
	private final DatasourceFieldList fields;
	private final ArrayList<SortingField> sorting;
	private final boolean sortingHasStringFields;
	/**
	 * S_UNKNOWN - отсортированность набора записей неизвестна: нужно проверить сортировку по ключам sorting
	 * S_SORTED - набор записей отсортирован
	 * иной объект (например DatasourceField) - сортировка набора записей нарушена из-за изменения сортирующего поля
	 */
	private Object wellSorted;
}
