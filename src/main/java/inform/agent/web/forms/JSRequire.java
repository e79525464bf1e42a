/*
 * A runtime-retained annotation for types that carries a string array value, which can be read
 * through reflection.
 */
package inform.agent.web.forms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSRequire
{
    String[] value();
}
