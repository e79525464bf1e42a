/*
 * Renders a parsed scheme drawing into a PDF document through PDFBox and writes the result to an
 * output stream. saveToStream parses and sorts the scheme, registers every exportable layer as an
 * optional content group, then for each page in order calls addPage and writeShapes; writeShape
 * dispatches each shape by type to the primitive writers. The primitive writers convert scheme
 * millimetres to PDF points through fx, fy and fs. Those three read page state that addPage sets
 * and saveToStream adjusts: schemeScale, originX, originY, schemeBottom and PAGE_MARGIN. Every
 * writer draws into the single contentStream of the current page, so addPage must run before any
 * shape is written and the stream must be closed before the next page is added. Transforms
 * accumulate in the shared engine.GTM and engine.tmpAngle, which writeShape saves and restores
 * around each shape.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.web.utils.ImageInfo;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPatternContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * Класс, выполняюший экспорт чертежа в PDF-файл.
 *
 */

@SuppressWarnings("ALL")
public class PdfWriter {

  /**
   * Dash arrays for writePenPattern, passed to setLineDashPattern with phase 0. Entries alternate
   * between drawn and gap lengths in user-space units, which are points on these pages. They are
   * never multiplied by schemeScale, so a dash keeps the same printed length at any scheme zoom.
   * For example, {7, 2} draws 7 pt, skips 2 pt and repeats every 9 pt.
   */
  public static class PdfPenPattern {
    /**
     * An empty dash array is the PDF way of selecting a solid line, which is why the default
     * branch of writePenPattern uses this constant.
     */
    public static final float[] PEN_PATTERN_SOLID                = new float[0]; // ""
    public static final float[] PEN_PATTERN_DASH                 = new float[]{7, 2}; // "- - - - - -"
    public static final float[] PEN_PATTERN_DOT                  = new float[]{1, 1}; // ". . . . . ."
    public static final float[] PEN_PATTERN_DASH_DOT             = new float[]{4, 2, 1, 2}; // "- . - . - ."
    public static final float[] PEN_PATTERN_DASH_DOT2            = new float[]{4, 2, 1, 2, 1, 2}; // "- . . - . ."
    public static final float[] PEN_PATTERN_DASH2_DOT            = new float[]{4, 3, 4, 3, 1, 3}; // "- - . - - ."
    public static final float[] PEN_PATTERN_LDASH_SDASH          = new float[]{13, 3, 4, 3}; // "— - — -"
    public static final float[] PEN_PATTERN_LDASH_SDASH2         = new float[]{12, 3, 5, 3, 5, 3}; // "— - - — - -"
    public static final float[] PEN_PATTERN_HYPHEN               = new float[]{2, 3}; // "-----"
    public static final float[] PEN_PATTERN_SDOT                 = new float[]{0.75f, 0.75f}; // "............"
    public static final float[] PEN_PATTERN_SDASH_DOT            = new float[]{4, 2, 1, 2}; // "- . - ."
    public static final float[] PEN_PATTERN_SDASH_DOT2           = new float[]{4, 2, 1, 2, 1, 2}; // "- . . - . ."
    public static final float[] PEN_PATTERN_SDASH2_DOT           = new float[]{4, 2, 4, 2, 1, 2}; // "- - . - - ."
    public static final float[] PEN_PATTERN_LDASH_DASH           = new float[]{6, 2, 3, 2}; // "-- - -- -"
    public static final float[] PEN_PATTERN_LDASH_DASH2          = new float[]{6, 2, 3, 2, 3, 2}; // "-- - - -- - -"
    public static final float[] PEN_PATTERN_BDASH                = new float[]{10, 4};
    public static final float[] PEN_PATTERN_DOT_DOT              = new float[]{1, 6};
    public static final float[] PEN_PATTERN_LDASH_DOT            = new float[]{6, 2, 1, 2}; // "-- . -- ."
    public static final float[] PEN_PATTERN_LDASH_DOT2           = new float[]{6, 2, 1, 2, 1, 2}; // "-- . . -- . ."
    public static final float[] PEN_PATTERN_BDASH_DOT            = new float[]{6, 2, 6, 2, 1, 2}; // "-- -- . -- -- ."
    public static final float[] PEN_PATTERN_BDASH_DASH           = new float[]{8, 4, 20, 4};
    public static final float[] PEN_PATTERN_BLDASH_DASH2         = new float[]{8, 4, 8, 4, 20, 4};
    /**
     * This is the same array object as PEN_PATTERN_DOT, not a copy, so pen code 23 renders exactly
     * like pen code 2.
     */
    public static final float[] PEN_PATTERN_LINE_DASH            = PEN_PATTERN_DOT;
    public static final float[] PEN_PATTERN_SDASH3_DOT3          = new float[]{2, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1}; // "- - - . . ."
    public static final float[] PEN_PATTERN_SDASH3_DOT2          = new float[]{3, 2, 3, 2, 3, 2, 1, 2, 1, 2}; // "- - - . ."
    /**
     * The array has an odd number of entries. PDF cycles the array, so the drawn and gap roles
     * swap on every repetition, and the full period is two passes of 6.0, that is 12.0 units.
     */
    public static final float[] PEN_PATTERN_DASSH_DOT2           = new float[]{0.6f, 2.4f, 0.6f, 2.4f, 2};
    /**
     * Ten pairs of 0.6-unit dots and gaps are followed by a 14-unit stroke and a 0.6-unit gap,
     * giving one repetition of 20 × 0.6 + 14 + 0.6 = 26.6 units.
     */
    public static final float[] PEN_PATTERN_BLDASH_DOTTED        = new float[]{0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, // маленькие точки
                                                                               0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 14, 0.6f}; // 14 - жирный штрих
  
    public static final float[] PEN_PATTERN_SDASH_DASH2          = new float[]{9, 6, 9, 6, 45, 6};
  }

//-----------------------------------------------------------------------------
// Константы
//-----------------------------------------------------------------------------
  private static final double PAGE_MAX_SIZE    = 5080;          // Максимальный размер страницы PDF в мм.
  /**
   * Converts millimetres to PDF points at 72 points per 25.4 mm. For example, 210 mm × 2.83465
   * gives about 595.3 pt.
   */
  private static final float  POINTS_PER_MM    = 72 / 25.4f;    // 1 мм = 2.83465 point size
  /**
   * Scheme coordinate, in millimetres, that fx and fy map to the left and top of the drawing area.
   * addPage sets it for every page, and saveToStream rescales it after a back page has been drawn.
   */
  private              double originX          = 0;             // Координаты начала схемы
  private              double originY          = 0;
  /**
   * This is not a true constant. addPage sets it to 0 for a page with an active layout and back
   * to 10 for a page without one.
   */
  private              double PAGE_MARGIN      = 10;            // Отступ от края листа до схемы

//-----------------------------------------------------------------------------
// Переменные
//-----------------------------------------------------------------------------
  private final Scheme       scheme;                           // Схема для записи
  /**
   * Shared across all shapes. It holds the accumulated transform GTM, the accumulated angle
   * tmpAngle and the current tmpLayer, and it resolves the effective colors, widths and patterns
   * through its getActual* methods.
   */
  private final SchemeEngine engine;                           // Обработчик для базовых примитивов
  /**
   * Page currently being exported. saveToStream sets it before addPage, and writeParagraph reads
   * its backPageId while back-page shapes are drawn. It stays null when the scheme has no pages.
   */
  private       SchemePage   page;

  
  /**
   * Mutable coordinate pair in PDF points, used for the start and end of underline and strike-out
   * lines. It is separate from BaseGraphic.RealPoint, which the text layout code also uses.
   */
  public static class RealPoint {
    private double x;
    private double y;
  
    public RealPoint(double x, double y) {
      this.x = x;
      this.y = y;
    }
  
    /**
     * Copies both coordinates from source into this point.
     */
    public void assign(RealPoint source) {
      x = source.x;
      y = source.y;
    }
  }

  /**
   * Multiplier from scheme millimetres to printed millimetres, applied by fx, fy and fs. addPage
   * recomputes it for every page from the page layout, the back page and the size limit.
   */
  private double schemeScale = 1;                              // Масштабный коэффициент схемы
  /**
   * addPage resets this factor to 1 for every page, and sets it only when the content exceeds
   * maxPageSpace.
   */
  private double pageScale   = 1;                              // Масштабный коэффициент страниц, когда размер листа недостаточен,
  /**
   * Left edge of the scheme bounds, set once in saveToStream after calcSchemeBounds. addPage uses
   * it as originX for pages without an active layout.
   */
  private double schemeLeft = 0;                               // Локальные координаты X схемы
  /**
   * Reference line for the vertical flip in fy. It is the bottom of the scheme bounds in general,
   * or the page height when a page layout or a back page is active.
   */
  private double schemeBottom = 0;                             // Нижняя координата схемы

  /**
   * True only while writeInsert draws an insert's block. In this mode writePolyline turns pen -1
   * into a solid line and skips the special-primitive check, and writeBlock skips attribute
   * definitions and references.
   */
  private boolean insertMode = false;                          // Флаг, указывающий на то, что идет экспорт в подобъектов вставки
  /**
   * saveToStream sets this around drawing the back page's shapes, so that writeParagraph can
   * rescale text sizes to the relative scale of the back page.
   */
  private boolean backPageShapes = false;                      // Указывает на то, что полигоны рисуются для задней страницы

  /**
   * Most recently started insert. writeShape falls back to this insert's layer when a child
   * shape's own layer is not found. The field is not cleared after the insert is drawn.
   */
  private PhxGraphicInsert curInsert;                          // Текущая вставка (используется в insertMode)

  /**
   * Page most recently created by addPage. getTilingPatternColor registers hatch patterns in this
   * page's resources.
   */
  private PDPage pdPage;                                       // Текущая страница
  
  /**
   * Created once in the constructor and closed at the end of saveToStream, so each PdfWriter
   * instance produces one export.
   */
  private final PDDocument pdf;
  /**
   * Opened by addPage for each new page and closed by saveToStream after that page's shapes have
   * been written. Every primitive writer draws through this field.
   */
  PDPageContentStream contentStream = null;                    // Поток PDF-страницы для записи контента
  
  /**
   * Font cache keyed by font file name, or by the fallback resource path. The fonts are loaded
   * into this pdf, so the cache is only meaningful for this writer's document.
   */
  private final HashMap<String, PDFont> fontMap = new HashMap<String, PDFont>(); // Хэш fonts
  /**
   * Filled by writeLayers before any page is drawn. writeShape reads it to tag content. A layer
   * that is not exportable has no entry here.
   */
  private final HashMap<PhxLayer, PDOptionalContentGroup> layers = new HashMap<>(); // слои для основного цикла экспорта из Scheme

  /**
   * Optional progress sink. When it is null, the putState* helpers do nothing.
   */
  private ServerSideHost stateHost;                            // Хранилище информации по статусу процесса
  
  //-----------------------------------------------------------------------------
// Штриховки
//-----------------------------------------------------------------------------
  private static final int PATTERN_SIZE = 16;
  /**
   * Each hatch string holds 16 × 16 characters that getTilingPatternColor reads as one tile cell.
   * The character at index x × 16 + y controls pixel column x and row y counted from the top, so
   * each run of 16 characters describes one column. An 'X' paints that pixel in the brush color,
   * and any other character leaves the background color.
   */
  private static final String horizImage = "                                                                                                XXXXXXXXXXXXXXXX                                                                                                                XXXXXXXXXXXXXXXX                ";
  private static final String vertImage = "     X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X  ";
  private static final String diagRevertImage = "X       X        X       X        X       X        X       X        X       X        X       X        X       X        X       XX       X        X       X        X       X        X       X        X       X        X       X        X       X        X       X";
  private static final String diagImage = "   X       X      X       X      X       X      X       X              X       X      X       X      X       X      X       X      X       X      X       X      X       X      X       X              X       X      X       X      X       X      X       X   ";
  private static final String cellImage = "     X       X       X       X       X       X       X       X       X       X       X       X  XXXXXXXXXXXXXXXX     X       X       X       X       X       X       X       X       X       X       X       X       X       X  XXXXXXXXXXXXXXXX     X       X  ";
  private static final String diagCellImage = "X  X    X  X     XX      XX      XX      XX     X  X    X  X        X  X    X  X     XX      XX      XX      XX     X  X    X  XX  X    X  X     XX      XX      XX      XX     X  X    X  X        X  X    X  X     XX      XX      XX      XX     X  X    X  X";
  private static final String dotImage = "XXXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXXXXXXXXXXXXXX XXXXXXX XXXXXXX";
  private static final String dot2Image = "XXXXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXXXXXX XXX XXX XXX XXXXXXXXXXXXXXXXX XXX XXX XXX XX";
  private static final String dot3Image = "XX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXXXX XXX XXX XXX X XXX XXX XXX XXX";
  private static final String dot4Image = "X X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X XX X X X X X X X  X X X X X X X X";
  private static final String dot5Image = "  X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X     X   X   X   X X   X   X   X   ";
  private static final String dot6Image = "                 X   X   X   X                     X   X   X   X                 X   X   X   X                     X   X   X   X                 X   X   X   X                     X   X   X   X                 X   X   X   X                     X   X   X   X";
  private static final String dot7Image = "                  X       X                           X       X                   X       X                           X       X                   X       X                           X       X                   X       X                           X       X ";
  private static final String horiz2Image = "                                                                                XXXXXXXXXXXXXXXX                                                                                                                XXXXXXXXXXXXXXXX                                ";
  private static final String doubleHorizImage = "                                                                                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                                                                                                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                ";
  private static final String horiz3Image = "                                XXXXXXXXXXXXXXXX                                                XXXXXXXXXXXXXXXX                                                XXXXXXXXXXXXXXXX                                                XXXXXXXXXXXXXXXX                ";
  private static final String doubleHoriz2Image = "                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                                XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX                ";
  private static final String horiz4Image = "XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                XXXXXXXXXXXXXXXX                ";
  private static final String vert2Image = "X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       X       ";
  private static final String doubleVertImage = "XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      ";
  private static final String vert3Image = "  X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X ";
  private static final String doubleVert2Image = "  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX  XX";
  private static final String vert4Image = "X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X X ";
  private static final String diag2Image = "     X       X      X       X      X       X      X       X      X       X      X       X              X       X      X       X      X       X      X       X      X       X      X       X      X       X      X       X              X       X      X       X ";
  private static final String doubleDiagImage = "      XX      XX     XX      XX     XX      XX     XX      XX     XX      XX     XX      XX     XX      XX      X      XX      X      XX      XX     XX      XX     XX      XX     XX      XX     XX      XX     XX      XX     XX      XX      X      XX      X";
  private static final String diag3Image = "   X   X   X   X  X   X   X   X  X   X   X   X  X   X   X   X      X   X   X   X  X   X   X   X  X   X   X   X  X   X   X   X      X   X   X   X  X   X   X   X  X   X   X   X  X   X   X   X      X   X   X   X  X   X   X   X  X   X   X   X  X   X   X   X   ";
  private static final String doubleDiag2Image = "XX  XX  XX  XX  X  XX  XX  XX  X  XX  XX  XX  XX XX  XX  XX  XX XX  XX  XX  XX  X  XX  XX  XX  X  XX  XX  XX  XX XX  XX  XX  XX XX  XX  XX  XX  X  XX  XX  XX  X  XX  XX  XX  XX XX  XX  XX  XX XX  XX  XX  XX  X  XX  XX  XX  X  XX  XX  XX  XX XX  XX  XX  XX ";
  private static final String tripleDiagImage = "X XXX XXX XXX XX XXX XXX XXX XXXXXX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XXXXXX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XXXXXX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XX XXX XXX XXX XXXXXX XXX XXX XXX XX XXX XXX XXX X";
  private static final String diagRevert2Image = "   X       X        X       X        X       X        X       X        X       XX       X        X       X        X       X        X       X        X       X        X       X        X       X        X       XX       X        X       X        X       X     ";
  private static final String doubleDiagRevertImage = "   XX      XX       XX      XX       XX      XX       XX      XXX      XX      XXX      XX       XX      XX       XX      XX       XX      XX       XX      XX       XX      XX       XX      XXX      XX      XXX      XX       XX      XX       XX      XX    ";
  private static final String diagRevert3Image = "X   X   X   X    X   X   X   X    X   X   X   X    X   X   X   XX   X   X   X    X   X   X   X    X   X   X   X    X   X   X   XX   X   X   X    X   X   X   X    X   X   X   X    X   X   X   XX   X   X   X    X   X   X   X    X   X   X   X    X   X   X   X";
  private static final String doubleDiagRevert2Image = "XX  XX  XX  XX   XX  XX  XX  XX   XX  XX  XX  XXX  XX  XX  XX  XXX  XX  XX  XX   XX  XX  XX  XX   XX  XX  XX  XXX  XX  XX  XX  XXX  XX  XX  XX   XX  XX  XX  XX   XX  XX  XX  XXX  XX  XX  XX  XXX  XX  XX  XX   XX  XX  XX  XX   XX  XX  XX  XXX  XX  XX  XX  X";
  private static final String tripleDiagRevertImage = "XX XXX XXX XXX XXXX XXX XXX XXX  XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX  XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX  XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX XXXX XXX XXX XXX  XXX XXX XXX XXXX XXX XXX XXX XX";
  private static final String cell2Image = "XXXXXXXXXXXXXXXX       X       X       X       X       X       X       X       X       X       X       X       X       X       XXXXXXXXXXXXXXXXX       X       X       X       X       X       X       X       X       X       X       X       X       X       X";
  private static final String doubleCellImage = "XXXXXXXXXXXXXXXXX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XX      XXXXXXXXXXXXXXXXX";
  private static final String cell3Image = "  X   X   X   X   X   X   X   X   X   X   X   X XXXXXXXXXXXXXXXX  X   X   X   X   X   X   X   X   X   X   X   X XXXXXXXXXXXXXXXX  X   X   X   X   X   X   X   X   X   X   X   X XXXXXXXXXXXXXXXX  X   X   X   X   X   X   X   X   X   X   X   X XXXXXXXXXXXXXXXX";
  private static final String doubleCell2Image = "XXXXXXXXXXXXXXXX XX  XX  XX  XX  XX  XX  XX  XX XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX XX  XX  XX  XX  XX  XX  XX  XX XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX XX  XX  XX  XX  XX  XX  XX  XX XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX XX  XX  XX  XX  XX  XX  XX  XX XXXXXXXXXXXXXXXX";
  private static final String cell4Image = "XXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X XXXXXXXXXXXXXXXXX X X X X X X X X";
  private static final String diagCell2Image = "   X   X   X   X    X X     X X      X       X      X X     X X    X   X   X   XX X     X X      X       X      X X     X X        X   X   X   X    X X     X X      X       X      X X     X X    X   X   X   XX X     X X      X       X      X X     X X     ";
  private static final String doubleDiagCellImage = "X  XX  XX  XX  X    XXXX    XXXX     XX      XX     XXXX    XXXXX  XX  XX  XX  XXXXX    XXXX     XX      XX     XXXX    XXXX    X  XX  XX  XX  X    XXXX    XXXX     XX      XX     XXXX    XXXX   XX  XX  XX  XX XX    XXXX     XX      XX     XXXX    XXXX    ";
  private static final String diagCell3Image = " X   X   X   X  X X X X X X X X    X   X   X   XX X X X X X X X  X   X   X   X  X X X X X X X X    X   X   X   XX X X X X X X X  X   X   X   X  X X X X X X X X    X   X   X   XX X X X X X X X  X   X   X   X  X X X X X X X X    X   X   X   XX X X X X X X X ";
  private static final String doubleDiagCell2Image = "  XX  XX  XX  XX  XX  XX  XX  XXXX  XX  XX  XX  XX  XX  XX  XX    XX  XX  XX  XX  XX  XX  XX  XXXX  XX  XX  XX  XX  XX  XX  XX    XX  XX  XX  XX  XX  XX  XX  XXXX  XX  XX  XX  XX  XX  XX  XX    XX  XX  XX  XX  XX  XX  XX  XXXX  XX  XX  XX  XX  XX  XX  XX  ";
  private static final String pattern1Image = "     XX      XX XX   XX XX   XX XX XX   XX XX      XX      XX   X      XX      XX   XX XX   XX X XX XX   XX XX   XX      XX          XX      XX XX   XX XX   XX XX XX   XX XX      XX      XX   X      XX      XX   XX XX   XX X XX XX   XX XX   XX      XX     ";
  private static final String pattern2Image = "      X       X  X       X          X       X   X       X            X       X    X       X            X       X   X       X          X       X  X       X          X       X   X       X            X       X    X       X            X       X   X       X    ";
  private static final String pattern3Image = "                X X X X X X X X                 X X X X X X X X                 X X X X X X X X                 X X X X X X X X                 X X X X X X X X                 X X X X X X X X                 X X X X X X X X                 X X X X X X X X ";
  private static final String pattern4Image = "  X       X        X       X                           X       X      X       X      X       X                   X       X        X       X        X       X                           X       X      X       X      X       X                   X       X      ";
  private static final String pattern5Image = "                                    X       X                                                   X       X                                                           X       X                                                   X       X                       ";
  private static final String pattern6Image = "                                     X       X                                                                                                                       X       X                                                                                  ";
  private static final String pattern7Image = "X  XXX  X  XXX    X   X   X   X  X     X X     XX       X       X       X       X       X        X     X X     X  X   X   X   X X  XXX  X  XXX    X   X   X   X  X     X X     XX       X       X       X       X       X        X     X X     X  X   X   X   X ";
  private static final String pattern8Image = " X   X   X   X    X XXX   X XXX    XXXXX   XXXXXX   XXX X   XXX  X   X   X   X  XXX X   XXX X   XXXX   XXXXX   XXXX   X XXX   X  X   X   X   X    X XXX   X XXX    XXXXX   XXXXXX   XXX X   XXX  X   X   X   X  XXX X   XXX X   XXXX   XXXXX   XXXX     XXX   X ";
  private static final String pattern9Image = " X       X       X       X       X X X X X X X X    X X     X X      X       X       X       X   X X X X X X X XX X     X X      X       X       X       X       X X X X X X X X    X X     X X      X       X       X       X   X X X X X X X XX X     X X     ";
  private static final String pattern10Image = "   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X    X X     X X      X       X   X       X      X X     X X        X   X   X   X   X   X   X   X   X   X   X   X   X   X   X   X    X X     X X      X       X   X       X      X X     X X     ";
  private static final String pattern11Image = "XXXXXXX XXXXXXX XXXXXXX XXXXXXX XX    X XX    X XX    X XX    X XX    X XX    X XX    X XX    X XXXXXXX XXXXXXX                 XXXXXXX XXXXXXX XXXXXXX XXXXXXX XX    X XX    X XX    X XX    X XX    X XX    X XX    X XX    X XXXXXXX XXXXXXX                 ";
  private static final String pattern12Image = "     X       X       X       X  XXXXXXXXXXXXXXXX X       X       X       X       X       X      XXXXXXXXXXXXXXXX     X       X       X       X       X       X  XXXXXXXXXXXXXXXX X       X       X       X       X       X      XXXXXXXXXXXXXXXX     X       X  ";
  private static final String pattern13Image = "                X   X   X   X                       X       X                   X X X X X X X X                     X       X                   X   X   X   X                       X       X                   X X X X X X X X                     X       X   ";
  private static final String pattern14Image = "  XXX     XXX      X       X      X       X      X       X      X       X              X       XX     XXX     XX X   X   X   X    XXX     XXX      X       X      X       X      X       X      X       X              X       XX     XXX     XX X   X   X   X  ";
  private static final String pattern15Image = " X X     X X      X   X   X   X                 X X X X X X X X                   X   X   X   X      X X     X XX   X   X   X    X X     X X      X   X   X   X                 X X X X X X X X                   X   X   X   X      X X     X XX   X   X   X   ";
  private static final String pattern16Image = "                      X       X      X X     X X                                  X       X      X X     X X                                          X       X      X X     X X                                  X       X      X X     X X                    ";
  private static final String pattern17Image = "  XX      XX        XX      XX        X       X        X       X       X       X      XX      XXX    X  X    X   X  X    X  X     XX      XX        XX      XX        X       X        X       X       X       X      XX      XXX    X  X    X   X  X    X  X   ";
  private static final String pattern18Image = " XXXXX   XXXXX     X       X       X       X      X X     X X   XX   XXXXX   XXX       X       X       X       XX     X X     X  XXXXX   XXXXX     X       X       X       X      X X     X X   XX   XXXXX   XXX       X       X       X       XX     X X     X ";
  private static final String pattern19Image = "X X X X X X X X XXXXXXXXXXXXXXXX    X       X      X       X      X       X      X       X      X       X        X X   X X X   XX X X X X X X X XXXXXXXXXXXXXXXX    X       X      X       X      X       X      X       X      X       X        X X   X X X   X";
  private static final String pattern20Image = " XXXXX   XXXXX  X XXX XXX XXX XXXX   X XXX   X  XX   XXXXX   XXXXX   XXXXX   XXXX XXX XXX XXX XX X  XX   X  XX   XXXXX   XXXXX   XXXXX   XXXXX  X XXX XXX XXX XXXX   X XXX   X  XX   XXXXX   XXXXX   XXXXX   XXXX XXX XXX XXX XX X  XX   X  XX   XXXXX   XXXXX  ";
  private static final String pattern21Image = " X X X X X X X XX X   X X X   X  X     X X     XX       X                       X       X        X     X X     XX X   X X X   X  X X X X X X X XX X   X X X   X  X     X X     XX       X                       X       X        X     X X     XX X   X X X   X ";
  private static final String pattern22Image = "X  X  XXX  X  XX  X  XXX  X  XXX X X  X  X X  X X   X   X   X        X X     X XX     X X     X  X   X   X   X    X X  X  X X  XX  X  XXX  X  XX  X  XXX  X  XXX X X  X  X X  X X   X   X   X        X X     X XX     X X     X  X   X   X   X    X X  X  X X  X";
  private static final String pattern23Image = "   XX      XX      XX      XX      XX      XX                   X      XX      XX      XX      XX      XX      X                   XX      XX      XX      XX      XX      XX                   X      XX      XX      XX      XX      XX      X                ";
  private static final String pattern24Image = "X   X   X   X   X   X   X   X   X   X   X   X   XXXXX   XXXXX   X   X   X   X   X   X   X   X   X   X   X   X   X   XXXXX   XXXXX   X   X   X   X   X   X   X   X   X   X   X   XXXXX   XXXXX   X   X   X   X   X   X   X   X   X   X   X   X   X   XXXXX   XXXX";

  //-----------------------------------------------------------------------------
  public PdfWriter(Scheme scheme) {
    this.scheme = scheme;
    // The engine works on the same scheme object. InitTmpProps is called once here, before any
    // shape writing uses the engine's temporary state.
    engine = new SchemeEngine(this.scheme);
    engine.InitTmpProps();
  
    // The document stays open across all pages and is saved and closed only at the end of
    // saveToStream.
    pdf = new PDDocument();
  }
  
  //-----------------------------------------------------------------
  private static double mmTo1_72inch(double mm) {return mm * (POINTS_PER_MM);}
  
  //-----------------------------------------------------------------
  // Функции преобразования размеров СВГ в размеры PDF.
  //-----------------------------------------------------------------
  private double fx(double v) {
    // With no margin the scaled distance from originX is converted directly. Otherwise a fixed 10
    // mm margin is added after scaling, so the margin does not shrink with the scheme. For
    // example, v = 50, originX = 20, scale 1 gives (30 + 10) mm ≈ 113.4 pt.
    if (PAGE_MARGIN == 0) return mmTo1_72inch(schemeScale * (v - originX));
    else
      return mmTo1_72inch(schemeScale * (v - originX) + PAGE_MARGIN); // Отсчитываем координату X от точки originX.
  }
  

  /**
   * Flips the axis, because scheme y grows downward and PDF y grows upward. With a margin:
   * schemeBottom 300, v 100 and scale 1 give (200 + 10) mm ≈ 595.3 pt. Without a margin the
   * distance from originY is measured as an absolute value: schemeBottom 297, originY 0 and v 50
   * give 247 mm ≈ 700.2 pt.
   */
  private double fy(double v) {
    if (PAGE_MARGIN == 0)
      return mmTo1_72inch(schemeScale * (schemeBottom - Math.abs(v - originY)));
    else
      return mmTo1_72inch(schemeScale * (schemeBottom - v) + PAGE_MARGIN);
  }
  
  //-----------------------------------------------------------------
  private double fs(double v) {
    // Sizes such as line widths, radii and font heights only scale and never shift. For example,
    // 0.5 mm at schemeScale 2 becomes 1 mm ≈ 2.83 pt.
    return mmTo1_72inch(schemeScale * v); // Размеры при масштабировании, вроде масштабируются линейно.
  }

  /**
   * Returns the print ratio of a layout, and addPage divides schemeScale by it. A null layout or
   * scale type 0 means 1:1.
   */
  private double getPageScaleByPageLayout(SchemePageLayout pageLayout) {
    if (pageLayout == null || pageLayout.getScalePageType() == 0)
      return 1.0;
    
    // Table of fixed ratios. Code 3 gives 1/100, so addPage ends with schemeScale = 1 / 0.01 =
    // 100. Codes 12 to 14 give factors above 1. Code 11 and any code outside the table fall to the
    // default of 1.0.
    if (pageLayout.getScalePageType() == 1) { // предопределенные значения масштаба, например 1/1000
      switch (pageLayout.getScalePage()) {
        case 0:   return 1.0 / 1000;
        case 1:   return 1.0 / 500;
        case 2:   return 1.0 / 200;
        case 3:   return 1.0 / 100;
        case 4:   return 1.0 / 50;
        case 5:   return 1.0 / 25;
        case 6:   return 1.0 / 20;
        case 7:   return 1.0 / 10;
        case 8:   return 1.0 / 5;
        case 9:   return 1.0 / 2.5;
        case 10:  return 1.0 / 2;
        case 12:  return 10;
        case 13:  return 20;
        case 14:  return 50;
        default: return 1.0;
      }
    } else { // произвольно введеный масштаб страницы
      // A free ratio is inverted: 0.5 gives 2.0. Values below 0.001, including zero and negatives,
      // are clamped to 0.001, which gives at most 1000 and keeps the division finite.
      double scaleFloat = pageLayout.getScaleFloat();
      if (scaleFloat < 0.001)
        scaleFloat = 0.001;
      
      return 1.0 / (scaleFloat);
    }
  }
  //-----------------------------------------------------------------
  // Функция создания новой страницы в PDF-файле.
  //-----------------------------------------------------------------
  private void addPage(SchemePage schemePage) throws Exception {
    // Uses the page's own layout when it has one, and the scheme-wide layout otherwise.
    SchemePageLayout pageLayout = !(schemePage == null || schemePage.pageLayout == null) ? schemePage.pageLayout : scheme.getPageLayout();

    // These defaults are what remains for a scheme without pages: the page is sized to the whole
    // scheme at scale 1.
    double sw = scheme.getSchemeWidth(), // По умолчанию ширина страницы рассчитывается исходя из размеров схемы.
           sh = scheme.getSchemeHeight();
    // The 5080 mm ceiling applies to the drawing area. For margined pages it is reduced further
    // below, so that content plus both margins still fit.
    double maxPageSpace = PAGE_MAX_SIZE;
    // Both scale factors restart at 1 for every page, so the settings of one page never carry into
    // the next.
    schemeScale = 1;
    pageScale = 1;
    if (schemePage != null) {
      // For an active layout the scale comes from the layout ratio, and the page dimensions and
      // the indices i1x and i1y are computed by calcPageDimensions at that scale.
      if (pageLayout.getActive()) { // задаются пользователем настройки для листов
        schemeScale /= getPageScaleByPageLayout(pageLayout);
        schemePage.calcPageDimensions(pageLayout, schemeScale);
        sw = schemePage.getPageWidth();
        // fy flips against the page height here, rather than against the scheme bounds.
        sh = schemeBottom = schemePage.getPageHeight();
        if (!schemePage.noShapes()) {
          // The origin jumps by whole layout sheets. For example, layout width 210, i1x 2 and
          // scale 1 give originX 420, and then the left and right fields of the two preceding
          // sheets are subtracted.
          originX = pageLayout.getWidth() * schemePage.i1x * schemeScale;
          originY = pageLayout.getHeight() * schemePage.i1y * schemeScale;
          double fieldsX = (pageLayout.getLeftField() + pageLayout.getRightField()) * schemeScale;
          double fieldsY = (pageLayout.getTopField() + pageLayout.getBottomField()) * schemeScale;
          if (schemePage.i1x != 0)
            originX -= fieldsX * schemePage.i1x;
          // The top field is removed twice from originY regardless of the sheet index. The
          // per-sheet fields below are removed only when the index is not zero.
          originY -= pageLayout.getTopField() * 2 * schemeScale;
          if (schemePage.i1y != 0)
            originY -= fieldsY * schemePage.i1y;
        } else {
          // For a page with nothing on it the sheet indices are reset to zero, and originX and
          // originY are not recomputed in this branch.
          schemePage.i1x = schemePage.i1y = schemePage.i2x = schemePage.i2y = 0;
        }
        // A zero margin switches fx and fy to their margin-free formulas.
        PAGE_MARGIN = 0;
      } else { // выводим, как это было с задней страницей
        // Pages without an active layout use the 10 mm margin, flip against the scheme bounds and
        // take their size from the page fields.
        PAGE_MARGIN = 10;
        schemeBottom = scheme.getSchemeTop() + scheme.getSchemeHeight();
        sw = schemePage.SchemePageWidth;
        sh = schemePage.SchemePageHeight;
        // With 10 mm on each side, the drawing area may be at most 5060 mm.
        maxPageSpace = PAGE_MAX_SIZE - 2 * PAGE_MARGIN;
        // Without a layout, the horizontal origin is the scheme's left edge.
        originX = (schemeLeft);
      }

      // проверим, есть ли подложка и разместим ее
      SchemePage backPage = scheme.getPageById(schemePage.backPageId, true);
      // A negative backPageId means the page has no back page, even if a lookup by that id returns
      // a page.
      if (backPage != null && schemePage.backPageId >= 0) { // страница подложки не совпадает с активной страницей
        SchemePageLayout backPageLayout = backPage.pageLayout == null ? scheme.getPageLayout() : backPage.pageLayout;
        if (backPageLayout.getActive()) { // задаются пользователем настройки для листов
          // schemeScale is temporarily replaced by the ratio of the back page scale to the page
          // scale, to bring both origins into one unit. For example, a page at 1:100 (tmpScale
          // 100) with a back page at 1:50 (backPageScale 50) gives 0.5.
          double backPageScale = 1.0 / getPageScaleByPageLayout(backPageLayout);
          double tmpScale = schemeScale;
          schemeScale = backPageScale / schemeScale; // глобальный масштаб сводится к масштабу подложки
          backPage.calcPageDimensions(backPageLayout, backPageScale);
          double backOriginX = pageLayout.getWidth() * backPage.i1x * tmpScale;
          double backOriginY = pageLayout.getHeight() * backPage.i1y * tmpScale;
          // The smaller origin wins, so both the page content and the back-page content fit on the
          // sheet.
          originX = (Math.min(originX, backOriginX) * schemeScale);
          originY = (Math.min(originY, backOriginY) * schemeScale);

          // The two pages' sheet ranges are merged in three ways: the back page takes the page's
          // range when it has no shapes, the page takes the back page's origin when the page is
          // empty, and otherwise both ranges are united.
          if (backPage.noShapes()) { // объекты не попадают на лист подложки - показываем имеющийся формат
            backPage.i1x = schemePage.i1x;
            backPage.i1y = schemePage.i1y;
            backPage.i2x = schemePage.i2x;
            backPage.i2y = schemePage.i2y;
          } else if (schemePage.noShapes()) { // объекты не попадают на активную страницу (нужно показать фигуры с подложки в пустом пространтсве)
            originX = backOriginX;
            originY = backOriginY;
          }
          else {
            backPage.i1x = Math.min(schemePage.i1x, backPage.i1x);
            backPage.i1y = Math.min(schemePage.i1y, backPage.i1y);
            backPage.i2x = Math.max(schemePage.i2x, backPage.i2x);
            backPage.i2y = Math.max(schemePage.i2y, backPage.i2y);
          }

          { // обновление границ схемы
            // fy now flips against the back page's height.
            schemeBottom = backPage.getPageHeight();
          }
          // The restored scale is not tmpScale but tmpScale / backPageScale. In the 1:100 over
          // 1:50 example this is 100 / 50 = 2, and the page size below is the back page size times
          // 2.
          schemeScale = tmpScale / backPageScale;      // вернем глобальный масштаб
          sw = backPage.getPageWidth() * (schemeScale);
          sh = backPage.getPageHeight() * (schemeScale);
          // Unlike the active-layout branch above, the fields here are not multiplied by the
          // scale.
          double fieldsX = (pageLayout.getLeftField() + pageLayout.getRightField());
          double fieldsY = (pageLayout.getTopField() + pageLayout.getBottomField());
          if (backPage.i1x != 0)
            originX -= fieldsX * backPage.i1x;
          originY -= pageLayout.getTopField() * 2;
          if (backPage.i1y != 0)
            originY -= fieldsY * backPage.i1y;
        }
      } else
        schemeScale = 1;
    }

    // Shrinks oversize content to fit along its longer side. For example, sw 8000 and sh 3000 with
    // a 5080 mm limit give pageScale 0.635, a 5080 × 1905 mm area, and schemeScale multiplied by
    // the same factor.
    if (sw > maxPageSpace || sh > maxPageSpace) { // Если полученный размер больше максимального формата, уменьшаем изображение.
      pageScale = (sw > sh) ? (maxPageSpace) / sw : // Определяем максимальную длину изображения, чтобы выбрать масштаб.
          (maxPageSpace) / sh; // Если ширина оказалась больше высоты, то масштабируем ее, иначе масштабируем высоту.
      sw *= pageScale;
      sh *= pageScale;
      schemeScale *= pageScale;
    }
    
    // All page measurements are truncated to whole points. The 10 mm margin becomes (int) 28.35 =
    // 28 pt.
    int margin = (int)mmTo1_72inch(PAGE_MARGIN); // отступ для страницы
    int contentWidth = (int) mmTo1_72inch(sw); // ширина рабочей зоны
    int contentHeight = (int) mmTo1_72inch(sh); // высота рабочей зоны
    // The page box is the drawing area plus a margin on each side. For example, a 297 mm width
    // gives 841 + 2 × 28 = 897 pt.
    int pw = contentWidth + 2 * (margin); // общая ширина страницы
    int ph = contentHeight + 2 * (margin); // общая высота страницы

    pdPage = new PDPage(new PDRectangle(pw, ph));
    pdf.addPage(pdPage);
    // getTilingPatternColor returns null when the page has no resources, so the resources are
    // created before any hatch fill is requested.
    pdPage.setResources(new PDResources()); // для создания штриховок нам нужна страница назначения паттерна, поэтому приходится создавать ресурсы для страницы.
    // Opening the stream here is what makes every later draw call land on this page. The caller
    // must close it before the next addPage.
    contentStream = new PDPageContentStream(pdf, pdPage);

    SchemePage backPage = schemePage == null ? null : schemePage.backPageId >= 0 ?
            scheme.getPageById(schemePage.backPageId, true) : null;

    // Background precedence: the scheme color when there is no page, the back page's color when
    // there is a back page, and the page's own color otherwise.
    Color BkColor = schemePage == null ? scheme.BkColor : backPage == null ? schemePage.BkColor : backPage.BkColor; // цвет массива

    // Null and pure white are not painted. Any other color fills a rectangle of the drawing-area
    // size that starts at the page's lower-left corner, before any shape is drawn, so it lies
    // underneath everything.
    if (BkColor != null && !BkColor.equals(Color.WHITE)) {
      contentStream.setNonStrokingColor(BkColor);
      contentStream.addRect(0, 0, contentWidth, contentHeight);
      contentStream.fill();

    }
  }

  //-----------------------------------------------------------------
  public void saveToStream(final ConnectionManager dbMgr, final OutputStream out) throws Exception {
    // Status texts go to stateHost only when setStateHost has been called.
    putStateCaption("Выполняется экспорт схемы");
    putStateText("Статус: осуществляется подготовка к экспорту в PDF-файл");
    // Parsing and sorting fill SortLayers and SortShapes, which every later step iterates.
    scheme.parse(dbMgr, true);
    scheme.sortObjects();
    // A scheme without layers returns here, before anything is written to out.
    if (scheme.SortLayers.isEmpty())
      return;

    // Вычисляем габариты для размещения чертежа на листе.
    scheme.calcSchemeBounds();

    // добавляем слои схемы в pdf файл.
    writeLayers();

    // These bounds come from calcSchemeBounds, so they must be read after it. They seed the pages
    // that have no active layout.
    schemeLeft = scheme.getSchemeLeft();
    schemeBottom = scheme.getSchemeTop() + scheme.getSchemeHeight();

    // Определяем максимальный размер прогресс-бара процесса генерирования.
    putStateProgressMax(scheme.SortShapes.size());

    // Записываем фигуры.
    putStateText("Статус: экспортируются фигуры");
    // Without pages, one sheet is made for the whole scheme, and writeShapes(null) draws every
    // exportable layer regardless of page.
    if (scheme.Pages.empty()) {
      addPage(null);
      writeShapes(null);
      contentStream.close();
    } else {
      // Pages are emitted in ascending getOrder: for each order value the first matching page is
      // drawn and the inner loop stops. Pages whose order lies outside 0..size-1 are never
      // reached.
      int size = scheme.Pages.size();
      for (int idx = 0; idx < size; idx++) {
        for (final SchemePage page : scheme.Pages) {
          // A back page is exported on its own only when it is the scheme's sole page. Otherwise
          // it appears only underneath the pages that reference it.
          if (idx == page.getOrder() && !(page.isBackPage && scheme.Pages.size() > 1)) {
            this.page = page;
            addPage(page);
            // The back page's shapes are drawn first, so the page's own shapes end up on top of
            // them.
            if (page.backPageId >= 0) {
              SchemePage backPage = scheme.getPageById(page.backPageId, true);
              if (backPage != null) {
                backPageShapes = true;
                writeShapes(backPage);
                backPageShapes = false;
                // Once the back page is drawn, the page's ranges are widened and the origin is
                // multiplied by the current scale. The scale then drops to pageScale alone.
                refreshPageOnBack(page); // масштабируем страницу, потому что на задней странице нет масштабирования
                schemeScale = pageScale; // для корректной работы фунции fy
                // When the size limit shrank the page, the origin is divided by the same factor.
                // For example, pageScale 0.5 doubles originX and originY.
                if (!SchemeUtils.isEqual(schemeScale, 1.0)) {
                  originX /= pageScale; // обновляем центр координат системы после нормализации страницы
                  originY /= pageScale;
                }
              }
            }
            writeShapes(page);
            // The page stream is finished before the next addPage opens a new one.
            contentStream.close();
            break;
          }
        }
      }
    }

    // Сохраняем результат в поток.
    pdf.save(out);
    // The document is closed after saving, so this writer cannot export again.
    pdf.close();

    // Progress is set to the full count at the end, even if some shapes were skipped.
    putStateProgressPosition(scheme.SortShapes.size());
    putStateText("Статус: PDF-файл сформирован");
  }
  
  //-----------------------------------------------------------------
  // Функция установки типа отображения линии.
  //-----------------------------------------------------------------
  private void writePenPattern(int pPattern) throws Exception {
    // Maps a pen code to a dash array. Codes 0 and 5 and every unlisted code fall to the solid
    // default, and callers return early for 5 before this is reached. For example, code 3 sets {4,
    // 2, 1, 2}, whose period is 9 pt.
    switch (pPattern) {
      case 1:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DASH, 0.0f); break;
      case 2:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DOT, 0.0f); break;
      case 3:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DASH_DOT, 0.0f); break;
      case 4:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DASH_DOT2, 0.0f); break;
      case 6:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DASH2_DOT, 0.0f); break;
      case 7:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_SDASH, 0.0f); break;
      case 8:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_SDASH2, 0.0f); break;
      case 9:  contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_HYPHEN, 0.0f); break;
      case 10: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDOT, 0.0f); break;
      case 11: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH_DOT, 0.0f); break;
      case 12: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH_DOT2, 0.0f); break;
      case 13: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH2_DOT, 0.0f); break;
      case 14: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_DASH, 0.0f); break;
      case 15: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_DASH2, 0.0f); break;
      case 16: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_BDASH, 0.0f); break;
      case 17: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DOT_DOT, 0.0f); break;
      case 18: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_DOT, 0.0f); break;
      case 19: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LDASH_DOT2, 0.0f); break;
      case 20: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_BDASH_DOT, 0.0f); break;
      case 21: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_BDASH_DASH, 0.0f); break;
      case 22: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_BLDASH_DASH2, 0.0f); break;
      case 23: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_LINE_DASH, 0.0f); break;
      case 24: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH3_DOT3, 0.0f); break;
      case 25: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH3_DOT2, 0.0f); break;
      case 26: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_DASSH_DOT2, 0.0f); break;
      case 27: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_BLDASH_DOTTED, 0.0f); break;
      case 28: contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SDASH_DASH2, 0.0f); break;
      
      default:
        contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SOLID, 0.0f); // В других случаях рисуем сплошную линию.
        break;
    }
  }
  
  //-----------------------------------------------------------------
  // Функции записи основных примитивов SVG
  //-----------------------------------------------------------------
  private void writeCurveSections(final double[] pts, final int[] counts) throws Exception {
    // Draws only the sections that can be split into cubic Béziers. A section passes when its
    // vertex count is 1, 4, 7, 10 and so on; a count of 1 passes the test, but writeCurvePoints
    // emits nothing for it. Sections that fail are skipped, yet counter still advances past them,
    // so the following sections keep their positions.
    final int pCount = (pts != null) ? pts.length / 2 : 0;
    if (pCount < 2) return;
    // With null or single-entry counts, the whole array is one section and counts[0] is ignored.
    final int sectCount = (counts != null) ? counts.length : 1;
    int vCount = pCount, counter = 0;
    for (int i = 0; i < sectCount; i++) {
      if (sectCount > 1)
        vCount = (counter + counts[i] <= pCount) ? counts[i] : (pCount - counter); 
      if (vCount > 0 && (vCount - 4) % 3 == 0) { // Если вершины распределяются строго по кривой Безье.
        writeCurvePoints(pts, counter, vCount); // Записываем кривую.
        contentStream.closePath(); // Замыкаем фигуру.
      }
      counter += vCount;
    }
  }
  
  //-----------------------------------------------------------------
  private void writeSections(final double[] pts, final int[] counts) throws Exception {
    // Like writeCurveSections, but every section becomes a closed straight-edged subpath. For
    // example, counts {4, 3} over 7 points give subpaths over points 0–3 and 4–6. Because the
    // caller fills even-odd, an inner section cuts a hole in the outer one.
    final int pCount = (pts != null) ? pts.length / 2 : 0;
    if (pCount < 2) return;
    final int sectCount = (counts != null) ? counts.length : 1;
    int vCount = pCount, counter = 0;
    for (int i = 0; i < sectCount; i++) {
      if (sectCount > 1)
        vCount = (counter + counts[i] <= pCount) ? counts[i] : (pCount - counter);
      writePoints(pts, counter, vCount); // Записываем полилинию.
      contentStream.closePath(); // Замыкаем фигуру.
      counter += vCount;
    }
  }

  //-----------------------------------------------------------------
  // Функция записи полилинии в PDF.
  //-----------------------------------------------------------------
  private void writePoints(double[] pts, int index, int count) throws Exception {
    // index and count are in points, not array entries, so point i sits at array positions 2 ×
    // (index + i) and 2 × (index + i) + 1.
    for (int i = 0; i < count; i++) {
      final int idx = 2 * (index + i);
      if (i == 0) contentStream.moveTo((float) fx(pts[idx]), (float) fy(pts[idx + 1])); // Из начальной точке делается moveTo, чтобы перо встало в эту точку. 
      else
        contentStream.lineTo((float) fx(pts[idx]), (float) fy(pts[idx + 1])); // lineTo рисует линии.
    }
  }
  
  //-----------------------------------------------------------------
  // Функция записи кривых, заданных списком вершин.
  //-----------------------------------------------------------------
  private void writeCurvePoints(double[] pts, int index, int count) throws Exception {
    // Each segment consumes three new points and shares its start with the previous segment's end.
    // For example, a count of 7 gives ns = 2: points 0–3, then points 3–6. Painting and closing
    // are left to the caller.
    final int ns = (count - 1) / 3;
    // Проходимся по списку вершин и выстраиваем по ним кривую Безье
    for (int i = 0; i < ns; i++) {
      final int i0 = 2 * (index + i * 3), i1 = i0 + 2, i2 = i1 + 2, i3 = i2 + 2;
      if (i == 0) contentStream.moveTo((float) fx(pts[i0]), (float) fy(pts[i0 + 1])); // Из начальной точке делается moveTo, чтобы перо встало в эту точку.
      contentStream.curveTo((float) fx(pts[i1]), (float) fy(pts[i1 + 1]), (float) fx(pts[i2]), (float) fy(pts[i2 + 1]), (float) fx(pts[i3]), (float) fy(pts[i3 + 1])); // Вызов функции с формированием точек для кривой Безье.
    }
  }

  /**
   * Creates one optional content group per exportable layer, named by the layer caption and
   * switched on or off by the layer's Visible flag. writeShape later tags drawing with these
   * groups, so this must run before any page is drawn.
   */
  private void writeLayers() {
    final PDDocumentCatalog catalog = pdf.getDocumentCatalog();

    PDOptionalContentProperties ocprops = catalog.getOCProperties();
    // The catalog gets its optional content properties on first use, and later layers are added to
    // the same object.
    if (ocprops == null) {
      ocprops = new PDOptionalContentProperties();
      catalog.setOCProperties(ocprops);
    }

    int cnt = scheme.SortLayers.size();
    for (int i = 0; i < cnt; i++) {
      final SchemeObject o = scheme.SortLayers.get(i);
      // Entries of SortLayers are assumed to carry a PhxLayer as their graphic; the cast fails
      // otherwise.
      final PhxLayer layer = (PhxLayer) (o.BG);
      if (layer.Exportable) {
        String LayerName = layer.StringProps.Caption;
        PDOptionalContentGroup pdfLayer = new PDOptionalContentGroup(LayerName);
        ocprops.addGroup(pdfLayer);
        ocprops.setGroupEnabled(LayerName, layer.Visible);

        layers.put(layer, pdfLayer);
      }
    }
  }

  //-----------------------------------------------------------------
  // Функция отрисовки объектов.
  //-----------------------------------------------------------------
  private void writeShapes(final SchemePage schemePage) throws Exception {
    // Iterates all sorted shapes on every call and filters them by page. A shape is drawn only if
    // its layer still exists, is exportable and, when a page is given, belongs to that page
    // through PageId matching getNormalizeId.
    putStateText(String.format("Статус: экспортируется страница '%s'", schemePage == null ? "Страница 1" : schemePage.getCaption()));
    int shapesCount = scheme.SortShapes.size();
    for (int i = 0; i < shapesCount; i++) {
      SchemeObject o = scheme.SortShapes.get(i);
      if (isValidObject(i, o)) {
        BaseGraphic bg = o.BG;
        // проверим, принадлежит ли еще слой нашей схеме. Возможно, tmpLayer устарел.
        final SchemeObject layerObj = scheme.layerById(bg.LayerID);
        if (layerObj != null && layerObj.BG instanceof PhxLayer) {
          // engine.tmpLayer acts as a one-entry cache. It is reloaded only when the layer id
          // changes, so consecutive shapes on one layer reuse it.
          if ((engine.tmpLayer == null) || (engine.tmpLayer.ID != bg.LayerID)) {
            engine.setTmpLayer(bg.LayerID); // иначе поставим изначальный слой на текущий
          }

          if (engine.tmpLayer != null && engine.tmpLayer.Exportable && (schemePage == null || schemePage.getNormalizeId() == engine.tmpLayer.PageId)) {
            writeShape(bg);
            // Progress reports the index in SortShapes, not the number of shapes drawn so far.
            putStateProgressPosition(i);
          }
        }
      }
    }
  }

  /**
   * Called only after saveToStream has found the back page. It widens the page's sheet range to
   * cover the back page, switches the flip reference to the page height, and multiplies the origin
   * by the scale still in effect. saveToStream then replaces that scale with pageScale.
   */
  private void refreshPageOnBack(SchemePage page) {
    // проверим, есть ли подложка и разместим ее
    SchemePage backPage = scheme.getPageById(page.backPageId, true);
    if (!page.noShapes()) {
      page.i1x = Math.min(page.i1x, backPage.i1x);
      page.i1y = Math.min(page.i1y, backPage.i1y);
      page.i2x = Math.max(page.i2x, backPage.i2x);
      page.i2y = Math.max(page.i2y, backPage.i2y);
    }

    { // обновление границ схемы
      schemeBottom = page.getPageHeight();
    }
    originX *= schemeScale;
    originY *= schemeScale;
  }

  /**
   * Null or unparsed entries are logged with their index or id and the scheme id, then skipped
   * without aborting the export.
   */
  private boolean isValidObject(int index, final SchemeObject obj) {
    if (obj == null) {
      Core.logger.info("PdfWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).", index, scheme.getSchemeId());
      return false;
    }
    if (obj.BG == null) {
      Core.logger.info("PdfWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).", obj.getID(), scheme.getSchemeId());
      return false;
    }
    return true;
  }

  //-----------------------------------------------------------------
  // Функция рисования отдельной фигуры. При необходимости выстраивает дочерние объекты в случае группы.
  //-----------------------------------------------------------------
  private void writeShape(final BaseGraphic bg) throws Exception {
    // если объект скрыт, то рисовать нельзя
    if (bg.Hidden)
      return;

    // Child shapes concatenate their transforms onto the shared GTM and add their angles to
    // tmpAngle. These saved copies, restored in the finally block, keep one shape's transform from
    // leaking into its siblings.
    final AffineTransform OldGTM = new AffineTransform();
    OldGTM.setTransform(engine.GTM);
    final double oldAngle = engine.tmpAngle;
    final double oldScaleX = bg.TransProps != null ? bg.TransProps.ScaleX : 1;
    final double oldScaleY = bg.TransProps != null ? bg.TransProps.ScaleY : 1;
    // tmpAngle accumulates rotation in degrees down the parent chain. writeImage and
    // writeParagraph use it for rotation, because their output does not pass through GTM.
    if (bg.TransProps != null && bg.TransProps.Angle != 0) {
      engine.tmpAngle += bg.TransProps.Angle;
    }
    
    // For non-text children directly under a top-level parent, or under a parent whose own parent
    // has type code 207, the parent's scale on each fixed axis is divided out of the child's own
    // scale. This happens only when the angle is close to a multiple of 90°.
    if (bg.ParentGB != null && bg.TransProps != null && !SchemeObjectsTypes.ObjTypeIsText(bg.shapeType())) { // если это не из текстовых примитивов, то убираем масштабы, установленные родительскому объекту

      boolean inInsert = (bg.ParentGB.ParentGB != null) && bg.ParentGB.ParentGB.shapeType() == 207;

      if (inInsert || bg.ParentGB.ParentGB == null) { // иначе масштаб применился бы второй раз
        double parentScaleX = 1.0, parentScaleY = 1.0;
        double angleDeg = bg.TransProps.Angle;
        // Allows 0.5° of slack. For example, 89.7 rounds to 1 × 90 and differs by 0.3, so it
        // passes. 45 rounds to 90 (Math.round(0.5) = 1) and differs by 45, so it fails and the
        // scales stay untouched.
        if (Math.abs(angleDeg - 90.0 * Math.round(angleDeg / 90.0)) <= 0.5) { // выполняем проверку на 90 градусное кратное угла
          
          BaseGraphic parent = inInsert ? bg.ParentGB.ParentGB : bg.ParentGB;
          
          // A quarter turn swaps the axes, so the parent's X scale is removed from the child's Y
          // and the parent's Y from the child's X. For example, 90 rounds to 180 and differs by
          // 90, which counts as vertical; 180 differs by 0, which does not.
          boolean vert = (Math.abs(angleDeg - 180.0 * Math.round(angleDeg / 180.0)) > 0.5); // ищем кратное 180 градусам
          if (!vert) {
            if (bg.FixScaleX && parent.TransProps != null) {
              parentScaleX = parent.TransProps.ScaleX;
            }
            if (bg.FixScaleY && parent.TransProps != null) {
              parentScaleY = parent.TransProps.ScaleY;
            }
          } else {
            if (bg.FixScaleX && parent.TransProps != null) {
              parentScaleY = parent.TransProps.ScaleX;
            }
            if (bg.FixScaleY && parent.TransProps != null) {
              parentScaleX = parent.TransProps.ScaleY;
            }
          }
          
          // This changes the shape's TransProps in place, and the finally block restores them.
          bg.TransProps.ScaleX /= parentScaleX;
          bg.TransProps.ScaleY /= parentScaleY;
        }
      }
    }
    
    try {
      // When neither the shape nor the current insert leads to a layer, nothing is drawn. The
      // finally block still restores the transform state.
      SchemeObject layerObj = scheme.layerById(bg.LayerID); // попытаемся найти слой, на котором находится текущий примитив.
      if (layerObj == null && curInsert != null) { // по id слоя не нашли номер слоя
        layerObj = scheme.layerById(curInsert.LayerID); // возможно, слой был у вставки
      }
      
      if (layerObj == null)
        return;
      

      // рисуем объект с учетом слоя
      final PhxLayer layer = (PhxLayer) layerObj.BG;

      // All drawing until endMarkedContent is tagged with this layer's group, which lets PDF
      // viewers hide the layer. The map has no group for a layer that writeLayers skipped.
      PDOptionalContentGroup pdfLayer = layers.get(layer);
      contentStream.beginMarkedContent(COSName.OC, pdfLayer);
  
      boolean isInscribeAttrRef = bg instanceof AttributeRef && ((AttributeRef)bg).Inscribe;
      boolean isInscribeEm  = bg instanceof EmbeddedText  && ((EmbeddedText)bg).Inscribe;
      // Every other shape appends its own transform, so nested children compose parent and child
      // transforms in nesting order.
      if (bg.ParentGB != null && (isInscribeEm || isInscribeAttrRef))
      {
        // для вписанного текста не нужно добавлять матрицу трансформации предка, иначе она применится дважды
      } else
        engine.GTM.concatenate(SchemeEngine.GenTransform(bg)); // получим матрицу трансформаций для текущей фигуры.
      
      // Attribute is a Paragraph, and Paragraph and Image are Rectangles (they are passed to
      // writeParagraph and writeRectangle), so these subtypes must stay ahead of their base types
      // in this chain. Shapes of unlisted types produce no output.
      if (bg instanceof PhxGraphicInsert) writeInsert((PhxGraphicInsert) bg);
      else if (bg instanceof GraphicBlock) writeBlock((GraphicBlock) bg);
      else if (bg instanceof Polygon) writePolygon((Polygon) bg);
      else if (bg instanceof Region) writeRegion((Region) bg);
      else if (bg instanceof Spline) writeSpline((Spline) bg);
      else if (bg instanceof Polyline) writePolyline((Polyline) bg);
      else if (bg instanceof Pie) writePie((Pie) bg);
      else if (bg instanceof Ellipse) writeEllipse((Ellipse) bg);
      else if (bg instanceof Attribute) writeAttribute((Attribute) bg);
      else if (bg instanceof Paragraph) writeParagraph((Paragraph) bg);
      else if (bg instanceof Image) writeImage((Image) bg);
      else if (bg instanceof Rectangle) writeRectangle((Rectangle) bg);
      
      // Embedded text is drawn inside the same marked content and with this shape's transform
      // already applied.
      if (bg.emText()) { // если фигура имеет связанный текст, то и его рисуем
        writeShape(bg.EmbeddedText);
      }
      contentStream.endMarkedContent();
    } finally {
      // Runs even when drawing throws, so the shared GTM, angle and temporarily divided scales
      // never stay modified.
      engine.GTM.setTransform(OldGTM); // Возврат старой трансформационной матрицы.
      engine.tmpAngle = oldAngle;
      if (bg.TransProps != null) {
        bg.TransProps.ScaleX = oldScaleX;
        bg.TransProps.ScaleY = oldScaleY;
      }
    }
  }
  
  //-----------------------------------------------------------------
  // Функция записи полилинии.
  //-----------------------------------------------------------------
  private void writePolyline(Polyline bg) throws Exception {
    // At least two points, that is four coordinates, are required.
    if (bg.Points == null || bg.Points.length < 4) return;
    final double[] transformedPoints = engine.MulPoints(bg.Points);
    // Inside inserts a pen of -1 becomes solid.
    int penPattern = (insertMode && bg.PenPattern == -1) ? 0 : bg.PenPattern;
    // Outside inserts, a positive primitive id from the engine forces a solid pen as well.
    boolean isSpecialPrimitive = (!insertMode && engine.getActualPrimID(penPattern, bg.PrimID) > 0);
    penPattern = (isSpecialPrimitive) ? 0 : penPattern;
    // The segmented path is taken only for a solid pen with segment counts. Segments then
    // alternate, even indexes as straight runs and odd indexes as Bézier runs, and are read from
    // PointsWithJump. For example, counts {3, 4, 2} give a polyline over points 0–2, a Bézier over
    // points 3–6 and a polyline over points 7–8, at array offsets 0, 6 and 14.
    if ((bg.PointsCounts != null) && (bg.PointsCounts.length > 0) && (penPattern == 0)) {
      writeArrow(bg, transformedPoints, penPattern); // Рисуем стрелки, если заданы.
      final double[] allPoints = bg.PointsWithJump;
      int segmentOffset = 0;
      for (int i = 0; i < bg.PointsCounts.length; i++) {
        final int segmentPointCount = bg.PointsCounts[i];
        if (segmentPointCount == 0) continue; // Пропускаем пустые сегменты
        final double[] segmentPoints = new double[segmentPointCount * 2];
        System.arraycopy(allPoints, segmentOffset, segmentPoints, 0, segmentPointCount * 2);
        if (i % 2 != 0) { // Сегменты с нечётным индексом - криволинейные (Безье)
          // Bézier runs are stroked with the color, width and dash left in the graphics state by
          // the preceding straight run.
          writeCurvePoints(segmentPoints, 0, segmentPointCount); // Рисуем кривую Безье
          contentStream.stroke();
        } else {
          writeAsPolyline(bg, segmentPoints, 0, segmentPointCount, penPattern); // Остальные сегменты рисуем ломаной
        }
        segmentOffset += segmentPointCount * 2; // Смещение для следующего сегмента
      }
    } else {
      // PointsWithJump takes priority whenever it exists. The transformed points are used only as
      // a fallback.
      final double[] pointsToRender = (bg.PointsWithJump != null) ? bg.PointsWithJump : transformedPoints; // Если PointsWithJump пусто, используем исходные точки
      final int renderPointCount = pointsToRender.length / 2;
      // Рисуем стрелки, если заданы
      writeArrow(bg, pointsToRender.clone(), penPattern);
      writeAsPolyline(bg, pointsToRender, 0, renderPointCount, penPattern);
    }
  }
  
  /**
   * Only shapes of type code 210 get arrows here, and only ends with a nonzero arrow type and
   * precomputed arrow points. Each head is drawn with the outline width and color of the shape,
   * after its end point in pts has been replaced by the trimmed one.
   */
  private void writeArrow(final BaseShape bg, final double[] pts, int pPattern) throws Exception {
    if (pPattern == 5) return;
    Color pColor = engine.getActualPColor(bg.pColor); // Цвет контура.
    double lWidth = engine.getActualLWidth(bg.lWidth); // Ширина контура.
  
    if (bg.shapeType() == 210) {
      Polyline poly = (Polyline)bg;
      if (poly.StartVisArrowType != 0 && poly.StartArrowPoints != null) { // Начальная стрелка
        contentStream.setLineWidth((float) fs(lWidth)); // Устанавливаем толщину линии.
        final double[] arrowPts = engine.MulPoints(poly.StartArrowPoints);
        final BaseGraphic.RealPoint np = poly.trimSegmentByArrow(pts, 1, 0, true); // Обрезаем первый сегмент.
        pts[0] = np.X; pts[1] = np.Y;
        paintArrow(poly.StartVisArrowType, poly.StartVisArrowSize, arrowPts, pColor);
      }
      if (poly.EndVisArrowType != 0 && poly.EndArrowPoints != null) { // Конечная стрелка
        contentStream.setLineWidth((float) fs(lWidth)); // Устанавливаем толщину линии.
        final double[] arrowPts = engine.MulPoints(poly.EndArrowPoints);
        // The last segment is found from poly.Points, so pts must hold at least that many points.
        // For example, 5 points trim the segment between points 3 and 4 and rewrite pts[8] and
        // pts[9].
        final int len = poly.Points.length / 2;
        final BaseGraphic.RealPoint np = poly.trimSegmentByArrow(pts, len - 2, len - 1, false); // Обрезаем последний сегмент.
        pts[len * 2 - 2] = np.X; pts[len * 2 - 1] = np.Y;
        paintArrow(poly.EndVisArrowType, poly.EndVisArrowSize, arrowPts, pColor);
      }
    }
  }
  
  //-----------------------------------------------------------------
  // Функция рисования полилинии для BaseShape.
  //-----------------------------------------------------------------
  private void writeAsPolyline(BaseShape bg, final double[] pts, int index, int count, int pPattern) throws Exception {
    // A pen code of 5 means nothing is stroked.
    if (pPattern == 5) return; // Если установлен тип невидимого пера, выходим.

    // Border alpha is (256 − value) / 255. For example, 128 gives about 0.502. The graphics state
    // is saved so that the restore at the end removes the alpha again.
    if (bg.TransparentBorder != 0) {
      PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
      if (bg.TransparentBorder != 0)
        graphicsState.setStrokingAlphaConstant((float) ((256.0 - bg.TransparentBorder) / 255.0));

      contentStream.saveGraphicsState();
      contentStream.setGraphicsStateParameters(graphicsState);
    }

    Color pColor = engine.getActualPColor(bg.pColor); // Цвет контура.
    double lWidth = engine.getActualLWidth(bg.lWidth); // Ширина контура.
    
    contentStream.setStrokingColor(pColor);
    contentStream.setLineWidth((float) fs(lWidth));
    // Line join 2 is the PDF bevel join. The cap style comes from the shape unchanged.
    contentStream.setLineJoinStyle(2);
    contentStream.setLineCapStyle(bg.LineCap);
    writePenPattern(pPattern); // Устанавливаем тип отображения линии.
    writePoints(pts, index, count); // Записываем полилинию.
    contentStream.stroke(); // Обводим полилинию.

    if (bg.TransparentBorder != 0)
      contentStream.restoreGraphicsState();
  }
  
  //-----------------------------------------------------------------
  // Функция рисования стрелок.
  //-----------------------------------------------------------------
  private void paintArrow(int arrowType, double size, final double[] pts, Color color) throws Exception {
    // Heads are always solid, whatever the line's dash. writeAsPolyline sets the dash again after
    // the arrows are drawn.
    contentStream.setLineDashPattern(PdfPenPattern.PEN_PATTERN_SOLID, 0.0f);
    // Types 0 and 1 use the default outlined triangle and ignore size. Every other type needs a
    // positive size, and unknown types draw nothing. Each painter reads a fixed number of points
    // from pts: 2 for bars, 3 for triangles, 4 for squares and diamonds, and up to 6 for the
    // double and circle variants.
    if (arrowType == 0 || arrowType == 1) paintArrowDef(pts);  // Наконечник по умолчанию.
    else {
      if (size <= 1e-12) return; // Если размер не задан, выходим, не рисуя стрелку.
      switch (arrowType) {
        case 2:
        case 5:
        case 6: paintArrowOpened(pts); break;
        case 3: paintArrowClosed(pts, color, true); break;
        case 4: paintArrowClosed(pts, color, false); break;
        case 7: paintArrowCircle(size, pts, color, true); break;
        case 8: paintArrowCircle(size, pts, color, false); break;
        case 9: paintArrowCut(pts); break;
        case 10: paintArrowSquare(pts, color, true); break;
        case 11: paintArrowSquare(pts, color, false); break;
        case 12: paintArrowTriangle(pts, color, true); break;
        case 13: paintArrowTriangle(pts, color, false); break;
        case 14: paintArrowOpenedExtra(pts, color, true); break;
        case 15: paintArrowOpenedExtra(pts, color, false); break;
        case 16: paintArrowTriangle2Opened(pts); break;
        case 17: paintArrowTriangle2(pts, color, true); break;
        case 18: paintArrowTriangle2(pts, color, false); break;
        case 19: paintArrowBar(pts); break;
        case 20: paintArrowFork(pts); break;
        case 21: paintArrowDiamond(pts, color, true); break;
        case 22: paintArrowDiamond(pts, color, false); break;
        case 23: paintArrowDiamondCircle(size, pts, color, true); break;
        case 24: paintArrowDiamondCircle(size, pts, color, false); break;
        case 25: paintArrowDoubleBar(pts); break;
        case 26: paintArrowCircleBar(size, pts, color); break;
        case 27: paintArrowCircleFork(size, pts, color); break;
        case 28: paintArrowBarFrok(pts); break;
        case 29: paintArrowDoubleTriangle2Opened(pts); break;
        case 30: paintArrowDoubleTriangle2(pts, color, true); break;
        case 31: paintArrowDoubleTriangle2(pts, color, false); break;
        case 32: paintArrowSemiCircle(pts); break;
        default: break;
      }
    }
  }
  
  //-----------------------------------------------------------------
  // Функция рисования стрелок различного типа.
  //-----------------------------------------------------------------
  private void paintArrowDef(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.stroke();
  }
  
  /**
   * Open head: two strokes meeting at the middle point, without closing back to the first.
   */
  private void paintArrowOpened(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.stroke();
  }
  
  /**
   * Filled variants set the fill color, then paint the closed triangle with zero line width.
   * Outline variants only stroke with the current stroke color.
   */
  private void paintArrowClosed(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      // A zero line width means the thinnest line the output device can draw. It stays in effect
      // until the next setLineWidth.
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }

  /**
   * Diamond: four points closed back to the first.
   */
  private void paintArrowDiamond(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }
  
  /**
   * k ≈ 0.5523 is the standard control-point factor that makes four cubic arcs approximate a
   * circle. The centre is pts[0], pts[1] and the radius is half the size: size 4 mm at scale 1
   * gives r = 2 mm ≈ 5.67 pt.
   */
  private void paintArrowCircle(double size, final double[] pts, Color color, boolean full) throws Exception {
    final float k = 0.5522848f;
    final float cx = (float)fx(pts[0]), cy = (float)fy(pts[1]), r = (float) fs(size / 2.0);
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo(cx - r, cy);
    contentStream.curveTo(cx - r, cy + k * r, cx-k*r, cy+r, cx, cy+r);
    contentStream.curveTo(cx + k*r, cy+r, cx + r, cy+k*r, cx + r, cy);
    contentStream.curveTo(cx + r, cy-k*r, cx+k*r, cy-r, cx, cy-r);
    contentStream.curveTo(cx-k*r, cy-r, cx-r, cy-k*r, cx-r, cy);
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }

  /**
   * Two separate bars from points 0–1 and 2–3, then an outlined circle centred on the fifth point.
   */
  private void paintArrowCircleBar(double size, final double[] pts, Color color) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.stroke();

    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.stroke();
    final float k = 0.5522848f;
    final float cx = (float)fx(pts[8]), cy = (float)fy(pts[9]), r = (float) fs(size / 2.0);
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo(cx - r, cy);
    contentStream.curveTo(cx - r, cy + k * r, cx-k*r, cy+r, cx, cy+r);
    contentStream.curveTo(cx + k*r, cy+r, cx + r, cy+k*r, cx + r, cy);
    contentStream.curveTo(cx + r, cy-k*r, cx+k*r, cy-r, cx, cy-r);
    contentStream.curveTo(cx-k*r, cy-r, cx-r, cy-k*r, cx-r, cy);
    contentStream.stroke();
  }

  /**
   * Four points, that is 8 coordinates, are the minimum for one Bézier segment. Any 3k + 1 points
   * draw k arcs.
   */
  private void paintArrowSemiCircle(final double[] pts) throws Exception {
    if (pts == null || pts.length < 8) // 1 кривая Безье обязательна
      return;
    writeCurvePoints(pts, 0, pts.length / 2);
    contentStream.stroke();
  }
  
  /**
   * A two-stroke fork through points 0–2, a bar from point 3 to point 4, and an outlined circle
   * centred on the sixth point.
   */
  private void paintArrowCircleFork(double size, final double[] pts, Color color) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    
    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));
    
    contentStream.stroke();

    final float k = 0.5522848f;
    final float cx = (float)fx(pts[10]), cy = (float)fy(pts[11]), r = (float) fs(size / 2.0);
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo(cx - r, cy);
    contentStream.curveTo(cx - r, cy + k * r, cx-k*r, cy+r, cx, cy+r);
    contentStream.curveTo(cx + k*r, cy+r, cx + r, cy+k*r, cx + r, cy);
    contentStream.curveTo(cx + r, cy-k*r, cx+k*r, cy-r, cx, cy-r);
    contentStream.curveTo(cx-k*r, cy-r, cx-r, cy-k*r, cx-r, cy);
    contentStream.stroke();
  }

  /**
   * The diamond outline uses points 1–4 and is always only stroked. The circle centred on point 0
   * is filled or stroked depending on full.
   */
  private void paintArrowDiamondCircle(double size, final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.stroke();
    
    final float k = 0.5522848f;
    final float cx = (float)fx(pts[0]), cy = (float)fy(pts[1]), r = (float) fs(size / 2.0);
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo(cx - r, cy);
    contentStream.curveTo(cx - r, cy + k * r, cx-k*r, cy+r, cx, cy+r);
    contentStream.curveTo(cx + k*r, cy+r, cx + r, cy+k*r, cx + r, cy);
    contentStream.curveTo(cx + r, cy-k*r, cx+k*r, cy-r, cx, cy-r);
    contentStream.curveTo(cx-k*r, cy-r, cx-r, cy-k*r, cx-r, cy);
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }
  
  /**
   * A single stroke across the line end from point 0 to point 1.
   */
  private void paintArrowCut(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.stroke();
  }
  
  /**
   * Square head: four corners closed back to the first, then filled or outlined.
   */
  private void paintArrowSquare(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }
  
  /**
   * Four-point outline closed to the first point, handled like the square.
   */
  private void paintArrowTriangle(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }
  
  /**
   * Three-point triangle closed to the first point.
   */
  private void paintArrowTriangle2(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }

  /**
   * Two separate closed triangles over points 0–2 and 3–5, painted together in one operation.
   */
  private void paintArrowDoubleTriangle2(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));

    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));
    contentStream.lineTo((float)fx(pts[10]), (float)fy(pts[11]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));

    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }

  /**
   * Same three-point closed shape as paintArrowTriangle2, with filled and outlined variants.
   */
  private void paintArrowOpenedExtra(final double[] pts, Color color, boolean full) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[0]), (float)fy(pts[1]));
    if (full) {
      contentStream.setLineWidth(0);
      contentStream.fillAndStrokeEvenOdd();
    } else {
      contentStream.stroke();
    }
  }
  
  /**
   * Open two-stroke head through points 0–2.
   */
  private void paintArrowTriangle2Opened(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.stroke();
  }

  /**
   * Two open heads over points 0–2 and 3–5, stroked together.
   */
  private void paintArrowDoubleTriangle2Opened(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));

    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));
    contentStream.lineTo((float)fx(pts[10]), (float)fy(pts[11]));

    contentStream.stroke();
  }
  
  /**
   * One bar from point 0 to point 1.
   */
  private void paintArrowBar(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.stroke();
  }
  
  /**
   * Two parallel bars, from points 0–1 and 2–3.
   */
  private void paintArrowDoubleBar(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));

    contentStream.moveTo((float)fx(pts[4]), (float)fy(pts[5]));
    contentStream.lineTo((float)fx(pts[6]), (float)fy(pts[7]));

    contentStream.stroke();
  }
  
  /**
   * A two-stroke fork through points 0–2 plus a bar from point 3 to point 4.
   */
  private void paintArrowFork(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));

    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));
    
    contentStream.stroke();
  }
  
  /**
   * A bar from point 0 to point 1, then two strokes that both start at point 3 and go to points 2
   * and 4, forming a fork with its apex at point 3.
   */
  private void paintArrowBarFrok(final double[] pts) throws Exception {
    contentStream.moveTo((float)fx(pts[0]), (float)fy(pts[1]));
    contentStream.lineTo((float)fx(pts[2]), (float)fy(pts[3]));
    
    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[4]), (float)fy(pts[5]));

    contentStream.moveTo((float)fx(pts[6]), (float)fy(pts[7]));
    contentStream.lineTo((float)fx(pts[8]), (float)fy(pts[9]));

    contentStream.stroke();

  }

  //-----------------------------------------------------------------
  // Функции рисования произвольных контуров (сплайнов).
  //-----------------------------------------------------------------
  private void writeAsPolyline(BaseShape bg, final double[] pts, int index, int count) throws Exception {
    // Uses the shape's own pen code, without the insert-mode and special-primitive adjustments
    // that writePolyline applies. writePie relies on this overload.
    writeAsPolyline(bg, pts, index, count, bg.PenPattern);
  }
  
  //-----------------------------------------------------------------
  private void writeSpline(Spline bg) throws Exception {
    // Only vertex counts of 4, 7, 10 and so on form whole cubic Béziers. Anything else, including
    // 1 point, is skipped entirely.
    final int pCount = (bg.Points != null) ? bg.Points.length / 2 : 0;
    if (pCount < 2 || (pCount - 4) % 3 != 0) return; // Если <2 вершин или распределяется не строго по кривой Безье, не рисуем кривой.
    if (bg.PenPattern == 5) return; // Если установлен тип невидимого пера, выходим.

    if (bg.TransparentBorder != 0) {
      PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
      if (bg.TransparentBorder != 0)
        graphicsState.setStrokingAlphaConstant((float) ((256.0 - bg.TransparentBorder) / 255.0));
      contentStream.saveGraphicsState();
      contentStream.setGraphicsStateParameters(graphicsState);
    }

    // No line join or cap is set here, so those are inherited from whatever was drawn before.
    Color pColor = engine.getActualPColor(bg.pColor); // Цвет контура.
    double lWidth = engine.getActualLWidth(bg.lWidth); // Ширина контура.

    contentStream.setStrokingColor(pColor);
    contentStream.setLineWidth((float) fs(lWidth));
    writePenPattern(bg.PenPattern); // Устанавливаем тип отображения линии.
    
    final double[] pts = engine.MulPoints(bg.Points);
    writeCurvePoints(pts, 0, pCount); // Записываем кривую.
    contentStream.stroke(); // Обводим кривую.
    
    // Стрелки рисуем в последнюю очередь, поверх линии.
    if (bg.shapeType() == 212) {
      if (bg.StartVisArrowType != 0 && bg.StartArrowPoints != null) { // Начальная стрелка
        final double[] arrowPts = engine.MulPoints(bg.StartArrowPoints);
        paintArrow(bg.StartVisArrowType, bg.StartVisArrowSize, arrowPts, pColor);
      }
      if (bg.EndVisArrowType != 0 && bg.EndArrowPoints != null) { // Конечная стрелка
        final double[] arrowPts = engine.MulPoints(bg.EndArrowPoints);
        paintArrow(bg.EndVisArrowType, bg.EndVisArrowSize, arrowPts, pColor);
      }
    }

    if (bg.TransparentBorder != 0)
      contentStream.restoreGraphicsState();
  }
  
  //-----------------------------------------------------------------
  private void writePolygon(Polygon bg) throws Exception {
    // Polygons are straight-edged. Regions pass through the same writer but are drawn as Bézier
    // sections because of the instanceof check there.
    writeAsPolygon(bg, engine.MulPoints(bg.Points), bg.Counts);
  }

  //-----------------------------------------------------------------
  private void writeRegion(Region bg) throws Exception {
    writeAsPolygon(bg, engine.MulPoints(bg.Points), bg.Counts);
  }

  /**
   * Builds a new colored tiling pattern on every call and registers it in the current page's
   * resources, so every hatched fill adds its own pattern resource. The 16 × 16 pt cell is
   * repeated with a step of exactly 16, so tiles abut without gaps.
   */
  private PDColor getTilingPatternColor(int pattern, Color bColor, Color bkColor) {
    // A colored pattern carries its own colors. The returned PDColor pairs this pattern color
    // space with the resource name under which the tile is stored.
    PDPattern pattern1 = new PDPattern(null, PDDeviceRGB.INSTANCE);

    // pattern 1
    PDTilingPattern tilingPattern1 = new PDTilingPattern();
    tilingPattern1.setBBox(new PDRectangle(0, 0, PATTERN_SIZE, PATTERN_SIZE));
    tilingPattern1.setPaintType(PDTilingPattern.PAINT_COLORED);
    tilingPattern1.setTilingType(PDTilingPattern.TILING_CONSTANT_SPACING);
    tilingPattern1.setXStep(PATTERN_SIZE);
    tilingPattern1.setYStep(PATTERN_SIZE);
    // Without page resources there is nowhere to register the pattern. The caller then receives
    // null.
    if (pdPage.getResources() == null)
      return null;

    PDStream stream = tilingPattern1.getContentStream();
    if (stream == null)
      return null;

    COSName patternName1 = pdPage.getResources().add(tilingPattern1);

    // The cell is painted as a full background square, followed by one 1 × 1 square for every
    // marked pixel.
    try (final PDPatternContentStream cs1 = new PDPatternContentStream(tilingPattern1)) {
      // заливка фона ячейки
      cs1.setNonStrokingColor(bkColor);
      cs1.moveTo(0.0f, 0.0f);
      cs1.lineTo(0.0f, (float) PATTERN_SIZE);
      cs1.lineTo((float) PATTERN_SIZE, (float) PATTERN_SIZE);
      cs1.lineTo((float) PATTERN_SIZE, 0.0f);
      cs1.lineTo(0.0f, 0.0f);

      cs1.closePath();
      cs1.fill();
      cs1.setNonStrokingColor(bColor);
      String buffStr = getPatternStringById(pattern);

      if (buffStr != null) {
        int idx = 0;
        // The string index runs down each column before moving right, and rows are flipped into
        // PDF orientation. For example, index 17 is x = 1, y = 1 and becomes a square at (1, 14).
        for (int x = 0; x < PATTERN_SIZE; x++)
          for (int y = 0; y < PATTERN_SIZE; y++) {

            if (buffStr.charAt(idx) == 'X') {
              cs1.addRect(x, PATTERN_SIZE - 1 - y, 1.0f, 1.0f);
            }
            idx++;
          }
      }

      // All pixel squares are filled with the brush color in one operation. For an id without a
      // string, only the background is painted.
      cs1.fill();
    } catch (Throwable ex) {
      // Any failure while building the cell, including an IOException from the pattern stream, is
      // rethrown wrapped in InformException.
      throw InformException.wrap(ex);
    }
    return new PDColor(patternName1, pattern1);
  }

  /**
   * Radial gradient for codes 10019 and 10020, which differ only in which color sits at the
   * centre. Both circles share the centre of rect. The inner radius is one hundredth of the outer,
   * and the outer equals the full diagonal. For example, a 100 × 50 mm rect at scale 1 gives a
   * diagonal of 111.8 mm ≈ 316 pt, and an inner radius of 316 / 100 = 3 pt after integer division.
   */
  private PDShading getRadialShadingById(int pattern, Color bColor, Color bkColor, BaseGraphic.RealRect rect) throws Exception {
    Color color1 = pattern == 10019 ? bColor : bkColor;
    Color color2 = pattern == 10019 ? bkColor : bColor;

    COSDictionary fdict = new COSDictionary();
    // A type 2 function with N = 1 interpolates linearly from C0 at t = 0 to C1 at t = 1.
    fdict.setInt(COSName.FUNCTION_TYPE, 2);
    
    COSArray domain = new COSArray();
    domain.add(COSInteger.get(0));
    domain.add(COSInteger.get(1));
    
    COSArray c0 = new COSArray();
    // Channels are written as strings of 0..1 floats. For example, 128 / 255 gives "0.5019608".
    c0.add(COSFloat.get(String.valueOf(color1.getRed() / 255.0f)));
    c0.add(COSFloat.get(String.valueOf(color1.getGreen() / 255.0f)));
    c0.add(COSFloat.get(String.valueOf(color1.getBlue() / 255.0f)));
    
    COSArray c1 = new COSArray();
    c1.add(COSFloat.get(String.valueOf(color2.getRed() / 255.0f)));
    c1.add(COSFloat.get(String.valueOf(color2.getGreen() / 255.0f)));
    c1.add(COSFloat.get(String.valueOf(color2.getBlue() / 255.0f)));
  
    fdict.setItem(COSName.DOMAIN, domain);
    fdict.setItem(COSName.C0, c0);
    fdict.setItem(COSName.C1, c1);
    fdict.setInt(COSName.N, 1);
    
    PDFunctionType2 func = new PDFunctionType2(fdict);
  
    // Extend {true, false} paints color1 inside the inner circle and nothing beyond the outer one.
    // Because the outer radius is the whole diagonal, the corners of the rectangle sit near the
    // middle of the ramp.
    COSArray ext = new COSArray();
    ext.add(COSBoolean.getBoolean(true));
    ext.add(COSBoolean.getBoolean(false));
    
    PDShadingType3 radialShading = new PDShadingType3(new COSDictionary());
    radialShading.setColorSpace(PDDeviceRGB.INSTANCE);
    radialShading.setShadingType(3);
    int x = (int) fx((rect.Right + rect.Left) / 2);
    int y = (int) fy((rect.Top + rect.Bottom) / 2);
    int r = (int) fs(Math.sqrt((rect.Right - rect.Left) * (rect.Right - rect.Left) + (rect.Top - rect.Bottom) * (rect.Top - rect.Bottom)));

    COSArray coords2 = new COSArray();
    coords2.add(COSInteger.get(x));
    coords2.add(COSInteger.get(y));
    coords2.add(COSInteger.get(r / 100));
    coords2.add(COSInteger.get(x));
    coords2.add(COSInteger.get(y));
    coords2.add(COSInteger.get(r));
    radialShading.setCoords(coords2);
    radialShading.setFunction(func);
    radialShading.setExtend(ext);
    
    return radialShading;
  }

  /**
   * Linear gradient. Codes 10001, 10003, 10005 and 10008 start in the brush color, and the other
   * codes start in the background color. By default the axis runs from the top-left to the
   * bottom-right corner of rect. No Extend is set, so nothing is painted beyond the ends of the
   * axis.
   */
  private PDShading getAxialShadingById(int pattern, Color bColor, Color bkColor, BaseGraphic.RealRect rect) throws Exception {
    Color color1 = (pattern == 10001 || pattern == 10003 || pattern == 10005 || pattern == 10008) ? bColor : bkColor;
    Color color2 = (pattern == 10001 || pattern == 10003 || pattern == 10005 || pattern == 10008) ? bkColor : bColor;

    int x1  = (int) fx(rect.Left);
    // Because of the flip in fy, Top maps to the larger PDF y, so this default axis runs downward
    // on the page.
    int y1  = (int) fy(rect.Top);
    int x2  = (int) fx(rect.Right);
    int y2  = (int) fy(rect.Bottom);
    // переупаковка координат для их правильного вывода
    switch (pattern) {
      // Codes 10001, 10002, 10011 and 10012 use a horizontal axis at mid-height. Codes 10003,
      // 10004, 10013 and 10014 use a vertical axis at mid-width. Codes 10005 and 10006 swap the x
      // ends, which gives the other diagonal.
      case 10001:
      case 10002:
      case 10011:
      case 10012:
        y2 = y1 = (int) fy((rect.Top + rect.Bottom)/2);
        break;
      case 10003:
      case 10004:
      case 10013:
      case 10014:
        x2 = x1 = (int) fx((rect.Right + rect.Left)/2);
        break;
      case 10005:
      case 10006:
        x1  = (int) fx(rect.Right);
        x2  = (int) fx(rect.Left);
        break;
    }

    COSDictionary fdict = new COSDictionary();
    fdict.setInt(COSName.FUNCTION_TYPE, 2);

    COSArray domain = new COSArray();
    domain.add(COSInteger.get(0));
    domain.add(COSInteger.get(1));

    COSArray c0 = new COSArray();
    c0.add(COSFloat.get(String.valueOf(color1.getRed() / 255.0f)));
    c0.add(COSFloat.get(String.valueOf(color1.getGreen() / 255.0f)));
    c0.add(COSFloat.get(String.valueOf(color1.getBlue() / 255.0f)));

    COSArray c1 = new COSArray();
    c1.add(COSFloat.get(String.valueOf(color2.getRed() / 255.0f)));
    c1.add(COSFloat.get(String.valueOf(color2.getGreen() / 255.0f)));
    c1.add(COSFloat.get(String.valueOf(color2.getBlue() / 255.0f)));

    fdict.setItem(COSName.DOMAIN, domain);
    fdict.setItem(COSName.C0, c0);
    fdict.setItem(COSName.C1, c1);
    fdict.setInt(COSName.N, 1);
    PDFunctionType2 func = new PDFunctionType2(fdict);

    PDShadingType2 axialShading = new PDShadingType2(new COSDictionary());
    axialShading.setColorSpace(PDDeviceRGB.INSTANCE);
    axialShading.setShadingType(2);

    COSArray coords1 = new COSArray();
    coords1.add(COSInteger.get(x1));
    coords1.add(COSInteger.get(y1));
    coords1.add(COSInteger.get(x2));
    coords1.add(COSInteger.get(y2));
    axialShading.setCoords(coords1);
    axialShading.setFunction(func);

    return axialShading;
  }

  //-----------------------------------------------------------------
  // функция записи полигона, заданного произвольным контуром или узлами.
  //-----------------------------------------------------------------
  private void writeAsPolygon(BaseShape bg, final double[] pts, final int[] counts) throws Exception  {
    // Brush codes: 1 means no fill, values below 1 mean a solid brush color, 2 to 9999 a hatch
    // from getTilingPatternColor, and values above 10000 a gradient. Codes 10019 and 10020 are
    // radial and all other gradient codes axial.
    PDShading shading = null;
    final int bPattern = engine.getActualBrushPattern(bg.BrushPattern); // Тип штриховки.
    boolean isFill = (bPattern != 1);
    if (isFill) { // Если нужно рисовать штриховку.
      Color bColor = engine.getActualBColor(bg.bColor); // Цвет кисти.
      if (bPattern < 1) {// Если режим цвета сплошной...
        contentStream.setNonStrokingColor(bColor);
      }
  
      if ((bPattern > 1) && (bPattern < 10000)) { // Если установлен стандартный тип штриховки.
        Color bkColor = engine.getActualBkColor(bg.BkColor); // Цвет фона.
        contentStream.setNonStrokingColor(getTilingPatternColor(bPattern, bColor, bkColor));
      }
  
      // градиентные режимы заливки
      if (bPattern > 10000) {
        Color bkColor = engine.getActualBkColor(bg.BkColor); // Цвет фона.
        // The gradient geometry comes from the bounding box of the already transformed points,
        // which fx and fy then convert to page coordinates.
        BaseGraphic.RealRect rect = bg.ptArrToRect(pts, pts.length / 2); // определим позиционные данные для градиентоного заполнения
        if (bPattern == 10019 || bPattern == 10020) {
          shading = getRadialShadingById(bPattern, bColor, bkColor, rect);
        } else {
          shading = getAxialShadingById(bPattern, bColor, bkColor, rect);
        }
      }
    }
    
    // Pen code 5 disables the outline. All other codes set the stroke color, width and dash.
    boolean isPen = (bg.PenPattern != 5); // Если нужно рисовать контур.
    if (isPen) {
      Color pColor = engine.getActualPColor(bg.pColor); // Цвет контура.
      double lWidth = engine.getActualLWidth(bg.lWidth); // Ширина контура.

      contentStream.setStrokingColor(pColor);
      contentStream.setLineWidth((float) fs(lWidth));
      writePenPattern(bg.PenPattern); // Устанавливаем тип отображения линии.
    }
    
    if (isFill || isPen) {
      // The state is saved for either alpha and also for any gradient, because the clip set for
      // the gradient stays active until the state is restored.
      if (bg.Transparent != 0 || bg.TransparentBorder != 0 || shading != null) {
        PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
        // Fill alpha uses the same formula as the border. For example, 64 gives 192 / 255 ≈ 0.753.
        if (bg.Transparent != 0)
          graphicsState.setNonStrokingAlphaConstant((float) ((256.0- bg.Transparent) / 255.0));

        if (bg.TransparentBorder != 0)
          graphicsState.setStrokingAlphaConstant((float) ((256.0- bg.TransparentBorder) / 255.0));

        contentStream.saveGraphicsState();
        contentStream.setGraphicsStateParameters(graphicsState);
      }

      // Regions are built from Bézier sections and everything else from straight sections. Both
      // put several subpaths in one path, and the even-odd rule used below makes inner subpaths
      // holes.
      if (bg instanceof Region) {
        writeCurveSections(pts, counts); // Записываем сегментированные секции.
      }
      else
        writeSections(pts, counts);

      // Fill and outline without a gradient are painted in one operation. A fill alone uses
      // fillEvenOdd, and an outline alone is only stroked.
      if (isFill && isPen && shading == null) {
        contentStream.fillAndStrokeEvenOdd();
      } else {
        if (isFill && shading == null) {
          contentStream.fillEvenOdd();
         } else {
          if (shading != null) {
            // контур используется как область отсечения для градиента
            contentStream.appendRawCommands("W* ");
            contentStream.stroke();
            contentStream.shadingFill(shading);
          } else {
            contentStream.stroke(); // Обводим контур.
          }
        }
      }
      if (bg.Transparent != 0 || bg.TransparentBorder != 0 || shading != null)
        contentStream.restoreGraphicsState();
    }
  }
  
  //-----------------------------------------------------------------
  // Функция записи прямоугольника, заданного в SVG.
  //-----------------------------------------------------------------
  private void writeRectangle(Rectangle bg) throws Exception {
    // The four unrotated corner points pass through GTM and are drawn as one closed polygon with
    // the shape's brush and pen.
    final double[] points = bg.getRectPoints(); // Опорные точки прямоугольника до поворота и трансформации.
    final double[] pts = engine.MulPoints(points); // Получаем массив точек с учетом GTM.
    writeAsPolygon(bg, pts, null);
  }

  //-----------------------------------------------------------------
  // Читает 16-битное значение в порядке little-endian
  //-----------------------------------------------------------------
  private int getShortLittleEndian(byte[] a, int offs) {
    // Reads two bytes with the low byte first. For example, bytes 0x01 0x00 give 1.
    return (a[offs] & 0xFF) | ((a[offs + 1] & 0xFF) << 8);
  }

  /**
   * Byte content of 22 bytes or less, or none at all, falls back to drawing the image's rectangle
   * with its brush and pen.
   */
  private void writeImage(final Image bg) throws Exception {
    byte[] content = (bg instanceof PhxImage) ? ((PhxImage) bg).Content : bg.Bmp;
    if (content == null || content.length <= 22) {
      writeRectangle(bg);
      return;
    }

    // Vector metafiles are converted to raster content through EmfReader before any format
    // detection. WMF input is rendered at EmfReader's default pixel size.
    if (EmfReader.isEmf(content)) {
      EmfReader er = new EmfReader(engine);
      PhxImage image = er.parseEmfImage(content);
      content = image.getContent();
    }

    if (EmfReader.isWmf(content)) {
      EmfReader er = new EmfReader(engine);
      PhxImage image = er.parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS);
      content = image.getContent();
    }

    ByteArrayInputStream in = new ByteArrayInputStream(content);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageInfo ii = new ImageInfo();
    ii.setInput(in);
    // A format recognised by ImageInfo is copied unchanged. Otherwise a header with reserved 0 and
    // type 1 is decoded as an icon, whose first image is written as PNG. Anything else is passed
    // to saveBitmapToStream.
    if (ii.check()) {
      out.write(content);
    } else {
      boolean isICO = false;
      int idReserved = getShortLittleEndian(content, 0);
      int idType     = getShortLittleEndian(content, 2);
      if (idReserved == 0 && idType == 1) { // сигнатура ICO
        ByteArrayInputStream bis = new ByteArrayInputStream(content);
        List<ICOImage> images = ICODecoder.readExt(bis);

        if (!images.isEmpty()) {
          final ICOImage img = images.get(0);
          if (!img.isPngCompressed()) {
            img.setPngCompressed(true);
          }
          ImageIO.write(img.getImage(), "png", out);
          isICO = true;
        }
      }

      if (!isICO)
        bg.saveBitmapToStream(out);
    }

    String fileFormat = ii.getFormatName().toLowerCase();

    // Cropping, brightness/contrast and gamma are applied in this order, each re-encoding the
    // previous result in the detected format. The last two cast to PhxImage.
    if (SchemeUtils.hasCrop(bg))
      out = SchemeUtils.cropImage(out.toByteArray(), bg, fileFormat);

    if (SchemeUtils.hasBrightnessContrast(bg))
      out = SchemeUtils.adjustBrightnessContrast(out.toByteArray(), (PhxImage) bg, fileFormat);

    if (SchemeUtils.hasGamma(bg))
      out = SchemeUtils.adjustGamma(out.toByteArray(), (PhxImage) bg, fileFormat);

    content = out.toByteArray();

    // PDFBox chooses the decoder from the bytes themselves. The name argument is null.
    final PDImageXObject pdImage = PDImageXObject.createFromByteArray(pdf, content, null);
    
    // Corners 0, 1 and 3 after transformation give the drawn size. Width is the distance from
    // corner 0 to corner 1 and height from corner 0 to corner 3. For example, corners (0,0),
    // (30,0), (30,20), (0,20) give 30 × 20 mm.
    final double[] points = bg.getRectPoints();
    final double[] pts = engine.MulPoints(points); // Получаем массив точек с учетом GTM.

    double dx = pts[2] - pts[0], dy = pts[3] - pts[1];
    double dstW = Math.sqrt(dx * dx + dy * dy);
    
    dx = pts[6] - pts[0]; dy = pts[7] - pts[1];
    double dstH = Math.sqrt(dx * dx + dy * dy);

    // The image is anchored at corner 3, which becomes its lower-left corner on the page. Any
    // accumulated angle rotates the picture about that corner.
    boolean isAngle = engine.tmpAngle != 0;
    try {
      if(bg.Transparent != 0 || isAngle) {
        PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
        if (bg.Transparent != 0)
          graphicsState.setNonStrokingAlphaConstant((float) ((256.0- bg.Transparent) / 255.0));
        contentStream.saveGraphicsState();
        contentStream.setGraphicsStateParameters(graphicsState);
      }

      if (isAngle) {
        // поворот изображения
        Matrix pm = new Matrix();
        double tx = fx(pts[6]); double ty = fy(pts[7]);
        pm.translate((float)tx, (float)ty);
        pm.rotate(- engine.tmpAngle * Math.PI/180);
        pm.translate((float)-tx, (float)-ty);
        contentStream.transform(pm);
      }
      
      contentStream.drawImage(pdImage, (float) fx(pts[6]), (float) fy(pts[7]), (float) fs(dstW), (float) fs(dstH));
    } finally {
      if(bg.Transparent != 0 || isAngle)
        contentStream.restoreGraphicsState();
    }
  }

  //-----------------------------------------------------------------
  // Функция записи эллипса с заданными размерами.
  //-----------------------------------------------------------------
  private void writeEllipse(Ellipse bg) throws Exception {
    // The ellipse becomes a polygon with Slices vertices from the engine, filled and stroked like
    // any other polygon.
    final double[] points = SchemeEngine.SidesToEllipse(bg.SideX, bg.SideY, bg.Slices);
    final double[] pts = engine.MulPoints(points); // Получаем массив точек с учетом GTM.
    writeAsPolygon(bg, pts, null);
  }
  
  //-----------------------------------------------------------------
  // Функция записи дуги с заданными размерами и осуществляет подготовку данных для рисования.
  //-----------------------------------------------------------------
  private void writePie(Pie bg) throws Exception {
    final byte pieType = bg.PieType;
    double sideX = Math.abs(bg.SideX), sideY = Math.abs(bg.SideY); 
    // Sides are made positive first, and Slices + 1 points are generated between the start and end
    // angles according to pieType.
    double[] points = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices + 1, pieType, bg.StartAngle, bg.EndAngle);
    int pCount = points.length / 2;
    // Отражаем вершины по оси Y
    for (int i = 0; i < pCount; i++) points[2 * i + 1] = -points[2 * i + 1];
    final double[] pts = engine.MulPoints(points);
    // Type 0 is an open arc drawn as a polyline. Every other type is a closed polygon, so it can
    // be filled.
    if (pieType == 0) writeAsPolyline(bg, pts, 0, pCount);
    else writeAsPolygon(bg, pts, null);
  }
  
  //-----------------------------------------------------------------
  // Функция записи параграфа с соответствующими саблонами текста.
  //-----------------------------------------------------------------
  private void writeParagraph(Paragraph bg) throws Exception {
    // A layer with ShowTexts off hides both the text and the paragraph's background.
    if (!engine.tmpLayer.ShowTexts) return;
    // The background rectangle is drawn before any line, so the text lands on top of it.
    if (bg.ShowBackground) writeRectangle(bg);

    if (bg.Lines == null || bg.Lines.isEmpty())
      return;

    // учитываем настройки подложки слоя
    if (backPageShapes && page.backPageId >= -1) {
      double scale = getBackPageRelScale(page);
      bg.exportSidesX /= scale;
      bg.exportSidesY /= scale;
    }

    // Lines built from parts get their whole Text rebuilt first.
    prepareTextLines(bg.Lines);
    
    // угол поворота текста
    final int angleInt = (int) (engine.tmpAngle + 0.5);
    final double angle = -angleInt * Math.PI / 180;

    // Tabs advance by 90% of the tab stop. For example, 20 mm at scale 1 gives about 51.0 pt.
    double tabStopPosition = fs(bg.TabStopPosition) * 0.9; // позиция по табуляции с учетом погрешности

    // Here alpha is Transparent / 255. For example, 200 gives about 0.784. The checkTransparent
    // calls below replace the alpha with one derived from TransparentText for each piece they
    // paint.
    if (bg.Transparent != 0) {
      // здесь устанавливаем прозрачность
      PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
      float tranparent = (float) (bg.Transparent / 255.0);
      graphicsState.setNonStrokingAlphaConstant(tranparent);
      contentStream.saveGraphicsState();
      contentStream.setGraphicsStateParameters(graphicsState);
    }
    
    // totalFontSize sums the heights of the lines already placed. lineSpacingX and lineSpacingY
    // accumulate the extra offset of the next line along the rotated vertical.
    double totalFontSize = 0, lineSpacingX = 0, lineSpacingY = 0;
    double lineSpacing = bg.LineSpacing;
    // Spacing above 1 adds one extra offset before the first line. For example, lfHeight 5 mm
    // (14.17 pt), spacing 1.5 and angle 0 give lineSpacingY = 7.09 pt.
    if (lineSpacing > 1) {
      lineSpacingX -= Math.sin(angle)*fs(bg.lfHeight) * (lineSpacing - 1);
      lineSpacingY += Math.cos(angle)*fs(bg.lfHeight) * (lineSpacing - 1);
    }

    int cnt = bg.Lines.size();
    for (int i = 0; i < cnt; i++) {
      final RectTextLine tl = (RectTextLine) bg.Lines.get(i);
      if (tl == null) continue;
      tl.parentParagraph = bg;

      double height = Math.abs(bg.SideY);
      // сдвигаем фигуру для отрисовки
      final BaseGraphic.RealPoint translate = new BaseGraphic.RealPoint();
      translate.X = getTranslateX(tl);
      translate.Y = getTranslateY(bg, height);
      double[] pts = {translate.X, translate.Y};
      pts = SchemeEngine.MulPointsTM(engine.GTM, pts);

      RectTextLine.ParagraphLine pl = tl.paragraphLine;
      if (pl != null) {
        // для абзаца учитываем spaceAfter + spaceBefore
        double interval = pl.spaceAfter + pl.spaceBefore;
        lineSpacing = fs(interval) / fs(bg.lfHeight) + pl.lineSpacing;
      }

      double sx = fx(pts[0]) + lineSpacingX;
      double sy = fy(pts[1]) + lineSpacingY;

      // Each line is pushed a further 10% of the accumulated font height along the rotated
      // vertical.
      sx -= Math.sin(angle) * (0.1 * totalFontSize);
      sy += Math.cos(angle) * (0.1 * totalFontSize);

      double fontSize;

      // The line's font size comes from its first part, or from the paragraph when the part has
      // height 0. A line without parts and without a paragraph height uses two thirds of the line
      // height: SideY 6 mm gives 4 mm.
      if (!tl.Parts.isEmpty()) {
        RectTextLine.PartTextLine ptl = tl.Parts.get(0);
        fontSize = fs(ptl.fontHeight == 0 ? bg.lfHeight : ptl.fontHeight);
      } else {
        double lineH = tl.SideY;
        fontSize = fs(bg.lfHeight < 1e-12 ? 2 * lineH / 3 : bg.lfHeight);
      }

      totalFontSize += fontSize;
      
      // fontStyle bits, as used below: 1 bold and 2 italic for font selection, 4 underline and 8
      // strike-out for decoration lines.
      String fontName = "Arial"; // шрифт по умолчанию
      int fontStyle  = tl.FontStyle;
      Color fontColor = engine.getActualFontColor(Color.BLACK); // при ошибке цвет шрифта - черный

      if (tl != null) {
        fontColor = engine.getActualFontColor(tl.FontColor);
        if (!Strings.isVoid(tl.FontName)) fontName = tl.FontName.trim();
      }

      // When the font cannot be loaded, the line text becomes "???" in Arial. If Arial is not
      // available either, the rest of the paragraph is abandoned.
      PDFont font = getPDFont(fontName, fontStyle);
      if (font == null) {
        tl.Text = "???";
        font = getPDFont("Arial", fontStyle);
        if (font == null) return;
      }
      contentStream.setFont(font, (float) fontSize);
      contentStream.setNonStrokingColor(fontColor);

      // Unsupported characters are removed from the stored line text itself, so the width measured
      // below matches what is shown.
      tl.Text = replaceBadSymbols(tl.Text, font);

      double stringW = getStringWidth(tl.Text, font, fontSize); // ширина строки

      // The whole line drops by the accumulated font height along the rotated vertical and is
      // shifted back along the baseline by the alignment. For example, at angle 0 a 100 pt centred
      // line gets planeXwidth 50 and ty = sy − totalFontSize.
      double planeXheight = Math.sin(angle) * totalFontSize;
      double planeYheight = Math.cos(angle) * totalFontSize;
      double planeXwidth  = getShiftAlign(tl, Math.cos(angle) * stringW);
      double planeYwidth  = getShiftAlign(tl, Math.sin(angle) * stringW);

      double tx = sx + planeXheight - planeXwidth;
      double ty = sy - planeYheight - planeYwidth;

      // A line without parts is a single text object, positioned and rotated by one text matrix.
      if (tl.Parts.isEmpty()) { // строка без частей
        final Matrix matrix = new Matrix();
        matrix.translate((float) (tx), (float) (ty));
        matrix.rotate(angle);

        // подчеркивание и перечеркивание
        boolean isUnderline = (tl.FontStyle & 4) != 0;
        boolean isStrikeOut = (tl.FontStyle & 8) != 0;
        double xBias = Math.cos(angle) * stringW;
        double yBias = Math.sin(angle) * stringW;
        if (isUnderline || isStrikeOut) {
          RealPoint start = new RealPoint(tx, ty);
          double endX = tx + xBias;
          double endY = ty + yBias;
          RealPoint end = new RealPoint(endX, endY);

          // Decoration lines get the stroke alpha and glyphs the fill alpha, both derived from
          // TransparentText.
          checkTransparent(bg, false);

          if (isUnderline)
            setUnderLine(fontColor, start, end, fontSize, angle);
          if (isStrikeOut)
            setStrikeOut(fontColor, start, end, fontSize, angle);
        }

        checkTransparent(bg, true);

        contentStream.beginText();
        contentStream.setTextMatrix(matrix);
        // Width scale becomes a percentage. For example, 0.8 gives 80.
        contentStream.setHorizontalScaling((float) bg.getWidthScale() * 100);
        contentStream.showText(tl.Text);
        contentStream.endText();
      } else {
        // Parts are laid end to end. The pen advances by each part's measured width plus the extra
        // spacing from getCharacterSpacing, along the rotated baseline.
        double startX = tx; double startY = ty;
        int cntj = tl.Parts.size();
        for (int k = 0; k < cntj; k++) {
          RectTextLine.PartTextLine ptl = tl.Parts.get(k);
          PDFont partFont = getPDFont(ptl.fontName, ptl.fontStyle);
          if (partFont == null) {
            ptl.text = "???";
            partFont = getPDFont("Arial", ptl.fontStyle);
            if (partFont == null) return;
          }

          Color partColor = engine.getActualFontColor(ptl.fontColor);
          double partFontSize = fs(ptl.fontHeight);

          // A tab part draws nothing and moves the pen by the tab stop along the baseline.
          if (ptl.text.equals("\t")) { // выполняем сдвиг позиции для табуляции
            double tabBiasX = Math.cos(angle) * tabStopPosition;
            double tabBiasY = Math.sin(angle) * tabStopPosition;
            startX +=tabBiasX;
            startY +=tabBiasY;
            continue;
          }
          
          ptl.text = replaceBadSymbols(ptl.text, partFont);

          // Script 1 lowers the part and script 2 raises it, by a quarter of its size. The part is
          // drawn smaller by the same amount. For example, 12 pt gives a 3 pt rise and 9 pt
          // glyphs, and the rise is reset to 0 after the part.
          if (ptl.ssScript != 0) {
            float reduce = (float) (partFontSize * 0.25);
            switch (ptl.ssScript) {
              case 1: { contentStream.setTextRise(-reduce); break;}
              case 2: { contentStream.setTextRise(reduce); break;}
              default: break;
            }
            partFontSize -= reduce;
          }
          // ширина строки считается по полному размеру шрифта
          double fixPartFontSize = fs(ptl.fontHeight);
          double partStringWidth = getStringWidth(ptl.text, partFont, fixPartFontSize);
          double space = getCharacterSpacing(partFont, ptl.text, fixPartFontSize);

          // поворачиваем
          double xBias = Math.cos(angle) * (partStringWidth + space);
          double yBias = Math.sin(angle) * (partStringWidth + space);

          // подчеркивание и перечеркивание
          boolean isUnderline = (ptl.fontStyle & 4) != 0;
          boolean isStrikeOut = (ptl.fontStyle & 8) != 0;
          if (isUnderline || isStrikeOut) {
            RealPoint start = new RealPoint(startX, startY);
            double endX = startX + xBias;
            double endY = startY + yBias;
            RealPoint end = new RealPoint(endX, endY);

            checkTransparent(bg, false);

            if (isUnderline)
              setUnderLine(partColor, start, end, partFontSize, angle);
            if (isStrikeOut)
              setStrikeOut(partColor, start, end, partFontSize, angle);
          }

          // фон для фрагмента текста
          if (ptl.fontBgColor != null) {
            // The highlight rectangle is built directly in page points from the pen position, the
            // advance and the line's font size, and is painted before the part's text.
            double lowerRightX = startX + xBias; double lowerRightY = startY + yBias; // последняя точка
            double upperLeftX =  startX + Math.sin(angle) * fontSize;
            double upperLeftY =  startY + Math.cos(angle) * fontSize;

            double arr[] = {startX, startY, lowerRightX, lowerRightY, lowerRightX, upperLeftY, upperLeftX, upperLeftY};
            writeRectangle(ptl.fontBgColor, arr);
          }

          checkTransparent(bg, true);

          // вывод текста
          contentStream.beginText();
          contentStream.setNonStrokingColor(partColor);
          contentStream.setFont(partFont, (float) partFontSize);

          // Each part is its own text object, so its text matrix starts at the current pen
          // position.
          final Matrix matrix = new Matrix();
          matrix.translate((float) (startX), (float) (startY));
          matrix.rotate(angle);
          contentStream.setTextMatrix(matrix);

          contentStream.setHorizontalScaling((float) bg.getWidthScale() * 100);
          contentStream.showText(ptl.text);

          contentStream.endText();
          contentStream.setTextRise(0);
          startX += xBias;
          startY += yBias;
        }
      }
      // The step to the next line is (1 − |lineSpacing|) × fontSize along the rotated vertical.
      // For example, spacing 1.5 and 12 pt give −18 + 12 = −6, so lineSpacingY drops by 6 pt.
      double adaptiveLineSpacing = -Math.abs(lineSpacing) * fontSize; // отрицательное значение, отсчитываемое от начала предыдущей строки
      lineSpacingX -= Math.sin(angle) * (adaptiveLineSpacing + fontSize);
      lineSpacingY += Math.cos(angle) * (adaptiveLineSpacing + fontSize);
    }

    if (bg.Transparent != 0) {
      contentStream.restoreGraphicsState();
    }
  }

  /**
   * Ratio of the back page's print factor to the page's. For example, 1:50 over 1:100 gives 0.02 /
   * 0.01 = 2. The result is 1 when no back page is found, and a null layout counts as 1:1.
   */
  public double getBackPageRelScale(SchemePage page) {
    double res = 1;
    if (page.backPageId >= -1) {
      final double backPageId = page.backPageId;
      final SchemePage backPage = scheme.getPageById(backPageId, true);
      if (backPage != null) {
        double backPageScale = getPageScaleByPageLayout(backPage.pageLayout);
        double pageScale = getPageScaleByPageLayout(page.pageLayout);
        assert pageScale != 0.0;
        return backPageScale/pageScale;
      }
    }
    return res;
  }

  /**
   * For lines made of parts, Text is replaced by the concatenation of the part texts. Lines
   * without parts keep their own Text.
   */
  private void prepareTextLines(final Paragraph.Lines lines) {
    for (BaseGraphic bg : lines) {
      assert (bg instanceof RectTextLine);
      RectTextLine rtl = (RectTextLine) bg;

      if (!rtl.Parts.isEmpty()) {
        rtl.Text = ""; // подготавливаем строку по частям
        for (final RectTextLine.PartTextLine ptl : rtl.Parts) {
          rtl.Text += ptl.text;
        }
      }
    }
  }

  /**
   * Applies a new graphics state without saving the old one, so the alpha stays in effect until
   * the next restore or the next call. Alpha is (256 − TransparentText) / 255. For example, 128
   * gives about 0.502.
   */
  private void checkTransparent(Paragraph paragraph, boolean isText) throws IOException {
    // здесь устанавливаем прозрачность
    PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
    float tranparent = (float) ((256 - paragraph.TransparentText) / 255.0);
    if (isText)
      graphicsState.setNonStrokingAlphaConstant(tranparent);
    else
      graphicsState.setStrokingAlphaConstant(tranparent);
    contentStream.setGraphicsStateParameters(graphicsState);
  }
  
  /**
   * Shift along the baseline for alignment: the full width for code 1, half for code 2, none
   * otherwise. A paragraph line's own alignment overrides the paragraph's.
   */
  public static double getShiftAlign(final RectTextLine rtl, final double stringW) {
    final Paragraph paragraph = rtl.parentParagraph;
    final RectTextLine.ParagraphLine pl = rtl.paragraphLine;

    final int align = (pl == null) ? paragraph.Align:pl.align;
    switch (align) {
      case 1: return stringW;
      case 2: return stringW/2;
      default: return 0;
    }
  }
  
  /**
   * The coordinates are already in page points and are not passed through fx and fy. They form one
   * closed filled polygon with no outline.
   */
  private void writeRectangle(final Color color, double[] arr) throws Exception {
    contentStream.setNonStrokingColor(color);
    contentStream.moveTo((float) arr[0], (float) arr[1]);
    for (int i = 1; i < arr.length / 2; i++) {
      final int idx = 2 * i;
      contentStream.lineTo((float) arr[idx], (float) arr[idx + 1]);
    }
    contentStream.closePath();
    contentStream.fill();
  }

  private void setUnderLine(final Color partColor, final RealPoint start, final RealPoint end, double partFontSize, final double angle) throws IOException {
    final double moveX = partFontSize * 0.15 * Math.sin(angle);
    final double moveY = partFontSize * 0.15 * Math.cos(angle);
    contentStream.setStrokingColor(partColor);
    contentStream.setLineJoinStyle(2);
    contentStream.setLineWidth(((float) partFontSize)/20);
    contentStream.moveTo((float) (start.x + moveX), (float) (start.y - moveY));
    contentStream.lineTo((float) (end.x + moveX), (float) (end.y - moveY));
    contentStream.stroke();
  }

  /**
   * The strike-out line sits 0.3 × size above the baseline. For example, 12 pt gives 3.6 pt above,
   * with the same 0.6 pt width as the underline.
   */
  private void setStrikeOut(final Color partColor, final RealPoint start, final RealPoint end, double partFontSize, final double angle) throws IOException {
    final double moveX = partFontSize * 0.3 * Math.sin(angle);
    final double moveY = partFontSize * 0.3 * Math.cos(angle);
    contentStream.setStrokingColor(partColor);
    contentStream.setLineJoinStyle(2);
    contentStream.setLineWidth(((float) partFontSize)/20);
    contentStream.moveTo((float)(start.x - moveX), (float)(start.y + moveY));
    contentStream.lineTo((float)(end.x - moveX), (float)(end.y + moveY));
    contentStream.stroke();
  }

  /**
   * Horizontal start in local units measured from the box centre. For example, with SideX 100,
   * LeftMargin 2 and RightMargin 3: codes 0 and 3 give −48, code 1 gives 47, and any other code
   * gives 2 − 3 = −1.
   */
  public static double getTranslateX(final RectTextLine rtl) {
    final Paragraph paragraph = rtl.parentParagraph;
    final RectTextLine.ParagraphLine pl = rtl.paragraphLine;

    int align = (pl == null) ? paragraph.Align:pl.align;
    double leftMargin = paragraph.LeftMargin;
    double rightMargin = paragraph.RightMargin;
    double diff = leftMargin - rightMargin;

    switch (align) {
      case 0:
      case 3:{
        return -0.5 * paragraph.SideX + leftMargin;
      }
      case 1:{
        return 0.5 * paragraph.SideX - rightMargin;
      }
    }
    return diff;
  }
  
  
  /**
   * Vertical start measured from the box centre. This method also rewrites VertAlign: auto-sized
   * paragraphs become 0, and inscribed auto-sized attributes become 2. For example, height 20,
   * exportSidesY 8, TopMargin 1 and BottomMargin 1 give −9 for top, 20 / 2 − 8 − 1 = 1 for bottom
   * and −4 otherwise.
   */
  public static double getTranslateY(Paragraph paragraph, double height) {
    double bottomMargin = paragraph.BottomMargin;
    double topMargin = paragraph.TopMargin;
    double diff = topMargin - bottomMargin;

    if (paragraph.AutoSize) // при автоподборе размера текст выравнивается по верху
      paragraph.VertAlign = 0;

    if (paragraph instanceof Attribute) {
      Attribute attr = (Attribute)paragraph;
      if (attr.Inscribe)
        if (attr.AutoSize) {
          paragraph.VertAlign = 2;
        }
    }

    switch (paragraph.VertAlign) {
      case 0:
        return -0.5 * height + topMargin;
      case 1:
        return 0.5 * height - paragraph.exportSidesY - bottomMargin;
    }
    return -0.5 * paragraph.exportSidesY + diff;
  }
  
  /**
   * Returns one seventh of the average glyph width. For example, widths 5, 6 and 4 pt give 15 / 3
   * / 7 ≈ 0.71 pt.
   */
  private double getCharacterSpacing(PDFont font, String str, double fontSize) throws IOException {
    double sumLength = 0;
    char[] chars;
    chars = str.toCharArray();
    for (char ch : chars) {
      String charText = String.valueOf(ch);
      sumLength += getStringWidth(charText, font, fontSize);
    }
    
    return sumLength / str.length() / 7;
  }
  
  /**
   * Bit 1 of the style selects bold and bit 2 italic, and the pair picks a file name. Loaded fonts
   * are cached by that name. When the font store has no such file, the bundled LiberationSans
   * regular font is returned for every name and style.
   */
  private PDFont getPDFont(String fontName, int fontStyle) throws Exception {
    final boolean isBold = (fontStyle & 1) != 0;
    final boolean isItalic = (fontStyle & 2) != 0;
    
    String fileName = getFileName(fontName, isBold, isItalic);
    if (fontMap.containsKey(fileName)) {
      return fontMap.get(fileName);
    }
    
    final byte[] cachedFontContent = SchemesManager.getFontFileContent(fileName);
    if (cachedFontContent != null) {
      try (final InputStream is = new ByteArrayInputStream(cachedFontContent)) {
        PDFont font;
        try {
          // A load failure reports the unsupported font in the status text and returns null, which
          // makes writeParagraph fall back to Arial.
          font = PDType0Font.load(pdf, is);
        }
        catch (IOException e) {
          putStateText(String.format("Шрифт %s не поддерживается", fontName));
          return null;
        }
  
        // The font is cached before the damage check, so a damaged font throws on the first
        // request and is returned from the cache on later ones.
        fontMap.put(fileName, font);
        
        if (font.isDamaged()) {
          throw new IOException("Файл шрифта повреждён");
        }
        return font;
      }
    }
    
    String filePath = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";
    if (fontMap.containsKey(filePath)) {
      return fontMap.get(filePath);
    }
    
    
    // The path is resolved through the PDFBox class, so the resource comes from the library's own
    // jar.
    try (final InputStream is = this.pdf.getClass().getResourceAsStream(filePath)) {
      PDFont font = PDType0Font.load(pdf, is);
      
      fontMap.put(filePath, font);
      
      if (font.isDamaged()) {
        throw new IOException("Файл шрифта повреждён");
      }
      
      return font;
    }
  }
  
  /**
   * Builds keys such as "Arial-Regular", "Arial-Bold", "Arial-Italic" and "Arial-ItalicBold", the
   * last with Italic before Bold.
   */
  private String getFileName(String fontName, boolean isBold, boolean isItalic) {
    String fileName = fontName.concat("-");
    if (isBold && isItalic) fileName = fileName.concat("ItalicBold");
    else if (!isBold && isItalic) fileName = fileName.concat("Italic");
    else if (isBold) fileName = fileName.concat("Bold");
    else fileName = fileName.concat("Regular");
    
    return fileName;
  }
  
  /**
   * Font widths are in thousandths of an em. For example, 500 units at 12 pt give 6 pt.
   */
  private float getStringWidth(String text, PDFont font, double fontSize) throws IOException {
    return (float) (font.getStringWidth(text) * fontSize / 1000);
  }
  
  /**
   * Удаляет из строки символы, которые не могут быть отображены шрифтом.
   * Табуляция заменяется пробелами, пустая строка - одним пробелом.
   */
  private String replaceBadSymbols(String text, PDFont font) throws IOException {
    if (Strings.isVoid(text)) return " "; // пустой фрагмент текста обозначем пробелом
    if (text.contains("\t")) {
      text = text.replaceAll("\t", "    "); // табуляцию рисуем пробелами
    }
    // Each character is tested separately, and one the font cannot encode is dropped instead of
    // failing the whole line.
    char[] letters = text.toCharArray();
    StringBuilder sb = new StringBuilder();
    for (char ch : letters) {
      try { // проверяем, может ли шрифт отобразить символ
        font.getStringWidth(String.valueOf(ch));
        sb.append(ch);
      } catch (IllegalArgumentException ignored) { // символ пропускаем
        sb.append("");
      }
    }

    return sb.toString();
  }
  
  //-----------------------------------------------------------------
  // Функция записи дочернего объекта.
  //-----------------------------------------------------------------
  private void writeAttribute(Attribute bg) throws Exception {
    // Invisible attributes are skipped. Inscribed child attributes are first refitted to their
    // parent through correctAttributes, which also rescales GTM.
    if (bg.invisible()) return;
    if (bg.ParentGB != null && bg.Inscribe) correctAttributes(bg);
    writeParagraph(bg);
  }
  
  //-----------------------------------------------------------------
  // Функция корректировки размеров дочерних объектов в родительских составных фигурах.
  //-----------------------------------------------------------------
  private void correctAttributes(Attribute attr) {
    // The scales of all ancestors are multiplied together, and ancestors without transform
    // properties get default ones attached. For example, a parent at 2 under a grandparent at 1.5
    // gives 3.
    double scaleX = 1;
    double scaleY = 1;
    BaseGraphic tmpBG = attr;
    while (tmpBG.ParentGB != null) {
      tmpBG = tmpBG.ParentGB;
      if (tmpBG.TransProps == null) tmpBG.TransProps = new TransformProps();
      scaleX *= tmpBG.TransProps.ScaleX;
      scaleY *= tmpBG.TransProps.ScaleY;
    }
    final BaseGraphic parentGB = attr.ParentGB;
    if (parentGB instanceof GraphicBlock) {
      GraphicBlock gb = (GraphicBlock) parentGB;
      // The attribute is resized to the parent's extent in final units. For example, a block 40
      // wide at scaleX 3 gives SideX 120.
      attr.SideX = (gb.MaxPtX - gb.MinPtX) * scaleX;
      attr.SideY = (gb.MaxPtY - gb.MinPtY) * scaleY;
    } else {
      if (parentGB instanceof Rectangle) { // Когда родитель - rectangle
        Rectangle rect = (Rectangle) parentGB;
        attr.SideX = rect.SideX * scaleX;
        attr.SideY = rect.SideY * scaleY;
      }
      else { // Когда фигуры произвольной формы.
        // For other parents the min/max box is used. A spline's box is recomputed from its
        // calculated points through the current GTM.
        BaseGraphic.RealRect rr = parentGB.getMinMaxRect();
        if (parentGB instanceof Spline) {
          Spline spline = (Spline) parentGB;
          final double[] pts = SchemeEngine.MulPointsTM(engine.GTM, spline.calcPoints());
          rr = SchemeUtils.getMinMaxPts(pts);
        }
        attr.SideX = (rr.Right - rr.Left) * scaleX;
        attr.SideY = (rr.Bottom - rr.Top) * scaleY;
      }
    }
    final AffineTransform tm = new AffineTransform();
    // Корректируем размеры в соответствии с масштабированием.
    tm.setToScale(1.0 / scaleX, 1.0 / scaleY);
    engine.GTM.concatenate(tm);
  }
  
  //-----------------------------------------------------------------
  // Функция отрисовки фигур, входящих в блок.
  //-----------------------------------------------------------------
  private void writeBlock(final GraphicBlock block) throws Exception {
    // Children are drawn in list order, each through writeShape, so later children paint over
    // earlier ones.
    if (block.Objects == null || block.Objects.isEmpty()) return;
    int count = block.Objects.size();
    for (int i = 0; i < count; i++) {
      BaseGraphic bg = block.Objects.get(i);
      // While an insert is drawn, the block's own attribute definitions and references are
      // skipped, because writeInsert draws the insert's attributes itself.
      if (bg == null ||
          (insertMode /*отрисовка вставки*/ && ((block.Objects.get(i) instanceof AttributeRef) ||
                                                 block.Objects.get(i) instanceof AttributeDef))) continue; // При отрисовке вставки атрибуты блока пропускаем.
      // Attribute definitions that are invisible, have empty text, or use the symbol font on their
      // first line (any letter case) are not drawn. Inscribed ones that are not auto-sized are
      // fitted to the block first.
      if (bg instanceof AttributeDef) {
        Attribute attr = (Attribute) bg;
        if (attr.invisible() || attr.getText().isEmpty()) continue; // Пропускаем невидимый атрибут и пустой
        RectTextLine line = (RectTextLine) attr.Lines.get(0);
        // текст шрифтом symbol не выводим
        if (line.FontName.equalsIgnoreCase("symbol")) continue;
        if (attr.Inscribe && !attr.AutoSize) {
          if (attr.getEngine() == null)
            attr.setEngine(engine);
          attr.setInscribeExt(block, true, true, false);
        }
      }
      writeShape(bg);
    }
  }
  
  //-----------------------------------------------------------------
  // Функция отрисовки вставки на схему.
  //-----------------------------------------------------------------
  private void writeInsert(PhxGraphicInsert insert) throws Exception {
    // The source primitive is looked up by source and library id. Without a primitive or a
    // graphic, nothing is drawn.
    final Primitive prim = scheme.findPrimInLibsById(insert.SourceID, insert.LibID);
    if (prim == null || prim.BG == null) return;

    // Set before the block is drawn, so that children whose layer cannot be found use the insert's
    // layer.
    curInsert = insert;
    GraphicBlock block = (GraphicBlock) (prim.BG);
    // An insert's own internal block replaces the library block.
    if (insert.getInternalPrimGraphicBlock() != null) { // если это изолированный примитив
      block = insert.getInternalPrimGraphicBlock();
    }
    if (block == null || block.Objects == null || block.Objects.isEmpty())
      return;

    // Always restored in the finally block, so that an exception cannot leave the following shapes
    // drawn in insert mode.
    boolean oldInsertMode = insertMode;
    insertMode = true; // Флаг режима отрисовки вставки.
    try {
      writeBlock(block); // рисуем рабочую часть из блока
      // The insert's attributes are drawn after its block, so they appear on top of it.
      int attCount = (insert.Attributes != null) ? insert.Attributes.size() : 0;
      for (int i = 0; i < attCount; i++) {
        Attribute att = (Attribute) insert.Attributes.get(i);
        if (att == null || att.invisible()) continue;
        // Each attribute is re-parented to the insert, so its drawing code can reach the insert's
        // properties.
        att.ParentGB = insert; // чтобы свойство унаследовать, например, иногда это нужно для рисования цвета фона параграфа
        if (att.Inscribe) {
          if (att.getEngine() == null)
            att.setEngine(engine);
          double oldSideX = att.SideX;
          att.setInscribeExt(block, true, false, false);
          // When inscribing widened the attribute, its centre and origin are recomputed so that it
          // stays centred. For example, SideX 30 gives CenterX 15, and with insert scaleX 2, OrgX
          // becomes −7.5.
          if (oldSideX < att.SideX) { // Если Inscribe увеличил размер атрибута, то нужно его компенсировать
            double scaleX = insert.TransProps == null ? 1 : insert.TransProps.ScaleX;
            double scaleY = insert.TransProps == null ? 1 : insert.TransProps.ScaleY;
            double attCenterX = att.SideX * 0.5;
            double attCenterY = att.SideY * 0.5;
            if (att.TransProps != null) {
              att.TransProps.CenterX = attCenterX;
              att.TransProps.CenterY = attCenterY;
            }
            att.OrgX = -attCenterX / scaleX;
            att.OrgY = -attCenterY / scaleY;

          }
        }
        writeShape(att);
      }
    } finally {
      insertMode = oldInsertMode;
    }
  }

  /**
   * Must be called before saveToStream for progress to be reported.
   */
  public void setStateHost(final ServerSideHost host) {
    stateHost = host;
  }

  /**
   * Each progress helper does nothing without a host, so export works without one.
   */
  private void putStateCaption(String caption) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateCaption(caption);
  }

  private void putStateText(String value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateText(value);
  }

  private void putStateProgressMax(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressMax(value);
  }

  private void putStateProgressPosition(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressPosition(value);
  }

  // Рисунок штриховки 16x16 по её номеру
  static String getPatternStringById(int patternId) {
    // Returns the 16 × 16 tile string for hatch codes 2 to 67. writeAsPolygon asks only for codes
    // from 2 to 9999, and any code outside the table gets null, which leaves the tile as plain
    // background.
    switch (patternId) {
      case 2: return diagCellImage;
      case 3: return cellImage;
      case 4: return diagImage;
      case 5: return diagRevertImage;
      case 6: return vertImage;
      case 7: return horizImage;
      case 8: return dotImage;
      case 9: return dot2Image;
      case 10: return dot3Image;
      case 11: return dot4Image;
      case 12: return dot5Image;
      case 13: return dot6Image;
      case 14: return dot7Image;
      case 15: return horiz2Image;
      case 16: return doubleHorizImage;
      case 17: return horiz3Image;
      case 18: return doubleHoriz2Image;
      case 19: return horiz4Image;
      case 20: return vert2Image;
      case 21: return doubleVertImage;
      case 22: return vert3Image;
      case 23: return doubleVert2Image;
      case 24: return vert4Image;
      case 25: return diag2Image;
      case 26: return doubleDiagImage;
      case 27: return diag3Image;
      case 28: return doubleDiag2Image;
      case 29: return tripleDiagImage;
      case 30: return diagRevert2Image;
      case 31: return doubleDiagRevertImage;
      case 32: return diagRevert3Image;
      case 33: return doubleDiagRevert2Image;
      case 34: return tripleDiagRevertImage;
      case 35: return cell2Image;
      case 36: return doubleCellImage;
      case 37: return cell3Image;
      case 38: return doubleCell2Image;
      case 39: return cell4Image;
      case 40: return diagCell2Image;
      case 41: return doubleDiagCellImage;
      case 42: return diagCell3Image;
      case 43: return doubleDiagCell2Image;
      case 44: return pattern1Image;
      case 45: return pattern2Image;
      case 46: return pattern3Image;
      case 47: return pattern4Image;
      case 48: return pattern5Image;
      case 49: return pattern6Image;
      case 50: return pattern7Image;
      case 51: return pattern8Image;
      case 52: return pattern9Image;
      case 53: return pattern10Image;
      case 54: return pattern11Image;
      case 55: return pattern12Image;
      case 56: return pattern13Image;
      case 57: return pattern14Image;
      case 58: return pattern15Image;
      case 59: return pattern16Image;
      case 60: return pattern17Image;
      case 61: return pattern18Image;
      case 62: return pattern19Image;
      case 63: return pattern20Image;
      case 64: return pattern21Image;
      case 65: return pattern22Image;
      case 66: return pattern23Image;
      case 67: return pattern24Image;
      default: return null;
    }
  }
}
