/*
 * Estimates the heap footprint of an object graph by walking references through reflection. Each
 * class gets a cached sizer, built from its own and inherited instance fields. The sizer holds a
 * fixed shallow size (16 bytes of header, the byte size of each primitive field, 8 bytes per
 * reference field) and the reference fields to follow. calculateObjectSize walks the graph with an
 * explicit stack and adds each object's shallow size; an array adds 24 bytes plus its elements.
 * The caller's identity set records visited objects, so an object reached twice is counted once,
 * and objects placed in the set beforehand are left out.
 */
package inform.adt;

import inform.adt.collections.ObjectSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ObjectSizer {

    /**
     * Shared by getSizer and registerSizer, which both synchronize on the class. The first sizer
     * stored for a type stays, so registerSizer only takes effect before that type is first sized.
     */
    private final static HashMap<Class,ObjectSizer> sizers = new HashMap<>();

    private static synchronized ObjectSizer getSizer( Class type ) {
        ObjectSizer result = sizers.get(type);
        if ( result==null ) {
            result = new ObjectSizer(type, null);
            sizers.put(type,result);
        }
        return result;
    }

    /**
     * Any exception during lookup or construction is caught here; the type then gets whatever
     * sizer getSizer builds later.
     */
    public static synchronized void registerSizer( String className, String[] sharedFields ) throws ClassNotFoundException {
        try {
            final Class type = Class.forName(className);
            if ( type==null )
                return;
            ObjectSizer result = sizers.get(type);
            if ( result==null ) {
                result = new ObjectSizer(type, sharedFields);
                sizers.put(type,result);
            }
        }
        catch ( Exception e ) {
        }
    }

    private final static Field[] EMPTY_FIELDS = new Field[0];

    private final static Field[] getDeclaredFields( Class type ) {
        Field[] fields = EMPTY_FIELDS;
        try {
            fields = type.getDeclaredFields();
        } catch ( NoClassDefFoundError error ) {
            // fields of a class that cannot be reflected are not counted
        }
        return fields;
    }

    /**
     * Explicit shared field names replace the HintSharedProperties list rather than adding to it.
     * The names are matched against fields of every class up the hierarchy.
     */
    private ObjectSizer(Class type, String[] sharedFields ) {
        final Set<String> shared = new HashSet<>();
        if ( sharedFields != null ) {
            shared.addAll(Arrays.asList(sharedFields));
        }
        else {
            final HintSharedProperties hsp = getHspAnnotation(type);
            if ( hsp != null ) {
                shared.addAll( Arrays.asList(hsp.value()) );
            }
        }
        // Starts from a 16-byte header; a class with one int field and one reference field totals
        // 16+4+8 = 28.
        primitiveSize = 16;
        final ArrayList<Field> flds = new ArrayList<>();
        do {
            final Field[] fields = getDeclaredFields(type);
            for ( Field f : fields ) {
                if ( (f.getModifiers() & Modifier.STATIC) == 0 ) {
                    Class t = f.getType();
                    if ( t.isPrimitive() ) {
                        primitiveSize += calculatePrimitiveSize(t);
                    } else {
                        primitiveSize += 8;
                        // An excluded reference still adds its 8 bytes above but is never
                        // followed. Excluded fields are those marked HintShared, those named in
                        // the shared set, and those whose declared type carries HintSharedClass.
                        if ( f.getAnnotation(HintShared.class)==null &&
                                !shared.contains(f.getName()) &&
                                t.getAnnotation(HintSharedClass.class)==null ) {
                            flds.add(f);
                        }
                    }
                }
            }
        } while( (type=type.getSuperclass()) != null );
        if ( !flds.isEmpty() ) {
            fields = new Field[flds.size()];
            flds.toArray(fields);
            for ( Field f : fields ) {
                // A failure to grant access is ignored here; the later read in calculateObjectSize
                // then fails, and the field is treated as null.
                try {
                    f.setAccessible(true);
                } catch ( Exception e ) {
                }
            }
        }
    }

    private HintSharedProperties getHspAnnotation(Class type) {
        return (HintSharedProperties)type.getAnnotation( HintSharedProperties.class );
    }

    private int primitiveSize;
    private Field[] fields = EMPTY_FIELDS;

    /**
     * Calculates amount of memory for object that hold (directly on indirectly) by reference parameter
     * @param object object to compare memory size
     * @param set objects that can be _excluded_ from calculation
     * @param forceIncludingExcludedObjects the method still calculates memory size of the object, which belongs to exclusion set
     * @return calculated memory size of the base object
     */
    public static long calculateObjectSize(Object object, Objects set, boolean forceIncludingExcludedObjects) {
        if (object == null)
            return 0;
        // The root is added to the set first. If it was already there, it is counted only when
        // forceIncludingExcludedObjects is set, and any of its children already in the set are
        // still skipped.
        if (!set.add(object) && !forceIncludingExcludedObjects) // if already in set - doesn't count
            return 0;
        long result = 0;
        final Stack stack = new Stack();
        
        while( object != null ) {
            Class cls = object.getClass();
            if ( cls.isArray() ) {
                // An int[10] gives 24+40 = 64 bytes, and an Object[3] gives 24+24 = 48 bytes plus
                // whatever its elements add.
                result += 24;
                Class t = cls.getComponentType();
                if ( t.isPrimitive() ) {  // optimize for primitive
                    result += Array.getLength(object) * (long)calculatePrimitiveSize(t);
                }
                else {
                    final Object[] objects = (Object[]) object;
                    result += 8L*objects.length;
                    for ( Object o : objects ) {
                        processObject(o,set,stack);
                    }
                }
            } else {
                final ObjectSizer sizer = getSizer(cls);
                result += sizer.primitiveSize;
                for ( Field f : sizer.fields ) {
                    Object o;
                    try {
                        // A field that cannot be read is treated as null and adds nothing beyond
                        // its reference slot.
                        o = f.get(object);
                    } catch (Exception e) {
                        o = null;
                    }
                    processObject(o,set,stack);
                }
            }
            // Objects are sized one at a time from the stack, so deep graphs cause no recursion;
            // the loop ends when the stack is empty and poll returns null.
            object = stack.poll();
        }
        return result;
    }
    
    /**
     * Each newly seen non-null object is added to the set as it is pushed, so it is pushed at most
     * once per call.
     */
    private static void processObject(Object object, Objects set, Stack stack) {
        if ( object == null )
            return;
        if ( !set.add(object) )
            return;
        stack.push(object);
    }

    /** the field would point to shared resource or do not count the size (weak reference or revocable links) */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface HintShared {
    }

    /** names of the class properties which point to shared resources and are not counted */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface HintSharedProperties {
        String[] value();
    }

    /** the field class would point to shared resource or do not count the size (weak reference or revocable links) */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface HintSharedClass {
    }

    /**
     * push and poll both work at the head, giving last-in first-out order.
     */
    private static class Stack extends java.util.ArrayDeque<Object> {
    }
    
    /**
     * Calculates memory size of primitive class in bytes
     * @param type class of primitive
     * @return memory size
     */
    public static int calculatePrimitiveSize(Class type) {
        // Any other type, including void.class, throws IllegalArgumentException.
        if ( type == byte.class ) {
            return 1;
        }
        if ( type == boolean.class ) {
            return 1;
        }
        if ( type == char.class ) {
            return 2;
        }
        if ( type == short.class ) {
            return 2;
        }
        if ( type == int.class ) {
            return 4;
        }
        if ( type == float.class ) {
            return 4;
        }
        if ( type == long.class ) {
            return 8;
        }
        if ( type == double.class ) {
            return 8;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Accepts the eight wrapper classes, whereas calculatePrimitiveSize takes the primitive types.
     */
    public static boolean isPrimitiveClass( Class type ) {
        if ( type == Byte.class )
            return true;
        if ( type == Boolean.class )
            return true;
        if ( type == Character.class )
            return true;
        if ( type == Short.class )
            return true;
        if ( type == Integer.class )
            return true;
        if ( type == Float.class )
            return true;
        if ( type == Long.class )
            return true;
        if ( type == Double.class )
            return true;
        return false;
    }
    
    /**
     * Hashing and equality use identity, so distinct objects that are equal under equals() are
     * still counted separately.
     */
    public static class Objects extends ObjectSet {

        @Override
        protected int hash(Object o) {
            return System.identityHashCode(o);
        }

        @Override
        protected boolean equals(Object a, Object b) {
            return a==b;
        }
    }
    
}
