/*
 * Holds the string fields of one connect record between two sheets.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxConnect {
	public String FromSheet;
	public String FromPart;
	public String ToSheet;
	public String ToCell;
	public String ToPart;
}
