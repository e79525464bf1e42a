/*
 * Integer tag numbers for the tagged stream of a report document, grouped by the element or block
 * that uses them. Numbers repeat between groups, 40 above all. Document writes each section and
 * the font cache as a raw block and reads each section block with a TaggedReader of its own, so a
 * tag needs to be unique only within the block that holds it. Most element groups start their own
 * tags at 40, leaving the low numbers to the DocElement group, while nested blocks such as
 * columns, the font cache, margins and background images count from 1.
 */
package inform.agent.web.reports.document;

public class Tags {

    //DocElement
    public static final int TAG_ELEMENT = 1;
    public static final int TAG_BORDERS = 2;
    public static final int TAG_HORZ_ALIGN = 3;
    public static final int TAG_VERT_ALIGN = 4;
    public static final int TAG_WIDTH = 5;
    /**
     * Written by Document.store right after the element data, from the CellPositions that the
     * calculate of every section filled.
     */
    public static final int TAG_POSITIONS = 6;        //calculated positions of tables
    /**
     * Holds the raw block from FontCache.storeAs, written before the element data.
     */
    public static final int TAG_FONTCACHE = 7;        //all fonts in document
    public static final int TAG_FONT = 8;
    public static final int TAG_COLOR = 9;
    public static final int TAG_PARENT_FONT = 10;
    /**
     * Document.store writes it empty, after the positions and before the first section block.
     */
    public static final int TAG_BEGIN = 39; //The tag signaling beginning of document body
    
    //Generated document tags:
    public static final int TAG_GENERATED_FILE = 140;
    public static final int TAG_GENERATED_IMG = 141;
    public static final int TAG_GENERATED_PROFILER = 142;

    //DocSection
    public static final int TAG_REPORT_SECTION = 40;
    public static final int TAG_SECTION_MARGINS = 40;
    public static final int TAG_SECTION_PAGE_NUMBERS = 41;
    public static final int TAG_SECTION_PAGE_CAPTION = 42;
    public static final int TAG_SECTION_PAGE_WIDTH = 43;
    public static final int TAG_SECTION_PAGE_HEIGHT = 44;
    public static final int TAG_SECTION_PAGE_ORIENTATION = 45;
    public static final int TAG_SECTION_BLACK_N_WHITE = 46;
    public static final int TAG_SECTION_FP_PROTECTION = 47;
    public static final int TAG_SECTION_AP_PROTECTION = 48;
    public static final int TAG_SECTION_GRID_NOT_SHOW = 49;
    public static final int TAG_SECTION_HEADER_MARGIN = 50;
    public static final int TAG_SECTION_FOOTER_MARGIN = 51;
    /**
     * Read at document level by Document.readTag, ahead of the section blocks it applies to. Its
     * value is one of Document's section kind codes: 0 for body, and 1 to 6 for the first-page,
     * next-page and all-page headers and footers.
     */
    public static final int TAG_SECTION_KIND = 52;
    public static final int TAG_SECTION_USE_XLS_SCALE = 53;
    public static final int TAG_SECTION_XLS_SCALE = 54;
    public static final int TAG_SECTION_MAX_PAGES_PER_WIDTH = 55;
    public static final int TAG_SECTION_MAX_PAGES_PER_HEIGHT = 56;
    public static final int TAG_SECTION_DIMENSION = 57;
    public static final int TAG_SECTION_ZOOM = 58;
    public static final int TAG_SECTION_BGIMAGE = 59;
    public static final int TAG_SECTION_PAGE_BREAK_PREVIEW = 60;
    public static final int TAG_SECTION_PASSWORD = 61;
    public static final int TAG_SECTION_WIDTHS = 62;
    public static final int TAG_SECTION_MARK_AS_FINAL = 63;
    public static final int TAG_SECTION_HIDE_SHEET = 64;
    public static final int TAG_SECTION_ACTIVE_SHEET = 65;
    public static final int TAG_SECTION_CELL_STYLE_HASH_TABLE = 66;
            
    //Columns
    public static final int TAG_SECTION_WIDTHS_WIDTH = 1;
    
    //Paragraph
    public static final int TAG_PAR_MARGINS = 40;
    public static final int TAG_PAR_LINE_ALIGN = 41;
    public static final int TAG_PAR_WORD_WRAP = 42;
    public static final int TAG_PAR_HEIGHT = 43;
    
    //Table
    public static final int TAG_TABLE_ROW = 40;
    public static final int TAG_TABLE_FIXED_COL_COUNT = 41;
    public static final int TAG_TABLE_COLS = 42;
    public static final int TAG_TABLE_BOTTOM_MARGIN = 43;
    public static final int TAG_TABLE_PLACE_COMPLETELY = 44;
    public static final int TAG_TABLE_TRANSPORT_HEADER = 45;
    
    //table Row
    public static final int TAG_ROW_CELL = 40;
    public static final int TAG_ROW_HEIGHT = 41;
    public static final int TAG_ROW_USE_AS_HEADER = 42;
    public static final int TAG_ROW_HIDDEN_KIND = 43;
    public static final int TAG_ROW_APPLY_AUTOFILTER = 44;
    public static final int TAG_ROW_UNBREAKABLE = 45;
    public static final int TAG_ROW_LEVEL = 46;
    public static final int TAG_ROW_UNBREAKABLE_ROW_COUNT = 47;

    //table cell 
    public static final int TAG_CELL_MARGINS = 40;
    public static final int TAG_COL_SPAN = 41;
    public static final int TAG_ROW_SPAN = 42;
    public static final int TAG_CELL_SUPPESSION = 43;
    public static final int TAG_CELL_WORDWRAP = 44;
    public static final int TAG_CELL_TEXTORIENTATION = 45;
    public static final int TAG_CELL_COL_INDEX = 46;
    public static final int TAG_CELL_FORMULA = 47;
    public static final int TAG_CELL_DATA_TYPE = 48;
    public static final int TAG_CELL_FORMAT_SEPARATE_THAUSAND = 49;
    public static final int TAG_CELL_FORMAT_SCALE = 50;
    public static final int TAG_CELL_FORMAT_KEEP_TAIL_ZERO = 51;
    public static final int TAG_CELL_FORMAT_ID = 52;
    public static final int TAG_CELL_LEFT = 53;
    public static final int TAG_CELL_URL_LINK = 54;
    public static final int TAG_CELL_STYLE_HASH = 55;
    public static final int TAG_CELL_STYLE_END = 56;

    //Text
    public static final int TAG_TEXT_VALUE = 40;
    public static final int TAG_TEXT_DOCUMENT_WRITER_FIELD_KIND = 41;
    public static final int TAG_TEXT_URL_LINK = 42;
    public static final int TAG_TEXT_STYLE_HASH = 43;
    
    //Web Image
    public static final int TAG_WEB_IMAGE_WIDTH = 2;
    public static final int TAG_WEB_IMAGE_HEIGHT = 3;
    public static final int TAG_WEB_IMAGE_NODEID = 40;
    public static final int TAG_WEB_IMAGE_INDEX = 41;
    public static final int TAG_WEB_IMAGE_SIZE = 42;
    public static final int TAG_WEB_IMAGE_CONTENT = 43;
    public static final int TAG_WEB_IMAGE_PROPORTIONAL = 47;
    public static final int TAG_WEB_IMAGE_TYPE = 48;
    public static final int TAG_WEB_IMAGE_URL_LINK = 49;
    public static final int TAG_WEB_IMAGE_USE_MULTICELL = 50;

    //font cache
    public static final int TAG_FONTCACHE_ID = 1;
    /**
     * FontCache.store writes these for each font in the order id, name, color, size, style, not in
     * numeric order.
     */
    public static final int TAG_FONTCACHE_NAME = 2;
    public static final int TAG_FONTCACHE_SIZE = 3;
    public static final int TAG_FONTCACHE_STYLE = 4;
    public static final int TAG_FONTCACHE_COLOR = 5;

    //WEB MARGINS
    public static final int TAG_WEB_MARGINS_LEFT = 1;
    public static final int TAG_WEB_MARGINS_RIGHT = 2;
    public static final int TAG_WEB_MARGINS_TOP = 3;
    public static final int TAG_WEB_MARGINS_BOTTOM = 4;

    // BgImage
    public static final int TAG_BGIMAGE_LEFT = 1;
    public static final int TAG_BGIMAGE_TOP = 2;
    public static final int TAG_BGIMAGE_WIDTH = 3;
    public static final int TAG_BGIMAGE_HEIGHT = 4;
    public static final int TAG_BGIMAGE_NODE_ID = 5;
    public static final int TAG_BGIMAGE_ONLY_FIRST_PAGE = 6;
}
