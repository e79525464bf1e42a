/*
 * Validates and holds a non-negative length in EMU, and converts it to inches.
 */
package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class PositiveCoordinate {

  public static final PositiveCoordinate ZERO_LENGTH = new PositiveCoordinate(0L);

  /**
   * The coordinate value in EMU.
   */
  private final long coordinateValue;

  public PositiveCoordinate(long value) {
    final long MIN_POSITIVE_COORDINATE_VALUE = 0L;
    final long MAX_POSITIVE_COORDINATE_VALUE = 27_273_042_316_900L;
    // Both bounds are inclusive, so zero is allowed; a value outside them throws before the field
    // is set.
    if ((value < MIN_POSITIVE_COORDINATE_VALUE) || (value > MAX_POSITIVE_COORDINATE_VALUE)) {
      throw new IllegalArgumentException("value " + value + " is out of valid range ["
          + MIN_POSITIVE_COORDINATE_VALUE + ", " + MAX_POSITIVE_COORDINATE_VALUE + "]");
    }
    coordinateValue = value;
  }

  public double getInches() {
    // 914,400 EMU make one inch, so 1,828,800 EMU gives 2.0.
    return coordinateValue / 914_400D;
  }

  @Override
  public String toString() {
    return "" + coordinateValue + "EMU";
  }
}
