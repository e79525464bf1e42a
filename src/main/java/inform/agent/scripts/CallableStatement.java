/*
 * Stored procedure support is layered on SqlStatement by overriding prepare, so the base class's
 * preparation produces a callable statement, which is kept in the call field. Output registration
 * and getters all go through call(), which fails with an error until SQL has been prepared.
 * Scripts reach only the methods named in availableJSMethods.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;

import java.sql.SQLException;

/**
 * Script-visible stored procedure call ("{call proc(?, ?)}"): an SqlStatement whose statement is
 * prepared as a call, with output parameters registered by DataTypes id and read after execute.
 * Every output getter returns null for a SQL NULL.
 */
class CallableStatement extends SqlStatement
{

    /**
     * Set only by prepare; stays null until SQL is assigned, which call() checks.
     */
    private inform.agent.db.connect.CallableStatement call;

    CallableStatement(Task task, double connectionID)
        throws InformException, SQLException
    {
        super(task, connectionID);
        // Registers each name in availableJSMethods as a script function backed by the same-named
        // method of this class.
        defineFunctionProperties(availableJSMethods, CallableStatement.class, 0);
    }

    @Override
    public String getClassName()
    {
        return "CallableStatement";
    }

    @Override
    PreparedStatement prepare(DatabaseConnection db, String sql)
        throws SQLException
    {
        // The same object is returned as the PreparedStatement, so parameter setting and execution
        // in the base class act on this call.
        call = db.prepareCall("CallableStatement", sql);
        return call;
    }

    private inform.agent.db.connect.CallableStatement call()
    {
        if (call == null)
            throw new InformException("Не назначен sql в CallableStatement");
        return call;
    }

    /**
     * dataType is a DataTypes id (DataTypes.FLOAT, DataTypes.STRING, ...).
     */
    public void registerOutParameter(int index, int dataType)
        throws SQLException
    {
        DataType type = DataType.getDataTypeById(dataType);
        // An unknown id maps to NONE, so it is rejected instead of being registered.
        if (type == DataType.NONE)
            throw new InformException("Неизвестный тип данных " + dataType);
        // Registration uses the SQL type code of the resolved data type.
        call().registerOutParameter(index, type.getSqlType());
    }

    public Object getDouble(int index)
        throws SQLException
    {
        double value = call().getDouble(index);
        // wasNull reports on the read just made, so it must directly follow getDouble; call is
        // non-null here because call() succeeded.
        return call.wasNull() ? null : value;
    }

    public Object getInt(int index)
        throws SQLException
    {
        int value = call().getInt(index);
        return call.wasNull() ? null : value;
    }

    public Object getBoolean(int index)
        throws SQLException
    {
        boolean value = call().getBoolean(index);
        return call.wasNull() ? null : value;
    }

    public String getString(int index)
        throws SQLException
    {
        return call().getString(index);
    }

    public Object getDateValue(int index)
        throws SQLException
    {
        double value = call().getDateTime(index);
        return call.wasNull() ? null : value;
    }

    public BinaryObject getBlob(int index)
        throws SQLException
    {
        byte[] value = call().getBlobBytes(index);
        return value == null ? null : new BinaryObject(value);
    }

    /**
     * Each name must match a public method of this class, since the constructor binds them by
     * name.
     */
    private static final String availableJSMethods[] =
    {
        "registerOutParameter", "getDouble", "getInt", "getBoolean", "getString", "getDateValue", "getBlob"
    };
}
