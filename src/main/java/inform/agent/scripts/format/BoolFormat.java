/*
 * Formats boolean values as configurable text, right-aligned, with the Russian words for yes and
 * no as defaults. Options arrive as a tagged byte stream that the constructor decodes, reading tag
 * 99 into the true text and tag 98 into the false text; setters can change both afterwards, and
 * the getters are tagged as script properties. format casts any non-null input to boolean through
 * ValueCaster and returns one of the two texts.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.IOException;

public class BoolFormat extends Format
{
	
	//==========================================================================
	protected BoolFormat(int id)
	{
		super(id);
		
	}
	
	

	//==========================================================================
	protected BoolFormat(int id, byte[] options) throws IOException, TaggedReaderException
	{
		// Base initialisation runs first, so decoded options overwrite the field defaults.
		this(id);
		// Null options keep the default texts.
		if(options != null)
		{
			decodeOptions(new TaggedReader(options));
		}
	}
	
	

    //==========================================================================
    @SmartScriptableObject.PropertyTag
    public String getTruePresentation()
	{
		return true_presentation;
	}

    //==========================================================================
	public void setTruePresentation(String value)
	{
		this.true_presentation = value;
	}
	

    @SmartScriptableObject.PropertyTag
    //==========================================================================
    public String getFalsePresentation()
	{
		return false_presentation;
	}

    //==========================================================================
	public void setFalsePresentation(String value)
	{
		this.false_presentation = value;
	}


    //==========================================================================
	protected void decodeOptions(TaggedReader reader) throws IOException, TaggedReaderException
	{
		// tag 0 marks the end of the options
		while(reader.getNextTag() != 0)
		{
			// Tags other than the two presentation tags are passed over by this switch.
			switch(reader.getCurrentTag())
			{
			case TAG_DF_FALSE:
				false_presentation = reader.getAnsi(TAG_DF_FALSE);
				break;
			case TAG_DF_TRUE:
				true_presentation = reader.getAnsi(TAG_DF_TRUE);
				break;
			}
		}
	}

    //==========================================================================
	@Override
	public final String format(Object value) throws InformException
	{
		// Null formats as an empty string, not as the false text.
		if(null == value)
			return "";
		else
			return formatValue(ValueCaster.toBoolean(value));
	}


    //==========================================================================
	@Override
	public DataType getDataType()
	{
		return DataType.BOOLEAN;
	}
	

    //==========================================================================
	@Override
	public FormatAligment getAlignment()
	{
		return FormatAligment.RIGHT;
	}

    //==========================================================================
    protected String formatValue(boolean value) throws InformException
	{
		if(value)
			return true_presentation;
		else
			return false_presentation;
	}
	
    private String true_presentation = "Да";
    private String false_presentation = "Нет";
	private static final int TAG_DF_TRUE = 99;
	private static final int TAG_DF_FALSE = 98;
}
