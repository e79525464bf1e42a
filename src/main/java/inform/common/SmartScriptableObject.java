/*
 * Publishes tagged Java methods of subclasses to Rhino scripts through one shared prototype per
 * concrete class. The constructor looks the class up in a static cache. If none is cached, it
 * builds a Proto by reflection, then sets that Proto as the new instance's prototype. Proto scans
 * the class and its superclasses below SmartScriptableObject. It turns FunctionTag methods into
 * script functions and PropertyTag methods into getter/setter properties.
 */
package inform.common;

import inform.adt.Cache;
import inform.adt.Strings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;

public abstract class SmartScriptableObject extends ScriptableObject {

    /**
     * Lookup and store are locked separately, so the reflection in Proto runs outside the lock.
     * Two threads may then build a Proto for the same class at once, and either result serves.
     */
    public SmartScriptableObject() {
	    Class<?> cls = getClass();
	    Proto proto;
	    synchronized( CLASS_PROTOS ) {
		    proto = CLASS_PROTOS.get( cls );
	    }
	    if( proto==null ) {
		    proto = new Proto( cls );
		    synchronized( CLASS_PROTOS ) {
			    // When putAndGet returns a non-null Proto, that one is stored again and used in
			    // place of the one just built.
			    Proto p = CLASS_PROTOS.putAndGet( cls, proto );
			    if( p!=null ) //either of the two is okay
				    CLASS_PROTOS.put( cls, proto = p );
		    }
	    }

	    setPrototype( proto );
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface FunctionTag {
	    int attributes() default 0;
	    String name() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface PropertyTag {
	    int attributes() default 0;
	    String name() default "";
    }

    private static class Proto extends ScriptableObject {

        public Proto( Class<?> clazz ) {
	        this.clazz = clazz;

	        // Claimed names. The subclass is scanned before its superclasses, so its tagged method
	        // wins over an inherited one with the same name.
	        Collection<String> defined = new HashSet<>();

	        do {
                for(Method m : clazz.getDeclaredMethods()) {
                    FunctionTag f = m.getAnnotation(FunctionTag.class);
                    if ( f != null) {
                        String name = f.name();
                        if ( Strings.isVoid(name) )
                            name = m.getName();
                        if ( defined.add( name ) ) {
	                        FunctionObject method = new FunctionObject(name, m, this);
	                        defineProperty(name, method, f.attributes());
                        }
                    } else {
	                    PropertyTag p = m.getAnnotation(PropertyTag.class);
	                    if ( p != null ) {
		                    String name = m.getName();

		                    String propName = p.name();
		                    if ( (Strings.isVoid(propName) ? defined.add(name) : defined.add(propName)) ) {

			                    Method s;
			                    // For getFoo, the setter sought is a public setFoo taking the
			                    // getter's return type, and the property is named foo. Any other
			                    // name looks for a one-argument overload of itself.
			                    if ( name.startsWith("get")) {
				                    name = name.substring(3);
				                    try {
					                    s = clazz.getMethod( "set"+name, m.getReturnType() );
				                    } catch(NoSuchMethodException e) {
					                    s=null;
				                    }
				                    name = name.substring(0, 1).toLowerCase()+name.substring(1);
			                    } else {
				                    try {
					                    s = clazz.getMethod( name, m.getReturnType() );
				                    } catch(NoSuchMethodException e) {
					                    s = null;
				                    }
			                    }

			                    // When no setter was found, READONLY is added to the tag's
			                    // attributes.
			                    defineProperty( Strings.isVoid(propName) ? name : propName,  null, m, s, p.attributes() | (s==null ? READONLY : 0) );
		                    }
	                    }
                    }
                }
		        // Scanning stops once the superclass is SmartScriptableObject, so neither it nor
		        // ScriptableObject is scanned.
		        clazz = clazz.getSuperclass();
	        } while (clazz!=SmartScriptableObject.class);
        }

	    /**
	     * Tells the prototype apart from instances: class Foo gets FooProto.
	     */
	    @Override
	    public String getClassName() {
		    return clazz.getSimpleName() + "Proto";
	    }

	    final Class<?> clazz;
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Script string conversion yields the simple class name; other hints fall back to
     * ScriptableObject.
     */
    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return typeHint == String.class ? getClassName() : super.getDefaultValue(typeHint);
    }

    /**
     * One Proto per concrete class, shared by every instance of that class.
     */
    private static final Cache< Class,Proto > CLASS_PROTOS = new Cache< Class,Proto >();

}
