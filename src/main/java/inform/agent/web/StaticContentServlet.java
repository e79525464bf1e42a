/*
 * Serves files from the /WEB-ROOT classpath folder by request path. A path ending in core.js is
 * read as text, its '{USER}' placeholder is replaced by the session user as JSON, and it is sent
 * uncached. Any other path is streamed as bytes with a MIME type from the servlet context, a
 * one-minute cache and an ETag fixed to the agent JAR version. The server answers 304 when the
 * client already holds that ETag, and 404 when the path is null or no resource exists.
 */
package inform.agent.web;

import inform.agent.AgentJARVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * static content servlet;
 * this is mainly core.js and then some.
 *
 */
public class StaticContentServlet extends AsmoServlet {

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
        String path = req.getPathInfo();
        if(path != null)
            if (path.endsWith("core.js")) {
                resp.setHeader("Cache-Control", "no-store");  // always deliver latest state of user
                resp.setHeader("Content-Type", "text/javascript");
                // resource has {USER} for the current user definition
                String res = Resource.asString(getClass(), "/WEB-ROOT"+path, root());
                // Creates a session if none exists, so the script always gets a user.
                Session.User user = ((Session) req.getSession(true)).user();
                res = res.replace("'{USER}'", JSON.toString(user));
                // Set before getWriter so the text is encoded in windows-1251.
                resp.setCharacterEncoding("WINDOWS-1251");
                resp.getWriter().append(res);
                return;
            }
        resp.setHeader("Cache-Control", "max-age=60");     // default expires
        String eTag = AgentJARVersion.ETAG;
        resp.setHeader("ETag", eTag);
        String ifNoneMatch = req.getHeader("If-None-Match");

        // All other files share one ETag, so a client holding the current JAR's tag gets 304 for
        // every one of them.
        if (ifNoneMatch != null && eTag.equals(ifNoneMatch))
            resp.setStatus(304); // Not Modified
        else {
            if(path != null) {
                String mime = req.getServletContext().getMimeType(path);
                if(mime != null) {
                    resp.setHeader("Content-Type", mime);
                }
                InputStream in = getClass().getResourceAsStream("/WEB-ROOT" + path);
                if (in != null)
                    try {
                        transfer(in, resp.getOutputStream());
                    } finally {
                        in.close();
                    }
                else
                    resp.setStatus(404);
            } else
                resp.setStatus(404);
        }
    }


    private void transfer(InputStream from, OutputStream to) throws IOException {
        final int MIN_BUFFER_SIZE = 1024,
                  MAX_BUFFER_SIZE = 1024*1024;
        // The buffer is sized from available() and clamped to 1024 to 1048576 bytes: available 0
        // gives 1024 and 5 MB gives 1 MB. The loop copies until read returns -1.
        int l, buffSize = from.available();
        if (buffSize < MIN_BUFFER_SIZE) buffSize = MIN_BUFFER_SIZE;
        else if (buffSize > MAX_BUFFER_SIZE) buffSize = MAX_BUFFER_SIZE;
        byte[] buff = new byte[buffSize];
        while ((l = from.read(buff)) >= 0) {
            to.write(buff, 0, l);
        }
    }

}
