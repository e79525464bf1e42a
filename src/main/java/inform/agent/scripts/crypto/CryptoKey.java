/*
 * Script wrapper around any java.security.Key that reports only its algorithm name;
 * CryptoPrivateKey and CryptoPublicKey extend it with typed access.
 */
package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.security.Key;

import org.mozilla.javascript.Scriptable;

public class CryptoKey extends SmartScriptableObject {

    private final Key key;

    public CryptoKey(Scriptable scope, Key key) {
        setParentScope(scope);
        this.key = key;
    }

    @Override
    public String getClassName() {
        return "Key";
    }

    @PropertyTag
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

}
