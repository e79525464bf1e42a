/*
 * Reads and writes the tagged-stream form of a grid control, holding each setting in a property
 * field owned by this control. loadTaggedContent presets modalResult and then hands every tag to
 * loadTag, which routes known tags to one field and the rest to DFormControl. Tag 147 opens a
 * nested stream that LoadExtraData reads. storeTaggedContent writes the same fields back and packs
 * the extended settings, through StoreExtraData, into a separate buffer that is written out only
 * when it is non-empty. The nested SortColumnList holds the sort columns, which are rebuilt during
 * load from flat tag 30/31 pairs.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Passes kind 11 to DFormControl; all settings live in the final property fields at the end of the
 * class, each built with this control as its owner.
 */
public class DFormGrid extends DFormControl {
	
	/**
	 * Array of the grid's sort columns, created with flags 2. Stream loading fills it through
	 * AddLoad and setDirectionLast, while script loading and assignment go through
	 * loadScriptArrayItem and doAssign.
	 */
	private static class SortColumnList extends DArray {
		public SortColumnList(DProperty object, String name) {
			super(object, name, 2);
		}
		@Override
		public DProperty loadScriptArrayItem(Object obj) {
			SortColumn item = new SortColumn(this);
			item.loadScriptValue(obj);
			return item;
		}
		@Override
		protected void doAssign(DItem source) {
			if (checkAssignType(source, getClass())) {
				for (DProperty sourceProperty : ((SortColumnList)source).properties) {
					if (checkAssignType(sourceProperty, SortColumn.class)) {
						SortColumn sourceColumn = (SortColumn) sourceProperty;
						SortColumn column = new SortColumn(this);
						column.assign(sourceColumn);
						properties.add(column);
					}
				}
			}
		}
		@Override
		public DProperty getDefaultArrayItem() {
			return new SortColumn(this);
		}
		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			for (DProperty p : properties) {
				p.storeTaggedContent(out);
			}
		}
		
		/**
		 * Sets the direction of the column most recently added by AddLoad. A direction tag that
		 * arrives before any column id does nothing, because lastColumn is still null.
		 */
		public void setDirectionLast(int direction) {
			if (lastColumn != null)
				lastColumn.sortDirection.loadScriptValue(direction);
		}
		
		/**
		 * Appends a column with the given id and makes it the target of the next setDirectionLast.
		 * Example: extended tags 30(5), 31(1), 30(7) give two columns with ids 5 and 7; only the
		 * first gets direction 1, and the second keeps its initial direction.
		 */
		public void AddLoad(int id) {
			SortColumn column = new SortColumn(this);
			column.columnId.value = id;
			properties.add(column);
			lastColumn = column;
		}
		
		/**
		 * Set only by AddLoad; doAssign and loadScriptArrayItem leave it unchanged.
		 */
		protected SortColumn lastColumn = null;
	
		/**
		 * One sort entry with no name of its own: a column id and a direction taken from
		 * SORT_DIRECTION_NAMES.
		 */
		private static class SortColumn extends DObject {
			public SortColumn(DProperty object) {
				super(object, null, 32);
			}
			@Override
			public void storeTaggedContent(TaggedWriter out) throws IOException {
				columnId.storeTaggedContentAs(30, out);
				sortDirection.storeTaggedContentAs(31, out);
			}
			protected final DPropertyInt columnId = new DPropertyInt(this, "columnId", 32770);
			protected final DPropertyEnum sortDirection = new DPropertyEnum(this, "sortDirection", 32768, SORT_DIRECTION_NAMES);
		}
	}

	public DFormGrid(int id, int left, int top, int right, int bottom, int options) {
		super(11, id, left, top, right, bottom, options);
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		modalResult.setValue(1);
		while (in.next())
			loadTag(in);
	}

	@Override
	public void loadTag(TaggedReader in) throws IOException {
		// Tags not listed here fall through to DFormControl.loadTag, including 22, which
		// storeTaggedContent writes for description.
		switch (in.getCurrentTag()) {
		case 78:
			nextCellKind.loadTaggedContent(in);
			break;
		case 75:
			// Tag 75 carries no value and selects indicator type 3. Store writes indicatorType
			// only under tag 95, so a stream read with tag 75 is saved back as tag 95 holding 3.
			indicatorType.value = 3;
			break;
		case 95:
			indicatorType.loadTaggedContent(in);
			break;
		case 77:
			lockedColsCount.loadTaggedContent(in);
			break;
		case 131:
			lockedRowsCount.loadTaggedContent(in);
			break;
		case 53:
			readOnly.loadTaggedContent(in);
			break;
		case 41:
			// Columns 
			columns.columnsCount = in.getInt();
			columns.loadTaggedContent(in);
			break;
		case 24:
			onGetRowData.loadTaggedContent(in);
			break;
		case 50:
			datasourceId.loadTaggedContent(in);
			break;
		case 132:
			defaultColIndex.loadTaggedContent(in);
			break;
		case 47:
			defaultColWidth.loadTaggedContent(in);
			break;

		case 48:
			defaultRowHeight.loadTaggedContent(in);
			break;
		case 110:
			onSelectionChange.loadTaggedContent(in);
			break;
		case 135:
			onSelected.loadTaggedContent(in);
			break;
		case 141:
			onDropFiles.loadTaggedContent(in);
			break;
		case 113:
			onDoubleClick.loadTaggedContent(in);
			break;
		case 101:
			color2.loadTaggedContent(in);
			break;
		case 80: {
			// The footer is read only when a content stream follows
			int nextTag = in.getNextTag();
			in.tagback();
			if (nextTag == 202)
				footer.loadTaggedContent(in.getSubStreamReader());
			break;
		}
		case 89:
			noFocusSelected.loadTaggedContent(in);
			break;
		case 72:
			modalResult.loadTaggedContent(in);
			break;
		case 32:
			onEnter.loadTaggedContent(in);
			break;
		case 33:
			onExit.loadTaggedContent(in);
			break;
		case 111:
			// Presence-only tags such as 111, 133 and 42 just set their flag; store writes them as
			// empty tags only when the flag is true.
			needDragging.value = true;
			break;
		case 99:
			// disabledActions, like popupMenuItems and hiddenBorders, takes the raw integer
			// directly as its set value.
			disabledActions.value = in.getInt();
			break;
		case 38:
			onHelp.loadTaggedContent(in);
			break;
		case 133:
			smartArrows.value = true;
			break;
		case 139:
			helpNode.loadTaggedContent(in);
			break;
		case 94:
			hideHeader.loadTaggedContent(in);
			break;
		case 96:
			hideCursor.loadTaggedContent(in);
			break;
		case 140:
			oneRecordSelect.loadTaggedContent(in);
			break;
		case 43:
			tabOrder.loadTaggedContent(in);
			break;
		case 42:
			tabStop.value = true;
			break;
		case 144:
			onCustomSort.loadTaggedContent(in);
			break;
		case 147:
			// The extended settings are read as a nested stream; storeTaggedContent emits them as
			// an empty 147 followed by a raw 202 block.
			LoadExtraData(in.getSubStreamReader());
			break;
		case 105:
			waitLoadMessage.loadTaggedContent(in);
			break;
		case 152: 
			// Tags 152 and 153 are accepted here, but storeTaggedContent writes these two values
			// only inside the extended block, as tags 14 and 15.
			popupMenuLayout.loadTaggedContent(in);
			break;
		case 153:
			popupMenuItems.value = in.getInt();
			break;
		default:
			super.loadTag(in);
		}
	}

	/**
	 * Reads every tag of the nested stream; there is no default branch, so unlisted tags are
	 * skipped silently. Numbers such as 24, 32 and 113 also appear in loadTag with other meanings,
	 * which is fine because this switch only sees the nested stream.
	 */
	private void LoadExtraData(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 2:
				storeColumnOrder.value = true;
				break;
			case 3:
				columnOrderVersion.loadTaggedContent(in);
				break;
			case 4:
				nullViolationColor.loadTaggedContent(in);
				break;
			case 5:
				hiddenBorders.value = in.getInt();
				break;
			case 6:
				columnCollapsing.value = true;
				break;
			case 7:
				helpAnchor.loadTaggedContent(in);
				break;
			case 8:
				searchModuleId.loadTaggedContent(in);
				break;
			case 9:
				searchModuleOutParamId.loadTaggedContent(in);
				break;
			case 10:
				onCanSelect.loadTaggedContent(in);
				break;
			case 11:
				borderStyleId.loadTaggedContent(in);
				break;
			// Written back by StoreExtraData under the same tag, so this value is kept when the
			// control is saved again.
			case 12:
				lockedColumns.loadTaggedContent(in);
				break;
			case 14: 
				popupMenuLayout.loadTaggedContent(in);
				break;
			case 15:
				popupMenuItems.value = in.getInt();
				break;
			case 16:
				cannotSelectRows.value = true;
				break;
			case 17:
				lazySummaryEvaluation.value = true;
				break;
			case 25:
				alwaysShowFastFilter.value = true;
				break;
			case 19:
				rowColorDatasourceId.loadTaggedContent(in);
				break;
			case 20:
				rowColorFieldId.loadTaggedContent(in);
				break;
			case 21:
				textColorDatasourceId.loadTaggedContent(in);
				break;
			case 22:
				textColorFieldId.loadTaggedContent(in);
				break;
			case 113:
				onFilterShow.loadTaggedContent(in);
				break;
			case 23:
				onBeforePrint.loadTaggedContent(in);
				break;
			case 24:
				onColumnVisibilityChange.loadTaggedContent(in);
				break;
			case 26:
				dataFilterParamsKind.loadTaggedContent(in);
				break;
			case 27:
				alwaysShowFilterButton.value = true;
				break;
			case 28:
				borderVisibility.loadTaggedContent(in);
				break;
			case 29:
				styleId.loadTaggedContent(in);
				break;
			case 32:
				customSort.loadTaggedContent(in);
				break;
			case 30:
				// Tags 30 and 31 repeat once per sort column and must come in id-then-direction
				// order, as SortColumn.storeTaggedContent writes them.
				sortList.AddLoad(in.getInt());
				break;
			case 31:
				sortList.setDirectionLast(in.getInt());
				break;
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		tabOrder.storeTaggedContentAs(43, out);
		if (tabStop.value) {
			out.putEmpty(42);
		}
		defaultColWidth.storeTaggedContentAs(47, out);
		defaultRowHeight.storeTaggedContentAs(48, out);
		datasourceId.storeTaggedContentAs(50, out);
		onGetRowData.storeTaggedContentAs(24, out);
		onCustomSort.storeTaggedContentAs(144, out);
		waitLoadMessage.storeTaggedContentAs(105, out);
		// Columns are written only when there is at least one; otherwise no column data appears,
		// and loading leaves columns as constructed.
		if (!columns.isEmpty())
			columns.storeTaggedContent(out);

		description.storeTaggedContentAs(22, out);
		modalResult.storeTaggedContentAs(72, out);
		disabledActions.storeTaggedContentAs(99, out);
		if (hideHeader.value)
			out.putEmpty(94);
		if (hideCursor.value)
			out.putEmpty(96);
		indicatorType.storeTaggedContentAs(95, out);
		lockedColsCount.storeTaggedContentAs(77, out);
		lockedRowsCount.storeTaggedContentAs(131, out);
		nextCellKind.storeTaggedContentAs(78, out);
		footer.storeTaggedContentAsNonEmptyStream(80, out);
		noFocusSelected.storeTaggedContentAs(89, out);
		color2.storeTaggedContentAs(101, out);
		onSelectionChange.storeTaggedContentAs(110, out);
		onSelected.storeTaggedContentAs(135, out);
		onDropFiles.storeTaggedContentAs(141, out);
		onDoubleClick.storeTaggedContentAs(113, out);
		onEnter.storeTaggedContentAs(32, out);
		onExit.storeTaggedContentAs(33, out);
		if (needDragging.value)
			out.putEmpty(111);
		defaultColIndex.storeTaggedContentAs(132, out);
		if (smartArrows.value)
			out.putEmpty(133);
		onHelp.storeTaggedContentAs(38, out);
		helpNode.storeTaggedContentAs(139, out);
		if (oneRecordSelect.value)
			out.putEmpty(140);
		
		// The extended settings go to a separate in-memory writer first so their size is known.
		// Flushing before the size check makes sure everything StoreExtraData wrote is counted.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		StoreExtraData(stream);
		stream.flush();
		// When no extended value wrote anything, both 147 and 202 are omitted; loadTag then never
		// calls LoadExtraData and the extended fields keep their initial values.
		if (data.size() != 0) {
			out.putEmpty(147);
			out.putRaw(202, data);
		}
		
		
		readOnly.storeTaggedContentAs(53, out);
	}

	/**
	 * Writes the extended settings under the same numbers LoadExtraData reads, ending with the
	 * sort columns as 30/31 pairs. Boolean flags become empty tags only when true.
	 */
	private void StoreExtraData(TaggedWriter out) throws IOException {
		if (storeColumnOrder.value)
			out.putEmpty(2);
		columnOrderVersion.storeTaggedContentAs(3, out);
		nullViolationColor.storeTaggedContentAs(4, out);
		hiddenBorders.storeTaggedContentAs(5, out);
		if (columnCollapsing.value)
			out.putEmpty(6);
		helpAnchor.storeTaggedContentAs(7, out);
		searchModuleId.storeTaggedContentAs(8, out);
		searchModuleOutParamId.storeTaggedContentAs(9, out);
		onCanSelect.storeTaggedContentAs(10, out);
		borderStyleId.storeTaggedContentAs(11, out);
		lockedColumns.storeTaggedContentAs(12, out);
		popupMenuLayout.storeTaggedContentAs(14, out);
		popupMenuItems.storeTaggedContentAs(15, out);
		if (cannotSelectRows.value)
			out.putEmpty(16);
		if (lazySummaryEvaluation.value)
			out.putEmpty(17);
		dataFilterParamsKind.storeTaggedContentAs(26, out);
		if (alwaysShowFilterButton.value)
			out.putEmpty(27);
		rowColorDatasourceId.storeTaggedContentAs(19, out);
		rowColorFieldId.storeTaggedContentAs(20, out);
		textColorDatasourceId.storeTaggedContentAs(21, out);
		textColorFieldId.storeTaggedContentAs(22, out);
		onFilterShow.storeTaggedContentAs(113, out);
		onBeforePrint.storeTaggedContentAs(23, out);
		onColumnVisibilityChange.storeTaggedContentAs(24, out);
		if (alwaysShowFastFilter.value)
			out.putEmpty(25);
		borderVisibility.storeTaggedContentAs(28, out);
		styleId.storeTaggedContentAs(29, out);
		customSort.storeTaggedContentAs(32, out);
		sortList.storeTaggedContent(out);
	}
	
	protected final DPropertyNodeRef helpNode = new DPropertyNodeRef(this, "helpNode", 2);
	protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, false);
	protected final DPropertyBool hideHeader = new DPropertyBool(this, "hideHeader", 4098, false);
	protected final DPropertyBool hideCursor = new DPropertyBool(this, "hideCursor", 4098, false);
	protected final DPropertyBool oneRecordSelect = new DPropertyBool(this, "oneRecordSelect", 4098, false);
	protected final DPropertyBool smartArrows = new DPropertyBool(this, "smartArrows", 4098, false);
	protected final DPropertyBool needDragging = new DPropertyBool(this, "needDragging", 4098, false);
	protected final DPropertyBool selectionFooter = new DPropertyBool(this, "selectionFooter", 4098, false);
	protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
	protected final DPropertyBool noFocusSelected = new DPropertyBool(this, "noFocusSelected", 2, true);
	protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
	protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
	/**
	 * Preset to 1 by loadTaggedContent before any tag is read.
	 */
	protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 33280);
	protected final DPropertyInt lockedRowsCount = new DPropertyInt(this, "lockedRowsCount", 32770);
	protected final DPropertyInt lockedColsCount = new DPropertyInt(this, "lockedColsCount", 32770);
	protected final DPropertyInt defaultColIndex = new DPropertyInt(this, "defaultColIndex", 32770);
	protected final DPropertyInt defaultColWidth = new DPropertyInt(this, "defaultColWidth", 32770);
	protected final DPropertyInt defaultRowHeight = new DPropertyInt(this, "defaultRowHeight", 32770);
	protected final DPropertyInt color2 = new DPropertyInt(this, "color2", 49154);
	protected final DPropertyString onCustomSort = new DPropertyString(this, "onCustomSort", 2097154);
	protected final DPropertyString onGetRowData = new DPropertyString(this, "onGetRowData", 2097154);
	protected final DPropertyString onSelectionChange = new DPropertyString(this, "onSelectionChange", 2097154);
	protected final DPropertyString onSelected= new DPropertyString(this, "onSelected", 2097154);
	protected final DPropertyString onDropFiles = new DPropertyString(this, "onDropFiles", 2097154);
	protected final DPropertyString onDoubleClick = new DPropertyString(this, "onDoubleClick", 2097154);
	protected final DPropertyString onEnter = new DPropertyString(this, "onEnter", 2097154);
	protected final DPropertyString onExit = new DPropertyString(this, "onExit", 2097154);
	protected final DPropertyString onHelp = new DPropertyString(this, "onHelp", 2097154);
	protected final DPropertyString waitLoadMessage = new DPropertyString(this, "waitLoadMessage", 2097154);
	/**
	 * Also set to 3 by the value-less tag 75.
	 */
	protected final DPropertyEnum indicatorType = new DPropertyEnum(this, "indicatorType", 32770, 1, GRID_INDICATOR_TYPES);
	protected final DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 33280, GRID_NEXT_CELL_KIND);
	protected final DPropertyEnumSet disabledActions = new DPropertyEnumSet(this, "disabledActions", 32770, GRID_UI_ACTIONS);
	protected final DPropertyInt columnOrderVersion = new DPropertyInt(this, "columnOrderVersion", 32770);
	protected final DPropertyInt searchModuleId = new DPropertyInt(this, "searchModuleId", 32770);
	protected final DPropertyInt searchModuleOutParamId = new DPropertyInt(this, "searchModuleOutParamId", 32770);
	/**
	 * Kept in the extended block under tag 12, separate from lockedColsCount, which uses tag 77 in
	 * the main stream.
	 */
	protected final DPropertyInt lockedColumns = new DPropertyInt(this, "lockedColumns", 32770);
	protected final DPropertyInt rowColorDatasourceId = new DPropertyInt(this, "rowColorDatasourceId", 32770);
	protected final DPropertyInt rowColorFieldId = new DPropertyInt(this, "rowColorFieldId", 32770);
	protected final DPropertyInt textColorDatasourceId = new DPropertyInt(this, "textColorDatasourceId", 32770);
	protected final DPropertyInt textColorFieldId = new DPropertyInt(this, "textColorFieldId", 32770);
	protected final DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
	protected final DPropertyInt borderStyleId = new DPropertyInt(this,"borderStyleId", 32770);
	protected final DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);
	protected final DPropertyInt nullViolationColor = new DPropertyInt(this, "nullViolationColor", 49154);
	protected final DPropertyBool storeColumnOrder = new DPropertyBool(this, "storeColumnOrder", 4098, false);
	protected final DPropertyBool columnCollapsing = new DPropertyBool(this, "columnCollapsing", 4098, false);
	protected final DPropertyBool cannotSelectRows = new DPropertyBool(this, "cannotSelectRows", 4098, false);
	protected final DPropertyBool lazySummaryEvaluation = new DPropertyBool(this, "lazySummaryEvaluation", 4098, false);
	protected final DPropertyBool alwaysShowFilterButton = new DPropertyBool(this, "alwaysShowFilterButton", 4098, false);
	protected final DPropertyBool alwaysShowFastFilter = new DPropertyBool(this, "alwaysShowFastFilter", 4098, false);
	protected final DPropertyBool customSort = new DPropertyBool(this, "customSort", 32770);
	protected final DPropertyString onFilterShow = new DPropertyString(this, "onFilterShow", 2097154);
	protected final DPropertyString onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
	protected final DPropertyString onColumnVisibilityChange = new DPropertyString(this, "onColumnVisibilityChange", 2097154);
	protected final DPropertyString onCanSelect = new DPropertyString(this, "onCanSelect", 2097154);
	protected final DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 2);
	protected final DPropertyEnum dataFilterParamsKind = new DPropertyEnum(this, "dataFilterParamsKind", 32770, GRID_DATA_FILTER_PARAMS_KIND);
	/**
	 * Readable from main tag 152 or extended tag 14, but written only as 14; popupMenuItems below
	 * behaves the same way with 153 and 15.
	 */
	protected final DPropertyEnum popupMenuLayout = new DPropertyEnum(this, "popupMenuLayout", 32770, POPUP_MENU_LAYOUT);
	protected final DPropertyEnumSet hiddenBorders = new DPropertyEnumSet(this, "hiddenBorders", 32770, GRID_BORDERS);
	protected final DPropertyEnumSet popupMenuItems = new DPropertyEnumSet(this, "popupMenuItems", 32770, GRID_POPUP_MENU_ITEMS);
	/**
	 * Filled during stream loading only through the extended 30/31 tags, and written at the very
	 * end of StoreExtraData.
	 */
	private final SortColumnList sortList = new SortColumnList(this, "sortList");
	protected final DGridColumns columns = new DGridColumns(this, "columns");
	protected final DGridFooter footer = new DGridFooter(this, "footer");
	
}
