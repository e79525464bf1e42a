/*
 * Computes MD5 fingerprints of a whole table. Every row is read in primary-key order, or by all
 * fields when there is no key. Each result column that maps to a table field feeds its own running
 * digest with a typed little-endian encoding of its values. Once the connection is closed, the
 * per-field digests are taken in table-field order and hashed together into one table digest. The
 * reply holds that digest in hex, the field and row counts, and each field's id, caption and hex
 * digest. The static blob and geometry helpers are also used by GetMD5Fields to hash single
 * values.
 */
package inform.agent.db.request;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.SortField;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.files.BFS;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.libs.MessageDigestOutputStream;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QuerySortFieldList;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;

public
class GetMD5
	extends Request
	{

	public
	GetMD5(RequestHeader rq)
		{
		super(rq, RequestDuration.DATA_ACCESS);
		}

	/**
	 * Returns the 16-byte MD5 of a blob-like value, or null when the value is null. For a FILE
	 * field the column holds a file name, and the file's bytes are hashed. A blob whose raw type
	 * is TEXT is read as a string and hashed after encoding with the TaggedWriter.ANSI charset.
	 * Any other raw type hashes the raw blob bytes.
	 */
	public static byte []
	blobMD5digest(ResultSet rs, FieldDescriptor fd, int pos)
		throws SQLException, IOException, NoSuchAlgorithmException
		{
		byte []blob;
		if(fd.getType() == DataType.FILE) {
			String flnm = rs.getString(pos);
			blob = flnm == null ? null : BFS.getFileBytes(fd, flnm);
			}
		else {
			switch(fd.getBlobRawType()) {

				case TEXT: {
					String sblob = rs.getString(pos);
					// wasNull reports on the last read, so it is checked right after getString.
					boolean is_null = rs.wasNull();
					if(!is_null) {
						MessageDigest mdb = MessageDigest.getInstance("md5");
						mdb.update(sblob.getBytes(TaggedWriter.ANSI));
						return mdb.digest();
						}
					return null;
					}

				default: {
					blob = rs.getBlobBytes(pos);
					} break;

				}
			}
		// A missing file name, a null byte array or a SQL NULL all count as null here.
		boolean is_null = blob == null || rs.wasNull();
		if(!is_null) {
			MessageDigest mdb = MessageDigest.getInstance("md5");
			mdb.update(blob);
			return mdb.digest();
			}
		return null;
		}

	/**
	 * Writes the value's digest to out and returns false. When the value is null it writes nothing
	 * and returns true, and the caller then writes the NULL marker.
	 */
	public static boolean
	blobMD5(ResultSet rs, FieldDescriptor fd, int pos, OutputStream out)
		throws SQLException, IOException, NoSuchAlgorithmException
		{
		byte []mdp = blobMD5digest(rs, fd, pos);
		if(mdp == null) { return true; }
		out.write(mdp);
		return false;
		}

	/**
	 * Hashes the geometry's WKB serialization, or returns null when the column holds no geometry.
	 */
	public static byte []
	geometryMD5digest(ResultSet rs, FieldDescriptor fd, int pos)
		throws SQLException, IOException, NoSuchAlgorithmException
		{
		Geometry geom = rs.getGeometry(pos);
		boolean is_null = geom == null;
		if(!is_null) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			geom.serializeWkb(bs);
			MessageDigest mdb = MessageDigest.getInstance("md5");
			// Only the first size() bytes of the internal buffer were written, so only those are
			// hashed.
			mdb.update(bs.internalBuffer(), 0, bs.size());
			return mdb.digest();
			}
		return null;
		}

	/**
	 * Same return convention as blobMD5: true means null and nothing was written.
	 */
	public static boolean
	geometryMD5(ResultSet rs, FieldDescriptor fd, int pos, OutputStream out)
		throws SQLException, IOException, NoSuchAlgorithmException
		{
		byte []mdg = geometryMD5digest(rs, fd, pos);
		if(mdg == null) { return true; }
		out.write(mdg);
		return false;
		}

	@Override
	public void
	execute()
		throws Throwable
		{
		TableDescriptor table = getNode(rq.nodeId, TableNode.class).getDescriptor();
		Query  query = new Query(this, 0);
		query.createParameterizedTable(table.getNodeId());
		query.setBlobReceiving(2);
		// MD5 depends on input order, so rows must reach the digests in a fixed order. The
		// primary-key fields sort them, or every field when the table has no key.
		Collection<FieldDescriptor> sorting_fields = table.getPrimaryKeyFields();
		if(sorting_fields.isEmpty()) {
			sorting_fields = table.getFields();
			}
		QuerySortFieldList sorting = new QuerySortFieldList();
		for(FieldDescriptor f : sorting_fields) {
			SortField sf = new SortField();
			sf.addField(f.getId());
			sorting.fields().add(sf);
			}
		query.setSortFields(sorting);
		String sql = query.generateSqlText(null, null);
		// Maps a field's getIndex()+1 to its result column, with -1 meaning the field is not in
		// the result. The extra slot lets an index of -1 fit at position 0. The final pass walks
		// this map, so digests combine in table-field order, not SELECT order.
		int []digest_map = new int[table.getFields().size() + 1];
		for(int ix = 0; ix < digest_map.length; ix++) { digest_map[ix] = -1; }
		MessageDigest       [] mdFields;
		LittleEndianDataOutputStream [] mdStreams;
		FieldDescriptor     [] rsFields;
		int rcount = 0;
		DatabaseConnection connection = table.getDatabaseDescriptor().connect(this, "rq:GetMD5");
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			try {
				ResultSet rs = statement.executeQuery(null);
				try {
					ResultSetMetaData rsm = rs.getMetaData();
					int col_count = rsm.getColumnCount();
					mdFields = new MessageDigest[col_count];
					mdStreams = new LittleEndianDataOutputStream[col_count];
					rsFields = new FieldDescriptor[col_count];
					table.getRecordIdField();
					// A result column whose label names no table field keeps null entries and is
					// skipped on every row.
					for(int ci = 0; ci < rsm.getColumnCount(); ci++) {
						FieldDescriptor f = table.getField(rsm.getColumnLabel(ci + 1));
						if(f == null) { continue; }
						digest_map[f.getIndex() + 1] = ci;
						mdFields[ci] = MessageDigest.getInstance("md5");
						// Each column writes through a little-endian stream straight into its own
						// digest, so no row data is kept.
						mdStreams[ci] = new LittleEndianDataOutputStream(new MessageDigestOutputStream(mdFields[ci]));
						rsFields[ci] = f;
						}
					while(rs.next()) {
						for(int ci = 1; ci <= col_count; ci++) {
							FieldDescriptor f = rsFields[ci - 1];
							if(f == null) { continue; }
							LittleEndianDataOutputStream mds = mdStreams[ci - 1];
							assert mds != null;
							boolean value_is_null = false;
							// Each type has a fixed encoding: one byte for booleans, four for
							// integers, an 8-byte double for the keys, dates and other types
							// listed with FLOAT, UTF-8 for text, and a nested 16-byte MD5 for
							// blobs, files and geometry.
							switch(f.getType()) {

								case BLOB:
								case FILE: {
									value_is_null = blobMD5(rs, f, ci, mds);
									} break;

								case GEOMETRY: {
									value_is_null = geometryMD5(rs, f, ci, mds);
									} break;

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

								// A column of any other type is dropped at its first row. Clearing
								// both arrays removes it from later rows and from the reply.
								default: {
									mdFields[ci - 1] = null;
									rsFields[ci - 1] = null;
									continue;
									}

								}
							// A null value adds the NULL marker bytes, so a null still changes the
							// field digest.
							if(value_is_null) {
								mds.write(NULL);
								}
							}
						rcount++;
						// Reports progress every 256 rows: the low eight bits of rcount are zero
						// at 256, 512, 768 and so on.
						if((rcount & 0xff) == 0) {
							putRequestStateText("обработано записей: " + rcount);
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
		finally {
			connection.close();
			}
		{
		// Runs after the connection is closed, using the state that mdFields, mdStreams and
		// rsFields gathered while reading.
		int fcnt = 0;
		MessageDigest mdTable = MessageDigest.getInstance("md5");
		byte [][] digests = new byte[mdFields.length][];
		for(int ix = 0; ix < digest_map.length; ix++) {
			int index = digest_map[ix];
			if(index < 0) { continue; }
			MessageDigest md = mdFields[index];
			if(md == null) { continue; }
			// Flush pushes any bytes the stream still holds into the digest before digest()
			// finalizes it.
			mdStreams[index].flush();
			digests[index] = md.digest();
			// The table digest is the MD5 of the per-field digests, concatenated in digest_map
			// order.
			mdTable.update(digests[index]);
			fcnt++;
			}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		out.putAnsi(TAG_DIGEST_TABLE, Strings.bytes2hex(mdTable.digest()));
		out.putInt32(TAG_NFIELDS, fcnt);
		out.putInt32(TAG_DIGEST_RECORD_COUNT, rcount);
		for(int ix = 0; ix < digest_map.length; ix++) {
			int index = digest_map[ix];
			if(index < 0) { continue; }
			FieldDescriptor f = rsFields[index];
			if(f != null) {
				int fid = f.getId();
				out.putInt32(TAG_DIGEST_FIELD_ID, fid);
				String fcap = f.getCaption();
				if(fcap == null) {
					// A field without a caption gets a fallback: the fixed primary-key text for id
					// -1, otherwise '?' followed by the id, for example '?42'.
					fcap = fid == -1 ? "Первичный ключ" : ("?" + fid);
					}
				out.putAnsi(TAG_DIGEST_FIELD_CAPTION, fcap);
				out.putAnsi(TAG_DIGEST_FIELD_VALUE, Strings.bytes2hex(digests[index]));
				}
			}
		out.flush();
		sendResult(result.internalBuffer(), result.size());
		}
		}

	/**
	 * Marker bytes written into a field digest in place of a null value.
	 */
	public static final byte []
	NULL = new byte[] {
		-16,
		0x00,
		0x0f,
		};

	/**
	 * Tag numbers that identify the items in the reply stream.
	 */
	static final int
	TAG_DIGEST_TABLE           = 1;
	static final int
	TAG_NFIELDS                = 2;
	static final int
	TAG_DIGEST_FIELD_CAPTION   = 3;
	static final int
	TAG_DIGEST_FIELD_VALUE     = 4;
	static final int
	TAG_DIGEST_FIELD_ID        = 5;
	static final int
	TAG_DIGEST_RECORD_COUNT    = 6;
	static final int
	TAG_MD5_ROW                = 7;

	}
