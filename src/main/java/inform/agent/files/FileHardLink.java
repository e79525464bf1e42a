package inform.agent.files;

import inform.adt.InformException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates the file fileName as a hard link to the existing file hardLinkName (BFS.upload links
 * its stored file to the fixed temporary file this way).
 */
public class FileHardLink
{
    public static void createHardLink(String fileName, String hardLinkName) throws InformException
    {
        try
        {
            Files.createLink(Path.of(fileName), Path.of(hardLinkName));
        }
        catch (IOException e)
        {
            throw InformException.wrap(e);
        }
    }
}
