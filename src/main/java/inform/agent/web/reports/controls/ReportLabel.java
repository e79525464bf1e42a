/*
 * Outputs static text into a report. readTag loads the text and a document-writer field kind from
 * tags 40 and 80. generate adds one text element to the container with the control's font, colour
 * and width, that kind, and the text. afterLoad has nothing to resolve, and print writes the raw
 * text.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Класс, реализующий вывод статического текста на отчет
 */

@SuppressWarnings("serial")
public class ReportLabel extends WebControl implements Control
{
  /**
   * Only tags 40 and 80 are handled here; all others go to the parent reader.
   */
  private static final int TAG_WEB_LABEL_TEXT = 40;
  private static final int TAG_WR_TEXT_DOCUMENT_WRITER_FIELD_KIND = 80;

  private String text;
  /**
   * Stays 0 when the stream has no tag 80, and is passed unchanged to the text element.
   */
  private int documentWriterFieldKind = 0;
  
  public boolean isSubControl()
  {
    return true;
  }

  public void generate(Document document, Container container) throws Exception
  {
    // Without a container, or when invisible, nothing is added.
    if (container == null || !getVisible())
    {
      return;
    }
    DocText documentText = container.addText();
    documentText.setVisible(isVisible());

    int color = getColor();
    Font font = getFont();
    // Black-and-white output swaps the control colour for a fixed value and sets the font colour
    // to 0.
    if (document.getUseBlackAndWhite())
    {
      color = 0x1FFFFFFF;
      font.setColor(0);
    }
    documentText.setFont(font);
    documentText.setColor(color);
    documentText.setWidth(getWidth());
    documentText.setDocumentWriterFieldKind(documentWriterFieldKind);
    documentText.setText(text);
  }

  public ReportLabel(Task task, Scriptable scope, ComponentHeader header)
  {
    super(task, scope, header);
  }

  public ReportLabel(Task task, Scriptable scope, int id, String name)
  {
    super(task, scope, id, name);
  }

  @Override
  public WebControl createClone(Task task, Scriptable scope)
  {
    assert scope instanceof WebControlContainer;
    return createClone(task, (WebControlContainer) scope);
  }

  public WebControl createClone(Task task, WebControlContainer container)
  {
    // The clone gets a fresh task id and a container-specific name, then copies common properties
    // plus the text and field kind.
    ReportLabel label = new ReportLabel(task, null, task.generateId(), cloneName(container, getName()));
    label.assignProps(this);
    label.text = text;
    label.documentWriterFieldKind = documentWriterFieldKind;
    return label;
  }

  @Override
  protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
  {
    switch (tag)
    {
    case TAG_WEB_LABEL_TEXT : text = in.getAnsi();  break;
    case TAG_WR_TEXT_DOCUMENT_WRITER_FIELD_KIND: documentWriterFieldKind = in.getInt(); break;  
    default:												super.readTag(tag, in);
    }
  }

  @Override
  public void afterLoad() throws InformException
  {}

  @Override
  public void print(Writer out) throws IOException
  {
    // Writer.append writes "null" when text was never set.
    out.append(text);
  }

  public String getText()
  {
    return text;
  }

  public void setText(String value)
  {
    text = value;
  }

  @Override
  public String getClassName()
  {
    return "Label";
  }
}
