/*
 * Report output contract: one call sets the HTTP response headers, another writes the body to a
 * stream.
 */
package inform.agent.web.reports.generators;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public interface WebReportGenerator
{
	void generateHeaders(HttpServletResponse resp) throws Exception;
	void generateBody(OutputStream out, String encoding) throws Exception;
}
