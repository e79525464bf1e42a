/*
 * Produces a query node's SQL text, generated with a null second argument and followed by the log
 * of its SQL parameters; execute stores the combined string for getSql, which returns an empty
 * string before execute runs.
 */
package inform.agent.scripts;

import inform.agent.RequestHeader;
import inform.agent.net.Client;

import org.mozilla.javascript.Context;

/**
 * Builds the SQL text of a query node together with its parameters log.
 */
public class GetQueryNodeSql extends GetSqlQueryNodeRequest
{
    public GetQueryNodeSql(final double nodeId, Client client) {
        super(new RequestHeader(0, 0, nodeId, 0, client));
    }

    public String getSql() {
        return sql;
    }

    @Override
    protected void execute(final Context context) throws Exception  {
        String sqlText = query.generateSqlText(context, null);
        StringBuilder text = new StringBuilder(sqlText);
        query.getSqlParameters().getLog(text);
        sql = text.toString();
    }

    String sql = "";
}
