/*
 * Declares an empty class that holds no fields, state or behavior.
 */
package inform.agent.mtd;

public class GetServerInfo {
}
