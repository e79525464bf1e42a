/*
 * Turns objects into JSON text and parses it, handing most work to Jetty's JSON utility with two
 * exceptions. Objects implementing the Serializable marker are written member by member through
 * reflection, guided by the Serialize annotation. Doubles without a fractional part are written
 * without a decimal point. Member values go back through the same toString, so marked objects
 * nest.
 */
package inform.agent.web;

import inform.adt.InformException;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;

public class JSON {
    public interface Serializable{
        @Retention(RetentionPolicy.RUNTIME)
        @Target({ElementType.FIELD, ElementType.METHOD})
        public @interface Serialize{
            // The key to write; when it is empty, the field or method name is used.
            String value() default "";
        }
    }

    /**
     * A whole value prints as an integer: 3.0 gives 3, 2.5 gives 2.5. NaN and the infinities don't
     * equal their long casts, so they fall back to Double.toString.
     */
    public static String toString(double v) {
        final long lv = (long) v;
        return lv == v ?  Long.toString(lv) :   Double.toString(v);
    }

    public static String toString(final Object o) {
        if(o instanceof Serializable) {
            // Names already taken, walking from the subclass upward. A name used lower down hides
            // the same name higher up, even when its value was null and skipped. Within a class, a
            // field takes a name before a method of the same name.
            final Collection<String> serialized = new HashSet<>();
            final StringBuilder result = new StringBuilder();
            boolean nc = false;

            result.append('{');

            // The walk stops at Object, so every class below it in the chain contributes.
            for(
                Class<?> clazz = o.getClass();
                clazz != Object.class;
                clazz = clazz.getSuperclass()
            ) {

                for(Field f : clazz.getDeclaredFields()) {
                    Serializable.Serialize s = f.getAnnotation(Serializable.Serialize.class);

                    if(s == null || ! serialized.add(f.getName()))
                        continue;

                    final Object v;

                    try {
                        // No setAccessible call is made, so an inaccessible field throws
                        // IllegalAccessException, which is rethrown wrapped in InformException.
                        v = f.get(o);
                    } catch(IllegalAccessException e) {
                        throw InformException.wrap(e);
                    }

                    // A null value leaves the key out entirely instead of writing null.
                    if(v == null)
                        continue;

                    String name = s.value();
                    if(name.isEmpty())
                        name = f.getName();
                    if(nc)
                        result.append(',');
                    // The value goes back through toString, so nested marked objects and whole
                    // doubles get the same treatment.
                    result.append('"').append(name).append("\":").append(toString(v));
                    nc = true;
                }

                for(Method m : clazz.getDeclaredMethods()) {
                    Serializable.Serialize s = m.getAnnotation(Serializable.Serialize.class);

                    if(s == null || ! serialized.add(m.getName()))
                        continue;

                    final Object v;

                    try {
                        // Annotated methods are invoked with no arguments, and their result is
                        // handled like a field value.
                        v = m.invoke(o);
                    } catch(IllegalAccessException | InvocationTargetException e) {
                        throw InformException.wrap(e);
                    }

                    if(v == null)
                        continue;
                    String name = s.value();
                    if(name.isEmpty())
                        name = m.getName();
                    if(nc)
                        result.append(',');
                    result.append('"').append(name).append("\":").append(toString(v));
                    nc = true;
                }
            }

            result.append('}');
            return result.toString();
        }
        else if(o instanceof Double)
            return toString(((Double) o).doubleValue());
        
        // Everything else, null included, goes to Jetty's writer.
        return org.eclipse.jetty.util.ajax.JSON.toString(o);
    }

    public static Object parse(String s) {
        return org.eclipse.jetty.util.ajax.JSON.parse(s);
    }

    public static Object parse(final Reader r) throws IOException {
        return org.eclipse.jetty.util.ajax.JSON.parse(r);
    }

    public static String mkError(Object message) {
        // The message is written by toString, so mkError("bad") gives {"error":"bad"}.
        return "{\"error\":" + toString(message) + "}";
    }
}
