package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Password hashes of accounts and the login challenge.
 * <p>An MD5 account keeps H1 = MD5(name ":" salt ":" password) with an 8-byte salt, names and
 * passwords in ANSI. That is the HA1 of HTTP Digest with the salt as realm, as web/Session uses
 * it. A SHA-256 account keeps H1 = SHA-256(name ":" salt ":" password) with a 16-byte salt and the
 * text in UTF-8. At login the client proves that it knows H1 by H2 = digest(H1, one-time key),
 * computed with the account's algorithm.</p>
 */
public class Security {

    public static byte[] newMD5Hash() {
        return new byte[MD5_HASH_SIZE];
    }

    public static byte[] newMD5Salt() {
        return new byte[MD5_SALT_SIZE];
    }

    public static byte[] newSha256Hash() {
        return new byte[SHA256_HASH_SIZE];
    }

    public static byte[] newSha256Salt() {
        return new byte[SHA256_SALT_SIZE];
    }

    /**
     * Random MD5 salt (also the one-time key of the MD5 login) of letters and digits: the web
     * login sends the salt as text, and HTTP Digest takes it as the realm.
     */
    public static byte[] generateSalt() {
        byte[] result = new byte[MD5_SALT_SIZE];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length()));
        return result;
    }

    /**
     * Random SHA-256 salt; it also serves as the one-time key of the SHA-256 login.
     */
    public static byte[] sha256GenerateSalt() {
        return random(SHA256_SALT_SIZE);
    }

    public static byte[] calculateH1(String name, String password, byte[] salt) {
        return h1("MD5", TaggedWriter.ANSI, name, password, salt);
    }

    public static byte[] sha256CalculateH1(String name, String password, byte[] salt) {
        return h1("SHA-256", TaggedWriter.UTF8, name, password, salt);
    }

    public static byte[] calculateH2(byte[] h1, byte[] key) {
        // H2 digests H1, a colon and the key: 16 + 1 + 8 = 25 bytes for MD5, 32 + 1 + 16 = 49 for
        // SHA-256.
        MessageDigest md = digest("MD5");
        md.update(h1);
        md.update((byte) ':');
        md.update(key);
        return md.digest();
    }

    public static byte[] sha256CalculateH2(byte[] h1, byte[] key) {
        MessageDigest md = digest("SHA-256");
        md.update(h1);
        md.update((byte) ':');
        md.update(key);
        return md.digest();
    }

    /**
     * Compares in constant time; a null on either side never matches another array.
     */
    public static boolean isHashEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    private static byte[] h1(String algorithm, Charset charset, String name, String password, byte[] salt) {
        MessageDigest md = digest(algorithm);
        // The order must match the client's computation byte for byte: name, colon, salt, colon,
        // password.
        md.update(name.getBytes(charset));
        md.update((byte) ':');
        md.update(salt);
        md.update((byte) ':');
        md.update(password.getBytes(charset));
        return md.digest();
    }

    private static MessageDigest digest(String algorithm) {
        try {
            // A new instance is made for each hash because MessageDigest keeps state between
            // updates and is not thread-safe.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
    }

    private static byte[] random(int size) {
        byte[] result = new byte[size];
        RANDOM.nextBytes(result);
        return result;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SALT_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final int MD5_HASH_SIZE = 16;
    private static final int MD5_SALT_SIZE = 8;
    private static final int SHA256_HASH_SIZE = 32;
    private static final int SHA256_SALT_SIZE = 16;
}
