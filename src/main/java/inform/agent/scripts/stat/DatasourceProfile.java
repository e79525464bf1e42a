/*
 * Counts statistics for one datasource, keyed by its integer uid, and mirrors every counter update
 * into the DataNodeProfile of its node so node totals grow with it. The node id is copied at
 * construction only for printing, and filterId appears in the report only when nonzero.
 */
package inform.agent.scripts.stat;

import inform.adt.collections.IntegerHash;

public class DatasourceProfile extends ProfileItem implements IntegerHash.Entry {
    private final int uid;
    private final double nodeId;
    private final double filterId;
    private final DataNodeProfile nodeStat;

    public DatasourceProfile(int uid, DataNodeProfile nodeStat, double filterId) {
        this.uid = uid;
        this.nodeId = nodeStat.getNodeId();
        this.filterId = filterId;
        this.nodeStat = nodeStat;
    }

    @Override
    public int key() {
        return uid;
    }

    @Override
    public void getProfile(StringBuilder profile) {
        profile.append("      Datasource (id: ").append(uid)
                .append(", nodeId: ").append((long)nodeId);
        // A filter id of 0 is treated as no filter and omitted from the header.
        if (filterId != 0d)
            profile.append(", filterId: ").append((long)filterId);

        profile.append("):\n");

        super.getProfile(profile);
    }

    /**
     * Each counter override updates this profile through super first and then sends the same
     * update to the shared node profile; a counter method added to ProfileItem without a matching
     * override here would leave node totals short.
     */
    @Override
    public void addAccessCount() {
        super.addAccessCount();
        nodeStat.addAccessCount();
    }

    @Override
    public void addRecordCount(int recordCount) {
        super.addRecordCount(recordCount);
        nodeStat.addRecordCount(recordCount);
    }

    @Override
    public void addRequestCount() {
        super.addRequestCount();
        nodeStat.addRequestCount();
    }

    @Override
    public void addRequestTime(long requestTime) {
        super.addRequestTime(requestTime);
        nodeStat.addRequestTime(requestTime);
    }

    @Override
    public void incRecordCount() {
        super.incRecordCount();
        nodeStat.incRecordCount();
    }
}
