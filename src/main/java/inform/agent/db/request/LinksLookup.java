/*
 * Queries one of two system link tables, choosing the direction by kind. The left kind lists the
 * table and record ids that link to a given target. Every other kind lists the distinct target
 * tables linked from a given source row. execute reads the tagged input, builds the SQL text with
 * one of two builders, runs it and writes each row as a table id tag followed by a row id tag. The
 * links table comes from an index into SYSTEM_TABLES, which systemTable checks.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.io.IOException;

public class LinksLookup extends Request
{
	/**
	 * Any kind other than LLK_LEFT takes the child path in execute.
	 */
	public static final int LLK_LEFT = 0; 	// Поиск всех левых ссылок
	public static final int LLK_RIGHT = 1; 	// Поиск правых ссылок

	public static final String PHX_LINKED = "PHX_LINKED";
	public static final String PHX_ELEMENTS = "PHX_ELEMENTS";
	
	/**
	 * The TAG_LINKS_TABLE value indexes this array, so 0 selects PHX_ELEMENTS and 1 selects
	 * PHX_LINKED.
	 */
	public final static String [] SYSTEM_TABLES = new String [] {
			PHX_ELEMENTS,
			PHX_LINKED};
	
	public static final int TAG_LINKS_TABLE = 0;
	public static final int TAG_LINKS_L_TABLE_ID = 2;
	public static final int TAG_LINKS_L_ROW_ID = 3;	
	public static final int TAG_LINKS_R_TABLE_ID = 4;
	public static final int TAG_LINKS_R_ROW_ID =5;
	public static final int TAG_LINKS_TABLE_ID = 6;
	public static final int TAG_LINKS_ROW_ID = 7;
	public static final int TAG_LINKS_DATA_LINK = 8;
	public static final int TAG_LINKS_REL_FEILD_ID = 10; // ID поля ссылки
	public static final int TAG_LINKS_MASTER_PRI_KEY = 11; // Если поле ссылки - здесь признак того что связь идет к первичному ключу таблицы.
	
	public static final int TAG_LINKS_NULL_VAL = 12;
	public static final int TAG_LINKS_INTEGER_VAL = 13;
	public static final int TAG_LINKS_DOUBLE_VAL = 14;
	public static final int TAG_LINKS_STIRNG_VAL = 15;
	public static final int TAG_LINKS_DATETIME_VAL = 16;
	
	public static final int TAG_LINKS_RECORD_FIELDS = 17; 
	
	private int kind;
	
	public LinksLookup(RequestHeader rq, int kind) {
		super(rq,RequestDuration.DATA_ACCESS);
		this.kind = kind;
	}
	
	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(result);
		ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:LinksLookup");
		try {
			// The request's node id is used as the database id.
			DatabaseConnection connection = connectionManager.getConnection(getNodeID(), "rq:LinksLookup");
			String sql;

			if (kind == LLK_LEFT) {
				sql = createLinksLookupParentsSQL(connection, in);				
			} else {
				sql = createLinksLookupChildsSQL(connection, in);				
			}
			PreparedStatement stmt = connection.prepareStatement(sql);
			try {
				ResultSet resultSet = stmt.executeQuery(null);				
				try {
					while (resultSet.next()) {
						writer.putDouble(TAG_LINKS_TABLE_ID, resultSet.getDouble(1)); 	
						// Child queries return a single column, so their row id is written as 0,
						// while the two-column parent query supplies RECORD_ID.
						double row_id = 0;
						if (resultSet.getMetaData().getColumnCount()==2)
							row_id = resultSet.getDouble(2);
						writer.putDouble(TAG_LINKS_ROW_ID, row_id);	
					}
				} finally {
					resultSet.close();
				}
			}
			finally {
				stmt.close();
			}
		}
		finally {
			// The result is sent only after the manager is released, and only when nothing threw.
			connectionManager.release();
		}
		writer.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	/**
	 * Tags are read in order: links table, then target table, then target row. The doubles are
	 * concatenated with Java's default formatting. For example, links table 1, table 5 and row 7
	 * give "select TABLE_ID,RECORD_ID from <scheme>.PHX_LINKED where LNK_TABLE_ID=5.0 and
	 * LNK_RECORD_ID=7.0".
	 */
	private String createLinksLookupParentsSQL(DatabaseConnection connection, TaggedReader in) throws IOException, TaggedReaderException, InformException{
		String result = "";
		int links_table = in.getInt(TAG_LINKS_TABLE); 
		double lnk_table_id = in.getDouble(TAG_LINKS_R_TABLE_ID);
		double lnk_row_id = in.getDouble(TAG_LINKS_R_ROW_ID);
		result = "select TABLE_ID,RECORD_ID from ";
		result += connection.getDescriptor().getScheme() + "." + systemTable(links_table);
		result += " where LNK_TABLE_ID=" + lnk_table_id + " and LNK_RECORD_ID=" + lnk_row_id;		
		return result;
	}
	
	private String createLinksLookupChildsSQL(DatabaseConnection connection, TaggedReader in) throws IOException, TaggedReaderException, InformException{
		String result = "";
		int links_table = in.getInt(TAG_LINKS_TABLE); 
		double table_id = in.getDouble(TAG_LINKS_L_TABLE_ID);
		double row_id = in.getDouble(TAG_LINKS_L_ROW_ID);
		
		
		// An optional element table tag that follows the source row triggers a join. The join
		// keeps only links whose LNK_RECORD_ID matches the first primary key field of that table.
		// Without a standard primary key the code falls through to the plain query. In the join
		// the element table name is not prefixed with the scheme.
		if (in.getCurrentTag()==TAG_LINKS_R_TABLE_ID)
		{	
			double element_table_id = in.getDouble();
			TableDescriptor tDesc = new TableDescriptor(element_table_id,false);
			if (tDesc.hasStandartPrimaryKey())
			{
				result = "select distinct L.LNK_TABLE_ID from ";
				result += connection.getDescriptor().getScheme() + "." + systemTable(links_table);
				result += String.format(" L, %s T where L.TABLE_ID=%s and L.RECORD_ID=%s "
										+" and T.%s=L.LNK_RECORD_ID ",
										tDesc.getRawName(), table_id,row_id,tDesc.getPrimaryKeyFields().get(0).getRawName());				
				return result;
			}
		}
		
		result = "select distinct LNK_TABLE_ID from ";
		result += connection.getDescriptor().getScheme() + "." + systemTable(links_table);
		result += " where TABLE_ID=" + table_id + " and RECORD_ID=" + row_id;		
		
		return result;
	}

	/**
	 * Rejects any index outside 0..1 with IllegalArgumentException instead of an array error.
	 */
	private static String systemTable(int index) {
		if (index < 0 || index >= SYSTEM_TABLES.length) {
			throw new IllegalArgumentException("Unknown links table: " + index);
		}
		return SYSTEM_TABLES[index];
	}
}
