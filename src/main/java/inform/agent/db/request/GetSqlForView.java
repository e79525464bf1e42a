/*
 * Builds a table descriptor from the request's node id, that node's name and the request content,
 * and returns the descriptor's view SQL as tag 25.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;

public class GetSqlForView extends Request {

   public GetSqlForView(RequestHeader rq) {
      super(rq, RequestDuration.NORMAL);
   }

   @Override
   public void execute() throws Throwable {
      // tryGetNodeName is used, so the name may be missing while the content still drives the view
      // SQL.
      TableDescriptor td = new TableDescriptor(getNodeID(), MtdEngine.tryGetNodeName(getNodeID()), getRequestContent(), null, false);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(out);
      writer.putAnsi(25, td.getSqlForView());

      writer.flush();
      sendResult(out.internalBuffer(), out.size());
   }

}
