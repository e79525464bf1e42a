/*
 * Holds one search definition and builds it from tagged binary streams. loadRequest reads a
 * request (root table, parameter values, link conditions, sort fields, fetch limit and option
 * flags), and its tag 14 runs loadSearchNode, which reads the search node: the entry tree,
 * conditions, returned fields, union items, subjects and optimizer hints. Nested, subject and
 * union searches are child Search objects that share constants and host through parentSearch, and
 * loading them walks that parent chain to reject cycles. Before SQL generation, initialize
 * resolves parameter bindings and assigns table aliases, while fillUsedFields and
 * applyIneffictiveFields prune unused fields and entries. Boolean options are bits of the single
 * int props.
 */
package inform.agent.db.sql.engine;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.collections.ArrayMap;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Дескриптор поиска
 */
public class Search
{

    //region Исключения
    /** Исключение поиска */
    public static class Exception extends InformException
    {

        /**
         * The message is used unchanged; exceptionDetail then adds the chain of searches,
         * outermost first, to the exception's detail.
         */
        public Exception(Search search, String exceptionMessage)
        {
            super(exceptionMessage);

            search.exceptionDetail(this);
        }

        public Exception(Search search, String exceptionMessage, Throwable throwable)
        {
            // If the cause carries a non-void message, that text becomes the main message and the
            // caller's own message is kept only as detail on the next line.
            super(text(exceptionMessage, throwable), throwable);
            detail(exceptionMessage);

            search.exceptionDetail(this);
        }

        /**
         * Chooses the main message: the caller's text when there is no cause or the cause's
         * message is void, otherwise the cause's message.
         */
        private static String text(String exceptionMessage, Throwable throwable)
        {
            if (throwable == null)
                return exceptionMessage;

            String result = getExceptionMessage(throwable);

            if (Strings.isVoid(result))
                return exceptionMessage;

            return result;
        }
    }
    //endregion

    //region Свойства
    /** Поиск с предустановленными фильтрами */
    private final static int PROP_isFilterPreset = 1;

    /** Элемент union */
    private final static int PROP_isUnionItem = 2;

    /** Вложенный поиск */
    private final static int PROP_isNested = 4;

    /** Подчиненный поиск */
    private final static int PROP_isSubject = 8;

    /** Иерархический поиск */
    private final static int PROP_isHierarchic = 16;

    /**
     * Each PROP_ value is a distinct single bit of props (32 is 1 << 5), so flags are set and
     * cleared independently; only accessors touch this bit here.
     */
    private final static int PROP_isHierarchicRootSection = 32;
    private final static int PROP_isHierarchicConditionSection = 64;

    /**
     * Set by tag 9 of a search node.
     */
    private final static int PROP_distinct = 128;

    /** постраничная выборка */
    private final static int PROP_pagedFetch = 256;

    /**
     * Set by tag 30 of a request or tag 23 of a search node, and copied into every child search by
     * the package constructor.
     */
    private final static int PROP_inlineParams = 512;

    /**
     * Set only by request tag 34.
     */
    private final static int PROP_generateDebugInfo = 1024;

    /** исключить секцию order by */
    private final static int PROP_excludeOrderBy = 2048;

    /** пропустить секцию order by поиска */
    private final static int PROP_skipOrderBy = 4096;

    /** Хранилище пыталось сортировать и не смогло. Нужно сортировать на сервере */
    private final static int PROP_failedSort = 8192;

    /** Не загружать поля сортировки из запроса */
    private final static int PROP_selfSortFields = 16384;

    /** Сортировка соседних элементов */
    private final static int PROP_siblingsSort = 32768;

    /** генерировать файловые блобы */
    private final static int PROP_generateFileBlobs = 65536;

    /**
     * разрешена выборка блоб-полей
     * (только при kind = Standard, без иерархии и union)
     */
    private final static int PROP_canSelectBlobs = 131072;

    /** Найдены блоб-поля */
    private final static int PROP_hasBlobFields = 262144;

    /** Есть выражение первичного ключа */
    private final static int hasPrimaryKeyExpression = 524288;

    /** Есть секция from */
    private final static int PROP_hasFromSection = 8388608;

    /** Есть секция полей */
    private final static int PROP_hasFieldsSection = 1 << 20;

    /** Генерировать пустые поля (для элементов union) */
    private final static int PROP_generateNullFields = 2097152;

    /** Проверить признаки Disabled + LockRecords */
    private final static int PROP_disabledLockRecords = 4194304;

    /** Выключено приведение выражений полей к типам полей */
    private final static int PROP_dontConvertFieldExprArgs = 16777216;

    /**
     * No method shown reads or writes this bit except its own accessors.
     */
    private final static int PROP_periodicInitialized = 33554432;

    /**
     * While this bit is on, initialize gives the search a fresh dataFilterFields list and clears
     * dataFilterOrderBy.
     */
    private final static int PROP_hasDataFilter = 67108864;

    /** Можно использовать все поля источника данных, участвующие в поиске */
    private final static int PROP_useDataFilterAllFields = 134217728;

    /** Есть рекурсивная секция with */
    private final static int PROP_hasRecursionWithSection = 268435456;

    /** Заданы подсказки оптимизатора Oracle */
    private final static int PROP_hasOptimizer = 1 << 29;

    /** Поиск в роли тела иерархического поиска */
    private final static int PROP_isHierarchicBody = 1 << 30;
    //endregion

    //region Типы
    /** Типы поисков */
    public enum Kind
    {
        /**
         * The number passed to each constant is its wire id, returned by toInt and looked up by
         * fromInt.
         */
        Standard(0),

        /**
         * Wire id 1; also forced by search node tag 8 and used as the fallback for an unknown tag
         * 15 value.
         */
        Advanced(1),

        /**
         * Wire id 2.
         */
        StoredProcedure(2);

        /**
         * Stores the wire id given in the constant declaration.
         */
        Kind(int t)
        {
            typeId = t;
        }

        /**
         * Returns the wire id, the inverse of fromInt.
         */
        public int toInt()
        {
            return typeId;
        }

        /**
         * Looks the id up in kindMap; loadSearchNode treats a null result as Advanced.
         */
        public static Kind fromInt(int typeId)
        {
            return kindMap.get(typeId);
        }

        //region Приватные константы
        private final int typeId;

        /**
         * Lookup table built from every constant of the enum and used only by fromInt.
         */
        static final ArrayMap<Search.Kind> kindMap = new ArrayMap<>(values());
        //endregion
    }
    //endregion

    //region Конструкторы

    public Search(Constants constants, ServerSideHost ssHost, TimeZoneHost timeZoneHost)
    {
        // Top-level search: no parent, and the caller's time zone host is used for parameter
        // values read by loadRequest.
        this.timeZoneHost = timeZoneHost;
        this.parentSearch = null;
        this.constants = constants;
        this.ssHost = ssHost;
    }

    /**
     * Child search for nested, subject and union items: it shares the parent's constants and
     * server host, always uses the server time zone, and inherits only the inlineParams flag from
     * the parent's props.
     */
    Search(Search parentSearch)
    {
        this.timeZoneHost = Core.serverTimeZoneHost;
        this.parentSearch = parentSearch;
        this.constants = parentSearch.constants;
        this.ssHost = parentSearch.ssHost;
        // Every other flag of the child starts cleared, because props starts at 0.
        this.inlineParams(parentSearch.inlineParams());
    }
    //endregion

    //region Структура поиска
    /** id корневой таблицы */
    public double rootTableId()
    {
        // A search without a root entry reports table id 0.
        return rootEntry != null ? rootEntry.tableId : 0;
    }


    /** определить основную таблицу поиска */
    public void setRootTableId(double tableId)
    {
        // When a search node was already loaded (filter preset), the root entry exists and is only
        // checked against the requested table. Otherwise a new root TableEntry with entry id 0 is
        // created. Since request tag 14 sets the preset flag, a tag 5 read after it validates, and
        // one read before it creates.
        if (isFilterPreset())
        {
            if (rootEntry == null)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("В поиске ");
                MtdEngine.appendNodeNameForLog(msg, searchNodeId);
                msg.append(" не настроена корневая таблица");
                throw new Exception(this, msg.toString());
            }

            if (rootEntry.tableId != tableId)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("В поиске ");
                MtdEngine.appendNodeNameForLog(msg, searchNodeId);
                msg.append(" корневая таблица ");
                MtdEngine.appendNodeNameForLog(msg, rootEntry.tableId);
                msg.append(" не совпадает с таблицей ");
                MtdEngine.appendNodeNameForLog(msg, tableId);
                msg.append(" источника данных");
                throw new Exception(this, msg.toString());
            }
        }
        else
        {
            // Precondition: without a preset, the root may be created only once.
            assert rootEntry == null;
            rootEntry = new TableEntry(0, tableId, this);
            entries.add(rootEntry);

            // A periodic-storage root marks the search as preset, so any later call only validates
            // the table id.
            if (rootEntry.getTableDescriptor().isHasPeriodicStorage())
                isFilterPreset(true);
        }
    }

    /**
     * Resolves an entry id used in an expression. Registered entries come first. The ids -1002 and
     * -1001 lazily create a single LinksEntry bound to the root entry's database and register it.
     * After that, only the id it was created with resolves, and any other unknown id throws with
     * the source position. Lazy creation needs rootEntry to be set.
     */
    public SearchEntry getValidEntry(int entryId, String source, String line, int lineNo)
    {
        SearchEntry entry = entries.get(entryId);
        if (entry == null)
        {
            if (linksEntry != null)
            {
                if (linksEntry.entryId == entryId)
                    return linksEntry;
            }
            else
            {
                switch (entryId)
                {
                    case -1002:
                    case -1001:
                        linksEntry = new LinksEntry(entryId, rootEntry.entryId, rootEntry.getTableDescriptor().getDatabaseDescriptor());
                        entries.add(linksEntry);
                        return linksEntry;
                }
            }

            throw new Exception(this, "Не найден источник поиска в " + source + " (entryId: " + entryId + ", " + line + ": " + lineNo + ")");
        }

        return entry;
    }

    /**
     * Entry id -10 always throws, and -1 means a search parameter, whose type is NONE when the
     * parameter is ignored or null. Any other id is looked up as a source entry, and its field
     * descriptor supplies the type.
     */
    public DataType getValidFieldType(int entryId, int fieldId, String source, String line, int lineNo)
    {
        switch (entryId)
        {
            case -10:
                throw new Exception(this, "Не найдено системное поле поиска в " + source + " (fieldId: " + fieldId + ", " + line + ": " + lineNo + ")");

            case -1:
                Parameter parameter = getValidParameter(fieldId, source, line, lineNo);
                if (parameter.getIsIgnored() || parameter.getIsNull())
                    return DataType.NONE;
                
                return parameter.getDataType();

            default:
                SearchEntry entry = getValidEntry(entryId, source, line, lineNo);
                return entry.getValidFieldDescriptor(fieldId, source, line, lineNo).getType();
        }
    }
    //endregion

    //region Построение по дереву загрузки
    /** Найти валидный параметр по идентификатору */
    public Parameter getValidParameter(int paramId, String source, String line, int lineNo)
    {
        // Parameters may never have been created; that case throws just like an unknown id.
        Parameter parameter = null;
        if (parameters != null)
            parameter = parameters.get(paramId);

        if (parameter == null)
            throw new Exception(this, "Не найден параметр поиска в " + source + " (paramId: " + paramId + ", " + line + ": " + lineNo + ")");

        return parameter;
    }

    public Parameter findParameter(int paramId)
    {
        // Non-throwing lookup: null when there is no parameter list or no such id.
        if (parameters == null)
            return null;

        return parameters.get(paramId);
    }

    /**
     * Reads request tags in any order. The system data link (tag 3) is only applied after the
     * loop, so its parent table (tag 9) and record (tag 4) may come before or after it.
     */
    public void loadRequest(TaggedReader in) throws IOException
    {
        int dataLinkId = 0;
        double parentTableId = 0;
        double parentRecordId = 0;

        while (in.next())
            switch (in.getCurrentTag())
            {
                case 3:
                    dataLinkId = in.getInt();
                    break;

                case 4:
                    parentRecordId = in.getDouble();
                    break;

                case 5:
                    setRootTableId(in.getDouble());
                    break;

                case 23:
                    // Zero or negative limits leave the current fetchLimit, which may come from
                    // the search node, unchanged.
                    int loadedFetchLimit = in.getInt();
                    if (loadedFetchLimit > 0)
                        fetchLimit = loadedFetchLimit;
                    break;

                case 30:
                    inlineParams(true);
                    break;

                case 9:
                    parentTableId = in.getDouble();
                    break;

                case 31:
                    searchNodeId = in.getDouble();
                    break;

                case 14:
                    // Loading the node here sets isFilterPreset, so a tag 5 read afterwards only
                    // validates the root table.
                    loadSearchNode(in.getStreamReader());
                    break;

                case 15:
                    if (parameters == null)
                        parameters = new ParametersList();

                    // Values are parsed with the time zone host given to the top-level
                    // constructor.
                    parameters.loadParametersValues(constants, in.getStreamReader(), timeZoneHost);
                    break;

                case 22:
                    if (relations == null)
                        relations = new Condition(this, "условие связи по полям");

                    relations.load(in.getStreamReader());
                    // An explicit relation condition cancels a system link read earlier; a tag 3
                    // read after this sets it again.
                    dataLinkId = 0;
                    break;

                case 12:
                    // When selfSortFields is set, sort fields sent in the request are skipped.
                    if (!selfSortFields())
                    {
                        if (sorting == null)
                            sorting = new SearchSorting();

                        sorting.addSortField(this, in);
                    }
                    break;

                case 26:
                    // Precondition: the parameter list must already exist, created by an earlier
                    // tag 15 or by the loaded search node.
                    parameters.load(constants, in.getSubStreamReader(), timeZoneHost, true);
                    break;

                case 33:
                    // Applies only when the root entry is a DataEntry; otherwise the value is read
                    // past and dropped.
                    if (rootEntry instanceof DataEntry)
                        ((DataEntry)rootEntry).setActualPointValue(in.getDouble());
                    break;

                case 34:
                    generateDebugInfo(true);
                    break;

                case 29:
                    // Replaces any earlier set; applyUsedFields and applyIneffictiveFields narrow
                    // it later.
                    returnedFields = new IntegerSet();
                    TaggedReader stream = in.getStreamReader();
                    while (stream.next())
                        returnedFields.add(stream.getInt());
                    break;

                case 35:
                    {
                        // Extra settings: tag 1 merges into an existing where condition (creating
                        // it if absent), tag 2 drops ORDER BY, and tag 3 makes this a subject
                        // search on the given field.
                        stream = in.getStreamReader();

                        while (stream.next())
                            switch (stream.getCurrentTag())
                            {
                                case 1:
                                    if (where == null)
                                        where = new Condition(this, "условие поиска");

                                    where.load(stream.getStreamReader());
                                    break;

                                case 2:
                                    excludeOrderBy(true);
                                    break;

                                case 3:
                                    isSubject(true);
                                    subjectFieldId = stream.getInt();
                                    break;

                                default:
                            }
                    }
                    break;

                case 50:
                    // Converts the wire id through the Generate enum.
                    nullSortKind = Generate.NullSortKind.fromInt(in.getInt());
                    break;

                case 39:
                    receiveBlobType = Generate.BlobReceiving.fromInt(in.getInt());
                    break;

                case 48:
                    // Depends on fetchLimit being read first: with tag 23 = 50 earlier, paged
                    // fetch turns on; with no positive limit yet (neither tag 23 nor node tag 19),
                    // it stays off.
                    pagedFetch(fetchLimit > 0);
                    break;

                case 49:
                    generateFileBlobs(true);
                    break;

                case 40:
                    isNested(true);
                    break;
            }

        // Called once, after all parameter values are in.
        if (parameters != null)
            parameters.makeWrapUp();

        // Only link ids 1 to 4 build a system link condition; 0 (unset, or cancelled by tag 22)
        // and other values add nothing.
        switch (dataLinkId)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                if (relations == null)
                    relations = new Condition(this, "условие связи по полям");

                relations.loadSystemLink(dataLinkId, parentTableId, parentRecordId);
                break;

            default:
        }
    }

    /**
     * Does nothing when the search has no parameter list; bindings are parsed with the server time
     * zone.
     */
    public void loadSearchParameterBindings(TaggedReader in) throws IOException
    {
        if (parameters != null)
        {
            parameters.load(constants, in, Core.serverTimeZoneHost, true);
            parameters.makeWrapUp();
        }
    }

    public void loadSearchNode(TaggedReader in) throws IOException
    {
        // Marks the search as defined by a node, which changes how setRootTableId behaves.
        isFilterPreset(true);

        // Union items keep the kind set by their parent before loading; others start as Standard
        // until tag 8 or 15 says otherwise.
        if (!isUnionItem())
            kind = Kind.Standard;

        while (in.next())
            switch (in.getCurrentTag())
            {
                case 2:
                    {
                        // Reads the whole entry tree; the returned entry becomes the root.
                        rootEntry = loadSearchEntries(in.getSubStreamReader(), null);
                    }
                    break;

                case 3:
                    {
                        where = new Condition(this, "условие поиска");
                        where.load(in.getSubStreamReader());
                    }
                    break;

                case 6:
                    {
                        // Needs the root entry from tag 2, and takes kind as known so far, so tag
                        // 8 or 15 must come first to mark the fields advanced; union items are
                        // never advanced.
                        fields = new SearchFields(rootEntry.getTableDescriptor(), (kind == Kind.Advanced) && !isUnionItem());
                        fields.load(in.getSubStreamReader());
                    }
                    break;

                case 153:
                    {
                        parameters = new ParametersList();
                        parameters.load(constants, in.getSubStreamReader(), Core.serverTimeZoneHost);
                    }
                    break;

                case 21:
                    // Converts the wire id through the Generate enum.
                    entryExclusionMethod = Generate.EntryExclusionMethod.fromInt(in.getInt());
                    break;

                case 8:
                    kind = Kind.Advanced;
                    break;

                case 15:
                    // Unknown wire ids fall back to Advanced.
                    kind = Kind.fromInt(in.getInt());
                    if (kind == null)
                        kind = Kind.Advanced;
                    break;

                case 9:
                    distinct(true);
                    break;

                case 10:
                    {
                        if (unions == null)
                            unions = new ArrayList<>();

                        // Each union item is a child search loaded recursively from its own
                        // sub-stream with the kind known at this point; that kind is overwritten
                        // with the final one after the loop.
                        Search unionItem = new Search(this);
                        unionItem.isUnionItem(true);
                        unionItem.kind = kind;
                        unionItem.loadSearchNode(in.getSubStreamReader());
                        unions.add(unionItem);
                    }
                    break;

                case 11:
                    loadSubjects(in.getSubStreamReader());
                    break;

                case 16:
                    // Name of the stored procedure, read as an ANSI string.
                    storedProcedureName = in.getAnsi();
                    break;

                case 7:
                    {
                        having = new Condition(this, "постусловие поиска", true);
                        having.load(in.getSubStreamReader());
                    }
                    break;

                case 20:
                    {
                        if (sorting == null)
                            sorting = new SearchSorting();

                        sorting.load(this, in.getSubStreamReader());
                    }
                    break;

                case 19:
                    // Unlike the request's tag 23, any value is taken here, including zero.
                    fetchLimit = in.getInt();
                    break;

                case 23:
                    inlineParams(true);
                    break;

                case 18:
                    siblingsSort(true);
                    break;

                case 14:
                    // Marks the search hierarchic; its root and connection conditions come in tags
                    // 13 and 12.
                    isHierarchic(true);
                    break;

                case 13:
                    {
                        hierarchyRoot = new Condition(this, "корне иерархии поиска");
                        hierarchyRoot.load(in.getSubStreamReader());
                    }
                    break;

                case 12:
                    {
                        hierarchyConnection = new Condition(this, "иерархии поиска");
                        hierarchyConnection.load(in.getSubStreamReader());
                    }
                    break;

                // Each Oracle optimizer setting also raises hasOptimizer; tag 4 may repeat and
                // collects leading entry ids.
                case 25:
                    {
                        TaggedReader stream = in.getSubStreamReader();

                        while (stream.next())
                        {
                            switch (stream.getCurrentTag())
                            {
                                case 1:
                                    hasOptimizer(true);
                                    oracleOptimizerIndexCaching = stream.getAnsi();
                                    break;

                                case 2:
                                    hasOptimizer(true);
                                    oracleOptimizerIndexCostAdj = stream.getAnsi();
                                    break;

                                case 3:
                                    hasOptimizer(true);
                                    oracleHint = stream.getAnsi();
                                    break;

                                case 4:
                                    hasOptimizer(true);

                                    if (oracleLeading == null)
                                        oracleLeading = new IntegerSet();

                                    oracleLeading.add(stream.getInt());
                                    break;
                            }
                        }
                    }
                    break;


                case 24:
                    {
                        // When present, this set replaces the default in fillSignificantFields,
                        // where every field of the root table counts as significant.
                        significantFields = new IntegerSet();

                        TaggedReader stream = in.getSubStreamReader();

                        while (stream.next())
                            significantFields.add(stream.getInt());
                    }
                    break;

                case 26:
                    // Stored inverted: the bit is set to turn conversion off.
                    convertFieldExprArgs(false);
                    break;
            }

        // Only child searches wrap up their parameters here; a top-level search does it at the end
        // of loadRequest.
        if (parameters != null && parentSearch != null)
            parameters.makeWrapUp();

        // A top-level or nested search finishes its entries and pushes shared state into each
        // union item. Relations, links entry and parameter list become the same objects as the
        // parent's, and the items generate NULL fields. For Standard kind they also copy the
        // subject settings and have their root marked as selected.
        if (!isUnionItem())
        {
            if (rootEntry != null)
                rootEntry.loaded();

            if (unions != null)
                for (Search union : unions)
                {
                    // Overrides the kind given at item creation, so a kind tag read after the
                    // union tag still applies.
                    union.kind = kind;
                    union.relations = relations;
                    union.linksEntry = linksEntry;
                    union.parameters = parameters;
                    union.generateNullFields(true);
                    union.convertFieldExprArgs(convertFieldExprArgs());

                    if (kind == Kind.Standard)
                    {
                        if (isSubject())
                        {
                            union.parentEntry = parentEntry;
                            union.isSubject(true);
                        }

                        union.subjectFieldId = subjectFieldId;
                        union.subjectFieldModificator = subjectFieldModificator;

                        union.rootEntry.selected(true);
                    }

                    // Items skip this call in their own load (they are union items), so it happens
                    // only here, after the shared state is in place.
                    union.rootEntry.loaded();
                }
        }

        // Subjects are finished after the root entry and unions.
        if (subjectList != null)
            for (SubjectEntry entry : subjectList)
                entry.loaded();
    }

    private void checkRecursiveSearch(double nodeId)
    {
        // Node id 0 means no node and is never checked.
        if (nodeId == 0)
            return;

        // Walks from this search up through its parents. If any of them already uses nodeId,
        // loading it again would recurse forever. Example: main search A nests B, and B nests A.
        // Here nodeId is A, the walk finds A at the top, and mainId is A.
        for (Search search = this; search != null; search = search.parentSearch)
            if (search.searchNodeId == nodeId)
            {
                double mainId = 0;
                for(Search main = search; main != null; main = main.parentSearch)
                {
                    mainId = main.searchNodeId;
                }

                StringBuilder detail = new StringBuilder();
                detail.append("Поиск ");
                MtdEngine.appendNodeNameForLog(detail, nodeId);
                detail.append(", основной поиск ");
                MtdEngine.appendNodeNameForLog(detail, mainId);
                // Thrown as a plain InformException, so the search-chain detail of
                // Search.Exception is not added.
                throw new InformException("Циклическое использование поиска").detail(detail.toString());
            }
    }

    /**
     * Reads one level of the entry tree. Tag 1 starts a new entry, any other tag except 5 and 6
     * configures the current entry, tag 5 reads its children recursively, and tag 6 closes the
     * level. Returns the last entry started at this level, which at the top level is the root.
     */
    private SearchEntry loadSearchEntries(TaggedReader in, SearchEntry parentEntry) throws IOException
    {
        SearchEntry entry = null;

        while (in.next())
            switch (in.getCurrentTag())
            {
                case 1:
                    {
                        byte raw[] = in.getRaw();
                        // The raw header holds two little-endian ints: entry id at offset 0 and
                        // entry kind at offset 4.
                        int entryId = LittleEndian.getInt(raw, 0);
                        SearchEntry.Kind entryKind = SearchEntry.Kind.fromInt(LittleEndian.getInt(raw, 4));

                        // Keeps lastEntryId at the largest id seen across the whole tree.
                        if (lastEntryId < entryId)
                            lastEntryId = entryId;

                        double nodeId = in.getDouble(151);

                        switch (entryKind)
                        {
                            case Directory:
                                entry = new DirectoryEntry(entryId, nodeId);
                                break;

                            case Find:
                                {
                                    // A Find entry embeds another search, loaded from the
                                    // server-side content of its node as a nested child. Its
                                    // NestedEntry is created after the load and becomes both this
                                    // entry and the nested search's parent entry.
                                    checkRecursiveSearch(nodeId);

                                    raw = MtdEngine.getRuntimeContent(ssHost, nodeId);
                                    Search nested = new Search(this);
                                    nested.isNested(true);
                                    nested.searchNodeId = nodeId;
                                    nested.loadSearchNode(new TaggedReader(raw));

                                    entry = nested.parentEntry = new NestedEntry(entryId, nested);
                                }
                                break;

                            default:
                                // Every kind other than Directory and Find becomes a plain table
                                // entry.
                                entry = new TableEntry(entryId, nodeId);
                        }

                        // Children are linked to their parent here, so the recursive call's return
                        // value at tag 5 is not needed.
                        if (parentEntry != null)
                        {
                            entry.parentEntry = parentEntry;
                            parentEntry.addEntry(entry);
                        }

                        // Owner is set after any nested load, so the nested search's entries
                        // belong to the nested object.
                        entry.owner = this;
                        entries.add(entry);
                    }
                    break;

                case 5:
                    // Consumes the same reader up to the child level's tag 6, then continues
                    // reading this level.
                    loadSearchEntries(in, entry);
                    break;

                case 6:
                    return entry;

                default:
                    // Precondition: a configuration tag must follow a tag 1.
                    assert entry != null;
                    entry.loadTag(in);
            }

        return entry;
    }

    /**
     * Reads subject definitions. Only Find entries become subjects, each with its own child search
     * flagged as subject. Other kinds, and tag 2, clear the current subject, so its following tags
     * 9 and 13 are ignored.
     */
    private void loadSubjects(TaggedReader in) throws IOException
    {
        subjects = new IntegerHash<>();
        subjectList = new ArrayList<>();
        SubjectEntry subject = null;

        while (in.next())
            switch (in.getCurrentTag())
            {
                case 1:
                    {
                        byte raw[] = in.getRaw();
                        int entryId = LittleEndian.getInt(raw, 0);
                        SearchEntry.Kind entryKind = SearchEntry.Kind.fromInt(LittleEndian.getInt(raw, 4));
                        double nodeId = in.getDouble(151);

                        // Breaks out of the switch only; non-Find entries also leave lastEntryId
                        // unchanged.
                        if (entryKind != SearchEntry.Kind.Find)
                        {
                            subject = null;
                            break;
                        }

                        checkRecursiveSearch(nodeId);

                        if (lastEntryId < entryId)
                            lastEntryId = entryId;

                        raw = MtdEngine.getRuntimeContent(ssHost, nodeId);

                        Search search = new Search(this);
                        search.isSubject(true);
                        search.searchNodeId = nodeId;
                        // Unlike nested entries, the subject entry is attached before the search
                        // is loaded, so errors raised while loading can already name its entry id.
                        search.parentEntry = subject = new SubjectEntry(entryId, search);
                        subject.owner = this;
                        search.loadSearchNode(new TaggedReader(raw));

                        // A subject is reachable by id (subjects), in order (subjectList) and
                        // through the common entries table.
                        subjects.add(subject);
                        subjectList.add(subject);
                        entries.add(subject);
                    }
                    break;

                case 2:
                    subject = null;
                    break;

                case 9:
                case 13:
                    if (subject != null)
                        subject.loadTag(in);
                    break;
            }
    }
    //endregion

    //region Экземплярные методы
    void exceptionDetail(Search.Exception exception)
    {
        StringBuilder detailing = new StringBuilder();
        if (parentSearch == null)
        {
            detailing.append("Поиск: ");
            MtdEngine.appendNodeNameForLog(detailing, searchNodeId);
        }
        else
        {
            parentSearch.exceptionDetail(exception);

            detailing.append("->[");
            if (parentEntry != null)
                detailing.append("entryId: ").append(parentEntry.entryId).append(", ");
            detailing.append("node: ");
            MtdEngine.appendNodeNameForLog(detailing, searchNodeId);
            detailing.append(']');
        }

        exception.detail(detailing.toString());
    }

    public boolean isUnions()
    {
        // False both when no union was loaded and for an empty list.
        return (unions != null) && !unions.isEmpty();
    }

    public void assignProps(Search search)
    {
        // Copies every flag bit at once.
        props = search.props;
    }

    //region Свойства

    public boolean isFilterPreset()
    {
        // Each getter tests its own bit of props and each setter sets or clears only that bit,
        // leaving all other flags as they are.
        return (props & PROP_isFilterPreset) != 0;
    }

    public void isFilterPreset(boolean value)
    {
        if (value)
            props |= PROP_isFilterPreset;
        else
            props &= ~PROP_isFilterPreset;
    }

    public boolean isUnionItem()
    {
        return (props & PROP_isUnionItem) != 0;
    }

    public void isUnionItem(boolean value)
    {
        if (value)
            props |= PROP_isUnionItem;
        else
            props &= ~PROP_isUnionItem;
    }

    public boolean isNested()
    {
        return (props & PROP_isNested) != 0;
    }

    public void isNested(boolean value)
    {
        if (value)
            props |= PROP_isNested;
        else
            props &= ~PROP_isNested;
    }

    public boolean isSubject()
    {
        return (props & PROP_isSubject) != 0;
    }

    public void isSubject(boolean value)
    {
        if (value)
            props |= PROP_isSubject;
        else
            props &= ~PROP_isSubject;
    }

    public boolean isHierarchic()
    {
        return (props & PROP_isHierarchic) != 0;
    }

    public void isHierarchic(boolean value)
    {
        if (value)
            props |= PROP_isHierarchic;
        else
            props &= ~PROP_isHierarchic;
    }

    public boolean isHierarchicRootSection()
    {
        return (props & Search.PROP_isHierarchicRootSection) != 0;
    }

    public void isHierarchicRootSection(boolean value)
    {
        if (value)
            props |= Search.PROP_isHierarchicRootSection;
        else
            props &= ~Search.PROP_isHierarchicRootSection;
    }

    public boolean isHierarchicConditionSection()
    {
        return (props & Search.PROP_isHierarchicConditionSection) != 0;
    }

    public void isHierarchicConditionSection(boolean value)
    {
        if (value)
            props |= Search.PROP_isHierarchicConditionSection;
        else
            props &= ~Search.PROP_isHierarchicConditionSection;
    }

    public boolean isHierarchicBody()
    {
        return (props & Search.PROP_isHierarchicBody) != 0;
    }

    public void isHierarchicBody(boolean value)
    {
        if (value)
            props |= Search.PROP_isHierarchicBody;
        else
            props &= ~Search.PROP_isHierarchicBody;
    }

    public boolean distinct()
    {
        return (props & PROP_distinct) != 0;
    }

    public void distinct(boolean value)
    {
        if (value)
            props |= PROP_distinct;
        else
            props &= ~PROP_distinct;
    }

    public boolean pagedFetch()
    {
        return (props & PROP_pagedFetch) != 0;
    }

    public void pagedFetch(boolean value)
    {
        if (value)
            props |= PROP_pagedFetch;
        else
            props &= ~PROP_pagedFetch;
    }

    public boolean inlineParams()
    {
        return (props & PROP_inlineParams) != 0;
    }

    public void inlineParams(boolean value)
    {
        if (value)
            props |= PROP_inlineParams;
        else
            props &= ~PROP_inlineParams;
    }

    public boolean generateDebugInfo()
    {
        return (props & PROP_generateDebugInfo) != 0;
    }

    public void generateDebugInfo(boolean value)
    {
        if (value)
            props |= PROP_generateDebugInfo;
        else
            props &= ~PROP_generateDebugInfo;
    }

    public boolean excludeOrderBy()
    {
        return (props & PROP_excludeOrderBy) != 0;
    }

    public void excludeOrderBy(boolean value)
    {
        if (value)
            props |= PROP_excludeOrderBy;
        else
            props &= ~PROP_excludeOrderBy;
    }

    public boolean skipOrderBy()
    {
        return (props & PROP_skipOrderBy) != 0;
    }

    public void skipOrderBy(boolean value)
    {
        if (value)
            props |= PROP_skipOrderBy;
        else
            props &= ~PROP_skipOrderBy;
    }

    public boolean failedSort()
    {
        return (props & PROP_failedSort) != 0;
    }

    public void failedSort(boolean value)
    {
        if (value)
            props |= PROP_failedSort;
        else
            props &= ~PROP_failedSort;
    }

    public boolean selfSortFields()
    {
        return (props & PROP_selfSortFields) != 0;
    }

    public void selfSortFields(boolean value)
    {
        if (value)
            props |= PROP_selfSortFields;
        else
            props &= ~PROP_selfSortFields;
    }

    public boolean siblingsSort()
    {
        return (props & PROP_siblingsSort) != 0;
    }

    public void siblingsSort(boolean value)
    {
        if (value)
            props |= PROP_siblingsSort;
        else
            props &= ~PROP_siblingsSort;
    }

    public boolean generateFileBlobs()
    {
        return (props & PROP_generateFileBlobs) != 0;
    }

    public void generateFileBlobs(boolean value)
    {
        if (value)
            props |= PROP_generateFileBlobs;
        else
            props &= ~PROP_generateFileBlobs;
    }

    public boolean canSelectBlobs()
    {
        return (props & PROP_canSelectBlobs) != 0;
    }

    public void canSelectBlobs(boolean value)
    {
        if (value)
            props |= PROP_canSelectBlobs;
        else
            props &= ~PROP_canSelectBlobs;
    }

    public boolean hasBlobFields()
    {
        return (props & PROP_hasBlobFields) != 0;
    }

    public void hasBlobFields(boolean value)
    {
        if (value)
            props |= PROP_hasBlobFields;
        else
            props &= ~PROP_hasBlobFields;
    }

    /**
     * The constant used here is the one without the PROP_ prefix; it holds bit 524288 (1 << 19).
     */
    public boolean hasPrimaryKeyExpression()
    {
        return (props & hasPrimaryKeyExpression) != 0;
    }

    public void hasPrimaryKeyExpression(boolean value)
    {
        if (value)
            props |= hasPrimaryKeyExpression;
        else
            props &= ~hasPrimaryKeyExpression;
    }

    /**
     * Bit 1 << 20 sits between the 1 << 19 and 1 << 21 flags, so it overlaps none of them.
     */
    public boolean hasFieldsSection()
    {
        return (props & PROP_hasFieldsSection) != 0;
    }

    public void hasFieldsSection(boolean value)
    {
        if (value)
            props |= PROP_hasFieldsSection;
        else
            props &= ~PROP_hasFieldsSection;
    }

    public boolean generateNullFields()
    {
        return (props & PROP_generateNullFields) != 0;
    }

    public void generateNullFields(boolean value)
    {
        if (value)
            props |= PROP_generateNullFields;
        else
            props &= ~PROP_generateNullFields;
    }

    public boolean disabledLockRecords()
    {
        return (props & PROP_disabledLockRecords) != 0;
    }

    public void disabledLockRecords(boolean value)
    {
        if (value)
            props |= PROP_disabledLockRecords;
        else
            props &= ~PROP_disabledLockRecords;
    }

    /**
     * Its bit is 8388608, which is 1 << 23.
     */
    public boolean hasFromSection()
    {
        return (props & PROP_hasFromSection) != 0;
    }

    public void hasFromSection(boolean value)
    {
        if (value)
            props |= PROP_hasFromSection;
        else
            props &= ~PROP_hasFromSection;
    }

    /**
     * Inverted flag: the bit set means conversion is off, so the default props of 0 means
     * conversion is on.
     */
    public boolean convertFieldExprArgs()
    {
        return (props & PROP_dontConvertFieldExprArgs) == 0;
    }

    public void convertFieldExprArgs(boolean value)
    {
        if (value)
            props &= ~PROP_dontConvertFieldExprArgs;
        else
            props |= PROP_dontConvertFieldExprArgs;
    }

    public boolean periodicInitialized()
    {
        return (props & PROP_periodicInitialized) != 0;
    }

    public void periodicInitialized(boolean value)
    {
        if (value)
            props |= PROP_periodicInitialized;
        else
            props &= ~PROP_periodicInitialized;
    }

    public boolean hasDataFilter()
    {
        return (props & PROP_hasDataFilter) != 0;
    }

    public void hasDataFilter(boolean value)
    {
        if (value)
            props |= PROP_hasDataFilter;
        else
            props &= ~PROP_hasDataFilter;
    }

    public boolean useDataFilterAllFields()
    {
        return (props & PROP_useDataFilterAllFields) != 0;
    }

    public void useDataFilterAllFields(boolean value)
    {
        if (value)
            props |= PROP_useDataFilterAllFields;
        else
            props &= ~PROP_useDataFilterAllFields;

    }

    public boolean hasRecursionWithSection()
    {
        return (props & PROP_hasRecursionWithSection) != 0;
    }

    public void hasRecursionWithSection(boolean value)
    {
        if (value)
            props |= PROP_hasRecursionWithSection;
        else
            props &= ~PROP_hasRecursionWithSection;
    }

    public boolean hasOptimizer()
    {
        // Child searches always report no optimizer hints, even if their own node set the bit.
        if (parentSearch != null)
            return false;

        return (props & PROP_hasOptimizer) != 0;
    }

    public void hasOptimizer(boolean value)
    {
        if (value)
            props |= PROP_hasOptimizer;
        else
            props &= ~PROP_hasOptimizer;
    }

    //endregion

    //region Установка идентификаторов полей подчинения

    public void setSubjectField(int fieldId, int modificator)
    {
        // Both values are copied to union items of a Standard search at the end of loadSearchNode.
        subjectFieldId = fieldId;
        subjectFieldModificator = modificator;
    }

    public void setSubjectField(int fieldId)
    {
        // The single-argument form resets the modificator to 0.
        subjectFieldId = fieldId;
        subjectFieldModificator = 0;
    }

    public SearchEntry getRootEntry()
    {
        // Null until setRootTableId or a search node's tag 2 supplies it.
        return rootEntry;
    }
    //endregion

    //endregion

    public void beginGenerate(Engine engine)
    {
        // Prepares the returned fields, then repeats for each union item with the same engine.
        if (fields != null)
            fields.beginGenerate();

        if (unions != null)
            for (Search search: unions)
                search.beginGenerate(engine);
    }

    public void endGenerate()
    {
    }

    /** Вернуть родительский поиск (с учетом глубины) */
    public Search getDeepParent()
    {
        // Falls back to the plain parent when no deep parent was assigned.
        return deepParent != null ? deepParent : parentSearch;
    }

    /** Вернуть поиск (с учетом глубины) */
    public Search getDeepSearch()
    {
        // Also falls back to parentSearch, not to this search, when deepSearch is unset.
        return deepSearch != null ? deepSearch : parentSearch;
    }

    /**
     * Points every subject's inplace search at the given search as its deep parent; nothing
     * happens without subjects.
     */
    void setSubjectsDeepParent(Search search)
    {
        if (subjectList != null)
            for (SubjectEntry subject : subjectList)
                subject.inplaceSearch.deepParent = search;
    }

    void setSubjectsDeepParent()
    {
        setSubjectsDeepParent(this);
    }

    /**
     * Finds the search that supplies a parameter's value. This search is returned for id 0, for a
     * top-level search, or when it has no parameters. An unknown parameter, or one without
     * datasource and field binding, resolves to the parent. Otherwise the lookup repeats in the
     * parent with the bound parameter id. Example: param 3 bound to param 7 gives
     * parent.throughSearch(7).
     */
    public Search throughSearch(int paramId)
    {
        if (paramId == 0)
            return this;

        if (parentSearch == null)
            return this;

        if (parameters == null)
            return this;

        Parameter parameter = parameters.get(paramId);
        if ((parameter == null) ||
                (parameter.getDatasourceBinding() == 0) ||
                (parameter.getFieldBinding() == 0))
            return parentSearch;

        return parentSearch.throughSearch(parameter.getParamBinding());
    }

    public void initialize(DatabaseCaps caps)
    {
        // Per-generation counter, restarted on every initialize.
        dataFilterAliasNo = 0;

        if (parameters != null)
        {
            // Union items share their parent's parameter list, so bindings resolve one level
            // higher, in the search that owns the union.
            Search parametersSearch = parentSearch;
            if (parametersSearch != null && parametersSearch.isUnions() && isUnionItem())
                parametersSearch = parametersSearch.parentSearch;

            if (parametersSearch != null && parametersSearch.parameters != null)
            {
                for (Parameter parameter : parameters.values())
                {
                    if (parameter.getParamBinding() != 0)
                    {
                        // A binding id that the binding search does not know is skipped, leaving
                        // the parameter as loaded.
                        Parameter binding = parametersSearch.parameters.get(parameter.getParamBinding());
                        if (binding != null)
                            parameter.applyParamBinding(binding);
                    }

                    // Every parameter is compacted, whether or not it had a binding.
                    parameter.compactNulls();
                }
            }
            else
                for (Parameter parameter : parameters.values())
                    parameter.compactNulls();

            parameters.checkSettings();
        }

        // Precondition: the root entry must exist; it is reset before aliases are numbered again
        // from baseAlias.
        rootEntry.reset();
        // maxAlias is the next free alias after the whole tree, unions and subjects.
        maxAlias = initEntryAlias(baseAlias);

        // Child, subject and nested searches drop ORDER BY unless a positive fetch limit makes the
        // order matter; a top search always keeps it.
        if ((parentSearch != null) || isSubject() || isNested())
            skipOrderBy(fetchLimit <= 0);
        else
            skipOrderBy(false);

        // Blob selection is allowed only for a Standard search without hierarchy or unions.
        canSelectBlobs((kind == Kind.Standard) && !isHierarchic() && !isUnions());

        if (hasDataFilter())
        {
            dataFilterFields = new ArrayList<>();
            dataFilterOrderBy= null;
        }

        // Subject and nested searches, and hierarchic ones under ANSI hierarchy syntax, clear
        // condition state left by a previous generation.
        if (isSubject() || isNested() || (isHierarchic() && caps.isAnsiHierarchicSyntax()))
        {
            // Сбросить состояние условий
            if (where != null)
                where.reset();

            if (having != null)
                having.reset();

            if (relations != null)
                relations.reset();

            if (hierarchyRoot != null)
                hierarchyRoot.reset();

            if (hierarchyConnection != null)
                hierarchyConnection.reset();
        }
    }

    int initEntryAlias(int baseAlias)
    {
        // Numbers aliases in a fixed order: root entry tree, CTE aliases, union items, nested
        // aliases of the root, then subjects. Each step starts where the last stopped, so aliases
        // never repeat. Returns the next free alias.
        this.baseAlias = baseAlias;
        int alias = rootEntry.initEntryAlias(baseAlias);

        alias = rootEntry.initCTEAlias(alias);

        if (unions != null)
            for (Search union: unions)
                alias = union.initEntryAlias(alias);

        alias = rootEntry.initNestedAlias(alias);

        if (subjectList != null)
            for (SubjectEntry subject: subjectList)
                alias = subject.initNestedAlias(alias);

        // An empty root of a Standard union item is re-aliased to baseAlias + 1; the running
        // counter is not advanced for it.
        if (isUnionItem() && (kind == Kind.Standard) && rootEntry.isEmpty())
            rootEntry.initEntryAlias(baseAlias + 1);

        return alias;
    }

    Parameter newParameter(DataType dataType)
    {
        // The parameter list is created on demand, so generated parameters can be added to a
        // search that loaded none.
        if (parameters == null)
            parameters = new ParametersList();

        return parameters.createParameter(dataType);
    }

    /**
     * Narrows returnedFields to the fields in use. Null or empty usage changes nothing. With
     * nothing returned yet, the used set itself is adopted as the same object. Otherwise the
     * intersection is kept: returned {1,2,5} and used {2,5,9} give {2,5}.
     */
    void applyUsedFields(IntegerSet usedFields)
    {
        if ((usedFields == null) || usedFields.empty()) // нет используемых полей
            return;

        if ((returnedFields == null) || returnedFields.empty())
            returnedFields = usedFields;
        else
        {
            IntegerSet fields = new IntegerSet();

            for (Cursor.Integer i: returnedFields)
                if (usedFields.contains(i.value))
                    fields.add(i.value);

            returnedFields = fields;
        }
    }

    void fillUsedFields(SearchEntry entry, Condition condition)
    {
        // Null conditions are allowed and skipped.
        if (condition != null)
            condition.fillUsedFields(entry);
    }

    /** Собрать используемые поля источника */
    void fillUsedFields(SearchEntry entry)
    {
        // Collects the fields of the given entry referenced anywhere in this search: field
        // expressions, all five conditions, the root entry tree and sorting.
        if (fields != null)
            for (SearchField field: fields.items)
                if (field.expression != null)
                    field.expression.fillUsedFields(entry);

        fillUsedFields(entry, where);
        fillUsedFields(entry, having);
        fillUsedFields(entry, relations);
        fillUsedFields(entry, hierarchyRoot);
        fillUsedFields(entry, hierarchyConnection);

        if (rootEntry != null)
            rootEntry.fillUsedFields(entry);

        if (sorting != null)
            sorting.fillUsedFields(entry);
    }

    void fillSignificantFields()
    {
        // Without a root entry nothing is filled. With one, the explicit significantFields list
        // from node tag 24 is used, and when it is absent every field of the root table counts.
        if (rootEntry != null)
        {
            rootEntry.fillSignificantFields();
            rootEntry.finishFillSignificantFields();

            if (significantFields != null)
                for (Cursor.Integer i: significantFields)
                    rootEntry.addSignificantField(i.value);
            else
            {
                TableDescriptor table = rootEntry.getTableDescriptor();
                for (FieldDescriptor field : table.getFields())
                    rootEntry.addSignificantField(field.getId());
            }
        }
    }

    void applyIneffectiveEntry(int entryId)
    {
        // Tells the where, having and hierarchy conditions that the entry is excluded; absent
        // conditions are skipped.
        if (where != null)
            where.applyIneffectiveEntry(entryId);

        if (having != null)
            having.applyIneffectiveEntry(entryId);

        if (hierarchyRoot != null)
            hierarchyRoot.applyIneffectiveEntry(entryId);

        if (hierarchyConnection != null)
            hierarchyConnection.applyIneffectiveEntry(entryId);
    }

    /**
     * Исключить неиспользуемые поля и источники
     */
    void applyIneffictiveFields()
    {
        // An empty returned set is turned into null and treated the same as null: no field
        // restriction and no pruning.
        if ((returnedFields != null) && returnedFields.empty())
        {
            returnedFields = null;
            return;
        }
        
        if (returnedFields == null)
            return;

        TableDescriptor table = rootEntry.getTableDescriptor();
        boolean needUpdateReturnedFields = false;

        // Scans first and rebuilds only when some id is not a root table field, so the usual case
        // keeps the set as it is.
        for (Cursor.Integer fieldId: returnedFields)
            if (table.getFieldDescriptor(fieldId.value) == null)
            {
                needUpdateReturnedFields = true;
                break;
            }

        if (needUpdateReturnedFields)
        {
            IntegerSet fields = returnedFields;
            returnedFields = null;

            for (Cursor.Integer fieldId: fields)
                if (table.getFieldDescriptor(fieldId.value) != null)
                {
                    if (returnedFields == null)
                        returnedFields = new IntegerSet();

                    returnedFields.add(fieldId.value);
                }
        }

        // If every id was foreign, the set ends up null and nothing is pruned.
        if (returnedFields == null)
            return;

        // From here fields must be non-null, since the loop reads fields.items.
        for (SearchField field: fields.items)
            if (field.expression != null)
            {
                // Fields mapped from another entry are always kept as returned.
                if (field.mapEntryId != 0)
                    returnedFields.add(field.id);

                // For a field that is not returned, the entries its expression reads are flagged
                // as maybe ineffective, and its expression and aggregate are dropped. The entries
                // of returned fields are marked as needed.
                if (!returnedFields.contains(field.id))
                {
                    for (FieldExpression.Item item: field.expression.items)
                        if (item.kind == FieldExpression.Kind.Field)
                        {
                            SearchEntry entry = getValidEntry(item.entryId, field.source, "номер строки ", item.lineNo);
                            entry.maybeIneffective(true);
                        }

                    field.expression = null;
                    field.function = AggregateFunction.NONE;
                }
                else
                    for (FieldExpression.Item item: field.expression.items)
                        if (item.kind == FieldExpression.Kind.Field)
                        {
                            SearchEntry entry = getValidEntry(item.entryId, field.source, "номер строки ", item.lineNo);
                            entry.setIsNotIneffective();
                        }
            }
            else if ((field.function == AggregateFunction.CountEx) && !returnedFields.contains(field.id))
                field.function = AggregateFunction.NONE;

        // The root entry then applies the flags collected on its entries.
        rootEntry.applyIneffective();
    }

    /**
     * Counter for WITH section ids; only a top-level search or a hierarchic body hands out ids
     * from its own counter.
     */
    private int lastWithId = 0;

    int nextWithId()
    {
        // Each allocation returns the next id and reserves six more. Starting at 0, the first call
        // returns 1 and leaves 7; the next returns 8.
        if ((parentSearch == null) || isHierarchicBody())
        {
            int result = ++lastWithId;
            // резерв идентификаторов под следующие секции with
            lastWithId += 6;
            return result;
        }

        // Other searches draw from the nearest parent that allocates.
        return parentSearch.nextWithId();
    }

    void incWithId()
    {
        // Unlike nextWithId, this always walks up to the top-level search, even past a hierarchic
        // body.
        if (parentSearch != null)
            parentSearch.incWithId();
        else
            ++lastWithId;
    }

    //region Доп. поля в выборке

    int lastAdditionalFieldId = 1;
    /**
     * Ids already taken by additional fields; createAdditionalFieldId claims ids through it.
     */
    IntegerSet additionalFieldIds = null;
    /**
     * Names already in use; checked, but not updated, when a name is chosen.
     */
    HashSet<String> additionalFieldNames = null;
    /**
     * Precondition for both creators: these three collections start null and must be assigned
     * before a field is requested.
     */
    ArrayList<SearchField> additionalFields = null;

    SearchField newAdditionalFieldId(String rawPrefix, int mapEntryId, int mapFieldId, DataType fieldType, int fieldSize, boolean nullable)
    {
        // Same as createAdditionalFieldId, but the new field is also appended to additionalFields,
        // which moves the starting suffix of the next name.
        SearchField field = createAdditionalFieldId(rawPrefix, mapEntryId, mapFieldId, fieldType, fieldSize, nullable);
        additionalFields.add(field);
        return field;
    }

    SearchField createAdditionalFieldId(String rawPrefix, int mapEntryId, int mapFieldId, DataType fieldType, int fieldSize, boolean nullable)
    {
        int newFieldId = 0;
        String newFieldName = null;

        // Claims the first id from lastAdditionalFieldId upward that was not yet in
        // additionalFieldIds. If every id up to Integer.MAX_VALUE - 1 is taken, the id stays 0.
        for (int i = lastAdditionalFieldId; i < Integer.MAX_VALUE; ++i)
            if (additionalFieldIds.add(i))
            {
                newFieldId = i;
                lastAdditionalFieldId = i;
                break;
            }

        // The name suffix starts at the current number of additional fields and rises past names
        // in use: prefix X with two fields and X2 taken gives X3.
        for (int i = additionalFields.size(); i < Integer.MAX_VALUE; ++i)
        {
            newFieldName = rawPrefix + i;

            if (!additionalFieldNames.contains(newFieldName))
                break;
        }

        SearchField field = new SearchField(newFieldId);
        field.mapEntryId = mapEntryId;
        field.mapFieldId = mapFieldId;
        // The proxy descriptor carries the new id and name together with the given type, size and
        // nullability.
        field.proxyField = new FieldDescriptor(newFieldId, newFieldName, fieldType, fieldSize, nullable);
        field.dataType = fieldType;

        return field;
    }

    //endregion

    //region Доп. поля фильтра данных

    ArrayList<String> dataFilterFields = null;
    /**
     * Restarted at 0 by every initialize.
     */
    int dataFilterAliasNo = 0;
    /**
     * Cleared by initialize when the data filter flag is on.
     */
    StringBuilder dataFilterOrderBy = null;
    //endregion

    //region Кэш сортируемых полей для полей хранилища
    ArrayList<FieldDescriptor> sortableFields = null;
    //endregion

    //region Объекты поиска
    /** Часовой пояс */
    final TimeZoneHost timeZoneHost;

    /**
     * All boolean options as bits; 0 means every flag is off, and therefore field expression
     * conversion is on.
     */
    private int props = 0;

    /** Хост для выполнения поиска на стороне сервера */
    final ServerSideHost ssHost;

    /** Источники поиска по идентификатору */
    final IntegerHash<SearchEntry> entries = new IntegerHash<>();

    /** Максимальный идентификатор источника */
    int lastEntryId = 0;

    /** Константы */
    final Constants constants;

    /** Параметры поиска */
    ParametersList parameters;

    /** Родительский поиск */
    Search parentSearch;

    /** Родительский поиск с учетом глубины */
    Search deepParent = null;

    /** Родительский/основной поиск с учетом глубины */
    Search deepSearch = null;

    /** Породивший источник */
    SearchEntry parentEntry;

    /** Идентификатор дескриптора поиска */
    double searchNodeId;

    /** Главный источник поиска */
    SearchEntry rootEntry;

    /** Источник связей с чужими хранилищами */
    LinksEntry linksEntry;

    /** Активные подчинения */
    IntegerHash<SubjectEntry> subjects;
    /** Активные подчинения списком для доступа по порядку */
    ArrayList<SubjectEntry> subjectList;

    /** Поиск или поиск с параметрами или хранимая процедура */
    Kind kind = Kind.Standard;

    /** Элементы union */
    ArrayList<Search> unions;

    /** Сколько записей запросить */
    int fetchLimit = 0;

    /** Возвращаемые поля записей */
    IntegerSet returnedFields;

    /** Поля, используемые поиском */
    IntegerSet significantFields;

    /** Возвращаемые поля */
    SearchFields fields;

    /** Условие поиска */
    Condition where;

    /** Пост условие */
    Condition having;

    /** Условие связи по полям */
    Condition relations;

    /** Корень иерархии */
    Condition hierarchyRoot;

    /** Условие связи в иерархии */
    Condition hierarchyConnection;

    /** Сортировка */
    SearchSorting sorting;

    /** Как сортировать NULL-значения */
    Generate.NullSortKind nullSortKind = Generate.NullSortKind.Default;

    /** Как выгружать блоб поля */
    Generate.BlobReceiving receiveBlobType = Generate.BlobReceiving.Skip;

    /** Метод исключения источников */
    Generate.EntryExclusionMethod entryExclusionMethod = Generate.EntryExclusionMethod.Default;

    /** Имя хранимой процедуры */
    String storedProcedureName = null;

    /** Параметры оптимизатора Oracle (строкой) */
    String oracleOptimizerIndexCaching = null;
    /**
     * Set by tag 2 of the optimizer sub-stream, which also raises hasOptimizer.
     */
    String oracleOptimizerIndexCostAdj = null;

    /** оптимизация запроса */
    String oracleHint = null;

    /** подсказка leading */
    IntegerSet oracleLeading = null;

    /** базовый alias таблиц */
    int baseAlias = 0;
    /**
     * Next alias after the whole alias numbering, recorded by initialize.
     */
    int maxAlias = 0;

    /** подчинение */
    int subjectFieldId = 0;

    /** модификатор поля подчинения */
    int subjectFieldModificator = 0;
    //endregion
}
