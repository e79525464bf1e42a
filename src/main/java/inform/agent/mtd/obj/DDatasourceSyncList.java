/*
 * Keeps an ordered list of DDatasourceSync entries, built from script values, by copying another
 * list, or from a tagged stream. addItem appends an entry and returns its index, which
 * setDatasourceId and setDatasourceName then use to fill that entry's fields. In the tagged form
 * there is no wrapper per entry: the tags 1, 2 and 3 of each entry follow one another in one
 * stream, so the loader rebuilds entries from tag order alone.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatasourceSyncList extends DArray
{
    
    public DDatasourceSyncList(DProperty object, String name)
    {
            super(object, name, 2);
    }
        
    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // Each script item becomes a new entry owned by this list and filled from the script
        // value.
        DDatasourceSync item = new DDatasourceSync(this);
        item.loadScriptValue(obj);
        return item;
    }
    @Override
    protected void doAssign(DItem source)
    {
        // Source entries are copied rather than shared, and each copy is owned by this list;
        // source items that are not DDatasourceSync are skipped.
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DDatasourceSyncList) source).properties)
            {
                if (checkAssignType(sourceProperty, DDatasourceSync.class))
                {
                    DDatasourceSync sourceDs = (DDatasourceSync) sourceProperty;
                    DDatasourceSync ds = new DDatasourceSync(this);
                    ds.assign(sourceDs);
                    properties.add(ds);
                }
            }
        }
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        return new DDatasourceSync(this);
    }

    public int addItem(int dataSourceSyncKind)
    {
        DDatasourceSync datasourceSync = new DDatasourceSync(this);
        datasourceSync.setKind(dataSourceSyncKind);
        // Returns the new entry's index: with two entries already present it returns 2. It returns
        // -1 only if add reports no change.
        if(properties.add(datasourceSync))
        {
            return properties.size() - 1;
        }
        return -1;
    }

    public void setDatasourceId(int index, int uid)
    {
        // out-of-range indexes are ignored
        if(index >= 0 && index < this.size())
        {
            DProperty prop = this.properties.get(index);
            // Items at a valid index that are not DDatasourceSync are left unchanged.
            if(prop instanceof DDatasourceSync datasourceSync)
            {
                datasourceSync.sourceId.value = uid;
            }
        }
    }

    public void setDatasourceName(int index, String name)
    {
        // out-of-range indexes are ignored
        if(index >= 0 && index < this.size())
        {
            DProperty prop = this.properties.get(index);
            if(prop instanceof DDatasourceSync datasourceSync)
            {
                datasourceSync.targetName.value = name;
            }
        }
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // This is the entry most recently started by tag 1. Tags 2 and 3 go to it, and other tags
        // are ignored. For example, tags 1,2,3,1,3 give two entries, and the second has no
        // sourceId loaded.
        DDatasourceSync datasourceSync = null;
        int tag;
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 1:
                    datasourceSync = new DDatasourceSync(this);
                    datasourceSync.syncKind.loadTaggedContent(in);
                    properties.add(datasourceSync);
                    break;
                case 2:
                    if(datasourceSync != null)
                    {
                        datasourceSync.sourceId.loadTaggedContent(in);
                    }
                    break;
                case 3:
                    if(datasourceSync != null)
                    {
                        datasourceSync.targetName.loadTaggedContent(in);
                    }
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Entries are written back to back, each starting with its kind tag 1, which is what
        // loadTaggedContent splits on.
        for(DProperty p : properties)
        {
            if(p instanceof DDatasourceSync datasourceSync)
            {
                datasourceSync.storeTaggedContent(out);
            }
        }
    }
}
