/*
 * Adds nothing to `DateFormat`; output follows the inherited id-driven patterns.
 */
package inform.agent.scripts.format;

public class DateTimeFormat extends DateFormat {
   protected DateTimeFormat (int id) { super (id); }
}
