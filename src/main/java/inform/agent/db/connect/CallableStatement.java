/*
 * Wraps a JDBC callable statement so its output parameters can be read, by position, through the
 * same getters as result columns. It keeps its own typed reference, also passed to
 * PreparedStatement, so statement() returns the callable type. Under JDBC, output parameters must
 * be registered with registerOutParameter before execution for these getters to return them.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.agent.db.types.Geometry;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Прокси-объект для {@link java.sql.CallableStatement}.
 *
 */
public class CallableStatement extends PreparedStatement implements MultitypeArrayGetter
{
    private final java.sql.CallableStatement statement;

    // ==========================================================================

    public CallableStatement(String comment, String query, java.sql.CallableStatement statement,
            DatabaseConnection connection)
    {
        super(comment, query, statement, connection);
        this.statement = statement;
    }

    // ==========================================================================

    @Override
    protected java.sql.CallableStatement statement()
    {
        return statement;
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return statement.getMetaData().getColumnCount();
    }

    @Override
    public String getColumnLabel(int idx) throws SQLException
    {
        // Parameters have no names here, so the label is the index as text; for example, 3 becomes
        // "3".
        return Integer.toString(idx);
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        return statement.wasNull();
    }

    @Override
    public boolean getBoolean(int idx) throws SQLException
    {
        return statement.getBoolean(idx);
    }

    @Override
    public int getInt(int idx) throws SQLException
    {
        return statement.getInt(idx);
    }

    @Override
    public long getLong(int idx) throws SQLException
    {
        return statement.getLong(idx);
    }

    @Override
    public double getDouble(int idx) throws SQLException
    {
        return statement.getDouble(idx);
    }

    @Override
    public double getDateTime(int idx) throws SQLException
    {
        Timestamp t = statement.getTimestamp(idx);
        // A null SQL timestamp becomes 0.0. Otherwise its epoch milliseconds are converted by
        // DateTime.fromUnixTime.
        return t == null ? 0.0 : DateTime.fromUnixTime(t.getTime());
    }

    @Override
    public Timestamp getTimestamp(int idx) throws SQLException
    {
        return statement.getTimestamp(idx);
    }

    @Override
    public String getString(int idx) throws SQLException
    {
        return statement.getString(idx);
    }

    @Override
    public Geometry getGeometry(int idx) throws SQLException
    {
        // Always throws, so geometry output parameters cannot be read through this class.
        throw new UnsupportedOperationException("Тип \"геометрия\" не поддерживается данной СУБД");
    }

    @Override
    public byte[] getBlobBytes(int idx) throws SQLException
    {
        return statement.getBytes(idx);
    }

    @Override
    public BlobStream getBlobStream(int idx) throws SQLException
    {
        byte b[] = statement.getBytes(idx);
        // The bytes are read fully into memory and wrapped. A null parameter gives a null stream,
        // not an empty one.
        return b == null ? null : new BlobStream.Bytes(b);
    }

    public void registerOutParameter(int idx, int sqlType) throws SQLException
    {
        statement.registerOutParameter(idx, sqlType);
    }

    // ==========================================================================

    @Override
    public int getAsInteger(int colIdx) throws SQLException
    {
        // Implements MultitypeArrayGetter by passing straight to getInt; getAsDouble likewise
        // passes to getDouble.
        return getInt(colIdx);
    }

    @Override
    public double getAsDouble(int colIdx) throws SQLException
    {
        return getDouble(colIdx);
    }

    // ==========================================================================

}
