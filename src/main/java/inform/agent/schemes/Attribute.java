/*
 * Text attribute graphic that extends Paragraph with a flags word and an inscribe flag. It reads
 * and writes a tagged stream in which tag 3 wraps the paragraph's own data as a nested stream, tag
 * 73 holds the flags and tag 128 the inscribe flag. Bit 1 of the flags hides the attribute from
 * painting. Inscribed attributes are placed relative to their parent block: afterParse zeroes
 * their origin and center, and calcAttributeOrg aligns them. setInscribeExt collects the current
 * line texts and passes them to setValueExt, which subclasses override to refit the text into the
 * block.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.IntUnaryOperator;

public class Attribute extends Paragraph {
	
	protected int Flags;
	protected boolean Inscribe;
    
	public Attribute() {
		Flags = 0;
		Inscribe = false;
	}
		
	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		// Dest must be an Attribute, or the cast throws ClassCastException.
		super.assign(Dest);
		( (Attribute)Dest ).Flags = Flags;
	}
	
	@Override
	protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
		
		// Reads tags until tag 0; any tag other than 3, 73 or 128 is not acted on here.
		while( reader.getNextTag() != 0 ) {
			switch( reader.getCurrentTag() ) {
			case 3:
				// Tag 3 carries the Paragraph data as a nested stream, the counterpart of the raw
				// tag 3 that writeTaggedData emits.
				StreamReader = reader.getStreamReader();
				if( StreamReader != null )
					super.parse(Parser, StreamReader);
				break;
			case 73:
				Flags = reader.getInt();
				break;
			case 128:
				Inscribe = reader.getBoolean();
				break;
			}
		}
	}
	
	@Override
	protected void afterParse() {
		// For an inscribed attribute that has a parent, origin and rotation center go to zero, so
		// its position comes only from alignment against the parent block.
		if( Inscribe && ParentGB != null ) {
			OrgX = 0.0D;
			OrgY = 0.0D;
			if( TransProps == null )
				TransProps = new TransformProps();
			TransProps.CenterX = 0;
			TransProps.CenterY = 0;
		}
	}
	
	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if( writer == null )
			return;

		// Paragraph data goes into a separate buffer first so it can be written as one raw tag 3;
		// an empty buffer means the tag is left out.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		if( os.size() > 0 )
			writer.putRaw(3, os);

		// Default values are not written, and parse leaves Flags at 0 and Inscribe false when
		// these tags are absent.
		if( Flags != 0 )
			writer.putInt32(73, Flags);

		if( Inscribe )
			writer.putBool(128, Inscribe);
	}
	
	@Override
	protected void paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		if( (Flags & 1) == 0 )
			super.paint(g2d, Engine);
	}

	public boolean invisible() {
		return (Flags & 1) != 0;
	}
	
	public void setInvisible(boolean value) {
		if( value )
			Flags |= 1;
		else
			Flags &= ~1;
	}
	
	public boolean constant() {
		return (Flags & 16) != 0;
	}
	
	/**
	 * Setting an explicit origin turns inscribe off, so the inscribed alignment paths no longer
	 * apply.
	 */
	public void ajustOrgPoint(double x, double y) {
		OrgX = x;
		OrgY = y;
		Inscribe = false;
	}
	
	/**
	 * Used only when AutoSize is off. The half-size point is mapped through the current transform,
	 * and its offset from (x, y) grows the sides and moves the center by half that offset. With an
	 * identity transform, SideX 10 and x 8: pt[0] is 5, SideX becomes 13 and CenterX grows by 1.5.
	 */
	public void ajustSidesPoint(double x, double y) {
		if( !AutoSize ) {
			double[] pt = new double[2];
			pt[0] = SideX/2;
			pt[1] = SideY/2;
			pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pt);
			double xx = SideX + (x - pt[0]);
			double yy = SideY + (y - pt[1]);
			if( TransProps == null )
				TransProps = new TransformProps();
			TransProps.CenterX += (x - pt[0])/2; 
			TransProps.CenterY += (y - pt[1])/2; 
			SideX = xx;
			SideY = yy;
 		}
	}

	void setInscribeExt(GraphicBlock parent, boolean updateLines, boolean ignoreSemicolon, boolean recalcOrg) { 
		if( !Inscribe )
			Inscribe = true;
		if( !updateLines )
			return;
		// Only RectTextLine entries contribute; the ';'-joined text and the per-line list both go
		// to setValueExt.
		int strCount = (Lines == null ? 0 : Lines.size());
		if( strCount <= 0 )
			return;
		ArrayList<String> strings = new ArrayList<>();
		BaseGraphic bg;
		for( int i=0; i < strCount; i++ ) {
			bg = Lines.get(i);
			if( bg instanceof RectTextLine )
				strings.add( ((RectTextLine)bg).Text );
		}
		setValueExt(parent, getText(";"), false, strings, recalcOrg);
	}

	// no-op here; overridden by subclasses
	public void setValueExt(GraphicBlock parent, String text, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) { }
	// no-op here; overridden by subclasses
	public void correctAttribute(BaseGraphic block, BaseGraphic parent, String name, String value, boolean divide, int hAlign, int vAlign, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) { }
	
	// splits text on ';' into lines
	protected void updateLines(String text) {
		if( (text == null) || text.isEmpty() ) {
			return;
		}
		// Splits on ';', reusing existing line slots in place. "a;b" gives "a", "b". A trailing
		// ';' adds an extra empty line, so "a;" gives "a" and "".
		char[] textStr = text.toCharArray();
		final StringBuilder lCurrLine = new StringBuilder();
		int lCount = 0;
		// Makes sure a slot exists at index linesCount, moves the buffered text into it, clears
		// the buffer and returns the next index.
		IntUnaryOperator addLineText = (linesCount) -> {
			if( Lines == null )
				Lines = new Paragraph.Lines();
			if( (linesCount + 1) > Lines.size() )
				Lines.addLine("");
			((RectTextLine) Lines.get(linesCount)).Text = lCurrLine.toString();
			lCurrLine.setLength(0);
			return (linesCount + 1);
		};
		for (int i = 0; i < textStr.length; i++) {
			if( (textStr[i] == ';') || (i == (textStr.length - 1)) ) {
				if( textStr[i] != ';' )		//last iter (can add all text as one line) 
					lCurrLine.append(textStr[i]);
				else if( i == (textStr.length - 1))		//last letter
					lCount = addLineText.applyAsInt(lCount);
				lCount = addLineText.applyAsInt(lCount);
			} else
				lCurrLine.append(textStr[i]);
		}
		if( lCount == 0 ) {
			if( Lines == null )
				Lines = new Paragraph.Lines();
			Lines.addLine(text);
			lCount++;
		}
		if( Lines != null ) {
			// Lines left over from a longer previous text are removed from the end before fonts
			// are applied and the sides are recomputed.
			for (int i = Lines.size(); i > lCount; i--)
				Lines.remove(i - 1);
			Lines.applyFontToLines();
		}
		freshSides();
	}
    
	/**
	 * hAlign and vAlign 1 and 3 push the attribute toward the negative or positive edge of the
	 * block, 2 centers it, and any other value keeps the old coordinate. Each result is offset by
	 * the rotation center. With block width 100, text width 40 and center 0: hAlign 1 gives x =
	 * -30, 3 gives 30, 2 gives 0.
	 */
	public static BaseGraphic.RealPoint calcAttributeOrg(Attribute attr, double oldOrgX, double oldOrgY, double blockSizeX, double blockSizeY, double sizeX, double sizeY, int hAlign, int vAlign) {
		assert attr != null;
		double x = oldOrgX;
		double y = oldOrgY;
		double centerX = (attr.TransProps == null ? 0 : attr.TransProps.CenterX);
		double centerY = (attr.TransProps == null ? 0 : attr.TransProps.CenterY);
		switch (hAlign) {
			case 1:
				x = -0.5 * (blockSizeX - sizeX) - centerX;
				break;
			case 2:
				x = -centerX; 
				break;
			case 3:
				x = 0.5 * (blockSizeX - sizeX) - centerX;
				break;
			default:
		}
		switch (vAlign) {
			case 1:
			 	y = -0.5 * (blockSizeY - sizeY) - centerY;
				break;
			case 2:
				y = -centerY;
				break;
			case 3:
				y = 0.5 * (blockSizeY - sizeY) - centerY;
				break;
			default:
		}
		return new BaseGraphic.RealPoint(x, y);
	}

	public boolean isInscribe() {
	    return Inscribe;
	}
}
