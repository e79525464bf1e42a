/*
 * Writes the HTML page for an asynchronous report by filling a template resource named after the
 * class. It substitutes the node id, the async id, the title, parameter declarations and bindings,
 * and a list of "save as" download links built from a format bit mask.
 */
package inform.agent.web.reports;

import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.ParametersList;
import inform.agent.web.JSON;
import inform.agent.web.Resource;
import inform.agent.web.forms.components.WebComponent;

import java.io.IOException;
import java.io.Writer;

public class AsyncReport
{
  public static void response(Writer w, Node node, String id, int rom, ParametersList parameters, String root) throws IOException
  {
    // The node id is cast to long, so any fractional part is dropped. With root "/r", id 12, async
    // "a1" and name "Sales" this gives "/r/node/12/async/a1/Sales".
    String hrefPart = root + "/node/" + (long)node.getId() + "/async/" + id + "/" + node.getName();
    
    StringBuilder saveAs = new StringBuilder();
    // Each set bit adds one link in a fixed order: 2 html, 8 docx, 4 xlsx, 16 txt, 32 pdf. The
    // first entry is prefixed with a space and later ones with a comma, so rom 6 gives "
    // {html},{xlsx}".
    if(rom != 0) {
      if((rom & 2) != 0)
        saveAs.append(saveAs.length() > 0 ? ',' : ' ').append("{\"c\":\"Web-страница\",\"h\":").append(JSON.toString(hrefPart + ".html")).append('}');
      if((rom & 8) != 0)
        saveAs.append(saveAs.length() > 0 ? ',' : ' ').append("{\"c\":\"MS Word (docx)\",\"h\":").append(JSON.toString(hrefPart + ".docx")).append('}');
      if((rom & 4) != 0)
        saveAs.append(saveAs.length() > 0 ? ',' : ' ').append("{\"c\":\"MS Excel2007 (xlsx)\",\"h\":").append(JSON.toString(hrefPart + ".xlsx")).append('}');
      if((rom & 16) != 0)
        saveAs.append(saveAs.length() > 0 ? ',' : ' ').append("{\"c\":\"Текстовый документ\",\"h\":").append(JSON.toString(hrefPart + ".txt")).append('}');
      if((rom & 32) != 0)
        saveAs.append(saveAs.length() > 0 ? ',' : ' ').append("{\"c\":\"PDF\",\"h\":").append(JSON.toString(hrefPart + ".pdf")).append('}');
    }

    StringBuilder prms = new StringBuilder();
    StringBuilder pbnd = new StringBuilder();
    WebComponent.generateParametersTo(node.getId(), prms, parameters, "\n\t\t\t\t\t");
    WebComponent.generateParametersBindingsTo(pbnd, parameters, null, "\n\t\t\t\t\t", true, null);

    String html = Resource.asString(AsyncReport.class, AsyncReport.class.getSimpleName() + ".html", root);

    // The quoted placeholder is replaced together with its quotes. With rom 0 it becomes empty
    // text rather than an empty string literal.
    html = html.replace("\"{ROM}\"", saveAs.toString());
    html = html.replace("{NODE}", Long.toString((long)node.getId()));
    html = html.replace("{ASYNC}", id);
    // The double-braced placeholder gets the raw name, while the quoted one below gets a JSON
    // string literal.
    html = html.replace("{{TITLE}}", node.getName());
    html = html.replace("\"{TITLE}\"", JSON.toString(node.getName()));
    html = html.replace("/*PARAMETERS*/", prms);
    html = html.replace("/*P_BINDINGS*/", pbnd);
    w.append(html);
  }
}
