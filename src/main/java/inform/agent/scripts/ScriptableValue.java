/*
 * Lets a script value return its underlying raw object and report whether it is ignored.
 */
package inform.agent.scripts;

public interface ScriptableValue
{
public Object getRawValue();

public boolean getIsIgnored();
}
