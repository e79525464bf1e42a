/*
 * Maps an ID to a correlation value as a double.
 */
package inform.agent.mtd.nodes;

public interface Correlations {

    public double getCorrelation(double id);

}
