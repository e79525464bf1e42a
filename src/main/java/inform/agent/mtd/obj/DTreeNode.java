/*
 * Maps a tree node definition to and from a tagged binary stream. loadTaggedContent takes tags in
 * whatever order the reader gives them and routes each one to one of the property fields declared
 * at the bottom. storeTaggedContent writes those fields back in one fixed order. Both use the same
 * tag numbers, written in decimal on the read side and in hex on the write side (110 is 0x6E, 54
 * is 0x36). Several boolean settings have no payload: the bare tag means the value differs from
 * its default, and two more settings travel in a nested stream behind tag 110.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DTreeNode extends DObject
{
	/**
	 * Tag numbers used only inside the nested extra-data stream, a numbering separate from the
	 * outer tags.
	 */
	private static final int EXTRA_DL2_PRIV_ALREAD_REC_NODE = 0x01;
	private static final int EXTRA_DL2_PRIV_FULL_LINE_COUNT = 0x02;

	/**
	 * Named node; the name and the third argument are handed to DObject as given.
	 */
	public DTreeNode(DProperty parent, String name)
	{
		super(parent, name, 2);
	}

	/**
	 * Builds a node with a null name and a different third argument to DObject than the named
	 * constructor passes.
	 */
	public DTreeNode(DProperty parent)
	{
		super(parent, null, 32);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Loops until the reader has no more tags and handles only the current tag on each pass,
		// so tag order in the stream does not matter and a repeated tag is processed again.
		while (in.next())
			switch (in.getCurrentTag())
			{
			case 110:
				// Tag 110 carries a nested tagged stream, which LoadExtraData reads through its
				// own sub-stream reader.
				LoadExtraData(in.getSubStreamReader());
				break;

			case 22:
				description.loadTaggedContent(in);
				break;
			case 56:
				rLink.loadTaggedContent(in);
				break;
			case 52:
				recursive.loadTaggedContent(in);
				break;
			case 57:
				conformChild.loadTaggedContent(in);
				break;
			case 61:
				// The enum set is read as a plain int and written straight into value, not through
				// loadTaggedContent.
				disabledActions.value = in.getInt();
				break;
			case 53:
				onSelect.loadTaggedContent(in);
				break;
			case 64:
				onSelecting.loadTaggedContent(in);
				break;
			case 70:
				// Tag 70 both turns drag-and-drop on and carries the copy flag. A one-byte payload
				// is read as the boolean, and any other size leaves copy off, so a bare tag 70
				// gives allowDragDrop true and allowDragDropCopy false.
				allowDragDrop.setValue(true);
				if (in.getCurrentTagSize() == 1)
					allowDragDropCopy.setValue(in.getBoolean(0x46));
				else
					allowDragDropCopy.setValue(false);
				break;
			case 71:
				onDragDropCopy.loadTaggedContent(in);
				break;
			case 72:
				// Payload-free tags (72, 55, 67, 63, 65, 75, 102) only move a field away from its
				// declared default, so a missing tag keeps the default. mark, visible and
				// doubleClickExpand start true and are cleared by their tags.
				mark.value = false;
				break;
			case 31:
				popupMenuId.loadTaggedContent(in);
				break;
			case 54:
				name.loadTaggedContent(in);
				break;
			case 55:
				alwaysExpanded.value = true;
				break;
			case 44:
				nodeId.loadTaggedContent(in);
				break;
			case 45:
				datasourceId.loadTaggedContent(in);
				break;
			case 89:
				imageDatasourceId.loadTaggedContent(in);
				break;
			case 90:
				imageFieldId.loadTaggedContent(in);
				break;
			case 47:
				imageNode.loadTaggedContent(in);
				break;
			case 48:
				imageIndex.loadTaggedContent(in);
				break;
			case 49:
				frameId.loadTaggedContent(in);
				break;
			case 50:
				formId.loadTaggedContent(in);
				break;
			case 51:
				// dmBindings, and below it cells (40) and nodes (41), load from a sub-stream
				// reader rather than from the current tag itself.
				dmBindings.loadTaggedContent(in.getSubStreamReader());
				break;
			case 67:
				readOnly.value = true;
				break;
			case 86:
				onDragDrop.loadTaggedContent(in);
				break;
			case 85:
				onDragOver.loadTaggedContent(in);
				break;
			case 63:
				minimalRestruct.value = true;
				break;
			case 65:
				visible.value = false;
				break;
			case 66:
				onDoubleClick.loadTaggedContent(in);
				break;
			case 97:
				onDropFiles.loadTaggedContent(in);
				break;
			case 96:
				onAllowDrag.loadTaggedContent(in);
				break;
			case 60:
				onGetData.loadTaggedContent(in);
				break;
			case 84:
				onCustomSort.loadTaggedContent(in);
				break;
			case 87:
				parentRecursiveKeyField.loadTaggedContent(in);
				break;
			case 76:
				altKeyId.loadTaggedContent(in);
				break;
			case 154:
				accessRights.loadTaggedContent(in);
				break;
			case 40:
				cells.loadTaggedContent(in.getSubStreamReader());
				break;
			case 41:
				nodes.loadTaggedContent(in.getSubStreamReader());
				break;
			case 78:
				recursiveNodeId.loadTaggedContent(in);
				break;
			case 75:
				doubleClickExpand.value = false;
				break;
			case 102:
				fullLine.value = true;
				break;
			case 98:
				recursiveKeyField.loadTaggedContent(in);
				break;
			case 101:
				onBuild.loadTaggedContent(in);
				break;
			case 107:
				onAfterBuild.loadTaggedContent(in);
				break;
			case 109:
				onExit.loadTaggedContent(in);
				break;
			case 111:
				debugHint.loadTaggedContent(in);
				break;

			default:
				// Any tag without a case here is passed to the object returned by addUnhandled.
				addUnhandled().loadTaggedContent(in);
			}
	}

	/**
	 * Reads the nested block behind tag 110, using the small tag numbers declared at the top
	 * instead of the outer ones.
	 */
	private void LoadExtraData(TaggedReader in) throws IOException
	{
		while (in.next())
			switch (in.getCurrentTag())
			{
			case EXTRA_DL2_PRIV_ALREAD_REC_NODE:
				// Tag 0x01 has no payload; its presence alone sets the flag.
				isFirstRecursiveNode.value = true;
				break;

			case EXTRA_DL2_PRIV_FULL_LINE_COUNT:
				lineCount.loadTaggedContent(in);
				// lineCount is clamped to at least 1, so a stored 0 or -5 loads as 1.
				if (lineCount.value < 1)
					lineCount.value = 1;
				break;

			default:
				addUnhandled().loadTaggedContent(in);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Writes fields in a fixed order, independent of the order they were read in; each tag
		// here is the hex form of the case that loads the same field.
		nodeId.storeTaggedContentAs(0x2C, out);
		name.storeTaggedContentAs(0x36, out);
		imageDatasourceId.storeTaggedContentAs(0x59, out);
		imageFieldId.storeTaggedContentAs(0x5A, out);
		imageNode.storeTaggedContentAs(0x2F, out);
		imageIndex.storeTaggedContentAs(0x30, out);
		frameId.storeTaggedContentAs(0x31, out);
		formId.storeTaggedContentAs(0x32, out);
		// dmBindings is written only when it differs from its default.
		if (!dmBindings.isDefault())
			dmBindings.storeTaggedContentAsNonEmptyStream(0x33, out);
		description.storeTaggedContentAs(0x16, out);
		conformChild.storeTaggedContentAs(0x39, out);
		recursive.storeTaggedContentAs(0x34, out);
		rLink.storeTaggedContentAs(0x38, out);
		disabledActions.storeTaggedContentAs(0x3D, out);
		onSelect.storeTaggedContentAs(0x35, out);
		onSelecting.storeTaggedContentAs(0x40, out);
		onGetData.storeTaggedContentAs(0x3C, out);
		onDoubleClick.storeTaggedContentAs(0x42, out);
		onCustomSort.storeTaggedContentAs(0x54, out);
		// Flag tags are written only when the value differs from its default, mirroring the load
		// side. That means true for alwaysExpanded, minimalRestruct, readOnly and fullLine, and
		// false for mark, doubleClickExpand and visible.
		if (alwaysExpanded.value)
			out.putEmpty(0x37);
		if (minimalRestruct.value)
			out.putEmpty(0x3F);
		if (readOnly.value)
			out.putEmpty(0x43);
		accessRights.storeTaggedContentAs(0x9A, out);
		// The copy flag goes under tag 0x46, the same tag whose presence switches allowDragDrop on
		// when loading, and is written only while allowDragDrop is set.
		if (allowDragDrop.value)
			allowDragDropCopy.storeTaggedContentAs(0x46, out);
		onDragDropCopy.storeTaggedContentAs(0x47, out);
		onDragOver.storeTaggedContentAs(0x55, out);
		onDragDrop.storeTaggedContentAs(0x56, out);
		onAllowDrag.storeTaggedContentAs(0x60, out);
		onDropFiles.storeTaggedContentAs(0x61, out);
		onBuild.storeTaggedContentAs(0x65, out);
		onAfterBuild.storeTaggedContentAs(0x6B, out);
		onExit.storeTaggedContentAs(0x6D, out);
		popupMenuId.storeTaggedContentAs(0x1F, out);
		if (!mark.value)
			out.putEmpty(0x48);
		if (!doubleClickExpand.value)
			out.putEmpty(0x4B);
		datasourceId.storeTaggedContentAs(0x2D, out);
		// The three key-field settings are written only when datasourceId is not at its default,
		// while load accepts them regardless. With a default datasourceId they are not written
		// back.
		if (!datasourceId.isDefault())
		{
			altKeyId.storeTaggedContentAs(0x4C, out);
			parentRecursiveKeyField.storeTaggedContentAs(0x57, out);
			recursiveKeyField.storeTaggedContentAs(0x62, out);
		}
		cells.storeTaggedContentAsNonEmptyStream(0x28, out);
		nodes.storeTaggedContentAsNonEmptyStream(0x29, out);
		recursiveNodeId.storeTaggedContentAs(0x4E, out);
		if (!visible.value)
			out.putEmpty(0x41);
		if (fullLine.value)
			out.putEmpty(0x66);
		debugHint.storeTaggedContentAs(0x6F, out);
		// The extra data is built in a separate in-memory stream first, so the 0x6E marker can be
		// left out when StoreExtraData writes nothing.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		StoreExtraData(stream);
		// Flushed before the size check so that bytes still held by the writer count toward data.
		stream.flush();
		if (data.size() != 0)
		{
			// A non-empty block is written as an empty 0x6E tag followed by the raw buffer under
			// 0xCA. On load, tag 110 (0x6E) is where getSubStreamReader is called.
			out.putEmpty(0x6E);
			out.putRaw(0xCA, data);
		}
	}

	/**
	 * Writes each extra setting only when it differs from what load yields without it.
	 * isFirstRecursiveNode is written when true, and lineCount when above 1, since load turns
	 * anything below 1 into 1.
	 */
	private void StoreExtraData(TaggedWriter out) throws IOException
	{
		if (isFirstRecursiveNode.value)
			out.putEmpty(EXTRA_DL2_PRIV_ALREAD_REC_NODE);
		if (lineCount.value > 1)
			lineCount.storeTaggedContentAs(EXTRA_DL2_PRIV_FULL_LINE_COUNT, out);
	}

	/**
	 * Properties read and written by the methods above; each is constructed with this node as its
	 * parent and a name matching the field.
	 */
	protected final DPropertyNodeRef imageNode = new DPropertyNodeRef(this, "imageNode", 2);
	protected final DPropertyNodeRef formId = new DPropertyNodeRef(this, "formId", 2);
	
	protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString onSelect = new DPropertyString(this, "onSelect", 2097154);
	protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
	protected final DPropertyString onDoubleClick = new DPropertyString(this, "onDoubleClick", 2097154);
	protected final DPropertyString onCustomSort = new DPropertyString(this, "onCustomSort", 2097154);
	protected final DPropertyString onSelecting = new DPropertyString(this, "onSelecting", 2097154);
	protected final DPropertyString onDragDropCopy = new DPropertyString(this, "onDragDropCopy", 2097154);
	protected final DPropertyString onDragOver = new DPropertyString(this, "onDragOver", 2097154);
	protected final DPropertyString onDragDrop = new DPropertyString(this, "onDragDrop", 2097154);
	protected final DPropertyString onAllowDrag = new DPropertyString(this, "onAllowDrag", 2097154);
	protected final DPropertyString onDropFiles = new DPropertyString(this, "onDropFiles", 2097154);
	protected final DPropertyString onBuild = new DPropertyString(this, "onBuild", 2097154);
	protected final DPropertyString onAfterBuild = new DPropertyString(this, "onAfterBuild", 2097154);
	protected final DPropertyString onExit = new DPropertyString(this, "onExit", 2097154);
	protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
	
	protected final DPropertyInt nodeId = new DPropertyInt(this, "nodeId", 32768);
	protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
	protected final DPropertyInt debugHint = new DPropertyInt(this, "debugHint", 32770);
	protected final DPropertyInt imageDatasourceId = new DPropertyInt(this, "imageDatasourceId", 32770);
	protected final DPropertyInt imageFieldId = new DPropertyInt(this, "imageFieldId", 32770);
	protected final DPropertyInt imageIndex = new DPropertyInt(this, "imageIndex", 32770);
	protected final DPropertyInt frameId = new DPropertyInt(this, "frameId", 32770);
	protected final DPropertyInt rLink = new DPropertyInt(this, "rLink", 32770);
	protected final DPropertyInt popupMenuId = new DPropertyInt(this, "popupMenuId", 32770);
	protected final DPropertyInt altKeyId = new DPropertyInt(this, "altKeyId", 32770);
	protected final DPropertyInt recursiveNodeId = new DPropertyInt(this, "recursiveNodeId", 32770);
	protected final DPropertyInt parentRecursiveKeyField = new DPropertyInt(this, "parentRecursiveKeyField", 32770);
	/**
	 * recursiveKeyField is the only int property here given a fourth argument, -1.
	 */
	protected final DPropertyInt recursiveKeyField = new DPropertyInt(this, "recursiveKeyField", 32770, -1);
	protected final DPropertyInt lineCount = new DPropertyInt(this, "lineCount", 32770);
	
	protected final DPropertyBool recursive = new DPropertyBool(this, "recursive", 32770);
	protected final DPropertyBool conformChild = new DPropertyBool(this, "conformChild", 32770);
	/**
	 * The fourth argument matches the state a missing flag tag leaves the field in: false here,
	 * true for mark, doubleClickExpand and visible.
	 */
	protected final DPropertyBool alwaysExpanded = new DPropertyBool(this, "alwaysExpanded", 4098, false);
	protected final DPropertyBool minimalRestruct = new DPropertyBool(this, "minimalRestruct", 4098, false);
	protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098, false);
	protected final DPropertyBool allowDragDrop = new DPropertyBool(this, "allowDragDrop", 4098, false);
	/**
	 * allowDragDropCopy has no tag of its own and is set only through tag 70, together with
	 * allowDragDrop.
	 */
	protected final DPropertyBool allowDragDropCopy = new DPropertyBool(this, "allowDragDropCopy", 512, false);
	protected final DPropertyBool fullLine = new DPropertyBool(this, "fullLine", 4098, false);
	protected final DPropertyBool isFirstRecursiveNode = new DPropertyBool(this, "isFirstRecursiveNode", 4098, false);
	protected final DPropertyBool mark = new DPropertyBool(this, "mark", 4098, true);
	protected final DPropertyBool doubleClickExpand = new DPropertyBool(this, "doubleClickExpand", 4098, true);
	protected final DPropertyBool visible = new DPropertyBool(this, "visible", 4098, true);

	/**
	 * Filled from a raw int in loadTaggedContent and written back under tag 0x3D.
	 */
	protected final DPropertyEnumSet disabledActions = new DPropertyEnumSet(this, "disabledActions", 32770, TREE_NODE_UI_ACTIONS);

	/**
	 * Child node and cell collections, loaded from sub-streams 41 and 40 and written with
	 * storeTaggedContentAsNonEmptyStream.
	 */
	protected final DTreeNodes nodes = new DTreeNodes(this, "nodes");
	protected final DTreeNodeCells cells = new DTreeNodeCells(this, "cells");
	protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
	protected final DLaunchBindings dmBindings = new DLaunchBindings(this, "dmBindings");
}
