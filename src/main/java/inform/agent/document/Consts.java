package inform.agent.document;

/** DocumentAgent Constants */
public class Consts {

    /** Stored in #CustomItem.options */
    public static final int IO_SAME_AS_PREV = 0x01;

    /** Stored in #CustomItem.options */
    public static final int IO_PAGE_BREAK_BEFORE = 0x02;

    /** Stored in #CustomItem.options */
    public static final int IO_BR = 0x04;
    
    /** Used in {@link CustomItem#styleNo} for pictures */
    public static final int STYLE_NUMBER_PICTURE = -3;

    /** Used in {@link CustomItem#styleNo} for list marker (bullet or roman numeral) */
    public static final int STYLE_NUMBER_LIST_MARKER = -11;

    /** Used in {@link CustomItem#styleNo} for tabs */
    public static final int STYLE_NUMBER_TAB = -12;

    /** Used in {@link CustomItem#styleNo} for embedded tables */
    public static final int STYLE_NUMBER_TABLE = -60;

    /** Used in {@link CustomItem#styleNo} for checkpoints */
    public static final int STYLE_NUMBER_LABEL = -300;
    
    /** Default table background color */
    public static final int TABLE_BGCOLOR_DEF = 16777215;
    
    /** Default table border width */
    public static final int TABLE_BORDER_WIDTH_DEF = 0;

    /** Default table h-spacing */
    public static final int TABLE_CELL_HSPACING_DEF = -1;

    /** Default table v-spacing */
    public static final int TABLE_CELL_VSPACING_DEF = -1;

    /** Default table cell h-padding */
    public static final int TABLE_CELL_HPADDING_DEF = 1;

    /** Default table cell v-padding */
    public static final int TABLE_CELL_VPADDING_DEF = 1;

    /** Paragraph tunings */
    public static final int RVA_LEFT = 0;

    /** Paragraph tunings */
    public static final int RVA_RIGHT = 1;

    /** Paragraph tunings */
    public static final int RVA_CENTER = 2;

    /** Paragraph tunings */
    public static final int RVA_JUSTIFY = 3;

    /** Paragraph tunings: LineSpacing type */
    public static final int LS_PERCENT = 0;

    /** Paragraph tunings: LineSpacing type */
    public static final int LS_SPACE_BETWEEN = 1;

    /** Paragraph tunings: LineSpacing type */
    public static final int LS_LINE_HEIGHT_AT_LEAST = 2;

    /** Paragraph tunings: LineSpacing type */
    public static final int LS_LINE_HEIGHT_EXACT = 3;

    /** Types of list markers: bullet */
    public static final int LST_BULLET = 0;

    /** List marker type: picture */
    public static final int LST_PICTURE = 1;

    /** List marker type: picture, selected from external 'image list' */
    public static final int LST_IMAGE_LIST = 2;

    /** List marker type: decimal numerator */
    public static final int LST_DECIMAL = 3;

    /** List marker type: lower alpha numerator: a, b, c... */
    public static final int LST_LOWER_ALPHA = 4;

    /** List marker type: upper alpha numerator: A, B, C... */
    public static final int LST_UPPER_ALPHA = 5;

    /** List marker type: lower roman numerator: i, ii, iii... */
    public static final int LST_LOWER_ROMAN = 6;

    /** List marker type: upper roman: I, II, III... */
    public static final int LST_UPPER_ROMAN = 7;

    /** List marker type: picture, selected from external 'image list': next picture per paragraph */
    public static final int LST_IMAGE_LIST_COUNTER = 8;

    /** List marker type: unicode bullet */
    public static final int LST_UNICODE_BULLET = 9;

    /** Document data tag */
    public static final int TAG_DOC_DATA = 1;

    /** Document style tag */
    public static final int TAG_DOC_STYLE = 2;

    /** Document text item */
    public static final int TAG_DOC_TEXT_ITEM = 1;

    /** Document paragraph item */
    public static final int TAG_DOC_PARAGRAPH = 2;

    /** Document picture item */
    public static final int TAG_DOC_PICTURE_ITEM = 3;

    /** Document hypertext item */
    public static final int TAG_DOC_HYPERTEXT_ITEM = 4;

    /** Document table item */
    public static final int TAG_DOC_TABLE_ITEM = 5;

    /** Document tab item */
    public static final int TAG_DOC_TAB_ITEM = 6;

    /** Document list marker */
    public static final int TAG_DOC_MARKER_ITEM = 7;

    /** Document tag */
    public static final int TAG_DOC_PAGE_BREAK = 8;

    /** Document tag */
    public static final int TAG_DOC_HYPERSCHEME_ITEM = 9;

    /** Document tag */
    public static final int TAG_DOC_ITEM_CHECKPOINT = 10;

    /** Text content tag */
    public static final int TAG_DOC_TEXT = 1;

    /** Text content tag */
    public static final int TAG_DOC_TEXT_STYLE_N = 				2;

    /** Text content tag */
    public static final int TAG_DOC_TEXT_PARAGRAPH_N = 			3;

    /** Text content tag */
    public static final int TAG_DOC_TEXT_IS_LAST = 4;

    /** Text content tag */
    public static final int TAG_DOC_TEXT_IS_BR = 5;

    /** Checkpoint content tag */
    public static final int TAG_DOC_CHECKPOINT_ID = 1;

    /** Checkpoint content tag */
    public static final int TAG_DOC_CHECKPOINT_LABEL = 2;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_NODE_ID = 			151;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_JUMP_ID = 			2;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_ON_CLICK = 			3;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_CAPTION = 			4;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_COMMAND = 			5;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_PARAGRAPH_N = 		6;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_IS_LAST = 			7;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_STYLE_N = 			8;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_ANCHOR = 			9;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_EXTERNAL_LINK = 	10;

    /** Hypertext content tag */
    public static final int TAG_DOC_HYPERTEXT_IS_HELP_LINK = 		11;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_NODE_ID = 			151;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_HEIGHT = 			2;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_WIDTH = 				3;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_SAVE_PROP = 			4;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_DATA = 				5;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_PARAGRAPH_N = 		6;

    /** Picture content tag */
    public static final int TAG_DOC_PICTURE_IS_LAST = 			7;

    /** General content tag */
    public static final int TAG_DOC_TEXT_STYLES = 1;

    /** General content tag */
    public static final int TAG_DOC_PARAGRAPH_STYLES = 2;

    /** General content tag */
    public static final int TAG_DOC_LIST_STYLES = 3;

    /** General content tag */
    public static final int TAG_DOC_STYLE_LIBRARY = 4;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_FONT = 1;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_BACKCOLOR = 2;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_NAME = 3;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_ID = 4;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_SUPER = 5;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_LIB_ID = 6;

    /** Style content tag */
    public static final int TAG_DOC_TEXT_STYLE_HYPER = 7;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_ALIGN = 1;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_LEFT_MARGIN = 2;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_RIGHT_MARGIN = 3;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_TOP_MARGIN = 4;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_BOTTOM_MARGIN = 5;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_FIRST_MARGIN = 6;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_LINE_SPACING = 7;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_SPACING_TYPE = 8;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_STYLE_ID = 9;

    /** Paragraph style content tag */
    public static final int TAG_DOC_PARAGRAPH_STYLE_LIB_ID = 10;

    /** List style content tag */
    public static final int TAG_DOC_LIST_STYLE_ID = 1;

    /** List style content tag */
    public static final int TAG_DOC_LIST_STYLE_NAME = 2;

    /** List style content tag */
    public static final int TAG_DOC_LIST_STYLE_LEVEL = 3;

    /** List style content tag */
    public static final int TAG_DOC_LIST_STYLE_STD = 4;

    /** Marker content tag */
    public static final int TAG_DOC_MARKER_STYLE_N = 1;

    /** Marker content tag */
    public static final int TAG_DOC_MARKER_LEVEL = 2;

    /** Marker content tag */
    public static final int TAG_DOC_MARKER_START = 3;

    /** Marker content tag */
    public static final int TAG_DOC_MARKER_RESTART = 4;

    /** Marker content tag */
    public static final int TAG_DOC_MARKER_PARAG_N = 5;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_TYPE			 	= 1;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_FORMAT 			= 2;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_FONT 				= 3;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_STARTFROM 			= 4;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_MARKINDENT 		= 5;

    /** List level content tag */
    public static final int TAG_DOC_LIST_LEVEL_LEFTINDENT 		= 6;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_ROWS = 1;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_COLS = 2;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_BORDERS = 3;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_CELLS = 4;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_IS_LAST = 5;

    /** Table content tag: belonging paragraph  */
    public static final int TAG_DOC_TABLE_PARAGRAPH_N = 6;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_BGCOLOR = 				11;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_BRCOLOR = 				12;

    /** Table content tag */
    public static final int TAG_DOC_TABLE_BESTWIDTH = 			13;
    
    /** Table content tag */
    public static final int TAG_DOC_TABLE_BORDER_WIDTH = 			14;
    
    /** Table content tag */
    public static final int TAG_DOC_TABLE_CELL_HSPACING = 			15;
    
    /** Table content tag */
    public static final int TAG_DOC_TABLE_CELL_VSPACING = 			16;
    
    /** Table content tag */
    public static final int TAG_DOC_TABLE_CELL_HPADDING = 			17;
    
    /** Table content tag */
    public static final int TAG_DOC_TABLE_CELL_VPADDING = 			18;
    
    /**
     * Table content tag for hidden borders. Tag numbers repeat across groups, so they only need to
     * be unique within the record they are nested in; this one must not clash with the other table
     * tags, 1 to 6 and 11 to 18.
     */
    public static final int TAG_DOC_TABLE_HIDED_BORDERS = 			19;
    
    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_BEGIN = 1;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_END = 2;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_ROW_N = 3;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_COL_N = 4;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_WIDTH = 5;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_HEIGHT = 6;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_ROWSPAN = 7;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_COLSPAN = 8;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_BORDERS = 			9;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_DATA = 			10;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_BG_CLR = 			11;

    /** Table cell content tag */
    public static final int TAG_DOC_TABLE_CELL_BR_CLR = 			12;
}
