package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.TimeInfo;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.sql.QueryNode;
import inform.agent.scripts.util.Binding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.jetty.util.ajax.JSON;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Класс, используемый для представления параметра сценария в ECMA окружении
 */
@ObjectSizer.HintSharedProperties("parentScopeObject")
public class Parameter extends ScriptableObject implements ScriptableValue, DatasetField, IntegerHash.Entry {

    static final int HEADER_LENGTH = 8;

    /**
     * Вспомогательный массив, содержащий имена всех методов для скриптовой имплементации параметра
     */
    private static final String[] availJSFunctionsNames;

    /**
     * Вспомогательный массив, содержащий имена всех публичных свойств для скриптовой имплементации параметра.
     * @todo Можно попробовать генерировать этот массив динамически с помощью рефлексии
     */
    private static final String[] availJSPropertiesNames;

    static {
        availJSFunctionsNames = new String[]{
                "toString", // строковое представление параметра
                "clear", // очистить значение
                "valueByIndex", // получить значение по индексу (f.valueByIndex(0), например - привычный аналог f.value)
                "addValue",  // добавить значение
                "addMultiple", // установить признак записи в массив
                "setIgnore", // установить признак игнорирования
                "loadFromStream", // прочитать зн-ие параметра из потока
                "loadFromFile", // сделать то же самое, что и loadFromStream, но читать из файла
                "saveToFile", // сделать то же самое, что и loadFromFile, но в обратную сторону
                "contains", // проверить заключение указанного значения в значение параметра (как в контейнере)
                "clearBinding",
                "assign", // устанавливает значение параметра. это значение может быть константой или другим параметром (ParametersDS)
        };

        availJSPropertiesNames = new String[]{
                "value", // значение параметра в сыром виде
                "asArray", // значение параметра как массив
                "asBinary", // получить или установить значение параметра как BinaryObject
                "blobSize",
                "asDate", // получить или установить значение как дату (JS Date) - применимо для DataTime
                "asDateValue", // получить или установить значение даты как число
                "asString", // значение как строка
                "asNumber", // значение как число
                "asBoolean", // значение как boolean
                "isIgnored", // признак игнорирования значение параметра
                "bindIndex", // запрос, к которому привязан параметр
        };

    }

    /**
     * Объект, содержащий информацию о структуре данных параметра
     */
    private DataType dataType;

    /**
     * Идентификатор параметра
     */
    private int id;

    /**
     * Имя параметра
     */
    private String name;

    /**
     * Подпись параметра
     */
    private String caption;

    /**
     * Значение параметра
     */
    private Object value;

    /**
     * Признак игнорирования параметра
     */
    private boolean isIgnored;

    /**
     * Формат дата/время для параметра
     */
    private int formatId;

    /**
     * Признак обязательности значения параметра
     */
    private boolean isNotNull;

    /**
     * Признак того, что параметр может принимать только одно значение
     */
    private boolean isOneValue;

    /**
     * Признак входящего или исходящего (out) параметра
     */
    private boolean returnValue;

    /**
     * Признак скрытия параметра
     */
    private boolean isHidden;

    /**
     * Параметр связан с полем таблицы
     */
    private int fieldAssoc;

    /**
     * Таблица, в которую добавляем запись(записи)
     */
    private int selectedField;

    /***
     * Id запроса, в котором находится поле DatasourceField с которым
     * связан параметр
     */
    private int datasourceBinding;

    /**
     * Id colulmn запроса
     */
    private int fieldBinding;

    /***
     * Id запроса Parameters, который связан с данным параметром
     */
    private int paramBinding;

    /**
     * Признак того, что параметр был изменён в текущем шаге
     */
    private boolean modified = false;

    /**
     * Признак добавления значений в массив
     */
    private boolean add_multiple = false;

    /**
     * Номер запроса, с которой связаны параметры
     */
    private int bindIndex = -1;

    /**
     * Номер таблицы
     */
    double refTableId = 0;

    /**
     * Поле справочника для доступа к полям ссылочной таблицы
     */
    private DirectoryField directoryField = null;

    /**
     * Индекс параметра
     */
    int parameterIndex = -1;

    /**
     * Признак того, был ли параметр связан
     */
    boolean binded;

    /**
     * Источник контрола для связи параметра и таблица
     */
    int souCtrlID = 0;

    /**
     * Коллекция с номерами фильтров метаданных
     */
    IntegerSet metadataFilter = null;

    private boolean withNull;
    private boolean withNullActual;

    // Признак того, что значение обёрнуто в DateTimeInterval
    boolean withDateTimeInterval = false;

    /**
     * Идентификатор заглушки, если константа, связанная с параметром целевой задачи не найдена
     */
    int missingConstantId = 0;

    /**
     * Создание нового параметра
     * @param id ид. параметра
     * @param datatypeid тип данных параметра
     * @param parameterNumber номер запроса, к которому привязан параметр
     */
    protected Parameter(int id, int datatypeid, int parameterNumber) {
        // The property getters and setters are found by Rhino from getX/setX method names, so
        // renaming those methods breaks the JS properties.
        this.id = id;
        this.dataType = DataType.getDataTypeById(datatypeid);

        bindIndex = parameterNumber;

        for (int i = 0; i < availJSPropertiesNames.length; ++i)
            defineProperty(availJSPropertiesNames[i], Parameter.class, 0);

        defineProperty("id", this.getClass(), ScriptableObject.READONLY);
        defineProperty("name", this.getClass(), ScriptableObject.READONLY);
        defineProperty("caption", this.getClass(), ScriptableObject.READONLY);
        defineProperty("isNull", this.getClass(), ScriptableObject.READONLY);
        defineProperty("valueCount", this.getClass(), ScriptableObject.READONLY);

        // dataType is exposed to JS as a constant taken from the constructor argument. Later
        // changes by updateBindingType or applyParamBinding are not reflected in it.
        putConstProperty(this, "dataType", Integer.valueOf(datatypeid));
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
    }

    /**
     * "Сырое" представление значения параметра
     * @return Значение параметра
     */
    public Object getSingleValue() {
        // An array value yields its first element. An empty array throws
        // ArrayIndexOutOfBoundsException.
        Object v = getRawValue();
        if (v instanceof Object[]) {
            return ((Object[]) v)[0];
        } else {
            return v;
        }
    }

    /**
     * An index past the end of an array silently returns the first element. An empty array would
     * throw here.
     */
    public Object getRawValueByIndex(int idx) {
        Object v = getRawValue();
        if (v instanceof Object[]) {
            if (idx < ((Object[]) v).length)
                return ((Object[]) v)[idx];
            else
                return ((Object[]) v)[0];
        } else {
            return v;
        }
    }

    /**
     * Получить тип значения
     * @return тип значения
     */
    public DataType getDataType() {
        return this.dataType;
    }

    /**
     * Получить значение параметра
     * @return Значения параметра
     * @throws Exception ошибка получения значения
     */
    public Object getAvailableValue() throws Exception {
        if (this.isIgnored)
            return null;
        else
            return getSingleValue();
    }

    /**
     * Признак обязательности значения параметра
     *
     * @return является ли данный параметр как notnull
     */
    public boolean notNull() {
        return this.isNotNull;
    }

    void setIsNotNull(boolean notNull) {
        this.isNotNull = notNull;
    }

    /**
     * Получить id запроса с эквивалентным полем для внешних параметров
     * @return DatasourceBinding
     */
    public int getDatasourceBinding() {
        return this.datasourceBinding;
    }

    /**
     * A new binding makes an earlier missing-constant marker obsolete.
     */
    public void setDatasourceBinding(int datasourceBinding) {
        this.datasourceBinding = datasourceBinding;
        missingConstantId = 0;
    }

    /**
     * Получить id поля
     * @return fieldBinding
     */
    public int getFieldBinding() {
        return this.fieldBinding;
    }

    public void setFieldBinding(int fieldBinding) {
        this.fieldBinding = fieldBinding;
        missingConstantId = 0;
    }

    /**
     * Запрос, с которым связан параметр в форме сценария
     * @return Запрос, к к которому привязан данный параметр в форме сценария
     */
    private QueryNode bindedToQueryNode;
    public QueryNode getBindedToQueryNode() {
        return bindedToQueryNode;
    }
    public void setBindedToQueryNode(QueryNode dataQueryNode) {
        bindedToQueryNode = dataQueryNode;
    }

    /**
     * Is parameter hidden?
     *
     * @return true if hidden, false otherwise
     */
    public boolean hidden() {
        return this.isHidden;
    }

    public void hidden(boolean flag) {
        this.isHidden = flag;
    }

    public int selectedField() {
        return this.selectedField;
    }

    void selectedField(int fld) {
        this.selectedField = fld;
    }

    public int fieldAssoc() {
        return this.fieldAssoc;
    }

    void fieldAssoc(int fld) {
        this.fieldAssoc = fld;
    }

    public double refTableId() {
        return refTableId;
    }

    /**
     * Получить признак одно значение параметра
     * @return признак
     */
    public boolean oneValue() {
        return this.isOneValue;
    }

    void setIsOneValue(boolean OneValue) {
        this.isOneValue = OneValue;
    }

    // ***********************************
    // получение и установка значения
    // ***********************************

    /**
     * "Сырое" значение параметра
     *
     * @return Значение параметра
     */
    public Object getRawValue() {
        // A ScriptableValue (a constant or field) is resolved each time it is read, so the result
        // follows that object's current value.
        if (this.value == null) // нет значения
            return null;
        else if (this.value instanceof ScriptableValue)
            // это или константа или поле
            return ((ScriptableValue) this.value).getRawValue();
        else
            return this.value;
    }

    /**
     * Установка "сырого" значения параметра. ВНИМАНИЕ! Проверка типа полученного значения не делается
     *
     * @param newValue новое значение параметра
     */
    public void setRawValue(Object newValue) {
        // Any direct assignment cancels ignoring, a pending missing constant, and the binding to
        // another parameter, and marks the step as modified.
        this.value = newValue;
        this.isIgnored = false;
        this.missingConstantId = 0;
        this.paramBinding = 0;
        this.modified = true;
    }

    /**
     * Значение параметра как аналог DatasourceField.getValue
     * @return Значение параметра в виде стандартное для DatasourceField
     */
    public Object getValue() {
        // An interval value is reported as its start date, which matches how a plain DATE_TIME
        // field would look.
        if (!this.isIgnored && !this.getIsNull()) {
            Object value = getSingleValue();
            if (value instanceof DateTimeInterval) {
                return ((DateTimeInterval) value).getStartDate();
            }
            else
                return value;
        }
        else
            return null;
    }

    /**
     * Аналог setRawValue, но с приведением типов
     *
     * @param v Новое значение параметра
     */
    public void setValue(Object v) throws InformException {
        if (v == null)
            setRawValue(null);
        else
            setRawValue(ValueCaster.getCastedValue(this.dataType, v));
    }

    /**
     * Присваивание параметру нового значения.
     * Новое значение может быть представлено как массивом (массив массивов), так и просто значением
     *
     * @param cx   Контекст ECMA обработчика
     * @param o    ECMA объект который вызвал метод
     * @param args Аргументы вызова ECMA функции
     * @param fun  Сам метод
     * @return Функции ничего не возвращает
     * @throws InformException  Ошибка приведения типов {@link ValueCaster}
     * @throws Exception Ошибка получения значения поля
     */
    public static Object assign(Context cx, Scriptable o, Object[] args, Function fun)
            throws InformException, Exception {
        Parameter self = (Parameter) o;
        self.paramBinding = 0;
        // With no arguments, assign leaves the value as it is. It also does not set modified,
        // although paramBinding has already been reset.
        if (args.length == 0) {
            return null;
        } else if (args.length > 1) {
            self.clear();
            self.add_multiple = false;
            for (int i = 0; i < args.length; i++)
                self.internalAddValue(args[i]);
        } else if (args[0] instanceof Parameter) {
            self.assignParameter((Parameter) args[0]);
        } else if (args[0] instanceof DatasourceField) {
            self.setValue(((DatasourceField) args[0]).getAvailableValue());
        } else {
            self.setValue(args[0]);
        }
        self.modified = true;
        return null;
    }

    /**
     * Установить данный параметр значением source
     *
     * @param source Параметр источник
     * @throws InformException ошибка приведения типов данных
     */
    public void assignParameter(Parameter source) throws InformException {
        this.add_multiple = false;
        this.paramBinding = 0;
        // An ignored source makes this parameter ignored and empty.
        if (source.isIgnored) {
            this.value = null;
            this.setIsIgnored(true);
        } else {
            // копируем состояние
            if (source.getValueCount() <= 1) {
                this.setValue(source.getValue());
            } else {
                this.add_multiple = true;
                // When the types match, the source array object itself is shared rather than
                // copied. Later in-place edits of either parameter will affect the other.
                if (source.getDataType() == this.getDataType()) {
                    this.setRawValue(source.value);
                } else {
                    // конвертируем тип
                    this.setIsIgnored(false);
                    Object[] array = new Object[source.getValueCount()];
                    for (int i = 0; i < source.getValueCount(); i++) {
                        array[i] = ValueCaster.getCastedValue(this.dataType, source.valueByIndex(i));
                    }
                    this.setRawValue(array);
                }
            }
            this.setIsIgnored(false);
        }
        this.modified = true;
    }

    void setInitValue(Object initValue){
        this.value = initValue;
    }

    // если константа не найдена, запоминается её идентификатор
    void setInitConstant(int constantId, Constant constant){
        if( constant == null )
            this.missingConstantId = constantId;
        else
            setInitValue(constant);
    }

    // константа ищется в коллекции, если коллекция задана
    void setInitConstant(int constantId, Constants constants){
        setInitConstant(constantId, constants != null ? constants.get(constantId) : null);
    }

    /* Далее идут методы, доступные из ECMA окружения */

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    void setName(String newName) {
        this.name = newName;
    }

    public String getCaption() {
        return this.caption;
    }

    void setCaption(String prompt) {
        this.caption = prompt;
    }

    public boolean getIsIgnored() {
        // The ignore flag can also come from a wrapped constant or field, not only from this
        // object's own flag.
        if (isIgnored) {
            return true;
        } else if (value != null && value instanceof ScriptableValue) {
            return ((ScriptableValue) value).getIsIgnored();
        } else {
            return isIgnored;
        }
    }

    /**
     * Ignoring drops the stored value. Turning ignoring off does not restore that value.
     */
    public void setIsIgnored(boolean newIgnored) {
        this.add_multiple = false;
        if (this.isIgnored != newIgnored) {
            this.modified = true;
        }
        this.isIgnored = newIgnored;
        this.missingConstantId = 0;
        if (newIgnored) {
            this.value = null;
        }
    }

    public boolean returnValue() {
        return this.returnValue;
    }

    void setReturnValue(boolean newReturnValue) {
        this.returnValue = newReturnValue;
    }

    public int getFormatId() {
        return formatId;
    }

    void setFormatId(int id) {
        this.formatId = id;
    }

    public Scriptable getAsDate() throws InformException {
        Date d = ValueCaster.toDate(getSingleValue());
        Context cx = Context.getCurrentContext();
        Object[] ctorArgs = {d.getTime()};
        return cx.newObject(this, "Date", ctorArgs);
    }

    public void setAsDate(Scriptable newDate) throws InformException {
        Date d = (Date) Context.jsToJava(newDate, java.util.Date.class);
        setRawValue(ValueCaster.getCastedValue(dataType, d));
    }

    public double getAsDateValue() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public double getAsDateValueByIndex(int idx) throws InformException {
        return ValueCaster.toNumber(getRawValueByIndex(idx)).doubleValue();
    }

    public void setAsDateValue(double newValue) throws InformException {
        setRawValue(ValueCaster.getCastedValue(dataType, newValue));
    }

    public String getAsString() throws InformException {
        return ValueCaster.toString(getSingleValue());
    }

    public String getAsStringByIndex(int idx) throws InformException {
        return ValueCaster.toString(getRawValueByIndex(idx));
    }

    public void setAsString(String newValue) throws InformException {
        setRawValue(ValueCaster.getCastedValue(dataType, newValue));
    }

    public double getAsNumber() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public double getAsNumberByIndex(int idx) throws InformException {
        return ValueCaster.toNumber(getRawValueByIndex(idx)).doubleValue();
    }

    public int getAsIntNumberByIndex(int idx) throws InformException {
        return ValueCaster.toNumber(getRawValueByIndex(idx)).intValue();
    }

    public void setAsNumber(Double newValue) throws InformException {
        setRawValue(ValueCaster.getCastedValue(dataType, newValue));
    }

    public boolean getAsBoolean() throws InformException {
        return ValueCaster.toBoolean(getSingleValue());
    }

    public boolean getAsBooleanByIndex(int idx) throws InformException {
        return ValueCaster.toBoolean(getRawValueByIndex(idx));
    }

    public void setAsBoolean(boolean newValue) throws InformException {
        setRawValue(ValueCaster.getCastedValue(dataType, newValue));
    }

    /**
     * A Constant is unwrapped, but other ScriptableValue wrappers are passed to JS as they are.
     */
    public Object getAsArray() throws InformException {
        Object v;
        if( value instanceof Constant ){
            v = ((Constant) this.value).getRawValue();
        }else {
            v = this.value;
        }
        return Context.javaToJS(v, this);
    }

    public Object jsVal( Scriptable scope){
        Object v;
        if( value instanceof Constant ){
            v = ((Constant) this.value).getRawValue();
        }else {
            v = this.value;
        }
        return Context.javaToJS(v, scope);
    }

    public void setAsArray(Scriptable newValue) throws InformException {
        setRawValue(Context.jsToJava(newValue, Object[].class));
    }

    /**
     * Also reached from JS as the asBinary property. A null value gives a BinaryObject wrapping
     * null.
     */
    public BinaryObject getAsBinary() throws InformException {
        if (dataType != DataType.BLOB)
            throw new InformException(String.format("Обращение к свойству asBinary у не-BLOB параметра %s", name));

        Object value = getSingleValue();
        if (value != null && !(value instanceof byte[]))
            throw new InformException(String.format("Обращение к значению %s параметра %s как к блобу",
                    value.getClass().getCanonicalName(), name));
        return new BinaryObject((byte[]) value);
    }

    public byte[] getBinaryBlob() throws InformException {
        if (dataType != DataType.BLOB)
            throw new InformException(String.format("Обращение к свойству asBinary у не-BLOB параметра %s", name));

        Object value = getSingleValue();
        if (value != null && !(value instanceof byte[]))
            throw new InformException(String.format("Обращение к значению %s параметра %s как к блобу",
                    value.getClass().getCanonicalName(), name));
        return (byte[]) value;
    }

    public void setAsBinary(Object newValue) throws InformException {
        if (dataType != DataType.BLOB)
            throw new InformException(String.format("Обращение к свойству asBinary у не-BLOB параметра %s", name));

        // Throws ClassCastException if the JS value cannot become a BinaryObject.
        setRawValue(((BinaryObject) Context.jsToJava(newValue, BinaryObject.class)).toByteArray());
    }

    /**
     * Returns 0 for a non-BLOB type or non-byte values instead of throwing, unlike getBlobSize.
     */
    public int getBlobLength() {
        if (dataType != DataType.BLOB) return 0;

        Object value = getSingleValue();
        if (value == null) return 0;
        if (!(value instanceof byte[])) return 0;
        return ((byte[]) value).length;
    }

    public boolean getIsNull() {
        return getRawValue() == null;
    }

    /**
     * Установить значение параметра в null
     */
    public void clear() {
        this.add_multiple = false;
        if (this.value != null) {
            this.modified = true;
        }
        this.value = null;
        this.setIsIgnored(false);
    }

    /**
     * Узнать сколько значений содержится в данном параметре
     *
     * @return 0 в случае игнорирования, 1,2,... - в остальных случаях
     */
    public int getValueCount() {
        // An ignored parameter reports 0. A null non-array value still counts as 1.
        if (getIsIgnored()) return 0;
        Object v = getRawValue();
        if (!(v instanceof Object[])) {
            return 1;
        } else {
            return java.lang.reflect.Array.getLength(v);
        }
    }

    /**
     * Сравнить значение текущего параметра (скалярного) с значением (может быть как скалярным так и массивом)
     *
     * @param v     текущее значение параметра
     * @param value сравниваемое значение
     * @return содержится значение в другом значении или нет
     */
    private boolean compareValue(Object v, Object value) {
        // Any conversion failure is logged and treated as no match. A null element matches only a
        // null probe.
        try {
            if (v == null) {
                return value == null;
            }
            switch (dataType) {
                case DATE_TIME:
                case FLOAT:
                case INTEGER:
                case DIRECTORY:
                case METATREE_NODE:
                case PRIMARY_KEY:
                    // Numeric-like types are compared as doubles. For example, 1 and "1.0" match
                    // for INTEGER.
                    return ValueCaster.toNumber(v).doubleValue() == ValueCaster.toNumber(value).doubleValue();
                case BOOLEAN:
                    return ValueCaster.toBoolean(v) == ValueCaster.toBoolean(value);
                case BIG_NUMBER:
                case STRING:
                case UNICODE:
                    return ValueCaster.toString(v).equals(ValueCaster.toString(value));
                default:
                    return false;
            }
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
            return false;
        }
    }

    /**
     * Проверяет заключение указанного значения в значение параметра (как в контейнере).
     *
     * @param value заключенное значение
     * @return <b>boolean</b> - Если пользовательское значения подходит под одно из значений параметра возвращается <b>true</b>
     */
    public boolean contains(Object value) {
        // This checks only the local isIgnored flag, not ignoring inherited from a wrapped value.
        // When the probe is an array, the result is true if any element matches.
        if (isIgnored)
            return false;
        else if (value instanceof Object[]) {
            for (Object v : ((Object[]) value)) {
                if (contains(v)) return true;
            }
            return false;
        } else if (this.value instanceof Object[]) {
            for (Object v : ((Object[]) this.value)) {
                if (compareValue(v, value)) return true;
            }
            return false;
        } else {
            return compareValue(this.value, value);
        }
    }

    /**
     * Получить значение параметра по индексу (индекс берется со значения 0 (zero based) и должен быть меньше {@link #getValueCount()}
     *
     * @param index - индекс значения
     * @return - скалярное значение параметра
     * @throws InformException ошибка конвертации типов данных
     */
    public Object valueByIndex(int index) throws InformException {
        // An empty value at index 0 gives null. Past the end of an array, Java's
        // ArrayIndexOutOfBoundsException is thrown. Unlike getRawValueByIndex, there is no
        // fallback to element 0.
        if( value == null && index == 0)
            return null;

        if( !(value instanceof Object[]) && index > 0)
            throw new IndexOutOfBoundsException();

        Object v = null;
        // A scalar at index 0 goes through getSingleValue, so Constant and field wrappers are
        // resolved. Array elements are read directly from value.
        if (!(value instanceof Object[]) && index == 0)
            v = getSingleValue();
        else
            v = ((Object[]) value)[index];

        if( v == null )
            return null;

        switch (dataType) {
            case DATE_TIME:
                return ValueCaster.toDate(v);
            case FLOAT:
            case INTEGER:
            case INTERVAL:
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
                return ValueCaster.toNumber(v);
            case BOOLEAN:
                return ValueCaster.toBoolean(v);
            case BIG_NUMBER:
            case STRING:
            case UNICODE:
                return ValueCaster.toString(v);
            case BLOB:
                return v;
            default:
                // A type with no conversion here returns JS undefined rather than null.
                return Undefined.instance;
        }
    }

    /**
     * Добавляет значение в существующем параметре. При отмеченном параметре multiple
     * добавление происходит сразу в массив с учётом изменения параметром признака "игнорирование"
     *
     * @param value новое значение параметра
     *
     * @throws InformException - если присваиваемое значение не подходит по типу к этому параметру
     */
    public void internalAddValue(Object value) throws InformException {
        // The first add after clear/assign replaces the value instead of appending, then switches
        // to append mode. So addValue(a, b) on a fresh parameter yields [a, b] rather than [old,
        // a, b].
        if (!this.add_multiple) {
            if (value == null) {
                this.clear();
            } else {
                this.setValue(value);
            }
            this.add_multiple = true;
            return;
        }

        Object[] array;

        // An ignored value counts as empty, so appending starts a new array instead of keeping the
        // old contents.
        boolean isArrayOld = this.value instanceof Object[] && !this.isIgnored;
        boolean isArrayNew = value instanceof Object[];

        // This casts only the new value. The old scalar goes into slot 0 uncast. For example, old
        // 5 plus "7" on an INTEGER gives [5, 7].
        if (!isArrayOld && !isArrayNew) {
            value = ValueCaster.getCastedValue(this.dataType, value);
            if (this.isIgnored) {
                array = new Object[1];
                array[0] = value;
            } else {
                array = new Object[2];
                array[0] = this.value;
                array[1] = value;
            }
        } else if (!isArrayOld && isArrayNew) {
            if (this.isIgnored) { // ранее это был игнорируемый элемент
                array = new Object[((Object[]) value).length];
                for (int i = 0; i < ((Object[]) value).length; ++i) {
                    Object v = ((Object[]) value)[i];
                    if (v == null) {
                        array[i] = null;
                    } else {
                        array[i] = ValueCaster.getCastedValue(this.dataType, v);
                    }
                }
            } else { // ранее неигнорируемый элемент
                // The old scalar takes the first slot, followed by the new elements. null elements
                // are kept as null and are not cast.
                array = new Object[((Object[]) value).length + 1];
                array[0] = this.value;
                for (int i = 0; i < ((Object[]) value).length; ++i) {
                    Object v = ((Object[]) value)[i];
                    if (v == null) {
                        array[i + 1] = null;
                    } else {
                        array[i + 1] = ValueCaster.getCastedValue(this.dataType, v);
                    }
                }
            }
        } else if (isArrayOld && !isArrayNew) {
            array = new Object[((Object[]) this.value).length + 1];
            for (int i = 0; i < ((Object[]) this.value).length; ++i) {
                array[i] = ((Object[]) this.value)[i];
            }
            array[array.length - 1] = ValueCaster.getCastedValue(this.dataType, value);
        } else {
            // When an array is concatenated onto another, the new elements are cast without a null
            // check, unlike the branch above.
            array = new Object[((Object[]) value).length + ((Object[]) this.value).length];
            int i = 0;
            for (; i < ((Object[]) this.value).length; ++i) {
                array[i] = ((Object[]) this.value)[i];
            }
            for (int j = 0; j < ((Object[]) value).length; ++j) {
                array[i + j] = ValueCaster.getCastedValue(this.dataType,
                        (((Object[]) value)[j]));
            }
        }
        // Adding always clears the ignore flag, because the parameter now holds explicit values.
        this.isIgnored = false;
        this.missingConstantId = 0;
        this.value = array;
        this.modified = true;
    }

    /**
     * The whole JS argument list is passed as one Object[], so addMultiple(a, b) appends a and b
     * as separate elements.
     */
    public static Object addMultiple(Context cx, Scriptable o, Object[] args, Function fun)
            throws InformException {
        Parameter self = (Parameter) o;
        self.add_multiple = true;
        self.internalAddValue(args);
        return null;
    }

    public static Object addValue(Context cx, Scriptable o, Object[] args, Function fun)
            throws InformException {
        Parameter self = (Parameter) o;
        for (Object arg : args)
            self.internalAddValue(arg);
        return null;
    }

    public void setIgnore() {
        this.setIsIgnored(true);
    }

    public int getParamBinding() {
        return paramBinding;
    }

    /**
     * Rebinding to another parameter drops the old interval wrap so it can be recomputed.
     */
    public void setParamBinding(int paramPid) {
        // потенциально - этот параметр уже был связан, а теперь он будет связан с другим парамтером
        withDateTimeInterval = false;
        this.paramBinding = paramPid;
        missingConstantId = 0;
    }

    /**
     * This copies the bound parameter's state, including sharing its value object, and then drops
     * the binding itself.
     */
    public void applyParamBinding(Parameter actualParam){
        this.dataType = actualParam.dataType;
        this.value = actualParam.value;
        this.withNull = actualParam.withNull;
        this.withNullActual = actualParam.withNullActual;
        this.withDateTimeInterval = actualParam.withDateTimeInterval;
        this.isIgnored = actualParam.isIgnored;
        this.missingConstantId = 0;
        this.formatId = actualParam.formatId;
        this.modified = true;

        this.bindedToQueryNode = actualParam.bindedToQueryNode;

        this.datasourceBinding = actualParam.datasourceBinding;
        this.fieldBinding = actualParam.fieldBinding;
        this.paramBinding = 0;
    }

    /**
     * The type is adopted only when none is set, or narrowed from FLOAT to INTEGER. Any other type
     * is kept.
     */
    public void updateBindingType( DataType type ){
        if( dataType == null )
            dataType = type;
        else if( dataType == DataType.FLOAT && type == DataType.INTEGER)
            dataType = type;
    }

    public void applyDatasourceBindings(Task task, CursorParents parents) throws Exception{
        if( value != null && value instanceof Binding )
            ((Binding)value).apply(task, parents);
    }

    public Object getInternalValue(){
        return value;
    }

    private void checkBlobType(String prop) throws InformException {
        if( this.dataType != DataType.BLOB )
            throw new InformException(String.format("Обращение к %s у не-BLOB параметра %s", prop, this.name));
    }

    public void loadFromStream( Object in_) throws InformException, IOException {
        checkBlobType("loadFromStream");

        InputStream in = (InputStream) Context.jsToJava(in_, InputStream.class);

        byte buffer[] = new byte[8192];
        int bytesRead = 0;

        // Читаем поток целиком. Длина буфера - 8кб
        ByteArrayOutputStream sucker = new ByteArrayOutputStream();

        // Reads until read returns -1. A 0-byte read simply loops again.
        do {
            bytesRead = in.read(buffer);
            if (bytesRead > -1)
                sucker.write(buffer, 0, bytesRead);
        } while (bytesRead > -1);

        setRawValue(sucker.toByteArray());
    }

    public void loadFromFile(String pathname) throws IOException, InformException {
        checkBlobType("loadFromFile");

        BinaryObject value = new BinaryObject();

        value.loadFromFile(pathname);
        setRawValue(value.toByteArray());
    }

    public void saveToFile(String pathname) throws IOException, InformException, SQLException {
        checkBlobType("saveToFile");
        getAsBinary().saveToFile(pathname);
    }

    /**
     * Throws for non-BLOB types, but returns 0 for null or non-byte values.
     */
    public long getBlobSize() throws InformException {
        checkBlobType("blobSize");

        Object value = getSingleValue();
        if (value == null) return 0;
        if (!(value instanceof byte[])) return 0;
        return ((byte[]) value).length;
    }

    /**
     * Сброс признака модификации
     */
    public void clearModified() {
        this.modified = false;
    }

    /**
     * Признак того, что значение параметра изменено в текущем step'е
     *
     * @return значение признака
     */
    public boolean isModified() {
        return this.modified;
    }

    /**
     * Признак того, что параметр был привязан
     *
     * @return Значение признака
     */
    public boolean binded() {
        return binded;
    }

    /**
     * Конечное имя класса параметров
     * @return имя класса
     */
    public String getClassName() {
        return "Parameter";
    }


    /**
     * Строковое представление параметра
     * @return имя класса и имя параметра
     */
    @Override
    public String toString() {
        return "Parameter " + getName();
    }

    /**
     * Получаем номер кэшированного куроса к тому, с какой таблицей связан параметр
     *
     * @return int
     */
    public int getBindIndex() {
        return bindIndex;
    }

    public void setBindIndex(int newIndex) {
        this.bindIndex = newIndex;
    }

    /**
     * Очистка связи параметра с кэшированным cursor'ом
     */
    public void clearBinding() {
        this.bindIndex = -1;
    }

    /**
     * Приведение типов данных исходя из заявленного в параметре
     * @param o any object
     * @return casted object
     * @throws ParseException when try cast date
     * @throws InformException other cast error
     */
    private Object cast(Object o) throws ParseException, InformException {
        // DATE_TIME numbers are passed through unchanged. Anything else is parsed as a date string
        // with DateTime.fromString before casting.
        if (o != null && dataType == DataType.DATE_TIME) {
            return (o instanceof Number) ? o : ValueCaster.getCastedValue(dataType, DateTime.fromString(o.toString()));
        } else {
            return ValueCaster.getCastedValue(dataType, o);
        }
    }

    /**
     * Вводит значение с web-интерфейса
     * @param o значение
     */
    public void setAsmoWebValue(String o) throws InformException, ParseException {

        // The strings "#" and "{}" from the web form mean the parameter is ignored.
        if ("#".equals(o) || "{}".equals(o)) {
            this.setIgnore();
        } else {
            // разбираем JSON: массив приводится поэлементно, одиночное значение - целиком
            Object value = JSON.parse(o);
            // A JSON empty string is treated as no value. Array elements are cast in place, one by
            // one.
            if ("".equals(value)) value = null;

            if (value != null && value.getClass().isArray()) {
                Object[] arr = (Object[]) value;
                for (int i = 0; i < arr.length; ++i) {
                    // приводим к dataType
                    arr[i] = cast(arr[i]);
                }
                value = arr;
            } else {
                value = cast(value);
            }
            this.setRawValue(value);
        }

    }

    /**
     * Вводит значение с web-интерфейса
     * @param o значение
     */
    public void setWebValue(String o) throws InformException, ParseException {
        this.setRawValue(cast(o));
    }

    public DatasetField findFieldPath(Task task, ParametersDatasource datasource, int[] path) throws InformException {
        // Первое число - parameter
        // Как минимум два
        if (path == null || path.length == 0) {
            return null;
        } else if (path.length == 1) {
            return this;
        } else {
            switch (dataType) {
                case DIRECTORY:
                case PRIMARY_KEY: {
                    // The DirectoryField is built lazily once and then cached. A zero refTableId,
                    // or a table unknown to TableDescriptor, gives null with nothing cached.
                    if (directoryField == null) {
                        if (refTableId == 0)
                            return null;
                        if (TableDescriptor.getIfExists(refTableId) == null)
                            return null;

                        FieldDescriptor fieldDescriptor = new FieldDescriptor(id, parameterIndex, name, caption, refTableId);
                        directoryField = new DirectoryField(datasource.ssContext, fieldDescriptor, task, datasource);
                    }
                    DatasourceField field = directoryField;
                    // поехали дальше с каждого пошагово
                    for (int i = 1; i < path.length && field != null; ++i) {
                        int fieldId = path[i];
                        if (field instanceof DirectoryField) {
                            field = ((DirectoryField) field).getDirectoryField(fieldId);
                        } else {
                            // до лицевых полей нельзя по связи
                            field = null;
                            break;
                        }
                    }
                    return field;
                }
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * The IntegerHash key is the parameter id, so ids must be unique within one hash.
     */
    @Override
    public int key(){
        return id;
    }

    public int souCtrlID(){
        return souCtrlID;
    }

    public int[] metadataFilter(){
        // Returns an empty array instead of null when no filter is set.
        return metadataFilter == null ? new int[0] : metadataFilter.toArray();
    }

    /**
     * Признак наличия null среди значений параметра
     * @return признак
     */
    public boolean isWithNull() {
        return withNull;
    }

    public boolean isWithDateTimeInterval(){
        return withDateTimeInterval;
    }

    /**
     * Однократно удаляет null из многозначного значения и выставляет признак withNull.
     * Если после удаления значений не осталось, значение очищается.
     */
    public void compactNulls(){
        // компакт выполняется только один раз
        if( withNullActual )
            return;

        withNullActual = true;
        withNull = false;

        // двигаемся в сторону многозначности
        int count = getValueCount();
        // Scalar, empty and ignored values are not compacted, but they still lock in withNull as
        // false.
        if( count <= 1 )
            return;

        // может придти значение "из вне"
        if( !(getDatasourceBinding() == 0 && getFieldBinding() == 0) )
            return;

        Object rawValue = getRawValue();
        if( !(rawValue instanceof Object[]) )
            return;

        Object[] values = (Object[]) rawValue;

        // есть ли хотя бы один null
        for( Object v : values ){
            if( v == null ){
                withNull = true;
                break;
            }
        }

        // все компактно
        if( !withNull )
            return;

        // копируем без null
        Object[] newValues = new Object[values.length];
        int newCount = 0;
        for( Object v : values ){
            if( v != null )
                newValues[newCount++] = v;
        }

        // If every element was null, the value becomes null and withNull is reset. An all-null
        // array therefore ends up looking like an empty value rather than one that had a null.
        if( newCount == 0 ){
            value = null;
            withNull = false;
            return;
        }

        value = Arrays.copyOf(newValues, newCount);
    }

    /**
     * Expands a single date (days as a double, read via DateTime.toTimeInfo) into a start/end
     * interval chosen by formatId. Unknown format ids fall through with start and end on the same
     * calendar day and zero end millis.
     */
    public static DateTimeInterval wrapUpValue(int formatId, Object value){
        TimeInfo info = new TimeInfo();
        DateTime.toTimeInfo(ValueCaster.toDouble(value), info);

        int endDay = info.day;
        int endMonth = info.month;
        int endYear = info.year;
        int endMillis = 0;

        switch(formatId){
            // The end is the same day plus 86400000 ms (24*60*60*1000), so the interval covers the
            // whole day of the value.
            case 401:
            case 412:
            case 451: {
                // интервал длиной в сутки
                endMillis = 86400000;
                break;
            }
            // The start moves to day 1 and the end to the end of the last day of the month.
            // For example, a February date in a leap year gives Feb 1 to Mar 1.
            case 402:
            case 452: {
                info.day = 1;
                endDay = DateTime.daysInMonth(endMonth, endYear);
                endMillis = 86400000;
                break;
            }
            // The start snaps to the first month of its quarter, and the end to the end of the last
            // day of that quarter's final month. For example, August gives Jul 1 to Oct 1.
            case 411: {
                info.day = 1;
                if( info.month < 4 ) {
                    info.month = 1;
                    endMonth = 3;
                } else if( info.month < 7 ) {
                    info.month = 4;
                    endMonth = 6;
                } else if( info.month < 10 ) {
                    info.month = 7;
                    endMonth = 9;
                } else {
                    info.month = 10;
                    endMonth = 12;
                }

                endDay = DateTime.daysInMonth(endMonth, endYear);
                endMillis = 86400000;
                break;
            }
            // The year runs from Jan 1 to the end of Dec 31. endDay is assigned twice, and only the later
            // value of 31 takes effect.
            case 403: {
                info.day = 1;
                endDay = 1;
                info.month = 1;
                endDay = 31;
                endMonth = 12;
                endMillis = 86400000;
                break;
            }
        }

        DateTimeInterval dti = new DateTimeInterval();
        dti.setStartDate(DateTime.createDateTime(info.year, info.month, info.day, 0, 0, 0, 0));
        dti.setEndDate(DateTime.createDateTime(endYear, endMonth, endDay, 0, 0, 0, endMillis));

        return dti;
    }

    /**
     * Wraps DATE_TIME values of a period-like format into DateTimeInterval. It is skipped when the
     * value is ignored, bound to a parameter or datasource, or already wrapped, so repeated calls
     * do not wrap twice.
     */
    public void makeWrapUp(){
        if( withDateTimeInterval )
            return;

        if( dataType != DataType.DATE_TIME )
            return;

        if( isIgnored )
            return;

        if( paramBinding != 0 )
            return;

        if( datasourceBinding != 0 )
            return;

        Object rawValue = getRawValue();
        if( rawValue == null )
            return;
        if( rawValue instanceof DateTimeInterval ){
            withDateTimeInterval = true;
            return;
        }

        switch(formatId){
            case 401:
            case 402:
            case 403:
            case 411:
            case 412:
            case 451:
            case 452: {
                break;
            }
            default:
                return;
        }

        // Array elements are replaced in place inside the existing array. Hitting an element that
        // is already an interval stops the loop, and later elements are left unwrapped.
        if( rawValue instanceof Object[] ){
            Object[] values = (Object[]) rawValue;
            for( int i = 0; i < values.length; i++ ){
                Object v = values[i];
                if( v == null )
                    continue;
                withDateTimeInterval = true;
                if( v instanceof DateTimeInterval )
                    return;

                values[i] = wrapUpValue(formatId, v);
            }
            return;
        }

        withDateTimeInterval = true;
        value = wrapUpValue(formatId, rawValue);
    }

    /**
     * This is the reverse of makeWrapUp. Every interval is replaced by its start date, so the end
     * date is lost. Arrays are edited in place.
     */
    public void unwrap(){
        withDateTimeInterval = false;

        Object rawValue = getRawValue();
        if( rawValue == null )
            return;
        if( rawValue instanceof Object[] ){
            Object[] values = (Object[]) rawValue;
            for( int i = 0; i < values.length; i++ ){
                Object v = values[i];
                if( v == null )
                    continue;
                if( v instanceof DateTimeInterval )
                    values[i] = ((DateTimeInterval) v).getStartDate();
            }
            return;
        }

        if( !(rawValue instanceof DateTimeInterval ) )
            return;

        // скалярное значение
        value = ((DateTimeInterval) rawValue).getStartDate();
    }

}
