/*
 * Reads and writes the four sides of a border to and from a tagged stream, where each side is a
 * Border holding a color and a style property. Loading walks every tag. It routes tags 115–118 to
 * the left, right, top and bottom styles and tags 119–122 to the same sides' colors, and skips any
 * other tag. Storing writes a side's style and color as a tag pair only when that side's color
 * differs from its default, in the order top, right, bottom, left.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DBorders extends DObject {

    public DBorders(DProperty object, String name) {
        super(object, name, 2);
    }
    
    /**
     * Default means no entry in properties is both storable and non-default, so an empty list also
     * counts as default.
     */
    @Override
    public boolean isDefault() {
        for (DProperty p : properties) {
            if (p.isDefault() || !p.isStorable())
                continue;
            return false;
        }
        return true;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while(in.next()) {
            switch(in.getCurrentTag()) {
            case 115: // left style
                leftBorder.style.loadTaggedContent(in);
                break;
            case 116: // right style
                rightBorder.style.loadTaggedContent(in);
                break;
            case 117: // top style
                topBorder.style.loadTaggedContent(in);
                break;
            case 118: // bottom style
                bottomBorder.style.loadTaggedContent(in);
                break;
            case 119: // left color
                leftBorder.color.loadTaggedContent(in);
                break;
            case 120: // right color
                rightBorder.color.loadTaggedContent(in);
                break;
            case 121: // top color
                topBorder.color.loadTaggedContent(in);
                break;
            case 122: // bottom color
                bottomBorder.color.loadTaggedContent(in);
                break;
            }
        }
    }

    /**
     * Only the color decides whether a side is written, so a side with a default color writes
     * neither tag, even if its style was changed. Example: if only the left color is set, the
     * output is just tags 115 and 119.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        if (!topBorder.color.isDefault()) {
            topBorder.style.storeTaggedContentAs(117, out);
            topBorder.color.storeTaggedContentAs(121, out);
        }
        if (!rightBorder.color.isDefault()) {
            rightBorder.style.storeTaggedContentAs(116, out);
            rightBorder.color.storeTaggedContentAs(120, out);
        }
        if (!bottomBorder.color.isDefault()) {
            bottomBorder.style.storeTaggedContentAs(118, out);
            bottomBorder.color.storeTaggedContentAs(122, out);
        }
        if (!leftBorder.color.isDefault()) {
            leftBorder.style.storeTaggedContentAs(115, out);
            leftBorder.color.storeTaggedContentAs(119, out);
        }
    }

    
    // Members
    protected final Border topBorder   = new Border(this, "topBorder");
    protected final Border rightBorder = new Border(this, "rightBorder");
    protected final Border bottomBorder= new Border(this, "bottomBorder");
    protected final Border leftBorder  = new Border(this, "leftBorder");
    
    /**
     * One side of the border. Its isDefault applies the same test as the outer class (skip default
     * or non-storable properties) to its own properties.
     */
    protected static class Border extends DObject {
         public Border(DProperty object, String name) {
             super(object, name, 2);
         }
        
         @Override
         public boolean isDefault() {
             for (DProperty p : properties) {
                 if (p.isDefault() || !p.isStorable())
                     continue;
                 return false;
             }
             return true;
         }
         
         // Members
         protected final DPropertyInt   color = new DPropertyInt   (this, "color", 49154);
         protected final DPropertyEnum  style = new DPropertyEnum  (this, "style", 131074, BORDER_STYLE);
    }
}
