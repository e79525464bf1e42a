/*
 * Extends a Jetty HashedSession to hold each browser's login state: the authenticated User, a
 * pending Digest nonce, an open audit-journal login id, client details captured at creation, and a
 * Store of futures. processAuthentification first continues an NTLM exchange kept under SKEY_AD.
 * With no pending nonce it tries a JWT, then an anonymous user allowed by the requested node path,
 * then the server's configured web user. With a pending nonce it verifies an HTTP Digest response.
 * requestAuthentification starts these exchanges by storing an ActiveDirectory, redirecting to a
 * login page, or issuing a nonce. Real logins go through authAs, which writes login/logout audit
 * records; clearAttributes writes the logout and closes any ActiveDirectory.
 */
package inform.agent.web;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.DBLogin;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.LdapUser;
import inform.agent.net.Security;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import io.jsonwebtoken.JwtException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.QuotedStringTokenizer;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.TypeUtil;

public class Session extends HashedSession {

    /**
     * Matches "runnode", "runnewnode" or "runclientnode" in any case; when the first path segment
     * matches and a second exists, the node is taken from the second, so "/RunClientNode/42"
     * resolves node "42".
     */
    private static Pattern wasmRunNodePattern = Pattern.compile("run(new|client)?node", Pattern.CASE_INSENSITIVE);

    /**
     * Thrown by processNTLM when Active Directory accepts the login but no user node exists and
     * none could be created from LDAP.
     */
    public static class UserNotFoundException extends InformException {
        public UserNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Attribute keys stored in the servlet session. SKEY_AD holds the ActiveDirectory object only
     * while an NTLM handshake is in progress, and Manager.isTicketValid compares tickets against a
     * String stored under SKEY_WASM.
     */
    public static final String
            // внутренние ключи для сессии
            SKEY_AD = "__asmo_active_directory",
            SKEY_WASM = "__asmo_wasm",
            SKEY_JWT = "__asmo_encoded_jwt",
            SKEY_PersistentSession = "__asmo_persistent_session",
    PERSISTENT_SESSION_COOKIE = "ASMOPERS"
            ;

    /**
     * Wraps a UserNode with an anonymous flag; name, fio, id, anonymous and rootNodeId are the
     * members marked for JSON serialization.
     */
    public static class User extends SmartScriptableObject implements JSON.Serializable {

        public UserNode node() {
            return user;
        }

        /**
         * The mask comes from the ACL checked against both the user id and the user's effective
         * groups, so group grants count too.
         */
        public int accessMask(Acl acl) throws InformException {
            return Security.calculateAccessMask(acl, user.getId(), user.effectiveGroups());
        }

        @JSON.Serializable.Serialize
        @PropertyTag
        public String name() {
            return user.getName();
        }

        @JSON.Serializable.Serialize
        @PropertyTag
        public String fio() {
            // Users without props get a null fio instead of an exception.
            UserNode.Props props = user.props();
            return props == null ? null : props.getFio();
        }

        @JSON.Serializable.Serialize
        @PropertyTag
        public double id() {
            return user.getId();
        }

        @JSON.Serializable.Serialize
        public boolean anonymous() {
            return anonymous;
        }

        public Collection<DBLogin> dbLogins() {
            return user.getDbLogins();
        }

        @JSON.Serializable.Serialize
        public double rootNodeId() {
            return user.getActualRootNodeId();
        }

        /**
         * True for users built from the configured web or SOAP user without a login; the anon*User
         * methods then limit such sessions to anonymous nodes.
         */
        private final boolean anonymous;

        public User(UserNode user, boolean anonymous) {
            this.user = user;
            this.anonymous = anonymous;
        }

        /**
         * Not final because revalidateNode swaps in a fresh node object.
         */
        private UserNode user;

        /**
         * Reloads the node by id so the User sees current metadata; if the node is no longer
         * found, the old object is kept.
         */
        void revalidateNode() {
            UserNode u = MtdEngine.getUserNode(user.getId());
            if (null != u)
                user = u;
        }

    } // class User

    /**
     * Creates Session objects for Jetty and sets the idle timeout from the server descriptor.
     */
    static class Manager extends HashSessionManager {

        static final int DEFAULT_INACTIVE_TIMEOUT = 7200;

        public Manager() throws InformException {
            // A configured timeout of 0 means the default of 7200 seconds, that is two hours of
            // inactivity.
            int sto = MtdEngine.serverNode().descriptor().webSessionTimeout;
            if (sto == 0)
                sto = DEFAULT_INACTIVE_TIMEOUT;
            setMaxInactiveInterval(sto);
        }

        protected AbstractSession newSession(HttpServletRequest request) {
            return new Session(this, request);
        }

        /**
         * Built without a request, so the new Session has null client details.
         */
        protected AbstractSession newSession(long created, long accessed, String clusterId) {
            return new Session(this, created, accessed, clusterId);
        }

        /**
         * Scans every live session; a ticket is valid only if some session holds a non-void String
         * under SKEY_WASM equal to it, so a null ticket never matches.
         */
        boolean isTicketValid(String ticket) {
            for (HashedSession s : _sessions.values()) {
                Object obj = s.getAttribute(SKEY_WASM);
                if (obj == null || !(obj instanceof String))
                    continue;

                String t = (String) obj;
                if (Strings.isVoid(t) || !t.equals(ticket))
                    continue;

                return true;
            }

            return false;
        }

        /**
         * Writes one tagged record per session: empty tags 1 and 14 and int 0 under tag 4, then
         * for Session objects the user's name and id when logged in, plus session id and client
         * details, then empty tag 2 and the creation date under tag 13.
         */
        void webUsersInfoRequest(TaggedWriter w) throws IOException, InformException {

            for (HashedSession s : _sessions.values()) {

                w.putEmpty(1);
                w.putEmpty(14);
                w.putInt32(4, 0);

                if (s instanceof Session) {
                    Session ss = (Session) s;
                    User u = ss.user();

                    if (u != null) {
                        w.putAnsi(3, u.name());
                        w.putDouble(7, u.id());
                    }
                    w.putInt32(16, ss.id);
                    w.putAnsiIf(6, ss.remoteUser);
                    w.putAnsiIf(5, ss.remoteHost);
                    w.putAnsiIf(12, ss.userAgent);
                }

                w.putEmpty(2);
                w.putDate(13, new Date(s.getCreationTime()));
            }

        }

    } // class Manager

    /**
     * Per-session registry of futures under string keys; get and put lock the map, while
     * generateId relies on the atomic counter alone.
     */
    public static class Store {

        final private AtomicInteger idGen = new AtomicInteger();

        final private Map<String, Future<?>> map = new HashMap<>();

        public String generateId() {
            // Ids are the counter in hex, starting at "1", so the tenth id is "a".
            return Integer.toHexString(idGen.incrementAndGet());
        }

        /**
         * The clazz argument only fixes T; nothing checks it at runtime, so a future of another
         * type fails with ClassCastException when its result is used.
         */
        @SuppressWarnings("unchecked")
        synchronized public <T> Future<T> get(String key, Class<T> clazz) {
            return (Future<T>) map.get(key);
        }

        synchronized public void put(String key, Future<?> value) {
            map.put(key, value);
        }

    }

    /**
     * Captures the client's host, remote user and User-Agent when the session is created from a
     * request.
     */
    private Session(HashSessionManager manager, HttpServletRequest request) {

        super(manager, request);

        remoteHost = request.getRemoteHost();
        remoteUser = request.getRemoteUser();

        String ua = request.getHeader("User-Agent");
        if (null != ua) {
            // Strips ".NET CLR" version fragments, e.g. "Mozilla/4.0 (compatible; MSIE 8.0; .NET
            // CLR 2.0.50727)" becomes "Mozilla/4.0 (compatible; MSIE 8.0)".
            ua = RG_NETCLR.matcher(ua).replaceAll("");
        }
        userAgent = ua;
    }

    private Session(HashSessionManager manager, long created, long accessed, String clusterId) {

        super(manager, created, accessed, clusterId);
        // No request exists here, so all three client fields stay null.
        remoteHost = remoteUser = userAgent = null;
    }

    /**
     * REQUEST_NO is static, so request numbers are unique across all sessions, not just within
     * this one.
     */
    public int newRequestNo() {
        return REQUEST_NO.incrementAndGet();
    }

    public int getSessionId() {
        return id;
    }

    /**
     * Returns 0 when nobody is logged in.
     */
    public double getUserId() {
        return null != user && null != user.user ? user.user.getId() : 0d;
    }

    /**
     * Closes the audit login record if one is open, forgets the nonce and user, then clears
     * attributes and closes any pending ActiveDirectory.
     */
    @Override
    public void clearAttributes() {

        if (auditId != 0) {

            AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
            if (journal.isEnabled()) {
                AuditJournal.LoginParams params = new AuditJournal.LoginParams();
                params.code = 2; // выход
                params.auditId = auditId;
                params.userId = user.id();
                params.time = System.currentTimeMillis();
                params.ip = ip;

                journal.registrateLogin(params);
                auditId = params.auditId;
            }

            auditId = 0;
        }

        nonce = null;
        user = null;

        // Read before super.clearAttributes, which removes the attribute and would lose the
        // reference needed to close it.
        ActiveDirectory activeDirectory = (ActiveDirectory) getAttribute(SKEY_AD);
        super.clearAttributes();
        if (null != activeDirectory)
            activeDirectory.close();
    }

    public Store store() {
        return store;
    }

    // null - не авторизован
    @SuppressWarnings("UnusedReturnValue")
    public User user() throws InformException {

        // Lazy fallback: with no user yet and a configured web user, the session becomes that user
        // as anonymous, but only if its password is empty. The result is stored, so later calls
        // return it directly.
        if (user == null) {

            double wu = MtdEngine.serverNode().descriptor().webUser;
            if (wu != 0) {

                UserNode node = MtdEngine.getUserNode(wu);
                // A configured web user id with no matching node is a configuration error, not a
                // client error.
                if (null == node)
                    throw new IllegalStateException("Не найден пользователь [" + (long) wu + ']');
                if (node.checkPassword(""))
                    user = new User(node, true);
            }
        }

        return user;
    }

    /**
     * Unlike user(), this never applies the web-user fallback.
     */
    public User getCurrentUser() {
        return user;
    }

    /**
     * For an unauthenticated session with a node id, returns a new anonymous web user if the node
     * allows anonymous HTTP access. The result is not stored, so the session stays
     * unauthenticated. For an anonymous session it returns the user only for such nodes, else
     * null. Otherwise it returns the stored user, which may be null.
     */
    public User anonWasmUser(String nodeId) throws InformException {

        if (this.user == null && !Strings.isVoid(nodeId)) {

            double wu = MtdEngine.serverNode().descriptor().webUser;
            if (wu != 0) {

                UserNode node = MtdEngine.getUserNode(wu);
                if (null == node)
                    throw new IllegalStateException("Не найден пользователь [" + (long) wu + ']');

                // An id starting with a digit is parsed as a numeric node id ("123"), anything
                // else is an ident ("main"); "12a" makes parseLong throw NumberFormatException.
                Node n = Character.isDigit(nodeId.charAt(0)) ?
                        MtdEngine.getNode(Long.parseLong(nodeId)) :
                        MtdEngine.getNodeByIdent(nodeId);
                if (n == null)
                    throw new AsmoServlet.ClientRequestErrorException("Узел [" + nodeId + "] не найден");
                if (HttpServer.isAnonHttpNode(n.getId()))
                    return new User(node, true);
            }
        } else if (user != null && user.anonymous) {
            if (!Strings.isVoid(nodeId)) {
                Node n = Character.isDigit(nodeId.charAt(0)) ?
                        MtdEngine.getNode(Long.parseLong(nodeId)) :
                        MtdEngine.getNodeByIdent(nodeId);
                if (n == null)
                    throw new AsmoServlet.ClientRequestErrorException("Узел [" + nodeId + "] не найден");
                if (HttpServer.isAnonHttpNode(n.getId()))
                    return user;
            }
            return null;
        }
        return this.user;
    }

    /**
     * Chooses the user for a web path. Null pathInfo gives null even for logged-in sessions. An
     * unauthenticated session gets a new, unstored anonymous user when the path's node allows
     * anonymous access, else null. An anonymous session must target such a node or fails with
     * InsufficientPrivilegiesException. A logged-in user is returned unchanged.
     */
    public User anonWebUser(String pathInfo) throws InformException {
        if (pathInfo == null) {
            return null;
        }
        if (this.user == null) {
            double wu = MtdEngine.serverNode().descriptor().webUser;
            if (wu != 0) {

                UserNode node = MtdEngine.getUserNode(wu);
                if (null == node)
                    throw new IllegalStateException("Не найден пользователь [" + (long) wu + ']');

                // Split keeps a leading empty string, so "/42/x" gives ["", "42", "x"] and path[1]
                // is the first segment.
                String[] path = pathInfo.split("/");
                if (path.length > 1 && !path[1].isEmpty()) {
                    String pathId = path[1];
                    if (path.length > 2 && wasmRunNodePattern.matcher(pathId).matches())
                        pathId = path[2];
                    Node n = null;
                    // Only the first character is checked; a value like "4x" is caught here,
                    // leaves n null and ends in ClientRequestErrorException.
                    if (Character.isDigit(pathId.charAt(0))) {
                        try {
                            n = MtdEngine.getNode(Long.parseLong(pathId));
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        n = MtdEngine.getNodeByIdent(pathId);
                    }
                    if (n == null)
                        throw new AsmoServlet.ClientRequestErrorException("Узел [" + pathId + "] не найден");
                    if (HttpServer.isAnonHttpNode(n.getId()))
                        return new User(node, true);
                }
            }
        } else if (user.anonymous) {
            String[] path = pathInfo.split("/");
            if (path.length > 1 && !path[1].isEmpty()) {
                String pathId = path[1];
                if ((path.length > 2 && wasmRunNodePattern.matcher(pathId).matches()))
                    pathId = path[2];
                Node n = Character.isDigit(pathId.charAt(0)) ?
                        MtdEngine.getNode(Long.parseLong(pathId)) :
                        MtdEngine.getNodeByIdent(pathId);
                if (n == null)
                    throw new AsmoServlet.ClientRequestErrorException("Узел [" + pathId + "] не найден");
                if (HttpServer.isAnonHttpNode(n.getId())) {
                    return this.user;
                }
            }
            // Reached for an anonymous session when the path is empty or names a node without
            // anonymous access.
            throw new AsmoServlet.WithSession.InsufficientPrivilegiesException();
        }
        return this.user;
    }

    /**
     * Same rules as anonWebUser but uses the configured SOAP user and skips the run-node rewrite;
     * node access is still checked with isAnonHttpNode.
     */
    public User anonSoapUser(String pathInfo) throws InformException {
        if (pathInfo == null) {
            return null;
        }
        if (this.user == null) {
            double wu = MtdEngine.serverNode().descriptor().soapUser;
            if (wu != 0) {

                UserNode node = MtdEngine.getUserNode(wu);
                if (null == node)
                    throw new IllegalStateException("Не найден пользователь [" + (long) wu + ']');

                String[] path = pathInfo.split("/");
                if (path.length > 1 && !path[1].isEmpty()) {
                    String pathId = path[1];
                    Node n = Character.isDigit(pathId.charAt(0)) ?
                            MtdEngine.getNode(Long.parseLong(pathId)) :
                            MtdEngine.getNodeByIdent(pathId);
                    if (n == null)
                        throw new AsmoServlet.ClientRequestErrorException("Узел [" + pathId + "] не найден");
                    if (HttpServer.isAnonHttpNode(n.getId()))
                        return new User(node, true);
                }
            }
        } else if (user.anonymous) {
            String[] path = pathInfo.split("/");
            if (path.length > 1 && !path[1].isEmpty()) {
                String pathId = path[1];
                Node n = Character.isDigit(pathId.charAt(0)) ?
                        MtdEngine.getNode(Long.parseLong(pathId)) :
                        MtdEngine.getNodeByIdent(pathId);
                if (n == null)
                    throw new AsmoServlet.ClientRequestErrorException("Узел [" + pathId + "] не найден");
                if (HttpServer.isAnonHttpNode(n.getId())) {
                    return this.user;
                }
            }
            throw new AsmoServlet.WithSession.InsufficientPrivilegiesException();
        }
        return this.user;
    }

    /**
     * Starts authentication in one of three modes set on the server. NTLM stores an
     * ActiveDirectory and answers 401. No realm redirects to the login page. Otherwise a Digest
     * challenge is sent. If an NTLM exchange is already stored, nothing is sent, because
     * processNTLM drives the later legs.
     */
    public void requestAuthentification(HttpServletRequest request, HttpServletResponse response, boolean stale, String root) throws IOException {

        ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();

        if (sd.ntlm) {

            ActiveDirectory activeDirectory = (ActiveDirectory) getAttribute(SKEY_AD);
            if (null == activeDirectory) {
                setAttribute(SKEY_AD, activeDirectory = ActiveDirectory.createInstance(1));
                response.setHeader("WWW-Authenticate", Ini.WWW_AUTHORIZATION_TYPE);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }

        } else if (sd.realm == null) {

            URLCodec codec = new URLCodec();
            StringBuilder to = new StringBuilder(root);

            // The original URI goes into $redirect, and each request parameter name and value is
            // form-encoded and appended so the login page can replay them.
            to.append("/login?$redirect=").append(request.getRequestURI());

            Enumeration<String> i = request.getParameterNames();
            while (i.hasMoreElements()) {
                String n = i.nextElement();
                String v = request.getParameter(n);
                try {
                    to.append('&').append(codec.encode(n)).append('=').append(codec.encode(v));
                } catch (EncoderException e) {
                    // A parameter that cannot be encoded is logged and left out; the redirect
                    // still happens.
                    String msg = "Omitting bad http parameter while redirect (" + n + "=" + v + ')';
                    Core.logger.error(msg, e);
                }
            }
            // Passes the configured web user's name to the login page when the session has no
            // user.
            if (null == user && 0 != sd.webUser) {
                final UserNode webUserNode = MtdEngine.getUserNode(sd.webUser);
                if (null != webUserNode) {
                    to.append("&$user=").append(webUserNode.getName());
                }
            }

            response.sendRedirect(to.toString());

        } else {

            // Realms shorter than 8 characters are right-padded with spaces, e.g. "abc" becomes
            // "abc" plus five spaces. Clients echo this padded realm back, and
            // processAuthentification compares it with the user's security salt.
            String realm = sd.realm + Strings.dup(' ', 8 - sd.realm.length());

            // 24 random bytes encode to exactly 32 Base64 characters. Keeping the nonce in the
            // field is what makes the next processAuthentification take the Digest path.
            byte[] tmp = new byte[24];
            random(tmp);
            nonce = new String(B64Code.encode(tmp));

            response.setHeader("WWW-Authenticate",
                    "Digest" + (Strings.isVoid(realm) ? "" : " realm=\"" + realm + "\"") + ", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\", stale=" + stale);

            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Logs in by JWT. An empty token gives null. A token that fails to parse, an unknown user, or
     * a user bound to Active Directory gives null, with the reason URL-encoded in the
     * X-Asmo-JWT-Error header and a warning logged.
     */
    private User processJWT(HttpServletRequest request, HttpServletResponse response, String encodedJWT) {
        if (encodedJWT.isEmpty())
            return null;
        JWT jwt = null;
        try {
            jwt = new JWT(encodedJWT, "^__DEFAULT_TRUSTED_ORIGIN__^");
        } catch (JwtException e) {
            String errorMsg = e.getMessage();
            response.setHeader("X-Asmo-JWT-Error", URLEncoder.encode(errorMsg, StandardCharsets.UTF_8));
            Core.logger.warn("JWT login: {}", errorMsg);
            return null;
        }

        final UserNode node = MtdEngine.getUserNodeByName(jwt.username);
        if (null == node || node.isActiveDirectoryAuthorization()) {
            String errorMsg = null == node ? "no such user" : "It is prohibited to authorize ActiveDirectory users with JWT";
            response.setHeader("X-Asmo-JWT-Error", URLEncoder.encode(errorMsg, StandardCharsets.UTF_8));
            Core.logger.warn("JWT login: {}", errorMsg);
            return null;
        }

        // Drops any half-finished NTLM exchange so it does not override this login on later
        // requests.
        removeAttribute(SKEY_AD);

        Core.logger.info("JWT login: auth as: " + node);
        return authAs(node, request.getRemoteAddr());
    }

    /**
     * Handles one leg of the NTLM handshake. Unfinished legs answer 401 with the next server token
     * and keep the ActiveDirectory in the session. A finished leg finds or creates the user node
     * and logs it in. Any failure removes and closes the ActiveDirectory and is rethrown as
     * InformException.
     */
    private User processNTLM(HttpServletRequest request, HttpServletResponse response, ActiveDirectory activeDirectory) {

        try {

            String hha = request.getHeader("Authorization");
            if (hha == null)
                throw new InformException("WAD: no Authorization header");

            if (!hha.startsWith(Ini.WWW_AUTHORIZATION_TYPE))
                throw new InformException("NTLM expected, but found:" + hha);

            // Skips the authorization type name and the single character after it, then trims and
            // Base64-decodes the client's token.
            byte[] data = Base64BinString.Decode(hha.substring(Ini.WWW_AUTHORIZATION_TYPE.length() + 1).trim());

            data = activeDirectory.processRaw(data);

            if (activeDirectory.isSuccessful()) {
                // авторизация прошла
                final String uname = activeDirectory.getUserName();
                if (uname == null)
                    throw new InformException("WAD: login failed: no ad-user(1)");

                ServerNode.Descriptor serverNodeDescriptor = MtdEngine.serverNode().descriptor();

                boolean isLdapIntegration = LdapUser.useLDAP(serverNodeDescriptor);

                LdapUser.Info ldapInfo = null;
                boolean needLaunchScript = false;
                boolean needUpdateEndDate = false;

                // With LDAP integration, an unknown AD user is created from LDAP data. An existing
                // VirtualUser is refreshed when its server-managed end date has passed.
                UserNode node = MtdEngine.getAcitiveDirectoryUserNodes(uname);
                if (null == node) {

                    if (isLdapIntegration) {
                        ldapInfo = LdapUser.queryUserInfo(uname, serverNodeDescriptor);
                        node = LdapUser.createUserNode(ldapInfo, serverNodeDescriptor);
                        needLaunchScript = true;
                    }
                    if (null == node)
                        throw new UserNotFoundException("WAD: login failed: no ad-user(2)");
                } else if (node instanceof VirtualUser && isLdapIntegration) {
                    VirtualUser user = (VirtualUser) node;
                    double serverManagedEndDate = user.props().getServerManagedEndDate();
                    // Both flags go true together when the end date is earlier than now, so the
                    // refresh also extends the date.
                    needLaunchScript = serverManagedEndDate < DateTime.currentDateTime();
                    needUpdateEndDate = needLaunchScript;
                }

                // The handshake is complete, so it is removed and closed before logging in;
                // otherwise later requests would re-enter processNTLM.
                removeAttribute(SKEY_AD);
                activeDirectory.close();

                Core.logger.info("login WAD: auth as: " + node);

                if (isLdapIntegration && needLaunchScript) {
                    // Only the creation path has already queried LDAP; a refresh of an existing
                    // VirtualUser fetches the info here.
                    if (ldapInfo == null)
                        ldapInfo = LdapUser.queryUserInfo(uname, serverNodeDescriptor);
                    LdapUser.updateUserNode(node.getId(), ldapInfo, serverNodeDescriptor, needUpdateEndDate);
                }

                return authAs(node, request.getRemoteAddr());

            } else {
                // требуем авторизации или продолжения
                response.setHeader("WWW-Authenticate", "NTLM " + Base64BinString.Encode(data));
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }

        } catch (Throwable e) {

            // ActiveDirectory.Error is logged with its stack trace, other failures only as text.
            if (e instanceof ActiveDirectory.Error)
                Core.logger.warn("WAD", e);
            else
                Core.logger.warn("WAD: {}", e.toString());

            removeAttribute(SKEY_AD);
            activeDirectory.close();

            // InformException subclasses such as UserNotFoundException pass through unchanged;
            // other throwables, including IOException from sendError, are wrapped.
            if (e instanceof InformException)
                throw (InformException) e;

            throw InformException.wrap(e);
        }
    }

    public User processAuthentification(HttpServletRequest request, HttpServletResponse response) throws InformException {
        return processAuthentification(request, response, false);
    }

    public User processSoapAuthentification(HttpServletRequest request, HttpServletResponse response) throws InformException {
        return processAuthentification(request, response, true);
    }

    /**
     * Precedence: an NTLM exchange in progress wins. With no pending nonce: JWT, then the
     * anonymous SOAP user (SOAP only), then the anonymous web user, then the user() fallback. With
     * a pending nonce, Digest verification runs.
     */
    private User processAuthentification(HttpServletRequest request, HttpServletResponse response, boolean soap) throws InformException {

        // NTLM проверка
        ActiveDirectory activeDirectory = (ActiveDirectory) getAttribute(SKEY_AD);
        if (null != activeDirectory) {
            return processNTLM(request, response, activeDirectory);
        }

        // != null - Digest проверка допустима

        String nonc = nonce;
        if (nonc == null)  {
            final String jwt = JWT.getEncodedJwtOrNullFrom(request);
            if (null != jwt)
                return processJWT(request, response, jwt);

            final String pathInfo = request.getPathInfo();
            User webUser = null;
            if (soap) {
                webUser = anonSoapUser(pathInfo);
            }
            if (webUser == null) {
                webUser = anonWebUser(pathInfo);
            }
            if (webUser != null) {
                return webUser;
            }
            return user();
        }

        // The nonce is used up before any check, so each challenge allows one attempt and a failed
        // one needs a new challenge. The local copy nonc still feeds the hash.
        nonce = null;

        String auth = request.getHeader("Authorization");

        if (auth == null) {
            Core.logger.info(
                    "HTTP: Не найден заголовок \"Authorization\" не найден. Аутентифицирую как WWW");
            return null;
        }

        // Skips the scheme name; with no space sp is -1 and the whole header is parsed.
        int sp = auth.indexOf(' ');
        String usr = null;
        String realm = null;
        String nc = null;
        String cnonce = null;
        String qop = null;
        String uri = null;
        String resp = null;

        // Delimiters are returned as tokens and quotes are stripped. An "=" turns the previous
        // token into a name, "," clears it, spaces are ignored, and the next other token becomes
        // that name's value. For `username="bob", realm="r"` this gives usr "bob" and realm "r".
        // Other names, including the client's nonce, are read and dropped; the hash uses the
        // server's stored nonce.
        QuotedStringTokenizer tokenizer = new QuotedStringTokenizer(auth.substring(sp + 1), "=, ", true, false);

        String name = null, last = null;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            char c = (token.length() == 1) ? token.charAt(0) : 0;
            switch (c) {
                case '=':
                    name = last;
                    last = token;
                    break;
                case ',':
                    name = null;
                    // fall through
                case ' ':
                    break;
                default:
                    last = token;
                    if (name != null) {
                        if ("username".equalsIgnoreCase(name))
                            usr = token;
                        else if ("realm".equalsIgnoreCase(name))
                            realm = token;
                        else if ("nc".equalsIgnoreCase(name))
                            nc = token;
                        else if ("cnonce".equalsIgnoreCase(name))
                            cnonce = token;
                        else if ("qop".equalsIgnoreCase(name))
                            qop = token;
                        else if ("uri".equalsIgnoreCase(name))
                            uri = token;
                        else if ("response".equalsIgnoreCase(name))
                            resp = token;
                        name = null;
                    }
                    break;
            }
        } // while

        UserNode node = MtdEngine.getUserNodeByName(usr);
        if (node == null) {
            Core.logger.info("HTTP: Пользователь \"" + usr + "\" не найден. Аутентифицирую как WWW");
            return null;
        }

        // The user's salt, decoded as ANSI, must equal the realm the client answered with; a
        // mismatch means the stored hash belongs to another realm, hence the request to reset the
        // password.
        String ur = new String(node.getSecuritySalt(), TaggedWriter.ANSI);
        if (!ur.equals(realm))
            throw new InformException("Ошибка аутентификации")
                    .detail("Данные о пароле не подходят к текущим настройкам сервера. Переустановите пароль.");

        // These fields are needed for the qop=auth response; without them the request gets null.
        if (uri == null || nc == null || cnonce == null || qop == null) {
            Core.logger.error(
                    "HTTP: Ошибка Digest-протокола. Пропущены параметры.");
            return null;
        }

        // Digest with qop=auth: HA2 = MD5(method ":" uri), then response = MD5(hex(HA1) ":" nonce
        // ":" nc ":" cnonce ":" qop ":" hex(HA2)). The node's security hash serves as HA1.
        // digest() resets the MessageDigest, so one instance computes both hashes. The hex
        // comparison ignores case.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(request.getMethod().getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(uri.getBytes(StringUtil.__ISO_8859_1_CHARSET));

            byte[] ha1 = node.getSecurityHash();
            byte[] ha2 = md.digest();
            md.update(TypeUtil.toString(ha1, 16).getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(nonc.toString().getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(nc.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(cnonce.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(qop.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(TypeUtil.toString(ha2, 16).getBytes(StringUtil.__ISO_8859_1_CHARSET));

            byte[] digest = md.digest();
            String hh = TypeUtil.toString(digest, 16);
            if (!hh.equalsIgnoreCase(resp)) {
                Core.logger.info("HTTP: неверный пароль для \"" + usr + "\"");
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }

        ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
        // Even a correct Digest response is refused for empty-password accounts unless the server
        // allows empty passwords.
        if (!sd.webAllowEmptyPasswords && node.checkPassword("")) {
            Core.logger.info("HTTP: запрет пустого пароля для \"" + usr + "\"");
            return null;
        }

        return authAs(node, request.getRemoteAddr());
    }

    /**
     * An NTLM exchange in progress still takes precedence. Otherwise this logs in as the node with
     * the given id without checking any credential, returning null only when no such node exists.
     */
    public User processAuthentification(double userId, HttpServletRequest request, HttpServletResponse response) throws
            InformException {

        // NTLM проверка
        ActiveDirectory activeDirectory = (ActiveDirectory) getAttribute(SKEY_AD);
        if (null != activeDirectory) {
            return processNTLM(request, response, activeDirectory);
        }

        UserNode node = MtdEngine.getUserNode(userId);
        if (node == null) {
            Core.logger.info("HTTP: Пользователь c ID \"" + userId + "\" не найден.");
            return null;
        }
        return authAs(node, request.getRemoteAddr());
    }

    /**
     * When the user changes (none before, or a different id) and the login journal is enabled,
     * closes any open audit record with a logout, then opens a login record and keeps its id and
     * the client IP. The session user is always replaced by a new non-anonymous User, even for the
     * same id.
     */
    User authAs(UserNode node, String clientIP) {
        if (null == user || user.id() != node.getId()) {
            AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
            if (journal.isEnabled()) {
                // при смене пользователя закрываем существующую сессию
                if (auditId != 0) {
                    AuditJournal.LoginParams params = new AuditJournal.LoginParams();
                    params.code = 2; // выход
                    params.auditId = auditId;
                    params.userId = getUserId();
                    params.time = System.currentTimeMillis();
                    params.ip = clientIP;

                    journal.registrateLogin(params);
                    auditId = 0;
                }

                // открываем новую сессию для пользователя
                AuditJournal.LoginParams params = new AuditJournal.LoginParams();
                params.code = 1; // вход
                // auditId is 0 here, because any open record was just closed. The id read back
                // after registrateLogin is kept for the matching logout.
                params.auditId = auditId;
                params.userId = node.getId();
                params.time = System.currentTimeMillis();
                params.ip = ip = clientIP;

                journal.registrateLogin(params);
                auditId = params.auditId;
            }
        }
        return user = new User(node, false);
    }

    /**
     * RANDOM is one SecureRandom shared by all sessions, and the lock serializes access to it.
     */
    static void random(byte[] out) {
        synchronized (RANDOM) {
            RANDOM.nextBytes(out);
        }
    }

    final private Store store = new Store();
    /**
     * Taken from the static IDGEN, so session numbers are unique within the process and start at
     * 1.
     */
    final private int id = IDGEN.incrementAndGet();
    final private String remoteHost, remoteUser;

    /**
     * Volatile so a login made on one request thread is visible to other threads serving the same
     * session.
     */
    private volatile User user;
    /**
     * Non-null only between a Digest challenge and the next processAuthentification call.
     */
    private String nonce;

    /**
     * 0 means no audit login record is open for this session.
     */
    private double auditId;

    // ip клиента, с которого выполнен вход
    private String ip;

    protected final String userAgent;

    private static final Pattern RG_NETCLR = Pattern.compile(";\\s+\\.NET\\s+CLR\\s+\\d+\\.\\d+\\.\\d+");
    private static final Random RANDOM = new SecureRandom();
    /**
     * Both counters are shared by every session: IDGEN numbers sessions and REQUEST_NO numbers
     * requests.
     */
    private static final AtomicInteger
            IDGEN = new AtomicInteger(),
            REQUEST_NO = new AtomicInteger();

}
