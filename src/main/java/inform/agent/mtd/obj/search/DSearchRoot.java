/*
 * Forms the top-level body of a search: the distinct flag, the root table entry, the subject
 * entries, the where, having, connect-by and start-with conditions, and the result fields. Before
 * each tagged or text store, beforeStore turns the conditions and fields on or off according to
 * the owning search's kind. Entry lookups are delegated to the root table entry.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.Search;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;

import java.io.IOException;

public class DSearchRoot extends DObject implements DSearchEntryContainer
{
    protected final DSearch search;


    public DSearchRoot(DProperty object, String name, DSearch search, int propOptions)
    {
        // Option 0x100 is always added to whatever the caller passes.
        super(object, name, propOptions | 0x100);
        this.search = search;

        if (checkPropOptions(32))
        {
            dsl = "MtdSearch.union";
        }
    }


    @Override
    public DSearchEntry findEntry(int entryId)
    {
        return this.rootEntry.findEntry(entryId);
    }


    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        super.loadTaggedContent(in);
    }


    private void beforeStore()
    {
        where.setStorable(search.kind.getValue() != Search.Kind.StoredProcedure.toInt());
        startWith.setStorable(search.kind.getValue() != Search.Kind.StoredProcedure.toInt());
        connectBy.setStorable(search.kind.getValue() != Search.Kind.StoredProcedure.toInt());

        having.setStorable(search.kind.getValue() == Search.Kind.Advanced.toInt());
        fields.setStorable(search.kind.getValue() == Search.Kind.Advanced.toInt());
    }


    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // The flags are recomputed on every store because search.kind can change after
        // construction.
        beforeStore();

        distinct.storeTaggedContentAs(9, out);

        // The root entry goes under tag 2 and the subjects under tag 11, ahead of the conditions.
        rootEntry.storeAs(2, out);
        subjects.storeSubjectsAs(11, out);

        where.storeTaggedContentAsNonEmptyStream(3, out);
        having.storeTaggedContentAsNonEmptyStream(7, out);

        connectBy.storeTaggedContentAsNonEmptyStream(0xC, out);
        startWith.storeTaggedContentAsNonEmptyStream(0xD, out);

        fields.storeTaggedContentAsNonEmptyStream(6, out);
    }


    @Override
    public int storeTextContentProperties(int textOptions, StringBuilder out, int level)
    {
        // Text output applies the same flags, so text and tagged forms carry the same conditions.
        beforeStore();

        return super.storeTextContentProperties(textOptions, out, level);
    }



    protected final DPropertyBool distinct = new DPropertyBool(this, "distinct", 4098);
    protected final DSearchTableEntry rootEntry = new DSearchTableEntry(this, "rootEntry");
    protected final DSearchEntries subjects = new DSearchEntries(this, "subjects", true);
    protected final DSearchRootFields fields = new DSearchRootFields(this, "fields");

    protected final DSearchCondition startWith = new DSearchCondition(this, "startWith");
    protected final DSearchCondition connectBy = new DSearchCondition(this, "connectBy");
    protected final DSearchCondition where = new DSearchCondition(this, "where");
    protected final DSearchCondition having = new DSearchCondition(this, "having");
}
