/*
 * Groups database-specific search options; the only member shown is an Oracle options object. The
 * group counts as default unless some property is both changed and storable. Its tagged form is
 * just the Oracle options' own content, with no enclosing tag.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchDatabaseOptions extends DObject
{
    public DSearchDatabaseOptions(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public boolean isDefault()
    {
        // A property that is non-default but not storable does not count. A group made only of
        // such properties reports default, even though it holds changed values.
        for (DProperty p: properties)
            if (!p.isDefault() && p.isStorable())
                return false;
        return true;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Writes the Oracle options' content directly into this writer, with no wrapping tag or
        // sub-stream.
        oracle.storeTaggedContent(out);
    }

    protected final DSearchOracleOptions oracle = new DSearchOracleOptions(this, "oracle", 2);
}
