/*
 * Serializes a button form control (type 3) to and from a tagged stream. loadTaggedContent sets
 * caption, handlers, layout, image, help and style properties by tag. Any tag it does not handle
 * goes to the inherited loadTag, so common control tags are read there. storeTaggedContent fills
 * the shared header first, then writes the properties in a fixed order that is not numeric. Both
 * handler tags are written only when the handler is non-empty. The inherited description is
 * written under tag 22.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormButton extends DFormControl {
   protected final DPropertyString textCaption;
   protected final DPropertyString onClick;
   protected final DPropertyString onHelp;
   protected final DPropertyNodeRef helpNodeId;
   protected final DPropertyDouble styleId;
   protected final DPropertyBool tabStop;
   protected final DPropertyBool buttonCancel;
   protected final DPropertyBool buttonDefault;
   protected final DPropertyBool autosave;
   protected final DPropertyBool editModeOnly;
   protected final DPropertyInt tabOrder;
   protected final DPropertyInt modalResult;
   protected final DPropertyInt margin;
   protected final DPropertyInt spacing;
   protected final DPropertyInt imageId;
   protected final DPropertyInt imageSize;
   protected final DPropertyEnum glyphLayout;
   protected final DPropertyInt helpAnchor;
   protected final DPropertyInt securityCtrl;

   public DFormButton(int controlIndex, int x1, int y1, int x2, int y2, int options) {
      super(3, controlIndex, x1, y1, x2, y2, options);
      this.textCaption = new DPropertyString(this, "textCaption", 2097154);
      // The two handlers default to the empty string. Because of this, the isEmpty checks in
      // storeTaggedContent skip them until one is set or loaded.
      this.onClick = new DPropertyString(this, "onClick", 524290, "");
      this.onHelp = new DPropertyString(this, "onHelp", 524290, "");
      this.helpNodeId = new DPropertyNodeRef(this, "helpNodeId", 2);
      this.styleId = new DPropertyDouble(this, "styleId", 2);
      this.tabStop = new DPropertyBool(this, "tabStop", 4098, false);
      this.buttonCancel = new DPropertyBool(this, "buttonCancel", 4098, false);
      this.buttonDefault = new DPropertyBool(this, "buttonDefault", 4098, false);
      this.autosave = new DPropertyBool(this, "autosave", 4098, false);
      this.editModeOnly = new DPropertyBool(this, "editModeOnly", 4098, false);
      this.tabOrder = new DPropertyInt(this, "tabOrder", 32770);
      this.modalResult = new DPropertyInt(this, "modalResult", 32770);
      this.margin = new DPropertyInt(this, "margin", 32770);
      this.spacing = new DPropertyInt(this, "spacing", 32770);
      this.imageId = new DPropertyInt(this, "imageId", 32770);
      this.imageSize = new DPropertyInt(this, "imageSize", 32770);
      // The glyph layout enum starts at 0 and maps values to both names and display titles.
      this.glyphLayout = new DPropertyEnum(this, "glyphLayout", 32770, 0, null, FORM_BUTTON_GLYPH_LAYOUT_NAMES, FORM_BUTTON_GLYPH_LAYOUT_TITLES);
      this.helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
      this.securityCtrl = new DPropertyInt(this, "securityCtrl", 32770);
   }

   public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      // A tag of 0 from getNextTag ends the content, and the loop stops there.
      while((tag = in.getNextTag()) != 0) {
         switch(tag) {
            case 15:
               this.textCaption.loadTaggedContent(in);
               break;
            case 18:
               this.onClick.loadTaggedContent(in);
               break;
            case 37:
               this.securityCtrl.loadTaggedContent(in);
               break;
            case 38:
               this.onHelp.loadTaggedContent(in);
               break;
            case 40:
               this.buttonCancel.loadTaggedContent(in);
               break;
            case 41:
               this.buttonDefault.loadTaggedContent(in);
               break;
            case 43:
               this.margin.loadTaggedContent(in);
               break;
            case 44:
               this.tabStop.loadTaggedContent(in);
               break;
            case 45:
               this.tabOrder.loadTaggedContent(in);
               break;
            case 46:
               this.spacing.loadTaggedContent(in);
               break;
            case 47:
               this.modalResult.loadTaggedContent(in);
               break;
            case 48:
               this.autosave.loadTaggedContent(in);
               break;
            case 49:
               this.imageId.loadTaggedContent(in);
               break;
            case 50:
               this.imageSize.loadTaggedContent(in);
               break;
            case 51:
               this.glyphLayout.loadTaggedContent(in);
               break;
            case 52:
               this.editModeOnly.loadTaggedContent(in);
               break;
            case 53:
               // Tag 53 is not loaded through the node reference's own loader. The reader skips
               // the current item, then reads a double under inner tag 151 and assigns it straight
               // into the value.
               in.skip();
               this.helpNodeId.value = in.getDouble(151);
               break;
            case 54:
               this.helpAnchor.loadTaggedContent(in);
               break;
            case 55:
               this.styleId.loadTaggedContent(in);
               break;
            default:
               // Unhandled tags, including the description's tag 22, are read by the inherited
               // loadTag.
               super.loadTag(in);
         }
      }

   }

   /**
    * The header array receives type, index, both corners and options before any property is
    * written.
    */
   public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
      super.getHeader(header);
      this.textCaption.storeTaggedContentAs(15, out);
      this.tabOrder.storeTaggedContentAs(45, out);
      this.tabStop.storeTaggedContentAs(44, out);
      this.buttonCancel.storeTaggedContentAs(40, out);
      this.buttonDefault.storeTaggedContentAs(41, out);
      this.imageSize.storeTaggedContentAs(50, out);
      this.imageId.storeTaggedContentAs(49, out);
      this.margin.storeTaggedContentAs(43, out);
      this.spacing.storeTaggedContentAs(46, out);
      this.modalResult.storeTaggedContentAs(47, out);
      // An empty onClick writes no tag. On reload the field keeps its "" default, so the round
      // trip is stable.
      if (!this.onClick.isEmpty()) {
         this.onClick.storeTaggedContentAs(18, out);
      }

      if (!this.onHelp.isEmpty()) {
         this.onHelp.storeTaggedContentAs(38, out);
      }

      // description is inherited and is written here, although loading it is left to the inherited
      // loadTag.
      this.description.storeTaggedContentAs(22, out);
      this.helpNodeId.storeTaggedContentAs(53, out);
      this.helpAnchor.storeTaggedContentAs(54, out);
      this.editModeOnly.storeTaggedContentAs(52, out);
      this.autosave.storeTaggedContentAs(48, out);
      this.glyphLayout.storeTaggedContentAs(51, out);
      this.securityCtrl.storeTaggedContentAs(37, out);
      this.styleId.storeTaggedContentAs(55, out);
   }
}
