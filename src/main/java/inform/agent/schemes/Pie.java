/*
 * Extends Ellipse with a start angle, an end angle and a type byte that turn the ellipse outline
 * into an open arc or a closed shape. parse and writeTaggedData exchange tags 38, 39 and 40, with
 * the superclass data nested under tag 3. actualPaint asks SchemeEngine.SidesToPie for the outline
 * points, optionally transforms them, then fills and strokes them with either Java shapes or
 * integer polygons.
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

public class Pie extends Ellipse {

	protected double StartAngle = 0; // Угол начала дуги
	protected double EndAngle = 0; // Угол окончания дуги
	/**
	 * 0 draws an open arc; any other value closes the outline and allows it to be filled.
	 */
	protected byte PieType = 0; // Тип накона
	
	private static final int version = LittleEndian.getInt(new byte[]{0,0,29,4}, 0); // версия графики [29,4]

	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		super.assign(Dest);
		Pie shape = (Pie)Dest;
		shape.StartAngle = this.StartAngle;
		shape.EndAngle = this.EndAngle;
		shape.PieType = this.PieType;
	}

	@Override
	protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
		while(reader.getNextTag()!=0){
			switch(reader.getCurrentTag()){
			case 3:
				StreamReader = reader.getStreamReader();
				if(StreamReader!=null){
					super.parse(Parser, StreamReader);
				}
				break;
			case 38:
				this.StartAngle = reader.getDouble();
				break;
			case 39:
				this.EndAngle = reader.getDouble();
				break;
			case 40:
				this.PieType = reader.getByte();
				break;
			}
		}		
	}
	
	@Override
	protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		int idx;
		// Получаем координаты точек границ фигуры
		int pcount = this.Slices + 1;
		// The loops below read pcount x,y pairs from this array, flattened as x0, y0, x1, y1, so
		// pcount is one more than Slices.
		double[] Pts = SchemeEngine.SidesToPie(this.SideX, this.SideY, pcount, this.PieType, this.StartAngle, this.EndAngle);
		// With UseGTM the points pass through the engine's transform before any drawing.
		if(Engine.UseGTM) {
			Pts = Engine.MulPoints(Pts);
		}
		if(Engine.UseJavaShapes){
			idx = 0;
			Path2D shape = new Path2D.Double(); 
			shape.moveTo(Pts[0], Pts[1]);
			for(int i = 1; i < pcount; i++){
				idx = 2*i;
				shape.lineTo(Pts[idx], Pts[idx+1]);
			}
			if(this.PieType != 0)
				shape.closePath();
			// Only closed outlines (PieType not 0) are filled, and only when the brush pattern
			// needs filling.
			if((this.PieType != 0) && Engine.isNeedFill(this.BrushPattern)){
				Engine.setActualBColor(g2d, bColor);			
				g2d.fill(shape);
			}
			// The outline is stroked when the pen is needed and the shape is open, unfilled, or
			// has a pen color that differs from its brush color; a filled shape whose pen matches
			// the brush is not stroked.
			if(Engine.isNeedPen(this.PenPattern) && ((this.PieType == 0) || !Engine.isNeedFill(this.BrushPattern) || (Engine.getActualPColor(this.pColor) != Engine.getActualBColor(this.bColor)))) {
				Engine.setActualPColor(g2d, pColor);
				Engine.setActualPenStyle(g2d, PenPattern, lWidth);			
				g2d.draw(shape);
			}			
		} else {
			// This branch rounds each coordinate to int for the polygon calls; for example 10.5
			// becomes 11.
			int[] x = new int[pcount], y = new int[pcount];
			idx = 0;
			for(int i=0; i < pcount; i++){
				idx = 2*i;
				x[i] = (int) Math.round(Pts[idx]);
				y[i] = (int) Math.round(Pts[idx+1]);
			}
			if((this.PieType != 0) && Engine.isNeedFill(BrushPattern)){
				Engine.setActualBColor(g2d, bColor);			
				g2d.fillPolygon(x, y, pcount);
			}
			if(Engine.isNeedPen(PenPattern) && ((this.PieType == 0) || !Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))){
				Engine.setActualPColor(g2d, pColor);
				Engine.setActualPenStyle(g2d, PenPattern, lWidth);			
				// Closed types draw a polygon that joins the last point to the first; type 0 draws
				// a polyline that leaves the arc open.
				if(this.PieType != 0){
					g2d.drawPolygon(x, y, pcount);
				}
				else{
					g2d.drawPolyline(x, y, pcount);
				}
			}			
		}		
	}
	
	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if(writer == null) return;
		// Unlike PhxLayer, this method writes the superclass block (tag 3) before this class's
		// tags; zero angles and a zero type are omitted.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		if(os.size() > 0) writer.putRaw(3, os);
		if(this.StartAngle!=0) writer.putDouble(38, this.StartAngle);
		if(this.EndAngle!=0) writer.putDouble(39, this.EndAngle);
		if(this.PieType!=0) writer.putInt08(40, this.PieType);
	}
	
	@Override
	public int shapeType() {
		return 216;
	}
	
	@Override
	public int shapeVersion() {
		return version;
	}

}
