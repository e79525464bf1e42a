/*
 * Sends the client a renewal package for a named folder, capped at the version given in the
 * request. The dictionaries folder gets a byte array built by
 * ClientUpdateInfo.getDictionaryRenewal, and any other folder gets the file chosen by
 * ClientUpdateInfo.getMaxRenewal. When a renewal exists its bytes go out in 1 KB chunks before the
 * empty closing result; when none exists only that result is sent.
 */
package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.ClientUpdateInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

public class DownloadRenewal extends Request {

    public DownloadRenewal(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();

        String folder = null;
        int[] mmr = new int[3];
        int versionCount = 0;

        // Up to three version tags fill major, minor and release in arrival order, and further
        // ones are not stored; missing ones stay 0, so sending only 5 and 2 yields 5.2.0.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_RENEWAL_FOLDER:
                    folder = in.getAnsi();
                    break;

                case TAG_RENEWAL_VERSION:
                    if (versionCount < mmr.length)
                        mmr[versionCount++] = in.getInt();
                    break;
            }
        }

        if (folder == null) {
            sendError("Не задана папка обновлений", null);
            return;
        }

        VersionInfo maxVersion = new VersionInfo(mmr[0], mmr[1], mmr[2]);
        if ("dictionaries".equals(folder)) {
            // Unlike the other branches, the early return below sends neither an error nor a
            // result.
            VersionInfo clientVersion = getClientVersion();
            if (clientVersion.lessThen(new VersionInfo(5L, 2L, 1115L)))
                // clients older than 5.2.1115 get no dictionary renewals
                return;

            // special processing for dictionaries
            byte[] dictionary = ClientUpdateInfo.getDictionaryRenewal(folder, maxVersion);
            // A null or empty dictionary sends no chunks, only the closing result.
            if (dictionary != null && dictionary.length > 0) {
                try (ByteArrayInputStream stream = new ByteArrayInputStream(dictionary)) {
                    // read the file
                    byte[] chunk = new byte[1024];
                    int chunkSize;

                    while ((chunkSize = stream.read(chunk)) >= 0) {
                        if (chunkSize == 0) continue;
                        sendChunk(chunk, chunkSize);
                    }
                }
            }

        } else {
            File maxFile = ClientUpdateInfo.getMaxRenewal(folder, maxVersion);

            // An absent or unreadable file is not an error: the reply then carries just the
            // closing result.
            if (maxFile != null && maxFile.canRead()) {
                FileInputStream stream = new FileInputStream(maxFile);

                try {
                    // read the file
                    byte[] chunk = new byte[1024];
                    int chunkSize;

                    while ((chunkSize = stream.read(chunk)) >= 0) {
                        if (chunkSize == 0) continue;
                        sendChunk(chunk, chunkSize);
                    }

                } finally {
                    stream.close();
                }
            }
        }

        sendResult();
    }

    /**
     * Request tag numbers; only the folder and version tags are read by this request.
     */
    public static final int TAG_RENEWAL_FOLDER = 1;
    public static final int TAG_RENEWAL_VERSION = 2;
    public static final int TAG_RENEWAL_SIZE = 3;
    public static final int TAG_RENEWAL_ABSENT = 4;

}
