/*
 * Holds a master's attributes and its own shape collection, bound at construction to the Vsdx it
 * belongs to.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxMaster
{
	public String	ID;
	public String	Name;
	public String	PageScale;
	public String	DrawingScale;
	public boolean	isHidden;
	public boolean	isPatternFlags;
	public VsdxShapes shapes				= new VsdxShapes();
	final Vsdx vsdx;

	public VsdxMaster(Vsdx vsdx)
	{
		this.vsdx = vsdx;
	}
}
