/*
 * Loads and stores a panel control's properties and exposes its layout type through
 * DLayoutControl. loadTaggedContent walks the reader's tags, sending known ones to their
 * properties and the rest to the inherited loadTag. After the loop, it gives bevelOuter a value
 * when tag 47 was absent. storeTaggedContent fills the header and writes each property under its
 * tag, with the layout carried as a nested stream under tag 51.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public
class DFormPanel
extends DFormControl
implements DLayoutControl
{
 public DFormPanel (int id, int left, int top, int right, int bottom,
                    int options)
 {
  super (7, id, left, top, right, bottom, options);
 } // DFormPanel

 /**
  * Reads the type straight from the layout property, so the result reflects whatever tag 51 last
  * loaded.
  */
 public
 int getLayoutType ()
 {
  return layout.layoutType.value;
 } // getLayoutType

//----------------------------------------------------------------------
// Loading/storing
//----------------------------------------------------------------------
 public
 void loadTaggedContent (TaggedReader in)
 throws IOException
 {
  // A local flag, reset on every call, that records whether tag 47 appeared in this stream.
  boolean bevelOuterRead = false;
  while (in.next ())
   switch (in.getCurrentTag ())
   {
    case  41: autoSize.loadTaggedContent (in);          break;
    case  43: borderStyle.loadTaggedContent (in);       break;
    case  42: borderWidth.loadTaggedContent (in);       break;
    case  44: tabStop.loadTaggedContent (in);           break;
    case  45: tabOrder.loadTaggedContent (in);          break;
    case  46: bevelInner.loadTaggedContent (in);        break;
    case  48: bevelWidth.loadTaggedContent (in);        break;
    case  37: securityCtrl.loadTaggedContent (in);      break;
    case  47: bevelOuterRead = true;
              bevelOuter.loadTaggedContent (in);        break;
    // The layout type is read from the current reader first. The rest of the layout then comes
    // from the nested stream reader.
    case  51: layout.loadLayoutType (in);
              layout.loadTaggedContent (in.getStreamReader ());
                                                        break;
    case  52: designStyleID.loadTaggedContent (in);     break;
    case  49: bevelKind.loadTaggedContent (in);         break;
    default:  super.loadTag (in);
   } // while, switch
  // content without bevelOuter gets a default value
  if (!bevelOuterRead)
   bevelOuter.setValue (2);
 } // loadTaggedContent

 public
 void storeTaggedContent (int [] header, TaggedWriter out)
 throws IOException
 {
  getHeader (header);
  autoSize.storeTaggedContentAs (41, out);
  tabOrder.storeTaggedContentAs (45, out);
  tabStop.storeTaggedContentAs (44, out);
  bevelInner.storeTaggedContentAs (46, out);
  bevelOuter.storeTaggedContentAs (47, out);
  bevelKind.storeTaggedContentAs (49, out);
  bevelWidth.storeTaggedContentAs  (48, out);
  borderStyle.storeTaggedContentAs (43, out);
  borderWidth.storeTaggedContentAs (42, out);
  // description is written under tag 22, which the load switch does not list. On reload, that tag
  // therefore falls through to the inherited loadTag.
  description.storeTaggedContentAs (22, out);
  securityCtrl.storeTaggedContentAs (37, out);
  // The layout goes out as a nested stream under tag 51, matching the stream reader used on load.
  layout.storeTaggedContentAsNonEmptyStream (51, out);
  designStyleID.storeTaggedContentAs (52, out);
 } // storeTaggedContent

//----------------------------------------------------------------------
// Properties
//----------------------------------------------------------------------
 protected
 final DPropertyBool autoSize = new DPropertyBool (this, "autoSize", 4098);
 protected
 final DPropertyBool tabStop = new DPropertyBool (this, "tabStop", 32770);
 protected
 final DPropertyInt borderWidth = new DPropertyInt (this, "borderWidth", 32770, 0);
 protected
 final DPropertyInt tabOrder = new DPropertyInt (this, "tabOrder", 32770);
 /**
  * bevelWidth is constructed with 1 and borderWidth with 0, while the other integer properties get
  * no such argument.
  */
 protected
 final DPropertyInt bevelWidth = new DPropertyInt (this, "bevelWidth", 32770, 1);
 protected
 final DPropertyInt borderStyle = new DPropertyInt (this, "borderStyle", 131074);
 protected
 final DPropertyInt securityCtrl = new DPropertyInt (this, "securityCtrl", 32770);
 protected
 final DPropertyEnum bevelInner = new DPropertyEnum (this, "bevelInner", 131074, 0, BEVEL_CUT_NAMES);
 /**
  * Unlike the other two enums, bevelOuter is built without the extra 0 argument. Its value 2 is
  * supplied only at the end of loadTaggedContent, so a panel that has never been loaded does not
  * get it.
  */
 protected
 final DPropertyEnum bevelOuter = new DPropertyEnum (this, "bevelOuter", 131072, BEVEL_CUT_NAMES);
 protected
 final DPropertyEnum bevelKind = new DPropertyEnum (this, "bevelKind", 131074, 0, BEVEL_KIND_NAMES);
 protected
 final DPropertyDouble designStyleID = new DPropertyDouble (this, "designStyleID", 2);
 protected
 final DLayout layout = new DLayout (this, "layout", 2);

} // DFormPanel
