/*
 * Stand-in for the provider class ru.CryptoPro.JCP.JCP of CryptoPro JCP (a licensed GOST provider
 * that Maven Central does not serve): provider "JCP" with the three GOST digests of the
 * stand-ins in ru.CryptoPro.JCP.Digest. Installed by JCPXMLDSigInit.init().
 */
package ru.CryptoPro.JCP;

import java.security.Provider;

public final class JCP extends Provider {

    public static final String PROVIDER_NAME = "JCP";

    public JCP() {
        super(PROVIDER_NAME, "1.0", "GOST digests handed on to BouncyCastle");
        put("MessageDigest.GOST3411", "ru.CryptoPro.JCP.Digest.GostDigest");
        put("MessageDigest.GOST3411_2012_256", "ru.CryptoPro.JCP.Digest.GostDigest2012_256");
        put("MessageDigest.GOST3411_2012_512", "ru.CryptoPro.JCP.Digest.GostDigest2012_512");
    }
}
