/*
 * Holds one grid footer row's caption, alignment, visibility and data handler, written as the tags
 * DGridFooter.loadTaggedContent reads after a tag 1.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

/**
 * Represents Footer row
 */
public class DGridFooterRow extends DObject {
    public DGridFooterRow(DProperty object) {
        super(object, null, 32);
    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
        caption.storeTaggedContentAs(2, out);
        captionAlign.storeTaggedContentAs(3, out);
        // visible starts as true; only a hidden row writes the empty tag 4, which DGridFooter
        // turns back into visible set to false.
        if(!visible.value) {
            out.putEmpty(4);
        }
        onGetFooterData.storeTaggedContentAs(7, out);
    }

    // protected properties
    final protected DPropertyBool visible =                 new DPropertyBool(this, "visible",                  4098, true);
    final protected DPropertyString caption =               new DPropertyString(this, "caption",                2097154);
    final protected DPropertyString onGetFooterData =       new DPropertyString(this, "onGetFooterData",        2097154);
    final protected DPropertyEnum captionAlign =            new DPropertyEnum(this, "captionAlign",             32770, TEXT_ALIGNMENT);
}
