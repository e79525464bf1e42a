/*
 * Base counters for a profiled item, namely records, accesses, requests and total request time,
 * together with a text report and an ordering used to sort reports. Subclasses override the
 * counter methods to forward each update to a parent profile as well.
 */
package inform.agent.scripts.stat;

public class ProfileItem implements Comparable<ProfileItem> {
    protected int recordCount = 0;
    protected int accessCount = 0;
    protected long requestCount = 0;
    protected long requestTime = 0;

    public ProfileItem() {
    }

    public void addRecordCount(int recordCount) {
        this.recordCount += recordCount;
    }

    public void incRecordCount() {
        this.recordCount++;
    }

    public void addAccessCount() {
        this.accessCount++;
    }

    public void addRequestTime(long requestTime) {
        this.requestTime += requestTime;
        this.recordCount++;
    }

    public void addRequestCount() {
        this.requestCount++;
    }

    /**
     * Orders descending: larger request time sorts first, ties go to larger request count. E.g.
     * times 500 and 200 give -1 for the 500 item, placing it ahead; a null argument returns 1, so
     * it sorts before this item.
     */
    @Override
    public int compareTo(ProfileItem p) {
        if (p == null)
            return 1;
        if (requestTime < p.requestTime)
            return 1;
        if (requestTime > p.requestTime)
            return -1;
        if (requestCount < p.requestCount)
            return 1;
        if (requestCount > p.requestCount)
            return -1;
        return 0;
    }

    public void getProfile(StringBuilder profile) {
        // Request time is divided by 1000 and labelled seconds, so stored values are in
        // milliseconds; e.g. 1500 prints as "1.5 s".
        profile.append("          request time:  ")
                .append(requestTime/1000d)
                .append(" s\n");
        profile.append("          request count: ")
                .append(requestCount)
                .append('\n');
        profile.append("          record count:  ")
                .append(recordCount)
                .append('\n');
        // No trailing newline is written here; callers append one after each item.
        profile.append("          access count:  ")
                .append(accessCount);
    }
}
