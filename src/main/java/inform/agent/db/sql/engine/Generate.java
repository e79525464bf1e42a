/*
 * Builds the pieces of SQL text for the search engine: the select list, the FROM clause with its
 * joins, ORDER BY and GROUP BY, field modifier wrappers and bind parameters. Text and bind values
 * travel together in Section objects, and the parameter list must stay in the same order as the
 * '?' marks in the text. generateFields runs before the later steps and sets each SearchField's
 * generated and ignored flags and its position, which needGroupBy, generateGroupBy and
 * generateAdvancedOrderBy read afterwards. generateFrom walks the entry tree from the root and
 * marks each entry selected as it is written, so no table is added twice. The order-by helpers
 * collect extra select items and order terms in an OrderBy holder and follow the search's
 * null-sort setting, using either native nulls first/last or a leading case term.
 */
package inform.agent.db.sql.engine;

import inform.adt.Strings;
import inform.adt.collections.ArrayMap;
import inform.adt.collections.IntegerSet;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Набор вспомогательных функций составления SQL-инструкций
 */
public class Generate {
    public final static int ORACLE_HINT_JOIN_TYPE_NL = 1;
    public final static int ORACLE_HINT_JOIN_TYPE_HASH = 2;
    public final static int ORACLE_HINT_JOIN_TYPE_MERGE = 3;

    /**
     * True only when the modifier is inside DATE_MOD_FUNCTION and maps to a function index of 0 or
     * more. For example, modifier 1 maps to 0 and is accepted, modifier 4 maps to -1 and is
     * rejected, and negative values or values of 7 and above fail the bounds check.
     */
    static boolean isSqlDateModificator(int modificator) {
        return (0 <= modificator)
                && (modificator < Generate.DATE_MOD_FUNCTION.length)
                && (Generate.DATE_MOD_FUNCTION[modificator] >= 0);
    }

    /**
     * Only the day, month and year modifiers count here. Month-year, day-month-year, quarter-year
     * and unknown values all return false.
     */
    static boolean isDateExtractModificator(int modificator) {
        switch (modificator) {
            case Generate.DATE_MOD_DAY:
            case Generate.DATE_MOD_MONTH:
            case Generate.DATE_MOD_YEAR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes the opening half of a wrapper around a field expression and must be paired with
     * fieldModificatorSuffix using the same type and modifier, so that an opened upper( or
     * function call is closed. Types other than STRING and DATE_TIME, and modifiers that do not
     * match, write nothing.
     */
    static void fieldModificatorPrefix(DatabaseCaps caps, DataType dataType, int modificator, StringBuilder sql) {
        switch (dataType) {
            case STRING:
                if (modificator == Generate.STR_MOD_INSENSITIVE) {
                    sql.append("upper(");
                }
                break;
            case DATE_TIME:
                int function_type;

                // The bounds check guards the table lookup, so an out-of-range modifier gives -1
                // and no function is written. For example, modifier 5 yields function index 6,
                // which is then handed to caps.
                function_type = ((0 <= modificator) && (modificator < Generate.DATE_MOD_COUNT) ? Generate.DATE_MOD_FUNCTION[modificator] : -1);
                if (function_type >= 0) {
                    sql.append(caps.function(function_type));
                }
                break;
        }
    }

    /**
     * Uses the same check and table lookup as the prefix, so both halves are written or neither
     * is. For a case-insensitive string the result reads upper(alias).
     */
    static void fieldModificatorSuffix(DatabaseCaps caps, DataType dataType, int modificator, StringBuilder sql) {
        switch (dataType) {
            case STRING:
                if (modificator == Generate.STR_MOD_INSENSITIVE) {
                    sql.append(')');
                }
                break;
            case DATE_TIME:
                int function_type;

                function_type = ((0 <= modificator) && (modificator < Generate.DATE_MOD_COUNT) ? Generate.DATE_MOD_FUNCTION[modificator] : -1);
                if (function_type >= 0) {
                    sql.append(caps.functionSuffix(function_type));
                }
                break;
        }
    }

    /**
     * Looks up the field descriptor, then writes prefix, alias and suffix around it. The modifier
     * is interpreted by the field's own type from the descriptor; source, line and lineNo are used
     * only in that lookup.
     */
    static void fieldWithModificator(DatabaseCaps caps, SearchEntry entry, int fieldId, int modificator, StringBuilder sql, String source, String line, int lineNo) {
        FieldDescriptor field = entry.getValidFieldDescriptor(fieldId, source, line, lineNo);

        Generate.fieldModificatorPrefix(caps, field.getType(), modificator, sql);
        entry.generateFieldAlias(field, sql);
        Generate.fieldModificatorSuffix(caps, field.getType(), modificator, sql);
    }

    /**
     * Appends the parameter's values as a list that starts with a space and then uses commas, so
     * three values give " a,b,c" and no values append nothing. Depending on search.inlineParams(),
     * values are written either as SQL literals or as '?' marks with bind parameters.
     */
    static void parameterValues(Search search, DatabaseCaps caps, Section section, DataType dataType, Parameter parameter) {
        String stringValue;
        Object v;
        char sep;

        sep = ' ';
        // In inline mode caps turns each value into literal text. The conversion is chosen by the
        // parameter's own type mapped to a SQL type, not by the dataType argument, and no bind
        // values are added.
        if (search.inlineParams()) {
            for (int v_i = 0, v_n = parameter.getValueCount(); v_i < v_n; ++v_i) {
                v = parameter.valueByIndex(v_i);
                section.sql.append(sep);

                stringValue = "";
                if (v == null) {
                    // A null value becomes the keyword null, whatever the type.
                    stringValue = "null";
                } else {
                    switch (parameter.getDataType().toSqlDataType()) {
                        case BOOLEAN:
                            stringValue = caps.c_bool2sql(ValueCaster.toBoolean(v));
                            break;
                        case INTEGER:
                            stringValue = caps.c_number2sql(ValueCaster.toInt(v));
                            break;
                        case DOUBLE:
                            stringValue = caps.c_float2sql(ValueCaster.toDouble(v));
                            break;
                        case STRING:
                        case UNICODE:
                            stringValue = caps.c_string2sql(ValueCaster.toString(v));
                            break;
                        case DATE_TIME:
                            // Date-time values are cast to double before caps formats them.
                            stringValue = caps.c_dateTime2sql(ValueCaster.toDouble(v));
                            break;
                        default:
                            assert (false);
                    }
                }

                section.sql.append(stringValue);
                sep = ',';
            }
        } else {
            // In placeholder mode each value writes one '?' and adds exactly one bind parameter,
            // in the same order, so that marks and values stay aligned. Here the dataType argument
            // chooses the conversion.
            for (int v_i = 0, v_n = parameter.getValueCount(); v_i < v_n; ++v_i) {
                v = parameter.valueByIndex(v_i);
                section.sql.append(sep).append('?');
                sep = ',';

                if (v == null) {
                    // Even a null value gets a typed parameter, built from the SQL type of
                    // dataType.
                    section.addNullParam(dataType);
                } else {
                    switch (dataType) {
                        case STRING:
                        case BIG_NUMBER:
                            // Big numbers are bound as strings.
                            section.addStringParam(ValueCaster.toString(v));
                            break;
                        case DATE_TIME:
                            section.addDateTimeParam(ValueCaster.toDouble(v));
                            break;
                        case INTEGER:
                            section.addIntegerParam(ValueCaster.toInt(v));
                            break;
                        case BOOLEAN:
                            section.addBooleanParam(ValueCaster.toBoolean(v));
                            break;
                        // Primary keys, floats, intervals, directory and tree-node values are all
                        // bound as doubles.
                        case PRIMARY_KEY:
                        case FLOAT:
                        case INTERVAL:
                        case DIRECTORY:
                        case METATREE_NODE:
                            section.addDoubleParam(ValueCaster.toDouble(v));
                            break;
                        case UNICODE:
                            section.addUnicodeParam(ValueCaster.toString(v));
                            break;
                        default:
                            // Any other type stops generation with a Search exception.
                            throw new inform.agent.db.sql.engine.Search.Exception(search, "Неизвестный тип параметра");
                    }
                }
            }
        }
    }

    /**
     * Only SYSTEM_FIELD_LEVEL is known; any other id writes a marker text instead of failing. With
     * ANSI hierarchic syntax the level comes from the root entry's system alias, but only inside
     * the hierarchic condition section; if the root writes nothing, or the call comes from another
     * section, the constant 1 is used. Without that syntax the keyword level is written.
     */
    static void systemField(Search search, Engine engine, int fieldId, Section section) {
        if (fieldId == Generate.SYSTEM_FIELD_LEVEL) {
            if (engine.caps.isAnsiHierarchicSyntax()) {
                if (search.isHierarchicConditionSection()) {
                    if (!search.rootEntry.generateSystemFieldAlias(search, engine, fieldId, section)) {
                        section.sql.append('1');
                    }
                } else {
                    section.sql.append('1');
                }
            } else {
                section.sql.append("level");
            }
        } else {
            section.sql.append("__UNKNOWN_SYS_FIELD__");
        }
    }

    /**
     * Sets where nulls are placed in sorting. Default keeps the database's own order, while First
     * and Last are applied in processStandardOrderByField and generateAdvancedOrderBy. The codes 0
     * to 2 convert both ways through toInt and fromInt.
     */
    enum NullSortKind {

        Default(0), First(1), Last(2);

        private final int typeId;

        static final ArrayMap<NullSortKind> kindMap;

        static {
            // The table is built once from values(), in declaration order, and fromInt reads it.
            kindMap = new ArrayMap<>(values());
        }

        NullSortKind(int value) {
            this.typeId = value;
        }

        public int toInt() {
            return typeId;
        }

        public static NullSortKind fromInt(int typeId) {
            return Generate.NullSortKind.kindMap.get(typeId);
        }
    }

    /**
     * A three-way setting with codes 0 to 2: skip, length or content. It converts to and from int
     * in the same way as NullSortKind.
     */
    enum BlobReceiving {

        Skip(0), Length(1), Content(2);

        private final int typeId;

        static final ArrayMap<BlobReceiving> kindMap;

        static {
            kindMap = new ArrayMap<>(values());
        }

        BlobReceiving(int value) {
            this.typeId = value;
        }

        public int toInt() {
            return typeId;
        }

        public static BlobReceiving fromInt(int typeId) {
            return Generate.BlobReceiving.kindMap.get(typeId);
        }
    }

    /**
     * Методы исключения записей из поиска
     */
    enum EntryExclusionMethod {

        /**
         * Метод не указан
         */
        Default(0),
        /**
         * Исключение вместе с родителем
         */
        WithParent(1);

        /**
         * This is the integer code returned by toInt; fromInt looks it up again through kindMap.
         */
        private final int typeId;

        static final ArrayMap<EntryExclusionMethod> kindMap;

        static {
            kindMap = new ArrayMap<>(values());
        }

        EntryExclusionMethod(int value) {
            this.typeId = value;
        }

        public int toInt() {
            return typeId;
        }

        public static EntryExclusionMethod fromInt(int typeId) {
            return Generate.EntryExclusionMethod.kindMap.get(typeId);
        }
    }

    /**
     * A fragment of SQL text together with its bind parameters. The rule it keeps is that
     * sqlParameters follow the order of the '?' marks in sql. extra stays null until
     * generateAdvancedOrderBy adds order expressions for sort fields from non-root tables.
     */
    public static class Section {

        StringBuilder sql;
        final SqlParameterList sqlParameters;

        StringBuilder extra;

        public Section() {
            this.sql = new StringBuilder();
            this.sqlParameters = new SqlParameterList();
            this.extra = null;
        }

        /**
         * Emptiness is judged by the text alone, so a section that has parameters but no text
         * counts as empty.
         */
        boolean isEmpty() {
            return (sql.length() == 0);
        }

        /**
         * Each add method appends one SqlParameter at the end. Callers must call them in the same
         * order they write the '?' marks.
         */
        void addNullParam(DataType dataType) {
            sqlParameters.addParameter(new SqlParameter().setNull(dataType.toSqlDataType()));
        }

        void addBooleanParam(boolean value) {
            sqlParameters.addParameter(new SqlParameter().setBoolean(value));
        }

        void addIntegerParam(int value) {
            sqlParameters.addParameter(new SqlParameter().setInteger(value));
        }

        void addDoubleParam(double value) {
            sqlParameters.addParameter(new SqlParameter().setDouble(value));
        }

        void addDateTimeParam(double value) {
            sqlParameters.addParameter(new SqlParameter().setDateTime(value));
        }

        void addStringParam(final String value) {
            sqlParameters.addParameter(new SqlParameter().setString(value));
        }

        void addUnicodeParam(final String value) {
            sqlParameters.addParameter(new SqlParameter().setUnicode(value));
        }

        void addParameters(SqlParameterList parameters) {
            sqlParameters.addParameters(parameters);
        }

        /**
         * Appends with no separator.
         */
        void append(Section section) {
            append(null, section);
        }

        /**
         * Merges another section's text and its parameters. A null section, or one with empty
         * text, is skipped entirely, parameters included, and the separator is written only when
         * something follows it. For example, "a" appended with (" and ", "b") gives "a and b". The
         * other section's extra is not copied.
         */
        void append(final String separator, Section section) {
            if ((section == null) || (section.sql.length() == 0)) {
                return;
            }
            if (!Strings.isVoid(separator)) {
                sql.append(separator);
            }
            sql.append(section.sql);
            addParameters(section.sqlParameters);
        }
    }

    /**
     * Типы полей внешних ключей
     */
    public final static int[] LINK_ENTRY_ID = {
        0, -1001, -1002,
        -1001, -1002
    };

    /**
     * Модификаторы полей типа дата
     */
    public final static int DATE_MOD_DAY = 1;
    public final static int DATE_MOD_MONTH = 2;
    public final static int DATE_MOD_YEAR = 3;
    public final static int DATE_MOD_M_Y = 4;
    public final static int DATE_MOD_D_M_Y = 5;
    public final static int DATE_MOD_Q_Y = 6;

    /**
     * Количество модификаторов дат
     */
    public final static int DATE_MOD_COUNT = 7;

    /**
     * Indexed by date modifier from 0 to 6, so its length equals DATE_MOD_COUNT. Each entry is a
     * function index passed to caps.function and caps.functionSuffix, and -1 means no function.
     * For example, DATE_MOD_MONTH (2) gives 1.
     */
    public final static int[] DATE_MOD_FUNCTION = {
                        -1,
                        0,
            1,
            2,
                        -1,
            6,
                        -1
    };

    /**
     * The only string modifier; it makes fieldModificatorPrefix and fieldModificatorSuffix wrap
     * the field in upper(...).
     */
    public final static int STR_MOD_INSENSITIVE = 1;

    /**
     * Модификаторы полей типа Logic
     */
    /**
     * По умолчанию
     */
    public final static int BOOL_MOD_DEFAULT = 0;
    /**
     * 2 раскрытия: 'Да'/'Нет'
     */
    public final static int BOOL_MOD_2DIGIT = 1;
    /**
     * 3 раскрытия: 'Да'/'Нет'/'(Не определено)'
     */
    public final static int BOOL_MOD_3DIGIT = 2;

    /**
     * Collects the parts of an ORDER BY. fields holds extra select items separated by commas,
     * orderBy holds the order terms, and fieldIds holds the ids of root-table fields added to
     * fields; each starts as null and is created on first use. When processOrderBy is false, only
     * the select items are produced and no order terms.
     */
    static class OrderBy {

        public StringBuilder fields;
        public StringBuilder orderBy;
        public IntegerSet fieldIds;
        public boolean processOrderBy;

        OrderBy() {
            this.fields = null;
            this.orderBy = null;
            this.fieldIds = null;
            this.processOrderBy = true;
        }
    }

    /**
     * Appends one order term for orderField, with a comma before it when terms already exist. If
     * the database supports null placement, a nulls first/last suffix is added and flipped for
     * descending order. For example, First with a descending field gives "x desc  nulls last ".
     * Without that support, a case term is written first.
     */
    static void processStandardOrderByField(Search search, DatabaseCaps caps, OrderBy sqls, SearchSorting.Field sf, CharSequence orderField) {
        String suffix;

        if (sqls.orderBy == null) {
            sqls.orderBy = new StringBuilder();
        } else {
            sqls.orderBy.append(',');
        }

        suffix = "";
        if (search.nullSortKind != NullSortKind.Default) {
            if (caps.isNullSortSupport()) {
                /* Для обратной сортировки положение NULL меняется на обратное. */
                NullSortKind nsk = search.nullSortKind;
                if (!sf.ascending) {
                    switch (nsk) {
                        case First:
                            nsk = NullSortKind.Last;
                            break;
                        case Last:
                            nsk = NullSortKind.First;
                            break;
                    }
                }
                switch (nsk) {
                    case First:
                        suffix = " nulls first ";
                        break;
                    case Last:
                        suffix = " nulls last ";
                        break;
                }
            } else {
                // The case term ranks null as 0 and other values as 1 for First, the reverse for
                // Last, and takes the field's own direction. With ascending First, null rows come
                // first; with descending they go to the other end, which matches the flip in the
                // native branch.
                switch (search.nullSortKind) {
                    case First:
                        sqls.orderBy.append("case when ").append(orderField).append(" is null").append(" then ").append('0').append(" else ").append('1').append(" end");
                        break;
                    case Last:
                        sqls.orderBy.append("case when ").append(orderField).append(" is null").append(" then ").append('1').append(" else ").append('0').append(" end");
                        break;
                }
                sqls.orderBy.append(sf.ascending ? " asc " : " desc ").append(',');
            }
        }
        sqls.orderBy.append(orderField).append(sf.ascending ? " asc " : " desc ").append(suffix);
    }

    /**
     * Adds one sort field to sqls. It returns the order expression text only when generated and
     * processOrderBy are both true; otherwise it returns null. The entry's usage is counted before
     * anything else. A field with periodic storage, in an entry that excludes periodic data, adds
     * nothing and returns null.
     */
    static String generateStandardOrderByField(Search search, DatabaseCaps caps, OrderBy sqls, SearchSorting.Field sf, int index, boolean generated) {
        FieldDescriptor field;
        String fieldName;

        sf.entry.addUsage();
        field = sf.entry.getValidFieldDescriptor(sf.fieldId,
                "сортировке", "элемент сортировки", index);

        if (field.hasPeriodicStorage() && sf.entry.excludePeriodicData()) {
            return null;
        }

        /* Сначала генерируем само поле и набор полей (при необходимости) */
        StringBuilder orderField;
        StringBuilder fieldNameBuilder;

        // orderField is built only when order terms are wanted, and every later append to it
        // checks for null.
        orderField = sqls.processOrderBy ? new StringBuilder() : null;

        // A right-padded field is selected as lpad(alias, size) under a temp field name, and
        // sorting uses that temp name, so the order follows the padded value. While sortableFields
        // is being collected, the field is added to it.
        if (field.isRightPadded()) {
            if (sqls.fields == null) {
                sqls.fields = new StringBuilder();
            } else {
                sqls.fields.append(',');
            }

            fieldNameBuilder = new StringBuilder();
            sf.entry.generateFieldAlias(field, fieldNameBuilder);
            fieldName = fieldNameBuilder.toString();

            caps.lpad(sqls.fields, fieldName, field.getSize());
            sqls.fields.append(" as ");
            sf.entry.generateTempField(field, sqls.fields);

            if (orderField != null) {
                sf.entry.generateTempField(field, orderField);
            }

            if (search.sortableFields != null) {
                search.sortableFields.add(field);
            }
        } else {
            // For a root-table field, sorting uses the alias directly. The alias is also added to
            // the select items unless the id is -1.
            if (sf.entry.parentEntry == null) {
                if (field.getId() != -1) {
                    if (sqls.fields == null) {
                        sqls.fields = new StringBuilder();
                    } else {
                        sqls.fields.append(',');
                    }
                    sf.entry.generateFieldAlias(field, sqls.fields);
                }
                if (orderField != null) {
                    sf.entry.generateFieldAlias(field, orderField);
                }
            } else {
                // For a non-root field with generated set, only the order expression is built from
                // the alias. Otherwise the alias is selected under a temp field name and sorting
                // uses that name.
                if (generated) {
                    if (orderField != null) {
                        sf.entry.generateFieldAlias(field, orderField);
                    }
                } else {
                    if (sqls.fields == null) {
                        sqls.fields = new StringBuilder();
                    } else {
                        sqls.fields.append(',');
                    }

                    sf.entry.generateFieldAlias(field, sqls.fields);
                    sqls.fields.append(" as ");
                    sf.entry.generateTempField(field, sqls.fields);

                    if (orderField != null) {
                        sf.entry.generateTempField(field, orderField);
                    }
                }
            }
        }

        /* Поля корневой таблицы добавляем в список полей для загрузки в
         * составе DataSet */
        if ((sf.entry.parentEntry == null) && (field.getId() != -1)) {
            // Only root-table fields with an id other than -1, and only when generated is false,
            // go into fieldIds.
            if (!generated) {
                if (sqls.fieldIds == null) {
                    sqls.fieldIds = new inform.adt.collections.IntegerSet();
                }
                sqls.fieldIds.add(field.getId());
            }
        }

        if (sqls.processOrderBy) {
            processStandardOrderByField(search, caps, sqls, sf, orderField);
            // When generated is true, orderField is not null here, because processOrderBy was
            // checked first.
            return (generated) ? orderField.toString() : null;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no sorting, when the search skips or excludes ORDER BY, or when
     * no field produced a term, for example when every sort field was dropped for periodic
     * storage. index counts sort fields from 1.
     */
    static OrderBy generateStandardOrderBy(Search search, DatabaseCaps caps) {
        int index;
        if ((search.sorting == null) || (search.sorting.isEmpty())) {
            return null;
        }

        if (search.skipOrderBy() || search.excludeOrderBy()) {
            return null;
        }

        OrderBy sqls = new OrderBy();

        index = 0;
        for (SearchSorting.Field sf : search.sorting.fields()) {
            ++index;
            generateStandardOrderByField(search, caps, sqls, sf, index, false);
        }

        if (sqls.orderBy != null) {
            return sqls;
        } else {
            return null;
        }
    }

    /**
     * Each sort field is selected under a new alias TMPSRT<n>, and its order term refers to
     * filter.<alias>. The counter search.dataFilterAliasNo carries over between calls, so with the
     * counter at 2, two fields get TMPSRT3 and TMPSRT4. Right-padded fields are wrapped in lpad
     * before the alias.
     */
    static OrderBy generateStandardDataFilterOrderBy(Search search, DatabaseCaps caps) {
        String fieldName;
        String alias1;
        FieldDescriptor field;
        StringBuilder fieldNameBuilder;

        if ((search.sorting == null) || (search.sorting.isEmpty())) {
            return null;
        }
        if (search.skipOrderBy() || search.excludeOrderBy()) {
            return null;
        }

        OrderBy sqls = new OrderBy();

        int index = 0;
        for (SearchSorting.Field sf : search.sorting.fields()) {
            ++index;

            sf.entry.addUsage();
            field = sf.entry.getValidFieldDescriptor(sf.fieldId,
                    "сортировке", "элемент сортировки", index);

            ++search.dataFilterAliasNo;
            alias1 = "TMPSRT" + search.dataFilterAliasNo;

            /* Сначала генерируем само поле и набор полей (при необходимости) */
            if (sqls.fields == null) {
                sqls.fields = new StringBuilder();
            } else {
                sqls.fields.append(", ");
            }

            if (field.isRightPadded()) {
                fieldNameBuilder = new StringBuilder();
                sf.entry.generateFieldAlias(field, fieldNameBuilder);
                fieldName = fieldNameBuilder.toString();

                caps.lpad(sqls.fields, fieldName, field.getSize());
            } else {
                sf.entry.generateFieldAlias(field, sqls.fields);
            }
            sqls.fields.append(" as ").append(alias1);

            if (search.dataFilterOrderBy == null) {
                search.dataFilterOrderBy = new StringBuilder();
            } else {
                search.dataFilterOrderBy.append(", ");
            }

            processStandardOrderByField(search, caps, sqls, sf, "filter." + alias1);
        }

        // The finished order text moves into search.dataFilterOrderBy, and sqls.orderBy is
        // cleared, so the caller gets back only the select items.
        if (sqls.orderBy != null) {
            search.dataFilterOrderBy = sqls.orderBy;
            sqls.orderBy = null;
            return sqls;
        } else {
            return null;
        }
    }

    /**
     * Adds sort-only select items to the caller's field list and returns the order text, or null.
     * For a union item with a parent search, the parent's sorting decides which items are added,
     * and processOrderBy is false, so no order terms are built and the result is null.
     */
    static StringBuilder generateAdvancedOrderBy(Search search, Engine engine, Section fields) {
        Search sortingSearch;
        boolean processOrderBy;

        if (search.isUnionItem() && (search.parentSearch != null)) {
            sortingSearch = search.parentSearch;
            processOrderBy = false;
        } else {
            sortingSearch = search;
            processOrderBy = true;
        }

        if ((sortingSearch.sorting == null) || (sortingSearch.sorting.isEmpty())) {
            return null;
        }

        if (search.skipOrderBy() || search.excludeOrderBy()) {
            return null;
        }

        OrderBy sqls = new OrderBy();

        sqls.processOrderBy = processOrderBy;
        // sqls.fields is the caller's own builder, so each append here extends the select list
        // directly after the main fields.
        sqls.fields = fields.sql;

        /* Основной набор полей уже записан */
        int index = 0;
        for (SearchSorting.Field sf : sortingSearch.sorting.fields()) {
            ++index;

            // A sort field from a non-root table goes through generateStandardOrderByField with
            // generated set to true. The expression it returns is collected in fields.extra,
            // separated by ", ".
            if (sf.entry.parentEntry != null) {
                if (!sortingSearch.selfSortFields()) {
                    /* Сортировка по полям не из корневой таблицы возможна
                     * только при selfSortFields */
                    throw new inform.agent.db.sql.engine.Search.Exception(search, "Сортировка по полям не из корневой таблицы в расширенном поиске невозможна");
                }

                String orderField = generateStandardOrderByField(search, engine.caps, sqls, sf, index, true);
                if (orderField != null) {
                    if (fields.extra == null) {
                        fields.extra = new StringBuilder();
                    } else {
                        fields.extra.append(", ");
                    }
                    fields.extra.append(orderField);
                }
            } else {
                // A root-table sort field is looked up in this search's field list, and only a
                // match with a proxyField takes part. Other fields are passed over without error.
                SearchField searchField = search.fields.find(sf.fieldId);
                if ((searchField != null) && (searchField.proxyField != null)) {
                    sf.entry.addUsage();

                    StringBuilder orderField = sqls.processOrderBy ? new StringBuilder() : null;

                    // A sort field not in the select list (position below 0) has its full
                    // expression and parameters added to fields under a temp alias, and is
                    // sorted by that alias, so its bind values keep their place.
                    if (searchField.position < 0) {
                        Section fieldSection = new Section();
                        GenerateFieldExpression.generate(search, engine, false, fieldSection, searchField);
                        fields.addParameters(fieldSection.sqlParameters);
                        sqls.fields.append(", ").append(fieldSection.sql);
                        sqls.fields.append(" as ");
                        sf.entry.generateTempField(searchField.proxyField, sqls.fields);
                        if (orderField != null) {
                            sf.entry.generateTempField(searchField.proxyField, orderField);
                        }
                    } else {
                        // A selected right-padded field has its expression generated again for
                        // lpad, so its bind values are added to fields a second time, in the same
                        // order as the repeated text.
                        if (searchField.proxyField.isRightPadded()) {
                            Section rightPaddedField = new Section();
                            GenerateFieldExpression.generate(search, engine, false, rightPaddedField, searchField);
                            String fieldName = rightPaddedField.sql.toString();
                            fields.addParameters(rightPaddedField.sqlParameters);

                            sqls.fields.append(", ");
                            engine.caps.lpad(sqls.fields, fieldName, searchField.proxyField.getSize());
                            sqls.fields.append(" as ");
                            sf.entry.generateTempField(searchField.proxyField, sqls.fields);

                            if (orderField != null) {
                                sf.entry.generateTempField(searchField.proxyField, orderField);
                            }

                            if (search.sortableFields != null) {
                                search.sortableFields.add(searchField.proxyField);
                            }
                        } else {
                            // Any other selected field is sorted by its raw name, which is the
                            // alias generateFields gave it.
                            if (orderField != null) {
                                orderField.append(searchField.proxyField.getRawName());
                            }
                        }
                    }

                    // Builds the order term with the same null-placement rules as
                    // processStandardOrderByField, comma before every term but the first.
                    if (sqls.processOrderBy) {
                        if (sqls.orderBy == null) {
                            sqls.orderBy = new StringBuilder();
                        } else {
                            sqls.orderBy.append(',');
                        }

                        String suffix = "";
                        if (search.nullSortKind != NullSortKind.Default) {
                            if (engine.caps.isNullSortSupport()) {
                                /* Для обратной сортировки положение NULL меняется на обратное. */
                                NullSortKind nsk = search.nullSortKind;
                                if (!sf.ascending) {
                                    switch (nsk) {
                                        case First:
                                            nsk = NullSortKind.Last;
                                            break;
                                        case Last:
                                            nsk = NullSortKind.First;
                                            break;
                                    }
                                }
                                switch (nsk) {
                                    case First:
                                        suffix = " nulls first ";
                                        break;
                                    case Last:
                                        suffix = " nulls last ";
                                        break;
                                }
                            } else {
                                switch (search.nullSortKind) {
                                    case First:
                                        sqls.orderBy.append("case when ").append(orderField).append(" is null").append(" then ").append('0').append(" else ").append('1').append(" end");
                                        break;
                                    case Last:
                                        sqls.orderBy.append("case when ").append(orderField).append(" is null").append(" then ").append('1').append(" else ").append('0').append(" end");
                                        break;
                                }
                                sqls.orderBy.append(sf.ascending ? " asc " : " desc ").append(',');
                            }
                        }
                        sqls.orderBy.append(orderField).append(sf.ascending ? " asc " : " desc ").append(suffix);
                    }
                }
            }
        }

        return sqls.orderBy;
    }

    /**
     * Writes one entry's table source into from.sql and returns that builder, so callers can chain
     * " on ...". The entry must not be selected yet, and it is marked selected at once. A CTE
     * entry generates its CTE section once, cached in cteSection, and is then written as a table
     * name with its alias. An inplace search is written as a parenthesised subquery with its
     * alias.
     */
    static StringBuilder addEntryToFrom(Section from, SearchEntry entry, Engine engine) throws java.io.IOException {
        assert (!entry.selected());

        entry.selected(true);

        if (entry.isCTE()) {
            NestedEntry nested = (NestedEntry) entry;
            if ((nested.cte != null) && (nested.cteSection == null)) {
                /* Сначала применяем, что затребовано */
                if ((nested.usedFields != null) && (!nested.usedFields.empty())) {
                    nested.cte.applyUsedFields(nested.usedFields);
                }
                nested.cteSection = engine.generateEntrySql(nested.cte, entry);
            }
        } else if (entry.inplaceSearch != null) {
            /* Встроенный запрос возвращает видимые поля элемента */
            entry.inplaceSearch.returnedFields = entry.visibleFields;

            /* Сначала применяем, что затребовано */
            if ((entry.usedFields != null) && (!entry.usedFields.empty())) {
                entry.inplaceSearch.applyUsedFields(entry.usedFields);
            }

            Section section = engine.generateEntrySql(entry.inplaceSearch, entry);
            // When generateEntrySql returns null, the entry falls through to its plain table name.
            if (section != null) {
                if ((entry.inplaceSearch.kind == Search.Kind.Advanced)
                        && !entry.inplaceSearch.hasFieldsSection()) {
                    throw new inform.agent.db.sql.engine.Search.Exception(entry.inplaceSearch, "Расширенный поиск не содержит список полей. Выборка данных невозможна.");
                }

                // The subquery's parameters are added with its text, keeping them in step with the
                // '?' marks inside it.
                from.addParameters(section.sqlParameters);
                from.sql.append('(').append(section.sql).append(')').append(' ');
                entry.generateAlias(from.sql);

                return from.sql;
            }
        }

        entry.generateTableRawName(from.sql);
        from.sql.append(' ');
        entry.generateAlias(from.sql);

        return from.sql;
    }

    /**
     * Подключает таблицу данных через join вместе с её справочниками и
     * связями. Таблица без связей добавляется через addToFrom.
     */
    static void addRelatedEntry(Section from, SearchEntry child, Engine engine, SearchEntry hierarchicEntry) throws java.io.IOException {
        // Directory entries, entries already selected or ignored, and entries that are not
        // DataEntry are left alone. A DataEntry without relations goes to addToFrom instead.
        if ((child.kind == SearchEntry.Kind.Directory) || (child.selected()) || (child.ignored())) {
            return;
        }

        if (child instanceof DataEntry) {
            if (child.hasRelations()) {
                DataEntry dataEntry = (DataEntry) child;

                from.sql.append("\r\n");
                // Only LEFT_OUTER gives an outer join; any other join type becomes an inner join.
                switch (dataEntry.joinType) {
                    case LEFT_OUTER:
                        from.sql.append(" left outer join ");
                        break;
                    default:
                        from.sql.append(" inner join ");
                }

                addEntryToFrom(from, child, engine).append(" on ");

                boolean separator = false;
                Section section;
                // The ON clause is the link condition in parentheses, followed by the field
                // bindings. AND is written between them only when both produced text, and each
                // part's parameters follow its text.
                if ((dataEntry.linkCondition != null) && !dataEntry.linkCondition.isEmpty()) {
                    section = GenerateCondition.createSection(engine, dataEntry.linkCondition);
                    if ((section != null) && (section.sql.length() != 0)) {
                        from.addParameters(section.sqlParameters);
                        from.sql.append('(').append(section.sql).append(')');
                        separator = true;
                    }
                }

                if ((dataEntry.fieldBindings != null) && (!dataEntry.fieldBindings.isEmpty())) {
                    section = GenerateCondition.createSection(engine, dataEntry.fieldBindings);
                    if ((section != null) && (section.sql.length() != 0)) {
                        from.addParameters(section.sqlParameters);
                        if (separator) {
                            from.sql.append(Condition.LogicalOperator.AND.sql);
                        }
                        from.sql.append(section.sql);
                    }
                }

                // After the join, the child's directories and related entries are added, so they
                // come after the alias they refer to.
                addDirectories(from, child, engine, true);
                addRelated(from, child, engine, null);
            } else {
                addToFrom(from, child, engine, hierarchicEntry);
            }
        }
    }

    /**
     * Joins the children of entry that have relations, then the related entries of hierarchicEntry
     * that are not yet selected. The selected flag set in addEntryToFrom keeps an entry from being
     * joined twice through both paths.
     */
    static void addRelated(Section from, SearchEntry entry, Engine engine, SearchEntry hierarchicEntry) throws java.io.IOException {
        if (entry.children != null) {
            for (SearchEntry child : entry.children) {
                if (child.hasRelations()) {
                    addRelatedEntry(from, child, engine, null);
                }
            }
        }

        if ((hierarchicEntry != null) && (hierarchicEntry.related != null)) {
            for (SearchEntry related : hierarchicEntry.related) {
                if (related.selected() || !related.hasRelations()) {
                    continue;
                }

                addRelatedEntry(from, related, engine, null);
            }
        }
    }

    /**
     * Left-joins each unselected, non-ignored directory child on entry's reference field equal to
     * the directory's field -1, then adds that directory's related entries. With root true, a
     * directory entry itself adds nothing. The recursion with root false reaches nested
     * directories, including those of directories whose reference field was not found.
     */
    static void addDirectories(Section from, SearchEntry entry, Engine engine, boolean root) throws java.io.IOException {
        if ((entry.children == null) || (root && entry.kind == SearchEntry.Kind.Directory)) {
            return;
        }

        FieldDescriptor directoryField;

        for (SearchEntry child : entry.children) {
            if ((child.kind != SearchEntry.Kind.Directory) || (child.selected()) || (child.ignored())) {
                continue;
            }

            DirectoryEntry directory = (DirectoryEntry) child;

            directoryField = entry.findFieldDescriptor(directory.directoryReferenceFieldId);
            if (directoryField == null) {
                /* Поле ссылки не найдено: справочник только отмечаем как
                 * подключённый */
                child.selected(true);
            } else {
                from.sql.append("\r\n").append(" left outer join ");

                addEntryToFrom(from, child, engine).append(" on ").append('(');

                entry.generateFieldAlias(directoryField, from.sql)
                        .append('=');
                child.generateFieldAlias(-1, from.sql)
                        .append(')');

                addRelated(from, child, engine, null);
            }
            addDirectories(from, child, engine, false);
        }
    }

    /**
     * Ignored entries are only marked selected. An unselected entry is joined when it has explicit
     * relations and otherwise added to the comma list, followed by its directories and related
     * entries. Children that are ignored, already selected or directories recurse through here;
     * the others go to addRelatedEntry.
     */
    static void addToFrom(Section from, SearchEntry entry, Engine engine, SearchEntry hierarchicEntry) throws java.io.IOException {
        /* Игнорируемые таблицы только отмечаем как подключённые */
        if (entry.ignored()) {
            entry.selected(true);
        } else if (!entry.selected()) {
            /* Таблица с явными связями подключается через join */
            if (entry.hasExplicitRelations()) {
                addRelatedEntry(from, entry, engine, null);
            } else {
                // The comma goes in only when FROM already has text, so the first table has none
                // in front of it.
                if (from.sql.length() != 0) {
                    from.sql.append(',');
                }
                addEntryToFrom(from, entry, engine);
            }

            addDirectories(from, entry, engine, true);
            addRelated(from, entry, engine, hierarchicEntry);
        }

        if (entry.children != null) {
            for (SearchEntry child : entry.children) {
                if (child.ignored() || child.selected() || (child.kind == SearchEntry.Kind.Directory)) {
                    addToFrom(from, child, engine, null);
                } else {
                    addRelatedEntry(from, child, engine, hierarchicEntry);
                }
            }
        }
    }

    /**
     * The root entry is also passed as the hierarchic entry, so its related list is joined along
     * with it.
     */
    static Section generateFrom(Search search, Engine engine) throws java.io.IOException {
        Section from = new Section();
        addToFrom(from, search.rootEntry, engine, search.rootEntry);
        return from;
    }

    /**
     * Builds the select list and numbers written columns from 1. Each field's position, generated
     * and ignored flags are set here, and later steps rely on them; a field left out keeps
     * position -1 or is skipped without a position. Returns null when no column is written.
     */
    static Section generateFields(Search search, Engine engine) {
        if (search.isUnionItem() && (search.parentSearch != null)
                && (search.parentSearch.sorting != null) && (!search.parentSearch.sorting.isEmpty())) {
            /* Родительский поиск объединения сортирует по полям элементов,
             * поэтому собираем сортируемые поля */
            search.sortableFields = new ArrayList<>();
        }

        Section fields = null;
        int position = 1;
        boolean standardPrimaryKeyGenerated = false;
        for (SearchField field : search.fields.items) {
            boolean fieldVirtual = false;

            // A primary key (id -1) of a generated root entry counts as an expression when an
            // extension supplies a proxyField. Otherwise it is written as a bare null, or dropped.
            if (field.id == -1 && search.rootEntry.generated()) {
                if (field.proxyField != null) {
                    /* Первичный ключ, заданный расширением, считаем выражением */
                    field.dataType = DataType.PRIMARY_KEY;
                    search.hasPrimaryKeyExpression(true);
                } else if (search.isSubject() && (search.subjectFieldId != field.id)) {
                    continue;
                } else if (search.generateNullFields()) {
                    if (fields == null) {
                        fields = new Section();
                    } else {
                        fields.sql.append(',');
                    }

                    fields.sql.append("null");
                    field.generated(true);
                    field.ignored(true);
                    ++position;
                    continue;
                } else {
                    continue;
                }
            } else {
                // Once a standard primary-key column has been written, later primary-key proxy
                // fields are dropped unless they are Extra fields with a mapping.
                if (standardPrimaryKeyGenerated && (field.proxyField != null) && field.proxyField.isPrimaryKey()) {
                    if (!(field.proxyField instanceof SearchField.Extra)
                            || !((SearchField.Extra) field.proxyField).hasMapping()) {
                        /* Первичный ключ уже выведен, повтор без отображения пропускаем */
                        continue;
                    }
                }

                if (((field.proxyField == null) || (field.dataType == DataType.PRIMARY_KEY))
                        && !field.hasExpression()
                        && (field.function != AggregateFunction.CountEx)) {
                    /* Поле без отображения и без выражения не выводим */
                    continue;
                }

                if (field.id == -1) {
                    search.hasPrimaryKeyExpression(true);
                } else {
                    fieldVirtual = (field.proxyField == null);
                }
            }

            if (search.isSubject() && (search.subjectFieldId != field.id)) {
                /* Поле не выводится, но его группируемость определяется */
                GenerateFieldExpression.determineGroupable(field);
                continue;
            } else if ((!field.hasExpression() && (field.function != AggregateFunction.CountEx)) || fieldVirtual) {
                if (field.proxyField == null) {
                    continue;
                }

                field.position = -1;

                if (search.generateNullFields()) {
                    if (fields == null) {
                        fields = new Section();
                    } else {
                        fields.sql.append(',');
                    }

                    fields.sql.append("null");
                    engine.caps.typifySuffix(field.dataType, fields.sql);

                    if (!search.isSubject()) {
                        fields.sql.append(" as ").append(field.proxyField.getRawName());
                    }
                    if (search.hasDataFilter()) {
                        search.dataFilterFields.add(field.proxyField.getRawName());
                    }
                    field.position = position;
                    field.generated(true);
                    field.ignored(true);

                    ++position;

                    if (search.sortableFields != null) {
                        // One entry is added per written column, so sortableFields stays in step
                        // with column positions; right-padded fields are entered as null.
                        search.sortableFields.add(field.proxyField.isRightPadded() ? null : field.proxyField);
                    }
                }
            } else {
                // A field that cannot be generated is dropped with position -1, unless null fields
                // are requested; in that case it still goes to the expression generator.
                boolean generable = GenerateFieldExpression.generable(search, engine, field);
                if (!generable && !search.generateNullFields()) {
                    field.position = -1;
                    field.ignored(true);
                    field.generated(true);
                    continue;
                }

                if (fields == null) {
                    fields = new Section();
                } else {
                    fields.sql.append(',');
                }

                // In a subject search the field is wrapped in the subject modifier and gets no
                // alias. Other searches alias it with the proxy's raw name, which
                // generateAdvancedOrderBy sorts by.
                if (search.isSubject()) {
                    Generate.fieldModificatorPrefix(engine.caps, field.dataType, search.subjectFieldModificator, fields.sql);
                }

                GenerateFieldExpression.generate(search, engine, false, fields, field);
                field.generated(true);
                field.position = position;
                ++position;

                if (search.isSubject()) {
                    fieldModificatorSuffix(engine.caps, field.dataType, search.subjectFieldModificator, fields.sql);
                } else {
                    fields.sql.append(" as ").append(field.proxyField.getRawName());
                }

                if (search.hasDataFilter()) {
                    search.dataFilterFields.add(field.proxyField.getRawName());
                }

                if (search.sortableFields != null) {
                    search.sortableFields.add(field.proxyField.isRightPadded() ? null : field.proxyField);
                }
            }

            // The flag is set only after an id -1 field was actually written as an expression. The
            // bare-null path continues before reaching here.
            if (field.id == -1) {
                standardPrimaryKeyGenerated = true;
            }
        }

        return fields;
    }

    /**
     * True when at least one field is generated, not ignored, and carries an aggregate function.
     * Returns false when the field list is null.
     */
    static boolean needGroupBy(Search search, Engine engine) {
        if (search.fields == null) {
            return false;
        }

        for (SearchField field : search.fields.items) {
            if ((field.function != AggregateFunction.NONE)
                    && field.generated() && !field.ignored()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists every generated, non-ignored, groupable field without an aggregate, separated by ", ",
     * with its own bind parameters. Returns null when none qualifies.
     */
    static Section generateGroupBy(Search search, Engine engine) {
        Section section = null;

        for (SearchField field : search.fields.items) {
            if ((field.function == AggregateFunction.CountEx)
                    || (field.function != AggregateFunction.NONE) || !field.groupable()
                    || !field.generated() || field.ignored()) {
                continue;
            }

            if (section == null) {
                section = new Section();
            } else {
                section.sql.append(", ");
            }

            GenerateFieldExpression.generate(search, engine, false, section, field);
        }

        return section;
    }

    public final static int SYSTEM_ENTRY_ID = -10;

    /**
     * Идентификаторы синтетических полей внешних ключей на элементы таблиц
     * или связанные документы (Linked)
     */
    public final static int SYSTEM_ELEMENTS_ENTRY_ID = -1001;
    /**
     * These two ids, -1001 and -1002, are the values that appear in LINK_ENTRY_ID.
     */
    public final static int SYSTEM_LINKED_ENTRY_ID = -1002;

    /**
     * Идентификатор поля уровня в структуре дерева
     */
    public final static int SYSTEM_FIELD_LEVEL = 1;

    public final static String ENTRIES_SOURCE = "Источник поиска ";
    public final static String LINE_NO = "номер строки ";

    /**
     * Префикс псевдонимов рекурсивного поиска
     */
    public final static String RECIRSIVE_FIELD_PREFIX = "R";

    /**
     * Базовое значение иерархической сортировки
     */
    public final static String HIERARCHIC_SORT_BASE = "1000000";

}
