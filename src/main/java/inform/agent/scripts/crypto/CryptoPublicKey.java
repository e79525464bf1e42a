/*
 * Script view of a public key. It adds the encoding format and the encoded bytes, as binary, hex
 * or Base64, to the algorithm inherited from CryptoKey. Each getter re-reads getEncoded and
 * returns null when the key has no encoding.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.security.PublicKey;

import org.mozilla.javascript.Scriptable;

public class CryptoPublicKey extends CryptoKey {

    private final PublicKey key;

    public CryptoPublicKey(Scriptable scope, PublicKey key) {
        super(scope, key);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "PublicKey";
    }

    /**
     * getFormat names that encoding, typically "X.509" for public keys.
     */
    @PropertyTag
    public String getFormat() {
        return key.getFormat();
    }

    @PropertyTag
    public BinaryObject getAsBinary() {
        final byte[] encoded = key.getEncoded();
        if (encoded == null)
            return null;
        return new BinaryObject(encoded);
    }

    @PropertyTag
    public String getAsHexString() {
        final byte[] encoded = key.getEncoded();
        if (encoded == null)
            return null;
        return CryptoUtils.bytesToHex(encoded, ',');
    }

    @PropertyTag
    public String getAsBase64() {
        final byte[] encoded = key.getEncoded();
        if (encoded == null)
            return null;
        return Base64BinString.Encode(encoded);
    }

}
