/*
 * An ordered list of values for the placeholders of a generated query. Each value is added through
 * the add methods, expanded from a script Parameter, copied from another list, or read from a
 * tagged stream. The order of addition must match the order of the placeholders, because
 * QueryGeneratedSql binds the items by their position. getLog writes the same items in the same
 * order.
 */
package inform.agent.scripts.sql;

import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Values bound to the placeholders of a generated query, in placeholder order.
 */
public class QueryParameterList {

    public ArrayList<QueryParameter> items() {
        return items;
    }

    /**
     * Every add goes through this method, which appends a new item and returns it so the caller
     * can set the value field that fits its type.
     */
    private QueryParameter add(SqlDataType type) {
        QueryParameter p = new QueryParameter(type);
        items.add(p);
        return p;
    }

    private void addNull(SqlDataType type) {
        add(type).isNull = true;
    }

    public void addInt(int value) {
        add(SqlDataType.INTEGER).numberValue = value;
    }

    public void addDouble(double value) {
        add(SqlDataType.DOUBLE).numberValue = value;
    }

    public void addDateTime(double value) {
        add(SqlDataType.DATE_TIME).numberValue = value;
    }

    public void addBool(boolean value) {
        add(SqlDataType.BOOLEAN).booleanValue = value;
    }

    public void addAnsiString(String value) {
        add(SqlDataType.STRING).stringValue = value;
    }

    public void addUTFString(String value) {
        add(SqlDataType.UNICODE).stringValue = value;
    }

    /**
     * One value per value of the parameter; an ignored parameter gives a single null.
     */
    public void addParam(Parameter param) {
        // The SQL type taken from the parameter's data type decides both the stored type and which
        // getter reads each value.
        SqlDataType type = param.getDataType().toSqlDataType();
        // An ignored parameter adds exactly one typed null, however many values it holds.
        if (param.getIsIgnored()) {
            addNull(type);
            return;
        }
        // Adds one item per value. For example, a parameter with three values, the second of them
        // null, adds an integer, a null and an integer, so the positions stay aligned. A parameter
        // with no values adds nothing.
        for (int i = 0, n = param.getValueCount(); i < n; i++) {
            Object value = param.getRawValueByIndex(i);
            if (value == null) {
                addNull(type);
                continue;
            }
            switch (type) {
                case INTEGER: addInt(param.getAsIntNumberByIndex(i)); break;
                case DOUBLE: addDouble(param.getAsNumberByIndex(i)); break;
                case DATE_TIME: case TIMESTAMP: addDateTime(param.getAsDateValueByIndex(i)); break;
                case BOOLEAN: addBool(param.getAsBooleanByIndex(i)); break;
                case UNICODE: addUTFString(param.getAsStringByIndex(i)); break;
                // A blob has no typed getter, so its raw value is converted with
                // ValueCaster.toBytes.
                case BLOB: add(type).blobValue = ValueCaster.toBytes(value); break;
                // STRING and any other type not listed above are stored as their string.
                default: add(type).stringValue = param.getAsStringByIndex(i);
            }
        }
    }

    public void addFrom(QueryParameterList list) {
        // ArrayList.addAll adds the same QueryParameter objects, so both lists share them.
        items.addAll(list.items);
    }

    /**
     * Reads parameters in the form of generated search SQL: 1 null (data type id), 2 int, 3 double,
     * 4 ANSI string, 5 blob, 6 date-time, 7 Unicode string, 8 boolean.
     */
    public void addFromStream(TaggedReader reader) throws IOException {
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                // Tag 1 carries a data type id rather than a value. The id is converted to the SQL
                // type of the null.
                case 1: addNull(DataType.getDataTypeById(reader.getInt()).toSqlDataType()); break;
                case 2: addInt(reader.getInt()); break;
                case 3: addDouble(reader.getDouble()); break;
                case 4: addAnsiString(reader.getAnsi()); break;
                case 5: add(SqlDataType.BLOB).blobValue = reader.getRaw(); break;
                case 6: addDateTime(reader.getDouble()); break;
                case 7: addUTFString(reader.getUnicode()); break;
                // Tag 8 is an integer, and any non-zero value reads as true. Tags not listed here
                // are skipped.
                case 8: addBool(reader.getInt() != 0); break;
            }
        }
    }

    /** Appends the values as {s1@value,i2@value}; nothing when there are none */
    public void getLog(StringBuilder log) {
        // Numbering starts at 1, the index of the first placeholder.
        getLog(1, log);
    }

    void getLog(int index, StringBuilder log) {
        // The first item writes the opening brace and later items write commas. For example, two
        // items give {x,y}. If the separator is still '{' at the end, nothing was written, so no
        // closing brace is added.
        char separator = '{';
        for (QueryParameter p : items) {
            log.append(separator);
            // Each item takes the next index, so logged numbers follow placeholder positions.
            PreparedStatement.appendLogParameter(log, p.type, index++, p.getLogValue());
            separator = ',';
        }
        if (separator != '{')
            log.append('}');
    }

    private final ArrayList<QueryParameter> items = new ArrayList<>();
}
