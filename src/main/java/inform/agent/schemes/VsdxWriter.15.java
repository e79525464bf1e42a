package inform.agent.schemes;

import java.awt.Color;

public class VsdxWriter {
    private final Scheme _scheme;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    PhxGraphicInsert _curInsert = null;
    GraphicBlock _primBlock = null;
    /**
     * Shape that instances a master shape. Arguments go in placeholder order: ID and MasterShape
     * as integers; six pairs of value plus extra attribute text for PinX..LocPinY (the extra text
     * may be empty); then fill foreground, fill background, line colour, line weight in
     * millimetres, line pattern, line cap as an integer, fill pattern; then two trailing
     * fragments. The Shape element is left open, so the caller must append the closing tag.
     */
    private String getShapeMasterShapeBaseTemplate() {
        var template = new StringBuilder();
        template.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">")
                .append("<Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("<Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("<Cell N=\"Width\" V=\"%s\"%s/>")
                .append("<Cell N=\"Height\" V=\"%s\"%s/>")
                .append("<Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("<Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("<Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("<Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("<Cell N=\"LineColor\" V=\"%s\"/>")
                .append("<Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>") // мм
                .append("<Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("<Cell N=\"LineCap\" V=\"%d\"/>")
                .append("<Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("%s%s");
        return template.toString();
    }
    /**
     * Group header: the same ID, MasterShape and six geometry pairs as the plain shape, then one
     * free fragment. The template ends inside an open <Shapes>, so the caller must write the
     * children and close both Shapes and Shape.
     */
    private String getShapeMasterGroupHeaderTemplate() {
        var template = new StringBuilder();
        template.append("<Shape ID=\"%d\" Type=\"Group\" MasterShape=\"%d\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   %s")
                .append("   <Shapes>");
        return template.toString();
    }
    /**
     * Text run markers. The three integers index the character, text-field and paragraph rows, in
     * that order, and are followed by the text itself.
     */
    private String getAttribTextCellTemplate() {
        return "<cp IX=\"%d\"/><tp IX=\"%d\"/><pp IX=\"%d\"/>%s";
    }
    /**
     * One character-format row. Colour takes both a value and a formula, the formula usually
     * coming from getThemeGuard. Case is fixed at 0, and Pos is the only integer after the row
     * index.
     */
    private String getAttribChrSectnTemplate() {
        var template  = new StringBuilder();
        template.append("<Row IX=\"%d\">")
                .append("   <Cell V=\"%s\" N=\"Font\"/>")
                .append("   <Cell V=\"%s\" N=\"Color\" F=\"%s\"/>")
                .append("   <Cell V=\"%s\" N=\"Style\"/>")
                .append("   <Cell V=\"%s\" N=\"Size\"/>")
                .append("   <Cell V=\"%s\" N=\"Strikethru\"/>")
                .append("   <Cell V=\"%s\" N=\"FontScale\"/>")
                .append("   <Cell V=\"0\" N=\"Case\"/>")
                .append("   <Cell V=\"%d\" N=\"Pos\"/>")
                .append("   <Cell N=\"ColorTrans\" V=\"%s\"/>")
                .append("</Row>");
        return template.toString();
    }
    /**
     * Builds the formula text for a Color cell's F attribute. A null colour gives black, so the
     * template always receives a well-formed formula.
     */
    private String getThemeGuard(Color color) {
        if (color == null) return "THEMEGUARD(RGB(0,0,0))";
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        // Components come from java.awt.Color, so each is in 0..255. For example, pure red yields
        // THEMEGUARD(RGB(255,0,0)).
        return String.format("THEMEGUARD(RGB(%d,%d,%d))", red, green, blue);
    }
    /**
     * User section that marks a shape as a container. Arguments: margin, resize mode as an
     * integer, locked as 0 or 1, categories, then required and excluded categories.
     */
    private String getContainerTemplate() {
        var template = new StringBuilder();
        template.append("<Section N=\"User\">")
                .append("   <Row N=\"msvStructureType\">")
                .append("       <Cell N=\"Value\" V=\"Container\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerMargin\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerResize\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerLocked\">")
                .append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvShapeCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerRequiredCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerExcludedCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("</Section> ");
        return template.toString();
    }
    /**
     * Same layout as the container section, but the structure type is List and there are two extra
     * integers, alignment and direction, placed after the locked flag. Argument order therefore
     * differs from the container template.
     */
    private String getListTemplate() {
        var template = new StringBuilder();
        template.append("<Section N=\"User\">")
                .append("   <Row N=\"msvStructureType\">")
                .append("       <Cell N=\"Value\" V=\"List\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerMargin\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerResize\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerLocked\">")
                .append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListAlignment\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListDirection\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvShapeCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListRequiredCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListExcludedCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("</Section> ");
        return template.toString();
    }
    /**
     * One connection-point row: index, then value plus extra attribute text for X and for Y. Type,
     * direction and AutoGen are fixed.
     */
    private String getGPTemplate() {
        var template = new StringBuilder();
        template.append("<Row IX=\"%d\">")
                .append("<Cell V=\"%s\" N=\"X\"%s/>")
                .append("<Cell V=\"%s\" N=\"Y\"%s/>")
                .append("<Cell V=\"0\" N=\"Type\"/>")
                .append("<Cell V=\"0\" N=\"DirX\"/><Cell V=\"1\" N=\"DirY\"/><Cell V=\"0\" N=\"AutoGen\"/>")
                .append("</Row>");
        return template.toString();
    }
    /**
     * Master entry. BaseID and UniqueID are strings, Name and NameU are usually given the same
     * value, then the numeric ID and the relationship number that becomes rId<n>. It has a
     * one-layer page sheet that defines the cosmetic layer.
     */
    private String getMasterTemplate() {
        var template  = new StringBuilder();
        template.append("<Master MasterType=\"2\" PatternFlags=\"0\" BaseID=\"%s\" UniqueID=\"%s\" ")
                .append("Name=\"%s\" NameU=\"%s\" ID=\"%d\" MatchByName=\"0\" AlignName=\"2\">")
                .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
                .append("       <Cell V=\"2\" N=\"PageWidth\"/>")
                .append("       <Cell V=\"1\" N=\"PageHeight\"/>")
                .append("       <Cell V=\"1\" N=\"PageScale\"/>")
                .append("       <Cell V=\"1\" N=\"DrawingScale\"/>")
                .append("       <Section N=\"Layer\">")
                .append("           <Row IX=\"0\">")
                .append("               <Cell V=\"Косметический слой\" N=\"Name\"/>")
                .append("               <Cell V=\"255\" N=\"Color\"/>")
                .append("               <Cell V=\"0\" N=\"Status\"/>")
                .append("               <Cell V=\"1\" N=\"Visible\"/>")
                .append("               <Cell V=\"1\" N=\"Print\"/>")
                .append("               <Cell V=\"0\" N=\"Active\"/>")
                .append("               <Cell V=\"0\" N=\"Lock\"/>")
                .append("               <Cell V=\"1\" N=\"Snap\"/>")
                .append("               <Cell V=\"1\" N=\"Glue\"/>")
                .append("               <Cell V=\"Косметический слой\" N=\"NameUniv\"/>")
                .append("               <Cell V=\"0\" N=\"ColorTrans\"/>")
                .append("           </Row>")
                .append("       </Section>")
                .append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Master>");
        return template.toString();
    }

    /**
     * Ellipse geometry. The formulas make the ellipse follow Width and Height, and the V values
     * are only the cached results. With Width 4 and Height 2, the values are X=2, Y=1, A=4, B=1,
     * C=2, D=2.
     */
    private String getEllipseGeomTemplate() {
        var template  = new StringBuilder();
        template.append("<Section N=\"Geometry\" IX=\"0\">")
                .append("   <Row T=\"Ellipse\" IX=\"1\">")
                .append("       <Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>")
                .append("       <Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>")
                .append("       <Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>")
                .append("       <Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>")
                .append("       <Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>")
                .append("       <Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>")
                .append("   </Row>")
                .append("</Section>");
        return template.toString();
    }

    /**
     * Text margins in millimetres, ordered left, right, top, bottom.
     */
    private String getMargnsTemplate() {
        var template  = new StringBuilder();
        template.append("<Cell V=\"%s\" N=\"LeftMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"RightMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"TopMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"BottomMargin\" U=\"MM\"/>");
        return template.toString();
    }

    /**
     * Page layer row: index, name, visible as 0 or 1, locked as 0 or 1, universal name. Colour,
     * print, snap and glue are fixed.
     */
    private String getPagesLayerTemplate() {
        var template = new StringBuilder();
        template .append("<Row IX=\"%d\">")
                .append("   <Cell V=\"%s\" N=\"Name\"/>")
                .append("   <Cell V=\"255\" N=\"Color\"/>")
                .append("   <Cell V=\"0\" N=\"Status\"/>")
                .append("   <Cell V=\"%d\" N=\"Visible\"/>")
                .append("   <Cell V=\"1\" N=\"Print\"/>")
                .append("   <Cell V=\"%d\" N=\"Lock\"/>")
                .append("   <Cell V=\"1\" N=\"Snap\"/>")
                .append("   <Cell V=\"1\" N=\"Glue\"/>")
                .append("   <Cell V=\"%s\" N=\"NameUniv\"/>")
                .append("   <Cell V=\"0\" N=\"ColorTrans\"/>")
                .append("</Row>");
        return template.toString();
    }

    /**
     * Background page. Its RecalcColor trigger refers to the page ID passed as the fourth
     * argument. The free fragment after the trigger goes in before the shadow cells. The
     * relationship number closes the argument list.
     */
    private String getPageBackgroundHeaderFooterTemplate() {
        var template  = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"Подложка\" Background=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\">")
                .append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("       <Cell N=\"PageWidth\" V=\"%s\"/>")
                .append("       <Cell N=\"PageHeight\" V=\"%s\"/>")
                .append("       <Trigger N=\"RecalcColor\">")
                .append("           <RefBy T=\"Page\" ID=\"%d\"/>")
                .append("       </Trigger>")
                .append("       %s")
                .append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>")
                .append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>")
                .append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\"/>")
                .append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>")
                .append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>")
                .append("       <Cell N=\"InhibitSnap\" V=\"0\"/>")
                .append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"UIVisibility\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwType\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>")
                .append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>")
                .append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>")
                .append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Page>");
        return template.toString();
    }

    /**
     * Author entry. The name appears both as an attribute and inside the escaped resolution id.
     * That inner XML is entity-escaped because it sits inside an attribute value.
     */
    private String getPageAuthorTemplate() {
        return "<AuthorEntry Name=\"%s\" Initials=\"%s\" ResolutionID=\"&lt;resolutionId provider=&quot;None&quot;&gt;&lt;localId name=&quot;%s&quot;/&gt;&lt;/resolutionId&gt;\" ID=\"%s\"/>";
    }

    /**
     * Page-level comment. The arguments are the same as for the shape comment minus ShapeID, so
     * argument positions differ by one after PageID.
     */
    private String getPageCommentTemplate() {
        return "<CommentEntry AuthorID=\"%s\" PageID=\"%s\" Date=\"%s\" EditDate=\"%s\" CommentID=\"%s\" AutoCommentType=\"0\">%s</CommentEntry>";
    }

    private String getShapeCommentTemplate() {
        return "<CommentEntry AuthorID=\"%s\" PageID=\"%s\" ShapeID=\"%s\" Date=\"%s\" EditDate=\"%s\" CommentID=\"%s\" AutoCommentType=\"0\">%s</CommentEntry>";
    }

    /**
     * Opening part of a page. The trailing %s in the Page tag takes extra attributes. The
     * PageSheet is left open for the footer template to close, so header and footer must always be
     * written as a pair.
     */
    private String getPageHeaderTemplate() {
        var template = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"%s\" Background=\"%d\" ViewScale=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" %s>")
                .append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("       <Cell N=\"PageWidth\" V=\"%s\"/>")
                .append("       <Cell N=\"PageHeight\" V=\"%s\"/>")
                .append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>")
                .append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>")
                .append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>")
                .append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>")
                .append("       <Cell N=\"InhibitSnap\" V=\"0\"/>")
                .append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"UIVisibility\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwType\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>")
                .append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>")
                .append("       %s")
                .append("       <Cell N=\"LineJumpCode\" V=\"%d\"/>")
                .append("       <Cell N=\"LineJumpStyle\" V=\"%d\"/>")
                .append("       <Cell N=\"LineToLineX\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"LineToLineY\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"LineJumpFactorX\" V=\"%s\"/>")
                .append("       <Cell N=\"LineJumpFactorY\" V=\"%s\"/>")
                .append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>")
                .append("       <Cell N=\"XRulerOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"XGridOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"YRulerOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"YGridOrigin\" V=\"%s\"/>");
        return template.toString();
    }

    /**
     * Closes the PageSheet opened by the page header and adds the page's relationship id.
     */
    private String getPageFooterTemplate() {
        var template = new StringBuilder();
        template.append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Page>");
        return template.toString();
    }

    /**
     * Relationships part wrapper. The single argument is the already-built list of Relationship
     * elements.
     */
    private String getPageXmlRelsTemplate() {
        var template = new StringBuilder();
        template.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
        return template.toString();
    }

    /**
     * Full print settings: four margins in millimetres, pages across and down, orientation, and
     * paper kind. PaperSource is fixed.
     */
    private String getPrintSettingsTemplate() {
        var template = new StringBuilder();
        template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>")
                .append("<Cell V=\"%d\" N=\"PagesX\"/>")
                .append("<Cell V=\"%d\" N=\"PagesY\"/>")
                .append("<Cell V=\"1\" N=\"OnPage\"/>")
                .append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>")
                .append("<Cell V=\"%d\" N=\"PaperKind\"/>")
                .append("<Cell V=\"15\" N=\"PaperSource\"/>");
        return template.toString();
    }

    /**
     * Reduced print settings without PagesX, PagesY or OnPage. Note the argument count is two less
     * than the full version, although the order of the remaining arguments matches.
     */
    private String getPrintSettingsLiteTemplate() {
        var template = new StringBuilder();
        template.append("<Cell N=\"PageLeftMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageRightMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageTopMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageBottomMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PrintPageOrientation\" V=\"%d\"/>")
                .append("<Cell N=\"PaperKind\" V=\"%d\"/>")
                .append("<Cell N=\"PaperSource\" V=\"15\"/>");
        return template.toString();
    }

    /**
     * Picks the fill pattern for a shape. A value of -1 on the shape means "inherit from a layer";
     * any other value is used as is. Which layer supplies it depends on the writer's mode flags,
     * checked in a fixed order: master-part mode first, then page-master default mode, then the
     * shape's own layer.
     */
    private int getBrushPattern(BaseShape shape) {
        if (shape.BrushPattern == -1) {
            SchemeObject layer;
            // Master-part mode applies only while a primitive block is being written. The block's
            // layer wins over the shape's own LayerID, so all primitives of one block share the
            // block's pattern.
            if (this._useMasterPart && this._primBlock != null) {
                layer = this._scheme.layerById(this._primBlock.LayerID);
                // If the block's layer is not found, the current insert's layer is tried next.
                // There is no further fallback or null check here, unlike the last branch.
                if (layer == null)
                    layer = this._scheme.layerById(this._curInsert.LayerID);
                // The layer's BG is cast to PhxLayer, so every layer reachable here must carry a
                // PhxLayer background.
                return ((PhxLayer) layer.BG).BrushPattern;
            } else if (this._usePageMasterDefMode && this._curInsert != null) {
                layer = this._scheme.layerById(this._curInsert.LayerID);
                return ((PhxLayer) layer.BG).BrushPattern;
            }
            else {
                // Default path: the shape's own layer first, then the current insert's layer, then
                // the cosmetic layer. Only this branch returns 0 when no layer can be found.
                layer = this._scheme.layerById(shape.LayerID);
                if (layer == null) {
                    if (this._curInsert != null)
                        layer = this._scheme.layerById(this._curInsert.LayerID);
                    else
                        layer = this.getCosmeticLayer();
                    if (layer == null) return 0;
                }
                return ((PhxLayer)layer.BG).BrushPattern;
            }
        } else return shape.BrushPattern;
    }

}
