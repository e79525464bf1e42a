/*
 * Non-visual component of kind 8 with a begin date and an end date for a period. Each date is
 * written as an empty marker tag (1 for begin, 2 for end) followed by a raw tag 202 that holds the
 * date's own tagged content. Loading reverses this: it skips the tag after the marker and reads
 * the date through a separate reader over the same stream.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPeriodAdjust extends NonVisualComponent {

  public DPeriodAdjust(int gid, int globalId) {
    super(8, gid, globalId);
  }

  protected final DPropertyPeriodDate beginDate = new DPropertyPeriodDate(this, "beginDate");
  protected final DPropertyPeriodDate endDate = new DPropertyPeriodDate(this, "endDate");

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    while ((tag = in.getNextTag()) != 0) {
      switch (tag) {
        case 1:
          // The marker carries no data. Skipping the next tag and wrapping in.getStream() in a new
          // TaggedReader lets the date parse its content with its own tag loop.
          in.skipNextTag();
          TaggedReader tr = new TaggedReader(in.getStream());
          beginDate.loadTaggedContent(tr);
          break;
        case 2:
          in.skipNextTag();
          tr = new TaggedReader(in.getStream());
          endDate.loadTaggedContent(tr);
          break;
        default:
          super.loadTag(in);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(int[] header, TaggedWriter writer) throws IOException {
    getHeader(header);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(baos);
    beginDate.storeTaggedContentAs(202, out);
    out.flush();
    writer.putEmpty(1);
    writer.putRaw(202, baos);
    // The buffer is reset before it is reused for endDate, otherwise the second tag 202 block
    // would also contain the begin date's bytes. A new writer is then placed over the emptied
    // buffer.
    baos.reset();
    out = new TaggedWriter(baos);
    endDate.storeTaggedContentAs(202, out);
    out.flush();
    writer.putEmpty(2);
    writer.putRaw(202, baos);
  }

}
