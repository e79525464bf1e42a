/*
 * Groups the optimizer options of a search: index caching, index cost adjustment, a hint string,
 * and a list of leading entries. It counts as default while no storable property differs from its
 * default. Storing writes the three strings under tags 1 to 3 and then each leading entry under
 * tag 4.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DSearchOracleOptions extends DObject
{
    public DSearchOracleOptions(DProperty object, String name, int propOptions)
    {
        super(object, name, propOptions);
    }


    @Override
    public boolean isDefault()
    {
        // A non-default property that is not storable does not count against default.
        for (DProperty p : properties)
            if (!p.isDefault() && p.isStorable())
                return false;

        return true;
    }


    /**
     * Holds the list of leading search entries. Each loadTaggedContent call reads one entry and
     * appends it, so the caller must invoke it once per tag 4 value.
     */
    public class DLeading extends DArray
    {
        public DLeading(DSearchOracleOptions object, String name, int propOptions)
        {
            super(object, name, propOptions);
            this.options = object;
        }

        final DSearchOracleOptions options;

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
            // Every call appends a new entry, so duplicate entries are kept.
            DPropertySearchEntry item = new DPropertySearchEntry(this, null, 32);
            item.loadTaggedContent(in);
            properties.add(item);
        }

        @Override
        public DProperty loadScriptArrayItem(Object obj)
        {
            DPropertySearchEntry entry = new DPropertySearchEntry(this, null, 32);
            entry.loadScriptValue(obj);
            return entry;
        }

        @Override
        protected void doAssign(DItem source)
        {
            if (checkAssignType(source, getClass()))
                for (DProperty sourceProperty: ((DLeading) source).properties)
                    if (checkAssignType(sourceProperty, DPropertySearchEntry.class))
                    {
                        DPropertySearchEntry sourceItem = (DPropertySearchEntry) sourceProperty;
                        DPropertySearchEntry item = new DPropertySearchEntry(this, null, 32);
                        item.assign(sourceItem);
                        properties.add(item);
                    }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
            for (DProperty p : properties)
                p.storeTaggedContentAs(4, out);
        }
    }



    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        indexCaching.storeTaggedContentAs(1, out);
        indexCostAdj.storeTaggedContentAs(2, out);
        hint.storeTaggedContentAs(3, out);
        // leading writes its own tags, which is why it is not given a tag here.
        leading.storeTaggedContent(out);
    }


    protected final DPropertyString indexCaching = new DPropertyString(this, "indexCaching", 2097154);
    protected final DPropertyString indexCostAdj = new DPropertyString(this, "indexCostAdj", 2097154);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DLeading leading = new DLeading(this, "leading", 2);
}
