/*
 * Alignment values with fixed integer codes; create maps a code back to its constant. Unknown
 * codes give LEFT, not DEFAULT, unless a non-null fallback is passed. For example, create(9,
 * CENTER) returns CENTER.
 */
package inform.agent.web.utils;

public enum HorizontalAlign {
    DEFAULT(0),
    LEFT(1),
    CENTER(2),
    RIGHT(3),
    WIDTH(4),

    ;
    private final int v;

    HorizontalAlign(int v)
    {
        this.v = v;
    }

    public int value() { return v; }

    public static HorizontalAlign create(int value)
    {
        for(HorizontalAlign v: values())
            if(v.v == value)
                return v;
        return LEFT;
    }

    public static HorizontalAlign create(int value, HorizontalAlign defValue) {
        for(HorizontalAlign v: values())
            if(v.v == value)
                return v;
        if (defValue == null)
            return LEFT;
        return defValue;
    }
}
