/*
 * Answers with MD5 digests of chosen fields for chosen records. The request lists field ids and
 * record ids, and the records are fetched by their record-id field in batches of at most 91 ids
 * per SELECT. execute builds the shared prefix 'select pk, fields from table where pk' and sets up
 * the fields, state and connection. flush completes the WHERE clause for the pending ids, runs the
 * query, and streams each row's record id followed by a field id and digest for every non-null
 * value. Values are encoded as in GetMD5, whose static helpers supply the blob, file and geometry
 * digests.
 */
package inform.agent.db.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.libs.MessageDigestOutputStream;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * MD5 значений заданных полей для заданных записей таблицы
 *
 * вх. пар.: список id полей, список id записей
 * вых. пар.: список. [record_id, (field_id, md5)...]
 */
public class GetMD5Fields  extends Request
	{
	public
	GetMD5Fields(RequestHeader rq)
		{
		super(rq, RequestDuration.DATA_ACCESS);
		}

	@Override
	public void execute()
		throws Throwable
		{
		TaggedReader in = createRequestContentReader();
		DoubleSet rows = new DoubleSet();
		IntegerSet field_ids = new IntegerSet();
		while(in.next()) {
			switch(in.getCurrentTag()) {

				case TAG_FIELD_ID: {
					field_ids.add(in.getInt());
					} continue;

				case TAG_RECORD_ID: {
					rows.add(in.getDouble());
					} continue;

				}
			}
		// An empty field or record list ends the request here, before any table lookup.
		if(field_ids.empty()) { return; }
		if(rows.empty()) { return; }
		TableDescriptor table = getNode(rq.nodeId, TableNode.class).getDescriptor();
		// Virtual tables, tables without a standard primary key and tables lacking a record-id
		// field get an empty reply.
		if(table.getKind() == TableDescriptor.Kind.VIRTUAL) {
			sendResult(); return;
			}
		if(!table.hasStandartPrimaryKey()) {
			sendResult(); return;
			}
		FieldDescriptor pk = table.getRecordIdField();
		if(pk == null) {
			sendResult(); return;
			}
		// The order of this list fixes the column order: the field at position pos is read from
		// column pos+2, because column 1 is the record id.
		this.fields = new ArrayList<FieldDescriptor>();
		for(Cursor.Integer field_id : field_ids) {
			this.fields.add(table.getExistingFieldDescriptor(field_id.value));
			}
		SqlStringBuilder sql = new SqlStringBuilder();
		sql.append("select ").append(pk);
		for(FieldDescriptor field : this.fields) {
			sql.append(", ").append(field);
			}
		sql.append(" from ").append(table);
		sql.append(" where ").append(pk);
		// The WHERE clause stops at the key column, and flush appends the comparison for each
		// batch.
		this.sqlText = sql.toString();

		this.params = new SqlParameterList();
		this.databaseDescriptor = table.getDatabaseDescriptor();
		this.result = new RequestResult(this, 8192);
		this.out = this.result.getWriter();
		this.connection = databaseDescriptor.connect(this, "GetMD5Fields");
		try {
			for(Cursor.Double row_id : rows) {
				params.add(new SqlParameter().setDouble(row_id.value));
				// A batch runs once it holds 91 ids. With 200 ids the statements get 91, then 91,
				// then the last 18 from the final flush.
				if(params.size() > 90) { flush(); }
				}
			flush();
			this.result.sendResult();
			connection.commit();
			}
		finally {
			connection.close();
			}
		}

	/**
	 * Runs the prefix for the pending ids and writes their rows. It returns at once when no ids
	 * are pending, which happens when the id count is a multiple of 91 and the final flush finds
	 * the list just emptied.
	 */
	private void
	flush()
		throws Exception
		{
		if(params.isEmpty()) { return; }
		SqlStringBuilder sql = new SqlStringBuilder();
		sql.append(this.sqlText);
		// One id uses '=?' and more use an IN list, so three ids give ' in ( ?,?,?)'.
		if(params.size() == 1) {
			sql.append("=?");
			}
		else {
			sql.append(" in (");
			char sep = ' ';
			for(SqlParameter p : params) {
				sql.append(sep).append('?'); sep = ',';
				}
			sql.append(')');
			}
		PreparedStatement statement = connection.prepareStatement(sql.toString());
		try {
			params.applyTo(statement);
			// The bound values are now in the statement, so a fresh list collects the next batch.
			this.params = new SqlParameterList();
			ResultSet rs = statement.executeQuery(getSSContext());
			try {
				while(rs.next()) {
					// Rows come back in database order, not request order, and an id that matches
					// no record produces no output.
					double recordId = rs.getDouble(1);
					this.out.putDouble(TAG_RECORD_ID, recordId);
					int bsize = this.fields.size();
					for(int pos = 0; pos < bsize; pos++) {
						FieldDescriptor f = this.fields.get(pos);
						if(f == null) { continue; }
						int ci = pos + 2;
						byte []mdig = null;
						// A new digest for each value, so each field's MD5 covers only that one
						// value.
						MessageDigest mdb = MessageDigest.getInstance("md5");
						LittleEndianDataOutputStream mds = new LittleEndianDataOutputStream(new MessageDigestOutputStream(mdb));
						boolean value_is_null = false;
						switch(f.getType()) {

							case BOOLEAN: {
								int ivalue = rs.getAsInteger(ci);
								value_is_null = rs.wasNull();
								if(!value_is_null) {
									mds.writeBoolean(ivalue != 0);
									}
								} break;

							case INTEGER: {
								int ivalue = rs.getAsInteger(ci);
								value_is_null = rs.wasNull();
								if(!value_is_null) {
									mds.writeInt(ivalue);
									}
								} break;

							case PRIMARY_KEY:
							case FLOAT:
							case DATE_TIME:
							case INTERVAL:
							case DIRECTORY:
							case METATREE_NODE: {
								double dvalue = rs.getAsDouble(ci);
								value_is_null = rs.wasNull();
								if(!value_is_null) {
									mds.writeDouble(dvalue);
									}
								} break;

							case UNICODE:
							case STRING:
							case BIG_NUMBER: {
								String svalue = rs.getString(ci);
								value_is_null = rs.wasNull();
								if(!value_is_null) {
									mds.writeUTF8(svalue);
									}
								} break;

							case BLOB:
							case FILE: {
								mdig = GetMD5.blobMD5digest(rs, f, ci);
								value_is_null = mdig == null;
								} break;

							case GEOMETRY: {
								mdig = GetMD5.geometryMD5digest(rs, f, ci);
								value_is_null = mdig == null;
								} break;

							default: {
//---!!! прочие типы пропускаются
								continue;
								}

							}
						// Null values are left out of the reply with no marker. Only the blob,
						// file and geometry cases already hold a finished digest in mdig.
						if(!value_is_null) {
							if(mdig == null) {
								mds.flush();
								mdig = mdb.digest();
								}
							this.out.putInt32(TAG_FIELD_ID, f.getId());
							this.out.putRaw(TAG_MD5_VALUE, mdig);
							this.result.sendChunkIf(0xfc0);
							}
						}
					}
				}
			finally {
				rs.close();
				}
			}
		finally {
			statement.close();
			}
		}

	/**
	 * State shared between execute and flush: the connection, the pending ids, the SQL prefix, the
	 * selected fields and the reply writer.
	 */
	DatabaseDescriptor  databaseDescriptor;
	DatabaseConnection  connection;
	SqlParameterList    params;
	String              sqlText;
	ArrayList<FieldDescriptor> fields;
	RequestResult       result;
	TaggedWriter        out;

	/**
	 * Reply tags. TAG_FIELD_ID and TAG_RECORD_ID also tag the ids in the request.
	 */
	private static final int
	TAG_MD5_VALUE    = 4;
	private static final int
	TAG_FIELD_ID     = 5;
	private static final int
	TAG_RECORD_ID    = 7;

	}
