/*
 * Holds the settings of one diagram axis as typed property fields and moves them to and from a
 * tagged binary stream. loadTaggedContent reads tags until it gets 0 and sends each tag to the
 * field that owns it. storeTaggedContentAs writes every field into a private buffer and emits the
 * buffer as one nested record under the caller's tag, or writes nothing when isDefault finds no
 * storable property changed. Boolean settings with a fixed starting value travel as flag tags with
 * no data, and pens and fonts travel as a marker tag followed by their own record. The tag numbers
 * in the reader and the writer must therefore match field for field.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDiagramAxis extends DObject
{
  /**
   * Owner and name go unchanged to DObject, and every field below is built with this instance as
   * its owner.
   */
  public DDiagramAxis(DProperty object, String name)
  {
    super(object, name, 2);
  }

  /**
   * Each tag is handled on its own, so the order of tags in the stream does not matter, and a tag
   * with no case is ignored here. Several flag cases toggle rather than set, so this method
   * expects the fields to still hold their constructor values when it is called.
   */
  public void loadTaggedContent(TaggedReader in) throws IOException
  {
    int tag;
    while ((tag = in.getNextTag()) != 0)
    {
      switch(tag)
      {
        // The caption is read straight at its tag. Pens and fonts below are the only cases that
        // call skip() first.
        case 60:
          titleCaption.loadTaggedContent(in);
          break;

        // Pens and fonts are written as an empty marker tag followed by their own content under
        // 202. skip() runs before the nested object reads, which mirrors the putEmpty plus
        // storeTaggedContentAs(202) pair in the writer.
        case 62:
          in.skip();
          titleFont.loadTaggedContent(in);
          break;

        case 6:
          in.skip();
          labelFont.loadTaggedContent(in);
          break;

        case 63:
          in.skip();
          penAxis.loadTaggedContent(in);
          break;

        case 67:
          in.skip();
          penGrid.loadTaggedContent(in);
          break;

        case 84:
          in.skip();
          minorTicksPen.loadTaggedContent(in);
          break;

        case 92:
          in.skip();
          ticksPen.loadTaggedContent(in);
          break;

        case 93:
          in.skip();
          tickSinnerPen.loadTaggedContent(in);
          break;

        case 85:
          startPosition.loadTaggedContent(in);
          break;

        case 86:
          endPosition.loadTaggedContent(in);
          break;

        case 61:
          angle.loadTaggedContent(in);
          break;

        case 69:
          increment.loadTaggedContent(in);
          break;

        case 72:
          labelsAngle.loadTaggedContent(in);
          break;

        case 75:
          labelsSeparation.loadTaggedContent(in);
          break;

        case 76:
          labelsSize.loadTaggedContent(in);
          break;

        case 77:
          labelStyle.loadTaggedContent(in);
          break;

        case 79:
          logarithmicBase.loadTaggedContent(in);
          break;

        case 80:
          maxVal.loadTaggedContent(in);
          break;

        case 81:
          minVal.loadTaggedContent(in);
          break;

        case 82:
          minorTickCount.loadTaggedContent(in);
          break;

        case 83:
          minorTickLength.loadTaggedContent(in);
          break;

        // This case toggles rather than sets. roundFirstLabel starts true and the writer emits 88
        // only when it is false, so one 88 on a fresh object gives false, while a second 88 in the
        // same stream would flip it back to true.
        case 88:
          roundFirstLabel.value = !roundFirstLabel.value;
          break;

        case 89:
          tickInnerLength.loadTaggedContent(in);
          break;

        case 90:
          tickLength.loadTaggedContent(in);
          break;

        case 94:
          titleSize.loadTaggedContent(in);
          break;

        case 102:
          horizAxisTitlePos.loadTaggedContent(in);
          break;

        case 101:
          vertAxisTitlePos.loadTaggedContent(in);
          break;

        case 2:
          weekendColor.loadTaggedContent(in);
          break;

        case 95:
          isVisible.loadTaggedContent(in);
          break;

        // This case clears rather than toggles, so repeated 99 tags still leave gridVisible false.
        // Tag 103 clears ticksVisible the same way.
        case 99:
          gridVisible.value = false;
          break;

        // horizontal, freezed, parentFont and titleParentFont start false, and their tags (100,
        // 107, 112, 113) set them true. This matches the writer, which emits those tags only when
        // the value is true.
        case 100:
          horizontal.value = true;
          break;

        case 105:
          autoMax.loadTaggedContent(in);
          break;

        case 106:
          autoMin.loadTaggedContent(in);
          break;

        case 107:
          freezed.value = true;
          break;

        // Tags 68, 71, 73, 74, 70 and 91 use the same toggle scheme as tag 88, and all of their
        // fields start true.
        case 68:
          gridCentered.value = !gridCentered.value;
          break;

        case 71:
          labels.value = !labels.value;
          break;

        case 73:
          labelsMultiLine.value = !labelsMultiLine.value;
          break;

        case 74:
          labelsOnAxis.value = !labelsOnAxis.value;
          break;

        case 70:
          isInverted.value = !isInverted.value;
          break;

        case 112:
          parentFont.value = true;
          break;

        case 91:
          tickOnLabelsOnly.value = !tickOnLabelsOnly.value;
          break;

        // isLogarithmic is a boolean whose tag carries data, unlike the flag booleans. isVisible,
        // autoMax and autoMin (tags 95, 105, 106) are handled the same way.
        case 78:
          isLogarithmic.loadTaggedContent(in);
          break;

        case 104:
          axisName.loadTaggedContent(in);
          break;

        case 109:
          onGetLabel.loadTaggedContent(in);
          break;

        case 108:
          onScroll.loadTaggedContent(in);
          break;

        case 113:
          titleParentFont.value = true;
          break;

        case 97:
          axisCaption.loadTaggedContent(in);
          break;

        case 110:
          minShow.loadTaggedContent(in);
          break;

        case 111:
          maxShow.loadTaggedContent(in);
          break;

        case 103:
          ticksVisible.value = false;
          break;

        case 87:
          positionPercent.loadTaggedContent(in);
          break;

        case 96:
          fID.loadTaggedContent(in);
          break;
      }
    }
  }

  /**
   * Nothing is written when isDefault() holds. Otherwise all content first goes into baos through
   * a separate TaggedWriter. The caller's stream then receives the caller's tag as an empty
   * marker, followed by the whole buffer under tag 202. Scalar fields are handed their tag and
   * decide for themselves what to write.
   */
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
  {		
    if (isDefault()) return;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    TaggedWriter data = new TaggedWriter(baos);
    // The write order here differs from the case order in loadTaggedContent, which is harmless
    // because the reader handles each tag on its own. Each tag number, however, must match its
    // case there.
    titleCaption.storeTaggedContentAs(60, data);
    axisCaption.storeTaggedContentAs(97, data);
    axisName.storeTaggedContentAs(104, data);
    onScroll.storeTaggedContentAs(108, data);
    onGetLabel.storeTaggedContentAs(109, data);
    increment.storeTaggedContentAs(69, data);
    startPosition.storeTaggedContentAs(85, data);
    endPosition.storeTaggedContentAs(86, data);
    positionPercent.storeTaggedContentAs(87, data);
    fID.storeTaggedContentAs(96, data);
    maxVal.storeTaggedContentAs(80, data);
    minVal.storeTaggedContentAs(81, data);
    minShow.storeTaggedContentAs(110, data);
    maxShow.storeTaggedContentAs(111, data);
    angle.storeTaggedContentAs(61, data);
    labelsAngle.storeTaggedContentAs(72, data);
    labelsSeparation.storeTaggedContentAs(75, data);
    labelsSize.storeTaggedContentAs(76, data);
    labelStyle.storeTaggedContentAs(77, data);
    logarithmicBase.storeTaggedContentAs(79, data);
    minorTickCount.storeTaggedContentAs(82, data);
    minorTickLength.storeTaggedContentAs(83, data);
    tickInnerLength.storeTaggedContentAs(89, data);
    tickLength.storeTaggedContentAs(90, data);
    titleSize.storeTaggedContentAs(94, data);
    horizAxisTitlePos.storeTaggedContentAs(102, data);
    vertAxisTitlePos.storeTaggedContentAs(101, data);
    weekendColor.storeTaggedContentAs(2, data);
    isLogarithmic.storeTaggedContentAs(78, data);
    isVisible.storeTaggedContentAs(95, data);
    autoMax.storeTaggedContentAs(105, data);
    autoMin.storeTaggedContentAs(106, data);
    // flag tags carry no data; they mark values that differ from the defaults
    if (horizontal.value) 
      data.putEmpty(100);
    if (freezed.value) 
      data.putEmpty(107);
    if (parentFont.value) 
      data.putEmpty(112);
    if (titleParentFont.value) 
      data.putEmpty(113);
    // Flags for fields that start true are written only when the value is false. On load the tag
    // turns the starting true back into false.
    if (!gridCentered.value) 
      data.putEmpty(68);
    if (!isInverted.value) 
      data.putEmpty(70);
    if (!labels.value) 
      data.putEmpty(71);
    if (!labelsMultiLine.value) 
      data.putEmpty(73);
    if (!labelsOnAxis.value) 
      data.putEmpty(74);
    if (!roundFirstLabel.value) 
      data.putEmpty(88);
    if (!tickOnLabelsOnly.value) 
      data.putEmpty(91);
    if (!gridVisible.value)
      data.putEmpty(99);
    if (!ticksVisible.value)
      data.putEmpty(103);
    // A pen or font that is not default is written as an empty marker tag followed by its own
    // content under 202, which loadTaggedContent undoes with skip(). A default one is left out
    // entirely and keeps its constructor state on load.
    if (!penAxis.isDefault())
    {
      data.putEmpty(63);
      penAxis.storeTaggedContentAs(202, data);
    }
    if (!penGrid.isDefault())
    {
      data.putEmpty(67);
      penGrid.storeTaggedContentAs(202, data);
    }
    if (!minorTicksPen.isDefault())
    {
      data.putEmpty(84);
      minorTicksPen.storeTaggedContentAs(202, data);
    }
    if (!ticksPen.isDefault())
    {
      data.putEmpty(92);
      ticksPen.storeTaggedContentAs(202, data);
    }
    if (!tickSinnerPen.isDefault())
    {
      data.putEmpty(93);
      tickSinnerPen.storeTaggedContentAs(202, data);
    }
    if (!titleFont.isDefault())
    {
      data.putEmpty(62);
      titleFont.storeTaggedContentAs(202, data);
    }
    if (!labelFont.isDefault())
    {
      data.putEmpty(6);
      labelFont.storeTaggedContentAs(202, data);
    }
  
    // Flushing makes sure everything written through data has reached baos before putRaw copies
    // the buffer.
    data.flush();
    out.putEmpty(tag);
    out.putRaw(202, baos);
  }

  /**
   * Returns false as soon as one storable property differs from its default. Properties that are
   * not storable never count, and an empty properties collection gives true. storeTaggedContentAs
   * relies on this to drop the whole axis from the stream.
   */
  public boolean isDefault()
  {
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable())
        return false;
    return true;

  }

  protected final DPropertyInt angle          = new DPropertyInt(this, "angle", 32770);
  protected final DPropertyInt labelsAngle = new DPropertyInt(this, "labelsAngle", 32770);
  protected final DPropertyInt labelsSeparation = new DPropertyInt(this, "labelsSeparation", 32770);
  protected final DPropertyInt labelsSize = new DPropertyInt(this, "labelsSize", 32770);
  protected final DPropertyInt logarithmicBase = new DPropertyInt(this, "logarithmicBase", 32770);
  protected final DPropertyInt minorTickCount = new DPropertyInt(this, "minorTickCount", 32770);
  protected final DPropertyInt minorTickLength = new DPropertyInt(this, "minorTickLength", 32770);
  protected final DPropertyInt tickInnerLength = new DPropertyInt(this, "tickInnerLength", 32770);
  protected final DPropertyInt tickLength = new DPropertyInt(this, "tickLength", 32770);
  protected final DPropertyInt titleSize = new DPropertyInt(this, "titleSize", 32770);
  protected final DPropertyInt fID = new DPropertyInt(this, "fID", 32770);
  protected final DPropertyInt weekendColor = new DPropertyInt(this, "weekendColor", 49154);
  
  /**
   * The enum settings take their names and titles from constant arrays reached through the
   * superclass, and each is built with -1 and null as its third and fourth arguments.
   */
  protected final DPropertyEnum vertAxisTitlePos = new DPropertyEnum(this, "vertAxisTitlePos",
      32770, -1, null,
      AXIS_VERT_POSITIONS_NAMES, AXIS_VERT_POSITIONS_TITLES);
  protected final DPropertyEnum horizAxisTitlePos = new DPropertyEnum(this, "horizAxisTitlePos",
      32770, -1, null,
      AXIS_HORIZ_POSITIONS_NAMES, AXIS_HORIZ_POSITIONS_TITLES);
  protected final DPropertyEnum labelStyle = new DPropertyEnum(this, "labelStyle",
      32770, -1, null,
      AXIS_LABEL_STYLES_NAMES, AXIS_LABEL_STYLES_TITLES);

  /**
   * These double settings are written through storeTaggedContentAs and loaded through
   * loadTaggedContent with their own tags, never as flags.
   */
  protected final DPropertyDouble increment = new DPropertyDouble(this, "increment", 2);
  protected final DPropertyDouble startPosition = new DPropertyDouble(this, "startPosition", 2);
  protected final DPropertyDouble endPosition = new DPropertyDouble(this, "endPosition", 2);
  protected final DPropertyDouble positionPercent = new DPropertyDouble(this, "positionPercent", 2);
  
  protected final DPropertyDouble maxVal = new DPropertyDouble(this, "maxVal", 2);
  protected final DPropertyDouble minVal = new DPropertyDouble(this, "minVal", 2);
  protected final DPropertyDouble minShow = new DPropertyDouble(this, "minShow", 2);
  protected final DPropertyDouble maxShow = new DPropertyDouble(this, "maxShow", 2);
  
  /**
   * These booleans start true. Tags 68, 70, 71, 73, 74, 88 and 91 toggle them, and tags 99 and 103
   * clear them. Each is written only when its value is false.
   */
  protected final DPropertyBool gridCentered =
      new DPropertyBool(this, "gridCentered", 4098, true);
  protected final DPropertyBool isInverted =
      new DPropertyBool(this, "isInverted", 4098, true);
  protected final DPropertyBool labels =
      new DPropertyBool(this, "labels", 4098, true);
  protected final DPropertyBool labelsMultiLine =
      new DPropertyBool(this, "labelsMultiLine", 4098, true);
  protected final DPropertyBool labelsOnAxis =
      new DPropertyBool(this, "labelsOnAxis", 4098, true);
  protected final DPropertyBool gridVisible = 
      new DPropertyBool(this, "gridVisible", 4098, true);
  protected final DPropertyBool ticksVisible = 
      new DPropertyBool(this, "ticksVisible", 4098, true);
  protected final DPropertyBool roundFirstLabel =
      new DPropertyBool(this, "roundFirstLabel", 4098, true);
  protected final DPropertyBool tickOnLabelsOnly =
      new DPropertyBool(this, "tickOnLabelsOnly", 4098, true);

  /**
   * These booleans start false. The first four travel as flags written when true, and the last
   * four carry their value as tag data.
   */
  protected final DPropertyBool horizontal = 
      new DPropertyBool(this, "horizontal", 4098, false);
  protected final DPropertyBool freezed = 
      new DPropertyBool(this, "freezed", 4098, false);
  protected final DPropertyBool parentFont = 
      new DPropertyBool(this, "parentFont", 4098, false);
  protected final DPropertyBool titleParentFont = 
      new DPropertyBool(this, "titleParentFont", 4098, false);
  protected final DPropertyBool isLogarithmic =
      new DPropertyBool(this, "isLogarithmic", 4098, false);
  protected final DPropertyBool isVisible =
      new DPropertyBool(this, "isVisible", 4098, false);
  protected final DPropertyBool autoMax = new DPropertyBool(this, "autoMax",
      4098, false);
  protected final DPropertyBool autoMin = new DPropertyBool(this, "autoMin",
      4098, false);

  /**
   * String settings include the axis title and captions and the onScroll and onGetLabel entries.
   * Each is saved by passing its tag straight to storeTaggedContentAs.
   */
  protected final DPropertyString titleCaption = new DPropertyString(this, "titleCaption", 
      524290);
  protected final DPropertyString axisCaption = new DPropertyString(this, "axisCaption",
      524290);
  protected final DPropertyString axisName = new DPropertyString(this, "axisName",
      524290);
  protected final DPropertyString onScroll = new DPropertyString(this, "onScroll",
      524290);
  protected final DPropertyString onGetLabel = new DPropertyString(this, "onGetLabel",
      524290);
  
  /**
   * Pens and fonts are saved only when not default, each behind its own marker tag: 63, 67, 84, 92
   * and 93 for the pens, and 62 and 6 for the fonts.
   */
  protected final DChartPen penAxis = new DChartPen(this, "penAxis");
  protected final DChartPen penGrid = new DChartPen(this, "penGrid");
  protected final DChartPen minorTicksPen = new DChartPen(this, "minorTicksPen");
  protected final DChartPen ticksPen = new DChartPen(this, "ticksPen");
  protected final DChartPen tickSinnerPen = new DChartPen(this, "tickSinnerPen");
  
  protected final DFont titleFont = new DFont(this, "titleFont");
  protected final DFont labelFont = new DFont(this, "labelFont");
}
