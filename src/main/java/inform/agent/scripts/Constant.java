/*
 * Represents a named, typed constant that scripts read and write through properties such as value,
 * asNumber and isInherited and through clear and addValue. Java code reads it back through the
 * JNI_ accessors. A value is either a single object or an Object[] built by addValue, and an
 * ignored flag makes readers treat it as absent. Script writes mark the constant as actual,
 * meaning set here rather than inherited, and as modified when its id is non-negative. setOrgValue
 * takes a snapshot that setIsInherited restores when the constant goes back to inherited.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.DateFunction;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Constant extends ScriptableObject implements ScriptableValue, IntegerHash.Entry {

    private final int id;
    private DataType constantType;
    private DataType dataType;      // constant's data type
    /**
     * Holds a single value or, after addValue, an Object[] of cast values; readers disregard it
     * while isIgnored is set.
     */
    Object value;
    private boolean isIgnored;
    private String name;
    private boolean actual;         // isInherited status (false = inherited and not presented in script)
    private boolean modified = false;  // "modified" flag
    /**
     * Becomes true once addValue has replaced the value, so later adds append; plain assignment,
     * setRawValue and setIgnored reset it.
     */
    private boolean add_multiple = false;
    /**
     * Guards the one-time snapshot kept in orgIsIgnored and orgValue.
     */
    private boolean isOrgValueValid = false;
    private boolean orgIsIgnored;
    private Object orgValue;

    Constant(Scriptable parentScope, int id) {
        setParentScope(parentScope);
        this.id = id;
        value = null;
        isIgnored = false;
        name = "";
        actual = false;
        // Rhino binds each name to this class's get/set accessor pair, for example asNumber to
        // getAsNumber and setAsNumber; id, name and isNull are read-only.
        for (String s : jsProps)
            defineProperty(s, Constant.class, 0);
        defineProperty("id", getClass(), READONLY);
        defineProperty("name", getClass(), READONLY);
        defineProperty("isNull", this.getClass(), READONLY);
        defineFunctionProperties(availJSFunctionsNames, Constant.class, 0);
    }
    
    
    /**
     * Only the first call records a snapshot, and nothing in this class clears isOrgValueValid, so
     * later calls keep the earliest state.
     */
    void setOrgValue()  {
        if (isOrgValueValid)
            return;
        orgIsIgnored = isIgnored;
        orgValue = value;
        isOrgValueValid = true;
    }
            
    
    boolean isActual() {
        return actual;
    }

    /**
     * Constants with a negative id never carry the modified flag.
     */
    void setModifiedFlag() {
        if (id >= 0)
            modified = true;
    }

    void clearModifiedFlag() {
        if (id >= 0)
            modified = false;
    }

    public boolean isModified() {
        return modified;
    }
    
    /**
     * Drops the stored value and ends any addValue sequence.
     */
    void setIgnored()   {
        add_multiple = false;
        isIgnored = true;        
        if (isIgnored)
            value = null;
    }
    
    public void setActual() {
        actual = true;
    }

    public boolean getIsInherited() {
        return !actual;
    }
    
    /**
     * Switching an actual constant to inherited restores the setOrgValue snapshot, if one exists;
     * the modified flag is set either way.
     */
    public void setIsInherited(boolean v)   {
        if (v && actual && isOrgValueValid)    {
            isIgnored = orgIsIgnored;
            value = orgValue;
        }
        actual = !v;
        setModifiedFlag();
    }
    

    public int getId() {
        return id;
    }

    @Override
    public int key()    {
        return id;
    }
    
    public DataType getDataType() {
        return dataType;
    }
    
    /**
     * Returns 0 when no data type is set, otherwise the data type's SQL type code.
     */
    public int getSqlTypeId()   {
        if (dataType == null) 
            return 0;
        return dataType.toSqlDataType().toInteger();
    }
    
    /**
     * Falls back to the current data type when no type was declared through setConstantType.
     */
    DataType constantType() {
        return constantType != null ? constantType : dataType;
    }
    
    void setConstantType(int dataTypeId) {
        constantType = dataType = DataType.getDataTypeById(dataTypeId);
    }

    void setDataType(int dataTypeId) {
        dataType = DataType.getDataTypeById(dataTypeId);
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A data type of NONE is kept; any other, including null, is replaced.
     */
    void updateDataType(DataType type) {
        if (dataType != DataType.NONE)
            dataType = type;
    }

    /**
     * An id of 0, or one that maps to DateFunction.sfNone, leaves the constant unchanged. Any
     * other function stores its computed date as a DATE_TIME value and clears the ignored flag.
     */
    void setFunction(int f) {
        if (f == 0)
            return;
        DateFunction function = DateFunction.fromID(f);
        if (function == DateFunction.sfNone)
            return;
        dataType = DataType.DATE_TIME;
        value = function.getDate();
        isIgnored = false;
    }
    
    @Override
    public Object getRawValue() {
        if (isIgnored)
            return null;
        else
            return value;
    }

    @Override
    public boolean getIsIgnored() {
        return isIgnored;
    }

    void setIsIgnored(boolean value) {
        setIgnored();
        actual = true;
        setModifiedFlag();
    }

    /**
     * An ignored constant is not null; only an unignored constant with no value is.
     */
    public boolean getIsNull() {
        return (!isIgnored && value == null);
    }
    
   
    public void clear() {
        add_multiple = false;
        actual = true;
        setModifiedFlag();
        value = null;
        setIsIgnored(false);
    }

    /**
     * Stores the value as given, without casting and without touching the actual or modified
     * flags.
     */
    public void setRawValue(Object newValue) {
        value = newValue;
        add_multiple = false;
        isIgnored = false;
    }

    @Override
    public String getClassName() {
        return "Constant";
    }

    public Object getValue() {
        return getRawValue();
    }
        
    /**
     * ValueCaster casts a non-null value to the constant's data type before it is stored; null is
     * stored directly.
     */
    public void setValue(Object v) throws InformException {
        actual = true;
        setModifiedFlag();
        add_multiple = false;
        if (v == null)
            setRawValue(null);
        else
            setRawValue(ValueCaster.getCastedValue(dataType, v));
    }

    /**
     * The first value after a plain write replaces the current one through clear or setValue;
     * later values append, each cast to the data type. The four cases depend on whether the
     * current value is an unignored array and whether the new value is an array. Example: after
     * setValue(5), adding 7 gives 7, adding 8 gives {7, 8}, and adding an Object[] of 9 and 10
     * gives {7, 8, 9, 10}.
     */
    private void internalAddValue(Object value) {
        if (!add_multiple) {
            if (value == null)
                clear();
            else
                setValue(value);
            add_multiple = true;
            return;
        }
        boolean isO = (this.value instanceof Object[]) && !isIgnored;
        boolean isN = value instanceof Object[];
        Object[] array;
        if (!isO && !isN) {
            value = ValueCaster.getCastedValue(dataType, value);
            // An ignored constant contributes nothing, so the new value starts the array alone.
            if (isIgnored)
                array = new Object[]{value};
            else
                array = new Object[]{this.value, value};
        } else if (!isO && isN) {
            // Null elements of the added array stay null without casting.
            if (isIgnored) {
                array = new Object[((Object[]) value).length];
                for (int i = 0; i < ((Object[]) value).length; i++) {
                    Object v = ((Object[]) value)[i];
                    if (v == null)
                        array[i] = null;
                    else
                        array[i] = ValueCaster.getCastedValue(dataType, v);
                }
            } else {
                array = new Object[((Object[]) value).length + 1];
                array[0] = this.value;
                for (int i = 0; i < ((Object[]) value).length; i++) {
                    Object v = ((Object[]) value)[i];
                    if (v == null)
                        array[i + 1] = null;
                    else
                        array[i + 1] = ValueCaster.getCastedValue(dataType, v);
                }
            }
        } else if (isO && !isN) {
            array = new Object[((Object[]) this.value).length + 1];
            for (int i = 0; i < ((Object[]) this.value).length; i++) {
                array[i] = ((Object[]) this.value)[i];
            }
            array[array.length - 1] = ValueCaster.getCastedValue(dataType, value);
        } else {
            array = new Object[((Object[]) value).length + ((Object[]) this.value).length];
            int i;
            for (i = 0; i < ((Object[]) this.value).length; i++)
                array[i] = ((Object[]) this.value)[i];
            for (int j = 0; j < ((Object[]) value).length; j++)
                array[i + j] = ValueCaster.getCastedValue(dataType, ((Object[]) value)[j]);
        }
        // Any append leaves the constant unignored, set locally and marked modified.
        isIgnored = false;
        this.value = array;
        actual = true;
        setModifiedFlag();
    }

    /**
     * Rhino calls this variadic form with all arguments, each added in order. So addValue(1, 2, 3)
     * right after an assignment yields {1, 2, 3}, and a later addValue(4) extends it to four
     * elements.
     */
    public static Object addValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
        Constant self = (Constant) thisObj;
        for (Object a : args)
            self.internalAddValue(a);
        return null;
    }

    // public property to javascript access
    public Object getAsDate() throws InformException {
        // Uses the first element of a multi-value. The JS Date is built through the current
        // thread's Rhino context, so this must run inside one.
        Date d = ValueCaster.toDate(getSingleValue());
        Context cx = Context.getCurrentContext();
        Object[] ctorArgs = {d.getTime()};
        return cx.newObject(this, "Date", ctorArgs);
    }

    /**
     * All the as* setters share setValue, so the value is cast to the constant's data type, not to
     * the type the property name suggests.
     */
    public void setAsDate(Object value) throws InformException {
        setValue(value);
    }

    public double getAsDateValue() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public void setAsDateValue(Object value) throws InformException {
        setValue(value);
    }

    public String getAsString() throws InformException {
        return ValueCaster.toString(getSingleValue());
    }

    public void setAsString(Object value) throws InformException {
        setValue(value);
    }

    public double getAsNumber() throws InformException {
        return ValueCaster.toNumber(getSingleValue()).doubleValue();
    }

    public void setAsNumber(Object value) throws InformException {
        setValue(value);
    }

    public boolean getAsBoolean() throws InformException {
        return ValueCaster.toBoolean(getSingleValue());
    }

    public void setAsBoolean(Object value) throws InformException {
        setValue(value);
    }

    /**
     * Null when ignored or unset; a multi-value yields its first element.
     */
    private Object getSingleValue() {
        if (isIgnored)
            return null;
        if (value == null)
            return null;
        if (value instanceof Object[])
            return ((Object[]) value)[0];
        
        return value;
    }

    // default-public method to java-access - Java Native Interface
    public boolean JNI_isArray() {
        if (isIgnored)
            return false;
        if (value == null)
            return false;
        return value instanceof Object[];
    }

    /**
     * An ignored constant reports no null, while an unset one counts as null.
     */
    public boolean JNI_hasNull() {
        if (isIgnored)
            return false;
        if (value == null)
            return true;
        if (value instanceof Object[]) {
            for (Object v : (Object[]) value)
                if (v == null)
                    return true;
        }
        return false;
    }

    /**
     * Returns null for an ignored or unset constant and a one-element array for a single value.
     * Otherwise it returns the elements converted by ValueCaster, with null elements skipped.
     */
    public int[] JNI_getIntArray() throws InformException {
        if (isIgnored || value == null) {
            return null;
        } else if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            if (JNI_hasNull())
                count--;
            int[] a = new int[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toInt(o);
            }
            return a;
        } else {
            return new int[]{ValueCaster.toInt(value)};
        }
    }

    /**
     * Same conversion as JNI_getIntArray, producing doubles.
     */
    public double[] JNI_getDoubleArray() throws InformException {
        if (isIgnored || value == null) {
            return null;
        } else if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            if (JNI_hasNull())
                count--;
            double[] a = new double[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toDouble(o);
            }
            return a;
        } else {
            return new double[]{ValueCaster.toDouble(value)};
        }
    }

    /**
     * Same conversion as JNI_getIntArray, producing strings.
     */
    public String[] JNI_getStringArray() throws InformException {
        if (isIgnored || value == null) {
            return null;
        } else if (value instanceof Object[]) {
            Object[] v = (Object[]) value;
            int count = v.length;
            if (JNI_hasNull())
                count--;
            String[] a = new String[count];
            count = 0;
            for (Object o : v) {
                if (o != null)
                    a[count++] = ValueCaster.toString(o);
            }
            return a;
        } else {
            return new String[]{ValueCaster.toString(value)};
        }
    }

    @Override
    public String toString()    {
        return "constant "+name+" "+getAsString();
    }
    
    
    
    // initialization data
    private static final String[] jsProps = new String[]{"value", "asDate", "asDateValue", "asString", "asNumber", "asBoolean", "isIgnored", "isInherited"};
    /**
     * Script functions bound in the constructor; the name toString binds to this class's toString
     * override.
     */
    private static final String[] availJSFunctionsNames = new String[]{"clear", "addValue", "toString"};
    
}
