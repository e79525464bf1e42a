/*
 * Reads the icon index all-ini.txt from the classpath and returns, for each [image] section, its
 * numeric id with optional names and tags as tagged fields. execute builds the writer, and
 * prepareOutputStream opens the resource and throws if it is absent. fillEntriesFromIniFile then
 * buffers the whole file and parses it line by line with the four patterns. An entry is emitted
 * when the next [image] header starts or when the file ends.
 */
package inform.agent.net.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.web.IconServlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Запрос всех идентификаторов иконок.
 */
public class GetAllIconIds extends Request {

    public GetAllIconIds(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        prepareOutputStream(out);
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }

    private void prepareOutputStream(final TaggedWriter out) throws Exception {

        try (InputStream in = IconServlet.class.getResourceAsStream("/WEB-ROOT/images/icons/all-ini.txt")) {
            if (in == null)
                throw new InformException("Не найден файл all-ini.txt");

            fillEntriesFromIniFile(in, out);
        }
    }


    private void fillEntriesFromIniFile(final InputStream in, final TaggedWriter out) throws Exception {
        final ByteArrayOutputStream iniContent = new ByteArrayOutputStream();

        int n = 0;
        final byte[] buf = new byte[4096];
        // The whole resource is copied into memory first; an empty resource writes no entries at
        // all.
        while ((n = in.read(buf)) > -1) {
            iniContent.write(buf, 0, n);
        }

        if (iniContent.size() == 0) return;

        // No charset is given, so the lines are decoded with the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(iniContent.internalBuffer())))) {
            String line, section = null;
            Matcher m;
            
            // Fields of the entry being collected; an empty id means no entry is pending.
            String icoId = "", names = "", tags = "";

            while ((line = br.readLine()) != null) {
                m = _section.matcher(line);
                // Every section header is consumed here, but only an [image] header flushes the
                // pending entry and resets the fields; keys under other sections are ignored
                // because section no longer equals image.
                if (m.matches()) {
                    section = m.group(1).trim();
                    if (section.equalsIgnoreCase("image")) {
                        if (!icoId.isEmpty()) {
                            // A non-numeric id makes parseInt throw NumberFormatException, which
                            // ends the whole request.
                            out.putInt32(TAG_ICON_ID, Integer.parseInt(icoId));
                            if (!names.isEmpty())
                                out.putString(TAG_ICON_NAMES, names);
                            if (!tags.isEmpty())
                                out.putString(TAG_ICON_TAGS, tags);
                        }

                        icoId = "";
                        names = "";
                        tags = "";
                    }

                    continue;
                }

                if (section != null && section.equalsIgnoreCase("image")) {
                    // ключ = значение
                    m = _keyValue.matcher(line);
                    if (m.matches()) {
                        final String key = m.group(1).trim();
                        final String value = m.group(2).trim();

                        // An explicit id key always takes effect, while the file and names keys
                        // supply an id only while none is set, so key order matters: id=7 after
                        // file=img3.ico replaces 3 with 7, but file after id keeps 7.
                        if (key.equalsIgnoreCase("id")) {
                            icoId = value;
                        }
                        if (key.equalsIgnoreCase("file") && icoId.isEmpty()) {
                            m = _icoIdFromFileName.matcher(value);
                            if (m.matches())
                                icoId = m.group(1).trim();
                        }

                        if (key.equalsIgnoreCase("name"))
                            names = value;
                        // For example names=12 Home page gives id 12 and names 'Home page'; once
                        // an id is set this key is ignored entirely, names included.
                        if (key.equalsIgnoreCase("names") && icoId.isEmpty()) {
                            m = _icoIdAndNamesFromNames.matcher(value);
                            if (m.matches()) {
                                icoId = m.group(1).trim();
                                names = m.group(3).trim();
                            }
                        }

                        if (key.equalsIgnoreCase("tags"))
                            tags = value;
                    }
                }
            }

            // Emits the last entry, which no following header flushes.
            if (!icoId.isEmpty()) {
                out.putInt32(TAG_ICON_ID, Integer.parseInt(icoId));
                if (!names.isEmpty())
                    out.putString(TAG_ICON_NAMES, names);
                if (!tags.isEmpty())
                    out.putString(TAG_ICON_TAGS, tags);
            }
        }
    }

    /**
     * The section pattern captures the text between brackets, and the key-value pattern splits at
     * the first '='. Because matches() anchors both ends, the file pattern needs the whole value
     * to be imgNNN.ico, and the names pattern needs digits, one whitespace character, then the
     * rest.
     */
    final Pattern _section = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
    final Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
    final Pattern _icoIdFromFileName = Pattern.compile("img(\\d+)\\.ico$");
    final Pattern _icoIdAndNamesFromNames = Pattern.compile("(\\d+)(\\s)(.*)");

    /**
     * Reply tag numbers; each entry is an id followed by names and tags when they are non-empty.
     */
    static final int TAG_ICON_ID = 1;
    static final int TAG_ICON_NAMES = 2;
    static final int TAG_ICON_TAGS = 3;
}
