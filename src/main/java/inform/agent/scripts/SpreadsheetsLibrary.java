package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.spreadsheets.excel.ExcelWorkbook;
import inform.agent.scripts.spreadsheets.ods.OdsWorkbook;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.SmartScriptableObject;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Центральный скриптовый объект для работы с электронными таблицами
 */
public class SpreadsheetsLibrary extends SmartScriptableObject {

    public SpreadsheetsLibrary(Scriptable scope) {
        // Привязываем объект к области видимости скрипта
        setParentScope(scope);
        // Публикуем константы для сторон границы ячейки
        putConstProperty(this, "BORDER_SIDE_TOP", BORDERSIDE_TOP);
        putConstProperty(this, "BORDER_SIDE_RIGHT", BORDERSIDE_RIGHT);
        putConstProperty(this, "BORDER_SIDE_BOTTOM", BORDERSIDE_BOTTOM);
        putConstProperty(this, "BORDER_SIDE_LEFT", BORDERSIDE_LEFT);
        putConstProperty(this, "BORDER_SIDE_ALL", BORDERSIDE_ALL);

        // Публикуем константы для типов ячеек
        putConstProperty(this, "CELL_TYPE_UNKNOWN", CELLTYPE_UNKNOWN);
        putConstProperty(this, "CELL_TYPE_NUMERIC", CELLTYPE_NUMERIC);
        putConstProperty(this, "CELL_TYPE_STRING", CELLTYPE_STRING);
        putConstProperty(this, "CELL_TYPE_BOOLEAN", CELLTYPE_BOOLEAN);
        putConstProperty(this, "CELL_TYPE_BLANK", CELLTYPE_BLANK);
        putConstProperty(this, "CELL_TYPE_DATE", CELLTYPE_DATE);

        // Публикуем типы подчёркивания из класса FontUnderline
        for (FontUnderline type : FontUnderline.values()) {
            // The published value is the POI underline byte, not the enum ordinal.
            putConstProperty(this, "FONT_UNDERLINE_" + type.name(), type.getValue());
        }
        // Публикуем константы из класса HorizontalAlignment
        for (HorizontalAlignment align : HorizontalAlignment.values()) {
            // Script constants are built from POI enum names, so the set of names follows the POI
            // version on the classpath.
            putConstProperty(this, "HORIZONTAL_ALIGN_" + align.name(), align.getCode());
        }
        // Публикуем константы из класса VerticalAlignment
        for (VerticalAlignment align : VerticalAlignment.values()) {
            putConstProperty(this, "VERTICAL_ALIGN_" + align.name(), align.getCode());
        }
        // Публикуем константы из класса BorderStyle
        for (BorderStyle style : BorderStyle.values()) {
            putConstProperty(this, "BORDER_STYLE_" + style.name(), style.getCode());
        }
        // Публикуем константы из класса FillPatternType
        for (FillPatternType fill : FillPatternType.values()) {
            putConstProperty(this, "FILL_" + fill.name(), fill.getCode());
        }
    }

    @Override
    public String getClassName() {
        // The name under which scripts see this object's class.
        return "Spreadsheets";
    }

    /**
     * Скриптовая функция позволяет создать новую книгу Open Document
     * Spreadsheets (ODS)
     * @return создаваемый документ
     * @throws Exception при ошибке создания документа
     */
    @FunctionTag
    public OdsWorkbook createOdsWorkbook() throws Exception {
        return OdsWorkbook.createOdsWorkbook(this);
    }

    /**
     * Скриптовая функция позволяет создать новую книгу XLS Spreadsheets (XLS)
     * @return создаваемый документ
     */
    @FunctionTag
    public ExcelWorkbook createXlsWorkbook() {
        return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS);
    }

    /**
     * Скриптовая функция позволяет создать новую книгу XLSX Spreadsheets (XLSX)
     * @return создаваемый документ
     */
    @FunctionTag
    public ExcelWorkbook createXlsxWorkbook() {
        return ExcelWorkbook.createExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX);
    }

    /**
     * Скриптовая функция позволяет открыть существующую книгу
     * @param dataSource бинарный объект, поле DataSource (тип field) или
     * строка с именем файла
     * @param documentFormat формат документа (ODS, XLS, XLSX) или имя файла,
     * по расширению которого определяется формат. Опциональный параметр.
     * Если не указан, формат определяется по расширению dataSource
     * @return в зависимости от типа загружаемого документа возвращается
     * OdsWorkbook или ExcelWorkbook
     * @throws Exception при ошибке загрузки документа
     */
    @FunctionTag
    public Object openWorkbook(Object dataSource, Object documentFormat) throws Exception {
        // Получаем формат файла
        String formatStr;
        // An omitted second script argument arrives as Undefined, not null, so the format falls
        // back to the extension of dataSource.toString().
        if (documentFormat instanceof Undefined) {
            formatStr = getFileFormat(dataSource.toString());
            // A name without an extension, or ending in a dot, yields an empty format and is
            // rejected before any loader is tried.
            if (formatStr.equals("")) {
                throw new InformException(String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));
            }
        } else if (documentFormat.toString().equalsIgnoreCase("ODS")
                || documentFormat.toString().equalsIgnoreCase("XLS")
                || documentFormat.toString().equalsIgnoreCase("XLSX")) {
            // The case of the given name is kept as is; the later branches compare ignoring case,
            // so "xlsx" and "XLSX" pick the same loader.
            formatStr = documentFormat.toString();
        } else {
            // Any other string is treated as a file name whose extension gives the format, e.g.
            // "report.ods" gives "ods".
            formatStr = getFileFormat(documentFormat.toString());
            if (formatStr.equals("")) {
                // The message names the class of dataSource even though the rejected value here is
                // documentFormat.
                throw new InformException(String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));
            }
        }
        // Ветвимся по типу
        if (formatStr != null) {
            if (formatStr.equalsIgnoreCase("ODS")) {
                // BinaryObject and DatasourceField are tested before the string fallback, since
                // every object has a toString and would otherwise be read as a file name.
                if (dataSource instanceof BinaryObject) {
                    return OdsWorkbook.openOdsWorkbook(this, ((BinaryObject)dataSource));
                } else if (dataSource instanceof DatasourceField) {
                    return OdsWorkbook.openOdsWorkbook(this, ((DatasourceField)dataSource));
                } else {
                    return OdsWorkbook.openOdsWorkbook(this, dataSource.toString());
                }
            } else if (formatStr.equalsIgnoreCase("XLS")) {
                if (dataSource instanceof BinaryObject) {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, ((BinaryObject)dataSource));
                } else if (dataSource instanceof DatasourceField) {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, ((DatasourceField)dataSource));
                } else {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLS, dataSource.toString());
                }
            } else if (formatStr.equalsIgnoreCase("XLSX")) {
                if (dataSource instanceof BinaryObject) {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, ((BinaryObject)dataSource));
                } else if (dataSource instanceof DatasourceField) {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, ((DatasourceField)dataSource));
                } else {
                    return ExcelWorkbook.openExcelWorkbook(this, TextExtractor.DOCUMENT_FORMAT.DOCUMENT_XLSX, dataSource.toString());
                }
            }
        }
        // Не подошли операнды
        throw new InformException(String.format(MESSAGE_BADTYPE, dataSource.getClass().getName()));
    }

    /**
     * Возвращает формат файла из пути к файлу
     * @param filePath путь к файлу
     * @return формат файла или пустая строка, если расширения нет
     */
    private String getFileFormat(String filePath) {
        int lastDotIndex = filePath.lastIndexOf(".");
        // Requires at least one character after the last dot: "a.xls" gives "xls", while "a." and
        // "a" give "".
        if (lastDotIndex != -1 && lastDotIndex < filePath.length() - 1) {
            return filePath.substring(lastDotIndex + 1);
        }
        return "";
    }

    // Константы для стороны границы ячейки
    public static final int BORDERSIDE_TOP = 0;
    public static final int BORDERSIDE_RIGHT = 1;
    public static final int BORDERSIDE_BOTTOM = 2;
    public static final int BORDERSIDE_LEFT = 3;
    public static final int BORDERSIDE_ALL = 4;

    // Константы для типов ячеек
    public static final int CELLTYPE_UNKNOWN = 0;
    public static final int CELLTYPE_BLANK = 1;
    public static final int CELLTYPE_NUMERIC = 2;
    public static final int CELLTYPE_STRING = 3;
    public static final int CELLTYPE_BOOLEAN = 4;
    public static final int CELLTYPE_DATE = 5;

    // Сообщения об ошибках
    private final static String MESSAGE_BADTYPE = "Невозможно прочитать электронный документ из объекта с типом '%s'. " +
            "Передаваемый аргумент должен быть бинарным объектом, полем таблицы " +
            "(с типом Blob или BlobFile) или строкой с именем файла.";
}
