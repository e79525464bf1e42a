/*
 * Plain holder grouping a field's location, data type, name, integer format and owning table
 * descriptor.
 */
package inform.agent.db.utils;

import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;

public class ValueFieldLocation {
    public FieldLocation fieldInfo;
    public DataType type;
    public String name;
    public int format;
    public TableDescriptor tableInfo;
}
