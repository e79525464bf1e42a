package inform.agent.schemes;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Импорт документов Visio
 */
public class VsdxReader {

    enum CONTENT_TYPE {
        VSSX,
        VSDX
    }

    private boolean isEmbeddingsVsdx = false;

    private double currentPageScale;					// масштаб текущей страницы
    private double currentPageLayerID;
    private Map<String, Double> layerIDs;					// ID слоёв по ID слоя Visio
    private Map<String, String> layerColors;			// цвет слоя по ID слоя Visio
    private Map<Double, PhxLayer> layers;							// все слои по ID
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<String, List<ConnectToInfo>>(); // коннекторы с фигурами
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects;						// объекты страницы
    private Map<Double, BaseGraphic> pageShapes;			// графика объектов страницы по ID
    private Map<Double, Double> parents;
    private Map<String, Double> primsHash;
    private Map<String, BaseGraphic> containerObjects;
    private Map<String, VsdxShape> containerShapes;

    private Scheme scheme;										// формируемый документ
    private SchemeEngine engine;

    private int orderIndex = 0;

    private int cntErrors = 100;

    private CONTENT_TYPE contentType;

    private GraphicBlock currentPrimitiveBlock = null;

    /**
     * Преобразует документ Visio в документ Scheme Aves
     * @param content содержимое документа Visio
     * @return байты документа Scheme или null, если документ Visio не разобран
     */
    public byte[] importVsdx(byte[] content) throws Exception {
        // Fixed to VSDX before parsing; the enum also has VSSX, so any per-type branching in the
        // parse step sees this value.
        contentType = CONTENT_TYPE.VSDX;
        var vsdx = parseVsdx(content);

        // A null parse result yields null from the whole import; no Scheme is created and no
        // progress is reported.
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
        // Progress total: one unit for the setup step, plus one per layer, per page shape and per
        // base shape. The position advances in those same places, so a new loop that ticks the bar
        // must also be added here.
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
        double cosmLayerID = 0;

        // Reset for each import, because the field keeps its value between calls on the same
        // reader.
        cntErrors = 100;

        // преобразуем служебные фигуры
        if (vsdx.baseShapes != null && !vsdx.baseShapes.isEmpty()) {
            scheme.internalLib = new PrimLibrary(0);
            // Every per-page map gets a fresh instance here, because convertVsdxShape fills them
            // while base shapes are converted. The page loop replaces them again.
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

                // A zero PageScale is treated as 1. The guard below still falls back to a scale of
                // 1 when either value is near zero. Example: DrawingScale 0.5 and PageScale 2 give
                // a scale of 0.25.
                if (pageScale == 0) {
                    pageScale = 1;
                }
                currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

                double primId = Core.generateId();
                var block = new GraphicBlock();
                block.setEngine(engine);
                block.ID = Core.generateId();
                // Set only while one base shape is converted, and cleared afterwards, so that page
                // shapes never see a stale block.
                currentPrimitiveBlock = block;

                shape.applyStyles(false);

                // A failing shape is logged and skipped. The primitive is still created from
                // whatever the block holds at that point.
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
                scheme.internalLib.Primitives.put(primId, prim);

                // The block is finished in this order: inscribe attributes, then the master text,
                // then calcOrgAndAjust. The origin is computed last so that it covers the added
                // text.
                updateInscribeAttributes(block);

                addTextToMaster(shape, block);

                block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

                prim.BG = block;

                // The caption number is the library size after the put, so captions run 1, 2, 3
                // and so on in iteration order.
                prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
                prim.PrimParams = block.BlockParams;
            }

            // Runs after all base shapes are converted, while the maps still hold their state.
            initContainers();
        }

        int cntPages = vsdx.pages == null ? 0 : vsdx.pages.size();
        for (int i = 0; i < cntPages; i++) {
            // Null pages are skipped, but pageIndex is not advanced for them. As a result, the
            // first non-null page is the one that gets ID 1.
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
            double pageRulerOriginX = page.getXRulerOrigin() == null ? 0 : inchToMM(page.getXRulerOrigin(), null);
            double pageRulerOriginY = page.getYRulerOrigin() == null ? 0 : inchToMM(page.getYRulerOrigin(), null);

            if (pageScale == 0) {
                pageScale = 1;
            }
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;


            double pageId;
            boolean isBackPage = "1".equals(page.getBackground());
            // The first page always has ID 1. Only a background page stores that ID back, so other
            // pages can reference it through BackPage. Later pages reuse an ID that an earlier
            // BackPage lookup may have assigned, or else generate a new one.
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

            var pageObject = new SchemeObject(pageId, 116);
            pageObject.setOrder(pageIndex);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(os);

            if (page.getName() != null && !page.getName().isEmpty()) {
                writer.putString(1, page.getName());
            }

            var layout = convertPageLayout(page);
            if (layout != null) {
                var os2 = new ByteArrayOutputStream();
                var writer2 = new TaggedWriter(os2);
                layout.store(writer2);
                writer2.flush();
                // Tag 2 is written only when the layout produced bytes.
                if (os2.size() > 0) {
                    writer.putRaw(2, os2);
                }
            }
            if (isBackPage) {
                writer.putBool(5, true);
            }

            // If the back page has no ID yet, one is assigned here. When that page is reached
            // later, getAvesID returns the same value, so the reference and the object stay
            // consistent.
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

            // Code 1 takes the X jump size and code 2 takes the Y size. Any other positive code
            // takes the smaller of the two. Zero or below writes no line-jump data.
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
                // Only values that differ from the defaults are stored: the default jump type, and
                // a size of 2 within 1e-6.
                if (lineJumpType != VsdxPage.getLineJumpDefType()) {
                    writer3.putInt32(2, lineJumpType);
                }
                if (!SchemeUtils.isEqual(lineJumpSize, 2, 0.000001)) {
                    writer3.putDouble(3, lineJumpSize);
                }
                writer3.flush();

                // Tag 9 is written as an empty marker in front of the nested line-jump block in
                // tag 202.
                writer.putEmpty(9);
                writer.putRaw(202, os3.toByteArray());
            }
            writer.flush();
            // An empty stream leaves the page object without params.
            if (os.size() > 0) {
                pageObject.setParams(os.toByteArray());
            }
            scheme.placeLast(pageObject);


            // устанавливаем слои
            layerIDs = new HashMap<>();
            layerColors = new HashMap<>();
            // Reset for each page, so glue information never crosses pages.
            shapeConnects = new HashMap<>();

            double layerId;
            PhxLayer phxLayer;
            // The cosmetic layer is created only once, for the loop index 0. Its ID is kept in
            // cosmLayerID so that a Visio layer with the same name on that page maps to it.
            if (i == 0) {
                cosmLayerID = layerId = Core.generateId();
                var layerObject = new SchemeObject(layerId, 204);
                layerObject.setOrder(layerOrder++);
                phxLayer = new PhxLayer();
                phxLayer.ID = layerId;
                phxLayer.Cosmetic = true;
                // updateName returns a name that is not yet in layerNames. The result is added at
                // once, so later layers are checked against it.
                String name = updateName("Косметический слой", layerNames);
                layerNames.add(name);
                layers.put(layerId, phxLayer);
                phxLayer.setCaption(name);
                if (pageId > 1) {
                    phxLayer.PageId = pageId;
                }
                layerObject.setParams(phxLayer.asBinary());
                updateModifiedInfo(layerObject);
                scheme.placeLast(layerObject);
            }
            layerId = Core.generateId();
            // For embedded documents the page layer ID is not updated, so currentPageLayerID keeps
            // its earlier value.
            if (!isEmbeddingsVsdx) {
                currentPageLayerID = layerId;
            }
            // The page layer object is created now but placed only after the Visio layers are
            // read. A layer that has the page's name edits this same PhxLayer instead of creating
            // a new one.
            var pageLayerObject = new SchemeObject(layerId, 204);
            phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            String name = page.getName();
            name = updateName(name, layerNames);
            layerNames.add(name);
            layers.put(layerId, phxLayer);
            phxLayer.setCaption(name);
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
                        // Line width is the inch value in mm times the page scale, rounded to 0.1.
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
                VsdxLayer layer = (VsdxLayer) page.getLayers().get(j);
                // An unnamed layer is given a generated name, so the name comparisons below and
                // the caption always have text.
                if (layer.getName() == null || layer.getName().isEmpty()) {
                    layer.setName("Layer Row=" + layer.getID());
                }
                // The cosmetic mapping applies only on the loop index 0. On later pages, a layer
                // named like this gets its own layer.
                if (i == 0 && SchemeUtils.isEqual(layer.getName(), "Косметический слой")) {
                    layerIDs.put(layer.getID(), cosmLayerID);
                } else {
                    boolean isPageLayer = SchemeUtils.isEqual(layer.getName(), page.getName());
                    // A layer with the page's name reuses the page layer. Its colours, visibility
                    // and lock then override the page styles set above. Transparency, ID and
                    // caption are not changed for it.
                    if (isPageLayer) {
                        layerId = currentPageLayerID;
                        phxLayer = layers.get(layerId);
                    } else {
                        layerId = Core.generateId();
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
                            // A transparency fraction is scaled to 0..255. For example, 0.5
                            // becomes 127.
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

            // Reads back the possibly edited page layer. If no page layer was registered, this is
            // null.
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
                VsdxShape shape = (VsdxShape) page.getShapes().get(j);
                if (shape != null) {
                    // A theme applies the styles with the theme flag and then the page variation
                    // colour. Without a theme, the plain styles are used.
                    var optTheme = VsdxTheme.getTheme(page, shape);
                    if (optTheme.isPresent()) {
                        shape.applyStyles(true);
                        int varColor = SchemeUtils.convertInt(page.getVariationColorIndex());
                        optTheme.get().applyStyleToShape(shape, varColor);
                    } else {
                        shape.applyStyles(false);
                    }

                    try {
                        convertVsdxShape(shape, null, true, false, false, 0, new BaseGraphic.RealPoint());
                    } catch (Exception e) {
                        logError(shape, e);
                    }
                }
            }
            // Containers are set up only after every shape on the page is converted, and the
            // shapes are glued only after that, so that all targets already exist.
            initContainers();

            putStateText("Статус: соединение фигур");

            // соединим фигуры между собой
            gluePageShapes(page);
            // The progress bar is jumped to its maximum after each page.
            putStateProgressPosition(maxPosition);

            // Every page object must have graphics in pageShapes. Ruler origins are applied here:
            // X is subtracted and Y is added, because the two axes run in opposite directions.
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
                    // Wrapped in an unchecked exception, because the lambda cannot throw
                    // IOException.
                    throw new InformException("Ошибка конвертации VSDX", ex);
                }
            });

            // Cleared after each page, so later pages may reuse names. The cosmetic layer name is
            // also free again after the first page.
            layerNames.clear();
            pageIndex++;
        }

        // внедрим библиотечные примитивы в документ
        if (scheme.internalLib != null && scheme.internalLib.Primitives != null) {
            // Library primitives and tables are placed after all pages. orderIndex is a field and
            // is never reset here, so a second import on the same reader continues the numbering.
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

}
