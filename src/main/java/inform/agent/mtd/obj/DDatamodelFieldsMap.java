/*
 * Holds a list of field mappings and reads and writes them as a plain run of entries, with no
 * count or wrapper. Loading makes one mapping for each entry the reader advances to, and storing
 * writes each mapping's four tags in turn. Script values, copying and default items all produce
 * DDatamodelFieldMap objects owned by this list.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatamodelFieldsMap extends DArray
{
	public DDatamodelFieldsMap(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj)
	{
		DDatamodelFieldMap item = new DDatamodelFieldMap(this);
		item.loadScriptValue(obj);
		return item;
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source, this.getClass()))
		{
			for (DProperty sourceProperty : ((DDatamodelFieldsMap) source).properties)
			{
				if (checkAssignType(sourceProperty, DDatamodelFieldMap.class))
				{
					DDatamodelFieldMap sourceFiledMap = (DDatamodelFieldMap) sourceProperty;
					DDatamodelFieldMap fieldMap = new DDatamodelFieldMap(this);
					fieldMap.assign(sourceFiledMap);
					properties.add(fieldMap);
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem()
	{
		return new DDatamodelFieldMap(this);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{		
		while (in.next()) {
			DDatamodelFieldMap fieldMap = new DDatamodelFieldMap(this);
			fieldMap.loadTaggedContent(in);
			properties.add(fieldMap);
		}
	}
	
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Nothing is written unless the list is storable and not default.
		if (isStorable() && !isDefault())
		{			
			for (DProperty prop : properties)
			{
				prop.storeTaggedContent(out);
			}
		}
	}
}
