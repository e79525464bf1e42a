package inform.agent.scripts;

import inform.agent.scripts.spreadsheets.excel.ExcelWorkbook;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.SmartScriptableObject;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.mozilla.javascript.Scriptable;

/**
 * Scripting entry point for spreadsheets: exposes workbook factory methods and numeric style
 * constants to JavaScript.
 */
public class ExcelLibrary extends SmartScriptableObject {

	/**
	 * Border side: top
	 */
	public static final int BORDERSIDE_TOP = 0;
	/**
	 * Border side: right
	 */
	public static final int BORDERSIDE_RIGHT = 1;
	/**
	 * Border side: bottom
	 */
	public static final int BORDERSIDE_BOTTOM = 2;
	/**
	 * Border side: left
	 */
	public static final int BORDERSIDE_LEFT = 3;
	/**
	 * Border side: all
	 */
	public static final int BORDERSIDE_ALL = 4;
	    
	/**
	 * JavaCell type: Unknown
	 */
	public static final int CELLTYPE_UNKNOWN	= 0;
	/**
	 * JavaCell type: blank
	 */
	public static final int CELLTYPE_BLANK		= 1;
	/**
	 * javaCell: numeric
	 */
	public static final int CELLTYPE_NUMERIC	= 2;
	/**
	 * javaCell: string
	 */
	public static final int CELLTYPE_STRING		= 3;
	/**
	 * javaCell: Boolean
	 */
	public static final int CELLTYPE_BOOLEAN	= 4;
	/**
	 * javaCell: Date
	 */
	public static final int CELLTYPE_DATE		= 5;
	/**
	 * javaCell: error
	 */
	public static final int CELLTYPE_ERROR		= 6;

	
	/**
	 * Constants are defined as read-only properties on this object, so scripts read them as
	 * Excel.NAME.
	 */
	public ExcelLibrary(Scriptable scope) {
        setParentScope(scope);
		/**
		 * Offset: none
		 */		
		putConstProperty(this, "FONT_OFFSET_NONE", (short) 0);
		/**
		 * Offset: subscript (lower)
		 */		
		putConstProperty(this, "FONT_OFFSET_SUBSCRIPT", (short) 2);
		/**
		 * Offset: superscript (upper)
		 */		
		putConstProperty(this, "FONT_OFFSET_SUPERSCRIPT", (short) 1);
		/**
		 * Border side: top
		 */		
		putConstProperty(this, "BORDER_SIDE_TOP", BORDERSIDE_TOP);
		/**
		 * Border side: right
		 */		
		putConstProperty(this, "BORDER_SIDE_RIGHT", BORDERSIDE_RIGHT);
		/**
		 * Border side: bottom
		 */		
		putConstProperty(this, "BORDER_SIDE_BOTTOM", BORDERSIDE_BOTTOM);
		/**
		 * Border side: left
		 */		
		putConstProperty(this, "BORDER_SIDE_LEFT", BORDERSIDE_LEFT);
		/**
		 * Border side: all
		 */		
		putConstProperty(this, "BORDER_SIDE_ALL", BORDERSIDE_ALL);
		
		/**
		 * cell type: unknown
		 */		
		putConstProperty(this, "CELL_TYPE_UNKNOWN", CELLTYPE_UNKNOWN);
		/**
		 * cell type: numeric
		 */		
		putConstProperty(this, "CELL_TYPE_NUMERIC", CELLTYPE_NUMERIC);
		/**
		 * cell type: string
		 */		
		putConstProperty(this, "CELL_TYPE_STRING", CELLTYPE_STRING);
		/**
		 * cell type: boolean
		 */		
		putConstProperty(this, "CELL_TYPE_BOOLEAN", CELLTYPE_BOOLEAN);
		/**
		 * cell type: error
		 */		
		putConstProperty(this, "CELL_TYPE_ERROR", CELLTYPE_ERROR);		
		/**
		 * cell type: blank
		 */		
		putConstProperty(this, "CELL_TYPE_BLANK", CELLTYPE_BLANK);	
		/**
		 * cell type: date
		 */		
		putConstProperty(this, "CELL_TYPE_DATE", CELLTYPE_DATE);

        // Names come from the POI enum constants, e.g. HorizontalAlignment.CENTER becomes
        // HORIZONTAL_ALIGN_CENTER with its POI code, so these names follow whatever POI version is
        // on the classpath.
        for (FontUnderline type: FontUnderline.values()) {
			putConstProperty(this, "FONT_UNDERLINE_" + type.name(), type.getValue());
		}
		for (HorizontalAlignment align: HorizontalAlignment.values()) {
			putConstProperty(this, "HORIZONTAL_ALIGN_" + align.name(), align.getCode());
		}
		for (VerticalAlignment align: VerticalAlignment.values()) {
			putConstProperty(this, "VERTICAL_ALIGN_" + align.name(), align.getCode());
		}
		// Each border style is exposed as BORDER_STYLE_ plus its enum name, carrying the POI style
		// code.
		for (BorderStyle style: BorderStyle.values()) {
			putConstProperty(this, "BORDER_STYLE_" + style.name(), style.getCode());
		}
		for (FillPatternType fill: FillPatternType.values()) {
			putConstProperty(this, "FILL_" + fill.name(), fill.getCode());
		}
	}

	@Override
	public String getClassName() {
		return "Excel";
	}

	/**
	 * Create a new spreadsheet in the default format
	 */
	@FunctionTag
	public ExcelWorkbook createWorkbook() {
		// The format is left to ExcelWorkbook; the xls and xlsx variants below fix it explicitly.
		return ExcelWorkbook.createExcelWorkbook(this);
	}

	/**
	 * Create a new native Excel 97 - 2003 spreadsheet
	 */
	@FunctionTag
	public ExcelWorkbook createXlsWorkbook() {
		return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS);
	}

	/**
	 * Create a new native Excel 2007 spreadsheet
	 */
	@FunctionTag
	public ExcelWorkbook createXlsxWorkbook() {
		return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX);
	}

	/**
	 * Open an existing spreadsheet.
	 * @param dataSource - source of the spreadsheet data.
	 */
	@FunctionTag
	public ExcelWorkbook openWorkbook(Object dataSource) throws Exception {
		// The format is chosen by ExcelWorkbook from the data source, while the variants below
		// force xls or xlsx.
		return ExcelWorkbook.openExcelWorkbook(this, dataSource);
	}

	/**
	 * Open an existing spreadsheet.
	 * @param dataSource - source of the spreadsheet data.
	 */
	@FunctionTag
	public ExcelWorkbook openXlsWorkbook(Object dataSource) throws Exception {
		return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);
	}

	/**
	 * Open an existing spreadsheet.
	 * @param dataSource - source of the spreadsheet data.
	 */
	@FunctionTag
	public ExcelWorkbook openXlsxWorkbook(Object dataSource) throws Exception {
		return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);
	}

}
