/*
 * Holds a tab control's layout, data binding, text alignment, format and event-script settings,
 * and serializes them by tag number. Three private arrays supply the value names for the enum
 * properties, and formatOption is linked to formatID when it is built. Loading reads tags until
 * the reader returns 0 and sends unknown ones to the superclass. Storing fills the header, then
 * writes every property in a fixed order that does not follow the tag numbers. That order is
 * harmless, because the loader dispatches each tag by its value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormTabs extends DFormControl
{

    /**
     * These arrays are passed to the DPropertyEnum constructors below. Field initializers run in
     * textual order, so the arrays must stay declared above selectStyle, hTextAlign and
     * vTextAlign.
     */
    private final String[] hotTrackValues = { "tab", "text" };
    private final String[] textAlignment = { "left", "center", "right" };
    private final String[] textAlignmentVertical = { "top", "center", "bottom" };

	public DFormTabs(int id, int left, int top, int right, int bottom, int options)
	{
		// Passes 26 as the first superclass argument, ahead of the id, the four bounds and the
		// options.
		super(26, id, left, top, right, bottom, options);
	}

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        for(int tag; (tag = in.getNextTag()) != 0;)
        {
            switch(tag)
            {
                case 41: tabOrientation.loadTaggedContent(in);break;
                case 42: sequence.loadTaggedContent(in);break;
                case 43: options.loadTaggedContent(in);break;

                case 44: textOrientation.loadTaggedContent(in);break;
                case 45:    datasourceID.loadTaggedContent(in);break;
                case 46: captionDatasource.loadTaggedContent(in);break;
                case 47: captionField.loadTaggedContent(in);break;
                case 48: selectStyle.loadTaggedContent(in); break;
                case 49: tabOrder.loadTaggedContent(in); break;
                case 50: tabStop.loadTaggedContent(in);break;
                case 51: hTextAlign.loadTaggedContent(in);break;
                case 52: vTextAlign.loadTaggedContent(in);break;

                case 53: multiLine.loadTaggedContent(in);break;

                case 54: onGetData.loadTaggedContent(in);break;
	        	case 65: onHint.loadTaggedContent(in); break;
	        	case 55: onTabClick.loadTaggedContent(in);break;
                case 56: onTabChange.loadTaggedContent(in); break;
                case 57: onTabChanging.loadTaggedContent(in); break;
                
            	case 58: hideTabs.loadTaggedContent(in); break;
                
	        	// The expression is read through a sub-stream reader (paired with the
	        	// non-empty-stream store), while formatOption under 61 uses getStreamReader.
	        	case 59: expression.loadTaggedContent(in.getSubStreamReader()); break;
                case 60: formatID.loadTaggedContent(in); break;
                case 61: formatOption.loadTaggedContent(in.getStreamReader());break;

                case 62: borderVisibility.loadTaggedContent(in); break;
                case 63: designStyle.loadTaggedContent(in);break;

            	case 64: slides.loadTaggedContent(in); break;
              	case 66: fixLines.loadTaggedContent(in); break;
                
                // Unmatched numbers, including tag 22 for the inherited description, go to the
                // superclass's loadTag.
                default: super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // getHeader receives only the header array. The stream content comes solely from the calls
        // below.
        getHeader(header);

        tabOrientation.storeTaggedContentAs(41, out);
        sequence.storeTaggedContentAs(42, out);

        textOrientation.storeTaggedContentAs(44, out);
        selectStyle.storeTaggedContentAs(48, out);
        tabOrder.storeTaggedContentAs(49, out);
        tabStop.storeTaggedContentAs(50, out);
        hTextAlign.storeTaggedContentAs(51, out);
        vTextAlign.storeTaggedContentAs(52, out);

        // Tag 43 is written after 52, which shows that the store order is independent of tag
        // order.
        options.storeTaggedContentAs(43, out);
        datasourceID.storeTaggedContentAs(45, out);
        captionDatasource.storeTaggedContentAs(46, out);
        captionField.storeTaggedContentAs(47, out);
        // description is inherited. It is written here under 22 but read back through
        // super.loadTag.
        description.storeTaggedContentAs(22, out);

        multiLine.storeTaggedContentAs(53, out);
        fixLines.storeTaggedContentAs(66, out);
        slides.storeTaggedContentAs(64, out);

        onGetData.storeTaggedContentAs(54, out);
        onTabClick.storeTaggedContentAs(55, out);
        onTabChange.storeTaggedContentAs(56, out);
        onTabChanging.storeTaggedContentAs(57, out);
        onHint.storeTaggedContentAs(65, out);

        // Only the expression uses the non-empty-stream form, which pairs with its sub-stream
        // read.
        expression.storeTaggedContentAsNonEmptyStream(59, out);
        formatID.storeTaggedContentAs(60, out);
        formatOption.storeTaggedContentAs(61, out);

        hideTabs.storeTaggedContentAs(58, out);
        borderVisibility.storeTaggedContentAs(62, out);
        designStyle.storeTaggedContentAs(63, out);
    }

	protected final DPropertyInt tabOrientation = new DPropertyInt(this,"tabOrientation",32770);
	protected final DPropertyInt sequence = new DPropertyInt(this,"sequence",32770);
	protected final DPropertyInt options = new DPropertyInt(this,"options",32770);

    protected final DPropertyInt textOrientation = new DPropertyInt(this, "textOrientation", 32770);
	protected final DPropertyInt datasourceID = new DPropertyInt(this,"datasourceID",32770);
    protected final DPropertyInt captionDatasource = new DPropertyInt(this, "captionDatasource", 32770);
    protected final DPropertyInt captionField = new DPropertyInt(this, "captionField", 32770);
    protected final DPropertyEnum selectStyle = new DPropertyEnum(this, "selectStyle", 32770, hotTrackValues);
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
    /**
     * tabStop is the only boolean here constructed with true. Every other boolean in this class
     * gets false.
     */
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 8194, true);
    protected final DPropertyEnum hTextAlign = new DPropertyEnum(this,"hTextAlign",32770, textAlignment);
    protected final DPropertyEnum vTextAlign = new DPropertyEnum(this,"vTextAlign",32770, textAlignmentVertical);

    protected final DPropertyBool multiLine = new DPropertyBool(this, "multiLine", 4098, false);
    protected final DPropertyBool fixLines = new DPropertyBool(this, "fixLines", 4098, false);

    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
    
    protected final DPropertyString onTabClick = new DPropertyString(this,"onTabClick", 2097154);
	protected final DPropertyString onTabChange = new DPropertyString(this, "onTabChange", 2097154);
    /**
     * The name string given is onNext, while the field is onTabChanging and is stored under tag
     * 57.
     */
    protected final DPropertyString onTabChanging = new DPropertyString(this, "onNext", 2097154);
	protected final DPropertyBool hideTabs = new DPropertyBool(this,"hideTabs", 4098, false);
    
    protected final DFieldExpression expression = new DFieldExpression(this,"expression");
    /**
     * FORMAT_VALUES and FORMAT_NAMES are inherited constants.
     */
    protected final DPropertyEnum formatID = new DPropertyEnum(this, "formatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
    /**
     * formatID is passed into formatOption's constructor, so formatID must be declared first for
     * the initializer to see a non-null value.
     */
    protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, formatID, null);

    /**
     * borderVisibility is created with 131074, a flag value no other property in this class uses.
     */
    protected final DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);
    protected final DPropertyDouble designStyle = new DPropertyDouble(this, "designStyle", 2);
	protected final DPropertyBool slides = new DPropertyBool(this, "slides", 4098, false);
    protected final DPropertyString onHint = new DPropertyString(this, "onHint", 2097154);
}
