/*
 * Collects query settings through setters (table, search, sort fields, used fields, parameters,
 * constants and flags) and turns them into a tagged byte stream in getInputData. That stream goes
 * to the SQL engine together with the table, user and database ids and this object. The Method
 * value picks the engine path: NEW_WAY calls Engine.generate, while STANDARD calls
 * Engine.generateContent and wraps the bytes in SearchGeneratedSql. The hasSearch flag, switched
 * on by setSearchId or setSearchContent, decides whether parameters, used fields and the actual
 * point are written. Because input data is built at call time, settings must be made before
 * getGeneratedSql.
 */
package inform.agent.db;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.adt.collections.ArrayMap;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.sql.engine.Engine;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.format.FormatManager;
import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.QueryParameter;
import inform.agent.scripts.sql.ReturnedFields;
import inform.common.DateFunction;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Класс генератора SQL-выражения.
 */
public class SqlGenerator {

    /**
     * Each constant has an integer id (0 and 1) reachable through toInt and fromInt;
     * extractSearchGenerationMethod reads its own stream values 1 and 2, not these ids.
     */
    public enum Method {
        STANDARD(0),
        NEW_WAY(1);

        public static final Method DEFAULT = STANDARD;
        private final int typeId;

        Method(int typeId) {
            this.typeId = typeId;
        }
        public int toInt() {
            return this.typeId;
        }
        /**
         * Resolves through kindMap, which is built from the constants returned by values().
         */
        public static Method fromInt(int typeId) {
            return kindMap.get(typeId);
        }
        static final ArrayMap<Method> kindMap = new ArrayMap<>(Method.values());
    }

    /**
     * The sort list, used fields and parameters are created once here and never replaced, so
     * callers add to them in place. The null checks on ssHost appear only in the two-argument
     * getGeneratedSql and in getConstants.
     */
    public SqlGenerator(ServerSideHost ssHost, TimeZoneHost timeZoneHost) {
        this.ssHost = ssHost;
        this.timeZoneHost = timeZoneHost;
        sortFields = new ArrayList<>();
        usedFields = new ReturnedFields();
        parameters = new SearchParameters();
    }

    public TimeZoneHost getTimeZoneHost() {
        return timeZoneHost;
    }
    public ServerSideHost getServerSideHost() {
        return ssHost;
    }

    public byte[] getRuntimeContent(double tableID) throws InformException {
        return MtdEngine.getRuntimeContent(ssHost, tableID);
    }

    public double getTableId() {
        return tableId;
    }

    public void setTableId(double tableId) {
        this.tableId = tableId;
    }

    public double getSearchId() {
        return searchId;
    }

    public void setSearchId(double searchId) {
        this.searchId = searchId;
        // hasSearch only ever switches on; calling setSearchId(0) later leaves it true.
        if ((!hasSearch) && (searchId != 0)) hasSearch = true;
    }

    public double getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(double databaseId) {
        this.databaseId = databaseId;
    }

    public byte[] getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(byte[] searchContent) {
        this.searchContent = searchContent;
        // Null or zero-length content leaves hasSearch unchanged; any non-empty array turns it on
        // for good.
        if ((!hasSearch) && (searchContent != null) && (searchContent.length != 0)) hasSearch = true;
    }

    public SearchParameters getParameters() {
        return parameters;
    }

    /**
     * The new field is appended before it is configured, so the order of calls is the order in
     * which sort fields are written to the input stream.
     */
    public SortField addSortField() {
        SortField sortField = new SortField();
        sortFields.add(sortField);
        return sortField;
    }

    public ArrayList<SortField> getSortFields() {
        return sortFields;
    }

    public void addUsedField(int fieldID) {
        usedFields.add(fieldID);
    }

    public void setReturnedFields(IntegerSet fields) {
        usedFields.setFields(fields);
    }

    /**
     * The time zone given here is kept apart from the constructor's one and is used only when
     * getConstants loads this content; if it is null, ssHost is used instead.
     */
    public void setConstantsContent(byte[] constantsContent, TimeZoneHost timeZoneHost) {
        this.constantsContent = constantsContent;
        this.constantsContentTimeZone = timeZoneHost;
    }

    /**
     * The separate flag lets an assigned value of 0 be told apart from no value; getInputData
     * writes it only when tableId is non-zero and there is no search.
     */
    public void setActualPoint(double actualPoint) {
        this.actualPoint = actualPoint;
        actualPointAssigned = true;
    }

    public double getActualPoint() {
        return actualPoint;
    }

    public boolean hasActualPoint() {
        return  actualPointAssigned;
    }

    public void setBlobReceiving(int blobReceiving) {
        this.blobReceiving = blobReceiving;
    }

    public void setGenerateFileBlobs(boolean value) {
        this.generateFileBlobs = value;
    }

    public void setNestedSql() {
        nested = true;
    }

    public void setParamContent(byte[] paramContent) {
        this.paramContent = paramContent;
    }

    public void setClientSideParamContent(byte[] clientSideParamContent) {
        this.clientSideParamContent = clientSideParamContent;
    }

    public boolean isCustomExcludeOrderBy() {
        return customExcludeOrderBy;
    }

    public void setCustomExcludeOrderBy(boolean value) {
        customExcludeOrderBy = value;
    }

    public int getCustomSubjectFieldId() {
        return customSubjectFieldId;
    }

    public void setCustomSubjectFieldId(int customSubjectFieldId) {
        this.customSubjectFieldId = customSubjectFieldId;
    }

    /**
     * The default of -1 means the limit is not written; any other value, 0 included, is written as
     * tag 23.
     */
    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    public int getNullSortKind() {
        return nullSortKind;
    }

    public void setNullSortKind(int nullSortKind) {
        this.nullSortKind = nullSortKind;
    }

    /**
     * STANDARD path with input data supplied by the caller; unlike the two-argument overload, this
     * one reads the user id from ssHost directly.
     */
    private GeneratedSql getGeneratedSql(int dbTypeName, byte[] inputData) throws IOException, TaggedReaderException {
        return new SearchGeneratedSql(generateSql(tableId, ssHost.getUserID(), databaseId, dbTypeName, this, inputData));
    }

    /**
     * The input data is built from the current state on each call, so later setter calls affect
     * only later calls. Without a host, the user id passed on is 0.
     */
    public GeneratedSql getGeneratedSql(Method method, int dbTypeName) throws IOException, TaggedReaderException {
        GeneratedSql result;
        double userId = ssHost == null ? 0 : ssHost.getUserID();
        switch (method) {
            case NEW_WAY:
                result = Engine.generate(tableId, userId, databaseId, dbTypeName, this, getInputData());
                break;
            case STANDARD:
            default:
                result = new SearchGeneratedSql(generateSql(tableId, userId, databaseId, dbTypeName, this, getInputData()));
                break;
        }
        return result;
    }

    /**
     * Uses the caller's inputData as given; getInputData is not called, so none of this object's
     * settings are serialized on this path.
     */
    public GeneratedSql getGeneratedSql(Method method, int dbTypeName, byte[] inputData) throws IOException, TaggedReaderException {
        GeneratedSql result;
        switch (method) {
            case NEW_WAY:
                result = Engine.generate(tableId, ssHost.getUserID(), databaseId, dbTypeName, this, inputData);
                break;
            case STANDARD:
            default:
                result = getGeneratedSql(dbTypeName, inputData);
                break;
        }
        return result;
    }

    /**
     * Reads tags in order and decides on the first tag 27 found: a value of 1 gives STANDARD, 2
     * gives NEW_WAY and anything else gives DEFAULT. For example, a stream with tag 27 = 5 yields
     * STANDARD, and a stream with no tag 27 also yields DEFAULT.
     */
    public static Method extractSearchGenerationMethod(byte[] inputData) throws IOException {
        TaggedReader reader = new TaggedReader(inputData);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 27: {
                    switch (reader.getInt()) {
                        case 1: return Method.STANDARD;
                        case 2: return Method.NEW_WAY;
                        default: return Method.DEFAULT;
                    }
                }
            }
        }
        return Method.DEFAULT;
    }

    /**
     * @return ноль, если не найдено, иначе - идентификатор узла корневой таблицы
     */
    public static double extractRootTabled(byte[] inputData) throws IOException {
        // Returns the node id of the first tag 1 and stops there, so any later tag 1 entries are
        // ignored.
        TaggedReader reader = new TaggedReader(inputData);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 1: {
                    return reader.getNodeID();
                }
            }
        }
        return 0;
    }

    /**
     * Формирование SQL-выражения.
     *
     * @param tableDbId Идентификатор главной таблицы запроса.
     * @param userId Идентификатор пользователя.
     */
    private static byte[] generateSql(double tableDbId, double userId, double databaseId, int dbTypeName, SqlGenerator thisObject, byte[] inputData) throws IOException {
        try {
            // Any Throwable, errors included, is caught, so the STANDARD path hands back an
            // encoded error message instead of throwing.
            return new Engine().generateContent(tableDbId, userId, databaseId, dbTypeName, thisObject, inputData);
        } catch (Throwable e) {
            // tag 1: the error, tag 12: its detailing
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(result);
            out.putAnsi(1, String.valueOf(InformException.getExceptionMessage(e)));
            out.putAnsi(12, Core.getExceptionDetails(e));
            out.flush();
            return result.toByteArray();
        }
    }

    /**
     * Преобразование поиска в запрос не поддерживается: ответ - ошибка (тег 1).
     */
    public static byte[] transformToQuery(double tabledId) throws IOException {
        // The table id argument is not read; the reply is always the same tag 1 message.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        out.putAnsi(1, "Преобразование поиска в запрос не поддерживается");
        out.flush();
        return result.toByteArray();
    }

    /**
     * SQL-литерал числа: разделитель '.', без экспоненты.
     */
    public static String doubleToString(double value) {
        // BigDecimal.valueOf goes through the shortest decimal form of the double. For example,
        // 100.0 becomes 1E+2 after stripping zeros and is printed as "100"; 1.50 becomes "1.5".
        // NaN and infinities make BigDecimal throw NumberFormatException.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    private double databaseId = 0;
    /**
     * Zero means that no table is set: getInputData then omits tag 5 and never writes the actual
     * point.
     */
    private double tableId;
    private double searchId;
    private byte[] searchContent;
    private final ArrayList<SortField> sortFields;
    private final ReturnedFields usedFields;
    private byte[] constantsContent;
    private TimeZoneHost constantsContentTimeZone = null;
    private double actualPoint;
    private boolean actualPointAssigned;

    /**
     * Является ли запрос результатом запроса-поиска.
     */
    private boolean hasSearch;
    private boolean nested;
    /**
     * Written only as an empty tag 30 when true.
     */
    private boolean inlineParams = false;
    /**
     * Written only as an empty tag 34 when true.
     */
    private boolean debugMode = false;

    private final SearchParameters parameters;

    /**
     * Содержимое параметров поиска.
     */
    private byte[] paramContent = null;

    /**
     * Содержимое параметров, полученное на стороне клиента.
     */
    private byte[] clientSideParamContent = null;
    /**
     * Zero means not written; other values go out as int32 tag 39.
     */
    private int blobReceiving = 0;
    private boolean generateFileBlobs;
    private ExpressionFilterQuery expressionFilterQuery = null;
    private String expressionFilter = null;
    private int fetchLimit = -1;
    private int nullSortKind = 0;
    private final ServerSideHost ssHost;
    private final TimeZoneHost timeZoneHost;

    public String getExpressionFilter() {
        return expressionFilter;
    }

    public ExpressionFilterQuery getExpressionFilterQuery() {
        return expressionFilterQuery;
    }

    /**
     * The query object drives the JNI_ accessors below, while the sub-expression string is only
     * stored and returned.
     */
    public void setExpressionFilter(ExpressionFilterQuery expressionFilter, String filterSubExpression) {
        this.expressionFilterQuery = expressionFilter;
        this.expressionFilter = filterSubExpression;
    }

    /**
     * Метод для подключаемого SQL-генератора
     *
     * @return Возвращает количество параметров в вычисляемом выражении измерения
     */
    public int JNI_ExpressionFilterParametersCount() {
        // Gives 0 both when no filter is set and when the filter has no parameter list, so callers
        // can loop from 0 to the count without a null check of their own.
        if (expressionFilterQuery == null) {
            return 0;
        }
        if (expressionFilterQuery.getSqlParameters() == null) {
            return 0;
        }
        return expressionFilterQuery.getSqlParameters().items().size();
    }

    /**
     * Метод для подключаемого SQL-генератора
     *
     * @param index - номер параметра
     * @return Возвращает параметр вычисляемого выражения измерения
     */
    public QueryParameter JNI_ExpressionFilterGetParameter(int index) {
        // The index must be between 0 and JNI_ExpressionFilterParametersCount() - 1, and a filter
        // with a parameter list must be set.
        return expressionFilterQuery.getSqlParameters().items().get(index);
    }

    /**
     * Метод для подключаемого SQL-генератора
     *
     * @return Возвращает количество полей, проверяемых на Null при использовании выражения - измерения
     */
    public int JNI_RequiredFilterFieldCount() {
        if (expressionFilterQuery == null) {
            return 0;
        }
        return expressionFilterQuery.requiredFilterFieldCount();
    }

    /**
     * Метод для подключаемого SQL-генератора
     * Возвращает идентификатор поля в i-ом позиции в списке полей проверяемых на Null при использовании выражения - измерения
     *
     * @param index номер поля в списке полей
     * @return Возвращает идентификатор поля в i-ом позиции в списке полей проверяемых на Null при использовании выражения - измерения
     */
    public int JNI_RequiredFilterField(int index) {
        // Without a filter this gives 0 for any index.
        if (expressionFilterQuery == null) {
            return 0;
        }
        return expressionFilterQuery.requiredFilterField(index);
    }

    /**
     * Метод для подключаемого SQL-генератора
     *
     * @return SQL запрос к таблице измерений, используемых в текущем фильтре - измерении
     */
    public String JNI_ExpressionFilterGetDirectoriesSQL() {
        // Every Throwable is caught here, including the NullPointerException when no filter is
        // set. It is logged, and an empty string is returned.
        try {
            return expressionFilterQuery.getDirectorySQL();
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
        }
        return "";
    }

    /**
     * @return номера полей, использованных при выполнении запроса.
     */
    public ReturnedFields getReturnedFields() {
        return usedFields;
    }
    /**
     * Сохраняет используемые поля в поток.
     *
     * @param writer выходной поток
     * @throws IOException Ошибка записи.
     */
    private void storeUsedFields(TaggedWriter writer) throws IOException {
        // Used fields are written only for search requests; with no fields or no search, nothing
        // is added to the stream.
        if (usedFields.empty() || !hasSearch) {
            return;
        }

        // Each field id goes into a nested stream as its own int32 tag 1, and that whole stream is
        // embedded as raw tag 29.
        ByteArrayOutputStream itemsList;
        itemsList = new ByteArrayOutputStream();

        TaggedWriter itemsListWriter = new TaggedWriter(itemsList);
        for (Cursor.Integer item : usedFields) {
            itemsListWriter.putInt32(1, item.value);
        }
        itemsListWriter.flush();
        writer.putRaw(29, itemsList);
    }
    private boolean customExcludeOrderBy = false;
    private int customSubjectFieldId = 0;
    /**
     * Returns null when neither option is set. Otherwise it returns a nested stream with an empty
     * tag 2 for excluding ORDER BY and/or an int32 tag 3 with the subject field id, which
     * getInputData embeds under tag 35.
     */
    private ByteArrayOutputStream getCustomization() throws IOException {
        if (!customExcludeOrderBy && (customSubjectFieldId == 0))
               return null;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);

        if (customExcludeOrderBy) {
            writer.putEmpty(2);
        }

        if (customSubjectFieldId != 0) {
            writer.putInt32(3, customSubjectFieldId);
        }
        writer.flush();
        if (os.size() == 0) {
            return null;
        }
        return os;
    }

    /**
     * Формирует данные для фабрики запросов.
     *
     * @return входные данные
     * @throws IOException Ошибка выходного потока.
     */
    private byte[] getInputData() throws IOException {
        // Tags are written in a fixed order, and each optional one appears only when its value
        // differs from the default. Sort fields write themselves in list order.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        if (tableId != 0) {
            writer.putDouble(5, tableId);
        }
        if (inlineParams) {
            writer.putEmpty(30);
        }
        if (debugMode) {
            writer.putEmpty(34);
        }
        if (relation != null) {
            writer.putRaw(22, relation);
        }
        if (searchId != 0) {
            writer.putDouble(31, searchId);
        }
        if ((searchContent != null) && (searchContent.length != 0)) {
            writer.putRaw(14, searchContent);
        }
        for (SortField sortField : sortFields) {
            sortField.storeAs(writer);
        }

        // The else branches belong to the inner if, so all three choices depend on hasSearch. Raw
        // paramContent (tag 15) wins over clientSideParamContent (tag 26), and SearchParameters is
        // serialized only when both are null.
        if (hasSearch) if (paramContent != null) {
            writer.putRaw(15, paramContent);
        } else if (clientSideParamContent != null) {
            writer.putRaw(26, clientSideParamContent);
        } else {
            parameters.storeAs(writer);
        }

        storeUsedFields(writer);

        if ((constantsContent != null) && (constantsContent.length != 0)) {
            writer.putRaw(32, constantsContent);
        }

        // The actual point and a search are mutually exclusive in the output: once hasSearch is
        // on, tag 33 is dropped even if a point was assigned.
        if (actualPointAssigned && (tableId != 0) && !hasSearch) {
            writer.putDouble(33, actualPoint);
        }

        if (blobReceiving != 0) {
            writer.putInt32(39, blobReceiving);
        }

        if (generateFileBlobs) {
            writer.putEmpty(49);
        }

        if (nested) {
            writer.putEmpty(40);
        }

        if (fetchLimit != -1) {
            writer.putInt32(23, fetchLimit);
        }
        ByteArrayOutputStream custom = getCustomization();
        // getCustomization already returns null for an empty stream, so the size check is a second
        // guard before embedding tag 35.
        if ((custom != null) && (custom.size() > 0)) {
            writer.putRaw(35, custom);
        }

        if (nullSortKind != 0) {
            writer.putInt32(50, nullSortKind);
        }
        writer.flush();

        return os.toByteArray();
    }

    public void setInlineParams(boolean inlineParams) {
        this.inlineParams = inlineParams;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Вычисляет значение функции даты.
     */
    public static double calcDateFunction(int functionId) {
        // Zero and sfNone both give 0 instead of a date; other ids give whatever getDate of the
        // matching DateFunction returns.
        if (functionId == 0) return 0;
        DateFunction df = DateFunction.fromID(functionId);
        if (df == DateFunction.sfNone) return 0;
        return df.getDate();
    }

    public Constants getConstants() {
        // Built lazily and cached. The host's constants are used first when ssHost is a
        // ScriptableHost; otherwise a new Constants is made for the user id (0 without a host) and
        // filled from constantsContent. A load failure is only logged, and the instance is still
        // cached, so setConstantsContent after the first call has no effect.
        if (constants == null) {
            if ((ssHost != null) && (ssHost instanceof ScriptableHost)) {
                ScriptableHost sHost = (ScriptableHost) ssHost;
                constants = sHost.getConstants();
            }
            if (constants == null) {
                double userId = 0;
                if (ssHost != null) {
                    userId = ssHost.getUserID();
                }
                constants = new Constants(userId);
                if (constantsContent != null) {
                    try {
                        constants.load(constantsContent, constantsContentTimeZone != null ? constantsContentTimeZone : ssHost);
                    } catch (IOException | TaggedReaderException ex) {
                        Core.logger.error(null, ex);
                    }
                }
            }
        }
        return constants;
    }

    /**
     * Both conversions use the constructor's timeZoneHost, not the time zone given with the
     * constants content.
     */
    public double toServerTimeByFormat(double value, int form) {
        return FormatManager.toServerTime(value, form, timeZoneHost);
    }

    public double toServerTime(double value) {
        return DateTime.toServerTime(value, timeZoneHost);
    }

    public void setConstants(Constants constants) {
        this.constants = constants;
    }

    private Constants constants = null;
    private byte[] relation = null;

    /**
     * Stored as given and written as raw tag 22 whenever it is not null.
     */
    public void setRelation(byte[] relation) {
        this.relation = relation;
    }
}
