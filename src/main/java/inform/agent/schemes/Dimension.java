/*
 * Dimension graphic whose record nests the base graphic data under tag 3 and keeps its dimension
 * type under tag 130. Painting defers to the superclass while the engine's tmpDimPaint flag is
 * raised, and the shape refuses glue points.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.awt.Graphics2D;
import java.io.IOException;

public class Dimension extends GraphicBlock {
	  private int DimType=0;
	  private static final int version = LittleEndian.getInt(new byte[]{(byte) 0,(byte) 0,(byte) 0x1D,(byte) 0x04},0);
	  

	  protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		    TaggedReader StreamReader = null;

		    // tag 0 ends the record
		    while(reader.getNextTag() != 0)
		      switch(reader.getCurrentTag()) {
		        case 3:
		    	{
		          StreamReader = reader.getStreamReader();
		    	  if (StreamReader != null)
		            super.parse(Parser,StreamReader);
		    	}
		    	break;
		        case 130:
		          DimType = reader.getInt();
		          break;
		      }
	  }
	  
	  @Override
	  protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException,InstantiationException  {
		  try {
			  // The flag is set only while the inherited paint runs and is cleared in finally, so
			  // an exception cannot leave it set for later paints.
			  Engine.tmpDimPaint=true; 
			  super.actualPaint(g2d, Engine);
		  }
		  finally {
			  Engine.tmpDimPaint=false;
		  }
	  }

	  public int getDimType(){
		  return DimType;
	  }
	  
	  public @Override int shapeType() {
		  return 231;
	  }
	  
	  public @Override int shapeVersion() {
		  return version;
	  }
	  
	  public @Override boolean addGluePoint(double X, double Y) {
		  return false;
	  }

}
