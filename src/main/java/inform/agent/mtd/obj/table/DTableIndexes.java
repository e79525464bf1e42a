/*
 * Holds a table's indexes as a list and reads and writes them as tagged streams. In
 * loadTaggedContent, tag 1 starts a new DTableIndex and reads its id, and the other recognised
 * tags fill properties of the most recent index, mirroring the tags in
 * DTableIndex.storeTaggedContent. Tags that arrive before the first tag 1, and tags with no case,
 * change nothing. Script values and assigned sources become new indexes of the owning table, and
 * storing hands each index to its own writer.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTableIndexes extends DArray {
    public DTableIndexes(DProperty object) {
        super(object, "indexes", 4);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Each later tag writes into this index until the next tag 1 replaces it.
        DTableIndex index = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    // Here object must be a DTable, or the cast throws ClassCastException.
                    index = new DTableIndex(this, (DTable)object);
                    add(index);
                    // Because id opens each index, any property tags for an index must follow its
                    // tag 1. Tags placed earlier attach to the previous index, or are dropped if
                    // there is none.
                    index.id.loadTaggedContent(in);
                    break;

                case 2:
                    if (index != null) {
                        index.caption.loadTaggedContent(in);
                    }
                    break;

                case 3:
                    if (index != null) {
                        // An index may have several tag 3 entries, and each one is passed to
                        // fields.loadField.
                        index.fields.loadField(in);
                    }
                    break;

                case 4:
                    if (index != null) {
                        index.unique.loadTaggedContent(in);
                    }
                    break;

                case 5:
                    if (index != null) {
                        index.rawName.loadTaggedContent(in);
                    }
                    break;
                    
                case 6:
                    if (index != null) {
                        index.uniquenessErrorMessage.loadTaggedContent(in);
                    }
                    break;
                    
                case 7:
                    if (index != null) {
                        index.clustered.loadTaggedContent(in);
                    }
                    break;
                    
                case 8:
                    if (index != null) {
                        index.compressedFieldCount.loadTaggedContent(in);
                    }
                    break;
                    
                case 9:
                    if (index != null) {
                        index.bitmap.loadTaggedContent(in);
                    }
                    break;
                    
                case 10:
                    if (index != null) {
                        index.min1stDim.loadTaggedContent(in);
                    }
                    break;
                    
                case 11:
                    if (index != null) {
                        index.max1stDim.loadTaggedContent(in);
                    }
                    break;
                    
                case 12:
                    if (index != null) {
                        index.min2stDim.loadTaggedContent(in);
                    }
                    break;
                    
                case 13:
                    if (index != null) {
                        index.max2stDim.loadTaggedContent(in);
                    }
                    break;
                    
                case 14:
                    if (index != null) {
                        index.dimTolerance.loadTaggedContent(in);
                    }
                    break;

                case 15:
                    if (index != null) {
                        index.comment.loadTaggedContent(in);
                    }
                    break;

                case 16:
                    if (index != null) {
                        index.databaseTypes.loadTaggedContent(in);
                    }
                    break;
                    
                // There is no case for tag 17, so that tag falls through the switch with no
                // effect.
                case 18:
                    if (index != null) {
                        index.postgresqlMethod.loadTaggedContent(in);
                    }
                    break;
                    
                case 21:
                    if (index != null) {
                        index.postgresqlTrigramIndex.loadTaggedContent(in);
                    }
                    break;

                // The conditions are read from a nested stream reader, which matches
                // storeTaggedContentAsNonEmptyStream(19, ...) in DTableIndex.
                case 19:
                    if (index != null) {
                        index.condition.loadTaggedContent(in.getSubStreamReader());
                    }
                    break;
                    
                case 20:
                    if (index != null) {
                        index.strongUnique.loadTaggedContent(in);
                    }
                    break;
            }
        }
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // An existing index is returned unchanged, and a script object becomes a new DTableIndex
        // of the owning table. Other values go to DArray's conversion.
        if (obj instanceof DTableIndex) {
            return (DTableIndex)obj;
        } else {
            if (obj instanceof ScriptableObject) {
                DTableIndex item = new DTableIndex(this, (DTable)object);
                item.loadScriptValue(obj);
                return item;
            } else {
                return super.loadScriptArrayItem(obj);
            }
        }
    }
    
    /**
     * Appends a fresh copy of each DTableIndex in the source, without clearing the existing
     * entries.
     */
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DTableIndexes)source).properties) {
                if (sourceProperty instanceof DTableIndex) {
                    DTableIndex sourceItem = (DTableIndex)sourceProperty;
                    DTableIndex item = new DTableIndex(this, (DTable)object);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Each index is written in list order, and each one writes its own properties under its
        // fixed tags.
        for (DProperty p : properties) {
            if (p instanceof DTableIndex) {
                p.storeTaggedContent(out);
            }
        }
    }

}
