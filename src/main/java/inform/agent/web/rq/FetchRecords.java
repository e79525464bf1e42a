/*
 * Serves a JSON page of rows for a metadata node, checking read access first and then either
 * replaying rows cached by an earlier request or running the node afresh. A parameterized table,
 * search, server-side table or query node is turned into SQL or a rowset. A shared row loop then
 * writes the requested range to the response and packs every row read, up to a cap, into 4096-row
 * chunks in a file cache. When some rows were left out, the reply carries a salt, and a later
 * request with the same node, fields, params, where and sort plus that salt is answered from the
 * cached chunks alone. ExecuteParams carries the parsed request through the branches, CacheWriter
 * produces the chunks that the cache-reading sendData parses, and CountedWriter tracks output size
 * for the slimit check.
 */
package inform.agent.web.rq;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.SearchParameters;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.expr.FunctionTerm;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.SymbolTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.files.FileCache;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ServerSideExecutable;
import inform.agent.scripts.ServerTableExecutor;
import inform.agent.scripts.sql.ExtraField;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryDescriptor;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.sql.QuerySortFieldList;
import inform.agent.scripts.sql.ReturnedFields;
import inform.agent.scripts.sql.expr.Condition;
import inform.agent.scripts.sql.expr.QueryFieldTerm;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;
import inform.agent.web.forms.components.WebDatasource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.mozilla.javascript.Context;

public class FetchRecords extends AsmoServlet.WithSession {

	/**
	 * Rows per cached chunk. It is part of the cache key, so changing it leaves older cached
	 * chunks unreachable. It also turns a row index into a chunk number, e.g. row 5000 lies in
	 * chunk 1 (5000 / 4096).
	 */
	private static final int CACHE_ROWS_PER_CHUNK = 4096;
	/**
	 * Cap on rows read per request, 131072. When one more row arrives, the loops bump recordCount
	 * past the cap and stop, so the cached EOF entry carries overflow true and the reply's rcnt
	 * reads 131073.
	 */
	private static final int MAX_ROWS_PER_FETCH = 65536 * 2;
	/**
	 * Chunk store shared by all requests and keyed by chunkKey; CacheWriter fills it and execute
	 * reads it back when a request brings a salt.
	 */
	private static final FileCache CACHE;
	/**
	 * Source of the per-result salt that separates cached runs of the same request key.
	 */
	private static final SecureRandom SALT_RANDOM = new SecureRandom();
	static {
		// A missing temp directory, or one that can't be created, throws here, so the class fails
		// to initialize instead of serving without a cache.
		String tempDirProp = Core.getTempDir();
		if (tempDirProp == null) {
			throw new InformException("Can not determine temp directory path");
		}
		File dir = new File(tempDirProp, "PHA_CACHE/WEB_FETCH_RECORDS");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new InformException("Cannot create directory:"+dir);
		}
 		CACHE =new FileCache(dir, 1024, 1024L * 1024 * 1024);
	}
	
	public FetchRecords() {
		super(Type.JSON);
	}

	@Override
	protected void execute(HttpServletRequest request, HttpServletResponse response, inform.agent.web.Session session)
			throws Throwable {

		response.setCharacterEncoding("WINDOWS-1251");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/json");

		// Request parameters: node is the node id and fields a comma list of field ids; params,
		// where and sort are JSON arrays; limit is a row count or a first,last range; slimit is a
		// character budget; salt is the value from an earlier reply; uid and owner go into the
		// script context.
		String requestNode = request.getParameter("node");
		String requestFields = request.getParameter("fields");
		String requestParams = request.getParameter("params");
		String requestWhere = request.getParameter("where");
		String requestSort = request.getParameter("sort");
		String requestLimit = request.getParameter("limit");
		String requestSLimit = request.getParameter("slimit");
		String requestSalt = request.getParameter("salt");
		String requestUID = request.getParameter("uid");
		String requestOwner = request.getParameter("owner");
		
		// The key leaves out limit, slimit, salt, uid and owner, so every range request of one
		// result maps to the same chunks and only the salt separates different runs. Absent
		// parameters concatenate as the text null.
		String key =
				requestNode + '%' +
				requestFields + '%' +
				requestParams + '%' +
				requestWhere + '%' +
				requestSort + '%' +
				CACHE_ROWS_PER_CHUNK;

		ExecuteParams executeParams = new ExecuteParams();
		executeParams.debug = request.getQueryString();
		// The key is kept as its MD5 hex digest, which gives cache entry names a fixed length.
		executeParams.key = enquoteKey(key);

		// A non-numeric node value is reported as bad request params.
		double nodeId = 0;
		try {
			nodeId = Double.parseDouble(requestNode);
		} catch (NumberFormatException e) {
			throw new InformException("bad request params");
		}

		BasicNode node = MtdEngine.getValidTranslatedNode(nodeId);

		// Read access is checked against the node's ACL before any cache lookup or query, so
		// cached chunks also require READ_DATA on the node.
		Acl acl = Security.acl(node);
		Session.User user = session.user();
		if ((user.accessMask(acl) & AccessMask.READ_DATA) == 0)
			throw new InformException("access denied");
		
		// slimit is lowered by 256, and rows are then sent only while the written character count
		// stays within it. E.g. slimit 10000 allows 9744 characters of reply before rows are held
		// back. A non-numeric value throws NumberFormatException.
		if (requestSLimit != null) {
			executeParams.fetchSLimit = Integer.parseInt(requestSLimit) - 256;
		}

		// A limit with a comma is an inclusive row range first,last. Without a comma it is a row
		// count passed to the query as its fetch limit, and the range stays 0 to
		// Integer.MAX_VALUE.
		if (requestLimit != null) {
			String[] sp = requestLimit.split(",");
			if (sp.length > 1) {
				executeParams.fetchRange0 = Integer.parseInt(sp[0]);
				executeParams.fetchRange1 = Integer.parseInt(sp[1]);
				// Rejects negative bounds and a last below the first; first equal to last, a
				// single row, is allowed.
				if (executeParams.fetchRange1 + 1 <= executeParams.fetchRange0 || executeParams.fetchRange0 < 0 || executeParams.fetchRange1 < 0) {
					throw new InformException("bad request range params");
				}
				
				// With a salt the request is a follow-up page: the reply is built only from cached
				// chunks, and the method returns without running the node.
				if (requestSalt != null) {
					long salt = Long.parseLong(requestSalt);
					// Chunk numbers covering the range, e.g. range 5000..9000 gives b0 = 1 and b1
					// = 2, so two chunks are loaded.
					int b0 = executeParams.fetchRange0 / CACHE_ROWS_PER_CHUNK;
					int b1 = executeParams.fetchRange1 / CACHE_ROWS_PER_CHUNK;
					// Cached chunks are looked up with a cutoff ten minutes before now.
					long maxAge = System.currentTimeMillis() - 10 * 60_000;
					int CHUNKS_SIZE = b1 - b0 + 1;
					// The chunk count is bounded by ServerSideExecutable.HEAP_LIM before the array
					// is allocated.
					if (CHUNKS_SIZE <= 0 || CHUNKS_SIZE > ServerSideExecutable.HEAP_LIM) {
						throw new InformException(" bad request range params");
					}
					byte[][] chunks = new byte[b1 - b0 + 1][];
					// Chunks are loaded in order, and a missing one ends the loop. If the previous
					// chunk holds the EOF entry, the range simply runs past the last row and the
					// loaded chunks are kept. E.g. a 5000-row result has chunks 0 and 1 with EOF
					// in chunk 1, so range 0..10000 asking for chunk 2 is cut to two chunks. A
					// missing first chunk always counts as lost.
					for (int i = b0; i <= b1; ++i) {
						byte[] chunk = CACHE.get(chunkKey(executeParams.key, salt, i), maxAge);
						int ci = i - b0;
						if (chunk != null) {
							chunks[ci] = chunk;
						} else {
							if (ci > 0 && checkEos(chunks[ci-1])) {
								chunks = Arrays.copyOf(chunks, ci);
								break;
							}
							chunks = null;
							Core.logger.info("fetchRecords: cache miss");
							break;
						}
					}
					if (chunks != null) {
						sendData(response, chunks, executeParams);
					} else {
						// lost cache
						PrintWriter w = response.getWriter();
						// The client is told the cached result is gone.
						w.append("{\"lost\":true}");
					}
					return;
				}
			} else {
				executeParams.fetchLimit = Integer.parseInt(sp[0]);
			}
		}

		// Field ids to return, in reply column order; -1 stands for the record id in both sendData
		// paths.
		if (requestFields != null) {
			String[] sp = requestFields.split(",");
			executeParams.resultFields = new int[sp.length];
			for (int i = 0; i < executeParams.resultFields.length; ++i)
				executeParams.resultFields[i] = Integer.parseInt(sp[i]);
		}

		// The host needs the Jetty connection, so the request must be a Jetty Request or the cast
		// throws ClassCastException. The host is closed in the finally below, whichever branch
		// runs.
		executeParams.host = new WebServerSideHost(nodeId, user, ((Request) request).getConnection());

		try {

			if (requestParams != null) {
				executeParams.inputParams = (Object[]) JSON.parse(requestParams);
			}

			if (requestWhere != null) {
				executeParams.inputWhere = (Object[]) JSON.parse(requestWhere);
			}

			// Each sort entry is [directionIndex, [fieldId, ...]]. The index picks a SortDirection
			// by declaration order and the ids form a field path. Entries with no ids are skipped,
			// and sortInfoFields stays null when nothing remains.
			if (requestSort != null) {
				Object[] s = (Object[]) JSON.parse(requestSort);
				for (Object e : s) {
					Object[] sortEntry = (Object[]) e;
					int directionIndex = ((Number) sortEntry[0]).intValue();
					Object[] ids = (Object[]) sortEntry[1];
					if (ids == null || ids.length == 0) {
						continue;
					}
					int[] path = new int[ids.length];
					int index = 0;
					for (Object id : ids) {
						path[index++] = ValueCaster.toInt(id);
					}
					ServerTableExecutor.SortInfo sortInfo = new ServerTableExecutor.SortInfo(path,
							SortDirection.values()[directionIndex]);
					if (executeParams.sortInfoFields == null) {
						executeParams.sortInfoFields = new ArrayList<>();
					}
					executeParams.sortInfoFields.add(sortInfo);
				}
			}

			// The context's script text records the request, one non-empty parameter per line,
			// e.g. "fields: 1,2" then "limit: 0,99".
			SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 1, session);
			ssContext.ownerId = ValueCaster.toDouble(requestOwner);
			ssContext.nodeId = nodeId;
			ssContext.uid = ValueCaster.toInt(requestUID);
			String sep = "";
			ssContext.script = "";
			if (!Strings.isVoid(requestFields)) {
				ssContext.script += sep+"fields: "+requestFields;
				sep="\n";
			}
			if (!Strings.isVoid(requestParams)) {
				ssContext.script += sep+"params: "+requestParams;
				sep="\n";
			}
			if (!Strings.isVoid(requestWhere)) {
				ssContext.script += sep+"where: "+requestWhere;
				sep="\n";
			}
			if (!Strings.isVoid(requestSort)) {
				ssContext.script += sep+"sort: "+requestSort;
				sep="\n";
			}
			if (!Strings.isVoid(requestLimit)) {
				ssContext.script += sep+"limit: "+requestLimit;
				sep="\n";
			}
			if (!Strings.isVoid(requestSLimit)) {
				ssContext.script += sep+"slimit:"+requestSLimit;
				sep="\n";
			}

			// Each branch writes the whole reply itself; node types other than these four throw.
			switch (node.getType()) {
				case NodeType.TABLE: // parameterized table
					executeParameterizedTable(ssContext, (TableNode) node, executeParams, response);
					break;

				case NodeType.FIND: // search
					executeSearch(ssContext, node, executeParams, response);
					break;

				case NodeType.SERVERSIDE_TABLE: // server side table
					executeSSTable(ssContext, node, executeParams, response);
					break;

				case NodeType.QUERY: // query
					executeQuery(ssContext, node, executeParams, response);
					break;

				default:
					throw new UnsupportedOperationException("unsupported node type (" + node.getType() + ")");

			}
		} finally {
			executeParams.host.close();
		}
	}
	
	/**
	 * Scans a cached chunk's tags and reports whether it contains the EOF entry that
	 * CacheWriter.finish appends to a result's last chunk.
	 */
	private boolean checkEos(byte[] chunk) throws IOException {
		TaggedReader reader = new TaggedReader(chunk);
		while (reader.next()) {
			if (reader.getCurrentTag() == CacheWriter.TAG_EOF)
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds a reply from the cached chunks of one result. recordIndex starts at the first row
	 * of the first loaded chunk, e.g. fetchRange0 5000 starts it at 4096, and counts ROW entries
	 * so rows before the range are skipped. Each chunk starts with its own METADATA entry, which
	 * resets the column types. This reply has only rows; a trailing null marks the end of the
	 * result when EOF shows no overflow.
	 */
	private void sendData(HttpServletResponse response, byte[][] chunks, ExecuteParams executeParams) throws IOException {
		int recordIndex = (executeParams.fetchRange0 / CACHE_ROWS_PER_CHUNK) * CACHE_ROWS_PER_CHUNK;
		CountedWriter w = new CountedWriter(response.getWriter());
		StringBuilder rowBuilder = new StringBuilder();
		w.append("{\"rows\":[");
		for (byte[] chunk: chunks) {
			TaggedReader reader = new TaggedReader(chunk);
			DataType[] fields = null;
			boolean run = true;
			while (run && reader.next()) {
				switch (reader.getCurrentTag()) {
				case CacheWriter.TAG_METADATA: {
					// Metadata is read as pairs of ints with the DataType id in the second of each
					// pair, so 6 ints describe 3 columns.
					int[] meta = LittleEndian.toIntArray(reader.getRaw());
					fields = new DataType[meta.length / 2];
					for (int i = 0; i < fields.length; ++i) {
						fields[i] = DataType.getDataTypeById(meta[i*2 + 1]);
					}
					break;
				}
				// Rows before fetchRange0 are only counted; the first row beyond fetchRange1 stops
				// reading of this chunk.
				case CacheWriter.TAG_ROW:
					if (recordIndex >= executeParams.fetchRange0) {
						if (recordIndex > executeParams.fetchRange1) {
							run = false; // break out
							break;
						}
						// An empty ROW entry is written as a null row and stops reading of this
						// chunk.
						if (reader.getCurrentTagSize() == 0) {
							// lost
							w.append(",null");
							run = false; // break out
							break;
						}
						if (null == fields)
							throw new InformException("Incorrect sequence of chunks");

						rowBuilder.setLength(0);

						// No comma goes before the row at fetchRange0, since it is the first one
						// written.
						if (recordIndex > executeParams.fetchRange0) {
							rowBuilder.append(',');
						}
						byte[] data = reader.getRaw();
						// Each packed row starts with a null bitmap, one bit per column, lowest
						// bit first. Column i is present when bit i % 8 of byte i / 8 is set, e.g.
						// column 10 uses bit 2 of byte 1. Values of present columns follow the
						// header in column order.
						byte header[] = data;

						rowBuilder.append('[');
						LittleEndianDataInputStream input = new LittleEndianDataInputStream(new ByteArrayInputStream(data));
						input.skipBytes(PackedRowContent.getHeaderSize(fields.length));

						for (int i = 0; i < fields.length; ++i) {
							if (i > 0) rowBuilder.append(',');
							int mask = (byte) (1 << (byte) (i % 8));
							if ((header[i / 8] & mask) == 0) {
								rowBuilder.append("null");
							} else {
								// Values are read back in the widths the packer wrote: BOOLEAN and
								// INTEGER as ints, numeric, date and node types as doubles, and
								// text types as ANSI strings. Any other type is sent as null.
								switch (fields[i]) {
								case BOOLEAN:
									rowBuilder.append(JSON.toString(input.readInt() != 0));
									break;

								case INTEGER:
									rowBuilder.append(JSON.toString(input.readInt()));
									break;

								case PRIMARY_KEY:
								case FLOAT:
								case DATE_TIME:
								case INTERVAL:
								case DIRECTORY:
								case METATREE_NODE:
									rowBuilder.append(JSON.toString(input.readDouble()));
									break;

								case STRING:
								case BIG_NUMBER:
								case UNICODE:
									rowBuilder.append(JSON.toString(input.readAnsi()));
									break;

								default:
									rowBuilder.append("null");
									break;
								}
							}
						}
						rowBuilder.append(']');
						// A row that would push the reply past the slimit budget is not written,
						// and reading of this chunk stops.
						if (w.count + rowBuilder.length() > executeParams.fetchSLimit) {
							run = false; // break out
							break;
						}
						w.append(rowBuilder);
					}
					recordIndex++;
					break;
				// EOF carries the overflow flag. Without overflow, a null after the last row marks
				// where the result ends; an overflowed result ends without it.
				case CacheWriter.TAG_EOF:
					boolean overflow = reader.getBoolean();
					if (!overflow) {
						if (recordIndex > executeParams.fetchRange0)
							w.append(',');
						w.append("null");
					}
					run = false; // break out
					break;
				}
			}			
		}
		w.append("]}");
	}
	
	/**
	 * Runs generated SQL on a read-only connection and streams {"rows":[...],"salt":n,"rcnt":n}.
	 * Each row read, up to MAX_ROWS_PER_FETCH, is also packed into the file cache so later range
	 * requests can be served from it. Rows inside the fetch range go to the response until the
	 * slimit budget is reached; rows outside it or over budget are only cached. needRealId lets a
	 * column labelled ID supply the record id field when the table's own record id column isn't in
	 * the result.
	 */
	private void sendData(SSContext ssContext, HttpServletResponse response, GeneratedSql sql, TableDescriptor tableDescriptor,
			Collection<ExtraField> extraFields, ExecuteParams executeParams, boolean needRealId) throws SQLException, IOException {

		int[] resultFields = executeParams.resultFields;

		Context context = null;
		try {
			ConnectionManager connectionManager = new ConnectionManager(null, "rq:FetchRecords");
			try {
				ResultSetPostProcess postProcess;
				// When the SQL has a post-process, a script context is entered for it and exited
				// in the outermost finally. Column values are then read through the post-process
				// instead of the raw result set.
				if (sql.hasPostProcess()) {
					context = Core.asmoJsContextFactory.enterContext();
					postProcess = sql.createPostProcess(ssContext, context, executeParams.host, connectionManager, 0);
				} else {
					postProcess = null;
				}

				double databaseId = tableDescriptor.getDbId();
				String sqlText = sql.getSqlText();
				long start = System.currentTimeMillis();
				DatabaseConnection database = connectionManager.getConnection(databaseId, "servlet:FetchRecords");
				database.markAsReadonly();
				PreparedStatement statement = database.prepareStatement(this.getClass().getSimpleName(), sqlText);
				try {
					statement.setQueryTimeout();
					statement.setSqlInfo(sql);

					statement.setTableDesc(tableDescriptor);
					sql.setParametersTo(statement);
					ResultSet resultSet = statement.executeQuery(ssContext);

					try {
						long duration = System.currentTimeMillis() - start;
						if (duration > 30000L) {
							Core.logger.info("! long time({}) sql request {}", duration, this.toString());
						}

						MultitypeArrayGetter mag = null;

						if (postProcess != null) {
							postProcess.setResultSet(resultSet, true);
							mag = postProcess;
						} else
							mag = resultSet;

						ResultSetMetaData metadata = resultSet.getMetaData();

						// recordIdFieldIndex stays 0 when no result column label matches the
						// record id field; CacheWriter then stores 0 as each row's id.
						int recordIdFieldIndex = 0;
						FieldDescriptor recordIdField = tableDescriptor.getRecordIdField();
						boolean hasPrimaryKey = false;
						List<FieldDescriptor> tableFields = tableDescriptor.getFields();

						if (recordIdField != null) {
							for (int i = 1; i <= metadata.getColumnCount(); i++) {
								String columnName = metadata.getColumnLabel(i);

								if (recordIdField.getRawName().equalsIgnoreCase(columnName)) {
									hasPrimaryKey = true;
									recordIdFieldIndex = i;
									break;
								}
							}
						}

						// The ID fallback replaces only recordIdField, which is used for field -1
						// and for the default column list; recordIdFieldIndex keeps its value.
						if (!hasPrimaryKey && needRealId) {
							for (int i = 1; i <= metadata.getColumnCount(); i++) {
								String columnName = metadata.getColumnLabel(i);
								if ("ID".equalsIgnoreCase(columnName)) {
									for (FieldDescriptor field : tableFields) {
										if (columnName.equalsIgnoreCase(field.getRawName())) {
											recordIdField = field;
											break;
										}
									}
									break;
								}
							}
						}

						boolean geometryGlient = false;
						ArrayList<FieldDescriptor> recordFields = new ArrayList<FieldDescriptor>();
						// Requested ids are resolved in order: -1 to the record id field, then
						// query extra fields, then the table's fields. Unknown or abstract ids are
						// dropped, so the reply can have fewer columns than requested, e.g. fields
						// 3,99,5 with no field 99 gives two columns.
						if (resultFields != null && resultFields.length != 0) {
							for (int fieldId : resultFields) {
								if (fieldId == -1) {
									if (recordIdField == null) {
										recordIdField = tableDescriptor.getValidRecordIdField();
									}
									recordFields.add(recordIdField);
								} else {
									FieldDescriptor field = null;
									if (extraFields != null) {
										extraScan:
											for (ExtraField f : extraFields) {
												if (f.id == fieldId) {
													field = new FieldDescriptor(f, -1);
													break extraScan;
												};
											}
									}
									if (field == null) {					
										field = tableDescriptor.getExistingFieldDescriptor(fieldId);
										if (field == null || field.isAbstract())
											continue;
									}
									recordFields.add(field);
								}
							}
						} else {
							// Without requested fields, the reply has the record id first when it
							// is known, then every non-abstract table field. geometryGlient is
							// false here, so geometry fields are left out.
							if (recordIdField != null) {
								recordFields.add(recordIdField);
							}

							for (FieldDescriptor field : tableFields) {
								if (field.isAbstract() || (!geometryGlient && field.getType() == DataType.GEOMETRY))
									continue;
								recordFields.add(field);
							}

							int index = 0;

							resultFields = new int[recordFields.size()];

							for (FieldDescriptor field : recordFields) {
								resultFields[index++] = field.getId();
							}
						}

						// columnsMap[k] is the 1-based result column whose label matches output
						// field k's raw name, ignoring case, or -1 when none does. Unmatched
						// fields are sent as null, and the same map tells the cache packer where
						// to read.
						int[] columnsMap = new int[recordFields.size()];
						for (int index = 0; index < columnsMap.length; ++index) {
							FieldDescriptor field = recordFields.get(index);
							columnsMap[index] = -1;
							if (field != null) {
								for (int i = 0; i < mag.getColumnCount(); i++) {
									String columnName = mag.getColumnLabel(i + 1);
									if (columnName.equalsIgnoreCase(field.getRawName())) {
										columnsMap[index] = i + 1;
										break;
									}
								}
							}
						}

						int recordCount = 0;
						
						CacheWriter cache = new CacheWriter(
							executeParams.debug,
							executeParams.key,
							tableDescriptor,
							recordFields,
							recordIdFieldIndex,
							executeParams.host);
						
						CountedWriter w = new CountedWriter(response.getWriter());
						StringBuilder rowBuilder = new StringBuilder();
						w.append("{\"rows\":[");
						int fieldCount = recordFields.size();
						boolean nc = false;
						boolean hasIgnoredRows = false;
						boolean responseFull = false;
						// A row for which the post-process's next() returns true is skipped and
						// not counted. Other rows are cached first, then sent if they lie in the
						// range and fit the budget. Once a row misses the budget, responseFull
						// stops all later sending, but caching continues, so the cache still gets
						// every later row up to the cap.
						while (resultSet.next()) {
							if (postProcess != null) {
								if (postProcess.next()) {
									continue;
								}
							}
							
							// The cap is detected on the row after the last accepted one, so that
							// row is neither cached nor sent.
							if (recordCount == MAX_ROWS_PER_FETCH) {
								recordCount++;
								break;
							}

							cache.writeRow(resultSet, columnsMap);

							if (!responseFull && recordCount >= executeParams.fetchRange0 && recordCount <= executeParams.fetchRange1) {

								rowBuilder.setLength(0);
								// nc makes every sent row after the first start with a comma.
								if (nc)
									rowBuilder.append(',');
								nc = true;
								
								rowBuilder.append('[');
								for (int i = 0; i < fieldCount; ++i) {
									FieldDescriptor field = recordFields.get(i);
									int columnIndex = columnsMap[i];
									if (i > 0) rowBuilder.append(',');					
									if (columnIndex < 0) {
										rowBuilder.append("null");
									} else {
										// INTEGER is read through getDouble here, so it is sent as
										// a JSON number like the other numeric types. DATE_TIME
										// goes through getDateTime, and wasNull after each read
										// turns SQL NULL into null.
										switch(field.getType()) {
										case BOOLEAN: {
											boolean bool = mag.getBoolean(columnIndex);
											if (mag.wasNull()) {
												rowBuilder.append("null");
											} else {
												rowBuilder.append(JSON.toString(bool));
											}
											break;
										}
										case INTEGER:
										case PRIMARY_KEY:
										case FLOAT:
										case INTERVAL:
										case DIRECTORY:
										case METATREE_NODE: {
											double number = mag.getDouble(columnIndex);
											if (mag.wasNull()) {
												rowBuilder.append("null");
											} else {
												rowBuilder.append(JSON.toString(number));
											}
											break;
										}
										case DATE_TIME: {
											double number = mag.getDateTime(columnIndex);
											if (mag.wasNull()) {
												rowBuilder.append("null");
											} else {
												rowBuilder.append(JSON.toString(number));
											}
											break;
										}
										case STRING:
										case BIG_NUMBER:
										case UNICODE:
											String string = mag.getString(columnIndex);
											if (mag.wasNull()) {
												rowBuilder.append("null");
											} else {
												rowBuilder.append(JSON.toString(string));
											}
											break;
										default:
											rowBuilder.append("null");						
										}
									}
								}
								rowBuilder.append(']');
								// Rows are assembled in rowBuilder first, so their length can be
								// checked against the budget before anything reaches the response.
								if (w.count + rowBuilder.length() > executeParams.fetchSLimit) {
									hasIgnoredRows = true;
									responseFull = true;
								} else {
									w.append(rowBuilder);
								}
							} else {
								// Rows outside the range mark the reply as incomplete, which later
								// forces the cache to be finished and the salt to be sent.
								hasIgnoredRows = true;
							}
								
							recordCount++;
						}
						w.append(']');

						// The cache is finished with its EOF entry only when some rows were left
						// out or a full chunk was already stored. If every row was sent and fewer
						// than 4096 were read, nothing is stored and no salt is returned.
						if (hasIgnoredRows || cache.flushed) {
							cache.finish(recordCount >= MAX_ROWS_PER_FETCH);
						}

						// The salt is what a follow-up request must send back to reach these
						// chunks. rcnt is the number of rows read, one more than the cap when the
						// cap was hit.
						if (hasIgnoredRows)
							w.append(",\"salt\":").append(Long.toString(cache.salt));

						w.append(",\"rcnt\":").append(Integer.toString(recordCount));
						w.append('}');
						w.flush();
						// The read-only transaction is committed only after the whole reply has
						// been written and flushed.
						connectionManager.commit();

					} finally {
						resultSet.close();
					}
				} finally {
					statement.close();
				}

			} finally {
				connectionManager.release();
			}

		} finally {
			if (context != null) {
				Context.exit();
			}
		}
	}

	/**
	 * Maps a parsed JSON value to the DataType of a parameter or literal: strings to STRING, any
	 * number to FLOAT, booleans to BOOLEAN and null to NONE. Other types, such as arrays or maps,
	 * throw.
	 */
	private DataType valueType(Object e) {
		if (e instanceof String) {
			return DataType.STRING;
		} else if (e instanceof Number) {
			return DataType.FLOAT;
		} else if (e instanceof Boolean) {
			return DataType.BOOLEAN;
		} else if (e == null) {
			return DataType.NONE;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Appends one operand of a where expression to terms and returns the last term added, which
	 * the caller passes on as last. A nested array becomes a sub-expression between symbol terms 0
	 * and 1. {"f": id} becomes a field term on the query's root node, and {"v": [values]} becomes
	 * a new input parameter. Anything else is a literal value.
	 */
	private Term buildExpressionOperand(Object e, Condition condition, Collection<Term> terms, Query query, Term last) throws IOException {
		if (e instanceof Object[]) {
			SymbolTerm term;
			terms.add(term = new SymbolTerm(condition));
			term.setSymbolId(0);
			buildExpression((Object[]) e, condition, terms, query, last);
			terms.add(term = new SymbolTerm(condition));
			term.setSymbolId(1);
			return term;
		} else if (e instanceof Map) {
			Map m = (Map) e;
			Object v;
			if ((v = m.get("f")) != null) {
				int fieldId = ValueCaster.toInt(v);
				// The term's number is its 1-based position in terms, i.e. terms.size() + 1 before
				// the add.
				Term term = new QueryFieldTerm(terms.size() + 1, query.getRootNode().getEntryId(), fieldId, query, condition);
				terms.add(term);
				return term;
			}
			// The parameter's type comes from the first value. A single value is stored as is, and
			// several are stored as the whole array, e.g. {"v":[1,2]} gives a FLOAT parameter
			// holding [1,2].
			if ((v = m.get("v")) != null) {
				Object[] vv = (Object[]) v;
				ParametersList plist = query.getInputParameters();
				Parameter p = plist.createParameter(valueType(vv[0]));
				p.setRawValue((vv.length > 1) ? vv : vv[0]);
				Term term = new ParameterTerm(terms.size() + 1, p.getId(), condition);
				terms.add(term);
				return term;
			}
			throw new UnsupportedOperationException();
		} else {
			ValueTerm term = new ValueTerm(condition);
			DataType dt;
			// A literal right after a field term takes the field's type, so in [{"f":7},"=","5"]
			// the string 5 is typed as field 7. A path of just -1 means the record id and gives
			// PRIMARY_KEY, and a path that can't be resolved falls back to STRING.
			if (last instanceof QueryFieldTerm) {
				int[] idPath = ((QueryFieldTerm) last).getFieldIdPath();
				if (idPath.length == 1 && idPath[0] == -1) {
					dt = DataType.PRIMARY_KEY;
				} else {
					FieldDescriptor fd = WebDatasource.resolveFieldDescriptor(query.getResultMetadata().getDescriptor(), idPath);
					if (fd != null) {
						dt = fd.getType();
					} else {
						dt = DataType.STRING;
					}
				}
			} else {
				dt = valueType(e);
			}
			term.setValue(dt, e);
			terms.add(term);
			return term;
		}
	}

	/**
	 * Turns one where array into terms of condition. A two-element array is a function call,
	 * accepted only for trim, whose argument goes between symbol terms 0 and 1. Otherwise the
	 * first element is an operand. For each index i from 2, element i is added as an operand and
	 * element i - 1, as text, becomes the operator attached to it. E.g. [{"f":5},"=","abc"] yields
	 * a field term, then a value term with operator =.
	 */
	private void buildExpression(Object[] ee, Condition condition, Collection<Term> terms, Query query, Term last) throws IOException {
		if (ee.length == 2) {
			FunctionTerm func = new FunctionTerm(condition);
			String f = ValueCaster.toString(ee[0]).toLowerCase();
			if (!"trim".equalsIgnoreCase(f))
				throw new UnsupportedOperationException();
			// trim function
			func.setFunctionId(3);
			terms.add(func);
			SymbolTerm symb;
			terms.add(symb = new SymbolTerm(condition));
			symb.setSymbolId(0);
			buildExpressionOperand(ee[1], condition, terms, query, last);
			terms.add(symb = new SymbolTerm(condition));
			symb.setSymbolId(1);
		} else {
			last = buildExpressionOperand(ee[0], condition, terms, query, last);
			for (int i = 2; i < ee.length; ++i) {
				Term term = last = buildExpressionOperand(ee[i], condition, terms, query, last);
				condition.createOperator(term, String.valueOf(ee[i-1]));
			}
		}
	}

	/**
	 * Answers a parameterized table node by building a Query on the table's condition. Requested
	 * fields become returned fields, the where array becomes condition terms, limit sets the fetch
	 * limit (-1 when absent), and sort entries become sort fields. params are refused. The
	 * generated SQL and its parameters go to sendData, which runs them.
	 */
	private void executeParameterizedTable(SSContext ssContext, TableNode tableNode, ExecuteParams executeParams,
			HttpServletResponse response) throws Exception {

		Query query = new Query(executeParams.host, 0);
		Condition condition = query.createParameterizedTableCondition(tableNode.getId());

		if (executeParams.resultFields != null && executeParams.resultFields.length != 0) {
			ReturnedFields returnedFields = new ReturnedFields();
			for (int fieldId : executeParams.resultFields) {
				returnedFields.add(fieldId);
			}
			query.getRootNode().setReturnedFields(returnedFields);
		}

		if (executeParams.inputParams != null) {
			throw new UnsupportedOperationException("only where-condition supported");
		}

		if (executeParams.inputWhere != null) {
			buildExpression(executeParams.inputWhere, condition, condition.terms(), query, null);
		}

		query.setFetchLimit(executeParams.fetchLimit);

		TableDescriptor tableDescriptor = tableNode.getDescriptor();

		Iterable<SortingField> sorting = ServerTableExecutor.sortingInfoToSortingFields(tableDescriptor,
				0, executeParams.sortInfoFields);
		if (sorting != null) {
			query.setSortFields(new QuerySortFieldList(sorting));
		}

		String sqlText = query.generateSqlText(null, null);

		GeneratedSql generatedSql = new QueryGeneratedSql(query, sqlText, query.getSqlParameters());

		sendData(ssContext, response, generatedSql, tableDescriptor, null, executeParams, true);
	}

	/**
	 * Answers a server-side table node by running its script through ServerTableExecutor and
	 * writing the returned rowset under the same range, budget and caching rules as the SQL
	 * sendData. The record id index given to CacheWriter is 0, and writeRow(Row) packs each row as
	 * the rowset holds it.
	 */
	private void executeSSTable(SSContext ssContext, BasicNode ssTableNode, ExecuteParams executeParams,
			HttpServletResponse response) throws Exception {

		ParametersList tableParams = null;

		// The rows come from the table's script and nothing here filters them, so a where is
		// refused rather than answered with every row.
		if (executeParams.inputWhere != null && executeParams.inputWhere.length != 0) {
			throw new UnsupportedOperationException("where-condition not supported");
		}

		// Parameter definitions are read from the node content only when params, where or sort
		// were sent; otherwise tableParams stays null and null is passed to the executor.
		if (executeParams.inputParams != null
				|| executeParams.inputWhere != null
				|| executeParams.sortInfoFields != null) {

			tableParams = new ParametersList();

			TaggedReader in = new TaggedReader(ssTableNode.getContent());

			// Only the first 152 section is read, and only its first 153 entry is loaded.
			while (in.next()) {
				// parameters section
				if (in.getCurrentTag() == 152) {
					TaggedReader stream = in.getSubStreamReader();
					while (stream.next())
						if (stream.getCurrentTag() == 153) {
							Constants constants = new Constants(executeParams.host.getUserID());
							tableParams.load(constants, stream.getSubStreamReader(), Core.serverTimeZoneHost);
							break;
						}
					break;
				}
			}

			// Each params entry is [paramId, value]. A null value clears the parameter, a JSON
			// object marks it ignored, and anything else is set as its raw value. Ids the node
			// doesn't define are skipped.
			if (executeParams.inputParams != null) {
				for (Object e : executeParams.inputParams) {
					Object[] ee = (Object[]) e;
					int paramId = ((Number) ee[0]).intValue();
					Parameter p = tableParams.get(paramId);
					if (p != null) {
						Object value = ee[1];
						if (value == null) {
							p.clear();
						} else if (value instanceof Map) {
							p.setIgnore();
						} else {
							p.setRawValue(value);
						}
					}
				}
			}
		}

		ConnectionManager connectionManager = null;
		if (tableParams != null)
			tableParams = tableParams.cloneModifiedParams();

		connectionManager = new ConnectionManager(null, "rq:FetchRecords.executeSSTable");

		try {
			ServerTableExecutor executor = new ServerTableExecutor(ssContext, ssTableNode.getId(), executeParams.host, connectionManager, null, 0);

			executor.setInputParams(tableParams);
			executor.setSorting(executeParams.sortInfoFields);

			Rowset rowset = executor.execute();
			TableDescriptor tableDescriptor = rowset.getTableDescriptor();

			int[] resultFields = executeParams.resultFields;

			FieldDescriptor recordIdField = tableDescriptor.getRecordIdField();
			boolean hasPrimaryKey = false;
			List<FieldDescriptor> tableFields = tableDescriptor.getFields();

			if (recordIdField != null) {
				hasPrimaryKey = true;
			}
			
			boolean geometryGlient = false;
			
			ArrayList<FieldDescriptor> recordFields = new ArrayList<FieldDescriptor>();
			// Field selection matches the SQL path, except that there are no extra fields; unknown
			// and abstract ids are dropped.
			if (resultFields != null && resultFields.length != 0) {
				for (int fieldId : resultFields) {
					if (fieldId == -1) {
						if (recordIdField == null) {
							recordIdField = tableDescriptor.getValidRecordIdField();
						}
						recordFields.add(recordIdField);
					} else {
						FieldDescriptor field = tableDescriptor.getExistingFieldDescriptor(fieldId);
						if (field != null && !field.isAbstract()) {							
							recordFields.add(field);
						}
					}
				}
			} else {
				if (recordIdField != null) {
					recordFields.add(recordIdField);
				}

				for (FieldDescriptor field : tableFields) {
					if (field.isAbstract() || (!geometryGlient && field.getType() == DataType.GEOMETRY))
						continue;
					recordFields.add(field);
				}

				int index = 0;

				resultFields = new int[recordFields.size()];

				for (FieldDescriptor field : recordFields) {
					resultFields[index++] = field.getId();
				}
			}
				
			CacheWriter cache = new CacheWriter(
					(executeParams.debug == null)? "" : executeParams.debug,
					executeParams.key,
					tableDescriptor,
					recordFields,
					0,
					executeParams.host);

			int recordCount = 0;

			CountedWriter w = new CountedWriter(response.getWriter());

			StringBuilder rowBuilder = new StringBuilder();
			w.append("{\"rows\":[");
			int fieldCount = recordFields.size();
			boolean nc = false;

			boolean hasIgnoredRows = false;
			boolean responseFull = false;

			rowset.reset();
			while (rowset.next()) {
				if (recordCount == MAX_ROWS_PER_FETCH) {
					recordCount++;
					break;
				}
				Row row = rowset.getCurrentRow();
				// A null current row aborts the request, naming its index.
				if (row == null) {
					throw new InformException("Can not get row at index "+recordCount);
				}
				
				cache.writeRow(row);
				
				if (!responseFull && recordCount >= executeParams.fetchRange0 && recordCount <= executeParams.fetchRange1) {

					rowBuilder.setLength(0);
					if (nc)
						rowBuilder.append(',');
					nc = true;

					rowBuilder.append('[');
					for (int i = 0; i < fieldCount; ++i) {
						FieldDescriptor field = recordFields.get(i);
						if (i > 0) rowBuilder.append(',');					
						// A field with a negative index has no column in the row and is filled
						// from the row's own id. Other values come from the row's null flags and
						// numeric or complex slots, with BOOLEAN taken as non-zero.
						if (field.getIndex() < 0) {
							// row id
							rowBuilder.append(JSON.toString(row.getId()));
						} else if (row.getNullFlag(field.getIndex())) {
							rowBuilder.append("null");
						} else {
							switch(field.getType()) {
							case BOOLEAN: {
								boolean bool = row.getNumeric(field.getIndex()) != 0;
								rowBuilder.append(JSON.toString(bool));
								break;
							}
							case INTEGER:
							case PRIMARY_KEY:
							case FLOAT:
							case INTERVAL:
							case DIRECTORY:
							case METATREE_NODE: {
								double number = row.getNumeric(field.getIndex());
								rowBuilder.append(JSON.toString(number));
								break;
							}
							case DATE_TIME: {
								double number = row.getNumeric(field.getIndex());
								rowBuilder.append(JSON.toString(number));
								break;
							}
							case STRING:
							case BIG_NUMBER:
							case UNICODE: {
								String string = (String)row.getComplex(field.getIndex());
								rowBuilder.append(JSON.toString(string));
								break;
							}
							default:
								rowBuilder.append("null");						
							}
						}
					}
					rowBuilder.append(']');
					if (w.count + rowBuilder.length() > executeParams.fetchSLimit) {
						hasIgnoredRows = true;
						responseFull = true;
					} else {
						w.append(rowBuilder);
					}
				} else {
					hasIgnoredRows = true;
				}
					
				recordCount++;
			}
			w.append(']');
			
			if (hasIgnoredRows || cache.flushed) {
				cache.finish(recordCount >= MAX_ROWS_PER_FETCH);
			}

			if (hasIgnoredRows)
				w.append(",\"salt\":").append(Long.toString(cache.salt));

			w.append(",\"rcnt\":").append(Integer.toString(recordCount));
			w.append('}');
			
			w.flush();			
			
			connectionManager.commit();

		} finally {
			connectionManager.release();
		}
	}

	/**
	 * Answers a query node by generating its SQL through Query.generateSqlText with a
	 * QueryDescriptor built from the request. Node content is parsed only when params, where or
	 * sort were sent; otherwise the table descriptor comes from the generated SQL. The query's
	 * extra fields are passed on so requested extra field ids can be resolved.
	 */
	private void executeQuery(SSContext ssContext, BasicNode queryNode, ExecuteParams executeParams,
			HttpServletResponse response) throws Exception {

		ParametersList queryParams = null;
		TableDescriptor tableDescriptor = null;
		ByteArrayOutputStream relations = null;

		if (executeParams.inputParams != null
				|| executeParams.inputWhere != null
				|| executeParams.sortInfoFields != null) {

			queryParams = new ParametersList();

			TaggedReader in = new TaggedReader(queryNode.getContent());

			while (in.next()) {
				switch (in.getCurrentTag()) {
				// The entry under tag 1 holds the table id under tag 151. It is resolved to the
				// table's descriptor, which the where encoding below needs for field types.
				case 1:
					in.skip();
					double tableId = in.getDouble(151);

					Node node = MtdEngine.getValidTranslatedNode(tableId);
					tableDescriptor = ((TableNode) node).getDescriptor();
					break;
				// Tag 153 is loaded into queryParams only when params were sent.
				case 153:
					if (executeParams.inputParams == null) {
						break;
					}
					in.skip();
					Constants constants = new Constants(executeParams.host.getUserID());
					queryParams.load(constants, new TaggedReader(in.getSubStream()), Core.serverTimeZoneHost);
					break;
				}
			}
			assert null != tableDescriptor : "Node content doesn't have table descriptor";

			TaggedWriter out = null;

			// Only equality is accepted. Each entry [{"f":id}, "=", value] is written to a tagged
			// relations stream as tag 10 with the field id, followed by one value tag chosen by
			// the field's type: 13 int for BOOLEAN and INTEGER, 14 double for numeric, date and
			// node types, 15 string for text types, and empty 12 for null or any other type. E.g.
			// [{"f":4},"=",7] on an INTEGER field writes 10:4 then 13:7.
			if (executeParams.inputWhere != null) {
				for (Object e : executeParams.inputWhere) {
					Object[] ee = (Object[]) e;
					Map f = (Map) ee[0];
					if (!"=".equals(ee[1])) {
						throw new UnsupportedOperationException();
					}
					int fieldId = ((Number) f.get("f")).intValue();
					// The stream is created on the first entry, so an empty where array leaves
					// relations null and no relations are set.
					if (relations == null) {
						relations = new ByteArrayOutputStream();
						out = new TaggedWriter(relations);
					}
					FieldDescriptor field = tableDescriptor.getExistingFieldDescriptor(fieldId);
					Object value = ee[2];
					out.putInt32(10, fieldId);
					if (value == null) {
						out.putEmpty(12);
					} else {
						switch (field.getType()) {
						case BOOLEAN:
						case INTEGER:
							out.putInt32(13, ValueCaster.toInt(value));
							break;
						case PRIMARY_KEY:
						case FLOAT:
						case INTERVAL:
						case DIRECTORY:
						case METATREE_NODE:
							out.putDouble(14, ValueCaster.toDouble(value));
							break;
						case DATE_TIME:
							out.putDouble(14, ValueCaster.toDouble(value));
							break;
						case STRING:
						case BIG_NUMBER:
						case UNICODE:
							out.putString(15, ValueCaster.toString(value));
							break;
						default:
							out.putEmpty(12);
						}
					}
				}
			}
			
			// The writer is flushed before relations is read into the descriptor.
			if (out != null) {
				out.flush();
			}

			if (executeParams.inputParams != null) {
				for (Object e : executeParams.inputParams) {
					Object[] ee = (Object[]) e;
					int paramId = ((Number) ee[0]).intValue();
					Parameter p = queryParams.get(paramId);
					if (p != null) {
						Object value = ee[1];
						if (value == null) {
							p.clear();
						} else if (value instanceof Map) {
							p.setIgnore();
						} else {
							p.setRawValue(value);
						}
					}
				}
			}
		}

		if (queryParams != null)
			queryParams = queryParams.cloneModifiedParams();

		QueryDescriptor descriptor = new QueryDescriptor(queryParams, executeParams.host, null,"servlet FetchRecords",
				0, null, 0);

		if (relations != null) {
			descriptor.setDataRelations(relations.toByteArray());
		}

		Iterable<SortingField> sorting = ServerTableExecutor.sortingInfoToSortingFields(tableDescriptor,
				0, executeParams.sortInfoFields);
		// Sort fields are set only when sort was sent.
		if (executeParams.sortInfoFields != null) {
			descriptor.setSortFields(new QuerySortFieldList(sorting));
		}

		QueryGeneratedSql generatedSql = Query.generateSqlText(queryNode.getId(), executeParams.host, descriptor, null);

		if (tableDescriptor == null) {
			tableDescriptor = generatedSql.getTableDescriptor();
		}

		sendData(ssContext, response, generatedSql, tableDescriptor, generatedSql.getExtraFields(), executeParams, true);
	}

	/**
	 * Answers a search node through SqlGenerator. The node content is always parsed for its table
	 * and parameter definitions. Where entries are then encoded as relations the same way
	 * executeQuery does, params are bound by id into the generator's SearchParameters, and sort
	 * fields are transferred. Finally SQL is generated with the generation method read from the
	 * content.
	 */
	private void executeSearch(SSContext ssContext, BasicNode searchNode, ExecuteParams executeParams,
			HttpServletResponse response) throws Exception {

		SqlGenerator sqlGenerator = new SqlGenerator(executeParams.host, executeParams.host);
		ParametersList searchParams = new ParametersList();
		TableDescriptor tableDescriptor = null;

		byte[] searchContent = searchNode.getContent();
		TaggedReader in = new TaggedReader(searchContent);

		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1:
				in.skip();
				double tableId = in.getDouble(151);
				Node node = MtdEngine.getValidTranslatedNode(tableId);
				tableDescriptor = ((TableNode) node).getDescriptor();
				sqlGenerator.setTableId(tableId);
				break;

			// Unlike executeQuery, parameter definitions are loaded even when no params were sent.
			case 153:
				in.skip();
				Constants constants = new Constants(executeParams.host.getUserID());
				searchParams.load(constants, new TaggedReader(in.getSubStream()), Core.serverTimeZoneHost);
				break;
			}
		}
		assert null != tableDescriptor : "Node content doesn't have table descriptor";
		sqlGenerator.setSearchId(searchNode.getId());

		SqlGenerator.Method generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);
		sqlGenerator.setSearchContent(searchContent);

		ByteArrayOutputStream relations = null;

		// Relations are created whenever where was sent, so an empty where array still sets an
		// empty relation.
		if (executeParams.inputWhere != null) {
			relations = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(relations);
			for (Object e : executeParams.inputWhere) {
				Object[] ee = (Object[]) e;
				Map f = (Map) ee[0];
				if (!"=".equals(ee[1])) {
					throw new UnsupportedOperationException();
				}
				int fieldId = ((Number) f.get("f")).intValue();
				FieldDescriptor field = tableDescriptor.getExistingFieldDescriptor(fieldId);
				Object value = ee[2];
				out.putInt32(10, fieldId);
				if (value == null) {
					out.putEmpty(12);
				} else {
					switch (field.getType()) {
					case BOOLEAN:
					case INTEGER:
						out.putInt32(13, ValueCaster.toInt(value));
						break;
					case PRIMARY_KEY:
					case FLOAT:
					case INTERVAL:
					case DIRECTORY:
					case METATREE_NODE:
						out.putDouble(14, ValueCaster.toDouble(value));
						break;
					case DATE_TIME:
						out.putDouble(14, ValueCaster.toDouble(value));
						break;
					case STRING:
					case BIG_NUMBER:
					case UNICODE:
						out.putString(15, ValueCaster.toString(value));
						break;
					default:
						out.putEmpty(12);
					}
				}
			}
			out.flush();
		}

		if (executeParams.inputParams != null) {

			SearchParameters sqlParams = sqlGenerator.getParameters();

			for (Object e : executeParams.inputParams) {
				Object[] ee = (Object[]) e;
				int paramId = ((Number) ee[0]).intValue();
				Parameter p = searchParams.get(paramId);
				if (p != null) {
					// Each supplied parameter is bound to its own id and registered in the SQL
					// parameters; an ignored one is marked ignored there, and otherwise its value
					// is added.
					p.setParamBinding(paramId);

					Object value = ee[1];

					if (value == null) {
						p.clear();
					} else if (value instanceof Map) {
						p.setIgnore();
					} else {
						p.setRawValue(value);
					}

					sqlParams.addParameter(paramId);
					if (p.getIsIgnored())
						sqlParams.setIgnored();
					else
						SearchParameters.addParamValue(p, sqlParams);
				}
			}
		}
		if (relations != null) {
			sqlGenerator.setRelation(relations.toByteArray());
		}

		Iterable<SortingField> sorting = ServerTableExecutor.sortingInfoToSortingFields(tableDescriptor,
				0, executeParams.sortInfoFields);
		if (sorting != null) {
			for (SortingField f : sorting) {
				f.transferTo(sqlGenerator);
			}
		}

		GeneratedSql generatedSql = sqlGenerator.getGeneratedSql(generationMethod, -500);

		sendData(ssContext, response, generatedSql, tableDescriptor, null, executeParams, true);
	}
	
	/**
	 * Hashes the key's ANSI bytes with MD5 and returns 32 lowercase hex digits, high nibble first,
	 * e.g. a digest byte 0xAB becomes ab.
	 */
	private static String enquoteKey(String key) throws NoSuchAlgorithmException	{
		final String HEX = "0123456789abcdef";
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digest = md.digest(key.getBytes(TaggedWriter.ANSI));
		char[] result = new char[digest.length *2];
		for (int i = 0; i < digest.length; ++i) {
			int b = digest[i] & 0xFF;
			result[i*2 + 0] = HEX.charAt((b >> 4) & 0xF);
			result[i*2 + 1] = HEX.charAt((b >> 0) & 0xF);
		}
		return new String(result);
	}

	/**
	 * Parsed request state passed through every branch. Defaults are a range of 0 to
	 * Integer.MAX_VALUE, an slimit budget of Integer.MAX_VALUE, and fetchLimit -1 unless limit was
	 * a single number. params, where, sort and fields stay null when absent.
	 */
	private static class ExecuteParams {
		/**
		 * Raw query string, written as the DEBUG entry at the start of each result's first chunk.
		 */
		String debug;
		String key;
		Object[] inputParams = null;
		Object[] inputWhere = null;
		ArrayList<ServerTableExecutor.SortInfo> sortInfoFields = null;
		int[] resultFields = null;
		WebServerSideHost host = null;
		int fetchRange0;
		int fetchRange1 = Integer.MAX_VALUE;
		int fetchSLimit = Integer.MAX_VALUE;
		int fetchLimit = -1;
	}

	/**
	 * Builds salt-template, e.g. salt 42 gives 42-<template>.
	 */
	private static String syncKey(String keyTemplate, long salt) {
		return Long.toString(salt) + '-' + keyTemplate;
	}

	/**
	 * Cache name of one chunk, salt-template-chunkNo, e.g. salt 42 and chunk 3 give 42-<key>-3;
	 * the salt keeps separate runs of the same request apart.
	 */
	private static String chunkKey(String keyTemplate, long salt, int chunkNo) {
		return Long.toString(salt) + '-' + keyTemplate + '-' + Integer.toString(chunkNo);
	}

	/**
	 * Packs result rows into tagged chunks for CACHE. Each chunk holds METADATA followed by up to
	 * 4096 ROW entries; the first chunk also begins with DEBUG, and the last ends with EOF
	 * carrying the overflow flag. Chunks are stored under chunkKey as they fill, numbered from 0
	 * by chunkNoGen. E.g. 5000 rows give chunk 0 with 4096 rows and, after finish, chunk 1 with
	 * 904 rows and EOF.
	 */
	private static class CacheWriter {

		/**
		 * Tag numbers shared with the reading sendData and checkEos; changing one makes chunks
		 * already cached unreadable.
		 */
		static final int TAG_DEBUG = 1;
		static final int TAG_METADATA = 2;
		static final int TAG_ROW = 3;
		static final int TAG_EOF = 4;
		
		final long salt;
		final String keyTemplate;
		final double tableId;
		final int primaryKeyFieldIndex;
		final ArrayList<FieldDescriptor> fields;
		final PackedRowContent packer;
		final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		final ByteArrayOutputStream row = new ByteArrayOutputStream();
		final ByteArrayOutputStream metadata = new ByteArrayOutputStream();
		final TaggedWriter writer = new TaggedWriter(chunk);
		
		int chunkRows;
		int chunkNoGen;
		boolean flushed;

		CacheWriter(String debug, String key, TableDescriptor table, ArrayList<FieldDescriptor> fields, int primaryKeyFieldIndex, TimeZoneHost timeZoneHost) throws IOException, SQLException  {
			// A new salt per writer keeps cached runs of one request apart. It is masked to 53
			// bits, the range a double holds exactly, so it can be sent as a JSON number.
			this.salt = SALT_RANDOM.nextLong() & 0x1FFFFFFFFFFFFFL;
			this.keyTemplate = key;
			this.tableId = table.getNodeId();
			this.primaryKeyFieldIndex = primaryKeyFieldIndex;
			this.fields = fields;

			// Metadata is packed once and rewritten at the start of every chunk, so each chunk can
			// be decoded on its own.
			this.packer = new PackedRowContent(0, 0, true, timeZoneHost, false);
			this.packer.packMetadata(fields, metadata);			

			writer.putString(TAG_DEBUG, debug);
			writer.putRaw(TAG_METADATA, metadata);			
		}

		void writeRow(ResultSet rs, int[] columnsMap) throws IOException, SQLException {
			row.reset();
			// The row id is read from result column primaryKeyFieldIndex, or is 0 when that index
			// is 0.
			double rowId = (primaryKeyFieldIndex == 0)? 0 : rs.getDouble(primaryKeyFieldIndex);			
			packer.packRecordContent(rs, fields, columnsMap, tableId, rowId, row);
			writer.putRaw(TAG_ROW, row);
			chunkRows++;
			// A chunk is stored as soon as it reaches 4096 rows.
			if (chunkRows == CACHE_ROWS_PER_CHUNK) {
				flush();
			}
		}

		void writeRow(Row r) throws IOException {
			row.reset();
			packer.packRecordContent(r, row);
			writer.putRaw(TAG_ROW, row);
			chunkRows++;
			if (chunkRows == CACHE_ROWS_PER_CHUNK) {
				flush();
			}
		}
		
		/**
		 * Stores the current chunk under the next number and starts a new one with the metadata.
		 * The writer is flushed first so chunk holds every written entry, and a chunk with no rows
		 * is not stored.
		 */
		void flush() throws IOException {
			writer.flush();
			if (chunkRows == 0)
				return;
			CACHE.put(chunkKey(keyTemplate, salt, chunkNoGen++), chunk);
			flushed = true;
			chunk.reset();
			chunkRows = 0;
			writer.putRaw(TAG_METADATA, metadata);
		}

		/**
		 * Appends EOF to the current chunk and stores it as the final one even when it has no
		 * rows, e.g. after exactly 4096 rows the last chunk holds only metadata and EOF. It is
		 * called after the last writeRow.
		 */
		void finish(boolean overflow) throws IOException {
			writer.putBool(TAG_EOF, overflow);
			writer.flush();
			CACHE.put(chunkKey(keyTemplate, salt, chunkNoGen++), chunk);
			flushed = true;
		}
	}

	/**
	 * Forwards text to the response writer while counting the characters written; the slimit
	 * budget is checked against that count.
	 */
	private static class CountedWriter implements Appendable, Flushable {	
		final PrintWriter out;
		int count;

		CountedWriter(PrintWriter out)  {
			this.out = out;
		}

		@Override
		public Appendable append(CharSequence csq) throws IOException {
			out.append(csq);
			count += csq.length();
			return this;
		}

		@Override
		public Appendable append(CharSequence csq, int start, int end) throws IOException {
			out.append(csq, start, end);
			count += end - start;
			return this;
		}

		/**
		 * A single character also flushes the underlying writer, which the other appends don't do.
		 */
		@Override
		public Appendable append(char c) throws IOException {
			out.append(c);
			count++;
			out.flush();
			return this;
		}

		@Override
		public void flush() {
			out.flush();
		}	
	}

}
