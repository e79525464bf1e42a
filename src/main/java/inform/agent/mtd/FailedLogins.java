/*
 * Counts calls to registerLogin per user id and records the time of the latest call. All methods
 * synchronize on the instance. The map is created on the first registration and set back to null
 * when its last entry is removed, so a null map means that nothing is tracked.
 */
package inform.agent.mtd;

import inform.adt.collections.DoubleHash;

public class FailedLogins {

    public static class Props {
        public final int count;
        public final long time;

        private Props() {
            this.count = 0;
            this.time = 0L;
        }

        private Props(Item item) {
            this.count = item.count;
            this.time = item.time;
        }
    }

    /**
     * Shared zero result, returned whenever a user has no entry or is under the threshold.
     */
    private final Props empty = new Props();

    /**
     * Reports a snapshot only once the count reaches maxCount. With maxCount 3, two registrations
     * return the zero Props and the third returns count 3 with its time.
     */
    public synchronized Props getCount(double userId, int maxCount) {
        if (logins == null) {
            return empty;
        }
        Item item = logins.get(userId);
        return item != null && item.count >= maxCount ? new Props(item) : empty;
    }

    /**
     * A new entry starts at count 1 through the Item constructor; later calls increment the count
     * and refresh the time.
     */
    public synchronized void registerLogin(double userId) {
        if (logins == null) {
            logins = new DoubleHash<>();
            logins.add(new Item(userId));
        } else {
            Item item = logins.get(userId);
            if (item == null) {
                logins.add(new Item(userId));
            } else {
                item.count++;
                item.time = System.currentTimeMillis();
            }
        }
    }

    public synchronized void dropLogin(double userId) {
        if (logins == null) {
            return;
        }
        // Removing the last entry drops the map, keeping isEmpty a simple null check.
        logins.remove(userId);
        if (logins.empty()) {
            logins = null;
        }
    }

    public synchronized void clear() {
        logins = null;
    }

    public synchronized boolean isEmpty() {
        return logins == null;
    }

    private static class Item implements DoubleHash.Entry {
        final double userId;
        int count;
        long time;

        Item(double userId) {
            this.userId = userId;
            this.count = 1;
            this.time = System.currentTimeMillis();
        }

        @Override
        public double key() {
            return userId;
        }
    }

    private DoubleHash<Item> logins = null;
}
