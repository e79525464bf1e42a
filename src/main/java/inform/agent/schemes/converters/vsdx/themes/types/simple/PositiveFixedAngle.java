package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class PositiveFixedAngle extends Angle {

  public static final PositiveFixedAngle ZERO_ANGLE = new PositiveFixedAngle(0);

  /**
   * @param value The angle as a positive fixed angle measured in 1/60,000 of a
   *                degree
   *                (360 degrees means the entire amount of possible rotation).
   */
  public PositiveFixedAngle(int value) {
    super(value);
    final int MIN_ANGLE_VALUE = 0;
    final int MAX_ANGLE_VALUE = (int) (360 * ONE_DEGREE);
    // Zero is allowed but a full turn is not: the accepted range is 0 up to 21,599,999, and
    // 21,600,000 throws.
    if ((value < MIN_ANGLE_VALUE) || (value >= MAX_ANGLE_VALUE)) {
      throw new IllegalArgumentException("value " + value + " is out of valid range [" + MIN_ANGLE_VALUE + ", "
          + MAX_ANGLE_VALUE + "]");
    }
  }
}
