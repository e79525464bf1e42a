/*
 * Checkbox control that adds a checked state, caption placement and an optional binding to a
 * datasource field. Binding tags are read in loadTag. The JSON descriptor, the datasource usage
 * report and the data type all use that binding. Its data type is always BOOLEAN.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;

import java.io.IOException;

@JSRequire("WebCheckbox")
public class WebCheckbox extends WebButton implements DatasourceUsage {
  
  private static final int TAG_WEB_BUTTON_CHEKED = 0x2C;
  private static final int TAG_WEB_BUTTON_DATASOURCE = 0x2E;
  private static final int TAG_WEB_BUTTON_FIELD = 0x2F;
  private static final int TAG_WEB_BUTTON_CAPTION_TOLEFT = 0x37;
  
  protected boolean checked;
  protected boolean captionLeft;
  protected int datasourceId;
  protected int[] fieldId;
  
  public WebCheckbox(int id, int options, WebControlContainer parent) {
    super(id,options,parent);
  }
  
  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch( reader.getCurrentTag() ) {
      case TAG_WEB_BUTTON_CHEKED:
        checked = true;
        break;
      case TAG_WEB_BUTTON_DATASOURCE:
        datasourceId = reader.getInt();
        break;
      case TAG_WEB_BUTTON_FIELD:
        // The field path arrives as raw bytes and is decoded as little-endian ints, one per path
        // step.
        fieldId = LittleEndian.toIntArray(reader.getRaw());
        break;
      case TAG_WEB_BUTTON_CAPTION_TOLEFT:
        captionLeft = true;
        break;
      default:
        super.loadTag(reader);
    }
  }
  
  @Override
  protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
    json.
      object().
      underscore("WebCheckbox.WclControl", this).
      prop("id").val(id).
      prop("caption").val(text).
      prop("cleft").val(captionLeft).
      prop("checked").val(checked).
      prop("cmps").js("components");
    // A field path is emitted only when hasdb accepts the datasource id and field path;
    // DM.mkFieldPath resolves it on the client against the components.
    if( hasdb(datasourceId,fieldId) ) {
      json.
        prop("fpath").
        js("DM.mkFieldPath(").
        val(fieldId).js(",").val(datasourceId).js(",components)");
    }
    if( event != null ) json.prop("action").val(event.toValue());
    json.
      end();
  }
  
  @Override
  public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
    // Reports the bound datasource and field even when no binding was loaded; then the datasource
    // id is 0 and the field path is null.
    out.append(this,datasourceId,fieldId);
  }
  
  /**
   * Returns BOOLEAN for any path, ignoring fpath.
   */
  @Override
  DataType resolveDataType(int ... fpath) {
    return DataType.BOOLEAN;
  }
  
}
