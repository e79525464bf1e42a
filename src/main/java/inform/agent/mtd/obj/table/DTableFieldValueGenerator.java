/*
 * Describes how a value is generated for a table field. It holds a generator type taken from
 * FIELD_VALUE_GENERATOR_NAMES, a name, a reference field of the owning table, and a flag for
 * generating only on insert. Whether the object is scriptable is decided by its type property.
 */
package inform.agent.mtd.obj.table;

import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyString;

public class DTableFieldValueGenerator extends DObjectWithTable {
    public DTableFieldValueGenerator(DProperty object, String name, DTable table) {
        super(object, name, 0, table);
    }

    @Override
    public boolean scriptable() {
        return type.scriptable();
    }

    public final DPropertyEnum type = new DPropertyEnum(this, "type", 33282, DTable.FIELD_VALUE_GENERATOR_NAMES);
    public final DPropertyString generatorName = new DPropertyString(this, "name", 2097154);
    /**
     * The reference field is built with the table passed to the constructor, so its field choice
     * belongs to that table.
     */
    public final DPropertyField referenceField = new DPropertyField(this, "referenceField", 32770, table);
    public final DPropertyBool onlyWhenInsert = new DPropertyBool(this, "onlyWhenInsert", 4098);
}
