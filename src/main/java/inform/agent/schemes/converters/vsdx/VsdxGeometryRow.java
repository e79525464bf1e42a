/*
 * Stores one geometry row as strings: its IX, deletion flag, row type T and cells X through E,
 * plus the formulas for A and E.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxGeometryRow
{
	String ID = "";
	String Del;
	String T;
	String X;
	String Y;
	String A;
	String B;
	String C;
	String D;
	String E;
	//данные из поля формулы, пример: "Geometry1.C2/100"
	String FunctionA;
	String FunctionE;
	
	/**
	 * Overlays only the non-null fields of props, so values missing there keep their current ones.
	 */
	void applyProperties(VsdxGeometryRow props)
	{
		if (props == null)
			return;
		
		if (props.Del != null)
			Del = props.Del;
		if (props.T != null)
			T = props.T;
		if (props.X != null)
			X = props.X;
		if (props.Y != null)
			Y = props.Y;
		if (props.A != null)
			A = props.A;
		if (props.B != null)
			B = props.B;
		if (props.C != null)
			C = props.C;
		if (props.D != null)
			D = props.D;
		if (props.E != null)
			E = props.E;
		if (props.FunctionA != null)
			FunctionA = props.FunctionA;
		if (props.FunctionE != null)
			FunctionE = props.FunctionE;
	}
	
	public boolean isDel()
	{
		// Only the exact string 1 counts as deleted; null or empty do not.
		return "1".equals(Del);
	}
}
