/*
 * Wraps another handler, forwarding lifecycle and server binding to it, and writes one log line
 * per request with client address, request line, status, content length and elapsed milliseconds.
 * Requests that throw are logged as errors with the exception and then rethrown.
 */
package inform.agent.web;

import inform.agent.Core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RequestLog extends AbstractHandler {
    private final Handler handler;

    public RequestLog(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void doStart() throws Exception {
        // The wrapped handler starts after this one and stops before it, in nested order.
        super.doStart();
        handler.start();
    }

    @Override
    protected void doStop() throws Exception {
        handler.stop();
        super.doStop();
    }

    @Override
    public void setServer(Server server) {
        super.setServer(server);
        handler.setServer(server);
    }

    private void log(Request rq, Response rs, long dt) {
        // A status of zero or less is logged as 404.
        int status = rs.getStatus();
        if (status <= 0)
            status = HttpServletResponse.SC_NOT_FOUND;

        Core.logger.info("{} \"{} {} {}\" {} L:{} T:{}", rq.getRemoteAddr(), rq.getMethod(), rq.getUri(), rq.getProtocol(),
                status, rs.getContentCount(), dt);
    }

    private void log(Request rq, Throwable e, long dt) {
        Core.logger.error(rq.getRemoteAddr() + " \"" + rq.getMethod() + " " + rq.getUri() + " " + rq.getProtocol() + "\" T:" + dt, e);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {
        long st = System.currentTimeMillis();

        try {
            // The success line is written only when the handler returns normally; on a throw the
            // catch logs instead.
            handler.handle(target, baseRequest, request, response);
            log(baseRequest, (Response) response, System.currentTimeMillis() - st);
        } catch (Throwable e) {
            log(baseRequest, e, System.currentTimeMillis() - st);
            // The original exception type is rethrown unchanged where the signature allows it; any
            // other checked Throwable is wrapped in a ServletException.
            if (e instanceof IOException)
                throw (IOException) e;
            if (e instanceof ServletException)
                throw (ServletException) e;
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            if (e instanceof Error)
                throw (Error) e;
            throw new ServletException(e);
        }
    }
}
