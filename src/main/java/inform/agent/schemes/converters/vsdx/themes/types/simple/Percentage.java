/*
 * Holds a percentage in thousandths of a percent; for example 50,000 reads as 50.0 percent and as
 * fraction 0.5.
 */
package inform.agent.schemes.converters.vsdx.themes.types.simple;

public class Percentage {

  public static final Percentage ONE_HUNDRED_PERCENT = new Percentage(100_000);

  private final int value;

  public Percentage(int value) {
    this.value = value;
  }

  public double getPercentage() {
    return value / 1000D;
  }

  @Override
  public String toString() {
    return "" + getPercentage() + "%";
  }

  public double getFraction() {
    return getPercentage() / 100D;
  }

}
