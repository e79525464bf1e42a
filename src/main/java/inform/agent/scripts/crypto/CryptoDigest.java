/*
 * Wraps a MessageDigest from a named provider for scripts. update feeds data, finish stores the
 * hash and resets the engine, and the value property returns the stored hash. setParameter lets
 * the three GOST digest variants be re-initialized with a parameter OID.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.JCP.Digest.GostDigest;
import ru.CryptoPro.JCP.Digest.GostDigest2012_256;
import ru.CryptoPro.JCP.Digest.GostDigest2012_512;
import ru.CryptoPro.JCP.params.OID;

public class CryptoDigest extends SmartScriptableObject {

    private final MessageDigest digest;
    /**
     * Stays null until finish; a finish with no preceding update stores the hash of empty input.
     */
    private byte[] value = null;

    public CryptoDigest(Scriptable scope, String algorithmName, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {
        setParentScope(scope);
        digest = MessageDigest.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName() {
        return "Digest";
    }

    @FunctionTag
    public void update(Object data, Object codepage) throws Exception {
        byte[] v = CryptoUtils.dataAsBytes(data, codepage);
        if (v == null)
            return;
        digest.update(v);
    }

    @FunctionTag
    public void finish() {
        // digest() resets the engine, so subsequent update calls begin a new hash without an
        // explicit reset.
        value = digest.digest();
    }

    @PropertyTag
    public BinaryObject getValue() {
        return new BinaryObject(value);
    }

    @FunctionTag
    public void reset() {
        digest.reset();
    }

    @FunctionTag
    public void setParameter(String value) {
        // Algorithm names are compared case-insensitively, and for any other algorithm the call
        // does nothing. A null or empty value calls reset() with no OID; otherwise the string is
        // parsed as an OID.
        String algorithm = digest.getAlgorithm();
        if (algorithm.equalsIgnoreCase("GOST3411")) {
            GostDigest gostDigest = (GostDigest)(Object)digest;
            if ( (value == null) || (value.isEmpty()) )
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        } else if (algorithm.equalsIgnoreCase("GOST3411_2012_256")) {
            GostDigest2012_256 gostDigest = (GostDigest2012_256)(Object)digest;
            if ( (value == null) || (value.isEmpty()) )
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        } else if (algorithm.equalsIgnoreCase("GOST3411_2012_512")) {
            GostDigest2012_512 gostDigest = (GostDigest2012_512)(Object)digest;
            if ( (value == null) || (value.isEmpty()) )
                gostDigest.reset();
            else
                gostDigest.reset(new OID(value));
        }
    }

}
