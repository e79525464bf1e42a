/*
 * Reads a table-relation record from binary input in a fixed order: a double node id, an int field
 * id, then a data type looked up by its int id.
 */
package inform.agent.db.utils;

import inform.agent.db.types.DataType;

import java.io.DataInput;
import java.io.IOException;

public class TableRelationInfo {
    public double tableNodeId;
    public int fieldId;
    public DataType type;

    public void setTagUpdateRelation(DataInput bin) throws IOException {
        tableNodeId = bin.readDouble();
        fieldId = bin.readInt();
        type = DataType.getDataTypeById(bin.readInt());
    }
}
