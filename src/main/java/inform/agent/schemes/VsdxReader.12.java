package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VsdxReader {
    enum CONTENT_TYPE {VSSX, VSDX}

    private boolean isEmbeddingsVsdx = false;                   // Признак встроенного рисунка
    private boolean isFromOldFormat = false;                    // Признак встроенного рисунка "старого" формата

    private boolean importHiddenPaths;                          // Импортировать скрытые слои и элементы

    private ServerSideHost stateHost;                           // Интерфейс управления состоянием ожидания
    
    private double userId = 0;
    private double modifiedTime;
    
    private double currentPageScale;
    private double koefScale = 1;                                   // Коэффициент масштабирования по осям
    private double koefScaleX = 1;                               // Коэффициент масштабирования по X
    private double koefScaleY = 1;                               // Коэффициент масштабирования по Y
    private double currentPageLayerID;
    private Map<String, Double> layerIDs;                       // Слои из Visio
    private Map<String, String> layerColors;
    private Map<Double, PhxLayer> layers;
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();
    
    private Map<String, DoubleList> visioShapesHash;            // Группы для текущего анализируемого шейпа Visio
    private DoubleHash<SchemeObject> pageObjects;     // Создаваемые объекты для текущей страницы Visio
    private Map<Double, BaseGraphic> pageShapes;                // Создаваемые объекты для текущей страницы Visio
    private Map<Double, Double> parents;                        // Родитель элемента
    private Map<String, Double> primsHash;                      // Для проверки отдельных примитивов Visio уже созданных Фенсом
    private Map<String, BaseGraphic> containerObjects;          // Специальная коллекция для контейнеров, идентификация по id объекта
    private Map<String, VsdxShape> containerShapes;             // Специальная коллекция для контейнеров, идентификация по id объекта

    private Scheme scheme;
    private SchemeEngine engine;

    private int cntErrors = 100;
    private CONTENT_TYPE contentType;

    private GraphicBlock currentPrimitiveBlock = null;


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
     * Failures when writing to the log are swallowed and logged, so that error reporting cannot
     * abort the import.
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
        // cntErrors starts at 100, so the first 100 errors are written in full. The 101st writes a
        // single notice that the limit was reached, and after that the counter goes below zero and
        // nothing more is output.
        if (cntErrors >= 0) {
            if (cntErrors > 0) {
                String message = e instanceof NumberFormatException ? "Ошибка преобразования в число текстового значения Visio" : "Ошибка при импорте фигуры";
                // A shape id is included only when it is present and not empty.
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
        // Only the block corner points and glue points are mapped through the transform. Other
        // geometry is left unchanged.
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
     * A separate reader is used so that nested import state, such as the scheme, layers and scale
     * factors, does not overwrite this reader's current page state. Raw data in the old VSD format
     * sets the old-format flag on that reader.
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
        // Returns null when there is no root shape, no foreign data, or a parse gives no pages.
        // Callers get no block in these cases.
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
        // Walks from the current page back through its chain of background pages, inserting each
        // at the front, so the list runs from the deepest background to the current page.
        // Backgrounds are converted first and the current page last. The walk stops on a missing
        // page id, and a cycle in the back-page chain would never end.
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
            // The page scale is |drawing / page| only when both values are non-zero within
            // tolerance, otherwise 1.0. For example, drawing 100 and page 1 give 100, and a zero
            // page scale gives 1 rather than a division by zero.
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1.0;

            // Масштабирование
            double objectW = rootShape.getForeignData().getObjectWidth() * 25.4;
            double objectH = rootShape.getForeignData().getObjectHeight() * 25.4;
            if (SchemeUtils.isEqual(objectW, 0, 1e-6))
                objectW = inchToMM(rootShape.getImgWidth(), rootShape);
            if (SchemeUtils.isEqual(objectH, 0, 1e-6))
                objectH = inchToMM(rootShape.getImgHeight(), rootShape);

            BaseGraphic.RealPoint shapeSizeMM = rootShape.getShapeSizeMM();

            // The X and Y factors are only replaced when both sides are non-zero. Otherwise they
            // keep their value from the previous page, or 1 on the first page. For example, a 100
            // mm shape over a 50.8 mm object gives 1.9685.
            if (!SchemeUtils.isEqual(objectW, 0, 1e-6) && !SchemeUtils.isEqual(shapeSizeMM.X, 0, 1e-6))
                koefScaleX = shapeSizeMM.X / objectW;

            if (!SchemeUtils.isEqual(objectH, 0, 1e-6) && !SchemeUtils.isEqual(shapeSizeMM.Y, 0, 1e-6))
                koefScaleY = shapeSizeMM.Y / objectH;

            // The uniform factor is the smaller of the two axis factors, so content scaled by it
            // fits both dimensions.
            koefScale = Math.min(koefScaleX, koefScaleY);

            // This is reassigned for every page, so after the loop only the last page, which is
            // the current page, decides whether the result is divided by the page scale.
            hasScale = !SchemeUtils.isEqual(currentPageScale, 1.0, 1e-6) && !SchemeUtils.isEqual(currentPageScale, 0.0, 1e-6);

            // Page and layer ids are drawn from one counter starting at 1000, so they never
            // collide within a single import. Layers that are not page layers take further ids
            // from the same counter.
            double pageId = generateId++;
            double layerId = generateId++;

            layerIDs = new HashMap<>();
            layerColors = new HashMap<>();
            shapeConnects = new HashMap<>();


            PhxLayer phxLayer = new PhxLayer();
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
                VsdxLayer layer = (VsdxLayer) page.getLayers().get(j);

                if (layer.getName() == null || layer.getName().isEmpty())
                    layer.setName("Layer Row=" + layer.getID());

                // A Visio layer whose name equals the page name is merged into the layer given by
                // the caller (currentPageLayerID) instead of getting a new one. The layers map is
                // filled only with generated ids, so the lookup below finds the caller's id only
                // if that id is already among them.
                boolean isPageLayer = SchemeUtils.isEqual(layer.getName(), page.getName());

                if (isPageLayer) {
                    layerId = currentPageLayerID;
                    phxLayer = layers.get(layerId);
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
                        // The Visio transparency fraction is mapped to 0..255 for both the border
                        // and the fill, so 0.5 gives 127. Values of 0 or less leave the defaults
                        // untouched.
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
                VsdxShape shape = (VsdxShape) page.getShapes().get(j);

                if (shape == null)
                    continue;

                // Shapes with a theme get their styles applied with the themed flag and then the
                // theme's colours, using the page variation colour index. Shapes without a theme
                // get plain styles. This happens before conversion so that the converted shape
                // sees the final cell values.
                VsdxTheme.getTheme(page, shape).ifPresentOrElse(
                    shapeTheme -> {
                        shape.applyStyles(true);
                        int varColor = SchemeUtils.convertInt(page.getVariationColorIndex());
                        shapeTheme.applyStyleToShape(shape, varColor);
                    },
                    () -> shape.applyStyles(false)
                );
                // An error in one shape is logged and skipped, so the rest of the page still
                // imports. logError caps the output using cntErrors.
                try {
                    convertVsdxShape(shape, result, true, false, false, 0, new BaseGraphic.RealPoint());
                } catch (Exception e) {
                    logError(shape, e);
                }

            }

            initContainers();
            // Every shape created on the page is moved onto the caller's layer, so the embedded
            // drawing ends up on a single layer whatever layers Visio had.
            pageShapes.forEach((id, s) -> s.LayerID = newLayerId);

            // Names are cleared after each page, so layer names are only made unique within one
            // page.
            layerNames.clear();
        }


        // При возможных преобразованиях изменяем данные по внутреннему объекту
        result.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

        if (result.TransProps == null)
            result.TransProps = new TransformProps();

        // Axis factors that differ from 1 become the block's transform scale. A page scale that is
        // neither 1 nor 0 then divides both axes.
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
     * Adds a shape covering the whole page from (0,0) to the page width and height, with a
     * transparent line, so the imported block's extent follows the page size rather than only the
     * drawn content.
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
        if (bg == null)
            return false;

        // Text is not embedded into the block that is currently being assembled from primitives.
        if (currentPrimitiveBlock != null && parent != null && currentPrimitiveBlock.ID == parent.ID) {
            return false;
        }

        if (bg instanceof GraphicBlock) {
            GraphicBlock block = (GraphicBlock) bg;
            // Linked blocks (non-zero SourceID) and empty blocks do not take embedded text. Text,
            // container, table, dimension and guide objects never take it either.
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
