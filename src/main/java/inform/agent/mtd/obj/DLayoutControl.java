/*
 * Declares one accessor that returns an object's layout type as an int.
 */
package inform.agent.mtd.obj;

public interface DLayoutControl {

    public abstract int getLayoutType();
    
}
