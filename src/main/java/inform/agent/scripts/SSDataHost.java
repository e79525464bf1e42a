/*
 * Declares a server-side host that can also supply a database connection manager.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;

public interface SSDataHost extends ServerSideHost {
    
    public AbstractConnectionManager getDatabaseManager();
    
}
