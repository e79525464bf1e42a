/*
 * Groups a datasource sync list and a parameter sync list under one object and forwards the add
 * and set calls to them by index. Each list is stored in its own sub-stream, tag 1 for datasources
 * and tag 2 for parameters. Storing goes through storeTaggedContentAsNonEmptyStream, and the
 * object counts as default only when both lists are empty and option 2 is set.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatasourceSynchronizer extends DObject
{
	public DDatasourceSynchronizer(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && paramsSync.isEmpty() && datasourceSync.isEmpty();
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		int tag;
		while ((tag = in.getNextTag()) != 0)
		{
			switch (tag)
			{
				case 1:
					// Each list reads its own sub-stream, so its tags 1 to 3 cannot clash with
					// this object's tags 1 and 2.
					datasourceSync.loadTaggedContent(in.getSubStreamReader());
					break;
				case 2:
					paramsSync.loadTaggedContent(in.getSubStreamReader());
					break;
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		datasourceSync.storeTaggedContentAsNonEmptyStream(1, out);
		paramsSync.storeTaggedContentAsNonEmptyStream(2, out);
	}

	/**
	 * The returned index is the one to pass to setSourceDatasourceId and setTagretDatasourceName;
	 * it is -1 if no entry was added.
	 */
	public int addDatasourceSync(int kind)
	{
		return datasourceSync.addItem(kind);
	}
	public void setSourceDatasourceId(int index, int uid)
	{
		datasourceSync.setDatasourceId(index, uid);
	}

	public void setTagretDatasourceName(int index, String name)
	{
		datasourceSync.setDatasourceName(index, name);
	}

	public void setSourceParamId(int index, int paramId)
	{
		paramsSync.setSourceParamId(index, paramId);
	}

	public int addParamSync(String name)
	{
		return paramsSync.addItem(name);
	}

	// data
	protected final DParameterSyncList paramsSync = new DParameterSyncList(this, "paramsSync");
	protected final DDatasourceSyncList datasourceSync = new DDatasourceSyncList(this, "datasourceSync");

}
