/*
 * Base class for the agent's servlets. service casts the request and response to their HTTP types
 * and runs the subclass's execute. Any exception it throws is routed to the Type fixed at
 * construction, which renders it as plain text, HTML or JSON, or rethrows it for SOAP.
 * ClientRequestErrorException is sent as a client error and any other Throwable as a server error.
 * WithSession adds a step before execute: it gets the Session, authenticates the user and
 * revalidates the user's node. A denied or missing user goes to sendInsufficientPrivilegies, which
 * answers 403, or for HTML asks the session to request authentication.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.common.Exceptions;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AsmoServlet extends GenericServlet {
  /**
   * Subclasses throw this for a bad request. service and WithSession.execute catch it ahead of
   * other throwables, so it is sent through sendClientError rather than sendServerError.
   */
  protected static class ClientRequestErrorException extends InformException {
    public ClientRequestErrorException(String message) {
      super(message);
    }
  }

  /**
   * Each constant supplies the three response strategies; a servlet picks one through its
   * constructor, and AsmoServlet() picks RAW.
   */
  protected enum Type {
    RAW {
      @Override
      void sendServerError(HttpServletResponse resp, Throwable e) throws Throwable {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // setHeader replaces any Content-disposition that the handler set before failing, so the
        // error text is not served under that earlier header.
        resp.setHeader("Content-disposition", "");
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("WINDOWS-1251");
        // This writes through getOutputStream. If the handler already called getWriter, the
        // container throws IllegalStateException here, and service logs that as send-error.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        e.printStackTrace(out);
        out.flush();
      }

      @Override
      void sendClientError(HttpServletResponse resp, Throwable e) throws Throwable {
        // Answers 404 with an empty text body; the exception's text is not written.
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setHeader("Content-disposition", "");
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("WINDOWS-1251");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.flush();
      }

      @Override
      void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      }
    },
    HTML {
      @Override
      void sendServerError(HttpServletResponse resp, Throwable e) throws Throwable {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setHeader("Content-disposition", "");
        resp.setContentType("text/html");
        resp.setCharacterEncoding("WINDOWS-1251");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.println("<!DOCTYPE html><html><head><meta charset=\"windows-1251\"><title>" + Ini.AgentName + " | Ошибка</title></head>");
        out.println("<body><pre style='color:maroon'>");
        out.println("Agent: " + Ini.AgentName);
        StringWriter tmp = new StringWriter();
        e.printStackTrace(new PrintWriter(tmp, true));
        // The stack trace goes inside a pre block, so '<' is escaped to keep the trace from
        // opening tags.
        out.append(tmp.toString().replaceAll("<", "&lt;"));
        String msg = e.getMessage();
        // A null message falls back to toString, so the alert always has text.
        if (msg == null) msg = e.toString();
        // escape the message for a single-quoted JavaScript string inside a script block
        msg = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")
            .replace("<", "\\x3c");
        // The escaped "\\n" in the Java literal becomes a JavaScript \n, so the alert shows
        // "Ошибка:" on its own line. A message such as a'b arrives already escaped as a\'b.
        out.println("</pre><script>alert('Ошибка:\\n" + msg + "')</script></body></html>");
        out.flush();
      }

      @Override
      void sendClientError(HttpServletResponse resp, Throwable e) throws Throwable {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setHeader("Content-disposition", "");
        resp.setContentType("text/html");
        resp.setCharacterEncoding("WINDOWS-1251");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.println("<!DOCTYPE html><html><head><meta charset=\"windows-1251\"><title>Ошибка</title></head>");
        out.println("<body><pre style='color:maroon'>");
        out.println("Agent: " + Ini.AgentName);
        String msg = e.getMessage();
        // '&' is escaped before '<' so the "&lt;" produced is not escaped again. For example,
        // "a<b&c" becomes "a&lt;b&amp;c".
        if (msg != null) out.print(msg.replace("&", "&amp;").replace("<", "&lt;"));
        out.println("</pre></body></html>");
        out.flush();
      }

      @Override
      void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
        // HTML clients are not sent a bare 403; the session is asked to start authentication, with
        // root() passed through unchanged.
        session.requestAuthentification(request, response, false, root);
      }
    },
    JSON {
      @Override
      void sendServerError(HttpServletResponse resp, Throwable e) throws Throwable {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("WINDOWS-1251");
        StringBuilder detailing = new StringBuilder(), callstack = new StringBuilder();
        // Exceptions.toString returns the message and fills the detailing and callstack builders
        // passed in.
        String message = Exceptions.toString(e, detailing, callstack);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.append("{\"message\":").append(inform.agent.web.JSON.toString(message));
        // The server-error "debug" field holds the detailing, a newline, then the call stack. The
        // client-error variant below sends the detailing only.
        detailing.append('\n').append(callstack);
        out.append(",\"debug\":").append(inform.agent.web.JSON.toString(detailing.toString())).append('}');
        out.flush();
      }

      @Override
      void sendClientError(HttpServletResponse resp, Throwable e) throws Throwable {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("WINDOWS-1251");
        StringBuilder detailing = new StringBuilder(), callstack = new StringBuilder();
        String message = Exceptions.toString(e, detailing, callstack);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.append("{\"message\":").append(inform.agent.web.JSON.toString(message));
        out.append(",\"debug\":").append(inform.agent.web.JSON.toString(detailing.toString())).append('}');
        out.flush();
      }

      @Override
      void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      }
    },
    SOAP {
      @Override
      void sendServerError(HttpServletResponse resp, Throwable e) throws Throwable {
        // A status of 400 or more that is already set is kept; anything lower becomes 500. The
        // exception is then rethrown, so service logs it as send-error and the container sees the
        // status.
        if (resp.getStatus() < HttpServletResponse.SC_BAD_REQUEST)
          resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        throw e;
      }

      @Override
      void sendClientError(HttpServletResponse resp, Throwable e) throws Throwable {
        // Only a status of 500 or more is lowered to 400; a lower status is left as it is. When
        // this runs inside WithSession.execute, the rethrow reaches service, which calls
        // sendClientError again and logs the second rethrow.
        if (resp.getStatus() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
          resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        throw e;
      }

      @Override
      void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      }
    };

    abstract void sendServerError(HttpServletResponse resp, Throwable e) throws Throwable;

    abstract void sendClientError(HttpServletResponse resp, Throwable e) throws Throwable;

    abstract void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable;
  }

  /**
   * Fixed per servlet instance; it decides how every error of every request is rendered.
   */
  protected final Type type;

  /**
   * Subclasses implement the three-argument execute and receive an authenticated Session. Denied
   * access and client errors raised during authentication or execution are answered here; anything
   * else reaches service as a server error.
   */
  public static abstract class WithSession extends AsmoServlet {
    public WithSession(Type type) {
      super(type);
    }

    /**
     * Carries a null message; throwing it from authentication or execute leads to
     * sendInsufficientPrivilegies.
     */
    protected static class InsufficientPrivilegiesException extends InformException {
      public InsufficientPrivilegiesException() {
        super(null);
      }
    }

    /**
     * Denied unless every bit of permissions is present in the account's mask. With permissions
     * 0b101 and mask 0b100, mask & permissions is 0b100, which is not 0b101, so access is denied.
     * Permissions of 0 are never denied.
     */
    protected static boolean isAccessDenied(Node node, int permissions, AccountNode account) {
      int mask = Security.calculateAccessMask(node, account, account.effectiveGroups());
      return (mask & permissions) != permissions;
    }

    protected abstract void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable;

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
      // getSession(true) creates a session when none exists. The cast needs the container to hand
      // out Session objects; otherwise ClassCastException is reported as a server error.
      Session session = (Session) request.getSession(true);
      Session.User user = null;
      try {
        user = session.processAuthentification(request, response);
      } catch (InsufficientPrivilegiesException e) {
        Core.logger.error(null, e);
        type.sendInsufficientPrivilegies(request, response, session, root());
        return;
      } catch (ClientRequestErrorException e) {
        Core.logger.error("Client request error: ", e);
        type.sendClientError(response, e);
        return;
      }
      // A null user from authentication is handled the same way as
      // InsufficientPrivilegiesException.
      if (user == null) {
        type.sendInsufficientPrivilegies(request, response, session, root());
        return;
      }
      // The user's node is revalidated before every execution, not only at login.
      user.revalidateNode();
      try {
        execute(request, response, session);
      } catch (InsufficientPrivilegiesException e) {
        Core.logger.error(null, e);
        type.sendInsufficientPrivilegies(request, response, session, root());
      } catch (ClientRequestErrorException e) {
        Core.logger.error("Client request error: ", e);
        type.sendClientError(response, e);
      }
    }

  }

  /**
   * The type cannot change after construction.
   */
  public AsmoServlet(Type type) {
    this.type = type;
  }

  public AsmoServlet() {
    this(Type.RAW);
  }

  /**
   * Passed to sendInsufficientPrivilegies; it is empty here and subclasses may override it.
   */
  protected String root() {
    return "";
  }

  /**
   * Declared final so subclasses cannot skip the exception-to-response mapping. The casts sit
   * outside the try, so a request that is not HTTP fails with ClassCastException straight to the
   * container.
   */
  @Override
  public final void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    try {
      execute(req, res);
    } catch (ClientRequestErrorException e) {
      Core.logger.error(getClass().getSimpleName(), e);
      try {
        type.sendClientError(res, e);
      } catch (Throwable t) {
        Core.logger.error("send-error", t);
      }
    } catch (Throwable e) {
      // Any Throwable other than ClientRequestErrorException, including Errors, becomes a server
      // error. A failure while sending it is logged and not propagated.
      Core.logger.error(getClass().getSimpleName(), e);
      try {
        type.sendServerError(res, e);
      } catch (Throwable t) {
        Core.logger.error("send-error", t);
      }
    }
  }

  protected abstract void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable;
}
