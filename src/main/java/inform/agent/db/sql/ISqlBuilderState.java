/*
 * Exposes a builder's current state as a string through one getter.
 */
package inform.agent.db.sql;

public interface ISqlBuilderState
{
	String getCurrentState();
}
