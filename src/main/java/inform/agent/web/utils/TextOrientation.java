/*
 * Text direction codes as stored integers; create maps a code back to its constant and falls back
 * to LEFT_RIGHT for an unknown code such as 7.
 */
package inform.agent.web.utils;

public enum TextOrientation {
	LEFT_RIGHT (0),
	BOTTOM_TOP (1),
	TOP_BOTTOM (2);
	
	private final int v;
    TextOrientation(int v) {
	this.v = v;
    }
    public int value() {
    	return v;
    }
    public static TextOrientation create(int value) {
    	for (TextOrientation v : TextOrientation.values()) {
    		if (v.v == value) {
    			return v;
    		}
    	}
    	return LEFT_RIGHT;
    }
}
