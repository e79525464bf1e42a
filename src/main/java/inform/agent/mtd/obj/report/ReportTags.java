/*
 * Declares a flat set of int tag codes for report, grid and output settings as compile-time
 * constants in one interface. Nothing here holds state or runs; each name simply maps to a number.
 * The numbering restarts at 1 in several groups, so a number identifies a tag only within its
 * group, and the same value answers to several names. Java inlines compile-time constants into
 * every class that reads them, so renumbering one requires recompiling all those classes.
 */
package inform.agent.mtd.obj.report;

/**
 * Interface fields are implicitly public, static and final, and an interface is implicitly
 * abstract, so the explicit modifiers here change nothing. A class that implements this interface
 * can name the tags without qualifying them.
 */
public abstract interface ReportTags {

  /**
   * The main tag sequence runs upward from 1 and continues past the nested groups placed inside
   * it. A new tag in this sequence needs a number not already taken here. The compiler does not
   * reject two constants with one value; only a switch that lists both as case labels fails to
   * compile.
   */
  public final static int TAG_REP_PAGE_SIZE = 1;
  public final static int TAG_REP_PAGE_MARGINS = 2;
  public final static int TAG_REP_HEADER_BAND = 3;
  public final static int TAG_REP_BODY_BAND = 4;
  public final static int TAG_REP_FOOTER_BAND = 5;
  public final static int TAG_REP_CONTROL = 6;
  public final static int TAG_REP_FONT = 7;
  public final static int TAG_REP_VERT_ALIGN = 8;
  public final static int TAG_REP_HEIGHT = 9;
  public final static int TAG_REP_COLSPAN = 10;
  public final static int TAG_REP_ROWSPAN = 11;
  public final static int TAG_REP_COLINDEX = 12;
  public final static int TAG_REP_DESIGN_INFO = 13;
  public final static int TAG_REP_DESIGN_OFFSET = 14;
  public final static int TAG_REP_DESIGN_SCALE = 15;
  public final static int TAG_REP_CAPTION_A = 16;
  public final static int TAG_REP_WIDTH = 17;
  public final static int TAG_REP_HORZ_ALIGN = 18;
  public final static int TAG_REP_TOP_MARGIN = 19;
  /**
   * The sequence skips 20, going from TAG_REP_TOP_MARGIN at 19 straight to 21 here.
   */
  public final static int TAG_REP_COL_COUNT = 21;
  public final static int TAG_REP_COL_WIDTHS = 22;
  public final static int TAG_REP_TAG = 23;
  public final static int TAG_REP_SCRIPT = 24;
  public final static int TAG_REP_ON_INITIALIZE = 25;
  public final static int TAG_REP_SCRIPT_TEXT = 26;
  public final static int TAG_REP_DESCRIPTION = 27;
  public final static int TAG_REP_FIELD_ID = 28;
  public final static int TAG_REP_DATASOURCE_ID = 29;
  public final static int TAG_REP_BORDERS = 30;
  public final static int TAG_REP_BOTTOM_MARGIN = 31;
  public final static int TAG_REP_OUTPUT_FILTER = 32;
  public final static int TAG_REP_INVISIBLE = 33;
  public final static int TAG_REP_FORMAT_ID = 34;
  public final static int TAG_REP_ON_PRINT = 35;
  public final static int TAG_REP_IDENTIFIER = 36;
  public final static int TAG_REP_TEXT_ORIENTATION = 37;
  public final static int TAG_REP_LEFT_MARGIN = 38;
  public final static int TAG_REP_RIGHT_MARGIN = 39;
  public final static int TAG_REP_ON_GETDATA = 40;
  public final static int TAG_REP_PAGE_ORIENTATION = 41;
  public final static int TAG_REP_ROW_KIND = 42;
  public final static int TAG_REP_SUMMARY_KEY = 43;
  public final static int TAG_REP_SUPPRESSBLANK = 44;
  public final static int TAG_REP_SUMMARY_FUNCTION = 45;
  public final static int TAG_REP_EXPRESSION = 46;
  public final static int TAG_REP_TERM_HEADER = 47;
  public final static int TAG_REP_FIELD_REF = 48;
  public final static int TAG_REP_VALUE_A = 49;
  public final static int TAG_REP_BLANK_TEXT_A = 50;
  public final static int TAG_REP_ON_BEFORE_INPUT_PARAMS = 51;
  public final static int TAG_REP_ON_AFTER_INPUT_PARAMS = 52;
  public final static int TAG_REP_SUPPRESS_ZERO = 53;
  public final static int TAG_REP_COMPONENT_BEGIN = 54;
  public final static int TAG_REP_COMPONENT_END = 55;
  public final static int TAG_REP_COMPONENT_CHILDREN = 56;
  public final static int TAG_REP_CONTROL_ID = 57;
  public final static int TAG_REP_FORMAT_OPTION = 58;
  public final static int TAG_REP_USE_ROW_EXPRESSION = 59;
  public final static int TAG_REP_HIDDEN = 60;
  public final static int TAG_REP_NO_SUPPRESS_BLANK = 61;
  public final static int TAG_REP_DATA_TYPE = 62;
  public final static int TAG_REP_COLUMNS = 63;
  public final static int TAG_REP_AUTO_ENUM = 64;
  public final static int TAG_REP_ENUM_LOCATION = 65;
  public final static int TAG_REP_ENUM_ALIGN = 66;
  public final static int TAG_REP_ENUM_FROM_FIRST_PAGE = 67;
  public final static int TAG_REP_COLOR = 68;
  public final static int TAG_REP_AUTOTEXT_KIND = 69;
  public final static int TAG_REP_FILTER = 70;
  public final static int TAG_REP_LEFT_EXPR = 71;
  public final static int TAG_REP_RIGHT_EXPR = 72;
  public final static int TAG_REP_FILTER_CONDITION = 73;
  public final static int TAG_REP_SUPPRESS_EMPTY = 74;
  public final static int TAG_REP_RESULT_FORMAT_ID = 75;
  public final static int TAG_REP_SUMMARY_CELL = 76;
  public final static int TAG_REP_COLUMN_KIND = 77;
  public final static int TAG_REP_VEER_KEY = 78;
  public final static int TAG_REP_NO_ON_TABLES = 79;
  public final static int TAG_REP_DONT_CALCULATE = 80;
  public final static int TAG_REP_COMMON_CELL = 81;
  public final static int TAG_REP_CELL_INDENT = 82;
  public final static int TAG_REP_METATREE_ID = 83;
  public final static int TAG_REP_ON_BEFORE_PRINT = 84;
  public final static int TAG_REP_MAX_PAGES_PER_WIDTH = 85;
  public final static int TAG_REP_MAX_PAGES_PER_HEIGHT = 86;
  public final static int TAG_REP_SUPPRESS_ITERANT = 87;
  public final static int TAG_REP_DIAGRAM = 88;
  public final static int TAG_REP_ON_PRINT_ROW = 89;
  public final static int TAG_REP_ON_FINALIZE = 90;
  public final static int TAG_REP_ROW_ID = 91;
  public final static int TAG_REP_OPTIONS = 92;
  public final static int TAG_REP_MARGIN = 93;
  public final static int TAG_REP_RATED_HEIGHT = 94;
  public final static int TAG_REP_STORE = 95;
  public final static int TAG_REP_OUTPUT_COPY_NAME = 96;
  public final static int TAG_REP_NOT_SHOW = 97;
  public final static int TAG_REP_SORT_OPTIONS = 98;
  public final static int TAG_REP_ZOOM = 99;
  public final static int TAG_REP_ON_BEFORE_GENERATE = 100;
  public final static int TAG_REP_TERM_OPERATOR_ARG = 101;
  public final static int TAG_REP_DEPENDED_ROW_COUNT = 102;
  public final static int TAG_REP_IN_ONE_LINE = 103;
  public final static int TAG_REP_GEN_NO = 104;
  public final static int TAG_REP_PAGE_CAPTION_A = 105;
  public final static int TAG_REP_ON_AFTER_GENERATE = 106;
  public final static int TAG_REP_BARCODE_TYPE = 107;
  public final static int TAG_REP_STD_IMAGE_SIZE = 108;
  public final static int TAG_REP_BARCODE_SYMB_VISIBLE = 109;
  public final static int TAG_REP_FIXEDCOLS = 110;
  public final static int TAG_REP_BLACK_AND_WHITE = 111;
  public final static int TAG_REP_BARCODE_ORIENTATION = 112;
  public final static int TAG_REP_BARCODE_RESOLUTION = 113;

  /**
   * After 113 the main sequence resumes at 120, so 114 through 119 carry no name in this
   * interface.
   */
  public final static int TAG_REP_BORDER_STYLE_LEFT = 120;
  public final static int TAG_REP_BORDER_STYLE_RIGHT = 121;
  public final static int TAG_REP_BORDER_STYLE_TOP = 122;
  public final static int TAG_REP_BORDER_STYLE_BOTTOM = 123;
  public final static int TAG_REP_BORDER_COLOR_LEFT = 124;
  public final static int TAG_REP_BORDER_COLOR_RIGHT = 125;
  public final static int TAG_REP_BORDER_COLOR_TOP = 126;
  public final static int TAG_REP_BORDER_COLOR_BOTTOM = 127;
  public final static int TAG_REP_HTML_FORMATTED = 128;
  public final static int TAG_REP_CELL_DOWN_MERGE = 129;
  public final static int TAG_REP_EXTRA = 130;
  public final static int TAG_REP_PRINT_DOCUMENT = 131;
  public final static int TAG_REP_CELL_AUTO_MERGE_GROUP = 132;
  public final static int TAG_REP_NO_VISIBLE_GRID_LINES = 133;
  public final static int TAG_REP_PAGE_CAPTION_W = 134;
  public final static int TAG_REP_CAPTION_W = 135;
  public final static int TAG_REP_VALUE_W = 136;
  public final static int TAG_REP_BLANK_TEXT_W = 137;
  public final static int TAG_REP_NO_WORDWRAP = 138;
  public final static int TAG_REP_FIXSED_HEIGHT = 139;
  public final static int TAG_REP_FIXSED_HEIGHT_VALUE = 140;
  public final static int TAG_REP_CELL_SUMMARY_KEY = 141;
  public final static int TAG_REP_LINE_ALIGN = 142;
  public final static int TAG_REP_WORD_WRAP = 143;
  /**
   * TAG_REP_BG_IMAGE at 144 is followed by three constants numbered 1 to 3 whose names extend it.
   * The main sequence then picks up again at 145 with TAG_REP_ROW_HIDE_KIND.
   */
  public final static int TAG_REP_BG_IMAGE = 144;

  /**
   * These values equal TAG_REP_PAGE_SIZE, TAG_REP_PAGE_MARGINS and TAG_REP_HEADER_BAND. Code that
   * tests a tag against them must already know it is reading the background image group; otherwise
   * 1 would match both TAG_REP_BG_IMAGE_ID and TAG_REP_PAGE_SIZE.
   */
  public final static int TAG_REP_BG_IMAGE_ID = 1;
  public final static int TAG_REP_BG_IMAGE_RECT = 2;
  public final static int TAG_REP_BG_IMAGE_FPAGE = 3;

  public final static int TAG_REP_ROW_HIDE_KIND = 145;

  public final static int TAG_REP_TXT_CODEPAGE = 146;
  public final static int TAG_REP_PLACE_COMPLETELY = 147;
  /**
   * These two lack the TAG_REP_ prefix yet continue the main numbering at 148 and 149.
   */
  public final static int TAG_SYM_PER_LINE = 148;
  public final static int TAG_LINE_PER_PAGE = 149;

  /**
   * The names ending in _OBSOLATE span 150 to 165 and pair in order with the names from
   * TAG_REP_TRANSPORT_HEADER to TAG_REP_USE_XLS_SCALE, which reuse the same suffixes at 1 to 15.
   * For example, TAG_REP_PASSWORD_OBSOLATE is 154 while TAG_REP_PASSWORD is 4.
   */
  public final static int TAG_REP_TRANSPORT_HEADER_OBSOLATE = 150;
  public final static int TAG_REP_CARET_MOVE_CHARS_OBSOLATE = 151;
  /**
   * 152 is skipped, so from here on each value is its partner's value plus 150:
   * TAG_REP_PAGE_INIT_CHARS_OBSOLATE is 153 against 3. The first two pairs differ by 149 instead,
   * with 150 against 1 and 151 against 2.
   */
  public final static int TAG_REP_PAGE_INIT_CHARS_OBSOLATE = 153;
  public final static int TAG_REP_PASSWORD_OBSOLATE = 154;
  public final static int TAG_REP_FIRST_SHEET_PASSWORD_OBSOLATE = 155;
  public final static int TAG_REP_FIRST_SHEET_PROT_OBJS_OBSOLATE = 156;
  public final static int TAG_REP_GLOBAL_SHEET_PASSWORD_OBSOLATE = 157;
  public final static int TAG_REP_GLOBAL_SHEET_PROT_OBJS_OBSOLATE = 158;
  public final static int TAG_REP_SHEET_PASSWORD_OBSOLATE = 159;
  public final static int TAG_REP_SHEET_PROT_OBJS_OBSOLATE = 160;
  public final static int TAG_REP_AUTOFILTER_OBSOLATE = 161;
  public final static int TAG_REP_FIRST_PAGE_OBSOLATE = 162;
  public final static int TAG_REP_LAST_PAGE_OBSOLATE = 163;
  public final static int TAG_REP_XLS_SCALE_OBSOLATE = 164;
  public final static int TAG_REP_USE_XLS_SCALE_OBSOLATE = 165;

  /**
   * A separate group restarting at 1. Its first fifteen names match the _OBSOLATE series in order,
   * and it then continues with further settings up to 38.
   */
  public final static int TAG_REP_TRANSPORT_HEADER = 1;
  public final static int TAG_REP_CARET_MOVE_CHARS = 2;
  public final static int TAG_REP_PAGE_INIT_CHARS = 3;
  public final static int TAG_REP_PASSWORD = 4;
  public final static int TAG_REP_FIRST_SHEET_PASSWORD = 5;
  public final static int TAG_REP_FIRST_SHEET_PROT_OBJS = 6;
  public final static int TAG_REP_GLOBAL_SHEET_PASSWORD = 7;
  public final static int TAG_REP_GLOBAL_SHEET_PROT_OBJS = 8;
  public final static int TAG_REP_SHEET_PASSWORD = 9;
  public final static int TAG_REP_SHEET_PROT_OBJS = 10;
  public final static int TAG_REP_AUTOFILTER = 11;
  public final static int TAG_REP_FIRST_PAGE = 12;
  public final static int TAG_REP_LAST_PAGE = 13;
  public final static int TAG_REP_XLS_SCALE = 14;
  public final static int TAG_REP_USE_XLS_SCALE = 15;
  /**
   * From 16 onward this group has no _OBSOLATE partner.
   */
  public final static int TAG_REP_ACL = 16;
  public final static int TAG_REP_SUB_SUB_TOTALS = 17;
  public final static int TAG_REP_DIMENSION = 18;
  public final static int TAG_REP_PAGEBREAKPREVIEW = 19;
  public final static int TAG_REP_SHEET_DONT_NEW_SHEET = 20;
  public final static int TAG_REP_PAGE_DUPLEX_MODE = 21;
  public final static int TAG_REP_TABLE_ROW_LEVEL_DS = 22;
  public final static int TAG_REP_TABLE_ROW_LEVEL_KEY = 23;
  public final static int TAG_REP_OUTPUT_AREA = 24;
  public final static int TAG_REP_TITLE_PAGES = 25;
  public final static int TAG_REP_TABLE_ROW_UNBREAKABLE = 26;
  public final static int TAG_REP_HEADER_MARGIN = 27;
  public final static int TAG_REP_FOOTER_MARGIN = 28;
  public final static int TAG_REP_DS_SYNC = 29;
  public final static int TAG_REP_TABLE_ROW_UNBREAKABLE_NEXT_ROW = 30;
  public final static int TAG_REP_CALC_FREE_PAGE_SPACE = 31;

  /**
   * TAG_REP_POSTPROCESSING_MODULE_ID is 32 here, while the similarly named
   * TAG_POSTPROCESSING_MODULE_ID near the end of the interface is 5. They are distinct constants
   * and cannot be swapped for each other. The same holds for the two PARAM_SCRIPT_NAME constants,
   * 33 and 6.
   */
  public final static int TAG_REP_POSTPROCESSING_MODULE_ID = 32;
  public final static int TAG_REP_POSTPROCESSING_PARAM_SCRIPT_NAME = 33;
  public final static int TAG_REP_MARK_AS_FINAL = 34;
  public final static int TAG_REP_HIDE_FIRST_SHEET = 35;
  public final static int TAG_REP_HIDE_SHEET = 36;
  public final static int TAG_REP_ACTIVE_SHEET = 37;
  public final static int TAG_REP_PAGE_ENUM_START = 38;

  /**
   * A three-member group restarting at 1.
   */
  public final static int TAG_REP_CAMK_DATASOURCE = 1;
  public final static int TAG_REP_CAMK_FIELD = 2;
  public final static int TAG_REP_CAMK_KEY = 3;

  /**
   * Another group restarting at 1. TAG_DATASOURCE shares 1 with TAG_REP_CAMK_DATASOURCE, and
   * TAG_FIELD shares 2 with TAG_REP_CAMK_FIELD.
   */
  public final static int TAG_DATASOURCE = 1;
  public final static int TAG_FIELD = 2;
  public final static int TAG_NAME_FIELD = 3;
  public final static int TAG_EXT_FIELD = 4;

  /**
   * In this group the _A and _W separator names take 1 and 3, with TAG_REP_IOL_DATASOURCE between
   * them at 2.
   */
  public final static int TAG_REP_IOL_SEPARATOR_A = 1;
  public final static int TAG_REP_IOL_DATASOURCE = 2;

  public final static int TAG_REP_IOL_SEPARATOR_W = 3;

  /**
   * Numbered 1 to 6. As in the group above, the _A and _W separator variants hold different
   * numbers, here 1 and 5, so each must be matched on its own.
   */
  public final static int TAG_REP_GN_SEPARATOR_A = 1;
  public final static int TAG_REP_GN_START = 2;
  public final static int TAG_REP_GN_LEVEL = 3;
  public final static int TAG_REP_GN_GROUP = 4;
  public final static int TAG_REP_GN_SEPARATOR_W = 5;
  public final static int TAG_REP_GN_SEP_AT_END = 6;

  /**
   * Grid tags restart at 1 and fall into three runs: 1 to 17, 20 to 34, and 40 to 42 for the
   * parameter row entries.
   */
  public final static int TAG_RGRID_COLUMN = 1;
  public final static int TAG_RGRID_COLUMN_COUNT = 2;
  public final static int TAG_RGRID_COLUMN_WIDTH = 3;
  public final static int TAG_RGRID_BEGIN_ROW = 4;
  public final static int TAG_RGRID_END_ROW = 5;
  public final static int TAG_RGRID_BEGIN_CELL = 6;
  public final static int TAG_RGRID_END_CELL = 7;
  public final static int TAG_RGRID_CELL_LEFT = 8;
  public final static int TAG_RGRID_CELL_WIDTH = 9;
  public final static int TAG_RGRID_CELL_ROWSPAN = 10;
  /**
   * The sequence jumps from 10 to 12, so 11 has no grid tag.
   */
  public final static int TAG_RGRID_CELL_COLSPAN = 12;
  public final static int TAG_RGRID_WRITE_TEXT = 13;
  public final static int TAG_RGRID_SUMMARY_COLUMNS = 14;
  public final static int TAG_RGRID_HEADER_END = 15;
  public final static int TAG_RGRID_BORDER_STYLE = 16;
  public final static int TAG_RGRID_GRID_FONT = 17;

  /**
   * 18 and 19 are skipped between TAG_RGRID_GRID_FONT and this tag.
   */
  public final static int TAG_RGRID_HORIZ_ALIGN = 20;
  public final static int TAG_RGRID_BOTTOM_MARGIN = 21;
  public final static int TAG_RGRID_FONT = 22;
  public final static int TAG_RGRID_COLOR = 23;
  public final static int TAG_RGRID_BORDERS = 24;
  public final static int TAG_RGRID_DATA_TYPE = 25;
  public final static int TAG_RGRID_LOCKED_COLS = 26;
  public final static int TAG_RGRID_LEVEL_OFFSET = 27;
  public final static int TAG_RGRID_VERT_ALIGN = 28;
  public final static int TAG_RGRID_VERT_ALIGN_EX = 29;
  public final static int TAG_RGRID_FORMAT_SCALE = 30;
  public final static int TAG_RGRID_FORMAT_KEEP_TAILT_ZERO = 31;
  public final static int TAG_RGRID_FORMAT_ID = 32;
  public final static int TAG_RGRID_FORMAT_SEPARETE_THOUSAND = 33;
  public final static int TAG_RGRID_COLOR_PRINT = 34;
  /**
   * After TAG_RGRID_COLOR_PRINT at 34 the numbering resumes at 40, leaving 35 to 39 unnamed.
   */
  public final static int TAG_RGRID_PARAMS_ROW = 40;
  public final static int TAG_RGRID_PARAMS_ROW_UPPER_ID = 41;
  public final static int TAG_RGRID_PARAMS_ROW_LEVEL = 42;

  /**
   * Nine tags numbered 1 to 9 with no gaps, all sharing the TAG_REP_E_ prefix.
   */
  public final static int TAG_REP_E_VEER_CAPTION_DS = 1;
  public final static int TAG_REP_E_VEER_CAPTION_FIELD = 2;
  public final static int TAG_REP_E_VEER_KEY_DS = 3;
  public final static int TAG_REP_E_VEER_KEY_FIELD = 4;
  public final static int TAG_REP_E_VEER_DATAKEY_DS = 5;
  public final static int TAG_REP_E_VEER_DATAKEY_FIELD = 6;
  public final static int TAG_REP_E_GROUPED = 7;
  public final static int TAG_REP_E_DOCFIELD_TYPE = 8;
  public final static int TAG_REP_E_URLLINK = 9;

  /**
   * These three take 140, 141 and 142, the same values as TAG_REP_FIXSED_HEIGHT_VALUE,
   * TAG_REP_CELL_SUMMARY_KEY and TAG_REP_LINE_ALIGN. They can only be told apart by the context in
   * which the number is read.
   */
  public final static int TAG_GENERATED_FILE = 140;
  public final static int TAG_GENERATED_IMG = 141;
  public final static int TAG_GENERATED_PROFILER = 142;


  /**
   * Another group starting at 1, running to 6 and then jumping to 15 for TAG_WEB_REPORT_OUTPUT.
   */
  public final static int  TAG_MODIFIED_CONSTANTS = 1;
  public final static int  TAG_NODE_CONTENT = 2;
  public final static int  TAG_GENERATE_FILE = 3;
  public final static int  TAG_CLIENT_REPORT = 4;
  
  public final static int  TAG_POSTPROCESSING_MODULE_ID = 5;
  public final static int  TAG_POSTPROCESSING_PARAM_SCRIPT_NAME = 6;  
  
  
  /**
   * Its value 15 also equals TAG_REP_DESIGN_SCALE, TAG_REP_USE_XLS_SCALE and TAG_RGRID_HEADER_END,
   * so it can be told apart only within its own group.
   */
  public final static int  TAG_WEB_REPORT_OUTPUT = 15;

}
