/*
 * Runs the database type's index validation query on the request's database node and returns the
 * rows grouped by table. Each row gives an index name and a table name. A table tag is written
 * whenever the table name changes, followed by one tag per index. The connection is opened
 * directly from the database descriptor and closed at the end.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.DatabaseNode;

public class QuickDBIndicesCheck extends Request {

    public QuickDBIndicesCheck(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }


    @Override
    public void execute() throws Throwable {
        // The request node is cast to a database node, so a node of any other kind fails here with
        // a cast exception.
        DatabaseNode db = (DatabaseNode) getNode(getNodeID());
        DatabaseDescriptor dd = db.getDescriptor();
        DatabaseConnection conn = dd.connect(this, "rq:QuickDBIndicesCheck");
        try {
            DatabaseCaps caps = db.getDescriptor().getDatabaseType().caps();
            PreparedStatement stmt = conn.prepareStatement(caps.getIndexesValidationSql());
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                ResultSet rs = stmt.executeQuery(null);
                try {
                    String i_name;
                    String t_name;
                    String oldT_name = "";
                    TaggedWriter writer = new TaggedWriter(result);
                    // Grouping relies on the query returning each table's rows next to each other.
                    // A table seen again after another table gets its tag again. Example: rows
                    // (I1,A), (I2,A), (I3,B) give tags 23 A, 5 I1, 5 I2, 23 B, 5 I3.
                    while (rs.next()) {
                        i_name = rs.getString(1);
                        t_name = rs.getString(2);
                        if (!t_name.equals(oldT_name)) {
                            writer.putAnsi(23, t_name);
                            oldT_name = t_name;
                        }
                        writer.putAnsi(5, i_name);
                    }
                    writer.flush();
                }
                finally {
                    rs.close();
                }
                // The reply is sent after the result set is closed but while the statement and
                // connection are still open.
                sendResult(result.internalBuffer(), result.size());
            }
            finally {
                stmt.close();
            }
        }
        finally {
            conn.close();
        }
    }
}
