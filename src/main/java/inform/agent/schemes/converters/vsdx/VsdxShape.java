/*
 * Models one shape of a VSDX drawing, with its cells kept as raw strings, its sections as lists
 * and its sub-shapes in `shapes`. Values are layered in two steps. `applyMaster` or
 * `applyProperties` copies every non-null cell and section row from a master shape. `applyStyles`
 * then fills only the cells that are still empty from the line, fill and text style sheets in
 * `vsdx.styles`, walking each style's parent chain. Once those steps have run, the derived getters
 * read the merged cells: the lazily built path index lists, the sizes and pins cached in inches
 * and millimetres, the text runs from `TextInfo`, and the connection points transformed into a
 * graphic's coordinates. Nothing in this class resets those caches, so the cells should be final
 * before the first derived call.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.VsdxReader;
import org.w3c.dom.Node;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Holds one shape's merged cell values; `vsdx` supplies colour parsing and the style table,
 * `parent` supplies master lookup, and `page` supplies measure units.
 */
public class VsdxShape {

    /**
     * One run of text produced by `addTextPart`, carrying the character and paragraph row IX that
     * was in effect where the run started.
     */
    public static class VsdxTextPart {

        public String text;
        /**
         * IX of the last cp marker seen before this run, or "" if none has been seen;
         * `getCharacter` resolves it to a row.
         */
        public String cp;
        /**
         * IX of the last pp marker seen before this run, or "" if none; `getParagraph` resolves it
         * to a row.
         */
        public String pp;
        /**
         * True only on the first piece of text that starts a new line; the later tab-split pieces
         * of the same call get false.
         */
        public boolean newLine;
    }

    /**
     * Kinds returned by `getContainerType`, matched case-insensitively against `msvStructureType`.
     */
    public enum ContainerType {CONTAINER, LIST, CALLOUT, HEADING};

    /**
     * One node of the shape's text block, kept in document order in `TextInfo` and walked by
     * `getTextContent` and `getTextParts`.
     */
    public static class VsdxTextInfo {

        /**
         * Compared with the `org.w3c.dom.Node` constants; text nodes add their content, element
         * nodes act as markers, and any other kind is skipped.
         */
        public short nodeType;

        /**
         * Element name matched case-insensitively against cp, pp, tp and fld.
         */
        public String name;

        /**
         * Text of a text node; for text nodes it is appended as is, or passed to
         * `SchemeUtils.getStrings` in `getTextParts`.
         */
        public String content;

        /**
         * Read for the "IX" key; only the fld branches check it for null before use.
         */
        public Map<String, String> attributes;
    }

    /**
     * A connection site built by `getConnectionPoints`, in millimetres, either in shape-local form
     * or in the coordinates of a target graphic.
     */
    public static class VsdxConnectionPoint {

        /**
         * `ContactNumber` comes from `VsdxUtils.convertContactNumber` applied to the row's Type
         * cell; `isAutoGen` starts false and is set afterwards by the caller.
         */
        public VsdxConnectionPoint(int ContactNumber, double X, double Y) {
            this.ContactNumber = ContactNumber;
            this.X = X;
            this.Y = Y;
        }

        public int getContactNumber() {
            return ContactNumber;
        }

        public double getX() {
            return X;
        }

        public double getY() {
            return Y;
        }

        /**
         * True when the row's AutoGen cell was exactly "1".
         */
        public boolean isIsAutoGen() {
            return isAutoGen;
        }

        int ContactNumber;
        double X;
        double Y;
        boolean isAutoGen = false;
    }

    /**
     * Shape with no page; `getPageMeasureUnits` then returns "".
     */
    public VsdxShape(Vsdx vsdx, VsdxShape parent) {
        this.vsdx = vsdx;
        this.parent = parent;
        this.page = null;
    }

    /**
     * `page` is final, so this is the only way to tie a shape to a page for unit lookups.
     */
    public VsdxShape(Vsdx vsdx, VsdxShape parent, VsdxPage page) {
        this.vsdx = vsdx;
        this.parent = parent;
        this.page = page;
    }

    /**
     * True unless `protectAttr` stored true for the name; an entry stored as false also counts as
     * unprotected. `applyStyles` checks this before overwriting `FillPattern` and
     * `FillGradientEnabled` from a fill style.
     */
    public boolean isNotProtected(String attrName) {
        return isProtected.get(attrName) == null || !isProtected.get(attrName);
    }

    /**
     * Protection flags travel with inheritance: `applyProperties` merges the master's map into
     * each shape built from it with `putAll`.
     */
    public void protectAttr(String attrName) {
        this.isProtected.put(attrName, true);
    }

    /**
     * Copies the master's cells, then links the master. Only this method sets `masterShape` and
     * `onlyMaster`, so `isPrimitiveInsert` and the master ID getters work only after it ran with a
     * non-null master. A null master is a no-op.
     */
    void applyMaster(VsdxShape masterShape) {
        if (masterShape == null) {
            return;
        }
        applyProperties(masterShape);
        this.masterShape = masterShape;
        this.onlyMaster = true;
        // Marks the master object itself, which is shared by every shape that applies it.
        masterShape.isMaster = true;
    }

    /**
     * Overlay rule used for every cell: a non-null master value replaces this shape's value even
     * if one is already set, while a null master value leaves it alone. An empty string counts as
     * set and does overwrite. Section rows are merged by key, and a few lists are replaced
     * wholesale. A null master is a no-op.
     */
    void applyProperties(VsdxShape masterShape) {
        if (masterShape == null) {
            return;
        }
        if (masterShape.Name != null) {
            this.Name = masterShape.Name;
        }
        if (masterShape.Del != null) {
            this.Del = masterShape.Del;
        }
        if (masterShape.Type != null) {
            this.Type = masterShape.Type;
        }
        if (masterShape.LineStyle != null) {
            this.LineStyle = masterShape.LineStyle;
        }
        if (masterShape.FillStyle != null) {
            this.FillStyle = masterShape.FillStyle;
        }
        if (masterShape.TextStyle != null) {
            this.TextStyle = masterShape.TextStyle;
        }
        if (masterShape.Width != null) {
            this.Width = masterShape.Width;
        }
        if (masterShape.Height != null) {
            this.Height = masterShape.Height;
        }
        if (masterShape.PinX != null) {
            this.PinX = masterShape.PinX;
        }
        if (masterShape.PinY != null) {
            this.PinY = masterShape.PinY;
        }
        if (masterShape.LocPinX != null) {
            this.LocPinX = masterShape.LocPinX;
        }
        if (masterShape.LocPinY != null) {
            this.LocPinY = masterShape.LocPinY;
        }
        if (masterShape.Angle != null) {
            this.Angle = masterShape.Angle;
        }
        if (masterShape.LayerMember != null) {
            this.LayerMember = masterShape.LayerMember;
        }
        if (masterShape.LineColor != null) {
            this.LineColor = masterShape.LineColor;
        }
        if (masterShape.FillBkgnd != null) {
            this.FillBkgnd = masterShape.FillBkgnd;
        }
        if (masterShape.FillForegnd != null) {
            this.FillForegnd = masterShape.FillForegnd;
        }
        if (masterShape.LineWeight != null) {
            this.LineWeight = masterShape.LineWeight;
        }
        if (masterShape.LinePattern != null) {
            this.LinePattern = masterShape.LinePattern;
        }
        if (masterShape.LineCap != null) {
            this.LineCap = masterShape.LineCap;
        }
        if (masterShape.FillPattern != null) {
            this.FillPattern = masterShape.FillPattern;
        }
        if (masterShape.FillForegndTrans != null) {
            this.FillForegndTrans = masterShape.FillForegndTrans;
        }
        if (masterShape.LineColorTrans != null) {
            this.LineColorTrans = masterShape.LineColorTrans;
        }
        if (masterShape.DisplayMode != null) {
            this.DisplayMode = masterShape.DisplayMode;
        }
        if (masterShape.ObjType != null) {
            this.ObjType = masterShape.ObjType;
        }
        if (masterShape.FPinX != null) {
            this.FPinX = masterShape.FPinX;
        }
        if (masterShape.FPinY != null) {
            this.FPinY = masterShape.FPinY;
        }
        if (masterShape.FlipX != null) {
            this.FlipX = masterShape.FlipX;
        }
        if (masterShape.FlipY != null) {
            this.FlipY = masterShape.FlipY;
        }
        if (masterShape.BeginX != null) {
            this.BeginX = masterShape.BeginX;
        }
        if (masterShape.BeginY != null) {
            this.BeginY = masterShape.BeginY;
        }
        if (masterShape.EndX != null) {
            this.EndX = masterShape.EndX;
        }
        if (masterShape.EndY != null) {
            this.EndY = masterShape.EndY;
        }
        if (masterShape.ShapeRouteStyle != null) {
            this.ShapeRouteStyle = masterShape.ShapeRouteStyle;
        }
        if (masterShape.ConLineRouteExt != null) {
            this.ConLineRouteExt = masterShape.ConLineRouteExt;
        }
        if (masterShape.ConFixedCode != null) {
            this.ConFixedCode = masterShape.ConFixedCode;
        }
        // This flag can only be raised here, never cleared, so once a connector master is applied
        // the shape keeps it.
        if (masterShape.inheritsConnectorStyleSheet) {
            this.inheritsConnectorStyleSheet = true;
        }
        if (masterShape.TxtPinX != null) {
            this.TxtPinX = masterShape.TxtPinX;
        }
        if (masterShape.TxtPinY != null) {
            this.TxtPinY = masterShape.TxtPinY;
        }
        if (masterShape.TxtWidth != null) {
            this.TxtWidth = masterShape.TxtWidth;
        }
        if (masterShape.TxtHeight != null) {
            this.TxtHeight = masterShape.TxtHeight;
        }
        if (masterShape.TxtLocPinX != null) {
            this.TxtLocPinX = masterShape.TxtLocPinX;
        }
        if (masterShape.TxtLocPinY != null) {
            this.TxtLocPinY = masterShape.TxtLocPinY;
        }
        if (masterShape.TxtAngle != null) {
            this.TxtAngle = masterShape.TxtAngle;
        }
        if (masterShape.TextBkgnd != null) {
            this.TextBkgnd = masterShape.TextBkgnd;
        }
        if (masterShape.LeftMargin != null) {
            this.LeftMargin = masterShape.LeftMargin;
        }
        if (masterShape.RightMargin != null) {
            this.RightMargin = masterShape.RightMargin;
        }
        if (masterShape.TopMargin != null) {
            this.TopMargin = masterShape.TopMargin;
        }
        if (masterShape.BottomMargin != null) {
            this.BottomMargin = masterShape.BottomMargin;
        }
        if (masterShape.VerticalAlign != null) {
            this.VerticalAlign = masterShape.VerticalAlign;
        }
        if (masterShape.DefaultTabStop != null) {
            this.DefaultTabStop = masterShape.DefaultTabStop;
        }
        if (masterShape.TextDirection != null) {
            this.TextDirection = masterShape.TextDirection;
        }
        if (masterShape.TextBkgndTrans != null) {
            this.TextBkgndTrans = masterShape.TextBkgndTrans;
        }
        if (masterShape.ImgWidth != null) {
            this.ImgWidth = masterShape.ImgWidth;
        }
        if (masterShape.ImgHeight != null) {
            this.ImgHeight = masterShape.ImgHeight;
        }
        if (masterShape.ImgOffsetX != null) {
            this.ImgOffsetX = masterShape.ImgOffsetX;
        }
        if (masterShape.ImgOffsetY != null) {
            this.ImgOffsetY = masterShape.ImgOffsetY;
        }
        if (masterShape.Transparency != null) {
            this.Transparency = masterShape.Transparency;
        }

        if (masterShape.Contrast != null) {
            this.Contrast = masterShape.Contrast;
        }
        if (masterShape.Brightness != null) {
            this.Brightness = masterShape.Brightness;
        }
        if (masterShape.Gamma != null) {
            this.Gamma = masterShape.Gamma;
        }

        if (masterShape.BeginArrow != null) {
            this.BeginArrow = masterShape.BeginArrow;
        }
        if (masterShape.EndArrow != null) {
            this.EndArrow = masterShape.EndArrow;
        }
        if (masterShape.BeginArrowSize != null) {
            this.BeginArrowSize = masterShape.BeginArrowSize;
        }
        if (masterShape.EndArrowSize != null) {
            this.EndArrowSize = masterShape.EndArrowSize;
        }
        if (masterShape.Rounding != null) {
            this.Rounding = masterShape.Rounding;
        }
        if (masterShape.FillGradientEnabled != null) {
            this.FillGradientEnabled = masterShape.FillGradientEnabled;
        }
        if (masterShape.FillGradientDir != null) {
            this.FillGradientDir = masterShape.FillGradientDir;
        }
        if (masterShape.FillGradientAngle != null) {
            this.FillGradientAngle = masterShape.FillGradientAngle;
        }
        if (masterShape.DisplayMode != null) {
            this.DisplayMode = masterShape.DisplayMode;
        }

        // A default character section is created with the master's IX when missing, then merged
        // field by field by `VsdxCharacter.applyProperties`.
        if (masterShape.Character != null) {
            if (this.Character == null) {
                this.Character = new VsdxCharacter();
                this.Character.IX = masterShape.Character.IX;
            }
            Character.applyProperties(masterShape.Character);
        }
        if (masterShape.Paragraph != null) {
            if (this.Paragraph == null) {
                this.Paragraph = new VsdxParagraph();
                this.Paragraph.IX = masterShape.Paragraph.IX;
            }
            Paragraph.applyProperties(masterShape.Paragraph);
        }

        // Rows are matched by IX. `isEmpty` is taken before the loop, so if this shape had no rows
        // every master row is appended without lookup. Example: master rows IX "0","1" and own row
        // "1" gives "0" appended as new and "1" merged into the existing row.
        if (!masterShape.Characters.isEmpty()) {
            boolean isEmpty = this.Characters.isEmpty();
            for (VsdxCharacter masterCharacter : masterShape.Characters) {
                // Skipping the lookup when the list started empty also means rows appended in this
                // loop are never matched against later master rows.
                VsdxCharacter character = isEmpty ? null : findCharacterById(masterCharacter.IX);
                if (character == null) {
                    character = new VsdxCharacter();
                    character.IX = masterCharacter.IX;
                    this.Characters.add(character);
                }
                character.applyProperties(masterCharacter);
            }
        }

        if (!masterShape.Paragraphs.isEmpty()) {
            boolean isEmpty = this.Paragraphs.isEmpty();
            for (VsdxParagraph masterParagraph : masterShape.Paragraphs) {
                VsdxParagraph paragraph = isEmpty ? null : findParagraphById(masterParagraph.IX);
                if (paragraph == null) {
                    paragraph = new VsdxParagraph();
                    paragraph.IX = masterParagraph.IX;
                    this.Paragraphs.add(paragraph);
                }
                paragraph.applyProperties(masterParagraph);
            }
        }

        // Tabs are merged only when the master has at least one tab; the empty list is created
        // first so `VsdxTabs.applyProperties` has a list to fill.
        if ((masterShape.Tabs != null) && (masterShape.Tabs.TabList != null) && !masterShape.Tabs.TabList.isEmpty()) {
            if (this.Tabs == null) {
                this.Tabs = new VsdxTabs();
                this.Tabs.TabList = new ArrayList<>();
            }
            this.Tabs.applyProperties(masterShape.Tabs);
        }

        // The connection, foreign data and gradient sections follow one pattern: create an empty
        // section if missing, then let the section merge the master's.
        if (masterShape.connection != null) {
            if (this.connection == null) {
                this.connection = new VsdxConnection();
            }
            this.connection.applyProperties(masterShape.connection);
        }

        if (masterShape.foreignData != null) {
            if (this.foreignData == null) {
                this.foreignData = new VsdxForeignData();
            }
            this.foreignData.applyProperties(masterShape.foreignData);
        }

        if (masterShape.fillGradient != null) {
            if (this.fillGradient == null) {
                this.fillGradient = new VsdxGradientStops();
            }
            this.fillGradient.applyProperties(masterShape.fillGradient);
        }

        // Fields are matched by `getIX()`; a new field is built with the master's IX before its
        // values are merged.
        if (!masterShape.Fields.isEmpty()) {
            boolean isEmpty = this.Fields.isEmpty();
            for (VsdxField masterField : masterShape.Fields) {
                String id = masterField.getIX();
                VsdxField field = isEmpty ? null : findFieldById(id);
                if (field == null) {
                    field = new VsdxField(id);
                    this.Fields.add(field);
                }
                field.applyProperties(masterField);
            }
        }

        // The plain text is replaced whole, not merged.
        if (masterShape.Text != null) {
            this.Text = masterShape.Text;
        }

        // The node list is replaced only when the master has nodes. `addAll` puts the same
        // `VsdxTextInfo` objects in both lists, so a change to a node shows in both shapes.
        if (!masterShape.TextInfo.isEmpty()) {
            this.TextInfo.clear();
            this.TextInfo.addAll(masterShape.TextInfo);
        }

        if (masterShape.HideText != null) {
            this.HideText = masterShape.HideText;
        }

        // Like the connector flag, this can only be switched on here.
        if (masterShape.hasControlSection) {
            this.hasControlSection = masterShape.hasControlSection;
        }

        // Properties are matched by name; because `findPropertyByName` never matches an empty
        // name, each unnamed master property is appended as a new entry filled entirely by
        // `VsdxProperty.applyProperties`.
        if (!masterShape.Properties.isEmpty()) {
            boolean isEmpty = this.Properties.isEmpty();
            for (VsdxProperty masterProperty : masterShape.Properties) {
                VsdxProperty property = isEmpty ? null : findPropertyByName(masterProperty.getName());
                if (property == null) {
                    property = new VsdxProperty();
                    this.Properties.add(property);
                }
                property.applyProperties(masterProperty);
            }
        }

        // Actions follow the same by-name merge as properties, including the empty-name rule.
        if (!masterShape.Actions.isEmpty()) {
            boolean isEmpty = this.Actions.isEmpty();
            for (VsdxAction masterAction : masterShape.Actions) {
                VsdxAction action = isEmpty ? null : findActionByName(masterAction.getName());
                if (action == null) {
                    action = new VsdxAction();
                    this.Actions.add(action);
                }
                action.applyProperties(masterAction);
            }
        }

        // Control points are matched by `Name`; unlike properties, an empty name can match here.
        if (!masterShape.ControlPoints.isEmpty()) {
            boolean isEmpty = this.ControlPoints.isEmpty();
            for (VsdxControlPoint masterControlPoint : masterShape.ControlPoints) {
                VsdxControlPoint controlPoint = isEmpty ? null : findControlPointByName(masterControlPoint.Name);
                if (controlPoint == null) {
                    controlPoint = new VsdxControlPoint();
                    controlPoint.Name = masterControlPoint.Name;
                    this.ControlPoints.add(controlPoint);
                }
                controlPoint.applyProperties(masterControlPoint);
            }
        }

        // Geometry sections are matched by ID; a new geometry is owned by this shape, not the
        // master, and takes the master's ID before its rows are merged.
        if (!masterShape.geometries.isEmpty()) {
            boolean isEmpty = this.geometries.isEmpty();
            for (VsdxGeometry masterGeometry : masterShape.geometries) {
                VsdxGeometry geometry = isEmpty ? null : findGeometryById(masterGeometry.ID);
                if (geometry == null) {
                    geometry = new VsdxGeometry(this);
                    geometry.ID = masterGeometry.ID;
                    this.geometries.add(geometry);
                }
                geometry.applyProperties(masterGeometry);
            }
        }

        if (masterShape.QuickStyleLineColor != null) {
            this.QuickStyleLineColor = masterShape.QuickStyleLineColor;
        }
        if (masterShape.QuickStyleFillColor != null) {
            this.QuickStyleFillColor = masterShape.QuickStyleFillColor;
        }
        if (masterShape.QuickStyleShadowColor != null) {
            this.QuickStyleShadowColor = masterShape.QuickStyleShadowColor;
        }
        if (masterShape.QuickStyleFontColor != null) {
            this.QuickStyleFontColor = masterShape.QuickStyleFontColor;
        }
        if (masterShape.QuickStyleLineMatrix != null) {
            this.QuickStyleLineMatrix = masterShape.QuickStyleLineMatrix;
        }
        if (masterShape.QuickStyleFillMatrix != null) {
            this.QuickStyleFillMatrix = masterShape.QuickStyleFillMatrix;
        }
        if (masterShape.QuickStyleEffectsMatrix != null) {
            this.QuickStyleEffectsMatrix = masterShape.QuickStyleEffectsMatrix;
        }
        if (masterShape.QuickStyleFontMatrix != null) {
            this.QuickStyleFontMatrix = masterShape.QuickStyleFontMatrix;
        }
        if (masterShape.QuickStyleVariation != null) {
            this.QuickStyleVariation = masterShape.QuickStyleVariation;
        }
        if (masterShape.QuickStyleType != null) {
            this.QuickStyleType = masterShape.QuickStyleType;
        }
        // `putAll` overwrites flags with the same key and keeps this shape's other flags.
        if (masterShape.isProtected != null) {
            this.isProtected.putAll(masterShape.isProtected);
        }
        if (masterShape.msvStructureType != null) {
            this.msvStructureType = masterShape.msvStructureType;
        }
        if (masterShape.msvSDContainerMargin != null) {
            this.msvSDContainerMargin = masterShape.msvSDContainerMargin;
        }
        if (masterShape.msvSDContainerResize != null) {
            this.msvSDContainerResize = masterShape.msvSDContainerResize;
        }
        if (masterShape.msvSDContainerLocked != null) {
            this.msvSDContainerLocked = masterShape.msvSDContainerLocked;
        }
        if (masterShape.msvShapeCategories != null) {
            this.msvShapeCategories = masterShape.msvShapeCategories;
        }
        if (masterShape.msvSDContainerRequiredCategories != null) {
            this.msvSDContainerRequiredCategories = masterShape.msvSDContainerRequiredCategories;
        }
        if (masterShape.msvSDContainerExcludedCategories != null) {
            this.msvSDContainerExcludedCategories = masterShape.msvSDContainerExcludedCategories;
        }
        if (masterShape.msvSDContainerHeadingEdge != null) {
            this.msvSDContainerHeadingEdge = masterShape.msvSDContainerHeadingEdge;
        }
        if (masterShape.msvSDListAlignment != null) {
            this.msvSDListAlignment = masterShape.msvSDListAlignment;
        }
        if (masterShape.msvSDListDirection != null) {
            this.msvSDListDirection = masterShape.msvSDListDirection;
        }
        if (masterShape.msvSDListRequiredCategories != null) {
            this.msvSDListRequiredCategories = masterShape.msvSDListRequiredCategories;
        }
        if (masterShape.msvSDListExcludedCategories != null) {
            this.msvSDListExcludedCategories = masterShape.msvSDListExcludedCategories;
        }
        // Relationships and user variables are replaced wholesale when the master has any; the
        // `String[]` entries are shared with the master.
        if (!masterShape.Relationships.isEmpty()) {
            this.Relationships.clear();
            this.Relationships.addAll(masterShape.Relationships);
        }
        if (!masterShape.UserVars.isEmpty()) {
            this.UserVars.clear();
            this.UserVars.putAll(masterShape.UserVars);
        }
        if (masterShape.ShdwForegnd != null) {
            this.ShdwForegnd = masterShape.ShdwForegnd;
        }
        if (masterShape.ShdwForegndTrans != null) {
            this.ShdwForegndTrans = masterShape.ShdwForegndTrans;
        }
        if (masterShape.ShdwPattern != null) {
            this.ShdwPattern = masterShape.ShdwPattern;
        }
        if (masterShape.ShapeShdwOffsetX != null) {
            this.ShapeShdwOffsetX = masterShape.ShapeShdwOffsetX;
        }
        if (masterShape.ShapeShdwOffsetY != null) {
            this.ShapeShdwOffsetY = masterShape.ShapeShdwOffsetY;
        }
        if (masterShape.ShapeShdwType != null) {
            this.ShapeShdwType = masterShape.ShapeShdwType;
        }
        if (masterShape.ShapeShdwObliqueAngle != null) {
            this.ShapeShdwObliqueAngle = masterShape.ShapeShdwObliqueAngle;
        }
        if (masterShape.ShapeShdwScaleFactor != null) {
            this.ShapeShdwScaleFactor = masterShape.ShapeShdwScaleFactor;
        }
        if (masterShape.ShapeShdwBlur != null) {
            this.ShapeShdwBlur = masterShape.ShapeShdwBlur;
        }
        if (masterShape.ShapeShdwShow != null) {
            this.ShapeShdwShow = masterShape.ShapeShdwShow;
        }
        if (masterShape.ReflectionTrans != null) {
            this.ReflectionTrans = masterShape.ReflectionTrans;
        }
        if (masterShape.ReflectionBlur != null) {
            this.ReflectionBlur = masterShape.ReflectionBlur;
        }
        if (masterShape.ReflectionSize != null) {
            this.ReflectionSize = masterShape.ReflectionSize;
        }
        if (masterShape.ReflectionDist != null) {
            this.ReflectionDist = masterShape.ReflectionDist;
        }
        if (masterShape.GlowColor != null) {
            this.GlowColor = masterShape.GlowColor;
        }
        if (masterShape.GlowColorTrans != null) {
            this.GlowColorTrans = masterShape.GlowColorTrans;
        }
        if (masterShape.GlowSize != null) {
            this.GlowSize = masterShape.GlowSize;
        }
        if (masterShape.SoftEdgesSize != null) {
            this.SoftEdgesSize = masterShape.SoftEdgesSize;
        }
        // Theme scheme indexes follow the same non-null overwrite rule as the other cells.
        if (masterShape.ThemeIndex != null) {
            this.ThemeIndex = masterShape.ThemeIndex;
        }
        if (masterShape.ColorSchemeIndex != null) {
            this.ColorSchemeIndex = masterShape.ColorSchemeIndex;
        }
        if (masterShape.EffectSchemeIndex != null) {
            this.EffectSchemeIndex = masterShape.EffectSchemeIndex;
        }
        if (masterShape.ConnectorSchemeIndex != null) {
            this.ConnectorSchemeIndex = masterShape.ConnectorSchemeIndex;
        }
        if (masterShape.FontSchemeIndex != null) {
            this.FontSchemeIndex = masterShape.FontSchemeIndex;
        }
    }

    /**
     * Linear search returning the first geometry whose ID equals `id`, or null when `id` is null
     * or nothing matches.
     */
    public VsdxGeometry findGeometryById(String id) {
        if ((id != null) && (geometries != null)) {
            for (VsdxGeometry g : geometries) {
                if (id.equals(g.ID)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search: first a direct lookup among the immediate sub-shapes through
     * `VsdxShapes.get`, then a recursive search into each child in list order. The first hit wins.
     * Null when `id` is null or the shape has no sub-shapes.
     */
    public VsdxShape findShapeById(String id) {
        if ((id != null) && (shapes != null)) {
            VsdxShape result = shapes.get(id);
            if (result == null) {
                assert shapes.shapes != null;
                for (VsdxShape s : shapes.shapes) {
                    result = s.findShapeById(id);
                    if (result != null) {
                        break;
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Linear search by `getIX()`, first match, null for a null id.
     */
    public VsdxField findFieldById(String id) {
        if ((id != null) && (Fields != null)) {
            for (VsdxField f : Fields) {
                if (id.equals(f.getIX())) {
                    return f;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Used by `applyProperties` for merging and by `getCharacter`, which maps a null or empty IX
     * to "0" before calling.
     */
    public VsdxCharacter findCharacterById(String id) {
        if ((id != null) && (Characters != null)) {
            for (VsdxCharacter c : Characters) {
                if (id.equals(c.IX)) {
                    return c;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Used by `getParagraph`, which adds its own fallback to the first row when this returns null.
     */
    public VsdxParagraph findParagraphById(String id) {
        if ((id != null) && (Paragraphs != null)) {
            for (VsdxParagraph p : Paragraphs) {
                if (id.equals(p.IX)) {
                    return p;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Delegates to `VsdxTabs`; a null or empty index short-circuits to null without touching the
     * tab list.
     */
    public VsdxTabs.VsdxTab findTabByIndex(String index) {
        if ((Tabs != null) && (index != null) && !index.isEmpty()) {
            return Tabs.findVsdxTabByIndex(index);
        }
        return null;
    }

    /**
     * An empty name is rejected up front, so properties with empty names can never be found by
     * name.
     */
    public VsdxProperty findPropertyByName(String name) {
        if ((name != null) && !name.isEmpty() && (Properties != null)) {
            for (VsdxProperty p : Properties) {
                if (name.equals(p.getName())) {
                    return p;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same empty-name rule as `findPropertyByName`.
     */
    public VsdxAction findActionByName(String name) {
        if ((name != null) && !name.isEmpty() && (Actions != null)) {
            for (VsdxAction a : Actions) {
                if (name.equals(a.getName())) {
                    return a;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Accepts an empty name, unlike the property and action lookups.
     */
    public VsdxControlPoint findControlPointByName(String name) {
        if ((name != null) && (ControlPoints != null)) {
            for (VsdxControlPoint cp : ControlPoints) {
                if (name.equals(cp.Name)) {
                    return cp;
                }
            }
        }
        return null;
    }

    /**
     * `visiblePaths` doubles as the "already classified" marker, so `initInfo` runs at most once
     * per shape.
     */
    private boolean isInitInfo() {
        return visiblePaths != null;
    }

    /**
     * Sorts geometry indexes into visible, fill, line and hidden lists once. A path counts as
     * filled only if it and the shape both allow fill, and as lined under the same rule. Example:
     * geometry 0 closed and filled, 1 open and filled with 4 rows, 2 NoShow gives visible [0,1],
     * fill [0,3] where 3 is a synthetic closed copy of 1, line [1], hidden [2].
     */
    private void initInfo() {
        if (isInitInfo()) {
            return;
        }
        // The lists are created before any early return, so the getters never return null for
        // these three; `hiddenPaths` stays null when no path is hidden.
        visiblePaths = new IntegerList(2);
        fillArr = new IntegerList(2);
        lineArr = new IntegerList(2);

        if (geometries == null) {
            return;
        }
        // The shape-level transparency and pattern checks apply to every geometry, so they are
        // evaluated once here.
        boolean fillEmpty = checkEmptyFill();
        boolean lineEmpty = checkEmptyLine();
        // The count is fixed before the loop, so synthetic fill copies appended below are never
        // themselves classified.
        int cnt = geometries.size();
        for (int i = 0; i < cnt; i++) {
            VsdxGeometry geom = geometries.get(i);
            boolean isFill = !geom.isNoFill() && !fillEmpty;
            boolean isLine = !geom.isNoLine() && !lineEmpty;
            // A path that draws neither fill nor line is treated like a NoShow path.
            if (geom.isNoShow() || (!isFill && !isLine)) {
                if (hiddenPaths == null) {
                    hiddenPaths = new IntegerList(0);
                }
                hiddenPaths.add(i);
                continue;
            }
            visiblePaths.add(i);
            // Any non-zero value from `getClosed()` counts as closed.
            boolean closed = geom.getClosed() != 0;
            if (isFill) {
                if (closed) {
                    // A closed filled path goes only into `fillArr`, not also into `lineArr`.
                    fillArr.add(i);
                } else {
                    // An open path cannot be filled directly, so its outline is drawn as a line.
                    lineArr.add(i);
                    // An open filled path gets a closed, line-less copy used only for filling
                    if (!checkEmptyFill() && (geom.rows != null) && (geom.rows.size() > 2)) {
                        // The copy inherits every row of the open path; setting `NoLine` to "1"
                        // keeps it from drawing an outline a second time.
                        VsdxGeometry fill = new VsdxGeometry(this);
                        fill.applyProperties(geom);
                        fill.NoLine = "1";
                        assert fill.rows != null;
                        // Appending a copy of the first row returns the path to its start point,
                        // which is what lets `getClosed()` report it closed.
                        VsdxGeometryRow lastr = new VsdxGeometryRow();
                        lastr.applyProperties(fill.rows.get(0));
                        fill.rows.add(lastr);
                        int cntj = fill.rows.size();
                        // Starting at 1 keeps the first move; every later MoveTo or RelMoveTo
                        // becomes a line, so separate sub-paths join into one fillable outline.
                        for (int j = 1; j < cntj; j++) {
                            VsdxGeometryRow r = fill.rows.get(j);
                            if ("MoveTo".equals(r.T)) {
                                r.T = "LineTo";
                            } else if ("RelMoveTo".equals(r.T)) {
                                r.T = "RelLineTo";
                            }
                        }
                        // The copy is kept only if the closing actually made it closed; its index
                        // is the current list size, and it is appended to `geometries`, so
                        // `getGeometries` shows it afterwards.
                        closed = fill.getClosed() != 0;
                        if (closed) {
                            fillArr.add(geometries.size());
                            geometries.add(fill);
                        }
                    }
                }
            } else if (isLine) {
                // Unfilled but lined paths, open or closed, go to the line list.
                lineArr.add(i);
            }
        }
    }

    /**
     * True if any single geometry has NoFill, false for an empty list; this is not an
     * all-geometries check.
     */
    public boolean isNoFill() {
        if (geometries != null) {
            for (VsdxGeometry g: geometries) {
                if (g.isNoFill()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any single geometry has NoLine.
     */
    public boolean isNoLine() {
        if (geometries != null) {
            for (VsdxGeometry g: geometries) {
                if (g.isNoLine()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fill counts as empty when `FillForegndTrans` is exactly the string "1" (a value such as
     * "1.0" does not match) or when `VsdxUtils.convertFillStyle` maps `FillPattern` to code 1.
     */
    public boolean checkEmptyFill() {
        return "1".equals(FillForegndTrans) || (VsdxUtils.convertFillStyle(FillPattern) == 1);
    }

    /**
     * The line counts as empty when `LineColorTrans` is exactly "1" or when
     * `VsdxUtils.convertLineStyle` maps `LinePattern` to code 5.
     */
    public boolean checkEmptyLine() {
        return "1".equals(LineColorTrans) || (VsdxUtils.convertLineStyle(LinePattern) == 5);
    }

    /**
     * Computed on first call and cached; absolute values keep the size non-negative. Later changes
     * to `Width` or `Height` are not seen.
     */
    public BaseGraphic.RealPoint getShapeSize() {
        if (shapeSize == null) {
            shapeSize = new BaseGraphic.RealPoint(Math.abs(convertDouble(Width)), Math.abs(convertDouble(Height)));
        }
        return shapeSize;
    }

    /**
     * 25.4 mm per inch, for example a Width of "2" gives 50.8; cached like `getShapeSize`.
     */
    public BaseGraphic.RealPoint getShapeSizeMM() {
        if (shapeSizeMM == null) {
            shapeSizeMM = new BaseGraphic.RealPoint(25.4 * Math.abs(convertDouble(Width)), 25.4 * Math.abs(convertDouble(Height)));
        }
        return shapeSizeMM;
    }

    /**
     * No absolute value is taken here, so a negative local pin stays negative; cached on first
     * call.
     */
    public BaseGraphic.RealPoint getLocPinMM() {
        if (locPinMM == null) {
            locPinMM = new BaseGraphic.RealPoint(25.4 * convertDouble(LocPinX), 25.4 * convertDouble(LocPinY));
        }
        return locPinMM;
    }

    /**
     * Local pin in inches; `getConnectionPoints` measures connection rows from it.
     */
    public BaseGraphic.RealPoint getLocPin() {
        if (locPin == null) {
            locPin = new BaseGraphic.RealPoint(convertDouble(LocPinX), convertDouble(LocPinY));
        }
        return locPin;
    }

    /**
     * Pin in millimetres, cached.
     */
    public BaseGraphic.RealPoint getPinMM() {
        if (pinMM == null) {
            pinMM = new BaseGraphic.RealPoint(25.4 * convertDouble(PinX), 25.4 * convertDouble(PinY));
        }
        return pinMM;
    }

    /**
     * `getConnectionPoints` uses this pin only for polylines.
     */
    public BaseGraphic.RealPoint getPin() {
        if (pin == null) {
            pin = new BaseGraphic.RealPoint(convertDouble(PinX), convertDouble(PinY));
        }
        return pin;
    }

    /**
     * The text block getters build a new point on every call, unlike the cached shape pin and
     * size.
     */
    public BaseGraphic.RealPoint getTxtPin() {
        return new BaseGraphic.RealPoint(convertDouble(TxtPinX), convertDouble(TxtPinY));
    }

    public BaseGraphic.RealPoint getTxtLocPin() {
        return new BaseGraphic.RealPoint(convertDouble(TxtLocPinX), convertDouble(TxtLocPinY));
    }

    public BaseGraphic.RealPoint getTxtSize() {
        return new BaseGraphic.RealPoint(Math.abs(convertDouble(TxtWidth)), Math.abs(convertDouble(TxtHeight)));
    }

    /**
     * Each of these getters triggers the one-time classification, so the first call fixes the
     * lists and may append synthetic geometries.
     */
    public IntegerList getVisiblePaths() {
        initInfo();
        return visiblePaths;
    }

    public IntegerList getFillArr() {
        initInfo();
        return fillArr;
    }

    public IntegerList getLineArr() {
        initInfo();
        return lineArr;
    }

    /**
     * Unlike the other three lists, this can return null when no path is hidden.
     */
    public IntegerList getHiddenPaths() {
        initInfo();
        return hiddenPaths;
    }

    /**
     * Falls back to "Sheet." plus ID when there is no name, for example ID "5" gives "Sheet.5"; a
     * null ID gives "Sheet.null".
     */
    public String getName() {
        return ((Name == null) || Name.isEmpty()) ? ("Sheet." + ID) : Name;
    }

    public boolean isFlipX() {
        return "1".equals(FlipX);
    }

    public boolean isFlipY() {
        return "1".equals(FlipY);
    }

    public boolean isFillGradientEnabled() {
        return "1".equals(FillGradientEnabled);
    }

    /**
     * `getConnectionPoints` passes this value straight to `Math.cos` and `Math.sin`, so it is used
     * as radians.
     */
    public double getAngleValue() {
        return convertDouble(Angle);
    }

    /**
     * A shape is one-dimensional only when all four begin and end cells are non-empty.
     */
    public boolean isOneD() {
        return (BeginX != null) && !BeginX.isEmpty() && (BeginY != null) && !BeginY.isEmpty()
                && (EndX != null) && !EndX.isEmpty() && (EndY != null) && !EndY.isEmpty();
    }

    public Color getLineColorValue() {
        return vsdx.parseColor(LineColor);
    }

    public Color getFillBkgndValue() {
        return vsdx.parseColor(FillBkgnd);
    }

    /**
     * An empty or missing foreground gives white instead of going through `parseColor`.
     */
    public Color getFillForegndValue() {
        return ((FillForegnd != null) && !FillForegnd.isEmpty())
                ? vsdx.parseColor(FillForegnd) : Color.WHITE;
    }

    /**
     * Never returns null; a missing text becomes "".
     */
    public String getText() {
        return (Text == null) ? "" : Text;
    }

    public boolean isHideText() {
        return "1".equals(HideText);
    }

    /**
     * True when any text block cell is set and differs numerically from its shape counterpart, or
     * when the text angle is non-zero. Empty text cells never count as a difference.
     */
    public boolean hasTextTransform() {
        if (!SchemeUtils.isEmpty(TxtWidth) && !SchemeUtils.isEqualAsDouble(TxtWidth, Width)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtHeight) && !SchemeUtils.isEqualAsDouble(TxtHeight, Height)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtLocPinX) && !SchemeUtils.isEqualAsDouble(TxtLocPinX, LocPinX)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtLocPinY) && !SchemeUtils.isEqualAsDouble(TxtLocPinY, LocPinY)) {
            return true;
        }

        // The text pin also counts as unchanged when its X and Y match the shape pin swapped.
        // Example: TxtPin (1,2) and Pin (2,1) is not a transform.
        if (!SchemeUtils.isEmpty(TxtPinX) && !SchemeUtils.isEmpty(TxtPinY)
                && (!(SchemeUtils.isEqualAsDouble(TxtPinX, PinX) && SchemeUtils.isEqualAsDouble(TxtPinY, PinY)))
                && (!(SchemeUtils.isEqualAsDouble(TxtPinX, PinY) && SchemeUtils.isEqualAsDouble(TxtPinY, PinX)))) {
            return true;
        }
        // `SchemeUtils.isEqual` compares the converted angle with 0.0.
        return !SchemeUtils.isEmpty(TxtAngle) && !SchemeUtils.isEqual(VsdxUtils.convertDouble(TxtAngle, null), 0.0);
    }

    public Color parseColor(String color) {
        return vsdx.parseColor(color);
    }

    /**
     * Needs both ObjType "2" and the connector flag, which is raised by `applyProperties` from a
     * master or by `applyStyles` when a line style is named "Connector". `&` on booleans evaluates
     * both sides.
     */
    public boolean isConnector() {
        return "2".equals(ObjType) & inheritsConnectorStyleSheet;
    }

    /**
     * Entry point; the depth counter starts at 0 for this shape and for each child.
     */
    public void applyStyles(boolean usesTheme) {
        applyStyles(usesTheme, 0);
    }

    /**
     * Fills only empty cells from styles, so values from the shape or its master win. After each
     * sheet is used, the style reference is replaced by that sheet's parent ID, and the method
     * recurses until no reference is left or the depth bound is reached. An unknown style ID
     * clears the reference.
     */
    private void applyStyles(boolean usesTheme, int depth) {
        // Children are styled first through the public overload, so each child gets its own depth
        // budget; recursive passes of this shape style the children again.
        if (shapes != null) {
            shapes.shapes.forEach(s -> s.applyStyles(usesTheme));
        }

        // With a theme, "Themed" counts as a real value and is kept; without one it is replaced
        // like an empty cell.
        Predicate<String> Empty = v -> (v == null) || v.isEmpty() || ("Themed".equals(v) && !usesTheme);
        // Treats "Themed" as empty whatever `usesTheme` is; used for most character and paragraph
        // fields.
        Predicate<String> Empty0 = v -> (v == null) || v.isEmpty() || "Themed".equals(v);

        // With no style table, children are still styled but this shape's cells are left as they
        // are.
        if (vsdx.styles == null) {
            return;
        }

        // Style sheets are looked up by the ID string held in the cell.
        VsdxStyle lineStyle = (LineStyle == null) ? null : vsdx.styles.get(LineStyle);
        if (lineStyle != null) {
            if (lineStyle.cellValues != null) {
                // Each line-related cell is copied from the sheet only while still empty, so the
                // nearest style in the chain wins.
                if (Empty.test(LineColor)) {
                    LineColor = lineStyle.cellValues.get("LineColor");
                }
                if (Empty.test(LinePattern)) {
                    LinePattern = lineStyle.cellValues.get("LinePattern");
                }
                if (Empty.test(LineWeight)) {
                    LineWeight = lineStyle.cellValues.get("LineWeight");
                }
                if (Empty.test(LineColorTrans)) {
                    LineColorTrans = lineStyle.cellValues.get("LineColorTrans");
                }
                if (Empty.test(LineCap)) {
                    LineCap = lineStyle.cellValues.get("LineCap");
                }
                if (Empty.test(BeginArrow)) {
                    BeginArrow = lineStyle.cellValues.get("BeginArrow");
                }
                if (Empty.test(EndArrow)) {
                    EndArrow = lineStyle.cellValues.get("EndArrow");
                }
                if (Empty.test(BeginArrowSize)) {
                    BeginArrowSize = lineStyle.cellValues.get("BeginArrowSize");
                }
                if (Empty.test(EndArrowSize)) {
                    EndArrowSize = lineStyle.cellValues.get("EndArrowSize");
                }
                if (Empty.test(Rounding)) {
                    Rounding = lineStyle.cellValues.get("Rounding");
                }
                if (Empty.test(QuickStyleLineColor)) {
                    QuickStyleLineColor = lineStyle.cellValues.get("QuickStyleLineColor");
                }
                if (Empty.test(QuickStyleLineMatrix)) {
                    QuickStyleLineMatrix = lineStyle.cellValues.get("QuickStyleLineMatrix");
                }
            }
            // Any line style in the chain named "Connector" raises the flag used by `isConnector`.
            if ("Connector".equals(lineStyle.Name)) {
                inheritsConnectorStyleSheet = true;
            }
            // Moves up to the parent line style for the next pass.
            LineStyle = lineStyle.LineStyleID;
        } else {
            // A missing sheet ends the line style chain.
            LineStyle = null;
        }

        VsdxStyle fillStyle = (FillStyle == null) ? null : vsdx.styles.get(FillStyle);
        if (fillStyle != null) {
            if (fillStyle.cellValues != null) {
                if (Empty.test(FillForegnd)) {
                    FillForegnd = fillStyle.cellValues.get("FillForegnd");
                }
                if (Empty.test(FillForegndTrans)) {
                    FillForegndTrans = fillStyle.cellValues.get("FillForegndTrans");
                }
                if (Empty.test(FillBkgnd)) {
                    FillBkgnd = fillStyle.cellValues.get("FillBkgnd");
                }
                // Protected attributes keep their own value even when empty.
                if (Empty.test(FillPattern) && isNotProtected("FillPattern")) {
                    FillPattern = fillStyle.cellValues.get("FillPattern");
                }
                if (Empty.test(FillGradientEnabled) && isNotProtected("FillGradientEnabled")) {
                    FillGradientEnabled = fillStyle.cellValues.get("FillGradientEnabled");
                }
                if (Empty.test(FillGradientDir)) {
                    FillGradientDir = fillStyle.cellValues.get("FillGradientDir");
                }
                if (Empty.test(FillGradientAngle)) {
                    FillGradientAngle = fillStyle.cellValues.get("FillGradientAngle");
                }
                if (Empty.test(QuickStyleFillColor)) {
                    QuickStyleFillColor = fillStyle.cellValues.get("QuickStyleFillColor");
                }
                if (Empty.test(QuickStyleFillMatrix)) {
                    QuickStyleFillMatrix = fillStyle.cellValues.get("QuickStyleFillMatrix");
                }
                if (Empty.test(QuickStyleFontColor)) {
                    QuickStyleFontColor = fillStyle.cellValues.get("QuickStyleFontColor");
                }
                if (Empty.test(QuickStyleFontMatrix)) {
                    QuickStyleFontMatrix = fillStyle.cellValues.get("QuickStyleFontMatrix");
                }
                if (Empty.test(QuickStyleShadowColor)) {
                    QuickStyleShadowColor = fillStyle.cellValues.get("QuickStyleShadowColor");
                }
                if (Empty.test(QuickStyleEffectsMatrix)) {
                    QuickStyleEffectsMatrix = fillStyle.cellValues.get("QuickStyleEffectsMatrix");
                }
                if (Empty.test(QuickStyleVariation)) {
                    QuickStyleVariation = fillStyle.cellValues.get("QuickStyleVariation");
                }
                if (Empty.test(QuickStyleType)) {
                    QuickStyleType = fillStyle.cellValues.get("QuickStyleType");
                }
                if (Empty.test(ShdwForegnd)) {
                    ShdwForegnd = fillStyle.cellValues.get("ShdwForegnd");
                }
                if (Empty.test(ShdwForegndTrans)) {
                    ShdwForegndTrans = fillStyle.cellValues.get("ShdwForegndTrans");
                }
                if (Empty.test(ShdwPattern)) {
                    ShdwPattern = fillStyle.cellValues.get("ShdwPattern");
                }
                if (Empty.test(ShapeShdwOffsetX)) {
                    ShapeShdwOffsetX = fillStyle.cellValues.get("ShapeShdwOffsetX");
                }
                if (Empty.test(ShapeShdwOffsetY)) {
                    ShapeShdwOffsetY = fillStyle.cellValues.get("ShapeShdwOffsetY");
                }
                if (Empty.test(ShapeShdwType)) {
                    ShapeShdwType = fillStyle.cellValues.get("ShapeShdwType");
                }
                if (Empty.test(ShapeShdwObliqueAngle)) {
                    ShapeShdwObliqueAngle = fillStyle.cellValues.get("ShapeShdwObliqueAngle");
                }
                if (Empty.test(ShapeShdwScaleFactor)) {
                    ShapeShdwScaleFactor = fillStyle.cellValues.get("ShapeShdwScaleFactor");
                }
                if (Empty.test(ShapeShdwBlur)) {
                    ShapeShdwBlur = fillStyle.cellValues.get("ShapeShdwBlur");
                }
                if (Empty.test(ShapeShdwShow)) {
                    ShapeShdwShow = fillStyle.cellValues.get("ShapeShdwShow");
                }
                if (Empty.test(GlowColor)) {
                    GlowColor = fillStyle.cellValues.get("GlowColor");
                }
                if (Empty.test(GlowColorTrans)) {
                    GlowColorTrans = fillStyle.cellValues.get("GlowColorTrans");
                }
                if (Empty.test(GlowSize)) {
                    GlowSize = fillStyle.cellValues.get("GlowSize");
                }
                if (Empty.test(SoftEdgesSize)) {
                    SoftEdgesSize = fillStyle.cellValues.get("SoftEdgesSize");
                }
                if (Empty.test(ThemeIndex)) {
                    ThemeIndex = fillStyle.cellValues.get("ThemeIndex");
                }
                if (Empty.test(ColorSchemeIndex)) {
                    ColorSchemeIndex = fillStyle.cellValues.get("ColorSchemeIndex");
                }
                if (Empty.test(EffectSchemeIndex)) {
                    EffectSchemeIndex = fillStyle.cellValues.get("EffectSchemeIndex");
                }
                if (Empty.test(ConnectorSchemeIndex)) {
                    ConnectorSchemeIndex = fillStyle.cellValues.get("ConnectorSchemeIndex");
                }
                if (Empty.test(FontSchemeIndex)) {
                    FontSchemeIndex = fillStyle.cellValues.get("FontSchemeIndex");
                }
                if (Empty.test(ReflectionTrans)) {
                    ReflectionTrans = fillStyle.cellValues.get("ReflectionTrans");
                }
                if (Empty.test(ReflectionBlur)) {
                    ReflectionBlur = fillStyle.cellValues.get("ReflectionBlur");
                }
                if (Empty.test(ReflectionSize)) {
                    ReflectionSize = fillStyle.cellValues.get("ReflectionSize");
                }
                if (Empty.test(ReflectionDist)) {
                    ReflectionDist = fillStyle.cellValues.get("ReflectionDist");
                }
                if (Empty.test(Contrast)) {
                    Contrast = fillStyle.cellValues.get("Contrast");
                }
                if (Empty.test(Brightness)) {
                    Brightness = fillStyle.cellValues.get("Brightness");
                }
                if (Empty.test(Gamma)) {
                    Gamma = fillStyle.cellValues.get("Gamma");
                }
            }
            // Gradient stops from the style are merged into the shape's rows by IX, creating rows
            // and the list as needed; empty maps are skipped.
            if ((fillStyle.fillGradientValues != null) && (fillStyle.fillGradientValues.size() > 0)) {
                if (fillGradient == null) {
                    fillGradient = new VsdxGradientStops();
                }
                for (Map<String, String> point : fillStyle.fillGradientValues) {
                    if (point.isEmpty()) {
                        continue;
                    }
                    // Rows are keyed by the style's IX value; a null IX still forms a row keyed by
                    // null.
                    String rowId = point.get("IX");
                    VsdxGradientStops.VsdxGradientStopsRow row = fillGradient.findRowById(rowId);
                    if (row == null) {
                        row = new VsdxGradientStops.VsdxGradientStopsRow();
                        row.ID = rowId;
                        if (fillGradient.rows == null) {
                            fillGradient.rows = new ArrayList<>();
                        }
                        fillGradient.rows.add(row);
                    }
                    // `Del` is filled first so a deleted row can stop merging at once.
                    if (Empty.test(row.Del)) {
                        row.Del = point.get("Del");
                    }
                    // A row marked deleted keeps its other cells empty for the rest of this and
                    // later passes.
                    if ("1".equals(row.Del)) {
                        continue;
                    }
                    if (Empty.test(row.GradientStopColor)) {
                        row.GradientStopColor = point.get("GradientStopColor");
                    }
                    if (Empty.test(row.GradientStopPosition)) {
                        row.GradientStopPosition = point.get("GradientStopPosition");
                    }
                    if (Empty.test(row.GradientStopColorTrans)) {
                        row.GradientStopColorTrans = point.get("GradientStopColorTrans");
                    }
                }
            }
            // Moves up to the parent fill style.
            FillStyle = fillStyle.FillStyleID;
        } else {
            FillStyle = null;
        }

        VsdxStyle textStyle = (TextStyle == null) ? null : vsdx.styles.get(TextStyle);
        // The branch runs only when `TextStyle` names a key in the style table.
        if (TextStyle != null && vsdx.styles.containsKey(TextStyle)) {
            if (textStyle.cellValues != null) {
                if (Empty.test(TxtPinX)) {
                    TxtPinX = textStyle.cellValues.get("TxtPinX");
                }
                if (Empty.test(TxtPinY)) {
                    TxtPinY = textStyle.cellValues.get("TxtPinY");
                }
                if (Empty.test(TxtLocPinX)) {
                    TxtLocPinX = textStyle.cellValues.get("TxtLocPinX");
                }
                if (Empty.test(TxtLocPinY)) {
                    TxtLocPinY = textStyle.cellValues.get("TxtLocPinY");
                }
                if (Empty.test(TxtAngle)) {
                    TxtAngle = textStyle.cellValues.get("TxtAngle");
                }
                if (Empty.test(TxtWidth)) {
                    TxtWidth = textStyle.cellValues.get("TxtWidth");
                }
                if (Empty.test(TxtHeight)) {
                    TxtHeight = textStyle.cellValues.get("TxtHeight");
                }
                if (Empty.test(LeftMargin)) {
                    LeftMargin = textStyle.cellValues.get("LeftMargin");
                }
                if (Empty.test(RightMargin)) {
                    RightMargin = textStyle.cellValues.get("RightMargin");
                }
                if (Empty.test(TopMargin)) {
                    TopMargin = textStyle.cellValues.get("TopMargin");
                }
                if (Empty.test(BottomMargin)) {
                    BottomMargin = textStyle.cellValues.get("BottomMargin");
                }
                if (Empty.test(TextDirection)) {
                    TextDirection = textStyle.cellValues.get("TextDirection");
                }
                if (Empty.test(VerticalAlign)) {
                    VerticalAlign = textStyle.cellValues.get("VerticalAlign");
                }
                if (Empty.test(TextBkgnd)) {
                    TextBkgnd = textStyle.cellValues.get("TextBkgnd");
                }
                if (Empty.test(TextBkgndTrans)) {
                    TextBkgndTrans = textStyle.cellValues.get("TextBkgndTrans");
                }
                if (Empty.test(DefaultTabStop)) {
                    DefaultTabStop = textStyle.cellValues.get("DefaultTabStop");
                }
            }
            // A default character section is created if needed. `Style` and `Color` use the
            // theme-aware test, while the other character fields replace "Themed" in all cases.
            if (textStyle.characterValues != null) {
                if (Character == null) {
                    Character = new VsdxCharacter();
                }
                // With `Empty0`, a themed font is replaced by the style's font even when a theme
                // is in use.
                if (Empty0.test(Character.Font)) {
                    Character.Font = textStyle.characterValues.get("Font");
                }
                if (Empty0.test(Character.Size)) {
                    Character.Size = textStyle.characterValues.get("Size");
                }
                // `Style` and `Color` use `Empty`, so "Themed" survives when `usesTheme` is true.
                if (Empty.test(Character.Style)) {
                    Character.Style = textStyle.characterValues.get("Style");
                }
                if (Empty.test(Character.Color)) {
                    Character.Color = textStyle.characterValues.get("Color");
                }
                if (Empty0.test(Character.Case)) {
                    Character.Case = textStyle.characterValues.get("Case");
                }
                if (Empty0.test(Character.Strikethru)) {
                    Character.Strikethru = textStyle.characterValues.get("Strikethru");
                }
                if (Empty0.test(Character.FontScale)) {
                    Character.FontScale = textStyle.characterValues.get("FontScale");
                }
                if (Empty0.test(Character.ColorTrans)) {
                    Character.ColorTrans = textStyle.characterValues.get("ColorTrans");
                }
            }
            // All paragraph fields use `Empty0`, so "Themed" is always replaced from the style.
            if (textStyle.paragraphValues != null) {
                if (Paragraph== null) {
                    Paragraph = new VsdxParagraph();
                }
                if (Empty0.test(Paragraph.IndFirst)) {
                    Paragraph.IndFirst = textStyle.paragraphValues.get("IndFirst");
                }
                if (Empty0.test(Paragraph.IndLeft)) {
                    Paragraph.IndLeft = textStyle.paragraphValues.get("IndLeft");
                }
                if (Empty0.test(Paragraph.IndRight)) {
                    Paragraph.IndRight = textStyle.paragraphValues.get("IndRight");
                }
                if (Empty0.test(Paragraph.SpLine)) {
                    Paragraph.SpLine = textStyle.paragraphValues.get("SpLine");
                }
                if (Empty0.test(Paragraph.SpBefore)) {
                    Paragraph.SpBefore = textStyle.paragraphValues.get("SpBefore");
                }
                if (Empty0.test(Paragraph.SpAfter)) {
                    Paragraph.SpAfter = textStyle.paragraphValues.get("SpAfter");
                }
                if (Empty0.test(Paragraph.HorzAlign)) {
                    Paragraph.HorzAlign = textStyle.paragraphValues.get("HorzAlign");
                }
                if (Empty0.test(Paragraph.Bullet)) {
                    Paragraph.Bullet = textStyle.paragraphValues.get("Bullet");
                }
                if (Empty0.test(Paragraph.BulletStr)) {
                    Paragraph.BulletStr = textStyle.paragraphValues.get("BulletStr");
                }
                if (Empty0.test(Paragraph.BulletFont)) {
                    Paragraph.BulletFont = textStyle.paragraphValues.get("BulletFont");
                }
                if (Empty0.test(Paragraph.BulletFontSize)) {
                    Paragraph.BulletFontSize = textStyle.paragraphValues.get("BulletFontSize");
                }
                if (Empty0.test(Paragraph.TextPosAfterBullet)) {
                    Paragraph.TextPosAfterBullet = textStyle.paragraphValues.get("TextPosAfterBullet");
                }
                if (Empty0.test(Paragraph.Flags)) {
                    Paragraph.Flags = textStyle.paragraphValues.get("Flags");
                }
            }
            // Moves up to the parent text style.
            TextStyle = textStyle.TextStyleID;
        } else {
            TextStyle = null;
        }
        // Styles may inherit from parent styles; repeat until the chain is resolved, or until every
        // style has had its turn when the styles name each other in a cycle
        if (((LineStyle != null) || (FillStyle != null) || (TextStyle != null)) && depth < vsdx.styles.size()) {
            // The depth bound caps the passes at the style count plus one, so a style cycle ends.
            // Example: with 3 styles the passes run at depth 0, 1, 2 and 3, then stop.
            applyStyles(usesTheme, depth + 1);
        }
    }

    /**
     * Null when the shape has no sub-shape container, rather than an empty list.
     */
    public List<VsdxShape> getVsdxShapes() {
        return shapes == null ? null : shapes.shapes;
    }

    /**
     * Searches the masters of the ancestors only, starting at the parent and going up to the root.
     * At each level the top-level master shapes are checked by ID first, then their descendants.
     * Returns null for a null ID or once past the root.
     */
    VsdxShape findMasterShape(String masterShapeId, boolean remove) {
        if ((masterShapeId == null) || (parent == null)) {
            return null;
        }
        // Ancestors without a master or without master shapes are passed over and the search goes
        // up a level.
        if ((parent.vsdxMaster != null) && (parent.vsdxMaster.shapes != null)) {
            int cnt = parent.vsdxMaster.shapes.size();
            for (int i = 0; i < cnt; i++) {
                VsdxShape shape = parent.vsdxMaster.shapes.get(i);
                if (shape == null) {
                    continue;
                }
                // The direct ID comparison comes first because `findShapeById` searches only below
                // a shape, not the shape itself.
                VsdxShape result = masterShapeId.equals(shape.ID) ? shape : shape.findShapeById(masterShapeId);
                if (result != null) {
                    return result;
                }
            }
        }
        return parent.findMasterShape(masterShapeId, remove);
    }

    /**
     * True when either the master or the master-shape reference is a non-empty string.
     */
    public boolean hasMaster() {
        return ((Master != null) && !Master.isEmpty()) || ((MasterShape != null) && !MasterShape.isEmpty());
    }

    /**
     * True when any of the foreground, pattern or gradient section is present.
     */
    public boolean hasFillProperties() {
        return !(SchemeUtils.isEmpty(FillForegnd) && SchemeUtils.isEmpty(FillPattern) && (fillGradient == null));
    }

    /**
     * Passes this shape as context to `VsdxUtils.convertDouble` for every numeric cell it parses.
     */
    private double convertDouble(String s) {
        return VsdxUtils.convertDouble(s, this);
    }

    public VsdxShape getMasterVsdxShape() {
        return masterShape;
    }

    /**
     * Writes into `scale` the ratio of this shape's size to its master's, and returns whether the
     * shape came from `applyMaster`. Example: Width "4" against a master Width of "2" gives X
     * scale 2.0.
     */
    public boolean isPrimitiveInsert(BaseGraphic.RealPoint scale) {
        assert scale != null;

        if (masterShape == null) {
            return false;
        }
        double W = VsdxUtils.convertDouble(Width, this);
        double H = VsdxUtils.convertDouble(Height, this);
        double mW = VsdxUtils.convertDouble(masterShape.Width, this);
        double mH = VsdxUtils.convertDouble(masterShape.Height, this);
        // A zero size on either side gives a factor of 1 instead of dividing by zero or collapsing
        // to 0.
        double scaleX = ((mW == 0.00) || (W == 0.00)) ? 1.00 : (W / mW);
        double scaleY = ((mH == 0.00) || (H == 0.00)) ? 1.00 : (H / mH);
        scale.setX(scaleX);
        scale.setY(scaleY);
        // The scale is written even when the result is false.
        return onlyMaster;
    }

    /**
     * True only when a master was applied through `applyMaster` and that master has a non-empty
     * BaseID.
     */
    public boolean isMasterBase() {
        return (masterShape != null) && (masterShape.BaseID != null) && !masterShape.BaseID.isEmpty();
    }

    /**
     * Prefers the master's UniqueID, falls back to its BaseID, and returns null when there is no
     * master.
     */
    public String getMasterBaseID() {
        return masterShape == null ? null : ((masterShape.UniqueID != null) && !masterShape.UniqueID.isEmpty() ? masterShape.UniqueID : masterShape.BaseID);
    }

    /**
     * Never null; a missing BaseID becomes "".
     */
    public String getBaseID() {
        return BaseID == null ? "" : BaseID;
    }

    /**
     * Returns null for a missing value and for any unrecognised value.
     */
    public ContainerType getContainerType() {
        if ((msvStructureType == null) || msvStructureType.isEmpty()) {
            return null;
        }
        // Lower-casing makes "Container", "CONTAINER" and "container" all map to `CONTAINER`.
        String s = msvStructureType.toLowerCase();
        if ("container".equals(s)) {
            return ContainerType.CONTAINER;
        } else if ("list".equals(s)) {
            return ContainerType.LIST;
        } else if ("callout".equals(s)) {
            return ContainerType.CALLOUT;
        } else if ("heading".equals(s)) {
            return ContainerType.HEADING;
        }
        return null;
    }

    /**
     * Empty string when the page or its units are absent.
     */
    public String getPageMeasureUnits() {
        return ((page == null) || (page.PageMeasureUnits == null)) ? "" : page.PageMeasureUnits;
    }

    /**
     * Bounding box of the points of each drawable geometry. The points are treated as millimetres
     * and the box is converted to inches, with `top` set from the maximum Y. Null when there are
     * no geometries, when the shape draws neither fill nor line, or when no point was found.
     */
    public BaseGraphic.RealRect calcGeometriesRect() {
        if ((geometries == null) || geometries.isEmpty() || (checkEmptyFill() && checkEmptyLine())) {
            return null;
        }
        double maxX = BaseGraphic.initMaxX();
        double maxY = BaseGraphic.initMaxY();
        double minX = BaseGraphic.initMinX();
        double minY = BaseGraphic.initMinY();
        boolean result = false;

        for (VsdxGeometry g : geometries) {
            // Only the per-geometry flags are checked here; the shape-level empty checks were done
            // once above for the whole shape.
            if (g.isNoShow() || (g.isNoFill() && g.isNoLine())) {
                continue;
            }
            // `getPoints(true, false)` supplies the points; the min and max start from the
            // `BaseGraphic` init values so the first point replaces them.
            for (BaseGraphic.RealPoint p : g.getPoints(true, false)) {
                if (p.getX() > maxX) {
                    maxX = p.getX();
                }
                if (p.getX() < minX) {
                    minX = p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = p.getY();
                }
                if (p.getY() < minY) {
                    minY = p.getY();
                }
                result = true;
            }
        }
        // `result` separates "no points" from a real box, since the init values alone would form a
        // bogus rectangle.
        if (result) {
            BaseGraphic.RealRect rect = new BaseGraphic.RealRect();
            rect.setLeft(SchemeUtils.mmToInch(minX));
            rect.setBottom(SchemeUtils.mmToInch(minY));
            rect.setRight(SchemeUtils.mmToInch(maxX));
            rect.setTop(SchemeUtils.mmToInch(maxY));
            return  rect;
        }
        return null;
    }

    /**
     * Any ObjType "2" counts, whether or not the connector style flag is set.
     */
    public boolean isLineRoute() {
        return "2".equals(ObjType);
    }

    /**
     * True when ConFixedCode is exactly "1", "2" or "3".
     */
    public boolean isRepairLineRoute() {
        return "1".equals(ConFixedCode)
                || "2".equals(ConFixedCode)
                || "3".equals(ConFixedCode);
    }

    /**
     * True only when ConLineRouteExt is exactly "2".
     */
    public boolean isCurveLineRoute() {
        return "2".equals(ConLineRouteExt);
    }

    /**
     * A fixed set of ShapeRouteStyle codes counts as straight; any other value, including empty,
     * does not.
     */
    public boolean isStraightLineRoute() {
        if ((ShapeRouteStyle == null) || ShapeRouteStyle.isEmpty()) {
            return false;
        } else {
            return "2".equals(ShapeRouteStyle)
                    || "7".equals(ShapeRouteStyle)
                    || "8".equals(ShapeRouteStyle)
                    || "14".equals(ShapeRouteStyle)
                    || "15".equals(ShapeRouteStyle)
                    || "16".equals(ShapeRouteStyle);
        }
    }

    /**
     * Concatenates text nodes and field texts in order. As a side effect it sets
     * `PreferredCharacterIX` and `PreferredParagraphIX` to the IX of the cp and pp run holding the
     * most text. Example: "ab", cp IX "1", "cdef": at the marker the run "" has length 2; at the
     * end run "1" has length 4, so it is preferred.
     */
    public String getTextContent() {
        if ((TextInfo != null) && !TextInfo.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Run lengths are differences between the text length at consecutive markers; a
            // maximum of -1 lets even an empty first run be chosen.
            int lastlenCP = 0;
            int maxlenCP = -1;
            String lastCP = "";
            // Text before the first marker belongs to the run with IX "", which is the starting
            // preference.
            PreferredCharacterIX = lastCP;
            int lastlenPP = 0;
            int maxlenPP = -1;
            String lastPP = "";
            PreferredParagraphIX = lastPP;
            for (VsdxTextInfo info: TextInfo) {
                // Text nodes append and then fall through to the name checks below; non-element,
                // non-text nodes are skipped.
                if (info.nodeType == Node.TEXT_NODE) {
                    sb.append(info.content);
                } else if (info.nodeType != Node.ELEMENT_NODE) {
                    continue;
                }
                // At each cp marker, the run that just ended is compared with the best so far, and
                // then this marker starts a new run.
                if (info.name.equalsIgnoreCase("cp")) {
                    int len = sb.toString().trim().length();
                    // The length at the marker is measured after trimming the accumulated text,
                    // while the start of the next run is stored untrimmed from `sb.length()`.
                    if (len - lastlenCP > maxlenCP) {
                        maxlenCP = len - lastlenCP;
                        PreferredCharacterIX = lastCP;
                    }
                    lastlenCP = sb.length();
                    lastCP = info.attributes.get("IX");
                } else if (info.name.equalsIgnoreCase("pp")) {
                    int len = sb.toString().trim().length();
                    if (len - lastlenPP > maxlenPP) {
                        maxlenPP = len - lastlenPP;
                        PreferredParagraphIX = lastPP;
                    }
                    lastlenPP = sb.length();
                    lastPP = info.attributes.get("IX");
                } else if (info.name.equalsIgnoreCase("fld")) {
                    if (info.attributes == null) {
                        continue;
                    }
                    String ix = info.attributes.get("IX");
                    if (ix == null) {
                        continue;
                    }
                    VsdxField field = findFieldById(ix);
                    if (field == null) {
                        continue;
                    }
                    // A field's text is appended as it is and counts toward the current run's
                    // length.
                    String text = field.getText("");
                    if (text != null) {
                        sb.append(text);
                    }
                }
            }
            // The final run is compared once more but the maximum is not updated, since no run
            // follows it.
            int len = sb.toString().trim().length();
            if (len - lastlenCP > maxlenCP) {
                PreferredCharacterIX = lastCP;
            }
            if (len - lastlenPP > maxlenPP) {
                PreferredParagraphIX = lastPP;
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Splits at each tab, so every tab becomes its own part between the text pieces. Example:
     * "a\tb" gives "a", "\t", "b"; "\t" gives only "\t"; "" gives one empty part. A null list is a
     * no-op.
     */
    private void addTextPart(List<VsdxTextPart> parts, String text, String cp, String pp, String tp, boolean newLine) {
        if (parts == null) {
            return;
        }
        String txt = (text == null) ? "" : text;
        ArrayList<String> texts = new ArrayList<>();
        int begIdx = 0;
        int idx;
        // Empty pieces between adjacent tabs are dropped by the `idx > begIdx` check.
        while ((idx = txt.indexOf("\t", begIdx)) >= 0) {
            if (idx > begIdx) {
                texts.add(txt.substring(begIdx, idx));
            }
            texts.add("\t");
            begIdx = idx + 1;
        }
        // `begIdx == 0` keeps text with no tab, even empty text, as one part.
        if ((begIdx == 0) || (begIdx < txt.length())) {
            texts.add(txt.substring(begIdx));
        }

        for (String s: texts) {
            VsdxTextPart part = new VsdxTextPart();
            part.text = s;
            part.cp = cp;
            part.pp = pp;
            part.newLine = newLine;
            // Only the first piece of this call carries the new-line mark.
            newLine = false;
            parts.add(part);
        }
    }
    /**
     * Turns the text block into parts with their cp and pp IX attached. Returns null when there
     * are no nodes; cp, pp and tp start as "".
     */
    public List<VsdxTextPart> getTextParts() {

        if ((TextInfo != null) && !TextInfo.isEmpty()) {
            List<VsdxTextPart> parts = new ArrayList<>();
            String lastCP = "";
            String lastPP = "";
            String lastTP = "";
            boolean nextNewLine = false;
            for (VsdxTextInfo info : TextInfo) {
                if (info.nodeType == Node.TEXT_NODE) {
                    // A text node may yield several pieces from `SchemeUtils.getStrings`; each
                    // piece after the first starts a new line.
                    List<String> textStrings = SchemeUtils.getStrings(info.content);
                    int cnti = textStrings.size();
                    for (int i = 0; i < cnti; i++) {
                        // The first part of the whole list always starts a line, and so does a
                        // node that follows one ending in "\n".
                        addTextPart(parts, textStrings.get(i), lastCP, lastPP, lastTP, (i > 0) || parts.isEmpty() || nextNewLine);
                        nextNewLine = false;
                    }
                    // Set after the node's pieces are added, so the trailing newline affects only
                    // the next text or field.
                    nextNewLine = (info.content != null) && info.content.endsWith("\n");
                } else if (info.nodeType != Node.ELEMENT_NODE) {
                    continue;
                }
                if (info.name.equalsIgnoreCase("cp")) {
                    lastCP = info.attributes.get("IX");
                } else if (info.name.equalsIgnoreCase("pp")) {
                    lastPP = info.attributes.get("IX");
                } else if (info.name.equalsIgnoreCase("tp")) {
                    lastTP = info.attributes.get("IX");
                } else if (info.name.equalsIgnoreCase("fld")) {
                    if (info.attributes == null) {
                        continue;
                    }
                    String ix = info.attributes.get("IX");
                    if (ix == null) {
                        continue;
                    }
                    VsdxField field = findFieldById(ix);
                    if (field == null) {
                        continue;
                    }
                    String text = field.getText("");
                    if (text != null) {
                        // A field's text starts a new line only if the preceding text ended with
                        // "\n".
                        addTextPart(parts, text, lastCP, lastPP, lastTP, nextNewLine);
                        nextNewLine = false;
                    }
                }
            }
            return parts;
        }
        // Null rather than an empty list when there is no text block.
        return null;
    }

    /**
     * Builds a new resolved row rather than returning a stored one, so callers may change it. The
     * shape's default Character section is applied first, then the row with the given IX using the
     * two-argument `applyProperties` overlay.
     */
    public VsdxCharacter getCharacter(String ix) {
        VsdxCharacter result = new VsdxCharacter();
        result.IX = ix;
        if (Character != null) {
            result.applyProperties(Character);
        }

        // A null or empty IX looks up row "0".
        VsdxCharacter c = findCharacterById((ix == null) || ix.isEmpty() ? "0" : ix);
        if (c != null) {
            result.applyProperties(c, true);
        }

        return result;
    }

    /**
     * Resolves a paragraph the same way as `getCharacter`, with a fallback to the first row when
     * the IX is not found.
     */
    public VsdxParagraph getParagraph(String ix) {
        VsdxParagraph result = new VsdxParagraph();
        result.IX = ix;
        if (Paragraph != null) {
            result.applyProperties(Paragraph);
        }

        VsdxParagraph p = findParagraphById(ix);
        // The fallback is skipped only when IX is "0" and a default section exists. Example: IX
        // "3" is missing and rows are [IX "0"], so row "0" is applied. A null IX always takes the
        // fallback when rows exist.
        if ((p == null) && (Paragraphs != null) && !Paragraphs.isEmpty() && (!("0".equals(ix)) || (Paragraph == null))) {
            p = Paragraphs.get(0);
        }
        if (p != null) {
            result.applyProperties(p, true);
        }

        return result;
    }

    /**
     * Returns null when there are no connection rows, and an empty list when every row is deleted.
     * In local mode, row coordinates are simply converted to millimetres. Otherwise each row is
     * mirrored and rotated around the local pin, its Y axis is inverted, and it is shifted into
     * `bg`'s coordinate frame.
     */
    public List<VsdxConnectionPoint> getConnectionPoints(boolean local, boolean checkAngle, BaseGraphic bg) {
        if ((connection == null) || (connection.rows == null) || connection.rows.isEmpty()) {
            return null;
        }
        List<VsdxConnectionPoint> result = new ArrayList<>();
        // Local mode ignores flips, angle and `bg`, so `bg` may be null here.
        if (local) {
            int rowCount = connection.rows.size();
            for (int i = 0; i < rowCount; i++) {
                VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                if ((row != null) && !"1".equals(row.Del)) {
                    // Rows with Del "1" and null rows are left out, so list positions need not
                    // match row indexes.
                    VsdxConnectionPoint cp = new VsdxConnectionPoint(VsdxUtils.convertContactNumber(row.Type),
                            VsdxReader.inchToMM(row.X, this), VsdxReader.inchToMM(row.Y, this));
                    cp.isAutoGen = "1".equals(row.AutoGen);
                    result.add(cp);
                }
            }
        } else {
            // `bg` is dereferenced below in non-local mode, so it must not be null there.
            boolean polyline = bg instanceof Polyline;
            boolean flipX = isFlipX();
            boolean flipY = isFlipY();
            BaseGraphic.RealPoint shapePin = getPin();
            BaseGraphic.RealPoint shapeLocPin = getLocPin();
            // For non-polyline graphics, X is measured from the local pin and Y is inverted: y =
            // LocPinY - rowY. Example: LocPin (1, 0.5) and row (2, 0.5) give (1, 0) inches, so
            // (25.4, 0) mm before the centre shift.
            double deltaX = -shapeLocPin.getX();
            double deltaY = shapeLocPin.getY();
            double shiftX = 0;
            double shiftY = 0;
            if (polyline) {
                // For polylines the pin is added, giving page X and negated page Y, and the
                // graphic's origin is then subtracted.
                deltaX = shapePin.getX() - shapeLocPin.getX();
                deltaY = shapeLocPin.getY() - shapePin.getY();
                shiftX = -bg.getOrgX();
                shiftY = -bg.getOrgY();
            } else if (bg.getTransProps() != null) {
                shiftX -= bg.getTransProps().CenterX;
                shiftY -= bg.getTransProps().CenterY;
            }

            double angle = getAngleValue();
            // Angles within `BaseGraphic.FloatTolerance` of zero are ignored, and so is every
            // angle when `checkAngle` is false.
            boolean hasAngle = checkAngle && (Math.abs(angle) > BaseGraphic.FloatTolerance);
            double cos = 1;
            double sin = 0;

            if (hasAngle) {
                // The angle is used as radians, straight from the Angle cell.
                cos = Math.cos(angle);
                sin = Math.sin(angle);
            }

            if (hasAngle || flipX || flipY) {
                int rowCount = connection.rows.size();
                for (int i = 0; i < rowCount; i++) {
                    VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                    if ((row == null) || "1".equals(row.Del)) {
                        continue;
                    }

                    double pX = convertDouble(row.X);
                    double pY = convertDouble(row.Y);
                    // Flipping mirrors the offset from the local pin before rotating.
                    double dx = flipX ? (shapeLocPin.getX() - pX) : (pX - shapeLocPin.getX());
                    double dy = flipY ? (shapeLocPin.getY() - pY) : (pY - shapeLocPin.getY());
                    // Standard counter-clockwise rotation of the offset around the local pin.
                    double x = shapeLocPin.getX() + dx * cos - dy * sin;
                    double y = shapeLocPin.getY() + dx * sin + dy * cos;
                    // The same delta and Y inversion as the unrotated branch is then applied to
                    // the rotated point.
                    x = deltaX + x;
                    y = deltaY - y;

                    VsdxConnectionPoint cp = new VsdxConnectionPoint(VsdxUtils.convertContactNumber(row.Type),
                            SchemeUtils.inchToMM(x)+shiftX, SchemeUtils.inchToMM(y)+shiftY);
                    cp.isAutoGen = "1".equals(row.AutoGen);
                    result.add(cp);
                }
            } else {
                // Without rotation or flip, the offset reduces to the plain delta below.
                int rowCount = connection.rows.size();
                for (int i = 0; i < rowCount; i++) {
                    VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                    if ((row == null) || "1".equals(row.Del)) {
                        continue;
                    }

                    double x = deltaX + convertDouble(row.X);
                    double y = deltaY - convertDouble(row.Y);

                    VsdxConnectionPoint cp = new VsdxConnectionPoint(VsdxUtils.convertContactNumber(row.Type),
                            SchemeUtils.inchToMM(x)+shiftX, SchemeUtils.inchToMM(y)+shiftY);
                    cp.isAutoGen = "1".equals(row.AutoGen);
                    result.add(cp);
                }
            }
        }
        return result;
    }

    /**
     * -1 when the shape has no connection rows; otherwise the lookup is left to `VsdxConnection`.
     */
    public int getConnectionPointIndexByName(String name) {
        if ((connection != null) && (connection.rows != null) && !connection.rows.isEmpty()) {
            return connection.getRowIndexByName(name);
        }
        return -1;
    }

    /**
     * True when the shape has visible text and no geometry would draw a line or a closed fill.
     * Text made only of whitespace gives false.
     */
    public boolean onlyText() {
        String text = getText();
        // `getText` never returns null, so only the whitespace check decides here.
        if ((text == null) || text.replaceAll("\\s+", "").isEmpty()) {
            return false;
        }
        if (geometries != null) {
            boolean fillEmpty = checkEmptyFill();
            boolean lineEmpty = checkEmptyLine();

            for (VsdxGeometry g: geometries) {
                if (g.isNoShow()) {
                    continue;
                }
                boolean noFill = g.isNoFill();
                boolean noLine = g.isNoLine();
                if (noFill && noLine) {
                    continue;
                }
                // An open path with fill but no line does not count as drawing, since it fills
                // nothing by itself.
                if ((!fillEmpty && !noFill) && (g.getClosed() != 0)) {
                    return false;
                }
                // Any drawable line, on an open or a closed path, means the shape is more than
                // text.
                if (!lineEmpty && !noLine) {
                    return false;
                }
            }
        }
        return true;
    }

    //Property getters
    public double getAvesID() {
        return avesID;
    }

    /**
     * Raw ID as read; `getName` and the master lookups compare against it.
     */
    public String getID() {
        return ID;
    }

    public String getMaster() {
        return Master;
    }

    public String getMasterShape() {
        return MasterShape;
    }

    public String getDel() {
        return Del;
    }

    public String getType() {
        return Type;
    }

    public String getLineStyle() {
        return LineStyle;
    }

    public String getFillStyle() {
        return FillStyle;
    }

    public String getTextStyle() {
        return TextStyle;
    }

    public String getWidth() {
        return Width;
    }

    public String getHeight() {
        return Height;
    }

    public String getPinX() {
        return PinX;
    }

    public String getPinY() {
        return PinY;
    }

    public String getLocPinX() {
        return LocPinX;
    }

    public String getLocPinY() {
        return LocPinY;
    }

    public String getAngle() {
        return Angle;
    }

    public String getLayerMember() {
        return LayerMember;
    }

    public String getLineColor() {
        return LineColor;
    }

    public String getFillBkgnd() {
        return FillBkgnd;
    }

    public String getFillForegnd() {
        return FillForegnd;
    }

    public String getLineWeight() {
        return LineWeight;
    }

    public String getLinePattern() {
        return LinePattern;
    }

    public String getLineCap() {
        return LineCap;
    }

    public String getFillPattern() {
        return FillPattern;
    }

    public String getFillForegndTrans() {
        return FillForegndTrans;
    }

    public String getLineColorTrans() {
        return LineColorTrans;
    }

    public String getContrast() {
        return Contrast;
    }

    public String getBrightness() {
        return Brightness;
    }

    public String getGamma() {
        return Gamma;
    }

    public String getFPinX() {
        return FPinX;
    }

    public String getFPinY() {
        return FPinY;
    }

    public String getFlipX() {
        return FlipX;
    }

    public String getFlipY() {
        return FlipY;
    }

    public String getBeginX() {
        return BeginX;
    }

    public String getBeginY() {
        return BeginY;
    }

    public String getEndX() {
        return EndX;
    }

    public String getEndY() {
        return EndY;
    }

    /**
     * Returns the live list, so changes by callers affect later text extraction.
     */
    public List<VsdxTextInfo> getTextInfo() {
        return TextInfo;
    }

    public String getHideText() {
        return HideText;
    }

    public String getObjType() {
        return ObjType;
    }

    public boolean isHasControlSection() {
        return hasControlSection;
    }

    public List<VsdxField> getFields() {
        return Fields;
    }

    public VsdxCharacter getCharacter() {
        return Character;
    }

    public VsdxParagraph getParagraph() {
        return Paragraph;
    }

    public List<VsdxCharacter> getCharacters() {
        return Characters;
    }

    public List<VsdxParagraph> getParagraphs() {
        return Paragraphs;
    }

    public VsdxTabs getTabs() {
        return Tabs;
    }

    /**
     * Null until `getTextContent` has run, then the IX of the longest cp run.
     */
    public String getPreferredCharacterIX() {
        return PreferredCharacterIX;
    }

    public String getPreferredParagraphIX() {
        return PreferredParagraphIX;
    }

    public List<VsdxProperty> getProperties() {
        return Properties;
    }

    public List<VsdxAction> getActions() {
        return Actions;
    }

    public List<VsdxControlPoint> getControlPoints() {
        return ControlPoints;
    }

    public String getTxtPinX() {
        return TxtPinX;
    }

    public String getTxtPinY() {
        return TxtPinY;
    }

    public String getTxtWidth() {
        return TxtWidth;
    }

    public String getTxtHeight() {
        return TxtHeight;
    }

    public String getTxtLocPinX() {
        return TxtLocPinX;
    }

    public String getTxtLocPinY() {
        return TxtLocPinY;
    }

    public String getTxtAngle() {
        return TxtAngle;
    }

    public String getTextBkgnd() {
        return TextBkgnd;
    }

    public String getLeftMargin() {
        return LeftMargin;
    }

    public String getRightMargin() {
        return RightMargin;
    }

    public String getTopMargin() {
        return TopMargin;
    }

    public String getBottomMargin() {
        return BottomMargin;
    }

    public String getVerticalAlign() {
        return VerticalAlign;
    }

    public String getDefaultTabStop() {
        return DefaultTabStop;
    }

    public String getTextDirection() {
        return TextDirection;
    }

    public String getTextBkgndTrans() {
        return TextBkgndTrans;
    }

    public String getImgWidth() {
        return ImgWidth;
    }

    public String getImgHeight() {
        return ImgHeight;
    }

    public String getImgOffsetX() {
        return ImgOffsetX;
    }

    public String getImgOffsetY() {
        return ImgOffsetY;
    }

    public String getTransparency() {
        return Transparency;
    }

    public String getBeginArrow() {
        return BeginArrow;
    }

    public String getEndArrow() {
        return EndArrow;
    }

    public String getBeginArrowSize() {
        return BeginArrowSize;
    }

    public String getEndArrowSize() {
        return EndArrowSize;
    }

    public String getRounding() {
        return Rounding;
    }

    public String getFillGradientDir() {
        return FillGradientDir;
    }

    public String getFillGradientEnabled() {
        return FillGradientEnabled;
    }

    public String getFillGradientAngle() {
        return FillGradientAngle;
    }

    public String getDisplayMode() {
        return DisplayMode;
    }

    public String getQuickStyleLineColor() {
        return QuickStyleLineColor;
    }

    public String getQuickStyleFillColor() {
        return QuickStyleFillColor;
    }

    public String getQuickStyleShadowColor() {
        return QuickStyleShadowColor;
    }

    public String getQuickStyleFontColor() {
        return QuickStyleFontColor;
    }

    public String getQuickStyleLineMatrix() {
        return QuickStyleLineMatrix;
    }

    public String getQuickStyleFillMatrix() {
        return QuickStyleFillMatrix;
    }

    public String getQuickStyleEffectsMatrix() {
        return QuickStyleEffectsMatrix;
    }

    public String getQuickStyleFontMatrix() {
        return QuickStyleFontMatrix;
    }

    public String getQuickStyleType() {
        return QuickStyleType;
    }

    public String getQuickStyleVariation() {
        return QuickStyleVariation;
    }

    public String getThemeIndex() {
        return ThemeIndex;
    }

    public String getColorSchemeIndex() {
        return ColorSchemeIndex;
    }

    public String getEffectSchemeIndex() {
        return EffectSchemeIndex;
    }

    public String getConnectorSchemeIndex() {
        return ConnectorSchemeIndex;
    }

    public String getFontSchemeIndex() {
        return FontSchemeIndex;
    }

    public String getMsvStructureType() {
        return msvStructureType;
    }

    public String getMsvSDContainerMargin() {
        return msvSDContainerMargin;
    }

    public String getMsvSDContainerResize() {
        return msvSDContainerResize;
    }

    public String getMsvSDContainerLocked() {
        return msvSDContainerLocked;
    }

    public String getMsvShapeCategories() {
        return msvShapeCategories;
    }

    public String getMsvSDContainerRequiredCategories() {
        return msvSDContainerRequiredCategories;
    }

    public String getMsvSDContainerExcludedCategories() {
        return msvSDContainerExcludedCategories;
    }

    public String getMsvSDContainerHeadingEdge() {
        return msvSDContainerHeadingEdge;
    }

    public String getMsvSDListAlignment() {
        return msvSDListAlignment;
    }

    public String getMsvSDListDirection() {
        return msvSDListDirection;
    }

    public String getMsvSDListRequiredCategories() {
        return msvSDListRequiredCategories;
    }

    public String getMsvSDListExcludedCategories() {
        return msvSDListExcludedCategories;
    }

    public List<String[]> getRelationships() {
        return Relationships;
    }

    public Map<String, String> getUserVars() {
        return UserVars;
    }

    public String getShapeRouteStyle() {
        return ShapeRouteStyle;
    }

    public String getConFixedCode() {
        return ConFixedCode;
    }

    public String getConLineRouteExt() {
        return ConLineRouteExt;
    }

    public String getUniqueID() {
        return UniqueID;
    }

    /**
     * Live list, which may already include synthetic fill copies if the path getters have run.
     */
    public List<VsdxGeometry> getGeometries() {
        return geometries;
    }

    /**
     * Null when the shape has no sub-shapes; `getVsdxShapes` gives the inner list.
     */
    public VsdxShapes getShapes() {
        return shapes;
    }

    public String getShdwForegnd() {
        return ShdwForegnd;
    }

    public String getShdwForegndTrans() {
        return ShdwForegndTrans;
    }

    public String getShdwPattern() {
        return ShdwPattern;
    }

    public String getShapeShdwOffsetX() {
        return ShapeShdwOffsetX;
    }

    public String getShapeShdwOffsetY() {
        return ShapeShdwOffsetY;
    }

    public String getShapeShdwType() {
        return ShapeShdwType;
    }

    public String getShapeShdwObliqueAngle() {
        return ShapeShdwObliqueAngle;
    }

    public String getShapeShdwScaleFactor() {
        return ShapeShdwScaleFactor;
    }

    public String getShapeShdwBlur() {
        return ShapeShdwBlur;
    }

    public String getShapeShdwShow() {
        return ShapeShdwShow;
    }

    public String getReflectionTrans() {
        return ReflectionTrans;
    }

    public String getReflectionBlur() {
        return ReflectionBlur;
    }

    public String getReflectionSize() {
        return ReflectionSize;
    }

    public String getReflectionDist() {
        return ReflectionDist;
    }

    public String getGlowColor() {
        return GlowColor;
    }

    public String getGlowColorTrans() {
        return GlowColorTrans;
    }

    public String getGlowSize() {
        return GlowSize;
    }

    public String getSoftEdgesSize() {
        return SoftEdgesSize;
    }

    public VsdxConnection getConnection() {
        return connection;
    }

    public VsdxForeignData getForeignData() {
        return foreignData;
    }

    public VsdxGradientStops getFillGradient() {
        return fillGradient;
    }

    public List<VsdxChart> getCharts() {
        return charts;
    }

    public List<VsdxComment> getComments() {
        return comments;
    }

    public boolean isInvalidConverting() {
        return InvalidConverting;
    }

    /**
     * Live map; entries added here are honoured by `applyStyles` and copied by `applyProperties`.
     */
    public Map<String, Boolean> getIsProtected() {
        return isProtected;
    }

    public Vsdx getVsdx() {
        return vsdx;
    }

    public VsdxPage getPage() {
        return page;
    }

    public VsdxShape getParent() {
        return parent;
    }

    public VsdxMaster getVsdxMaster() {
        return vsdxMaster;
    }

    /**
     * True only after `applyMaster` with a non-null master.
     */
    public boolean isOnlyMaster() {
        return onlyMaster;
    }

    /**
     * True when this object was passed to another shape's `applyMaster`.
     */
    public boolean isMaster() {
        return isMaster;
    }

    public boolean isInheritsConnectorStyleSheet() {
        return inheritsConnectorStyleSheet;
    }

    //Property setters
    public void setAvesID(double value) {
        // Setters store the value only; they do not touch the path lists or the size and pin
        // caches, which may already have been built.
        this.avesID = value;
    }

    public void setLineColorTrans(String value) {
        this.LineColorTrans = value;
    }

    public void setLineColor(String value) {
        this.LineColor = value;
    }

    public void setFillBkgnd(String value) {
        this.FillBkgnd = value;
    }

    public void setFillForegnd(String value) {
        this.FillForegnd = value;
    }

    public void setLineWeight(String value) {
        this.LineWeight = value;
    }

    public void setLineCap(String value) {
        this.LineCap = value;
    }

    public void setBeginArrow(String value) {
        this.BeginArrow = value;
    }

    public void setBeginArrowSize(String value) {
        this.BeginArrowSize = value;
    }

    public void setEndArrow(String value) {
        this.EndArrow = value;
    }

    public void setEndArrowSize(String value) {
        this.EndArrowSize = value;
    }

    public void setLinePattern(String value) {
        this.LinePattern = value;
    }

    public void setRounding(String value) {
        this.Rounding = value;
    }

    public void setFillGradientEnabled(String value) {
        this.FillGradientEnabled = value;
    }

    /**
     * Changing the fill pattern or transparency after a path getter has run does not reclassify
     * the paths.
     */
    public void setFillPattern(String value) {
        this.FillPattern = value;
    }

    public void setFillForegndTrans(String value) {
        this.FillForegndTrans = value;
    }

    public void setFillGradientDir(String value) {
        this.FillGradientDir = value;
    }

    public void setFillGradientAngle(String value) {
        this.FillGradientAngle = value;
    }

    public void setShdwForegnd(String value) {
        this.ShdwForegnd = value;
    }

    public void setShdwForegndTrans(String value) {
        this.ShdwForegndTrans = value;
    }

    public void setShapeShdwBlur(String value) {
        this.ShapeShdwBlur = value;
    }

    public void setShdwPattern(String value) {
        this.ShdwPattern = value;
    }

    public void setShapeShdwShow(String value) {
        this.ShapeShdwShow = value;
    }

    public void setShapeShdwType(String value) {
        this.ShapeShdwType = value;
    }

    public void setShapeShdwObliqueAngle(String value) {
        this.ShapeShdwObliqueAngle = value;
    }

    public void setShapeShdwScaleFactor(String value) {
        this.ShapeShdwScaleFactor = value;
    }

    public void setShapeShdwOffsetX(String value) {
        this.ShapeShdwOffsetX = value;
    }

    public void setShapeShdwOffsetY(String value) {
        this.ShapeShdwOffsetY = value;
    }

    public void setReflectionTrans(String value) {
        this.ReflectionTrans = value;
    }

    public void setReflectionBlur(String value) {
        this.ReflectionBlur = value;
    }

    public void setReflectionSize(String value) {
        this.ReflectionSize = value;
    }

    public void setReflectionDist(String value) {
        this.ReflectionDist = value;
    }

    /**
     * Starts at 0 and is changed only by `setAvesID`.
     */
    double avesID = 0;

    /**
     * Used by `getName`, `findShapeById` and `findMasterShape`.
     */
    String ID;

    /**
     * `hasMaster` is true when either this or `MasterShape` is a non-empty string.
     */
    String Master;

    String MasterShape;

    String Del;

    String Name;

    String Type;

    /**
     * Holds a style ID; `applyStyles` walks it up the parent chain and leaves null at the end.
     */
    String LineStyle;

    String FillStyle;

    String TextStyle;

    /**
     * Numeric cells are kept as strings and parsed on use with `convertDouble`.
     */
    String Width;

    String Height;

    /**
     * Cached in inches and millimetres by `getPin` and `getPinMM` on first use.
     */
    String PinX;

    String PinY;

    /**
     * Centre for the flips and rotation in `getConnectionPoints`.
     */
    String LocPinX;

    String LocPinY;

    /**
     * Parsed by `getAngleValue` and used as radians.
     */
    String Angle;

    String LayerMember;

    String LineColor;

    String FillBkgnd;

    String FillForegnd;

    String LineWeight;

    String LinePattern;


    /*
      None
      Round
      Square
    */
    String LineCap;

    String FillPattern;

    String FillForegndTrans;

    String LineColorTrans;

    String Contrast;

    String Brightness;

    String Gamma;


    /**
     * Insert point
     */
    String FPinX;

    String FPinY;

    /**
     * Only the exact value "1" counts as flipped.
     */
    String FlipX;

    String FlipY;

    /**
     * Start point of 1D shapes
     */
    String BeginX;

    String BeginY;

    /**
     * End point of 1D shapes
     */
    String EndX;

    String EndY;

    /**
     * Plain text; `getText` turns null into "".
     */
    String Text;

    /**
     * Text block with element and attributes
     */
    final List<VsdxTextInfo> TextInfo = new ArrayList<VsdxTextInfo>();

    /**
     * Only the exact value "1" hides the text.
     */
    String HideText;

    /**
     * Value "2" makes `isLineRoute` true, and together with the connector flag, `isConnector`.
     */
    String ObjType;

    /**
     * Can be raised by `applyProperties` but is never cleared there.
     */
    boolean hasControlSection = false;

    final List<VsdxField> Fields = new ArrayList<>();

    /**
     * <Section N='Character'>
     */
    VsdxCharacter Character;

    /**
     * <Section N='Paragraph'>
     */
    VsdxParagraph Paragraph;

    /**
     * <Section N='Character'>
     */
    final List<VsdxCharacter> Characters = new ArrayList<VsdxCharacter>();

    /**
     * <Section N='Paragraph'>
     */
    final List<VsdxParagraph> Paragraphs = new ArrayList<VsdxParagraph>();

    /**
     * <Section N='Tabs'>
     */
    VsdxTabs Tabs;

    /**
     * Filled by `getTextContent` with the IX of the longest character run.
     */
    String PreferredCharacterIX;

    String PreferredParagraphIX;

    /**
     * Merged by name in `applyProperties`.
     */
    final List<VsdxProperty> Properties = new ArrayList<VsdxProperty>();

    /**
     * Action nodes
     */
    final List<VsdxAction> Actions = new ArrayList<VsdxAction>();


    final List<VsdxControlPoint> ControlPoints = new ArrayList<VsdxControlPoint>();

    String TxtPinX;

    String TxtPinY;

    String TxtWidth;

    String TxtHeight;

    String TxtLocPinX;

    String TxtLocPinY;

    String TxtAngle;

    String TextBkgnd;


    String LeftMargin;

    String RightMargin;

    String TopMargin;

    String BottomMargin;


    /*
      Top
      Middle
      Bottom
    */
    String VerticalAlign;

    String DefaultTabStop;


    /*
      inherit
      LeftToRight
      RightToLeft
      TopToBottom
      BottomToTop
      East asia topToBottom
      East asia rightToLeft
    */
    String TextDirection;

    String TextBkgndTrans;

    String ImgWidth;

    String ImgHeight;

    String ImgOffsetX;

    String ImgOffsetY;

    String Transparency;

    String BeginArrow;

    String EndArrow;

    String BeginArrowSize;

    String EndArrowSize;

    /**
     * Corner rounding (no rounding implies sharp corner)
     */
    String Rounding;

    /**
     * 0: gradient from upper left to lower right
     * 1: gradient from lower left to upper right
     * 2: gradient from center out
     * 3: gradient from corner to opposite corner
     * 4: gradient from top down
     * 5: gradient from left to right
     * 6: gradient from corner to opposite corner
     * 7: gradient from bottom up
     * 8: gradient from right to left
     * 9: gradient from center out to corners
     * 10: gradient from middle out to sides
     * 11: gradient from corner to adjacent corner
     */
    String FillGradientDir;


    String FillGradientEnabled;

    /**
     * Gradient fill angle
     */
    String FillGradientAngle;

    String DisplayMode;

    /**
     * Quick Style line color
     */
    String QuickStyleLineColor;

    String QuickStyleFillColor;

    String QuickStyleShadowColor;

    String QuickStyleFontColor;

    /**
     * Quick Style line matrix
     */
    String QuickStyleLineMatrix;

    String QuickStyleFillMatrix;

    String QuickStyleEffectsMatrix;

    String QuickStyleFontMatrix;

    String QuickStyleType;

    String QuickStyleVariation;

    /**
     * Properties of shapes in SDContainers
     */
    String msvStructureType;

    String msvSDContainerMargin;

    String msvSDContainerResize;

    String msvSDContainerLocked;

    String msvShapeCategories;

    String msvSDContainerRequiredCategories;

    String msvSDContainerExcludedCategories;

    String msvSDContainerHeadingEdge;

    String msvSDListAlignment;

    String msvSDListDirection;

    String msvSDListRequiredCategories;

    String msvSDListExcludedCategories;

    /**
     * Replaced wholesale from a master that has any relationships.
     */
    final List<String[]> Relationships = new ArrayList<>();

    /**
     * User defined cell values
     */
    final Map<String, String> UserVars = new HashMap<>();

    String ShapeRouteStyle;

    String ConFixedCode;

    String ConLineRouteExt;

    /**
     * `isMasterBase` and `getMasterBaseID` read the master's copy, not this one.
     */
    String BaseID;

    /**
     * Preferred over `BaseID` by `getMasterBaseID`.
     */
    String UniqueID;

    /**
     * Section N='Geometry'
     */
    final List<VsdxGeometry> geometries = new ArrayList<VsdxGeometry>();

    /**
     * Sub-shapes
     */
    VsdxShapes shapes;

    /**
     * Null until `initInfo` runs; a non-null value marks the classification as done.
     */
    IntegerList visiblePaths;

    IntegerList fillArr;

    IntegerList lineArr;

    /**
     * Created only when at least one path is hidden.
     */
    IntegerList hiddenPaths;

    /**
     * Size and pin caches, filled on first read and never cleared.
     */
    BaseGraphic.RealPoint shapeSize;

    BaseGraphic.RealPoint locPin;

    BaseGraphic.RealPoint pin;

    BaseGraphic.RealPoint shapeSizeMM;

    BaseGraphic.RealPoint locPinMM;

    BaseGraphic.RealPoint pinMM;

    String ShdwForegnd;

    String ShdwForegndTrans;

    String ShdwPattern;

    String ShapeShdwOffsetX;

    String ShapeShdwOffsetY;

    String ShapeShdwType;

    String ShapeShdwObliqueAngle;

    String ShapeShdwScaleFactor;

    String ShapeShdwBlur;

    String ShapeShdwShow;

    String ReflectionTrans;

    String ReflectionBlur;

    String ReflectionSize;

    String ReflectionDist;

    String GlowColor;

    String GlowColorTrans;

    String GlowSize;

    String SoftEdgesSize;

    /**
     * Rows feed `getConnectionPoints` and `getConnectionPointIndexByName`.
     */
    VsdxConnection connection;

    VsdxForeignData foreignData;

    /**
     * May be created and filled from a fill style's gradient values by `applyStyles`.
     */
    VsdxGradientStops fillGradient;

    final List<VsdxChart> charts = new ArrayList<>();

    final List<VsdxComment> comments = new ArrayList<>();

    boolean InvalidConverting = false;

    /**
     * True marks an attribute that `applyStyles` must not overwrite.
     */
    final Map<String, Boolean> isProtected = new HashMap<>();

    /**
     * Shared drawing object, giving colour parsing and the style table.
     */
    final Vsdx vsdx;

    /**
     * May be null, in which case the measure units are "".
     */
    final VsdxPage page;

    /**
     * Null for top-level shapes, which ends the `findMasterShape` search.
     */
    final VsdxShape parent;

    /**
     * Searched by the children of this shape in `findMasterShape`, not by this shape itself.
     */
    VsdxMaster vsdxMaster;

    /**
     * Set only by `applyMaster`; read by the scale and master ID helpers.
     */
    VsdxShape masterShape;

    /**
     * Returned by `isPrimitiveInsert`.
     */
    boolean onlyMaster = false;

    /**
     * Set on a master when some shape applies it.
     */
    boolean isMaster = false;

    /**
     * Raised by a master or by a line style named "Connector", and never cleared.
     */
    boolean inheritsConnectorStyleSheet = false;

    /**
     * Theme scheme indexes, filled from a master or, while still empty, from the fill style.
     */
    String ThemeIndex;
    String ColorSchemeIndex;
    String EffectSchemeIndex;
    String ConnectorSchemeIndex;
    String FontSchemeIndex;
}
