/*
 * Reads and writes the settings of a diagram form control in a tagged stream format.
 * loadTaggedContent walks the top-level tags and hands each one to a property field. Grouped
 * sections (axes, titles, walls, marks, print settings, format options) are read from nested
 * streams, and each sets a matching exist flag. Tags it does not handle go to the base class's
 * loadTag. storeTaggedContent writes the single properties first, then the presence flags, then
 * each group whose exist flag was set on load, so a group is written back only if it was read.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormDiagram extends DFormControl {
	public DFormDiagram(int formid, int l, int t, int r, int b, int options) {
		super(14, formid, l, t, r, b, options);
	}

	/**
	 * Maps an inner axis tag to one of the six axis fields. None marks an unrecognised tag: no
	 * sub-reader is opened for it, and it loads nothing.
	 */
	private enum AxisPlace {
		None,
		Left,
		Top,
		Right,
		Bottom,
		Depth,
		Custom
	}

	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Loops until getNextTag returns 0. Each case must consume its own payload so that the
		// next getNextTag lands on the following tag.
		for (int tag; (tag=in.getNextTag())!=0;)
			switch (tag) {
			default:
				super.loadTag(in);
				break;
			case 46: //DiagramViewer1
				view3D.loadTaggedContent(in.getSubStreamReader());
				break;
			case 60: //DiagramAllowZoom
				// Flag tags carry no payload, so the tag's presence alone switches allowZoom off.
				// This mirrors storeTaggedContent, which writes tag 60 only when allowZoom is
				// false.
				allowZoom.value = false;
				break;
			case 61: //DiagramAnimatedZoom
				// Toggles instead of setting. From the default true, one tag 61 gives false, which
				// matches storeTaggedContent writing 61 only when the value is false. A second 61
				// in the same stream would flip it back to true.
				animatedZoom.value = !animatedZoom.value;
				break;
			case 62: //DiagramTabStop
				tabStop.value = false;
				break;
			case 63: //DiagramBevelOuter
				bevelOuter.loadTaggedContent(in);
				break;
			case 67: //DiagramAnimatedZoomSteps
				animatedZoomSteps.loadTaggedContent(in);
				break;
			case 45: //DiagramLegend
				diagramLegend.loadTaggedContent(in.getSubStreamReader());
				break;
			case 44: //DiagramWall
				// Matches the layout storeTaggedContent writes: an empty marker tag 44 followed by
				// a raw block under tag 202. The marker is skipped and the 202 block is opened as
				// a nested reader.
				in.skip();
				TaggedReader walls = in.getStreamReader(202);
				// Set even when the nested block holds no wall tags, so the walls group is still
				// written back on store.
				wallExist = true;
				while (walls.next()) {
					switch (walls.getCurrentTag()) {
					case 60: //DiagramWallLeft
						leftWall.loadTaggedContent(walls.getSubStreamReader());
						break;
					case 61: //DiagramWallBack
						backWall.loadTaggedContent(walls.getSubStreamReader());
						break;
					case 62: //DiagramWallBottom
						bottomWall.loadTaggedContent(walls.getSubStreamReader());
						break;
					}
				}
				break;
			case 42: //DiagramTitle
				// The title group's inner tags 60 and 61 each hold their own nested stream for the
				// upper and lower title.
				TaggedReader group = in.getSubStreamReader();
				diagramTitleExist = true;
				while (group.next()) {
					switch (group.getCurrentTag()) {
					case 60: //DiagramTitleUp
						diagramTitleUp.loadTaggedContent(group.getSubStreamReader());
						break;
					case 61: //DiagramTitleDown
						diagramTitleDown.loadTaggedContent(group.getSubStreamReader());
						break;
					}
				}
				break;
			case 56: //DiagramColor
				diagramBcolor.loadTaggedContent(in);
				break;
			case 40: //DiagramSerie
				diagramSerie.loadTaggedContent(in.getSubStreamReader());
				break;
			case 43: //DiagramAxis
				TaggedReader axes = in.getSubStreamReader();
				this.diagramAxisExist = true;
				// Each inner tag is first mapped to a place and only then dispatched. For example,
				// tag 64 gives Bottom, and its sub-stream goes to diagramAxisBottom. The tag
				// numbers match the ones storeTaggedContent writes for each axis.
				for (AxisPlace place; axes.next(); ) {
					// Reset for every inner tag, so an unknown tag cannot reuse the previous tag's
					// place.
					place = AxisPlace.None;
					switch (axes.getCurrentTag()) {
					case 61: //DiagramAxisLeft
						place = AxisPlace.Left;
						break;
					case 63: //DiagramAxisTop
						place = AxisPlace.Top;
						break;
					case 62: //DiagramAxisRight
						place = AxisPlace.Right;
						break;
					case 64: //DiagramAxisBottom
						place = AxisPlace.Bottom;
						break;
					case 65: //DiagramAxisDepth
						place = AxisPlace.Depth;
						break;
					case 66: //DiagramAxisCustom
						place = AxisPlace.Custom;
						break;
					}
					if (place != AxisPlace.None) {
						TaggedReader axisData = axes.getSubStreamReader();
						switch (place) {
						case Left:
							diagramAxisLeft.loadTaggedContent(axisData);
							break;
						case Top:
							diagramAxisTop.loadTaggedContent(axisData);
							break;
						case Right:
							diagramAxisRight.loadTaggedContent(axisData);
							break;
						case Bottom:
							diagramAxisBottom.loadTaggedContent(axisData);
							break;
						case Depth:
							diagramAxisDepth.loadTaggedContent(axisData);
							break;
						case Custom:
							diagramAxisCustom.loadTaggedContent(axisData);
							break;
						}
					}
				}
				break;
			case 53: //DiagramPrintSetting
				in.skip();
				TaggedReader printSetting = in.getStreamReader(202);
				printSettingExist = true;
				while (printSetting.next()) {
					switch (printSetting.getCurrentTag()) {
					case 1: //DiagramSettingWidth
						// Width and height are read from the print-setting reader itself as plain
						// tagged values, not from a further sub-stream.
						printSettingWidth.loadTaggedContent(printSetting);
						break;
					case 2: //DiagramSettingHeight
						printSettingHeight.loadTaggedContent(printSetting);
						break;
					}
				}
				break;
			case 76: //DiagramNoMargins
				noMargins.value = true;
				break;
			case 75: //DiagramXYLabels
				drawXYLabels.value = true;
				break;
			case 64: //DiagramClipPoints
				clipPoints.value = !clipPoints.value;
				break;
			case 65: //DiagramScaleLastPage
				scaleLastPage.value = !scaleLastPage.value;
				break;
			case 71: //DiagramPointsPerPage
				maxPointsPerPage.loadTaggedContent(in);
				break;
			case 73: //DiagramMarksStyle
				in.skip();
				TaggedReader marksStyle = in.getStreamReader(202);
				markExist = true;
				while (marksStyle.next()) {
					switch (marksStyle.getCurrentTag()) {
					case 61: //marks font
						// The font is stored as an empty marker 61 followed by the font data. The
						// marker is skipped so markFont reads the data that follows. Store writes
						// this pair only when the font is not at its default.
						marksStyle.skip();
						markFont.loadTaggedContent(marksStyle);
						break;
					case 62: //marks cursor
						markCursor.loadTaggedContent(marksStyle);
						break;
					case 63: //DiagramMarksFontParentFont
						markParentFont.value = true;
						break;
					}
				}
				break;
			case 54: //DiagramHintFormatID
				hintFormatID.loadTaggedContent(in);
				break;
			case 55: //DiagramHintOption
				formatOptionExist = true;
				// The whole raw payload of tag 55 is wrapped in a new reader. This matches store,
				// which writes formatOption's content into a buffer and emits it as raw tag 55
				// with no marker tag.
				formatOption.loadTaggedContent(new TaggedReader(in.getRaw(55)));
				break;
			case 72: //DiagramOnClick
				onMouseClick.loadTaggedContent(in);
				break;
			case 77: //DiagramOnDoubleClick
				onMouseDoubleClick.loadTaggedContent(in);
				break;
			case 78: //DiagramOnHoverSerie
				onHoverSector.loadTaggedContent(in);
				break;
			case 66: //DiagramPanning
				panningMode.loadTaggedContent(in);
				break;
			case 74: //DiagramMouseMethods
				leftButtonMouseMethod.loadTaggedContent(in);
				break;
			case 80: //DiagramLineRadius
				flBorderRadius.loadTaggedContent(in);
				break;
			case 79: //DiagramSelectedColor
				flSelectedColor.loadTaggedContent(in);
				break;
			}
	}
	
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		// grp writes into os. Each group below fills os through grp, copies it out, then resets
		// it.
		ByteArrayOutputStream os = new ByteArrayOutputStream();//temporary stream to store data of grouped properties
		TaggedWriter grp = new TaggedWriter(os);
		
		panningMode.storeTaggedContentAs(66, out);
		maxPointsPerPage.storeTaggedContentAs(71, out);
		hintFormatID.storeTaggedContentAs(54, out);
		diagramBcolor.storeTaggedContentAs(56, out);
		leftButtonMouseMethod.storeTaggedContentAs(74, out);
		flBorderRadius.storeTaggedContentAs(80, out);
		flSelectedColor.storeTaggedContentAs(79, out);
		animatedZoomSteps.storeTaggedContentAs(67, out);
		bevelOuter.storeTaggedContentAs(63, out);
		onMouseClick.storeTaggedContentAs(72, out);
		onMouseDoubleClick.storeTaggedContentAs(77, out);
		onHoverSector.storeTaggedContentAs(78, out);
		diagramSerie.storeTaggedContentAs(40, out);
		view3D.storeTaggedContentAs(46, out);
		diagramLegend.storeTaggedContentAs(45, out);
		
		// Presence flags are the inverse of the load cases. The three false-default flags are
		// written when true, and the five true-default flags are written when false, so loading
		// the result into a fresh object restores the same values.
		if (noMargins.value) out.putEmpty(76);
		if (drawXYLabels.value) out.putEmpty(75);
		if (!allowZoom.value) out.putEmpty(60);
		if (!tabStop.value) out.putEmpty(62);
		if (!animatedZoom.value) out.putEmpty(61);
		if (!clipPoints.value) out.putEmpty(64);
		if (!scaleLastPage.value) out.putEmpty(65);
		
		// For each group: write its members through grp, flush so the bytes reach os, write the
		// marker tag, copy os as a raw 202 block, and reset os. Without the reset, the next
		// group's block would also carry this group's bytes.
		if (diagramAxisExist) {
			diagramAxisLeft.storeTaggedContentAs(61, grp);
			diagramAxisTop.storeTaggedContentAs(63, grp);
			diagramAxisRight.storeTaggedContentAs(62, grp);
			diagramAxisBottom.storeTaggedContentAs(64, grp);
			diagramAxisDepth.storeTaggedContentAs(65, grp);
			diagramAxisCustom.storeTaggedContentAs(66, grp);
			grp.flush();
			out.putEmpty(43);
			out.putRaw(202, os); os.reset();//store this data using the inner stream
		}
		if (diagramTitleExist) {
			diagramTitleUp.storeTaggedContentAs(60, grp);
			diagramTitleDown.storeTaggedContentAs(61, grp);
			grp.flush();
			out.putEmpty(42);
			out.putRaw(202, os); os.reset();
		}
		if (wallExist) {
			leftWall.storeTaggedContentAs(60, grp);
			bottomWall.storeTaggedContentAs(62, grp);
			backWall.storeTaggedContentAs(61, grp);
			grp.flush();
			out.putEmpty(44);
			out.putRaw(202, os); os.reset();
		}
		if (markExist) {
			// The mark font is written as marker 61 plus a 202 block, which is the pair the load
			// code skips and reads. It is left out entirely when it is default.
			if (!markFont.isDefault()) {
				grp.putEmpty(61);
				markFont.storeTaggedContentAs(202, grp);
			}
			markCursor.storeTaggedContentAs(62, grp);
			markParentFont.storeTaggedContentAs(63, grp);
			grp.flush();
			out.putEmpty(73);
			out.putRaw(202, os); os.reset();
		}
		if (printSettingExist) {
			printSettingWidth.storeTaggedContentAs(1, grp);
			printSettingHeight.storeTaggedContentAs(2, grp);
			grp.flush();
			out.putEmpty(53);
			out.putRaw(202, os); os.reset();
		}
		// Format options are written with no marker. The buffer goes out directly as raw tag 55,
		// which the load case reads back with getRaw(55).
		if (this.formatOptionExist) {
			formatOption.storeTaggedContent(grp);
			grp.flush();
			out.putRaw(55, os); os.reset();
		}
	}
	
    /**
     * Returns false as soon as a storable property is not at its default. Properties that are not
     * storable are ignored, and an empty property list gives true.
     */
    public boolean isDefault() {
        for (DProperty p:properties) if (!p.isDefault()&&p.isStorable()) return false;
        return true;
    }
    
	protected final DPropertyInt panningMode = new DPropertyInt(this, "panningMode", 32770);
	protected final DPropertyInt maxPointsPerPage = new DPropertyInt(this, "maxPointsPerPage", 32770);
	protected final DPropertyInt diagramBcolor = new DPropertyInt(this, "diagramBcolor", 49154);
	protected final DPropertyInt flBorderRadius = new DPropertyInt(this, "flBorderRadius", 32770);
	protected final DPropertyInt flSelectedColor = new DPropertyInt(this, "flSelectedColor", 49154);
	protected final DPropertyInt printSettingWidth = new DPropertyInt(this, "printSettingWidth", 32770);
	protected final DPropertyInt printSettingHeight = new DPropertyInt(this, "printSettingHeight", 32770);
	protected final DPropertyInt animatedZoomSteps = new DPropertyInt(this, "animatedZoomSteps", 32770);
	protected final DPropertyInt markCursor = new DPropertyInt(this, "markCursor", 32770, -1);
	protected final DPropertyEnum leftButtonMouseMethod = new DPropertyEnum(this, "leftButtonMouseMethod", 32770, -1, null, DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_NAMES, DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_TITLES);
	protected final DPropertyEnum bevelOuter = new DPropertyEnum(this, "bevelOuter", 32770, -1, null, DIAGRAM_BEVEL_CUTS_NAMES, DIAGRAM_BEVEL_CUTS_TITLES);
	
	/**
	 * The last argument is the default that the store conditions compare against: allowZoom,
	 * tabStop, animatedZoom, clipPoints and scaleLastPage start true, and the flags below start
	 * false.
	 */
	protected final DPropertyBool allowZoom = new DPropertyBool(this, "allowZoom", 4098, true);
	protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, true);
	protected final DPropertyBool animatedZoom = new DPropertyBool(this, "animatedZoom", 4098, true);
	protected final DPropertyBool clipPoints = new DPropertyBool(this, "clipPoints", 4098, true);
	protected final DPropertyBool scaleLastPage = new DPropertyBool(this, "scaleLastPage", 4098, true);
	protected final DPropertyBool drawXYLabels = new DPropertyBool(this, "drawXYLabels", 4098, false);
	protected final DPropertyBool noMargins = new DPropertyBool(this, "noMargins", 4098, false);
	protected final DPropertyBool markParentFont = new DPropertyBool(this, "markParentFont", 4098, false);
	
	protected final DPropertyString onMouseClick = new DPropertyString(this, "onMouseClick", 2097154);
	protected final DPropertyString onMouseDoubleClick = new DPropertyString(this, "onMouseDoubleClick", 2097154);
	protected final DPropertyString onHoverSector = new DPropertyString(this, "onHoverSector", 2097154);
	
	protected final DDiagramTitle diagramTitleUp = new DDiagramTitle(this, "diagramTitleUp");
	protected final DDiagramTitle diagramTitleDown = new DDiagramTitle(this, "diagramTitleDown");
	protected final DDiagramLegend diagramLegend = new DDiagramLegend(this, "diagramLegend");
	protected final DView3D view3D = new DView3D(this, "view3D");
	protected final DDiagramSerie diagramSerie = new DDiagramSerie(this, "diagramSerie");
	
	protected final DDiagramAxis diagramAxisLeft = new DDiagramAxis(this, "diagramAxisLeft");
	protected final DDiagramAxis diagramAxisTop = new DDiagramAxis(this, "diagramAxisTop");
	protected final DDiagramAxis diagramAxisRight = new DDiagramAxis(this, "diagramAxisRight");
	protected final DDiagramAxis diagramAxisBottom = new DDiagramAxis(this, "diagramAxisBottom");
	protected final DDiagramAxis diagramAxisDepth = new DDiagramAxis(this, "diagramAxisDepth");
	protected final DDiagramAxis diagramAxisCustom = new DDiagramAxis(this, "diagramAxisCustom");
	
	protected final DDiagramWall leftWall = new DDiagramWall(this, "leftWall");
	protected final DDiagramWall bottomWall = new DDiagramWall(this, "bottomWall");
	protected final DDiagramWall backWall = new DDiagramWall(this, "backWall");
	protected final DFont markFont = new DFont(this, "markFont");
	
    protected final DPropertyEnum hintFormatID = new DPropertyEnum(this, "hintFormatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
    protected final DFormatOptions formatOption = new DFormatOptions(this,"hintFormatOption", 2, hintFormatID, null);
    
	/**
	 * Record which grouped sections were present on load. They are set only by loadTaggedContent
	 * and never cleared, and they decide which groups storeTaggedContent writes.
	 */
	private boolean diagramTitleExist = false;
	private boolean diagramAxisExist = false;
	private boolean wallExist = false;
	private boolean markExist = false;
	private boolean printSettingExist = false;
	private boolean formatOptionExist = false;
}
