/*
 * Defines the int tag codes for the properties of forms, controls, charts, grids, trees,
 * launchers, schemes and related objects, grouped by the kind of object each describes. The
 * interface declares no methods, and every member is an implicitly public static final int. Code
 * can use the names unqualified by implementing the interface, or qualify them as FormTags.NAME.
 * Values are unique only inside a group: the number 60, for example, names a chart flag, a title,
 * wall, legend, 3D, marks, axis and series tag, so the number alone does not say which meaning
 * applies. Each member is a compile-time constant that Java copies into every class that reads it,
 * so changing a value needs those classes recompiled.
 */
package inform.agent.mtd.obj;

public interface FormTags {
   //Tag definition
   int TAG_CONTROL_BEGIN = 2;
   /**
    * The common group runs without gaps from TAG_CONTROL_BEGIN at 2 up to TAG_EXTRA at 39, and no
    * tag in it has the value 1. Begin and end markers come in pairs here: TAG_CONTROL_BEGIN (2)
    * with TAG_CONTROL_END (16), and TAG_COMPONENT_BEGIN (20) with TAG_COMPONENT_END (21).
    */
   int TAG_COMPONENT_CHILDREN = 3;
   int TAG_FORM_PROPS = 4;
   int TAG_LAYOUT = 5;
   /**
    * Several nested font tags repeat this number rather than refer to it: TAG_CHART_FONT,
    * TAG_DIAGRAM_TITLE_FONT, TAG_PHXMARKS_FONT and TAG_DIAGRAM_AXIS_LABELSFONT are all literal 6.
    * Editing TAG_FONT alone would leave those four at 6, so they would stop matching it.
    */
   int TAG_FONT = 6;
   int TAG_DISABLED = 7;
   int TAG_HIDDEN = 8;
   int TAG_HINT = 9;
   int TAG_CONSTRAINTS = 10;
   int TAG_COLOR = 11;
   int TAG_PARENTFONT = 12;
   int TAG_IDENTIFIER = 13;
   int TAG_TEXT = 14;
   int TAG_CAPTION  =   15;
   int TAG_CONTROL_END = 16;
   int TAG_SCRIPT_TEXT  =    17;
   int TAG_ON_CLICK     =     18;
   /**
    * TAG_BTN_ACTION in the toolbar button group also has the value 19, so button and control
    * actions share one number. Event tags do not line up the same way: TAG_BTN_ON_CLICK is 8 while
    * TAG_ON_CLICK here is 18.
    */
   int TAG_ACTION       =      19;
   int TAG_COMPONENT_BEGIN = 20;
   int TAG_COMPONENT_END	 = 21;
   int TAG_DESCRIPTION  =   22;
   int TAG_SCRIPT       =       23;
   // DM bindings tags
   int TAG_ON_GET_DATA      =  24;
   /**
    * The binding and event tags 24 to 31 continue the common numbering straight after TAG_SCRIPT
    * (23). TAG_ON_GET_DATA at 24 has the same value as TAG_FORM_SHORTCUT_KEYSTROKE further down,
    * so the two are told apart only by the group being read.
    */
   int TAG_ON_GET_EDITTEXT  =  25;
   int TAG_ON_SET_EDITTEXT  =  26;
   int TAG_ON_VALIDATE      =  27;
   int TAG_ON_CAN_MODIFY    =  28;
   int TAG_PIXELS_PER_INCH  =  29;
   int TAG_PARENTCOLOR      =  30;
   int TAG_POPUPMENU_ID     =  31;
   // Common tags
   int TAG_ON_ENTER           = 32;
   /**
    * TAG_ON_ENTER (32) through TAG_EXTRA (39) close the common range. The DataModel field tags
    * further down start at 30, so TAG_DM_BEGIN_FIELD equals TAG_PARENTCOLOR and TAG_DM_FIELD_NAME
    * equals TAG_ON_ENTER by value.
    */
   int TAG_ON_EXIT            = 33;
   int TAG_MARGINS            = 34;
   int TAG_UNICODE_CAPTION    = 35;
   int TAG_HINT_W             = 36;
   int TAG_SECURITY_CTRL      = 37;
   int TAG_ON_HELP		       = 38;
   int TAG_EXTRA 		       = 39;
   // Form tags >= 40;
   int TAG_FORM_SIZE_OBSOLATED            = 40;   
   /**
    * The form-level tags run from 40 to 93 without a gap, counting the first one on the line
    * above, and they stay in ascending order in the source. The highest is TAG_FORM_ON_ACTIVATE at
    * 93. Because the run starts at 40, no form tag equals a common tag from 2 to 39.
    */
   int TAG_FORM_CLIENT_SIZE           =    41;
   int TAG_FORM_STYLE                 =    42;
   int TAG_FORM_POSITION              =    43;
   int TAG_FORM_LEFT                  =    44;
   int TAG_FORM_TOP					    = 45;
   int TAG_FORM_STORE_SIZE_POS        =    46;
   int TAG_FORM_CAN_RESIZE            =    47;
   int TAG_FORM_NOT_AUTOSAVE          =    48;
   int TAG_FORM_CONFIGURATION         =    49;
   int TAG_FORM_STANDARD_BUTTONS      =    50;
   int TAG_FORM_ON_INITIALIZE         =    51;
   int TAG_FORM_BACKGROUND            =    52;
   int TAG_FORM_ON_BEFORE_INPUT_PARAMS =   53;
   int TAG_FORM_ON_AFTER_INPUT_PARAMS =    54;
   int TAG_FORM_ACTIVE_CONTROL        =    55;
   int TAG_FORM_EDITMODE              =    56;
   int TAG_FORM_ON_EXECUTE            =    57;
   // Mettaform
   int TAG_FORM_AUTOSAVE_TIMER               = 58;
   /**
    * The values continue the form run from 58. The event tags in this part (after edit mode
    * change, close query, update, after commit, rollback, finalize) sit between 61 and 68. The
    * related TAG_FORM_ON_BEFORE_COMMIT (76) and TAG_FORM_ON_BEFORE_ROLLBACK (88) come later in the
    * same run.
    */
   int TAG_FORM_TOOLBAR_DATA_SOURCE_ID       = 59;
   int TAG_FORM_TOOLBAR_EXT_BUTTONS          = 60;
   int TAG_FORM_ON_AFTEREDITMODECHANGED      = 61;
   int TAG_FORM_MODULE_TYPE                  = 62;
   int TAG_FORM_SQL_DIALECT                  = 63;
   int TAG_FORM_ON_CLOSEQUERY                = 64;
   int TAG_FORM_ON_UPDATE                    = 65;
   int TAG_FORM_ON_AFTER_COMMIT              = 66;
   int TAG_FORM_ON_ROLLBACK                  = 67;
   int TAG_FORM_ON_FINALIZE                  = 68;
   // side form actions
   int TAG_FORM_SQL_ACTION_LIST              = 69;
   /**
    * The side actions form two blocks of three with the same shape: a list tag, then a name tag,
    * then one more field. That field is the SQL function for 69 to 71 and the action id for 72 to
    * 74.
    */
   int TAG_FORM_SQL_ACTION_NAME              = 70;
   int TAG_FORM_SQL_ACTION_FUNCTION          = 71;
   
   int TAG_FORM_ACTION_LIST                  = 72;
   int TAG_FORM_ACTION_NAME                  = 73;
   int TAG_FORM_ACTION_ID                    = 74;
   
   /**
    * The form run continues from 75 to 79, so each tag keeps the next free number.
    * TAG_FORM_SHORTCUTS here is 78, while the fields of a single shortcut use the separate numbers
    * 24, 25 and 27 declared under the toolbar tags.
    */
   int TAG_FORM_IMAGE_ID                     = 75;
   int TAG_FORM_ON_BEFORE_COMMIT             = 76;
   int TAG_FORM_STAY_ON_TOP                  = 77;
   int TAG_FORM_SHORTCUTS                    = 78;
   int TAG_FORM_HELP_NODE                    = 79;

   /**
    * The values 80 to 88 continue the form run. TAG_FORM_ON_BEFOREEDITMODECHANGED (82) pairs by
    * name with TAG_FORM_ON_AFTEREDITMODECHANGED (61), but the two are far apart in value because
    * each took the next free number when it was declared.
    */
   int TAG_FORM_MDI_TAB_ORIENTATION          = 80;
   int TAG_FORM_FILTER_BUTTON_CONTROL        = 81;
   int TAG_FORM_ON_BEFOREEDITMODECHANGED     = 82;
   int TAG_FORM_HIDE_STATUSBAR               = 83; 	
   int TAG_FORM_SIZE_DELTA                   = 84;
   int TAG_FORM_HIDE_MAIN_MENU               = 85;
   int TAG_FORM_HIDE_MAIN_TOOLBAR            = 86;
   int TAG_FORM_MINIMIZE_TO_TRAY             = 87;
   int TAG_FORM_ON_BEFORE_ROLLBACK           = 88; 
   
   int TAG_FORM_DISABLE_JIT                  = 89; 	  	 
   /**
    * TAG_FORM_LAYOUT (90) is a separate number from the common TAG_LAYOUT (5). The grid-layout
    * property tags further down (TAG_LAYOUT_PROP_*, TAG_LAYOUT_ITEM_*) restart at 1.
    */
   int TAG_FORM_LAYOUT                       = 90;
   int TAG_FORM_FORM_CONTROL_STYLE_ID        = 91;
   
   int TAG_FORM_USE_THEME_OR_STYLE           = 92;   
   int TAG_FORM_ON_ACTIVATE                  = 93;   

    //    Toolbar override constants
	//    Buttons override tags
    int TAG_OVERRIDE_BUTTONS               = 	1;
    /**
     * The override group restarts at 1 and runs from 1 to 3. Its values therefore equal
     * TAG_BTN_BEGIN, TAG_BTN_IMAGE and TAG_BTN_IMAGE_SIZE, as well as the first data binding tags.
     */
    int TAG_OVERRIDE_EXPLICIT_SHOW_BUTTONS = 	2;
    int TAG_OVERRIDE_EXPLICIT_HIDE_BUTTONS = 	3;

    
    //		button position tags
    int TAG_BTN_BEGIN	      =    1;
    /**
     * The TAG_BTN_ constants take 1 to 5, 7 to 11, 19 to 23 and 28 to 35; TAG_BTN_AUTOSAVE (28)
     * and TAG_BTN_MENU_INDICATOR (35) are declared further down. The shortcut tags take 24, 25 and
     * 27, so no button tag shares a value with a shortcut tag, and 26 is taken by neither.
     */
    int TAG_BTN_IMAGE         =    2;
    int TAG_BTN_IMAGE_SIZE    =    3;
    int TAG_BTN_CAPTION       =    4;
    int TAG_BTN_HINT          =    5;
    /**
     * The button numbering skips 6 between TAG_BTN_HINT (5) and TAG_BTN_SEPARATOR (7).
     * TAG_BTN_BEGIN (1) and TAG_BTN_END (10) bracket the position tags numerically, but tags such
     * as TAG_BTN_SHOW_CAPTION (11) and TAG_BTN_NAME (20) lie above the end marker in value.
     */
    int TAG_BTN_SEPARATOR     =   7;
    int TAG_BTN_ON_CLICK      =   8;
    int TAG_BTN_HIDEN         =   9;
    int TAG_BTN_END           =  10;
    int TAG_BTN_SHOW_CAPTION  =  11;
    int TAG_BTN_ACTION        =  19;
    int TAG_BTN_NAME          =  20;
    
    /**
     * The block from 21 to 23 follows TAG_BTN_NAME (20) with no gap. The next button value is 28,
     * because 24, 25 and 27 are the shortcut tags and 26 is skipped.
     */
    int TAG_BTN_DISABLED      =  21;
    int TAG_BTN_CHECKED       =  22;
    int TAG_BTN_NEW_TOOLBAR   =  23; 
    
    /**
     * The values 29 to 34 continue the button numbering. The names TAG_BTN_SAVE_CHEKED and
     * TAG_BTN_HIDEN are spelled as declared, and code must use those spellings.
     */
    int TAG_BTN_SECURITY_CTRL = 29; 
    int TAG_BTN_EDITMODE_ONLY = 30; 
    int TAG_BTN_FONT          = 31;
    int TAG_BTN_SAVE_CHEKED   = 32;
    int TAG_BTN_BUTTON_ID     = 33;
    int TAG_BTN_BUTTON_TYPE   = 34;
   

    
    //    Toolbar override tags
    int TAG_SOURCE_FORM_ID    = 100;

    /**
     * The three shortcut tags fill the holes left in the button numbering (24, 25, 27).
     * TAG_SOURCE_FORM_ID just above is 100, well clear of every button, override and shortcut
     * value in this part.
     */
    int TAG_FORM_SHORTCUT_KEYSTROKE = 24;
    int TAG_FORM_SHORTCUT_ONCLICK   = 25;
    int TAG_FORM_SHORTCUT_ACTION    = 27;
    /**
     * By value these two belong to the TAG_BTN_ numbering. 28 falls between TAG_BTN_NEW_TOOLBAR
     * (23) and TAG_BTN_SECURITY_CTRL (29), and 35 follows TAG_BTN_BUTTON_TYPE (34).
     */
    int TAG_BTN_AUTOSAVE      = 28; 
    int TAG_BTN_MENU_INDICATOR        = 35;
    
    //    Tags for DBF reader DLL plug-in
    int	TAG_DBF_READE_FILENAME        = 40;
    int	TAG_DBF_CODEPAGE	            = 41;
    int	TAG_DBF_WRITABLE           = 42;
    int	TAG_DBF_FIELDS             = 43;
      
    //data tags
    int	    TAG_DATASOURCE_BIND_UID    =  1;
    /**
     * The binding tags run from 1 to 10 without gaps. TAG_END_BIND (8) is not the last value:
     * TAG_CONTROL_PARAM_BIND (9) and TAG_CONTROL_BINDING (10) come after it.
     */
    int	    TAG_BIND_KIND              =  2;
    int	    TAG_BIND_SOU_UID           =  3;
    int	    TAG_BIND_DATA_LINK         =  4;
    int	    TAG_BIND_SOU_CONTROL_ID    =  5;
    int	    TAG_BIND_SEARCH_ID         =  6;
    int	    TAG_PARAM_MAP              =  7;
    int	    TAG_END_BIND               =  8;
    int	    TAG_CONTROL_PARAM_BIND     =  9;
    int     TAG_CONTROL_BINDING        =  10;
    // Chart tags
    int	    TAG_DIAGRAM_SERIE                    = 40;
    /**
     * The chart-level tags take 40 to 56, then 60 to 67, then 71 to 80; 57 to 59 and 68 to 70 are
     * skipped. TAG_DIAGRAM_SERIE, TITLE, AXIS, WALL, LEGEND, 3D and PHXMARKS (40, 42 to 47) each
     * have their own property tags further down, which reuse the numbers from 60 up.
     */
    int	    TAG_DIAGRAM_DATASOURCEID             = 41;
    int	    TAG_DIAGRAM_TITLE                    = 42; 
    int	    TAG_DIAGRAM_AXIS                     = 43; 
    int	    TAG_DIAGRAM_WALL                     = 44;
    int     TAG_DIAGRAM_LEGEND                   = 45;
    int	    TAG_DIAGRAM_3D                       = 46;
    int     TAG_DIAGRAM_PHXMARKS                 = 47;
    int     TAG_DIAGRAM_MAIN_DATASOURCEID        = 48;
    int     TAG_DIAGRAM_SERIES_XDATASOURCEID     = 49;
    int     TAG_DIAGRAM_SERIES_YDATASOURCEID     = 50;
    int     TAG_DIAGRAM_SERIES_ZDATASOURCEID     = 51;
    int     TAG_DIAGRAM_PHXLINEPEN               = 52;
    int     TAG_DIAGRAM_PRINT_OPTIONS            = 53;
    int     TAG_DIAGRAM_HINT_FORMAT              = 54;
    int     TAG_DIAGRAM_HINT_FORMAT_OPTIONS      = 55;
    int     TAG_DIAGRAM_COLOR                    = 56;
    
    /**
     * The chart flags 60 to 67 share their values with the chart property groups below. For
     * example, 60 is also TAG_DIAGRAM_TITLE_UP, TAG_DIAGRAM_WALL_LEFT, TAG_DIAGRAM_LEGEND_VISIBLE,
     * TAG_DIAGRAM_3D_VIEW and TAG_DIAGRAM_SERIES_TYPE.
     */
    int     TAG_DIAGRAM_ALLOWZOOM		              = 60;
    int     TAG_DIAGRAM_ANIMATEDZOOM		           = 61;
    int     TAG_DIAGRAM_TABSTOP			              = 62;
    int     TAG_DIAGRAM_BEVELOUTER		              = 63;
    int     TAG_DIAGRAM_CLIPPOINTS		              = 64;
    int     TAG_DIAGRAM_SCALELASTPAGE                = 65;
    int     TAG_DIAGRAM_ALLOWPANNING                 = 66;
    int     TAG_DIAGRAM_ANIMATEDZOOMSTEPS			     = 67;
    /**
     * The numbering resumes at 71 after TAG_DIAGRAM_ANIMATEDZOOMSTEPS (67). The mouse event tags
     * take 72, 77 and 78, so they are not adjacent.
     */
    int     TAG_DIAGRAM_MAXPOINTSPERPAGE         = 71;
    int     TAG_DIAGRAM_ON_MOUSE_CLICK           = 72;
    int     TAG_DIAGRAM_MARK                     = 73;
    int     TAG_DIAGRAM_LET_MOUSE_METHOD         = 74;
    int     TAG_DIAGRAM_DRAWXY_LABELS            = 75;
    int     TAG_DIAGRAM_NO_MARGINS               = 76;
    int     TAG_DIAGRAM_ON_MOUSE_DOUBLE_CLICK    = 77;
    int     TAG_DIAGRAM_ON_CURSOR_HOVER_SECTOR   = 78;
    int     TAG_DIAGRAM_FLSELECTEDCOLOR          = 79;
    int     TAG_DIAGRAM_FLBORDERRADIUS           = 80;
    
    //serial for old diagram for special marcs only
    int     TAG_DIAGRAM_MARK_FONT            =    61   ;
    /**
     * These three repeat the values of TAG_DIAGRAM_ANIMATEDZOOM (61), TAG_DIAGRAM_TABSTOP (62) and
     * TAG_DIAGRAM_BEVELOUTER (63). A reader of mark data cannot use the number alone to tell a
     * mark font tag from those chart flags.
     */
    int     TAG_DIAGRAM_MARK_CURSOR          =    62   ;
    int     TAG_DIAGRAM_MARK_PARENT_FONT     =    63   ;
    
    // microsoft diagram subtags
    int TAG_DIAGRAM_SERIES_TYPE	           = 60;
    /**
     * The series tags cover 60 to 149 except 122. They are not declared in numeric order:
     * TAG_DIAGRAM_SERIES_VERT_AXIS (109), CALCULATED_LIST (113), CALCULATED_FUNCTIONS (114),
     * CALCULATED_CAPTION (116) and CALCULATED_PARAM (117) appear later in the source but fill
     * holes lower in the range.
     */
    int TAG_DIAGRAM_SERIES_ACTIVE                     = 61;
    int TAG_DIAGRAM_SERIES_SHOWINLEGEND               = 62;
    int TAG_DIAGRAM_SERIES_HAXIS                      = 63;
    int TAG_DIAGRAM_SERIES_VAXIS			              = 64;
    int TAG_DIAGRAM_SERIES_COLOR			              = 65;
    int TAG_DIAGRAM_SERIES_YORIGIN                    = 66;
    int TAG_DIAGRAM_SERIES_NAME			              = 67;
    int TAG_DIAGRAM_SERIES_TITLE			              = 68;
    int TAG_DIAGRAM_SERIES_DARK3D			              = 69;
    int TAG_DIAGRAM_SERIES_INVSTAIRS                  = 70;
    int TAG_DIAGRAM_SERIES_STAIRS			              = 71;
    int TAG_DIAGRAM_SERIES_LINEHEIGHT                 = 72;
    int TAG_DIAGRAM_SERIES_LINEBRUSH                  = 73;
    int TAG_DIAGRAM_SERIES_AREABRUSH                  = 74;
    int TAG_DIAGRAM_SERIES_AREACOLOR                  = 75;
    int TAG_DIAGRAM_SERIES_MULTIAREA                  = 76;
    int TAG_DIAGRAM_SERIES_AUTOBARSIZE                = 77;
    int TAG_DIAGRAM_SERIES_AUTOMARKPOS                = 78;
    int TAG_DIAGRAM_SERIES_SIDEMARGINS                = 79;
    int TAG_DIAGRAM_SERIES_USEYORIGIN                 = 80;
    int TAG_DIAGRAM_SERIES_BARSTYLE                   = 81;
    int TAG_DIAGRAM_SERIES_BARWIDTHPERCENT            = 82;
    int TAG_DIAGRAM_SERIES_MULTIBAR                   = 83;
    int TAG_DIAGRAM_SERIES_OFFSPERCENT                = 84;
    int TAG_DIAGRAM_SERIES_CUSTOMBARWIDTH             = 85;
    int TAG_DIAGRAM_SERIES_CUSTOMBARHEIGHT            = 86;
    int TAG_DIAGRAM_SERIES_CIRCLED                    = 87;
    int TAG_DIAGRAM_SERIES_USEPATTERNS                = 88;
    int TAG_DIAGRAM_SERIES_CUSTOMXRADIUS              = 89;
    int TAG_DIAGRAM_SERIES_CUSTOMYRADIUS              = 90;
    int TAG_DIAGRAM_SERIES_CIRCLEBACKCOLOR            = 91;
    int TAG_DIAGRAM_SERIES_EXPLODEBIGGEST             = 92;
    int TAG_DIAGRAM_SERIES_ROTATIONANGLE              = 93;
    int TAG_DIAGRAM_SERIES_AUTOREPAINT                = 94;
    int TAG_DIAGRAM_SERIES_LEFTMARGIN                 = 95;
    int TAG_DIAGRAM_SERIES_TOPMARGIN                  = 96;
    int TAG_DIAGRAM_SERIES_RIGHTMARGIN                = 97;
    int TAG_DIAGRAM_SERIES_BOTTOMMARGIN               = 98;
    /**
     * The axis field tags come in sets by letter. X uses FIELDID 99, FIELDTYPE 101 and FIELDFORMAT
     * 105. Y uses 100, 102 and 106. L uses 103, 108 and 107. The matching FORMAT_OPTION tags are
     * 125 to 127 for L, X and Y in that order.
     */
    int TAG_DIAGRAM_SERIES_XFIELDID                   = 99;
    int TAG_DIAGRAM_SERIES_YFIELDID                   = 100;
    int TAG_DIAGRAM_SERIES_XFIELDTYPE                 = 101;
    int TAG_DIAGRAM_SERIES_YFIELDTYPE                 = 102;
    int TAG_DIAGRAM_SERIES_LFIELDID                   = 103;
    int TAG_DIAGRAM_SERIES_XSORTORDER                 = 104;
    int TAG_DIAGRAM_SERIES_XFIELDFORMAT                 = 105;
    int TAG_DIAGRAM_SERIES_YFIELDFORMAT                 = 106;
    int TAG_DIAGRAM_SERIES_LFIELDFORMAT                 = 107;
    int TAG_DIAGRAM_SERIES_LFIELDTYPE                 = 108;
    
    /**
     * TAG_DIAGRAM_SERIES_POINTTYPE is 1, outside the 60 to 149 series range, so it equals
     * TAG_DIAGRAM_PO_WIDTH, TAG_DIAGRAM_SERIES_EXTRA_COLOR_DATASOURCEID and the other tags
     * numbered from 1.
     */
    int TAG_DIAGRAM_SERIES_POINTTYPE                 = 1;
    
    int TAG_DIAGRAM_SERIES_NULL_METHOD               = 110;
    int TAG_DIAGRAM_SERIES_NULL_VALUE                = 111;
    int TAG_DIAGRAM_SERIES_CALCULATED                = 112;
    int TAG_DIAGRAM_SERIES_ID                        = 115;
    int TAG_DIAGRAM_SERIES_VISBLE                        = 118;
    int TAG_DIAGRAM_SERIES_VERT_SIZE                 = 119;
    int TAG_DIAGRAM_SERIES_HORIZ_SIZE               =120;
    /**
     * Declared after HORIZ_SIZE (120), but its value 109 fills the slot between
     * TAG_DIAGRAM_SERIES_LFIELDTYPE (108) and TAG_DIAGRAM_SERIES_NULL_METHOD (110).
     * TAG_DIAGRAM_SERIES_HORIZ_AXIS on the next line is 121, so the two axis tags are 12 apart.
     */
    int TAG_DIAGRAM_SERIES_VERT_AXIS                 = 109;
    int TAG_DIAGRAM_SERIES_HORIZ_AXIS               =121;
    /**
     * The series numbering jumps from 121 to 123 here, so 122 is taken by no series tag. From 123
     * it runs without gaps to TAG_DIAGRAM_SERIES_EXTRA at 149.
     */
    int TAG_DIAGRAM_SERIES_ON_DATA_CHANGED            =123;
    int TAG_DIAGRAM_SERIES_DRAGED                     = 124;
    int TAG_DIAGRAM_SERIES_LFORMAT_OPTION             = 125;
    int TAG_DIAGRAM_SERIES_XFORMAT_OPTION             = 126;
    int TAG_DIAGRAM_SERIES_YFORMAT_OPTION             = 127;
    int TAG_DIAGRAM_SERIES_VALUE_LINE_HEIGHT          = 128;
    int TAG_DIAGRAM_SERIES_TRANSPARENT                = 129;
    int TAG_DIAGRAM_SERIES_X2FIELDID                  = 130;
    int TAG_DIAGRAM_SERIES_CFIELDID                   = 131;
    int TAG_DIAGRAM_SERIES_CDATASOURCEID              = 132;
    
    int TAG_DIAGRAM_SERIES_NEGATIVE_NORMALIZED_COLOR  = 133;
    int TAG_DIAGRAM_SERIES_SELECTED_COLOR            =  134;
    
    int TAG_DIAGRAM_SERIES_BORDER_COLOR               = 135;  
    int TAG_DIAGRAM_SERIES_CLIPPOINTS                 = 136; 
    int TAG_DIAGRAM_SERIES_ON_DRAW                   =  137;  
    int TAG_DIAGRAM_SERIES_ON_M_DOWN                 =  138;   
    int TAG_DIAGRAM_SERIES_ON_M_UP                   =  139;   
    int TAG_DIAGRAM_SERIES_ON_M_MOVE                 =  140; 
    int TAG_DIAGRAM_SERIES_LFIELD_WORDBREAK          =  141;
    int TAG_DIAGRAM_SERIES_ON_HINT                    = 142;
    int TAG_DIAGRAM_SERIES_DONUT                      = 143;
    /**
     * The Cr tags 144 to 148 follow the same set as the X, Y and L fields: a field id, field
     * format, format option and field type, and also a data source id. The names keep their
     * mixed-case Cr part exactly as declared.
     */
    int TAG_DIAGRAM_SERIES_CrFIELDID                    = 144;  
    int TAG_DIAGRAM_SERIES_CrFIELDFORMAT           =    145;  
    int TAG_DIAGRAM_SERIES_CrFORMAT_OPTION           =  146;
    int TAG_DIAGRAM_SERIES_CrFIELDTYPE           =      147;
    int TAG_DIAGRAM_SERIES_CrDATASOURCEID        =      148;
    /**
     * TAG_DIAGRAM_SERIES_EXTRA (149) is the highest series value. The TAG_DIAGRAM_SERIES_EXTRA_*
     * group further down restarts at 1.
     */
    int TAG_DIAGRAM_SERIES_EXTRA              =         149;
    
    
    /**
     * These two fill 113 and 114 between TAG_DIAGRAM_SERIES_CALCULATED (112) and
     * TAG_DIAGRAM_SERIES_ID (115).
     */
    int TAG_DIAGRAM_SERIES_CALCULATED_LIST           = 113;
    int TAG_DIAGRAM_SERIES_CALCULATED_FUNCTIONS      = 114;
    
    /**
     * 116 and 117 sit between TAG_DIAGRAM_SERIES_ID (115) and TAG_DIAGRAM_SERIES_VISBLE (118).
     * With them, every value from 109 to 121 is taken by a series tag.
     */
    int TAG_DIAGRAM_SERIES_CALCULATED_CAPTION        = 116;
    int TAG_DIAGRAM_SERIES_CALCULATED_PARAM          = 117;
    
    
    /**
     * The print option size tags are 1 and 2. They differ from TAG_SCHEME_PO_WIDTH (48) and
     * TAG_SCHEME_PO_HEIGHT (49), whose names have the same ending.
     */
    int TAG_DIAGRAM_PO_WIDTH                          = 1;
    int TAG_DIAGRAM_PO_HEIGHT                        =  2;
    /**
     * The title position tags (60 and 61) have the same values as TAG_DIAGRAM_TITLE_TEXT and
     * TAG_DIAGRAM_TITLE_ALIGNMENT just below. Which meaning applies depends on the level being
     * read, not on the number.
     */
    int TAG_DIAGRAM_TITLE_UP		             = 60;
    int TAG_DIAGRAM_TITLE_DOWN 	             = 61;
    
    /**
     * The title property tags are 60 to 65, plus BRUSH 100, CHARTPEN 102 and FONT 6. The wall
     * group uses the same 100 and 102 pair for its brush and pen, and neither group has a tag at
     * 101.
     */
    int TAG_DIAGRAM_TITLE_TEXT     = 60 ;
    int TAG_DIAGRAM_TITLE_ALIGNMENT  =   61 ;
    int TAG_DIAGRAM_TITLE_ADJUSTFRAME  =  62 ;
    int TAG_DIAGRAM_TITLE_VISIBLE      =  63;
    int TAG_DIAGRAM_TITLE_COLOR        =  64;
    int TAG_DIAGRAM_TITLE_BRUSH		= 100;
    int TAG_DIAGRAM_TITLE_CHARTPEN	= 102;
    int TAG_DIAGRAM_TITLE_PARENT_FONT = 65;
    /**
     * Both names are literal 6 and so equal TAG_FONT; changing TAG_FONT does not carry over to
     * them.
     */
    int TAG_CHART_FONT                   = 6;
    int TAG_DIAGRAM_TITLE_FONT          =  6;
    
    
    
    /**
     * The wall position tags 60 to 62 share their values with the wall property tags
     * TAG_DIAGRAM_WALL_COLOR, DARK3D and SIZE.
     */
    int TAG_DIAGRAM_WALL_LEFT		= 60;
    int TAG_DIAGRAM_WALL_BACK		= 61;
    int TAG_DIAGRAM_WALL_BOTTOM	= 62;
    
    int TAG_DIAGRAM_WALL_COLOR         = 60 ;
    int TAG_DIAGRAM_WALL_DARK3D            = 61 ;
    int TAG_DIAGRAM_WALL_SIZE               = 62 ;
    
    /**
     * The brush and pen tags reuse 100 and 102, the same numbers as TAG_DIAGRAM_TITLE_BRUSH and
     * TAG_DIAGRAM_TITLE_CHARTPEN.
     */
    int TAG_DIAGRAM_WALL_BRUSH		= 100;
    int TAG_DIAGRAM_WALL_PEN			= 102;
    
    /**
     * The legend tags run from 60 to 86 except 81, which lies between
     * TAG_DIAGRAM_LEGEND_TITLE_FONT (80) and TAG_DIAGRAM_LEGEND_TITLE_VISIBLE (82). The legend
     * title caption, font, visible and parent font take 79, 80, 82 and 84.
     */
    int TAG_DIAGRAM_LEGEND_VISIBLE		= 60;
    int TAG_DIAGRAM_LEGEND_RESIZECHART = 61;
    int TAG_DIAGRAM_LEGEND_INVERTED	= 62;
    int TAG_DIAGRAM_LEGEND_ALIGNMENT	= 63;
    int TAG_DIAGRAM_LEGEND_HORIZMARGIN	= 64;
    int TAG_DIAGRAM_LEGEND_VERTMARGIN	= 65;
    int TAG_DIAGRAM_LEGEND_MAXNUMROWS	= 66;
    int TAG_DIAGRAM_LEGEND_FIRSTVALUE	= 67;
    int TAG_DIAGRAM_LEGEND_COLORWIDTH	= 68;
    int TAG_DIAGRAM_LEGEND_SHADOWSIZE      = 69 ;
    int TAG_DIAGRAM_LEGEND_TOPPOS               = 70 ;
    int TAG_DIAGRAM_LEGEND_COLOR                = 71  ;  
    int TAG_DIAGRAM_LEGEND_SHADOWCOLOR          = 72   ;
    int TAG_DIAGRAM_LEGEND_LEGENDSTYLE	= 73;
    int TAG_DIAGRAM_LEGEND_TEXTSTYLE		= 74;
    int TAG_DIAGRAM_LEGEND_BRUSH        = 75   ;
    int TAG_DIAGRAM_LEGEND_DIVIDINGLINES  =  76 ;
    int TAG_DIAGRAM_LEGEND_FONT           =    77;
    int TAG_DIAGRAM_LEGEND_FRAME          =   78;
    int TAG_DIAGRAM_LEGEND_TITLE_CAPTION  =    79;
    int TAG_DIAGRAM_LEGEND_TITLE_FONT     =    80;
    int TAG_DIAGRAM_LEGEND_TITLE_VISIBLE  =  82;
    int TAG_DIAGRAM_LEGEND_FORCE_LEFT_ALIGN = 83;
    int TAG_DIAGRAM_LEGEND_TITLE_PARENT_FONT = 84 ;
    int TAG_DIAGRAM_LEGEND_HIDE_VALUES = 85;
    int TAG_DIAGRAM_LEGEND_RESIZE_TEXT = 86;
    
    
// Диаграмма. Extra tags
    int TAG_DIAGRAM_SERIES_EXTRA_COLOR_DATASOURCEID  =   1 ;
    /**
     * The series extra tags restart at 1 and take 1 to 30, 34, 35 and 39 to 45. 31 to 33 and 36 to
     * 38 are skipped. Their values collide with many other groups numbered from 1.
     */
    int TAG_DIAGRAM_SERIES_EXTRA_COLOR_FIELDID       =   2;
    int TAG_DIAGRAM_SERIES_EXTRA_HIDEXVALUES         =   3;
    int TAG_DIAGRAM_SERIES_EXTRA_RESIZETEXT          =   4;
    int TAG_DIAGRAM_SERIES_EXTRA_MARKS_RELOCATE      =   5;
    int TAG_DIAGRAM_SERIES_EXTRA_RESIZE_X_TITLE      =   6;  
    int TAG_DIAGRAM_SERIES_EXTRA_SHADOW              =   7;
    int TAG_DIAGRAM_SERIES_EXTRA_COLOR_SHADOW                =   8;
    int TAG_DIAGRAM_SERIES_EXTRA_SPEEDOMETR           =  9;
    /**
     * The speedometer ranges come in three triples of minimum, maximum and color: left 10 to 12,
     * middle 13 to 15, right 16 to 18. TAG_DIAGRAM_SERIES_EXTRA_SPEEDOMETR (9) comes just before
     * them.
     */
    int TAG_DIAGRAM_SERIES_EXTRA_MINLEFTVALUE         = 10;
    int TAG_DIAGRAM_SERIES_EXTRA_MAXLEFTVALUE         = 11;
    int TAG_DIAGRAM_SERIES_EXTRA_LEFTCOLOR            = 12;
    int TAG_DIAGRAM_SERIES_EXTRA_MINMIDDLEVALUE       = 13;
    int TAG_DIAGRAM_SERIES_EXTRA_MAXMIDDLEVALUE       = 14;
    int TAG_DIAGRAM_SERIES_EXTRA_MIDDLECOLOR          = 15;
    int TAG_DIAGRAM_SERIES_EXTRA_MINRIGHTVALUE        = 16;
    int TAG_DIAGRAM_SERIES_EXTRA_MAXRIGHTVALUE        = 17;
    int TAG_DIAGRAM_SERIES_EXTRA_RIGHTCOLOR           = 18;
    
    int TAG_DIAGRAM_SERIES_EXTRA_SECTORINDEX           =19;
    int TAG_DIAGRAM_SERIES_EXTRA_LENGTHPERCENT         =20;
    int TAG_DIAGRAM_SERIES_EXTRA_PERCENTRADIUS          =21;
    int TAG_DIAGRAM_SERIES_EXTRA_HOVER_COLOR            = 22;
    int TAG_DIAGRAM_SERIES_EXTRA_SELECTED_SERIES_BORDER_COLOR = 23 ;
    int TAG_DIAGRAM_SERIES_EXTRA_CENTER_TEXT            = 24;
    int TAG_DIAGRAM_SERIES_EXTRA_HIDE_STROKE           = 25;
    int TAG_DIAGRAM_SERIES_EXTRA_POINT_COLOR           = 26;  	
    int TAG_DIAGRAM_SERIES_EXTRA_SETANGLESTARTTO90     = 27;    	
    int TAG_DIAGRAM_SERIES_EXTRA_DICTANCE_BETWEEN      = 28;
    int TAG_DIAGRAM_SERIES_EXTRA_DRAW_TEXT_ON_MIDDLE   = 29;
    int TAG_DIAGRAM_SERIES_EXTRA_USE_CHART_SERIE_TITLE = 30;
    
    /**
     * The numbering jumps from 30 to 34 here, then from 35 to 39 for the mouse event tags.
     */
    int TAG_DIAGRAM_SERIES_EXTRA_CUSTOM_HEIGHT         = 34;
    int TAG_DIAGRAM_SERIES_EXTRA_USE_SERIE_HINT        = 35;
    
    /**
     * The series mouse tags take 39 to 42 and 44. The default hint tag sits at 43 between the two
     * title click tags, and the point border width follows at 45.
     */
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_MOUSE_CLICK         = 39;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_MOUSE_DOUBLE_CLICK = 40;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_MOUSE_HOVER         =41;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_TITLE_MOUSE_CLICK   =42;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_DEFAULT_HINT        = 43;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_TITLE_MOUSE_DOUBLE_CLICK = 44;
    int TAG_DIAGRAM_SERIES_EXTRA_SERIE_POINT_BORDER_WIDTH  	    = 45;    
    
    /**
     * The 3D tags run from 60 to 71 without gaps, from the view flag to the text zoom.
     */
    int TAG_DIAGRAM_3D_VIEW                           = 60;
    int TAG_DIAGRAM_3D_VIEWWALLS                      = 61;
    int TAG_DIAGRAM_3D_CHARTPERCENT		    = 62;
    int TAG_DIAGRAM_3D_ELEVATION			= 63;
    int TAG_DIAGRAM_3D_HOFFSET			    = 64;
    int TAG_DIAGRAM_3D_ORTHOGONAL			= 65;
    int TAG_DIAGRAM_3D_PERSPECTIVE		    = 66;
    int TAG_DIAGRAM_3D_ROTATION			    = 67;
    int TAG_DIAGRAM_3D_TILT			        = 68;
    int TAG_DIAGRAM_3D_VOFFSET			= 69;
    int TAG_DIAGRAM_3D_ZOOM			        = 70;
    int TAG_DIAGRAM_3D_ZOOMTEXT			    = 71;
    
    // MAEKS TAGS
    int TAG_PHXMARKS_ARROWLEN   = 60   ;
    /**
     * The marks tags run from 60 to 76 without gaps, plus TAG_PHXMARKS_FONT at 6. Tags without the
     * PHXMARKS prefix, from TAG_SHOW_All_MARKS (68) to TAG_LABEL_TYPE (73), belong to the same
     * numbering.
     */
    int TAG_PHXMARKS_BACKCOLOR       = 61;
    int TAG_PHXMARKS_STYLE           = 62;
    int TAG_PHXMARKS_TRANSPARENT     = 63;
    int TAG_PHXMARKS_VISIBLE         = 64;
    int TAG_PHXMARKS_PEN_ARROW       = 65;
    int TAG_PHXMARKS_PEN_FRAME       = 66;
    int TAG_PHXMARKS_CLIP            = 67;
    int TAG_SHOW_All_MARKS          = 68;
    int TAG_LABEL_FROM_DS          =   69 ;
    int TAG_DS_ID                 =    70 ;
    int TAG_ALIGN_MARK            =    71 ;
    /**
     * TAG_LABEL_FORMAT (72) and TAG_LABEL_TYPE (73) carry the LABEL prefix but sit in the marks
     * range. The label control tags further down use 40 to 64, so neither of these two is part of
     * that group.
     */
    int TAG_LABEL_FORMAT          =    72 ;
    
    int TAG_LABEL_TYPE            =    73;  
    int TAG_PHXMARKS_PARENT_FONT  =   74;
    int TAG_PHXMARKS_PERCENTARROWLEN=   75;   
    int TAG_PHXMARKS_DRAW_BELOW         = 76;
    
    /**
     * This is literal 6, equal to TAG_FONT but not tied to it.
     */
    int TAG_PHXMARKS_FONT            = 6;   	
    
    // AXIS
    int TAG_DIAGRAM_AXIS_LEFT		= 61;
    /**
     * The axis selectors take 61 to 66, and no axis selector is 60. 61 to 63 equal
     * TAG_DIAGRAM_AXIS_TITLE_ANGLE, TITLE_FONT and PENAXIS in the property group below, so
     * selector and property values overlap.
     */
    int TAG_DIAGRAM_AXIS_RIGHT		= 62;
    int TAG_DIAGRAM_AXIS_TOP		    = 63;
    int TAG_DIAGRAM_AXIS_BOTTOM	= 64;
    int TAG_DIAGRAM_AXIS_DEPTH		= 65;
    int TAG_DIAGRAM_AXIS_CUSTOM		= 66;
    
    
    //old tee format tags
    int TAG_DIAGRAM_AXIS_TITLE_CAP   =  60	;
    /**
     * The older axis property tags take 60 to 63 and 67 to 94, so the property numbering skips 64
     * to 66. The further axis tags continue from 95 to 113.
     */
    int TAG_DIAGRAM_AXIS_TITLE_ANGLE =  61 	;
    int TAG_DIAGRAM_AXIS_TITLE_FONT   = 62	;
    int TAG_DIAGRAM_AXIS_PENAXIS      = 63 	;
    int TAG_DIAGRAM_AXIS_PENGRID   = 67  	;
    int TAG_DIAGRAM_AXIS_GRIDCENTERED=68  	;
    int TAG_DIAGRAM_AXIS_INCREMENT   =  69	;
    int TAG_DIAGRAM_AXIS_INVERTED     = 70	;
    int TAG_DIAGRAM_AXIS_LABELS       = 71	;
    int TAG_DIAGRAM_AXIS_LABELSANGLE  = 72	;
    int TAG_DIAGRAM_AXIS_LABELSMULTILINE  = 73	;
    int TAG_DIAGRAM_AXIS_LABELSONAXIS = 74		;
    int TAG_DIAGRAM_AXIS_LABELSSEPARATION    = 75;
    int TAG_DIAGRAM_AXIS_LABELSSIZE  = 76 	;
    int   TAG_DIAGRAM_AXIS_LABELSTYLE = 77  	;
    int     TAG_DIAGRAM_AXIS_LOGARITHMIC =78  	;
    int     TAG_DIAGRAM_AXIS_LOGARITHMICBASE = 79;
    int     TAG_DIAGRAM_AXIS_MAXIMUM         = 80;
    int     TAG_DIAGRAM_AXIS_MINIMUM         = 81;
    int     TAG_DIAGRAM_AXIS_MINORTICKCOUNT   = 82;
    int     TAG_DIAGRAM_AXIS_MINORTICKLENGTH  = 83;
    int     TAG_DIAGRAM_AXIS_PENMINORTICKS    = 84;
    int     TAG_DIAGRAM_AXIS_STARTPOSITION    = 85;
    int     TAG_DIAGRAM_AXIS_ENDPOSITION      = 86;
    int     TAG_DIAGRAM_AXIS_POSITIONPERCENT  = 87 ;
    int     TAG_DIAGRAM_AXIS_ROUNDFIRSTLABEL  = 88;
    int     TAG_DIAGRAM_AXIS_TICKINNERLENGTH  = 89;
    int     TAG_DIAGRAM_AXIS_TICKLENGTH       = 90;
    int     TAG_DIAGRAM_AXIS_TICKONLABELSONLY = 91;
    int     TAG_DIAGRAM_AXIS_PENTICKS         = 92;
    int     TAG_DIAGRAM_AXIS_PENTICKSINNER    = 93;
    int     TAG_DIAGRAM_AXIS_TITLESIZE        =  94;  
    // Phenix own
    int TAG_DIAGRAM_AXIS_VISIBLE               = 95;   
    /**
     * TAG_DIAGRAM_AXIS_WEEKEND_COLOR is 2, far below the rest of the axis range. The other own
     * axis tags take 95 to 113 except 98, which lies between TAG_DIAGRAM_AXIS_CAPTION (97) and
     * TAG_DIAGRAM_AXIS_GRID_VISIBLE (99).
     */
    int TAG_DIAGRAM_AXIS_WEEKEND_COLOR         = 2;
    int   TAG_DIAGRAM_AXIS_ID                  = 96;    
    int   TAG_DIAGRAM_AXIS_CAPTION             = 97;    
    int   TAG_DIAGRAM_AXIS_GRID_VISIBLE        = 99;    
    int   TAG_DIAGRAM_AXIS_HORIZONTAL          = 100;    
    int   TAG_DIAGRAM_AXIS_VERT_TITLE_POS      = 101;    
    int   TAG_DIAGRAM_AXIS_HORIZ_TITLE_POS         = 102;
    int   TAG_DIAGRAM_AXIS_TIKS_VISIBLE        = 103;
    int   TAG_DIAGRAM_AXIS_NAME                = 104;
    /**
     * AUTOMAXIMUM (105) and AUTOMINIMUM (106) pair with TAG_DIAGRAM_AXIS_MAXIMUM (80) and MINIMUM
     * (81). MIN_SHOW and MAX_SHOW (110, 111) list the minimum first, while the older pair lists
     * the maximum first.
     */
    int   TAG_DIAGRAM_AXIS_AUTOMAXIMUM       =  105;  
    int   TAG_DIAGRAM_AXIS_AUTOMINIMUM        = 106;    
    int   TAG_DIAGRAM_AXIS_FREEZED     =    107;    
    int   TAG_DIAGRAM_AXIS_ONSCROLL      =  108;    
    int   TAG_DIAGRAM_AXIS_ONGET_LABEL   =  109;    
    int   TAG_DIAGRAM_AXIS_MIN_SHOW      =  110;    
    int   TAG_DIAGRAM_AXIS_MAX_SHOW       = 111;   
    int   TAG_DIAGRAM_AXIS_PARENT_FONT     = 112;
    int   TAG_DIAGRAM_AXIS_TITLE_PARENT_FONT = 113;
    /**
     * This is literal 6, the same number as TAG_FONT and the other font tags.
     */
    int   TAG_DIAGRAM_AXIS_LABELSFONT = 6;
    
    //Tags for DataModel
    int TAG_DM_BEGIN_FIELD                 =    30;
    int TAG_DM_END_FIELD                   =   31;
    int TAG_DM_FIELD_NAME                  =    32;
    int TAG_DM_FIELD_ON_CHANGE             =   33;
    //for Unique field
    int TAG_DM_VALUE_INT                  =     35;
    /**
     * The value kind tags run from 35 to 42, with TAG_DM_VALUE_NULL added later at 46.
     * TAG_DM_VALUE_DATATIME keeps its declared spelling.
     */
    int TAG_DM_VALUE_DOUBLE               =    36;
    int TAG_DM_VALUE_STRING               =     37;
    int TAG_DM_VALUE_DATATIME             =       38;
    int TAG_DM_VALUE_FIELD_DS             =       39;
    int TAG_DM_VALUE_FIELD_ID             =       40;
    int TAG_DM_VALUE_RECORD               =      41;
    int TAG_DM_VALUE_CONST                =      42;  
    int TAG_DM_NOT_NULL                   =      43;
    int TAG_DM_FIELD_EXPRESSION           =      44;
    int TAG_DM_FIELD_ON_BEFORE_CHANGE     =      45;
    /**
     * TAG_DM_VALUE_NULL (46) belongs with the value kinds 35 to 42 but follows
     * TAG_DM_FIELD_ON_BEFORE_CHANGE (45) in value.
     */
    int TAG_DM_VALUE_NULL                 =      46;                            
    int TAG_DM_FIELD_MUSTINPUTMESSAGE     =     48;
    int TAG_DM_FIELD_ON_VALIDATE          =      49;
    int TAG_DM_SORT_MODIFICATOR           =    52;

    //Data file format description.
    int TAG_DBF_FIELD_NAME          =  1;
    /**
     * The per-field DBF tags run from 1 to 4 (name, type, size, decimal). They are separate from
     * the reader tags 40 to 43, of which TAG_DBF_FIELDS is 43.
     */
    int TAG_DBF_FIELD_TYPE          =  2;
    int TAG_DBF_FIELD_SIZE          =  3;
    int TAG_DBF_FIELD_DECIMAL       =  4;
    
    //Buttons
    int TAG_BUTTON_CANCEL          = 40   ;
    /**
     * The push-button tags run from 40 to 55 without gaps. Their tab order and tab stop values (45
     * and 44) match the checkbox, edit, panel and radio button tags of the same names.
     */
    int TAG_BUTTON_DEFAULT          = 41  ;
    int TAG_BUTTON_BITMAP           = 42  ;
    int TAG_BUTTON_MARGIN            =43   ;
    int TAG_BUTTON_TABSTOP           = 44  ;
    int TAG_BUTTON_TABORDER          = 45  ;
    int TAG_BUTTON_SPACING           = 46  ;
    int TAG_BUTTON_MODAL_RESULT          =  47;
    int TAG_BUTTON_AUTOSAVE          =   48;
    int TAG_BUTTON_IMAGE             =   49;
    int  TAG_BUTTON_IMAGE_SIZE          =50     ;
    int   TAG_BUTTON_IMAGE_LAYOUT      = 51       ;
    int TAG_BUTTON_EDITMODE_ONLY      =  52;
    int     TAG_BUTTON_HELP_NODE        =       53  ;
    int TAG_BUTTON_HELP_ANCHOR         = 54  ;
    int TAG_BUTTON_DESIGNSTYLE_ID     =   55;
    
    //// CHECKBOX
    
    int   TAG_CHECKBOX_CHECKED          = 40 ;
    /**
     * The checkbox tags take 40 to 42 and 44 to 53, skipping 43. Tab stop and tab order are 44 and
     * 45, matching the other controls.
     */
    int TAG_CHECKBOX_ALLOWGRAYED           =41   ;
    int TAG_CHECKBOX_STATE                 = 42  ;
    int TAG_CHECKBOX_TABSTOP               = 44  ;
    int TAG_CHECKBOX_TABORDER              = 45  ;
    
    int   TAG_CHECKBOX_DATA_SOURCE_ID          = 46 ;
    int TAG_CHECKBOX_DATA_FIELD_ID           =47   ;
    int TAG_CHECKBOX_READONLY             =  48  ;
    int TAG_CHECKBOX_ALIGNMENT            =49   ;
    int TAG_CHECKBOX_AUTOSIZE             = 50  ;
    int TAG_CHECKBOX_TEXT_ALIGNMENT       =           51;
    int TAG_CHECKBOX_MANUAL_CONTROLLING       =        52  ;
    int TAG_CHECKBOX_DESIGNSTYLE_ID     = 53    ;   
    
    ////GRID
    
    int TAG_GRID_COL_COUNT   = 41        ;
    /**
     * The grid tags take 41 to 87, 89 to 125 and 127 to 147; 40, 88 and 126 are skipped.
     * TAG_GRID_COLUMN_BEGIN (44) and TAG_GRID_COLUMN_END (45) sit next to each other, so every
     * per-column tag lies outside that pair in value.
     */
    int TAG_GRID_TABSTOP      =  42      ;
    int TAG_GRID_TABORDER     = 43       ;
    int TAG_GRID_COLUMN_BEGIN    = 44         ;
    int TAG_GRID_COLUMN_END   =    45     ;
    int TAG_GRID_COLUMN_CAPTION  =   46     ;
    int   TAG_GRID_DEF_COL_WIDTH    =  47    ;
    int TAG_GRID_DEF_ROW_HEIGHT     =48      ;
    int TAG_GRID_COLUMN_WIDTH        = 49    ;
    int  TAG_GRID_DATA_SOURCE_ID        =     50;
    int TAG_GRID_DATA_FIELD_ID         =    51 ;
    int   TAG_GRID_VISIBLE     =  52           ;
    int TAG_GRID_READONLY       =    53     ;
    int TAG_GRID_SEL_TYPE     =      54     ;
    int TAG_GRID_SEL_DATA_SOURCE_ID   =    55     ;
    int   TAG_GRID_SEL_FORM_NODE_ID    = 56       ;
    int     TAG_GRID_DATA_TYPE          =    57    ;
    int TAG_GRID_DATA_FORMAT_ID       = 58        ;
    int TAG_GRID_SEL_FORMAT_ID         = 59      ;
    int TAG_GRID_SEL_DATA_FIELD     =    60       ;
    /**
     * The title font and its parent-font flag take 61 and 62. The footer versions of the same pair
     * take 84 and 85 further down.
     */
    int TAG_GRID_TITLE_FONT          =  61         ;
    int   TAG_GRID_PARENT_TITLE_FONT   =62;      
    int   TAG_GRID_SEL_LINK_SRC_ID     =63;        
    int   TAG_GRID_SEL_LINK_DEST_ID   = 64      ;  
    int TAG_GRID_COLUMN_BUTTON_ACTION    =65     ;
    int TAG_GRID_SHOW_AS_BOOL       = 66    ;
    int TAG_GRID_COLUMN_PRESENTATION      =  67 ;
    int  TAG_GRID_COL_TREE_LAYER_SRC    =   68   ;
    int   TAG_GRID_COL_TREE_LAYER_FIELD = 69;
    int   TAG_GRID_COL_TREE_LAYER_FACTOR = 70;      
    int         TAG_GRID_COL_ON_BUTTON_CLICK =71 ;
    int TAG_GRID_MODAL_RESULT            = 72  ;
    int TAG_GRID_COL_ON_CLICK            = 73  ;
    int TAG_GRID_COL_SELECT_ONLY         =   74 ;
    int    TAG_GRID_HIDE_INDICATOR      =   75  ;
    int TAG_GRID_DATA_FORMAT_OPTION      = 76   ;
    int  TAG_GRID_LOCKED_COLUMN_COUNT    =          77;
    int  TAG_GRID_NEXT_CELL_KIND        =           78;
    int   TAG_GRID_COL_EXPRESSION      =79     ;    
    /**
     * The footer fields TAG_GRID_FOOTER_ROW to TAG_GRID_FOOTER_ON_GETFOOTERDATA are numbered
     * separately from 1 further down. The grid-level footer font, parent font, color and summary
     * function take 84 to 87 here.
     */
    int TAG_GRID_FOOTER                 = 80   ;
    int    TAG_GRID_COL_SUMMARY_FUNCTION    =        81;
    int TAG_GRID_COLUMN_TITLE_ALIGNMENT   =        82 ;
    int TAG_GRID_COLUMN_RANGING          =        83  ;
    int   TAG_GRID_FOOTER_FONT             =84;
    int   TAG_GRID_PARENT_FOOTER_FONT      =85;  
    int   TAG_GRID_FOOTER_COLOR            =86 ;     
    int   TAG_GRID_FOOTER_SUMMARY_FUNCTION =87;
    int   TAG_GRID_NO_FOCUS_SELECTED       =89           ;
    int   TAG_GRID_SHOW_HEADER             =90           ;
    int   TAG_GRID_VEER_OPTIONS            =91           ;
    int    TAG_GRID_VARKEY_FIELD           =     92      ;
    int   TAG_GRID_COLUMN_IMAGE_LIST       =   93        ;
    int        TAG_GRID_HIDE_HEADER        =    94       ;
    int     TAG_GRID_INDICATOR_TYPE        =      95     ;
    int    TAG_GRID_HIDE_CURSOR     =     96             ;
    int         TAG_GRID_COLUMN_ALIGN            = 97     ;
    int         TAG_GRID_SEL_METHOD         =     98     ;
    int   TAG_GRID_DISABLED_ACTIONS    =    99           ;
    int   TAG_GRID_COLUMN_COLOR         =     100      ;
    int         TAG_GRID_COLOR2        =          101    ;
    int    TAG_GRID_VARKEY_VALUE        =    102         ;
    int   TAG_GRID_COLUMN_ID            =     103       ;
    int   TAG_GRID_COLUMN_SAVE_EXPR_TO_FIELD =  104      ;
    int   TAG_GRID_WAIT_LOAD_MESSAGE    =     105        ;
    int TAG_GRID_SEL_ONGETPICKITEMTEXT   =    106        ;
    int TAG_GRID_COL_ONHEADERCLICK       =    107        ;
    int TAG_GRID_COLUMN_HINT           =      108       ;
    int TAG_GRID_COLUMN_EDITMASK      = 109             ;
    int TAG_GRID_ON_SELECTION_CHANGE = 110               ;
    int TAG_GRID_NEEDDRAGGING        = 111               ;
    int TAG_GRID_COLUMN_ON_SELECTED  = 112               ;
    int TAG_GRID_ON_DOUBLE_CLICK          =  113          ;
    
    /**
     * The column border tags form two sets of four in the same side order, left, right, top,
     * bottom: styles 115 to 118 and colors 119 to 122. TAG_GRID_TITLE_BORDERS (123) and
     * TAG_GRID_BORDERS (124) follow them.
     */
    int TAG_GRID_COLUMN_BORDERS     =        114          ;
    
    int TAG_GRID_COLUMN_LEFT_BORDER_STYLE    =      115;
    int TAG_GRID_COLUMN_RIGHT_BORDER_STYLE     =     116;
    int  TAG_GRID_COLUMN_TOP_BORDER_STYLE       =   117;
    int   TAG_GRID_COLUMN_BOTTOM_BORDER_STYLE    =  118;
    int   TAG_GRID_COLUMN_LEFT_BORDER_COLOR      =  119;
    int  TAG_GRID_COLUMN_RIGHT_BORDER_COLOR       = 120;
    int TAG_GRID_COLUMN_TOP_BORDER_COLOR         =  121;
    int TAG_GRID_COLUMN_BOTTOM_BORDER_COLOR      = 122;
    int   TAG_GRID_TITLE_BORDERS                   =        123;
    int       TAG_GRID_BORDERS          =             124  ;
    int TAG_GRID_SEL_ON_DROPDOWN          =     125        ;
    /**
     * The numbering skips 126 between TAG_GRID_SEL_ON_DROPDOWN (125) and TAG_GRID_COLUMN_FOOTER
     * (127). The column footer fields have their own group numbered 1 to 6 further down.
     */
    int TAG_GRID_COLUMN_FOOTER            =    127        ;
    int  TAG_GRID_COLUMN_MULTILINE          =   128       ;
    int      TAG_GRID_SEL_LOOKUP_FIELD   =          129    ;
    int TAG_GRID_COLUMN_MAX_LENGTH   =                 130  ;
    int   TAG_GRID_LOCKED_ROWS_COUNT =                 131 ;
    int    TAG_GRID_DEFAULT_COL_INDEX =         132     ;
    int    TAG_GRID_SMARTARROWS       =            133    ;
    int  TAG_GRID_COLUMN_DISABLE_WORDWRAP   =134      ;
    int   TAG_GRID_ON_SELECTED          =            135   ;
    int     TAG_GRID_COLUMN_STORE_WIDTH =             136 ;
    int    TAG_GRID_COLUMN_INVISIBLE_FIND  =137        ;
    int     TAG_GRID_COLUMN_CAPTION_W   =      138       ;
    int       TAG_GRID_HELP_NODE     =              139 ;
    int       TAG_GRID_ONE_RECORD_SELECT  =         140   ;
    int     TAG_GRID_ON_DROP_FILES       =         141    ;
    int  TAG_GRID_COLUMN_CONTROL_OBJECT        =   142     ;
    int     TAG_GRID_ROW_CONTROL_OBJECT          =      143;
    
    int     TAG_GRID_ON_CUSTOM_SORT      =  144   ;
    int TAG_GRID_COLUMN_TITLE_COLOR  =        145          ;
    /**
     * The two extra-data tags close the grid range at 146 and 147. The TAG_GRID_EXTRA_* group
     * below restarts its numbering at 2.
     */
    int TAG_GRID_COL_EXTRA_DATA =  146         ;
    int   TAG_GRID_EXTRA_DATA  =  147  ;

// grid  obsolated tags
int    TAG_GRID_AUTOCOMPLETE_TYPE_OBSOLETE  =  149 ;
/**
 * This group takes 149, 150 and 152 to 154, above the last grid tag (147), so 148 and 151 are
 * skipped. The grid extra group below has popup menu layout and items at 14 and 15, and the column
 * editor group has autocomplete type, minimization and title presentation at 11 to 13.
 */
int TAG_GRID_MINIMIZATION_OBSOLETE       = 150        ;
int     TAG_GRID_POPUP_MENU_LAYOUT_OBSOLETE  = 152   ;
int    TAG_GRID_POPUP_MENU_ITEMS_OBSOLETE  = 153    ;
int  TAG_GRID_COLUMN_TITLE_PRESENTATION_OBSOLETE = 154    ;
    
// TAG_GRID_EXTRA
int    TAG_GRID_EXTRA_STORE_COLUMN_ORDER    = 2  ;
/**
 * The grid extra tags take 2 to 12 and 14 to 32, plus TAG_GRID_EXTRA_ON_FILTER_SHOW at 113; 1 and
 * 13 are skipped. They collide in value with the grid column editor tags, which use 1 to 28.
 */
int   TAG_GRID_EXTRA_COLUMN_ORDER_VERSION        = 3 ;
int    TAG_GRID_EXTRA_NULL_VIOLATION_COLOR    =  4  ;
int  TAG_GRID_EXTRA_HIDDEN_BORDERS       =         5  ;
int   TAG_GRID_EXTRA_COLUMN_COLLAPSING   =         6  ;
int    TAG_GRID_EXTRA_HELP_ANCHOR      =           7   ;
int   TAG_GRID_EXTRA_SEARCH_MODULE       =         8  ;
int    TAG_GRID_EXTRA_SEARCH_MODULE_OUTPRM  =      9     ;
int  TAG_GRID_EXTRA_ON_CAN_SELECT       =          10    ;
int   TAG_GRID_EXTRA_BORDER_STYLE        =          11   ;
int              TAG_GRID_EXTRA_LOCKED_COLUMNS =  12             ;

                  
int              TAG_GRID_EXTRA_POPUP_MENU_LAYOUT =                14             ;
int              TAG_GRID_EXTRA_POPUP_MENU_ITEMS  = 15                          ;
int             TAG_GRID_EXTRA_CANNOT_SELECT_ROWS = 16                         ;
int         TAG_GRID_EXTRA_LAZY_SUMMARY_EVALUATION = 17                          ;
int         TAG_GRID_EXTRA_HIDE_FILTER_PARAMS_OBSOLETE = 18               ;
/**
 * Row color and text style each take a data source and a field, in that order: 19 and 20 for row
 * color, 21 and 22 for text style.
 */
int             TAG_GRID_EXTRA_ROWCOLOR_DS        = 19                         ;  
int             TAG_GRID_EXTRA_ROWCOLOR_FIELD     = 20                        ; 
int             TAG_GRID_EXTRA_TEXTSTYLE_DS       = 21                         ; 
int             TAG_GRID_EXTRA_TEXTSTYLE_FIELD    = 22;  
                  
 int             TAG_GRID_EXTRA_ON_BEFORE_PRINT    = 23;

  int             TAG_GRID_EXTRA_ON_COLVIS_CHANGE     = 24;
  /**
   * TAG_GRID_EXTRA_ON_FILTER_SHOW is 113, far above the other extra tags and equal to
   * TAG_GRID_ON_DOUBLE_CLICK. Inside extra data the next tag after 24 is
   * TAG_GRID_EXTRA_ALWAYS_SHOW_FASTFILTER at 25.
   */
  int             TAG_GRID_EXTRA_ON_FILTER_SHOW     = 113;

  int           TAG_GRID_EXTRA_ALWAYS_SHOW_FASTFILTER = 25;
  int           TAG_GRID_EXTRA_FILTER_PARAMS_KIND    = 26;

  int          TAG_GRID_EXTRA_SHOW_FILTER_BUTTON    = 27;

int           TAG_GRID_EXTRA_BORDER_VISIBILITY = 28                  ;
int         TAG_GRID_EXTRA_DESIGNSTYLE_ID     = 29  ;
/**
 * The sort column id and sort direction take 30 and 31. TAG_GRID_EXTRA_CUSTOM_SORT (32) is the
 * highest value in the 2 to 32 run.
 */
int           TAG_GRID_EXTRA_SORT_COLUMN_ID     = 30  ;
int         TAG_GRID_EXTRA_SORT_DIRECTION     = 31    ;
int         TAG_GRID_EXTRA_CUSTOM_SORT        = 32                         ;


//   TAGS for Grid editor (internal grid column  editor)
int     TAG_GRID_CED_ON_VEER_INITIALIZE     = 1           ;
/**
 * The column editor tags run from 1 to 28 without gaps.
 */
int      TAG_GRID_CED_OPTIONAL            =   2          ;
int    TAG_GRID_CED_TITLE_VALIGNMENT      =       3 ;

int   TAG_GRID_CED_VALIGNMENT               =      4   ;
int     TAG_GRID_CED_DROP_PROVIDER     =        5       ; 

int  TAG_GRID_CED_IS_FIXED                 =        6          ;

int     TAG_GRID_CED_SEARCH_MODULE_PRM      =  7       ;  

int     TAG_GRID_CED_ON_NEXT       =          8              ;
int     TAG_GRID_CED_IMAGE_SIZE      = 9                               ;


int     TAG_GRID_CED_ON_HINT               =   10       ;
int   TAG_GRID_CED_AUTOCOMPLETE_TYPE           =    11 ;
int     TAG_GRID_CED_MINIMIZATION           =     12       ;

int         TAG_GRID_CED_TITLE_PRESENTATION         = 13         ;
   

/**
 * Background and text color each take a data source and a field: 14 and 15 for background, 16 and
 * 17 for text color.
 */
int   TAG_GRID_CED_COLOR_DATASOURCE              =   14;
int  TAG_GRID_CED_COLOR_FIELD   =                        15   ;

int TAG_GRID_CED_TEXTCOLOR_DATASOURCE   =       16         ;
int  TAG_GRID_CED_TEXTCOLOR_FIELD  =             17       ;    

int      TAG_GRID_CED_BUTTONIGNOREEDITMODE       =       18 ;
int TAG_GRID_CED_FILTER_ASSOC_FORM  =                   19             ;
int      TAG_GRID_CED_FAST_FILTER_EDIT      =            20 ;
int     TAG_GRID_CED_SPELL_COMPONENT_ID    =              21      ;
int TAG_GRID_CED_NOT_NULL         =                22                ;
int TAG_GRID_CED_NOT_CHANGE_WIDTH         = 23              ;
int   TAG_GRID_CED_BUTTONALWAYSVISIBLE    =    24           ; 
int        TAG_GRID_CED_DESIGNSTYLE_ID   =       25        ;
int   TAG_GRID_CED_ON_CHANGE            =         26     ;  
int   TAG_GRID_CED_GANTT_CHART         =          27         ;
int TAG_GRID_CED_ONAUTOCOMPLETESTARTS    =       28       ;
    
     // TAGS for grid column footer
    int TAG_GRID_COLUMN_FOOTER_CELL                =           1;   
    /**
     * The column footer tags run from 1 to 6. Font, parent font, color and summary function (2 to
     * 5) come in the same order as the grid-level footer tags 84 to 87.
     */
    int TAG_GRID_COLUMN_FOOTER_FONT                =           2;
    int TAG_GRID_COLUMN_PARENT_FOOTER_FONT         =           3;
    int TAG_GRID_COLUMN_FOOTER_COLOR               =           4;
    int TAG_GRID_COLUMN_FOOTER_SUMMARY_FUNCTION    =           5;
    int TAG_GRID_COLUMN_FOOTER_ON_GETDATA          =           6;
    
    // TAGS for grid footer
    int TAG_GRID_FOOTER_ROW                =                   1;
    /**
     * The grid footer tags run from 1 to 7 and share their numbers with the column footer tags
     * just above with other meanings. For example, 2 is TAG_GRID_FOOTER_CAPTION here but
     * TAG_GRID_COLUMN_FOOTER_FONT there.
     */
    int TAG_GRID_FOOTER_CAPTION            =                   2;
    int TAG_GRID_FOOTER_CAPTION_ALIGN      =                   3;
    int TAG_GRID_FOOTER_ROW_INVISIBLE      =                   4;
    int TAG_GRID_FOOTER_CAPTION_W          =                   5;
    int TAG_GRID_FOOTER_SELECTION_CALC     =                   6;
    int TAG_GRID_FOOTER_ON_GETFOOTERDATA   =                   7;
    
     //Tags for VEER
    int TAG_VEER_KEY                 =      1  ;     
    /**
     * The veer tags run from 1 to 12. The tree column veer group further down also uses 1 to 12 in
     * a different order: the key value is 6 here but TAG_FCTREE_VEER_KEY_VALUE is 1.
     */
    int   TAG_VEER_COLUMN_NAME_FIELD      =   2  ;   
    int TAG_VEER_DATAKEY_FIELD  =              3        ;   
    int  TAG_VEER_ON_GET_FIELD     =           4         ; 
    int TAG_VEER_VARKEY_FIELD         =        5           ;
    int TAG_VEER_KEY_VALUE            =          6            ;
    int   TAG_VEER_CAPTION_FORMAT_ID    =      7      ;
    int TAG_VEER_CAPTION_FORMAT_OPTIONS   =     8       ;
    int     TAG_VEER_BORDER_STYLE         =       9           ;
    int   TAG_VEER_BORDER_COLOR          =        10        ;
    int  TAG_VEER_ALWAYSGETDATA         =         11      ;
    int TAG_VEER_COLUMN_HINT_FIELD         =      12;
    
    /**
     * The image tags take 40, 41 and 43 to 52, skipping 42. Data source and data field take 47 and
     * 48, with read-only at 49.
     */
    int TAG_IMAGE_AUTOSIZE          = 40         ;
    int  TAG_IMAGE_TRANSPARENT      =   41    ;  
    int TAG_IMAGE_CENTER           =   43        ;
    int TAG_IMAGE_STRETCH          =    44       ;
    int   TAG_IMAGE_IMAGE_ID         =  45         ;
    int   TAG_IMAGE_ON_PAINT         =  46         ;
    int TAG_IMAGE_DATA_SOURCE_ID    =      47     ;
    int   TAG_IMAGE_DATA_FIELD_ID    =  48         ;
    int   TAG_IMAGE_READONLY       =    49          ;
    int   TAG_IMAGE_PROPORTIONAL   =   50           ;
    int    TAG_IMAGE_CAPTION_FIELD_ID     =    51  ;
    int         TAG_IMAGE_FILE_EXT_FIELD_ID =  52 ;
    
    //EDIT
    int   TAG_EDIT_AUTOSIZE_OBSOLATE    =   41     ;
    /**
     * The edit tags take 41 to 58 and 61 to 103; 40, 59 and 60 are skipped.
     * TAG_EDIT_AUTOSIZE_OBSOLATE (41) and TAG_EDIT_AUTOSIZE (92) are two separate numbers. Border
     * style and the tab and bevel tags (43 to 49) match the editor subtags of the same names.
     */
    int  TAG_EDIT_READONLY              =    42    ;
    int   TAG_EDIT_BORDERSTYLE        =     43      ;
    int    TAG_EDIT_TABSTOP             =  44       ;
    int   TAG_EDIT_TABORDER            =    45     ;
    int    TAG_EDIT_BEVELINNER           =   46      ;
    int   TAG_EDIT_BEVELOUTER              = 47 ;
    int     TAG_EDIT_BEVELWIDTH            = 48;
    int     TAG_EDIT_BEVELKIND            =  49  ;
    int   TAG_EDIT_AUTOSELECT              =  50;
    int   TAG_EDIT_EDITMASK                =  51;
    int   TAG_EDIT_MAXLENGTH               =  52;
    int     TAG_EDIT_CHARCASE               =  53 ;
    int     TAG_EDIT_DATA_SOURCE_ID         =  54 ;
    int   TAG_EDIT_DATA_FIELD_ID            =     55;
    int   TAG_EDIT_DATA_FORMAT_ID           =     56;
    int   TAG_EDIT_DATA_TYPE                =     57;
    int  TAG_EDIT_SHOW_BUTTON              =  58  ;
    /**
     * The lookup tags take 61 and 63 to 67. TAG_EDIT_SEL_FORM_NODE_ID_OBSOLATE (62) and
     * TAG_EDIT_SEL_FORM (67) are separate values.
     */
    int     TAG_EDIT_SEL_DATA_SOURCE_ID     =  61   ;
    int     TAG_EDIT_SEL_FORM_NODE_ID_OBSOLATE   =   62 ;
    int   TAG_EDIT_SEL_FORMAT_ID           =     63      ;
    int   TAG_EDIT_SEL_DATA_FIELD          =     64 ;
    int     TAG_EDIT_SEL_LINK_SRC_ID     =   65  ;
    int   TAG_EDIT_SEL_LINK_DEST_ID       =   66   ;
    int TAG_EDIT_SEL_FORM                  =    67   ;
    int TAG_EDIT_BUTTON_ACTION            =  68 ;
    int   TAG_EDIT_DATE_FUNCTION        =      69    ;
    int   TAG_EDIT_SELECT_ONLY          =     70     ;
    int  TAG_EDIT_FORMAT_OPTION         =      71    ;
    int TAG_EDIT_EXPRESSION             =     72      ;
    int  TAG_EDIT_ON_BUTTON_CLICK        =   73   ;
    int  TAG_EDIT_TEXT_ALIGN         =        74      ;
    int TAG_EDIT_WORDWRAP            =        75      ;
    int TAG_EDIT_DESIGNSTYLE_ID       =      76;
    /**
     * The blank text tags take 77, 82 and 83, for the plain, A and W forms, as named.
     */
    int TAG_EDIT_BLANK_TEXT            =    77     ;  
    int    TAG_EDIT_SEL_ON_DROPDOWN    =        78 ;
    int    TAG_EDIT_SEL_ONGETPICKITEMTEXT     = 79 ;
    int TAG_EDIT_HELP_NODE          =       80       ;
    int TAG_EDIT_TEXT_TYPE           =      81      ;
    int  TAG_EDIT_ABLANK_TEXT       =       82     ;
    int TAG_EDIT_WBLANK_TEXT        =       83     ;
    int TAG_EDIT_ON_GET_DATA        =       84     ;
    int TAG_EDIT_SCROLL_BARS        =       85     ;
    int TAG_EDIT_AUTOCOMPLETE_TYPE  =       86      ;
    int TAG_EDIT_IMAGE     =                87         ;
    int     TAG_EDIT_IMAGE_SIZE   =             88    ;
    int   TAG_EDIT_HELP_ANCHOR               =  89  ;
    int     TAG_EDIT_SHOW_HINT_TEXT         =   90     ;
    int    TAG_EDIT_VARIANT_KEY          =           91;
    /**
     * TAG_EDIT_AUTOSIZE takes 92, apart from TAG_EDIT_AUTOSIZE_OBSOLATE at 41, so code reading
     * autosize must use the name it means.
     */
    int   TAG_EDIT_AUTOSIZE                =   92       ;
    int   TAG_EDIT_ON_HELP            =       93       ;
    int   TAG_EDIT_IS_PASS            =       94       ;
    int TAG_EDIT_ON_NEXT              =       95      ;
    int   TAG_EDIT_BLOB_CODEPAGE      =       96      ;  
    int   TAG_EDIT_NOT_NULL           =       97       ;
    int   TAG_EDIT_SPELL_COMPONENT_ID =       98   ;
    int   TAG_EDIT_SEL_LOOKUP_FIELD   =99           ;
    int   TAG_EDIT_ON_TEXT_CHANGED     =        100            ;
    int   TAG_EDIT_ON_CHANGE          =       101    ;
    int   TAG_EDIT_PARAM_INPUT        =       102   ;
    /**
     * TAG_EDIT_PRMINP_BTN_IGNORE is 1, outside the edit range, even though it is declared between
     * TAG_EDIT_PARAM_INPUT (102) and TAG_EDIT_INT_SPIN (103).
     */
    int    TAG_EDIT_PRMINP_BTN_IGNORE  =      1          ;
    int   TAG_EDIT_INT_SPIN          =    103     ;
    //tags for TAG_EDIT_VARIANT_KEY
    int   TAG_EDIT_VARKEY_DATASOURCE =     1      ;
    /**
     * The variant key tags run from 1 to 3 (data source, field, value). The grid uses larger
     * numbers for similar names: TAG_GRID_VARKEY_FIELD is 92 and TAG_GRID_VARKEY_VALUE is 102.
     */
    int   TAG_EDIT_VARKEY_FIELD    =  2         ;
    int TAG_EDIT_VARKEY_VALUE      = 3           ;
    
    //LABEL
    int TAG_LABEL_AUTOSIZE       = 40        ;   
    /**
     * The label control tags run from 40 to 64 without gaps. TAG_LABEL_FORMAT and TAG_LABEL_TYPE
     * share the prefix but take 72 and 73 in the marks group.
     */
    int  TAG_LABEL_LAYOUT       =  41         ;
    int   TAG_LABEL_TRANSPARENT  =   42        ;
    int  TAG_LABEL_WORDWRAP      =   43        ;
    int TAG_LABEL_ALIGNMENT     =   44         ;
    int  TAG_LABEL_OPAQUE        =  45         ;  
    int TAG_LABEL_AUTOSAVE       =   46        ;
    int TAG_LABEL_DATA_SOURCE_ID =   47        ;
    int TAG_LABEL_DATA_FIELD_ID  =   48        ;
    int   TAG_LABEL_CAPTION_STYLE =  49       ;
    int TAG_LABEL_FORMAT_ID       =  50       ;
    int  TAG_LABEL_FORMAT_OPTION =   51       ;
    int    TAG_LABEL_DATA_TYPE    =  52       ;
    int    TAG_LABEL_EXPRESSION   =  53       ;
    int   TAG_LABEL_BORDER_COLOR    =54       ;
    /**
     * The locator id, key and function take 55 to 57. TAG_LABEL_SELECTOR_ID follows at 58.
     */
    int    TAG_LABEL_LOCATOR_ID     =55     ;
    int TAG_LABEL_LOCATOR_KEY      =  56     ;
    int     TAG_LABEL_LOCATOR_FUNCTION=    57;
    int   TAG_LABEL_SELECTOR_ID    =  58     ;
    int     TAG_LABEL_DESIGNSTYLE_ID  = 59   ;
    int   TAG_LABEL_ON_TEXT_CHANGED   =    60 ;
    int       TAG_LABEL_IMAGE_ID       =61  ;
    int    TAG_LABEL_IMAGE_SIZE        = 62;
    int     TAG_LABEL_HTML_FORMATTED     = 63;
    int      TAG_LABEL_ON_GET_DATA        =64;
    
    //Navigator
    int TAG_NAVIGATOR_FIRST         = 40    ;
    /**
     * The navigator tags take 40 to 45 and 48 to 70, skipping 46 and 47. The tree levels tag (62)
     * is followed by TREE_0 to TREE_2 at 63 to 65, and the three index options take 68 to 70.
     */
    int TAG_NAVIGATOR_PRIOR   =   41        ;
    int   TAG_NAVIGATOR_NEXT  =    42       ;
    int  TAG_NAVIGATOR_LAST  =     43      ;
    int  TAG_NAVIGATOR_INSERT	   =  44   ;
    int TAG_NAVIGATOR_DELETE	   =45   ;
    int  TAG_NAVIGATOR_REFRESH    =    48  ;
    int TAG_NAVIGATOR_LARGEBTN      =49      ;
    int  TAG_NAVIGATOR_DATA_SOURCE_ID =50   ;
    int  TAG_NAVIGATOR_FIND          =51     ;
    int  TAG_NAVIGATOR_FILTER        =  52   ;
    int  TAG_NAVIGATOR_CONTR_COMP    =  53   ;
    int TAG_NAVIGATOR_EXT_BUTTONS     =54     ;
    int   TAG_NAVIGATOR_SELECT_ALL     = 55     ;
    int  TAG_NAVIGATOR_SHOW_CAPTIONS   =    56    ;
    int  TAG_NAVIGATOR_DESELECT_ALL    =  57   ;
    int TAG_NAVIGATOR_FIXEDSIZE     =  58   ;
    int TAG_NAVIGATOR_VERTICAL     =   59   ;
    int TAG_NAVIGATOR_COLUMN_VISIBLE =60   ;
    int TAG_NAVIGATOR_PRINT          =61   ;
int  TAG_NAVIGATOR_TREE_LEVELS    =62  ;
int   TAG_NAVIGATOR_TREE_0        =63 ;
int TAG_NAVIGATOR_TREE_1          =64  ;
int  TAG_NAVIGATOR_TREE_2         =65 ;
int  TAG_NAVIGATOR_DESIGNSTYLE_ID =66  ;
int  TAG_NAVIGATOR_IMAGE_SIZES   =67  ;
int    TAG_NAVIGATOR_INDEX_HIDEALL    =68  ;
int   TAG_NAVIGATOR_INDEX_SHOWFIRST  = 69;  
int TAG_NAVIGATOR_INDEX_SHOWALL       = 70;  
    
    // Panel
    int TAG_PANEL_AUTOSIZE   =   41        ;
    /**
     * The panel tags run from 41 to 52 without gaps. 41 to 49 equal the editor subtags
     * TAG_AUTOSIZE through TAG_BEVELKIND one for one, both in value and in the name after the
     * prefix.
     */
    int    TAG_PANEL_BORDERWIDTH  =  42    ;       
    int    TAG_PANEL_BORDERSTYLE   =    43  ;
    int     TAG_PANEL_TABSTOP   = 44        ;
    int    TAG_PANEL_TABORDER    = 45      ;
    int    TAG_PANEL_BEVELINNER   =    46   ;
    int   TAG_PANEL_BEVELOUTER  =   47      ;
    int  TAG_PANEL_BEVELWIDTH  =    48       ;
    int  TAG_PANEL_BEVELKIND   =    49      ; 
    int TAG_PANEL_BORDERS      =   50         ;
    int TAG_PANEL_LAYOUT       =   51         ;
    int    TAG_PANEL_DESIGNSTYLE_ID     = 52;
    // Radio button: radio button is radio group;
    int    TAG_RADIOBUTTON_CHECKED    =  40   ;
    /**
     * The radio button tags run from 40 to 47 without gaps, with tab stop and tab order at 44 and
     * 45.
     */
    int     TAG_RADIOBUTTON_WORD_WRAP         =41          ;
    int     TAG_RADIOBUTTON_ALIGNMENT       =  42         ; 
    int     TAG_RADIOBUTTON_TEXT_ALIGNMENT   =               43;
    int TAG_RADIOBUTTON_TABSTOP          =44           ;
    int   TAG_RADIOBUTTON_TABORDER         = 45;
    int TAG_RADIOBUTTON_AUTOSIZE          =46            ;
    int     TAG_RADIOBUTTON_DESIGNSTYLE_ID = 47       ;
    
    //PAGECONTROL
    int    TAG_PAGECONTROL_HOTTRACK     = 40            ;
    /**
     * The page control tags run from 40 to 66 without gaps. The unprefixed pageControl subtags
     * further down reuse 40 to 43, 46, 47 and 49 to 51 with the same names after the prefix.
     */
    int    TAG_PAGECONTROL_STYLE        =    41         ;
    int      TAG_PAGECONTROL_MULTILINE     =     42     ;
    int     TAG_PAGECONTROL_RAGGEDRIGHT    =      43    ;
    int    TAG_PAGECONTROL_TABSTOP       =         44 ;
    int    TAG_PAGECONTROL_TABORDER        =        45  ;
    int    TAG_PAGECONTROL_TABPOSITION      =       46  ;
    int    TAG_PAGECONTROL_SCROLLOPPOSITE  =       47   ;
    int    TAG_PAGECONTROL_BORDERWIDTH    =      48     ;
    int      TAG_PAGECONTROL_TABVISIBLE    =       49  ;
    int     TAG_PAGECONTROL_TABINDEX        =      50    ;
    int      TAG_PAGECONTROL_ON_CHANGE      =      51   ;
    int   TAG_PAGECONTROL_ACTION    =       52          ;
    int   TAG_PAGECONTROL_ON_CHANGING    =    53        ;
    int    TAG_PAGECONTROL_IMAGE_ID      =      54       ;
    /**
     * The sheet caption tags take 55 to 60 and follow the expression, data source, field, format,
     * format option and data type order that the tab control uses at 59 to 61 for its caption.
     */
    int   TAG_PAGECONTROL_SHEET_EXPRESSION  =        55;
    int    TAG_PAGECONTROL_SHEET_DATA_SOURCE_ID =    56;
    int   TAG_PAGECONTROL_SHEET_DATA_FIELD_ID  =     57;
    int   TAG_PAGECONTROL_SHEET_FORMAT_ID   =       58 ;   
    int   TAG_PAGECONTROL_SHEET_FORMAT_OPTION  =    59 ;
    int     TAG_PAGECONTROL_SHEET_DATA_TYPE         = 60; 
    int     TAG_PAGECONTROL_ENABLE_SHEET_DRAG_DROP  =61;
    int   TAG_PAGECONTROL_SAVE_TABS_POS       =     62 ;
    int     TAG_PAGECONTROL_BORDER_VISIBILITY     = 63;
    int      TAG_PAGECONTROL_SHEET_LAYOUT          = 64;
    int   TAG_PAGECONTROL_DESIGNSTYLE_ID           = 65;
    int     TAG_PAGECONTROL_ON_HINT                 = 66; 


    /**
     * TAG_EXPR_KIND is 1, a separate one-member group.
     */
    int       TAG_EXPR_KIND  =   1    ;
    
    //Tags for calulated field in DM;
    
    int    TAG_ELEMENT_TYPE =    1         ;
    /**
     * The calculated field tags restart at 1 twice. The condition block tags use 1 to 6, starting
     * with TAG_ELEMENT_TYPE. The element tags from TAG_ELEMENT_ID use 1 to 7, 9 to 22 and 24 to
     * 33, skipping 8 and 23. TAG_ELEMENT_TYPE and TAG_ELEMENT_ID are both 1.
     */
    int      TAG_ELEMENT_CONDITION_BLOCK   =   2        ;
    int    TAG_ELEMENT_CONDITION_BLOCK_OP =     3       ;
    int    TAG_ELEMENT_CONDITION_BLOCK_END  =    4      ;
    int  TAG_ELEMENT_CONDITION_BLOCK_SIGNATURE  =   5  ;
    int      TAG_ELEMENT_CONDITION_BLOCK_RANGE =   6    ;  
    int      TAG_ELEMENT_ID                     =   1    ;
    int     TAG_ELEMENT_NAME                    = 2     ;
    int     TAG_ELEMENT_TAG                     = 3     ;
    int     TAG_ELEMENT_OPERATION_KIND           =  4   ;
    int     TAG_ELEMENT_SYMBOL_KIND              =  5   ;
    int   TAG_ELEMENT_FUNCTION_ID                =  6   ;
    /**
     * The constant value tags are spread across the range: text 7, number 17, date-time 18, bool
     * 19, is-null flag 20, data type 21, color 28 and font style 29.
     */
    int       TAG_ELEMENT_CONSTANT_TEXT_VAL      =   7  ;
    /**
     * The argument tags take 9 to 14 and 32: assign type, global constant id, parameter id, data
     * source id, field id, field id path, and sub id.
     */
    int      TAG_ELEMENT_ARGUMENT_ASSIGN_TYPE   =   9   ;
    int     TAG_ELEMENT_ARGUMENT_GLOBAL_CONST_ID =  10  ;
    int  TAG_ELEMENT_ARGUMENT_PARAM_ID            = 11 ; 
    int      TAG_ELEMENT_ARGUMENT_DATASOURCE_ID   =  12  ;
    int         TAG_ELEMENT_ARGUMENT_FIELD_ID    =  13   ;  
    int  TAG_ELEMENT_ARGUMENT_FIELD_ID_PATH       = 14  ;
    int           TAG_ELEMENT_CAPTION              = 15 ;
    int            TAG_ELEMENT_COLLAPSED           = 16  ;
    int     TAG_ELEMENT_CONSTANT_NUMBER_VAL        = 17   ;
    int       TAG_ELEMENT_CONSTANT_DATETIME_VAL    =  18  ;
    int        TAG_ELEMENT_CONSTANT_BOOL_VAL       =  19 ;
    int TAG_ELEMENT_CONSTANT_IS_NULL               =  20;
    int TAG_ELEMENT_CONSTANT_DATATYPE              =   21;
    int     TAG_ELEMENT_SAME_AS_PREV                =  22 ; 
    int    TAG_ELEMENT_DECORATION_ITEM_TEXT         = 24  ;
    int     TAG_ELEMENT_INSERT_VALUE                =  25 ;
    int      TAG_ELEMENT_OPERATION_RANGE             = 26 ;
    int   TAG_ELEMENT_OPERATION_RANGE_ANY           = 27  ;
    int TAG_ELEMENT_CONSTANT_COLOR_VAL              = 28 ;
    int             TAG_ELEMENT_CONSTANT_FONT_STYLE = 29    ;
    int TAG_ELEMENT_DS_PROP_DATASOURCE_ID           = 30  ;
    int       TAG_ELEMENT_DS_PROP_PROP_ID           =  31  ;
    int       TAG_ELEMENT_ARGUMENT_SUB_ID           =  32  ;
    int        TAG_ELEMENT_FUNCTION_ARGS          = 33;
    
    //Tags for Format;
    int TAG_DF_SHOW_CENTS           =        50 ;
    /**
     * The format tags take 50 to 67 and 91 to 100. TAG_TBL_FIELD_INTERVAL_STORE_FORMAT sits
     * between the two runs at 73.
     */
    int     TAG_DF_THOUSAND_SEPARATOR    =   51    ;
    int    TAG_DF_GENITIV  =               52 ;
    int    TAG_DF_SHOW_INTGS =  			53        ;
    int   TAG_DF_SHOW_UNITS    =     		54        ;
    int   TAG_DF_SHOW_NUMBER    =    		55        ;
    int    TAG_DF_SCALE_NUMBER   =  		56        ;
    int     TAG_DF_NUMBER_TYPE      = 		57         ;
    int   TAG_DF_SHOW_WHOLE         =    		  58;      
    int     TAG_DF_ACCOUNT_TYPE         =    	59     ;
    int      TAG_DF_CURRENCY_UNIT       =     60     ; 
    int   TAG_DF_TEMPLATE              =     61    ; 
    int    TAG_DF_MIN_VALUE       =        62;
    int     TAG_DF_MAX_VALUE       =       63;
    int    TAG_DF_NOT_ZERO         =  64  ;
    int   TAG_DF_PREPOSITIONAL      =65   ;
    int     TAG_DF_POSTFIX_NO_YEAR  = 66 ;
    int       TAG_DF_MONTH_NO_TWO_SIGNS  =      67;
    
    int     TAG_TBL_FIELD_INTERVAL_STORE_FORMAT = 73            ;
    
    int   TAG_DF_DECIMAL_POINT          =91         ;
    int  TAG_DF_INVALID_CHARS     = 92           ;
    int  TAG_DF_VALID_CHARS  = 93           ;
    int   TAG_DF_FORMAT_OPTIONS    =94          ;
    int   TAG_DF_SCALE_CONST_ID   =95         ;
    int  TAG_DF_WITH_SEPARATOR  =  96       ;
    int  TAG_DF_KEEP_TAIL_ZERO =    97         ;
    /**
     * TAG_DF_FALSE and TAG_DF_TRUE are 98 and 99, false before true. TAG_DF_SCALE at 100 differs
     * from TAG_DF_SCALE_NUMBER (56) and TAG_DF_SCALE_CONST_ID (95).
     */
    int  TAG_DF_FALSE    =98      ;
    int   TAG_DF_TRUE     =  99   ;
    int   TAG_DF_SCALE  =    100           ;
    
    /**
     * The tab control tags run from 41 to 66 without gaps. Unlike the other controls, tab order
     * and tab stop take 49 and 50 here.
     */
    int    TAG_TAB_TABORIENTATION    =  41   ;
    int      TAG_TAB_SEQUENCE  =      42      ;
    int      TAG_TAB_OPTIONS  =        43    ;
    int    TAG_TAB_TEXTORIENTATION   = 44     ;
    int    TAG_TAB_DATASOURCE_ID   =     45   ;
    int   TAG_TAB_CAPTIONDATASOURCE   =     46;
    int  TAG_TAB_CAPTIONFIELD    =         47 ;
    int  TAG_TAB_SELECT_STYLE      =       48;
    int   TAG_TAB_TABORDER     =           49 ;
    int    TAG_TAB_TABSTOP  =             50  ;
    int     TAG_TAB_H_TEXTALIGN  =        51   ;
    int   TAG_TAB_V_TEXTALIGN   =         52   ;
    int      TAG_TAB_MULTILINE   = 53      ;
    int  TAG_TAB_ONGETDATA   = 54    ;
    int TAG_TAB_ONTABCLICK   =  55   ;
    int  TAG_TAB_ONTABCHANGE   = 56  ;
    int  TAG_TAB_ONTABCHANGING   = 57;
    int      TAG_TAB_HIDE_TABS             =58                   ;
    int    TAG_TAB_CAPTION_EXPRESSION    =        59           ;
    int     TAG_TAB_CAPTION_FORMAT_ID     =         60           ;
    int    TAG_TAB_CAPTION_FORMAT_OPTIONS =         61           ;
    int   TAG_TAB_BORDER_VISIBILITY     =       62             ;
    int     TAG_TAB_DESIGNSTYLE_ID =    63         ;
    int     TAG_TAB_SLIDES    =    64      ;   
    int    TAG_TAB_ONHINT    =      65 ;
    int TAG_TAB_FIX_LINES   =     66 ;
    
    // Popup menu
    int    TAG_POPUP_MENU_ITEMS =   40      ;
    /**
     * The popup menu tags run from 40 to 49. Other groups declare popup menu layout and items as
     * adjacent pairs: grid extra 14 and 15, tree control 60 and 61, following tree 105 and 106.
     */
    int    TAG_POPUP_MENU_UNCHANGE = 41     ;
    int   TAG_POPUP_MENU_ON_POPUP   =   42  ;
    int   TAG_POPUP_MENU_INVISIBLE  =  43   ;
    int   TAG_POPUP_MENU_DISABLED  =  44    ;
    int    TAG_POPUP_MENU_SUBMENU_ITEMS  =  45     ;
    int     TAG_POPUP_MENU_CHECKED_SUBMENU_ITEMS =       46        ;
    int   TAG_POPUP_MENU_SELECT_FIRST_ITEM  =  47    ;
    int        TAG_POPUP_MENU_NUMERATE_ITEMS       =       48    ;
    int      TAG_POPUP_MENU_LARGE_ITEMS   =49       ;
    
    //Spell check
    int    TAG_SPELLCHECK_LETTER_HIGHLIGHT  = 40       ;
    /**
     * The spell check tags run from 40 to 43.
     */
    int    TAG_SPELLCHECK_DONT_HIGHLIGHT_DIGIT  =   41 ;  
    int     TAG_SPELLCHECK_WORD_SCOPE     =        42   ;
    int      TAG_SPELLCHECK_SPELLING   = 43        ;
    
    //Metta form launcher
    int    TAG_FORMLAUNCHER_FORM_ID_OBSOLATE=     40   ;
    /**
     * The form launcher, row selector and TAG_ISOLATED_DATAMODEL tags share one numbering from 40
     * to 75 with no value repeated. The row selector takes 50 to 56, 62 and 70, and the isolated
     * data model takes 57.
     */
    int    TAG_FORMLAUNCHER_LINK_TYPE       = 41     ;
    int  TAG_FORMLAUNCHER_STANDALONE     =   42    ;
    int    TAG_FORMLAUNCHER_SOURCE_ID     =     43  ;
    int       TAG_FORMLAUNCHER_DESTINATION_ID =  44    ;
    int      TAG_FORMLAUNCHER_ACTION       =     45  ;
    int    TAG_FORMLAUNCHER_NEW_DB_WINDOW  =    46   ;
    int      TAG_FORMLAUNCHER_DM_BINDINGS  =    47    ;
    int   TAG_FORMLAUNCHER_NEW_DB_CONTROL   =      48 ;
    int    TAG_FORMLAUNCHER_FORM           =      49  ;
    
    /**
     * The row selector's own block is 50 to 56. TAG_FORMROWSELECTOR_ON_VALIDATE (62) and
     * TAG_FORMROWSELECTOR_FORCE_ASSIGN (70) are declared among the launcher tags by value.
     */
    int     TAG_FORMROWSELECTOR_FIELDS_MAP        = 50        ;
    int TAG_FORMROWSELECTOR_AUTO_INSERT         =      51      ;
    int TAG_FORMROWSELECTOR_INIT_CURRENT        =     52       ;
    int  TAG_FORMROWSELECTOR_DATASOURCE_ID      =          53  ;
    int TAG_FORMROWSELECTOR_FIELD_ID           =     54       ;
    int     TAG_FORMROWSELECTOR_SMART_MAP         =    55        ;
    int TAG_FORMROWSELECTOR_SOURCE_MAP          =  56          ;
    int    TAG_ISOLATED_DATAMODEL               = 57           ;
    int TAG_FORMLAUNCHER_NOT_STORE_PARAMS       =   58         ;
    int      TAG_FORMLAUNCHER_FRAME             = 59           ;
    int  TAG_FORMLAUNCHER_ONCE_NEW_WINDOW       =    60        ;
    int TAG_FORMLAUNCHER_SIMILAR_WINDOW         =    61        ;
    int TAG_FORMROWSELECTOR_ON_VALIDATE         = 62           ;
    int    TAG_FORMLAUNCHER_VIEW_TYPE             =  63       ;
    int    TAG_FORMLAUNCHER_FORMDOCKING           = 64        ;
    int     TAG_FORMLAUNCHER_DOCKPOSITION         =  65        ;
    int   TAG_FORMLAUNCHER_OVERRIDED_PROPS        = 66      ;
    int TAG_FORMLAUNCHER_DONT_ASK_PARAMS        =     67       ;
    int      TAG_FORMLAUNCHER_ON_SHOW              =68          ;
    int    TAG_FORMLAUNCHER_ON_HIDE                = 69       ;
    int TAG_FORMROWSELECTOR_FORCE_ASSIGN        = 70           ;
    int  TAG_FORMLAUNCHER_FORM_CAPTION          = 71          ;
    int    TAG_FORMLAUNCHER_ON_BEFORE_EXEC       =  72         ;
    int      TAG_FORMLAUNCHER_ON_AFTER_EXEC      =73          ;
    int      TAG_FORMLAUNCHER_SEPARATED_CONFIG    =  74       ;
    
    /**
     * TAG_FORMLAUNCHER_ON_INITIALIZE (75) is the highest launcher value. Counting the row selector
     * tags, every number from 40 to 75 is taken in this group.
     */
    int      TAG_FORMLAUNCHER_ON_INITIALIZE     =75    ;
    
    //Tags for metta "LinkedDataSource"
    int   TAG_TARGET_UID  =           1                  ;
    /**
     * The linked data source tags run from 1 to 3.
     */
    int   TAG_TARGET_FIELD_ID  =      2                  ;
    int    TAG_SOURCE_FIELD_NAME     = 3                 ;
    
    //Tags for objects.
    int    TAG_EXTERNL_FILES_NODE   =                   40;
    /**
     * The external files tags run from 40 to 53 without gaps, with the signature data source and
     * field last at 52 and 53.
     */
    int  TAG_EXTERNL_FILES_ACTION   =                     41;
    int    TAG_EXTERNL_DATASOURCE_ID   =                   42;
    int       TAG_EXTERNL_DATAFIELD  =                        43;
    int  TAG_EXTERNL_CAPTIONFIELD   =                        44;
    int   TAG_EXTERNL_DESCRIPTION    =                          45;
    int  TAG_EXTERNL_MULTISELECT   =                        46;
    int   TAG_EXTERNL_FILES_NODE_REF =                      47;
    int    TAG_EXTERNL_FILEEXT_ID   =                      48;
    int      TAG_EXTERNL_DLG_FILTER  =                      49;
    int TAG_EXTERNL_LOCK_READ_ONLY    =                  50;
    int   TAG_EXTERNL_PACKAGE_SAVING  =                      51;
    int         TAG_EXTERNL_SIGN_DATASOURCE_ID =           52;
    int         TAG_EXTERNL_SIGN_DATAFIELD      =          53;
    
    //Tags for reception launchers
    int    TAG_RL_DESCRIPTION    =                 1;
    /**
     * The reception launcher tags run from 1 to 7.
     */
    int   TAG_RL_REPL_ID         =            2;
    int    TAG_RL_CHANEL_ID      =                 3;
    int    TAG_RL_FILE_NAME        =            4;
    int   TAG_RL_CLOSE_MODE         =           5;
    int  TAG_RL_PEX_IMPORT_TYPE    =            6;
    int     TAG_RL_MAX_RANGE  =                 7;
    
    //Stored procedure
    int   TAG_SPPS_PARAM   =              1;
    /**
     * The stored procedure parameter tags take 1 to 4 and 6, skipping 5.
     */
    int    TAG_SPPS_NAME    =             2;
    int TAG_SPPS_PARAM_NAME =             3;
    int TAG_SPPS_DATA_TYPE =              4;
                    
    int     TAG_SPPS_PARAM_TYPE      =6;
    
    
    
    //Stored procedure
    int   TAG_SP_NAME    =40;
    /**
     * The stored procedure tags run from 40 to 50. TAG_SP_DATABASE_OBSOLETE (41) and
     * TAG_SP_DATABASE (49) are separate numbers.
     */
    int    TAG_SP_DATABASE_OBSOLETE   =41;
    int   TAG_SP_DESCRIPTION  =42;
    int  TAG_SP_TYPE    =    43;
    int  TAG_SP_SEARCH    =    44;
    int     TAG_SP_SEARCH_PARAMS  =    45;
    int   TAG_SP_RESULT_DATA_TYPE =46;
    int  TAG_SP_RESULT_KIND    = 47;
    int   TAG_SP_RESULT_TABLE  = 48;
    int   TAG_SP_DATABASE     = 49;
    int  TAG_SP_PARAMETERS     =50;
    
    
    //Tags for Report launchers
    int TAG_REPORTLAUNCHER_REPORT_ID_OBSOLATE   =       40   ;
    /**
     * The report launcher tags take 40 to 54 and 56 to 61, skipping 55.
     * TAG_REPORTLAUNCHER_REPORT_ID_OBSOLATE (40) and TAG_REPORTLAUNCHER_REPORT (44) are separate.
     * TAG_REPORTLAUNCHER_DM_BINDINGS is 42 here, while the form and script launchers use 47.
     */
    int   TAG_REPORTLAUNCHER_ACTION  =    41         ;
    int    TAG_REPORTLAUNCHER_DM_BINDINGS  =   42    ;
    int  TAG_REPORTLAUNCHER_OUTPUT_TYPE   =    43   ;
    int      TAG_REPORTLAUNCHER_REPORT    =  44      ;
    int  TAG_REPORTLAUNCHER_CUSTOMIZE_CONFIG =       45    ;
    int   TAG_REPORTLAUNCHER_CONFIG_SRORAGE  =     46   ;
    int      TAG_REPORTLAUNCHER_NOT_SHOW     =    47     ;
    int       TAG_REPORTLAUNCHER_STORE       =    48  ;
    int      TAG_REPORTLAUNCHER_SHOW_MODE    =   49    ;
    int     TAG_REPORTLAUNCHER_STORE_MODE =  50       ;
    int TAG_REPORTLAUNCHER_NOT_STORE_PARAMS  =   51  ;
    int    TAG_REPORTLAUNCHER_COPY_FILE_NAME   =  52 ;
    int       TAG_REPORTLAUNCHER_DOC_NAME   =  53 ;   
    int     TAG_REPORTLAUNCHER_DONT_ASK_PARAMS   =   54;
    int     TAG_REPORTLAUNCHER_PRINT_DOCUMENT  =      56;
    int    TAG_REPORTLAUNCHER_CONTENT_DATASOURE  =      57 ;   
    int    TAG_REPORTLAUNCHER_CONTENT_FIELD  =    58;
    int    TAG_REPORTLAUNCHER_CAPTION_FIELD  =  59;
    int       TAG_REPORTLAUNCHER_ROOT_NODE_ID  =    60;
    int      TAG_REPORTLAUNCHER_TARGET     =      61;
    
    
    /**
     * The action tags are written in hex but equal 1 to 6 in decimal (0x1 to 0x6), so they collide
     * with every other group that counts from 1.
     */
    int    TAG_ACTION_CAPTION  =0x1        ;
    int TAG_ACTION_HINT   =0x2          ;
    int TAG_ACTION_AUTOCHECK =0x3      ;
    int        TAG_ACTION_VISIBLE =0x4         ;
    int    TAG_ACTION_ENABLED   =0x5       ;
    int     TAG_ACTION_CHECKED   =     0x6  ;
    
    //TAGS for metta subframe
    int      TAG_DATASOURCE   =      1        ;
    /**
     * The subframe tags run from 1 to 4.
     */
    int   TAG_FIELD    =     2  ;
    int   TAG_NAME_FIELD         =  3  ;
    int    TAG_EXT_FIELD      =    4 ;
    
    /**
     * 0x28 is 40, so this frame group starts at 40. TAG_FRAME_AUTOSIZE is derived from it, 40 + 1
     * = 41.
     */
    int   TAG_FRAME_FORM_ID_OBSOLATE   =0x28          ;
    /**
     * AUTOSIZE follows TAG_FRAME_FORM_ID_OBSOLATE if that value changes. The tags below add to a
     * literal 0x28 instead, so they would not move with it.
     */
    int TAG_FRAME_AUTOSIZE = (TAG_FRAME_FORM_ID_OBSOLATE+1)  ;  
    
     /**
      * The remaining frame tags are 0x28 plus 3 through 21, that is 43 to 61, so 0x28 + 2 = 42 is
      * skipped. For example, TAG_FRAME_ON_SHOW is 0x28 + 17 = 57.
      */
     int     TAG_FRAME_DATA_SOURCE_ID       =      (0x28+3)        ;
    int       TAG_FRAME_DATA_FIELD_ID        =         (0x28+4)     ;
    int         TAG_FRAME_DELAY_LOAD           =    (0x28+5) ;   
    int       TAG_FRAME_FORM                  =       (0x28+6) ;        
       int     TAG_FRAME_DS_SYNC_KIND           =      (0x28+7)      ;
    int       TAG_FRAME_DS_SYNC_SOU_DATA_SOURCE_ID        =(0x28+8)       ;
     int      TAG_FRAME_DS_SYNC_DEST_DATA_SOURCE_NAME     =      (0x28+9)   ;
     int       TAG_FRAME_DS_SYNC_DM_BINDINGS              =      (0x28+10)    ;
     int      TAG_FRAME_PRM_SYNC_SOU_PARAM_ID            =       (0x28+11);
    int        TAG_FRAME_PRM_SYNC_DEST_PARAM_NAME  =        (0x28+12);
    /**
     * TAG_FRAME_DS_SYNC is 0x28 + 13 = 53. The sync detail tags before it, data source kind and
     * names plus the parameter tags, take 47 to 52.
     */
    int TAG_FRAME_DS_SYNC    =                   (0x28+13)    ;
    int TAG_FRAME_USE_PRIMARY_KEY    =            (0x28+14)     ;
    int TAG_FRAME_ON_BEFORE_LOAD      =           (0x28+15)        ;   
    int TAG_FRAME_ON_AFTER_LOAD   =                (0x28+16)   ;   
    int TAG_FRAME_ON_SHOW       =                  (0x28+17)    ;        
    int  TAG_FRAME_ON_HIDE   =        (0x28+18)   ;
    int TAG_FRAME_AUTOSCROLL   =       (0x28+19)  ;
    int TAG_FRAME_RECURSION_LIMT     = (0x28+20)     ;
    /**
     * TAG_FRAME_FORM_CACHE_SIZE is 0x28 + 21 = 61, the highest frame value.
     */
    int     TAG_FRAME_FORM_CACHE_SIZE  =      (0x28+21); 
    
    
    
    //TAGS for metta splitter
    int    TAG_SPLITTER_ASSOCIATE   =       (0x28+0x0)     ;
    /**
     * The splitter tags are 0x28 plus 0 to 3, that is 40 to 43.
     */
    int    TAG_SPLITTER_LIMIT      =        (0x28+0x1)       ;
    int    TAG_SPLITTER_STORE_POSITION  =  (0x28+0x2)   ;
    int    TAG_SPLITTER_DESIGNSTYLE_ID     = (0x28+0x3);
    
    //Tags for OLE control
    int TAG_OLE_DATASOURCE_ID   =    (0x28+0x0)   ;
    /**
     * The OLE tags are 0x28 plus 0 to 2, that is 40 to 42.
     */
    int         TAG_OLE_FIELD_ID        =    (0x28+0x1)   ;
    int   TAG_OLE_SIZEMODE      =     (0x28+0x2)  ;
    
    //Tags for Calendar
    int   TAG_CALENDAR_DATA_SOURCE_ID     =    (0x28+0x0)   ;
    /**
     * The calendar tags are 0x28 plus 0x0 to 0xE, that is 40 to 54. For example,
     * TAG_CALENDAR_ON_DRAG_DROP is 0x28 + 0xA = 50 and TAG_CALENDAR_LAYOUT_TYPE is 0x28 + 0xE =
     * 54.
     */
    int TAG_CALENDAR_CAPTION_FIELD_ID    =       (0x28+0x1);
    int TAG_CALENDAR_DESCRIPTION_FIELD_ID   =    (0x28+0x2)  ;
    int TAG_CALENDAR_BEGIN_DATE_FIELD_ID    =    (0x28+0x3) ;
    int TAG_CALENDAR_END_DATE_FIELD_ID      =    (0x28+0x4);
    int TAG_CALENDAR_EVENT_CLASS_FIELD_ID   =    (0x28+0x5);
    int   TAG_CALENDAR_ON_EVENT_CLICK     =     (0x28+0x6) ;
    int    TAG_CALENDAR_ON_DAY_CLICK      =      (0x28+0x7)   ;
    int   TAG_CALENDAR_ON_DAY_DOUBLE_CLICK =     (0x28+0x8)  ;
    int   TAG_CALENDAR_ON_DAY_SELECTED   =     (0x28+0x9)   ;
    int TAG_CALENDAR_ON_DRAG_DROP       =       (0x28+0xA)      ;
    int   TAG_CALENDAR_HTML_FORMATTED   =       (0x28+0xB)     ;
    int     TAG_CALENDAR_DESIGN_STYLE_ID   =     (0x28+0xC) ;
    int TAG_CALENDAR_MAX_VISIBLE_EVENTS     =   (0x28+0xD)   ;
    int        TAG_CALENDAR_LAYOUT_TYPE    =      (0x28+0xE)/*Calendar_LayoutKind*/    ;
    
    
    //Metta tree tags
    
    int      TAG_METATREE_AUTOSIZE    =   41        ;
    /**
     * The tree control tags take 41, 42 and 44 to 61, skipping 43. 41, 42 and 45 to 49 match the
     * editor subtags of the same names, while 44 is TAG_METATREE_TABSTOP_NOT rather than a plain
     * tab stop.
     */
    int    TAG_METATREE_BORDERWIDTH =    42        ;
    int     TAG_METATREE_TABSTOP_NOT =44          ;
    int      TAG_METATREE_TABORDER     =  45         ;
    int       TAG_METATREE_BEVELINNER   =   46          ;
    int     TAG_METATREE_BEVELOUTER   =  47           ;
    int  TAG_METATREE_BEVELWIDTH        = 48            ;
    int    TAG_METATREE_BEVELKIND       =  49           ;
    int    TAG_METATREE_OPTIONS         =    50        ;
    int       TAG_METATREE_ROOTNODE    =      51        ;
    int       TAG_METATREE_DS_SYNC    =       52         ;
    int      TAG_METATREE_DONT_LAUNCH  =     53           ;
    int    TAG_METATREE_MODALRESULT    =     54         ;
    int    TAG_METATREE_NODETYPEFILTER  =     55        ;
    int      TAG_METATREE_ON_SELECTNODE  =56          ;
    int      TAG_METATREE_ON_DOUBLECLICK   =  57       ;
    int  TAG_METATREE_ALLOWCONTEXTMENU    =       58   ;
    int        TAG_METATREE_ALLOWDRAGDROP   =       59;
    /**
     * The popup menu layout and items pair is 60 and 61 here, the highest tree control values.
     */
    int        TAG_METATREE_POPUP_MENU_LAYOUT     =     60;
    int       TAG_METATREE_POPUP_MENU_ITEMS        =61  ;
    
    
    //for metta tree nodeobject;
    int   TAG_MTNO_NODE_TYPE   =      1 ;
    
    
    //for metta tree nodeobject subjectsa agreement;
    int    TAG_AG_NODE  =    40;
    /**
     * The agreement node tags take 40 to 60 and 83 to 94, so 61 to 82 are skipped. The document
     * kind, name, number, point and id tags each take a data source and a field in that order.
     */
    int     TAG_AG_SUBJECT_LIST  =   41 ;  
    int    TAG_AG_ONAGREE    =      42  ;
    int    TAG_AG_ONDISAGREE  =    43    ;
    int   TAG_AG_HISTORY_DS     =  44       ;
    int    TAG_AG_DOCKIND_DS   =  45        ;
    int    TAG_AG_DOCKIND_FIELD =46       ;
    int   TAG_AG_DOCNAME_DS    =47          ;
    int    TAG_AG_DOCNAME_FIELD  =    48    ;
    int   TAG_AG_DOCNUM_DS      = 49          ;
    int   TAG_AG_DOCNUM_FIELD     =  50        ;
    int TAG_AG_POINT_DS      =   51            ;
    int    TAG_AG_POINT_FIELD   =  52        ;
    int   TAG_AG_ONDOCSEL    =  53         ;
    int    TAG_AG_DOCID_DS  =        54        ;
    int    TAG_AG_DOCID_FIELD  =     55        ;
    int  TAG_AG_DOCSTATE_CTRL    = 56          ;
    int TAG_AG_ONBEFORESEND    =    57           ;
    int      TAG_AG_SECURITY_CTRL =  58            ;
    int      TAG_AG_ONAFTERSEND     = 59          ;
    
    int  TAG_AG_SUBJCONF_PARAMS_SYNC  =60      ;  
    
    /**
     * After the gap the numbering resumes at 83 with TAG_AG_ONSUBJAGR and runs without gaps to
     * TAG_AG_ONCHECKPOINTSKIP at 94.
     */
    int  TAG_AG_ONSUBJAGR              =83   ;    
    int TAG_AG_STRICT_RULES =             84          ;
    int    TAG_AG_RESPECT_DOCNAME    =  85   ;
    int  TAG_AG_AUTOSEL_DOC           =   86  ;
    int    TAG_AG_AUTOCOMMIT        =  87     ;
    int   TAG_AG_ENABLED           =   88    ;
    int  TAG_AG_MOVE_FURTHER_QUESTION      = 89;
    int   TAG_AG_GET_SUBJECT_CONSIDERATION_REQUIRED =         90 ;
    int  TAG_AG_ALLOW_FMT_TEXT    =91     ;
       int    TAG_AG_COMMENT_SCHEME_CTRL  =   92  ;
    int     TAG_AG_ONAGREEMRNTMESSAGE   = 93  ; 
    int    TAG_AG_ONCHECKPOINTSKIP     =   94    ;
    
    
    //    for metta tree object subjectsa agreement subjects;
    int   TAG_AG_SUBJECT       =     1;
    /**
     * The agreement subject tags run from 1 to 6, with agrees up and agrees down last at 5 and 6.
     */
    int     TAG_AG_SUBJECT_DATASOURCE  =   2  ;  
    int   TAG_AG_SUBJECT_COMPONENT   =   3 ;
    int      TAG_AG_SUBJECT_FIELD =    4  ;
    int TAG_AG_SUBJECT_AGREES_UP    =     5             ;
    int TAG_AG_SUBJECT_AGREES_DOWN =   6        ;
    
    //for metta tree object sinchronise;
    int     TAG_SYNC_DATASOURCES  =   1        ;
    /**
     * Numbering restarts at 1 three times in this block. TAG_SYNC_DATASOURCES and TAG_SYNC_PARAMS
     * take 1 and 2. TAG_SYNC_KIND, SOURCE_ID and TARGET_NAME take 1 to 3. TAG_SYNC_SOURCE_PARAM_ID
     * through TAG_SYNC_DS_KIND take 1 to 9.
     */
    int     TAG_SYNC_PARAMS     =      2     ;
    int   TAG_SYNC_KIND      =    1        ;
    int   TAG_SYNC_SOURCE_ID    = 2         ;
    int   TAG_SYNC_TARGET_NAME    =  3       ;
    int TAG_SYNC_SOURCE_PARAM_ID  =    1         ;
    int      TAG_SYNC_TARGET_PARAM_NAME =  2        ;
    int  TAG_SYNC_VISIBLE          = 3      ;  
    int    TAG_SYNC_DATASOURCE_ID   =  4           ;      
    int  TAG_SYNC_FIELD_ID        =    5         ;     
    int  TAG_SYNC_DS_NAME    = 6                ;
    int    TAG_SYNC_DS_UNIQUE  =7       ;
    int    TAG_SYNC_DS_TABLE_ID  =     8    ;
    int     TAG_SYNC_DS_KIND =        9          ;
    
    //Tags for pivot table;
    int   TAG_PIVOT_DATASOURCE        =    40;
    /**
     * The pivot table tags take 40 to 42, and the column tags restart at 1 and run to 22.
     * TAG_PIVOT_COLUMN and TAG_PIVOT_COLUMN_ID are both 1, so only the level being read tells them
     * apart.
     */
    int     TAG_PIVOT_COLUMNS  =41;
    int    TAG_PIVOT_GROUPS     =42;
    int  TAG_PIVOT_COLUMN       =1 ;
    int TAG_PIVOT_COLUMN_ID     =1 ;
    int TAG_PIVOT_COLUMN_CAPTION            =2;
    int TAG_PIVOT_COLUMN_DATASOURCE_ID  =   3;
    int    TAG_PIVOT_COLUMN_FIELD_ID    =      4;
    int   TAG_PIVOT_COLUMN_DATA_TYPE   =  5;
    int TAG_PIVOT_COLUMN_INVISIBLE    =     6;
    int  TAG_PIVOT_COLUMN_SCRIPT_NAME  =    7; 
    int  TAG_PIVOT_COLUMN_AREA        =     8;
    int TAG_PIVOT_COLUMN_ONGETDATA        =  9;
    int    TAG_PIVOT_COLUMN_FORMAT_ID    =   10 ;
    int  TAG_PIVOT_COLUMN_FORMAT_OPTIONS  =   11;
    /**
     * The veer tags of a pivot column take 12 to 18 and 21: initialize, data source, key field,
     * caption data source and field, data key data source and field, and prefix.
     */
    int TAG_PIVOT_COLUMN_VEER_ONINITIALIZE =   12;
    int     TAG_PIVOT_COLUMN_VEER_DATASOURCE  =  13;
    int        TAG_PIVOT_COLUMN_VEER_KEY_FIELD  =   14;
    int   TAG_PIVOT_COLUMN_VEER_CAPTION_DS =      15;  
    int  TAG_PIVOT_COLUMN_VEER_CAPTION_FLD  =         16;
    int  TAG_PIVOT_COLUMN_VEER_DATAKEY_DS  =            17;  
    int   TAG_PIVOT_COLUMN_VEER_DATAKEY_FLD  =          18;
    int TAG_PIVOT_COLUMN_COLUMNS    =   19;
    int  TAG_PIVOT_COLUMN_AREA_INDEX  =    20;
    int TAG_PIVOT_COLUMN_VEER_PREFIX   =21;
    int TAG_PIVOT_COLUMN_SUMMARY_TYPE  =  22;  
    
    
    
    //paramsInput tags;
    int TAG_PARAMSINPUT_PARAMS_ID  =      40;
    /**
     * The parameter input tags are 40 and 41.
     */
    int  TAG_PARAMSINPUT_SAVE_PARAMS    =    41;
    
    //period adjust
    int    TAG_PERIOD_ADJUST_BEGIN_DATE =1;
    /**
     * The period adjust tags run from 1 to 4.
     */
    int    TAG_PERIOD_ADJUST_END_DATE  =2;
    int      TAG_PERIOD_ADJUST_DATA_SOURCE_ID =3;
    int       TAG_PERIOD_ADJUST_FIELD_ID =4;
    
    
    //scriptlauncher  tag
    int     TAG_SCRIPTLAUNCHER_SCRIPT_ID  =40;
    /**
     * The script launcher tags take 40, 42, 47 and 48. TAG_SCRIPTLAUNCHER_DM_BINDINGS (47) has the
     * same value as TAG_FORMLAUNCHER_DM_BINDINGS.
     */
    int  TAG_SCRIPTLAUNCHER_DELAY_LOAD_OBSLATE  =42;
    int  TAG_SCRIPTLAUNCHER_DM_BINDINGS  =47;
    int      TAG_SCRIPTLAUNCHER_FILIAL_DATAMODEL =48;
    
    
    int    TAG_NODELAUNCHER_NODE_ID =1;
    /**
     * The node launcher tags run from 1 to 3; TAG_NODELAUNCHER_DECRIPTION keeps its declared
     * spelling.
     */
    int     TAG_NODELAUNCHER_DECRIPTION =2;
    int  TAG_NODELAUNCHER_DS_SYNC  =3;
    
    //Event Message  TAGs;
    int   TAG_ME_CHANNEL       =      41;
    /**
     * The event message tags run from 41 to 45.
     */
    int   TAG_ME_SCOPE            =   42;
    int    TAG_ME_DESCRIPTION    =     43;
    int  TAG_ME_ON_RECEIVE    =      44;
    int TAG_ME_APPLYING_KIND  =       45;    
    
    //Extern applications
    int    TAG_EXTERN_APP_COMPONENT    =40   ;   
    /**
     * TAG_EXTERN_APP_COMPONENT is 40, and the application tags below restart at 1 and take 1 to 5,
     * 7 to 12 and 14 to 16, skipping 6 and 13.
     */
    int  TAG_APP        =      1 ;
    int TAG_APP_PARAM    =     2  ;
    int   TAG_APP_FOLDER  =    3   ;
    int    TAG_PHENIX_SERVER    =   4    ;
    int     TAG_PHENIX_DATABASE   =  5     ;
    int    TAG_PHENIX_USER_FROM_CONNECTION     =7;  
    int      TAG_PHENIX_USER    =       8   ;
    int  TAG_PHENIX_PASSWORD    =   9 ;    
    int    TAG_PHENIX_SHOW_LOGIN =  10;
    int   TAG_TYPE   =        11   ;
    int   TAG_PHENIX_INI_FILE   = 12;
    int  TAG_PHENIX_NODE_ID        =14;
    int    TAG_PHENIX_NODE_ACTION =   15 ;
    int TAG_PHENIX_USE_SELF_DB    = 16;
    
    //FolowingTree;
    int        TAG_FCTREE_COLUMNS   = 40      ;
    /**
     * The following tree tags take 40 to 58 and 60 to 113, skipping 59. TAG_FCTREE_COLUMNS, NODES,
     * COLUMN and NODE (40 to 43) come first, ahead of the tree options.
     */
    int     TAG_FCTREE_NODES        =   41    ;
    int        TAG_FCTREE_COLUMN    =   42    ;
    int       TAG_FCTREE_NODE       =  43     ;
    int      TAG_FCTREE_NODE_ID     =   44    ;
    int  TAG_FCTREE_DATASOURCE_ID   =    45  ;
    int        TAG_FCTREE_SHOW_LINES   =  46   ;
    int    TAG_FCTREE_IMAGE_NODE      = 47    ;
    int    TAG_FCTREE_IMAGE_INDEX     = 48    ;
    int     TAG_FCTREE_SYNC_FRAME_ID   =  49   ;
    int        TAG_FCTREE_SYNC_FORM_ID = 50    ;
    int     TAG_FCTREE_SYNC_FORM_PARAMS = 51   ;
    int  TAG_FCTREE_RECURSIVE           = 52   ;
    int  TAG_FCTREE_ON_SELECT           = 53   ;
    int TAG_FCTREE_NAME              = 54      ;
    int TAG_FCTREE_ALWAYS_EXAPNDED  =   55     ;
    int TAG_FCTREE_R_LINK        = 56          ;
    int    TAG_FCTREE_CONFORM_CHILD  =  57  ;
    int TAG_FCTREE_DONTSHOW_ROOT     =58      ;
    int    TAG_FCTREE_ON_GETDATA      = 60     ;
    int TAG_FCTREE_DISABLED_ACTIONS     =  61  ;
    int TAG_FCTREE_NEXT_CELL_KIND   =     62   ;
    int TAG_FCTREE_NODE_MINIMAL_RESTRUCT =63       ; 
    int TAG_FCTREE_ON_SELECTING     =  64      ;
    int    TAG_FCTREE_NODE_INVISIBLE  =  65    ;
    int TAG_FCTREE_ON_DBLCLICK       = 66      ;
    int TAG_FCTREE_READONLY          = 67      ;
    int TAG_FCTREE_FIX_NODE          = 68      ;
    int  TAG_FCTREE_INDICATOR_TYPE    =     69 ;
    int  TAG_FCTREE_ALLOW_DRAGDROP    =70      ;
    int TAG_FCTREE_ON_DRAGDROP_COPY   =  71      ;
    int  TAG_FCTREE_DONT_MARK         =   72     ;
    int TAG_FCTREE_ONSELECTIONCHANGE   =   73    ;
    int TAG_FCTREE_LOCKED_COLUMN_COUNT =   74    ;
    int   TAG_FCTREE_DONT_DBLCLICK_EXPAND =     75  ;
    int  TAG_FCTREE_ALT_KEY_ID          =   76       ;
    int   TAG_FCTREE_MODAL_RESULT        =  77      ;
    int   TAG_FCTREE_RECURSIVE_NODE_ID   =   78  ;
    int TAG_FCTREE_DEFAULT_COL_INDEX    =   79     ;
    int  TAG_FCTREE_FOOTER               =  80      ;
    int   TAG_FCTREE_ON_AFTER_BUILD     =     81    ;
    int   TAG_FCTREE_HELP_NODE         =       82   ;
    int   TAG_FCTREE_CONTROL_OBJECT_TAG  =    83   ; 
    int    TAG_FCTREE_ON_CUSTOM_SORT    =   84    ; 
    int   TAG_FCTREE_ON_DRAGOVER       =   85     ;
    int    TAG_FCTREE_ON_DRAGDROP      =   86     ;
    int     TAG_FCTREE_PARENT_RECURSIVE_KEY =87  ;
    int     TAG_FCTREE_WAIT_LOAD_MESSAGE     =  88;
    int      TAG_FCTREE_NODE_IMAGE_DATASOURCE =89;  
    int   TAG_FCTREE_NODE_IMAGE_FIELD       =     90;
    int TAG_FCTREE_STORECOLUMNORDER      =      91;
    int TAG_FCTREE_COLUMNORDERVERSION     =     92      ;
    int TAG_FCTREE_COLLAPSECOLUMNS        =      93       ;
    int  TAG_FCTREE_NULL_VIOLATION_COLOR  =       94      ;
    int TAG_FCTREE_UNSELECTED_EXPAND     =        95       ;
    int         TAG_FCTREE_NODE_ONALLOWDRAG     =     96   ;
    int    TAG_FCTREE_NODE_ONDROPFILES          =     97;
    int     TAG_FCTREE_RECURSIVE_KEY            =    98    ;
    int     TAG_FCTREE_HELP_ANCHOR                =  99  ;
    int   TAG_FCTREE_ON_HELP                       = 100      ;
    int   TAG_FCTREE_ON_BUILD                    = 101    ;
    /**
     * This name has the prefix TAG_FCREE_ rather than TAG_FCTREE_, so a search for the TAG_FCTREE_
     * prefix misses it even though its 102 lies inside the following tree range.
     */
    int TAG_FCREE_NODE_FULL_LINE             = 102    ;
    int   TAG_FCTREE_SEARCH_MODULE         = 103    ;
    int   TAG_FCTREE_SEARCH_MODULE_OUTPRM  = 104  ;
    int  TAG_FCTREE_POPUP_MENU_LAYOUT     = 105  ;
    int   TAG_FCTREE_POPUP_MENU_ITEMS     =106  ;
    int  TAG_FCTREE_NODE_ON_AFTER_BUILD   = 107   ; 
    int    TAG_FCTREE_OPTIONS             = 108  ;
    int    TAG_FCTREE_NODE_ONEXIT         =   109;
    /**
     * TAG_FCTREE_EXTRA (110) and the TAG_FCTE_* group below, numbered from 1 to 9, have matching
     * names for some events. Drag over is 85 here and TAG_FCTE_ONDRAGOVER is 1 there.
     */
    int    TAG_FCTREE_EXTRA               =  110;
    int    TAG_FCTREE_DEBUG_HINT            =111;
    int     TAG_FCTREE_BORDER_VISIBILITY    = 112;
    int        TAG_FCTREE_DESIGNSTYLE_ID    = 113;
    //subtags;
    //fctree extra;
    int  TAG_FCTE_ONDRAGOVER   = 1;
    /**
     * The tree extra tags run from 1 to 9. TAG_FCTE_ONDRADROP keeps its declared spelling.
     */
    int  TAG_FCTE_ONDRADROP    = 2;
    int    TAG_FCTE_BORDERSTYLE = 3;
    int     TAG_FCTE_DISABLED_ACTIONS     =  4;
    int     TAG_FCTE_MINIMAL_RESTRUCT    =    5; 
    int      TAG_FCTE_SERVER_SEARCH     =     6; 
    int  TAG_FCTE_ON_BEFORE_PRINT      =     7;
    int    TAG_FCTE_ON_COLVIS_CHANGE      = 8; 
    int  TAG_FCTE_ON_ENTER             =        9;
    
    //ex tree node tag;
    int    TAG_EX_TREENODE_IS_FIRST_RECISIVE_NODE  =    1; 
    /**
     * The extended tree node tags are 1 and 2.
     */
    int   TAG_EX_TREENODE_LINE_COUNT               =      2;
    //Fcitree column tag;
    
    int   TAG_FCTREE_COLUMN_ID     =     40   ;
    /**
     * The following tree column tags run from 40 to 103 without gaps. Two declarations,
     * INDENT_FACTOR (60) and CELL_ON_HINT (100), put their semicolon on the next line, which Java
     * accepts.
     */
    int    TAG_FCTREE_COLUMN_HIDDEN     =   41    ;
    int   TAG_FCTREE_COLUMN_WIDTH     =   42   ;
    int   TAG_FCTREE_COLUMN_DATASOURCE_ID  =    43   ;
    int   TAG_FCTREE_COLUMN_FIELD_ID  =     44     ;
    int     TAG_FCTREE_COLUMN_FORMAT_ID =    45     ;
    int     TAG_FCTREE_COLUMN_FORMAT_OPTION =   46 ;
    int    TAG_FCTREE_COLUMN_SUB_COLUMNS   = 47       ;
    int    TAG_FCTREE_COLUMN_EXPRESSION  =    48    ;
    int     TAG_FCTREE_COLUMN_DATA_TYPE     =  49    ;
    int       TAG_FCTREE_COLUMN_READONLY    =    50  ;
    int        TAG_FCTREE_COLUMN_JUSTIFY   =  51   ;
    int    TAG_FCTREE_COLUMN_NAME       =    52    ;
    int    TAG_FCTREE_COLUMN_COLOR      = 53     ;
    int   TAG_FCTREE_COLUMN_ON_GETDATA  =       54;
    int   TAG_FCTREE_COLUMN_ON_SETEDITTEXT = 55;
    int    TAG_FCTREE_COLUMN_ON_GETEDITTEXT = 56;
    int  TAG_FCTREE_COLUMN_INDENT_FIELD  =       57;
    int   TAG_FCTREE_COLUMN_INDENT_DS    =        58;
    int  TAG_FCTREE_COLUMN_FONT_STREAM   =        59;
    /**
     * The value is 60, and the semicolon on the next line ends this declaration.
     */
    int  TAG_FCTREE_COLUMN_INDENT_FACTOR =         60
    ;
    int TAG_FCTREE_COLUMN_VEER            =      61;
    int TAG_FCTREE_COLUMN_ON_BUTTONCLICK  =        62;
    int TAG_FCTREE_COLUMN_RANGING_KIND   =      63;
    int    TAG_FCTREE_COLUMN_BUTTON_ACTION = 64  ;  
    int   TAG_FCTREE_COLUMN_ON_CANMODIFY  =    65 ;  
    int  TAG_FCTREE_COLUMN_ON_VALIDATE   =    66  ;
    /**
     * The selection tags take 67 to 74: form, source, destination, pick item text event, method,
     * data source, field and format.
     */
    int    TAG_FCTREE_COLUMN_SEL_FORM    =    67     ;
    int    TAG_FCTREE_COLUMN_SEL_SRC          =68;
    int    TAG_FCTREE_COLUMN_SEL_DEST          =69;
    int   TAG_FCTREE_COLUMN_SEL_ONGETPICKITEMTEXT= 70;
    int    TAG_FCTREE_COLUMN_SEL_METHOD    =   71    ;
    int TAG_FCTREE_COLUMN_SEL_DATASOURCE =      72     ;
    int TAG_FCTREE_COLUMN_SEL_FIELD =          73     ;
    int   TAG_FCTREE_COLUMN_SEL_FORMAT =       74    ;
    int    TAG_FCTREE_COLUMN_VARKEYFIELD  =      75  ;
    int  TAG_FCTREE_COLUMN_PRESENTATION =         76 ;
    int  TAG_FCTREE_COLUMN_IMAGELIST_NODE =       77;
    int TAG_FCTREE_COLUMN_ON_CLICK =               78;
    int     TAG_FCTREE_CELL_ALIGN   =            79;
    int    TAG_FCTREE_COLUMN_FOOTER =           80;
    int  TAG_FCTREE_COLUMN_SAVE_EXPR_TO_FIELD =     81;  
    int   TAG_FCTREE_CELL_MAX_LENGTH     =         82;
    int   TAG_FCTREE_INVISIBLE_FIND      =         83;  
    int  TAG_FCTREE_COLUMN_SEL_ONDROPDOWN  =        84;
    int TAG_FCTREE_CELL_CONTROL_OBJECT    =             85;  
    int TAG_FCTREE_COLUMN_VEER_HIDDEN    =           86;
    int TAG_FCTREE_COLUMN_STOREWIDTH =               87;
    int TAG_FCTREE_COLUMN_OPTIONAL      =            88;
    int TAG_FCTREE_CELL_EDIT_MASK   =                89;
    int TAG_FCTREE_COLUMN_HINT        =              90;
    int TAG_FCTREE_COLUMN_MINIMIZE     =             91;
    int TAG_FCTREE_COLUMN_ONSELECT     =             92;
    int  TAG_FCTREE_COLUMN_SEARCH_MODULE_PARAM=      93;
    int   TAG_FCTREE_COLUMN_ON_NEXT    =             94;
    int  TAG_FCTREE_COLUMN_ON_HEADER_CLICK =        95;
    int  TAG_FCTREE_COLUMN_TITLE_PRESENTATION =         96;
    int   TAG_FCTREE_SPELL_COMPONENT_ID    =           97;
    int   TAG_FCTREE_CELL_NOT_NULL           =         98;    
    int TAG_FCTREE_COLUMN_ON_VEERINITIALIZE  =          99;   
    /**
     * The value is 100, and the semicolon on the next line ends this declaration. The column
     * numbering continues at 101 on the line after that.
     */
    int TAG_FCTREE_CELL_ON_HINT           =              100
    ;
    int   TAG_FCTREE_CELL_ON_SELECT        =               101;   
    int    TAG_FCTREE_COLUMN_DESIGNSTYLE_ID=             102;
    int TAG_FCTREE_COLUMN_SEL_ONAUTOCOMPLETESTARTS      =103  ;
    
    int  TAG_FCTREE_FONT      =              1  ;
    /**
     * The tree font subtags run from 1 to 7: font, parent font, title font, title parent font,
     * font style, font color and title color.
     */
    int TAG_FCTREE_PARENT_FONT =               2    ;
    int  TAG_FCTREE_TITLE_FONT  =      3            ;
    int   TAG_FCTREE_TITLE_PARENT_FONT   =    4      ;
    int   TAG_FCTREE_FONT_STYLE          =     5     ;
    int   TAG_FCTREE_FONT_COLOR          =    6      ;
    int   TAG_FCTREE_TITLE_COLOR        =     7       ;  
    
    // fctree column veer key subtages;
    int        TAG_FCTREE_VEER_KEY_VALUE =1;
    /**
     * The tree column veer key tags run from 1 to 12 and reuse the numbers of TAG_VEER_* in
     * another order. The key value is 1 here and 6 in the grid veer group.
     */
    int    TAG_FCTREE_VEER_KEY_DATASOURCE =2;  
    int      TAG_FCTREE_VEER_KEY_FIELD  =     3;
    int    TAG_FCTREE_VEER_CAPTION_DS  =     4;
    int  TAG_FCTREE_VEER_CAPTION_FIELD  =   5;
    int    TAG_FCTREE_VEER_DATA_KEY_DS  =   6;
    int TAG_FCTREE_VEER_DATA_KEY_FIELD  =  7;
    int TAG_FCTREE_VEER_STATIC_KEY    =     8;
    int  TAG_FCTREE_VEER_CAPTION_FORMAT_ID =  9;
    int   TAG_FCTREE_VEER_CAPTION_FORMAT_OPTIONS= 10;
    int   TAG_FCTREE_VEER_HINT_DS     =         11;
    int   TAG_FCTREE_VEER_HINT_FIELD   =         12;
    // fcitree footer subtags;
    int  TAG_FCTREE_FOOTER_ROW        =                         1;
    /**
     * The tree footer tags run from 1 to 12. 1 to 4 (row, caption, caption align, row invisible)
     * match the grid footer tags by number, but from 5 on they differ: 5 is TAG_FCTREE_FOOTER_CELL
     * here and TAG_GRID_FOOTER_CAPTION_W in the grid group.
     */
    int TAG_FCTREE_FOOTER_CAPTION       =                       2;
   int TAG_FCTREE_FOOTER_CAPTION_ALIGN    =                    3;
    int     TAG_FCTREE_FOOTER_ROW_INVISIBLE  =                  4;
    int       TAG_FCTREE_FOOTER_CELL           =                5;
    int      TAG_FCTREE_FOOTER_PARENT_FONT    =                 6;
    int        TAG_FCTREE_FOOTER_FONT          =                 7;
    int   TAG_FCTREE_FOOTER_COLOR             =                 8;
    int TAG_FCTREE_FOOTER_SUMMARY_FUNCTION   =                   9;
    int     TAG_FCTREE_FOOTER_ON_GETDATA      =                  10;
    int      TAG_FCTREE_FOOTER_FORMAT_ID       =                   11;
    int        TAG_FCTREE_FOOTER_FORMAT_OPTION   =                   12;   
    // Document
    int    TAG_DOCUMENT_DS_ID       =                   1;
    /**
     * The document tags run from 1 to 12 without gaps.
     */
    int      TAG_DOCUMENT_DS_FIELD  =                     2;
    int   TAG_DOCUMENT_READONLY        =                  3;
    int     TAG_DOCUMENT_TLBPROPS   =                  4;
    int    TAG_DOCUMENT_T_FIELD     =                  5;
    int  TAG_DOCUMENT_T_SRC_ID      =                  6;
    int TAG_DOCUMENT_BORDER         =                  7;
    int    TAG_DOCUMENT_STYLELIB     =                 8;
    int    TAG_DOCUMENT_SCHEME_CTRL  =                  9;
    int    TAG_DOCUMENT_SCROLLS  =                      10;
    int TAG_DOCUMENT_SCROLL_TO_THE_END     =           11;
    int    TAG_DOCUMENT_CODEPAGE =                      12;
    
    //TBL CONTROl;
    int   TAG_GROUPS_VISIBILITY   =                     4;
    /**
     * The TBL control tags are 4 and 5, for group and item visibility.
     */
    int     TAG_ITEMS_VISIBILITY   =                    5;
    
    //Analitics
    int TAG_ANALIT_TABORDER   =40 ;
    /**
     * The analytics tags take 40 to 54, with TAG_ANALIT_ON_BEFORE_PRINT (1) and
     * TAG_ANALIT_ON_SELECT_CELL (2) declared among them, and TAG_ANILIT_EXTRA at 100. Tab order is
     * 40 and tab stop is 41 here, the reverse of most controls.
     */
    int TAG_ANALIT_TABSTOP     =   41   ;
    int     TAG_ANALIT_PARAMMAP    =     42   ;
    int      TAG_ANALIT_ROOT_FOLDER    =  43    ;
    int TAG_ANALIT_HIDE_EXTRAREGION  =    44    ;
    int TAG_ANALIT_HIERARHIC_VIEW     =   45     ;
    int     TAG_ANALIT_ASK_PARAMS      =    46    ;
    int     TAG_ANALIT_HIDE_ZERO       =    47    ;
    int       TAG_ANALIT_NODE_TO_EXECUTE =  48      ;
    int      TAG_ANALIT_ASK_START_PARAMS   =   49   ;
    int      TAG_ANALIT_SQLCONSOLEPARAMS   =     50 ;
    int    TAG_ANALIT_SHOW_PARAMS       = 51         ; 
    int      TAG_ANALIT_SCRIPT_EVENTS    =  52        ;
    int      TAG_ANALIT_ON_BEFORE_PRINT    =    1;                  
    int         TAG_ANALIT_ON_SELECT_CELL =     2;                  
    int   TAG_ANALIT_SHOW_COLLAPSED_ROWS    =    53    ;
    int TAG_ANALIT_COLLAPSED_ROWS_SEPARATOR  =   54       ; 
    int TAG_ANILIT_EXTRA  = 100                        ;
    
    
    /* Grid's entend tags*/
    int TAG_EXTRA_RANKING = 1;
    
    /* grid extra -> ranking */
    int TAG_X = 1;
    /**
     * These size and position tags run from 1 to 5 (x, y, width, height, maximized flag).
     * TAG_EXTRA_RANKING above is also 1.
     */
    int TAG_Y = 2;
    int TAG_WIDTH = 3;
    int TAG_HEIGHT = 4;
    int TAG_IS_MAXIMIZED = 5;
    
    
    /* grid extra -> ranking -> tags */
    int TAG_LAYOUT_PROP_HORZ_GAP = 1;
    /**
     * The layout property tags take 1, 2 and 4 to 12, skipping 3. The horizontal and vertical gap
     * and align pairs are 1 and 2, then 4 and 5, and the four margins take 6 to 9 in the order
     * left, right, top, bottom.
     */
    int TAG_LAYOUT_PROP_VERT_GAP = 2;
    int TAG_LAYOUT_PROP_HORZ_ALIGN = 4; 
    int TAG_LAYOUT_PROP_VERT_ALIGN = 5;
    int TAG_LAYOUT_PROP_MARGIN_LEFT = 6;
    int TAG_LAYOUT_PROP_MARGIN_RIGHT = 7;
    int TAG_LAYOUT_PROP_MARGIN_TOP = 8;
    int TAG_LAYOUT_PROP_MARGIN_BOTTOM = 9;
    int TAG_LAYOUT_PROP_COLUMNS = 10;
    int TAG_LAYOUT_PROP_ROWS = 11;
    int TAG_LAYOUT_PROP_HORZ_RANGING = 12; 
    
    int TAG_LAYOUT_ITEM = 1;      
    /**
     * TAG_LAYOUT_ITEM and TAG_LAYOUT_ITEM_RANGING are both 1. The item property tags run from 1 to
     * 5.
     */
    int TAG_LAYOUT_ITEM_RANGING = 1;
    int TAG_LAYOUT_ITEM_SIZE = 2;
    int TAG_LAYOUT_ITEM_PRESIZE = 3;
    int TAG_LAYOUT_ITEM_GAP = 4;
    int TAG_LAYOUT_ITEM_MIN_SIZE = 5;
    
    int TAG_RANKING_NEW_LINE_ITEM = 1;
    /**
     * The ranking tags take 1 to 3 and 5 to 11, skipping 4. TAG_RANKING_ROW_IMDEX keeps its
     * declared spelling, next to TAG_RANKING_COL_INDEX at 7.
     */
    int TAG_RANKING_COL_SPAN = 2;
    int TAG_RANKING_ROW_SPAN = 3;
    int TAG_RANKING_HORZ_RANGING = 5;
    int TAG_RANKING_VERT_RANGING = 6;
    int TAG_RANKING_COL_INDEX = 7;
    int TAG_RANKING_ROW_IMDEX = 8;
    int TAG_RANKING_SAME_LINE = 9;
    int TAG_RANKING_HORZ_ALIGN = 10;
    int TAG_RANKING_VERT_ALIGN = 11;
    
    /**
     * The barcode scanner group has a single tag, 1.
     */
    int    TAG_BARCODE_SCANNER_ONSCAN  = 1        ;
    
    
    int TAG_SCHEME_SIGNSELECT_NAME =        1  ;
    /**
     * The sign select tags run from 1 to 7, and the sign edit tags below run from 1 to 5 with the
     * same five names in the same order. Sign select adds library field and library data source at
     * 6 and 7.
     */
    int       TAG_SCHEME_SIGNSELECT_DESCRIPTION        = 2      ;
    int      TAG_SCHEME_SIGNSELECT_FIELD =           3    ;
    int      TAG_SCHEME_SIGNSELECT_DS     =          4   ;
    int    TAG_SCHEME_SIGNSELECT_KEEP_SETTINGS =     5     ;
    int   TAG_SCHEME_SIGNSELECT_LIB_FIELD  =        6   ;
    int      TAG_SCHEME_SIGNSELECT_LIB_DS   =        7   ;
    
    int        TAG_SCHEME_SIGNEDIT_NAME       =     1  ;
    int     TAG_SCHEME_SIGNEDIT_DESCRIPTION    =      2        ;
    int     TAG_SCHEME_SIGNEDIT_FIELD       =         3    ;
    int     TAG_SCHEME_SIGNEDIT_DS          =          4       ;
    int  TAG_SCHEME_SIGNEDIT_KEEP_SETTINGS      =     5    ;
    
    //edit user 
    int  TAG_EDITUSER_DATASOURCE_ID       =         40       ;
    /**
     * The user edit tags run from 40 to 42.
     */
    int    TAG_EDITUSER_ON_SAVE  =                     41       ;
    int     TAG_EDITUSER_ROLES_DATASOURCE_ID =        42       ;
    
    
    
    //Editor subtags;
    int     TAG_AUTOSIZE              =         41 ;
    /**
     * The editor subtags run from 41 to 49 without gaps. They equal the panel tags
     * TAG_PANEL_AUTOSIZE through TAG_PANEL_BEVELKIND by value, and edit and tree control tags of
     * the same names use the same numbers.
     */
    int   TAG_BORDERWIDTH           =           42   ;  
    int     TAG_BORDERSTYLE         =           43   ;
    int     TAG_TABSTOP             =           44   ;  
    int   TAG_TABORDER           =              45   ;
    int    TAG_BEVELINNER         =             46     ;   
    int   TAG_BEVELOUTER        =              47      ;
    int     TAG_BEVELWIDTH      =              48        ;
    int    TAG_BEVELKIND         =             49       ;
    
    
    //subtags for pageControl
    int      TAG_HOTTRACK   =     40           ;
    /**
     * These unprefixed page control subtags take 40 to 43, 46, 47 and 49 to 51, and equal the
     * TAG_PAGECONTROL_ tags of the same names.
     */
    int    TAG_STYLE        =         41     ;
    int     TAG_MULTILINE    =        42      ;
    int  TAG_RAGGEDRIGHT    =            43    ;
    int   TAG_TABPOSITION   =            46    ;
    int    TAG_SCROLLOPPOSITE  =       47       ;
    int    TAG_TABVISIBLE   =        49       ;
    int      TAG_TABINDEX     =      50         ;
    int        TAG_ON_CHANGE      =   51      ;
    
    
    // subtags FULC SERVER tags;
    int  TAG_FC_SREVER_TASK_NODE =                       40;
    /**
     * The server task tags run from 40 to 47. The first five use the TAG_FC_SREVER_ spelling and
     * the last three use TAG_FC_SERVER_, so a search on one spelling misses the others.
     */
    int     TAG_FC_SREVER_TASK_MODE    =                41;
    int TAG_FC_SREVER_LAUNCH_PARAMS  =                     42;
    int  TAG_FC_SREVER_CLOSE_MODE =                      43;
    int TAG_FC_SREVER_TASK_CAPTION  =                    44;
    int   TAG_FC_SERVER_TASK_DONT_ASK_PARAMS =            45;
    int  TAG_FC_SERVER_ON_COMPLETE                 =     46;
    int  TAG_FC_SERVER_ON_ERROR    =                     47;
    
    //subtages DL_ITEM;
    int   TAG_DL_DESCRIPTION         =                   40;
    /**
     * The DL item tags are 40 and 41.
     */
    int    TAG_DL_REF_FIELDS         =                   41;
    
    
    //Tags for Scheme form;
    int TAG_SCHEME_FORM_SCHEME      =        41   ;
    /**
     * The scheme form tags run from 41 to 49. TAG_REP_SCHEME_WMF is 46 inside this run, and the
     * print option width and height take 48 and 49.
     */
    int    TAG_SCHEME_FORM_DATASOURCE =42;
    int      TAG_SCHEME_FORM_DATAFIELD   = 43;
    int  TAG_SCHEME_FORM_SCHEMECACHELENGTH  =  44   ;
    int    TAG_SCHEME_FORM_VIEW_POINT    =       45    ;
    int  TAG_REP_SCHEME_WMF  =                        46;
    int       TAG_SCHEME_PO   =                 47    ;
    int      TAG_SCHEME_PO_WIDTH =             48        ;
    int      TAG_SCHEME_PO_HEIGHT     =        49       ;
    
    
    //sheme action subtags
    int    TAG_SCHEME_SA_ACTION     =     60  ;
    /**
     * The scheme action tags run from 60 to 68, and the scheme numbering continues with no gap
     * through the BDS tags (69 to 78) and the binding tags (79 to 86).
     */
    int    TAG_SCHEME_SA_NAME      =      61   ;
    int    TAG_SCHEME_SA_DATASOURCE   =62   ;
    int    TAG_SCHEME_SA_BINDING      = 63   ;
    int   TAG_SCHEME_SA_AUTOMATIC    =   64  ;
    int    TAG_SCHEME_SA_ID         =    65  ;
    int  TAG_SCHEME_SA_ACTIONID      =    66    ;
    int     TAG_SCHEME_SA_HINT   =               67 ;
    int        TAG_SCHEME_SA_CAPTION             =  68  ;  
    
    int  TAG_SCHEME_BDS                   =69     ;
    /**
     * The BDS tags run from 69 to 78, and TAG_SCHEME_BDS_HINTING adds 87 after the binding tags.
     */
    int    TAG_SCHEME_BDS_NAME            = 70  ;
    int  TAG_SCHEME_BDS_CAPTION        =       71;
    int  TAG_SCHEME_BDS_DATASOURCE       =        72   ;
    int    TAG_SCHEME_BDS_DATAFIELD      =       73   ;
    int  TAG_SCHEME_BDS_POSITIONFLAG   =       74;
    int  TAG_SCHEME_BDS_ITEM             = 75        ;  
    int    TAG_SCHEME_BDS_BINDING        =   76   ;
    int    TAG_SCHEME_BDS_ACTION      =    77   ;
    int   TAG_SCHEME_BDS_POSITIONING   =   78  ;
    //Tags for bindings
    int  TAG_SCHEME_FCBINDINGS  =          79          ;                
    /**
     * The binding tags run from 79 to 86. TAG_SCHEME_FCBINDINGS_DATACUSTER keeps its declared
     * spelling.
     */
    int    TAG_SCHEME_FCBINDINGS_BINDING       = 80         ;
    int   TAG_SCHEME_FCBINDINGS_DATACUSTER  = 81;  
    int TAG_SCHEME_FCBINDINGS_CAPTION  =      82       ;
    int  TAG_SCHEME_FCBINDINGS_NAME      = 83       ;
    int   TAG_SCHEME_FCBINDINGS_FRAME        = 84         ;
    int   TAG_SCHEME_FCBINDINGS_ITEM         = 85         ;
    int  TAG_SCHEME_FCBINDINGS_ACTIVE_BINDING =    86        ;  
    
    int       TAG_SCHEME_BDS_HINTING   =      87    ;  
    /**
     * From 88 to 104 the scheme numbering runs without gaps. The hyperlink path tags take 95 to
     * 103 and TAG_SCHEME_BIND_COLOR takes 104.
     */
    int TAG_SCHEME_SHOW_NAVIGATOR   =          88      ;
    int TAG_SCHEME_ON_SELECTED   =          89 ;
    int  TAG_SCHEME_ON_SHOW       =          90;
    int    TAG_SCHEME_ON_LOADED       =          91          ;
    int TAG_SCHEME_TEMPLATE_ID       =        92          ;
    int    TAG_SCHEME_HOTCLICK       =          93            ;
    int     TAG_SCHEME_EXT_FILES_ID    =        94           ;
    int   TAG_SCHEME_HYPERLINKPATH     =         95            ;                
    int        TAG_SCHEME_HYPERLINKPATH_ITEM         =     96   ;               
    int  TAG_SCHEME_HYPERLINKPATH_ITEM_TABLE          =   97       ;      
    int  TAG_SCHEME_HYPERLINKPATH_ITEM_FIELD          =    98       ;
    int TAG_SCHEME_HYPERLINKPATH_ITEM_NAME              = 99        ;
    int   TAG_SCHEME_HYPERLINKPATH_ITEM_ID             = 100        ;
    int         TAG_SCHEME_HYPERLINKPATH_DATASOURCE_UID  =  101     ;
    int           TAG_SCHEME_HYPERLINKPATH_DATASOURCE_FIELD  =  102   ; 
    int   TAG_SCHEME_HYPERLINKPATH_SELECTFORM              =  103   ;
    int     TAG_SCHEME_BIND_COLOR                        =  104      ;
    /**
     * The numbering jumps from 104 to 110, so 105 to 109 are skipped. The import and export events
     * take 110 to 113 and the numbering then runs without gaps to 129.
     */
    int   TAG_SCHEME_ON_SHAPE_IMPORT                  =    110        ;
    int    TAG_SCHEME_ON_SHAPE_EXPORT                =     111       ;
    int    TAG_SCHEME_ON_SCHEME_IMPORT               =      112      ;             
    int       TAG_SCHEME_ON_SCHEME_EXPORT            =  113   ;
    int    TAG_SCHEME_ON_CLICKED                   =  114    ;
    int       TAG_SCHEME_ON_REFRESH                =   115    ;
    int    TAG_SCHEME_ON_ADD_SCHEMELAYER           =      116    ;  
    int     TAG_SCHEME_ON_AFTER_SCHEME_SAVE        =   117       ;
    int     TAG_SCHEME_ON_TOPOLOGY_NEED_CHECK      =  118     ;
    int       TAG_SCHEME_KEEP_SETTINGS_ID          =  119      ;   
    int    TAG_SCHEME_ON_BEFORE_PRIM_INSERT =            120    ;
    int   TAG_SCHEME_PLUGINS              =                       121;
    int    TAG_SCHEME_ON_OBJ_GET_INFO      =                       122;                    
    int    TAG_SCHEME_ON_MOUSE_DRAG       =                       123;
    
    /**
     * TAG_SCH_PLUGIN_ID is 1, outside the scheme range, although it is declared between
     * TAG_SCHEME_ON_MOUSE_DRAG (123) and TAG_SCHEME_LIB_SELECTION (124).
     */
    int    TAG_SCH_PLUGIN_ID    =1;
    
    int    TAG_SCHEME_LIB_SELECTION   =     124;                     
    int           TAG_SCHEME_ON_VIEW_CHANGED  =                      125;   
    
    int  TAG_SCHEME_ALLOW_SHAPE_CLICK_ACTION =                        126;
    int   TAG_SCHEME_ON_BEFORE_LOAD_BINDINGS   =                       127;  
    int  TAG_SCHEME_ON_MOUSE_MOVE              =                      128; 
    /**
     * TAG_SCHEME_ON_SCHEME_CLOSE (129) is the highest scheme value.
     */
    int       TAG_SCHEME_ON_SCHEME_CLOSE        =                                           129    ;                
    
    //Replacement sub-tags;
    int  TAG_REP_TABLE_ID   =  1;
    /**
     * The replacement subtags run from 1 to 4. TAG_VISIBLE has no group prefix, so its name alone
     * does not show that it is 4 and belongs here.
     */
    int     TAG_REP_COLUMN_ID =2;
    int        TAG_REP_ROW_ID     =3;
    int TAG_VISIBLE              =    4;
    
}
