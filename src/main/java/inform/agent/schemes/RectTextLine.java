/*
 * A text-line shape built on Rectangle. It carries one string with its font attributes, an
 * optional list of differently formatted text runs, and optional line-level settings that override
 * an owning Paragraph. parse_ reads the shape's own tags and hands the Rectangle block under 0x03
 * to the superclass. It sends the extra block that follows 0x77 to readExtraTaggedLines, which
 * fills Parts and paragraphLine; afterwards the joined run text replaces Text. writeTaggedData_
 * and writeExtraTaggedLine write the same layout back, omitting values equal to their defaults or
 * to the parent paragraph, and actualPaint and freshSides draw and size the shape from Text.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

 public class RectTextLine extends Rectangle{
    
     /**
      * Indents, spacing and alignment for one line; a shape keeps one only when it differs from
      * the parent paragraph. lineSpacing starts at 1 and the other values start at zero.
      */
     public static class ParagraphLine{
        //TAB_TXTPARAM 0x10
        byte align;
        double firstIndent;
        double leftIndent;
        double rightIndent;
        double spaceBefore;
        double spaceAfter;
        double lineSpacing = 1;

        public byte getAlign() {
            return align;
        }

        public double getFirstIndent() {
            return firstIndent;
        }

        public double getLeftIndent() {
            return leftIndent;
        }

        public double getRightIndent() {
            return rightIndent;
        }

        public double getSpaceBefore() {
            return spaceBefore;
        }

        public double getSpaceAfter() {
            return spaceAfter;
        }

        public double getLineSpacing() {
            return lineSpacing;
        }
     }
     
     /**
      * One run of text with its own font; runs are read from 0x10 blocks, and their texts are
      * joined into the shape's Text.
      */
     public static class PartTextLine implements Cloneable{
        String text; //TAB_TEXT 0x35
        BaseGraphic.RealPoint sides; //TAB_PTS 0x3D
        String fontName; // TAB_FONTNAME 0x38
        byte fontStyle = 0x00; // TAB_FONTSTYLE 0x3B
        Color fontColor = null; //TAB_FONTCOLOR 0x3A
        Color fontBgColor = null; // TAB_FONTBGCOLOR 0x33
        double fontHeight = 0d; // TAB_FONTHEIGHT 0x39

        byte ssScript = 0; //TAB_SSSCRIPT 0x34

        /**
         * Sets fixed defaults: the font name, a height of 6.3486, black, a new RealPoint for sides
         * and a single space as text; background colour and script stay unset.
         */
        public static PartTextLine getDefaultPart(){
            PartTextLine ptl = new PartTextLine();
            ptl.fontName = "Times New Roman";
            ptl.fontHeight = 6.3486;
            ptl.fontColor = Color.BLACK;
            ptl.sides = new BaseGraphic.RealPoint();
            ptl.text = " ";
            return ptl;
        }
        // get new instance of PartTextLine with properties as parent RectTextLine has
        public static PartTextLine getParentCopy(RectTextLine rtl){
            PartTextLine ptl = new PartTextLine();
            ptl.text = rtl.Text;
            ptl.sides = new BaseGraphic.RealPoint();
            ptl.sides.X = rtl.SideX;
            ptl.sides.Y = rtl.SideY;
           
            ptl.fontName = rtl.FontName;
            ptl.fontColor = rtl.FontColor;
            ptl.fontStyle = rtl.FontStyle;
            // The height comes from the parent paragraph's lfHeight; without a parent it stays 0.
            // FontSize is not copied.
            Paragraph p = rtl.parentParagraph;
            if (p != null)
                ptl.fontHeight = p.lfHeight;
            return ptl;
        } 
        @Override
        public PartTextLine clone(){
            try {
                // A shallow copy: the copy shares the same sides RealPoint and Color objects, so
                // changing sides.X on one changes both. The class is Cloneable, so the catch
                // cannot run.
                return (PartTextLine) super.clone();
            } catch (CloneNotSupportedException ex) {
               throw new AssertionError();
            }
        }
        // true if both parts share the same font attributes
        boolean sameFont(PartTextLine part){
            if (part == null)
                return false;
            // Sides are compared too, so two runs with equal fonts but different sizes do not
            // match.
            if (!SchemeUtils.isEqual(this.sides, part.sides))
                return false;
            if (!SchemeUtils.isEqual(this.fontName, part.fontName))
                return false;
            if (!SchemeUtils.isEqual(this.fontColor, part.fontColor))
                return false;
            if (!SchemeUtils.isEqual(this.fontBgColor, part.fontBgColor))
                return false;
            if (!SchemeUtils.isEqual(this.fontHeight, part.fontHeight))
                return false;
            return fontStyle == part.fontStyle && ssScript == part.ssScript;
                   
        }

        public String getText() {
            return text;
        }

        public BaseGraphic.RealPoint getSides() {
            return sides;
        }

        public String getFontName() {
            return fontName;
        }

        public byte getFontStyle() {
            return fontStyle;
        }

        public Color getFontColor() {
            return fontColor;
        }

        public Color getFontBgColor() {
            return fontBgColor;
        }

        public double getFontHeight() {
            return fontHeight;
        }

        public byte getSsScript() {
            return ssScript;
        }
    }
    
    /**
     * The FontName and FontSize defaults match what writeTaggedData_ omits, so a value the writer
     * leaves out reads back as the same default.
     */
    protected String Text = null; // TAG_TEXT=0x35
    protected String FontName = "Times New Roman"; // TAG_FONTNAME=0x38
    protected Color FontColor = null; // TAG_FONTCOLOR=0x3A
    protected byte FontStyle = 0; //TAG_FONTSTYLE=0x3B
    byte FontCharSet = 0;
    int CursorPos = 0;
    int LCursorPos = 0;
    int FontSize = 10;
    /**
     * Filled only by readExtraTaggedLines, which starts a new run at each 0x38 tag.
     */
    List<PartTextLine> Parts = new ArrayList<>();
    /**
     * Null while the line's settings match the parent paragraph.
     */
    protected ParagraphLine paragraphLine;
    Paragraph parentParagraph = null; // parent Paragraph, may be null

    /**
     * Computed once when the class loads and returned by shapeVersion.
     */
    private static final int version = LittleEndian.getInt(new byte[] { 0x00, 0x00, 0x1d, 0x04 }, 0);

    public String getFontName() {
        return FontName;
    }
    public Color getFontColor() {
        return FontColor;
    }
    public byte getFontStyle() {
        return FontStyle;
    }

    /**
     * Copies the Rectangle state and the font fields. Dest must be a RectTextLine, otherwise the
     * cast throws ClassCastException. Parts, paragraphLine and the cursor positions are not
     * copied.
     */
    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
    {
      super.assign(Dest);
      RectTextLine Shape = (RectTextLine)Dest;
      Shape.Text = this.Text;
      Shape.FontName = this.FontName;
      Shape.FontSize = this.FontSize;
      Shape.FontColor = this.FontColor;
      Shape.FontStyle = this.FontStyle;
      Shape.FontCharSet = this.FontCharSet;
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
         // Uses the stored parent paragraph as the source of default line settings.
         parse_(Parser, reader, this.parentParagraph);
    }

    public ParagraphLine getParagraphLine(){
        return this.paragraphLine;
    }

    protected void parse_(SchemeParser Parser, TaggedReader reader, Paragraph paragraph) throws IOException, TaggedReaderException
    {
      TaggedReader StreamReader;
      while (reader.getNextTag() != 0x00)
      {
        switch (reader.getCurrentTag())
        {
          // The Rectangle fields sit in their own nested stream, matching the 0x03 block that
          // writeTaggedData_ emits.
          case 0x03: // shape parameters
            StreamReader = reader.getStreamReader();
            if (StreamReader != null)
              super.parse(Parser, StreamReader);
            break;
          case 0x35:
            Text = reader.getUnicode();
            break;
          case 0x38:
            FontName = reader.getString();
            break;
          case 0x39:
            FontSize = reader.getInt();
            break;
          case 0x3A:
            FontColor = SchemeParser.parseColor(reader.getInt());
            break;
          case 0x3B:
            FontStyle = reader.getByte();
            break;
          case 0x3C:
            FontCharSet = reader.getByte();
            break;
          // Mirrors the writer's empty 0x77 marker followed by a 0xCA block. The empty payload is
          // skipped, then the 0xCA stream is opened and each tag in it is handed on with its tag
          // number.
          case 0x77: { // text parts
                reader.skip();
                TaggedReader StreamReader1 = reader.getStreamReader(0xCA);
                while (StreamReader1.next() ){
                      readExtraTaggedLines(StreamReader1, StreamReader1.getCurrentTag(), paragraph);
                }
            }
            break;
        }
      }
      // Runs read above override any 0x35 text: runs "Hel" and "lo" make Text "Hello". If the
      // joined text is void, the earlier Text stays.
      if (! Parts.isEmpty()){
        String buff = getPartsLineText();
        if (! Strings.isVoid(buff))
                Text = buff;
      }
    }

    /**
     * Null runs and runs with void text are skipped, so runs "ab", null, "c" give "abc".
     */
    protected String getPartsLineText(){
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < Parts.size(); i++) {
            PartTextLine part = Parts.get(i);
            if (part == null || Strings.isVoid(part.text))
                continue;
            buff.append(part.text);
        }
        return buff.toString();
    }


    /**
     * pLine starts from the paragraph's align and spacing, so tags absent from the stream inherit
     * them. Only tag 0x10 is parsed. For any other tag pLine keeps those defaults, which leaves
     * paragraphLine unchanged when a paragraph is given and sets it when paragraph is null.
     */
    public void readExtraTaggedLines(TaggedReader reader, int tag, Paragraph paragraph) throws IOException{

       ParagraphLine pLine = new ParagraphLine();
       // default values from parent paragraph
       if (paragraph != null){
          pLine.align = paragraph.Align;
          pLine.lineSpacing = paragraph.LineSpacing;
       }

       if (tag == 0x10){
        PartTextLine currentLine = null;
        TaggedReader subReader = reader.getStreamReader();
        while (subReader.next()){
           switch (subReader.getCurrentTag()){
            case 0x2C:
                 pLine.lineSpacing = subReader.getDouble();
                 break;
            case 0x2D:
                 pLine.leftIndent = subReader.getDouble();
                 break;
            case 0x2E:
                 pLine.rightIndent = subReader.getDouble();
                 break;
            case 0x2F:
                 pLine.firstIndent = subReader.getDouble();
                 break;
            case 0x30:
                 pLine.spaceBefore = subReader.getDouble();
                 break;
            case 0x31:
                 pLine.spaceAfter = subReader.getDouble();
                 break;
            case 0x32:
                 pLine.align = subReader.getByte();
                 break;
            case 0x33: // in Paragraph parts may be different
                 assert(currentLine != null);
                 currentLine.fontBgColor = SchemeParser.parseColor(subReader.getInt());
                 // Tracks one background colour shared by all runs of the paragraph. The first
                 // colour seen is copied and marked as set; a later differing colour clears it to
                 // null, and once it is null with the flag set it stays null. For example, red,
                 // red, blue ends as null, while red, red ends as red.
                 if (paragraph != null && (paragraph.fontBgColor == null
                                           || currentLine.fontBgColor != null && ! paragraph.fontBgColor.equals(currentLine.fontBgColor)) ){
                    if (paragraph.isFontBgColorSetted)
                        paragraph.fontBgColor = null;
                    else{
                        if (currentLine.fontBgColor != null)
                            paragraph.fontBgColor = new Color(currentLine.fontBgColor.getRGB()); // copy;
                        paragraph.isFontBgColorSetted = true;
                    }
                 }

                 break;
            case 0x34:
                 assert(currentLine != null);
                 currentLine.ssScript = subReader.getByte();
                 break;
            case 0x35:
                 assert(currentLine != null);
                 currentLine.text = subReader.getString();
                 break;
            case 0x38: // there may be different text parts
                  // Each 0x38 opens a new run, so the stream must give the font name before the
                  // other run tags; writeExtraTaggedLine emits 0x38 first for every run. A run tag
                  // arriving earlier meets a null currentLine.
                  currentLine = new PartTextLine();
                  Parts.add(currentLine);
                  currentLine.fontName = subReader.getString();
                  break;
            case 0x39:
                  assert(currentLine != null);
                  currentLine.fontHeight = subReader.getDouble();
                  break;
            case 0x3A:
                  assert(currentLine != null);
                  currentLine.fontColor = SchemeParser.parseColor(subReader.getInt());
                  break;
            case 0x3B:
                  assert(currentLine != null);
                  currentLine.fontStyle = subReader.getByte();
                  break;
            case 0x3D:
                  assert(currentLine != null);
                  // The raw payload is decoded as little-endian doubles and must hold two values,
                  // stored as sides X then Y.
                  double[] data = LittleEndian.toDoubleArray(subReader.getRaw());
                  assert(data.length == 2);
                  if (currentLine.sides == null)
                    currentLine.sides = new BaseGraphic.RealPoint();
                  currentLine.sides.X = data[0];
                  currentLine.sides.Y = data[1];
                  break;
            }
         }
      }

      // pLine is kept only when it carries something the paragraph does not: a non-zero indent or
      // space, or an align or line spacing unlike the paragraph's. E.g. with paragraph Align 0 and
      // LineSpacing 1, a leftIndent of 2.5 makes asParagraph false and pLine is stored. Without a
      // paragraph, equalAlignAndSpacing is false, so pLine is stored; when asParagraph is true,
      // the previous paragraphLine is left as it was.
      boolean equalIndent = SchemeUtils.isEqual(pLine.firstIndent, 0) &&
                            SchemeUtils.isEqual(pLine.leftIndent, 0) &&
                            SchemeUtils.isEqual(pLine.rightIndent, 0);
      boolean equalSpace = SchemeUtils.isEqual(pLine.spaceAfter, 0) &&
                            SchemeUtils.isEqual(pLine.spaceBefore, 0);
      boolean equalAlignAndSpacing = paragraph != null && pLine.align == paragraph.Align && SchemeUtils.isEqual(pLine.lineSpacing, paragraph.LineSpacing);
      boolean asParagraph = equalIndent && equalSpace && equalAlignAndSpacing;

      if (! asParagraph)
          paragraphLine = pLine;

    }
    /**
     * Passes no paragraph, so writeExtraTaggedLine writes align and line spacing whenever
     * paragraphLine is set.
     */
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
    {
       writeTaggedData_(writer, clipboard, simult, null);
    }

    public synchronized void writeTaggedData_(TaggedWriter writer, boolean clipboard, boolean simult, Paragraph paragraph) throws IOException
    {
      if (writer == null)
        return;
      // Rectangle's data is written into a separate buffer and emitted under 0x03 only if it is
      // non-empty; parse_ reads it back through super.parse.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      TaggedWriter subWriter = new TaggedWriter(os);
      super.writeTaggedData(subWriter, clipboard, simult);
      subWriter.flush();
      if (os.size() > 0)
        writer.putRaw(0x03, os);
      if (Text != null && ! Text.isEmpty())
        writer.putUnicode(0x35, Text);
      // Cursor positions are written only when non-zero; parse_ has no case for 0x36 or 0x37.
      if (CursorPos != 0)
        writer.putInt32(0x36, CursorPos);
      if (LCursorPos != 0)
        writer.putInt32(0x37, LCursorPos);
      // The default font name and size are omitted, matching the field defaults that apply when
      // the tags are absent.
      if (! "Times New Roman".equals(FontName))
        writer.putAnsi(0x38, FontName);
      if (FontSize != 10)
        writer.putInt32(0x39, FontSize);
      if (FontColor != null)
        SchemeUtils.writeColor(writer, 0x3A, FontColor);
      if (FontStyle != 0)
        writer.putInt08(0x3B, FontStyle);
      if (FontCharSet != 0xcc)
        writer.putInt08(0x3C, FontCharSet);

      // The extra-line block is emitted as an empty 0x77 followed by 0xCA only when
      // writeExtraTaggedLine produced bytes, which is the order parse_ expects.
      ByteArrayOutputStream os1 = new ByteArrayOutputStream();
      TaggedWriter subWriter1 = new TaggedWriter(os1);
      writeExtraTaggedLine(subWriter1, paragraph);
      subWriter1.flush();
      if (os1.size() > 0){
        writer.putEmpty(0x77);
        writer.putRaw(0xCA, os1);
      }
    }

    /**
     * Writes each run that has text, then the paragraphLine values, all inside one 0x10 block.
     * Nothing is written when there are no runs with text and no paragraphLine.
     */
    public synchronized void writeExtraTaggedLine(TaggedWriter writer, Paragraph paragraph) throws IOException{
          if (writer == null)
            return;
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          TaggedWriter w = new TaggedWriter(os);

          for (PartTextLine p: Parts) {
              if (p.text == null || p.text.isEmpty())
                  continue;
              // The font name falls back from the run to the shape and then to
              // Paragraph.DEFAULT_FONTNAME. 0x38 goes first because the reader starts a new run on
              // it, and runs with null or empty text are dropped.
              String fontName = p.fontName == null || p.fontName.isEmpty() ? this.FontName: p.fontName;
              if (fontName == null || fontName.isEmpty())
                  fontName = Paragraph.DEFAULT_FONTNAME;
              w.putString(0x38, fontName);
              w.putString(0x35, p.text);
              if (p.sides != null)
                  SchemeUtils.writeDoubles(w, 0x3D, p.sides.X, p.sides.Y);
              // Height and style are written for every run, even when they are zero.
              w.putDouble(0x39, p.fontHeight);
              if (p.fontColor != null)
                 SchemeUtils.writeColor(w, 0x3A, p.fontColor);
              if (p.fontBgColor != null)
                 SchemeUtils.writeColor(w, 0x33, p.fontBgColor);
              w.putInt08(0x3B, p.fontStyle);
              if (p.ssScript != 0)
                  w.putInt08(0x34, p.ssScript);
          }

          // Indents and spaces equal to 0 are skipped, since zero counts as matching the paragraph
          // in readExtraTaggedLines.
          if (paragraphLine != null){
            if (!SchemeUtils.isEqual(paragraphLine.firstIndent,0))
                w.putDouble(0x2F, paragraphLine.firstIndent);
            if (!SchemeUtils.isEqual(paragraphLine.leftIndent,0))
                w.putDouble(0x2D, paragraphLine.leftIndent);
            if (!SchemeUtils.isEqual(paragraphLine.rightIndent,0))
                w.putDouble(0x2E, paragraphLine.rightIndent);

            if (!SchemeUtils.isEqual(paragraphLine.spaceBefore,0))
                w.putDouble(0x30, paragraphLine.spaceBefore);
            if (!SchemeUtils.isEqual(paragraphLine.spaceAfter,0))
                w.putDouble(0x31, paragraphLine.spaceAfter);

            if (paragraph == null || paragraphLine.align != paragraph.Align) // store only if it differ from parent
                w.putInt08(0x32, paragraphLine.align);
            if (paragraph == null || !SchemeUtils.isEqual(paragraphLine.lineSpacing, paragraph.LineSpacing)) // store only if it differ from parent
                w.putDouble(0x2C, paragraphLine.lineSpacing);
          }
          w.flush();
          if (os.size() > 0)
            writer.putRaw(0x10, os);
    }

    @Override
    public int shapeType()
    {
      return 0xde;
    }

    @Override
    public int shapeVersion()
    {
      return version;
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
    {

      // Draws only Text; runs appear through it because parse_ joins them into Text.
      if (Text == null || Text.isEmpty())
        return;
      double[] Pts = new double[2];
      // The anchor is half the width left of OrgX, at height OrgY: OrgX 10 and SideX 4 give x 8.
      // With UseGTM set, the engine transforms the point before drawing.
      Pts[0] = OrgX - 0.5*SideX;
      Pts[1] = OrgY;
      if (Engine.UseGTM)
        Pts = Engine.MulPoints(Pts);
      g2d.drawString(Text, (float)Pts[0], (float)Pts[1]);
    }

    /**
     * Empty text with a height within FloatTolerance of 0 leaves the sides unchanged. Other empty
     * text gets a box from the height alone, so height 10 gives SideY 13 and SideX 6.5. Non-empty
     * text is measured with the engine font.
     */
    public void freshSides(double fontHeight, double fontScale){
        boolean isEmpty = Text == null || Text.isEmpty();
        if (isEmpty && Math.abs(fontHeight) <=  FloatTolerance)
            return;
        if (isEmpty){
            this.SideY = 1.3*fontHeight;
            this.SideX = 0.5*this.SideY;
        } else{
            BaseGraphic.RealPoint pt = VsdxReader.calcTextSize(getFont((float)fontHeight, fontScale), Text);
            this.SideX = pt.X;
            this.SideY = pt.Y;

        }
    }

    /**
     * Returns null when no engine is attached.
     */
    private Font getFont(float fontHeight, double WidthScale){
       return this.Engine == null ? null : this.Engine.getActualFont(this.FontName, this.FontStyle,
                                                  this.FontColor, fontHeight, WidthScale);
    }

    /**
     * ParagraphLine declares no equals, so two non-null lines match only when both shapes hold the
     * same object; both being null also counts as a match.
     */
    public boolean samePL(RectTextLine rtl){
        if (rtl == null)
            return false;
        ParagraphLine p1 = rtl.paragraphLine;
        ParagraphLine p2 = this.paragraphLine;
        if (p1 == null && p2 == null)
            return true;
        if (p1 != null && p2 != null)
            return p1.equals(p2);
        return false;
    }

    /**
     * Returns the live list, so changes made by callers affect what writeExtraTaggedLine stores.
     */
    public List<PartTextLine> getParts(){
        return this.Parts;
    }

    public Paragraph getParentParagraph(){
        return parentParagraph;
    }
}
