/*
 * Script-visible private key that adds no script property for key material; the package-private
 * privateKey() accessor passes it to CryptoCipher and CryptoSignature.
 */
package inform.agent.scripts.crypto;

import java.security.PrivateKey;

import org.mozilla.javascript.Scriptable;

public class CryptoPrivateKey extends CryptoKey {

    private final PrivateKey key;

    public CryptoPrivateKey(Scriptable scope, PrivateKey key) {
        super(scope, key);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "PrivateKey";
    }

    PrivateKey privateKey() {
        return key;
    }

}
