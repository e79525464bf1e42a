/*
 * Formats doubles as text, printing whole values through Long.toString and delegating all others
 * to an installable converter, and rounds values to a power of ten.
 */
package inform.adt;

/**
 * Convert number to string, override for different behavior.
 */
public abstract class NumberConverter {

    protected static NumberConverter NUMBER_CONVERTER;

    public static String doubleToString(double value) {
        long lvalue = (long)value;
        double intPart = (double)lvalue;
        if ( intPart==value ) { // optimizing to long
            return Long.toString(lvalue);
        }
        if ( NUMBER_CONVERTER != null )
            return NUMBER_CONVERTER.doubleToStringImpl(value);
        else
            return Double.toString(value) ;
    }

    /**
     * digits is the exponent of ten: digits=-2 rounds 3.14159 to 3.14 and digits=2 rounds 1250 to
     * 1300. The magnitude is rounded and the sign restored afterwards.
     */
    public static double simpleRoundTo(double value, int digits) {
        final double shift = Math.pow(10,-digits);
        double v = Math.abs( value*shift );
        double vi = Math.floor(v);
        double frac = v - vi;
        if ( frac > 0.4999999 ) {
            vi += 1.0;
        }
        final double r = vi/shift;
        return value < 0 ? -r : r;
    }

    protected abstract String doubleToStringImpl(double value);

    protected static void setNUMBER_CONVERTER(NumberConverter converter) {
        NUMBER_CONVERTER = converter;
    }
}
