/*
 * Declares adding a unique string and checking beforehand whether it can be added.
 */
package inform.common;

public interface UniqueStrings {

    String addUniqueString(String txt);
    boolean canAddUniqueString(String txt);

}
