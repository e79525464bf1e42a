/*
 * Base for form controls. It adds type, alignment, anchors, popup menu, visibility, enabled state
 * and hint to DControl. The constructor turns two corner points into position plus size. getHeader
 * turns them back into corners, so header[4] and header[5] match the original corner x2 and y2.
 * Subclasses call getHeader at the start of their store methods. The script name, when set,
 * replaces the inherited text name.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormControl extends DControl {
   protected final DPropertyEnum type;
   protected final DPropertyEnum align;
   protected final DPropertyEnumSet anchors;
   protected final DPropertyComponent popupMenu;
   protected final DPropertyBool visible;
   protected final DPropertyBool enabled;
   protected final DPropertyString hint;
   protected int options;

   /**
    * Example: x1=10, y1=20, x2=110, y2=45 gives width 100 and height 25. getHeader later reports
    * 10+100=110 and 20+25=45. If x2 is less than x1, the width comes out negative.
    */
   public DFormControl(int controlType, int controlIndex, int x1, int y1, int x2, int y2, int options) {
      this.type = new DPropertyEnum(this, "control", 32769, FORM_CONTROL_VALUES, FORM_CONTROL_NAMES);
      this.align = new DPropertyEnum(this, "align", 131074, FORM_ALIGN_NAMES);
      this.anchors = new DPropertyEnumSet(this, "anchors", 131074, 3, FORM_ANCHOR_NAMES);
      this.popupMenu = new DPropertyComponent(this, "popupMenu");
      // visible and enabled are registered under the names "hidden" and "disabled", with true as
      // the default.
      this.visible = new DPropertyBool(this, "hidden", 4098, true);
      this.enabled = new DPropertyBool(this, "disabled", 4098, true);
      this.hint = new DPropertyString(this, "hint", 2097154);
      this.type.setValue(controlType);
      this.id.setValue(controlIndex);
      this.x.setValue(x1);
      this.y.setValue(y1);
      this.width.setValue(x2 - x1);
      this.width.propOptions |= 128;
      this.height.setValue(y2 - y1);
      this.options = options;
      // The type is set before this line, so mapValue names the actual controlType, as in
      // "MtdForm." followed by the mapped type name.
      this.dsl = "MtdForm." + this.type.mapValue(this.type.value);
   }

   /**
    * The header array needs at least seven slots. Index 6 carries the raw options given to the
    * constructor.
    */
   void getHeader(int[] header) {
      header[0] = this.type.value;
      header[1] = this.id.value;
      header[2] = this.x.value;
      header[3] = this.y.value;
      header[4] = this.x.value + this.width.value;
      header[5] = this.y.value + this.height.value;
      header[6] = this.options;
   }

   public boolean isTextNameStorable() {
      return !this.scriptName.isEmpty();
   }

   /**
    * When scriptName is empty, the inherited text name is used, matching isTextNameStorable
    * returning false in that case.
    */
   public StringBuilder storeTextName(StringBuilder out) {
      return this.scriptName.isEmpty() ? super.storeTextName(out) : out.append(this.scriptName.value);
   }

   public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
      // The header is filled before DControl writes the content, so the caller sees it even if no
      // subclass overrides this method.
      this.getHeader(header);
      super.storeTaggedContent(header, out);
   }

   public void setAlign(int value) {
      this.align.setValue(value);
   }

   public void setAnchors(byte value) {
      this.anchors.setValue(value);
   }

   public void setVisible(boolean value) {
      this.visible.setValue(value);
   }

   public void setEnabled(boolean value) {
      this.enabled.setValue(value);
   }

   public void setHint(String value) {
      this.hint.setValue(value);
   }

   public void setPopupMenuID(int value) {
      this.popupMenu.setValue(value);
   }
}
