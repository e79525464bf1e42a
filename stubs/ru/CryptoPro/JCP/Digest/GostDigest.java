/*
 * Stand-in for ru.CryptoPro.JCP.Digest.GostDigest of CryptoPro JCP (a licensed GOST provider that
 * Maven Central does not serve): the GOST R 34.11-94 digest ("GOST3411" of provider "JCP", see
 * ru.CryptoPro.JCP.JCP), computed by BouncyCastle's provider class
 * GOST3411.Digest.
 */
package ru.CryptoPro.JCP.Digest;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.jcajce.provider.digest.GOST3411;

import ru.CryptoPro.JCP.params.OID;

public class GostDigest extends GOST3411.Digest {

    /** Clears the state and returns to the default (CryptoPro) parameter set. */
    @Override
    public void reset() {
        digest = new GOST3411Digest();
    }

    /**
     * Clears the state and selects a parameter set: 1.2.643.2.2.30.0 (test) or 1.2.643.2.2.30.1
     * (CryptoPro).
     */
    public void reset(OID params) {
        switch (params.toString()) {
            case "1.2.643.2.2.30.0":
                digest = new GOST3411Digest(GOST28147Engine.getSBox("D-TEST"));
                break;
            case "1.2.643.2.2.30.1":
                digest = new GOST3411Digest(GOST28147Engine.getSBox("D-A"));
                break;
            default:
                throw new IllegalArgumentException("Unknown GOST R 34.11-94 parameter set " + params);
        }
    }
}
