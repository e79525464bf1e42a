/*
 * Defines a form label control whose settings are kept as property objects and are read and
 * written as tagged records. loadTaggedContent pulls tags until it gets 0. It sends each tag it
 * knows to the matching property and passes any other tag to the superclass's loadTag.
 * storeTaggedContent fills the header with getHeader first, then writes each property under the
 * same tag number it is read from. The write order differs from the order of the load switch, and
 * the load switch accepts tags in any order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormLabel extends DFormControl
{
	private final String[] captionStylesValues = {"none", "raised", "recessed"};
	private final String[] layoutValues = {"top", "center", "bottom"};

	/**
	 * The expression is written under tag 53 only when its stream is non-empty, and it is read
	 * back through a sub-stream reader rather than straight from the outer reader.
	 */
	protected final DFieldExpression expression = new DFieldExpression(this, "expression");
	protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 32770);
	protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 32770);
	protected final DPropertyEnum layout = new DPropertyEnum(this, "layout", 131074, layoutValues);
	protected final DPropertyEnum alignment = new DPropertyEnum(this, "alignment", 131074, FORM_CONTROL_ALIGNMENT);
	protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 32770);
	protected final DPropertyBool opaque = new DPropertyBool(this, "opaque", 32770);		
	protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
	protected final DPropertyEnum captionStyle = new DPropertyEnum(this, "captionStyle", 32770, captionStylesValues);
	protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
	protected final DPropertyEnum format = new DPropertyEnum(this, "formatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
	/**
	 * formatOption is given the format and dataType properties themselves, so it must be declared
	 * after both or it would receive null references.
	 */
	protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, format, dataType);
	protected final DPropertyInt borderColor = new DPropertyInt(this, "borderColor", 49154);
	protected final DPropertyInt locator = new DPropertyInt(this, "locatorID", 32770);
	protected final DPropertyInt locatorFunction = new DPropertyInt(this, "locatorFunction", 32770);
	protected final DPropertyDouble style = new DPropertyDouble(this, "styleID", 2);
	protected final DPropertyString onTextChanged = new DPropertyString(this, "onTextChanged", 2097154);
	protected final DPropertyInt image = new DPropertyInt(this, "imageID", 32770);		
	protected final DPropertyInt imageSize = new DPropertyInt(this, "imageSize", 32770);		
	protected final DPropertyBool htmlFormatted = new DPropertyBool(this, "htmlFormatted", 32770);
	protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
	protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);	

	/**
	 * Builds a label with zero id, zero bounds and zero options.
	 */
	public DFormLabel()
	{
		this(0, 0, 0, 0, 0, 0);
	}
	
	/**
	 * The id, bounds and options go to DFormControl unchanged, with 1 supplied as its first
	 * argument.
	 */
	public DFormLabel(int id, int left, int top, int right, int bottom, int options)
	{
		super(1, id, left, top, right, bottom, options);
	}

	/**
	 * A tag of 0 ends the loop. Every other tag is handled once per occurrence, so a record
	 * holding the same tag twice calls that property's loader twice.
	 */
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		int tag;
		
		while ((tag = in.getNextTag()) != 0)
		{
			switch (tag)
			{
                case 40:
                    autoSize.loadTaggedContent(in);
                    break;                    
                case 41:
                    layout.loadTaggedContent(in);
                    break;
                case 42:
                    transparent.loadTaggedContent(in);
                    break;
                case 43:
                	wordWrap.loadTaggedContent(in);
                    break;
                case 44:
                    alignment.loadTaggedContent(in);
                    break;
                case 45:
                    opaque.loadTaggedContent(in);
                    break; 	
                case 47: 
                	datasource.loadTaggedContent(in);
                	break;
                case 48:
                	datafield.loadTaggedContent(in);
                	break;
                case 49:
                	captionStyle.loadTaggedContent(in);
                	break;
                case 50:
                    format.loadTaggedContent(in);
                    break;
                case 51:
                   	// Tag 51 hands formatOption the reader from getStreamReader, while tag 53 uses
                   	// getSubStreamReader. Keep each pairing in step with how that property writes
                   	// itself in storeTaggedContent.
                   	formatOption.loadTaggedContent(in.getStreamReader());
                   	break;
                case 52:
                	dataType.loadTaggedContent(in);
                	break;
                case 53: 
                	expression.loadTaggedContent(in.getSubStreamReader());
                	break;
                case 54:
                    borderColor.loadTaggedContent(in);
                    break; 
                case 55: 
                	locator.loadTaggedContent(in);
                	break;
                case 57: 
                	locatorFunction.loadTaggedContent(in);
                	break;
                case 59:
                	style.loadTaggedContent(in);
                	break;
                case 60:
                    onTextChanged.loadTaggedContent(in);
                    break;	
                case 61: 
                	image.loadTaggedContent(in);
                	break;
                case 62: 
                	imageSize.loadTaggedContent(in);
                	break;                	
                case 63: 
                	htmlFormatted.loadTaggedContent(in);
                	break;                	

				// onGetData uses tag 64, the highest number this switch handles.
				case 64:
					onGetData.loadTaggedContent(in);
					break;
					
                // onClick (18) and caption (15) use tag numbers below the 40 to 64 range of the
                // other label properties.
                case 18:
                    onClick.loadTaggedContent(in);
                    break;	
                case 15:
                    caption.loadTaggedContent(in);
                    break;                    
                // Any tag not listed here goes to the superclass. This includes tag 22, which
                // storeTaggedContent writes for description.
                default: 
                	super.loadTag(in); 	
			} 
		} 
	}

	/**
	 * getHeader fills the caller's header array before any property is written. The tagged body
	 * then follows in the order below, and the loader accepts it in any order.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{ 
	    getHeader(header);
	    
        caption.storeTaggedContentAs(15, out);

        alignment.storeTaggedContentAs(44, out);
        autoSize.storeTaggedContentAs(40, out);
        layout.storeTaggedContentAs(41, out);
        wordWrap.storeTaggedContentAs(43, out);
        onClick.storeTaggedContentAs(18, out);
        onTextChanged.storeTaggedContentAs(60, out);
        onGetData.storeTaggedContentAs(64, out);
        // description is not declared in this class. It is written under tag 22 and read back only
        // through the default branch of loadTaggedContent.
        description.storeTaggedContentAs(22, out);
        locator.storeTaggedContentAs(55, out);
        datasource.storeTaggedContentAs(47, out);
        datafield.storeTaggedContentAs(48, out);
        captionStyle.storeTaggedContentAs(49, out);
        // When the expression stream is empty, tag 53 is left out completely, and loading such a
        // record leaves expression as it was built.
        expression.storeTaggedContentAsNonEmptyStream(53, out);
        format.storeTaggedContentAs(50, out);
        formatOption.storeTaggedContentAs(51, out);
        dataType.storeTaggedContentAs(52, out);
        borderColor.storeTaggedContentAs(54, out);
        locatorFunction.storeTaggedContentAs(57, out);
        style.storeTaggedContentAs(59, out);
        imageSize.storeTaggedContentAs(62, out);
        image.storeTaggedContentAs(61, out);
        htmlFormatted.storeTaggedContentAs(63, out);
        transparent.storeTaggedContentAs(42, out);
        opaque.storeTaggedContentAs(45, out);
	}
}
