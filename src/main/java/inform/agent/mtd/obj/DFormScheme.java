/*
 * Holds the settings of a scheme form control: node, datasource and template ids, display flags,
 * many event-script strings, print settings, a library selection and four parameter collections.
 * Loading pulls tags until the reader returns 0. Each known number goes to its field, and every
 * other tag goes to the inherited loadTag. Storing fills the header, writes the scalar properties
 * by explicit tag number, then writes the library selection, then writes each parameter collection
 * only if it has entries. The tag numbers in the load switch and in the store calls must agree for
 * a field to round-trip.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormScheme extends DFormControl
{
	public DFormScheme(int id, int left, int top, int right, int bottom, int options)
	{
		// Passes 21 as the first superclass argument, ahead of the id, the four bounds and the
		// options.
		super(21, id, left, top, right, bottom, options);
	}

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
    	// A tag of 0 ends the loop. Because each case dispatches on the tag value, tags can arrive
    	// in any order.
    	for(int tag; (tag = in.getNextTag()) != 0;)
        {
            switch(tag)
            {
            case 41: schemeNodeID.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 44: cacheLength.loadTaggedContent(in); break;
            // Print settings are read through a sub-stream reader, which pairs with the
            // non-empty-stream store under tag 47.
            case 47: printSettings.loadTaggedContent(in.getSubStreamReader()); break;

            case 94: extFiles.loadTaggedContent(in); break;
            case 93: bindingMode.loadTaggedContent(in); break;
            case 92: template.loadTaggedContent(in); break;

            case 86: activeBindingIndex.loadTaggedContent(in); break;
            case 88: showNavigator.loadTaggedContent(in); break;
            case 89: onSelected.loadTaggedContent(in); break;
            case 90: onShow.loadTaggedContent(in); break;
            case 91: onLoaded.loadTaggedContent(in); break;
            case 104: bindColor.loadTaggedContent(in); break;

            // The four parameter collections and libSelection (tag 124) are read through
            // getStreamReader rather than getSubStreamReader. On store, each of them is written
            // with no tag argument.
            case 121: pluginParameters.loadTaggedContent(in.getStreamReader()); break;
            case 60: schemeActionParameters.loadTaggedContent(in.getStreamReader()); break;
            case 69: bindingsDsParameters.loadTaggedContent(in.getStreamReader()); break;
            case 79: fcBindingsParameters.loadTaggedContent(in.getStreamReader()); break;

            case 114: onClicked.loadTaggedContent(in); break;
            case 110: onShapeImport.loadTaggedContent(in); break;
            case 111: onShapeExport.loadTaggedContent(in); break;
            case 112: onSchemeImport.loadTaggedContent(in); break;
            case 113: onSchemeExport.loadTaggedContent(in); break;
            // Tag 113 is loaded into onSchemeExport, and the store method writes it back under the
            // same tag.
            case 115: onRefresh.loadTaggedContent(in); break;

            case 116: onAddSchemeLayer.loadTaggedContent(in); break;
            case 117: onAfterSchemeSave.loadTaggedContent(in); break;
            case 118: onTopologyNeedCheck.loadTaggedContent(in); break;
            case 119: keepSettingsID.loadTaggedContent(in); break;
            case 120: onBeforePrimInsert.loadTaggedContent(in); break;
            case 124: libSelection.loadTaggedContent(in.getStreamReader()); break;
            case 122: onObjGetInfo.loadTaggedContent(in); break;
            case 123: onMouseDrag.loadTaggedContent(in); break;
            case 125: onViewChanged.loadTaggedContent(in); break;
            case 126: allowShapeClickAction.loadTaggedContent(in); break;
            case 127: onBeforeLoadBindings.loadTaggedContent(in); break;
            case 128: onMouseMove.loadTaggedContent(in); break;
            case 129: onSchemeClose.loadTaggedContent(in); break;

            // Numbers not handled here, including those of inherited properties, go to the
            // superclass's loadTag.
            default: super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // getHeader receives only the header array and not out. This method writes no inherited
        // properties to the stream, unlike DFormRowSelectorComponent, which calls
        // super.storeTaggedContent.
        getHeader(header);
        // The tags are written mostly in ascending order. The order does not affect loading, which
        // dispatches each tag by its value.
        schemeNodeID.storeTaggedContentAs(41, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        cacheLength.storeTaggedContentAs(44, out);
        printSettings.storeTaggedContentAsNonEmptyStream(47, out);
        activeBindingIndex.storeTaggedContentAs(86, out);
        showNavigator.storeTaggedContentAs(88, out);
        onSelected.storeTaggedContentAs(89, out);
        onShow.storeTaggedContentAs(90, out);
        onLoaded.storeTaggedContentAs(91, out);
        template.storeTaggedContentAs(92, out);
        bindingMode.storeTaggedContentAs(93, out);
        extFiles.storeTaggedContentAs(94, out);
        bindColor.storeTaggedContentAs(104, out);
        onShapeImport.storeTaggedContentAs(110, out);
        onShapeExport.storeTaggedContentAs(111, out);
        onSchemeImport.storeTaggedContentAs(112, out);
        onSchemeExport.storeTaggedContentAs(113, out);
        onClicked.storeTaggedContentAs(114, out);
        onRefresh.storeTaggedContentAs(115, out);
        onAddSchemeLayer.storeTaggedContentAs(116, out);
        onAfterSchemeSave.storeTaggedContentAs(117, out);
        onTopologyNeedCheck.storeTaggedContentAs(118, out);
        keepSettingsID.storeTaggedContentAs(119, out);
        onBeforePrimInsert.storeTaggedContentAs(120, out);
        onObjGetInfo.storeTaggedContentAs(122, out);
        onMouseDrag.storeTaggedContentAs(123, out);
        onViewChanged.storeTaggedContentAs(125, out);
        allowShapeClickAction.storeTaggedContentAs(126, out);
        onBeforeLoadBindings.storeTaggedContentAs(127, out);
        onMouseMove.storeTaggedContentAs(128, out);
        onSchemeClose.storeTaggedContentAs(129, out);

        // libSelection is stored unconditionally and with no tag argument, while loadTaggedContent
        // expects it under tag 124.
        libSelection.storeTaggedContent(out);

		// An empty collection writes nothing, so on the next load it gets no tag and keeps its
		// freshly constructed state.
		if(!pluginParameters.isEmpty())
		{
			pluginParameters.storeTaggedContent(out);
		}
		if(!schemeActionParameters.isEmpty())
		{
			schemeActionParameters.storeTaggedContent(out);
		}
		if(!bindingsDsParameters.isEmpty())
		{
			bindingsDsParameters.storeTaggedContent(out);
		}
		if(!fcBindingsParameters.isEmpty())
		{
			fcBindingsParameters.storeTaggedContent(out);
		}
    }

    /**
     * Three ids here (schemeNodeID, templateID and extFilesID) are held as doubles, while
     * datasourceID, datafieldID and cacheLength are ints.
     */
    protected final DPropertyDouble schemeNodeID = new DPropertyDouble(this, "schemeNodeID", 2);
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyInt cacheLength = new DPropertyInt(this, "cacheLength", 32770);
    protected final DPropertyBool showNavigator = new DPropertyBool(this, "showNavigator", 32770);
    protected final DPropertyString onSelected = new DPropertyString(this, "onSelected", 2097154);
    protected final DPropertyString onShow = new DPropertyString(this, "onShow", 2097154);
    protected final DPropertyString onLoaded = new DPropertyString(this, "onLoaded", 2097154);
    /**
     * The name string is templateID, not the field name template. The same pattern holds for
     * extFiles, whose name string is extFilesID.
     */
    protected final DPropertyDouble template = new DPropertyDouble(this, "templateID", 2);
    protected final DPropertyBool bindingMode = new DPropertyBool(this, "bindingMode", 32770);
    protected final DPropertyDouble extFiles = new DPropertyDouble(this, "extFilesID", 2);
    protected final DPropertyInt activeBindingIndex = new DPropertyInt(this, "activeBindingIndex", 32770);

    /**
     * The parameter collections are built with only the owner and no name string, unlike the other
     * fields here.
     */
    protected final DParametersPlugin pluginParameters = new DParametersPlugin(this);
    protected final DParametersFcBinding fcBindingsParameters = new DParametersFcBinding(this);
    protected final DParametersBindingDs bindingsDsParameters = new DParametersBindingDs(this);
    protected final DParametersSchemeAction schemeActionParameters = new DParametersSchemeAction(this);
    
    protected final DFieldPrintSettings printSettings = new DFieldPrintSettings(this, "printSettings");
    /**
     * bindColor is created with the flag value 49152, the same one the keystroke property in
     * DFormShortcut uses.
     */
    protected final DPropertyInt bindColor = new DPropertyInt(this, "bindColor", 49152);

    protected final DPropertyString onShapeImport = new DPropertyString(this, "onShapeImport", 2097154);
    protected final DPropertyString onShapeExport = new DPropertyString(this, "onShapeExport", 2097154);
    protected final DPropertyString onSchemeImport = new DPropertyString(this, "onSchemeImport", 2097154);
    protected final DPropertyString onSchemeExport = new DPropertyString(this, "onSchemeExport", 2097154);
    protected final DPropertyString onSchemeClose = new DPropertyString(this, "onSchemeClose", 2097154);
    protected final DPropertyString onClicked = new DPropertyString(this, "onClicked", 2097154);
    protected final DPropertyString onRefresh = new DPropertyString(this, "onRefresh",  2097154);
    protected final DPropertyString onAddSchemeLayer = new DPropertyString(this, "onAddSchemeLayer",  2097154);
    protected final DPropertyString onAfterSchemeSave = new DPropertyString(this, "onAfterSchemeSave",  2097154);
    /**
     * This is the only event string in the class created with 524290 instead of 2097154.
     */
    protected final DPropertyString onTopologyNeedCheck = new DPropertyString(this, "onTopologyNeedCheck",  524290);
    protected final DPropertyDouble keepSettingsID = new DPropertyDouble(this, "keepSettingsID", 2);
    protected final DPropertyString onBeforePrimInsert = new DPropertyString(this, "onBeforePrimInsert", 2097154);
    protected final DPropertyString onObjGetInfo = new DPropertyString(this, "onObjGetInfo", 2097154);
    protected final DPropertyString onMouseDrag = new DPropertyString(this, "onMouseDrag", 2097154);

    /**
     * Declared among the properties but stored separately, after all the tagged scalars.
     */
    protected final DFieldLibSelection libSelection = new DFieldLibSelection(this, "libSelection");

    protected final DPropertyString onViewChanged = new DPropertyString(this, "onViewChanged", 2097154);
    protected final DPropertyBool allowShapeClickAction = new DPropertyBool(this, "allowShapeClickAction", 32770);
    protected final DPropertyString onBeforeLoadBindings = new DPropertyString(this, "onBeforeLoadBindings", 2097154);

    protected final DPropertyString onMouseMove = new DPropertyString(this, "onMouseMove", 2097154);
}
