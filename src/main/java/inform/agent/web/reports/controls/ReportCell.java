/*
 * Represents one cell of a report table, loaded from a tagged stream and filled into a generated
 * document during report output. readTag stores each property as read, and afterLoad then resolves
 * the stored ids into the column, dataset, field, data type and format. setupDatamodel registers
 * the datasets the cell reads, and beforeGenerate works out whether the cell depends on data.
 * Between beginGenerate and endGenerate, docIndex locates this cell's DocCell in each generated
 * row, and generate and updateCellValue fill it. While gdCell is set, the script setters change
 * that generated cell; otherwise they change this cell's own settings.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.Task;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.data.Datamodel;
import inform.agent.web.expr.WebExpression;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumns;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellIndent;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeySet;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TypedValue;
import inform.agent.web.utils.VerticalAlign;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

/**
 * A container whose child controls are built from component headers by ReportControlFactory and
 * written inside the cell.
 */
public class ReportCell extends WebControlContainer<WebControl> {

    // Tags
    private static final int TAG_WEB_TABLE_CELL_COLUMN = 40;
    private static final int TAG_WEB_TABLE_CELL_COLSPAN = 41;
    private static final int TAG_WEB_TABLE_CELL_ROWSPAN = 42;
    private static final int TAG_WEB_TABLE_CELL_FORMAT = 43;
	private static final int TAG_WEB_TABLE_CELL_FORMAT_OPTIONS = 44;
	private static final int TAG_WEB_TABLE_CELL_DATA_TYPE = 45;
	private static final int TAG_WEB_TABLE_CELL_MARGINS = 46;
	private static final int TAG_WEB_TABLE_CELL_INDENT = 47;
	private static final int TAG_WEB_TABLE_CELL_SUPPESSION = 48;
    private static final int TAG_WEB_TABLE_CELL_TEXT = 49;
    /**
     * Tags 81 to 86 hold the report binding: dataset id, field id path, merge keys, summary,
     * expression and the in-one-line block.
     */
    private static final int TAG_REPORT_CELL_DATASOURCE_ID = 81;
    private static final int TAG_REPORT_CELL_FIELD_ID = 82;
    private static final int TAG_REPORT_CELL_KEY = 83;
    private static final int TAG_REPORT_CELL_SUMMARY = 84;//Summary
    private static final int TAG_REPORT_CELL_EXPRESSION = 85;
	private static final int TAG_WEB_REP_IN_ONE_LINE = 86;
 
    // "in one line"
    private class InOneLine
    {
		/**
		 * Tags of the records inside the in-one-line block; readTag reads them from that block's
		 * own stream.
		 */
		public static final int TAG_WEB_REP_IOL_SEPARATOR = 1;
		public static final int TAG_WEB_REP_IOL_DATASOURCE = 2;
    }

    /**
     * The scope passed up is null; the row is kept so afterLoad and generate can reach the table,
     * its columns and its margins.
     */
    public ReportCell(Task task, ReportRow row, ComponentHeader header) {
        super(task, null, header);
        this.row = row;
    }
    
    /**
     * Used by createClone, with a fresh id from the task.
     */
    public ReportCell(Task task, ReportRow row, int id, String name) {
        super(task, null, id, name);
        this.row = row;
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
        switch (tag) {
            case 4: hAlign = HorizontalAlign.create(in.getInt()); break; // horizontal alignment
            case 5: vAlign = VerticalAlign.create(in.getInt()); break; // vertical alignment
            case 11: borders.load(in.getSubStreamReader()); break; // borders
            case 12: onGetData = in.getAnsi(); break; // get-data handler
            case TAG_WEB_TABLE_CELL_COLUMN: columnIndex = in.getInt(); break;
            case TAG_WEB_TABLE_CELL_COLSPAN: colSpan = in.getInt(); break;
            case TAG_WEB_TABLE_CELL_ROWSPAN: rowSpan = in.getInt(); break;
            case TAG_WEB_TABLE_CELL_FORMAT: formatId = in.getInt(); break;
			case TAG_WEB_TABLE_CELL_FORMAT_OPTIONS: formatOptions = in.getRaw(); break;
			case TAG_WEB_TABLE_CELL_DATA_TYPE: dataType = DataType.getDataTypeById(in.getInt()); break;   
			case TAG_WEB_TABLE_CELL_MARGINS: margins.load(in.getSubStreamReader()); break;      
			// A new CellIndent is built each time this tag appears, so a repeated tag replaces the
			// earlier indent.
			case TAG_WEB_TABLE_CELL_INDENT: indent = new CellIndent(); indent.load(in.getSubStreamReader()); break;
			case TAG_WEB_TABLE_CELL_SUPPESSION: suppress = in.getInt(); break;
            case TAG_WEB_TABLE_CELL_TEXT: text = in.getString(); break;
            case TAG_REPORT_CELL_DATASOURCE_ID: datasourceId = in.getInt(); break;
            case TAG_REPORT_CELL_FIELD_ID: {
                // An empty field tag leaves fieldIdPath null, and afterLoad then binds no field.
                if (in.getCurrentTagSize() != 0)
                    fieldIdPath = LittleEndian.toIntArray(in.getRaw());
                break;
            }
            case TAG_REPORT_CELL_KEY: {
                // The merge type comes first: 0 fills the down key and 1 the right key; for any
                // other value no set is built and its sub-stream is not read.
                int mergeType = in.getInt();
                KeySet set = null;
                switch (mergeType) {
                    case KEY_TYPE_MERGE_DOWN: set = downMergeKey = new KeySet(task, null); break;
                    case KEY_TYPE_MERGE_RIGHT: set = rightMergeKey = new KeySet(task, null); break;
                }
                if (set != null)
                    set.load(in.getSubStreamReader());
                break;
            }
            case TAG_REPORT_CELL_SUMMARY: {
            	TaggedReader stream = in.getSubStreamReader();
            	// Only record 1, the summary function, is taken from this block; next() passes
            	// over any other record.
            	while (stream.next()) {
            		switch (stream.getCurrentTag()) {
            		case 1: summaryFunction = stream.getInt(); break;
            		}
            	}
                break;
            }
            case TAG_REPORT_CELL_EXPRESSION: {
                // The expression is loaded through getStreamReader, not getSubStreamReader as the
                // other nested blocks are.
                expression = new WebExpression(null, task);
                expression.load(in.getStreamReader());
                break;
            }
        	case TAG_WEB_REP_IN_ONE_LINE:
			{
				// Having this tag at all turns the mode on, even if its block is empty; the
				// separator then stays "," and the dataset id stays 0.
				inOneLine = true;
				
            	TaggedReader stream = in.getStreamReader();
            	while (stream.next()) {
            		switch (stream.getCurrentTag()) {
					case InOneLine.TAG_WEB_REP_IOL_SEPARATOR:
						inOneLineSeparator = stream.getString();
						break;
					case InOneLine.TAG_WEB_REP_IOL_DATASOURCE:
						inOneLineDatasourceId = stream.getInt();
						break;
					}
            	}
                break;				
			}
            default: super.readTag(tag, in);
        }
    }

    @Override
    public void afterLoad() throws InformException {
        // Resolved references are cleared first, so a repeated afterLoad rebuilds them from the
        // stored ids alone.
        datasource = null;
        inOneLineDatasource = null;
        field = null;

        // The column tag must have given an index within the table's columns, since the default of
        // -1 makes ArrayList.get throw.
        column = row.table.columns.get(columnIndex);
        if (expression != null)
            expression.afterLoad();

        // A field is bound only when both a dataset id and a field path were loaded and the
        // dataset is found.
        if (datasourceId != 0 && fieldIdPath != null) {
            datasource = task.getComponents().findDataset(datasourceId);
            if (datasource != null) {
                field = datasource.findFieldPath(fieldIdPath);
            }
        }

		if(inOneLineDatasourceId != 0)
        {
			inOneLineDatasource = task.getComponents().findDataset(inOneLineDatasourceId);
		}
		
		// Without its own dataset id, or when that id is not found, the in-one-line dataset falls
		// back to the cell's dataset, which may itself be null.
		if (inOneLineDatasource == null)
		{
			inOneLineDatasource = datasource;
		}
		
        // A bound field's type wins over the loaded data type tag; with neither, the type is
        // STRING.
        if (field != null)
            dataType = field.getDataType();
        if (dataType == null)
            dataType = DataType.STRING;
        
        if (downMergeKey != null)
            downMergeKey.afterLoad();
        if (rightMergeKey != null)
            rightMergeKey.afterLoad();
        
        // The format is made only after the data type is settled, so it matches that type;
        // formatId 0 and null options are passed when their tags were absent.
        format = FormatManager.createFormat(formatId, dataType, formatOptions);
        
        if (indent != null) {
			indent.afterLoad(task);
        }

        super.afterLoad();
    }
    
    @Override
    protected WebControl createElementControl(ComponentHeader header)
            throws IOException, TaggedReaderException, InformException {
        // A null scope is passed; an unknown type id gives a null control.
        return ReportControlFactory.createControl(task, null, header);
    }

    @Override
    public void print(Writer out) throws IOException {
        // Only a bare td wrapper around the children's output; spans, alignment and borders are
        // not written here.
        out.append("<td>");
    	for (WebControl c : controls) {
    		c.print(out);
    	}
        out.append("</td>");
    }

    @Override
    public String getClassName() {
        return "ReportCell";
    }                    

    @Override
    public boolean isSubControl() {
        return true;
    }

    @Override
    public void setupDatamodel(Datamodel datamodel) {
        super.setupDatamodel(datamodel);
        if (expression != null)
            expression.setupDatamodel(datamodel);
        if (field != null)
            datamodel.add(datasource);
        if (downMergeKey != null) 
            downMergeKey.setupDatamodel(datamodel);
        if (rightMergeKey != null) 
            rightMergeKey.setupDatamodel(datamodel);
        if (indent != null)
            indent.setupDatamodel(datamodel);
    }

    @Override
    public void beforeGenerate() {
        // Recomputed from scratch, and every child's beforeGenerate still runs after one is found
        // bound, since the loop does not stop early.
        hasBindedData = false;
    	for (WebControl control : controls) {
    		control.beforeGenerate();
            if (control.hasBindedData)
                hasBindedData = true;
        }
        
        if (expression != null && expression.hasBindedData())
            hasBindedData = true;
        if (field != null)
            hasBindedData = true;
    }
    
	public boolean getIsDataSelected() throws Exception {
		return column.isVeerDataSelected();
	}

	/**
	 * Needs beginGenerate to have set docIndex; a null row gives a null cell, which the
	 * three-argument overload ignores, and an empty slot in the row returns at once.
	 */
	public void updateCellValue(Document document, DocRow row) throws Exception {
		DocCell cell = null;
		if (row != null) {
			ArrayList<DocCell> cells = row.getCells();
			cell = cells.get(docIndex);
			if (cell == null)
				return;
		}
		updateCellValue(document, row, cell);
	}

	/**
	 * The value of the current data goes into the cell: that of the expression, else of the field,
	 * else the cell's text.
	 */
	public void updateCellValue(Document document, DocRow row, DocCell cell) throws Exception {
		if (cell == null)
			return;
		Object value = text;
		if (expression != null) {
			// select runs before evaluate on each call, so the expression sees the current data.
			expression.select();
			TypedValue v = expression.evaluate();
			value = v == null ? null : v.getValue();
		} else if (field != null) {
			// The dataset is selected on first use; then the current row is used, or else one
			// next() is tried, and if neither gives a row the value is null. A freshly selected
			// dataset without a current row moves to its first row, and an empty one gives null.
			if (!datasource.isSelected())
				datasource.executeSelect();
			value = datasource.isCurrentRowAvailable() || datasource.next() ? field.getAvailableValue() : null;
		}
		// The summary function is passed with the value; it is 0 unless the summary block set it.
		cell.setCellValue(dataType, value, format, summaryFunction);
	}

	/**
	 * Fills this cell's document cell in a newly generated row: bound to this cell, with its span,
	 * merge key values, font and colour, the child controls generate into it, then it takes its
	 * value.
	 */
	public void generate(Document document, DocRow row) throws Exception
	{
		// With a null row nothing is set up, and updateCellValue returns at once for the null
		// cell.
		DocCell cell = null;
		if (row != null) {
			cell = row.getCells().get(docIndex);
			int color = getColor();
			Font font = getFont();
			// In black and white the cell colour becomes the fixed value 0x1FFFFFFF and the font
			// colour 0, in place of the control's own colours.
			if (document.getUseBlackAndWhite()) {
				color = 0x1FFFFFFF;
				font.setColor(0);
			}
			// margins left unset come from the row (top, bottom), the column (left, right), then the
			// table
			TableMargins cellMargins = new TableMargins();
			// A new margins object starts from this cell's margins, so the merged values are not
			// written back into the cell's own margins.
			cellMargins.assign(margins);
			this.row.updateCellMargins(cellMargins);
			column.updateCellMargins(cellMargins);
			this.row.table.updateCellMargins(cellMargins);
			cellMargins.update();
			cell.setControl(this);
			cell.setSpan(colSpan, rowSpan);
			// The key values are loaded at generation time, so each generated row holds the values
			// of the data current at that moment; a missing key gives null.
			cell.setMergeKeys(downMergeKey == null ? null : downMergeKey.loadValues(), rightMergeKey == null ? null : rightMergeKey.loadValues());
			cell.setFont(font);
			cell.setColor(color);
			cell.setMargins(cellMargins);
			// Only children that are generated and are Control instances write into the cell; the
			// others are skipped.
			for (WebControl control : controls) {
				if (control.isGenerated() && control instanceof Control)
					((Control) control).generate(document, cell);
			}
		}
		// The value is set last, after the children have filled the cell.
		updateCellValue(document, row, cell);
	}
	
	/**
	 * Records where this cell's column sits among the document table's columns; without a table,
	 * -1.
	 */
	void beginGenerate(Document document, DocTable table) {
        if (table != null) {
            DocColumns columns = table.getColumns();
            docIndex = columns.indexOf(column);
        } else {
            docIndex = -1;
        }
	}
	
	/**
	 * Clears the index so a later update without a new beginGenerate does not use a stale
	 * position.
	 */
	void endGenerate(Document document, DocTable table) {
        docIndex = -1;
    }
    
	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

    public HorizontalAlign horizontalAlign() {
        return hAlign;
    }
    
    public VerticalAlign verticalAlign() {
        return vAlign;
    }
    
    @Override
    public WebControl createClone(Task task, Scriptable scope) throws InformException {
    	// The assert is checked only when assertions are enabled; otherwise a scope that is not a
    	// ReportRow fails at the cast.
    	assert(scope instanceof ReportRow);
    	return createClone(task, (ReportRow)scope);
    }
    
    public ReportCell createClone(Task task, ReportRow row) throws InformException {
        // The new cell is given only the row, a new id and a name from cloneName; none of this
        // cell's loaded fields are passed on here.
        return new ReportCell(task, row, task.generateId(), cloneName(row, getName()));
    }
    
    public void addText(String text) {
    	// The text is added as a new label child with a generated id and no name, after the
    	// existing children.
    	ReportLabel label = new ReportLabel(task, null, task.generateId(), null);
    	label.setText(text);
    	
    	controls.add(label);
    }

    // Javascript

    public int getDataType() {
    	// Reports STRING while the type is unresolved, matching afterLoad's default.
    	if (dataType == null)
    		return DataType.STRING.toInt();
    	return dataType.toInt();
    }
    
    /**
     * While a generated cell is attached (an event of its row runs) the type and format are set on
     * it; otherwise on this cell, for the cells generated later.
     */
    public void setDataType(int dataType) throws InformException {
        // With a generated cell attached, only that cell's type changes and its current format is
        // kept; otherwise the cell's own type is set and the current format is passed through
        // setFormat again.
        DataType type = DataType.getDataTypeById(dataType);
        if (gdCell != null) {
            gdCell.setFormat(type, gdCell.getCellValue().getFormat());
        } else {
            this.dataType = type;
            setFormat(format);
        }
    }
    
    public Format getFormat() {
    	return format;
    }
    
    public void setFormat(Format format) throws InformException {
        if (gdCell != null) {
            gdCell.setFormat(gdCell.getDataType(), format);
        } else {
            this.format = format;
        }
    }

    public int getAlign() {
        // An unset alignment is reported as LEFT.
        if (hAlign == null)
        	return HorizontalAlign.LEFT.value();
        return hAlign.value();
    }
    
	public void setAlign(int align) {
        if (gdCell != null) {
            gdCell.setAlign(align);
        } else {
            // The current alignment is passed as the second argument, unlike readTag's
            // one-argument create.
            hAlign = HorizontalAlign.create(align, hAlign);
        }
    }

	public int getVertAlign() {
        if (vAlign == null)
        	return VerticalAlign.DEFAULT.value();
        return vAlign.value();
    }
    
	public void setVertAlign(int align) {
        if (gdCell != null) {
            gdCell.setVertAlign(align);
        } else {
            vAlign = VerticalAlign.create(align);
        }
    }

    public Borders internalBorders() {
        return borders;
    }
    
    public Borders getBorders() {
        return borders;
    }

    public TableMargins getMargins() {
        return margins;
    }
    
    public ReportColumn getColumn() {
        return column;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public Object getField() {
        return field;
    }

    public void setField(DatasourceField field) throws InformException {
        // Ignored while a generated cell is attached, and when the same field is given again; the
        // format is passed through setFormat again only when the data type changes, or when the
        // field is cleared and the type resets to STRING.
        if (gdCell != null)
            return;

        if (this.field == field)
            return;
        this.field = field;

        if (field != null) {
            if (field.getDescriptor().getType() != dataType) {
                dataType = field.getDescriptor().getType();
                setFormat(format);
            }
        }
        else {
            dataType = DataType.STRING;
            setFormat(format);
        }
    }

    public KeySet getDownMergeKey() {
        // The key set is created on first request, so scripts always receive one; afterLoad is not
        // run on a set made here.
        if (downMergeKey == null) 
            downMergeKey = new KeySet(task, null);
        return downMergeKey;
    }

    public KeySet getRightMergeKey() {
        if (rightMergeKey == null) 
            rightMergeKey = new KeySet(task, null);
        return rightMergeKey;
    }
    
    public Object getValue() {
        // Outside a row event the property reports NOT_FOUND, so scripts see it as absent.
        if (gdCell == null)
            return Scriptable.NOT_FOUND;
        else
            return gdCell.getCellValue().getValue();
    }
    
    /**
     * Only a generated cell takes a value.
     */
    public void setValue(Object v) {
        // Without an attached generated cell the value is dropped.
        if (gdCell != null)
            gdCell.setValue(v);
    }

     // Properties accessor

    @Override
    public int getColor() {
        return super.getColor();
    }

    @Override
    public void setColor(int color) {
        // Redirected to the generated cell while one is attached, as the other setters are.
        if (gdCell != null) {
            gdCell.setColor(color);
        } else {
            super.setColor(color);
        }
    }

    @Override
    public Font getFont() {
        return super.getFont();
    }

    @Override
    public boolean isGenerated() {
        // A cell whose column was never resolved counts as not generated.
        return column != null && column.isGenerated();
    }

    public String getOnGetData() {
        return onGetData;
    }

    public void setOnGetData(String onGetData) {
        this.onGetData = onGetData;
    }

    /**
     * The owning row, fixed at construction and used for table and margin lookups.
     */
    final ReportRow row;
    private ReportColumn column = null;
    private final Borders borders = new Borders(null);
    private String text = null;
    private KeySet downMergeKey = null; 
    private KeySet rightMergeKey = null; 
    /**
     * Both spans default to 1.
     */
    int colSpan = 1;
    int rowSpan = 1;
    /**
     * -1 until the column tag is read.
     */
    int columnIndex = -1;
    private int datasourceId = 0; 
    private int[] fieldIdPath = null;
    private Dataset datasource = null;
    private DatasetField field = null;
    private WebExpression expression = null;
    private Format format = null;
    private int formatId = 0;
    private byte[] formatOptions = null;
    private DataType dataType = null;
	final TableMargins margins = new TableMargins(null);
	private CellIndent indent = null;
    private String onGetData = null;
    private HorizontalAlign hAlign = HorizontalAlign.DEFAULT;
    private VerticalAlign vAlign = VerticalAlign.DEFAULT;
	/**
	 * Loaded from tag 48; defaults to 1.
	 */
	private int suppress = 1;
    private int summaryFunction = 0;
	private boolean inOneLine = false;
	private String inOneLineSeparator = ",";
	private int inOneLineDatasourceId = 0;
	private Dataset inOneLineDatasource = null;

    /**
     * Valid only between beginGenerate and endGenerate; -1 outside them.
     */
    int docIndex = -1;
    /**
     * The document cell receiving script changes; it is not set within this class.
     */
    DocCell gdCell = null;
    
    // Key types
	private static final int KEY_TYPE_MERGE_DOWN = 0;
	/**
	 * These match the merge type read first in the key tag: 0 down, 1 right.
	 */
	private static final int KEY_TYPE_MERGE_RIGHT = 1;

}
