/*
 * Stand-in for ru.CryptoPro.JCP.Digest.GostDigest2012_256 of CryptoPro JCP (a licensed GOST provider
 * that Maven Central does not serve): the GOST R 34.11-2012 256-bit digest ("GOST3411_2012_256" of
 * provider "JCP", see ru.CryptoPro.JCP.JCP), computed by BouncyCastle's
 * provider class GOST3411.Digest2012_256.
 */
package ru.CryptoPro.JCP.Digest;

import org.bouncycastle.jcajce.provider.digest.GOST3411;

import ru.CryptoPro.JCP.params.OID;

public class GostDigest2012_256 extends GOST3411.Digest2012_256 {

    /**
     * GOST R 34.11-2012 has no parameter sets: only the algorithm's own identifier (1.2.643.7.1.1.2.2) is
     * accepted, and the state is cleared.
     */
    public void reset(OID params) {
        if (!"1.2.643.7.1.1.2.2".equals(params.toString()))
            throw new IllegalArgumentException("Unknown GOST R 34.11-2012 parameter set " + params);
        reset();
    }
}
