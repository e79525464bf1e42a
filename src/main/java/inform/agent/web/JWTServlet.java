/*
 * Login endpoint that exchanges a Bearer JWT from a trusted cross-origin page for either an
 * HttpOnly cookie or a one-time token. A request passes a CORS check against JWT.isSourceTrusted,
 * JWT validation using its Origin header, session.processAuthentification, a user lookup in
 * MtdEngine and an ActiveDirectory refusal, in that order. A path starting with "/ott" answers
 * with the base64url session id, which a later request presents as the jwtott parameter read by
 * JWT.getEncodedJwtOrNullFrom. Each error ends with a JSON {"error": ...} body and a cleared
 * cookie.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.UserNode;

import io.jsonwebtoken.JwtException;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JWTServlet extends AsmoServlet {
    final static String AUTHORIZATION_PREFIX = "Bearer ";

    public JWTServlet() {
        super(Type.JSON);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        Session session = (Session) request.getSession(true);

        // Expires any cookie already on the response; setJWTCookie later replaces this header via
        // setHeader.
        response.setHeader("Set-Cookie", response.getHeader("Set-Cookie") + ";Max-Age=0");

        // A preflight gets only the Allow and CORS headers, with no token processing.
        if ("OPTIONS".equals(request.getMethod())) {
            doOptions(request, response);
            return;
        }

        if (!processCORSHeaders(request, response))
            return; //403 already sent

        String pathInfo = request.getPathInfo();
        boolean respondWithOneTimeToken = null != pathInfo && pathInfo.startsWith("/ott");

        // Keeps responses that carry tokens out of caches.
        response.setHeader("Cache-Control", "no-store");

        String authorization = request.getHeader("Authorization");
        if (!Strings.isVoid(authorization) && authorization.startsWith(AUTHORIZATION_PREFIX)) {
            String encodedJWT = authorization.substring(AUTHORIZATION_PREFIX.length());
            String origin = request.getHeader("Origin");
            if (Strings.isVoid(origin)) {
                origin = JWT.DEFAULT_UNTRUSTED_ORIGIN;
            }

            JWT jwt = null;
            try {
                jwt = new JWT(encodedJWT, origin);
            } catch (JwtException e) {
                String errorMsg = e.getMessage();
                Core.logger.warn("JWT login: error while validating JWT: {} ", errorMsg);
                sendUnauthorizedError(response, errorMsg);
                return;
            }

            Session.User sessionUser = session.processAuthentification(request, response);

            if (null == sessionUser) {
                // The failure reason is read back from the X-Asmo-JWT-Error response header, with
                // "Unauthorized" used when it is absent.
                sendUnauthorizedError(response, response.getHeader(JWT.HEADER_ERROR_NAME));
                return;
            }
            UserNode node = MtdEngine.getUserNodeByName(jwt.username);
            if (null == node) {
                String errorMsg = "no such user \"" + jwt.username + "\"";
                Core.logger.warn("JWT login: {}", errorMsg);
                sendUnauthorizedError(response, errorMsg);
                return;
            }
            if (node.isActiveDirectoryAuthorization()) {
                String errorMsg = "It is prohibited to authorize ActiveDirectory users with JWT";
                Core.logger.warn("JWT login: {}", errorMsg);
                sendUnauthorizedError(response, errorMsg);
                return;
            }

            if (respondWithOneTimeToken) {
                // The raw token is parked in this session so that presenting the one-time token
                // later can retrieve it.
                session.setAttribute("__asmo_encoded_jwt", encodedJWT);

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                // Unpadded base64url of the session id: session id "abc" gives "YWJj".
                String ott = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(session.getId().getBytes());
                PrintWriter out = new PrintWriter(
                        new OutputStreamWriter(response.getOutputStream(),
                                response.getCharacterEncoding()), true);
                out.append("{\"ott\":\"").append(ott).append("\"}");
                out.flush();
            } else {
                // The cookie lives as long as the token: with no exp, secondsToLive is about 60.
                setJWTCookie(response, encodedJWT, jwt.secondsToLive());
            }

            return;
        }
        sendUnauthorizedError(response, "bad Authorization header");
    }

    /**
     * SameSite=None requires Secure for browsers to send the cookie cross-site; HttpOnly hides it
     * from scripts.
     */
    private void setJWTCookie(HttpServletResponse response, String encodedJWT, long timeToLive) {
        response.setHeader("Set-Cookie", JWT.COOKIE_NAME + "=" + encodedJWT
                + ";Path=/;SameSite=None;Secure;HttpOnly;Max-Age=" + timeToLive);
    }

    private void sendError(HttpServletResponse resp, int status_code, String message) throws Throwable {
        setJWTCookie(resp, "none", 0);
        // Status codes outside 400–599 are replaced by 500.
        resp.setStatus((status_code >= 400 && status_code < 600) ? status_code : 500);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = new PrintWriter(
                new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
        out.append("{\"error\":").append(JSON.toString(message != null ? message : "Unknown error"));
        out.append('}');
        out.flush();
    }

    private void sendUnauthorizedError(HttpServletResponse resp, String message) throws Throwable {
        sendError(resp, 401, message != null ? message : "Unauthorized");
    }

    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        response.setHeader("Allow", "GET, POST, OPTIONS");
        processCORSHeaders(request, response);
    }

    /**
     * Returns false after sending a 403. The exact origin is echoed instead of "*" because
     * credentialed CORS forbids a wildcard, and Vary: Origin keeps caches from reusing the
     * response for another origin.
     */
    protected boolean processCORSHeaders(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        String origin = request.getHeader("Origin");
        if (Strings.isVoid(origin) || !JWT.isSourceTrusted(origin)) {
            sendError(response, 403, "untrusted origin");
            return false;
        }

        response.setHeader("Access-Control-Allow-Origin", origin);
        response.setHeader("Vary", "Origin");
        response.setHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        return true;
    }
}
