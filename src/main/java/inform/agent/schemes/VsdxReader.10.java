package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxParagraph;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxTabs;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Converts shapes of a VSDX document into scheme graphics, keeping per-page state (layers, scale,
 * shape id maps) that convertText reads and fills.
 */
public class VsdxReader {

    /**
     * When true, all lengths are scaled by koefScale instead of currentPageScale.
     */
    private boolean isEmbeddingsVsdx = false;
    private boolean currentLayerColor;
    private double currentPageScale;
    private double koefScale = 1.0;
    private double currentLayerID;
    private Map<Double, PhxLayer> layers;
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<String, BaseGraphic> containerObjects;
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();
    private SchemeEngine engine;
    private int orderIndex = 0;

    /**
     * Working state for one convertText call, shared with the lambdas declared inside it.
     */
    private static class ConvertTextLocal {
        String Text, FontName;
        Paragraph Par;
        AttributeDef Att;
        int VertAlign, HorzAlign;
        Color FontColor;
        boolean IsRoot, IsSingle, Empty;
        double FontSize, FontHeight, FontScale;
        byte FontStyle, fStyle;
        double PinX, PinY, LocPinX, LocPinY, TextX, TextY, TextPinX, TextPinY, TextLocX, TextLocY, TextWidth, TextHeight;
        double Angle;
        boolean IsTextTransformRow, CalcTextPos;
        BaseGraphic.RealPoint ParentCenter, Size, CenterShift, Center;
        SchemeObject SchemeObject;
    }

    // Converts the text of a Visio shape into a paragraph or attribute and positions it relative to the shape.
    private void convertText(VsdxShape vsdxShape, String text, GraphicBlock parent, boolean local, boolean singleText,
                             boolean asPar, boolean canInscribe, boolean fakeBlock, BaseGraphic.RealPoint parentSize,
                             BaseGraphic.RealPoint blockShift, BaseGraphic gr_trArg) {

        // A shape already marked as failed is never converted again; the finally block below
        // relies on the same flag to undo a partial result.
        if (vsdxShape.isInvalidConverting()) return;

        final double TEXT_INSCRIBE_TOL = 0.25;

        // Only a local call may go on with empty text; it is then replaced by a single space so a
        // blank paragraph can still be built.
        if (!local && (text == null || text.isEmpty())) return;

        ConvertTextLocal info = new ConvertTextLocal();

        info.Text = (text == null || text.isEmpty()) ? " " : text;
        List<String> strings = SchemeUtils.getStrings(info.Text);
        assert strings != null;
        // A single-line text is normalized to the one string returned by getStrings.
        if (strings.size() == 1) info.Text = strings.get(0);

        // Multi-line text never counts as empty, even when every line is blank.
        info.Empty = (strings.size() > 1) ? false : info.Text.trim().isEmpty();

        if (vsdxShape.isHideText() && asPar) return;
        // An attribute inside a Container gets no empty text, but a paragraph there still does.
        if (parent instanceof Container && !asPar && (text == null || text.isEmpty())) return;

        VsdxCharacter partCharacter = null;
        VsdxParagraph partParagraph = null;

        List<VsdxShape.VsdxTextPart> textParts = vsdxShape.getTextParts();
        // With exactly one text part, that part's character and paragraph rows override the
        // shape's preferred rows.
        if (textParts != null && textParts.size() == 1) {
            VsdxShape.VsdxTextPart part = textParts.get(0);
            partCharacter = vsdxShape.getCharacter(part.cp);
            partParagraph = vsdxShape.getParagraph(part.pp);
        }

        VsdxCharacter shapeCharacter = partCharacter != null ? partCharacter :
                vsdxShape.getCharacter(vsdxShape.getPreferredCharacterIX());
        VsdxParagraph shapeParagraph = partParagraph != null ? partParagraph :
                vsdxShape.getParagraph(vsdxShape.getPreferredParagraphIX());

        info.IsTextTransformRow = vsdxShape.hasTextTransform();
        info.Text = shapeCharacter.applyCase(info.Text);

        info.Size = vsdxShape.getShapeSizeMM();
        // With a text transform row, the text box has its own size in the VSDX text fields;
        // otherwise it fills the whole shape.
        BaseGraphic.RealPoint lTextSize = info.IsTextTransformRow ?
                new BaseGraphic.RealPoint(inchToMM(vsdxShape.getTxtWidth(), vsdxShape), inchToMM(vsdxShape.getTxtHeight(), vsdxShape)) :
                info.Size;
        info.TextWidth = lTextSize.X;
        info.TextHeight = lTextSize.Y;

        if (info.IsTextTransformRow) {

            info.TextPinX = VsdxUtils.convertDouble(vsdxShape.getTxtPinX(), vsdxShape);
            info.TextPinY = VsdxUtils.convertDouble(vsdxShape.getTxtPinY(), vsdxShape);
            info.TextLocX = VsdxUtils.convertDouble(vsdxShape.getTxtLocPinX(), vsdxShape);
            info.TextLocY = VsdxUtils.convertDouble(vsdxShape.getTxtLocPinY(), vsdxShape);

            // Text centre relative to the shape: offset of the text pin from its local pin, plus
            // half the text box. Example: pin 1.0 in, loc pin 0.5 in, width 20 mm gives 12.7 + 10
            // = 22.7 mm.
            info.TextX = (SchemeUtils.inchToMM(info.TextPinX - info.TextLocX) + 0.5 * info.TextWidth);
            info.TextY = (SchemeUtils.inchToMM(info.TextPinY - info.TextLocY) + 0.5 * info.TextHeight);

        } else {
            info.TextX = 0.5 * info.Size.X;
            info.TextY = 0.5 * info.Size.Y;
        }

        // Tells whether the text box roughly matches the reference size and sits near its centre,
        // so the text can be inscribed rather than placed by coordinates. With the argument true,
        // the width must match exactly and the height is not checked.
        Predicate<Boolean> checkTextInscribe = (Boolean wrongTextSize) -> {

            BaseGraphic.RealPoint s = info.IsSingle ? parentSize : info.Size;

            if (Boolean.TRUE.equals(wrongTextSize)) { if (info.TextWidth != s.X) return false;

            } else if (Math.abs(info.TextWidth - s.X) > TEXT_INSCRIBE_TOL * s.X ||
                       Math.abs(info.TextHeight - s.Y) > TEXT_INSCRIBE_TOL * s.Y) return false;

            // The centre tolerance is half the size tolerance. Example: s.X = 40 mm allows a 10 mm
            // size difference but only a 5 mm centre offset.
            boolean result = Math.abs(info.TextX - 0.5 * s.X) > 0.5  * TEXT_INSCRIBE_TOL * s.X ||
                             Math.abs(info.TextY - 0.5 * s.Y) > 0.5  * TEXT_INSCRIBE_TOL * s.Y;
            return !result;
        };

        Color shapeTextBkgnd = null;
        // Null, empty and "0" all mean there is no text background.
        if (vsdxShape.getTextBkgnd() == null || vsdxShape.getTextBkgnd().isEmpty() || "0".equals(vsdxShape.getTextBkgnd())) {
        } else if (vsdxShape.getTextBkgnd().startsWith("#")) {
            shapeTextBkgnd = Color.decode(vsdxShape.getTextBkgnd());
        } else {
            // A numeric value is a one-based colour index; the maps are keyed from zero, so "3" is
            // looked up as "2". Document colours are tried before system colours.
            String colorKey = Integer.toString(Integer.parseInt(vsdxShape.getTextBkgnd()) - 1);
            if (vsdxShape.getVsdx().documentColors != null && vsdxShape.getVsdx().documentColors.containsKey(colorKey))
                shapeTextBkgnd = Color.decode(vsdxShape.getVsdx().documentColors.get(colorKey));
            else if (Vsdx.VSDX_SYS_COLORS.containsKey(colorKey))
                shapeTextBkgnd = Color.decode(Vsdx.VSDX_SYS_COLORS.get(colorKey));
        }

        if (shapeTextBkgnd != null) {
            double transparency = VsdxUtils.convertDouble(vsdxShape.getTextBkgndTrans(), vsdxShape);
            // A background that is 100% transparent, within 0.1, is dropped, as if none were set.
            if (SchemeUtils.isEqualOrMore(transparency, 100.0, 0.1)) shapeTextBkgnd = null;
        }

        Color fontBgColor = shapeTextBkgnd == null ? null : shapeTextBkgnd;

        // Copies tab stop and margins to info.Par scaled like all other lengths; it must run after
        // info.Par has been created.
        Consumer<Void> setTextBlockProps = (Void) -> {

            VsdxTabs.VsdxTab tab = vsdxShape.findTabByIndex("0");
            double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;

            // Tab 0 takes precedence over the default tab stop.
            if (tab != null)
                info.Par.TabStopPosition = currentScale1 * inchToMM(tab.Position, vsdxShape);
            else if (!SchemeUtils.isEmpty(vsdxShape.getDefaultTabStop()))
                info.Par.TabStopPosition = currentScale1 * inchToMM(vsdxShape.getDefaultTabStop(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getLeftMargin())) info.Par.LeftMargin = currentScale1 *
                    inchToMM(vsdxShape.getLeftMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getTopMargin())) info.Par.TopMargin = currentScale1 *
                    inchToMM(vsdxShape.getTopMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getRightMargin())) info.Par.RightMargin = currentScale1 *
                    inchToMM(vsdxShape.getRightMargin(), vsdxShape);

            if (!SchemeUtils.isEmpty(vsdxShape.getBottomMargin())) info.Par.BottomMargin = currentScale1 *
                    inchToMM(vsdxShape.getBottomMargin(), vsdxShape);
        };

        Consumer<Boolean> setLines = (Boolean forInscribe) -> {

            // Plain text goes through setText; multi-line text or any attribute uses the
            // multi-line setter.
            if (info.Empty || (info.Att == null && strings.size() <= 1)) {
                info.Par.setText(info.Text);
                if (!forInscribe) info.Par.genDistRadius(true);
            } else {
                Paragraph.setMLineText(info.Par,strings,false,0.0,false,true);
                info.Par.freshSides();
            }

            setTextBlockProps.accept(null);
        };

        // Builds per-run lines from the VSDX text parts. Returns false to let setLines take over,
        // which happens when there are no parts, or when a single unscripted part without
        // background has only zero indents and spacing.
        BooleanSupplier setVsdxLines = () -> {

            List<VsdxShape.VsdxTextPart> parts = vsdxShape.getTextParts();
            if (parts == null || parts.isEmpty()) return false;

            // A single part needs per-run lines only when it has a background, super/subscript, or
            // non-zero indents or spacing.
            if (parts.size() < 2 && fontBgColor == null) {

                VsdxShape.VsdxTextPart part = parts.get(0);
                assert part != null;

                VsdxCharacter curCharacter = null;
                if (part.cp != null && !part.cp.isEmpty()) curCharacter = vsdxShape.getCharacter(part.cp);
                if (curCharacter == null) curCharacter = shapeCharacter;
                assert curCharacter != null;

                if (!"1".equals(curCharacter.getPos()) && !"2".equals(curCharacter.getPos())) {

                    VsdxParagraph curParagraph = null;
                    if (part.pp != null && !part.pp.isEmpty()) curParagraph = vsdxShape.getParagraph(part.pp);
                    if (curParagraph == null) curParagraph = shapeParagraph;

                    if (curParagraph != null &&
                            !(SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndFirst(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndLeft(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getIndRight(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getSpBefore(), vsdxShape), 0) &&
                              SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.getSpAfter(), vsdxShape), 0))) {
                    } else return false;

                }
            }

            if (info.Par.Lines == null) info.Par.Lines = new Paragraph.Lines();
            info.Par.Lines.clear();

            RectTextLine curLine = null;
            VsdxCharacter curCharacter = null;
            VsdxParagraph curParagraph = null;
            double curLineSpacing = 0.0;
            double curFontHeight = 0.0;
            String curPP = null;

            for (VsdxShape.VsdxTextPart part : parts) {

                if (part.cp != null && !part.cp.isEmpty()) curCharacter = vsdxShape.getCharacter(part.cp);

                boolean newParagraph = false;
                if (part.pp != null && !part.pp.isEmpty()) {
                    curParagraph = vsdxShape.getParagraph(part.pp);
                    // A new paragraph starts only when the paragraph index changes; repeating the
                    // same index continues the current line.
                    newParagraph = !part.pp.equals(curPP);
                    curPP = part.pp;
                }

                if (part.newLine || newParagraph || curLine == null) {

                    curLine = new RectTextLine();
                    curLine.Text = "";
                    info.Par.Lines.add(curLine);

                    if (curParagraph == null) curParagraph = shapeParagraph;
                    assert curParagraph != null;

                    curLine.paragraphLine = new RectTextLine.ParagraphLine();
                    double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                    curLine.paragraphLine.firstIndent = currentScale1 * inchToMM(curParagraph.getIndFirst(), vsdxShape);
                    curLine.paragraphLine.leftIndent = currentScale1 * inchToMM(curParagraph.getIndLeft(), vsdxShape);
                    curLine.paragraphLine.rightIndent = currentScale1 * inchToMM(curParagraph.getIndRight(), vsdxShape);
                    curLine.paragraphLine.spaceBefore = currentScale1 * inchToMM(curParagraph.getSpBefore(), vsdxShape);
                    curLine.paragraphLine.spaceAfter = currentScale1 * inchToMM(curParagraph.getSpAfter(), vsdxShape);
                    curLineSpacing = VsdxUtils.convertDouble(curParagraph.getSpLine(), vsdxShape);
                    // Negative VSDX line spacing is kept as is; positive spacing is turned into a
                    // negative ratio of the font height further down.
                    if (curLineSpacing < 0.0) curLine.paragraphLine.lineSpacing = curLineSpacing;

                    // Maps VSDX horizontal alignment to the target codes: 0 stays 0, 2 becomes 1,
                    // 3 stays 3, any other value becomes 2.
                    switch (SchemeUtils.convertInt(curParagraph.getHorzAlign())) {
                        case 0: curLine.paragraphLine.align = 0; break;
                        case 2: curLine.paragraphLine.align = 1; break;
                        case 3: curLine.paragraphLine.align = 3; break;
                        default: curLine.paragraphLine.align = 2;
                    }
                }

                assert curLine != null;
                RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();

                if (curCharacter == null) curCharacter = shapeCharacter;
                assert curCharacter != null;

                partLine.fontName = curCharacter.getFont();

                curFontHeight = VsdxUtils.convertDouble(curCharacter.getSize(), vsdxShape);
                double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                partLine.fontHeight = SchemeUtils.roundWithTol(currentScale1 * SchemeUtils.inchToMM(curFontHeight), 0.1, false);
                byte lFontStyle = (byte) VsdxUtils.convertDouble(curCharacter.getStyle(), vsdxShape);
                partLine.fontStyle = 0;
                // Only bits 1, 2 and 4 of the style are carried over. Double underline also sets 4
                // and any strike-through sets 8.
                if ((lFontStyle & 1) == 1) partLine.fontStyle |= 1;
                if ((lFontStyle & 2) == 2) partLine.fontStyle |= 2;
                if ((lFontStyle & 4) == 4) partLine.fontStyle |= 4;
                if ("1".equals(curCharacter.getDoubleULine())) partLine.fontStyle |= 4;
                if ("1".equals(curCharacter.getStrikethru()) ||
                    "1".equals(curCharacter.getDoubleStrikethrough())) partLine.fontStyle |= 8;

                // Position 1 maps to ssScript 2 and position 2 to ssScript 1.
                if ("1".equals(curCharacter.getPos())) partLine.ssScript = 2;
                else if ("2".equals(curCharacter.getPos())) partLine.ssScript = 1;

                partLine.fontColor = vsdxShape.parseColor(curCharacter.getColor());
                if (partLine.fontColor == null) {
                    // Without its own colour, a run takes the current layer colour, or null if the
                    // layer is unknown.
                    PhxLayer curLayer = layers.get(currentLayerID);
                    partLine.fontColor = curLayer == null ? null : curLayer.bColor;
                }

                setTextBlockProps.accept(null);

                curLine.Text = curLine.Text + curCharacter.applyCase(part.text);

                partLine.fontBgColor = fontBgColor;

                RectTextLine.PartTextLine lastPart = curLine.Parts.isEmpty() ? null :
                        curLine.Parts.get(curLine.Parts.size() - 1);

                // Adjacent runs with the same font are merged, except tabs, which always stay
                // separate parts.
                if (lastPart != null && partLine.sameFont(lastPart) &&
                        !"\t".equals(lastPart.text) && !"\t".equals(part.text)) {
                    lastPart.text = lastPart.text + curCharacter.applyCase(part.text);
                } else {
                    partLine.text = curCharacter.applyCase(part.text);
                    curLine.Parts.add(partLine);

                    if (curLineSpacing > 0.0 && curFontHeight > 0.0) {
                        // Example: spacing 0.2 in with font height 0.1 in gives -2.0. The
                        // smallest, most negative value seen on a line wins.
                        double curValue = -curLineSpacing / curFontHeight;
                        if (curValue < curLine.paragraphLine.lineSpacing) curLine.paragraphLine.lineSpacing = curValue;
                    }
                }
            }

            info.Par.Lines.applyFontToLines();
            return true;
        };

        info.FontName = shapeCharacter.getFont();
        info.FontSize = VsdxUtils.convertDouble(shapeCharacter.getSize(), vsdxShape);
        info.FontStyle = (byte)VsdxUtils.convertDouble(shapeCharacter.getStyle(), vsdxShape);
        info.fStyle = 0;
        if ((info.FontStyle & 1) == 1) info.fStyle |= 1;
        if ((info.FontStyle & 2) == 2) info.fStyle |= 2;
        if ((info.FontStyle & 4) == 4) info.fStyle |= 4;
        if ("1".equals(shapeCharacter.getStrikethru())) info.fStyle |= 8;

        info.FontScale = VsdxUtils.convertDouble(shapeCharacter.getFontScale(), vsdxShape);
        // With layer colouring on, the font colour is left null so that the layer colour applies.
        if (currentLayerColor) info.FontColor = null;
        else info.FontColor = vsdxShape.parseColor(shapeCharacter.getColor());

        assert shapeParagraph != null;
        info.HorzAlign = SchemeUtils.convertInt(shapeParagraph.getHorzAlign());
        info.VertAlign = SchemeUtils.convertInt(vsdxShape.getVerticalAlign());
        info.IsSingle = singleText && !local;
        // IsRoot and Att are still at their defaults here, so CalcTextPos is true unless
        // canInscribe is set.
        info.CalcTextPos = info.IsRoot || info.Att == null || !canInscribe;

        if (info.IsTextTransformRow) {

            // Each check runs only while the previous ones still allow inscribing: a control
            // section, a box that does not match the shape, or a parent centre offset forces
            // computed placement.
            if (!info.CalcTextPos) info.CalcTextPos = vsdxShape.isHasControlSection();
            if (!info.CalcTextPos) info.CalcTextPos =  ! checkTextInscribe.test(asPar);
            if (!info.CalcTextPos) info.CalcTextPos = parent != null  &&  parent.TransProps != null  &&
                    (!SchemeUtils.isEqual(parent.TransProps.CenterX, 0.0) ||
                     !SchemeUtils.isEqual(parent.TransProps.CenterY, 0.0));
        }

        boolean asTextShape = gr_trArg != null;

        // A single text without its own transform row is placed as a plain paragraph instead of
        // embedded text when its position has to be computed, when it is not an attribute, or when
        // the shape is a callout.
        if (asTextShape && (info.CalcTextPos || info.Att == null || "Callout".equals(vsdxShape.getMsvStructureType())) &&
            info.IsSingle && !info.IsTextTransformRow) asTextShape = false;

        if (!asPar) {
            info.Att = asTextShape ? new EmbeddedText() : new AttributeDef();
            // getNextAttIdx is called before the paragraph joins the parent.
            info.Att.setCaption("Атрибут " + getNextAttIdx(parent));
            info.Par = info.Att;
        } else {
            info.Par = asTextShape ? new EmbeddedText() : new Paragraph();
            info.Att = null;
        }

        info.Par.AutoSize = false;
        info.Par.setEngine(engine);
        info.Par.ID = Core.generateId();
        // The first paragraph created for a shape gives the shape its AvesID.
        if (vsdxShape.getAvesID() == 0.0) vsdxShape.setAvesID(info.Par.ID);
        convertEffects(vsdxShape, info.Par);

        pageShapes.put(info.Par.ID, info.Par);

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        info.FontHeight = SchemeUtils.roundWithTol( currentScale * SchemeUtils.inchToMM(info.FontSize), 0.1, false);
        if (info.FontHeight > 0.0) info.Par.lfHeight = info.FontHeight;
        // Font scale is used only within 0.01 to 6.0; values outside that range are ignored.
        if (info.FontScale >= 0.01 && info.FontScale <= 6.0) info.Par.WidthScale = info.FontScale;

        double spLine = VsdxUtils.convertDouble(shapeParagraph.getSpLine(), vsdxShape);
        if (spLine < 0.0) info.Par.LineSpacing = spLine;
        else if (spLine > 0.0 && info.FontSize > 0.0) info.Par.LineSpacing = -spLine / info.FontSize;

        info.Par.Lines = new Paragraph.Lines();
        info.Par.Lines.Engine = engine;
        if (info.FontName != null) info.Par.Lines.FontName = info.FontName;
        info.Par.Lines.FontSize = SchemeUtils.inchToPT(info.FontSize);
        info.Par.Lines.FontStyle = info.fStyle;
        info.Par.Lines.FontColor = info.FontColor;

        VsdxCharacter c0 = vsdxShape.getCharacter("0");
        if (c0 == null) c0 = vsdxShape.getCharacter();
        if (c0 != null) {
            double transparency = VsdxUtils.convertDouble(c0.getColorTrans(), vsdxShape);
            // Transparency is taken as a 0 to 1 fraction and mapped to 0 to 255. Example: 0.5
            // gives 127.
            if (transparency > 0.0) info.Par.TransparentText = (int) (transparency * 255);
        }

        switch (info.HorzAlign) {
            case 0: info.Par.Align = 0; break;
            case 2: info.Par.Align = 1; break;
            case 3: info.Par.Align = 3; break;
            default: info.Par.Align = 2;
        }

        switch (info.VertAlign) {
            case 0:  info.Par.VertAlign = 0; break;
            case 2:  info.Par.VertAlign = 1; break;
            default: info.Par.VertAlign = 2;
        }

        if (info.Att != null) info.Att.setInvisible(vsdxShape.isHideText());
        info.Par.LayerID = currentLayerID;
        // IsRoot is set only here, after CalcTextPos has already read it.
        info.IsRoot = (parent == null);
        if (info.IsRoot && !asTextShape) {
            // A root paragraph gets object type 223 and a root attribute 225.
            int bgType = info.Att == null ? 223 : 225;
            info.SchemeObject = new SchemeObject(info.Par.ID, bgType);
            info.SchemeObject.setOrder(orderIndex++);

        } else if (asTextShape) {
            assert gr_trArg != null;
            assert info.Par instanceof EmbeddedText;
            gr_trArg.EmbeddedText = (EmbeddedText) info.Par;
        } else {
            assert parent != null;
            if (parent.Objects == null) parent.Objects = new ArrayList<>();
            parent.Objects.add(info.Par);
        }

        boolean hasRelationships = !vsdxShape.getRelationships().isEmpty();
        // A paragraph of a shape with relationships is registered as a container once per shape
        // id; a later paragraph does not replace it.
        if (info.Att == null && hasRelationships && !containerObjects.containsKey(vsdxShape.getID())) {
            containerObjects.put(vsdxShape.getID(), info.Par);
            containerObjectsByName.put(vsdxShape.getName(), info.Par);
        }

        try {
            boolean hasTransform = false;

            // An inscribed attribute takes the size of the text box and needs no origin; a
            // non-zero text angle turns inscribing off again.
            if (!info.CalcTextPos && info.Att != null && !"Callout".equals(vsdxShape.getMsvStructureType())) {

                info.Att.Inscribe = true;
                if (!setVsdxLines.getAsBoolean()) setLines.accept(false);

                info.Par.SideX = info.TextWidth;
                info.Par.SideY = info.TextHeight;

                double angle = VsdxUtils.convertDouble(vsdxShape.getTxtAngle(), vsdxShape);
                if (!SchemeUtils.isEqual(angle, 0.0)) {
                    boolean flipX = vsdxShape.isFlipX();
                    boolean flipY = vsdxShape.isFlipY();

                    int signAngle = 1;
                    // A single flip mirrors the rotation, so the angle changes sign.
                    if (flipX ^ flipY) signAngle = -1;

                    if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();
                    info.Par.TransProps.Angle = SchemeUtils.convertAngle(signAngle * angle);
                    info.Att.Inscribe = false;
                }

            } else {

                if (!setVsdxLines.getAsBoolean()) setLines.accept(false);

                info.Par.SideX = info.TextWidth;
                info.Par.SideY = info.TextHeight;
                info.CenterShift = new BaseGraphic.RealPoint();

                if (info.IsSingle && !info.IsTextTransformRow) {
                    transformBG(vsdxShape, info.Par, info.Size, parentSize, info.CenterShift);

                } else {

                    BaseGraphic.RealPoint pin = vsdxShape.getPin();
                    BaseGraphic.RealPoint locPin = vsdxShape.getLocPin();
                    BaseGraphic.RealPoint size = vsdxShape.getShapeSize();
                    double shapeAngle = VsdxUtils.convertDouble(vsdxShape.getAngle(), vsdxShape);
                    boolean flipX = vsdxShape.isFlipX();
                    boolean flipY = vsdxShape.isFlipY();

                    BaseGraphic.RealPoint txtPin = vsdxShape.getTxtPin();
                    BaseGraphic.RealPoint txtLocPin = vsdxShape.getTxtLocPin();
                    BaseGraphic.RealPoint txtSize = vsdxShape.getTxtSize();
                    double angle = VsdxUtils.convertDouble(vsdxShape.getTxtAngle(), vsdxShape);

                    boolean asParOrSingle = asPar || info.IsSingle;
                    boolean hasShapeAngle = !SchemeUtils.isEqual(shapeAngle, 0.0);
                    boolean hasTxtAngle = !SchemeUtils.isEqual(angle, 0.0);

                    // The text box needs its own transform only when it differs from the shape and
                    // some rotation exists.
                    hasTransform = info.IsTextTransformRow && (
                            !SchemeUtils.isEqual(pin, txtPin) || !SchemeUtils.isEqual(locPin, txtLocPin) ||
                            !SchemeUtils.isEqual(size, txtSize));
                    hasTransform = hasTransform && (hasShapeAngle || hasTxtAngle);
                    boolean hasParentAngle = parent != null  &&  parent.TransProps != null &&
                            !SchemeUtils.isEqual(parent.TransProps.Angle, 0.0);
                    boolean attrAndHasGeometry = !asPar && vsdxShape.getVisiblePaths().size() > 0 &&
                            info.IsTextTransformRow;

                    if (hasTransform) {
                        BaseGraphic.RealPoint txtP = new BaseGraphic.RealPoint(txtSize.X / 2, txtSize.Y / 2);
                        txtP.X += SchemeUtils.mmToInch(info.CenterShift.X);
                        txtP.Y -= SchemeUtils.mmToInch(info.CenterShift.Y);
                        BaseGraphic.RealPoint txtP1 = transformPoint(txtPin, txtLocPin, angle, false, false, txtP);

                        if (asParOrSingle) {
                            // Y is inverted before the shape transform is applied to go from the
                            // text frame to the shape frame.
                            txtP1.Y = - txtP1.Y;
                            txtP1 = transformPoint(pin, locPin, shapeAngle, flipX, flipY, txtP1);

                        } else {
                            if (attrAndHasGeometry && parent != null) {
                                BaseGraphic.RealRect rect = vsdxShape.calcGeometriesRect();

                                if (rect != null) {
                                    parent.minMaxPt(true, true);

                                    double parentW = SchemeUtils.mmToInch(parent.MaxPtX - parent.MinPtX);
                                    double shiftX = (size.X - parentW) / 2 - rect.Left;
                                    txtP1.X += shiftX;

                                    double rectCY = (rect.Top + rect.Bottom) / 2;
                                    double shiftY = Math.abs(rectCY);
                                    if (rectCY < 0.0) {
                                        shiftY -= size.Y / 2;
                                        txtP1.Y += shiftY < 0.0 ? - Math.abs(shiftY) : Math.abs(shiftY);
                                    } else {
                                        shiftY += size.Y / 2;
                                        txtP1.Y -= Math.abs(shiftY);
                                    }
                                }
                            }
                            txtP1.X -=  size.X / 2;
                            // A zero height shape gets no vertical centring.
                            if (!SchemeUtils.isEqual(size.Y, 0.0)) txtP1.Y += size.Y / 2;
                        }

                        info.Par.OrgX = SchemeUtils.inchToMM(txtP1.X);
                        info.Par.OrgY = SchemeUtils.inchToMM(txtP1.Y);

                        if (parentSize != null) {
                            info.Par.OrgX += -0.5 * parentSize.X;
                            info.Par.OrgY += 0.5 * parentSize.Y;
                        }

                        if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();
                        info.Par.TransProps.CenterX = 0.0;
                        info.Par.TransProps.CenterY = 0.0;

                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;

                          if (!asParOrSingle && hasParentAngle) {
                              info.Par.TransProps.Angle = SchemeUtils.convertAngle(signAngle * angle);
                          } else {
                              info.Par.TransProps.Angle = SchemeUtils.convertAngle(angle * signAngle + shapeAngle);
                          }

                    } else {
                        info.LocPinX = inchToMM(vsdxShape.getLocPinX(), vsdxShape);
                        info.LocPinY = inchToMM(vsdxShape.getLocPinY(), vsdxShape);
                        info.PinX = 0.0;
                        info.PinY = 0.0;
                        info.ParentCenter = new BaseGraphic.RealPoint();
                        if (!local) {
                            info.PinX = inchToMM(vsdxShape.getPinX(), vsdxShape);
                            info.PinY = inchToMM(vsdxShape.getPinY(), vsdxShape);
                        }

                        if (!info.IsRoot) {
                            assert parent != null;
                            info.ParentCenter = parent.TransProps == null ? new BaseGraphic.RealPoint() :
                                    new BaseGraphic.RealPoint(parent.TransProps.CenterX, parent.TransProps.CenterY);
                        }

                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;
                        info.Angle = !asParOrSingle && hasParentAngle ? SchemeUtils.convertAngle(signAngle * angle) :
                                SchemeUtils.convertAngle(angle * signAngle + shapeAngle);
                        info.Center = new BaseGraphic.RealPoint(info.CenterShift);

                        if (info.Par.TransProps == null ) info.Par.TransProps = new TransformProps();

                        if (Math.abs(info.Angle) < BaseGraphic.FloatTolerance)
                            info.Center = new BaseGraphic.RealPoint(info.Center.X + info.Par.TransProps.CenterX,
                                                                    info.Center.Y + info.Par.TransProps.CenterY);

                        // Origin relative to the parent's centre. The Y axis is inverted, and
                        // parent centre, own centre and block shift are subtracted. parentSize and
                        // blockShift must be non-null on this path.
                        info.Par.OrgX = info.PinX - info.LocPinX + info.TextX - 0.5 * parentSize.X -
                                info.ParentCenter.X - info.Center.X - blockShift.X;

                        info.Par.OrgY = - (info.PinY - info.LocPinY + info.TextY - 0.5 * parentSize.Y) -
                                info.ParentCenter.Y - info.Center.Y - blockShift.Y;

                        // A vertically flipped shape anchors at the other edge of the text, so the
                        // origin moves by the text height.
                        if (vsdxShape.isFlipY() && !asTextShape) info.Par.OrgY += info.TextHeight;

                        if (info.Par.TransProps.CenterX != info.Center.X || info.Par.TransProps.CenterY != info.Center.Y) {
                            info.Par.TransProps.CenterX = info.Center.X;
                            info.Par.TransProps.CenterY = info.Center.Y;
                        }

                        if (info.Par.TransProps.Angle != info.Angle) info.Par.TransProps.Angle = info.Angle;
                    }
                }
            }

            if (asTextShape) {
                assert gr_trArg != null;
                // Embedded text is stored relative to its host graphic, so the host origin and
                // rotated centre are subtracted, and the shape angle as well.
                if (asPar || !gr_trArg.equals(parent)) {
                    gr_trArg.EmbeddedText.OrgX -= gr_trArg.OrgX;
                    gr_trArg.EmbeddedText.OrgY -= gr_trArg.OrgY;

                    if (gr_trArg.TransProps != null) {
                        if (gr_trArg.EmbeddedText.TransProps == null) gr_trArg.EmbeddedText.TransProps = new TransformProps();
                        double shapeAngle = convertAngle(vsdxShape.getAngle(), vsdxShape);
                        gr_trArg.EmbeddedText.TransProps.Angle -= shapeAngle;

                        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint(gr_trArg.TransProps.CenterX, gr_trArg.TransProps.CenterY);
                        if (hasTransform) p = SchemeUtils.rotatePoint(p.X, p.Y, shapeAngle);
                        gr_trArg.EmbeddedText.OrgX -= p.X;
                        gr_trArg.EmbeddedText.OrgY -= p.Y;
                    }

                }

                // Embedded text left exactly at the host origin with no transform can be
                // inscribed.
                if (canInscribe && !hasTransform && SchemeUtils.isEqual(gr_trArg.EmbeddedText.OrgX, 0.0) &&
                                                    SchemeUtils.isEqual(gr_trArg.EmbeddedText.OrgY, 0.0))
                    gr_trArg.EmbeddedText.Inscribe = true;
            }

        } finally {
            // On failure, a paragraph already added to the parent is removed again; otherwise the
            // object is registered. Registration stays in finally so it runs after every
            // successful path through the try block.
            if (vsdxShape.isInvalidConverting()) {
                if (parent != null  &&  parent.Objects != null) parent.Objects.remove(info.Par);

            } else {
                if (info.IsRoot && info.SchemeObject != null) pageObjects.add(info.SchemeObject);
                if (asPar || vsdxShape.getVisiblePaths().empty())
                    convertGluePoints(vsdxShape, info.Par, parent == null, false);

                if (!local) {
                    // Each shape id maps to the ids of all paragraphs made from it; local texts
                    // are not recorded.
                    DoubleList entry = visioShapesHash.get(vsdxShape.getID());
                    if (entry == null) {
                        entry = new DoubleList(2);
                        visioShapesHash.put(vsdxShape.getID(), entry);
                    }
                    entry.add(info.Par.ID);
                }
            }
        }
    }
}
