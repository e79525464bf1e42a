/*
 * Holds the output fields of one search root and rebuilds them from a flat tagged stream. In that
 * stream tag 1 starts a field, and the later tags fill in that field's aggregation and its
 * expression items. Parsing keeps two cursors, the current field and the current item, and drops
 * any tag whose cursor is still null. Fields can also be built from script values or copied from
 * another instance. On store, each field writes its own tagged content.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.sql.engine.Function;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchRootFields extends DArray {

    public DSearchRootFields(DSearchRoot root, String name) {
        this(root, name, 0);
    }

    public DSearchRootFields(DSearchRoot root, String name, int propOptions) {
        super(root, name, propOptions);
    }

    /**
     * Scans the fields in order and returns the first one whose fieldId equals the argument, or
     * null if none matches; entries that are not DSearchRootField are skipped.
     */
    public DSearchRootField find(int fieldId) {
        for (DProperty property : properties) {
            if (property instanceof DSearchRootField) {
                DSearchRootField field = (DSearchRootField)property;
                if (field.fieldId.getValue() == fieldId)
                    return field;
            }
        }
        return null;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The owner must be a DSearchRoot, or this cast throws; the search supplies the root table
        // id given to every loaded field.
        DSearch search = ((DSearchRoot)object).search;
        // The returned descriptor is discarded; the call is made only for its effect before any
        // field is read.
        search.getRootTableDescriptor();
        DSearchRootField field = null;
        DSearchFieldExprItem item = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 1: // Entry Field ID
                // The current item is reset here, so item tags after a new field id are ignored
                // until tag 3 or 7 starts an item on the new field.
                item = null;
                field = new DSearchRootField(this);
                field.fieldId.loadTaggedContent(in);
                // The table id is never read from the stream; each field gets the search's root
                // table id.
                field.tableId.setValue(search.getRootTableId());
                add(field);
                break;
            case 2: // Aggregation function
                if (field != null) {
                    field.aggregativeFunction.loadTaggedContent(in);
                }
                break;
            case 3: // Braces Count
                if (field != null) {
                    // Tag 3 with no current item creates an implicit Field-kind item, so the
                    // stream 1, 3, 5 yields one field with one Field item holding the brace count
                    // and field.
                    if (item == null) {
                        item = new DSearchFieldExprItem(field);
                        item.kind.setValue(FieldExpression.Kind.Field.toInt());
                        field.expression.add(item);
                    }
                    item.braceCount.loadTaggedContent(in);
                }
                break;
            case 4: // Entry
                if (item != null)
                    item.entry.loadTaggedContent(in);
                break;
            case 5: // Field
                if (item != null)
                    item.field.loadTaggedContent(in);
                break;
            case 6: // Function
                // The function tag only counts on an item already marked as Function kind by tag
                // 7; on any other item it is dropped.
                if (item != null && item.kind.getValue() == FieldExpression.Kind.Function.toInt()) {
                    item.function.loadTaggedContent(in);
                    if (item.function.getValue() == Function.RoundTo.toInt() || item.function.getValue() == Function.Trunc.toInt())
                        item.scale.setScriptable(true);
                }
                break;
            case 7: // Item kind
                if (field != null) {
                    // Tag 7 always starts a new item on the current field, even if one is already
                    // open, so every kind tag begins a fresh expression item.
                    item = new DSearchFieldExprItem(field);
                    field.expression.add(item);
                    item.kind.loadTaggedContent(in);
                }
                break;
            case 10: // Item value
            case 14: // Item Integer value
                if (item != null) {
                    // The boolean check uses the dataType read by tag 18, so the data type must
                    // come before the value; otherwise a nonzero flag is stored as an integer.
                    if (item.dataType.getValue() == DataType.BOOLEAN.toInt()) {
                        item.valueBool.setValue(in.getInt() != 0);
                        item.valueBool.setStorable(true);
                    } else {
                        item.valueInt.loadTaggedContent(in);
                        item.valueInt.setStorable(true);
                    }
                }
                break;
            case 11: // Item Float value
                if (item != null) {
                    item.valueDouble.loadTaggedContent(in);
                    item.valueDouble.setStorable(true);
                }
                break;
            case 12: // Item Symbol/String value
                if (item != null) {
                    // A data type of 0 means the value is stored as a symbol; any other type,
                    // including one not yet read, goes to valueString.
                    if (item.dataType.getValue() == 0) {
                        item.value.loadTaggedContent(in);   // as symbol
                        item.value.setStorable(true);
                    } else {
                        item.valueString.loadTaggedContent(in);
                        item.valueString.setStorable(true);
                    }
                }
                break;
            case 13: // Item DateTime value
                if (item != null) {
                    item.valueDateTime.loadTaggedContent(in);
                    item.valueDateTime.setStorable(true);
                }
                break;
            case 15: // Item value scale
                if (item != null) {
                    item.scale.loadTaggedContent(in);
                    item.scale.setStorable(true);
                }
                break;
            case 16: // data type size
                if (item != null)
                    item.parameter.loadTaggedContent(in);
                break;
            case 17: // Data type Cast
                if (item != null)
                    item.typeCast.loadTaggedContent(in);
                break;
            case 18: // Data type
                if (item != null)
                    item.dataType.loadTaggedContent(in);
                break;
            // Unknown tags are skipped and lost, unlike in DSearchSorting, which keeps them.
            default:
                break;
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DSearchRootField field = new DSearchRootField(this);
        field.loadScriptValue(obj);
        return field;
    }

    @Override
    protected void doAssign(DItem source) {
        // Copies only when the source has the same class; copied fields are appended to the
        // existing ones, and non-field properties are not copied.
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DSearchRootFields)source).properties) {
                if (sourceProperty instanceof DSearchRootField) {
                    DSearchRootField sourceField = (DSearchRootField)sourceProperty;
                    DSearchRootField field = new DSearchRootField(this);
                    field.assign(sourceField);
                    properties.add(field);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Writes only DSearchRootField entries, each in its own tagged format; other properties
        // are not written.
        for (DProperty p : properties) {
            if (p instanceof DSearchRootField) {
                p.storeTaggedContent(out);
            }
        }
    }
}
