/*
 * Keeps an ordered list of parameter synchronization entries. It can fill the list from script
 * objects, from another list, or from a tagged stream, and it writes each entry back in turn. The
 * loader reads a flat run of tags and uses tag 1 to mark where each new entry begins. It relies on
 * each entry writing tag 1 first.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 *  MTable Parameter Synchronization list.
 *  
 */
@SuppressWarnings("serial")
public class DParameterSyncList extends DArray
{
    public DParameterSyncList(DProperty parent, String name)
    {
        super(parent, name, 2);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // Each script object becomes a new entry owned by this list, filled by the entry's own
        // script loader.
        DParameterSync item = new DParameterSync(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Makes a deep copy: each source entry is copied into a new entry whose parent is this
        // list. Source items of any other type are skipped. The copies are appended, and nothing
        // already in the list is cleared here.
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DParameterSyncList) source).properties)
            {
                if (checkAssignType(sourceProperty, DParameterSync.class))
                {
                    DParameterSync sourcePar = (DParameterSync) sourceProperty;

                    DParameterSync par = new DParameterSync(this);
                    par.assign(sourcePar);

                    properties.add(par);
                }
            }
        }
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        return new DParameterSync(this);
    }

    /**
     * Sets the source parameter ID to an item of parameters
     * synchronization array.
     * 
     * @param index Array item index.
     * @param paramId Source parameter ID to set.
     */
    public void setSourceParamId(int index, int paramId)
    {
        // An index outside 0 to size()-1 is ignored without error. For example, index 3 on a
        // two-entry list changes nothing.
        if (index < 0 || index >= size())
        {
            return;
        }

        DProperty prop = properties.get(index);
        // Items that are not DParameterSync entries are left unchanged.
        if (prop instanceof DParameterSync)
        {
            DParameterSync parameterSync = (DParameterSync) prop;

            parameterSync.sourceParamId.value = paramId;
        }
    }

    /**
     * Adds a parameter synchronization to the parameters
     * synchronization array.
     * 
     * @param name Target parameter name.
     * @return Index of the new item added; -1 if failed.
     */
    public int addItem(String name)
    {
        // The new entry has only its target name set, and every other field keeps its default. On
        // a list of two entries, the new entry goes to index 2 and 2 is returned.
        DParameterSync param = new DParameterSync(this);
        param.targetParamName.value = name;
        if (properties.add(param))
        {
            return properties.size() - 1;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        DParameterSync parSync = null;

        // Reads until tag 0. Tag 1 starts a new entry and loads its source ID. Tags 2 to 5 fill
        // the most recently started entry. If one of them comes before any tag 1, it is ignored.
        // Unknown tags are also ignored.
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 1:
                    parSync = new DParameterSync(this);
                    properties.add(parSync);
                    
                    parSync.sourceParamId.loadTaggedContent(in);
                    break;

                case 2:
                    if (parSync != null)
                    {
                        parSync.targetParamName.loadTaggedContent(in);
                    }
                    break;

                case 4:
                    if (parSync != null)
                    {
                        parSync.datasourceId.loadTaggedContent(in);
                    }
                    break;

                case 5:
                    if (parSync != null)
                    {
                        parSync.fieldId.loadTaggedContent(in);
                    }
                    break;

                case 3:
                    if (parSync != null)
                    {
                        parSync.isVisible.loadTaggedContent(in);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Entries are written one after another with no wrapper or count. The loader finds the
        // boundary between entries only by the tag 1 that each entry writes first.
        for (DProperty p : properties)
        {
            if ( ! (p instanceof DParameterSync))
            {
                continue;
            }
            DParameterSync parameterSync = (DParameterSync) p;

            parameterSync.storeTaggedContent(out);
        }
    }

}
