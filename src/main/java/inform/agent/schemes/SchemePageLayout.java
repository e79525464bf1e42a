/*
 * Holds the print page settings of a scheme or page (orientation, format, page size, four margins,
 * page counts, fit flag and scale) and moves them to and from a tagged stream. load overwrites
 * only the fields whose tags appear, so the field initializers act as defaults for missing tags.
 * store always writes the size and margins, but writes the counts, fit flag and scale only when
 * they differ from those defaults. The getters, setters and print-area helpers all work on the
 * same fields.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class SchemePageLayout {

	private boolean active;
	private boolean portrait = true;
	private int format = 5;
	private int width;
	private int height;
	private int leftField = 6;
	private int rightField = 6;
	private int topField = 6;
	private int bottomField = 6;
	private int hPageCount = 1;
	private int vPageCount = 1;
	private boolean fitOnPages;
	/**
	 * Selects which scale value store writes: 0 writes neither, 1 writes scalePage and 2 writes
	 * scaleFloat.
	 */
	private byte scalePageType = 0;
	private byte scalePage = 11;
	private double scaleFloat = 1;

	private static final int DEFAULT_PAGE_MARGIN = 6;

	private static final int TAG_PAGE_LAYOUT_ACTIVE = 1;
	private static final int TAG_PAGE_LAYOUT_PORTRAIT = 2;
	private static final int TAG_PAGE_LAYOUT_FORMAT = 3;
	private static final int TAG_PAGE_LAYOUT_WIDTH = 4;
	private static final int TAG_PAGE_LAYOUT_HEIGHT = 5;
	private static final int TAG_PAGE_LAYOUT_LEFT_FIELD = 6;
	private static final int TAG_PAGE_LAYOUT_RIGHT_FIELD = 7;
	private static final int TAG_PAGE_LAYOUT_TOP_FIELD = 8;
	private static final int TAG_PAGE_LAYOUT_BOTTOM_FIELD = 9;
	private static final int TAG_PAGE_LAYOUT_PAGE_COUNT_H = 10;
	private static final int TAG_PAGE_LAYOUT_PAGE_COUNT_V = 11;
	private static final int TAG_PAGE_LAYOUT_FIT_ON_PAGES = 12;
	private static final int TAG_PAGE_LAYOUT_SCALE_TYPE = 13;
	private static final int TAG_PAGE_LAYOUT_SCALE_PRE = 14;
	private static final int TAG_PAGE_LAYOUT_SCALE_FLOAT = 15;

	/*
	 * load reads page layout parameters from a tagged stream
	 */
	public void load(TaggedReader reader) throws IOException {
		// Reads until getNextTag returns 0, and tags not listed below are ignored. Fields without
		// a tag keep their current values, so loading into a reused object mixes old and new
		// settings.
		while (reader.getNextTag() != 0) {
			switch(reader.getCurrentTag()) {
				case TAG_PAGE_LAYOUT_ACTIVE:
					active = reader.getBoolean();
					break;
				case TAG_PAGE_LAYOUT_PORTRAIT:
					portrait = reader.getBoolean();
					break;
				case TAG_PAGE_LAYOUT_FORMAT:
					format = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_WIDTH:
					width = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_HEIGHT:
					height = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_LEFT_FIELD:
					leftField = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_RIGHT_FIELD:
					rightField = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_TOP_FIELD:
					topField = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_BOTTOM_FIELD:
					bottomField = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_PAGE_COUNT_H:
					hPageCount = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_PAGE_COUNT_V:
					vPageCount = reader.getInt();
					break;
				case TAG_PAGE_LAYOUT_FIT_ON_PAGES:
					// This tag carries no value, so its presence alone sets the flag and load
					// never clears it. This matches store, which writes an empty tag only when the
					// flag is set.
					fitOnPages = true;
					break;
				case TAG_PAGE_LAYOUT_SCALE_TYPE:
					scalePageType = reader.getByte();
					break;
				case TAG_PAGE_LAYOUT_SCALE_PRE:
					scalePage = reader.getByte();
					break;
				case TAG_PAGE_LAYOUT_SCALE_FLOAT:
					scaleFloat = reader.getDouble();
					break;
			}
		}
	}

	/*
	 * store writes page layout to a tagged stream
	 */
	public void store(TaggedWriter writer) throws IOException {
		// These nine values are written unconditionally, so a stored layout always restores size
		// and margins exactly.
		writer.putBool(TAG_PAGE_LAYOUT_ACTIVE, active);
		writer.putBool(TAG_PAGE_LAYOUT_PORTRAIT, portrait);
		writer.putInt32(TAG_PAGE_LAYOUT_FORMAT, format);
		writer.putInt32(TAG_PAGE_LAYOUT_WIDTH, width);
		writer.putInt32(TAG_PAGE_LAYOUT_HEIGHT, height);
		writer.putInt32(TAG_PAGE_LAYOUT_LEFT_FIELD, leftField);
		writer.putInt32(TAG_PAGE_LAYOUT_RIGHT_FIELD, rightField);
		writer.putInt32(TAG_PAGE_LAYOUT_TOP_FIELD, topField);
		writer.putInt32(TAG_PAGE_LAYOUT_BOTTOM_FIELD, bottomField);

		// A count of 1 or less is not written, and on load the field then keeps its default of 1.
		// For example, a stored count of 0 comes back as 1.
		if (hPageCount > 1)
			writer.putInt32(TAG_PAGE_LAYOUT_PAGE_COUNT_H, hPageCount);
		if (vPageCount > 1)
			writer.putInt32(TAG_PAGE_LAYOUT_PAGE_COUNT_V, vPageCount);
		if (fitOnPages)
			writer.putEmpty(TAG_PAGE_LAYOUT_FIT_ON_PAGES);

		// Type 0 writes no scale tags at all, and a type other than 1 or 2 writes only the type
		// tag.
		if (scalePageType != 0) {
			writer.putInt08(TAG_PAGE_LAYOUT_SCALE_TYPE, scalePageType);
			if (scalePageType == 1)
				writer.putInt08(TAG_PAGE_LAYOUT_SCALE_PRE, scalePage);
			else if (scalePageType == 2)
				writer.putDouble(TAG_PAGE_LAYOUT_SCALE_FLOAT, scaleFloat);
		}
	}

	/*
	 * property accessors
	 */
	public boolean getActive() { return active; }
	public boolean getPortrait() { return portrait; }
	public int getFormat() { return format; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getLeftField() { return leftField; }
	public int getRightField() { return rightField; }
	public int getTopField() { return topField; }
	public int getBottomField() { return bottomField; }
	public boolean getFitOnPages() { return fitOnPages; }
	public int getHPageCount() { return hPageCount; }
	public int getVPageCount() { return vPageCount; }
	public byte getScalePageType() { return scalePageType; }
	public byte getScalePage() { return scalePage; }
	public double getScaleFloat() { return scaleFloat; }

	public void setActive(boolean value) { active = value; }
	public void setPortrait(boolean value) { portrait = value; }
	public void setFormat(int value) { format = value; }
	public void setWidth(int value) { width = value; }
	public void setHeight(int value) { height = value; }
	public void setLeftField(int value) { leftField = value; }
	public void setRightField(int value) { rightField = value; }
	public void setTopField(int value) { topField = value; }
	public void setBottomField(int value) { bottomField = value; }
	public void sethPageCount(int value) { hPageCount = value; }
	public void setvPageCount(int value) { vPageCount = value; }
	public void setFitOnPages(boolean value) { fitOnPages = value; }
	public void setScalePageType(byte value) { scalePageType = value; }
	public void setScalePage(byte value) { scalePage = value; }
	public void setScaleFloat(double value) { scaleFloat = value; }

	/**
	 * Printable width is the page width minus both side margins. For example, width 210 with
	 * margins 6 and 6 gives 198; the result is negative when the margins exceed the width.
	 */
	public int getPagePrintWidth() {
		return width - leftField - rightField;
	}

	public int getPagePrintHeight() {
		return height - topField - bottomField;
	}

	/**
	 * After this call the print width and height equal the full width and height.
	 */
	public void clearFields() {
		topField = 0;
		leftField = 0;
		rightField = 0;
		bottomField = 0;
	}
}
