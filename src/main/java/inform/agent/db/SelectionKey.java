/*
 * Builds a comparable byte key from a parameter list plus an optional link-relation byte block, so
 * that equal parameter values give equal keys for lookups. For each parameter, build appends a
 * flag byte for ignored, then a flag byte for null, then the values encoded by their SQL type; the
 * link-relation bytes come last. equals, hashCode and toString look only at the first size bytes,
 * so spare capacity in the growing array never affects them.
 */
package inform.agent.db;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.common.Empty;

import java.util.Arrays;

public class SelectionKey
{
    /**
     * The key depends on the order in which values() returns the parameters, so the same values in
     * another order give a different key.
     */
    static public SelectionKey build(ParametersList parameters, byte[] linkRelation)
    {
        SelectionKey key = new SelectionKey();
        for (Parameter p : parameters.values()) {
            key.addParam(p);
        }
        if (linkRelation != null) {
            key.addBytes(linkRelation);
        }
        return key;
    }
    
    
    private void addParam (Parameter param)
    {
        // An ignored parameter adds only the byte 1. A null one adds the bytes 0 and 1. Neither
        // has its value encoded.
        boolean ignored = param.getIsIgnored ();
        addBool(ignored);
        if (ignored) {
            return;
        }
    
        boolean isnull = param.getIsNull ();
        addBool(isnull);
        if (isnull) {
            return;
        }
    
        SqlDataType type = param.getDataType ().toSqlDataType ();
        Object value = param.getRawValue ();
        // Array elements are encoded one after another with no count in front of them.
        if (value instanceof Object[]) {
            for (Object v : ((Object[]) value)) {
                addParamValue (type, v);
            }
        }
        else {
            addParamValue (type, value);
        }
    }
    
    private void addParamValue (SqlDataType type, Object value)
    {
        switch (type) {
            case BOOLEAN:
                addBool (ValueCaster.toBoolean (value));
                break;
            case INTEGER:
                addInt (ValueCaster.toInt (value));
                break;
            case DOUBLE:
            case DATE_TIME:
            case TIMESTAMP:
                // Date-time and timestamp values are keyed by their double form, the same as plain
                // doubles.
                addDouble (ValueCaster.toDouble (value));
                break;
            case UNICODE:
            case STRING:
                // Strings are written as UTF-8 bytes after a length prefix, so the boundary
                // between adjacent strings is kept.
                byte[] bytes = ValueCaster.toString (value).getBytes (TaggedWriter.UTF8);
                // The byte length, not the character count, is the prefix, so multi-byte
                // characters are accounted for.
                addInt (bytes.length);
                addBytes (bytes);
                break;
            // Any SQL type without a case here makes key building fail with
            // UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException ("Not supported yet: " + type);
        }
    }
    
    private void addBool (boolean value)
    {
        need(1);
        data[size] = value ? (byte) 1 : (byte) 0;
        ++size;
    }
    
    private void addInt (int value)
    {
        need(4);
        LittleEndian.setInteger(value, data, size);
        size += 4;
    }
    
    private void addDouble (double value)
    {
        need(8);
        LittleEndian.setDouble(value, data, size);
        size += 8;
    }
    
    private void addBytes(byte[] value)
    {
        int length = value.length;
        need(length);
        System.arraycopy(value, 0, data, size, length);
        size += length;
    }
    
    /**
     * Grows the array only when size + sz exceeds capacity. Capacity is first raised to at least
     * 32, then repeatedly to (capa + 1) * 2 until it fits. For example, an empty key that needs 40
     * bytes goes 0 → 32 → 66.
     */
    private void need(int sz)
    {
        int need = size + sz;
        int capa = this.data.length;
        if (need <= capa) {
            return;
        }
        
        if (capa < MINIMAL_CAPACITY) {
            capa = MINIMAL_CAPACITY;
        }
        while (capa < need) {
            capa = (capa + 1) * 2;
        }
        data = Arrays.copyOf(data, capa);
    }
    
    @Override
    public boolean equals (Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass () != o.getClass ())
        {
            return false;
        }
        SelectionKey that = (SelectionKey) o;
        if (that.size != this.size)
        {
            return false;
        }
        for (int i = 0, l = this.size; i != l; ++i) {
            if (this.data[i] != that.data[i])
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode ()
    {
        int result = 1;
        for (int i = 0, l = size; i != l; ++i) {
            // Same recurrence as Arrays.hashCode over bytes, but applied only to the used prefix,
            // so it agrees with equals.
            result = 31 * result + this.data[i];
        }
        return result;
    }
    
    @Override
    public String toString ()
    {
        return Strings.bytes2hex(this.data, 0, this.size);
    }
    
    /**
     * Starts as the shared empty array. need replaces it with a copy before the first byte is
     * written, so the shared array itself is never written to.
     */
    private byte[] data = Empty.byteArray;
    private int size;
    private static final int MINIMAL_CAPACITY = 32;
}
