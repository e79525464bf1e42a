/*
 * One path step: table id, field id and SQL alias.
 */
package inform.agent.db.utils;

public class FieldLocation {
    public double tableId;
    public int fieldId;
    public String alias;
}
