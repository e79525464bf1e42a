/*
 * Exposes string helpers to Rhino scripts as a "Strings" object. The constructor registers each
 * listed name as a JS function property. Rhino binds static methods with the (Context, Scriptable,
 * Object[], Function) signature as variadic functions that receive the raw arguments. It binds
 * instance methods with typed parameters, converting the JS values before the call. So format and
 * formatFloat check their argument counts themselves, while the other helpers rely on Rhino's
 * conversion, and every result is wrapped with Context.javaToJS.
 */
package inform.agent.scripts;

import inform.adt.InformException;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class StringsLibrary extends ScriptableObject {

    /**
     * Every name here must match a public method of this class, or defineFunctionProperties fails
     * at construction.
     */
    private static final String[] availJSFunctionsNames = new String[]{
        "format",
        "trimLeft",
        "trimRight",
        "trimAll",
        "left",
        "replace",
        "upper",
        "lower",
        "chr",
        "right",
        "formatFloat"
    };

    public StringsLibrary(Scriptable scope)
    {
        setParentScope(scope);
        defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
    }

    @Override
    public String getClassName()
    {
        return "Strings";
    }

    /**
     * The first argument is the format string, and every remaining argument is passed unchanged to
     * AsmoFormatter.
     */
    public static Object format(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        if (args.length == 0)
        {
            Context.reportRuntimeError("Неверное количество аргументов");
            return null;
        }

        String formatStr = (String)Context.jsToJava(args[0], String.class);
        Object[] formatArgs = Arrays.copyOfRange(args, 1, args.length);

        AsmoFormatter f = new AsmoFormatter(formatStr, formatArgs);

        return Context.javaToJS(f.execute(), thisObj);
    }

    /**
     * Built once and shared by all formatFloat calls: French locale symbols with a space as
     * grouping separator and a dot as decimal separator, so 1234567.891 with "#,##0.00" gives "1
     * 234 567.89".
     */
    private static final DecimalFormatSymbols defaultSymbols = getDefaultSymbols();

    private static DecimalFormatSymbols getDefaultSymbols()
    {
        DecimalFormatSymbols result = new DecimalFormatSymbols(Locale.FRENCH);
        result.setGroupingSeparator(' ');
        result.setDecimalSeparator('.');

        return result;
    }

    /**
     * Expects exactly a pattern and a number. Double quotes in the pattern become single quotes,
     * DecimalFormat's literal quote. Any exponent part such as "E+000" or "e-##" is reduced to
     * "E0", so "0.00E+000" becomes "0.00E0".
     */
    public static Object formatFloat(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        if (args.length != 2)
        {
            Context.reportRuntimeError("Неверное количество аргументов");
            return null;
        }

        String formatStr = (String)Context.jsToJava(args[0], String.class);
        formatStr = formatStr.replace('"', "'".charAt(0)).replaceAll("[eE][\\+\\-]?[#0]+", "E0");
        double value = (double)Context.jsToJava(args[1], Double.class);

        DecimalFormat f = new DecimalFormat(formatStr, defaultSymbols);
        // Sets the group size to three digits, overriding the spacing written in the pattern.
        f.setGroupingSize(3);

        return Context.javaToJS(f.format(value), thisObj);
    }

    /**
     * Skips leading characters for which Character.isWhitespace is true, and an empty or
     * all-whitespace string yields "". trimAll uses String.trim instead, which strips every char
     * up to U+0020, so the two differ on Unicode spaces and on controls such as U+0000.
     */
    public Object trimLeft(String text)
    {
        int i;

        for (i = 0; i < text.length() && Character.isWhitespace(text.charAt(i)); i++);

        if (i < text.length())
            return Context.javaToJS(text.substring(i), this);
        else
            return Context.javaToJS("", null);
    }

    /**
     * Scans back to the last non-whitespace character and keeps everything up to it: "ab  " gives
     * "ab".
     */
    public Object trimRight(String text)
    {
        int i;

        for (i = text.length() - 1; i >= 0 && Character.isWhitespace(text.charAt(i)); i--);

        if (i >= 0)
            return Context.javaToJS(text.substring(0, i+1), this);
        else
            return Context.javaToJS("", this);
    }

    public Object trimAll(String text)
    {
        return Context.javaToJS(text.trim(), this);
    }

    /**
     * Returns the first n characters, or the whole text when n exceeds its length. An n of 0 gives
     * "" and a negative n throws InformException.
     */
    public Object left(String text, int n) throws InformException
    {
        if (n < 0)
            throw new InformException("Второй аргумент не может быть отрицательным числом");

        if (n > text.length())
            return Context.javaToJS(text, this);
        else
            return Context.javaToJS(text.substring(0, n), this);
    }

    /**
     * Mirrors left from the end: "abcdef" with n = 2 takes the substring from length - n and
     * yields "ef".
     */
    public Object right(String text, int n) throws InformException
    {
        if (n < 0)
            throw new InformException("Второй аргумент не может быть отрицательным числом");

        if (n > text.length())
            return Context.javaToJS(text, this);
        else
            return Context.javaToJS(text.substring(text.length() - n, text.length()), this);
    }

    public Object replace(String text, String src, String dest)
    {
        return Context.javaToJS(text.replace(src, dest), this);
    }

    public Object upper(String text)
    {
        return Context.javaToJS(text.toUpperCase(), this);
    }

    public Object lower(String text)
    {
        return Context.javaToJS(text.toLowerCase(), this);
    }

    /**
     * Casts the code to one byte, keeping its low 8 bits, and decodes it as windows-1251, so 0x141
     * and 0x41 give the same character.
     */
    public Object chr(int ch) throws UnsupportedEncodingException
    {
        byte[] strBytes = {(byte)ch};

        return Context.javaToJS(new String(strBytes, "windows-1251"), this);
    }

    /**
     * Applies only the quote substitution that formatFloat performs, without the exponent rewrite.
     */
    public static String convertClientFormatStrToServer(String format)
    {
        return format.replace('"', "'".charAt(0));
    }
}
