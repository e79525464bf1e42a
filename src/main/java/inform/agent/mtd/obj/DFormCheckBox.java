/*
 * Serializes a check-box form control (type 4) to and from a tagged stream. It covers caption,
 * five event handlers, check and gray state, data-source and field references, alignment,
 * read-only, size, security and style. loadTaggedContent sets these by tag and sends tag 43 and
 * unknown tags to the inherited loadTag. storeTaggedContent fills the shared header and then
 * writes every property in a fixed order. Unlike the button and calendar, this class writes its
 * handlers with no emptiness check.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormCheckBox extends DFormControl {
   protected final DPropertyString caption;
   protected final DPropertyString onClick;
   protected final DPropertyString onEnter;
   protected final DPropertyString onExit;
   protected final DPropertyString onGetData;
   protected final DPropertyBool checked;
   protected final DPropertyBool allowGrayed;
   protected final DPropertyBool tabStop;
   protected final DPropertyBool autoSize;
   protected final DPropertyBool readOnly;
   protected final DPropertyBool alignment;
   protected final DPropertyBool manualControlling;
   protected final DPropertyEnum textAlignment;
   protected final DPropertyInt tabOrder;
   protected final DPropertyInt dataSourceID;
   protected final DPropertyInt dataFieldID;
   protected final DPropertyInt securityCtrl;
   protected final DPropertyInt state;
   protected final DPropertyDouble designStyleID;

   public DFormCheckBox(int controlIndex, int x1, int y1, int x2, int y2, int options) {
      super(4, controlIndex, x1, y1, x2, y2, options);
      this.caption = new DPropertyString(this, "caption", 2097154);
      this.onClick = new DPropertyString(this, "onClick", 2097154);
      this.onEnter = new DPropertyString(this, "onEnter", 2097154);
      this.onExit = new DPropertyString(this, "onExit", 2097154);
      this.onGetData = new DPropertyString(this, "onGetData", 2097154);
      // checked and allowGrayed use flag 32770 with no explicit default, while tabStop is the only
      // boolean here given an explicit false default.
      this.checked = new DPropertyBool(this, "checked", 32770);
      this.allowGrayed = new DPropertyBool(this, "allowGrayed", 32770);
      this.tabStop = new DPropertyBool(this, "tabStop", 4098, false);
      this.autoSize = new DPropertyBool(this, "autoSize", 4098);
      this.readOnly = new DPropertyBool(this, "readOnly", 4098);
      this.alignment = new DPropertyBool(this, "alignment", 4098);
      this.manualControlling = new DPropertyBool(this, "manualControlling", 4098);
      this.textAlignment = new DPropertyEnum(this, "textAlignment", 32770, FORM_CONTROL_ALIGNMENT);
      this.tabOrder = new DPropertyInt(this, "tabOrder", 32770);
      this.dataSourceID = new DPropertyInt(this, "dataSourceID", 32770);
      this.dataFieldID = new DPropertyInt(this, "dataFieldID", 32770);
      this.securityCtrl = new DPropertyInt(this, "securityCtrl", 32770);
      // state uses flag 131074, the same value the base class uses for align and anchors.
      this.state = new DPropertyInt(this, "state", 131074);
      this.designStyleID = new DPropertyDouble(this, "designStyleID", 2);
   }

   public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      while((tag = in.getNextTag()) != 0) {
         switch(tag) {
            case 15:
               this.caption.loadTaggedContent(in);
               break;
            case 18:
               this.onClick.loadTaggedContent(in);
               break;
            case 24:
               this.onGetData.loadTaggedContent(in);
               break;
            case 32:
               this.onEnter.loadTaggedContent(in);
               break;
            case 33:
               this.onExit.loadTaggedContent(in);
               break;
            case 37:
               this.securityCtrl.loadTaggedContent(in);
               break;
            case 40:
               this.checked.loadTaggedContent(in);
               break;
            case 41:
               this.allowGrayed.loadTaggedContent(in);
               break;
            case 42:
               this.state.loadTaggedContent(in);
               break;
            // Tag 43 has no property here. It shares the default branch, so the inherited loadTag
            // reads it like any unknown tag.
            case 43:
            default:
               super.loadTag(in);
               break;
            case 44:
               this.tabStop.loadTaggedContent(in);
               break;
            case 45:
               this.tabOrder.loadTaggedContent(in);
               break;
            case 46:
               this.dataSourceID.loadTaggedContent(in);
               break;
            case 47:
               this.dataFieldID.loadTaggedContent(in);
               break;
            case 48:
               this.readOnly.loadTaggedContent(in);
               break;
            case 49:
               this.alignment.loadTaggedContent(in);
               break;
            case 50:
               this.autoSize.loadTaggedContent(in);
               break;
            case 51:
               this.textAlignment.loadTaggedContent(in);
               break;
            case 52:
               this.manualControlling.loadTaggedContent(in);
               break;
            case 53:
               this.designStyleID.loadTaggedContent(in);
         }
      }

   }

   /**
    * Handlers are stored here without an isEmpty check. Whether an empty handler emits a tag is
    * left to DPropertyString.
    */
   public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
      super.getHeader(header);
      this.caption.storeTaggedContentAs(15, out);
      this.checked.storeTaggedContentAs(40, out);
      this.allowGrayed.storeTaggedContentAs(41, out);
      // state is written under tag 42 right after the check flags, and load maps tag 42 back to
      // it.
      this.state.storeTaggedContentAs(42, out);
      this.tabOrder.storeTaggedContentAs(45, out);
      this.tabStop.storeTaggedContentAs(44, out);
      this.onClick.storeTaggedContentAs(18, out);
      this.onEnter.storeTaggedContentAs(32, out);
      this.onExit.storeTaggedContentAs(33, out);
      this.onGetData.storeTaggedContentAs(24, out);
      this.dataFieldID.storeTaggedContentAs(47, out);
      this.dataSourceID.storeTaggedContentAs(46, out);
      // The inherited description is written under tag 22. On load, tag 22 reaches it through the
      // inherited loadTag.
      this.description.storeTaggedContentAs(22, out);
      this.readOnly.storeTaggedContentAs(48, out);
      this.alignment.storeTaggedContentAs(49, out);
      this.textAlignment.storeTaggedContentAs(51, out);
      this.autoSize.storeTaggedContentAs(50, out);
      this.securityCtrl.storeTaggedContentAs(37, out);
      this.manualControlling.storeTaggedContentAs(52, out);
      this.designStyleID.storeTaggedContentAs(53, out);
   }
}
