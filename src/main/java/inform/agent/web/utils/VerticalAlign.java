/*
 * Vertical alignment codes as stored integers; create maps a code back to its constant and falls
 * back to DEFAULT for an unknown code such as 9.
 */
package inform.agent.web.utils;

public enum VerticalAlign {
	DEFAULT (0),
	TOP (1),
	BOTTOM (2),
	MIDDLE (3),
	BASELINE (4);

	private final int v;
    VerticalAlign(int v) {
	this.v = v;
    }
    public int value() {
    	return v;
    }
    public static VerticalAlign create(int value) {
    	for (VerticalAlign v : VerticalAlign.values()) {
    		if (v.v == value) {
    			return v;
    		}
    	}
    	return DEFAULT;
    }
}
