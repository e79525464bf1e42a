/*
 * Runs a search query and returns the result columns and all rows as one tagged reply. The request
 * tags set the table id (5), the search content (14) and the query parameters (15). Tag 14 also
 * replaces the table id with the search's root table. After a READ_DATA check on that table, the
 * SQL is generated and run on a connection from the session's ConnectionManager. The reply holds a
 * column block under tag 6 and then a row block under tag 7.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;

import java.sql.ResultSetMetaData;

public class ExecuteSearch extends AbstractDataRequest {

	public ExecuteSearch(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		SqlGenerator sqlGenerator = new SqlGenerator(this, this);
		TaggedReader reader = createRequestContentReader();

		// This stays 0.0 unless tag 5 or tag 14 is present. When both appear, the later one wins.
		double tableId = 0.0;
		// Values are written with the request node as context. When that node is 0.0, the table id
		// is used instead.
		double debugNodeId = getNodeID();
		SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;

		while (reader.next()){
			switch (reader.getCurrentTag()){
			case 5:
				tableId = reader.getDouble();
				sqlGenerator.setTableId(tableId);
				break;
			case 14: {
				byte[] bytes = reader.getRaw();
				// The generation method and the root table id are both taken from the same tag 14
				// bytes.
				generationMethod = SqlGenerator.extractSearchGenerationMethod(bytes);
				FindNode.Descriptor fd = new FindNode.Descriptor(bytes);
				tableId = fd.getRootTableId();
				sqlGenerator.setSearchContent(bytes);
				} break;
			case 15:
				sqlGenerator.getParameters().load(reader.getRaw());
				break;
			}
		}

		Node node = getNode(tableId);
		checkAccess(node, AccessMask.READ_DATA);

		TableDescriptor td = checkTable(tableId);

		GeneratedSql generatedSql = sqlGenerator.getGeneratedSql(generationMethod, -500);
		// Generation errors are thrown with their detail before any connection is taken.
		if (generatedSql.isHasError()) throw new InformException(generatedSql.getError()).detail(generatedSql.getErrorDetailing());
		if (debugNodeId==0.0) debugNodeId = tableId;

		// The manager is captured for the request's session and is released in the outer finally
		// block, after the statement and the result set are closed.
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteSearch");
		try{
			DatabaseConnection connection = cm.getConnection(td.getDbId(), "rq:ExecuteSearch");
			PreparedStatement statement = connection.prepareStatement( generatedSql.getSqlText() );
			try{
				statement.setSqlInfo(generatedSql);
				generatedSql.setParametersTo(statement);

				int recordCount = 0;
				ResultSet rs = statement.executeQuery(null);
				try {
					int[] formats = null;

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					TaggedWriter writer = new TaggedWriter(out);
					ResultSetMetaData rsm = rs.getMetaData();
					int cc = rsm.getColumnCount();
					DataType[] types = new DataType[cc];
					formats = new int[cc];

					ByteArrayOutputStream tmp = new ByteArrayOutputStream();
					TaggedWriter wrt = new TaggedWriter(tmp);
					// JDBC columns start at 1 and the arrays at 0, hence i-1. A label that matches
					// a table field sends its ident (or the label if the ident is void), its id
					// under tag 4 and its format. An unmatched label sends only the label and
					// keeps format 0.
					for (int i=1; i<=cc; i++){
						String n = rsm.getColumnLabel(i);
						FieldDescriptor fd = td.getField(n);
						if (fd!=null){
							String idn = fd.getIdent();
							wrt.putAnsi(2, Strings.isVoid(idn)? n : idn);
							wrt.putInt32(4, fd.getId());
							formats[i-1] = fd.getFormat();
						}else wrt.putAnsi(2, n);

						// Every column gets a type id under tag 3, mapped from its SQL type, and
						// that type drives how each value in the column is written.
						DataType ft = DataType.getDataTypeBySqlTypeId(rsm.getColumnType(i));
						wrt.putInt32(3, ft.getTypeId());
						types[i-1] = ft;
					}
					writer.putRaw(6, tmp);

					tmp = new ByteArrayOutputStream();
					wrt = new TaggedWriter(tmp);

					// Each row starts with an empty tag 1 and is followed by one value per column
					// in column order. idle() is called once per row.
					while (rs.next()){
						recordCount++;
						wrt.putEmpty(1);
						for (int i=0; i<types.length; i++) writeParamValue(wrt, rs, i+1, types[i], formats[i], this, debugNodeId);
						idle();
					}

					writer.putRaw(7, tmp);

					writer.flush();
					int dataSize = out.size();
					sendResult(out.internalBuffer(), out.size());

					// The warning is logged after the reply has been sent, when the rows exceed
					// 30000 or the data exceeds 64 MiB (67,108,864 bytes). The request is not
					// limited by it.
					if (recordCount>30000 || dataSize>64*1024*1024){
						Core.logger.warn("Получение большого количества данных: {} записей, {} байт", recordCount, dataSize);
					}

				}finally{
					rs.close();
				}
			}finally{
				statement.close();
			}
		}finally{
			cm.release();
		}
	}
}
