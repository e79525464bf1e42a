package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VsdxReader {
    /**
     * Перечисление, указывающее на тип содержимого Visio-файла.
     */
    enum CONTENT_TYPE {
        VSSX, VSDX
    }

    /**
     * Масштабный коэффициент для текущей страницы .vsdx-файла.
     */
    private double currentPageScale;
    /**
     * Набор Phoenix-слоев, присутствующих в документе.
     */
    private Map<Double, PhxLayer> layers;
    /**
     * Ассоциативный список-массив для хранения факта вхождения фигуры на страницу.
     * Ключом является соответствующее значение свойства ID визио-фигуры.
     */
    private Map<String, DoubleList> visioShapesHash;
    /**
     * Ассоциативный список-массив для хранения полученных схемных объектов.
     * Ключом является идентификатор объекта, а значением соответствующий схемный объект.
     */
    private DoubleHash<SchemeObject> pageObjects;
    /**
     * Ассоциативный список-массив для хранения внутренних фигур страницы.
     * Ключом является идентификатор объекта, а значением соответствующая фигура.
     */
    private Map<Double, BaseGraphic> pageShapes;
    /**
     * Ассоциативный список-массив для хранения иерархических зависимостей.
     * Ключом является идентификатор объекта, а значением идентификатор его родителя.
     */
    private Map<Double, Double> parents;
    /**
     * Ассоциативный список-массив для хранения всех GraphicBlock,
     * являющихся только контейнерами.
     */
    private Map<String, BaseGraphic> containerObjects;
    /**
     * Ассоциативный список-массив для хранения всех фигур страницы,
     * являющихся только контейнерами.
     */
    private Map<String, VsdxShape> containerShapes;
    /**
     * Схема для импорта.
     */
    private Scheme scheme;
    /**
     * Движок схемы.
     */
    private SchemeEngine engine;
    private int cntErrors = 100;
    private CONTENT_TYPE contentType;

    private GraphicBlock currentPrimitiveBlock = null;

    public byte[] importWmf(byte[] content) throws Exception {
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;

        putStateText("Статус: создание объектов схемы");
        Core.logger.info("Выполняется создание объектов схемы");

        int maxPosition = 1;

        putStateProgressMax(maxPosition);

        PhxImage image = null;
        // EMF is checked before WMF; content in neither format leaves image null, and an empty
        // scheme is saved.
        if (EmfReader.isEmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseEmfImage(content);
        }
        else if (EmfReader.isWmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS);
        }

        if (image!=null) {
            double layerId = Core.generateId();
            // The layer object is placed before the image that references its ID through LayerID.
            SchemeObject layerObject = new SchemeObject(layerId, 204);
            PhxLayer phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            phxLayer.Cosmetic = true;
            phxLayer.setCaption("Косметический слой");
            layerObject.setParams(phxLayer.asBinary());
            updateModifiedInfo(layerObject);
            scheme.placeLast(layerObject);


            // Clip points are set up before the sides are copied from the bitmap size, so the
            // image takes its pixel dimensions.
            image.initClipPoints();
            image.SideX = image.BmpWidth;
            image.SideY = image.BmpHeight;

            image.ID = Core.generateId();
            image.LayerID = layerId;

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
        // The block is returned unchanged when it is null, has no children, or has zero or several
        // children.
        if (block == null || block.Objects == null || block.Objects.size() != 1)
            return block;

        BaseGraphic bg = block.Objects.get(0);
        // Only a child of shape type 202 is unwrapped; any other single child keeps its wrapper.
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
        // The content type is set to VSSX only if none has been set yet, so an earlier value is
        // kept.
        if (contentType == null) contentType = CONTENT_TYPE.VSSX;

        Vsdx vsdx = parseVssx(content);
        // Null is returned when the file could not be parsed, and no scheme or engine is created.
        if (vsdx == null) return null;

        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        layers = new HashMap<>();
        PhxLayer phxLayer = new PhxLayer();
        // The cosmetic layer of the library uses the fixed ID 0 instead of a generated one.
        double layerId = 0;
        phxLayer.ID = layerId;
        phxLayer.Cosmetic = true;
        layers.put(layerId, phxLayer);
        phxLayer.setCaption("Косметический слой");

        PrimLibrary library = new PrimLibrary(0.0);

        putStateText("Статус: создание образцов библиотеки примитивов");
        Core.logger.info("Выполняется создание образцов библиотеки примитивов");

        int cntMasters = vsdx.masters == null ? 0 : vsdx.masters.size();
        // One progress step is reserved for setup and one step is used per master, so the bar ends
        // at 1 + number of masters.
        int maxPosition = 1 + cntMasters;
        int curPosition = 1;

        putStateProgressMax(maxPosition);

        // The error counter is reset on every import, so each library gets the same budget of
        // logged errors.
        cntErrors = 100;

        for (int i = 0; i < cntMasters; i++) {
            VsdxMaster master = vsdx.masters.get(i);
            if (master == null) continue;

            Core.logger.info("Выполняется создание образца " + getMasterInfo(master));

            putStateProgressPosition(curPosition++);

            // These maps are recreated for every master so that IDs and parent links of one master
            // never leak into the next one.
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();

            double pageScale = VsdxUtils.convertDouble(master.PageScale, null);
            double drawingScale = VsdxUtils.convertDouble(master.DrawingScale, null);
            // A zero page scale is treated as 1 so the division on the next line never divides by
            // zero.
            if (pageScale == 0)pageScale = 1;
            // The page scale is |DrawingScale / PageScale| when both exceed FloatTolerance,
            // otherwise 1; for example DrawingScale 100 and PageScale 1 give 100.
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

                // The first non-null shape of the master is kept as the text source for
                // addTextToMaster; it stays null if the master has no shapes.
                if (textShape == null) {
                    textShape = shape;
                }

                // A failing shape is only logged; the rest of the master's shapes are still
                // converted.
                try {
                    convertVsdxShape(shape, block, true, false, false,0,new BaseGraphic.RealPoint());
                }  catch(Exception e) {
                    logError(shape, e);
                }
            }

            currentPrimitiveBlock = null;

            // Runs after currentPrimitiveBlock is cleared and before calcOrgAndAjust, so origin,
            // inscribe attributes, text and control points are taken from the block that is
            // actually stored.
            block = correctPrimitiveBlock(block);

            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            updateInscribeAttributes(block);
            addTextToMaster(textShape, block);

            Primitive primitive = new Primitive();
            primitive.BG = block;
            primitive.PrimParams = block.BlockParams;
            primitive.PrimControlPoints = getBlockContrlPoints(block);
            primitive.setID(block.ID);
            // Masters without a name are captioned as "Мастер." followed by their ID.
            primitive.Caption = master.Name != null && !master.Name.isEmpty() ? master.Name : "Мастер." + master.ID;
            library.Primitives.put(primitive.key(), primitive);
            if (block.StringProps == null)block.StringProps = new TextProps();
            block.StringProps.Caption = primitive.Caption;

            // Called after each master, while the per-master container maps are still filled.
            initContainers();
        }

        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт библиотеки примитивов vssx выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        library.store(writer);
        writer.flush();
        return out.toByteArray();
    }


}
