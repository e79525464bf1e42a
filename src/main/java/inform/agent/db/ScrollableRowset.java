package inform.agent.db;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.filters.Range;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.stat.DatasourceProfile;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Реализация интерфейса {@link Rowset}. Хранение данных осуществляется
 * **скроллируемым** {@link List}-ом с дополнительным {@link DoubleHash}-ом
 * для быстрого доступа по индентификатору.
 * 
 * <p><b>Внимание!</b> Во время позиционирования на записи набора данных при
 * помощи метода {@link #locate(RowFilter[])} перемещение текущей позиции
 * методами {@link #next()} и {@link #prev()} вызывает исключение.
 */
public class ScrollableRowset extends Rowset {


    /** Текущий диапазон для индексации записей в {@link #filter(RowFilter)} */
    private transient Range _range;

    /** По нему хранится быстрый доступ по индентификатору записи */
    private final DoubleHash<Row> rowHash = new DoubleHash<Row>();

    /** Признак того, что набор данных зафиксирован на текущей записи */
    private boolean isLocating;

    /**
     * Создание набора записей. Считывание набора записей происходит в
     * конструкторе.
     * 
     * @param dbManager для чтения метаданных таблицы 
     * @param table обрабатываемой таблицы
     * @param stmt подготовленный запрос на чтение записей таблицы
     * @param blobReceiving способ возвращения BLOB значений полей таблицы
     * @param hasPrimaryKey есть ли первичный ключ
     * @param internStrings признак обязательного интернирования значений
     * @param postProcess пользовательский код, проверяющий записи на валидность
     * @throws InformException if error will occurred
     */
    public ScrollableRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, PreparedStatement stmt,
                     int blobReceiving, boolean hasPrimaryKey, boolean internStrings, ResultSetPostProcess postProcess)
            throws InformException, SQLException, IOException {
        super(ssContext, dbManager, table, blobReceiving, internStrings);

        try {

            ResultSet queryResult = stmt.executeQuery(ssContext);

            try {

                ResultSetMetaData metadata = queryResult.getMetaData();

                // Must run before getColumnsMap and row creation, since rows are built according
                // to whether a record id field is present.
                hasRecordIdField = determineHasRecordIdField(table, queryResult, hasPrimaryKey);
                FieldDescriptor[] columnMap = getColumnsMap(metadata, table);

                // загрузка записей и построение индексов
                if (postProcess != null){

                    // postProcess must be bound to the result set before the first next(); rows
                    // for which its next() returns false are skipped, not stored.
                    postProcess.setResultSet(queryResult, hasPrimaryKey);
                    while(queryResult.next()){
                        if (postProcess.next())
                            add(createRowFromQueryResult(queryResult, columnMap));
                    }

                } else {
                    while(queryResult.next()){
                        add(createRowFromQueryResult(queryResult, columnMap));
                    }
                }

                // The hash is filled only after every row is in the list, so rows that postProcess
                // rejected never get an id entry.
                for (Row r : this)
                    rowHash.add(r);

            } finally {
                // Closing failures are logged and swallowed so they cannot mask an exception
                // thrown while reading rows.
                try {
                    queryResult.close();
                } catch (Throwable e) {
                    Core.suppressErrorToLog(e);
                }
            }
        } finally {
            // The statement is closed even when executeQuery or row loading fails; a close error
            // is only logged.
            try {
                stmt.close();
            } catch (Throwable e) {
                Core.suppressErrorToLog(e);
            }
        }
    }

    public ScrollableRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table,
                             int blobReceiving, boolean internStrings) throws InformException {
        super(ssContext, dbManager, table, blobReceiving, internStrings);
    }

    @Override
    public void setProfile(DatasourceProfile profile){
        super.setProfile(profile);
        // Counts the rows already loaded, so the profile sees the size at the moment it is
        // attached.
        if (profile != null) profile.addRecordCount(size());
    }

    protected Row newRow(TableDescriptor table, double rowId, boolean isNew) throws InformException {
        return new DataRow(this, table, rowId, isNew, false);
    }

    /**
     * Добавление новой строки набора данных с указанием идентификатора новой записи.
     * Позиция перемещается на созданную запись.
     * 
     * @param rowId индентификатор будущей записи
     * @throws InformException if error will occurred
     */
    @Override
    public void appendRow(double rowId) throws InformException {
        // Any mutation ends a locate() fixation, allowing next() and prev() again.
        isLocating = false;
        curRow = newRow(table, rowId, true);
        add(curRow);
        rowHash.add(curRow);
        curRowIndex = size() - 1;
        // The cached range covered the old size; dropping it lets range() rebuild 0..size()-1
        // including the new row.
        _range = null;
        if (profile != null) profile.addAccessCount();
    }

    /**
     * Физическое удаление всех помеченных на удаление записей.
     */
    @Override
    public void compact() {
        isLocating = false;
        Iterator<Row> it = iterator();
        while(it.hasNext()){
            Row row = it.next();
            // rowHash is rebuilt below so it holds only the rows that remain in the list.
            if (row.isMarkDelete()) it.remove();
        }
        rowHash.clear();
        for (Row r : this)
            rowHash.add(r);
        // Indexes shift after removal, so the cursor is reset to before the first row rather than
        // kept.
        curRowIndex = -1;
        curRow = null;
        _range = null;
        if (profile != null) profile.addAccessCount();
    }

    /**
     * Очистка набора записей.
     */
    @Override
    public void clear(){
        super.clear();
        rowHash.clear();
        _range = null;
    }

    /**
     * Переход на следующую запись. Подразумевается, что перед циклом будет
     * вызов метода {@link #reset()}. Пока идет цикл по записям нельзя вызывать
     * методы позиционирования по набору записей.
     */
    @Override
    public boolean next() throws InformException{
        // если мы ещё не начинали переход по записям, или позиционировали
        // набор данных в другом месте, то нужно найти позицию кургущей записи
        checkLocating();
        // A negative index with a current row means setRecord placed the cursor by id; its list
        // position is looked up once here. If the row is gone, iteration ends past the range.
        if (curRow != null && curRowIndex < 0) {
            curRowIndex = indexOf(curRow);
            if (curRowIndex < 0) {
                curRow = null;
                curRowIndex = range().last + 1;
                return false;
            }
        }
        curRowIndex++;
        int last = range().last;
        // Index is clamped to last + 1 so repeated next() calls past the end stay stable and a
        // later prev() returns the last row.
        if (curRowIndex > last) {
            curRowIndex = last + 1;
            curRow = null;
            return false;
        } else {
            curRow = get(curRowIndex);
            return true;
        }

    }

    /**
     * Переход на предыдущую запись. Подразумевается, что перед {@code while()}
     * будет вызов метода {@link #reset()}
     */
    @Override
    public boolean prev() throws InformException{
        checkLocating();
        // Mirror of next(): recovers the list position after setRecord, and a missing row ends at
        // first - 1.
        if (curRow != null && curRowIndex < 0) {
            curRowIndex = indexOf(curRow);
            if (curRowIndex < 0) {
                curRow = null;
                curRowIndex = range().first - 1;
                return false;
            }
        }
        curRowIndex--;
        int first = range().first;
        // Clamped to first - 1 so a following next() starts at the first row of the range.
        if (curRowIndex < first) {
            curRowIndex = first - 1;
            curRow = null;
            return false;
        } else {
            curRow = get(curRowIndex);
            return true;
        }
    }

    /**
     * Перемещение курсора на начальную позицию. Обычно, метод применяется
     * перед {@code while(next()){}}.
     */
    @Override
    public void reset(){
        isLocating = false;
        curRowIndex = range().first - 1;
        curRow = null;
    }

    /**
     * Зафиксировать диапазон записей {@link Range} по индексам {@link List}-а.
     */
    @Override
    public void filter(RowFilter filter) throws InformException {
        isLocating = false;
        // Filters narrow the current range, so successive filter() calls combine; clearFilter()
        // restores the full list.
        _range = filter.apply(this, range());
        curRowIndex = _range.first - 1;
        curRow = null;
        if (profile != null) profile.addAccessCount();
    }

    /**
     * Сброс диапазона записей.
     */
    @Override
    public void clearFilter() {
        isLocating = false;
        _range = null;
    }

    /**
     * Получение количества записей в текущем диапазоне {@link Range}
     */
    @Override
    public int getRecordCount(){
        return range().length();
    }

    /**
     * Получение индекса текущей записи в {@link List}-е.
     */
    @Override
    public int getRecordIndex() {
        // Returns the absolute list index, not the range-relative one used by setRecordIndex, and
        // -1 after setRecord by id.
        return curRowIndex;
    }

    /**
     * Установка курсора на произвольную позицию в {@link List}-е
     */
    @Override
    public void setRecordIndex(int index){
        // index is relative to the range: with range 5..9, setRecordIndex(0) selects list element
        // 5, and 7 falls outside and leaves the cursor after row 9.
        index += range().first;
        int first = range().first;
        int last = range().last;
        if (index < first) {
            curRowIndex = first - 1;
            curRow = null;
        } else if (index > last){
            curRowIndex = last + 1;
            curRow = null;
        } else {
            curRowIndex = index;
            curRow = get(index);
        }
    }

    /**
     * Зафиксировать набор данных на записи. Сначала создаётся текущий диапазон по всем записям,
     * а затем последовательно вызываются метод {@link RowFilter#apply(Rowset, Range)}
     * для каждого отдельного переданного фильтра.
     * 
     * @param locatingFilters последовательность фильтров для выбора единственной записи
     * @return true если записи с заданными характеристиками {@code locatorFilters} найдена
     */
    @Override
    public boolean locate(RowFilter... locatingFilters) throws InformException {
        // Filters narrow the current range in order; only the first remaining row is taken, even
        // if several match.
        Range r = range();
        for(RowFilter l : locatingFilters) r = l.apply(this, r);
        if (r.empty()) return false;
        setRecord(get(r.first));
        // Set after setRecord so next() and prev() throw until reset(), filter(), clearFilter(),
        // appendRow() or compact() clears it.
        isLocating = true;
        return true;

    }

    /**
     * Редактирование записи. В том случае, если не будет найдена искомая
     * запись, то запись с указанным id будет создана.
     * 
     * @param rowId индентификатор редактируемой записи
     */
    @Override
    public void editRow(double rowId) throws InformException {
        // When no row with this id exists, a row is created with isNew false, unlike appendRow.
        if (!setRecord(rowId)){
            curRow = newRow(table, rowId, false);
            add(curRow);
            rowHash.add(curRow);
            curRowIndex = size() - 1;
            _range = null;
        }
        if (profile != null) profile.addAccessCount();
    }

    /**
     * Переиспользование текущей записи
     */
    @Override
    public void reuseRow(){
        // Fails on a cursor before the start or past the end, where curRow is null.
        if (curRow == null)
            throw new UnsupportedOperationException("Источник не спозиционирован на записи.");

        curRow.reuse(table);
    }

    /**
     * Установка текущей записи с указанным id. Параметр {@link #curRowIndex}
     * будет задан при первом вызове метода {@link #next()}.
     * 
     * @param rowId индентификатор
     * @return true - успешная отработка, false - "мягкое" уведомление об
     *         ошибке
     */
    @Override
    public boolean setRecord(double rowId) {
        // curRowIndex is set to -1 in both branches so next() and prev() recompute it via indexOf.
        if (curRow != null && curRow.id == rowId) {
            curRowIndex = -1;
            return true;
        } else {
            curRow = rowHash.get(rowId);
            curRowIndex = -1;
            return curRow != null;
        }
    }

    /**
     * Установка текущей записи однозначно
     * @param record указатель на запись
     */
    @Override
    public void setRecord(Row record){
        // Leaves curRowIndex unchanged; callers such as locate() rely on isLocating rather than on
        // the index.
        curRow = record;
    }

    private void checkLocating() throws InformException {
        if (isLocating) {
            throw new InformException(String.format(
                "Источник данных зафиксирован на записи по вызову locate*()"));
        }
    }

    /**
     * Метод для тестирования - отсортирован ли набор данных с
     * определённой сортировкой.
     * 
     * @param sorting правило сортировки. Если оно пустое, то возвращает
     *            {@code true}
     * @return {@code true}, если записи упорядочены согласно {@code sorting}
     */
    public boolean wellSorted(Collection<SortingField> sorting) throws InformException {
        // Rows are compared pairwise; each SortingField is consulted only while earlier fields are
        // equal, and any descending pair fails.
        if (sorting.isEmpty()) return true;
        Iterator<Row> ri = iterator();
        if (!ri.hasNext()) return true;
        Row prevRow = ri.next();
        int ridx = 0;

        while(ri.hasNext()) {
            Row currRow = ri.next();
            ridx++;
            int i = 0;
            for(SortingField sf : sorting) {
                int diff = sf.compare(prevRow, currRow);
                if (diff < 0) break;
                if (diff > 0) return false;
                i++;
            }
            prevRow = currRow;
        }
        return true;
    }

    /**
     * Сортирование всех записей в наборе данных. Сброс {@link Rowset#curRow}
     * осуществляется при помощи метода {@link Rowset#reset()}
     *
     * @param sorting правило сортировки
     */
    @Override
    public void sort(final Collection<SortingField> sorting) throws InformException {
        // Sorting reorders list indexes, so a cached range and curRowIndex refer to the old order;
        // callers are expected to call reset().
        Collections.sort(this, new Comparator<Row>() {
            @Override
            public int compare(Row o1, Row o2) {
                for(SortingField sf : sorting) {
                    int d = sf.compare(o1, o2);
                    if (d != 0) return d;
                }
                return 0;
            }
        });
        if (profile != null) profile.addAccessCount();
    }

    /**
     * Зафиксировать диапазон записей {@link List}-а. Если он ещё не
     * определён, то создаётся.
     */
    private Range range(){
        // Built lazily and cached; any change in size must null _range. An empty list gives 0..-1,
        // so first - 1 is -1.
        if (_range == null) _range = new Range(0, size() - 1);
        return _range;
    }
}
