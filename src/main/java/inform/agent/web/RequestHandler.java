/*
 * Keeps a registry of the web requests being handled right now, one entry per handling thread, so
 * gatherTelemetry can report each one's id, age, session and thread state. doHandle registers the
 * entry before dispatching and removes it in a finally block, so a failing request leaves nothing
 * behind. All access goes through the map's monitor.
 */
package inform.agent.web;

import inform.agent.am.Telemeter;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletHandler;

public class RequestHandler extends ServletHandler {

    private static class Rq {
        final long started;
        final int id;
        final Session session;

        public Rq(Session session) {
            this.started = System.currentTimeMillis();
            this.id = Telemeter.genId();
            this.session = session;
        }
    }

    private static final Map<Thread, Rq> REQUESTS = new IdentityHashMap<>();

    @Override
    public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {
        final Thread thread = Thread.currentThread();

        synchronized (REQUESTS) {
            // getSession() creates a session when the request has none, so every entry carries
            // one.
            REQUESTS.put(thread, new Rq((Session) request.getSession()));
        }

        try {
            super.doHandle(target, baseRequest, request, response);
        } finally {
            synchronized (REQUESTS) {
                REQUESTS.remove(thread);
            }
        }
    }

    static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
        // The lock is held while the gatherer runs, so requests starting or ending meanwhile wait;
        // age is gatherer.time() minus the recorded start millis.
        synchronized (REQUESTS) {
            for (Map.Entry<Thread, Rq> e : REQUESTS.entrySet()) {
                final Thread thread = e.getKey();
                final Rq rq = e.getValue();
                gatherer.webRequest(rq.id, gatherer.time() - rq.started, rq.session, thread.getState().toString(), thread);
            }
        }
    }
}
