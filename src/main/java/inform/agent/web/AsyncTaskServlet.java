/*
 * Reports, as JSON, the state of a background Future stored in the caller's session under the id
 * taken from the first path segment. The reply is RUNNING, DONE or an error, together with a
 * "changes" array filled by FutureInfo.poolJSON when the Future is a FutureInfo. A "cancel"
 * parameter cancels the task with interruption before its state is read.
 */
package inform.agent.web;

import inform.agent.Core;

import java.io.PrintWriter;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncTaskServlet extends AsmoServlet {
  public AsyncTaskServlet() {
    super(Type.JSON);
  }

  @Override
  protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
    resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
    // Set before getWriter, which fixes the charset the writer encodes with.
    resp.setCharacterEncoding("UTF-8");
    PrintWriter w = resp.getWriter();
    String asyncId = null;
    try {
      // A path info of "/abc" splits into "" and "abc", so index 1 holds the id. A null path info
      // or one with no segment ends in NOTFOUND.
      String[] path = req.getPathInfo().split("/");
      asyncId = path[1];
    } catch (NullPointerException | IndexOutOfBoundsException e) {
      w.append(JSON.mkError("NOTFOUND"));
      return;
    }
    // getSession() does not create a session, so a caller without one gets NOTFOUND.
    Session session = (Session) req.getSession();
    if (session == null || null == asyncId) {
      w.append(JSON.mkError("NOTFOUND"));
      return;
    }
    Future<?> f = session.store().get(asyncId, Object.class);
    if (f == null)
      w.append(JSON.mkError("NOTFOUND"));
    else {
      if (req.getParameter("cancel") != null)
        f.cancel(true);
      // The changes are taken before the state check, so every reply, including an error, carries
      // them.
      String changes = f instanceof FutureInfo ? ((FutureInfo) f).poolJSON() : "";
      if (f.isDone())
        if (f.isCancelled())
          w.append("{\"error\":\"Отменено\",\"changes\":[").append(changes).append("]}");
        else
          try {
            // get() is called only to surface the task's failure; its result is discarded, and a
            // failure is serialized by JSON.toString.
            f.get();
            w.append("{\"state\":\"DONE\",\"changes\":[").append(changes).append("]}");
          } catch (Throwable e) {
            Core.logger.error(null, e);
            w.append("{\"error\":").append(JSON.toString(e)).append(",\"changes\":[").append(changes).append("]}");
          }
      else
        w.append("{\"state\":\"RUNNING\",\"changes\":[").append(changes).append("]}");
    }
    w.flush();
  }
}
