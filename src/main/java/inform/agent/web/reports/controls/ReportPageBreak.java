/*
 * Splits report output during generation. It either starts a new document section carrying the
 * caption, page settings, scale and grid flags and optional protection, or adds a page break to
 * the current section. readTag fills the caption, the new-sheet flag, the override flag,
 * orientation, size, margins and protection. generate returns the section that later output should
 * use. It is a container type but refuses to create child controls.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**Класс, реализующий разрыв страницы (или переход на новый лист) при выводе отчета*/
@SuppressWarnings("serial")
public class ReportPageBreak extends WebControlContainer<WebControl> implements BandItem {

  /**
   * Tags 40–44 and 49–54 are matched by readTag; any other tag goes to the parent reader.
   */
  public static final int TAG_WEB_PAGEBREAK_CAPTION = 40;
  public static final int TAG_WEB_PAGEBREAK_NEWSHEET = 41;
  public static final int TAG_WEB_PAGEBREAK_ORIENTATION = 42;
  public static final int TAG_WEB_PAGEBREAK_PAGEWIDTH = 43;
  public static final int TAG_WEB_PAGEBREAK_PAGEHEIGHT = 44;
  public static final int TAG_WEB_PAGEBREAK_OVERRIDEPAGE = 49;
  public static final int TAG_WEB_PAGEBREAK_PAGETOP = 50;
  public static final int TAG_WEB_PAGEBREAK_PAGEBOTTOM = 51;
  public static final int TAG_WEB_PAGEBREAK_PAGELEFT = 52;
  public static final int TAG_WEB_PAGEBREAK_PAGERIGHT = 53;
  public static final int TAG_WEB_PAGEBREAK_PAGE_PROTECTION = 54;

  /**Инициализирует разрыв страницы с задаными параметрами и указанным контролом родителем*/
  public ReportPageBreak(Task task, Scriptable scope, ComponentHeader header) {
    super(task,scope,header);

    // A final field without an initializer must be assigned in every constructor; both start with
    // an empty protection that load or assign fill later.
    pageProtection = new SheetProtection(null); 
  }
  
  /**Конструктор для клонирования*/
  protected ReportPageBreak(Task task, Scriptable scope, int id, String name) {
    super(task, scope, id, name);

    pageProtection = new SheetProtection(null);    
  }
  
  /**Выводит контрол в формируемый отчет
   * @param document формируемый документ-отчет
   * @param section текущий раздел документа*/
  public DocSection generate(Document document, DocSection section) throws Exception {
    // An invisible break adds nothing and hands back the same section.
    if (!getVisible()) {
      return section;
    }
    if (newSheet) {
      // The current section's scale, XLS-scale flag and grid flag are captured before
      // appendSection so the new sheet inherits them.
      short scale = section.getScale();
      boolean useScale = section.isUseXlsScale();
      boolean gridNotShow = section.getGridNotShow();
      // By default the new section uses the document's root page settings. With the override flag
      // set, this break's own settings are first passed the root through assignRoot and used
      // instead.
      PageSettings p = document.getRootPageSettings();  
      if (pageSetupEnabled) {
        pageSettings.assignRoot(p);
        p = pageSettings;
      }
      section = document.appendSection();
      section.setPageCaption(pageCaption);      
      section.setPageSettings(p);
      section.setScale(scale);
      section.setUseXlsScale(useScale);
      section.setGridNotShow(gridNotShow);
      // Protection is applied to the new section only when enabled.
      if(pageProtection.getEnabled())
        section.setAllPageProtection(pageProtection);
    }
    else {
      // Without a new sheet the break stays inside the current section, which is returned
      // unchanged.
      section.addPageBreak();
    }
    return section;
  }

  /**
   * Both region methods return 0 for this item.
   */
  public int getOutputRegion()
  {
    return 0;
  }

  public int getOutputRegionPages()
  {
    return 0;
  }

  @Override
  protected WebControl createElementControl(ComponentHeader header) throws IOException, InformException
  {
    // A page break holds no child controls, so any attempt to create one fails.
    throw new IllegalStateException();
  }

  public WebControl createClone(Task task, Scriptable scope) throws InformException {
    // The scope must be a ReportBand, which supplies the name context for cloneName.
    assert scope instanceof ReportBand;
    ReportBand band = (ReportBand) scope;
    // The copy gets a fresh task id and takes all settings through assignProps.
    ReportPageBreak p = new ReportPageBreak(task, null, task.generateId(), cloneName(band, getName()));
    p.assignProps(this);
    return p;
  }

  @Override
  public void print(Writer out) throws IOException
  {}

  /**читает данные контрола из потока.
   * @param tag номер метки
   * @param in поток для чтения данных*/
  public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, TaggedReaderException {
    // Orientation, size and margin tags write straight into pageSettings, but generate uses them
    // only when tag 49 has set the override flag.
    switch (tag) {
    case TAG_WEB_PAGEBREAK_CAPTION: //40
      pageCaption = in.getString(); 
      break;
    case TAG_WEB_PAGEBREAK_NEWSHEET: //41
      newSheet = in.getBoolean(); 
      break;
    case TAG_WEB_PAGEBREAK_ORIENTATION: //42
      pageSettings.orientation = ReportPageOrientation.create(in.getInt());
      break;
    case TAG_WEB_PAGEBREAK_PAGEWIDTH: //43
      pageSettings.pageWidth = in.getDouble();
      break;
    case TAG_WEB_PAGEBREAK_PAGEHEIGHT: //44
      pageSettings.pageHeight = in.getDouble();
      break;
    case TAG_WEB_PAGEBREAK_OVERRIDEPAGE: //49
      pageSetupEnabled = in.getBoolean();
      break;
    case TAG_WEB_PAGEBREAK_PAGETOP: //50
      pageSettings.pageMargins.setTop(in.getDouble());
      break;
    case TAG_WEB_PAGEBREAK_PAGEBOTTOM: //51
      pageSettings.pageMargins.setBottom(in.getDouble());
      break;
    case TAG_WEB_PAGEBREAK_PAGELEFT: //52
      pageSettings.pageMargins.setLeft(in.getDouble());
      break;
    case TAG_WEB_PAGEBREAK_PAGERIGHT: //53
      pageSettings.pageMargins.setRight(in.getDouble());
      break;
    case TAG_WEB_PAGEBREAK_PAGE_PROTECTION: // 54
      // Protection settings are read from a nested sub-stream.
      pageProtection.load(in.getSubStreamReader());
      break;
    default: 
      super.readTag(tag, in);
      break;
    }
  }

  /**true, если разрыв начинает новый лист, false - обычный разрыв страницы*/
  public boolean getNewSheet() {
    return newSheet; 
  }

  /**Задает вид разрыва.<br> 
   * true - требуется новый лист,<br>
   * false - разрыв страницы*/
  public void setNewSheet(boolean newSheet) {
    this.newSheet = newSheet; 
  }

  /**Возвращает ориентацию страницы*/
  public ReportPageOrientation getOrientation() {
    return pageSettings.orientation;
  }

  public void setOrientation(ReportPageOrientation orientation) {
    pageSettings.orientation = orientation;
  }

  /**Возвращает подпись страницы*/
  public String getPageCaption() {
    return pageCaption;
  }

  /**Задает подпись страницы*/
  public void setPageCaption(String pageCaption) {
    this.pageCaption = pageCaption;
  }
    
  /**Возвращает высоту страницы*/
  public double getPageHeight() {
    return pageSettings.pageHeight;
  }

  public void setPageHeight(double pageHeight) {
    pageSettings.pageHeight = pageHeight; 
  }

  /**Возвращает поля страницы*/
  public TableMargins getPageMargins() {
    return pageSettings.pageMargins;
  }

  /**Возвращает флаг переопределения настроек страницы по умолчанию*/
  public boolean getPageSetupEnabled() {
    return pageSetupEnabled;
  }

  /**Задает флаг переопределения настроек страницы по умолчанию*/
  public void setPageSetupEnabled(boolean pageSetupEnabled) {
    this.pageSetupEnabled = pageSetupEnabled;
  }
  
  /**Возвращает ширину страницы*/
  public double getPageWidth() {
    return pageSettings.pageWidth;
  }

  public void setPageWidth(double pageWidth) {
    pageSettings.pageWidth = pageWidth;
  }

  @Override
  protected void assignProps(WebControl control) {
    super.assignProps(control);
    // For a source of another type only the common properties are copied.
    if (!(control instanceof ReportPageBreak)) {
      return;
    }
    ReportPageBreak p = (ReportPageBreak) control;
    pageCaption = p.pageCaption;
    newSheet = p.newSheet;
    // Settings and protection are copied through assign into this instance's own final objects,
    // whose references never change.
    pageSettings.assign(p.pageSettings);
    pageSetupEnabled = p.pageSetupEnabled;
    pageProtection.assign(p.pageProtection);
  }
  
  /**
   * Empty caption unless tag 40 supplies one.
   */
  private String pageCaption = "";
  /**
   * Defaults to true, so a break without tag 41 starts a new sheet.
   */
  private boolean newSheet = true;
  /**
   * False by default: new sheets use the document's root page settings.
   */
  private boolean pageSetupEnabled;
  private final SheetProtection pageProtection;
  private final PageSettings pageSettings = new PageSettings(null);
}
