/*
 * Defines a tree form control. Its settings are property objects read from and written to tagged
 * records, and some of them use special encodings. useSmartTree is not written as a tag: it lives
 * in the MO_SMART_TREE bit of options, which loading reads before the tags and storing sets or
 * clears before getHeader. autoSize, tabStop and allowLaunchNodes are written only as empty marker
 * tags. nodeTypes is written as one tag 55 per element, and the context-menu and drag-drop value
 * lists go through loadValues and storeValues as nested streams of tag 1 integers.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

public class DFormMetaTree extends DFormControl
{
	/**
	 * Bit in the inherited options field that records useSmartTree.
	 */
	protected static final int MO_SMART_TREE = 0x0001;
	
    protected final DPropertyDouble rootNodeId = new DPropertyDouble(this, "rootNodeId", 2);
    /**
     * These three flags have no value tags. Tag 41 means autoSize is true, 44 means tabStop is
     * false, and 53 means allowLaunchNodes is false; a missing marker leaves the field as it was.
     */
    protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098, false);
    protected final DPropertyBool allowLaunchNodes = new DPropertyBool(this, "allowLaunchNodes", 4098, true);
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, true);
    protected final DPropertyBool useSmartTree = new DPropertyBool(this, "useSmartTree", 4098, false);

    protected final DPropertyInt borderWidth = new DPropertyInt(this, "borderWidth", 32770);
    protected final DPropertyInt bevelWidth = new DPropertyInt(this, "bevelWidth", 32770);
    protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770);    
    protected final DPropertyInt popupMenuLayout = new DPropertyInt(this, "popupMenuLayout", 32770);    
    protected final DPropertyInt popupMenuItems = new DPropertyInt(this, "popupMenuItems", 32770);    
    protected final DPropertyInt bevelInner = new DPropertyInt(this, "bevelInner", 131074);    
    protected final DPropertyInt bevelOuter = new DPropertyInt(this, "bevelOuter", 131074);    
    protected final DPropertyInt bevelKind = new DPropertyInt(this, "bevelKind", 131074);    
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
    
    protected final DPropertyString onSelectNode = new DPropertyString(this, "onSelectNode", 2097154);
    protected final DPropertyString onDoubleClick = new DPropertyString(this, "onDoubleClick", 2097154);
    
    protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");
    
    /**
     * dataType must be declared before the three DPropertyValues below, which receive it in their
     * initializers.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues allowContextMenuValues = new DPropertyValues(this, "allowContextMenuValues", dataType);
    protected final DPropertyValues allowDragDropValues = new DPropertyValues(this, "allowDragDropValues", dataType);
    protected final DPropertyValues nodeTypes = new DPropertyValues(this, "nodeTypes", dataType);
    
	public DFormMetaTree(int id, int left, int top, int right, int bottom, int options)
	{
		// Passes 17 as the first DFormControl argument, where DFormLabel passes 1.
		super(17, id, left, top, right, bottom, options);
	}
	
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
    	int tag;
    	
    	// This can only turn useSmartTree on. If the bit is clear, the field keeps its current
    	// value.
    	if ((options & MO_SMART_TREE) != 0)
    	{
    		useSmartTree.setValue(true);
    	}
    	
    	// The loop ends when getNextTag returns 0, and unknown tags fall through to the
    	// superclass.
    	while ((tag = in.getNextTag()) != 0)
		{
			switch (tag)
			{
				case 42:
					borderWidth.loadTaggedContent(in);
					break;
				case 48:
					bevelWidth.loadTaggedContent(in);
					break;
				case 49:
					bevelKind.loadTaggedContent(in);
					break;
				case 46:
					bevelInner.loadTaggedContent(in);
					break;			
				case 47:
					bevelOuter.loadTaggedContent(in);
					break;
	            case 51:
	                rootNodeId.loadTaggedContent(in);
	                break;
	            case 54:
	            	modalResult.loadTaggedContent(in);
	            	break;	
	            case 60:
	            	popupMenuLayout.loadTaggedContent(in);
	            	break;	
	            case 61:
	            	popupMenuItems.loadTaggedContent(in);
	            	break;	  
	            case 45:
	            	tabOrder.loadTaggedContent(in);
	            	break;
	            case 56:
	            	onSelectNode.loadTaggedContent(in);
	            	break;
	            case 57:
	            	onDoubleClick.loadTaggedContent(in);
	            	break;
	            case 52:
	            	datasourceSyncList.loadTaggedContent(in.getSubStreamReader());
	            	break;
	            case 58:
	            	// loadValues appends and never clears, so a repeated tag 58 or 59, or a second
	            	// load, adds to the existing list.
	            	loadValues(in.getSubStreamReader(), allowContextMenuValues.value);
	            	break;
	            case 59:
	            	loadValues(in.getSubStreamReader(), allowDragDropValues.value);
	            	break;	            		                	
	            case 55:
	            	// Each tag 55 adds one int, so tags 55=3 then 55=7 give nodeTypes [3, 7], in
	            	// stream order.
	            	nodeTypes.value.add(in.getInt());
	            	break;
	            case 41:
	            	// The tag carries no payload: its presence alone sets the flag.
	            	autoSize.value = true;
	            	break;
	            case 44:
	            	tabStop.value = false;
	            	break;
	            case 53:
	            	allowLaunchNodes.value = false;
	            	break;
	            default:
	            	super.loadTag(in);
			} 
		} 
    }

	/**
	 * The options bit is set before getHeader so the header includes it. The bit is set or cleared
	 * here to match smart tree, so unticking smart tree after a load removes it.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{ 
		if (useSmartTree.getValue())
		{
			options |= MO_SMART_TREE;
		}
		else
		{
			options &= ~MO_SMART_TREE;
		}
		
	    // The header is taken only after options is updated, so it includes the current smart-tree
	    // bit.
	    getHeader(header);

	    borderWidth.storeTaggedContentAs(42, out);
	    bevelWidth.storeTaggedContentAs(48, out);
	    bevelInner.storeTaggedContentAs(46, out);
	    bevelOuter.storeTaggedContentAs(47, out);
	    bevelKind.storeTaggedContentAs(49, out);	    
    	rootNodeId.storeTaggedContentAs(51, out);
    	modalResult.storeTaggedContentAs(54, out);	
    	
    	// Each element becomes its own tag 55 after ValueCaster.toInt. This mirrors the
    	// one-tag-per-element load and keeps the list order.
    	for (Object nodeType : nodeTypes.value)
        {
        	out.putInt32(55, ValueCaster.toInt(nodeType));
        }
    	
    	popupMenuLayout.storeTaggedContentAs(60, out);	    	
    	popupMenuItems.storeTaggedContentAs(61, out);
    	tabOrder.storeTaggedContentAs(45, out); 
    	onSelectNode.storeTaggedContentAs(56, out);	   
    	onDoubleClick.storeTaggedContentAs(57, out);
    	datasourceSyncList.storeTaggedContentAsNonEmptyStream(52, out);
    	
         // Store values
        storeValues(out, allowContextMenuValues.value, 58);
        storeValues(out, allowDragDropValues.value, 59);
        
		// Each marker is written only in the case the loader reacts to, so round-tripping keeps
		// these flags.
		if (autoSize.value)
		{
			out.putEmpty(41);
		}
		
		if (!tabStop.value)
		{
			out.putEmpty(44);
		}
		
		if (!allowLaunchNodes.value)
		{
			out.putEmpty(53);
		}
	}
	
    /* Load types/values into field allowContextMenuValues or allowDragDropValues */
    private void loadValues(TaggedReader in, ArrayList<Object> values) throws IOException
    {
        // Only tag 1 is handled. Any other tag in the nested stream is skipped without error.
        while (in.next())
        {
            int tag = in.getCurrentTag();

            switch (tag)
            {
                case 1:
                	values.add(in.getInt());
                    break;
            }
        }
    }

    /* Store types/values of field allowContextMenuValues or allowDragDropValues */
    private void storeValues(TaggedWriter out, ArrayList<Object> values, int tag) throws IOException
    {
    	// An empty list writes nothing, not even its marker tag, so loading leaves that list
    	// unchanged.
    	if (!values.isEmpty())
    	{
            ByteArrayOutputStream data = new ByteArrayOutputStream();
		    TaggedWriter stream = new TaggedWriter(data);
		    
	        for (Object val : values)
	        {
	        	stream.putInt32(1, ValueCaster.toInt(val));
	        }
	        
	        stream.flush();
	        
	        // If the buffer has bytes, the marker tag is written followed by the buffer as raw tag
	        // 202. DFormLauncherComponent uses the same empty-tag-then-raw-block form for tag 66.
	        if (data.size() != 0)
	        {
		        out.putEmpty(tag);
	            out.putRaw(202, data);
	        }
    	}	    
    }
}
