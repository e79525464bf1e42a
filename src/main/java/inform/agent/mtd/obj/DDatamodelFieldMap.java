/*
 * Maps one field of a source datasource to one field of a destination datasource. It is stored as
 * four integers under tags 1 to 4: source datasource, source field, destination datasource and
 * destination field.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatamodelFieldMap extends DObject
{
	public DDatamodelFieldMap(DProperty object)
	{
		super(object, null, 32);
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		souDatasource.value = in.getInt(1);
		souDatafield.value = in.getInt(2);
		destDatasource.value = in.getInt(3);
		destDatafield.value = in.getInt(4);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		souDatasource.storeTaggedContentAs(1, out);
		souDatafield.storeTaggedContentAs(2, out);
		destDatasource.storeTaggedContentAs(3, out);
		destDatafield.storeTaggedContentAs(4, out);
	}		
	@Override
	public boolean isDefault()
	{
		// True when no storable value differs from its default, which includes the case of no
		// properties at all.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable()) return false;
		return true;
	}
		
	protected final DPropertyInt souDatasource = new DPropertyInt(this, "souDatasourceID", 32770);
	protected final DPropertyInt souDatafield = new DPropertyInt(this, "souDatafieldID", 32770);
	protected final DPropertyInt destDatasource = new DPropertyInt(this, "destDatasourceID", 32770);
	protected final DPropertyInt destDatafield = new DPropertyInt(this, "destDatafieldID", 32770);
}
