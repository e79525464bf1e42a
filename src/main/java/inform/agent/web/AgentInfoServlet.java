/*
 * Answers every request with a plain-text body made of '#' followed by Ini.ClientConnectionPort,
 * marked not to be stored by caches; any failure is reported through the RAW handling inherited
 * from AsmoServlet.
 */
package inform.agent.web;

import inform.agent.Ini;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentInfoServlet extends AsmoServlet {
  @Override
  protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Content-Type", "text");
    response.setCharacterEncoding("ISO-8859-1");

    PrintWriter w = response.getWriter();
    w.append('#').append(String.valueOf(Ini.ClientConnectionPort));
  }
}
