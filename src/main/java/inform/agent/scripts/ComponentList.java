/*
 * Indexes server-side components by integer id; the typed lookups return null when the id is
 * absent or belongs to another kind of component.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.Core;

public class ComponentList extends IntegerHash<ServerSideComponent> {
    
    public Datasource findDatasource(int id) {
        ServerSideComponent ssc = get(id);
        if ((ssc != null) && (ssc instanceof Datasource))
            return (Datasource)ssc;
        else
            return null;        
    }
    
    public Dataset findDataset(int id) {
        ServerSideComponent ssc = get(id);
        if ((ssc != null) && (ssc instanceof Dataset))
            return (Dataset)ssc;
        else
            return null;        
    }
    
    /**
     * The first InformException from a component stops the pass and propagates.
     */
    public void afterLoad() throws InformException {
        for (ServerSideComponent component : this) component.afterLoad();
    }
    
    /**
     * Logs a warning when the base add returns an entry already stored under the same id, and
     * always returns null.
     */
    @Override
    public ServerSideComponent add(ServerSideComponent o) {
        if (super.add(o) != null) Core.logger.warn("duplicate component id: {}", o.key());
        return null;
    }
}
