/*
 * DocCell is one cell of a document table row: it holds nested components (texts, images,
 * paragraphs), a pending formatted value and the cell's styling. The style getters read one of two
 * places: when the document's useHashedCellStyle is off and a ProxyDocCell exists they ask the
 * proxy, otherwise they look the shared style up by hashKey through getFattyCellStyleById. During
 * generation setControl must run first, because it creates the proxy that setSpan, setMergeKeys,
 * setFormat and the other setters write into. Grouped records then accumulate through setCellValue
 * until calculate turns the value into a leading DocText and drops it. Loading runs beforeLoad,
 * then readTag for each tag, then afterLoad; tag 46 creates the proxy and tag 39 opens nested
 * components.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.FloatFormat;
import inform.agent.scripts.format.Format;
import inform.agent.web.reports.controls.ReportCell;
import inform.agent.web.reports.style.CellStyle;
import inform.agent.web.reports.style.DocCellStyle;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.FormattedValue;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.Summary;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;

import java.io.IOException;
import java.util.Collections;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class DocCell implements Container, IDocumentElement
{
  /**
   * The row must be non-null, since the document is taken from it before anything else is set.
   */
  public DocCell(DocColumn column, DocRow row)
  {
    this._document = row.document;
    this.column = column;
    this.row = row;
  }
  
  public DocTable getTable() {
    if (this.row == null) {
      return null;
    }
    return this.row.getTable();
  }
  
  /**
   * Visibility is the column's, so a hidden or blank-suppressed column hides every cell in it.
   */
  public boolean isVisible() {
    return this.column.isVisible();
  }
  
  /**
   * Binds a generated cell to its control. Documents are generated with hashed cell styles off,
   * so the cell gets a proxy of its own; the alignment and borders it leaves unset come from the
   * control.
   */
  public void setControl(ReportCell control) {
    this.control = control;
    this.generated = true;
    if (this._proxyCell == null)
      this._proxyCell = new ProxyDocCell();
  }
  
  /**
   * Writes straight into the proxy, so the proxy must already exist from setControl or from load
   * tag 46; otherwise this throws a NullPointerException.
   */
  public void setSpan(int colSpan, int rowSpan) {
    this._proxyCell.colSpan = colSpan;
    this._proxyCell.rowSpan = rowSpan;
  }
  
  public void setMergeKeys(KeyValues downMergeKey, KeyValues rightMergeKey) {
    this._proxyCell.setDownMergeKey(downMergeKey);
    this._proxyCell.setRightMergeKey(rightMergeKey);
  }
  
  /**
   * Whether the cell below (down) or to the right of this generated one merges with it: it is
   * generated, its merge key of that direction equals this one's, and it is as wide (high).
   */
  boolean mergesWith(DocCell cell, boolean down) throws InformException {
    // A cell with no control, one covered by another cell, or one with a span below 1 (the proxy's
    // spans start at 0) can never take part in a merge.
    if (cell.control == null || !cell.isGenerated() || cell.colSpan() < 1 || cell.rowSpan() < 1)
      return false;
    // For example, if this cell has down key K and colSpan 2, a cell below with an equal down key
    // and colSpan 2 merges, but one with colSpan 1 does not. A null key on this side never merges,
    // because the setters store null for an empty key.
    KeyValues key = down ? this._proxyCell.downMergeKey : this._proxyCell.rightMergeKey;
    return key != null && key.isEqual(down ? cell._proxyCell.downMergeKey : cell._proxyCell.rightMergeKey)
        && (down ? cell.colSpan() == colSpan() : cell.rowSpan() == rowSpan());
  }
  
  /**
   * The first value of a generated cell sets its type and format; a later one, from a further
   * record of a grouped row, goes into the value by its summary function.
   */
  public void setCellValue(DataType dataType, Object value, Format format, int summaryFunction) {
    // Later calls ignore their dataType, format and summaryFunction arguments; only the value
    // reaches the existing FormattedValue.
    if (this.value == null) {
      this.value = new FormattedValue(dataType, value, format, summaryFunction);
      setFormat(dataType, format);
    } else
      this.value.setValue(value);
  }
  
  /**
   * A value a script sets replaces the cell's value, whatever its summary function.
   */
  public void setValue(Object value) {
    // The data type comes from the proxy or the hashed style, and an earlier value's format is
    // kept; with no earlier value the format is null.
    this.value = new FormattedValue(getDataType(), value, this.value == null ? null : this.value.getFormat(), Summary.sfNone);
  }
  
  /**
   * The value is shown in the format; the generators that write numbers read the number format
   * from the proxy.
   */
  public void setFormat(DataType dataType, Format format) {
    // The existing value is updated first, so the text it will produce uses the new format.
    if (this.value != null)
      this.value.update(dataType, format);
    this._proxyCell.dataType = dataType;
    // A null format is stored as id 0.
    this._proxyCell.formatId = format == null ? 0 : format.getId();
    // Only a FloatFormat changes the separator, scale and tail-zero fields; any other format
    // leaves their previous values in place.
    if (format instanceof FloatFormat) {
      FloatFormat f = (FloatFormat)format;
      this._proxyCell.isFormatSeparateThausand = f.getWithSeparator();
      this._proxyCell.formatScale = f.getScale();
      this._proxyCell.isKeepTailZero = f.getKeepTailZero();
    }
  }
  
  public void setAlign(int align) {
    this._proxyCell.setAlign(align);
  }
  
  public void setVertAlign(int align) {
    this._proxyCell.setVertAlign(align);
  }
  
  public void setColor(int color) {
    this._proxyCell.setColor(color);
  }
  
  public void setFont(Font font) {
    this._proxyCell.setFont(font);
  }
  
  public void setMargins(TableMargins margins) {
    // Copies the margins twice: into cellMargins, which afterLoad and getSimpleCellMargins use,
    // and into the element style that getMargins creates on demand.
    this._proxyCell.cellMargins.assign(margins);
    this._proxyCell.getMargins().assign(margins);
  }
  
  /**
   * Places a generated cell at its column and turns its value into its leading text part, the
   * form in which storing writes it (Components.store) and loading reads it back: the PDF, ODT and
   * ODS generators read a cell by its parts only. The alignment the value's format gave is kept.
   */
  void calculate(int colIdx, double left, double width) {
    this._proxyCell.colIdx = colIdx;
    this._proxyCell._left = left;
    this._proxyCell.width = width;
    if (this.value == null)
      return;
    // The alignment must be fixed here, before value is cleared: horizontalAlign falls back to the
    // value's format only while value is non-null. For example, a DEFAULT alignment with a number
    // format that aligns right is stored as right; after clearing it would become LEFT.
    this._proxyCell.hAlign = this._proxyCell.horizontalAlign();
    this.value.fixateValue();
    if (!this.value.isEmpty()) {
      // Index 0 places the value's text before any text a script has already appended to the cell.
      DocText text = new DocText(this, this.value.asText());
      text.setFont(getFont());
      this.components.elements.add(0, text);
    }
    // The value is cleared even when it was empty, so a second calculate only moves the cell.
    this.value = null;
  }
  
  @Override
  public Document getDocument() {
    return this._document;
  }
  
  @Override
  public IDocumentElement getParent() {
    return this.row;
  }
  
  @Override
  public Type getType()
  {
    return Type.CELL;
  }
  
  // 536870911 marks an unset color: fall back to the row, then to the column
  @Override
  public int getEffectiveColor() {
    int color = getColor();
    if (color == 536870911) {
      int rowColor = this.row.getEffectiveColor();
      if (rowColor == 536870911) {
        return this.column.getEffectiveColor();
      }
      return rowColor;
    }
    
    // Reached only when the cell's own color (from the proxy or the hashed style) is set; the
    // proxy branch then returns that same color.
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      color = this._proxyCell.getColor();
      if (color == 536870911) {
        int rowColor = this.row.getEffectiveColor();
        if (rowColor == 536870911) {
          return this.column.getEffectiveColor();
        }
        return rowColor;
      }
      
      return color;
    }
    
    return color;
  }
  
  @Override
  public Font getEffectiveFont()
  {
    // In hashed mode this returns the same font as getFont, because the shared style carries a
    // single font.
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.getEffectiveFont();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getFont();
  }
  
  @Override
  public Font getFont()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.getFont();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getFont();
  }

  public int getColor() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.getColor();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getColor();
  }
  
  public FormattedValue getCellValue() {
    return this.value;
  }
  
  public boolean isCellValueEmpty() {
    return (this.value == null) || (this.value.isEmpty());
  }
  
  public boolean isCellWordWrap() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.wordWrap;
    }
    return this._document.getFattyCellStyleById(this.hashKey).getWord_wrap();
  }
  
  public boolean isCellFormula()
  {
    return this.isFormula;
  }
  
  public DataType getDataType() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.dataType;
    }
    // The hashed style stores the data type as an id, which is converted back here.
    return DataType.getDataTypeById(this._document.getFattyCellStyleById(this.hashKey).getDataType());
  }
  
  public boolean isCellFormatSeparateThausand()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.isCellFormatSeparateThausand();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getIsFormatSeparateThausand();
  }
  
  public int getCellFormatScale()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.getCellFormatScale();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getFormatScale();
  }
  
  public int getCellFormatId()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.getCellFormatId();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getFormatId();
  }
  
  public boolean isCellFormatKeepTailZero()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.isCellFormatKeepTailZero();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getIsKeepTailZero();
  }
  
  public Borders effectiveBorders() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.effectiveBorders();
    }
    return this._document.getFattyCellStyleById(this.hashKey).getBorders();
  }
  
  /**
   * In either mode the pending value is fixated exactly once: through the proxy's prepareStore in
   * proxy mode, directly otherwise.
   */
  public void prepareStore() {
    this.components.prepareStore();
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      this._proxyCell.prepareStore();
    } else if (this.value != null)
      this.value.fixateValue();
  }
  
  public HorizontalAlign horizontalAlign() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.horizontalAlign();
    }
    return HorizontalAlign.create(this._document.getFattyCellStyleById(this.hashKey).getHorizontalAlign());
  }
  
  public VerticalAlign verticalAlign() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      return this._proxyCell.verticalAlign();
    }
    return VerticalAlign.create(this._document.getFattyCellStyleById(this.hashKey).getVerticalAlign());
  }
  
  /**
   * A cell covered by a merge points its effectiveCell at another cell, so it does not count as
   * generated even if it has a control.
   */
  public boolean isGenerated() {
    return (this.generated) && (this == this.effectiveCell);
  }
  
  public void store(TaggedWriter out) throws InformException, IOException
  {
    if ((this.generated) && (this == this.effectiveCell)) return;
  }
  
  public String getUrlLink() {
    return this.urlLink;
  }
  
  /**
   * Converts the effective borders into the document's borders number through DocBorders.assign.
   */
  public int borders() {
    return DocBorders.assign(this._document, effectiveBorders());
  }
  
  public void beforeLoad()
    throws InformException, IOException
  {
    // isBegin starts false, so component tags that arrive before tag 39 are skipped.
    this.generated = true;
    this.isBegin = false;
  }
  
  public void afterLoad()
    throws InformException, IOException
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null)) {
      this._proxyCell.afterLoad();
    }
  }
  
  public void load(TaggedReader in) throws InformException, IOException {
    beforeLoad();
    while (in.next()) {
      readTag(in.getCurrentTag(), in);
    }
    afterLoad();
  }
  
  /**
   * Tags 2 to 5, 40 to 45 and 48 to 53 write into the proxy, so tag 46 must come before them in
   * the stream. Tags 44, 47, 49 and 51 carry no value: their presence alone sets the flag. Unknown
   * tags go on to the proxy's own readTag.
   */
  public void readTag(int tag, TaggedReader in) throws IOException, InformException {
    switch (tag) {
    case 1: 
      // nested components are read only after the begin marker (tag 39)
      if (!this.isBegin) return;
      Type type = Type.create(in.getInt());
      switch (type) {
      case TEXT: 
        DocText text = addText();
        text.load(in.getStreamReader());
        break;
      
      case IMAGE: 
        DocImage image = addImage();
        image.load(in.getStreamReader());
        break;
      case PARAGRAPH: 
        DocParagraph parag = addParagraph();
        parag.load(in.getStreamReader());
        break;
      
      // A nested table tag is read but adds no component.
      case TABLE: 
        break;
      }
      break;
    
    case 2: 
      this._proxyCell.borders.load(in.getSubStreamReader());
      break;
    case 3: 
      this._proxyCell.hAlign = HorizontalAlign.create(in.getInt());
      break;
    case 4: 
      this._proxyCell.vAlign = VerticalAlign.create(in.getInt());
      break;
    case 5: 
      this._proxyCell.width = in.getDouble();
      break;
    case 39: 
      this.isBegin = true;
      break;
    case 40: 
      TaggedReader reader = in.getSubStreamReader();
      this._proxyCell.cellMargins.load(reader);
      this._proxyCell.cellMargins.update();
      break;
    
    case 41: 
      this._proxyCell.colSpan = in.getInt();
      break;
    case 42: 
      this._proxyCell.rowSpan = in.getInt();
      break;
    case 43: 
      this._proxyCell.suppress = in.getInt();
      break;
    case 44: 
      this._proxyCell.wordWrap = true;
      break;
    case 45: 
      this._proxyCell.orientation = TextOrientation.create(in.getInt());
      break;
    case 46: 
      // Creates a fresh proxy for this cell and places the cell at the column the stored index
      // names; beforeLoad then sets both alignments to DEFAULT.
      this._proxyCell = new ProxyDocCell();
      this._proxyCell.colIdx = in.getInt();
      this.column = this.row.getTable().getColumns().get(this._proxyCell.colIdx);
      this._proxyCell.beforeLoad();
      break;
    
    case 47: 
      this.isFormula = true;
      break;
    
    case 48: 
      this._proxyCell.dataType = DataType.getDataTypeById(in.getInt());
      break;
    
    case 49: 
      this._proxyCell.isFormatSeparateThausand = true;
      break;
    
    case 50: 
      this._proxyCell.formatScale = in.getInt();
      break;
    
    case 51: 
      this._proxyCell.isKeepTailZero = true;
      break;
    
    case 52: 
      this._proxyCell.formatId = in.getInt();
      break;
    
    case 53: 
      this._proxyCell._left = in.getDouble();
      break;
    
    case 54: 
      this.urlLink = in.getAnsi();
      break;
    
    case 55: 
      // Hashed mode: the column comes from the col_index stored in the shared style this key
      // names.
      this.hashKey = in.getUnsignedInt();
      this.column = this.row.getTable().getColumns().get(this._document.getFattyCellStyleById(this.hashKey).getCol_index());
      break;
    
    default: 
      this._proxyCell.readTag(tag, in);
    }
  }
  
  public String getClassName()
  {
    return "ReportCell";
  }
  
  @Override
  public DocText addText() {
    return (DocText)this.components.add(new DocText(this));
  }
  
  @Override
  public DocImage addImage() {
    return (DocImage)this.components.add(new DocImage(this));
  }
  
  /**
   * The paragraph's parent is the section that holds the table, not this cell; the cast requires
   * the table's parent to be a DocSection.
   */
  private DocParagraph addParagraph() {
    DocSection section = (DocSection)this.row.table.getParent();
    return (DocParagraph)this.components.add(new DocParagraph(section));
  }
  
  /**
   * Script function bound to a cell object: thisObj is cast to DocCell and the arguments are
   * passed to Components.addText for this cell.
   */
  public static Object appendText(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
  {
    DocCell cell = (DocCell)thisObj;
    return cell.components.addText(cell._document, args);
  }
  
  public int getAlign() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getAlign();
    return this._document.getFattyCellStyleById(this.hashKey).getHorizontalAlign();
  }
  
  public int getVertAlign()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getVertAlign();
    return this._document.getFattyCellStyleById(this.hashKey).getVerticalAlign();
  }
  
  public int getTextOrientation() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getTextOrientation();
    return this._document.getFattyCellStyleById(this.hashKey).getOrientation();
  }
  
  public TableMargins getSimpleCellMargins() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getSimpleCellMargins();
    return this._document.getFattyCellStyleById(this.hashKey).getMargins();
  }
  
  public TableMargins getCellMargins() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getCellMargins();
    return this._document.getFattyCellStyleById(this.hashKey).getMargins();
  }
  
  public TableMargins getMargins() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getMargins();
    return this._document.getFattyCellStyleById(this.hashKey).getMargins();
  }
  
  /**
   * A read-only view; components are added only through addText, addImage, appendText, loading and
   * calculate.
   */
  public Iterable<DocComponent> components()
  {
    return Collections.unmodifiableCollection(this.components.elements);
  }
  
  @Override
  public double getWidth() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.getWidth();
    return this._document.getFattyCellStyleById(this.hashKey).getWidth();
  }
  
  public double left() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell._left;
    return this._document.getFattyCellStyleById(this.hashKey).getLeft();
  }
  
  public int colSpan() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.colSpan;
    return this._document.getFattyCellStyleById(this.hashKey).getColspan();
  }
  
  public int rowSpan() {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.rowSpan;
    return this._document.getFattyCellStyleById(this.hashKey).getRowspan();
  }
  
  public long getHashKey() {
    return this.hashKey;
  }
  
  public void setEffectiveCell(DocCell cell) {
    this.effectiveCell = cell;
  }
  
  public int getColIdx()
  {
    if ((!this._document.useHashedCellStyle) && (this._proxyCell != null))
      return this._proxyCell.colIdx;
    return this._document.getFattyCellStyleById(this.hashKey).getCol_index();
  }
  
  /**
   * Merged cells return the cell that stands for the merge; an unmerged cell returns itself.
   */
  public DocCell effectiveCell() {
    if (this.effectiveCell != null) {
      return this.effectiveCell;
    }
    return this;
  }
  
  /**
   * Exists only in proxy mode; created by setControl or load tag 46.
   */
  ProxyDocCell _proxyCell = null;
  ReportCell control = null;
  boolean generated = false;
  private final Components components = new Components();
  
  DocColumn column;
  
  final DocRow row;
  
  private boolean isBegin;
  
  boolean isFormula = false;
  
  String urlLink = "";
  
  /**
   * Defaults to this cell; any other value marks the cell as covered by a merge.
   */
  DocCell effectiveCell = this;
  
  /**
   * Holds the cell's value until calculate turns it into text; null afterwards and on loaded
   * cells.
   */
  FormattedValue value = null;
  
  /**
   * Used only in hashed mode, to find the shared cell style.
   */
  long hashKey = 0L;
  
  protected final Document _document;
  
  /**
   * Per-cell style record used in proxy mode; it reads the outer cell's control, value, row and
   * column for fallbacks.
   */
  private class ProxyDocCell
    extends DocElement
  {
    public ProxyDocCell()
    {
      super(DocCell.this._document);
      this.borders = new Borders(null);
    }
    
    @Override
    public IDocumentElement getParent()
    {
      return DocCell.this.row;
    }
    
    @Override
    public Type getType()
    {
      return Type.CELL;
    }
    
    public DocCellStyle cellStyle() {
      return (DocCellStyle)textStyle();
    }
    
    @Override
    public int getEffectiveColor() {
      // Resolves the unset color in steps: the proxy's own color, then the row's, then the
      // column's, which in turn may fall back to the table's.
      int color = getColor();
      if (color == 536870911) {
        int rowColor = DocCell.this.row.getEffectiveColor();
        if (rowColor == 536870911) {
          return DocCell.this.column.getEffectiveColor();
        }
        return rowColor;
      }
      
      return color;
    }
    
    @Override
    public void setColor(int color) {
      super.setColor(color);
    }
    
    public void setDownMergeKey(KeyValues downMergeKey) {
      // A null or empty key is stored as null, which makes mergesWith return false for that
      // direction.
      if ((downMergeKey == null) || (downMergeKey.isEmpty())) {
        this.downMergeKey = null;
        return;
      }
      if (this.downMergeKey == null) {
        this.downMergeKey = new KeyValues(null, null);
      }
      // The key is copied into the proxy's own KeyValues, so the caller may reuse its object.
      this.downMergeKey.assign(downMergeKey);
    }
    
    public void setRightMergeKey(KeyValues rightMergeKey) {
      if ((rightMergeKey == null) || (rightMergeKey.isEmpty())) {
        this.rightMergeKey = null;
        return;
      }
      if (this.rightMergeKey == null) {
        this.rightMergeKey = new KeyValues(null, null);
      }
      this.rightMergeKey.assign(rightMergeKey);
    }
    
    public void setSummaryFunction(int summaryFunction) {
      this.summaryFunction = summaryFunction;
    }
    
    public boolean isCellWordWrap() {
      return this.wordWrap;
    }
    
    public boolean isCellFormula()
    {
      return DocCell.this.isFormula;
    }
    
    public DataType getDataType() {
      return this.dataType;
    }
    
    public boolean isCellFormatSeparateThausand()
    {
      return this.isFormatSeparateThausand;
    }
    
    public int getCellFormatScale()
    {
      return this.formatScale;
    }
    
    public int getCellFormatId()
    {
      return this.formatId;
    }
    
    public boolean isCellFormatKeepTailZero()
    {
      return this.isKeepTailZero;
    }
    
    public Borders effectiveBorders() {
      // Inherited borders are taken from the control when there is one; otherwise the proxy's own
      // borders are used.
      if ((this.borders.isInherited()) && (DocCell.this.control != null)) {
        return DocCell.this.control.getBorders();
      }
      return this.borders;
    }
    
    @Override
    public void prepareStore()
    {
      super.prepareStore();
      if (DocCell.this.value != null) {
        DocCell.this.value.fixateValue();
      }
    }
    
    public void setHAlign(HorizontalAlign hAlign) {
      this.hAlign = hAlign;
    }
    
    public HorizontalAlign horizontalAlign() {
      HorizontalAlign ha;
      if (this.hAlign != null) {
        ha = this.hAlign;
      } else {
        if (DocCell.this.control != null) {
          ha = DocCell.this.control.horizontalAlign();
        } else {
          ha = HorizontalAlign.DEFAULT;
        }
      }
      // DEFAULT resolves to LEFT unless the value has a format, whose alignment then decides.
      if (ha == HorizontalAlign.DEFAULT) {
        ha = HorizontalAlign.LEFT;
        if (DocCell.this.value != null) {
          Format format = DocCell.this.value.getFormat();
          if (format != null) {
            ha = format.getAlignment().toTextAlign();
          }
        }
      }
      return ha;
    }
    
    public void setVAlign(VerticalAlign vAlign) {
      this.vAlign = vAlign;
    }
    
    public VerticalAlign verticalAlign() {
      if (this.vAlign != null) {
        return this.vAlign;
      }
      if (DocCell.this.control != null) {
        return DocCell.this.control.verticalAlign();
      }
      return VerticalAlign.DEFAULT;
    }
    
    @Override
    public void beforeLoad()
      throws InformException, IOException
    {
      super.beforeLoad();
      // After this both alignments are non-null, so a loaded cell never falls back to the
      // control's alignment.
      this.hAlign = HorizontalAlign.DEFAULT;
      this.vAlign = VerticalAlign.DEFAULT;
    }
    
    @Override
    public void afterLoad()
      throws InformException, IOException
    {
      Font font = getEffectiveFont();
      // Registers a document cell style from the effective font, color and cellMargins, then drops
      // the local style so createStyle rebuilds it from the registered one.
      this.docStyle = this.document.cellStyles().add(this.document, font, getEffectiveColor(), this.cellMargins);
      this.style = null;
    }
    
    /**
     * Unlike horizontalAlign, this never consults the value's format; with no alignment and no
     * control it reports LEFT.
     */
    public int getAlign()
    {
      if (this.hAlign != null) {
        return this.hAlign.value();
      }
      if (DocCell.this.control != null) {
        return DocCell.this.control.getAlign();
      }
      return HorizontalAlign.LEFT.value();
    }
    
    public void setAlign(int hAlign) {
      this.hAlign = HorizontalAlign.create(hAlign);
    }
    
    public int getVertAlign()
    {
      if (this.vAlign != null) {
        return this.vAlign.value();
      }
      if (DocCell.this.control != null) {
        return DocCell.this.control.getVertAlign();
      }
      return VerticalAlign.DEFAULT.value();
    }
    
    public void setVertAlign(int vAlign) {
      this.vAlign = VerticalAlign.create(vAlign);
    }
    
    public int getTextOrientation()
    {
      if (this.orientation != null) {
        return this.orientation.value();
      }
      return TextOrientation.LEFT_RIGHT.value();
    }
    
    public TableMargins getSimpleCellMargins()
    {
      return this.cellMargins;
    }
    
    /**
     * The document style is registered on first use if it is still missing.
     */
    public TableMargins getCellMargins()
    {
      if (this.docStyle == null) {
        actualizeStyle();
      }
      return ((DocCellStyle)this.docStyle).getMargins();
    }
    
    public TableMargins getMargins()
    {
      createStyle();
      return ((CellStyle)this.style).getMargins();
    }
    
    @Override
    protected void createStyle()
    {
      // A style built from the registered document style carries its font, color and margins;
      // without one only the document's font is used.
      if (this.style == null) {
        if (this.docStyle != null) {
          DocCellStyle s = (DocCellStyle)this.docStyle;
          this.style = new CellStyle(s.getFont(), s.getColor(), s.getMargins());
        } else {
          this.style = new CellStyle(this.document.getFont());
        }
      }
    }
    
    @Override
    protected void actualizeStyle(Document document)
    {
      // Nothing to do when a document style exists and no local style changes are pending;
      // otherwise the current font, color and margins are registered and the local style is
      // dropped.
      if ((this.style == null) && (this.docStyle != null)) return;
      Font font = getFont();
      this.docStyle = document.cellStyles().add(document, font, getEffectiveColor(), getMargins());
      this.style = null;
    }
    
    private double _left = 0.0D;
    
    private Borders borders;
    private HorizontalAlign hAlign = null;
    private VerticalAlign vAlign = null;
    
    private int docBorders = 0;
    
    /**
     * Spans stay 0 until set, which mergesWith treats as not mergeable.
     */
    private int colSpan = 0;
    private int rowSpan = 0;
    /**
     * -1 until the cell is placed by calculate or loaded by tag 46.
     */
    private int colIdx = -1;
    private KeyValues downMergeKey = null;
    private KeyValues rightMergeKey = null;
    private int summaryFunction = 0;
    private int suppress = 0;
    private boolean wordWrap = false;
    private TextOrientation orientation = null;
    private DataType dataType = DataType.NONE;
    private boolean isFormatSeparateThausand = false;
    private boolean isKeepTailZero = false;
    private int formatScale = -1;
    private int formatId = 0;
    private TableMargins cellMargins = new TableMargins();
  }
}
