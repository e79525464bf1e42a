package inform.agent.web.data;

import inform.adt.collections.IntegerHash;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.util.DatasourceRelation;

import java.util.ArrayList;

/**
 * Internal provider to manage the datamodel state. The Datamodel object contains minimal support in API to
 * enumerate of the model's states for implementing the agent-side JS datamodel operator.
 * <p>There are limitations for builing the datamodel not to produce cycles, so it's impossible to have an
 * interconnected loop of datasources.
 * */
public class Datamodel {

    /**
     * Add the datassource object to the model
     * */
    public void add(final Dataset datasource) {
        // Re-adding an existing node, even an implicit parent, only marks it explicit and keeps
        // its current level.
        DataNode node = nodes.get(datasource.getId());
        if (node != null) {
            node.explicit = true;
            return;
        }
        final int level = 0;
        updateLevel(level);
        node = new DataNode(datasource, level, true);
        nodes.add(node);
        if (datasource.hasRelation())
            addParents(node, level + 1);
    }

    /**
     * Enumerate the datamodel states, and call to the callback on each step of the every part of the datamodel
     * under position of some of the datasourcesupdates its position.
     * */
    public void enumerate(DatamodelCallback callback) throws Exception {
        // The callback is held only for this call and cleared in finally, even if a step throws.
        this.callback = callback;
        try {
            reset();
            resetLayer(level);
            enumerate(level);
        } finally {
            this.callback = null;
        }
    }

    /**
     * Set the datamodel level to the the initial position
     * */
    public void reset() {
        // Layers are rebuilt from nodes on every reset, so nodes added since the last enumeration
        // are picked up.
        layers = null;
        explicitNodes = null;
        if (level < 0)
            return;
        layers = new ArrayList<Layer>(level + 1);
        explicitNodes = new ArrayList<DataNode>();
        for (int l = 0; l <= level; l++) {
            Layer layer = new Layer();
            layer.initRecordIndex = 0;
            layers.add(layer);
            for (DataNode node : nodes) {
                if (node.level == l) {
                    layer.add(node);
                    if (node.explicit) {
                        explicitNodes.add(node);
                        layer.hasExplicit = true;
                    }
                }
            }
        }
    }

    /**
     * Position the datamodel on the first possible(smallest) step
     * */
    public void first() throws Exception {
        reset();
        resetLayer(level);
    }

    /**
     * Add parent node to the current node and update level for both
     * @param datasource parent datasource
     * @param parentLevel level for the parent node
     * */
    private void addParent(Dataset datasource, int parentLevel) {
        final int level = parentLevel; //parent level
        DataNode parent = nodes.get(datasource.getId());
        if (parent != null)
            parent.setLevel(level);
        else {
            parent = new DataNode(datasource, level, false);
            nodes.add(parent);
        }
        if (datasource.hasRelation())
            addParents(parent, level + 1);
    }

    /**
     * Add parent nodes for the current node by it's relation and affect it's level, and then iterate over
     * parents recursively.
     * @param node the current node to which we add parents
     * @param parentLevel parent level for it's parents
     * */
    private void addParents(DataNode node, int parentLevel) {
        assert (node.datasource.hasRelation());
        updateLevel(parentLevel);
        //Check if parent-child relation is set
        if (node.datasource.getParentDataset() != null &&
                node.datasource.getDataLinkId() != 0) {
            addParent(node.datasource.getParentDataset(), parentLevel);
        }
        //Check if DatasourceRelation is set and recursively add all the parents from it
        DatasourceRelation relation = node.datasource.getRelation();
        if (relation != null) {
            final int count = relation.size();
            for (int inx = 0; inx < count; ++inx) {
                final Dataset datasource = relation.getParent(inx);
                addParent(datasource, parentLevel);
            }
        }
    }

    /**
     * Update the maximum level of the datamodel
     * */
    private void updateLevel(int newLevel) {
        if (level < newLevel)
            level = newLevel;
    }

    /**
     * Reset rowsets for particular level and below
     * */
    private void resetLayer(int fromLevel) throws Exception {
        // Lower levels are children of higher ones, so re-querying a level and every level below
        // lets children read the new parent position.
        for (int level = fromLevel; level >= 0; level--) {
            Layer layer = layers.get(level);
            layer.recordIndex = layer.initRecordIndex;
            for (DataNode node : layer)
                node.reset();
        }
    }

    /**
     * Set layers position to current record index value
     * */
    private void setLayersPosition(int fromLevel) {
        for (int level = fromLevel; level >= 0; level--) {
            Layer layer = layers.get(level);
            layer.recordIndex = layer.initRecordIndex;
            for (DataNode node : layer)
                node.setPosition(layer.recordIndex);
        }
    }

    /**
     * Enumerate given layer
     * */
    private void enumerate(int level) throws Exception {
        if (level < 0)
            return;
        Layer layer = layers.get(level); //current level
        // Each pass handles one record index of this layer across all of its nodes, then descends
        // to enumerate the child levels for that position.
        while (!layer.isEof()) {
            // At the first record of a layer, the callback fires only if an explicit node's
            // current id changed since the last report.
            if (layer.recordIndex == layer.initRecordIndex && layer.hasExplicit) //only for new don't check for other records
            // in rowset
                callbackStep();
            enumerate(level - 1); //down to below level
            //move to next position on current level
            enumerateStep(layer, level - 1);
        }
    }

    /**
     * @param layer layer for which we're doing level step
     * @param nextLevel next level to which we should step to
     * */
    private void enumerateStep(Layer layer, int nextLevel) throws Exception {
        // After stepping, lower layers are re-queried against the new parent position. A callback
        // fires only if an explicit node on this layer still has a row.
        boolean hasData = false; //has data on the new layer at current record index
        int recordIndex = layer.recordIndex + 1; //next record index
        for (DataNode node : layer) { //move to next position on current level
            node.setPosition(recordIndex);
            if (!hasData && node.explicit && !node.isEof())
                hasData = true;
        }
        layer.recordIndex = recordIndex;
        resetLayer(nextLevel);
        if (hasData)
            doCallback();
    }

    /**
     * Do callback to the client
     * */
    private void doCallback() throws Exception {
        if (callback != null) {
            for (DataNode node : explicitNodes)
                node.recordId = node.getCurrentRecordId();
            callback.datamodelStep();
        }
    }


    /**
     * Callback which should be executed on each step of the datamodel states
     * */
    private void callbackStep() throws Exception {
        //End of the datamodel step
        for (DataNode node : explicitNodes) {
            // One changed explicit node is enough; the loop stops so a state is reported at most
            // once.
            if (node.getCurrentRecordId() != node.recordId) {
                doCallback();
                break;
            }
        }
    }


    private final IntegerHash<DataNode> nodes = new IntegerHash<DataNode>(); //all nodes being added
    /**
     * Starts at 0, so an empty model still has one layer.
     */
    private int level = 0; //maximum level in the datamodel
    private ArrayList<Layer> layers = null; //layers
    private ArrayList<DataNode> explicitNodes = null; //cache for nodes explicitly added to the datamodel
    private DatamodelCallback callback = null;

    /**
     * Internal helper class to maintain model's level
     * */
    private static class Layer extends ArrayList<DataNode> {
        int initRecordIndex; //on which record index we open the table and will iterate
        int recordIndex; //current record index which we'll move
        boolean hasExplicit;

        /**
         * Enumerate over all nodes on the current level, and check if all rowsets are on EOF
         * */
        boolean isEof() {
            // A layer is EOF when every node is past its rows; this is only tested when
            // recordIndex has not gone below initRecordIndex.
            if (recordIndex >= initRecordIndex) {
                for (DataNode node : this)
                    if (!node.isEof())
                        return false;
            }
            return true;
        }
    }
}
