/*
 * Defines one table index, including its uniqueness flags, geometry bounds, database-specific
 * settings and filter conditions. Before any tagged or text output, updateStorableProps decides
 * which properties get written. Uniqueness options and compressedFieldCount are dropped for bitmap
 * indexes, and the five dimension bounds are kept only when some index field has geometry type.
 * storeTaggedContent then writes each property under a fixed tag that
 * DTableIndexes.loadTaggedContent reads back.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DTableIndex extends DObjectWithTable {
    public DTableIndex(DProperty object, DTable table) {
        super(object, null, 32, table);
    }

    /**
     * For example, with bitmap true, unique, strongUnique and compressedFieldCount are all not
     * storable. With bitmap false and unique false, only strongUnique is suppressed.
     */
    public void updateStorableProps() {
        unique.setStorable(!bitmap.getValue());
        strongUnique.setStorable(unique.getValue() && !bitmap.getValue());
        compressedFieldCount.setStorable(!bitmap.getValue());
        boolean hasGeometry = false;
        // Each index field is looked up by its id among the table's fields.
        for (DProperty p : fields.properties) {
            // Entries that are not DPropertyField, or whose id matches no table field, give null
            // and do not count.
            DTableField field = p instanceof DPropertyField ? table.findField(((DPropertyField)p).getValue()) : null;
            if (field != null && field.type.getValue() == DataType.GEOMETRY.toInt()) {
                // A single geometry field is enough to keep all five dimension bounds.
                hasGeometry = true;
                break;
            }
        }
        min1stDim.setStorable(hasGeometry);
        max1stDim.setStorable(hasGeometry);
        min2stDim.setStorable(hasGeometry);
        max2stDim.setStorable(hasGeometry);
        dimTolerance.setStorable(hasGeometry);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // This must run first so that the storable flags reflect the current bitmap, unique and
        // field values.
        updateStorableProps();
        // Tag numbers are not written in ascending order. Each one must match its case in
        // DTableIndexes.loadTaggedContent; for example, strongUnique is 20, condition is 19 and
        // postgresqlTrigramIndex is 21.
        id.storeTaggedContentAs(1, out);
        caption.storeTaggedContentAs(2, out);
        comment.storeTaggedContentAs(15, out);
        unique.storeTaggedContentAs(4, out);
        strongUnique.storeTaggedContentAs(20, out);
        clustered.storeTaggedContentAs(7, out);
        uniquenessErrorMessage.storeTaggedContentAs(6, out);
        rawName.storeTaggedContentAs(5, out);
        // The field list is written under tag 3, and on load each tag 3 occurrence is read by
        // fields.loadField.
        fields.storeFields(3, out);
        compressedFieldCount.storeTaggedContentAs(8, out);
        bitmap.storeTaggedContentAs(9, out);
        min1stDim.storeTaggedContentAs(10, out);
        max1stDim.storeTaggedContentAs(11, out);
        min2stDim.storeTaggedContentAs(12, out);
        max2stDim.storeTaggedContentAs(13, out);
        dimTolerance.storeTaggedContentAs(14, out);
        databaseTypes.storeTaggedContentAs(16, out);
        postgresqlMethod.storeTaggedContentAs(18, out);
        postgresqlTrigramIndex.storeTaggedContentAs(21, out);
        // The conditions go out as a nested stream under tag 19, which the loader reads through
        // getSubStreamReader.
        condition.storeTaggedContentAsNonEmptyStream(19, out);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        updateStorableProps();
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    public final DPropertyInt id = new DPropertyInt(this, "id", 32768);
    public final DPropertyString caption = new DPropertyString(this, "caption", 2097152);
    public final DPropertyString comment = new DPropertyString(this, "comment", 2097154);
    public final DPropertyString rawName = new DPropertyString(this, "rawName", 2097154);
    
    /**
     * Field entries are resolved against the index's table, as updateStorableProps does through
     * table.findField.
     */
    public final DPropertyTableFields fields = new DPropertyTableFields(this, "fields", table);

    public final DPropertyBool unique = new DPropertyBool(this, "unique", 4096);
    public final DPropertyBool strongUnique = new DPropertyBool(this, "strongUnique", 4096);
    public final DPropertyBool clustered = new DPropertyBool(this, "clustered", 4096);
    public final DPropertyString uniquenessErrorMessage = new DPropertyString(this, "uniquenessErrorMessage", 2097154);
    public final DPropertyInt compressedFieldCount = new DPropertyInt(this, "compressedFieldCount", 32770);
    public final DPropertyBool bitmap = new DPropertyBool(this, "bitmap", 4096);
    public final DPropertyDouble min1stDim = new DPropertyDouble(this, "min1stDim", 0);
    public final DPropertyDouble max1stDim = new DPropertyDouble(this, "max1stDim", 100);
    public final DPropertyDouble min2stDim = new DPropertyDouble(this, "min2stDim", 0);
    public final DPropertyDouble max2stDim = new DPropertyDouble(this, "max2stDim", 100);
    public final DPropertyDouble dimTolerance = new DPropertyDouble(this, "dimTolerance", 1);
    public final DPropertyEnumSet databaseTypes = new DPropertyEnumSet(this, "databaseTypes", 16826370, DTable.TABLE_INDEX_DATABASE_TYPE_NAMES);
    public final DPropertyEnum postgresqlMethod = new DPropertyEnum(this, "postgresqlMethod", 32770, DTable.POSTGRESQL_INDEX_METHOD_NAMES);
    public final DPropertyBool postgresqlTrigramIndex = new DPropertyBool(this, "postgresqlTrigramIndex", 4608);

    /**
     * This holds the index's filter conditions, each tied to the same table.
     */
    public final DTableIndexConditions condition = new DTableIndexConditions(this, "condition", table);
}
