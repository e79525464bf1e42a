/*
 * Keeps a separate JDK HTTP authentication cache per thread: install registers one shared instance
 * globally, and each call is passed to the calling thread's own AuthCacheImpl.
 */
package inform.propapi.net;

import sun.net.www.protocol.http.AuthCache;
import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * Thread-local version of AuthCache.
 *
 */
public class ThreadLocalAuthCache implements AuthCache {
    private ThreadLocalAuthCache() {}
    
    /**
     * Each thread lazily gets an empty cache on first use, and again after clearLocalCache.
     */
    private static final ThreadLocal<AuthCache> LOCAL = new ThreadLocal<AuthCache>() {
        @Override
        protected AuthCache initialValue() {
            return new AuthCacheImpl();
        }
    };

    public static void install() {
        AuthCacheValue.setAuthCache(new ThreadLocalAuthCache());
    }
    
    /**
     * Drops only the calling thread's entries.
     */
    public static void clearLocalCache() {
        LOCAL.remove();
    }

    @Override
    public void put(String key, AuthCacheValue value) {
        // Entries stored here are visible only to this thread.
        LOCAL.get().put(key, value);
    }

    @Override
    public AuthCacheValue get(String key, String subKey) {
        return LOCAL.get().get(key, subKey);
    }

    @Override
    public void remove(String key, AuthCacheValue value) {
        LOCAL.get().remove(key, value);
    }
}
