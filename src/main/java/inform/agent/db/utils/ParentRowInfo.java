/*
 * Holds the table node id, row id and link value of a parent row, read from a DataInput.
 */
package inform.agent.db.utils;

import java.io.DataInput;
import java.io.IOException;

public class ParentRowInfo {
    public double tableNodeId = 0;
    public double rowId = 0;
    public int dataLink = 0;

    /**
     * Reads two doubles and then an int, big-endian as DataInput defines; the input must be
     * positioned at the table node id.
     */
    public void setTagUploadedRowLink(DataInput bin) throws IOException {
        tableNodeId = bin.readDouble();
        rowId = bin.readDouble();
        dataLink = bin.readInt();
    }
}
