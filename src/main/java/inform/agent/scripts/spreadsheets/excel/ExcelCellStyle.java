/*
 * Wraps an Apache POI cell style of one workbook for scripts. Setters check numeric codes, turn
 * them into POI enums or palette indices, and return this so calls can be chained. Colors go
 * through the owning workbook's parseColor and are applied as XSSFColor objects for XSSF workbooks
 * or as palette indices for HSSF workbooks. Rotation, border side or border type values out of
 * range raise InformException, with the rejected value filled into the message through %s.
 */
package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelCellStyle extends SmartScriptableObject{

    private static final String MESSAGE_BADORIENTATION = "Неправильная установка ориентации текста: '%s'. Число должно находиться в интервале от -90 до 90.";    
    private static final String MESSAGE_BADBORDERSIDE = "Неправильное значение границы ячейки: '%s'. Число должно находиться в интервале от 0 до 4.";
    private static final String MESSAGE_BADBORDERSTYLE = "Неправильный тип линии границы ячейки: '%s'";
    
    private final ExcelWorkbook book;
    /**
     * Package-visible so that code in this package, such as the copying constructor here, can
     * reach the underlying POI style.
     */
    final CellStyle style;

    /**
     * Creates a new, blank style registered in the book's workbook.
     */
    ExcelCellStyle(ExcelWorkbook book) {
        setParentScope(book);
        this.book = book;
        this.style = book.workbook.createCellStyle();
    }
    
    /**
     * Copies all formatting from cellStyle into a new style; a null cellStyle leaves the new style
     * blank.
     */
    ExcelCellStyle(ExcelWorkbook book, ExcelCellStyle cellStyle){
         this(book);
         if(cellStyle != null){
             style.cloneStyleFrom(cellStyle.style);
         }        
     }
    
    /**
     * Wraps an existing POI style without copying it, so changes made here affect every cell that
     * uses it. With null, a new style is created instead.
     */
    ExcelCellStyle(ExcelWorkbook book, CellStyle cellStyle){
        setParentScope(book);
        this.book = book;
        if(cellStyle != null) {
            this.style = cellStyle;
        } else {
            this.style = book.workbook.createCellStyle();
        }
    }
    
    @Override
    public String getClassName() {
        return "ExcelCellStyle";
    }    
    
    @FunctionTag
    public ExcelCellStyle setFont(ExcelFont value) {
        style.setFont(value.font);
        return this;
    }
    
    @FunctionTag
    public ExcelFont getFont() {
         // Looks up the font by the style's current font index and wraps it through the book.
         Font font = book.workbook.getFontAt(style.getFontIndex());
         return book.createFont(font);
     }
    
    @FunctionTag
    public ExcelCellStyle setHorizontalAlignment(Object value) {
        // The value must be a Number holding a POI HorizontalAlignment code; any other type makes
        // the cast throw.
        style.setAlignment( HorizontalAlignment.forInt(((Number)value).intValue()));
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setVerticalAlignment(Object value) {
        style.setVerticalAlignment( VerticalAlignment.forInt(((Number)value).intValue()));
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setIndent(int value) {
        // The int is narrowed to short without a range check.
        style.setIndention((short)value);
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setShrinkToFit(boolean value) {
        style.setShrinkToFit(value);
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setWrapText(boolean value) {
        style.setWrapText(value);
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setRotation(Object value){
        // Fractions are truncated first, then -90 to 90 inclusive is accepted: 45 is stored as 45,
        // while 91 or -120 throws InformException.
        int v = ((Number)value).intValue();
        if( v >= -90 && v <= 90){
            style.setRotation((short)v);
            return this;
        } else {
            throw new InformException(String.format(MESSAGE_BADORIENTATION, value));
        }
    }
    
    @FunctionTag
    public ExcelCellStyle setBorderColor(Object borderSide, Object borderColor){
        // parseBorderSide has already rejected values outside 0 to 4, so the switches below need
        // no default branch.
        int side = parseBorderSide(borderSide);
        Color color = book.parseColor(borderColor);
        if(book.workbook instanceof XSSFWorkbook){
            // The cast requires parseColor to return an XSSFColor for an XSSF workbook.
            XSSFColor colorValue = (XSSFColor)color;
            XSSFCellStyle cellStyle = (XSSFCellStyle)style;
            switch(side){
                case 0: //top
                    cellStyle.setTopBorderColor(colorValue);
                    break;
                case 1: //right
                    cellStyle.setRightBorderColor(colorValue);
                    break;
                case 2: //bottom
                    cellStyle.setBottomBorderColor(colorValue);
                    break;
                case 3: //left
                    cellStyle.setLeftBorderColor(colorValue);
                    break;
                case 4: //all
                    cellStyle.setTopBorderColor(colorValue);
                    cellStyle.setRightBorderColor(colorValue);
                    cellStyle.setBottomBorderColor(colorValue);
                    cellStyle.setLeftBorderColor(colorValue);
                    break;                    
            }
        } else if(book.workbook instanceof HSSFWorkbook){            
            HSSFColor colorValue = (HSSFColor)color;
            HSSFCellStyle cellStyle = (HSSFCellStyle)style;
            // HSSF styles store border colors as palette indices, so only the index of the parsed
            // color is kept.
            short colorIndex = colorValue.getIndex();
            switch(side){
                case 0: //top
                    cellStyle.setTopBorderColor(colorIndex);
                    break;
                case 1: //right
                    cellStyle.setRightBorderColor(colorIndex);
                    break;
                case 2: //bottom
                    cellStyle.setBottomBorderColor(colorIndex);
                    break;
                case 3: //left
                    cellStyle.setLeftBorderColor(colorIndex);
                    break;
                case 4: //all
                    cellStyle.setTopBorderColor(colorIndex);
                    cellStyle.setRightBorderColor(colorIndex);
                    cellStyle.setBottomBorderColor(colorIndex);
                    cellStyle.setLeftBorderColor(colorIndex);
                    break;                    
            }
        }
        // For a workbook of neither type no branch runs, and the style is left unchanged.
        return this;
    }        
    
    @FunctionTag
    public ExcelCellStyle setBorderType(Object borderSide, Object borderType){
        int side = parseBorderSide(borderSide);
        // Both arguments are parsed before any border changes, so an invalid side or type leaves
        // every border untouched.
        BorderStyle type = parseBorderType(borderType);
        switch(side){
            case 0: //top
                style.setBorderTop(type);
                break;
            case 1: //right
                style.setBorderRight(type);
                break;
            case 2: //bottom
                style.setBorderBottom(type);
                break;
            case 3: //left
                style.setBorderLeft(type);
                break;
            case 4: //all
                style.setBorderTop(type);
                style.setBorderRight(type);
                style.setBorderBottom(type);
                style.setBorderLeft(type);
                break;                    
        }
        return this;
    }        
    
    @FunctionTag
    public ExcelCellStyle setBackgroundColor(Object value) {
        // Uses the same dispatch as setBorderColor: an XSSFColor object for XSSF, a palette index
        // for HSSF.
        Color color= book.parseColor(value);
        if(book.workbook instanceof XSSFWorkbook){
            XSSFColor colorValue = (XSSFColor)color;
            XSSFCellStyle cellStyle = (XSSFCellStyle)style;
            cellStyle.setFillBackgroundColor(colorValue);
        } else if(book.workbook instanceof HSSFWorkbook){              
            HSSFColor colorValue = (HSSFColor)color;
            style.setFillBackgroundColor(colorValue.getIndex());
        }
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setForegroundColor(Object value) {
        Color color= book.parseColor(value);
        if(book.workbook instanceof XSSFWorkbook){
            XSSFColor colorValue = (XSSFColor)color;
            XSSFCellStyle cellStyle = (XSSFCellStyle)style;
            cellStyle.setFillForegroundColor(colorValue);
        } else if(book.workbook instanceof HSSFWorkbook){            
            HSSFColor colorValue = (HSSFColor)color;
            style.setFillForegroundColor(colorValue.getIndex());
        }
        return this;
    }
    
    @FunctionTag
    public ExcelCellStyle setFillType(Object fillType) {
        // The value must be a Number; FillPatternType.forInt maps it to a POI fill pattern.
        int value = ((Number)fillType).intValue();
        style.setFillPattern(FillPatternType.forInt(value));
        return this;
    }

    @FunctionTag
    public ExcelCellStyle setFormat(Object format) {
        // getFormat returns the index of the format string in the workbook's format table, adding
        // the string first if it is new, so repeated calls with the same string reuse one entry.
        short df = book.workbook.createDataFormat().getFormat((String)format);
        style.setDataFormat(df);
        return this;
    }
    
    @FunctionTag
    public String getFormat(){
       // Returns the format string for the style's current data format index.
       return style.getDataFormatString();
    }
    
    private int parseBorderSide(Object value){
        // Fractions are truncated by intValue first, so 2.7 selects side 2.
        int v = ((Number)value).intValue();
        if(v >= 0 && v <= 4){
            return v;
        } else {
            throw new InformException(String.format(MESSAGE_BADBORDERSIDE, value));
        }
    }
    
    private BorderStyle parseBorderType(Object value){
        int v = ((Number)value).intValue();
         // Codes 0 to 13 are POI BorderStyle codes; for example, 0 is none and 1 is thin.
         if(v >= 0 && v <= 13){
             return BorderStyle.valueOf((short)v);
         } else {
             throw new InformException(String.format(MESSAGE_BADBORDERSTYLE, value));
         }
    }
    
}
