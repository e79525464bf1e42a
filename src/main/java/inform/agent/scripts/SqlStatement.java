/*
 * Wraps a prepared JDBC-style statement as a Rhino script object, so scripts can assign SQL, bind
 * parameters, run the statement or a batch, and walk the result rows. setSql prepares the
 * statement on the connection opened in the constructor. The setX methods bind parameters, and
 * execute runs the statement and, when it yields rows, builds one typed ResultField per column.
 * next() then reloads every field from the current row, and scripts read each column as a property
 * by its upper-cased label. close or a new setSql releases the statement, the result set and the
 * fields together.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.scripts.libs.SdoLibrary;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class SqlStatement extends ScriptableObject
{

    /**
     * Base of the per-column wrappers. It is an inner class, so getAsDate can reach the owning
     * statement's task. The subclasses fill strValue, numValue, blobValue or their own field in
     * load, and next() resets isNull, numValue and strValue before each load.
     */
    abstract class ResultField extends ScriptableObject
    {

        String name;
        String rawName;
        String strValue;
        double numValue;
        byte[] blobValue;
        boolean isNull;

        /**
         * Must run after name and rawName are assigned, as prepareResultSet does, because
         * putConstProperty stores the values present at this moment.
         */
        public void init(DataType type)
        {

            // Rhino's defineProperty binds each name to a getter by name, so "asString" is served
            // by getAsString and "isNull" by getIsNull; with READONLY no setter is looked up.
            for (String constName : availJSFieldPropertiesNames)
                defineProperty(constName, ResultField.class, READONLY);
            putConstProperty(this, "name", name);
            putConstProperty(this, "rawName", rawName);
            putConstProperty(this, "dataType", type.getTypeId());

        }

        public double getAsNumber()
        {
            return numValue;
        }

        public boolean getAsBoolean()
        {
            return numValue != 0;
        }

        public boolean getIsNull()
        {
            return isNull;
        }

        /**
         * Converts the stored numeric date through DateTime.toUnixTime and constructs a script
         * Date in the host's top-level scope. It needs a current Rhino Context, and the host must
         * be a ScriptableHost or the cast throws.
         */
        public Scriptable getAsDate()
        {
            Object[] ctorArgs =
            {
                DateTime.toUnixTime(numValue)
            };
            return Context.getCurrentContext().newObject(((ScriptableHost)task.getHost()).getTopLevelScope(), "Date", ctorArgs);
        }

        /**
         * Returns the raw stored number without conversion; setDateValue accepts the same
         * representation.
         */
        public double getAsDateValue()
        {
            return numValue;
        }

        public String getAsString()
        {
            return strValue;
        }

        public abstract Object getValue();

        public abstract void load(ResultSet rs, int inx)
            throws Exception;
    }

    class ResultStringField extends ResultField
    {

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            // wasNull only reports on the column read just before it, so it must follow getString
            // directly.
            strValue = rs.getString(inx);
            isNull = rs.wasNull();
            // A SQL NULL reads as "" through asString, while getValue still reports null by
            // checking isNull.
            if (isNull)
                strValue = "";
        }

        public Object getValue()
        {
            if (isNull)
                return null;
            else
                return strValue;
        }

        public String getClassName()
        {
            return "ResultStringField";
        }

        public String toString()
        {
            return (new StringBuilder()).append("string field ").append(name).toString();
        }

        ResultStringField()
        {
        }

    }

    class ResultNumberField extends ResultField
    {

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            numValue = rs.getDouble(inx);
            isNull = rs.wasNull();
        }

        public Object getValue()
        {
            if (isNull)
                return null;
            else
                return new Double(numValue);
        }

        public String getClassName()
        {
            return "ResultNumberField";
        }

        /**
         * Formats lazily and caches the text; next() clears strValue, so each row is formatted at
         * most once.
         */
        public String getAsString()
        {
            if (strValue == null)
                if (isNull)
                    strValue = "";
                else
                    strValue = NumberConverter.doubleToString(numValue);
            return strValue;
        }

        public String toString()
        {
            return (new StringBuilder()).append("number field ").append(name).toString();
        }

        ResultNumberField()
        {
        }
    }

    class ResultDateField extends ResultField
    {

        /**
         * One formatter per date field, reused for every row.
         */
        private final Format format = FormatManager.createFormat(410, DataType.DATE_TIME, null);

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            double value = rs.getDateTime(inx);
            isNull = rs.wasNull();
            // On NULL the reset value from next() (0.0) stays in numValue.
            if (!isNull)
                numValue = value;
        }

        public Object getValue()
        {
            if (isNull)
                return null;
            else
                return new Double(numValue);
        }

        public String getAsString()
        {
            if (strValue == null)
                if (isNull)
                    strValue = "";
                else
                    strValue = format.format(numValue);
            return strValue;
        }

        public String getClassName()
        {
            return "ResultDateField";
        }

        public String toString()
        {
            return (new StringBuilder()).append("date field ").append(name).toString();
        }

        ResultDateField()
        {
        }
    }

    class ResultBoolField extends ResultField
    {

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            // A NULL boolean is read as false, leaving numValue at 0, and only the wasNull check
            // that follows marks it null.
            if (rs.getBoolean(inx))
                numValue = 1.0D;
            else
                numValue = 0.0D;
            isNull = rs.wasNull();
        }

        public Object getValue()
        {
            if (isNull)
                return null;
            else
                return new Boolean(numValue != 0.0D);
        }

        public String getClassName()
        {
            return "ResultBoolField";
        }

        public String getAsString()
        {
            if (strValue == null)
                if (isNull)
                    strValue = "";
                else
                    strValue = Boolean.toString(numValue != 0.0D);
            return strValue;
        }

        public String toString()
        {
            return (new StringBuilder()).append("bool field ").append(name).toString();
        }

        ResultBoolField()
        {
        }
    }

    class ResultGeometryField extends ResultField
    {

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            geometry = SdoLibrary.createGeometryObject(rs.getGeometry(inx));
            // Here null is derived from the converted object and not from wasNull.
            isNull = geometry == null;
        }

        public Object getValue()
        {
            if (isNull)
                return null;
            else
                return geometry;
        }

        public String getClassName()
        {
            return "ResultGeometryField";
        }

        public Object getAsGeometry()
        {
            return geometry;
        }

        Object geometry;

        public ResultGeometryField()
        {
            // Adds the geometry-only getter on top of the common properties defined in init.
            defineProperty("asGeometry", getClass(), READONLY);
        }
    }

    class ResultBlobField extends ResultField
    {

        public void load(ResultSet rs, int inx)
            throws Exception
        {
            data = rs.getBlobBytes(inx);
            // A NULL blob is marked by a null byte array.
            isNull = data == null;
        }

        public Object getValue()
        {
            // Each call wraps the bytes in a new BinaryObject.
            if (isNull)
                return null;
            else
                return new BinaryObject(data);
        }

        public String getClassName()
        {
            return "ResultBlobField";
        }

        public Object getAsBinary()
        {
            return new BinaryObject(data);
        }

        private byte data[];

        public ResultBlobField()
        {
            defineProperty("asBinary", getClass(), READONLY);
        }
    }

    // Maps a java.sql.Types code to the matching result field wrapper; null for unsupported types.
    private ResultField createField(int sqlType)
        throws InformException
    {
        // Grouped by java.sql.Types codes: BLOB and BINARY become blob fields; DATE, TIME and
        // TIMESTAMP become date fields; BIT and BOOLEAN become boolean fields; the character,
        // NULL, OTHER and CLOB kinds become strings; the integer and decimal kinds become numbers;
        // STRUCT becomes geometry.
        switch (sqlType)
        {
            // prepareResultSet turns this null into an error that names the column and its type
            // code.
            default:
                return null;

            case 2004:
            case -2:
                return new ResultBlobField();

            case 91: 
            case 92: 
            case 93: 
                return new ResultDateField();

            case -7: 
            case 16: 
                return new ResultBoolField();

            case -16: 
            case -15: 
            case -9: 
            case -1: 
            case 0: 
            case 1: 
            case 12: 
            case 1111: 
            case 2005: 
                return new ResultStringField();

            case -6: 
            case -5: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
                return new ResultNumberField();

            case 2002: 
                return new ResultGeometryField();
        }
    }

    /**
     * Script view of the opened connection's descriptor; the getters read the outer db field on
     * every access.
     */
    class DBConnection extends ScriptableObject
    {

        private final String availableJSConsts[] =
        {
            "scheme", "auditScheme"
        };

        DBConnection()
        {
            for (String constName : availableJSConsts)
                defineProperty(constName, DBConnection.class, READONLY);
        }

        public String getScheme()
        {
            return db.getDescriptor().getScheme();
        }

        public String getAuditScheme()
        {
            return db.getDescriptor().getAuditScheme();
        }

        @Override
        public String getClassName()
        {
            return "DBConnection";
        }
    }

    @Override
    public String getClassName()
    {
        return "SqlStatement";
    }

    /**
     * Opens the connection at once, so a failure here leaves no half-built object for the task to
     * hold.
     */
    SqlStatement(Task task, double connectionID)
        throws InformException, SQLException
    {
        this.task = task;
        dbManager = task.getDBManager();
        db = dbManager.getConnection(connectionID, "JS:SqlStatement");
        scriptDB = new DBConnection();
        ServerSideHost host = task.getHost();
        SSContext parentContext;
        // Only a ScriptableHost supplies a root context; other hosts leave ssContext null, and
        // execute passes that null on.
        if (host instanceof ScriptableHost)
            parentContext = ((ScriptableHost)host).getRootContext();
        else
            parentContext = null;
        ssContext = parentContext != null ? new SSContext.Component(parentContext, 3) : null;
        if (ssContext != null)
            ssContext.nodeId = connectionID;
        // The methods are exposed by their Java names, and "sql" and "timeout" map to
        // getSql/setSql and getTimeout/setTimeout. "fields" and "updateCount" are read-only, so
        // scripts cannot replace them.
        defineFunctionProperties(availableJSMethods, SqlStatement.class, 0);
        for (String propertyName : availableJSProperties)
            defineProperty(propertyName, SqlStatement.class, 0);

        for (String constName : availableJSConsts)
            defineProperty(constName, SqlStatement.class, READONLY);

        // The database value is fixed when the object is built; later changes on the task are not
        // reflected.
        putConstProperty(this, "database", task.getDatabase(connectionID));
    }

    /**
     * Every setter follows one pattern: a null script value binds SQL NULL of the matching type,
     * and anything else is converted by ValueCaster before binding. All of them need setSql to
     * have run first.
     */
    public void setDouble(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.DOUBLE);
        } else
        {
            double value = ValueCaster.toDouble(objValue);
            stmt.setDouble(index, value);
        }
    }

    public void setBlob(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.BLOB);
        } else
        {
            byte[] value = ValueCaster.toBytes(objValue);
            stmt.setBlob(index, value);
        }
    }

    public void setInt(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.INTEGER);
        } else
        {
            int value = ValueCaster.toInt(objValue);
            stmt.setInt(index, value);
        }
    }

    public void setBoolean(int index, Object objValue)
        throws SQLException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.BOOLEAN);
        } else
        {
            boolean value = ValueCaster.toBoolean(objValue);
            stmt.setBoolean(index, value);
        }
    }

    public void setString(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.STRING);
        } else
        {
            String value = ValueCaster.toString(objValue);
            stmt.setString(index, value);
        }
    }

    public void setNString(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.STRING);
        } else
        {
            String value = ValueCaster.toString(objValue);
            stmt.setNString(index, value);
        }
    }

    public void setDateValue(int index, Object objValue)
        throws SQLException, InformException
    {
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.TIMESTAMP);
        } else
        {
            // The value is the same numeric date form that asDateValue returns, not a script Date
            // object.
            double value = ValueCaster.toDouble(objValue);
            stmt.setDateTime(index, value);
        }
    }

    public void setGeometry(int index, Object objValue)
        throws SQLException, IOException
    {
        // Unlike the other setters, this one quietly does nothing when no SQL has been assigned.
        if (stmt == null)
            return;
        if (objValue == null)
        {
            stmt.setNull(index, SqlDataType.GEOMETRY);
        } else
        {
            // Only SdoLibrary.GeoObject values are accepted; any other non-null value throws
            // ClassCastException.
            stmt.setGeometry(index, ((SdoLibrary.GeoObject)objValue).toGeometry());
        }
    }

    public void execute()
        throws SQLException
    {
        // Reset first, so a failed run leaves updateCount at -1 and no stale count from an earlier
        // run remains.
        updateCount = -1;
        ServerSideHost ssh = task.getHost();
        ssh.idle();
        // Rejects a statement before any SQL has been assigned.
        if (stmt == null)
            throw new InformException(String.format("Не назначен sql в SqlStatement"));
        // The host's current statistics value is saved here and restored in the outer finally,
        // whatever this run throws.
        RequestStatistics.Value old = ssh.rqstat();
        try
        {
            long startTime = System.currentTimeMillis();
            RequestStatistics.Value statistics = new RequestStatistics.Value();
            statistics.reset(-4, ssh.getUserID(), 0.0D);
            statistics.ownerId = task.nodeId();
            try
            {
                updateCount = stmt.execute(ssContext);
                // -1 means the statement produced rows instead of an update count, so the result
                // fields are built only then.
                if (updateCount == -1)
                    prepareResultSet();
            }
            finally
            {
                // Runs in a finally, so the elapsed time is applied even when the statement fails.
                statistics.apply(System.currentTimeMillis() - startTime);
            }
        }
        finally
        {
            ssh.rqstat(old);
        }
        ssh.idle();
    }

    public void executeBatch()
        throws SQLException
    {
        updateCount = -1;
        ServerSideHost ssh = task.getHost();
        ssh.idle();
        RequestStatistics.Value old = ssh.rqstat();
        try
        {
            long startTime = System.currentTimeMillis();
            RequestStatistics.Value statistics = new RequestStatistics.Value();
            statistics.reset(-4, ssh.getUserID(), 0.0D);
            statistics.ownerId = task.nodeId();
            try
            {
                stmt.executeBatch(ssContext);
                // Only the count reported for the last batch entry is exposed, not one count per
                // entry.
                updateCount = stmt.getLastBatchUpdateCount();
            }
            finally
            {
                statistics.apply(System.currentTimeMillis() - startTime);
            }
        }
        finally
        {
            ssh.rqstat(old);
        }
        ssh.idle();
    }

    public void addBatch()
        throws SQLException, InterruptedException, InformException
    {
        stmt.addBatch();
    }

    public void clearBatch()
        throws SQLException, InterruptedException, InformException
    {
        stmt.clearBatch();
    }

    private void prepareResultSet()
        throws SQLException, InformException
    {
        // With no result set, the method returns before touching resultFields.
        resultSet = stmt.getResultSet();
        if (resultSet == null)
            return;
        ResultSetMetaData metadata = resultSet.getMetaData();
        int colCount = metadata.getColumnCount();
        resultFields = new ResultField[colCount];
        for (int i = 0; i < colCount; i++)
        {
            // Metadata columns are 1-based and the array is 0-based; the same offset is used when
            // loading rows in next().
            int sqlType = metadata.getColumnType(i + 1);
            String name = metadata.getColumnLabel(i + 1);
            ResultField field = createField(sqlType);
            if (field == null)
                throw new InformException("Поле " + name + " неизвестного типа " + sqlType);
            // get() matches property names against this upper-cased label: a column labelled
            // "total_sum" is reached as TOTAL_SUM, and rawName keeps "total_sum".
            field.name = name.toUpperCase();
            field.rawName = name;
            field.init(DataType.getDataTypeBySqlTypeId(sqlType));
            resultFields[i] = field;
        }

    }

    public boolean next()
        throws Exception
    {
        task.getHost().idle();
        // Throws when execute produced no rows or the statement was closed.
        if (resultSet == null)
            throw new InformException("SqlStatement не содержит набора данных");
        // At the end of the data it returns false and leaves the fields holding the previous row's
        // values.
        if (!resultSet.next())
            return false;
        for (int i = 0; i < resultFields.length; i++)
        {
            ResultField field = resultFields[i];
            // Clearing these before load matters because date and blob loads do not write every
            // member, and the lazy getAsString caches would otherwise keep the last row's text.
            field.isNull = true;
            field.numValue = 0.0D;
            field.strValue = null;
            field.load(resultSet, i + 1);
        }

        return true;
    }

    public String getSql()
    {
        return sqlStatement;
    }

    public void setSql(String sql)
        throws SQLException
    {
        // Releases any earlier statement and result set first, so the fields of a previous query
        // vanish as soon as new SQL is set.
        internalClose();
        stmt = prepare(db, sql);
        stmt.setLogDangerSQL();
        // Applies the stored timeout, so a value set before setSql still takes effect.
        stmt.setQueryTimeout(timeout);
        sqlStatement = sql;
    }

    /**
     * Prepares the statement for setSql; CallableStatement prepares a call instead.
     */
    PreparedStatement prepare(DatabaseConnection db, String sql)
        throws SQLException
    {
        // CallableStatement overrides this to prepare a call instead.
        return db.prepareStatement("SqlStatement", sql);
    }

    public Object[] getFields()
    {
        return resultFields;
    }

    public void close()
        throws SQLException
    {
        internalClose();
        // Detaching after internalClose means the task stops tracking this object once its
        // resources are released.
        task.detach(this);
    }

    void internalClose()
        throws SQLException
    {
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        // Cleared even when no result set was open, so get() stops resolving column names.
        resultFields = null;
        if (stmt != null)
        {
            stmt.close();
            stmt = null;
        }
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    /**
     * Columns shadow ordinary properties only when the upper-cased name matches exactly, so
     * stmt.ID finds a column labelled "id", while stmt.id falls through to super.get. A column
     * labelled "next" becomes NEXT and does not hide the next method.
     */
    public Object get(String name, Scriptable start)
    {
        if (resultFields != null)
        {
            ResultField fields[] = resultFields;
            int count = fields.length;
            for (int i = 0; i < count; i++)
            {
                ResultField rf = fields[i];
                if (rf.name.equals(name))
                    return rf;
            }

        }
        return super.get(name, start);
    }

    public int getTimeout()
    {
        // The timeout is kept in milliseconds and shown in seconds; the default 2280000 ms reads
        // as 2280.
        return (int)(timeout / 1000L);
    }

    public void setTimeout(int value)
    {
        // Multiplying as long avoids int overflow: setTimeout(30) stores 30000 ms and is applied
        // to an open statement at once.
        timeout = (long)value * 1000L;
        if (stmt != null)
            stmt.setQueryTimeout(timeout);
    }

    /**
     * Property names that every ResultField defines in init; each maps to a getter of the same
     * name.
     */
    static final String availJSFieldPropertiesNames[] =
    {
        "asDate", "asDateValue", "asString", "asNumber", "asBoolean", "isNull", "value"
    };
    private final Task task;
    private AbstractConnectionManager dbManager;
    private DatabaseConnection db;
    private DBConnection scriptDB;
    private long timeout = 2280000L;
    private PreparedStatement stmt;
    private String sqlStatement;
    transient ResultSet resultSet;
    ResultField resultFields[];
    /**
     * -1 until an execute or executeBatch sets a count, and also when the last execute returned
     * rows.
     */
    private int updateCount = -1;
    private static final String availableJSMethods[] =
    {
        "setBlob", "setDouble", "setDateValue", "setString", "setNString", "setInt", "setBoolean", "setGeometry", "execute", "next", 
        "close", "executeBatch", "addBatch", "clearBatch"
    };
    private static final String availableJSProperties[] =
    {
        "sql", "timeout"
    };
    private static final String availableJSConsts[] =
    {
        "fields", "updateCount"
    };
    /**
     * Passed to execute and executeBatch; it is null when the host is not a ScriptableHost.
     */
    private final SSContext ssContext;


}
