package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class FixedAngle extends Angle {

  public static final FixedAngle ZERO_ANGLE = new FixedAngle(0);

  /**
   * @param value Value in 1/60,000ths of a degree of rotation, strictly between
   *                -90 and 90 degrees.
   */
  public FixedAngle(int value) {
    // The range is checked after super(value) because a constructor must call super first; an
    // invalid value throws before the object can be used.
    super(value);
    final int MAX_ANGLE_VALUE = (int) (90 * ONE_DEGREE);
    final int MIN_ANGLE_VALUE = -MAX_ANGLE_VALUE;
    // Both ends are exclusive: exactly -90 or 90 degrees (±5,400,000) is rejected, although the
    // message prints the bounds in brackets.
    if ((value <= MIN_ANGLE_VALUE) || (value >= MAX_ANGLE_VALUE)) {
      throw new IllegalArgumentException("value " + value + " is out of valid range [" + MIN_ANGLE_VALUE + ", "
          + MAX_ANGLE_VALUE + "]");
    }
  }
}
