/*
 * Integer codes for the summary functions a report cell can apply, such as sum, count, min, max
 * and average, and the tags that store a cell's summary function and key.
 */
package inform.agent.web.utils;

public class Summary {
	public static final int sfNone =			0;
	public static final int sfSum =				1;
	public static final int sfCount =			2;
	public static final int sfMin =				3;
	public static final int sfMax = 			4;
	public static final int sfCalcWith =		5;
	public static final int sfTotal =			6;
	public static final int sfAverage =			7;
	public static final int sfCountDistinct =	8;
	public static final int sfIncSum =			9;

	public static final int TAG_REPORT_CELL_SUMMARY_FUNCTION =	1;
	public static final int TAG_REPORT_CELL_SUMMARY_KEY =		2;
}
