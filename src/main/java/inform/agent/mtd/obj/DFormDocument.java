/*
 * Reads and writes the settings of a document form control as a tagged stream. loadTaggedContent
 * dispatches each tag to a property field and sets the two presence flags, readonly and
 * scrollToEnd. It unpacks the visibility section into two lists of DVisibilityItem, and passes
 * other tags to the base class's loadTag. storeTaggedContent writes each property only when it is
 * not default (the description only when non-empty), then rebuilds the nested visibility block
 * with storeVisibility, then the presence flags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormDocument extends DFormControl {
	public DFormDocument(int objid, int l, int t, int r, int b, int options) {
		super(27, objid, l, t, r, b, options);
	}

	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Runs until getNextTag returns 0. Any tag not listed falls through to the base class.
		for (int tag; (tag=in.getNextTag())!=0;) switch (tag) {
		case 1: //DocDatasourceID
			datasourceId.loadTaggedContent(in);
			break;
		case 2: //DocDatasourceField
			datasourceField.loadTaggedContent(in);
			break;
		case 3: //DocReadonly
			// Presence of tag 3 alone marks the document read-only. Store writes tag 3 only when
			// readonly is true.
			readonly.value = true; break;
		case 4: //DocVisibility
			// Skips the empty marker and opens the following block as a nested stream. Inside it,
			// tag 4 (groups) or tag 5 (items) each wrap a further stream of boolean entries keyed
			// by their own tag. The inner loop reuses tag, which is harmless because the outer
			// loop reassigns it from getNextTag before its next switch.
			in.skip();
			for (TaggedReader sub = in.getStreamReader(); (tag=sub.getNextTag())!=0;) {
				switch (tag) {
					case 4: case 5: //DocVisityGruops or DocVisibilityItems
						sub.skip();
						for (TaggedReader sub2 = sub.getStreamReader();sub2.next();) {
						// Each entry becomes one item. For example, an entry with tag 12 holding
						// true gives tlbValue 1 and tlbCurrentTag 12. Tag 5 entries go to the
						// items list and tag 4 entries to the groups list.
						DVisibilityItem vItem = new DVisibilityItem(this);
						vItem.tlbValue.value = sub2.getBoolean() ? 1 : 0;
						vItem.tlbCurrentTag.value = sub2.getCurrentTag();
						// Items are appended, so each load adds to whatever the lists already
						// hold.
						if (tag == 5) itemsVisibility.properties.add(vItem);
						else groupsVisibility.properties.add(vItem);
					} break;
				}
			}
			break;
		case 5: //DocillustratorField 
			tField.loadTaggedContent(in);
			break;
		case 6://DocillustratorID
			tSrcId.loadTaggedContent(in);
			break;
		case 7: //DocDefColor
			// Read as a single raw byte straight from the stream rather than through the
			// property's own loader.
			borderStyle.value = in.getByte();
			break;
		case 8: //DocFrameStyle7
			styleLib.loadTaggedContent(in);
			break;
		case 9: //DocSchemeCtrl
			schemeCtrl.loadTaggedContent(in);
			break;
		case 10: //DocScrollBars
			scrolls.loadTaggedContent(in);
			break;
		case 11: //DocScrollBottom
			scrollToEnd.value = true;
			break;
		case 12: //DocCodepage
			codepage.loadTaggedContent(in);
			break;
		case 22: //DocComment
			docDescription.loadTaggedContent(in);
			break;
		case 37: //DocEncrypt
			securityCtrl.loadTaggedContent(in);
			break;
		case 151: //DocLibraryFrame
			baseLibraryID.loadTaggedContent(in);
			break;
		default: super.loadTag(in);
		}
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		// The description is written only when non-empty. Each property after it is written only
		// when it differs from its default.
		if (!docDescription.isEmpty()) docDescription.storeTaggedContentAs(22, out);
		if (!datasourceId.isDefault()) datasourceId.storeTaggedContentAs(1, out);
		if (!datasourceField.isDefault()) datasourceField.storeTaggedContentAs(2, out);
		if (!securityCtrl.isDefault()) securityCtrl.storeTaggedContentAs(37, out);
		if (!tField.isDefault()) tField.storeTaggedContentAs(5, out);
		if (!tSrcId.isDefault()) tSrcId.storeTaggedContentAs(6, out);
		if (!schemeCtrl.isDefault()) schemeCtrl.storeTaggedContentAs(9, out);
		if (!scrolls.isDefault()) scrolls.storeTaggedContentAs(10, out);
		if (!codepage.isDefault()) codepage.storeTaggedContentAs(12, out);
		if (!styleLib.isDefault()) styleLib.storeTaggedContentAs(8, out);
		if (!borderStyle.isDefault()) borderStyle.storeTaggedContentAs(7, out);
		if (!baseLibraryID.isDefault()) baseLibraryID.storeTaggedContentAs(151, out);
		// The visibility section is written only if either list has entries. It goes out as an
		// empty marker 4 followed by the nested data as raw tag 202, the layout the load case
		// expects.
		if (!groupsVisibility.properties.isEmpty() || !itemsVisibility.properties.isEmpty()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			storeVisibility(data);
			out.putEmpty(4);
			out.putRaw(202, data);
		}
		if (scrollToEnd.value) out.putEmpty(11);
		if (readonly.value) out.putEmpty(3);
	}

	/**
	 * Writes each non-empty list as a marker (4 for groups, 5 for items) followed by a raw 202
	 * block. Each item in the block is one 8-bit value keyed by its stored tag. An empty list
	 * writes nothing, so a list loaded empty stays absent.
	 */
	private void storeVisibility(ByteArrayOutputStream data) throws IOException {
		TaggedWriter writer = new TaggedWriter(data);
		if (!groupsVisibility.properties.isEmpty()) {
			writer.putEmpty(4);
			ByteArrayOutputStream grpData = new ByteArrayOutputStream();
			TaggedWriter grpWriter = new TaggedWriter(grpData);
			for (DProperty ip:groupsVisibility.properties) {
				DVisibilityItem vItem = (DVisibilityItem)ip;
				// Keeps only the low 8 bits of tlbValue. Loaded values are 1 or 0, so they are
				// written back unchanged.
				grpWriter.putInt08(vItem.tlbCurrentTag.value,(byte)(vItem.tlbValue.value&0xff));//Visibility group
			}
			grpWriter.flush();
			writer.putRaw(202, grpData);//visibility group data
		}
		if (!itemsVisibility.properties.isEmpty()) {
			writer.putEmpty(5);
			ByteArrayOutputStream itmData = new ByteArrayOutputStream();
			TaggedWriter itmWriter = new TaggedWriter(itmData);
			for (DProperty ip:itemsVisibility.properties) {
				DVisibilityItem vItem = (DVisibilityItem)ip;
				itmWriter.putInt08(vItem.tlbCurrentTag.value,(byte)(vItem.tlbValue.value&0xff));//Visibility item
			}
			itmWriter.flush();
			writer.putRaw(202, itmData);//visibility item data
		}
		// Flushes so that all buffered bytes reach data before the caller copies it out with
		// putRaw.
		writer.flush();
	}
	
    /**
     * Returns true only if every storable property is at its default. Non-storable properties are
     * skipped.
     */
    public boolean isDefault() {
        for (DProperty p:properties) if (!p.isDefault()&&p.isStorable()) return false;
        return true;
    }
	
	protected final DPropertyString docDescription = new DPropertyString(this, "docDescription", 524290);
    protected final DPropertyDatasource datasourceId = new DPropertyDatasource(this, "dsId",32770);
    protected final DPropertyField datasourceField = new DPropertyField(this, "dsField", 32770, datasourceId);
    protected final DPropertyInt securityCtrl = new DPropertyInt(this, "securityCtrl", 32770);
    protected final DPropertyInt tField = new DPropertyInt(this, "tField", 32770);
    protected final DPropertyInt tSrcId = new DPropertyInt(this, "tSrcId", 32770);
    protected final DPropertyInt schemeCtrl = new DPropertyInt(this, "schemeCtrl",32770);
    protected final DPropertyEnum scrolls = new DPropertyEnum(this, "scrolls",32770, -1, null, DOC_SCROLLS_NAMES, DOC_SCROLLS_TITLES);
    protected final DPropertyEnum borderStyle = new DPropertyEnum(this, "borderStyle",131074,-1,null,DOC_BORDER_STYLES_NAMES, DOC_BORDER_STYLES_TITLES);
    protected final DPropertyEnum codepage = new DPropertyEnum(this, "codepage",32770,-1,DOC_CODEPAGES);
    protected final DPropertyDouble styleLib = new DPropertyDouble(this, "styleLib",2);
    protected final DPropertyDouble baseLibraryID = new DPropertyDouble(this, "baseLibraryID",2);
    protected final DPropertyBool scrollToEnd = new DPropertyBool(this, "scrollToEnd",4098,false);
    protected final DPropertyBool readonly = new DPropertyBool(this, "readonly",4098,false);

    /**
     * Filled by the visibility case of loadTaggedContent and written back by storeVisibility.
     */
    protected final DVisibilityItems groupsVisibility = new DVisibilityItems(this, "groupsVisibility");
    protected final DVisibilityItems itemsVisibility = new DVisibilityItems(this, "itemsVisibility");
}
