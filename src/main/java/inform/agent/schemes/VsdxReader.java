/*
 * Converts VSDX drawings, VSSX libraries and standalone EMF/WMF images into serialized scheme
 * documents or primitive libraries. Each public import first parses the package into a Vsdx model.
 * It then walks masters or pages, resetting the per-page maps (visioShapesHash, pageObjects,
 * pageShapes, parents, container maps) before calling convertVsdxShape for every top-level shape.
 * convertVsdxShape recurses into groups and uses applyShapeStyle, convertGluePoints, convertText
 * and the foreign-data converters, registering every graphic under its source shape id.
 * initContainers then links container members, and gluePageShapes joins glue points across shapes
 * through those maps, so these steps must run in that order for each page; fields such as
 * currentLayerID, currentPageScale and currentShapeStyle carry state from one step to the next.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxChart;
import inform.agent.schemes.converters.vsdx.VsdxComment;
import inform.agent.schemes.converters.vsdx.VsdxCommentsParser;
import inform.agent.schemes.converters.vsdx.VsdxConnect;
import inform.agent.schemes.converters.vsdx.VsdxControlPoint;
import inform.agent.schemes.converters.vsdx.VsdxDocumentParser;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxGeometryRow;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxMasterParser;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxPageParser;
import inform.agent.schemes.converters.vsdx.VsdxParagraph;
import inform.agent.schemes.converters.vsdx.VsdxParser;
import inform.agent.schemes.converters.vsdx.VsdxProperty;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxTabs;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.VsdxWindowsParser;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Импорт документов Visio.
 * Converts shapes of a VSDX document into scheme graphics, keeping per-page state (layers, scale,
 * shape id maps) that convertText reads and fills. Reads the page connect records and the
 * per-shape "connect to" lists and glues the referenced shapes together, computing glue point
 * indexes where the cell names allow it.
 */
public class VsdxReader {

    /**
     * Kind of package being imported: importVssx sets VSSX only when no type has been set yet,
     * while importVsdx and importEmbeddingsVsdx always set VSDX.
     */
    enum CONTENT_TYPE {
        VSSX, VSDX
    };

    /**
     * One glue target parsed from a shape's pin formula by findShapeConnect. It holds the sheet
     * name of the target shape and either a zero-based connection point index (-1 while unknown)
     * or a connection point name that gluePageShapes later resolves to an index.
     */
    private static class ConnectToInfo {

        String shapeTo;
        int gluePointIdx = -1;
        String gluePointName;

        /**
         * Linear search by target name. Returns null for a null list or for a null or empty name,
         * so "nothing to search" and "not found" look the same to callers. Only the first match is
         * returned, which lets findShapeConnect keep at most one entry per target.
         */
        public static ConnectToInfo findInList(List<VsdxReader.ConnectToInfo> list, String shape) {
            if (list == null || shape == null || shape.isEmpty()) {
                return null;
            }
            for (VsdxReader.ConnectToInfo info : list) {
                if (shape.equals(info.shapeTo)) {
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * Set only on the nested reader made by convertEmbeddingsVsdx. While it is true, line widths,
     * arrows and font heights are scaled by koefScale instead of currentPageScale, and importVsdx
     * does not overwrite currentPageLayerID.
     */
    private boolean isEmbeddingsVsdx = false;
    /**
     * When set, every parsed Vsdx model is marked as old-format and convertVsdxShape runs
     * VsdxShapeParser.correctShape on each shape before reading its geometry.
     */
    private boolean isFromOldFormat = false;

    /**
     * When false, parseVssx drops masters that are hidden or have pattern flags, and
     * convertVsdxShape converts no hidden geometry paths (hiddenPathsCount stays 0).
     */
    private boolean importHiddenPaths;

    /**
     * Progress and log sink. Every putState helper returns at once when it is null, so the reader
     * also works without one.
     */
    private ServerSideHost stateHost;

    /**
     * Stamped on every scheme object by updateModifiedInfo. Both this and modifiedTime are set
     * only by setUserId, so without that call objects carry user 0 and time 0.
     */
    private double userId = 0;
    private double modifiedTime;
    /**
     * True while the current shape belongs to a known layer whose colour cell is recorded and is
     * not the string "255". applyShapeStyle, convertText and addTextToMaster then take colours
     * from the layer instead of the shape.
     */
    private boolean currentLayerColor;
    /**
     * Ratio |DrawingScale / PageScale| of the page or master being converted, used for line
     * widths, arrow sizes, font heights, margins and indents. It is 1 when either scale is near
     * zero; for example DrawingScale 100 with PageScale 1 gives 100.
     */
    private double currentPageScale;
    /**
     * Scale of an embedded drawing relative to its host shape, computed per page in
     * importEmbeddingsVsdx as host size divided by embedded object size. koefScale is the smaller
     * of the X and Y factors and replaces currentPageScale in embedded mode; all three stay 1
     * otherwise.
     */
    private double koefScale = 1;
    private double koefScaleX = 1;
    private double koefScaleY = 1;

    /**
     * Layer given to graphics of the shape being converted. convertVsdxShape sets it from the
     * shape's LayerMember on entry, and restores it after a block's children are converted, since
     * each child overwrites it.
     */
    private double currentLayerID;
    /**
     * Layer created for the current page in importVsdx, or passed in by the caller for an embedded
     * drawing; shapes with no known layer membership fall back to it.
     */
    private double currentPageLayerID;
    /**
     * Per page: layer row id in the VSDX page to the scheme layer id created or reused for it.
     */
    private Map<String, Double> layerIDs;
    /**
     * Per page: layer row id to the raw colour cell of that layer, read when deciding
     * currentLayerColor.
     */
    private Map<String, String> layerColors;
    /**
     * Every scheme layer built so far, by id. In importVsdx it survives across pages, so layer
     * styles and font colours can be looked up while shapes are converted.
     */
    private Map<Double, PhxLayer> layers;

    /**
     * Glue requests gathered by findShapeConnect while shapes are converted, keyed by source shape
     * id. gluePageShapes applies those not already covered by the page's connect records. Replaced
     * by a new map for each page.
     */
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();
    /**
     * Source shape id to the ids of every graphic created for it; one shape can yield several
     * primitives, a wrapping block and a paragraph. connectShapes walks these lists to find glue
     * candidates.
     */
    private Map<String, DoubleList> visioShapesHash;
    /**
     * Top-level scheme objects of the current page. Their params are serialized from pageShapes
     * only after gluing, when glue points and join ids are final.
     */
    private DoubleHash<SchemeObject> pageObjects;
    /**
     * Every graphic created on the current page by id, nested children included, so gluing can
     * resolve the ids stored in visioShapesHash and parents.
     */
    private Map<Double, BaseGraphic> pageShapes;
    /**
     * Child graphic id to the id of the block that holds it. FindBaseGraphic climbs this chain so
     * gluing acts on the outermost registered block rather than on an inner part.
     */
    private Map<Double, Double> parents;
    /**
     * Master base id to the primitive id already created for it in the internal library, so
     * repeated inserts of the same base reuse one primitive.
     */
    private Map<String, Double> primsHash;
    private Map<String, BaseGraphic> containerObjects; // container shape objects, keyed by ID
    /**
     * Unlike containerObjects, this map is never replaced, so names from earlier pages stay in it;
     * a later shape with the same name overwrites the earlier entry.
     */
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();            // container shape objects, keyed by name
    private Map<String, VsdxShape> containerShapes; // VsdxShapes of type Container Shape.

    /**
     * Line and fill cells last read by applyShapeStyle with getStyle true. Later primitives of the
     * same shape are styled from these saved values when getStyle is false.
     */
    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    private Scheme scheme;
    private SchemeEngine engine;
    /**
     * Running order for top-level objects, root paragraphs and the library and table objects
     * written at the end; it is never reset, so it keeps increasing across pages.
     */
    private int orderIndex = 0;
    /**
     * How many more error messages logError may write; each import method resets it to 100.
     */
    private int cntErrors = MAX_LOG_ERRORS;

    private CONTENT_TYPE contentType;

    /**
     * Block of the master or base shape being built. enableEmbeddedText refuses embedded text
     * whose parent is this block, so such text stays an attribute or paragraph.
     */
    private GraphicBlock currentPrimitiveBlock = null;

    private static final double SIZE_STEP = 0.1;
    // Минимальное значение масштаба шрифта
    private static final double MIN_FONT_SCALE = 0.01;
    // Максимальное значение масштаба шрифта
    private static final double MAX_FONT_SCALE = 6;
    private static final int MAX_POLY_POINTS_COUNT = 4;

    private static final double GLUE_TOLERANCE = 0.001;
    private static final double RECT_TOLERANCE = 0.1;


    private static final String DEF_ATT_CAPTION = "Атрибут";

    private static final boolean USE_AUTO_SIZE = false;
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";

    /**
     * сколько сообщений или предупреждений записывать в лог
     */
    private static final int MAX_LOG_ERRORS = 100;
    private static final int gpfSnapToShapes = 128;

    /**
     * State shared by the lambdas of one convertVsdxShape call. AddCount counts graphics added for
     * the shape, AddIdx is where the first of them landed in the parent list or in schemeObjects,
     * IsPolylines records that an open line or spline was made, and GPDone stops glue points being
     * added again for non-polyline parts.
     */
    private static class ConvertShapeLocal {

        ArrayList<BaseGraphic> schemeObjects;
        int AddCount;
        int AddIdx;
        boolean IsPolylines;
        boolean GPDone;
        String ShapeId;
        int FirstShapeIdx;
    }

    /**
     * Working values of one convertText call. TextPinX/Y and TextLocX/Y hold raw inch values from
     * the cells; TextX/Y, TextWidth/Height, Size and the pin fields hold millimetres.
     */
    private static class ConvertTextLocal {

        String Text;
        String FontName;
        Paragraph Par;
        AttributeDef Att;
        int VertAlign;
        int HorzAlign;
        Color FontColor;
        boolean IsRoot;
        boolean IsSingle;
        boolean Empty;
        double FontSize;
        double FontHeight;
        double FontScale;
        byte FontStyle;
        byte fStyle;
        double PinX;
        double PinY;
        double LocPinX;
        double LocPinY;
        double TextX;
        double TextY;
        double TextPinX;
        double TextPinY;
        double TextLocX;
        double TextLocY;
        double TextWidth;
        double TextHeight;
        double Angle;
        boolean IsTextTransformRow;
        boolean CalcTextPos;

        BaseGraphic.RealPoint ParentCenter;
        BaseGraphic.RealPoint Size;
        BaseGraphic.RealPoint CenterShift;

        BaseGraphic.RealPoint Center;

        SchemeObject SchemeObject;
    }

    /**
     * Параметры для добавления полилинии
     */
    public static class AddPolyParams {

        /**
         * AddPoly copies pts into poly.Points before styling; noFill and noLine are passed on to
         * applyShapeStyle to force a transparent fill or border.
         */
        public final Polyline poly;
        public final boolean noFill;
        public final boolean noLine;
        public final BaseGraphic.RealPoints pts;

        public AddPolyParams(Polyline poly, boolean noFill, boolean noLine, BaseGraphic.RealPoints pts) {
            this.poly = poly;
            this.noFill = noFill;
            this.noLine = noLine;
            this.pts = pts;
        }
    }

    /**
     * Параметры для добавления стиля из описания Glue полученному дочернему
     * элементу
     */
    private static class AddStyleGlueChildParams {

        /**
         * Scheme type code handed to AddChild; the value 210 also makes the style step treat the
         * graphic as an open polyline.
         */
        public final int shapeType;
        public final BaseGraphic shape;
        public final boolean noFill;
        public final boolean noLine;

        public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine) {
            this.shape = shape;
            this.shapeType = shapeType;
            this.noFill = noFill;
            this.noLine = noLine;
        }
    }

    /**
     * Параметры для обработки glue-point
     */
    private static class AddGPParams {

        /**
         * vertIdx >= 0 takes the point from that vertex of the graphic instead of ptX/ptY;
         * contactNumber < 0 keeps the point's default number; isAutoGen sets autoGen to 1, which
         * glueContour requires before it snaps to an outline.
         */
        final boolean polyline;
        final int vertIdx;
        final int contactNumber;
        final double ptX;
        final double ptY;
        final boolean isAutoGen;

        public AddGPParams(boolean polyline, int vertIdx, int contactNumber, double ptX, double ptY, boolean isAutoGen) {
            this.polyline = polyline;
            this.vertIdx = vertIdx;
            this.contactNumber = contactNumber;
            this.ptX = ptX;
            this.ptY = ptY;
            this.isAutoGen = isAutoGen;
        }
    }

    /**
     * Converts a cell value in inches to millimetres: "0.5" gives 12.7. Parsing of the cell text,
     * and any use of the shape for it, is left to VsdxUtils.convertDouble.
     */
    public static double inchToMM(String value, VsdxShape shape) {
        return VsdxUtils.convertDouble(value, shape) * 25.4;
    }

    /**
     * Same parsing as inchToMM, but the inch value is converted to points by SchemeUtils.inchToPT.
     */
    static int inchToPT(String value, VsdxShape shape) {
        return SchemeUtils.inchToPT(VsdxUtils.convertDouble(value, shape));
    }

    /**
     * Разбор библиотеки vssx
     *
     * @param content содержимое документа
     * @return разобранная библиотека или null для пустого содержимого
     * @throws Exception
     */
    private Vsdx parseVssx(byte[] content) throws Exception {
        // Empty or missing content yields null before any progress is posted, so the caller gets
        // no library.
        if (content == null || content.length == 0) {
            return null;
        }
        putStateCaption("Выполняется импорт библиотеки");
        putStateText("Статус: анализ объектов библиотеки");
        Core.logger.info("Выполняется анализ библиотеки Visio");
        Vsdx vsdx = new Vsdx();
        vsdx.setFromOldFormat(isFromOldFormat);
        VsdxParser vsdxParser = new VsdxParser(content);
        VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        // Progress runs to two steps per master plus one, but the second step is posted only for
        // kept masters, so the bar can jump when maxPosition is posted at the end.
        int cntMasters = vsdxParser.countMasters();
        int curPosition = 1;
        int maxPosition = cntMasters * 2 + 1;
        putStateProgressMax(maxPosition);
        for (int masterIdx = 0; masterIdx < cntMasters; masterIdx++) {
            putStateProgressPosition(curPosition++);
            VsdxMasterParser masterParser = vsdxParser.getMaster(masterIdx);
            if (masterParser != null) {
                VsdxMaster vsdxMaster = masterParser.getVsdxMaster(vsdx);
                // A master is kept unless it is hidden or has pattern flags; importHiddenPaths
                // keeps those too. Kept masters add their shape count to totalShapes.
                if (vsdxMaster != null && (importHiddenPaths || (!vsdxMaster.isHidden && !vsdxMaster.isPatternFlags))) {
                    vsdx.masters.add(vsdxMaster);
                    putStateProgressPosition(curPosition++);
                    int cnt = vsdxMaster.shapes == null ? 0 : vsdxMaster.shapes.size();
                    vsdx.totalShapes += cnt;
                }
            }
        }
        putStateProgressPosition(maxPosition);
        Core.logger.info("Выполнен анализ " + vsdx.totalShapes + " фигур библиотеки Visio");
        return vsdx;
    }

    /**
     * Разбор документа vsdx (сам документ Visio)
     *
     * @param content содержимое документа
     * @return разобранный документ или null для пустого содержимого
     * @throws Exception
     */
    private Vsdx parseVsdx(byte[] content) throws Exception {
        return parseVsdx(content, false);
    }
    /**
     * silent suppresses caption, status text, log lines and progress positions (used for embedded
     * drawings); putStateProgressMax and the every-1000-shapes status text are still sent.
     */
    private Vsdx parseVsdx(byte[] content, boolean silent) throws Exception {
        if (content == null || content.length == 0) {
            return null;
        }
        if (!silent) {
            putStateCaption("Выполняется импорт схемы");
            putStateText("Статус: анализ объектов схемы");
            Core.logger.info("Выполняется анализ документа Visio");
        }
        Vsdx vsdx = new Vsdx();
        vsdx.setFromOldFormat(isFromOldFormat);
        VsdxParser vsdxParser = new VsdxParser(content);
        // All themes are parsed before any page, so shapes can find them when themes are applied
        // in importVsdx.
        for (int i = 0; i < vsdxParser.countThemes(); i++) {
            vsdx.themes.add(vsdxParser.parseTheme(i));
        }
        VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        int cntPages = vsdxParser.countPages();
        int curPosition = 1;
        // Four progress steps per page: page parsed, layers parsed, shapes parsed, connects read;
        // plus one final step.
        int maxPosition = cntPages * 4 + 1;
        putStateProgressMax(maxPosition);
        for (int pageIdx = 0; pageIdx < cntPages; pageIdx++) {
            if (!silent) {
                putStateProgressPosition(curPosition++);
            }
            VsdxPageParser pageParser = vsdxParser.getPageParser(pageIdx);
            if (pageParser != null) {
                VsdxPage vsdxPage = pageParser.parsePage(vsdx);
                if ("1".equals(vsdxPage.getBackground())) { // фоновые страницы откладываем, чтобы сложить в конец
                    if (vsdx.backPages == null) {
                        vsdx.backPages = new ArrayList<>();
                    }
                    vsdx.backPages.add(vsdxPage);
                } else {
                    vsdx.pages.add(vsdxPage);
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                int countLayers = pageParser.countLayers();
                vsdx.totalLayers += countLayers;
                for (int layerIdx = 0; layerIdx < countLayers; layerIdx++) {
                    VsdxLayer vsdxLayer = pageParser.parseLayer(layerIdx);
                    vsdxPage.getLayers().add(vsdxLayer);
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                int shapesCount = pageParser.countShapes();
                for (int shapeIdx = 0; shapeIdx < shapesCount; shapeIdx++) {
                    VsdxShapeParser shapeParser = pageParser.getShapeParser(shapeIdx);
                    if (shapeParser != null) {
                        // Each top-level shape gets its own model bound to the page. Shapes with a
                        // master base are also recorded in baseShapes under that base id, so
                        // importVsdx can turn them into library primitives before converting
                        // pages.
                        VsdxShape vsdxShape = new VsdxShape(vsdx, null, vsdxPage);
                        VsdxMasterParser masterParser = shapeParser.getMasterParser();
                        shapeParser.parseShape(vsdxShape, false, masterParser);
                        vsdxPage.getShapes().add(vsdxShape);
                        if (vsdxShape.isMasterBase()) {
                            vsdx.baseShapes.put(vsdxShape.getMasterBaseID(), vsdxShape.getMasterVsdxShape());
                        }
                        vsdx.totalShapes++;
                        if (vsdx.totalShapes % 1000 == 0) {
                            putStateText("Статус: анализ объектов схемы (обработано " + vsdx.totalShapes + " фигур)");
                        }
                    }
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                for (int connectIdx = 0; connectIdx < pageParser.countConnects(); connectIdx++) {
                    VsdxConnect connect = pageParser.getConnect(connectIdx);
                    if (connect != null) {
                        vsdxPage.getConnects().add(connect);
                    }
                }
            }
        }
        // фоновые страницы в конец
        if (vsdx.backPages != null) {
            // Background pages come after all foreground pages, so page indexes and ids in
            // importVsdx follow this order.
            vsdx.pages.addAll(vsdx.backPages);
        }
        VsdxWindowsParser windowParser = vsdxParser.getWindowsParser();
        if (windowParser != null) {
            // The id of the page open in the saved window; importEmbeddingsVsdx starts its page
            // chain from it.
            vsdx.currentPage = windowParser.parseCurrentPageID();
        }
        VsdxCommentsParser commentsParser = vsdxParser.getCommentsParser();
        if (commentsParser != null) {
            List<VsdxComment> comments = commentsParser.parseComments();
            if (comments != null && !comments.isEmpty()) {
                for (VsdxComment comment : comments) {
                    // A comment is dropped when it names no page or an unknown page; with a page
                    // but no shape it belongs to the page, otherwise to the last shape of the
                    // found path.
                    if (SchemeUtils.isEmpty(comment.PageID)) {
                        continue;
                    }
                    VsdxPage page = vsdx.findPage(comment.PageID);
                    if (page == null) {
                        continue;
                    }
                    // комментарий к странице (не к фигуре)
                    if (SchemeUtils.isEmpty(comment.ShapeID)) {
                        page.getComments().add(comment);
                        continue;
                    }
                    // найдем фигуру, которой принадлежит коммент (последняя в найденном пути)
                    VsdxShape[] findShapePath = page.findShapePath(comment.ShapeID);
                    if (findShapePath == null || findShapePath.length == 0) {
                        continue;
                    }
                    VsdxShape s = findShapePath[findShapePath.length - 1];
                    s.getComments().add(comment);
                }
            }
        }
        if (!silent) {
            putStateProgressPosition(maxPosition);
            Core.logger.info("Выполнен анализ " + vsdx.totalShapes + " фигур документа Visio");
        }
        return vsdx;
    }

    /**
     * Возвращает имя, которого нет в наборе: при совпадении к имени
     * добавляется номер через пробел
     */
    public static String updateName(String name, Set<String> names) {
        // Example: with "A" and "A 1" already in names, "A" becomes "A 2". The method does not add
        // the result to names; callers do that to reserve it.
        assert name != null;
        assert names != null;
        String result = name;
        for (int index = 1; names.contains(result); index++) {
            result = name + ' ' + index;
        }
        return result;
    }

    public byte[] importWmf(byte[] content) throws Exception {
        // Builds a minimal scheme with one cosmetic layer and, when the bytes are recognised as
        // EMF or WMF, one image object sized to its bitmap; unrecognised input still yields a
        // saved scheme, just without an image or layer.
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;

        putStateText("Статус: создание объектов схемы");
        Core.logger.info("Выполняется создание объектов схемы");

        int maxPosition = 1;

        putStateProgressMax(maxPosition);

        PhxImage image = null;
        if (EmfReader.isEmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseEmfImage(content);
        }
        else if (EmfReader.isWmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            // WMF data carries no extents here, so the reader's default pixel sizes are used for
            // both axes.
            image = emfReader.parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS);
        }

        if (image!=null) {
            double layerId = Core.generateId();
            // Type code 204 is what this class uses for every layer object it writes.
            SchemeObject layerObject = new SchemeObject(layerId, 204);
            PhxLayer phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            phxLayer.Cosmetic = true;
            phxLayer.setCaption("Косметический слой");
            layerObject.setParams(phxLayer.asBinary());
            updateModifiedInfo(layerObject);
            scheme.placeLast(layerObject);


            image.initClipPoints();
            // The image sides are set to the bitmap's pixel width and height, so no scaling to a
            // target size happens here.
            image.SideX = image.BmpWidth;
            image.SideY = image.BmpHeight;

            image.ID = Core.generateId();
            image.LayerID = layerId;

            // Type code 218 is what this class uses for image objects, here and for bitmap and
            // metafile shapes.
            SchemeObject obj = new SchemeObject(image.ID, 218);
            obj.setParams(image.asBinary());
            updateModifiedInfo(obj);
            scheme.placeLast(obj);
        }

        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа Wmf/Emf выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scheme.saveAll(out, null, true, false, false);
        return out.toByteArray();
    }

    /**
     * Если блок содержит единственный вложенный блок, возвращает этот вложенный блок.
     */
    GraphicBlock correctPrimitiveBlock(GraphicBlock block) {
        // Example: a master whose content became one group block returns that inner group instead
        // of a wrapper holding it. Null blocks, empty blocks, blocks with several children and
        // blocks whose single child is not type 202 come back unchanged.
        if (block == null || block.Objects == null || block.Objects.size() != 1)
            return block;

        BaseGraphic bg = block.Objects.get(0);
        if (bg == null || bg.shapeType() != 202)
            return block;

        return (GraphicBlock)bg;
    }

    /**
     * Метод для импорта библиотеки примитивов из vssx-файла.
     *
     * @param content - поток содержимого для импорта.
     * @return содержимое в виде массива байтов.
     */
    public byte[] importVssx(byte[] content) throws Exception {
        // contentType is set only when still unset, so a value set earlier by another import is
        // kept.
        if (contentType == null) contentType = CONTENT_TYPE.VSSX;

        Vsdx vsdx = parseVssx(content);
        if (vsdx == null) return null;

        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        // Layer 0 acts as a cosmetic layer for lookups in applyShapeStyle and convertArrows; it is
        // never written as an object into the library.
        layers = new HashMap<>();
        PhxLayer phxLayer = new PhxLayer();
        double layerId = 0;
        phxLayer.ID = layerId;
        phxLayer.Cosmetic = true;
        layers.put(layerId, phxLayer);
        phxLayer.setCaption("Косметический слой");

        PrimLibrary library = new PrimLibrary(0.0);

        putStateText("Статус: создание образцов библиотеки примитивов");
        Core.logger.info("Выполняется создание образцов библиотеки примитивов");

        int cntMasters = vsdx.masters == null ? 0 : vsdx.masters.size();
        int maxPosition = 1 + cntMasters;
        int curPosition = 1;

        putStateProgressMax(maxPosition);

        // Error logging is limited per import run, not per master.
        cntErrors = 100;

        for (int i = 0; i < cntMasters; i++) {
            VsdxMaster master = vsdx.masters.get(i);
            if (master == null) continue;

            Core.logger.info("Выполняется создание образца " + getMasterInfo(master));

            putStateProgressPosition(curPosition++);

            // convertVsdxShape writes into these maps, so they are replaced for each master to
            // keep masters from seeing each other's shapes and containers.
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();

            // A PageScale of 0 is treated as 1; the scale then falls back to 1 when DrawingScale
            // is near zero.
            double pageScale = VsdxUtils.convertDouble(master.PageScale, null);
            double drawingScale = VsdxUtils.convertDouble(master.DrawingScale, null);
            if (pageScale == 0)pageScale = 1;
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;


            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            currentPrimitiveBlock = block;

            VsdxShape textShape = null;
            int cnt = master.shapes == null?0:master.shapes.size();
            for (int j = 0; j < cnt; j++) {
                VsdxShape shape = master.shapes.get(j);
                if (shape == null) continue;

                shape.applyStyles(false);

                // The first non-null shape of the master supplies the font and the text position
                // for the attribute added by addTextToMaster.
                if (textShape == null) {
                    textShape = shape;
                }

                try {
                    // A failure in one shape is logged and the loop moves on, so one bad shape
                    // does not drop the whole master.
                    convertVsdxShape(shape, block, true, false, false,0,new BaseGraphic.RealPoint());
                }  catch(Exception e) {
                    logError(shape, e);
                }
            }

            // Cleared before the next master so enableEmbeddedText stops refusing text for this
            // block.
            currentPrimitiveBlock = null;

            block = correctPrimitiveBlock(block);

            // calcOrgAndAjust must run before addTextToMaster, which reads the block origin and
            // its min/max points to place the attribute.
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            updateInscribeAttributes(block);
            addTextToMaster(textShape, block);

            Primitive primitive = new Primitive();
            primitive.BG = block;
            primitive.PrimParams = block.BlockParams;
            // Control points are collected from the block's direct children and made relative to
            // the block origin set just above.
            primitive.PrimControlPoints = getBlockContrlPoints(block);
            primitive.setID(block.ID);
            // Masters without a name get a caption built from their id.
            primitive.Caption = master.Name != null && !master.Name.isEmpty() ? master.Name : "Мастер." + master.ID;
            library.Primitives.put(primitive.key(), primitive);
            if (block.StringProps == null)block.StringProps = new TextProps();
            block.StringProps.Caption = primitive.Caption;

            // Container links are built from the maps filled while this master was converted,
            // before they are replaced for the next one.
            initContainers();
        }

        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт библиотеки примитивов vssx выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        // The library, not a scheme, is serialized: only primitives built from masters end up in
        // the output.
        library.store(writer);
        writer.flush();
        return out.toByteArray();
    }

    /**
     * Преобразует документ Visio в документ Scheme Aves
     * @param content содержимое документа Visio
     * @return байты документа Scheme или null, если документ Visio не разобран
     */
    public byte[] importVsdx(byte[] content) throws Exception {
        // Unlike importVssx, the content type is always overwritten here.
        contentType = CONTENT_TYPE.VSDX;
        var vsdx = parseVsdx(content);

        if (vsdx == null) {
            return null;
        }

        scheme = new Scheme();
        engine = new SchemeEngine(scheme);

        engine.InitTmpProps();
        scheme.primInsFlags = 0;

        // объём работы для индикатора выполнения
        putStateText("Статус: создание объектов схемы");
        Core.logger.info("Выполняется создание объектов схемы");
        // Progress covers one step for setup, one per layer, one per shape and one per base shape.
        int maxPosition = 1
                + vsdx.totalLayers
                + vsdx.totalShapes;
        if (vsdx.baseShapes != null) {
            maxPosition += vsdx.baseShapes.size();
        }
        int curPosition = 0;
        putStateProgressMax(maxPosition);
        putStateProgressPosition(curPosition++);

        // добавляем свойства
        scheme.placeLast(scheme.createPropObject(-6));
        scheme.placeLast(scheme.createPropObject(-30));
        scheme.placeLast(scheme.createPropObject(-34));
        scheme.placeLast(scheme.createPropObject(-7));
        scheme.placeLast(scheme.createPropObject(-26));
        scheme.placeLast(scheme.createPropObject(-4));
        scheme.placeLast(scheme.createPropObject(-22));
        scheme.placeLast(scheme.createPropObject(-5));
        scheme.placeLast(scheme.createPropObject(-18));
        scheme.placeLast(scheme.createPropObject(-3));
        scheme.placeLast(scheme.createPropObject(-15));
        scheme.placeLast(scheme.createPropObject(-31));
        scheme.placeLast(scheme.createPropObject(-32));
        scheme.placeLast(scheme.createPropObject(-13));
        scheme.placeLast(scheme.createPropObject(-27));
        scheme.placeLast(scheme.createPropObject(-2));
        scheme.placeLast(scheme.createPropObject(-11));
        scheme.placeLast(scheme.createPropObject(-1));
        scheme.placeLast(scheme.createPropObject(-23));
        scheme.placeLast(scheme.createPropObject(-9));
        scheme.placeLast(scheme.createPropObject(-33));
        scheme.placeLast(scheme.createPropObject(-19));
        scheme.placeLast(scheme.createPropObject(-28));
        scheme.placeLast(scheme.createPropObject(-24));
        scheme.placeLast(scheme.createPropObject(-20));
        scheme.placeLast(scheme.createPropObject(-16));
        scheme.placeLast(scheme.createPropObject(-29));
        scheme.placeLast(scheme.createPropObject(-14));
        scheme.placeLast(scheme.createPropObject(-25));
        scheme.placeLast(scheme.createPropObject(-12));
        scheme.placeLast(scheme.createPropObject(-21));
        scheme.placeLast(scheme.createPropObject(-10));
        scheme.placeLast(scheme.createPropObject(-8));

        putStateProgressPosition(curPosition++);

        // получим основные структуры
        Set<String> layerNames = new HashSet<>();
        layers = new HashMap<>();
        primsHash = new HashMap<>();
        int pageIndex = 0;
        int layerOrder = 1;
        // Id of the cosmetic layer created on the first page; VSDX layers named like it on that
        // page are mapped to it.
        double cosmLayerID = 0;

        cntErrors = 100;

        // преобразуем служебные фигуры
        if (vsdx.baseShapes != null && !vsdx.baseShapes.isEmpty()) {
            // Base shapes are converted before pages because page shapes with a master base link
            // to them through libShape.getAvesID(), which is set here via setAvesID.
            scheme.internalLib = new PrimLibrary(0);
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();

            for (var shape : vsdx.baseShapes.values()) {
                putStateProgressPosition(curPosition++);
                if (shape.getVsdxMaster() == null) {
                    continue;
                }
                double pageScale = VsdxUtils.convertDouble(shape.getVsdxMaster().PageScale, null);
                double drawingScale = VsdxUtils.convertDouble(shape.getVsdxMaster().DrawingScale, null);

                if (pageScale == 0) {
                    pageScale = 1;
                }
                currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

                // The primitive id differs from the block id; the primitive id is what page shapes
                // store as SourceID.
                double primId = Core.generateId();
                var block = new GraphicBlock();
                block.setEngine(engine);
                block.ID = Core.generateId();
                currentPrimitiveBlock = block;

                shape.applyStyles(false);

                try {
                    convertVsdxShape(shape, block, true, false, false, 0, new BaseGraphic.RealPoint());
                } catch (Exception e) {
                    logError(shape, e);
                }

                currentPrimitiveBlock = null;

                block = correctPrimitiveBlock(block);

                Primitive prim = new Primitive();
                prim.setID(primId);
                shape.setAvesID(primId);
                prim.ImportID = shape.getBaseID();
                prim.Imported = true;
                // The primitive is registered before its content is finished; BG and caption are
                // filled in below.
                scheme.internalLib.Primitives.put(primId, prim);

                updateInscribeAttributes(block);

                addTextToMaster(shape, block);

                block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

                prim.BG = block;

                // Captions are numbered by library size, e.g. the third primitive gets number 3.
                prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
                prim.PrimParams = block.BlockParams;
            }

            initContainers();
        }

        int cntPages = vsdx.pages == null ? 0 : vsdx.pages.size();
        for (int i = 0; i < cntPages; i++) {
            var page = vsdx.pages.get(i);
            if (page == null) {
                continue;
            }
            Core.logger.info("Выполняется создание объектов страницы " + getPageInfo(page));

            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();

            double pageScale = VsdxUtils.convertDouble(page.getPageScale(), null);
            double drawingScale = VsdxUtils.convertDouble(page.getDrawingScale(), null);
            // Ruler origins are converted to millimetres and later subtracted from every top-level
            // object's position.
            double pageRulerOriginX = page.getXRulerOrigin() == null ? 0 : inchToMM(page.getXRulerOrigin(), null);
            double pageRulerOriginY = page.getYRulerOrigin() == null ? 0 : inchToMM(page.getYRulerOrigin(), null);

            if (pageScale == 0) {
                pageScale = 1;
            }
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;


            double pageId;
            boolean isBackPage = "1".equals(page.getBackground());
            // The first page always gets id 1. Later pages use an id already given to them, which
            // happens to background pages referenced by earlier pages, or a new one.
            if (pageIndex == 0) {
                pageId = 1;
                if (isBackPage) {
                    page.setAvesID(pageId);
                }
            } else {
                pageId = page.getAvesID();
                if (pageId == 0) {
                    pageId = Core.generateId();
                }
            }

            // Type code 116 is what this class uses for page objects.
            var pageObject = new SchemeObject(pageId, 116);
            pageObject.setOrder(pageIndex);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(os);

            if (page.getName() != null && !page.getName().isEmpty()) {
                // Page params are a tagged record: tag 1 name, 2 nested layout, 5 background flag,
                // 6 background page id, 11 notes, and tags 9 and 202 for line-jump settings.
                writer.putString(1, page.getName());
            }

            var layout = convertPageLayout(page);
            if (layout != null) {
                var os2 = new ByteArrayOutputStream();
                var writer2 = new TaggedWriter(os2);
                layout.store(writer2);
                writer2.flush();
                if (os2.size() > 0) {
                    writer.putRaw(2, os2);
                }
            }
            if (isBackPage) {
                writer.putBool(5, true);
            }

            // A referenced background page receives its id here if it has none, so the same id is
            // used when that page itself is converted later.
            var backPage = vsdx.pageById(page.getBackPage());
            if (backPage != null) {
                if (backPage.getAvesID() == 0) {
                    backPage.setAvesID(Core.generateId());
                }
                writer.putDouble(6, backPage.getAvesID());
            }

            var pageNotes = convertVsdxComments(page.getComments());
            if (pageNotes != null) {
                var bytes = pageNotes.asBinary();
                if (bytes != null && bytes.length > 0) {
                    writer.putRaw(11, bytes);
                }
            }

            // Code 1 takes the X jump size, 2 the Y size, any other positive code the smaller of
            // the two; 0 or below writes no jump record.
            int lineJumpCode = page.getLineJumpCodeValue();
            if (lineJumpCode > 0) {
                double lineJumpSize;
                switch (lineJumpCode) {
                    case 1:
                        lineJumpSize = page.getLineJumpSizeX();
                        break;
                    case 2:
                        lineJumpSize = page.getLineJumpSizeY();
                        break;
                    default:
                        lineJumpSize = Math.min(page.getLineJumpSizeX(), page.getLineJumpSizeY());
                        break;
                }

                int lineJumpType = page.getLineJumpType();
                var os3 = new ByteArrayOutputStream();
                var writer3 = new TaggedWriter(os3);
                // Only non-default values go into the nested record: the type when it differs from
                // VsdxPage's default, the size when it differs from 2.
                if (lineJumpType != VsdxPage.getLineJumpDefType()) {
                    writer3.putInt32(2, lineJumpType);
                }
                if (!SchemeUtils.isEqual(lineJumpSize, 2, 0.000001)) {
                    writer3.putDouble(3, lineJumpSize);
                }
                writer3.flush();

                writer.putEmpty(9);
                writer.putRaw(202, os3.toByteArray());
            }
            writer.flush();
            if (os.size() > 0) {
                pageObject.setParams(os.toByteArray());
            }
            scheme.placeLast(pageObject);


            // устанавливаем слои
            layerIDs = new HashMap<>();
            layerColors = new HashMap<>();
            shapeConnects = new HashMap<>();

            double layerId;
            PhxLayer phxLayer;
            // The cosmetic layer is created once, on the first page, and is shared by all pages.
            if (i == 0) {
                cosmLayerID = layerId = Core.generateId();
                var layerObject = new SchemeObject(layerId, 204);
                layerObject.setOrder(layerOrder++);
                phxLayer = new PhxLayer();
                phxLayer.ID = layerId;
                phxLayer.Cosmetic = true;
                String name = updateName("Косметический слой", layerNames);
                layerNames.add(name);
                layers.put(layerId, phxLayer);
                phxLayer.setCaption(name);
                // PageId is written only for pages other than the first, whose id is 1.
                if (pageId > 1) {
                    phxLayer.PageId = pageId;
                }
                layerObject.setParams(phxLayer.asBinary());
                updateModifiedInfo(layerObject);
                scheme.placeLast(layerObject);
            }
            // The page layer object is created now but its params are written only after the layer
            // loop, because a VSDX layer with the page's name updates this same layer.
            layerId = Core.generateId();
            if (!isEmbeddingsVsdx) {
                currentPageLayerID = layerId;
            }
            var pageLayerObject = new SchemeObject(layerId, 204);
            phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            String name = page.getName();
            name = updateName(name, layerNames);
            layerNames.add(name);
            layers.put(layerId, phxLayer);
            phxLayer.setCaption(name);
            // The page's line, fill and text styles set the page layer's pen, brush and font
            // defaults; each cell is applied only when present.
            if (vsdx.styles != null) {
                VsdxStyle style;
                style = page.getLineStyle() == null || page.getLineStyle().isEmpty() ? null : vsdx.styles.get(page.getLineStyle());
                if (style != null && style.cellValues != null) {
                    boolean transp = "1".equals(style.cellValues.get("LineColorTrans"));
                    if (style.cellValues.containsKey("LinePattern")) {
                        phxLayer.PenPattern = VsdxUtils.convertLineStyle(style.cellValues.get("LinePattern"), transp);
                    }
                    if (style.cellValues.containsKey("LineColor")) {
                        phxLayer.pColor = vsdx.parseColor(style.cellValues.get("LineColor"));
                    }
                    if (style.cellValues.containsKey("LineWeight")) {
                        // Line width in millimetres is scaled by the page scale and rounded with
                        // tolerance 0.1; e.g. LineWeight 0.01 in at scale 1 gives about 0.25 mm
                        // before rounding.
                        phxLayer.lWidth = SchemeUtils.roundWithTol(Math.abs(currentPageScale * inchToMM(style.cellValues.get("LineWeight"), null)), 0.1, true);
                    }
                }
                style = page.getFillStyle() == null || page.getFillStyle().isEmpty() ? null : vsdx.styles.get(page.getFillStyle());
                if (style != null && style.cellValues != null) {
                    boolean transp = "1".equals(style.cellValues.get("FillForegndTrans"));
                    if (style.cellValues.containsKey("FillPattern")) {
                        phxLayer.BrushPattern = VsdxUtils.convertFillStyle(style.cellValues.get("FillPattern"), transp);
                    }
                    if (style.cellValues.containsKey("FillForegnd")) {
                        phxLayer.bColor = vsdx.parseColor(style.cellValues.get("FillForegnd"));
                    }
                    if (style.cellValues.containsKey("FillBkgnd")) {
                        phxLayer.BkColor = vsdx.parseColor(style.cellValues.get("FillBkgnd"));
                    }
                }
                style = page.getTextStyle() == null || page.getTextStyle().isEmpty() ? null : vsdx.styles.get(page.getTextStyle());
                if (style != null && style.characterValues != null && style.characterValues.containsKey("Color")) {
                    phxLayer.FontColor = vsdx.parseColor(style.characterValues.get("Color"));
                }
            }
            if (pageId > 1) {
                phxLayer.PageId = pageId;
            }

            int countLayers = page.getLayers() == null ? 0 : page.getLayers().size();
            for (int j = 0; j < countLayers; j++) {
                putStateProgressPosition(curPosition++);
                VsdxLayer layer = page.getLayers().get(j);
                // Layers without a name are named after their row id so they still get a caption.
                if (layer.getName() == null || layer.getName().isEmpty()) {
                    layer.setName("Layer Row=" + layer.getID());
                }
                // On the first page only, a VSDX layer named like the cosmetic layer is mapped
                // onto it and no new layer is made.
                if (i == 0 && SchemeUtils.isEqual(layer.getName(), "Косметический слой")) {
                    layerIDs.put(layer.getID(), cosmLayerID);
                } else {
                    // A layer named like the page reuses the page layer: its colours and
                    // visibility are written into it, but no separate object is created.
                    boolean isPageLayer = SchemeUtils.isEqual(layer.getName(), page.getName());
                    if (isPageLayer) {
                        layerId = currentPageLayerID;
                        phxLayer = layers.get(layerId);
                    } else {
                        layerId = Core.generateId();
                        phxLayer = new PhxLayer();
                    }
                    layerIDs.put(layer.getID(), layerId);
                    layerColors.put(layer.getID(), layer.getColor());

                    // Layer colour overrides any style colour for pen, brush and font; background
                    // is always white.
                    Color color = vsdx.parseColor(layer.getColor());
                    phxLayer.pColor = color;
                    phxLayer.bColor = color;
                    phxLayer.FontColor = color;
                    phxLayer.BkColor = Color.WHITE;
                    phxLayer.Visible = layer.isVisible();
                    phxLayer.Selectable = !layer.isLock();

                    // Only separate layers get transparency, id, caption and their own object;
                    // e.g. ColorTrans 0.5 gives transparency 127.
                    if (!isPageLayer) {
                        double transparency = VsdxUtils.convertDouble(layer.getColorTrans(), null);
                        if (transparency > 0) {
                            phxLayer.TransparentBorder = phxLayer.Transparent = (int) (255 * transparency);
                        }
                        phxLayer.ID = layerId;
                        if (pageId > 1) {
                            phxLayer.PageId = pageId;
                        }
                        name = layer.getName();
                        name = updateName(name, layerNames);
                        layerNames.add(name);
                        layers.put(layerId, phxLayer);
                        phxLayer.setCaption(name);

                        var layerObject = new SchemeObject(layerId, 204);
                        layerObject.setOrder(layerOrder++);
                        layerObject.setParams(phxLayer.asBinary());
                        updateModifiedInfo(layerObject);
                        scheme.placeLast(layerObject);
                    }
                }
            }

            // The page layer is written after the other layers, with the next order number, once
            // its settings are final.
            phxLayer = layers.get(currentPageLayerID);
            assert phxLayer != null;
            pageLayerObject.setParams(phxLayer.asBinary());
            pageLayerObject.setOrder(layerOrder++);
            updateModifiedInfo(pageLayerObject);
            scheme.placeLast(pageLayerObject);

            int cnt = page.getShapes() == null ? 0 : page.getShapes().size();
            // загрузка и распределение по слоям графических объектов
            for (int j = 0; j < cnt; j++) {
                putStateProgressPosition(curPosition++);
                VsdxShape shape = page.getShapes().get(j);
                if (shape != null) {
                    // With a theme, styles are applied first with the theme flag and the theme
                    // then adds its colours using the page variation index; otherwise plain styles
                    // are applied.
                    var optTheme = VsdxTheme.getTheme(page, shape);
                    if (optTheme.isPresent()) {
                        shape.applyStyles(true);
                        int varColor = SchemeUtils.convertInt(page.getVariationColorIndex());
                        optTheme.get().applyStyleToShape(shape, varColor);
                    } else {
                        shape.applyStyles(false);
                    }

                    try {
                        // Top-level shapes have no parent, so their graphics become page objects;
                        // errors are logged per shape.
                        convertVsdxShape(shape, null, true, false, false, 0, new BaseGraphic.RealPoint());
                    } catch (Exception e) {
                        logError(shape, e);
                    }
                }
            }
            // Container links must be built before gluing and serialization, since they set
            // ContainerID on converted graphics.
            initContainers();

            putStateText("Статус: соединение фигур");

            // соединим фигуры между собой
            gluePageShapes(page);
            putStateProgressPosition(maxPosition);

            // Params are serialized only now, after gluing, so join ids and flags set on glue
            // points are saved. X moves left by the ruler origin while Y moves up, matching the
            // negated Y used for scheme positions in this class.
            pageObjects.forEach(obj -> {
                var bg = pageShapes.get(obj.getID());
                assert bg != null;
                try {
                    if (pageRulerOriginX != 0) {
                        bg.OrgX -= pageRulerOriginX;
                    }
                    if (pageRulerOriginY != 0) {
                        bg.OrgY += pageRulerOriginY;
                    }
                    obj.setParams(bg.asBinary());
                    updateModifiedInfo(obj);
                    scheme.placeLast(obj);
                } catch (IOException ex) {
                    // An IOException cannot leave the lambda directly, so it is wrapped in an
                    // unchecked exception.
                    throw new InformException("Ошибка конвертации VSDX", ex);
                }
            });

            layerNames.clear();
            pageIndex++;
        }

        // внедрим библиотечные примитивы в документ
        if (scheme.internalLib != null && scheme.internalLib.Primitives != null) {
            // Library primitives built from base shapes or inserts are stored as type 117 objects
            // after all pages.
            for (var prim : scheme.internalLib.Primitives.values()) {
                var obj = new SchemeObject(prim.key(), 117);
                obj.setOrder(orderIndex++);
                obj.setParams(prim.asBinary());
                updateModifiedInfo(obj);
                scheme.placeLast(obj);
            }
        }

        // внедрим таблицы документа
        if (scheme.diagTables != null) {
            // Chart tables collected while diagrams were converted are stored as type 118 objects.
            for (var table : scheme.diagTables) {
                var obj = new SchemeObject(table.ID, 118);
                obj.setOrder(orderIndex++);
                obj.setParams(DiagramTable.diagramTableToBlob(table));
                updateModifiedInfo(obj);
                scheme.placeLast(obj);
            }
        }

        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа vsdx выполнен");

        var out = new ByteArrayOutputStream();
        scheme.saveAll(out, null, true, false, false);
        out.flush();
        var bytes = out.toByteArray();
        Core.logger.info("Создан документ aves ("+(bytes == null ? 0 : bytes.length)+"b)");

        return bytes;
    }
    /**
     * Runs after all shapes of a page or master are converted, when containerObjects is complete.
     * For each recorded container shape it gives an empty Container a placeholder rectangle,
     * records heading children with an edge code, and applies relationship rows: type 2 fills the
     * order list, types 4 to 9 set ContainerID on the member graphic.
     */
    private void initContainers() {

        if(containerShapes == null || containerObjects == null) return;

        containerShapes.forEach((shapeId, shape)->{
            BaseGraphic shapeObj = containerObjects.get(shapeId);
            Container container = null;
            if (shapeObj instanceof Container){

                container = (Container)shapeObj;
                if(container.Objects == null) container.Objects = new ArrayList<>();
                if(container.Objects.isEmpty()){
                    // An empty container gets one rectangle of the source shape's size, on the
                    // container's layer, with pen pattern 5 and brush pattern 1.
                    Rectangle rect = new Rectangle();
                    rect.PenPattern = 5;
                    rect.BrushPattern = 1;
                    BaseGraphic.RealPoint size = shape.getShapeSizeMM();
                    rect.SideX = size.X;
                    rect.SideY = size.Y;
                    rect.setEngine(this.engine);
                    rect.ID = Core.generateId();
                    rect.LayerID = container.LayerID;
                    container.Objects.add(rect);

                }
            } // Container

            if(container!=null && shape.getShapes()!=null) {
                int cntk = shape.getShapes().size();
                for (int k = 0; k < cntk; k++) {
                    VsdxShape child = shape.getShapes().get(k);
                    if (child != null && child.getContainerType() == VsdxShape.ContainerType.HEADING) {
                        Container.HeadingContainer h = new Container.HeadingContainer();
                        h.id = child.getAvesID();
                        // Edge code: "Right" 1, "Top" 2, "Bottom" 3, anything else, including a
                        // missing value, 0.
                        if ("Right".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 1;
                        else if ("Top".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 2;
                        else if ("Bottom".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 3;
                        else h.edge = 0;

                        if (container.Headings == null) container.Headings = new ArrayList<>();
                        container.Headings.add(h);
                    }
                }
            }

            // перейдем к связям
            if (shape.getRelationships() != null && !shape.getRelationships().isEmpty()) {
                for (String[] relations : shape.getRelationships()) {
                    // Each row's first element is the relationship type and the rest are shape
                    // ids; rows without any id are skipped.
                    if (relations == null || relations.length < 2) continue;
                    String type = relations[0];
                    switch (type) {
                        case "2": // ContainedVertex
                            // тут достаем ID всех вершин которые переданы как массив и заносим их в OrderRelationshipIds
                            if (container != null) {
                                int cnt = relations.length;
                                for (int r = 1; r < cnt; r++) {
                                    String bgID = relations[r];
                                    BaseGraphic bg = containerObjects.get(bgID);
                                    if (bg != null && bg.ID != 0) container.OrderRelationshipIds.add(bg.ID);
                                }
                            }
                            break;
                        case "4": // ContainedObject - Используется для ассоциирования фигуры с контейнером.
                        case "5": // Contains - Используется для ассоциирования фигуры с контейнером.
                        case "6": { // ContainsNotInList - Отображает, что фигура содержится в контейнере, но не считается частью списка элементов контейнера.
                            // определяем элемент связи, который является ID контейнера
                            String containerId = relations.length == 2 ? relations[1] : findContainerId(relations);
                            if (containerId != null) {
                                
                                BaseGraphic containerObj = containerObjects.get(containerId);
                                // When the id is not a known container id, the same text is tried
                                // as a container name.
                                if (!(containerObj instanceof Container)) 
                                    containerObj = containerObjectsByName.get(containerId);
                                
                                if(containerObj instanceof Container){ // нашли контейнер

                                    BaseGraphic bg = containerObjects.get(shapeId);
                                    if (bg != null) bg.ContainerID = containerObj.ID;
                                }
                            }
                            break;
                        }
                        case "7": // MemberOfContainer - Отображает, что фигура принадлежит контейнеру.
                        case "8": // MemberOfCollection - Отображает, что фигура принадлежит коллекции.
                        case "9": {// MemberOfList - Отображает, что фигура принадлежит к списку или таблице.
                            // определяем элемент связи, который является ID контейнера
                            String containerId = relations.length == 2 ? relations[1] : findContainerId(relations);
                            if (containerId != null) {
                                BaseGraphic containerObj = containerObjects.get(containerId);
                                if (containerObj instanceof Container) { // нашли контейнер
                                    BaseGraphic bg = containerObjects.get(shapeId);
                                    // Unlike types 4 to 6, these rows never replace a ContainerID
                                    // already set and do not try a lookup by name.
                                    if (bg != null && bg.ContainerID == 0) bg.ContainerID = containerObj.ID;
                                }
                            }
                            break;
                        }
                        case "1": // AlignName - Определяет порядок ключевых слов выравнивания, которые описывают, как элементы выровнены для определенной фигуры или группы фигур.
                        case "3": // ContainerMemberList - список ключевых слов позиционирования, по одному для каждой фигуры в контейнере. Определяет порядок ключевых слов выравнивания, которые описывают, как фигуры выровнены, чтобы другие фигуры, содержащиеся в контейнере, правильно выровнялись.
                        case "10": // ListContainer - Отображает, что фигура - это список или таблица и содержит дочерние фигуры.
                        case "11": // ListMember - Отображает, что фигура является частью списка или таблицы.
                        // Other relationship types carry no link that this import keeps.
                        default:
                    } // switch

                } // for
            }
        });
    }

    // поиск в массиве IDs ближайшего контейнера
    private String findContainerId(String[] relations){
        // An id is ruled out when another listed container shape names it in one of its own type
        // 4, 5 or 6 rows; the first id left, in row order, wins. Example: row {"5","3","7"} where
        // container 3 has row {"5","7"} rules out 7 and returns "3". Returns null when every id is
        // ruled out.
        String result = null;
        if (relations == null || relations.length<2) return result;
        assert containerShapes != null && !containerShapes.isEmpty();

        HashSet<String> allIDs = new HashSet<>();
        for (int i=1;i<relations.length;i++)
            if(relations[i] != null && !relations[i].isEmpty())
                allIDs.add(relations[i]);

        HashSet<String> disabledIDs = new HashSet<>();

        for(String id: allIDs){

            VsdxShape shape = containerShapes.get(id);
            if(shape == null) continue;

            for (String[] rels:shape.getRelationships()){

                if (rels == null || rels.length<2) continue;
                String type = rels[0];
                switch (type) {
                    case "4": // ContainedObject
                    case "5": // Contains
                    case "6": { // ContainsNotInList
                        for (int r=1;r<rels.length;r++){
                            String s = rels[r];
                            if(allIDs.contains(s)) disabledIDs.add(s);
                        }
                        break;

                    }
                    default: ;
                }

            }

        }

        for (int i=1;i<relations.length;i++){
            String s=relations[i];
            if(s != null && !s.isEmpty() && !disabledIDs.contains(s)){
                result = s;
                break;
            }
        }

        return result;
    }

    /**
     * Converts a radian cell to degrees with the sign reversed, then normalises; e.g. 1.5708 rad
     * becomes about -90 before SchemeEngine.NormAngle, and a result of 360 or more is reduced by
     * 360.
     */
    public static double convertAngle(String rad, VsdxShape shape){
        double result = -VsdxUtils.convertDouble(rad, shape)*180/Math.PI;
        result = SchemeEngine.NormAngle(result);
        if(result>=360) result -= 360;
        return result;

    }

    /**
     * Copies the origin, rotation centre, scale and angle computed by
     * VsdxUtils.getTransformPropsMM onto the graphic, adding centerShift to the centre. For a
     * Paragraph a scale other than 1 is never stored; the centre coordinate is mirrored instead
     * (centre minus twice props.Center), so text is repositioned rather than scaled.
     */
    private static void transformBG(VsdxShape vsdxShape, BaseGraphic bg, BaseGraphic.RealPoint size, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint centerShift){

        VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(vsdxShape, size, parentSize, bg instanceof Paragraph); //vsdx points -> mm
        bg.OrgX = props.OrgX;
        bg.OrgY = props.OrgY;
        if(bg.TransProps == null) bg.TransProps = new TransformProps();
        bg.TransProps.CenterX = props.CenterX + centerShift.X;
        bg.TransProps.CenterY = props.CenterY + centerShift.Y;
        if(props.ScaleX!=1){
            if(bg instanceof Paragraph)
                bg.TransProps.CenterX -= 2 * props.CenterX;
            else
                bg.TransProps.ScaleX = props.ScaleX;
        }
        if(props.ScaleY!=1){
            if(bg instanceof Paragraph)
                bg.TransProps.CenterY -= 2 * props.CenterY;
            else
                bg.TransProps.ScaleY = props.ScaleY;
        }
        bg.TransProps.Angle = props.Angle;
    }

    private void updateInscribeAttributes(GraphicBlock block){

    }

    /**
     * Adds glue points to a converted graphic. A root polyline or spline gets points on its first
     * and last vertex (contacts 1 and 2) when it has at most four vertices or fewer than two
     * connection points; otherwise each connection point becomes a glue point. The polyline
     * argument is replaced by a check of the graphic's type (210 or 212).
     */
    private void convertGluePoints(VsdxShape vsdxShape, BaseGraphic bg, boolean root, boolean polyline) {
        Consumer<AddGPParams> AddGP = prm -> {
            assert prm != null;
            double lPtX = prm.ptX;
            double lPtY = prm.ptY;
            // A vertex index overrides the given coordinates, so polyline end points follow the
            // actual geometry.
            if (prm.vertIdx >= 0) {
                lPtX = bg.getVertexX(prm.vertIdx);
                lPtY = bg.getVertexY(prm.vertIdx);
            }
            if (prm.polyline && bg instanceof Polyline)
                ((Polyline) bg).addGluePointToVertex(lPtX, lPtY, prm.vertIdx);
            else
                bg.addGluePoint(lPtX, lPtY);

            // Assumes the add call appended the new point at the end of GluePoints, so its extra
            // fields can be set.
            int gPIdx = bg.GluePoints.size() - 1;
            BaseGraphic.GluePoint gp = bg.GluePoints.get(gPIdx);

            if (prm.vertIdx >= 0) gp.vertIdx = prm.vertIdx;

            if (prm.contactNumber >= 0) gp.contactNumber = prm.contactNumber;

            if (prm.isAutoGen) gp.autoGen = 1;

        };

        polyline = bg.shapeType() == 210 || bg.shapeType() == 212;

        // TODO если Polyline развернут и находится под углом - то пока не определяем точки привязки
        boolean checkAngle = bg.TransProps == null || SchemeUtils.isEqual(bg.TransProps.Angle, 0);

        List<VsdxShape.VsdxConnectionPoint> connectionPoints =
                vsdxShape.getConnectionPoints(false, checkAngle, bg);

        if(
                root && polyline &&
                        (bg.getVerticesCount() <= 4 || connectionPoints == null || connectionPoints.size() < 2) )
        {
            // по умолчанию все полилинии встают линкером на старт и на энд, но под углом это может нарушаться
            AddGP.accept(new AddGPParams(true, 0, 1,0,0,
                    false));
            AddGP.accept(new AddGPParams(true,
                    bg.getVerticesCount() - 1, 2,0,0,
                    false));

        } else if (connectionPoints !=null){
            for (VsdxShape.VsdxConnectionPoint cp: connectionPoints){
                AddGP.accept(new AddGPParams(false,
                        -1, cp.getContactNumber(), cp.getX(), cp.getY(), cp.isIsAutoGen()));
            }
        
        }

        // For blocks, SchemeUtils.liftGluePoints is applied after the block's own points are
        // added.
        if(bg instanceof GraphicBlock) SchemeUtils.liftGluePoints((GraphicBlock)bg);

    }
    /**
     * Sets arrow types and sizes on a line; sizes depend on line width and the current scale.
     */
    private void convertArrows(VsdxShape shape, Polyline poly) {

        //begin
        poly.StartVisArrowType = VsdxUtils.convertArrowType(shape.getBeginArrow());
        poly.EndVisArrowType = VsdxUtils.convertArrowType(shape.getEndArrow());

        double lineWidth = poly.lWidth;
        // A width of -1 means the line takes its width from the layer, so the current layer's
        // width is used for arrow sizing.
        if(lineWidth == -1){
            PhxLayer layer = layers == null ? null : layers.get(currentLayerID);
            if(layer != null) lineWidth = layer.lWidth;
        }

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        poly.StartVisArrowSize =
                VsdxUtils.convertArrowSize(shape.getBeginArrowSize(), poly.StartVisArrowType, lineWidth, currentScale);

        //end
        poly.EndVisArrowSize =
                VsdxUtils.convertArrowSize(shape.getEndArrowSize(), poly.EndVisArrowType, lineWidth, currentScale);
    }

    /**
     * Sets the fill colour first, so an early return leaves a solid fill. Gradient stops come from
     * non-deleted rows, a missing colour defaulting to "1". With more than two stops, direction 0
     * and equal end colours, the gradient is treated as mirrored: end colour as background and the
     * stop nearest the middle as fill; otherwise first and last stops are used.
     */
    private void applyGradientProperties(VsdxShape vsdxShape, BaseShape shape){
        shape.bColor = !currentLayerColor ? currentShapeStyle.Color : null;
        if (vsdxShape.getFillGradient() == null) return;
        List<String[]> gradientPoints = new ArrayList<>();
        for (var row : vsdxShape.getFillGradient().rows)
            if (row != null && !"1".equals(row.Del)) { // пропускаем удалённые строки
                String color = row.GradientStopColor;
                if (color == null) color = "1";
                String pos = row.GradientStopPosition;
                gradientPoints.add(new String[]{color, pos});
            }


        if(gradientPoints.isEmpty()) return;
        String firstPointColor = gradientPoints.get(0)[0];
        String lastPointColor = gradientPoints.get(gradientPoints.size() - 1)[0];
        int gradientDirection = SchemeUtils.convertInt(vsdxShape.getFillGradientDir());
        double angle = VsdxUtils.convertDouble(vsdxShape.getFillGradientAngle(), vsdxShape);

        if (gradientPoints.size() > 2 && gradientDirection == 0 && Objects.equals(firstPointColor, lastPointColor)) {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(getMiddlePointColor(gradientPoints));
            shape.BrushPattern = getGradientPattern(gradientDirection, true, angle).getValue();
        } else {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(lastPointColor);
            shape.BrushPattern = getGradientPattern(gradientDirection, false, angle).getValue();
        }
    }

    /**
     * Picks the inner stop whose position is closest to 0.5; e.g. inner stops at 0.3 and 0.6
     * choose 0.6 (distance 0.1 against 0.2). First and last stops are never candidates.
     */
    private String getMiddlePointColor(List<String[]> gradientPoints) {
        double positionDelta = 1;
        String color = "";
        for (int i = 1; i < gradientPoints.size() - 1; i++) {
            double position = VsdxUtils.convertDouble(gradientPoints.get(i)[1], null);
            if (Math.abs(position - 0.5) < positionDelta) {
                positionDelta = Math.abs(position - 0.5);
                color = gradientPoints.get(i)[0];
            }
        }
        return color;
    }

    /**
     * Maps the gradient direction cell to a scheme pattern; direction 0 is linear and depends on
     * the angle, and unknown directions fall back to pgtHoriz1.
     */
    private GradientPattern getGradientPattern(int dir, boolean hasMiddle, double radians) {
        switch (dir) {
            case 0 -> {
                return getLinearGradientPattern(hasMiddle, radians);
            }
            case 1, 8 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            }
            case 2, 9 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            }
            case 3, 10, 13 -> {
                return GradientPattern.pgtDiamond2;
            }
            case 6, 11 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            }
            case 7, 12 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            }
            default -> {
                return GradientPattern.pgtHoriz1;
            }
        }
    }

    /**
     * The angle is cut into 45 degree sectors; e.g. 1.0 rad, about 57.3 degrees, falls in sector
     * 1. The remainder keeps the sign, so angles below -45 degrees give a negative sector and the
     * default pattern.
     */
    private GradientPattern getLinearGradientPattern(boolean hasMiddle, double radians) {

        double degree = Math.toDegrees(radians) % 360;
        double sectionSize = 45;
        int degSection = (int) (degree / sectionSize);

        switch (degSection) {
            case 0 -> {
                return hasMiddle ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz2; //ToRight
            }
            case 1 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            }
            case 2 -> {
                return hasMiddle ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert2; // ToDown
            }
            case 3 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            }
            case 4 -> {
                return hasMiddle ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz1; //ToLeft
            }
            case 5 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            }
            case 6 -> {
                return hasMiddle ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert1; //ToUp
            }
            case 7 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            }
            default -> {
                return  GradientPattern.pgtHorizCylinder1;
            }
        }

    }

    //-----------------------------------------------------------------------------------------

    /**
     * Применяет свойства шейпа к примитиву
     *
     * @param bg          примитив
     * @param polyline    true, если шейп - полилиния
     * @param getStyle    true, если считывать стиль, в противном случае применяется сохраненный ранее
     * @param noFill      true, если принудительно установить прозрачную заливку
     * @param noLine      true, если принудительно установить прозрачную границу
     * @param shape       шейп, из которого берется вся информация
     */
    private void applyShapeStyle(BaseGraphic bg, boolean polyline, boolean getStyle, boolean noFill, boolean noLine,
                                 VsdxShape shape) {

        //применим стиль
        if (!(bg instanceof BaseShape)) {
            return;
        }

        BaseShape shapePrim = (BaseShape) bg;

        // Only the first graphic of a shape reads the cells; the rest reuse currentShapeStyle, so
        // all parts of one shape share one style.
        if (getStyle) {
            //вытаскиваем настройки стиля
            //линия
            currentShapeStyle.LinePattern = shape.getLinePattern();
            currentShapeStyle.lWidth = shape.getLineWeight();
            currentShapeStyle.LineTransp = shape.getLineColorTrans();

            //заливка
            currentShapeStyle.FillPattern = shape.getFillPattern();
            currentShapeStyle.Transp = shape.getFillForegndTrans();

            // The pen colour is not read while a layer colour applies, so the previous value stays
            // in currentShapeStyle.
            if (!currentLayerColor) {
                currentShapeStyle.pColor = shape.getLineColorValue();
            }

            currentShapeStyle.Color = shape.getFillForegndValue();
            currentShapeStyle.BkColor = shape.getFillBkgndValue();
        }

        boolean lineTransparency = "1".equals(currentShapeStyle.LineTransp);
        //линия
        shapePrim.PenPattern = VsdxUtils.convertLineStyle(currentShapeStyle.LinePattern, (noLine || lineTransparency));
        shapePrim.LineCap = VsdxUtils.convertLineCap(shape.getLineCap());

        //получаем информацию по слою
        Color currLayerColor = null;
        int currLayerColorTrans = 0;
        // Layer fill colour and transparency are read only when the current layer is known.
        if (layers != null && layers.containsKey(currentLayerID)) {
            PhxLayer curLayer = layers.get(currentLayerID);

            currLayerColor = curLayer.bColor;
            currLayerColorTrans = curLayer.Transparent;
        }

        // With a layer colour the pen takes the layer's fill colour and both transparencies take
        // the layer's transparency.
        if (!currentLayerColor) {
            shapePrim.pColor = currentShapeStyle.pColor;

        } else {
            shapePrim.pColor = currLayerColor;

            shapePrim.Transparent = currLayerColorTrans;
            shapePrim.TransparentBorder = currLayerColorTrans;
        }

        //толщина границы
        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        // Width is scaled by the page scale (or koefScale when embedded) and rounded with
        // tolerance 0.1; e.g. 0.02 in at scale 1 is about 0.51 mm before rounding.
        shapePrim.lWidth = SchemeUtils.roundWithTol(Math.abs(currentScale * inchToMM(currentShapeStyle.lWidth, shape)), 0.1, true);

        //прозрачность (у фигуры в целом!)
        double transparency = VsdxUtils.convertDouble(currentShapeStyle.Transp, shape);
        // Transparency cells in 0..1 become 0..255; e.g. 0.5 gives 127. Zero or less keeps the
        // current value.
        if (transparency > 0.0) {
            ((BaseShape) bg).Transparent = (int) (255.0 * transparency);
        }

        double borderTransparency = VsdxUtils.convertDouble(currentShapeStyle.LineTransp, shape);
        if (borderTransparency > 0.0) {
            ((BaseShape) bg).TransparentBorder = (int) (255.0 * borderTransparency);
        }

        //угол закргления
        bg.setAngleRoundSize(inchToMM(shape.getRounding(), shape));

        // Fill is only set for non-polyline graphics; open polylines just get arrows.
        if (!polyline) {
            //проверка на заливку GRADIENT
            if (shape.isFillGradientEnabled()) {
                // A gradient is used only without a layer colour; with one, the fill is forced to
                // pattern "1" and coloured from the layer below.
                if (!currentLayerColor) {
                    applyGradientProperties(shape, shapePrim);
                    return;
                }

                currentShapeStyle.FillPattern = "1";
            }

            //заливка шейпов
            boolean transp = "1".equals(currentShapeStyle.Transp);
            shapePrim.BrushPattern = VsdxUtils.convertFillStyle(currentShapeStyle.FillPattern, ((noFill) || (transp)));
            // Three colour rules depend on the converted pattern: from 10000 up both colours come
            // from the style or the layer; from 2 up the layer colour is the fill with a black or
            // white background contrasting with it; below 2 the roles are swapped.
            if (shapePrim.BrushPattern >= 10000) {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color : currLayerColor;
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor : currLayerColor;

            } else if (shapePrim.BrushPattern >= 2) {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color : currLayerColor;
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor
                                                         : (Color.WHITE.equals(currLayerColor) ? Color.BLACK
                                                                                               : Color.WHITE);

            } else {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color
                                                        : (Color.WHITE.equals(currLayerColor) ? Color.BLACK
                                                                                              : Color.WHITE);
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor : currLayerColor;
            }

            //стрелки
            if (bg instanceof Polyline) {
                // Non-polyline graphics that are still lines (e.g. polygons) get arrows too.
                convertArrows(shape, (Polyline) bg);
            }

        } else {
            assert bg instanceof Polyline;
            assert !(bg instanceof Polygon);

            //стрелки
            convertArrows(shape, (Polyline) bg);
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Ищет соединение с другими шейпами
     */
    private void findShapeConnect(VsdxShape shape) {

        // * Функция находит в строке Формулы типа
        //"Super(Sheet.1!Connections.X1,Sheet.1!Connections.Y1,Sheet.1!Connections.Typ1"
        //имя шейпа (1 - это имя шейпа), к которому идет коннект

        Function<String, ConnectToInfo> FindConnect = (text) -> {

            // Example: "PAR(PNT(Sheet.5!Connections.X2,...))" gives target "5" with index 1, while
            // "Sheet.5!Connections.Left.X" gives target "5" with point name "Left". Without
            // "!Connections" the result is null; a numeric suffix that is not positive leaves the
            // index at -1.
            ConnectToInfo result = null;

            if (!SchemeUtils.isEmpty(text)) {

                String findStr = "!Connections";
                int idx = text.indexOf(findStr), i;
                for (i = idx - 1; i > 0; i--) {
                    //ищем имя соединяемого шейпа
                    if (text.charAt(i) == '.') {
                        result = new ConnectToInfo();
                        result.shapeTo = text.substring(i + 1, idx);
                        break;
                    }
                }

                if ((result != null) && (result.shapeTo != null) && (!result.shapeTo.isEmpty())) {
                    idx += findStr.length();

                    //ищем номер точки
                    int len = text.length();
                    if ((idx + 3 < len) && (text.charAt(idx) == '.') && (text.charAt(idx + 1) == 'X')) {
                        i = idx + 2;
                        for (; i < len; i++) {
                            if (((text.charAt(i) < '0') || (text.charAt(i) > '9'))) {
                                break;
                            }
                        }

                        String pointStr = text.substring(idx + 2, i);
                        try {
                            int point = Integer.parseInt(pointStr);
                            if (point > 0) {
                                result.gluePointIdx = point - 1;
                            }

                            return result;

                        } catch (Exception e) {
                            return result;
                        }
                    }

                    //ищем имя точки
                    int idx2 = text.indexOf(".X", idx);
                    if (idx2 < 0) {
                        idx2 = text.indexOf(".Y", idx);
                    }

                    if ((idx + 1 < idx2)) {
                        result.gluePointName = text.substring(idx + 1, idx2);
                        return result;
                    }

                }
            }

            return result;
        };

        //ищем точку соединения
        assert shape != null;
        // PinX is tried first and PinY only when PinX names no target.
        ConnectToInfo shapeToInfo = FindConnect.apply(shape.getFPinX());

        if ((shapeToInfo == null) || (shapeToInfo.shapeTo == null) || (shapeToInfo.shapeTo.isEmpty())) {
            shapeToInfo = FindConnect.apply(shape.getFPinY());
        }

        if ((shapeToInfo == null) || (shapeToInfo.shapeTo == null) || (shapeToInfo.shapeTo.isEmpty())) {
            return;
        }

        //проверяем на наличие такого шейпа в массиве коннектов
        List<ConnectToInfo> shapesTo = shapeConnects.get(shape.getID());

        boolean exists = (shapesTo != null);
        if (!exists) {
            shapesTo = new ArrayList<>();
        }

        //проверяем, есть ли уже такой коннект
        ConnectToInfo info = ConnectToInfo.findInList(shapesTo, shapeToInfo.shapeTo);

        // A target already listed for this shape is not added again, which matters because a shape
        // can pass through this method more than once.
        if (info == null) {
            shapesTo.add(shapeToInfo);
            if (!exists) {
                shapeConnects.put(shape.getID(), shapesTo);
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    /**
     * Преобразует список комментариев из Visio в внутренний класс для сохранения в определением
     *
     * @param vsdxComents комментарии из Visio
     * @return преобразованные комментарии
     */
    private SchemePageNotes convertVsdxComments(List<VsdxComment> vsdxComents) {
        // Comments without text are dropped; null is returned when none remain, so no notes record
        // is written.
        if ((vsdxComents == null) || (vsdxComents.isEmpty())) {
            return null;
        }

        SchemePageNotes result;
        ArrayList<SchemePageNotes.SchemeNote> notes = new ArrayList<>();
        SchemePageNotes.SchemeNote note;

        for (VsdxComment vsdxComment : vsdxComents) {
            if (SchemeUtils.isEmpty(vsdxComment.Text)) {
                continue;
            }

            note = new SchemePageNotes.SchemeNote();
            note.userName = vsdxComment.Autor;
            note.dateTime = vsdxComment.EditDate;
            note.text = vsdxComment.Text;

            notes.add(note);
        }

        if (notes.isEmpty()) {
            return null;
        }

        result = new SchemePageNotes();
        result.setNotes(notes);

        return result;
    }


    //----------------------------------------------------------------------------------------------

    /**
     * Конвертирует управлямые точки шейпа
     *
     * @param shape шейп
     * @return список управляемых вершин
     */
    private List<PrimControlPoint> convertVsdxControlPoints(VsdxShape shape) {
        // Deleted points are skipped. Each point is moved from shape-local inches into the parent
        // frame by transformPoint, which also flips Y, then converted to millimetres. Returns null
        // rather than an empty list when the shape has no control points.
        if ((shape == null) || (shape.getControlPoints() == null) || (shape.getControlPoints().isEmpty())) {
            return null;
        }

        //границы шейпа
        BaseGraphic.RealPoint pin = shape.getPin();
        BaseGraphic.RealPoint locPin = shape.getLocPin();

        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint();
        double angle = VsdxUtils.convertDouble(shape.getAngle(), shape);
        boolean flipX = shape.isFlipX();
        boolean flipY = shape.isFlipY();

        List<PrimControlPoint> result = new ArrayList<>();
        for (VsdxControlPoint vsdxPoint : shape.getControlPoints()) {
            if ("1".equals(vsdxPoint.getDel())) {
                continue;
            }

            p.X = VsdxUtils.convertDouble(vsdxPoint.getX(), shape);
            p.Y = VsdxUtils.convertDouble(vsdxPoint.getY(), shape);

            BaseGraphic.RealPoint point = transformPoint(pin, locPin, angle, flipX, flipY, p);

            //добавляем точку (дюймы -> мм)
            PrimControlPoint controlPoint = new PrimControlPoint();
            controlPoint.Name = vsdxPoint.getName();
            controlPoint.Caption = vsdxPoint.getPrompt();
            controlPoint.PtX = point.X * 25.4;
            controlPoint.PtY = point.Y * 25.4;
            controlPoint.Hidden = vsdxPoint.isHidden();

            result.add(controlPoint);
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Собирает управляемые точки примитивов группы относительно её начала
     *
     * @param block группа
     */
    private List<PrimControlPoint> getBlockContrlPoints(GraphicBlock block) {
        // Copies each child's control points relative to the block origin; e.g. PtX 30 in a block
        // at OrgX 10 becomes 20. Returns null when nothing was found.
        if ((block == null) || (block.Objects == null)) {
            return null;
        }

        List<PrimControlPoint> result;
        List<PrimControlPoint> primControlPoints;
        result = new ArrayList<>();

        for (BaseGraphic bg : block.Objects) {
            if (bg == null) {
                continue;
            }

            primControlPoints = bg.getPrimControlPoints();
            if ((primControlPoints == null) || (primControlPoints.isEmpty())) {
                continue;
            }

            for (PrimControlPoint p : primControlPoints) {
                if (p == null) {
                    continue;
                }

                PrimControlPoint point = new PrimControlPoint();

                result.add(point);

                point.Name = p.Name;
                point.Caption = p.Caption;
                point.PtX = p.PtX - block.OrgX;
                point.PtY = p.PtY - block.OrgY;
                point.MoveType = p.MoveType;
                point.Hidden = p.Hidden;
            }
        }

        return result.isEmpty() ? null : result;
    }

  /**
   * Converts one shape, recursively, into graphics added to parent or, with no parent, to the
   * page's top-level objects. Groups, containers, master instances and multi-path shapes become a
   * block holding children and their own geometry; guides become Guide objects; other shapes
   * become rectangles, ellipses, polylines, regions, images, tables or diagrams, with text added
   * last. local marks the pass that draws a shape's own geometry inside its block: no
   * registration, no glue points, no transform.
   */
  private void convertVsdxShape(VsdxShape shape, GraphicBlock parent, boolean root, boolean inMaster, boolean local, int localCount, BaseGraphic.RealPoint parentSize) throws IOException {
    ConvertShapeLocal vars = new ConvertShapeLocal();
    vars.AddCount = 0;
    vars.AddIdx = -1;
    vars.IsPolylines = false;
    vars.GPDone = false;
    vars.ShapeId = "";
    String shapeType = shape.getType();
    boolean oneD = shape.isOneD();
    List<VsdxShape> shapes = shape.getVsdxShapes();
    int count = shapes == null ? 0 : shapes.size();
    // A master page itself, as in a library, is treated as a master and converts its shapes as
    // roots.
    boolean isLibMaster = "TypePage".equals(shapeType);
    boolean isMaster = isLibMaster;
    boolean isOnlyText = shape.onlyText();
    // Outside masters, a shape counts as a master instance when it has a master and is not text
    // only.
    if(!isLibMaster && !inMaster) {
      isMaster = shape.hasMaster() && !isOnlyText;
    }

    // Local passes do not register graphics, so gluing sees only the shape's block and real parts.
    BiConsumer<String, Double> AddVisioShapesHash = (visioShapeId, shapeId) -> {
      if(!local) {
        DoubleList entry = visioShapesHash.get(visioShapeId);
        if(entry == null) {
          entry = new DoubleList(2);
          visioShapesHash.put(visioShapeId, entry);
        }
        entry.add(shapeId);
      }
    };

    // Deleted shapes are skipped before any state is recorded. findShapeConnect runs on every
    // pass, including the local one; its duplicate check keeps one entry per target.
    if("1".equals(shape.getDel())) return;
    findShapeConnect(shape);
    boolean hasRelationships = shape.getRelationships() != null && !shape.getRelationships().isEmpty();

    if(!local) {
      vars.ShapeId = shape.getID();
    }

    //Запоминаем фигуры с ContainerProperties либо с Relationships
    VsdxShape.ContainerType containerType = shape.getContainerType();
    // Headings are recorded as container shapes but are not converted into containers themselves.
    final boolean isContainer = (containerType != null) && (containerType != VsdxShape.ContainerType.HEADING);
    // Shapes that are part of a master are never recorded for container linking.
    if(((containerType != null) || hasRelationships) && !shape.isMaster()) {
      containerShapes.put(shape.getID(), shape);
    }

    // Empty, missing and "0" values all count as unset.
    Predicate<String> EmptyProperty = (s) -> s == null || s.isEmpty() || "0".equals(s);

    // Categories apply to any graphic; the other container cells apply only to Container objects,
    // and list cells only to list containers.
    Consumer<BaseGraphic> ApplyContainerProperties = (bg) -> {
      if(bg == null) return;
      if(EmptyProperty.test(shape.getMsvShapeCategories()) == false) {
        bg.Categories = shape.getMsvShapeCategories();
      }

      if(!(bg instanceof Container)) return;
      Container container = (Container)bg;

      if(EmptyProperty.test(shape.getMsvSDContainerLocked()) == false) {
        container.Locked = true;
      }
      if(EmptyProperty.test(shape.getMsvSDContainerMargin()) == false) {
        container.Margin = inchToMM(shape.getMsvSDContainerMargin(), shape);
      }
      if(shape.getMsvSDContainerResize() != null && !shape.getMsvSDContainerResize().isEmpty()) {
        container.AutomaticResize = (byte)VsdxUtils.convertDouble(shape.getMsvSDContainerResize(), shape);
      }
      if(EmptyProperty.test(shape.getMsvSDContainerRequiredCategories()) == false) {
        container.RequiredCategories = shape.getMsvSDContainerRequiredCategories();
      }
      if(EmptyProperty.test(shape.getMsvSDContainerExcludedCategories()) == false) {
        container.ExcludedCategories = shape.getMsvSDContainerExcludedCategories();
      }
      if(containerType == VsdxShape.ContainerType.LIST) {
        container.AsList = true;
        if(EmptyProperty.test(shape.getMsvSDListRequiredCategories()) == false) {
          container.ListRequiredCategories = shape.getMsvSDListRequiredCategories();
        }
        if(EmptyProperty.test(shape.getMsvSDListExcludedCategories()) == false) {
          container.ListExcludedCategories = shape.getMsvSDListExcludedCategories();
        }
        if(shape.getMsvSDListAlignment() != null && !shape.getMsvSDListAlignment().isEmpty()) {
          container.ListAlignment = (byte)VsdxUtils.convertDouble(shape.getMsvSDListAlignment(), shape);
        }
        if(shape.getMsvSDListDirection() != null && !shape.getMsvSDListDirection().isEmpty()) {
          container.ListDirection = (byte)VsdxUtils.convertDouble(shape.getMsvSDListDirection(), shape);
        }
      }
    };

    //Определение метода обработки фигур из внешней библиотеки
    Consumer<BaseGraphic> ApplyImportPrimitive = (bg) -> {
      if(!(bg instanceof PhxGraphicInsert)) return;
      VsdxShape masterShape = shape.getMasterVsdxShape();
      String baseID = masterShape == null ? null : masterShape.getMasterBaseID();
      if(SchemeUtils.isEmpty(baseID) == false) {
        PhxGraphicInsert insert = (PhxGraphicInsert) bg;
        if(insert.Objects != null) {
          for(BaseGraphic g : insert.Objects) {
            if(g instanceof Attribute == false) continue;
            AttributeRef ref = new AttributeRef();
            try {
              g.assign(ref);
            }
            catch(Exception e1) {
              throw new InformException("Ошибка импорта атрибутов вставки примитива", e1);
            }
            // Only the first insert of a base id gives its attribute references fresh ids.
            if(primsHash.containsKey(baseID) == false) ref.ID = Core.generateId();// если первое вхождение ссылки, то атрибут - ссылочный
            if(insert.Attributes == null) insert.Attributes = new ArrayList<>();
            insert.Attributes.add(ref);
          }
        }

        double primId;
        if(primsHash.containsKey(baseID)) {// Проверяем была ли уже загружена фигура
          primId = primsHash.get(baseID);
        }
        else {
          primId = Core.generateId();
          GraphicBlock block = new GraphicBlock();
          block.setEngine(engine);
          block.ID = primId;
          block.Objects = insert.Objects;
          // The children now belong to the library block; the insert keeps only references.
          insert.Objects = null;
          primsHash.put(baseID, primId);
          if(scheme.internalLib == null) scheme.internalLib = new PrimLibrary(0);
          Primitive prim = new Primitive();
          prim.setID(primId);
          prim.ImportID = baseID;
          prim.Imported = true;
          scheme.internalLib.Primitives.put(primId, prim);
          block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          prim.BG = block;
          prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
        }
        GraphicBlock block = (GraphicBlock) bg;
        block.LibID = scheme.internalLib.key();
        block.SourceID = primId;
      }
    };

    // Polylines get glue points every time; other graphics only for the first one of the shape
    // (GPDone). Every graphic passed in is registered under the shape id, so gluing can find it.
    BiConsumer<BaseGraphic, Boolean> AddGluePoints = (bg, isPoly) -> {
      if(!(bg instanceof BaseShape)) return;
      if(local) return;
      if(isPoly || !vars.GPDone) {
        convertGluePoints(shape, bg, root, isPoly);
      }
      if(!isPoly) {
        vars.GPDone = true;
      }
      if(bg.ID == 0) bg.ID = Core.generateId();
      AddVisioShapesHash.accept(shape.getID(), bg.ID);
    };

    // A layer colour applies only when the shape's layer is known on this page, has a recorded
    // colour, and that colour is not "255".
    currentLayerColor = !SchemeUtils.isEmpty(shape.getLayerMember()) &&
            (layerIDs != null && layerIDs.containsKey(shape.getLayerMember())) &&
            (layerColors != null && layerColors.containsKey(shape.getLayerMember())) &&
            !"255".equals(layerColors.get(shape.getLayerMember()));
    // Shapes without a known layer fall back to the page layer.
    currentLayerID = (!SchemeUtils.isEmpty(shape.getLayerMember()) && layerIDs != null && layerIDs.containsKey(shape.getLayerMember())) ?
            layerIDs.get(shape.getLayerMember()) : currentPageLayerID;

    // Gives the graphic a caption and id, records it as the shape's scheme id (the last added
    // graphic wins) and in pageShapes, then adds it to the parent or as a new top-level object
    // with the next order number. Inserts take their layer from the import step instead of
    // currentLayerID.
    BiConsumer<BaseGraphic, Integer> AddChild = (bg, bgType) -> {
      if(shape.isInvalidConverting()) {
        return;
      }
      assert bg != null && bgType != null;
      if(bg.StringProps == null) bg.StringProps = new TextProps();
      bg.StringProps.Caption = shape.getName();
      if(bg.ID == 0) {
        bg.ID = Core.generateId();
      }
      shape.setAvesID(bg.ID);
      pageShapes.put(bg.ID, bg);
      if(bgType == 207) { // cvGraphicInsert
        ApplyImportPrimitive.accept(bg);
      }
      else {
        bg.LayerID = currentLayerID;
      }
      vars.AddCount++;
      if(parent != null) {
        if(parent.Objects == null) {
          parent.Objects = new ArrayList<>();
        }
        // Only the first graphic sets AddIdx, which later tells the text step where this shape's
        // graphics start.
        if(vars.AddIdx < 0) {
          vars.AddIdx = parent.Objects.size();
        }
        parent.Objects.add(bg);
        parents.put(bg.ID, parent.ID);
      }
      else {
        assert bgType != 0;
        SchemeObject obj = new SchemeObject(bg.ID, bgType);
        if(vars.schemeObjects == null) {
          vars.schemeObjects = new ArrayList<>();
        }
        if(vars.AddIdx < 0) {
          vars.AddIdx = vars.schemeObjects.size();
        }
        vars.schemeObjects.add(bg);
        obj.setOrder(orderIndex++);
        pageObjects.add(obj);
      }
      // Containers and shapes with relationships are registered by id and name so initContainers
      // can link them; master parts are left out.
      if(bgType == 232 || hasRelationships) { //cvContainer
        if(!shape.isMaster()) {
          containerObjects.put(shape.getID(), bg);
          containerObjectsByName.put(shape.getName(), bg);
        }
      }
      //комментарии и контрольные точки
      bg.setBgNotes(convertVsdxComments(shape.getComments()));
      bg.setPrimControlPoints(convertVsdxControlPoints(shape));
    };

    // Order matters: style first (cells read only for the shape's first graphic, when AddCount is
    // 0), then glue points, then adding the child, which increments AddCount.
    Consumer<AddStyleGlueChildParams> AddStyleGlueChild = (prm) -> {
      assert prm != null && prm.shape != null && prm.shapeType != 0;
      boolean polyline = prm.shapeType == 210; // cvPolyline
      applyShapeStyle(prm.shape, polyline, vars.AddCount == 0, prm.noFill, prm.noLine, shape);
      AddGluePoints.accept(prm.shape, polyline);
      AddChild.accept(prm.shape, prm.shapeType);
    };

    // Sets the points, computes the origin, then styles and adds the shape. The shift by half the
    // parent size happens after adding; AddChild keeps a reference, so the stored graphic is
    // shifted too. Example: parent 40 by 20 moves OrgX by -20 and OrgY by +10.
    Consumer<AddPolyParams> AddPoly = prm -> {
      assert prm != null && prm.poly != null && prm.pts != null;
      int type = 210;       // cvPolyline
      if(prm.poly instanceof Region) type = 213; // cvRegion;
      else if(prm.poly instanceof Spline) type = 212; // cvSpline;
      else if(prm.poly instanceof Polygon) type = 211; // cvPolygon;
      if(type == 210 || type == 212) { // cvPolyline, cvSpline
        vars.IsPolylines = true;
      }
      prm.poly.Points = prm.pts.getPoints();
      prm.poly.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
      AddStyleGlueChild.accept(new AddStyleGlueChildParams(prm.poly, type, prm.noFill, prm.noLine));
      prm.poly.OrgX -= 0.5 * parentSize.X;
      prm.poly.OrgY += 0.5 * parentSize.Y;
    };

    // True when the block has a visible child that is not an attribute.
    Predicate<GraphicBlock> CheckIsGeom = (block) -> {
      if(block == null || block.Objects == null) return false;
      for(BaseGraphic g : block.Objects) {
        if(g.Hidden || g instanceof Attribute) continue;
        return true;
      }
      return false;
    };

    Predicate<GraphicBlock> CheckHasAttribute = (block) -> {
      if(block == null || block.Objects == null) return false;
      for(BaseGraphic g : block.Objects) {
        if(g instanceof Attribute) return true;
      }
      return false;
    };

    BaseGraphic.RealPoint shapeSize = shape.getShapeSizeMM();
    BaseGraphic.RealPoint centerShift = new BaseGraphic.RealPoint();

    // For a root shape in a parent block, visible properties, or ones named in an action formula,
    // become block parameters; showInContextMenu records the second case.
    if(parent != null) {
      if(root) {
        for(VsdxProperty property : shape.getProperties()) {
          if(property.isDel()) continue;
          boolean showInContextMenu = shape.getActions().stream().filter(a -> a.getActionFormula() != null).anyMatch(a -> a.getActionFormula().contains(property.getName()));
          if(!property.isVisible() && !showInContextMenu) continue;
          PrimParam param = property.createPrimParam();
          param.setShowInContextMenu(showInContextMenu);
          parent.BlockParams.add(param);
        }
      }
    }


    boolean isGroup = "Group".equals(shapeType);

    if(isFromOldFormat) {
      VsdxShapeParser.correctShape(shape);
    }

    int allPathsCount = shape.getVisiblePaths() == null ? 0 : shape.getVisiblePaths().size();
    allPathsCount += shape.getHiddenPaths() == null ? 0 : shape.getHiddenPaths().size();
    // Several paths with at most one filled are kept together in one block.
    boolean putGeometriesInGroup = allPathsCount > 1 && shape.getFillArr().size() <= 1;

    String text = shape.getText();
    boolean hasText = !emptyText(text);
    // The block path is taken for containers, groups, shapes with children, two-dimensional master
    // instances and multi-path shapes that are not text only, but never for local passes or
    // foreign objects.
    if(!local && (isContainer || isGroup || count > 0 || (isMaster && !oneD) || (putGeometriesInGroup && !isOnlyText)) && !"Foreign".equals(shapeType)) { // для группы и есть дочерние фигуры и прочих фигур с мастером
      BaseGraphic.RealPoint scalePrimitive = new BaseGraphic.RealPoint();
      boolean insertPrimitive = false;
      GraphicBlock block;
      if(isContainer) block = new Container();
      else block = insertPrimitive ? new PhxGraphicInsert() : new GraphicBlock();
      ApplyContainerProperties.accept(block);
      //Для базовых фигур с базой в фрейме
      if(shape.isMasterBase()) {
        if(shape.getVsdx().baseShapes != null) {
          VsdxShape libShape = shape.getVsdx().baseShapes.get(shape.getMasterBaseID());
          if(libShape != null) {
            if(scheme != null && scheme.internalLib != null) {
              block.LibID = scheme.internalLib.key();
              block.SourceID = libShape.getAvesID();
            }
          }
        }
      }
      // Properties of a root shape become parameters of its block when visible or named in an
      // action formula.
      if(root) {
        for(VsdxProperty property : shape.getProperties()) {
          if(property.isDel()) continue;
          boolean visible = property.isVisible();
          if(!visible) {
            visible = shape.getActions() != null && shape.getActions().stream()
                    .filter(a -> a.getActionFormula() != null)
                    .anyMatch(a -> a.getActionFormula().contains(property.getName()));
          }
          if(visible == false) continue;
          PrimParam param = property.createPrimParam();
          block.BlockParams.add(param);
        }
      }
      convertEffects(shape, block);
      block.setEngine(engine);
      block.ID = Core.generateId();
      pageShapes.put(block.ID, block);
      BaseGraphic.RealPoint lSize = new BaseGraphic.RealPoint();
      // Display mode "1" adds the shape's own geometry before the children, the default "2" after
      // them.
      String groupDisplayMode = shape.getDisplayMode() != null ? shape.getDisplayMode() : "2"; //по умолчанию 2
      vars.FirstShapeIdx = -1;

      if(!isLibMaster) { //  shapeType != "TypePage"
        lSize = shapeSize;
        if("1".equals(groupDisplayMode)) {
          convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
        }
      }

      // FirstShapeIdx is -1 when the own-geometry pass added nothing.
      vars.FirstShapeIdx = (block.Objects == null ? 0 : block.Objects.size()) - 1;

      // Children overwrite currentLayerID, so the shape's layer is saved and restored for its own
      // geometry and text.
      double parentLayerId = currentLayerID;
      for(int i = 0; i < count; i++) {
        VsdxShape childShape = shapes.get(i);
        if(childShape != null) {
          // Children are roots only inside a master page; elsewhere they are nested parts.
          convertVsdxShape(childShape, block, isLibMaster, isMaster || inMaster, false, 0, lSize);
          if(vars.FirstShapeIdx < 0 && (block.Objects == null ? 0 : block.Objects.size()) == 1) {
            vars.FirstShapeIdx = i + 1;
          }
        }
      }
      currentLayerID = parentLayerId;
      boolean isGeom = CheckIsGeom.test(block);

      if(!isLibMaster) { //  shapeType != "TypePage"
        if("2".equals(groupDisplayMode)) {
          convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
          isGeom = CheckIsGeom.test(block);
        }

        // A block with geometry or text is placed from its own origin as the centre shift;
        // canInscribe records that its content was already centred on the origin.
        if(isGeom || hasText) {
          if(isGeom || (block instanceof Container)) {
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          }
          boolean canInscribe = SchemeUtils.isEqual(block.OrgX, 0.0, 1e-6) && SchemeUtils.isEqual(block.OrgY, 0.0, 1e-6);
          transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
          if(hasText || !CheckHasAttribute.test(block)) {
            // Text goes into the block as embedded text only for non-container shapes where
            // enableEmbeddedText allows it.
            BaseGraphic txtShape = (containerType == null && hasText && enableEmbeddedText(block, parent)) ? block : null;
            convertText(shape, text, block, true, false, !isGeom, canInscribe, false, new BaseGraphic.RealPoint(), new BaseGraphic.RealPoint(), txtShape);
          }
          // Re-checked because a paragraph added by convertText counts as visible content.
          isGeom = isGeom || CheckIsGeom.test(block);
          if(isGeom) {
            updateInscribeAttributes(block);
            convertGluePoints(shape, block, root, false);
            AddVisioShapesHash.accept(vars.ShapeId, block.ID);
          }
        }
        else if(block instanceof Container) {
          // Empty containers are still placed so initContainers can give them a rectangle of the
          // right place.
          block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
        }
      }
      else if(isGeom) {
        block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
        updateInscribeAttributes(block);
      }
      if(insertPrimitive && (scalePrimitive.X != 1 || scalePrimitive.Y != 1)) {
        if(block.TransProps == null) block.TransProps = new TransformProps();
        block.TransProps.ScaleX = scalePrimitive.X;
        block.TransProps.ScaleY = scalePrimitive.Y;
        // обрабатываем дочерние фигуры примитива
        AffineTransform TM = new AffineTransform();
        TM.scale(1 / scalePrimitive.X, 1 / scalePrimitive.Y);
        transformPrimitive(TM, block);
      }
      // Blocks with no visible content, other than containers, are not added at all.
      if(isGeom || isContainer) {
        AddChild.accept(block, isContainer ? 232 : (insertPrimitive ? 207 : 202));
      }
    }
    else if("Guide".equals(shapeType)) {
      // Angles 0 or 180 give direction 2, 90 or 270 give 1; other angles, or a first geometry
      // without a line, produce no guide.
      double angle = SchemeUtils.convertAngle(shape.getAngleValue());
      byte direct = 0;
      if(SchemeUtils.isEqual(angle, 0) || SchemeUtils.isEqual(angle, 180.0)) {
        direct = 2; //гайд повернут по X
      }
      else if(SchemeUtils.isEqual(angle, 90) || SchemeUtils.isEqual(angle, 270)) {
        direct = 1; //гайд повернут по Y
      }
      if(direct != 0 && shape.getGeometries() != null && !shape.getGeometries().isEmpty() && !shape.getGeometries().get(0).isNoLine()) {
        Guide guide = new Guide();
        guide.Direct = direct;
        guide.OrgX = SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.getPinX(), shape));
        // Y is negated, the scheme's vertical axis running the other way.
        guide.OrgY = -SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.getPinY(), shape));
        if(!local) transformBG(shape, guide, shapeSize, parentSize, centerShift);
        applyShapeStyle(guide, false, vars.AddCount == 0, true, false, shape);
        AddChild.accept(guide, 234);
      }
    }
    else {// shapeType != "Group" & "Guide"
      // Plain shapes: the visible paths and, when importHiddenPaths is set, the hidden ones.
      int visiblePathsCount = shape.getVisiblePaths().size();
      IntegerList hiddenPaths = shape.getHiddenPaths();
      int hiddenPathsCount = importHiddenPaths && hiddenPaths != null ? hiddenPaths.size() : 0;
      if(visiblePathsCount + hiddenPathsCount > 0) {
        // Дополнительная функция для формирования полилинии
        BiFunction<IntegerList, Boolean, Polyline> CreatePoly = (aCntList, asRegion) -> {
          Polyline poly = null;
          if(aCntList != null && !aCntList.empty()) {
            if(Boolean.TRUE.equals(asRegion)) {
              Region region = new Region();
              region.Counts = aCntList.toArray();
              poly = region;
            }
            else {
              Polygon polygon = new Polygon();
              polygon.Counts = aCntList.toArray();
              poly = polygon;
            }
            poly.ID = Core.generateId();
            poly.setEngine(engine);
          }
          return poly;
        };

        boolean singlePath = localCount <= 0 && visiblePathsCount == 1;
        IntegerList fillArr = shape.getFillArr();
        int fillCount = fillArr.size();
        // Several filled geometries are merged into one polygon or region with one count per
        // sub-path.
        boolean isPolyPolygon = fillCount > 1;
        if(isPolyPolygon) {
          boolean asBezier = false;
          // Any geometry with curves turns curves on, but any geometry that cannot produce curves
          // turns them off for all.
          for(int i = 0; i < fillCount; i++) {
            final int pathIdx = fillArr.get(i);
            //пока что считаем, что если хоть один путь безьей, то все говорим что безье
            final VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
            int cntBezier = geometry.countBezier();
            if(cntBezier > 0) {
              asBezier = true;
            }
            else if(cntBezier < 0) { //если хоть один путь не умеет безье, все пути строим без безье
              asBezier = false;
              break;
            }
          }
          BaseGraphic.RealPoints pointList = new BaseGraphic.RealPoints();
          BaseGraphic.RealPoints pointListNoLine = new BaseGraphic.RealPoints();
          IntegerList cntList = new IntegerList(2);
          IntegerList cntListNoLine = new IntegerList(2);
          for(int i = 0; i < fillCount; i++) {
            final int pathIdx = fillArr.get(i);
            final VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
            final BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
            // Geometries with fewer than two distinct points are skipped.
            if(SchemeUtils.removeDuplicatePoints(points).size() < 2) { //не полигоны не имеет смысла создавать
              continue;
            }
            final int pointsCount = points.size();
            final IntegerList moveArr = geometry.getMoveArr(asBezier);
            int lastMove = 0;
            // Geometries without a line go into a separate polygon drawn with noLine.
            if(geometry.isNoLine()) { //делаем отдельным полигоном подрезку
              pointListNoLine.addAll(points);
              for(int j = 1; j < moveArr.size(); j++) {
                final int curMove = moveArr.get(j);
                cntListNoLine.add(curMove - lastMove);
                lastMove = curMove;
              }
              cntListNoLine.add(pointsCount - lastMove);
            }
            else { //не отделяем полигоны по геометриям, но однточечные участки ломают полигон, потому для них повторяем последнюю точку
              for(int j = 1; j < moveArr.size(); j++) {
                final int curMove = moveArr.get(j);
                int cntMove = curMove - lastMove;
                // A sub-path of one point is padded with a copy of that point so it counts 2, e.g.
                // counts 3 and 1 become 3 and 2.
                if(cntMove == 1) {
                  cntMove++;
                  points.add(curMove, new BaseGraphic.RealPoint(points.get(curMove - 1)));
                }
                cntList.add(cntMove);
                lastMove = curMove;
              }
              int cntMove = pointsCount - lastMove;
              if(cntMove == 1) {
                cntMove++;
                final int countPoints = points.size();
                points.add(new BaseGraphic.RealPoint(points.get(countPoints - 1)));
              }
              cntList.add(cntMove);
              pointList.addAll(points);
            }
          }
          // The outlined merged polygon is added first, the unlined one second; each only when it
          // has points.
          Polyline poly = CreatePoly.apply(cntList, asBezier);
          if(poly != null) convertEffects(shape, poly);
          if(poly != null && !pointList.isEmpty()) {
            AddPoly.accept(new AddPolyParams(poly, false, false, pointList));
          }

          poly = CreatePoly.apply(cntListNoLine, asBezier);
          if(poly != null && !pointListNoLine.isEmpty()) {
            AddPoly.accept(new AddPolyParams(poly, false, true, pointListNoLine));
          }
        }
        int pathIdx; //индекс геометрии

        IntegerList lineArr = shape.getLineArr();
        int lineCount = lineArr.size();
        // Pass 0 is the single filled geometry, passes 1..lineCount the outline-only geometries,
        // then the hidden ones.
        int pathsCount = lineCount + 1;
        for(int i = 0; i < pathsCount + hiddenPathsCount; i++) {
          // Only pass 0 and hidden passes may fill, and only when the shape's fill is not empty.
          boolean noFill = i != 0 && i < pathsCount;
          boolean isFill = !noFill && !shape.checkEmptyFill();
          boolean hidden = false;
          if(i == 0) { // нулевой проход - единственная геометрия с заливкой
            // Pass 0 is skipped unless exactly one geometry is filled; several were merged above.
            if(fillCount != 1) {
              continue;
            }
            pathIdx = fillArr.get(0);
          }
          else if(i < pathsCount) {
            pathIdx = lineArr.get(i - 1);
          }
          else {//скрытые геометрии
            hidden = true;
            pathIdx = hiddenPaths.get(i - pathsCount);
          }
          VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
          boolean asBezier = geometry.countBezier() > 0;
          BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier);
          // Curved points are counted as they are; straight ones after removing duplicates.
          int pointsCount = asBezier ? points.size() : SchemeUtils.removeDuplicatePoints(points).size();
          IntegerList moveToIdxs = geometry.getMoveArr(asBezier);
          boolean closed = geometry.getClosed() > 0;
          boolean isEllipse = !asBezier && geometry.isEllipse();
          boolean isRect = !asBezier && geometry.isRect();
          if(!(isEllipse || isRect) && pointsCount < 2) {
            continue;
          }
          // Only the filled pass can suppress the line.
          boolean noLine = (i == 0) && geometry.isNoLine();

          if(isEllipse || isRect) {
            Rectangle ellipseRect = null;
            int bsType = 214;                 //cvRectangle;
            boolean ellipseRow = false;
            VsdxUtils.EllipseRowInfo ellipseInfo = new VsdxUtils.EllipseRowInfo();
            if(isEllipse) {
              ellipseRect = new Ellipse();
              ((Ellipse) ellipseRect).Slices = 60;
              bsType = 215;                                        //cvEllipse;
              assert geometry.getRows() != null && !geometry.getRows().isEmpty();
              VsdxGeometryRow geometryRow = geometry.getRows().get(0);
              // An ellipse row supplies radii, a centre offset and an angle; without it the
              // shape's size is used.
              ellipseRow = VsdxUtils.calcEllipseRow(shape, geometryRow, ellipseInfo);
            }
            else {
              ellipseRect = new Rectangle();
            }
            if(ellipseRow) {
              ellipseRect.SideX = ellipseInfo.radiusX * 2.0;
              ellipseRect.SideY = ellipseInfo.radiusY * 2.0;
              centerShift.X = ellipseInfo.offsetX;
              centerShift.Y = ellipseInfo.offsetY;
            }
            else {
              ellipseRect.SideX = shapeSize.X;
              ellipseRect.SideY = shapeSize.Y;
            }
            convertEffects(shape, ellipseRect);
            ellipseRect.setEngine(engine);
            ellipseRect.ID = Core.generateId();
            ellipseRect.Hidden = hidden;

            // Local passes skip the shape transform and keep only the centre shift.
            if(!local) {
              transformBG(shape, ellipseRect, shapeSize, parentSize, centerShift);
            }
            else {
              if(centerShift.X != 0.0 || centerShift.Y != 0.0) {
                if(ellipseRect.TransProps == null) ellipseRect.TransProps = new TransformProps();
                ellipseRect.TransProps.CenterX = centerShift.X;
                ellipseRect.TransProps.CenterY = centerShift.Y;
              }
            }
            // поворот эллипса, заданного строкой геометрии
            if(ellipseRow && !SchemeUtils.isEqual(ellipseInfo.angle, 0.0)) {
              if(ellipseRect.TransProps == null) ellipseRect.TransProps = new TransformProps();
              ellipseRect.TransProps.Angle += ellipseInfo.angle;
              ellipseRect.TransProps.Angle %= 2.0 * Math.PI;
              ellipseRect.TransProps.Angle = SchemeUtils.convertAngle(ellipseRect.TransProps.Angle);
              ellipseRect.OrgX += ellipseRect.TransProps.CenterX;
              ellipseRect.OrgY += ellipseRect.TransProps.CenterY;
              ellipseRect.TransProps.CenterX = 0.0;
              ellipseRect.TransProps.CenterY = 0.0;
            }
            AddStyleGlueChild.accept(new AddStyleGlueChildParams(ellipseRect, bsType, noFill, noLine));
          }
          else {            //полилинии
            BaseGraphic.RealPoints arrPoints = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
            int moveToIdxsCount = moveToIdxs.size();
            int moveToCount = moveToIdxsCount;
            // Cuts out one sub-path; e.g. starts {0,4} with 9 points give points 0..3 and 4..8. A
            // single sub-path returns the whole array.
            Function<Integer, BaseGraphic.RealPoints> GetPointsByMoveToIdx = (moveToIdx) -> {
              if(moveToCount <= 1) {
                return arrPoints;
              }
              if(moveToIdx < 0 || moveToIdx >= moveToCount) {
                return null;
              }
              int idx1 = moveToIdxs.get(moveToIdx);
              int idx2 = (moveToIdx < moveToCount - 1 ? moveToIdxs.get(moveToIdx + 1) : arrPoints.size()) - 1;
              int cnt2 = idx2 - idx1 + 1;
              if(cnt2 <= 0) return null;
              BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
              for(int p = 0; p < cnt2; p++) {
                result.add(arrPoints.get(idx1 + p));
              }
              return asBezier ? result : SchemeUtils.removeDuplicatePoints(result);
            };

            // A closed, filled geometry with several sub-paths becomes one region or polygon with
            // a count per sub-path.
            if(closed && moveToCount > 1 && isFill) {
              IntegerList cntList = new IntegerList(2);
              int lastMove = 0;
              for(int j = 1; j < moveToIdxs.size(); j++) {
                int curMove = moveToIdxs.get(j);
                int cntMove = curMove - lastMove;
                cntList.add(cntMove);
                lastMove = curMove;
              }
              // The last sub-path runs to the end of the points.
              if(lastMove < arrPoints.size()) cntList.add(arrPoints.size() - lastMove);
              Polyline polyline = CreatePoly.apply(cntList, asBezier);
              convertEffects(shape, polyline);
              polyline.setEngine(engine);
              polyline.ID = Core.generateId();
              polyline.Hidden = hidden;
              AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, arrPoints));
            }
            else {
              // Otherwise each sub-path becomes its own graphic; sub-paths under two points are
              // skipped.
              for(int j = 0; j < moveToCount; j++) {
                BaseGraphic.RealPoints pts = GetPointsByMoveToIdx.apply(j);
                int ptsLength = (pts == null) ? 0 : pts.size();
                if(ptsLength < 2) {
                  continue;
                }
                Polyline polyline = null;
                // Closed sub-paths of three or more points become polygons or regions when filled
                // or alone; the rest are lines or splines.
                if(closed && ptsLength > 2 && (isFill || moveToCount == 1)) {
                  if(asBezier) {
                    polyline = new Region();
                    ((Region) polyline).Counts = new int[]{pts.size()};
                  }
                  else {
                    polyline = new Polygon();
                    ((Polygon) polyline).Counts = new int[]{pts.size()};
                  }
                }
                else {
                  if(asBezier) {
                    polyline = new Spline();
                  }
                  else {
                    polyline = new Polyline();
                    // Routed connectors get ConnectorView 1 for straight routes, 3 for repairable
                    // ones, 2 for the rest.
                    if(shape.isLineRoute()) {
                      if(shape.isStraightLineRoute()) {
                        polyline.ConnectorView = 1;
                      }
                      else {
                        polyline.ConnectorView = shape.isRepairLineRoute() ? 3 : 2;
                      }
                    }
                  }
                }
                convertEffects(shape, polyline);
                polyline.setEngine(engine);
                polyline.ID = Core.generateId();
                polyline.Hidden = hidden;
                AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, pts));
              }
            }
          }
        }
      }
      if("Foreign".equals(shapeType) && shape.getForeignData() != null && shape.getForeignData().hasAttribute("ForeignType")) {
        shapeSize = shape.getShapeSizeMM();
        String foreignType = shape.getForeignData().getAttribute("ForeignType");
        PhxImage image = null;
        VsdxForeignData.OleFormat oleFormat = shape.getForeignData().getRawFormat();
        // Embedded VSD and VSDX objects are converted by a separate reader into one block.
        if(oleFormat == VsdxForeignData.OleFormat.VSD || oleFormat == VsdxForeignData.OleFormat.VSDX) {
          try {
            GraphicBlock block = convertEmbeddingsVsdx(shape, currentPageLayerID);
            if(block != null) {
              block.ID = Core.generateId();
              updateInscribeAttributes(block);
              if(!local) {
                transformBG(shape, block, shapeSize, parentSize, centerShift);
                double angle = convertAngle(shape.getAngle(), shape);
                // The rotated centre is folded into the origin so the block needs no centre shift.
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(block.TransProps.CenterX, block.TransProps.CenterY, angle);
                block.OrgX += p.X;
                block.OrgY += p.Y;
                block.TransProps.CenterX = 0;
                block.TransProps.CenterY = 0;
              }
              AddGluePoints.accept(block, false);
              AddChild.accept(block, 202);
            }
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации вложенного OLE объекта";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
        }
        else if(shape.getCharts().size() == 1) {    // диаграмма
          VsdxChart chart = shape.getCharts().get(0);
          byte serieType = 0;
          if(chart.getChartType() != null) {
            switch(chart.getChartType()) {
              case BAR:
                serieType = 4;
                break;
              case LINE:
                serieType = 1;
                break;
              case PIE:
                serieType = 2;
                break;
              case AREA:
                serieType = 2;
                break;
            }
          }
          Diagram diag = new Diagram();
          if(diag.SeriesList == null) {
            diag.SeriesList = new ArrayList<>();
          }
          // Tables are collected on the scheme and written as objects at the end of importVsdx.
          if(scheme.diagTables == null) {
            scheme.diagTables = new ArrayList<>();
          }
          int cntk = chart.getChartSeries() == null ? 0 : chart.getChartSeries().size();
          for(int k = 0; k < cntk; k++) {
            VsdxChart.VsdxChartSeries vsdxSeries = chart.getChartSeries().get(k);
            if(vsdxSeries == null) continue;
            // One table per series, with columns for X (cell index), Y (cell value) and text
            // labels.
            DiagramTable table = new DiagramTable();
            table.ID = Core.generateId();
            table.Name = SchemeUtils.isEmpty(vsdxSeries.getTitle()) ? "Таблица " + (k + 1) : vsdxSeries.getTitle();
            DiagramTable.DiagramColumn colX = new DiagramTable.DiagramColumn();
            colX.Name = "Ось X";
            colX.ValueType = 3;//cvntNumValue
            table.Columns.add(colX);
            DiagramTable.DiagramColumn colY = new DiagramTable.DiagramColumn();
            colY.Name = "Ось Y";
            colY.ValueType = 3;//cvntNumValue
            table.Columns.add(colY);
            DiagramTable.DiagramColumn colT = new DiagramTable.DiagramColumn();
            colT.Name = "Текст";
            colT.ValueType = 5;//cvntStrValue
            table.Columns.add(colT);

            Diagram.Serie serie = new Diagram.Serie();
            serie.SType = serieType;
            serie.TableId = table.ID;
            serie.XFieldIndex = 0;
            serie.YFieldIndex = 1;
            serie.StrFieldIndex = 2;
            diag.SeriesList.add(serie);

            int cnt = vsdxSeries.getCells() == null ? 0 : vsdxSeries.getCells().size();
            for(int i = 0; i < cnt; i++) {
              VsdxChart.VsdxChartCell cell = vsdxSeries.getCells().get(i);
              // X values are the cell positions 0, 1, 2 and so on.
              colX.Values.add(DiagramTable.DiagramValue.createNumValue(i));
              colY.Values.add(DiagramTable.DiagramValue.createNumValue(cell.getNumValue()));
            }
            int cnt1 = vsdxSeries.getCategoryLabels() == null ? 0 : vsdxSeries.getCategoryLabels().size();
            for(int i = 0; i < cnt1; i++) {
              String lbl = vsdxSeries.getCategoryLabels().get(i);
              colT.Values.add(DiagramTable.DiagramValue.createStrValue(lbl != null ? lbl : ""));
            }
            scheme.diagTables.add(table);
          }
          diag.setEngine(engine);
          diag.ID = Core.generateId();
          diag.SideX = shapeSize.X;
          diag.SideY = shapeSize.Y;
          if(!local) {
            transformBG(shape, diag, shapeSize, parentSize, centerShift);
          }
          else if(centerShift.X != 0.0 || centerShift.Y != 0.0) {
            if(diag.TransProps == null) diag.TransProps = new TransformProps();
            diag.TransProps.CenterX = centerShift.X;
            diag.TransProps.CenterY = centerShift.Y;
          }
          AddStyleGlueChild.accept(new AddStyleGlueChildParams(diag, 235, false, false));
          // The diagram background is cleared after styling.
          diag.BrushPattern = 0;
        } //cvDiagram
        else if(oleFormat == VsdxForeignData.OleFormat.XLS || oleFormat == VsdxForeignData.OleFormat.XLSX) {
          // Excel data is turned into a table sized to the shape.
          ExcelParser excel = new ExcelParser(engine);
          try {
            Table table = excel.convertToTable(shape.getForeignData().getRawData(), shapeSize.X, shapeSize.Y);
            if(table != null) {
              table.ID = Core.generateId();
              if(!local) {
                transformBG(shape, table, shapeSize, parentSize, centerShift);
                double angle = convertAngle(shape.getAngle(), shape);
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(table.TransProps.CenterX, table.TransProps.CenterY, angle);
                table.OrgX += p.X;
                table.OrgY += p.Y;
                table.TransProps.CenterX = 0;
                table.TransProps.CenterY = 0;
              }
              AddGluePoints.accept(table, false);
              AddChild.accept(table, 233);
            }
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации вложенного OLE объекта";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
        }
        else if("MetaFile".equals(foreignType) || "EnhMetaFile".equals(foreignType) || "Object".equals(foreignType)) {
          try {
            image = convertEmfImage(shape);
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации EMF изображения";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
          if(image != null) {
            image.SideX = shapeSize.X;
            image.SideY = shapeSize.Y;
            image.initClipPoints();
          }
          else if("Object".equals(foreignType)) {
            image = convertBitmapShape(shape, shapeSize);
          }
        }
        else if("Bitmap".equals(foreignType)) {
          image = convertBitmapShape(shape, shapeSize);
        }
        // Transparency, transform, effects and picture settings are applied to any image made
        // above. The image's own offset set by convertBitmapShape is added back after the
        // transform.
        if(image != null) {
          double transparency = VsdxUtils.convertDouble(shape.getTransparency(), shape);
          if(transparency > 0) {
            image.Transparent = (int)(255 * transparency);
          }
          if(!local) {
            double shiftX = image.OrgX;
            double shiftY = image.OrgY;
            transformBG(shape, image, shapeSize, parentSize, centerShift);
            image.OrgX += shiftX;
            image.OrgY += shiftY;
          }
          convertEffects(shape, image);
          if(!SchemeUtils.isEmpty(shape.getContrast())) {
            // Contrast and brightness cells are scaled by 100; gamma is kept as read.
            image.Contrast = 100.0 * VsdxUtils.convertDouble(shape.getContrast(), shape);
          }
          if(!SchemeUtils.isEmpty(shape.getBrightness())) {
            image.Brightness = 100.0 * VsdxUtils.convertDouble(shape.getBrightness(), shape);
          }
          if(!SchemeUtils.isEmpty(shape.getGamma())) {
            image.Gamma = VsdxUtils.convertDouble(shape.getGamma(), shape);
          }
          AddGluePoints.accept(image, false);
          AddChild.accept(image, 218);
        }
      }

      // Text of a non-local shape is placed after its geometry.
      if(!local && hasText) {
        if(vars.AddIdx >= 0 && vars.AddCount > 0) {
          // A shape with one graphic takes the text as embedded text when allowed and the shape is
          // not text only.
          if(vars.AddCount == 1) {
            BaseGraphic bg = parent == null ? vars.schemeObjects.get(vars.schemeObjects.size() - 1) : parent.Objects.get(parent.Objects.size() - 1);
            assert bg != null;
            if(enableEmbeddedText(bg, parent) && !shape.onlyText()) {
              convertText(shape, text, parent, false, false, true, true, true, parentSize, new BaseGraphic.RealPoint(), bg);
              hasText = false;
            }
          }
          // Several graphics without open lines are moved from the end of the list into a new
          // block, which then gets the text.
          if(hasText && !vars.IsPolylines) {
            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            block.Objects = new ArrayList<>();
            for(int i = 0; i < vars.AddCount; i++) {
              BaseGraphic bg = parent == null ? vars.schemeObjects.remove(vars.schemeObjects.size() - 1) : parent.Objects.remove(parent.Objects.size() - 1);
              assert bg != null;
              if(parent == null) {
                // Top-level graphics leave pageObjects since they become children.
                pageObjects.remove(bg.ID);
              }
              block.Objects.add(bg);
              parents.put(bg.ID, block.ID);
            }
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            if(root) {
              SchemeUtils.liftGluePoints(block);
            }
            AddVisioShapesHash.accept(vars.ShapeId, block.ID);
            double angle = SchemeUtils.convertAngle(shape.getAngleValue());
            if(angle != 0) {
              // The block takes the rotation so its children stay upright in it.
              rotateWithoutChildren(block, angle);
            }
            BaseGraphic txtShape = (containerType == null && hasText && enableEmbeddedText(block, parent) && !shape.onlyText()) ? block : null;
            convertText(shape, text, block, false, false, !CheckIsGeom.test(block), true, true, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY), txtShape);
            AddChild.accept(block, 202);
            hasText = false;
          }
        }
        // Remaining text becomes a paragraph or attribute on the parent.
        if(hasText) {
          // Text is a paragraph when the parent has no visible geometry or the shape is not a
          // group and has paths.
          boolean asPar = (parent instanceof PhxLayer) || !CheckIsGeom.test(parent) || (!isGroup && shape.getVisiblePaths().size() > 0); // растрирующаяся фигура или фигура с текстом, но без геометрии
          BaseGraphic txtShape = (containerType == null && enableEmbeddedText(parent, parent) && !shape.onlyText() && parent != null && parent.Objects != null && !parent.Objects.isEmpty()) ? parent : null;
          convertText(shape, text, parent, false, vars.AddCount == 0, asPar, false, false, parentSize, new BaseGraphic.RealPoint(), txtShape);
        }
      }
    }
  }

    /**
     * Reads reflection, glow, soft-edge and shadow cells into effect objects on every call. The
     * shadow is NO_EFFECT when colour is black, transparency, offsets, scale and blur are all 0,
     * or when the type is not 1 to 3. Offsets become polar values (angle, distance).
     */
    private static void convertEffects(VsdxShape shape, BaseGraphic block) {
        // ------------------------------- Reflection -------------------------------------------------
        int reflectionTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getReflectionTrans(), shape);
        int reflectionSize = (int) VsdxUtils.convertFromRealToPercent(shape.getReflectionSize(), shape);
        double reflectionBlur = inchToMM(shape.getReflectionBlur(), shape);
        double reflectionDist = inchToMM(shape.getReflectionDist(), shape);
        block.ReflectionEffect = new Reflection(reflectionTrans, reflectionSize, reflectionBlur, reflectionDist);
        // -------------------------------- Glow ------------------------------------------------------
        Color glowColor = shape.getVsdx().parseNullableColor(shape.getGlowColor()).orElse(SchemeUtils.Colors.NONE);
        double glowSize = inchToMM(shape.getGlowSize(), shape);
        int glowColorTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getGlowColorTrans(), shape);
        block.GlowEffect = new Glow(glowColor, glowSize, glowColorTrans);

        // -------------------------------- Soft Edges ------------------------------------------------
        double softEdgesSize = inchToMM(shape.getSoftEdgesSize(), shape);
        block.SoftEdgesEffect = new SoftEdges(softEdgesSize);

        // -------------------------------- Shadow -----------------------------------------------------
        Color shdwForegnd = shape.getVsdx().parseColor(shape.getShdwForegnd());
        int shdwForegndTrans = (int) VsdxUtils.convertFromRealToPercent(shape.getShdwForegndTrans(), shape);
        double shapeShdwOffsetX = inchToMM(shape.getShapeShdwOffsetX(), shape);
        double shapeShdwOffsetY = inchToMM(shape.getShapeShdwOffsetY(), shape);
        int shapeShdwType = (int) VsdxUtils.convertDouble(shape.getShapeShdwType(), shape);
        // The oblique angle cell is in radians and is stored in degrees.
        double ShapeShdwObliqueAngle = VsdxUtils.convertDouble(shape.getShapeShdwObliqueAngle(), shape) * 180 / Math.PI;
        int ShapeShdwScaleFactor = (int) VsdxUtils.convertFromRealToPercent(shape.getShapeShdwScaleFactor(), shape);
        double shapeShdwBlur = inchToMM(shape.getShapeShdwBlur(), shape);

        VsdxUtils.PolarPoint shadowPos = VsdxUtils.convertCartesianToPolar(shapeShdwOffsetX, shapeShdwOffsetY);
        if (shdwForegnd.equals(Color.BLACK) && shdwForegndTrans == 0 && shapeShdwOffsetX == 0 && shapeShdwOffsetY == 0 &&
                ShapeShdwScaleFactor == 0 && shapeShdwBlur == 0){
            block.ShadowEffect = Shadow.NO_EFFECT;
        } else {
            switch (shapeShdwType){
                case 1: //outer
                    block.ShadowEffect = Shadow.createOuterShadow(shdwForegnd, shdwForegndTrans, ShapeShdwScaleFactor,
                            shapeShdwBlur, shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                case 2: //Perspective
                    block.ShadowEffect = Shadow.createPerspectiveShadow(shdwForegnd, shdwForegndTrans, ShapeShdwScaleFactor,
                            shapeShdwBlur,  shadowPos.getDegrees(), shadowPos.getLength(), ShapeShdwObliqueAngle);
                    break;
                case 3: //Inner
                    block.ShadowEffect = Shadow.createInnerShadow(shdwForegnd, shdwForegndTrans, shapeShdwBlur,
                            shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                default:
                    block.ShadowEffect = Shadow.NO_EFFECT;
            }
        }
    }

    /**
     * The page scale here is pageScale/drawingScale, the inverse of currentPageScale; e.g. page 1
     * and drawing 100 give 0.01.
     */
    private SchemePageLayout convertPageLayout(VsdxPage page){
        //scaling:
        double pageScale = VsdxUtils.convertDouble(page.getPageScale(), null);
        double drawingScale = VsdxUtils.convertDouble(page.getDrawingScale(), null);
        if (drawingScale == 0) drawingScale = 1;
        double valuePageScale = (Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance) ?
                Math.abs(pageScale / drawingScale) : 1;
        if (valuePageScale == 0 ) valuePageScale = 1;
        //sizes:
        double pageWidth = 25.4 * VsdxUtils.convertDouble(page.getPageWidth(), null);
        double pageHeight = 25.4 * VsdxUtils.convertDouble(page.getPageHeight(), null);
        // Without sizes, a portrait or landscape 210 by 297 mm page is used.
        if (pageWidth == 0 && pageHeight == 0){
            if (page.isLandscape()){
                pageWidth = 297; pageHeight = 210;
            } else {
                pageWidth = 210; pageHeight = 297;
            }
        }
        //rescale
        pageWidth = valuePageScale * pageWidth;
        pageHeight = valuePageScale * pageHeight;
        //from Page Properties (Page Setup):
        String paperKind = page.getPaperKind();
        String printPageOrientation = page.getPrintPageOrientation();
        // Missing paper kind or orientation are taken from the page's fill style cells.
        if (paperKind == null || printPageOrientation == null) {
            Vsdx vsdx = page.getVsdx();
            if (vsdx != null && vsdx.styles != null) {
                VsdxStyle fillStyle = (page.getFillStyle() != null && !page.getFillStyle().isEmpty()) ? vsdx.styles.get(page.getFillStyle()) : null;
                if (fillStyle != null && fillStyle.cellValues != null){
                    if (paperKind == null) paperKind = fillStyle.cellValues.get("PaperKind");
                    if (printPageOrientation == null) printPageOrientation = fillStyle.cellValues.get("PrintPageOrientation");
                }
            }
        }
        // A known paper kind overrides the sizes computed above.
        BaseGraphic.RealPoint paperSize = VsdxUtils.convertPaperSize(paperKind);
        if (paperSize != null){
            pageWidth = paperSize.getX();
            pageHeight = paperSize.getY();
        }

        SchemePageLayout layout = new SchemePageLayout();
        //scale
        if (!SchemeUtils.isEqual(valuePageScale, 1)) {
            layout.setActive(true);
            int scaleInt = (int) (valuePageScale * 1000000);
            byte preScale = -1;
            // Preset scales are matched by value times 1000000; e.g. 0.01 gives 10000 and preset
            // 3. Others are stored as 1/scale.
            switch (scaleInt){
                case 1000: preScale = 0; break;
                case 2000: preScale = 1; break;
                case 5000: preScale = 2; break;
                case 10000: preScale = 3; break;
                case 20000: preScale = 4; break;
                case 40000: preScale = 5; break;
                case 50000: preScale = 6; break;
                case 100000: preScale = 7; break;
                case 200000: preScale = 8; break;
                case 400000: preScale = 9; break;
                case 500000: preScale = 10; break;
                case 1000000: preScale = 11; break;
                case 10000000: preScale = 12; break;
                case 20000000: preScale = 13; break;
                case 50000000: preScale = 14; break;
            }
            if (preScale >= 0){
                layout.setScalePageType((byte) 1);
                layout.setScalePage(preScale);
            } else {
                layout.setScalePageType((byte) 2);
                layout.setScaleFloat(1 / valuePageScale);
            }
        }
        //Orientation
        if (pageWidth > 0 && pageHeight > 0) {
            layout.setActive(true);
            boolean portrait = pageWidth < pageHeight;
            if ("1".equals(printPageOrientation)) portrait = true;
            else if ("2".equals(printPageOrientation)) portrait = false;
            layout.setPortrait(portrait);
            //Size
            int w = (int) Math.round(pageWidth);
            int h = (int) Math.round(pageHeight);
            // Sides rounded to millimetres are matched to preset formats, e.g. 210 by 297 gives 5;
            // unmatched sizes store width and height.
            int v1 = (w < h) ? w : h;
            int v2 = (w < h) ? h : w;
            int format = 0;
            if (v1 == 26 && v2 == 37) format = 11;
            else if (v1 == 37 && v2 == 52) format = 10;
            else if (v1 == 52 && v2 == 74) format = 9;
            else if (v1 == 74 && v2 == 105) format = 8;
            else if (v1 == 105 && v2 == 148) format = 7;
            else if (v1 == 148 && v2 == 210) format = 6;
            else if (v1 == 210 && v2 == 297) format = 5;
            else if (v1 == 297 && v2 == 420) format = 4;
            else if (v1 == 420 && v2 == 594) format = 3;
            else if (v1 == 594 && v2 == 841) format = 2;
            else if (v1 == 841 && v2 == 1189) format = 1;
            layout.setFormat(format);
            if (format == 0){
                layout.setWidth(w);
                layout.setHeight(h);
            }
        }
        //Margins
        VsdxStyle noStyle = (page.getVsdx() != null && page.getVsdx().styles != null) ? page.getVsdx().styles.get("0") : null;
        Map<String, String> defValues = (noStyle == null) ? null : noStyle.cellValues;

        int margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageLeftMargin() == null && defValues != null) ? defValues.get("PageLeftMargin") : page.getPageLeftMargin(), null));
        layout.setLeftField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageRightMargin() == null && defValues != null) ? defValues.get("PageRightMargin") : page.getPageRightMargin(), null));
        layout.setRightField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageTopMargin() == null && defValues != null) ? defValues.get("PageTopMargin") : page.getPageTopMargin(), null));
        layout.setTopField(margin);
        if (margin != 10) layout.setActive(true);
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble((page.getPageBottomMargin() == null && defValues != null) ? defValues.get("PageBottomMargin") : page.getPageBottomMargin(), null));
        layout.setBottomField(margin);
        if (margin != 10) layout.setActive(true);
        return layout;
    }

    /**
     * Returns null for missing data or data that is neither EMF nor WMF; WMF uses the foreign data
     * extents.
     */
    private PhxImage convertEmfImage(VsdxShape shape) throws IOException {
        if (shape == null || shape.getForeignData() == null) return null;
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) return null;
        PhxImage image = null;
        if (EmfReader.isEmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseEmfImage(bytes);
        } else if (EmfReader.isWmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseWmfImage(bytes, shape.getForeignData().getExtentX(), shape.getForeignData().getExtentY());
        }
        return image;
    }

    private boolean convertEmf(GraphicBlock emf, VsdxShape shape) throws IOException {

        if (shape == null || shape.getForeignData() == null) return false;
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) return false;

        if (EmfReader.isEmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            PhxImage image = emfReader.parseEmfImage(bytes);
            if (image == null) return false;
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        } else if (EmfReader.isWmf(bytes)){
            EmfReader emfReader = new EmfReader(engine);
            PhxImage image = emfReader.parseWmfImage(bytes, shape.getForeignData().getExtentX(), shape.getForeignData().getExtentY());
            if (image == null) return false;
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        }
        if (emf.Objects == null || emf.Objects.isEmpty()) return false;
        int cnt = emf.Objects.size();
        for (int i = 0; i < cnt; i++){
            BaseGraphic bg = emf.Objects.get(i);
            bg.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            boolean isPolyline = false;
            if (bg instanceof Polyline){
                isPolyline = bg instanceof Polygon ? false : true;
            }
            convertGluePoints(shape, bg, false, isPolyline);
        }
        emf.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
        double ptX = emf.MaxPtX - emf.MinPtX;
        double ptY = emf.MaxPtY - emf.MinPtY;
        BaseGraphic.RealPoint shapeSizeMM = shape.getShapeSizeMM();
        double scaleX = shapeSizeMM.X / ptX;
        double scaleY = shapeSizeMM.Y / ptY;
        emf.OrgX = 0;
        emf.OrgY = 0;
        if (scaleX != 1 && scaleY != 1){
            if (emf.TransProps == null) emf.TransProps = new TransformProps();
            emf.TransProps.ScaleX = scaleX;
            emf.TransProps.ScaleY = scaleY;
            double scaleXY = (scaleX + scaleY) / 2;
            int cnt1 = emf.Objects.size();
            for (int i = 0; i < cnt1; i++){
                BaseGraphic bg = emf.Objects.get(i);
                if (bg instanceof BaseShape){
                    BaseShape bs = (BaseShape) bg;
                    if (bs.lWidth != -1) bs.lWidth *= scaleXY;
                }
            }
        }
        return true;
    }

    /**
     * Log label of a page: name (empty if missing) and id.
     */
    private String getPageInfo(VsdxPage page){
        assert (page != null);
        return ((page.getName() == null) ? "" : page.getName()) + " (ID=" + page.getID() +") ";
    }

    private String getMasterInfo(VsdxMaster master){
        assert (master != null);
        return (master.Name == null ? "" : master.Name) + " (ID=" + master.ID +") ";
    }

    /**
     * Log label of a shape: the id, then the found shape's name and the graphic id, e.g. "12 (Box
     * id=123)".
     */
    private String getShapeInfo(VsdxPage page, String vsdxShape, BaseGraphic shape){
        StringBuilder sb = new StringBuilder();
        sb.append(vsdxShape);
        if (vsdxShape != null && page != null){
            VsdxShape[] findShapePath = page.findShapePath(vsdxShape);
            if (findShapePath != null && findShapePath.length > 0){
                VsdxShape s = (findShapePath[findShapePath.length - 1]);
                String name = ((s != null && s.getName() != null) ? s.getName() : "");
                if (name.isEmpty() == false || shape != null) {
                    sb.append(" (").append(name);
                    if (shape != null) {
                        sb.append(" id=").append((long) shape.ID);
                    }
                    sb.append(')');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Tries four ways of joining graphics of fromSheet and toSheet, stopping at the first success:
     * glue points within 0.001 (only if neither end is dynamic), a line end near a node, a line
     * end on another line, and points shared exactly, or the toPoint glue point. Returns false,
     * logging unless SkipConnectMessage applies, when a side has no graphics or nothing joins.
     */
    private boolean connectShapes(VsdxPage page, String fromSheet, String toSheet, byte flag1, byte flag2,
            String connectInfo, boolean fromDynamic, boolean toDynamic, int toPoint) {
        // Climbs parents to the outermost block known in pageShapes, so joins are made on whole
        // shapes.
        BiFunction<DoubleList, Integer, BaseGraphic> FindBaseGraphic = (entry1, idx) -> {
            if (idx < 0 || entry1 == null)
                return null;
            int size = entry1.size();
            if (idx >= size)
                return null;
            double bgID = entry1.get(idx);
            BaseGraphic bg = pageShapes.get(bgID);
            while (parents.containsKey(bgID)) {
                bgID = parents.get(bgID);
                BaseGraphic parentBG = pageShapes.get(bgID);
                if (parentBG == null) {
                    break;
                }
                bg = parentBG;
            }
            return bg;
        };

        // поиск все BaseGraphics для первой фигуры
        boolean glued = false;
        DoubleList entry1 = SchemeUtils.isEmpty(fromSheet) ? null : visioShapesHash.get(fromSheet);
        DoubleList entry2 = SchemeUtils.isEmpty(toSheet) ? null : visioShapesHash.get(toSheet);

        // Guides and shapes with no text and no real geometry create no graphics, so missing
        // entries for them are not logged.
        Predicate<String> SkipConnectMessage = (shapeID) -> {
            VsdxShape[] findShapePath = page.findShapePath(shapeID);
            if (findShapePath != null && findShapePath.length > 0) {
                VsdxShape s = findShapePath[findShapePath.length - 1];
                if (s == null) {
                    return false;
                }

                // если исходная фигура - линия выноски, то исключаем сообщение
                if ("Guide".equalsIgnoreCase(s.getType())) {
                    return true;
                }

                // если исходная фигура - не имеет текста и не имеет
                // геометрии, то исключаем сообщение
                if ("Shape".equalsIgnoreCase(s.getType())) {
                    IntegerList paths = s.getVisiblePaths();
                    if (emptyText(s.getText()) && (paths == null || paths.size() == 0)) {
                        return true;
                    }

                    int cnt = paths == null ? 0 : paths.size();
                    for (int k = 0; k < cnt; k++) {
                        VsdxGeometry geometry = s.getGeometries().get(k);
                        if (geometry != null) {
                            BaseGraphic.RealPoints points = geometry.getPoints(true, false);
                            if (points != null) {
                                // исключаем точки дублирующие друг друга
                                if (SchemeUtils.removeDuplicatePoints(points).size() >= 2) {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        };

        if (entry1 == null || entry1.empty()) {
            if (SkipConnectMessage.test(fromSheet)) {
                return false;
            }

            StringBuilder sb = new StringBuilder("Отсутствует информация о первой фигуре соединения ");
            sb.append(connectInfo).append(" для фигур ");
            sb.append(getShapeInfo(page, fromSheet, null)).append(" и ");
            BaseGraphic shape = null;
            // entry1 is reused only to name the other shape in the log message.
            entry1 = visioShapesHash.get(toSheet);
            if (entry1 != null && !entry1.empty()) {
                shape = FindBaseGraphic.apply(entry1, 0);
            }
            sb.append(getShapeInfo(page, toSheet, shape));
            String message = sb.toString();
            Core.logger.warn(message);
            putStateLog(message);
            return false;
        }

        if (entry2 == null || entry2.empty()) {
            if (SkipConnectMessage.test(toSheet)) {
                return false;
            }

            StringBuilder sb = new StringBuilder("Отсутствует информация о второй фигуре соединения ");
            sb.append(connectInfo).append(" для фигур ");
            BaseGraphic shape = null;
            entry1 = visioShapesHash.get(fromSheet);
            if (entry1 != null && !entry1.empty()) {
                shape = FindBaseGraphic.apply(entry1, 0);
            }
            sb.append(getShapeInfo(page, fromSheet, shape)).append(" и ");
            sb.append(getShapeInfo(page, toSheet, null));
            String message = sb.toString();
            Core.logger.warn(message);
            putStateLog(message);
            return false;
        }

        // исключить соединени с самим собой
        if (fromSheet.equals(toSheet)) {
            return false;
        }

        double pt[] = new double[2];
        double pt1[] = new double[2];
        double pt2[] = new double[2];

        if (entry1 != null && entry2 != null) {
            int i, j;

            BaseGraphic shape1 = null;
            BaseGraphic shape2 = null;

            int count1 = entry1.size();
            int count2 = entry2.size();

            // First attempt: any pair of glue points of the two graphics within 0.001.
            if (!fromDynamic && !toDynamic) {
                // попытка поиска соответствующих связок gluepoint
                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    int gpCount1 = shape1.GluePoints == null ? 0 : shape1.GluePoints.size();
                    if (gpCount1 == 0) {
                        continue;
                    }

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                        if (gpCount2 == 0) {
                            continue;
                        }

                        glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, false);
                        if (glued) {
                            break;
                        }
                    }
                    if (glued) {
                        break;
                    }
                }
            }

            if (!glued) {
                // продолжить попытку - связок
                BaseGraphic node, polyline;
                boolean line2line = false;
                int gpCount2;
                boolean dynamic = false;

                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        node = null;
                        polyline = null;

                        // One graphic must be a line and the other a node; dynamic takes the node
                        // side's flag.
                        if (shapeIsArc(shape1) && shape1 instanceof Polyline) {
                            polyline = shape1;
                        } else if (shapeIsNode(shape1)) {
                            node = shape1;
                            dynamic = fromDynamic;
                        }

                        if (shapeIsArc(shape2) && shape2 instanceof Polyline) {
                            if (polyline != null) {
                                line2line = true;
                            }
                            polyline = shape2;
                        } else if (shapeIsNode(shape2)) {
                            node = shape2;
                            dynamic = toDynamic;
                        }

                        if (node == null || polyline == null) {
                            continue;
                        }

                        // When only one end is dynamic and the node is not, glue points of the
                        // second shape are tried first.
                        if (dynamic || (fromDynamic == toDynamic)) {
                            // пропускаем проверку
                        } else {

                            // будем искать пересечение только с подсоединенными линиями
                            // (к которым подсоединена линия)
                            gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                            if (gpCount2 == 0) {
                                continue;
                            }

                            // соединить фигуры по gluepoint с проверкой контура
                            glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, true);
                            if (glued) {
                                break;
                            }
                        }

                        // The node origin and the two line ends are moved into page coordinates.
                        pt[0] = 0;
                        pt[1] = 0;
                        pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(node), pt);

                        int verticesCount = polyline.GluePoints == null ? 0 : polyline.GluePoints.size();
                        if (verticesCount > 1) {
                            // опорные точки для линии
                            BaseGraphic.GluePoint linePoint1 = polyline.GluePoints.get(0);
                            pt1[0] = linePoint1.ptX;
                            pt1[1] = linePoint1.ptY;
                            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt1);

                            BaseGraphic.GluePoint linePoint2 = polyline.GluePoints.get(verticesCount - 1);
                            pt2[0] = linePoint2.ptX;
                            pt2[1] = linePoint2.ptY;
                            pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt2);

                            // The node box grows by 10% of its larger side on each edge; e.g. 20
                            // by 10 grows by 2.
                            BaseGraphic.RealRect rect = node.getMinMaxRect();
                            double rectSize = Math.abs(rect.Right - rect.Left);
                            double rectSize2 = Math.abs(rect.Bottom - rect.Top);
                            if (rectSize < rectSize2)
                                rectSize = rectSize2;
                            rect.Left = rect.Left - rectSize * 0.1;
                            rect.Right = rect.Right + rectSize * 0.1;
                            rect.Top = rect.Top - rectSize * 0.1;
                            rect.Bottom = rect.Bottom + rectSize * 0.1;

                            // When an end lies in the box, the end nearer the node origin is used.
                            if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt1[0], pt1[1])
                                    || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt2[0],
                                            pt2[1])) {
                                // выбираем ближайший к узлу конец линии
                                if (SchemeUtils.distance(pt[0], pt[1], pt1[0], pt1[1]) < SchemeUtils.distance(pt[0],
                                        pt[1], pt2[0], pt2[1])) {
                                    pt2 = pt1;
                                    linePoint2 = linePoint1;
                                }

                                // преобразование координат
                                try {
                                    // The end point is moved into the node's coordinates.
                                    AffineTransform tm = SchemeEngine.GenTransform(node);
                                    tm.invert();
                                    pt2 = SchemeEngine.MulPointsTM(tm, pt2);
                                } catch (NoninvertibleTransformException ex) {
                                    StringBuilder sb = new StringBuilder(
                                            "Ошибка при выполнении соединения ");
                                    sb.append(connectInfo).append(" для фигур ");
                                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                    sb.append(getShapeInfo(page, toSheet, shape2));
                                    String message = sb.toString();

                                    Core.logger.warn(message, ex);
                                    putStateLog(message);
                                    continue;
                                }

                                // A non-dynamic spline gets a node glue point at the line end and
                                // is glued again; otherwise the node's dynamic point and the line
                                // end share one join id.
                                if (polyline instanceof Spline && !dynamic) {
                                    node.addGluePoint(pt2[0], pt2[1]);
                                    glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, false);
                                } else {
                                    node.addDynamicGluePoint();
                                    double linkId = (node.DynamicGluePoint.joinId != 0) ? node.DynamicGluePoint.joinId
                                            : Core.generateId();
                                    node.DynamicGluePoint.flags = flag1;
                                    node.DynamicGluePoint.joinId = linkId;
                                    linePoint2.flags = flag2;
                                    linePoint2.joinId = linkId;
                                    glued = true;
                                }
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }

                    if (glued) {
                        break;
                    }
                }

                if (line2line) {
                    BaseGraphic bg1 = shape1;
                    BaseGraphic bg2 = shape2;
                    // Glues the connector when one of its ends lies on a segment of the other
                    // line, adding a glue point there if none exists.
                    BiPredicate<BaseGraphic, BaseGraphic> GlueLines = (connector, shape) -> {
                        int cntConnector = connector.getVerticesCount();
                        int cntShape = shape.getVerticesCount();
                        if (cntConnector < 2 || cntShape < 2) {
                            return false;
                        }

                        double conn1[] = new double[2];
                        double conn2[] = new double[2];
                        double p1[] = new double[2];
                        double p2[] = new double[2];
                        double point[] = null;

                        conn1[0] = connector.getVertexX(0);
                        conn1[1] = connector.getVertexY(0);
                        conn1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn1);
                        conn2[0] = connector.getVertexX(cntConnector - 1);
                        conn2[1] = connector.getVertexY(cntConnector - 1);
                        conn2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn2);

                        p1[0] = shape.getVertexX(0);
                        p1[1] = shape.getVertexY(0);
                        p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p1);

                        for (int idx = 1; idx < cntShape && point == null; idx++) {
                            p2[0] = shape.getVertexX(idx);
                            p2[1] = shape.getVertexY(idx);
                            p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p2);

                            if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn1[0], conn1[1])) {
                                point = conn1;
                            } else if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn2[0], conn2[1])) {
                                point = conn2;
                            } else {
                                p1[0] = p2[0];
                                p1[1] = p2[1];
                            }
                        }

                        if (point != null) {
                            // преобразование координат
                            try {
                                AffineTransform tm = SchemeEngine.GenTransform(shape);
                                tm.invert();
                                point = SchemeEngine.MulPointsTM(tm, point);

                            } catch (NoninvertibleTransformException ex) {
                                StringBuilder sb = new StringBuilder(
                                        "Ошибка при выполнении соединения ");
                                sb.append(connectInfo).append(" для фигур ");
                                sb.append(getShapeInfo(page, fromSheet, bg1)).append(" и ");
                                sb.append(getShapeInfo(page, toSheet, bg2));
                                String message = sb.toString();

                                Core.logger.warn(message, ex);
                                putStateLog(message);
                                return false;
                            }

                            if (shape.getGluePoint(point[0], point[1]) == null) {
                                shape.addGluePoint(point[0], point[1]);
                            }

                            if (glueShapes(shape, connector, flag1, flag2, 1e-3, false)) {
                                return true;
                            }
                        }
                        return false;
                    };

                    for (i = 0; i < count1; i++) {
                        shape1 = FindBaseGraphic.apply(entry1, i);
                        if (shape1 == null) {
                            continue;
                        }

                        for (j = 0; j < count2; j++) {
                            shape2 = FindBaseGraphic.apply(entry2, j);
                            if (shape2 != null && (shapeIsArc(shape1) && shape1 instanceof Polyline)
                                    && (shapeIsArc(shape2) && shape2 instanceof Polyline)) {
                                glued = GlueLines.test(shape1, shape2);
                                if (glued) {
                                    break;
                                }
                                glued = GlueLines.test(shape2, shape1);
                                if (glued) {
                                    break;
                                }
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }
                }
            }

            if (!glued) {
                // поиск пересечения только по точкам (GluePoint и vertex)
                BiFunction<List<BaseGraphic.RealPoint>, List<BaseGraphic.RealPoint>, BaseGraphic.RealPoint> findPoint = (list1, list2) -> {
                    if (list1 == null || list2 == null) {
                        return null;
                    }

                    BaseGraphic.RealPoint foundPoint = null;
                    for (BaseGraphic.RealPoint p1 : list1) {
                        for (BaseGraphic.RealPoint p2 : list2) {
                            if (SchemeUtils.isEqual(p1, p2, 1e-6)) {
                                foundPoint = p1;
                                break;
                            }
                        }
                        if (foundPoint != null)
                            break;
                    }

                    return foundPoint;
                };

                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    List<BaseGraphic.RealPoint> gluePoints1 = new ArrayList<BaseGraphic.RealPoint>();
                    List<BaseGraphic.RealPoint> vertices1 = new ArrayList<BaseGraphic.RealPoint>();
                    fillGroupPoints(shape1, null, gluePoints1, vertices1);

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        List<BaseGraphic.RealPoint> gluePoints2 = new ArrayList<BaseGraphic.RealPoint>();
                        List<BaseGraphic.RealPoint> vertices2 = new ArrayList<BaseGraphic.RealPoint>();
                        fillGroupPoints(shape2, null, gluePoints2, vertices2);

                        // Glue points are matched before line ends: glue-glue, glue-vertex,
                        // vertex-glue, vertex-vertex.
                        BaseGraphic.RealPoint p = findPoint.apply(gluePoints1, gluePoints2);
                        if (p == null) {
                            p = findPoint.apply(gluePoints1, vertices2);
                            if (p == null) {
                                p = findPoint.apply(vertices1, gluePoints2);
                            }

                            if (p == null) {
                                p = findPoint.apply(vertices1, vertices2);
                            }
                        }

                        // Without a shared point, the toPoint glue point of the second shape is
                        // used in page coordinates.
                        if (p == null) {
                            if (shape2.GluePoints != null && toPoint >= 0 && toPoint < shape2.GluePoints.size()) {
                                BaseGraphic.GluePoint gp = shape2.GluePoints.get(toPoint);
                                if (gp != null) {
                                    AffineTransform tm = SchemeEngine.GenTransform(shape2);
                                    double pnt[] = new double[2];
                                    pnt[0] = gp.ptX;
                                    pnt[1] = gp.ptY;
                                    pnt = SchemeEngine.MulPointsTM(tm, pnt);
                                    p = new BaseGraphic.RealPoint(pnt[0], pnt[1]);
                                }
                            }
                        }

                        if (p != null) {
                            // Returns the glue point at that position or adds one.
                            BiFunction<BaseGraphic, BaseGraphic.RealPoint, BaseGraphic.GluePoint> GetGluePoint = (shape, point) -> {
                                if (shape == null) {
                                    return null;
                                }

                                if (shape.GluePoints == null) {
                                    shape.GluePoints = new ArrayList<BaseGraphic.GluePoint>();
                                } else {
                                    for (BaseGraphic.GluePoint gp : shape.GluePoints) {
                                        if (SchemeUtils.isEqual(point.X, gp.ptX)
                                                && SchemeUtils.isEqual(point.Y, gp.ptY)) {
                                            return gp;
                                        }
                                    }
                                }

                                int cnt = shape.GluePoints.size();
                                shape.addGluePoint(point.X, point.Y);
                                return shape.GluePoints.get(cnt);
                            };

                            double pnt[] = new double[2];
                            BaseGraphic.GluePoint gp1 = null;
                            BaseGraphic.GluePoint gp2 = null;

                            // The shared point is moved into each shape's own coordinates before
                            // glue points are found or added.
                            try {
                                AffineTransform tm = SchemeEngine.GenTransform(shape1);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);

                                // добавить если необходимо глюе-точку
                                gp1 = GetGluePoint.apply(shape1, new BaseGraphic.RealPoint(pnt[0], pnt[1]));

                                tm = SchemeEngine.GenTransform(shape2);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);

                                // добавить если необходимо глюе-точку
                                gp2 = GetGluePoint.apply(shape2, new BaseGraphic.RealPoint(pnt[0], pnt[1]));

                            } catch (NoninvertibleTransformException ex) {
                                StringBuilder sb = new StringBuilder(
                                        "Ошибка при выполнении соединения ");
                                sb.append(connectInfo).append(" для фигур ");
                                sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                sb.append(getShapeInfo(page, toSheet, shape2));
                                String message = sb.toString();

                                Core.logger.warn(message, ex);
                                putStateLog(message);
                            }

                            if (gp1 != null && gp2 != null) {
                                // An existing join id is reused so both points share one link.
                                double linkId = (gp1.joinId != 0) ? gp1.joinId
                                        : (gp2.joinId != 0) ? gp2.joinId : Core.generateId();
                                gp1.flags = flag1;
                                gp1.joinId = linkId;
                                gp2.flags = flag2;
                                gp2.joinId = linkId;
                                glued = true;
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }

                    if (glued) {
                        break;
                    }
                }
            }

            // The message names which side was missing, or that both existed but did not join.
            if (!glued) {
                // в случае если не удалось соединить фигуры
                if (shape1 == null) {
                    StringBuilder sb = new StringBuilder("Отсутствует первая фигура соединения ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);

                } else if (shape2 == null) {
                    StringBuilder sb = new StringBuilder("Отсутствует вторая фигура соединения ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                } else {
                    StringBuilder sb = new StringBuilder("Не удалось выполнить соединение ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                }
            }

        }

        return glued;
    }


    /**
     * Joins shapes in two phases: the page's connect records, then the requests found in pin
     * formulas that the first phase did not cover.
     */
    private void gluePageShapes(VsdxPage page) {
        if (page == null || (page.getConnects() == null && shapeConnects.isEmpty())) return;

        final byte gpfMoveWithObject = 1;
        final byte gpfMoveWithGluedObject = 4;

        String pageInfo = " (" + page.getName() + " [" + page.getID() + "]) ";

        // Without pin-formula requests, nothing is recorded in phase 1 and phase 2 is skipped.
        Map<String, Set<String>> connected = shapeConnects.isEmpty() ? null : new HashMap<>();

        BiPredicate<String, String> CheckConnected = (s1, s2) -> {
            if (connected == null) return false;
            Set<String> shapes = connected.get(s1);
            if (shapes != null && shapes.contains(s2)) return true;
            shapes = connected.get(s2);
            return shapes != null && shapes.contains(s1);
        };

        // A value of at least three characters that parses to a number of 100 or more is not
        // dynamic; e.g. "101" is fixed, "3" and non-numbers are dynamic.
        Predicate<String> CheckDynamic = (val) -> {
            // если непустое поле содержит целое число >= 100, то считаем что это не динамическая ссылка
            if (val != null) {
                val = val.trim();
                if (val.length() > 2)
                    try {
                        return Integer.parseInt(val) < 100;
                    } catch (Exception ignore) {
                    }
            }
            return true;
        };

        final String findStr = "Connections.";

        // 1. Список связных объектов, созданный для объектов на странице

        int cnt = page.getConnects() == null ? 0 : page.getConnects().size();
        for (int i = 0; i < cnt; i++) {
            VsdxConnect c = page.getConnects().get(i);
            if (c == null) continue;

            boolean fromDyn = CheckDynamic.test(c.FromPart);
            boolean toDyn = CheckDynamic.test(c.ToPart);

            int toCellIdx = -1;
            // ищем номер точки привязки в ToCell
            if (c.ToCell != null && c.ToCell.startsWith(findStr)) {
                int idx1, idx2;
                idx1 = findStr.length();
                idx2 = c.ToCell.indexOf(".X", idx1);
                if (idx2 < 0)
                    idx2 = c.ToCell.indexOf(".Y", idx1);
                if (idx2 > idx1) { // есть '.XN'/'.YN' - ищем имя привязки
                    String n = c.ToCell.substring(idx1, idx2);
                    VsdxShape[] sh = page.findShapePath(c.ToSheet);
                    if (sh != null && sh.length > 0) {
                        VsdxShape s = sh[sh.length - 1];
                        toCellIdx = s.getConnectionPointIndexByName(n);
                    }
                } else {  // есть 'N'
                    idx1++;
                    if (idx1 < c.ToCell.length()) {
                        char ch = c.ToCell.charAt(idx1 - 1);
                        if (ch == 'X' || ch == 'Y') {  // если есть .XN (или .YN)
                            String s = c.ToCell.substring(idx1);
                            try {
                                int point = Integer.parseInt(s);
                                if (point > 0) toCellIdx = point - 1;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
                // номер точки привязки в ToCell вида "Connections.X3"
                String s = c.ToCell.substring("Connections.X".length());
                try {
                    int point = Integer.parseInt(s);
                    if (point > 0) toCellIdx = point - 1;
                } catch (Exception ignore) {
                }
            }

            // Both glue points of a connect record get flag 4; the log label is the record's
            // number and the page.
            if (!connectShapes(page, c.FromSheet, c.ToSheet, gpfMoveWithGluedObject, gpfMoveWithGluedObject, (i + 1) + pageInfo, fromDyn, toDyn, toCellIdx))
                continue;

            // Records the link so phase 2 does not repeat it.
            if (connected != null) {  // регистрируем установленную связь
                Set<String> shapes = connected.get(c.FromSheet);
                boolean exists = shapes != null;
                if (!exists) shapes = new HashSet<>();
                shapes.add(c.ToSheet);
                if (!exists)
                    connected.put(c.FromSheet, shapes);
            }
        }

        // 2. связи, установленные в объектах по "Connect To ID"
        if (connected == null) return;

        for (Map.Entry<String, List<ConnectToInfo>> e : shapeConnects.entrySet()) {
            String shapeFrom = e.getKey();
            List<ConnectToInfo> shapes = e.getValue();
            assert shapes != null;
            for (ConnectToInfo shapeToInfo : shapes) {
                // Links made in either direction in phase 1 are skipped.
                if (CheckConnected.test(shapeFrom, shapeToInfo.shapeTo))
                    continue;

                // в элементе шейпа был задан список связных объектов :  "ShapeName" -> "Gluepoint"
                // эта связь не зарегистрирована - требуется установить ее вручную;
                // если требуется, ищем индекс точки привязки по ее имени

                if (shapeToInfo.gluePointIdx < 0 && shapeToInfo.gluePointName != null && !shapeToInfo.gluePointName.isEmpty()) {
                    VsdxShape[] sh = page.findShapePath(shapeToInfo.shapeTo);
                    if (sh != null && sh.length > 0) {
                        VsdxShape s = sh[sh.length - 1];
                        shapeToInfo.gluePointIdx = s.getConnectionPointIndexByName(shapeToInfo.gluePointName);
                    }
                }

                // Phase 2 links get flag 1 on the source and flag 4 on the target.
                connectShapes(page, shapeFrom, shapeToInfo.shapeTo, gpfMoveWithObject, gpfMoveWithGluedObject, pageInfo, false, false, shapeToInfo.gluePointIdx);
            }
        }
    }


    /**
     * Rectangles, polygons and regions are nodes, as are blocks that are not lines.
     */
    private boolean shapeIsNode(BaseGraphic p) {
        if (p == null) return false;
        if (p instanceof GraphicBlock)  //  блок, являющийся стрелкой, узлом не считается
            return !shapeIsArc(p);
        return p instanceof Rectangle || p instanceof Polygon || p instanceof Region;
    }

    /**
     * A block counts as a line when its children are at most one straight two-vertex line plus
     * attribute definitions; an empty block counts too.
     */
    private boolean shapeIsArc(BaseGraphic p) {
        if (p == null) return false;
        if (p instanceof GraphicBlock) {  //  если блок содержит не более одной линии (и атрибуты) - считаем его стрелкой
            GraphicBlock b = (GraphicBlock) p;
            int linesCount = 0, childrenCount = b.Objects == null ? 0 : b.Objects.size();
            for (int i = 0; i < childrenCount; i++) {
                BaseGraphic bg = b.Objects.get(i);
                boolean isLine = bg instanceof Polyline && bg.getVerticesCount() == 2 && !(bg instanceof Spline) && !(bg instanceof Polygon) && !(bg instanceof Region);
                if (isLine) linesCount++;
                if ((isLine || bg instanceof AttributeDef) && linesCount <= 1) continue;
                return false;
            }
            return true;
        }
        return p instanceof Polyline && !(p instanceof Polygon) && !(p instanceof Region);
    }


    /**
     * Transforms accumulate from parent to child; glue points of every level go to out_pts, open
     * line ends to out_arrow_pts.
     */
    private void fillGroupPoints(BaseGraphic p, AffineTransform tm, List<BaseGraphic.RealPoint> out_pts, List<BaseGraphic.RealPoint> out_arrow_pts) {
        // рассчитываем координаты точек привязки группы,
        // с учетом матрицы TM - смещения/поворота/размеров,
        // вычисленных для групповой фигуры

        AffineTransform tm_;
        if (tm == null)
            tm_ = SchemeEngine.GenTransform(p);
        else {
            tm_ = (AffineTransform) tm.clone();
            tm_.concatenate(SchemeEngine.GenTransform(p));
        }

        double[] pt = new double[2];

        if (p.GluePoints != null) {
            int cnt = p.GluePoints.size();
            for (int i = 0; i < cnt; i++) {
                BaseGraphic.GluePoint gp = p.GluePoints.get(i);
                pt[0] = gp.ptX;
                pt[1] = gp.ptY;
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }
        }

        if (p instanceof Polyline && !(p instanceof Polygon) && !(p instanceof Region)) {
            int verticesCount = p.getVerticesCount();
            if (verticesCount > 1) {
                pt[0] = p.getVertexX(0);
                pt[1] = p.getVertexY(0);
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_arrow_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));

                pt[0] = p.getVertexX(verticesCount - 1);
                pt[1] = p.getVertexY(verticesCount - 1);
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_arrow_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }
        }

        if (p instanceof GraphicBlock && ((GraphicBlock) p).Objects != null) {
            for (BaseGraphic bg : ((GraphicBlock) p).Objects)
                fillGroupPoints(bg, tm_, out_pts, out_arrow_pts);
        }
    }

    /**
     * Snaps gp onto the outline of p at ptRel. Works only when ptRel has autoGen 1. Ellipse
     * positions are divided by the radii; polygon positions give a vertex index or segment index
     * plus fraction, e.g. halfway between vertices 2 and 3 gives 2.5.
     */
    private boolean glueContour(BaseGraphic.GluePoint gp, byte flag, BaseGraphic.GluePoint ptRel, BaseGraphic p) {
        // рассчитываем координаты для точки привязки к контуру (border)
        // параметры:
        //  gp -   точка привязки, помеченная на привязку
        //  flag - флаг точки привязки для привязки
        //  ptRel -       точка, к которой привязываемся
        //  p -           базовый объект, на контуре которого будет находится привязка

        assert gp != null;
        assert ptRel != null;
        assert p != null;

        if (ptRel.autoGen != 1)
            return false;

        int verticesCount = p.getVerticesCount();
        if (verticesCount < 1)
            return false;

        int shapeType = p.shapeType();
        boolean isEllipse = shapeType == 215 || shapeType == 216,
                isRectangle = shapeType == 214,
                isPolygon = shapeType == 211,
                isPolyline = shapeType == 210;

        int snapVertIdx = -2;
        BaseGraphic.RealPoint rel = null;


        if (isEllipse) { // эллипс

            assert p instanceof Ellipse;
            Ellipse ellipse = (Ellipse) p;

            double radiusX = ellipse.getSideX() / 2.0, radiusY = ellipse.getSideY() / 2.0;
            if (SchemeUtils.isEqual(radiusX, 0.) || SchemeUtils.isEqual(radiusY, 0.))
                return false;
            rel = new BaseGraphic.RealPoint(ptRel.ptX / radiusX, ptRel.ptY / radiusY);

        } else if (isPolyline || isPolygon || isRectangle) {
            // многоугольник

            Polyline polyline = null;
            if (isRectangle)
                verticesCount = 4;
            else if (p instanceof Polyline)
                polyline = (Polyline) p;

            //  область может состоять из нескольких кусков со своими массивами точек
            int[] counts = (polyline == null || polyline.PointsCounts == null || polyline.PointsCounts.length == 0) ? new int[]{verticesCount} : polyline.PointsCounts;
            // sectLast is the last vertex index of the current piece.
            int sectFirst = 0, sectCount, sectLast = -1;

            BaseGraphic.RealPoint pt1 = new BaseGraphic.RealPoint(), pt2 = new BaseGraphic.RealPoint(),
                    tmpPt = new BaseGraphic.RealPoint(ptRel.ptX, ptRel.ptY),
                    resultPt = new BaseGraphic.RealPoint();

            for (int sectIdx = 0; sectIdx < counts.length; sectIdx++) {  // для каждого куска - свои данные
                assert counts[sectIdx] >= 0;
                sectCount = counts[sectIdx];
                sectLast += sectCount;

                int i = sectFirst;
                pt1.X = p.getVertexX(i);
                pt1.Y = p.getVertexY(i);
                // сначала пробуем найти точную (целиком) на вершинах
                if (SchemeUtils.isEqual(pt1, tmpPt)) {
                    snapVertIdx = i;
                    rel = new BaseGraphic.RealPoint();
                    break;
                }

                for (i++; i <= sectLast; i++) {
                    pt2.X = p.getVertexX(i);
                    pt2.Y = p.getVertexY(i);

                    if (SchemeUtils.isEqual(pt2, tmpPt)) {
                        snapVertIdx = i;
                        rel = new BaseGraphic.RealPoint();
                        break;
                    }

                    // если не нашли, ищем на одном из сегментов
                    double d1, d2, d3;
                    d1 = SchemeUtils.distance(pt1, tmpPt);
                    d2 = SchemeUtils.distance(tmpPt, pt2);
                    d3 = SchemeUtils.distance(pt1, pt2);
                    if (!SchemeUtils.isEqual(d3, 0.) && SchemeUtils.isEqual(d1 + d2, d3)) {
                        rel = new BaseGraphic.RealPoint((i - 1) + (SchemeUtils.isEqual(d3, 0.) ? 0. : d1 / d3), resultPt.Y);
                        break;
                    }
                    pt1.X = pt2.X;
                    pt1.Y = pt2.Y;
                }
                if (rel != null)
                    break;

                // Polygons and rectangles also check the closing segment back to the first vertex.
                if (isPolygon || isRectangle) {  // для полигона - замыкающий сегмент

                    pt2.X = p.getVertexX(sectFirst);
                    pt2.Y = p.getVertexY(sectFirst);

                    double d1, d2, d3;
                    d1 = SchemeUtils.distance(pt1, tmpPt);
                    d2 = SchemeUtils.distance(tmpPt, pt2);
                    d3 = SchemeUtils.distance(pt1, pt2);
                    if (!SchemeUtils.isEqual(d3, 0.) && SchemeUtils.isEqual(d1 + d2, d3)) {
                        rel = new BaseGraphic.RealPoint((i - 1) + (SchemeUtils.isEqual(d3, 0.) ? 0. : d1 / d3), resultPt.Y);
                        break;
                    }
                }
                if (rel != null)
                    break;

                sectFirst += sectCount;
            }
        }

        if (rel != null) {  // заполняем параметры привязки

            // Flag 128 marks a snap to the outline; ptRel's autoGen becomes 2 so it is not used
            // again.
            gp.flags = (byte) (128 + flag);
            gp.snapPrm = new BaseGraphic.SnapParams();
            gp.snapPrm.snapBgId = p.ID;
            gp.snapPrm.snapBgChildId = p.ID;
            gp.snapPrm.snapBgChildIdx = -1;
            gp.snapPrm.snapVertIdx = snapVertIdx;
            gp.snapPrm.rel = rel;

            ptRel.autoGen = 2;  // помечаем точку, что она уже используется
            return true;
        }
        return false;
    }

    /**
     * Joins at the first pair of glue points closer than dist, trying outline snaps first and then
     * a shared join id.
     */
    private boolean glueShapes(BaseGraphic p1, BaseGraphic p2, byte flags1, byte flags2, double dist, boolean contour_first) {
        // связываем базовые объекты в том случае, если расстояние между их точками привязки меньше dist
        // например, можно установить расстояние в радиус кружочка точки привязки

        if (p1 == null || p1.GluePoints == null || p1.GluePoints.isEmpty())
            return false;
        if (p2 == null || p2.GluePoints == null || p2.GluePoints.isEmpty())
            return false;

        double[] pt1 = new double[2], pt2 = new double[2];

        for (int i = 0; i < p1.GluePoints.size(); i++) {
            BaseGraphic.GluePoint gp1 = p1.GluePoints.get(i);
            if (gp1 == null) continue;
            pt1[0] = gp1.ptX;
            pt1[1] = gp1.ptY;
            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(p1), pt1);

            for (int j = 0; j < p2.GluePoints.size(); j++) {
                BaseGraphic.GluePoint gp2 = p2.GluePoints.get(j);
                if (gp2 == null) continue;
                pt2[0] = gp2.ptX;
                pt2[1] = gp2.ptY;
                pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(p2), pt2);

                if (SchemeUtils.distance(pt1[0], pt1[1], pt2[0], pt2[1]) < dist) {
                    // сначала пробуем привязку к контуру, затем - привязку "к точке"
                    if (glueContour(gp1, flags1, gp2, p2))
                        return true;
                    if (glueContour(gp2, flags2, gp1, p1))
                        return true;

                    // An existing join id on either side is reused.
                    double linkId = gp1.joinId != 0 ? gp1.joinId : (gp2.joinId != 0 ? gp2.joinId : Core.generateId());

                    gp1.flags = flags1;
                    gp1.joinId = linkId;

                    gp2.flags = flags2;
                    gp2.joinId = linkId;

                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Next attribute number; e.g. two attributes give 3.
     */
    private int getNextAttIdx(GraphicBlock block) {
        int idx = 0;
        if (block != null && block.Objects != null)
            for (BaseGraphic oi : block.Objects)
                if (oi instanceof AttributeDef)
                    idx++;
        return idx + 1;
    }

    /**
     * Moves a point from shape-local inches into the parent frame with Y flipped. Example without
     * rotation: pin (5,5), locPin (1,1), point (2,0.5) gives (6,-4.5).
     */
    private BaseGraphic.RealPoint transformPoint(BaseGraphic.RealPoint pin, BaseGraphic.RealPoint loc_pin, double local_angle, boolean flip_x, boolean flip_y, BaseGraphic.RealPoint pt) {
        BaseGraphic.RealPoint out_pt = new BaseGraphic.RealPoint(0, 0);

        double dx_loc, dy_loc, dx, dy;

        dx_loc = pin.X - loc_pin.X;
        dy_loc = loc_pin.Y - pin.Y;

        double sin = 0., cos = 1.;
        boolean rotate = Math.abs(local_angle) > BaseGraphic.FloatTolerance;

        if (rotate) {
            cos = Math.cos(local_angle);
            sin = Math.sin(local_angle);
        }

        if (!rotate && !flip_x && !flip_y) {
            // нет поворота и отражения
            // рассчитываем координаты простым смещением на вектор dx_loc:dy_loc
            out_pt.X = dx_loc + pt.X;
            out_pt.Y = dy_loc - pt.Y;
        } else {
            dx = flip_x ? (loc_pin.X - pt.X) : (pt.X - loc_pin.X);
            dy = flip_y ? (loc_pin.Y - pt.Y) : (pt.Y - loc_pin.Y);

            // поворот вокруг loc_pin
            double tx = loc_pin.X + dx * cos - dy * sin,
                    ty = loc_pin.Y + dx * sin + dy * cos;

            out_pt.X = dx_loc + tx;
            out_pt.Y = dy_loc - ty;
        }

        return out_pt;
    }

    // Converts the text of a Visio shape into a paragraph or attribute and positions it relative to the shape.
    private void convertText(VsdxShape vsdxShape, String text, GraphicBlock parent, boolean local, boolean singleText,
                             boolean asPar, boolean canInscribe, boolean fakeBlock, BaseGraphic.RealPoint parentSize,
                             BaseGraphic.RealPoint blockShift, BaseGraphic gr_trArg) {

        // Shapes marked as failed get no text. Non-local calls with empty text return; local ones
        // use a single space so shape-only text boxes still appear.
        if (vsdxShape.isInvalidConverting()) return;

        // Text counts as inscribed when its size is within 25% of the shape and its centre within
        // 12.5%.
        final double TEXT_INSCRIBE_TOL = 0.25;

        if (!local && (text == null || text.isEmpty())) return;

        ConvertTextLocal info = new ConvertTextLocal();

        info.Text = (text == null || text.isEmpty()) ? " " : text;
        List<String> strings = SchemeUtils.getStrings(info.Text);
        assert strings != null;
        if (strings.size() == 1) info.Text = strings.get(0);

        // Empty means one line of blanks only.
        info.Empty = (strings.size() > 1) ? false : info.Text.trim().isEmpty();

        if (vsdxShape.isHideText() && asPar) return;
        if (parent instanceof Container && !asPar && (text == null || text.isEmpty())) return;

        VsdxCharacter partCharacter = null;
        VsdxParagraph partParagraph = null;

        List<VsdxShape.VsdxTextPart> textParts = vsdxShape.getTextParts();
        // A single text part supplies the preferred character and paragraph rows.
        if (textParts != null && textParts.size() == 1) {
            VsdxShape.VsdxTextPart part = textParts.get(0);
            partCharacter = vsdxShape.getCharacter(part.cp);
            partParagraph = vsdxShape.getParagraph(part.pp);
        }

        VsdxCharacter shapeCharacter = partCharacter != null ? partCharacter :
                vsdxShape.getCharacter(vsdxShape.getPreferredCharacterIX());
        VsdxParagraph shapeParagraph = partParagraph != null ? partParagraph :
                vsdxShape.getParagraph(vsdxShape.getPreferredParagraphIX());

        info.IsTextTransformRow = vsdxShape.hasTextTransform();
        info.Text = shapeCharacter.applyCase(info.Text);

        info.Size = vsdxShape.getShapeSizeMM();
        // A text transform row gives the text size; otherwise the shape size.
        BaseGraphic.RealPoint lTextSize = info.IsTextTransformRow ?
                new BaseGraphic.RealPoint(inchToMM(vsdxShape.getTxtWidth(), vsdxShape), inchToMM(vsdxShape.getTxtHeight(), vsdxShape)) :
                info.Size;
        info.TextWidth = lTextSize.X;
        info.TextHeight = lTextSize.Y;

        if (info.IsTextTransformRow) {

            info.TextPinX = VsdxUtils.convertDouble(vsdxShape.getTxtPinX(), vsdxShape);
            info.TextPinY = VsdxUtils.convertDouble(vsdxShape.getTxtPinY(), vsdxShape);
            info.TextLocX = VsdxUtils.convertDouble(vsdxShape.getTxtLocPinX(), vsdxShape);
            info.TextLocY = VsdxUtils.convertDouble(vsdxShape.getTxtLocPinY(), vsdxShape);

            // Text centre in the shape; e.g. TxtPinX 1 in, TxtLocPinX 0.5 in and width 25.4 mm
            // give 25.4 mm.
            info.TextX = (SchemeUtils.inchToMM(info.TextPinX - info.TextLocX) + 0.5 * info.TextWidth);
            info.TextY = (SchemeUtils.inchToMM(info.TextPinY - info.TextLocY) + 0.5 * info.TextHeight);

        } else {
            info.TextX = 0.5 * info.Size.X;
            info.TextY = 0.5 * info.Size.Y;
        }

        // Example: a shape 100 wide with text 90 wide centred at 55 passes (10 ≤ 25, 5 ≤ 12.5).
        // With wrongTextSize the width must match exactly.
        Predicate<Boolean> checkTextInscribe = (Boolean wrongTextSize) -> {

            BaseGraphic.RealPoint s = info.IsSingle ? parentSize : info.Size;

            if (Boolean.TRUE.equals(wrongTextSize)) { if (info.TextWidth != s.X) return false;

            } else if (Math.abs(info.TextWidth - s.X) > TEXT_INSCRIBE_TOL * s.X ||
                       Math.abs(info.TextHeight - s.Y) > TEXT_INSCRIBE_TOL * s.Y) return false;

            boolean result = Math.abs(info.TextX - 0.5 * s.X) > 0.5  * TEXT_INSCRIBE_TOL * s.X ||
                             Math.abs(info.TextY - 0.5 * s.Y) > 0.5  * TEXT_INSCRIBE_TOL * s.Y;
            return !result;
        };

        // "#" values are hex colours; numbers minus one index document colours, then system
        // colours. Empty or "0" means none.
        Color shapeTextBkgnd = null;
        if (vsdxShape.getTextBkgnd() == null || vsdxShape.getTextBkgnd().isEmpty() || "0".equals(vsdxShape.getTextBkgnd())) {
        } else if (vsdxShape.getTextBkgnd().startsWith("#")) {
            shapeTextBkgnd = Color.decode(vsdxShape.getTextBkgnd());
        } else {
            String colorKey = Integer.toString(Integer.parseInt(vsdxShape.getTextBkgnd()) - 1);
            if (vsdxShape.getVsdx().documentColors != null && vsdxShape.getVsdx().documentColors.containsKey(colorKey))
                shapeTextBkgnd = Color.decode(vsdxShape.getVsdx().documentColors.get(colorKey));
            else if (Vsdx.VSDX_SYS_COLORS.containsKey(colorKey))
                shapeTextBkgnd = Color.decode(Vsdx.VSDX_SYS_COLORS.get(colorKey));
        }

        if (shapeTextBkgnd != null) {
            double transparency = VsdxUtils.convertDouble(vsdxShape.getTextBkgndTrans(), vsdxShape);
            if (SchemeUtils.isEqualOrMore(transparency, 100.0, 0.1)) shapeTextBkgnd = null;
        }

        Color fontBgColor = shapeTextBkgnd == null ? null : shapeTextBkgnd;

        // Tab stop comes from tab "0", else the default tab; margins are scaled like fonts.
        Consumer<Void> setTextBlockProps = (Void) -> {

            VsdxTabs.VsdxTab tab = vsdxShape.findTabByIndex("0");
            double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;

            if (tab != null)
                info.Par.TabStopPosition = currentScale1 * inchToMM(tab.Position, vsdxShape);
            else if (!SchemeUtils.isEmpty(vsdxShape.getDefaultTabStop()))
                info.Par.TabStopPosition = currentScale1 * inchToMM(vsdxShape.getDefaultTabStop(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getLeftMargin())) info.Par.LeftMargin = currentScale1 *
                    inchToMM(vsdxShape.getLeftMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getTopMargin())) info.Par.TopMargin = currentScale1 *
                    inchToMM(vsdxShape.getTopMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getRightMargin())) info.Par.RightMargin = currentScale1 *
                    inchToMM(vsdxShape.getRightMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getBottomMargin())) info.Par.BottomMargin = currentScale1 *
                    inchToMM(vsdxShape.getBottomMargin(), vsdxShape);
        };

        // One line uses setText; several use the multi-line setter.
        Consumer<Boolean> setLines = (Boolean forInscribe) -> {

            if (info.Empty || (info.Att == null && strings.size() <= 1)) {
                info.Par.setText(info.Text);
                if (!forInscribe) info.Par.genDistRadius(true);
            } else {
                Paragraph.setMLineText(info.Par,strings,false,0.0,false,true);
                info.Par.freshSides();
            }

            setTextBlockProps.accept(null);
        };

        // Builds lines from text parts. Returns false for no parts, or one part without
        // background, in normal position, with zero indents and spacing, so plain text uses
        // setLines.
        BooleanSupplier setVsdxLines = () -> {

            List<VsdxShape.VsdxTextPart> parts = vsdxShape.getTextParts();
            if (parts == null || parts.isEmpty()) return false;

            if (parts.size() < 2 && fontBgColor == null) {

                VsdxShape.VsdxTextPart part = parts.get(0);
                assert part != null;

                VsdxCharacter curCharacter = null;
                if (part.cp != null && !part.cp.isEmpty()) curCharacter = vsdxShape.getCharacter(part.cp);
                if (curCharacter == null) curCharacter = shapeCharacter;
                assert curCharacter != null;

                if (!"1".equals(curCharacter.getPos()) && !"2".equals(curCharacter.getPos())) {

                    VsdxParagraph curParagraph = null;
                    if (part.pp != null && !part.pp.isEmpty()) curParagraph = vsdxShape.getParagraph(part.pp);
                    if (curParagraph == null) curParagraph = shapeParagraph;

                    if (curParagraph != null &&
                            !(SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndFirst(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndLeft(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndRight(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getSpBefore(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getSpAfter(), vsdxShape), 0))) {
                    } else return false;

                }
            }

            if (info.Par.Lines == null) info.Par.Lines = new Paragraph.Lines();
            info.Par.Lines.clear();

            RectTextLine curLine = null;
            VsdxCharacter curCharacter = null;
            VsdxParagraph curParagraph = null;
            double curLineSpacing = 0.0;
            double curFontHeight = 0.0;
            String curPP = null;

            for (VsdxShape.VsdxTextPart part : parts) {

                if (part.cp != null && !part.cp.isEmpty()) curCharacter = vsdxShape.getCharacter(part.cp);

                boolean newParagraph = false;
                if (part.pp != null && !part.pp.isEmpty()) {
                    curParagraph = vsdxShape.getParagraph(part.pp);
                    newParagraph = !part.pp.equals(curPP);
                    curPP = part.pp;
                }

                if (part.newLine || newParagraph || curLine == null) {

                    curLine = new RectTextLine();
                    curLine.Text = "";
                    info.Par.Lines.add(curLine);

                    if (curParagraph == null) curParagraph = shapeParagraph;
                    assert curParagraph != null;

                    curLine.paragraphLine = new RectTextLine.ParagraphLine();
                    double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                    curLine.paragraphLine.firstIndent = currentScale1 * inchToMM(curParagraph.getIndFirst(), vsdxShape);
                    curLine.paragraphLine.leftIndent = currentScale1 * inchToMM(curParagraph.getIndLeft(), vsdxShape);
                    curLine.paragraphLine.rightIndent = currentScale1 * inchToMM(curParagraph.getIndRight(), vsdxShape);
                    curLine.paragraphLine.spaceBefore = currentScale1 * inchToMM(curParagraph.getSpBefore(), vsdxShape);
                    curLine.paragraphLine.spaceAfter = currentScale1 * inchToMM(curParagraph.getSpAfter(), vsdxShape);
                    curLineSpacing = VsdxUtils.convertDouble(curParagraph.getSpLine(), vsdxShape);
                    if (curLineSpacing < 0.0) curLine.paragraphLine.lineSpacing = curLineSpacing;

                    // Alignment 0 stays 0, 2 becomes 1, 3 stays 3, others 2.
                    switch (SchemeUtils.convertInt(curParagraph.getHorzAlign())) {
                        case 0: curLine.paragraphLine.align = 0; break;
                        case 2: curLine.paragraphLine.align = 1; break;
                        case 3: curLine.paragraphLine.align = 3; break;
                        default: curLine.paragraphLine.align = 2;
                    }
                }

                assert curLine != null;
                RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();

                if (curCharacter == null) curCharacter = shapeCharacter;
                assert curCharacter != null;

                partLine.fontName = curCharacter.getFont();

                curFontHeight = VsdxUtils.convertDouble(curCharacter.getSize(), vsdxShape);
                double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                partLine.fontHeight = SchemeUtils.roundWithTol(currentScale1 * SchemeUtils.inchToMM(curFontHeight), 0.1, false);
                byte lFontStyle = (byte) VsdxUtils.convertDouble(curCharacter.getStyle(), vsdxShape);
                partLine.fontStyle = 0;
                // Style bits 1, 2 and 4 are kept; double underline adds 4 and any strike adds 8.
                if ((lFontStyle & 1) == 1) partLine.fontStyle |= 1;
                if ((lFontStyle & 2) == 2) partLine.fontStyle |= 2;
                if ((lFontStyle & 4) == 4) partLine.fontStyle |= 4;
                if ("1".equals(curCharacter.getDoubleULine())) partLine.fontStyle |= 4;
                if ("1".equals(curCharacter.getStrikethru()) ||
                    "1".equals(curCharacter.getDoubleStrikethrough())) partLine.fontStyle |= 8;

                // Position "1" gives ssScript 2, "2" gives 1.
                if ("1".equals(curCharacter.getPos())) partLine.ssScript = 2;
                else if ("2".equals(curCharacter.getPos())) partLine.ssScript = 1;

                partLine.fontColor = vsdxShape.parseColor(curCharacter.getColor());
                // Without a colour the current layer's fill colour is used.
                if (partLine.fontColor == null) {
                    PhxLayer curLayer = layers.get(currentLayerID);
                    partLine.fontColor = curLayer == null ? null : curLayer.bColor;
                }

                setTextBlockProps.accept(null);

                curLine.Text = curLine.Text + curCharacter.applyCase(part.text);

                partLine.fontBgColor = fontBgColor;

                RectTextLine.PartTextLine lastPart = curLine.Parts.isEmpty() ? null :
                        curLine.Parts.get(curLine.Parts.size() - 1);

                // Parts with the same font merge, unless either is a tab.
                if (lastPart != null && partLine.sameFont(lastPart) &&
                        !"\t".equals(lastPart.text) && !"\t".equals(part.text)) {
                    lastPart.text = lastPart.text + curCharacter.applyCase(part.text);
                } else {
                    partLine.text = curCharacter.applyCase(part.text);
                    curLine.Parts.add(partLine);

                    // Positive spacing becomes a negative ratio, e.g. 0.2 in over 0.1667 in gives
                    // -1.2; the most negative value wins.
                    if (curLineSpacing > 0.0 && curFontHeight > 0.0) {
                        double curValue = -curLineSpacing / curFontHeight;
                        if (curValue < curLine.paragraphLine.lineSpacing) curLine.paragraphLine.lineSpacing = curValue;
                    }
                }
            }

            info.Par.Lines.applyFontToLines();
            return true;
        };

        info.FontName = shapeCharacter.getFont();
        info.FontSize = VsdxUtils.convertDouble(shapeCharacter.getSize(), vsdxShape);
        info.FontStyle = (byte)VsdxUtils.convertDouble(shapeCharacter.getStyle(), vsdxShape);
        info.fStyle = 0;
        if ((info.FontStyle & 1) == 1) info.fStyle |= 1;
        if ((info.FontStyle & 2) == 2) info.fStyle |= 2;
        if ((info.FontStyle & 4) == 4) info.fStyle |= 4;
        if ("1".equals(shapeCharacter.getStrikethru())) info.fStyle |= 8;

        info.FontScale = VsdxUtils.convertDouble(shapeCharacter.getFontScale(), vsdxShape);
        // A layer colour clears the font colour.
        if (currentLayerColor) info.FontColor = null;
        else info.FontColor = vsdxShape.parseColor(shapeCharacter.getColor());

        assert shapeParagraph != null;
        info.HorzAlign = SchemeUtils.convertInt(shapeParagraph.getHorzAlign());
        info.VertAlign = SchemeUtils.convertInt(vsdxShape.getVerticalAlign());
        info.IsSingle = singleText && !local;
        info.CalcTextPos = info.IsRoot || info.Att == null || !canInscribe;

        if (info.IsTextTransformRow) {

            if (!info.CalcTextPos) info.CalcTextPos = vsdxShape.isHasControlSection();
            if (!info.CalcTextPos) info.CalcTextPos =  ! checkTextInscribe.test(asPar);
            if (!info.CalcTextPos) info.CalcTextPos = parent != null  &&  parent.TransProps != null  &&
                    (!SchemeUtils.isEqual(parent.TransProps.CenterX, 0.0) ||
                     !SchemeUtils.isEqual(parent.TransProps.CenterY, 0.0));
        }

        boolean asTextShape = gr_trArg != null;

        if (asTextShape && (info.CalcTextPos || info.Att == null || "Callout".equals(vsdxShape.getMsvStructureType())) &&
            info.IsSingle && !info.IsTextTransformRow) asTextShape = false;

        // Attributes get a numbered caption; paragraphs do not.
        if (!asPar) {
            info.Att = asTextShape ? new EmbeddedText() : new AttributeDef();
            info.Att.setCaption("Атрибут " + getNextAttIdx(parent));
            info.Par = info.Att;
        } else {
            info.Par = asTextShape ? new EmbeddedText() : new Paragraph();
            info.Att = null;
        }

        info.Par.AutoSize = false;
        info.Par.setEngine(engine);
        info.Par.ID = Core.generateId();
        // The first graphic given to a text-only shape becomes its scheme id.
        if (vsdxShape.getAvesID() == 0.0) vsdxShape.setAvesID(info.Par.ID);
        convertEffects(vsdxShape, info.Par);

        pageShapes.put(info.Par.ID, info.Par);

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        info.FontHeight = SchemeUtils.roundWithTol( currentScale * SchemeUtils.inchToMM(info.FontSize), 0.1, false);
        if (info.FontHeight > 0.0) info.Par.lfHeight = info.FontHeight;
        // Width scale is used only within 0.01 to 6.
        if (info.FontScale >= 0.01 && info.FontScale <= 6.0) info.Par.WidthScale = info.FontScale;

        // Positive spacing is a ratio of the font size; negative is kept as is.
        double spLine = VsdxUtils.convertDouble(shapeParagraph.getSpLine(), vsdxShape);
        if (spLine < 0.0) info.Par.LineSpacing = spLine;
        else if (spLine > 0.0 && info.FontSize > 0.0) info.Par.LineSpacing = -spLine / info.FontSize;

        info.Par.Lines = new Paragraph.Lines();
        info.Par.Lines.Engine = engine;
        if (info.FontName != null) info.Par.Lines.FontName = info.FontName;
        info.Par.Lines.FontSize = SchemeUtils.inchToPT(info.FontSize);
        info.Par.Lines.FontStyle = info.fStyle;
        info.Par.Lines.FontColor = info.FontColor;

        // Text transparency comes from character row "0", else the default row.
        VsdxCharacter c0 = vsdxShape.getCharacter("0");
        if (c0 == null) c0 = vsdxShape.getCharacter();
        if (c0 != null) {
            double transparency = VsdxUtils.convertDouble(c0.getColorTrans(), vsdxShape);
            if (transparency > 0.0) info.Par.TransparentText = (int) (transparency * 255);
        }

        switch (info.HorzAlign) {
            case 0: info.Par.Align = 0; break;
            case 2: info.Par.Align = 1; break;
            case 3: info.Par.Align = 3; break;
            default: info.Par.Align = 2;
        }

        // Vertical 0 stays 0, 2 becomes 1, others 2.
        switch (info.VertAlign) {
            case 0:  info.Par.VertAlign = 0; break;
            case 2:  info.Par.VertAlign = 1; break;
            default: info.Par.VertAlign = 2;
        }

        if (info.Att != null) info.Att.setInvisible(vsdxShape.isHideText());
        info.Par.LayerID = currentLayerID;
        info.IsRoot = (parent == null);
        // Root text becomes a page object (223 paragraph, 225 attribute), embedded text goes into
        // the target graphic, other text into the parent.
        if (info.IsRoot && !asTextShape) {
            int bgType = info.Att == null ? 223 : 225;
            info.SchemeObject = new SchemeObject(info.Par.ID, bgType);
            info.SchemeObject.setOrder(orderIndex++);

        } else if (asTextShape) {
            assert gr_trArg != null;
            assert info.Par instanceof EmbeddedText;
            gr_trArg.EmbeddedText = (EmbeddedText) info.Par;
        } else {
            assert parent != null;
            if (parent.Objects == null) parent.Objects = new ArrayList<>();
            parent.Objects.add(info.Par);
        }

        // Text of shapes with relationships is registered for container links when nothing else
        // was.
        boolean hasRelationships = !vsdxShape.getRelationships().isEmpty();
        if (info.Att == null && hasRelationships && !containerObjects.containsKey(vsdxShape.getID())) {
            containerObjects.put(vsdxShape.getID(), info.Par);
            containerObjectsByName.put(vsdxShape.getName(), info.Par);
        }

        try {
            boolean hasTransform = false;

            if (!info.CalcTextPos && info.Att != null && !"Callout".equals(vsdxShape.getMsvStructureType())) {

                info.Att.Inscribe = true;
                if (!setVsdxLines.getAsBoolean()) setLines.accept(false);

                info.Par.SideX = info.TextWidth;
                info.Par.SideY = info.TextHeight;

                double angle = VsdxUtils.convertDouble(vsdxShape.getTxtAngle(), vsdxShape);
                if (!SchemeUtils.isEqual(angle, 0.0)) {
                    boolean flipX = vsdxShape.isFlipX();
                    boolean flipY = vsdxShape.isFlipY();

                    int signAngle = 1;
                    // The angle sign flips when exactly one flip is set.
                    if (flipX ^ flipY) signAngle = -1;

                    if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();
                    info.Par.TransProps.Angle = SchemeUtils.convertAngle(signAngle * angle);
                    info.Att.Inscribe = false;
                }

            } else {

                if (!setVsdxLines.getAsBoolean()) setLines.accept(false);

                info.Par.SideX = info.TextWidth;
                info.Par.SideY = info.TextHeight;
                info.CenterShift = new BaseGraphic.RealPoint();

                // Single text without a transform row is placed like the shape.
                if (info.IsSingle && !info.IsTextTransformRow) {
                    transformBG(vsdxShape, info.Par, info.Size, parentSize, info.CenterShift);

                } else {

                    BaseGraphic.RealPoint pin = vsdxShape.getPin();
                    BaseGraphic.RealPoint locPin = vsdxShape.getLocPin();
                    BaseGraphic.RealPoint size = vsdxShape.getShapeSize();
                    double shapeAngle = VsdxUtils.convertDouble(vsdxShape.getAngle(), vsdxShape);
                    boolean flipX = vsdxShape.isFlipX();
                    boolean flipY = vsdxShape.isFlipY();

                    BaseGraphic.RealPoint txtPin = vsdxShape.getTxtPin();
                    BaseGraphic.RealPoint txtLocPin = vsdxShape.getTxtLocPin();
                    BaseGraphic.RealPoint txtSize = vsdxShape.getTxtSize();
                    double angle = VsdxUtils.convertDouble(vsdxShape.getTxtAngle(), vsdxShape);

                    boolean asParOrSingle = asPar || info.IsSingle;
                    boolean hasShapeAngle = !SchemeUtils.isEqual(shapeAngle, 0.0);
                    boolean hasTxtAngle = !SchemeUtils.isEqual(angle, 0.0);

                    // A transform is used only when the text row differs from the shape and some
                    // angle is set.
                    hasTransform = info.IsTextTransformRow && (
                            !SchemeUtils.isEqual(pin, txtPin) || !SchemeUtils.isEqual(locPin, txtLocPin) ||
                            !SchemeUtils.isEqual(size, txtSize));
                    hasTransform = hasTransform && (hasShapeAngle || hasTxtAngle);
                    boolean hasParentAngle = parent != null  &&  parent.TransProps != null &&
                            !SchemeUtils.isEqual(parent.TransProps.Angle, 0.0);
                    boolean attrAndHasGeometry = !asPar && vsdxShape.getVisiblePaths().size() > 0 &&
                            info.IsTextTransformRow;

                    if (hasTransform) {
                        BaseGraphic.RealPoint txtP = new BaseGraphic.RealPoint(txtSize.X / 2, txtSize.Y / 2);
                        txtP.X += SchemeUtils.mmToInch(info.CenterShift.X);
                        txtP.Y -= SchemeUtils.mmToInch(info.CenterShift.Y);
                        BaseGraphic.RealPoint txtP1 = transformPoint(txtPin, txtLocPin, angle, false, false, txtP);

                        if (asParOrSingle) {
                            txtP1.Y = - txtP1.Y;
                            txtP1 = transformPoint(pin, locPin, shapeAngle, flipX, flipY, txtP1);

                        } else {
                            if (attrAndHasGeometry && parent != null) {
                                BaseGraphic.RealRect rect = vsdxShape.calcGeometriesRect();

                                if (rect != null) {
                                    parent.minMaxPt(true, true);

                                    double parentW = SchemeUtils.mmToInch(parent.MaxPtX - parent.MinPtX);
                                    double shiftX = (size.X - parentW) / 2 - rect.Left;
                                    txtP1.X += shiftX;

                                    double rectCY = (rect.Top + rect.Bottom) / 2;
                                    double shiftY = Math.abs(rectCY);
                                    if (rectCY < 0.0) {
                                        shiftY -= size.Y / 2;
                                        txtP1.Y += shiftY < 0.0 ? - Math.abs(shiftY) : Math.abs(shiftY);
                                    } else {
                                        shiftY += size.Y / 2;
                                        txtP1.Y -= Math.abs(shiftY);
                                    }
                                }
                            }
                            txtP1.X -=  size.X / 2;
                            if (!SchemeUtils.isEqual(size.Y, 0.0)) txtP1.Y += size.Y / 2;
                        }

                        // The transformed text centre becomes the origin, shifted by half the
                        // parent size.
                        info.Par.OrgX = SchemeUtils.inchToMM(txtP1.X);
                        info.Par.OrgY = SchemeUtils.inchToMM(txtP1.Y);

                        if (parentSize != null) {
                            info.Par.OrgX += -0.5 * parentSize.X;
                            info.Par.OrgY += 0.5 * parentSize.Y;
                        }

                        if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();
                        info.Par.TransProps.CenterX = 0.0;
                        info.Par.TransProps.CenterY = 0.0;

                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;

                          if (!asParOrSingle && hasParentAngle) {
                              info.Par.TransProps.Angle = SchemeUtils.convertAngle(signAngle * angle);
                          } else {
                              info.Par.TransProps.Angle = SchemeUtils.convertAngle(angle * signAngle + shapeAngle);
                          }

                    } else {
                        // Without a transform the origin is computed from pins; e.g. pin 2 in,
                        // locPin 1 in, TextX 25.4 mm give OrgX 50.8 mm.
                        info.LocPinX = inchToMM(vsdxShape.getLocPinX(), vsdxShape);
                        info.LocPinY = inchToMM(vsdxShape.getLocPinY(), vsdxShape);
                        info.PinX = 0.0;
                        info.PinY = 0.0;
                        info.ParentCenter = new BaseGraphic.RealPoint();
                        if (!local) {
                            info.PinX = inchToMM(vsdxShape.getPinX(), vsdxShape);
                            info.PinY = inchToMM(vsdxShape.getPinY(), vsdxShape);
                        }

                        if (!info.IsRoot) {
                            assert parent != null;
                            info.ParentCenter = parent.TransProps == null ? new BaseGraphic.RealPoint() :
                                    new BaseGraphic.RealPoint(parent.TransProps.CenterX, parent.TransProps.CenterY);
                        }

                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;
                        info.Angle = !asParOrSingle && hasParentAngle ? SchemeUtils.convertAngle(signAngle * angle) :
                                SchemeUtils.convertAngle(angle * signAngle + shapeAngle);
                        info.Center = new BaseGraphic.RealPoint(info.CenterShift);

                        if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();

                        if (Math.abs(info.Angle) < BaseGraphic.FloatTolerance)
                            info.Center = new BaseGraphic.RealPoint(info.Center.X + info.Par.TransProps.CenterX,
                                                                    info.Center.Y + info.Par.TransProps.CenterY);

                        info.Par.OrgX = info.PinX - info.LocPinX + info.TextX - 0.5 * parentSize.X -
                                info.ParentCenter.X - info.Center.X - blockShift.X;

                        info.Par.OrgY = - (info.PinY - info.LocPinY + info.TextY - 0.5 * parentSize.Y) -
                                info.ParentCenter.Y - info.Center.Y - blockShift.Y;

                        // A vertical flip moves plain text down by its height.
                        if (vsdxShape.isFlipY() && !asTextShape) info.Par.OrgY += info.TextHeight;

                        if (info.Par.TransProps.CenterX != info.Center.X || info.Par.TransProps.CenterY != info.Center.Y) {
                            info.Par.TransProps.CenterX = info.Center.X;
                            info.Par.TransProps.CenterY = info.Center.Y;
                        }

                        if (info.Par.TransProps.Angle != info.Angle) info.Par.TransProps.Angle = info.Angle;
                    }
                }
            }

            // Embedded text is made relative to its host, undoing the host's rotation and centre.
            if (asTextShape) {
                assert gr_trArg != null;
                if (asPar || !gr_trArg.equals(parent)) {
                    gr_trArg.EmbeddedText.OrgX -= gr_trArg.OrgX;
                    gr_trArg.EmbeddedText.OrgY -= gr_trArg.OrgY;

                    if (gr_trArg.TransProps != null) {
                        if (gr_trArg.EmbeddedText.TransProps == null) gr_trArg.EmbeddedText.TransProps = new TransformProps();
                        double shapeAngle = convertAngle(vsdxShape.getAngle(), vsdxShape);
                        gr_trArg.EmbeddedText.TransProps.Angle -= shapeAngle;

                        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint(gr_trArg.TransProps.CenterX, gr_trArg.TransProps.CenterY);
                        if (hasTransform) p = SchemeUtils.rotatePoint(p.X, p.Y, shapeAngle);
                        gr_trArg.EmbeddedText.OrgX -= p.X;
                        gr_trArg.EmbeddedText.OrgY -= p.Y;
                    }

                }

                // Embedded text at the host origin is inscribed.
                if (canInscribe && !hasTransform && SchemeUtils.isEqual(gr_trArg.EmbeddedText.OrgX, 0.0) &&
                                                    SchemeUtils.isEqual(gr_trArg.EmbeddedText.OrgY, 0.0))
                    gr_trArg.EmbeddedText.Inscribe = true;
            }

        } finally {
            // Text of failed shapes is removed; otherwise it is registered and gets glue points
            // when it is a paragraph or the shape has no paths.
            if (vsdxShape.isInvalidConverting()) {
                if (parent != null  &&  parent.Objects != null) parent.Objects.remove(info.Par);

            } else {
                if (info.IsRoot && info.SchemeObject != null) pageObjects.add(info.SchemeObject);
                if (asPar || vsdxShape.getVisiblePaths().empty())
                    convertGluePoints(vsdxShape, info.Par, parent == null, false);

                if (!local) {
                    DoubleList entry = visioShapesHash.get(vsdxShape.getID());
                    if (entry == null) {
                        entry = new DoubleList(2);
                        visioShapesHash.put(vsdxShape.getID(), entry);
                    }
                    entry.add(info.Par.ID);
                }
            }
        }
    }

    /**
     * Adds a placeholder attribute unless the block already has one or is a single short line.
     */
    private void addTextToMaster(VsdxShape shape, GraphicBlock parent) {
        if (shape == null || parent == null || parent.Objects == null || parent.Objects.isEmpty())
            return;

        if (shape.isInvalidConverting()) return;

        // Подавление лишнего атрибута во всех блоках
        if (parent.Objects.stream().anyMatch(bg0 -> bg0 instanceof AttributeDef))
            return;

        if (parent.Objects.size() == 1) {
            BaseGraphic bg = parent.Objects.get(0);
            if (bg instanceof Polyline && !(bg instanceof Polygon || bg instanceof Region)
                    && ((Polyline)bg).getVerticesCount() <= 4)
                return;
        }

        AttributeDef lAtt = new AttributeDef();

        VsdxCharacter shapeCharacter = shape.getCharacter(shape.getPreferredCharacterIX());
        String lFontName = shapeCharacter.getFont();
        final double lFontSize = VsdxUtils.convertDouble(shapeCharacter.getSize(), shape);
        byte lFontStyle = (byte) (int) VsdxUtils.convertDouble(shapeCharacter.getStyle(), shape);
        byte lfStyle = 0;
        if ((lFontStyle & 1) == 1) {
            lfStyle |= 1;
        }
        if ((lFontStyle & 2) == 2) {
            lfStyle |= 2;
        }
        if ((lFontStyle & 4) == 4) {
            lfStyle |= 4;
        }
        if ("1".equals(shapeCharacter.getStrikethru())) {
            lfStyle |= 8;
        }

        final double lFontScale = VsdxUtils.convertDouble(shapeCharacter.getFontScale(), shape);
        Color lFontColor = currentLayerColor ? null : shape.parseColor(shapeCharacter.getColor());

        lAtt.setCaption("Атрибут 1");
        lAtt.setEngine(engine);
        lAtt.ID = Core.generateId();

        final double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        final double lFontHeight = SchemeUtils.roundWithTol(currentScale * SchemeUtils.inchToMM(lFontSize), 0.1, false);
        if (lFontHeight > 0) {
            lAtt.lfHeight = lFontHeight;
        }
        if (lFontScale >= 0.01 && lFontScale <= 6) {
            lAtt.WidthScale = lFontScale;
        }
        lAtt.Lines = new Paragraph.Lines();
        lAtt.Lines.Engine = engine;
        if (lFontName != null) {
            lAtt.Lines.FontName = lFontName;
        }
        lAtt.Lines.FontSize =  SchemeUtils.inchToPT(lFontSize);
        lAtt.Lines.FontStyle = lfStyle;
        lAtt.Lines.FontColor = lFontColor;

        lAtt.Align = 2;

        lAtt.LayerID = currentLayerID;

        boolean isTextTransformRow = shape.hasTextTransform();

        BaseGraphic.RealPoint lSize = shape.getShapeSizeMM();
        BaseGraphic.RealPoint lTextSize = isTextTransformRow ? new BaseGraphic.RealPoint(inchToMM(shape.getTxtWidth(), shape), inchToMM(shape.getTxtHeight(), shape)) : new BaseGraphic.RealPoint(lSize);

        RectTextLine line = new RectTextLine();
        line.Text = " ";
        lAtt.Lines.add(line);
        lAtt.Lines.applyFontToLines();

        // Height is 1.3 times font height (5 without one) times width scale; e.g. 3.5 mm at scale
        // 1 gives 4.55.
        final double lAttSideY = lAtt.WidthScale * (lAtt.lfHeight > 0 ? 1.3 * lAtt.lfHeight : 5);
        lAtt.SideX = lAttSideY / 2;
        line.SideX = lAtt.SideX;
        line.SideY = lAtt.SideY;

        // Трансформация текста из вертикального положения к точке выбора
        if (isTextTransformRow) {
            lAtt.genDistRadius(true);
            final double lTextPinX = VsdxUtils.convertDouble(shape.getTxtPinX(), shape);
            final double lTextPinY = VsdxUtils.convertDouble(shape.getTxtPinY(), shape);
            final double lTextLocX = VsdxUtils.convertDouble(shape.getTxtLocPinX(), shape);
            final double lTextLocY = VsdxUtils.convertDouble(shape.getTxtLocPinY(), shape);
            double lTextX = SchemeUtils.inchToMM(lTextPinX - lTextLocX) + 0.5 * lTextSize.X;
            double lTextY = SchemeUtils.inchToMM(lTextPinY - lTextLocY) + 0.5 * lTextSize.Y;

            // The text centre is moved into block coordinates.
            VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(shape, lSize, null, false);
            AffineTransform TM = props.genTransform(true, true, true, true);

            double[] pt = new double[2];
            pt[0] = lTextX - 0.5 * lSize.X;
            pt[1] = -lTextY + 0.5 * lSize.Y;
            pt = SchemeEngine.MulPointsTM(TM, pt);
            pt[0] -= parent.OrgX;
            pt[1] -= parent.OrgY;

            // Horizontal text inside the block returns false (inscribe); otherwise it goes above
            // or below, rotated by the quarter turn.
            BiPredicate<Double, Double> SnapToParent = (PtX, PtY) -> {
                // Расчёт угла относительно МСК блока
                int lAxis = (int) ((Math.round(props.Angle / 90) % 4));

                lAtt.OrgX = PtX;
                // Расчёт смещения по высоте
                final boolean lHorz = lAxis == 0 || lAxis == 2;
                final double lMinPtX = parent.MinPtX, lMinPtY = parent.MinPtY, lMaxPtX = parent.MaxPtX, lMaxPtY = parent.MaxPtY;
                final double lSidesX = lMaxPtX - lMinPtX, lSidesY = lMaxPtY - lMinPtY;
                double lOrgY;
                if (lHorz) {
                    final double tol = 1e-06;
                    if (tol + Math.abs(PtY) < 0.5 * lSidesY && tol + lAttSideY < lSidesY
                            && tol + lAttSideY < lSidesX) return false;

                    lOrgY = PtY < 0 ? -0.5 * lSidesY - lAttSideY : 0.5 * lSidesY;
                    if (lAxis == 2) lOrgY += lAttSideY;
                } else {
                    lOrgY = 0.5 * lAtt.SideX;
                    if (lAxis == 1) lOrgY = -lOrgY;
                }
                lAtt.OrgY = lOrgY;

                // угол поворота
                if (lAxis != 0) {
                    if (lAtt.TransProps == null) {
                        lAtt.TransProps = new TransformProps();
                    }
                    lAtt.TransProps.Angle = lAxis * 90;
                }

                return true;
            };

            if (!SnapToParent.test(pt[0], pt[1])) {
                lAtt.Inscribe = true;
            }
        } else {
            // Без трансформации считаем, что текст вписан в примитив
            lAtt.Inscribe = true;
        }

        // Inscribed attributes do not resize.
        if (lAtt.Inscribe) {
            lAtt.AutoSize = false;
        }

        parent.Objects.add(lAtt);
    }

    private static BufferedImage getTransformedImage(BufferedImage image, double scaleX, double scaleY, double tX, double tY){
        if (image == null)
            return null;

        AffineTransform transform = new AffineTransform();
        if (scaleX != 1 || scaleY != 1)
            transform.scale(scaleX, scaleY);

        if (tX != 0 || tY != 0)
            transform.translate(tX, tY);

        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());

        op.filter(image, result);

        return result;
    }

    /**
     * Crops and resizes a bitmap to the shape. JPEG and PNG bytes are kept when no crop is needed;
     * others are re-encoded as PNG. sizeShape is changed in place.
     */
    private PhxImage convertBitmapShape(VsdxShape shape, BaseGraphic.RealPoint sizeShape) {
        if (shape == null || shape.getForeignData() == null) {
            return null;
        }
        byte[] bytes = shape.getForeignData().getRawData();
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        // Размеры битмапа в мм.
        final double imgWidth = inchToMM(shape.getImgWidth(), shape);
        final double imgHeight = inchToMM(shape.getImgHeight(), shape);

        if (imgWidth == 0 || imgHeight == 0) return null;

        // Смещения битмапа от точки вставки в мм.
        final double imgOffsetX = inchToMM(shape.getImgOffsetX(), shape);
        final double imgOffsetY = inchToMM(shape.getImgOffsetY(), shape);

        assert sizeShape != null;

        BiPredicate<Double, Double> IsEqual = (value1, value2) -> Double.compare(value1, value2) == 0;

        PhxImage image = new PhxImage();
        image.setEngine(engine);

        boolean needTransform = false;
        // если на вход пришли нулевые значения, то данные некорректны - точно трансформировать будет неправильно
        if (!IsEqual.test(sizeShape.X, 0d) && !IsEqual.test(sizeShape.Y, 0d) && !IsEqual.test(imgWidth, 0d) && !IsEqual.test(imgHeight, 0d))
            // Если размеры рисунка не совпадают с размерами примитива
            needTransform = !IsEqual.test(imgWidth, sizeShape.X) || !IsEqual.test(imgHeight, sizeShape.Y) ||
                    // или ширина рисунка равна ширине примитива, но рисунок смещён по X
                    IsEqual.test(imgWidth, sizeShape.X) && !IsEqual.test(imgOffsetX, 0d) ||
                    // или высота рисунка равна высоте примитива, но рисунок смещён по Y
                    IsEqual.test(imgHeight, sizeShape.Y) && !IsEqual.test(imgOffsetY, 0d);

        if (!needTransform) {
            String imageType;
            if (shape.getForeignData().hasAttribute("CompressionType")) {
                imageType = shape.getForeignData().getAttribute("CompressionType");
            } else {
                imageType = "BMP";
            }
            image.StoreImage = "JPEG".equalsIgnoreCase(imageType) || "JPG".equalsIgnoreCase(imageType) ||"PNG".equalsIgnoreCase(imageType);
            if (image.StoreImage) {
                image.Content = bytes;
            }
        }

        BufferedImage bmp = null;
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            bmp = ImageIO.read(inputStream);
        } catch (IOException ex) {
            final String message = "Ошибка при получении контента картинки";
            Core.logger.error(message, ex);
            putStateLog(message + ": " + ex.getMessage());
        }

        if (bmp == null) {
            return null;
        }

        bmp = SchemeUtils.transformImageToABGR(bmp);

        if (needTransform) {
            // Для корректной отрисовки может потребоваться обрезка битмапа
            // размеры битмапа больше примитива и смещение на -X/-Y (либо размеры/смещение Х/У меньше 0)
            if (imgOffsetX < 0) image.LeftCropPercentage = -imgOffsetX / imgWidth;
            // Example: image 100 wide, offset -10, shape 80 gives left and right crops of 0.1.
            if (sizeShape.X - imgOffsetX < imgWidth) image.RightCropPercentage = 1 - (sizeShape.X - imgOffsetX) / imgWidth;

            // Для трансформации битмапа может потребоваться изменение Width/Height/OrgX/OrgY графического примитива
            if (imgOffsetX > 0) {
                sizeShape.X -= imgOffsetX;
                image.OrgX += imgOffsetX;
                if (sizeShape.X > imgWidth) {
                    sizeShape.X = imgWidth;
                }
            } else if (sizeShape.X - imgOffsetX > imgWidth) {
                sizeShape.X = imgWidth + imgOffsetX;
            }

            // аналогично, если размеры битмапа больше примитива и смещение на -X/-Y (либо размеры и смещение Х/У меньше 0)
            if (imgOffsetY < 0) image.BottomCropPercentage = -imgOffsetY / imgHeight;
            if (sizeShape.Y - imgOffsetY < imgHeight) image.TopCropPercentage = 1 - (sizeShape.Y - imgOffsetY) / imgHeight;

            if (imgOffsetY > 0) {
                sizeShape.Y -= imgOffsetY;
                // Y offsets move the origin down, the scheme's Y axis being negated.
                image.OrgY -= imgOffsetY;
                if (sizeShape.Y > imgHeight) {
                    sizeShape.Y = imgHeight;
                }
            } else if (sizeShape.Y - imgOffsetY > imgHeight) {
                sizeShape.Y = imgHeight + imgOffsetY;
            }
        }

        if (bmp != null) {
            image.Bmp = SchemeUtils.getImagePixels24(bmp);
            image.BmpHeight = bmp.getHeight();
            image.BmpWidth = bmp.getWidth();
            if (image.Bmp != null) {
                image.ImageSize = image.Bmp.length;
            }

            if (image.Content == null) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    ImageIO.write(bmp, "PNG", outputStream);
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                } catch (Exception ex) {
                    final String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error(message, ex);
                    putStateLog(message + ": " + ex.getMessage());
                }
            }
        }

        image.SideX = sizeShape.X;
        image.SideY = sizeShape.Y;

        image.initClipPoints();
        return image;
    }

    private BufferedImage correctShiftCut(BufferedImage image, int offX, int offY, int cutW, int cutH) {
        if (image == null)
            return null;
        final int w = image.getWidth(), h = image.getHeight();
        if (offX >= 0 && offY >= 0 && w >= cutW && h >= cutH)
            return image;
        int[] imgPixels = image.getRGB(0, 0, w, h, null, 0, w);
        int[] pixels = new int[cutW * cutH];
        Arrays.fill(pixels, -1);
        BufferedImage result = new BufferedImage(cutW, cutH, image.getType());
        final int shiftX = offX < 0 ? -offX : 0, shiftY = offY < 0 ? -offY : 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[(y+shiftY)*cutW + x+shiftX] = imgPixels[y*w + x];
            }
        }
        result.setRGB(0, 0, cutW, cutH, pixels, 0, cutW);
        return result;
    }

    /** Повернуть заданый блок, убрав углы у его детей
     * @param block - Заданый блок
     * @param angle - угол, на который был повернут Block **/
    private void rotateWithoutChildren(GraphicBlock block, double angle) {
        if (angle == 0) return;

        assert block != null;
        // Rotates a point about the origin; e.g. (10,0) by -90 degrees gives (0,-10).
        BiFunction<BaseGraphic.RealPoint, Double, BaseGraphic.RealPoint> rotatePoint = (point, angleDeg) -> {
            double x = point.X, y = point.Y,
                modV = Math.sqrt(x*x + y*y),
                angV;
            if (Math.abs(x) <= BaseGraphic.FloatTolerance) {
                angV = y >= 0 ? Math.PI / 2 : -Math.PI / 2;
            }
            else {
                // 0..PI/2
                angV = Math.atan(y / Math.abs(x));
            }
            if (x < 0) {
                // 0..PI
                angV = Math.PI - angV;
            }
            angV += angleDeg * Math.PI / 180;
            x = modV * Math.cos(angV);
            y = modV * Math.sin(angV);
            return new BaseGraphic.RealPoint(x, y);
        };

        if (block.TransProps == null)
            block.TransProps = new TransformProps();
        int cnt = block.Objects == null ? 0 : block.Objects.size();
        for (int i = 0; i < cnt; i++) {
            BaseGraphic obj = block.Objects.get(i);
            if (obj.TransProps == null)
                obj.TransProps = new TransformProps();
            // Children turn back by the angle while the block turns forward, so the result looks
            // the same.
            obj.TransProps.Angle -= angle;

            if (Math.abs(obj.OrgX) > BaseGraphic.FloatTolerance || Math.abs(obj.OrgY) > BaseGraphic.FloatTolerance) {
                BaseGraphic.RealPoint p = rotatePoint.apply(new BaseGraphic.RealPoint(obj.OrgX, obj.OrgY), -angle);
                obj.OrgX = p.X;
                obj.OrgY = p.Y;
            }
        }
        block.minMaxPt(false, true);
        block.TransProps.Angle += angle;
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private boolean emptyText(String text){
        return text == null || text.replaceAll("\\s+", "").isEmpty();
    }

    /**
     * Measures text with the given font; returns 0 by 0 for missing font or text.
     */
    public static BaseGraphic.RealPoint calcTextSize(Font font, String text) {
        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint();
        if (font != null && text != null && !text.isEmpty()) {
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
            String fontName = null;
            try {
                fontName = font.getFontName();
                Rectangle2D stringBounds = font.getStringBounds(text, frc);
                p.X = stringBounds.getWidth();
                p.Y = stringBounds.getHeight();
            } catch (Throwable e) {
                throw new InformException("Ошибка вызова getStringBounds для шрифта " + fontName, e);
            }
        }
        return p;
    }
    /**
     * Установить внешний ключ владельца загружаемого чертежа
     * @param userId - внешний ключ владельца объектом чертежа
     */
    public void setUserId(double userId) {
        // The time is taken once here and used for all objects.
        this.userId = userId;
        modifiedTime = DateTime.currentDateTime();
    }


    /**
     * Every object gets revision 1.
     */
    private void updateModifiedInfo(SchemeObject obj) {
        obj.setLastModUser(userId);
        obj.setLastModTime(modifiedTime);
        obj.setRevision(1);
    }

    /**
     * Установка состояния процесса для отображения на странице ожидания
     * @param host - ссылка на интерфейс управления состоянием
     */
    public void setStateHost(ServerSideHost host) {
        stateHost = host;
    }

    /**
     * Установить признак необходимости импорта скрытых путей
     * @param value - true - импортировать скрытые пути
     */
    public void setImportHiddenPaths(boolean value) {
        importHiddenPaths = value;
    }


    /**
     * Признак импорта встроенных рисунков Visio созданных в старых версиях
     */
    public void setImportFromOldFormat() {
        isFromOldFormat = true;
    }



    //-------------------------------------------------------------------------------------------------------------

    private void putStateCaption(String caption) throws Exception {
        // Except putStateLog, host failures propagate to the import.
        if (stateHost == null)
            return;;
        stateHost.putRequestStateCaption(caption);
    }

    private void putStateText(String value) throws Exception {
        if (stateHost == null)
            return;;
        stateHost.putRequestStateText(value);
    }

    private void putStateInstruction(String value) throws Exception {
        if (stateHost == null)
            return;;
        stateHost.putRequestStateInstruction(value);
    }

    /**
     * Log failures are only written to the logger.
     */
    private void putStateLog(String value) {
        if (stateHost == null)
            return;;
        try {
            stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }

    private void putStateProgressMin(int value) throws Exception {
        if (stateHost == null)
            return;;
        stateHost.putRequestStateProgressMin(value);
    }

    private void putStateProgressMax(int value) throws Exception {
        if (stateHost == null)
            return;;
        stateHost.putRequestStateProgressMax(value);
    }

    private void putStateProgressPosition(int value) throws Exception {
        if (stateHost == null)
            return;;
        stateHost.putRequestStateProgressPosition(value);
    }

    //-------------------------------------------------------------------------------------------------------------

    /**
     * Получить текст стека вызовов исключения
     *
     * @param e - ссылка на исключение
     */
    private String printStackTrace(Exception e) {
        assert e != null;
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        e.printStackTrace(pWriter);
        pWriter.flush();
        return sWriter.toString();
    } // printStackTrace

    //-------------------------------------------------------------------------------------------------------------

    private void logError(VsdxShape shape, Exception e) {
        // The first 100 errors are logged, the 101st logs the limit, then logging stops.
        if (cntErrors >= 0) {
            if (cntErrors > 0) {
                String message = e instanceof NumberFormatException ? "Ошибка преобразования в число текстового значения Visio" : "Ошибка при импорте фигуры";
                message += (shape.getID() != null && !shape.getID().isEmpty() ? " (Shape ID=" + shape.getID() + "): " : ": ");
                putStateLog(message + e.toString());
                Core.logger.error(message, e);
            } else {
                String message = "Достигнут лимит вывода ошибок...\n";
                putStateLog(message);
                Core.logger.error(message);
            }

            cntErrors--;
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    private void transformPrimitive(AffineTransform tm, BaseGraphic bg) {
        assert tm != null;
        assert bg != null;

        double[] point = new double[2];

        //Изменение размеров блока
        if (bg instanceof GraphicBlock) {
            GraphicBlock block = (GraphicBlock) bg;
            point[0] = block.MinPtX;
            point[1] = block.MinPtY;
            point = SchemeEngine.MulPointsTM(tm, point);
            block.MinPtX = point[0];
            block.MinPtY = point[1];

            point[0] = block.MaxPtX;
            point[1] = block.MaxPtY;
            point = SchemeEngine.MulPointsTM(tm, point);
            block.MaxPtX = point[0];
            block.MaxPtY = point[1];
        }

        //Перемещение точек связей
        if (bg.GluePoints != null) {
            for (BaseGraphic.GluePoint p : bg.GluePoints) {
                point[0] = p.ptX;
                point[1] = p.ptY;
                point = SchemeEngine.MulPointsTM(tm, point);
                p.ptX = point[0];
                p.ptY = point[1];
            }
        }
    }



    /**
     * The nested reader has its own state, no host and no hidden paths; VSD data is flagged as old
     * format.
     */
    private GraphicBlock convertEmbeddingsVsdx(VsdxShape shape, double layerId) throws Exception {
        assert shape != null;

        if (shape.getForeignData() == null)
            return null;

        VsdxReader reader = new VsdxReader();
        if (shape.getForeignData().getRawFormat() == VsdxForeignData.OleFormat.VSD)
            reader.isFromOldFormat = true;

        reader.isEmbeddingsVsdx = true;


        return reader.importEmbeddingsVsdx(shape, shape.getForeignData().getRawData(), layerId);
    }



    /**
     * Импорт одного встроенного рисунка Visio
     * @param rootShape - объект верхнего уровня для применения координат и размеров
     * @param content - данные встроенного рисунка
     */
    private GraphicBlock importEmbeddingsVsdx(VsdxShape rootShape, byte[] content, double newLayerId) throws Exception {
        // Converts the current page and its background chain, background first; e.g. A with back B
        // with back C gives C, B, A.
        if (rootShape == null || rootShape.getForeignData() == null)
            return null;

        contentType = CONTENT_TYPE.VSDX;

        Vsdx vsdx = parseVsdx(content, true);

        if (vsdx == null || vsdx.pages == null || vsdx.pages.isEmpty())
            return null;

        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;

        currentPageLayerID = newLayerId;

        String pId = vsdx.currentPage;
        List<VsdxPage> currentPages = new ArrayList<>();
        while (pId != null && !pId.isEmpty()) {
            VsdxPage p = vsdx.pageById(pId);
            if (p == null)
                break;
            currentPages.add(0, p);
            pId = p.getBackPage();
        }

        // Если не удалось определить текущую - берем первую
        if (currentPages.isEmpty())
            currentPages.add(vsdx.pages.get(0));


        // Добавляем на активную страницу фигуру-рамку по размерам страницы
        createBorderPage(currentPages.get(currentPages.size() - 1));


        Set<String> layerNames = new HashSet<>();
        layers = new HashMap<>();
        primsHash = new HashMap<>();


        cntErrors = 100;


        GraphicBlock result = new GraphicBlock();
        result.setEngine(engine);
        result.Objects = new ArrayList<>();

        // Local ids start at 1000.
        int generateId = 1000;

        boolean hasScale = false;

        for(VsdxPage page : currentPages) {
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();

            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();


            double pageScale = VsdxUtils.convertDouble(page.getPageScale(), null);
            double drawingScale = VsdxUtils.convertDouble(page.getDrawingScale(), null);
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1.0;

            // Масштабирование
            double objectW = rootShape.getForeignData().getObjectWidth() * 25.4;
            double objectH = rootShape.getForeignData().getObjectHeight() * 25.4;
            if (SchemeUtils.isEqual(objectW, 0, 1e-6))
                objectW = inchToMM(rootShape.getImgWidth(), rootShape);
            if (SchemeUtils.isEqual(objectH, 0, 1e-6))
                objectH = inchToMM(rootShape.getImgHeight(), rootShape);

            BaseGraphic.RealPoint shapeSizeMM = rootShape.getShapeSizeMM();

            if (!SchemeUtils.isEqual(objectW, 0, 1e-6) && !SchemeUtils.isEqual(shapeSizeMM.X, 0, 1e-6))
                koefScaleX = shapeSizeMM.X / objectW;

            if (!SchemeUtils.isEqual(objectH, 0, 1e-6) && !SchemeUtils.isEqual(shapeSizeMM.Y, 0, 1e-6))
                koefScaleY = shapeSizeMM.Y / objectH;

            koefScale = Math.min(koefScaleX, koefScaleY);

            hasScale = !SchemeUtils.isEqual(currentPageScale, 1.0, 1e-6) && !SchemeUtils.isEqual(currentPageScale, 0.0, 1e-6);

            double pageId = generateId++;
            double layerId = generateId++;

            layerIDs = new HashMap<>();
            layerColors = new HashMap<>();
            shapeConnects = new HashMap<>();


            PhxLayer phxLayer = new PhxLayer();
            PhxLayer pageLayer = phxLayer;
            phxLayer.ID = layerId;

            String name = updateName(page.getName(), layerNames);
            layerNames.add(name);

            layers.put(layerId, phxLayer);
            phxLayer.setCaption(name);

            if (vsdx.styles != null) {
                VsdxStyle lineStyle = page.getLineStyle() == null || page.getLineStyle().isEmpty() ? null : vsdx.styles.get(page.getLineStyle());
                if (lineStyle != null && lineStyle.cellValues != null) {
                    boolean transp = "1".equals(lineStyle.cellValues.get("LineColorTrans"));
                    if (lineStyle.cellValues.containsKey("LinePattern"))
                        phxLayer.PenPattern = VsdxUtils.convertLineStyle(lineStyle.cellValues.get("LinePattern"), transp);
                    if (lineStyle.cellValues.containsKey("LineColor"))
                        phxLayer.pColor = vsdx.parseColor(lineStyle.cellValues.get("LineColor"));
                    if (lineStyle.cellValues.containsKey("LineWeight"))
                        phxLayer.lWidth = SchemeUtils.roundWithTol(Math.abs(currentPageScale * inchToMM(lineStyle.cellValues.get("LineWeight"), null)), 0.1, true);
                }

                VsdxStyle fillStyle = page.getFillStyle() == null || page.getFillStyle().isEmpty() ? null : vsdx.styles.get(page.getFillStyle());
                if (fillStyle != null && fillStyle.cellValues != null) {
                    boolean transp = "1".equals(fillStyle.cellValues.get("FillForegndTrans"));
                    if (fillStyle.cellValues.containsKey("FillPattern"))
                        phxLayer.BrushPattern = VsdxUtils.convertFillStyle(fillStyle.cellValues.get("FillPattern"), transp);
                    if (fillStyle.cellValues.containsKey("FillForegnd"))
                        phxLayer.bColor = vsdx.parseColor(fillStyle.cellValues.get("FillForegnd"));
                    if (fillStyle.cellValues.containsKey("FillBkgnd"))
                        phxLayer.BkColor = vsdx.parseColor(fillStyle.cellValues.get("FillBkgnd"));
                }


                VsdxStyle textStyle = page.getTextStyle() == null || page.getTextStyle().isEmpty() ? null : vsdx.styles.get(page.getTextStyle());
                if (textStyle != null && textStyle.characterValues != null && textStyle.characterValues.containsKey("Color"))
                    phxLayer.FontColor = vsdx.parseColor(textStyle.characterValues.get("Color"));
            }



            phxLayer.PageId = pageId;


            // Конвертируем слои страницы
            int countLayers = page.getLayers() == null ? 0 : page.getLayers().size();
            for (int j = 0; j < countLayers; j++) {
                VsdxLayer layer = page.getLayers().get(j);

                if (layer.getName() == null || layer.getName().isEmpty())
                    layer.setName("Layer Row=" + layer.getID());

                // A Visio layer whose name equals the page name is merged into the layer given by
                // the caller (currentPageLayerID) instead of getting a new one. Its settings are
                // written to the layer created above for this page, which is also found under the
                // caller's id.
                boolean isPageLayer = SchemeUtils.isEqual(layer.getName(), page.getName());

                if (isPageLayer) {
                    layerId = currentPageLayerID;
                    phxLayer = pageLayer;
                    layers.put(layerId, phxLayer);
                } else {
                    layerId = generateId++;
                    phxLayer = new PhxLayer();
                }

                layerIDs.put(layer.getID(), layerId);
                layerColors.put(layer.getID(), layer.getColor());
                Color color = vsdx.parseColor(layer.getColor());
                phxLayer.pColor = color;
                phxLayer.bColor = color;
                phxLayer.FontColor = color;
                phxLayer.BkColor = Color.WHITE;
                phxLayer.Visible = layer.isVisible();
                phxLayer.Selectable = !layer.isLock();

                if (!isPageLayer) {
                    double transparency = VsdxUtils.convertDouble(layer.getColorTrans(), null);
                    if (transparency > 0) {
                        phxLayer.TransparentBorder = phxLayer.Transparent = (int) (255.0 * transparency);
                    }

                    phxLayer.ID = layerId;
                    if (pageId > 1.0)
                        phxLayer.PageId = pageId;

                    name = updateName(layer.getName(), layerNames);
                    layerNames.add(name);

                    layers.put(layerId, phxLayer);
                    phxLayer.setCaption(name);
                }
            }


            int cnt = page.getShapes() == null ? 0 : page.getShapes().size();


            for (int j = 0; j < cnt; j++) {
                VsdxShape shape = page.getShapes().get(j);

                if (shape == null)
                    continue;

                VsdxTheme.getTheme(page, shape).ifPresentOrElse(
                    shapeTheme -> {
                        shape.applyStyles(true);
                        int varColor = SchemeUtils.convertInt(page.getVariationColorIndex());
                        shapeTheme.applyStyleToShape(shape, varColor);
                    },
                    () -> shape.applyStyles(false)
                );
                try {
                    convertVsdxShape(shape, result, true, false, false, 0, new BaseGraphic.RealPoint());
                } catch (Exception e) {
                    logError(shape, e);
                }

            }

            initContainers();
            // All graphics are moved onto the caller's layer.
            pageShapes.forEach((id, s) -> s.LayerID = newLayerId);

            layerNames.clear();
        }


        // При возможных преобразованиях изменяем данные по внутреннему объекту
        result.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

        if (result.TransProps == null)
            result.TransProps = new TransformProps();

        if (!SchemeUtils.isEqual(koefScaleX, 1.0, 1e-6)) {
            result.TransProps.ScaleX = koefScaleX;
        }

        if (!SchemeUtils.isEqual(koefScaleY, 1.0, 1e-6)) {
            result.TransProps.ScaleY = koefScaleY;
        }

        if (hasScale) {
            result.TransProps.ScaleX /= currentPageScale;
            result.TransProps.ScaleY /= currentPageScale;
        }

        return result;
    }

    /**
     * Adds a transparent frame the size of the page to the given page.
     */
    private void createBorderPage(VsdxPage page) {
        if (page == null)
            return;

        VsdxShape shape = new VsdxShape(page.getVsdx(), null, page);

        page.getShapes().add(shape);

        // Заменяем геометрию фигуры рамкой по размерам страницы
        shape.getGeometries().clear();

        double w = VsdxUtils.convertDouble(page.getPageWidth(), null);
        double h = VsdxUtils.convertDouble(page.getPageHeight(), null);

        VsdxGeometry geom = VsdxGeometry.createBorderGeometry(shape, 0.0, 0.0, w, h);

        shape.getGeometries().add(geom);

        // Линия рамки прозрачна
        shape.setLineColorTrans("1.0");
    }

    //-------------------------------------------------------------------------------------------------------------

    private boolean enableEmbeddedText(BaseGraphic bg, GraphicBlock parent) {
        // Refuses null graphics, the master's own block, library blocks, empty blocks and
        // paragraphs, containers, tables, dimensions and guides.
        if (bg == null)
            return false;

        if (currentPrimitiveBlock != null && parent != null && currentPrimitiveBlock.ID == parent.ID) {
            return false;
        }

        if (bg instanceof GraphicBlock) {
            GraphicBlock block = (GraphicBlock) bg;
            if (block.SourceID != 0 || block.Objects == null || block.Objects.isEmpty())
                return false;
        }

        return !(
            bg instanceof Paragraph ||
                bg instanceof Container ||
                bg instanceof Table ||
                bg instanceof Dimension ||
                bg instanceof Guide
        );
    }
}
