/*
 * Shared limits for picture size and the sub/superscript codes used by text styles.
 */
package inform.agent.web;

public class DocumentGeneratorConsts {
	public static final int MAX_PICTURE_HEIGHT = 2048;
	public static final int MAX_PICTURE_WIDTH = 2048;

	public static final int SSS_NORMAL = 0;
	public static final int SSS_SUB_SCRIPT = 1;
	public static final int SSS_SUPER_SCRIPT = 2;
}
