/*
 * Defines a report table row template whose ReportCells are turned into DocRows of the owning
 * table's DocTable. A pass calls beforeGenerate, beginGenerate, doGenerate and then endGenerate.
 * beforeGenerate resets per-pass state and notes whether any cell binds data. When one does,
 * doGenerate enumerates the data model and makes one row per record through the datamodelStep
 * callback. Rows with a non-empty group key merge records that have equal key values into one
 * DocRow. Rows linked through unionRow share their data sources.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.data.DatamodelCallback;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.KeySet;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class ReportRow extends WebControlContainer<ReportCell> implements DatamodelCallback {
    
	public ReportRow(Task task, ReportTable table, ComponentHeader header) {
		super(task, null, header);
		borders = new Borders(null);
		cellMargins = new TableMargins(null);
		this.table = table;
	}
	
	public ReportRow(Task task, ReportTable table, int id, String name) {
		super(task, null, id, name);
		borders = new Borders(null);
		cellMargins = new TableMargins(null);
		this.table = table;
	}

	/**
	 * Hands this row's top and bottom cell margins to the update methods of upTM; left and right
	 * are not passed.
	 */
	public void updateCellMargins(TableMargins upTM) {
		upTM.updateTop(cellMargins.getTop());
		upTM.updateBottom(cellMargins.getBottom());
	}

	@Override
	public void readTag(int tag, TaggedReader xml) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_TABLE_ROW_DEF_MARGINS:
			cellMargins.load(xml.getSubStreamReader());
			break;
		case TAG_WEB_TABLE_ROW_ON_GETDATA:
			onGetData = xml.getAnsi();
			break;
		case TAG_REPORT_ROW_KEY:
			// The key type is read first. Only KEY_TYPE_GROUP creates and loads a new group key,
			// and any other type leaves the following sub-stream unread here.
			int keyType = xml.getInt();
			KeySet key = null;
			switch (keyType) {
			case KEY_TYPE_GROUP:
				groupKey = new KeySet(task, null);
				key = groupKey;
				break;
			}
			if (key != null) {
				key.load(xml.getSubStreamReader());
			}
			break;			
		case TAG_REPORT_ROW_TYPE:
            rowType = xml.getInt();
            break;
		case 11:
			borders.load(xml.getSubStreamReader());
			break;
		case TAG_WEB_TABLE_ROW_ATTACHEDTOROW:
			attachedToRowId = xml.getInt();
			break;
		case TAG_WEB_TABLE_ROW_SUPPRESSION:
			// The tag's presence alone turns suppression on; no value is read for it.
			suppress = true;
			break;
		case TAG_REPORT_ROW_ON_AFTERGENERATE:
            onAfterGenerate = xml.getAnsi();
            break;
        case TAG_WEB_TABLE_ROW_AUTOFILTER:
            autoFilter = xml.getBoolean();
            break;
        case TAG_WEB_TABLE_ROW_HIDE_KIND:
            hide_kind = xml.getInt();
            break;
        case TAG_WEB_LEVEL_KEY: 
            // Same layout as the row key tag, but a group-type key is stored as the level key.
            keyType = xml.getInt();
            key = null;
            switch (keyType) {
            case KEY_TYPE_GROUP:
                levelKey = new KeySet(task, null);
                key = levelKey;
                break;
            }
            if (key != null) {
                key.load(xml.getSubStreamReader());
            }
            break;            
		default:
			super.readTag(tag, xml);
		}
	}
	
	@Override
	public void afterLoad() throws InformException {		
		super.afterLoad();
		// The group key gets its own afterLoad step once the base has finished loading.
		if (groupKey != null) {
			groupKey.afterLoad();
		}
	}	
	
	public boolean isDependent() {
		return unionRow != null;
	}

	@Override
	protected ReportCell createElementControl(ComponentHeader header)
			throws IOException, TaggedReaderException, InformException {
		return new ReportCell(task, this, header);
	}
	
	@Override
	public void print(Writer out) throws IOException {
		out.append("<tr>");
		for(ReportCell cell : controls) {
			cell.print(out);
		}		
		out.append("</tr>");
	}
	@Override
    public String getClassName() {
	    return "ReportRow";    	
    }
    
	@Override
	public boolean isSubControl() {
		return true;
	}
	
	private void attachRow(ReportRow row) throws InformException {
		// Rows registered here add their data sources in setupDatamodel.
		union.add(row);				
	}

	@Override
	public void beforeGenerate() {
		// Clears the state left by an earlier pass, so the first new row of this pass has no
		// placement anchor. Only generated cells are prepared, and any one of them with bound data
		// makes the whole row data-driven in doGenerate.
		docRow = null;
		lastDocRow = null;
		hasBindedData = false;
		for(ReportCell cell : controls) {
			if (cell.isGenerated()) {
				cell.beforeGenerate();
				if (cell.hasBindedData) {
					hasBindedData = true;
				}
			}
		}
	}	
	
	public void beginGenerate(Document doc, DocTable docTable) throws InformException {
		if (unionRow != null) {
			// Follows the unionRow chain and collects each row it visits, so meeting a row a
			// second time means the links form a loop. For example, with A bound to B and B bound
			// to A, the walk visits A, then B, then A again and throws an InformException.
			ArrayList<ReportRow> umion = new ArrayList<ReportRow>();
			ReportRow urow = this;
			while(urow != null) {
				for(ReportRow row : umion) {
					if (urow == row) {
						throw new InformException("Циклическая привязка строк");
					}
				}
				umion.add(urow);
				urow = urow.unionRow;
			}
			// Registering with the target row makes that row's setupDatamodel include this row's
			// sources.
			unionRow.attachRow(this);
		}
		if (isGenerated()) {
			for(ReportCell cell : controls) {
				cell.beginGenerate(doc, docTable);
			}
		}
	}

	/**
	 * Runs onAfterGenerate with this row as this; while it runs, the colour and font of the row and
	 * the value, format, alignment and colour of its cells are those of the generated row.
	 */
	public void doAfterGenerate(Document doc, DocTable docTable, DocRow docRow){
	    if (this.onAfterGenerate == null || onAfterGenerate.isEmpty()) {
	    	return;
	    }
	    gdRow = docRow;
	    for (ReportCell cell : controls) {
	    	if (cell.isGenerated()) {
	    		// docIndex selects the DocRow cell that this template cell produced, so the cell
	    		// accessors read the generated values.
	    		cell.gdCell = docRow.getCells().get(cell.docIndex);
	    	}
	    }
	    try {
	    	doc.executeEvent(this, onAfterGenerate, "onAfterGenerate");
	    } finally {
	    	gdRow = null;
	    	for (ReportCell cell : controls) {
	    		cell.gdCell = null;
	    	}
	    }
	}
	
	/**
	 * Generates a document row of this row from the current data, placed after the last one this
	 * row generated, at the given outline level. With a group key, data whose key values already
	 * have a row goes into that row instead (its cells sum up as their summary functions say).
	 */
	private DocRow generateRows(Document doc, DocTable docTable, int indLevel) throws Exception {
		if (docTable == null) {
			return null;
		}
		// A key is used only when a group key with at least one entry exists, and its values are
		// loaded from the current data.
		KeyValues key = groupKey != null && groupKey.size() > 0 ? groupKey.loadValues() : null;
		// If a row with the same key values already exists, that row is updated instead of a new
		// one being added.
		DocRow row = key == null ? null : docTable.getGroupRow(this, key);
		if (row == null) {
			int color = getColor();
			Font font = getFont();
			if (doc.getUseBlackAndWhite()) {
				color = 0x1FFFFFFF;
				font.setColor(0);
			}
			// New rows go after the last row this template produced in this pass, so repeated
			// records keep their order. For the first row, lastDocRow is null after
			// beforeGenerate.
			row = docTable.addRow(this, lastDocRow, rowType, autoFilter);
			row.setFont(font);
			row.setColor(color);
			row.level = indLevel;
			row.hide_kind = hide_kind;
			row.setSuppress(suppress);
			row.setGenerated();
			if (key != null) {
				row.setGroupKey(key, unionRow);
			}
			lastDocRow = row;
			for (ReportCell cell : controls) {
				if (cell.isGenerated()) {
					cell.generate(doc, row);
				}
			}
		} else {
			for (ReportCell cell : controls) {
				if (cell.isGenerated()) {
					cell.updateCellValue(doc, row);
				}
			}
		}
		// docRow points at the row just added or updated, including the merge case.
		docRow = row;
		doAfterGenerate(doc, docTable, row);
		return row;
	}
	
	private void generateDataRow(Document doc, DocTable docTable) throws Exception {

		Datamodel dataModel = new Datamodel();
		setupDatamodel(dataModel);		
		// The enumeration calls datamodelStep back for each record, and each of those rows is
		// generated at outline level 0.
		dataModel.enumerate(this);
	}	
	
	public DocRow doGenerate(Document doc, DocTable docTable, int indLevel)  throws Exception {
		if (!isGenerated()) {
			return null;
		}		
		// In the data-bound case the rows come from the enumeration and null is returned.
		// Otherwise the single new or merged row is returned.
		if (hasBindedData) {
			generateDataRow(doc, docTable);
			return null;
		} else {
			return generateRows(doc, docTable, indLevel);
		}
	}

	public void endGenerate(Document doc, DocTable docTable) {
		for(ReportCell cell : controls) {
			cell.endGenerate(doc, docTable);
		}
		docRow = null;
	}
	
	@Override
    public void datamodelStep() throws Exception {
		Document doc = getDocument();
		// Rows made from records always go into the owning table's current DocTable.
		DocTable docTable = table.docTable;
		generateRows(doc, docTable, 0);
	}

	@Override
	public void setupDatamodel(Datamodel dataModel) {
		// The model takes the sources of this row, of every row attached to it, and of both keys
		// when they are present.
		super.setupDatamodel(dataModel);
		for(ReportRow row : union) {
			row.setupDatamodel(dataModel);
		}
		if (groupKey != null) {
			groupKey.setupDatamodel(dataModel);
		}
        if (levelKey != null) {
            levelKey.setupDatamodel(dataModel);
        }
	}	
	
	public DocRow generate(int levels) throws Exception {
		Document doc = getDocument();
		DocTable docTable = table.docTable;		
		return doGenerate(doc, docTable, levels);		
	}	

	public Borders getBorders() {
		return borders;
	}
	
	public TableMargins getMargins() {
		return cellMargins;
	}

	public KeySet getGroupKey() {
		// Created lazily, so callers always get a non-null key set. Generation still treats an
		// empty key as no grouping.
		if (groupKey == null) {
			groupKey = new KeySet(task, null);
		}
		return groupKey;
	}
	
    public KeySet getLevelKey() {
        if (levelKey == null) {
            levelKey = new KeySet(task, null);
        }
        return levelKey;
    }	

	public TableMargins getCellMargins() {
		return cellMargins;
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException {
		assert scope instanceof ReportTable;
		return createRowClone(task, (ReportTable)scope, true);
	}
	
	public ReportRow createRowClone(Task task, ReportTable table, boolean full) throws InformException {
		// Builds a row for the given table with a fresh id and a name that cloneName derives from
		// the table and this name.
		return new ReportRow(task, table, task.generateId(), cloneName(table, getName()));
	}

	public int getRowIndex() {
		return rowIndex;
	}
	
	public DocRow getDocRow() {
		return docRow;
	}
	
    @Override
    public Font getFont() {
        // While onAfterGenerate runs, font and colour are read from and written to the generated
        // DocRow instead of the template.
        if (gdRow != null) {
            return gdRow.getFont();
        }
        return super.getFont();
    }

    @Override
    public int getColor() {
        if (gdRow != null) {
            return gdRow.getColor();
        }
        return super.getColor();        
    }       

    @Override
    public void setColor(int color) {
        if (gdRow != null) {
            gdRow.setColor(color);
        } else {
            super.setColor(color);
        }
    }
    
    public int getHideKind() {
    	return hide_kind;
    }

    public void setHideKind(int val) {
    	hide_kind = val;
    }
    
    public boolean getAutoFilter() {
    	return autoFilter;
    }

    public void setAutoFilter(boolean val) {
    	autoFilter = val;
    }
    
    /**
     * rowType is passed to DocTable.addRow, and hide_kind takes one of the rhk constants and is
     * copied onto each new DocRow.
     */
    public int rowType = ROW_TYPE_DATA;
    public int hide_kind = rhkNone;
	private final Borders borders;	
	final TableMargins cellMargins;
	private int attachedToRowId = 0;
	private boolean autoFilter = false;
	// связанные строки
	private ReportRow unionRow = null;
	private final ArrayList<ReportRow> union = new ArrayList<ReportRow>();  
	// для создания группы
	private KeySet groupKey = null;
    // для уровня
    private KeySet levelKey = null;
	// обработчик данных
	private String onGetData = null;
    // обработчик после генерации строки
	private String onAfterGenerate = null;	
	// таблица, содержащая строку
	final ReportTable table; 
	//	ячейки родительской строки
	ReportCell[] sourceCells = null;	
	// сгенерированная строка
	private DocRow docRow = null;
	/**
	 * Set only while doAfterGenerate is running.
	 */
	private DocRow gdRow = null;
	/**
	 * Anchor for placing the next new DocRow; it is reset in beforeGenerate.
	 */
	private DocRow lastDocRow = null;
	int rowIndex = -1;
	boolean suppress = false;
	
	private static final int TAG_WEB_TABLE_ROW_DEF_MARGINS   = 41;
	private static final int TAG_WEB_TABLE_ROW_ATTACHEDTOROW = 42;
	private static final int TAG_WEB_TABLE_ROW_SUPPRESSION   = 43;
	private static final int TAG_WEB_TABLE_ROW_AUTOFILTER    = 44;
	private static final int TAG_WEB_TABLE_ROW_HIDE_KIND     = 45;
	private static final int TAG_REPORT_ROW_KEY              = 81;
	public static final int  ROW_TYPE_DATA                   = 0;
	public static final int  ROW_TYPE_HEADER                 = 1;
	
	public static final int rhkNone       = 0;
	public static final int rhkExpanded   = 1;
	public static final int rhkCollapsed  = 2;	
	private static final int KEY_TYPE_GROUP = 0;
	private static final int TAG_WEB_TABLE_ROW_ON_GETDATA    = 12;
    private static final int TAG_REPORT_ROW_TYPE = 82;	
    private static final int TAG_REPORT_ROW_ON_AFTERGENERATE = 83;
    private static final int TAG_WEB_LEVEL_KEY = 84;

}
