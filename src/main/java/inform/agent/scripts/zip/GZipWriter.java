package inform.agent.scripts.zip;

import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a gzip file (FileSystem.createGZipWriter); close() finishes it.
 */
public class GZipWriter extends SmartScriptableObject {

    private final GZIPOutputStream output;

    public GZipWriter(String fileName) throws IOException {
        // The file is created or truncated as soon as the writer is made.
        output = new GZIPOutputStream(new FileOutputStream(Core.mountfs.resolve(new File(fileName))));
    }

    @Override
    public String getClassName() {
        return "GZipWriter";
    }

    /**
     * Writes a BinaryObject, a BLOB or FILE field, a binary reader (read to its end) or text in
     * the codepage (UTF-8 by default).
     */
    @FunctionTag
    public void write(Object data, Object codepage) throws Exception {
        // BinaryObject is itself a BinaryReader. It is excluded here so it goes through
        // dataAsBytes like the other values.
        if (data instanceof FileSystemLibrary.BinaryReader && !(data instanceof BinaryObject)) {
            FileSystemLibrary.BinaryReader reader = (FileSystemLibrary.BinaryReader) data;
            byte[] buffer = new byte[4096];
            int l;
            // A negative count ends the copy; the reader is left at its end.
            while ((l = reader.read(buffer, 0, buffer.length)) >= 0)
                output.write(buffer, 0, l);
        } else {
            byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
            // When dataAsBytes gives null, nothing is written.
            if (bytes != null)
                output.write(bytes);
        }
    }

    @FunctionTag
    public void close() throws IOException {
        // Closing writes the gzip trailer (CRC and length). Without it the file is incomplete.
        output.close();
    }
}
