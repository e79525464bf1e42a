/*
 * Answers a request for the column layout of one physical table in the database behind the
 * request's node. It reads a table name from the request, which may carry a schema before a dot,
 * and opens that schema on a fresh connection. It writes the bare table name, then a header block
 * and a name for each column. The connection is closed in the finally block whatever happens.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.schema.DbScheme;
import inform.agent.mtd.nodes.DatabaseNode;

public class DescribePhysicalTable extends Request {

	public static final int TAG_PHYSICAL_TABLE_NAME = 1;
	public static final int TAG_DESCR_TABLE_DESCRIPTION = 2;
	public static final int TAG_DESCR_FIELD_HEADER = 3;
	public static final int TAG_DESCR_FIELD_NAME = 4;
	public static final int TAG_DESCR_FIELD_DESCRIPTION = 5;

	public DescribePhysicalTable(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// The node ID is translated before the lookup, and the node must be a DatabaseNode. Its
		// descriptor supplies both the connection and the default schema.
		DatabaseNode node = getNode(getTranslatedNodeID(), DatabaseNode.class);
		DatabaseDescriptor dd = node.getDescriptor();

		DatabaseConnection connection = dd.connect(this, "rq:DescribePhysicalTable");
		try{

			TaggedReader in = createRequestContentReader();
			String rawTableName = in.getAnsi(TAG_PHYSICAL_TABLE_NAME);

			String scheme = dd.getScheme();
			// The split is at the first dot, so "S.T" gives schema "S" and table "T", and "A.B.C"
			// gives schema "A" and table "B.C". Without a dot the descriptor's default schema is
			// kept.
			int dotIndex = rawTableName.indexOf('.');
			if (dotIndex>=0){
				scheme = rawTableName.substring(0, dotIndex);
				rawTableName = rawTableName.substring(dotIndex+1);
			}

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			TaggedWriter writer = new TaggedWriter(result);
			// The name echoed back is the part after the dot, not the full name from the request.
			writer.putAnsi(TAG_PHYSICAL_TABLE_NAME, rawTableName);

			DbScheme dbScheme = connection.openScheme(scheme);
			DbColumnable t = dbScheme.getColumnableObject(null, rawTableName);
			// A missing table ends the request with an error whose detail names the database and
			// the schema that were searched.
			if (t==null) throw new InformException(String.format("Таблица \"%s\" не найдена", rawTableName)).detail(String.format("БД:\"%s\", схема:\"%s\"", node.getName(), scheme));

			for (DbColumn c : t.getColumns(null).values()){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				LittleEndianDataOutputStream los = new LittleEndianDataOutputStream(out);

				// Each column header is four little-endian 32-bit ints (16 bytes): type id, size,
				// 0 for a nullable column and 1 otherwise, and a reserved zero.
				los.writeInt(c.getType().getTypeId());
				los.writeInt(c.getSize());
				los.writeInt(c.isNullable() ? 0 : 1);
				los.writeInt(0);						//резервное поле
				los.flush();

				// The header and the name are written as a pair for each column, so a reader has
				// to match each header with the name that follows it.
				writer.putRaw(TAG_DESCR_FIELD_HEADER, out.toByteArray());
				writer.putAnsi(TAG_DESCR_FIELD_NAME, c.name());
			}

			writer.flush();

			sendResult(result.internalBuffer(), result.size());
		}finally{
			connection.close();
		}
	}


}
