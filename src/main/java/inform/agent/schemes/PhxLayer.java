/*
 * Holds a layer's display settings (brush, pen, background and font colors, pen and brush
 * patterns, line width, description, page id, transparency and four on/off flags) on top of the
 * base graphic data handled by GraphicBlock. parse reads these settings from a tagged stream and
 * hands nested tag 3 to the superclass. writeTaggedData writes them back, omitting each value
 * still at its default, and appends the superclass data as tag 3. assign copies the settings to
 * another PhxLayer, and getConfigVisible lets a hex configuration string override Visible, using
 * SortIndex to pick the bit.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

public class PhxLayer extends GraphicBlock {
	/**
	 * Raw byte from tag 101; parse splits its low four bits into Visible, Selectable, ShowTexts
	 * and Exportable, while writeTaggedData rebuilds the byte from those booleans rather than
	 * reading this field.
	 */
	protected byte Flags = 0;
	protected Color bColor = null; // BrushColor;
	protected Color pColor = null; // PenColor;
	protected Color BkColor = null;
	protected Color FontColor = null;
	protected int PenPattern = 0;
	protected int BrushPattern = 0;
	protected double lWidth = 0;
	protected double PrimID = 0;
	protected String Description = null;
	protected boolean Cosmetic = false;
	protected double CornerRadius = 0;
	protected double PageId;
	
	/**
	 * Both transparency values are read as unsigned bytes, so they range from 0 to 255, and are
	 * written back as a single byte each.
	 */
	protected int Transparent = 0;
	protected int TransparentBorder = 0;
	
	protected boolean Visible = true;
	protected boolean Selectable = true;
	protected boolean ShowTexts = true;
	protected boolean Exportable = true; // Флаг экспорта
	
	/**
	 * Position used by getConfigVisible to pick one bit of the configuration string; any negative
	 * value keeps the Visible flag.
	 */
	public int SortIndex = -1;

    // Цвета и стили по умолчанию.
    private static final Color DEF_LA_COLOR = Color.WHITE;
    private static final Color DEF_LA_BK_COLOR =  Color.WHITE;
    private static final Color DEF_LA_P_COLOR =  Color.BLACK;
    private static final Color DEF_LA_FONT_COLOR =  Color.BLACK;
    private static final int DEF_LA_PEN_PATTERN = 0;
    private static final double DEF_LA_PRIM_ID = 0;
    private static final int DEF_LA_BRUSH_PATTERN = 0;
    private static final double DEF_LA_L_WIDTH = 0;
    private static final int DEF_LA_PAGE_ID = 0;
	
	/**
	 * Four bytes read little-endian give the value reported by shapeVersion.
	 */
	private static final int version = LittleEndian.getInt(new byte[]{0,0,29,0}, 0);
	
	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		// Superclass fields are copied first; the cast throws ClassCastException if Dest is not a
		// PhxLayer.
		super.assign(Dest);
		PhxLayer shape = (PhxLayer)Dest;
		shape.Flags = this.Flags;
		shape.bColor = this.bColor;
		shape.pColor = this.pColor;
		shape.BkColor = this.BkColor;
		shape.FontColor = this.FontColor;
		shape.PenPattern = this.PenPattern;
		shape.BrushPattern = this.BrushPattern;
		shape.lWidth = this.lWidth;
		shape.PrimID = this.PrimID;
		shape.Description = this.Description;
		shape.Cosmetic = this.Cosmetic;
		shape.CornerRadius = this.CornerRadius;
		shape.Visible = this.Visible;
		shape.Selectable = this.Selectable;
		shape.ShowTexts = this.ShowTexts;
		shape.Exportable = this.Exportable;
		shape.PageId = this.PageId;
		shape.Transparent = this.Transparent;
		shape.TransparentBorder = this.TransparentBorder;
	}
	
	@Override
	protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
		// Tags are handled in stream order until getNextTag returns 0; tags not listed fall
		// through the switch, and fields whose tag is absent keep their current values.
		while(reader.getNextTag()!=0){
			switch(reader.getCurrentTag()){
			case 3:
				// Tag 3 holds a nested tagged stream with the superclass's own fields.
				StreamReader = reader.getStreamReader();
				if(StreamReader!=null){
					super.parse(Parser, StreamReader);
				}
				break;
			case 101:
				this.Flags = reader.getByte();
				// Example: flag byte 5 (binary 0101) makes Visible and ShowTexts true, and
				// Selectable and Exportable false.
				this.Visible = (this.Flags&1) != 0;
				this.Selectable = (this.Flags&2) != 0;
				this.ShowTexts = (this.Flags&4)!=0;
				this.Exportable = (this.Flags&8)!=0;
				break;
			case 102:
				this.bColor = SchemeParser.parseColor(reader.getInt());
				break;
			case 103:
				this.pColor = SchemeParser.parseColor(reader.getInt());
				break;
			case 104:
				this.BkColor = SchemeParser.parseColor(reader.getInt());
				break;
			case 105:
				this.FontColor = SchemeParser.parseColor(reader.getInt());
				break;
			case 106:
				this.PenPattern = reader.getInt(); break;
			case 107:
				this.BrushPattern = reader.getInt(); break;
			case 108:
				this.lWidth = reader.getDouble(); break;
			case 109:
				this.PrimID = reader.getDouble(); break;
			case 110:
				this.Description = reader.getUnicode(); break;
			case 111:
				this.Cosmetic = reader.getBoolean(); break;
			case 142:
				this.PageId = reader.getDouble(); break;
			case 145:
				this.Transparent = Byte.toUnsignedInt(reader.getByte()); break;
			case 146:
				this.TransparentBorder = Byte.toUnsignedInt(reader.getByte()); break;
			}
		}
	}
	
	public Color getbColor() {
		return bColor;
	}

	public Color getpColor() {
		return pColor;
	}

	public Color getBkColor() {
		return BkColor;
	}

	public Color getFontColor() {
		return FontColor;
	}

	public int getPenPattern() {
		return PenPattern;
	}

	public int getBrushPattern() {
		return BrushPattern;
	}

	public double getlWidth() {
		return lWidth;
	}

	public double getPrimID() {
		return PrimID;
	}

	public void setbColor(Color bColor) {
		this.bColor = bColor;
	}

	public void setpColor(Color pColor) {
		this.pColor = pColor;
	}

	public void setBkColor(Color bkColor) {
		BkColor = bkColor;
	}

	public void setPenPattern(int penPattern) {
		PenPattern = penPattern;
	}

	/**
	 * Each character of config is a hex digit covering four layers, so SortIndex / 4 picks the
	 * character and SortIndex % 4 picks the bit; for example SortIndex 6 with config "0F4" reads
	 * '4', uses mask 4 and returns true. An empty config, a negative SortIndex or a character
	 * index past the end returns Visible instead.
	 */
	public boolean getConfigVisible(String config){
		boolean res = this.Visible;
		if(!config.isEmpty() && (this.SortIndex >= 0)){
			int i = this.SortIndex / 4;
			if(i < config.length()){
				// Integer.parseInt throws NumberFormatException when the selected character is not
				// a hex digit.
				int v = Integer.parseInt(String.valueOf(config.charAt(i)), 16);
				int m = this.SortIndex % 4;
				switch(m) {
				case 0: // 1
					res = ((v & 1) != 0);
					break;
				case 1: // 2
					res = ((v & 2) != 0);
					break;
				case 2: // 4
					res = ((v & 4) != 0);
					break;
				case 3: // 8
					res = ((v & 8) != 0);
					break;
				}
			}		
		}
		return res;
	}
	
	
	@Override
	public int shapeType() {
		return 204;
	}
	
	@Override
	public int shapeVersion() {
		return version;
	}

	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if (writer == null) return;

		// Tag 101 is omitted when all four flags are true, which matches the true values the
		// fields start with when read.
		if (!Visible || !Selectable || !ShowTexts || !Exportable) {
		byte flag = 0;
		if (Visible) flag |= 1;
		if (Selectable) flag |= 2;
		if (ShowTexts) flag |= 4;
		if (Exportable) flag |= 8;
		writer.putInt08(101, flag);
		}

		// Each color is written only when set and when it is not the same object as the default
		// constant for its slot; the brush is checked against DEF_LA_COLOR.
		if ((bColor != null) && (bColor != DEF_LA_COLOR)) SchemeUtils.writeColor(writer, 102, bColor);
		if ((pColor != null) && (pColor != DEF_LA_P_COLOR)) SchemeUtils.writeColor(writer, 103, pColor);
		if ((BkColor != null) && (BkColor != DEF_LA_BK_COLOR)) SchemeUtils.writeColor(writer, 104, BkColor);
		if ((FontColor != null) && (FontColor != DEF_LA_FONT_COLOR)) SchemeUtils.writeColor(writer, 105, FontColor);

		// Zero numbers, an empty or null description and a false Cosmetic are left out, so a
		// reader keeps its zero or false values.
		if (PenPattern != 0) writer.putInt32(106, PenPattern); 
		if (BrushPattern != 0) writer.putInt32(107, BrushPattern); 
		if (lWidth != 0) writer.putDouble(108, lWidth);
		if (PrimID != 0) writer.putDouble(109, PrimID);
		if ((Description != null) && !Description.isEmpty()) writer.putUnicode(110, Description);
		if (Cosmetic) writer.putEmpty(111);
		if (PageId != 0) writer.putDouble(142, PageId);
		if (Transparent != 0) writer.putInt08(145, (byte)Transparent);
		if (TransparentBorder != 0) writer.putInt08(146, (byte)TransparentBorder);

		// данные тега 3 - Raw 
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The superclass data goes into a separate buffer and is emitted as raw tag 3 after this
		// class's tags, only if any bytes were written; parse accepts tag 3 at any position.
		TaggedWriter subWriter = new TaggedWriter(stream);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		if(stream.size() > 0) writer.putRaw(3, stream);
		}
	
	public int getTransparent() {
		return Transparent;
	}

	public int getTransparentBorder() {
		return TransparentBorder;
	}

	public boolean isVisible() {
		return Visible;
	}

	public boolean isExportable() {
		return Exportable;
	}
	
	public double getPageId() {
		return this.PageId;
	}
	
}
