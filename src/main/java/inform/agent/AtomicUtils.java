/*
 * Raises a shared int to at least a given value with compare-and-set retries, for both
 * field-updater and AtomicInteger targets.
 */
package inform.agent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class AtomicUtils
{
    public static <T> void updateMaximum(AtomicIntegerFieldUpdater<T> max, int val, AtomicIntegerFieldUpdater<T> alter, T obj)
    {
        for (;;)
        {
            int max_cur = max.get(obj);
            if (val <= max_cur) { return; }
            if (max.compareAndSet(obj, max_cur, val)) { return; }
            // After a lost race the candidate is reloaded from alter rather than kept, so the
            // retry compares alter's current value with the new maximum.
            val = alter.get(obj);
        }
    }

    public static void updateMaximum(AtomicInteger max, int val, AtomicInteger alter)
    {
        for (;;)
        {
            int max_cur = max.get();
            if (val <= max_cur) { return; }
            if (max.compareAndSet(max_cur, val)) { return; }
            val = alter.get();
        }
    }

}
