package inform.agent.scripts.sql;

import java.util.ArrayList;

/**
 * Folder of the subject sources of a query. Its children are not joined in FROM: conditions use
 * them as nested selects (see QueryNode.isSubject).
 */
public class QuerySubjectsNode extends FolderQueryNode {

    QuerySubjectsNode(Query query, GenericQueryNode parentNode) {
        super(query, parentNode, true);
    }

    /**
     * Left empty so subject sources never enter FROM; conditions reach them only as nested
     * selects.
     */
    @Override
    public void enumFromTables(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins) {
    }
}
