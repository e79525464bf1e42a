package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class VsdxWriter {

    private final Scheme _scheme;
    private final SchemeEngine _engine;
    private boolean _isHidden = false;
    private boolean _useMasterPart = false;         // use masters masters.xml-part and master#.xml-parts instead of shapes
    private boolean _usePageMasterDefMode = false;  // write page.xml-part and masters.xml-part (with shapes only, not MasterShape-tag)
    private boolean _useContentTypeMaster = false;
    private int _shapeCount = 6; // first shape starts from sheet6
    private int _pageMasterDefID = 0;

    /**
     * Test mode for the content of relationship tags.
     */
    private boolean _relationshipTestMode = false;
    
    PhxGraphicInsert _curInsert = null;
    GraphicBlock _primBlock = null;

    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _beginXYEndXYDef = "";

    private static class VSDXItem {
        public VSDXItem() {}

        public String _name = null;
        public byte[] _bytes = null;
    }

    private static class MasterHashEntry {
        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;

        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
            this._masterId = masterId;
            this._masterIdStart = masterIdStart;
            this._used = false;
            this._relIndex = relIndex;
            this._targetName = targetName;
        }
    }

    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _contentTypeMastersPart = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();

    private final HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private final List<VSDXItem> _masterList = new ArrayList<>();

    /**
     * Generates VSDX-part line for the <code>graphic</code> in new drawing.
     *
     * @param graphic represent graphical item for drawings
     * @param parentId if 0 then use page-coordinates (otherwise use group-coordinates)
     * @param parentWidth new drawing width - in inches
     * @param parentHeight new drawing height - in inches
     * @param parentWidthCoeff convertion coefficient inches to new drawing width
     * @param parentHeightCoeff convertion coefficient inches to new drawing height
     * @throws Exception if writing a nested shape fails
     */
    private void writeGraphicInsert(PhxGraphicInsert graphic, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {

        // In relationship test mode only the mapping from graphic ID to its sheet number is
        // recorded, and only for graphics inside a container; no XML is produced for them.
        if (_relationshipTestMode && graphic.ContainerID != 0) {
            _relationshipHashTable.put(graphic.ID, _shapeCount);
        }

        // The templates stay empty in relationship test mode, so every later format call that uses
        // them is itself guarded by the same flag.
        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
                    .append(" Target=\"%s\"/>");
        }

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"")
                    .append(" PartName=\"/visio/masters/masters.xml\"/>");
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                    .append(" Target=\"masters/masters.xml\"/>");
        }

        StringBuilder xShapeTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            // Placeholder order must match the argument order of the format call below: each
            // geometry cell takes a value and an optional formula attribute, then angle, layer,
            // flips and four trailing content blocks.
            xShapeTemplate.append("<Shape ID=\"%d\" Type=\"Group\" Master=\"%d\">").append(" <Cell N=\"PinX\" V=\"%s\"%s/>").append(" <Cell N=\"PinY\" V=\"%s\"%s/>").append(" <Cell N=\"Width\" V=\"%s\"%s/>").append(" <Cell N=\"Height\" V=\"%s\"%s/>").append(" <Cell N=\"LocPinX\" V=\"%s\"%s/>").append(" <Cell N=\"LocPinY\" V=\"%s\"%s/>").append(" <Cell N=\"Angle\" V=\"%s\"/>").append(" <Cell N=\"LayerMember\" V=\"%d\"/>").append(" <Cell N=\"FlipX\" V=\"%s\"/>").append(" <Cell N=\"FlipY\" V=\"%s\"/>").append("%s%s%s%s").append("</Shape>");
        }

        int xLayerIndex = getLayerIndex(graphic);

        // The shape ID is taken before writing nested shapes, since writeShape may advance
        // _shapeCount for the children.
        _curInsert = graphic;
        _visioMastersMasterPart = new StringBuilder();

        int xShapeID = _shapeCount;

        Primitive prim = _scheme.findPrimInLibsById(_curInsert.SourceID, _curInsert.LibID);
        if ((prim != null) && (prim.BG != null)) {
            _primBlock = (GraphicBlock) prim.BG;
        } else {
            return;
        }

        // A graphic block held by the insert itself takes precedence over the library primitive's
        // block.
        if ((_curInsert.getInternalPrimGraphicBlock() != null)) {
            _primBlock = _curInsert.getInternalPrimGraphicBlock();
        }

        if (_primBlock == null || _primBlock.Objects == null || _primBlock.Objects.isEmpty()) {
            return;
        }

        // An empty parameter list on the block is replaced by the primitive's parameters, which
        // changes the block for later calls too.
        if (_primBlock.BlockParams.size() == 0) {
            _primBlock.BlockParams = prim.PrimParams;
        }

        boolean oldIsHidden;
        
        MasterHashEntry xMasterHashEntry = null;
        // Masters are shared by SourceID only for blocks with no parameters; a parameterised block
        // always gets its own master part, because its content may differ per insert.
        if (_primBlock.BlockParams.size() == 0) {
            xMasterHashEntry = _hashTable.get(_curInsert.SourceID);
        }

        // First use of a master: its shapes are written into _visioMastersMasterPart with identity
        // scale and the hidden flag cleared, then restored, so the master never inherits the
        // caller's hidden state.
        if (xMasterHashEntry == null) {
            _useMasterPart = true;
            oldIsHidden = _isHidden;
            _isHidden = false;

            writeShape(_primBlock, 0, 0.0, 0.0, 1, 1);       //writes into _visioMastersMasterPart-string
            _isHidden = oldIsHidden;
            _useMasterPart = false;

            if (!_relationshipTestMode) {
                // The masters.xml override and document relationship are emitted once, on the
                // first master only.
                if (_masterList.size() == 0 && !_useContentTypeMaster) {
                    _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                    _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
                    _useContentTypeMaster = true;
                }

                VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
                xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), _visioMastersMasterPart.toString()).getBytes(StandardCharsets.UTF_8);

                _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));

                // Relationship IDs follow the master count, so the first master gets rId1, the
                // second rId2, and so on.
                int xRelIndex = 0 + _masterList.size();
                _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));

                _visioMastersMastersPart.append(getMastersXmlContent(_curInsert, xRelIndex));

                // The master ID equals the list size after adding, and _masterIdStart keeps the
                // sheet ID of the first insert that created it.
                xMasterHashEntry = new MasterHashEntry(_masterList.size(), xShapeID, xRelIndex, xFileStream._name);
                _hashTable.put(_curInsert.SourceID, xMasterHashEntry);
            }
        }

        // Each master is linked from the page relationships at most once, however many inserts
        // reuse it.
        if (!_relationshipTestMode && !xMasterHashEntry._used) {
            _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
            xMasterHashEntry._used = true;
        }

        double xAngle = 0.0;
        double xScaleX = 0.0, xScaleY = 0.0;
        double xLocPinXOffset = 0.0, xLocPinYOffset = 0.0;

        double xWidth = 0.0, xHeight = 0.0;
        double xLocPinX = 0.0, xLocPinY = 0.0;
        double xPinX = 0.0, xPinY = 0.0;

        //<Cell N="FlipX" V="0"/>
        //<Cell N="FlipY" V="0"/>
        String xFlipXStr = null;
        String xFlipYStr = null;

        if (!_relationshipTestMode) {
            // The angle is normalised, negated and converted to radians; for example 90 degrees
            // becomes about -1.5708.
            xAngle = -SchemeEngine.NormAngle((_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.Angle) * Math.PI / 180.0;   //in radians, clockwice
            double xCenterX = (_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.CenterX;                                    // in mm
            double xCenterY = (_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.CenterY;                                    // in mm

            xScaleX = (_curInsert.TransProps == null) ? 1.0 : _curInsert.TransProps.ScaleX;
            xScaleY = (_curInsert.TransProps == null) ? 1.0 : _curInsert.TransProps.ScaleY;

            double xSizeX = Math.abs(_primBlock.MaxPtX - _primBlock.MinPtX);  // the width of base-graphic
            double xSizeY = Math.abs(_primBlock.MaxPtY - _primBlock.MinPtY);  // the height of base-graphic

            // The rotation centre offsets the local pin from the middle of the shape; X is
            // subtracted and Y added because Visio's Y axis points up while the source Y points
            // down.
            xLocPinXOffset = (mmToInch(xCenterX)) * parentWidthCoeff * Math.abs(xScaleX);
            xLocPinYOffset = (mmToInch(xCenterY)) * parentHeightCoeff * Math.abs(xScaleY);

            xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
            xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);

            // Example: width 2 in with an X offset of 0.5 in gives LocPinX 0.5, a quarter of the
            // width.
            xLocPinX = xWidth / 2.0 - xLocPinXOffset;
            xLocPinY = xHeight / 2.0 + xLocPinYOffset;       // in inches, lower-left

            // OrgX in mm
            // OrgY in mm

            xPinX = mmToInch(_curInsert.OrgX) * parentWidthCoeff + parentWidth / 2.0;   // in inches
            // OrgY is negated for the same axis flip; the pin is measured from the parent centre,
            // so origin 0,0 lands at half the parent size.
            xPinY = mmToInch(-_curInsert.OrgY) * parentHeightCoeff + parentHeight / 2.0; // in inches

            // A negative scale is written as a flip, while the size above uses the absolute scale.
            xFlipXStr = (xScaleX < 0.0) ? "1" : "0";
            xFlipYStr = (xScaleY < 0.0) ? "1" : "0";
        }

        // While this flag is set, the nested writeShape calls append to _pageMasterDef, which is
        // embedded as the Shapes block of this page shape.
        _usePageMasterDefMode = true;
        _pageMasterDef = new StringBuilder();
        if (!_relationshipTestMode) {
            _pageMasterDefID = xMasterHashEntry._masterIdStart;
            _pageMasterDef.append("<Shapes>");
        }

        if (_primBlock != null) {
            writeShape(_primBlock, xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
        }
        ArrayList<BaseGraphic> Attributes = _curInsert.Attributes;

        if ((Attributes != null) && (!Attributes.isEmpty())) {
            for (BaseGraphic attribute : Attributes) {
                Attribute attr = (Attribute) attribute;

                // Invisible or empty attributes and those in the "symbol" font are not written.
                if ((!attr.invisible()) && (!attr.getText().isEmpty())) {
                    RectTextLine line = (RectTextLine) attr.Lines.get(0);

                    if (line.FontName.equalsIgnoreCase("symbol")) {
                        continue;
                    }

                    // Inscribed attributes need an engine before being fitted into the block
                    // bounds.
                    if (attr.Inscribe && (_primBlock != null)) {
                        if (attr.getEngine() == null) {
                            attr.setEngine(_engine);
                        }

                        attr.setInscribeExt(_primBlock, true, true, false);
                    }

                    writeShape(attr, xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
                }
            }
        }

        _usePageMasterDefMode = false;
        if (!_relationshipTestMode) {
            _pageMasterDef.append("</Shapes>");

            String xPinXFStr = "";
            String xPinYFStr = "";
            String xWidthFStr = "";
            String xHeightFStr = "";
            // Without a centre offset the local pin stays a plain half-size formula; a custom
            // ratio is written only when the offset exceeds tolerance and the size is not near
            // zero, which also avoids dividing by zero.
            String xLocPinXFStr = " F=\"Width*0.5\"";
            String xLocPinYFStr = " F=\"Height*0.5\"";

            if ((Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance) && (xWidth > 0.00001)) {
                xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
            }

            if ((Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) && (xHeight > 0.00001)) {
                xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
            }

            // Inside a group, position and size are written as formulas relative to the parent
            // sheet so they follow parent resizing; at page level no formula is written.
            if (parentId != 0) {
                if (parentWidth > 0.00001) {
                    xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                    xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                }

                if (parentHeight > 0.00001) {
                    xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                    xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
                }
            }

            String xCustomTagsContent = getGluePointsContent(graphic, xPinX, xPinY, xLocPinX, xLocPinY);
            // When connection data is found, its pin formulas replace the ones above and its
            // begin/end cells are appended to the custom content.
            if (getConnPointDef(graphic, xShapeID)) {
                xPinXFStr = _pinXStrDef;
                xPinYFStr = _pinYStrDef;
                xCustomTagsContent += _beginXYEndXYDef;
            }
            int xMasterID = xMasterHashEntry._masterId;
            _visioPagesPage1Part.append(String.format(xShapeTemplate.toString(),
                    xShapeID,
                    xMasterID,
                    getTrueFloatValStr(xPinX), xPinXFStr,
                    getTrueFloatValStr(xPinY), xPinYFStr,
                    getTrueFloatValStr(xWidth), xWidthFStr,
                    getTrueFloatValStr(xHeight), xHeightFStr,
                    getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                    getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                    getTrueFloatValStr(xAngle),
                    xLayerIndex,
                    xFlipXStr,
                    xFlipYStr,
                    getShapePropertySectionContent(graphic),
                    getShapeRelationshipContent(graphic),
                    xCustomTagsContent,
                    _pageMasterDef.toString()));
        }

        _curInsert = null;
    }

    /**
     * Checks if group is needed in VSDX file.
     * @param block GrahicBlock of subShape
     * @return true if group is needed
     */
    private boolean checkUseGroup(GraphicBlock block) {
        // Counts nested blocks and flags any other visible object in the parent.
        int xIsGroupPresent = 0;
        boolean xIsNotGroupPresent = false;
        GraphicBlock xParentBlock;
        // The primary block never needs a group of its own; a block without a parent always does.
        if (block == _primBlock)
            xParentBlock = _primBlock;
        else
            xParentBlock = (GraphicBlock) block.ParentGB;
        if (xParentBlock == null)
            return true;

        // if it is primBlock get out group-status is false
        if (block == _primBlock)
            return false;

        for (int j = 0; j < xParentBlock.Objects.size(); j++) {
            // Attribute references and hidden or empty attribute definitions in nested blocks are
            // ignored for the decision.
            if ((xParentBlock.Objects.get(j) instanceof AttributeRef) && (xParentBlock != _primBlock)) {
                continue;
            }
            else if ((xParentBlock.Objects.get(j) instanceof AttributeDef) && (xParentBlock != _primBlock)) {
                if (((AttributeDef) xParentBlock.Objects.get(j)).invisible() || (((AttributeDef) xParentBlock.Objects.get(j)).getText().isEmpty()))
                    continue;
            }
            if (xParentBlock.Objects.get(j) instanceof GraphicBlock) {
                xIsGroupPresent++;
            }
            else {
                xIsNotGroupPresent = true;
            }
        }
        // A group is needed when the parent holds two or more blocks, or one block together with
        // other visible objects.
        if (xIsGroupPresent > 1)
            return true;
        else if (xIsGroupPresent == 1 && xIsNotGroupPresent)
            return true;
        else return false;
    }

    /**
     * Fill LayerMember string with using recursion.
     * @param group Methods checks this block's subelements for taking layer index
     * @param hash hashSet<Integer> for counting elements
     * @param layerMemberStr stringBuilder that fills by the method
     */
    private void fillLayerMemberStr(GraphicBlock group, HashSet<Integer> hash, StringBuilder layerMemberStr) {
        // Any null argument makes this a no-op.
        if (group != null && group.Objects != null && hash != null && layerMemberStr != null) {
            for (int m = 0; m < group.Objects.size(); m++) {
                if (!(group.Objects.get(m) instanceof AttributeRef) && !(group.Objects.get(m) instanceof AttributeDef)) {
                    int xLayerIndex = getLayerIndex(group.Objects.get(m));
                    // Each layer index is appended once, prefixed with ";", across the whole
                    // recursion; for example layers 2, 5, 2 add ";2;5".
                    if (hash.add(xLayerIndex)) layerMemberStr.append(";").append(xLayerIndex);

                    // Nested blocks are walked depth first, so their layers follow the parent
                    // block's own entry.
                    if (group.Objects.get(m) instanceof GraphicBlock) {
                        fillLayerMemberStr((GraphicBlock) group.Objects.get(m), hash, layerMemberStr);
                    }
                }
            }
        }
    }

}
