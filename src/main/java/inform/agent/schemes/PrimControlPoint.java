/*
 * Holds one named control point of a primitive with a position, a move mode and a hidden flag,
 * read by parse and written by store under tags 1 to 6.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class PrimControlPoint
{
	public static int MT_BOTH = 0;
	public static int MT_HOR  = 1;
	public static int MT_Vert = 2;

	String Name;
	String Caption;
	double PtX;
	double PtY;
	/**
	 * Stays MT_BOTH unless tag 5 is read.
	 */
	int MoveType = MT_BOTH;
	boolean Hidden = false;
		
	public void parse(TaggedReader reader) throws IOException
	{
		while(reader.getNextTag()!=0) {
			switch(reader.getCurrentTag()) {
				case 1:
					Name = reader.getString();
					break;

				case 2:
					Caption = reader.getString();
					break;

				case 3:
					PtX = reader.getDouble();
					break;

				case 4:
					PtY = reader.getDouble();
					break;

				case 5:
					MoveType = reader.getInt();
					break;

				case 6:
					Hidden = reader.getBoolean();
					break;

				// Unknown tags are skipped.
				default:
			}
		}
	}
			
	protected synchronized void store(TaggedWriter writer) throws IOException
	{
		if (writer == null)
			return;

		if ((Name != null) && !Name.isEmpty())
			writer.putString(1, Name);
			
		if ((Caption != null) && !Caption.isEmpty())
			writer.putString(2, Caption);
	
		// Coordinates are written even when zero; the other fields appear only when set or
		// non-default.
		writer.putDouble(3, PtX);
		writer.putDouble(4, PtY);
			
		if (MoveType != MT_BOTH)
			writer.putInt32(5, MoveType);

		if (Hidden)
			writer.putBool(6, Hidden);
			
		writer.flush ();
	}
}
