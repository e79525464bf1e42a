/*
 * Lists the columns of the table's physical database table that the node's metadata does not name.
 * It reads the column map from the database scheme, then the node's stored content from the
 * metabase. Every column whose name matches a tag-11 string of that content, ignoring case, is
 * removed. Each remaining column is sent as a raw header of four little-endian ints followed by
 * its name.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;

import java.util.Iterator;
import java.util.Map;

/**
 * описания столбцов таблицы в БД, не упомянутых в метаданных узла таблицы
 * 
 * вх. пар.: nodeid
 * вых. пар.: список. [header, name]
 */
public class GetNonImportedFields extends Request
{
	public GetNonImportedFields(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		TableDescriptor table = TableDescriptor.get(rq.nodeId);
		boolean is_external = table.getKind() == TableDescriptor.Kind.EXTERNAL;
		DatabaseDescriptor database = table.getDatabaseDescriptor();
		DatabaseConnection connection = database.connect(this, "rq:GetNonImportedFields");
		try
		{
			DbScheme scheme = connection.openScheme();
			DbTable _table = scheme.getTable(null, table.getRawName());
			// With no matching physical table the metabase is not read and an empty reply is sent.
			Map<String,DbColumn> _columns = _table != null ? _table.getColumns(null) : null;
			if (_columns != null)
			{
				DatabaseConnection meta_connection = DatabaseDescriptor.getMetabase().connect(this,
						"rq:GetNonImportedFields");
				try
				{
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT ").append("RAW_CONTENT").append(" FROM ").append(MetadataNodeReader.mtdTreeTableName).append(" WHERE ")
							.append("ID").append(" = ").append(rq.nodeId);
					PreparedStatement statement = meta_connection.prepareStatement(sql.toString());
					try
					{
						ResultSet resultSet = statement.executeQuery(null);
						try
						{
							while (resultSet.next())
							{
								// a table kept as DSL text has no raw content: its compiled content holds the fields
								BlobStream blob = resultSet.getBlobStream(1);
								TaggedReader reader = blob != null ? new TaggedReader(blob) : new TaggedReader(MtdEngine.getRuntimeContent(this, rq.nodeId));
								// Reads until getNextTag returns 0. Only tag 11 strings are used,
								// and each is compared with the column names.
								while (reader.getNextTag() != 0)
								{
									switch (reader.getCurrentTag())
									{
									case 11:
									{
										String raw_name = reader.getAnsi();
										for (String c_name: _columns.keySet())
										{
											if (raw_name.compareToIgnoreCase(c_name) == 0)
											{
												// At most one column is removed per name. Breaking
												// right after the remove also stops the key-set loop
												// from going on over a map it has just changed.
												_columns.remove(c_name);
												break;
											}
										}
									}
									}
								}
							}
						}
						finally
						{
							resultSet.close();
						}
					}
					finally
					{
						statement.close();
					}
				}
				finally
				{
					meta_connection.close();
				}
				Iterator<Map.Entry<String,DbColumn>> it = _columns.entrySet().iterator();
				Map.Entry<String,DbColumn> e;
				DbColumn c;
				while (it.hasNext())
				{
					e = it.next();
					c = e.getValue();
					// For tables that are not external, a column named ID, in any case, is never
					// reported.
					if (!is_external && c.name().compareToIgnoreCase("ID") == 0) continue;
					ByteArrayOutputStream _out = new ByteArrayOutputStream();
					LittleEndianDataOutputStream los = new LittleEndianDataOutputStream(_out);
					// Header layout: type id, size, 1 when the column is mandatory (not nullable)
					// and 0 otherwise, then a constant 0. A nullable column therefore writes 0 as
					// its third int.
					los.writeInt(c.getType().getTypeId());
					los.writeInt(c.getSize());
					los.writeInt(c.isNullable() ? 0 : 1); // mandatory
					los.writeInt(0);
					los.flush();
					out.putRaw(TAG_DESCR_FIELD_HEADER, _out.toByteArray());
					out.putAnsi(TAG_DESCR_FIELD_NAME, c.name());
				}
			}
		}
		finally
		{
			connection.close();
		}
		// The reply is built in memory and sent in one piece after the connection is closed.
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	public static final int TAG_DESCR_FIELD_HEADER = 3;
	public static final int TAG_DESCR_FIELD_NAME = 4;
}
