package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/** Custom element */
public class Marker extends CustomItem {
    
    /** List number (id) */
    int listNo = 0;

    /** List level */
    int level = 0;

    /** List start from */
    int startFrom = 0;

    /** Restart marker numerator */
    boolean reset = false;

    /** Return style No */
    public int styleNo() { return Consts.STYLE_NUMBER_LIST_MARKER; }
    
    /**
     * Constructor
     */
    public Marker() {
        // A marker starts a new item and never joins the previous one.
        sameAsPrev(false);
    }

    /**
     * Constructor
     * @param listNo list number (id)
     * @param level list level
     * @param startFrom list start from
     * @param reset list restart marker numerator
     */
    public Marker(int listNo, int level, int startFrom, boolean reset) {
        sameAsPrev(false);
        this.listNo = listNo;
        this.level = level;
        this.startFrom = startFrom;        
        this.reset = reset;
    }

    /**
     * Stores content
     * @param out where to store
     */
    public void store(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);  
        // Zero values are left out of the record, so a reader must treat an absent tag as 0.
        if(listNo != 0) sout.putInt32(Consts.TAG_DOC_MARKER_STYLE_N, listNo);
        if(paraNo != 0) sout.putInt32(Consts.TAG_DOC_MARKER_PARAG_N, paraNo);
        if(level != 0) sout.putInt32(Consts.TAG_DOC_MARKER_LEVEL, level);
        // The start value is written only together with the restart flag. Without reset, startFrom
        // is not stored at all.
        if(reset) { sout.putInt32(Consts.TAG_DOC_MARKER_START, startFrom); sout.putEmpty(Consts.TAG_DOC_MARKER_RESTART); }
        sout.flush();
        // With every field at its default the payload is empty, and no marker tag is written.
        if(os.size() > 0) { out.putEmpty(Consts.TAG_DOC_MARKER_ITEM); out.putRaw(202, os); }        
    }
}
