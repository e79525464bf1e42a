/*
 * Integer codes for suppressing empty or zero values.
 */
package inform.agent.web.utils;

public class Suppress {
	public static final int SUPPRESS_EMPTY =	1;
	public static final int SUPPRESS_ZERO =		2;
}
