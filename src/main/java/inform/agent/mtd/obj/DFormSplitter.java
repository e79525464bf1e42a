/*
 * Holds a splitter form control's caption, the associated control id, a limit, a store-position
 * flag and a design style id, and serializes them by tag number. Loading dispatches tags 15 and 40
 * to 43 until the reader returns 0, and hands anything else to the superclass. Storing fills only
 * the header and writes this class's tags, plus the inherited description under 22.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormSplitter extends DFormControl
{
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
	protected final DPropertyBool storePosition = new DPropertyBool(this, "storePosition", 4098);
	protected final DPropertyInt associate = new DPropertyInt(this, "associate", 32770);
	protected final DPropertyInt limit = new DPropertyInt(this, "limit", 32770);
	protected final DPropertyDouble designStyleID = new DPropertyDouble(this, "designStyleID", 2);

	public DFormSplitter(int id, int left, int top, int right, int bottom, int options)
	{
		// Passes 15 as the first superclass argument, ahead of the id, the four bounds and the
		// options.
		super(15, id, left, top, right, bottom, options);
	}

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        for(int tag; (tag = in.getNextTag()) != 0;)
        {
            switch(tag)
            {
                case 15: caption.loadTaggedContent(in); break;
                case 40: associate.loadTaggedContent(in); break;
                case 41: limit.loadTaggedContent(in); break;
                case 42: storePosition.loadTaggedContent(in); break;
                case 43: designStyleID.loadTaggedContent(in); break;

                // Tag 22 is not listed above, so the description written by storeTaggedContent is
                // read back through this inherited loadTag.
                default: super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // getHeader receives only the header array. Every stream entry comes from the calls below.
        getHeader(header);

        caption.storeTaggedContentAs(15, out);
        associate.storeTaggedContentAs(40, out);
        limit.storeTaggedContentAs(41, out);
        // description is an inherited field. Its tag must stay 22 to match whatever the
        // superclass's loadTag expects.
        description.storeTaggedContentAs(22, out);
        storePosition.storeTaggedContentAs(42, out);
        designStyleID.storeTaggedContentAs(43, out);
    }
}
