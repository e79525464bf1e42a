/*
 * Attribute-reference shape, type 226. Its value is not applied when flag bit 65536 is set. When
 * inscribed, it wraps its text against the parent's first child object and uses its caption as the
 * name. correctAttribute wraps the text as AttributeDef does, but only refreshes lines and origin
 * when the parent is not a PhxGraphicInsert.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;

import java.util.ArrayList;

public class AttributeRef extends Attribute {
	private static final int version = LittleEndian.getInt( new byte[] {0x00, 0x00, 0x1d, 0x04}, 0 );
	
	@Override
	public int shapeType() {
		return 226;
	}

	@Override
	public int shapeVersion() {
		return version;
	}

	@Override
	public void setValueExt(GraphicBlock parent, String text, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) {
		boolean isConstant = (Flags & 65536) == 65536;
		if( isConstant )		// value cannot be applied
			return;
		// The parent's first child object is the block the text is fitted to.
		if( Inscribe && (parent.Objects != null) && (parent.Objects.get(0) != null) ) {
			int lInt;
			switch( Align ) {
				case 0: lInt = 1; break;
				case 1: lInt = 3; break;
				default: lInt = 2;
			}
			// The caption is passed as name; a null or empty caption makes correctAttribute return
			// at once.
			correctAttribute(
				parent.Objects.get(0), parent, (StringProps == null ? "" : StringProps.Caption), text, 
				true, lInt, 2, ignoreSemicolon, strings, recalcOrg
			);
		} else {
			if( strings == null ) 
				updateLines(text);
		}
	}

	@Override
	public void correctAttribute(BaseGraphic bg, BaseGraphic parent, String name, String value, boolean divide, int hAlign, int vAlign, boolean ignoreSemicolon, ArrayList<String> strings, boolean recalcOrg) {
		if( (name == null) || name.isEmpty() )
			return;
		// Uses bg when it is a GraphicBlock, and otherwise falls back to parent cast to
		// GraphicBlock.
		GraphicBlock block = ( bg instanceof GraphicBlock ? (GraphicBlock) bg : (GraphicBlock) parent ); 
        if( (Lines == null) || Lines.isEmpty() )
			return;
		RectTextLine lRectTextLine = (RectTextLine) Lines.get(0);
		if( lRectTextLine == null )
			return;
		BaseGraphic.RealPoint lBlockSize = new BaseGraphic.RealPoint( Math.abs(block.MaxPtX - block.MinPtX), Math.abs(block.MaxPtY - block.MinPtY) );
		// Scales by the parent's ScaleX, not the block's own.
		if( Inscribe && (parent != null) )
			lBlockSize.X *= Math.abs(parent.TransProps == null ? 1 : parent.TransProps.ScaleX);
		BaseGraphic.RealPoint lSize = VsdxReader.calcTextSize(getFont(), value);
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
			// Same slot-filling and rewinding as in AttributeDef: wrapped pieces overwrite the
			// current slot and the ones after it, trimmed.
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
					for(int j = 0, cntj = lStrings.size(); j < cntj; j++, lStrIdx++) {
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
			strings = new ArrayList<>();
			divideText(value, getFont(), lBlockSize.X, divide, ignoreSemicolon, false, strings, lSize);
			if( strings != null )
				for(int i = 0, cnt = strings.size(); i < cnt; i++) {
					lText.append( strings.get(i) );
					if (i < (cnt - 1))
						lText.append(";");
				}
			lModified = !lText.toString().equals( getText() );
		}
		// For a PhxGraphicInsert parent, line texts may already have been rewritten above, but
		// freshSides, updateLines and the origin update are skipped.
		PhxGraphicInsert insert = parent instanceof PhxGraphicInsert ? (PhxGraphicInsert) parent : null;
		if( insert == null ) {
			if( !lByLines )
				lModified = !lText.toString().equals( getText() );
			if( lModified ) {
				if( lByLines )
					freshSides();
				else
					updateLines(lText.toString());
			}
			// Unlike AttributeDef, this does not require Inscribe; recalcOrg and one alignment in
			// 1..3 are enough.
			if( ((hAlign > 0) && (hAlign <= 3) || (vAlign > 0) && (vAlign <= 3)) && recalcOrg ) {
				BaseGraphic.RealPoint org = calcAttributeOrg(this, OrgX, OrgY, lBlockSize.X, lBlockSize.Y, lSize.X, lSize.Y, hAlign, vAlign);
				OrgX = org.X;
				OrgY = org.Y;
			}
		}
	}
}
