/*
 * Converts parsed draw.io diagram models into a Scheme object store and returns that store saved
 * as bytes. importDrawio builds a fresh Scheme and SchemeEngine and places a fixed set of property
 * objects. It then writes each model as a page object, its layer objects and its shapes, and calls
 * reset between models. writeShapes works in ordered passes over the cells: create a shape per
 * cell, link parents, glue points and text, attach children to blocks or to the top-level set,
 * size tables and graphic blocks, connect lines, and only then write scheme objects. The passes
 * share id-keyed lookup maps, a layer-name map, pending connections, label replacement blocks and
 * a running order counter.
 */
package inform.agent.schemes;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;
import inform.agent.schemes.converters.drawio.DrawioCanvas;
import inform.agent.schemes.converters.drawio.DrawioCell;
import inform.agent.schemes.converters.drawio.DrawioCellState;
import inform.agent.schemes.converters.drawio.DrawioContentParser;
import inform.agent.schemes.converters.drawio.DrawioGeometry;
import inform.agent.schemes.converters.drawio.DrawioLayer;
import inform.agent.schemes.converters.drawio.DrawioModel;
import inform.agent.schemes.converters.drawio.DrawioPage;
import inform.agent.schemes.converters.drawio.DrawioParagraph;
import inform.agent.schemes.converters.drawio.DrawioPath;
import inform.agent.schemes.converters.drawio.DrawioPoint;
import inform.agent.schemes.converters.drawio.DrawioRectangle;
import inform.agent.schemes.converters.drawio.DrawioRoot;
import inform.agent.schemes.converters.drawio.DrawioShapeParser;
import inform.agent.schemes.converters.drawio.DrawioStencil;
import inform.agent.schemes.converters.drawio.DrawioStencilParser;
import inform.agent.schemes.converters.odg.content.FigureType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.jena.atlas.lib.Pair;

/**
 * One instance holds all conversion state in fields, and importDrawio replaces scheme and engine
 * on every call while the lookup maps are cleared only by reset after each model.
 */
public class DrawioReader {

    /**
     * Incremented once per shape written through initSchemeObject and never reset between models,
     * so shape order keeps rising across all pages of one import; writeModel and writePage use
     * their own local order from the page instead.
     */
    private int order;
    /**
     * Both are stamped onto every shape object by initSchemeObject; modifiedTime is sampled when
     * setUserId runs, and both stay 0.0 if it is never called. Page and layer objects do not
     * receive them.
     */
    private double userId, modifiedTime;
    /**
     * Optional progress sink; while it is null, putStateText and putStateLog do nothing.
     */
    private ServerSideHost stateHost;
    private Scheme scheme;
    /**
     * Built around the current scheme in importDrawio and attached to graphic blocks, label blocks
     * and container body rectangles through setEngine.
     */
    private SchemeEngine engine;

    // Consts
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";
    /**
     * glueShapes links two glue points only when their distance in scheme coordinates is strictly
     * below this value.
     */
    private static final double GLUE_TOLERANCE = 0.5;
    /**
     * connectShapes widens the target's bounding box by this fraction of its larger side on every
     * edge; a 40 by 20 box grows by 4 on each side to 48 by 28.
     */
    private static final double RECT_TOLERANCE = 0.1;
    /**
     * Divisor applied to draw.io lengths such as stroke widths, font sizes, margins and page
     * sizes; for example 100 divided by it gives about 25.4.
     */
    public static final double PT_TO_MM = 3.937007874015748;

    /**
     * Layer name to generated layer id for the current model, filled by writeLayers and read by
     * getLayerId; two layers with the same name leave only the later id.
     */
    private final LinkedHashMap<String, Double> layersId = new LinkedHashMap<>();
    /**
     * Cell id to converted shape for the current model, in cell order; label cells merged into a
     * line's replacement block are removed again, so later passes and reverse lookups no longer
     * see them.
     */
    private final LinkedHashMap<String, BaseGraphic> shapeHash = new LinkedHashMap<>();
    /**
     * Cell id to source cell, used to recover geometry and styles for a shape through a reverse
     * lookup and to walk parent chains in inheritStyle.
     */
    private final LinkedHashMap<String, DrawioCell> cellHash = new LinkedHashMap<>();
    /**
     * Shapes that are written as scheme objects: top-level shapes and container children. Shapes
     * owned by a plain graphic block are written only inside that block, and the set ignores a
     * second add of the same shape.
     */
    private final LinkedHashSet<BaseGraphic> shapes = new LinkedHashSet<>();
    /**
     * Each line with a source or target, mapped to the ids it should connect to, source first;
     * resolved only after every shape of the model exists.
     */
    private final LinkedHashMap<BaseGraphic, ArrayList<String>> connections = new LinkedHashMap<>();
    /**
     * Line to the graphic block that wraps it together with its label paragraphs; a top-level line
     * found here is written as that block instead of on its own.
     */
    private final LinkedHashMap<Polyline, GraphicBlock> replacementMap = new LinkedHashMap<>();

    public void setStateHost(ServerSideHost host) {
        this.stateHost = host;
    }

    /**
     * The modification time is taken at this call, not when importDrawio runs.
     */
    public void setUserId(double userId) {
        this.userId = userId;
        this.modifiedTime = DateTime.currentDateTime();
    }

    /**
     * Unlike putStateLog, failures of the host propagate to the caller and abort the import.
     */
    private void putStateText(String value) throws Exception {
        if (null == stateHost)
            return;
        stateHost.putRequestStateText(value);
    }

    /**
     * Host failures are only logged here, so a failing log call does not interrupt image
     * processing, which is where this is used.
     */
    private void putStateLog(String value) {
        if (null == stateHost)
            return;
        try {
            stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }

    /**
     * Places 33 property objects with fixed negative ids, in exactly this order, at the end of the
     * scheme; importDrawio calls it before any page so they precede all pages and layers.
     */
    private void initBasicTags() throws IOException {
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
    }

    /**
     * Wraps a shape for writing: the scheme object takes the shape's ID and the given type code,
     * the shape's serialized params, user and time stamps, revision 1 and the next value of the
     * shared order counter.
     */
    private SchemeObject initSchemeObject(int type, BaseGraphic shape) throws IOException {
        SchemeObject object = new SchemeObject(shape.ID, type);
        object.setParams(shape.asBinary());
        object.setLastModUser(userId);
        object.setOrder(order++);
        object.setLastModTime(modifiedTime);
        object.setRevision(1);
        return object;
    }

    /**
     * Each call starts a new Scheme, so nothing from a previous import is kept in it; the result
     * is the whole scheme saved into memory through saveAll. Exceptions from parsing, image
     * resources or the state host propagate out.
     */
    public byte[] importDrawio(byte[] content) throws Exception {
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;

        putStateText("Статус: создание объектов");
        Core.logger.info("Выполняется создание объектов схемы");

        // Placed first so these objects come before every page, layer and shape in the scheme's
        // object order.
        initBasicTags();

        // парс xml
        DrawioContentParser parser = new DrawioContentParser(content);
        List<DrawioModel> models = parser.getModels();

        // запись моделей
        for (DrawioModel model : models) {
            writeModel(model);
            // Per-model maps are cleared so ids from one page never resolve against another.
            // replacementMap is not cleared and carries over to later models.
            reset();
        }

        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа выполнен");
        // This stream comes from the tagged I/O package rather than java.io, and saveAll writes
        // into it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scheme.saveAll(out, null, true, false, false);
        return out.toByteArray();
    }

    /**
     * The page is written before layers because layers need its id, and layers before shapes
     * because getLayerId resolves shapes through the layersId map that writeLayers fills.
     */
    private void writeModel(DrawioModel model) throws Exception {
        // создаем страницу
        DrawioPage page = model.getPage();
        double pageId = writePage(page);
        int order = page.getOrder();
        // создаём слои и фигуры
        DrawioRoot root = model.getRoot();
        writeLayers(order, pageId, root.getLayers());
        writeShapes(root.getShapes());
    }

    /**
     * Clears only the per-model lookups; the scheme, the order counter and replacementMap carry on
     * into the next model.
     */
    private void reset() {
        layersId.clear();
        shapeHash.clear();
        cellHash.clear();
        shapes.clear();
        connections.clear();
    }

    // ==== PAGE ====

    private double writePage(DrawioPage page) throws IOException {
        // The page with order 0 always gets id 1.0 and every other page a generated id;
        // writeLayers tests pageId > 1.0, so layers of the first page carry no page id.
        int order = page.getOrder();
        double pageId = order == 0 ?
                1.0 :
                Core.generateId();

        // The page object's order is the page's own order, not the shared shape counter.
        SchemeObject pageObject = new SchemeObject(pageId, 116);
        pageObject.setOrder(order);

        // Params hold the page name under tag 1, the background colour under tag 4 and the nested
        // layout record under tag 2.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);

        // имя страницы
        writer.putString(1, page.getName());

        // цвет фона
        SchemeUtils.writeColor(writer, 4, page.getBackground());

        // формат страниц
        SchemePageLayout pageLayout = convertPageLayout(page);
        // The layout is serialized into its own buffer and embedded raw under tag 2, and only when
        // that buffer is not empty.
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        TaggedWriter writer2 = new TaggedWriter(os2);
        pageLayout.store(writer2);
        writer2.flush();
        if (os2.size() > 0)
            writer.putRaw(2, os2);

        writer.flush();
        // When nothing was written the page object keeps no params at all.
        if (os.size() > 0)
            pageObject.setParams(os.toByteArray());

        scheme.placeLast(pageObject);

        return pageId;
    }

    // конвертация размеров страницы и полей
    private SchemePageLayout convertPageLayout(DrawioPage page) {
        // Fills a layout from the page size: a recognised size pair becomes a format number,
        // anything else an explicit width and height. Margins are set to zero in every case.
        SchemePageLayout layout = new SchemePageLayout();

        int pageHeight = page.getHeight();
        int pageWidth = page.getWidth();

        // A zero or negative side leaves the layout inactive with no format or size, but the
        // margins below are still zeroed.
        if (pageWidth > 0 && pageHeight > 0) {
            layout.setActive(true);
            // Only a strictly taller page counts as portrait, so a square page is stored as
            // landscape.
            boolean portrait = pageHeight > pageWidth;
            layout.setPortrait(portrait);

            // Sides are compared as shorter and longer, so 827 by 1169 and 1169 by 827 both reach
            // format 5 and only the portrait flag differs.
            int minSide = portrait ? pageWidth : pageHeight;
            int maxSide = portrait ? pageHeight : pageWidth;

            int format = 0;

            // Only exact integer pairs match; any other size keeps format 0 and falls through to
            // the explicit size below.
            if (minSide == 291 && maxSide == 413) format = 8;
            else if (minSide == 413 && maxSide == 583) format = 7;
            else if (minSide == 583 && maxSide == 827) format = 6;
            else if (minSide == 827 && maxSide == 1169) format = 5;
            else if (minSide == 1169 && maxSide == 1654) format = 4;
            else if (minSide == 1654 && maxSide == 2336) format = 3;
            else if (minSide == 2339 && maxSide == 3300) format = 2;
            else if (minSide == 3300 && maxSide == 4681) format = 1;
            layout.setFormat(format);
            // Custom sizes keep the page's own width and height, divided by PT_TO_MM and
            // truncated; a width of 500 becomes 127.
            if (format == 0) {
                layout.setWidth((int) (pageWidth / PT_TO_MM));
                layout.setHeight((int) (pageHeight / PT_TO_MM));
            }
        }
        layout.setLeftField(0);
        layout.setRightField(0);
        layout.setTopField(0);
        layout.setBottomField(0);
        return layout;
    }


    // ==== LAYERS ====

    private void writeLayers(int order, double pageId, List<DrawioLayer> layers) throws IOException {
        // num is the order value given to the cosmetic layer and to the auxiliary layer; the
        // cosmetic layer takes 1 and advances it.
        int num = 1;
        boolean existVisibleLayer = false;
        // добавляем слои по умолчанию
        if (order == 0) {
            double layerId = Core.generateId();
            PhxLayer layer = new PhxLayer();
            layer.ID = layerId;
            layer.Cosmetic = true;
            layer.setCaption(COSMETIC_LAYER_NAME);
            // Set only for pages after the first, since the first page's id is always 1.0.
            if (pageId > 1.0)
                layer.PageId = pageId;

            SchemeObject layerObj = new SchemeObject(layerId, 204);
            layerObj.setOrder(num++);
            layerObj.setParams(layer.asBinary());
            scheme.placeLast(layerObj);
        }

        for (DrawioLayer drawioLayer : layers) {
            double layerId = Core.generateId();
            // Registered by name so getLayerId can find it when shapes are created later.
            layersId.put(drawioLayer.getName(), layerId);

            PhxLayer layer = new PhxLayer();
            layer.ID = layerId;
            // A locked draw.io layer becomes a layer that cannot be selected.
            layer.Selectable = !drawioLayer.isLocked();
            layer.Visible = drawioLayer.isVisible();
            if (layer.Visible)
                existVisibleLayer = true;
            layer.setCaption(drawioLayer.getName());

            if (pageId > 1.0)
                layer.PageId = pageId;

            SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
            phxLayerObject.setOrder(num);
            phxLayerObject.setParams(layer.asBinary());

            scheme.placeLast(phxLayerObject);
        }

        // добавляем вспомогательный cлой для отображения фигур
        if (!existVisibleLayer && order != 0) {
            writeExtraLayer(num, pageId);
        }
    }

    /**
     * Adds one layer with a fixed caption at the given order; it is not entered in layersId, so no
     * shape is assigned to it through getLayerId.
     */
    private void writeExtraLayer(int num, double pageId) throws IOException {
        final String caption = "Вспомогательный слой";

        PhxLayer layer = new PhxLayer();
        layer.ID = Core.generateId();
        layer.setCaption(caption);
        if (pageId > 1.0)
            layer.PageId = pageId;

        SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
        phxLayerObject.setOrder(num);
        phxLayerObject.setParams(layer.asBinary());
        scheme.placeLast(phxLayerObject);
    }

    // ==== create ====

    private BaseGraphic readExternalShape(DrawioCell cell) throws Exception {
        // Styles whose shape name contains "mxgraph" are looked up as stencils first; when that
        // gives null the generic shape parser is used, and a null from both means the cell is
        // skipped.
        String name = cell.getStyle("shape");
        boolean isMxGraphShape = name != null && name.contains("mxgraph");
        BaseGraphic shape = isMxGraphShape ? readStencil(cell) : null;
        if (null == shape)
            shape = readShape(cell);
        return shape;
    }

    /**
     * Runs a series of passes over the same cell list, and their order matters: all shapes must
     * exist before parents and glue are linked, placement must finish before sizing, and sizing
     * before lines are connected and objects written.
     */
    private void writeShapes(List<DrawioCell> cells) throws Exception {
        // создаём фигуры
        for (DrawioCell cell : cells) {
            BaseGraphic shape;
            // Checks run in this order, so each cell takes the first matching kind; anything not a
            // table, container, graphic block, line-like or rectangle-like type goes to the
            // external shape readers.
            if (instanceTable(cell)) {
                shape = readTable(cell);
            } else if (instanceContainer(cell)) {
                shape = readContainer(cell);
            } else if (instanceGraphicBlock(cell)) {
                shape = readGraphicBlock(cell);
            } else if (instancePolyline(cell)) {
                shape = readPolyline(cell);
            } else if (instanceRectangle(cell)) {
                shape = readRectangle(cell);
            } else {
                // Only external shapes are turned, since both external readers return graphic
                // blocks.
                shape = readExternalShape(cell);
                if (null != shape) {
                    turnDirection(shape, cell);
                }
            }

            // A null shape comes from a line without points or a shape with no canvas; such cells
            // get no entry in either map and are ignored by every later pass.
            if (null == shape)
                continue;

            // запоминаем фигуры и ячейки по id
            String id = cell.getId();
            // A repeated cell id overwrites the earlier shape and cell.
            shapeHash.put(id, shape);
            cellHash.put(id, cell);
        }

        // A separate pass so that a parent is found even when its cell comes after the child in
        // the list.
        for (DrawioCell cell : cells) {
            BaseGraphic shape = shapeHash.get(cell.getId());
            if (null == shape)
                continue;

            // A parent id that does not belong to a converted shape, such as a layer id, gives
            // null here.
            BaseGraphic parentShape = shapeHash.get(cell.getParentId());

            shape.ParentGB = parentShape;

            // устанавливаем точки привязки
            setGluePoints(cell);

            // обработка текста
            FigureType type = cell.getType();
            // Containers are skipped because readContainer already built their heading text from
            // the paragraph.
            if (type == FigureType.CONTAINER) {
                continue;
            }

            // Paragraph, attribute definition and table cells are text cells that may become
            // labels of their parent; any other shape with a paragraph gets that text embedded in
            // itself.
            boolean isText = type == FigureType.PARAGRAPH || type == FigureType.ATTRIBUTEDEF
                    || type == FigureType.TABLE;
            if (!isText && cell.getParagraph() != null) {
                readEmbeddedText(shape, cell);
            }

            // readAttributeText acts only when the parent is a line; it then merges this cell into
            // the line's replacement block and removes it from shapeHash, so the next pass skips
            // it.
            if (isText && parentShape != null) {
                readAttributeText(parentShape, shape, cell);
            }
        }


        // Third pass: each remaining shape is attached to its parent block or put into the
        // top-level set.
        for (DrawioCell cell : cells) {
            BaseGraphic shape = shapeHash.get(cell.getId());
            if (null == shape)
                continue;

            BaseGraphic parentShape = shapeHash.get(cell.getParentId());
            // добавляем фигуру в родительский блок
            if (parentShape instanceof GraphicBlock) {
                GraphicBlock block = ((GraphicBlock) parentShape);
                shape.LayerID = block.LayerID;

                // Container children are not added to the container's Objects; they are written as
                // top-level objects that reference the container, and a stack-layout container
                // also records their order.
                if (parentShape instanceof Container) {
                    Container container = (Container) parentShape;
                    if (container.AsList) {
                        container.OrderRelationshipIds.add(shape.ID);
                    }
                    shape.ContainerID = container.ID;
                    shapes.add(shape);
                } else {
                    // Children of an ordinary block live only in its Objects list and are written
                    // as part of the block.
                    block.Objects.add(shape);
                }
            } else {
                // добавляем новый graphicBlock вместо polyline, чтобы добавить в него подпись
                if (shape instanceof Polyline) {
                    Polyline polyline = (Polyline) shape;
                    GraphicBlock replacement = replacementMap.get(polyline);
                    if (replacement != null) {
                        shape = replacement;
                    }
                }
                shapes.add(shape);

            }
        }

        // рассчёт размеров сложных фигур
        for (BaseGraphic g : shapes) {
            if (g.shapeType() == 233) {
                calcTable(g);
            }

            Object object = g.ParentGB;
            boolean isGB = g.shapeType() == 202;
            if (isGB && (object == null || object instanceof Rectangle || object instanceof Container)) {
                calcGB(g, g.TransProps.Angle);
            }
        }

        // соединяем линии
        for (Map.Entry<BaseGraphic, ArrayList<String>> connection : connections.entrySet()) {
            ArrayList<String> st = connection.getValue();
            for (String str : st) {
                BaseGraphic shape1 = connection.getKey();
                BaseGraphic shape2 = shapeHash.get(str);
                connectShapes(shape1, shape2);
            }
        }

        // запись объектов
        for (BaseGraphic g : shapes) {
            SchemeObject schemeObject = initSchemeObject(g.shapeType(), g);
            scheme.placeLast(schemeObject);
        }
    }

    /**
     * Applies a draw.io direction and flips to a graphic block's angle and scale. For direction
     * south with only flipH on a 40 by 20 cell: rotation 90, ScaleX multiplied by -1 and then by
     * 20/40, ScaleY multiplied by 40/20.
     */
    private void turnDirection(BaseGraphic g, DrawioCell cell) {
        final String MX_LINE = "line";
        String shapeName = cell.getStyle("shape");
        // Shapes named "line" keep their transform unchanged.
        if (shapeName.equals(MX_LINE))
            return;

        // The assert only runs with assertions enabled; the cast below holds because both external
        // readers return graphic blocks.
        assert g instanceof GraphicBlock;

        Map<String, Object> style = cell.getStyles();

        double rotation = 0;
        // A missing direction means east; an unrecognised value also leaves rotation at 0.
        String direction = mxUtils.getString(style, mxConstants.STYLE_DIRECTION, "east");
        switch (direction) {
            case "east":
                break;
            case "north":
                rotation += 270;
                break;
            case "west":
                rotation += 180;
                break;
            case "south":
                rotation += 90;
                break;
        }

        // если отразить линии горизонтально и вертикально, то это равносильно повороту на 180 градусов
        boolean flipH = mxUtils.isTrue(style, mxConstants.STYLE_FLIPH, false);
        boolean flipV = mxUtils.isTrue(style, mxConstants.STYLE_FLIPV, false);
        if (flipH && flipV) {
            rotation += 180;
            flipV = false;
            flipH = false;
        }

        // rotation can reach 450 here (north plus both flips), and the modulo brings it below 360;
        // west with both flips gives 360, which becomes 0.
        rotation %= 360;
        GraphicBlock block = (GraphicBlock) g;

        // Added on top of the angle readGraphicBlock already took from the rotation style.
        block.TransProps.Angle = SchemeEngine.NormAngle(rotation + block.TransProps.Angle);
        block.TransProps.ScaleX *= getMirror(flipH);
        block.TransProps.ScaleY *= getMirror(flipV);

        // A quarter turn swaps the box's extents, so the scales are multiplied by the inverse
        // proportions of the cell geometry.
        if (direction.equals("south") || direction.equals("north")) {
            DrawioGeometry geom = cell.getGeometry();

            double height = geom.getHeight();
            double width = geom.getWidth();

            block.TransProps.ScaleX *= height / width;
            block.TransProps.ScaleY *= width / height;
        }
    }


    // === REF::Таблица ===

    private void calcEmptyTable(Table table) {
        table.widths.add(table.SideX);
        table.heights.add(table.SideY);

        ArrayList<TableCell> tableCells = new ArrayList<>();
        TableCell cell = new TableCell();
        cell.ID = Core.generateId();
        cell.LayerID = table.LayerID;
        table.rows.add(tableCells);
        tableCells.add(cell);
        table.Objects = new ArrayList<>();
        table.Objects.add(cell);
    }


    /**
     * Turns a table whose Objects are row blocks into a grid of TableCells. Heights come from each
     * row cell, widths from the first row's cells, an optional header row is prepended, and then
     * every column cell of every row becomes a TableCell; Objects ends as a flat cell list and
     * rows as nested lists.
     */
    private void calcTable(BaseGraphic graphic) throws IOException {
        Table table = (Table) graphic;

        ArrayList<BaseGraphic> rows = table.Objects;

        if (rows == null || rows.size() == 0) {
            calcEmptyTable(table);
            return;
        }

        for (BaseGraphic row : rows) {
            // Reverse lookup by value in shapeHash; a row no longer present there is skipped, so
            // it adds no height.
            String keyRow = (String) getKeyByValue(shapeHash, row);
            if (null == keyRow)
                continue;
            DrawioCell tableRowCell = cellHash.get(keyRow);

            DrawioGeometry tableRowGeometry = tableRowCell.getGeometry();
            DrawioRectangle rect = tableRowGeometry.getRectangle();

            // The geometry's rectangle, when present, takes precedence over its plain width and
            // height.
            double height = rect == null ? tableRowGeometry.getHeight() : rect.getHeight();
            table.heights.add(height);
        }

        // Column widths are taken only from the first row, which is cast to a graphic block.
        GraphicBlock firstGB = (GraphicBlock) rows.get(0);
        ArrayList<BaseGraphic> columns = firstGB.Objects;
        for (BaseGraphic column : columns) {
            String keyColumn = (String) getKeyByValue(shapeHash, column);
            if (null == keyColumn)
                continue;

            DrawioCell tableColumnCell = cellHash.get(keyColumn);

            DrawioGeometry tableColumnGeometry = tableColumnCell.getGeometry();
            DrawioRectangle rect = tableColumnGeometry.getRectangle();

            double width = rect == null ? tableColumnGeometry.getWidth() : rect.getWidth();
            table.widths.add(width);
        }

        // The row blocks are copied out before Objects is cleared and refilled with cells below.
        ArrayList<?> gbs = (ArrayList<?>) table.Objects.clone();
        table.Objects.clear();

        String keyTable = (String) getKeyByValue(shapeHash, table);
        DrawioCell drawioCellTable = cellHash.get(keyTable);

        // строка заголовка таблицы
        double startSize = asDouble(drawioCellTable.getStyle("startSize"));
        if (startSize > 0) {
            table.heights.add(0, startSize / PT_TO_MM);
            int columnsCount = table.widths.size();

            table.row = new ArrayList<>();

            for (int i = 0; i < columnsCount; i++) {
                // The table cell's type is switched to TABLECELL so readRectangle creates a
                // TableCell and reads its paragraph; the changed type stays on the cell.
                drawioCellTable.setType(FigureType.TABLECELL);
                TableCell tableCell = (TableCell) readRectangle(drawioCellTable);

                tableCell.SideX = table.widths.get(i);
                tableCell.SideY = table.heights.get(0);

                // заголовок занимает все столбцы
                if (i == 0)
                    tableCell.colSpan = columnsCount;

                table.Objects.add(tableCell);
                table.row.add(tableCell);
            }
            table.rows.add(table.row);
        }

        // Each saved row block becomes one row list of TableCells, rebuilt from the cells of its
        // columns.
        for (Object gb : gbs) {
            table.row = new ArrayList<>();
            assert gb instanceof GraphicBlock;
            GraphicBlock rowObj = (GraphicBlock) gb;

            for (BaseGraphic columnObj : rowObj.Objects) {
                String keyColumn = (String) getKeyByValue(shapeHash, columnObj);
                if (null == keyColumn)
                    continue;

                DrawioCell tableColumnCell = cellHash.get(keyColumn);
                tableColumnCell.setType(FigureType.TABLECELL);

                DrawioGeometry tableColumnGeometry = tableColumnCell.getGeometry();
                DrawioRectangle rect = tableColumnGeometry.getRectangle();

                TableCell tableCell = (TableCell) readRectangle(tableColumnCell);

                tableCell.SideX = rect == null ? tableColumnGeometry.getWidth() : rect.getWidth();
                tableCell.SideY = rect == null ? tableColumnGeometry.getHeight() : rect.getHeight();
                // Missing rowspan and colspan styles count as 1.
                tableCell.rowSpan = asInteger(tableColumnCell.getStyleOrDefault("rowspan", "1"));
                tableCell.colSpan = asInteger(tableColumnCell.getStyleOrDefault("colspan", "1"));

                // A column that was converted as a container marks its cell with cellType 1.
                if (columnObj instanceof Container) {
                    tableCell.cellType = 1;
                }

                table.Objects.add(tableCell);
                table.row.add(tableCell);
            }
            table.rows.add(table.row);
        }
        // The working row field is cleared once every row has been added to rows.
        table.row = null;
    }

    /**
     * Follows the parent chain while the value is "inherit" and returns the first other value. If
     * a parent is not in cellHash the literal "inherit" is returned; while shapes are still being
     * created, cellHash holds only cells handled earlier in the list.
     */
    private String inheritStyle(DrawioCell cell, String styleName) {
        String value = cell.getStyle(styleName);
        if (Objects.equals(value, "inherit")) {
            String parentId = cell.getParentId();
            DrawioCell parentCell = cellHash.get(parentId);
            if (parentCell != null)
                value = inheritStyle(parentCell, styleName);
        }
        return value;
    }

    /**
     * Linear scan that returns the first key in insertion order whose value equals obj, or null;
     * calcTable calls it once per row and cell, so large tables cost time quadratic in the number
     * of shapes.
     */
    private Object getKeyByValue(Map<?, ?> map, Object obj) {
        Optional<?> key = map.entrySet().stream()
                .filter(entry -> obj.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst();
        return key.orElse(null);
    }

    // === Графический блок ===

    private void calcGB(BaseGraphic graphic, double angle) {
        if (graphic.shapeType() != 202)
            return;

        GraphicBlock block = (GraphicBlock) graphic;
        double tmp = angle;
        for (BaseGraphic bg : block.Objects) {
            if (bg instanceof Polyline)
                continue;
            // Only non-block children are moved here; nested blocks keep their origin and handle
            // their own children in the recursive call.
            if (!SchemeUtils.isEqual(angle, 0) && !(bg instanceof GraphicBlock)) {
                BaseGraphic.RealPoint centerRotation = new BaseGraphic.RealPoint(block.OrgX, block.OrgY);
                BaseGraphic.RealPoint pointRotation = new BaseGraphic.RealPoint(bg.OrgX, bg.OrgY);
                double angleDegrees = 360 - angle;
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(pointRotation, centerRotation, angleDegrees);
                bg.OrgX = p.X;
                bg.OrgY = p.Y;
            }

            // The child's own TransProps is read without a null check, so every child reached here
            // must have one.
            if (block.TransProps != null) {
                TransformProps transform = bg.TransProps;
                if (!SchemeUtils.isEqual(transform.Angle, 0) || angle != 0) {
                    double tmpAngle = bg.TransProps.Angle;
                    bg.TransProps.Angle = SchemeEngine.NormAngle(transform.Angle - angle);
                    // For a nested block the recursion uses that block's original angle, so its
                    // children are counter-rotated relative to it rather than to the outer block.
                    angle = bg instanceof GraphicBlock ? tmpAngle : angle;
                }
            }
            calcGB(bg, angle);
            // Restores the outer angle so the next sibling is not affected by the previous child.
            angle = tmp;
        }
        block.calcOrgAndAjust(Integer.MAX_VALUE, true);
    }

    // === REF::Точки привязки ===
    private void setDefaultGluePoints(Polyline polyline) {
        int len = polyline.Points.length;
        double[] points = polyline.Points;
        polyline.addGluePointToVertex(points[0], points[1], 0);

        int glueType = points.length / 2 - 1;
        polyline.addGluePointToVertex(points[len - 2], points[len - 1], glueType);
    }

    /**
     * Only polylines and splines are handled, not polygons. The entry point is on the target shape
     * and the exit point on the source, and each is used only when both its X and Y styles are
     * present.
     */
    private void setGluePoints(DrawioCell cell) throws Exception {
        if (!isPolylineOrSpline(cell)) return;

        Polyline polyline = (Polyline) shapeHash.get(cell.getId());

        String entryXStr = cell.getStyle("entryX");
        String entryYStr = cell.getStyle("entryY");
        String exitXStr = cell.getStyle("exitX");
        String exitYStr = cell.getStyle("exitY");

        boolean hasEntry = entryXStr != null && entryYStr != null;
        boolean hasExit = exitXStr != null && exitYStr != null;

        if (hasEntry) {
            double entryX = asDouble(entryXStr);
            double entryY = asDouble(entryYStr);
            String id = cell.getTargetId();
            processConnectPoints(polyline, id, entryX, entryY, false);
        }

        if (hasExit) {
            double exitX = asDouble(exitXStr);
            double exitY = asDouble(exitYStr);
            String id = cell.getSourceId();
            processConnectPoints(polyline, id, exitX, exitY, true);
        }
    }

    /**
     * Pins one end of a line to a relative position on a rectangle-like target and adds a matching
     * glue point to that target; any other kind of shape is ignored. For a target centred at
     * (100,50) sized 40 by 20, relX 1 and relY 0.5 give the point (120,50).
     */
    private void processConnectPoints(Polyline polyline,
                                      String shapeId,
                                      double relX, double relY, boolean isExit) throws Exception {

        BaseGraphic shape = shapeHash.get(shapeId);
        if (!(shape instanceof Rectangle))
            return;

        Rectangle rect = (Rectangle) shape;

        // Top-left corner of the rectangle's unrotated box, from its centre origin and sides.
        double x = shape.OrgX - rect.SideX / 2;
        double y = shape.OrgY - rect.SideY / 2;

        java.awt.geom.AffineTransform tm = SchemeEngine.GenTransform(rect);
        // Inverted in place for mapping back into the target's local frame; a non-invertible
        // transform throws out of the import.
        tm.invert();

        double absX = x + relX * rect.SideX;
        double absY = y + relY * rect.SideY;

        AffineTransform transform = SchemeEngine.GenTransform(polyline);
        double[] points = SchemeEngine.MulPointsTM(transform, polyline.Points);

        // The exit point belongs to the first vertex (source end) and the entry point to the last
        // one.
        int index = isExit ? 0 : points.length - 2;
        points[index] = absX;
        points[index + 1] = absY;

        // The line's glue points are rebuilt from its vertices so they stay at index 0 and at the
        // last index.
        polyline.GluePoints.clear();
        setDefaultGluePoints(polyline);

        // The absolute point is mapped into the target's local coordinates before being stored as
        // the target's glue point.
        double[] localPt = SchemeEngine.MulPointsTM(tm, new double[]{absX, absY});
        rect.addGluePoint(localPt[0], localPt[1]);
    }

    /**
     * Links a line to a shape: first by matching existing glue points exactly, otherwise by
     * hooking the nearer end of the line into a dynamic glue point on the target when either end
     * lies in the target's widened box. from is cast to Polyline, so only lines may be passed as
     * from.
     */
    private void connectShapes(BaseGraphic from, BaseGraphic to) {
        if (from == null || to == null) return;

        AffineTransform tm;
        double[] pt = new double[2];
        double[] pt1 = new double[2];
        double[] pt2 = new double[2];

        Polyline polyline = (Polyline) from;
        List<BaseGraphic.GluePoint> fromGlues = from.GluePoints;
        List<BaseGraphic.GluePoint> toGlues = to.GluePoints;

        // Если обе фигуры имеют точки привязки, проверяем, нужно ли их 'стыковать'
        if (fromGlues != null && toGlues != null) {
            int fromCount = fromGlues.size();
            int toCount = toGlues.size();
            for (int i = 0; i < fromCount; i++)
                for (int j = 0; j < toCount; j++)
                    if (glueShapes(from, to))
                        return;
        }

        // The target's local origin (0,0), mapped into scheme coordinates, is the reference for
        // choosing the nearer line end.
        pt[0] = 0;
        pt[1] = 0;
        pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), pt);
        int verticesCount = polyline.GluePoints == null ? 0 : polyline.GluePoints.size();
        assert verticesCount > 1;
        // The first and last glue points are the line's ends, as set by setDefaultGluePoints.
        BaseGraphic.GluePoint linePoint1 = polyline.GluePoints.get(0);

        pt1[0] = linePoint1.ptX;
        pt1[1] = linePoint1.ptY;
        pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt1);

        BaseGraphic.GluePoint linePoint2 = polyline.GluePoints.get(verticesCount - 1);
        pt2[0] = linePoint2.ptX;
        pt2[1] = linePoint2.ptY;
        pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt2);

        // The target's bounding box is widened by RECT_TOLERANCE of its larger side so ends
        // stopping just short of the shape still count.
        BaseGraphic.RealRect rect = to.getMinMaxRect();
        double rectSize = Math.abs(rect.Right - rect.Left);
        double rectSize2 = Math.abs(rect.Bottom - rect.Top);
        if (rectSize < rectSize2)
            rectSize = rectSize2;

        rect.Left -= rectSize * RECT_TOLERANCE;
        rect.Right += rectSize * RECT_TOLERANCE;
        rect.Top -= rectSize * RECT_TOLERANCE;
        rect.Bottom += rectSize * RECT_TOLERANCE;

        if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt1[0], pt1[1])
                || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt2[0], pt2[1])) {

            // The first end is used only when it is strictly nearer the target origin; on a tie
            // the last end is kept.
            if (SchemeUtils.distance(pt[0], pt[1], pt1[0], pt1[1]) <
                    SchemeUtils.distance(pt[0], pt[1], pt2[0], pt2[1])) {
                pt2 = pt1;
                linePoint2 = linePoint1;
            }

            try {
                tm = SchemeEngine.GenTransform(to);
                tm.invert();
                pt2 = SchemeEngine.MulPointsTM(tm, pt2);
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
            }

            // An existing join id on the target's dynamic point is reused, so several lines hooked
            // into one shape share a single id; both sides get flags 4.
            to.addDynamicGluePoint();
            double linkId = to.DynamicGluePoint.joinId != 0 ?
                    to.DynamicGluePoint.joinId : Core.generateId();
            to.DynamicGluePoint.flags = 4;
            to.DynamicGluePoint.joinId = linkId;
            linePoint2.flags = 4;
            linePoint2.joinId = linkId;
        }
    }

    /**
     * Scans every glue point pair of the two shapes in scheme coordinates and links the first pair
     * closer than GLUE_TOLERANCE. Points (10,10) and (10.3,10.4) are exactly 0.5 apart and so are
     * not linked. The join id comes from the first point if set, else the second, else a new one.
     */
    private boolean glueShapes(BaseGraphic from, BaseGraphic to) {
        if (from == null || from.GluePoints == null || from.GluePoints.isEmpty() ||
                to == null || to.GluePoints == null || to.GluePoints.isEmpty()) {
            return false;
        }

        double[] p1 = new double[2];
        double[] p2 = new double[2];

        for (int i = 0; i < from.GluePoints.size(); i++) {
            BaseGraphic.GluePoint gp1 = from.GluePoints.get(i);
            if (gp1 == null)
                continue;

            p1[0] = gp1.ptX;
            p1[1] = gp1.ptY;
            p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(from), p1);

            for (int j = 0; j < to.GluePoints.size(); j++) {
                BaseGraphic.GluePoint gp2 = to.GluePoints.get(j);
                if (gp2 == null)
                    continue;
                p2[0] = gp2.ptX;
                p2[1] = gp2.ptY;
                p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), p2);

                double distance = SchemeUtils.distance(p1[0], p1[1], p2[0], p2[1]);
                if (distance < GLUE_TOLERANCE) {
                    double linkId = gp1.joinId != 0 ? gp1.joinId :
                            (gp2.joinId != 0 ? gp2.joinId : Core.generateId());
                    gp1.flags = 4;
                    gp1.joinId = linkId;
                    gp2.flags = 4;
                    gp2.joinId = linkId;
                    return true;
                }
            }
        }
        return false;
    }

    // === REF::determine figure ===

    private boolean instanceTable(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.TABLE;
    }

    private boolean instanceContainer(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.CONTAINER;
    }

    private boolean instanceGraphicBlock(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.GRAPHICBLOCK;
    }

    /**
     * Excludes polygons, so polygons never get entry and exit glue handling, while
     * instancePolyline below routes them through readPolyline.
     */
    private boolean isPolylineOrSpline(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.POLYLINE || type == FigureType.SPLINE;
    }


    private boolean instancePolyline(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.POLYLINE || type == FigureType.SPLINE || type == FigureType.POLYGON;
    }

    /**
     * TABLECELL is not listed here; that type is only set by calcTable before it calls
     * readRectangle.
     */
    private boolean instanceRectangle(DrawioCell cell) {
        FigureType type = cell.getType();
        return type == FigureType.RECTANGLE || type == FigureType.ELLIPSE || type == FigureType.IMAGE || type == FigureType.PARAGRAPH
                || type == FigureType.ATTRIBUTEDEF;
    }

    /**
     * Chooses the block class from the cell type, falling back to a plain GraphicBlock for every
     * other type.
     */
    private GraphicBlock typeofGB(DrawioCell cell) {
        switch (cell.getType()) {
            case CONTAINER:
                return new Container();
            case DIMENSION:
                return new Dimension();
            case TABLE:
                return new Table();
            default:
                return new GraphicBlock();
        }
    }

    /**
     * Chooses the rectangle subclass; TABLECELL is reached only through calcTable's type switch.
     */
    private Rectangle typeofRectangle(DrawioCell cell) {
        switch (cell.getType()) {
            case ELLIPSE:
                return new Ellipse();
            case IMAGE:
                return new PhxImage();
            case PARAGRAPH:
                return new Paragraph();
            case ATTRIBUTEDEF:
                return new AttributeDef();
            case TABLECELL:
                return new TableCell();
            default:
                return new Rectangle();
        }
    }

    /**
     * REGION is reached through the shape and stencil readers, which set the cell type from each
     * path's type.
     */
    private Polyline typeofPolyline(DrawioCell cell) {
        switch (cell.getType()) {
            case POLYGON:
                return new Polygon();
            case SPLINE:
                return new Spline();
            case REGION:
                return new Region();
            default:
                return new Polyline();
        }
    }

    /**
     * Builds a rectangle-like shape from the cell's style and geometry. Transparency comes from
     * opacity, so 40 gives (100-40)*255/100 = 153. Colours follow the inherit chain, and unset
     * brush and pen patterns are resolved afterwards.
     */
    private BaseShape readRectangle(DrawioCell cell) throws IOException {
        Rectangle rect = typeofRectangle(cell);
        rect.ID = Core.generateId();

        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));
        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        rect.BrushPattern = asBrushPattern(cell.getStyle("gradientDirection"));
        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        rect.bColor = asColor(inheritStyle(cell, "fillColor"));
        rect.pColor = asColor(inheritStyle(cell, "strokeColor"));
        rect.BkColor = asColor(inheritStyle(cell, "gradientColor"));
        rect.LayerID = getLayerId(cell);

        // Only a rounded value of exactly 1 applies a corner size, which getArcSize derives from
        // the geometry.
        boolean isRounded = asInteger(cell.getStyleOrDefault("rounded", "0")) == 1;
        if (isRounded)
            rect.setAngleRoundSize(getArcSize(cell));

        readRectBrushPatterns(rect, cell);
        readRectPenPattern(rect, cell);

        double rotation = asDouble((cell.getStyle("rotation")));

        rect.TransProps = new TransformProps();
        rect.TransProps.Angle = SchemeEngine.NormAngle(rotation);

        DrawioGeometry geom = cell.getGeometry();
        // The origin is the box centre; x 10 and width 40 give OrgX 30. Without geometry the
        // position and size keep their defaults.
        if (geom != null) {
            rect.SideX = geom.getWidth();
            rect.SideY = geom.getHeight();
            rect.OrgX = geom.getOriginX() + geom.getWidth() / 2;
            rect.OrgY = geom.getOriginY() + geom.getHeight() / 2;
        }

        FigureType type = cell.getType();
        if (type == FigureType.IMAGE) {
            readImage((PhxImage) rect, cell);
        }
        if (type == FigureType.PARAGRAPH || type == FigureType.TABLECELL) {
            // Patterns are reset so readParagraph decides them from its own defaults, including
            // the TableCell fill rules.
            rect.BrushPattern = -1;
            rect.PenPattern = -1;
            readParagraph((Paragraph) rect, cell);
        }
        return rect;
    }

    /**
     * Applies only when no dash pattern was set: a missing stroke colour gives pen 0 and "none"
     * gives 5, while an explicit colour leaves -1.
     */
    private void readRectPenPattern(Rectangle rect, DrawioCell cell) {
        String strokeColor = cell.getStyleOrDefault("strokeColor", "default");
        if (rect.PenPattern == -1) {
            if (strokeColor.equals("default"))
                rect.PenPattern = 0;
            else if (strokeColor.equals("none"))
                rect.PenPattern = 5;
        }
    }

    /**
     * Applies only when no gradient set the brush: a missing fill colour gives 0 and "none" gives
     * 1, while an explicit colour leaves -1.
     */
    private void readRectBrushPatterns(Rectangle rect, DrawioCell cell) {
        String fillColor = cell.getStyleOrDefault("fillColor", "default");
        if (rect.BrushPattern == -1) {
            if (fillColor.equals("default"))
                rect.BrushPattern = 0;
            else if (fillColor.equals("none"))
                rect.BrushPattern = 1;

        }
    }

    /**
     * For container bodies the key is swimlaneFillColor, and a missing value counts as "none", so
     * the body gets brush 1 unless a fill is given.
     */
    private void readCntrBrushPatterns(Rectangle rect, DrawioCell cell) {
        String fillColor = cell.getStyleOrDefault("swimlaneFillColor", "none");
        if (rect.BrushPattern == -1) {
            if (fillColor.equals("none"))
                rect.BrushPattern = 1;
            else if (fillColor.equals("default"))
                rect.BrushPattern = 0;
        }
    }

    /**
     * Turns a text cell under a line into a label: it is placed along the line's points, shifted
     * by the line's origin and moved to its layer, then added to the block that wraps the line.
     * The block is created on the first label with the line as its first object.
     */
    private void readAttributeText(BaseGraphic parentShape, BaseGraphic shape, DrawioCell cell) {
        if (!(parentShape instanceof Polyline))
            return;
        Polyline polyline = (Polyline) parentShape;

        RealPoint[] points = convertToRealPoints(polyline.Points);

        adjustPositionForLabel(shape, points, cell.getGeometry());

        Paragraph par = (Paragraph) shape;
        // Paragraph cells already read their text in readRectangle; attribute definitions read it
        // here.
        if (cell.getType() == FigureType.ATTRIBUTEDEF) {
            readParagraph(par, cell);
        }
        // The position found from the line's Points is shifted by the line's origin.
        par.OrgX += parentShape.OrgX;
        par.OrgY += parentShape.OrgY;
        par.LayerID = parentShape.LayerID;

        GraphicBlock block = replacementMap.get(polyline);
        if (block == null) {
            block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            block.SourceID = Core.generateId();
            block.LayerID = parentShape.LayerID;
            block.OrgX = parentShape.OrgX;
            block.OrgY = parentShape.OrgY;
            block.TransProps = new TransformProps();
            block.Objects = new ArrayList<>();
            block.Objects.add(polyline);
            replacementMap.put(polyline, block);
        }
        block.Objects.add(par);
        // Removing the cell keeps the third pass from adding the label a second time as a separate
        // shape.
        shapeHash.remove(cell.getId());
    }

    /**
     * Builds a graphic block of polylines from the cell's drawn shape: each path with a known type
     * becomes a polyline styled from the cell, then overridden by the canvas state. The cell's
     * type is changed per path and finally set to GRAPHICBLOCK, so later passes see it as a block.
     */
    private BaseGraphic readShape(DrawioCell cell) {
        DrawioShapeParser parser = new DrawioShapeParser(cell);
        DrawioCanvas canvas = parser.getCanvas();
        if (null == canvas)
            return null;

        List<Polyline> polylines = new ArrayList<>();

        for (DrawioPath path : canvas.getPaths()) {
            FigureType type = path.getType();
            if (type == FigureType.UNDEFINED) {
                continue;
            }
            cell.setType(type);
            Polyline polyline = readPolyline(cell, true);
            assert polyline != null;

            DrawioCanvas.DrawioCanvasState state = path.getState();
            DoubleList doubles = path.getValue();
            readState(state, polyline, false);
            polyline.Points = doubles.toArray();
            // Coordinates are divided by PT_TO_MM, so (39.37, 78.74) becomes about (10, 20); with
            // the REDRAW_PATH method the cell origin is then added.
            for (int i = 0; i < polyline.Points.length; i += 2) {
                polyline.Points[i] /= PT_TO_MM;
                polyline.Points[i + 1] /= PT_TO_MM;
                if (parser.getMethod() == DrawioShapeParser.ShapeMethods.REDRAW_PATH) {
                    DrawioGeometry geometry = cell.getGeometry();
                    polyline.Points[i] += geometry.getOriginX();
                    polyline.Points[i + 1] += geometry.getOriginY();
                }
            }

            // Sub-path point counts are kept for polygons and regions so their separate rings stay
            // apart.
            IntegerList pathCounts = path.getPointCount();
            if (type == FigureType.POLYGON)
                ((Polygon) polyline).Counts = pathCounts.toArray();
            else if (type == FigureType.REGION)
                ((Region) polyline).Counts = pathCounts.toArray();
            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
            polylines.add(polyline);
        }

        // используем класс GraphicBlock для хранения нескольких polyline
        cell.setType(FigureType.GRAPHICBLOCK);
        // The block gets its position and rotation from the cell; with no paths it is returned
        // empty and keeps the layer it resolved itself.
        GraphicBlock block = readGraphicBlock(cell);
        block.Objects.addAll(polylines);
        if (!polylines.isEmpty()) {
            Polyline polyline = polylines.get(0);
            block.LayerID = polyline.LayerID;
        }
        return block;
    }

    /**
     * Works like readShape but takes paths from a stencil; points are used as they are, with no
     * scaling or origin shift, and readState leaves stroke widths undivided.
     */
    private BaseGraphic readStencil(DrawioCell cell) throws Exception {
        DrawioStencilParser parser = DrawioStencilParser.getInstance();
        DrawioStencil stencil = parser.getStencil(cell);
        if (null == stencil)
            return null;

        DrawioCanvas canvas = stencil.getCanvas();

        List<Polyline> polylines = new ArrayList<>();

        for (DrawioPath path : canvas.getPaths()) {
            FigureType type = path.getType();
            if (type == FigureType.UNDEFINED) {
                continue;
            }
            cell.setType(type);
            Polyline polyline = readPolyline(cell, true);
            assert polyline != null;

            DrawioCanvas.DrawioCanvasState state = path.getState();
            DoubleList doubles = path.getValue();
            readState(state, polyline, true);
            polyline.Points = doubles.toArray();

            IntegerList pathCounts = path.getPointCount();
            if (type == FigureType.POLYGON)
                ((Polygon) polyline).Counts = pathCounts.toArray();
            else if (type == FigureType.REGION)
                ((Region) polyline).Counts = pathCounts.toArray();
            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
            polylines.add(polyline);
        }

        // используем класс GraphicBlock для хранения нескольких polyline
        cell.setType(FigureType.GRAPHICBLOCK);
        GraphicBlock block = readGraphicBlock(cell);
        block.Objects.addAll(polylines);
        if (!polylines.isEmpty()) {
            Polyline polyline = polylines.get(0);
            block.LayerID = polyline.LayerID;
        }
        return block;
    }

    /**
     * Overrides a polyline's cell style with the canvas state. A stroke width of 1 keeps the width
     * from the cell; any other width is used as is for stencils or divided by PT_TO_MM, so 2
     * becomes about 0.508. A gradient sets fill from its second colour and background from its
     * first.
     */
    private void readState(DrawioCanvas.DrawioCanvasState state, Polyline polyline, boolean isStencil) {
        double con = isStencil ? 1D : PT_TO_MM;
        polyline.lWidth = state.strokeWidth == 1 ? polyline.lWidth : state.strokeWidth / con;
        polyline.bColor = state.fillColor == null ? polyline.bColor : state.fillColor;
        polyline.pColor = state.strokeColor == null ? polyline.pColor : state.strokeColor;

        if (state.gradientPaint instanceof GradientPaint) {
            GradientPaint gradient = (GradientPaint) state.gradientPaint;
            polyline.bColor = gradient.getColor2();
            polyline.BkColor = gradient.getColor1();
            polyline.BrushPattern = getGradientDirectionNum(gradient);
        }
        // A "none" fill hides the fill (brush 1) and a "none" stroke the outline (pen 5). This runs
        // last, so it overrides any gradient brush set above.
        if (state.fillColorValue != null && state.fillColorValue.equals("none"))
            polyline.BrushPattern = 1;
        if (state.strokeColorValue != null && state.strokeColorValue.equals("none"))
            polyline.PenPattern = 5;
    }

    /**
     * Codes the gradient by its end points: left to right 10001, right to left 10002, bottom to
     * top 10003, top to bottom 10004, matching the east, west, south and north codes in
     * asBrushPattern. Diagonal or coinciding points give 0.
     */
    private int getGradientDirectionNum(GradientPaint gradient) {
        Point2D point1 = gradient.getPoint1();
        Point2D point2 = gradient.getPoint2();

        boolean equalX = SchemeUtils.isEqual(point1.getX(), point2.getX());
        boolean equalY = SchemeUtils.isEqual(point1.getY(), point2.getY());

        if (point1.getX() < point2.getX() && equalY)
            return 10001;
        else if (point1.getX() > point2.getX() && equalY)
            return 10002;
        else if (point1.getY() > point2.getY() && equalX)
            return 10003;
        else if (point1.getY() < point2.getY() && equalX)
            return 10004;
        else
            return 0;
    }

    /**
     * Creates the shape's embedded text with the shape as its parent before reading, since
     * readParagraph and readLabelPosition both look at the parent.
     */
    private void readEmbeddedText(BaseGraphic shape, DrawioCell cell) {
        shape.EmbeddedText = new EmbeddedText();
        shape.EmbeddedText.ParentGB = shape;
        readParagraph(shape.EmbeddedText, cell);
        readLabelPosition(shape.EmbeddedText, cell);
        if (shape instanceof Polyline) {
            // update label position
            Polyline polyline = (Polyline) shape;
            // For lines, the label is moved along the line's points, replacing the offset
            // readLabelPosition may have set.
            RealPoint[] points = convertToRealPoints(polyline.Points);
            adjustPositionForLabel(shape.EmbeddedText, points, cell.getGeometry());
        }
    }

    /**
     * Pairs consecutive values into points; an odd trailing value is ignored.
     */
    private RealPoint[] convertToRealPoints(double[] pts) {
        int len = pts.length / 2;
        RealPoint[] rps = new RealPoint[len];
        for (int i = 0; i < len; i++) {
            RealPoint rp = new RealPoint();
            rp.X = pts[i * 2];
            rp.Y = pts[i * 2 + 1];
            rps[i] = rp;
        }
        return rps;
    }

    /**
     * Geometry x in [-1, 1] maps to a fraction of path length, so -1 is the start, 0 the midpoint
     * and 1 the end. Geometry y offsets the label across the segment it lands on, using the
     * segment angle in radians. The offset point is added only at the exact ends.
     */
    private void adjustPositionForLabel(BaseGraphic target, RealPoint[] points, DrawioGeometry geom) {
        double x = geom.getRealX();
        double labelPos = x * 0.5 + 0.5;

        Pair<RealPoint, Segment> position = getLabelPosition(points, labelPos);

        RealPoint midPoint = position.getLeft();
        Segment segment = position.getRight();
        double angle = SchemeUtils.calculateAngle(segment.p1.X, segment.p1.Y, segment.p2.X, segment.p2.Y);

        double y = geom.getRealY();
        // For a segment at angle 0 and y = 5, dx is 0 and dy is 5, so the label moves up by 5.
        double dx = y * Math.sin(angle);
        double dy = y * Math.cos(angle);

        target.OrgX = midPoint.X + dx;
        target.OrgY = midPoint.Y - dy;

        DrawioPoint offsetPoint = geom.getOffsetPoint();
        if (Math.abs(x) == 1 && offsetPoint != null) {
            target.OrgX += offsetPoint.getX();
            target.OrgY += offsetPoint.getY();
        }
    }

    /**
     * Moves embedded text by half the parent's bounding box for left, right, top or bottom label
     * positions; a centred label not on a positioned line is marked to be inscribed when it is
     * unrotated. Image parents default to a bottom label.
     */
    private void readLabelPosition(EmbeddedText em, DrawioCell cell) {
        DrawioGeometry geometry = cell.getGeometry();

        String labelPosition = cell.getStyleOrDefault("labelPosition", "center");
        String defaultVerticalLabelPosition = em.ParentGB instanceof Image ? "bottom" : "middle";
        String verticalLabelPosition = cell.getStyleOrDefault("verticalLabelPosition", defaultVerticalLabelPosition);

        // Holds only for line parents whose geometry origin has both coordinates non-zero.
        boolean condition1 = geometry.getOriginX() != 0 &&
                geometry.getOriginY() != 0 &&
                em.ParentGB instanceof Polyline;

        boolean condition2 = !labelPosition.equals("center") || !verticalLabelPosition.equals("middle");

        if (condition1 || condition2) {
            BaseGraphic gp = em.ParentGB;

            BaseGraphic.RealRect rect = gp.getMinMaxRect();

            double width = Math.abs(rect.Right - rect.Left);
            double height = Math.abs(rect.Bottom - rect.Top);

            switch (labelPosition) {
                case "right":
                    // A right label on a parent 40 wide moves 20 to the right.
                    em.OrgX += width / 2.;
                    break;
                case "left":
                    em.OrgX -= width / 2.;
                    break;
            }

            switch (verticalLabelPosition) {
                case "top":
                    em.OrgY -= height / 2.;
                    break;
                case "bottom":
                    em.OrgY += height / 2.;
                    break;
            }
        } else if (em.TransProps == null || em.TransProps.Angle == 0) {
            em.Inscribe = true;
        }
    }

    /**
     * Fills a paragraph from the cell's text styles. Margins and font height are divided by
     * PT_TO_MM, so the default size 12 gives about 3.05. Spacing is added only after alignment is
     * known. Stroke defaults to hidden (pen 5), and fill defaults to "default" for table cells and
     * "none" otherwise.
     */
    private void readParagraph(Paragraph paragraph, DrawioCell cell) {
        paragraph.Lines = new Paragraph.Lines();
        paragraph.AutoSize = false;
        paragraph.ShowBackground = true;
        paragraph.Lines.FontName = "Helvetica";

        paragraph.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        paragraph.BrushPattern = asBrushPattern(cell.getStyle("gradientDirection"));

        paragraph.TopMargin = asDouble(cell.getStyle("spacingTop")) / PT_TO_MM;
        paragraph.BottomMargin = asDouble(cell.getStyle("spacingBottom")) / PT_TO_MM;
        paragraph.RightMargin = asDouble(cell.getStyle("spacingRight")) / PT_TO_MM;
        paragraph.LeftMargin = asDouble(cell.getStyle("spacingLeft")) / PT_TO_MM;

        boolean isAttrOrTableCell = paragraph instanceof Attribute || paragraph instanceof TableCell;
        // "middle" is not a case of asAlign and falls to its default 2, the same value as
        // "center".
        String align = isAttrOrTableCell ? "middle" : "left";
        String vertAlign = isAttrOrTableCell ? "middle" : "top";
        paragraph.Align = asAlign(cell.getStyleOrDefault("align", align));
        paragraph.VertAlign = asVertAlign(cell.getStyleOrDefault("verticalAlign", vertAlign));

        paragraph.lfHeight = asDouble(cell.getStyleOrDefault("fontSize", "12")) / PT_TO_MM;

        initSpacing(paragraph, cell);
        initHorizontal(paragraph, cell);

        String strokeColor = cell.getStyleOrDefault("strokeColor", "none");
        if (strokeColor.equals("none")) {
            paragraph.PenPattern = 5;
        }

        String defaultStyle = (paragraph) instanceof TableCell ? "default" : "none";
        String fillColor = cell.getStyleOrDefault("fillColor", defaultStyle);

        // An explicit fill colour leaves the brush unset except on table cells, which then get 0.
        if (paragraph.BrushPattern == -1) {
            if (fillColor.equals("none"))
                paragraph.BrushPattern = 1;
            else if (fillColor.equals("default"))
                paragraph.BrushPattern = 0;
            else if (paragraph instanceof TableCell)
                paragraph.BrushPattern = 0;
        }

        // Labels on lines get a background colour, white when labelBackgroundColor is missing or
        // "none"; readParagraphLines copies it to parts that have none.
        if (paragraph.ParentGB instanceof Polyline) {
            String bgColor = cell.getStyle("labelBackgroundColor");
            Color color = asColor(bgColor);
            paragraph.fontBgColor = color == null ? Color.WHITE :  color;
        }

        readParagraphLines(paragraph, cell);
    }

    /**
     * Copies each parsed text line and its styled parts; the line's text is the concatenation of
     * part texts and its alignment falls back to the paragraph's when the parsed value is -1.
     * Nothing is added when the cell has no paragraph.
     */
    private void readParagraphLines(Paragraph paragraph, DrawioCell cell) {
        DrawioParagraph par = cell.getParagraph();
        if (par == null)
            return;
        paragraph.LineSpacing = par.getLineSpacing();
        final String SHAPE_SWIMLANE = "swimlane";
        String shapeName = cell.getStyle("shape");
        for (DrawioParagraph.DrawioLine line : par.getLines()) {
            RectTextLine rtl = new RectTextLine();

            StringBuilder curLine = new StringBuilder();
            for (DrawioParagraph.DrawioPart part : line.getParts()) {
                RectTextLine.PartTextLine ptl = new RectTextLine.PartTextLine();

                ptl.text = part.text;
                ptl.ssScript = part.ssScript;

                // Swimlane shapes default to font style 1, every other shape to 0.
                String defFontStyle = shapeName != null && shapeName.equals(SHAPE_SWIMLANE) ? "1" : "0";

                String fontStyle = cell.getStyleOrDefault("fontStyle", defFontStyle);
                // A non-zero fontStyle from the cell overrides the part's own style; every other
                // property below prefers the part's value over the cell's.
                ptl.fontStyle = asByte(fontStyle) != 0 ? asByte(fontStyle) : part.fontStyle;

                String fontName = cell.getStyleOrDefault("fontFamily", "Helvetica");
                ptl.fontName = part.fontName != null ? part.fontName : fontName;
                // A part height of 0 falls back to the paragraph's converted font size.
                ptl.fontHeight = part.fontHeight != 0 ? part.fontHeight : paragraph.lfHeight;

                String fontColor = cell.getStyleOrDefault("fontColor", "#000000");
                ptl.fontColor = part.fontColor != null ? part.fontColor : asColor(fontColor);

                String fontBgColorStyle = cell.getStyle("labelBackgroundColor");
                ptl.fontBgColor = part.fontBgColor != null ? part.fontBgColor : asColor(fontBgColorStyle);

                if (paragraph.ParentGB instanceof Polyline && ptl.fontBgColor == null) {
                    ptl.fontBgColor = paragraph.fontBgColor;
                }

                rtl.Parts.add(ptl);
                curLine.append(ptl.text);
            }

            rtl.Text = curLine.toString();
            DrawioParagraph.DrawioParagraphLine paragraphLine = line.getParagraphLine();
            rtl.paragraphLine = new RectTextLine.ParagraphLine();

            rtl.paragraphLine.lineSpacing = paragraphLine.lineSpacing;
            rtl.paragraphLine.spaceBefore = paragraphLine.spaceBefore;
            rtl.paragraphLine.spaceAfter = paragraphLine.spaceAfter;
            rtl.paragraphLine.firstIndent = paragraphLine.firstIndent;
            rtl.paragraphLine.rightIndent = paragraphLine.rightIndent;

            rtl.paragraphLine.align = paragraphLine.align == -1 ?
                    paragraph.Align : paragraphLine.align;
            paragraph.Lines.add(rtl);
        }
    }

    /**
     * Loads image content from an inline data string or a bundled resource; other prefixes load
     * nothing but still reach clip handling. The early return for a missing or http image also
     * skips initClipPoints.
     */
    private void readImage(PhxImage image, DrawioCell cell) throws IOException {
        String style = cell.getStyle("image");

        if (null == style || style.isEmpty() || style.startsWith("http")) {
            // картинки по внешним ссылкам не загружаются
            return;
        } else if (style.startsWith("data")) {
            processBase64Image(image, style);
        } else if (style.startsWith("img")) {
            processResourceImage(image, style);
        }

        String clipPath = cell.getStyle("clipPath");
        if (null != clipPath)
            crop(image, clipPath);
        image.initClipPoints();
    }

    /**
     * The format is the text between "image/" and the next comma; only formats in the supported
     * list are kept as raw content, and the rest are still decoded through processImageBuffer.
     */
    private void processBase64Image(PhxImage image, String style) throws IOException {
        String fileFormat = getBase64FileFormat(style);
        image.StoreImage = isSupportedImageFormat(fileFormat);
        byte[] decodedBytes = getBinaryData(style);
        if (image.StoreImage) {
            image.Content = decodedBytes;
        }

        processImageBuffer(image, decodedBytes);
    }

    /**
     * Reads a bundled file from the classpath under /resources/drawio/; a missing file throws
     * IOException, and only png files are decoded, others are read and dropped.
     */
    private void processResourceImage(PhxImage image, String style) throws IOException {
        String filePath = "/resources/drawio/" + style;

        try (InputStream is = getClass().getResourceAsStream(filePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + filePath);
            }

            byte[] imageData = is.readAllBytes();

            String fileFormat = getFileFormat(style);
            if (fileFormat.equals("png")) {
                processImageBuffer(image, imageData);
            }
        }
    }

    /**
     * Decodes with ImageIO. Undecodable bytes are stored raw as content; decoded images are
     * converted to ABGR and stored as 24-bit pixels with their size, and are re-encoded as PNG
     * only when no content was stored before. A failed PNG write is logged and reported and leaves
     * Content null.
     */
    private void processImageBuffer(PhxImage image, byte[] imageData) throws IOException {
        BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(imageData));

        if (bmp == null) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                outputStream.write(imageData);
                outputStream.flush();
                image.Content = outputStream.toByteArray();
                image.StoreImage = image.Content.length > 0;
            }
        } else {
            bmp = SchemeUtils.transformImageToABGR(bmp);
            image.Bmp = SchemeUtils.getImagePixels24(bmp);
            image.BmpHeight = bmp.getHeight();
            image.BmpWidth = bmp.getWidth();

            if (image.Bmp != null) {
                image.ImageSize = image.Bmp.length;
            }
            if (image.Content == null) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    ImageIO.write(bmp, "png", outputStream);
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                } catch (IOException ex) {
                    String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error(message, ex);
                    putStateLog(message + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Comparison ignores case, so "PNG" counts as supported.
     */
    private boolean isSupportedImageFormat(String fileFormat) {
        return List.of("bmp", "jpeg", "jpg", "png").contains(fileFormat.toLowerCase());
    }

    // обрезка картинки по значениям clipPath (в процентах)
    private void crop(PhxImage image, String clipPath) {
        // Takes the first four unsigned numbers in clipPath as top, right, bottom and left
        // percentages; "inset(10% 20% 0% 5%)" gives 0.1, 0.2, 0 and 0.05, and missing values stay
        // 0.
        Pattern pattern = Pattern.compile("\\d+\\.?\\d*");
        Matcher matcher = pattern.matcher(clipPath);

        double[] values = new double[4];
        int i = 0;
        while (matcher.find() && i < 4) {
            values[i++] = Double.parseDouble(matcher.group());
        }
        int per100 = 100;
        image.TopCropPercentage = values[0] / per100;
        image.RightCropPercentage = values[1] / per100;
        image.BottomCropPercentage = values[2] / per100;
        image.LeftCropPercentage = values[3] / per100;
    }

    /**
     * Decodes everything after the first comma; with no comma the whole string is decoded, and any
     * decoding failure becomes an unchecked InformException.
     */
    private byte[] getBinaryData(String imageString) {
        int formatStart = imageString.indexOf(",") + 1;
        String base64 = imageString.substring(formatStart);
        try {
            return Base64.getDecoder().decode(base64);
        } catch (Exception e) {
            throw new InformException("Не удалось декодировать Base64: " + e.getMessage());
        }
    }

    private String getBase64FileFormat(String imageString) {
        int formatStart = imageString.indexOf("image/") + "image/".length();
        int formatEnd = imageString.indexOf(",", formatStart);
        return imageString.substring(formatStart, formatEnd);
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the dot is
     * first or last; "img/lib/a.png" gives "png".
     */
    private String getFileFormat(String imageString) {
        int lastDotIndex = imageString.lastIndexOf('.');
        String extension = "";
        if (lastDotIndex > 0 && lastDotIndex < imageString.length() - 1) {
            extension = imageString.substring(lastDotIndex + 1);
        }
        return extension;
    }


    /**
     * Builds the table block with its size and stroke style; its brush is always 1, and the pen
     * falls back like a rectangle's when no dash pattern is set.
     */
    private Table readTable(DrawioCell cell) {
        Table table = (Table) readGraphicBlock(cell);
        assert cell.getGeometry() != null;
        DrawioGeometry geometry = cell.getGeometry();

        table.SideX = geometry.getWidth();
        table.SideY = geometry.getHeight();

        table.LineCap = asInteger(cell.getStyle("rounded"));
        table.TransparentBorder = table.Transparent = asTransparent(cell.getStyle("opacity"));
        table.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        table.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        table.pColor = asColor(inheritStyle(cell, "strokeColor"));
        table.BrushPattern = 1;

        String strokeColor = cell.getStyleOrDefault("strokeColor", "default");
        if (table.PenPattern == -1) {
            if (strokeColor.equals("default"))
                table.PenPattern = 0;
            else if (strokeColor.equals("none"))
                table.PenPattern = 5;
        }

        return table;
    }

    /**
     * Builds a container block whose first object is a body rectangle sized to the cell and filled
     * from swimlaneFillColor; a stackLayout child layout makes it a list, and a paragraph adds a
     * heading block.
     */
    private Container readContainer(DrawioCell cell) {
        Container container = (Container) readGraphicBlock(cell);

        Rectangle rect = new Rectangle();

        assert cell.getGeometry() != null;
        DrawioGeometry geometry = cell.getGeometry();


        rect.SideX = geometry.getWidth();
        rect.SideY = geometry.getHeight();

        rect.setEngine(engine);
        rect.ID = Core.generateId();
        rect.LayerID = container.LayerID;

        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));

        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));

        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;

        rect.bColor = asColor(inheritStyle(cell, "swimlaneFillColor"));
        rect.pColor = asColor(inheritStyle(cell, "strokeColor"));

        readCntrBrushPatterns(rect, cell);
        readRectPenPattern(rect, cell);

        container.Objects.add(rect);
        String childLayout = cell.getStyle("childLayout");

        if (childLayout != null && childLayout.equals("stackLayout")) {
            container.AsList = true;
        }

        if (cell.getParagraph() != null)
            readHeadingContainer(container, cell);

        return container;
    }

    /**
     * Builds the container heading: a text block and a rectangle of equal size, grouped in a block
     * that is moved to the header band. The band depth is startSize / PT_TO_MM, so the default 23
     * gives about 5.84.
     */
    private void readHeadingContainer(Container container, DrawioCell cell) {
        container.Headings = new ArrayList<>();
        AttributeDef heading = new AttributeDef();

        readParagraph(heading, cell);

        double startSize = asDouble(cell.getStyleOrDefault("startSize", "23")) / PT_TO_MM;

        DrawioGeometry geometry = cell.getGeometry();
        String horizontal = cell.getStyle("horizontal");

        // A missing horizontal style or the value 1 means a horizontal header; any other value
        // gives a vertical one.
        boolean isHorizontal = (horizontal == null || asInteger(horizontal) == 1);

        // A vertical header runs along the container's height, since its block is turned by 270
        // degrees below.
        heading.SideX = isHorizontal ? geometry.getWidth() : geometry.getHeight();
        heading.SideY = startSize;

        heading.PenPattern = 5;
        heading.BrushPattern = 1;

        heading.ID = Core.generateId();
        heading.LayerID = container.LayerID;

        heading.TransProps = new TransformProps();

        Rectangle rect = new Rectangle();

        rect.ID = Core.generateId();
        rect.LayerID = container.LayerID;

        rect.SideX = heading.SideX;
        rect.SideY = heading.SideY;

        rect.LineCap = asInteger(cell.getStyle("rounded"));
        rect.TransparentBorder = rect.Transparent = asTransparent(cell.getStyle("opacity"));
        rect.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));
        rect.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;
        rect.bColor = asColor(inheritStyle(cell, "fillColor"));
        rect.pColor = asColor(inheritStyle(cell, "strokeColor"));

        readRectBrushPatterns(rect, cell);
        readRectPenPattern(rect, cell);

        GraphicBlock gb = new GraphicBlock();

        gb.ID = Core.generateId();
        gb.SourceID = Core.generateId();
        gb.LayerID = container.LayerID;

        Container.HeadingContainer hc = new Container.HeadingContainer();
        hc.id = gb.ID;

        if (isHorizontal) {
            hc.edge = 3;
            // Moves the header block up from its initial origin by half the container height less
            // half the header depth; a container 200 high with header 5.84 moves it by 97.08.
            gb.OrgY -= geometry.getHeight() / 2. - rect.SideY / 2.;
        } else {
            gb.TransProps = new TransformProps();
            gb.TransProps.Angle = 270.;
            // A vertical header is moved left from its initial origin by the same rule applied to
            // the container's width.
            gb.OrgX += rect.SideY / 2. - geometry.getWidth() / 2.;
        }
        gb.Objects = new ArrayList<>();
        gb.Objects.add(rect);
        gb.Objects.add(heading);

        container.Headings.add(hc);
        container.Objects.add(gb);
    }

    /**
     * Creates the block for the cell type with no children, an angle from the rotation style and
     * its origin at the geometry centre; unlike readRectangle, the geometry must be present.
     */
    private GraphicBlock readGraphicBlock(DrawioCell cell) {
        GraphicBlock gb = typeofGB(cell);
        gb.setEngine(engine);

        gb.ID = Core.generateId();
        gb.SourceID = Core.generateId();
        gb.LayerID = getLayerId(cell);
        gb.Objects = new ArrayList<>();

        double rotation = asDouble(cell.getStyle("rotation"));

        gb.TransProps = new TransformProps();
        gb.TransProps.Angle = SchemeEngine.NormAngle(rotation);

        DrawioGeometry geom = cell.getGeometry();
        gb.OrgX = geom.getOriginX() + geom.getWidth() / 2;
        gb.OrgY = geom.getOriginY() + geom.getHeight() / 2;
        return gb;
    }

    private Polyline readPolyline(DrawioCell cell) {
        return readPolyline(cell, false);
    }

    /**
     * Builds a line-like shape from the cell's style and points. With styleOnly the caller
     * supplies points afterwards, so a missing point list is allowed; otherwise it yields null and
     * origin and extent are computed. Connections and default glue points are set only when points
     * exist.
     */
    private Polyline readPolyline(DrawioCell cell, boolean styleOnly) {
        Polyline polyline = typeofPolyline(cell);
        polyline.ID = Core.generateId();
        polyline.TransProps = new TransformProps();
        polyline.LayerID = getLayerId(cell);

        polyline.bColor = asColor(cell.getStyle("fillColor"));
        polyline.pColor = asColor(cell.getStyle("strokeColor"));

        polyline.LineCap = asInteger(cell.getStyle("rounded"));
        polyline.TransparentBorder = polyline.Transparent = asTransparent(cell.getStyle("opacity"));

        polyline.PenPattern = asPenPattern(cell.getStyle("dashed"), cell.getStyle("dashPattern"));

        polyline.lWidth = asDouble(cell.getStyleOrDefault("strokeWidth", "1")) / PT_TO_MM;

        // A missing fill flag counts as "1", the filled variant in asArrow.
        polyline.StartVisArrowType = asArrow(cell.getStyle("startArrow"), cell.getStyleOrDefault("startFill", "1"));
        polyline.EndVisArrowType = asArrow(cell.getStyle("endArrow"), cell.getStyleOrDefault("endFill", "1"));

        final double POINTS_TO_MM_RATIO = 50;

        boolean isRounded = asInteger(cell.getStyleOrDefault("rounded", "0")) == 1;
        // The corner size is arcSize divided by 50, so the default 20 gives 0.4.
        double cornerRadius = asDouble(cell.getStyleOrDefault("arcSize", "20")) / POINTS_TO_MM_RATIO;

        if (isRounded)
            polyline.setAngleRoundSize(cornerRadius);

        String defaultMarkerSize = String.valueOf(mxConstants.DEFAULT_MARKERSIZE);

        String startSize = cell.getStyleOrDefault(mxConstants.STYLE_STARTSIZE, defaultMarkerSize);
        // Arrow sizes are the marker size converted by PT_TO_MM plus the line width.
        polyline.StartVisArrowSize = asDouble(startSize) / PT_TO_MM + polyline.lWidth;

        String endSize = cell.getStyleOrDefault(mxConstants.STYLE_ENDSIZE, defaultMarkerSize);
        polyline.EndVisArrowSize = asDouble(endSize) / PT_TO_MM + polyline.lWidth;

        boolean isEdgeStyle = cell.getStyle("edgeStyle") != null;
        boolean isEndArrow = cell.getStyle("endArrow") == null;

        // Edges with an edge style but no endArrow style get end arrow code 17, the code asArrow
        // gives filled block and classic arrows.
        if (isEdgeStyle && isEndArrow) {
            polyline.EndVisArrowType = 17;
        }

        String strokeColor = cell.getStyle("strokeColor");
        // Applies only when no dash pattern was set: a missing stroke colour gives pen 0 and
        // "none" gives 5.
        if (polyline.PenPattern == -1) {
            if (strokeColor == null)
                polyline.PenPattern = 0;
            else if (strokeColor.equals("none"))
                polyline.PenPattern = 5;
        }


        String fillColor = cell.getStyle("fillColor");
        // Only a present fill colour with the brush still at -1 is handled; "strokeColor" copies
        // the pen colour into the fill and leaves the brush unchanged.
        if (polyline.BrushPattern == -1 && fillColor != null) {
            switch (fillColor) {
                case "none":
                    polyline.BrushPattern = 1;
                    break;
                case "default":
                    polyline.BrushPattern = 0;
                    break;
                case "strokeColor":
                    polyline.bColor = polyline.pColor;
                    break;
            }
        }

        addPoints(polyline, cell);
        if (!styleOnly) {
            if (polyline.Points == null)
                return null;
            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
        }
        if (polyline.Points != null) {
            if (polyline instanceof Spline) {
                readSpline(polyline);
            }
            initConnection(polyline, cell);
        }
        return polyline;
    }

    /**
     * Replaces the points with spline control points: two points become four through
     * add2SplPoints, more points go through addSplPoints.
     */
    private void readSpline(Polyline polyline) {
        int pointCount = polyline.Points.length / 2;
        RealPoints newPoints = new RealPoints();

        if (pointCount == 2) {
            add2SplPoints(polyline, newPoints);
        } else {
            addSplPoints(polyline, newPoints);
        }

        polyline.Points = newPoints.getPoints();
    }

    /**
     * Records the source and target ids, source first, adds default glue points and picks a
     * connector view: splines 4, polylines with up to two points 1, otherwise 2. Polygons and
     * regions keep their view, and a line with no ids is not queued for connection.
     */
    private void initConnection(Polyline polyline, DrawioCell cell) {
        String targetId = cell.getTargetId();
        String sourceId = cell.getSourceId();

        ArrayList<String> st = new ArrayList<>();

        if (sourceId != null) {
            st.add(sourceId);
        }
        if (targetId != null) {
            st.add(targetId);
        }

        setDefaultGluePoints(polyline);

        switch (cell.getType()) {
            case SPLINE:
                polyline.ConnectorView = 4;
                break;
            case POLYLINE:
                int pointCount = polyline.Points.length / 2;
                polyline.ConnectorView = pointCount <= 2 ?
                        1 : 2;
        }
        if (!st.isEmpty())
            connections.put(polyline, st);
    }

    /**
     * Doubles each end point, so P0 and P1 become P0, P0, P1, P1.
     */
    private void add2SplPoints(Polyline polyline, RealPoints newPoints) {
        RealPoints points = new RealPoints(polyline.Points);

        for (int i = 0; i < 2; i++) {
            newPoints.add(points.get(0));
        }
        for (int i = 0; i < 2; i++) {
            newPoints.add(points.get(1));
        }
    }

    /**
     * Segment by segment: the first adds its start and a point 0.8 of the way along, the last adds
     * its midpoint and end, and each inner one adds a quarter point, the midpoint and a point 0.2
     * of the way from the next point back to the midpoint. Three points A, B, C give A, 0.8 toward
     * B, mid of B and C, C.
     */
    private void addSplPoints(Polyline polyline, RealPoints newPoints) {
        RealPoints points = new RealPoints(polyline.Points);
        int pointCount = points.size();

        for (int i = 0; i < pointCount - 1; i++) {
            RealPoint current = points.get(i);
            RealPoint next = points.get(i + 1);

            if (i == 0) {
                newPoints.add(current);
                newPoints.add(interpolatePoints(current, next, 0.8));
            } else if (i == pointCount - 2) {
                newPoints.add(interpolatePoints(current, next, 0.5));
                newPoints.add(next);
            } else {
                RealPoint midPoint = interpolatePoints(current, next, 0.5);

                newPoints.add(interpolatePoints(current, midPoint, 0.5));
                newPoints.add(midPoint);
                newPoints.add(interpolatePoints(next, midPoint, 0.2));
            }
        }
    }

    /**
     * Linear interpolation: ratio 0 gives p1 and 1 gives p2; (0,0) and (10,0) at 0.8 give (8,0).
     */
    private RealPoint interpolatePoints(RealPoint p1, RealPoint p2, double ratio) {
        double x = (1 - ratio) * p1.X + ratio * p2.X;
        double y = (1 - ratio) * p1.Y + ratio * p2.Y;

        return new RealPoint(x, y);
    }

    /**
     * Fills the line's points as x, y pairs. A line whose source and target are the same shape
     * takes its geometry's source, way and target points shifted by the cell origin, or, if there
     * are none, the first and last absolute points of the cell state; other lines take the cell
     * state's absolute points. No points leave Points unset.
     */
    private void addPoints(Polyline polyline, DrawioCell cell) {
        String source = cell.getSourceId();
        String target = cell.getTargetId();

        List<DrawioPoint> drawioPoints;

        if (source != null && target != null && source.equals(target)) {
            DrawioGeometry geometry = cell.getGeometry();
            DrawioPoint sourcePoint = geometry.getSourcePoint();
            DrawioPoint targetPoint = geometry.getTargetPoint();
            List<DrawioPoint> mxPoints = geometry.getPoints();
            drawioPoints = new ArrayList<>();
            if (geometry.containSource())
                drawioPoints.add(sourcePoint);
            drawioPoints.addAll(mxPoints);
            if (geometry.containTarget())
                drawioPoints.add(targetPoint);

            if (drawioPoints.isEmpty()) {
                DrawioCellState cellState = cell.getCellState();
                List<DrawioPoint> points = cellState.getAbsolutePoints();
                int len = points.size();
                drawioPoints.add(points.get(0));
                drawioPoints.add(points.get(len - 1));
            } else {
                double originX = geometry.getOriginX();
                double originY = geometry.getOriginY();

                for (DrawioPoint point : drawioPoints) {
                    point.setX(point.getX() + originX);
                    point.setY(point.getY() + originY);
                }
            }
        } else {
            DrawioCellState cellState = cell.getCellState();
            drawioPoints = cellState.getAbsolutePoints();
        }

        if (drawioPoints.isEmpty())
            return;

        int points = drawioPoints.size() * 2;
        polyline.Points = new double[points];

        for (int i = 0; i < drawioPoints.size(); i++) {
            DrawioPoint point = drawioPoints.get(i);
            polyline.Points[i * 2] = point.getX();
            polyline.Points[i * 2 + 1] = point.getY();
        }
    }

    /**
     * Resolves the layer by the cell's layer name; when the name is unknown it takes the parent
     * shape's layer, so the parent must already be converted, and with no parent id the result is
     * 0.
     */
    public double getLayerId(DrawioCell cell) {
        String layerName = cell.getLayer();
        double layerId = layersId.getOrDefault(layerName, 0.);
        if (layerId == 0) {
            String parentId = cell.getParentId();
            if (parentId != null) {
                BaseGraphic bg = shapeHash.get(parentId);
                layerId = bg.LayerID;
            }
        }
        return layerId;
    }

    /**
     * Maps a gradient direction to a brush code; null or any other value gives -1, which the
     * pattern fallbacks later resolve from the fill colour.
     */
    private int asBrushPattern(String gradientDirection) {
        if (gradientDirection == null)
            return -1;
        switch (gradientDirection) {
            case "east":
                return 10001;
            case "west":
                return 10002;
            case "south":
                return 10003;
            case "north":
                return 10004;
            case "radial":
                return 10019;
            default:
                return -1;
        }
    }


    /**
     * No dashed style or dashed 0 gives -1, left for the stroke-colour fallbacks; dashed without a
     * pattern gives 2, and known patterns get their own codes with 2 for any other.
     */
    private int asPenPattern(String dashed, String dashPattern) {
        if (dashed == null || asInteger(dashed) == 0)
            return -1;
        if (dashPattern == null)
            return 2;

        switch (dashPattern) {
            case "1 1":
            case "1 2":
            case "1 4":
                return 10;
            case "8 8":
                return 9;
            case "12 12":
                return 16;
            default:
                return 2;
        }
    }

    /**
     * A fill of "1" selects the first code of paired arrow types, any other fill the second; null
     * or unknown arrow names give 0.
     */
    private int asArrow(String arrowType, String fill) {
        if (arrowType == null)
            return 0;

        switch (arrowType) {
            case "blockThin":
                return fill.equals("1") ? 3 : 1;
            case "block":
            case "classic":
                return fill.equals("1") ? 17 : 18;
            case "oval":
                return fill.equals("1") ? 7 : 8;
            case "diamondThin":
                return fill.equals("1") ? 21 : 22;
            case "halfCircle":
                return 32;
            case "box":
                return 11;
            case "open":
                return 16;
            case "doubleBlock":
                return fill.equals("1") ? 30 : 31;
            case "ERone":
                return 19;
            case "ERmany":
                return 20;
            case "ERmandOne":
                return 25;
            case "ERzeroToOne":
                return 26;
            case "ERzeroToMany":
                return 27;
            case "ERoneToMany":
                return 28;
        }
        return 0;
    }

    /**
     * "none", "default" and null give null. Otherwise the first #rrggbb or #rgb found anywhere in
     * the string is used, six digits preferred, and a string with neither, such as "red", gives
     * white.
     */
    public static Color asColor(String drawColor) {
        Set<String> value = Set.of("none", "default");

        if (drawColor == null || value.contains(drawColor))
            return null;

        Pattern pattern = Pattern.compile("#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})");
        Matcher matcher = pattern.matcher(drawColor);

        if (matcher.find()) {
            return SchemeUtils.asColor(matcher.group());
        }
        return Color.WHITE;
    }

    /**
     * Opacity percentage to a 0 to 255 value in integer arithmetic: 100 gives 0, 0 gives 255, and
     * 33 gives 67*255/100 truncated to 170; no opacity style gives 0.
     */
    private int asTransparent(String transparent) {
        if (transparent == null)
            return 0;
        return (100 - asInteger(transparent)) * 255 / 100;
    }

    public static byte asByte(String value) {
        return SchemeUtils.asByte(value);
    }

    public static int asInteger(String value) {
        return SchemeUtils.asInteger(value);
    }

    public static double asDouble(String value) {
        return SchemeUtils.asDouble(value);
    }

    /**
     * left gives 0, right 1, and center or any other value 2.
     */
    private byte asAlign(String value) {
        switch (value) {
            case "left":
                return 0;
            case "center":
            default:
                return 2;
            case "right":
                return 1;
        }
    }

    /**
     * top gives 0, bottom 1, and middle or any other value 2.
     */
    private byte asVertAlign(String value) {
        switch (value) {
            case "top":
                return 0;
            case "middle":
            default:
                return 2;
            case "bottom":
                return 1;
        }
    }

    /**
     * horizontal = 0 turns the paragraph by -90 degrees from its current angle, creating its
     * transform if it has none; any other value changes nothing.
     */
    private void initHorizontal(Paragraph paragraph, DrawioCell cell) {
        int horizontal = asInteger(cell.getStyleOrDefault("horizontal", "1"));
        if (horizontal == 0) {
            if (paragraph.TransProps == null) {
                paragraph.TransProps = new TransformProps();
            }
            paragraph.TransProps.Angle = SchemeEngine.NormAngle(paragraph.TransProps.Angle - 90);
        }
    }

    /**
     * Centred text (Align 2) gets no spacing. Otherwise the spacing style, default 2 giving about
     * 0.508, goes to the left or right margin by alignment and to the top margin for top alignment
     * or the bottom margin for any other vertical alignment.
     */
    private void initSpacing(Paragraph paragraph, DrawioCell cell) {
        if (paragraph.Align == 2)
            return;

        double spacing = asDouble(cell.getStyleOrDefault("spacing", "2")) / PT_TO_MM;
        if (paragraph.Align == 0) {
            paragraph.LeftMargin += spacing;
        } else {
            paragraph.RightMargin += spacing;
        }

        if (paragraph.VertAlign == 0) {
            paragraph.TopMargin += spacing;
        } else {
            paragraph.BottomMargin += spacing;
        }
    }

    /**
     * A straight piece of a path between two points; length is Euclidean, so (0,0) to (3,4) gives
     * 5.
     */
    public static class Segment {
        RealPoint p1, p2;

        public Segment(RealPoint p1, RealPoint p2) {
            this.p1 = p1;
            this.p2 = p2;
        }

        public double length() {
            return Math.sqrt(Math.pow(p2.X - p1.X, 2) + Math.pow(p2.Y - p1.Y, 2));
        }
    }


    /**
     * Walks cumulative segment lengths to the point at the given fraction of the whole path and
     * returns it with its segment. Points (0,0), (10,0), (10,10) at 0.75: total 20, target 15, the
     * first segment ends at 10, so t = 0.5 on the second gives (10,5). At least two points are
     * needed, and a path of zero length returns its first point.
     */
    private Pair<RealPoint, Segment> getLabelPosition(RealPoint[] points, double labelPosition) {
        double totalLength = 0;
        Segment[] segments = new Segment[points.length - 1];
        for (int i = 0; i < points.length - 1; i++) {
            segments[i] = new Segment(points[i], points[i + 1]);
            totalLength += segments[i].length();
        }

        if (totalLength == 0) {
            return new Pair<>(points[0], segments[0]);
        }

        double targetLength = totalLength * labelPosition;
        double currentLength = 0;

        for (Segment segment : segments) {
            double segmentLength = segment.length();

            if (currentLength + segmentLength >= targetLength) {
                double remainingLength = targetLength - currentLength;
                double t = segmentLength > 0 ?
                        remainingLength / segmentLength : 0.0;

                double x = segment.p1.X + t * (segment.p2.X - segment.p1.X);
                double y = segment.p1.Y + t * (segment.p2.Y - segment.p1.Y);

                RealPoint point = new RealPoint(x, y);
                return new Pair<>(point, segment);
            }

            currentLength += segmentLength;
        }

        // Reached only when rounding leaves the target just past the summed lengths; the last
        // point and last segment are returned.
        int len = points.length - 1;
        return new Pair<>(points[len], segments[len - 1]);
    }

    /**
     * Absolute arc sizes (absoluteArcSize 1) are divided by 7.874015748031496 and capped at half
     * the width and half the height. Otherwise arcSize is a percentage of the smaller side: 20 on
     * a 40 by 30 box gives min(8, 6) = 6.
     */
    private double getArcSize(DrawioCell cell) {
        final String STYLE_ARCSIZE = "arcSize";

        String absArcSize = cell.getStyleOrDefault("absoluteArcSize", "0");
        DrawioGeometry geometry = cell.getGeometry();
        double width = geometry.getWidth();
        double height = geometry.getHeight();

        if (absArcSize.equals("1")) {
            String lineArcSize = String.valueOf(mxConstants.LINE_ARCSIZE);
            double arcSize = asDouble(cell.getStyleOrDefault(STYLE_ARCSIZE, lineArcSize)) / 7.874015748031496;
            return Math.min(width / 2., Math.min(height / 2., arcSize));
        }

        String roundingFactor = String.valueOf(100 * mxConstants.RECTANGLE_ROUNDING_FACTOR);
        double arcSize = asDouble(cell.getStyleOrDefault(STYLE_ARCSIZE, roundingFactor)) / 100d ;
        return Math.min(width * arcSize, height * arcSize);
    }

    /**
     * Scale factor for a flip: -1 mirrors the axis, 1 leaves it unchanged.
     */
    private int getMirror(boolean mirror) {
        return mirror ? -1 : 1;
    }
}
