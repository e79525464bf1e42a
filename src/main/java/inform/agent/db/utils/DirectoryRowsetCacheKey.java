/*
 * Immutable cache key made of a table and an optional actual point. equals and hashCode cover all
 * three fields, so a key built without a point never equals one built with point 0. The isEqual
 * methods test a key against a table, with or without a point, without building a second key.
 */
package inform.agent.db.utils;

import inform.agent.db.TableDescriptor;

public final class DirectoryRowsetCacheKey {
    public final TableDescriptor table;
    public final boolean hasActualPoint;
    public final double actualPoint;

    public DirectoryRowsetCacheKey(TableDescriptor table) {
        this.table = table;
        this.hasActualPoint = false;
        this.actualPoint = 0;
    }

    public DirectoryRowsetCacheKey(double actualPoint, TableDescriptor table) {
        this.table = table;
        hasActualPoint = true;
        this.actualPoint = actualPoint;
    }

    public boolean isEqual(TableDescriptor table) {
        if (hasActualPoint) return false;
        return (actualPoint == actualPoint) && (this.table.equals(table));
    }

    /**
     * True only for a key built with a point, when both the point and the table match.
     */
    public boolean isEqual(double actualPoint, TableDescriptor table) {
        if (hasActualPoint) {
            return (this.actualPoint == actualPoint) && (this.table.equals(table));
        } else return false;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (obj.getClass() != DirectoryRowsetCacheKey.class)) return false;
        DirectoryRowsetCacheKey that = (DirectoryRowsetCacheKey)obj;
        return (this.hasActualPoint == that.hasActualPoint) && (this.actualPoint == that.actualPoint) && this.table.equals(that.table);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + this.table.hashCode();
        hash = 89 * hash + (this.hasActualPoint ? 1 : 0);
        // Folds the 64-bit pattern of the point into an int by XOR of its upper and lower halves.
        hash = 89 * hash + (int) (Double.doubleToLongBits(this.actualPoint) ^ (Double.doubleToLongBits(this.actualPoint) >>> 32));
        return hash;
    }
}
