/*
 * Checks JWT validation against one trusted RSA source that is set up once for the class. A
 * temporary keys folder gets a PEM public key and a JWK without alg, and initTrustedSources is
 * given an entry for each. Tokens are built with the jjwt builder and signed with the trusted key
 * or another private key. Each is passed to the JWT constructor with an origin: accepted tokens
 * expose their subject as username, and refused ones throw JwtException.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules a JWT of a trusted source (a public key in the keys folder) must meet to log a
 * user in.
 */
class JWTTest {

    static final String ISSUER = "https://idp.example/auth";
    /**
     * The private half of the trusted pair. Its public half is written to the PEM file, so tokens
     * signed with it verify.
     */
    static PrivateKey trusted;

    @BeforeAll
    static void trustOneSource(@TempDir Path keys) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        trusted = pair.getPrivate();
        Files.writeString(keys.resolve("idp.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        // a JWK without alg is skipped, the sources after it still load
        Files.writeString(keys.resolve("noalg.jwk"), "{\"kty\":\"oct\",\"k\":\"c2VjcmV0c2VjcmV0c2VjcmV0c2VjcmV0c2VjcmV0MTI\"}");
        // Each entry has the form source=JSON and names its key file in the keys folder. The
        // second entry also gives the key type and the kid k1 that token() puts in the header.
        JWT.initTrustedSources(new String[] {"noalg.example={\"key_file\":\"noalg.jwk\"}",
                "idp.example={\"key_file\":\"idp.pem\",\"kty\":\"RSA\",\"kid\":\"k1\"}"}, keys.toString());
    }

    /**
     * age is subtracted from the current time to set iat, so a positive age backdates the token
     * and a negative one dates it in the future.
     */
    static String token(String issuer, String subject, long age, PrivateKey key) {
        return Jwts.builder().header().keyId("k1").and().issuer(issuer).subject(subject)
                .issuedAt(new Date(System.currentTimeMillis() - age)).signWith(key).compact();
    }

    @Test
    void aFreshTokenOfTheTrustedSourceNamesItsUser() {
        JWT jwt = new JWT(token(ISSUER, "alice", 0, trusted), JWT.DEFAULT_TRUSTED_ORIGIN);
        assertEquals("alice", jwt.username);
        assertFalse(jwt.isExpired());
        // The lifetime counts from iat, so a token issued just now has between 50 and 60 seconds
        // left.
        assertTrue(jwt.secondsToLive() > 50 && jwt.secondsToLive() <= 60);
        assertEquals("alice", new JWT(token(ISSUER, "alice", 0, trusted), "https://idp.example").username);
        assertTrue(JWT.isSourceTrusted("https://idp.example"));
        assertFalse(JWT.isSourceTrusted("https://other.example"));
    }

    @Test
    void tokensAgainstTheRulesAreRefused() throws Exception {
        // A token 70 seconds old is past that lifetime. One dated 20 seconds ahead is refused as
        // issued in the future.
        assertTrue(assertThrows(JwtException.class, () -> new JWT(token(ISSUER, "alice", 70_000, trusted), JWT.DEFAULT_TRUSTED_ORIGIN))
                .getMessage().startsWith("JWT is too old"));
        assertTrue(assertThrows(JwtException.class, () -> new JWT(token(ISSUER, "alice", -20_000, trusted), JWT.DEFAULT_TRUSTED_ORIGIN))
                .getMessage().startsWith("JWT issued in future"));
        // the issuer must be of the origin the token came from
        assertTrue(assertThrows(JwtException.class, () -> new JWT(token("https://other.example", "alice", 0, trusted), "https://idp.example"))
                .getMessage().contains("is not the issuer"));
        PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // A token signed by a key whose public half is not in the folder fails verification.
        assertThrows(JwtException.class, () -> new JWT(token(ISSUER, "alice", 0, other), JWT.DEFAULT_TRUSTED_ORIGIN));
        assertThrows(JwtException.class, () -> new JWT(token(ISSUER, "alice", 0, trusted), "https://other.example"));
        // An empty subject is refused, and so is a token built with no signature.
        assertThrows(JwtException.class, () -> new JWT(token(ISSUER, "", 0, trusted), JWT.DEFAULT_TRUSTED_ORIGIN));
        String unsigned = Jwts.builder().issuer(ISSUER).subject("alice").issuedAt(new Date()).compact();
        assertThrows(JwtException.class, () -> new JWT(unsigned, JWT.DEFAULT_TRUSTED_ORIGIN));
    }
}
