/*
 * Ellipse shape drawn as a closed polygon of Slices vertices, which SchemeEngine.SidesToEllipse
 * builds from SideX and SideY. Its record nests the base rectangle data under tag 3 and an
 * optional vertex count under tag 37. parse reads that layout, writeTaggedData produces it, and
 * assign copies the count to another ellipse.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

public class Ellipse extends Rectangle {
  protected  int Slices=30;
  private static final int version = LittleEndian.getInt(new byte[]{(byte) 0,(byte) 0,(byte) 0x1D,(byte) 0x04},0);
  
  public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
	super.assign(Dest);
	((Ellipse)Dest).Slices = Slices;
  }
  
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
	        case 37:
	        {
	          int n = reader.getInt();
	          // Zero or negative counts are ignored and the current value is kept.
	          if (n > 0)
	            Slices = n;
	        }
	          break;
	      }
  }
  
  protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException,InstantiationException  {
    int i,pcount,idx;
    idx=0;
    pcount=Slices;
    // Pts holds x,y pairs, so point i sits at indexes 2i and 2i+1; with 30 slices the array is
    // read up to index 59.
    double[] Pts = SchemeEngine.SidesToEllipse(SideX, SideY, pcount);
    if (Engine.UseGTM)
      Pts = Engine.MulPoints(Pts);
    if (Engine.UseJavaShapes){
      Path2D.Double shape = new Path2D.Double();
      shape.moveTo(Pts[idx],Pts[idx+1]);
      for (i=1; i<pcount; i++) {
        idx=2*i;
        shape.lineTo(Pts[idx],Pts[idx+1]);
      }
      shape.closePath();
      if (Engine.isNeedFill(BrushPattern)) {
        Engine.setActualBColor(g2d, bColor);
        g2d.fill(shape);
      }
      // The outline is drawn when there is no fill or when the pen and fill colors differ, so a
      // filled shape whose pen has the same color skips the extra stroke.
      if (Engine.isNeedPen(PenPattern) && (Engine.isNeedFill(BrushPattern)==false || Engine.getActualPColor(pColor)!=Engine.getActualBColor(bColor))) {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);
        g2d.draw(shape);
      }
    }
    else {
      int x[]=new int[pcount];  
      int y[]=new int[pcount];
      for (i=0; i<pcount; i++) {
        idx=2*i;
        // Integer mode rounds each vertex to the nearest pixel for fillPolygon and drawPolygon.
        x[i]=(int)Math.round(Pts[idx]);
        y[i]=(int)Math.round(Pts[idx+1]);
      }
      if (Engine.isNeedFill(BrushPattern)) {
        Engine.setActualBColor(g2d, bColor);
        g2d.fillPolygon(x, y, pcount);
      }
      if (Engine.isNeedPen(PenPattern) && (Engine.isNeedFill(BrushPattern)==false || Engine.getActualPColor(pColor)!=Engine.getActualBColor(bColor))) {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);
        g2d.drawPolygon(x, y, pcount);
      }
    }
  }

  public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
    if (writer == null)
      return;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TaggedWriter subWriter = new TaggedWriter(os);
    super.writeTaggedData(subWriter, clipboard, simult);
    subWriter.flush();
    // Inherited data goes out nested as raw tag 3, matching the case 3 branch in parse.
    if (os.size() > 0)
      writer.putRaw(3, os);
    if (Slices != 30) // Slices = 30
      writer.putInt32(37, Slices);
  }
  
  public @Override int shapeType() {
	  return 215;
  }
  
  public @Override int shapeVersion() {
	  return version;
  }
}
