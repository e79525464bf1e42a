/*
 * Adds an optional Format to a TypedValue so the value can be rendered as text. asText returns
 * string values as they are. Any other value is formatted through the stored format, which is
 * created from the data type the first time it is needed.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;

import org.mozilla.javascript.NativeJavaObject;

public class FormattedValue extends TypedValue {


    Format format=null;

    public FormattedValue(DataType dataType, Object value, Format format, int summaryFunction) {
        super(dataType, value, summaryFunction);
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void update(DataType type, Format format) {
        // Replaces both the type and the format together, so a format built for the old type is
        // not kept.
        dataType = type;
        this.format = format;
    }

    public boolean isEmpty() {
        return (value == null || dataType == null || dataType == DataType.NONE);
    }


    /**
     * Only numeric types can count as zero. A null value gives false, and a failed conversion is
     * logged and also gives false.
     */
    public boolean isZero() {
        if (value == null)
            return false;
        try {

            if (dataType != null && dataType.isNumeric()) {
                double v = ValueCaster.toDouble(value);
                return v == 0;
            }
        }
        catch (Throwable ex){
            Core.logger.error(null, ex);
            return false;
        }
        return false;
    }

    public String asText() throws InformException {
        if (isEmpty())
            return null;

        if (value instanceof String)
            return (String) value;

        if (value instanceof NativeJavaObject) {
            Object jo = ((NativeJavaObject)value).unwrap();
            if (jo instanceof String)
                return (String) jo;
        }

        // The format created here is stored in the field and reused by later calls.
        if (format == null)
            format = FormatManager.createFormat(0, dataType, null);

        return format.format(value);
    }


}
