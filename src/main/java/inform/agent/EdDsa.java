package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EdDsa
{
    public static native byte[] createSign(String ppk, byte[] data, int dataSize);

    public static native void openSign(byte[] data, int dataSize, String ppk, byte[] resultData, int resultDataSize);

    public static native void verifySign(byte[] authorizedKeys, int authorizedKeysSize, byte[] sign, int signSize);

    public static native boolean isSignValid(byte[] data, int dataSize, byte[] sign, int signSize);

    public static native boolean verifyAuthorizedKey(String authorizedKey, byte[] data, int dataSize, byte[] sign, int signSize);

    /**
     * The key is read as UTF-8 text from a path resolved through the mounted filesystem. Any
     * failure, whether I/O or native, is rethrown wrapped as an InformException.
     */
    public static byte[] createSignature(String ppkPath, byte[] data, int dataSize)
    {
        try
        {
            File path = Core.mountfs.resolve(new File(ppkPath));
            String ppk = new String(Files.readAllBytes(Paths.get(path.toURI())), StandardCharsets.UTF_8);
            return createSign(ppk, data, dataSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e);
        }
    }

    /**
     * The key file is loaded the same way as in createSignature. The native call writes its output
     * into resultData, up to resultDataSize bytes.
     */
    public static void openSignature(byte[] data, int dataSize, String ppkPath, byte[] resultData, int resultDataSize)
    {
        try
        {
            File path = Core.mountfs.resolve(new File(ppkPath));
            String ppk = new String(Files.readAllBytes(Paths.get(path.toURI())), StandardCharsets.UTF_8);
            openSign(data, dataSize, ppk, resultData, resultDataSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e);
        }
    }

    /**
     * Any failure from the native check is turned into an InformException carrying the "license
     * invalid" message.
     */
    public static void verifySignature(byte[] authorizedKeys, int authorizedKeysSize, byte[] sign, int signSize)
    {
        try
        {
            verifySign(authorizedKeys, authorizedKeysSize, sign, signSize);
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e, "Лицензия недействительна");
        }
    }
}
