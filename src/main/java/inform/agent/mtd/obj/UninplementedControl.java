/*
 * Form control built from type, id, bounds and options, with its type property marked not
 * storable.
 */
package inform.agent.mtd.obj;

public class UninplementedControl extends DFormControl
{
	public UninplementedControl(int type,int id,int left,int top,int right,int bottom,int options)
	{
		super(type,id,left,top,right,bottom,options);
		this.type.setStorable(false);
	}
}
