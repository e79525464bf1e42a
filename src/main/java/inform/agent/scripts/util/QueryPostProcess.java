/*
 * Runs a query's script over every row read from the database and then acts as the result set that
 * the rest of the code reads, returning values from the possibly changed row. setResultSet must
 * come first: it builds the PostProcessRecord, publishes it to scripts as "result" and runs the
 * query's script text once. Each next reads a row, calls the script's onGetData handler and
 * returns the row's visible flag. Column indexes are shifted so that column 1 is the record id
 * when the rowset has one, and each getter records null-ness for wasNull.
 */
package inform.agent.scripts.util;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DataRow;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.ServerSideExecutable;
import inform.agent.scripts.sql.Query;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class QueryPostProcess extends ServerSideExecutable implements ResultSetPostProcess { 
	/**
	 * Builds a top-level script scope, hands it and the query constants to a ScriptableHost, and
	 * attaches the query's input parameters.
	 */
	public QueryPostProcess(SSContext parentContext,
	                final Query query, 
					int nullSortKind, 
	                Context context, 
					ServerSideHost ssHost,
	                AbstractConnectionManager dbManager) 
			throws IllegalAccessException, InstantiationException, InvocationTargetException 
	{
		super(parentContext, 
		        7, 
		        query.getNodeId(), 
				ssHost, 
				dbManager,
				null);
		// ssContext comes from the superclass and may be null.
		if (ssContext != null) {
		    ssContext.nodeId = nodeID;
		    ssContext.script = "query"; //$NON-NLS-1$
		}

		this.query = query;
		this.context = context;
		this.nullSortKind = nullSortKind;
		this.toplevelScope = ScriptableRequest.createTopLevelScope(context, this, ssHost, dbManager);
		if(ssHost instanceof ScriptableHost) {
			ScriptableHost scriptableHost = (ScriptableHost)ssHost;
			scriptableHost.setTopLevelScope(toplevelScope);
			scriptableHost.setConstants(query.getConstants());
		}
		setParentScope(toplevelScope);
		parameters.attachParams(query.getInputParameters());
	}	
	@Override
	public void setResultSet(ResultSet resultSet, boolean hasPrimaryKey) throws SQLException {
		record = new PostProcessRecord(this, nullSortKind);
		record.setParentScope(toplevelScope);
		record.setQuery(query);
		record.setResultSet(resultSet, hasPrimaryKey);
        // With a record id, column 1 becomes index -1 (the record id) and column 2 the first
        // field; without one, column 1 is the first field.
        if (record.getResultRowset().isHasRecordIdField())
            shift = 2;
        else
            shift = 1;
        putConstProperty(this, "result", record); //$NON-NLS-1$	    
        // Evaluated once per result set in this scope, so handlers it defines are callable from
        // next.
        context.evaluateString(
                this, 
                this.query.getScriptText(), 
                query.toLogString(), 
                1, 
                null);
	}

	@Override 
	public boolean next() throws IOException, SQLException {				
		// Returns the visible flag the handler left, not whether more rows exist.
		row = record.next();
		ScriptableObject.callMethod(this, query.getOnGetData(), Context.emptyArgs);
		return record.getVisible();
	}

	@Override
	public int getColumnCount() throws SQLException {		
		// Example: 3 fields with a record id give 3 + 2 - 1 = 4 columns.
		return (record.getFields().size() + shift - 1);
	}

	@Override
    public String getColumnLabel(int idx) throws SQLException {
		idx -= shift;
		// A negative index is the record-id column; its label is null when the query has no
		// record-id field.
		if (idx < 0) {
			FieldDescriptor d = record.getRecordIdField();
			if (d == null)
				return null;
			return d.getRawName();
		}
		DatasourceField field = record.getFields().getByIndex(idx);
		return field.getDescriptor().getRawName();
	}

	@Override
	public boolean getBoolean(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			// The record id as a boolean is true when non-zero.
			return (row.getId() != 0);
		}
		isNull = row.getNullFlag(idx);
		return row.getNumeric(idx) != 0;		
	}

	@Override
	public int getInt(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			return (int)row.getId();
		}
		isNull = row.getNullFlag(idx);
		return (int)row.getNumeric(idx);
	}

	@Override
	public long getLong(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			return (long)row.getId();
		}
		isNull = row.getNullFlag(idx);
		return (long)row.getNumeric(idx);
	}

	@Override
	public double getDouble(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			return row.getId();
		}
		isNull = row.getNullFlag(idx);
		return row.getNumeric(idx);
	}

	@Override
	public Timestamp getTimestamp(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {		
			isNull = false;
			// The record id column is converted as a date value through DateTime.toUnixTime.
			return new Timestamp(DateTime.toUnixTime(row.getId()));
		}
		isNull = row.getNullFlag(idx);
		if (isNull)
			return null;
		return new Timestamp(DateTime.toUnixTime(row.getNumeric(idx)));
	}

	@Override
	public String getString(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			return NumberConverter.doubleToString(row.getId());
		}
		isNull = row.getNullFlag(idx);
		if (isNull)
			return null;
		return ValueCaster.toString(row.getComplex(idx));
	}

	/**
	 * Geometry is never served: every call reports null.
	 */
	@Override
	public Geometry getGeometry(int idx) throws SQLException {	
		isNull = true;
		return null;
	}

	@Override
    public byte[] getBlobBytes(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			// The record-id column has no blob and is reported as null.
			isNull = true;
			return null;
		}
		isNull = row.getNullFlag(idx);
		if (isNull)
			return null;
		return ValueCaster.toBytes(row.getComplex(idx));
	}

	@Override
    public BlobStream getBlobStream(int idx) throws SQLException {	
		isNull = true;
		return null;
	}

	@Override
	public double getDateTime(int idx) throws SQLException {
		idx -= shift;
		if (idx < 0) {
			isNull = false;
			return row.getId();
		}
		isNull = row.getNullFlag(idx);
		return row.getNumeric(idx);
	}

	/**
	 * Reflects only the getter called last.
	 */
	@Override
	public boolean wasNull() throws SQLException {		
		return isNull;
	}

	@Override
	public int getAsInteger(int colIdx) throws SQLException {
		return getInt(colIdx);
	}
	
	@Override
	public double getAsDouble(int colIdx) throws SQLException {
		return getDouble(colIdx);
	}
	
	private final Context context;
	private final Scriptable toplevelScope;
	private PostProcessRecord record = null;
	private final Query query;
	/**
	 * 2 when the record-id column is present, otherwise 1.
	 */
	private int shift;
	private DataRow row = null;
	private boolean isNull = false;
	private final int nullSortKind; 
}
