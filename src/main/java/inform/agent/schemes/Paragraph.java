/*
 * Keeps a block of text as an ordered list of RectTextLine rows, together with paragraph-wide font
 * defaults, alignment, spacing and margins, and sizes, draws, clones and stores that block. Text
 * comes in through setText, setMLineText or parseLines, which split it into rows at ';' or by
 * measured width (divideText and parseLines do the width measuring). freshSides then sets the
 * paragraph size from its rows: the widest row gives the width and the row heights add up to the
 * height. actualPaint and genDistRadius place each row by Align and a vertical offset, under a
 * transform that is saved and restored around every row. parse and the readTagged methods rebuild
 * state from nested tagged streams, and writeTaggedData writes the matching tags in the order
 * sides (62), lines (70), line bounds (71), which is the order the reader relies on.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/**
 * A rectangle whose content is rows of text; SideX, SideY, TransProps, Engine and FloatTolerance
 * come from the superclass chain.
 */
public class Paragraph extends Rectangle{
    /**
     * The row list, which also carries the font that applyFontToLine copies onto every
     * RectTextLine it touches.
     */
    public static class Lines extends ArrayList<BaseGraphic> {
        String FontName;
        int FontSize;
        Color FontColor;
        byte FontStyle;
        byte FontCharSet;

        /**
         * Marked transient, so Java serialization leaves it out; applyFontToLine hands it to each
         * row through setEngine.
         */
        transient SchemeEngine Engine;

        {
            // The defaults are read when each list is built, so a later change to the static
            // DEFAULT_FONTNAME affects only lists created after the change.
            this.FontName = DEFAULT_FONTNAME;
            this.FontSize = 12;
            this.FontColor = Color.BLACK;
            this.FontStyle = 0;
            this.FontCharSet = 0;
            this.Engine = null;
        }

        /**
         * Entries that are not RectTextLine are left untouched. Each RectTextLine gets every font
         * field, the engine and a fresh id from Core.generateId, so calling this again on the same
         * row changes its ID.
         */
        public void applyFontToLine(BaseGraphic bg){
        	if (!(bg instanceof RectTextLine)) return;
        	RectTextLine line = (RectTextLine)bg;
        	line.FontName = this.FontName;
        	line.FontSize = this.FontSize;
        	line.FontColor = this.FontColor;
        	line.FontStyle = this.FontStyle;
        	line.FontCharSet = this.FontCharSet;
        	line.setEngine(this.Engine);
        	line.ID = Core.generateId();
        }
        /**
         * Copies the list font onto every row and gives each row a new id, overwriting any font
         * set on a single row.
         */
        public void applyFontToLines(){
        	forEach(bg -> this.applyFontToLine(bg));
        }
        /**
         * The font is applied before the text is set and before the row is appended, so the
         * returned row already carries the list's font and a new id.
         */
        public RectTextLine addLine(String text){
        	RectTextLine line = new RectTextLine();	        	
        	applyFontToLine(line);
        	line.Text = text;
        	add(line);
        	return line;
        }
        /**
         * Same as addLine(String), but inserts at index; ArrayList.add(int, E) throws when index
         * is outside 0..size.
         */
        public RectTextLine addLine(int index, String text){
        	RectTextLine line = new RectTextLine();	        	
        	applyFontToLine(line);
        	line.Text = text;
        	add(index, line);
        	return line;
        }
		@Override
		public boolean equals(final Object obj) {
			return super.equals(obj);
		}
		@Override
		public int hashCode() {
		    // Combines only the five font fields, starting from 3 with a factor of 53; the rows in
		    // the list play no part in the hash, while equals compares the list contents.
		    int hash = 3;
		    hash = 53 * hash + Objects.hashCode(this.FontName);
		    hash = 53 * hash + this.FontSize;
		    hash = 53 * hash + Objects.hashCode(this.FontColor);
		    hash = 53 * hash + this.FontStyle;
		    hash = 53 * hash + this.FontCharSet;
		    return hash;
		}
    }

    /**
     * Static and not final, so it can be reassigned at runtime; the Lines instance initializer
     * reads it.
     */
    public static String DEFAULT_FONTNAME = "Times New Roman";

    /**
     * Field tags inside the nested block that writeExtraTagged writes and readExtraTagged reads
     * under outer tag 9. A tag that is absent leaves the field at its default.
     */
    public static final int       TAG_LINE_SPACING = 1;
    public static final int     TAG_EXPORT_SIDE_X = 2;
    public static final int     TAG_EXPORT_SIDE_Y = 3;
    public static final int   TAG_TAB_STOP_POSITION = 4;
    public static final int       TAG_LEFT_MARGIN = 5;
    public static final int       TAG_RIGHT_MARGIN = 6;
    public static final int        TAG_TOP_MARGIN = 7;
    public static final int     TAG_BOTTOM_MARGIN = 8;
    public static final int    TAG_TRANSPARENT_TEXT = 9;

    public static final int TAG_EXTRA_LINES_PRGPH_LINE_SPACING = 44;
    public static final int TAG_EXTRA_LINES_PRGPH_LEFT_INDENT = 45;
    public static final int TAG_EXTRA_LINES_PRGPH_RIGHT_INDENT = 46;
    public static final int TAG_EXTRA_LINES_PRGPH_FIRST_INDENT = 47;
    public static final int TAG_EXTRA_LINES_PRGPH_SPACE_BEFORE = 48;
    public static final int TAG_EXTRA_LINES_PRGPH_SPACE_AFTER = 49;
    public static final int TAG_EXTRA_LINES_PRGPH_ALIGN = 50;

    public static final int   TAG_EXTRA_LINES_P_FONT_BG_COLOR = 51;
    public static final int   TAG_EXTRA_LINES_P_SSSCRIPT      = 52;
    public static final int   TAG_EXTRA_LINES_P_TEXT          = 53;

    public static final int   TAG_EXTRA_LINES_P_FONT_NAME     = 56;
    public static final int   TAG_EXTRA_LINES_P_FONT_SIZE     = 57;
    public static final int   TAG_EXTRA_LINES_P_FONT_COLOR    = 58;
    public static final int   TAG_EXTRA_LINES_P_FONT_STYLE    = 59;

    /**
     * Tag of one two-double record (row width, row height) inside the stream stored under tag 62;
     * readTaggedSideses reads these records back in row order.
     */
    public static final int TAG_EXTRA_LINES_P_SIDES     = 61;

    /**
     * Horizontal placement of rows, as used by actualPaint and genDistRadius: 0 puts a row at the
     * left edge, 1 at the right edge and 2 at the centre.
     */
    protected byte Align =  0;
    protected int VertAlign = 0;
    /**
     * Base font height. When it is 0 or less, actualPaint uses 0.75 of the first row's height, and
     * parseLines uses it for parts whose fontHeight is 0.
     */
    protected double lfHeight = 0;
    /**
     * Horizontal font scale passed to getActualFont; actualPaint also multiplies the horizontal
     * text offset by it.
     */
    protected double WidthScale =  1.0;
    protected boolean ShowBackground = false;
    /**
     * When false, freshSides returns at once and the paragraph keeps its stored size; it is
     * written as the empty tag 143 and read back as false.
     */
    protected boolean AutoSize = true;
    /**
     * Always written under extra tag 8 and read back by readExtraTagged.
     */
    protected boolean AutoSizeWithAlign = true;

    protected double LineSpacing = 1.0;

    /**
     * Written as one byte and read back with Byte.toUnsignedInt, so only 0..255 survives a save
     * and reload.
     */
    protected int TransparentText = 0;

    /**
     * The default equals DEF_TAB_STOP_POSITION and the 15.0 that writeExtraTagged treats as "not
     * set".
     */
    protected double TabStopPosition = 15.000000;

    protected double LeftMargin;

    protected double RightMargin;

    protected double TopMargin;

    protected double BottomMargin;

    /**
     * Stored under extra tags 2 and 3 and kept only when not 0.
     */
    protected double exportSidesX = 0.0;
    protected double exportSidesY = 0.0;

    /**
     * Stays null until text is set or a lines, sides or bounds tag is read; most methods check for
     * null first.
     */
    protected Lines Lines = null;

    protected Color fontBgColor = null;
    protected boolean isFontBgColorSetted = false;

    /**
     * Built little-endian from a fixed four-byte array and returned by shapeVersion.
     */
    private static final int version = LittleEndian.getInt(new byte[]{0, 0, 29, 4},0);

    public static final double DEF_TAB_STOP_POSITION = 15.0;

    public Lines getLines() {
        return this.Lines;
    }


    public int getTransparentText() {
        return TransparentText;
    }

    public double getLineSpacing() {
        return LineSpacing;
    }

    public double getLfHeight() {
        return lfHeight;
    }

    public byte getAlign() {
        return Align;
    }

    public double getWidthScale() {
        return WidthScale;
    }

    public double getTabStopPosition() {
        return TabStopPosition;
    }

    public boolean isShowBackground() {
        return ShowBackground;
    }

    public int getVertAlign() {
        return VertAlign;
    }

    public boolean isAutoSize() {
        return AutoSize;
    }

    public double getLeftMargin() {
        return LeftMargin;
    }

    public double getRightMargin() {
        return RightMargin;
    }

    public double getTopMargin() {
        return TopMargin;
    }

    public double getBottomMargin() {
        return BottomMargin;
    }

    /**
     * Splits text into lines that fit into maxWidth; ';' starts a new line unless ignoreSemicolon is set.
     */
    public static void divideText(String text, Font textFont, double maxWidth, boolean divide, boolean ignoreLines, boolean ignoreSemicolon, List<String> strings, RealPoint maxSize) {
		// Returns without touching strings or maxSize when the font or text is null, so the
		// caller's list keeps whatever it held before.
		if (textFont == null || text == null) return;

        assert strings != null;
        assert maxSize != null;

        StringBuilder lCurrLine = new StringBuilder();
        StringBuilder lPrevLine = new StringBuilder();

        // The whole-text width only decides whether wrapping runs at all. strings is cleared after
        // this call, so a zero maxWidth or a zero-width text leaves the list empty.
        RealPoint lSize = VsdxReader.calcTextSize(textFont, text);
        strings.clear();

        // Emits the pending line: a line made of one space is kept as it is and any other line is
        // trimmed. It widens maxSize.X when needed, clears both buffers and returns the line count
        // plus one.
        IntUnaryOperator addLineText = (linesCount) -> {
            String currLine = lCurrLine.toString();
            if(" ".equals(currLine)){
                strings.add(currLine);
            }else {
                strings.add(currLine.trim());
            }
            RealPoint lSize1 = VsdxReader.calcTextSize(textFont, currLine);
            if (lSize1.X > maxSize.X) maxSize.X = lSize1.X;
            lPrevLine.setLength(0);
            lCurrLine.setLength(0);
            return linesCount + 1;
        };

        // Wrapping runs only when both the limit and the text width are above FloatTolerance;
        // otherwise maxSize is not reset.
        if(maxWidth > FloatTolerance && lSize.X > FloatTolerance) {

            // Adds half the font size as slack: with a 12-point font and maxWidth 100, lines up to
            // width 106 are accepted.
            if(textFont.getSize2D() > FloatTolerance)
                maxWidth+=0.5*textFont.getSize2D();

            int lLinesCount = 0;
            maxSize.X = 0.0;
            maxSize.Y = 0.0;
            char[] textChars = text.toCharArray();
            for(int i=0; i < textChars.length; i++){
                // ';' breaks a line unless ignoreSemicolon is set. With ignoreLines it turns into
                // a space, so it joins the words around it.
                boolean isNewLine = ignoreSemicolon ? false : textChars[i] == ';';
                if(ignoreLines && isNewLine){
                    textChars[i] = ' ';
                    isNewLine = false;
                }
                // Width is checked only at a space, at a ';' or at the last character, so a line
                // can only break between words. At the last character the measured text does not
                // yet include that character.
                if( isNewLine || ((textChars[i] == ' ' || i == textChars.length-1) && lCurrLine.length() > 0) ) {
                    lSize = VsdxReader.calcTextSize(textFont, lCurrLine.toString());
                    // An empty buffer counts as width 0, so a ';' on an empty line always takes
                    // the "fits" branch.
                    if(lCurrLine.length() == 0) lSize.X = 0.0;
                    // If the candidate fits, or divide is false, the text so far becomes the
                    // fallback break point in lPrevLine and the separator is appended.
                    if (lSize.X < maxWidth || !divide) {
                        lPrevLine.setLength(0);
                        lPrevLine.append(lCurrLine);
                        if(!isNewLine) lCurrLine.append(textChars[i]);
                    } else if (lPrevLine.length() > 0) {
                        String prevLine = lPrevLine.toString();
                        strings.add(prevLine.trim());
                        lSize = VsdxReader.calcTextSize(textFont, prevLine.trim());

                        if (lSize.X > maxSize.X) maxSize.X = lSize.X;
                        lLinesCount++;

                        // lPrevLine is always a prefix of lCurrLine, so cutting at its length
                        // keeps only the tail that did not fit.
                        String curLine  = lCurrLine.substring(prevLine.length());
                        lCurrLine.setLength(0);
                        lCurrLine.append(curLine);
                        lPrevLine.setLength(0);
                        lPrevLine.append(curLine);

                        if(!isNewLine) lCurrLine.append(textChars[i]);

                        lSize = VsdxReader.calcTextSize(textFont, lCurrLine.toString());
                        // If the carried tail is already too wide on its own, it is emitted at
                        // once as a line of its own.
                        if (lSize.X > maxWidth) {
                            lLinesCount = addLineText.applyAsInt(lLinesCount);
                        }
                    }else {
                        // Overflow with no fallback: the single overlong word is emitted whole,
                        // because a word is never split.
                        if(!isNewLine) {
                            lCurrLine.append(textChars[i]);
                            lLinesCount = addLineText.applyAsInt(lLinesCount);
                        }
                    }
                }else{
                    if( !isNewLine ) lCurrLine.append(textChars[i]);
                }

                // A ';' or the end of the text closes the current line. When the text ends with
                // ';', an empty string is added as well, so "a;" gives ["a", ""].
                if (isNewLine || (i == textChars.length - 1 && lCurrLine.length() > 0)) {
                    if (isNewLine && i == textChars.length - 1){
                        lLinesCount = addLineText.applyAsInt(lLinesCount);
                    }
                    lLinesCount = addLineText.applyAsInt(lLinesCount);
                }

                // Height is the line count times the last measured line height, so it assumes all
                // lines are as tall as the last one measured.
                maxSize.Y = lLinesCount*lSize.Y;
            }
        }
    }


    /**
     * Casts every row to RectTextLine and skips null rows; the result is true as soon as one part
     * has text that Strings.isVoid rejects.
     */
    public boolean isPart() {
        if (this.Lines == null || this.Lines.isEmpty()) {
            return false;
        }

       for(BaseGraphic graphic : Lines){
    	   RectTextLine line = (RectTextLine) graphic;
           if (line != null){
	           for (int j = 0; j < line.Parts.size(); j++) {
	               RectTextLine.PartTextLine part = line.Parts.get(j);
	               if (part != null && !Strings.isVoid(part.text)){
	                   return true;
	               }
	           }
           }
       }

        return false;
    }

    public String getText() {
        return getText(null);
    }
    /**
     * With a null dlm the row texts are joined directly. A null row adds no text, but the
     * delimiter before it is still appended.
     */
    public String getText(String dlm) {
        if (this.Lines == null || this.Lines.isEmpty()) {
            return "";
        }
        StringBuilder buff = new StringBuilder();
		for (int i = 0; i < this.Lines.size(); i++) {
			if(i > 0 && dlm != null)
				buff.append(dlm);
	        RectTextLine line = (RectTextLine) this.Lines.get(i);
	        if(line != null)
	        	buff.append(line.Text);
		}
        return buff.toString();
    }

    /**
     * With zero or one row, the text goes into that single row and the paragraph is resized. With
     * two or more rows, setMText rebuilds the rows from ';'-separated pieces.
     */
    public void setText(final String value) {
        if (this.Lines == null) {
            this.Lines = new Lines();
        }
        if (this.Lines.isEmpty()) {
        	this.Lines.add(new RectTextLine());
        }
        if (this.Lines.size() == 1) {
            ((RectTextLine) this.Lines.get(0)).Text = (value == null) ? "" : value;
            this.Lines.applyFontToLines();
            freshSides();
        }else{
        	setMText(value);
        }
    }
    private void setMText(final String value) {
    	// True for null, for "" and for strings made only of ';'; in those cases the existing rows
    	// stay unchanged.
    	Predicate<String> CheckEmpty = (String str) -> {
	    	if(str != null){
	        	char[] chars = str.toCharArray(); 
				for(int i=0; i<chars.length; i++){
					if(chars[i] != ';')
						return false;
				}
			}
	    	return true;
	    };
    	if(!CheckEmpty.test(value)){
    		if(this.Lines == null)
	    		this.Lines = new Lines();
    		else
    			this.Lines.clear();
            // StringTokenizer skips empty tokens, so "a;;b" produces two rows, not three.
            StringTokenizer st = new StringTokenizer(value, ";");
            while (st.hasMoreTokens()) {
            	this.Lines.addLine( st.nextToken() );
            }
            this.Lines.applyFontToLines();
            freshSides();
    	}
    }

    /**
     * Uses the paragraph-level font from Lines with lfHeight and WidthScale; Lines.FontSize is not
     * used. Returns null when there are no rows or no engine.
     */
    public Font getFont() {
    	return (this.Lines == null || this.Engine == null) ? null :
    		this.Engine.getActualFont(this.Lines.FontName, this.Lines.FontStyle, this.Lines.FontColor, this.lfHeight, this.WidthScale);
    }

    @Override
    public void assign(final BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        // The superclass copies its own fields first; the cast below throws ClassCastException
        // unless Dest is a Paragraph.
        super.assign(Dest);
        Paragraph shape = (Paragraph) Dest;
        shape.Align = this.Align;
        shape.lfHeight = this.lfHeight;
        shape.WidthScale = this.WidthScale;
        shape.ShowBackground = this.ShowBackground;
        shape.AutoSize = this.AutoSize;
        shape.VertAlign = this.VertAlign;
        shape.AutoSizeWithAlign = this.AutoSizeWithAlign;
        shape.LineSpacing = this.LineSpacing;
        shape.TransparentText = this.TransparentText;
        shape.TabStopPosition = this.TabStopPosition;
        shape.LeftMargin = this.LeftMargin;
        shape.RightMargin = this.RightMargin;
        shape.TopMargin = this.TopMargin;
        shape.BottomMargin = this.BottomMargin;
        shape.exportSidesX = this.exportSidesX;
        shape.exportSidesY = this.exportSidesY;
        shape.fontBgColor = this.fontBgColor;
        shape.isFontBgColorSetted = this.isFontBgColorSetted;

        // Each non-null row is deep-copied into a fresh RectTextLine through its own assign. Null
        // rows are skipped, so the copy can have fewer rows than the source.
        int ccount = (this.Lines == null) ? 0 : this.Lines.size();
        RectTextLine Child = null;
        RectTextLine tmpBG = null;
        // Dest's rows are dropped first, and its list is created lazily, so a source whose list
        // holds no usable rows gives a copy whose Lines is null.
        shape.Lines = null;

        for (int i = 0; i < ccount; i++) {
            Child = (RectTextLine) this.Lines.get(i);
            if (Child != null) {
                tmpBG = new RectTextLine();
                if (tmpBG != null) {
                    Child.assign(tmpBG);
                    if (shape.Lines == null)
                        shape.Lines = new Lines();
                    shape.Lines.add(tmpBG);
                }
            }
        }
        // The list font is copied only when at least one row was copied, which also keeps
        // this.Lines from being dereferenced when it is null.
        if (shape.Lines != null) {
            shape.Lines.FontName = this.Lines.FontName;
            shape.Lines.FontSize = this.Lines.FontSize;
            shape.Lines.FontColor = this.Lines.FontColor;
            shape.Lines.FontStyle = this.Lines.FontStyle;
            shape.Lines.FontCharSet = this.Lines.FontCharSet;
        }
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        int tmpInt = 0;
        BaseGraphic tmpBG = null;
        byte[] tmpBytes = null;
        TaggedReader StreamReader = null;
        TaggedReader StreamReader1;

        // Reads tags until the reader returns tag 0. Each case handles one field; unknown tags are
        // ignored.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                // Tag 3 wraps the superclass data in its own stream, matching the nested block
                // writeTaggedData writes first.
                case 3: {
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                    	super.parse(Parser, StreamReader);
					}
					break;
				}
				// Tag 62 may create rows that the later tag 70 fills in by position.
				case 62: {
					readTaggedSideses(reader);
					break;
				}
				// Tag 71 needs existing rows, so it has an effect only after tag 62 or tag 70 has
				// been read.
				case 71: {
					readTaggedLinesBounds(Parser, reader);
					break;
				}
				case 63:
					this.Align = reader.getByte();
					break;
				case 144:
					this.VertAlign = reader.getInt();
					break;
				case 68:
					this.lfHeight = reader.getDouble();
					break;
				case 112:
					this.WidthScale = reader.getDouble();
					break;
				case 69:
					this.ShowBackground = reader.getBoolean();
					break;
				// The presence of tag 143 alone means AutoSize is off; it carries no value.
				case 143:
					this.AutoSize = false;
					break;
				// Tag 70 holds one sub-stream per row (inner tag 1). Rows are matched by position
				// idx and are created when more records arrive than rows exist.
				case 70: {
					int idx = 0;
					if (this.Lines == null) {
						this.Lines = new Lines();
					}
					int count = this.Lines.size();
					StreamReader = reader.getStreamReader();
					if (StreamReader != null) {
						while (StreamReader.getNextTag() != 0) {
							switch (StreamReader.getCurrentTag()) {
								case 1: {
									StreamReader1 = StreamReader.getStreamReader();
									if (StreamReader1 != null) {
										while (StreamReader1.getNextTag() != 0) {
											switch (StreamReader1.getCurrentTag()) {
												case 2: {
														tmpBytes = StreamReader1.getRaw();
														tmpInt = LittleEndian.getInt(tmpBytes, 0);
														// only text line records (shape type 222) are read
														if (tmpInt == 222) {
															// idx moves forward only on type-222 records, so
															// records of other types neither use up nor create
															// rows.
															if (idx > count - 1) {
																this.Lines.add(new RectTextLine());
																count++;
															}
															tmpBG = this.Lines.get(idx);
															if (tmpBG != null) {
																((RectTextLine) tmpBG).parentParagraph = this;
																// The row continues reading its own tags from the
																// same sub-stream, right after the tag-2 header.
																tmpBG.parse(Parser, StreamReader1);
															}
															idx++;
														}
														break;
													}
												}
											}
										}
									}
								}
							}
						break;
					}
				}
			}
		}
	}

	/**
	 * Each tag-61 record gives the row at the next position its width and height, adding rows as
	 * needed. The count of rows after reading is at least the number of records.
	 */
	protected synchronized void readTaggedSideses(TaggedReader reader) throws IOException {
		if (this.Lines == null) {
			this.Lines = new Lines();
		}
		int count = this.Lines.size();
		int idx = 0;

		TaggedReader r = reader.getStreamReader();
		if(r == null) {
			return;
		}

		while(r.getNextTag() != 0){
			switch(r.getCurrentTag()){
				case TAG_EXTRA_LINES_P_SIDES: {
					// Existing rows are reused in order; a row is appended only once idx runs past
					// the current size.
					if(idx > count - 1) {
						this.Lines.add(new RectTextLine());
						count++;
					}

					double[] data = LittleEndian.toDoubleArray(r.getRaw());
					assert data.length == 2;

					((Rectangle) this.Lines.get(idx)).SideX = data[0];
					((Rectangle) this.Lines.get(idx)).SideY = data[1];
					idx++;

					break;
				}
			}
		}
	}

	/**
	 * Assigns Left, Top, Right and Bottom from each four-double tag-72 record to the rows in
	 * order. It stops once every row has bounds or a record cannot be decoded, and it returns
	 * right away when there are no rows.
	 */
	protected synchronized void readTaggedLinesBounds(SchemeParser parser, TaggedReader reader) throws IOException {

		if(this.Lines == null || this.Lines.isEmpty())
    		return;
        int count = this.Lines.size();
        int idx = 0;
		double[] tmpDArr;
		TaggedReader reader2 = reader.getStreamReader();
		if(reader2 != null)
			while(reader2.getNextTag() != 0){
				switch(reader2.getCurrentTag()){
					case 72: {
						tmpDArr = LittleEndian.toDoubleArray(reader2.getRaw());
						if(null == tmpDArr)
							return;
						((Rectangle) this.Lines.get(idx)).Left = tmpDArr[0];
						((Rectangle) this.Lines.get(idx)).Top = tmpDArr[1];
						((Rectangle) this.Lines.get(idx)).Right = tmpDArr[2];
						((Rectangle) this.Lines.get(idx)).Bottom = tmpDArr[3];
						idx++;
						// Records beyond the number of rows are ignored, which keeps get(idx)
						// within range.
						if(idx >= count)
							return;
						break;
					}
				}
			}
	}

	/**
	 * Handles this class's two extra tags and passes every other tag to the superclass.
	 */
	@Override
	protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
		switch(tag){
			// Tag 9 is a nested stream whose inner tags 1..9 match the TAG_* constants used by
			// writeExtraTagged.
			case 9:
				TaggedReader subReader = reader.getStreamReader();
				if(subReader != null)   
					while(subReader.getNextTag() != 0){
						switch(subReader.getCurrentTag()){
							case 1:
								this.LineSpacing = subReader.getDouble();
								break;
							case 2:
								this.exportSidesX = subReader.getDouble();
								break;
							case 3:
								this.exportSidesY = subReader.getDouble();
								break;
							case 4:
								this.TabStopPosition = subReader.getDouble();
								break;
							case 5:
								this.LeftMargin = subReader.getDouble();
								break;
							case 6:
								this.RightMargin = subReader.getDouble();
								break;
							case 7:
								this.TopMargin = subReader.getDouble();
								break;
							case 8:
								this.BottomMargin = subReader.getDouble();
								break;
							case 9:
								// Read as an unsigned byte, so a stored byte of -1 becomes 255.
								this.TransparentText = Byte.toUnsignedInt(subReader.getByte());
								break;
						}
					}
			    break;
			case 8:
				this.AutoSizeWithAlign = reader.getBoolean();
				break;
			default:	
				super.readExtraTagged(parser, reader, tag);
		}
	}

    @Override
    protected void paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {		
        // Draws only when there is no current layer, or when that layer is visible in the engine's
        // layer config and shows texts.
        if (Engine.tmpLayer == null || 
				(Engine.tmpLayer.getConfigVisible(Engine.getLayersConfig())
							&& Engine.tmpLayer.ShowTexts)) {
			super.paint(g2d, Engine);
		}
    }
    /**
     * Draws the rectangle background only if ShowBackground is set, then draws each row, moved to
     * its own place.
     */
    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        if (this.ShowBackground)
            super.actualPaint(g2d, Engine);

        if(this.Lines != null) {
			Font font = null;
            // A local copy, so the fallback of 0.75 times the first row's height never changes the
            // stored lfHeight.
            double lfh = this.lfHeight;
            double x = 0.0, y = 0.0, mx = 0.0, my = 0.0;
            int ccount = Lines.size();
            RectTextLine Child = null;

            for (int i = 0; i < ccount; i++) {
                Child = (RectTextLine) this.Lines.get(i);
                if (Child != null) {	
					// This fallback runs only when the first row is not null; if the first row is
					// null, lfh stays at its stored value.
					if (i == 0 && lfh <= 0.0) 
						lfh = 0.75 * Child.SideY;
					// The font is taken once from the first non-null row, and every row is drawn
					// with it.
					if(font == null) {
						font = Engine.getActualFont(Child.FontName, Child.FontStyle, Child.FontColor, lfh, this.WidthScale);
						g2d.setFont(font);
					}	
					
					// The text offsets come from the first row's metrics and the same values are
					// used for every row.
					if (i == 0){
						FontMetrics fm = g2d.getFontMetrics(font);
						int height = fm.getHeight(), ascent = fm.getAscent(), leading = fm.getLeading();
						// Since FontMetrics height is leading plus ascent plus descent, h1 is the
						// share below the baseline. With lfh 12, height 16, ascent 12 and leading
						// 1: h1 = 3, mx = 3 at WidthScale 1, and for a row 16 high my = -3 -
						// 0.5*(16 - 11.25) = -5.375.
						double h1 = lfh * (height - ascent)/height;
						mx = h1 * WidthScale;
						my = - h1 - 0.5 * (Child.SideY - lfh * (height - leading)/height);

					}
					

					// With paragraph width 100 and row width 60: Align 0 gives x = -20 + mx, Align
					// 1 gives x = 20 + mx, and Align 2 gives x = mx. Any other value keeps the x
					// of the previous row.
					switch(Align){
	                    case 0:
							x = -0.5 * (SideX - Child.SideX) + mx;
							break;
	                    case 1:
							x = 0.5 * (SideX - Child.SideX) + mx;
							break;
	                    case 2:
	                        x = mx; 
							break;
	                }					
					
                    // Row i is placed at (i + 0.5) times its own height, so rows are evenly spaced
                    // only when all rows share the same height.
                    y = (i + 0.5) * Child.SideY + my;
                    
                    // The translation goes either into the engine's GTM or into the Graphics2D
                    // transform, and is undone in finally so that each row starts again from the
                    // paragraph transform.
                    if (Engine.UseGTM) {
                        AffineTransform OldGTM = new AffineTransform();
                        OldGTM.setTransform(Engine.GTM);
                        try {
                            Engine.GTM.translate(x, y);
                            Child.actualPaint(g2d, Engine);
                        } finally {
							Engine.GTM.setTransform(OldGTM);
						}
                    } else {
                        AffineTransform OldGTM = new AffineTransform();
                        OldGTM.setTransform(g2d.getTransform());
                        try {
                            g2d.translate(x, y);
                            Child.actualPaint(g2d, Engine);
                        } finally {
							g2d.setTransform(OldGTM);
						}
                    }

                }
            }
        }
    }

    /**
     * Writes the superclass data as a nested block under tag 3, then only those scalars that
     * differ from their defaults, then sides, bounds, rows and row bounds.
     */
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {		
    	if(writer == null)
    		return;
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	TaggedWriter subWriter = new TaggedWriter(os);
    	super.writeTaggedData(subWriter, clipboard, simult);
    	subWriter.flush();
    	// The nested block is written only if the superclass produced some bytes.
    	if(os.size() > 0)
    		writer.putRaw(3, os);
    	if(this.Align != 0)
			writer.putInt08(63, this.Align);
    	if(this.lfHeight != 0)
			writer.putDouble(68, this.lfHeight);
    	if(this.WidthScale != 1.0)
    		writer.putDouble(112, this.WidthScale);
    	if(this.ShowBackground)
			writer.putBool(69, this.ShowBackground);
    	// An empty tag 143 marks AutoSize as false; when AutoSize is true nothing is written and
    	// the reader keeps its default of true.
    	if(!this.AutoSize)
			writer.putEmpty(143);
    	if(this.VertAlign != 0)
			writer.putInt32(144, this.VertAlign);
    	// Sides must come before rows (70) and row bounds (71), because the reader creates rows
    	// from the sides and fills them in afterwards.
    	writeTaggedSides(writer);
    	writeTaggedBounds(writer);
    	writeTaggedLines(writer, clipboard, simult);
    	writeTaggedLinesBounds(writer);
    }

	/**
	 * Always writes tag 62. Each RectTextLine row gives one tag-61 record; rows of other types are
	 * skipped.
	 */
	synchronized void writeTaggedSides(TaggedWriter writer) throws IOException {
    	if(writer == null) return;
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	TaggedWriter subWriter = new TaggedWriter(os);
    	int cnt = (this.Lines == null) ? 0 : this.Lines.size();
    	// With no rows, the paragraph's own size is written as a single record, so reading it back
    	// creates one row of that size.
    	if(cnt == 0){
    		SchemeUtils.writeDoubles(subWriter, TAG_EXTRA_LINES_P_SIDES, this.SideX, this.SideY);
    	}else{
    		BaseGraphic bg = null;
    		for(int i=0; i<cnt; i++){
    			bg = this.Lines.get(i);
    			if(bg instanceof RectTextLine){
    				RectTextLine line = (RectTextLine)bg;
    				SchemeUtils.writeDoubles(subWriter, TAG_EXTRA_LINES_P_SIDES, line.SideX, line.SideY);
    			}
    		}
    	}
    	subWriter.flush();
    	writer.putRaw(62, os);
	}

	/**
	 * Writes tag 70 with one tag-1 sub-stream per row. Each sub-stream starts with class info,
	 * then holds the row's own data when the row is a RectTextLine.
	 */
	synchronized void writeTaggedLines(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
    	if(writer == null || this.Lines == null || this.Lines.isEmpty())
    		return;
    	final ShapeClassInfo classInfo = new ShapeClassInfo();
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	TaggedWriter w = new TaggedWriter(os);
    	int count = this.Lines.size();
    	for(int i=0; i<count; i++){
    		BaseGraphic line = this.Lines.get(i);

    		ByteArrayOutputStream os1 = new ByteArrayOutputStream();
    		TaggedWriter w1 = new TaggedWriter(os1);

    		// Type 222 is the record type that parse accepts for rows; the version is taken from
    		// each row.
    		classInfo.shapeType = 222;
    		classInfo.version = line.getShapeClassInfo().version;

            SchemeUtils.writeShapeClassInfo(w1, classInfo);
    		if(line instanceof RectTextLine)
    			((RectTextLine)line).writeTaggedData_(w1, clipboard, simult, this);
    		w1.flush();
    		w.putRaw(1, os1);
    	}
    	w.flush();
    	writer.putRaw(70, os);
    }

	/**
	 * Writes one four-double tag-72 record per row under tag 71, in the order
	 * readTaggedLinesBounds expects.
	 */
	synchronized void writeTaggedLinesBounds(TaggedWriter writer) throws IOException {
		if(writer == null || this.Lines == null || this.Lines.isEmpty())
    		return;
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	TaggedWriter w = new TaggedWriter(os);
    	int count = this.Lines.size();
    	for(int i=0; i<count; i++){
    		BaseGraphic line = this.Lines.get(i);
    		SchemeUtils.writeDoubles(w, 72, line.Left, line.Top, line.Right, line.Bottom);
    	}
    	w.flush();
    	writer.putRaw(71, os);
    }
    
    /**
     * After the superclass data, always writes AutoSizeWithAlign, then a tag-9 block holding only
     * the fields that differ from their defaults.
     */
    @Override
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        super.writeExtraTagged(writer);
        writer.putBool(8, this.AutoSizeWithAlign);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        
        if(!SchemeUtils.isEqual(this.LineSpacing, 1.0))
        	w.putDouble(TAG_LINE_SPACING, this.LineSpacing);
        if(!SchemeUtils.isEqual(this.TabStopPosition, 15.0))
        	w.putDouble(TAG_TAB_STOP_POSITION, this.TabStopPosition);
        
        if(!SchemeUtils.isEqual(this.LeftMargin, 0.0))
        	w.putDouble(TAG_LEFT_MARGIN, this.LeftMargin);
        if(!SchemeUtils.isEqual(this.RightMargin, 0.0))
        	w.putDouble(TAG_RIGHT_MARGIN, this.RightMargin);
        if(!SchemeUtils.isEqual(this.TopMargin, 0.0))
        	w.putDouble(TAG_TOP_MARGIN, this.TopMargin);
        if(!SchemeUtils.isEqual(this.BottomMargin, 0.0))
        	w.putDouble(TAG_BOTTOM_MARGIN, this.BottomMargin);
        
        // TransparentText is compared as a double but written as one byte, so values above 255
        // lose their upper bits.
        if(!SchemeUtils.isEqual(this.TransparentText, 0.0))
        	w.putInt08(TAG_TRANSPARENT_TEXT, (byte)TransparentText);
        if(!SchemeUtils.isEqual(this.exportSidesX, 0.0))
        	w.putDouble(TAG_EXPORT_SIDE_X, this.exportSidesX);
        if(!SchemeUtils.isEqual(this.exportSidesY, 0.0))
        	w.putDouble(TAG_EXPORT_SIDE_Y, this.exportSidesY);
        w.flush();
        // The block is left out when every field is at its default; the outer tag number is 9,
        // which readExtraTagged expects.
        if(os.size() > 0)
        	writer.putRaw(TAG_TRANSPARENT_TEXT, os);

    }

    /**
     * 223 is the type of this shape, as opposed to 222, the type of each row.
     */
    @Override
    public int shapeType() {
        return 223;
    }

    @Override
    public int shapeVersion() {
        return version;
    }

    /**
     * Returns the first row's color, not Lines.FontColor; null when there are no rows or the first
     * row is null.
     */
    public Color getFontColor() {
        if(this.Lines != null && this.Lines.size() > 0) {
            RectTextLine child = (RectTextLine) this.Lines.get(0);
            if (child != null)
                return child.FontColor;
        }
        return null;
    }

    /**
     * Each row first recomputes its own size from lfHeight and WidthScale; the paragraph then
     * takes the widest row as its width and the sum of row heights as its height.
     */
    public void freshSides() {
		
		// With AutoSize off, both the rows and the paragraph keep their stored sizes.
		if (!this.AutoSize) return;
		
        double oldSideX = this.SideX;
		double oldSideY = this.SideY;

        this.SideX = 0;
		this.SideY = 0;

        int cnt = (this.Lines == null) ? 0 : this.Lines.size();
        BaseGraphic bg = null;
        for(int i=0; i<cnt; i++) {
            bg = this.Lines.get(i);
            if (bg instanceof RectTextLine) {
                RectTextLine line = (RectTextLine) bg;
				line.freshSides(this.lfHeight, this.WidthScale);
                if (this.SideX < line.SideX) this.SideX = line.SideX;
                this.SideY += line.SideY;
            }
        }
		
		if (this.TransProps == null) {
			this.TransProps = new TransformProps();
		}

		// The centre moves by half the change in size: growing from width 100 to 120 adds 10 to
		// CenterX.
		this.TransProps.CenterX+=(this.SideX - oldSideX)/2;
        this.TransProps.CenterY+=(this.SideY - oldSideY)/2;
    }

    /**
     * Casts every row to RectTextLine, so a null row here throws NullPointerException.
     */
    public boolean containsParagraphLine(){
        if(Lines == null) return false;
        for(BaseGraphic line : Lines){
            RectTextLine rtl = (RectTextLine) line;
            if(rtl.paragraphLine != null){
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one row has non-empty Text; null rows are dereferenced, as in
     * containsParagraphLine.
     */
    public boolean containsText(){
        if(Lines == null) return false;
        for( BaseGraphic line : Lines ){
            RectTextLine rtl = (RectTextLine) line;
            if(rtl.Text != null && !rtl.Text.isEmpty()){
                return true;
            }
        }
        return false;
    }

    /**
     * After the paragraph's own distance data, each row gets its own, with the engine GTM moved to
     * that row's centre.
     */
    @Override
    public void genDistRadius(boolean ignoreGP) {
        super.genDistRadius(ignoreGP);
        RealPoint rpt = new RealPoint();
        rpt.X = 0;
        // The walk starts at the top edge and moves down by half a row twice per row, so each
        // translate lands on that row's centre.
        rpt.Y = -this.SideY/2;

        RectTextLine line;
        int cnt = (this.Lines == null) ? 0 : this.Lines.size();
        for(int i = 0; i < cnt; i++){
            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(this.Engine.GTM);
            double OldAngle = this.Engine.tmpAngle;
            try {
                line = (RectTextLine) this.Lines.get(i);
                line.setEngine(this.Engine);
                // With width 100 and row width 60 the offset is 20: Align 2 uses 0, Align 0 uses
                // -20, and any other value uses +20.
                rpt.X = this.SideX/2 - line.SideX/2;
                if(this.Align == 2)
                    rpt.X = 0;
                else if(this.Align == 0)
                    rpt.X = - rpt.X;
                rpt.Y += line.SideY/2;
                this.Engine.GTM.translate(rpt.X, rpt.Y);
                rpt.Y += line.SideY/2;
                line.genDistRadius(ignoreGP);
            }finally {
                // GTM and tmpAngle are restored after each row so that every row is placed from
                // the same paragraph transform.
                this.Engine.GTM.setTransform(OldGTM);
                this.Engine.tmpAngle = OldAngle;
            }
        }
    }

    /**
     * Writes strings into the rows of a Paragraph, reusing existing rows and optionally wrapping
     * each string to maxWidth. It drops rows left over, applies the list font and either only
     * resizes the rows, or resizes the paragraph, rescales its centre and rebuilds distance data.
     * Non-Paragraph objects and a null list are ignored.
     */
    public static void setMLineText(BaseGraphic obj, List<String> strings, boolean needDivide, double maxWidth, boolean ignoreSemicolon, boolean doTransform) {
        if(obj instanceof Paragraph && strings != null){
            Paragraph par = (Paragraph)obj;
            if (obj.TransProps == null) {
                obj.TransProps = new TransformProps();
            }
            double lOldCenterX = obj.TransProps.CenterX;
            double lOldCenterY = obj.TransProps.CenterY;
            double lOldSidesX = par.SideX;
            double lOldSidesY = par.SideY;
            // A maxWidth of 0 or less means the current paragraph width is the wrap limit.
            double lMaxWidth = maxWidth > 0 ? maxWidth : lOldSidesX;
            int lStrIdx = 0;

            if(par.Lines == null) par.Lines = new Lines();
            RealPoint lMaxSize = new RealPoint();
            Font font = par.getFont();

            for(int i=0; i<strings.size(); i++){

                // Rows are reused by position and a new row is appended once the existing ones run
                // out.
                if (lStrIdx >= par.Lines.size()) {
                    RectTextLine line = new RectTextLine();
                    line.Text = strings.get(i);
                    par.Lines.add(line);
                } else {
                    ((RectTextLine)par.Lines.get(lStrIdx)).Text = strings.get(i);
                }
                lStrIdx++;

                // Wrapping needs a font. If getFont returned null and assertions are off,
                // divideText returns at once, lStrings stays empty and the string is not split.
                if(needDivide) {
                    ArrayList<String> lStrings = new ArrayList<String>();
                    assert font != null;

                    divideText(strings.get(i), font, lMaxWidth, true, false, ignoreSemicolon, lStrings, lMaxSize);
                    // On a split, the index steps back so that the first piece overwrites the row
                    // just written and the other pieces follow it.
                    if(lStrings.size() > 1){
                        lStrIdx--;
                        int cntj = lStrings.size();

                        for(int j=0; j<cntj; j++){
                            if(lStrIdx >= par.Lines.size()) par.Lines.addLine( lStrings.get(j).trim() );
                            else  {
                                ((RectTextLine)par.Lines.get(lStrIdx)).Text = lStrings.get(j).trim();
                            }
                            lStrIdx++;
                        }
                    }
                }

            }

			// Removes rows beyond the last one written, so the row count equals the number of
			// strings after any splitting.
			par.Lines.subList(lStrIdx, par.Lines.size()).clear();
			par.Lines.applyFontToLines();

			// Without doTransform only each row's own size is refreshed; the paragraph size,
			// centre and distance data are left as they were.
			if (!doTransform) {
				int cnt = (par.Lines == null) ? 0 : par.Lines.size();
				BaseGraphic bg = null;
				for (int i = 0; i < cnt; i++) {
					bg = par.Lines.get(i);
					if (bg instanceof RectTextLine) {
						RectTextLine line = (RectTextLine) bg;
						line.freshSides(par.lfHeight, par.WidthScale);
					}
				}
				return;
			}

            par.freshSides();

            // The centre is scaled by the change in size: CenterX 50 at width 100 becomes 40 at
            // width 80. A width near zero puts the centre at half the new width.
            if(Math.abs(lOldSidesX) > FloatTolerance) {
                par.TransProps.CenterX = lOldCenterX * par.SideX / lOldSidesX;
            } else {
                par.TransProps.CenterX = par.SideX / 2.0;
            }

            if(Math.abs(lOldSidesY) > FloatTolerance) {
                par.TransProps.CenterY = lOldCenterY * par.SideY / lOldSidesY;
            } else {
                par.TransProps.CenterY = par.SideY / 2.0;
            }

            // genDistRadius runs under a GTM built for this paragraph; the previous GTM and angle
            // are put back even if it throws.
            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform( par.Engine.GTM );
            double OldAngle = par.Engine.tmpAngle;
            try {
                par.Engine.GTM = SchemeEngine.GenTransform(par);
                par.genDistRadius(false);
            }finally {
                par.Engine.GTM.setTransform(OldGTM);
                par.Engine.tmpAngle = OldAngle;
            }
        }
    }

  	
/**
 * Rewraps every row's parts to maxWidth, word by word, and replaces the rows with the rewrapped
 * ones only if at least one was produced. Requires an engine; without one it throws
 * NullPointerException.
 */
public static void parseLines(Paragraph obj, double maxWidth) {
	if(obj== null || obj.Lines == null || obj.Lines.isEmpty()){
		return;
	}
	
	List<RectTextLine> newLines = new ArrayList<RectTextLine>();
	List<RectTextLine.PartTextLine> newParts = new ArrayList<RectTextLine.PartTextLine>();
	
	RectTextLine rtl,newRtl;
	RectTextLine.PartTextLine ptl;
	int cnti = obj.Lines.size(), cntj;
	String text, subString;
	double width;
	StringBuilder prevString, gen ;
	RealPoint realPoint, linePoint, prevRealPoint;
	int lastSpace;
	Font font = null;

	for(int i=0; i < cnti; i++){
		rtl = (RectTextLine) obj.Lines.get(i);
		// A row without text gets a default part at the paragraph font height.
		if( null == rtl.Text){
			ptl = RectTextLine.PartTextLine.getDefaultPart();
			ptl.fontHeight = obj.lfHeight;
			rtl.Parts.add(ptl);
		}
		
		// A row with no parts is given one part copied from the row itself, so the inner loop
		// always has something to measure.
		if(rtl.Parts.isEmpty()){
			rtl.Parts.add( RectTextLine.PartTextLine.getParentCopy(rtl) );
		}
		width = 0;
		gen = new StringBuilder();
		font = null;
		cntj = rtl.Parts.size();
		for(int j = 0; j < cntj; j++){
			ptl = rtl.Parts.get(j);
			// A fontHeight of 0 falls back to lfHeight, and the result is rounded to a whole
			// number: 11.6 becomes 12.
			ptl.fontHeight =  Math.round(ptl.fontHeight == 0 ? obj.lfHeight : ptl.fontHeight);
			text = ptl.text;
			lastSpace = -1;
			
			SchemeEngine engine = obj.getEngine();			
			if (engine == null){
				throw new NullPointerException("obj.getEngine() return null");
			}
			font = engine.getActualFont(ptl.fontName, ptl.fontStyle, ptl.fontColor, ptl.fontHeight, 1.0);			
			prevString = new StringBuilder();
			prevRealPoint = new RealPoint();
			// width keeps adding up over all parts of one row and only measures words, not the
			// spaces between them.
			while(!text.isEmpty()) {
				int spaceIndex = text.indexOf(" ", lastSpace + 1);
				spaceIndex = spaceIndex < 0 ? text.length() : spaceIndex;
				subString = text.substring( lastSpace + 1, spaceIndex);
				realPoint = VsdxReader.calcTextSize(font, subString );
				width += realPoint.X;
				
				// On overflow, the words collected for this part become one part and the collected
				// row text becomes a new row; what follows the last space starts the next row.
				if(width >= maxWidth ){
					boolean isEmpty = prevString.toString().isEmpty();
					if(!isEmpty){
						RectTextLine.PartTextLine part = ptl.clone();
						part.text = prevString.toString();
						part.sides = prevRealPoint;
						newParts.add(part);
					}
					
					linePoint = VsdxReader.calcTextSize(font, gen.toString() );
					newRtl = new RectTextLine();
					newRtl.Text = gen.toString();
					newRtl.SideX = linePoint.X;
					newRtl.SideY = linePoint.Y;
					newRtl.Parts.addAll(newParts);
					newLines.add(newRtl);
					
					// If the first word of the remaining text overflows by itself, lastSpace is
					// moved to its end so that the word is not read again.
					if(lastSpace < 0) 
						lastSpace = spaceIndex;
					text = text.substring(lastSpace).trim();
					lastSpace= -1;
					prevRealPoint = new RealPoint();
					newParts.clear();
					prevString.setLength(0);				
					gen.setLength(0);
															
					// This holds exactly when lastSpace was -1, because subString runs from
					// lastSpace + 1 to spaceIndex. The overlong word then opens the next row as a
					// part, with its width as the start.
					if(spaceIndex == subString.length()){
						RectTextLine.PartTextLine line = ptl.clone();
						line.text = subString;
						line.sides.X = realPoint.X;
						line.sides.Y = realPoint.Y;
						newParts.add(line);
						gen.append(subString);
						width = realPoint.X;		
					}else{
						width = 0;
					}				
				}else{
					// On the last word, the whole remaining text of the part is stored as one part
					// measured by that word's width; prevString is not added on its own.
					if(spaceIndex == text.length()){
						RectTextLine.PartTextLine line = ptl.clone();
						line.text = text;
						line.sides.X = realPoint.X;
						line.sides.Y = realPoint.Y;
						newParts.add(line);
						gen.append(subString);
						text = "";
					} 
					else {
						// Since subString is cut from lastSpace + 1 to spaceIndex, countSpace
						// always works out to 1. Repeated spaces show up as empty words, each
						// followed by one space.
						int countSpace = (spaceIndex - subString.length()) - lastSpace;
						String spaces = lastSpace== -1 ? " " : " ".repeat(countSpace);						
						prevRealPoint.X += realPoint.X;
						prevString.append(subString).append(spaces);
						gen.append(subString).append(spaces);
						lastSpace =  spaceIndex;
					}
				}
			}
		}			
		// Parts left after a row's last part become one more row, its text being the part texts
		// joined by spaces and measured with the last font used.
		if(!newParts.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (var part : newParts) {
				sb.append(part.text).append(" ");
			}
			String text1 = sb.toString().trim();
			newRtl = new RectTextLine();
			newRtl.Text = text1;
			newRtl.Parts.addAll(newParts);
			if(font != null ) {
				RealPoint rp =  VsdxReader.calcTextSize(font, text1 );
				newRtl.SideX = rp.X;
				newRtl.SideY = rp.Y;
			}
			newLines.add(newRtl);
			newParts.clear();
		}				
	}
	
	// When no rows were produced, the original rows are kept unchanged.
	if(!newLines.isEmpty()) {
		obj.Lines.clear();
		obj.Lines.addAll(newLines);
	}

}
}
