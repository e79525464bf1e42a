/*
 * Walks a Rhino JavaScript value recursively and writes it to a TaggedWriter as a stream of tagged
 * records. Objects and arrays become begin/end pairs around their members. Numbers, booleans,
 * strings, dates and null become field records that carry the field name and a typed value. An
 * instance remembers every plain object it has written in ObjectsTable and numbers them from
 * curIndex. A repeat of an object is written as its id only, so one instance numbers objects
 * consistently across all the values it serializes.
 */
package inform.agent.js;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class Serialization {

    public static final int TAG_BEGIN_OBJECT = 1;
    public static final int TAG_END_OBJECT = 2;
    public static final int TAG_BEGIN_ARRAY = 3;
    public static final int TAG_END_ARRAY = 4;
    public static final int TAG_BEGIN_FIELD = 5;
    public static final int TAG_END_FIELD = 6;
    public static final int TAG_OBJECT_ID = 7;
    public static final int TAG_STRING_VALUE = 9;
    public static final int TAG_NUMBER_VALUE = 10;
    public static final int TAG_BOOLEAN_VALUE = 11;
    public static final int TAG_DATE_VALUE = 12;
    public static final int TAG_ID = 13;
    public static final int TAG_VOID_VALUE = 14;
    public static final int TAG_NULL_VALUE = 15;
    
    private static final String ARRAY = "Array";
    private static final String FUNCTION = "Function";
    private static final String DATE = "Date";
    private static final String OBJECT = "Object";
    
    /**
     * Maps each plain object already written to its id; ids are handed out in first-seen order
     * starting at 0.
     */
    private HashMap<NativeObject, Integer> ObjectsTable = new HashMap<>();
    private int curIndex = 0;
    
    /**
     * Elements are passed with an empty name and addNotFound set, so a hole in the array still
     * produces a field record and the element positions stay aligned.
     */
    private void WriteNativeArray(NativeArray array, TaggedWriter writer) throws IOException {
        for (int i = 0; i < array.getLength(); i++) {
            Serialize(array.get(i, array), writer, "", true);
        }
    }
    
    /**
     * Reads the named property from the scope; an absent property arrives as NOT_FOUND and, with
     * addNotFound false, writes nothing.
     */
    public void Serialize(String ParamName, Scriptable scope, TaggedWriter writer) throws IOException {
        Serialize(scope.get(ParamName, scope), writer);
    }
    
    public void Serialize(Object obj, TaggedWriter writer) throws IOException {
        Serialize(obj, writer, "", false);
    }
    
    /**
     * Dispatches on the runtime type of obj. Scriptables whose class name matches none of the four
     * handled names write nothing, as do values of any unhandled Java type.
     */
    public void Serialize(Object obj, TaggedWriter writer, String fieldName, boolean addNotFound) throws IOException {
        // For a missing value, addNotFound decides between writing nothing and writing an empty
        // field record under fieldName.
        if (obj == Scriptable.NOT_FOUND) {
            if (!addNotFound)
                return;
            else {
                writer.putString(TAG_BEGIN_FIELD, fieldName);
                writer.putEmpty(TAG_END_FIELD);    
            }
        }
        
        if (obj == null) {
            writer.putString(TAG_BEGIN_FIELD, fieldName);
            writer.putEmpty(TAG_NULL_VALUE);
            writer.putEmpty(TAG_END_FIELD);
        }
        else
        if (obj instanceof Scriptable) {
            Scriptable scriptObj = (Scriptable)obj;
            
            // Functions are skipped entirely and leave no record.
            if (scriptObj.getClassName().equals(FUNCTION)) {
                return;
            }
            
            if (scriptObj.getClassName().equals(ARRAY)) {
                writer.putString(TAG_BEGIN_ARRAY, fieldName);
                WriteNativeArray(((NativeArray)scriptObj), writer);
                writer.putEmpty(TAG_END_ARRAY);
                return;
            }
            
            if (scriptObj.getClassName().equals(DATE)) {
                writer.putString(TAG_BEGIN_FIELD, fieldName);
                // Context.toNumber yields the date's epoch milliseconds as a double; the cast
                // drops any fraction before building the Date.
                Date date = new Date((long)Context.toNumber(obj));
                writer.putDate(TAG_DATE_VALUE, date);
                writer.putEmpty(TAG_END_FIELD);
                return;
            }
            
            if (scriptObj.getClassName().equals(OBJECT)) {
                writer.putString(TAG_BEGIN_OBJECT, fieldName);
                NativeObject nativeObj = ((NativeObject)scriptObj);

                // A null lookup means this object is new; otherwise only its earlier id is
                // written, with no fields.
                Integer index = ObjectsTable.get(nativeObj);
                if (index == null) {
                    // The object is registered before its fields are walked, so a field that
                    // refers back to it, directly or through a cycle, ends as an id-only record
                    // instead of recursing forever.
                    ObjectsTable.put(nativeObj, curIndex);
                    writer.putInt32(TAG_OBJECT_ID, curIndex);
                    curIndex++;

                    Object ids[] = nativeObj.getIds();
                    for (int i = 0; i < ids.length; i++) {
                        // Integer ids are read back by index; other ids are read back by name.
                        Object o1 = (ids[i] instanceof Integer)
                                ? nativeObj.get(((Integer) ids[i]).intValue(), scriptObj)
                                : nativeObj.get(ids[i].toString(), scriptObj);
                        // Fields are written with addNotFound false, so a property that reads back
                        // as NOT_FOUND is dropped from the output.
                        Serialize(o1, writer, ids[i].toString(), false);
                    }
                    writer.putEmpty(TAG_END_OBJECT);
                }
                else {
                    writer.putInt32(TAG_OBJECT_ID, index);
                    writer.putEmpty(TAG_END_OBJECT);
                }
                
                return;                
            }
        }
        else
        if (obj instanceof Number) {
            writer.putString(TAG_BEGIN_FIELD, fieldName);
            // Every Number, whatever its Java class, is written as a double.
            writer.putDouble(TAG_NUMBER_VALUE, Context.toNumber(obj));
            writer.putEmpty(TAG_END_FIELD);
        }
        else
        if (obj instanceof Boolean) {
            writer.putString(TAG_BEGIN_FIELD, fieldName);
            writer.putBool(TAG_BOOLEAN_VALUE, Context.toBoolean(obj));
            writer.putEmpty(TAG_END_FIELD);
        }
        else 
        if ((obj instanceof String) || (obj instanceof ConsString)) {
            writer.putString(TAG_BEGIN_FIELD, fieldName);
            writer.putString(TAG_STRING_VALUE, Context.toString(obj));
            writer.putEmpty(TAG_END_FIELD);
        }
        
    }
}
