package inform.agent.scripts.libs;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Output stream that feeds every byte written into a message digest and stores nothing.
 */
public class MessageDigestOutputStream extends OutputStream {

    private final MessageDigest digest;

    public MessageDigestOutputStream(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public void write(int b) {
        // The cast keeps the low 8 bits, as the OutputStream contract requires.
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Overridden so that arrays reach the digest in one update, not byte by byte through
        // write(int).
        digest.update(b, off, len);
    }
}
