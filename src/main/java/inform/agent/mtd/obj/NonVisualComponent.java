/*
 * Base for components built with the non-visual flag passed to the base constructor. The
 * constructor sets the type, id and options and builds the dsl text as "MtdForm." plus the mapped
 * type name. When storing tagged content, it first writes the type, id and options into the
 * header, then defers to the base class. The text name and description fall back when the script
 * name or description is empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public abstract class NonVisualComponent extends DComponent
{
	public NonVisualComponent(int type,int id,int options)
	{
		super(false);
		this.type.setValue(type);
		this.id.setValue(id);
		this.options=options;
		dsl="MtdForm."+this.type.mapValue(this.type.value);
	}
	
	/**
	 * The header array needs at least seven slots, because slot 6 receives options.
	 */
	void getHeader(int[] header)
	{
		header[0]=type.value;
		header[1]=id.value;
		header[6]=options;
	}
	
	@Override
	public boolean isTextNameStorable()
	{
		return !scriptName.isEmpty();
	}
	
	@Override
	public StringBuilder storeTextName(StringBuilder out)
	{
		if (scriptName.isEmpty())
			return super.storeTextName(out);
		return out.append(scriptName.value);
	}
	
	@Override
	public String getDescription()
	{
		return !description.isEmpty()?description.value:
			  DPropertyEnum.mapValue(type.value,COMPONENT_VALUES,COMPONENT_TITLES);
	}
	
	
	@Override
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException
	{
		getHeader(header);
		super.storeTaggedContent(header,out);
	}

	protected final DPropertyEnum type=new DPropertyEnum(this,"component",32769,COMPONENT_VALUES,COMPONENT_NAMES);
	protected int options=0;
}
