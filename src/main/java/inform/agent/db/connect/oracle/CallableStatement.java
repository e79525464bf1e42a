/*
 * Callable statement that reads and binds values through the Oracle driver interface, which it
 * keeps beside the generic wrapper. Result sets are wrapped in the Oracle ResultSet class. Blobs
 * are read either as byte arrays or as streams that own the blob. Date-times move between the
 * agent's double form and the seven-byte Oracle DATE layout, which is built by hand in both
 * directions.
 */
package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.adt.Memory;
import inform.agent.db.types.SqlDataType;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.DATE;

class CallableStatement extends inform.agent.db.connect.CallableStatement {
    private final OracleCallableStatement statement;

    CallableStatement(String comment, String sql, OracleCallableStatement statement, Connection connection) {
        super(comment, sql, statement, connection);
        this.statement = statement;
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new inform.agent.db.connect.oracle.ResultSet((OracleResultSet) rs, this, startTime);
    }

    @Override
    public byte[] getBlobBytes(int idx) throws SQLException {
        Blob blob = statement.getBlob(idx);
        try {
            // Reads the whole blob in one call: getBytes is 1-based and the length is cast to int.
            // Only blobs that are not oracle.sql.BLOB are freed afterwards.
            return blob == null ? null : blob.getBytes(1, (int) blob.length());
        } finally {
            if (blob != null && !(blob instanceof BLOB)) {
                blob.free();
            }
        }
    }

    @Override
    public BlobStream getBlobStream(int idx) throws SQLException {
        Blob blob = statement.getBlob(idx);
        // The returned stream frees the blob when it is closed, so the caller must close it.
        return blob == null ? null : new BlobStream(blob);
    }

    @Override
    public double getDateTime(int idx) throws SQLException {
        DATE date = statement.getDATE(idx);
        if (date == null)
            return 0;

        // Decodes the DATE bytes: century and year-in-century are each stored plus 100, and the
        // time fields plus 1. For 1999, bytes[0] is 119 and bytes[1] is 199, which is negative as
        // a signed byte, hence the 0xff mask: (119-100)*100+199-100 = 1999.
        byte[] bytes = date.shareBytes();
        return DateTime.createDateTime((bytes[0] - 100) * 100 + ((int) bytes[1] & 0xff) - 100,
                bytes[2], bytes[3], bytes[4] - 1, bytes[5] - 1, bytes[6] - 1, 0);
    }

    @Override
    public void setNull(int parameterIndex, SqlDataType type) throws SQLException {
        if (type == SqlDataType.GEOMETRY) {
            // A typed null of the SDO_GEOMETRY object type is bound, because an untyped null
            // cannot be used for a STRUCT parameter.
            statement.setNull(parameterIndex, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            setParam(parameterIndex, null, SqlDataType.GEOMETRY);
        } else {
            super.setNull(parameterIndex, type);
        }
    }

    @Override
    public void setBlob(int parameterIndex, byte[] x, int length) throws SQLException {
        setBlob(parameterIndex, Memory.trim(x, length));
    }

    @Override
    public final void setDateTime(int parameterIndex, double x) throws SQLException {
        Calendar cal = DateTime.toCalendar(x);
        // Inverse of getDateTime: for 2024, cent is 20, which gives bytes 120 and 124; the month
        // becomes 1-based, and hour, minute and second each get plus 1.
        int cent = cal.get(Calendar.YEAR) / 100;
        byte[] bytes = {(byte) (cent + 100),
                (byte) (cal.get(Calendar.YEAR) - cent * 100 + 100),
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH),
                (byte) (cal.get(Calendar.HOUR_OF_DAY) + 1),
                (byte) (cal.get(Calendar.MINUTE) + 1),
                (byte) (cal.get(Calendar.SECOND) + 1)
        };
        DATE date = new DATE(bytes);
        statement.setDATE(parameterIndex, date);
        setParam(parameterIndex, date, SqlDataType.DATE_TIME);
    }

    @Override
    public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        statement.setDATE(parameterIndex, new DATE(x));
        setParam(parameterIndex, x, SqlDataType.TIMESTAMP);
    }
}
