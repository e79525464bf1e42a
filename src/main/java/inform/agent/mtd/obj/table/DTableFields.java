/*
 * Holds a table's field definitions as a list. It finds fields by id, and builds DTableField
 * entries from script values and from assigned sources. Before every tagged or text store it
 * recomputes hasAllMwp, which becomes true when any field uses AllFields multiple-write
 * protection.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTableFields extends DArray {
    public DTableFields(DTable table) {
        super(table, "fields", 4);
    }

    /**
     * The flag is cleared first so that a stale true does not survive after fields change. The
     * loop stops at the first AllFields match, and an empty list leaves the flag false.
     */
    protected void updateFields() {
        hasAllMwp = false;
        for (DProperty p : properties) {
            if (!(p instanceof DTableField)) {
                continue;
            }
            DTableField f = (DTableField)p;
            if (f.multipleWriteProtection.getValue() == FieldDescriptor.MultipleWriteProtection.AllFields.toInt()) {
                hasAllMwp = true;
                break;
            }
        }
    }

    /**
     * Searches the list in order and returns the first field whose id equals fieldId, so with
     * duplicate ids the earliest wins. It returns null when no field matches, including when the
     * list is empty.
     */
    protected DTableField find(int fieldId) {
        for (DProperty p : properties) {
            if (p instanceof DTableField) {
                DTableField f = (DTableField)p;
                if (f.id.getValue() == fieldId) {
                    return f;
                }
            }
        }
        return null;
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        if (obj instanceof DTableField) {
            return (DTableField)obj;
        } else {
            if (obj instanceof ScriptableObject) {
                // New fields are built for the owning DTable.
                DTableField item = new DTableField((DTable)object);
                item.loadScriptValue(obj);
                return item;
            } else {
                return super.loadScriptArrayItem(obj);
            }
        }
    }

    /**
     * Appends a fresh copy of each DTableField in the source, without clearing the existing
     * entries.
     */
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DTableFields)source).properties) {
                if (sourceProperty instanceof DTableField) {
                    DTableField sourceItem = (DTableField)sourceProperty;
                    DTableField item = new DTableField((DTable)object);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        if (!isStorable()) {
            return;
        }
        // The flag is refreshed before writing so that it matches the fields as they are now.
        updateFields();

        for (DProperty p : properties) {
            if (p instanceof DTableField) {
                p.storeTaggedContent(out);
            }
        }
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        updateFields();
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    /**
     * This flag is true when at least one field has AllFields multiple-write protection, and it is
     * only current right after updateFields.
     */
    protected boolean hasAllMwp = false;
}
