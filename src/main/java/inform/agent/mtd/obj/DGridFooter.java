/*
 * Holds a grid's footer rows and reads and writes them as a flat tagged stream in which tag 1
 * opens a row and tags 2 to 5 and 7 fill the row opened last. Tag 6 belongs to the owning grid
 * rather than to a row: it loads and stores the grid's selectionFooter, which is why the
 * constructor keeps the owner as parentGrid when it is a DFormGrid.
 * DGridFooterRow.storeTaggedContent writes the per-row tags that loadTaggedContent reads.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

/**
 * Array of rows
 */
public class DGridFooter extends DArray {
    public DGridFooter(DProperty object, String name) {
        super(object, name, 2);
        // With any other owner parentGrid stays null, and tag 6 is neither read nor written.
        if((this.object instanceof DFormGrid)) {
            this.parentGrid = (DFormGrid) this.object;
        }
    }

    /**
     * loadScriptArrayItem
     *
     * @param obj Object
     * @return DProperty
     */
    public DProperty loadScriptArrayItem(Object obj) {
        // The new row is parented to this array but not added to properties here.
        DGridFooterRow item = new DGridFooterRow(this);
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * doAssign
     *
     * @param source DItem
     */
    protected void doAssign(DItem source) {
        // Appends a new row copy for each source row that passes the type check, after any rows
        // already present.
        if(checkAssignType(source, this.getClass())) {
            for(DProperty sourceProperty : ((DGridFooter) source).properties) {
                if(checkAssignType(sourceProperty, DGridFooterRow.class)) {
                    DGridFooterRow sourceRow = (DGridFooterRow) sourceProperty;
                    DGridFooterRow row = new DGridFooterRow(this);
                    row.assign(sourceRow);
                    properties.add(row);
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
        return new DGridFooterRow(this);
    }

    /**
     * loadTaggedContent
     *
     * @param in TaggedReader
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
        // footerRow is the row opened by the last tag 1; row tags seen before the first tag 1 are
        // not applied.
        DGridFooterRow footerRow = null;
        while(in.next()) {
            switch(in.getCurrentTag()) {
                // reading GridFooter item
                case 1: {
                    footerRow = new DGridFooterRow(this);
                    properties.add(footerRow);
                } break;
                // caption align
                case 3: {
                    if(footerRow != null) {
                        footerRow.captionAlign.loadTaggedContent(in);
                    }
                } break;
                // hidden row
                case 4: {
                    if(footerRow != null) {
                        footerRow.visible.value = false;
                    }
                } break;
                // caption
                case 2: {
                    if(footerRow != null) {
                        footerRow.caption.loadTaggedContent(in);
                    }
                } break;
                // on get footer data
                case 7: {
                    if(footerRow != null) {
                        footerRow.onGetFooterData.loadTaggedContent(in);
                    }
                } break;
                // caption of common grid summaries
                case 5: {
                    // Tags 2 and 5 both load into caption, so if both appear for a row the later
                    // one wins.
                    if(footerRow != null) {
                        footerRow.caption.loadTaggedContent(in);
                    }
                } break;
                // selection footer
                case 6: {
                    // Tag 6 goes to the grid and does not depend on footerRow.
                    if(parentGrid != null) {
                        parentGrid.selectionFooter.loadTaggedContent(in);
                    }
                } break;
            }
        }

    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {

        // The selection footer flag comes before the rows and is written, as an empty tag, only
        // when set.
        if(parentGrid != null && parentGrid.selectionFooter.value) {
            out.putEmpty(6);
        }

        for(DProperty p : properties) {
            if( !(p instanceof DGridFooterRow)) {
                continue;
            }
            DGridFooterRow footerRow = (DGridFooterRow) p;
            //  columnsFooter item
            out.putEmpty(1);
            footerRow.storeTaggedContent(out);
        }
    }

    /**
     * Assigned in the constructor body, which runs after this initializer, so the null here does
     * not overwrite a DFormGrid owner.
     */
    protected DFormGrid parentGrid = null;
}
