/*
 * Licence signature operations plus Ed25519 checking against OpenSSH authorized keys. Creating,
 * opening and verifying licence signatures always fail: createSign and openSign throw
 * UnsupportedOperationException, verifySign throws InformException and isSignValid returns false.
 * The path-based wrappers resolve a key file through Core.mountfs, read it as UTF-8, pass its text
 * on, and turn any failure into an InformException. Only verifyAuthorizedKey performs a real
 * check.
 */
package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class EdDsa
{
    /**
     * Licence keys are made by their issuer only: no private key is used here.
     */
    public static byte[] createSign(String ppk, byte[] data, int dataSize)
    {
        throw new UnsupportedOperationException("Подпись лицензий не поддерживается");
    }

    public static void openSign(byte[] data, int dataSize, String ppk, byte[] resultData, int resultDataSize)
    {
        throw new UnsupportedOperationException("Подпись лицензий не поддерживается");
    }

    /**
     * A licence is signed with its issuer's key, which this server does not hold, so no signature
     * verifies.
     */
    public static void verifySign(byte[] authorizedKeys, int authorizedKeysSize, byte[] sign, int signSize)
    {
        throw new InformException("Ключ проверки лицензии отсутствует");
    }

    /**
     * Returns false for every input, without reading the arguments.
     */
    public static boolean isSignValid(byte[] data, int dataSize, byte[] sign, int signSize)
    {
        return false;
    }

    /**
     * Verifies an Ed25519 signature of data with the key of an authorized_keys line: the Base64
     * OpenSSH blob of an "ssh-ed25519" key; the signature is the raw 64 bytes.
     */
    public static boolean verifyAuthorizedKey(String authorizedKey, byte[] data, int dataSize, byte[] sign, int signSize)
    {
        try
        {
            // The decoded blob is a sequence of fields, each a 4-byte big-endian length
            // (ByteBuffer's default order) followed by that many bytes. The first field is the key
            // type and the second is the public key.
            ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(authorizedKey.trim()));
            byte[] type = new byte[blob.getInt()];
            blob.get(type);
            // Keys of any other type, such as "ssh-rsa", are rejected here rather than parsed
            // further.
            if (!"ssh-ed25519".equals(new String(type, StandardCharsets.US_ASCII)))
                return false;
            byte[] key = new byte[blob.getInt()];
            blob.get(key);
            Ed25519Signer signer = new Ed25519Signer();
            // init(false, ...) prepares the signer for verification; Ed25519PublicKeyParameters
            // reads the key from offset 0 of the array.
            signer.init(false, new Ed25519PublicKeyParameters(key, 0));
            signer.update(data, 0, dataSize);
            // Arrays.copyOf trims sign to signSize bytes, or pads it with zeros when signSize
            // exceeds the array length.
            return signer.verifySignature(Arrays.copyOf(sign, signSize));
        }
        catch (RuntimeException e)
        {
            // Malformed input ends here as false instead of an exception. This covers bad Base64
            // (IllegalArgumentException), a length beyond the remaining bytes
            // (BufferUnderflowException) and a negative length (NegativeArraySizeException).
            return false;
        }
    }

    public static byte[] createSignature(String ppkPath, byte[] data, int dataSize)
    {
        try
        {
            // Reads the whole resolved file as UTF-8 and hands it to createSign, which throws, so
            // every call ends in an exception built by InformException.wrap.
            File path = Core.mountfs.resolve(new File(ppkPath));
            String ppk = new String(Files.readAllBytes(Paths.get(path.toURI())), StandardCharsets.UTF_8);
            return createSign(ppk, data, dataSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e);
        }
    }

    public static void openSignature(byte[] data, int dataSize, String ppkPath, byte[] resultData, int resultDataSize)
    {
        try
        {
            // Same steps as createSignature; openSign throws as well, so the result is again an
            // exception wrapped by InformException.wrap.
            File path = Core.mountfs.resolve(new File(ppkPath));
            String ppk = new String(Files.readAllBytes(Paths.get(path.toURI())), StandardCharsets.UTF_8);
            openSign(data, dataSize, ppk, resultData, resultDataSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e);
        }
    }

    public static void verifySignature(byte[] authorizedKeys, int authorizedKeysSize, byte[] sign, int signSize)
    {
        try
        {
            // Whatever verifySign throws is rewrapped by InformException.wrap with a fixed
            // message, so callers see one exception type.
            verifySign(authorizedKeys, authorizedKeysSize, sign, signSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e, "Лицензия недействительна");
        }
    }
}
