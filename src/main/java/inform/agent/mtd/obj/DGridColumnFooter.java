/*
 * Keeps the footer cells of one grid column as an array of DGridFooterCell items and turns them
 * into a flat tagged stream and back. In the stream, tag 1 opens a new cell and the tags 2 to 6
 * after it describe that cell until the next tag 1; DGridFooterCell.storeTaggedContent writes
 * those tags and loadTaggedContent here reads them. storeTaggedContentAs wraps the whole array in
 * one raw entry and writes nothing when there are no cells.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

/**
 * Array of grid footer cells
 */
public class DGridColumnFooter extends DArray {

    public DGridColumnFooter(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * loadScriptArrayItem
     *
     * @param obj Object
     * @return DProperty
     */
    public DProperty loadScriptArrayItem(Object obj) {
        // The new cell is parented to this array, but this method does not add it to properties.
        DGridFooterCell item = new DGridFooterCell(this);
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * doAssign
     *
     * @param source DItem
     */
    protected void doAssign(DItem source) {
        // Copies are appended after any items already present, and source items that fail the
        // DGridFooterCell check are skipped; each copy is a new cell owned by this array rather
        // than the source cell itself.
        if(checkAssignType(source, this.getClass())) {
            for(DProperty sourceProperty : ((DGridColumnFooter) source).properties) {
                if(checkAssignType(sourceProperty, DGridFooterCell.class)) {
                    DGridFooterCell sourceCell = (DGridFooterCell) sourceProperty;
                    DGridFooterCell footerCell = new DGridFooterCell(this);
                    footerCell.assign(sourceCell);
                    properties.add(footerCell);
                }
            }
        }

    }

    /**
     * getDefaultArrayItem
     *
     * @return DProperty
     */
    public DProperty getDefaultArrayItem() {
        return new DGridFooterCell(this);
    }

    /**
     * loadTaggedContent
     *
     * @param in TaggedReader
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
        // footerCell tracks the cell opened by the last tag 1; attribute tags seen before the
        // first tag 1 are not applied to any cell.
        DGridFooterCell footerCell = null;
        while(in.next()) {
            switch(in.getCurrentTag()) {
                // reading GridCell item
                case 1: {
                    footerCell = new DGridFooterCell(this);
                    properties.add(footerCell);
                } break;

                // on get data
                case 6: {
                    if(footerCell != null) {
                        footerCell.onGetData.loadTaggedContent(in);
                    }
                } break;
                // color
                case 4: {
                    if(footerCell != null) {
                        footerCell.color.loadTaggedContent(in);
                    }
                } break;
                // summary function
                case 5: {
                    if(footerCell != null) {
                        footerCell.summaryFunction.loadTaggedContent(in);
                    }
                } break;
                // font
                case 2: {
                    if(footerCell != null) {
                        footerCell.font.loadTaggedContent(in);
                    }
                } break;
                // parent font
                case 3: {
                    // Tag 3 has no payload; its presence alone marks the current cell as using the
                    // parent font.
                    if(footerCell != null) {
                        footerCell.parentFont.value = true;
                    }
                } break;
            }
        }

    }

    /**
     * storeTaggedContentAs
     *
     * @param tag int
     * @param out TaggedWriter
     */
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws java.io.IOException {
        // Writing through a buffer lets an array with no cells, whose storeTaggedContent writes
        // nothing, leave no tag at all in out.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeTaggedContent(stream);
        stream.flush();
        if(data.size() == 0) {
            return;
        }
        out.putRaw(tag, data);
    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {

        // Each cell is preceded by the empty tag 1 that loadTaggedContent uses to open a new cell;
        // items that are not DGridFooterCell are skipped.
        for(DProperty p : properties) {
            if( !(p instanceof DGridFooterCell)) {
                continue;
            }
            DGridFooterCell footerCell = (DGridFooterCell) p;
            //  columnsFooter item
            out.putEmpty(1);
            footerCell.storeTaggedContent(out);
        }
    }
}
