/*
 * Returns the SQL that defines a table. A non-zero node id takes the descriptor from the table
 * node; a zero id builds one from the request content. A view yields its stored view SQL; any
 * other kind is rendered by the database scheme over a temporary connection. Tag 25 is written
 * only when that SQL is non-empty.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.nodes.TableNode;

public class GetSqlForTable extends Request {
   public GetSqlForTable(RequestHeader rq) {
      super(rq, RequestDuration.NORMAL);
   }

   @Override
   public void execute() throws Throwable {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(result);

      TableDescriptor td = null;
      double table = getNodeID();

      if (table != 0) {
         TableNode node = getNode(table, TableNode.class);
         td = node.getDescriptor();
      } else {
         // With no node id, the request content itself describes the table.
         td = new TableDescriptor(0.0, null, getRequestContent(), null, false);
      }

      String sql = "";
      if (td.getKind() == TableDescriptor.Kind.VIEW)
         sql = td.getSqlForView();
      else {
         // The connection is needed only to open the scheme and is closed in finally.
         DatabaseConnection connection = td.getDatabaseDescriptor().connect(this, "rq:GetSqlForTable");
         try {
            DbScheme    scheme = connection.openScheme();
            // The raw name goes through the scheme's case adjustment before the DbTable is built.
            sql = scheme.getSqlForTable(td, new DbTable(scheme.toCaseIfNeed(td.getRawName()), scheme));
         } finally {
            connection.close();
         }
      }

      // An empty result sends a reply with no tag 25.
      if (! sql.isEmpty())
         writer.putAnsi(25, sql);
      writer.flush();
      sendResult(result.internalBuffer(), result.size());
   }

}
