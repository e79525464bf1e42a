/*
 * Reads, edits and writes a tree of named files and folders kept in a tagged binary blob, and
 * offers it to scripts as the ExtFiles object. load and extractExecutableFileContent choose a
 * reader from the blob's recognised tag and pass it to the Container constructor, which builds
 * Folder and File entries recursively as their begin and end tags arrive. Each entry keeps its
 * parent, which it uses to build paths and to handle renames, so the parent's name map stays keyed
 * by current names. Container.store and saveTo turn the tree back into nested tagged streams, and
 * the executable is kept as a slash path that find resolves.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.Parameter;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.mozilla.javascript.Scriptable;

/**
 * Библиотека для чтения ранее сохранённых внешних файлов источников
 */
public class ExtFilesLibrary extends SmartScriptableObject {
    /**
     * The value under this tag is a nested tagged stream that holds the container as is.
     */
    public static final int TAG_BLOB_FIELD_EXTERNAL_FILE = 2;
    /**
     * The value under this tag is inflated with a headerless (nowrap) Inflater and then read as
     * tagged data.
     */
    public static final int TAG_BLOB_FIELD_EXTERNAL_FILE_ZIP = 3;

    /**
     * Base tree node holding a name and a parent; its content is null, store writes nothing and
     * renamed does nothing, so real behaviour comes from File, Folder and Container.
     */
    public static class Entry extends SmartScriptableObject {
        protected String name;
        /**
         * Also used as the script parent scope; it is null only for Container, which overrides
         * path and setName so neither of them dereferences it.
         */
        private final Entry   parent;

        public Entry(Entry parent) {
            setParentScope(this.parent = parent);
        }

        /**
         * Returns the raw array without wrapping it; null here, and also for a File that has no
         * content.
         */
        public byte[] internalGetContent() {
            return null;
        }

        /**
         * Возвращает имя элемента
         * @return имя элемента
         */
        @PropertyTag
        public String getName() {
            return name;
        }
        /**
         * Устанавливает имя элемента
         * @param n имя
         * @сtooltip новое имя
         */
        public void setName(String n) {
            // Null or empty names are rejected before any state changes.
            if ( n == null || n.isEmpty() )
                throw new InformException("\u0418\u043c\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c");
            String old = name;
            // The field is assigned before the parent is told, because Folder.renamed reads e.name
            // to find the new key.
            name = n;
            parent.renamed(this,old);
        }

        /**
         * Возвращает путь до элемента с начала коренной папки
         * @return путь
         */
        public String path() {
            StringBuilder r = new StringBuilder();
            path(r);
            return r.toString();
        }

        /**
         * Recursive: the parent writes its own path first and returns whether it wrote anything,
         * and a slash is added only if it did. Container writes nothing and returns false, so for
         * Container > "bin" > "app.exe" the result is "bin/app.exe", not "/bin/app.exe".
         */
        protected boolean path(StringBuilder out) {
            if ( parent.path(out) ) out.append('/');
            out.append(name);
            return true;
        }

        public String toString() {
            return path();
        }

        protected void renamed(Entry e,String oldName) {
        }

        protected void store(TaggedWriter writer) throws IOException { }
    }

    private static class File extends Entry {
        /**
         * These values must not clash with Folder's tags (1 and 6), because Folder's reader
         * dispatches children on them.
         */
        private static final int TAG_BEGIN      = 2;
        private static final int TAG_END        = 5;
        private static final int TAG_CONTENT    = 7;

        private byte[] content;

        public File(Entry parent) {
            super(parent);
        }

        /**
         * Reads the name, then takes tags up to TAG_END and ignores unknown ones; if TAG_CONTENT
         * is absent, content stays null.
         */
        public File(Entry parent,TaggedReader reader) throws IOException, TaggedReaderException {
            this(parent);
            name = reader.getAnsi(TAG_BEGIN);
            while ( reader.next() ) {
                switch ( reader.getCurrentTag() ) {
                case TAG_END:
                    return;
                case TAG_CONTENT:
                    content = reader.getRaw();
                    break;
                }
            }
        }

        @Override
        public byte[] internalGetContent() {
            return content;
        }

        /**
         * Возвращает содержимое файла
         * @return содержимое файла
         */
        @PropertyTag
        public BinaryObject getContent() {
            // Wraps the current array, which may be null.
            return new BinaryObject(content);
        }
        /**
         * Устанавливает содержимое файла
         * @param o содержимое
         */
        public void setContent(BinaryObject o)  {
            content = o.toByteArray();
        }
        @Override
        protected void store(TaggedWriter writer) throws IOException {
            writer.putAnsi(TAG_BEGIN,name);
            // The content tag is left out when content is null, so reading the entry back also
            // gives null.
            if ( content != null )
                writer.putRaw(TAG_CONTENT,content);
            writer.putEmpty(TAG_END);
        }
    }

    /**
     * Directory node; its children live in a name-keyed map that scripts see as the read-only
     * property files.
     */
    private static class Folder extends Entry {
        private static final int TAG_BEGIN      = 1;
        private static final int TAG_END        = 6;

        /**
         * Script writes throw; only the internal put(Entry) sets myput for the length of its own
         * call to the inherited put.
         */
        private static class Entries extends SmartScriptableObject {
            private boolean myput;
            private void    put(Entry value) {
                myput = true;
                // The finally block resets the flag even if put throws, so later script writes are
                // still rejected.
                try {
                    put(value.name,this,value);
                } finally {
                    myput = false;
                }
            }
            @Override
            public void put(String name, Scriptable start, Object value) {
                if ( !myput )
                    throw new InformException("Read only");
                super.put(name, start, value);
            }
        }

        protected final Entries  entries = new Entries();

        public Folder(Entry parent) {
            super(parent);
            // Constant property, so scripts cannot replace the map, and the map itself refuses
            // their writes.
            putConstProperty(this,"files",entries);
        }

        /**
         * Reads the name, then dispatches on child begin tags (File 2, Folder 1); each child reads
         * up to its own end tag from the same reader, and this loop returns on Folder.TAG_END (6).
         */
        public Folder(Entry parent,TaggedReader reader) throws IOException {
            this(parent);
            name = reader.getAnsi(TAG_BEGIN);
            while ( reader.next() ) {
                switch ( reader.getCurrentTag() ) {
                case File.TAG_BEGIN:
                    // A later child with the same name replaces the earlier one in the map.
                    entries.put(new File(this,reader));
                    break;
                case Folder.TAG_BEGIN:
                    entries.put(new Folder(this,reader));
                    break;
                case Folder.TAG_END:
                    return;
                }
            }
        }

        /**
         * Добавляет файл
         * @param name имя файла
         * @return файл
         * @сtooltip добавить файл
         */
        @FunctionTag
        public File  addFile(String name) {
            Entry e = new File(this);
            // The name is set directly, so neither setName's empty-name check nor renamed's
            // duplicate check runs; an existing entry with this name is replaced.
            e.name = name;
            // With a null name the entry is returned but kept out of the map, although its parent
            // is still this folder.
            if ( name != null ) entries.put(e);
            return (File)e;
        }
        /**
         * Добавляет папку
         * @param name имя
         * @return папка
         * @сtooltip добавить папку
         */
        @FunctionTag
        public Folder  addFolder(String name) {
            Entry e = new Folder(this);
            e.name = name;
            // Same rules as addFile: no checks, and a null name leaves the folder out of the map.
            if ( name != null ) entries.put(e);
            return (Folder)e;
        }

        protected void renamed(Entry e,String oldName) {
            // oldName is null for an entry added with a null name, which had no key to remove.
            if ( oldName != null )
                entries.delete(oldName);
            // By this point the old key is gone, so a rename to the entry's own current name does
            // not count as a clash.
            if ( entries.get(e.name,entries) != Scriptable.NOT_FOUND )
                throw new InformException("\u0424\u0430\u0439\u043b \u0441 \u0442\u0430\u043a\u0438\u043c \u0438\u043c\u0435\u043d\u0435\u043c \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
            entries.put(e);
        }

        protected void storeChildren(TaggedWriter writer) throws IOException {
            // Values that are not an Entry are skipped, so only tree nodes get serialised.
            for ( Object id: entries.getIds() ) {
                Object o = entries.get(id);
                if ( o instanceof Entry )
                    ((Entry)o).store(writer);
            }
        }
        @Override
        protected void store(TaggedWriter writer) throws IOException {
            writer.putAnsiNull(TAG_BEGIN,name);
            storeChildren(writer);
            writer.putEmpty(TAG_END);
        }
    }

    /**
     * Контейнер внешних файлов.
     */
    public static class Container extends Folder {
        private static final int TAG_EXEC_FILE = 1;
        /**
         * Value 2 is also the wrapper tag that saveTo writes, and it equals
         * TAG_BLOB_FIELD_EXTERNAL_FILE, so load reads saveTo's output back through
         * getStreamReader.
         */
        private static final int TAG_FILE_ACTION = 2;

        private static final int TAG_OWNER_EXFILE = 5;

        private static final int TAG_EXTERNAL_FILES = 7;

        private static final int TAG_ROOT_TEXT = 1;
        private static final int TAG_ROOT_ID = 3;
        private static final int TAG_ROOT_DATA_STREAM = 4;

        private String executable;
        /**
         * Default used when the stream has no action tag; store writes it back out.
         */
        private String action = "open";

        @Override
        public boolean  path(StringBuilder out) {
            return false;
        }
        @Override
        public void     setName(String n)   {
        }

        public Container() {
            super(null);
        }

        /**
         * Reads the executable path and action, then the external-files stream; inside it, only
         * the first TAG_ROOT_DATA_STREAM is parsed, and the constructor then returns at once, so
         * tags after it are not read. The executable and action therefore have to come before
         * TAG_EXTERNAL_FILES, which matches the order store writes them in.
         */
        public Container(TaggedReader reader) throws IOException, TaggedReaderException {
            super(null);
            for ( ; reader.next();) {
                switch (reader.getCurrentTag()) {
                case TAG_EXEC_FILE:
                    executable = reader.getAnsi();
                    break;
                case TAG_FILE_ACTION:
                    action = reader.getAnsi();
                    break;

                case TAG_EXTERNAL_FILES:
                    TaggedReader rdr = reader.getStreamReader();
                    for (; rdr.next();)
                        switch (rdr.getCurrentTag()) {
                        case TAG_ROOT_DATA_STREAM:
                            TaggedReader r = rdr.getStreamReader();
                            for (; r.next();)
                                switch (r.getCurrentTag()) {
                                case Folder.TAG_BEGIN:
                                    // Root children are read the same way as in Folder's reader,
                                    // but no end tag is expected at this level.
                                    entries.put(new Folder(this,r));
                                    break;
                                case File.TAG_BEGIN:
                                    entries.put(new File(this,r));
                                    break;
                                }
                            return;
                        }
                    break;
                }
            }
        }

        /**
         * Возвращает исполняемый файл. null если не задан.
         * @return исполняемый файл
         */
        @PropertyTag
        public Entry getExecutable() {
            // An empty or null path gives null; otherwise find throws if a path segment is
            // missing.
            return Strings.isVoid(executable) ? null : find(executable);
        }

        /**
         * Устанавливает исполняемый файл.
         * @param e исполняемый файл
         * @см:special
         */
        public void setExecutable(Entry e)  {
            // The path is captured now, so renaming the entry later leaves executable pointing at
            // its old path.
            executable = e.path();
        }

        @Override
        protected void store(TaggedWriter writer) throws IOException {
            writer.putAnsiIf(TAG_EXEC_FILE, executable);
            writer.putAnsiIf(TAG_FILE_ACTION, action);

            // Builds the inverse of the reading constructor: an inner stream with root id 0 and a
            // data stream of serialised children, wrapped as raw bytes under TAG_EXTERNAL_FILES.
            // The root writes no begin or end tag of its own.
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            TaggedWriter wrt = new TaggedWriter(tmp);
            wrt.putInt32(TAG_ROOT_ID, 0);

            ByteArrayOutputStream t = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(t);
            storeChildren(w);
            // Only the first size() bytes of the internal buffer are valid, so the length is
            // passed explicitly.
            wrt.putRaw(TAG_ROOT_DATA_STREAM, t.internalBuffer(), t.size());
            writer.putRaw(TAG_EXTERNAL_FILES, tmp.internalBuffer(), tmp.size());
        }

        /**
         * Сохраняет файл в поле figure дубликата или параметр узла.
         * @param o Узел или дубликат
         * @см:special
         */
        @FunctionTag
        public void saveTo(Object o) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(out);

            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            TaggedWriter wrt = new TaggedWriter(tmp);
            store(wrt);
            // The wrapper tag has value 2, which load treats as a plain nested stream.
            writer.putRaw(TAG_FILE_ACTION, tmp.internalBuffer(), tmp.size());
            BinaryObject b = new BinaryObject(out.toByteArray());
            // Targets that are neither a BlobField nor a Parameter get nothing written.
            if ( o instanceof BlobField )
                ((BlobField)o).setAsBinary(b);
            else if ( o instanceof Parameter )
                ((Parameter)o).setAsBinary(b);
        }

        private Entry  find(String path) {
            // Backslashes become slashes and empty segments are skipped, so "\bin\app.exe" splits
            // into "", "bin", "app.exe" and resolves bin, then app.exe; a path made only of
            // separators returns the Container.
            String[] sp = path.replaceAll("\\\\", "/").split("/");
            Entry    f = this;
            for ( String p: sp ) {
                if ( p.isEmpty() ) continue;
                // A File in the middle of the path cannot be descended into.
                if ( !(f instanceof Folder) )
                    throw new InformException("\""+f.path()+"\" \u044d\u0442\u043e \u043d\u0435 \u043a\u0430\u0442\u0430\u043b\u043e\u0433");
                Object o = ((Folder)f).entries.get(p);
                // A null lookup and a value that is not an Entry raise different InformExceptions.
                if ( o == null )
                    throw new InformException("\u0424\u0430\u0439\u043b \""+f.path()+"/"+p+"\" \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
                if ( !(o instanceof Entry) )
                    throw new InformException("\""+f.path()+"/"+p+"\" \u044d\u0442\u043e \u043d\u0435 \u0438\u043d\u043e\u0434");
                f = (Entry)o;
            }
            return f;
        }
    }

    /**
     * Конструктор
     *
     * @param scope контекст исполнения
     */
    public ExtFilesLibrary(Scriptable scope) {
        setParentScope(scope);
    }

    @FunctionTag
    public Container load(BinaryObject obj) throws IOException, TaggedReaderException {
        TaggedReader reader = new TaggedReader(BinaryObject.toInputStream(obj),obj.getSize());
        for (; reader.next();)
            switch (reader.getCurrentTag()) {
            case TAG_BLOB_FIELD_EXTERNAL_FILE:
                return new Container(reader.getStreamReader());
            case TAG_BLOB_FIELD_EXTERNAL_FILE_ZIP:
                return new Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
            case 150:
                return new Container(reader);
            }
        throw new InformException("no files");
    }

    /**
     *
     * @param obj blob
     * @return исполняемый файл
     * @throws IOException
     * @throws TaggedReaderException
     */
    @FunctionTag
    public BinaryObject extractExecutableFileContent(BinaryObject obj) throws IOException, TaggedReaderException {
        // Unlike load, only the first tag is examined; if it is not one of the three, or the blob
        // is empty, the input object is returned unchanged.
        TaggedReader reader = new TaggedReader(BinaryObject.toInputStream(obj),obj.getSize());
        Container c = null;
        if ( reader.next() )
            switch (reader.getCurrentTag()) {
            case TAG_BLOB_FIELD_EXTERNAL_FILE:
                c = new Container(reader.getStreamReader());
                break;
            case TAG_BLOB_FIELD_EXTERNAL_FILE_ZIP:
                c = new Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
                break;
            case 150:
                c = new Container(reader);
                break;
            }
        if ( c != null ) {
            Entry e = c.getExecutable();
            // An unset executable (null) or a path that resolves to a folder both end up here and
            // throw.
            if ( e instanceof File == false )
                throw new InformException("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043d\u0430\u0439\u0442\u0438 \u0438\u0441\u043f\u043e\u043b\u043d\u044f\u0435\u043c\u044b\u0439 \u0444\u0430\u0439\u043b");
            obj = ((File)e).getContent();
        }
        return obj;
    }

    @FunctionTag
    public Container create() throws IOException, TaggedReaderException {
        // Empty root with the action "open" and no executable.
        return new Container();
    }


    /**
     * @сuse
     * ExtFiles =  require("ExtFiles")
     * …
     * ExtFiles.load(BlobField)
     */
    @Override
    public String getClassName() {
        return "ExtFiles";
    }

}
