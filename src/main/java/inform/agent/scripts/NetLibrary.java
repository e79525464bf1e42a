/*
 * Gives scripts a Net object for fetching URLs, downloading files, URL encoding, checksums,
 * digests and SNMP sessions. Proxy settings and the use-proxy switch live in thread-local slots of
 * the nested authenticator. They therefore apply to every connection the current thread opens
 * through openConnection, not to one NetLibrary instance. Loading that nested class installs the
 * JVM-wide default authenticator, which answers proxy and server credential prompts from URL user
 * info. After any httpParameter call, every later HTTP request of the instance becomes a form
 * POST, written before the response is read.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.scripts.libs.SNMP;
import inform.agent.scripts.net.ThreadLocalCookieHandler;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NetLibrary extends SmartScriptableObject {
    /**
     * Supplies credentials to java.net: a proxy password comes from the user info of the thread's
     * configured proxy URL, and a server password from the user info of the requested URL.
     */
    private static class XAuthenticator extends Authenticator
    {
        /**
         * Proxy bound to a parsed "user:password@host:port" URL, which is kept so its host, port
         * and user info can be read back for authentication and display.
         */
        private static class XProxy extends Proxy
        {
            URL url;

            public XProxy (URL url) {
                // Both proxies are HTTP proxies, so without a port they use 80 (not ftp's 21).
                super(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()));
                this.url = url;
            }

            /**
             * Splits user info at ':' into name and password, so "bob" alone gives an empty
             * password. A URL without user info gives null, and no credentials are offered.
             */
            static PasswordAuthentication getAuthentication(URL url)
            {
                String auth = url.getUserInfo();
                if(auth == null)
                    return null;
                String[] tmp = auth.split(":");
                return new PasswordAuthentication(tmp[0], (tmp.length > 1? tmp[1]: "").toCharArray());
            }

            /**
             * Rebuilds the text the setter accepted, e.g. "u:p@proxy:3128". The port part is left
             * out when the URL had none, since getPort() is then -1.
             */
            @Override
            public String toString() {
                StringBuilder result = new StringBuilder();
                if(url.getUserInfo() != null)
                    result.append(url.getUserInfo()).append('@');
                result.append(url.getHost());
                if(url.getPort() > 0)
                    result.append(':').append(url.getPort());
                return result.toString();
            }

            /**
             * A URL with an empty host marks the proxy as off, and getProxyForUrl then ignores it.
             */
            public boolean isDisabled() {
                return Strings.isEmpty(url.getHost());
            }
        }

        /**
         * Each thread sets and reads only its own proxies and switch, so a setting made on one
         * script thread does not reach another.
         */
        private final static ThreadLocal<XProxy> FTP_PROXY = new ThreadLocal<>();
        private final static ThreadLocal<XProxy> HTTP_PROXY = new ThreadLocal<>();
        private final static ThreadLocal<Boolean> USE_PROXY = new ThreadLocal<>();

        static {
            // Runs once, when the class is first touched; the NetLibrary constructor triggers this
            // through setUseProxy. The authenticator set here is the default for the whole JVM.
            ThreadLocalCookieHandler.install();
            setDefault(new XAuthenticator());
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            URL url;
            switch (getRequestorType())
            {
                case PROXY:
                    XProxy proxy = getProxyForUrl(getRequestingURL());
                    url = proxy == null? null: proxy.url;
                    break;
                case SERVER:
                    url = getRequestingURL();
                    break;
                default:
                    url = null;
                    break;
            }
            return url == null? null: XProxy.getAuthentication(url);
        }

        /**
         * Chooses by protocol: ftp uses the FTP proxy, http and https use the HTTP proxy, and
         * anything else uses none. An explicit false in USE_PROXY disables all proxies, but an
         * unset value (null) still lets a configured proxy apply.
         */
        private static XProxy getProxyForUrl(final URL url) {
            Boolean useProxy = USE_PROXY.get();
            if(useProxy != null && !useProxy)
                return null;

            final String protocol = url.getProtocol();
            XProxy proxy = null;
            if("ftp".equals(protocol))
                proxy = FTP_PROXY.get();

            if("http".equals(protocol) || "https".equals(protocol))
                proxy = HTTP_PROXY.get();

            if(proxy != null && proxy.isDisabled())
                proxy = null;
            return proxy;
        }

        /**
         * Delegates to ThreadLocalCookieHandler.clearLocalCookies; openConnection calls it before
         * every connection it opens.
         */
        static void cleanup()
        {
            ThreadLocalCookieHandler.clearLocalCookies();
        }
    }

    /**
     * Default charset for urlEncode and urlDecode, and the charset used to turn the POST body into
     * bytes.
     */
    final static String URL_ENCODING = "UTF-8";

    private final Task task;
    private final ServerSideHost host;
    /**
     * Form parameters collected by httpParameter. The map is null until the first call and never
     * cleared, so its entries are posted with every later HTTP request made through this object.
     */
    private Map<String, Object> params;

    public NetLibrary(Scriptable scope, Task task) {
        setParentScope(scope);
        this.task = task;
        host = (task == null) ? null : task.getHost();
        // Resets this thread's proxy state, so a new Net object starts with proxies switched off
        // and none configured, even if an earlier script on the same thread set them.
        setUseProxy(false);
        try
        { setHttpProxy(null); setFtpProxy(null); } // null -> disable proxy
        catch (MalformedURLException err)
        { Core.logger.error("Impossible MalformedURLException occurred: {}", err.getMessage()); }
    }

    /**
     * Forwards to the host's idle method when the task supplied a host. downloadTo calls it once
     * before reading and again after every chunk.
     */
    public void idle() {
        if(host != null)
            host.idle();
    }

    @Override
    public String getClassName() {
        return "Net";
    }

    @PropertyTag
    public String getFtpProxy()
    {
        XAuthenticator.XProxy proxy = XAuthenticator.FTP_PROXY.get();
        return proxy == null? null: proxy.toString();
    }

    public void setFtpProxy(String proxy) throws MalformedURLException
    {
        if(Strings.isEmpty(proxy))
            XAuthenticator.FTP_PROXY.remove();
        else
            XAuthenticator.FTP_PROXY.set(new XAuthenticator.XProxy(new URL("ftp://" + proxy)));
    }

    @PropertyTag
    public String getHttpProxy()
    {
        XAuthenticator.XProxy proxy = XAuthenticator.HTTP_PROXY.get();
        return proxy == null? null: proxy.toString();
    }

    public void setHttpProxy(String proxy) throws MalformedURLException
    {
        if(Strings.isEmpty(proxy))
            XAuthenticator.HTTP_PROXY.remove();
        else
            XAuthenticator.HTTP_PROXY.set(new XAuthenticator.XProxy(new URL("http://" + proxy)));
    }

    @PropertyTag
    public boolean getUseProxy()
    {
        Boolean useProxy = XAuthenticator.USE_PROXY.get();
        return useProxy != null && useProxy;
    }

    public void setUseProxy(boolean value)
    {
        XAuthenticator.USE_PROXY.set(value);
    }

    public static URLConnection openConnection(URL url) throws IOException
    {
        // Every URL this library opens passes through here, so the thread's proxy choice and
        // cookie reset apply. With no active proxy, plain openConnection() leaves proxy selection
        // to the JVM defaults.
        XAuthenticator.cleanup();
        XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(url);
        return proxy != null? url.openConnection(proxy): url.openConnection();
    }

    @FunctionTag
    public Object openTextFile(String pathname, final Object cs) throws IOException {
        URL url = Core.mountfs.resolve(new URL(pathname));
        // The charset comes from cs only when it is a string, after
        // FileSystemLibrary.resolveUtf16Trable; undefined or any other value falls back to
        // FileSystemLibrary.DEFAULT_CHARSET.
        final Charset charset = (cs instanceof String) ? Charset.forName(FileSystemLibrary.resolveUtf16Trable((String)cs)) : FileSystemLibrary.DEFAULT_CHARSET;

        URLConnection conn = openConnection(url);
        // Must run before getInputStream, because pending form parameters are written as the
        // request body and cannot be sent once the response is being read.
        applyHttpRequest(conn);
        return new ScriptableTextFileReader(this, new InputStreamReader(conn.getInputStream(), charset));
    }

    @FunctionTag
    public Object openBinaryFile(String pathname) throws IOException {
        URL url = Core.mountfs.resolve(new URL(pathname));
        final URLConnection conn = openConnection(url);
        applyHttpRequest(conn);
        return new ScriptableBinaryFileReader(this, conn.getInputStream());
    }

    @FunctionTag
    public void downloadTo(final String fileUrl, final String fileName) throws IOException
    {
        URL url = Core.mountfs.resolve(new URL(fileUrl));
        // The output file is opened before the connection, and opening it creates or truncates the
        // file even if the download then fails.
        FileOutputStream out = new FileOutputStream(Core.mountfs.resolve(new File(fileName)));
        try
        {
            URLConnection conn = openConnection(url);
            applyHttpRequest(conn);
            InputStream in = conn.getInputStream();
            // The inner finally closes the input stream; the outer one closes the file even when
            // opening the connection throws.
            try {
                idle();
                // Copies in chunks of up to 64 KiB. A read of 0 bytes writes nothing, and the loop
                // ends only when read returns -1 at end of stream.
                byte[] buffer = new byte[65536];
                int readen;
                while ((readen = in.read(buffer, 0, buffer.length)) >= 0)
                {
                    if (readen > 0)
                        out.write(buffer, 0, readen);
                    idle();
                }
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            out.close();
        }
    }
    @FunctionTag
    public String testHttps(final String url) throws IOException {
          URL u = Core.mountfs.resolve(new URL(url));
          // Makes the same thread-proxy choice as openConnection and hands it to SSLTest, which
          // performs the request.
          XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(u);
          SSLTest test = new SSLTest();
          return test.doGet(url,proxy);
    }

    @FunctionTag
    public String urlEncode(String url, Object cp) throws UnsupportedEncodingException {
        String codepage = URL_ENCODING;
        if(cp instanceof String)
            codepage = FileSystemLibrary.resolveUtf16Trable((String)cp);
        return URLEncoder.encode(url, codepage);
    }

    @FunctionTag
    public String urlDecode(String url, Object cp) throws UnsupportedEncodingException {
        String codepage = URL_ENCODING;
        if(cp instanceof String)
            codepage = FileSystemLibrary.resolveUtf16Trable((String)cp);
        return URLDecoder.decode(url, codepage);
    }

    @FunctionTag
    public Object createCRC32()
    {
        // Each create call returns a new object bound to the library's parent scope.
        return new TCRC32(getParentScope());
    }

    @FunctionTag
    public Object createMD5() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "MD5");
    }

    @FunctionTag
    public Object createSha1() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "SHA-1");
    }

    @FunctionTag
    public Object createSha256() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "SHA-256");
    }

    @FunctionTag
    public Object createSnmp() throws IOException
    {
        // Registers the SNMP object with the task, so it is closed together with the task's other
        // closeables.
        SNMP result = new SNMP(task, getParentScope());
        task.registerCloseable(result);
        return result;
    }

    private void applyHttpRequest(URLConnection connection) throws ProtocolException, UnsupportedEncodingException, IOException {
        // Only HTTP(S) connections get a body, and only after at least one httpParameter call; all
        // other connections are left unchanged.
        if(connection instanceof HttpURLConnection && params != null)
        {
            HttpURLConnection conn = (HttpURLConnection)connection;

            connection.setDoOutput(true);

            StringBuilder sb = new StringBuilder();

            // The body joins name=value pairs with '&' in HashMap order, not call order; e.g. {a:
            // "x y", b: null} gives "a=x+y&b=", possibly in the other order.
            String dlm = "";
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String name = entry.getKey();
                // Only values are URL-encoded; names go out as given. Non-string values are converted
                // to their script string form, and null becomes empty.
                sb.append(dlm)
                        .append(name).append("=");
                String value = entry.getValue() == null ? "" : Context.toString(entry.getValue());
                sb.append(URLEncoder.encode(value, "UTF-8"));
                dlm = "&";
            }

            String content = sb.toString();

            connection.setDoOutput(true);

            // Method and headers must be set before getOutputStream connects, because they cannot
            // be changed after that.
            conn.setRequestMethod("POST");

            // The length counts characters of content; encoded values are ASCII, so it equals the
            // bytes written when the names are ASCII too.
            conn.setRequestProperty("Content-Length", "" + content.length());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();
            os.write(content.getBytes(URL_ENCODING));

            os.close();
        }
    }

    @FunctionTag
    public void httpParameter(String name, Object value)
    {
        // A repeated name replaces the earlier value. Values stay as script objects until a
        // request converts them to text.
        if(params == null)
            params = new HashMap<>();
        params.put(name, value);
    }
}
