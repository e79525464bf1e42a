/*
 * Keeps an in-memory map of links between records, keyed by each link's right-hand (table, row)
 * pair, and builds SQL for the two link tables: PHX_ELEMENTS for ELEMENTS and PHX_LINKED for any
 * other link id. Each table row holds four doubles: TABLE_ID and RECORD_ID are the left side, and
 * LNK_TABLE_ID and LNK_RECORD_ID are the right side. load fills the map from the database through
 * add. The static factories return SqlExecutor commands whose DOUBLE parameters follow the
 * placeholder order of their SQL. HasElements caches hasElements answers so each table id is
 * queried once per instance.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlExecutor;
import inform.agent.db.utils.SqlParameter;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class PhenixLinks {
	/**
	 * Link kinds. getLinkTableName singles out only ELEMENTS, so every other value, ALL_RECORDS
	 * included, maps to PHX_LINKED.
	 */
	public final static int ALL_RECORDS = 0;
	public final static int ELEMENTS = 1;
	public final static int LINKED = 2;
	public final static int PARENT_ELEMENTS = 3;
	public final static int PARENT_LINKED = 4;
	/**
	 * Field ids are 1-based, so FIELD_NAMES[FIELD_ID_x - 1] gives the column name, for example
	 * FIELD_NAMES[FIELD_ID_LINK_TABLE - 1] is "LNK_TABLE_ID".
	 */
	public final static int FIELD_ID_TABLE = 1;
	public final static int FIELD_ID_RECORD = 2;
	public final static int FIELD_ID_LINK_TABLE = 3;
	public final static int FIELD_ID_LINK_RECORD = 4;
	public final static String[] FIELD_NAMES = new String[] { "TABLE_ID", "RECORD_ID", "LNK_TABLE_ID", "LNK_RECORD_ID" };
	/**
	 * May be null; idle then does nothing.
	 */
	private final ServerSideHost ssHost;

	public static class Record {
		public double table;
		public double row;

		public Record() {
			table = row = 0;
		}

		public Record(double table, double row) {
			this.table = table;
			this.row = row;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Record))
				return false;
			Record r = (Record)obj;
			return r.table == table && r.row == row;
		}

		@Override
		public int hashCode() {
			// Each double's 64 bits are folded to 32 by XOR of the high and low halves, and the
			// table half is shifted left by 3 before mixing with the row half. For example table
			// 1.0 has bits 0x3FF0000000000000, which folds to 0x3FF00000 and shifts to 0xFF800000;
			// with row 0.0 the hash is 0xFF800000.
			long tableBits = Double.doubleToLongBits(table);
			long rowBits = Double.doubleToLongBits(row);
			int tableLow = (int)tableBits;
			int tableHigh = (int)(tableBits >> 32);
			int rowLow = (int)rowBits;
			int rowHigh = (int)(rowBits >> 32);
			return ((tableLow ^ tableHigh) << 3) ^ (rowLow ^ rowHigh);
		}
	}

	public static class LinkRecord {
		public final Record left = new Record();
		public final Record right = new Record();
		/**
		 * Отмечает запись на удаление
		 */
		public boolean dropped = false;

		/**
		 * Reads 33 bytes as little-endian doubles in the order left table, right table, left row,
		 * right row, then one byte where any nonzero value sets dropped.
		 */
		public void setBinary(byte[] bin) throws IOException {
			ByteArrayInputStream bais = new ByteArrayInputStream(bin);
			LittleEndianDataInputStream stream = new LittleEndianDataInputStream(bais);
			left.table = stream.readDouble();
			right.table = stream.readDouble();
			left.row = stream.readDouble();
			right.row = stream.readDouble();
			dropped = stream.readByte() != 0;
		}

		/**
		 * Unlike setBinary, this reads both left values first, then both right values, and then
		 * returns the trailing 4-byte int instead of storing it; 36 bytes in all.
		 */
		public int setBinaryOptions(byte[] bin) throws IOException {
			ByteArrayInputStream bais = new ByteArrayInputStream(bin);
			LittleEndianDataInputStream stream = new LittleEndianDataInputStream(bais);
			left.table = stream.readDouble();
			left.row = stream.readDouble();
			right.table = stream.readDouble();
			right.row = stream.readDouble();
			return stream.readInt();
		}
	}

	public PhenixLinks(ServerSideHost ssHost) {
		this.ssHost = ssHost;
	}

	public void idle() {
		if (ssHost != null)
			ssHost.idle();
	}

	/**
	 * The key is the right-hand record, so adding a second link with an equal right side replaces
	 * the first; the map holds at most one link per right record.
	 */
	public void add(LinkRecord r) {
		links.put(r.right, r);
	}

	/**
	 * Returns null when no link has r as its right side.
	 */
	public LinkRecord get(Record r) {
		return links.get(r);
	}

	static String getLinkTableName(int linkId) {
		if (linkId == ELEMENTS)
			return "PHX_ELEMENTS";
		else
			return "PHX_LINKED";
	}

	/**
	 * With a descriptor the name is written through appendTableRawName; with a null descriptor the
	 * bare name is appended.
	 */
	static void appendLinkTableName(StringBuilder sql, DatabaseDescriptor database, int linkId) {
		String tableName = getLinkTableName(linkId);
		if (database != null)
			database.appendTableRawName(tableName, sql);
		else
			sql.append(tableName);
	}

	/**
	 * Adds to the existing map without clearing it. It returns quietly when the link table does
	 * not exist, and SQL errors are logged instead of thrown, so callers cannot tell a failed load
	 * from an empty one.
	 */
	public void load(SSContext ssContext, double tableId, DatabaseConnection connection, int linkId) {
		try {
			if (!connection.isLinkTableExists(ssContext, linkId))
				return;
			StringBuilder sql = new StringBuilder();
			sql.append("select TABLE_ID,RECORD_ID,LNK_RECORD_ID from ");
			appendLinkTableName(sql, connection.getDescriptor(), linkId);
			sql.append(" where LNK_TABLE_ID=? order by LNK_RECORD_ID");
			inform.agent.db.connect.PreparedStatement statement = connection.prepareStatement(sql.toString());
			try {
				statement.setDouble(1, tableId);
				ResultSet resultSet = statement.executeQuery(ssContext);
				try {
					while (resultSet.next()) {
						// Called once per fetched row, so a long result keeps calling the host's
						// idle.
						idle();
						LinkRecord link = new LinkRecord();
						link.left.table = resultSet.getDouble(1);
						link.left.row = resultSet.getDouble(2);
						// The query filters on LNK_TABLE_ID, so the right table is the tableId
						// argument rather than a fetched column.
						link.right.table = tableId;
						link.right.row = resultSet.getDouble(3);
						add(link);
					}
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			Core.logger.error("LoadLinks error", ex);
		}
	}

	/**
	 * Adds count DOUBLE parameters; callers must set them in the order of the ? marks in the SQL
	 * text.
	 */
	private static void appendExecutorParams(SqlExecutor cmd, int count) {
		for (int i = 0; i < count; ++i)
			cmd.params.add(new SqlParameter(SqlDataType.DOUBLE));
	}

	/**
	 * Matches one exact link; parameters are left table, left row, right table, right row.
	 */
	public static SqlExecutor createSelectLeftTableExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("select TABLE_ID from ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" where TABLE_ID=? and RECORD_ID=? and LNK_TABLE_ID=? and LNK_RECORD_ID=?");
		appendExecutorParams(cmd, 4);
		return cmd;
	}

	/**
	 * Returns every right-hand pair linked from one left record; parameters are left table and
	 * left row.
	 */
	public static SqlExecutor createSelectRightTableExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("select LNK_TABLE_ID, LNK_RECORD_ID from ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" where TABLE_ID=? and RECORD_ID=?");
		appendExecutorParams(cmd, 2);
		return cmd;
	}

	public static boolean hasElements(SSContext ssContext, double tableId, DatabaseConnection connection) throws SQLException {
		// As in load: a database without the elements table has no elements.
		if (!connection.isLinkTableExists(ssContext, ELEMENTS))
			return false;
		StringBuilder sql = new StringBuilder();
		sql.append("select TABLE_ID from ");
		appendLinkTableName(sql, connection.getDescriptor(), ELEMENTS);
		// The id is written into the SQL text as a long instead of being bound, so any fractional
		// part is dropped, for example 12.7 becomes 12.
		sql.append(" where TABLE_ID=").append((long)tableId);
		inform.agent.db.connect.PreparedStatement statement = connection.prepareStatement("PhenixLinks.hasElements", sql.toString());
		try {
			ResultSet fetch = statement.executeQuery(ssContext);
			try {
				// True when the elements table has at least one row for this table.
				return fetch.next();
			} finally {
				fetch.close();
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Repoints every row with the given right side to a new left record; the first two parameters
	 * are the new TABLE_ID and RECORD_ID, the last two select the rows.
	 */
	public static SqlExecutor createUpdateLeftExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("update ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" set TABLE_ID=?, RECORD_ID=? where LNK_TABLE_ID=? and LNK_RECORD_ID=?");
		appendExecutorParams(cmd, 4);
		return cmd;
	}

	public static SqlExecutor createInsertExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("insert into ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" (TABLE_ID,RECORD_ID,LNK_TABLE_ID,LNK_RECORD_ID) values (?,?,?,?)");
		appendExecutorParams(cmd, 4);
		return cmd;
	}

	/**
	 * Deletes one exact link, with parameters in the same order as the insert.
	 */
	public static SqlExecutor createDeleteExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("delete from ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" where TABLE_ID=? and RECORD_ID=? and LNK_TABLE_ID=? and LNK_RECORD_ID=?");
		appendExecutorParams(cmd, 4);
		return cmd;
	}

	/**
	 * Deletes every link leaving one left record.
	 */
	public static SqlExecutor createLeftDeleteExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("delete from ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" where TABLE_ID=? and RECORD_ID=?");
		appendExecutorParams(cmd, 2);
		return cmd;
	}

	/**
	 * Deletes links where the first parameter pair matches the left side or the second pair
	 * matches the right side.
	 */
	public static SqlExecutor createLeftOrRightDeleteExecutor(SSContext ssContext, int linkId, DatabaseConnection connection) {
		SqlExecutor cmd = new SqlExecutor(ssContext, connection);
		cmd.sqlText.append("delete from ");
		appendLinkTableName(cmd.sqlText.getBuilder(), connection.getDescriptor(), linkId);
		cmd.sqlText.append(" where (TABLE_ID=? and RECORD_ID=?) or (LNK_TABLE_ID=? and LNK_RECORD_ID=?)");
		appendExecutorParams(cmd, 4);
		return cmd;
	}

	/**
	 * Iterates map values in HashMap order, which is unspecified.
	 */
	public Iterator<LinkRecord> iterator() {
		return links.values().iterator();
	}

	public static class HasElements {
		public HasElements(SSContext ssContext, AbstractConnectionManager connections) {
			this.ssContext = ssContext;
			this.connections = connections;
		}

		/**
		 * The id goes into processed before the query, so if getConnection or the query throws,
		 * later calls skip the query and return false.
		 */
		public boolean hasElements(TableDescriptor table) throws InformException, SQLException {
			double tableId = table.getNodeId();
			if (processed.add(tableId)) {
				DatabaseConnection connection = connections.getConnection(table.getDbId(), "PhenixLinks::hasElements");
				if (PhenixLinks.hasElements(ssContext, tableId, connection))
					has.add(tableId);
			}
			return has.contains(tableId);
		}

		/**
		 * has holds ids whose query found elements; processed holds every id already queried,
		 * found or not.
		 */
		private final DoubleSet has = new DoubleSet();
		private final DoubleSet processed = new DoubleSet();
		private final SSContext ssContext;
		private final AbstractConnectionManager connections;
	}

	/**
	 * Relies on Record.equals and hashCode, so keys compare by exact double values.
	 */
	private HashMap<Record, LinkRecord> links = new HashMap<>();
}
