/*
 * Represents one result column of a search root: a field reference, an optional aggregate
 * function, and an optional expression. A column where all three are default writes nothing;
 * otherwise fieldId goes under tag 1, the aggregate under tag 2, and then the expression items.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyMetadataNode;

import java.io.IOException;

public class DSearchRootField extends DObject
{
    public DSearchRootField(DProperty object)
    {
        this(object, null, 0);
    }


    public DSearchRootField(DProperty object, String name, int propOptions)
    {
        // Options 2 and 0x20 are always added to the given options.
        super(object, name, propOptions | 2 | 0x20);
    }


    @Override
    public boolean isDefault()
    {
        // A root field counts as default only when field, aggregate and expression are all unset.
        return fieldId.isDefault() && expression.isDefault() && aggregativeFunction.isDefault();
    }


    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Default columns are skipped entirely, with no tags written.
        if (isDefault())
            return;

        fieldId.storeTaggedContentAs(1, out);
        aggregativeFunction.storeTaggedContentAs(2, out);
        // The expression writes its own items, each led by tag 7, so no tag is given here.
        expression.storeTaggedContent(out);
    }


    /**
     * Created with no owner and no name, and passed to fieldId as its table.
     */
    protected final DPropertyMetadataNode tableId = new DPropertyMetadataNode(null, null);
    protected final DPropertyField fieldId = new DPropertyField(this, "fieldId", 0, tableId);
    protected final DPropertyEnum aggregativeFunction = new DPropertyEnum(this, "aggregativeFunction", 32770, DSearch.AGGREGATE_FUNCTION_NAMES);
    protected final DSearchFieldExpression expression = new DSearchFieldExpression(this, "expression");
}
