/*
 * Reads and writes the settings of an analytic-table form control in a tagged binary stream. The
 * constructor registers each property with the control. loadTaggedContent walks the stream and
 * sets those properties by tag. storeTaggedContent fills the shared header and writes the
 * properties back. Several flags travel as payload-free tags whose presence means true. The two
 * event handlers travel in a nested stream under tag 52. Tags this class does not handle are
 * ignored rather than passed to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormAnaliticTable extends DFormControl {
   protected final DPropertyNodeRef nodeToExecute;
   protected final DPropertyNodeRef rootFolder;
   protected final DPropertyInt tabOrder;
   protected final DPropertyBool tabStop;
   protected final DPropertyBool hiddenExtraRegion;
   protected final DPropertyBool askParams;
   protected final DPropertyBool hideParams;
   protected final DPropertyBool showCollapsedRows;
   protected final DPropertyBool askStartParams;
   protected final DPropertyEnum zeroHideKind;
   protected final DPropertyEnum presentation;
   protected final DPropertyString collapsedRowsSeparator;
   protected final DPropertyString onBeforePrint;
   protected final DPropertyString onSelectCell;
   protected final DParameterSyncList paramsSync;

   public DFormAnaliticTable(int controlIndex, int x1, int y1, int x2, int y2, int options) {
      // Control type 30 goes to DFormControl, which stores it in the type property and later
      // copies it to header[0].
      super(30, controlIndex, x1, y1, x2, y2, options);
      this.nodeToExecute = new DPropertyNodeRef(this, "nodeToExecute", 2);
      this.rootFolder = new DPropertyNodeRef(this, "rootFolder", 2);
      this.tabOrder = new DPropertyInt(this, "tabOrder", 32770);
      this.tabStop = new DPropertyBool(this, "tabStop", 4098, false);
      this.hiddenExtraRegion = new DPropertyBool(this, "hiddenExtraRegion", 4098, false);
      this.askParams = new DPropertyBool(this, "askParams", 4098, false);
      this.hideParams = new DPropertyBool(this, "hideParams", 4098, false);
      this.showCollapsedRows = new DPropertyBool(this, "showCollapsedRows", 4098, false);
      this.askStartParams = new DPropertyBool(this, "askStartParams", 4098, false);
      this.zeroHideKind = new DPropertyEnum(this, "zeroHideKind", 32770, ANALITIC_HIDE_KIND);
      this.presentation = new DPropertyEnum(this, "presentation", 32770, ANALITIC_PRESENTATION_KIND);
      this.collapsedRowsSeparator = new DPropertyString(this, "collapsedRowsSeparator", 2097154);
      this.onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
      this.onSelectCell = new DPropertyString(this, "onSelectCell", 2097154);
      this.paramsSync = new DParameterSyncList(this, "paramsSync");
   }

   public void loadTaggedContent(TaggedReader in) throws IOException {
      // Reading stops when next() reports no more tags. Unlisted tags fall through the switch
      // without touching any property.
      while(in.next()) {
         switch(in.getCurrentTag()) {
            case 40:
               this.tabOrder.loadTaggedContent(in);
               break;
            case 41:
               // Tag 41 has no payload, so its presence alone sets the flag. Load only ever sets
               // such flags to true and never clears them. storeTaggedContent writes the tag only
               // when the flag is true.
               this.tabStop.value = true;
               break;
            case 42:
               // The parameter list has its own nested stream, read through a sub-reader rather
               // than from the outer stream.
               this.paramsSync.loadTaggedContent(in.getSubStreamReader());
               break;
            case 43:
               this.rootFolder.loadTaggedContent(in);
               break;
            case 44:
               this.hiddenExtraRegion.value = true;
               break;
            case 45:
               // A true boolean selects presentation value 2 and false selects 1, read with a
               // false default. So a tag whose boolean reads as false gives 1.
               if (in.getBooleanDef(false)) {
                  this.presentation.value = 2;
               } else {
                  this.presentation.value = 1;
               }
               break;
            case 46:
               this.askParams.value = true;
               break;
            case 47:
               // Same mapping as tag 45 (true to 2, false to 1), but read with getBoolean and no
               // default.
               if (in.getBoolean()) {
                  this.zeroHideKind.value = 2;
               } else {
                  this.zeroHideKind.value = 1;
               }
               break;
            case 48:
               this.nodeToExecute.loadTaggedContent(in);
               break;
            case 49:
               this.askStartParams.value = true;
               break;
            // Tag 50 is ignored like any unknown tag, and storeTaggedContent never writes it.
            case 50:
            default:
               break;
            case 51:
               this.hideParams.value = true;
               break;
            case 52:
               // event handlers are stored in a nested tagged stream
               TaggedReader subStream = in.getSubStreamReader();

               // Only inner tags 1 and 2 are used, matching the two handlers written into the
               // nested stream at store time. Any other inner tag is passed over.
               while(subStream.next()) {
                  switch(subStream.getCurrentTag()) {
                     case 1:
                        this.onBeforePrint.loadTaggedContent(subStream);
                        break;
                     case 2:
                        this.onSelectCell.loadTaggedContent(subStream);
                  }
               }
               break;
            case 53:
               this.showCollapsedRows.value = true;
               break;
            case 54:
               this.collapsedRowsSeparator.loadTaggedContent(in);
         }
      }
   }

   /**
    * Tags are written in a fixed order that is not numeric, with tag 49 last. Load does not depend
    * on this order because it dispatches each tag by number.
    */
   public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
      super.getHeader(header);
      this.tabOrder.storeTaggedContentAs(40, out);
      if (this.tabStop.value) {
         out.putEmpty(41);
      }

      // The parameter list writes itself as a nested stream under tag 42, which the tag 42 branch
      // of load reads back through getSubStreamReader.
      this.paramsSync.storeTaggedContentAsNonEmptyStream(42, out);
      this.rootFolder.storeTaggedContentAs(43, out);
      if (this.hiddenExtraRegion.value) {
         out.putEmpty(44);
      }

      this.presentation.storeTaggedContentAs(45, out);
      if (this.askParams.value) {
         out.putEmpty(46);
      }

      this.zeroHideKind.storeTaggedContentAs(47, out);
      this.nodeToExecute.storeTaggedContentAs(48, out);
      if (this.hideParams.value) {
         out.putEmpty(51);
      }

      if (this.showCollapsedRows.value) {
         out.putEmpty(53);
      }

      this.collapsedRowsSeparator.storeTaggedContentAs(54, out);
      // The handlers are first written to a temporary buffer. This lets the size check decide
      // whether the tag 52 block is written at all, so when both handlers produce no bytes nothing
      // is written.
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter stream = new TaggedWriter(data);
      this.onBeforePrint.storeTaggedContentAs(1, stream);
      this.onSelectCell.storeTaggedContentAs(2, stream);
      // The writer is flushed before data.size() is checked, so the check sees every byte the
      // handlers wrote.
      stream.flush();
      if (data.size() != 0) {
         // An empty tag 52 is followed by the buffered bytes as raw tag 202. This pair is what the
         // tag 52 branch of loadTaggedContent opens with getSubStreamReader.
         out.putEmpty(52);
         out.putRaw(202, data);
      }

      if (this.askStartParams.value) {
         out.putEmpty(49);
      }

   }
}
