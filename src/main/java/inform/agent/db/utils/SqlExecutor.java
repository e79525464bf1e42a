/*
 * Runs this command's SQL through a prepared statement kept between calls, and prepares it again
 * only when the SQL text changes. close releases the statement and clears modifiedFields.
 */
package inform.agent.db.utils;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public class SqlExecutor extends SqlCommand
{
  private PreparedStatement statement = null;
  private String lastSqlText = null;
  private final DatabaseConnection database;
  private final SSContext ssContext;

  public SqlExecutor(SSContext ssContext, DatabaseConnection database)
  {
    this.ssContext = ssContext;
    this.database = database;
  }

  public int executeUpdateCached()
    throws SQLException
  {
    // With no parameters the update is skipped and 0 is returned.
    if (params.isEmpty()) return 0;
    String sql = sqlText.toString();

    if (statement == null)
    {
      statement = database.prepareStatement("SqlExecutor",sql);
      statement.setQueryTimeout();
    }
    else if (!sql.equals(lastSqlText))
    {
      // Different text: the old statement is closed first, which also clears modifiedFields.
      close();
      statement = database.prepareStatement("SqlExecutor",sql);
      statement.setQueryTimeout();
    }
    lastSqlText = sql;
    params.applyTo(statement);
    return statement.executeUpdate(ssContext);
  }
//-------------------------------------------------

  public ResultSet executeQueryCached()
    throws SQLException
  {
    // Unlike the update path, this runs even with no parameters.
    String sql = sqlText.toString();
    if (statement == null)
    {
      statement = database.prepareStatement("SqlExecutor",sql);
      statement.setQueryTimeout();
    }
    else if (!sql.equals(lastSqlText))
    {
      close();
      statement = database.prepareStatement("SqlExecutor",sql);
      statement.setQueryTimeout();
    }
    lastSqlText = sql;
    params.applyTo(statement);
    return statement.executeQuery(ssContext);
  }

  public void close()
  {
    if (statement != null)
    {
      statement.close();
      statement = null;
    }
    if(modifiedFields != null)
      modifiedFields.clear();
  }

}
