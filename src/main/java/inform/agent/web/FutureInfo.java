/*
 * Declares one method, poolJSON, which returns a String.
 */
package inform.agent.web;

public interface FutureInfo {

    String poolJSON();

}
