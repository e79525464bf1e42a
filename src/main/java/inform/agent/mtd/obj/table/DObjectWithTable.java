/*
 * A DObject bound to one table, which it keeps in a final field given to its constructor.
 */
package inform.agent.mtd.obj.table;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

public class DObjectWithTable extends DObject{
    public final DTable table;

    public DObjectWithTable(DProperty object, String name, int propOptions, DTable table) {
        super(object, name, propOptions);
        this.table = table;
    }
}
