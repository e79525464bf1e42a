/*
 * Border settings for the six edges of a control, read from a tagged stream and written out as
 * CSS. Each edge starts as one shared thin border of colour 0 and is replaced only when its tag
 * appears. Each Border reads its own sub-stream of style and colour tags. Only the left, right,
 * top and bottom edges are written to CSS; horizontal and vertical are kept for callers.
 */
package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.utils.Color;

import java.io.IOException;

public class WebBorders {
  
  private static final int TAG_WEB_BORDER_LEFT = 1;
  private static final int TAG_WEB_BORDER_RIGHT = 2;
  private static final int TAG_WEB_BORDER_TOP = 3;
  private static final int TAG_WEB_BORDER_BOTTOM = 4;
  private static final int TAG_WEB_BORDER_HORZ = 5;
  private static final int TAG_WEB_BORDER_VERT = 6;

  public static class Border {
    
    private static final int TAG_WEB_BORDER_STYLE = 1;
    private static final int TAG_WEB_BORDER_COLOR = 2;

    /**
     * Each style pairs a CSS pixel width with a CSS border-style keyword; NONE has width 0, so no
     * width is written for it.
     */
    public static enum Style {

      NONE(0,"none"),
      DOTTED(1,"dotted"),
      THIN(1,"solid"),
      MEDIUM(2,"solid"),
      THICK(3,"solid"),
      DOUBLE(1,"double");
    
      public final int width;
      public final String style;
    
      Style(int width, String style) {
        this.width = width;
        this.style = style;
      }
      
      private void appendCssTo(Appendable to) throws IOException {
        // Example: MEDIUM writes "2px solid", NONE writes just "none".
        if( width > 0 ) to.append(Integer.toString(width)).append("px ");
        to.append(style);
      }
    }
    
    public final Style style;
    public final int color;
    
    public Border(Style style, int color) {
      this.style = style;
      this.color = color;
    }
    
    /**
     * Missing tags leave THIN and colour 0; tags other than style and colour are skipped, since
     * the switch has no default. The style int is an enum ordinal and throws when out of range.
     */
    public  Border(TaggedReader reader) throws IOException {
      Style s = Style.THIN;
      int c = 0;
      while( reader.next() ) switch( reader.getCurrentTag() ) {
      case TAG_WEB_BORDER_STYLE:
        s = Style.values()[reader.getInt()];
        break;
      case TAG_WEB_BORDER_COLOR:
        c = reader.getInt();
        break;
      }
      style = s;
      color = c;
    }
    
    /**
     * The colour follows only for visible styles, e.g. THIN with colour c gives "1px solid " plus
     * Color.toHtml(c), while NONE gives "none".
     */
    public void appendCssTo(Appendable to) throws IOException {
      style.appendCssTo(to);
      if( style != Style.NONE ) to.append(' ').append(Color.toHtml(color));
    }
  }

  public final Border left;
  public final Border right;
  public final Border top;
  public final Border bottom;
  public final Border horizontal;
  public final Border vertical;
  
  public WebBorders(TaggedReader reader) throws IOException {
    // One default instance is shared by every edge without a tag; Border is immutable, so sharing
    // it is harmless.
    Border def = new Border(Border.Style.THIN,0);
    Border v = def;
    Border h = def;
    Border b = def;
    Border t = def;
    Border r = def;
    Border l = def;
    while( reader.next() ) switch( reader.getCurrentTag() ) {
      case TAG_WEB_BORDER_LEFT:
        l = new Border(reader.getSubStreamReader());
        break;
      case TAG_WEB_BORDER_RIGHT:
        r = new Border(reader.getSubStreamReader());
        break;
      case TAG_WEB_BORDER_TOP:
        t = new Border(reader.getSubStreamReader());
        break;
      case TAG_WEB_BORDER_BOTTOM:
        b = new Border(reader.getSubStreamReader());
        break;
      case TAG_WEB_BORDER_HORZ:
        h = new Border(reader.getSubStreamReader());
        break;
      case TAG_WEB_BORDER_VERT:
        v = new Border(reader.getSubStreamReader());
    }
    left = l;
    right = r;
    top = t;
    bottom = b;
    horizontal = h;
    vertical = v;
  }
  
  /**
   * Writes four declarations, each ending in ';', such as "border-left:1px solid …;".
   */
  public void appendCssTo(Appendable to) throws IOException {
    to.append("border-left:");
      left.appendCssTo(to);
      to.append(';');
    to.append("border-right:");
      right.appendCssTo(to);
      to.append(';');
    to.append("border-top:");
      top.appendCssTo(to);
      to.append(';');
    to.append("border-bottom:");
      bottom.appendCssTo(to);
      to.append(';');
  }
}
