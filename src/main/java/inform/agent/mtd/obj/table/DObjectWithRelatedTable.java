/*
 * Extends the table-bound object with a second reference, a double-valued property supplied at
 * construction.
 */
package inform.agent.mtd.obj.table;

import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;

public class DObjectWithRelatedTable extends DObjectWithTable{
    /**
     * Set once by the constructor and never reassigned.
     */
    public final DPropertyDouble relatedTable;

    public DObjectWithRelatedTable(DProperty object, String name, int propOptions, DTable table, DPropertyDouble relatedTable) {
        super(object, name, propOptions, table);
        this.relatedTable = relatedTable;
    }
}
