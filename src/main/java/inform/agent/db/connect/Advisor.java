/*
 * Base for objects that produce a ResultSet for a script context; close does nothing unless
 * overridden.
 */
package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public abstract class Advisor
{

    public abstract ResultSet advise(SSContext ssc) throws SQLException;

    public void close()
    {
    }


    // ==========================================================================

}
