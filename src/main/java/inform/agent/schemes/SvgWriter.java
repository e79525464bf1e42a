/*
 * Turns a parsed scheme into an SVG document. writeScheme parses and sorts the scheme, picks the
 * exportable layers of the exported page and walks the shapes in drawing order. For each shape,
 * writeShape adds its transform to engine.GTM, dispatches on its class and then restores the GTM,
 * the angle and the scale. Each shape becomes path data built by poly, curve and circle and handed
 * to path with a Style, or spans handed to text, or bytes handed to image; all three append to the
 * shared out buffer, while hatches and gradients go to defs. saveToStream must call writeScheme
 * first, because the header, defs and closing group it writes depend on that walk.
 */
package inform.agent.schemes;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.converters.vsdx.EmfReader;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Экспорт чертежа в SVG-файл (SVGZ, когда поток вывода сжимающий).
 *
 * Shapes are walked as PdfWriter walks them: each shape's transform is added to engine.GTM and its
 * points are written in absolute scheme coordinates (millimetres, y down), so the document's user
 * unit is the millimetre and its viewBox is the scheme's bounds. Only the exportable layers of the
 * exported page are written, in drawing order, grouped by layer; shapes are written as paths,
 * text as text elements and pictures as embedded PNG or JPEG. The walk hands its output to path, text and image, which OdgWriter
 * overrides to write the same shapes as ODF drawing objects.
 */
public class SvgWriter {

  /**
   * Dash arrays by pen pattern code, in points as PdfWriter uses them; code 5 is the invisible pen.
   */
  private static final float[][] DASHES = {
      PdfWriter.PdfPenPattern.PEN_PATTERN_SOLID, PdfWriter.PdfPenPattern.PEN_PATTERN_DASH, PdfWriter.PdfPenPattern.PEN_PATTERN_DOT,
      PdfWriter.PdfPenPattern.PEN_PATTERN_DASH_DOT, PdfWriter.PdfPenPattern.PEN_PATTERN_DASH_DOT2, null,
      PdfWriter.PdfPenPattern.PEN_PATTERN_DASH2_DOT, PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_SDASH, PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_SDASH2,
      PdfWriter.PdfPenPattern.PEN_PATTERN_HYPHEN, PdfWriter.PdfPenPattern.PEN_PATTERN_SDOT, PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH_DOT,
      PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH_DOT2, PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH2_DOT, PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_DASH,
      PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_DASH2, PdfWriter.PdfPenPattern.PEN_PATTERN_BDASH, PdfWriter.PdfPenPattern.PEN_PATTERN_DOT_DOT,
      PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_DOT, PdfWriter.PdfPenPattern.PEN_PATTERN_LDASH_DOT2, PdfWriter.PdfPenPattern.PEN_PATTERN_BDASH_DOT,
      PdfWriter.PdfPenPattern.PEN_PATTERN_BDASH_DASH, PdfWriter.PdfPenPattern.PEN_PATTERN_BLDASH_DASH2, PdfWriter.PdfPenPattern.PEN_PATTERN_LINE_DASH,
      PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH3_DOT3, PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH3_DOT2, PdfWriter.PdfPenPattern.PEN_PATTERN_DASSH_DOT2,
      PdfWriter.PdfPenPattern.PEN_PATTERN_BLDASH_DOTTED, PdfWriter.PdfPenPattern.PEN_PATTERN_SDASH_DASH2 };

  /**
   * Arrowheads by type, drawn from the arrow points the polyline computes: sub-paths are split by
   * '|', each a chain of point indices ("0-1-2-0"), or "o" and an index for a circle of the arrow
   * size around that point; a leading 'F' fills the sub-path with the line colour. Type 32 is a
   * Bezier chain through all points.
   */
  private static final String[] ARROWS = {
      "0-1-2-0", "0-1-2-0", "0-1-2", "F0-1-2-0", "0-1-2-0", "0-1-2", "0-1-2", "Fo0", "o0", "0-1",
      "F0-1-2-3-0", "0-1-2-3-0", "F0-1-2-3-0", "0-1-2-3-0", "F0-1-2-0", "0-1-2-0", "0-1-2", "F0-1-2-0", "0-1-2-0", "0-1",
      "0-1-2|3-4", "F0-1-2-3-0", "0-1-2-3-0", "1-2-3-4-1|Fo0", "1-2-3-4-1|o0", "0-1|2-3", "0-1|2-3|o4", "0-1-2|3-4|o5", "0-1|3-2|3-4",
      "0-1-2|3-4-5", "F0-1-2-0|F3-4-5-3", "0-1-2-0|3-4-5-3", null };

  /**
   * 25.4 mm per inch over 72 points per inch gives about 0.3528 mm per point, so a 3-point dash
   * becomes 1.0583 mm; dash lengths and hatch cells are scaled by it.
   */
  private static final double PT_TO_MM = 25.4 / 72;  // PDF-пункт в мм

  /**
   * How a path is drawn. A null stroke means no outline, a null fill no filling; pattern is the
   * brush pattern of a hatched (2..9999) or gradient (above 10000) fill, whose second colour is
   * bkColor and whose extent is box (left, top, right, bottom).
   */
  protected static class Style {
    /**
     * Left null by stroke for pen pattern 5, which path writes as stroke="none".
     */
    Color stroke;
    /**
     * Width as getActualLWidth gives it; zero or less makes path write the thinnest line instead
     * of a numeric width.
     */
    double width;
    /**
     * Dash lengths already converted to millimetres; null means a solid line.
     */
    float[] dash;
    /**
     * Cap code: 1 is round, 2 is square, any other value keeps the SVG default cap.
     */
    int cap;
    /**
     * Stays 1 unless TransparentBorder is set; path writes stroke-opacity only below 1.
     */
    double strokeOpacity = 1;
    Color fill;
    /**
     * Values above 1 make path reference a definition built by paint instead of a flat colour.
     */
    int pattern;
    Color bkColor;
    /**
     * Set together with pattern and needed by paint, which places gradients in user coordinates
     * from these four numbers.
     */
    double[] box;
    /**
     * Derived from the shape's Transparent value; 1 omits fill-opacity.
     */
    double fillOpacity = 1;
  }

  /**
   * A run of text with its own font: style bits are 1 bold, 2 italic, 4 underline, 8 strikeout;
   * ssScript 1 lowers and 2 raises the run; dx is a gap before it (a tab stop).
   */
  protected static class Span {
    String text;
    String font;
    /**
     * Font size in the paragraph's units; text writes it at three quarters when ssScript is
     * nonzero.
     */
    double size;
    int style;
    Color color;
    int ssScript;
    /**
     * Sum of the tab gaps that came before this run, written as the tspan dx only when nonzero.
     */
    double dx;
  }

  protected final Scheme scheme;
  /**
   * Holds the GTM, the current layer and the accumulated angle that the walk changes and restores
   * per shape; also resolves the actual colours, widths and patterns.
   */
  protected final SchemeEngine engine;
  /**
   * Optional; when null, every putState method returns at once.
   */
  private ServerSideHost stateHost;
  /**
   * True while an insert's primitive block is written: writeBlock then skips the block's
   * attributes, and writePolyline treats pen pattern -1 as solid rather than as the layer's
   * pattern.
   */
  private boolean insertMode = false;       // идет экспорт подобъектов вставки
  /**
   * Gives writeShape a layer to fall back on for primitive shapes whose own LayerID finds no
   * layer.
   */
  private PhxGraphicInsert curInsert;       // текущая вставка
  /**
   * Filled by writeScheme before the shape walk; shapes whose layer is not in it are skipped.
   */
  protected final List<PhxLayer> layers = new ArrayList<>();   // экспортируемые слои
  protected final StringBuilder out = new StringBuilder();     // фигуры в порядке отрисовки
  /**
   * Non-null means a group element is open, which layerChanged or saveToStream closes.
   */
  protected PhxLayer layer;                 // слой текущей фигуры
  protected SchemePage exportPage;          // экспортируемая страница или null
  /**
   * Pattern and gradient definitions collected while paths are written; saveToStream emits them
   * before the shapes that reference them.
   */
  private final StringBuilder defs = new StringBuilder();
  /**
   * Counter that makes the definition ids unique: paint1, paint2 and so on.
   */
  private int defsCount = 0;

  public SvgWriter(Scheme scheme) {
    this.scheme = scheme;
    // The engine works on the same scheme; InitTmpProps prepares its temporary state before any
    // walk uses it.
    engine = new SchemeEngine(this.scheme);
    engine.InitTmpProps();
  }

  /**
   * Without a host, export runs without progress or status reports.
   */
  public void setStateHost(ServerSideHost host) {
    stateHost = host;
  }

  public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
    // The walk fills out, defs and layer before any byte is written, because the header and defs
    // come first in the file but depend on it.
    writeScheme(dbMgr, "SVG");
    // Bounds come from calcSchemeBounds in writeScheme; width and height in mm equal the viewBox
    // size, so one user unit is one millimetre, e.g. width 210mm and viewBox width 210.
    double left = scheme.getSchemeLeft(), top = scheme.getSchemeTop();
    double w = scheme.getSchemeWidth(), h = scheme.getSchemeHeight();
    // The writer is flushed but never closed, so the caller's stream stays open and remains the
    // caller's to close.
    Writer wr = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
    wr.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
        + " xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" version=\"1.1\"");
    wr.write(" width=\"" + n(w) + "mm\" height=\"" + n(h) + "mm\" viewBox=\"" + n(left) + " " + n(top) + " " + n(w) + " " + n(h) + "\">\n");
    // Definitions come before the shapes so that url(#paintN) references resolve.
    if (defs.length() > 0)
      wr.write("<defs>\n" + defs + "</defs>\n");
    // The background is resolved from the exported page, its back page, or the scheme.
    Color bk = backgroundColor();
    // A rectangle is added only for a colour that is not white; null or white leaves the canvas
    // empty.
    if (bk != null && !bk.equals(Color.WHITE))
      wr.write("<rect x=\"" + n(left) + "\" y=\"" + n(top) + "\" width=\"" + n(w) + "\" height=\"" + n(h) + "\" fill=\"" + color(bk) + "\"/>\n");
    wr.write(this.out.toString());
    // Closes the last group opened by layerChanged, if any shape was written.
    if (layer != null)
      wr.write("</g>\n");
    wr.write("</svg>\n");
    wr.flush();
    // Сжимающий поток (SVGZ) завершаем, чтобы в выходной поток попали все данные.
    if (out instanceof DeflaterOutputStream)
      ((DeflaterOutputStream) out).finish();
    // Moves the progress bar to the shape count, the maximum set in writeScheme.
    putStateProgressPosition(scheme.SortShapes.size());
    putStateText("Статус: " + "SVG-файл сформирован");
  }

//-----------------------------------------------------------------------------
// Обход схемы
//-----------------------------------------------------------------------------
  /**
   * Parses the scheme and writes the shapes of the exportable layers of the exported page (the
   * page named by exportPageId, or the whole scheme when it has no pages) to out in drawing order.
   */
  protected void writeScheme(ConnectionManager dbMgr, String format) throws Exception {
    // Status calls come before parsing so the host shows progress from the start.
    putStateCaption("Выполняется экспорт схемы");
    putStateText("Статус: осуществляется подготовка к экспорту в " + format + "-файл");
    // The order matters: the walk below reads SortLayers and SortShapes, and saveToStream reads
    // the bounds, only after these three calls.
    scheme.parse(dbMgr, true);
    scheme.sortObjects();
    scheme.calcSchemeBounds();
    // Without layers, or for the invisible page, nothing is selected and out stays empty, so
    // saveToStream writes only the header and the background.
    if (scheme.SortLayers.isEmpty() || scheme.exportPageId == Scheme.INVISIBLE_PAGE_ID)
      return;
    // exportPage stays null for a scheme without pages, and then every exportable layer qualifies.
    if (!scheme.Pages.empty())
      exportPage = scheme.getPageById(scheme.exportPageId, true);

    // SortLayers may hold nulls and non-layer graphics, which are skipped.
    for (SchemeObject o : scheme.SortLayers) {
      if (o == null || !(o.BG instanceof PhxLayer))
        continue;
      PhxLayer l = (PhxLayer) o.BG;
      // With a page, a layer is kept only when its PageId equals the page's normalized id.
      if (l.Exportable && (exportPage == null || exportPage.getNormalizeId() == l.PageId))
        layers.add(l);
    }

    putStateProgressMax(scheme.SortShapes.size());
    putStateText("Статус: экспортируются фигуры");
    // The count is read once; each index is also the progress position after its shape.
    int shapesCount = scheme.SortShapes.size();
    for (int i = 0; i < shapesCount; i++) {
      SchemeObject o = scheme.SortShapes.get(i);
      // An unparsed shape is logged and skipped; the export continues with the next one.
      if (o == null || o.BG == null) {
        Core.logger.info("SvgWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).", o == null ? i : o.getID(), scheme.getSchemeId());
        continue;
      }
      // Writing holds the object's lock, because writeShape temporarily changes TransProps scales
      // and attribute sizes on the shape.
      synchronized (o) {
        BaseGraphic bg = o.BG;
        // The layer is only looked up again when the id changes, so runs of shapes on one layer
        // reuse it.
        if ((engine.tmpLayer == null) || (engine.tmpLayer.ID != bg.LayerID))
          engine.setTmpLayer(bg.LayerID);
        // Shapes on layers of other pages or non-exportable layers are dropped here.
        if (engine.tmpLayer == null || !layers.contains(engine.tmpLayer))
          continue;
        // layerChanged runs before layer is updated, since it checks the old value to decide
        // whether a group must be closed.
        if (layer != engine.tmpLayer)
          layerChanged(engine.tmpLayer);
        layer = engine.tmpLayer;
        writeShape(bg);
        putStateProgressPosition(i);
      }
    }
  }

  /**
   * Shapes keep their drawing order, so each run of shapes of one layer becomes a group labelled
   * with the layer's name (hidden when the layer is).
   */
  protected void layerChanged(PhxLayer next) {
    // Closes the previous group; the first group has nothing to close.
    if (layer != null)
      out.append("</g>\n");
    // The label carries the escaped layer caption; a hidden layer is still written, but not
    // displayed.
    out.append("<g inkscape:label=\"").append(xml(layerName(next))).append('"').append(next.Visible ? "" : " style=\"display:none\"").append(">\n");
  }

  protected Color backgroundColor() {
    if (exportPage == null)
      return scheme.BkColor;
    // A page with backPageId of 0 or more takes its colour from that back page when it exists;
    // otherwise it uses its own BkColor.
    SchemePage backPage = exportPage.backPageId >= 0 ? scheme.getPageById(exportPage.backPageId, true) : null;
    return backPage == null ? exportPage.BkColor : backPage.BkColor;
  }

  protected static String layerName(PhxLayer l) {
    // Empty when the layer has no caption.
    return l.StringProps != null && l.StringProps.Caption != null ? l.StringProps.Caption : "";
  }

  private void writeShape(BaseGraphic bg) throws Exception {
    // A hidden shape writes nothing, including its embedded text and children.
    if (bg.Hidden)
      return;
    // GTM and angle are copied so the finally block can restore them, and sibling shapes then
    // start from the parent's transform.
    AffineTransform oldGTM = new AffineTransform(engine.GTM);
    double oldAngle = engine.tmpAngle;
    // Scales are saved because the fixed-scale correction below divides TransProps values in
    // place.
    double oldScaleX = bg.TransProps != null ? bg.TransProps.ScaleX : 1;
    double oldScaleY = bg.TransProps != null ? bg.TransProps.ScaleY : 1;
    // The angle accumulates through nesting; writeParagraph reads the sum to turn text.
    if (bg.TransProps != null && bg.TransProps.Angle != 0)
      engine.tmpAngle += bg.TransProps.Angle;

    // Как и в PdfWriter: для нетекстовых дочерних фигур с фиксированным масштабом убираем масштаб
    // родителя (только на первом уровне вложенности или внутри вставки).
    if (bg.ParentGB != null && bg.TransProps != null && !SchemeObjectsTypes.ObjTypeIsText(bg.shapeType())) {
      // inInsert holds when the grandparent is an insert; the correction then uses the insert's
      // scale rather than the direct parent's.
      boolean inInsert = (bg.ParentGB.ParentGB != null) && bg.ParentGB.ParentGB.shapeType() == SchemeObjectsTypes.TYPE_OBJ_GR_PHXGRAPHICINSERT;
      if (inInsert || bg.ParentGB.ParentGB == null) {
        double parentScaleX = 1.0, parentScaleY = 1.0;
        double angleDeg = bg.TransProps.Angle;
        // Applies only near multiples of 90 degrees (within 0.5): 89.7 gives round(0.9967)=1 and a
        // distance of 0.3, so it applies; 45 gives a distance of 45 and is skipped.
        if (Math.abs(angleDeg - 90.0 * Math.round(angleDeg / 90.0)) <= 0.5) {
          BaseGraphic parent = inInsert ? bg.ParentGB.ParentGB : bg.ParentGB;
          // vert holds near 90 or 270 but not near 0 or 180, and then the parent's X scale acts on
          // the child's Y: 90 gives round(0.5)=1 and a distance of 90 from 180.
          boolean vert = (Math.abs(angleDeg - 180.0 * Math.round(angleDeg / 180.0)) > 0.5);
          if (parent.TransProps != null) {
            if (bg.FixScaleX) {
              if (vert) parentScaleY = parent.TransProps.ScaleX; else parentScaleX = parent.TransProps.ScaleX;
            }
            if (bg.FixScaleY) {
              if (vert) parentScaleX = parent.TransProps.ScaleY; else parentScaleY = parent.TransProps.ScaleY;
            }
          }
          // Example: parent ScaleX 2, child FixScaleX with ScaleX 1 at angle 0 gives 0.5, so the
          // composed scale stays 1.
          bg.TransProps.ScaleX /= parentScaleX;
          bg.TransProps.ScaleY /= parentScaleY;
        }
      }
    }

    try {
      // A shape without a layer of its own inside an insert uses the insert's layer; with no layer
      // at all nothing is written, and the finally block still restores state.
      SchemeObject layerObj = scheme.layerById(bg.LayerID);
      if (layerObj == null && curInsert != null)
        layerObj = scheme.layerById(curInsert.LayerID);
      if (layerObj == null)
        return;

      boolean isInscribeAttrRef = bg instanceof AttributeRef && ((AttributeRef) bg).Inscribe;
      boolean isInscribeEm = bg instanceof EmbeddedText && ((EmbeddedText) bg).Inscribe;
      // для вписанного текста матрица предка уже учтена
      if (!(bg.ParentGB != null && (isInscribeEm || isInscribeAttrRef)))
        engine.GTM.concatenate(SchemeEngine.GenTransform(bg));

      // Spline, Polygon and Region are passed as Polyline and Attribute as Paragraph, so these
      // subclasses must be tested before their bases; a shape of an unlisted class writes nothing
      // except its embedded text.
      if (bg instanceof PhxGraphicInsert) writeInsert((PhxGraphicInsert) bg);
      else if (bg instanceof GraphicBlock) writeBlock((GraphicBlock) bg);
      else if (bg instanceof Polygon) writePolygon((Polygon) bg, ((Polygon) bg).Counts);
      else if (bg instanceof Region) writePolygon((Region) bg, ((Region) bg).Counts);
      else if (bg instanceof Spline) writeSpline((Spline) bg);
      else if (bg instanceof Polyline) writePolyline((Polyline) bg);
      else if (bg instanceof Pie) writePie((Pie) bg);
      else if (bg instanceof Ellipse) writeArea((Ellipse) bg, SchemeEngine.SidesToEllipse(((Ellipse) bg).SideX, ((Ellipse) bg).SideY, ((Ellipse) bg).Slices), null);
      else if (bg instanceof Attribute) writeAttribute((Attribute) bg);
      else if (bg instanceof Paragraph) writeParagraph((Paragraph) bg);
      else if (bg instanceof Image) writeImage((Image) bg);
      else if (bg instanceof Rectangle) writeArea((Rectangle) bg, ((Rectangle) bg).getRectPoints(), null);

      // The embedded text is written inside the same try, so it composes with this shape's GTM
      // before the restore.
      if (bg.emText())
        writeShape(bg.EmbeddedText);
    } finally {
      // Runs on the early return and on exceptions alike, so a failing shape cannot leave its
      // transform on later shapes.
      engine.GTM.setTransform(oldGTM);
      engine.tmpAngle = oldAngle;
      if (bg.TransProps != null) {
        bg.TransProps.ScaleX = oldScaleX;
        bg.TransProps.ScaleY = oldScaleY;
      }
    }
  }

  private void writeBlock(GraphicBlock block) throws Exception {
    // A block without an object list writes nothing.
    if (block.Objects == null)
      return;
    for (BaseGraphic bg : block.Objects) {
      // при отрисовке вставки атрибуты блока пропускаем
      if (bg == null || (insertMode && (bg instanceof AttributeRef || bg instanceof AttributeDef)))
        continue;
      // A block attribute is shown only when it is visible, non-empty and not in the symbol font;
      // the first line's font decides this for the whole attribute.
      if (bg instanceof AttributeDef) {
        Attribute attr = (Attribute) bg;
        if (attr.invisible() || attr.getText().isEmpty())
          continue;
        RectTextLine line = (RectTextLine) attr.Lines.get(0);
        if (line.FontName != null && line.FontName.equalsIgnoreCase("symbol"))
          continue;
        if (attr.Inscribe && !attr.AutoSize) {
          // The attribute is given this writer's engine when it has none, before it is fitted into
          // the block.
          if (attr.getEngine() == null)
            attr.setEngine(engine);
          attr.setInscribeExt(block, true, true, false);
        }
      }
      writeShape(bg);
    }
  }

  private void writeInsert(PhxGraphicInsert insert) throws Exception {
    // The primitive is looked up by source id and library id; if it is missing or has no graphic,
    // nothing is written.
    Primitive prim = scheme.findPrimInLibsById(insert.SourceID, insert.LibID);
    if (prim == null || prim.BG == null)
      return;
    curInsert = insert;
    // The insert's own internal block takes precedence over the library primitive's graphic.
    GraphicBlock block = insert.getInternalPrimGraphicBlock() != null ? insert.getInternalPrimGraphicBlock() : (GraphicBlock) prim.BG;
    if (block.Objects == null || block.Objects.isEmpty())
      return;
    // Saving and restoring the mode keeps an outer insert in insert mode after a nested one
    // finishes.
    boolean oldInsertMode = insertMode;
    insertMode = true;
    try {
      // Block objects are drawn without their attributes; the insert's own attributes follow.
      writeBlock(block);
      int attCount = insert.Attributes != null ? insert.Attributes.size() : 0;
      for (int i = 0; i < attCount; i++) {
        Attribute att = (Attribute) insert.Attributes.get(i);
        if (att == null || att.invisible())
          continue;
        // Linking the attribute to the insert lets writeAttribute size it from the insert and lets
        // writeShape apply the insert's scale correction.
        att.ParentGB = insert;
        if (att.Inscribe) {
          if (att.getEngine() == null)
            att.setEngine(engine);
          // The width is kept so that an attribute widened by fitting can be recentred.
          double oldSideX = att.SideX;
          att.setInscribeExt(block, true, false, false);
          // увеличенный при вписывании атрибут центрируем заново
          if (oldSideX < att.SideX) {
            // Example: insert ScaleX 2 and attribute widened to SideX 40 give a centre of 20 and
            // OrgX of -10, since the insert's scale multiplies it back.
            double scaleX = insert.TransProps == null ? 1 : insert.TransProps.ScaleX;
            double scaleY = insert.TransProps == null ? 1 : insert.TransProps.ScaleY;
            double attCenterX = att.SideX * 0.5, attCenterY = att.SideY * 0.5;
            if (att.TransProps != null) {
              att.TransProps.CenterX = attCenterX;
              att.TransProps.CenterY = attCenterY;
            }
            att.OrgX = -attCenterX / scaleX;
            att.OrgY = -attCenterY / scaleY;
          }
        }
        // This runs inside the insert's writeShape, so the attribute's transform is added to the
        // insert's GTM.
        writeShape(att);
      }
    } finally {
      insertMode = oldInsertMode;
    }
  }

//-----------------------------------------------------------------------------
// Фигуры
//-----------------------------------------------------------------------------
  private int penPattern(BaseShape bg) {
    // Pattern -1 takes the current layer's pattern, e.g. 3; a value outside the table falls back
    // to 0, the solid line.
    int pp = bg.PenPattern == -1 && engine.tmpLayer != null ? engine.tmpLayer.PenPattern : bg.PenPattern;
    return pp < 0 || pp >= DASHES.length ? 0 : pp;
  }

  /**
   * The outline style, or null for the invisible pen.
   */
  private Style stroke(BaseShape bg, int pPattern, Style st) {
    // Code 5 returns the style untouched, so stroke stays null and no outline is drawn.
    if (pPattern == 5)
      return st;
    st.stroke = engine.getActualPColor(bg.pColor);
    st.width = engine.getActualLWidth(bg.lWidth);
    // A null or empty entry leaves dash null, so the line is drawn solid.
    float[] dash = DASHES[pPattern];
    if (dash != null && dash.length > 0) {
      st.dash = new float[dash.length];
      for (int i = 0; i < dash.length; i++)
        st.dash[i] = (float) (dash[i] * PT_TO_MM);
    }
    st.cap = bg.LineCap;
    // Example: TransparentBorder 128 gives 128/255, about 0.502; at 0 the opacity stays 1.
    if (bg.TransparentBorder != 0)
      st.strokeOpacity = (256.0 - bg.TransparentBorder) / 255.0;
    return st;
  }

  private void writePolyline(Polyline bg) throws Exception {
    // Fewer than four coordinates, that is fewer than two points, draw nothing.
    if (bg.Points == null || bg.Points.length < 4)
      return;
    double[] pts = engine.MulPoints(bg.Points);
    // Inside an insert, -1 means solid rather than the layer's pattern.
    int pPattern = (insertMode && bg.PenPattern == -1) ? 0 : bg.PenPattern;
    // A line drawn as a special primitive is written solid.
    boolean isSpecialPrimitive = !insertMode && engine.getActualPrimID(pPattern, bg.PrimID) > 0;
    if (isSpecialPrimitive)
      pPattern = 0;
    else if (pPattern == -1 || pPattern >= DASHES.length)
      pPattern = penPattern(bg);
    if (pPattern == 5)
      return;
    Style st = stroke(bg, pPattern, new Style());
    StringBuilder d = new StringBuilder();
    // The segmented form is used only for solid lines and reads PointsWithJump point indices:
    // counts {3,4} draw a three-point polyline from point 0, then one Bezier segment of four
    // points from point 3.
    if (bg.PointsCounts != null && bg.PointsCounts.length > 0 && pPattern == 0) {
      writeArrows(bg, pts, st);
      // чётные сегменты - ломаные, нечётные - кривые Безье
      int offset = 0;
      for (int i = 0; i < bg.PointsCounts.length; i++) {
        int count = bg.PointsCounts[i];
        if (count == 0)
          continue;
        if (i % 2 != 0)
          curve(d, bg.PointsWithJump, offset / 2, count);
        else
          poly(d, bg.PointsWithJump, offset / 2, count, false);
        offset += count * 2;
      }
    } else {
      // The copy is needed because writeArrows moves the end points in place.
      double[] render = bg.PointsWithJump != null ? bg.PointsWithJump.clone() : pts;
      writeArrows(bg, render, st);
      poly(d, render, 0, render.length / 2, false);
    }
    path(d.toString(), st);
  }

  /**
   * Arrowheads of a polyline (type 210) or spline (212); for a polyline the first and last
   * segments of pts are cut back to the arrow bases.
   */
  private void writeArrows(Polyline poly, double[] pts, Style line) throws Exception {
    // Only polylines are cut back; for splines pts is never touched, which is why writeSpline can
    // pass null.
    boolean trim = poly.shapeType() == SchemeObjectsTypes.TYPE_OBJ_GR_POLYLINE;
    if (poly.shapeType() != SchemeObjectsTypes.TYPE_OBJ_GR_POLYLINE && poly.shapeType() != SchemeObjectsTypes.TYPE_OBJ_GR_SPLINE)
      return;
    if (poly.StartVisArrowType != 0 && poly.StartArrowPoints != null) {
      if (trim) {
        // The first segment, from point 1 to point 0, is shortened so the line ends at the base of
        // the arrowhead.
        BaseGraphic.RealPoint np = poly.trimSegmentByArrow(pts, 1, 0, true);
        pts[0] = np.X;
        pts[1] = np.Y;
      }
      writeArrow(poly.StartVisArrowType, poly.StartVisArrowSize, engine.MulPoints(poly.StartArrowPoints), line);
    }
    if (poly.EndVisArrowType != 0 && poly.EndArrowPoints != null) {
      if (trim) {
        int len = pts.length / 2;
        // The last segment, from the second-to-last point to the last, is shortened the same way.
        BaseGraphic.RealPoint np = poly.trimSegmentByArrow(pts, len - 2, len - 1, false);
        pts[len * 2 - 2] = np.X;
        pts[len * 2 - 1] = np.Y;
      }
      writeArrow(poly.EndVisArrowType, poly.EndVisArrowSize, engine.MulPoints(poly.EndArrowPoints), line);
    }
  }

  /**
   * Unknown types are ignored.
   */
  private void writeArrow(int type, double size, double[] pts, Style line) throws Exception {
    if (type < 0 || type >= ARROWS.length)
      return;
    // кроме наконечников по умолчанию (0, 1) стрелки рисуются только при заданном размере
    if (type > 1 && size <= 1e-12)
      return;
    // Heads share the line's colour, width and opacity but not its dash, so a dashed line gets
    // solid heads.
    Style st = new Style();
    st.stroke = line.stroke;
    st.width = line.width;
    st.strokeOpacity = line.strokeOpacity;
    if (ARROWS[type] == null) {
      // At least four points are needed to form a Bezier chain; fewer draw nothing.
      if (pts.length >= 8) {
        StringBuilder d = new StringBuilder();
        curve(d, pts, 0, pts.length / 2);
        path(d.toString(), st);
      }
      return;
    }
    // Example: "1-2-3-4-1|Fo0" outlines points 1 to 4 back to 1, then fills a circle of diameter
    // size around point 0.
    for (String sub : ARROWS[type].split("\\|")) {
      Style s = st;
      if (sub.startsWith("F")) {
        s = new Style();
        s.fill = line.stroke;
        s.fillOpacity = line.strokeOpacity;
        sub = sub.substring(1);
      }
      StringBuilder d = new StringBuilder();
      if (sub.startsWith("o")) {
        int i = Integer.parseInt(sub.substring(1));
        // The circle's radius is half the arrow size.
        circle(d, pts[2 * i], pts[2 * i + 1], size / 2);
      } else {
        String[] idx = sub.split("-");
        for (int k = 0; k < idx.length; k++) {
          int i = Integer.parseInt(idx[k]);
          // An index past the end of the point array stops the chain instead of failing.
          if (2 * i + 1 >= pts.length)
            break;
          d.append(k == 0 ? "M" : " L").append(n(pts[2 * i])).append(' ').append(n(pts[2 * i + 1]));
        }
      }
      path(d.toString(), s);
    }
  }

  private void writeSpline(Spline bg) throws Exception {
    // pCount of 2 or 3 gives a negative remainder and is rejected too.
    int pCount = bg.Points != null ? bg.Points.length / 2 : 0;
    // только цепочки кривых Безье: 4, 7, 10... вершин
    if (pCount < 2 || (pCount - 4) % 3 != 0 || bg.PenPattern == 5)
      return;
    // The pen pattern comes from the shape or the layer.
    Style st = stroke(bg, penPattern(bg), new Style());
    StringBuilder d = new StringBuilder();
    curve(d, engine.MulPoints(bg.Points), 0, pCount);
    path(d.toString(), st);
    // Arrows come after the curve; trim is false for splines, so the null points are never read.
    writeArrows(bg, null, st);
  }

  private void writePie(Pie bg) throws Exception {
    // Slices+1 points are taken along the arc; y values are negated before transforming, which
    // mirrors the pie vertically.
    double[] points = SchemeEngine.SidesToPie(Math.abs(bg.SideX), Math.abs(bg.SideY), bg.Slices + 1, bg.PieType, bg.StartAngle, bg.EndAngle);
    int pCount = points.length / 2;
    for (int i = 0; i < pCount; i++)
      points[2 * i + 1] = -points[2 * i + 1];
    double[] pts = engine.MulPoints(points);
    // дуга (тип 0) - незамкнутая линия, сектор и сегмент - замкнутые фигуры
    if (bg.PieType == 0) {
      // Only an arc uses the pen pattern directly; sectors and segments go through
      // writeAreaPoints.
      int pPattern = penPattern(bg);
      if (pPattern == 5)
        return;
      StringBuilder d = new StringBuilder();
      poly(d, pts, 0, pCount, false);
      path(d.toString(), stroke(bg, pPattern, new Style()));
    } else
      writeAreaPoints(bg, pts, null);
  }

  private void writePolygon(Polyline bg, int[] counts) throws Exception {
    // Region and Polygon share this path and are told apart in writeAreaPoints.
    writeAreaPoints(bg, engine.MulPoints(bg.Points), counts);
  }

  private void writeArea(BaseShape bg, double[] points, int[] counts) throws Exception {
    // Transforms the shape's local points before drawing the area.
    writeAreaPoints(bg, engine.MulPoints(points), counts);
  }

  /**
   * A closed figure of one or more sections (counts gives their point counts); the sections of a
   * region are Bezier chains. Inner sections cut holes (even-odd rule).
   */
  private void writeAreaPoints(BaseShape bg, double[] pts, int[] counts) throws Exception {
    // At least two points are needed for a figure.
    int pCount = pts != null ? pts.length / 2 : 0;
    if (pCount < 2)
      return;
    Style st = new Style();
    // Brush 1 means no fill and 10000 a plain fill; any other code above 1 is a hatch or gradient
    // placed over the bounds of the transformed points.
    int bPattern = engine.getActualBrushPattern(bg.BrushPattern);
    if (bPattern != 1) {
      st.fill = engine.getActualBColor(bg.bColor);
      if (bPattern > 1 && bPattern != 10000) {
        st.pattern = bPattern;
        st.bkColor = engine.getActualBkColor(bg.BkColor);
        BaseGraphic.RealRect rect = bg.ptArrToRect(pts, pCount);
        st.box = new double[] {rect.Left, rect.Top, rect.Right, rect.Bottom};
      }
      // Same formula as the border: 128 gives about 0.502.
      if (bg.Transparent != 0)
        st.fillOpacity = (256.0 - bg.Transparent) / 255.0;
    }
    // The outline is filled into the same style, so one path carries both fill and stroke.
    stroke(bg, penPattern(bg), st);
    // Neither fill nor outline means there is nothing to draw.
    if (st.fill == null && st.stroke == null)
      return;

    StringBuilder d = new StringBuilder();
    int sectCount = counts != null ? counts.length : 1;
    int vCount = pCount, counter = 0;
    for (int i = 0; i < sectCount; i++) {
      // Each section is clamped to the points that remain: pCount 10 and counts {6,6} give 6 and
      // then 4.
      if (sectCount > 1)
        vCount = (counter + counts[i] <= pCount) ? counts[i] : (pCount - counter);
      if (bg instanceof Region) {
        // A region section is drawn only as a Bezier chain of 3k+1 points; other sections are
        // skipped, but counter still advances past them.
        if (vCount > 0 && (vCount - 4) % 3 == 0) {
          curve(d, pts, counter, vCount);
          d.append(" Z");
        }
      } else if (vCount > 0) {
        poly(d, pts, counter, vCount, true);
      }
      // Advancing by vCount keeps the next section aligned even after a skipped one.
      counter += vCount;
    }
    path(d.toString(), st);
  }

  private void writeAttribute(Attribute bg) throws Exception {
    // Invisible attributes write nothing, not even their background.
    if (bg.invisible())
      return;
    // Only an inscribed attribute with a parent is resized; others keep their own size.
    if (bg.ParentGB != null && bg.Inscribe)
      correctAttributes(bg);
    writeParagraph(bg);
  }

  /**
   * Inscribed attributes take the size of their parent, and the parents' scale is taken out of
   * the transform (as in PdfWriter).
   */
  private void correctAttributes(Attribute attr) {
    // Product of the scales of all ancestors: parent 2 and grandparent 1.5 give 3.
    double scaleX = 1, scaleY = 1;
    BaseGraphic tmpBG = attr;
    while (tmpBG.ParentGB != null) {
      tmpBG = tmpBG.ParentGB;
      if (tmpBG.TransProps == null)
        tmpBG.TransProps = new TransformProps();
      scaleX *= tmpBG.TransProps.ScaleX;
      scaleY *= tmpBG.TransProps.ScaleY;
    }
    BaseGraphic parentGB = attr.ParentGB;
    if (parentGB instanceof GraphicBlock) {
      GraphicBlock gb = (GraphicBlock) parentGB;
      // A block parent gives its point extent times the scale.
      attr.SideX = (gb.MaxPtX - gb.MinPtX) * scaleX;
      attr.SideY = (gb.MaxPtY - gb.MinPtY) * scaleY;
    } else if (parentGB instanceof Rectangle) {
      attr.SideX = ((Rectangle) parentGB).SideX * scaleX;
      attr.SideY = ((Rectangle) parentGB).SideY * scaleY;
    } else {
      BaseGraphic.RealRect rr = parentGB.getMinMaxRect();
      // A spline parent is measured by its computed curve points passed through the current GTM,
      // not by its stored bounds.
      if (parentGB instanceof Spline)
        rr = SchemeUtils.getMinMaxPts(SchemeEngine.MulPointsTM(engine.GTM, ((Spline) parentGB).calcPoints()));
      attr.SideX = (rr.Right - rr.Left) * scaleX;
      attr.SideY = (rr.Bottom - rr.Top) * scaleY;
    }
    // The scale is divided out of the GTM so the enlarged sizes do not scale twice; writeShape's
    // finally block undoes this.
    engine.GTM.concatenate(AffineTransform.getScaleInstance(1.0 / scaleX, 1.0 / scaleY));
  }

  /**
   * Lines are placed as PdfWriter places them: each starts at getTranslateX/Y of the paragraph
   * (through the transform), runs along the accumulated angle, and moves down by the font sizes
   * of the lines so far and their line spacing.
   */
  private void writeParagraph(Paragraph bg) throws Exception {
    // A layer that hides texts suppresses the whole paragraph, background included.
    if (engine.tmpLayer != null && !engine.tmpLayer.ShowTexts)
      return;
    // The background goes through writeArea before the text, so the text sits on top.
    if (bg.ShowBackground)
      writeArea(bg, bg.getRectPoints(), null);
    if (bg.Lines == null || bg.Lines.isEmpty())
      return;

    // Rounded to whole degrees: 44.6 becomes 45.
    double angle = (int) (engine.tmpAngle + 0.5);
    double opacity = bg.TransparentText != 0 ? (256.0 - bg.TransparentText) / 255.0 : 1;
    double totalFontSize = 0, shift = 0;
    double lineSpacing = bg.LineSpacing;
    // Spacing above 1 adds space before the first line: lfHeight 5 and spacing 1.5 give 2.5.
    if (lineSpacing > 1)
      shift += bg.lfHeight * (lineSpacing - 1);
    double sin = Math.sin(angle * Math.PI / 180), cos = Math.cos(angle * Math.PI / 180);

    for (BaseGraphic line : bg.Lines) {
      RectTextLine tl = (RectTextLine) line;
      if (tl == null)
        continue;
      tl.parentParagraph = bg;
      // Parts are joined into Text.
      if (!tl.Parts.isEmpty()) {
        StringBuilder text = new StringBuilder();
        for (RectTextLine.PartTextLine ptl : tl.Parts)
          text.append(ptl.text);
        tl.Text = text.toString();
      }
      // The starting point of each line is carried through the GTM.
      double[] pt = SchemeEngine.MulPointsTM(engine.GTM, new double[] {PdfWriter.getTranslateX(tl), PdfWriter.getTranslateY(bg, Math.abs(bg.SideY))});

      RectTextLine.ParagraphLine pl = tl.paragraphLine;
      // Paragraph-line settings replace the spacing: (after + before) / lfHeight + lineSpacing.
      if (pl != null && bg.lfHeight > 1e-12)
        lineSpacing = (pl.spaceAfter + pl.spaceBefore) / bg.lfHeight + pl.lineSpacing;

      double fontSize;
      if (!tl.Parts.isEmpty()) {
        RectTextLine.PartTextLine ptl = tl.Parts.get(0);
        fontSize = ptl.fontHeight == 0 ? bg.lfHeight : ptl.fontHeight;
      } else
        fontSize = bg.lfHeight < 1e-12 ? 2 * tl.SideY / 3 : bg.lfHeight;
      // Example: two lines of size 5 with no shift give down 5 for the first and 0.5 + 10 = 10.5
      // for the second.
      double down = shift + 0.1 * totalFontSize;
      totalFontSize += fontSize;
      down += totalFontSize;

      List<Span> spans = new ArrayList<>();
      if (tl.Parts.isEmpty()) {
        Span s = new Span();
        s.text = tl.Text == null ? "" : tl.Text;
        s.font = Strings.isVoid(tl.FontName) ? "Arial" : tl.FontName.trim();
        s.size = fontSize;
        s.style = tl.FontStyle;
        s.color = engine.getActualFontColor(tl.FontColor);
        spans.add(s);
      } else {
        double tab = 0;
        for (RectTextLine.PartTextLine ptl : tl.Parts) {
          // A tab part writes nothing itself; 0.9 of the tab stop is added to the next run's dx,
          // and consecutive tabs add up.
          if ("\t".equals(ptl.text)) {
            tab += bg.TabStopPosition * 0.9;
            continue;
          }
          Span s = new Span();
          s.text = ptl.text == null ? "" : ptl.text;
          s.font = Strings.isVoid(ptl.fontName) ? "Arial" : ptl.fontName.trim();
          s.size = ptl.fontHeight == 0 ? fontSize : ptl.fontHeight;
          s.style = ptl.fontStyle;
          s.color = engine.getActualFontColor(ptl.fontColor);
          s.ssScript = ptl.ssScript;
          s.dx = tab;
          tab = 0;
          spans.add(s);
        }
      }
      int align = pl == null ? bg.Align : pl.align;
      // The offset runs along (-sin, cos), down the turned text; at angle 0 the line drops
      // straight down by down.
      text(pt[0] - sin * down, pt[1] + cos * down, angle, bg.getWidthScale(), align, spans, opacity);
      // After each line shift grows by (|spacing| - 1) * size: spacing 1.5 at size 4 adds 2.
      shift += (Math.abs(lineSpacing) - 1) * fontSize;
    }
  }

  private void writeImage(Image bg) throws Exception {
    byte[] content = imageContent(bg);
    // Without a picture, the rectangle is drawn as an area.
    if (content == null) {
      writeArea(bg, bg.getRectPoints(), null);
      return;
    }
    double[] pts = engine.MulPoints(bg.getRectPoints());
    // размеры - длины сторон 0-1 и 0-3 преобразованного прямоугольника
    double w = Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
    double h = Math.hypot(pts[6] - pts[0], pts[7] - pts[1]);
    double opacity = bg.Transparent != 0 ? (256.0 - bg.Transparent) / 255.0 : 1;
    // A JPEG starts with the bytes FF D8; anything else from imageContent is PNG.
    String mime = content.length > 2 && (content[0] & 0xFF) == 0xFF && (content[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png";
    // The angle of side 0-1 turns the picture about its first corner.
    image(content, mime, pts[0], pts[1], w, h, Math.toDegrees(Math.atan2(pts[3] - pts[1], pts[2] - pts[0])), opacity);
  }

  /**
   * The picture as PNG or JPEG: EMF and WMF are converted first, JPEG and PNG are kept, other
   * formats readable by ImageIO (and the shape's own bitmap otherwise) become PNG; crop,
   * brightness, contrast and gamma are applied. Null when the shape holds no picture.
   */
  protected byte[] imageContent(Image bg) throws Exception {
    byte[] content = (bg instanceof PhxImage) ? ((PhxImage) bg).Content : bg.Bmp;
    // Content of 22 bytes or fewer counts as no picture.
    if (content == null || content.length <= 22)
      return null;
    // EMF is converted before the WMF test, so only one conversion applies to a given input.
    if (EmfReader.isEmf(content))
      content = new EmfReader(engine).parseEmfImage(content).getContent();
    if (EmfReader.isWmf(content))
      content = new EmfReader(engine).parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS).getContent();

    String format = null;
    // The format is the name given by the first ImageIO reader that accepts the bytes; with none
    // it stays null.
    try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(content))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
      if (readers.hasNext())
        format = readers.next().getFormatName().toLowerCase(Locale.ROOT);
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if ("png".equals(format) || "jpeg".equals(format)) {
      buf.write(content);
    } else {
      // An unknown format skips ImageIO and goes straight to the shape's own bitmap.
      BufferedImage img = format == null ? null : ImageIO.read(new ByteArrayInputStream(content));
      if (img == null) {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        bg.saveBitmapToStream(bmp);
        img = ImageIO.read(new ByteArrayInputStream(bmp.toByteArray()));
      }
      if (img == null)
        return null;
      ImageIO.write(img, "png", buf);
      format = "png";
    }
    // Crop, brightness and contrast, then gamma, each rework the bytes in the detected format, in
    // this order.
    if (SchemeUtils.hasCrop(bg))
      buf = SchemeUtils.cropImage(buf.toByteArray(), bg, format);
    if (SchemeUtils.hasBrightnessContrast(bg))
      buf = SchemeUtils.adjustBrightnessContrast(buf.toByteArray(), (PhxImage) bg, format);
    if (SchemeUtils.hasGamma(bg))
      buf = SchemeUtils.adjustGamma(buf.toByteArray(), (PhxImage) bg, format);
    return buf.toByteArray();
  }

//-----------------------------------------------------------------------------
// Данные пути
//-----------------------------------------------------------------------------
  private static void poly(StringBuilder d, double[] pts, int index, int count, boolean close) {
    // Example for three points: "M x0 y0 L x1 y1 L x2 y2"; a later section starts with " M"
    // instead.
    for (int i = 0; i < count; i++) {
      int idx = 2 * (index + i);
      d.append(d.length() == 0 ? "M" : (i == 0 ? " M" : " L")).append(n(pts[idx])).append(' ').append(n(pts[idx + 1]));
    }
    if (close)
      d.append(" Z");
  }

  /**
   * A chain of cubic Bezier segments: a start point and three points per segment.
   */
  private static void curve(StringBuilder d, double[] pts, int index, int count) {
    // (count - 1) / 3 segments are drawn and leftover points are ignored: 7 points give 2
    // segments, 5 give 1.
    int ns = (count - 1) / 3;
    for (int i = 0; i < ns; i++) {
      int i0 = 2 * (index + i * 3);
      if (i == 0)
        d.append(d.length() == 0 ? "M" : " M").append(n(pts[i0])).append(' ').append(n(pts[i0 + 1]));
      d.append(" C");
      for (int k = 1; k <= 3; k++)
        d.append(k == 1 ? "" : " ").append(n(pts[i0 + 2 * k])).append(' ').append(n(pts[i0 + 2 * k + 1]));
    }
  }

  /**
   * A circle as four Bezier arcs, as PdfWriter draws it.
   */
  private static void circle(StringBuilder d, double cx, double cy, double r) {
    // 0.5522848 times the radius places the control points so a cubic approximates a quarter
    // circle; 13 points form four segments.
    double k = 0.5522848 * r;
    double[] pts = {cx - r, cy, cx - r, cy + k, cx - k, cy + r, cx, cy + r, cx + k, cy + r, cx + r, cy + k, cx + r, cy,
        cx + r, cy - k, cx + k, cy - r, cx, cy - r, cx - k, cy - r, cx - r, cy - k, cx - r, cy};
    curve(d, pts, 0, 13);
    d.append(" Z");
  }

//-----------------------------------------------------------------------------
// Вывод SVG
//-----------------------------------------------------------------------------
  protected void path(String d, Style st) throws Exception {
    // Empty path data writes no element.
    if (d.isEmpty())
      return;
    // The even-odd rule lets inner sections cut holes.
    out.append("<path d=\"").append(d).append("\" fill-rule=\"evenodd\"");
    if (st.fill == null)
      out.append(" fill=\"none\"");
    else {
      // Each patterned path calls paint, which adds a fresh definition.
      out.append(" fill=\"").append(st.pattern > 1 ? "url(#" + paint(st) + ")" : color(st.fill)).append('"');
      if (st.fillOpacity < 1)
        out.append(" fill-opacity=\"").append(n(st.fillOpacity)).append('"');
    }
    if (st.stroke == null)
      out.append(" stroke=\"none\"");
    else {
      out.append(" stroke=\"").append(color(st.stroke)).append('"');
      // нулевая толщина - самая тонкая линия, как в PDF
      if (st.width <= 0)
        out.append(" stroke-width=\"1\" vector-effect=\"non-scaling-stroke\"");
      else
        out.append(" stroke-width=\"").append(n(st.width)).append('"');
      if (st.cap == 1)
        out.append(" stroke-linecap=\"round\"");
      else if (st.cap == 2)
        out.append(" stroke-linecap=\"square\"");
      // The dash array is written as the millimetre lengths set by stroke.
      if (st.dash != null) {
        out.append(" stroke-dasharray=\"");
        for (int i = 0; i < st.dash.length; i++)
          out.append(i == 0 ? "" : " ").append(n(st.dash[i]));
        out.append('"');
      }
      if (st.strokeOpacity < 1)
        out.append(" stroke-opacity=\"").append(n(st.strokeOpacity)).append('"');
    }
    out.append("/>\n");
  }

  /**
   * Defines the hatch or gradient of the style and gives its id. Hatches are the 16 x 16 cell
   * patterns of PdfWriter, one cell a point wide; gradients follow PdfWriter's brush codes.
   */
  private String paint(Style st) {
    String id = "paint" + (++defsCount);
    // Without a second colour, white is used.
    Color c1 = st.fill, c2 = st.bkColor != null ? st.bkColor : Color.WHITE;
    int p = st.pattern;
    double l = st.box[0], t = st.box[1], r = st.box[2], b = st.box[3];
    // A hatch tile is 16 points square, about 5.644 mm, filled with the second colour; each 'X' in
    // the 256-character string becomes a 1-point square in the fill colour, read column by column
    // (index x*16 + y).
    if (p < 10000) {
      String cells = PdfWriter.getPatternStringById(p);
      double size = 16 * PT_TO_MM, cell = PT_TO_MM;
      defs.append("<pattern id=\"").append(id).append("\" patternUnits=\"userSpaceOnUse\" width=\"").append(n(size)).append("\" height=\"").append(n(size)).append("\">");
      defs.append("<rect width=\"").append(n(size)).append("\" height=\"").append(n(size)).append("\" fill=\"").append(color(c2)).append("\"/>");
      if (cells != null) {
        StringBuilder d = new StringBuilder();
        for (int x = 0, idx = 0; x < 16; x++)
          for (int y = 0; y < 16; y++, idx++)
            if (cells.charAt(idx) == 'X')
              d.append('M').append(n(x * cell)).append(' ').append(n(y * cell)).append('h').append(n(cell)).append('v').append(n(cell)).append('h').append(n(-cell)).append('z');
        defs.append("<path d=\"").append(d).append("\" fill=\"").append(color(c1)).append("\"/>");
      }
      defs.append("</pattern>\n");
    } else if (p == 10019 || p == 10020) {
      double cx = (l + r) / 2, cy = (t + b) / 2, radius = Math.hypot(r - l, b - t);
      defs.append("<radialGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\" cx=\"").append(n(cx)).append("\" cy=\"").append(n(cy))
          .append("\" r=\"").append(n(radius)).append("\">");
      gradientStops(p == 10019 ? c1 : c2, p == 10019 ? c2 : c1, 0.01);
      defs.append("</radialGradient>\n");
    } else {
      // These codes start at the fill colour; the other linear codes start at the second colour.
      boolean fromBrush = p == 10001 || p == 10003 || p == 10005 || p == 10008;
      double x1 = l, y1 = t, x2 = r, y2 = b;
      switch (p) {
        // Horizontal across the middle; 10003 to 10014 in the next case are vertical.
        case 10001: case 10002: case 10011: case 10012:
          y1 = y2 = (t + b) / 2;
          break;
        case 10003: case 10004: case 10013: case 10014:
          x1 = x2 = (l + r) / 2;
          break;
        // Right to left; codes not listed keep the top-left to bottom-right diagonal.
        case 10005: case 10006:
          x1 = r;
          x2 = l;
          break;
      }
      defs.append("<linearGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\" x1=\"").append(n(x1)).append("\" y1=\"").append(n(y1))
          .append("\" x2=\"").append(n(x2)).append("\" y2=\"").append(n(y2)).append("\">");
      gradientStops(fromBrush ? c1 : c2, fromBrush ? c2 : c1, 0);
      defs.append("</linearGradient>\n");
    }
    return id;
  }

  private void gradientStops(Color from, Color to, double start) {
    // Two stops: the start colour at the given offset and the end colour at 1.
    defs.append("<stop offset=\"").append(n(start)).append("\" stop-color=\"").append(color(from)).append("\"/>");
    defs.append("<stop offset=\"1\" stop-color=\"").append(color(to)).append("\"/>");
  }

  /**
   * One line of text with its baseline starting at (x, y), turned by angle degrees; align 1 ends
   * the line at the point and 2 centres it on it.
   */
  protected void text(double x, double y, double angle, double widthScale, int align, List<Span> spans, double opacity) throws Exception {
    // Transforms apply right to left, so the width scale stretches along the text before it is
    // turned and moved.
    out.append("<text xml:space=\"preserve\" transform=\"translate(").append(n(x)).append(' ').append(n(y)).append(')');
    if (angle != 0)
      out.append(" rotate(").append(n(angle)).append(')');
    if (widthScale != 1 && widthScale > 0)
      out.append(" scale(").append(n(widthScale)).append(" 1)");
    out.append('"');
    if (align == 1)
      out.append(" text-anchor=\"end\"");
    else if (align == 2)
      out.append(" text-anchor=\"middle\"");
    if (opacity < 1)
      out.append(" fill-opacity=\"").append(n(opacity)).append('"');
    out.append('>');
    for (Span s : spans) {
      // Lowered and raised runs are written at three quarters of their size.
      double size = s.ssScript != 0 ? s.size * 0.75 : s.size;
      out.append("<tspan font-family=\"").append(xml(s.font)).append("\" font-size=\"").append(n(size)).append('"');
      if ((s.style & 1) != 0)
        out.append(" font-weight=\"bold\"");
      if ((s.style & 2) != 0)
        out.append(" font-style=\"italic\"");
      // Bits 4 and 8 give "underline", "line-through", or both joined by a space when the style
      // has both (12).
      if ((s.style & 12) != 0)
        out.append(" text-decoration=\"").append((s.style & 4) != 0 ? "underline" : "").append((s.style & 12) == 12 ? " " : "").append((s.style & 8) != 0 ? "line-through" : "").append('"');
      if (s.ssScript != 0)
        out.append(" baseline-shift=\"").append(s.ssScript == 1 ? "sub" : "super").append('"');
      if (s.dx != 0)
        out.append(" dx=\"").append(n(s.dx)).append('"');
      // The run text is escaped; control characters are dropped.
      out.append(" fill=\"").append(color(s.color)).append("\">").append(xml(s.text)).append("</tspan>");
    }
    out.append("</text>\n");
  }

  /**
   * A picture with its top-left corner at (x, y), w x h in size, turned by angle degrees about
   * that corner.
   */
  protected void image(byte[] data, String mime, double x, double y, double w, double h, double angle, double opacity) throws Exception {
    // With preserveAspectRatio none, the picture is stretched to exactly w by h.
    out.append("<image x=\"").append(n(x)).append("\" y=\"").append(n(y)).append("\" width=\"").append(n(w)).append("\" height=\"").append(n(h))
       .append("\" preserveAspectRatio=\"none\"");
    if (angle != 0)
      out.append(" transform=\"rotate(").append(n(angle)).append(' ').append(n(x)).append(' ').append(n(y)).append(")\"");
    if (opacity < 1)
      out.append(" opacity=\"").append(n(opacity)).append('"');
    // The bytes are embedded as a base64 data URI, so the file needs no external resources.
    out.append(" xlink:href=\"data:").append(mime).append(";base64,").append(Base64.getEncoder().encodeToString(data)).append("\"/>\n");
  }

  protected static String n(double v) {
    // NaN and infinities become "0", so they cannot corrupt attribute values.
    if (Double.isNaN(v) || Double.isInfinite(v))
      return "0";
    // Four decimals, trailing zeros trimmed: 1.50 gives "1.5", 2.0 gives "2", and -0.00001 becomes
    // "-0.0000", then "-0", then "0".
    String s = String.format(Locale.ROOT, "%.4f", v);
    int end = s.length();
    while (s.charAt(end - 1) == '0')
      end--;
    if (s.charAt(end - 1) == '.')
      end--;
    s = s.substring(0, end);
    return s.equals("-0") ? "0" : s;
  }

  protected static String color(Color c) {
    if (c == null)
      return "none";
    // Lowercase hex; the alpha channel is dropped, since opacity travels in separate attributes.
    return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  protected static String xml(String s) {
    // Null becomes an empty string.
    if (s == null)
      return "";
    StringBuilder b = new StringBuilder(s.length());
    for (char ch : s.toCharArray()) {
      switch (ch) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        default:
          // управляющие символы в XML 1.0 недопустимы
          if (ch >= 0x20 || ch == '\t' || ch == '\n' || ch == '\r')
            b.append(ch);
      }
    }
    return b.toString();
  }

  /**
   * Each status method is a no-op without a host.
   */
  private void putStateCaption(String caption) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateCaption(caption);
  }

  protected void putStateText(String value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateText(value);
  }

  private void putStateProgressMax(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressMax(value);
  }

  protected void putStateProgressPosition(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressPosition(value);
  }
}
