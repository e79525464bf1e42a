/*
 * Holds one parameter synchronization entry and writes it as tagged fields for the list that reads
 * it back. The entry pairs a source parameter ID with a target parameter name. It can also carry
 * an optional datasource and field pair and a visibility choice taken from the three names in
 * paramSyncVisible.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 *  MTable Parameter Synchronization.
 *  
 */
public class DParameterSync extends DObject
{
    /**
     * Creates a parameter synchronization item.
     * 
     * @param parent Parent property.
     */
    public DParameterSync(DProperty parent)
    {
        super(parent, null, 32);
    }

    @Override
    public boolean isDefault()
    {
        // Returns false whatever the field values are, so the entry never counts as default.
        return false;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Tag 1 goes first because the list loader starts a new entry each time it reads tag 1,
        // and it sends every later tag to that entry.
        sourceParamId.storeTaggedContentAs(1, out);
        targetParamName.storeTaggedContentAs(2, out);

        // The datasource and field IDs are written together or not at all: if either one still
        // holds its default, neither tag 4 nor tag 5 is written.
        if (  ! datasourceId.isDefault() && ! fieldId.isDefault())
        {
            datasourceId.storeTaggedContentAs(4, out);
            fieldId.storeTaggedContentAs(5, out);
        }

        isVisible.storeTaggedContentAs(3, out);
    }

    /**
     * Enum value names for isVisible, listed in index order.
     */
    private final static String[] paramSyncVisible = new String[] {
        "psvDefault", "psvVisible", "psvInvisible" };

    /** Source parameter ID. */
    public final DPropertyInt sourceParamId
        = new DPropertyInt(this, "sourceParamId", 32768);

    /** Target parameter name. */
    public final DPropertyString targetParamName
        = new DPropertyString(
            this, "targetParamName", 2097154);

    /** Datasource ID. */
    public final DPropertyInt datasourceId
        = new DPropertyInt(this, "datasourceId", 32770);

    /** Visibility. */
    public final DPropertyEnum isVisible
        = new DPropertyEnum(
            this, "isVisible", 32770, paramSyncVisible);

    /** Field ID. */
    public final DPropertyInt fieldId
        = new DPropertyInt(this, "fieldId", 32770);
}
