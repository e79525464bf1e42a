/*
 * Predicate contract: fits decides whether a given SchemeObject is accepted.
 */
package inform.agent.schemes;

public interface SchemeObjectFilter {
    boolean fits(SchemeObject object);
}
