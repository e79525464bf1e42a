/*
 * Exposes a selection of rows from one database table to Rhino scripts as a scriptable object,
 * optionally shaped by a search, query or server-side table node and by a link to a parent
 * datasource. The component constructor reads the stored definition through readTag, while the
 * dynamic constructor builds the same state from table and search ids; both finish with
 * initScriptPropertys. execute, tryExecute, select and createCursor fill an ExecuteContext,
 * createGeneratedSql or a ServerTableExecutor produces the data, and the resulting Rowset is kept
 * in rows for navigation, filtering, locate, append and edit. The sorting list and the wellSorted
 * marker together gate locate and the filters. selectionCache reuses rowsets for repeated
 * parameter and link values, and batch mode collects appended rows in insertedRows.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.adt.collections.IntegerSet;
import inform.adt.collections.ObjectHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.RowsetRandomAccessor;
import inform.agent.db.ScrollableRowset;
import inform.agent.db.SearchParameters;
import inform.agent.db.SelectionKey;
import inform.agent.db.SelectionRowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.VirtualRowset;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.filters.RowFilter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.replication.SelectableDataset;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryDescriptor;
import inform.agent.scripts.sql.QuerySortFieldList;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.util.DatasourceRelation;
import inform.common.Exceptions;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Класс для работы с выборками данных.
 */
@ObjectSizer.HintSharedProperties({"parentScopeObject", "slots", "firstAdded", "lastAdded", "lastAccess"})
public class Datasource extends ServerSideComponent implements RowsetRandomAccessor, Dataset {

    // Format string that takes the datasource name; setBatchMode throws it when batch mode is
    // switched off while insertedRows still holds rows that have not been saved.
    private static final String MESSAGE_UNREGISTER_BATCHMODE_DATASOURCE_EXCEPTION =
            "Нельзя отменить режим потабличного сохранения у источника %s с несохраненными данными";

    private static final int TAG_FS_ROOT_TABLE = 1;
    // Tag ids handled by readTag when the component definition is read; each case there consumes
    // the value that follows its tag in the stream.
    private static final int TAG_SS_DATASOURCE_TABLE_ID = 40;
    private static final int TAG_SS_DATASOURCE_SEARCH_ID = 41;
    private static final int TAG_SS_DATASOURCE_PARAMS = 42;
    // The ascending and descending tags are expected directly after a sort field tag, where
    // readTag reads them with getNextTag; any other tag in that position leaves the direction as
    // it was.
    static final int TAG_SS_DATASOURCE_SORT_ASCENDING = 44;
    static final int TAG_SS_DATASOURCE_SORT_DESCENDING = 45;
    static final int TAG_SS_DATASOURCE_SORT_FIELD = 43;
    private static final int TAG_SS_DATASOURCE_SCROLLABLE = 46;
    private static final int TAG_SS_DATASOURCE_KIND = 47;
    private static final int TAG_SS_DATASOURCE_BLOB_RECEIVING = 48;
    private static final int TAG_SS_DATASOURCE_LOCK_RECORDS = 49;
    private static final int TAG_SS_DATASOURCE_RELATIONS = 50;
    private static final int TAG_SS_CHILD_DATASOURCE = 51;
    private static final int TAG_SS_SORTING = 52;
    private static final int TAG_SS_DATALINK = 53;
    private static final int TAG_SS_ACTUAL_POINT_VALUE = 54;
    private static final int TAG_SS_ACTUAL_POINT_PARAM = 55;
    private static final int TAG_SS_DATASOURCE_NULL_SORT_KIND = 57;
    private static final int TAG_SS_SKIP_LOCKED_RECORDS = 58;
    private static final int TAG_SS_DATASOURCE_RETURNED_FIELDS = 59;

    // Settings for one execution, passed down to internalExecute and _internalCreateRowset. The
    // instance held in executeContext is reused by execute, tryExecute and internalSelect, while
    // internalCreateCursor and sqlRepresentation build their own so that the datasource's state is
    // left alone. _internalCreateRowset writes sortingGeneration, and FAILED tells the caller that
    // the SQL did not order the rows and they must be sorted in memory.
    private static class ExecuteContext {
        ArrayList<SortingField> sorting;
        Rowset.Kind kind;
        byte[] linkRelation;
        GeneratedSql.Sorting sortingGeneration;
    }

    /** Список имён функций объекта. */
    private final String[] availJSFunctionsNames = {
        "toString", "execute", "next", "prev", "sort", "setSortColumns",
        "filterKey", "markDelete", "reset", "filterRange", "clearFilter", "append",
        "edit", "close", "locate", "locateByID", "findLinkField", "fieldByID",
        "fieldByName", "findFieldByName", "tryExecute", "compact", "select",
        "createCursor", "reuseRecord", "generateRecordID", "sqlRepresentation"
    };

    /** Поля объекта. */
    private final DatasourceFieldList fields = new DatasourceFieldList();

    /** Параметры объекта. */
    private final ParametersList parameters = new ParametersList();

    /** id запроса. */
    private double searchId;
    // Stays -1 until createGeneratedSql or _internalCreateRowset resolves the search node; after
    // that it caches FIND, SERVERSIDE_TABLE or QUERY, and isVirtual also reads it.
    private int searchNodeType = -1;
    // The configured kind. internalSelect and internalCreateCursor run FORWARD_ONLY selections as
    // SCROLLABLE, and prev checks this field rather than the kind that was actually executed.
    private Rowset.Kind kind = Rowset.Kind.FORWARD_ONLY;
    private boolean lockRecords = false;
    private boolean skipLockedRecords = false;
    // Cleared at the start of execute and tryExecute and filled from the SQLException message;
    // scripts read it through the read-only errorText property.
    private String errorMessage = null;
    // Null unless the definition holds the returned-fields tag; when it is present and not empty,
    // it is passed to both the query descriptor and the SQL generator.
    private IntegerSet returnedFields = null;

    // The current rowset. It is null until an execution, append or edit creates it,
    // internalExecute closes and replaces it, and it may be the same object that a selectionCache
    // entry holds.
    private Rowset rows;
    private TableDescriptor tableDesc;
    // The ordered sort key. It drives the SQL ordering and the in-memory sort, and it is the field
    // order that locate, filterKey and filterRange require for their arguments.
    private final ArrayList<SortingField> sorting = new ArrayList<>();
    // True when any SortingField in sorting has stringField set; only then does the first
    // mustBeWellSorted check the order of scrollable rows and sort them again.
    private boolean sortingHasStringFields;

    // Integer mode read from the definition and forwarded unchanged to the generators,
    // VirtualRowset and the rowset factories.
    private int blobReceiving = 0;
    private static final Object S_UNKNOWN = null;
    private static final Object S_SORTED = "отсортирован";
    // Order marker: S_UNKNOWN (null) means the order has not been checked since the last
    // execution, and S_SORTED means rows follow sorting. Any other value records what broke the
    // order, either a DatasourceField stored by notifySortingFieldModified or a string naming a
    // method such as append. mustBeWellSorted turns that value into its error text.
    private Object wellSorted = S_UNKNOWN;
    // Created on first use by internalSelect or internalCreateCursor and cleared by internalClose.
    // It maps a SelectionKey, built from parameter values and link bytes, to a SelectionRowset, so
    // repeated selections with equal keys reuse a rowset instead of querying again.
    private ObjectHash<SelectionRowset> selectionCache = null;
    private final ExecuteContext executeContext = new ExecuteContext();
    // Passed to rowset creation; also exposed to scripts through the PropertyTag getter.
    private boolean internStrings;
    /**
     * Relation, определяющий фильтр поиска записей.
     */
    private DatasourceRelation relation = null;
    // The cache entry that rows currently came from. internalExecute sets it to null, so
    // isSelected and the early return in internalSelect do not treat a plain execute as a cached
    // selection.
    private SelectionRowset selectionRowset = null;
    /**
     * Родительский источник данных.
     */
    @ObjectSizer.HintShared
    private Datasource parentDatasource = null;
    // Link id read from the definition. A non-zero value together with a parent makes this a child
    // datasource whose selection is restricted by the parent's current row through adjustDatalink.
    private int dataLinkId = 0;
    // Resolved on the first adjustDatalink call from the parent table's link list and kept for
    // later calls; an unknown id throws there instead.
    private LinkDescriptor linkDescriptor = null;
    // Statistics entry that is registered only when a table descriptor exists.
    // _internalCreateRowset counts requests in it, and next, prev, locate and locateByID count
    // accesses.
    private final DatasourceProfile profile;
    // -1 by default; passed to the query descriptor or SQL generator, so a change takes effect at
    // the next SQL generation.
    private int fetchLimit = -1;
    // Set either from a fixed value or from a bound task parameter in the definition, or by
    // setActualPoint; createGeneratedSql uses it only when there is no search id and it is
    // assigned.
    private ActualPoint actualPoint = null;
    // Read from the definition and passed to every SortingField, RowFilter and generator. Sort
    // fields built in readTag keep the value current at that moment, so sort tags read before this
    // tag are built with 0.
    private int nullSortKind = 0;

    // One bit per field index; a set bit means the field's value generator is disabled, because
    // enableFieldValueGenerator stores the negated flag. Every rowset created here receives this
    // set.
    final BitSet disabledGenerators = new BitSet();

    // Null when the datasource is built without a parent context; every use below checks for null
    // first.
    public final SSContext.Component ssContext;
    private boolean batchMode = false;

    /**
     * Строки добавленные в batch режиме
     */
    private List<Row> insertedRows;

    // Kept for code that prepares batched inserts, through getBatchInsertStatement and
    // setBatchInsertStatement; close closes it and drops the reference.
    private PreparedStatement batchInsertStatement;

    // Publishes the script properties. Constant properties such as queryID, tableID and fields
    // take their values at the moment of the call, so both constructors call this only after
    // tableDesc, searchId and fields are filled.
    private void initScriptPropertys() throws InformException {
        parameters.setParentScope(this);
        putConstProperty(this, "parameters", parameters);

        // Properties defined with getClass() or Datasource.class are backed by the matching getX
        // and setX methods found by Rhino, for example getForwardOnly and setForwardOnly; READONLY
        // ones get only a getter.
        defineProperty("forwardOnly", getClass(), 0);
        defineProperty("recordID", Datasource.class, ScriptableObject.READONLY);

        defineProperty("recordCount", Datasource.class, ScriptableObject.READONLY);
        defineProperty("recordLoaded", Datasource.class, ScriptableObject.READONLY);

        defineProperty("lockRecords", getClass(), 0);
        defineProperty("skipLockedRecords", getClass(), 0);
        defineProperty("errorText", Datasource.class, ScriptableObject.READONLY);
        defineProperty("fetchLimit", Datasource.class, 0);
        defineProperty("batchMode", Datasource.class, 0);
        defineFunctionProperties(availJSFunctionsNames, getClass(), 0);

        putConstProperty(this, "queryID",  searchId);

        // The table-dependent constants are published only when a table descriptor was loaded; the
        // fields array is a snapshot of the field list at this point.
        if (tableDesc != null) {
            putConstProperty(this, "tableID", tableDesc.getNodeId());
            putConstProperty(this, "rawName", getRawName());
            putConstProperty(this, "rawTableName", getTableRawName());
            putConstProperty(this, "fields", fields.values().toArray());
            putConstProperty(this, "database", getTask().getDatabase(tableDesc.getDbId()));
        }
    }

    // Reads the stored definition with load before anything else, so tableDesc, fields and sorting
    // are filled before the sort flags, the script properties and the profile below are set up.
    Datasource(SSContext parentContext, final Task task, final Scriptable parentScope,
            final ComponentHeader header,
            final TaggedReader reader) throws IOException, InformException {
        super(task, parentScope, header);
        // A child context is created only when a parent context is given.
        ssContext = parentContext == null ? null : new SSContext.Component(parentContext, 4);
        load(reader);

        if (ssContext != null) {
            ssContext.id = getId();
            ssContext.script = getName();
        }

        // Marks each DatasourceField that takes part in the loaded sort order; sort entries with
        // id -1 are paths into directory fields and have no field of their own here.
        for (SortingField sf : sorting) {
            final int fieldId = sf.getField().getId();
            if (fieldId == -1) {
                // путь к полю const directory, поля для выставления свойства sorting не будет
                continue;
            }
            DatasourceField field = fields.get(fieldId);

            // A field can be missing because DatasourceField.createInstance may return null for a
            // descriptor, and such descriptors never enter fields.
            if (field != null) {
                field.sorting = true;
            }
        }
        initScriptPropertys();
        if (tableDesc != null) {
            profile = task.addDatasourceProfile(getId(), tableDesc.getNodeId(), searchId, task.nodeId());
        } else {
            profile = null;
        }
    }

    // Builds a datasource at runtime from ids, without a stored definition. When searchId is
    // non-zero, the search node's parameters are loaded, and its root table replaces a tableId
    // that is NaN or 0. For example, tableId 0 with a search whose root table id reads 57.0 gives
    // the descriptor of table 57. A node that is not a table throws.
    public Datasource(SSContext parentContext, final Task task, final double tableId, final double searchId) throws IOException, InformException {
        super(task, "dynamic_datasource", 0);
        ssContext = parentContext == null ? null : new SSContext.Component(parentContext, 4);
        if (ssContext != null) {
            ssContext.id = getId();
        }

        double tableId1 = tableId;

        this.searchId = searchId;
        if (searchId != 0) {
            double rootTableId = loadFilterNode(searchId);
            if ((Double.isNaN(tableId1) || tableId1 == 0.0) && !Double.isNaN(rootTableId)) {
                tableId1 = rootTableId;
            }
        }

        Node tableNode = MtdEngine.getValidNode(tableId1);
        if (!(tableNode instanceof TableNode)) {
            throw new InformException("Узел "  + tableNode.toLogString() + " не является таблицей");
        }
        tableDesc = ((TableNode) tableNode).getDescriptor();
        // One DatasourceField is created per field descriptor of the table; descriptors for which
        // createInstance returns null are left out.
        for (FieldDescriptor fd : tableDesc.getFields()) {
            DatasourceField field = DatasourceField.createInstance(ssContext, this, fd, task, this);
            if (field != null) {
                fields.put(field);
            }
        }

        if (searchId != 0) {
            loadExtraFields(searchId);
        }
        initScriptPropertys();

        // As in the other constructor, the profile is registered with the table node id, the
        // search id and the task's node id.
        if (tableDesc != null) {
            profile = task.addDatasourceProfile(getId(), tableDesc.getNodeId(), searchId, task.nodeId());
        } else {
            profile = null;
        }
    }

    // Returns the table's raw name as stored, without a scheme prefix; it backs the rawTableName
    // constant.
    private String getTableRawName() {
        return tableDesc.getRawName();
    }

    // Builds the qualified name for the rawName constant. A raw name that already contains a dot
    // is returned as it is; otherwise the database scheme is prefixed when there is one. For
    // example, raw name ORDERS with scheme SALES gives SALES.ORDERS, while X.ORDERS is returned
    // unchanged.
    private String getRawName() throws InformException {
        if (tableDesc.getRawName() == null) {
            return null;
        }
        if (tableDesc.getRawName().contains(".")) {
            return tableDesc.getRawName();
        }
        final String scheme = tableDesc.getDatabaseDescriptor().getScheme();
        return scheme == null ? tableDesc.getRawName() : String.format("%s.%s", scheme, tableDesc.getRawName());
    }

    @Override
    public TableDescriptor getTableDescriptor() {
        return tableDesc;
    }

    @Override
    public DatasourceRelation getRelation() {
        return relation;
    }

    // True when a non-empty relation filter exists, or when this is a linked child, meaning it has
    // a parent and a non-zero link id.
    @Override
    public boolean hasRelation() {
        return (relation != null && !relation.isEmpty())
                || (parentDatasource != null && dataLinkId != 0);
    }

    @SuppressWarnings("unused")
    private void loadExtraFields(double nodeId) throws IOException {

    }

    // Reads the node's runtime content. Server-side table nodes are parsed with loadSSTable and
    // all other nodes with loadSearch. Either parser loads the parameter definitions as a side
    // effect and returns the root table id, or NaN when the stream does not contain one.
    private double loadFilterNode(double nodeId) throws IOException, InformException {
        Node info = MtdEngine.getValidNode(nodeId);
        TaggedReader reader = new TaggedReader(MtdEngine.getRuntimeContent(task.getHost(), nodeId));
        // узел серверной таблицы
        if (info.getType() == NodeType.SERVERSIDE_TABLE) {
            return loadSSTable(reader);
        }
        return loadSearch(reader);
    }

    // Reads tags until tag 0. Tag 1 wraps a root table id that is read under tag 151 after skip,
    // and tag 153 holds the parameter definitions, read from a sub-stream. Other tags pass through
    // the switch without being handled.
    private double loadSearch(TaggedReader reader) throws IOException, InformException {
        double rootTableId = Double.NaN;
        int tag;
        do {
            tag = reader.getNextTag();
            switch (tag) {
                case 1:
                    reader.skip();
                    rootTableId = reader.getDouble(151);
                    break;
                case 153:
                    parameters.load(getTask().getConstants(), new TaggedReader(reader.getSubStream()), Core.serverTimeZoneHost);
                    break;
            }
        } while (tag != 0);
        return rootTableId;
    }

    // The same walk as loadSearch, but the root table id sits under tag 6, and the parameters are
    // nested inside tag 152 as tag 153. The label belongs to the switch, so break loop only leaves
    // the switch when the nested stream ends without tag 153; the outer loop goes on and the
    // parameters stay unloaded.
    private double loadSSTable(TaggedReader reader) throws IOException, InformException {
        double rootTableId = Double.NaN;
        int tag;
        do {
            tag = reader.getNextTag();
            loop:
            switch (tag) {
                case 6:
                    reader.skip();
                    rootTableId = reader.getDouble(151);
                    break;
                case 152: {
                    TaggedReader stream = new TaggedReader(reader.getSubStream());
                    do {
                        if (stream.getNextTag() == 0) {
                            break loop;
                        }
                    } while (stream.getCurrentTag() != 153);
                    parameters.load(getTask().getConstants(), new TaggedReader(stream.getSubStream()), Core.serverTimeZoneHost);
                    break;
                }
            }
        } while (tag != 0);
        return rootTableId;
    }

    // Called when the value of a sort field changes; storing the field makes the next
    // mustBeWellSorted throw and name that field.
    @Override
    public void notifySortingFieldModified(Object field) {
        assert field != null;
        this.wellSorted = field;
    }

    // Gate for locate and the filters. On the first check after an execution, scrollable rows are
    // sorted again when the sort key contains string fields and the rowset reports that they are
    // out of order, and the marker then becomes S_SORTED. Any other marker means the order was
    // broken, and an exception is thrown until the rows are executed or sorted again.
    private void mustBeWellSorted() throws InformException {
        if (wellSorted == S_UNKNOWN) {
            //так как преорацию сортировки производим в первый раз
            //нужно вызвать принудительную сортировку
            if (sortingHasStringFields && rows instanceof ScrollableRowset
                    && !((ScrollableRowset) rows).wellSorted(sorting)) {
                rows.sort(sorting);
            }
            wellSorted = S_SORTED;
        } else if (wellSorted != S_SORTED) {
            // Uses the field's raw name when a field changed, and the stored string otherwise, for
            // example the one set by append or setSortColumns.
            String cause = wellSorted instanceof DatasourceField ?
                    "изменения значение поля " + ((DatasourceField)wellSorted).desc.getRawName() : wellSorted.toString();
            throw new InformException(
                    String.format("Требуется сортировка источника данных %s (сортировка нарушена из-за %s)", this, cause));
        }
    }

    /**
     * Позиционирует текущую строку на первую запись, удовлетворяющую условию.
     *
     * @param args пары свойств ( field, value)
     * @return найдена ли запись
     * @throws InformException если выборка не произведена или аргументы
     * не соответствуют полям сортировки.
     */
    public boolean locateRecord( final Object... args ) throws InformException {
        if (rows == null) {
            throwNoDataAvailable();
        }
        mustBeWellSorted();
        return locateRecord( this, rows, fields, sorting, args );
    }

    // Static so that the same rules can be applied to any rowset, field list and sort list. The
    // arguments are field and value pairs, and the i-th pair must name the field of the i-th sort
    // entry. For example, with sorting (A asc, B desc), the arguments (A, 5) give one filter on A
    // from 5 to 5, ascending, while (B, 5) throws because the first sort field is A. Sort entries
    // with id -1 take their descriptor from the sort path.
    static boolean locateRecord( final Datasource datasource,
                                final Rowset rows,
                                final DatasourceFieldList fields,
                                final ArrayList<SortingField> sorting,
                                final Object... args) throws InformException {
        assert rows != null;

        if (args.length % 2 != 0) {
            throw new InformException("Аргументы должны быть [field, value, field, value, ...]");
        }
        if (datasource.profile != null) {
            datasource.profile.addAccessCount();
        }
        // One filter per pair. Each filter is a range whose start and end are the same value, so
        // it matches equality in the direction of its sort entry.
        RowFilter[] locatingFilters = new RowFilter[args.length / 2];

        for (int i = 0; i < args.length; i += 2) {
            int sIdx = i / 2;
            SortingField sf = sIdx >= sorting.size() ? null : sorting.get(sIdx);

            DatasourceField filterField = sf == null ? null : fields.get(sf.getField().getId());

            FieldDescriptor filterDescriptor = null;
            if (filterField != null) {
                filterDescriptor = filterField.getDescriptor();
            } else if(sf != null && sf.getField().getId() == -1) {
                //search for path
                filterDescriptor = sf.getField();
            }
            if (filterDescriptor == null || filterField != args[i]) {
                throw new InformException("Список полей для поиска должен совпадать со списком полей сортировки");
            }
            Object value = args[i + 1];

            locatingFilters[sIdx] = RowFilter.create(rows, datasource.nullSortKind, filterDescriptor, value, value, sf.getDirection() == SortDirection.ASCENDING);
        }
        rows.setRecordIndex(-1);
        return rows.locate(locatingFilters);
    }

    private void throwNotPositionedError() throws InformException {
        throw new InformException(String.format("Источник %s не спозиционирован на записи.", toString()));
    }

    private void throwNoDataAvailable() throws InformException {
        throw new InformException(String.format("Выборка данных для источника %s не произведена.", toString()));
    }

    // Never returns null: it throws the no-data error when nothing was executed and the
    // not-positioned error when there is no current row.
    @Override
    public Row getCurrentRow() throws InformException {
        Row curRow = null;
        if (rows != null) {
            curRow = rows.getCurrentRow();
            if (curRow == null) {
                throwNotPositionedError();
            }
        } else {
            throwNoDataAvailable();
        }
        return curRow;
    }

    /**
     * Выполнить действие после загрузки скрипта.
     *
     * @throws InformException
     */
    @Override
    protected void afterLoad() throws InformException {
        super.afterLoad();
        if (relation != null) {
            relation.afterLoad(getTask());
            if (relation.isEmpty()) {
                relation = null;
            }
        }
    }

    /**
     * Чтение тэга потока.
     *
     * @param tag    тэг
     * @param reader поток
     * @throws IOException
     * @throws InformException
     */
    @Override
    protected void readTag(final int tag, final TaggedReader reader) throws IOException, InformException {
        double tableId = 0;
        switch (tag) {
            case TAG_SS_DATASOURCE_TABLE_ID:
                reader.skip();
                tableDesc = TableDescriptor.get(reader.getDouble());

                for (FieldDescriptor fd : tableDesc.getFields()) {
                    DatasourceField field = DatasourceField.createInstance(ssContext, this, fd, getTask(), this);
                    if (field != null) {
                        fields.put(field);
                    }
                }
                break;
            case TAG_SS_DATASOURCE_SEARCH_ID:
                reader.skip();
                searchId = reader.getDouble(151);
                tableId = loadFilterNode(searchId);
                tableDesc = TableDescriptor.get(tableId);
                loadExtraFields(searchId);
                break;
            case TAG_SS_DATASOURCE_PARAMS:
                reader.skip();
                parameters.loadParametersBindings(getTask().getParameters(), getTask().getConstants(), new TaggedReader( reader.getSubStream() ));
                break;
            case TAG_SS_DATASOURCE_SORT_FIELD: {
                // A single sort field is stored as a field id followed by a direction tag, and
                // anything but a descending tag keeps ascending. An id that is not in the table
                // adds no entry.
                final int fieldId = reader.getInt();
                    SortDirection sortDirection = SortDirection.ASCENDING;
                    switch (reader.getNextTag()) {
                        case TAG_SS_DATASOURCE_SORT_ASCENDING:
                            sortDirection = SortDirection.ASCENDING;
                            break;
                        case TAG_SS_DATASOURCE_SORT_DESCENDING:
                            sortDirection = SortDirection.DESCENDING;
                            break;
                    }
                    FieldDescriptor fieldToSort = tableDesc.getFieldDescriptor(fieldId);
                    if (fieldToSort == null) {
                        break;
                    }

                    SortingField sf = new SortingField(fieldToSort, sortDirection,
                            tableDesc.getDatabaseDescriptor().getDatabaseType().caps(),
                            nullSortKind);
                    sortingHasStringFields |= sf.stringField;
                    sorting.add(sf);
                break;
            }
            // Both this tag and the kind tag set kind, so the one that comes later in the stream
            // wins.
            case TAG_SS_DATASOURCE_SCROLLABLE:
                kind = Rowset.Kind.SCROLLABLE;
                break;
            case TAG_SS_DATASOURCE_KIND:
                kind = Rowset.Kind.fromInt(reader.getInt());
                break;
            case TAG_SS_DATASOURCE_BLOB_RECEIVING:
                blobReceiving = reader.getInt();
                break;
            case TAG_SS_DATASOURCE_LOCK_RECORDS:
                lockRecords = true;
                break;
            case TAG_SS_DATASOURCE_RELATIONS:
                // The relation is parsed from its own sub-stream here and resolved later, in
                // afterLoad.
                relation = new DatasourceRelation(this);
                relation.load(reader.getSubStreamReader());
                break;
            case TAG_SS_CHILD_DATASOURCE: {
                // A nested component is created from the same stream. A Datasource child gets this
                // one as its parent. The child is registered with the task and published on the
                // parent scope as a constant under its own name, so scripts can reach it directly.
                final ServerSideComponent child = ComponentsFactory.readAndCreateComponent(ssContext, getTask(), getParentScope(), TAG_SS_CHILD_DATASOURCE, reader);
                if (child == null) {
                    break;
                }
                if (child instanceof Datasource) {
                    ((Datasource)child).setParentDatasource(this);
                }
                task.getComponents().add(child);
                ScriptableObject.putConstProperty(getParentScope(), child.getName(), child);
                break;
            }
        // Replaces the whole sort order. Each entry is a little-endian int path, whose first id is
        // a field of this table and whose further ids step into directory fields, followed by a
        // direction tag. The direction variable is not reset between entries. If the first id of a
        // path is not in the table, readTag returns at once and the remaining entries of this
        // stream are not read.
        case TAG_SS_SORTING: {
                sorting.clear();
                sortingHasStringFields = false;
                TaggedReader stream = reader.getSubStreamReader();
                int[] fieldPath = null;
                SortDirection direction = SortDirection.ASCENDING;
                while( stream.next() ) {
                    switch( stream.getCurrentTag() ) {
                        case TAG_SS_DATASOURCE_SORT_FIELD:
                            fieldPath = LittleEndian.toIntArray(stream.getRaw());
                            switch (stream.getNextTag()) {
                                case TAG_SS_DATASOURCE_SORT_ASCENDING:
                                    direction = SortDirection.ASCENDING;
                                    break;
                                case TAG_SS_DATASOURCE_SORT_DESCENDING:
                                    direction = SortDirection.DESCENDING;
                                    break;
                            }
                            break;
                    }
                    if( fieldPath != null && fieldPath.length > 0 ) {
                        FieldDescriptor fieldToSort = tableDesc.getFieldDescriptor(fieldPath[0]);
                        if (fieldToSort == null) {
                            return;
                        }
                        SortingField sf = new SortingField(tableDesc, nullSortKind, fieldToSort, direction, fieldPath);
                        sortingHasStringFields |= sf.stringField;
                        sorting.add(sf);
                    }
                    fieldPath = null;
                }
                break;
            }
            case TAG_SS_DATALINK:
                this.dataLinkId = reader.getInt();
                break;
            case TAG_SS_ACTUAL_POINT_VALUE:
                actualPoint = new ActualPoint();
                actualPoint.setValue(reader.getDouble());
                break;
            // The actual point is bound to a task parameter only when that parameter exists;
            // otherwise actualPoint keeps its previous value.
            case TAG_SS_ACTUAL_POINT_PARAM: {
                final int paramId = reader.getInt();
                final ScriptableValue value = task.getParameters().get(paramId);
                if (value != null) {
                    actualPoint = new ActualPoint();
                    actualPoint.setBindValue(value);
                }
                break;
            }
            case TAG_SS_DATASOURCE_NULL_SORT_KIND:
                nullSortKind = reader.getInt();
                break;
                case TAG_SS_SKIP_LOCKED_RECORDS:
                    skipLockedRecords = true;
                    break;
                // Reads int ids from the nested stream until it ends; createGeneratedSql uses the
                // set only when it is not empty.
                case TAG_SS_DATASOURCE_RETURNED_FIELDS: {
                    returnedFields = new IntegerSet();
                    TaggedReader stream = reader.getStreamReader();

                    while (stream.next())
                    {
                        returnedFields.add(stream.getInt());
                    }

                    break;
                }
        }
    }

    /**
     * Получить имя класса.
     *
     * @return имя класса
     */
    @Override
    public String getClassName() {
        return "Datasource";
    }

    // Field names take priority over every other property, so a field whose name matches a
    // function or property name hides it from scripts.
    @Override
    public Object get(final String name, final Scriptable start) {
        if (!fields.contains(name)) {
            return super.get(name, start);
        } else {
            return fields.get(name);
        }
    }

    // Assigning to a field name copies the value into the field instead of replacing the property:
    // a DatasourceField goes through assignField, and a ResultField or Decimal goes through
    // assign. Names that are not fields are stored normally.
    @Override
    public void put(final String name, final Scriptable start, Object value) {
        if (fields.contains(name)) {
            if (value instanceof DatasourceField) {
                fields.get(name).assignField((DatasourceField) value);
            } else if (value instanceof SqlStatement.ResultField) {
                fields.get(name).assign(value);
            } else if (value instanceof Decimal) {
                DatasourceField f = fields.get(name);
                if (f == null) {
                    super.put(name, start, value);
                } else {
                    f.assign(value);
                }
            }
        } else {
            super.put(name, start, value);
        }
    }

    /**
     * Преобразование в строку.
     *
     * @return строка содержащая имя источника данных и используемую таблицу и запрос
     */
    @Override
    public String toString() {
        return String.format("%s %s(table:%s query:%s) %s", getClassName(), getName(),
            NumberConverter.doubleToString(tableDesc.getNodeId()), NumberConverter.doubleToString(searchId), getTask().toString());
    }

    // -1 means nothing has been executed, which is different from an executed selection with 0
    // rows.
    public int getRecordCount() {
        if (rows != null) {
            return rows.getRecordCount();
        } else {
            return -1;
        }
    }

    // True for a configured VIRTUAL kind, and also once the search node has been resolved as a
    // server-side table.
    public boolean isVirtual() {
        return kind == Rowset.Kind.VIRTUAL || (searchNodeType == NodeType.SERVERSIDE_TABLE);
    }

    // Opens a connection to the table's database labelled with the node id and tells its
    // statistics which datasource is active. closeStatistics resets that to 0, and callers pair
    // the two calls. Returns null, and does nothing, when there is no table descriptor.
    private DatabaseConnection prepareStatistics() throws Exception {
        double nodeId = 0;
        DatabaseConnection conn = null;
        if (tableDesc != null) {
            final double dbId = tableDesc.getDbId();
            nodeId = tableDesc.getNodeId();
            conn = getTask().getDBManager().getConnection(
                dbId, "stat::execute::" + nodeId
            );
        }
        if (conn != null) {
            conn.getDescriptor().statistics.pickDatasource(nodeId);
        }
        return conn;
    }

    private void closeStatistics(final DatabaseConnection conn) {
        if (conn != null) {
            conn.getDescriptor().statistics.pickDatasource(0);
        }
    }

    // Full execution. The link bytes are taken from the parent's current row, parameter bindings
    // are applied and rows are replaced. An SQL error is stored for errorText and rethrown
    // wrapped, and the statistics marker is reset in every case.
    public void execute() throws Exception {
        DatabaseConnection conn = prepareStatistics();
        errorMessage = null;
        try {
            executeContext.kind = kind;
            executeContext.sorting = sorting;
            executeContext.linkRelation = adjustDatalink();
            parameters.applyDatasourceBindings(getTask(), null);
            internalExecute();
        } catch (SQLException ex) {
            errorMessage = ex.getMessage();
            throw InformException.wrap(ex);
        } finally {
            closeStatistics(conn);
        }
    }

    // Differs from execute in three ways: it sends no link relation and no statistics marker, and
    // an SQL error is logged and reported as false with its extracted text. Any other exception
    // still propagates.
    public boolean tryExecute() throws Exception {
        errorMessage = null;
        try {
            executeContext.kind = kind;
            executeContext.linkRelation = null;
            executeContext.sorting = sorting;
            parameters.applyDatasourceBindings(getTask(), null);
            internalExecute();
            return true;
        } catch (SQLException ex) {
            Core.logger.error(null, ex);
            errorMessage = Exceptions.extractSqlException(ex);
            return false;
        }
    }

    // Selection through the cache, bracketed by the statistics marker like execute.
    public void select() throws Exception {
        DatabaseConnection conn = prepareStatistics();
        try {
            executeSelect();
        } finally {
            closeStatistics(conn);
        }
    }

    // True when a current row exists, or when the current cache entry still returns a rowset.
    @Override
    public boolean isSelected() {
        if (isCurrentRowAvailable()) {
            return true;
        }
        return selectionRowset != null && selectionRowset.get() != null;
    }

    /**
     * Выполнить селект.
     * @return выборка
     * @throws Exception эксепшны которые могут возникнуть
     */
    @Override
    public Rowset executeSelect() throws Exception {
        internalSelect();
        if (rows != null) {
            rows.reset();
            rows.clearFilter();
            if (rows != null && relation != null && !relation.isEmpty()) {
                relation.createFilter(rows);
            }
        }
        return rows;
    }

    // Encodes the link condition as tagged bytes, which then feed both SqlGenerator.setRelation
    // and the SelectionKey. Returns null when there is no link or the parent has no current row.
    // For each link field, tag 10 carries the field id, followed by a value chosen by link type: 1
    // is the link's constant, 2 is the parent field's value, 3 is the parent row id and 4 is an
    // empty tag 12. For example, a single type 3 field with parent row id 42.0 writes the field id
    // under tag 10 and then 42.0 under tag 14.
    private byte[] adjustDatalink() throws Exception {
        if (dataLinkId == 0 || parentDatasource == null) {
            return null;
        }

        // при неизвестном типе связи выбрасывается ошибка
        if (linkDescriptor == null) {
            linkDescriptor = parentDatasource.tableDesc.getLinkList().getLink(dataLinkId);
            if (linkDescriptor == null) {
                throw new InformException("Неизвестный тип связи(" + dataLinkId + ") в источнике " + toString());
            }
        }

        if (!parentDatasource.isCurrentRowAvailable()) {
            return null;
        }

        final Row row = parentDatasource.getCurrentRow();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final TaggedWriter out = new TaggedWriter(data);

        for (LinkField field : linkDescriptor.getFields()) {

            out.putInt32(10,  field.getFieldId());

            switch (field.getLinkType()) {
                case 1:
                    // Constants are written by type: integers and booleans as int32 under tag 13,
                    // floats, intervals, directories and tree nodes as doubles under tag 14, dates
                    // under tag 16, strings and big numbers under tag 15, and anything else as an
                    // empty tag 12.
                    switch (field.getConstType()) {
                        case INTEGER:
                        case BOOLEAN:
                            out.putInt32(13, (int) field.getNumberValue());
                            break;
                        case FLOAT:
                        case INTERVAL:
                        case DIRECTORY:
                        case METATREE_NODE:
                            out.putDouble(14, field.getNumberValue());
                            break;
                        case DATE_TIME:
                            out.putDouble(16, field.getNumberValue());
                            break;
                        case STRING:
                        case BIG_NUMBER:
                            out.putAnsi(15, field.getStringValue());
                            break;
                        default:
                            out.putEmpty(12);
                            break;
                    }
                    break;
                case 2: {
                    final DatasourceField parentField = parentDatasource.findfieldById(field.getLinkField());
                    if (parentField == null) {
                        out.putEmpty(12);
                    } else {
                        LinkDescriptor.generateRelationFieldValue(out, parentField);
                    }
                    break;
                }
                case 3:
                    out.putDouble(14, row.getId());
                    break;
                case 4:
                    out.putEmpty(12);
                    break;
            }
        }
        out.flush();
        return data.toByteArray();
    }

    // Cursor variant of adjustDatalink. The parent row comes from parents after selectParent
    // succeeds, and type 2 values are read from the explicit parent's field and written by data
    // type. A null or missing parent field gives an empty tag 12, and date values are written
    // under tag 14 here.
    private byte[] adjustDatalink(final CursorParents parents) throws Exception {

        if (dataLinkId == 0 || parentDatasource == null) {
            return null;
        }

        // при неизвестном типе связи выбрасывается ошибка
        if (linkDescriptor == null) {
            linkDescriptor = parentDatasource.tableDesc.getLinkList().getLink(dataLinkId);
            if (linkDescriptor == null) {
                throw new InformException("Неизвестный тип связи(" + dataLinkId + ") в источнике " + toString());
            }
        }
        if (!parents.selectParent()) {
            return null;
        }
        final Row row = parents.getParentRow();

        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final TaggedWriter out = new TaggedWriter(data);

        for (LinkField field : linkDescriptor.getFields()) {

            out.putInt32(10,  field.getFieldId());

            switch (field.getLinkType()) {
                case 1:
                    switch (field.getConstType()) {
                        case INTEGER:
                        case BOOLEAN:
                            out.putInt32(13, (int) field.getNumberValue());
                            break;
                        case FLOAT:
                        case INTERVAL:
                        case DIRECTORY:
                        case METATREE_NODE:
                            out.putDouble(14, field.getNumberValue());
                            break;
                        case DATE_TIME:
                            out.putDouble(16, field.getNumberValue());
                            break;
                        case STRING:
                        case BIG_NUMBER:
                            out.putAnsi(15, field.getStringValue());
                            break;
                        default:
                            out.putEmpty(12);
                            break;
                    }
                    break;
                case 2: {
                    final DatasetField parentField = parents.explicitParent.findfieldById(field.getLinkField());

                    if (parentField == null || parentField.getIsNull()) {
                        out.putEmpty(12);
                        break;
                    }
                    switch (parentField.getDataType()) {
                        case INTEGER:
                        case BOOLEAN:
                            out.putInt32(13, (int)parentField.getAsNumber());
                            break;
                        case FLOAT:
                        case INTERVAL:
                        case DIRECTORY:
                        case METATREE_NODE:
                            out.putDouble(14, parentField.getAsNumber());
                            break;
                        case DATE_TIME:
                            out.putDouble(14, parentField.getAsNumber());
                            break;
                        case STRING:
                        case BIG_NUMBER:
                            out.putAnsi(15, parentField.getAsString());
                            break;
                        default:
                            out.putEmpty(12);
                            break;
                    }
                    break;
                }
                case 3:
                    out.putDouble(14, row.getId());
                    break;
                case 4:
                    out.putEmpty(12);
                    break;
            }
        }

        out.flush();
        return data.toByteArray();
    }

    // Cached selection. A linked child first makes sure its parent is selected and returns without
    // touching rows when the parent has no current row. The key is built from the bound parameters
    // and the link bytes. An equal live key means nothing to do, and a cache hit switches rows to
    // the cached rowset. Otherwise forward-only becomes scrollable, the relation may extend the
    // sort key, and the result is executed and cached.
    private void internalSelect() throws Exception {
        if (selectionCache == null) {
            selectionCache = new ObjectHash<>();
        }
        if (dataLinkId != 0 && parentDatasource != null ) {
            if (!parentDatasource.isSelected()) {
                parentDatasource.executeSelect();
            }
            if (!parentDatasource.isCurrentRowAvailable()) {
                return;
            }
        }
        // вычисляем связь
        final byte[] linkRelation = adjustDatalink();

        parameters.applyDatasourceBindings(getTask(), null);
        final SelectionKey selectionKey = SelectionKey.build(parameters, linkRelation);

        if (selectionRowset != null && selectionRowset.get() != null && selectionKey.equals(selectionRowset.key())) {
            return;
        }

        SelectionRowset selection = selectionCache.get(selectionKey);
        if (selection != null) {
            final Rowset rowset = selection.get();
            if (rowset != null) {
                // The old rowset is closed only when it is a different object, because the cached
                // rowset may already be the one held in rows.
                if (rows != null && rowset != rows) {
                    rows.close();
                    rows = null;
                }
                getTask().getHost().idle();
                rows = rowset;
                rows.setBatchMode(batchMode);
                selectionRowset = selection;
                return;
            }
        }

        if (kind == Rowset.Kind.FORWARD_ONLY) {
            executeContext.kind = Rowset.Kind.SCROLLABLE;
        } else {
            executeContext.kind = kind;
        }
        executeContext.linkRelation = linkRelation;
        if (relation != null && !relation.isEmpty()) {
            executeContext.sorting = relation.createSortKey(sorting);
        } else {
            executeContext.sorting = sorting;
        }
        // если виртуальный то не надо сквлить только отсортировать
        if (rows != null && executeContext.kind == Rowset.Kind.VIRTUAL && searchId == 0) {
            if (!executeContext.sorting.isEmpty()) {
                rows.sort(executeContext.sorting);
            }
            wellSorted = S_SORTED;
            task.getHost().idle();
        } else {
            internalExecute();
        }
        // A new cache entry is added only when a rowset exists; selectionRowset is then set even
        // when internalExecute had cleared it.
        if (rows != null) {
            selection = new SelectionRowset(rows, selectionKey);
            selectionCache.add(selection);
        }
        selectionRowset = selection;
    }

    // Builds an independent cursor without changing rows or the shared executeContext. A virtual
    // datasource without a search gives a cursor over the shared rows. A linked child whose
    // explicit parent cannot be selected gives a cursor with no rowset. Otherwise the rowset comes
    // from the cache or from a new query, sorted in memory when SQL ordering failed, and it is
    // recorded in selectionCache so a later select or cursor with the same key can reuse it.
    private DatasourceCursor internalCreateCursor(final CursorParents parents) throws Exception {
        if (searchId == 0 && isVirtual()) {
            return new DatasourceCursor(this, rows, sorting, sortingHasStringFields);
        }
        if (selectionCache == null) {
            selectionCache = new ObjectHash<>();
        }
        if (dataLinkId != 0 && parents.hasExplicitParent() && !parents.selectParent()) {
            return new DatasourceCursor(this, null, sorting, sortingHasStringFields);
        }
        final byte[] linkRelation = adjustDatalink(parents);

        // The parents are passed to the binding step so that parameter binding can take them into
        // account.
        parameters.applyDatasourceBindings(task, parents);
        final SelectionKey selectionKey = SelectionKey.build(parameters, linkRelation);

        final ExecuteContext executeContext = new ExecuteContext();

        if (kind == Rowset.Kind.FORWARD_ONLY) {
            executeContext.kind = Rowset.Kind.SCROLLABLE;
        } else {
            executeContext.kind = kind;
        }
        executeContext.linkRelation = linkRelation;
        if (relation != null && !relation.isEmpty()) {
            executeContext.sorting = relation.createSortKey(sorting);
        } else {
            executeContext.sorting = sorting;
        }
        Rowset cursorRows = null;
        final SelectionRowset selection = selectionCache.get(selectionKey);
        if (selection != null) {
            cursorRows = selection.get();
        }
        if (cursorRows == null) {
            cursorRows = internalCreateRowset(executeContext);
            if (executeContext.sortingGeneration == GeneratedSql.Sorting.FAILED) {
                cursorRows.sort(executeContext.sorting);
            }
        }
        selectionCache.add(new SelectionRowset(cursorRows, selectionKey));

        return new DatasourceCursor(this, cursorRows, executeContext.sorting, sortingHasStringFields);
    }

    // Script entry for createCursor. When the datasource has a parent, the first argument whose id
    // equals the parent's id becomes the explicit parent, and every argument with a different id
    // is added to parents. Without a parent datasource, the arguments are not examined.
    public static Object createCursor(final Context cx, final Scriptable thisObj, final Object[] args, final Function funObj) throws Exception {
        if (!(thisObj instanceof Datasource)) {
            throw new InformException("this не является источником данных");
        }
        final Datasource ds = (Datasource) thisObj;
        ds.task.getHost().idle();
        final DatabaseConnection conn = ds.prepareStatistics();
        SelectableDataset explicitParent = ds.parentDatasource;

        if (ds.parentDatasource != null) {
            for (Object obj : args) {
                if (!(obj instanceof SelectableDataset)) {
                    throw new InformException("Аргумент не является курсором или источником данных");
                }
                final SelectableDataset dataset = (SelectableDataset)obj;
                if (dataset.getId() == ds.parentDatasource.getId()) {
                    explicitParent = dataset;
                    // выходим сразу как нашли нужный нам курсор
                    break;
                }
            }
        }

        final CursorParents parents = new CursorParents(explicitParent);
        if (ds.parentDatasource != null) {
            for (Object obj : args) {
                final SelectableDataset dataset = (SelectableDataset)obj;
                if (dataset.getId() != ds.parentDatasource.getId()) {
                    parents.add(dataset);
                }
            }
        }
        final Object result = ds.internalCreateCursor(parents);
        ds.closeStatistics(conn);
        return result;
    }

    // Swaps in a fresh request statistics value for the duration of the query and records the
    // elapsed milliseconds even when the query fails. The previous value is restored in the outer
    // finally. The reported id is the search id when there is one, else the table node id.
    private Rowset internalCreateRowset(final ExecuteContext executeContext)
            throws IOException, InformException, SQLException,
            IllegalAccessException, InstantiationException, InvocationTargetException {
        ServerSideHost ssh = task.getHost();
        RequestStatistics.Value old = ssh.rqstat();
        final Rowset rowset;
        try {
            RequestStatistics.Value stat = new RequestStatistics.Value();
            stat.reset(-1, ssh.getUserID(), searchId != 0 ? searchId : tableDesc.getNodeId());
            stat.ownerId = task.nodeId();
            ssh.rqstat(stat);
            final long st = System.currentTimeMillis();
            try {
                rowset = _internalCreateRowset(executeContext);
            } finally {
                stat.apply(System.currentTimeMillis() - st);
            }
        } finally {
            ssh.rqstat(old);
        }
        return rowset;
    }

    private GeneratedSql createGeneratedSql(ExecuteContext executeContext, double databaseId, int databaseType) throws InformException {
        return createGeneratedSql(executeContext, databaseId, databaseType, -1);
    }

    // Produces the SQL without running it. The search node type is resolved once and cached, and
    // only FIND, SERVERSIDE_TABLE and QUERY are accepted. QUERY nodes go through
    // Query.generateSqlText, and everything else goes through SqlGenerator. A methodCode of -1
    // means the generation method is read from the search content. Errors reported inside
    // GeneratedSql become exceptions, and the result is then tagged with ids, user and lock
    // settings.
    private GeneratedSql createGeneratedSql(ExecuteContext executeContext, double databaseId, int databaseType, int methodCode) throws InformException {
        ArrayList<SortingField> sorting = executeContext.sorting;

        if(searchId != 0 && searchNodeType < 0) {
            Node nodeInfo = MtdEngine.getNode(searchId);
            if(nodeInfo == null) {
                throw new InformException("Узел поиска(" + NumberConverter.doubleToString(searchId) + ") не найден");
            } else {
                switch(nodeInfo.getType()) {
                    case NodeType.FIND:
                    case NodeType.SERVERSIDE_TABLE:
                    case NodeType.QUERY:
                        searchNodeType = nodeInfo.getType();
                        break;
                    default:
                        throw new InformException("Неверный тип узла поиска(" + NumberConverter.doubleToString(searchId) + ")");
                }
            }
        }

        GeneratedSql sql = null;


        // Query nodes build a descriptor from the parameters, the constants, the title, the id and
        // the sort fields, and the returned fields, blob mode and fetch limit are applied to it
        // before generation.
        if (searchId != 0 && searchNodeType == NodeType.QUERY) {
            try {
                QueryDescriptor descriptor = new QueryDescriptor(
                        parameters,
                        task.getHost(),
                        task.getConstantsContent(),
                        getTitle(),
                        getId(),
                        new QuerySortFieldList(sorting), nullSortKind);
                if (returnedFields != null && !returnedFields.empty())
                {
                    descriptor.setReturnedFields(returnedFields);
                }
                descriptor.setBlobReceiving(blobReceiving);
                descriptor.setFetchLimit(fetchLimit);
                sql = Query.generateSqlText(searchId, task.getHost(), descriptor, null);
            } catch (Exception e) {
                throw InformException.wrap(e);
            }
        } else {
            try {
                SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;
                SqlGenerator sqlGen = new SqlGenerator(task.getHost(), task.getHost());
                sqlGen.setDatabaseId(databaseId);
                sqlGen.setTableId(tableDesc.getNodeId());
                sqlGen.setRelation(executeContext.linkRelation);
                sqlGen.setConstantsContent(task.getConstantsContent(), task.getHost());
                // Each parameter is registered by id and then either marked ignored or given its
                // value, so the search sees every parameter, including the ignored ones.
                if(searchId != 0) {
                    sqlGen.setSearchId(searchId);
                    byte[] searchContent = MtdEngine.getRuntimeContent(task.getHost(), searchId);
                    if (methodCode >= 0) {
                        generationMethod = SqlGenerator.Method.fromInt(methodCode);
                    } else {
                        generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);
                    }
                    sqlGen.setSearchContent(searchContent);
                    final SearchParameters params = sqlGen.getParameters();
                    for( Parameter p : parameters.values() ) {
                        params.addParameter( p.getId() );
                        if(p.getIsIgnored()) {
                            params.setIgnored();
                        } else {
                            SearchParameters.addParamValue(p, params);
                        }
                    }
                } else if (actualPoint != null && actualPoint.isAssigned()) {
                    sqlGen.setActualPoint(actualPoint.getValue());
                }
                if (sorting != null) {
                    for (SortingField f : sorting) {
                        f.transferTo(sqlGen);
                    }
                }
                sqlGen.setGenerateFileBlobs(true);
                sqlGen.setBlobReceiving(blobReceiving);
                sqlGen.setFetchLimit(fetchLimit);
                sqlGen.setNullSortKind(nullSortKind);
                if (returnedFields != null && !returnedFields.empty())
                {
                    sqlGen.setReturnedFields(returnedFields);
                }
                sql = sqlGen.getGeneratedSql(generationMethod, databaseType);
            } catch (Exception e) {
                throw InformException.wrap(e);
            }
        }
        if (sql.isHasError()) {
            throw new InformException(sql.getError() + " источник: " + this.toString()).detail(sql.getErrorDetailing());
        }
        sql.setTableId(tableDesc.getNodeId());
        sql.setSearchId(searchId);
        sql.setScriptName(getName());
        sql.setUid(getId());
        sql.setOwnerId(task.getHost().getNodeID());
        sql.setUserId(task.getHost().getUserID());
        // Locking settings are copied onto the SQL first, so that the check below can see whether
        // this SQL disallows record locking.
        sql.setLockRecords(lockRecords, skipLockedRecords);
        if (lockRecords && sql.isDisabledLockRecords()) {
            throw new InformException("Источник не предназначен для блокировок записей").detail(toString());
        }
        return sql;
    }

    // Runs one query and returns its rowset; sortingGeneration is reset first and then reports
    // whether the caller must sort. Server-side table searches go through ServerTableExecutor with
    // the bound parameters and are reported as FAILED whenever a sort key exists on a scrollable
    // result. Other selections generate SQL and open the rowset through the connection manager,
    // and a forward-only kind is promoted to scrollable when SQL ordering failed.
    private Rowset _internalCreateRowset(final ExecuteContext executeContext)
            throws IOException, InformException, SQLException,
            IllegalAccessException, InvocationTargetException, InstantiationException {

        executeContext.sortingGeneration = GeneratedSql.Sorting.DEFAULT;

        Rowset rows = null;
        ArrayList<SortingField> sorting = executeContext.sorting;
        Rowset.Kind kind = executeContext.kind;

        if (profile != null) {
            profile.addRequestCount();
        }

        if(searchId != 0) {
            if(searchNodeType < 0) {
                Node nodeInfo = MtdEngine.getNode(searchId);
                if(nodeInfo == null) {
                    throw new InformException("Узел поиска(" + NumberConverter.doubleToString(searchId) + ") не найден");
                } else {
                    switch(nodeInfo.getType()) {
                        case NodeType.FIND:
                        case NodeType.SERVERSIDE_TABLE:
                        case NodeType.QUERY:
                            searchNodeType = nodeInfo.getType();
                            break;
                        default:
                            throw new InformException("Неверный тип узла поиска(" + NumberConverter.doubleToString(searchId) + ")");
                    }
                }
            }
            // The context records the search id as the node when there is a search, otherwise the
            // table node id, and always the table node id as the table.
            if (ssContext != null) {
                ssContext.nodeId = searchId;
            }
        } else {
            if (ssContext != null) {
                ssContext.nodeId = tableDesc.getNodeId();
            }
        }
        if (ssContext != null) {
            ssContext.tableId = tableDesc.getNodeId();
        }

        if(searchId != 0 && searchNodeType == NodeType.SERVERSIDE_TABLE) {
            kind = Rowset.Kind.VIRTUAL;
            ServerTableExecutor executor = new ServerTableExecutor(
                    ssContext, searchId,
                    task.getHost(), task.getDBManager(), task, nullSortKind);
            executor.setConstantsContent(task.getConstantsContent());

            final SearchParameters params = new SearchParameters();
            for (Parameter p : parameters.values()) {
                params.addParameter(p.getId());
                if (p.getIsIgnored()) {
                    params.setIgnored();
                } else {
                    SearchParameters.addParamValue(p, params);
                }
            }
            executor.setBindedParametersContent(params.getData());
            rows = executor.execute();
            rows.setBatchMode(batchMode);
            if (rows instanceof ScrollableRowset && !sorting.isEmpty()) {
                // сортировку выполняет вызывающий код
                executeContext.sortingGeneration = GeneratedSql.Sorting.FAILED;
            }
            rows.setDisabledGenerators(disabledGenerators);
            return rows;
        }

        final GeneratedSql sql = createGeneratedSql(executeContext, 0, -500);

        if( sql.getSortingGeneration() == GeneratedSql.Sorting.FAILED && kind == Rowset.Kind.FORWARD_ONLY) {
            //делаем скроллящийся набор данных
            kind = Rowset.Kind.SCROLLABLE;
        }

        long start = System.currentTimeMillis();

        rows = task.getDBManager().createRowset(ssContext, tableDesc, sql, kind, blobReceiving, nullSortKind, "JS:DataSource::internalExecute", internStrings, profile);
        long duration = System.currentTimeMillis() - start;
        // A request that takes more than 30 * 1000 = 30000 milliseconds is logged as a warning,
        // but the rowset is still returned.
        if (duration > 30 * 1000) {
            Core.logger.warn("! long time({}) sql request {}", duration, toString());
        }
        executeContext.sortingGeneration = sql.getSortingGeneration();
        task.getHost().idle();
        rows.setDisabledGenerators(disabledGenerators);
        return rows;
    }

    // Always discards the old rowset and cache link and marks the order as unknown before creating
    // new rows. A virtual datasource without a search gets a new in-memory VirtualRowset, which
    // counts as sorted. Otherwise the rowset is queried and, when SQL ordering failed, sorted in
    // memory right away and marked sorted.
    private void internalExecute() throws IOException, SQLException, InterruptedException, InformException,
                                          IllegalAccessException, InvocationTargetException, InstantiationException {
        selectionRowset = null;
        if (rows != null) {
            rows.close();
            rows = null;
        }
        wellSorted = S_UNKNOWN;
        task.getHost().idle();
        ArrayList<SortingField> sorting = executeContext.sorting;
        if (searchId == 0 && isVirtual()) {
            rows = new VirtualRowset(ssContext, getTask().getDBManager(), tableDesc, blobReceiving );
            rows.setBatchMode(batchMode);
            rows.setDisabledGenerators(disabledGenerators);
            wellSorted = S_SORTED;
            task.getHost().idle();
            return;
        }

        rows = internalCreateRowset(executeContext);
        rows.setBatchMode(batchMode);
        if (executeContext.sortingGeneration == GeneratedSql.Sorting.FAILED) {
            rows.sort(sorting);
            wellSorted = S_SORTED;
        }
        getTask().getHost().idle();
    }

    // Returns false instead of throwing when nothing was executed; each move is bracketed by the
    // statistics marker and counted as an access.
    @Override
    public boolean next() throws Exception {
        getTask().getHost().idle();
        if (rows == null) {
            return false;
        }
        final DatabaseConnection conn = prepareStatistics();
        boolean result = rows.next();
        closeStatistics(conn);
        if (profile != null) {
            profile.addAccessCount();
        }
        return result;
    }

    @Override
    public Dataset getParentDataset() {
        return parentDatasource;
    }

    @Override
    public int getDataLinkId() {
        return dataLinkId;
    }

    // Checks the configured kind, so a FORWARD_ONLY datasource refuses prev even when it was
    // selected as scrollable.
    public boolean prev() throws Exception, InformException, InterruptedException {
        getTask().getHost().idle();
        if (kind == Rowset.Kind.FORWARD_ONLY) {
            throw new InformException("Включен режим однонаправленной выборки");
        }
        if (rows == null) {
            return false;
        }
        final DatabaseConnection conn = prepareStatistics();
        boolean result = rows.prev();
        closeStatistics(conn);
        if (profile != null) {
            profile.addAccessCount();
        }
        return result;
    }

    // Rebuilds the sort order from fields and clears every field's sorting flag first. For a field
    // inside directory fields, the ids are collected from the inner field outward and then
    // reversed, so the path starts at the table's field. For example, field 3 inside directory
    // field 7 gives the list [3, 7] and the path [7, 3]. Afterwards wellSorted holds a method-name
    // string, so locate and the filters throw until the rows are executed or sorted again.
    public void doSetSortColumns( final DatasourceField... args ) throws InformException {
        sorting.clear();
        sorting.ensureCapacity( args.length );
        sortingHasStringFields = false;
        for (DatasourceField f : fields.values()) {
            f.sorting = false;
        }
        for (DatasourceField f : args) {
            if (f != null) {
                SortingField sf = null;

                if (f.getParentScope() instanceof DirectoryField) {
                    int[] fieldPath = null;
                    ArrayList<Integer> fieldPathList = new ArrayList<>();
                    DatasourceField ref;
                    for (ref = f; ref.getParentScope() instanceof DirectoryField; ref = (DatasourceField) ref.getParentScope()) {
                        fieldPathList.add(ref.getDescriptor().getId());
                    }
                    fieldPathList.add(ref.getDescriptor().getId());
                    fieldPath = new int[fieldPathList.size()];
                    for (Integer i1 = fieldPathList.size() - 1; i1 >= 0; i1--) {
                        fieldPath[i1] = fieldPathList.get(fieldPathList.size() - 1 - i1);
                    }
                    if (fieldPath != null && fieldPath.length > 0) {
                        FieldDescriptor fieldToSort = tableDesc.getFieldDescriptor(fieldPath[0]);
                        if (fieldToSort == null) {
                            continue;
                        }
                        sf = new SortingField(tableDesc, nullSortKind, fieldToSort, f.sortDirection, fieldPath);
                    }
                } else {
                    sf = new SortingField(f.getDescriptor(), f.sortDirection, tableDesc.getDatabaseDescriptor().getDatabaseType().caps(), nullSortKind);
                }
                if (sf != null) {
                    sortingHasStringFields |= sf.stringField;
                    sorting.add(sf);
                    f.sorting = true;
                }
            }
        }
        wellSorted = "вызова метода setSortColumns";
    }

    // A null value is always accepted; otherwise an incompatible value throws, with funcName
    // starting the message.
    static void checkValueType(DatasourceField field, Object value, String funcName) throws InformException {
        if (value != null) {
            if (!field.isCompatibleValue(value)) {
                throw new InformException( funcName + field + " не совместимо с " + value.getClass() + " значение: " + value);
            }
        }
    }

    /**
     * Оставляет в наборе записей только записи с заданными значениями
     * полей сортировки.
     *
     * @param args пары ( field, value)
     * @throws InformException если переданный набор аргументов не валиден
     */
    public void doFilterKey( final Object... args ) throws InformException {
        if (rows == null) {
            throwNoDataAvailable();
        }
        mustBeWellSorted();
        rows.clearFilter();
        rows.reset();

        if (args.length % 2 != 0) {
            throw new InformException("Аргументы filterKey должны быть (field, value [, field, value, ...])");
        }

        for (int i = 0; i < args.length; i += 2) {
            int sIdx = i / 2;
            SortingField sf = sIdx >= sorting.size() ? null : sorting.get(sIdx);

            DatasourceField filterField = sf == null ? null : fields.get(sf.getField().getId());

            if (filterField == null || filterField != args[i]) {
                throw new InformException("Список полей для фильтрации должен совпадать со списком полей сортировки");
            }

            Object value = args[i + 1];

            checkValueType(filterField, value, "filterKey ");

            rows.filter(RowFilter.create(rows, nullSortKind, filterField.getDescriptor(), value, value, sf.getDirection() == SortDirection.ASCENDING));
        }
    }

    /**
     * Метод MarkDelete для Datasource, помечает текущую запись
     * на удаление
     *
     * @throws InformException если выборка не произведена или
     * текущая запись отсутствует.
     */
    public void markDelete() throws InformException {
        if (rows == null) {
            throwNoDataAvailable();
        }
        Row r = rows.getCurrentRow();
        if (r == null) {
            throwNotPositionedError();
        } else {
            r.markDelete();
        }
    }

    /**
     * Метод компакт для Datasource, уплотняет набор записей
     * и заново накладывает фильтр связи.
     *
     * @throws Exception
     */
    public void compact() throws Exception {
        if (rows == null || executeContext.kind == Rowset.Kind.FORWARD_ONLY) {
            return;
        }
        rows.compact();
        rows.clearFilter();
        if (rows != null && relation != null && !relation.isEmpty()) {
            relation.createFilter(rows);
        }
    }

    /**
     * Метод Reset для Datasource. Сбрасывает текущую позицию курсора
     * перед первой записью.
     */
    public void reset() throws InformException {
        if (executeContext.kind != null) {
            if (executeContext.kind == Rowset.Kind.FORWARD_ONLY) {
                throw new InformException(String.format("Источник %s настроен на однонаправленную выборку и не поддерживает операцию reset", getName()));
            }
        } else if (kind == Rowset.Kind.FORWARD_ONLY) {
            throw new InformException(String.format("Источник %s настроен на однонаправленную выборку и не поддерживает операцию reset", getName()));
        }
        if (rows == null) {
            throwNoDataAvailable();
        }
        rows.reset();
    }

    /**
     * Метод для работы с Datasource, позволяющий отфильтровать
     * набор записей, так чтобы остались только записи,
     * попадающие в указанный диапазон индекса (в терминах Info
     * это ключ).
     *
     * @param args тройки ( field, rangeStart, rangeEnd) по полям сортировки
     * @throws InformException если переданный наботр аргументов не валиден
     */
    public void doFilterRange( final Object... args ) throws InformException {
        if (rows == null) {
            throwNoDataAvailable();
        }
        mustBeWellSorted();
        doFilterRange( rows, nullSortKind, fields, sorting, args );
    }

    // Arguments are triples of field, start and end, following sorting in order. For example, with
    // sorting (A asc), the arguments (A, 10, 20) give one filter on A from 10 to 20, ascending.
    // Earlier filters and the position are cleared first, and both bounds are type-checked.
    static void doFilterRange( final Rowset rows,
                               final int nullSortKind,
                               final DatasourceFieldList fields,
                               final ArrayList<SortingField> sorting,
                               final Object... args ) throws InformException {
        assert rows != null;

        rows.clearFilter();
        rows.reset();

        if (args.length % 3 != 0) {
            throw new InformException("Аргументы filterRange должены быть (field, rangeStart, rangeEnd [, field, rangeStart, rangeEnd, ...])");
        }

        for (int i = 0; i < args.length; i += 3) {
            int sIdx = i / 3;
            SortingField sf = sIdx >= sorting.size() ? null : sorting.get(sIdx);

            DatasourceField filterField = sf == null ? null : fields.get(sf.getField().getId());

            if (filterField == null || filterField != args[i]) {
                throw new InformException("Список полей для фильтрации должен совпадать со списком полей сортировки");
            }

            Object rangeStart = args[i + 1];
            Object rangeEnd = args[i + 2];

            checkValueType(filterField, rangeStart, "filterRange start ");
            checkValueType(filterField, rangeEnd, "filterRange end ");

            rows.filter(RowFilter.create(rows, nullSortKind, filterField.getDescriptor(), rangeStart, rangeEnd, sf.getDirection() == SortDirection.ASCENDING));
        }
    }

    private static Object checkNumericValue(Object obj) {
        if (obj instanceof Integer) {
            return String.valueOf( ((Integer) obj).intValue() );
        }
        if (obj instanceof Double) {
            return NumberConverter.doubleToString( ((Double) obj).doubleValue() );
        }
        return obj;
    }


    public boolean getForwardOnly() {
        return kind == Rowset.Kind.FORWARD_ONLY;
    }

    // A VIRTUAL kind is never changed; other kinds switch between FORWARD_ONLY and SCROLLABLE, and
    // the change takes effect at the next execution.
    public void setForwardOnly(boolean isForwardOnly) {
        if (kind == Rowset.Kind.VIRTUAL) {
            return;
        }
        if (isForwardOnly) {
            kind = Rowset.Kind.FORWARD_ONLY;
        } else {
            kind = Rowset.Kind.SCROLLABLE;
        }
    }

    public int getFetchLimit() {
        return fetchLimit;
    }

    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    /**
     * Признак интернирования строковых полей
     *
     * @return true если включен
     */
    @SmartScriptableObject.PropertyTag
    public boolean getInternStrings() {
        return internStrings;
    }

    /**
     * <p>Включить/отключить интернирование строковых полей.</p>
     *
     * @param v true для включения
     */
    public void setInternStrings(final boolean v) {
        internStrings = v;
    }

    public String getErrorText() {
        return errorMessage;
    }

    /**
     * Метод для определения блокировки записи.
     *
     * @return lockRecord
     */
    public boolean getLockRecords() {
        return lockRecords;
    }

    // Read by createGeneratedSql, which throws when locking is requested but the generated SQL
    // disallows it.
    public void setLockRecords(boolean lockRecords) {
        this.lockRecords = lockRecords;
    }

    /**
     * Метод для определения невозможности получить заблокированную запись
     *
     * @return признак того, что при запросе заблокированной записи получение данных не выбрасывает исключения
     */
    public boolean getSkipLockedRecords()
    {
        return skipLockedRecords;
    }

    public void assignSkipLockedRecords(boolean skipLockedRecords)
    {
        this.skipLockedRecords = skipLockedRecords;
    }
    
    /**
     * Метод для получения id текущей записи.
     *
     * @return id текущей записи или 0, если выборки или текущей записи нет
     * @throws InformException
     */
    @Override
    public double getRecordID() throws InformException {
        if (rows == null) {
            return 0;
        }
        if (rows.getCurrentRow() == null) {
            return 0;
        }
        return rows.getCurrentRow().getId();
    }

    public void clearFilter() {
        if (rows != null) {
            rows.clearFilter();
        }

    }

    public DatasourceField fieldByName( final String name ) throws InformException {
        DatasourceField field = fields.get(name);
        if (field == null) {
            throw new InformException("Поле " + name + " источника " + toString() + " не найдено");
        } else {
            return field;
        }
    }

    // Unlike fieldByName, it returns null for an unknown id instead of throwing.
    public DatasourceField fieldByID( final int id ) throws InformException {
        return fields.get(id);
    }

    @Override
    public DatasourceField findfieldById(final int fieldId) {
        return fields.get(fieldId);
    }

    @Override
    public void enableFieldValueGenerator( int fieldIndex, boolean value ) {
        disabledGenerators.set( fieldIndex, !value );
    }

    public DatasourceField findFieldByName( final String name ) {
        return fields.get(name);
    }

    // Follows a field path: the first id is looked up in this datasource and every later id inside
    // the previous DirectoryField. For example, [7, 3] gives field 3 of directory field 7. An
    // empty path, a missing id or a step through a non-directory field gives null.
    @Override
    public DatasetField findFieldPath(int[] path) throws InformException {
        if (path == null || path.length == 0) {
            return null;
        }
        DatasourceField field = findfieldById(path[0]);
        for( int i = 1; i < path.length && field != null; ++i ) {
            final int fieldId = path[i];
            if (!(field instanceof DirectoryField)) {
                field = null;
                break;
            }
            field = ((DirectoryField)field).getDirectoryField(fieldId);
        }
        return field;
    }

    // Creates an empty rowset when none exists yet, then appends a row with the id from the single
    // argument or a newly generated id. In batch mode the new current row is also recorded in
    // insertedRows, which setBatchMode created. The order is then marked broken.
    public static Object append(final Context cx, final Scriptable thisObj, final Object[] args, final Function funObj) throws InformException {
        final Datasource self = (Datasource) thisObj;
        self.task.getHost().idle();
        if (self.rows == null) {
            self.rows = self.getTask().getDBManager().createEmptyRowset(self.ssContext, self.tableDesc, self.kind, self.blobReceiving, self.internStrings);
            self.rows.setDisabledGenerators(self.disabledGenerators);
            self.rows.setBatchMode(self.batchMode);
        }

        double rowId;
        if (args.length == 1) {
            rowId = ValueCaster.toDouble(args[0]);
        } else {
            rowId = Core.generateId();
        }
        self.rows.appendRow(rowId);
        if (self.batchMode) {
            assert self.insertedRows != null;
            self.insertedRows.add(self.rows.getCurrentRow());
        }


        self.wellSorted = "вызова метода append";
        return Undefined.instance;
    }

    // Creates an empty rowset when none exists yet, then opens the row with the given id for
    // editing and marks the order as broken.
    public void edit(final double rowId) throws InformException {
        if (rows == null) {
            rows = getTask().getDBManager().createEmptyRowset(ssContext, tableDesc, kind, blobReceiving, internStrings);
            rows.setDisabledGenerators(disabledGenerators);
            rows.setBatchMode(batchMode);
        }
        rows.editRow(rowId);
        wellSorted = "вызова метода edit";
    }

    // getCurrentRow is called for its check alone, so reuseRow runs only on a positioned, executed
    // rowset.
    public void reuseRecord() throws InformException {
        getCurrentRow(); //генерирует исключение если текущая строка недоступна
        rows.reuseRow();
    }

    public double generateRecordID() throws InformException {
        return Core.generateId();
    }

    // Returns the SQL text for this datasource without running it. The optional arguments are the
    // database id, the method code and the database type, defaulting to 0, -1 and -500. A
    // non-negative type is passed to DatabaseType.get before generation. The parent link and
    // parameter bindings are applied just as for execute, but into a separate ExecuteContext.
    public static Object sqlRepresentation(final Context cx,
            final Scriptable thisObj, final Object[] args, final Function funObj)
            throws InformException {
        final Datasource self = (Datasource) thisObj;
        self.task.getHost().idle();
        double databaseId = 0;
        int methodCode = -1;
        int databaseType = -500;
        if (args.length >= 1) {
            databaseId = ValueCaster.toDouble(args[0]);
        }
        if (args.length >= 2) {
            methodCode = ValueCaster.toInt(args[1]);
        }
        if (args.length >= 3) {
            databaseType = ValueCaster.toInt(args[2]);
            if (databaseType >= 0) {
                DatabaseType.get(databaseType);
            }
        }

        ExecuteContext executeContext = new ExecuteContext();
        try {
            executeContext.kind = self.kind;
            executeContext.sorting = self.sorting;
            executeContext.linkRelation = self.adjustDatalink();
            self.parameters.applyDatasourceBindings(self.getTask(), null);
        } catch (Exception e) {
            throw InformException.wrap(e);
        }
        final GeneratedSql sql = self.createGeneratedSql(executeContext, databaseId, databaseType, methodCode);
        if (sql == null) {
            return "";
        }
        return sql.formatInsensitiveSql(false);
    }

    // Releases the data, detaches the datasource from the task and closes any batch insert
    // statement.
    public void close() throws InformException {
        internalClose();
        getTask().detach(this);
        
        if (batchInsertStatement != null) {
            batchInsertStatement.close();
        }
        
        batchInsertStatement = null;
    }

    // Closes rows, forgets the cached selections and detaches the rowsets of directory fields;
    // fields, sorting and settings stay in place, so the datasource can be executed again.
    void internalClose() throws InformException {
        if (rows != null) {
            rows.close();
        }
        rows = null;
        selectionRowset = null;
        if (selectionCache != null) {
            selectionCache.clear();
        }
        for (DatasourceField f : fields.values()) {
            if (f instanceof DirectoryField) {
                ((DirectoryField) f).detachDirectoryRowset();
            }
        }
    }

    @Override
    public AbstractConnectionManager getDBManager() {
        return getTask().getDBManager();
    }

    @Override
    public boolean isCurrentRowAvailable() {
        return rows != null && rows.getCurrentRow() != null;
    }

    // Script wrappers locate, filterKey and filterRange check that this is a Datasource and pass
    // the raw argument array to the instance methods.
    public static Object locate(final Context cx, final Scriptable thisObj,
            final Object[] args, final Function funObj)
            throws InformException {
        if (thisObj != null && thisObj instanceof Datasource) {
            final Datasource ds = (Datasource) thisObj;
            return ds.locateRecord(args);
        } else {
            throw new InformException("this не является источником данных");
        }
    }

    public static Object filterKey(final Context cx, final Scriptable thisObj,
            final Object[] args, final Function funObj)
            throws InformException {
        if (thisObj != null && thisObj instanceof Datasource) {
            final Datasource ds = (Datasource) thisObj;
            ds.doFilterKey(args);
            return null;
        } else {
            throw new InformException("this не является источником данных");
        }
    }

    public static Object filterRange(final Context cx, final Scriptable thisObj,
            final Object[] args, final Function funObj)
            throws InformException {
        if (thisObj != null && thisObj instanceof Datasource) {
            final Datasource ds = (Datasource) thisObj;
            ds.doFilterRange(args);
            return null;
        } else {
            throw new InformException("this не является источником данных");
        }
    }

    // Arguments are fields, each optionally followed by a boolean: every field starts ascending,
    // and a following false makes it descending. A boolean that does not follow a field is
    // ignored. For example, (A, false, B) sorts A descending and B ascending. The array is sized
    // by the argument count, so its trailing slots stay null and doSetSortColumns skips them.
    public static Object setSortColumns( final Context cx, final Scriptable thisObj,
                                        final Object[] args, final Function funObj )
                                        throws InformException {
        if (thisObj != null && thisObj instanceof Datasource) {
            final DatasourceField[] fields = new DatasourceField[args.length];
            DatasourceField field = null;
            int i = 0;
            for (Object arg : args) {
                if (arg instanceof DatasourceField) {
                    field = (DatasourceField)arg;
                    field.sortDirection = SortDirection.ASCENDING;
                    fields[i] = field;
                    ++i;
                } else if (field != null && arg instanceof Boolean) {
                    final boolean isAscending = ((Boolean)arg).booleanValue();
                    if( !isAscending ) {
                        field.sortDirection = SortDirection.DESCENDING;
                    }
                    field = null;
                }
            }
            final Datasource ds = (Datasource) thisObj;
            ds.doSetSortColumns( fields );
            return null;
        } else {
            throw new InformException("this не является источником данных");
        }
    }

    // With arguments, the sort order is replaced by field and boolean pairs, and every field must
    // belong to the same accessor ra. Without arguments, the current sorting is reused. Either way
    // the rows are sorted in memory, and an empty sort order throws.
    static void doSort(final RowsetAccessor ra,
                       final Rowset rows,
                       final TableDescriptor tableDesc,
                       final DatasourceFieldList fields,
                       final ArrayList<SortingField> sorting,
                       final Object... args) throws InformException {
        if (args.length > 0) {
            for (DatasourceField f: fields.values()) {
                f.sorting = false;
            }
            sorting.clear();
            for (int i = 0; i < args.length; i += 2) {
                final DatasourceField f = (DatasourceField) args[i];
                if (f.getRowsetAccessor() != ra) {
                    throw new InformException("Сортировка возможно только по полям из этого же источника");
                }
                f.sorting = true;
                sorting.add(
                        new SortingField(f.getDescriptor(),
                            ((Boolean) args[i + 1]).booleanValue() ? SortDirection.ASCENDING : SortDirection.DESCENDING,
                            tableDesc.getDatabaseDescriptor().getDatabaseType().caps(),
                            ra.getNullSortKind()
                        )
                    );
            }
        }
        if (sorting.isEmpty()) {
            throw new InformException("Не заданы поля для сортировки");
        }
        rows.sort(sorting);
    }

    // Requires an even argument count and executed rows; after the in-memory sort, the order
    // counts as verified.
    public static void sort(final Context cx, final Scriptable thisObj, final Object[] args, final Function funObj)
                                                                throws InformException {
        if (args.length % 2 != 0) {
            throw new InformException("Аргументы должны быть [field, bool, field, bool, ...]");
        }
        final Datasource ds = (Datasource) thisObj;
        if (ds.rows == null) {
            ds.throwNoDataAvailable();
        }
        doSort(ds, ds.rows, ds.tableDesc, ds.fields, ds.sorting, args);
        ds.wellSorted = S_SORTED;
    }


    public boolean isLoaded() {
        return rows != null;
    }

    public DatasourceField findLinkField( double tableID) throws InformException {
        return fields.findLink(tableID);
    }

    // Needs executed rows; it counts an access and returns whether the rowset could be positioned
    // on that row id.
    public boolean locateByID(double rowID) throws InformException {
        if (rows == null) {
            throwNoDataAvailable();
        }

        if (profile != null) {
            profile.addAccessCount();
        }

        return rows.setRecord(rowID);
    }

    @Override
    public ServerSideHost getHost() {
        return getTask().getHost();
    }

    // Throws the no-data error both when nothing was executed and when there is no current row.
    public boolean getRecordLoaded() throws InformException {
        if (rows == null || rows.getCurrentRow() == null) {
            throwNoDataAvailable();
        }

        return rows.getCurrentRow().isRowLoaded();
    }

    public Object getFields() {
        return Context.javaToJS( fields.values().toArray(), this );
    }

    // The title is resolved once and cached: first from the search node's name, then from the
    // table node's name, and an empty string when neither gives one. A lookup error is logged and
    // whatever was found so far is returned.
    @Override
    public String getTitle() {
        try {
            if (_title == null) {
                if (searchId != 0) {
                    final Node info = MtdEngine.getValidNode(searchId);
                    _title = info.getName();
                }
                if ((_title == null) && (tableDesc != null)) {
                    final Node info = MtdEngine.getValidNode(tableDesc.getNodeId());
                    _title = info.getName();
                }
                if (_title == null) {
                    _title = "";
                }
            }
        } catch(InformException ex) {
            Core.logger.error(null, ex);
        }
        return _title;
    }

    @Override
    public boolean canRandomAccess() {
        return rows instanceof ScrollableRowset;
    }

    // getRow, getRowsCount and getCurrentRowIndex answer null or 0 when nothing was executed,
    // instead of throwing.
    @Override
    public Row getRow(int recordIndex) {
        return rows == null ? null : rows.get(recordIndex);
    }

    @Override
    public int getRowsCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getCurrentRowIndex() {
        return rows == null ? 0 : rows.getRecordIndex();
    }

    @Override
    public int getNullSortKind() {
        return nullSortKind;
    }

    public TableDescriptor table() {
        return tableDesc;
    }

    @Override
    public boolean internStrings() {
        return internStrings;
    }

    public int getBlobReceiving() {
        return blobReceiving;
    }

    @Override
    public ActualPoint getPeriodicBind() {
        return actualPoint;
    }

    // Returns the assigned actual point, or the current date and time when none is assigned.
    @SmartScriptableObject.PropertyTag
    public double getActualPoint() {
        if (actualPoint != null && actualPoint.isAssigned()) {
            return actualPoint.getValue();
        }
        return DateTime.currentDateTime();
    }

    // Creates the ActualPoint on first use; the value applies only to selections without a search.
    public void setActualPoint(final double v) {
        if (actualPoint == null) {
            actualPoint = new ActualPoint();
        }
        actualPoint.setValue(v);
    }

    public boolean getBatchMode() {
        return batchMode;
    }

    // Batch mode is forced off when any table field has a default value. Switching on creates
    // insertedRows and registers the datasource with the connection manager. Switching off throws
    // while appended rows are still pending, and otherwise drops the list and unregisters the
    // datasource. The current rowset and the flag follow the final value.
    public void setBatchMode(boolean value) {
        for (FieldDescriptor fd: getTableDescriptor().getFields()) {
            if (fd.isHasDefValue()) {
                value = false;
                break;
            }
        }
        if(value) {
            if (insertedRows == null) {
                insertedRows = new ArrayList<>();
            }
            getDBManager().registerBatchModeDatasource(this);
        } else {
            if (insertedRows != null && !insertedRows.isEmpty()) {
                throw new InformException(String.format(MESSAGE_UNREGISTER_BATCHMODE_DATASOURCE_EXCEPTION, getName()));
            }
            insertedRows = null;
            getDBManager().unregisterBatchModeDatasource(this);
        }
        if (rows != null) {
            rows.setBatchMode(value);
        }
        batchMode = value;
    }

    public PreparedStatement getBatchInsertStatement() {
        return batchInsertStatement;
    }

    public void setBatchInsertStatement(PreparedStatement batchInsertStatement) {
        this.batchInsertStatement = batchInsertStatement;
    }

    public List<Row> getInsertedRows() {
        return insertedRows;
    }

    // Called only from readTag for child datasources; the parent then drives adjustDatalink,
    // hasRelation and internalSelect.
    private void setParentDatasource(Datasource parentDatasource) {
        this.parentDatasource = parentDatasource;
    }

}
