/*
 * Holds a grid's columns and reads and writes them as tagged data. Storing writes the column count
 * under tag 41 and then wraps each column between tags 44 and 45. Loading stops once columnsCount
 * columns exist, so columnsCount must be set before loadTaggedContent runs; any tag other than 44
 * met on the way goes to the owning DFormGrid.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

public class DGridColumns extends DArray {

    /**
     * Number of columns loadTaggedContent reads; with 0 it reads no tag at all.
     */
    public int columnsCount;

    public DGridColumns(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * loadScriptArrayItem
     *
     * @param obj Object
     * @return DProperty
     */
    public DProperty loadScriptArrayItem(Object obj) {
        DGridColumn item = new DGridColumn(this);
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * doAssign
     *
     * @param source DItem
     */
    protected void doAssign(DItem source) {
        if(checkAssignType(source, this.getClass())) {
            for(DProperty sourceProperty : ((DGridColumns) source).properties) {
                if(checkAssignType(sourceProperty, DGridColumn.class)) {
                    DGridColumn sourceColumn = (DGridColumn) sourceProperty;
                    DGridColumn column = new DGridColumn(this);
                    column.assign(sourceColumn);
                    properties.add(column);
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
        return new DGridColumn(this);
    }

    /**
     * loadTaggedContent
     *
     * @param in TaggedReader
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {

        // The size check comes before in.next(), so no tag is consumed once the last column is
        // loaded. Example: with columnsCount 2, the loop ends right after the second column
        // without advancing the reader.
        while(properties.size() < columnsCount && in.next()) {
            if(in.getCurrentTag() == 44) {
                DGridColumn column = new DGridColumn(this);
                column.loadTaggedContent(in);
                properties.add(column);
            } else {
                // With any other owner such tags are dropped.
                if(object instanceof DFormGrid) {
                    (( DFormGrid ) object).loadTag(in);
                }
            }
        }
    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
        int count = properties.size();
        // The count written is the size of properties as a whole.
        out.putInt32(41, count);
        for(DProperty p : properties) {
            if( !(p instanceof DGridColumn)) {
                continue;
            }
            out.putEmpty(44);
            DGridColumn column = (DGridColumn) p;
            column.storeTaggedContent(out);
            out.putEmpty(45);
        }
    }
}
