/*
 * Accumulates allowed and denied bits across entries; the effective mask clears every denied bit
 * from the allowed ones.
 */
package inform.agent.mtd;

public class CalculateAccessMask {

    int allowed = AccessMask.NONE;

    int denied = AccessMask.NONE;

    public int getMask() {
        return allowed & ~denied;
    }

    @Override
    public String toString() {
        return String.format("A:%08x D:%08x", allowed, denied);
    }
}
