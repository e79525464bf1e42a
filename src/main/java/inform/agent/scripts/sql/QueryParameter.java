/*
 * One value for a placeholder, tagged with its SqlDataType. The fields are package-private:
 * QueryParameterList fills them and QueryGeneratedSql reads them. Only the value field that
 * matches the type is meaningful, and when isNull is set no value field is read.
 */
package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.agent.db.types.SqlDataType;

import java.sql.Timestamp;

/**
 * One bound value of a generated query, in the order of its placeholder.
 */
public class QueryParameter {

    QueryParameter(SqlDataType type) {
        this.type = type;
    }

    public SqlDataType getType() {
        return type;
    }

    public boolean getIsNull() {
        return isNull;
    }

    /** Number, date-time and integer values */
    public double getNumberValue() {
        return numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }

    /** The value as written to logs */
    Object getLogValue() {
        if (isNull)
            return null;
        switch (type) {
            // Dates are turned into java.sql.Timestamp through DateTime.toUnixTime, because
            // Timestamp takes milliseconds since the epoch. UNICODE and STRING both fall to the
            // default and log their string.
            case INTEGER: return (int) numberValue;
            case DOUBLE: return numberValue;
            case DATE_TIME: case TIMESTAMP: return new Timestamp(DateTime.toUnixTime(numberValue));
            case BOOLEAN: return booleanValue;
            case BLOB: return blobValue;
            default: return stringValue;
        }
    }

    /**
     * Fixed at construction, so code reading the value can choose its field by type.
     */
    final SqlDataType type;
    boolean isNull;
    double numberValue;
    String stringValue;
    boolean booleanValue;
    byte[] blobValue;
}
