/*
 * Static helpers that convert between ODF attribute strings and numbers, colours and booleans.
 * Sizes are parsed into centimetres, while the string writers take millimetres and emit "cm" or
 * "pt" text; the number and boolean parsers return 0 or false for null instead of throwing.
 */
package inform.agent.schemes.converters.odg.content;

import java.awt.Color;

public class OdgUtils {
    
    public static final double CM_TO_PT = 28.3465;   //Constant to CM -> PT
    public static final double PT_TO_CM = 0.3527;
    public static final double TABLE = 0.62240969;
    /**
     * Parse value to size cm value; a value in in, mm or pt is converted to cm
     * @param value String value
     * @return cutted size
     */
    public static double parseSizeValue(String value) {
        // Examples: "1in" gives 2.54, "5mm" 0.5, "12pt" about 0.423; a value with none of these
        // units must contain "cm", or indexOf returns -1 and substring throws.
        if (value.endsWith("in"))
            return Double.parseDouble(value.substring(0, value.length() - 2)) * 2.54;
        if (value.endsWith("mm"))
            return Double.parseDouble(value.substring(0, value.length() - 2)) / 10;
        if (value.endsWith("pt"))
            return Double.parseDouble(value.substring(0, value.length() - 2)) * 2.54 / 72;
        return Double.parseDouble(value.substring(0, value.indexOf("cm")));
    }
    
    public static double parsePercentValue(String value) {
        // "50%" gives 50.0; the number is not divided by 100.
        return Double.parseDouble(value.substring(0, value.indexOf("%")));
    }
    
    public static double parseParagraphValue(String value) {
        return Double.parseDouble(value.substring(0, value.indexOf("pt")));
    }
    /*
     * =========================================================================
     *  #Inline converters
     * =========================================================================
     */
    public static double asCentimeters(double millimeter) { return millimeter / 10; }
    
    public static double asMillimeters(double centimeters) { return centimeters * 10; }
    
    public static Color asColor(String value){
        // Color.decode throws NumberFormatException for text it cannot read as a number, so only
        // null and "transparent" are handled without it.
        if (value == null || value.equals("transparent")) {
            return null;
        }
        
        //return color by hex
        return Color.decode(value);
    }

    public static int asInteger(String value) {
        if(value == null)
            return 0;
        return Integer.parseInt(value);
    }
    
    public static String asString(Number number) { return String.valueOf(number); }
    
    /**
     * Input is in millimetres: 10 becomes 1 cm and then about "28.3465pt"; -1 is replaced by 0.1
     * first.
     */
    public static String asStringWithPoint(double value) { 
        if (value == -1) {
            value = 0.1;
        }
        
        double num = asCentimeters(value);
        return String.valueOf(num * OdgUtils.CM_TO_PT).concat("pt"); 
    } 
    
    /**
     * Input is in millimetres: 25 gives "2.5cm", and -1 gives "0.0cm".
     */
    public static String asStringWithCentimeter(double value) { 
        if (value == -1) {
            value = 0;
        }
        double num = asCentimeters(value);
        return String.valueOf(num).concat("cm"); 
    } 
    
    public static String asPercent(double value) { 
        return String.valueOf(value).concat("%");
    } 
    
    public static String asStringWithPercent(double value) { 
        // Maps 0 to 255 inversely onto 100 to 0 percent, rounding up: 0 gives "100%", 255 "0%",
        // 128 "50%".
        int percent = (int)Math.ceil(100 - ((value / 255)  * 100));
        return String.valueOf(percent).concat("%"); 
    } 
    
    public static String getColor(Color color) { 
        if (color == null) {
            return "#000000";
        } else {
            // Masks off the alpha byte and prints six lowercase hex digits, e.g. pure red gives
            // "#ff0000"; null maps to black here but to white in getColorGradient.
            return String.format("#%06x", color.getRGB() & 0x00FFFFFF);
        }
    }

    public static String getColorGradient(Color color) { 
        if (color == null) {
            return "#FFFFFF";
        } else {
            return String.format("#%06x", color.getRGB() & 0x00FFFFFF);
        }
    }
    
    public static double asDouble(String value) {
        if (value == null) {
            return 0.0;
        }
        return Double.parseDouble(value);
    }
    
    public static byte asByte(String value) {
        if (value == null) {
            return  0;
        }
        return Byte.parseByte(value);
    }
    
    public static boolean asBoolean(String value) {
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }
    
    
}
