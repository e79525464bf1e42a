/*
 * Reads and writes a page control's properties as tagged content. loadTaggedContent pulls tags
 * with getNextTag until it returns 0, routes each one to its property, and sends unknown tags to
 * the inherited loadTag. storeTaggedContent fills the header and then writes the properties.
 * Several boolean flags are stored only as payload-free tags that are present when the flag is
 * true. The tab style and tab position are read back as single raw bytes.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public
class DFormPageControl
extends DFormControl
{
 public DFormPageControl (int id, int left, int top, int right, int bottom,
                          int options)
 {
  super (9, id, left, top, right, bottom, options);
 } // DFormPageControl

//----------------------------------------------------------------------
// Loading/storing
//----------------------------------------------------------------------
 public
 void loadTaggedContent (TaggedReader in)
 throws IOException
 {
  int tag;
  // A tag value of 0 ends the loop, so 0 is never dispatched to a property or to loadTag.
  while ((tag = in.getNextTag ()) != 0)
   switch (tag)
   {
    case 50: activePageIndex.loadTaggedContent (in);    break;
    case 65: styleId.loadTaggedContent (in);            break;
    // Tab position and tab style are read as one raw byte that is assigned straight to value,
    // bypassing the enum's own loader. The store side still writes them through
    // storeTaggedContentAs.
    case 46: tabPosition.value = in.getByte ();         break;
    case 41: tabStyle.value = in.getByte ();            break;
    case 42: multiline.loadTaggedContent (in);          break;
    case 43: raggedRight.loadTaggedContent (in);        break;
    case 48: borderWidth.loadTaggedContent (in);        break;
    case 49: tabVisible.loadTaggedContent (in);         break;
    case 54: imageId.loadTaggedContent (in);            break;
    case 51: onChange.loadTaggedContent (in);           break;
    case 44: tabStop.loadTaggedContent (in);            break;
    case 45: tabOrder.loadTaggedContent (in);           break;
    case 56: datasourceId.loadTaggedContent (in);       break;
    case 57: fieldId.loadTaggedContent (in);            break;
    case 40: hotTrack.loadTaggedContent (in);           break;
    case 47: scrollOpposite.loadTaggedContent (in);     break;
    case 52: actionIndex.loadTaggedContent (in);        break;
    case 58: formatId.loadTaggedContent (in);           break;
    case 61: enableSheetDragDrop.loadTaggedContent (in);break;
    case 53: onChanging.loadTaggedContent (in);         break;
    case 60: dataType.loadTaggedContent (in);           break;
    case 62: saveTabsPos.loadTaggedContent (in);        break;
    case 63: borderVisibility.loadTaggedContent (in);   break;
    case 66: onHint.loadTaggedContent (in);             break;
    // Tags not listed in this switch are handed to the inherited loadTag.
    default: super.loadTag (in);
   } // while, switch
 } // loadTaggedContent

 public
 void storeTaggedContent (int [] header, TaggedWriter out)
 throws IOException
 {
  getHeader (header);
  // These flags are written as bare tags with no payload, and only when true. A false flag leaves
  // nothing in the stream, so on reload that property is not touched and keeps the value it had
  // before loading.
  if (tabStop.value)              out.putEmpty (44);
  if (hotTrack.value)             out.putEmpty (40);
  if (multiline.value)            out.putEmpty (42);
  if (raggedRight.value)          out.putEmpty (43);
  if (scrollOpposite.value)       out.putEmpty (47);
  if (enableSheetDragDrop.value)  out.putEmpty (61);
  if (saveTabsPos.value)          out.putEmpty (62);

  // The remaining properties go through their own storeTaggedContentAs. The one exception is
  // tabVisible, an empty-tag flag written between borderWidth and imageId.
  tabStyle.storeTaggedContentAs (41, out);
  tabPosition.storeTaggedContentAs (46, out);
  tabOrder.storeTaggedContentAs (45, out);
  activePageIndex.storeTaggedContentAs (50, out);
  onChange.storeTaggedContentAs (51, out);
  onChanging.storeTaggedContentAs (53, out);
  onHint.storeTaggedContentAs (66, out);
  borderVisibility.storeTaggedContentAs (63, out);
  styleId.storeTaggedContentAs (65, out);
  borderWidth.storeTaggedContentAs (48, out);
  if (tabVisible.value)   out.putEmpty (49);
  imageId.storeTaggedContentAs (54, out);
  formatId.storeTaggedContentAs (58, out);
  datasourceId.storeTaggedContentAs (56, out);
  fieldId.storeTaggedContentAs (57, out);
  dataType.storeTaggedContentAs (60, out);
  actionIndex.storeTaggedContentAs (52, out);
 } // storeTaggedContent

//----------------------------------------------------------------------
// Properties
//----------------------------------------------------------------------
 protected static final String [] FORM_PAGE_CONTROL_BORDER_VISIBILITY_KINDS =
                                  { "left", "top", "right", "bottom" };

 protected
 final DPropertyInt tabOrder = new DPropertyInt (this, "tabOrder", 32770);
 protected
 final DPropertyInt borderWidth = new DPropertyInt (this, "borderWidth", 32770);
 protected
 final DPropertyInt activePageIndex = new DPropertyInt (this, "activePageIndex", 32770);
 protected
 final DPropertyInt actionIndex = new DPropertyInt (this, "actionIndex", 32770);
 protected
 final DPropertyInt imageId = new DPropertyInt (this, "imageId", 32770);
 /**
  * datasourceId must be declared above fieldId because Java runs field initializers in textual
  * order. fieldId receives this instance at construction, and moving the declaration below would
  * pass null.
  */
 protected DPropertyDatasource datasourceId = new DPropertyDatasource (this, "datasourceId");
 protected DPropertyField fieldId = new DPropertyField (this, "fieldId", 32770, datasourceId);
 protected
 final DPropertyInt formatId = new DPropertyInt (this, "formatId", 32770);
 protected
 final DPropertyInt dataType = new DPropertyInt (this, "dataType", 32770);
 protected
 final DPropertyEnumSet borderVisibility = new DPropertyEnumSet (this, "borderVisibility", 131074, 15, FORM_PAGE_CONTROL_BORDER_VISIBILITY_KINDS);
 /**
  * tabStyle and tabPosition are built with separate name and title arrays. Loading sets their
  * value directly from a byte rather than through the enum's loader.
  */
 protected
 final DPropertyEnum tabStyle = new DPropertyEnum (this, "tabStyle", 131074, 0, null, FORM_PAGE_CONTROL_TAB_STYLES_NAMES, FORM_PAGE_CONTROL_TAB_STYLES_TITLES);
 protected
 final DPropertyEnum tabPosition = new DPropertyEnum (this, "tabPosition", 131074, 0, null, FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES, FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES);
 protected
 final DPropertyString onChange = new DPropertyString (this, "onChange", 524290, "");
 protected
 final DPropertyString onChanging = new DPropertyString (this, "onChanging", 524290, "");
 protected
 final DPropertyString onHint = new DPropertyString (this, "onHint", 524290, "");
 /**
  * These flags are constructed without a boolean argument. storeTaggedContent writes each of them
  * as an empty tag, and only when it is true.
  */
 protected
 final DPropertyBool hotTrack = new DPropertyBool (this, "hotTrack", 4096);
 protected
 final DPropertyBool multiline = new DPropertyBool (this, "multiline", 4096);
 protected
 final DPropertyBool raggedRight = new DPropertyBool (this, "raggedRight", 4096);
 protected
 final DPropertyBool tabStop = new DPropertyBool (this, "tabStop", 4096);
 protected
 final DPropertyBool scrollOpposite = new DPropertyBool (this, "scrollOpposite", 4096);
 protected
 final DPropertyBool tabVisible = new DPropertyBool (this, "tabVisible", 4096);
 protected
 final DPropertyBool enableSheetDragDrop = new DPropertyBool (this, "enableSheetDragDrop", 4096);
 protected
 final DPropertyBool saveTabsPos = new DPropertyBool (this, "saveTabsPos", 4096);
 protected
 final DPropertyDouble styleId = new DPropertyDouble (this, "styleId", 2);

} // DFormPageControl
