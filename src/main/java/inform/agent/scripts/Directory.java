/*
 * Exposes to scripts the record of a lookup table that is referenced by an id field of an owning
 * row accessor. Reading the current row takes the id from the owner's current row and looks it up
 * in a DirectoryRowset cache, which the task supplies for the table and, where used, the actual
 * point. On a miss, the records are loaded from the database with a query filtered by an IN list;
 * when the owner allows random access, ids from its following rows are fetched in the same query.
 * Requested ids the database does not return are cached as NoRow placeholders, so they are not
 * queried again. Fields are exposed through a DatasourceFieldList whose entries use this object as
 * their accessor.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.collections.DoubleSet;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ForwardOnlyRowset;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.RowsetRandomAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implements RowsetAccessor so that the DatasourceField objects created in the constructor read
 * their values from the referenced record rather than from the owner's row.
 */
public class Directory extends ScriptableObject implements RowsetAccessor {

    /**
     * Максимальное количество идентификаторов, загружаемых одним запросом при упреждающей
     * загрузке записей справочника.
     */
    private static final int FETCH_SIZE = 128;

    /**
     * Предел количества записей, загружаемых одним запросом. При его превышении загрузка
     * прекращается и справочник не считается загруженным полностью.
     */
    private static final int FULLOAD_LIMIT = 1024 * 4;

    /**
     * Placeholder cached for an id that was requested but not returned. Every field reads as null
     * with numeric value 0, and every setter returns false. Because rows.get(id) then returns a
     * non-null entry, the same id is never requested again.
     */
    private final class NoRow extends Row {

        NoRow(double id) {
            this.id = id;
        }

        @Override
        public boolean isRowLoaded() {
            // Reports itself as loaded so that the cache treats the missing record as resolved.
            return true;
        }

        @Override
        public double getNumeric(int fieldIndex) {
            return 0;
        }

        @Override
        public void markDelete() {
        }

        @Override
        public boolean setNumeric(int fieldIndex, double value) {
            return false;
        }

        @Override
        public long getBlobLength(int fieldIndex) {
            return 0;
        }

        @Override
        public Object getComplex(int fieldIndex) {
            return null;
        }

        @Override
        public boolean setComplex(int fieldIndex, Object value) {
            return false;
        }

        @Override
        public boolean getNullFlag(int fieldIndex) {
            return true;
        }

        @Override
        public boolean setNullFlag(int fieldIndex) {
            return false;
        }

        @Override
        public boolean getModFlag(int fieldIndex) {
            return false;
        }

        @Override
        public TableDescriptor getTableDescriptor() {
            return tableDesc;
        }

        @Override
        public boolean isToBeDeleted() {
            return false;
        }

        @Override
        public boolean isMarkDelete() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }

        @Override
        public boolean isModified() {
            return false;
        }

        @Override
        public Iterator<FieldDescriptor> getChangedFieldsIterator() {
            // Throws because a placeholder can never have modified fields to iterate.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isChangedFieldsEquals(DoubleSet changedFieldsBitMap) {
            return false;
        }

        @Override
        public void saved() {
            // NOP
        }

        @Override
        public void internalTransferTo(Rowset rowset) {
            // NOP
        }

        @Override
        public void reuse(TableDescriptor tableDescriptor) {
            // NOP
        }
    }

    /**
     * The task supplies the directory rowset cache and the profile, and it is shared with other
     * objects.
     */
    @ObjectSizer.HintShared
    private Task task;
    /**
     * Строка, владеющая {@code this} объектом
     */
    private RowsetAccessor ra;
    /**
     * Индекс поля в {@link #ra строке}, содержащего идентификатор в {@code this} справочнике
     */
    private final int fieldIndex;
    /**
     * Название поля, содержащего идентификатор в {@code this} справочнике
     */
    private final String name;

    /**
     * Описание таблицы {@code this} справочника
     */
    private TableDescriptor tableDesc;
    /**
     * Filled once in the constructor with one field per table field, and looked up both by field
     * id and by name.
     */
    private DatasourceFieldList fields = new DatasourceFieldList();
    /**
     * Загруженные записи справочника
     */
    private DirectoryRowset touchedRows;

    /** Фактическое состояние */
    private final ActualPoint actualPoint;

    /**
     * Статистика обращений к справочнику
     */
    private DirectoryProfile profile = null;

    /**
     * Passed to the fields and to every ForwardOnlyRowset that prefetch opens.
     */
    public final SSContext ssContext;

    /**
     * Создает справочник для поля строки-владельца.
     * 
     * @param ssContext контекст исполнения
     * @param scope область видимости скрипта
     * @param task задача, в которой используется справочник
     * @param ra владелец этого справочника
     * @param fd поле, содержащее идентификатор записи справочника
     * @param tableDesc описание таблицы, справочника
     * @throws InformException if any
     */
    Directory(SSContext ssContext, Scriptable scope, Task task, RowsetAccessor ra, FieldDescriptor fd, TableDescriptor tableDesc) throws InformException {
        this.task = task;
        this.ra = ra;
        this.fieldIndex = fd.getIndex();
        this.name = fd.getIdent();
        this.tableDesc = tableDesc;
        // The owner's periodic bind is captured once as an object. rows() reads its assigned state
        // and value on each call, so later changes to the owner's actual point are still seen
        // here.
        this.actualPoint = ra.getPeriodicBind();
        this.ssContext = ssContext;

        for (FieldDescriptor f : tableDesc.getFields())
            fields.put(DatasourceField.createInstance(ssContext, scope, f, task, this));
        // May be null; every profile update below checks for null first.
        profile = task.addDirectory(tableDesc.getNodeId(), task.nodeId());
    }

    /**
     * Serialization is refused outright: writing this object always throws.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("Сериализация объекта inform.agent.scripts.Directory запрещена");
    }

    private void readObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("Сериализация объекта inform.agent.scripts.Directory запрещена");
    }

    //
    // RowsetAccessor implementation
    //

    /** {@inheritDoc} */
    @Override
    public String getClassName() {
        return "Directory";
    }

    /** {@inheritDoc} */
    @Override
    public TableDescriptor getTableDescriptor() {
        return tableDesc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNullSortKind() {
        // Without an owner the default null sort kind is 0.
        return ra == null ? 0 : ra.getNullSortKind();
    }

    /** {@inheritDoc} */
    @Override
    public DatasourceField findfieldById(int fieldId) {
        return fields.get(fieldId);
    }

    @Override
    public void enableFieldValueGenerator(int fieldId, boolean value) {
        // do nothing
    }

    @Override
    public void notifySortingFieldModified(Object sortField) {
        // do nothing
    }

    /**
     * Id 0 is used when the owner has no current row.
     */
    private double rowId() throws InformException {
        return ra.isCurrentRowAvailable() ? ra.getCurrentRow().getNumeric(fieldIndex) : 0;
    }

    /**
     * Every call counts one access in the profile, including the calls made by
     * isCurrentRowAvailable and getCurrentRow.
     */
    private Row getCurrentRowInternal() throws InformException {
        if (profile != null) {
            profile.addAccessCount();
        }
        double rowId = rowId();
        DirectoryRowset rows = rows();

        Row result = rows.get(rowId);
        // The database is queried only when the cache is not fully filled; a miss in a fully
        // filled cache means the record does not exist.
        if (result == null && rows.isFullyFilled() == false) {
            try {
                RowsetRandomAccessor rra = ra instanceof RowsetRandomAccessor ? (RowsetRandomAccessor) ra : null;
                if (rra != null && rra.canRandomAccess()) {
                    // Упреждающая загрузка: собираем идентификаторы еще не загруженных записей
                    // из последующих строк владельца
                    DoubleSet ids = new DoubleSet();
                    ids.add(rowId);
                    int ri = rra.getCurrentRowIndex();
                    // A negative index, meaning no current row is selected, starts the scan at the
                    // first row.
                    if (ri < 0) {
                        ri = 0;
                    }
                    // Collects distinct non-null ids from this row onward that are not cached yet,
                    // stopping once FETCH_SIZE (128) ids are gathered. For example, current id 5
                    // followed by rows with ids 5, 7, 7 and 9 gives {5, 7, 9}, and all three are
                    // loaded in one query.
                    for (int idx = ri; idx < rra.getRowsCount(); idx++) {
                        Row r = rra.getRow(idx);
                        if (r.getNullFlag(fieldIndex) == false) {
                            double id = r.getNumeric(fieldIndex);
                            if (rows.get(id) == null) {
                                if (ids.add(id)) {
                                    if (ids.size() == FETCH_SIZE) {
                                        // breaking for source rows cycle
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    prefetch(rows, ids.toArray());
                } else
                    prefetch(rows, rowId);
                result = rows.get(rowId);
            } catch (Throwable ex) {
                // Any failure, including an Error, reaches the caller as an InformException.
                throw InformException.wrap(ex);
            }
        }
        // Запись может отсутствовать на стороне БД
        return result instanceof NoRow ? null : result;
    }

    /**
     * Выполняет дозагрузку справочника.
     * 
     * @param rows кэш строк
     * @param ids список запрошеных идентификаторов; если пуст, загружаются все записи
     * @return true, если выборка прочитана полностью, иначе false
     * @throws Exception if any
     */
    private boolean prefetch(DirectoryRowset rows, double... ids) throws Exception {
        long startTime = System.currentTimeMillis();
        Query query = new Query(getHost(), getNullSortKind());
        query.createParameterizedTableCondition(tableDesc.getNodeId());
        if (rows.cacheKey.hasActualPoint) {
            query.getRootNode().setActualPoint(rows.cacheKey.actualPoint);
        }
        // With no ids the whole table is loaded, capped at FULLOAD_LIMIT + 1 (4097) rows so that
        // the loop below can detect an oversized table.
        if (ids.length == 0) {
            query.setFetchLimit(FULLOAD_LIMIT + 1);
        }

        String sqlText = query.generateSqlText(null, null);

        // Wraps the generated query as a subselect and filters it by record id, with one
        // placeholder per id. Three ids give "SELECT T.* FROM (...)T WHERE T.ID IN (?,?,?)".
        if (ids.length != 0) {
            FieldDescriptor recordId = tableDesc.getRecordIdField();
            String recordIdRawName;
            if (recordId != null) {
                recordIdRawName = recordId.getRawName();
            } else {
                // "ID" is the column name used when the table descriptor has no record id field.
                recordIdRawName = "ID";
            }
            StringBuilder _sqlText = new StringBuilder("SELECT T.* FROM (");
            _sqlText.append(sqlText).append(")T");
            _sqlText.append(" WHERE T.").append(recordIdRawName).append(" IN ");
            _sqlText.append('(');
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    _sqlText.append(',');
                }
                _sqlText.append('?');
            }
            _sqlText.append(')');
            sqlText = _sqlText.toString();
        }

        PreparedStatement stmt = getDBManager().getConnection(tableDesc.getDbId(), "JS:Directory::getCurrentRowInternal").prepareStatement("Directory.loadData", sqlText);
        try {
            stmt.setQueryTimeout();
            QueryGeneratedSql.appendParametersTo(query.getSqlParameters(), stmt);
            if (ids.length != 0) {
                // The id parameters follow those of the generated query. If the query already
                // holds 2 parameter values, the ids are bound at positions 3, 4 and so on.
                int offs = stmt.getParamValuesCount() + 1;
                int idx = 0;
                for (double i : ids) {
                    stmt.setDouble(offs + idx++, i);
                }
            }
            int count = 0;
            Rowset rowset = new ForwardOnlyRowset(ssContext, getDBManager(), tableDesc, stmt, 0, true, ra.internStrings());
            try {
                while (rowset.next()) {
                    rows.add(rowset.getCurrentRow());

                    // Each row is added to the cache before the check, so an oversized load leaves
                    // 4097 rows cached and returns false without adding placeholders.
                    if (++count > FULLOAD_LIMIT) {
                        return false;
                    }
                }
                // Every requested id that is still absent after the query gets a NoRow
                // placeholder.
                for (double i : ids) {
                    if (rows.get(i) == null) {
                        rows.add(new NoRow(i));
                    }
                }
                return true;
            } finally {
                rowset.close();
                if (profile != null) {
                    profile.addRequestTime(System.currentTimeMillis() - startTime);
                    profile.addRequestCount();
                    profile.addRecordCount(count);
                }
            }
        } finally {
            stmt.close();

        }
    }

    @Override
    public Row getCurrentRow() throws InformException {
        // Unlike isCurrentRowAvailable, which returns false, a missing record here becomes an
        // error naming the id, the table node and the field.
        Row result = getCurrentRowInternal();
        if (result == null) {
            throw new InformException(String.format("Запись [%.0f] в справочнике [id:%.0f, name:%s] не найдена",
                    Double.valueOf(rowId()), Double.valueOf(tableDesc.getNodeId()), name));
        }
        return result;
    }

    public DatasourceField getFieldById(int id) {
        return fields.get(id);
    }

    public DatasourceField getFieldByName(String name) {
        return fields.get(name);
    }

    @Override
    public Object get(String name, Scriptable factory) {
        // Field names take precedence over ordinary script properties of the same name.
        return fields.contains(name) == false ? super.get(name, factory) : fields.get(name);
    }

    //
    // Дополнительные методы
    //

    @Override
    public AbstractConnectionManager getDBManager() {
        return ra.getDBManager();
    }

    @Override
    public boolean isCurrentRowAvailable() throws InformException {
        // Checking availability may itself trigger a database load.
        return getCurrentRowInternal() != null;
    }

    private DirectoryRowset rows() {
        // The actual point becomes part of the cache key only when the table has periodic storage
        // and the point is assigned.
        boolean hasActualPoint = tableDesc.isHasPeriodicStorage() && actualPoint != null && actualPoint.isAssigned();
        if (hasActualPoint) {
            double ap = actualPoint.getValue();
            // The current cache is kept while its key still matches. When the actual point or the
            // table changes, the matching rowset is taken from the task instead.
            if (touchedRows == null || touchedRows.cacheKey.isEqual(ap, tableDesc) == false) {
                touchedRows = task.getDirectoryRowset(new DirectoryRowsetCacheKey(ap, tableDesc));
            }
        } else if (touchedRows == null || touchedRows.cacheKey.isEqual(tableDesc) == false) {
            touchedRows = task.getDirectoryRowset(new DirectoryRowsetCacheKey(tableDesc));
        }
        return touchedRows;
    }

    @Override
    public ServerSideHost getHost() {
        return ra.getHost();
    }

    /**
     * Очищает состояние этого справочника. При следующем обращении набор записей будет
     * снова получен из задачи.
     */
    public void detach() {
        // Only the local reference is dropped; the rowset held by the task is left untouched.
        touchedRows = null;
    }

    @Override
    public boolean internStrings() {
        return ra.internStrings();
    }

    @Override
    public ActualPoint getPeriodicBind() {
        return actualPoint;
    }
}
