package inform.agent.web.data;

import inform.adt.collections.IntegerHash;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.scripts.Dataset;

/**
 * Internal support class to model graph of the datasources
 * @see Datamodel
 * */
class DataNode implements IntegerHash.Entry {

    /**
     * Datasource provider, that this node representing
     * */
    final Dataset datasource;
    /**
     * Model level, explicitly added nodes are level=0, their parents - level=1 and so on
     * */
    int level = -1;
    /**
     * Indicates whether the datasource is explicitly added to the module or it's a parent datasource
     * which is added automatically as result of the building the datamodel:
     * if datasource B has dependence from another datasource A (using parent-child relation or using
     * utils.DatasourceRelation as a parameter wich does the same), datasource A is added implicitly to the
     * datamodel as parent of the datasource B.
     * */
    boolean explicit;
    /**
     * The current rowset from the datasource
     * */
    Rowset rowset = null;
    /**
     * Id of the current record, used only for explicitly added datasources
     * */
    double recordId;

    DataNode(Dataset datasource, int level, boolean explicit) {
        this.datasource = datasource;
        this.explicit = explicit;
        this.level = level;
    }

    @Override
    public int key() {
        // The datasource id is the hash key, so one node exists per datasource.
        return datasource.getId();
    }

    /**
     * Updates the node's level from all incoming links and keeps the maximum of them.
     * */
    void setLevel(int newLevel) {
        if (level < newLevel)
            level = newLevel;
    }

    /**
     * Returns the current record id, or zero if the datasource is not opened or has no current record
     * */
    double getCurrentRecordId() {
        if (rowset != null) {
            final Row row = rowset.getCurrentRow();
            if (row == null)
                return 0.0d;
            return row.getId();
        }
        return 0.0d;
    }

    /**
     * Executes select on the datasource and set position on the current rowset to the first record
     * */
    void reset() throws Exception {
        // recordId is set one below the first row's id so it differs from the current id, which
        // makes the first callbackStep report a step.
        rowset = datasource.executeSelect();
        recordId = 0;
        if (rowset != null) {
            setPosition(0);
            final Row row = rowset.getCurrentRow();
            if (row != null)
                recordId = row.getId() - 1;
        }
    }

    /**
     * Set the provided position on the rowset if one is exists
     * */
    void setPosition(int pos) {
        if (rowset != null)
            rowset.setRecordIndex(pos);
    }

    /**
     * Indicates final rowset's position
     * */
    boolean isEof() {
        // A missing rowset counts as EOF, so a node whose select returned null never yields data.
        return rowset == null || rowset.getCurrentRow() == null;
    }
}
