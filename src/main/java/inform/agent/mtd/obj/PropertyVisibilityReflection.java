/*
 * Single-method contract by which an implementer decides whether a property is shown.
 */
package inform.agent.mtd.obj;

public interface PropertyVisibilityReflection
{
	///
	///reflects property visibility
	///
	public abstract boolean isPropVisible(DProperty prop);
}
