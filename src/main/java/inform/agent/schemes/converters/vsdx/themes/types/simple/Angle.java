package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class Angle {

  static final double ONE_DEGREE = 60_000D;

  private final int angleValue;

  /**
   * @param value The angle measured in 1/60,000 of a degree
   *                (360 degrees means the entire amount of possible rotation).
   */
  public Angle(int value) {
    angleValue = value;
  }

  /**
   * Calculate degrees.
   * 
   * @return Degrees
   */
  public double getDegrees() {
    // Example: a value of 5,400,000 gives 90.0 degrees; negative values give negative degrees.
    return angleValue / ONE_DEGREE;
  }

  /**
   * Calculate rotation angle in radians.
   * 
   * @return Radians
   */
  public double getRadians() {
    return Math.toRadians(getDegrees());
  }

  public boolean isZeroAngle() {
    return angleValue == 0;
  }

  public boolean isRightAngle() {
    // The int is widened to double for the comparison, so this matches exactly 5,400,000 and not
    // other full turns such as 450 degrees.
    return angleValue == 90 * ONE_DEGREE;
  }

  @Override
  public String toString() {
    return "" + getDegrees() + "\u00b0";
  }

}
