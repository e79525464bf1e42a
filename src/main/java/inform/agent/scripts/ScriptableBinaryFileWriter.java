/*
 * Lets scripts write binary objects, or the whole remaining content of a binary reader, to an
 * output stream; flush and close pass straight through to that stream.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.OutputStream;

public class ScriptableBinaryFileWriter extends SmartScriptableObject {
    private final OutputStream output;

    ScriptableBinaryFileWriter(OutputStream output) {
        this.output = output;
    }

    @Override
    public String getClassName() {
        return "BinaryFileWriter";
    }

    @FunctionTag
    public void write(Object obj) throws IOException
    {
        if (obj instanceof BinaryObject) {
            BinaryObject bobj = (BinaryObject)obj;
            // Only the first getSize bytes of the internal buffer are written.
            output.write(bobj.getInternalBuffer(), 0, bobj.getSize());
        } else if (obj instanceof FileSystemLibrary.BinaryReader) {
            FileSystemLibrary.BinaryReader br = (FileSystemLibrary.BinaryReader)obj;
            byte[] buffer = new byte[4096];
            int l;
            // Copies in 4096-byte chunks until the reader returns a negative count.
            while ((l = br.read(buffer, 0, buffer.length)) >= 0)
                output.write(buffer, 0, l);
        }
    }

    @FunctionTag
    public void flush() throws IOException {
        output.flush();
    }

    @FunctionTag
    public void close() throws IOException {
        output.close();
    }
}
