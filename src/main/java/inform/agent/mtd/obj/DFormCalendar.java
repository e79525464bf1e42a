/*
 * Serializes a calendar form control (type 31) to and from a tagged stream. It holds six integer
 * field references, five event handlers, an HTML flag, a design style, the visible-event limit and
 * a layout enum. These use the contiguous tags 40 to 54, and storeTaggedContent writes them in
 * ascending order after filling the shared header. Handlers are written only when non-empty. Any
 * tag outside the handled set is passed to the inherited loadTag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormCalendar extends DFormControl {
   protected final DPropertyInt datasource;
   protected final DPropertyInt captionField;
   protected final DPropertyInt descriptionField;
   protected final DPropertyInt beginDateField;
   protected final DPropertyInt endDateField;
   protected final DPropertyInt eventClassField;
   protected final DPropertyString onEventClick;
   protected final DPropertyString onDayClick;
   protected final DPropertyString onDayDoubleClick;
   protected final DPropertyString onDaySelected;
   protected final DPropertyString onDragDrop;
   protected final DPropertyBool htmlFormatted;
   protected final DPropertyDouble designStyle;
   protected final DPropertyInt maxVisibleEvents;
   protected final DPropertyEnum layoutType;

   /**
    * All bounds are zero, so the control starts at 0,0 with width and height 0, control index 0
    * and options 0.
    */
   public DFormCalendar() {
      this(0, 0, 0, 0, 0, 0);
   }

   public DFormCalendar(int controlIndex, int x1, int y1, int x2, int y2, int options) {
      super(31, controlIndex, x1, y1, x2, y2, options);
      this.datasource = new DPropertyInt(this, "datasource", 32770);
      this.captionField = new DPropertyInt(this, "captionField", 32770);
      this.descriptionField = new DPropertyInt(this, "descriptionField", 32770);
      this.beginDateField = new DPropertyInt(this, "beginDateField", 32770);
      this.endDateField = new DPropertyInt(this, "endDateField", 32770);
      this.eventClassField = new DPropertyInt(this, "eventClassField", 32770);
      this.onEventClick = new DPropertyString(this, "onEventClick", 524290, "");
      this.onDayClick = new DPropertyString(this, "onDayClick", 524290, "");
      this.onDayDoubleClick = new DPropertyString(this, "onDayDoubleClick", 524290, "");
      this.onDaySelected = new DPropertyString(this, "onDaySelected", 524290, "");
      this.onDragDrop = new DPropertyString(this, "onDragDrop", 524290, "");
      this.htmlFormatted = new DPropertyBool(this, "htmlFormatted", 4098, false);
      this.designStyle = new DPropertyDouble(this, "designStyle", 2);
      // Defaults to 3 until tag 53 is loaded.
      this.maxVisibleEvents = new DPropertyInt(this, "maxVisibleEvents", 32770, 3);
      // Unlike the other enums here, this one has flag value 33280.
      this.layoutType = new DPropertyEnum(this, "layoutType", 33280, CALENDAR_LAYOUT_TYPE);
   }

   public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      // Tags are read until getNextTag returns 0.
      while((tag = in.getNextTag()) != 0) {
         switch(tag) {
            case 40:
               this.datasource.loadTaggedContent(in);
               break;
            case 41:
               this.captionField.loadTaggedContent(in);
               break;
            case 42:
               this.descriptionField.loadTaggedContent(in);
               break;
            case 43:
               this.beginDateField.loadTaggedContent(in);
               break;
            case 44:
               this.endDateField.loadTaggedContent(in);
               break;
            case 45:
               this.eventClassField.loadTaggedContent(in);
               break;
            case 46:
               this.onEventClick.loadTaggedContent(in);
               break;
            case 47:
               this.onDayClick.loadTaggedContent(in);
               break;
            case 48:
               this.onDayDoubleClick.loadTaggedContent(in);
               break;
            case 49:
               this.onDaySelected.loadTaggedContent(in);
               break;
            case 50:
               this.onDragDrop.loadTaggedContent(in);
               break;
            case 51:
               this.htmlFormatted.loadTaggedContent(in);
               break;
            case 52:
               this.designStyle.loadTaggedContent(in);
               break;
            case 53:
               this.maxVisibleEvents.loadTaggedContent(in);
               break;
            case 54:
               this.layoutType.loadTaggedContent(in);
               break;
            default:
               // Tags not in 40 to 54 go to the inherited loadTag, which covers the common control
               // properties.
               super.loadTag(in);
         }
      }

   }

   /**
    * The header is filled before any tag is written, so the caller gets type, index, corners and
    * options.
    */
   public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
      super.getHeader(header);
      this.datasource.storeTaggedContentAs(40, out);
      this.captionField.storeTaggedContentAs(41, out);
      this.descriptionField.storeTaggedContentAs(42, out);
      this.beginDateField.storeTaggedContentAs(43, out);
      this.endDateField.storeTaggedContentAs(44, out);
      this.eventClassField.storeTaggedContentAs(45, out);
      // Each handler defaults to "" and is written only when set, so an unset handler leaves no
      // tag in the output.
      if (!this.onEventClick.isEmpty()) {
         this.onEventClick.storeTaggedContentAs(46, out);
      }

      if (!this.onDayClick.isEmpty()) {
         this.onDayClick.storeTaggedContentAs(47, out);
      }

      if (!this.onDayDoubleClick.isEmpty()) {
         this.onDayDoubleClick.storeTaggedContentAs(48, out);
      }

      if (!this.onDaySelected.isEmpty()) {
         this.onDaySelected.storeTaggedContentAs(49, out);
      }

      if (!this.onDragDrop.isEmpty()) {
         this.onDragDrop.storeTaggedContentAs(50, out);
      }

      // The remaining properties are written unconditionally; whether a default value emits a tag
      // is up to each property's store method.
      this.htmlFormatted.storeTaggedContentAs(51, out);
      this.designStyle.storeTaggedContentAs(52, out);
      this.maxVisibleEvents.storeTaggedContentAs(53, out);
      this.layoutType.storeTaggedContentAs(54, out);
   }
}
