/*
 * Formats doubles for NumberConverter with Rhino's FastDtoa for finite values. It falls back to
 * Double.toString for NaN, infinities, or when FastDtoa returns null. setAsDefault installs it
 * once as the shared converter.
 */
package inform.agent;

import inform.adt.NumberConverter;

import org.mozilla.javascript.v8dtoa.FastDtoa;

public class SmartNumberConverter extends NumberConverter
    {

        public static void setAsDefault ()
            {
            // Checked only when assertions are enabled.
            assert NUMBER_CONVERTER == null;
            NUMBER_CONVERTER = new SmartNumberConverter();
            }

        @Override
        protected String doubleToStringImpl(double value) {
            if (isFinite(value)) {
                String result = FastDtoa.numberToString(value);
                if (result != null)
                    return result;
            }
            return Double.toString(value);
            }
        
        public static boolean isFinite (double d)
            {
            return Double.isFinite(d);
            }

        }
