/*
 * Color constants, where none is 0x1FFFFFFF (536870911). VALUES and NAMES pair up by index, and
 * btnFace appears in neither.
 */
package inform.agent.mtd.obj;

public interface DColors {
    static final int none               = (1 << 29) -1;
    static final int activeCaption      = 0xFF000002;
    static final int window             = 0xFF000005;
    static final int btnFace            = 0xFF00000F;
    
    static final int[] VALUES = new int[] { none, activeCaption, window}; 
    static final String[] NAMES = new String[] { "none", "sysActiveCaption", "sysWindow" }; 
}
