package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.util.ArrayList;

/** Store data cache elements */
public class Data {
    
    /** List of cache elements */
    public ArrayList<CustomItem> itemList = new ArrayList<CustomItem>();

    /** Constructor */
    public Data() {        
    }
    
    /**
     * Stores data
     * @param out where to store
     */
    public void store(TaggedWriter out, int tag) throws Throwable {
        // Items are written into a nested buffer first, so the outer tag can be skipped when
        // nothing was produced.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);
        for(CustomItem obj : itemList)  {
            // The page break tag must precede the item's record so it is read before the item.
            if(obj.pageBreakBefore()) sout.putEmpty(Consts.TAG_DOC_PAGE_BREAK);
            obj.store(sout);
        }
        sout.flush();     
        // An empty tag is followed by the buffered payload under raw tag 202. An empty list, or
        // items that write nothing, produces no output at all.
        if(os.size() > 0) { out.putEmpty(tag); out.putRaw(202, os); }
    }
    
    /**
     * Adds new item
     * @param item item
     */
    public void addItem(CustomItem item) {
        itemList.add(item); 
    }

    /**
     * Appends a TextItem with its default style and text. Unlike the CellData constructor, it does
     * not set them explicitly.
     */
    public void addEmptyText() {
        TextItem newItem = new TextItem(); 
        addItem(newItem);
    }
    
    /**
     * Move the content of the paragraph data to destination
     * @param from paragraph to move from
     */
    public void moveFrom(Data from) {
        // Items keep their order and the same instances are moved, not copied. The source list is
        // left empty.
        if(from == null) return;
        for(CustomItem obj : from.itemList) addItem(obj);
        from.itemList.clear();        
    }    
}
