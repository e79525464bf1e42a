/*
 * Wraps one master: its index element (masterNode) with a single PageSheet and its layer rows,
 * plus the separate master document whose Shape elements it exposes. The constructor resolves
 * these element references once. After that, the accessors read attributes and cells through the
 * shared VsdxParser. getVsdxMaster builds a VsdxMaster from the master attributes and PageSheet
 * scale cells, then parses each Shape with a fresh VsdxShapeParser. The page-sheet and layer
 * accessors assert that their elements exist, so they work only when the constructor found exactly
 * one PageSheet.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс для парсинга элементов Master.
 */
public class VsdxMasterParser {
    /**
     * Shared parser that performs every cell lookup here; it is also handed to each
     * VsdxShapeParser created by getShape.
     */
    private final VsdxParser vsdxParser;        // ссылка на общий парсер
    private final Element masterNode;           // корень Master
    /**
     * Relationship map, passed unchanged to each shape parser created by getShape.
     */
    private final Map<String, String> rels;     // map связей

    /**
     * Stays null unless masterNode holds exactly one PageSheet; the pageSheet accessors assert on
     * that.
     */
    private Element pageSheet;          // PageSheet
    private List<Element> pageLayers;   // page layer
    /**
     * Maps a layer row's IX attribute to its position in pageLayers; both collections are created
     * together and filled row by row.
     */
    private Map<String, Integer> pageLayersIdx;
    /**
     * Shape elements of the master document; null when the document is absent or has no Shapes
     * element, which countShapes reports as zero.
     */
    private List<Element> shapes;       // список всех shapes

    //----------------------------------------------------------------------------------------------
    // Конструктор.
    // Кроме того, устанавливаются ссылки на все вложенные элементы.
    //----------------------------------------------------------------------------------------------
    VsdxMasterParser(VsdxParser vsdxParser, Element masterNode, Document master, Map<String, String> rels) {

        this.vsdxParser = vsdxParser;
        this.masterNode = masterNode;
        this.rels = rels;

        // установим ссылки внутренние данные
        if (masterNode != null) {
            // Zero or several PageSheet matches leave pageSheet, pageLayers and pageLayersIdx
            // null.
            List<Element> nodes = VsdxParser.getElementsByLocalName(masterNode, "PageSheet");
            if (nodes.size() == 1) {

                this.pageLayers = new ArrayList<>();
                this.pageLayersIdx = new HashMap<>();
                this.pageSheet = nodes.get(0);

                nodes = VsdxParser.getElementsByLocalName(pageSheet, "Section");
                int i = 0;
                int cnt = nodes.size();
                for ( ; i < cnt; i++) {
                    Element e = nodes.get(i);
                    // Only the first Section named Layer is read: its rows are indexed, and the
                    // break ends the section scan even though the row loop reuses i and cnt.
                    if ("Layer".equals(e.getAttribute("N"))) {
                        List<Element> rows = VsdxParser.getElementsByLocalName(e, "Row");
                        cnt = rows.size();
                        for (i = 0; i < cnt; i++) {
                            Element layer = rows.get(i);
                            // The index is the list size before add, so row k gets k; a repeated
                            // IX keeps the last row, which leaves the map smaller than the list.
                            pageLayersIdx.put(layer.getAttribute("IX"), pageLayers.size());
                            pageLayers.add(layer);
                        }
                        break;
                    }
                }
            }
        }

        if (master != null) {
            List<Element> shapesList = VsdxParser.getElementsByLocalName(master.getDocumentElement(), "Shapes");
            if (!shapesList.isEmpty()) {
                // Several Shapes elements are caught only with assertions enabled; otherwise the
                // first one is used.
                assert (shapesList.size() == 1);
                shapes = VsdxParser.getElementsByLocalName(shapesList.get(0), "Shape");
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Методы для работы с корневым элементом master.
    //----------------------------------------------------------------------------------------------
    public boolean hasMasterAttribute(String name) {
        assert(masterNode != null);
        return masterNode.hasAttribute(name);
    }

    /**
     * DOM getAttribute returns an empty string, not null, for an absent attribute.
     */
    public String getMasterAttribute(String name) {
        assert(masterNode != null);
        return masterNode.getAttribute(name);
    }

    //----------------------------------------------------------------------------------------------
    // Методы для получения данных о PageSheet
    //----------------------------------------------------------------------------------------------
    public boolean hasPageSheetAttribute(String name) {
        assert(pageSheet != null);
        return pageSheet.hasAttribute(name);
    }

    public String getPageSheetAttribute(String name) {
        assert(pageSheet != null);
        return pageSheet.getAttribute(name);
    }

    public boolean hasPageSheetCell(String name) {
        assert(pageSheet != null);
        return vsdxParser.hasCellAttribute(pageSheet, name);
    }

    public String getPageSheetCellValue(String name) {
        assert(pageSheet != null);
        return vsdxParser.getCellValue(pageSheet, name);
    }

    public double getPageSheetCellNumberValue(String name) {
        assert(pageSheet != null);
        return vsdxParser.getCellNumberValue(pageSheet, name);
    }

    //----------------------------------------------------------------------------------------------
    // Методы для получения данных о Layers
    //----------------------------------------------------------------------------------------------
    public int countLayers() {
        assert (pageLayers != null);
        return pageLayers.size();
    }

    public String getLayerCellValue(int layerIndex, String cellName) {
        assert (pageLayers != null);
        // An out-of-range index yields an empty string instead of an exception, matching the
        // unknown-ID case below.
        if (layerIndex >= 0 && layerIndex < pageLayers.size()) {
            return vsdxParser.getCellValue(pageLayers.get(layerIndex), cellName);
        }
        return "";
    }

    public double getLayerCellNumberValue(int layerIndex, String cellName) {
        String s = getLayerCellValue(layerIndex, cellName);
        // Empty or null text gives 0.0; non-numeric text makes Double.parseDouble throw
        // NumberFormatException.
        return s != null && !s.isEmpty() ? Double.parseDouble(s) : 0.0;
    }

    public String getLayerCellValue(String layerID, String cellName) {
        assert (pageLayers != null);
        assert (pageLayersIdx != null);
        // Holds only when every layer row has a distinct IX.
        assert (pageLayers.size() == pageLayersIdx.size());

        // Looks up by the IX attribute string: "2" finds whichever row carried IX="2", not
        // necessarily position 2.
        Integer idx = pageLayersIdx.get(layerID);
        return idx == null ? "" : getLayerCellValue(idx, cellName);
    }

    public double getLayerCellNumberValue(String layerID, String cellName) {
        assert (pageLayers != null);
        assert (pageLayersIdx != null);
        assert (pageLayers.size() == pageLayersIdx.size());

        Integer idx = pageLayersIdx.get(layerID);
        // An unknown ID gives 0.0 rather than an exception.
        return idx == null ? 0.0 : getLayerCellNumberValue(idx, cellName);
    }

    //----------------------------------------------------------------------------------------------
    // Методы для получения данных о Shapes
    //----------------------------------------------------------------------------------------------
    public int countShapes() {
        return shapes == null ? 0 : shapes.size();
    }

    public VsdxShapeParser getShape(int index) {
        if (shapes != null && (index >= 0 && index < shapes.size())) {
            // A new parser is built on each call; no instance is cached.
            return new VsdxShapeParser(vsdxParser, shapes.get(index), rels);
        }
        return null;
    }

    public VsdxMaster getVsdxMaster(Vsdx vsdx) {
        assert (vsdx != null);
        VsdxMaster vsdxMaster = new VsdxMaster(vsdx);

        vsdxMaster.ID = getMasterAttribute("ID");
        vsdxMaster.Name = getMasterAttribute("Name");

        // Scale fields are assigned only when the cell is present; otherwise VsdxMaster keeps its
        // own initial values.
        if (hasPageSheetCell("PageScale")) vsdxMaster.PageScale = getPageSheetCellValue("PageScale");
        if (hasPageSheetCell("DrawingScale")) vsdxMaster.DrawingScale = getPageSheetCellValue("DrawingScale");

        // Flags are true only for the exact text "1"; an absent attribute reads as empty and gives
        // false.
        vsdxMaster.isHidden = "1".equals(getMasterAttribute("Hidden"));
        vsdxMaster.isPatternFlags = "1".equals(getMasterAttribute("PatternFlags"));

        int cnt = countShapes();
        for (int j = 0; j < cnt; j++) {
            VsdxShapeParser shapeParser = getShape(j);
            if (shapeParser != null) {
                // Each shape gets a new VsdxShape with null as the second argument, which
                // parseShape then fills using the shape parser's own master parser.
                VsdxShape vsdxShape = new VsdxShape(vsdx, null);
                VsdxMasterParser masterParser = shapeParser.getMasterParser();
                shapeParser.parseShape(vsdxShape, true, masterParser);

                vsdxMaster.shapes.add(vsdxShape);
                // The back-link lets each parsed shape reach its owning master.
                vsdxShape.vsdxMaster = vsdxMaster;
            }
        }

        return vsdxMaster;
    }
}
