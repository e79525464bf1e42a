package inform.agent.files;

import inform.adt.InformException;

/**
 * Wrapper for a native routine that creates a hard link named hardLinkName to fileName.
 */
public class FileHardLink
{
    public static native void createHardLink(String fileName, String hardLinkName) throws InformException;
}
