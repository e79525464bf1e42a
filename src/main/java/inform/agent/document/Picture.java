/*
 * Serializes an embedded picture as a nested tagged record. The image bytes, height, width, run
 * end and paragraph number go into a private buffer, which is then added to the parent writer
 * behind the picture item tag.
 */
package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/** Custom picture element */
public class Picture extends CustomItem 
{
    /** Picture width (px)  */
    public int width = 0;

    /** Picture height (px) */
    public int height = 0;

    /** Picture content  */
    public byte[] content;
    
    /** Return style No */
    @Override public int styleNo() { return Consts.STYLE_NUMBER_PICTURE; }
    
    /**
     * Stores content
     * @param out where to store
     */
    public void store(TaggedWriter out) throws Throwable { 
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);    
        // A null or zero-length image is skipped, while the size tags are still written.
        if(content != null && content.length > 0) sout.putRaw(Consts.TAG_DOC_PICTURE_DATA, content);
        sout.putInt32(Consts.TAG_DOC_PICTURE_HEIGHT, height);
        sout.putInt32(Consts.TAG_DOC_PICTURE_WIDTH, width);
        if(!sameAsPrev()) sout.putEmpty(Consts.TAG_DOC_PICTURE_IS_LAST);
        // Paragraph 0 is left out here, unlike the hyperlink record, which always writes its
        // paragraph number.
        if(paraNo != 0) sout.putInt32(Consts.TAG_DOC_PICTURE_PARAGRAPH_N, paraNo);
        sout.flush();
        if(os.size() > 0) { out.putEmpty(Consts.TAG_DOC_PICTURE_ITEM); out.putRaw(202, os); }        
    }
}
