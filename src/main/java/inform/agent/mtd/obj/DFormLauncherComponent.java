/*
 * Describes a non-visual component that opens a form. It holds which form to open and how to show
 * it (window, frame, docking), plus launch parameters, an action, overridden show and hide
 * settings and event handler strings. loadTaggedContent walks the reader with next() and gives
 * each current tag to loadTag. Subclasses can add tags by overriding loadTag and falling back to
 * it. storeTaggedContent writes the header, then the properties. customAction and overridedProps
 * are serialized into their own in-memory tagged streams and written as raw blocks under tag 202.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormLauncherComponent extends NonVisualComponent
{
	private final String[] viewTypes = {"window", "frame", "docable"};
	
	/**
	 * form (tag 49) and formObsolate (tag 40) are separate properties, each loaded and stored on
	 * its own tag.
	 */
	protected final DPropertyNodeRef form = new DPropertyNodeRef(this, "formID", 2);	
	protected final DPropertyNodeRef formObsolate = new DPropertyNodeRef(this, "formObsolateID", 2);
	protected final DPropertyBool newWindow = new DPropertyBool(this, "newWindow", 2);
	protected final DPropertyBool createNewForm = new DPropertyBool(this, "createNewForm", 2);
	protected final DPropertyBool standalone = new DPropertyBool(this, "standalone", 2);	
	protected final DPropertyInt source = new DPropertyInt(this, "sourceID", 32770);
	protected final DPropertyInt destination = new DPropertyInt(this, "destinationID", 32770);
	protected final DPropertyInt action = new DPropertyInt(this, "action", 32770);
	protected final DFieldAction customAction = new DFieldAction(this, "customAction");
	protected final DOverrideFormProps overridedProps = new DOverrideFormProps(this, "overridedProps"); 
	protected final DPropertyBool isolatedDatamodel = new DPropertyBool(this, "isolatedDatamodel", 2);	
	protected final DPropertyBool storeParams = new DPropertyBool(this, "storeParams", 8194, true);
	protected final DPropertyInt frame = new DPropertyInt(this, "frameID", 32770);
	protected final DPropertyBool similarWindow = new DPropertyBool(this, "similarWindow", 2);
	protected final DPropertyEnum viewType = new DPropertyEnum(this, "viewType", 32770, viewTypes);
	protected final DPropertyInt formDocking = new DPropertyInt(this, "formDocking", 32770);		
	protected final DPropertyInt dockPosition = new DPropertyInt(this, "dockPosition", 32770);
	
	protected final DPropertyBool askParams = new DPropertyBool(this, "askParams", 8194, true);
	
	protected final DPropertyString onShow = new DPropertyString(this, "onShow", 2097154);
	protected final DPropertyString onHide = new DPropertyString(this, "onHide", 2097154);
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
	protected final DPropertyString onBeforeExecute = new DPropertyString(this, "onBeforeExecute", 2097154);
	protected final DPropertyString onAfterExecute = new DPropertyString(this, "onAfterExecute", 2097154);

	protected final DPropertyBool separatedConfig = new DPropertyBool(this, "separatedConfig", 2);
	protected final DPropertyString onInitialize = new DPropertyString(this, "onInitialize", 2097154);
	
	/**
	 * Parameters travel as a nested stream. On store, tag 47 is written only if that stream is
	 * non-empty; on load, tag 47 is read through a sub-stream reader.
	 */
	protected final DLaunchBindings parameters = new DLaunchBindings(this, "parameters");
	
	/**
	 * The public constructor fixes the first superclass argument at 1. The protected one lets
	 * subclasses pass their own value.
	 */
	public DFormLauncherComponent(int id, int options)
	{
		super(1, id, options);
	}	
	
	protected DFormLauncherComponent(int type, int id, int options)
	{
		super(type, id, options);
	}
	
    /**
     * Only the iteration lives here. Per-tag handling sits in loadTag so that subclasses can
     * extend it.
     */
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
    	while (in.next())
    	{
			loadTag(in);
    	}
    }
    
    protected void loadTag(TaggedReader in) throws IOException
    {
    	switch (in.getCurrentTag())
		{
            case 42:
            	standalone.loadTaggedContent(in);
            	break;
            case 43:
            	source.loadTaggedContent(in);
            	break;
            case 44:
            	destination.loadTaggedContent(in);
            	break;
            case 45:
            	// Tag 45 loads two things: the action value, then customAction from a sub-stream
            	// reader opened at once, matching the store side that writes the block straight
            	// after tag 45.
            	action.loadTaggedContent(in);
            	customAction.loadTaggedContent(in.getSubStreamReader());
            	break;	
            case 46:
            	newWindow.loadTaggedContent(in);
            	break;
            case 47:
            	parameters.loadTaggedContent(in.getSubStreamReader());
            	break;
            case 48:
            	createNewForm.loadTaggedContent(in);
            	break;            	
            case 49:
            	form.loadTaggedContent(in);
            	break;
            case 72:
                onBeforeExecute.loadTaggedContent(in);
                break;
            case 73:
                onAfterExecute.loadTaggedContent(in);
                break;	
            case 74:
            	separatedConfig.loadTaggedContent(in);
            	break;
            case 75:
            	onInitialize.loadTaggedContent(in);
            	break;
            case 71:
            	caption.loadTaggedContent(in);
            	break;
            case 40:
            	formObsolate.loadTaggedContent(in);
            	break;
            case 67:
            	askParams.loadTaggedContent(in);
            	break;	
            case 57: 
				isolatedDatamodel.loadTaggedContent(in);
				break;
			case 58: 
				storeParams.loadTaggedContent(in);
				break;
			case 59:
				frame.loadTaggedContent(in);
				break;
			case 61:
				similarWindow.loadTaggedContent(in);
				break;            	
			case 63: 
				viewType.loadTaggedContent(in);
				break;		
			case 64:
				formDocking.loadTaggedContent(in);
				break;
			case 65: 
				dockPosition.loadTaggedContent(in);
				break;
			case 66:
				// The overridden properties come from a sub-stream reader, matching the empty tag
				// 66 plus raw block written in storeTaggedContent.
				overridedProps.loadTaggedContent(in.getSubStreamReader());
				break;
			case 68:
				onShow.loadTaggedContent(in);
				break;
			case 69:
				onHide.loadTaggedContent(in);
				break;                	
            // Unknown tags go to the superclass, which also covers tag 22 written for description.
            default: 
            	super.loadTag(in); 	
		}  
    }

	/**
	 * getHeader fills the caller's header first. Tags are then written in this method's own order,
	 * and loadTag accepts them in any order.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{ 
	    getHeader(header);

        form.storeTaggedContentAs(49, out);
        newWindow.storeTaggedContentAs(46, out);
        createNewForm.storeTaggedContentAs(48, out);
        description.storeTaggedContentAs(22, out);
    	isolatedDatamodel.storeTaggedContentAs(57, out);
		storeParams.storeTaggedContentAs(58, out);
		frame.storeTaggedContentAs(59, out);
		viewType.storeTaggedContentAs(63, out);
		formDocking.storeTaggedContentAs(64, out);
		dockPosition.storeTaggedContentAs(65, out);   			
        action.storeTaggedContentAs(45, out);
        // The custom action payload follows tag 45 under raw tag 202 only when action is nonzero;
        // on load it is read right after tag 45.
        if (action.value != 0)
    	{
	        // customAction is serialized into a separate buffer through its own TaggedWriter, and
	        // the whole buffer is then written as one raw block.
	        ByteArrayOutputStream data = new ByteArrayOutputStream();
	        TaggedWriter subOut = new TaggedWriter(data);
	        customAction.storeTaggedContent(subOut);
	        // The flush makes sure everything written through subOut has reached data before
	        // putRaw copies it out.
	        subOut.flush();
	        out.putRaw(202, data);
    	}  
    	// With no parameters, tag 47 is left out and a later load leaves parameters as
    	// constructed.
    	parameters.storeTaggedContentAsNonEmptyStream(47, out);
        
    	// When explicitShow and explicitHide are both zero, neither tag 66 nor its block is
    	// written, so loading such a record does not touch overridedProps.
    	if ((overridedProps.explicitShow.value != 0) || (overridedProps.explicitHide.value != 0))
    	{
    		// Unlike tag 45, tag 66 carries no value of its own. It only marks that the raw 202
    		// block after it belongs to overridedProps.
    		out.putEmpty(66);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(data);
            overridedProps.storeTaggedContent(subOut);
            subOut.flush();
            out.putRaw(202, data);
    	}
    	
    	askParams.storeTaggedContentAs(67, out);
        
        similarWindow.storeTaggedContentAs(61,out);
        onShow.storeTaggedContentAs(68,out);
        onHide.storeTaggedContentAs(69,out);

        onBeforeExecute.storeTaggedContentAs(72, out);
        onAfterExecute.storeTaggedContentAs(73, out);
        onInitialize.storeTaggedContentAs(75, out);

        caption.storeTaggedContentAs(71, out);
        separatedConfig.storeTaggedContentAs(74, out);
        formObsolate.storeTaggedContentAs(40, out);        
                
        // standalone, source and destination come last in the stream, but loadTag reads them
        // wherever they appear.
        standalone.storeTaggedContentAs(42, out);
        source.storeTaggedContentAs(43, out);
        destination.storeTaggedContentAs(44, out);
	}
}
