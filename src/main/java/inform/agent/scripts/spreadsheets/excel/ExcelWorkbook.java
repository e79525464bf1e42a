/*
 * Wraps an Apache POI workbook as a Rhino scriptable object, so scripts can create, open, edit and
 * save .xls and .xlsx documents. The static factories build the wrapper and set its single
 * workbook field. That workbook is either new and empty or read from a file path, a binary object
 * or a datasource field, with the format taken from the file extension or detected from the
 * content by TextLibrary. The three-argument openExcelWorkbook checks the source, then
 * tryOpenWorkbook parses it, and large .xlsx content is retried under raised POI byte-array
 * limits. Script-facing methods then manage sheets, fonts, styles and formulas and write the
 * result to a file, a binary object or a field.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.TextLibrary;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * The constructor is private, so instances come only from the static factories, and each factory
 * either sets workbook or throws.
 */
@SuppressWarnings("UnusedDeclaration")
public class ExcelWorkbook
        extends SmartScriptableObject
//-------------------------------------------------------------------------
{
//-------------------------------------------------------------------------
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать Excel-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать Excel-документ из пустого поля источника данных";
    /**
     * Messages containing %s are filled with String.format, using a file name, a type name or the
     * rejected value.
     */
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать Excel-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат документа";
    private static final String MESSAGE_BADTYPE = "Невозможно сохранить Excel-документ в объект с типом '%s'. Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";
    private static final String MESSAGE_BADFIELDTYPE_WRITE = "Невозможно записать Excel-документ в поле источника данных c типом '%s'";
    private static final String MESSAGE_BADCOLOR = "Неправильные параметры установки цвета: '%s'";
    /**
     * This message and the next two are package-private, unlike the ones above, so other classes
     * in this package can use them.
     */
    static final String MESSAGE_BADSTYLE = "Некорректное задание стиля ячейки: '%s'";
    static final String MESSAGE_BADFONT = "Некорректное задание фона ячейки: '%s'";
    static final String MESSAGE_EVALUATE_ERROR = "Ошибка обновления значений формул документа Excel";

    /**
     * Every script-facing method dereferences this without a null check, so it must be set before
     * the wrapper is handed out.
     */
    Workbook workbook;

//-------------------------------------------------------------------------
    private ExcelWorkbook(Scriptable scope)
    {
        // Binds the wrapper to the script scope it was created in, so Rhino can resolve it as a
        // scope member.
        setParentScope(scope);
    }

//-------------------------------------------------------------------------
    public static ExcelWorkbook createExcelWorkbook(Scriptable scope)
    {
        ExcelWorkbook book;

        book = new ExcelWorkbook(scope);
        // With no format given, the new workbook is .xlsx.
        book.workbook = new XSSFWorkbook();

        return book;
    }

//-------------------------------------------------------------------------
    public static ExcelWorkbook createExcelWorkbook(
            Scriptable scope,
            TextExtractor.DOCUMENT_FORMAT document)
    {
        ExcelWorkbook book;

        book = new ExcelWorkbook(scope);
        // Only the two Excel formats are accepted; any other value of the enum is rejected rather
        // than defaulted.
        switch (document){

        case DOCUMENT_XLSX:
            book.workbook = new XSSFWorkbook();
            break;

        case DOCUMENT_XLS:
            book.workbook = new HSSFWorkbook();
            break;

        default:
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }

        return book;
    }

//-------------------------------------------------------------------------
    public static ExcelWorkbook openExcelWorkbook(
            Scriptable scope,
            Object dataSource)
            throws Exception
    {
        if (dataSource instanceof String)
        {
            String strDataSource;
            String filename;
            int lastDotIndex;

            strDataSource = (String)dataSource;
            // The format is chosen from the text after the last dot. For example,
            // "C:/data/report.XLSX" yields "XLSX" and opens as .xlsx.
            lastDotIndex = strDataSource.lastIndexOf(".");
            // filename is null when there is no dot or when the dot is the last character, as in
            // "report.".
            filename = lastDotIndex != -1 && lastDotIndex < strDataSource.length()-1 ? strDataSource.substring(lastDotIndex + 1) : null;

            // A name without a usable extension is reported as a missing file, not as an unknown
            // format.
            if (filename == null)
                throw new InformException(String.format(MESSAGE_MISSINGFILE, dataSource));
            else if (filename.equalsIgnoreCase("XLS"))
                return openExcelWorkbook(scope, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);
            else if (filename.equalsIgnoreCase("XLSX"))
                return openExcelWorkbook(scope, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);

            // Reached for any other extension, such as "csv". It is also reached when the last dot
            // sits in a directory name, as in "a.b/report", which yields "b/report".
            throw new InformException(MESSAGE_UNKNOWNFILE);
        }
        else if (dataSource instanceof BinaryObject ||
                (dataSource instanceof DatasourceField))
        {
            TextLibrary textLibrary;
            int codeFormat;

            textLibrary = new TextLibrary(scope);
            // Binary content has no name, so the format is detected from the content itself. Code
            // 3 maps to .xlsx and code 6 to .xls; every other code is rejected.
            codeFormat = textLibrary.determineFormat(dataSource);

            // format codes as returned by TextLibrary.determineFormat
            switch (codeFormat)
            {
            case 3:
                return openExcelWorkbook(scope, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource);

            case 6:
                return openExcelWorkbook(scope, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource);

            default:
                throw new InformException(MESSAGE_UNKNOWNFILE);

            }
        }
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, (dataSource == null) ? "null" :
                    dataSource.getClass().getName()));
    }

//-------------------------------------------------------------------------
    public static ExcelWorkbook openExcelWorkbook(
            Scriptable scope,
            TextExtractor.DOCUMENT_FORMAT document,
            Object dataSource)
            throws Exception
    {
        File file;
        BinaryObject binary;
        BlobFileField blobFile;
        ExcelWorkbook book;

        // The format must already be resolved. Exactly one of file, binary or blobFile is set
        // below, and tryOpenWorkbook relies on that.
        assert document != null;
        file = null;
        binary = null;
        blobFile = null;

        if (dataSource instanceof String)
        {
            String fileName;

            fileName = (String)dataSource;
            // Paths go through the same mount resolution that saveToFile uses, so a name read here
            // and one written there refer to the same place.
            file = Core.mountfs.resolve(new File(fileName));

            if (!file.exists())
                throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));
        }
        else if (dataSource instanceof BinaryObject)
        {
            binary = (BinaryObject) dataSource;
            // An empty binary is rejected here, before POI would try to parse zero bytes.
            if (binary.getSize() == 0)
                throw new InformException(MESSAGE_EMPTYBINARY);
        }
        else if (dataSource instanceof DatasourceField)
        {
            DatasourceField field;

            field = (DatasourceField)dataSource;
            if (field.getIsNull())
                throw new InformException(MESSAGE_EMPTYFIELD);

            switch(field.getDataType())
            {
            case BLOB:
                // Only BLOB fields whose raw type is BINARY can hold a workbook. Any other raw
                // type is named in the error, as in BLOB(...).
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(
                            MESSAGE_BADFIELDTYPE_READ,
                            DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

                binary = field.getAsBinary();
                assert binary != null;
                break;

            case FILE:
                // FILE fields are read through their own stream later, not loaded into a binary
                // object here.
                blobFile = (BlobFileField)field;
                break;

            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
            }
        }
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, (dataSource == null) ? "null" :
                    dataSource.getClass().getName()));

        // The wrapper is created before parsing, so the retry loop can test whether its workbook
        // field is still null.
        book = new ExcelWorkbook(scope);
        try {
            book.workbook = tryOpenWorkbook(document, file, binary, blobFile);
        }
        catch (Exception e) {
            // Recognises POI's refusal to allocate a byte array above its limit by the exception
            // type and by its message, which mentions the setter that raises the limit.
            Predicate<Exception> IsPOIByteArrayMaxOverrideException = ex -> ex instanceof RecordFormatException &&
                    ex.getMessage().contains("IOUtils.setByteArrayMaxOverride");

            // Only .xlsx parsing is retried. Any other failure goes straight to the rethrow below.
            if (document == TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX && IsPOIByteArrayMaxOverrideException.test(e)) {

                // POI rejected a record larger than its byte array limit:
                // retry with a raised limit, then restore the previous value

                int deltaByteArrayInitSize = 100_000_000;
                // Saved here so it can be written back after the loop, whether or not a retry
                // succeeds.
                int maxByteArrayInitSize = IOUtils.getMaxByteArrayInitSize();

                for (int i=1; i<=20; ++i) {

                    // When the saved value is not positive, the limit grows on each pass:
                    // 200,000,000 on the first, 300,000,000 on the second, and 2,100,000,000 on
                    // the twentieth, which still fits in an int.
                    IOUtils.setByteArrayMaxOverride((maxByteArrayInitSize > 0) ? maxByteArrayInitSize :
                            deltaByteArrayInitSize + i * deltaByteArrayInitSize);

                    try {
                        book.workbook = tryOpenWorkbook(document, file, binary, blobFile);
                    } catch (Exception ex) {
                        Core.logger.warn("run tryOpenWorkbook()", ex);
                        // A failure that is not the byte-array limit ends the retries, because a
                        // larger limit would not help.
                        if (!IsPOIByteArrayMaxOverrideException.test(ex)) break;
                    }

                    if (book.workbook != null) break;
                }

                // Restores the global POI setting, because IOUtils limits are static and shared by
                // every later read in the process.
                IOUtils.setByteArrayMaxOverride(maxByteArrayInitSize);
            }

            // Rethrows the first exception, not a retry's, when no attempt produced a workbook.
            if (book.workbook == null) throw e;
        }

        return book;
    }

//-------------------------------------------------------------------------
    private static Workbook tryOpenWorkbook(
            TextExtractor.DOCUMENT_FORMAT document,
            File file,
            BinaryObject binary,
            BlobFileField blobFile)
            throws Exception
//-------------------------------------------------------------------------
    {
        // The first non-null source wins, in the order file, binary, blobFile. Callers set only
        // one of them.
        assert file != null || binary != null || blobFile != null;

        // try-with-resources closes the stream once POI has finished reading it, whether parsing
        // succeeds or throws.
        try (InputStream is = (file != null) ? new FileInputStream(file) :
                (binary != null) ? new ByteArrayInputStream(binary.toByteArray()) :
                        (blobFile != null) ? blobFile.openFileStream() : null)
        {
            assert is != null;
            switch (document)
            {
                case DOCUMENT_XLSX:
                    return new XSSFWorkbook(is);

                case DOCUMENT_XLS:
                    return new HSSFWorkbook(is);

                default:
                    throw new InformException(MESSAGE_UNKNOWNFILE);
            }
        }
    }

//-------------------------------------------------------------------------
    @Override
    public String getClassName()
    {
        // The class name under which Rhino exposes this object to scripts.
        return "ExcelWorkbook";
    }



//-------------------------------------------------------------------------
    @FunctionTag
    public void close()
            throws IOException
    {
        // Releases the resources POI holds for the workbook. The wrapper keeps the closed
        // workbook, so later calls still reach it.
        workbook.close();
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public ExcelWorkbookSheetCells createSheet(String sheetName)
    {
        // Sheet creation and lookup live in ExcelWorkbookSheetCells, which receives this wrapper
        // as its owner.
        return ExcelWorkbookSheetCells.createSheet(this, sheetName);
    }

//-------------------------------------------------------------------------
    /**
     * Получить лист по имени либо по номеру.
     * @param sheetName - name: string - имя листа либо number - номер листа
     */
    @FunctionTag
    public ExcelWorkbookSheetCells readSheet(Object sheetName)
    {
        return ExcelWorkbookSheetCells.readSheet(this, sheetName);
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public void removeSheet(Object sheetName)
    {
        // A number is truncated to an index, so 2.7 removes sheet 2. A name goes through indexOf,
        // which gives -1 when no sheet has that name, and that value is passed to POI unchanged.
        int index = sheetName instanceof Number ? ((Number) sheetName).intValue() : indexOf(sheetName.toString());
        workbook.removeSheetAt(index);
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public String sheetName(int sheetIndex)
    {
        // Sheet indexes are zero-based, as in POI.
        return workbook.getSheetName(sheetIndex);
    }

    @FunctionTag
    public void setSheetName(int sheetIndex, String sheetName)
    {
        workbook.setSheetName(sheetIndex, sheetName);
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public int indexOf(String sheetName)
    {
        return workbook.getSheetIndex(sheetName);
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public void setSheetIndex(String sheetName, int order)
    {
        // Moves the named sheet to the zero-based position order, shifting the other sheets.
        workbook.setSheetOrder(sheetName, order);
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public void saveToFile(String fileName)
            throws IOException
    {
        assert workbook != null;

        // FileOutputStream creates the file or truncates an existing one. The stream is closed
        // after writing, even if the write throws.
        try (OutputStream os = new FileOutputStream(
                Core.mountfs.resolve(new File(fileName))))
        {
            workbook.write(os);
        }
    }

//-------------------------------------------------------------------------
    @FunctionTag
    public void saveToBlob(Object dataSource)
            throws Exception
    {
        // Only binary objects and datasource fields are accepted. Saving by file name is done by
        // saveToFile.
        if (dataSource instanceof BinaryObject)
            saveToBinaryObject((BinaryObject)dataSource);
        else if (dataSource instanceof DatasourceField)
            saveToDatasourceField((DatasourceField)dataSource);
        else
            throw new InformException(String.format(MESSAGE_BADTYPE, (dataSource == null) ? "null" :
                    dataSource.getClass().getName()));

    }

//-------------------------------------------------------------------------
    @FunctionTag
    public BinaryObject toBinary()
            throws IOException
    {
        ByteArrayOutputStream out;

        // Serialises the whole workbook into memory before wrapping the bytes.
        out = new ByteArrayOutputStream();
        workbook.write(out);

        return new BinaryObject(out.toByteArray());
    }

    //-------------------------------------------------------------------------
    /**
     * Создать объект пользовательского стиля шрифта.
     * @param cellFont:org.apache.poi.ss.usermodel.Font - задание стиля шрифта либо outerObject с параметрами стиля
     */
    @FunctionTag
    public ExcelFont createFont(Object cellFont) {

        // null or a JavaScript undefined gives a default font. An existing ExcelFont or a POI Font
        // is used as a template, and anything else is rejected with the value in the message.
        if (cellFont == null || cellFont instanceof Undefined)
            return new ExcelFont(this);
        else if (cellFont instanceof ExcelFont)
            return new ExcelFont(this, (ExcelFont)cellFont);
        else if (cellFont instanceof Font)
            return new ExcelFont(this, (Font)cellFont);

        throw new InformException(String.format(MESSAGE_BADFONT, cellFont));
    }

    //-------------------------------------------------------------------------
    /**
     * Создать объект пользовательского стиля Excel-ячейки.
     * @param cellStyle:org.apache.poi.ss.usermodel.CellStyle - задание стиля ячейки либо outerObject с параметрами стиля
     */
    @FunctionTag
    public ExcelCellStyle createCellStyle(Object cellStyle) {

        // Same dispatch as createFont. With no argument the style is a default one; otherwise an
        // ExcelCellStyle or a POI CellStyle is used as a template.
        if (cellStyle == null || cellStyle instanceof Undefined)
            return new ExcelCellStyle(this);
        else if (cellStyle instanceof ExcelCellStyle)
            return new ExcelCellStyle(this, (ExcelCellStyle)cellStyle);
        else if (cellStyle instanceof CellStyle)
            return new ExcelCellStyle(this, (CellStyle)cellStyle);

        throw new InformException(String.format(MESSAGE_BADSTYLE, cellStyle));
    }



    //-------------------------------------------------------------------------
    @PropertyTag
    public int getCountSheets()
    {
        return workbook.getNumberOfSheets();
    }

    //-------------------------------------------------------------------------
    @FunctionTag
    public void evaluateCells()
    {
        try {
            // evaluateAll stores freshly computed results for every formula cell. The flag then
            // asks Excel to recalculate again when the file is opened.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.setForceFormulaRecalculation(true);
        } catch (Exception error) {
            // Any evaluation failure is rethrown as an InformException carrying the original
            // error.
            throw InformException.detail(error, MESSAGE_EVALUATE_ERROR);
        }
    }



//-------------------------------------------------------------------------
    private void saveToBinaryObject(BinaryObject binary)
            throws IOException
    {
        assert workbook != null;
        assert binary != null;

        // The document is serialised first, so if writing fails the target binary keeps its
        // previous content.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream())
        {
            workbook.write(os);
            // Clears the target before loading, so it ends up holding only the new document.
            binary.clear();
            try (InputStream is = new ByteArrayInputStream(os.toByteArray()))
            {
                binary.loadFromStream(is);
            }
        }
    }

//-------------------------------------------------------------------------
    private void saveToDatasourceField(DatasourceField field)
            throws Exception
    {
        assert workbook != null;
        assert field != null;

        // The field is cleared only after its type is checked and the document is saved, so a
        // BLOB of the wrong raw type, or an unsupported field type, keeps its content.
        switch (field.getDataType())
        {
        case BLOB:
            if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                throw new InformException(String.format(
                        MESSAGE_BADFIELDTYPE_WRITE,
                        DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

            // The document goes through a temporary binary, so the field is cleared only after
            // serialisation has succeeded.
            BinaryObject binary = new BinaryObject();
            saveToBinaryObject(binary);
            field.clear();
            field.setAsBinary(binary);
            break;

        case FILE:
            // FILE fields are written the same way as BLOB fields, through setAsBinary.
            BinaryObject internalBinary = new BinaryObject();
            saveToBinaryObject(internalBinary);
            field.clear();
            field.setAsBinary(internalBinary);

            break;

        default:
            throw new InformException(String.format(MESSAGE_BADFIELDTYPE_WRITE, field.getDataType()));

        }
    }


    /**
     * Автоматически парсинг значения некоторых параметров создания объектов стилей
     * для Excel-документа
     */
    //-------------------------------------------------------------------------
    public Color parseColor(Object value) {

        int c;
        // Colours must be numbers. The value is truncated to an int, and its low byte is used as
        // red, the next as green and the next as blue.
        if (value instanceof Number) c = ((Number)value).intValue();
        else throw new InformException(String.format(MESSAGE_BADCOLOR, value));

        if (workbook instanceof XSSFWorkbook) {
            // For .xlsx, the colour is a four-byte array: a leading zero, then red, green and
            // blue. For example, 0x336699 gives {0x00, 0x99, 0x66, 0x33}.
            return new XSSFColor(new byte[] {
                    (byte) 0x00,
                    (byte)(c & 0xFF),
                    (byte)((c >> 8) & 0xFF),
                    (byte)((c >> 16) & 0xFF)
            });
        }
        else if (workbook instanceof HSSFWorkbook) {

            // .xls files cannot store arbitrary colours, so the palette entry closest to the
            // requested one is returned instead.
            HSSFPalette palette = ((HSSFWorkbook)workbook).getCustomPalette();
            byte[] rgb = { (byte)(c & 0xFF), (byte)((c >> 8) & 0xFF), (byte)((c >> 16) & 0xFF) };

            return palette.findSimilarColor(rgb[0], rgb[1], rgb[2]);
        }
        else {
            // Reached for a Workbook implementation other than the two POI classes handled above.
            throw new InformException(String.format(MESSAGE_BADCOLOR, value));
        }
    }
}
