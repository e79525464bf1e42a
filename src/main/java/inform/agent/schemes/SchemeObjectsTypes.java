/*
 * Integer codes for object kinds in a scheme document, with static predicates that classify a code
 * either by its numeric range or by membership in a fixed set. ObjTypeIsBG and ObjTypeIsProp test
 * a range bounded by constants. ObjTypeIsMeta tests literal bounds. ObjTypeIsLayer and
 * ObjTypeIsText test a fixed list of codes. ObjTypeIsShape combines two of them: it takes the
 * graphic range and removes the layer codes. The class holds no state, so every predicate is a
 * pure function of its argument.
 */
package inform.agent.schemes;

/**
 * Типы объектов в документе Схема.<br>
 * Отрицательные значения - свойства документа.<br>
 * Диапазон от 101 - дополнительные структуры, не являющиеся графическими объектами.<br>
 * Диапазон от 201 - графические объекты: фигуры, слои и т.д.
 */
public class SchemeObjectsTypes {

    /* свойствa */
    public static final int TYPE_OBJ_PROP_HIT_PRECISION = -1;
    /**
     * Property codes run downward one by one from -1 to -34 with no gaps. ObjTypeIsProp therefore
     * accepts each of them by sign alone, and a new property must take the next negative value to
     * stay in that set.
     */
    public static final int TYPE_OBJ_PROP_GRID_STEP_X = -2;
    public static final int TYPE_OBJ_PROP_GRID_STEP_Y = -3;
    public static final int TYPE_OBJ_PROP_MAP_GRID_STEP_X = -4;
    public static final int TYPE_OBJ_PROP_MAP_GRID_STEP_Y = -5;
    public static final int TYPE_OBJ_PROP_MAIN_RENDERING_PART = -6;
    public static final int TYPE_OBJ_PROP_ZOOMING_STEP = -7;
    public static final int TYPE_OBJ_PROP_SNAP_TO_GRID = -8;
    public static final int TYPE_OBJ_PROP_SNAP_TO_MAP_GRID = -9;
    public static final int TYPE_OBJ_PROP_SNAP_TO_NEAREST = -10;
    public static final int TYPE_OBJ_PROP_SHOW_GRID = -11;
    public static final int TYPE_OBJ_PROP_SHOW_MAP_GRID = -12;
    public static final int TYPE_OBJ_PROP_SHOW_PRIM_INS_DIALOG = -13;
    public static final int TYPE_OBJ_PROP_UNDO_REDO_DEEPNES = -14;
    public static final int TYPE_OBJ_PROP_ZOOM_SENSIVITY = -15;
    public static final int TYPE_OBJ_PROP_COLOR = -16;
    public static final int TYPE_OBJ_PROP_SIMPLE_PASTE = -17;
    public static final int TYPE_OBJ_PROP_DRAW_ARROWS = -18;
    public static final int TYPE_OBJ_PROP_REPER_PRIM = -19;
    /**
     * Codes without the PROP prefix, such as this one and -24 to -26, are still negative, so
     * ObjTypeIsProp also classifies them as properties.
     */
    public static final int TYPE_OBJ_CONF_VIEW_FORM = -20;
    public static final int TYPE_OBJ_PROP_PRIM_INS_FLAGS = -21;
    public static final int TYPE_OBJ_PROP_ALIGN = -22;
    public static final int TYPE_OBJ_PROP_UNITS = -23;
    public static final int TYPE_OBJ_SCHEME_SCRIPT_TEXT = -24;
    public static final int TYPE_OBJ_SCHEME_TRANSPARENT_SELECTION = -25;
    public static final int TYPE_OBJ_SCHEME_SOLVE_CONFLICTS = -26;
    public static final int TYPE_OBJ_PROP_INS_METHOD = -27;
    public static final int TYPE_OBJ_PROP_ACL = -28;
    public static final int TYPE_OBJ_PROP_LIB_SELECTION = -29;
    public static final int TYPE_OBJ_PROP_DIM_STYLE = -30;  //Стиль размерной линии для документа
    public static final int TYPE_OBJ_PROP_NEED_BLINK = -31;  //Признак необходимости мигания
    public static final int TYPE_OBJ_PROP_SHOW_SHAPE_HINT = -32;  //управление видимостью индикаторов во всплывающей подсказке на объект
    public static final int TYPE_OBJ_PROP_SNAP_POINTS = -33;  //Настройка точек привязки "объектный захват"
    public static final int TYPE_OBJ_PROP_PAGE_LAYOUT = -34;  // параметры печатной страницы и формата

    /* дополнительные структуры, не достигшие уровня объекта */
    public static final int TYPE_OBJ_PROP_HYPERLINKPATH = 101;
    /**
     * Auxiliary structure codes are consecutive from 101 upward. ObjTypeIsMeta checks literal
     * bounds rather than these constants, so a renumbering here must be mirrored there.
     */
    public static final int TYPE_OBJ_NONVISUAL_COMPONENT = 102;
    public static final int TYPE_OBJ_PRINT_PROP = 103; // параметры печати
    public static final int TYPE_OBJ_NODE_LIBRARY_PRIMITIVES = 104;
    public static final int TYPE_OBJ_NODE_LIBRARY_STYLES = 105;
    public static final int TYPE_OBJ_NODE_SCHEME_DATABIND = 106;
    public static final int TYPE_OBJ_NODE_FIND = 107;
    public static final int TYPE_OBJ_NODE_TOPOLOGY = 108;
    public static final int TYPE_OBJ_NODE_LAYER = 109;
    public static final int TYPE_OBJ_NODE_PICTURE = 110;
    public static final int TYPE_OBJ_LAYER_ACL = 111;
    public static final int TYPE_OBJ_NET = 112; // Тип параметров сети
    public static final int TYPE_OBJ_LAYERS_CONFIG = 113;
    public static final int TYPE_OBJ_SCH_LAYER = 114;
    public static final int TYPE_OBJ_DIM_STYLE = 115;
    public static final int TYPE_OBJ_PAGE = 116; // параметры стр. схемы
    public static final int TYPE_OBJ_INTERNAL_PRIM = 117; //инлайновые прим. в документе
    public static final int TYPE_OBJ_DIAGRAM_TABLE = 118; //объекты-таблица диаграмм

    /* производные от базового графического объекта */
    public static final int TYPE_OBJ_GR_BASEGRAPHIC = 201;
    /**
     * Graphic codes are consecutive from 201. FIRST_SHAPE and LAST_SHAPE take their bounds from
     * constants in this block, so the range test follows any change to those two values.
     */
    public static final int TYPE_OBJ_GR_GRAPHICBLOCK = 202;
    public static final int TYPE_OBJ_GR_LAYER = 203;
    public static final int TYPE_OBJ_GR_PHXLAYER = 204;
    public static final int TYPE_OBJ_GR_TPLLAYER = 205;
    public static final int TYPE_OBJ_GR_GRAPHICINSERT = 206;
    public static final int TYPE_OBJ_GR_PHXGRAPHICINSERT = 207;
    public static final int TYPE_OBJ_GR_SIGN = 208;
    public static final int TYPE_OBJ_GR_BASESHAPE = 209;
    public static final int TYPE_OBJ_GR_POLYLINE = 210;
    public static final int TYPE_OBJ_GR_POLYGON = 211;
    public static final int TYPE_OBJ_GR_SPLINE = 212;
    public static final int TYPE_OBJ_GR_REGION = 213;
    public static final int TYPE_OBJ_GR_RECTANGLE = 214;
    public static final int TYPE_OBJ_GR_ELLIPSE = 215;
    public static final int TYPE_OBJ_GR_PIE = 216;
    public static final int TYPE_OBJ_GR_IMAGE = 217;
    public static final int TYPE_OBJ_GR_PHXIMAGE = 218;
    public static final int TYPE_OBJ_GR_VGPOINT = 219;
    public static final int TYPE_OBJ_GR_TEXTLINE = 220;
    public static final int TYPE_OBJ_GR_TEXTPOINT = 221;
    public static final int TYPE_OBJ_GR_RECTTEXTLINE = 222;
    public static final int TYPE_OBJ_GR_PARAGRAPH = 223;
    public static final int TYPE_OBJ_GR_ATTRIBUTE = 224;
    public static final int TYPE_OBJ_GR_ATTRIBUTEDEF = 225;
    public static final int TYPE_OBJ_GR_ATTRIBUTEREF = 226;
    public static final int TYPE_OBJ_GR_EXTERNALRECTANGLE = 227;
    public static final int TYPE_OBJ_GR_EXTERNALPOLY = 228;
    public static final int TYPE_OBJ_GR_EXTERNALBLOCK = 229;
    /**
     * Together with 203, 204 and 205, this is one of the four codes ObjTypeIsLayer recognises. It
     * lies inside the graphic range, which ObjTypeIsShape relies on to exclude it.
     */
    public static final int TYPE_OBJ_GR_SCHLAYER = 230;
    public static final int TYPE_OBJ_GR_DIM = 231;
    public static final int TYPE_OBJ_GR_CONTAINER = 232;
    public static final int TYPE_OBJ_GR_TABLE = 233;
    public static final int TYPE_OBJ_GR_GUIDE = 234;
    public static final int TYPE_OBJ_GR_DIAGRAM = 235;
    public static final int TYPE_OBJ_GR_SVG = 236;
    /* интервал типов модели */

    public static final int FIRST_SHAPE = TYPE_OBJ_GR_BASEGRAPHIC;
    /**
     * LAST_SHAPE equals 235, so ObjTypeIsBG accepts exactly 201 to 235 inclusive.
     */
    public static final int LAST_SHAPE = TYPE_OBJ_GR_DIAGRAM;

    /**
     * Inclusive range test: 201 and 235 return true, 200 and 236 return false, and layer codes
     * such as 203 also return true.
     */
    public static boolean ObjTypeIsBG(int ObjType) {
        return ((ObjType >= FIRST_SHAPE) && (ObjType <= LAST_SHAPE));
    }

    /**
     * Matches only the four codes 203, 204, 205 and 230; any other value, including ones outside
     * the graphic range, returns false.
     */
    public static boolean ObjTypeIsLayer(int ObjType) {
        return ((ObjType == TYPE_OBJ_GR_LAYER)
                || (ObjType == TYPE_OBJ_GR_PHXLAYER)
                || (ObjType == TYPE_OBJ_GR_TPLLAYER)
                || (ObjType == TYPE_OBJ_GR_SCHLAYER));
    }

    public static boolean ObjTypeIsShape(int ObjType) {
        // Example: 210 is in the graphic range and is not a layer, so the result is true. For 230,
        // ObjTypeIsBG is true and ObjTypeIsLayer is true, so the result is false.
        return (ObjTypeIsBG(ObjType) && !ObjTypeIsLayer(ObjType));
    }

    /**
     * Only 222, 223, 225 and 226 return true. The codes 220, 221 and 224 are not in this list and
     * return false.
     */
    public static boolean ObjTypeIsText(int ObjType) {
        return ((ObjType == TYPE_OBJ_GR_PARAGRAPH)
                || (ObjType == TYPE_OBJ_GR_ATTRIBUTEDEF)
                || (ObjType == TYPE_OBJ_GR_ATTRIBUTEREF)
                || (ObjType == TYPE_OBJ_GR_RECTTEXTLINE)
                );
    }

    public static boolean ObjTypeIsMeta(int ObjType) {
        // Uses literal bounds 101 and 115, not named constants. For example, 109 gives true, while
        // 100 and 201 give false.
        return ((ObjType >= 101) && (ObjType <= 115));
    }

    public static boolean ObjTypeIsProp(int ObjType) {
        // Any negative value is a property code; zero and all positive values return false.
        return (ObjType < 0);
    }
}
