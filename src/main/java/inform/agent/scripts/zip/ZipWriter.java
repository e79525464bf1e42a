package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive (FileSystem.createZipWriter), to a file or, when made without one, to
 * memory: its asBinary then holds the archive once closed. Entry names are written in UTF-8.
 */
public class ZipWriter extends SmartScriptableObject {

    private final ZipOutputStream zip;
    private final ByteArrayOutputStream memory;
    private boolean closed = false;

    public ZipWriter() {
        memory = new ByteArrayOutputStream();
        zip = new ZipOutputStream(memory);
    }

    public ZipWriter(ZipOutputStream zip) {
        memory = null;
        this.zip = zip;
    }

    @Override
    public String getClassName() {
        return "ZipWriter";
    }

    /**
     * Adds an entry holding data: a BinaryObject, a BLOB or FILE field, a binary reader (read to
     * its end) or text in the codepage (UTF-8 by default).
     */
    @FunctionTag
    public void add(String name, Object data, Object codepage) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        if (data instanceof FileSystemLibrary.BinaryReader && !(data instanceof BinaryObject)) {
            FileSystemLibrary.BinaryReader reader = (FileSystemLibrary.BinaryReader) data;
            byte[] buffer = new byte[4096];
            int l;
            while ((l = reader.read(buffer, 0, buffer.length)) >= 0)
                zip.write(buffer, 0, l);
        } else {
            byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
            if (bytes != null)
                zip.write(bytes);
        }
        zip.closeEntry();
    }

    /**
     * Adds a file from disk under the entry name.
     */
    @FunctionTag
    public void addFile(String name, String fileName) throws IOException {
        File file = Core.mountfs.resolve(new File(fileName));
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        zip.putNextEntry(entry);
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * Adds a directory entry; a trailing slash is added when missing.
     */
    @FunctionTag
    public void addDirectory(String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
        zip.closeEntry();
    }

    @FunctionTag
    public void setComment(String comment) {
        zip.setComment(comment);
    }

    /**
     * Compression level 0 (store) to 9 (best); -1 is the default.
     */
    @FunctionTag
    public void setLevel(int level) {
        zip.setLevel(level);
    }

    /**
     * Finishes the archive; a second call does nothing.
     */
    @FunctionTag
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        zip.close();
    }

    /**
     * The archive written to memory; available after close.
     */
    @PropertyTag
    public BinaryObject getAsBinary() {
        if (memory == null)
            throw new InformException("Zip-архив записывается в файл");
        if (!closed)
            throw new InformException("Zip-архив не закрыт");
        return new BinaryObject(memory.toByteArray());
    }
}
