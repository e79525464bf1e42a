package inform.agent.schemes;

import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxComment;
import inform.agent.schemes.converters.vsdx.VsdxCommentsParser;
import inform.agent.schemes.converters.vsdx.VsdxConnect;
import inform.agent.schemes.converters.vsdx.VsdxDocumentParser;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxMasterParser;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxPageParser;
import inform.agent.schemes.converters.vsdx.VsdxParser;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.VsdxWindowsParser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VsdxReader {

    enum CONTENT_TYPE {
        VSSX, VSDX
    };

    private static class ConnectToInfo {

        String shapeTo;
        /**
         * -1 means no glue point index has been set.
         */
        int gluePointIdx = -1;
        String gluePointName;

        /**
         * Returns the first entry whose target shape matches, or null for a null list or a null or
         * empty shape name; later duplicates for the same shape are never returned.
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

    private boolean isEmbeddingsVsdx = false;
    private boolean isFromOldFormat = false;

    private boolean importHiddenPaths;

    private ServerSideHost stateHost;

    private double userId = 0;
    private double modifiedTime;
    private boolean currentLayerColor;
    private double currentPageScale;
    private double koefScale = 1;
    private double koefScaleX = 1;
    private double koefScaleY = 1;

    private double currentLayerID;
    private double currentPageLayerID;
    private Map<String, Double> layerIDs;
    private Map<String, String> layerColors;
    private Map<Double, PhxLayer> layers;

    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<Double, Double> parents;
    private Map<String, Double> primsHash;
    private Map<String, BaseGraphic> containerObjects; // container shape objects, keyed by ID
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();            // container shape objects, keyed by name
    private Map<String, VsdxShape> containerShapes; // VsdxShapes of type Container Shape.

    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    private Scheme scheme;
    private SchemeEngine engine;
    private int orderIndex = 0;
    /**
     * The counter starts at MAX_LOG_ERRORS and bounds how many messages go to the log.
     */
    private int cntErrors = MAX_LOG_ERRORS;

    private CONTENT_TYPE contentType;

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

    private static class ConvertShapeLocal {

        ArrayList<BaseGraphic> schemeObjects;
        int AddCount;
        int AddIdx;
        boolean IsPolylines;
        boolean GPDone;
        String ShapeId;
        int FirstShapeIdx;
    }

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
     * Inches to millimetres, 25.4 mm per inch: 2 in gives 50.8 mm.
     */
    public static double inchToMM(String value, VsdxShape shape) {
        return VsdxUtils.convertDouble(value, shape) * 25.4;
    }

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
        // Null or empty content yields null, not an empty Vsdx, so callers must check the result.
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
        int cntMasters = vsdxParser.countMasters();
        int curPosition = 1;
        // Two progress steps are reserved per master plus one, e.g. 5 masters give 11. The second
        // step is only taken for masters that are kept, so the bar can jump at the end to
        // maxPosition.
        int maxPosition = cntMasters * 2 + 1;
        putStateProgressMax(maxPosition);
        for (int masterIdx = 0; masterIdx < cntMasters; masterIdx++) {
            putStateProgressPosition(curPosition++);
            VsdxMasterParser masterParser = vsdxParser.getMaster(masterIdx);
            if (masterParser != null) {
                VsdxMaster vsdxMaster = masterParser.getVsdxMaster(vsdx);
                // Hidden masters and masters flagged as patterns are dropped unless
                // importHiddenPaths is set; skipped masters add nothing to totalShapes.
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
     * With silent set, captions, status headers and log lines are suppressed; the progress maximum
     * and the every-1000-shapes status text are still sent.
     */
    private Vsdx parseVsdx(byte[] content, boolean silent) throws Exception {
        // Null or empty content yields null, not an empty Vsdx, so callers must check the result.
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
        // Themes are parsed first, in index order, before document colours and pages.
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
        // Four progress steps are reserved per page (start, after layers, after shapes, after
        // connects) plus one, e.g. 3 pages give a maximum of 13. The maximum is set even in silent
        // mode, though positions are then only moved by non-silent runs.
        int maxPosition = cntPages * 4 + 1;
        putStateProgressMax(maxPosition);
        for (int pageIdx = 0; pageIdx < cntPages; pageIdx++) {
            if (!silent) {
                putStateProgressPosition(curPosition++);
            }
            VsdxPageParser pageParser = vsdxParser.getPageParser(pageIdx);
            if (pageParser != null) {
                VsdxPage vsdxPage = pageParser.parsePage(vsdx);
                // Background pages are held apart while parsing and appended after all foreground
                // pages, so pages keep their source order within each group, with every background
                // page placed last.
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
                        // Each top-level page shape is created without a parent shape and bound to
                        // its page and document.
                        VsdxShape vsdxShape = new VsdxShape(vsdx, null, vsdxPage);
                        VsdxMasterParser masterParser = shapeParser.getMasterParser();
                        shapeParser.parseShape(vsdxShape, false, masterParser);
                        vsdxPage.getShapes().add(vsdxShape);
                        // Shapes built on a master base are indexed by base ID; a later shape with
                        // the same base ID replaces the earlier entry.
                        if (vsdxShape.isMasterBase()) {
                            vsdx.baseShapes.put(vsdxShape.getMasterBaseID(), vsdxShape.getMasterVsdxShape());
                        }
                        vsdx.totalShapes++;
                        // Status text is refreshed only every 1000 shapes to limit update traffic
                        // on large documents; the counter runs across all pages, not per page.
                        if (vsdx.totalShapes % 1000 == 0) {
                            putStateText("Статус: анализ объектов схемы (обработано " + vsdx.totalShapes + " фигур)");
                        }
                    }
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                // Null connects are skipped; the count is read again on every iteration.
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
            // This runs after the page loop on purpose; adding background pages here keeps any
            // index into pages for the foreground part the same as the foreground parse order.
            vsdx.pages.addAll(vsdx.backPages);
        }
        VsdxWindowsParser windowParser = vsdxParser.getWindowsParser();
        if (windowParser != null) {
            // The current page is taken from the windows part when it exists; otherwise it stays
            // at the Vsdx default.
            vsdx.currentPage = windowParser.parseCurrentPageID();
        }
        VsdxCommentsParser commentsParser = vsdxParser.getCommentsParser();
        if (commentsParser != null) {
            List<VsdxComment> comments = commentsParser.parseComments();
            if (comments != null && !comments.isEmpty()) {
                for (VsdxComment comment : comments) {
                    // Comments without a page ID or with an unknown page are skipped, not
                    // reported.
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
        // Assertions only run with -ea; without them a null name gives the result "null" and a
        // null set throws NullPointerException.
        assert name != null;
        assert names != null;
        String result = name;
        for (int index = 1; names.contains(result); index++) {
            result = name + ' ' + index;
        }
        return result;
    }
}
