/*
 * Frame control, passing type 13 to DFormControl, that reads and writes its own datasource,
 * binding, event-script and display properties as numbered tags, handing any tag it does not know
 * to the inherited loadTag. Loading keeps the index of the last added datasource sync and
 * parameter sync so later detail tags attach to that entry. Storing writes the value properties
 * first, then the two nested streams, then empty marker tags for the three flags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormFrame extends DFormControl {

	public DFormFrame(int id, int left, int top, int right, int bottom, int options) {
		super(13, id, left, top, right, bottom, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// indices of the last added sync entries; following tags fill in their details
		int dsSyncObjIndex = -1;
		int paramSyncObjIndex = -1;
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
			// Tag 41 has no payload; its presence alone sets the flag, matching putEmpty(41) in
			// storeTaggedContent.
			case 41: autoSize.value = true; break;
			case 43: datasourceId.loadTaggedContent(in); break;
			case 44: fieldId.loadTaggedContent(in); break;
			case 45: delayLoad.loadTaggedContent(in); break;
			case 46: nodeId.loadTaggedContent(in); break;
			case 47:
				int kind = in.getInt();
				// An out-of-range kind adds no entry and leaves dsSyncObjIndex unchanged, so tags
				// 48 and 49 that follow still target the earlier entry, or -1 if none was added
				// yet.
				if (kind >= 0 && kind < DATASOURCE_SYNC_KINDS.length) {
					dsSyncObjIndex = datasourceSyncList.addDatasourceSync(kind);
				}
				break;
			case 48: datasourceSyncList.setSourceDatasourceId(dsSyncObjIndex, in.getInt()); break;
			case 49: datasourceSyncList.setTagretDatasourceName(dsSyncObjIndex, in.getString()); break;
			// Bindings are read from a nested sub-stream rather than from the current reader.
			case 50: dmBindings.loadTaggedContent(in.getSubStreamReader()); break;
			// Uses the index from the most recent tag 52, so tag 52 must come before 51 for the id
			// to reach a parameter sync entry.
			case 51: datasourceSyncList.setSourceParamId(paramSyncObjIndex, in.getInt()); break;
			case 52: paramSyncObjIndex = datasourceSyncList.addParamSync(in.getString()); break;
			case 53: datasourceSyncList.loadTaggedContent(in.getSubStreamReader()); break;
			case 54: usePrimaryKey.value = true; break;
			case 55: onBeforeLoad.loadTaggedContent(in); break;
			case 56: onAfterLoad.loadTaggedContent(in); break;
			case 57: onShow.loadTaggedContent(in); break;
			case 58: onHide.loadTaggedContent(in); break;
			case 59: autoScroll.value = true; break;
			case 60: recursionLimit.loadTaggedContent(in); break;
			case 61: cacheSize.loadTaggedContent(in); break;
			// Unknown tags fall back to the common control tags handled by DFormControl.
			default: super.loadTag(in); break;
			}
		}
	}
	
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		// The header is filled before any tag is written.
		getHeader(header);
		datasourceId.storeTaggedContentAs(43, out);
		fieldId.storeTaggedContentAs(44, out);
		delayLoad.storeTaggedContentAs(45, out);
		nodeId.storeTaggedContentAs(46, out);
		onBeforeLoad.storeTaggedContentAs(55, out);
		onAfterLoad.storeTaggedContentAs(56, out);
		onShow.storeTaggedContentAs(57, out);
		onHide.storeTaggedContentAs(58, out);
		recursionLimit.storeTaggedContentAs(60, out);
		cacheSize.storeTaggedContentAs(61, out);
		// Both nested lists go out as sub-streams under tags 50 and 53, which the matching cases
		// in loadTaggedContent read back.
		dmBindings.storeTaggedContentAsNonEmptyStream(50, out);
		datasourceSyncList.storeTaggedContentAsNonEmptyStream(53, out);
		// A false flag writes nothing, and loading then leaves it at its default of false.
		if (autoSize.value) {
			out.putEmpty(41);
		}
		if (usePrimaryKey.value) {
			out.putEmpty(54);
		}
		if (autoScroll.value) {
			out.putEmpty(59);
		}
	}

	protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 32770);
	/**
	 * These three flags start false, and loading only ever sets them to true.
	 */
	protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098, false);
	protected final DPropertyBool usePrimaryKey = new DPropertyBool(this, "usePrimaryKey", 4098, false);
	protected final DPropertyBool autoScroll = new DPropertyBool(this, "autoScroll", 4098, false);
	protected final DPropertyBool delayLoad = new DPropertyBool(this, "delayLoad", 32770);
	protected final DPropertyInt cacheSize = new DPropertyInt(this, "cacheSize", 32770);
	protected final DPropertyInt recursionLimit = new DPropertyInt(this, "recursionLimit", 32770);
	protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
	protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
	protected final DPropertyString onBeforeLoad = new DPropertyString(this, "onBeforeLoad", 2097154);
	protected final DPropertyString onAfterLoad = new DPropertyString(this, "onAfterLoad", 2097154);
	protected final DPropertyString onShow = new DPropertyString(this, "onShow", 2097154);
	protected final DPropertyString onHide = new DPropertyString(this, "onHide", 2097154);
	protected final DLaunchBindings dmBindings = new DLaunchBindings(this, "dmBindings");
	protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");

}
