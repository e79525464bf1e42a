/*
 * Declares thirteen int constants numbered 1 to 13, one per formatted value type, which any
 * implementing class can use without qualification.
 */
package inform.agent.mtd.obj;

public interface DFormatOptionTypes {
	public final static int FT_INTEGER=1;
	public final static int FT_DOUBLE=2;
	public final static int FT_STRING=3;
	public final static int FT_DATE_TIME=4;
	public final static int FT_INTERVAL=5;
	public final static int FT_DIRECTORY=6;
	public final static int FT_BOOLEAN=7;
	public final static int FT_BLOB=8;
	public final static int FT_FILE=9;
	public final static int FT_METATREE_NODE=10;
	public final static int FT_VARIANT=11;
	public final static int FT_BIG_NUMBER=12;
	public final static int FT_UNICODE=13;
}
