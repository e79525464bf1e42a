/*
 * Stand-in for ru.CryptoPro.JCP.params.OID of CryptoPro JCP (a licensed GOST provider that Maven
 * Central does not serve): an object identifier in dotted form, checked by BouncyCastle.
 */
package ru.CryptoPro.JCP.params;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class OID {

    private final String value;

    /** Throws IllegalArgumentException for a string that is not a dotted OID. */
    public OID(String value) {
        this.value = new ASN1ObjectIdentifier(value).getId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OID && ((OID) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
