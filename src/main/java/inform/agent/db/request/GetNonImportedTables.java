/*
 * Answers a request with the tables of a node's database that no metadata-tree record names. It
 * loads every table of the database's scheme into a map. It then reads selected metabase rows,
 * parses each row's tagged content (the raw blob, or the runtime content when the blob is null)
 * and removes any map entry that a tag-23 string matches, ignoring case. The tables left are
 * written as a tagged stream, one upper-cased name followed by a header and a name for each
 * column. Both connections are closed before the reply is sent.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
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
import inform.agent.mtd.nodes.DatabaseNode;

import java.util.Map;

public class GetNonImportedTables extends Request
{
    /**
     * Tag numbers written in front of each value of the reply stream.
     */
    public static final int TAG_TABLE_NAME = 1;
    public static final int TAG_DESCR_TABLE_DESCRIPTION = 2;
    public static final int TAG_DESCR_FIELD_HEADER = 3;
    public static final int TAG_DESCR_FIELD_NAME = 4;
    public static final int TAG_DESCR_FIELD_DESCRIPTION = 5;

    public GetNonImportedTables(RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable
    {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final TaggedWriter out = new TaggedWriter(result);

        // A node that is not a DatabaseNode fails this cast before any connection opens.
        DatabaseNode db = (DatabaseNode) getNode(rq.nodeId);
        final DatabaseConnection connection = db.getDescriptor().connect(this, "rq:GetNonImportedTables");
        try
        {
            DbScheme scheme = connection.openScheme();
            // The map is reduced in place below, so what is left after the metabase scan is
            // exactly what the reply lists.
            Map<String, DbTable> tables = scheme.getAllTables(null);

            final DatabaseConnection meta_connection =
                    DatabaseDescriptor.getMetabase().connect(this, "rq:GetNonImportedTables");
            try
            {
                // The query is built from literal values: node type 12 and a parent id other than
                // 1.0 select the records whose table names are checked.
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ").append("RAW_CONTENT, ID")
                    .append(" FROM ").append(MetadataNodeReader.mtdTreeTableName)
                    .append(" WHERE ").append("NODE_TYPE")
                    .append(" = ").append(12)
                    .append("   AND ").append("PARENT_ID")
                    .append(" <> ").append(1.0);

                PreparedStatement statement = meta_connection.prepareStatement(sql.toString());
                try
                {
                    ResultSet resultSet = statement.executeQuery(null);
                    try
                    {
                        while(resultSet.next())
                        {
                            // A table kept as DSL text has no raw content: its compiled content
                            // names the table.
                            BlobStream blob = resultSet.getBlobStream(1);
                            // Column 2 is the row's ID; runtime content is fetched only when the
                            // blob is null, and a row with neither is skipped.
                            byte[] dslTable = blob == null ? MtdEngine.getRuntimeContent(this, resultSet.getDouble(2)) : null;
                            if (blob != null || dslTable != null)
                            {
                                TaggedReader reader = blob != null ? new TaggedReader(blob) : new TaggedReader(dslTable);
                                // Tags are read until getNextTag returns 0, which ends the
                                // content.
                                while(reader.getNextTag() != 0)
                                {
                                    switch (reader.getCurrentTag())
                                    {
                                        // Only tag 23 is used, as a table name; all other tags are
                                        // passed over.
                                        case 23:
                                            String raw_name = reader.getAnsi();
                                        	// try to remove matched table names
                                        	for(String dt_name : tables.keySet())
                                        	{
                                        		// Matching ignores case, so a name "orders" removes
                                        		// the key "ORDERS"; the break removes at most one
                                        		// entry and leaves the key-set loop right after the
                                        		// removal.
                                        		if (raw_name.compareToIgnoreCase(dt_name) == 0)
                                        		{
                                        			tables.remove(dt_name);
                                        			break;
                                        		}
                                        	}
                                            break;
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

            // A reader finds a table's columns as the header/name pairs that follow its name, up
            // to the next table name.
            for (Map.Entry<String, DbTable> e : tables.entrySet())
            {
        		out.putAnsi(TAG_TABLE_NAME, e.getKey().toUpperCase());
            	for(DbColumn c : e.getValue().getColumns(null).values())
            	{
                    // The header holds four ints through the little-endian writer: type id, size,
                    // the not-null flag and a zero.
                    ByteArrayOutputStream columnBytes = new ByteArrayOutputStream();
                    LittleEndianDataOutputStream columnWriter = new LittleEndianDataOutputStream(columnBytes);

                    columnWriter.writeInt(c.getType().getTypeId());
                    columnWriter.writeInt(c.getSize());
                    columnWriter.writeInt(c.isNullable() ? 0 : 1); // caution: inverted boolean value!!!
                    columnWriter.writeInt(0);

                    // Flushing pushes every written int into columnBytes before toByteArray copies
                    // them.
                    columnWriter.flush();

                    out.putRaw(TAG_DESCR_FIELD_HEADER, columnBytes.toByteArray());
                    out.putAnsi(TAG_DESCR_FIELD_NAME, c.name());
            	}
            }
        }
        finally
        {
            connection.close();
        }

        out.flush();

        // result.size() limits the send to the bytes actually written into the internal buffer.
        sendResult(result.internalBuffer(), result.size());
    }
}
