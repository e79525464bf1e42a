/*
 * Holds the filter conditions of one index, which DTableIndex writes as a nested stream. When
 * loading, tag 1 starts a condition and reads its field, and tags 2 and 3 fill the value and
 * operation of the latest condition. Tags that arrive before any tag 1 are ignored. Script values
 * and assigned sources become new conditions bound to the same table.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTableIndexConditions extends DArray {
    public DTableIndexConditions(DProperty object, String name, DTable table) {
        super(object, name, 2);
        this.table = table;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // This tracks the condition most recently started, which tags 2 and 3 write into.
        DTableIndexCondition item = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    item = new DTableIndexCondition(this, table);
                    // The condition is added to the list before its field is read, so every tag 1
                    // produces an entry.
                    add(item);
                    item.field.loadTaggedContent(in);
                    break;

                case 2:
                    if (item != null) {
                        item.value.loadTaggedContent(in);
                    }
                    break;

                case 3:
                    if (item != null) {
                        item.operation.loadTaggedContent(in);
                    }
                    break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // An existing condition is returned unchanged, and a script object becomes a new condition
        // on this table. Other values go to DArray's conversion.
        if (obj instanceof DTableIndexCondition) {
            return (DTableIndexCondition)obj;
        } else {
            if (obj instanceof ScriptableObject) {
                DTableIndexCondition item = new DTableIndexCondition(this, table);
                item.loadScriptValue(obj);
                return item;
            } else {
                return super.loadScriptArrayItem(obj);
            }
        }
    }

    /**
     * Appends copies of the source's DTableIndexCondition entries, each newly owned by this list,
     * and keeps the existing entries.
     */
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DTableIndexConditions)source).properties) {
                if (sourceProperty instanceof DTableIndexCondition) {
                    DTableIndexCondition sourceItem = (DTableIndexCondition)sourceProperty;
                    DTableIndexCondition item = new DTableIndexCondition(this, table);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Every condition item is written in list order, and each one writes nothing when its
        // field is 0.
        for (DProperty p : properties) {
            if (p instanceof DTableIndexCondition) {
                p.storeTaggedContent(out);
            }
        }
    }

    /**
     * This table is given to each condition the list creates.
     */
    public final DTable table;
}
