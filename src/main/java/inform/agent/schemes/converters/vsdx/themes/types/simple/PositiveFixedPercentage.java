/*
 * Narrows Percentage to values from 0 to 100 percent inclusive and rejects others at construction.
 */
package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class PositiveFixedPercentage extends Percentage {

  public static final PositiveFixedPercentage ONE_HUNDRED_PERCENT = new PositiveFixedPercentage(100_000);

  public static final PositiveFixedPercentage ZERO_PERCENT = new PositiveFixedPercentage(0);

  public PositiveFixedPercentage(int value) {
    super(value);
    final double MIN_PERCENTAGE_VALUE = 0D;
    final double MAX_PERCENTAGE_VALUE = 100D;
    // The check runs after super has stored the value, so raw input 0 to 100,000 passes, while
    // 100,001 reads as 100.001 and throws.
    if ((getPercentage() < MIN_PERCENTAGE_VALUE) || (getPercentage() > MAX_PERCENTAGE_VALUE)) {
      throw new IllegalArgumentException("value " + value + " is out of valid range [0%, 100%]");
    }
  }
}
