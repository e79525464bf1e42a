package inform.agent.scripts.zip;

import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.ScriptableBinaryFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * Reads the unpacked content of a gzip file (FileSystem.createGZipReader) with the functions of a
 * binary file reader, or whole.
 */
public class GZipReader extends ScriptableBinaryFileReader {

    public GZipReader(String fileName) throws IOException {
        // The path goes through mount points. GZIPInputStream reads the header at construction, so
        // a file that is not gzip fails here.
        super(null, new GZIPInputStream(new FileInputStream(Core.mountfs.resolve(new File(fileName)))));
    }

    @Override
    public String getClassName() {
        return "GZipReader";
    }

    /**
     * The rest of the content.
     */
    @FunctionTag
    public BinaryObject readAll() throws IOException {
        BinaryObject result = new BinaryObject();
        // Reads from the current position, so after partial reads only the remainder is returned.
        result.loadFromStream((InputStream) input);
        return result;
    }

    /**
     * The rest of the content as text in the codepage, UTF-8 by default.
     */
    @FunctionTag
    public String readText(Object codepage) throws IOException {
        BinaryObject content = readAll();
        // A codepage that is not a string, such as undefined or null, gives UTF-8.
        Charset charset = codepage instanceof String ? Charset.forName((String) codepage) : Charset.forName("UTF-8");
        // getSize bounds the text because the internal buffer can be longer than the content.
        return new String(content.getInternalBuffer(), 0, content.getSize(), charset);
    }
}
