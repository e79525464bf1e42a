/*
 * Loads and stores a radio button's properties as tagged content. loadTaggedContent reads tags
 * with getNextTag until it returns 0 and passes each one to its property or to the inherited
 * loadTag. storeTaggedContent fills the header and writes the properties back, caption first.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public
class DFormRadioButton
extends DFormControl
{
 public DFormRadioButton (int id, int left, int top, int right, int bottom,
                          int options)
 {
  super (5, id, left, top, right, bottom, options);
 } // DFormRadioButton

//----------------------------------------------------------------------
// Loading/storing
//----------------------------------------------------------------------
 public
 void loadTaggedContent (TaggedReader in)
 throws IOException
 {
  int tag;
  // A tag value of 0 ends the loop, so 0 is never dispatched.
  while ((tag = in.getNextTag ()) != 0)
   switch (tag)
   {
    case 40: checked.loadTaggedContent (in);    break;
    case 41: wordWrap.loadTaggedContent (in);   break;
    // Nothing is read for tag 42: its presence alone sets alignment to 1.
    case 42: alignment.value = 1;               break;
    case 43: textAlign.loadTaggedContent (in);  break;
    case 44: tabStop.loadTaggedContent (in);    break;
    case 45: tabOrder.loadTaggedContent (in);   break;
    case 46: autoSize.loadTaggedContent (in);   break;
    case 47: designStyle.loadTaggedContent (in);break;
    case 15: caption.loadTaggedContent (in);    break;
    case 18: onClick.loadTaggedContent (in);    break;
    default: super.loadTag (in);
   } // while, switch
 } // loadTaggedContent

 public
 void storeTaggedContent (int [] header, TaggedWriter out)
 throws IOException
 {
  getHeader (header);
  caption.storeTaggedContentAs (15, out);
  checked.storeTaggedContentAs (40, out);
  wordWrap.storeTaggedContentAs (41, out);
  // Only alignment 1 is written, as an empty tag, and any other alignment writes nothing. For
  // example, alignment 0 stores no tag 42, so loading that stream leaves alignment at whatever
  // value it already held.
  if (alignment.value == 1)
   out.putEmpty (42);
  textAlign.storeTaggedContentAs (43, out);
  tabStop.storeTaggedContentAs (44, out);
  tabOrder.storeTaggedContentAs (45, out);
  autoSize.storeTaggedContentAs (46, out);
  designStyle.storeTaggedContentAs (47, out);
  onClick.storeTaggedContentAs (18, out);
 } // storeTaggedContent

//----------------------------------------------------------------------
// Properties
//----------------------------------------------------------------------
 protected
 final DPropertyString caption = new DPropertyString (this, "caption", 2097154);
 protected
 final DPropertyBool checked = new DPropertyBool (this, "checked", 32770);
 protected
 final DPropertyBool wordWrap = new DPropertyBool (this, "wordWrap", 32770);
 protected
 final DPropertyEnum alignment = new DPropertyEnum (this, "alignment", 131074, FORM_CONTROL_ALIGNMENT);
 protected
 final DPropertyInt textAlign = new DPropertyInt (this, "textAlign", 32770);
 protected
 final DPropertyBool tabStop = new DPropertyBool (this, "tabStop", 32770);
 protected
 final DPropertyInt tabOrder = new DPropertyInt (this, "tabOrder", 32770);
 protected
 final DPropertyBool autoSize = new DPropertyBool (this, "autoSize", 32770);
 /**
  * Held in the field designStyle but constructed with the name "designStyleID". It is read and
  * written under tag 47.
  */
 protected
 final DPropertyDouble designStyle = new DPropertyDouble (this, "designStyleID", 32770);
 protected
 final DPropertyString onClick = new DPropertyString (this, "onClick", 2097154);

} // DFormRadioButton
