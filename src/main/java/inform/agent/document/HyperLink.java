/*
 * Serializes a text item that carries an external link as a nested tagged record. The record is
 * built in a private buffer, then written to the parent writer as the hypertext item tag plus a
 * raw block, the same wrapping Data.store uses.
 */
package inform.agent.document;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/** Custom text element with url */
public class HyperLink extends TextItem 
{
    /** Destination link */
    public String link;
    
    public void store(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);
        sout.putDouble(Consts.TAG_DOC_HYPERTEXT_NODE_ID, -1);
        sout.putInt32(Consts.TAG_DOC_HYPERTEXT_COMMAND, 1);
        // Void captions and links are left out rather than written as empty values.
        if(!Strings.isVoid(itemText)) sout.putAnsi(Consts.TAG_DOC_HYPERTEXT_CAPTION, itemText);
        sout.putInt32(Consts.TAG_DOC_HYPERTEXT_STYLE_N, styleNo);
        // The IS_LAST tag is written only when the sameAsPrev option is clear.
        if(!sameAsPrev()) sout.putEmpty(Consts.TAG_DOC_HYPERTEXT_IS_LAST);
        sout.putInt32(Consts.TAG_DOC_HYPERTEXT_PARAGRAPH_N, paraNo);
        if(!Strings.isVoid(link)) sout.putAnsi(Consts.TAG_DOC_HYPERTEXT_EXTERNAL_LINK, link);     
        sout.flush();
        if(os.size() > 0) { out.putEmpty(Consts.TAG_DOC_HYPERTEXT_ITEM); out.putRaw(202, os); }            
    }    
}
