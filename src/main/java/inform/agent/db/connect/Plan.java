/*
 * Wraps a prepared statement whose query plan a subclass returns as a result set. The wrapper owns
 * the statement and closes it.
 */
package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public abstract class Plan
{
    protected final PreparedStatement statement;

    public Plan( PreparedStatement statement )
    {
        this.statement = statement;
    }
    
    public PreparedStatement statement()
    {
        return this.statement;
    }
    
    public abstract ResultSet explain( SSContext context ) 
            throws SQLException;
    
    /**
     * Closing the plan closes the wrapped statement as well.
     */
    public void close()
    {
        this.statement.close();
    }
}
