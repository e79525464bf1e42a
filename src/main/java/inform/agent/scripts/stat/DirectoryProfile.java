/*
 * Tracks statistics for directory access to one node, keyed by that node's id, and forwards every
 * counter update to the shared DataNodeProfile just as datasource profiles do. Its report section
 * is written only once at least one counter has moved from zero.
 */
package inform.agent.scripts.stat;

import inform.adt.collections.DoubleHash;

public class DirectoryProfile extends ProfileItem implements DoubleHash.Entry {
    private final double nodeId;
    private final DataNodeProfile nodeStat;

    public DirectoryProfile(DataNodeProfile nodeStat) {
        nodeId = nodeStat.getNodeId();
        this.nodeStat = nodeStat;
    }

    @Override
    public double key() {
        return nodeId;
    }

    @Override
    public void getProfile(StringBuilder profile) {
        // A directory that was registered but never counted prints nothing, so unused entries
        // don't clutter the report.
        if (recordCount != 0 || accessCount != 0
                || requestCount != 0 || requestTime != 0) {
            profile.append("      Directory (: ").append((long)nodeId).append("):\n");
            super.getProfile(profile);
        }
    }

    /**
     * Every counter override updates this profile and then the shared node profile, keeping node
     * totals consistent with the directory's own.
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
