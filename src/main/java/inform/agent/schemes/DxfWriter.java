/*
 * Exports a parsed Scheme as a DXF text drawing with an AC1015 header, encoded in Cp1251.
 * saveToStream parses and sorts the scheme, then calls a series of writers. Each writer points the
 * shared field sb at one StringBuilder fragment and appends group-code/value pairs to it. The
 * fragments are then joined in DXF file order, which differs from the order in which they were
 * built. Shapes and layers are built before the header properties, because $HANDSEED and
 * $LIMMIN/$LIMMAX depend on the handle counter, block count and point extents that those writers
 * produce. writeShape keeps engine.GTM and engine.tmpAngle as a save-and-restore stack while it
 * walks nested graphics. Block and insert definitions redirect sb into their own builders, which
 * are then appended to sbPhxBlocks.
 */
package inform.agent.schemes;

import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Every fragment builder, the handle counter, the block hash and the drawing limits are instance
 * fields that are never reset. A second saveToStream call on the same instance would therefore
 * append to the text of the first, so each instance serves a single export.
 */
public class DxfWriter {
    private static final String CONTINUOUS_LINE = "Continuous";
    /**
     * These are the names of the twelve LTYPE records written by writeLTypes. lineTypeByPattern
     * maps pen patterns 0 to 4 onto the first five of them.
     */
    private static final String SOLID_LINE = "_SOLID";
    private static final String DASH_LINE = "_DASH";
    private static final String DOT_LINE = "_DOT";
    private static final String DASHDOT_LINE = "_DASHDOT";
    private static final String DASHDOTDOT_LINE = "_DASHDOTDOT";
    private static final String ACADISO06W100_LINE = "ACADISO06W100";
    /**
     * These Cyrillic line-type names can be written because the output stream uses Cp1251,
     * matching the $DWGCODEPAGE value ANSI_1251 set in writeProps.
     */
    private static final String LEP_LINE = "ЛЭП";
    private static final String V_PR_LINE = "Водопровод";
    private static final String N_PR_LINE = "Нефтепр";
    private static final String P_PR_LINE = "Продуктопр.";
    private static final String OVR_LINE = "Овраги";
    private static final String SHT_LINE = "ШТРИХОВАЯ";
    /**
     * These are multiline style names. lineTypeByPrim returns them for shapes whose primitive
     * captions are ad, ovr or gd, and getMLineStyle maps each one to index 0, 1 or 2 of
     * mLineStyles.
     */
    private static final String AD_1MM_MLINE = "AD_1MM";
    private static final String OVR_1MM_MLINE = "OVR_1MM";
    private static final String GD_1MM_MLINE = "GD_1MM";

    /**
     * These primitive captions are compared case-insensitively by lineTypeByPrim to choose a
     * special line type.
     */
    private static final String LEP_PRIM_NAME = "lep";
    private static final String V_PR_PRIM_NAME = "v_pr";
    private static final String N_PR_PRIM_NAME = "n_pr";
    private static final String P_PR_PRIM_NAME = "p_pr";
    private static final String AD_PRIM_NAME = "ad";
    private static final String OVR_PRIM_NAME = "ovr";
    private static final String GD_PRIM_NAME = "gd";

    /**
     * " 1A" is the handle of the LAYER table written by writeTablesLayer. Every layer record
     * points back to it through group 330.
     */
    private static final String LEX_VALUE_1A = " 1A";
    /**
     * " 19" is the handle of the ACDBPLACEHOLDER object written in writeObjectsR2000, and each
     * layer record cites it in group 390.
     */
    private static final String LEX_VALUE_19 = " 19";
    private static final String LEX_VALUE_STANDARD = "STANDARD";

    /**
     * These coefficients relate font height to cap height, top margin and left margin. For
     * example, calcCapHeightByFontHeight(13.885) = 13.885 / 1.3885 = 10.0.
     */
    private static final double FONT_TXT_HEIGHT_COEF = 1.38850;
    private static final double FONT_TXT_MARGIN_TOP_COEF = 0.14893;
    private static final double FONT_TXT_MARGIN_LEFT_COEF = 0.28219;

    // коды прозрачности DXF (группа 440)
    private static final int DXF_TRANSPARENTS[] = {
        33554687, 33554684, 33554681, 33554679, 33554676, 33554674, 33554671,
        33554669, 33554666, 33554664, 33554661, 33554658, 33554656, 33554653, 33554651, 33554648, 33554646,
        33554643, 33554641, 33554638, 33554636, 33554633, 33554630, 33554628, 33554625, 33554623, 33554620,
        33554618, 33554615, 33554613, 33554610, 33554607, 33554605, 33554602, 33554600, 33554597, 33554595,
        33554592, 33554590, 33554587, 33554585, 33554582, 33554579, 33554577, 33554574, 33554572, 33554569,
        33554567, 33554564, 33554562, 33554559, 33554556, 33554554, 33554551, 33554549, 33554546, 33554544,
        33554541, 33554539, 33554536, 33554534, 33554531, 33554528, 33554526, 33554523, 33554521, 33554518,
        33554516, 33554513, 33554511, 33554508, 33554505, 33554503, 33554500, 33554498, 33554495, 33554493,
        33554490, 33554488, 33554485, 33554483, 33554480, 33554477, 33554475, 33554472, 33554470, 33554467,
        33554465, 33554462, 33554460, 33554457
    };

    /**
     * These are DXF colour indexes. colorToDxf returns DXF_BY_LAYER for a null colour and returns
     * the white and black codes directly, without searching DXF_COLORS.
     */
    private static final int DXF_BLACK     = 0x07;
    private static final int DXF_WHITE     = 0xFF;
    private static final int DXF_BY_LAYER  = 0x100;

    /**
     * RealPoint is a mutable Point2D whose x and y fields are read and written directly throughout
     * the writer, for example offset.x or dir.y. This avoids going through the getters.
     */
    public static class RealPoint extends Point2D {

        private double x = 0;
        private double y = 0;

        public RealPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * assign copies both coordinates from source into this point. It is used to carry
         * direction vectors from one multiline vertex to the next.
         */
        public void assign(RealPoint source) {
            this.x = source.x;
            this.y = source.y;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public void setLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * MLineStyle describes one multiline style. elements holds the per-element offsets that
     * writePolyline passes through getParam41, while the offsets in the style definition come from
     * the switch in writeMLineStyles.
     */
    class MLineStyle {

        private final String handle;
        private final String name;
        private final String desc;
        private final int elementsCount;
        private final int color;
        private final double scaleFactor;
        private final double[] elements;

        public MLineStyle(String name, String desc,
                int elementsCount, int color, double scaleFactor, double[] elements) {
            // The style's handle is taken from the shared counter when the style is constructed.
            // Styles are therefore numbered right after the line-type records, and the handle is
            // stored as hex text ready for group 5 and group 340.
            this.handle = Integer.toHexString(nextHandle());
            this.name = name;
            this.desc = desc;
            this.elementsCount = elementsCount;
            this.color = color;
            this.scaleFactor = scaleFactor;
            this.elements = elements;
        }
    }
    /**
     * mLineStyles stays null until writeMLineStyles runs. getMLineStyle indexes into it, so
     * writeMLineStyles must run before writeShapes.
     */
    MLineStyle[] mLineStyles = null;

    /**
     * This table lists the allowed lineweights in ascending order, in hundredths of a millimetre.
     * writeThickness rounds a width down to one of these entries, and the ascending order is what
     * makes its search correct.
     */
    private static final int DXF_LINE_WEIGHTS[] = {
        0,//  0.00 mm 
        5,//  0.05 mm 
        9,//  0.09 mm 
        13,//  0.13 mm 
        15,//  0.15 mm 
        18,//  0.18 mm 
        20,//  0.20 mm 
        25,//  0.25 mm 
        30,//  0.30 mm 
        35,//  0.35 mm 
        40,//  0.40 mm 
        50,//  0.50 mm 
        53,//  0.53 mm 
        60,//  0.60 mm 
        70,//  0.70 mm 
        80,//  0.80 mm 
        90,//  0.90 mm 
        100,//  1.00 mm 
        106,//  1.06 mm 
        120,//  1.20 mm 
        140,//  1.40 mm 
        158,//  1.58 mm 
        200,//  2.00 mm 
        211,//  2.11 mm 
    };

    /**
     * A BlockEntry is one block definition in blocksHash. Its sb holds the BLOCK text until
     * writeEndBlock copies that text into sbPhxBlocks. centerX and centerY keep the primitive
     * centre so that later inserts of the same primitive reuse it.
     */
    private static class BlockEntry implements DoubleHash.Entry {

        private final double id;
        private final String name;
        private double centerX = 0;
        private double centerY = 0;
        /**
         * Each block gets its own builder, so the block's text can be written while the main sb is
         * temporarily redirected, and then moved to sbPhxBlocks as one piece.
         */
        private final StringBuilder sb = new StringBuilder();

        public BlockEntry(double id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public double key() {
            return id;
        }
    }

    /**
     * blocksHash is keyed by block or primitive id, so each definition is written only once and
     * later occurrences only add an INSERT. Its size also feeds into $HANDSEED.
     */
    private final DoubleHash<BlockEntry> blocksHash = new DoubleHash<BlockEntry>();

    /**
     * s is the scheme being exported. It supplies the sorted shape and layer lists and the
     * primitive lookup.
     */
    private final Scheme s;
    private final SchemeEngine engine;
    /**
     * Every writeLex call appends to whatever sb points at. Section writers set it first, and the
     * block writers save it and restore it in finally.
     */
    private StringBuilder sb = null;   // указатель на текущий цельный фрагмент

    // цельные фрагменты экспортируемого содержимого
    private final StringBuilder sbHeader = new StringBuilder();
    /**
     * The builders are declared in the same order in which saveToStream concatenates them. Several
     * of them begin with ENDSEC or ENDTAB to close the section or table opened by the fragment
     * before them.
     */
    private final StringBuilder sbProps = new StringBuilder();
    private final StringBuilder sbTablesLType = new StringBuilder();
    private final StringBuilder sbLTypes = new StringBuilder();
    private final StringBuilder sbTablesLayer = new StringBuilder();
    private final StringBuilder sbLayers = new StringBuilder();
    private final StringBuilder sbTablesStyle = new StringBuilder();
    private final StringBuilder sbTablesView = new StringBuilder();
    private final StringBuilder sbTablesDimStyle2000 = new StringBuilder();
    private final StringBuilder sbTablesBlockRecord = new StringBuilder();
    /**
     * sbBlkRecs collects the BLOCK_RECORD entries for generated blocks. In the file they follow
     * the *MODEL_SPACE and *PAPER_SPACE records from writeTablesBlockRecord.
     */
    private final StringBuilder sbBlkRecs = new StringBuilder();
    private final StringBuilder sbBlocks = new StringBuilder();
    /**
     * sbPhxBlocks receives each finished BLOCK...ENDBLK definition. It sits after the model-space
     * and paper-space blocks and before sbShapes, whose ENDSEC closes the BLOCKS section.
     */
    private final StringBuilder sbPhxBlocks = new StringBuilder();
    private final StringBuilder sbShapes = new StringBuilder();
    private final StringBuilder sbObjectsR2000 = new StringBuilder();
    private final StringBuilder sbMLineStyles = new StringBuilder();
    private final StringBuilder sbEndOfDxf = new StringBuilder();
    /**
     * insertCounter is incremented once per writeInsertAsBlock call. It gives the inline block
     * names Phx_insert_1, Phx_insert_2 and so on, and it is added into $HANDSEED.
     */
    private int insertCounter = 0; // счетчик образов из блоков, для генерации имени инлайнового блока

    /**
     * This value is written as the $MEASUREMENT variable in writeProps.
     */
    int millimetres = 1;              // единицы чертежа: миллиметры
    /**
     * The handles hard-coded in the table and object sections, such as "  1" through " 1B", all
     * lie below 0x20. Generated handles therefore start here to stay clear of them.
     */
    int handle = 0x20;                // начальное значение управляемых идентификаторов
    /**
     * currentLayer is set in writeShapes whenever the shape's layer changes. writeName writes it
     * as group 8 on every entity, including entities inside block definitions.
     */
    String currentLayer = "";
    /**
     * layersCount includes layer "0" and every exported scheme layer, and it contributes to
     * $HANDSEED.
     */
    int layersCount = 0;
    /**
     * insertMode is true while writeInsert builds a primitive's block definition. In that mode
     * writePolyline maps pen pattern -1 to 0 and skips the primitive lookup, so no multiline or
     * special line type is used inside such blocks.
     */
    boolean insertMode = false;

    /**
     * The limits start at ±1e20 so that the first shape point replaces them. If no point is
     * written to sbShapes, these starting values go into $LIMMIN and $LIMMAX unchanged.
     */
    double limMinX = 1e20;
    double limMinY = 1e20;
    double limMaxX = -1e20;
    double limMaxY = -1e20;

    /**
     * stateHost receives optional progress and status messages. While it is null, every putState
     * call returns immediately.
     */
    private ServerSideHost stateHost;

    /**
     * The SchemeEngine holds the current transform (GTM), the accumulated angle, the current
     * layer, and the lookups that resolve actual colours, widths and pen patterns.
     */
    public DxfWriter(Scheme scheme) {
        this.s = scheme;
        engine = new SchemeEngine(s);
        engine.InitTmpProps();
    }

    /**
     * An exception from parsing, from any writer or from the status host propagates to the caller
     * before anything is written to out. The stream is written and closed only after every
     * fragment has been built.
     */
    public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
        this.putStateCaption("Выполняется экспорт схемы");
        this.putStateText("Статус: осуществляется подготовка к экспорту в DXF-файл");
        // парсинг объектов схемы
        s.parse(dbMgr, true);

        // Sorting happens before any writer runs. writeShapes and writeLayers walk s.SortShapes
        // and s.SortLayers, and the shape count also sets the progress maximum.
        s.sortObjects();
        this.putStateText("Статус: экспортируются типы линий");
        // Line types come first and multiline styles second, so both take the lowest generated
        // handles. writeMLineStyles must also run before writeShapes, because polylines look up
        // mLineStyles.
        writeLTypes();
        this.putStateText("Статус: экспортируется справочник мультилиний");
        writeMLineStyles();
        // The progress maximum is the total number of shapes. writeShapes reports each written
        // shape's list index, and the end of this method reports the full count.
        this.putStateProgressMax(s.SortShapes.size());
        this.putStateText("Статус: экспортируются фигуры");
        writeShapes();
        this.putStateText("Статус: экспортируются слои");
        // Layers are written after shapes, so their handles follow the entity handles. Their count
        // is fixed before writeProps needs it.
        writeLayers();
        this.putStateText("Статус: экспортируется заголовок");
        writeHeader();
        this.putStateText("Статус: экспортируются свойства");
        // writeProps runs after every writer that consumes handles, so the computed $HANDSEED is
        // above every handle already used.
        writeProps();
        this.putStateText("Статус: экспортируется таблица типов линий");
        writeTablesLType();
        this.putStateText("Статус: экспортируется таблица слоев");
        writeTablesLayer();
        this.putStateText("Статус: экспортируется таблица стилей");
        writeTablesStyle();
        this.putStateText("Статус: экспортируется таблица представления");
        writeTablesView();
        this.putStateText("Статус: экспортируется таблица размерных стилей");
        writeTablesDimStyle2000();
        this.putStateText("Статус: экспортируется таблица записей блоков");
        writeTablesBlockRecord();
        this.putStateText("Статус: экспортируются блоки");
        writeBlocks();
        this.putStateText("Статус: экспортируется окончание секции");
        writeEndOfDxf();
        this.putStateText("Статус: экспортируются словари");
        writeObjectsR2000();

        // теперь записываем фрагменты в поток
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "Cp1251"), true);
        try {
            // The append order defines the file layout: header, tables, blocks, generated blocks,
            // entities, the objects section, and then the EOF marker.
            pw.append(sbHeader);
            pw.append(sbProps);
            pw.append(sbTablesLType);
            pw.append(sbLTypes);
            pw.append(sbTablesLayer);
            pw.append(sbLayers);
            pw.append(sbTablesStyle);
            pw.append(sbTablesView);
            pw.append(sbTablesDimStyle2000);
            pw.append(sbTablesBlockRecord);
            pw.append(sbBlkRecs);
            pw.append(sbBlocks);
            pw.append(sbPhxBlocks);
            pw.append(sbShapes);
            pw.append(sbObjectsR2000);
            pw.append(sbMLineStyles);
            pw.append(sbEndOfDxf);
        } finally {
            pw.close();
        }
        // Once the writer is closed, the progress is set to its maximum.
        this.putStateProgressPosition(s.SortShapes.size());
        this.putStateText("Статус: DXF-файл сформирован");
    }

    //
    // базовые процедуры записи синтаксиса dxf
    //

    private void writeLex(String code, String value) {
        // writeLex writes each DXF group as two CRLF-terminated lines, first the code and then the
        // value. Callers pass codes already padded to three characters, such as "  0", " 10" or
        // "100".
        sb.append(code).append("\r\n");
        sb.append(value).append("\r\n");
    }

    private void writeLex(String code, int value) {
        sb.append(code).append("\r\n");
        sb.append(value).append("\r\n");
    }

    /**
     * Doubles are written using Java's default double-to-text conversion. Very large or very small
     * values therefore appear in exponent form, so the 1e-7 tolerances come out as "1.0E-7" and
     * the initial limits as "1.0E20".
     */
    private void writeLex(String code, double value) {
        sb.append(code).append("\r\n");
        sb.append(value).append("\r\n");
    }

    /**
     * writeHandle writes the current counter as hex in group 5 and then advances it. For example,
     * the first call writes "20" and leaves the counter at 0x21.
     */
    private void writeHandle() {
        writeLex("  5", Integer.toHexString(handle));
        handle++;
    }

    // управление идентификаторами
    private int nextHandle() {
        return handle++;
    }

    /**
     * writeName opens a DXF object named name and gives it the next handle. Records written into
     * sbLTypes or sbBlkRecs get the AcDbSymbolTableRecord marker. Everything else, including BLOCK
     * and ENDBLK, is treated as an entity carrying currentLayer.
     */
    private void writeName(String name, String sub, int transparent) {
        writeLex("  0", name);
        writeHandle();
        if (sb == sbLTypes || sb == sbBlkRecs) {
            writeLex("100", "AcDbSymbolTableRecord");
        } else {
            writeLex("100", "AcDbEntity");
            writeLex("  8", currentLayer);
            // Group 440 is written only for a positive transparency value. Zero, which every
            // non-shape caller passes, leaves the entity at its default transparency.
            if (transparent > 0) {
                writeLex("440", getDxfTransparentCode(transparent));
            }
        }
        // An empty sub, as passed for SEQEND, skips the second subclass marker, so only AcDbEntity
        // and the layer follow the handle.
        if (!sub.isEmpty()) {
            writeLex("100", sub);
        }
    }

    /**
     * writeHeader only opens the HEADER section. The variables are in sbProps, and the ENDSEC at
     * the start of sbTablesLType closes the section.
     */
    private void writeHeader() {
        sb = sbHeader;
        writeLex("  0", "SECTION");
        writeLex("  2", "HEADER");
    }

    /**
     * writeProps writes the header variables: the version, code page, next-handle seed, drawing
     * limits and measurement units.
     */
    private void writeProps() {
        sb = sbProps;
        writeLex("  9", "$ACADVER");
        writeLex("  1", "AC1015");
        writeLex("  9", "$DWGCODEPAGE");
        writeLex("  3", "ANSI_1251");
        writeLex("  9", "$HANDSEED");
        // The seed is set above the current counter by the number of layers, blocks and inline
        // inserts plus 1. For example, with handle 0x50, 3 layers, 2 blocks and 1 insert it is
        // 0x50 + 7 = 0x57, written as "57".
        writeLex("  5", Integer.toHexString(handle + layersCount + blocksHash.size() + insertCounter + 1));
        writeLex("  9", "$LIMMIN");
        // The limits are the minimum and maximum of all points that writePoint received while sb
        // was sbShapes.
        writeLex(" 10", limMinX);
        writeLex(" 20", limMinY);
        writeLex("  9", "$LIMMAX");
        writeLex(" 10", limMaxX);
        writeLex(" 20", limMaxY);
        writeLex("  9", "$MEASUREMENT");
        writeLex(" 70", millimetres);
    }

    /**
     * This method closes HEADER, opens TABLES, and writes an empty VPORT table followed by the
     * LTYPE table header with BYBLOCK and BYLAYER. The twelve custom types in sbLTypes follow it,
     * and the ENDTAB in sbTablesLayer closes the table.
     */
    private void writeTablesLType() {
        sb = sbTablesLType;
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "TABLES");
        writeLex("  0", "TABLE");
        writeLex("  2", "VPORT");
        writeLex("  5", "  1");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "LTYPE");
        writeLex("  5", "  2");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "LTYPE");
        writeLex("  5", "  3");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLinetypeTableRecord");
        writeLex("  2", "BYBLOCK");
        writeLex(" 70", "     0");
        writeLex("  0", "LTYPE");
        writeLex("  5", "  4");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLinetypeTableRecord");
        writeLex("  2", "BYLAYER");
        writeLex(" 70", "     0");
    }

    /**
     * The leading ENDTAB closes the LTYPE table. The LAYER table opened here has handle 1A, and
     * the records in sbLayers follow it in the file.
     */
    private void writeTablesLayer() {
        sb = sbTablesLayer;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "LAYER");
        writeLex("  5", LEX_VALUE_1A);
        writeLex("330", "  0");
        writeLex("100", "AcDbSymbolTable");
    }

    /**
     * The STANDARD text style gets handle 6. The complex line types cite it in group 340 to draw
     * their embedded letters, and the DIMSTYLE record cites it too.
     */
    private void writeTablesStyle() {
        sb = sbTablesStyle;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "STYLE");
        writeLex("  5", "  5");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "STYLE");
        writeLex("  5", "  6");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbTextStyleTableRecord");
        writeLex("  2", LEX_VALUE_STANDARD);
        writeLex(" 70", "     0");
        writeLex(" 40", "0.0");
        writeLex(" 41", "1.0");
        writeLex(" 50", "0.0");
        writeLex(" 71", "     0");
        writeLex(" 42", "10.0");
        writeLex("  3", "txt");
        writeLex("  4", "");
    }

    /**
     * This method writes empty VIEW and UCS tables and an APPID table holding the single ACAD
     * application record.
     */
    private void writeTablesView() {
        sb = sbTablesView;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "VIEW");
        writeLex("  5", "  7");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "UCS");
        writeLex("  5", "  8");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "APPID");
        writeLex("  5", "  9");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "APPID");
        writeLex("  5", "  A");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbRegAppTableRecord");
        writeLex("  2", "ACAD");
        writeLex(" 70", "0");
    }

    /**
     * This method writes the DIMSTYLE table with one STANDARD record that is owned by table B and
     * uses text style 6.
     */
    private void writeTablesDimStyle2000() {
        sb = sbTablesDimStyle2000;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "DIMSTYLE");
        writeLex("  5", "  B");
        writeLex("100", "AcDbSymbolTable");
        writeLex(" 70", "     1");
        writeLex("100", "AcDbDimStyleTable");
        writeLex(" 71", "     0");
        writeLex("  0", "DIMSTYLE");
        writeLex("105", " 1B");
        writeLex("330", "B");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbDimStyleTableRecord");
        writeLex("  2", LEX_VALUE_STANDARD);
        writeLex(" 70", "    0");
        writeLex("340", "  6");
    }

    /**
     * This method opens the BLOCK_RECORD table with the model-space (D) and paper-space (E)
     * records. Generated block records follow from sbBlkRecs.
     */
    private void writeTablesBlockRecord() {
        sb = sbTablesBlockRecord;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "TABLE");
        writeLex("  2", "BLOCK_RECORD");
        writeLex("  5", "  C");
        writeLex("100", "AcDbSymbolTable");
        writeLex("  0", "BLOCK_RECORD");
        writeLex("  5", "  D");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbBlockTableRecord");
        writeLex("  2", "*MODEL_SPACE");
        writeLex("  0", "BLOCK_RECORD");
        writeLex("  5", "  E");
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbBlockTableRecord");
        writeLex("  2", "*PAPER_SPACE");
    }

    /**
     * This method closes the last table and the TABLES section, then opens BLOCKS with the
     * model-space and paper-space blocks owned by D and E. The generated definitions in
     * sbPhxBlocks follow.
     */
    private void writeBlocks() {
        sb = sbBlocks;
        writeLex("  0", "ENDTAB");
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "BLOCKS");
        writeLex("  0", "BLOCK");
        writeLex("  5", "  F");
        writeLex("330", "  D");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockBegin");
        writeLex("  2", "*MODEL_SPACE");
        writeLex(" 70", "     0");
        writeLex("  0", "ENDBLK");
        writeLex("  5", " 10");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockEnd");
        writeLex("  0", "BLOCK");
        writeLex("  5", " 11");
        writeLex("330", "  E");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockBegin");
        writeLex("  2", "*PAPER_SPACE");
        writeLex(" 70", "     0");
        writeLex("  0", "ENDBLK");
        writeLex("  5", " 12");
        writeLex("100", "AcDbEntity");
        writeLex("  8", "0");
        writeLex("100", "AcDbBlockEnd");
    }

    /**
     * The leading ENDSEC closes ENTITIES. The root dictionary 13 lists the group (14),
     * multiline-style (16) and plot dictionaries (17, 18). Dictionary 16 itself is written by
     * writeMLineStyles into sbMLineStyles, which is appended right after this fragment.
     */
    private void writeObjectsR2000() {
        sb = sbObjectsR2000;
        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "OBJECTS");
        writeLex("  0", "DICTIONARY");
        writeLex("  5", " 13");
        writeLex("330", "0");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");
        writeLex("  3", "ACAD_GROUP");
        writeLex("350", " 14");
        writeLex("  3", "ACAD_MLINESTYLE");
        writeLex("350", " 16");
        writeLex("  3", "ACAD_PLOTSETTINGS");
        writeLex("350", " 17");
        writeLex("  3", "ACAD_PLOTSTYLENAME");
        writeLex("350", " 18");
        writeLex("  0", "DICTIONARY");
        writeLex("  5", " 14");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");
        writeLex("  0", "DICTIONARY");
        writeLex("  5", " 17");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 13");
        writeLex("102", "}");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");
        writeLex("  0", "ACDBDICTIONARYWDFLT");
        writeLex("  5", " 18");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 13");
        writeLex("102", "}");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");
        writeLex("  3", "Normal");
        writeLex("350", " 19");
        writeLex("100", "AcDbDictionaryWithDefault");
        writeLex("340", " 19");
        writeLex("  0", "ACDBPLACEHOLDER");
        writeLex("  5", " 19");
        writeLex("102", "{ACAD_REACTORS");
        writeLex("330", " 18");
        writeLex("102", "}");
        writeLex("330", " 18");
    }

    /**
     * This fragment closes the OBJECTS section and ends the file.
     */
    private void writeEndOfDxf() {
        sb = sbEndOfDxf;
        writeLex("  0", "ENDSEC");
        writeLex("  0", "EOF");
    }

    // предопределенные типы линий
    private void writeLTypes() {
        // writeName checks whether sb is sbLTypes to decide that these records are symbol-table
        // records rather than entities.
        sb = sbLTypes;
        // There are twelve fixed types. Indexes 0–5 are plain dash patterns, 6–10 are complex
        // patterns with an embedded letter, and 11 is a plain two-element dash that keeps a
        // description.
        for (int i = 0; i < 12; i++) {
            String name = "";
            String cap = "";

            double[] parts;

            String symb = "";
            switch (i) {
                case 0:
                    name = SOLID_LINE;
                    parts = new double[]{5.0, 0};
                    break;
                case 1:
                    name = DASH_LINE;
                    parts = new double[]{5.0, -2.0};
                    break;
                case 2:
                    name = DOT_LINE;
                    parts = new double[]{2.0, -2.0};
                    break;
                case 3:
                    name = DASHDOT_LINE;
                    parts = new double[]{5.0, -2.0, 2.0, -2.0};
                    break;
                case 4:
                    name = DASHDOTDOT_LINE;
                    parts = new double[]{5.0, -2.0, 2.0, -2.0, 2.0, -2.0};
                    break;
                case 5:
                    name = ACADISO06W100_LINE;
                    parts = new double[]{24.0, -3.0, 0.0, -3.0, 0.0, -3.0, 0.0, -3.0};
                    break;
                case 6:
                    name = LEP_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "ЛЭП supply ---- W ---- W ---- W ----";
                    symb = "W";
                    break;
                case 7:
                    name = V_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "Вода supply ---- В ---- В ---- В ----";
                    symb = "В";
                    break;
                case 8:
                    name = N_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "нефть supply ---- Н ---- Н ---- Н ----";
                    symb = "Н";
                    break;
                case 9:
                    name = P_PR_LINE;
                    parts = new double[]{0.4, -0.1, 0.05, 0.0, -0.05, -0.025, -0.1};
                    cap = "Продукт supply ---- П ---- П ---- П ----";
                    symb = "П";
                    break;
                case 10:
                    name = OVR_LINE;
                    parts = new double[]{0.000001, -0.3, 0.1, 0.0, -0.3, 0.0, -0.000001};
                    cap = "Овраги >>>>>>>>>>>>>>";
                    symb = ">";
                    break;
                case 11:
                    name = SHT_LINE;
                    parts = new double[]{12.6, -6.3};
                    cap = "Штриховая __ __ __ __ __ __ __ __ __ __ __ __ _";
                    break;
                default:
                    parts = new double[0];
                    break;
            }
            // Every record goes through writeName, so each line type consumes one generated
            // handle, in the order of i.
            writeName("LTYPE", "AcDbLinetypeTableRecord", 0);
            writeLex("  2", name);
            writeLex("  3", cap);
            writeLex(" 70", "0");
            writeLex(" 72", "65");

            // Complex types (6–10) have three elements: the dash parts[0], the text-bearing gap
            // parts[1] and the closing gap parts[6]. Their pattern length is |p0|+|p1|+|p6|, which
            // is 0.4+0.1+0.1 = 0.6 for LEP. Type 11 has two elements, 12.6+6.3 = 18.9.
            if (i > 5) {
                if (i == 11) {
                    writeLex(" 73", "2");
                    writeLex(" 40", Math.abs(parts[0]) + Math.abs(parts[1]));
                } else {
                    writeLex(" 73", "3");
                    writeLex(" 40", Math.abs(parts[0]) + Math.abs(parts[1]) + Math.abs(parts[6]));
                }
                // For the text element, flag 2 in group 74 marks the embedded string given in
                // group 9. parts[2..5] go to groups 46, 50, 44 and 45 as scale, rotation and X/Y
                // offset, drawn with style 6.
                writeLex(" 49", parts[0]);
                writeLex(" 74", "0");
                writeLex(" 49", parts[1]);
                if (i == 11) {
                    writeLex(" 74", "0");
                } else {
                    writeLex(" 74", "2");
                    writeLex(" 75", "0");
                    writeLex("340", " 6");
                    writeLex(" 46", parts[2]);
                    writeLex(" 50", parts[3]);
                    writeLex(" 44", parts[4]);
                    writeLex(" 45", parts[5]);
                    writeLex("  9", symb);
                    writeLex(" 49", parts[6]);
                    writeLex(" 74", "0");
                }
            } else {
                // Plain patterns write every part as a group 49 element, with the total of the
                // absolute lengths as the pattern length. For example, DASHDOT gives 5+2+2+2 = 11,
                // and SOLID {5, 0} gives 5.
                int partsCount = parts.length;
                writeLex(" 73", partsCount);
                double total = 0;
                for (int j = 0; j < partsCount; j++) {
                    total += Math.abs(parts[j]);
                }
                writeLex(" 40", total);
                for (int j = 0; j < partsCount; j++) {
                    writeLex(" 49", parts[j]);
                    writeLex(" 74", "0");
                }
            }
        }
    }

    // справочник стилей мультилиний
    private void writeMLineStyles() {
        // The style dictionary, handle 16, and the style records all go into sbMLineStyles, which
        // follows the OBJECTS fragment in the file.
        sb = sbMLineStyles;

        // gdElements holds the fifteen element offsets of the railway style, running from 0 to -1.
        // writePolyline scales each one through getParam41 for group 41.
        double[] gdElements = new double[]{
            0,
            -.1,
            -.14,
            -.2,
            -.3,
            -.4,
            -.44,
            -.5,
            -.56,
            -.6,
            -.7,
            -.8,
            -.86,
            -.9,
            -1,
        };
        // gdShifts holds the group 49 offsets written for the railway elements, in element order.
        // Its first value also gives the ±0.025 offsets of the two road elements.
        double[] gdShifts = new double[]{
            0.025,
            0.02,
            0.018,
            0.015,
            0.01,
            0.005,
            0.003,
            0.0,
            -0.003,
            -0.005,
            -0.01,
            -0.015,
            -0.018,
            -0.02,
            -0.025
        };
        // The array order matters. getMLineStyle returns indexes 0, 1 and 2, and the switch below
        // also selects by i. Creating the styles also consumes three handles.
        mLineStyles = new MLineStyle[]{
            new MLineStyle(AD_1MM_MLINE, "а/дороги цвет 13", 2, 13, 1.0, new double[]{0, -1.0}),
            new MLineStyle(OVR_1MM_MLINE, "Овраги", 3, 0x36, 10.0, new double[]{0, -1.0, -1.0}),
            new MLineStyle(GD_1MM_MLINE, "ЖД h=1mm", 15, DXF_BY_LAYER, 1.0, gdElements),
        };

        // The dictionary maps each style name to the handle reserved at construction, so the MLINE
        // entities' group 340 references resolve.
        writeLex("  0", "DICTIONARY");
        writeLex("  5", " 16");
        writeLex("330", " 13");
        writeLex("100", "AcDbDictionary");
        writeLex("281", "     1");
        for (int i = 0; i < mLineStyles.length; i++) {
            writeLex("  3", mLineStyles[i].name);
            writeLex("350", mLineStyles[i].handle);
        }

        // Each MLINESTYLE is owned by dictionary 16 and is written with colour 256, start and end
        // angles of 90, and its element count.
        for (int i = 0; i < mLineStyles.length; i++) {
            writeLex("  0", "MLINESTYLE");
            writeLex("  5", mLineStyles[i].handle);
            writeLex("102", "{ACAD_REACTORS");
            writeLex("330", "16");
            writeLex("102", "}");
            writeLex("330", "16");

            writeLex("100", "AcDbMlineStyle");
            writeLex("  2", mLineStyles[i].name);
            writeLex(" 70", "     0");
            writeLex("  3", mLineStyles[i].desc);
            writeLex(" 62", "   256");
            writeLex(" 51", "90.0");
            writeLex(" 52", "90.0");
            writeLex(" 71", mLineStyles[i].elementsCount);

            int elementsCount = mLineStyles[i].elementsCount;
            for (int j = 0; j < elementsCount; j++) {
                String lTypeName = "Continuous";

                double shift = 0;
                // Per-element offsets: for the road style, element 0 is at +0.025 and element 1 at
                // -0.025. For the ravine style, element 0 is at +0.05 and element 2 uses the
                // ravine line type. For the railway style, the offsets come from gdShifts, with
                // elements 1–13 drawn dashed (for example, j = 7 sits at 0.0).
                switch (i) {
                    case 0:
                        shift = (j == 0 ? +gdShifts[0] : -gdShifts[0]);
                        break;
                    case 1:
                        if (j == 2) {
                            lTypeName = OVR_LINE;
                        }
                        if (j == 0) {
                            shift = +0.05;
                        }
                        break;
                    case 2:
                        if (j > 0 && j < 14) {
                            lTypeName = SHT_LINE;
                        }
                        shift = gdShifts[j];
                        break;
                    default:
                        break;
                }

                // Each element carries the style's own colour: 13, 0x36, or DXF_BY_LAYER for the
                // railway style.
                writeLex(" 49", shift);
                writeLex(" 62", mLineStyles[i].color);
                writeLex("  6", lTypeName);
            }
        }
    }

    //
    // базовые процедуры записи специфичных данных
    //

    private static boolean checkSpecSymb(String str) {	// проверка спецсимволов в имени слоя
        // checkSpecSymb returns true on the first character from the listed set, so "A/B" or "x:y"
        // is reported. getLayerName then replaces such a name with a generated one.
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch == '<' || ch == '>' || ch == '/' || ch == '\\'
                    || ch == '\"' || ch == ':' || ch == ';'
                    || ch == '?' || ch == '*' || ch == '|'
                    || ch == ',' || ch == '=' || ch == '`') {
                return true;
            }
        }

        return false;
    }

    // таблица цветов dxf по индексам
    private static final int DXF_COLORS[] = {0, 255, 65535, 65280, 16776960, 16711680, 16711935, 16777215, 8421504,
        12632256, 255, 8355839, 204, 6710988, 153, 5000345, 127, 4145023, 76, 2500172, 16383, 8364031, 13260,
        6717388, 9881, 5005209, 8063, 4149119, 4940, 2502476, 32767, 8372223, 26316, 6724044, 19609, 5010073, 16255,
        4153215, 9804, 2505036, 49151, 8380415, 39372, 6730444, 29337, 5014937, 24447, 4157311, 14668, 2507340,
        65535, 8388607, 52428, 6737100, 39321, 5020057, 32639, 4161407, 19532, 2509900, 65471, 8388575, 52377,
        6737074, 39282, 5020037, 32607, 4161391, 19513, 2509890, 65407, 8388543, 52326, 6737049, 39244, 5020018,
        32575, 4161375, 19494, 2509881, 65343, 8388511, 52275, 6737023, 39206, 5019999, 32543, 4161359, 19475,
        2509871, 65280, 8388479, 52224, 6736998, 39168, 5019980, 32512, 4161343, 19456, 2509862, 4194048, 10485631,
        3394560, 8375398, 2529536, 6265164, 2064128, 5209919, 1264640, 3099686, 8388352, 12582783, 6736896,
        10079334, 5019904, 7510348, 4161280, 6258495, 2509824, 3755046, 12582656, 14679935, 10079232, 11717734,
        7510272, 8755532, 6258432, 7307071, 3755008, 4344870, 16776960, 16777087, 13421568, 13421670, 10066176,
        10066252, 8355584, 8355647, 5000192, 5000230, 16760576, 16768895, 13408512, 13415014, 10056192, 10061132,
        8347392, 8351551, 4995328, 4997670, 16744192, 16760703, 13395456, 13408614, 10046464, 10056268, 8339200,
        8347455, 4990464, 4995366, 16727808, 16752511, 13382400, 13401958, 10036736, 10051404, 8331008, 8343359,
        4985600, 4992806, 16711680, 16744319, 13369344, 13395558, 10027008, 10046540, 8323072, 8339263, 4980736,
        4990502, 16711743, 16744351, 13369395, 13395583, 10027046, 10046559, 8323103, 8339279, 4980755, 4990511,
        16711807, 16744383, 13369446, 13395609, 10027084, 10046578, 8323135, 8339295, 4980774, 4990521, 16711871,
        16744415, 13369497, 13395634, 10027122, 10046597, 8323167, 8339311, 4980793, 4990530, 16711935, 16744447,
        13369548, 13395660, 10027161, 10046617, 8323199, 8339327, 4980812, 4990540, 12517631, 14647295, 10027212,
        11691724, 7471257, 8735897, 6226047, 7290751, 3735628, 4335180, 8323327, 12550143, 6684876, 10053324,
        4980889, 7490713, 4128895, 6242175, 2490444, 3745356, 4129023, 10452991, 3342540, 8349388, 2490521, 6245529,
        2031743, 5193599, 1245260, 3089996, 3355443, 5987163, 8684676, 11382189, 14079702, 16777215};

    // возвращает индекс ближайшего к указанному цвета из массива DXF_COLORS
    private static int getNearestDxfColor(Color c) {

        // getNearestDxfColor searches the whole table for the smallest squared RGB distance. A
        // strict comparison keeps the earliest index on ties, so pure red (255, 0, 0) matches
        // entry 1 (value 255) at distance 0, even though the same value appears again at index 10.
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        int idx = 0;
        int dMin = -1;

        int count = DXF_COLORS.length;
        for (int i = 0; i < count; i++) {
            int c2 = DXF_COLORS[i];
            // Table entries store red in the low byte, green in the middle byte and blue in the
            // high byte, the reverse of Color.getRGB order.
            int r2 = c2 & 0xFF;
            int g2 = (c2 >> 8) & 0xFF;
            int b2 = (c2 >> 16) & 0xFF;
            int dr = r2 - r;
            int dg = g2 - g;
            int db = b2 - b;
            int d = dr * dr + dg * dg + db * db;
            if (i == 0 || d < dMin) {
                idx = i;
                dMin = d;
            }
        }

        return idx;
    }

    // поиск цвета в массиве DXF-цветов и возврат соответствующего индекса
    private static int colorToDxf(Color c) {

        // Null maps to ByLayer. White and black return their fixed indexes before the
        // nearest-colour search is tried.
        if (c == null) {
            return DXF_BY_LAYER;
        }

        if (c.equals(Color.WHITE)) {
            return DXF_WHITE;
        }
        if (c.equals(Color.BLACK)) {
            return DXF_BLACK;
        }

        int res = DxfWriter.getNearestDxfColor(c);
        if (res < 0 || res > DXF_BY_LAYER) {
            res = DXF_BLACK;
        }

        return res;
    }

    // запись цвета
    private void writeColor(Color c, boolean negative) {
        // A null colour is indexed as black. A negative index, which writeLayers uses for
        // invisible layers, marks the layer as off. Group 420 adds the exact colour only when the
        // index came from the nearest-colour search.
        int dxfColor = colorToDxf(c != null ? c : Color.BLACK);
        writeLex(" 62", negative ? -dxfColor : dxfColor);
        if (c == null || c.equals(Color.BLACK) || c.equals(Color.WHITE)) {
            return;
        }
        writeLex("420", c.getRGB());
    }

    // линия по шаблону
    private static String lineTypeByPattern(int pattern) {

        // lineTypeByPattern maps pen patterns 0–4 to the matching line types. Pattern 5 yields an
        // empty name, which callers treat as "no outline", and any other value falls back to
        // solid.
        switch (pattern) {
            case 0:
                return SOLID_LINE;
            case 1:
                return DASH_LINE;
            case 2:
                return DOT_LINE;
            case 3:
                return DASHDOT_LINE;
            case 4:
                return DASHDOTDOT_LINE;
            case 5:
                return "";
            default:
                return SOLID_LINE;
        }
    }

    // линия по назначению примитива слоя
    private String lineTypeByPrim(double primId, boolean isLayer) {

        // lineTypeByPrim returns an empty string for a non-positive id, an unknown primitive or an
        // unmatched caption. Callers then fall back to the pen-pattern line type.
        if (primId <= 0) {
            return "";
        }

        Primitive prim = this.s.findPrimInLibsById(primId, 0);

        if (prim == null) {
            return "";
        }

        String primName = prim.Caption;

        // The three multiline names are returned only for shapes. For a layer, the captions ad,
        // ovr and gd fall through and produce an empty string.
        if (!isLayer) {    // мультилинии только для фигур, не для слоев
            if (primName.equalsIgnoreCase(AD_PRIM_NAME)) {
                return AD_1MM_MLINE;    // тип а/дороги (мультилиния)
            }

            if (primName.equalsIgnoreCase(OVR_PRIM_NAME)) {
                return OVR_1MM_MLINE;    // тип оврага (мультилиния)
            }

            if (primName.equalsIgnoreCase(GD_PRIM_NAME)) {
                return GD_1MM_MLINE;    // тип жд (мультилиния)
            }
        }

        if (primName.equalsIgnoreCase(LEP_PRIM_NAME)) {
            return LEP_LINE;
        }

        if (primName.equalsIgnoreCase(V_PR_PRIM_NAME)) {
            return V_PR_LINE;
        }

        if (primName.equalsIgnoreCase(N_PR_PRIM_NAME)) {
            return N_PR_LINE;
        }

        if (primName.equalsIgnoreCase(P_PR_PRIM_NAME)) {
            return P_PR_LINE;
        }

        return "";
    }

    // цвета нестандартных линий
    private static int specLineDxfColor(String lineType) {

        // The road (13) and ravine (54, which is 0x36) colours equal the colours of their
        // multiline styles. Pipelines use 0x86, and every other special type is black.
        if (lineType.equalsIgnoreCase(AD_1MM_MLINE)) {
            return 13;
        }
        if (lineType.equalsIgnoreCase(OVR_1MM_MLINE)) {
            return 54;
        }
        if (lineType.equalsIgnoreCase(GD_1MM_MLINE)) {
            return DxfWriter.colorToDxf(Color.BLACK);
        }
        if (lineType.equalsIgnoreCase(LEP_LINE)) {
            return DxfWriter.colorToDxf(Color.BLACK);
        }

        if (lineType.equalsIgnoreCase(V_PR_LINE) || lineType.equalsIgnoreCase(N_PR_LINE) || lineType.equalsIgnoreCase(P_PR_LINE)) {
            return 0x86;
        }
        return DxfWriter.colorToDxf(Color.BLACK);
    }

    /**
     * getMLineStyle returns null for the single-line special types such as LEP and the pipelines,
     * which sends those polylines to the LWPOLYLINE branch with a special colour.
     */
    private MLineStyle getMLineStyle(String lineType) {
        if (lineType.equalsIgnoreCase("AD_1MM")) {
            return mLineStyles[0];
        }
        if (lineType.equalsIgnoreCase("OVR_1MM")) {
            return mLineStyles[1];
        }
        if (lineType.equalsIgnoreCase("GD_1MM")) {
            return mLineStyles[2];
        }
        return null;
    }

    // запись толщины линии
    private void writeThickness(double lWidth, String lineType) {

        // The line type, when given, is written as group 6 before the weight.
        if (!lineType.isEmpty()) {
            writeLex("  6", lineType);
        }

        // шаблон dxf-толщин линий
        int count = DXF_LINE_WEIGHTS.length;

        // t is the width in hundredths. Below 5, no group 370 is written. Above 211, t is clamped
        // to 211. Otherwise it is rounded down to the largest table entry not above it; for
        // example, 0.27 gives 27 and then 25, and 0.30 stays 30.
        double t = Math.round(lWidth * 100);

        if (t < DXF_LINE_WEIGHTS[1]) {
            return;
        }

        if (t > DXF_LINE_WEIGHTS[count - 1]) {
            t = DXF_LINE_WEIGHTS[count - 1];
        } else {
            for (int i = 0; i < count; i++) {
                if (t < DXF_LINE_WEIGHTS[i]) {
                    t = DXF_LINE_WEIGHTS[i - 1];
                    break;
                }
            }
        }

        writeLex("370", (int) t);
    }

    // кодированная точка
    private void writePoint(double x, double y) {
        // writePoint writes a point as groups 10 and 20. Only points written into sbShapes extend
        // the drawing limits, so geometry inside block definitions and anything written through
        // writeCodePoint is not counted.
        writeLex(" 10", x);
        writeLex(" 20", y);
        if (sb != sbShapes) {
            return;
        }

        if (this.limMinX > x) {
            this.limMinX = x;
        }

        if (this.limMinY > y) {
            this.limMinY = y;
        }

        if (this.limMaxX < x) {
            this.limMaxX = x;
        }

        if (this.limMaxY < y) {
            this.limMaxY = y;
        }

    }

    // запись точки двумя групповыми кодами: code для X и code + 10 для Y
    private void writeCodePoint(int code, double x, double y) {
        // The X code and the Y code (code + 10) are padded separately. For example, 10 gives " 10"
        // and " 20", while 210 gives "210" and "220".
        writeLex(getCodeSpace(code) + Integer.toString(code), x);
        writeLex(getCodeSpace(code + 10) + Integer.toString(code + 10), y);
    }

    /**
     * getCodeSpace pads a group code to three characters, the width used by every literal code in
     * this writer.
     */
    private static String getCodeSpace(int code) {
        if (code < 10) {
            return "  ";
        } else if (code < 100) {
            return " ";
        } else {
            return "";
        }
    }

    /**
     * Both the layer records and each entity's group 8 come from getLayerName, so an entity always
     * names its layer exactly as the record does.
     */
    private String getLayerName(PhxLayer layer) {

        if (layer == null) {
            return "";
        }

        String layerName = "";

        if (layer.StringProps != null && layer.StringProps.Caption != null) {
            layerName = layer.StringProps.Caption.trim();
        }

        // Empty names, "Defpoints" in any letter case, and names containing special characters are
        // replaced by "Phx_Layer_" followed by layer.ID.
        if (layerName.isEmpty() || layerName.equalsIgnoreCase("Defpoints") || checkSpecSymb(layerName)) {
            layerName = "Phx_Layer_" + layer.ID;
        }

        return layerName;
    }

    //
    // записи данных о слоях из массива
    //

    private void writeLayers() {
        // The default layer "0" is written first: black, continuous, lineweight -3, with plot
        // style placeholder 19.
        sb = sbLayers;
        writeLex("  0", "LAYER");
        writeHandle();
        writeLex("330", LEX_VALUE_1A);
        writeLex("100", "AcDbSymbolTableRecord");
        writeLex("100", "AcDbLayerTableRecord");
        writeLex("  2", "0");
        writeLex(" 70", 0);
        writeColor(Color.BLACK, false);
        writeLex("  6", CONTINUOUS_LINE);
        writeLex("370", -3);
        writeLex("390", LEX_VALUE_19);

        // layersCount starts at 1 because of layer "0", and it is incremented only for layers that
        // are actually written.
        layersCount = 1;

        List<SchemeObject> sLayers = s.SortLayers;
        int count = sLayers.size();

        PhxLayer layer;
        for (int i = 0; i < count; i++) {
            SchemeObject o = sLayers.get(i);
            if (o == null) {
                Core.logger.info("DxfWriter.writeLayers: not found object by index {}. saveToStream(scheme:{}).", i, s.getSchemeId());
                continue;
            }

            // The object's monitor is held while its BG is inspected and written. A null BG means
            // the object was not parsed, so it is logged and skipped.
            synchronized (o) {
                if (o.BG == null) {
                    Core.logger.info("DxfWriter.writeLayers: object {} not parsed. saveToStream(scheme:{}).", o.getID(), s.getSchemeId());
                    continue;
                }
                assert (o.BG instanceof PhxLayer);

                layer = (PhxLayer) o.BG;
                if (!layer.Exportable) {
                    continue;
                }

                writeLex("  0", "LAYER");
                writeHandle();
                writeLex("330", LEX_VALUE_1A);
                writeLex("100", "AcDbSymbolTableRecord");
                writeLex("100", "AcDbLayerTableRecord");
                writeLex("  2", getLayerName(layer));
                // Group 70 is 0 for a selectable layer and 4 (locked) otherwise. An invisible
                // layer also gets group 60 = 1 and a negative colour index.
                if (layer.Selectable) {
                    writeLex(" 70", 0);
                } else {
                    writeLex(" 70", 4);
                }
                if (!layer.Visible) {
                    writeLex(" 60", 1);
                }
                writeColor(layer.pColor, !layer.Visible);

                String lineType = "";

                // The line type is resolved in order: the primitive first, then the pen pattern,
                // and finally solid when the pattern is 5 and yields no name.
                if (layer.PrimID > 0) {
                    lineType = lineTypeByPrim(layer.PrimID, true);
                }

                if (lineType.isEmpty()) {
                    lineType = lineTypeByPattern(layer.PenPattern);
                }

                if (lineType.isEmpty()) {
                    lineType = lineTypeByPattern(0);
                }

                writeLex("  6", lineType);
                writeLex("370", Math.round(layer.lWidth));
                writeLex("390", LEX_VALUE_19);

                layersCount++;
            }
        }
    }

    //
    // записи фигур из массива
    //

    private void writeShapes() throws Exception {

        // The leading ENDSEC closes BLOCKS. When the invisible page is being exported, the method
        // returns right after opening ENTITIES, leaving the section empty.
        sb = sbShapes;

        writeLex("  0", "ENDSEC");
        writeLex("  0", "SECTION");
        writeLex("  2", "ENTITIES");

        if (s.exportPageId == Scheme.INVISIBLE_PAGE_ID) {
            return;
        }
        int i;

        List<SchemeObject> sShapes = s.SortShapes;
        int shapesCount = sShapes.size();

        SchemeObject o;
        BaseGraphic bg;

        SchemePage currentPage = null;
        // When the scheme has pages, only shapes whose layer's PageId equals the export page's
        // normalised id are written.
        if (!s.Pages.empty()) {
            currentPage = s.getPageById(s.exportPageId, true);
        }

        // Top-level shapes are written with a zero offset. Only writeInsert passes a primitive
        // centre as the offset.
        RealPoint offset = new RealPoint(0, 0);
        for (i = 0; i < shapesCount; i++) {
            o = sShapes.get(i);
            if (o == null) {
                Core.logger.info("DxfWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).", i, s.getSchemeId());
                continue;
            }

            synchronized (o) {
                bg = o.BG;
                if (bg == null) {
                    Core.logger.info("DxfWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).", o.getID(), s.getSchemeId());
                    continue;
                }

                // The engine's layer is changed only when the shape's LayerID differs from the
                // cached one, and currentLayer is refreshed at the same moment.
                if (engine.tmpLayer == null || engine.tmpLayer.ID != bg.LayerID) {
                    engine.setTmpLayer(bg.LayerID);
                    currentLayer = this.getLayerName(engine.tmpLayer);
                }

                if (engine.tmpLayer == null || !engine.tmpLayer.Exportable) {
                    continue;
                }
                // Shapes on non-exportable layers or on other pages are skipped without advancing
                // the progress.
                if (currentPage != null && currentPage.getNormalizeId() != engine.tmpLayer.PageId) {
                    continue;
                }
                writeShape(bg, offset);
                this.putStateProgressPosition(i);
            }
        }
    }

    /**
     * writeShape skips a hidden shape together with its embedded text. Otherwise it saves GTM,
     * tmpAngle and the shape's scale, composes the shape's transform and dispatches to a
     * type-specific writer. The first matching instanceof branch wins, so the order of the tests
     * decides how a shape that matches several of them is written.
     */
    private void writeShape(BaseGraphic bg, RealPoint offset) {
        if (bg.Hidden) {
            return;
        }

        // Copies of GTM and the angle are kept so that nested writers, which compose onto the same
        // engine state, can be unwound after each shape.
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;
        double oldScaleX = bg.TransProps != null ? bg.TransProps.ScaleX : 1;
        double oldScaleY = bg.TransProps != null ? bg.TransProps.ScaleY : 1;

        // tmpAngle accumulates rotation down the tree. writeParagraphData writes its negation as
        // the text rotation.
        if (bg.TransProps != null && bg.TransProps.Angle != 0) {
            engine.tmpAngle += bg.TransProps.Angle;
        }

        // For a top-level child, or a child of a type-207 grandparent, the parent's scale is
        // divided out when the rotation is within 0.5° of a multiple of 90°. At odd multiples the
        // X and Y scales swap. For example, at a = 90, a − 90·1 = 0 ≤ 0.5 and a − 180·0 = 90 >
        // 0.5, so the scales swap; at a = 180 they do not. This changes bg.TransProps itself, and
        // the finally block restores them.
        if (bg.ParentGB != null && bg.TransProps != null && !SchemeObjectsTypes.ObjTypeIsText(bg.shapeType())) {

            // Shape type 207 as grandparent is checked here; when it applies, the grandparent's
            // scale is compensated instead of the parent's.
            boolean inInsert = (bg.ParentGB.ParentGB != null && bg.ParentGB.ParentGB.shapeType() == 207);
            if (inInsert || bg.ParentGB.ParentGB == null) {
                // компенсация фиксированного масштаба родителя при повороте, кратном 90 градусам
                double parentScaleX = 1;
                double parentScaleY = 1;

                double a = bg.TransProps.Angle;
                if (Math.abs(a - 90 * Math.round(a / 90)) <= 0.5) {
                    BaseGraphic parent = inInsert ? bg.ParentGB.ParentGB : bg.ParentGB;
                    boolean vert = Math.abs(a - 180 * Math.round(a / 180)) > 0.5;
                    if (!vert) {
                        if (bg.FixScaleX && parent.TransProps != null) {
                            parentScaleX = parent.TransProps.ScaleX;
                        }
                        if (bg.FixScaleY && parent.TransProps != null) {
                            parentScaleY = parent.TransProps.ScaleY;
                        }
                    } else {
                        if (bg.FixScaleX && parent.TransProps != null) {
                            parentScaleY = parent.TransProps.ScaleX;
                        }
                        if (bg.FixScaleY && parent.TransProps != null) {
                            parentScaleX = parent.TransProps.ScaleY;
                        }
                    }
                    bg.TransProps.ScaleX /= parentScaleX;
                    bg.TransProps.ScaleY /= parentScaleY;
                }
            }
        }

        try {
            // Composing onto GTM means that every point a writer passes through engine.MulPoints
            // is mapped by all enclosing transforms.
            engine.GTM.concatenate(SchemeEngine.GenTransform(bg));
            if (bg instanceof PhxGraphicInsert) {
                // If any attribute is non-constant and has lines, the insert is written as its own
                // uniquely named inline block. Otherwise writeInsert shares one definition per
                // primitive.
                int attCount = (((PhxGraphicInsert) bg).Attributes == null ? 0 : (((PhxGraphicInsert) bg).Attributes.size()));
                boolean attNotConstant = false;
                for (int i = 0; i < attCount; i++) {
                    AttributeRef att = (AttributeRef) ((PhxGraphicInsert) bg).Attributes.get(i);
                    if (att != null && !att.constant()
                            && att.Lines != null && !att.Lines.isEmpty()) {
                        attNotConstant = true;
                        break;
                    }
                }

                if (attNotConstant) {
                    writeInsertAsBlock((PhxGraphicInsert) bg, offset);
                } else {
                    writeInsert((PhxGraphicInsert) bg, offset);
                }

            } else if (bg instanceof GraphicBlock) {
                writeBlock((GraphicBlock) bg, offset);
            } else if (bg instanceof Polygon) {
                writePolygon((Polygon) bg, offset);
            } else if (bg instanceof Region) {
                writeRegion((Region) bg, offset);
            } else if (bg instanceof Spline) {
                writeSpline((Spline) bg, offset);
            } else if (bg instanceof Polyline) {
                writePolyline((Polyline) bg, offset);
            } else if (bg instanceof Pie) {
                writePie((Pie) bg, offset);
            } else if (bg instanceof Ellipse) {
                writeEllipse((Ellipse) bg, null, offset);
            } else if (bg instanceof AttributeDef) {
                writeAttributeDefAsParagraph((AttributeDef) bg, offset);
            } else if (bg instanceof Paragraph) {
                writeParagraph((Paragraph) bg, offset);
            } else if (bg instanceof Image) {
                writeImage((Image) bg, offset);
            } else if (bg instanceof Rectangle) {
                writeRectangle((Rectangle) bg, false, offset);
            }
            // Embedded text is written recursively while this shape's transform is still composed,
            // so it is placed relative to its host.
            if (bg.emText()) {
                writeShape(bg.EmbeddedText, offset);
            }
        } finally {
            // The finally block restores the transform, the angle, and the scales that the
            // parent-scale compensation may have divided, even when a writer throws.
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
            if (bg.TransProps != null) {
                bg.TransProps.ScaleX = oldScaleX;
                bg.TransProps.ScaleY = oldScaleY;
            }
        }
    }

    /**
     * Polylines with fewer than two points are skipped. A special primitive type yields either an
     * MLINE, when a multiline style exists for it, or a coloured LWPOLYLINE.
     */
    private void writePolyline(Polyline bg, RealPoint offset) {
        int pCount = (bg.Points == null ? 0 : (bg.Points.length / 2));
        if (pCount < 2) {
            return;
        }

        // Inside a primitive block (insertMode), pattern -1 becomes 0 and the primitive id is
        // forced to 0, so only pen-pattern line types apply.
        int pPattern = (insertMode && bg.PenPattern == -1 ? 0 : bg.PenPattern);
        double primId = !insertMode ? engine.getActualPrimID(pPattern, bg.PrimID) : 0; // если не вставка, находим примитив
        String specLineType = (primId > 0 ? lineTypeByPrim(primId, false) : "");
        boolean isSpec = !specLineType.isEmpty();
        String lineType = isSpec ? specLineType : lineTypeByPattern(engine.getActualPenPattern(pPattern));

        if (lineType.isEmpty()) {
            return;
        }

        int specLineColor = (isSpec ? specLineDxfColor(specLineType) : -1);

        // Points are mapped by GTM. Each output point is then (x + offset.x, -(y + offset.y)); for
        // example, (10, 5) with offset (2, 3) becomes (12, -8).
        double[] pts = engine.MulPoints(bg.Points);

        MLineStyle mLineStyle = isSpec ? getMLineStyle(specLineType) : null;
        // The MLINE header writes the style scale (48), the style name and handle (2, 340),
        // justification 1 (71), the vertex count (72) and the element count (73).
        if (isSpec && mLineStyle != null) {
            // мультилиния
            writeLex("  0", "MLINE");
            writeHandle();
            writeLex("100", "AcDbEntity");
            writeLex("  8", this.currentLayer);
            writeLex(" 48", mLineStyle.scaleFactor);
            writeLex("100", "AcDbMline");
            writeLex("  2", lineType);
            writeLex("340", mLineStyle.handle);
            writeLex(" 40", 20);
            writeLex(" 70", 0);
            writeLex(" 71", 1);
            writeLex(" 72", pCount);
            {
                int elementsCount = mLineStyle.elementsCount;
                writeLex(" 73", elementsCount);

                // The start point goes through writePoint, so it extends the limits. The vertex
                // points use group 11 through writeCodePoint and do not.
                double x = pts[0] + offset.x;
                double y = -pts[1] - offset.y;
                writePoint(x, y);
                writeCodePoint(210, 0, 0);

                RealPoint dir = new RealPoint(0, 0);
                RealPoint prevDir = new RealPoint(0, 0);
                RealPoint miter = new RealPoint(0, 0);

                // For each vertex the record writes the position (11), the unit segment direction
                // (12), the miter direction (13), and for each style element one group 41
                // parameter from getParam41.
                for (int i = 0; i < pCount; i++) {
                    int idx = 2 * i;
                    x = pts[idx] + offset.x;
                    y = -pts[idx + 1] - offset.y;
                    writeCodePoint(11, x, y);

                    if (i < pCount - 1) {
                        double x2 = pts[idx + 2] + offset.x;
                        double y2 = -pts[idx + 3] - offset.y;

                        // A zero-length segment keeps the previous direction. At the first vertex
                        // it keeps getDirVector's fallback of (1, 0).
                        if (!getDirVector(x, y, x2, y2, dir)) {
                            if (i > 0) {
                                dir.assign(prevDir);
                            }
                        }

                        // Interior vertices use the bisecting miter. For a turn from (1, 0) to (0,
                        // 1), the normals (0, 1) and (-1, 0) sum to (-1, 1)/√2.
                        if (i > 0) {
                            getMiterVector(prevDir, dir, miter);
                        }
                    } else {
                        dir.assign(prevDir);
                    }

                    // Both ends use the left normal of the direction, giving a perpendicular cut.
                    // At the last vertex the direction is the previous segment's.
                    if (i == 0 || i == pCount - 1) {
                        miter.x = -dir.y;
                        miter.y = dir.x;
                    }

                    // сохраняем как предыдущий
                    prevDir.assign(dir);

                    // a vector along element
                    writeCodePoint(12, dir.x, dir.y);

                    // an miter vector
                    writeCodePoint(13, miter.x, miter.y);

                    // Each element's offset is written as two parameters: the scaled offset and a
                    // zero second parameter.
                    for (int j = 0; j < elementsCount; j++) {
                        writeLex(" 74", 2);
                        writeLex(" 41", getParam41(mLineStyle.elements[j], dir, miter));
                        writeLex(" 41", 0);
                        writeLex(" 75", 0);
                    }
                }

            }
        } else {
            // Colour and width are resolved through the engine. The special colour, when set,
            // later overrides the pen colour in writePoly.
            Color pColor = engine.getActualPColor(bg.pColor);
            double lWidth = engine.getActualLWidth(bg.lWidth);
            int[] pointsCounts = bg.PointsCounts;
            // When PointsCounts contains a zero, PointsWithJump is cut into separate polylines.
            // For example, {3, 0, 2} writes a 3-point polyline from the first 6 values and a
            // 2-point one from the next 4, skipping the zero.
            if (pointsCounts != null && pointsCounts.length > 0 && containsZero(pointsCounts)) {
                double[] arr = bg.PointsWithJump;
                int bias = 0;
                for (int pointsCount : pointsCounts) {
                    if (pointsCount != 0) {
                        pCount = pointsCount;
                        pts = new double[pCount * 2];
                        System.arraycopy(arr, bias, pts, 0, pCount * 2);
                        writePoly(bg, pts, 0, pCount, 0, lineType, lWidth, pColor, specLineColor, offset);
                        bias += pCount * 2;
                    }
                }
            } else {
                // Otherwise the whole PointsWithJump array, when present, replaces the transformed
                // points and sets the vertex count.
                if (bg.PointsWithJump != null) {
                    pCount = bg.PointsWithJump.length / 2;
                    pts = bg.PointsWithJump;
                }
                writePoly(bg, pts, 0, pCount, 0, lineType, lWidth, pColor, specLineColor, offset);
            }
        }
    }

    /**
     * containsZero reports whether any count equals zero. It decides between the split-polyline
     * path and the arc-segment path.
     */
    private boolean containsZero(int[] arr) {
        return IntStream.of(arr).anyMatch(x -> x == 0);
    }

    /**
     * writePoly writes one LWPOLYLINE. A non-negative specLineColor replaces the pen colour and
     * adds linetype scale 25. flags = 1 closes the outline, as writeAsPolygon passes it. Group 43
     * sets a constant width only when the width is non-zero.
     */
    private void writePoly(BaseShape bg, double[] pts, int idx, int pCount, int flags, String lineType, double lWidth, Color pColor, int specLineColor, RealPoint offset) {
        writeName("LWPOLYLINE", "AcDbPolyline", bg.TransparentBorder);
        if (specLineColor >= 0) {
            writeLex(" 62", specLineColor);
        } else {
            writeColor(pColor, false);
        }
        writeThickness(lWidth, lineType);
        if (specLineColor >= 0) {
            writeLex(" 48", 25);
        }
        writeLex(" 90", pCount);
        writeLex(" 70", flags);
        if (lWidth != 0) {
            writeLex(" 43", lWidth);
        }
        if (bg instanceof Polyline) {
            Polyline poly = (Polyline) bg;
            int[] pointsCounts = poly.PointsCounts;
            // With all counts non-zero, the counts alternate between straight runs (even indexes),
            // whose vertices are written, and arc runs (odd indexes), of which only a bulge is
            // written.
            if (pointsCounts != null && pointsCounts.length > 0 && !containsZero(pointsCounts)) {
                int arrayOffset = 0;
                double[] pointsWithJump = poly.PointsWithJump;
                BaseGraphic.RealPoint rpLast = new BaseGraphic.RealPoint();
                for (int i = 0; i < pointsCounts.length; i++) {
                    int pointCount = pointsCounts[i];
                    double[] segmentPoints;
                    segmentPoints = extractSegmentPoints(pointsWithJump, arrayOffset, pointCount);
                    if (i % 2 == 0) {
                        for (int j = 0; j < segmentPoints.length; j = j + 2) {
                            double x = segmentPoints[j] + offset.x;
                            double y = -segmentPoints[j + 1] - offset.y;
                            writePoint(x, y);
                        }
                    } else {
                        // needReverse compares the arc's first point, rounded to two decimals by
                        // f2d, with the previous run's last point. A mismatch means the arc is
                        // stored from its far end.
                        final boolean needReverse = f2d(segmentPoints[0]) != f2d(rpLast.X)
                                || f2d(segmentPoints[1]) != f2d(rpLast.Y);
                        appendArcSegment(segmentPoints, needReverse);
                    }
                    // Сдвиг оффсета на количество координат
                    arrayOffset += pointCount * 2;
                    int length = segmentPoints.length;
                    // Запоминаем последнюю точку
                    rpLast.X = segmentPoints[length - 2];
                    rpLast.Y = segmentPoints[length - 1];
                }
                return;
            }
        }
        // This is the plain path: vertices idx to idx + pCount - 1 are written with the offset
        // applied and y flipped.
        for (int i = 0; i < pCount; i++) {
            int pos = 2 * (idx + i);
            double x = pts[pos] + offset.x;
            double y = -pts[pos + 1] - offset.y;
            writePoint(x, y);
        }
    }

    /**
     * appendArcSegment writes a half-circle bulge (group 42 = ±1). The sign comes from the chord
     * angle given by SchemeUtils.lineToAngle, shifted by -90. For example, 200 becomes 110 and
     * gives +1, while 90 becomes 0 and gives -1.
     */
    private void appendArcSegment(double[] segmentPoints, boolean needReverse) {
        int count = segmentPoints.length;
        // Ищем первую точку в зависимости от необходимости разворота
        double beginX = needReverse ? segmentPoints[count - 2] : segmentPoints[0];
        double beginY = needReverse ? segmentPoints[count - 1] : segmentPoints[1];
        // Ищем последнюю точку в зависимости от необходимости разворота
        double endX = needReverse ? segmentPoints[0] : segmentPoints[count - 2];
        double endY = needReverse ? segmentPoints[1] : segmentPoints[count - 1];
        // Высчитываем угол между двумя точками
        BaseGraphic.RealPoint rpBegin = new BaseGraphic.RealPoint(beginX, beginY);
        BaseGraphic.RealPoint rpEnd = new BaseGraphic.RealPoint(endX, endY);
        double angle = SchemeUtils.lineToAngle(rpBegin, rpEnd);
        angle = angle - 90;
        // В зависимости от угла определяем необходимость разворота
        boolean rotateCondition = (angle > 90 && angle <= 180) || (angle <= -90 && angle > -180);
        // The value is +1 when the shifted angle lies in (90, 180] or (-180, -90], and -1
        // otherwise.
        writeLex(" 42", rotateCondition ? 1 : -1);
    }

    /**
     * Округляет double до 2х знаков
     *
     * @param value Округляемое число
     * @return Округленное число
     */
    private static double f2d(double value) {
        return NumberConverter.simpleRoundTo(value, -2);
    }

    /**
     * The offset counts doubles, not points, so this copies pointCount coordinate pairs starting
     * at sourceArray[offset].
     */
    private double[] extractSegmentPoints(double[] sourceArray, int offset, int pointCount) {
        double[] segmentPoints = new double[pointCount * 2];
        System.arraycopy(sourceArray, offset, segmentPoints, 0, pointCount * 2);
        return segmentPoints;
    }

    /**
     * getDirVector stores the unit vector from point 1 to point 2; for example, (0,0)→(3,4) gives
     * (0.6, 0.8). A length under 1e-12 stores (1, 0) and returns false.
     */
    private static boolean getDirVector(double x1, double y1, double x2, double y2, RealPoint dir) {
        // dir = [pt2]-[pt1];     
        double dx = x2 - x1;
        double dy = y2 - y1;

        double len = Math.sqrt(dx * dx + dy * dy);
        if (len > 1e-12) {
            dir.x = dx / len;
            dir.y = dy / len;
            return true;
        } else {
            dir.x = 1;
            dir.y = 0;
            return false;
        }
    }

    private static void getMiterVector(RealPoint pt1, RealPoint pt2, RealPoint miter) {
        // miter = normalize(TurnCCW(pt1) + TurnCCW(pt2));

        double miterX1 = -pt1.y;
        double miterY1 = pt1.x;

        double miterX2 = -pt2.y;
        double miterY2 = pt2.x;

        double dx = miterX1 + miterX2;
        double dy = miterY1 + miterY2;

        double len = Math.sqrt(dx * dx + dy * dy);
        // Opposite directions cancel to a zero sum. The miter then falls back to the first
        // direction's normal.
        boolean bool = len > 1e-12;
        miter.x = bool ? dx / len : miterX1;
        miter.y = bool ? dy / len : miterY1;
    }

    /**
     * With unit dir and miter, a = 2 − 2cosθ and del = sin²θ, so the method returns s/|sinθ|. A
     * perpendicular miter leaves s unchanged, a 45° miter multiplies it by about 1.414, and a zero
     * s or a degenerate angle returns s.
     */
    private static double getParam41(double s, RealPoint dir, RealPoint miter) {
        if (Math.abs(s) <= 1e-12) {
            return s;
        }

        double dx = dir.x - miter.x;
        double dy = dir.y - miter.y;

        double a = dx * dx + dy * dy;
        double del = a - (a * a) / 4.0;

        if (del <= 1e-12) {
            return s;
        }

        return s / Math.sqrt(del);
    }

    /**
     * The spline is written only for a 4 + 3k point chain; writeCurve checks this. Pen pattern 5
     * writes nothing.
     */
    private void writeSpline(Spline bg, RealPoint offset) {
        int pCount = (bg.Points == null ? 0 : (bg.Points.length / 2));
        if (pCount < 2) {
            return;
        }

        int pPattern = bg.PenPattern;
        String lineType = lineTypeByPattern(engine.getActualPenPattern(pPattern));
        if (lineType.isEmpty()) {
            return;
        }

        double[] pts = engine.MulPoints(bg.Points);
        Color pColor = engine.getActualPColor(bg.pColor);
        double lWidth = engine.getActualLWidth(bg.lWidth);

        writeCurve(pts, 0, pCount, lineType, lWidth, pColor, offset, bg.TransparentBorder, false);
    }

    /**
     * writeCurve writes a cubic SPLINE. Group 70 is 8 for planar and 9 for planar and closed.
     * There are cpCount + 4 knots and cpCount control points, with fit and control tolerances of
     * 1e-7.
     */
    private void writeCurve(double[] pts, int idx, int pCount, String lineType, double lWidth, Color pColor, RealPoint offset, int transparent, boolean closedCurve) {

        if ((pCount - 4) % 3 != 0) {
            return;
        }

        // Each interior junction point of the Bézier chain is counted twice. For example, 7 points
        // give 7 - 1 + 2 = 8 control points, and 4 points give 4.
        int cpCount = pCount - 1 + pCount / 3;

        writeName("SPLINE", "AcDbSpline", transparent);
        writeColor(pColor, false);
        writeThickness(lWidth, lineType);
        writeCodePoint(210, 0, 0);
        writeLex(" 70", closedCurve ? 9 : 8);
        writeLex(" 71", 3);
        writeLex(" 72", cpCount + 4);
        writeLex(" 73", cpCount);
        writeLex(" 74", 0);
        writeLex(" 42", 1e-7);
        writeLex(" 43", 1e-7);

        writeCurveKnots(pts, idx, pCount, cpCount, offset);
    }

    private void writeCurveKnots(double[] pts, int idx, int pCount, int cpCount, RealPoint offset) {
        // данные для узлового вектора
        double vInc = 1.0 / cpCount;
        // The knots come in groups of four. For cpCount = 8 they are 0×4 and 0.125×4 followed by
        // 1×4, 12 in total; for cpCount = 4 they are 0×4 and 1×4.
        double vKnot = 0.0;

        // узловой вектор
        for (int k = 0; k < cpCount; k += 4) {
            for (int j = 0; j < 4; j++) {
                writeLex(" 40", vKnot);
            }

            vKnot += vInc;
        }

        vKnot = 1.0;
        for (int j = 0; j < 4; j++) {
            writeLex(" 40", vKnot);
        }

        // точки сплайна
        for (int i = 0; i < pCount; i++) {
            int pos = 2 * (idx + i);
            double x = pts[pos] + offset.x;
            double y = -pts[pos + 1] - offset.y;

            writePoint(x, y);

            // Points at indexes 3, 6 and so on, other than the last, are written a second time,
            // matching cpCount. For example, 7 points are written as 0, 1, 2, 3, 3, 4, 5, 6.
            if (i % 3 != 0 || i == 0 || i == pCount - 1) {
                continue;
            }

            writePoint(x, y);
        }
    }

    private void writePolygon(Polygon bg, RealPoint offset) {
        writeAsPolygon(bg, bg.Points, bg.Counts, false, offset);
    }

    /**
     * writeAsPolygon fills the shape with a HATCH when the brush needs filling and onlyLine is
     * false, then draws the outline with LWPOLYLINEs. It writes nothing when there is neither a
     * fill nor a pen.
     */
    private void writeAsPolygon(BaseShape bg, double[] points, int[] counts, boolean onlyLine, RealPoint offset) {
        int pCount = (points == null ? 0 : (points.length / 2));
        if (pCount < 2) {
            return;
        }
        ASMOHatchType hatchType = null;
        // A brush id with no hatch entry falls back to a solid fill.
        if (!onlyLine && engine.isNeedFill(bg.BrushPattern)) {
            hatchType = ASMOHatchType.hatchTypeById(bg.BrushPattern);
            if (hatchType == null) {
                hatchType = ASMOHatchType.Solid;
            }
        }

        int pPattern = engine.getActualPenPattern(bg.PenPattern);
        String lineType = (pPattern != 5 ? lineTypeByPattern(pPattern) : "");
        boolean isPen = !lineType.isEmpty();

        if (hatchType == null && !isPen) {
            return;
        }

        Color bColor = engine.getActualBColor(bg.bColor);
        double[] pts = engine.MulPoints(points);

        if (hatchType != null) {
            // The pattern scale is based on the larger side of the shape's bounds. The hatch is
            // written before the outline so that the outline draws over it.
            writeHatch(HatchBoundType.Polyline, pts, counts, bColor, 0.0, offset, bg.Transparent, hatchType,
                    Math.max(Math.abs(bg.Right - bg.Left), Math.abs(bg.Bottom - bg.Top)));
        }

        if (isPen) {
            Color pColor = engine.getActualPColor(bg.pColor);
            double lWidth = engine.getActualLWidth(bg.lWidth);

            // A solid fill in the same colour as a zero-width pen already shows the outline, so no
            // polyline is added.
            if (hatchType == ASMOHatchType.Solid && pColor.equals(bColor) && lWidth == 0) {
                return;
            }

            int sectCount = (counts != null ? counts.length : 1);
            int vCount = pCount;
            int counter = 0;
            for (int i = 0; i < sectCount; i++) {
                // Each section takes its count unless that would overrun the points, in which case
                // it takes the remainder. For example, counts {4, 3} over 7 points give 4 and 3,
                // and {4, 5} give 4 and 3 as well.
                vCount = (sectCount > 1 && counter + counts[i] <= pCount ? counts[i] : pCount - counter);
                writePoly(bg, pts, counter, vCount, 1, lineType, lWidth, pColor, -1, offset);
                counter += vCount;
            }
        }
    }

    /**
     * ASMOHatchType maps brush ids 15–34 to line-hatch settings: the pattern scale relative to
     * shape size, the hatch angle (group 52), the pattern line angle (53) and the line offset
     * (45/46). The Narrow and UltraNarrow variants only shrink the spacing from 3 to 2 to 1.5
     * hundredths.
     */
    private enum ASMOHatchType {

        Horizontal(15, 1f / 100f, 135f, 0, 0, 3f / 100f),
        HorizontalBold(16, 1f / 100f, 135f, 0, 0, 3f / 100f),
        HorizontalNarrow(17, 1f / 100f, 135f, 0, 0, 2f / 100f),
        HorizontalNarrowBold(18, 1f / 100f, 135f, 0, 0, 2f / 100f),
        HorizontalUltraNarrow(19, 1f / 100f, 135f, 0, 0, 1.5f / 100f),
        Vertical(20, 1f / 100f, 45f, 90f, -3f / 100f, 0),
        VerticalBold(21, 1f / 100f, 45f, 90f, -3f / 100f, 0),
        VerticalNarrow(22, 1f / 100f, 45f, 90f, -2f / 100f, 0),
        VerticalNarrowBold(23, 1f / 100f, 45f, 90f, -2f / 100f, 0),
        VerticalUltraNarrow(24, 1f / 100f, 45f, 90f, -1.5f / 100f, 0),
        DiagonalUp(25, 1f / 100f, 0, 45f, -3f / 100f, 3f / 100f),
        DiagonalUpBold(26, 1f / 100f, 0, 45f, -3f / 100f, 3f / 100f),
        DiagonalUpNarrow(27, 1f / 100f, 0, 45f, -2f / 100f, 2f / 100f),
        DiagonalUpNarrowBold(28, 1f / 100f, 0, 45f, -2f / 100f, 2f / 100f),
        DiagonalUpUltraNarrow(29, 1f / 100f, 0, 45f, -1.5f / 100f, 1.5f / 100f),
        DiagonalDown(30, 1f / 100f, 90f, 135f, 3f / 100f, 3f / 100f),
        DiagonalDownBold(31, 1f / 100f, 90f, 135f, 3f / 100f, 3f / 100f),
        DiagonalDownNarrow(32, 1f / 100f, 90f, 135f, 2f / 100f, 2f / 100f),
        DiagonalDownNarrowBold(33, 1f / 100f, 90f, 135f, 2f / 100f, 2f / 100f),
        DiagonalDownUltraNarrow(34, 1f / 100f, 90f, 135f, 1.5f / 100f, 1.5f / 100f),
        /**
         * Solid has id -1 and a unit scale. isPatternFill is false for it, so none of its pattern
         * values are written.
         */
        Solid(-1, 1f, 0, 0, 1f, 1);

        public final int asmoHatchTypeId;
        public final float targetPatternScale;
        public final float hatchAngle;
        public final float patternAngle;
        public final float patternLineOffsetX;
        public final float patternLineOffsetY;

        ASMOHatchType(int asmoHatchTypeId, float targetPatternScale, float hatchAngle, float patternAngle,
                float patternLineOffsetX, float patternLineOffsetY) {

            this.asmoHatchTypeId = asmoHatchTypeId;
            this.targetPatternScale = targetPatternScale;
            this.hatchAngle = hatchAngle;
            this.patternAngle = patternAngle;
            this.patternLineOffsetX = patternLineOffsetX;
            this.patternLineOffsetY = patternLineOffsetY;

        }

        /**
         * The id map is built once with double-checked locking. The volatile field publishes the
         * fully filled map to other threads.
         */
        private static volatile Map<Integer, ASMOHatchType> ById = null;

        public static ASMOHatchType hatchTypeById(int asmoHatchTypeId) {

            if (ById != null) {
                return ById.get(asmoHatchTypeId);
            }
            synchronized (ASMOHatchType.class) {
                if (ById != null) {
                    return ById.get(asmoHatchTypeId);
                }
                HashMap<Integer, ASMOHatchType> byId = new HashMap<>();
                for (ASMOHatchType hatchType : ASMOHatchType.values()) {
                    byId.put(hatchType.asmoHatchTypeId, hatchType);
                }
                // Ids 4–7 are added as aliases for the base Diagonal, Vertical and Horizontal
                // types after the enum's own ids.
                byId.put(7, ASMOHatchType.Horizontal);
                byId.put(6, ASMOHatchType.Vertical);
                byId.put(5, ASMOHatchType.DiagonalDown);
                byId.put(4, ASMOHatchType.DiagonalUp);
                ById = byId;
            }
            return ById.get(asmoHatchTypeId);
        }

        /**
         * toString gives the DXF pattern name: "SOLID" for the solid fill, and "ANSI31" for every
         * line hatch, with the direction set by the angles.
         */
        @Override
        public String toString() {
            switch (this) {
                case Solid:
                    return "SOLID";
                case Horizontal:
                case HorizontalBold:
                case HorizontalNarrow:
                case HorizontalNarrowBold:
                case HorizontalUltraNarrow:
                case Vertical:
                case VerticalBold:
                case VerticalNarrow:
                case VerticalNarrowBold:
                case VerticalUltraNarrow:
                case DiagonalUp:
                case DiagonalUpBold:
                case DiagonalUpNarrow:
                case DiagonalUpNarrowBold:
                case DiagonalUpUltraNarrow:
                case DiagonalDown:
                case DiagonalDownBold:
                case DiagonalDownNarrow:
                case DiagonalDownNarrowBold:
                case DiagonalDownUltraNarrow:
                    return "ANSI31";
                default:
                    return Solid.toString();
            }
        }

        /**
         * isPatternFill is true for every line hatch and false only for Solid. It selects the
         * solid flag and whether the pattern definition is written.
         */
        public boolean isPatternFill() {
            switch (this) {
                case Horizontal:
                case HorizontalBold:
                case HorizontalNarrow:
                case HorizontalNarrowBold:
                case HorizontalUltraNarrow:
                case Vertical:
                case VerticalBold:
                case VerticalNarrow:
                case VerticalNarrowBold:
                case VerticalUltraNarrow:
                case DiagonalUp:
                case DiagonalUpBold:
                case DiagonalUpNarrow:
                case DiagonalUpNarrowBold:
                case DiagonalUpUltraNarrow:
                case DiagonalDown:
                case DiagonalDownBold:
                case DiagonalDownNarrow:
                case DiagonalDownNarrowBold:
                case DiagonalDownUltraNarrow:

                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * HatchBoundType selects the boundary edge type: straight edges for polygons, splines for
     * regions, and one elliptic arc for ellipses.
     */
    private enum HatchBoundType {
        Polyline, Curve, Ellipse
    }

    /**
     * writeHatch writes elevation 0 and extrusion (0, 0, 1), the pattern name, the solid flag
     * (group 70 = 1 only for Solid) and associativity 1. The boundary paths follow, then style 0,
     * predefined pattern type 1, and no seed points.
     */
    private void writeHatch(HatchBoundType boundType, double[] pts, int[] counts,
            Color hatchColor, double ratio, RealPoint offset, int transparent, ASMOHatchType hatchType, double maxRectDim) {

        int pCount = pts.length / 2;
        if (pCount < 2) {
            return;
        }

        boolean isPatternFill = hatchType.isPatternFill();

        writeName("HATCH", "AcDbHatch", transparent);
        writeColor(hatchColor, false);
        writeLex(" 10", 0);
        writeLex(" 20", 0);
        writeLex(" 30", 0);
        writeLex("210", 0);
        writeLex("220", 0);
        writeLex("230", 1);
        writeLex("  2", hatchType.toString());

        writeLex(" 70", isPatternFill ? 0 : 1);
        writeLex(" 71", 1);

        // For an ellipse, pts already holds the offset centre and the major-axis vector. The
        // boundary is one full 0–360 counter-clockwise elliptic-arc edge with axis ratio ratio.
        if (boundType == HatchBoundType.Ellipse) {
            writeLex(" 91", 1);
            writeLex(" 92", 1);
            writeLex(" 93", 1);
            writeLex(" 72", 3);
            writeCodePoint(10, pts[0], pts[1]);
            writeCodePoint(11, pts[2], pts[3]);
            writeLex(" 40", ratio);
            writeLex(" 50", 0);
            writeLex(" 51", 360);
            writeLex(" 73", 1);
            writeLex(" 97", 0);
        } else {
            int sectCount = (counts != null ? counts.length : 1);
            writeLex(" 91", sectCount);
            int vCount = pCount;
            int counter = 0;
            switch (boundType) {
                case Polyline:
                    // Each section becomes a closed loop of line edges, with the last edge
                    // returning to the section's first vertex. For example, 3 vertices give edges
                    // 0→1, 1→2 and 2→0.
                    for (int i = 0; i < sectCount; i++) {
                        vCount = (sectCount > 1 && counter + counts[i] <= pCount ? counts[i] : pCount - counter);
                        writeLex(" 92", 1);
                        writeLex(" 93", vCount);
                        for (int j = 0; j < vCount; j++) {
                            writeLex(" 72", 1);
                            int idx = 2 * (counter + j);
                            double x = pts[idx] + offset.x;
                            double y = -pts[idx + 1] - offset.y;
                            writeCodePoint(10, x, y);

                            idx = (j < vCount - 1 ? idx + 2 : 2 * counter);
                            x = pts[idx] + offset.x;
                            y = -pts[idx + 1] - offset.y;
                            writeCodePoint(11, x, y);
                        }
                        writeLex(" 97", 0);
                        counter += vCount;
                    }
                    break;
                case Curve:
                    for (int i = 0; i < sectCount; i++) {
                        vCount = (sectCount > 1 && counter + counts[i] <= pCount ? counts[i] : pCount - counter);
                        // Curve sections whose count is not 4 + 3k are skipped, so only
                        // well-formed Bézier chains become spline edges.
                        if ((vCount - 4) % 3 != 0) {
                            continue;
                        }

                        // Each spline edge is degree 3, non-rational and non-periodic, and uses
                        // the same knot and control-point layout as writeCurve.
                        int cpCount = vCount - 1 + vCount / 3;
                        writeLex(" 92", 1);
                        writeLex(" 93", 1);
                        writeLex(" 72", 4);

                        writeLex(" 94", 3);
                        writeLex(" 73", 0);
                        writeLex(" 74", 0);
                        writeLex(" 95", cpCount + 4);
                        writeLex(" 96", cpCount);

                        writeCurveKnots(pts, counter, vCount, cpCount, offset);

                        writeLex(" 97", 0);
                        counter += vCount;
                    }
                    break;
                default:
                    break;
            }
        }

        writeLex(" 75", 0);
        writeLex(" 76", 1);

        if (isPatternFill) {
            // A zero size would give a zero pattern scale and spacing, so 1 is used instead.
            double rectDim = java.lang.Double.compare(maxRectDim, 0) == 0 ? 1 : maxRectDim;
            writeLex(" 52", hatchType.hatchAngle);
            // Scale and line offset grow with the shape size. For example, Horizontal on a
            // 200-unit shape gets scale 2 and offset (0, 6).
            writeLex(" 41", rectDim * hatchType.targetPatternScale);
            writeLex(" 77", 0);
            writeLex(" 78", 1);
            writeLex(" 53", hatchType.patternAngle);
            writeLex(" 43", 0.0);
            writeLex(" 44", 0.0);
            writeLex(" 45", rectDim * hatchType.patternLineOffsetX);
            writeLex(" 46", rectDim * hatchType.patternLineOffsetY);
            writeLex(" 79", 0);
        }
        writeLex(" 98", 0);
    }

    /**
     * writeRegion fills a region with spline-edged hatch boundaries and draws its outline as
     * closed SPLINEs per section. The pen and fill rules are the same as in writeAsPolygon.
     */
    private void writeRegion(Region bg, RealPoint offset) {
        int pCount = (bg.Points == null ? 0 : (bg.Points.length / 2));
        if (pCount < 2) {
            return;
        }

        ASMOHatchType hatchType = null;
        if (engine.isNeedFill(bg.BrushPattern)) {
            hatchType = ASMOHatchType.hatchTypeById(bg.BrushPattern);
            if (hatchType == null) {
                hatchType = ASMOHatchType.Solid;
            }
        }

        int pPattern = engine.getActualPenPattern(bg.PenPattern);
        String lineType = (pPattern != 5 ? lineTypeByPattern(pPattern) : "");
        boolean isPen = !lineType.isEmpty();

        if (hatchType == null && !isPen) {
            return;
        }
        Color bColor = engine.getActualBColor(bg.bColor);
        double[] pts = engine.MulPoints(bg.Points);

        if (hatchType != null) {
            writeHatch(HatchBoundType.Curve, pts, bg.Counts, bColor, 2.0, offset, bg.Transparent, hatchType,
                    Math.max(Math.abs(bg.Right - bg.Left), Math.abs(bg.Bottom - bg.Top)));
        }

        if (isPen) {
            Color pColor = engine.getActualPColor(bg.pColor);
            double lWidth = engine.getActualLWidth(bg.lWidth);

            // As with polygons, a solid fill with a matching zero-width pen needs no outline.
            if (hatchType == ASMOHatchType.Solid && pColor.equals(bColor) && lWidth == 0) {
                return;
            }

            int sectCount = (bg.Counts != null ? bg.Counts.length : 1);
            int vCount = pCount;
            int counter = 0;
            for (int i = 0; i < sectCount; i++) {
                vCount = (sectCount > 1 && counter + bg.Counts[i] <= pCount ? bg.Counts[i] : pCount - counter);
                this.writeCurve(pts, counter, vCount, lineType, lWidth, pColor, offset, bg.TransparentBorder, true);
                counter += vCount;
            }
        }
    }

    /**
     * getRectPoints supplies the rectangle's corners as a single section; onlyLine suppresses the
     * fill.
     */
    private void writeRectangle(Rectangle bg, boolean onlyLine, RealPoint offset) {
        writeAsPolygon(bg, bg.getRectPoints(), null, onlyLine, offset);
    }

    /**
     * An image is exported only as its bounding rectangle, with its fill and pen. No picture data
     * is written.
     */
    private void writeImage(Image bg, RealPoint offset) {
        writeRectangle(bg, false, offset);
    }

    /**
     * writeEllipse maps the centre and the right, top and 45° points through GTM to recover the
     * transformed ellipse's centre, major axis and axis ratio. It then writes a hatch (for
     * non-pies) and an ELLIPSE outline.
     */
    private void writeEllipse(Ellipse bg, RealPoint pieAngle, RealPoint offset) {
        final double sideX = Math.abs(bg.SideX);
        final double sideY = Math.abs(bg.SideY);

        // центр и три точки четверти эллипса, трансформированные текущей матрицей
        final double halfX = 0.5 * sideX;
        final double halfY = 0.5 * sideY;

        double[] points = new double[8];
        points[0] = 0;
        points[0 + 1] = 0;			// center
        points[2 + 0] = halfX;
        points[2 + 1] = 0;			// Right
        points[4 + 0] = 0;
        points[4 + 1] = halfY;				// Top
        points[6 + 0] = halfX * Math.cos(Math.PI / 4);
        points[6 + 1] = halfY * Math.sin(Math.PI / 4);	// TopRight

        // Subtracting the transformed centre makes the three sample points relative to the ellipse
        // centre, as calcEllipse expects.
        double[] pts = engine.MulPoints(points);

        // отнимаем от всех точек начало
        double x0 = pts[0];
        double y0 = pts[1];
        for (int i = 1; i < 4; i++) {
            pts[2 * i] -= x0;
            pts[2 * i + 1] -= y0;
        }

        // вектор большой полуоси
        RealPoint axis = new RealPoint(0, 0);
        // ratio keeps 1e-6 when the ellipse degenerates to a line, producing an almost flat
        // ellipse along the longest direction.
        double ratio = 1e-6;

        // может, точки эллипса на трансформированной сцене лежат на прямой?
        if (SchemeEngine.checkEllipseOnLine(pts[2], pts[2 + 1], pts[4], pts[4 + 1], pts[6], pts[6 + 1])) {
            // When the mapped samples are collinear, a polygon from SidesToEllipse is mapped
            // instead, and its point farthest from the centre gives the major axis.
            points = SchemeEngine.SidesToEllipse(sideX, sideY, bg.Slices);
            pts = engine.MulPoints(points);

            int i;
            int count = pts.length / 2;
            double dMax = 0;
            int idx = 0;
            for (i = 0; i < count; i++) {
                double dx = pts[2 * i] - x0;
                double dy = pts[2 * i + 1] - y0;
                double d = dx * dx + dy * dy;
                if (dMax < d) {
                    dMax = d;
                    idx = i;
                }
            }
            axis = new RealPoint(pts[2 * idx] - x0, pts[2 * idx + 1] - y0);
        } else {
            // вычисляем ось и отношение осей ratio = B/A
            ratio = calcEllipse(new RealPoint(pts[2], pts[2 + 1]), new RealPoint(pts[4], pts[4 + 1]), new RealPoint(pts[6], pts[6 + 1]), axis);
        }

        // An axis shorter than 1e-6 is replaced by (1e-6, 0) so that the entity always has a
        // usable direction.
        double r = Math.sqrt(axis.x * axis.x + axis.y * axis.y);
        if (r < 1e-6) {
            axis = new RealPoint(1e-6, 0);
        }

        ASMOHatchType hatchType = null;
        // Pies, which arrive with pieAngle set, are never filled here; only their arc outline is
        // written.
        if (pieAngle == null && engine.isNeedFill(bg.BrushPattern)) {
            hatchType = ASMOHatchType.hatchTypeById(bg.BrushPattern);
            if (hatchType == null) {
                hatchType = ASMOHatchType.Solid;
            }
        }

        int pPattern = engine.getActualPenPattern(bg.PenPattern);
        String lineType = (pPattern != 5 ? lineTypeByPattern(pPattern) : "");
        boolean isPen = !lineType.isEmpty();

        if (hatchType == null && !isPen) {
            return;
        }

        Color bColor = null;
        if (hatchType != null) {
            bColor = engine.getActualBColor(bg.bColor);
            double[] axisPts = new double[4];
            // The hatch boundary takes the centre with offset and y flip, and the axis with y
            // flipped, matching the ELLIPSE outline below.
            axisPts[0] = x0 + offset.x;
            axisPts[1] = -y0 - offset.y;
            axisPts[2] = axis.x;
            axisPts[3] = -axis.y;

            writeHatch(HatchBoundType.Ellipse, axisPts, null, bColor, ratio, offset, bg.Transparent, hatchType,
                    Math.max(Math.abs(bg.Right - bg.Left), Math.abs(bg.Bottom - bg.Top)));
        }

        if (isPen) {
            Color pColor = engine.getActualPColor(bg.pColor);
            double lWidth = engine.getActualLWidth(bg.lWidth);

            // No outline is drawn when a solid fill matches a zero-width pen. bColor is null when
            // there is no fill, so the check then fails and the outline is written.
            if (hatchType == ASMOHatchType.Solid && pColor.equals(bColor) && lWidth == 0) {
                return;
            }

            writeName("ELLIPSE", "AcDbEllipse", bg.TransparentBorder);
            writeColor(pColor, false);
            writeThickness(lWidth, lineType);

            double x = x0 + offset.x;
            double y = -y0 - offset.y;
            writeCodePoint(10, x, y);
            writeCodePoint(11, axis.x, -axis.y);
            writeLex(" 40", ratio);

            // Arc parameters are written only for pies with distinct start and end angles, each as
            // 2π minus the angle. For example, x = 0 and y = π/2 give 41 = 2π and 42 = 3π/2.
            if (pieAngle != null // for pies
                    && Math.abs(pieAngle.x - pieAngle.y) > 1e-6) {
                writeLex(" 41", 2 * Math.PI - pieAngle.x);
                writeLex(" 42", 2 * Math.PI - pieAngle.y);
            }
        }
    }

    // по трем точкам эллипса с центром в начале координат вычисляет большую полуось (axis)
    // и возвращает отношение малой полуоси к большой
    public static double calcEllipse(RealPoint p1, RealPoint p2, RealPoint p3, RealPoint axis) {

        // calcEllipse fits a centred ellipse through three points using conic coefficients a, b
        // and c. Each stage tries other point orderings until its denominator exceeds 1e-12,
        // otherwise using 1e-12. For the unit-circle points (1,0), (0,1) and (√½,√½) it yields a =
        // 0, b = 1, c = 1, k = 1, axis ≈ (0, 1) and ratio 1.
        int i;
        double x1 = 0;
        double y1 = 0;
        double x2 = 0;
        double y2 = 0;
        double x3 = 0;
        double y3 = 0;

        double a = 0;
        double x11 = 0;
        double x22 = 0;
        double x1y2 = 0;
        double x2y1 = 0;
        double x1y3 = 0;
        double x3y1 = 0;

        // The four orderings are tried until the cross-term denominator is non-negligible. That
        // denominator then divides the expression that gives a.
        for (i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    x3 = p3.x;
                    y3 = p3.y;
                    break;
                case 1:
                    x1 = p2.x;
                    y1 = p2.y;
                    x2 = p1.x;
                    y2 = p1.y;
                    x3 = p3.x;
                    y3 = p3.y;
                    break;
                case 2:
                    x1 = p3.x;
                    y1 = p3.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    x3 = p1.x;
                    y3 = p1.y;
                    break;
                case 3:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    x3 = p2.x;
                    y3 = p2.y;
                    break;
            }

            x11 = x1 * x1;
            x22 = x2 * x2;
            x1y2 = x1 * y2;
            x2y1 = x2 * y1;
            x1y3 = x1 * y3;
            x3y1 = x3 * y1;

            a = 2.0 * x1 * (x2 * (x3 * x3 - x11) * (x1y2 - x2y1) + x3 * (x22 - x11) * (x3y1 - x1y3));
            if (Math.abs(a) > 1e-12) {
                break;
            }
        }

        if (Math.abs(a) < 1e-12) {
            a = 1e-12;
        }

        a = ((x22 - x11) * (x3y1 * x3y1 - x1y3 * x1y3)
                + (x3 * x3 - x11) * (x1y2 * x1y2 - x2y1 * x2y1)) / a;

        // b is solved from a pair of points with different x² values, using the a just found.
        double b = 0;
        for (i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p2.x;
                    y2 = p2.y;
                    break;
                case 1:
                    x1 = p1.x;
                    y1 = p1.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    break;
                case 2:
                    x1 = p2.x;
                    y1 = p2.y;
                    x2 = p3.x;
                    y2 = p3.y;
                    break;
            }

            b = x2 * x2 - x1 * x1;
            if (Math.abs(b) > 1e-12) {
                break;
            }
        }
        if (Math.abs(b) < 1e-12) {
            b = 1e-12;
        }
        b = (Math.pow(x2 * (y1 - a * x1), 2.0) - Math.pow(x1 * (y2 - a * x2), 2.0)) / b;

        // c is taken from the first point with a non-zero x.
        double c = 0;
        for (i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    x1 = p1.x;
                    y1 = p1.y;
                    break;
                case 1:
                    x1 = p2.x;
                    y1 = p2.y;
                    break;
                case 2:
                    x1 = p3.x;
                    y1 = p3.y;
                    break;
            }
            c = x1 * x1;
            if (Math.abs(c) > 1e-12) {
                break;
            }
        }
        if (Math.abs(c) < 1e-12) {
            c = 1e-12;
        }
        c = Math.abs(b - Math.pow((y1 - a * x1), 2.0)) / c;

        // k is the larger root of c·k² − d·k + 1 = 0. The axis angle fi becomes π/2 when k is 1,
        // as in the circle example.
        double d = a * a + c + 1.0;
        double k = d + Math.sqrt(Math.abs(d * d - 4 * c));
        k = k / (Math.abs(c) < 1e-12 ? 1e-12 : 2 * c);
        double fi = Math.abs(k - 1) < 1e-12 ? Math.PI / 2 : Math.atan(a * k / (k - 1));

        // a_ is the major semi-axis length, giving axis = a_·(cos fi, sin fi). b_ is the minor
        // one.
        double a_ = Math.sqrt(Math.abs(k * b));
        double kc = k * Math.sqrt(Math.abs(c));
        double b_ = Math.abs(kc) < 1e-12 ? a_ / 1e-12 : Math.abs(a_ / kc);

        axis.x = a_ * Math.cos(fi);
        axis.y = a_ * Math.sin(fi);

        // The ratio is clamped to the range [1e-6, 1] and returns 1 when the minor axis is not
        // shorter than the major one.
        double r = Math.abs(a_) < 1e-12 || b_ >= a_ ? 1.0 : b_ / a_;
        return Math.max(r, 1e-6);
    }

    /**
     * writePie handles two cases. Pie type 0 becomes an elliptical arc through writeEllipse, with
     * the start angle in x and the end angle in y. Other types become filled polygons from
     * SidesToPie with Slices + 1 points.
     */
    private void writePie(Pie bg, RealPoint offset) {
        double[] pts;

        byte pieType = bg.PieType;
        double startAngle = bg.StartAngle;
        double endAngle = bg.EndAngle;

        if (pieType == 0) {
            RealPoint pieAngle = new RealPoint(startAngle, endAngle);
            writeEllipse(bg, pieAngle, offset);
            return;
        }

        double sideX = Math.abs(bg.SideX);
        double sideY = Math.abs(bg.SideY);

        // генерация точек сектора
        pts = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices + 1, pieType, startAngle, endAngle);
        // The y values are negated before writeAsPolygon, which maps them through GTM and negates
        // y again on output.
        int count = pts.length / 2;
        int i;

        for (i = 0; i < count; i++) {
            int idx = 2 * i + 1;
            pts[idx] = -pts[idx];
        }
        writeAsPolygon(bg, pts, null, false, offset);
    }

    /**
     * getParagraphPaintMatrix composes the shape's own transform with each ancestor's in turn,
     * giving T_self · T_parent · … up to the root.
     */
    private static AffineTransform getParagraphPaintMatrix(BaseGraphic bg) {
        AffineTransform gTm = SchemeEngine.GenTransform(bg);
        bg = bg.ParentGB;
        while (bg != null) {
            gTm.concatenate(SchemeEngine.GenTransform(bg));
            bg = bg.ParentGB;
        }
        return gTm;
    }

    /**
     * This method rescales the paragraph's font height and width scale by comparing its
     * untransformed edges with the transformed ones. It changes bg itself. For example, a uniform
     * scale of 2 doubles the left edge, so lfHeight is halved and WidthScale is unchanged.
     */
    private static void fixParagraphFontHeightAndWidthScale(Paragraph bg, AffineTransform tm) {
        double width = bg.SideX;
        double height = bg.SideY;
        RealPoint[] points = new RealPoint[]{
            new RealPoint(-0.5 * width, +0.5 * height), // TopLeft
            new RealPoint(-0.5 * width, -0.5 * height), // BottomLeft
            new RealPoint(+0.5 * width, +0.5 * height) // TopRight
        };

        // Transforming the top-left, bottom-left and top-right corners gives the transformed left
        // edge (for height) and top edge (for width).
        for (RealPoint pt : points) {
            tm.transform(pt, pt);
        }
        double scaleX = tm.getScaleX();
        double scaleY = tm.getScaleY();

        double k = 1;
        // The height is corrected only when the matrix's Y scale element differs from 1.
        if (java.lang.Double.compare(scaleY, 1) != 0) {
            double newHeight = Math.sqrt(Math.pow((points[1].x - points[0].x), 2)
                    + Math.pow((points[1].y - points[0].y), 2));
            if (newHeight > 0) {
                k = height / newHeight;
            }
            bg.lfHeight = bg.lfHeight * k;
        }

        // The width is corrected only when the X scale differs from both the Y scale and 1. If the
        // new width is zero, k keeps the value from the height step.
        if (java.lang.Double.compare(scaleX, scaleY) != 0 && java.lang.Double.compare(scaleX, 1) != 0) {
            double newWidth = Math.sqrt(Math.pow((points[2].x - points[0].x), 2)
                    + Math.pow((points[2].y - points[0].y), 2));
            if (newWidth > 0) {
                k = width / newWidth;
            }
            bg.WidthScale = bg.WidthScale * k;
        }
    }

    /**
     * HorizontalAlign maps the scheme's horizontal alignment code to a column offset in the MTEXT
     * attachment number. Unknown codes give Left.
     */
    private enum HorizontalAlign {
        Left((byte) 0, (byte) 0),
        Right((byte) 1, (byte) 2),
        Center((byte) 2, (byte) 1),
        /**
         * ByWidth borrows Right's attachment column, but getParagraphInsertionPoint leaves its x
         * at the centre.
         */
        ByWidth((byte) 3, Right.autoCadAlignTypeId);

        public final byte asmoAlignTypeId;
        public final byte autoCadAlignTypeId;

        HorizontalAlign(byte asmoAlignTypeId, byte autoCadAlignTypeId) {
            this.asmoAlignTypeId = asmoAlignTypeId;
            this.autoCadAlignTypeId = autoCadAlignTypeId;
        }

        public static HorizontalAlign hAlignFromAsmoHAlign(int asmoAlign) {
            for (HorizontalAlign hAlign : HorizontalAlign.values()) {
                if (hAlign.asmoAlignTypeId == asmoAlign) {
                    return hAlign;
                }
            }
            return HorizontalAlign.Left;
        }
    }

    /**
     * VerticalAlign gives the row base: 1, 4 or 7. Adding the column offset yields an attachment
     * point from 1 to 9; for example, Center + Center = 5 and Right + Bottom = 9.
     */
    private enum VerticalAlign {
        Top((byte) 0, (byte) 1),
        Bottom((byte) 1, (byte) 7),
        Center((byte) 2, (byte) 4);

        public final byte asmoAlignTypeId;
        public final byte autoCadAlignType;

        VerticalAlign(byte asmoAlignTypeId, byte autoCadAlignType) {
            this.asmoAlignTypeId = asmoAlignTypeId;
            this.autoCadAlignType = autoCadAlignType;
        }

        public static VerticalAlign vAlignFromAsmoVAlign(int asmoAlign) {
            for (VerticalAlign vAlign : VerticalAlign.values()) {
                if (vAlign.asmoAlignTypeId == asmoAlign) {
                    return vAlign;
                }
            }
            return VerticalAlign.Top;
        }
    }

    /**
     * getParagraphInsertionPoint works in the paragraph's local frame, centred on the origin with
     * y growing downward. For example, a 100×20 box aligned left and top gives (-50, -10); centred
     * axes stay at 0.
     */
    private static RealPoint getParagraphInsertionPoint(Paragraph paragraph, HorizontalAlign hAlign, VerticalAlign vAlign) {
        RealPoint insertionPoint = new RealPoint(0, 0);

        switch (hAlign) {
            case Left:
                insertionPoint.x = -0.5 * paragraph.SideX;
                break;
            case Right:
                insertionPoint.x = 0.5 * paragraph.SideX;
                break;
            default:
                break;
        }

        switch (vAlign) {
            case Top:
                insertionPoint.y = -0.5 * paragraph.SideY;
                break;
            case Bottom:
                insertionPoint.y = 0.5 * paragraph.SideY;
                break;
            default:
                break;
        }

        return insertionPoint;
    }

    /**
     * transformPoint maps one point through the current GTM, which for paragraphs includes the
     * offset translation.
     */
    private double[] transformPoint(RealPoint point) {
        double[] rawPoint = new double[]{point.x, point.y};
        return engine.MulPoints(rawPoint);
    }

    /**
     * realPoint optionally negates y to switch into the output's upward y axis.
     */
    private static RealPoint realPoint(double[] rawPoint, boolean invertY) {
        assert rawPoint.length >= 2;
        return new RealPoint(rawPoint[0], invertY ? -rawPoint[1] : rawPoint[1]);
    }

    /**
     * The attachment point is the sum of the row base and the column offset.
     */
    private static byte getParagraphAttachmentPoint(HorizontalAlign hAlign, VerticalAlign vAlign) {
        return (byte) (hAlign.autoCadAlignTypeId + vAlign.autoCadAlignType);
    }

    /**
     * writeParagraphData writes the MTEXT fields. The first line supplies the colour and the
     * fallback height, and the text carries all lines with inline formatting.
     */
    private void writeParagraphData(Paragraph paragraph) {
        HorizontalAlign hAlign = HorizontalAlign.hAlignFromAsmoHAlign(paragraph.Align);
        VerticalAlign vAlign = VerticalAlign.vAlignFromAsmoVAlign(paragraph.VertAlign);
        RealPoint ip = realPoint(transformPoint(getParagraphInsertionPoint(paragraph, hAlign, vAlign)), true);
        // Only the first line is read for colour and height, so mixed colours across lines are not
        // exported.
        RectTextLine line = (RectTextLine) paragraph.Lines.get(0);
        writeName("MTEXT", "AcDbMText", paragraph.Transparent);
        writeColor(engine.getActualFontColor(line.FontColor), false);
        writePoint(ip.x, ip.y);
        // A near-zero lfHeight falls back to two thirds of the first line's height. For example,
        // SideY = 15 gives 10, and a cap height of 10 / 1.3885 ≈ 7.2.
        writeLex(" 40", calcCapHeightByFontHeight(paragraph.lfHeight < 1e-12 ? 2.0 * line.SideY / 3 : paragraph.lfHeight));
        // Group 41 fixes the box width only for paragraphs that are not auto-sized.
        if (!paragraph.AutoSize) {
            writeLex(" 41", paragraph.SideX);
        }
        writeLex(" 71", getParagraphAttachmentPoint(hAlign, vAlign));
        writeLex("  1", getText(paragraph));
        // The rotation is the negation of the angle accumulated by writeShape, and it is written
        // only when that angle is non-zero.
        if (engine.tmpAngle != 0) {
            writeLex(" 50", -engine.tmpAngle);
        }
        writeLex(" 73", 2);
        // The line spacing style is fixed at 2, and the spacing factor is clamped to the range
        // [0.25, 4].
        writeLex(" 44", Math.max(0.25, Math.min(4.0, Math.abs(paragraph.LineSpacing))));
    }

    private void writeParagraph(Paragraph bg, RealPoint offset) {
        // With a white background only the frame is written, because writeRectangle is called with
        // onlyLine set; any other colour is filled.
        if (bg.ShowBackground) {
            writeRectangle(bg, Color.WHITE.equals(engine.getActualBColor(bg.bColor)), offset);
        }

        if (bg.Lines == null || bg.Lines.isEmpty()) {
            return;
        }

        // The font correction uses the full ancestor chain rather than GTM, and it changes bg
        // before the text is written.
        AffineTransform gTm = getParagraphPaintMatrix(bg);
        fixParagraphFontHeightAndWidthScale(bg, gTm);
        AffineTransform oldGtm = new AffineTransform(engine.GTM);
        // Pre-concatenating the offset translation makes it apply after the existing transform, so
        // writeParagraphData needs no offset argument. GTM is restored in finally.
        engine.GTM.preConcatenate(AffineTransform.getTranslateInstance(offset.x, offset.y));
        try {
            writeParagraphData(bg);
        } finally {
            engine.GTM.setTransform(oldGtm);
        }
    }

    /**
     * An attribute definition is exported as plain MTEXT using the paragraph path.
     */
    private void writeAttributeDefAsParagraph(AttributeDef bg, RealPoint offset) {
        if (bg.ShowBackground) {
            writeRectangle(bg, Color.WHITE.equals(engine.getActualBColor(bg.bColor)), offset);
        }
        if (bg.Lines == null || bg.Lines.isEmpty()) {
            return;
        }

        AffineTransform gTm = getParagraphPaintMatrix(bg);
        fixParagraphFontHeightAndWidthScale(bg, gTm);
        AffineTransform oldGtm = new AffineTransform(engine.GTM);
        engine.GTM.preConcatenate(AffineTransform.getTranslateInstance(offset.x, offset.y));
        try {
            writeParagraphData(bg);
        } finally {
            engine.GTM.setTransform(oldGtm);
        }
        // Group 60 is added after the MTEXT's last group, so it belongs to that entity and hides
        // it.
        if (bg.invisible()) {
            writeLex(" 60", 1);
        }
    }

    private boolean hasPartsText(RectTextLine line) {
        return line != null && line.Parts != null && !line.Parts.isEmpty();
    }

    /**
     * getPartsText concatenates the text of every part of a line. The local builder shadows the
     * field sb, so the fragment output is untouched.
     */
    private String getPartsText(RectTextLine line) {
        assert line != null;
        StringBuilder sb = new StringBuilder();
        if (line.Parts != null) {
            for (RectTextLine.PartTextLine partLine : line.Parts) {
                sb.append(partLine.text);
            }
        }
        return sb.toString();
    }

    /**
     * getText builds inline MTEXT formatting from the first line's font and style, for example
     * {\W1.0;\fArial|b1|i0|;\Lhello\Pworld}. Only line texts follow, joined by \P.
     */
    private String getText(Paragraph bg) {
        if (bg.Lines == null || bg.Lines.isEmpty()) {
            return "";
        }

        int count = bg.Lines.size();
        double widthScale = bg.WidthScale;

        RectTextLine line = (RectTextLine) bg.Lines.get(0);
        String fontName = (line.FontName == null || line.FontName.isEmpty() ? "Arial" : line.FontName.trim());
        byte fontStyle = line.FontStyle;
        StringBuilder text = new StringBuilder();
        // The style bits are 1 for bold, 2 for italic and 4 for underline. Underline adds \L right
        // after the font code.
        String lu = ((fontStyle & 4) != 0 ? ";\\L" : ";");   // подчеркнутый
        String li = ((fontStyle & 2) != 0 ? "i1" : "i0");    // курсив
        String lb = ((fontStyle & 1) != 0 ? "b1" : "b0");    // жирный
        String text0 = (hasPartsText(line) ? getPartsText(line)
                : (line.Text != null ? line.Text : ""));
        text.append("{\\W").append(widthScale).append(';');
        text.append("\\f").append(fontName).append('|').append(lb).append('|').append(li).append('|').append(lu).append(text0);
        for (int i = 1; i < count; i++) {
            line = (RectTextLine) bg.Lines.get(i);
            text.append("\\P"); // newline
            text.append(hasPartsText(line) ? getPartsText(line)
                    : (line.Text != null ? line.Text : ""));
        }
        text.append('}');
        return text.toString();
    }

    /**
     * correctParagraphInsPoint computes a top- or baseline-based insertion point from the font
     * metrics. For example, a 100×20 box with fh = 13.885 and WidthScale 1 gives x ≈ -46.08 and y
     * ≈ 2.07, or y ≈ -7.93 when top is set.
     */
    private RealPoint correctParagraphInsPoint(Paragraph bg, double fh, boolean top) {
        double x0 = -0.5 * Math.abs(bg.SideX);
        double y0 = -0.5 * Math.abs(bg.SideY);

        double x = x0 + calcMarginLeftByFontHeight(fh) * bg.WidthScale;
        double y = -(y0 + bg.SideY - calcTopAndCapHeightByFontHeight(fh));
        if (top) {
            y -= calcCapHeightByFontHeight(fh);
        }
        return new RealPoint(x, y);
    }

    /**
     * The cap height is the font height divided by 1.3885.
     */
    private static double calcCapHeightByFontHeight(double fh) {
        return fh / FONT_TXT_HEIGHT_COEF;
    }

    /**
     * This value is the cap height plus the top margin, fh·(0.7202 + 0.14893) ≈ 0.869·fh.
     */
    private static double calcTopAndCapHeightByFontHeight(double fh) {
        return fh * (1.0 / FONT_TXT_HEIGHT_COEF + FONT_TXT_MARGIN_TOP_COEF);
    }

    /**
     * The left margin is about 0.282 of the font height. The caller scales it by WidthScale.
     */
    private static double calcMarginLeftByFontHeight(double fh) {
        return fh * FONT_TXT_MARGIN_LEFT_COEF;
    }

    /**
     * writeAttributeDef writes an ATTDEF whose default value is all line texts joined by \P.
     */
    private void writeAttributeDef(AttributeDef bg, RealPoint offset) {
        writeName("ATTDEF", "AcDbText", 0);
        writeAttribute(bg, false, "AcDbAttributeDefinition", getAttValue(bg), offset);
    }

    /**
     * getAttValue joins only line.Text values with \P, ignoring the parts that getText uses.
     */
    private String getAttValue(Attribute bg) {
        if (bg.Lines.isEmpty()) {
            return "";
        }
        int count = bg.Lines.size();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            RectTextLine line = (RectTextLine) bg.Lines.get(i);
            if (i > 0) {
                text.append("\\P"); // newline
            }
            text.append(line.Text != null ? line.Text : "");
        }
        return text.toString();
    }

    /**
     * writeAttribute writes the text fields shared by ATTDEF and ATTRIB: the insertion point,
     * height, value, rotation, width factor, tag, the prompt (definitions only) and the flags.
     */
    private void writeAttribute(Attribute bg, boolean isAttRef, String className, String text, RealPoint offset) {
        double port2[] = new double[2];
        // The insertion point is the negated transform centre mapped through GTM, then offset and
        // y-flipped.
        port2[0] = bg.TransProps != null ? -bg.TransProps.CenterX : 0;
        port2[1] = bg.TransProps != null ? -bg.TransProps.CenterY : 0;
        double[] pts = engine.MulPoints(port2);
        double x = pts[0] + offset.x;
        double y = -pts[1] - offset.y;
        writePoint(x, y);

        RectTextLine line = (RectTextLine) bg.Lines.get(0);
        // The height follows the same fallback as paragraphs: two thirds of the first line's
        // height when lfHeight is near zero.
        double lfHeight = bg.lfHeight < 1e-12 ? 2.0 * line.SideY / 3 : bg.lfHeight;
        double exportHeight = calcCapHeightByFontHeight(lfHeight);
        writeLex(" 40", exportHeight);

        writeLex("  1", text);

        double angle = bg.TransProps != null ? -bg.TransProps.Angle : 0;
        // For references the rotation is measured from the mapped bottom edge with atan2, in
        // radians. Either way the angle is multiplied by 180/π before it is written.
        if (isAttRef) {
            double halfW = 0.5 * bg.SideX;
            double halfH = 0.5 * bg.SideY;

            port2 = new double[4];
            port2[0] = -halfW;
            port2[1] = -halfH;
            port2[2] = +halfW;
            port2[3] = -halfH;
            pts = engine.MulPoints(port2);
            angle = Math.atan2(pts[1] - pts[3], pts[2] - pts[0]);
        }

        if (angle != 0) {
            writeLex(" 50", angle * 180 / Math.PI);
        }

        if (bg.WidthScale != 0) {
            writeLex(" 41", bg.WidthScale);
        }
        writeLex("100", className);
        String caption = (bg.StringProps != null && bg.StringProps.Caption != null ? bg.StringProps.Caption : "");
        writeLex("  2", caption);
        if (!isAttRef) {
            writeLex("  3", caption);
        }
        // The flags are 1 for invisible plus 2 for constant, so an invisible constant attribute
        // gets 3.
        int flags = (bg.invisible() ? 1 : 0);
        if (bg.constant()) {
            flags += 2;
        }
        writeLex(" 70", flags);
    }

    /**
     * writeBlock writes a GraphicBlock's children once into a definition keyed by block.ID, with
     * GTM reset to identity and the angle set to 0 so the children stay in block-local
     * coordinates. Every occurrence, including the first, adds an INSERT.
     */
    private void writeBlock(GraphicBlock block, RealPoint offset) {
        if (block.Objects == null || block.Objects.isEmpty()) {
            return;
        }

        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;
        engine.tmpAngle = 0;

        try {
            engine.GTM.setToIdentity();

            BlockEntry blockEntry = blocksHash.get(block.ID);
            if (blockEntry == null) {
                // writeBeginBlock redirects sb into the block's builder. The previous pointer is
                // restored after writeEndBlock so that the caller continues in its own fragment.
                StringBuilder prevSb = sb;
                try {
                    blockEntry = writeBeginBlock(block.ID, null);

                    int count = block.Objects.size();
                    for (int i = 0; i < count; i++) {
                        BaseGraphic bg = block.Objects.get(i);
                        if (bg == null) {
                            continue;
                        }
                        writeShape(bg, offset);
                    }
                } finally {
                    writeEndBlock();
                    sb = prevSb;
                }
            }

            // blockEntry is null only when writeBeginBlock fails, and in that case the exception
            // propagates past this point.
            if (blockEntry != null) {
                writeBlockInsert(block, blockEntry.name, /* center */ null, false, offset);
            }

        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }

    /**
     * writeBlockInsert writes an INSERT. Group 66 = 1 announces that ATTRIB entities follow. The
     * colour is always black, and scale and rotation are written only when they differ from 1 and
     * 0. The rotation is negated.
     */
    private void writeBlockInsert(GraphicBlock block, String name, RealPoint center, boolean withAtt, RealPoint offset) {
        RealPoint org = new RealPoint(0, 0);
        RealPoint scale = new RealPoint(1, 1);
        double angle = calcInsertParams(block, center, org, scale);

        writeName("INSERT", "AcDbBlockReference", 0);
        if (withAtt) {
            writeLex(" 66", 1);
        }
        writeLex("  2", name);
        writePoint(org.x + offset.x, -org.y - offset.y);
        writeColor(Color.BLACK, false);
        if (Math.abs(scale.x - 1) > 1e-12) {
            writeLex(" 41", scale.x);
        }
        if (Math.abs(scale.y - 1) > 1e-12) {
            writeLex(" 42", scale.y);
        }
        if (Math.abs(angle) > 1e-12) {
            writeLex(" 50", -angle);
        }
    }

    /**
     * writeBeginBlock writes a BLOCK_RECORD into sbBlkRecs and then a BLOCK header into a fresh
     * builder left in sb. The default name rounds the id with no decimals, so 1234.0 gives
     * Phx_block_1234.
     */
    private BlockEntry writeBeginBlock(double id, String name) {
        if (name == null || name.isEmpty()) {
            name = "Phx_block_" + String.format("%.0f", id);
        }

        BlockEntry blockEntry = new BlockEntry(id, name);

        // Writing into sbBlkRecs makes writeName treat the record as a symbol-table entry. Each
        // record consumes one handle.
        sb = sbBlkRecs;
        writeName("BLOCK_RECORD", "AcDbBlockTableRecord", 0);
        writeLex("  2", name);
        blocksHash.add(blockEntry);

        // The entry is registered before the children are written, so a nested reference to the
        // same id finds it instead of recursing.
        sb = blockEntry.sb;
        writeName("BLOCK", "AcDbBlockBegin", 0);
        writeLex("  2", name);
        writeLex(" 10", "0");
        writeLex(" 20", "0");
        writeLex(" 70", "0");

        return blockEntry;
    }

    /**
     * writeBeginInsertBlock writes the same record and header as writeBeginBlock into an
     * unregistered builder, because each inline insert block is used only once.
     */
    private void writeBeginInsertBlock(String name) {
        assert name != null && !name.isEmpty();
        sb = sbBlkRecs;
        writeName("BLOCK_RECORD", "AcDbBlockTableRecord", 0);
        writeLex("  2", name);

        sb = new StringBuilder();
        writeName("BLOCK", "AcDbBlockBegin", 0);
        writeLex("  2", name);
        writeLex(" 10", "0");
        writeLex(" 20", "0");
        writeLex(" 70", "0");
    }

    /**
     * writeEndBlock closes the block in the current sb and appends that builder to sbPhxBlocks.
     * The caller must restore sb afterwards.
     */
    private void writeEndBlock() {
        writeName("ENDBLK", "AcDbBlockEnd", 0);
        sbPhxBlocks.append(sb);
    }

    /**
     * calcInsertParams sets scale and angle from the block's transform. Without a centre, and with
     * a zero or absent transform centre, the origin is the block's own OrgX and OrgY.
     */
    private double calcInsertParams(GraphicBlock block, RealPoint center, RealPoint org, RealPoint scale) {
        final boolean isCenter = center != null;

        final boolean isTrans = block.TransProps != null;

        scale.x = isTrans ? block.TransProps.ScaleX : 1;
        scale.y = isTrans ? block.TransProps.ScaleY : 1;
        final double angle = isTrans ? block.TransProps.Angle : 0;

        if (!isCenter && (!isTrans || Math.abs(block.TransProps.CenterX) <= 1e-12
                && Math.abs(block.TransProps.CenterY) <= 1e-12)) {
            org.x = block.OrgX;
            org.y = block.OrgY;
            return angle;
        }

        // Otherwise the origin is the block transform applied to the negated centre, or to (0, 0).
        // For example, centre (5, 3) maps the point (-5, -3).
        org.x = isCenter ? -center.x : 0;
        org.y = isCenter ? -center.y : 0;

        double[] pts = new double[2];
        pts[0] = org.x;
        pts[1] = org.y;

        AffineTransform tm = SchemeEngine.GenTransform(block);

        pts = SchemeEngine.MulPointsTM(tm, pts);
        org.x = pts[0];
        org.y = pts[1];

        return angle;
    }

    /**
     * writeInsert shares one definition per primitive. The first use builds it from the library
     * primitive, or from the insert's internal block when present, and later uses reuse the stored
     * centre. It then writes the INSERT, followed by ATTRIBs and SEQEND when non-constant
     * attributes exist.
     */
    private void writeInsert(PhxGraphicInsert insert, RealPoint offset) {
        BlockEntry blockEntry = blocksHash.get(insert.SourceID);

        int i;

        GraphicBlock block = null;

        RealPoint center;
        if (blockEntry == null) {
            Primitive prim = this.s.findPrimInLibsById(insert.SourceID, insert.LibID);
            if (prim == null || prim.BG == null) {
                return;
            }

            block = (GraphicBlock) prim.BG;

            // An internal graphic block on the insert replaces the library block as the
            // definition's content.
            if (insert.getInternalPrimGraphicBlock() != null) {
                block = insert.getInternalPrimGraphicBlock();
            }

            if (block == null || block.Objects == null || block.Objects.isEmpty()) {
                return;
            }

            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(engine.GTM);
            double oldAngle = engine.tmpAngle;
            engine.tmpAngle = 0;

            boolean oldInsertMode = insertMode;
            // insertMode disables primitive line types for the definition's polylines and is
            // restored in finally.
            insertMode = true;

            try {
                engine.GTM.setToIdentity();
                StringBuilder prevSb = sb;
                try {
                    blockEntry = writeBeginBlock(prim.key(), prim.Caption);

                    // The children are written with the primitive's transform centre as their
                    // offset, and later inserts receive the same centre so that calcInsertParams
                    // can cancel it.
                    blockEntry.centerX = prim.BG.TransProps != null ? prim.BG.TransProps.CenterX : 0;
                    blockEntry.centerY = prim.BG.TransProps != null ? prim.BG.TransProps.CenterY : 0;
                    center = new RealPoint(blockEntry.centerX, blockEntry.centerY);

                    int count = block.Objects.size();
                    for (i = 0; i < count; i++) {
                        BaseGraphic bg = block.Objects.get(i);
                        // Attribute definitions are left out of the shared definition.
                        if (bg == null || bg instanceof AttributeDef) {
                            continue;
                        }
                        writeShape(bg, center);
                    }
                } finally {
                    writeEndBlock();
                    sb = prevSb;
                }
            } finally {
                engine.GTM.setTransform(OldGTM);
                engine.tmpAngle = oldAngle;
                insertMode = oldInsertMode;
            }
        } else {
            center = new RealPoint(blockEntry.centerX, blockEntry.centerY);
        }

        // The constant/non-constant test matches the one in writeShape. It decides between a plain
        // INSERT and one followed by ATTRIB entities.
        int attCount = (insert.Attributes == null ? 0 : insert.Attributes.size());
        boolean attNotConstant = false;
        for (i = 0; i < attCount; i++) {
            AttributeRef att = (AttributeRef) insert.Attributes.get(i);
            if (att != null && !att.constant() && att.Lines != null && !att.Lines.isEmpty()) {
                attNotConstant = true;
                break;
            }
        }

        if (blockEntry == null) {
            return;
        }

        if (attNotConstant) {
            writeBlockInsert(insert, blockEntry.name, center, true, offset);

            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(engine.GTM);
            double oldAngle = engine.tmpAngle;
            // Attributes are written under the insert's own transform and angle rather than the
            // accumulated GTM. The previous state is restored in finally.
            engine.tmpAngle = insert.TransProps != null ? insert.TransProps.Angle : 0;

            try {
                engine.GTM.setTransform(SchemeEngine.GenTransform(insert));

                for (i = 0; i < attCount; i++) {
                    AttributeRef att = (AttributeRef) insert.Attributes.get(i);
                    if (att == null || att.constant() || att.Lines == null
                            || att.Lines.isEmpty()) {
                        continue;
                    }

                    // An inscribed attribute is refitted to the block. If it became wider, its
                    // centre is set to half its size and its origin is moved back by centre/scale;
                    // for example, a 40×10 attribute with scale (2, 1) gets CenterX 20, OrgX -10
                    // and OrgY -5.
                    if (att.Inscribe && block != null) {
                        if (att.getEngine() == null) {
                            att.setEngine(this.engine);
                        }

                        double oldSideX = att.SideX;

                        att.setInscribeExt(block, true, false, false);
                        if (oldSideX < att.SideX) {

                            double scaleX = insert.TransProps == null ? 1.0 : insert.TransProps.ScaleX;
                            double scaleY = insert.TransProps == null ? 1.0 : insert.TransProps.ScaleY;

                            double attCenterX = att.SideX * 0.5;
                            double attCenterY = att.SideY * 0.5;
                            if (att.TransProps != null) {
                                att.TransProps.CenterX = attCenterX;
                                att.TransProps.CenterY = attCenterY;
                            }

                            att.OrgX = -attCenterX / scaleX;
                            att.OrgY = -attCenterY / scaleY;
                        }
                    }
                    writeAttributeRef(att, offset);
                }
            } finally {
                engine.GTM.setTransform(OldGTM);
                engine.tmpAngle = oldAngle;
            }

            // SEQEND closes the attribute sequence opened by group 66 on the INSERT.
            writeName("SEQEND", "", 0);
        } else {
            writeBlockInsert(insert, blockEntry.name, center, false, offset);
        }
    }

    /**
     * writeInsertAsBlock writes an insert with variable attributes as its own inline block,
     * Phx_insert_N, in which each attribute definition is replaced in order by the insert's
     * attribute value. A plain INSERT of that block follows.
     */
    private void writeInsertAsBlock(PhxGraphicInsert insert, RealPoint offset) {
        Primitive prim = this.s.findPrimInLibsById(insert.SourceID, insert.LibID);
        if (prim == null || prim.BG == null) {
            return;
        }

        // The insert's internal block takes precedence over the library primitive's block.
        GraphicBlock block = insert.getInternalPrimGraphicBlock();
        if (block == null) {
            block = (GraphicBlock) prim.BG;
        }

        if (block == null || block.Objects == null || block.Objects.isEmpty()) {
            return;
        }

        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;

        // The counter is incremented before naming, so the first inline block is Phx_insert_1.
        insertCounter++;
        String blockName = "Phx_insert_" + insertCounter;
        engine.tmpAngle = 0;

        try {
            engine.GTM.setToIdentity();

            StringBuilder prevSb = sb;
            try {
                writeBeginInsertBlock(blockName);

                int count = block.Objects.size();

                // idxAtt walks the insert's attributes in step with the definitions found in the
                // block. Definitions beyond the number of attributes are written unchanged.
                int idxAtt = 0;
                int cntAtt = (insert.Attributes == null ? 0 : insert.Attributes.size());

                for (int i = 0; i < count; i++) {
                    BaseGraphic bg = block.Objects.get(i);
                    if (bg == null) {
                        continue;
                    }
                    if (bg instanceof AttributeDef && idxAtt < cntAtt) {
                        BaseGraphic att = insert.Attributes.get(idxAtt++);
                        if (att instanceof AttributeRef) {
                            // The attribute is passed through att.assign into a fresh AttributeRef
                            // that is used in its place. If that throws, the original attribute
                            // object is used instead.
                            AttributeRef ref = new AttributeRef();
                            try {
                                att.assign(ref);
                                bg = ref;
                            } catch (Exception ex) {
                                bg = att;
                            }
                        }
                    }

                    // Invisible attributes are left out of the inline block.
                    if (bg instanceof Attribute && ((Attribute) bg).invisible()) {
                        continue;
                    }

                    writeShape(bg, offset);
                }
            } finally {
                writeEndBlock();
                sb = prevSb;
            }
            // The INSERT is written with no centre, so its origin comes from the insert's
            // OrgX/OrgY or its transform centre.
            writeBlockInsert(insert, blockName, null, false, offset);
        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }

    /**
     * writeAttributeRef writes one ATTRIB under the attribute's own transform composed onto GTM.
     * Its colour comes from the first line's font colour, and writeAttribute is given a zero
     * offset.
     */
    private void writeAttributeRef(AttributeRef bg, RealPoint offset) {
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double oldAngle = engine.tmpAngle;

        if (bg.TransProps != null && bg.TransProps.Angle != 0) {
            engine.tmpAngle += bg.TransProps.Angle;
        }

        try {
            engine.GTM.concatenate(SchemeEngine.GenTransform(bg));

            writeName("ATTRIB", "AcDbText", 0);
            RectTextLine line = (RectTextLine) bg.Lines.get(0);
            Color fontColor = engine.getActualFontColor(line.FontColor);
            writeColor(fontColor, false);
            writeAttribute(bg, true, "AcDbAttribute", getAttValue(bg), new RealPoint(0, 0));
        } finally {
            engine.GTM.setTransform(OldGTM);
            engine.tmpAngle = oldAngle;
        }
    }

    /**
     * getDxfTransparentCode clamps the transparency to an index from 0 to 90 and returns the table
     * value prefixed with a space. For example, 120 uses index 90.
     */
    private String getDxfTransparentCode(int transparent) {
        int index = transparent;
        if (index < 0) {
            index = 0;
        }
        if (index > 90) {
            index = 90;
        }
        return " " + String.valueOf(DXF_TRANSPARENTS[index]);
    }

    /**
     * setStateHost must be called before saveToStream for progress and status messages to be sent.
     */
    public void setStateHost(ServerSideHost host) {
        stateHost = host;
    }

    /**
     * Like the other status calls except putStateLog, an exception thrown by the host propagates
     * and aborts the export.
     */
    private void putStateCaption(String caption) throws Exception {
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateCaption(caption);
    }

    private void putStateText(String value) throws Exception {
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateText(value);
    }

    /**
     * putStateInstruction forwards an instruction text to the host, and does nothing without one.
     */
    private void putStateInstruction(String value) throws Exception {
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateInstruction(value);
    }

    /**
     * Вывод сообщения в журнал состояния запроса; ошибки только логируются
     *
     * @param value Сообщение
     */
    private void putStateLog(String value) {
        // Unlike the other status calls, a failing host here is only logged, so logging never
        // interrupts an export.
        if (stateHost == null) {
            return;
        }
        try {
            stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }

    /**
     * Выставляем минимальное значение прогресса
     *
     * @param value Выставляемое значение
     * @throws Exception Исключение
     */
    private void putStateProgressMin(int value) throws Exception {
        // putStateProgressMin sets the lower bound of the progress range on the host, when one is
        // attached.
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateProgressMin(value);
    }

    /**
     * Выставляем максимальное значение прогресса
     *
     * @param value Выставляемое значение
     * @throws Exception Исключение
     */
    private void putStateProgressMax(int value) throws Exception {
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateProgressMax(value);
    }

    /**
     * Выставляем текущее значение прогресса
     *
     * @param value Выставляемое значение
     * @throws Exception Исключение
     */
    private void putStateProgressPosition(int value) throws Exception {
        if (stateHost == null) {
            return;
        }
        stateHost.putRequestStateProgressPosition(value);
    }

}
