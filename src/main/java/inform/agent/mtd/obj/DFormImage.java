/*
 * Reads and writes the tagged-stream form of an image control: loadTaggedContent sends each tag
 * from getNextTag to one property field until the reader yields 0 and passes unknown tags to
 * DFormControl.loadTag, while storeTaggedContent fills the header and writes every field under the
 * same tag numbers.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Passes kind 8 to DFormControl; every property field below is owned by this control.
 */
public class DFormImage extends DFormControl {
	public DFormImage(int id, int left, int top, int right, int bottom, int options) {
		super(8, id, left, top, right, bottom, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
			case 45:
				imageID.loadTaggedContent(in);
				break;
			case 46:
				onPoint.loadTaggedContent(in);
				break;
			case 47:
				datasourceID.loadTaggedContent(in);
				break;
			case 48:
				datafieldID.loadTaggedContent(in);
				break;
			case 49:
				readOnly.loadTaggedContent(in);
				break;
			case 40:
				autoSize.loadTaggedContent(in);
				break;
			case 41:
				transparent.loadTaggedContent(in);
				break;
			case 43:
				center.loadTaggedContent(in);
				break;
			case 44:
				scretch.loadTaggedContent(in);
				break;
			case 50:
				proportional.loadTaggedContent(in);
				break;
			case 51:
				captionFiledID.loadTaggedContent(in);
				break;
			case 52:
				extFieldID.loadTaggedContent(in);
				break;
			default:
				super.loadTag(in);
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		imageID.storeTaggedContentAs(45, out);
		autoSize.storeTaggedContentAs(40, out);
		transparent.storeTaggedContentAs(41, out);
		center.storeTaggedContentAs(43, out);
		scretch.storeTaggedContentAs(44, out);
		proportional.storeTaggedContentAs(50, out);
		onPoint.storeTaggedContentAs(46, out);
		description.storeTaggedContentAs(22, out);
		datasourceID.storeTaggedContentAs(47, out);
		datafieldID.storeTaggedContentAs(48, out);
		captionFiledID.storeTaggedContentAs(51, out);
		extFieldID.storeTaggedContentAs(52, out);
		readOnly.storeTaggedContentAs(49, out);
	}
	
	protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 32770);
	protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 32770);
	protected final DPropertyBool center = new DPropertyBool(this, "center", 32770);
	protected final DPropertyBool scretch = new DPropertyBool(this, "scretch", 32770);
	protected final DPropertyNodeRef imageID = new DPropertyNodeRef(this, "imageID", 2);
	protected final DPropertyString onPoint = new DPropertyString(this, "onPoint", 2097154);
	protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
	protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
	/**
	 * Unlike the DFormGrid flags built the same way, this one is written through
	 * storeTaggedContentAs instead of as a presence-only empty tag.
	 */
	protected final DPropertyBool proportional = new DPropertyBool(this, "proportional", 4098, false);
	protected final DPropertyInt captionFiledID = new DPropertyInt(this, "captionFiledID", 32770);
	protected final DPropertyInt extFieldID = new DPropertyInt(this, "extFieldID", 32770);
}
