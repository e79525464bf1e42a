/*
 * Serves a WebAssembly web client packed in a zip archive chosen by version range, and builds its
 * start page for each request. execute first gets the archive through getUpdateInfo, which reuses
 * its choice for 20 seconds. Page paths (root, index.html, node paths and runextapp paths) then
 * log the user in by anonymous node user, JWT, Active Directory/NTLM or a one-time ticket. They
 * fill placeholders in the archived index.html with version, port, session, user and node
 * arguments. All other paths stream a named entry from the same archive with an ETag built from
 * version, file length and modification time, answering 304 when If-None-Match equals it. The
 * static minVersion, maxVersion and product channel are set once under the class lock, while the
 * per-instance cache is guarded by the instance lock.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.PersistentSessionEngine;
import inform.agent.mtd.TicketEngine;
import inform.agent.mtd.nodes.ServerNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class WasmServlet extends AsmoServlet
{

    /**
     * Pairs the chosen archive with its version; a null file means no archive matched, and execute
     * then answers 404 to every request.
     */
    private static class UpdateInfo
    {
        public VersionInfo version;
        public File file;
    }

    /**
     * Cache lifetime in milliseconds: the archive choice is reused for up to 20 seconds before the
     * lookup runs again.
     */
    private final static long UPDATE_CACHE_MAX_AGE = 20000;

    /**
     * Time in milliseconds when the cached info was stored; the initial 0 makes the first call
     * rebuild. It and the info are read and written together under the instance lock.
     */
    private long mt_cachedWasmUpdateInfoTime = 0;
    private UpdateInfo mt_cachedWasmUpdateInfo;

    /**
     * Shared by all instances; its channel is overwritten once from the parsed minimum version, so
     * later lookups use that channel.
     */
    private final static ProductInfo product =
        new ProductInfo("asmo-re", "web", "wasm32", AgentJARVersion.CHANNEL, 0);

    /**
     * Lower bound parsed from Ini.wasmVer on first use; null until then, which is also the sign
     * that parsing is still needed.
     */
    private static VersionInfo minVersion = null;

    /**
     * Upper bound parsed from the same setting, with 255, 0, Short.MAX_VALUE and Integer.MAX_VALUE
     * passed where the lower bound passes zeros.
     */
    private static VersionInfo maxVersion = null;

    /**
     * Used when the request has no path info, so cmd becomes "" and every path check fails its
     * length test.
     */
    private final static String[] emptyPathInfo = new String[0];

    /**
     * Returns the newest allowed archive, reusing the cached result while it is younger than
     * UPDATE_CACHE_MAX_AGE and has a file. The lookup itself runs outside any lock, so two threads
     * may both rebuild; whichever stores last wins, and each result is complete before it is
     * stored.
     */
    private UpdateInfo getUpdateInfo()
        throws Throwable
    {
        UpdateInfo                  result;

        // Class lock because minVersion, maxVersion and the product channel are static and shared
        // across servlet instances.
        synchronized(WasmServlet.class)
        {
            if (minVersion == null)
            {
minVersion = VersionInfo.parseRange(Ini.wasmVer, 0,0,0, product.channel(), 0);
maxVersion =
VersionInfo.parseRange(Ini.wasmVer, 255,0,Short.MAX_VALUE, product.channel(), Integer.MAX_VALUE);
                // Aligns the product's channel with the one the parsed range carries, so the
                // search below uses that channel.
                product.setChannel(minVersion.getChannel());
            }
        }

        long cacheTime;

        // Both fields are copied under the lock so the result and its timestamp come from the same
        // store.
        synchronized(this)
        {
            result = mt_cachedWasmUpdateInfo;
            cacheTime = mt_cachedWasmUpdateInfoTime;
        }

        long        cacheAge = System.currentTimeMillis() - cacheTime;

        // Also rebuilds when the cached file is null, so a missing archive is looked for again on
        // each request rather than once per 20 seconds.
        if (cacheAge > UPDATE_CACHE_MAX_AGE || result == null || result.file == null)
        {
            result = new UpdateInfo();
            // Starts at 0.0.0 and is passed into getMaxVersion together with the bounds and the
            // versions listed as bad for this product; its value later forms the script path and
            // the ETag.
            result.version = new VersionInfo(0, 0, 0);
            ArrayList<VersionInfo>  badVersions = ClientUpdateInfo.getBadVersions(product);
            result.file =
                ClientUpdateInfo.getMaxVersion(null, badVersions,
                                               result.version, product,
                                               minVersion, maxVersion);

            cacheTime = System.currentTimeMillis();

            synchronized(this)
            {
                mt_cachedWasmUpdateInfo = result;
                mt_cachedWasmUpdateInfoTime = cacheTime;
            }
        }

        return result;
    }

    /**
     * Lower-case substrings matched against the lower-cased User-Agent; any single hit marks the
     * client as mobile, e.g. "Mozilla/5.0 (iPad; ...)" matches "ipad".
     */
    final static String[]   mobileTemplates = 
    {
        "mobile",
        "android",
        "webos",
        "iphone",
        "ipad",
        "ipod",
        "blackberry",
        "tablet",
        "macintosh"
    };

    /**
     * Decides whether to pass "--mobile" to the client; a null request or an empty User-Agent
     * counts as not mobile.
     */
    private boolean isMobile(
        HttpServletRequest  request
        )
    {
        if (request == null)
            return(false);

        String  userAgent = request.getHeader("User-Agent");

        if (Strings.isVoid(userAgent))
            return(false);

        userAgent = userAgent.toLowerCase();
        
        for (String s: mobileTemplates)
            if (userAgent.contains(s))
                return(true);

        return(false);
    }

    /**
     * Reads the persistent-session id from the first "ASMOPERS" cookie: its value is URL-safe
     * Base64 of the number's text, decoded with the platform charset and parsed as a double, and
     * 0.0 means no usable id. Bad Base64 and a non-numeric value both throw
     * IllegalArgumentException (NumberFormatException is a subclass), so either one expires the
     * cookie with Max-Age=0 and yields 0.0.
     */
    private static double getPersistentSessionIdFromCookie(
        HttpServletRequest  request,
        HttpServletResponse response
    )
    {
        Cookie[] cookies = request.getCookies();

        Optional<Cookie> persistentSessionCookie = null == cookies
                ? Optional.empty()
                : Arrays.stream(cookies).filter(cookie -> "ASMOPERS".equals(cookie.getName())).findFirst();

        String encodedSessionId = persistentSessionCookie.map(Cookie::getValue).orElse(null);

        if (null == encodedSessionId)
            return 0.0;

        double persistentSessionIdValue = 0.0;

        try
        {
            String persistentSessionId = new String(Base64.getUrlDecoder().decode(encodedSessionId));
            // parseDouble also reads the hexadecimal form that Double.toHexString produces when
            // execute writes the cookie.
            persistentSessionIdValue = Double.parseDouble(persistentSessionId);
        }

        catch (IllegalArgumentException ignored)
        {
            response.setHeader("Set-Cookie", "ASMOPERS=" + ";Path=/;SameSite=Strict;HttpOnly;Max-Age=0");
        }

        return(persistentSessionIdValue);
    }


    /**
     * Handles every request to this servlet: page paths go through login and template filling, and
     * asset paths are served straight from the archive. Many branches set a status or ask for
     * authentication and return early without writing a page.
     */
    @Override
    protected void execute(
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Throwable
    {
        UpdateInfo  wasmUpdate = getUpdateInfo();

        // No archive in the allowed range, so nothing can be served, not even static assets.
        if (wasmUpdate.file == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String encodedJWT = JWT.getEncodedJwtOrNullFrom(request);
        boolean haveJWT = !Strings.isVoid(encodedJWT);

        // Creates the session if absent; its id is what the page hands to the client as "-l" or
        // "--hsession".
        Session session = (Session)request.getSession(true);

        String path = request.getPathInfo();
        // For "/runnode/123&x" the split gives ["", "runnode", "123&x"], so cmd is "runnode" and
        // pathInfo[2] holds the node id with optional "&" suffixes.
        String[] pathInfo = path != null ? path.split("/") : emptyPathInfo;
        String cmd = pathInfo.length > 1 ? pathInfo[1].toLowerCase() : "";

        // Node and ext-app paths take the page branch only when their id parses to a positive
        // number, so "/runnode/abc" falls to the asset branch and ends in 404.
        if (path == null ||
            path.equals("/") ||
            path.endsWith("index.html") ||
            checkRunNodePath(pathInfo, cmd) ||
            checkRunExtAppPath(pathInfo, cmd))
        {
            String  sessionId = session.getId();

            String  sessionUserName = null;
            boolean isNtlm = false;

            // "runextapp" fills the template from request parameters and an optional ticket; it
            // also starts isRunNodeId as true, so the node block further down is skipped for it.
            boolean useExtAppParams =
                pathInfo.length > 2 && cmd.equals("runextapp");

            boolean isRunNodeId = useExtAppParams;

            boolean useCmdRunNode =
                pathInfo.length > 2 && cmd.equals("runnode");

            boolean useCmdRunNewNode =
                pathInfo.length > 2 && cmd.equals("runnewnode");

            boolean useCmdRunClientNode =
                pathInfo.length > 2 && cmd.equals("runclientnode");

            boolean isAnonymousLogin = false;

            Session.User sessionUser = null;

            // The node id is the part of the third segment before the first "&", e.g. "42" from
            // "42&mode=x"; it is empty when there is no third segment.
            String  strNodeId = pathInfo.length > 2 ? pathInfo[2].split("&")[0] : "";

            if (useCmdRunNode)
            {
                strNodeId = pathInfo[2].split("&")[0];

                
                // For runnode the session may supply a user bound to the node; if that user is
                // anonymous, the JWT and Active Directory steps below are skipped.
                sessionUser = session.anonWasmUser(strNodeId);

                if (sessionUser != null)
                {
                  sessionUser.revalidateNode();

                  sessionUserName = sessionUser.name();

                  session.setAttribute("__asmo_wasm", sessionId);

                  isAnonymousLogin = sessionUser.anonymous();
                }
            }

            // JWT login: a null user only turns off the JWT path so Active Directory may be tried
            // next, while a user without a node is sent back to authentication.
            if (haveJWT && !isAnonymousLogin)
            {

                sessionUser = session.processAuthentification(request, response);

                if (null == sessionUser)
                {
                    haveJWT = false;
                } else
                {
                    sessionUserName = sessionUser.name();

                    sessionUser.revalidateNode();

                    if (null == sessionUser.node())
                    {
                        Core.logger.error("JWT Auth: UserNode is absent for user " + sessionUserName);
                        session.requestAuthentification(request, response, false, root());
                        return;
                    }

                    // Kept in the session under this attribute name for later requests in the same
                    // session.
                    session.setAttribute("__asmo_encoded_jwt", encodedJWT);
                }

            }

            // The nested if is the only body of this if, so Active Directory login runs only for
            // non-anonymous requests without a JWT, with Ini.WasmNoAD off, no "no_ad" parameter
            // and the server node set for NTLM.
            if (!isAnonymousLogin)


                if (!Ini.WasmNoAD && !haveJWT)
                {
                    Map parameters = request.getParameterMap();

                    if (!parameters.containsKey("no_ad"))
                    {
                        ServerNode.Descriptor serverDescriptor = MtdEngine.serverNode().descriptor();

                        if (serverDescriptor.ntlm)
                        {
                            isNtlm = true;

                            String  authorizationHeader = request.getHeader("Authorization");

                            // Without an Authorization header of the configured scheme, the stored
                            // Active Directory attribute is removed before authentication is
                            // processed.
                            if (authorizationHeader == null || !authorizationHeader.startsWith(Ini.WWW_AUTHORIZATION_TYPE))
                                session.removeAttribute("__asmo_active_directory");

                            try
                            {
                                Session.User user = null;
                                // Insufficient privileges are treated like no user: the code goes
                                // on with null and asks the browser to authenticate again.
                                try
                                {
                                    user = session.processAuthentification(request, response);
                                }
                                catch(AsmoServlet.WithSession.InsufficientPrivilegiesException ipe)
                                {
                                }

                                if (user == null)
                                {
                                    session.requestAuthentification(request, response, false, root());

                                    return;
                                }

                                user.revalidateNode();

                                // A user whose node exists but is not set for Active Directory
                                // authorization is refused here even though the handshake
                                // succeeded.
                                if (user.node() != null && !user.node().isActiveDirectoryAuthorization())
                                {
                                    session.requestAuthentification(request, response, false, root());

                                    return;
                                }

                                sessionUserName = user.name();
                                session.setAttribute("__asmo_wasm", sessionId);
                            }
                            catch(ActiveDirectory.Error ade)
                            {
                                // Wrong credentials give a 500 with a fixed text body; the Active
                                // Directory attribute is removed so the next request starts over.
                                Core.logger.error(null, ade);

                                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                                response.setHeader("Content-disposition", "");
                                response.setContentType("text/html");
                                response.setCharacterEncoding("UTF-8");
                                PrintWriter w = response.getWriter();
                                w.append("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0438\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0438\u043b\u0438 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");
                                session.removeAttribute("__asmo_active_directory");

                                return;
                            }
                            catch(Session.UserNotFoundException unfe)
                            {
                                // An unknown user gives a 500 with a fixed HTML page that tells
                                // the user to contact the administrator, and the attribute is
                                // removed as above.
                                Core.logger.error(null, unfe);

                                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                                response.setHeader("Cache-Control", "no-store");
                                response.setContentType("text/html");
                                response.setCharacterEncoding("UTF-8");

                                PrintWriter w = response.getWriter();
                                w.append("<!doctype html><html lang=\"ru\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"><title>АСМО</title></head><body><div><h1>Пользователь не найден.<br>Обратитесь к администратору.</h1></div></body></html>");
                                session.removeAttribute("__asmo_active_directory");

                                return;
                            }
                            catch(Throwable t)
                            {
                                Core.logger.error(null, t);
                                type.sendServerError(response, t);

                                return;
                            }
                        }
                    }
                }

            // Persistent-session handling runs only for logins other than NTLM.
            if (!isNtlm)
            {
                // A "__touch" request only manages the "ASMOPERS" cookie and returns without a
                // page body.
                String  renewSessionIDParam = request.getParameter("__touch");

                if (null != renewSessionIDParam)
                {
                    Double  persistentSessionIdValue = (Double)session.getAttribute("__asmo_persistent_session");
                    boolean hasPersistentSessionIdValue =  null != persistentSessionIdValue;

                    // "goodbye" always drops the session attribute, but it removes the stored
                    // record and clears the cookie only when the cookie's id is nonzero and equals
                    // the id the session held.
                    if ("goodbye".equals(renewSessionIDParam))
                    {
                        session.removeAttribute("__asmo_persistent_session");
                        double persistentSessionIdFromCookie = getPersistentSessionIdFromCookie(request, response);
                        if (hasPersistentSessionIdValue)
                        {
                            if (0.0 != persistentSessionIdFromCookie && persistentSessionIdFromCookie == persistentSessionIdValue)
                            {
                                PersistentSessionEngine.removePersistentSession(persistentSessionIdFromCookie);
                                response.setHeader("Set-Cookie", "ASMOPERS= ;SameSite=Strict;HttpOnly;Max-Age=-1");
                            }
                        }
                    }

                    else
                    {
                        String  encodedPersistentSessionId = "";

                        if (hasPersistentSessionIdValue)
                        {
                            // Any other "__touch" value refreshes the cookie: the id is written as
                            // Double.toHexString text in URL-safe Base64, e.g. 1.0 becomes
                            // "0x1.0p0" before encoding.
                            encodedPersistentSessionId = new String(Base64.getUrlEncoder().encode(Double.toHexString(persistentSessionIdValue)
                                .getBytes()), StandardCharsets.UTF_8);
                            // Searching for '=' from the second-to-last character finds padding
                            // only when it is two characters long, and then both are cut;
                            // "0x1.0p0" encodes to 12 characters ending "==", which leaves 10.
                            int padIndx = encodedPersistentSessionId.lastIndexOf('=',
                                encodedPersistentSessionId.length() - 2);
                            if (-1 != padIndx)
                                encodedPersistentSessionId = encodedPersistentSessionId.substring(0, padIndx);

                        }
                        
                        // A present id gives a cookie lasting 34560000 seconds (400 days); an
                        // absent one writes an empty value with Max-Age=-1.
                        response.setHeader("Set-Cookie", "ASMOPERS=" + encodedPersistentSessionId + ";SameSite=Strict;HttpOnly;Max-Age="
                            + (encodedPersistentSessionId.isEmpty() ? "-1" : String.valueOf(34560000)));
                    }

                    return;
                }

                // On a normal page load a nonzero cookie id is copied into the session, which
                // later "__touch" requests compare against.
                double persistentSessionId = getPersistentSessionIdFromCookie(request, response);
                if (0.0 != persistentSessionId)
                    session.setAttribute("__asmo_persistent_session", persistentSessionId);
            }

            // The template is read from the archive again on every page request and edited in
            // place; replaceText changes only the first match, so each placeholder below is filled
            // once.
            StringBuilder html = getFileAsString(wasmUpdate.file, "index.html");

            if (html == null)
            {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String  wasmVer = wasmUpdate.version.toString();
            replaceText(html, "${VERSION}", wasmVer);
            // Points the loader script at "wasm/<version>/<name>.js", a path that later reaches
            // the asset branch by its suffix.
            replaceText(html,
                        product.name() + ".js",
                        "wasm/" + wasmVer + "/" + product.name() + ".js");

            String  extraArgs = "";
            boolean isMobile = isMobile(request);

            // Extra client arguments are each written as , "value" so they can follow the port
            // argument inside the script's argument list; e.g. a mobile client with Ini.WasmArgs
            // "a&b" gives , "--mobile", "a", "b".
            if (isMobile || !Strings.isVoid(Ini.WasmArgs))
            {
              var extra = new StringBuilder();
              if (isMobile)
                extra.append(", \"--mobile\"");

              if (!Strings.isVoid(Ini.WasmArgs))
              {
                // Backslashes are doubled before quotes are escaped; the other order would double
                // the backslash added before each quote.
                String decodeArgs = Ini.WasmArgs.replace("\\", "\\\\");
                decodeArgs = decodeArgs.replace("\"", "\\\"");
                if (decodeArgs != null)
                {
                    String params [] = decodeArgs.split("&");
                    for (int i=0; i<params.length; i++)
                        extra.append(", \"").append(params[i]).append('"');
                }
              }

              extraArgs = extra.toString();
            }

            // Outside debug mode the "--debug-connections" argument is replaced by a welcome text,
            // or removed with its leading comma and quotes when no welcome is set.
            if (!Ini.WasmDebug)
            {
                if (!Strings.isVoid(Ini.AgentWelcome))
                {
                        String welcome = Ini.AgentWelcome;
                        // Makes the welcome fit in a quoted script string: quotes escaped,
                        // carriage returns dropped, newlines and tabs turned into \n and \t
                        // escapes.
                        welcome = welcome.replaceAll("\"", "\\\\\"");
                        welcome = welcome.replaceAll("\r", "");
                        welcome = welcome.replaceAll("\n", "\\\\n");
                        welcome = welcome.replaceAll("\t", "\\\\t");
                        replaceText(html,"--debug-connections", "--welcome=" + welcome);
                }
                else
                    replaceText(html,", \"--debug-connections\"", "");
            }

            if (!useExtAppParams)
            {
                // The default port placeholder is replaced by the configured client port followed
                // by the extra arguments.
                replaceText(html,
                        "\"-p6006\"",
                        "\"-p" + Ini.ClientConnectionPort + "\"" + extraArgs);

                if (!Strings.isVoid(Ini.AgentName))
                {
                    replaceText(html, "ASMO", Ini.AgentName);
                    replaceText(html, "-n\u0410\u0421\u041c\u041e", "-n" + Ini.AgentName);
                }

                // NTLM and anonymous logins pass the session id as "-l", other logins as
                // "--hsession"; the JWT form is used only when the session id is empty.
                if (!Strings.isVoid(sessionId))
                {
                    if (isNtlm || isAnonymousLogin)
                        replaceText(html, "\"-l0\"", "\"-l" + sessionId + "\"");
                    else
                        replaceText(html, "\"-l0\"", "\"--hsession=" + sessionId + "\"");
                }
                else if (haveJWT && !isAnonymousLogin)
                    replaceText(html, "\"-l0\"", "\"--jwt=" + encodedJWT + "\"");

                // The logged-in name takes priority over the configured default login.
                if (!Strings.isVoid(sessionUserName))
                    replaceText(html, "\"-u\"", "\"-u" + sessionUserName + "\"");
                else if (!Strings.isVoid(Ini.WasmLogin))
                    replaceText(html, "\"-u\"", "\"-u" + Ini.WasmLogin + "\"");
            }

            else
            {
                // The ext-app parameters s, p, n and u are escaped before being inserted; k is
                // only used to look up a ticket.
                String serverName = escapeArgument(request.getParameter("s"));
                String port = escapeArgument(request.getParameter("p"));
                String agentName = escapeArgument(request.getParameter("n"));
                String userName = escapeArgument(request.getParameter("u"));
                String key = request.getParameter("k");

                strNodeId = pathInfo[2].split("&")[0];

                // checkRunExtAppPath has already required a positive number here, so this parse
                // succeeds.
                double nodeid = Double.parseDouble(strNodeId);

                if (!Strings.isVoid(key))
                {
                    // A found ticket yields a list whose first element is the ticket id and whose
                    // second is the user id; an empty list ends the request with a log entry and
                    // no body.
                    ArrayList<Double> params = TicketEngine.findTicket(nodeid, 1, key);

                    if (params.isEmpty())
                    {
                        Core.logger.info("Для выполнения задачи не найден подходящий билет.");
                        return;
                    }

                    double ticketId = params.get(0);
                    double userId = params.get(1);

                    // Runs before the login below, so it happens even when that login fails.
                    TicketEngine.deleteExpireAndObsoleteTickets(ticketId);


                    try
                    {
                        // A successful ticket login discards the s, p and u parameters and uses
                        // the configured agent name; isNtlm is set so the session id is passed as
                        // "-l".
                        sessionUser = session.processAuthentification(userId, request, response);

                        if (sessionUser == null)
                        {
                            type.sendInsufficientPrivilegies(request, response, session, root());

                            return;
                        }

                        sessionUser.revalidateNode();

                        sessionUserName = sessionUser.name();
                        session.setAttribute("__asmo_wasm", sessionId);

                        agentName = Ini.AgentName;
                        serverName = null;
                        userName = null;
                        port = null;

                        isNtlm = true;
                    }
                    catch(Throwable t)
                    {
                        Core.logger.error(null, t);
                        type.sendServerError(response, t);

                        return;
                    }
                }

                // Replaces the script's host-based server argument with the given server.
                if (!Strings.isVoid(serverName))
                    replaceText(html,
                        "\"-s\" + window.location.host",
                        "\"-s" + serverName + "\"");

                if (!Strings.isVoid(port))
                    replaceText(html,
                        "\"-p6006\"",
                        "\"-p" + port + "\"" + extraArgs);
                else
                    replaceText(html,
                        "\"-p6006\"",
                        "\"-p" + Ini.ClientConnectionPort + "\"" + extraArgs);

                if (!Strings.isVoid(agentName))
                {
                    replaceText(html, "ASMO", agentName);
                    replaceText(html, "-n\u0410\u0421\u041c\u041e", "-n" + agentName);
                }

                if (!Strings.isVoid(userName))
                    replaceText(html, "\"-u\"", "\"-u" + userName + "\"");
                else if (!Strings.isVoid(sessionUserName))
                    replaceText(html, "\"-u\"", "\"-u" + sessionUserName + "\"");
                else if (!Strings.isVoid(Ini.WasmLogin))
                    replaceText(html, "\"-u\"", "\"-u" + Ini.WasmLogin + "\"");

                // For ticket logins the session id goes into "-l"; otherwise the "-l0" placeholder
                // stays as the template has it.
                if (isNtlm && !Strings.isVoid(sessionId))
                    replaceText(html, "\"-l0\"", "\"-l" + sessionId + "\"");

                try
                {
                    // Parsing here only checks the id; on failure isRunNodeId becomes false, so
                    // the block below empties the node placeholders.
                    Double.valueOf(strNodeId);

                    replaceText(html, "\"--runNodeId\"", "\"--runNodeId=" + strNodeId + "\"");
                    replaceText(html, "\"--runNewNodeId\"", "\"\"");
                }
                catch(NumberFormatException nfe)
                {
                    Core.logger.error(null, nfe);

                    isRunNodeId = false;
                }
            }

            {
                // runnode and runclientnode fill "--runNodeId", and runnewnode fills
                // "--runNewNodeId"; the one not used becomes an empty string argument. A fourth
                // path segment, as in "/runnode/42/open", becomes "--runActivateFunc=open".
                if (!isRunNodeId && (useCmdRunNode || useCmdRunNewNode || useCmdRunClientNode))
                {
                    try
                    {
                        Double.valueOf(strNodeId);

                        if (useCmdRunNewNode)
                        {
                            replaceText(html, "\"--runNodeId\"", "\"\"");
                            replaceText(html, "\"--runNewNodeId\"", "\"--runNewNodeId=" + strNodeId + "\"");
                        }

                        else
                        {
                            replaceText(html, "\"--runNodeId\"", "\"--runNodeId=" + strNodeId + "\"");
                            replaceText(html, "\"--runNewNodeId\"", "\"\"");
                        }

                        if (pathInfo.length > 3)
                        {
                            replaceText(html, "\"--runActivateFunc\"", "\"--runActivateFunc=" + escapeArgument(pathInfo[3]) + "\"");
                        }

                        isRunNodeId = true;
                    }

                    catch(NumberFormatException nfe)
                    {
                        Core.logger.error(null, nfe);
                        isRunNodeId = false;
                    }
                }

                // gotonode puts "--goto-node" in the "--runNodeId" placeholder; with no node
                // command or a bad id, both node placeholders are emptied.
                if (!isRunNodeId)
                {
                        if (pathInfo.length > 2 && cmd.equals("gotonode"))
                        {
                            try
                            {
                                Double.valueOf(strNodeId);
                                replaceText(html, "\"--runNodeId\"", "\"--goto-node=" + strNodeId + "\"");
                                replaceText(html, "\"--runNewNodeId\"", "\"\"");
                                isRunNodeId = true;
                            }
                            catch(NumberFormatException nfe)
                            {
                                Core.logger.error(null, nfe);
                                isRunNodeId = false;
                            }
                        }

                        if (!isRunNodeId)
                        {
                            replaceText(html, "\"--runNodeId\"", "\"\"");
                            replaceText(html, "\"--runNewNodeId\"", "\"\"");
                        }
                }
            }

            // Own parameters come from the query string (except for ext-app, whose query carries
            // its own parameters) and then from the "X-Asmo-Wasm-Args" header, joined into one
            // list in that order.
            StringBuilder ownParams = null;
            
            if (request.getQueryString() != null && !useExtAppParams)
                ownParams = 
                    contsructExtraArguments(
                            URLDecoder.decode(request.getQueryString(), "UTF-8"),
                            ownParams);

            String asmoWasmArgsHeader = request.getHeader("X-Asmo-Wasm-Args");
            if (!Strings.isVoid(asmoWasmArgsHeader))
                ownParams =
                    contsructExtraArguments(
                            URLDecoder.decode(asmoWasmArgsHeader, "UTF-8"),
                            ownParams);
            
            // With no own parameters, the "--getOwnParams" placeholder is left in the page.
            if (ownParams != null)
                replaceText(html, "\"--getOwnParams\"", ownParams.toString());

            // no-store keeps this page, which carries the session id and user name, out of caches.
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Content-Type", "text/html");
            response.setCharacterEncoding("UTF-8");
            PrintWriter w = response.getWriter();
            w.append(html);
        }
        else
        {
            // Asset branch: path is non-null here because a null path always takes the page
            // branch.
            long lastModified = wasmUpdate.file.lastModified();
            long length = wasmUpdate.file.length();
            // The ETag has the form <version>_<length>_<lastModified>, so it changes whenever the
            // archive's version, size or modification time does.
            String eTag = wasmUpdate.version + "_" + length + "_" + lastModified;
            String ifNoneMatch = request.getHeader("If-None-Match");

            // A 304 is sent only for the four asset suffixes; any other path skips it and ends in
            // 404 below.
            if (ifNoneMatch != null && eTag.equals(ifNoneMatch) && isCachedPath(path))
            {
                response.setHeader("ETag", eTag);
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            
            // Each suffix maps to an archive entry of the same name and to its MIME type; the
            // directory part of the request path, such as the version segment, is ignored.
            if (path.endsWith(product.name() + ".js"))
            {
                response.setCharacterEncoding("UTF-8");
                sendFile(wasmUpdate.file,
                         product.name() + ".js",
                         "text/javascript",
                         eTag,
                         response);
            }
            else if (path.endsWith(product.name() + ".js.map"))
            {
                response.setCharacterEncoding("UTF-8");
                sendFile(wasmUpdate.file,
                         product.name() + ".js.map",
                         "text/javascript",
                         eTag,
                         response);
            }
            else if (path.endsWith(product.name() + ".wasm"))
            {
                sendFile(wasmUpdate.file,
                         product.name() + ".wasm",
                         "application/wasm",
                         eTag,
                         response);
            }
            else if (path.endsWith(product.name() + ".data"))
            {
                sendFile(wasmUpdate.file,
                         product.name() + ".data",
                         "application/octet-stream",
                         eTag,
                         response);
            }
            else
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static
    StringBuilder
    contsructExtraArguments(String decodeQuery, StringBuilder ownParams)
    {
            decodeQuery = decodeQuery.replace("\\", "\\\\");
            decodeQuery = decodeQuery.replace("\"", "\\\"");
            decodeQuery = decodeQuery.replace("<", "\\u003c");
            if (decodeQuery != null)
            {
                String  params[] = decodeQuery.split("&");
                
                for (int i=0; i < params.length; i++)
                {
                    if (ownParams == null)
                        ownParams = new StringBuilder();
                    else
                        ownParams.append(", ");

                    ownParams.append('"').append(params[i]).append('"');
                }
            }
            
            return ownParams;
    }

    // Makes a request value safe to embed in a quoted script argument
    private static String escapeArgument(String value)
    {
        // Null passes through unchanged, so the caller's emptiness checks decide what happens to
        // absent parameters.
        if (value == null)
            return null;

        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }
    
    /**
     * The suffixes for which a matching If-None-Match earns a 304; they are the same ones that
     * lead to sendFile.
     */
    private static boolean isCachedPath(String path)
    {
        return path.endsWith(product.name() + ".js") ||
               path.endsWith(product.name() + ".js.map") ||
               path.endsWith(product.name() + ".wasm") ||
               path.endsWith(product.name() + ".data");
    }


    // Replaces the first occurrence only
    private static void replaceText(StringBuilder text, String fromStr, String toStr)
    {
        // A missing fromStr leaves the text unchanged, so an absent placeholder is skipped
        // silently.
        int index = text.indexOf(fromStr);

        if (index >= 0)
            text.replace(index, index + fromStr.length(), toStr);
    }

    /**
     * Streams one archive entry with the ETag and a 20-hour cache (max-age 72000 seconds), or sets
     * 404 when the entry is missing. The entry stream and the archive are each closed in a finally
     * block.
     */
    private static void sendFile(File wasmFile, String fileName, String mime, String eTag, HttpServletResponse response)
        throws IOException
    {
        ZipFile zip = new ZipFile(wasmFile);

        try
        {
            ZipEntry entry = zip.getEntry(fileName);

            if (entry == null)
            {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            long    entrySize = entry.getSize();
            InputStream stream = zip.getInputStream(entry);

            try
            {
                byte[]  buffer = new byte[1024 * 1024];
                int     bytesRead;

                response.setHeader("Cache-Control", "max-age=72000");
                response.setHeader("Content-Type", mime);
                response.setHeader("ETag", eTag);

                // Content-Length is set only when the size fits an int.
                if (entrySize < Integer.MAX_VALUE)
                    response.setContentLength((int)entrySize);

                ServletOutputStream out = response.getOutputStream();

                // Copies in 1 MiB chunks and stops when the stream ends or the bytes written reach
                // the entry's recorded size.
                while ((bytesRead = stream.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, bytesRead);

                    entrySize -= bytesRead;

                    if (entrySize <= 0)
                        break;
                }

                out.flush();
            }
            finally
            {
                stream.close();
            }
        }
        finally
        {
            zip.close();
        }
    }


    /**
     * Reads a whole archive entry as text into a new builder, or returns null when the entry is
     * missing; the archive is closed only after the text has been read.
     */
    private static StringBuilder getFileAsString(File wasmFile, String fileName)
        throws IOException
    {
        ZipFile zip = new ZipFile(wasmFile);

        try
        {
            ZipEntry    indexHtml = zip.getEntry(fileName);

            if (indexHtml == null)
                return null;

            StringBuilder       stringBuilder = new StringBuilder();
            InputStreamReader   reader = new InputStreamReader(zip.getInputStream(indexHtml), TaggedWriter.UTF8);


            try
            {
                char[] buffer = new char[1024 * 1024];
                int     readSize;

                while (true)
                {
                    readSize = reader.read(buffer, 0, buffer.length);

                    if (readSize < 0)
                        break;

                    stringBuilder.append(buffer, 0, readSize);
                }

                return stringBuilder;
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            zip.close();
        }
    }

    /**
     * Accepts runnode, runnewnode, gotonode and runclientnode paths with three or four segments
     * whose id part parses to a number above zero. "/runnode/&" splits its third segment into no
     * parts and fails; "/runnode/0" fails, and so does "/runnode/x", after logging the parse
     * error.
     */
    private static boolean checkRunNodePath(String[] pathInfo, String cmd)
    {
        if (pathInfo.length != 3 && pathInfo.length != 4)
            return(false);

        if (!cmd.equals("runnode") && !cmd.equals("runnewnode") && !cmd.equals("gotonode")
            && !cmd.equals("runclientnode"))
        {
           return(false);
        }

        try
        {
            String[] args = pathInfo[2].split("&");

            if (0 == args.length)
                return(false);

            String strNodeId = args[0];
            double nodeid = Double.parseDouble(strNodeId);

            return(nodeid > 0f);
        }

        catch(NumberFormatException nfe)
        {
            Core.logger.error(null, nfe);

            return(false);
        }
    }

    /**
     * The same id check for runextapp, but only with exactly three segments, so no
     * activation-function segment is allowed.
     */
    private static boolean checkRunExtAppPath(String[] pathInfo, String cmd)
    {
        if (pathInfo.length != 3)
            return(false);

        if (cmd.equals("runextapp"))
        {
            try
            {
                String[] args = pathInfo[2].split("&");

                if (args.length == 0)
                    return(false);

                String strNodeId = args[0];

                double nodeid = Double.parseDouble(strNodeId);

                return (nodeid > 0f);
            }

            catch (NumberFormatException nfe)
            {
                Core.logger.error(null, nfe);

                return (false);
            }
        }

        return(false);
    }

}
