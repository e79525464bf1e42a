/*
 * Reads a tagged request that names a table node, checks read access on that node, builds SQL
 * through SqlGenerator (optionally narrowed by an expression filter) and streams the matching rows
 * back as tagged records. execute parses the tags into fields and a Params object, captures a
 * connection manager and hands off to the static executeSql. Other callers can reuse executeSql
 * with their own SSContext, connection manager and Params. executeSql maps result columns to table
 * fields and picks a record id column. It writes field metadata once, before the first emitted
 * row, and then one record group per row until fetchLimit is reached or the request is cancelled.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.Row;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.sql.SimpleSqlBuilder;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.sql.ExpressionFilterQuery;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;

public class GetTableRecordsRef extends Request {
	
	/**
	 * Set only after SQL generation, from the table descriptor, so log output for earlier failures
	 * shows 0.
	 */
	double databaseId;
	double tableNodeId;
	double findNodeId;

	public GetTableRecordsRef(RequestHeader rq) {
		super(rq, RequestDuration.LONG);
	}

	/**
	 * Builds a one-line summary for error details; the find, owner and uid parts are appended only
	 * when nonzero.
	 */
	public StringBuilder getLogInfo() {
		StringBuilder logInfo = new StringBuilder();
		logInfo.append("rq: ").append(31).append(" u: ").append(NumberConverter.doubleToString(client().getUserId()));
		logInfo.append(" d: ").append(NumberConverter.doubleToString(databaseId));
		logInfo.append(" t: ").append(NumberConverter.doubleToString(tableNodeId));
		if (findNodeId != 0) {
			logInfo.append(" f: ").append(NumberConverter.doubleToString(findNodeId));
		}
		if (ownerNodeId != 0) {
			logInfo.append(" o:").append((long) ownerNodeId);
		}
		if (ownerDatasourceId != 0) {
			logInfo.append(" uid:").append(ownerDatasourceId);
		}
		return logInfo;
	}
	@Override
	public void execute() throws Throwable 	{
		// The raw bytes are kept because getGeneratedSql receives the whole request content as
		// well as the parsed tags.
		byte[] requestContent = getRequestContent();
		TaggedReader in = createRequestContentReader();
		
		getUserID();
		
		Params params = new Params();

		params.bomStringMpde = this.rq.client.isClientLevel(6);
		
		// Defaults to the request's node id; tag 5 overrides it.
		tableNodeId = getNodeID();
		findNodeId = 0;
		byte[] expressionFilterContent = null;
		
		SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;
		Constants constants = new Constants(getUserID());
		// Tags are read until getNextTag returns 0, and unknown tags are ignored; a repeated tag
		// overwrites the earlier value.
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
				case 46:
					expressionFilterContent = in.getRaw();
					break;
				case 5:
					tableNodeId = in.getDouble();
					break;
				case 14:
					byte[] raw = in.getRaw();
					generationMethod = SqlGenerator.extractSearchGenerationMethod(raw);
					break;
				case 23:
					params.fetchLimit = in.getInt();
					// A zero limit sends an empty result at once, skipping the access check and
					// SQL, and any tags after it are never read.
					if (params.fetchLimit == 0) {
						sendResult();
						return;
					}
					break;
				case 31:
					findNodeId = in.getDouble();
					// A zero find id leaves ssContext.nodeId as it was.
					if (findNodeId != 0) {
						this.ssContext.nodeId = findNodeId;
					}
					break;
				case 32:
					constants.load(in.getRaw(), this);
					break;
				case 39:
					params.blobReceiving = in.getInt();
					break;
				case 41:
					ownerNodeId = in.getDouble();
					this.ssContext.ownerId = ownerNodeId;
					break;
				case 42:
					ownerDatasourceId = in.getInt();
					this.ssContext.uid = ownerDatasourceId;
					break;
				case 43:
					params.geoFormat = in.getInt();
					break;
				case 50:
					params.nullSortKind = in.getInt();
					break;
			}
		}
		// Statistics record the find node when one was given, otherwise the table node.
		rqstat.nodeId = (findNodeId == 0) ? tableNodeId : findNodeId;
		rqstat.ownerId = ownerNodeId;
		rqstat.ownerDatasourceId = ownerDatasourceId;
		
		Node node = getNode(tableNodeId);
		// Without read-data access the request answers with an empty result rather than an error.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node)) )
		{
			sendResult();
			return;
		}

		SqlGenerator sqlGenerator = new SqlGenerator(this, this);
		sqlGenerator.setTableId(tableNodeId);
		sqlGenerator.setConstants(constants);

		// An empty filter payload counts as no filter, and a filter whose condition comes back
		// null is loaded but not applied.
		if (expressionFilterContent != null && expressionFilterContent.length != 0) {
			ExpressionFilterQuery expressionFilterQuery = new ExpressionFilterQuery(this, sqlGenerator);
			expressionFilterQuery.load(new TaggedReader(expressionFilterContent));
			String expressionFilterCondition = SimpleSqlBuilder.getExpressionFilterCondition(expressionFilterQuery);
			if (expressionFilterCondition != null) {
				sqlGenerator.setExpressionFilter(expressionFilterQuery, expressionFilterCondition);
			}
		}

		GeneratedSql sql = sqlGenerator.getGeneratedSql(generationMethod, -500, requestContent);

		// Generation errors are thrown with the log summary and the generator's own detail
		// attached.
		if (sql.isHasError()) {
			StringBuilder logInfo = getLogInfo();
			throw new InformException(sql.getError())
					.detail(logInfo.toString())
					.detail(sql.getErrorDetailing());
		}
		if (sql.isEmptyDataset()) {
			sendResult();
			return;
		}
		// Params is freshly created, so needRealId here becomes whether the SQL has a primary key
		// expression; executeSql uses it to fall back to an ID column.
		if (!params.needRealId) {
			params.needRealId = sql.hasPrimaryKeyExpression();
		}

		params.tableDescriptor = TableDescriptor.get(tableNodeId);
		databaseId = params.tableDescriptor.getDbId();

		String sqlText = sql.getSqlText();
		try {
			// This connection is used only to mark it read-only and to switch SQL collection on,
			// and executeSql asks the manager again for databaseId. The finally switches
			// collection off before releasing the manager, and it runs even when executeSql
			// throws.
			ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetTableRecordsRef");
			DatabaseConnection conn = null;
			try {
				conn = connectionManager.getConnection(databaseId, "rq:GetTableRecordsRef:logger");
				if (!connectionManager.isPersonalSession()) conn.markAsReadonly();
				Core.logger.setCollectSql(conn, true);
				executeSql(null, this, sql, connectionManager, params);
			} finally {
				if (conn != null) Core.logger.setCollectSql(conn, false);
				connectionManager.release();
			}
		} catch (Throwable ex) {
			StringBuilder logInfo = getLogInfo();
			logInfo.append("\r\n").append(sqlText).append("\r\n");
			throw InformException.detail(ex, logInfo.toString());
		}
	}
	
	/**
	 * Options shared by execute and other callers of executeSql; tableDescriptor must be set
	 * beforehand because executeSql reads its fields and record id field.
	 */
	public static class Params {
		public TableDescriptor tableDescriptor = null;
		/**
		 * MAX_VALUE means no limit unless tag 23 supplies one.
		 */
		public int fetchLimit = Integer.MAX_VALUE;
		public int blobReceiving = 0;
		public int geoFormat = 0;
		public boolean bomStringMpde = false;
		public boolean needRealId = false;
		public double overrideDatabaseID = 0;
		public int nullSortKind = 0;

		/**
		 * A nonzero override wins; otherwise the descriptor's database id is used.
		 */
		public double getDatabaseID() {
			if (overrideDatabaseID != 0) {
				return overrideDatabaseID;
			}
			return tableDescriptor.getDbId();
		};
	}

	/**
	 * ssContext may be null, as execute passes. The transaction is committed only after the result
	 * is sent and the result set closed, and the statement is closed on every path.
	 */
	public static void executeSql(SSContext ssContext, Request request, GeneratedSql sql, AbstractConnectionManager connectionManager,
			Params params) throws Exception {
		int fetchLimit = params.fetchLimit;
		double databaseId = params.getDatabaseID();
		String sqlText = sql.getSqlText();
		// Timing starts before prepare, so the duration checked against 30000 ms (30 s) covers
		// preparing and executing the query.
		long start = System.currentTimeMillis();
		long dataSize = 0l;
		DatabaseConnection database = connectionManager.getConnection(databaseId, "rq:GetTableRecordsRef");
		if (!connectionManager.isPersonalSession()) database.markAsReadonly();
		PreparedStatement statement = database.prepareStatement(request.getClass().getSimpleName(), sqlText);
		try {
			statement.setQueryTimeout();
			statement.setSqlInfo(sql);
			statement.setTableDesc(params.tableDescriptor);
			sql.setParametersTo(statement);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				// Контекст скриптов остаётся открытым, пока идёт постобработка записей
				Context context = null;
				try {
					ResultSetPostProcess postProcess;
					// With post-processing a script context is entered and columns are read
					// through postProcess, whose next() can reject a row; the context is exited in
					// the finally only if it was entered.
					if (sql.hasPostProcess()) {
						context = Core.asmoJsContextFactory.enterContext();
						postProcess = sql.createPostProcess(ssContext, context, request, connectionManager, params.nullSortKind);
						postProcess.setResultSet(resultSet, !sql.isAdvanced() || sql.hasPrimaryKeyExpression());
					} else {
						postProcess = null;
					}
					long duration = System.currentTimeMillis() - start;
					if (duration > 30000) Core.logger.info("! long time({}) sql request {}", duration, request.toString());
					MultitypeArrayGetter mag;
					if (postProcess != null) {
						mag = postProcess;
					} else {
						mag = resultSet;
					}
					// A 1-based column index, with 0 meaning none; the table's record id field is
					// matched by label, case-insensitively, only for non-advanced SQL or SQL with
					// a primary key expression.
					FieldDescriptor recordIdField = params.tableDescriptor.getRecordIdField();
					boolean hasPrimaryKey = false;
					int recordIdFieldIdx = 0;
					if (recordIdField != null && (!sql.isAdvanced() || sql.hasPrimaryKeyExpression())) {
						// Ищем ключевое поле таблицы среди колонок результата
						for (int i = 1; i <= mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i);
							if (recordIdField.getRawName().equalsIgnoreCase(columnName)) {
								recordIdFieldIdx = i;
								hasPrimaryKey = true;
								break;
							}
						}
					}
					// A matched ID column sets recordIdFieldIdx but leaves hasPrimaryKey false, so
					// the first loop below reads row ids from it.
					if (!hasPrimaryKey && params.needRealId) {
						// если в списке полей результата нет "правильного" ключа, ищем поле ID, которое используем вместо него
						for (int i = 1; i <= mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i);
							if ("ID".equalsIgnoreCase(columnName)) {
								recordIdFieldIdx = i;
								break;
							}
						}
					}
					boolean geometryGlient = request.client().isClientLevel(3);
					List<FieldDescriptor> tableFields = params.tableDescriptor.getFields();
					ArrayList<FieldDescriptor> recordFields = new ArrayList<FieldDescriptor>();
					// Kind-2 fields are kept only when the result set has their column; other
					// fields drop abstract ones, and drop geometry fields for clients below level
					// 3.
					for (FieldDescriptor field : tableFields) {
						if (field.getKind() == 2) {
							if (resultSet.isColumnExists(field.getRawName())) {
								recordFields.add(field);
							}
						} else {
							if (field.isAbstract()) {
								continue;
							} else if (!geometryGlient && field.getType() == DataType.GEOMETRY) {
								continue;
							}
							recordFields.add(field);
						}
					}
					// Holds, for each kept field, its 1-based result column or -1 when absent; for
					// example, fields [A, B] over result columns B, A give [2, 1].
					int[] columnsMap = new int[recordFields.size()];
					for (int index = 0; index < columnsMap.length; ++index) {
						FieldDescriptor field = recordFields.get(index);
						columnsMap[index] = -1;
						for (int i = 0; i < mag.getColumnCount(); i++) {
							String columnName = mag.getColumnLabel(i + 1);
							if (columnName.equalsIgnoreCase(field.getRawName())) {
								columnsMap[index] = i + 1;
								break;
							}
						}
					}
					RequestResult result = new RequestResult(request, 8192);
					TaggedWriter out = result.getWriter();
					ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
					PackedRowContent content = new PackedRowContent(params.blobReceiving, params.geoFormat, geometryGlient, request, params.bomStringMpde);
					long recordCount;
					boolean needSendRecordFields = true;

					// Without a real key, row ids come from the ID fallback column or a generated
					// virtual id, and an empty tag 38 precedes the metadata, which the keyed
					// branch omits.
					if (!hasPrimaryKey) {
						// recordCount counts rows read from the result set, including rows that
						// postProcess rejects, so fetchLimit bounds raw rows rather than sent
						// rows.
						for (recordCount = 0; !request.isCancelled() && recordCount < fetchLimit; recordCount++) {
							if (!resultSet.next()) break;
							request.idle();
							if (postProcess == null || postProcess.next()) {
								if (needSendRecordFields) {
									needSendRecordFields = false;
									out.putEmpty(38);
									out.putInt32(39, params.blobReceiving);
									// Tag 44 is written only when sorting generation is not
									// DEFAULT, and is true when it FAILED.
									if (sql.getSortingGeneration() != GeneratedSql.Sorting.DEFAULT) {
										out.putBool(44, sql.getSortingGeneration() == GeneratedSql.Sorting.FAILED);
									}
									data.reset();
									content.packMetadata(recordFields, data);
									out.putRaw(27, data);
								}
								// dataSize sums what sendChunkIf returns before each row; 8 * 504
								// = 4032 is passed.
								dataSize += result.sendChunkIf(8 * 504);
								double rowId;
								if (recordIdFieldIdx > 0) {
									rowId = resultSet.getDouble(recordIdFieldIdx);
								} else {
									rowId = Row.generateVirtualRecordId();
								}
								data.reset();
								content.packRecordContent(mag, recordFields, columnsMap, params.tableDescriptor.getNodeId(), rowId, data);
								out.putEmpty(21);
								out.putDouble(1, rowId);
								out.putRaw(2, data);
							}
						}
					} else {
						// For a non-numeric key type rowId stays 0 for every row.
						boolean needId = recordIdField.getType().isNumeric();

						double rowId = 0;
						for (recordCount = 0; !request.isCancelled() && recordCount < fetchLimit; recordCount++) {
							if (!resultSet.next()) break;
							request.idle();
							if (postProcess == null || postProcess.next()) {
								if (needSendRecordFields) {
									needSendRecordFields = false;
									out.putInt32(39, params.blobReceiving);
									if (sql.getSortingGeneration() != GeneratedSql.Sorting.DEFAULT) {
										out.putBool(44, sql.getSortingGeneration() == GeneratedSql.Sorting.FAILED);
									}
									data.reset();
									content.packMetadata(recordFields, data);
									out.putRaw(27, data);
								}
								dataSize += result.sendChunkIf(504 * 8);
								if (needId) {
									rowId = resultSet.getDouble(recordIdFieldIdx);
								}
								data.reset();
								content.packRecordContent(mag, recordFields, columnsMap, params.tableDescriptor.getNodeId(), rowId, data);
								out.putEmpty(21);
								out.putDouble(1, rowId);
								out.putRaw(2, data);
							}
						}
					}
					// Sent even when no row qualified, in which case no metadata is written; the
					// warning fires above 30000 rows or 67108864 bytes (64 MiB).
					result.sendResult();
					if (recordCount > 30000 || dataSize > 67108864l) {
						Core.logger.warn("Получение большого количества данных: {} записей, {} байт", recordCount, dataSize);
					}
				} finally {
					if (context != null) {
						Context.exit();
					}
				}
			} finally {
				resultSet.close();
			}
			connectionManager.commit();
		} finally {
			statement.close();
		}
	}

	/**
	 * Database and table ids are truncated to long; the optional parts appear only when nonzero.
	 */
	@Override
	public void contextMessage(LogContext.Builder out) {
		super.contextMessage(out);
		out.append("d", (long) databaseId);
		out.append("t", (long) tableNodeId);
		if (findNodeId != 0) {
			out.append("f", (long) findNodeId);
		}
		if (ownerNodeId != 0) {
			out.append("o", (long) ownerNodeId);
		}
		if (ownerDatasourceId != 0) {
			out.append("uid", ownerDatasourceId);
		}
	}

	/**
	 * Filled from tags 41 and 42 and copied into ssContext; zero means absent in the log output.
	 */
	double ownerNodeId = 0;
	int ownerDatasourceId = 0;

}
