/*
 * Renders a report to an HTML body for a client. It reads optional modified constants, report
 * content and parameter values from the tagged request, and falls back to the node's stored
 * content when none was sent. The Document is built through ReportTask. The reply is the HTML
 * under TAG_RESULT followed by every image, or an empty result when the HTML is empty. The task is
 * closed in a finally block whether or not generation succeeds.
 */
package inform.agent.web.reports;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.HtmlGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ClientReportRequest extends Request
{
  /**
   * Request tags and the reply tag are separate numbering spaces, so TAG_RESULT can reuse 1.
   */
  private static final int TAG_MODIFIED_CONSTANTS = 1;
  private static final int TAG_NODE_CONTENT = 2;
  private static final int TAG_RESULT = 1;

  public ClientReportRequest(RequestHeader rq)
  {
    super(rq, RequestDuration.MIDDLE);
  }

  @Override
  public void execute() throws Throwable
  {
    byte[] modifiedConstantsContent = null;
    byte[] inputParametersContent = null;
    byte[] webReportContent = null;
    
    TaggedReader reader = createRequestContentReader();
    while(reader.next()) {
      switch(reader.getCurrentTag()) {
        case TAG_MODIFIED_CONSTANTS: modifiedConstantsContent = reader.getRaw(); break;
        case TAG_NODE_CONTENT: webReportContent = reader.getRaw(); break;
        // Parameter values arrive as a nested tagged stream, which is re-read below with its own
        // TaggedReader.
        case 153: inputParametersContent = reader.getSubStreamData(); break;
      }
    }
    
    double nodeId = getNodeID();
    BasicNode node = (BasicNode)MtdEngine.getValidNode(nodeId);
    
    if(webReportContent == null)
      webReportContent = node.getContent();
    
    StringWriter writer = new StringWriter();
    ReportTask task = new ReportTask(this, node, webReportContent, modifiedConstantsContent, null, false);
    try {
    
    // Parameter values must be loaded before generate, because generation reads them.
    if(inputParametersContent != null)
      task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(inputParametersContent), task.getHost());
    
    Document document = task.generate();
    
    HtmlGenerator gen = new HtmlGenerator(document);
    gen.generateBody(new PrintWriter(writer));

    String result = writer.toString();

    if(!result.isEmpty()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TaggedWriter w = new TaggedWriter(out);
      w.putAnsi(TAG_RESULT, result);
      // Images are written in id order from 0 through getLastImageId inclusive, each under tag
      // 141, so their position in the reply matches their image id.
      for(int i = 0; i <= document.getLastImageId(); ++i)
        w.putRaw(141, document.getImageContent(i));
      w.flush();
      sendResult(out.internalBuffer(), out.size());
    }
    else
      sendResult();
    } finally {
      task.close();
    }
  }
}
