/*
 * Supplies a time-zone offset as an int, with units left to implementations.
 */
package inform.adt;

public interface TimeZoneHost {
    int getTimeZoneOffset();
}
