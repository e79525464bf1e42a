/*
 * Lets scripts change an Apache POI font through chained setters that each return this object.
 * Each instance belongs to one ExcelWorkbook, which creates fonts in its POI workbook and converts
 * script colour values. The font is one of three kinds: freshly created, an attribute-by-attribute
 * copy of another ExcelFont's font, or an existing POI Font used as is.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelFont extends SmartScriptableObject {

    private final ExcelWorkbook book;
    /**
     * Never null once constructed, since every constructor falls back to creating a font.
     */
    Font font;

    private static final String MESSAGE_MISSING_FONTUNDERLINE = "Неизвестный тип подчеркивания шрифта: '%s'";

    ExcelFont(ExcelWorkbook book) {
        this.setParentScope(book);
        this.book = book;
        this.font = book.workbook.createFont();
    }

    ExcelFont(ExcelWorkbook book, ExcelFont excelFont) {
        this(book);
        if (excelFont != null) {
            // Replaces the font made by this(book) with a fresh one carrying the source's
            // attributes, so setters on the two objects stay independent.
            this.font = this.cloneFontFrom(excelFont.font);
        }
    }

    ExcelFont(ExcelWorkbook book, Font excelFont) {
        this.setParentScope(book);
        this.book = book;
        if (excelFont != null) {
            // The font is kept, not copied, so setters here change this same POI font object.
            this.font = excelFont;
        } else {
            this.font = book.workbook.createFont();
        }
    }

    public String getClassName() {
        return "ExcelFont";
    }

    @FunctionTag
    public ExcelFont setName(String name) {
        this.font.setFontName(name);
        return this;
    }

    @FunctionTag
    public ExcelFont setSize(int size) {
        // Takes whole points only; POI records twentieths of a point, so 12 becomes a height of
        // 240.
        this.font.setFontHeightInPoints((short) size);
        return this;
    }

    @FunctionTag
    public ExcelFont setColor(Object value) {
        Color color = this.book.parseColor(value);
        // parseColor must return an XSSFColor for .xlsx books and an HSSFColor for .xls books, or
        // the cast fails. HSSF keeps only the palette index, and other workbook types leave the
        // colour unchanged.
        if (this.book.workbook instanceof XSSFWorkbook) {
            XSSFColor colorValue = (XSSFColor) color;
            ((XSSFFont) this.font).setColor(colorValue);
        } else if (this.book.workbook instanceof HSSFWorkbook) {
            HSSFColor colorValue = (HSSFColor) color;
            this.font.setColor(colorValue.getIndex());
        }
        return this;
    }

    @FunctionTag
    public ExcelFont setBold(boolean value) {
        this.font.setBold(value);
        return this;
    }

    @FunctionTag
    public ExcelFont setItalic(boolean value) {
        this.font.setItalic(value);
        return this;
    }

    @FunctionTag
    public ExcelFont setStrikeout(boolean value) {
        this.font.setStrikeout(value);
        return this;
    }

    @FunctionTag
    public ExcelFont setVerticalOffset(int value) {
        this.font.setTypeOffset((short) value);
        return this;
    }

    @FunctionTag
    public ExcelFont setUnderline(int value) {
        try {
            // The argument is a FontUnderline value, not the stored byte: 1 stores single and 5
            // (NONE) stores 0. Numbers with no matching constant land in the catch and become an
            // InformException.
            this.font.setUnderline(FontUnderline.valueOf(value).getByteValue());
            return this;
        } catch (Exception e) {
            throw new InformException(String.format(MESSAGE_MISSING_FONTUNDERLINE, value));
        }
    }

    private Font cloneFontFrom(Font font) {
        Font newFont = this.book.workbook.createFont();
        if (font != null) {
            newFont.setFontName(font.getFontName());
            newFont.setBold(font.getBold());
            newFont.setColor(font.getColor());
            newFont.setFontHeight(font.getFontHeight());
            newFont.setItalic(font.getItalic());
            newFont.setStrikeout(font.getStrikeout());
            newFont.setTypeOffset(font.getTypeOffset());
            newFont.setUnderline(font.getUnderline());
        }
        return newFont;
    }
}
