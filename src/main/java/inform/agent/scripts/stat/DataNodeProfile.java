/*
 * Holds counters for one table node, keyed in a DoubleHash by its numeric id. Datasource and
 * directory profiles forward every update into a shared instance, so it carries totals across all
 * of them.
 */
package inform.agent.scripts.stat;

import inform.adt.collections.DoubleHash;

public class DataNodeProfile extends ProfileItem implements DoubleHash.Entry {
    private final double nodeId;

    public DataNodeProfile(double nodeId) {
        this.nodeId = nodeId;
    }

    public double getNodeId() {
        return nodeId;
    }

    @Override
    public double key() {
        return nodeId;
    }

    @Override
    public void getProfile(StringBuilder profile) {
        // The double id is cast to long so it prints as a whole number, e.g. 42.0 prints as 42.
        profile.append("    Table node (").append((long) this.nodeId).append("):\n");
        super.getProfile(profile);
    }
}
