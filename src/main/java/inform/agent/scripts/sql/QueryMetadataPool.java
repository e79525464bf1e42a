package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.agent.db.TableDescriptor;

import java.util.HashMap;

/**
 * Metadata of the tables a query uses, made once per table.
 */
public class QueryMetadataPool {

    /** Null for table id 0, a source whose table is not set */
    public QueryNodeMetadata getNodeMetadata(double tableNodeId) throws InformException {
        // Table id 0 is never looked up or pooled.
        if (tableNodeId == 0)
            return null;
        // Keys are boxed doubles, so ids are compared with Double.equals.
        QueryNodeMetadata metadata = pool.get(tableNodeId);
        if (metadata == null) {
            // Made only on the first request for an id; later calls get the same object.
            metadata = new QueryNodeMetadata(TableDescriptor.get(tableNodeId));
            pool.put(tableNodeId, metadata);
        }
        return metadata;
    }

    private final HashMap<Double, QueryNodeMetadata> pool = new HashMap<>();
}
