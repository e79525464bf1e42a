package inform.agent.scripts.textdocuments.odt;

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
import java.util.regex.Pattern;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.incubator.doc.text.OdfTextParagraph;
import org.odftoolkit.odfdom.incubator.search.TextNavigation;
import org.odftoolkit.odfdom.incubator.search.TextSelection;
import org.odftoolkit.odfdom.type.Color;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Объект-обертка для доступа к свойствам и методам отдельного Odt-документа
 * из программных скриптов.
 * </p>
 */
public class OdtDocument extends SmartScriptableObject
{
    private final static String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private final static String MESSAGE_UNKNOWNFILE = "Неизвестный формат документа";
    private final static String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private final static String MESSAGE_EMPTYBINARY = "Невозможно прочитать Odt-документ из пустого бинарного объекта";
    private final static String MESSAGE_EMPTYFIELD = "Невозможно прочитать Odt-документ из пустого поля источника данных";
    private final static String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Odt-документ из поля источника данных c типом '%s'";
    private final static String MESSAGE_BADTYPE = "Невозможно сохранить Odt-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private final static String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Word-документ в поле источника данных c типом '%s'";
    private final static String MESSAGE_BADFONT = "Некорректное задание шрифта";
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля";
    static final String MESSAGE_TABLE_NOTFOUND = "Таблица с индеком '%s' не найдена";
    private final static String MESSAGE_BADINDEX = "Введен некорректный индекс '%s'";
    private final static String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";

    OdfTextDocument textDocument;

    /**
     * Конструктор с указанием пространства имен.
     *
     * @param scope Пространство исполнения программных скриптов.
     */
    private OdtDocument(Scriptable scope)
    {
        setParentScope(scope);
    }

    /**
     * {@inheritDoc}
     *
     * @return Всегда строка "OdtDocument".
     */
    @Override
    public String getClassName()
    {
        return "OdtDocument";
    }

    /**
     * Метод возвращает новый экземпляр объекта-контейнера для доступа к открытому Odt-документу.
     *
     * @param scope    Пространство имен программных скриптов для исполнения.
     * @param fileName Полный или относительный путь к файлу.
     * @return Новый открытый экземпляр Odt-документа.
     * @throws Exception Ошибка открытия документа. Документ не найден, повреждение файла, неизвестный формат файла, ошибки ввода-вывода и прочее.
     */
    public static OdtDocument openOdtDocument(Scriptable scope, String fileName) throws Exception
    {
        OdtDocument odtDocument = new OdtDocument(scope);
        // Relative and absolute names are both resolved through the mounted file system before the
        // existence check, so the error message shows the name as given, not the resolved path.
        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists())
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));

        try (InputStream is = new FileInputStream(file))
        {
            // Any checked failure while parsing is reported as an unknown format, while runtime
            // exceptions pass through unchanged, so a corrupt file and a missing library class
            // surface differently.
            odtDocument.textDocument = OdfTextDocument.loadDocument(is);
            return odtDocument;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception ex)
        {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
    }

    /**
     * Метод возвращает новый экземпляр объекта-контейнера для доступа к открытому Odt-документу на основе бинарного объекта.
     *
     * @param scope  Пространство имен программных скриптов для исполнения.
     * @param binary Бинарный объект, содержащий Odt-документ.
     * @return Новый открытый экземпляр Odt-документа.
     * @throws Exception Ошибка открытия документа. Повреждение файла, неизвестный формат файла и прочее.
     */
    public static OdtDocument openOdtDocument(Scriptable scope, BinaryObject binary) throws Exception
    {
        OdtDocument odtDocument = new OdtDocument(scope);
        // An empty binary object is rejected before parsing so the caller gets a clear message
        // instead of a generic unknown-format error.
        if (binary.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);

        try (InputStream is = new ByteArrayInputStream(binary.toByteArray()))
        {
            odtDocument.textDocument = OdfTextDocument.loadDocument(is);
            return odtDocument;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception ex)
        {
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
    }


    /**
     * Метод возвращает новый экземпляр объекта-контейнера для доступа к открытому Odt-документу на основе поля источника данных.
     *
     * @param scope Пространство имен программных скриптов для исполнения.
     * @param field Поле источника данных, содержащее Odt-документ.
     * @return Новый открытый экземпляр Odt-документа.
     * @throws Exception Ошибка открытия документа. Пустое поле источника данных, повреждение файла, неизвестный формат файла и прочее.
     */
    public static OdtDocument openOdtDocument(Scriptable scope, DatasourceField field) throws Exception
    {
        OdtDocument odtDocument = new OdtDocument(scope);
        if (field.getIsNull())
            throw new InformException(MESSAGE_EMPTYFIELD);

        InputStream is;
        switch (field.getDataType())
        {
            // File fields supply their own stream; Blob fields are read through an in-memory
            // buffer.
            case FILE:
                is = ((BlobFileField) field).openFileStream();
                break;
            case BLOB:
                // Only Blob fields holding raw binary data can contain a document; other raw types
                // are reported with the type and its raw kind, e.g. "BLOB(TEXT)".
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

                BinaryObject binary = field.getAsBinary();
                assert binary != null;

                is = new ByteArrayInputStream(binary.toByteArray());
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }

        assert is != null;
        // Unlike the file and binary overloads, parse errors here are not wrapped and propagate as
        // thrown; the stream is closed in all cases.
        try
        {
            odtDocument.textDocument = OdfTextDocument.loadDocument(is);
            return odtDocument;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Сохраняет текущий редактируемый документ в файл.
     *
     * @param fileName Путь к файлу для сохранения документа.
     * @throws Exception Ошибка записи в файл или невозможно записать файл в указанном месте.
     */
    @FunctionTag
    public void saveToFile(String fileName) throws Exception
    {
        assert textDocument != null;
        try (OutputStream os = new FileOutputStream(Core.mountfs.resolve(new File(fileName))))
        {
            textDocument.save(os);
        }
    }

    /**
     * The <b>saveToBlob</b> method saving current editing document into <b>Binary</b> object
     * or field of data <b>Blob</b> type
     *
     * @param dataSource Binary object or field of the data incidence Blob type.
     * @throws Exception Error recording the current editing document to the specified location in the case of impossible or prohibited access.
     */
    @FunctionTag
    public void saveToBlob(Object dataSource) throws Exception
    {
        // Only binary objects and data source fields are accepted; null is reported by the literal
        // name "null" in the message.
        if (dataSource instanceof BinaryObject)
            saveToBinaryObject((BinaryObject) dataSource);
        else if (dataSource instanceof DatasourceField)
            saveToDatasourceField((DatasourceField) dataSource);
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, dataSource == null ? "null" : dataSource.getClass().getName()));
    }


    private void saveToBinaryObject(BinaryObject binary) throws Exception
    {
        assert textDocument != null;
        assert binary != null;
        // The document is written to memory first, so the target binary object is cleared only
        // after saving has succeeded; a save failure leaves its old content intact.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            textDocument.save(os);

            binary.clear();
            try (InputStream is = new ByteArrayInputStream(os.toByteArray()))
            {
                binary.loadFromStream(is);
            }
        }
    }

    private void saveToDatasourceField(DatasourceField field) throws Exception
    {
        assert textDocument != null;
        assert field != null;
        // The field is cleared only after its type is checked and the document is saved, so an
        // unsupported field type keeps its content when the exception is thrown.
        switch (field.getDataType())
        {
            // File and binary Blob fields are both filled the same way, through a fresh binary
            // object handed to setAsBinary.
            case FILE:
                BinaryObject fileBinary = new BinaryObject();
                saveToBinaryObject(fileBinary);
                field.clear();
                field.setAsBinary(fileBinary);
                break;
            case BLOB:
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

                BinaryObject binary = new BinaryObject();
                saveToBinaryObject(binary);
                field.clear();
                field.setAsBinary(binary);
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));
        }
    }

    /**
     * <p>
     * Закрыть активный документ.
     * </p>
     *
     * @throws IOException Возникает в случае ошибок ввода/вывода.
     */
    @FunctionTag
    public void close() throws IOException
    {
        // Calling close on a document that was never loaded throws a NullPointerException, since
        // textDocument is set only by the open methods.
        textDocument.close();
    }

    /**
     * Метод для поиска всех совпадений и замены на указанный текст.
     *
     * @param sourceText Текст, который требуется заменить.
     * @param newText    Текст, на который требуется заменить.
     * @return <b>true</b> - текст найден и заменен. <br> <b>false</b> - не удалось найти
     * @throws Exception Возникает в случае ошибки поиска.
     */
    @FunctionTag
    public boolean replaceTextAll(Object sourceText, Object newText) throws Exception
    {
        boolean success = false;
        if (sourceText instanceof String && newText instanceof String)
        {
            TextNavigation search = new TextNavigation(Pattern.quote(sourceText.toString()), textDocument);
            while (search.hasNext())
            {
                TextSelection item = (TextSelection) search.getCurrentItem();
                // The navigation may return selections that no longer contain the source text, so
                // success is set and the selection replaced only on a real match.
                // Replacement happens inside the loop before hasNext is called again, so the
                // search continues over the modified document; a newText containing sourceText
                // could be found again.
                if (item.getText().contains(sourceText.toString()))
                {
                    success = true;
                    item.replaceWith(newText.toString());
                }
            }
            return success;
        }
        else
            throw new InformException(MESSAGE_BADPARAMETRS);
    }

    /**
     * Метод для поиска первого совпадения (от начала документа) и замены на указанный текст.
     *
     * @param sourceText Текст, который требуется заменить.
     * @param newText    Текст, на который требуется заменить.
     * @return <b>true</b> - текст найден и заменен. <br> <b>false</b> - не удалось найти.
     * @throws Exception Возникает в случае ошибки поиска.
     */
    @FunctionTag
    public boolean replaceText(Object sourceText, Object newText) throws Exception
    {
        if (sourceText instanceof String && newText instanceof String)
        {
            TextNavigation search = new TextNavigation(Pattern.quote(sourceText.toString()), textDocument);
            while (search.hasNext())
            {
                TextSelection item = (TextSelection) search.getCurrentItem();
                // Only a selection that actually contains the source text is replaced;
                // non-matching selections are passed over and the first real match ends the search
                // with true.
                if (item.getText().contains(sourceText.toString()))
                {
                    item.replaceWith(newText.toString());
                    return true;
                }
            }
            return false;
        }
        else
            throw new InformException(MESSAGE_BADPARAMETRS);
    }

    /**
     * <br>
     * <p>Метод для вставки нового параграфа.
     * </p>
     *
     * @param index Индекс абзаца, определяющий место вставки нового параграфа.
     * @param style Стиль для нового пустого параграфа.
     * @return Новый экземпляр параграфа.
     * @throws Exception Возникает в случае ошибки вставки параграфа.
     */
    @FunctionTag
    public OdtParagraph insertParagraph(Object index, OdtStyle style) throws Exception
    {
        int parIndex = ParseIndex(index);
        return OdtParagraph.insert(this, parIndex, style);
    }

    /**
     * <p>Метод для создания нового шрифта.
     * </p>
     *
     * @param font Исходный шрифт, либо null. Если передается исходный шрифт, новый шрифт будет с него скопирован.
     * @return Новый экземпляр шрифта.
     */
    @FunctionTag
    public OdtFont createFont(Object font)
    {
        // Undefined is treated like null because scripts that omit the argument pass Undefined
        // rather than null.
        if (font == null || font instanceof Undefined)
            return new OdtFont(this);
        else if (font instanceof OdtFont)
            return new OdtFont(this, (OdtFont) font);
        else
            throw new InformException(String.format(MESSAGE_BADFONT));
    }

    /**
     * <p>Метод для создания нового стиля.
     * </p>
     *
     * @param paragraphStyle Исходный стиль, либо null. Если передается исходный стиль, новый стиль будет с него скопирован.
     * @return Новый экземпляр стиля.
     */
    @FunctionTag
    public OdtStyle createStyle(Object paragraphStyle)
    {
        if (paragraphStyle == null || paragraphStyle instanceof Undefined)
            return new OdtStyle(this);
        else if (paragraphStyle instanceof OdtStyle)
            return new OdtStyle(this, (OdtStyle) paragraphStyle);
        else
            throw new InformException(String.format(MESSAGE_BADSTYLE));
    }

    /**
     * <p>Метод для поиска нужной оболочки таблицы.
     * </p>
     *
     * @param id Индекс таблицы (отсчет от начала документа в открытом документе), либо строковое значение, которое необходимо найти в таблице.
     * @return Возвращает экземпляр оболочки таблицы.
     * @throws Exception Возникает в случае ошибки поиска таблицы.
     */
    @FunctionTag
    public OdtTable getTable(Object id) throws Exception
    {
        if (id instanceof String)
        {
            List<OdfTable> tables = textDocument.getTableList();
            for (OdfTable odfTable : tables)
            {
                for (OdfTableRow row : odfTable.getRowList())
                {
                    // Tables are scanned in document order, row by row, cell by cell; the first
                    // table with any cell whose displayed text contains the string is returned.
                    for (int j = 0; j < row.getCellCount(); j++)
                    {
                        OdfTableCell cell = row.getCellByIndex(j);
                        if (cell.getDisplayText().contains(id.toString()))
                            return new OdtTable(this, odfTable);
                    }
                }
            }
        }
        else if (id instanceof Number)
        {
            // A fractional index is truncated toward zero, e.g. 1.9 selects table 1; out-of-range
            // values, including negatives, raise an error.
            int tablePos = ParseIndex(id);
            List<OdfTable> tables = textDocument.getTableList();

            if (tablePos >= 0 && tablePos < tables.size())
            {
                OdfTable table = tables.get(tablePos);
                return new OdtTable(this, table);
            }
            else
                throw new InformException(String.format(MESSAGE_TABLE_NOTFOUND, tablePos));
        }
        // Ids that are neither strings nor numbers, and strings found in no table, both yield null
        // rather than an error.
        return null;
    }

    /**
     * Property returns count of elements in document.
     */
    @PropertyTag
    public int getElementCount() throws Exception
    {
        Node rootElement = textDocument.getContentRoot();

        // The content root keeps one child that is not a document element, so the count is the
        // number of child nodes minus one; an empty root would give -1.
        return rootElement.getChildNodes().getLength() - 1;
    }

    /**
     * <p>Метод для поиска параграфа по его тексту.
     * </p>
     *
     * @param text Текст, по которому происходит поиск. Должен быть <b>строковым</b>.
     * @return Возвращает экземпляр оболочки параграфа.
     * @throws Exception Возникает в случае ошибки поиска.
     */
    @FunctionTag
    public OdtParagraph getParagraph(Object text) throws Exception
    {
        if (text instanceof String)
        {
            NodeList paragraphs = textDocument.getContentDom().getElementsByTagName("text:p");
            for (int i = 0; i < paragraphs.getLength(); i++)
            {
                //ODT paragraph
                OdfTextParagraph paragraph = (OdfTextParagraph) paragraphs.item(i);
                // Paragraphs inside table cells are skipped, so text that appears only in a table
                // yields null rather than a cell paragraph; the first match in document order
                // wins.
                if (paragraph.getTextContent().contains(text.toString()) && !paragraph.getParentNode().getLocalName().equals("table-cell"))
                    return new OdtParagraph(this, paragraph);
            }
            return null;
        }
        else
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    private int ParseIndex(Object index)
    {
        if (index instanceof Number)
            return ((Number) index).intValue();
        else
            throw new InformException(String.format(MESSAGE_BADINDEX, index == null ? "null" : index.toString()));
    }

    /**
     * Метод создает объект Color на основе переданного значения. Дробное числовое
     * значение отбрасывает дробную часть.
     *
     * @param value Цвет (число или строка с целым числом), определенный в пространстве компьютерных цветов.
     * @return Возвращает созданный объект Color
     */
    public static Color parseColor(Object value)
    {
        if (value instanceof Number)
        {
            // The integer is taken as packed RGB, e.g. 16711680 (0xFF0000) is red; bits above the
            // lowest 24 are ignored by java.awt.Color.
            int c = ((Number) value).intValue();
            return new Color(new java.awt.Color(c));
        }
        else if (value instanceof String)
        {
            // Only decimal integer strings are accepted; a hex string like "#FF0000" makes
            // parseInt throw NumberFormatException instead of the color message.
            int c = Integer.parseInt(value.toString());
            return new Color(new java.awt.Color(c));
        }
        throw new InformException(String.format(MESSAGE_BADCOLOR, value));
    }
}
