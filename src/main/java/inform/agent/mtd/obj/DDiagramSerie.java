/*
 * Holds the settings of one chart series as typed property fields and moves them to and from a
 * tagged binary stream. Each field is built with this object as its owner, and isDefault walks the
 * inherited properties collection. loadTaggedContent reads tags until a zero tag and routes each
 * one to its property, with two nested blocks: a series-reference block and an extra block.
 * storeTaggedContentAs writes the same tags into a memory buffer, adds the nested blocks when
 * haveSeries or haveExtra is set, and hands the buffer to the caller's writer. Boolean options
 * travel as bare empty tags, and what a tag means depends on the option's default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A DObject whose whole state is the property fields declared below plus two block flags; the
 * constructor only forwards owner and name.
 */
public class DDiagramSerie extends DObject {

	/**
	 * Datasource references. All but extraDatasourceID are read and written under their own
	 * top-level tags; extraDatasourceID exists only inside the extra block.
	 */
	protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
	protected final DPropertyDatasource mainDataSourceID = new DPropertyDatasource(this, "mainDataSourceID");
	protected final DPropertyDatasource extraDatasourceID = new DPropertyDatasource(this, "extraDatasourceID");
	protected final DPropertyDatasource xDataSourceID = new DPropertyDatasource(this, "xDataSourceID");
	protected final DPropertyDatasource crDataSourceID = new DPropertyDatasource(this, "crDataSourceID");
	protected final DPropertyDatasource yDataSourceID = new DPropertyDatasource(this, "yDataSourceID");
	protected final DPropertyDatasource lDataSourceID = new DPropertyDatasource(this, "lDataSourceID");
	protected final DPropertyDatasource fCDataSourceID = new DPropertyDatasource(this, "fCDataSourceID");

	/**
	 * Field references, each built with the datasource property it draws from: fieldID with
	 * mainDataSourceID, the others with the datasource of the same prefix. fieldID is nonetheless
	 * read and written in the extra block beside extraDatasourceID, not at top level.
	 */
	protected final DPropertyField fieldID = new DPropertyField(this, "fieldID", 32770, mainDataSourceID);
	protected final DPropertyField xFieldId = new DPropertyField(this, "xFieldId", 32770, xDataSourceID);
	protected final DPropertyField crFieldId = new DPropertyField(this, "crFieldId", 32770, crDataSourceID);
	protected final DPropertyField fCFieldId = new DPropertyField(this, "fCFieldId", 32770, fCDataSourceID);
	protected final DPropertyField yFieldId = new DPropertyField(this, "yFieldId", 32770, yDataSourceID);
	protected final DPropertyField lFieldId = new DPropertyField(this, "lFieldId", 32770, lDataSourceID);

	/**
	 * A plain integer rather than a DPropertyField, so unlike its neighbours it carries no
	 * datasource link.
	 */
	protected final DPropertyInt fX2FieldId = new DPropertyInt(this, "fX2FieldId", 32770);
	protected final DPropertyInt horizAxis = new DPropertyInt(this, "horizAxis", 32770);
	protected final DPropertyInt vertAxis = new DPropertyInt(this, "vertAxis", 32770);

	/**
	 * The colour properties share one flag value, and the other integers share another; the
	 * meaning of each value is set in the property classes.
	 */
	protected final DPropertyInt seriesColor = new DPropertyInt(this, "seriesColor", 49154);
	/**
	 * Written under top-level tag 0x0087, the same number extraSeriesBorderColor uses inside the
	 * extra block; tags are scoped to their reader, so the two do not collide.
	 */
	protected final DPropertyInt seriesBorderColor = new DPropertyInt(this, "seriesBorderColor", 49154);
	/**
	 * Lives only in the extra block, under inner tag 0x0087.
	 */
	protected final DPropertyInt extraSeriesBorderColor = new DPropertyInt(this, "extraSeriesBorderColor", 49154);

	protected final DPropertyInt lineBrush = new DPropertyInt(this, "lineBrush", 32770);
	protected final DPropertyInt areaBrush = new DPropertyInt(this, "areaBrush", 32770);
	protected final DPropertyInt areaColor = new DPropertyInt(this, "areaColor", 49154);

    protected final DPropertyInt barWidthPercent = new DPropertyInt(this, "barWidthPercent", 32770);
    protected final DPropertyInt offsetPercent = new DPropertyInt(this, "offsetPercent", 32770);
    protected final DPropertyInt customBarWidth  = new DPropertyInt(this, "customBarWidth", 32770);
    protected final DPropertyInt customBarHeight  = new DPropertyInt(this, "customBarHeight", 32770);
    protected final DPropertyInt customXRadius = new DPropertyInt(this, "customXRadius", 32770);
    protected final DPropertyInt customYRadius  = new DPropertyInt(this, "customYRadius", 32770);
    protected final DPropertyInt circleBackColor = new DPropertyInt(this, "circleBackColor", 49154);
    protected final DPropertyInt explodeBiggest  = new DPropertyInt(this, "explodeBiggest", 32770);
    protected final DPropertyInt rotationAngle  = new DPropertyInt(this, "rotationAngle", 32770);
    protected final DPropertyInt leftMargin  = new DPropertyInt(this, "leftMargin", 32770);
    protected final DPropertyInt rightMargin  = new DPropertyInt(this, "rightMargin", 32770);
    protected final DPropertyInt topMargin  = new DPropertyInt(this, "topMargin", 32770);
    protected final DPropertyInt bottomMargin = new DPropertyInt(this, "bottomMargin", 32770);

    /**
     * Axis references with their own top-level tags, 0x006D and 0x0079, separate from horizAxis
     * and vertAxis (0x003F and 0x0040).
     */
    protected final DPropertyInt vertChartAxisID = new DPropertyInt(this, "vertChartAxisID", 32770);
    protected final DPropertyInt horizChartAxisID = new DPropertyInt(this, "horizChartAxisID", 32770);
    protected final DPropertyInt fID = new DPropertyInt(this, "fID", 32770);
    protected final DPropertyInt vertSize = new DPropertyInt(this, "vertSize", 32770);
    protected final DPropertyInt horizSize = new DPropertyInt(this, "horizSize", 32770);
    protected final DPropertyInt selectedColor = new DPropertyInt(this, "selectedColor", 49154);
    protected final DPropertyInt negativeNormalizedColor = new DPropertyInt(this, "negativeNormalizedColor", 49154);

    protected final DPropertyInt shadowColor = new DPropertyInt(this, "shadowColor", 49154);
    protected final DPropertyInt leftColor = new DPropertyInt(this, "leftColor", 49154);
    protected final DPropertyInt middleColor = new DPropertyInt(this, "middleColor", 49154);
    protected final DPropertyInt rightColor = new DPropertyInt(this, "rightColor", 49154);

    /**
     * From sectorIndex through selectedSeriesBorderColor, these values travel only inside the
     * extra block.
     */
    protected final DPropertyInt sectorIndex = new DPropertyInt(this, "sectorIndex", 32770);
    protected final DPropertyInt lengthPercent = new DPropertyInt(this, "lengthPercent", 32770);
    protected final DPropertyInt percentRadius = new DPropertyInt(this, "percentRadius", 32770);
    protected final DPropertyInt hoverColor = new DPropertyInt(this, "hoverColor", 49154);
    protected final DPropertyInt selectedSeriesBorderColor = new DPropertyInt(this, "selectedSeriesBorderColor", 49154);

    protected final DPropertyInt pointColor = new DPropertyInt(this, "pointColor", 49154);

    /**
     * distanceBetween, extraCustomBarHeight and pointBorderWidth belong to the extra block.
     * seriesRefId belongs to the series-reference block under 0x0071.
     */
    protected final DPropertyInt distanceBetween = new DPropertyInt(this, "distanceBetween", 32770);
    protected final DPropertyInt extraCustomBarHeight = new DPropertyInt(this, "extraCustomBarHeight", 32770);
    protected final DPropertyInt pointBorderWidth = new DPropertyInt(this, "pointBorderWidth", 32770);
    protected final DPropertyInt seriesRefId = new DPropertyInt(this, "seriesRefId", 32770);

	/**
	 * The enumerations below are each backed by a name array and a title array taken from the
	 * inherited constants.
	 */
	protected final DPropertyEnum fNullMethod = new DPropertyEnum( this, "fNullMethod", 32770, -1,
			null, SERIES_CHART_NULL_METHODS_NAMES, SERIES_CHART_NULL_METHODS_TITLES);

	protected final DPropertyEnum xSortOrder = new DPropertyEnum( this, "xSortOrder", 32770, -1,
			null, SERIES_CHART_LIST_ORDERS_NAMES, SERIES_CHART_LIST_ORDERS_TITLES);

	/**
	 * Uses top-level tag 0x0001. Inside the extra block the same number means extraDatasourceID,
	 * so a tag's meaning depends on which reader delivers it.
	 */
	protected final DPropertyEnum pointType = new DPropertyEnum( this, "pointType", 32770, -1,
			null, SERIES_POINTER_STYLES_NAMES, SERIES_POINTER_STYLES_TITLES);

	protected final DPropertyEnum barStyle = new DPropertyEnum( this, "barStyle", 32770, -1,
			null, SERIES_BAR_STYLES_NAMES, SERIES_BAR_STYLES_TITLES);

	protected final DPropertyEnum multiArea = new DPropertyEnum( this, "multiArea", 32770, -1,
			null, SERIES_MULTI_AREAS_NAMES, SERIES_MULTI_AREAS_TITLES);

	protected final DPropertyEnum multiBar = new DPropertyEnum( this, "multiBar", 32770, -1,
			null, SERIES_MULTI_BARS_NAMES, SERIES_MULTI_BARS_TITLES);

	/**
	 * An integer stored under 0x0048. It is separate from the double seriesLineHeight under
	 * 0x0080, and both are written.
	 */
	protected final DPropertyInt lineHeight = new DPropertyInt(this, "lineHeight", 32770, -1);

	/**
	 * calculatedSeriesFunction, calculatedSeriesParam and seriesRefId are read and written only
	 * inside the series-reference block.
	 */
	protected final DPropertyEnum calculatedSeriesFunction = new DPropertyEnum(this, "calculatedSeriesFunction", 32770, -1, CALCULATED_SERIES_FUNCTIONS);
	protected final DPropertyDouble yOrigin = new DPropertyDouble(this, "yOrigin", 2);

	protected final DPropertyDouble fNullValue = new DPropertyDouble(this, "fNullValue", 2);

	/**
	 * Three value ranges, each paired with a colour (leftColor, middleColor, rightColor). All nine
	 * travel in the extra block as consecutive triples from 0x000A to 0x0012.
	 */
	protected final DPropertyDouble leftMinValue = new DPropertyDouble(this, "leftMinValue", 2);
	protected final DPropertyDouble leftMaxValue = new DPropertyDouble(this, "leftMaxValue", 2);

	protected final DPropertyDouble midMinValue = new DPropertyDouble(this, "midMinValue", 2);
	protected final DPropertyDouble midMaxValue = new DPropertyDouble(this, "midMaxValue", 2);

	protected final DPropertyDouble rightMinValue = new DPropertyDouble(this, "rightMinValue", 2);
	protected final DPropertyDouble rightMaxValue = new DPropertyDouble(this, "rightMaxValue", 2);

	protected final DPropertyDouble seriesLineHeight = new DPropertyDouble(this, "seriesLineHeight", 2);
	protected final DPropertyDouble calculatedSeriesParam = new DPropertyDouble(this, "calculatedSeriesParam", 2);

	/**
	 * Top-level flags that default to false. The loader sets each one true when its bare tag is
	 * present, and store writes that tag only when the flag is true.
	 */
	protected final DPropertyBool draged     = new DPropertyBool(this, "draged", 4098, false);
	protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 4098, false);
	protected final DPropertyBool clipPoints = new DPropertyBool(this, "clipPoints", 4098, false);
    /**
     * Flags that default to true. At top level each is written as a bare tag only when false, and
     * the loader flips the current value on that tag. The flip yields false only because the field
     * still holds true when loading starts; the same tag twice in one load gives true again.
     * isVisible differs: its tag assigns false outright.
     */
    protected final DPropertyBool showInLegend  = new DPropertyBool(this, "showInLegend", 4098, true);
    protected final DPropertyBool dark3D        = new DPropertyBool(this, "dark3D", 4098, true);
    protected final DPropertyBool invertedStairs = new DPropertyBool(this, "invertedStairs", 4098, true);
    protected final DPropertyBool isStairs       = new DPropertyBool(this, "isStairs", 4098, true);
    protected final DPropertyBool autoBarSize    = new DPropertyBool(this, "autoBarSize", 4098, true);
    protected final DPropertyBool autoMarkPosition = new DPropertyBool(this, "autoMarkPosition", 4098, true);
    protected final DPropertyBool sideMargins    = new DPropertyBool(this, "sideMargins", 4098, true);
    protected final DPropertyBool useYOrigin     = new DPropertyBool(this, "useYOrigin", 4098, true);
    protected final DPropertyBool isCircled      = new DPropertyBool(this, "isCircled", 4098, true);
    protected final DPropertyBool isDonut        = new DPropertyBool(this, "isDonut", 4098, true);
    protected final DPropertyBool isActive       = new DPropertyBool(this, "isActive", 4098, true);
    protected final DPropertyBool usePatterns    = new DPropertyBool(this, "usePatterns", 4098, true);
    protected final DPropertyBool autoRepaint    = new DPropertyBool(this, "autoRepaint", 4098, true);
    protected final DPropertyBool isVisible      = new DPropertyBool(this, "isVisible", 4098, true);

    /**
     * Extra-block flags that default to false. On load, most are set true by a bare tag, while
     * drawTextOnMiddle, useChartSerieTitle, useSerieHint and defaultHint read a payload through
     * loadTaggedContent. fieldWordBreak is a top-level bare flag.
     */
    protected final DPropertyBool hideValues     = new DPropertyBool(this, "hideValues", 4098, false);
    protected final DPropertyBool isResizeText   = new DPropertyBool(this, "isResizeText", 4098, false);
    protected final DPropertyBool isCustomMarksPos   = new DPropertyBool(this, "isCustomMarksPos", 4098, false);
    protected final DPropertyBool isResizeXTitle = new DPropertyBool(this, "isResizeXTitle", 4098, false);
    protected final DPropertyBool shadow         = new DPropertyBool(this, "shadow", 4098, false);
    protected final DPropertyBool speedometr     = new DPropertyBool(this, "speedometr", 4098, false);
    protected final DPropertyBool hideStroke     = new DPropertyBool(this, "hideStroke", 4098, false);
    protected final DPropertyBool setAngleStartTo90 = new DPropertyBool(this, "setAngleStartTo90", 4098, false);
    protected final DPropertyBool defaultHint   = new DPropertyBool(this, "defaultHint", 4098, false);
    protected final DPropertyBool useSerieHint   = new DPropertyBool(this, "useSerieHint", 4098, false);
    protected final DPropertyBool useChartSerieTitle = new DPropertyBool(this, "useChartSerieTitle", 4098, false);
    protected final DPropertyBool drawTextOnMiddle   = new DPropertyBool(this, "drawTextOnMiddle", 4098, false);
    protected final DPropertyBool fieldWordBreak = new DPropertyBool(this, "fieldWordBreak", 4098, false);

    /**
     * From onDataChanged through seriesTitle, these strings have top-level tags. centerText and
     * the serie* handlers travel only in the extra block.
     */
    protected final DPropertyString onDataChanged = new DPropertyString(this, "onDataChanged", 524290 );
    protected final DPropertyString onDraw	= new DPropertyString(this, "onDraw", 524290);
    protected final DPropertyString onMouseDown = new DPropertyString(this, "onMouseDown", 524290);
    protected final DPropertyString onMouseUp = new DPropertyString(this, "onMouseUp", 524290);
    protected final DPropertyString onMouseMove = new DPropertyString(this, "onMouseMove", 524290);
    protected final DPropertyString onHint = new DPropertyString(this, "onHint", 524290);
    protected final DPropertyString seriesName  = new DPropertyString(this, "seriesName", 524290);
    protected final DPropertyString seriesTitle = new DPropertyString(this, "seriesTitle", 2097154);
    protected final DPropertyString centerText = new DPropertyString(this, "centerText", 2097154);
    protected final DPropertyString serieMouseClick  = new DPropertyString(this, "serieMouseClick", 2097154);
    protected final DPropertyString serieMouseDoubleClick = new DPropertyString(this, "serieMouseDoubleClick", 2097154);
    protected final DPropertyString serieMouseHover  = new DPropertyString(this, "serieMouseHover", 2097154);
    protected final DPropertyString serieTitleMouseClick  = new DPropertyString(this, "serieTitleMouseClick", 2097154);
    protected final DPropertyString serieTitleMouseDoubleClick = new DPropertyString(this, "serieTitleMouseDoubleClick", 2097154);

    /**
     * Composite children. On load, phxMarks is read through a fresh TaggedReader over the
     * underlying stream, while phxLinePen reads from the current reader.
     */
    protected final DDiagramPhxMarks phxMarks = new DDiagramPhxMarks(this, "phxMarks");
	protected final DChartPen phxLinePen = new DChartPen( this, "phxLinePen");

	protected final DPropertyInt seriesType    = new DPropertyInt(this, "seriesType", 32770);

	/**
	 * Data type for each axis field. Each one feeds the DFormatOptions of the same prefix,
	 * together with the matching format enum.
	 */
	protected final DPropertyEnum xFieldType = new DPropertyEnum(this, "xFieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
	protected final DPropertyEnum yFieldType = new DPropertyEnum(this, "yFieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
	protected final DPropertyEnum crFieldType = new DPropertyEnum(this, "crFieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
	protected final DPropertyEnum lFieldType = new DPropertyEnum(this, "lFieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);

	protected final DPropertyEnum xFieldFormat = new DPropertyEnum(this, "xFieldFormat", 32770, FORMAT_VALUES, FORMAT_NAMES);
	protected final DPropertyEnum yFieldFormat = new DPropertyEnum(this, "yFieldFormat", 32770, FORMAT_VALUES, FORMAT_NAMES);
	protected final DPropertyEnum crFieldFormat = new DPropertyEnum(this, "crFieldFormat", 32770, FORMAT_VALUES, FORMAT_NAMES);
	protected final DPropertyEnum lFieldFormat = new DPropertyEnum(this, "lFieldFormat", 32770, FORMAT_VALUES, FORMAT_NAMES);
	/**
	 * Each options object is tied to a format enum and a type enum. On load it reads from a
	 * sub-reader obtained through getStreamReader(), not from the main reader.
	 */
	protected final DFormatOptions xFieldFormatOptions = new DFormatOptions(this, "xFieldFormatOptions", 2, xFieldFormat, xFieldType);
	protected final DFormatOptions yFormatOptions = new DFormatOptions(this, "yFormatOptions", 2, yFieldFormat, yFieldType);
	protected final DFormatOptions crFieldFormatOptions = new DFormatOptions(this, "crFieldFormatOptions", 2, crFieldFormat, crFieldType);
	protected final DFormatOptions lFieldFormatOptions = new DFormatOptions(this, "lFieldFormatOptions", 2, lFieldFormat, lFieldType);

	/**
	 * Set by load when a 0x0095 block is seen, and by store when extraDatasourceID is not default.
	 * Nothing resets it, so once it is set every later store writes the extra block.
	 */
	private boolean haveExtra = false;
    /**
     * Set only by load when a 0x0070 block is seen. A serie never loaded from a stream does not
     * write that block, whatever seriesRefId holds.
     */
    private boolean haveSeries = false;

    public DDiagramSerie(DProperty object, String name){
		// Field initialisers run after this super call returns, so every property is created with
		// an already constructed DObject as its owner.
		super( object, name, 2);
	}

	/**
	 * Reads tags until getNextTag returns 0 and dispatches each one to a property. Each case
	 * touches only its own property, so tags may arrive in any order, and a later duplicate of a
	 * value tag overwrites the earlier one. A tag with no case has nothing read for it here.
	 */
	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException{
		int type;

		// Zero ends the serie's tag list, so no property can be assigned tag 0.
		while  ( 0 != ( type = in.getNextTag()) ){

			switch (type) {
			case 0x0001: pointType.loadTaggedContent(in); break;
			case 0x0029: datasourceID.loadTaggedContent(in); break;
			// phxMarks gets a new TaggedReader over in's underlying stream rather than the reader
			// itself.
			case 0x002F: phxMarks.loadTaggedContent(new TaggedReader(in.getStream())); break;
			case 0x0030: mainDataSourceID.loadTaggedContent(in); break;
			case 0x0031: xDataSourceID.loadTaggedContent(in); break;
			case 0x0032: yDataSourceID.loadTaggedContent(in); break;
			case 0x0033: lDataSourceID.loadTaggedContent(in); break;
			case 0x0034: phxLinePen.loadTaggedContent(in);break;
			case 0x003C: seriesType.loadTaggedContent(in); break;
			// A toggle tag appears only when the saved value was false. For example, isActive
			// starts true, one 0x003D makes it false, and a second 0x003D would make it true
			// again.
			case 0x003D: isActive.value = !isActive.value; break;
			case 0x003E: showInLegend.value = !showInLegend.value; break;
			case 0x003F: horizAxis.loadTaggedContent(in); break;
			case 0x0040: vertAxis.loadTaggedContent(in); break;
			case 0x0041: seriesColor.loadTaggedContent(in); break;
			case 0x0042: yOrigin.loadTaggedContent(in); break;
			case 0x0043: seriesName.loadTaggedContent(in); break;
			case 0x0044: seriesTitle.loadTaggedContent(in); break;
			// The same toggle rule applies to dark3D, invertedStairs and isStairs, all of which
			// default to true.
			case 0x0045: dark3D.value = !dark3D.value; break;
			case 0x0046: invertedStairs.value = !invertedStairs.value; break;
			case 0x0047: isStairs.value = !isStairs.value; break;
			case 0x0048: lineHeight.loadTaggedContent(in); break;
			case 0x0049: lineBrush.loadTaggedContent(in); break;
			case 0x004A: areaBrush.loadTaggedContent(in); break;
			case 0x004B: areaColor.loadTaggedContent(in); break;
			case 0x004C: multiArea.loadTaggedContent(in); break;
			// autoBarSize, autoMarkPosition, sideMargins and useYOrigin also default to true, so
			// their tags flip them to false.
			case 0x004D: autoBarSize.value = !autoBarSize.value; break;
			case 0x004E: autoMarkPosition.value = !autoMarkPosition.value; break;
			case 0x004F: sideMargins.value = !sideMargins.value; break;
			case 0x0050: useYOrigin.value = !useYOrigin.value; break;
			case 0x0051: barStyle.loadTaggedContent(in); break;
			case 0x0052: barWidthPercent.loadTaggedContent(in); break;
			case 0x0053: multiBar.loadTaggedContent(in); break;
			case 0x0054: offsetPercent.loadTaggedContent(in); break;
			case 0x0055: customBarWidth.loadTaggedContent(in); break;
			case 0x0056: customBarHeight.loadTaggedContent(in); break;
			// isCircled and usePatterns are toggles with default true, like the ones above.
			case 0x0057: isCircled.value = !isCircled.value; break;
			case 0x0058: usePatterns.value = !usePatterns.value; break;
			case 0x0059: customXRadius.loadTaggedContent(in); break;
			case 0x005A: customYRadius.loadTaggedContent(in); break;
			case 0x005B: circleBackColor.loadTaggedContent(in); break;
			case 0x005C: explodeBiggest.loadTaggedContent(in); break;
			case 0x005D: rotationAngle.loadTaggedContent(in); break;
			// A toggle with default true, placed among the value tags.
			case 0x005E: autoRepaint.value = !autoRepaint.value; break;
			case 0x005F: leftMargin.loadTaggedContent(in); break;
			case 0x0060: topMargin.loadTaggedContent(in); break;
			case 0x0061: rightMargin.loadTaggedContent(in); break;
			case 0x0062: bottomMargin.loadTaggedContent(in); break;
			case 0x0063: xFieldId.loadTaggedContent(in); break;
			case 0x0064: yFieldId.loadTaggedContent(in); break;
			case 0x0065: xFieldType.loadTaggedContent(in); break;
			case 0x0066: yFieldType.loadTaggedContent(in); break;
			case 0x0067: lFieldId.loadTaggedContent(in); break;
			case 0x0068: xSortOrder.loadTaggedContent(in); break;
			case 0x0069: xFieldFormat.loadTaggedContent(in); break;
			case 0x006A: yFieldFormat.loadTaggedContent(in); break;
			case 0x006B: lFieldFormat.loadTaggedContent(in); break;
			case 0x006C: lFieldType.loadTaggedContent(in); break;
			case 0x006D: vertChartAxisID.loadTaggedContent(in); break;
			case 0x006E: fNullMethod.loadTaggedContent(in); break;
			case 0x006F: fNullValue.loadTaggedContent(in); break;
			// Series-reference block. A sub-reader bounded by tag 0x0070 yields seriesRefId,
			// calculatedSeriesFunction and calculatedSeriesParam, and any other inner tag is
			// passed over. haveSeries is set before reading, so the block is written back on store
			// even if it held no known tag.
			case 0x0070: {
				haveSeries = true;
				TaggedReader innerReader = in.getStreamReader(0x0070);
				while  (innerReader.next()){
					switch (innerReader.getCurrentTag()) {
						case 0x0071: seriesRefId.loadTaggedContent(innerReader); break;
						case 0x0072: calculatedSeriesFunction.loadTaggedContent(innerReader); break;
						case 0x0075: calculatedSeriesParam.loadTaggedContent(innerReader); break;
					}
				}
			} break;
			case 0x0073: fID.loadTaggedContent(in); break;
			// isVisible defaults to true and store writes this tag only when it is false, so the
			// tag assigns false instead of toggling.
			case 0x0076: isVisible.value = false; break;
			case 0x0077: vertSize.loadTaggedContent(in); break;
			case 0x0078: horizSize.loadTaggedContent(in); break;
			case 0x0079: horizChartAxisID.loadTaggedContent(in); break;
			case 0x007B: onDataChanged.loadTaggedContent(in); break;
			// Default-false flag: a bare tag means true.
			case 0x007C: draged.value = true; break;
			// Format options are read from a sub-reader returned by getStreamReader(); the same
			// applies to 0x007E, 0x007F and 0x0092.
			case 0x007D: lFieldFormatOptions.loadTaggedContent(in.getStreamReader());break; //format options
			case 0x007E: xFieldFormatOptions.loadTaggedContent(in.getStreamReader());break;
			case 0x007F: yFormatOptions.loadTaggedContent(in.getStreamReader()); break;
			case 0x0080: seriesLineHeight.loadTaggedContent(in); break;
			// transparent, clipPoints (0x0088) and fieldWordBreak (0x008D) follow the same
			// bare-tag-means-true rule as draged.
			case 0x0081: transparent.value = true; break;
			case 0x0082: fX2FieldId.loadTaggedContent(in); break;
			case 0x0083: fCFieldId.loadTaggedContent(in); break;
			case 0x0084: fCDataSourceID.loadTaggedContent(in); break;
			case 0x0085: negativeNormalizedColor.loadTaggedContent(in); break;
			case 0x0086: selectedColor.loadTaggedContent(in); break;
			case 0x0087: seriesBorderColor.loadTaggedContent(in); break;
			case 0x0088: clipPoints.value = true; break;
			case 0x0089: onDraw.loadTaggedContent(in); break;
			case 0x008A: onMouseDown.loadTaggedContent(in); break;
			case 0x008B: onMouseUp.loadTaggedContent(in); break;
			case 0x008C: onMouseMove.loadTaggedContent(in); break;
			case 0x008D: fieldWordBreak.value = true; break;
			case 0x008E: onHint.loadTaggedContent(in); break;
			// isDonut defaults to true and is toggled like the flags above.
			case 0x008F: isDonut.value = !isDonut.value; break;
			case 0x0090: crFieldId.loadTaggedContent(in); break;
			case 0x0091: crFieldFormat.loadTaggedContent(in); break;
			case 0x0092: crFieldFormatOptions.loadTaggedContent(in.getStreamReader());break;
			case 0x0093: crFieldType.loadTaggedContent(in); break;
			case 0x0094: crDataSourceID.loadTaggedContent(in); break;
			// Extra block. Store writes it as an empty 0x0095 marker followed by a raw block
			// tagged 0xCA, so skip() finishes the marker before the 0xCA reader is opened. Inner
			// tags restart at 0x0001 and are scoped to this reader: here 0x0001 is
			// extraDatasourceID, not pointType. haveExtra is set even if the block holds no known
			// tag.
			case 0x0095: {
				haveExtra = true;
				in.skip();
				TaggedReader reader = in.getStreamReader(0xCA);
				while  (reader.next()){
					switch (reader.getCurrentTag()) {

						case 0x0001: extraDatasourceID.loadTaggedContent(reader); break;
						case 0x0002: fieldID.loadTaggedContent(reader);break;
						// Bare inner tags set these default-false flags true; shadow, speedometr,
						// hideStroke and setAngleStartTo90 below work the same way.
						case 0x0003: hideValues.value = true; break;
						case 0x0004: isResizeText.value = true; break;
						case 0x0005: isCustomMarksPos.value = true; break;
						case 0x0006: isResizeXTitle.value = true; break;
						case 0x0007: shadow.value = true; break;
						case 0x0008: shadowColor.loadTaggedContent(reader);break;
						case 0x0009: speedometr.value = true; break;
						// Range limits and colours arrive as triples: min, max, colour for the
						// left, middle and right ranges.
						case 0x000A: leftMinValue.loadTaggedContent(reader);break;
						case 0x000B: leftMaxValue.loadTaggedContent(reader); break;
						case 0x000C: leftColor.loadTaggedContent(reader); break;
						case 0x000D: midMinValue.loadTaggedContent(reader); break;
						case 0x000E: midMaxValue.loadTaggedContent(reader); break;
						case 0x000F: middleColor.loadTaggedContent(reader); break;
						case 0x0010: rightMinValue.loadTaggedContent(reader); break;
						case 0x0011: rightMaxValue.loadTaggedContent(reader); break;
						case 0x0012: rightColor.loadTaggedContent(reader); break;
						case 0x0013: sectorIndex.loadTaggedContent(reader); break;
						case 0x0014: lengthPercent.loadTaggedContent(reader); break;
						case 0x0015: percentRadius.loadTaggedContent(reader); break;
						case 0x0016: hoverColor.loadTaggedContent(reader); break;
						case 0x0017: selectedSeriesBorderColor.loadTaggedContent(reader); break;
						case 0x0018: centerText.loadTaggedContent(reader); break;
						case 0x0019: hideStroke.value = true; break;
						case 0x001A: pointColor.loadTaggedContent(reader); break;
						case 0x001B: setAngleStartTo90.value = true; break;
						case 0x001C: distanceBetween.loadTaggedContent(reader); break;
						// Unlike the bare flags above, these booleans read their value through
						// loadTaggedContent.
						case 0x001D: drawTextOnMiddle.loadTaggedContent(reader); break;
						case 0x001E: useChartSerieTitle.loadTaggedContent(reader); break;
						case 0x0022: extraCustomBarHeight.loadTaggedContent(reader); break;
						case 0x0023: useSerieHint.loadTaggedContent(reader); break;
						case 0x0027: serieMouseClick.loadTaggedContent(reader); break;
						case 0x0028: serieMouseDoubleClick.loadTaggedContent(reader); break;
						case 0x0029: serieMouseHover.loadTaggedContent(reader); break;
						case 0x002A: serieTitleMouseClick.loadTaggedContent(reader); break;
						case 0x002B: defaultHint.loadTaggedContent(reader); break;
						case 0x002C: serieTitleMouseDoubleClick.loadTaggedContent(reader); break;
						case 0x002D: pointBorderWidth.loadTaggedContent(reader); break;
						// Same number as seriesBorderColor at top level; the value is read from
						// the extra block's reader, so the two do not mix.
						case 0x0087: extraSeriesBorderColor.loadTaggedContent(reader); break;

					}
				}
			} break;
		}

		}

	}



	/**
	 * Writes nothing when isDefault() finds no storable change. Otherwise it builds the serie's
	 * tags in a memory buffer and appends that buffer to out as an empty marker under the given
	 * tag, followed by a raw 0xCA block.
	 */
	@Override
	public void storeTaggedContentAs(final int tag, final TaggedWriter out) throws IOException{
		// A default serie emits nothing, not even its tag. haveSeries and haveExtra are not
		// properties, so they do not count here: a serie whose properties are all default is
		// dropped even if it was loaded with a 0x0070 block.
		if (isDefault()) return;

		// All tags go into this buffer first, so the whole serie can be handed to out as a single
		// raw block.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter data = new TaggedWriter( baos );

		// Write order differs from tag order. The loader dispatches by tag, so order inside the
		// buffer does not affect reading.
		datasourceID.storeTaggedContentAs(0x0029, data);

		mainDataSourceID.storeTaggedContentAs(0x0030, data);
		xDataSourceID.storeTaggedContentAs(0x0031, data);

		crDataSourceID.storeTaggedContentAs(0x0094, data);

		yDataSourceID.storeTaggedContentAs(0x0032, data);
		lDataSourceID.storeTaggedContentAs(0x0033, data);
		// A non-default extraDatasourceID forces the extra block even when the serie was never
		// loaded with one. Other extra-block properties do not force it: a fresh serie with only
		// shadow set true writes no 0x0095 block.
		if (!extraDatasourceID.isDefault()) haveExtra = true;

		xFieldId.storeTaggedContentAs( 0x0063, data );
		crFieldId.storeTaggedContentAs( 0x0090, data );
		fX2FieldId.storeTaggedContentAs( 0x0082, data );
		fCFieldId.storeTaggedContentAs( 0x0083, data );
		fCDataSourceID.storeTaggedContentAs( 0x0084, data );

		yFieldId.storeTaggedContentAs( 0x0064, data );
		lFieldId.storeTaggedContentAs( 0x0067, data );

		xFieldType.storeTaggedContentAs( 0x0065, data );
		crFieldType.storeTaggedContentAs( 0x0093, data );
		yFieldType.storeTaggedContentAs( 0x0066, data );
		lFieldType.storeTaggedContentAs( 0x006C, data );

		horizAxis.storeTaggedContentAs( 0x003F, data );
		vertAxis.storeTaggedContentAs( 0x0040, data );
		seriesColor.storeTaggedContentAs( 0x0041, data );
		seriesBorderColor.storeTaggedContentAs( 0x0087, data );

		lineBrush.storeTaggedContentAs( 0x0049, data );

        areaBrush.storeTaggedContentAs( 0x004A, data );
        areaColor.storeTaggedContentAs( 0x004B, data );
        multiArea.storeTaggedContentAs( 0x004C, data ); // 76

        barStyle.storeTaggedContentAs( 0x0051, data );
        barWidthPercent.storeTaggedContentAs( 0x0052, data );
        multiBar.storeTaggedContentAs( 0x0053, data );
        offsetPercent.storeTaggedContentAs( 0x0054, data );
        customBarWidth.storeTaggedContentAs( 0x0055, data );
        customBarHeight.storeTaggedContentAs( 0x0056, data );
        customXRadius.storeTaggedContentAs( 0x0059, data );
        customYRadius.storeTaggedContentAs( 0x005A, data );
        circleBackColor.storeTaggedContentAs( 0x005B, data );
        explodeBiggest.storeTaggedContentAs( 0x005C, data );
        rotationAngle.storeTaggedContentAs( 0x005D, data );
        leftMargin.storeTaggedContentAs( 0x005F, data );
        rightMargin.storeTaggedContentAs( 0x0061, data );
        topMargin.storeTaggedContentAs( 0x0060, data ); // 96
        bottomMargin.storeTaggedContentAs( 0x0062, data );
        xSortOrder.storeTaggedContentAs( 0x0068, data );
        // pointType's tag 0x0001 is only unique within the top level; the extra block reuses that
        // number.
        pointType.storeTaggedContentAs( 0x0001, data );
        vertChartAxisID.storeTaggedContentAs( 0x006D, data );
        horizChartAxisID.storeTaggedContentAs( 0x0079, data );
        fID.storeTaggedContentAs( 0x0073, data ); // 115
        fNullMethod.storeTaggedContentAs( 0x006E, data );
        vertSize.storeTaggedContentAs( 0x0077, data );
        horizSize.storeTaggedContentAs( 0x0078, data );

        selectedColor.storeTaggedContentAs( 0x0086, data );
        negativeNormalizedColor.storeTaggedContentAs( 0x0085, data );

        xFieldFormat.storeTaggedContentAs( 0x0069, data );
        crFieldFormat.storeTaggedContentAs( 0x0091, data );
        yFieldFormat.storeTaggedContentAs( 0x006A, data );
        lFieldFormat.storeTaggedContentAs( 0x006B, data );

        // Doubles and the integer lineHeight are written next to each other, but each keeps its
        // own tag (0x0042, 0x006F, 0x0048, 0x0080).
        yOrigin.storeTaggedContentAs( 0x0042, data );
        fNullValue.storeTaggedContentAs( 0x006F, data );
        lineHeight.storeTaggedContentAs( 0x0048, data );
        seriesLineHeight.storeTaggedContentAs( 0x0080, data );
        onDataChanged.storeTaggedContentAs( 0x007B, data );
		onDraw.storeTaggedContentAs( 0x0089, data ); //137
		onMouseDown.storeTaggedContentAs( 0x008A, data );
		onMouseUp.storeTaggedContentAs( 0x008B, data );
		onMouseMove.storeTaggedContentAs( 0x008C, data );
		onHint.storeTaggedContentAs( 0x008E, data ); //142
        seriesName.storeTaggedContentAs( 0x0043, data );
        seriesTitle.storeTaggedContentAs( 0x0044, data );
		// The composite children write themselves under their tags; on load, phxMarks reads from a
		// fresh reader over the same stream.
		phxLinePen.storeTaggedContentAs( 0x0034, data );
		phxMarks.storeTaggedContentAs( 0x002F, data ); //47
		seriesType.storeTaggedContentAs( 0x003C, data ); //60

		// The four format-options objects are written in y, x, cr, l order. Their tags are 0x007F,
		// 0x007E, 0x0092 and 0x007D, so order again does not matter to the loader.
		yFormatOptions.storeTaggedContentAs( 0x007F, data ); // 127
		xFieldFormatOptions.storeTaggedContentAs( 0x007E, data ); // 126
		crFieldFormatOptions.storeTaggedContentAs( 0x0092, data ); // 146
		lFieldFormatOptions.storeTaggedContentAs( 0x007D, data ); // 125

        // Default-false flags become bare tags only when true, and the loader sets them back to
        // true.
        if ( draged.value )
    	data.putEmpty( 0x007C );

		if ( transparent.value )
		data.putEmpty( 0x0081 );

        if ( clipPoints.value )
		data.putEmpty( 0x0088 );

		if ( fieldWordBreak.value )
			data.putEmpty( 0x008D ); // 141

        // Default-true flags become bare tags only when false. Because the loader toggles from
        // true, each of these tags must appear at most once per serie, which this single pass
        // ensures.
        if ( ! dark3D.value )
    	data.putEmpty( 0x0045 );

        if ( ! invertedStairs.value )
    	data.putEmpty( 0x0046 );

        if ( ! isStairs.value )
    	data.putEmpty( 0x0047 );

        if ( ! showInLegend.value )
    	data.putEmpty( 0x003E );

        if ( ! autoBarSize.value )
    	data.putEmpty( 0x004D );

        if ( ! autoMarkPosition.value )
    	data.putEmpty( 0x004E );

        if ( ! sideMargins.value )
    	data.putEmpty( 0x004F );

        if ( ! useYOrigin.value )
    	data.putEmpty( 0x0050 );

        if ( ! isCircled.value )
    	data.putEmpty( 0x0057 );

        // isDonut follows the same rule, and its loader case toggles it as well.
        if ( ! isDonut.value )
        data.putEmpty( 0x008F );

        if ( ! isActive.value )
		data.putEmpty( 0x003D );

		if (! usePatterns.value)
		data.putEmpty(0x0058);

        if ( ! autoRepaint.value )
        data.putEmpty( 0x005E );

        // isVisible follows the same write rule, though the loader assigns false instead of
        // toggling.
        if ( ! isVisible.value )
    	data.putEmpty( 0x0076 );

        // The series-reference block is built in its own buffer and written as an empty 0x0070
        // marker followed by a raw block under 0x70. The loader opens it with
        // getStreamReader(0x0070).
        if (haveSeries){//SERIES REFERENCE
			ByteArrayOutputStream baosSeries = new ByteArrayOutputStream();
			TaggedWriter dataSeries = new TaggedWriter( baosSeries );

			seriesRefId.storeTaggedContentAs( 0x0071, dataSeries );
			calculatedSeriesFunction.storeTaggedContentAs( 0x0072, dataSeries );
			calculatedSeriesParam.storeTaggedContentAs( 0x0075, dataSeries );
			// Flushes the inner writer so that everything written to it is in baosSeries before
			// the buffer is handed to putRaw.
			dataSeries.flush();
			data.putEmpty( 0x0070 );
			data.putRaw( 0x70, baosSeries );
		}

		// The extra block is built in its own buffer, as the series-reference block is.
		if (haveExtra){ //EXTRA PART
			ByteArrayOutputStream baosExtra = new ByteArrayOutputStream();
			TaggedWriter dataExtra = new TaggedWriter( baosExtra );

			// Inner tags start again at 0x0001 and only need to be unique within this block.
			extraDatasourceID.storeTaggedContentAs( 0x0001, dataExtra );

			fieldID.storeTaggedContentAs( 0x0002, dataExtra );
			// These booleans go through storeTaggedContentAs. On load, tags 0x0003 to 0x0007,
			// 0x0009, 0x0019 and 0x001B are treated as bare flags that set true.
			hideValues.storeTaggedContentAs( 0x0003, dataExtra );
			isResizeText.storeTaggedContentAs( 0x0004, dataExtra );
			isCustomMarksPos.storeTaggedContentAs( 0x0005, dataExtra );
			isResizeXTitle.storeTaggedContentAs( 0x0006, dataExtra );
			shadow.storeTaggedContentAs( 0x0007, dataExtra );
			shadowColor.storeTaggedContentAs( 0x0008, dataExtra );
			speedometr.storeTaggedContentAs( 0x0009, dataExtra );
			leftMinValue.storeTaggedContentAs( 0x000A, dataExtra );
			leftMaxValue.storeTaggedContentAs( 0x000B, dataExtra );
			leftColor.storeTaggedContentAs( 0x000C, dataExtra );
			midMinValue.storeTaggedContentAs( 0x000D, dataExtra );
			midMaxValue.storeTaggedContentAs( 0x000E, dataExtra );
			middleColor.storeTaggedContentAs( 0x000F, dataExtra );
			rightMinValue.storeTaggedContentAs( 0x0010, dataExtra );
			rightMaxValue.storeTaggedContentAs( 0x0011, dataExtra );
			rightColor.storeTaggedContentAs( 0x0012, dataExtra );
			sectorIndex.storeTaggedContentAs( 0x0013, dataExtra );
			lengthPercent.storeTaggedContentAs( 0x0014, dataExtra );
			percentRadius.storeTaggedContentAs( 0x0015, dataExtra );
			hoverColor.storeTaggedContentAs( 0x0016, dataExtra );
			selectedSeriesBorderColor.storeTaggedContentAs( 0x0017, dataExtra );
			centerText.storeTaggedContentAs( 0x0018, dataExtra );
			hideStroke.storeTaggedContentAs( 0x0019, dataExtra );
			pointColor.storeTaggedContentAs( 0x001A, dataExtra );
			setAngleStartTo90.storeTaggedContentAs( 0x001B, dataExtra );
			distanceBetween.storeTaggedContentAs( 0x001C, dataExtra );
			drawTextOnMiddle.storeTaggedContentAs( 0x001D, dataExtra );
			useChartSerieTitle.storeTaggedContentAs( 0x001E, dataExtra );
			extraCustomBarHeight.storeTaggedContentAs( 0x0022, dataExtra );
			useSerieHint.storeTaggedContentAs( 0x0023, dataExtra );
			serieMouseClick.storeTaggedContentAs( 0x0027, dataExtra );
			serieMouseDoubleClick.storeTaggedContentAs( 0x0028, dataExtra );
			serieMouseHover.storeTaggedContentAs( 0x0029, dataExtra );
			serieTitleMouseClick.storeTaggedContentAs( 0x002A, dataExtra );
			defaultHint.storeTaggedContentAs( 0x002B, dataExtra );
			serieTitleMouseDoubleClick.storeTaggedContentAs( 0x002C, dataExtra );
			pointBorderWidth.storeTaggedContentAs( 0x002D, dataExtra );

			// Uses inner tag 0x0087, which matches the loader's extra-block case for
			// extraSeriesBorderColor.
			extraSeriesBorderColor.storeTaggedContentAs( 0x0087, dataExtra );

			// Flushes the inner writer before its buffer is copied into data.
			dataExtra.flush();
			// A 0x0095 marker followed by a raw 0xCA block matches the loader's skip() then
			// getStreamReader(0xCA) sequence.
			data.putEmpty( 0x0095 );
			data.putRaw( 0xCA, baosExtra );
		}

        // Flushes so that every buffered tag, including both nested blocks, is in baos before it
        // is handed to out.
        data.flush();
		// The caller picks the marker tag, and the payload always goes under 0xCA.
		out.putEmpty( tag );
		out.putRaw( 0xCA, baos );

	}

	/**
	 * Returns false at the first property in the inherited collection that is both non-default and
	 * storable, and true otherwise, including when the collection is empty.
	 */
	@Override
	public boolean isDefault() {
		for (final DProperty p : properties) {
			// A non-storable property never makes the serie non-default, so changing only such
			// properties leaves store writing nothing.
			if (!p.isDefault() && p.isStorable())
				return false;
		}
		return true;
	}

}
