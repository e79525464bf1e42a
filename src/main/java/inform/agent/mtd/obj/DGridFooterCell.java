/*
 * Holds one footer cell's font, color, summary function and data handler, and writes them as the
 * tags that DGridColumnFooter.loadTaggedContent reads after a tag 1.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

/**
 * Represents Footer cell
 */
public class DGridFooterCell extends DObject {
    public DGridFooterCell(DProperty object) {
        super(object, null, 32);
    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
        // Either tag 3 or the font under tag 2 is written, never both, so a font set while
        // parentFont is true is not stored.
        if(parentFont.value) {
            out.putEmpty(3);
        } else {
            font.storeTaggedContentAs(2, out);
        }
        color.storeTaggedContentAs(4, out);
        summaryFunction.storeTaggedContentAs(5, out);
        onGetData.storeTaggedContentAs(6, out);
    }

    // protected properties
    final protected DPropertyString onGetData =         new DPropertyString(this, "onGetData",          2097154);
    final protected DPropertyEnum summaryFunction =     new DPropertyEnum(this, "summaryFunction",      32770, GRID_SUMMARY_FUNCTION);
    final protected DPropertyInt color =                new DPropertyInt(this, "color",                 49154);
    final protected DPropertyBool parentFont =          new DPropertyBool(this, "parentFont",           4098, false);
    final protected DFont font =                        new DFont(this, "font");
}
