/*
 * Lists the usable indexes of one physical table, with their flags and columns, as a tagged
 * stream. The table name comes from tag 23 and is split into schema and table at the first dot,
 * the same way as in DescribePhysicalTable. Indexes that are not valid, and those whose names
 * start with "SYS", are skipped. The connection is closed in the finally block.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.nodes.DatabaseNode;

/**
 * Поставщик информации об индексах физической таблицы
 * */
public class DescribePhysicalTableIndices extends Request{

	public DescribePhysicalTableIndices(RequestHeader rq){
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		DatabaseNode node = getNode( getTranslatedNodeID(), DatabaseNode.class);
		DatabaseDescriptor dd = node.getDescriptor();

		DatabaseConnection connection = dd.connect(this, "rq:DescribePhysicalTable");
		try{

			TaggedReader in = createRequestContentReader();
			String rawTableName = in.getAnsi(23);


			String scheme = dd.getScheme();
			int dotIndex = rawTableName.indexOf('.');
			if (dotIndex>=0){
				scheme = rawTableName.substring(0, dotIndex);
				rawTableName = rawTableName.substring(dotIndex+1);
			}

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(result);

			DbScheme dbScheme = connection.openScheme(scheme);
			// This uses getTable rather than a general columnable lookup, because indexes are read
			// from the DbTable.
			DbTable t = dbScheme.getTable(null, rawTableName);
			if (t==null) throw new InformException(String.format("Таблица \"%s\" не найдена", rawTableName)).detail(String.format("БД:\"%s\", схема:\"%s\"", node.getName(), scheme));

			for (DbIndex index : t.getIndexes(null).values()){
				if(!index.isValid()) continue;
				// The check ignores case, so an index named "sys_c001" is skipped too.
				if(index.name().toUpperCase().startsWith("SYS")) continue;

				// Each index starts with its name under tag 5, and the tags up to the next tag 5
				// describe that index.
				out.putString(5, index.name());

				if (index.isUnique()) out.putEmpty(4);
				// When a property is not in use for the index, tag 17 is written instead of the
				// property: 1 for clustering, 2 for compressed fields and 0 for bitmap. So tag 17
				// can appear up to three times for one index.
				if (!index.isUsageClustered()) {
					out.putInt32(17, 1);
				} else if (index.isClustered()) out.putEmpty(7);
				if (!index.isUsageCompressedFields()) {
					out.putInt32(17, 2);
				} else if (index.getCompressedFields() != 0) out.putInt32(8, index.getCompressedFields());
				if (!index.isUsageBitmap()) {
					out.putInt32(17, 0);
				} else if (index.isBitmap()) out.putEmpty(9);

				// Columns are written in the index's own order. A null entry still takes its place
				// as an empty tag 100, so the sequence keeps its length.
				for (DbColumn c : index.getColumns()){
					if (c==null){
						out.putEmpty(100);
						continue;
					}
					out.putString(99, c.name());
				}

			}

			out.flush();
			sendResult(result.internalBuffer(), result.size());

		}finally {
			connection.close();
		}
	}
}
