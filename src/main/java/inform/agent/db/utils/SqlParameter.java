/*
 * Holds one typed SQL bind value and writes it into a prepared statement, an audit record or a log
 * message. A parameter pairs a SqlDataType tag with a SqlParameterValue that keeps each kind of
 * payload in its own slot, and the tag decides which slot each consumer reads. The typed setters
 * fill a slot. While the tag is still UNSUPPORTED, the first setter also fixes the tag, so a
 * parameter made with the no-argument constructor takes its type from its first setter. Copies
 * made by clone, assign or the value constructor get their own SqlParameterValue, so a setter
 * called on one copy does not change the other's slots.
 */
package inform.agent.db.utils;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlParameter {

    /**
     * Caller-assigned number, 0 until setId. The copy constructor and assign copy only type and
     * value, so neither id nor blobRawType carries over to a copy.
     */
    private int id = 0;
    private SqlDataType type;
    private SqlParameterValue value;
    /**
     * Defaults to BINARY. SqlParameterList.addParameter turns a BLOB parameter whose raw type is
     * TEXT into a STRING parameter.
     */
    private FieldDescriptor.BlobRawType blobRawType = FieldDescriptor.BlobRawType.BINARY;

    public SqlParameter(SqlDataType type) {
        this.type = type;
        this.value = new SqlParameterValue();
    }

    public int getId() {
        return id;
    }

    public SqlParameter setId(int id) {
        this.id = id;
        return this;
    }

    public FieldDescriptor.BlobRawType getBlobRawType() {
        return blobRawType;
    }

    public void setBlobRawType(FieldDescriptor.BlobRawType blobRawType) {
        this.blobRawType = blobRawType;
    }

    /**
     * Takes the blob raw type from the field descriptor. It has to run before the parameter is
     * passed to SqlParameterList.addParameter for a text blob to be sent as a string.
     */
    public void prepare(FieldDescriptor fieldDescriptor) {
        blobRawType = fieldDescriptor.getBlobRawType();
    }

    /**
     * UNSUPPORTED means "not yet typed": the first typed setter replaces it with its own type.
     */
    public SqlParameter() {
        this(SqlDataType.UNSUPPORTED);
    }

    private SqlParameter(SqlParameter p) {
        this.type = p.type;
        this.value = new SqlParameterValue(p.value);
    }

    public SqlParameter(SqlDataType type, SqlParameterValue value) {
        this.type = type;
        this.value = new SqlParameterValue(value);
    }

    @Override
    public SqlParameter clone() {
        return new SqlParameter(this);
    }

    public boolean isNull() {
        return value.isNull();
    }

    public SqlParameter setNull() {
        value.setNull();
        return this;
    }

    public SqlParameter setNull(SqlDataType type) {
        this.type = type;
        value.setNull();
        return this;
    }

    public SqlDataType getType() {
        return type;
    }

    public SqlParameterValue get() {
        return value;
    }

    /**
     * The number slot holds a double, so the cast truncates toward zero; a stored 3.9 reads back
     * as 3.
     */
    public int getInteger() {
        return (int) value.getNumber();
    }

    public boolean getBoolean() {
        return value.getBoolean();
    }

    /**
     * Null reads as false. INTEGER and DOUBLE are true when nonzero, so a DOUBLE holding 0.5 gives
     * true. BOOLEAN returns its flag, and every other type gives false.
     */
    public boolean getAsBoolean() {
        if (isNull()) {
            return false;
        }
        switch (type) {
            case INTEGER:
            case DOUBLE:
                return value.getNumber() != 0;
            case BOOLEAN:
                return value.getBoolean();
            default:
                break;
        }
        return false;
    }

    public double getDouble() {
        return value.getNumber();
    }

    public String getString() {
        return value.getString();
    }

    public String getFile() {
        return value.getString();
    }

    public byte[] getBlob() {
        return value.getBlob();
    }

    public Geometry getGeom() {
        return value.getGeom();
    }

    /**
     * TIMESTAMP keeps epoch milliseconds in msecs and converts them through DateTime.fromUnixTime.
     * DATE_TIME and the other types keep a double in the number slot, which is returned unchanged.
     */
    public double getDateTime() {
        if (type == SqlDataType.TIMESTAMP) {
            return DateTime.fromUnixTime(value.msecs);
        } else {
            return value.getNumber();
        }
    }

    /**
     * Reads msecs whatever the type is, so it is only meaningful after setTimestamp.
     */
    public Timestamp getTimestamp() {
        return new Timestamp(value.msecs);
    }

    public long getMSecs() {
        return value.msecs;
    }

    /**
     * The same pattern holds for every setter below: adopt the setter's type if the tag is still
     * UNSUPPORTED, then assert the tag is compatible. The assert is checked only with assertions
     * enabled. INTEGER and DOUBLE share the number slot, so setInteger on a DOUBLE parameter is
     * accepted.
     */
    public SqlParameter setInteger(int v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.INTEGER;
        }
        assert (this.type == SqlDataType.INTEGER || this.type == SqlDataType.DOUBLE);
        value.setNumber(v);
        return this;
    }

    public SqlParameter setBoolean(boolean v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.BOOLEAN;
        }
        assert this.type == SqlDataType.BOOLEAN;
        value.setBoolean(v);
        return this;
    }

    public SqlParameter setDouble(double v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.DOUBLE;
        }
        assert this.type == SqlDataType.INTEGER || this.type == SqlDataType.DOUBLE;
        value.setNumber(v);
        return this;
    }

    /**
     * DATE_TIME is stored as a double in the number slot, unlike setTimestamp, which uses the long
     * msecs slot.
     */
    public SqlParameter setDateTime(double v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.DATE_TIME;
        }
        assert this.type == SqlDataType.DATE_TIME;
        value.setNumber(v);
        return this;
    }

    public SqlParameter setTimestamp(long v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.TIMESTAMP;
        }
        assert this.type == SqlDataType.TIMESTAMP;
        value.setTimestamp(v);
        return this;
    }

    public SqlParameter setString(String v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.STRING;
        }
        assert this.type == SqlDataType.STRING || this.type == SqlDataType.UNICODE;
        value.setString(v);
        return this;
    }

    public SqlParameter setUnicode(String v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.UNICODE;
        }
        assert this.type == SqlDataType.STRING || this.type == SqlDataType.UNICODE;
        value.setString(v);
        return this;
    }

    public SqlParameter setFile(String v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.FILE;
        }
        assert this.type == SqlDataType.FILE;
        value.setString(v);
        return this;
    }

    /**
     * FILE parameters may also take bytes. A null array still marks the value non-null, and
     * applyTo then binds SQL NULL for a BLOB.
     */
    public SqlParameter setBlob(byte[] v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.BLOB;
        }
        assert this.type == SqlDataType.BLOB || this.type == SqlDataType.FILE;
        value.setBlob(v);
        return this;
    }

    public SqlParameter setGeom(Geometry v) {
        if (this.type == SqlDataType.UNSUPPORTED) {
            this.type = SqlDataType.GEOMETRY;
        }
        assert this.type == SqlDataType.GEOMETRY;
        value.setGeom(v);
        return this;
    }

    /**
     * True only for a BLOB parameter whose value is null, whose array is null, or whose array has
     * zero length.
     */
    public boolean isBlobEmpty() {
        return type == SqlDataType.BLOB && value.isBlobEmpty();
    }

    /**
     * Binds at the given one-based index. A null value binds SQL NULL with the parameter's type.
     * DATE_TIME passes the raw double from the number slot, and FILE is bound as its string. A
     * type missing from the switch, such as UNSUPPORTED, binds nothing.
     */
    public void applyTo(int paramIndex, PreparedStatement statement) throws SQLException {

        if (isNull()) {
            statement.setNull(paramIndex, getType());
        } else {
            switch (getType()) {
                case INTEGER:
                    statement.setInt(paramIndex, getInteger());
                    break;
                case DOUBLE:
                    statement.setDouble(paramIndex, getDouble());
                    break;
                case BOOLEAN:
                    statement.setBoolean(paramIndex, getBoolean());
                    break;
                case STRING:
                    statement.setString(paramIndex, getString());
                    break;
                case UNICODE:
                    statement.setNString(paramIndex, getString());
                    break;
                case DATE_TIME:
                    statement.setDateTime(paramIndex, getDouble());
                    break;
                case BLOB:
                    byte[] blbVal = getBlob();
                    if (blbVal != null) {
                        statement.setBlob(paramIndex, blbVal);
                    } else {
                        statement.setNull(paramIndex, getType());
                    }
                    break;
                case FILE:
                    statement.setString(paramIndex, getFile());
                    break;
                case TIMESTAMP:
                    statement.setTimestamp(paramIndex, getTimestamp());
                    break;
                case GEOMETRY:
                    statement.setGeometry(paramIndex, getGeom());
                    break;
            }
        }
    }

    /**
     * Records the value under the field in the audit info. BOOLEAN is stored as the number 1.0 or
     * 0.0, and DATE_TIME goes through getDateTime. For a type with no case here, no setField call
     * is made.
     */
    public void applyTo(int paramIndex, AuditInfo auditInfo, FieldDescriptor fd) throws SQLException {

        if (isNull()) {
            auditInfo.setField(fd).setNull();
        } else {
            switch (getType()) {
                case INTEGER:
                    auditInfo.setField(fd).setNumber(getInteger());
                    break;
                case DOUBLE:
                    auditInfo.setField(fd).setNumber(getDouble());
                    break;
                case BOOLEAN:
                    auditInfo.setField(fd).setNumber(getBoolean() ? 1.0 : 0.0);
                    break;
                case STRING:
                    auditInfo.setField(fd).setString(getString());
                    break;
                case UNICODE:
                    auditInfo.setField(fd).setUnicode(getString());
                    break;
                case DATE_TIME:
                    auditInfo.setField(fd).setDateTime(getDateTime());
                    break;
                case BLOB:
                    auditInfo.setField(fd).setBlob(getBlob());
                    break;

            }
        }
    }

    /**
     * Replaces type and value with a separate copy of p's value; id and blobRawType keep their
     * current values.
     */
    public void assign(SqlParameter p) {

        this.type = p.type;
        this.value = new SqlParameterValue(p.value);
    }

    /**
     * Two nulls are equal, and null never equals non-null. The switch uses this parameter's type
     * only and reads the other's matching slot. DOUBLE compares with ==, so NaN never matches.
     * BLOB, FILE and GEOMETRY always return false, even for identical content.
     */
    public boolean isEqualValue(SqlParameter other) {

        if (isNull()) {
            return other.isNull();
        } else if (other.isNull()) {
            return false;
        } else {
            switch (type) {
                case INTEGER:
                    return getInteger() == other.getInteger();
                case DOUBLE:
                    return getDouble() == other.getDouble();
                case BOOLEAN:
                    return getBoolean() == other.getBoolean();
                case STRING:
                case UNICODE:
                    return getString().equals(other.getString());
                case DATE_TIME:
                    return getDateTime() == other.getDateTime();
                case TIMESTAMP:
                    return getMSecs() == other.getMSecs();
                default:
                    return false;
            }
        }
    }

    /**
     * Blob, file and geometry payloads are written as bracketed placeholders rather than content.
     * DATE_TIME is formatted from the number slot by DateTime.toString, and TIMESTAMP uses
     * Timestamp.toString.
     */
    public void getLogValue(StringBuilder msg) {

        if (isNull()) {
            msg.append("null");
        } else {
            switch (getType()) {
                case INTEGER: {
                    msg.append(getInteger());
                    break;
                }
                case DOUBLE: {
                    msg.append(NumberConverter.doubleToString(getDouble()));
                    break;
                }
                case BOOLEAN: {
                    msg.append(getBoolean());
                    break;
                }
                case STRING: {
                    msg.append(getString());
                    break;
                }
                case UNICODE: {
                    msg.append(getString());
                    break;
                }
                case DATE_TIME: {
                    msg.append(DateTime.toString(getDouble()));
                    break;
                }
                case BLOB: {
                    msg.append("[blob]");
                    break;
                }
                case FILE: {
                    msg.append("[file]");
                    break;
                }
                case TIMESTAMP: {
                    msg.append(getTimestamp());
                    break;
                }
                case GEOMETRY: {
                    msg.append("[geometry]");
                    break;
                }
                default: {
                    msg.append("[unknown]");
                    break;
                }
            }
        }

    }
}
