/*
 * Reads a theme XML document, given as a DOM Document, into a VsdxTheme. The constructor walks the
 * sections under the root's first child element and fills the parser's fields: the color scheme
 * and background color, the scheme ids, the fixed-size arrays of shape and connector fill, line,
 * effect, font and extended line styles, and the raw variation data. getTheme then assigns these
 * field references to a new VsdxTheme and turns the raw variation maps into variants and variant
 * styles. Child elements are walked through IterableElementList and the first-child and last-child
 * helpers, which skip non-element nodes such as whitespace text.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.converters.vsdx.VsdxParser;
import inform.agent.schemes.converters.vsdx.themes.types.complex.Effect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.InnerShadowEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.OuterShadowEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.ReflectionEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.UnimplementedEffect;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedPercentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance holds the state of one document. All XML is read in the constructor; getTheme only
 * reads the fields, apart from converting the variation index strings to ints.
 */
public class VsdxThemeParser {

    /**
     * Returns the first element child, skipping text, comment and other non-element nodes. Returns
     * empty when there is none, so each caller chooses between orElseThrow and a default.
     */
    private static Optional<Element> getFirstChildElement(Element parent) {
        //использование IterableElementList нужно, чтобы не было разницы
        //как между таким xml:
        //<children>
        //    <child>1</child>
        //    <child>2</child>
        //    <child>3</child>
        //</Children>
        //и таким
        //<children><child>1</child><child>2</child><child>3</child></Children>
        for (Element child : new IterableElementList(parent.getChildNodes())) {
            // The body exits on its first pass, so only the first element child is ever looked at.
            return Optional.ofNullable(child);
        }
        return Optional.empty();
    }

    /**
     * Works like getFirstChildElement but scans the live NodeList from the end. It is used where
     * the wanted element is the last child, as for the shading element of a gradient fill.
     */
    private static Optional<Element> getLastChildElement(Element parent) {
        var children = parent.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                return Optional.of((Element) children.item(i));
        }
        return Optional.empty();
    }

    /**
     * Adapts a NodeList to Iterable so that for-each loops see only Element nodes. Each iterator()
     * call starts a fresh ElementIterator at index zero, so one instance can be iterated more than
     * once.
     */
    private static class IterableElementList implements Iterable<Element> {
        private static class ElementIterator implements Iterator<Element> {
            private int currentIndex = 0;
            private final NodeList items;

            ElementIterator(NodeList items) {
                this.items = items;
            }

            /**
             * Moves currentIndex past non-element nodes and stops on the next element without
             * consuming it, so repeated calls are harmless. For the nodes [text, A, text, B], the
             * first call moves the index from 0 to 1 and returns true.
             */
            @Override
            public boolean hasNext() {
                var len = items.getLength();
                while(currentIndex < len) {
                    if (items.item(currentIndex).getNodeType() == Node.ELEMENT_NODE)
                        return true;
                    currentIndex++;
                }
                return false;
            }

            /**
             * Calls hasNext to position on the next element, returns that element, then
             * post-increments past it. Continuing the example, it returns A and leaves the index
             * at 2, where the next hasNext skips to B at 3.
             */
            @Override
            public Element next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return (Element)items.item(currentIndex++);
            }
        }

        private final NodeList items;

        IterableElementList(NodeList items) {
            this.items = items;
        }

        @Override
        public Iterator<Element> iterator() {
            return new ElementIterator(items);
        }
    }

    /**
     * Color slot names looked up in clrScheme, in this order. A name that is absent from the
     * section, or whose color is given by something other than srgbClr, gets no entry in
     * colorScheme.
     */
    public static final String[] COLOR_TYPES =
            new String[]{"dk1", "lt1", "dk2", "lt2",
                    "accent1","accent2","accent2","accent3","accent4","accent5","accent6",
                    "hlink","folHlink"};

    /**
     * Each scheme id is set from its own extension element and stays 0 when that element is
     * absent.
     */
    private int themeIndex;
    private int connectorSchemeIndex;
    private int effectSchemeIndex;
    private int colorSchemeIndex;
    private int fontSchemeIndex;
    /**
     * Maps a COLOR_TYPES name to a hex string prefixed with "#". It is null until a clrScheme
     * section is parsed.
     */
    private Map<String, String> colorScheme;
    private String backgroundColor;
    /**
     * Holds one map per variation color scheme, from the variation color element's name to its raw
     * val without "#". Each map also has a "monotone" entry, which getThemeVariant consumes.
     */
    private List<Map<String, String>> colorSchemeVariations;
    /**
     * Style slots are filled by position from the matching XML list, so the first list entry lands
     * at index 0. Slots with no entry stay null.
     */
    private final VsdxShapeStyle[] shapeFillStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeLineStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeEffectStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeFontStyles = new VsdxShapeStyle[6];
    /**
     * Extended line styles (rounding, arrows and pattern) from the lineStyles extension. They are
     * kept apart from shapeLineStyles, which hold line color, cap and weight.
     */
    private final VsdxShapeStyle[] shapeLineStylesEx = new VsdxShapeStyle[7];
    private final VsdxShapeStyle[] shapeConnectorFillStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorLineStyles = new VsdxShapeStyle[3];
    /**
     * Not final because parseFmtConnectorScheme replaces it with an array sized to the number of
     * connector effect styles.
     */
    private VsdxShapeStyle[] shapeConnectorEffectStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorFontStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorLineStylesEx = new VsdxShapeStyle[4];
    /**
     * For each variation, holds a list of maps with the raw fillIdx, lineIdx, effectIdx and
     * fontIdx attribute strings. They are converted to ints only in getThemeVariantStyle.
     */
    private List<List<Map<String, String>>> variationStyleSchemes;

    /**
     * Parses the whole document eagerly. A malformed number or a missing required child element
     * surfaces here as NumberFormatException or NoSuchElementException.
     */
    public VsdxThemeParser(Document themeContent) {
        parseTheme(themeContent.getDocumentElement());
    }

    /**
     * Builds a new VsdxTheme on each call, but arrays and maps are assigned by reference, so the
     * theme and this parser share them.
     */
    public VsdxTheme getTheme() {
        VsdxTheme theme = new VsdxTheme();

        theme.id = themeIndex;
        theme.colorSchemeId = colorSchemeIndex;
        theme.fontSchemeId = fontSchemeIndex;
        theme.effectSchemeId = effectSchemeIndex;
        theme.connectorSchemeId = connectorSchemeIndex;

        theme.backgroundColor = backgroundColor;
        theme.colorScheme = colorScheme;

        theme.shapeFillStyles = shapeFillStyles;
        theme.shapeLineStyles = shapeLineStyles;
        theme.shapeEffectStyles = shapeEffectStyles;
        theme.shapeFontStyles = shapeFontStyles;

        theme.connectorFillStyles = shapeConnectorFillStyles;
        theme.connectorFontStyles = shapeConnectorFontStyles;
        theme.connectorEffectStyles = shapeConnectorEffectStyles;
        theme.connectorLineStyles = shapeConnectorLineStyles;

        theme.shapeLineTypes = shapeLineStylesEx;
        theme.connectorLineTypes = shapeConnectorLineStylesEx;

        // Variants exist only when a variationClrSchemeLst was parsed, one variant per variation
        // color scheme.
        if (colorSchemeVariations != null)
            for (int variantIndex = 0; variantIndex < colorSchemeVariations.size(); variantIndex++) {
                theme.variants.add(getThemeVariant(variantIndex));
            }

        return theme;
    }

    /**
     * Takes the variation color map by reference and strips its "monotone" entry, so the variant's
     * map keeps only color entries. A later call for the same index finds no entry and leaves
     * isMonotone untouched.
     */
    private VsdxTheme.VsdxVariant getThemeVariant(int variantIndex) {
        VsdxTheme.VsdxVariant variant =  new VsdxTheme.VsdxVariant();
        variant.colorSchemeVariations = colorSchemeVariations.get(variantIndex);

        if (variant.colorSchemeVariations.get("monotone") != null) {
            // Only the text "1" marks a monotone variant. An absent attribute was stored as an
            // empty string, which gives false.
            variant.isMonotone = "1".equals(variant.colorSchemeVariations.get("monotone"));
            variant.colorSchemeVariations.remove("monotone");
        }

        // Each variant gets one style per entry of variationStyleSchemes, and each style is read
        // through getThemeVariantStyle with this variant's index.
        if (variationStyleSchemes != null)
            for (int variantStyleIndex = 0; variantStyleIndex < variationStyleSchemes.size(); variantStyleIndex++) {
                variant.variantStyles.add(getThemeVariantStyle(variantIndex, variantStyleIndex));
            }

        return variant;
    }

    /**
     * Reads the map at variationStyleSchemes[variantIndex][variantStyleIndex] and turns each
     * 1-based attribute into a 0-based id: fillIdx "3" gives fillId 2. An empty or missing
     * attribute makes Integer.parseInt throw NumberFormatException.
     */
    private VsdxTheme.VsdxVariant.VsdxVariantStyle getThemeVariantStyle(int variantIndex, int variantStyleIndex) {
        VsdxTheme.VsdxVariant.VsdxVariantStyle variantStyle = new VsdxTheme.VsdxVariant.VsdxVariantStyle();
        Map<String, String> idxes = variationStyleSchemes.get(variantIndex).get(variantStyleIndex);
        variantStyle.fillId = Integer.parseInt(idxes.get("fillIdx")) - 1;
        variantStyle.lineId = Integer.parseInt(idxes.get("lineIdx")) - 1;
        variantStyle.fontId = Integer.parseInt(idxes.get("fontIdx")) - 1;
        variantStyle.effectIdx = Integer.parseInt(idxes.get("effectIdx")) - 1;
        return variantStyle;
    }

    /**
     * The root's first element child holds the sections, which are handled in document order;
     * unknown names are ignored. The order matters, because the fillStyles extension under extLst
     * writes into shapeFillStyles entries that fmtScheme must already have created.
     */
    private void parseTheme(Element theme) {
        Element themeElements = getFirstChildElement(theme).orElseThrow();
        for (Element section : new IterableElementList(themeElements.getChildNodes())) {
            switch (section.getLocalName()) {
                case "clrScheme" -> parseClrSchemeSection(section);
                case "fontScheme" -> parseFontSchemeSection(section);
                case "fmtScheme" -> parseFmtSchemeSection(section);
                case "extLst" -> parseExtLstSection(section);
            }
        }
    }

    /**
     * Replaces colorScheme with a fresh map on each call and fills it from COLOR_TYPES. It then
     * reads the section's own extension list for the scheme id, the background color and the
     * variations.
     */
    private void parseClrSchemeSection(Element clrSchemeSection) {
        colorScheme = new HashMap<>();

        for (var colorType: COLOR_TYPES) {
            List<Element> colorTypeElement = VsdxParser.getElementsByLocalName(clrSchemeSection, colorType);
            if (colorTypeElement == null || colorTypeElement.isEmpty())
                continue;

            // Only an sRGB color is recorded: for val "4472C4" the entry becomes "#4472C4". A slot
            // given with another color element is skipped.
            List<Element> rgbColor = VsdxParser.getElementsByLocalName(colorTypeElement.get(0), "srgbClr");
            if (rgbColor == null || rgbColor.isEmpty())
                continue;
            var colorHex = '#' + rgbColor.get(0).getAttribute("val");
            colorScheme.put(colorType, colorHex);
        }

        List<Element> extensionList = VsdxParser.getElementsByLocalName(clrSchemeSection, "extLst");
        if (extensionList == null || extensionList.isEmpty())
            return;

        // Each ext child is dispatched on the local name of its first element child. An ext with
        // no element child throws NoSuchElementException.
        for (Element extension : new IterableElementList(extensionList.get(0).getChildNodes())) {
            Element colorExtension = getFirstChildElement(extension).orElseThrow();
            switch (colorExtension.getLocalName()) {
                case "schemeID" -> colorSchemeIndex = Integer.parseInt(colorExtension.getAttribute("schemeEnum"));
                case "bkgnd" -> {
                    // The background color is the val of bkgnd's first child element, prefixed
                    // with "#" like the main scheme colors.
                    Element srgbColor = getFirstChildElement(colorExtension).orElseThrow();
                    backgroundColor = '#' + srgbColor.getAttribute("val");
                }
                case "variationClrSchemeLst" -> {
                    // A second variationClrSchemeLst would replace the list rather than extend it.
                    colorSchemeVariations = new ArrayList<>();
                    for (Element variationColorScheme : new IterableElementList(colorExtension.getChildNodes())) {
                        String monotone = variationColorScheme.getAttribute("monotone");
                        // This local map shadows the colorScheme field, which is left untouched.
                        // It collects one variation's colors.
                        Map<String, String> colorScheme = new HashMap<>();
                        // Stored even when the attribute is absent, as an empty string, so
                        // getThemeVariant finds the key on its first call.
                        colorScheme.put("monotone", monotone);

                        for (Element variationColor : new IterableElementList(variationColorScheme.getChildNodes())) {
                            // Variation colors keep the raw val with no "#" prefix, keyed by the
                            // color element's local name. A later element with the same name
                            // overwrites an earlier one.
                            Element srgbColor = getFirstChildElement(variationColor).orElseThrow();
                            String color = srgbColor.getAttribute("val");
                            colorScheme.put(variationColor.getLocalName(), color);
                        }

                        colorSchemeVariations.add(colorScheme);
                    }
                }
            }
        }
    }

    /**
     * Reads only the font scheme id, from the first ext of the first extLst; typefaces are not
     * stored. Each missing level returns early and leaves fontSchemeIndex unchanged.
     */
    private void parseFontSchemeSection(Element fontSchemeSection) {
        List<Element> extensionList = VsdxParser.getElementsByLocalName(fontSchemeSection, "extLst");
        if (extensionList == null || extensionList.isEmpty())
            return;
        List<Element> extension = VsdxParser.getElementsByLocalName(extensionList.get(0), "ext");
        if (extension == null || extension.isEmpty())
            return;

        List<Element> schemeId = VsdxParser.getElementsByLocalName(extension.get(0), "schemeID");
        if (schemeId == null || schemeId.isEmpty())
            return;

        String id = schemeId.get(0).getAttribute("schemeEnum");
        // DOM getAttribute returns an empty string for an absent attribute, and this check keeps
        // Integer.parseInt from throwing on it.
        if (id.isEmpty())
            return;
        fontSchemeIndex = Integer.parseInt(id);
    }

    /**
     * Collects typefaces from the first fontType element. A "font" child is keyed by its script
     * attribute and any other child by its own local name, each mapped to its typeface. Returns an
     * empty map when fontType is not found, and repeated keys keep the last value.
     */
    private Map<String, String> parseFont(Element fontSection, String fontType) {
        Map<String, String> fontsCollection = new HashMap<>();

        List<Element> fontsList = VsdxParser.getElementsByLocalName(fontSection, fontType);
        if (fontsList == null || fontsList.isEmpty())
            return fontsCollection;

        for (Element font : new IterableElementList(fontsList.get(0).getChildNodes())) {
            if (font.getLocalName().equals("font"))
                fontsCollection.put(font.getAttribute("script"), font.getAttribute("typeface"));
            else
                fontsCollection.put(font.getLocalName(), font.getAttribute("typeface"));
        }

        return fontsCollection;
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void parseFmtSchemeSection(Element fmtSchemeSection) {
        // Lists are told apart by local name; despite its name, the loop variable holds each list
        // in turn. bgFillStyleLst is matched but not read.
        for (Element fillStyle : new IterableElementList(fmtSchemeSection.getChildNodes())) {
            switch (fillStyle.getLocalName()) {
                case "fillStyleLst" -> {
                    int idx = 0;
                    for (Element fill : new IterableElementList(fillStyle.getChildNodes())) {
                        // Entries are written by position, so the first fill style lands at index
                        // 0.
                        shapeFillStyles[idx++] = parseFill(fill);
                    }
                }
                case "lnStyleLst" -> {
                    int idx = 0;
                    for (Element ln : new IterableElementList(fillStyle.getChildNodes())) {
                        shapeLineStyles[idx++] = parseLineFill(ln);
                    }
                }
                case "effectStyleLst" -> {
                    int idx = 0;
                    for (Element effectStyle : new IterableElementList(fillStyle.getChildNodes())) {
                        shapeEffectStyles[idx++] = parseEffectStyle(effectStyle);
                    }
                }
                case "bgFillStyleLst" -> {
                }
            }
        }
    }

    /**
     * Parses the line's first child element as a fill, then moves its color into LineProperties: a
     * solid or pattern fill gives its foreground color, and a gradient gives its first stop. The
     * fill foreground and gradient stops are then cleared, so the line style carries no fill
     * color. Returns null when the line has no element child; cap and width stay raw strings.
     */
    private VsdxShapeStyle parseLineFill(Element coloringProperties) {
        var lineColorPropertiesResult = getFirstChildElement(coloringProperties);
        if (lineColorPropertiesResult.isPresent()) {
            var shapeStyle = parseFill(lineColorPropertiesResult.get());
            shapeStyle.LineCap = coloringProperties.getAttribute("cap");
            shapeStyle.LineWeight = coloringProperties.getAttribute("w");
            shapeStyle.LineProperties = shapeStyle.FillForegroundProperties != null ? shapeStyle.FillForegroundProperties :
                    shapeStyle.gradientStopsProperties != null ? shapeStyle.gradientStopsProperties.get(0) : null;
            shapeStyle.FillForegroundProperties = null;
            shapeStyle.gradientStopsProperties = null;
            return shapeStyle;
        }
        return null;
    }

    private VsdxShapeStyle parseFill(Element coloringProperties) {
        var shapeStyle = new VsdxShapeStyle();
        // An unrecognized fill name returns a style with no fill fields set.
        switch (coloringProperties.getLocalName()) {
            case "solidFill" -> {
                Element clr = getFirstChildElement(coloringProperties).orElseThrow();
                shapeStyle.FillForegroundProperties = parseColorWithStyles(clr);
                shapeStyle.FillGradientEnabled = "0";
            }
            case "gradFill" -> {
                // The gradient relies on child order: the last element child is the shading
                // element, whose local name decides whether the gradient is linear, and the first
                // is the stop list.
                Element gradProperties = getLastChildElement(coloringProperties).orElseThrow();
                String gradAngle = gradProperties.getAttribute("ang");
                Element gsLst = getFirstChildElement(coloringProperties).orElseThrow();
                List<VsdxColorProperties> gradStopColors = new ArrayList<>();
                for (Element gradientStop : new IterableElementList(gsLst.getChildNodes())) {
                    Element clr = getFirstChildElement(gradientStop).orElseThrow();
                    gradStopColors.add(parseColorWithStyles(clr));
                }
                shapeStyle.gradientStopsProperties = gradStopColors;

                String gradType = gradProperties.getLocalName();
                if ("lin".equals(gradType)) {
                    shapeStyle.FillGradientDir = "0";
                    // ang is parsed only for linear gradients. It is divided by 60000 to give
                    // degrees, then converted to radians: 5400000 gives 90, then about 1.5708. An
                    // absent ang makes parseDouble throw.
                    double angle = Double.parseDouble(gradAngle) / 60000.0;
                    shapeStyle.FillGradientAngle = Double.toString(Math.PI * angle / 180.0);
                } else {
                    // Any non-linear shading gets direction "8" and angle "0", and its stops are
                    // still kept.
                    shapeStyle.FillGradientDir = "8";
                    shapeStyle.FillGradientAngle = "0";
                }
                shapeStyle.FillGradientEnabled = "1";
            }
            case "pattFill" -> {
                // The foreground and background colors are the first element children of the first
                // fgClr and bgClr found. A pattern fill without either one throws.
                Element fgColor = getFirstChildElement(VsdxParser.getElementsByLocalName(coloringProperties, "fgClr")
                        .get(0)).orElseThrow();
                Element bgColor = getFirstChildElement(VsdxParser.getElementsByLocalName(coloringProperties, "bgClr")
                        .get(0)).orElseThrow();
                shapeStyle.FillForegroundProperties = parseColorWithStyles(fgColor);
                shapeStyle.FillBackgroundProperties = parseColorWithStyles(bgColor);
                shapeStyle.FillGradientEnabled = "0";
            }
        }
        return shapeStyle;
    }

    /**
     * Returns null when the effect style has no element child, which leaves that slot empty.
     * Otherwise its first child is read as the effect list.
     */
    private VsdxShapeStyle parseEffectStyle(Element effectStyle) {
        return getFirstChildElement(effectStyle).map(this::parseEffectLst).orElse(null);
    }

    private VsdxShapeStyle parseEffectLst(Element effectLst) {
        var style = new VsdxShapeStyle();
        for (Element effect : new IterableElementList(effectLst.getChildNodes())) {
            parseEffect(style, effect);
        }
        return style;
    }

    /**
     * Shadows carry a color and go to colorEffects. Reflections and every other effect go to
     * effects, with unknown ones kept as UnimplementedEffect so that their names are still
     * recorded.
     */
    private void parseEffect(VsdxShapeStyle style, Element effect) {
        switch (effect.getLocalName()) {
            case "reflection" -> style.effects.add(parseReflection(effect));
            case "outerShdw" -> style.colorEffects.add(parseOuterShdw(effect));
            case "innerShdw" -> style.colorEffects.add(parseInnerShdw(effect));
            default -> style.effects.add(new UnimplementedEffect(effect.getLocalName()));
        }
    }

    /**
     * Returns empty when the attribute is absent so that the caller's default applies. Present
     * text is passed to RectAlignment.parseRectAlignment.
     */
    private Optional<RectAlignment> parseRectAlignment(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        return Optional.of(RectAlignment.parseRectAlignment(element.getAttribute(attributeName)));
    }

    /**
     * Coordinates are parsed as long. An absent attribute gives empty so the caller's default
     * applies, and non-numeric text throws NumberFormatException.
     */
    private Optional<PositiveCoordinate> parsePositiveCoordinate(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        long value = Long.parseLong(element.getAttribute(attributeName));
        return Optional.of(new PositiveCoordinate(value));
    }

    private Optional<PositiveFixedAngle> parsePositiveFixedAngle(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        int value = Integer.parseInt(element.getAttribute(attributeName));
        return Optional.of(new PositiveFixedAngle(value));
    }

    private Optional<FixedAngle> parseFixedAngle(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        // Fixed angles may be negative, so the value is parsed as a signed int.
        int value = Integer.parseInt(element.getAttribute(attributeName));
        return Optional.of(new FixedAngle(value));
    }

    /**
     * Only the exact text "1" yields true. Any other present value, including "true", yields
     * false.
     */
    private Optional<Boolean> parseBool(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        boolean value = element.getAttribute(attributeName).equals("1");
        return Optional.of(value);
    }

    private Optional<Percentage> parsePercentage(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        int value = Integer.parseInt(element.getAttribute(attributeName));
        return Optional.of(new Percentage(value));
    }

    /**
     * parseUnsignedInt rejects a leading minus sign with NumberFormatException. Values above
     * Integer.MAX_VALUE, up to 4294967295, are accepted and stored as negative ints.
     */
    private Optional<PositiveFixedPercentage> parsePositiveFixedPercentage(Element element, String attributeName) {
        if (!element.hasAttribute(attributeName))
            return Optional.empty();
        int value = Integer.parseUnsignedInt(element.getAttribute(attributeName));
        return Optional.of(new PositiveFixedPercentage(value));
    }

    /**
     * Every attribute is optional, and an absent one falls back to the default written next to it:
     * for example, alignment BOTTOM, start opacity 100 percent, end opacity 0 percent, no skew and
     * 100 percent scaling.
     */
    private Effect parseReflection(Element reflection) {
        RectAlignment reflectionAlignment = parseRectAlignment(reflection, "algn")
                .orElse(RectAlignment.BOTTOM);

        PositiveCoordinate blurRadius = parsePositiveCoordinate(reflection, "blurRad")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        PositiveFixedAngle direction = parsePositiveFixedAngle(reflection, "dir")
                .orElse(PositiveFixedAngle.ZERO_ANGLE);

        PositiveCoordinate distance = parsePositiveCoordinate(reflection, "dist")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        PositiveFixedAngle fadeDirection = parsePositiveFixedAngle(reflection, "fadeDir")
                .orElse(PositiveFixedAngle.ZERO_ANGLE);

        PositiveFixedPercentage startOpacity = parsePositiveFixedPercentage(reflection, "stA")
                .orElse(PositiveFixedPercentage.ONE_HUNDRED_PERCENT);

        PositiveFixedPercentage startPosition = parsePositiveFixedPercentage(reflection, "stPos")
                .orElse(PositiveFixedPercentage.ZERO_PERCENT);

        PositiveFixedPercentage endOpacity = parsePositiveFixedPercentage(reflection, "endA")
                .orElse(PositiveFixedPercentage.ZERO_PERCENT);

        PositiveFixedPercentage endPosition = parsePositiveFixedPercentage(reflection, "endPos")
                .orElse(PositiveFixedPercentage.ONE_HUNDRED_PERCENT);

        boolean rotateWithShape = parseBool(reflection, "rotWithShape").orElse(true);

        FixedAngle horizontalSkew = parseFixedAngle(reflection, "kx").orElse(FixedAngle.ZERO_ANGLE);
        FixedAngle verticalSkew = parseFixedAngle(reflection, "ky").orElse(FixedAngle.ZERO_ANGLE);
        Percentage horizontalRatio = parsePercentage(reflection, "sx").orElse(Percentage.ONE_HUNDRED_PERCENT);
        Percentage verticalRatio= parsePercentage(reflection, "sy").orElse(Percentage.ONE_HUNDRED_PERCENT);

        return new ReflectionEffect(reflectionAlignment, blurRadius, direction, distance,
                fadeDirection, startOpacity, startPosition, endOpacity, endPosition, rotateWithShape,
                horizontalSkew, verticalSkew, horizontalRatio, verticalRatio);
    }

    /**
     * Reads the same geometry attributes as a reflection, with the same defaults, and takes the
     * shadow color from the first element child. A shadow without a child element throws
     * NoSuchElementException.
     */
    private OuterShadowEffect parseOuterShdw(Element outerShdw) {
        RectAlignment shadowAlignment = parseRectAlignment(outerShdw, "algn")
                .orElse(RectAlignment.BOTTOM);

        PositiveCoordinate blurRadius = parsePositiveCoordinate(outerShdw, "blurRad")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        PositiveFixedAngle shadowDirection = parsePositiveFixedAngle(outerShdw, "dir")
                .orElse(PositiveFixedAngle.ZERO_ANGLE);

        PositiveCoordinate shadowOffsetDistance = parsePositiveCoordinate(outerShdw, "dist")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        FixedAngle horizontalSkew = parseFixedAngle(outerShdw, "kx").orElse(FixedAngle.ZERO_ANGLE);
        FixedAngle verticalSkew = parseFixedAngle(outerShdw, "ky").orElse(FixedAngle.ZERO_ANGLE);
        boolean rotateWithShape = parseBool(outerShdw, "rotWithShape").orElse(true);

        Percentage horizontalScalingFactor = parsePercentage(outerShdw, "sx")
                .orElse(Percentage.ONE_HUNDRED_PERCENT);

        Percentage verticalScalingFactor = parsePercentage(outerShdw, "sy")
                .orElse(Percentage.ONE_HUNDRED_PERCENT);

        var colorProps = parseColorWithStyles(getFirstChildElement(outerShdw).orElseThrow());

        return new OuterShadowEffect(shadowAlignment, shadowDirection, shadowOffsetDistance,
                horizontalSkew, verticalSkew, horizontalScalingFactor, verticalScalingFactor,
                blurRadius, rotateWithShape, colorProps);
    }

    /**
     * Apart from the color, inner shadows read only blur, direction and distance; alignment, skew
     * and scaling attributes are ignored.
     */
    private InnerShadowEffect parseInnerShdw(Element innerShdw) {
        PositiveCoordinate blurRadius = parsePositiveCoordinate(innerShdw, "blurRad")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        PositiveFixedAngle shadowDirection = parsePositiveFixedAngle(innerShdw, "dir")
                .orElse(PositiveFixedAngle.ZERO_ANGLE);

        PositiveCoordinate shadowOffsetDistance = parsePositiveCoordinate(innerShdw, "dist")
                .orElse(PositiveCoordinate.ZERO_LENGTH);

        var colorProps = parseColorWithStyles(getFirstChildElement(innerShdw).orElseThrow());

        return new InnerShadowEffect(shadowDirection, shadowOffsetDistance, blurRadius, colorProps);
    }

    /**
     * Color_2 gets the color element's own val, and each child element is kept as a modifier from
     * its local name to its val. For val "accent1" with one child lumMod val "75000", Color_2 is
     * "accent1" and ColorModifications maps lumMod to "75000". A repeated modifier name keeps the
     * last value.
     */
    private VsdxColorProperties parseColorWithStyles(Element clr) {
        var vsdxColorProperties = new VsdxColorProperties();
        vsdxColorProperties.Color_2 = clr.getAttribute("val");

        for (Element clrStyle : new IterableElementList(clr.getChildNodes())) {
            vsdxColorProperties.ColorModifications.put(clrStyle.getLocalName(), clrStyle.getAttribute("val"));
        }

        return vsdxColorProperties;
    }

    /**
     * Each ext is dispatched on its first element child, as with the color scheme's extensions. An
     * ext with no element child throws.
     */
    private void parseExtLstSection(Element extLstSection) {
        for (Element ext : new IterableElementList(extLstSection.getChildNodes())) {
            parseExtension(getFirstChildElement(ext).orElseThrow());
        }
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void parseExtension(Element ext) {
        switch (ext.getLocalName()) {
            case "fmtConnectorScheme" -> parseFmtConnectorScheme(ext);
            case "themeScheme" -> {
                String id = getFirstChildElement(ext).orElseThrow().getAttribute("schemeEnum");
                themeIndex = Integer.parseInt(id);
            }
            case "fmtSchemeEx" -> {
                String id = getFirstChildElement(ext).orElseThrow().getAttribute("schemeEnum");
                effectSchemeIndex = Integer.parseInt(id);
            }
            case "fmtConnectorSchemeEx" -> {
                String id = getFirstChildElement(ext).orElseThrow().getAttribute("schemeEnum");
                connectorSchemeIndex = Integer.parseInt(id);
            }
            case "fillStyles" -> {
                int idx = 0;
                for (Element fillProp : new IterableElementList(ext.getChildNodes())) {
                    // Patterns are attached by position to fill styles already parsed from
                    // fmtScheme. A position with no parsed fill throws NullPointerException.
                    shapeFillStyles[idx++].FillPattern = fillProp.getAttribute("pattern");
                }
            }
            case "lineStyles" -> parseLineStyles(ext);
            case "fontStylesGroup" -> parseFontStylesGroup(ext);
            case "variationStyleSchemeLst" -> parseVariationStyleSchemeLst(ext);
        }
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void parseFmtConnectorScheme(Element fmtConnectorScheme) {
        for (Element styleList : new IterableElementList(fmtConnectorScheme.getChildNodes())) {
            switch (styleList.getLocalName()) {
                case "fillStyleLst" -> {
                    int idx = 0;
                    for (Element lineProp : new IterableElementList(styleList.getChildNodes())) {
                        shapeConnectorFillStyles[idx++] = parseFill(lineProp);
                    }
                }
                case "lnStyleLst" -> {
                    int idx = 0;
                    for (Element lineProp : new IterableElementList(styleList.getChildNodes())) {
                        shapeConnectorLineStyles[idx++] = parseLineFill(lineProp);
                    }
                }
                // Unlike the other lists, effect styles replace the whole array, sized to the
                // number of entries. An entry with no element child becomes null.
                case "effectStyleLst" -> shapeConnectorEffectStyles =
                        StreamSupport.stream(new IterableElementList(styleList.getChildNodes()).spliterator(), false)
                                .map(this::parseEffectStyle).toArray(VsdxShapeStyle[]::new);
                case "bgFillStyleLst" -> {}
            }
        }
    }

    /**
     * Builds one list per variation and one map per variation style, holding the four index
     * attributes as raw strings. Absent attributes are stored as empty strings, which
     * getThemeVariantStyle cannot parse.
     */
    private void parseVariationStyleSchemeLst(Element variationStyleSchemeLst) {
        variationStyleSchemes = new ArrayList<>();

        for (Element variation : new IterableElementList(variationStyleSchemeLst.getChildNodes())) {
            List<Map<String, String>> varStyle = new ArrayList<>();

            for (Element variationStyle : new IterableElementList(variation.getChildNodes())) {
                Map<String, String> variationStyleFormats = new HashMap<>();
                variationStyleFormats.put("fillIdx", variationStyle.getAttribute("fillIdx"));
                variationStyleFormats.put("lineIdx", variationStyle.getAttribute("lineIdx"));
                variationStyleFormats.put("effectIdx", variationStyle.getAttribute("effectIdx"));
                variationStyleFormats.put("fontIdx", variationStyle.getAttribute("fontIdx"));

                varStyle.add(variationStyleFormats);
            }

            variationStyleSchemes.add(varStyle);
        }
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void parseFontStylesGroup(Element fontStylesGroup) {
        // connectorFontStyles fill the three connector slots and fontStyles fill the six shape
        // slots, each by position.
        for (Element fontStyle : new IterableElementList(fontStylesGroup.getChildNodes())) {
            switch (fontStyle.getLocalName()) {
                case "connectorFontStyles" -> {
                    int idx = 0;
                    for (Element connectorFontProp : new IterableElementList(fontStyle.getChildNodes())) {
                        shapeConnectorFontStyles[idx++] = parseFontStyles(connectorFontProp);
                    }
                }
                case "fontStyles" -> {
                    int idx = 0;
                    for (Element connectorFontProp : new IterableElementList(fontStyle.getChildNodes())) {
                        shapeFontStyles[idx++] = parseFontStyles(connectorFontProp);
                    }
                }
            }
        }
    }

    @SuppressWarnings("IfCanBeSwitch")
    private void parseLineStyles(Element lineStyles) {
        // fmtConnectorSchemeLineStyles fill the four connector slots and fmtSchemeLineStyles fill
        // the seven shape slots, each by position.
        for (Element schemeLineStyle : new IterableElementList(lineStyles.getChildNodes())) {
            switch (schemeLineStyle.getLocalName()) {
                case "fmtConnectorSchemeLineStyles" -> {
                    int idx = 0;
                    for (Element lineStyle : new IterableElementList(schemeLineStyle.getChildNodes())) {
                        shapeConnectorLineStylesEx[idx++] = parseLineStyleEx(lineStyle);
                    }
                }
                case "fmtSchemeLineStyles" -> {
                    int idx = 0;
                    for (Element lineStyle : new IterableElementList(schemeLineStyle.getChildNodes())) {
                        shapeLineStylesEx[idx++] = parseLineStyleEx(lineStyle);
                    }
                }
            }
        }
    }

    /**
     * Copies the first child's rounding, arrow and pattern attributes as raw strings, and absent
     * ones become empty strings. A line style with no element child throws NoSuchElementException.
     */
    private VsdxShapeStyle parseLineStyleEx(Element lineStyle) {
        var shapeStyle = new VsdxShapeStyle();

        Element lineEx = getFirstChildElement(lineStyle).orElseThrow();
        shapeStyle.Rounding = lineEx.getAttribute("rndg");
        shapeStyle.BeginArrow = lineEx.getAttribute("start");
        shapeStyle.BeginArrowSize = lineEx.getAttribute("startSize");
        shapeStyle.EndArrow = lineEx.getAttribute("end");
        shapeStyle.EndArrowSize = lineEx.getAttribute("endSize");
        shapeStyle.LinePattern = lineEx.getAttribute("pattern");

        return shapeStyle;
    }

    /**
     * The color sits two levels down: the font property's first element child wraps the color
     * element, whose val and modifiers become FontProperties. Only the color is kept.
     */
    private VsdxShapeStyle parseFontStyles(Element fontProp) {
        var fontStyle = new VsdxShapeStyle();
        Element color = getFirstChildElement(fontProp).orElseThrow();
        Element schemeColor = getFirstChildElement(color).orElseThrow();

        fontStyle.FontProperties = parseColorWithStyles(schemeColor);

        return fontStyle;
    }
}
