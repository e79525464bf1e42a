/*
 * Reads and writes a tree control's settings as a tagged stream. loadTaggedContent steps through
 * tags with next and getCurrentTag. Columns, root node, footer and the extra-data group under tag
 * 110 are read through sub-stream readers, other known tags go to their property fields, and
 * unknown tags go to the inherited loadTag. The extra-data group has its own tag numbers 1 to 9,
 * handled by LoadExtraData and written by StoreExtraData. storeTaggedContent writes the header,
 * then every property in a fixed order, and adds the extra-data group only when it produced bytes.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormTree extends DFormControl {
	public DFormTree(int id, int left, int top, int right, int bottom, int options) {
		super(20, id, left, top, right, bottom, options);
	}

	public void loadTaggedContent(TaggedReader in) throws IOException {
		while (in.next()) {
			// Cases are matched by tag number, so their order in the switch does not matter; tag
			// 88 sits after 100 yet is matched the same way.
			switch (in.getCurrentTag())
			{
			case 40:
				columns.loadTaggedContent(in.getSubStreamReader());
				break;
			case 43:
				rootNode.loadTaggedContent(in.getSubStreamReader());
				break;
			case 46:
				showLines.loadTaggedContent(in);
				break;
			case 58:
				// showRoot defaults to true, so its tag is inverted: presence of the empty tag 58
				// means false, and storeTaggedContent writes it only when the value is false.
				showRoot.value = false;
				break;
			case 62:
				nextCellKind.loadTaggedContent(in);
				break;
			case 67:
				// Tags 67, 68, 91, 93 and 95 are payload-free flags; each sets its boolean to
				// true, and the store side writes them with putEmpty only when true.
				readOnly.value = true;
				break;
			case 68:
				fixNode.value = true;
				break;
			case 69:
				indicatorType.loadTaggedContent(in);
				break;
			case 73:
				onSelectionChange.loadTaggedContent(in);
				break;
			case 74:
				lockedColumnsCount.loadTaggedContent(in);
				break;
			case 77:
				modalResult.loadTaggedContent(in);
				break;
			case 79:
				defaultColumnIndex.loadTaggedContent(in);
				break;
			case 80:
				footer.loadTaggedContent(in.getSubStreamReader());
				break;
			case 81:
				onAfterBuild.loadTaggedContent(in);
				break;
			case 82:
				helpNode.loadTaggedContent(in);
				break;
			case 91:
				storeColumnOrder.value = true;
				break;
			case 92:
				columnOrderVersion.loadTaggedContent(in);
				break;
			case 93:
				columnCollapsing.value = true;
				break;
			case 94:
				nullViolationColor.loadTaggedContent(in);
				break;
			case 95:
				unselectedExpand.value = true;
				break;
			case 99:
				helpAnchor.loadTaggedContent(in);
				break;
			case 100:
				onHelp.loadTaggedContent(in);
				break;
			case 88:
				waitLoadMessage.loadTaggedContent(in);
				break;
			case 103:
				searchModuleId.loadTaggedContent(in);
				break;
			case 104:
				searchModuleOutParamId.loadTaggedContent(in);
				break;
			case 105:
				popupMenuLayout.loadTaggedContent(in);
				break;
			case 106:
				popupMenuItems.loadTaggedContent(in);
				break;
			case 108:
				options.loadTaggedContent(in);
				break;
			case 110:
				// Tag 110 wraps a nested stream whose tags are numbered separately, from 1 to 9,
				// so it is handed to LoadExtraData with its own sub-reader.
				LoadExtraData(in.getSubStreamReader());
				break;
			case 112:
				borderVisibility.loadTaggedContent(in);
				break;
			case 113:
				styleId.loadTaggedContent(in);
				break;
			default:
				super.loadTag(in);
				break;
			}
		}
	}

	/**
	 * Reads the nested extra-data stream until next returns false, filling drag, print, visibility
	 * and enter handlers plus a few flags.
	 */
	private void LoadExtraData(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1:
				onDragOver.loadTaggedContent(in);
				break;
			case 2:
				onDragDrop.loadTaggedContent(in);
				break;
			case 3:
				borderStyle.loadTaggedContent(in);
				break;
			case 4:
				// The action set is read as a single int and assigned straight to value, not
				// through loadTaggedContent like the other properties.
				disabledActions.value = in.getInt();
				break;
			case 5:
				minimalRestruct.value = true;
				break;
			case 6:
				serverSearch.value = true;
				break;
			case 7:
				onBeforePrint.loadTaggedContent(in);
				break;
			case 8:
				onColumnVisibilityChange.loadTaggedContent(in);
				break;
			case 9:
				onEnter.loadTaggedContent(in);
				break;
			default:
				// Tags outside 1 to 9 are not rejected; their content is loaded into a new object
				// obtained from addUnhandled.
				addUnhandled().loadTaggedContent(in);
			}
		}
	}

	/**
	 * Calls getHeader with the caller's array, then writes properties with storeTaggedContentAs
	 * without isDefault checks, so whether a default value is skipped is left to each property's
	 * storeTaggedContentAs.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		description.storeTaggedContentAs(22, out);
		showLines.storeTaggedContentAs(46, out);
		if (!showRoot.value)
			out.putEmpty(58);
		// put footer only as non-empty
		footer.storeTaggedContentAsNonEmptyStream(80, out);
		if (columnCollapsing.value)
			out.putEmpty(93);
		// put columns only as non-empty
		columns.storeTaggedContentAsNonEmptyStream(40, out);
		// The root node uses the same non-empty stream call as the footer and columns above.
		rootNode.storeTaggedContentAsNonEmptyStream(43, out);
		nextCellKind.storeTaggedContentAs(62, out);
		if (readOnly.value)
			out.putEmpty(67);
		if (fixNode.value)
			out.putEmpty(68);
		indicatorType.storeTaggedContentAs(69, out);
		onSelectionChange.storeTaggedContentAs(73, out);
		lockedColumnsCount.storeTaggedContentAs(74, out);
		modalResult.storeTaggedContentAs(77, out);
		defaultColumnIndex.storeTaggedContentAs(79, out);
		onAfterBuild.storeTaggedContentAs(81, out);
		if(storeColumnOrder.value)
			out.putEmpty(91);
		columnOrderVersion.storeTaggedContentAs(92, out);
		nullViolationColor.storeTaggedContentAs(94, out);
		if (unselectedExpand.value)
			out.putEmpty(95);
		onHelp.storeTaggedContentAs(100, out);
		// helpAnchor is written only together with a non-default helpNode, although
		// loadTaggedContent accepts tag 99 on its own.
		if (!helpNode.isDefault()) {
			helpNode.storeTaggedContentAs(82, out);
			helpAnchor.storeTaggedContentAs(99, out);
		}
		waitLoadMessage.storeTaggedContentAs(88, out);
		searchModuleId.storeTaggedContentAs(103, out);
		searchModuleOutParamId.storeTaggedContentAs(104, out);
		popupMenuLayout.storeTaggedContentAs(105, out);
		popupMenuItems.storeTaggedContentAs(106, out);
		options.storeTaggedContentAs(108,out);
		// The extra-data properties are first written to an in-memory buffer so that their size
		// can be checked before anything reaches out.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		StoreExtraData(stream);
		// The flush must come before data.size(), or bytes still held by the nested writer would
		// be missed.
		stream.flush();
		// When StoreExtraData produced no bytes, neither tag 110 nor tag 202 is written; otherwise
		// an empty tag 110 is followed by the buffered bytes as a raw tag 202.
		if(data.size()!=0){
			out.putEmpty(110);
			out.putRaw(202,data);
		}
		borderVisibility.storeTaggedContentAs(112,out);
		styleId.storeTaggedContentAs(113, out);
	}

	/**
	 * Uses the same tag numbers 1 to 9 as LoadExtraData, writing flags 5 and 6 only when they are
	 * true.
	 */
	private void StoreExtraData(TaggedWriter out) throws IOException {
		onDragOver.storeTaggedContentAs(1, out);
		onDragDrop.storeTaggedContentAs(2, out);
		borderStyle.storeTaggedContentAs(3, out);
		disabledActions.storeTaggedContentAs(4, out);
		if(minimalRestruct.value)
			out.putEmpty(5);
		if(serverSearch.value)
			out.putEmpty(6);
		onBeforePrint.storeTaggedContentAs(7, out);
		onColumnVisibilityChange.storeTaggedContentAs(8, out);
		onEnter.storeTaggedContentAs(9, out);
	}

	// PROPERTIES
	protected final DPropertyString onDragOver = new DPropertyString(this, "onDragOver", 2097154);
	protected final DPropertyString onDragDrop = new DPropertyString(this, "onDragDrop", 2097154);
	protected final DPropertyString onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
	protected final DPropertyString onColumnVisibilityChange = new DPropertyString(this, "onColumnVisibilityChange", 2097154);
	protected final DPropertyString onEnter = new DPropertyString(this, "onEnter", 2097154);
	protected final DPropertyEnum borderStyle = new DPropertyEnum(this, "borderStyle", 32770, BORDER_STYLE);
	/**
	 * Holds a set of actions that is loaded from tag 4 of the extra data as one raw int.
	 */
	protected final DPropertyEnumSet disabledActions = new DPropertyEnumSet(this, "disabledActions", 32770, TREE_UI_ACTIONS);
	protected final DPropertyBool minimalRestruct = new DPropertyBool(this, "minimalRestruct", 4098, false);
	protected final DPropertyBool serverSearch = new DPropertyBool(this, "serverSearch", 4098, false);
	protected final DPropertyNodeRef helpNode = new DPropertyNodeRef(this, "helpNode", 2);
	/**
	 * Stored and loaded under top-level tag 113, after borderVisibility.
	 */
	protected final DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 2);

	protected final DPropertyInt lockedColumnsCount = new DPropertyInt(this, "lockedColumnsCount", 32770);
	protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770);
	protected final DPropertyInt defaultColumnIndex = new DPropertyInt(this, "defaultColumnIndex", 32770);
	protected final DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
	protected final DPropertyInt columnOrderVersion = new DPropertyInt(this, "columnOrderVersion", 32770);
	protected final DPropertyInt searchModuleId = new DPropertyInt(this, "searchModuleId", 32770);
	protected final DPropertyInt searchModuleOutParamId = new DPropertyInt(this, "searchModuleOutParamId", 32770);
	protected final DPropertyInt options = new DPropertyInt(this, "options", 32770);
	protected final DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);

	protected final DPropertyInt nullViolationColor = new DPropertyInt(this, "nullViolationColor", 49154);

	protected final DPropertyString onSelectionChange = new DPropertyString(this, "onSelectionChange", 2097154);
	protected final DPropertyString onAfterBuild = new DPropertyString(this, "onAfterBuild", 2097154);
	protected final DPropertyString onHelp = new DPropertyString(this, "onHelp", 2097154);
	protected final DPropertyString waitLoadMessage = new DPropertyString(this, "waitLoadMessage", 2097154);

	/**
	 * This is the only boolean here that starts as true, which is why its load and store logic run
	 * the other way round from the other flags.
	 */
	protected final DPropertyBool showRoot = new DPropertyBool(this, "showRoot", 4098, true);
	protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098, false);
	protected final DPropertyBool fixNode = new DPropertyBool(this, "fixNode", 4098, false);
	protected final DPropertyBool storeColumnOrder = new DPropertyBool(this, "storeColumnOrder", 4098, false);
	protected final DPropertyBool unselectedExpand = new DPropertyBool(this, "unselectedExpand", 4098, false);
	protected final DPropertyBool columnCollapsing = new DPropertyBool(this, "columnCollapsing", 4098, false);

	protected final DPropertyEnum showLines = new DPropertyEnum(this, "showLines", 32770, TREE_SHOW_LINES);
	protected final DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 32770, TREE_NEXT_CELL_KIND);
	protected final DPropertyEnum indicatorType = new DPropertyEnum(this, "indicatorType", 32770, TREE_INDICATOR_TYPES);
	protected final DPropertyEnum popupMenuLayout = new DPropertyEnum(this, "popupMenuLayout", 32770, POPUP_MENU_LAYOUT);
	protected final DPropertyEnum popupMenuItems = new DPropertyEnum(this, "popupMenuItems", 32770, TREE_POPUP_MENU_ITEMS);
	/**
	 * Root node, columns and footer are read through sub-stream readers and written only through
	 * storeTaggedContentAsNonEmptyStream.
	 */
	protected final DTreeNode rootNode = new DTreeNode(this, "rootNode");
	protected final DTreeColumns columns = new DTreeColumns(this, "columns");
	protected final DTreeFooter footer = new DTreeFooter(this, "footer");
}
