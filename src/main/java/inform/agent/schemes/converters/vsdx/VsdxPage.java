/*
 * Holds one page's settings as raw strings, plus its layers, shapes, connects and comments in
 * lists that the getters return directly. Line-jump settings are resolved on demand. A page value
 * is used when set; otherwise findCellValueInStyle walks the line-style inheritance chain in
 * vsdx.styles. The code and type results are cached in int fields that start at the UNDEFINED_INT
 * sentinel, while the jump sizes are recomputed on every call. findShapePath searches the nested
 * shape tree and returns the chain from a top-level shape down to the match.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.VsdxReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, содержащий информацию, относящуюся к странице
 * и вкладкам.
 */
public class VsdxPage {

    String ID;

    String Name;
    String ThemeIndex;
    String ColorSchemeIndex;
    String EffectSchemeIndex;
    String ConnectorSchemeIndex;
    String FontSchemeIndex;
    String VariationColorIndex;
    String LineStyle;
    String FillStyle;
    String TextStyle;

    String PageScale;
    String DrawingScale;
    String PageWidth;
    String PageHeight;
    String PageLeftMargin;
    String PageMeasureUnits;
    String PageRightMargin;
    String PageTopMargin;
    String PageBottomMargin;
    String XRulerOrigin;
    String YRulerOrigin;
    String Background;             // 1 - background page
    String BackPage;
    String PaperKind;
    String PrintPageOrientation;

    //----------------------------------------------------------------------
    // Параметры перескоков линий
    //----------------------------------------------------------------------
    static final int UNDEFINED_INT = -100;                  // неопределенное значение

    /**
     * Caches for getLineJumpCodeValue and getLineJumpType; UNDEFINED_INT means not yet computed,
     * so a result equal to -100 would be recomputed on each call.
     */
    int intLineJumpCode = UNDEFINED_INT;
    int intLineJumpType = UNDEFINED_INT;
    /**
     * Public and non-final, so any code can change the default returned by getLineJumpDefSize.
     */
    public static double LINE_JUMP_DEF_SIZE = 2.0;          // размер перескока в Visio (в mm)
    /**
     * Fallback jump type that getLineJumpType returns for any style value outside 2 to 9.
     */
    static int LINE_JUMP_DEF_TYPE = 1;

    /**
     * Raw page values; when one is null, the line-jump methods fall back to the line style chain.
     */
    String LineJumpCode;
    String LineJumpStyle;
    String LineJumpFactorX;
    String LineJumpFactorY;
    String LineToNodeX;
    String LineToNodeY;

    //----------------------------------------------------------------------
    // Контейнеры для данных
    //----------------------------------------------------------------------
    final List<VsdxLayer> layers = new ArrayList<>();
    final List<VsdxShape> shapes = new ArrayList<>();
    final List<VsdxConnect> connects = new ArrayList<>();
    final List<VsdxComment> comments = new ArrayList<>();

    //----------------------------------------------------------------------
    // Вычисленные значения
    //----------------------------------------------------------------------
    boolean isLandscape = false;                     // true - ориентация бумаги landscape

    public static int getUndefinedInt() { return UNDEFINED_INT; }
    
    public static double getLineJumpDefSize() { return LINE_JUMP_DEF_SIZE; }
    
    public static int getLineJumpDefType() { return LINE_JUMP_DEF_TYPE; }

    double avesID = 0D;

    /**
     * Owning document; its styles map drives findCellValueInStyle, which returns null when vsdx is
     * null.
     */
    final Vsdx vsdx;

    //----------------------------------------------------------------------
    // Конструктор.
    //----------------------------------------------------------------------
    public VsdxPage(Vsdx vsdx) { this.vsdx = vsdx; }

    //----------------------------------------------------------------------
    // рекурсивный спуск до нужного значения
    //----------------------------------------------------------------------
    private List<VsdxShape> findShape(String shapeId, List<VsdxShape> listShapes) {
        
        // A shape without children passes null here, which ends that branch of the search.
        if (listShapes == null) {
            return null;
        }
        
        assert (shapeId != null);
        // Direct children are checked before any descent, so a match at a shallower level wins
        // over a deeper one with the same ID.
        for (VsdxShape shape : listShapes) {
            if (shapeId.equals(shape.ID)) {
                List<VsdxShape> result = new ArrayList<>();
                result.add(shape);
                return result;
            }
        }
        
        // On a hit deeper down, the current shape is appended after the child's path, building the
        // list from the match up to the top level; e.g. shape 7 inside group 3 yields [7, 3].
        for (VsdxShape shape : listShapes) {
            List<VsdxShape> result = findShape(shapeId, shape.getVsdxShapes());
            if (result != null) {
                result.add(shape);
                return result;
            }
        }
        
        return null;
    }
    
    public VsdxShape[] findShapePath(String shapeId) {
        
        // A null or empty ID returns null without searching.
        if (shapeId == null || shapeId.isEmpty()) {
            return null;
        }
        
        List<VsdxShape> shapePath = findShape(shapeId, shapes);
        if (shapePath == null) {
            return null;
        }
        
        VsdxShape[] result = new VsdxShape[shapePath.size()];
        // Reverses the bottom-up list, so [7, 3] becomes [3, 7]: index 0 is the top-level shape
        // and the last element is the match itself.
        int i = 0, j = result.length - 1;
        for (; i < result.length; i++, j--) {
            result[j] = shapePath.get(i);
        }

        return result;
    }

    public int getLineJumpCodeValue() {
        
        if (intLineJumpCode == UNDEFINED_INT) {
            // An explicit page value takes precedence over the inherited line style.
            String strLineJumpCode = LineJumpCode != null ? LineJumpCode : findCellValueInStyle("LineJumpCode", VsdxStyle.TYPE.LINESTYLE);
            // The cast truncates toward zero, so 1.9 gives 1.
            intLineJumpCode = (int) VsdxUtils.convertDouble(strLineJumpCode, null);
        }
        
        return intLineJumpCode;
    }

    public int getLineJumpType() {
        
        if (intLineJumpType == UNDEFINED_INT) {
            String strLineJumpStyle = LineJumpStyle != null ? LineJumpStyle : findCellValueInStyle("LineJumpStyle", VsdxStyle.TYPE.LINESTYLE);
            int lineJumpStyle = (int) VsdxUtils.convertDouble(strLineJumpStyle, null);
            // Mapping: 2 gives 0, and 3 to 9 give the style minus 1 (e.g. 5 gives 4). Anything
            // else, including 0, 1 and values above 9, keeps the default 1.
            intLineJumpType = LINE_JUMP_DEF_TYPE;
            if (lineJumpStyle == 2) {
                intLineJumpType = 0;
            } else if (lineJumpStyle >= 3 && lineJumpStyle <= 9) {
                // надо отнять 1, чтобы попасть на индекс нужного типа перескока
                intLineJumpType = lineJumpStyle - 1;
            }
        }
        
        return intLineJumpType;
    }

    //----------------------------------------------------------------------
    // Для получения размеров
    //----------------------------------------------------------------------
    public double getLineJumpSizeX() {
        // Not cached: each call repeats both style lookups.
        String strLineJumpFactorX = LineJumpFactorX != null ? LineJumpFactorX : findCellValueInStyle("LineJumpFactorX", VsdxStyle.TYPE.LINESTYLE);
        String strLineToNodeX = LineToNodeX != null ? LineToNodeX : findCellValueInStyle("LineToNodeX", VsdxStyle.TYPE.LINESTYLE);

        // LineJumpFactorX используется как коэфициент для LineToNodeX (в мм)
        return VsdxUtils.convertDouble(strLineJumpFactorX, null) * VsdxReader.inchToMM(strLineToNodeX, null);
    }

    public double getLineJumpSizeY() {
        
        // Same computation as the X size, using the Y cells.
        String strLineJumpFactorY = LineJumpFactorY != null ? LineJumpFactorY : findCellValueInStyle("LineJumpFactorY", VsdxStyle.TYPE.LINESTYLE);
        String strLineToNodeY = LineToNodeY != null ? LineToNodeY : findCellValueInStyle("LineToNodeY", VsdxStyle.TYPE.LINESTYLE);

        return VsdxUtils.convertDouble(strLineJumpFactorY, null) * VsdxReader.inchToMM(strLineToNodeY, null);
    }
    
    //----------------------------------------------------------------------
    // Для поиска ячейки в ее стиле
    //----------------------------------------------------------------------
    public String findCellValueInStyle(String cellName, VsdxStyle.TYPE typeStyle) {

        if (vsdx == null || vsdx.styles == null) {
            return null;
        }

        // The walk starts at the page's own style ID for the requested kind; a kind not listed
        // leaves it null, and the method returns null.
        String idStyle = null;
        switch (typeStyle) {
            case LINESTYLE:     idStyle = this.LineStyle;
                break;
            case FILLSTYLE:     idStyle = this.FillStyle;
                break;
            case TEXTSTYLE:     idStyle = this.TextStyle;
                break;
            default:
                break;
        }

        while (idStyle != null) {

            // An ID missing from the styles map stops the walk with null.
            VsdxStyle style = vsdx.styles.get(idStyle);
            if (style == null) {
                return null;
            }

            // The nearest style that defines the cell wins, so a value in a derived style hides
            // one in its parent.
            if (style.cellValues != null && style.cellValues.containsKey(cellName)) {
                return style.cellValues.get(cellName);
            }

            // Follows the parent ID of the same kind; a null parent ends the loop, and the method
            // returns null.
            switch (typeStyle) {
                case LINESTYLE:   idStyle = style.LineStyleID;
                    break;
                case FILLSTYLE:   idStyle = style.FillStyleID;
                    break;
                case TEXTSTYLE:   idStyle = style.TextStyleID;
                    break;
                default:
                    return null;
            }
        }

        return null;
    }

    //----------------------------------------------------------------------
    // Геттеры и сеттеры
    //----------------------------------------------------------------------
    public String getID() { return ID; }
    public String getName() { return Name; }
    public String getThemeIndex() { return ThemeIndex; }
    public String getColorSchemeIndex() { return ColorSchemeIndex; }
    public String getEffectSchemeIndex() { return EffectSchemeIndex; }
    public String getConnectorSchemeIndex() { return ConnectorSchemeIndex; }
    public String getFontSchemeIndex() { return FontSchemeIndex; }
    public String getVariationColorIndex() { return VariationColorIndex; }
    public String getLineStyle() { return LineStyle; }
    public String getFillStyle() { return FillStyle; }
    public String getTextStyle() { return TextStyle; }
    public String getPageScale() { return PageScale; }
    public String getDrawingScale() { return DrawingScale; }
    public String getPageWidth() { return PageWidth; }
    public String getPageHeight() { return PageHeight; }
    public String getPageLeftMargin() {return PageLeftMargin; }
    public String getPageMeasureUnits() { return PageMeasureUnits; }
    public String getPageRightMargin() { return PageRightMargin; }
    public String getPageTopMargin() { return PageTopMargin; }
    public String getPageBottomMargin() { return PageBottomMargin; }
    public String getXRulerOrigin() { return XRulerOrigin; }
    public String getYRulerOrigin() { return YRulerOrigin; }
    public String getBackground() { return Background; }
    public String getBackPage() { return BackPage; }
    public String getPaperKind() { return PaperKind; }
    public String getPrintPageOrientation() { return PrintPageOrientation; }
    /**
     * Returns the raw cache, which stays UNDEFINED_INT until getLineJumpCodeValue has run; the
     * same holds for the type cache below until getLineJumpType runs.
     */
    public int getIntLineJumpCode() { return intLineJumpCode; }
    public int getIntLineJumpType() { return intLineJumpType; }
    public String getLineJumpCode() { return LineJumpCode; }
    public String getLineJumpStyle() { return LineJumpStyle; }
    public String getLineJumpFactorX() { return LineJumpFactorX; }
    public String getLineJumpFactorY() { return LineJumpFactorY; }
    public String getLineToNodeX() { return LineToNodeX; }
    public String getLineToNodeY() { return LineToNodeY; }

    //------ дополнительно вычисленные данные
    public List<VsdxLayer> getLayers() { return layers; }
    public List<VsdxShape> getShapes() { return shapes; }
    public List<VsdxConnect> getConnects() { return connects; }
    public List<VsdxComment> getComments() { return comments; }
    public boolean isLandscape() { return isLandscape; }
    public double getAvesID() { return avesID; }
    public Vsdx getVsdx() { return vsdx; }

    public void setAvesID(double value) { avesID = value; }
}
