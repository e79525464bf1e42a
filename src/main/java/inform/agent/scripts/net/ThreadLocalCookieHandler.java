package inform.agent.scripts.net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cookie handler of java.net whose cookies live per thread, so the HTTP requests of
 * concurrent scripts never share a session.
 */
public class ThreadLocalCookieHandler extends CookieHandler {

    private static final ThreadLocal<CookieManager> LOCAL = new ThreadLocal<CookieManager>() {
        @Override
        protected CookieManager initialValue() {
            // Each thread starts with its own empty CookieManager, which by default accepts
            // cookies only from the originating server.
            return new CookieManager();
        }
    };

    private ThreadLocalCookieHandler() {
    }

    public static void install() {
        // Replaces the JVM-wide default, so it affects every URLConnection in the process.
        CookieHandler.setDefault(new ThreadLocalCookieHandler());
    }

    /**
     * Drops the cookies of the current thread; pooled threads need this between scripts.
     */
    public static void clearLocalCookies() {
        // remove rather than clearing the store, so the next request on this thread creates a
        // fresh manager.
        LOCAL.remove();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        return LOCAL.get().get(uri, requestHeaders);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        LOCAL.get().put(uri, responseHeaders);
    }
}
