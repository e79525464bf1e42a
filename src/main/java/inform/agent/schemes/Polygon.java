/*
 * Extends Polyline with Counts, the number of points in each section of a multi-section outline
 * stored in the inherited Points array. parse reads Counts from tag 80 inside nested block 78.
 * writeTaggedData writes the superclass data as tag 3, followed by that block. actualPaint joins
 * the sections into one even-odd path, so areas where sections overlap are left unfilled.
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

public class Polygon extends Polyline {
	/**
	 * Null or a single entry means all of Points forms one section.
	 */
	protected int[] Counts = null; // Количество точек секциях многоугольника
	
	private static final int version = LittleEndian.getInt(new byte[]{0,0,29,4}, 0); // версия графики [29,4]
	
	public int[] getCounts() {
		return Counts;
	}

	public void setCounts(int[] counts) {
		this.Counts = counts;
	}

	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		super.assign(Dest);
		Polygon shape = (Polygon)Dest;
		if(this.Counts == null) {
			shape.Counts = null;
			return;
		}
		int count = Counts.length;
		// A new array is filled so the two shapes do not share one Counts array.
		shape.Counts = new int[count];
		for(int i = 0; i < count; i++)
			shape.Counts[i] = this.Counts[i]; 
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
			case 78:
				// Block 78 is a nested stream; only tag 80, a raw little-endian int array, is read
				// from it, and its other tags such as 79 are ignored.
				StreamReader = reader.getStreamReader();
				if(StreamReader!=null){
					while(StreamReader.getNextTag()!=0){
						switch(StreamReader.getCurrentTag()){
						case 80:
							this.Counts = LittleEndian.toIntArray(StreamReader.getRaw());
							break;
						}
					}
				}
				break;
			}
		}		
	}
	
	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if(writer == null) return;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		if(os.size() > 0) writer.putRaw(3, os);
		writeTaggedCounts(writer);
	}
	
	synchronized void writeTaggedCounts(TaggedWriter writer) throws IOException {
		// Nothing is written for null or empty Counts, so a reader leaves its Counts unchanged.
		if ((this.Counts == null) || (this.Counts.length == 0)) return;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		// Tag 79 carries the section count and is written only when there is more than one
		// section.
		if(this.Counts.length != 1) w.putInt32(79, this.Counts.length);
		w.putRaw(80, LittleEndian.intArrayToBinary(Counts, Counts.length));
		w.flush();
		writer.putRaw(78, os);
	}
	
	@Override
	public int shapeType() {
		return 211;
	}
	
	@Override
	public int shapeVersion() {
		return version;
	}

	@Override
	protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		int idx, Count, SectIdx;
		double[] Pts = null;
		// Получаем координаты точек границ фигуры
		if(Engine.UseGTM){
			Pts = Engine.MulPoints(this.Points);
		}
		else{
			Pts = this.Points;
		}
		// Points holds flattened x,y pairs, so pcount is half its length.
		int pcount = Pts.length / 2;
		int SectCount = 0;
		if(this.Counts != null){
			SectCount = this.Counts.length;
		}
		// The integer polygon branch is used only without Java shapes and with at most one
		// section; all other cases build a path.
		if(!Engine.UseJavaShapes && (SectCount <= 1)){
			int[] x = new int[pcount], y = new int[pcount];
			idx = 0;
			for(int i=0; i < pcount; i++){
				idx = 2*i;
				x[i] = (int) Math.round(Pts[idx]);
				y[i] = (int) Math.round(Pts[idx+1]);
			}
			if(Engine.isNeedFill(BrushPattern)){
				Engine.setActualBColor(g2d, bColor);			
				g2d.fillPolygon(x, y, pcount);
			}
			// The pen rule matches Pie: stroke unless the shape is filled with the same color as
			// the pen.
			if(Engine.isNeedPen(PenPattern) && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))){
				Engine.setActualPColor(g2d, pColor);
				Engine.setActualPenStyle(g2d, PenPattern, lWidth);			
				g2d.drawPolygon(x, y, pcount);
			}			
		}
		else{
			idx = 0;
			SectIdx = 0;
			Count = 0;
			Path2D shape = new Path2D.Double();
		    // The even-odd rule leaves an inner section that lies inside an outer one unfilled.
		    shape.setWindingRule(Path2D.WIND_EVEN_ODD);
			for(int i = 0; i < pcount; i++){
				idx = 2*i;
				// Count marks the index where the next section starts. Example: Counts {4,3} with
				// 7 points does moveTo at 0 (Count becomes 4), lineTo at 1 to 3 and closes at 3,
				// then moveTo at 4 (Count becomes 7), lineTo at 5 and 6 and closes at 6. With one
				// section, Count stays 0 and only the last point closes the path.
				if((i == 0) || (i == Count)){
					if(SectCount > 1){
						Count = Count + Counts[SectIdx];
					}
					shape.moveTo(Pts[idx], Pts[idx+1]);
					SectIdx++;
				}
				else{
					shape.lineTo(Pts[idx], Pts[idx+1]);
					if((i == (pcount - 1)) || (i == (Count - 1))){
						shape.closePath();
					}
				}
			}			
			if(Engine.isNeedFill(BrushPattern)){
				Engine.setActualBColor(g2d, bColor);			
				g2d.fill(shape);
			}
			// Fill comes before the stroke so the outline is drawn on top of the filled area.
			if(Engine.isNeedPen(PenPattern) && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))){
				Engine.setActualPColor(g2d, pColor);
				Engine.setActualPenStyle(g2d, PenPattern, lWidth);			
				g2d.draw(shape);
			}
		}		
	}
}
