/*
 * Returns one history entry of a node. Its content comes from the node under tag 1, and its
 * attributes are read from the log table row with the entry id and base64-decoded under tag 2. The
 * entry id arrives under tag 4, and the node comes from the request's translated node id. SQL
 * errors are logged and reported through sendError instead of a result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.sql.SQLException;

public class GetHistoryItem extends Request {

  private static final int TAG_CONTENT     = 1;
  private static final int TAG_ATTRIBUTES  = 2;

  public GetHistoryItem(RequestHeader rq) {
    super(rq, RequestDuration.NORMAL);
  }

  public void execute() throws Throwable {
    // Stays -1 when tag 4 is absent and is passed on unchanged to both getContent and the query.
    double entryId = -1;

    TaggedReader reader = createRequestContentReader();
    while (reader.getNextTag() != 0) {
      switch (reader.getCurrentTag()) {
        case 4: entryId = reader.getDouble(); break;
      }
    }

    double requestedNodeId = getTranslatedNodeID();

    BasicNode node = MtdEngine.getValidNode(requestedNodeId).getRealNode();
    
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(stream);
    // Written before the query, so when an SQL error occurs this partial output is dropped and
    // only the error is sent.
    writer.putRaw(TAG_CONTENT, node.getContent(entryId));

    try {

      DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
      DatabaseConnection c = dd.connectPrivileged("rq:GetHistoryItem");
      try{

        PreparedStatement ps = c.prepareStatement("getAttributes", "SELECT " + "ATTRS_B64" + " " +
                                            " FROM " +MetadataNodeReader.mtdTreeLogTableName+
                                            " WHERE "+"ID"+"=?");
        try{
          ps.setDouble(1, entryId);
          ResultSet rs = ps.executeQuery(null);
          try{
            // A missing row raises an InformException, which the SQLException handler below does
            // not catch, so it leaves execute.
            if (!rs.next())
              throw new InformException("Не могу получить атрибуты узла").detail(String.format("Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), entryId));
            writer.putRaw(TAG_ATTRIBUTES, Base64BinString.Decode(rs.getString(1)));
          } finally {
            rs.close();
          }
        } finally {
          ps.close();
        }
      } finally {
        c.close();
      }
    } catch (SQLException e) {
      Core.logger.error(null, e);
      sendError(e.getMessage(), "");
      return;
    }

    // Both are flushed so all tags are in the stream before its bytes are taken.
    writer.flush();
    stream.flush();

    byte[] result = Empty.byteArray;
    result = stream.toByteArray();

    sendResult(result, result.length);
  }

}
