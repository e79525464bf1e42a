/*
 * Declares an empty interface with no constants or methods.
 */
package inform.agent.mtd.obj;

public interface DConsts
{
}
