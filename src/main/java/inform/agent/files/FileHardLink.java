package inform.agent.files;

import inform.adt.InformException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wrapper for a native routine that creates a hard link named hardLinkName to fileName.
 */
public class FileHardLink
{
    public static void createHardLink(String fileName, String hardLinkName) throws InformException
    {
        try
        {
            Files.createLink(Path.of(hardLinkName), Path.of(fileName));
        }
        catch (IOException e)
        {
            throw InformException.wrap(e);
        }
    }
}
