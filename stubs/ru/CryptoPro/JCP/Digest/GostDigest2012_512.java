/*
 * Stand-in for ru.CryptoPro.JCP.Digest.GostDigest2012_512 of CryptoPro JCP (a licensed GOST provider
 * that Maven Central does not serve): the GOST R 34.11-2012 512-bit digest ("GOST3411_2012_512" of
 * provider "JCP", see ru.CryptoPro.JCP.JCP), computed by BouncyCastle's GOST3411_2012_512Digest.
 */
package ru.CryptoPro.JCP.Digest;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;

import ru.CryptoPro.JCP.params.OID;

public class GostDigest2012_512 extends MessageDigest {

    private final GOST3411_2012_512Digest digest = new GOST3411_2012_512Digest();

    public GostDigest2012_512() {
        super("GOST3411_2012_512");
    }

    /**
     * GOST R 34.11-2012 has no parameter sets: only the algorithm's own identifier (1.2.643.7.1.1.2.3) is
     * accepted, and the state is cleared.
     */
    public void reset(OID params) {
        if (!"1.2.643.7.1.1.2.3".equals(params.toString()))
            throw new IllegalArgumentException("Unknown GOST R 34.11-2012 parameter set " + params);
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }
}
