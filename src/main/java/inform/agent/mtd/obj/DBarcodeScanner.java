/*
 * Serializes a non-visual component of type 404 whose only member is a scan event handler kept
 * under tag 1. When loading, any other tag is passed to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DBarcodeScanner extends NonVisualComponent
{
    public DBarcodeScanner(int id, int options) {
        super(404, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        while((tag = in.getNextTag()) != 0) {
            switch(tag) {
                case 1: onScan.loadTaggedContent(in); break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        // Tag 1 is written only when onScan.isEmpty reports false, so an unset handler leaves no
        // tag.
        if(!onScan.isEmpty()) {
            onScan.storeTaggedContentAs(1, out);
        }
    }

    protected final DPropertyString onScan = new DPropertyString(this, "onScan", 524288);
}
