/*
 * Looks up the node record of a log entry by the pin id sent under tag 53 and returns its id,
 * type, name and parent id under tags 1, 2, 4 and 3. When no record is found, nothing is sent.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

public class GetLogEntryAttrs extends Request {

  public GetLogEntryAttrs(RequestHeader rq) {
    super(rq, RequestDuration.SHORT);
  }

  public void execute() throws Throwable {
    // Stays -1 when tag 53 is absent.
    double pin_id = -1;

    TaggedReader reader = createRequestContentReader();
    while (reader.getNextTag() != 0) {
      switch (reader.getCurrentTag()) {
        case 53: pin_id = reader.getDouble(); break;
      }
    }

    NodeRecord rec = MtdEngine.getLogEntryAttrs(pin_id);
    if (rec != null) {
      ByteArrayOutputStream ar = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(ar);
      writer.putDouble(1, rec.getId());
      writer.putInt32(2, rec.getType());
      // A null name is sent as an empty string.
      writer.putString(4, rec.getName()==null ? "" : rec.getName());
      writer.putDouble(3, rec.getParentId());
      writer.flush();

      sendResult(ar.toByteArray());
    }
  }
}
