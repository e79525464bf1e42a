/*
 * Returns SQL text for a table query and, optionally, its database execution plan. The SQL is
 * either supplied raw by the client, along with a database id, or produced by SqlGenerator from
 * the table id and selection info. While parsing, the tags the generator needs, plus any
 * unrecognised tags, are re-encoded into a separate buffer that becomes the generator's input. For
 * generated SQL, the caller must have READ_DATA access to the table node. The reply carries the
 * SQL under tag 25 and any non-empty plan bytes under tag 37.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

public class GetSQLText extends Request {
   public GetSQLText(RequestHeader rq) {
      super(rq, RequestDuration.NORMAL);
   }

   /**
    * The connection belongs to the caller. The plan is closed in finally, so it is released even
    * if explain or content extraction throws.
    */
   private byte[] getPlanContent (DatabaseConnection connection, String sqlText) throws Throwable {
      Plan plan = connection.createExplainPlan(false, sqlText);
      try {
         ResultSet rs = plan.explain(null);

         return connection.getPlanContent(rs);
      } finally {
         plan.close();
      }
   }

   /**
    * A table's plan comes from the database the table's descriptor points to.
    */
   private byte[] getPlanContentByTableNodeId (double tableNodeId, String sqlText) throws Throwable {
      TableDescriptor tableDescriptor = TableDescriptor.get(tableNodeId);

      return getPlanContentByDatabaseId(tableDescriptor.getDbId(), sqlText);
   }

   /**
    * Opens its own connection and closes it in finally once the plan bytes are obtained or an
    * error is thrown.
    */
   private byte[] getPlanContentByDatabaseId (double databaseId, String sqlText) throws Throwable {
      DatabaseDescriptor db = DatabaseDescriptor.getDatabase(databaseId);
      DatabaseConnection connection = db.connect(this, "rq:GetSQLText::getPlanContentByDatabaseId");

      try {
         return getPlanContent(connection, sqlText);
      } finally {
         connection.close();
      }
   }

   @Override
   public void execute() throws Throwable {
      TaggedReader in = createRequestContentReader();
      getUserID();

      int fetchLimit = Integer.MAX_VALUE;
      double tableNodeId  = 0L;
      boolean explainPlan = false;
      boolean inlineParams = false;
      boolean rawSql = false;
      String sqlText = "";
      double databaseId = 0;
      SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;

      // Collects the tags that are re-encoded for the SQL generator. The raw-SQL tag and its
      // database id are never copied here.
      ByteArrayOutputStream searchConent = new ByteArrayOutputStream();
      TaggedWriter searchWriter = new TaggedWriter(searchConent);

      // ################### Parse request ###################
      while (in.getNextTag() != 0)
         switch (in.getCurrentTag()) {
            case 5: // table id
               tableNodeId = in.getDouble();
               searchWriter.putDouble(5, tableNodeId);
               break;

            case 14: // selection info
               byte[] raw = in.getRaw();
               searchWriter.putRaw(14, raw);
               // The generation method is read from the same selection bytes that are forwarded to
               // the generator.
               generationMethod = SqlGenerator.extractSearchGenerationMethod(raw);
               break;

            case 23: // fetch limit
               fetchLimit = in.getInt();
               searchWriter.putInt32(23, fetchLimit);
               break;

            case 25: // raw sql text
               rawSql = true;
               sqlText = in.getAnsi();

               // Requires the client to send the database id as the tag right after the raw SQL.
               // That tag is consumed here whatever its number, so the switch never sees it.
               in.takeNextTag();
               databaseId = in.getDouble(); // the following tag holds the database id
               break;

            case 30: // parameter inlining
               inlineParams = true;
               searchWriter.putEmpty(30);
               break;

            case 37: // explain plan
               explainPlan = true;
               searchWriter.putEmpty(30);
               break;

            default:
               // Any other tag is copied unchanged into the generator input.
               in.transferTag(searchWriter);
         }
      // Must be flushed before searchConent.toByteArray() is read for the generator.
      searchWriter.flush();

      StringBuilder result = new StringBuilder();
      if (rawSql == true) {
         result.append(sqlText);
      } else {
         Node node = getNode(tableNodeId);

         // When read access is denied, the reply has no content: no SQL and no plan.
         if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node)) == true) {
            sendResult();
            return;
         }
         SqlGenerator       sqlGenerator;

         sqlGenerator = new SqlGenerator(this, this);

         sqlGenerator.setTableId(tableNodeId);
         GeneratedSql sql = sqlGenerator.getGeneratedSql(generationMethod,
                                                         - 500,
                                                         searchConent.toByteArray());

         // A generation failure is raised as an InformException carrying the error detail, so no
         // partial reply is sent.
         if (sql.isHasError() == true) {
            throw new InformException(sql.getError()).detail(sql.getErrorDetailing());
         }

         sqlText = sql.getSqlText();
         result.append(sqlText);

         // Unless parameters are inlined, their values are appended after a newline. sqlText keeps
         // only the statement, and that is what the explain plan uses.
         if (inlineParams == false) {
            result.append('\n');
            // log params to string
            sql.logParameters(1, result);
         }
      }

      ByteArrayOutputStream    resultContent = new ByteArrayOutputStream();
      TaggedWriter             out           = new TaggedWriter(resultContent);

      out.putAnsi(25, result.toString());

      if (explainPlan == true) {
         byte[] planContent = null;

         // Raw SQL is explained on the database from its tag; generated SQL is explained on the
         // table's database.
         if (rawSql) {
            planContent = getPlanContentByDatabaseId(databaseId, sqlText);
         } else {
            planContent = getPlanContentByTableNodeId(tableNodeId, sqlText);
         }

         // A null or empty plan leaves tag 37 out of the reply.
         if ((planContent != null) && (planContent.length != 0)) {
            out.putRaw(37, planContent);
         }
      }

      out.flush();
      // Only the bytes actually written, up to size(), are sent from the internal buffer.
      sendResult(resultContent.internalBuffer(), resultContent.size());
   }

}
