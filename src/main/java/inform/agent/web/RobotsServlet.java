/*
 * Serves a robots.txt body that tells every crawler to stay away from the whole site.
 */
package inform.agent.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RobotsServlet extends AsmoServlet {

	@Override
	protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		response.getWriter().write("User-agent: *\n"
								   + "Disallow: /\n");
	}

}
