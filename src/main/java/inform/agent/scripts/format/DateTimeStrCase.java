/*
 * Grammatical case selector for month names used by `DateFormat.getStringFromMonth`.
 */
package inform.agent.scripts.format;

public enum DateTimeStrCase {
   NOMINATIVE,
   GENETIVE,
   PREPOSITIONAL
}
