/*
 * Resolves which document theme applies to a shape and writes that theme's fill, line, font,
 * effect and connector styles into the shape and all of its nested shapes. getTheme takes each
 * scheme index from the shape, or from the page when the shape inherits it, then looks for a
 * parsed theme matching all five ids, or else builds one from the themes matching each id
 * separately. applyStyleToShape then turns the shape's quick-style values into indexes into the
 * theme's style arrays and variant tables. Colour labels in the styles become concrete colours
 * through the colour scheme, so both depend on the same theme state. Only properties that
 * VsdxUtils.isThemed reports are overwritten, and contrast adjustments run last.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxGradientStops;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.types.complex.ColorEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.Effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class VsdxTheme {
    /**
     * Fallback base used by constructTheme when no parsed theme has the requested theme id; only
     * its variants are filled, so its style arrays stay null.
     */
    private static final VsdxTheme DEFAULT_BASE_THEME = new VsdxTheme();

    static {
        // Builds 4 variants of 4 styles each, where style k points at fill, line, font and effect
        // index k, so a quick-style index keeps its own value when resolved through this default.
        for (int varaintIdx = 0; varaintIdx < 4; varaintIdx++) {
            VsdxVariant variant = new VsdxVariant();
            for (int variantStyleIdx = 0; variantStyleIdx < 4; variantStyleIdx++) {
                VsdxVariant.VsdxVariantStyle variantStyle = new VsdxVariant.VsdxVariantStyle();
                variantStyle.effectIdx = variantStyleIdx;
                variantStyle.fillId = variantStyleIdx;
                variantStyle.fontId = variantStyleIdx;
                variantStyle.lineId = variantStyleIdx;
                variant.variantStyles.add(variantStyle);
            }
            DEFAULT_BASE_THEME.variants.add(variant);
        }
    }

    /**
     * Identity of the theme plus the ids of the four schemes it combines; getTheme and
     * constructTheme match on these values.
     */
    int id;
    int connectorSchemeId;
    int effectSchemeId;
    int colorSchemeId;
    int fontSchemeId;
    /**
     * Colour returned for quick-style colour 8, and the colour whose lightness
     * evaluateContrastColor measures against.
     */
    String backgroundColor;
    /**
     * Keyed by labels such as "dk1", "lt1" and "accentN"; getColorFromMatrix and
     * convertLabelToColor both look colours up here.
     */
    Map<String, String> colorScheme;

    /**
     * One colour and style variation of the theme, chosen by the variant index passed to
     * applyStyleToShape.
     */
    public static class VsdxVariant {
        /**
         * Indexes into the style arrays that one quick-style matrix value of 100 or more maps to.
         */
        public static class VsdxVariantStyle {
            public int fillId;
            public int lineId;
            public int fontId;
            public int effectIdx;
        }

        /**
         * Keyed "varColor1", "varColor2" and so on; when present, getColorFromMatrix reads
         * quick-style colours above 8 from here instead of the main scheme.
         */
        public Map<String, String> colorSchemeVariations;
        /**
         * When set, quick-style colours from 9 up to 199 all resolve to variation colour 1.
         */
        public boolean isMonotone = false;
        public List<VsdxVariantStyle> variantStyles = new ArrayList<>();
    }

    /**
     * Indexed by variant id; construct always fills four, while parsed themes may hold fewer,
     * which every lookup checks by size.
     */
    List<VsdxVariant> variants = new ArrayList<>();

    // non-connector shape styles
    VsdxShapeStyle[] shapeFillStyles;
    /**
     * Indexed modulo 6 by the getters below, so each array is expected to hold at least six
     * entries.
     */
    VsdxShapeStyle[] shapeLineStyles;
    VsdxShapeStyle[] shapeEffectStyles;
    VsdxShapeStyle[] shapeFontStyles;
    VsdxShapeStyle[] shapeLineTypes;

    // connector styles
    VsdxShapeStyle[] connectorFillStyles;
    /**
     * Indexed modulo 3 for one-dimensional shapes, so each array is expected to hold at least
     * three entries; connectorLineTypes is instead indexed modulo its own length.
     */
    VsdxShapeStyle[] connectorLineStyles;
    VsdxShapeStyle[] connectorEffectStyles;
    VsdxShapeStyle[] connectorFontStyles;
    VsdxShapeStyle[] connectorLineTypes;

    /**
     * Each of the five ids comes from the shape unless SchemeUtils reports the shape's index as
     * inherited, in which case the page's index is used instead.
     */
    public static Optional<VsdxTheme> getTheme(VsdxPage page, VsdxShape shape) {
        int colorSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(
                shape.getColorSchemeIndex()) ? page.getColorSchemeIndex() :
                shape.getColorSchemeIndex());

        int connectorSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(
                shape.getConnectorSchemeIndex()) ? page.getConnectorSchemeIndex() :
                shape.getConnectorSchemeIndex());

        int fontSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(
                shape.getFontSchemeIndex()) ? page.getFontSchemeIndex() :
                shape.getFontSchemeIndex());

        int effectSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(
                shape.getEffectSchemeIndex()) ? page.getEffectSchemeIndex() :
                shape.getEffectSchemeIndex());

        int themeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(
                shape.getThemeIndex()) ? page.getThemeIndex() :
                shape.getThemeIndex());

        // When every id is 0 the shape carries no theme, so the caller gets an empty result and no
        // styling is applied.
        if (colorSchemeId == 0 && connectorSchemeId == 0 && fontSchemeId == 0 && effectSchemeId == 0 && themeId == 0) {
            return Optional.empty();
        }

        // An exact match across all five ids wins; only when none exists is a theme assembled from
        // partial matches, which may itself be empty.
        return findThemeByIds(
                page.getVsdx().themes, themeId, colorSchemeId, connectorSchemeId, fontSchemeId, effectSchemeId)
                .or(() -> constructTheme(
                        page.getVsdx().themes, themeId, colorSchemeId, connectorSchemeId, fontSchemeId, effectSchemeId));
    }

    /**
     * All five ids must be equal; with several equal themes findAny may return any of them.
     */
    private static Optional<VsdxTheme> findThemeByIds(List<VsdxTheme> themes, int themeId, int colorSchemeId, int connectorSchemeId, int fontSchemeId, int effectSchemeId) {
        return themes.stream().filter(t ->
                t.colorSchemeId == colorSchemeId &&
                        t.id == themeId &&
                        t.connectorSchemeId == connectorSchemeId &&
                        t.fontSchemeId == fontSchemeId &&
                        t.effectSchemeId == effectSchemeId
        ).findAny();
    }

    /**
     * Each scheme is matched on its own id. Themes later in the list overwrite earlier matches, so
     * the last theme with a given id is the one used.
     */
    private static Optional<VsdxTheme> constructTheme(List<VsdxTheme> themes,
                                                      int themeId, int colorSchemeId, int connectorSchemeId,
                                                      int fontSchemeId, int effectSchemeId) {
        // find nearest or default styles, construct new VsdxTheme from found styles
        VsdxTheme baseTheme = DEFAULT_BASE_THEME;
        // These four stay null when no theme has the id, which makes construct return empty; only
        // the base has a non-null default.
        VsdxTheme connectorTheme = null;
        VsdxTheme fontTheme = null;
        VsdxTheme effectTheme = null;
        VsdxTheme colorTheme = null;

        for (VsdxTheme theme : themes) {
            if (theme.colorSchemeId == colorSchemeId) {
                colorTheme = theme;
            }
            if (theme.id == themeId) {
                baseTheme = theme;
            }
            if (theme.connectorSchemeId == connectorSchemeId) {
                connectorTheme = theme;
            }
            if (theme.fontSchemeId == fontSchemeId) {
                fontTheme = theme;
            }
            if (theme.effectSchemeId == effectSchemeId){
                effectTheme = theme;
            }
        }

        return construct(baseTheme, connectorTheme, fontTheme, effectTheme, colorTheme);
    }

    /**
     * Returns empty if any source theme is missing. Otherwise the new theme shares the sources'
     * arrays, maps and lists by reference rather than copying them.
     */
    private static Optional<VsdxTheme> construct(VsdxTheme baseTheme,
                                        VsdxTheme connectorTheme,
                                        VsdxTheme fontTheme,
                                        VsdxTheme effectTheme,
                                        VsdxTheme colorTheme) {
        if (baseTheme == null || connectorTheme == null || fontTheme == null || effectTheme == null || colorTheme == null) {
            return Optional.empty();
        }

        VsdxTheme constructedTheme = new VsdxTheme();
        // connectors related attributes
        constructedTheme.connectorFillStyles = connectorTheme.connectorFillStyles;
        constructedTheme.connectorLineStyles = connectorTheme.connectorLineStyles;
        constructedTheme.connectorLineTypes = connectorTheme.connectorLineTypes;

        // colors attributes
        constructedTheme.colorScheme = colorTheme.colorScheme;
        constructedTheme.backgroundColor = colorTheme.backgroundColor;

        // styles attributes
        for (int i = 0; i < 4; i++) {
            VsdxTheme.VsdxVariant variant = new VsdxTheme.VsdxVariant();
            if (i < baseTheme.variants.size()) {
                // variations styles values
                VsdxTheme.VsdxVariant baseVariant = baseTheme.variants.get(i);
                variant.variantStyles = baseVariant.variantStyles;
            }
            if (i < colorTheme.variants.size()) {
                // variations colors values
                VsdxTheme.VsdxVariant colorVariant = colorTheme.variants.get(i);
                variant.colorSchemeVariations = colorVariant.colorSchemeVariations;
                variant.isMonotone = colorVariant.isMonotone;
            }
            constructedTheme.variants.add(variant);
        }

        // font styles attributes
        constructedTheme.connectorFontStyles = fontTheme.connectorFontStyles;
        constructedTheme.shapeFontStyles = fontTheme.shapeFontStyles;

        // effect styles attributes
        constructedTheme.shapeLineStyles = effectTheme.shapeLineStyles;
        constructedTheme.shapeFillStyles = effectTheme.shapeFillStyles;
        constructedTheme.shapeLineTypes = effectTheme.shapeLineTypes;
        constructedTheme.shapeEffectStyles = effectTheme.shapeEffectStyles;
        constructedTheme.connectorEffectStyles = effectTheme.connectorEffectStyles;
        return Optional.of(constructedTheme);
    }

    /**
     * Styles nested shapes first, then this one, using the same variant index throughout. Fill,
     * line and font come first, then effects, then arrow and line details for one-dimensional
     * shapes, and finally the contrast adjustments that read the colours those steps resolved.
     */
    public void applyStyleToShape(VsdxShape shape, int varColorIndex) {
        if (shape == null) return;

        if (shape.getShapes() != null) {
            for (VsdxShape sh : shape.getShapes().shapes) {
                applyStyleToShape(sh, varColorIndex);
            }
        }

        // Quick-style values arrive as strings; the colour values pick a colour, the matrix values
        // pick a style entry.
        int qsVariation = SchemeUtils.convertInt(shape.getQuickStyleVariation());
        int qsFillColor = SchemeUtils.convertInt(shape.getQuickStyleFillColor());
        int qsLineColor = SchemeUtils.convertInt(shape.getQuickStyleLineColor());
        int qsFontColor = SchemeUtils.convertInt(shape.getQuickStyleFontColor());
        int qsShadowColor = SchemeUtils.convertInt(shape.getQuickStyleShadowColor());

        int qsFillMatrix = SchemeUtils.convertInt(shape.getQuickStyleFillMatrix());
        int qsLineMatrix = SchemeUtils.convertInt(shape.getQuickStyleLineMatrix());
        int qsFontMatrix = SchemeUtils.convertInt(shape.getQuickStyleFontMatrix());
        int qsEffectMatrix = SchemeUtils.convertInt(shape.getQuickStyleEffectsMatrix());

        // The style object returned here is reused below: its resolved foreground colour or first
        // gradient stop becomes the reference fill colour for the contrast checks.
        VsdxShapeStyle fillStyle = getFillShapeStyle(varColorIndex, qsFillMatrix, qsFillColor, shape.isOneD());
        applyFillStyle(shape, fillStyle);

        VsdxShapeStyle lineStyle = getLineShapeStyle(varColorIndex, qsLineMatrix, qsLineColor, shape.isOneD());
        applyLineStyle(shape, lineStyle);

        VsdxShapeStyle fontStyle = getFontShapeStyle(varColorIndex, qsFontMatrix, qsFontColor, shape.isOneD());
        applyFontStyle(shape, fontStyle);

        // Example: effect matrix 3 gives effect index 2, which selects connectorEffectStyles[2] on
        // a one-dimensional shape and shapeEffectStyles[2] on any other.
        final int effectIdx = getEffectIdx(varColorIndex, qsEffectMatrix);
        VsdxShapeStyle effectsStyle = shape.isOneD() ?
                connectorEffectStyles[effectIdx % 3] :
                shapeEffectStyles[effectIdx % 6];

        // Colour effects such as shadows take their colour from the shadow quick-style colour,
        // with "phClr" in the effect's label replaced by that colour.
        for (ColorEffect effect : effectsStyle.colorEffects) {
            String shadowBaseColor = getColorFromMatrix(varColorIndex, qsShadowColor);
            String resultingColor = convertLabelToColor(effect.colorLabel(), shadowBaseColor);
            effect.applyToShape(shape, resultingColor);
        }
        for (Effect effect : effectsStyle.effects) {
            effect.applyToShape(shape);
        }

        // Only one-dimensional shapes get arrows, pattern and rounding; isConnector then picks
        // between connector and shape line types.
        if (shape.isOneD()) {
            VsdxShapeStyle lineStyleEx = getLineExShapeStyle(qsLineMatrix, shape.isConnector());
            applyLineStyleEx(shape, lineStyleEx);
        }

        // Requires at least one gradient stop colour when the style enables a gradient, since the
        // first stop stands in for the fill colour.
        String fillColor = ("1".equals(fillStyle.FillGradientEnabled)) ?
                fillStyle.gradientStopColors.get(0) :
                fillStyle.FillForegroundColor;

        // Bit 2 recolours text against fill and line, bit 4 the line against the fill, and bit 8
        // the fill against the line. The bits are independent, so 14 applies all three.
        if ((qsVariation & 2) == 2) {
            shape.getCharacter().setColor(
                    evaluateContrastColor(shape.getCharacter().getColor(), fillColor, lineStyle.LineColor)
            );

            if (shape.getCharacters() != null) {
                for (VsdxCharacter c : shape.getCharacters()) {
                    c.setColor(
                            evaluateContrastColor(c.getColor(), fillColor, lineStyle.LineColor)
                    );
                }
            }
        }
        if ((qsVariation & 4) == 4) {
            shape.setLineColor(
                    evaluateContrastColor(shape.getLineColor(), fillColor)
            );
        }
        if ((qsVariation & 8) == 8) {
            shape.setFillForegnd(
                    evaluateContrastColor(shape.getFillForegnd(), lineStyle.LineColor)
            );
        }
    }

    /**
     * Matrix values from 100 whose last digit is 0 to 3 go through the variant's style table.
     * Example: 102 in the default theme gives effectIdx 2. Any other value uses its last digit
     * minus one, floored at 0: 105 gives 4 and 0 gives 0.
     */
    private int getEffectIdx(int variantId, int qsEffectMatrix) {
        if (qsEffectMatrix >= 100 && qsEffectMatrix % 10 < 4) {
            VsdxVariant currentVariant = (0 <= variantId && variantId < variants.size()) ?
                    variants.get(variantId) : null;
            final int id = qsEffectMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = (currentVariant != null &&
                    currentVariant.variantStyles != null &&
                    id < currentVariant.variantStyles.size()) ?
                    currentVariant.variantStyles.get(id) : null;
            // Falls back to the raw last digit when the variant or its style entry is missing.
            return (style != null) ? style.effectIdx : id;
        } else {
            return Math.max(qsEffectMatrix % 10 - 1, 0);
        }
    }

    private VsdxShapeStyle getFillShapeStyle(int variantId, int qsFillMatrix, int qsFillColor, boolean isOneDimensional) {
        // qsFillColor selects the variation color, qsFillMatrix the fill style
        String baseColor = getColorFromMatrix(variantId, qsFillColor);

        final int fillId;

        // Example: fill matrix 101 under variant 0 reads variantStyles[1].fillId, while fill
        // matrix 4 gives fill id 3 and fill matrix 0 stays 0.
        if (qsFillMatrix >= 100 && qsFillMatrix % 10 < 4) {
            VsdxVariant currentVariant = (variants != null && 0 <= variantId && variantId < variants.size()) ?
                    variants.get(variantId) : null;
            final int id = qsFillMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = (currentVariant != null &&
                    currentVariant.variantStyles != null &&
                    id < currentVariant.variantStyles.size()) ?
                    currentVariant.variantStyles.get(id) : null;
            fillId = (style != null) ? style.fillId : (qsFillMatrix % 10);
        } else {
            fillId = qsFillMatrix % 10 > 0 ?
                    qsFillMatrix % 10 - 1 :
                    qsFillMatrix % 10;
        }
        // Fill ids wrap to the array size: fill id 7 on a shape selects shapeFillStyles[1], and on
        // a connector selects connectorFillStyles[1].
        VsdxShapeStyle fillStyle = isOneDimensional ?
                connectorFillStyles[fillId % 3] :
                shapeFillStyles[fillId % 6];

        // Resolved colours are written back into the style object held in the theme's array, so it
        // carries the colours of the latest call until the next one overwrites them.
        if (fillStyle.FillForegroundProperties != null) {
            // The label is first turned into a colour, with "phClr" taking the quick-style base
            // colour, and then passed through mergeColorWithStyles together with that property's
            // own settings.
            fillStyle.FillForegroundColor = convertLabelToColor(
                    fillStyle.FillForegroundProperties.Color_2,
                    baseColor
            );
            fillStyle.FillForegroundColor = fillStyle.FillForegroundProperties.mergeColorWithStyles(
                    fillStyle.FillForegroundColor
            );
        }
        if (fillStyle.FillBackgroundProperties != null) {
            fillStyle.FillBackgroundColor = convertLabelToColor(
                    fillStyle.FillBackgroundProperties.Color_2,
                    baseColor
            );
            fillStyle.FillBackgroundColor = fillStyle.FillBackgroundProperties.mergeColorWithStyles(
                    fillStyle.FillBackgroundColor
            );
        }
        // Builds a new stop list on every call, one resolved colour per stop property, in the same
        // order as the properties.
        if (fillStyle.gradientStopsProperties != null) {
            fillStyle.gradientStopColors = new ArrayList<>();
            for (VsdxColorProperties gradColor : fillStyle.gradientStopsProperties) {
                String color = convertLabelToColor(
                        gradColor.Color_2,
                        baseColor
                );
                color = gradColor.mergeColorWithStyles(color);
                fillStyle.gradientStopColors.add(color);
            }
        }

        return fillStyle;
    }

    private VsdxShapeStyle getLineShapeStyle(int variantId, int qsLineMatrix, int qsLineColor, boolean isOneDimensional) {
        // qsLineColor selects the variation color, qsLineMatrix the line style

        final int lineId;
        // Unlike fill and effect, any value from 100 up uses the variant table, indexed by the
        // last digit; a value like 105 falls back to id 5 when the variant has only four styles.
        if (qsLineMatrix >= 100) {
            VsdxVariant currentVariant = (variants != null && 0 <= variantId && variantId < variants.size()) ?
                    variants.get(variantId) : null;
            final int id = qsLineMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = (currentVariant != null &&
                    currentVariant.variantStyles != null &&
                    id < currentVariant.variantStyles.size()) ?
                    currentVariant.variantStyles.get(id) : null;
            lineId = (style != null) ? style.lineId : (qsLineMatrix % 10);
        } else {
            // Below 100 the whole value, not only its last digit, is reduced by one: 7 becomes 6,
            // which selects shapeLineStyles[0].
            lineId = qsLineMatrix > 0 ? qsLineMatrix - 1 : qsLineMatrix;
        }
        VsdxShapeStyle lineStyle = isOneDimensional ?
                connectorLineStyles[lineId % 3] :
                shapeLineStyles[lineId % 6];

        // The base colour is resolved even when the style has no line properties; in that case
        // LineColor keeps whatever value the style object already holds.
        String baseColor = getColorFromMatrix(variantId, qsLineColor);
        // A line with no fill has no colour properties and keeps no colour, as a fill does.
        if (lineStyle.LineProperties != null) {
            lineStyle.LineColor = convertLabelToColor(
                    lineStyle.LineProperties.Color_2,
                    baseColor
            );
            lineStyle.LineColor = lineStyle.LineProperties.mergeColorWithStyles(
                    lineStyle.LineColor
            );
        }

        return lineStyle;
    }

    private VsdxShapeStyle getFontShapeStyle(int variantId, int qsFontMatrix, int qsFontColor, boolean isOneDimensional) {
        // qsFontColor selects the variation color, qsFontMatrix the font style
        String baseColor = getColorFromMatrix(variantId, qsFontColor);

        final int fontId;
        // Index selection is the same as for lines: last digit through the variant table from 100
        // up, otherwise the value minus one.
        if (qsFontMatrix >= 100) {
            VsdxVariant currentVariant = (variants != null && 0 <= variantId && variantId < variants.size()) ?
                    variants.get(variantId) : null;
            final int id = qsFontMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = (currentVariant != null &&
                    currentVariant.variantStyles != null &&
                    id < currentVariant.variantStyles.size()) ?
                    currentVariant.variantStyles.get(id) : null;
            fontId = (style != null) ? style.fontId : (qsFontMatrix % 10);
        } else {
            fontId = qsFontMatrix > 0 ? qsFontMatrix - 1 : qsFontMatrix;
        }
        VsdxShapeStyle fontStyle = isOneDimensional ?
                connectorFontStyles[fontId % 3] :
                shapeFontStyles[fontId % 6];
        // FontProperties is dereferenced without a check, so every font style reached here must
        // have it.
        fontStyle.FontColor = convertLabelToColor(
                fontStyle.FontProperties.Color_2,
                baseColor
        );
        fontStyle.FontColor = fontStyle.FontProperties.mergeColorWithStyles(
                fontStyle.FontColor
        );
        return fontStyle;
    }

    /**
     * Negative values count as 0 and any value from 100 up selects type 0. The remainder against
     * the array length wraps the rest, so value 5 with three types selects index 2; an empty array
     * throws ArithmeticException.
     */
    private VsdxShapeStyle getLineExShapeStyle(int qsLineMatrix, boolean isConnector) {
        // qsLineMatrix selects the simple line type (arrows, pattern, rounding)
        qsLineMatrix = Math.max(0, qsLineMatrix);
        final int exId = qsLineMatrix >= 100 ? 0 : qsLineMatrix;
        if (isConnector) {
            return connectorLineTypes[exId % connectorLineTypes.length];
        } else {
            return shapeLineTypes[exId % shapeLineTypes.length];
        }
    }

    /**
     * Values above 8 refer to variant colours. Example: 102 on a non-monotone variant gives
     * varColor3, and 150 on a monotone variant gives varColor1. Without variations the reduced
     * number falls through to the scheme lookup below.
     */
    private String getColorFromMatrix(int variantId, int qsColor) {
        if (qsColor > 8) {
            VsdxVariant currentVariant = (variants != null && 0 <= variantId && variantId < variants.size()) ?
                    variants.get(variantId) : null;
            qsColor = (qsColor < 200 && currentVariant != null && currentVariant.isMonotone) ? 1 : ((qsColor % 10) + 1);
            if (currentVariant != null && currentVariant.colorSchemeVariations != null) {
                return currentVariant.colorSchemeVariations.get("varColor" + qsColor);
            }
        }
        // The assert checks only when assertions are enabled. Below it, 0 maps to dk1, 1 to lt1, 8
        // to the background, and 2 to 7 map to accent1 to accent6.
        assert qsColor <= 8;
        return switch (qsColor) {
            case 0 -> colorScheme.get("dk1");
            case 1 -> colorScheme.get("lt1");
            case 8 -> backgroundColor;
            default -> colorScheme.get("accent" + (qsColor - 1));
        };
    }

    /**
     * "phClr" is the placeholder for the caller's colour. A label listed in
     * VsdxThemeParser.COLOR_TYPES is looked up in the scheme, and anything else, such as a literal
     * colour or null, is returned unchanged.
     */
    private String convertLabelToColor(String color, String styleColor) {
        if ("phClr".equals(color)) {
            return styleColor;
        } else {
            for (String type : VsdxThemeParser.COLOR_TYPES) {
                if (type.equals(color)) {
                    return colorScheme.get(color);
                }
            }
        }
        return color;
    }

    /**
     * The shape's main character entry and every entry in its character list are handled alike;
     * themed styles are reset to "0".
     */
    private void applyFontStyle(VsdxShape shape, VsdxShapeStyle fontStyle) {
        if (VsdxUtils.isThemed(shape.getCharacter().getColor())) {
            shape.getCharacter().setColor(fontStyle.FontColor);
        }
        if (VsdxUtils.isThemed(shape.getCharacter().getStyle())) {
            shape.getCharacter().setStyle("0");
        }

        if (shape.getCharacters() != null) {
            for (VsdxCharacter c : shape.getCharacters()) {
                if (VsdxUtils.isThemed(c.getColor())) {
                    c.setColor(fontStyle.FontColor);
                }
                if (VsdxUtils.isThemed(c.getStyle())) {
                    c.setStyle("0");
                }
            }
        }
    }

    private void applyLineStyle(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.getLineColor())) {
            shape.setLineColor(lineStyle.LineColor);
        }
        if ((lineStyle.LineWeight != null) &&
                VsdxUtils.isThemed(shape.getLineWeight())) {
            // Theme line widths are in EMU. Dividing by 12700 gives points and then by 72 gives
            // inches: 9525 EMU becomes 0.75 pt, about 0.0104 in.
            final int EMU_IN_ONE_PT = 12700;
            final int PTS_IN_INCHES = 72;
            double lineWeight = Double.parseDouble(lineStyle.LineWeight);
            lineWeight = lineWeight / EMU_IN_ONE_PT;
            lineWeight = lineWeight / PTS_IN_INCHES;
            shape.setLineWeight(Double.toString(lineWeight));
        }
        if ((lineStyle.LineCap != null) &&
                VsdxUtils.isThemed(shape.getLineCap())) {
            String capValue = "0";
            // Maps rnd to 0, sq to 1 and flat to 2; any other cap name also yields 0.
            switch (lineStyle.LineCap) {
                case "rnd":
                    capValue = "0";
                    break;
                case "sq":
                    capValue = "1";
                    break;
                case "flat":
                    capValue = "2";
                    break;
            }
            shape.setLineCap(capValue);
        }
        // A themed line transparency becomes fully opaque.
        if (VsdxUtils.isThemed(shape.getLineColorTrans())) {
            shape.setLineColorTrans("0");
        }
    }

    /**
     * Each arrow, pattern and rounding value is copied from the line type only where the shape
     * marks it as themed.
     */
    private void applyLineStyleEx(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.getBeginArrow())) {
            shape.setBeginArrow(lineStyle.BeginArrow);
        }
        if (VsdxUtils.isThemed(shape.getBeginArrowSize())) {
            shape.setBeginArrowSize(lineStyle.BeginArrowSize);
        }
        if (VsdxUtils.isThemed(shape.getEndArrow())) {
            shape.setEndArrow(lineStyle.EndArrow);
        }
        if (VsdxUtils.isThemed(shape.getEndArrowSize())) {
            shape.setEndArrowSize(lineStyle.EndArrowSize);
        }
        if (VsdxUtils.isThemed(shape.getLinePattern())) {
            shape.setLinePattern(lineStyle.LinePattern);
        }
        if (VsdxUtils.isThemed(shape.getRounding())) {
            shape.setRounding(lineStyle.Rounding);
        }
    }

    private void applyFillStyle(VsdxShape shape, VsdxShapeStyle fillStyle) {
        // Runs before the stop handling, because the value just set decides whether stops are
        // written.
        if (VsdxUtils.isThemed(shape.getFillGradientEnabled())) {
            shape.setFillGradientEnabled(fillStyle.FillGradientEnabled);
        }
        /*
        Feed gradient stops
         */
        if ("1".equals(shape.getFillGradientEnabled()) &&
                fillStyle.gradientStopColors != null) {
            // Stops beyond the shape's existing rows are appended with a matching ID and position
            // "0". Existing rows change only where their colour or position is themed, and a null
            // row is skipped.
            for (int i = 0; i < fillStyle.gradientStopColors.size(); i++) {
                if (i < shape.getFillGradient().rows.size()) {
                    VsdxGradientStops.VsdxGradientStopsRow row = shape.getFillGradient().rows.get(i);
                    if (row != null) {
                        if (VsdxUtils.isThemed(row.GradientStopColor)) {
                            row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                        }
                        if (VsdxUtils.isThemed(row.GradientStopPosition)) {
                            row.GradientStopPosition = "0";
                        }
                    }
                } else {
                    VsdxGradientStops.VsdxGradientStopsRow row = new VsdxGradientStops.VsdxGradientStopsRow();
                    row.ID = String.valueOf(i);
                    row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                    row.GradientStopPosition = "0";
                    shape.getFillGradient().rows.add(row);
                }
            }

            // Leftover themed rows are flagged for deletion rather than removed. Example: with 3
            // stop colours and 5 rows, rows 3 and 4 get Del "1" if their colour is themed.
            for (int i = fillStyle.gradientStopColors.size(); i < shape.getFillGradient().rows.size(); i++) {
                VsdxGradientStops.VsdxGradientStopsRow row = shape.getFillGradient().rows.get(i);
                if (VsdxUtils.isThemed(row.GradientStopColor)) {
                    row.Del = "1";
                }
            }
        }
        if (VsdxUtils.isThemed(shape.getFillPattern())) {
            shape.setFillPattern(fillStyle.FillPattern);
        }
        // The foreground and background colours here are the ones getFillShapeStyle just resolved
        // for this shape's quick-style colour.
        if (VsdxUtils.isThemed(shape.getFillForegnd())) {
            shape.setFillForegnd(fillStyle.FillForegroundColor);
        }
        if (VsdxUtils.isThemed(shape.getFillForegndTrans())) {
            shape.setFillForegndTrans("0");
        }
        if (VsdxUtils.isThemed(shape.getFillBkgnd())) {
            shape.setFillBkgnd(fillStyle.FillBackgroundColor);
        }
        if (VsdxUtils.isThemed(shape.getFillGradientDir())) {
            shape.setFillGradientDir(fillStyle.FillGradientDir);
        }
        if (VsdxUtils.isThemed(shape.getFillGradientAngle())) {
            shape.setFillGradientAngle(fillStyle.FillGradientAngle);
        }
    }

    /**
     * Acts only when both the theme background and the current colour are hex, comparing HSL
     * lightness (index 2). A colour whose lightness is far enough from the background is kept as
     * it is.
     */
    private String evaluateContrastColor(String baseColor, String... colors) {
        if (VsdxColorParser.isHex(backgroundColor) &&
                VsdxColorParser.isHex(baseColor)) {
            final double ABSOLUTE_DIFFERENCE_IN_LUMINANCE = 0.1666;
            final double BACKGROUND_MINIMAL_LUMINANCE = 0.7292;
            double lumBackground = VsdxColorParser.hexToHsl(backgroundColor)[2];
            double lumCurrentColor = VsdxColorParser.hexToHsl(baseColor)[2];
            if (Math.abs(lumBackground - lumCurrentColor) <= ABSOLUTE_DIFFERENCE_IN_LUMINANCE) {
                // On a background at or below the lightness limit, a colour that is too close is
                // replaced by white.
                if (lumBackground <= BACKGROUND_MINIMAL_LUMINANCE) {
                    return "#FFFFFF";
                } else {
                    double maxDiff = -1;
                    String maxDiffColor = "";
                    for (String color : colors) {
                        if (VsdxColorParser.isHex(color)) {
                            double lumColor = VsdxColorParser.hexToHsl(color)[2];
                            double absDiff = Math.abs(lumColor - lumBackground);
                            if (absDiff > maxDiff) {
                                maxDiff = absDiff;
                                maxDiffColor = color;
                            }
                        }
                    }
                    // Keeps the original colour when no candidate is hex.
                    return (maxDiff == -1) ? baseColor : maxDiffColor;
                }
            } else {
                return baseColor;
            }
        }
        return baseColor;
    }

    // region GETTERS
    public int getId() {
        return id;
    }

    public int getConnectorSchemeId() {
        return connectorSchemeId;
    }

    public int getEffectSchemeId() {
        return effectSchemeId;
    }

    public int getColorSchemeId() {
        return colorSchemeId;
    }

    public int getFontSchemeId() {
        return fontSchemeId;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Map<String, String> getColorScheme() {
        return colorScheme;
    }

    /**
     * Returns the live list and, below, the live arrays, so changes made by a caller reach this
     * theme and any constructed theme sharing them.
     */
    public List<VsdxVariant> getVariants() {
        return variants;
    }

    public VsdxShapeStyle[] getShapeFillStyles() {
        return shapeFillStyles;
    }

    public VsdxShapeStyle[] getShapeLineStyles() {
        return shapeLineStyles;
    }

    public VsdxShapeStyle[] getShapeEffectStyles() {
        return shapeEffectStyles;
    }

    public VsdxShapeStyle[] getShapeFontStyles() {
        return shapeFontStyles;
    }

    public VsdxShapeStyle[] getShapeLineTypes() {
        return shapeLineTypes;
    }

    public VsdxShapeStyle[] getConnectorFillStyles() {
        return connectorFillStyles;
    }

    public VsdxShapeStyle[] getConnectorLineStyles() {
        return connectorLineStyles;
    }

    public VsdxShapeStyle[] getConnectorEffectStyles() {
        return connectorEffectStyles;
    }

    public VsdxShapeStyle[] getConnectorFontStyles() {
        return connectorFontStyles;
    }

    public VsdxShapeStyle[] getConnectorLineTypes() {
        return connectorLineTypes;
    }
    //endregion
}
