/*
 * Reads and writes a tab sheet control's settings as a tagged stream. loadTaggedContent reads tags
 * until getNextTag returns 0 and sends each known tag to the matching property field, passing any
 * other tag to the inherited loadTag. storeTaggedContent calls getHeader, then writes each
 * property under the same tag number, mostly only when it is non-empty or differs from its
 * default. Field initializers run in textual order, so datasourceId must come before fieldId, and
 * designFormatId and dataType must come before designFormat.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormTabshit extends DFormControl implements DLayoutControl {
	public DFormTabshit(int id, int left, int top, int right, int bottom,int options)
	{
		super(10,id,left,top,right,bottom,options);
	}

	public int getLayoutType()
	{
		// Returns the layout type that case 64 of loadTaggedContent reads through loadLayoutType,
		// so before any load it is whatever DLayout starts with.
		return sheetLayout.layoutType.value;
	}

	public void loadTaggedContent(TaggedReader in)throws IOException
	{
		int tag;
		// Tag 0 ends the block; any non-zero tag, known or not, is consumed inside the switch
		// before the next getNextTag call.
		while((tag=in.getNextTag())!=0)
		{
			switch(tag)
			{
			case 15:
				caption.loadTaggedContent(in);
				break;
			case 22:
				description.loadTaggedContent(in);
				break;
			case 42:
				borderWidth.loadTaggedContent(in);
				break;
			case 49:
				// Tag 49 carries no payload, so its presence alone sets the flag;
				// storeTaggedContent writes it with putEmpty only when the flag is true, so false
				// is encoded by absence.
				tabVisible.value=true;
				break;
			case 52:
				{
					// The int action id comes first and must be read before the action's own
					// content, which follows as a nested stream.
					int temp=in.getInt();
					tabAction.setActionId(temp);
					tabAction.loadTaggedContent(in.getStreamReader());
				}
				break;
			case 54:
				imageId.loadTaggedContent(in);
				break;
			case 56:
				datasourceId.loadTaggedContent(in);
				break;
			case 57:
				fieldId.loadTaggedContent(in);
				break;
			case 58:
				designFormatId.loadTaggedContent(in);
				break;
			case 59:
				// The format options arrive as a nested stream, matching storeTaggedContent, which
				// serializes them into a separate buffer and writes that buffer raw under tag 59.
				designFormat.loadTaggedContent(in.getStreamReader());
				break;
			case 60:
				dataType.loadTaggedContent(in);
				break;
			case 64:
				// The layout type is read from the outer reader first, then the layout body from a
				// nested stream; swapping these calls would misread both.
				sheetLayout.loadLayoutType(in);
				sheetLayout.loadTaggedContent(in.getStreamReader());
				break;
			default:
				// Tags this class does not know go to the inherited loader, which handles the
				// settings shared by all form controls.
				super.loadTag(in);
				break;
			}
		}
	}

	public void storeTaggedContent(int[] header,TaggedWriter out)throws IOException
	{
		// The inherited getHeader is called with the caller's array before any property is
		// written.
		getHeader(header);
		if(!caption.isEmpty())
			caption.storeTaggedContentAs(15,out);
		if(!description.isEmpty())
			description.storeTaggedContentAs(22,out);
		if(!borderWidth.isDefault())
			borderWidth.storeTaggedContentAs(42,out);
		if(tabVisible.value)
			out.putEmpty(49);
		if(!imageId.isDefault())
			imageId.storeTaggedContentAs(54,out);
		if(!designFormatId.isDefault())
			designFormatId.storeTaggedContentAs(58,out);
		if(!designFormat.isDefault())
		{
			// The format options are written to an in-memory TaggedWriter first so that the whole
			// block can be emitted as one raw payload under tag 59.
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			TaggedWriter stream=new TaggedWriter(data);
			designFormat.storeTaggedContent(stream);
			// Flushing makes sure every byte the nested writer produced is in the buffer before
			// putRaw copies it out.
			stream.flush();
			out.putRaw(59,data);
		}
		if(!datasourceId.isDefault())
			datasourceId.storeTaggedContentAs(56,out);
		if(!fieldId.isDefault())
			fieldId.storeTaggedContentAs(57,out);
		if(!dataType.isDefault())
			dataType.storeTaggedContentAs(60,out);
		// Unlike the properties above, the layout is written with no isDefault or isEmpty check.
		sheetLayout.storeTaggedContentAsNonEmptyStream(64,out);
		if(!tabAction.isDefault())
			tabAction.storeTaggedContent(out);
	}

	/**
	 * Returns false only when some property is both non-default and storable, so changed
	 * properties that are not storable do not count; an empty collection gives true.
	 */
	public boolean isDefault()
	{
		for(final DProperty p:properties)
		{
			if(!p.isDefault())
				if(p.isStorable())
					return false;
		}
		return true;
	}

	/* PROPERTIES */
	protected final DPropertyString caption=new DPropertyString(this,"tabCaption",524290,"");
	protected final DPropertyString description=new DPropertyString(this,"tabDescription",524290,"");
	protected final DPropertyInt borderWidth=new DPropertyInt(this,"borderWidth",32770,0);
	protected final DPropertyInt imageId=new DPropertyInt(this,"imageId",32770,0);
	/**
	 * fieldId receives this field in its constructor, so this declaration has to stay above
	 * fieldId.
	 */
	protected DPropertyDatasource datasourceId=new DPropertyDatasource(this,"datasourceId",2);
	protected DPropertyField fieldId=new DPropertyField(this,"fieldId",32770,datasourceId);
	protected final DPropertyTabAction tabAction=new DPropertyTabAction(this,"tabAction",2);
	protected final DPropertyBool tabVisible=new DPropertyBool(this,"tabVisible",4098,false);
	protected final DLayout sheetLayout=new DLayout(this,"layout",2);

	protected final DPropertyEnum dataType=new DPropertyEnum(this,"dataType",32770,FORM_CONTROL_DATA_TYPES_NUM,FORM_CONTROL_DATA_TYPES);

	protected final DPropertyEnum designFormatId=new DPropertyEnum(this,"designFormatId",32770,FORMAT_VALUES,FORMAT_NAMES);
	/**
	 * Takes designFormatId and dataType as constructor arguments, so both must be declared above
	 * this line or they would still be null here.
	 */
	protected final DFormatOptions designFormat=new DFormatOptions(this,"sheetLayout",2,designFormatId,dataType);
}
