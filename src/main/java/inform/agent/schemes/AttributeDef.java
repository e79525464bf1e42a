/*
 * Attribute-definition shape, type 225. When it is inscribed in a plain GraphicBlock, setValueExt
 * refits its text to the block width; otherwise it only splits the text into lines.
 * correctAttribute wraps the text either line by line, when a list of strings is given, or as one
 * value. It then grows the sides and realigns the origin.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;

import java.util.ArrayList;

public class AttributeDef extends Attribute {
	private static final int version = LittleEndian.getInt( new byte[] {0x00, 0x00, 0x1d, 0x04}, 0 );
	
	@Override
	public int shapeType() {
		return 225;
	}

	@Override
	public int shapeVersion() {
		return version;
	}

	@Override
	public void setValueExt(GraphicBlock parent, String text, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) {
		// getClass equality restricts this to GraphicBlock itself, not its subclasses.
		if( Inscribe && (parent != null) && (GraphicBlock.class.equals(parent.getClass())) ) {
			int lInt;
			// Align 0 maps to hAlign 1, Align 1 maps to 3, and anything else maps to 2; vAlign is
			// always 2, which calcAttributeOrg centers.
			switch( Align ) {
				case 0: lInt = 1; break;
				case 1: lInt = 3; break;
				default: lInt = 2;
			}
			correctAttribute(parent, null, "", text, true, lInt, 2, ignoreSemicolon, strings, recalcOrg);
			if( (TransProps != null) && (TransProps.Angle != 0) )
				TransProps.Angle = 0;
		} else {
			// When strings are given and the inscribed path is not taken, nothing changes.
			if( strings == null )
				updateLines(text);
		}
	}

	@Override
	public void correctAttribute(BaseGraphic bg, BaseGraphic parent, String name, String value, boolean divide, int hAlign, int vAlign, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) {
		if( !(bg instanceof GraphicBlock) )
			return;
		GraphicBlock block = (GraphicBlock) bg;
		if( (Lines == null) || Lines.isEmpty() )
			return;
		RectTextLine lRectTextLine = (RectTextLine) Lines.get(0);
		if( lRectTextLine == null )
			return;
		// Block width and height come from its point extents. When inscribed, the width is scaled
		// by the absolute ScaleX of the block, so an extent of 50 with ScaleX -2 gives 100.
		BaseGraphic.RealPoint lBlockSize = new BaseGraphic.RealPoint( Math.abs(block.MaxPtX - block.MinPtX), Math.abs(block.MaxPtY - block.MinPtY) );
		if( Inscribe )
			lBlockSize.X *= Math.abs(block.TransProps == null ? 1 : block.TransProps.ScaleX);
		BaseGraphic.RealPoint lSize = VsdxReader.calcTextSize(getFont(), value);
		// A block of near-zero width or text that measures near zero leaves everything unchanged.
		if( (lBlockSize.X <= FloatTolerance) || (lSize.X <= FloatTolerance) )
			return;
		final StringBuilder lText = new StringBuilder();
		boolean lModified = false;
		boolean lByLines = (strings != null);
		if( lByLines ) {
			// Lines beyond the given strings are dropped from the end.
			for(int i = Lines.size(); i > strings.size(); i-- ) {
				Lines.remove(i - 1);
				lModified = true;
			}
			int lStrIdx = 0;
			BaseGraphic.RealPoint lMaxLineSize = new BaseGraphic.RealPoint();
			// Each string goes into the next slot and is then wrapped to the block width. If it
			// wraps into several pieces, the index is rewound and the trimmed pieces overwrite
			// that slot and the ones after it, so the next string lands after them.
			for(int i = 0, cnt = strings.size(); i < cnt; i++ ) {
				if( lStrIdx > (Lines.size() - 1) )
					Lines.addLine( strings.get(i) );
				else
					((RectTextLine) Lines.get(lStrIdx)).Text = strings.get(i);
				lStrIdx++;
				BaseGraphic.RealPoint lLineSize = new BaseGraphic.RealPoint();
				ArrayList<String> lStrings = new ArrayList<>();
				divideText(strings.get(i), getFont(), lBlockSize.X, true, false, true, lStrings, lLineSize);
				if( lStrings.size() > 1 ) {
					lStrIdx--;
					for(int j = 0, cntj = lStrings.size(); j < cntj; j++, lStrIdx++ ) {
						if( lStrIdx > (Lines.size() - 1) ) {
							Lines.addLine( lStrings.get(j).trim() );
							lModified = true;
						} else if( !lStrings.get(j).trim().equals(((RectTextLine) Lines.get(lStrIdx)).Text) ) {
							((RectTextLine) Lines.get(lStrIdx)).Text = lStrings.get(j).trim();
							lModified = true;
						}
					}
				}
				if( lMaxLineSize.X < lLineSize.X )
					lMaxLineSize.X = lLineSize.X;
				// Height is the current line count times this line's height; the last string with
				// a positive height sets it.
				if( lLineSize.Y > 0 )
					lMaxLineSize.Y = Lines.size() * lLineSize.Y;
			}
			if( lMaxLineSize.X > 0 )
				lSize.X = lMaxLineSize.X;
			if( lMaxLineSize.Y > 0 )
				lSize.Y = lMaxLineSize.Y;
			// Inscribed sides only grow, and SideX is at least the block width.
			if( Inscribe ) {
					if( SideX < lSize.X )
						SideX = lSize.X;
					if( SideX < lBlockSize.X )
						SideX = lBlockSize.X;
					if( SideY < lSize.Y )
						SideY = lSize.Y;
			}
		} else {
			// Whole-value path: the wrapped pieces are rejoined with ';' and compared with the
			// current text, and updateLines re-splits only when they differ.
			strings = new ArrayList<>();
			divideText(value, getFont(), lBlockSize.X, divide, ignoreSemicolon, false, strings, lSize);
			if( strings != null )
			for(int i = 0, cnt = strings.size(); i < cnt; i++) {
				lText.append( strings.get(i) );
				if( i < (cnt - 1) )
					lText.append(";");
			}
			lModified = !lText.toString().equals(getText());
		}
		if( lModified ) {
			if( lByLines )
				freshSides();
			else
				updateLines(lText.toString());
		}
		// The origin is recomputed only when the attribute is inscribed, recalcOrg is true, and at
		// least one alignment lies in 1..3.
		if( ((hAlign > 0) && (hAlign <= 3) || (vAlign > 0) && (vAlign <= 3)) && Inscribe && recalcOrg ) {
			BaseGraphic.RealPoint org = calcAttributeOrg(this, OrgX, OrgY, lBlockSize.X, lBlockSize.Y, lSize.X, lSize.Y, hAlign, vAlign);
			OrgX = org.X;
			OrgY = org.Y;
		}
	}

}
