/*
 * Plain holder for a page layer's ID, names, colour and state; layers start visible and unlocked,
 * and only the name has a public setter.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxLayer
{
	String	ID;
	String	Name;
	String  NameUniv;
	String	Color;
	String	ColorTrans;
	boolean	Visible		= true;
	boolean	Lock		= false;

	public String getID()
	{
		return ID;
	}

	public String getName()
	{
		return Name;
	}

	public String getNameUniv()
	{
		return NameUniv;
	}

	public String getColor()
	{
		return Color;
	}

	public String getColorTrans()
	{
		return ColorTrans;
	}

	public boolean isVisible()
	{
		return Visible;
	}

	public boolean isLock()
	{
		return Lock;
	}

	public void setName(String value)
	{
		Name = value;
	}
}
