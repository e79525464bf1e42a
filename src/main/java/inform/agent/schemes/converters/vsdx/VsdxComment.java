/*
 * Holds one parsed comment entry, with its edit time as a number.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxComment {
	public String Autor;
	public String PageID;
	public String ShapeID;
	public double EditDate;
	public String Text;
}
