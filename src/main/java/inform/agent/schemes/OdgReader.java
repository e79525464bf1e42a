/*
 * Converts a parsed ODG drawing into a scheme and returns the scheme serialized as bytes.
 * importOdg parses the content with OdgParser, then for each page writes a page object and its
 * layers and calls readPage. readPage turns every top-level drawing object into BaseGraphic
 * instances through convertFigure and its helpers (readShape, readSvgShape, buildTable and the
 * build methods), keeps them in shapeHash, links connectors to shapes through connectFigure and
 * glueShapes, and stores each graphic as a SchemeObject. The instance keeps mutable import state:
 * the page maps are cleared after every page, while scaleX and scaleY are set per figure by
 * setScale and reset to 0.01 at the end of convertFigure. setStateHost and setUserId belong before
 * importOdg, because init stamps every shape object with the stored author and time, which stay
 * 0.0 otherwise.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.RectTextLine.PartTextLine;
import inform.agent.schemes.converters.odg.Odg;
import inform.agent.schemes.converters.odg.OdgParser;
import inform.agent.schemes.converters.odg.content.FigureType;
import inform.agent.schemes.converters.odg.content.OdgConnector;
import inform.agent.schemes.converters.odg.content.OdgEllipse;
import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry;
import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry.OdgCommand;
import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry.Point;
import inform.agent.schemes.converters.odg.content.OdgFigure;
import inform.agent.schemes.converters.odg.content.OdgFrame;
import inform.agent.schemes.converters.odg.content.OdgGluePoint;
import inform.agent.schemes.converters.odg.content.OdgGraphicGroup;
import inform.agent.schemes.converters.odg.content.OdgGraphicObject;
import inform.agent.schemes.converters.odg.content.OdgImage;
import inform.agent.schemes.converters.odg.content.OdgLine;
import inform.agent.schemes.converters.odg.content.OdgOfficeStyles;
import inform.agent.schemes.converters.odg.content.OdgPage;
import inform.agent.schemes.converters.odg.content.OdgProperties;
import inform.agent.schemes.converters.odg.content.OdgStyleStyle;
import inform.agent.schemes.converters.odg.content.OdgTable;
import inform.agent.schemes.converters.odg.content.OdgTable.OdgTableCell;
import inform.agent.schemes.converters.odg.content.OdgTable.OdgTableColumn;
import inform.agent.schemes.converters.odg.content.OdgTable.OdgTableRow;
import inform.agent.schemes.converters.odg.content.OdgText;
import inform.agent.schemes.converters.odg.content.OdgText.OdgPartText;
import inform.agent.schemes.converters.odg.content.OdgTextBox;
import inform.agent.schemes.converters.odg.styles.OdgAutomaticStyles;
import inform.agent.schemes.converters.odg.styles.OdgMasterStyles;
import inform.agent.schemes.converters.odg.styles.OdgStylePageLayoutProperties;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;

import javax.imageio.ImageIO;

import static inform.agent.schemes.converters.odg.content.OdgUtils.asBoolean;
import static inform.agent.schemes.converters.odg.content.OdgUtils.asByte;
import static inform.agent.schemes.converters.odg.content.OdgUtils.asColor;
import static inform.agent.schemes.converters.odg.content.OdgUtils.asDouble;
import static inform.agent.schemes.converters.odg.content.OdgUtils.asInteger;
import static inform.agent.schemes.converters.odg.content.OdgUtils.asMillimeters;

/**
 * Class for importing an ODG document into a scheme.
 **/
public class OdgReader
{
    /**
     * Receives progress captions and texts; while it is null, putStateCaption and putStateText
     * return without doing anything.
     */
    private ServerSideHost stateHost;
    /**
     * Author written into every shape SchemeObject by init; it stays 0.0 unless setUserId is
     * called.
     */
    private double userId;
    /**
     * Timestamp taken once in setUserId, so every object of an import shares the same modification
     * time.
     */
    private double modifiedTime;
    /**
     * Running order for the shape objects placed by init. importOdg does not reset it, so
     * numbering continues across pages, while page and layer objects use their own local order
     * values.
     */
    private int order;
    private Scheme scheme;
    private SchemeEngine engine;
    private Odg odg;
    /**
     * Factor from path or view-box units to drawing units, set per figure by setScale as svg width
     * divided by view-box width. 0.01 is the fallback and the value restored at the end of
     * convertFigure; a width of 40 over a view box 4000 wide also gives 0.01.
     */
    private double scaleX = 0.01;
    /**
     * Vertical counterpart of scaleX, computed from the svg height and the view-box height.
     */
    private double scaleY = 0.01;
    /**
     * Set by importOdg and handed to the OdgParser constructor in parseOdg.
     */
    private boolean isFlatOdg;
    /**
     * Largest distance at which two glue points in scheme coordinates count as one place in
     * glueShapes; it is also the per-coordinate tolerance for matching custom glue points to
     * vertices.
     */
    private static final double GLUE_TOLERANCE = 0.05;
    /**
     * Fraction of a node's larger side by which connectFigure widens the node's bounds before
     * testing connector ends; a node 40 by 20 grows by 4 on every side.
     */
    private static final double RECT_TOLERANCE = 0.1;
    /**
     * Caption prefix for the attribute definition created for shape text; assignText appends " 1".
     */
    private static final String DEF_ATT_CAPTION = "Атрибут";
    /**
     * Caption of the extra cosmetic layer, created only for the first page.
     */
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";
    /**
     * Font set as the paragraph default in assignText and as the default font of every table cell
     * text part.
     */
    private static final String DEFAULT_FONT_NAME = "Liberation Sans";
    /**
     * Column width used instead of the stored width when a column style asks for optimal width.
     */
    private static final double OPTIMAL_COLUMN_WIDTH = 28.2;
    /**
     * Row height used instead of the stored height when a row style asks for optimal height.
     */
    private static final double OPTIMAL_ROW_HEIGHT = 9.6;
    /**
     * Per-page flag for each layer telling whether any graphic or text was assigned to it.
     * setLayerId and assignText set it to true, and importOdg reads it to decide which layers to
     * write.
     */
    private LinkedHashMap<PhxLayer, Boolean> hasGraphicsByLayer;
    /**
     * Layers of the current page keyed by draw name. It is null when the document has no master
     * styles, and then every graphic lands on layer 0.
     */
    private LinkedHashMap<String, PhxLayer> layerByName;
    /**
     * Graphics of the current page keyed by scheme ID. The insertion order is the order in which
     * readPage places them, and the connection pass looks shapes up here.
     */
    private LinkedHashMap<Double, BaseGraphic> shapeHash;
    /**
     * For each connector's graphic ID, the draw IDs of its start and end shapes, in that order.
     * readPage passes the position in this list (0 start, 1 end) as the glue order.
     */
    private LinkedHashMap<Double, IntegerList> connectionList;
    /**
     * Maps an ODG draw ID to the scheme ID of the graphic or block built from it, so that
     * connector ends can be resolved to graphics in shapeHash.
     */
    private LinkedHashMap<Integer, Double> connectionId;
    /**
     * Links each produced graphic back to its ODG object; connectFigure reads the connector's glue
     * indices and the figure's size through this map.
     */
    private LinkedHashMap<BaseGraphic, OdgGraphicObject> graphicObjectLinkedHashMap;

    /**
     * Sets the state feedback host.
     * @param host the state feedback host.
     **/
    public void setStateHost(ServerSideHost host)
    {
        stateHost = host;
    }

    /**
     * Sets the author.
     * @param userId the userId for the objects to be attributed to.
     **/
    public void setUserId(double userId)
    {
        this.userId = userId;
        // The time is captured when the author is set, not when importOdg runs.
        modifiedTime = DateTime.currentDateTime();
    }

    /**
     * Import a ODG document.
     * @param content is document as a byte array.
     * @param isFlatXml indicates whether the ODG is flat or not.
     * @return the imported byte array.
     * @throws Exception on error.
     **/
    public byte[] importOdg(byte[] content, boolean isFlatXml)
        throws Exception
    {
        // Must be set before parseOdg, which passes it to the parser.
        isFlatOdg = isFlatXml;
        odg = parseOdg(content);
        // parseOdg returns null for null or empty content, and the import then yields null.
        if(odg == null) return null;
        scheme = new Scheme();
        // A fresh scheme and engine for each import; shapes are bound to this engine through
        // setEngine.
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        scheme.primInsFlags = 0;
        putStateText("Статус: создание объектов");
        Core.logger.info("Выполняется создание объектов схемы");
        // Per-import maps. The master-styles branch also clears them after every page, so draw IDs
        // and connections never reach across pages.
        connectionList = new LinkedHashMap<>();
        shapeHash = new LinkedHashMap<>();
        connectionId = new LinkedHashMap<>();
        graphicObjectLinkedHashMap = new LinkedHashMap<>();
        OdgMasterStyles masterStyles = odg.getStyles().getOfficeMasterStyles();
        // Without master styles only the first page is read, with no page-layout properties and so
        // no top-margin shift. No page, layer or property objects are written, and layerByName is
        // null or empty here, so every graphic gets layer 0.
        if(masterStyles == null)
        {
            OdgPage page = odg.getContent().drawPage.get(0);
            readPage(page, null);
        }
        else
        {
            layerByName = new LinkedHashMap<>();
            hasGraphicsByLayer = new LinkedHashMap<>();
            // The fixed set of property objects is placed before any page object.
            initBasicTags();
            ArrayList<OdgMasterStyles.LayerSet.Layer> layout = masterStyles.getLayersMap();
            int numberPages = odg.numberPages();
            for(int i = 0; i < numberPages; i++)
            {
                OdgPage page = odg.getContent().drawPage.get(i);
                // The first page always gets ID 1.0 and later pages a generated ID; layers take a
                // PageId only when the page ID exceeds 1.0, which the first page never does.
                double pageId = i == 0 ? 1.0 : Core.generateId();
                // Page object whose params form a tagged block: tag 1 holds the page name and tag
                // 2 the stored page layout.
                SchemeObject pageObject = new SchemeObject(pageId, 116);
                pageObject.setOrder(i);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter(os);
                writer.putString(1, page.getDrawName());
                // The layout is read from the document's automatic styles, so every page gets the
                // same layout and the same top-margin shift in readPage.
                OdgAutomaticStyles oas = odg.getStyles().getOfficeAutomaticStyles();
                OdgStylePageLayoutProperties properties = oas.getPageProperties();
                SchemePageLayout schemePageLayout = convertPageLayout(properties);
                ByteArrayOutputStream os2 = new ByteArrayOutputStream();
                TaggedWriter writer2 = new TaggedWriter(os2);
                schemePageLayout.store(writer2);
                writer2.flush();
                // An empty layout block is not written, which leaves tag 2 absent.
                if(os2.size() > 0)
                {
                    writer.putRaw(2, os2);
                }
                writer.flush();
                if(os.size() > 0)
                {
                    pageObject.setParams(os.toByteArray());
                }
                scheme.placeLast(pageObject);
                // Local order for this page's layer objects, separate from the field used by init
                // for shapes; it restarts at 1 on every page.
                int order = 1;
                // The cosmetic layer exists only on the first page, takes order 1 and is not
                // registered in layerByName, so no shape is ever assigned to it.
                if(i == 0)
                {
                    double layerId = Core.generateId();
                    PhxLayer phxLayer = new PhxLayer();
                    phxLayer.ID = layerId;
                    phxLayer.Cosmetic = true;
                    phxLayer.setCaption(COSMETIC_LAYER_NAME);
                    if(pageId > 1.0) phxLayer.PageId = pageId;
                    SchemeObject layerObject = new SchemeObject(layerId, 204);
                    layerObject.setOrder(order++);
                    layerObject.setParams(phxLayer.asBinary());
                    scheme.placeLast(layerObject);
                }
                // Every master layer gets a fresh PhxLayer with a new ID on each page. Shapes find
                // it by draw name through setLayerId, which also flags it in hasGraphicsByLayer.
                for (OdgMasterStyles.LayerSet.Layer layer : layout)
                {
                    double layerId = Core.generateId();
                    PhxLayer phxLayer = new PhxLayer();
                    phxLayer.ID = layerId;
                    phxLayer.Description = layer.svgDesc;
                    // A protected layer becomes non-selectable, and draw:display "none" makes it
                    // invisible.
                    phxLayer.Selectable = !layer.drawProtected;
                    phxLayer.Visible = !layer.drawDisplay.equals("none");
                    phxLayer.setCaption(layer.drawName);
                    if(pageId > 1.0) phxLayer.PageId = pageId;
                    layerByName.put(layer.drawName, phxLayer);
                    hasGraphicsByLayer.put(phxLayer, false);
                }
                // The page's shapes are placed before its layer objects, because which layers to
                // write is known only after readPage has flagged the used ones.
                readPage(page, properties);
                Core.logger.info("Статус: инициализация " + (i + 1) + " страницы (" + shapeHash.size() + " объектов)");
                Collection<Boolean> layerCollection = hasGraphicsByLayer.values();
                // isEmptyPage is true when every flag has the same value, meaning no layer or
                // every layer received graphics. In a multi-page document such a page writes only
                // the layer named "layout", whose lookup is asserted non-null.
                if(isEmptyPage(layerCollection.toArray()) && numberPages > 1) //checking for a layout page
                {
                    PhxLayer layer = layerByName.get("layout");
                    assert layer != null;
                    SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
                    phxLayerObject.setOrder(order);
                    phxLayerObject.setParams(layer.asBinary());
                    scheme.placeLast(phxLayerObject);
                }
                else
                {
                    // Otherwise layers are written in master order, only those that received
                    // graphics, except that a single-page document writes all of them.
                    for (Map.Entry<String, PhxLayer> map : layerByName.entrySet())
                    {
                        PhxLayer layer = map.getValue();
                        if(layer == null)
                        {
                            break;
                        }
                        Boolean hasGraphics = hasGraphicsByLayer.get(layer);
                        assert hasGraphics != null;
                        if(hasGraphics || numberPages == 1)
                        {
                            SchemeObject phxLayerObject = new SchemeObject(layer.ID, 204);
                            phxLayerObject.setOrder(order++);
                            phxLayerObject.setParams(layer.asBinary());
                            scheme.placeLast(phxLayerObject);
                        }
                    }
                }
                // Clearing per page keeps draw IDs, connections and layer flags local to one page.
                layerByName.clear();
                hasGraphicsByLayer.clear();
                shapeHash.clear();
                connectionId.clear();
                connectionList.clear();
                graphicObjectLinkedHashMap.clear();
            }
        }
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole scheme, with every page, is serialized into the returned array.
        scheme.saveAll(out, null, true, false, false);
        return out.toByteArray();
    }

    /**
     * Validation of a empty page.
     * @param arr is a massive of boolean values.
     * @return the result of validation.
     **/
    private boolean isEmptyPage(Object[] arr)
    {
        // Null or empty arrays count as empty. Otherwise the result is true only when every
        // element equals the first: [false, false] and [true, true] give true, [true, false] gives
        // false.
        if(arr == null || arr.length == 0)
            return true;
        Object firstElement = arr[0];
        for(int i = 1; i < arr.length; i++)
            if(!firstElement.equals(arr[i])) return false;
        return true;
    }

    /**
     * Reading information from a page.
     * @param page is page object.
     * @param properties is standard reducing for drawing scale.
     * @throws IOException on error.
     **/
    private void readPage(OdgPage page, OdgStylePageLayoutProperties properties)
        throws IOException
    {
        // Top-level shapes are converted one by one; each gets a fresh GraphicBlock that collects
        // whatever convertFigure produces for it.
        OdgGraphicGroup shape = page.getShape();
        int cntShapes = shape.childShape.size();
        for(int m = 0; m < cntShapes; m++)
        {
            OdgGraphicObject object = shape.childShape.get(m);
            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            block.Objects = new ArrayList<>();
            // A group becomes one block: its children are converted recursively into it, the
            // origin is recomputed, empty groups are skipped, and the block takes the layer of its
            // first child.
            if(object instanceof OdgGraphicGroup)
            {
                convertFigure((OdgGraphicGroup) object, block, properties);
                block.calcOrgAndAjust(Integer.MAX_VALUE, true);
                if(block.Objects.size() == 0) continue;
                BaseGraphic graphic = block.Objects.get(0);
                block.LayerID = graphic.LayerID;
                shapeHash.put(block.ID, block);
            }
            else
            {
                // For a single shape the block only collects the output, such as the shape, its
                // text block, or a line plus its text paragraph. Each collected graphic is stored
                // on its own and the block itself is not kept.
                convertFigure(object, block, properties);
                int cnt = block.Objects.size();
                for(int j = 0; j < cnt; j++)
                {
                    BaseGraphic graphic = block.Objects.get(j);
                    shapeHash.put(graphic.ID, graphic);
                }
            }
        }
        // The connection pass runs after every shape of the page exists, so a connector may name a
        // shape that appears later. The index j is 0 for the start shape and 1 for the end shape.
        for(Map.Entry<Double, IntegerList> map : connectionList.entrySet())
        {
            int[] arr = map.getValue().toArray();
            for(int j = 0; j < arr.length; j++)
            {
                int k = arr[j];
                BaseGraphic graphic1 = shapeHash.get(map.getKey());
                // An unknown draw ID yields a null graphic, which connectFigure ignores.
                BaseGraphic graphic2 = shapeHash.get(connectionId.get(k));
                // Two polylines are linked only when at least one has ConnectorView 0. Connectors
                // built as polylines get 1 or 2 in buildPolyline, so two such connectors are not
                // glued to each other.
                if(graphic1 instanceof Polyline && graphic2 instanceof Polyline)
                {
                    Polyline polyline1 = (Polyline) graphic1;
                    Polyline polyline2 = (Polyline) graphic2;
                    if(polyline1.ConnectorView == 0 || polyline2.ConnectorView == 0)
                    {
                        connectFigure(graphic1, graphic2, j);
                    }
                }
                else connectFigure(graphic1, graphic2, j);
            }
        }
        // Each graphic becomes a SchemeObject in shapeHash insertion order, which fixes the
        // running order assigned in init.
        for(Map.Entry<Double, BaseGraphic> map : shapeHash.entrySet())
        {
            BaseGraphic graphic = map.getValue();
            SchemeObject schemeObject = init(graphic.shapeType(), graphic);
            scheme.placeLast(schemeObject);
        }
    }

    /**
     * Binds shapes.
     * @param from is chains vertices.
     * @param to is chains vertices.
     * @param order is order object for glue.
     **/
    private void connectFigure(BaseGraphic from, BaseGraphic to, int order)
    {
        // Either end can be missing when a connector names a draw ID that produced no graphic.
        if(from == null || to == null)
        {
            return;
        }
        // Classifies the pair. An arc is a polyline that is neither polygon nor region, or a block
        // with at most one two-point line plus attribute definitions; a node is a rectangle,
        // polygon, region, or any other block. Two arcs leave polyline set to `to` and node null,
        // so the arc-to-arc branch runs, and two nodes produce no link.
        BaseGraphic node = null;
        BaseGraphic polyline = null;
        double[] pt = new double[2];
        double[] pt1 = new double[2];
        double[] pt2 = new double[2];
        if(shapeIsArc(from) && from instanceof Polyline)
        {
            polyline = from;
        }
        else if(shapeIsNode(from))
        {
            node = from;
        }
        if(shapeIsArc(to) && to instanceof Polyline)
        {
            polyline = to;
        }
        else if(shapeIsNode(to))
        {
            node = to;
        }
        if(node != null && polyline != null)
        {
            OdgConnector connector = (OdgConnector) graphicObjectLinkedHashMap.get(polyline);
            OdgFigure figure = (OdgFigure) graphicObjectLinkedHashMap.get(node);
            assert connector != null;
            // The connector's glue index for the side being linked: the start glue point when
            // order is 0, the end one otherwise.
            int num = order == 0 ? connector.getDrawStartGluePoints() : connector.getDrawEndGluePoints();
            // Indices 0 to 3 add a default glue point at the middle of the node's top, right,
            // bottom or left side; other indices rely on glue points already present.
            if(num >= 0 && num <= 3)
            {
                setGluePointsDefault(node, num, figure);
            }
            List<BaseGraphic.GluePoint> polylinePointList = polyline.GluePoints;
            List<BaseGraphic.GluePoint> nodePointList = node.GluePoints;
            // With glue points on both sides and a non-negative index, pairing is left to
            // glueShapes, which joins the first pair of points closer than GLUE_TOLERANCE, and the
            // method returns here.
            if(polylinePointList != null && nodePointList != null && num >= 0)
            {
                int fromCount = polylinePointList.size();
                int toCount = nodePointList.size();
                for(int i = 0; i < fromCount; i++)
                {
                    for(int j = 0; j < toCount; j++)
                    {
                        glueShapes(polyline, node);
                    }
                }
                return;
            }
            // Fallback for a negative index or a missing glue-point list: the node's origin and
            // both connector ends are compared in scheme coordinates.
            pt[0] = 0.0;
            pt[1] = 0.0;
            pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(node), pt);
            int verticesCount = polylinePointList == null ? 0 : polylinePointList.size();
            // The first and last connector glue points serve as its two ends.
            assert verticesCount > 1;
            BaseGraphic.GluePoint linePoint1 = polylinePointList.get(0);
            pt1[0] = linePoint1.ptX;
            pt1[1] = linePoint1.ptY;
            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt1);
            BaseGraphic.GluePoint linePoint2 = polylinePointList.get(verticesCount - 1);
            pt2[0] = linePoint2.ptX;
            pt2[1] = linePoint2.ptY;
            pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt2);
            // The node's bounds are widened by RECT_TOLERANCE of the larger side; bounds 0..40 by
            // 0..20 widen by 4 to -4..44 by -4..24. A link is made only if a connector end lies
            // inside.
            BaseGraphic.RealRect rect = node.getMinMaxRect();
            double rectSize = Math.abs(rect.Right - rect.Left);
            double rectSize2 = Math.abs(rect.Bottom - rect.Top);
            if(rectSize < rectSize2) rectSize = rectSize2;
            rect.Left -= rectSize * RECT_TOLERANCE;
            rect.Right += rectSize * RECT_TOLERANCE;
            rect.Top -= rectSize * RECT_TOLERANCE;
            rect.Bottom += rectSize * RECT_TOLERANCE;
            if(SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt1[0], pt1[1])
                || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt2[0], pt2[1]))
            {

                // The end nearer to the node's origin is glued; pt2 and linePoint2 switch to the
                // start point when it is the closer one.
                if(SchemeUtils.distance(pt[0], pt[1], pt1[0], pt1[1])
                    < SchemeUtils.distance(pt[0], pt[1], pt2[0], pt2[1]))
                {
                    pt2 = pt1;
                    linePoint2 = linePoint1;
                }
                try
                {
                    // The chosen end is taken into the node's local coordinates so the glue point
                    // moves with the node. If the transform cannot be inverted, scheme coordinates
                    // are kept and the exception is printed.
                    AffineTransform tm = SchemeEngine.GenTransform(node);
                    tm.invert();
                    pt2 = SchemeEngine.MulPointsTM(tm, pt2);
                }
                catch(NoninvertibleTransformException ex)
                {
                    ex.printStackTrace();
                }
                // A spline end gets a fixed glue point on the node at that local position;
                // glueShapes then joins the first pair of glue points of both shapes that lie
                // within tolerance.
                if(polyline instanceof Spline)
                {
                    node.addGluePoint(pt2[0], pt2[1]);
                    glueShapes(from, to);
                }
                else
                {
                    // Other connectors are tied to the node's dynamic glue point. Its existing
                    // join ID is reused or a new one generated, and both sides get flags 4 and
                    // that ID, the same marking glueShapes uses for a join.
                    node.addDynamicGluePoint();
                    double linkId = node.DynamicGluePoint.joinId == 0 ?
                        Core.generateId() : node.DynamicGluePoint.joinId;
                    node.DynamicGluePoint.flags = 4;
                    node.DynamicGluePoint.joinId = linkId;
                    linePoint2.flags = 4;
                    linePoint2.joinId = linkId;
                }
            }
        }
        else if(shapeIsArc(from) && shapeIsArc(to))
        {
            int cntConnector = from.getVerticesCount();
            int cntShape = to.getVerticesCount();
            // Both arcs need at least one segment.
            if(cntConnector < 2 || cntShape < 2) return;
            double[] conn1 = new double[2];
            double[] conn2 = new double[2];
            double[] point = null;
            conn1[0] = from.getVertexX(0);
            conn1[1] = from.getVertexY(0);
            conn1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(from), conn1);
            conn2[0] = from.getVertexX(cntConnector - 1);
            conn2[1] = from.getVertexY(cntConnector - 1);
            conn2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(from), conn2);
            pt1[0] = to.getVertexX(0);
            pt1[1] = to.getVertexY(0);
            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), pt1);
            for(int idx = 1; idx < cntShape && point == null; idx++)
            {
                pt2[0] = to.getVertexX(idx);
                pt2[1] = to.getVertexY(idx);
                pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), pt2);
                if(SchemeUtils.isPointOnLine(pt1[0], pt1[1], pt2[0], pt2[1], conn1[0], conn1[1]))
                {
                    point = conn1;
                }
                else if(SchemeUtils.isPointOnLine(pt1[0], pt1[1], pt2[0], pt2[1], conn2[0], conn2[1]))
                {
                    point = conn2;
                }
                else
                {
                    // No hit on this segment, so its end becomes the start of the next.
                    pt1[0] = pt2[0];
                    pt1[1] = pt2[1];
                }
            }
            if(point != null)
            {
                try
                {
                    // The hit point is stored in the local coordinates of `to` as a new glue
                    // point, and glueShapes pairs it with the glue point of `from` at the same
                    // place.
                    AffineTransform tm = SchemeEngine.GenTransform(to);
                    tm.invert();
                    point = SchemeEngine.MulPointsTM(tm, point);
                }
                catch(NoninvertibleTransformException ex)
                {
                    ex.printStackTrace();
                }
                to.addGluePoint(point[0], point[1]);
                glueShapes(from, to);
            }
        }
    }

    /**
     * Validation for node a connector.
     * @param shape object BaseGraphic.
     * @return validation node.
     **/
    private boolean shapeIsNode(BaseGraphic shape)
    {
        // Blocks count as nodes unless they qualify as arcs; other graphics only when they are
        // rectangles, polygons or regions. Null is neither.
        if(shape == null) return false;
        return shape instanceof GraphicBlock ? !shapeIsArc(shape) : shape instanceof Rectangle ||
            shape instanceof Polygon || shape instanceof Region;
    }

    /**
     * Validation for node a connector.
     * @param shape object BaseGraphic.
     * @return validation arc.
     **/
    private boolean shapeIsArc(BaseGraphic shape)
    {
        if(shape == null) return false;
        // A plain graphic is an arc when it is a polyline but not a polygon or region, so splines
        // qualify.
        if(!(shape instanceof GraphicBlock))
            return shape instanceof Polyline && !(shape instanceof Polygon) &&
                !(shape instanceof Region);
        GraphicBlock block = (GraphicBlock) shape;
        // A block is an arc when it holds at most one straight two-point line and otherwise only
        // attribute definitions; an empty block also qualifies. One line plus one attribute
        // definition is an arc, while two lines or a rectangle make the block a node.
        int linesCount = 0;
        int childrenCount = block.Objects == null ? 0 : block.Objects.size();
        for(int i = 0; i < childrenCount; i++)
        {
            BaseGraphic child = block.Objects.get(i);
            boolean isLine = child instanceof Polyline && child.getVerticesCount() == 2 &&
                !(child instanceof Spline) && !(child instanceof Polygon) && !(child instanceof Region);
            if(isLine) linesCount++;
            if(!isLine && !(child instanceof AttributeDef)) return false;
            if(linesCount > 1) return false;
        }
        return true;
    }

    /**
     * Glue shapes.
     * @param from is shape.
     * @param to is shape.
     **/
    private void glueShapes(BaseGraphic from, BaseGraphic to)
    {
        // Both shapes need at least one glue point.
        if(from == null || from.GluePoints == null || from.GluePoints.isEmpty())
            return;
        if(to == null || to.GluePoints == null || to.GluePoints.isEmpty())
            return;
        double[] p1 = new double[2];
        double[] p2 = new double[2];
        // Glue points are compared in scheme coordinates; the first pair closer than
        // GLUE_TOLERANCE is joined and the method stops, so each call makes at most one join.
        for(int i = 0; i < from.GluePoints.size(); i++)
        {
            BaseGraphic.GluePoint gp1 = from.GluePoints.get(i);
            if(gp1 == null) continue;
            p1[0] = gp1.ptX;
            p1[1] = gp1.ptY;
            p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(from), p1);
            for(int j = 0; j < to.GluePoints.size(); j++)
            {
                BaseGraphic.GluePoint gp2 = to.GluePoints.get(j);
                if(gp2 == null) continue;
                p2[0] = gp2.ptX;
                p2[1] = gp2.ptY;
                p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(to), p2);
                double distance = SchemeUtils.distance(p1[0], p1[1], p2[0], p2[1]);
                if(distance < GLUE_TOLERANCE)
                {
                    // An existing join ID is kept, the one from `from` before the one from `to`,
                    // so joins made earlier for the same point stay shared; a new ID is generated
                    // only when neither has one.
                    double linkId = 0.0;
                    if(gp1.joinId != 0)
                    {
                        linkId = gp1.joinId;
                    }
                    else if(gp2.joinId != 0)
                    {
                        linkId = gp2.joinId;
                    }
                    else
                    {
                        linkId = Core.generateId();
                    }
                    gp1.flags = 4;
                    gp1.joinId = linkId;
                    gp2.flags = 4;
                    gp2.joinId = linkId;
                    return;
                }
            }
        }
    }

    /**
     * Conversion separate shape and initial reading.
     * @param obj is external elements of the graphic document.
     * @param block is great graphic document.
     * @param properties is standard reducing for drawing scale.
     **/
    private void convertFigure(OdgGraphicObject obj, GraphicBlock block,
        OdgStylePageLayoutProperties properties)
    {
        BaseGraphic graphic = null;
        // Every graphic produced here is moved up by twice the page's top margin at the end;
        // without page properties the shift is 0.
        double shiftMarginTop = 0.0;
        if(properties != null)
        {
            shiftMarginTop = properties.getFoMarginTop() * 2.0;
        }
        // A shape with enhanced geometry is a custom shape. setScale fixes the path-unit scale
        // first, the geometry types ellipse and rectangle become box shapes, and anything else is
        // built from its command list by readShape.
        if(obj.hasGeometry())
        {
            String geometryType = obj.getGeometry().getType();
            OdgFigure figure = (OdgFigure) obj;
            setScale(figure);
            if(geometryType.equals("ellipse"))
            {
                graphic = buildRectangle(figure, FigureType.ELLIPSE);
            }
            else if(geometryType.equals("rectangle"))
            {
                graphic = buildRectangle(figure, FigureType.RECTANGLE);
            }
            else
            {
                graphic = readShape(figure);
            }
        }
        else if(obj instanceof OdgConnector)
        {
            // Connectors are built from their path, get glue points at both ends, and register
            // their start and end draw IDs for the connection pass in readPage.
            OdgConnector connector = (OdgConnector) obj;
            graphic = readSvgShape(connector);
            setGluePointsFigure(connector, graphic);
            IntegerList glueList = new IntegerList(2);
            glueList.add(connector.getDrawStartShape());
            glueList.add(connector.getDrawEndShape());
            connectionList.put(graphic.ID, glueList);
        }
        else if(obj instanceof OdgLine)
        {
            // A line becomes a two-point polyline in absolute coordinates, keeping only those
            // custom glue points that lie on its ends.
            OdgLine line = (OdgLine) obj;
            graphic = buildPolyline(line, FigureType.POLYLINE);
            setGluePointsFigure(line, graphic);
        }
        else if(obj instanceof OdgEllipse)
        {
            // Ellipse objects are sampled with 90 points at 4-degree steps on a circle whose
            // radius is half the larger side, squeezed along the shorter axis by
            // getCompressedFigure and cut to the start and end angles by getCircumference. A 40 by
            // 20 ellipse gives radius 20 with y scaled by 0.5.
            OdgEllipse ellipse = (OdgEllipse) obj;
            String value = ellipse.getDrawKind();
            int slices = 90;
            double sliceAngle = 2.0 * Math.PI / slices; // angle increment
            double sidesX = ellipse.getSvgWidth();
            double sidesY = ellipse.getSvgHeight();
            double Axe = Math.max(sidesX, sidesY) / 2.0;
            double angle1 = Math.toRadians(ellipse.getDrawStartAngle());
            double angle2 = Math.toRadians(ellipse.getDrawEndAngle());
            BaseGraphic.RealPoints result = getCompressedFigure(sidesX, sidesY, slices, sliceAngle, Axe);
            List<BaseGraphic.RealPoint> realPoints = getCircumference(angle1, angle2, result);
            switch (value)
            {
                //an open circle arc has the kind "arc"
                case "arc":
                    graphic = buildPolyline(realPoints, ellipse, FigureType.POLYLINE);
                    break;
                //a piece of a circle has the kind "cut"
                case "cut":
                    // For a cut the scale is 1 for the rest of this call, which includes text and
                    // glue-point placement; it returns to 0.01 at the end.
                    scaleX = 1;
                    scaleY = 1;
                    graphic = buildPolyline(realPoints, ellipse, FigureType.POLYGON);
                    break;
                //a full circle or ellipse has the kind "circle" or "ellipse"
                case "circle":
                case "ellipse":
                    graphic = buildRectangle(ellipse, FigureType.ELLIPSE);
                    break;
            }
            // Kinds other than arc, cut, circle and ellipse leave no graphic.
            assert graphic != null;
            // The origin is the ellipse centre: half the size added to svg x and y, or that
            // half-size offset rotated by the angle when the graphic is rotated.
            if (graphic.TransProps != null && !SchemeUtils.isEqual(graphic.TransProps.Angle, 0)) {
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(ellipse.getSvgWidth() / 2, ellipse.getSvgHeight() / 2, graphic.TransProps.Angle);
                graphic.OrgX = ellipse.getSvgX() + p.X;
                graphic.OrgY = ellipse.getSvgY() + p.Y;
            } else {
                graphic.OrgX = ellipse.getSvgX() + ellipse.getSvgWidth() / 2;
                graphic.OrgY = ellipse.getSvgY() + ellipse.getSvgHeight() / 2;
            }
        }
        else if(obj instanceof OdgFrame)
        {
            OdgFrame frame = (OdgFrame) obj;
            // Frames yield a table, an image or a text paragraph; any other frame produces
            // nothing.
            if(frame.isTable())
            {
                graphic = buildTable(frame);
            }
            else if(frame.isPicture())
            {
                graphic = buildRectangle(frame, FigureType.IMAGE);
            }
            else if(frame.isTextBox())
            {
                graphic = buildRectangle(frame, FigureType.PARAGRAPH);
            }
            else return;
        }
        else
        {
            // Other figures: explicit point lists become a polyline or polygon and a path is built
            // by readSvgShape. The result's origin is recomputed from its points, and calcPosition
            // places it in the svg box, reversing the angle when exactly one axis is mirrored.
            OdgFigure figure = (OdgFigure) obj;
            if(figure.isPolyline())
            {
                graphic = buildPolyline(figure.getPoints(), figure, FigureType.POLYLINE);
            }
            else if(figure.isPolygon())
            {
                graphic = buildPolyline(figure.getPoints(), figure, FigureType.POLYGON);
            }
            else if(figure.isPath())
            {
                graphic = readSvgShape(obj);
            }
            if(graphic != null)
            {
                boolean mirrorHorizontal = false;
                boolean mirrorVertical = false;
                OdgEnhancedGeometry geometry = figure.getGeometry();
                if(geometry != null)
                {
                    mirrorHorizontal = geometry.isMirrorHorizontal();
                    mirrorVertical = geometry.isMirrorVertical();
                }
                graphic.calcOrgAndAjust(Integer.MAX_VALUE, true);
                calcPosition(graphic, figure, true, mirrorHorizontal != mirrorVertical);
            }
            // A rectangle figure replaces whatever was built above with a box shape.
            if(figure.isRect())
            {
                graphic = buildRectangle(figure, FigureType.RECTANGLE);
            }
        }
        // Nothing to add, for example after an unreadable picture.
        if(graphic == null) return;
        ArrayList<BaseGraphic> doublesFigure = new ArrayList<>();
        boolean isPictureWithText = false;
        if(obj instanceof OdgFrame)
        {
            OdgFrame frame = (OdgFrame) obj;
            if(frame.isPicture() && frame.getImage().hasText()) isPictureWithText = true;
        }
        // Shapes with text, except lines, and pictures whose image carries text are wrapped into a
        // new block holding the shape and an attribute definition with the text. The block takes
        // over the rotation and the inner shape's angle becomes 0, so the rotation is applied
        // once.
        if(obj.hasText() && !(obj instanceof OdgLine) || isPictureWithText)
        {
            GraphicBlock gb = new GraphicBlock();
            gb.SourceID = Core.generateId();
            gb.GluePoints = new ArrayList<>();
            gb.Objects = new ArrayList<>();
            gb.ID = Core.generateId();
            gb.LayerID = graphic.LayerID;
            gb.setEngine(engine);
            gb.TransProps = new TransformProps();
            if(graphic.StringProps != null)
            {
                gb.setCaption(graphic.StringProps.Caption);
            }
            if(graphic.TransProps != null)
            {
                gb.TransProps.Angle = graphic.TransProps.Angle;
                graphic.TransProps.Angle = 0.0;
            }
            gb.Objects.add(graphic);
            gb.calcOrgAndAjust(Integer.MAX_VALUE, true);
            AttributeDef attribute = new AttributeDef();
            assignText(attribute, obj, graphic);
            double height = gb.MaxPtY - gb.MinPtY;
            double width = gb.MaxPtX - gb.MinPtX;
            if(obj instanceof OdgFigure)
            {
                OdgFigure figure = (OdgFigure) obj;
                // When the block's bounds exceed the svg box, the attribute moves by half the
                // excess: a block height of 24 against an svg height of 20 gives dy = -2.
                double dy = (figure.getSvgHeight() - height) / 2.0;
                double dx = (figure.getSvgWidth() - width) / 2.0;
                if(dy < 0)
                {
                    attribute.OrgY += dy;
                }
                if(dx < 0)
                {
                    attribute.OrgX += dx;
                }
            }
            gb.Objects.add(attribute);
            graphic = gb;
        }
        else if(obj.hasText())
        {
            // The remaining text belongs to a line or connector and becomes a separate paragraph
            // at the line's origin, stored beside the line rather than grouped with it.
            Paragraph paragraph = new Paragraph();
            assignText(paragraph, obj, graphic);
            paragraph.ShowBackground = false;
            paragraph.OrgX = graphic.OrgX;
            paragraph.OrgY = graphic.OrgY;
            OdgLine line = (OdgLine) obj;
            if(!(obj instanceof OdgConnector))
            {
                // For a plain line the paragraph is rotated by the line angle and is as wide as
                // the line is long: ends (0,0) and (30,40) give 50.
                paragraph.TransProps = new TransformProps();
                paragraph.TransProps.Angle = line.getRotateAngle();
                double x = Math.abs(line.getSvgX2() - line.getSvgX1());
                double y = Math.abs(line.getSvgY2() - line.getSvgY1());
                paragraph.SideX = Math.sqrt(x * x + y * y);
                paragraph.ShowBackground = false;
            }
            else
            {
                // A connector's paragraph takes the size of the box spanned by its two end
                // coordinates.
                paragraph.SideX = Math.abs(line.getSvgX2() - line.getSvgX1());
                paragraph.SideY = Math.abs(line.getSvgY2() - line.getSvgY1());
            }
            doublesFigure.add(paragraph);
        }
        // The list holds the paragraph first, if any, then the shape.
        doublesFigure.add(graphic);
        for(BaseGraphic bg: doublesFigure)
        {
            if(obj instanceof OdgFigure)
            {
                if(bg instanceof GraphicBlock)
                {
                    // For a block, the figure's svg size is replaced by the block's bounds, so the
                    // glue points computed next use the block's size.
                    double newHeight = ((GraphicBlock) bg).MaxPtY - ((GraphicBlock) bg).MinPtY;
                    double newWidth = ((GraphicBlock) bg).MaxPtX - ((GraphicBlock) bg).MinPtX;
                    ((OdgFigure) obj).setSvgHeight(newHeight);
                    ((OdgFigure) obj).setSvgWidth(newWidth);
                }
                // The draw ID first maps to the outer block; the put below uses the same key and
                // replaces it with this graphic's ID, so after the loop the draw ID points to the
                // last graphic handled, the shape.
                if(obj.hasDrawId() && block != null)
                {
                    connectionId.put(obj.getDrawId(), block.ID);
                }
                setGluePointsFigure(obj, bg);
            }
            if(obj.hasDrawId())
            {
                connectionId.put(obj.getDrawId(), bg.ID);
            }
            // Applies the top-margin shift computed above.
            bg.OrgY -= shiftMarginTop;
            // Without a collector block the graphic goes straight to shapeHash; otherwise the
            // caller decides how the block's contents are stored.
            if(block == null)
            {
                shapeHash.put(bg.ID, bg);
            }
            else
            {
                block.Objects.add(bg);
            }
            // Kept for connectFigure, which reads glue indices and sizes from the source object.
            graphicObjectLinkedHashMap.put(bg, obj);
        }
        doublesFigure.clear();
        // Restores the default scale so the next figure does not inherit this figure's factor.
        scaleX = 0.01;
        scaleY = 0.01;
    }

    /**
     * Conversion separate shape and initial reading.
     * @param shape is external elements of the graphic document.
     * @param block is great graphic document.
     * @param properties is standard reducing for drawing scale.
     **/
    private void convertFigure(OdgGraphicGroup shape, GraphicBlock block,
        OdgStylePageLayoutProperties properties)
    {
        // Registers the group's draw ID to its block, then converts each child into the block;
        // non-empty nested groups become nested blocks with their own origin and the layer of
        // their first child.
        if(block == null) return;
        if(shape.hasDrawId())
        {
            connectionId.put(shape.getDrawId(), block.ID);
        }
        int cnt = shape.childShape.size();
        for(int i = 0; i < cnt; i++)
        {
            OdgGraphicObject obj = shape.childShape.get(i);
            if(obj instanceof OdgGraphicGroup)
            {
                OdgGraphicGroup group = (OdgGraphicGroup) obj;
                if(group.childShape != null && !group.childShape.isEmpty())
                {
                    GraphicBlock gb = new GraphicBlock();
                    gb.setEngine(engine);
                    gb.ID = Core.generateId();
                    gb.Objects = new ArrayList<>();
                    convertFigure(group, gb, properties);
                    gb.LayerID = gb.Objects.get(0).LayerID;
                    gb.calcOrgAndAjust(Integer.MAX_VALUE, true);
                    block.Objects.add(gb);
                }
                // The block caption is set from this group's name whenever a child group is met,
                // so a group without subgroups gets no caption here.
                block.StringProps = new TextProps();
                block.StringProps.Caption = shape.getDrawName();
            }
            else
            {
                convertFigure(obj, block, properties);
            }
        }
    }

    /**
     * Conversion current page layout.
     * @param page is a standard reduction in scale.
     * @return conversion values.
     **/
    private SchemePageLayout convertPageLayout(OdgStylePageLayoutProperties page)
    {
        SchemePageLayout layout = new SchemePageLayout();
        double pageWidth = page.getFoPageWidth();
        double pageHeight = page.getFoPageHeight();
        // Size, orientation and format are set only when both page dimensions are positive;
        // margins are copied, truncated to whole units, in every case.
        if(page.getFoPageWidth() > 0 && page.getFoPageHeight() > 0)
        {
            layout.setActive(true);
            boolean portrait = page.getPrintOrientation().equals("portrait");
            layout.setPortrait(portrait);
            int w = (int) Math.round(pageWidth);
            int h = (int) Math.round(pageHeight);
            // v1 and v2 are the width and height read in portrait order: a landscape page 297 wide
            // and 210 high gives v1 = 210 and v2 = 297, so both orientations match the same pair.
            int v1 = portrait ? w : h;
            int v2 = portrait ? h : w;
            int format = 0;
            // Each listed size pair maps to a fixed format code from 1 to 7, and any other size
            // keeps 0. A portrait page of 210.2 by 297 rounds to 210 and 297 and selects 5.
            if(v1 == 105 && v2 == 148)
                format = 7;
            else if(v1 == 148 && v2 == 210)
                format = 6;
            else if(v1 == 210 && v2 == 297)
                format = 5;
            else if(v1 == 297 && v2 == 420)
                format = 4;
            else if(v1 == 420 && v2 == 594)
                format = 3;
            else if(v1 == 594 && v2 == 841)
                format = 2;
            else if(v1 == 841 && v2 == 1189)
                format = 1;
            layout.setFormat(format);
            // Only an unlisted format stores the explicit rounded width and height.
            if(format == 0)
            {
                layout.setWidth(w);
                layout.setHeight(h);
            }
        }
        layout.setLeftField((int) page.getFoMarginLeft());
        layout.setRightField((int) page.getFoMarginRight());
        layout.setTopField((int) page.getFoMarginTop());
        layout.setBottomField((int) page.getFoMarginBottom());
        return layout;
    }

    /**
     * Recreate extension file.
     * @param fileName is a file name
     * @return extension file.
     **/
    private String getExtension(String fileName)
    {
        // "a.b.png" gives "png"; a name without a dot gives an empty string.
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

    /**
     * Conversion bitmap image shape.
     * @param image is parameters picture.
     * @param phxImage is the image object to fill.
     * @return the filled image, or null if the picture can't be read.
     **/
    private PhxImage convertBitmap(OdgImage image, PhxImage phxImage)
    {
        String fileName = image.getFileName();
        // The extension comes from the file name, or from the image type when the name has none; a
        // null type stops the conversion.
        String fileExtension = getExtension(fileName).isEmpty() ?
            image.getType() : getExtension(fileName);
        if(fileExtension == null) return null;
        // An empty file name means the data is embedded in the image element; otherwise the bytes
        // are looked up in the document's picture map by file name.
        byte[] bytes = fileName.isEmpty() ? image.binaryData() : odg.getPictures().get(fileName);
        try
        {
            // The original bytes are kept only for bmp, jpeg, jpg and png; any other format is
            // re-encoded as PNG below.
            phxImage.StoreImage = "bmp".equalsIgnoreCase(fileExtension) || "jpeg".equalsIgnoreCase(fileExtension) ||
                "jpg".equalsIgnoreCase(fileExtension) || "png".equalsIgnoreCase(fileExtension);
            if(phxImage.StoreImage) phxImage.Content = bytes;
            BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO returns null for a format it cannot read, and the picture is then dropped.
            if(bmp == null) return null;
            bmp = SchemeUtils.transformImageToABGR(bmp);
            // Pixel data is taken after conversion to ABGR, and ImageSize is its length.
            phxImage.Bmp = SchemeUtils.getImagePixels24(bmp);
            phxImage.BmpHeight =(bmp).getHeight();
            phxImage.BmpWidth = bmp.getWidth();
            if(phxImage.Bmp != null)
            {
                phxImage.ImageSize = phxImage.Bmp.length;
            }
            // Fallback storage is the decoded image written as PNG; StoreImage is true only if
            // that produced bytes.
            if(phxImage.Content == null)
            {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                ImageIO.write(bmp, "png", content);
                content.flush();
                phxImage.Content = content.toByteArray();
                phxImage.StoreImage = phxImage.Content.length > 0;
            }
        }
        catch(IOException e)
        {
            // After an I/O error the image is still returned with whatever fields were already
            // filled.
            e.printStackTrace();
        }
        phxImage.initClipPoints();
        return phxImage;
    }

    /**
     * Parsing of the file.
     * @param content is content file.
     * @return document odg.
     * @throws Exception on error.
     **/
    private Odg parseOdg(byte[] content)
        throws Exception
    {
        // Null or empty content is rejected before any status message is sent.
        if(content == null || content.length == 0) return null;
        putStateCaption();
        Odg odg;
        putStateText("Статус: анализ объектов схемы");
        Core.logger.info("Выполняется анализ документа Draw");
        odg = new Odg();
        // The parts are parsed in a fixed order, metadata, settings, styles, content and pictures,
        // into a new Odg that also becomes the reader's current document.
        OdgParser parser = new OdgParser(content, isFlatOdg);
        odg.setMeta(parser.parseMeta());
        odg.setSettings(parser.parseSettings());
        odg.setStyles(parser.parseStyles());
        odg.setContent(parser.parseContent());
        odg.setPictures(parser.getPictures());
        this.odg = odg;
        return odg;
    }

    /**
     * Collects all the tags schema.
     * @throws IOException on error.
     **/
    private void initBasicTags()
        throws IOException
    {
        // Places a fixed sequence of property objects built by createPropObject; since importOdg
        // calls this before the page loop, they precede every page object.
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
     * Initializes properties object schema.
     * @param type is a type for the object scheme.
     * @param shape is graphical shape.
     * @return change property such as a location and size object.
     * @throws IOException on error.
     **/
    private SchemeObject init(int type, BaseGraphic shape)
        throws IOException
    {
        // Wraps a graphic into a scheme object of the given type with its binary params, the
        // stored author and time, revision 1 and the next running order.
        SchemeObject object = new SchemeObject(shape.ID, type);
        object.setParams(shape.asBinary());
        object.setLastModUser(userId);
        object.setOrder(order++);
        object.setLastModTime(modifiedTime);
        object.setRevision(1);
        return object;
    }

    /**
     * Feedback method for the user status.
     * @throws Exception on error.
     **/
    private void putStateCaption()
        throws Exception
    {
        if(stateHost == null) return;
        stateHost.putRequestStateCaption("Выполняется импорт схемы");
    }

    /**
     * Feedback method for the user status.
     * @param value - line available to the user.
     * @throws Exception on error.
     **/
    private void putStateText(String value)
        throws Exception
    {
        if(stateHost == null) return;
        stateHost.putRequestStateText(value);
    }

    /**
     * Forms the polygon, polyline, region, and spline.
     * @param figure is figures in an external document.
     * @return ready-made graphic object.
     **/
    private BaseGraphic readShape(OdgFigure figure)
    {
        assert figure != null;
        // Every piece built from the command list goes into this block; a block with more than one
        // piece is returned whole, otherwise its only piece is returned.
        GraphicBlock block = new GraphicBlock();
        block.SourceID = Core.generateId();
        block.GluePoints = new ArrayList<>();
        block.Objects = new ArrayList<>();
        block.ID = Core.generateId();
        block.setCaption(figure.getDrawName());
        block.setEngine(engine);
        OdgEnhancedGeometry geometry = figure.getGeometry();
        List<OdgCommand> listOdgCommand = geometry == null ?
            null : geometry.getDrawListOdgCommand();
        List<BaseGraphic.RealPoint> points = new ArrayList<>();
        List<List<BaseGraphic.RealPoint>> pointsLists = new ArrayList<>();
        List<Polygon> polygons = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        // priorityCommand records the command kind dominating the current subpath (L, C, Q, U, W,
        // B, F or DRAWOOO). It decides whether a finished subpath becomes a polyline, polygon or
        // region and how N assembles the result; N resets it to null.
        String priorityCommand = null;
        // Cleared when an L subpath ends just before S; N then keeps L polygons separate instead
        // of merging them.
        boolean isTrajectoriesShaded = true;
        // Set when points were rebuilt and tripled for a following C, so the closing Z of that
        // curve adds extra end points.
        boolean isRepeatingEnd = false;
        // Alternates over a run of X commands or of Y commands to switch the quarter-ellipse
        // centre between the two corners.
        boolean isRepeating = false;
        // Set by U, T and arc commands. Later L points are then stored relative to the last arc
        // centre, the final origin is not recomputed from the points, and calcPosition stores no
        // centre offset.
        boolean isDisplaced = false;
        // Records that some L was seen, which changes how a C subpath is closed.
        boolean hasL = false;
        // Centre of the last arc or quarter ellipse, reused by later L points when isDisplaced is
        // set.
        double centerX = 0.0;
        double centerY = 0.0;
        // Counts subpaths ended by Z after an L; N merges the L polygons into one only when this
        // exceeds 1.
        double multiplePredominanceZ = 0.0;
        if(listOdgCommand != null)
        {
            int cnti = listOdgCommand.size();
            for(int i = 0; i < cnti; i++)
            {
                OdgCommand command = listOdgCommand.get(i);
                assert command != null;
                switch(command.nameCommand)
                {
                    case "M":
                    {
                        //command M is the beginning element or nod
                        points.add(command.pointTo.asRealPoint());
                        break;
                    }
                    case "L":
                    {
                        //commands L is a broken line or spline
                        hasL = true;
                        // The first drawing command of a path makes L the priority if nothing else
                        // has set it.
                        if(priorityCommand == null) priorityCommand = "L";
                        RealPoint lineToPoint = new RealPoint();
                        // After an arc the point is stored relative to that arc's centre, like the
                        // arc points themselves.
                        if(isDisplaced)
                        {
                            lineToPoint.X = command.pointTo.getX() - centerX;
                            lineToPoint.Y = command.pointTo.getY() - centerY;
                            points.add(lineToPoint);
                        }
                        else
                        {
                            if(!priorityCommand.equals("Q"))
                            {
                                //in this case we apply the approach of drawing a line segment
                                points.add(command.pointTo.asRealPoint());
                            }
                            else
                            {
                                // After a Q the line end is added three times, matching how Q
                                // stores its end points.
                                for(int j = 0; j < 3; j++)
                                    points.add(command.pointTo.asRealPoint());
                            }
                        }
                        // The subpath ends when the next command is Z, M, S, N or F, and what gets
                        // built depends on the priority.
                        String nameCommand = listOdgCommand.get(i + 1).nameCommand;
                        //we anticipate what is the material building line dislocation or a simple polyline
                        if(nameCommand.equals("Z") || nameCommand.equals("M")||
                            nameCommand.equals("S") || nameCommand.equals("N") ||
                            nameCommand.equals("F"))
                        {
                            //in this case, we refuse to collect vertices and execute the command F
                            switch (priorityCommand)
                            {
                                case "Q":
                                {
                                    //commands Q more value then Z
                                    points.add(command.pointTo.asRealPoint());
                                    // The line end is thus present once more, and buildPolyline
                                    // closes the region by repeating its first point.
                                    Region region = (Region) buildPolyline(points, figure,
                                        FigureType.REGION, false);
                                    regions.add(region);
                                    break;
                                }
                                case "C":
                                {
                                    //commands C more value then Z
                                    points.remove(lineToPoint);
                                    // With this L's point removed, the region is built from the
                                    // curve points and closed with the first point.
                                    Region region = (Region) buildPolyline(points, figure,
                                        FigureType.REGION, false);
                                    regions.add(region);
                                    break;
                                }
                                case "L":
                                {
                                    //if not found command Z process command L
                                    if(points.size() == 2 || nameCommand.equals("F"))
                                    {
                                        //drawing an ordinary broken line(draw line)
                                        Polyline polyline = (Polyline) buildPolyline(points,
                                            figure, FigureType.POLYLINE, false);
                                        block.Objects.add(polyline);
                                        break;
                                    }
                                    else if(nameCommand.equals("M"))
                                    {
                                        // Before another M the points are kept as an open list; N
                                        // turns such lists into polygons under L priority or into
                                        // polylines under F priority.
                                        List<RealPoint> list = new ArrayList<>(points);
                                        pointsLists.add(list);
                                        break;
                                    }
                                    // Any other L subpath is closed as a polygon and waits in
                                    // polygons until N.
                                    Polygon polygon = (Polygon) buildPolyline(points, figure,
                                        FigureType.POLYGON, false);
                                    polygons.add(polygon);
                                    break;
                                }
                                case "F":
                                    //it's command F here we form of all lines enclosed in layouts
                                    for(int j = 0; j < points.size() - 1; j++)
                                    {
                                        List<RealPoint> list = new ArrayList<>();
                                        list.add(points.get(j));
                                        list.add(points.get(j + 1));
                                        Polyline polyline = (Polyline) buildPolyline(list, figure,
                                            FigureType.POLYLINE, false);
                                        block.Objects.add(polyline);
                                        list.clear();
                                    }
                                    break;
                            }
                            if(nameCommand.equals("Z"))
                            {
                                //incrementing a command if there is a command M between the two
                                multiplePredominanceZ++;
                            }
                            if(nameCommand.equals("S"))
                            {
                                //disabling verification command Z within a single figure
                                isTrajectoriesShaded = false;
                            }
                            // Z after arcs under W or B priority also keeps the current points as
                            // a polygon, since the switch above has no case for those priorities.
                            if(nameCommand.equals("Z") && (
                                priorityCommand.equals("W") || priorityCommand.equals("B")))
                            {
                                //filter command Z to top up the main polygon for command U
                                Polygon polygon = (Polygon) buildPolyline(points, figure, FigureType.POLYGON, false);
                                polygons.add(polygon);
                            }
                            // Every subpath ending starts a new point list.
                            points.clear();
                        }
                        // Before the first Q, the points collected so far are tripled to match the
                        // Q layout: [A, B] becomes [A, A, A, B, B, B].
                        if(nameCommand.equals("Q") && !priorityCommand.equals("Q"))
                        {
                            //addition repeating point to fill in the line area
                            ArrayList<RealPoint> real = new ArrayList<>();
                            for(RealPoint realPoint : points)
                            {
                                for(int j = 0; j < 3; j++)
                                {
                                    real.add(realPoint);
                                }
                            }
                            points = real;
                        }
                        // Before the first C, points are rebuilt from the run of L and M commands
                        // ending at this one, collected backwards and then reversed; the first
                        // stays single and the rest are tripled. M P0, L P1, L P2 gives P0, P1,
                        // P1, P1, P2, P2, P2.
                        if(nameCommand.equals("C") && !priorityCommand.equals("C"))
                        {
                            //addition repeating point to community lines and spline
                            points.clear();
                            Deque<Point> pointQueue = new LinkedList<>();
                            for(int counter = i; counter >= 0 && (listOdgCommand.get(counter).
                                nameCommand.equals("L") || listOdgCommand.get(counter).
                                nameCommand.equals("M")); counter--)
                            {
                                pointQueue.add(listOdgCommand.get(counter).pointTo);
                            }
                            Point p;
                            while((p = pointQueue.pollLast()) != null)
                            {
                                points.add(p.asRealPoint());
                            }
                            List<RealPoint> list = new ArrayList<>();
                            list.add(points.get(0));
                            for(int k = 1; k < points.size(); k++)
                            {
                                list.add(points.get(k));
                                list.add(points.get(k));
                                list.add(points.get(k));
                            }
                            points.clear();
                            points.addAll(list);
                            // Tells the closing Z of the curve to add the extra end points.
                            isRepeatingEnd = true;
                        }
                        break;
                    }
                    case "C":
                    {
                        //it's command spline as a support point
                        priorityCommand = "C";
                        // Only the end point of each C is stored; its control points are not used.
                        Point point = command.pointTo;
                        RealPoint realPoint = point.asRealPoint();
                        points.add(realPoint);
                        // The next command decides: Z closes a region, L repeats this point, F or
                        // N emits an open spline.
                        String nameCommandEnd = listOdgCommand.get(i + 1).nameCommand;
                        if(nameCommandEnd.equals("Z"))
                        {
                            //additional points for filling the enclosed line
                            if(isRepeatingEnd)
                            {//when returning straight to the converter line "L"
                                // After the L-to-C rebuild the last point is repeated and the
                                // first appended, closing the outline.
                                int size = points.size();
                                points.add(points.get(size - 1));
                                points.add(points.get(0));
                                isRepeatingEnd = false;
                            }
                            else if(hasL)
                            {//when curvy converted line "C"
                                // With an earlier L but no rebuild, the first point is appended
                                // twice.
                                points.add(points.get(0));
                                points.add(points.get(0));
                            }
                            else
                            {//by default a spline command C
                                // A pure C path drops its own last point, and buildPolyline closes
                                // the region with the first point.
                                points.remove(realPoint);
                            }
                            Region region = (Region) buildPolyline(points, figure, FigureType.REGION, false);
                            regions.add(region);
                            points.clear();
                        }
                        if(nameCommandEnd.equals("L"))
                        {
                            // Before an L the point ends up present three times in total.
                            points.add(realPoint);
                            points.add(realPoint);
                        }
                        if(nameCommandEnd.equals("F") || listOdgCommand.get(i + 1).nameCommand.equals("N"))
                        {
                            //formation of a spline outside the filling area
                            List<RealPoint> list = new ArrayList<>(points);
                            Spline spline = (Spline) buildPolyline(list, figure, FigureType.SPLINE, false);
                            block.Objects.add(spline);
                            points.clear();
                        }
                        break;
                    }
                    case "Q":
                    {
                        //it's command spline as the quadratic control point
                        priorityCommand = "Q";
                        // The quadratic command carries four integers: control point x and y, then
                        // end point x and y.
                        int x1 = command.angleEllipse.get(0);
                        int y1 = command.angleEllipse.get(1);
                        int x = command.angleEllipse.get(2);
                        int y = command.angleEllipse.get(3);
                        //elimination of the replicated points in the exit from quadratic order spline
                        String nameCommand = listOdgCommand.get(i - 1).nameCommand;
                        // An L just before this Q left its end in the list; one copy of it is
                        // removed so the control point follows the earlier points directly.
                        if(nameCommand.equals("L"))
                        {
                            RealPoint realPoint = points.get(points.size() - 1);
                            points.remove(realPoint);
                        }
                        // The control point goes in once and the end point three times.
                        points.add(new RealPoint(x1, y1));
                        for(int j = 0; j < 3; j++)
                        {
                            points.add(new RealPoint(x, y));
                        }
                        String nameCommandEnd = listOdgCommand.get(i + 1).nameCommand;
                        // When another Q follows, one copy of the end is dropped so the next
                        // segment shares it; Z instead closes the points into a region.
                        if(nameCommandEnd.equals("Q"))
                        {
                            RealPoint realPoint = points.get(points.size() - 1);
                            points.remove(realPoint);
                        }
                        else if(nameCommandEnd.equals("Z"))
                        {
                            Region region = (Region) buildPolyline(points, figure, FigureType.REGION, false);
                            regions.add(region);
                            points.clear();
                        }
                        break;
                    }
                    case "U":
                    case "T":
                    {
                        //it's command of the parallel command U
                        isDisplaced = true;
                        // U and T draw a full or partial circle: values 0 and 1, scaled, become
                        // the polygon's origin, 2 and 3 give the size, and 5 the sweep in degrees
                        // capped at 360. Ninety points start at angle 0 in steps of sweep/90 on a
                        // radius of twice the larger half-size; size 100 by 60 with sweep 360
                        // gives radius 100 in 4-degree steps.
                        priorityCommand = "U";
                        IntegerList list = command.angleEllipse;
                        int slices = 90;
                        double sliceAngle = Math.toRadians(Math.min(list.get(5), 360)) / slices; //angle increment
                        double sidesX = Math.abs(list.get(2) / 2);
                        double sidesY = Math.abs(list.get(3) / 2);
                        double Axe = Math.max(sidesX, sidesY);
                        for(int z = 0; z < slices; z++)
                        {
                            double x2 = Axe * Math.cos(sliceAngle * z);
                            double y2 = Axe * Math.sin(sliceAngle * z);
                            points.add(new RealPoint(x2 * 2, y2 * 2));
                        }
                        Polygon polygon = (Polygon) buildPolyline(points, figure, FigureType.POLYGON, false);
                        polygon.OrgX = list.get(0) * scaleX;
                        polygon.OrgY = list.get(1) * scaleY;
                        polygons.add(polygon);
                        // At a subpath end only the point list is cleared; the polygon stays in
                        // polygons until N merges or adds it.
                        String nameCommand = listOdgCommand.get(i + 1).nameCommand;
                        if(nameCommand.equals("Z") || nameCommand.equals("M") ||
                            nameCommand.equals("S") || nameCommand.equals("N"))
                        {
                            points.clear();
                        }
                        break;
                    }
                    case "B":
                    case "W":
                    case "A":
                    case "V":
                    {
                        //it's command of the circular command W,V,A
                        isDisplaced = true;
                        // Arc commands take four points: the first two span the ellipse box, the
                        // third is the start and the fourth the end. Everything is computed
                        // relative to the box centre, which also becomes the displacement for
                        // later L points.
                        List<Point> list2 = command.arcEllipse;
                        double x1r = list2.get(0).getX();
                        double y1r = list2.get(0).getY();
                        double x2r = list2.get(1).getX();
                        double y2r = list2.get(1).getY();
                        double x3r = list2.get(2).getX();
                        double y3r = list2.get(2).getY();
                        double x4r = list2.get(3).getX();
                        double y4r = list2.get(3).getY();
                        centerX = (x1r + x2r) / 2.0;
                        centerY = (y1r + y2r) / 2.0;
                        double startX = x3r - centerX;
                        double startY = y3r - centerY;
                        double endX = x4r - centerX;
                        double endY = y4r - centerY;
                        // Start and end angles are brought into the range [0, 2π).
                        double angle1 = calcAngle(startX, startY);
                        double angle2 = calcAngle(endX, endY);
                        angle1 = angle1 < 0 ? angle1 + 2 * Math.PI : angle1;
                        angle2 = angle2 < 0 ? angle2 + 2 * Math.PI : angle2;
                        angle1 = angle1 >= (2 * Math.PI) ? angle1 - (2 * Math.PI) : angle1;
                        angle2 = angle2 >= (2 * Math.PI) ? angle2 - (2 * Math.PI) : angle2;
                        int slices = 90;
                        double sliceAngle = 2 * Math.PI / slices;
                        double sidesX = Math.abs(x2r - x1r) / 2;
                        double sidesY = Math.abs(y2r - y1r) / 2;
                        double Axe = Math.max(sidesX, sidesY);
                        // Ninety sample points around an ellipse with the box's half sizes,
                        // centred at the origin.
                        BaseGraphic.RealPoints result = getCompressedFigure(sidesX,
                            sidesY, slices, sliceAngle, Axe);
                        if(!command.nameCommand.equals("B") && !command.nameCommand.equals("A"))
                        {
                            // W and V walk in increasing angle: samples below angle1 are skipped
                            // and collection stops past angle2. When angle1 is larger, the walk
                            // runs to the last sample and a second pass adds samples up to angle2,
                            // wrapping through 0. The last sample counts as 2π.
                            priorityCommand = "W";
                            boolean flag = angle1 > angle2;
                            // The exact start point opens and the exact end point closes the
                            // sampled points; for a circle, start 90° and end 150° keep the
                            // samples at 92° through 148°.
                            points.add(new RealPoint(startX, startY));
                            int cnt = result.size();
                            int last = cnt - 1;
                            for(int z = 0; z < cnt; z++)
                            {
                                BaseGraphic.RealPoint p = result.get(z);
                                double t = z == last ? (2 * Math.PI) : calcAngle(p.X, p.Y);
                                if(t < angle1) continue;
                                if(!flag && t > angle2) break;
                                points.add(new RealPoint(p.X, p.Y));
                            }
                            if(flag)
                            {
                                int cnt1 = result.size();
                                int last1 = cnt1 - 1;
                                for(int v = 0; v < cnt1; v++)
                                {
                                    BaseGraphic.RealPoint p = result.get(v);
                                    double t = v == last1 ? (2 * Math.PI) : calcAngle(p.X, p.Y);
                                    if(t > angle2) break;
                                    points.add(new RealPoint(p.X, p.Y));
                                }
                            }
                            points.add(new RealPoint(endX, endY));
                        }
                        else
                        {
                            // B and A walk the reversed samples in decreasing angle from angle1
                            // towards angle2, wrapping the other way when angle1 is smaller; the
                            // first reversed sample counts as 2π, and no exact start or end point
                            // is added. A also drops the first point already in the list.
                            priorityCommand = "B";
                            if(command.nameCommand.equals("A")) points.remove(0);
                            boolean flag = angle1 < angle2;
                            Collections.reverse(result);
                            int cnt = result.size();
                            for(int z = 0; z < cnt; z++)
                            {
                                BaseGraphic.RealPoint p = result.get(z);
                                double t = z == 0 ? (2 * Math.PI) : calcAngle(p.X, p.Y);
                                if(t > angle1) continue;
                                if(!flag && t < angle2) break;
                                points.add(new RealPoint(p.X, p.Y));
                            }
                            if(flag)
                            {
                                int cnt1 = result.size();
                                for(int v = 0; v < cnt1; v++)
                                {
                                    BaseGraphic.RealPoint p = result.get(v);
                                    double t = v == 0 ? (2 * Math.PI) : calcAngle(p.X, p.Y);
                                    if(t < angle2) break;
                                    RealPoint rp = new RealPoint();
                                    rp.X = p.X;
                                    rp.Y = p.Y;
                                    points.add(rp);
                                }
                            }
                        }
                        // Z closes the arc points into a polygon; N emits them as an open polyline
                        // with its origin recomputed.
                        String nameCommand = listOdgCommand.get(i + 1).nameCommand;
                        if(nameCommand.equals("Z"))
                        {
                            Polygon polygon = (Polygon) buildPolyline(points, figure, FigureType.POLYGON, false);
                            polygons.add(polygon);
                            points.clear();
                        }
                        if(nameCommand.equals("N"))
                        {
                            Polyline polyline = (Polyline) buildPolyline(points,
                                figure, FigureType.POLYLINE, false);
                            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
                            block.Objects.add(polyline);
                            points.clear();
                        }
                        break;
                    }
                    case "X":
                    {
                        //it's command of the quarter elliptic arc X
                        int lastPoint = points.size();
                        // Quarter ellipse from the last point to the target. Outside a run the
                        // centre is (last x, target y); inside a run of X commands it alternates
                        // to (target x, last y).
                        RealPoint lastRealPoint = points.get(lastPoint - 1);
                        double x1o = lastRealPoint.X;
                        double y1o = lastRealPoint.Y;
                        double x2o = command.pointTo.getX();
                        double y2o = command.pointTo.getY();
                        centerX = isRepeating ? x2o : x1o;
                        centerY = isRepeating ? y1o : y2o;
                        // isRepeating flips for the next X and resets when the next command is not
                        // an X.
                        isRepeating = !isRepeating;
                        if(!listOdgCommand.get(i + 1).nameCommand.equals("X"))
                        {
                            isRepeating = false;
                        }
                        double radiusX = Math.abs(x2o - x1o);
                        double radiusY = Math.abs(y2o - y1o);
                        // Angles are truncated to whole degrees. A negative end angle gets 360
                        // added; otherwise an end that is not exactly 90° after the start is set
                        // to 90° before it.
                        int startAngle = (int) Math.toDegrees(Math.atan2(y1o - centerY, x1o - centerX));
                        int endAngle = (int) Math.toDegrees(Math.atan2(y2o - centerY, x2o - centerX));
                        if (endAngle < 0) endAngle +=360;
                        else if (startAngle + 90 != endAngle)
                        {
                            endAngle = startAngle - 90;
                        }
                        //to form a quarter ellipse
                        final int DOTS = 25;
                        // 25 points from just after the start up to the end, then the exact
                        // target. Last (0,0) and target (10,10) give centre (0,10), start -90°,
                        // end 0° and step 3.6°, ending at (10,10).
                        double angleStep = (endAngle - startAngle) / (double) DOTS;
                        for(int j = 1; j <= DOTS; j++)
                        {
                            double angle = Math.toRadians(startAngle + j * angleStep);
                            double pointX = centerX + radiusX * Math.cos(angle);
                            double pointY = centerY + radiusY * Math.sin(angle);
                            points.add(new BaseGraphic.RealPoint(pointX, pointY));
                        }
                        points.add(new BaseGraphic.RealPoint(x2o, y2o));
                        String nameCommandEnd = listOdgCommand.get(i + 1).nameCommand;
                        // Z or F closes the points as a polygon, N emits an open polyline.
                        if(nameCommandEnd.equals("Z") || nameCommandEnd.equals("F"))
                        {
                            //in its absence, the command is a broken command L
                            if(priorityCommand == null) priorityCommand = "L";
                            Polygon generalPolygon = (Polygon) buildPolyline(points, figure,
                                FigureType.POLYGON, false);
                            polygons.add(generalPolygon);
                            points.clear();
                        }
                        if(nameCommandEnd.equals("N"))
                        {
                            //in its absence, the command is a broken command L
                            if(priorityCommand == null) priorityCommand = "L";
                            Polyline polyline = (Polyline) buildPolyline(points,
                                figure, FigureType.POLYLINE, false);
                            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
                            block.Objects.add(polyline);
                            points.clear();
                        }
                        break;
                    }
                    case "Y":
                    {
                        //it's command of the quarter elliptic arc Y
                        int lastPoint = points.size();
                        // Like X but with the centre on the other corner: outside a run it is
                        // (target x, last y), alternating inside a run of Y commands.
                        RealPoint lastRealPoint = points.get(lastPoint - 1);
                        double x1o2 = lastRealPoint.X;
                        double y1o2 = lastRealPoint.Y;
                        double x2o2 = command.pointTo.getX();
                        double y2o2 = command.pointTo.getY();
                        centerX = isRepeating ? x1o2 : x2o2;
                        centerY = isRepeating ? y2o2 : y1o2;
                        isRepeating = !isRepeating;
                        if(!listOdgCommand.get(i + 1).nameCommand.equals("Y"))
                        {
                            isRepeating = false;
                        }
                        double radiusX = Math.abs(x2o2 - x1o2);
                        double radiusY = Math.abs(y2o2 - y1o2);
                        int startAngle = (int) Math.toDegrees(Math.atan2(y1o2 - centerY, x1o2 - centerX));
                        int endAngle = (int) Math.toDegrees(Math.atan2(y2o2 - centerY, x2o2 - centerX));
                        // A negative end angle gets 360 added, and the pair 0° and 270° becomes 0°
                        // and -90°, so the sweep stays a quarter turn.
                        if (endAngle < 0) endAngle +=360;
                        if(startAngle == 0 && endAngle == 270) endAngle = -90;
                        //to form a quarter ellipse (centerX, centerY - is center, a = radiusX, b = radiusY)
                        final int DOTS2 = 25;
                        // 26 points including the start, with no extra target point. Last (0,0)
                        // and target (10,10) give centre (10,0), start 180°, end 90° and step
                        // -3.6°, ending at (10,10).
                        double angleStep = (endAngle - startAngle) / (double) DOTS2;
                        for(int j = 0; j <= DOTS2; j++)
                        {
                            double angle = Math.toRadians(startAngle + j * angleStep);
                            double pointX = centerX + radiusX * Math.cos(angle);
                            double pointY = centerY + radiusY * Math.sin(angle);
                            points.add(new BaseGraphic.RealPoint(pointX, pointY));
                        }
                        String nameCommandEnd = listOdgCommand.get(i + 1).nameCommand;
                        if(nameCommandEnd.equals("Z") || nameCommandEnd.equals("F"))
                        {
                            //in its absence, the command is a broken command L
                            if(priorityCommand == null) priorityCommand = "L";
                            Polygon polygon = (Polygon) buildPolyline(points, figure, FigureType.POLYGON, false);
                            polygons.add(polygon);
                            points.clear();
                        }
                        if(nameCommandEnd.equals("N"))
                        {
                            //in its absence, the command is a broken command L
                            if(priorityCommand == null) priorityCommand = "L";
                            Polyline polyline = (Polyline) buildPolyline(points, figure,
                                FigureType.POLYLINE, false);
                            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
                            block.Objects.add(polyline);
                            points.clear();
                        }
                        break;
                    }
                    case "G":
                    {
                        //it's command arc command G
                        //in its absence, the command is a broken command L
                        if(priorityCommand == null) priorityCommand = "L";
                        // Elliptic arc from the last point: values 0 and 1 are the radii, 2 the
                        // start angle and 3 the sweep, in degrees. The centre is the last point
                        // minus the radius offset at the start angle; last (100,50), radii 50,
                        // start 0° and sweep 90° give centre (50,50) and end (50,100).
                        int sizePoints = points.size();
                        RealPoint lastPoint2 = points.get(sizePoints - 1);
                        double x1o3 = lastPoint2.X;
                        double y1o3 = lastPoint2.Y;
                        double radiusX2 = command.angleEllipse.get(0);
                        double radiusY2 = command.angleEllipse.get(1);
                        int startAngle2 = command.angleEllipse.get(2);
                        int swingAngle = command.angleEllipse.get(3);
                        int endAngle2 = startAngle2 + swingAngle;
                        double dx = radiusX2 * Math.cos(Math.toRadians((double) startAngle2));
                        double dy = radiusY2 * Math.sin(Math.toRadians((double) startAngle2));
                        centerX = x1o3 - dx;
                        centerY = y1o3 - dy;
                        // When twice a radius divided by 100 has the same whole part as the svg
                        // size on that axis, the centre coordinate is set to the radius itself.
                        if(comparison(2 * radiusX2 / 100.0, figure.getSvgWidth()))
                        {
                            centerX = radiusX2;
                        }
                        if(comparison(2 * radiusY2 / 100.0, figure.getSvgHeight()))
                        {
                            centerY = radiusY2;
                        }
                        //to form an arc (centerX, centerY is center, a = radiusX2, b = radiusY2)
                        final int DOTS3 = 25;
                        // 25 points after the start point in equal angle steps.
                        double angleStep2 = (double) (endAngle2 - startAngle2) / (double) DOTS3;
                        for(int j = 1; j <= DOTS3; j++)
                        {
                            double angle = Math.toRadians(startAngle2 + j * angleStep2);
                            double pointX = centerX + radiusX2 * Math.cos(angle);
                            double pointY = centerY + radiusY2 * Math.sin(angle);
                            points.add(new BaseGraphic.RealPoint(pointX, pointY));
                        }
                        String nameCommandEnd = listOdgCommand.get(i + 1).nameCommand;
                        // The next command decides: G under Q repeats the last point; Z closes a
                        // polygon, or a region under Q; N, F or M emit an open polyline; Q adds
                        // the last point three more times.
                        if(nameCommandEnd.equals("G") && priorityCommand != null
                            && priorityCommand.equals("Q"))
                        {
                            List<RealPoint> tmpList = points;
                            RealPoint point1 = tmpList.get(tmpList.size() - 1);
                            points.add(point1);
                        }
                        else if(nameCommandEnd.equals("Z") && priorityCommand != null
                            && !priorityCommand.equals("Q"))
                        {
                            Polygon polygon = (Polygon) buildPolyline(points, figure, FigureType.POLYGON, false);
                            polygons.add(polygon);
                            points.clear();
                        }
                        else if(nameCommandEnd.equals("Z") && priorityCommand != null
                            && priorityCommand.equals("Q"))
                        {
                            Region region = (Region) buildPolyline(points, figure, FigureType.REGION, false);
                            regions.add(region);
                            points.clear();
                        }
                        else if(nameCommandEnd.equals("N") || nameCommandEnd.equals("F") ||
                            nameCommandEnd.equals("M"))
                        {
                            //in its absence, the command is a broken command L
                            if(priorityCommand == null) priorityCommand = "L";
                            Polyline polyline = (Polyline) buildPolyline(points,
                                figure, FigureType.POLYLINE, false);
                            polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
                            block.Objects.add(polyline);
                            points.clear();
                        }
                        else if (nameCommandEnd.equals("Q"))
                        {
                            for(int j = 0; j < 3; j++)
                                points.add(points.get(points.size() - 1));
                        }
                        break;
                    }
                    case "N":
                        // N ends the whole path and moves the collected pieces into the block
                        // according to the priority, which is then reset.
                        assert priorityCommand != null;
                        //first of all, we will check the commands U and B with the command N
                        //in the presence of compound figures, but assemble polygon
                        if(priorityCommand.equals("U") || priorityCommand.equals("B") ||
                            priorityCommand.equals("W") || priorityCommand.equals("DRAWOOO"))
                        {
                            // Under U, B, W or the placeholder priority, several polygons become
                            // one multi-contour polygon and a single one is added as is.
                            if(polygons.size() > 1)
                            {
                                Polygon generalPolygon = (Polygon) summarizePolyline(polygons,
                                    figure, FigureType.POLYGON, false);
                                block.Objects.add(generalPolygon);
                            }
                            else
                            {
                                block.Objects.addAll(polygons);
                            }
                            polygons.clear();
                        }
                        // Under F, open point lists saved before M become polylines; without them
                        // the collected regions are added.
                        if(priorityCommand.equals("F"))
                        {
                            //checking the figure has more than one subpath
                            if(pointsLists.size() != 0)
                            {
                                for(List<RealPoint> pointArrayList : pointsLists)
                                {
                                    Polyline polyline = (Polyline) buildPolyline(pointArrayList, figure,
                                        FigureType.POLYLINE, false);
                                    block.Objects.add(polyline);
                                }
                            }
                            else if(regions.size() != 0)
                            {
                                block.Objects.addAll(regions);
                                regions.clear();
                            }
                            pointsLists.clear();
                        }
                        // Under L, saved open lists become polygons and are added with any pending
                        // polygons; otherwise several polygons are merged only when more than one
                        // Z ended a subpath and no S occurred.
                        if(priorityCommand.equals("L"))
                        {
                            //if this is the command N command L is command F
                            if(pointsLists.size() != 0)
                            {
                                for(List<RealPoint> pointArrayList : pointsLists)
                                {
                                    Polygon polygon = (Polygon) buildPolyline(pointArrayList, figure,
                                        FigureType.POLYGON, false);
                                    block.Objects.add(polygon);
                                }
                                if(polygons.size() != 0)
                                    block.Objects.addAll(polygons);
                                pointsLists.clear();
                            }
                            else if(polygons.size() > 1  && multiplePredominanceZ > 1 &&
                                isTrajectoriesShaded)
                            {
                                //validate each polygon command Z
                                Polygon generalPolygon = (Polygon) summarizePolyline(polygons,
                                    figure, FigureType.POLYGON, false);
                                block.Objects.add(generalPolygon);
                            }
                            else
                            {
                                block.Objects.addAll(polygons);
                            }
                            polygons.clear();
                        }
                        // Curve and arc paths add their regions, merged into one multi-contour
                        // region when there are several.
                        if(priorityCommand.equals("C") || priorityCommand.equals("W") ||
                            priorityCommand.equals("B") || priorityCommand.equals("Q"))
                        {
                            if(regions.size() > 1)
                            {
                                Region generalRegion = (Region) summarizePolyline(regions, figure,
                                    FigureType.REGION, false);
                                block.Objects.add(generalRegion);
                            }
                            else
                            {
                                block.Objects.addAll(regions);
                            }
                            regions.clear();
                        }
                        priorityCommand = null;
                        break;
                    // F makes F the priority for the rest of the path.
                    case "F":
                        priorityCommand = command.nameCommand;
                        break;
                    // J, I, K and H only set a placeholder priority when none is set, so that N
                    // still flushes the pending polygons.
                    case "J":
                    case "I":
                    case "K":
                    case "H":
                        if(priorityCommand == null) priorityCommand = "DRAWOOO";
                        break;
                }
            }
        }
        // The figure's mirroring, rotation and skew are first gathered on the block.
        block.TransProps = new TransformProps();
        boolean mirrorHorizontal = false;
        boolean mirrorVertical = false;
        if(geometry != null)
        {
            mirrorHorizontal = geometry.isMirrorHorizontal();
            mirrorVertical = geometry.isMirrorVertical();
            block.TransProps.ScaleX = getMirror(mirrorHorizontal);
            block.TransProps.ScaleY = getMirror(mirrorVertical);
        }
        block.TransProps.Angle = rotateShapes(figure);
        block.TransProps.SkewX = figure.getSkewX();
        block.TransProps.SkewY = figure.getSkewY();
        boolean transform = !SchemeUtils.isEqual(block.TransProps.Angle, 0) ||
            !SchemeUtils.isEqual(block.TransProps.SkewX, 0) ||
            !SchemeUtils.isEqual(block.TransProps.SkewY, 0);
        // Several pieces: the block keeps the transform, its origin is recomputed from the pieces,
        // and calcPosition places it in the figure's svg box.
        if(block.Objects.size() > 1)
        {
            block.LayerID = block.Objects.get(0).LayerID;
            block.calcOrgAndAjust(Integer.MAX_VALUE, true);
            calcPosition(block, figure, true, mirrorVertical != mirrorHorizontal);
            polygons.clear();
            return block;
        }
        BaseGraphic graphic = block.Objects.get(0);
        // A single piece takes over the block's transform when any part of it is non-trivial.
        if(transform || mirrorHorizontal || mirrorVertical)
        {
            if(graphic.TransProps == null) graphic.TransProps = new TransformProps();
            graphic.TransProps.Angle = block.TransProps.Angle;
            graphic.TransProps.SkewX = block.TransProps.SkewX;
            graphic.TransProps.SkewY = block.TransProps.SkewY;
            graphic.TransProps.ScaleX = block.TransProps.ScaleX;
            graphic.TransProps.ScaleY = block.TransProps.ScaleY;
        }
        // Displaced shapes are not re-centred on their points; calcPosition only sets their origin
        // from the svg box.
        if(!isDisplaced)
        {
            graphic.calcOrgAndAjust(Integer.MAX_VALUE, true);
        }
        calcPosition(graphic, figure, !isDisplaced, mirrorVertical != mirrorHorizontal);
        return graphic;
    }

    /**
     * Forms the polygon, polyline, region, and spline (method for OdgConnector).
     * @param svgObj is figures in an external document.
     * @return ready-made graphic object.
     **/
    private BaseGraphic readSvgShape(OdgGraphicObject svgObj)
    {
        // Connectors and path figures are read from their path command list; null when there is
        // none.
        List<OdgCommand> listOdgCommand = svgObj.getListOdgCommand();
        if(listOdgCommand == null) return null;
        List<BaseGraphic.RealPoint> points = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<Polygon> polygons = new ArrayList<>();
        GraphicBlock block = new GraphicBlock();
        block.SourceID = Core.generateId();
        block.GluePoints = new ArrayList<>();
        block.Objects = new ArrayList<>();
        block.ID = Core.generateId();
        block.setEngine(engine);
        // The priority starts as L and switches to C for good at the first C or S.
        String priorityCommand = "L";
        OdgFigure figure = null;
        boolean isPainted = false;
        boolean isConnector = svgObj instanceof OdgConnector;
        // Only figures set their own path scale; a connector keeps the scale currently set.
        if(!isConnector)
        {
            figure = (OdgFigure) svgObj;
            setScale(figure);
        }
        int cnt = listOdgCommand.size();
        for(int i = 0; i < cnt; i++)
        {
            OdgCommand command = listOdgCommand.get(i);
            switch(command.nameCommand)
            {
                case "M":
                    // An M that does not follow Z ends the open subpath, emitted as a polyline or,
                    // after curves, a spline.
                    if(i != 0 && !listOdgCommand.get(i - 1).nameCommand.equals("Z"))
                    {
                        switch (priorityCommand)
                        {
                            case "L":
                                //adding broken commands L
                                Polyline polyline = (Polyline) buildPolyline(points,
                                    (OdgFigure) svgObj, FigureType.POLYLINE, false);
                                block.Objects.add(polyline);
                                break;
                            case "C":
                                //adding curved commands C (curves)
                                Spline spline = (Spline) buildPolyline(points,
                                    (OdgFigure) svgObj, FigureType.SPLINE, false);
                                block.Objects.add(spline);
                                break;
                        }
                        points.clear();
                    }
                    points.add(command.pointTo.asRealPoint());
                    break;
                // Line points are added three times for figures and once for connectors; for a
                // figure, reaching the last command emits the open subpath.
                case "L":
                case "H":
                case "V":
                    //it's command of the broken command L Connector
                    for(int j = 0; j < 3; j++)
                    {
                        points.add(command.pointTo.asRealPoint());
                        if(isConnector) break;
                    }
                    if(!isConnector && i + 1 == listOdgCommand.size())
                    {
                        //exit if you have reached the end of the opportunities
                        switch (priorityCommand)
                        {
                            case "L":
                                //adding broken commands L default
                                Polyline polyline = (Polyline) buildPolyline(points,
                                    (OdgFigure) svgObj, FigureType.POLYLINE, false);
                                block.Objects.add(polyline);
                                break;
                            case "C":
                                //adding curved commands C with drawings Spline-curves
                                Spline spline = (Spline) buildPolyline(points,
                                    (OdgFigure) svgObj, FigureType.SPLINE, false);
                                block.Objects.add(spline);
                                break;
                        }
                    }
                    break;
                // Curve commands store only their end point.
                case "C":
                case "S":
                    priorityCommand = "C";
                    points.add(command.pointTo.asRealPoint());
                    break;
                // Z closes the subpath: after curves the last point is repeated and the first
                // appended to form a region, otherwise a polygon is built. isPainted records that
                // something was closed.
                case "Z":
                    //turns off the auto converter to a broken command
                    isPainted = true;
                    assert svgObj instanceof OdgFigure;
                    if("C".equals(priorityCommand))
                    {
                        points.add(points.get(points.size() - 1));
                        points.add(points.get(0));
                        Region region = (Region) buildPolyline(points, (OdgFigure) svgObj, FigureType.REGION, false);
                        regions.add(region);
                    }
                    else
                    {
                        Polygon polygon = (Polygon) buildPolyline(points, (OdgFigure) svgObj, FigureType.POLYGON, false);
                        polygons.add(polygon);
                    }
                    points.clear();
                    break;
            }
        }
        // A connector becomes one polyline or spline from all its points, with the current scale
        // applied.
        if(isConnector)
        {
            OdgConnector connector = (OdgConnector) svgObj;
            if(priorityCommand.equals("L"))
            {
                return buildPolyline(points, connector, FigureType.POLYLINE);
            }
            else
            {
                return buildPolyline(points, connector, FigureType.SPLINE);
            }
        }
        OdgFigure figureObj = (OdgFigure) svgObj;
        // An open curve path with no Z anywhere becomes a spline.
        if(!isPainted && priorityCommand.equals("C"))
        {
            Spline spline = (Spline) buildPolyline(points, figureObj, FigureType.SPLINE, false);
            block.Objects.add(spline);
        }
        // All closed curve subpaths merge into one region and all closed line subpaths into one
        // polygon.
        if(regions.size() > 0)
        {
            Region generalRegion = (Region) summarizePolyline(regions, figure,
                FigureType.REGION, false);
            block.Objects.add(generalRegion);
        }
        if(polygons.size() > 0)
        {
            Polygon generalPolygon = (Polygon) summarizePolyline(polygons, figure,
                FigureType.POLYGON, false);
            block.Objects.add(generalPolygon);
        }
        block.TransProps = new TransformProps();
        boolean mirrorHorizontal = false;
        boolean mirrorVertical = false;
        OdgEnhancedGeometry geometry = figure.getGeometry();
        if(geometry != null)
        {
            mirrorHorizontal = geometry.isMirrorHorizontal();
            mirrorVertical = geometry.isMirrorVertical();
            block.TransProps.ScaleX = getMirror(mirrorHorizontal);
            block.TransProps.ScaleY = getMirror(mirrorVertical);
        }
        block.TransProps.Angle = rotateShapes(figure);
        block.TransProps.SkewX = figure.getSkewX();
        block.TransProps.SkewY = figure.getSkewY();
        boolean transform = !SchemeUtils.isEqual(block.TransProps.Angle, 0) ||
            !SchemeUtils.isEqual(block.TransProps.SkewX, 0) ||
            !SchemeUtils.isEqual(block.TransProps.SkewY, 0);
        // Several pieces are returned as a block; its origin and position are set afterwards by
        // convertFigure.
        if(block.Objects.size() > 1)
        {
            block.LayerID = block.Objects.get(0).LayerID;
            return block;
        }
        BaseGraphic graphic = block.Objects.get(0);
        if(transform || mirrorHorizontal || mirrorVertical)
        {
            if(graphic.TransProps == null) graphic.TransProps = new TransformProps();
            graphic.TransProps.Angle = block.TransProps.Angle;
            graphic.TransProps.SkewX = block.TransProps.SkewX;
            graphic.TransProps.SkewY = block.TransProps.SkewY;
            graphic.TransProps.ScaleX = block.TransProps.ScaleX;
            graphic.TransProps.ScaleY = block.TransProps.ScaleY;
        }
        return graphic;
    }

    /**
     * Assemble table.
     * @param figure is graphic frame table.
     * @return graphic mode Table.
     **/
    private BaseGraphic buildTable(OdgFrame figure)
    {
        OdgTable nativeTable = figure.getTable();
        inform.agent.schemes.Table table = new inform.agent.schemes.Table();
        // The table keeps the frame's size; columns, rows and cells come from the table model.
        table.SideX = figure.getSvgWidth();
        table.SideY = figure.getSvgHeight();
        table.ID = Core.generateId();
        table.TransProps = new inform.agent.schemes.TransformProps();
        table.Objects = new ArrayList<>();
        setLayerId(table, figure);
        HashMap<String, OdgStyleStyle> styles = nativeTable.getTemplateStyleList();
        List<OdgTableRow> rows = nativeTable.getRowList();
        List<OdgTableColumn> columns = nativeTable.getColumnList();
        // Column widths in millimetres from the column style, or the fixed optimal width when the
        // style asks for it.
        for(OdgTableColumn column : columns)
        {
            OdgStyleStyle columnStyle = column.style;
            OdgProperties properties = columnStyle.getStyleProperty();
            String columnWidth = properties.getStyles("style:column-width");
            String optimalColumnWidth = properties.getStyles("style:use-optimal-column-width");
            double width = asBoolean(optimalColumnWidth) ?
                OPTIMAL_COLUMN_WIDTH : asMillimeters(asDouble(columnWidth));
            table.widths.add(width);
        }
        int cnti = rows.size();
        for(int i = 0; i < cnti; i++)
        {
            OdgTableRow row = rows.get(i);
            OdgStyleStyle rowStyle = row.style;
            OdgStyleStyle rowDefaultStyle = row.defaultStyle;
            OdgProperties styleProperty = rowStyle.getStyleProperty();
            OdgProperties defaultStyleProperty = null;
            // A default row style's fo:border, split on spaces into width, pattern and colour,
            // sets the table pen.
            if(rowDefaultStyle != null)
            {
                defaultStyleProperty = rowDefaultStyle.getStyleProperty();
                String foBorder = defaultStyleProperty.getStyles("fo:border");
                if(foBorder != null)
                {
                    String[] attr = foBorder.split(" ");
                    table.lWidth = asDouble(attr[0]);
                    table.PenPattern = asInteger(attr[1]);
                    table.pColor = asColor(attr[2]);
                }
            }
            String rowHeight = styleProperty.getStyles("style:row-height");
            String optimalRowHeight = styleProperty.getStyles("style:use-optimal-row-height");
            double height = asBoolean(optimalRowHeight) ? OPTIMAL_ROW_HEIGHT :
                asMillimeters(asDouble(rowHeight));
            // table.row is the current row's cell list, replaced for every row and set to null
            // after the loop.
            table.row = new ArrayList<>();
            int cntj = row.tableCells.size();
            for(int j = 0; j < cntj; j++)
            {
                TableCell tableCell = new TableCell();
                // A cell takes the width of the column at its index and the row's height, and
                // copies the table pen as it stands at that moment.
                tableCell.SideX = table.widths.get(j);
                tableCell.SideY = height;
                tableCell.ID = Core.generateId();
                tableCell.VertAlign = 0;
                tableCell.Align = 0;
                tableCell.Lines = new Paragraph.Lines();
                tableCell.pColor = table.pColor;
                tableCell.PenPattern = table.PenPattern;
                tableCell.lWidth = table.lWidth;
                // Template colours apply only for a non-default template with styles.
                if(!nativeTable.isDefaultTemplate() && styles != null)
                {
                    paintDesign(i, j, styles, nativeTable, tableCell);
                }
                // The template colour is remembered before a default row fill replaces it. A cell
                // with its own style gets the template colour back, and a graphic cell style then
                // sets its own fill, or none when draw:fill is none.
                Color colorTemplate = tableCell.bColor;
                if(defaultStyleProperty != null)
                {
                    String defaultDrawFill = defaultStyleProperty.getStyles("draw:fill");
                    if(!Objects.equals(defaultDrawFill, "none"))
                    {
                        Color color = asColor(defaultStyleProperty.getStyles("draw:fill-color"));
                        if(color != null)
                        {
                            tableCell.bColor = color;
                        }
                    }
                }
                OdgTableCell cell = row.tableCells.get(j);
                tableCell.colSpan = cell.tableNumberColumnsSpanned;
                tableCell.rowSpan = cell.tableNumberRowsSpanned;
                OdgStyleStyle cellStyle = cell.style;
                if(cellStyle != null)
                {
                    tableCell.bColor = colorTemplate;
                    if(cellStyle.hasGraphic())
                    {
                        OdgProperties cellProp = cellStyle.getStyleProperty();
                        tableCell.VertAlign = asInteger(cellProp.
                            getStyles("draw:textarea-vertical-align"));
                        String drawFill = cellProp.getStyles("draw:fill");
                        tableCell.bColor = Objects.equals(drawFill,"none") ?
                            null : asColor(cellProp.getStyles("draw:fill-color"));
                    }
                    // A border in a paragraph cell style changes the table pen, which cells
                    // created later copy.
                    if(cellStyle.hasParagraph())
                    {
                        OdgProperties cellProp = cellStyle.getStyleProperty();
                        String foBorder = cellProp.getStyles("fo:border");
                        if(foBorder != null)
                        {
                            String[] attr = foBorder.split(" ");
                            table.lWidth = asDouble(attr[0]);
                            table.PenPattern = asInteger(attr[1]);
                            table.pColor = asColor(attr[2]);
                        }
                    }
                }
                OdgText text = cell.text;
                List<OdgPartText> partsText = text.getPartTexts();
                RectTextLine rtl = new RectTextLine();
                String curLine = "";
                // Each text part gets the default font unless its span style supplies one, and
                // paragraph spacing from its paragraph style; a part marked newLine closes the
                // current line, and parts after the last newLine are not added to the cell.
                for(OdgPartText partText : partsText)
                {
                    RectTextLine.PartTextLine ptl = RectTextLine.PartTextLine.getDefaultPart();
                    ptl.fontName = DEFAULT_FONT_NAME;
                    OdgStyleStyle partTextStyle = partText.textSpanStyle;
                    if(partTextStyle != null)
                    {
                        OdgProperties partProperties = partTextStyle.getStyleProperty();
                        ptl.fontName = partProperties.getStyles("style:font-name");
                        ptl.fontColor = asColor(partProperties.getStyles("fo:color"));
                        ptl.fontBgColor = asColor(partProperties.getStyles("fo:background-color"));
                        ptl.fontStyle = asByte(partProperties.getStyles("fo:font-style"));
                        ptl.fontHeight = asDouble(partProperties.getStyles("fo:font-size"));
                        ptl.ssScript = asByte(partProperties.getStyles("style:text-position"));
                    }
                    OdgStyleStyle textPStyle = partText.textPStyle;
                    if(textPStyle != null && textPStyle.hasParagraph())
                    {
                        OdgProperties styleProperties = textPStyle.getStyleProperty();
                        rtl.paragraphLine = new RectTextLine.ParagraphLine();
                        rtl.paragraphLine.leftIndent = asDouble(styleProperties.
                            getStyles("fo:margin-left"));
                        rtl.paragraphLine.rightIndent = asDouble(styleProperties.
                            getStyles("fo:margin-right"));
                        rtl.paragraphLine.firstIndent = asDouble(styleProperties.
                            getStyles("fo:text-indent"));
                        rtl.paragraphLine.spaceBefore = asDouble(styleProperties.
                            getStyles("fo:margin-top"));
                        rtl.paragraphLine.spaceAfter = asDouble(styleProperties.
                            getStyles("fo:margin-bottom"));
                        rtl.paragraphLine.lineSpacing = asDouble(styleProperties.
                            getStyles("fo:line-height"));
                        rtl.paragraphLine.align = asByte(styleProperties.
                            getStyles("fo:text-align"));
                    }
                    ptl.text = partText.text;
                    curLine = curLine.concat(partText.text);
                    rtl.Parts.add(ptl);
                    // A single-part text also sets the line's font, colour and style.
                    if(partsText.size() == 1)
                    {
                        rtl.FontName = ptl.fontName;
                        rtl.FontColor = ptl.fontColor;
                        rtl.FontStyle = ptl.fontStyle;
                    }
                    if(partText.newLine)
                    {
                        rtl.Text = curLine;
                        tableCell.Lines.add(rtl);
                        rtl = new RectTextLine();
                        curLine = "";
                    }
                }
                table.row.add(tableCell);
                // Covered cells of merged areas stay in the row grid but are not added as objects.
                if(!cell.isCoveredCell)
                {
                    table.Objects.add(tableCell);
                }
            }
            table.heights.add(height);
            table.rows.add(table.row);
        }
        table.row = null;
        checkPosition(table, figure);
        return table;
    }

    /**
     * Assemble table.
     * @param i is number rows in table
     * @param j is number columns in table
     * @param styleMap is styles nativeTable
     * @param table is document table
     * @param tableCell is cells table
     **/
    private void paintDesign(int i, int j, HashMap<String, OdgStyleStyle> styleMap,
        OdgTable table, TableCell tableCell)
    {
        // Later checks override earlier ones, giving the precedence first column, first row, last
        // column, last row, odd columns, odd rows, body. The top-left cell with first row and
        // first column enabled takes the first-column style. Indices are 0-based, so odd rows are
        // the second, fourth and so on.
        OdgTable.TableStyle tableStyle = table.getTableStyle();
        OdgStyleStyle style = styleMap.get("table:body");
        if(i % 2 != 0 && tableStyle.useBandingRows)
        {
            style = styleMap.get("table:odd-rows");
        }
        if(j % 2 != 0 && tableStyle.useBandingColumns)
        {
            style = styleMap.get("table:odd-columns");
        }
        if(i + 1 == table.getRowSize() && tableStyle.useLastRow)
        {
            style = styleMap.get("table:last-row");
        }
        if(j + 1 == table.getColumnSize() && tableStyle.useLastColumn)
        {
            style = styleMap.get("table:last-column");
        }
        if(i == 0 && tableStyle.useFirstRow)
        {
            style = styleMap.get("table:first-row");
        }
        if(j == 0 && tableStyle.useFirstColumn)
        {
            style = styleMap.get("table:first-column");
        }
        // Only the fill colour of the chosen style is used.
        OdgProperties properties = style.getStyleProperty();
        tableCell.bColor = asColor(properties.getStyles("draw:fill-color"));
    }

    /**
     * Generate Rectangle.
     * @param figure is external elements of the graphic document.
     * @param figureType is appointed the shape of the figure.
     * @return Rectangle object.
     **/
    private BaseGraphic buildRectangle(OdgFigure figure, FigureType figureType)
    {
        // The figure type selects the subclass: paragraph, ellipse, rectangle or image.
        inform.agent.schemes.Rectangle rectangle = detectionRectangleByType(figureType);
        assert rectangle != null;
        rectangle.SideX = figure.getSvgWidth();
        rectangle.SideY = figure.getSvgHeight();
        OdgProperties properties = figure.getStyle().getStyleProperty();
        rectangle.bColor = asColor(properties.getStyles("draw:fill-color"));
        rectangle.pColor = asColor(properties.getStyles("svg:stroke-color"));
        rectangle.lWidth = asDouble(properties.getStyles("svg:stroke-width"));
        rectangle.LineCap = asInteger(properties.getStyles("svg:stroke-linecap"));
        rectangle.StringProps = new inform.agent.schemes.TextProps();
        // Only custom shapes with geometry take the draw name as caption.
        rectangle.StringProps.Caption = figure.hasGeometry() ? figure.getDrawName() : "";
        // No fill gives Transparent 255; otherwise the fill opacity is used.
        rectangle.Transparent = properties.getStyles("draw:fill").equals("none") ? 255 :
            asInteger(properties.getStyles("draw:opacity"));
        rectangle.TransparentBorder = asInteger(properties.getStyles("svg:stroke-opacity"));
        rectangle.PenPattern = asInteger(properties.getStyles("draw:stroke"));
        rectangle.TransProps = new inform.agent.schemes.TransformProps();
        // The angle is set before checkPosition, which rotates the centre offset by it.
        rectangle.TransProps.Angle = figure.getRotateAngle();
        checkPosition(rectangle, figure);
        rectangle.TransProps.SkewX = figure.getSkewX();
        rectangle.TransProps.SkewY = figure.getSkewY();
        rectangle.ID = Core.generateId();
        setLayerId(rectangle, figure);
        //check for mirror by X or Y axis
        boolean mirrorHorizontal = false;
        boolean mirrorVertical = false;
        if(figure.getGeometry() != null)
        {
            OdgEnhancedGeometry geometry = figure.getGeometry();
            mirrorHorizontal = geometry.isMirrorHorizontal();
            mirrorVertical = geometry.isMirrorVertical();
            rectangle.TransProps.ScaleX = getMirror(mirrorHorizontal);
            rectangle.TransProps.ScaleY = getMirror(mirrorVertical);
        }
        // A gradient fill uses its end colour as fill and its start colour as background, and
        // style plus angle become a brush pattern.
        if(properties.getStyles("draw:fill-gradient-name") != null)
        {
            String gradientName = properties.getStyles("draw:fill-gradient-name");
            OdgOfficeStyles.OdgGradient gradient = OdgOfficeStyles.getGradient(gradientName);
            rectangle.bColor = gradient.drawEndColor;
            rectangle.BkColor = gradient.drawStartColor;
            rectangle.BrushPattern = getGradientDirectionNum(gradient.drawStyle, gradient.drawAngle);
        }
        // Text boxes take their text from the frame's text box, the path assignText follows when
        // no graphic is passed.
        if(rectangle instanceof Paragraph)
        {
            assignText((Paragraph) rectangle, figure, null);
        }
        if(rectangle instanceof PhxImage)
        {
            OdgImage image = ((OdgFrame) figure).getImage();
            PhxImage phxImage = convertBitmap(image, (PhxImage) rectangle);
            // An unreadable picture returns null, and convertFigure then adds nothing for the
            // frame.
            if(phxImage == null) return null;
            OdgStyleStyle style = figure.getStyle();
            if(style != null && style.hasGraphic())
            {
                OdgProperties graphicsProperties = style.getStyleProperty();
                phxImage.Transparent = asInteger(graphicsProperties.getStyles("draw:image-opacity"));
                phxImage.Brightness = asInteger(graphicsProperties.getStyles("draw:luminance"));
                phxImage.Contrast = asInteger(graphicsProperties.getStyles("draw:contrast"));
                phxImage.Gamma = asDouble(graphicsProperties.getStyles("draw:gamma"));
                String foClip = graphicsProperties.getStyles("fo:clip");
                if(foClip != null) parseCrop(phxImage, foClip);
            }
        }
        // Mirroring on exactly one axis reverses the rotation: 30 becomes 330.
        if(mirrorVertical != mirrorHorizontal && !SchemeUtils.isEqual(rectangle.TransProps.Angle, 0))
        {
            rectangle.TransProps.Angle = 360 - rectangle.TransProps.Angle;
        }
        return rectangle;
    }

    /**
     * Transform crop picture.
     * @param image is parameters picture.
     * @param foClip is parameters crop of clip.
     **/
    public void parseCrop(PhxImage image, String foClip)
    {
        // fo:clip holds four lengths, taken in order as top, right, bottom and left and converted
        // to millimetres; the pattern matches unsigned decimal numbers.
        Pattern pattern = Pattern.compile("\\d+\\.?\\d*");
        Matcher matcher = pattern.matcher(foClip);
        final int NUMBERS_COUNT = 4;
        double[] cropValues = new double[NUMBERS_COUNT];
        int index = 0;
        while(matcher.find())
        {
            assert index < NUMBERS_COUNT;
            cropValues[index++] = asMillimeters(asDouble(matcher.group()));
        }
        // A headless environment has no screen resolution, so no crop is set.
        if (GraphicsEnvironment.isHeadless()) return;
        // The bitmap size in pixels becomes millimetres through the screen resolution in dots per
        // inch: 960 pixels at 96 dpi give 254 mm, and a 25.4 mm crop on that side becomes 0.1.
        final double PX_TO_MM = Toolkit.getDefaultToolkit().getScreenResolution();
        double width = ((double) image.BmpWidth / PX_TO_MM) * 25.4;
        double height = ((double) image.BmpHeight / PX_TO_MM) * 25.4;
        image.TopCropPercentage = cropValues[0]/height;
        image.RightCropPercentage = cropValues[1]/width;
        image.BottomCropPercentage = cropValues[2]/height;
        image.LeftCropPercentage = cropValues[3]/width;
    }

    /**
     * Check for a common position.
     * @param bg is element board.
     * @param figure is external elements of the graphic document.
     **/
    private void checkPosition(inform.agent.schemes.BaseGraphic bg, OdgFigure figure)
    {
        // The origin is the centre of the svg box: svg x plus half the width, svg y plus half the
        // height; when rotated, the half-size offset is rotated first.
        if(SchemeUtils.isEqual(bg.TransProps.Angle, 0))
        {
            bg.OrgX = figure.getSvgX() + figure.getSvgWidth() / 2;
            bg.OrgY = figure.getSvgY() + figure.getSvgHeight() / 2;
        }
        else
        {
            inform.agent.schemes.BaseGraphic.RealPoint p = SchemeUtils.
                rotatePoint(figure.getSvgWidth() / 2, figure.getSvgHeight() / 2, bg.TransProps.Angle);
            bg.OrgX = figure.getSvgX() + p.X;
            bg.OrgY = figure.getSvgY() + p.Y;
        }
    }

    /**
     * Generate Polyline from Line.
     * @param line is standard commands outgoing Line.
     * @param figureType is appointed the shape of the figure.
     * @return Polyline object.
     **/
    private BaseGraphic buildPolyline(OdgLine line, FigureType figureType)
    {
        // Only POLYLINE and SPLINE are built; end points are stored unscaled in absolute
        // coordinates and the origin is computed from them.
        Polyline polyline = null;
        switch(figureType)
        {
            case POLYLINE:
                polyline = new Polyline();
                break;
            case SPLINE:
                polyline = new Spline();
                break;
        }
        assert polyline != null;
        polyline.Points = new double[] {line.getSvgX1(), line.getSvgY1(),
            line.getSvgX2(), line.getSvgY2()};
        OdgProperties properties = line.getStyle().getStyleProperty();
        polyline.bColor = asColor(properties.getStyles("draw:fill-color"));
        polyline.pColor = asColor(properties.getStyles("svg:stroke-color"));
        polyline.lWidth = asDouble(properties.getStyles("svg:stroke-width"));
        polyline.LineCap = asInteger(properties.getStyles("svg:stroke-linecap"));
        polyline.Transparent = properties.getStyles("draw:fill").equals("none") ? 255 :
            asInteger(properties.getStyles("draw:opacity"));
        polyline.TransparentBorder = asInteger(properties.getStyles("svg:stroke-opacity"));
        polyline.PenPattern = asInteger(properties.getStyles("draw:stroke"));
        // Arrow markers at both ends come from the marker names and widths in the style.
        polyline.StartVisArrowType = asInteger(properties.getStyles("draw:marker-start"));
        polyline.StartVisArrowSize = asDouble(properties.getStyles("draw:marker-start-width"));
        polyline.EndVisArrowType = asInteger(properties.getStyles("draw:marker-end"));
        polyline.EndVisArrowSize = asDouble(properties.getStyles("draw:marker-end-width"));
        polyline.ID = Core.generateId();
        setLayerId(polyline, line);
        polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
        if(properties.getStyles("draw:fill-gradient-name") != null)
        {
            String gradientName = properties.getStyles("draw:fill-gradient-name");
            OdgOfficeStyles.OdgGradient gradient = OdgOfficeStyles.getGradient(gradientName);
            polyline.bColor = gradient.drawEndColor;
            polyline.BkColor = gradient.drawStartColor;
            polyline.BrushPattern = getGradientDirectionNum(gradient.drawStyle, gradient.drawAngle);
        }
        return polyline;
    }

    /**
     * Assemble polygon from custom points.
     * @param realPoints is coordinates points in shapes.
     * @param figure is external elements of the graphic document.
     * @param figureType is appointed the shape of the figure.
     * @return Polygon object.
     **/
    private BaseGraphic buildPolyline(List<RealPoint> realPoints, OdgFigure figure,
        FigureType figureType)
    {
        // Builds the shape with the figure's mirroring, rotation and skew applied.
        return buildPolyline(realPoints, figure, figureType, true);
    }

    /**
     * Assemble polygon from custom points (with and not regional assembly)
     * @param realPoints is coordinates points in shapes.
     * @param figure is external elements of the graphic document.
     * @param figureType is appointed the shape of the figure.
     * @param transform is shows on the rotate angle.
     * @return Polygon object.
     **/
    private BaseGraphic buildPolyline(List<RealPoint> realPoints, OdgFigure figure,
        FigureType figureType, boolean transform)
    {
        // Points are scaled by the current scale, except for ellipse objects, whose points are
        // already in drawing units.
        int amount = realPoints.size();
        Polyline polyline = detectionPolylineByType(figureType);
        assert polyline != null;
        polyline.Points = new double[amount * 2];
        // A polygon has one contour of all points; a region gets one extra point repeating the
        // first, so three points give eight values and Counts [4].
        if(polyline instanceof Polygon)
        {
            ((Polygon) polyline).Counts = new int[] {amount};
        }
        else if(polyline instanceof Region)
        {
            ((Region) polyline).Counts = new int[] {amount + 1};
            polyline.Points = new double[amount * 2 + 2];
            polyline.Points[amount * 2] = realPoints.get(0).X * scaleX;
            polyline.Points[amount * 2 + 1] = realPoints.get(0).Y * scaleY;
        }
        for(int i = 0; i < amount; i++)
        {
            if(figure instanceof OdgEllipse)
            {
                polyline.Points[i * 2] = realPoints.get(i).X;
                polyline.Points[i * 2 + 1] = realPoints.get(i).Y;
            }
            else
            {
                polyline.Points[i * 2] = realPoints.get(i).X * scaleX;
                polyline.Points[i * 2 + 1] = realPoints.get(i).Y * scaleY;
            }
        }
        // With transform, the figure's mirroring, rotation and skew go on the shape; readShape and
        // readSvgShape pass false and set them on their block instead.
        if(transform)
        {
            polyline.TransProps = new inform.agent.schemes.TransformProps();
            if(figure.getGeometry() != null)
            {
                OdgEnhancedGeometry geometry = figure.getGeometry();
                polyline.TransProps.ScaleX = getMirror(geometry.isMirrorHorizontal());
                polyline.TransProps.ScaleY = getMirror(geometry.isMirrorVertical());
            }
            polyline.TransProps.Angle = rotateShapes(figure);
            polyline.TransProps.SkewX = figure.getSkewX();
            polyline.TransProps.SkewY = figure.getSkewY();
        }
        polyline.LineCap = 1;
        polyline.StringProps = new inform.agent.schemes.TextProps();
        polyline.StringProps.Caption = figure.hasGeometry() ? figure.getDrawName() : "";
        OdgProperties properties = figure.getStyle().getStyleProperty();
        polyline.bColor = asColor(properties.getStyles("draw:fill-color"));
        polyline.pColor = asColor(properties.getStyles("svg:stroke-color"));
        polyline.lWidth = asDouble(properties.getStyles("svg:stroke-width"));
        polyline.LineCap = asInteger(properties.getStyles("svg:stroke-linecap"));
        polyline.Transparent = properties.getStyles("draw:fill").equals("none") ? 255 :
            asInteger(properties.getStyles("draw:opacity"));
        polyline.TransparentBorder = asInteger(properties.getStyles("svg:stroke-opacity"));
        polyline.PenPattern = asInteger(properties.getStyles("draw:stroke"));
        polyline.StartVisArrowType = asInteger(properties.getStyles("draw:marker-start"));
        polyline.StartVisArrowSize = asDouble(properties.getStyles("draw:marker-start-width"));
        polyline.EndVisArrowType = asInteger(properties.getStyles("draw:marker-end"));
        polyline.EndVisArrowSize = asDouble(properties.getStyles("draw:marker-end-width"));
        polyline.ID = Core.generateId();
        setLayerId(polyline, figure);
        if(properties.getStyles("draw:fill-gradient-name") != null)
        {
            String gradientName = properties.getStyles("draw:fill-gradient-name");
            OdgOfficeStyles.OdgGradient gradient = OdgOfficeStyles.getGradient(gradientName);
            polyline.bColor = gradient.drawEndColor;
            polyline.BkColor = gradient.drawStartColor;
            polyline.BrushPattern = getGradientDirectionNum(gradient.drawStyle, gradient.drawAngle);
        }
        return polyline;
    }

    /**
     * Assemble connector object in form shapes.
     * @param points is coordinates points in shapes.
     * @param connector is external objects for figures.
     * @param figureType is appointed the shape of the figure.
     * @return Connector object.
     **/
    private BaseGraphic buildPolyline(List<RealPoint> points, OdgConnector connector,
        FigureType figureType)
    {
        // Styles come from the line builder, and the points are then replaced by the scaled path
        // points. A connector of exactly two points gets ConnectorView 1 and one with more points
        // gets 2, which readPage uses to keep such connectors from gluing to each other.
        BaseGraphic graphic = buildPolyline(connector, figureType);
        Polyline polyline = (Polyline) graphic;
        polyline.Points = new double[points.size() * 2];
        if(FigureType.POLYLINE.equals(figureType))
        {
            polyline.ConnectorView = polyline.Points.length == 4 ? 1 : 2;
        }
        for(int i = 0; i < points.size(); i++)
        {
            polyline.Points[i * 2] = points.get(i).X * scaleX;
            polyline.Points[i * 2 + 1] = points.get(i).Y * scaleY;
        }
        polyline.calcOrgAndAjust(Integer.MAX_VALUE, true);
        return polyline;
    }

    /**
     * Parallel with assembly of the figure.
     * @param polylines is big object polylines.
     * @param figure is external elements of the graphic document.
     * @param figureType is appointed the shape of the figure.
     * @param transform is shows on the rotate angle.
     * @return Polyline object.
     **/
    private BaseGraphic summarizePolyline(List<? extends Polyline> polylines,
        OdgFigure figure, FigureType figureType, boolean transform)
    {
        // Concatenates the points of all pieces into one shape with one count per piece: polygons
        // of 4 and 3 points give Counts [4, 3] and 14 values. The target type decides whether the
        // pieces are read as regions or polygons.
        Polyline polyline = detectionPolylineByType(figureType);
        assert polyline != null;
        int[] counts = new int[polylines.size()];
        double[] generalMassive = new double[0];
        for(int j = 0; j < polylines.size(); j++)
        {
            if(polyline instanceof Region)
                counts[j] = ((Region) polylines.get(j)).Counts[0];
            else
                counts[j] = ((Polygon) polylines.get(j)).Counts[0];
            generalMassive = DoubleStream.concat(Arrays.stream(generalMassive),
                Arrays.stream(polylines.get(j).Points)).toArray();
        }
        if(polyline instanceof Region)
            ((Region) polyline).Counts = counts;
        else
            ((Polygon) polyline).Counts = counts;
        polyline.Points = generalMassive.clone();
        if(transform)
        {
            polyline.TransProps = new TransformProps();
            if(figure.getGeometry() != null)
            {
                OdgEnhancedGeometry geometry = figure.getGeometry();
                polyline.TransProps.ScaleX = getMirror(geometry.isMirrorHorizontal());
                polyline.TransProps.ScaleY = getMirror(geometry.isMirrorVertical());
            }
            polyline.TransProps.Angle = rotateShapes(figure);
            polyline.TransProps.SkewX = figure.getSkewX();
            polyline.TransProps.SkewY = figure.getSkewY();
        }
        polyline.StringProps = new TextProps();
        polyline.StringProps.Caption = figure.hasGeometry() ? figure.getDrawName() : "";
        OdgProperties properties = figure.getStyle().getStyleProperty();
        polyline.bColor = asColor(properties.getStyles("draw:fill-color"));
        polyline.pColor = asColor(properties.getStyles("svg:stroke-color"));
        polyline.lWidth = asDouble(properties.getStyles("svg:stroke-width"));
        polyline.LineCap = asInteger(properties.getStyles("svg:stroke-linecap"));
        polyline.Transparent = properties.getStyles("draw:fill").equals("none") ? 255 :
            asInteger(properties.getStyles("draw:opacity"));
        polyline.TransparentBorder = asInteger(properties.getStyles("svg:stroke-opacity"));
        polyline.PenPattern = asInteger(properties.getStyles("draw:stroke"));
        polyline.ID = Core.generateId();
        setLayerId(polyline, figure);
        if(properties.getStyles("draw:fill-gradient-name") != null)
        {
            String gradientName = properties.getStyles("draw:fill-gradient-name");
            OdgOfficeStyles.OdgGradient gradient = OdgOfficeStyles.getGradient(gradientName);
            polyline.bColor = gradient.drawEndColor;
            polyline.BkColor = gradient.drawStartColor;
            polyline.BrushPattern = getGradientDirectionNum(gradient.drawStyle, gradient.drawAngle);
        }
        return polyline;
    }

    /**
     * Sets layer ID.
     * @param bg is graphic object.
     * @param obj is specific parameters (layer name of the corresponding sign).
     **/
    private void setLayerId(BaseGraphic bg, OdgGraphicObject obj)
    {
        // Without layers, or for an unknown layer name, the shape goes to layer 0; a match also
        // marks the layer as used on this page.
        if(layerByName == null)
        {
            bg.LayerID = 0;
            return;
        }
        PhxLayer layer = layerByName.get(obj.getDrawLayer());
        if(layer != null)
        {
            bg.LayerID = layer.ID;
            hasGraphicsByLayer.put(layer, true);
        }
        else
        {
            bg.LayerID = 0;
        }
    }

    /**
     * Sets shaped object graphic.
     * @param type is graphics type.
     * @return object graphic object.
     **/
    private Polyline detectionPolylineByType(FigureType type)
    {
        switch(type)
        {
            case POLYLINE:
                return new Polyline();
            case SPLINE:
                return new Spline();
            case POLYGON:
                return new Polygon();
            case REGION:
                return new Region();
            default:
                return null;
        }
    }

    /**
     * Sets shaped object Rectangle.
     * @param type is graphics type.
     * @return Rectangle object.
     **/
    private Rectangle detectionRectangleByType(FigureType type)
    {
        switch(type)
        {
            case PARAGRAPH:
                return new inform.agent.schemes.Paragraph();
            case ELLIPSE:
                return new inform.agent.schemes.Ellipse();
            case RECTANGLE:
                return new inform.agent.schemes.Rectangle();
            case IMAGE:
                return new inform.agent.schemes.PhxImage();
            default:
                return null;
        }
    }

    /**
     * Calculating angle between radius to a point and an absolute line = 0.
     * @param dx the X offset of the point from the center.
     * @param dy the Y offset of the point from the center.
     * @return the size of the angle.
     **/
    private static double calcAngle(double dx, double dy)
    {
        //define the angle
        if(dx == 0) return Math.PI / 2 + (dy > 0 ? 0 : Math.PI);
        // The result lies in [0, 2π): dx = 0 gives π/2 for positive dy and 3π/2 otherwise,
        // negative dx adds π, and a point below the axis with positive dx gets 2π added, so (1,
        // -1) gives 7π/4.
        double result = Math.atan(dy / dx);
        if(dx < 0)
        {
            result += Math.PI;
        }
        else if(dy < 0 && result < 0)
        {
            result = 2 * Math.PI + result;
        }
        return result;
    }

    /**
     * The method of checking the position along the axis in the mirror.
     * @param mirror indicates mirroring along the axis.
     * @return the default (1) and -1 (when changing axis)
     **/
    private int getMirror(boolean mirror)
    {
        return mirror ? -1 : 1;
    }

    /**
     * Rotating around its own axis.
     * @param figure is external elements of the graphic document.
     * @return the rotation angle of the figure, or 0 when it is negligible.
     */
    private double rotateShapes(OdgFigure figure)
    {
        // Angles within the SchemeUtils tolerance of 0 become exactly 0.
        double rotateAngle = figure.getRotateAngle();
        return SchemeUtils.isEqual(rotateAngle, 0) ? 0 : rotateAngle;
    }

    /**
     * Compress the size of the figure.
     * @param sidesX the half width of the figure.
     * @param sidesY the half height of the figure.
     * @param slices the number of points to generate.
     * @param sliceAngle the angle increment between points.
     * @param Axe the larger semi-axis.
     * @return the points of the ellipse, or of a line when one side is degenerate.
     */
    private BaseGraphic.RealPoints getCompressedFigure(double sidesX, double sidesY, double slices,
        double sliceAngle, double Axe)
    {
        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
        // When either half-size is at or below the tolerance, the points lie on a straight segment
        // from minus to plus the other half-size along its axis, the last one exactly at the
        // positive end; when both are, every point is (0,0).
        if(sidesX <= BaseGraphic.FloatTolerance || sidesY <= BaseGraphic.FloatTolerance)
        {
            for(int j = 0; j < slices; j++)
            {
                double x = 0;
                double y = 0;
                if(sidesY > BaseGraphic.FloatTolerance)
                {
                    x = 0;
                    y = j == slices - 1 ? sidesY : -sidesY + j * 2 * sidesY / slices;
                }
                else if(sidesX > BaseGraphic.FloatTolerance)
                {
                    x = j == slices - 1 ? sidesX : -sidesX + j * 2 * sidesX / slices;
                    y = 0;
                }
                result.add(new BaseGraphic.RealPoint(x, y));
            }
        }
        else
        {
            // Otherwise points on a circle of radius Axe are squeezed along the shorter axis by
            // the ratio of the sides: half sizes 20 and 10 with Axe 20 give x up to ±20 and y up
            // to ±10.
            double lDy;
            double lDx;
            if(sidesX > sidesY)
            {
                lDy = sidesY / sidesX;
                lDx = 1;
            }
            else
            {
                lDx = sidesX / sidesY;
                lDy = 1;
            }
            for(int j = 0; j < slices; j++)
            {
                double x = Axe * Math.cos(sliceAngle * j);
                double y = Axe * Math.sin(sliceAngle * j);
                result.add(new BaseGraphic.RealPoint(x * lDx, y * lDy));
            }
        }
        return result;
    }

    /**
     * Getting points along the perimeter.
     * @param angle1 the start angle in radians.
     * @param angle2 the end angle in radians.
     * @param result the computed value.
     * @return the finished list.
     **/
    private List<BaseGraphic.RealPoint> getCircumference(double angle1, double angle2,
        BaseGraphic.RealPoints result)
    {
        // Angles are measured as 2π minus calcAngle. With angle1 < angle2 the samples are reversed
        // so this angle grows, and those between the two angles are kept; a circle sampled every
        // 4° with 30° and 90° keeps 32° through 88°. Equal angles give an empty list, and the
        // passed list is reversed in place.
        List<BaseGraphic.RealPoint> realPoints = new ArrayList<>();
        if(angle1 < angle2)
        {
            Collections.reverse(result);
            for(BaseGraphic.RealPoint p : result)
            {
                double t = (2 * Math.PI) - OdgReader.calcAngle(p.X, p.Y);
                if(t < angle1) continue;
                if(t > angle2)
                {
                    break;
                }
                realPoints.add(new BaseGraphic.RealPoint(p.X, p.Y));
            }
        }
        // With angle1 > angle2 the arc wraps: leading samples whose angle exceeds angle1 are
        // collected and reversed, then the samples in growing angle order are added until angle2
        // is passed.
        if(angle1 > angle2)
        {
            for(BaseGraphic.RealPoint p : result)
            {
                double t = (2 * Math.PI) - OdgReader.calcAngle(p.X, p.Y);
                if(t > angle1)
                {
                    realPoints.add(new BaseGraphic.RealPoint(p.X, p.Y));
                }
                else
                {
                    break;
                }
            }
            Collections.reverse(realPoints);
            Collections.reverse(result);
            for(BaseGraphic.RealPoint p : result)
            {
                double t = (2 * Math.PI) - OdgReader.calcAngle(p.X, p.Y);
                if(t > angle2)
                {
                    break;
                }
                realPoints.add(new BaseGraphic.RealPoint(p.X, p.Y));
            }
        }
        return realPoints;
    }

    /**
     * Return the direction of the gradient number
     * @param style determines the type of gradient.
     * @param angle the angle formed between one arm and a straight line.
     * (the second arm forms a horizontal line)
     * @return the value sampling directions.
     **/
    private int getGradientDirectionNum(String style, double angle)
    {
        // Radial gradients have one code. Other styles get a code per 45-degree sector of the
        // angle, axial ones sharing a code between opposite sectors; an angle outside 0 to 360
        // gives 0.
        if(style.equals("radial"))
        {
            return 10019;
        }
        int directionNum = 0;
        boolean isAxial = style.equals("axial");
        if((angle >= 0 && angle < 45) || angle == 360)
        {
            directionNum = isAxial ? 10014 : 10004;
        }
        else if(angle >= 45 && angle < 90)
        {
            directionNum = isAxial ? 10018 : 10007;
        }
        else if(angle >= 90 && angle < 135)
        {
            directionNum = isAxial ? 10012 : 10002;
        }
        else if(angle >= 135 && angle < 180)
        {
            directionNum = isAxial ? 10016 : 10005;
        }
        else if(angle >= 180 && angle < 225)
        {
            directionNum = isAxial ? 10014 : 10003;
        }
        else if(angle >= 225 && angle < 270)
        {
            directionNum = isAxial ? 10018 : 10006;
        }
        else if(angle >= 270 && angle < 315)
        {
            directionNum = isAxial ? 10012 : 10001;
        }
        else if(angle >= 315 && angle < 360)
        {
            directionNum = isAxial ? 10016 : 10008;
        }
        return directionNum;
    }

    /**
     * Calculating center offset for graphic objects.
     * @param graphic is board element.
     * @param figure is external elements of the graphic document.
     * @param calcCenter whether the center offset is calculated.
     * @param mirrorAngle whether the rotation angle is mirrored.
     **/
    private void calcPosition(BaseGraphic graphic, OdgFigure figure, boolean calcCenter,
        boolean mirrorAngle)
    {
        // With calcCenter, the offset of the graphic's computed origin from the box centre is
        // stored as the transform centre when non-zero: origin (25,15) in a 40 by 30 box gives
        // CenterX 5 and CenterY 0.
        double w2 = figure.getSvgWidth() / 2;
        double h2 = figure.getSvgHeight() / 2;
        if(calcCenter)
        {
            double cX = graphic.OrgX - w2;
            double cY = graphic.OrgY - h2;
            if(!SchemeUtils.isEqual(cX, 0) || !SchemeUtils.isEqual(cY, 0))
            {
                if(graphic.TransProps == null) graphic.TransProps = new TransformProps();
                graphic.TransProps.CenterX = cX;
                graphic.TransProps.CenterY = cY;
            }
        }
        double angle = rotateShapes(figure);
        double skewX = figure.getSkewX();
        double skewY = figure.getSkewY();
        boolean hasAngle = !SchemeUtils.isEqual(angle, 0);
        boolean hasSkewX = !SchemeUtils.isEqual(skewX, 0);
        boolean hasSkewY = !SchemeUtils.isEqual(skewY, 0);
        // The origin is then the box corner plus half its size, with the skew shift added and the
        // sum rotated when the figure is rotated; a box at (10,20) of 40 by 30, unrotated and
        // unskewed, gives (30,35).
        graphic.OrgX = figure.getSvgX();
        graphic.OrgY = figure.getSvgY();
        if(graphic.TransProps== null && (hasAngle || hasSkewX || hasSkewY))
        {
            graphic.TransProps = new TransformProps();
        }
        double dW = 0;
        double dH = 0;
        if(hasSkewX || hasSkewY)
        {
            graphic.TransProps.SkewX = figure.getSkewX();
            graphic.TransProps.SkewY = figure.getSkewY();
            // Skew shifts the centre by the skew applied to the other half-size.
            dW = SchemeUtils.shiftSkew(figure.getSvgHeight() / 2, graphic.TransProps.SkewX);
            dH = SchemeUtils.shiftSkew(figure.getSvgWidth() / 2, graphic.TransProps.SkewY);
        }
        if(!hasAngle)
        {
            graphic.OrgX += w2 + dW;
            graphic.OrgY += h2 + dH;
        }
        else
        {
            graphic.TransProps.Angle = angle;
            RealPoint p = SchemeUtils.rotatePoint(w2 + dW, h2 + dH, angle);
            graphic.OrgX += p.X;
            graphic.OrgY += p.Y;
        }
        // Mirroring on exactly one axis reverses the angle.
        if(mirrorAngle && hasAngle)
        {
            graphic.TransProps.Angle = 360 - graphic.TransProps.Angle;
        }
    }

    /**
     * Sets a standard connection on one side of the figure (Connector mode).
     * @param bg is board element.
     * @param num is the side of the default glue point (0 top, 1 right, 2 bottom, 3 left).
     * @param object is external objects for figures.
     **/
    private void setGluePointsDefault(BaseGraphic bg, int num, OdgGraphicObject object)
    {
        double x = 0;
        double y = 0;
        double halfWidth;
        double halfHeight;
        // Half sizes come from a rectangle's sides, from the svg size of a proprietary figure, or
        // from the graphic's bounds.
        if(bg instanceof Rectangle)
        {
            Rectangle rect = (Rectangle) bg;
            halfWidth = rect.SideX / 2;
            halfHeight = rect.SideY / 2;
        }
        else
        {
            OdgFigure figure = object == null ? null : (OdgFigure) object;
            if(figure != null && figure.isProprietaryFigure())
            {
                halfWidth = figure.getSvgWidth() / 2;
                halfHeight = figure.getSvgHeight() / 2;
            }
            else
            {
                BaseGraphic.RealRect rect = bg.getMinMaxRect();
                halfWidth = (rect.Right - rect.Left) / 2;
                halfHeight = (rect.Bottom - rect.Top) / 2;
            }
        }
        // The point lies in local coordinates at the middle of the chosen side: 40 by 20 with side
        // 1 gives (20, 0). Any other side value adds (0, 0).
        switch(num)
        {
            case 0:
                x = 0;
                y = -halfHeight;
                break;
            case 1:
                x = halfWidth;
                y = 0;
                break;
            case 2:
                x = 0;
                y = halfHeight;
                break;
            case 3:
                x = -halfWidth;
                y = 0;
                break;
        }
        bg.addGluePoint(x, y);
    }

    /**
     * Sets a standard points on the perimeter of the figure.
     * @param object is external objects for figures OdgFigure.
     * @param bg is board element.
     **/
    private void setGluePointsFigure(OdgGraphicObject object, BaseGraphic bg)
    {
        // Existing glue points are discarded first.
        bg.GluePoints = new ArrayList<>();
        if(object instanceof OdgFigure)
        {
            double cntShape = bg.getVerticesCount();
            OdgFigure figure = (OdgFigure) object;
            if(figure instanceof OdgFrame)
            {
                OdgFrame frame = (OdgFrame) figure;
                // Tables get no glue points.
                if(frame.isTable())
                {
                    return;
                }
            }
            double x;
            double y;
            double pointX;
            double pointY;
            BaseGraphic.RealRect rect = bg.getMinMaxRect();
            double width = Math.abs(rect.Right - rect.Left);
            double height = Math.abs(rect.Bottom - rect.Top);
            // For open polylines and splines, custom glue points are percentages of the bounding
            // box; only those within GLUE_TOLERANCE of a vertex are kept, at the vertex itself. On
            // a box 40 wide, 50 percent means x = 20.
            if(isPolylineOrSpline(bg))
            {
                List<OdgGluePoint> customPointList = object.getCustomGluePoint();
                for(OdgGluePoint odgpoint : customPointList)
                {
                    pointX = odgpoint.getX() * width / 100;
                    pointY = odgpoint.getY() * height / 100;
                    for(int idx = 0; idx < cntShape; idx++)
                    {
                        x = bg.getVertexX(idx);
                        y = bg.getVertexY(idx);
                        if(SchemeUtils.isEqual(x, pointX, GLUE_TOLERANCE) &&
                            SchemeUtils.isEqual(y, pointY, GLUE_TOLERANCE))
                        {
                            bg.addGluePoint(x, y);
                            break;
                        }
                    }
                }
            }
            else
            {
                // For other shapes, geometry special points are converted from path units to
                // coordinates around the svg box centre and corrected by the transform's centre
                // offset; custom glue points are percentages of the bounds, turned by the negative
                // normalized rotation angle wrapped into [-π, π].
                AffineTransform emptyTm = new AffineTransform();
                if(bg.TransProps != null)
                {
                    double angle = -SchemeEngine.NormAngle(bg.TransProps.Angle) * Math.PI / 180;
                    angle = transformRadian(angle);
                    emptyTm.rotate(angle);
                }
                OdgEnhancedGeometry geometry = figure.getGeometry();
                List<Point> specialPointList = geometry == null ? new ArrayList<>() :
                    geometry.getSpectialPointList();
                for(Point point : specialPointList)
                {
                    x = point.getX() * scaleX - figure.getSvgWidth() / 2;
                    y = point.getY() * scaleY - figure.getSvgHeight() / 2;
                    if(bg.TransProps != null)
                    {
                        x -= bg.TransProps.CenterX;
                        y -= bg.TransProps.CenterY;
                    }
                    bg.addGluePoint(x, y);
                }
                List<OdgGluePoint> customPointList = object.getCustomGluePoint();
                for(OdgGluePoint odgpoint : customPointList)
                {
                    pointX = odgpoint.getX() * width / 100;
                    pointY = odgpoint.getY() * height / 100;
                    // A custom point (50, 100) on a 40 by 20 box maps to (20, 20) before the
                    // rotation.
                    double[] pts = SchemeEngine.MulPointsTM(emptyTm, new double[] {pointX, pointY});
                    bg.addGluePoint(pts[0], pts[1]);
                }
            }
        }
        else if(object instanceof OdgConnector)
        {
            Polyline polyline = (Polyline) bg;
            // Four vertices give eight values, so the end glue point uses vertex index 3.
            int value = polyline.Points.length;
            // A connector gets glue points at both ends; the end point is tied to the index of
            // the last vertex.
            polyline.addGluePointToVertex(polyline.Points[0], polyline.Points[1], 0);
            polyline.addGluePointToVertex(polyline.Points[value - 2],polyline.Points[value - 1],
                value / 2 - 1);
        }
        else if(object instanceof OdgLine)
        {
            // For a line, custom glue points given as percentages of its extent are kept only
            // where they land on one of the two ends.
            Polyline polyline = (Polyline) bg;
            double x1 = polyline.Points[0];
            List<OdgGluePoint> customPointList = object.getCustomGluePoint();
            double y1 = polyline.Points[1];
            double x2 = polyline.Points[2];
            double y2 = polyline.Points[3];
            double pointX;
            double pointY;
            double width = Math.abs(x2 - x1);
            double height = Math.abs(y2 - y1);
            for(OdgGluePoint point : customPointList)
            {
                pointX = point.getX() * width / 100;
                pointY = point.getY() * height / 100;
                if(SchemeUtils.isEqual(x1, pointX, GLUE_TOLERANCE) &&
                    SchemeUtils.isEqual(y1, pointY, GLUE_TOLERANCE))
                {
                    bg.addGluePoint(x1, y1);
                }
                else if(SchemeUtils.isEqual(x2, pointX, GLUE_TOLERANCE) &&
                    SchemeUtils.isEqual(y2, pointY, GLUE_TOLERANCE))
                {
                    bg.addGluePoint(x2, y2);
                }
            }
        }
    }

    /**
     * Return radian for given point.
     * @param rad is the reading value for calculating.
     * @return radian value.
     **/
    private double transformRadian(double rad)
    {
        // Wraps a value once into [-π, π]: 3π/2 becomes -π/2.
        if(rad > Math.PI)
        {
            rad = rad - 2 * Math.PI;
        }
        if(rad < -Math.PI)
        {
            rad = rad + 2 * Math.PI;
        }
        return rad;
    }

    /**
     * Return a logical value.
     * @param graphic is board element.
     * @return 'true' if the graphics object is a Polyline or Spline.
     **/
    private boolean isPolylineOrSpline(BaseGraphic graphic)
    {
        return (graphic instanceof Polyline || graphic instanceof Spline) && !(graphic instanceof Polygon) &&
            !(graphic instanceof Region);
    }

    /**
     * Paying the current scale.
     * @param figure is external elements of the graphic document.
     **/
    private void setScale(OdgFigure figure)
    {
        // Ratio of svg size to view-box size per axis; a zero view-box size with a non-zero svg
        // size makes the ratio infinite, and 0.01 is used instead.
        double width = figure.getSvgWidth() / figure.getSvgViewBox()[2];
        double height = figure.getSvgHeight() / figure.getSvgViewBox()[3];
        scaleX = Double.isInfinite(width) ? 0.01 : width;
        scaleY = Double.isInfinite(height) ? 0.01 : height;
    }

    /**
     * Compares two values.
     * @param x is in a variables.
     * @param y is in a variables.
     * @return logical value
     **/
    private boolean comparison(double x, double y)
    {
        // Equal whole parts: 12.3 and 12.9 match, 12.9 and 13.0 do not.
        return Math.floor(x) == Math.floor(y);
    }

    /**
     * Assigning text.
     * @param paragraph is content for shaped object.
     * @param graphicObj is external elements of the graphic document.
     * @param graphic is board element.
     **/
    private void assignText(inform.agent.schemes.Paragraph paragraph,
        OdgGraphicObject graphicObj, BaseGraphic graphic)
    {
        OdgText odgText;
        // The text source: with no graphic, the frame's text box; for a frame with a graphic, the
        // image's text; otherwise the object's own text.
        if(graphic == null)
        {
            OdgTextBox box = ((OdgFrame) graphicObj).getTextBox();
            odgText = box.getText();
        }
        else if(graphicObj instanceof OdgFrame)
        {
            OdgImage image = ((OdgFrame) graphicObj).getImage();
            odgText = image.getText();
        }
        else
        {
            odgText = graphicObj.getText();
        }
        // Defaults come first; the layer follows the object's draw layer when layers exist, which
        // also marks that layer as used.
        paragraph.AutoSize = false;
        paragraph.Lines = new inform.agent.schemes.Paragraph.Lines();
        paragraph.lfHeight = 6.3486;
        paragraph.ShowBackground = true;
        paragraph.Lines.FontName = DEFAULT_FONT_NAME;
        paragraph.ID = Core.generateId();
        paragraph.LayerID = 0;
        if(layerByName != null)
        {
            String drawLayer = graphicObj.getDrawLayer();
            if(drawLayer != null)
            {
                PhxLayer layer = layerByName.get(drawLayer);
                if(layer != null)
                {
                    paragraph.LayerID = layer.ID;
                    hasGraphicsByLayer.put(layer, true);
                }
            }
        }
        // Padding and vertical alignment come from the graphic style, horizontal alignment from
        // the text style.
        OdgStyleStyle style = graphicObj.getStyle();
        if(style != null && style.hasGraphic())
        {
            OdgProperties styleProperties = style.getStyleProperty();
            paragraph.TopMargin = asDouble(styleProperties.getStyles("fo:padding-top"));
            paragraph.RightMargin = asDouble(styleProperties.getStyles("fo:padding-right"));
            paragraph.LeftMargin = asDouble(styleProperties.getStyles("fo:padding-left"));
            paragraph.BottomMargin = asDouble(styleProperties.getStyles("fo:padding-bottom"));
            paragraph.VertAlign = asInteger(styleProperties.getStyles("draw:textarea-vertical-align"));
        }
        OdgStyleStyle textStyle = graphicObj.getTextStyle();
        if(textStyle != null && textStyle.hasParagraph())
        {
            OdgProperties styleProperties = textStyle.getStyleProperty();
            paragraph.Align = asByte(styleProperties.getStyles("fo:text-align"));
        }
        RectTextLine rtl = new RectTextLine();
        String curLine = "";
        List<OdgPartText> partsText = odgText.getPartTexts();
        for(OdgPartText partText : partsText)
        {
            // A part without a span style takes its font settings from the object's style.
            OdgStyleStyle partTextStyle = partText.textSpanStyle == null ? graphicObj.getStyle() :
                partText.textSpanStyle;
            OdgProperties properties = partTextStyle.getStyleProperty();
            PartTextLine ptl = new PartTextLine();
            ptl.fontName = properties.getStyles("style:font-name");
            ptl.fontColor = asColor(properties.getStyles("fo:color"));
            ptl.fontBgColor = asColor(properties.getStyles("fo:background-color"));
            ptl.fontStyle = asByte(properties.getStyles("fo:font-style"));
            ptl.fontHeight = asDouble(properties.getStyles("fo:font-size"));
            ptl.ssScript = asByte(properties.getStyles("style:text-position"));
            OdgStyleStyle textPStyle = partText.textPStyle;
            if(textPStyle != null && textPStyle.hasParagraph())
            {
                // Paragraph-level settings of the part's paragraph style go on the current line,
                // and the tab stop goes on the paragraph.
                OdgProperties styleProperties = textPStyle.getStyleProperty();
                paragraph.TabStopPosition = asDouble(styleProperties.
                    getStyles("style:tab-stop"));
                rtl.paragraphLine = new RectTextLine.ParagraphLine();
                rtl.paragraphLine.leftIndent = asDouble(styleProperties.
                    getStyles("fo:margin-left"));
                rtl.paragraphLine.rightIndent = asDouble(styleProperties.
                    getStyles("fo:margin-right"));
                rtl.paragraphLine.firstIndent = asDouble(styleProperties.
                    getStyles("fo:text-indent"));
                rtl.paragraphLine.spaceBefore = asDouble(styleProperties.
                    getStyles("fo:margin-top"));
                rtl.paragraphLine.spaceAfter = asDouble(styleProperties.
                    getStyles("fo:margin-bottom"));
                rtl.paragraphLine.lineSpacing = asDouble(styleProperties.
                    getStyles("fo:line-height"));
                rtl.paragraphLine.align = asByte(styleProperties.
                    getStyles("fo:text-align"));
            }
            // For attributes, the shape's horizontal text alignment overrides the line alignment
            // unless it converts to -1.
            if(paragraph instanceof Attribute && style != null && style.hasGraphic())
            {
                OdgProperties styleProperties = style.getStyleProperty();
                byte value = asByte(styleProperties.getStyles("draw:textarea-horizontal-align"));
                if(rtl.paragraphLine != null && value != -1) rtl.paragraphLine.align = value;
            }
            ptl.text = partText.text;
            curLine = curLine.concat(partText.text);
            // With several parts each is stored on the line; a single part instead sets the
            // paragraph's background and height and the line's font.
            if(partsText.size() != 1)
            {
                rtl.Parts.add(ptl);
            }
            else
            {
                paragraph.fontBgColor = ptl.fontBgColor;
                paragraph.lfHeight = ptl.fontHeight;
                rtl.FontName = ptl.fontName;
                rtl.FontColor = ptl.fontColor;
                rtl.FontStyle = ptl.fontStyle;
            }
            // A part marked newLine closes the current line, and later parts start a new one.
            if(partText.newLine)
            {
                rtl.Text = curLine;
                paragraph.Lines.add(rtl);
                rtl = new RectTextLine();
                curLine = "";
            }
        }
        // An attribute definition built for a shape is sized to the shape, or to the geometry's
        // text area when it has one.
        if(paragraph instanceof AttributeDef && graphic != null && style != null)
        {
            AttributeDef attr = (AttributeDef) paragraph;
            attr.setCaption(DEF_ATT_CAPTION + " 1");
            attr.ID = Core.generateId();
            attr.LayerID = graphic.LayerID;
            attr.AutoSize = false;
            attr.ShowBackground = false;
            attr.TransProps = new TransformProps();
            OdgFigure figure = (OdgFigure) graphicObj;
            OdgEnhancedGeometry geometry = figure.getGeometry();
            if(geometry != null)
            {
                if(!geometry.hasTextArea())
                {
                    attr.SideX = figure.getSvgWidth();
                    attr.SideY = figure.getSvgHeight();
                }
                else
                {
                    // The text area is in path units: [100, 200, 900, 800] at scale 0.01 gives 8
                    // by 6, and with a non-empty zone the origin is the area centre relative to
                    // the box centre, here -0.5 times the width plus 1 plus 4 horizontally.
                    int[] arr = geometry.getDrawTextAreas();
                    int wt = arr[2] - arr[0];
                    int ht = arr[3] - arr[1];
                    attr.SideX = wt * scaleX;
                    attr.SideY = ht * scaleY;
                    if(!geometry.isSvgZoneEmpty())
                    {
                        attr.OrgX = -0.5 * figure.getSvgWidth() + arr[0] *
                            scaleX + 0.5 * wt * scaleX;
                        attr.OrgY = -0.5 * figure.getSvgHeight() + arr[1] * scaleY +
                            0.5 * ht * scaleY;
                    }
                }
            }
            else
            {
                attr.SideX = figure.getSvgWidth();
                attr.SideY = figure.getSvgHeight();
            }
        }
    }
}
