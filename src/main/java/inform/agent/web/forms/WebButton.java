/*
 * Push button of a form, loaded from tagged data and written either as an HTML button or as a JSON
 * descriptor for the client Button control. Loading fills the caption, event, image, click handler
 * and flags, and hands other tags to WebControl. Both outputs add a dropdown arrow to the caption
 * when the event reports a dropdown. The onClick name is also given to the form's script event
 * set.
 */
package inform.agent.web.forms;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.HashSet;

@JSRequire({"WebButton","static.wcl.controls.Button"})
public class WebButton extends WebControl implements WebScript.EventHolder {
  
  private static final int TAG_WEB_BUTTON_ON_CLICK = 0x29;
  private static final int TAG_WEB_BUTTON_EVENT = 0x2A;
  private static final int TAG_WEB_BUTTON_CAPTION = 0x2B;
  private static final int TAG_WEB_BUTTON_IMAGE_ID = 0x3C;
  private static final int TAG_WEB_BUTTON_AUTOSAVE = 0x3D;
  private static final int TAG_WEB_BUTTON_EDITMODEONLY = 0x3E;
  
  protected String text;
  protected WebEvent event;
  private int imageId;
  private String onClick;
  private boolean autosave = false;
  private boolean isEditModeOnly = false;
  
  // The options argument is not passed on or stored.
  public WebButton(int id, int options, WebControlContainer parent) {
    super(id,parent,false);
  }
  
  @SmartScriptableObject.PropertyTag
  public String getText() { return text; }
  public void setText(String v) { text = v; }
  
  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch( reader.getCurrentTag() ) {
      case TAG_WEB_BUTTON_ON_CLICK:
        // The handler name is read as ANSI text and used only as a member name of formScript.
        onClick = reader.getAnsi();
        break;
      case TAG_WEB_BUTTON_EVENT:
        event = new WebEvent(reader.getRaw());
        break;
      case TAG_WEB_BUTTON_CAPTION:
        text = reader.getString();
        break;
      case TAG_WEB_BUTTON_IMAGE_ID:
        imageId = reader.getInt();
        break;
      case TAG_WEB_BUTTON_AUTOSAVE:
        autosave = true;
        break;
      case TAG_WEB_BUTTON_EDITMODEONLY:
        isEditModeOnly = true;
        break;
      default:
        super.loadTag(reader);
    }
  }
  
  @Override
  public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
    // The HTML path writes font, a positive width in mm and common attributes. The event value
    // goes into data-action for the page to read.
    writer.tag("button").
      attr("id", id);
    if(this.font != null) this.font.appendCssTo(writer);
    if(this.width > 0) writer.style("width",this.width,"mm");
    appendAttributes(writer, resolver);
    String cap = text;
    if( event != null ) {
      writer.attr("data-action", event.toValue());
      if( event.isDropdown(resolver) ) {
        if(cap == null) cap = "";
        // A null caption becomes empty first, so the arrow span is still written.
        cap = cap + "<span class='dd'>&#9660;</span>";
      }
    }
    writer.html(cap).
      end();
  }
  
  @Override
  protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
    json.object();
    json.underscore("Button",this);
    boolean enabled = this.isEnabled();
    // enabled, editmodeonly and display are written only when they differ from the client's
    // defaults.
    if(!enabled)
      json.prop("enabled").val(enabled);
    json.prop("tag").val(getTag());
    if(this.isEditModeOnly)
      json.prop("editmodeonly").val(true);
    if(!this.visible)
      json.prop("display").val("none");
    addScriptProp(json, resolver);
    String cap = text;
    // Click handling has a set precedence: a script handler wins when the form has a script;
    // otherwise the event runs as a WF.ActionList unless autosave is set; autosave alone calls
    // cact(datamodel,1). With autosave set, the event is not wired.
    if(!Strings.isVoid(onClick) && resolver.hasFormScript)
      json.prop("scriptclick").js("formScript." + onClick);
    else if( event != null && !autosave) {
      json.prop("onclick").
      js("cact(new WF.ActionList(").
      val(event.toValue()).
      js(",components))");
      if( event.isDropdown(resolver) ) {
        if( cap == null ) cap = "";
        // Here the arrow is the plain entity, not the HTML span used by generate.
        cap = cap + " &#9660;";
      }
    } else if(autosave) 
      json.prop("onclick").js("cact(datamodel,1)");    
    json.prop("text").val(cap);
    // An image id of 0 means no icon.
    if( imageId != 0 ) json.prop("icon").val(imageId);
    json.end();
  }
  
  @Override
  public HashSet<String> getScriptEvents(HashSet<String> events) {
    return addScriptEvent(events,onClick);
  }
  
}
