/*
 * Maps a navigator control's properties to and from a tagged stream. loadTaggedContent walks the
 * reader's tags, hands each known tag to the matching property and passes any other tag to the
 * inherited loadTag. storeTaggedContent fills the header and then writes every property under its
 * tag in a fixed order. During loading, the image size and large-button properties are tied
 * together through the imageSizeWasRead field, so the order of tags in the stream affects the
 * result. The extra buttons travel as a nested stream under tag 54.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public
class DFormNavigator
extends DFormControl
{
 /**
  * Forwards the bounds and options unchanged to DFormControl, with a leading 12 fixed for this
  * class.
  */
 public DFormNavigator (int id, int left, int top, int right, int bottom,
                        int options)
 {
  super (12, id, left, top, right, bottom, options);
 } // DFormNavigator

//----------------------------------------------------------------------
// Loading/storing
//----------------------------------------------------------------------
 public
 void loadTaggedContent (TaggedReader in)
 throws IOException
 {
  // Loops until in.next() reports no further tag and handles only the current tag on each pass, so
  // a tag that occurs twice is loaded again on each occurrence.
  while (in.next())
   switch (in.getCurrentTag())
   {
    case 50: datasourceId.loadTaggedContent (in);                       break;
    case 53: contrComponentId.loadTaggedContent (in);                   break;
    case 63: treeLevel0.loadTaggedContent (in);                         break;
    case 64: treeLevel1.loadTaggedContent (in);                         break;
    case 65: treeLevel2.loadTaggedContent (in);                         break;
    case 68: treeImageIndexHideAll.loadTaggedContent (in);              break;
    case 69: treeImageIndexShowFirst.loadTaggedContent (in);            break;
    case 70: treeImageIndexShowAll.loadTaggedContent (in);              break;
    case 66: styleId.loadTaggedContent (in);                            break;
    // The flag is set before the size is loaded, so a tag 49 arriving later is ignored. A nonzero
    // size also turns largeBtn on, while a zero size leaves largeBtn as it was. For example, with
    // 49 followed by 67 carrying 0, tag 49 sets largeBtn true and imageSize 1, then 67 sets
    // imageSize to 0 and largeBtn stays true.
    case 67: imageSizeWasRead = true;
             imageSize.loadTaggedContent (in);
                                      if (imageSize.getValue () != 0)
                                       largeBtn.setValue (true);        break;
    // The extra buttons have their own nested stream, so they are read through a sub-stream reader
    // rather than from the current reader.
    case 54: extButtons.loadTaggedContent (in.getSubStreamReader ());   break;
    case 56: showCaptions.loadTaggedContent (in);                       break;
    case 59: vertical.loadTaggedContent (in);                           break;
    case 58: fixedSize.loadTaggedContent (in);                          break;
    case 40: visBtnFirst.loadTaggedContent (in);                        break;
    case 41: visBtnPrior.loadTaggedContent (in);                        break;
    case 42: visBtnNext.loadTaggedContent (in);                         break;
    case 43: visBtnLast.loadTaggedContent (in);                         break;
    case 44: visBtnInsert.loadTaggedContent (in);                       break;
    case 45: visBtnDelete.loadTaggedContent (in);                       break;
    // large-button flag only applies when no explicit image size was read
    case 49: if (!imageSizeWasRead)
                 {
                  // No payload is read for tag 49: its presence alone turns largeBtn on and forces
                  // imageSize to 1.
                  largeBtn.setValue (true);
                  imageSize.setValue (1);
                 }                                                      break;
    case 48: visBtnRefresh.loadTaggedContent (in);                      break;
    case 51: visBtnFind.loadTaggedContent (in);                         break;
    case 55: visBtnSelectAll.loadTaggedContent (in);                    break;
    case 57: visBtnDeselectAll.loadTaggedContent (in);                  break;
    // A single tag 52 entry feeds two consecutive loads from the same reader: the add-filter flag
    // first, then the delete-filter flag.
    case 52: visBtnAddFilter.loadTaggedContent (in);
                visBtnDelFilter.loadTaggedContent (in);                 break;
    case 60: visBtnColumnVisible.loadTaggedContent (in);                break;
    case 61: visBtnPrint.loadTaggedContent (in);                        break;
    case 62: visBtnTreeLevels.loadTaggedContent (in);                   break;
    // Any tag not listed above is handed to the inherited loadTag.
    default:     super.loadTag (in);
   } // while, switch
 } // loadTaggedContent

 public
 void storeTaggedContent (int [] header, TaggedWriter out)
 throws IOException
 {
  // The header is filled first and the properties follow in this order, which differs from the
  // switch order. On load, only the relative order of tags 67 and 49 changes the outcome.
  getHeader (header);
  fixedSize.storeTaggedContentAs (58, out);
  showCaptions.storeTaggedContentAs (56, out);
  visBtnFirst.storeTaggedContentAs (40, out);
  visBtnPrior.storeTaggedContentAs (41, out);
  visBtnNext.storeTaggedContentAs (42, out);
  visBtnLast.storeTaggedContentAs (43, out);
  visBtnInsert.storeTaggedContentAs (44, out);
  visBtnDelete.storeTaggedContentAs (45, out);
  visBtnRefresh.storeTaggedContentAs (48, out);
  visBtnFind.storeTaggedContentAs (51, out);
  visBtnSelectAll.storeTaggedContentAs (55, out);
  visBtnDeselectAll.storeTaggedContentAs (57, out);
  visBtnAddFilter.storeTaggedContentAs (52, out);
  visBtnColumnVisible.storeTaggedContentAs (60, out);
  visBtnPrint.storeTaggedContentAs (61, out);
  visBtnTreeLevels.storeTaggedContentAs (62, out);
  treeLevel0.storeTaggedContentAs (63, out);
  treeLevel1.storeTaggedContentAs (64, out);
  treeLevel2.storeTaggedContentAs (65, out);
  // imageSize is written before largeBtn. When the stream is loaded again, tag 67 therefore sets
  // imageSizeWasRead first, and the following tag 49 no longer changes imageSize.
  imageSize.storeTaggedContentAs (67, out);
  largeBtn.storeTaggedContentAs (49, out);
  contrComponentId.storeTaggedContentAs (53, out);
  datasourceId.storeTaggedContentAs (50, out);
  vertical.storeTaggedContentAs (59, out);
  styleId.storeTaggedContentAs (66, out);
  treeImageIndexHideAll.storeTaggedContentAs (68, out);
  treeImageIndexShowFirst.storeTaggedContentAs (69, out);
  treeImageIndexShowAll.storeTaggedContentAs (70, out);
  // The extra buttons are written last, as a nested stream under tag 54, which matches the
  // sub-stream read in loadTaggedContent.
  extButtons.storeTaggedContentAsNonEmptyStream (54, out);
 } // storeTaggedContent

//----------------------------------------------------------------------
// Properties
//----------------------------------------------------------------------
 protected
 final DPropertyInt datasourceId = new DPropertyInt (this, "datasourceId", 32770);
 protected
 final DPropertyInt contrComponentId = new DPropertyInt (this, "contrComponentId", 32770);
 protected
 final DPropertyInt treeLevel0 = new DPropertyInt (this, "treeLevel0", 32770);
 protected
 final DPropertyInt treeLevel1 = new DPropertyInt (this, "treeLevel1", 32770);
 protected
 final DPropertyInt treeLevel2 = new DPropertyInt (this, "treeLevel2", 32770);
 protected
 final DPropertyInt treeImageIndexHideAll = new DPropertyInt (this, "treeImageIndexHideAll", 32770);
 protected
 final DPropertyInt treeImageIndexShowFirst = new DPropertyInt (this, "treeImageIndexShowFirst", 32770);
 protected
 final DPropertyInt treeImageIndexShowAll = new DPropertyInt (this, "treeImageIndexShowAll", 32770);
 protected
 final DPropertyDouble styleId = new DPropertyDouble (this, "styleId", 2);
 protected
 final DPropertyEnum imageSize = new DPropertyEnum (this, "imageSize", 32770, IMAGE_SIZE_NAMES);
 protected
 final DNavigatorExtButtons extButtons = new DNavigatorExtButtons (this, "extButtons");
 protected
 final DPropertyBool showCaptions = new DPropertyBool (this, "showCaptions", 4098, false);
 protected
 final DPropertyBool vertical = new DPropertyBool (this, "vertical", 4098, false);
 protected
 final DPropertyBool largeBtn = new DPropertyBool (this, "largeBtn", 4098, false);
 /**
  * fixedSize and the seven button flags from first through refresh are constructed with true. The
  * remaining button flags, along with showCaptions, vertical and largeBtn, are constructed with
  * false.
  */
 protected
 final DPropertyBool fixedSize = new DPropertyBool (this, "fixedSize", 8194, true);
 protected
 final DPropertyBool visBtnFirst = new DPropertyBool (this, "visBtnFirst", 8194, true);
 protected
 final DPropertyBool visBtnPrior = new DPropertyBool (this, "visBtnPrior", 8194, true);
 protected
 final DPropertyBool visBtnNext = new DPropertyBool (this, "visBtnNext", 8194, true);
 protected
 final DPropertyBool visBtnLast = new DPropertyBool (this, "visBtnLast", 8194, true);
 protected
 final DPropertyBool visBtnInsert = new DPropertyBool (this, "visBtnInsert", 8194, true);
 protected
 final DPropertyBool visBtnDelete = new DPropertyBool (this, "visBtnDelete", 8194, true);
 protected
 final DPropertyBool visBtnRefresh = new DPropertyBool (this, "visBtnRefresh", 8194, true);
 protected
 final DPropertyBool visBtnFind = new DPropertyBool (this, "visBtnFind", 4098, false);
 protected
 final DPropertyBool visBtnSelectAll = new DPropertyBool (this, "visBtnSelectAll", 4098, false);
 protected
 final DPropertyBool visBtnDeselectAll = new DPropertyBool (this, "visBtnDeselectAll", 4098, false);
 protected
 final DPropertyBool visBtnAddFilter = new DPropertyBool (this, "visBtnAddFilter", 4098, false);
 protected
 final DPropertyBool visBtnDelFilter = new DPropertyBool (this, "visBtnDelFilter", 4098, false);
 protected
 final DPropertyBool visBtnColumnVisible = new DPropertyBool (this, "visBtnColumnVisible", 4098, false);
 protected
 final DPropertyBool visBtnPrint = new DPropertyBool (this, "visBtnPrint", 4098, false);
 protected
 final DPropertyBool visBtnTreeLevels = new DPropertyBool (this, "visBtnTreeLevels", 4098, false);

 /**
  * Starts false and is only ever set to true, by tag 67. The handler for tag 49 checks it.
  */
 private boolean imageSizeWasRead = false;

} // DFormNavigator
