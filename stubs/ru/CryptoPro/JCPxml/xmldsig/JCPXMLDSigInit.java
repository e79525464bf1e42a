/*
 * Stand-in for ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit of CryptoPro JCPxml (licensed, not
 * served by Maven Central): init() installs the stand-in provider "JCP" (ru.CryptoPro.JCP.JCP).
 * The XML signature provider ru.CryptoPro.JCPxml.dsig.internal.dom.XMLDSigRI, which callers load
 * by name, has no stand-in: GOST XML signatures need the vendor's jars.
 */
package ru.CryptoPro.JCPxml.xmldsig;

import java.security.Security;

import ru.CryptoPro.JCP.JCP;

public final class JCPXMLDSigInit {

    private static volatile boolean initialized = false;

    private JCPXMLDSigInit() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init() {
        if (Security.getProvider(JCP.PROVIDER_NAME) == null)
            Security.addProvider(new JCP());
        initialized = true;
    }
}
