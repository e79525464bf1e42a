/*
 * Lists the two save commands for a scheme object, ADD and MODIFY.
 */
package inform.agent.schemes;

public enum SaveSchemeObjectCommand {
	ADD, MODIFY;
}
