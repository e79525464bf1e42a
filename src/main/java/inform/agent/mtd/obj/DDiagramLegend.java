/*
 * Holds diagram legend settings and moves them to and from a tagged stream. loadTaggedContent
 * sends each tag to its field until it reads tag 0. storeTaggedContentAs buffers all fields and
 * emits them as a marker plus one nested 202 record, or writes nothing when isDefault finds no
 * storable change. Boolean settings travel as flag tags with no data, and the legend font, brush
 * and two pens travel as a marker tag followed by their own record.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDiagramLegend extends DObject
{
  public DDiagramLegend(DProperty object, String name)
  {
    super(object, name, 2);
  }

  /**
   * Every flag case here assigns a fixed value instead of toggling, so a repeated flag tag gives
   * the same result, and tags with no case are ignored.
   */
  public void loadTaggedContent(TaggedReader in) throws IOException
  {
    int tag;
    while ((tag = in.getNextTag()) != 0)
    {
      switch(tag)
      {
        case 79:
          tCaption.loadTaggedContent(in);
          break;

        case 82:
          titleVisible.value = true;
          break;

        case 84:
          titleSetParentFont.value = true;
          break;

        // titleFont is read directly at tag 80 without skip(), matching the direct
        // storeTaggedContentAs(80) call in the writer. legendFont, by contrast, uses the marker
        // plus skip() layout.
        case 80:
          titleFont.loadTaggedContent(in);
          break;

        case 64:
          horizMargin.loadTaggedContent(in);
          break;

        case 65:
          vertMargin.loadTaggedContent(in);
          break;

        case 66:
          maxNumRows.loadTaggedContent(in);
          break;

        case 67:
          firstValue.loadTaggedContent(in);
          break;

        case 68:
          colorWidth.loadTaggedContent(in);
          break;

        case 86:
          resizeText.value = true;
          break;

        // resizeChart and visible start true, so their tags (61 and 60) clear them. The writer
        // emits those tags only when the value is false.
        case 61:
          resizeChart.value = false;
          break;

        case 69:
          shadowSize.loadTaggedContent(in);
          break;

        case 70:
          topPos.loadTaggedContent(in);
          break;

        case 62:
          inverted.value = true;
          break;

        case 71:
          dColor.loadTaggedContent(in);
          break;

        case 72:
          shadowColor.loadTaggedContent(in);
          break;

        case 85:
          hideValues.value = true;
          break;

        case 63:
          aligment.loadTaggedContent(in);
          break;

        case 74:
          textStyle.loadTaggedContent(in);
          break;

        case 83:
          forceLeftAlign.value = true;
          break;

        case 73:
          style.loadTaggedContent(in);
          break;

        // The font, brush and pens arrive as a marker tag followed by a nested 202 record, so
        // skip() runs before the child reads its own content.
        case 77:
          in.skip();
          legendFont.loadTaggedContent(in);
          break;

        case 75:
          in.skip();
          legendBrush.loadTaggedContent(in);
          break;

        case 76:
          in.skip();
          dividingLinesPen.loadTaggedContent(in);
          break;

        case 78:
          in.skip();
          framePen.loadTaggedContent(in);
          break;

        case 60:
          visible.value = false;
          break;
      }
    }
  }

  /**
   * Nothing is written when isDefault() holds. Otherwise fields are written into baos through a
   * separate TaggedWriter, then framed in the caller's stream as the caller's tag followed by the
   * buffer under 202.
   */
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
  {		
    if (isDefault()) return;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    TaggedWriter data = new TaggedWriter(baos);
    tCaption.storeTaggedContentAs(79, data);
    
    horizMargin.storeTaggedContentAs(64, data);
    vertMargin.storeTaggedContentAs(65, data);
    topPos.storeTaggedContentAs(70, data);
    maxNumRows.storeTaggedContentAs(66, data);
    colorWidth.storeTaggedContentAs(68, data);
    firstValue.storeTaggedContentAs(67, data);
    shadowSize.storeTaggedContentAs(69, data);
    dColor.storeTaggedContentAs(71, data);
    shadowColor.storeTaggedContentAs(72, data);
    textStyle.storeTaggedContentAs(74, data);
    aligment.storeTaggedContentAs(63, data);
    style.storeTaggedContentAs(73, data);
    
    // titleFont is handed its own tag 80, unlike the other font, the brush and the pens, which go
    // behind a marker and under 202.
    titleFont.storeTaggedContentAs(80, data);
    // A child that is still at its defaults is left out, so on load it simply keeps its
    // constructor state.
    if (!legendFont.isDefault())
    {
      data.putEmpty(77);
      legendFont.storeTaggedContentAs(202, data);
    }
    if (!legendBrush.isDefault())
    {
      data.putEmpty(75);
      legendBrush.storeTaggedContentAs(202, data);
    }
    if (!dividingLinesPen.isDefault())
    {
      data.putEmpty(76);
      dividingLinesPen.storeTaggedContentAs(202, data);
    }
    if (!framePen.isDefault())
    {
      data.putEmpty(78);
      framePen.storeTaggedContentAs(202, data);
    }
    // flag tags carry no data; they mark values that differ from the defaults
    if (titleVisible.value) 
      data.putEmpty(82);
    if (titleSetParentFont.value) 
      data.putEmpty(84);
    if (resizeText.value) 
      data.putEmpty(86);
    if (hideValues.value) 
      data.putEmpty(85);
    if (forceLeftAlign.value) 
      data.putEmpty(83);
    if (inverted.value) 
      data.putEmpty(62);
    // These two flags stand for true-valued starting states, so they are written only when the
    // value is false.
    if (!resizeChart.value) 
      data.putEmpty(61);
    if (!visible.value) 
      data.putEmpty(60);
    
    // Flushing makes sure all data written through the inner writer is in baos before putRaw
    // copies it.
    data.flush();
    out.putEmpty(tag);
    out.putRaw(202, baos);
  }

  /**
   * Returns false at the first storable property that is not default. Properties that are not
   * storable never count, and an empty collection gives true.
   */
  public boolean isDefault()
  {
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable())
      {
        return false;
      }
    return true;

  }

  /**
   * The caption is created with a different flag value from the axis string fields, but it is
   * saved the same way, under its tag 79.
   */
  protected final DPropertyString tCaption = new DPropertyString(this, "tCaption",
      2097154);

  protected final DPropertyInt horizMargin = new DPropertyInt(this, "horizMargin", 32770);
  protected final DPropertyInt vertMargin = new DPropertyInt(this, "vertMargin", 32770);
  protected final DPropertyInt topPos = new DPropertyInt(this, "topPos", 32770);
  protected final DPropertyInt maxNumRows = new DPropertyInt(this, "maxNumRows", 32770);
  protected final DPropertyInt colorWidth = new DPropertyInt(this, "colorWidth", 49154);
  protected final DPropertyInt firstValue = new DPropertyInt(this, "firstValue", 32770);
  protected final DPropertyInt shadowSize = new DPropertyInt(this, "shadowSize", 32770);
  protected final DPropertyInt dColor = new DPropertyInt(this, "dColor", 49154);
  protected final DPropertyInt shadowColor = new DPropertyInt(this, "shadowColor", 49154);
  protected final DPropertyInt textStyle = new DPropertyInt(this, "textStyle", 32770);

  protected final DPropertyEnum aligment = new DPropertyEnum(this, "aligment",
      32770, -1, null,
      DIAGRAM_LEGEND_ALIGMENTS_NAMES, DIAGRAM_LEGEND_ALIGMENTS_TITLES);
  protected final DPropertyEnum style = new DPropertyEnum(this, "style",
      32770, -1, null,
      DIAGRAM_LEGEND_STYLES_NAMES, DIAGRAM_LEGEND_STYLES_TITLES);

  /**
   * visible and resizeChart start true and are cleared by tags 60 and 61. The booleans after them
   * start false and are set by their flag tags.
   */
  protected final DPropertyBool visible =
      new DPropertyBool(this, "visible", 4098, true);
  protected final DPropertyBool resizeChart =
      new DPropertyBool(this, "resizeChart", 4098, true);
  protected final DPropertyBool inverted =
      new DPropertyBool(this, "inverted", 4098, false);
  protected final DPropertyBool forceLeftAlign =
      new DPropertyBool(this, "forceLeftAlign", 4098, false);
  protected final DPropertyBool hideValues =
      new DPropertyBool(this, "hideValues", 4098, false);
  protected final DPropertyBool resizeText =
      new DPropertyBool(this, "resizeText", 4098, false);
  protected final DPropertyBool titleSetParentFont =
      new DPropertyBool(this, "titleSetParentFont", 4098, false);
  protected final DPropertyBool titleVisible =
      new DPropertyBool(this, "titleVisible", 4098, false);

  protected final DFont titleFont = new DFont(this, "titleFont");
  protected final DFont legendFont = new DFont(this, "legendFont");
  protected final DBrush legendBrush = new DBrush(this, "legendBrush");
  protected final DChartPen dividingLinesPen = new DChartPen(this, "dividingLinesPen");
  protected final DChartPen framePen = new DChartPen(this, "framePen");
}
