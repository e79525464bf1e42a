/*
 * Represents one verified signature: its validation status plus either the signer's certificate or
 * the signer's public key, depending on which constructor verify used.
 */
package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class XmlVerifyValue extends SmartScriptableObject {

    private CryptoCertificate certificate = null;
    private CryptoPublicKey publicKey = null;
    final boolean status;

    /**
     * Used for signatures that carry an X509 certificate; publicKey stays null.
     */
    public XmlVerifyValue(Scriptable scope, CryptoCertificate certificate, boolean status) {
        setParentScope(scope);
        this.certificate = certificate;
        this.status = status;
    }

    /**
     * Used for signatures that carry a KeyValue; certificate stays null.
     */
    public XmlVerifyValue(Scriptable scope, CryptoPublicKey publicKey, boolean status) {
        setParentScope(scope);
        this.publicKey = publicKey;
        this.status = status;
    }

    @Override
    public String getClassName() {
        return "XmlVerifyValue";
    }

    //
    // Сертификат
    //
    @PropertyTag
    CryptoCertificate getCertificate() {
        // Null for entries built from a public key; getPublicKey behaves the other way round.
        return certificate;
    }

    //
    // Открытый ключ
    //
    @PropertyTag
    CryptoPublicKey getPublicKey() {
        return publicKey;
    }

    //
    // Результат проверки подписи
    //
    @PropertyTag
    public boolean getOk() {
        return status;
    }
}
