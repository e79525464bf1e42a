/*
 * Reads the agent version from the jar manifest's implementation version once, at class load. It
 * exposes the parts as constants, a display string and an ETag combining them with the jar's
 * modification time.
 */
package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.security.CodeSource;

public class AgentJARVersion {

    public final static int MAJOR;
    public final static int MINOR;
    public final static int RELEASE;
    public final static int UPDATE;
    public final static String CHANNEL;
    public final static long BUILD_DATE;
    public final static String ETAG;


    static {
        try {
            Package p = AgentJARVersion.class.getPackage();
            if (p == null) {
                throw new InformException("AgentJARVersion doesn't contain Package");
            }
            String version = p.getImplementationVersion();
            if (version == null)
                throw new InformException("agent.jar doesn't have implementation version");
            String[] parts = version.split("\\.");
            MAJOR = Integer.valueOf(parts[0]);
            MINOR = Integer.valueOf(parts[1]);
            RELEASE = Integer.valueOf(parts[2]);
            UPDATE = Integer.valueOf(parts[3]);
            CHANNEL = parts[4];
            BUILD_DATE = getLastModified();
            // With the example above and a modification time of 1000, this gives "3.1.4b7_1000".
            ETAG = MAJOR + "." + MINOR + "." + RELEASE + CHANNEL + UPDATE + "_" + BUILD_DATE;
        }
        catch (Throwable e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Returns 0 when there is no code source. `File.lastModified` also gives 0 when the location
     * is not an existing file.
     */
    private static long getLastModified() throws Throwable {
        CodeSource codeSource =  AgentJARVersion.class.getProtectionDomain().getCodeSource();
        if (codeSource == null)
            return 0;
        File jarFile = new File(codeSource.getLocation().toURI());
        return jarFile.lastModified();
    }

    public static String asString() {
        return String.format("%d.%d.%d%s%d", MAJOR, MINOR, RELEASE, CHANNEL, UPDATE);
    }
}
