/*
 * Search entry for a plain table, whose node id is simply its table id.
 */
package inform.agent.db.sql.engine;

public class TableEntry extends DataEntry {

    public TableEntry(int entryId, double tableId) {
        super(entryId, Kind.Table, tableId);
    }

    public TableEntry(int entryId, double tableId, Search owner) {
        super(entryId, Kind.Table, tableId);
        this.owner = owner;
    }

    @Override
    public double entryNodeId() {
        return tableId;
    }

    /**
     * The clone copies id, table id and props, but not the owner search.
     */
    @Override
    TableEntry cloneEntry() {
        TableEntry entry = new TableEntry(this.entryId, tableId);
        entry.assignProps(this);
        return entry;
    }
}
