/*
 * Top-level panel of a form that reads form-wide size limits, alignment and an optional toolbar
 * from its tagged stream, and lays its children out with arrangeDirection 1. Each tag is handled
 * in loadTag and unknown tags go to WebPanel. When the task is inline, styling adds 1mm of padding
 * before the panel's own styles.
 */
package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class WebBand extends WebPanel {
  
  private static final int TAG_WEB_FORM_TOOLBAR = 71;
  
  /**
   * The toolbar stays hidden unless its stream carries the visible tag. Each button tag adds a
   * WebToolbar.Button, loaded from its own sub-stream, in stream order.
   */
  public static class Toolbar extends WebToolbar {
    
    private static final int TAG_WEB_FORM_TOOLBAR_VISIBLE = 40;
    private static final int TAG_WEB_FORM_TOOLBAR_BUTTON = 41;
    
    private Toolbar(int id, int options, WebControlContainer parent) {
      super(id, options, parent);
      visible = false;
    }
    
    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
      switch( reader.getCurrentTag() ) {
        case TAG_WEB_FORM_TOOLBAR_VISIBLE:
          visible = true;
          break;
        case TAG_WEB_FORM_TOOLBAR_BUTTON:
          WebToolbar.Button b = new WebToolbar.Button(0, this);
          b.load(reader.getSubStreamReader());
          controls.add(b);
          break;
        default:
          super.loadTag(reader);
      }
    }
    
  }
  
  Toolbar toolbar;
  
  protected double formMinWidth;
  protected double formMinHeight;
  protected double formMaxWidth;
  protected double formMaxHeight;
  protected WebControl.HorzAlign formHorzAlign;
  protected WebControl.VertAlign formVertAlign;
  
  /**
   * Alignment defaults to JUSTIFY on both axes; size limits stay 0.0 unless tags 2, 3, 24 or 25
   * appear.
   */
  public WebBand() {
    super(0,0,null);
    arrangeDirection = 1;
    formHorzAlign = WebControl.HorzAlign.JUSTIFY;
    formVertAlign = WebControl.VertAlign.JUSTIFY;
  }
  
  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch( reader.getCurrentTag() ) {
      case 2:
        formMinWidth = reader.getDouble();
        break;
      case 3:
        formMinHeight = reader.getDouble();
        break;
      case 4:
        // The stored int is an ordinal into the enum; a value outside it throws
        // ArrayIndexOutOfBoundsException.
        formHorzAlign = WebControl.HorzAlign.values()[reader.getInt()];
        break;
      case 5:
        formVertAlign = WebControl.VertAlign.values()[reader.getInt()];
        break;
      case 24:
        formMaxWidth = reader.getDouble();
        break;
      case 25:
        formMaxHeight = reader.getDouble();
        break;
      case TAG_WEB_FORM_TOOLBAR:
        // A later toolbar tag replaces the earlier toolbar.
        toolbar = new Toolbar(0,0,this);
        toolbar.load(reader.getSubStreamReader());
        break;
      default:
        super.loadTag(reader);
    }
  }
  
  @Override
  protected HtmlWriter appendStyles(HtmlWriter writer, Resolver resolver) throws IOException {
    if( resolver.arg.inline ) writer.style("padding","1mm");
    return super.appendStyles(writer,resolver);
  }
    
}
