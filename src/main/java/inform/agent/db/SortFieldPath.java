/*
 * One step of a SortField: a table id paired with a field id, where the main field uses table id
 * 0.0.
 */
package inform.agent.db;

public class SortFieldPath
{

    public SortFieldPath (double tableId, int fieldId)
    {
        super ();
        this.tableId = tableId;
        this.fieldId = fieldId;
    }

    public double tableId;

    public int fieldId;
}
