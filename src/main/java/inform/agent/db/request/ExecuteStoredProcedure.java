/*
 * Runs a database stored procedure or function described by a tagged request, then replies with
 * its return value, its out parameters and any result set. The request is parsed into a list of
 * Param entries, and the database type's caps build the call SQL from them. The code then either
 * sends back only the SQL text, or prepares a callable statement on the session's connection,
 * binds it, executes it and writes the results. The binding loop and the reading loop walk the
 * same list in the same order, so each parameter keeps one placeholder index in both. The
 * connection is committed only after the statement closes, and the manager is released in a
 * finally block.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.CallableStatement;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.nodes.DatabaseNode;

import java.util.ArrayList;

public class ExecuteStoredProcedure extends AbstractDataRequest
{
    private static final int TAG_PROCEDURE_NAME = 1;
    private static final int TAG_RETURN_RESULT = 2;
    private static final int TAG_OUT_PARAMETER = 4;
    private static final int TAG_DECLARE_RETURN_RESULT = 8;
    private static final int TAG_DECLARE_RETURN_TABLE = 9;
    private static final int TAG_RETURN_SQL = 22;
    
    private static final int SPPT_IN = 1;
    private static final int SPPT_OUT = 2;

    /**
     * One call argument collected from the request. The in and out flags come from the bit mask of
     * tag 16 and the type from tag 15 or from the value tag; value stays null when tag 10 closes
     * the parameter.
     */
    private static class Param extends DatabaseType.FunctionArgument
    {
        private String name;
        private boolean in, out;
        private DataType type;
    }

    public ExecuteStoredProcedure(RequestHeader rq) 
    {
	super(rq);
    }

    @Override
    public void execute() throws Throwable 
    {
    	String name = null, fields = null;
    	// Stays 0 unless the request declares a return type; a non-zero data type id makes the
    	// call return a value.
    	int formats[] = null, declared_return_result_ft_data_type = 0;

    	TaggedReader reader = createRequestContentReader();
    	ArrayList<Param> params = new ArrayList<Param>();
    	Param p = null;

    	boolean returnSql = false;
    	while (reader.next())
    	    switch (reader.getCurrentTag()) {
    	    case TAG_PROCEDURE_NAME:
    		name = reader.getAnsi();
    		break;
    	    case TAG_DECLARE_RETURN_RESULT:
                    declared_return_result_ft_data_type = reader.getInt();
                    break;
	    case TAG_DECLARE_RETURN_TABLE:
		{
	        // Builds the column list and the per-column formats from the declared return table.
	        // For fields A and B, fields becomes " A,B" (the leading space comes from the first
	        // separator) and formats holds their two formats in order.
	        TableDescriptor td = TableDescriptor.get(reader.getDouble());
	        StringBuilder tmp = new StringBuilder();
	        char sep = ' ';
	        int index = 0;
	        for (FieldDescriptor fd : td.getFields()) {
	        	if (formats == null) formats = new int[td.getFields().size()];
	        	formats[index++] = fd.getFormat();
	        	tmp.append(sep).append(fd.getRawName());
	        	sep = ',';
	        }
	        if (tmp.length() > 0) fields = tmp.toString();
		}
		break;
	    // Starts a new parameter, and the tags 15 and 10 to 14 that follow apply to it. A value
	    // tag adds the parameter to the list and clears p, so a later value tag with no fresh tag
	    // 16 fails checkNull.
	    case 16:
	    	p = new Param();
	    	int in_out = reader.getInt();
	    	p.in = (in_out & SPPT_IN) != 0;
	    	p.out = (in_out & SPPT_OUT) != 0;
	    	break;
    	    case 15:
    		if (p != null) p.type = DataType.getDataTypeByJST(reader.getInt());
    		break;
    	    case 10:
    		// parameter passed without a value
    		params.add(p);
    		p = null;
    		break;
    	    case 11:
    		checkNull(p, "p is null");
    		// An integer value keeps a BOOLEAN type set earlier by tag 15, so booleans travel as
    		// integers and are bound as value != 0.
    		if (p.type != DataType.BOOLEAN) p.type = DataType.INTEGER;
    		p.value = reader.getInt();
    		params.add(p);
    		p = null;
    		break;
    	    case 12:
    		checkNull(p, "p is null");
    		p.type = DataType.FLOAT;
    		p.value = reader.getDouble();
    		params.add(p);
    		p = null;
    		break;
    	    case 13:
    		checkNull(p, "p is null");
    		p.type = DataType.DATE_TIME;
    		p.value = reader.getDouble();
    		params.add(p);
    		p = null;
    		break;
    	    case 14:
    		checkNull(p, "p is null");
    		p.type = DataType.STRING;
    		p.value = reader.getAnsi();
    		params.add(p);
    		p = null;
    		break;
    	    case TAG_RETURN_SQL:
    	    	returnSql = true;
    	    	break;
    	    }
    	
    	DatabaseDescriptor database = getNode(getNodeID(), DatabaseNode.class).getDescriptor();
    	StringBuilder sql = new StringBuilder();
    	boolean nonselect;
    	DatabaseType.FunctionArgument[] arguments = new DatabaseType.FunctionArgument[params.size()];
    	for (int i = 0; i < params.size(); i++) {
    	    p = params.get(i);
    	    // Every collected parameter needs a type by this point, since sqlType is derived from
    	    // it before the database type builds the SQL.
    	    p.sqlType = p.type.toSqlDataType();
    	    arguments[i] = p;
    	}
    	// The return-value flag is passed so the generated SQL reserves a slot for it; the boolean
    	// returned decides whether the call is run without expecting a result set.
    	nonselect = database.getDatabaseType().caps().callFunctionSql(sql, database, name, fields, arguments, declared_return_result_ft_data_type != 0);
    
    	Param result = null;
    	if (declared_return_result_ft_data_type != 0) {
	    result = new Param();
	    result.out = true;
	    result.type = DataType.getDataTypeById(declared_return_result_ft_data_type);
    	    // It is inserted at the front after the SQL is built, so the return value takes
    	    // placeholder 1 and the call arguments follow from 2. It is out only, so it is
    	    // registered but never bound as input.
    	    params.add(0, result);
    	}

    	// With the return-SQL flag the call is not executed. The reply carries the SQL text
    	// followed by a braced, comma-separated log of every parameter with its 1-based index, the
    	// return slot included.
    	if (returnSql) {
    	    ByteArrayOutputStream data = new ByteArrayOutputStream();
    	    TaggedWriter out = new TaggedWriter(data);

    	    if (!params.isEmpty()) {
    		int index = 0;
    		char sep = ' ';
    		sql.append("\n{");
    		for (Param prm : params) {
	    		sql.append(sep);
	    		SqlDataType type = prm.type.toSqlDataType();
	    		index++;
	    		PreparedStatement.appendLogParameter(sql, type, index, prm.value);
	    		sep = ',';
    		}
    		sql.append('}');
    	    }

    	    out.putString(TAG_RETURN_SQL, sql.toString());
    	    out.flush();
    	    sendResult(data.internalBuffer(), data.size());
    	    return;
	}

    	ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteStoredProcedure");
    	try {
    	    DatabaseConnection connection = cm.getConnection(getNodeID(), "rq:ExecuteStoredProcedure");
    	    boolean isOracle = connection.getDescriptor().getDatabaseType().isOracle();
	    CallableStatement statement = connection.prepareCall(sql.toString());
	    	try {
			    statement.setLogDangerSQL();
			    statement.setQueryTimeout();
			    
			    int idx = 1;
			    for (Param prm : params) {
			    	// Inlined arguments have no placeholder, so they are skipped without advancing
			    	// idx.
			    	if (prm.inlined) continue;
					// The else belongs to the inner if. Only in-parameters are bound, null values
					// through setNull and others by their SQL type; out-parameters are registered
					// whatever their in flag.
					if (prm.in) if (prm.value == null) statement.setNull(idx, prm.type.toSqlDataType());
				    else switch (prm.type.toSqlDataType()) {
					case BOOLEAN:
					    statement.setBoolean(idx, ((Integer)prm.value) != 0);
					    break;
					case INTEGER:
					    // On Oracle, integer parameters are bound as doubles.
					    if (isOracle)
					    	statement.setDouble(idx, ((Integer)prm.value).intValue());
					    else
					    	statement.setInt(idx, (Integer)prm.value);
					    break;
					case DOUBLE:
					    statement.setDouble(idx, (Double)prm.value);
					    break;
					case STRING:
					    statement.setString(idx, (String)prm.value);
					    break;
					case DATE_TIME:
					    statement.setDateTime(idx, (Double)prm.value);
					    break;
					default:
					    throw new UnsupportedOperationException("Unsupported type: " + prm.type);
					}
					if (prm.out) statement.registerOutParameter(idx, prm.type.getSqlType());
					idx++;
		    	}
			
			    ResultSet rs = null;
			    try {
					// nonselect from callFunctionSql chooses plain execute over executeQuery; only
					// executeQuery leaves a result set to stream.
					if (nonselect) 
					    statement.execute(null);
					else 
					    rs = statement.executeQuery(null);
			
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					TaggedWriter writer = new TaggedWriter(out);
					// Must count positions the same way as the binding loop, skipping inlined
					// parameters.
					idx = 1;
					for (Param prm : params) {
				    	if (prm.inlined) continue;
				    	// The return value is written under its type id, and each other
				    	// out-parameter gets an empty marker tag before its value. Pure
				    	// in-parameters only advance idx.
				    	if (prm == result) {
				    	    writer.putInt32(TAG_RETURN_RESULT, result.type.getTypeId());
					    writeParamValue(writer, statement, idx, prm.type, 0, this, 0.0);
				    	}
				    	else if (prm.out) {
				    	    writer.putEmpty(TAG_OUT_PARAMETER);
						writeParamValue(writer, statement, idx, prm.type, 0, this, 0.0);
				    	}
				    	idx++;
				    }
					int recordCount = 0;
					// Result-set rows follow the parameter values in the same reply. They use the
					// formats from the declared return table, which stay null if no table was
					// declared.
					if (rs != null) recordCount = writeResultSet(writer, rs, 0.0, formats);
			
					writer.flush();
					int dataSize = out.size();
					sendResult(out.internalBuffer(), out.size());
			
					if (recordCount > 30000 || dataSize > 64 * 1024 * 1024) 
						// 30K records or 64M of data transferred
					    Core.logger.warn("Получение большого количества данных: {} записей, {} байт", recordCount, dataSize);
			    }
			    finally {
			    	if (rs != null) rs.close();
			    }
	    	} finally {
	    		statement.close();
	    	}
	    
		    // Commit runs after the statement and result set are closed, and only when execution
		    // and sending succeeded; an exception skips it but still reaches release.
		    cm.commit();
		} finally {
			cm.release();
		}
    }
    
    /**
     * Throws NullPointerException with the given message when obj is null; it rejects value tags
     * that arrive with no open parameter.
     */
    private static void checkNull(Object obj, String message) 
    {
    	if (obj == null) throw new NullPointerException(message);
    }
}
