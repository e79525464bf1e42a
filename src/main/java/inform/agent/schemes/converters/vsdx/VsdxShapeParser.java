/*
 * Reads one Visio XML shape element into a VsdxShape and recursively fills in its child shapes.
 * The constructor collects the shape's named sections, its master parser and its foreign-data
 * relationship id. parseShape then layers the data in a fixed order: the master shape first, then
 * the line, fill and text styles, then the shape's own attributes and cells, then the geometry,
 * connection, gradient, field, text, character, paragraph, tabs, user, property, control and
 * action sections, then any embedded foreign data, and finally the nested shapes. The onlyMaster
 * flag on the shape is cleared whenever the shape turns out to carry data of its own. correctShape
 * is a separate static pass that later replaces geometry row values with evaluated formulas.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.VisioOldFormatsConverter;
import inform.agent.schemes.converters.vsdx.evaluator.VsdxExpressionEvaluator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxShapeParser {
    public static final int ELLIPSE_POINTS_COUNT = 60;

    private final VsdxParser vsdxParser;
    /**
     * May be null, in which case every section list and the master parser are null, and the
     * accessors and parseShape fail their assertions.
     */
    private final Element shapeNode;
    private final List<Element> geometryNodes;
    /**
     * Parser for the master named by this shape's Master attribute; parseShape callers pass it
     * back in, and nested shapes get their own.
     */
    private final VsdxMasterParser masterParser;
    private final List<Element> connectionNodes;
    private final List<Element> fieldNodes;
    private final List<Element> characterNodes;
    private final List<Element> paragraphNodes;
    private final List<Element> tabsNodes;
    private final List<Element> fillGradientNodes;
    /**
     * First ForeignData element of the shape, or null; its attributes are copied into
     * VsdxForeignData by parseShape.
     */
    private final Element foreignNode;
    private final List<Element> userNodes;
    private final List<Element> propertyNodes;
    private final List<Element> actionsNodes;
    private final List<Element> controlNodes;
    /**
     * Map from relationship id to target file name for the current page; foreign data is loaded
     * only when it is not null, and nested shapes share the same map.
     */
    private final Map<String, String> rels;
    /**
     * r:id of the first Rel under the ForeignData element; stays null when there is no ForeignData
     * or no Rel, which disables the foreign-data step.
     */
    private String foreignId;

    /**
     * Sections are looked up once here by their N attribute, so later getters only pick from these
     * lists; for a null shapeNode every list stays null instead of empty.
     */
    VsdxShapeParser(VsdxParser vsdxParser, Element shapeNode, Map<String, String> rels) {
        this.vsdxParser = vsdxParser;
        this.shapeNode = shapeNode;
        this.rels = rels;
        this.geometryNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Geometry");
        this.masterParser = shapeNode == null ? null : this.vsdxParser.getMaster(shapeNode.getAttribute("Master"));
        this.connectionNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Connection");
        this.fieldNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Field");
        this.characterNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Character");
        this.paragraphNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Paragraph");
        this.tabsNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Tabs");
        this.fillGradientNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "FillGradient");
        this.propertyNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Property");
        this.actionsNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Actions");
        this.controlNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "Control");

        // Only the first ForeignData element is kept; any others are ignored.
        List<Element> foreignNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "ForeignData", null, null);
        this.foreignNode = foreignNodes == null || foreignNodes.isEmpty() ? null : foreignNodes.get(0);
        if (this.foreignNode != null) {
            // Only the first Rel is read, and its r:id is later resolved through rels to find the
            // embedded file.
            List<Element> relList = VsdxParser.getElementsByLocalName(this.foreignNode, "Rel");
            if (relList != null && !relList.isEmpty()) {
                Element relNode = relList.get(0);
                assert relNode != null;
                this.foreignId = relNode.getAttribute("r:id");
            }
        }

        this.userNodes = shapeNode == null ? null : this.vsdxParser.getElements(shapeNode, "Section", "N", "User");
    }

    public String getAttribute(String name) {
        assert this.shapeNode != null;
        return this.shapeNode.getAttribute(name);
    }

    /**
     * Returns null not only for a missing cell but also for an empty value or a themed value, so
     * callers can treat all three as "no local value".
     */
    public String getCellValue(String name) {
        assert this.shapeNode != null;
        String cellValue = this.vsdxParser.getCellValue(this.shapeNode, name);
        if (cellValue == null || cellValue.isEmpty() || VsdxUtils.isThemed(cellValue))
            return null;

        return cellValue;
    }

    public String getCellFunction(String name) {
        assert this.shapeNode != null;
        return this.vsdxParser.getCellFunction(this.shapeNode, name);
    }

    /**
     * Builds a fresh parser for the geometry section at the given position, or null when the index
     * is outside 0..size-1 or there are no geometry sections.
     */
    private VsdxGeometryParser getGeometryParser(int index) {
        return geometryNodes != null && index >= 0 && index < geometryNodes.size() ? new VsdxGeometryParser(vsdxParser, geometryNodes.get(index)) : null;
    }

    /**
     * The connection, field, character, paragraph, tabs, gradient and user getters share this
     * pattern: null when the section is absent, otherwise a parser over the only section, with an
     * assertion that there is exactly one.
     */
    private VsdxConnectionParser getConnectionParser() {
        if (connectionNodes == null || connectionNodes.isEmpty())
            return null;
        assert connectionNodes.size() == 1;

        return new VsdxConnectionParser(vsdxParser, connectionNodes.get(0));
    }

    private VsdxFieldParser getFieldParser() {
        if (fieldNodes == null || fieldNodes.isEmpty())
            return null;
        assert fieldNodes.size() == 1;

        return new VsdxFieldParser(vsdxParser, fieldNodes.get(0));
    }

    private VsdxCharacterParser getCharacterParser() {
        if (characterNodes == null || characterNodes.isEmpty())
            return null;
        assert characterNodes.size() == 1;

        return new VsdxCharacterParser(vsdxParser, characterNodes.get(0));
    }

    private VsdxParagraphParser getParagraphParser() {
        if (paragraphNodes == null || paragraphNodes.isEmpty())
            return null;
        assert paragraphNodes.size() == 1;

        return new VsdxParagraphParser(vsdxParser, paragraphNodes.get(0));
    }

    private VsdxTabsParser getTabsParser() {
        if (tabsNodes == null || tabsNodes.isEmpty())
            return null;
        assert tabsNodes.size() == 1;

        return new VsdxTabsParser(vsdxParser, tabsNodes.get(0));
    }

    private VsdxGradientStopsParser getFillGradientParser() {
        if (fillGradientNodes == null || fillGradientNodes.isEmpty())
            return null;
        assert fillGradientNodes.size() == 1;

        return new VsdxGradientStopsParser(vsdxParser, fillGradientNodes.get(0));
    }

    private VsdxUserSectionParser getUserSectionParser() {
        if (userNodes == null || userNodes.isEmpty())
            return null;
        assert userNodes.size() == 1;

        return new VsdxUserSectionParser(vsdxParser, userNodes.get(0));
    }

    /**
     * Unlike the single-section getters above, the property, control and actions getters take the
     * first section without asserting that it is the only one.
     */
    private VsdxPropertyParser getPropertyParser() {
        if (propertyNodes == null || propertyNodes.isEmpty())
            return null;

        return new VsdxPropertyParser(vsdxParser, propertyNodes.get(0));
    }

    private VsdxControlParser getControlParser() {
        if (controlNodes == null || controlNodes.isEmpty())
            return null;

        return new VsdxControlParser(vsdxParser, controlNodes.get(0));
    }

    private VsdxRowsSectionParser getActionsParser() {
        if (actionsNodes == null || actionsNodes.isEmpty())
            return null;

        return new VsdxRowsSectionParser(vsdxParser, actionsNodes.get(0));
    }

    public VsdxMasterParser getMasterParser() {
        return this.masterParser;
    }

    /**
     * The order of steps matters: master values are applied first, then the style shapes, then
     * local attributes and cells, so each later layer overwrites the earlier ones. masterParser,
     * when not null, selects the master by this node's Master attribute; otherwise a MasterShape
     * attribute alone is resolved through findMasterShape. isMaster is passed unchanged to nested
     * shapes.
     */
    public void parseShape(VsdxShape shape, boolean isMaster, VsdxMasterParser masterParser) {
        assert shape != null && shapeNode != null;

        if (shapeNode.hasAttribute("ID"))
            shape.ID = shapeNode.getAttribute("ID");

        NamedNodeMap attributesMap = shapeNode.getAttributes();
        VsdxShape lineStyleShape = null, fillStyleShape = null, textStyleShape = null;
        // First attribute pass: each style reference becomes a throwaway VsdxShape with no parent
        // that resolves the named style, so its properties can be applied only after the master
        // has been applied.
        for (int i = 0; i < attributesMap.getLength(); i++) {
            Node attribute = attributesMap.item(i);
            String attrValue = attribute.getNodeValue();
            switch (attribute.getLocalName()) {
                case "LineStyle":
                    lineStyleShape = new VsdxShape(shape.vsdx, null);
                    lineStyleShape.LineStyle = attrValue;
                    lineStyleShape.applyStyles(true);
                    break;
                case "FillStyle":
                    fillStyleShape = new VsdxShape(shape.vsdx, null);
                    fillStyleShape.FillStyle = attrValue;
                    fillStyleShape.applyStyles(true);
                    break;
                case "TextStyle":
                    textStyleShape = new VsdxShape(shape.vsdx, null);
                    textStyleShape.TextStyle = attrValue;
                    textStyleShape.applyStyles(true);
                    break;
                default:
                    break;
            }
        }

        if (shapeNode.hasAttribute("MasterShape"))
            shape.MasterShape = shapeNode.getAttribute("MasterShape");

        // The Master attribute must be present when a master parser is given, as the assertion
        // expects.
        if (masterParser != null) {
            String masterID = shapeNode.getAttribute("Master");
            shape.Master = masterID;
            assert masterID != null && !masterID.isEmpty();
            shape.vsdxMaster = vsdxParser.parseMasterShapes(shape.vsdx, masterID, masterParser);
            if (shape.vsdxMaster != null) {
                VsdxShape masterShape = null;
                // A MasterShape id picks that shape from the master; without one, the master is
                // used only when it holds exactly one shape, for example a master with shapes {5}
                // gives shape 5, while one with two shapes and no MasterShape applies nothing.
                if (shape.MasterShape != null && !shape.MasterShape.isEmpty()) {
                    masterShape = shape.vsdxMaster.shapes.get(shape.MasterShape);
                    assert masterShape != null;
                } else if (shape.vsdxMaster.shapes != null && shape.vsdxMaster.shapes.size() == 1)
                    masterShape = shape.vsdxMaster.shapes.get(0);
                // BaseID and UniqueID come from the master element itself and are copied onto the
                // chosen master shape before it is applied.
                if (masterShape != null) {
                    if (masterParser.hasMasterAttribute("BaseID"))
                        masterShape.BaseID = masterParser.getMasterAttribute("BaseID");
                    if (masterParser.hasMasterAttribute("UniqueID"))
                        masterShape.UniqueID = masterParser.getMasterAttribute("UniqueID");
                    shape.applyMaster(masterShape);
                }
            }
        } else if (shapeNode.hasAttribute("MasterShape")) {
            // Without a master parser the MasterShape id is looked up through the shape itself,
            // and the result is applied directly.
            VsdxShape masterShape = shape.findMasterShape(shapeNode.getAttribute("MasterShape"), true);
            shape.applyMaster(masterShape);
        }

        // Style properties are applied after the master so that a style named on the instance
        // overrides the master's values.
        if (lineStyleShape != null)
            shape.applyProperties(lineStyleShape);
        if (fillStyleShape != null)
            shape.applyProperties(fillStyleShape);
        // A text style replaces rather than merges the character and paragraph rows, which is why
        // both lists are emptied first.
        if (textStyleShape != null) {
            shape.Characters.clear();
            shape.Paragraphs.clear();
            shape.applyProperties(textStyleShape);
        }
        // Second attribute pass stores the raw attribute values; naming any style on the instance
        // means the shape no longer comes only from its master.
        for (int i = 0; i < attributesMap.getLength(); i++) {
            Node attribute = attributesMap.item(i);
            String attrValue = attribute.getNodeValue();
            switch (attribute.getLocalName()) {
                case "Del":
                    shape.Del = attrValue;
                    break;
                case "Type":
                    shape.Type = attrValue;
                    break;
                case "Name":
                    shape.Name = attrValue;
                    break;
                case "LineStyle":
                    shape.LineStyle = attrValue;
                    if (shape.onlyMaster)
                        shape.onlyMaster = false;
                    break;
                case "FillStyle":
                    shape.FillStyle = attrValue;
                    if (shape.onlyMaster)
                        shape.onlyMaster = false;
                    break;
                case "TextStyle":
                    shape.TextStyle = attrValue;
                    if (shape.onlyMaster)
                        shape.onlyMaster = false;
                    break;
            }
        }

        // Each Cell's V attribute is stored as a string field named after its N attribute, with an
        // empty V stored as null so that it does not count as a value.
        List<Element> shapeCells = VsdxParser.getElementsByLocalName(shapeNode, "Cell");
        for (Element cell : shapeCells) {
            if (cell == null)
                continue;

            String cellValue = cell.getAttribute("V");
            if (cellValue.isEmpty())
                cellValue = null;
            String cellFomula = null;

            switch (cell.getAttribute("N")) {
                case "Width":
                    shape.Width = cellValue;
                    break;
                case "Height":
                    shape.Height = cellValue;
                    break;
                case "PinX":
                    shape.PinX = cellValue;
                    // For PinX and PinY the F formula is also kept, again as null when it is
                    // empty.
                    cellFomula = cell.getAttribute("F");
                    shape.FPinX = cellFomula != null && !cellFomula.isEmpty() ? cellFomula : null;
                    break;
                case "PinY":
                    shape.PinY = cellValue;
                    cellFomula = cell.getAttribute("F");
                    shape.FPinY = cellFomula != null && !cellFomula.isEmpty() ? cellFomula : null;
                    break;
                case "LocPinX":
                    shape.LocPinX = cellValue;
                    break;
                case "LocPinY":
                    shape.LocPinY = cellValue;
                    break;
                case "Angle":
                    shape.Angle = cellValue;
                    break;
                case "LayerMember":
                    shape.LayerMember = cellValue;
                    break;
                case "QuickStyleLineColor":
                    shape.QuickStyleLineColor = cellValue;
                    break;
                case "QuickStyleFillColor":
                    shape.QuickStyleFillColor = cellValue;
                    break;
                case "QuickStyleShadowColor":
                    shape.QuickStyleShadowColor = cellValue;
                    break;
                case "QuickStyleFontColor":
                    shape.QuickStyleFontColor = cellValue;
                    break;
                case "QuickStyleLineMatrix":
                    shape.QuickStyleLineMatrix = cellValue;
                    break;
                case "QuickStyleFillMatrix":
                    shape.QuickStyleFillMatrix = cellValue;
                    break;
                case "QuickStyleEffectsMatrix":
                    shape.QuickStyleEffectsMatrix = cellValue;
                    break;
                case "QuickStyleFontMatrix":
                    shape.QuickStyleFontMatrix = cellValue;
                    break;
                case "QuickStyleVariation":
                    shape.QuickStyleVariation = cellValue;
                    break;
                case "QuickStyleType":
                    shape.QuickStyleType = cellValue;
                    break;
                case "ShapeRouteStyle":
                    shape.ShapeRouteStyle = cellValue;
                    break;
                case "ConLineRouteExt":
                    shape.ConLineRouteExt = cellValue;
                    break;
                case "ConFixedCode":
                    shape.ConFixedCode = cellValue;
                    break;
                case "LineWeight":
                    shape.LineWeight = cellValue;
                    break;
                // LineColor and the fill cells clear onlyMaster even when V is empty, while
                // protectAttr is called only for a non-null value.
                case "LineColor":
                    shape.LineColor = cellValue;
                    shape.onlyMaster = false;
                    if (shape.LineColor != null)
                        shape.protectAttr("LineColor");
                    break;
                case "FillBkgnd":
                    shape.FillBkgnd = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FillForegnd":
                    shape.FillForegnd = cellValue;
                    shape.onlyMaster = false;
                    if (shape.FillForegnd != null)
                        shape.protectAttr("FillForegnd");
                    break;
                case "LinePattern":
                    shape.LinePattern = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "LineCap":
                    shape.LineCap = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FillPattern":
                    shape.FillPattern = cellValue;
                    shape.onlyMaster = false;
                    if (shape.FillPattern != null)
                        shape.protectAttr("FillPattern");
                    break;
                case "DisplayMode":
                    shape.DisplayMode = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FlipX":
                    shape.FlipX = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FlipY":
                    shape.FlipY = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "BeginX":
                    shape.BeginX = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "BeginY":
                    shape.BeginY = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "EndX":
                    shape.EndX = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "EndY":
                    shape.EndY = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "ImgWidth":
                    shape.ImgWidth = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "ImgHeight":
                    shape.ImgHeight = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "ImgOffsetX":
                    shape.ImgOffsetX = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "ImgOffsetY":
                    shape.ImgOffsetY = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "Transparency":
                    shape.Transparency = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "Contrast":
                    shape.Contrast = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "Brightness":
                    shape.Brightness = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "Gamma":
                    shape.Gamma = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "BeginArrow":
                    shape.BeginArrow = cellValue;
                    shape.onlyMaster = false;
                    // When the value is 254 the arrow name is taken from the F formula between the
                    // first '(' and the first ')', dropping one character at each end:
                    // F=USE("Arrow1") gives Arrow1. A formula without these brackets makes
                    // substring throw.
                    if ("254".equals(shape.BeginArrow)) {
                        String func = cell.getAttribute("F");
                        shape.BeginArrow = func.substring(func.indexOf('(') + 2, func.indexOf(')') - 1);
                    }
                    break;
                case "EndArrow":
                    shape.EndArrow = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "BeginArrowSize":
                    shape.BeginArrowSize = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "EndArrowSize":
                    shape.EndArrowSize = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "Rounding":
                    shape.Rounding = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FillGradientEnabled":
                    shape.FillGradientEnabled = cellValue;
                    shape.onlyMaster = false;
                    if (shape.FillGradientEnabled != null)
                        shape.protectAttr("FillGradientEnabled");
                    break;
                case "FillGradientDir":
                    shape.FillGradientDir = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FillGradientAngle":
                    shape.FillGradientAngle = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "LineColorTrans":
                    shape.LineColorTrans = cellValue;
                    shape.onlyMaster = false;
                    break;
                case "FillForegndTrans":
                    shape.FillForegndTrans = cellValue;
                    shape.onlyMaster = false;
                    break;
                // Text-box, shadow, reflection, theme and glow cells, like the position and
                // quick-style cells above, are stored without clearing onlyMaster.
                case "HideText":
                    shape.HideText = cellValue;
                    break;
                case "ObjType":
                    shape.ObjType = cellValue;
                    break;
                case "TxtPinX":
                    shape.TxtPinX = cellValue;
                    break;
                case "TxtPinY":
                    shape.TxtPinY = cellValue;
                    break;
                case "TxtWidth":
                    shape.TxtWidth = cellValue;
                    break;
                case "TxtHeight":
                    shape.TxtHeight = cellValue;
                    break;
                case "TxtLocPinX":
                    shape.TxtLocPinX = cellValue;
                    break;
                case "TxtLocPinY":
                    shape.TxtLocPinY = cellValue;
                    break;
                case "TxtAngle":
                    shape.TxtAngle = cellValue;
                    break;
                case "TextBkgnd":
                    shape.TextBkgnd = cellValue;
                    break;
                case "LeftMargin":
                    shape.LeftMargin = cellValue;
                    break;
                case "RightMargin":
                    shape.RightMargin = cellValue;
                    break;
                case "TopMargin":
                    shape.TopMargin = cellValue;
                    break;
                case "BottomMargin":
                    shape.BottomMargin = cellValue;
                    break;
                case "VerticalAlign":
                    shape.VerticalAlign = cellValue;
                    break;
                case "DefaultTabStop":
                    shape.DefaultTabStop = cellValue;
                    break;
                case "TextDirection":
                    shape.TextDirection = cellValue;
                    break;
                case "TextBkgndTrans":
                    shape.TextBkgndTrans = cellValue;
                    break;
                case "Relationships":
                    // The F formula may hold several DEPENDSON calls; each call adds one array of
                    // referenced ids, so DEPENDSON(1,Sheet.3!SheetRef())
                    // DEPENDSON(Sheet.9!SheetRef()) gives [1,3] and [9].
                    List<String> params = new ArrayList<>();
                    int startIdx = 0;
                    // parseRelationships returns the index of the closing bracket of the call it
                    // read, so the next search starts after it; an unclosed call returns -1 and
                    // its partial ids are dropped.
                    while ((startIdx = parseRelationships(params, cell.getAttribute("F"), startIdx)) > 0) {
                        String[] arr = params.toArray(new String[0]);
                        params.clear();
                        // An empty call such as DEPENDSON() produces no ids and is skipped.
                        if (arr.length < 1)
                            continue;

                        correctRelationshipsID(arr);

                        shape.Relationships.add(arr);
                    }
                    break;
                case "ShdwForegnd":
                    shape.ShdwForegnd = cellValue;
                    break;
                case "ShdwForegndTrans":
                    shape.ShdwForegndTrans = cellValue;
                    break;
                case "ShdwPattern":
                    shape.ShdwPattern = cellValue;
                    break;
                case "ShapeShdwOffsetX":
                    shape.ShapeShdwOffsetX = cellValue;
                    break;
                case "ShapeShdwOffsetY":
                    shape.ShapeShdwOffsetY = cellValue;
                    break;
                case "ShapeShdwType":
                    shape.ShapeShdwType = cellValue;
                    break;
                case "ShapeShdwObliqueAngle":
                    shape.ShapeShdwObliqueAngle = cellValue;
                    break;
                case "ShapeShdwScaleFactor":
                    shape.ShapeShdwScaleFactor = cellValue;
                    break;
                case "ShapeShdwBlur":
                    shape.ShapeShdwBlur = cellValue;
                    break;
                case "ShapeShdwShow":
                    shape.ShapeShdwShow = cellValue;
                    break;
                case "ReflectionTrans":
                    shape.ReflectionTrans = cellValue;
                    break;
                case "ReflectionBlur":
                    shape.ReflectionBlur = cellValue;
                    break;
                case "ReflectionSize":
                    shape.ReflectionSize = cellValue;
                    break;
                case "ReflectionDist":
                    shape.ReflectionDist = cellValue;
                    break;
                case "ThemeIndex":
                    shape.ThemeIndex = cellValue;
                    break;
                case "ColorSchemeIndex":
                    shape.ColorSchemeIndex = cellValue;
                    break;
                case "EffectSchemeIndex":
                    shape.EffectSchemeIndex = cellValue;
                    break;
                case "ConnectorSchemeIndex":
                    shape.ConnectorSchemeIndex = cellValue;
                    break;
                case "FontSchemeIndex":
                    shape.FontSchemeIndex = cellValue;
                    break;
                case "GlowColor":
                    shape.GlowColor = cellValue;
                    break;
                case "GlowColorTrans":
                    shape.GlowColorTrans = cellValue;
                    break;
                case "GlowSize":
                    shape.GlowSize = cellValue;
                    break;
                case "SoftEdgesSize":
                    shape.SoftEdgesSize = cellValue;
                    break;
            }
        }

        // This flag comes from a fresh lookup of Control sections, independent of controlNodes,
        // and only ever turns it on.
        if (!vsdxParser.getElements(shapeNode, "Section", "N", "Control").isEmpty())
            shape.hasControlSection = true;

        // Any geometry section of the shape's own means it is not just a master copy; each section
        // is parsed onto the shape in document order.
        int g, cntg = geometryNodes == null ? 0 : geometryNodes.size();
        if (cntg > 0 && shape.onlyMaster)
            shape.onlyMaster = false;
        for (g = 0; g < cntg; g++) {
            VsdxGeometryParser geometryParser = getGeometryParser(g);
            if (geometryParser != null)
                geometryParser.parse(shape);
        }

        VsdxConnectionParser connectionParser = getConnectionParser();
        if (connectionParser != null) {
            shape.connection = connectionParser.parse(shape);
            if (shape.onlyMaster)
                shape.onlyMaster = false;
        }

        VsdxGradientStopsParser fillGradientStopsParser = getFillGradientParser();
        if (fillGradientStopsParser != null) {
            shape.fillGradient = fillGradientStopsParser.parse(shape);
            if (shape.onlyMaster)
                shape.onlyMaster = false;
        }

        List<Element> textNodes = VsdxParser.getElementsByLocalName(shapeNode, "Text");
        // Field rows are merged by IX into shape.Fields before the Text element is parsed: a field
        // with a new IX is added, an existing one takes the new properties.
        VsdxFieldParser fieldParser = getFieldParser();
        if (fieldParser != null && fieldParser.countRows() > 0) {
            List<VsdxField> fields = fieldParser.parse();
            if (fields != null) {
                for (VsdxField f : fields) {
                    VsdxField field = shape.findFieldById(f.getIX());
                    if (field == null) {
                        field = new VsdxField(f.getIX());
                        shape.Fields.add(field);
                    }
                    field.applyProperties(f);
                }
            }
        }
        // At most one Text element is expected.
        if (!textNodes.isEmpty()) {
            assert textNodes.size() == 1;
            VsdxTextParser parser = new VsdxTextParser(vsdxParser, textNodes.get(0));
            parser.parse(shape);
        }

        // Plain text is rebuilt only when text parsing produced TextInfo; otherwise any Text value
        // already on the shape is left as it was.
        if (shape.TextInfo != null){
            shape.Text = SchemeUtils.correctText(shape.getTextContent());
        }
        // Character, paragraph and tabs rows are applied after the text, and only when their
        // section has rows.
        VsdxCharacterParser characterParser = getCharacterParser();
        if (characterParser != null && characterParser.countRows() > 0)
            characterParser.parse(shape);

        VsdxParagraphParser paragraphParser = getParagraphParser();
        if (paragraphParser != null && paragraphParser.countRows() > 0)
            paragraphParser.parse(shape);

        VsdxTabsParser tabsParser = getTabsParser();
        if (tabsParser != null && tabsParser.countRows() > 0)
            tabsParser.parse(shape);

        VsdxUserSectionParser userSectionParser = getUserSectionParser();
        if (userSectionParser != null) {
            userSectionParser.parse(shape);
            if (shape.onlyMaster)
                shape.onlyMaster = false;
        }

        VsdxPropertyParser propertySectionParser = getPropertyParser();
        if (propertySectionParser != null) {
            propertySectionParser.parse(shape);
        }

        VsdxControlParser controlSectionParser = getControlParser();
        if (controlSectionParser != null) {
            controlSectionParser.parse(shape);
        }
        /*
            <Section N="Actions">
                <Row IX="0">
                    <Cell N="Action" V="State1"/>
                    <Cell N="Menu" V="Change text"/>
                    <Cell N="FieldList" V="SelectTextbox"/>
                    <Cell N="ReadOnly" V="0"/>
                    <Cell N="CheckedFormula" V="=FIELDPICT(SelectTextbox)"/>
                </Row>
            </Section>
         */
        if (actionsNodes != null && !actionsNodes.isEmpty()) {
            // Only direct element children of the first Actions section are read as rows;
            // whitespace text nodes are skipped.
            Element actionSection = actionsNodes.get(0);
            NodeList rows = actionSection.getChildNodes();
            // Checked once before the loop: when the shape had no actions yet, every row is
            // appended without a name lookup, so repeated names in one section are all kept.
            boolean empty = shape.Actions.isEmpty();
            for (int i = 0; i < rows.getLength(); i++) {
                Node item = rows.item(i);
                if (item instanceof Element) {
                    Element row = (Element) item;
                    VsdxAction a = new VsdxAction(row);
                    // Otherwise an action with the same name, for example one inherited from the
                    // master, takes the row's properties instead of being duplicated.
                    VsdxAction action = empty ? null : shape.findActionByName(a.getName());
                    if (action == null) {
                        action = a;
                        shape.Actions.add(a);
                    } else
                        action.applyProperties(a);
                }
            }
        }
        // Each enabled, visible, non-group action that does not affect properties is also exposed
        // as a property built with the shape's user variables, merged by name into Properties;
        // inherited actions are included.
        for (VsdxAction action : shape.Actions) {
            if (!action.doesAffectProperties() && action.isEnabled() && action.isVisible() && !action.isGroup()) {
                VsdxProperty actionProperty = new VsdxProperty(action, shape.UserVars);
                VsdxProperty p = shape.findPropertyByName(actionProperty.getName());
                if (p == null) {
                    shape.Properties.add(actionProperty);
                } else
                    p.applyProperties(actionProperty);
            }
        }

        // Foreign data is handled only when the page relationships, the ForeignData element and a
        // non-empty r:id are all present.
        if (rels != null && foreignNode != null && foreignId != null && !foreignId.isEmpty()) {
            if (shape.onlyMaster)
                shape.onlyMaster = false;

            if (shape.foreignData == null)
                shape.foreignData = new VsdxForeignData();
            if (shape.foreignData.attributes == null)
                shape.foreignData.attributes = new HashMap<>();

            // Every attribute of the ForeignData element is copied, so ForeignType is available
            // for the test below.
            NamedNodeMap attributes = foreignNode.getAttributes();
            int i, cnt = attributes.getLength();
            for (i = 0; i < cnt; i++) {
                Node item = attributes.item(i);
                if (item instanceof Attr) {
                    Attr attr = (Attr) item;
                    shape.foreignData.attributes.put(attr.getName(), attr.getValue());
                }
            }

            String fileName = rels.get(foreignId);
            if (fileName != null && !fileName.isEmpty()) {
                // The target is resolved against PATH_PAGES and normalized, so a relative target
                // with ".." segments such as ../embeddings/a.bin is collapsed to a path outside
                // the pages folder.
                Path path = Paths.get(VsdxParser.PATH_PAGES, fileName);
                path = path.normalize();
                try {
                    // Only embedded objects under an embeddings folder are checked for an OLE
                    // format; other foreign data goes straight to the raw read at the end.
                    if ("Object".equals(shape.foreignData.attributes.get("ForeignType")) &&
                            fileName.contains("/embeddings/")) {
                        shape.foreignData.rawFormat = VsdxForeignData.getOleFormat(path);
                        if (shape.foreignData.rawFormat != null) {
                            shape.foreignData.rawData = vsdxParser.getFileFromPath(path);
                            // Old-format drawings are converted to VSDX; a null result or one
                            // shorter than 10 bytes leaves the format null while keeping any short
                            // data, and an exception clears both format and data and is only
                            // logged.
                            if (shape.foreignData.rawFormat == VsdxForeignData.OleFormat.VSD) {
                                VisioOldFormatsConverter converter = new VisioOldFormatsConverter(null);
                                try {
                                    shape.foreignData.rawData = converter.convertOldVisioFormatToNew(shape.foreignData.rawData, VisioOldFormatsConverter.SaveFormat.VSDX);
                                    if (shape.foreignData.rawData == null || shape.foreignData.rawData.length < 10)
                                        shape.foreignData.rawFormat = null;
                                } catch (Exception e) {
                                    shape.foreignData.rawFormat = null;
                                    shape.foreignData.rawData = null;
                                    Core.logger.info(e.getMessage());
                                }
                            } else if (shape.foreignData.rawFormat == VsdxForeignData.OleFormat.XLS) {
                                // Spreadsheet objects replace the shape's charts with those read
                                // from the embedded data.
                                shape.charts.clear();
                                shape.charts.addAll(VsdxChart.parseChartsFromXLS(shape.foreignData.rawData));
                            }
                        }
                        // With no recognised format, the embedding's own .rels file is consulted
                        // and the first target it lists becomes the file to read; with no targets
                        // the path is dropped and nothing more is read.
                        if (shape.foreignData.rawFormat == null) {
                            Map<String, String> r = vsdxParser.getRelationships(path.getParent().toString(), path.getFileName().toString() + ".rels");
                            if (r != null && !r.isEmpty()) {
                                assert r.size() == 1;
                                for (Map.Entry<String, String> entry : r.entrySet()) {
                                    path = Paths.get(VsdxParser.PATH_PAGES, entry.getValue());
                                    path = path.normalize();
                                    break;
                                }
                            } else
                                path = null;
                        }
                    }
                    // Raw data is read here only if nothing was stored earlier, so converted or
                    // short converted data is not overwritten.
                    if (shape.foreignData.rawData == null && path != null)
                        shape.foreignData.rawData = vsdxParser.getFileFromPath(path);
                } catch (Exception ex) {
                    // Any failure while reading or detecting foreign data aborts the whole shape
                    // with an InformException naming the path.
                    throw new InformException("Ошибка чтения внешних данных из файла: " + path, ex);
                }
            }
        }

        // Only the first Shapes element is used.
        List<Element> shapesNodes = VsdxParser.getElementsByLocalName(shapeNode, "Shapes");
        // Without a Shapes element, or with no Shape inside it, the shape has no children and
        // parsing ends here.
        if (shapesNodes.isEmpty())
            return;

        List<Element> shapeNodes = VsdxParser.getElementsByLocalName(shapesNodes.get(0), "Shape");
        if (shapeNodes.isEmpty())
            return;

        if (shape.shapes == null)
            shape.shapes = new VsdxShapes();
        for (Element node : shapeNodes) {
            if (node == null)
                continue;

            // Each child gets its own parser, so its Master attribute selects its own master
            // parser, while the page relationships are shared.
            VsdxShapeParser shapeParser = new VsdxShapeParser(vsdxParser, node, this.rels);
            VsdxShape vsdxShape = new VsdxShape(shape.vsdx, shape, shape.page);
            shapeParser.parseShape(vsdxShape, isMaster, shapeParser.getMasterParser());
            shape.shapes.add(vsdxShape);

            // The parent stays onlyMaster only while every child both has a master and is itself
            // onlyMaster.
            if (shape.onlyMaster && (!vsdxShape.hasMaster() || !vsdxShape.onlyMaster))
                shape.onlyMaster = false;
        }
    }

    /**
     * Evaluates geometry formulas on an already parsed shape: for each row, A and E are replaced
     * by the result of their function when useFunctionInsteadOfValue says so. An evaluation error
     * is logged and leaves the stored value unchanged.
     */
    public static void correctShape(VsdxShape shape) {
        if (shape.geometries == null)
            return;
        for (VsdxGeometry geom : shape.geometries) {
            if (geom.rows == null)
                continue;
            for (VsdxGeometryRow row : geom.rows) {
                if (useFunctionInsteadOfValue(row.A, row.FunctionA)) {
                    try {
                        row.A = VsdxExpressionEvaluator.evaluateExpression(row.FunctionA, shape);
                    } catch (Exception e) {
                        Core.logger.error(e.getMessage());
                    }
                }
                if (useFunctionInsteadOfValue(row.E, row.FunctionE)) {
                    try {
                        row.E = VsdxExpressionEvaluator.evaluateExpression(row.FunctionE, shape);
                    } catch (Exception e) {
                        Core.logger.error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Decides whether a stored value should be replaced by evaluating its formula. A missing
     * formula, an empty one, "Inh" or "No Formula" always keeps the value. A value that parses as
     * a number is kept, for example "1.5". A null value makes parseDouble throw and so also
     * selects the formula. Otherwise the formula wins when the value is empty or when its argument
     * count differs from the formula's.
     */
    private static boolean useFunctionInsteadOfValue(String value, String function) {
        List<String> prohibitedValues = Arrays.asList("", "Inh", "No Formula");
        if (function == null || prohibitedValues.contains(function))
            return false;

        try {
            Double.parseDouble(value);
            return false;
        } catch (Exception e) {
            return value == null
                    || "".equals(value)
                    || VsdxExpressionEvaluator.countArguments(value) != VsdxExpressionEvaluator.countArguments(function);
        }
    }

    /**
     * Reduces each id to the text after its last dot: "Sheet.12" becomes "12" and "3" stays "3". A
     * dot at position 0 stops the search, so ".a.b" is left unchanged. Null entries are skipped
     * and the array is changed in place.
     */
    private void correctRelationshipsID(String[] arrID) {
        if (arrID == null) return;
        int i, cnt = arrID.length;
        String v;
        int startIdx, idx;
        for (i = 0; i < cnt; i++) {
            v = arrID[i];
            if (v != null) {
                startIdx = -1;
                idx = 0;
                // indexOf returning 0 ends the loop just as -1 does, so only dots after the first
                // character count.
                while ((startIdx = v.indexOf(".", startIdx + 1)) > 0)
                    idx = startIdx;
                if (idx > 0)
                    arrID[i] = v.substring(idx + 1);
            }
        }
    }

    private final static String relationshipFuncName = "DEPENDSON";

    /**
     * Reads the arguments of the next DEPENDSON call at or after startIndex into params and
     * returns the index of the character that ended it, or -1 when there is no call or the formula
     * ends before the call closes. Sheet.N!SheetRef() arguments are reduced to N, and other
     * arguments are cut before !SheetRef and trimmed. For DEPENDSON(5,Sheet.3!SheetRef()), params
     * becomes [5,3] and the returned index points to the last ')'.
     */
    private int parseRelationships(List<String> params, String formula, int startIndex) {
        assert params != null;
        params.clear();
        if (formula == null || formula.isEmpty())
            return -1;

        // Because the search starts at startIndex, the returned closing index makes the caller
        // move on to the next call.
        int idx = formula.indexOf(relationshipFuncName, startIndex);
        if (idx < 0)
            return -1;

        idx += relationshipFuncName.length();

        // level counts open brackets: level 1 is inside the DEPENDSON call, and level 2 or more is
        // inside an argument's own brackets, whose commas belong to the argument.
        int level = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formula.toCharArray();
        int index, last = chars.length - 1;
        String s;
        int i1, i2;
        for (index = idx; index <= last; index++) {
            char c = chars[index];
            switch (c) {
                case '(':
                    level++;
                    break;
                case ')':
                    // A ')' that closes an inner bracket only lowers the level; one that closes
                    // the call, or is the last character, falls through to the comma branch to
                    // flush the final argument.
                    if (--level > 0 && index < last)
                        break;
                case ',':
                    // Flushing happens only at call level; text between separators was collected
                    // in sb without brackets, for example "Sheet.3!SheetRef" from
                    // Sheet.3!SheetRef().
                    if (level < 2) {
                        s = sb.toString();
                        sb.setLength(0);
                        if (!s.isEmpty()) {
                            // With "Sheet." present, the id is the text between it and
                            // "!SheetRef"; if "!SheetRef" is missing after it, substring is given
                            // -1 and throws.
                            i1 = s.indexOf("Sheet.");
                            if (i1 >= 0) {
                                i1 += "Sheet.".length();
                                i2 = s.indexOf("!SheetRef", i1);
                                s = s.substring(i1, i2);
                            } else if (s.contains("!SheetRef"))
                                s = s.substring(0, s.indexOf("!SheetRef"));
                            s = s.trim();
                            if (!s.isEmpty())
                                params.add(s);
                        }
                        // The call is finished when its own bracket closes, or when the formula
                        // runs out.
                        if (level == 0 || index == last)
                            return index;
                    }
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        // The formula ended inside the call, so the caller stops and discards the ids collected
        // from it.
        return -1;
    }
}
