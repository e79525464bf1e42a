/*
 * Formats a printf-like pattern string against an argument array and produces one string. execute
 * walks the pattern and copies plain text. For each '%' spec it reads an optional argument index
 * ("n:"), a '-' flag, a width (digits or '*'), a precision (".digits" or ".*") and a type letter,
 * then turns the chosen argument into text. addBuf lays that text into the output with its sign,
 * the width padding from applyWidth and any precision zeros. Specs without an index take arguments
 * in order, each '*' consumes one argument before the value, and bad specs or missing arguments
 * raise an Exception whose message comes from createExceptionString.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.SmartNumberConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AsmoFormatter {
    /**
     * The pattern. execute reads it from the start on every call and keeps no state between calls,
     * so it can be run more than once.
     */
    private String format;
    /**
     * Arguments are addressed by zero-based index. Character, Number and String values produce
     * text, and an argument of any other type makes its spec write nothing.
     */
    private Object[] args;
    /**
     * Error codes that createExceptionString turns into a message.
     */
    private final static int INVALID_FORMAR_ERROR = 1;
    private final static int ARGUMENT_MISSING_ERROR = 2;

    public AsmoFormatter(String _format, Object[] _args) {
        format = _format;
        args = _args;
    }

    /**
     * Accepts ASCII digits only.
     */
    private static boolean charIsNumber(char ch) {
        return ((ch >= '0') && (ch <= '9'));
    }


    /**
     * Accepts every char from 'A' to 'z', which includes both cases of letter and the few symbols
     * lying between 'Z' and 'a'. execute upper-cases the char, and a symbol then falls through the
     * type switches to the invalid-format exception for Character, Number and String arguments.
     */
    private static boolean charIsLetter(char ch) {
        return ((ch >= 'A') && (ch <= 'z'));
    }

    /**
     * The message embeds the whole pattern, since execute always passes format as further. An
     * unknown code gives an empty message.
     */
    private static String createExceptionString(int code, String further) {
        switch (code) {
            case INVALID_FORMAR_ERROR:
                return "Format '" + further + "' invalid or incompatible with argument";
            case ARGUMENT_MISSING_ERROR:
                return "'No argument for format  '" + further + "'";
            default:
                return "";
        }
    }

    /**
     * Writes only the leading padding, never the text. The padded length is the larger of the
     * digit count and the precision, because precision zeros are added later. 'S' is the
     * exception: there precision cuts text rather than lengthening it.
     */
    private void applyWidth(StringBuilder buff, int numChar, int negitive,
                    char formatChar, int precision, int width) {
        int max = ((precision == -1) || (precision <= numChar) || (formatChar == 'S')) ? numChar : precision;
        // The sign counts toward the width, so "-42" with width 5 gets two pad chars. 'D' pads
        // with zeros, placed after the sign, and all other types pad with spaces.
        if ((width != -1) && (width > max + negitive))
            for (int i = max + 1 + negitive; i <= width; i++)
                buff.append((formatChar == 'D') ? '0' : ' ');
    }

    /**
     * ch is the converted text. itemLen and strLen are -1 at every call here, so numChar starts as
     * the text length. For non-'S' types a leading '-' is split off, and numChar then counts
     * digits only. Example: "%8.5D" with -42 gives numChar 2, then 2 width zeros after the sign,
     * then 3 precision zeros, producing "-0000042".
     */
    private void addBuf(String ch, StringBuilder buff, char formatChar, int itemLen, int strLen,
                        boolean leftJustification, int precision, int width) {
        int numChar = (strLen == -1) ? ch.length() : strLen;
        if ((itemLen > -1) && (numChar > itemLen))
            numChar = itemLen;
        int index = 0;
        int negitive = 0;
        if (!ch.isEmpty() && (ch.charAt(index) == '-') && (formatChar != 'S')) {
            numChar--;
            negitive = 1;
        }
        // Right justification pads before the text. A left-justified item is padded with spaces
        // after it.
        int start = buff.length();
        if (!leftJustification && (formatChar != 'D')) applyWidth(buff, numChar, negitive, formatChar, precision, width);
        // For 'U' the sign is not written here and index stays 0, so the '-' remains part of the
        // text appended below.
        if ((negitive == 1) && (formatChar != 'U')) {
            index++;
            buff.append('-');
        }
        if (!leftJustification && (formatChar == 'D')) applyWidth(buff, numChar, negitive, formatChar, precision, width);
        // Precision zeros go between the sign and the digits to reach precision digits, so ".4" on
        // "7" gives "0007". 'S' and 'G' never get them.
        if ((precision != -1) && (precision > numChar) && (formatChar != 'S') && (formatChar != 'G'))
            for (int i = numChar + 1; i <= precision; i++) {
                buff.append('0');
            }
        // For 'S', precision keeps just the first precision chars. The String branch of execute
        // resets a precision longer than the string to -1, so substring stays in range there.
        if ((formatChar == 'S') && (precision != -1))
            buff.append(ch.substring(index, index + precision));
        else
            buff.append(ch.substring(index));
        // Left justification pads with spaces after the text until this item spans width chars.
        // 'D' gets spaces here too, not zeros.
        if (leftJustification)
            for (int i = buff.length() - start; i < width; i++)
                buff.append(' ');
    }


    /**
     * Returns the formatted string, or "" for an empty pattern. A '%' that ends the pattern, or a
     * spec whose type position holds no letter, stops the scan and returns what was built so far.
     * A non-finite number returns only that number's text.
     */
    public String execute() throws Exception {
        if (format.isEmpty()) return "";
        // Starts at -1 so the first spec's increment selects argument 0.
        int argsIndex = -1;
        int i = 0;
        StringBuilder buffer = new StringBuilder();
        while (i < format.length()) {
            if (!(format.charAt(i) == '%')) {
                buffer.append(format.charAt(i));
                i++;
                continue;
            }
            i++;
            // "%%" writes a single '%'.
            if ((i < format.length()) && (format.charAt(i) == '%')) { // %%
                buffer.append('%');
                i++;
                continue;
            }

            if (i >= format.length())
                break;
            // Holds the width: -1 means none, -2 means it is taken from an argument, otherwise it
            // is the digits given.
            int d = -1;
            argsIndex++;
            if (charIsNumber(format.charAt(i))) {
                String num = "";
                while ((i < format.length()) && charIsNumber(format.charAt(i))) {
                    num += format.charAt(i);
                    i++;
                }
                // A digit run too long for an int makes parseInt throw NumberFormatException out
                // of execute.
                int firstNumber = Integer.parseInt(num);
                // The index is zero-based and used as is: "%2:D" formats args[2], and later specs
                // without an index go on from 3.
                if ((i < format.length()) && (format.charAt(i) == ':')) { // Number is argument index
                    i++;
                    argsIndex = firstNumber;
                } else { // argument index can be skiped
                    d = firstNumber;
                    if (d < 0) d = -1;
                }
            } else if (format.charAt(i) == ':') {// argument index can be skiped
                // A ':' with no number before it selects argument 0.
                argsIndex = 0;
                i++;
            }
            if (i >= format.length())
                break;
            boolean leftJustification;
            if (format.charAt(i) == '-') {
                leftJustification = true;
                i++;
            } else
                leftJustification = false;
            // '*' replaces any width taken from the leading number. The actual width is read from
            // an argument further down.
            if (format.charAt(i) == '*') { // width on next argument
                d = -2;
                i++;
            } else if (charIsNumber(format.charAt(i))) {
                StringBuilder num = new StringBuilder();
                while ((i < format.length()) && charIsNumber(format.charAt(i))) {
                    num.append(format.charAt(i));
                    i++;
                }
                if (num.length() > 0) {
                    d = Integer.parseInt(num.toString());
                }
            }
            int precision;
            // Precision -1 means none and -2 means it is taken from an argument.
            if (format.charAt(i) == '.') { // precision
                i++;

                if (i >= format.length())
                    break;
                if (format.charAt(i) == '*') { // precision in next argument
                    precision = -2;
                    i++;
                } else {
                    StringBuilder num = new StringBuilder();
                    while ((i < format.length()) && charIsNumber(format.charAt(i))) {
                        num.append(format.charAt(i));
                        i++;
                    }
                    // An empty digit run, as in "%.D", fails to parse. The error is logged and the
                    // spec runs without precision.
                    try {
                        precision = Integer.parseInt(num.toString());
                        if (precision < 0)
                            precision = -1;
                    } catch (Exception e) {
                        Core.logger.error(null, e);
                        precision = -1;
                    }
                }
            } else
                precision = -1;

            // Type letters are matched in upper case, so "%d" and "%D" behave the same.
            if (charIsLetter(format.charAt(i))) {
                char formatChar = Character.toUpperCase(format.charAt(i));

                i++;
                int width;
                // A width argument must be a whole-valued Number. A negative value toggles
                // justification and uses its magnitude, so -6 means width 6 with the '-' flag
                // flipped. The width argument is consumed before the precision argument, and both
                // come before the value.
                if (d == -2) {
                    if (argsIndex >= args.length)
                        throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                    if (args[argsIndex] instanceof Number
                            && ((Number) args[argsIndex]).doubleValue() == Math.rint(((Number) args[argsIndex]).doubleValue())) {
                        width = ((Number) args[argsIndex]).intValue();
                        if (width < 0) {
                            leftJustification = !leftJustification;
                            width = -width;
                        }
                        argsIndex++;
                    } else {
                        throw new Exception(createExceptionString(INVALID_FORMAR_ERROR, format));
                    }
                } else {
                    width = d;
                }
                // A precision argument passes the same whole-number check but keeps its sign.
                if (precision == -2) {
                    if (argsIndex >= args.length)
                        throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                    if (args[argsIndex] instanceof Number
                            && ((Number) args[argsIndex]).doubleValue() == Math.rint(((Number) args[argsIndex]).doubleValue())) {
                        precision = ((Number) args[argsIndex]).intValue();
                        argsIndex++;
                    } else
                        throw new Exception(createExceptionString(INVALID_FORMAR_ERROR, format));
                }


                // The value argument follows any width or precision arguments consumed above.
                if (argsIndex >= args.length)
                    throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                Object currentArg = args[argsIndex];
                boolean overwrite = false;

                // A Character formats only under 'S'. continue goes straight to the next pattern
                // char, since i is already past the type letter.
                if (currentArg instanceof Character) {
                    if (formatChar == 'S') {
                        addBuf(Character.toString((Character) currentArg), buffer, formatChar,
                                -1, -1, leftJustification, precision, width);
                        continue;
                    } else
                        throw new Exception(createExceptionString(INVALID_FORMAR_ERROR, format));
                } else if (currentArg instanceof Number) {
                    Number arg = (Number)currentArg;
                    // A NaN or infinite value makes execute return just that number's toString,
                    // dropping all text built so far.
                    if (!SmartNumberConverter.isFinite(arg.doubleValue())) {
                        return arg.toString();
                    }
                    // A precision above 18 drops to 15 for 'G' and 'E', and to 2 for every other
                    // type.
                    if ((formatChar == 'G') || (formatChar == 'E'))
                        precision = (precision > 18)?15:precision;
                    else {
                        precision = (precision > 18)? 2 : precision;
                    }

                    // The decimal point is always '.' and the group separator a space, whatever
                    // the default locale.
                    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                    decimalFormatSymbols.setDecimalSeparator('.');
                    decimalFormatSymbols.setGroupingSeparator(' ');
                    String fmtStr = "";
                    java.text.DecimalFormat df = null;
                    String val = "";
                    switch (formatChar) {
                        case 'D':
                            // 'D' and 'U' truncate to a long, so 3.9 gives "3" and -3.9 gives
                            // "-3".
                            val = Long.toString(arg.longValue());
                            break;
                        case 'U':
                            val = Long.toString(arg.longValue());
                            break;
                        case 'E':
                            // Builds a scientific pattern with precision significant digits.
                            // Precision 3 gives "0.00E0", so 12345 prints as "1.23E4".
                            fmtStr = "0.";
                            precision = (precision == -1) ? 15 : precision;
                            for (int j = 0; j < precision-1; j++)
                                fmtStr += "0";
                            fmtStr += "E0";
                            df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                            val = df.format(arg.doubleValue());
                            break;
                        case 'G':
                            precision = (precision == -1) ? 15 : precision;
                            // The scientific branch needs the integer part's text to be longer
                            // than precision and the value to be below .00001. It then prints with
                            // at most one fraction digit, so precision 3 prints -12345 as
                            // "-1.2E4".
                            if ((Integer.toString(arg.intValue()).length() > precision) && (arg.doubleValue() < .00001)) {
                                fmtStr += "0.#E0";
                                df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                val = df.format(arg.doubleValue());
                                break;
                            } else {
                                // Otherwise the pattern has precision optional fraction digits, so
                                // trailing zeros vanish. With precision 3, 2.5 prints as "2.5" and
                                // 2.71828 as "2.718.
                                for (int j = 0; j < precision; j++)
                                    fmtStr += "#";
                                fmtStr = "." + fmtStr;
                                fmtStr = "0" + fmtStr;
                                for (int j = 0; j < 17; j++)
                                    fmtStr = "#" + fmtStr;
                            }

                            df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                            val = df.format(arg.doubleValue());
                            break;
                        case 'F':
                            // 'F' forces exactly precision fraction digits, 2 by default: 3.14159
                            // gives "3.14" and 2 gives "2.00".
                            precision = (precision == -1)? 2 : precision;
                            for (int j = 0; j < precision; j++)
                                fmtStr += "0";
                            fmtStr = "." + fmtStr;
                            fmtStr = "0" + fmtStr;
                            for (int j = 0; j < 17; j++)
                                fmtStr = "#" + fmtStr;
                            df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                            val = df.format(arg.doubleValue());
                            break;
                        case 'N':
                        case 'M':
                            // 'M' always builds its pattern with two decimals. 'N' uses precision,
                            // 2 by default.
                            if (formatChar == 'M')
                                for (int j = 0; j < 2; j++)
                                    fmtStr += "0";
                            else {
                                precision = (precision == -1)? 2 : precision;
                                for (int j = 0; j < precision; j++)
                                    fmtStr += "0";
                            }
                            fmtStr = "." + fmtStr;
                            fmtStr = "0" + fmtStr;
                            for (int j = 0; j < 17; j++)
                                fmtStr = "#" + fmtStr;
                            df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                            // Groups of three are joined by spaces, so 1234567.891 under 'N' gives
                            // "1 234 567.89".
                            df.setGroupingSize(3);
                            df.setGroupingUsed(true);
                            val = df.format(arg.doubleValue());
                            break;
                        case 'X':
                            // A value with a fraction gives Java's hex floating form. Otherwise it
                            // gives hex of the whole value, and negative ints show as 32-bit two's
                            // complement.
                            if (arg.doubleValue() - arg.longValue() != 0)
                                val = Double.toHexString(arg.doubleValue());
                            else
                                val = arg.longValue() == arg.intValue() ? Integer.toHexString(arg.intValue()) : Long.toHexString(arg.longValue());
                            break;
                        default:
                            throw new Exception(createExceptionString(INVALID_FORMAR_ERROR, format));
                    }
                    if (!val.isEmpty())
                        addBuf(val, buffer, formatChar, -1, -1, leftJustification, precision, width);
                } else if (currentArg instanceof String) {
                    // String arguments accept 'S' and 'D' only. Any other letter raises the
                    // invalid-format exception.
                    switch (formatChar) {
                        case 'S':
                            String arg = String.valueOf(currentArg);
                            // A precision past the string length is dropped, so "%.9S" of "abc"
                            // prints all of it, while "%.2S" prints "ab".
                            if (precision > arg.length())
                                precision = -1;
                            addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                            break;
                        case 'D':
                            // A 'D' string must parse as a long, or NumberFormatException
                            // propagates.
                            arg = String.valueOf(Long.parseLong((String)currentArg));
                            // Here precision never adds zeros: "%.5D" of "42" prints "42", unlike
                            // the Number path, which prints "00042".
                            if (precision > arg.length())
                                precision = -1;
                            addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                            break;
                        default:
                            throw new Exception(createExceptionString(INVALID_FORMAR_ERROR, format));
                    }
                }
            } else
                break;
        }
        return buffer.toString();
    }
}
