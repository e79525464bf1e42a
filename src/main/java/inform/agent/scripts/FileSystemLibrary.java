/*
 * Exposes a FileSystem object to scripts. Its tagged methods test, create, copy, rename and delete
 * files and directories, build text and binary readers and writers, detect image types from
 * leading bytes, and open zip and gzip archives. Most path arguments first go through toFile,
 * which resolves them against Core.mountfs; the gzip factories and the plain-string case of
 * createZipReader use the name as given. Text files use DEFAULT_CHARSET unless a code page is
 * passed, and UTF-16 names are normalized by resolveUtf16Trable. Directory walking uses the inner
 * EnumDirectory cursor, whose properties return nothing until next has been called.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.zip.GZipReader;
import inform.agent.scripts.zip.GZipWriter;
import inform.agent.scripts.zip.ZipReader;
import inform.agent.scripts.zip.ZipWriter;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class FileSystemLibrary extends SmartScriptableObject {

    /**
     * Fallback charset for createTextFile and openTextFile when no code page is given.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("Cp1251");

    public FileSystemLibrary(Scriptable scope) {
        this.setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "FileSystem";
    }

    /**
     * Instance methods that touch the disk resolve the script path here first, so the mounted file
     * system decides where the script path really lands.
     */
    private File toFile(String pathname) throws IOException {
        return Core.mountfs.resolve(new File(pathname));
    }

    @FunctionTag
    public boolean deleteFile(String fileName) throws IOException {
        // Checking isFileExists first makes directories and missing paths return false instead of
        // reaching File.delete.
        if (!isFileExists(fileName)) return false;
        File f = toFile(fileName);
        return f.delete();
    }

    @FunctionTag
    public static Object extractFileName(String filename) throws IOException {
        // Only "/" counts as a separator. A name needs both a slash and a dot, the dot anywhere,
        // and must not end in a slash: "dir/a.txt" gives "a.txt", while "a.txt", "dir/a" and
        // "dir/" all give "".
        int lastSlashIndex = filename.lastIndexOf("/");
        int lastDotIndex = filename.lastIndexOf(".");

        if (lastSlashIndex == -1 || lastDotIndex == -1 || lastSlashIndex >= filename.length()-1)
        {
            return "";
        }

        return filename.substring(lastSlashIndex+1);
    }

    @FunctionTag
    public static Object extractFilePath(String filename) throws IOException {
        // Uses the same guard as extractFileName but returns everything up to and including the
        // last slash, so "dir/sub/a.txt" gives "dir/sub/"; a name with no dot gives "".
        int lastSlashIndex = filename.lastIndexOf("/");
        int lastDotIndex = filename.lastIndexOf(".");

        if (lastSlashIndex == -1 || lastDotIndex == -1 || lastSlashIndex >= filename.length()-1)
        {
            return "";
        }

        return filename.substring(0,lastSlashIndex+1);
    }

    @FunctionTag
    public static Object extractFileExtention(String filename) throws IOException {
        // The result keeps the dot: "a.txt" gives ".txt", while no dot or a trailing dot, as in
        // "a.", gives "".
        int lastDotIndex = filename.lastIndexOf(".");

        if (lastDotIndex == -1 || lastDotIndex >= filename.length()-1)
        {
            return "";
        }

        return filename.substring(lastDotIndex);
    }

    @FunctionTag
    public boolean isFileExists(String pathname) throws IOException {
        File f = toFile(pathname);
        // An existing directory reports false, so this and isDirectoryExists never both answer
        // true for one path.
        return f.exists() && !f.isDirectory();
    }

    @FunctionTag
    public boolean makeDirectoryPath(String pathname) throws IOException {
        File dir = toFile(pathname);
        // mkdirs also creates missing parent directories and returns false when the directory
        // already exists.
        return dir.mkdirs();
    }

    @FunctionTag
    public boolean renameFile(String srcPathName, String dstPathName) throws IOException{
        File srcFile = toFile(srcPathName);
        // Both checks run before renameTo, so a missing source or an occupied target throws an
        // InformException instead of returning false.
        if(!srcFile.exists())
            throw new InformException("Файл/Каталог "+srcFile.getName()+" не существует.");
        File dstFile = toFile(dstPathName);
        if(dstFile.exists())
            throw new InformException("Файл/Каталог с указанным именем ("+dstFile.getName()+") уже существует");
        return srcFile.renameTo(dstFile);
    }

    @FunctionTag
    public boolean removeDirectory(String pathname) throws IOException {
        File dir = toFile(pathname);
        // File.delete removes only empty directories, so a non-empty directory yields false; a
        // regular file is never deleted here.
        if (dir.isDirectory()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @FunctionTag
    public boolean isDirectoryExists(String pathname) throws IOException {
        File f = toFile(pathname);
        return f.exists() && f.isDirectory();
    }

    @FunctionTag
    public static Object copyFile(
            Context cx,
            Scriptable thisObj,
            Object[] args,
            Function funObj
        ) throws IOException, Exception, InformException
    {
        // Scripts call this in the varargs form: source, destination and an optional overwrite
        // flag.
        FileSystemLibrary fileSysLib = (FileSystemLibrary)thisObj;
        if (args.length < 2)
            throw new InformException("Недостаточное количество аргументов!");

        String sourcePath = args[0].toString();
        String destPath = args[1].toString();
        // Overwrite defaults to true. A third argument counts as true only when its string form is
        // "true" in any case, so 1 or "yes" turn overwriting off.
        boolean fileOverwrite = true;
        if (args.length > 2)
            fileOverwrite = Boolean.parseBoolean(args[2].toString());

        // Compares the raw script strings, ignoring case, before any resolving.
        if(sourcePath.equalsIgnoreCase(destPath))
            throw new InformException("Нельзя копировать файл сам в себя!");

        if(!fileSysLib.isFileExists(sourcePath)){
            throw new InformException("Файл '"+sourcePath+"' не существует!");
        }

        // With overwriting off, an existing destination is left untouched and the call returns
        // undefined, just as a completed copy does.
        if (fileSysLib.isFileExists(destPath) && !fileOverwrite)
            return Undefined.instance;

        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try{
            sourceChannel = new FileInputStream(fileSysLib.toFile(sourcePath)).getChannel();
            // Opening the FileOutputStream truncates an existing destination; the single
            // transferFrom then copies sourceChannel.size() bytes from offset 0.
            destChannel = new FileOutputStream(fileSysLib.toFile(destPath)).getChannel();
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
        finally{
            // Each channel is closed on its own, so a failure while opening the destination still
            // closes the source.
            if (sourceChannel != null)
            {
               sourceChannel.close();
            }
            if(destChannel != null)
            {
               destChannel.close();
            }
        }
        return Undefined.instance;
    }

    /**
     * Lowercases the name, then maps any "utf16"/"utf-16" without a byte order to "utf-16le". For
     * example "UTF16" becomes "utf-16le", and "utf-16be" stays "utf-16be".
     */
    public static String resolveUtf16Trable(String codePage) {
        // UTF-16 names are mapped to little-endian UTF-16
        return codePage.toLowerCase()
            .replace("utf16", "utf-16")
            .replaceAll("utf-16(?![lb]e)", "utf-16le");
    }

    /**
     * A bad or unsupported name is rethrown as an Exception that carries the name. openTextFile
     * instead calls Charset.forName directly and lets its IllegalArgumentException through.
     */
    static Charset charsetByName(String codepage) throws Exception {
        try {
            return Charset.forName(resolveUtf16Trable(codepage));
        } catch (IllegalArgumentException e) {
            throw new Exception("Некорректно задано имя кодировки: " + codepage, e);
        }
    }

    @FunctionTag
    public static Object createTextFile(
            Context cx,
            Scriptable thisObj,
            Object[] args,
            Function funObj
        ) throws IOException, Exception, InformException
    {
        // Takes a path and an optional code page; with only the path the writer uses
        // DEFAULT_CHARSET.
        FileSystemLibrary fileSysLib = (FileSystemLibrary)thisObj;
        if (args.length == 0)
            throw new InformException("Недостаточное количество аргументов!");

        String pathname = args[0].toString();
        Charset charset = DEFAULT_CHARSET;
        if (args.length > 1) {
            charset = charsetByName(args[1].toString());
        }

        File file = fileSysLib.toFile(pathname);
        // The FileOutputStream is created here, so the file is created or truncated at once,
        // before anything is written.
        return new ScriptableTextFileWriter(thisObj, new OutputStreamWriter(new FileOutputStream(file), charset), pathname);
    }

    @FunctionTag
    public Object openTextFile(Object obj, Object codepage) throws IOException {
        // Any non-string code page, undefined included, falls back to DEFAULT_CHARSET. Strings get
        // the same UTF-16 mapping as charsetByName, so "UTF16" is read as little-endian.
        Charset charset = (codepage instanceof String)
        ? Charset.forName(resolveUtf16Trable((String)codepage))
        : DEFAULT_CHARSET;
        if (obj instanceof String) {
            String pathname = (String)obj;
            return new ScriptableTextFileReader(this, new InputStreamReader(new FileInputStream(toFile(pathname)), charset));
        }
        else if (obj instanceof BinaryObject) {
            // A BinaryObject is read from memory through its byte array, so no path resolving
            // happens for it.
            BinaryObject blob = (BinaryObject)obj;
            ByteArrayInputStream stream = new ByteArrayInputStream(blob.toByteArray());
            return new ScriptableTextFileReader(this, new InputStreamReader(stream, charset));
        }
        else { throw new InformException("Не удалось открыть файл!"); }
    }

    @FunctionTag
    public Object openBinaryFile(String pathname) throws IOException {
        return new ScriptableBinaryFileReader(this, new FileInputStream(toFile(pathname)));
    }

    @FunctionTag
    public Object readDirectory(String pathname) throws IOException{
        // listFiles returns null for a non-directory or on an I/O error, which yields an empty
        // array rather than an exception.
        File[] files = toFile(pathname).listFiles();
        String[] names = new String[files == null ? 0 : files.length];
        for (int i=0; i<names.length; i++) {
            names[i] = files[i].getName();
        }
        return new NativeArray(names);
    }

    @FunctionTag
    public String determineFileType(Object reader) throws IOException{
        // Ten bytes cover every signature getFileType checks, the longest being the JPEG marker at
        // bytes 6 to 9. The reader must implement BinaryReader or the cast fails.
        byte[] buf = new byte[10];
        ((BinaryReader)reader).read(buf, 0, buf.length);
        return getFileType(buf);
    }

    @FunctionTag
    public Object createBinaryFile(String pathname) throws IOException {
        return new ScriptableBinaryFileWriter(new FileOutputStream(toFile(pathname)));
    }

    public static String getFileType(byte[] bytes) {
        // Each branch checks the length first, so short arrays cannot index out of range. PNG
        // matches bytes 1 to 3 spelling "PNG" and skips byte 0, GIF matches "GIF" at 0 to 2, BMP
        // matches "BM", and JPEG matches "JFIF" at 6 to 9. Unknown or null input gives "".
        if (bytes == null) return "";
        if (bytes.length >= 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "png";
        } else if (bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return  "gif";
        } else if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') {
            return  "bmp";
        } else if (bytes.length >= 10 && bytes[6] == 'J' && bytes[7] == 'F' && bytes[8] == 'I' && bytes[9] == 'F') {
            return "jpeg";
        } else return "";
    }

    @FunctionTag
    public Object createZipWriter(String fileName) throws IOException, InformException{
        // A null or empty name selects the no-argument ZipWriter; otherwise the archive is written
        // to the resolved path.
        if (fileName == null || fileName.isEmpty()) {
            return new ZipWriter();
        }
        else {
            return new ZipWriter(new ZipOutputStream(new FileOutputStream(toFile(fileName))));
        }
    }

    private Object createZipReaderFromDatasourceField(DatasetField field, Charset charset)
            throws Exception, IOException, InformException
    {
        // Null fields are rejected before the type switch. BLOB fields go through a BinaryObject
        // copy, FILE fields reuse the field's own file, and any other data type throws with the
        // type in the message.
        if (field.getIsNull()) {
            throw new InformException("Невозможно прочитать zip-архив из пустого поля источника данных");
        }
        switch(field.getDataType()) {
            case BLOB: {
                BinaryObject blobBinary = null;
                // A BLOB value comes from Parameter.getAsBinary when the field is a parameter;
                // otherwise the field is cast to BlobField.
                if (field instanceof Parameter) {
                    blobBinary = ((Parameter)field).getAsBinary();
                }
                else {
                    blobBinary = ((BlobField)field).getAsBinary();
                }
                return createZipReaderFromBinaryObject(blobBinary, charset);
            }
            case FILE:
                return createZipReaderFromBlobFile((BlobFileField)field, charset);
            default:
                String MESSAGE_BADTYPE =
                    "Невозможно прочитать zip-архив из поля источника данных c типом '%s'";
                throw new InformException(
                    String.format(MESSAGE_BADTYPE, field.getDataType()));
        }
    }

    private Object createZipReaderFromBinaryObject(BinaryObject binary, Charset charset) throws IOException, InformException {
        if (binary == null) {
            throw new InformException("Попытка загрузки данных из пустого бинарного объекта!");
        }
        // ZipReader is built on a file here, so the bytes are first written to a new temporary
        // file with prefix blob_zip and suffix .zip in the default temp directory.
        File file = File.createTempFile("blob_zip", ".zip");
        String path = file.getPath();

        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(binary.toByteArray());
            fos.flush();
        }

        return new ZipReader(file, charset);
    }

    private Object createZipReaderFromBlobFile(BlobFileField field, Charset charset) throws IOException, InformException {
        File file = field.getBlobFile();
        // A field with no backing file gets a fresh empty temporary file, so ZipReader is always
        // handed a non-null File.
        if (file == null) {
            file = File.createTempFile("blob_zip", ".zip");
        }
        return new ZipReader(file, charset);
    }

    private Charset toZipCharset(Object codepage) {
        // A missing or undefined code page selects ZipReader.DEFAULT_CHARSET. Any other value goes
        // to Charset.forName as its string form, without the UTF-16 mapping used for text files.
        if (codepage == null || codepage == Context.getUndefinedValue()) {
            return ZipReader.DEFAULT_CHARSET;
        }
        String cp = codepage.toString();
        return Charset.forName(cp);
    }

    @FunctionTag
    public Object createZipReader(Object obj, Object codepage) throws Exception, IOException, InformException {
        Charset charset = toZipCharset(codepage);
        // Checks the argument as a string path, then a BinaryObject, then a DatasetField. Anything
        // else, null included, throws with the argument's class name or "null".
        if (obj instanceof String) return new ZipReader((String)obj, charset);
        if (obj instanceof BinaryObject) return createZipReaderFromBinaryObject((BinaryObject)obj, charset);
        if (obj instanceof DatasetField) return createZipReaderFromDatasourceField((DatasetField)obj, charset);
        String MESSAGE_BADTYPE =
            "Невозможно прочитать zip-архив из объекта с типом '%s'. " +
            "Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) " +
            "или строкой с именем файла.";
        throw new InformException(String.format(MESSAGE_BADTYPE, obj == null ? "null" : obj.getClass().getName()));
    }

    @FunctionTag
    public Object createGZipReader(String fileName) throws IOException, InformException{
       return new GZipReader(fileName);
    }

    @FunctionTag
    public Object createGZipWriter(String fileName) throws IOException, InformException{
       return new GZipWriter(fileName);
    }

    @FunctionTag
    public EnumDirectory enumDirectory(String pathname) throws IOException {
        File f = toFile(pathname);
        // Returns null when the resolved path does not exist. Otherwise the enumerator keeps the
        // script path, which it uses to build child path names.
        return (!f.exists() && !f.isDirectory()) ? null : new EnumDirectory(this, pathname, f);
    }

    /**
     * Forward-only cursor over one directory listing taken at construction. The index starts at
     * -1, so a script must call next before the properties return a file; once past the end they
     * return null, false or 0 again.
     */
    private class EnumDirectory extends SmartScriptableObject {

        private final File[] files;
        private int index = -1;
        private final String path;

        public EnumDirectory(Scriptable scope, String path, File file) {
            setParentScope(scope);
            this.path = path;
            // The listing is a snapshot: files added or removed later are not seen until a new
            // enumerator is created.
            files = file.listFiles();
        }

        @Override
        public String getClassName() {
            return "EnumDirectory";
        }

        private File currentFile() {
            // Both ends of the range are checked, covering the state before the first next and the
            // state after the last entry.
            return (index >= 0 && index < files.length) ? files[index] : null;
        }

        @PropertyTag
        public String getName() {
            File f = currentFile();
            return (f != null) ? f.getName() : null;
        }

        @PropertyTag
        public String getPathName() {
            File f = currentFile();
            // Joins the script path, not the resolved one, with the platform separator, so "logs"
            // and "a.txt" give "logs", the separator, then "a.txt".
            return (f != null) ? path + File.separator + f.getName() : null;
        }

        @PropertyTag
        public boolean getIsDirectory() {
            File f = currentFile();
            return (f != null) ? f.isDirectory() : false;
        }

        @PropertyTag
        public double getSize() {
            File f = currentFile();
            // Directories report size 0, as does a cursor outside the listing.
            return (f != null && !f.isDirectory()) ? f.length() : 0;
        }

        @PropertyTag
        public double getModificationTime() {
            File f = currentFile();
            // lastModified is in milliseconds since the epoch and is passed straight to
            // DateTime.fromUnixTime.
            return (f != null) ? DateTime.fromUnixTime(f.lastModified()) : 0;
        }

        @FunctionTag
        public void reset() {
            // Rewinds to before the first entry so the same snapshot can be walked again with
            // next.
            index = -1;
        }

        @FunctionTag
        public boolean next() {
            // The index grows even when the result is false, so later calls keep moving past the
            // end and currentFile stays null.
            return ++index < files.length;
        }

        @FunctionTag
        public EnumDirectory enumDirectory() {
            File f = currentFile();
            // Opens a child enumerator for the current entry when it is a directory, scoped to
            // this enumerator, with the script path extended by the entry's name. For a regular
            // file or no current entry it returns null.
            return (f == null || !f.isDirectory()) ? null
                : new EnumDirectory(this, path + File.separator + f.getName(), f);
        }
    }

    public interface TextReader {
        int read(char[] cbuf, int off, int len) throws IOException;
    }

    /**
     * determineFileType casts its argument to this interface to read the leading bytes.
     */
    public interface BinaryReader {
        int read(byte[] b, int off, int len) throws IOException;
    }

}
