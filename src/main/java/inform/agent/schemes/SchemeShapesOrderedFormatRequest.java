/*
 * Answers a client request about the scheme shapes ordered format with a fixed reply: a tagged
 * stream holding tag 16 set to true, whatever the request content.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.IOException;

public class SchemeShapesOrderedFormatRequest extends Request {
  public SchemeShapesOrderedFormatRequest(RequestHeader rq) {
    super(rq, RequestDuration.NORMAL);
  }

  @Override
  public void execute() throws Throwable {
    TaggedReader reqReader = createRequestContentReader();
    // The request reader is passed along, but getSchemeShapesOrderedFormat does not read from it.
    byte[] Content = getSchemeShapesOrderedFormat( // признак упорядоченного формата фигур
        reqReader);
    if (Content != null) { // если контент есть, возвращаем данные на клиент
      sendResult(Content);
    } else { // иначе отправляем пустой результат
      sendResult();
    }
  }

  private byte[] getSchemeShapesOrderedFormat(TaggedReader reqReader)
      throws InformException, IOException, TaggedReaderException, Exception {
    ByteArrayOutputStream out;
    byte[] Content = null;
    out = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(out);
    // The reply does not depend on any scheme; it holds just this one boolean tag.
    writer.putBool(16, true);
    writer.flush();

    Content = out
        .toByteArray();
    return Content;
  }
}
