/*
 * Implements TimeZoneHost by returning the fixed offset passed to its constructor, never changed
 * afterwards.
 */
package inform.adt;

public class TimeZoneOffsetHost implements TimeZoneHost {
    public TimeZoneOffsetHost(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    @Override
    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    private final int timeZoneOffset;
}
