package inform.agent.scripts.spreadsheets.ods;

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
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.doc.OdfSpreadsheetDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElementBase;
import org.odftoolkit.odfdom.dom.element.table.TableTableElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement;
import org.odftoolkit.odfdom.pkg.OdfFileDom;
import org.odftoolkit.odfdom.type.Color;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Внешний класс, экспортируемый в скрипт.
 * В данном классе описываются методы, доступные в скриптах.
 * Данный класс является надстройкой над классом OdfSpreadsheetDocument, физически представляющим таблицу.
 */
public class OdsWorkbook extends SmartScriptableObject {

    private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Ods-документ в поле источника данных c типом '%s'";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Ods-документ из пустого бинарного объекта";
    private static final String MESSAGE_BADTYPE = "Невозможно сохранить Ods-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Ods-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Ods-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";
    static final String MESSAGE_BADFONT = "Некорректное задание фона ячейки: '%s'";
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля ячейки: '%s'";

    /**
     * Основной конструктор
     *
     * @param scope - скоуп скрипта
     */
    public OdsWorkbook(Scriptable scope) {
        setParentScope(scope);
    }

    /**
     * Порождение объекта. Создание нового ods-документа
     *
     * @param scope - скоуп скрипта
     * @return - объект OdsWorkbook
     * @throws Exception - исключение
     */
    public static OdsWorkbook createOdsWorkbook(Scriptable scope) throws Exception {
        OdsWorkbook workbook = new OdsWorkbook(scope);
        // A new document made this way already contains what newSpreadsheetDocument puts in it, so
        // getCountSheets may be nonzero before any createSheet call.
        workbook.document = OdfSpreadsheetDocument.newSpreadsheetDocument();
        return workbook;
    }

    /**
     * Порождение объекта. Открытие существующего файла
     *
     * @param scope    - скоуп скрипта
     * @param fileName - имя файла
     * @return - объект OdsWorkbook
     * @throws Exception - исключение
     */
    public static OdsWorkbook openOdsWorkbook(Scriptable scope, String fileName) throws Exception {
        OdsWorkbook book = new OdsWorkbook(scope);
        // Relative names are resolved through the mounted file system before the existence check,
        // so the error message shows the name as the script passed it.
        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists()) {
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
        }
        try (InputStream is = new FileInputStream(file)) {
            book.document = OdfSpreadsheetDocument.loadDocument(is);
            return book;
        }

    }

    /**
     * Порождение объекта. Загрузка ods-документа из существующего бинарного объекта
     *
     * @param scope  - скоуп скрипта
     * @param binary - бинарный объект, подготовленный для загрузки
     * @return - объект OdsWorkbook
     * @throws Exception - исключение
     */
    public static OdsWorkbook openOdsWorkbook(Scriptable scope, BinaryObject binary) throws Exception {
        OdsWorkbook book = new OdsWorkbook(scope);
        // Rejects an empty binary object up front instead of handing zero bytes to the ODF loader.
        if (binary.getSize() == 0) {
            throw new InformException(MESSAGE_EMPTYBINARY);
        }
        // Reads the internal buffer of the binary object directly.
        try (InputStream is = new ByteArrayInputStream(binary.toByteArray())) {
            book.document = OdfSpreadsheetDocument.loadDocument(is);
            return book;
        }
    }

    /**
     * Порождение объекта. Загрузка ods-документа из существующего поля
     *
     * @param scope - скоуп скрипта
     * @param field - поле, подготовленное для загрузки
     * @return - объект OdsWorkbook
     * @throws Exception - исключение
     */
    public static OdsWorkbook openOdsWorkbook(Scriptable scope, DatasourceField field) throws Exception {
        OdsWorkbook book = new OdsWorkbook(scope);
        // A NULL field is rejected before its type is examined.
        if (field.getIsNull()) {
            throw new InformException(MESSAGE_EMPTYFIELD);
        }
        InputStream is;
        switch (field.getDataType()) {
            case BLOB: // Поле с типом Blob
                // Reading follows the same rule as writing: only a Blob with raw type BINARY is
                // accepted.
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY) {
                    throw new InformException(String.
                            format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                }
                BinaryObject binary = field.getAsBinary();
                assert binary != null;
                is = new ByteArrayInputStream(binary.toByteArray());
                break;
            case FILE: // Поле с типом BlobFile
                is = ((BlobFileField) field).openFileStream();
                break;
            default: // другой тип
                throw new InformException(String.
                        format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }
        assert is != null;
        try {
            book.document = OdfSpreadsheetDocument.loadDocument(is);
            return book;
        } finally {
            is.close();
        }

    }

    /**
     * Свойство, возвращающее название класса
     *
     * @return - название класа
     */
    @Override
    public String getClassName() {
        return "OdsWorkbook";
    }

    /**
     * Метод закрытия документа
     *
     * @throws IOException - исключение
     */
    @FunctionTag
    public void close() throws IOException {
        // After close, the document field still refers to the closed document, and later calls on
        // this workbook operate on it.
        document.close();
    }

    /**
     * Метод добавления листа к документу
     *
     * @param sheetName - строка, содержащая название листа
     * @return - объект, добавленного к документу листа
     */
    @FunctionTag
    public OdsWorkbookSheetCells createSheet(String sheetName) {
        return OdsWorkbookSheetCells.createSheet(this, sheetName);
    }

    /**
     * Метод, возвращающий лист по имени или по индексу
     *
     * @param sheetName - строка, содержащая название листа или индекс листа
     * @return - объект соответствующий листу
     */
    @FunctionTag
    public OdsWorkbookSheetCells readSheet(Object sheetName) {
        return OdsWorkbookSheetCells.readSheet(this, sheetName);
    }

    /**
     * Метод, удаляющий лист по имени или порядковому номеру
     *
     * @param tableName - строка, содержащая название листа или индекс листа
     */
    @FunctionTag
    public void removeSheet(Object tableName) {
        // A Number argument is used directly as a zero-based index; anything else is turned into a
        // string and looked up by name. An unknown name makes indexOf return -1, and the get call
        // below then throws.
        int index = tableName instanceof Number ? ((Number) tableName).intValue() : indexOf(tableName.toString());
        OdfTable table = document.getTableList().get(index);
        table.remove();
    }

    /**
     * Метод возвращающей имя листа
     *
     * @param sheetIndex - индекс листа
     * @return - название листа
     */
    @FunctionTag
    public String sheetName(int sheetIndex) {
        return document.getTableList().get(sheetIndex).getTableName();
    }

    /**
     * Метод, задающий новое имя листа, имеющего индекс sheetIndex
     *
     * @param sheetIndex - индекс листа, имя которого нужно поменять
     * @param sheetName  - новое имя для листа
     */
    @FunctionTag
    public void setSheetName(int sheetIndex, String sheetName) {
        OdfTable table = document.getTableList().get(sheetIndex);
        table.setTableName(sheetName);
        // Puts the renamed table back at the same position in the returned table list.
        document.getTableList().set(sheetIndex, table);
    }

    /**
     * Метод, возвращающей индекс листа
     *
     * @param sheetName - строка, содержащая название листа
     * @return - номер листа, наименование которого задается аргументом
     */
    @FunctionTag
    public int indexOf(String sheetName) {
        // When no sheet has this name, getTableByName yields no table, so indexOf on the list
        // returns -1 instead of throwing.
        OdfTable table = document.getTableByName(sheetName);
        return document.getTableList().indexOf(table);
    }

    /**
     * Метод, задающий номер листа, наименование которого задается аргументом
     *
     * @param sheetName - строка, содержащая название листа
     * @param order     - новый номер листа
     */
    @FunctionTag
    public void setSheetIndex(String sheetName, int order) {
        OdfTable table = document.getTableByName(sheetName);
        // Moves the named table's element in the document so that it takes position order among
        // the sheets; the other sheets keep their relative order.
        TableTableElement element = table.getOdfElement();
        TableTableElement target = document.getTableList().get(order).getOdfElement();
        if (element != target) {
            boolean later = (element.compareDocumentPosition(target) & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
            target.getParentNode().insertBefore(element, later ? target.getNextSibling() : target);
        }
    }

    /**
     * Метод, сохраняющий документ в указанный файл
     *
     * @param filename - строка, содержащая имя файла
     * @throws IOException - исключение
     */
    @FunctionTag
    public void saveToFile(String filename) throws IOException {
        assert document != null;
        // The file name is resolved through the mounted file system, the same way openOdsWorkbook
        // resolves names when reading.
        try (OutputStream os = new FileOutputStream(Core.mountfs.resolve(new File(filename)));) {
            document.save(os);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Метод, сохраняющий документ в бинарный объект.
     *
     * @param dataSource - объект, в который сохраняется документ. В зависимости от типа аргумента определяется, куда следует сохранить документ:
     *                   • в бинарный объект
     *                   • в поле с типом BlobFile или Blob.
     * @throws Exception - исключение
     */
    @FunctionTag
    public void saveToBlob(Object dataSource) throws Exception {
        if (dataSource instanceof BinaryObject) { // В аргументе передан бинарный объект, куда нужно сохранить документ
            saveToBinaryObject((BinaryObject) dataSource);
        } else if (dataSource instanceof DatasourceField) { // В аргументе передано поле, куда нужно сохранить документ
            saveToDatasourceField((DatasourceField) dataSource);
        } else {
            // The message reports the Java class of the argument, or "null", so the script author
            // can see what kind of value was passed instead of a binary object or field.
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
        }
    }

    /**
     * Метод создания шрифта
     *
     * @param cellFont - шрифт
     * @return - Объект OdsFont
     */
    @FunctionTag
    public OdsFont createFont(Object cellFont) {
        // Both a Java null and a script undefined give a font with default settings.
        if (cellFont == null || cellFont instanceof Undefined) {  // Если шрифт не задан, создаем пустой шрифт
            return new OdsFont(this);
        } else if (cellFont instanceof OdsFont) { // Если в аргументе передан шрифт, создаем его копию
            return new OdsFont(this, (OdsFont) cellFont);
        } else if (cellFont instanceof Map) { // Если в аргументе передан json-пакет, создаем шрифт и устанавливаем свойства шрифта в соответствии с переданными настройками
            @SuppressWarnings("unchecked")
            OdsFont newFont = new OdsFont(this, (Map<String, String>) cellFont);
            return newFont;
        } else {
            throw new InformException(String.format(MESSAGE_BADFONT, cellFont));
        }
    }

    /**
     * Метод создания стиля ячейки
     *
     * @param cellStyle - стиль или json-пакет с настройками стиля
     * @return - Объект OdsCellStyle
     */
    @FunctionTag
    public OdsCellStyle createCellStyle(Object cellStyle) {
        // Both a Java null and a script undefined give a style with default settings.
        if (cellStyle == null || cellStyle instanceof Undefined) {   // Если стиль не задан, создаем пустой стиль
            return new OdsCellStyle(this);
        } else if (cellStyle instanceof OdsCellStyle) { // Если в аргументе передан стиль, создаем его копию
            return new OdsCellStyle(this, (OdsCellStyle) cellStyle);
        } else if (cellStyle instanceof Map) { // Если в аргументе передан json-пакет, создаем стиль и устанавливаем свойства стиля в соответствии с переданными настройками
            @SuppressWarnings("unchecked")
            OdsCellStyle newStyle = new OdsCellStyle(this, (Map<String, String>) cellStyle);
            return newStyle;
        } else {
            throw new InformException(String.format(MESSAGE_BADSTYLE, cellStyle));
        }
    }


    /**
     * Количество листов в документе
     *
     * @return количество листов в документе
     */
    @PropertyTag
    public int getCountSheets() {
        return document.getTableList().size();
    }

    /**
     * Вычисление формул
     */
    @FunctionTag
    public void evaluateCells() {
        // Walks every sheet of the document; the size is re-read on each pass, so the loop stays
        // consistent with the table list as it is at that moment.
        for (int i = 0; i < document.getTableList().size(); i++) {
            for (OdfTableRow tableRow : document.getTableList().get(i).getRowList()) {
                TableTableRowElement rowElement = tableRow.getOdfElement();
                // Counts only the child elements of the row element, not its cells after
                // expansion, so j is the position among the row's child elements.
                int count = rowElement.getChildElementCount();
                for (int j = 0; j < count; j++) {
                    Element element = (Element) rowElement.item(j);
                    if (element.hasAttribute("table:formula")) {
                        // Reads the cell from the same child element whose attribute was tested
                        // above, so repeated or spanned cell elements do not shift the position.
                        OdfTableCell cell = OdfTableCell.getInstance((TableTableCellElementBase) element);
                        // Writing the formula back unchanged is the whole point of this step:
                        // setting it again through the cell is how each formula cell gets touched
                        // before saving.
                        cell.setFormula(cell.getFormula());
                    }
                }
            }
        }
    }

    /**
     * Парсинг цвета
     *
     * @param value Числовое представление цвета
     * @return Объект с цветом
     */
    public static Color parseColor(Object value) {
        Color colorFont;
        if (value instanceof Number) {
            int c = ((Number) value).intValue();
            // The number is read as packed 0xRRGGBB and any alpha bits are dropped, so 16711680
            // (0xFF0000) gives pure red. A fractional value is truncated by intValue first.
            java.awt.Color toColor = new java.awt.Color(c);
            colorFont = new Color(toColor);
        } else {
            // Anything that is not a Number, including null and strings such as "#FF0000", is
            // rejected.
            throw new InformException(String.format(MESSAGE_BADCOLOR, value));
        }
        return colorFont;
    }

    /**
     * Метод, возвращающий DOM содержимого документа
     *
     * @return - DOM содержимого или null при ошибке
     */
    public OdfFileDom getDom() {
        // A failure to build the content DOM is only printed, and callers get null instead of an
        // exception.
        try {
            return document.getContentDom();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Внутреннее поле, представляющее документ
     */
    OdfSpreadsheetDocument document;

    //-----------------------------------------------------
    // Приватные методы
    //-----------------------------------------------------

    /**
     * Метод, сохраняющий документ в существующий бинарный объект
     *
     * @param binary - в этот объект будет сохранен документ
     * @throws Exception - исключение
     */
    private void saveToBinaryObject(BinaryObject binary) throws Exception {
        assert document != null;
        assert binary != null;
        // The whole document is serialized to memory first, so the target binary object is cleared
        // only after save has succeeded.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            document.save(os);
            // Clears the old contents so the loaded bytes replace them rather than being appended.
            binary.clear();
            try (InputStream is = new ByteArrayInputStream(os.toByteArray())) {
                binary.loadFromStream(is);
            }
        }
    }

    /**
     * Метод, сохраняющий документ в существующее поле
     *
     * @param field - в поле будет сохранен документ. Поле представлено как объект типа DatasourceField
     * @throws Exception - исключение
     */
    private void saveToDatasourceField(DatasourceField field) throws Exception {
        assert document != null;
        assert field != null;
        // The field is cleared only after its type is checked and the document is saved, so an
        // unsupported field type keeps its content when the exception is thrown.
        switch (field.getDataType()) {
            case BLOB:  // Поле с типом Blob
                // Only Blob fields whose raw type is BINARY can hold the document; the message
                // shows the raw type, for example BLOB(TEXT).
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY) {
                    throw new InformException(String.
                            format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                }
                BinaryObject binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.clear();
                field.setAsBinary(binary);
                break;
            // BlobFile fields are filled through the same binary path as Blob fields, with no
            // raw-type check.
            case FILE: // Поле с типом BlobFile
                binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.clear();
                field.setAsBinary(binary);
                break;
            default: // другой тип
                throw new InformException(String.
                        format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
        }
    }
}
