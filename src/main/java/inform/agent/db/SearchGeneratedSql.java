package inform.agent.db;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Подготовленный запрос, описание которого (текст SQL, параметры и признаки)
 * разбирается из тегированных данных.
 */
public class SearchGeneratedSql extends GeneratedSql {

    private InputStream parameters;

    /**
     * Создание класса {@link GeneratedSql} разобранием тегов из массива байт. Теги
     * должны быть определены согласно {@link TaggedWriter}.
     *
     * @param data двоичное описание запроса
     * @throws IOException при ошибке ввода/вывода
     * @throws TaggedReaderException при некорректных заданных тегах
     */
    public SearchGeneratedSql(byte[] data) throws IOException, TaggedReaderException {
        this(new ByteArrayInputStream(data));
    }

    /**
     * Создание класса {@link GeneratedSql} разобранием тегов из потока байт. Теги
     * должны быть определены согласно {@link TaggedWriter}.
     *
     * @param data двоичное описание запроса
     * @throws IOException при ошибке ввода/вывода
     * @throws TaggedReaderException при некорректных заданных тегах
     */
    public SearchGeneratedSql(ByteArrayInputStream data) throws IOException, TaggedReaderException {
        TaggedReader reader = new TaggedReader(data);
        // Reading stops at tag 0; unknown tags fall through the switch and are ignored.
        while(reader.getNextTag() != 0){
            switch (reader.getCurrentTag()){
                case 1: //hasError
                    hasError = true;
                    error = reader.getAnsi();
                    break;
                case 2: //sqlText
                    sqlText = reader.getAnsi();
                    break;
                case 3: //parameters
                    // Kept as a sub-stream and reread by appendParametersTo and logParameters,
                    // each through a new TaggedReader.
                    parameters = reader.getSubStream();
                    break;
                case 4: //emptyDataset
                    emptyDataset = true;
                    break;
                case 5: //advanced
                    advanced = true;
                    break;
                case 7: //disabledLockRecords
                    disabledLockRecords = true;
                    break;
                case 8: //validForSelectBlob
                    validForSelectBlob = true;
                    break;
                case 9: //subject
                    subject = true;
                    break;
                case 10: //невозможно выполнить сортировку
                    failedSort = true ;
                    break;
                case 11: //hasPrimaryKeyExpression
                    hasPrimaryKeyExpression = true;
                    break;
                case 12: //детализация ошибки
                    errorDetailing = reader.getAnsi();
                    break;
            }
        }
    }

    @Override
    public Sorting getSortingGeneration() {
        if (failedSort) return Sorting.FAILED;
        else return Sorting.DEFAULT;
    }

    /**
     * Возврат читалки (стрима) для прочитывания параметров.
     *
     * @return читалка
     */
    @Override
    public TaggedReader getParamersReader() {
        return new TaggedReader(parameters);
    }

    /**
     * Перенос параметров из байт-кода в {@link PreparedStatement}.
     *
     * @param statement выполнитель
     * @return признак валидности SQL-запроса
     * @throws IOException при ошибке ввода/вывода
     * @throws SQLException при ошибке SQL
     * @throws TaggedReaderException при некорректном наименовании тега
     */
    @Override
    public boolean appendParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
        boolean result = true;
        if (parameters == null) return result;
        TaggedReader reader = new TaggedReader(parameters);
        // Numbering continues after values already set, so with 2 existing values the first
        // parameter here becomes 3.
        int paramIndex = statement.getParamValuesCount();

        while(reader.getNextTag() != 0){
            switch (reader.getCurrentTag()){
                case 1: //null
                    int typeId = reader.getInt();
                    DataType dataType = DataType.getDataTypeById(typeId);
                    // An unknown or NONE null type makes the query invalid, and no index is
                    // consumed for it, so later parameters shift down by one.
                    if (dataType == null || dataType == DataType.NONE){
                        result = false;
                    }else {
                        statement.setNull(++paramIndex, dataType.toSqlDataType());
                    }
                    break;
                case 2: //int
                    statement.setInt(++paramIndex, reader.getInt());
                    break;
                case 3: //double
                    statement.setDouble(++paramIndex, reader.getDouble());
                    break;
                case 4: //string
                    statement.setString(++paramIndex, reader.getAnsi());
                    break;
                case 5: //blob
                    statement.setBlob(++paramIndex, reader.getRaw());
                    break;
                case 6: //dateTime
                    // The date is passed on as the raw double; conversion is left to setDateTime.
                    double phenixDate = reader.getDouble();
                    statement.setDateTime(++paramIndex, phenixDate);
                    break;
                case 7: //unicode
                    statement.setString(++paramIndex, reader.getUnicode());
                    break;
                case 8: //bool
                    statement.setBoolean(++paramIndex, (reader.getInt() != 0));
                    break;
            }
        }
        return result;
    }

    @Override
    public void logParameters(int index, StringBuilder log) {
        if (parameters == null) return;
        try {
            // The first separator is the opening brace; it becomes a comma after the first
            // parameter, giving {a,b}, and nothing is written when there are no parameters.
            char comma = '{';
            TaggedReader reader = new TaggedReader(parameters);
            while(reader.getNextTag() != 0){
                log.append(comma);
                switch (reader.getCurrentTag()){
                    case 1: //null
                        int typeId = reader.getInt();
                        DataType dataType = DataType.getDataTypeById(typeId);
                        logParameter(log, index++, dataType).append("null");
                        break;
                    case 2: //int
                        logParameter(log, index++, DataType.INTEGER).append(reader.getInt());
                        break;
                    case 3: //double
                        logParameter(log, index++, DataType.FLOAT)
                                .append(NumberConverter.doubleToString(reader.getDouble()));
                        break;
                    case 4: //string
                       logParameter(log, index++, DataType.STRING).append(reader.getAnsi());
                        break;
                    case 5: //blob
                        // Only the blob size is logged, not its bytes.
                        logParameter(log, index++, DataType.BLOB)
                                .append(reader.getCurrentTagSize()).append(" bytes");
                        break;
                    case 6: //dateTime
                        double phenixDate = reader.getDouble();
                        logParameter(log, index++, DataType.DATE_TIME).append(DateTime.toString(phenixDate));
                        break;
                    case 7: //unicode
                        logParameter(log, index++, DataType.UNICODE).append(reader.getUnicode());
                        break;
                    case 8: //bool
                        logParameter(log, index++, DataType.BOOLEAN).append(reader.getInt() != 0);
                        break;
                }
                comma = ',';
            }
            if (comma != '{') log.append('}');
        } catch (Throwable ex){
            // Logging must not silently drop read errors, so they are rethrown as unchecked
            // InformException.
            throw InformException.wrap(ex);
        }

    }

    public StringBuilder logParameter(StringBuilder log, int index, DataType type){
        // A null type is passed through as null rather than converted.
        log.append(PreparedStatement.sqlDataType2char(type == null ? null : type.toSqlDataType()))
                .append(index).append('@');
        return log;
    }

    private boolean failedSort = false; // признак невозможности сортировки
}
