/*
 * Bridges script code to a key-exchange scheme. A key agreement between the caller's private key
 * and the peer certificate's public key derives secretKey. That key wraps or unwraps a session key
 * symKey, and symKey then drives encryption and decryption. The instance is stateful, so calls
 * must run in order: encryptKey (sender) or decryptKey (receiver) first, then initEncrypter or
 * initDecrypter, then any number of encrypt or decrypt calls. secretKey, symKey and cipher are
 * shared across these methods and overwritten at each step, and createMac keys a MAC with the same
 * secretKey.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.JCP.params.CryptParamsSpec;

public class CryptoCipher extends SmartScriptableObject {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Name used both for the agreed secret and for the session key generator, so it must name a
     * key type valid for both.
     */
    private final String algorithmName;
    private SecretKey secretKey = null;
    private SecretKey symKey = null;
    private Cipher cipher = null;

    /**
     * Only the raw keys are kept; algorithmName is not checked here, so a bad name surfaces later
     * in encryptKey or decryptKey.
     */
    public CryptoCipher(Scriptable scope, CryptoPrivateKey privateKey, CryptoCertificate certificate, String algorithmName) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (privateKey == null)
            throw new IllegalArgumentException("Не задано значение закрытого ключа");
        if (certificate == null)
            throw new IllegalArgumentException("Не задано значение сертификата");
        setParentScope(scope);
        this.privateKey = privateKey.privateKey();
        this.publicKey = certificate.certificate().getPublicKey();
        this.algorithmName = algorithmName;
    }

    @Override
    public String getClassName() {
        return "Cipher";
    }

    @FunctionTag
    public BinaryObject encryptKey(String exchKeyAlgName, String cipherAlgName, BinaryObject iv) throws
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            NoSuchPaddingException,
            IllegalBlockSizeException {
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.toByteArray());
        // The optional IV is passed as the agreement parameter. Sender and receiver must pass the
        // same IV and algorithm names, or they derive different secretKey values and unwrapping
        // fails.
        ka.init(privateKey, spec);
        ka.doPhase(publicKey, true);
        secretKey = ka.generateSecret(algorithmName);
        final KeyGenerator kg = KeyGenerator.getInstance(algorithmName);
        // Matching is exact and case-sensitive. For these eight names the generator is initialized
        // with CryptParamsSpec.getInstance(14), while any other spelling, e.g.
        // "gost3410_2012_256", leaves the generator at its defaults.
        if (exchKeyAlgName.equals("GOST3410_2012_256") || 
            exchKeyAlgName.equals("GOST3410DH_2012_256") ||
            exchKeyAlgName.equals("GOST3410EPH_2012_256") ||
            exchKeyAlgName.equals("GOST3410DHEPH_2012_256") ||
            exchKeyAlgName.equals("GOST3410_2012_512") || 
            exchKeyAlgName.equals("GOST3410DH_2012_512") ||
            exchKeyAlgName.equals("GOST3410EPH_2012_512") ||
            exchKeyAlgName.equals("GOST3410DHEPH_2012_512"))
            kg.init(CryptParamsSpec.getInstance(14));
        // A fresh random session key is generated on each call and kept in symKey for the
        // following initEncrypter.
        symKey = kg.generateKey();           
        cipher = Cipher.getInstance(cipherAlgName);
        // cipher is left in wrap mode afterwards, so initEncrypter must run before encrypt.
        cipher.init(Cipher.WRAP_MODE, secretKey);
        byte[] wrap = cipher.wrap(symKey);
        return new BinaryObject(wrap);
    }

    @FunctionTag
    public void decryptKey(BinaryObject wrappeSessiondKey, String exchKeyAlgName, String cipherAlgName, BinaryObject iv) throws
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            NoSuchPaddingException {
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.toByteArray());
        ka.init(privateKey, spec);
        ka.doPhase(publicKey, true);
        secretKey = ka.generateSecret(algorithmName);
        cipher = Cipher.getInstance(cipherAlgName);
        cipher.init(Cipher.UNWRAP_MODE, secretKey);
        // Restores the sender's session key into symKey; cipher stays in unwrap mode until
        // initDecrypter replaces it.
        symKey = (SecretKey)cipher.unwrap(wrappeSessiondKey.toByteArray(), null, Cipher.SECRET_KEY);
    }

	@FunctionTag
	public BinaryObject initEncrypter(String cipherAlgName, BinaryObject iv) throws InvalidKeyException,
    InvalidAlgorithmParameterException,
    NoSuchAlgorithmException,
    NoSuchPaddingException {
		cipher = Cipher.getInstance(cipherAlgName);
		IvParameterSpec spec = null;
		if (iv != null)
			spec = new IvParameterSpec(iv.toByteArray());
		// An IV is mandatory: a null iv throws InformException. The returned value is
		// cipher.getIV(), the IV actually in effect, which the receiver needs for initDecrypter.
		if (spec != null)
			cipher.init(Cipher.ENCRYPT_MODE, symKey, spec);
		else
			throw new InformException("spec is null (#fsert)");
		return new BinaryObject(cipher.getIV());
	}

	@FunctionTag
	public void initDecrypter(String cipherAlgName, BinaryObject iv) throws InvalidKeyException,
    InvalidAlgorithmParameterException,
    NoSuchAlgorithmException,
    NoSuchPaddingException {
		// Mirrors initEncrypter with the same IV rule; the IV must equal the one the sender used,
		// and symKey must come from a prior decryptKey.
		cipher = Cipher.getInstance(cipherAlgName);
		IvParameterSpec spec = null;
		if (iv != null)
			spec = new IvParameterSpec(iv.toByteArray());
		if (spec != null)
			cipher.init(Cipher.DECRYPT_MODE, symKey, spec);
		else
			throw new InformException("spec is null (#fsert)");
	}

    @FunctionTag
    public BinaryObject encrypt(Object data, Object codepage) throws Exception {
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        if (value == null)
            return null;
        // doFinal processes the whole input in one step and returns the cipher to its initialized
        // state, so the next encrypt starts over with the same key and IV. When dataAsBytes yields
        // null, the method returns null without touching the cipher.
        return new BinaryObject(cipher.doFinal(value, 0, value.length));
    }

    @FunctionTag
    public BinaryObject decrypt(BinaryObject data) throws IOException, IllegalBlockSizeException, BadPaddingException {
        if (data == null)
            return null;
        byte[] value = data.toByteArray();
        if (value == null)
            return null;
        return new BinaryObject(cipher.doFinal(value, 0, value.length));
    }

    @FunctionTag
    public String decryptString(BinaryObject data, Object codepage) throws IOException, IllegalBlockSizeException, BadPaddingException {
        if (data == null)
            return null;
        byte[] value = data.toByteArray();
        if (value == null)
            return null;
        // The codepage is used only when it is a non-empty String: "windows-1251" is honored,
        // while "", null or a number like 1251 fall back to UTF-8. An unknown name throws from
        // Charset.forName.
        return new String(cipher.doFinal(value, 0, value.length), Charset.forName(codepage instanceof String && !((String)codepage).isEmpty() ? (String)codepage : "UTF-8"));
    }

    @FunctionTag
    public BinaryObject generateIV(int length) throws NoSuchAlgorithmException {
        byte[] iv = new byte[length];
        // getInstance throws NoSuchAlgorithmException when no installed provider offers
        // "CPRandom". A length of 0 yields an empty IV, and a negative length throws
        // NegativeArraySizeException.
        SecureRandom random = SecureRandom.getInstance("CPRandom");
        random.nextBytes(iv);
        return new BinaryObject(iv);
    }
    
// Mac functions
    @FunctionTag
    public CryptoMac createMac(String algorithmName) throws NoSuchAlgorithmException, InvalidKeyException {
        return new CryptoMac(algorithmName);
    }

    /**
     * Inner class so it can read the enclosing object's secretKey; it must be created after
     * encryptKey or decryptKey, otherwise the constructor throws. The key is bound at creation, so
     * later key exchanges do not change an existing MAC.
     */
    private class CryptoMac extends SmartScriptableObject {

        final Mac mac;
        /**
         * Null until finish runs; getValue wraps whatever the last finish stored.
         */
        private byte[] value;

        CryptoMac(String algorithmName) throws NoSuchAlgorithmException, InvalidKeyException {
            if (secretKey == null)
                throw new IllegalArgumentException("Не инициализирован ключ сессии");
            mac = Mac.getInstance(algorithmName);
            mac.init(secretKey);
        }

        @Override
        public String getClassName() {
            return "Mac";
        }

        @FunctionTag
        public void update(Object data, Object codepage) throws Exception {
            byte[] v = CryptoUtils.dataAsBytes(data, codepage);
            if (v == null)
                return;
            mac.update(v);
        }

        @FunctionTag
        public void reset() {
            mac.reset();
        }

        @PropertyTag
        public BinaryObject getValue() {
            return new BinaryObject(value);
        }

        @FunctionTag
        public void finish() {
            // doFinal also resets the Mac, so further update calls start a new MAC with the same
            // key.
            value = mac.doFinal();
        }

    }

}
