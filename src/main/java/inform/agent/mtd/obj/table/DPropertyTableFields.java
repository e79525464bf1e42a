/*
 * Holds an ordered list of field references that all point at one table, and moves them between
 * tagged binary streams, script values and other instances of this class. Elements are built by
 * createField, so each gets this array as parent and the shared table. Loading and assigning
 * append elements, and storing writes every element under a tag the caller chooses.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyField;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DPropertyTableFields extends DArray{
    public final DTable table;

    public DPropertyTableFields(DProperty object, String name, DTable table) {
        super(object, name, 2);
        this.table = table;
    }

    /**
     * Each new element gets this array as owner, no name, and the table held here.
     */
    public DPropertyField createField() {
        return new DPropertyField(this, null, 32800, table);
    }

    /**
     * The field joins the array before its content is read, so it stays in the list even if
     * reading throws.
     */
    public void loadField(TaggedReader in) throws IOException {
        DPropertyField field = createField();
        add(field);
        field.loadTaggedContent(in);
    }

    /**
     * Reads the whole stream: only entries carrying the given tag become fields, and all others
     * are read past.
     */
    public void loadFields(int tag, TaggedReader in) throws IOException {
        DPropertyField field;

        while(in.next())
        {
            if ( in.getCurrentTag()==tag )
            {
                field = createField();
                add(field);
                field.loadTaggedContent(in);
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // An existing field is reused as is, a script object or number is wrapped in a new field,
        // and anything else goes to the base class.
        if (obj instanceof DPropertyField) return (DPropertyField)obj;
        if (obj instanceof ScriptableObject || obj instanceof Number ) {
            DPropertyField item = createField();
            item.loadScriptValue(obj);
            return item;
        }
        return super.loadScriptArrayItem(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        // Does nothing unless the source has exactly this class; then only its DPropertyField
        // entries are copied into new fields, appended after the current ones.
        if (!checkAssignType(source, this.getClass())) return;
        DPropertyField item, sourceItem;
        for (var prop: ((DPropertyTableFields)source).properties) {
            if (prop instanceof DPropertyField) {
                sourceItem = (DPropertyField)prop;
                item = createField();
                item.assign(sourceItem);
                properties.add(item);
            }

        }
    }

    public void storeFields(int tag, TaggedWriter out) throws IOException {
        for (DProperty p: properties)
        {
            p.storeTaggedContentAs(tag, out);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Every element is written under tag 1, which is the tag DTable reads back for blob text
        // extraction.
        storeFields(1, out);
    }
}
