/*
 * Holds four cell margins, where a negative value means the side is unset. Unset sides can be
 * filled from a parent with updateLeft and its siblings, or from fixed defaults with update.
 * storeAs calls update first, so the block it writes never holds negatives. load reads the same
 * four tags back from a nested tagged stream, and equals and hashCode compare the four doubles
 * exactly.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class TableMargins {

    private static final int TAG_WEB_MARGINS_LEFT = 1;
    private static final int TAG_WEB_MARGINS_RIGHT = 2;
    private static final int TAG_WEB_MARGINS_TOP = 3;
    private static final int TAG_WEB_MARGINS_BOTTOM = 4;
	
    public static final double DEFAULT_CELL_MARGIN_LEFT =   1.9;    
    public static final double DEFAULT_CELL_MARGIN_RIGHT =  1.9;    
    public static final double DEFAULT_CELL_MARGIN_TOP =    (double)0;    
    public static final double DEFAULT_CELL_MARGIN_BOTTOM = (double)0; 
    
    /**
     * -1 marks the side as not set; the update methods treat any negative value as unset.
     */
    private double left = (double)-1;
    private double right = (double)-1;
    private double top = (double)-1;
    private double bottom = (double)-1;

    public TableMargins() {}
    
    public TableMargins(Scriptable parent) {}
    
    public String getClassName() {
	return "TableMargins";
    }

    public void assign(TableMargins src) {
        left = src.left;
        right = src.right;
        top = src.top;
        bottom = src.bottom;
    }

    /**
     * Fills unset sides with defaults, writes the four values into a separate tagged buffer, then
     * stores that buffer as one raw value under the caller's tag. update changes this object too,
     * so a left of -1 becomes 1.9 both in the output and here.
     */
    public void storeAs(int tagCellMargins, TaggedWriter out) throws IOException {
        update();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(stream);
    writer.putDouble(TAG_WEB_MARGINS_LEFT, left);
    writer.putDouble(TAG_WEB_MARGINS_RIGHT, right);
    writer.putDouble(TAG_WEB_MARGINS_TOP, top);
    writer.putDouble(TAG_WEB_MARGINS_BOTTOM, bottom);
    writer.flush();
    out.putRaw(tagCellMargins, stream);
    }

    /**
     * Reads tags until the reader runs out; unknown tags are skipped, and sides absent from the
     * stream keep their current values.
     */
    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case TAG_WEB_MARGINS_LEFT:
                left = in.getDouble();
                break;
            case TAG_WEB_MARGINS_RIGHT:
                right = in.getDouble();
                break;
            case TAG_WEB_MARGINS_TOP:
                top = in.getDouble();
                break;
            case TAG_WEB_MARGINS_BOTTOM:
                bottom = in.getDouble();
                break;
            }
        }
    }
    
    /**
     * Only negative sides are replaced, so a side set to 0 stays 0; e.g. a left of -1 becomes 1.9
     * and a top of -1 becomes 0.
     */
    public void update() {
        if ( left < (double)0 )
            left = DEFAULT_CELL_MARGIN_LEFT;
        if ( right < (double)0 )
            right = DEFAULT_CELL_MARGIN_RIGHT;
        if ( top < (double)0 )
            top = DEFAULT_CELL_MARGIN_TOP;
        if ( bottom < (double)0 )
            bottom = DEFAULT_CELL_MARGIN_BOTTOM;
    }
    
    /**
     * Takes the parent's value only while this side is unset, so calling it before update lets the
     * parent margin win over the default.
     */
    public void updateLeft(double parentLeft) {
        if ( left < (double)0 ) {
            left = parentLeft;
        }
    }

    public void updateRight(double parentRight) {
        if ( right < (double)0 ) {
            right = parentRight;
        }
    }

    public void updateTop(double parentTop) {
        if ( top < (double)0 ) {
            top = parentTop;
        }
    }

    public void updateBottom(double parentBottom) {
        if ( bottom < (double)0 ) {
            bottom = parentBottom;
        }
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }
    
    @Override
    public boolean equals(final Object obj) {
        // Compares all four sides with exact double equality; any other type falls back to Object
        // identity.
        if (obj instanceof TableMargins) {
            TableMargins that = (TableMargins)obj;
            return 	(that.left == left) &&
                    (that.top == top) &&
                    (that.right == right) &&
                    (that.bottom == bottom);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Each side's 64-bit pattern is folded to 32 bits by xoring its high and low halves.
        hash = 79 * hash + (int) (Double.doubleToLongBits(this.left) ^ (Double.doubleToLongBits(this.left) >>> 32));
        hash = 79 * hash + (int) (Double.doubleToLongBits(this.right) ^ (Double.doubleToLongBits(this.right) >>> 32));
        hash = 79 * hash + (int) (Double.doubleToLongBits(this.top) ^ (Double.doubleToLongBits(this.top) >>> 32));
        hash = 79 * hash + (int) (Double.doubleToLongBits(this.bottom) ^ (Double.doubleToLongBits(this.bottom) >>> 32));
        return hash;
    }
}
