/*
 * Looks up help topics inside the client's own installation archive and returns the raw content of
 * each one found. execute walks the request tags in order, keeping the latest help folder and
 * calling putTopicContent for every topic tag, so a folder tag must come before the topics that
 * use it. putTopicContent finds the archive in the patch directory from the client's product and
 * version. It opens the nested help archive inside it and scans that for the topic file; topics
 * not found are left out without error.
 */
package inform.agent.net.request;

import inform.adt.IO;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class GetHelpContent extends Request {

    public GetHelpContent(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader reader = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        String helpFolder = null;
        
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_HELP_FOLDER: {
                    helpFolder = reader.getAnsi();
                    break;
                }
                case TAG_TOPIC_IDENTIFICATOR: {
                    String topicIdentificator = reader.getAnsi();
                    // A topic seen before any folder tag is dropped, because putTopicContent
                    // returns on a blank folder.
                    putTopicContent(helpFolder, topicIdentificator, out);
                    break;
                }
            }
        }

        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }


    private void putTopicContent(String helpFolder, String topicIdentificator, TaggedWriter out) throws IOException {
        if (Strings.isVoid(helpFolder) || Strings.isVoid(topicIdentificator))
            return;
        
        // Backslashes become slashes so the path can be built with '/'; for example folder upd,
        // prefix client-, a version printing as 5.2.1 and suffix .zip under /srv/patch give
        // /srv/patch/upd/client-5.2.1.zip.
        String root = new File(Ini.PatchPath).getAbsolutePath().replace("\\", "/");
        StringBuilder clientZipFileName = new StringBuilder();
        
        clientZipFileName.append(root);
        if (!root.endsWith("/"))
            clientZipFileName.append("/");
        
        clientZipFileName
            .append(client().getProduct().folder()).append("/")
            .append(client().getProduct().prefix())
            .append(client().getVersion().toString())
            .append(client().getProduct().suffix());
             
        File clientZipFile = new File(clientZipFileName.toString());
        // If no archive exists for the client's exact version, this topic gets no entry.
        if (!clientZipFile.exists())
            return;

        try (ZipFile clientZip = new ZipFile(clientZipFile)) {
            StringBuilder helpEntryName = new StringBuilder();
            // Zip entry names use forward slashes, so the help archive is sought at
            // help/<folder>.ahelp from the archive root.
            helpEntryName.append("help/").append(helpFolder).append(".ahelp");
            ZipEntry helpEntry = clientZip.getEntry(helpEntryName.toString());
            if (helpEntry == null)
                return;

            InputStream cis = clientZip.getInputStream(helpEntry);
            if (cis == null)
                return;

            try {
                try (ZipInputStream zipHelpStream = new ZipInputStream(cis)) {
                    // The help archive is read as a stream, so its entries are scanned in sequence
                    // from the start for every topic; the name match is case-insensitive and only
                    // the first match is sent.
                    ZipEntry topicEntry = zipHelpStream.getNextEntry();

                    while (topicEntry != null) {
                        if (topicEntry.getName().equalsIgnoreCase(topicIdentificator.concat(".asmodoc"))) {
                            try {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                // ZipInputStream reports end of stream at the end of the current
                                // entry, so only this topic's bytes are copied.
                                IO.transfer(zipHelpStream, buffer);
                                // The name is written only after the content was read in full, so
                                // a failed read leaves no half-written pair.
                                out.putAnsi(TAG_TOPIC_IDENTIFICATOR, topicIdentificator);
                                out.putRaw(TAG_TOPIC_CONTENT, buffer.toByteArray());
                            } catch (IOException e) {
                                // an unreadable topic is skipped
                            }
                            break;
                        }
                        
                        topicEntry = zipHelpStream.getNextEntry();
                    }
                }
            } finally {
                cis.close();
            }
        }
    }

    /**
     * Tag 2 is both the request's topic tag and the reply's topic-name tag; tag 3 carries the
     * content.
     */
    private static final int TAG_HELP_FOLDER = 1;
    private static final int TAG_TOPIC_IDENTIFICATOR = 2;
    private static final int TAG_TOPIC_CONTENT = 3;
}
