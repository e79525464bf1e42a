/*
 * Wraps an Apache POI XWPFDocument in a Rhino scriptable object so scripts can load a .docx from a
 * file, a binary object or a datasource field, edit it, and save it back. The static
 * openWordDocument overloads build the wrapper and fill the shared document field, and the other
 * methods here use that field without checking it. Text replacement walks top-level paragraphs and
 * table cell paragraphs and hands each one to WordParagraph.replaceTextInParagraph. Lookup and
 * factory methods return WordTable, WordParagraph, WordFont and WordStyle objects bound to this
 * wrapper, and bad arguments raise InformException with the messages declared below.
 */
package inform.agent.scripts.textdocuments.word;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.type.Color;

public class WordDocument extends SmartScriptableObject {

    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат документа";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Word-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Word-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Word-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_BADTYPE = "Невозможно сохранить Word-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Word-документ в поле источника данных c типом '%s'";
    static final String MESSAGE_BADFONT = "Некорректное задание шрифта";
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля";
    static final String MESSAGE_TABLE_NOTFOUND = "Таблица с индеком '%s' не найдена";

    private static final String MESSAGE_BADINDEX = "Введен некорректный индекс %s";
    private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";

    /**
     * Holds the parsed document and is package-private. It is null until one of the
     * openWordDocument overloads assigns it, so saving and editing depend on that call having
     * succeeded.
     */
    XWPFDocument document;

    /**
     * The constructor is private, so instances come only from openWordDocument. The parent scope
     * is set so the object lives in the caller's Rhino scope.
     */
    private WordDocument(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "WordDocument";
    }

    /**
     * The path is resolved through Core.mountfs, and existence is checked first so a missing file
     * gets its own message. Any IOException inside the try, whether from opening the stream or
     * from parsing non-docx content, is reported as an unknown document format.
     */
    public static WordDocument openWordDocument(Scriptable scope, String fileName) throws IOException {
        WordDocument wordDocument = new WordDocument(scope);

        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists())
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));

        try (InputStream is = new FileInputStream(file)) {
            wordDocument.document = new XWPFDocument(is);
            return wordDocument;
        } catch (IOException ex) {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
    }

    public static WordDocument openWordDocument(Scriptable scope, BinaryObject binary) throws IOException {
        WordDocument wordDocument = new WordDocument(scope);

        // An empty binary is rejected before parsing, so it gets a clearer message than the
        // unknown-format error a zero-length stream would produce.
        if (binary.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);

        try (InputStream is = new ByteArrayInputStream(binary.toByteArray())) {
            wordDocument.document = new XWPFDocument(is);
            return wordDocument;
        } catch (IOException ex) {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
    }

    /**
     * Unlike the other two overloads, this one does not wrap parse failures. An IOException from
     * XWPFDocument propagates as is, and the finally block still closes the stream.
     */
    public static WordDocument openWordDocument(Scriptable scope, DatasourceField field) throws Exception {
        WordDocument wordDocument = new WordDocument(scope);

        if (field.getIsNull())
            throw new InformException(MESSAGE_EMPTYFIELD);

        InputStream is;

        switch (field.getDataType()) {
            case BLOB:
                // Only BLOB fields whose raw type is BINARY are read. For any other raw type the
                // message shows both parts, formatted as BLOB(rawType).
                if (field.getDescriptor().getBlobRawType() == FieldDescriptor.BlobRawType.BINARY) {
                    BinaryObject binary = field.getAsBinary();
                    assert binary != null;

                    is = new ByteArrayInputStream(binary.toByteArray());

                } else {
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                }
                break;
            // FILE fields are cast to BlobFileField, and the document is streamed from the stored
            // file instead of being copied into memory first.
            case FILE:
                is = ((BlobFileField) field).openFileStream();
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }

        assert is != null;
        try {
            wordDocument.document = new XWPFDocument(is);
            return wordDocument;
        } finally {
            is.close();
        }
    }

    @FunctionTag
    public void saveToFile(String fileName) throws IOException {
        assert document != null;

        // FileOutputStream replaces any existing file at the resolved path. The try-with-resources
        // closes it even if write fails.
        try (OutputStream os = new FileOutputStream(Core.mountfs.resolve(new File(fileName)))) {
            document.write(os);
        }
    }

    /**
     * Dispatches on the runtime type of the argument. A null argument is reported as "null" in the
     * type error rather than causing a NullPointerException.
     */
    @FunctionTag
    public void saveToBlob(Object dataSource) throws Exception {

        if (dataSource instanceof BinaryObject) {
            saveToBinaryObject((BinaryObject) dataSource);
        } else if (dataSource instanceof DatasourceField) {
            saveToDatasourceField((DatasourceField) dataSource);
        } else {
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
        }
    }

    /**
     * The document is serialized into memory before binary.clear() runs, so a failing write leaves
     * the target binary with its old contents.
     */
    private void saveToBinaryObject(BinaryObject binary) throws IOException {
        assert document != null;
        assert binary != null;

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            document.write(os);

            binary.clear();

            try (InputStream is = new ByteArrayInputStream(os.toByteArray())) {
                binary.loadFromStream(is);
            }
        }
    }

    private void saveToDatasourceField(DatasourceField field) throws Exception {
        assert document != null && field != null;

        // The field is cleared only after its type is checked and the document is saved, so an
        // unsupported field type keeps its old value.
        switch (field.getDataType()) {
            case BLOB:
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

                BinaryObject binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.clear();
                field.setAsBinary(binary);
                break;
            // FILE fields get the same serialized bytes through setAsBinary, and no raw-type check
            // is made here.
            case FILE:
                binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.clear();
                field.setAsBinary(binary);
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
        }
    }

    /**
     * Closes the underlying XWPFDocument but leaves the document field set.
     */
    @FunctionTag
    public void close() throws IOException {
        document.close();
    }

    /**
     * Replaces only the first match. Top-level body elements are visited in document order, and
     * table cells row by row, left to right. The method returns true at the first paragraph where
     * replaceTextInParagraph, called with false, reports success. If either argument is not a
     * String, it throws.
     */
    @FunctionTag
    public boolean replaceText(Object sourceText, Object newText) throws Exception {
        boolean success = false;

        if (sourceText instanceof String && newText instanceof String) {
            List<IBodyElement> bodyElements = document.getBodyElements();

            for (IBodyElement bodyElement : bodyElements) {
                if (bodyElement instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, false);
                    if (success) {
                        return success;
                    }
                } else if (bodyElement instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) bodyElement;

                    for (XWPFTableRow row : table.getRows()) {
                        // Cells of other ICell kinds are skipped, and only the paragraphs directly
                        // inside each XWPFTableCell are searched.
                        for (ICell tableICell : row.getTableICells()) {
                            if (tableICell instanceof XWPFTableCell) {
                                XWPFTableCell cell = (XWPFTableCell) tableICell;

                                List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
                                for (XWPFParagraph cellParagraph : cellParagraphs) {
                                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), cellParagraph, false);
                                    if (success) {
                                        return success;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return success;
        }

        throw new InformException(MESSAGE_BADPARAMETRS);
    }

    @FunctionTag
    public WordParagraph insertParagraph(Object index, WordStyle paragraphStyle) throws Exception {
        int parIndex = ParseIndex(index);
        return WordParagraph.insert(this, parIndex, paragraphStyle);
    }

    @FunctionTag
    public WordFont createFont(Object font) {
        if (font == null || font instanceof Undefined)
            return new WordFont(this);

        if (font instanceof WordFont)
            return new WordFont(this, (WordFont) font);

        throw new InformException(String.format(MESSAGE_BADFONT));
    }

    @FunctionTag
    public WordStyle createStyle(Object paragraphStyle) {
        if (paragraphStyle == null || paragraphStyle instanceof Undefined)
            return new WordStyle(this);

        if (paragraphStyle instanceof WordStyle)
            return new WordStyle(this, (WordStyle) paragraphStyle);

        throw new InformException(String.format(MESSAGE_BADSTYLE));
    }

    @FunctionTag
    public boolean replaceTextAll(Object sourceText, Object newText) throws Exception {
        boolean success = false;
        boolean successAll = false;

        if (sourceText instanceof String && newText instanceof String) {
            List<IBodyElement> bodyElements = document.getBodyElements();

            for (IBodyElement bodyElement : bodyElements) {
                if (bodyElement instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), paragraph, true);
                    if (success) {
                        successAll = true;
                    }
                } else if (bodyElement instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) bodyElement;

                    for (XWPFTableRow row : table.getRows()) {
                        for (ICell tableICell : row.getTableICells()) {
                            if (tableICell instanceof XWPFTableCell) {
                                XWPFTableCell cell = (XWPFTableCell) tableICell;

                                List<XWPFParagraph> cellParagraphs = cell.getParagraphs();
                                for (XWPFParagraph cellParagraph : cellParagraphs) {
                                    success = WordParagraph.replaceTextInParagraph(sourceText.toString(), newText.toString(), cellParagraph, true);
                                    if (success) {
                                        successAll = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return successAll;
        }

        throw new InformException(MESSAGE_BADPARAMETRS);
    }

    @FunctionTag
    public WordTable getTable(Object id) throws Exception {
        if (id instanceof String) {
            String text = id.toString();

            List<XWPFTable> tables = document.getTables();

            for (XWPFTable table : tables) {
                List<XWPFTableRow> rows = table.getRows();
                for (XWPFTableRow row : rows) {
                    List<XWPFTableCell> cells = row.getTableCells();
                    for (XWPFTableCell cell : cells) {
                        if (cell.getText().contains(text)) {
                            return new WordTable(this, table);
                        }
                    }
                }
            }
        } else if (id instanceof Number) {
            int tablePos = ParseIndex(id);
            List<XWPFTable> tables = document.getTables();

            if (tablePos < 0 || tablePos >= tables.size()) {
                throw new InformException(String.format(MESSAGE_TABLE_NOTFOUND, tablePos));
            }

            XWPFTable table = tables.get(tablePos);
            return new WordTable(this, table);
        }

        return null;

    }

    @PropertyTag
    public int getElementCount() {
        return document.getBodyElements().size();
    }

    @FunctionTag
    public WordParagraph getParagraph(Object text) {
        if (text instanceof String) {
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                if (paragraph.getText().contains(text.toString())) {
                    return new WordParagraph(this, paragraph);
                }
            }

            return null;
        }

        throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    /**
     * Number.intValue truncates toward zero, so -0.5 becomes 0 and 3.99 becomes 3. Non-numbers,
     * including numeric strings, are rejected, with null shown as "null".
     */
    private int ParseIndex(Object index) {

        if (index instanceof Number) {
            return ((Number) index).intValue();
        }

        throw new InformException(String.format(MESSAGE_BADINDEX, index == null ? "null" : index.toString()));
    }

    /**
     * Accepts an integer or a decimal integer string as a packed RGB value. java.awt.Color(int)
     * uses the low 24 bits with full alpha, so 16711680 gives pure red. A string Integer.parseInt
     * cannot read, such as "#FF0000", throws NumberFormatException instead of the colour message,
     * and null reaches the colour message as "null".
     */
    public static Color parseColor(Object value) {
        if (value instanceof Number) {
            int c = ((Number) value).intValue();
            return new Color(new java.awt.Color(c));
        }
        if (value instanceof String) {
            int c = Integer.parseInt(value.toString());
            return new Color(new java.awt.Color(c));
        }
        throw new InformException(String.format(MESSAGE_BADCOLOR, value));
    }

}
