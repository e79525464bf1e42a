/*
 * Wraps java.util.zip.CRC32 as a script object with a "value" property and the reset and update
 * functions. update feeds one datasource field or number per call into the running checksum as
 * UTF-8 text. value reads the current 32-bit CRC, and reset starts over. The result therefore
 * depends on both the values and the order of update calls.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.types.ValueCaster;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TCRC32 extends ScriptableObject {
    private static final String[] availJSPropertiesNames = new String[]{"value"};
    private static final String[] availJSFunctionsNames = new String[]{"reset", "update"};

    public TCRC32(Scriptable scope) {
        setParentScope(scope);
        // Rhino resolves the property name to the getValue getter, so scripts read the checksum
        // through "value".
        for (String s: availJSPropertiesNames)
            defineProperty(s, TCRC32.class, 0);
        defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
        crc = new CRC32();
    }

    @Override
    public String getClassName() {
        return "TCRC32";
    }

    /**
     * Transient, so the checksum state is left out of Java serialization of this ScriptableObject.
     */
    transient CRC32 crc;

    public void reset() {
        crc.reset();
    }

    public static void update(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws Exception, UnsupportedEncodingException {
        TCRC32 self = (TCRC32) thisObj;

        if (args.length != 1)
            throw new Exception("Должен быть только один аргумент -- число или поле");

        // A null argument counts as a field, and with fval null that call leaves the checksum
        // unchanged.
        boolean isField = (args[0] == null || (args[0] instanceof DatasourceField));
        DatasourceField fval = isField ? (DatasourceField) args[0] : null;
        final double nval = isField ? 0 : ValueCaster.toDouble(args[0]);

        if (isField) {
            if (fval != null)
                try {
                    if (fval.getIsNull())
                        self.crc.update(0);
                    else
                        switch (fval.getDataType()) {
                            case BOOLEAN:
                            case FLOAT:
                            case METATREE_NODE:
                            case PRIMARY_KEY:
                            case INTERVAL:
                            case INTEGER:
                                final NumericField nfield;
                                nfield = (NumericField) fval;
                                final double nf = nfield.getAsNumber();
                                // Numbers are hashed as fixed-width text, with eight decimals
                                // padded to 15 characters. Values that differ only beyond the
                                // eighth decimal therefore give the same checksum.
                                self.crc.update(String.format("%15.8f", nf).getBytes("UTF-8"));
                                break;
                            case STRING:
                            case UNICODE:
                            case DATE_TIME:
                            case DIRECTORY:
                            case GEOMETRY:
                            case BLOB:
                                final String sf = fval.getAsString();
                                if (sf != null) {
                                    self.crc.update(sf.getBytes("UTF-8"));
                                }
                                break;
                            // File fields add nothing to the checksum.
                            case FILE:
                                break;
                            case BIG_NUMBER:
                            default: {
                                final String S = fval.getAsString();
                                if (S != null)
                                    self.crc.update(S.getBytes("UTF-8"));
                            }
                            break;
                        }
                } catch (Exception ignore) {
                    // Any failure while reading the field is logged and swallowed, so the checksum
                    // keeps only the bytes added before the failure.
                    Core.logger.error(null, ignore);
                }
        } else
            self.crc.update(String.format("%18.8f", nval).getBytes("UTF-8"));
    }

    public long getValue() {
        return crc.getValue();
    }
}
