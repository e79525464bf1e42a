/*
 * Wraps a java.security.Signature from a named provider. Call initSign with a CryptoPrivateKey or
 * initVerify with a CryptoCertificate, then update with the data, then sign or verify.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import org.mozilla.javascript.Scriptable;

public class CryptoSignature extends SmartScriptableObject {

    private final Signature signature;

    public CryptoSignature(Scriptable scope, String algorithmName, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {
        setParentScope(scope);
        signature = Signature.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName() {
        return "Signature";
    }

    @FunctionTag
    public void initSign(CryptoPrivateKey key) throws InvalidKeyException {
        signature.initSign(key.privateKey());
    }

    @FunctionTag
    public void initVerify(CryptoCertificate cert) throws InvalidKeyException {
        // Verification uses the certificate's public key. The JDK throws InvalidKeyException for
        // an X.509 certificate whose critical key-usage extension lacks digital signature.
        signature.initVerify(cert.certificate());
    }

    @FunctionTag
    public void update(Object data, Object codepage) throws Exception {
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        if (value == null)
            return;
        signature.update(value);
    }

    @FunctionTag
    public BinaryObject sign() throws SignatureException {
        // sign and verify return the engine to its initialized state, so a new update sequence can
        // follow with the same key.
        return new BinaryObject(signature.sign());
    }

    @FunctionTag
    public boolean verify(BinaryObject data) throws SignatureException {
        return signature.verify(data.toByteArray());
    }

}
