/*
 * Public mutable date and time fields with no range checks; clear sets every field to zero.
 */
package inform.adt;

public class TimeInfo {
    public int mseconds;
    public int second;
    public int minute;
    public int hour;
    public int day;
    public int month;
    public int year;

    @SuppressWarnings ("MethodDoesntCallSuperMethod")
    public void clear() {
        mseconds = 0;
        second = 0;
        minute = 0;
        hour = 0;
        day = 0;
        month = 0;
        year = 0;
    }
}
