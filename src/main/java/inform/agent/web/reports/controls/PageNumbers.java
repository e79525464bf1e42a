/*
 * Holds page-numbering settings that are read from tagged content, copied from another instance,
 * and written out for a document. prepareStore must run before stroreAs: it resolves the document
 * font when numbering is enabled and takes the document's black-and-white flag, and stroreAs
 * writes that font's id. getFont then prefers the resolved document font over the local one.
 */
package inform.agent.web.reports.controls;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.document.DocFont;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class PageNumbers {
	
	public PageNumbers(Scriptable parentScope) {
	}
	
	public void prepareStore(Document document) {
		if (enabled)
			docFont = document.getDocFont(font);
		useBlackAndWhite = document.getUseBlackAndWhite();
	}
	
	
	/**
	 * Copies settings by value, the font through assign; the resolved document font is not copied,
	 * so prepareStore is needed again on the copy.
	 */
	public void assign(PageNumbers pn) {
		this.enabled = pn.enabled;
		this.location = pn.location;
		this.align = pn.align;
		this.fromFirstPage = pn.fromFirstPage;
		this.margin = pn.margin;
		this.font.assign(pn.font);
		this.caption = pn.caption;
		this.useBlackAndWhite = pn.useBlackAndWhite;
		this.enumSection = pn.enumSection;
	}
	
	/**
	 * Reads tags 1 to 8 into the matching fields; other tags are skipped and absent ones keep
	 * their current values.
	 */
	public void load(byte[] content) throws IOException {
		TaggedReader reader = new TaggedReader(content);
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
			case 1: enabled = reader.getBoolean(); break;
			case 2: location = reader.getInt(); break;
			case 3: align = reader.getInt(); break;
			case 4: fromFirstPage = reader.getBoolean(); break;
			case 5: margin = reader.getDouble(); break;
			case 6: font.load(reader.getStreamReader()); break;
			case 7: caption = reader.getString(); break; 
			case 8: enumSection = reader.getInt(); break;
			}
		}
	}
	
	/**
	 * Uses the same tags as the byte-array form, but the font is loaded into whatever getFont
	 * returns and then copied into the local font.
	 */
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		while(in.next()) {
			switch(in.getCurrentTag()) {
			case 1: enabled = in.getBoolean(); break;
			case 2: location = in.getInt(); break;
			case 3: align = in.getInt(); break;
			case 4: fromFirstPage = in.getBoolean(); break;
			case 5: margin = in.getDouble(); break;
			case 6: TaggedReader reader = in.getSubStreamReader(); {
	        		Font f = getFont();
	        		f.load(reader);
	        		setFont(f);
	        		break;
				}
			case 7: caption = in.getString(); break;
			case 8: enumSection = in.getInt(); break;
			}
		}
	}

	public int getAlign() { return align; }
	public void setAlign(int align) { this.align = align; }
	
	public String getCaption() { return caption; }
	public void setCaption(String caption) { this.caption = caption; }

	public boolean getEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	
	/**
	 * Returns the document font once prepareStore has resolved one, otherwise the local font; with
	 * black-and-white on, the returned font's color is set to 0 in place.
	 */
	public Font getFont() { 
		Font someFont = font;
		if (docFont != null) someFont = docFont;
		if (useBlackAndWhite) someFont.setColor(0);
		return someFont;
	}
	public void setFont(Font font) { this.font.assign(font);}
	
	public boolean getFromFirstPage() { return fromFirstPage; }
	public void setFromFirstPage(boolean fromFirstPage) { this.fromFirstPage = fromFirstPage; }
	
	public int getLocation() { return location; }
	public void setLocation(int location) { this.location = location; }
	
	public double getMargin() { return margin; }
	public void setMargin(double margin) {this.margin = margin; }
	
	public int enumSection() { return enumSection; }
	public void enumSection(int section) { this.enumSection = section; }

	/**
	 * Stores pageNumbers as object into given stream if it is enabled
	 * @param tag Tag to store under
	 * @param out Stream to store in
	 * @throws IOException
	 */
	public void stroreAs(int tag, TaggedWriter out) throws IOException {		
		// Nothing is written when disabled, so a reader keeps its defaults. The font id needs
		// docFont from prepareStore, and an empty caption or a negative section is left out.
		if (!enabled) return;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		writer.putBool(1, enabled);
		writer.putInt32(2, location);
		writer.putInt32(3, align);
		writer.putBool(4, fromFirstPage);
		writer.putDouble(5, margin);
		writer.putInt32(6, docFont.id());
		if (!Strings.isVoid(caption))
			writer.putString(7, caption);
		if (enumSection >= 0)
			writer.putInt32(8, enumSection);
		writer.flush();
		if (stream.size() != 0)
			out.putRaw(tag, stream.internalBuffer(), stream.size());
	}

    public boolean enabled = false;
    public int location = 0;
    public int align = 0;
    public boolean fromFirstPage = true;
    public double margin = 10;
    public final Font font = new Font();
    public String caption = "";
    private DocFont docFont = null;
    public boolean useBlackAndWhite = false;
    /**
     * -1 means no section; stroreAs writes the value only when it is 0 or more.
     */
    private int enumSection = -1;
    
}
