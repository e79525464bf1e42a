/*
 * Stand-in for ru.CryptoPro.JCP.params.CryptParamsSpec of CryptoPro JCP (a licensed GOST provider
 * that Maven Central does not serve): a GOST 28147-89 parameter set, handed on to BouncyCastle's
 * parameter spec. Only set 14 is used (by the GOST R 34.10-2012 key exchange): the TC 26 set "Z".
 */
package ru.CryptoPro.JCP.params;

import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;

public class CryptParamsSpec extends GOST28147ParameterSpec {

    private final OID oid;

    private CryptParamsSpec(String sBoxName, String oid) {
        super(sBoxName);
        this.oid = new OID(oid);
    }

    public static CryptParamsSpec getInstance(int number) {
        if (number == 14)
            return new CryptParamsSpec("Param-Z", "1.2.643.7.1.2.5.1.1");
        throw new IllegalArgumentException("GOST 28147-89 parameter set " + number + " is not available");
    }

    public OID getOID() {
        return oid;
    }
}
