/*
 * Rectangle-based chart shape whose series definitions travel in extra tagged block 27. Each
 * series is a marker tag followed by a raw sub-block under tag 202 that holds the table id, chart
 * type and three field indexes. readExtraTagged rebuilds SeriesList from that layout and
 * writeExtraTagged produces it.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Diagram extends Rectangle {
	
	private static final int TAG_DIAGRAM_SERIES = 1;
	
	private static final int TAG_SERIE_TABLE_ID = 1;
	private static final int TAG_SERIE_TYPE = 2;
	private static final int TAG_SERIE_X_FIELD_IDX = 3;
	private static final int TAG_SERIE_Y_FIELD_IDX = 4;
	private static final int TAG_SERIE_T_FIELD_IDX = 5;
	
	public static class Serie {
		public static final byte SERIE_TYPE_NONE    =0;
		public static final byte SERIE_TYPE_LINE    =1;
		public static final byte SERIE_TYPE_AREA    =2;
		public static final byte SERIE_TYPE_POINT   =3;
		public static final byte SERIE_TYPE_BAR     =4;
		public static final byte SERIE_TYPE_HBAR    =5;
		public static final byte SERIE_TYPE_FASTLINE=6;
		
		public double TableId=0;
		public byte SType=SERIE_TYPE_NONE;
		/**
		 * The index defaults X 0, Y 1 and string 0 remain when a series block omits the matching
		 * tag.
		 */
		public int XFieldIndex=0;
		public int YFieldIndex=1;
		public int StrFieldIndex=0;
	}
	
	public ArrayList<Serie> SeriesList = new ArrayList<Serie>();

	/**
	 * Type and table id are collected in locals and assigned after the loop, so missing tags set
	 * them to 0 instead of keeping earlier values; unknown tags are ignored.
	 */
	private void loadSerieTags(TaggedReader reader, Serie serie) throws IOException {
		int tag;
		byte type = 0;
		double indx = 0;
		while(reader.next()) {
			tag = reader.getCurrentTag();
			switch (tag) {
			case TAG_SERIE_TABLE_ID: indx = reader.getDouble(); break;
			case TAG_SERIE_TYPE: type = reader.getByte(); break;
			case TAG_SERIE_X_FIELD_IDX: serie.XFieldIndex = reader.getInt(); break;
			case TAG_SERIE_Y_FIELD_IDX: serie.YFieldIndex = reader.getInt(); break;
			case TAG_SERIE_T_FIELD_IDX: serie.StrFieldIndex = reader.getInt(); break;
			}
		}
		serie.SType = type;
		serie.TableId = indx;
	}	
	
	@Override
	protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
		TaggedReader in;
		switch (tag) {
		case 27: // diagram properties block
			// Clearing first means a repeated block replaces the series rather than appending to
			// them.
			SeriesList.clear();
			TaggedReader subReader = reader.getStreamReader();
			Serie s;
			while (subReader.next()) {                               
				tag = subReader.getCurrentTag();
	            switch (tag) {                            
	                // The series tag carries no payload and is skipped; its data is the sub-stream
	                // under tag 202 that the writer places right after it.
	                case TAG_DIAGRAM_SERIES: subReader.skip();
	                	in = subReader.getStreamReader(202);
	                	s=new Serie();
	                	SeriesList.add(s);
	                	loadSerieTags(in, s); break;
	            }
			}
			break;
		default:
			super.readExtraTagged(parser, reader, tag);
			break;					
		}
	}

	protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
		super.writeExtraTagged(writer);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		ByteArrayOutputStream subOs;
		TaggedWriter sub;
		for (Serie serie : SeriesList) {
			subOs = new ByteArrayOutputStream();
			sub = new TaggedWriter(subOs);
			// All five fields are always written, so reading back restores every value, including
			// the defaults.
			sub.putDouble(TAG_SERIE_TABLE_ID, serie.TableId);
			sub.putInt08(TAG_SERIE_TYPE, serie.SType);
			sub.putInt32(TAG_SERIE_X_FIELD_IDX, serie.XFieldIndex);
			sub.putInt32(TAG_SERIE_Y_FIELD_IDX, serie.YFieldIndex);
			sub.putInt32(TAG_SERIE_T_FIELD_IDX, serie.StrFieldIndex);
			sub.flush();
			w.putEmpty(TAG_DIAGRAM_SERIES);
			w.putRaw(202, subOs);
		}
		w.flush();
		if (os.size()>0)
			writer.putRaw(27, os);
	}
		
	public @Override int shapeType() {
		return 235;
	}
}
