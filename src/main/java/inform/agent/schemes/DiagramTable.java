/*
 * Converts a diagram data table to and from a nested tagged blob: an outer table block holds one
 * meta block with id and name, plus one block per column with name, type and values.
 * diagramTableToBlob fills the innermost writers first and wraps each finished buffer into its
 * parent. blobToDiagramTable walks the same nesting with sub-readers. loadDiagramTable decodes a
 * blob and appends the result to a Scheme's diagTables list.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiagramTable {
	
	private static final int TAG_DIAG_TABLE = 1;
	
	private static final int TAG_DIAGRAM_TABLE_META = 2;
	private static final int TAG_DIAGRAM_TABLE_COLUMN = 3;

	private static final int TAG_TABLE_ID = 1;
	private static final int  TAG_TABLE_NAME = 2;

	private static final int TAG_COLUMN_NAME = 1;
	private static final int TAG_COLUMN_TYPE = 2;
	private static final int TAG_COLUMN_VALUES = 3;
	
	public static final int COLUMN_TYPE_UNKNOWN  =0;
	public static final int COLUMN_TYPE_BOOLEAN  =1;
	public static final int COLUMN_TYPE_INTEGER  =2;
	public static final int COLUMN_TYPE_DOUBLE   =3;
	public static final int COLUMN_TYPE_DATETIME =4;
	public static final int COLUMN_TYPE_STRING   =5;
	public static final int COLUMN_TYPE_BINARY   =6;

	/**
	 * Single cell: NumValue carries boolean, integer, double and datetime data, StrValue carries
	 * string data.
	 */
	public static class DiagramValue {
		int ValueType = COLUMN_TYPE_UNKNOWN;
		double NumValue = 0;
		String StrValue;
		public static DiagramValue createNumValue(double v) {
			DiagramValue result = new DiagramValue();
			result.ValueType = COLUMN_TYPE_DOUBLE;
			result.NumValue = v;
			return result;
		}
		public static DiagramValue createStrValue(String v) {
			DiagramValue result = new DiagramValue();
			result.ValueType = COLUMN_TYPE_STRING;
			result.StrValue = v;
			return result;
		}
	}

	public static class DiagramColumn {
		String Name;
		int ValueType = COLUMN_TYPE_UNKNOWN;;
		List<DiagramValue> Values = new ArrayList<DiagramValue>();
	}
	
	double ID=0;
	String Name;
	
	List<DiagramColumn> Columns = new ArrayList<DiagramColumn>();
	
	public static byte[] diagramTableToBlob(DiagramTable table) throws IOException {
		assert table != null;
		// Callers must pass a table with a nonzero id; this is checked only when assertions are
		// enabled.
		assert table.ID != 0;
		ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(outBuf);
		
		ByteArrayOutputStream tableWriterBuf = new ByteArrayOutputStream();
		TaggedWriter tableWriter = new TaggedWriter(tableWriterBuf);
		
		ByteArrayOutputStream metaWriterBuf = new ByteArrayOutputStream();
		TaggedWriter metaWriter = new TaggedWriter(metaWriterBuf);
		metaWriter.putDouble(TAG_TABLE_ID, table.ID);
		metaWriter.putString(TAG_TABLE_NAME, table.Name);		
		metaWriter.flush();
		
		if (metaWriterBuf.size()>0)
			tableWriter.putRaw(TAG_DIAGRAM_TABLE_META, metaWriterBuf);
						
		for (DiagramColumn col : table.Columns) {
			// Null entries in Columns are skipped and produce no output.
			if (col == null)
				continue;
			ByteArrayOutputStream colWriterBuf = new ByteArrayOutputStream();
			TaggedWriter colWriter =  new TaggedWriter(colWriterBuf);
			colWriter.putString(TAG_COLUMN_NAME, col.Name);
			// The type is written before any value because the reader decodes each value using the
			// column type it has already seen.
			colWriter.putInt32(TAG_COLUMN_TYPE, col.ValueType);
			for (DiagramValue v : col.Values) {
				// Each value is encoded by its own type, and values of unknown or binary type
				// produce no tag. Example: a double column holding 1.5 and 2.5 gets two
				// TAG_COLUMN_VALUES doubles.
				switch (v.ValueType) {
					case COLUMN_TYPE_BOOLEAN:
					case COLUMN_TYPE_INTEGER:
					case COLUMN_TYPE_DOUBLE:
					case COLUMN_TYPE_DATETIME:
						colWriter.putDouble(TAG_COLUMN_VALUES, v.NumValue);
						break;
					case COLUMN_TYPE_STRING:
						colWriter.putString(TAG_COLUMN_VALUES, v.StrValue);
						break;
				}
			}
			
			colWriter.flush();
			if (colWriterBuf.size()>0)
				tableWriter.putRaw(TAG_DIAGRAM_TABLE_COLUMN, colWriterBuf);			
		}
		
		tableWriter.flush();
		if (tableWriterBuf.size()>0)
			out.putRaw(TAG_DIAG_TABLE, tableWriterBuf);
		
		out.flush();
		return outBuf.toByteArray();
	}

	public static void blobToDiagramTable(DiagramTable table, byte[] blob) throws IOException {
		// A null or empty blob leaves the table untouched.
		if (blob == null || blob.length == 0)
			return;
		assert table != null;
		int tag;
		TaggedReader reader = new TaggedReader(blob);
		// Tags other than the expected ones are ignored at every nesting level.
		while (reader.next()) {
			tag = reader.getCurrentTag();			
			switch (tag) {
				case TAG_DIAG_TABLE:
					TaggedReader tableReader = new TaggedReader(reader.getRaw());
					while (tableReader.next()) {
						tag = tableReader.getCurrentTag();
						switch (tag) {
							case TAG_DIAGRAM_TABLE_META: {
									TaggedReader metaReader = new TaggedReader(tableReader.getRaw());
									while (metaReader.next()) {
										tag = metaReader.getCurrentTag();
										switch (tag) {
											case TAG_TABLE_ID: table.ID = metaReader.getDouble(); break;
											case TAG_TABLE_NAME: table.Name = metaReader.getString(); break;
										}
									}
								}
								break;
							case TAG_DIAGRAM_TABLE_COLUMN: {
									TaggedReader colReader = new TaggedReader(tableReader.getRaw());
									DiagramColumn col= new DiagramColumn();	
									// Starts as unknown, so a value tag met before the type tag is
									// added with default contents and nothing is read from it.
									int colType = COLUMN_TYPE_UNKNOWN;
									while (colReader.next()) {
										tag = colReader.getCurrentTag();
										switch (tag) {
											case TAG_COLUMN_NAME: col.Name = colReader.getString(); break;
											case TAG_COLUMN_TYPE:
												colType = colReader.getInt();
												col.ValueType = colType;
												break;
											case TAG_COLUMN_VALUES:
												DiagramValue v = new DiagramValue();
												v.ValueType = colType;
												switch (colType) {
													case COLUMN_TYPE_BOOLEAN:
													case COLUMN_TYPE_INTEGER:
													case COLUMN_TYPE_DOUBLE:
													case COLUMN_TYPE_DATETIME:
														v.NumValue = colReader.getDouble();
														break;
													case COLUMN_TYPE_STRING:
															v.StrValue = colReader.getString();
														break;
												}
												col.Values.add(v);
												break;
										}
									}
									// Columns are appended rather than replaced, so decoding twice
									// into the same table doubles its column list.
									table.Columns.add(col);
								}
								break;
						}
					}
			}
		}


	}

	static void loadDiagramTable(Scheme s, byte[] data) throws IOException {
		if (data == null || data.length == 0)
			return;
		assert s != null;
		// The scheme's list is created lazily, and each call adds one more table without comparing
		// ids with existing entries.
		if (s.diagTables == null)
			s.diagTables = new ArrayList<DiagramTable>();
		DiagramTable table = new DiagramTable();
		blobToDiagramTable(table, data);
		s.diagTables.add(table);
	}
}
