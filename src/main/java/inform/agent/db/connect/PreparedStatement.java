/*
 * Wraps a JDBC prepared statement so that each typed setter passes its value to the driver and
 * also records the value and its SqlDataType in two parallel arrays. Those records are read in
 * three places: generateLogMessage builds a trace line with typed parameters, getFullSql builds
 * SQL text with literals put in place of the placeholders, and each execute method copies them
 * into rqStat before running. Every execute method follows the same order: beforeClose, optional
 * trace and collection, beforeExecute, the parameter snapshot, the long-operation hook around the
 * driver call, and duration statistics in finally. After the first addBatch only a rolling hash of
 * the values is kept, so batch logs show a count of sets instead of values.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.GeneratedSqlInfo;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Prepared statement wrapper
 */
public class PreparedStatement extends AbstractStatement {

    /**
     * Starting capacity of both parameter arrays; setParam grows them when a higher index arrives.
     */
    private static final int DEFAULT_PARAM_SIZE = 32;
    /**
     * Strings longer than this are replaced by a StringTop holding only their first 128 characters
     * when parameters are copied into rqStat.
     */
    private static final int TRUNCATED_STRING_LENGTH = 128;

    private final String sql;
    private final java.sql.PreparedStatement statement;
    /**
     * Slot i holds parameter i+1; slots never set stay null, and paramTypes uses the same
     * indexing.
     */
    private Object[] paramValues;
    private SqlDataType[] paramTypes;
    /**
     * Highest 1-based parameter index set since the last clear, not the number of distinct calls.
     */
    private int paramValuesCount;
    /**
     * Starts at 1 and each addBatch adds one, so batchCount - 1 is the number of sets queued;
     * clearBatch puts it back to 1.
     */
    private int batchCount = 1;
    /**
     * Stays as it was unless setSqlInfo finds at least one non-empty part.
     */
    private String sqlInfo = null;
    private final String logComment;
    /**
     * Total computed by the database caps during the last executeBatch.
     */
    private int lastBatchUpdateCount;
    /**
     * Rolling hash of every value given to setParam since the last log message, batch sets
     * included; generateLogMessage prints it in hex and resets it to 0.
     */
    private int hashCode = 0;
    // время начала выполнения запроса
    private long lastStartExecTime;

    public PreparedStatement(String logComment, String sql,
            java.sql.PreparedStatement stmt, DatabaseConnection connection) {
        super(connection, stmt);
        this.sql = sql;
        this.statement = stmt;
        this.logComment = logComment;
    }

    @Override
    protected java.sql.PreparedStatement statement() {
        return statement;
    }

    /**
     * Index is 1-based as in JDBC. The hash step shifts the old hash left by 3, ORs in its right
     * shift by 29 and XORs the value's hash: starting at 0, Integer 5 gives 5, then Integer 2
     * gives (40 | 0) ^ 2 = 42. A null value contributes 0.
     */
    protected void setParam(int index, Object value, SqlDataType type) {
        int vhash = value == null ? 0 : value.hashCode();
        hashCode = (hashCode << 3 | hashCode >> 29) ^ vhash;
        // Once addBatch has run, values are no longer stored; only the hash above keeps changing.
        if (batchCount > 1) {
            return;
        }
        if (paramValues == null) {
            paramValues = new Object[DEFAULT_PARAM_SIZE];
            paramTypes = new SqlDataType[DEFAULT_PARAM_SIZE];
        }
        // Setting index 3 first gives a count of 3, with slots 0 and 1 left null and logged as
        // null.
        paramValuesCount = Math.max(index, paramValuesCount);
        index--;
        // With capacity 32, index 40 doubles it to 64, while index 100 skips doubling and sizes
        // the arrays to exactly 100.
        if (paramValuesCount > paramValues.length) {
            int newSize = paramValues.length * 2;
            if (newSize < paramValuesCount) {
                newSize = paramValuesCount;
            }
            paramValues = Arrays.copyOf(paramValues, newSize);
            paramTypes = Arrays.copyOf(paramTypes, newSize);
        }
        paramValues[index] = value;
        paramTypes[index] = type;
    }

    /**
     * Получение количества параметров в запросе
     *
     * @return количество параметров
     */
    public int getParamValuesCount() {
        return paramValuesCount;
    }

    /**
     * Установка дополнительной информации о запросе для логирования
     *
     * @param info описание запроса
     */
    public void setSqlInfo(GeneratedSqlInfo info) {
        // Joins the non-zero ids and the non-empty script name into a short label such as "u: 5,
        // script: 7"; zero ids and empty names are skipped. addComma marks that something has
        // already been written and is what decides whether sqlInfo is replaced.
        StringBuilder sb = new StringBuilder();
        boolean addComma = false;
        if (info.getUserId() != 0d) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            sb.append("u: ").append(NumberConverter.doubleToString(info.getUserId()));
        }
        if (info.getOwnerId() != 0d) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            sb.append("script: ").append(NumberConverter.doubleToString(info.getOwnerId()));
        }
        // Sets addComma so that the parts after it get a separator.
        if (info.getTableId() != 0d) {
            sb.append("t:").append(NumberConverter.doubleToString(info.getTableId()));
            addComma = true;
        }
        if (info.getSearchId() != 0d) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            sb.append("s:").append(NumberConverter.doubleToString(info.getSearchId()));
        }
        if (info.getUid() != 0) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            sb.append("uid:").append(info.getUid());
        }
        if (info.getScriptName() != null && !info.getScriptName().isEmpty()) {
            if (addComma) {
                sb.append(", ");
            } else {
                addComma = true;
            }
            sb.append("name: ").append(info.getScriptName());
        }
        if (addComma) {
            sqlInfo = sb.toString();
        }
    }

    /**
     * Lowercase nibble lookup table used by appendBytes.
     */
    private final static char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Writes "[<length>x<hex>]", with the hex covering at most the first 32 bytes and "..." added
     * when there are more; the bytes {0x1f, 0xa0} give "[2x1fa0]".
     */
    private static void appendBytes(StringBuilder out, byte[] data) {
        out.append('[').append(data.length).append('x');
        for (int i = 0; i < Math.min(32, data.length); i++) {
            byte b = data[i];
            // The mask is needed because bytes are signed: 0xa0 is -96, which shifts to -6, and -6
            // & 0xF is 10, giving 'a'.
            out.append(HEX[(b >> 4) & 0xF]);
            out.append(HEX[b & 0xF]);
        }
        if (data.length > 32) {
            out.append("...");
        }
        out.append(']');
    }

    /**
     * Only the length survives in a BlobGhost, so it prints "[2048x...]", or "[0x]" when the array
     * was empty.
     */
    private static void appendBytes(StringBuilder out, BlobGhost data) {
        out.append('[').append(data.length).append('x');
        if (data.length > 0) {
            out.append("...");
        }
        out.append(']');
    }

    /**
     * Prints the full length, then the kept first characters, quoted by appendString if needed, as
     * in "[300:abc...]".
     */
    private static void appendStringTop(StringBuilder out, StringTop value) {
        out.append('[').append(value.length).append(':');
        appendString(out, value.top);
        out.append("...]");
    }

    /**
     * Text is written as is unless it holds a control character, a comma or '}', any of which
     * would blur the ", " separators and the closing brace of the log's parameter list. Double
     * quotes are used unless the text has double quotes and no single quotes. Inside the quotes,
     * control characters become a backslash plus their decimal code, and the chosen quote and
     * backslash are escaped, so a,b followed by a newline prints as "a,b\10".
     */
    private static void appendString(StringBuilder out, String text) {
        boolean needQuote = false;
        boolean hasSQuote = false;
        boolean hasDQuote = false;
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            needQuote |= c < 32 || c == ',' || c == '}';
            hasSQuote |= c == '\'';
            hasDQuote |= c == '"';
        }
        if (!needQuote) {
            out.append(text);
            return;
        }
        char quote = '"';
        if (hasDQuote && !hasSQuote) {
            quote = '\'';
        }
        out.append(quote);
        int len = text.length();
        int start = 0;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c < 32 || c == quote || c == '\\') {
                if (i > start) {
                    out.append(text, start, i);
                }
                out.append('\\');
                if (c < 32) {
                    out.append((int) c);
                } else {
                    out.append(c);
                }
                start = i + 1;
            }
        }
        if (len > start) {
            out.append(text, start, len);
        }
        out.append(quote);
    }

    /**
     * Получение сформированного запроса
     *
     * @return строка запроса
     */
    public String getFullSql() {
        // Copies the SQL one character at a time. Quoted sections are passed through unchanged so
        // a '?' inside a literal is not taken as a placeholder, and each '?' outside quotes is
        // replaced by the next recorded value in order.
        StringBuilder result = new StringBuilder();
        int pcount = 0;
        for (int pos = 0; pos < sql.length(); pos++) {
            char c = sql.charAt(pos), cc;
            if (c == '"') { // "abc"
                result.append(c);
                pos++;
                while (pos < sql.length() && (cc = sql.charAt(pos)) != '"') {
                    result.append(cc);
                    // A backslash inside a quoted section copies the following character as well,
                    // so an escaped quote does not end the section.
                    if (cc == '\\') {
                        pos++;
                        result.append(sql.charAt(pos));
                    }
                    pos++;
                }
                // The closing quote is written only if the scan stopped on it and not at the end
                // of the text.
                if (pos < sql.length()) {
                    result.append('"');
                }
            } else if (c == '\'') { // 'abc'
                result.append(c);
                pos++;
                while (pos < sql.length() && (cc = sql.charAt(pos)) != '\'') {
                    result.append(cc);
                    if (cc == '\\') {
                        pos++;
                        result.append(sql.charAt(pos));
                    }
                    pos++;
                }
                if (pos < sql.length()) {
                    result.append('\'');
                }
            } else if (c == '?') {
                // The Nth placeholder takes paramValues[N-1]; placeholders beyond
                // paramValuesCount, including all of them after addBatch has cleared the values,
                // are left as '?'.
                if (pcount < paramValuesCount) {
                    Object p = paramValues[pcount++];
                    if (p == null) {
                        result.append("null");
                    } else if (p instanceof Double) {
                        result.append(NumberConverter.doubleToString((Double) p));
                    } else if (p instanceof java.sql.Timestamp) {
                        // Timestamps and strings are turned into literals by the connection's
                        // database caps, so their text depends on the database type.
                        result.append(connection.getDescriptor().getDatabaseType()
                                .caps().c_dateTime2sql(DateTime.fromUnixTime(((java.sql.Timestamp) p).getTime())));
                    } else if (p instanceof String) {
                        result.append(connection.getDescriptor().getDatabaseType()
                                .caps().c_string2sql((String) p));
                    } else { // можно приводить BOOLEAN Byte Short Integer Long Real
                        result.append(p.toString());
                    }
                } else {
                    result.append(c);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    protected void generateLogMessage(StringBuilder msg) {
        // Builds the form: optional comment, optional "[sqlInfo]", "batch " for batches, the
        // quoted SQL, the hash, then either the parameter list in braces or the number of batch
        // sets.
        if (logComment != null) {
            msg.append(logComment).append(' ');
        }
        if ((sqlInfo != null) && !sqlInfo.isEmpty()) {
            msg.append('[').append(sqlInfo).append("] ");
        }
        if (batchCount > 1) {
            msg.append("batch ");
        }
        msg.append("\"").append(sql).append("\"");
        // hash
        msg.append(" [hash: ").append(Integer.toHexString(hashCode)).append(']');
        // parameters
        if (batchCount == 1) {
            if (paramValuesCount > 0) {
                // The list starts on a new line if the message is already 80 characters long, and
                // a further break is added once the text runs past the previous break point plus
                // 80. With a 50-character message the first break falls at 130.
                final int LINE_LENGTH_LIMIT = 80;
                int msgLength = msg.length();
                if (msgLength >= LINE_LENGTH_LIMIT) {
                    msg.append("\n ");
                }
                int nextBreak = msgLength + LINE_LENGTH_LIMIT;
                msg.append(" {");
                String delimiter = "";
                for (int i = 0; i < paramValuesCount; i++) {
                    msgLength = msg.length();
                    if (msgLength >= nextBreak) {
                        nextBreak = msgLength + LINE_LENGTH_LIMIT;
                        msg.append("\n  ");
                    }
                    msg.append(delimiter);
                    // Passes i + 1 so the logged index matches the 1-based JDBC index.
                    appendLogParameter(msg, paramTypes[i], (i + 1), paramValues[i]);
                    delimiter = ", ";
                }
                msg.append("}");
            }
        } else {
            // Prints the number of addBatch calls, since values from those sets were not kept.
            msg.append(' ').append(batchCount - 1);
            msg.append(" batch sets");
        }
        // Resetting here makes the next message's hash cover only values set after this one.
        hashCode = 0;
    }

    /**
     * One-letter type tag used in front of each logged parameter; null maps to '!' and any type
     * not listed to '?'.
     */
    public static char sqlDataType2char(SqlDataType type) {
        if (type == null) {
            return '!';
        }
        switch (type) {
            case INTEGER:
                return 'i';
            case DOUBLE:
                return 'f';
            case STRING:
                return 's';
            case BLOB:
                return 'r';
            case DATE_TIME:
                return 'd';
            case UNICODE:
                return 'u';
            case BOOLEAN:
                return 'b';
            case TIMESTAMP:
                return 't';
            case GEOMETRY:
                return 'g';
        }
        return '?';
    }

    public static void appendLogParameter(StringBuilder out, SqlDataType type, int index,
            Object value) {
        // Produces entries such as "i2@7" for setInt(2, 7), with the value formatted by its
        // runtime class and not by its declared SqlDataType.
        out.append(sqlDataType2char(type)).append(index).append('@');
        if (value == null) {
            out.append("null");
        } else if (value instanceof Double) {
            out.append(NumberConverter.doubleToString((Double) value));
        } else if (value instanceof java.sql.Timestamp) {
            out.append(DateTime.toLogString(DateTime.fromUnixTime(((java.sql.Timestamp) value).getTime())));
        } else if (value instanceof byte[]) {
            appendBytes(out, (byte[]) value);
        } else if (value instanceof BlobGhost) {
            appendBytes(out, (BlobGhost) value);
        } else if (value instanceof StringTop) {
            appendStringTop(out, (StringTop) value);
        } else if (value instanceof String) {
            appendString(out, (String) value);
        } else { // можно приводить  BOOLEAN, INTEGER, LONG, FLOAT, SHORT
            out.append(value.toString());
        }
    }

    /**
     * Copies the first count values for rqStat, replacing each byte array with a BlobGhost of its
     * length and each string longer than TRUNCATED_STRING_LENGTH with a StringTop, so the copy
     * holds only lengths and prefixes of those values.
     */
    private static Object[] sliceParameters(Object[] params, int count, boolean truncateStrings) {
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            Object value = params[i];
            if (value instanceof byte[]) {
                value = new BlobGhost(((byte[]) value).length);
            } else if (value instanceof String) {
                String str = (String) value;
                if (str.length() > TRUNCATED_STRING_LENGTH) {
                    value = new StringTop(str);
                }
            }
            result[i] = value;
        }
        return result;
    }

    /**
     * Местозаполнитель для BLOB
     */
    static class BlobGhost {

        /**
         * Byte count of the array this placeholder stands for.
         */
        final int length;

        BlobGhost(int length) {
            this.length = length;
        }
    }

    /**
     * Местозаполнитель для длинной строки
     */
    static class StringTop {

        /**
         * Length of the whole original string, printed before the kept prefix.
         */
        final int length;
        final String top;

        StringTop(String value) {
            this.length = value.length();
            // Only called for strings longer than TRUNCATED_STRING_LENGTH, so the substring end is
            // always in range.
            this.top = value.substring(0, TRUNCATED_STRING_LENGTH);
        }
    }

    /**
     * Выполнение запроса, возвращающего результат
     *
     * @param ssContext контекст выполнения скрипта
     * @return набор записей, сформированный по запросу
     * @throws SQLException
     */
    public final ResultSet executeQuery(SSContext ssContext) throws SQLException {
        beforeClose();
        if (Ini.TraceSql) {
            Core.logger.logSql(getLogMessage(), connection);
        }
        if (Core.logger.getCollectSql()) {
            Core.logger.collectSql(connection, getFullSql());
        }
        beforeExecute(ssContext, sql);
        // The snapshot is taken before execution so that a failing statement still has its
        // parameters in rqStat.
        if (paramTypes != null && paramValues != null) {
            rqStat.paramTypes = Arrays.copyOf(paramTypes, paramValuesCount);
            rqStat.paramValues = sliceParameters(paramValues, paramValuesCount, false);
        }
        rqStat.comments = logComment;
        rqStat.sqlInfo = sqlInfo;
        long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        // Kept in a field so that getResultSet can later wrap a result with the same start time.
        rqStat.startTime = lastStartExecTime = System.currentTimeMillis();
        // Paired with endLongOperation in finally, which runs whether the driver call returns or
        // throws.
        connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
        try {
            ResultSet result = newResultSet(statement.executeQuery(), lastStartExecTime);
            result.startFetchTime = System.currentTimeMillis();
            // Set here for the slow-query message, then overwritten in finally with the full time,
            // including creation of the result wrapper.
            rqStat.executeDurationNano = System.nanoTime() - startNanoTime;
            longSQLMessage(rqStat.executeDurationNano / 1000000l, Ini.TraceSql, false);
            return result;
        } catch (SQLException ex) {
            // On failure the connection is marked dirty and the wrapped error is stored in rqStat
            // before being thrown.
            connection.setDirty();
            SQLException generatedError = generateError(ex);
            rqStat.exception = generatedError;
            throw generatedError;
        } finally {
            connection.hook.endLongOperation();
            long executeNanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = executeNanoTime;
            statSql(executeNanoTime / 1000000l);
        }
    }

    /**
     * Выполнение запроса, возвращающего информацию об обновлении данных
     *
     * @param ssContext контекст выполнения скрипта
     * @return количество обновлённых записей, если запрос не возвращает число,
     * то вернёт ноль
     * @throws SQLException
     */
    @SuppressWarnings("finally")
    public final int executeUpdate(SSContext ssContext) throws SQLException {
        beforeClose();
        // Called before tracing and execution because this statement may change data.
        connection.possibleWriteOperation();
        if (Ini.TraceSql) {
            Core.logger.logSql(getLogMessage(), connection);
        }
        if (Core.logger.getCollectSql()) {
            Core.logger.collectSql(connection, getFullSql());
        }
        beforeExecute(ssContext, sql);
        if (paramTypes != null && paramValues != null) {
            rqStat.paramTypes = Arrays.copyOf(paramTypes, paramValuesCount);
            rqStat.paramValues = sliceParameters(paramValues, paramValuesCount, true);
        }
        rqStat.comments = logComment;
        rqStat.sqlInfo = sqlInfo;
        long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        rqStat.startTime = lastStartExecTime = System.currentTimeMillis();
        connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
        try {
            // statRMod below receives this raw driver count, before any negative value is
            // replaced.
            int result = statement.executeUpdate();
            if (isLogDangerSQL) {
                logDangerSql();
            }
            long nanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = nanoTime;
            longSQLMessage(nanoTime / 1000000l, Ini.TraceSql, true);
            statRMod(result);
            // A negative count falls back to the statement's update count, and if that is also
            // negative 0 is returned, so callers never see a negative result.
            if (result < 0) {
                result = statement.getUpdateCount();
                if (result < 0) {
                    result = 0;
                }
            }
            rqStat.recordCount = result;
            return result;
        } catch (SQLException ex) {
            connection.setDirty();
            SQLException generatedError = generateError(ex);
            rqStat.exception = generatedError;
            throw generatedError;
        } finally {
            connection.hook.endLongOperation();
            long executeNanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = executeNanoTime;
            statSql(executeNanoTime / 1000000l);
        }
    }

    /**
     * Выполнение произвольного запроса
     *
     * @param ssContext контекст выполнения скрипта
     * @return <PRE>-1</PRE> - запрос не обновляет данные, всё обновлённые записи
     * @throws SQLException
     */
    @SuppressWarnings("finally")
    public final int execute(SSContext ssContext) throws SQLException {
        beforeClose();
        connection.possibleWriteOperation();
        if (Ini.TraceSql) {
            Core.logger.logSql(getLogMessage(), connection);
        }
        if (Core.logger.getCollectSql()) {
            Core.logger.collectSql(connection, getFullSql());
        }
        beforeExecute(ssContext, sql);
        if (paramTypes != null && paramValues != null) {
            rqStat.paramTypes = Arrays.copyOf(paramTypes, paramValuesCount);
            rqStat.paramValues = sliceParameters(paramValues, paramValuesCount, false);
        }
        rqStat.comments = logComment;
        rqStat.sqlInfo = sqlInfo;
        long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        rqStat.startTime = lastStartExecTime = System.currentTimeMillis();
        connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
        try {
            // Stays -1 when the first result is a result set; the update count, the danger log and
            // statRMod are used only for update results.
            int updateCount = -1;
            boolean result = statement.execute();
            if (result == false) {
                if (isLogDangerSQL) {
                    logDangerSql();
                }
            }
            long nanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = nanoTime;
            longSQLMessage(nanoTime / 1000000l, Ini.TraceSql, true);
            if (result == false) {
                updateCount = statement.getUpdateCount();
                rqStat.recordCount = updateCount;
                statRMod(updateCount);
            }
            return updateCount;
        } catch (SQLException ex) {
            connection.setDirty();
            SQLException generatedError = generateError(ex);
            rqStat.exception = generatedError;
            throw generatedError;
        } finally {
            connection.hook.endLongOperation();
            long executeNanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = executeNanoTime;
            statSql(executeNanoTime / 1000000l);
        }
    }

    /**
     * Установка параметра, заданного как <PRE>null</PRE>
     *
     * @param parameterIndex номер параметра
     * @param sqlType тип данных SQL
     * @throws SQLException
     */
    public void setNull(int parameterIndex, SqlDataType sqlType) throws SQLException {
        // Null binding goes through the connection's own handler instead of the driver's setNull;
        // the null is still recorded with its type for logging.
        connection.custom_PreparedStatement_setNull(statement, parameterIndex, sqlType);
        setParam(parameterIndex, null, sqlType);
    }

    /**
     * Установка параметра-флага
     *
     * @param parameterIndex номер параметра
     * @param x флаг, принимающий значения <PRE>true</PRE> или <PRE>false</PRE>
     * @throws SQLException
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        statement.setBoolean(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.BOOLEAN);
    }

    /**
     * Установка параметра , заданного геометрическим образом
     *
     * @param parameterIndex номер параметра
     * @param x геометрия
     * @throws SQLException
     */
    public void setGeometry(int parameterIndex, Geometry x) throws SQLException {
        // Throws on every call and binds nothing; a subclass for a database with geometry support
        // has to override it.
        throw new UnsupportedOperationException("Тип \"геометрия\" не поддерживается данной СУБД");
    }

    /**
     * Установка целочисленного параметра
     *
     * @param parameterIndex номер параметра
     * @param x значение типа "целое"
     * @throws SQLException
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        statement.setInt(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.INTEGER);
    }

    /**
     * Установка параметра, содержащего число с "плавающей точкой"
     *
     * @param parameterIndex номер параметра
     * @param x значение вещественного типа
     * @throws SQLException
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        statement.setDouble(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.DOUBLE);
    }

    /**
     * Установка параметра-строки
     *
     * @param parameterIndex номер параметра
     * @param x строка
     * @throws SQLException
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        statement.setString(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.STRING);
    }

    /**
     * Установка параметра-строки
     *
     * @param parameterIndex номер параметра
     * @param x строка
     * @throws SQLException
     */
    public void setNString(int parameterIndex, String x) throws SQLException {
        statement.setNString(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.UNICODE);
    }

    /**
     * Установка параметра, заданного двоичным кодом
     *
     * @param parameterIndex номер параметра
     * @param x массив байтов, описывающий двоичный код
     * @throws SQLException
     */
    public void setBlob(int parameterIndex, byte[] x) throws SQLException {
        statement.setBytes(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.BLOB);
    }

    /**
     * Установка массива двоичных данных
     *
     * @param parameterIndex номер параметра
     * @param x массив байтов
     * @param length длина данных
     * @throws SQLException
     */
    public void setBlob(int parameterIndex, byte[] x, int length) throws SQLException {
        // When length covers the whole array this becomes a plain byte binding; otherwise the
        // first length bytes are streamed through setBlob. The whole array is recorded, so the log
        // shows x.length.
        if (x.length == length) {
            setBlob(parameterIndex, x);
        } else {
            InputStream stream = new ByteArrayInputStream(x, 0, length);
            statement.setBlob(parameterIndex, stream, length);
            setParam(parameterIndex, x, SqlDataType.BLOB);
        }
    }

    /**
     * Установка двоичных данных
     *
     * @param parameterIndex номер параметра
     * @param x массив байтов
     * @param offset смещение в массиве
     * @param length длина данных
     * @throws SQLException
     */
    public void setBlob(int parameterIndex, byte[] x, int offset, int length) throws SQLException {
        // Only offset 0 with a full-length slice takes the plain byte path; any other slice is
        // streamed from offset.
        if (offset == 0 && x.length == length) {
            setBlob(parameterIndex, x);
        } else {
            InputStream stream = new ByteArrayInputStream(x, offset, length);
            statement.setBlob(parameterIndex, stream, length);
            setParam(parameterIndex, x, SqlDataType.BLOB);
        }
    }

    /**
     * Установка даты и времени, заданных в Informa
     *
     * @param parameterIndex номер параметра
     * @param x дата и время в формате Informa
     * @throws SQLException
     */
    public void setDateTime(int parameterIndex, double x) throws SQLException {
        // Converts the Informa date value to a Timestamp, so it is bound and logged as TIMESTAMP.
        setTimestamp(parameterIndex, DateTime.toSqlTime(x));
    }

    /**
     * Установка даты и времени
     *
     * @param parameterIndex номер параметра
     * @param x отметка времени
     * @throws SQLException
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
        statement.setTimestamp(parameterIndex, x);
        setParam(parameterIndex, x, SqlDataType.TIMESTAMP);
    }

    /**
     * Keeps the array capacity and nulls only the values; old types may remain, but every reader
     * stops at paramValuesCount, which is now 0.
     */
    private void clearInternalParams() {
        paramValuesCount = 0;
        if (paramValues != null) {
            Arrays.fill(paramValues, null);
        }
    }

    /**
     * Очистка параметров запроса
     *
     * @throws SQLException
     */
    public void clearParameters() throws SQLException {
        statement.clearParameters();
        clearInternalParams();
    }

    /**
     * After the first call batchCount is above 1, so later setters record only the hash until
     * clearBatch.
     */
    public void addBatch() throws SQLException {
        statement.addBatch();
        clearInternalParams();
        batchCount++;
    }

    /**
     * Получение метаданных, описывающих параметры запроса
     *
     * @return объект, хранящий информацию о метаданных
     * @throws SQLException
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return statement.getParameterMetaData();
    }

    /**
     * Wraps the driver's current result with the start time of the last execute; returns null when
     * the driver has no result set.
     */
    public ResultSet getResultSet() throws SQLException {
        java.sql.ResultSet rs = statement.getResultSet();
        if (rs == null) {
            return null;
        }
        ResultSet result = newResultSet(rs, lastStartExecTime);
        result.startFetchTime = System.currentTimeMillis();
        return result;
    }

    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    /**
     * Очистка пакета запросов
     *
     * @throws SQLException
     */
    public void clearBatch() throws SQLException {
        // batchCount goes back to 1 only when the driver call succeeds. On failure the connection
        // is marked dirty and the log message is put in the SQLState argument of the new
        // exception.
        try {
            statement.clearBatch();
            batchCount = 1;
        } catch (SQLException ex) {
            connection.setDirty();
            throw new SQLException(ex.toString(), getLogMessage(), ex);
        }
    }

    /**
     * Factory used by executeQuery and getResultSet, so a subclass can return its own ResultSet
     * type.
     */
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new ResultSet(rs, this, startTime);
    }

    public void setTableDesc(TableDescriptor tableDesc) {
        this.tableDescriptor = tableDesc;
    }

    public int getLastBatchUpdateCount() {
        return lastBatchUpdateCount;
    }

    /**
     * Выполнение пакета запросов. Если пакет поддерживается, то это быстее, чем
     * последовательно выполнить запросы каждый запрос.
     *
     * @param ssContext контекст выполняемого скрипта
     * @return массив обновлённых записей, если они возвращаются со стороны
     * базы, может быть <PRE>SUCCESS_NO_INFO</PRE>, если обновление
     * записей не возвращается
     * @throws SQLException
     */
    @SuppressWarnings("finally")
    public final int[] executeBatch(SSContext ssContext) throws SQLException {
        beforeClose();
        connection.possibleWriteOperation();
        if (Ini.TraceSql) {
            Core.logger.logSql(getLogMessage(), connection);
        }
        if (Core.logger.getCollectSql()) {
            Core.logger.collectSql(connection, getFullSql());
        }
        beforeExecute(ssContext, sql);
        if (paramTypes != null && paramValues != null) {
            rqStat.paramTypes = Arrays.copyOf(paramTypes, paramValuesCount);
            rqStat.paramValues = sliceParameters(paramValues, paramValuesCount, false);
        }
        rqStat.comments = logComment;
        rqStat.sqlInfo = sqlInfo;
        long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        rqStat.startTime = lastStartExecTime = System.currentTimeMillis();
        connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
        try {
            int[] counts = statement.executeBatch();
            int updatedCount = 0;
            // The database caps work out the total from the driver's per-set counts and may query
            // the statement itself.
            DatabaseCaps caps = connection.descriptor.getDatabaseType().caps();
            try {
                lastBatchUpdateCount = caps.calculateUpdatesCount(counts, statement);
                updatedCount = lastBatchUpdateCount;
                rqStat.recordCount = updatedCount;
            } finally {
                if (isLogDangerSQL) {
                    logDangerSql(updatedCount);
                }
            }
            // Statistics are recorded only for a positive total; the raw driver array is returned
            // unchanged.
            if (lastBatchUpdateCount > 0) {
                statRMod(lastBatchUpdateCount);
            }
            return counts;
        } catch (SQLException ex) {
            connection.setDirty();
            SQLException generatedError = generateError(ex);
            rqStat.exception = generatedError;
            throw generatedError;
        } finally {
            connection.hook.endLongOperation();
            long executeNanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = executeNanoTime;
            statSql(executeNanoTime / 1000000l);
        }
    }

    /**
     * Проверка, закрыт ли запрос
     *
     * @return <PRE>true</PRE>, если запрос закрыт, и <PRE>false</PRE> -
     * иначе.
     */
    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }
}
