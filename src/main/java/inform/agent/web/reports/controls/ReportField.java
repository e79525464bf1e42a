/*
 * Renders one text value into a report, taken from an expression, a dataset field or parameter, or
 * plain static text, in that order of precedence. readTag fills the raw ids, path, format
 * settings, text and expression from the tagged stream. afterLoad then resolves the dataset and
 * field, settles the data type and builds the format. beforeGenerate and setupDatamodel use those
 * results to mark the control as data-bound and register its data source. generate finally selects
 * or evaluates the data and writes the formatted text into the container.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.Task;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.data.Datamodel;
import inform.agent.web.expr.WebExpression;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TypedValue;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Класс, реализующий вывод значения поля на отчет<br>
 * Как вариант, может использоваться класс выражения, значение которого выводится на отчет<br>
 * При этом выражение может брать значения из полей наборов данных
 */

@SuppressWarnings("serial")
public class ReportField extends WebControl implements Control
{
  /**
   * Tag numbers 40–46 are the keys readTag matches; any other tag is handed to the parent class
   * reader.
   */
  private static final int TAG_WEB_LABEL_TEXT = 40;

  private static final int TAG_WEB_LABEL_DATASOURCE = 41;
  private static final int TAG_WEB_LABEL_FIELD = 42;
  private static final int TAG_WEB_LABEL_FORMAT = 43;
  private static final int TAG_WEB_LABEL_FORMAT_OPTION = 44;
  private static final int TAG_WEB_LABEL_DATA_TYPE = 45;
  private static final int TAG_WEB_LABEL_EXPRESSION = 46;

  /**
   * Zero means unset: afterLoad binds a field only when this id is nonzero and a field path
   * exists. In generate, -1 marks the bound field as a Parameter.
   */
  private int datasourceId = 0; // Ссылка на источник данных. Может быть не задан, если задано выражение, на которое проставлена ссылка
  /**
   * Decoded from raw little-endian bytes in readTag; clones receive the same array reference.
   */
  private int[] fieldIdPath = null; // Путь к полю в источнике данных. Может быть не задан, если задано выражение, на которое проставлена ссылка
  private Dataset datasource = null; // Указатель на источник данных
  private DatasetField field = null; // Указатель на поле в источнике данных
  private WebExpression expression = null; // Выражение, значение которого выводится. Может быть не задано, если задан набор данных и поле
  /**
   * Rebuilt in afterLoad from formatId, dataType and formatOptions; generate falls back to format
   * id 0 for the current dataType only when this is still null.
   */
  private Format format = null; // Формат вывода значений поля
  private int formatId = 0; // Идентификатор формата
  private byte[] formatOptions = null; // Опции для форматирования
  /**
   * afterLoad overwrites this with the bound field's type, and defaults it to STRING when neither
   * the stream nor a field supplied one.
   */
  private DataType dataType = null; // Тип данных поля

  /**
   * Shown only when neither an expression nor a resolved field exists; it is also what print
   * writes.
   */
  private String text;

  public void beforeGenerate()
  {
    // The control is data-bound if its expression reports bound data or a dataset field was
    // resolved; plain text leaves the flag false.
    hasBindedData =
        (expression != null && expression.hasBindedData()) ||
            field != null;
  }

  public void setupDatamodel(Datamodel datamodel)
  {
    // The expression takes precedence: it registers its own sources, and the control's datasource
    // is added only when there is no expression.
    if (expression != null)
    {
      expression.setupDatamodel(datamodel);
    } else if (field != null)
    { // Добавить источник, только если не используется выражение
      datamodel.add(datasource);
    }
  }

  public boolean isSubControl()
  {
    return true;
  }

  public void generate(Document document, Container container) throws Exception
  {
    // A missing container or an invisible control produces no document element at all.
    if (container == null || !getVisible())
    {
      return;
    }
    DocText documentText = container.addText();
    documentText.setVisible(isVisible());

    int color = getColor();
    Font font = getFont();
    // In black-and-white mode the control colour is replaced by a fixed value and the font colour
    // is set to 0 before both are applied to the text element.
    if (document.getUseBlackAndWhite())
    {
      color = 0x1FFFFFFF;
      font.setColor(0);
    }
    documentText.setFont(font);
    documentText.setColor(color);
    documentText.setWidth(getWidth());

    if (expression != null)
    {
      if (format == null)
        format = FormatManager.createFormat(0, dataType, null);

      // The expression is selected before it is evaluated; a null result leaves the text element
      // without text.
      expression.select();

      TypedValue value = expression.evaluate();

      if (value != null)
      {
        documentText.setText(format.format(value.getValue()));
      }
    } else
    {
      if (field == null)
      {
        documentText.setText(text);
      } else
      {
        /*
         * Вывод значения поля в источнике данных
         */
        if (format == null)
          format = FormatManager.createFormat(0, dataType, null);

        // The dataset query runs only on first use. If there is no current row and next() finds
        // none, the method returns with the text element left without text.
        if (!datasource.isSelected())
        {
          datasource.executeSelect();
        }
        if (!datasource.isCurrentRowAvailable() && !datasource.next())
        {
          return;
        }
        // Any id other than -1 prints the field's available value through the format; -1 treats
        // the field as a Parameter.
        if (datasourceId != -1)
        {
          documentText.setText(format.format(field.getAvailableValue()));
        } else
        {
          Parameter p = (Parameter)field;
          // An ignored parameter prints the literal Все instead of its values.
          if (p.getIsIgnored())
          {
            documentText.setText("Все");
          } else
          {
            // A single value is printed formatted. Otherwise the values are joined with commas, so
            // values a, b, c give "a,b,c", and zero values give an empty string.
            if (p.getValueCount() == 1)
            {
              documentText.setText(format.format(p.getAvailableValue()));
            } else
            {
              StringBuilder buff = new StringBuilder();
              for (int i = 0; i < p.getValueCount(); i++)
              {
                if (i > 0)
                  buff.append(",");
                buff.append(format.format(p.getAsStringByIndex(i)));
              }
              documentText.setText(buff.toString());
            }
          }
        }
      }
    }
  }

  public ReportField(Task task, Scriptable scope, ComponentHeader header)
  {
    super(task, scope, header);
  }

  public ReportField(Task task, Scriptable scope, int id, String name)
  {
    super(task, scope, id, name);
  }

  @Override
  public WebControl createClone(Task task, Scriptable scope)
  {
    // Only an assertion guards this; a scope that is not a WebControlContainer fails at the cast.
    assert scope instanceof WebControlContainer;
    return createClone(task, (WebControlContainer) scope);
  }

  public WebControl createClone(Task task, WebControlContainer container)
  {
    // The clone gets a fresh id from the task and a name built by cloneName for the target
    // container, then copies common properties and every field of this class. The path array,
    // dataset, field, expression and format are shared references.
    ReportField label = new ReportField(task, null, task.generateId(), cloneName(container, getName()));
    label.assignProps(this);
    label.text = text;
    label.datasourceId = datasourceId;
    label.fieldIdPath = fieldIdPath;
    label.datasource = datasource;
    label.field = field;
    label.expression = expression;
    label.format = format;
    label.formatId = formatId;
    label.formatOptions = formatOptions;
    label.dataType = dataType;
    return label;
  }

  @Override
  protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
  {
    switch (tag)
    {
    case TAG_WEB_LABEL_TEXT:
      text = in.getAnsi();
      break;
    case TAG_WEB_LABEL_DATASOURCE:
      datasourceId = in.getInt();
      break;
    case TAG_WEB_LABEL_FIELD:
      // The field path arrives as raw bytes and is converted to an int array in little-endian
      // order.
      fieldIdPath = LittleEndian.toIntArray(in.getRaw());
      break;
    case TAG_WEB_LABEL_FORMAT:
      formatId = in.getInt();
      break;
    case TAG_WEB_LABEL_FORMAT_OPTION:
      formatOptions = in.getRaw();
      break;
    case TAG_WEB_LABEL_DATA_TYPE:
      // Only the type from the stream is stored here; afterLoad replaces it with a bound field's
      // type.
      dataType = DataType.getDataTypeById(in.getInt());
      break;
    case TAG_WEB_LABEL_EXPRESSION:
      // A fresh expression bound to the task loads itself from a nested stream reader; a repeated
      // tag replaces the earlier expression.
      expression = new WebExpression(null, task);
      expression.load(in.getStreamReader());
      break;

    default:
      super.readTag(tag, in);
    }
  }

  @Override
  public void afterLoad() throws InformException
  {
    // Bindings are reset first, so a repeated afterLoad cannot keep stale dataset or field
    // references.
    datasource = null;
    field = null;
    if (expression != null)
    {
      /*
       * Особый случай - есть выражение
       */
      expression.afterLoad();
    } else if ((datasourceId != 0) && (fieldIdPath != null))
    {
      // Reached only without an expression and with both id and path set; either lookup can yield
      // null, leaving the control unbound.
      datasource = task
          .getComponents().findDataset(datasourceId);
      if (datasource != null)
      {
        field = datasource.findFieldPath(fieldIdPath);
      }
    }
    if (field != null)
    {
      dataType = field.getDataType();
    }
    if (dataType == null)
    {
      dataType = DataType.STRING;
    }
    // The format is always rebuilt here; for example, formatId 0 with no field and no type tag
    // gives format 0 for STRING with null options.
    format = FormatManager.createFormat(formatId, dataType, formatOptions);
  }

  @Override
  public void print(Writer out) throws IOException
  {
    // Writes only the static text, never the expression or field value.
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
    return "Field";
  }
}
