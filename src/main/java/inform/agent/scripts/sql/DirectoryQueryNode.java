/*
 * Query entry that joins a directory table to its parent through a directory field; when built
 * with a table and a field, the join is always LEFT OUTER. Its ids come from the constructor or
 * from tags 8 and 9. Its kind is ERROR until the table id, the directory node id and the field id
 * are all non-zero.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

public class DirectoryQueryNode extends QueryNode {

    private double directoryNodeId = 0;
    private int directoryFieldId = 0;

    DirectoryQueryNode(Query query, GenericQueryNode parentNode) {
        super(query, parentNode);
    }

    DirectoryQueryNode(Query query, GenericQueryNode parentNode, double tableId, int directoryFieldId) throws IOException {
        super(query, parentNode, tableId);

        this.directoryNodeId = tableId;
        this.directoryFieldId = directoryFieldId;

        this.joinType = JoinType.LEFT_OUTER;
        this.directoryLink = directoryFieldId;
    }

    public int getDirectoryFieldId() {
        return directoryFieldId;
    }

    @Override
    protected void enumFromTablesThis(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins) {
        // Resets generated and always lists this node among the joins, never among the non-joins.
        generated = false;
        joins.add(this);
    }

    @Override
    protected void loadTag(int tag, TaggedReader reader) throws IOException, InformException {
        switch(tag) {
            case 8:
                directoryNodeId = reader.getNodeID();
                break;
            case 9:
                directoryFieldId = reader.getInt();
                break;
            default:
                super.loadTag(tag, reader);
        }
    }

    @Override
    public QueryNodeKind getKind() {
        return getTableId() == 0 || directoryNodeId == 0 || directoryFieldId == 0 ? QueryNodeKind.ERROR : QueryNodeKind.DIRECTORY;
    }

    /**
     * Writes nothing, not even QueryNode's content.
     */
    @Override
    public void writeGetTableRecordsRefsContent(TaggedWriter out) throws InformException {
    }
}
