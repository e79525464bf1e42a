package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.crypto.CryptoCertificate;
import inform.agent.scripts.crypto.CryptoCipher;
import inform.agent.scripts.crypto.CryptoDigest;
import inform.agent.scripts.crypto.CryptoPrivateKey;
import inform.agent.scripts.crypto.CryptoSignature;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.crypto.CryptoXmlSignature;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;

/**
 * Script-visible "Crypto" object: digests, signatures, ciphers and XML signatures over keys and
 * certificates taken from key stores or loaded from data. Algorithms are looked up by their JCA
 * names in the named provider; BouncyCastle ("BC") when none is given.
 */
public class CryptoLibrary extends SmartScriptableObject {

    /**
     * Provider used when a script names none.
     */
    public static final String DEFAULT_PROVIDER = BouncyCastleProvider.PROVIDER_NAME;

    static {
        // Adds BouncyCastle only when no provider of that name is installed, so loading this class
        // twice or alongside other code does not register it again.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
        // Installs the GOST provider "JCP".
        if (!JCPXMLDSigInit.isInitialized())
            JCPXMLDSigInit.init();
    }

    public CryptoLibrary(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "Crypto";
    }

    private static String provider(Object provider) {
        // An omitted argument (undefined), a non-string or an empty string all fall back to BC.
        return provider instanceof String && !((String) provider).isEmpty() ? (String) provider : DEFAULT_PROVIDER;
    }

    @FunctionTag
    public CryptoDigest createDigest(String algorithm, Object provider) throws Exception {
        return new CryptoDigest(this, algorithm, provider(provider));
    }

    @FunctionTag
    public CryptoSignature createSignature(String algorithm, Object provider) throws Exception {
        return new CryptoSignature(this, algorithm, provider(provider));
    }

    /**
     * Cipher over a session key agreed between the private key and the certificate's public key;
     * algorithm names the agreed secret key.
     */
    @FunctionTag
    public CryptoCipher createCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate, String algorithm) throws Exception {
        return new CryptoCipher(this, privateKey, certificate, algorithm);
    }

    @FunctionTag
    public CryptoXmlSignature createXmlSignature() {
        return new CryptoXmlSignature(this);
    }

    /**
     * X.509 certificate from DER or PEM data (BinaryObject, BLOB field or text).
     */
    @FunctionTag
    public CryptoCertificate loadCertificate(Object data, Object codepage) throws Exception {
        byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
        if (bytes == null)
            throw new IllegalArgumentException("Не заданы данные сертификата");
        // Only the first certificate in the data is taken.
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        return new CryptoCertificate(this, certificate);
    }

    /**
     * Opens a key store of the type ("PKCS12", "JKS", "HDImageStore", ...) from its data, or
     * without data for stores kept by their provider; provider and password may be omitted.
     */
    @FunctionTag
    public CryptoKeyStore openKeyStore(String type, Object data, Object password, Object provider) throws Exception {
        // With no provider given, the store type is looked up over all installed providers, unlike
        // provider(), which falls back to BC.
        KeyStore store = provider instanceof String && !((String) provider).isEmpty()
            ? KeyStore.getInstance(type, (String) provider) : KeyStore.getInstance(type);
        byte[] bytes = CryptoUtils.dataAsBytes(data, null);
        // A null stream makes the store start without data, which is how stores kept by their
        // provider are opened.
        store.load(bytes == null ? null : new ByteArrayInputStream(bytes), password(password));
        return new CryptoKeyStore(this, store);
    }

    /**
     * Random bytes of a strong generator.
     */
    @FunctionTag
    public BinaryObject generateRandom(int length) throws Exception {
        // A negative length throws; 0 gives an empty BinaryObject.
        byte[] bytes = new byte[length];
        // getInstanceStrong may block on some platforms until enough entropy is gathered.
        SecureRandom.getInstanceStrong().nextBytes(bytes);
        return new BinaryObject(bytes);
    }

    private static char[] password(Object password) {
        // Null or undefined means no password; any other value is taken by its string form, so the
        // number 123 gives "123".
        return password == null || password instanceof Undefined ? null : password.toString().toCharArray();
    }

    /**
     * An opened key store: its aliases, and the private keys and certificates held under them.
     */
    public static class CryptoKeyStore extends SmartScriptableObject {

        private final KeyStore store;

        CryptoKeyStore(Scriptable scope, KeyStore store) {
            setParentScope(scope);
            this.store = store;
        }

        @Override
        public String getClassName() {
            return "KeyStore";
        }

        @PropertyTag
        public NativeArray getAliases() throws Exception {
            // Aliases come in the store's own enumeration order.
            List<String> aliases = Collections.list(store.aliases());
            return new NativeArray(aliases.toArray());
        }

        /**
         * Private key under the alias, opened with the password; null when there is none.
         */
        @FunctionTag
        public CryptoPrivateKey getPrivateKey(String alias, Object password) throws Exception {
            // Null when the alias is absent or holds no key; a wrong password makes getKey throw.
            Key key = store.getKey(alias, password(password));
            if (key == null)
                return null;
            // A secret key under the alias is refused rather than returned as a private key.
            if (!(key instanceof PrivateKey))
                throw new InformException("Ключ " + alias + " не является закрытым ключом");
            return new CryptoPrivateKey(this, (PrivateKey) key);
        }

        /**
         * Certificate under the alias; null when there is none.
         */
        @FunctionTag
        public CryptoCertificate getCertificate(String alias) throws Exception {
            Certificate certificate = store.getCertificate(alias);
            return certificate == null ? null : new CryptoCertificate(this, certificate);
        }
    }
}
