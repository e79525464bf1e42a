/*
 * Returns one font file, or the merged contents of every .ini file, from the fonts folder under
 * the home path. execute reads the requested name, and sub checks it and picks single-file or
 * merged mode. readFile loads a file whole and either writes it as a name/content pair or appends
 * it to the merged buffer. Checks that fail are reported inside the normal result as a message tag
 * rather than through sendError.
 */
package inform.agent.net.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.FileInputStream;

/**
 * Запрос конкретного файла шрифтов или сборных файлов из папки 'Fonts' в корне.
 */

public class GetFonts extends Request {

    public GetFonts(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {

        String fontName = "";

        TaggedReader in = createRequestContentReader();
        // Only the file-name tag is read; a repeated tag leaves the last value, and an absent one
        // leaves the name empty.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_FILE_NAME:
                    fontName = in.getAnsi();
                    break;
            }
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        sub(out, fontName);

        sendResult(result.internalBuffer(), result.size());
    }


    private void sub(final TaggedWriter out, final String fontName) throws Throwable {
        final String dirPath = Ini.HomePath + File.separator + _fontsDirName;

        final File dir = new File(dirPath);

        if (!dir.exists()) {
            out.putString(TAG_FAIL_MESSAGE, "The directory 'Fonts' doesn't exist in the root path.");
            return;
        }

        if (fontName.isEmpty()) {
            out.putString(TAG_FAIL_MESSAGE, "The name of the font is empty.");
            return;
        }

        // Any name other than fonts.ini, compared case-insensitively, asks for a single file;
        // fonts.ini asks for the merge.
        if (fontName.toLowerCase().compareTo(_fontsIniFileName) != 0) {
            final File fontFile = new File(dir, fontName);

            // only files inside the fonts directory are served
            if (!fontFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)
                    || !fontFile.exists()) {
                out.putString(TAG_FAIL_MESSAGE, String.format("The font '%s' doesn't exist.", fontName));
                return;
            }

            readFile(out, fontFile, null);

        } else {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            try {
                // Every file ending in .ini is concatenated in the order dir.list returns, which
                // is not guaranteed to be sorted; the ending check is case-sensitive, and a file
                // actually named fonts.ini is merged too.
                for (String fileName : dir.list()) {

                    if (!fileName.endsWith(".ini")) continue;

                    File fontFile = new File(dir, fileName);
                    if (!fontFile.exists()) continue;

                    readFile(out, fontFile, whole);
                }

                // The merged bytes go out under the name fonts.ini; when no .ini file had content,
                // nothing is written, not even a fail message.
                if (whole.size() > 0) {
                    final byte[] data = whole.toByteArray();
                    out.putAnsi(TAG_FILE_NAME, _fontsIniFileName);
                    out.putRaw(TAG_FILE_CONTENT, data, data.length);
                }

            } finally {
                whole.close();
            }
        }

        out.flush();
    }


    /**
     * Reads the file completely in 4 KB reads; with whole non-null the bytes are only appended to
     * it, otherwise they are written at once as name and content tags.
     */
    private void readFile(final TaggedWriter out, final File fontFile, final ByteArrayOutputStream whole) throws Throwable {

        byte[] data = null;
        FileInputStream fin = new FileInputStream(fontFile);

        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();

            int n = 0;
            final byte[] buf = new byte[4096];
            try {
                while ((n = fin.read(buf)) > -1) {
                    output.write(buf, 0, n);
                }

                data = output.toByteArray();
            } finally {
                output.close();
            }
        } finally {
            fin.close();
        }

        if (data != null) {
            if (whole != null)
                whole.write(data);
            else {
                out.putAnsi(TAG_FILE_NAME, fontFile.getName());
                out.putRaw(TAG_FILE_CONTENT, data, data.length);
            }
        }
    }

    private static final String _fontsIniFileName = "fonts.ini";
    private static final String _fontsDirName = "fonts";

    /**
     * Reply tag numbers; tag 2 also serves as the request's file-name tag.
     */
    public static final int TAG_FAIL_MESSAGE = 1;
    public static final int TAG_FILE_NAME = 2;
    public static final int TAG_FILE_CONTENT = 3;
}
