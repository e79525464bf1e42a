/*
 * Integer codes for where report output goes (report body, header or footer), which pages it
 * appears on, and the tags that store both settings.
 */
package inform.agent.web.utils;

public class ReportOutputRegion {
	public static final int REPORT =		0;
	public static final int HEADER =		1;
	public static final int FOOTER =		2;

	public static final int ALL_PAGES =		0;
	public static final int FIRST_PAGE =	1;
	public static final int OTHER_PAGES =	2;

	public static final int TAG_WR_OUTPUT_REGION =			1;
	public static final int TAG_WR_OUTPUT_REGION_PAGES =	2;
}
