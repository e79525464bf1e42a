/*
 * Marks methods for ScriptHelper.prepare, with runtime retention so reflection can see it.
 */
package inform.agent.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptMethod {
}
