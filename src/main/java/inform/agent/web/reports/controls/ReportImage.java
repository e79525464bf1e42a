package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.IconServlet;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.ImageInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Класс, реализующий вывод изображений на отчет.<br>
 * Изображение может быть получено из поля: набор данных, поле<br>
 * Но чаще - задается непосредственно в свойствах контрола<br>
 */

@SuppressWarnings("serial")
public class ReportImage extends WebControl implements Control
{
  /**
   * Tags 2 and 3 (explicit width and height) are handled here before WebControl, so they can
   * switch off autoSize.
   */
  private static final int TAG_WEB_IMAGE_NODEID = 40;
  private static final int TAG_WEB_IMAGE_INDEX = 41;
  private static final int TAG_WEB_IMAGE_SIZE = 42;

  private static final int TAG_WEB_IMAGE_DATASOURCE = 43;
  private static final int TAG_WEB_IMAGE_FIELD = 44;

  private static final int TAG_WEB_IMAGE_PROPORTIONAL = 47;

  private int datasourceId = 0; // Ссылка на источник данных. Может быть не задан (а с ним и поле), если задается непосредственно
  private int[] fieldIdPath = null; // Путь к полю в источнике данных. Может быть не задан (а с ним и источник), если задается непосредственно
  private Dataset datasource = null; // Указатель на источник данных
  private DatasetField field = null; // Указатель на поле в источнике данных
  private boolean autoSize = true; // true - обычно и означает, что размер берется из картинки
  private int imageSize = 16; // Размер выводимой иконки, если она задается иконкой InForm
  private int imageId = 0; // Идентификатор иконки InForm
  private double nodeId = 0; // Идентификатор картинки в документе InForm

  public void beforeGenerate()
  {
    hasBindedData = field != null;
  }

  public void setupDatamodel(Datamodel datamodel)
  {
    if (field != null) // Добавить источник, только если картинка берется из поля набора данных
      datamodel.add(datasource);
  }

  public boolean isSubControl()
  {
    return true;
  }

  public void generate(Document document, Container container) throws Exception
  {
    // Besides being visible, the control must also report isGenerated().
    if (container == null || !getVisible() || !isGenerated())
    {
      return;
    }
    DocImage docImage = container.addImage();
    docImage.setVisible(isVisible());

    // With autoSize on, the stored width and height are ignored and the size is taken from the
    // picture below.
    if (!autoSize)
    {
      docImage.setWidth(getWidth());
      docImage.setHeight(getHeight());
    }
    byte[] imageContent = null;

    // Source precedence is dataset field, then document node (nodeId != 0), then InForm icon. With
    // the default imageId 0 the icon branch is taken whenever there is neither a field nor a node.
    if (field != null)
    {
      /*
       * Вывод значения поля в источнике данных, если оно не NULL
       */
      if (!datasource.isSelected())
      {
        datasource.executeSelect();
      }
      // An empty dataset returns after the image element was added, leaving it without content or
      // size.
      if (!datasource.isCurrentRowAvailable() && !datasource.next())
      {
        return;
      }
      // A NULL field value leaves imageContent null.
      if (!field.getIsNull())
      {
        imageContent = ValueCaster.toBytes(field.getAvailableValue());
      }
    } else if (nodeId != 0)
    { // Некая "хаотичная" картинка из дерева/документа, идентифицируемая номером в документе
      imageContent = MtdEngine.getNodeContent(nodeId);
    } else if (imageId >= 0)
    {
      // Берется последний вариант иконки, размер которого не меньше заданного (или первый)
      IconServlet.CacheEntry.Bytes[] images = IconServlet.image(imageId);
      if (images != null && images.length >0)
      {
        // Scans from index 1 while sizes stay at least imageSize, then steps back one. For sizes
        // 32, 24, 16: imageSize 24 picks 24, 16 picks 16, and 32 picks 32. Index 0 is taken
        // without its size being compared.
        int i = 1;
        while (i<images.length && images[i].size>=imageSize) i++;
        i--;
        imageContent = images[i].data;
      }
    }

    // Null content is passed through as is; autoSize then leaves the size unset.
    docImage.setImageContent(imageContent);
    if (autoSize)
    {
      if (imageContent != null)
      {
        ByteArrayInputStream bs = new ByteArrayInputStream(imageContent);
        ImageInfo ii = new ImageInfo();
        ii.setInput(bs);
        // Content that ImageInfo cannot recognise throws, so generate ends before any size is set.
        if (!ii.check())
        {
          throw new Exception("Unsupported image format");
        }
        // Physical size in inches times 25.4 gives millimetres. Negative or NaN results fail the
        // check below and fall back to 96 DPI, so 192 px gives 25.4 * 192 / 96 = 50.8 mm.
        double width_mm = ii.getPhysicalWidthInch() * 25.4;
        double height_mm = ii.getPhysicalHeightInch() * 25.4;
        if (!(width_mm >= 0.0 && height_mm >= 0.0))
        {
          // Нет данных о физическом размере картинки - используем дефолтное количество DPI
          width_mm = 25.4 * ii.getWidth() / 96.0;
          height_mm = 25.4 * ii.getHeight() / 96.0;
        }
        docImage.setWidth(width_mm);
        docImage.setHeight(height_mm);
      }
    }
  }

  public ReportImage(Task task, Scriptable scope, ComponentHeader header)
  {
    super(task, scope, header);
  }

  public ReportImage(Task task, Scriptable scope, int id, String name)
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
    // datasource and field are not copied. They stay null until afterLoad runs on the clone, so
    // until then the clone takes the node or icon path.
    ReportImage image = new ReportImage(task, null, task.generateId(), cloneName(container, getName()));
    image.assignProps(this);
    image.datasourceId = datasourceId;
    image.fieldIdPath = fieldIdPath;
    image.autoSize = autoSize;
    image.imageSize = imageSize;
    image.imageId = imageId;
    image.nodeId = nodeId;
    return image;
  }

  @Override
  protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
  {
    switch (tag)
    {
    case 2: // Ширина, заданная явно
      autoSize = false;
      width = in.getDouble();
      break;
    case 3: // Высота, заданная явно
      autoSize = false;
      height = in.getDouble();
      break;
    case TAG_WEB_IMAGE_NODEID:
      in.skip();
      nodeId = in.getDouble(151);
      break;
    case TAG_WEB_IMAGE_INDEX:
      imageId = in.getInt();
      break;
    case TAG_WEB_IMAGE_SIZE:
      // Size codes 0, 1 and 2 map to 16, 24 and 32; any other code gives 16.
      switch (in.getInt())
      {
      case 0:
        imageSize = 16;
        break;
      case 1:
        imageSize = 24;
        break;
      case 2:
        imageSize = 32;
        break;
      default:
        imageSize = 16;
        break;
      }
      break;

    case TAG_WEB_IMAGE_DATASOURCE:
      datasourceId = in.getInt();
      break;
    case TAG_WEB_IMAGE_FIELD:
      fieldIdPath = LittleEndian.toIntArray(in.getRaw());
      break;
    default:
      super.readTag(tag, in);
    }
  }

  @Override
  public void afterLoad() throws InformException
  {
    // Links are cleared and resolved again. An unknown dataset leaves field null, so the node or
    // icon path is used.
    datasource = null;
    field = null;
    if ((datasourceId != 0) && (fieldIdPath != null))
    {
      datasource = task
          .getComponents().findDataset(datasourceId);
      if (datasource != null)
      {
        field = datasource.findFieldPath(fieldIdPath);
      }
    }
  }

  @Override
  public void print(Writer out) throws IOException
  {
    // print always throws, because an image has no text form.
    throw new IllegalStateException();
  }

  @Override
  public String getClassName()
  {
    return "Image";
  }
}
