/*
 * Holds the row-selection binding settings of a launcher component, which are boolean, int and
 * string properties plus two field maps, and moves them through the tagged stream by tag number.
 * Loading pulls tags until the reader returns 0. Each known number goes to its property, and every
 * other tag goes to the inherited loadTag. Storing lets the superclass write first and then
 * appends this class's tags. A value survives a load and store round trip only when both methods
 * use the same number for it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormRowSelectorComponent extends DFormLauncherComponent
{
    public DFormRowSelectorComponent(int id, int options)
    {
        // Passes 3 as the first superclass argument, ahead of the caller's id and options.
        super(3, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        for(int tag; (tag = in.getNextTag()) != 0;)
        {
            switch(tag)
            {
                // The two maps (tags 50 and 55) are read through a sub-stream reader, while the
                // scalar properties read straight from in.
                case 50: fieldMap.loadTaggedContent(in.getSubStreamReader()); break;

                case 51: autoInsert.loadTaggedContent(in); break;
                case 52: initCurrent.loadTaggedContent(in); break;
                case 53: datasource.loadTaggedContent(in); break;
                case 54: field.loadTaggedContent(in); break;
                case 55: smartMap.loadTaggedContent(in.getSubStreamReader()); break;
                case 70: forceAssign.loadTaggedContent(in); break;
                // tag 56 is accepted but not kept
                case 56: break;

                case 62: onValidate.loadTaggedContent(in); break;

                // Numbers not matched above go to the inherited loadTag, so tags owned by the
                // superclass still reach their properties.
                default: super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The superclass content is written before this class's tags. Tag 56 is never written, so
        // a value read under it is gone after a round trip.
        super.storeTaggedContent(header, out);
        // The maps use the non-empty-stream store, which pairs with the sub-stream reads in
        // loadTaggedContent.
        fieldMap.storeTaggedContentAsNonEmptyStream(50, out);
        smartMap.storeTaggedContentAsNonEmptyStream(55, out);
        autoInsert.storeTaggedContentAs(51, out);
        initCurrent.storeTaggedContentAs(52, out);
        datasource.storeTaggedContentAs(53, out);
        field.storeTaggedContentAs(54, out);
        forceAssign.storeTaggedContentAs(70, out);
        onValidate.storeTaggedContentAs(62, out);
    }

	protected final DPropertyBool forceAssign = new DPropertyBool(this, "forceAssign", 2);

	//Binding Mechanisms
    protected final DPropertyBool autoInsert = new DPropertyBool(this, "autoInsert", 2);
    protected final DPropertyBool initCurrent = new DPropertyBool(this, "initCurrent", 2);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 32770);

    protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);

	protected final DDatamodelFieldsMap fieldMap = new DDatamodelFieldsMap(this, "fieldMap");
	protected final DSmartFieldMap smartMap = new DSmartFieldMap(this, "smartMap");
}
