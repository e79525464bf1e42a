/*
 * Pairs SQL text with the ordered values bound to its placeholders. It binds those values onto a
 * PreparedStatement and writes them to the log. For sorting, extra fields, the result table
 * descriptor and row post-processing it asks the Query. The static appendParametersTo binds any
 * QueryParameterList, and the instance override uses it for this query's own list.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.GeneratedSql;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.util.QueryPostProcess;

import java.sql.SQLException;
import java.util.Collection;

import org.mozilla.javascript.Context;

/**
 * SQL generated from a query node with its parameters (sibling of SearchGeneratedSql). A query
 * with an onGetData handler passes every fetched row through its script.
 */
public class QueryGeneratedSql extends GeneratedSql {

    public QueryGeneratedSql(Query query, String sqlText, QueryParameterList sqlParameters) {
        super(sqlText);
        this.query = query;
        this.sqlParameters = sqlParameters;
    }

    public QueryParameterList getSqlParameters() {
        return sqlParameters;
    }

    public Collection<ExtraField> getExtraFields() {
        return query.getExtraFields();
    }

    public TableDescriptor getTableDescriptor() {
        return query.getResultMetadata().getDescriptor();
    }

    /**
     * Binds the values after those already set on the statement.
     */
    public static void appendParametersTo(QueryParameterList parameters, PreparedStatement statement) throws SQLException {
        // Placeholder indices are 1-based and increase before each use. If the statement already
        // holds 2 values, this list binds to positions 3, 4 and so on, which lets several lists be
        // bound onto one statement in turn.
        int index = statement.getParamValuesCount();
        for (QueryParameter p : parameters.items()) {
            ++index;
            // A null skips the type switch and is bound with setNull, using the parameter's SQL
            // type.
            if (p.isNull) {
                statement.setNull(index, p.type);
                continue;
            }
            switch (p.type) {
                // Integers are stored as a double and narrowed here. DATE_TIME and TIMESTAMP both
                // pass their numeric value to setDateTime.
                case INTEGER: statement.setInt(index, (int) p.numberValue); break;
                case DOUBLE: statement.setDouble(index, p.numberValue); break;
                case DATE_TIME: case TIMESTAMP: statement.setDateTime(index, p.numberValue); break;
                case BOOLEAN: statement.setBoolean(index, p.booleanValue); break;
                case UNICODE: statement.setNString(index, p.stringValue); break;
                case BLOB: statement.setBlob(index, p.blobValue); break;
                // STRING and any type not listed above are bound as a plain string.
                default: statement.setString(index, p.stringValue);
            }
        }
    }

    @Override
    public boolean appendParametersTo(PreparedStatement statement) throws SQLException {
        appendParametersTo(sqlParameters, statement);
        // The return value is always true once the parameters are bound.
        return true;
    }

    @Override
    public void logParameters(int index, StringBuilder log) {
        // The given index is where the log numbering starts, so the numbers can continue after
        // values logged earlier.
        sqlParameters.getLog(index, log);
    }

    @Override
    public Sorting getSortingGeneration() {
        return query.getSortingGeneration();
    }

    @Override
    public boolean hasPostProcess() {
        // Only a query with an onGetData handler gets a post process, so createPostProcess is
        // needed only when this returns true.
        return query.hasOnGetData();
    }

    @Override
    public ResultSetPostProcess createPostProcess(SSContext factory, Context jsContext, ServerSideHost host,
                                                  AbstractConnectionManager connectionManager, int nullSortKind) {
        try {
            // The QueryPostProcess constructor can throw a ReflectiveOperationException, which is
            // rethrown through InformException.wrap.
            return new QueryPostProcess(factory, query, nullSortKind, jsContext, host, connectionManager);
        } catch (ReflectiveOperationException e) {
            throw InformException.wrap(e);
        }
    }

    private final Query query;
    private final QueryParameterList sqlParameters;
}
