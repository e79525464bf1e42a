/*
 * Holds an ordered list of field expression items and converts it to and from a flat tagged
 * stream, script arrays and copies. In the stream, tag 7 starts a new item and the tags after it
 * fill that item until the next tag 7. storeTaggedContent writes each item in turn, starting with
 * that item's own tag 7, so the output splits back into the same items. doAssign makes a new item
 * for each source item rather than sharing them.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.sql.engine.Function;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldExpression extends DArray
{
    public DSearchFieldExpression(DProperty object, String name)
    {
        super(object, name, 2);
    }


    /**
     * dataType is the type of the whole expression and is used only to decide how tag 10 is read.
     * Tags before the first tag 7 are dropped, and tags not listed are ignored.
     */
    public void load(TaggedReader in, DataType dataType) throws IOException
    {
        DSearchFieldExprItem item = null;

        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 7:
                    // kind
                    item = new DSearchFieldExprItem(this);
                    properties.add(item);
                    item.kind.loadTaggedContent(in);
                    break;

                case 3:
                    // braceCount
                    if (item != null)
                        item.braceCount.loadTaggedContent(in);
                    break;

                case 4:
                    // entry
                    if (item != null)
                        item.entry.loadTaggedContent(in);
                    break;

                case 5:
                    // field
                    if (item != null)
                        item.field.loadTaggedContent(in);
                    break;

                case 6:
                    // function
                    if (item != null && item.kind.getValue() == FieldExpression.Kind.Function.toInt())
                    {
                        item.function.loadTaggedContent(in);
                        if (item.function.getValue() == Function.RoundTo.toInt() || item.function.getValue() == Function.Trunc.toInt())
                            item.scale.setScriptable(true);
                    }
                    break;

                case 0x10:
                    // parameter
                    if (item != null)
                        item.parameter.loadTaggedContent(in);
                    break;

                case 0x11:
                    // typeCast
                    if (item != null)
                        item.typeCast.loadTaggedContent(in);
                    break;

                case 0xF:
                    // scale
                    if (item != null)
                    {
                        item.scale.loadTaggedContent(in);
                        // scale is marked storable whenever the stream carried it, so it is
                        // written back.
                        item.scale.setStorable(true);
                    }
                    break;

                case 0x12:
                    // dataType
                    if (item != null)
                        item.dataType.loadTaggedContent(in);
                    break;

                // values tags

                case 0xA:
                    // valueInt; valueBool
                    if (item != null)
                    {
                        // Tag 10 holds either an int or a bool. For example a payload of 2 gives
                        // valueBool true when the expression type is BOOLEAN and gives valueInt 2
                        // otherwise.
                        if (dataType == DataType.BOOLEAN)
                        {
                            item.valueBool.setValue(in.getInt() != 0);
                            item.valueBool.setStorable(true);
                        }
                        else
                        {
                            item.valueInt.loadTaggedContent(in);
                            item.valueInt.setStorable(true);
                        }
                    }
                    break;

                case 0xB:
                    // valueDouble
                    if (item != null)
                    {
                        item.valueDouble.loadTaggedContent(in);
                        item.valueDouble.setStorable(true);
                    }
                    break;

                case 0xC:
                    // valueString; value;
                    if (item != null)
                    {
                        // This choice uses the item's own dataType, which here comes only from a
                        // tag 18 read earlier for the same item; a dataType of 0 selects the
                        // untyped value.
                        if (item.dataType.getValue() == 0)
                        {
                            item.value.loadTaggedContent(in);
                            item.value.setStorable(true);
                        }
                        else
                        {
                            item.valueString.loadTaggedContent(in);
                            item.valueString.setStorable(true);
                        }
                    }
                    break;

                case 0xD:
                    // valueDateTime
                    if (item != null)
                    {
                        item.valueDateTime.loadTaggedContent(in);
                        item.valueDateTime.setStorable(true);
                    }
                    break;

            }
        }
    }


    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // Items built from script are owned by this array's owner, whereas load makes the array
        // itself the owner.
        DSearchFieldExprItem item = new DSearchFieldExprItem(this.object);
        item.loadScriptValue(obj);

        return item;
    }


    @Override
    public void loadScriptContent(ScriptableObject obj)
    {
        super.loadScriptContent(obj);

        // Reaches up three owner levels and casts the result to DSearchRoot, so this throws
        // ClassCastException unless the expression sits at that depth; the returned descriptor is
        // not used.
        DSearch search = ((DSearchRoot) object.object.object).search;
        search.getRootTableDescriptor();
    }


    @Override
    protected void doAssign(DItem source)
    {
        // Only DSearchFieldExprItem entries are copied, and each copy is assigned into a fresh
        // item owned by this array's owner.
        if (checkAssignType(source, getClass()))
            for (DProperty sourceProperty: ((DSearchFieldExpression) source).properties)
                if (sourceProperty instanceof DSearchFieldExprItem)
                {
                    DSearchFieldExprItem sourceItem = (DSearchFieldExprItem) sourceProperty;
                    DSearchFieldExprItem item = new DSearchFieldExprItem(object);
                    item.assign(sourceItem);
                    properties.add(item);
                }
    }


    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Items are written back to back, and any property that is not an expression item is
        // skipped.
        for (DProperty p : properties)
            if (p instanceof DSearchFieldExprItem)
                p.storeTaggedContent(out);
    }
}
