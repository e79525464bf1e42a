/*
 * Verifies signed JWTs against public keys configured per origin, and finds raw tokens in incoming
 * requests. initTrustedSources splits "origin=json" entries and passes each to addSource, which
 * builds a JWTSource and fills two static maps: trustedSources (origin to its list of sources) and
 * kidKeyMap (kid to key). The constructor hands the token to the jjwt parser with a
 * CustomKeyLocator, which picks the key through getVerificationKeyBy, and then checks the issuer,
 * subject and iat window. Sources must be registered before tokens are parsed, because the locator
 * only reads the maps.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.ProtectedHeader;
import io.jsonwebtoken.io.DeserializationException;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.MalformedKeyException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class JWT {
    /**
     * Sentinel origin: the constructor then skips the issuer-prefix check, and CustomKeyLocator
     * takes the origin from the token's own issuer.
     */
    public static final String DEFAULT_TRUSTED_ORIGIN = "^__DEFAULT_TRUSTED_ORIGIN__^";
    /**
     * Sentinel for an origin that cannot be determined; key lookup fails unless a source was
     * registered under this exact string.
     */
    public final static String DEFAULT_UNTRUSTED_ORIGIN = "^__UNKNOWN-IMPOSSIBLE-ORIGIN__^";
    public final static String COOKIE_NAME = "ASMOJWT";
    public final static String HEADER_NAME = "X-Asmo-JWT";
    public final static String HEADER_ERROR_NAME = "X-Asmo-JWT-Error";
    private final static String OTT_PARAMETER_NAME = "jwtott";
    private final static Map<String, List<JWTSource>> trustedSources;
    /**
     * Holds the first key registered for each kid; a later duplicate is logged and left out.
     */
    private final static Map<String, Key> kidKeyMap;
    /**
     * 60000 ms: the maximum age of iat, and the expiry used when the token has no exp.
     */
    private final static int MAX_JWT_LIFETIME_MILLISECONDS = 1000 * 60;
    /**
     * 10000 ms of tolerated clock skew for an iat that lies in the future.
     */
    private final static int MAX_JWT_DESYNC_TIME_THRESHOLD_MILLISECONDS = 1000 * 10;
    private final static Pattern PATTERN_HTTPS = Pattern.compile("^https://");
    /**
     * Removes the BEGIN/END PUBLIC KEY armor lines and every CR and LF, leaving only the base64
     * body.
     */
    private final static Pattern PATTERN_PEM_X509_PKCS8_BASE64_EXTRACTOR = Pattern.compile("(-+(BEGIN|END) PUBLIC KEY-+|\n|\r)");

    public final String username;
    public final Date issuedAt;
    public final Date expireAt;

    static {
        trustedSources = new HashMap<>();
        kidKeyMap = new HashMap<>();
    }

    /**
     * The signature is verified inside parseSignedClaims with the located key; the issuer, subject
     * and iat checks follow only after that succeeds.
     */
    public JWT(String encodedJWT, String origin) throws JwtException {
        Jws<Claims> jws = Jwts.parser().keyLocator(new CustomKeyLocator(origin, encodedJWT)).build()
                .parseSignedClaims(encodedJWT);
        JwsHeader header = jws.getHeader();
        Claims payload = jws.getPayload();
        String iss = payload.getIssuer();
        if (Strings.isVoid(iss)) {
            throw new JwtException("empty Issuer is not allowed");
        }
        if (!DEFAULT_TRUSTED_ORIGIN.equals(origin) && !iss.startsWith(origin))
            throw new JwtException("JWT origin (" + origin + ") is not the issuer (" + iss + ") therefore not trusted");

        String sub = payload.getSubject();
        if (Strings.isVoid(sub)) {
            throw new JwtException("empty JWT subject is not allowed ");
        }

        issuedAt = payload.getIssuedAt();
        if (null == issuedAt) {
            throw new JwtException("JWT must have iat field");
        }
        Date now = new Date();
        long delta = now.getTime() - issuedAt.getTime();

        // Example: an iat 70 s ago gives delta 70000 > 60000, so the token is rejected with
        // "10000ms after expiration"; an iat 15 s ahead gives -15000 < -10000 and is rejected as
        // future.
        if (delta > MAX_JWT_LIFETIME_MILLISECONDS) {
            throw new JwtException("JWT is too old (" + (delta - MAX_JWT_LIFETIME_MILLISECONDS) + "ms after expiration, iat: " + issuedAt + " )");
        } else if (delta < -MAX_JWT_DESYNC_TIME_THRESHOLD_MILLISECONDS) {
            throw new JwtException("JWT issued in future (+" + (-delta) + "ms) cannot be accepted)");
        }

        Date expire = payload.getExpiration();
        if (null == expire) {
            // Without exp, expiry is counted one lifetime from now, not from iat.
            expire = new Date(now.getTime() + MAX_JWT_LIFETIME_MILLISECONDS);
        }
        this.expireAt = expire;
        this.username = jws.getPayload().getSubject();
    }

    public boolean isExpired() {
        Date now = new Date();
        return expireAt.before(now);
    }

    /**
     * Integer division truncates, so 59500 ms left yields 59; anything past expiry is clamped to
     * 0.
     */
    public long secondsToLive() {
        Date now = new Date();
        long secondsLeft = (expireAt.getTime() - now.getTime()) / 1000;
        return (secondsLeft <= 0) ? 0 : secondsLeft;
    }

    /**
     * Malformed configs are logged and skipped. A source without a kid is given "origin_N", where
     * N is the list size after adding it: for example, the second such source for "a.example"
     * becomes "a.example_2".
     */
    public static void addSource(String origin, String json, Path keysDirPath) {
        JWTSource source = null;
        try {
            source = new JWTSource(json, keysDirPath);
        } catch (DeserializationException e) {
            Core.logger.error("bad jwt_source {}: {}", origin, e.getMessage());
            return;
        }
        if (trustedSources.containsKey(origin)) {
            trustedSources.get(origin).add(source);
        } else {
            ArrayList<JWTSource> authorities = new ArrayList<>();
            authorities.add(source);
            trustedSources.put(origin, authorities);
        }
        if (Strings.isVoid(source.kid)) {
            List<JWTSource> authorities = trustedSources.get(origin);
            source.kid = origin + "_" + authorities.size();
        }

        // A duplicate kid stays reachable through its origin's list but not through kid-only
        // lookup.
        if (kidKeyMap.containsKey(source.kid)) {
            Core.logger.error("bad jwt_source {} config: duplicated key with id: {}, won't be accessible by kid", origin, source.kid);
        } else {
            kidKeyMap.put(source.kid, source.key);
        }
    }

    public static boolean isSourceTrusted(String origin) {
        return DEFAULT_TRUSTED_ORIGIN.equals(origin) || trustedSources.containsKey(PATTERN_HTTPS.matcher(origin).replaceFirst(""));
    }

    /**
     * The order is: one-time token parameter, cookie, X-Asmo-JWT header, Bearer Authorization
     * header, then the session attribute. Nothing is validated here. The method returns null when
     * no keys directory is configured.
     */
    public static String getEncodedJwtOrNullFrom(HttpServletRequest request) {
        if (Strings.isVoid(Ini.jwtKeysDir)) {
            return null;
        }
        String jwt = null;
        String ott = request.getParameter(OTT_PARAMETER_NAME);
        if(!Strings.isVoid(ott)) {
            try {
                // The parameter is a base64url-encoded session id, decoded with the platform
                // charset; an undecodable value ends the search with null instead of trying the
                // other sources.
                String authSessionId = new String(Base64.getUrlDecoder().decode(ott));
                jwt = HttpServer.popJwtFromSession(authSessionId);
            } catch (IllegalArgumentException e) {
                Core.logger.warn("trying to auth with bad ott {}", ott);
                return null;
            }
        }
        if(!Strings.isVoid(jwt)) {
            Session session = (Session) request.getSession(true);
            // Storing the redeemed token lets later requests in this session find it through the
            // session fallback below.
            session.setAttribute("__asmo_encoded_jwt", jwt);
            return jwt;
        }

        // getCookies returns null when the request has no cookies; only the first cookie with the
        // matching name is used.
        Cookie[] cookies = request.getCookies();
        Optional<Cookie> jwtCookie =
                (cookies == null) ? Optional.empty() :
                        Arrays.stream(cookies)
                                .filter(cookie -> COOKIE_NAME.equals(cookie.getName()))
                                .findFirst();
        jwt = jwtCookie.map(Cookie::getValue).orElse(null);

        if (null == jwt) {
            jwt = request.getHeader(HEADER_NAME);
            if (null == jwt) {
                String auth = request.getHeader("Authorization");
                String auth_prefix = "Bearer ";
                if (null != auth && auth.startsWith(auth_prefix)) {
                    jwt = auth.substring(auth_prefix.length());
                }
            }
        }
        if (null == jwt) {
            Session session = (Session) request.getSession(true);
            jwt = (String) session.getAttribute("__asmo_encoded_jwt");
        }
        return jwt;
    }

    /**
     * Each entry is split at its first '=', so the JSON may itself contain '='. For example,
     * "a.example={\"key_file\":\"a.pem\",\"kty\":\"RSA\"}" registers origin "a.example". Entries
     * with no '=' or a trailing '=' are logged and skipped, and nothing at all is registered if
     * the keys directory is missing.
     */
    public static void initTrustedSources(String[] authoritiesConfs, String keysDir) {
        if (null == authoritiesConfs || authoritiesConfs.length == 0) {
            return;
        }
        Path keysDirPath = Path.of(keysDir);
        if (!keysDirPath.toFile().isDirectory()) {
            Core.logger.error("Found {} trusted jwt keys in config, but no directory for them found ({})", authoritiesConfs.length, keysDir);
            return;
        }
        for (String conf : authoritiesConfs) {
            int separatorIndex = conf.indexOf('=');
            if (-1 == separatorIndex || (separatorIndex == conf.length() - 1)) {
                Core.logger.error("bad jwt source configuration {}", conf);
                continue;
            }
            String origin = conf.substring(0, separatorIndex);
            String jsonConf = conf.substring(separatorIndex + 1);
            addSource(origin, jsonConf, keysDirPath);
        }
    }

    /**
     * Kid-only lookup; returns null for a void or unknown kid.
     */
    private static Key getVerificationKeyBy(String kid) {
        if (Strings.isVoid(kid) || !kidKeyMap.containsKey(kid)) {
            return null;
        }
        return kidKeyMap.get(kid);
    }

    private static Key getVerificationKeyBy(String origin, String kid) {
        if (DEFAULT_TRUSTED_ORIGIN.equals(origin)) {
            return getVerificationKeyBy(kid);
        } else {
            origin = PATTERN_HTTPS.matcher(origin).replaceFirst("");
            if (!trustedSources.containsKey(origin)) {
                return null;
            } else {
                if (null == kid) {
                    return trustedSources.get(origin).get(0).key;
                }

                Key possibleKey = null;
                for (var source : trustedSources.get(origin)) {
                    if (Strings.isVoid(source.kid)) {
                        possibleKey = source.key;
                    } else if (source.kid.equals(kid)) {
                        return source.key;
                    }
                }
                return possibleKey;
            }
        }
    }

    /**
     * jjwt calls locate with the protected header while parsing, before the signature is checked.
     */
    private final static class CustomKeyLocator extends LocatorAdapter<Key> {
        private final String origin;

        /**
         * For the sentinel, the key is chosen by the host in the token's unverified issuer; the
         * signature check that follows still decides acceptance.
         */
        public CustomKeyLocator(String origin, String encodedJWT) {
            if (DEFAULT_TRUSTED_ORIGIN.equals(origin)) {
                this.origin = getUntrustedOrigin(encodedJWT);
            } else
                this.origin = origin;
        }

        public static String getUntrustedOrigin(String encodedJWT) {
            int signatureStartIndex = encodedJWT.lastIndexOf('.');
            if (signatureStartIndex == -1) {
                throw new JwtException("JWT without signatures is not allowed");
            }
            int headerStartIndex = encodedJWT.indexOf('.');
            // Exactly one dot makes the first and last dot coincide, so there is no separate
            // signature segment.
            if (headerStartIndex == signatureStartIndex) {
                throw new JwtException("JWT without signatures is not allowed");
            }
            String untrustedJWTBase64 = encodedJWT.substring(headerStartIndex + 1, signatureStartIndex);
            String untrustedJWTJson;
            try {
                untrustedJWTJson = new String(
                        Base64.getUrlDecoder().decode(untrustedJWTBase64),
                        StandardCharsets.UTF_8
                );
            } catch (IllegalArgumentException ignored) {
                return DEFAULT_UNTRUSTED_ORIGIN;
            }
            var des = new JacksonDeserializer<Map<String, String>>();
            String untrustedIss;
            try {
                untrustedIss = des.deserialize(untrustedJWTJson.getBytes()).get("iss");
            } catch (DeserializationException ignored) {
                return DEFAULT_UNTRUSTED_ORIGIN;
            }
            if (null == untrustedIss) {
                return DEFAULT_UNTRUSTED_ORIGIN;
            }
            var untrustedOrigin = PATTERN_HTTPS.matcher(untrustedIss).replaceFirst("");
            int pathIndex = untrustedOrigin.indexOf('/');
            if (-1 != pathIndex) {
                untrustedOrigin = untrustedOrigin.substring(0, pathIndex);
            }
            return untrustedOrigin;
        }

        @Override
        public Key locate(ProtectedHeader header) {
            final String keyId = header.getKeyId();
            return getVerificationKeyBy(origin, keyId);
        }
    }

    /**
     * One configured verification key, read from JSON fields kid, key_file and kty, plus iss.
     */
    private static class JWTSource {
        public String iss, kid;
        public Key key;

        /**
         * Resolves key_file against the keys directory. Every failure becomes a
         * DeserializationException, so addSource logs it and skips the source.
         */
        public JWTSource(String json, Path keysDir) throws DeserializationException {
            var des = new JacksonDeserializer<Map<String, String>>();
            Map<String, String> sourceConfig = des.deserialize(json.getBytes());
            this.iss = sourceConfig.get("iss");
            this.kid = sourceConfig.get("kid");
            String key_file = sourceConfig.get("key_file");
            if (null == key_file) {
                throw new DeserializationException("jwt key parameter key_file must be present");
            }
            Path keyFilePath = Path.of(keysDir.toString(), key_file);
            if (!keyFilePath.toFile().isFile()) {
                throw new DeserializationException("Couldn't read jwt source key " + keyFilePath);
            }
            if (key_file.endsWith(".json") || key_file.endsWith(".jwk")) {
                String keyJson;
                try {
                    keyJson = Files.readString(keyFilePath);
                } catch (IOException e) {
                    throw new DeserializationException("Couldn't read trusted jwt key file " + keyFilePath);
                }
                try {
                    Jwk<?> jwk = Jwks.parser().build().parse(keyJson);
                    String keyAlgorithm = jwk.getAlgorithm();
                    // Only JWKs whose alg starts with RS, ES or PS are accepted; a missing alg is
                    // rejected too.
                    if (null == keyAlgorithm || !(keyAlgorithm.startsWith("RS") || keyAlgorithm.startsWith("ES") || keyAlgorithm.startsWith("PS"))) {
                        throw new DeserializationException("JWT verification with algorithm " + keyAlgorithm + " is prohibited");
                    }
                    this.key = jwk.toKey();
                } catch (MalformedKeyException e) {
                    throw new DeserializationException("Bad jwk content " + key_file + ": " + e.getMessage());
                }
            } else {
                String keyPem = null;
                try {
                    // readString throws an IOException on bytes that are not valid UTF-8, so a
                    // binary DER file leaves keyPem null and is read as raw bytes below.
                    keyPem = Files.readString(keyFilePath);
                } catch (IOException ignored) {
                }

                try {
                    if (null != keyPem) {
                        // kty names the KeyFactory algorithm, for example "RSA" or "EC".
                        this.key = readPublicKeyPEM_X509(keyPem, sourceConfig.get("kty"));
                    } else {
                        byte[] keyContent = Files.readAllBytes(keyFilePath);
                        this.key = readPublicKeyDER_X509(keyContent, sourceConfig.get("kty"));
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new DeserializationException("Unknown key algorithm " + sourceConfig.get("kty") + "for key " + keyFilePath);
                } catch (InvalidKeySpecException e) {
                    throw new DeserializationException("Unknown key format " + keyFilePath);
                } catch (IOException e) {
                    throw new DeserializationException("Error while reading key " + keyFilePath);
                } catch (IllegalArgumentException e) {
                    throw new DeserializationException("Not valid PEM encoded key " + keyFilePath);
                }
            }
        }

        /**
         * The decoded body is treated as X.509 SubjectPublicKeyInfo; invalid base64 raises
         * IllegalArgumentException.
         */
        private static Key readPublicKeyPEM_X509(String pemKey, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
            String encodedKey = PATTERN_PEM_X509_PKCS8_BASE64_EXTRACTOR.matcher(pemKey).replaceAll("");
            return readPublicKeyDER_X509(Base64.getDecoder().decode(encodedKey), kty);
        }

        private static Key readPublicKeyDER_X509(byte[] keyContent, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyContent);
            KeyFactory kf = KeyFactory.getInstance(kty);
            return kf.generatePublic(keySpec);
        }

        /**
         * Counterpart for PKCS#8 private keys, using the same armor-stripping pattern.
         */
        private static Key readPrivateKeyPEM_PKCS8(String pemKey, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
            String encodedKey = PATTERN_PEM_X509_PKCS8_BASE64_EXTRACTOR.matcher(pemKey).replaceAll("");
            return readPrivateKeyDER_PKCS8(Base64.getDecoder().decode(encodedKey), kty);
        }

        private static Key readPrivateKeyDER_PKCS8(byte[] keyContent, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException {
            assert (keyContent != null);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyContent);
            KeyFactory kf = KeyFactory.getInstance(kty);
            return kf.generatePrivate(keySpec);
        }
    }
}
