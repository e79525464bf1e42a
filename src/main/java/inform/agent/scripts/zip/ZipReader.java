package inform.agent.scripts.zip;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.javascript.NativeArray;

/**
 * Reads a zip archive (FileSystem.createZipReader). A cursor walks the entries: next() moves to
 * the next one (it starts before the first), and the properties and read functions work on the
 * current entry. Entries can also be read by name.
 */
public class ZipReader extends SmartScriptableObject {

    /**
     * Charset of entry names not flagged as UTF-8: the OEM code page of archives made on Windows.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("Cp866");

    private final ZipFile zip;
    private final ArrayList<? extends ZipEntry> entries;
    private int index = -1;

    public ZipReader(File file, Charset charset) throws IOException {
        zip = new ZipFile(file, charset);
        // Entries are listed once, at open. The cursor indexes this list and keeps its order.
        entries = Collections.list(zip.entries());
    }

    /**
     * The path goes through the agent's mount points, like every FileSystem path.
     */
    public ZipReader(String fileName, Charset charset) throws IOException {
        this(Core.mountfs.resolve(new File(fileName)), charset);
    }

    @Override
    public String getClassName() {
        return "ZipReader";
    }

    @PropertyTag
    public int getCount() {
        return entries.size();
    }

    @PropertyTag
    public NativeArray getNames() {
        Object[] names = new Object[entries.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = entries.get(i).getName();
        return new NativeArray(names);
    }

    @FunctionTag
    public boolean next() {
        // index stops at the size, so further next() calls after the end keep returning false.
        if (index < entries.size())
            index++;
        return index < entries.size();
    }

    @FunctionTag
    public void reset() {
        index = -1;
    }

    private ZipEntry current() {
        // There is no current entry before the first next() or after the last one.
        if (index < 0 || index >= entries.size())
            throw new InformException("Нет текущего элемента zip-архива");
        return entries.get(index);
    }

    private ZipEntry entry(Object name) {
        // Undefined is what a script passes for an omitted argument.
        if (name == null || name instanceof org.mozilla.javascript.Undefined)
            return current();
        // A lookup by name needs the exact entry name and does not move the cursor.
        ZipEntry entry = zip.getEntry(name.toString());
        if (entry == null)
            throw new InformException("В zip-архиве нет элемента " + name);
        return entry;
    }

    @PropertyTag
    public String getName() {
        return current().getName();
    }

    @PropertyTag
    public boolean getIsDirectory() {
        return current().isDirectory();
    }

    /**
     * Unpacked size, -1 when the archive does not record it.
     */
    @PropertyTag
    public double getSize() {
        // Returned as double so the script gets a number; -1 passes through unchanged.
        return current().getSize();
    }

    @PropertyTag
    public double getCompressedSize() {
        return current().getCompressedSize();
    }

    @PropertyTag
    public double getModificationTime() {
        // ZipEntry.getTime gives milliseconds since the epoch, or -1 when the time is unknown.
        return DateTime.fromUnixTime(current().getTime());
    }

    @PropertyTag
    public String getComment() {
        // This is the archive's comment, not the entry's.
        return zip.getComment();
    }

    /**
     * Content of the named entry, or of the current one when no name is given.
     */
    @FunctionTag
    public BinaryObject read(Object name) throws IOException {
        BinaryObject result = new BinaryObject();
        try (InputStream in = zip.getInputStream(entry(name))) {
            result.loadFromStream(in);
        }
        return result;
    }

    /**
     * Content of the named (or current) entry as text in the codepage, UTF-8 by default.
     */
    @FunctionTag
    public String readText(Object name, Object codepage) throws IOException {
        BinaryObject content = read(name);
        Charset charset = codepage instanceof String ? Charset.forName((String) codepage) : Charset.forName("UTF-8");
        return new String(content.getInternalBuffer(), 0, content.getSize(), charset);
    }

    /**
     * Writes the named (or current) entry to a file.
     */
    @FunctionTag
    public void extract(Object name, String fileName) throws IOException {
        // The target path goes through mount points; an existing file is overwritten.
        try (InputStream in = zip.getInputStream(entry(name)); OutputStream out = new FileOutputStream(Core.mountfs.resolve(new File(fileName)))) {
            in.transferTo(out);
        }
    }

    /**
     * Unpacks the whole archive under the directory, creating subdirectories; names that would
     * leave the directory are refused.
     */
    @FunctionTag
    public void extractAll(String directory) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the containment check.
        File root = Core.mountfs.resolve(new File(directory)).getCanonicalFile();
        for (ZipEntry e : entries) {
            File target = new File(root, e.getName()).getCanonicalFile();
            // Path.startsWith compares whole name parts. With root "/data/out", an entry
            // "../out2/x" becomes "/data/out2/x" and is refused. Entries before a refused one are
            // already written.
            if (!target.toPath().startsWith(root.toPath()))
                throw new InformException("Недопустимое имя элемента zip-архива: " + e.getName());
            if (e.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Parents are created because an archive need not list directory entries.
            target.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(e); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
        }
    }

    @FunctionTag
    public void close() throws IOException {
        // After close, read and extract fail.
        zip.close();
    }
}
