/*
 * Holds one datasource sync entry (a sync kind, a source id and a target name) and writes them as
 * tags 1, 2 and 3.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatasourceSync extends DObject
{
	public DDatasourceSync(DProperty object)
    {
        super(object, null, 32);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // The kind must be written first, because DDatasourceSyncList starts a new entry on tag 1
        // and drops tags 2 and 3 that arrive before any entry.
        syncKind.storeTaggedContentAs(1, out);
        sourceId.storeTaggedContentAs(2, out);
        targetName.storeTaggedContentAs(3, out);
    }

    public void setKind(int kind)
    {
        this.syncKind.value = kind;
    }

    protected final DPropertyString targetName = new DPropertyString(this, "targetName", 2097154);
    protected final DPropertyEnum syncKind = new DPropertyEnum(this, "syncKind", 32770, DATASOURCE_SYNC_KINDS);
    protected final DPropertyInt sourceId = new DPropertyInt(this, "sourceId", 32770);

}
