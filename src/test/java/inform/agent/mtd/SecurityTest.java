package inform.agent.mtd;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedWriter;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class SecurityTest {

    /** web/Session takes the stored MD5 hash as the HTTP Digest HA1, with the salt as its realm text. */
    @Test
    void theMd5HashIsTheDigestHa1OfTheSaltAsRealm() throws Exception {
        // Salts are random, so many are tried to reach byte values a single salt might miss.
        for (int i = 0; i < 1000; i++) {
            byte[] salt = Security.generateSalt();
            String realm = new String(salt, TaggedWriter.ANSI);
            // Every salt byte must come back unchanged from the ANSI text, or the realm would not
            // stand for the salt it came from.
            assertArrayEquals(salt, realm.getBytes(TaggedWriter.ANSI), realm);
            byte[] ha1 = MessageDigest.getInstance("MD5").digest(("админ:" + realm + ":пароль").getBytes(TaggedWriter.ANSI));
            assertArrayEquals(ha1, Security.calculateH1("админ", "пароль", salt));
        }
    }
}
