/*
 * Non-visual component that keeps its type but marks the type property not storable.
 */
package inform.agent.mtd.obj;

public class UnimplementedComponent extends NonVisualComponent
{
	public UnimplementedComponent(int type,int id,int options)
	{
		super(type,id,options);
		this.type.setStorable(false);
	}
}
