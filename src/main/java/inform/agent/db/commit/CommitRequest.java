package inform.agent.db.commit;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerDoubleMap;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.FieldValueGenerator;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.PhenixLinks;
import inform.agent.db.ReplicationData;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.ParentRowInfo;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.db.utils.SqlExecutor;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.db.utils.TableRelationInfo;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.AlertingEngine;
import inform.agent.replication.ReplicationRecord;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ServerSideTableStorer;
import inform.agent.scripts.format.FormatManager;
import inform.agent.scripts.textutils.ExtractionDataInfo;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;



/**
 * Acts as the batch's flush listener: once queued commands are executed, sqlCommandFlushed drops
 * the datasource log-context chain that described them.
 */
public class CommitRequest extends Request implements SqlCommandBatch.FlushListener
{
	/**
	 * Generated-value chunks are sent back only while the request's output stays under 16 * 1024 *
	 * 1024 = 16777216 bytes.
	 */
	private static final int OUT_CHUNK_LIMIT = 16 * 1024 * 1024;
	/**
	 * Milliseconds. Per-table timing is logged only when the whole request takes longer than 5555
	 * ms.
	 */
	private static final int WARN_TABLE_STATS_TIMEOUT = 5555;

	/**
	 * Top-level tag numbers of the commit stream, which execute switches on. The field readers
	 * reuse the value tags (TAG_NULL through TAG_RAW_DATA_VAL, TAG_UNICODE_VAL, TAG_BOOLEAN_VAL),
	 * and TAG_MODIFICATION_ID with the three result tags also label the generated-value chunk
	 * written back to the client.
	 */
	public static final int TAG_MODIFY_RECORD = 1;
	public static final int TAG_APPEND_RECORD = 2;
	public static final int TAG_DELETE_RECORD = 3;
	public static final int TAG_MODIFIED_FIELD_ID = 4;
	public static final int TAG_MODIFIED_TABLE_ID = 5;
	public static final int TAG_MAKE_LINK = 6;
	public static final int TAG_DROP_LINK = 7;
	public static final int TAG_NULL = 10;
	public static final int TAG_INTEGER_VAL = 11;
	public static final int TAG_DOUBLE_VAL = 12;
	public static final int TAG_STRING_VAL = 13;
	public static final int TAG_DATETIME_VAL = 14;
	public static final int TAG_RAW_DATA_VAL = 15;
	public static final int TAG_CLONE_RECORD = 16;
	public static final int TAG_CLONE_SOURCE_RECORD = 17;
	public static final int TAG_CLONE_ELEMENTS = 18;
	public static final int TAG_APPEND_PARENT = 19;
	public static final int TAG_UPDATE_RELATION = 20;
	public static final int TAG_UPDATE_PRIMARY_KEY = 22;
	public static final int TAG_CHANGED_PRIMARY_KEY = 23;
	public static final int TAG_UNICODE_VAL = 24;
	public static final int TAG_MULTIPLEWRITEPROTECTION_START_LABEL_NULL = 25;
	public static final int TAG_MULTIPLEWRITEPROTECTION_START_LABEL = 26;
	public static final int TAG_MULTIPLEWRITEPROTECTION_END_LABEL = 27;
	public static final int TAG_AUDIT_EVENT_ID = 28;
	public static final int TAG_COMMIT_OWNER_NODE_ID = 29;
	public static final int TAG_COMMIT_CURRENT_OWNER_NODE_ID = 30;
	public static final int TAG_COMMIT_CURRENT_UID = 31;
	public static final int TAG_MULTIPLE_PRIMARY_KEY = 32;
	public static final int TAG_DELETE_RECORD_MPK = 33;
	public static final int TAG_BOOLEAN_VAL = 34;
	public static final int TAG_BLOB_FILE_CHECKSUM = 35;
	public static final int TAG_COMMIT_CHECK_REFERENCES_MESSAGE = 36;
	public static final int TAG_ORIGINAL_VALUES = 37;
	public static final int TAG_MODIFICATION_ID = 38;
	public static final int TAG_MODIFICATION_RESULT_FIELD_ID = 39;
	public static final int TAG_MODIFICATION_RESULT_NUMBER = 40;
	public static final int TAG_MODIFICATION_RESULT_STRING = 41;
	public static final int TAG_MODIFICATION_SILENTLY = 42;
	public static final int TAG_MODIFIED_DATABASE_ID = 55;
	public static final int TAG_MULTIPLE_DATABASE = 56;

	/**
	 * Tags inside the TAG_CLONE_ELEMENTS sub-stream: OPTS carries the binary link record and LINKS
	 * opens the list of links whose related rows should be cloned too.
	 */
	private final static int TAG_CLONE_ELEMENTS_OPTS = 1;
	private final static int TAG_CLONE_ELEMENTS_LINKS = 2;

	/**
	 * Tags inside that LINKS list. TABLE starts a new LinkInfo and ID fills the most recent one,
	 * so each ID must follow its TABLE.
	 */
	private final static int TAG_TBL_LINK_TABLE = 3;
	private final static int TAG_TBL_LINK_ID = 1;


	/**
	 * Registers the request with DATA_ACCESS duration. All commit state lives in fields that
	 * execute initializes.
	 */
	public CommitRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	/**
	 * Gets the datasource context for the current owner, uid and table, passing the old one in.
	 * Only when a different object comes back is it passed to the delete engine and the audit
	 * writer, so updateConnection must already have created both.
	 */
	private void updateContex()
	{
		SSContext.CommitDatasource context = dsContext;

		dsContext = SSContext.CommitDatasource.getContext(ssContext, currentOwnerId, currentUID, tableNodeId,
			dsContext);

		if (dsContext != context)
		{
			// prevContext now points at the new context, and the record cases hand it to
			// flushModify when they flush the batch.
			prevContext = dsContext;
			deleteEngine.setContext(dsContext);
			auditWriter.setContext(dsContext);
		}
	}


	/**
	 * SqlCommand with a flag that, when true, makes generateUpdateSql skip the generated-field
	 * step. execute sets it from TAG_MODIFICATION_SILENTLY and sets it back to false on most other
	 * tags.
	 */
	static class CommitCommand extends SqlCommand
	{
		boolean silently = false;
	}

	/**
	 * Switches the shared connection state to another database, but only when the id differs from
	 * the one in use. It fetches the connection, its caps and its audit writer. If the connection
	 * already has a writer, its delete engine is reused; if not, a new batched writer and delete
	 * engine are built and attached.
	 */
	private void updateConnection(
		double databaseId, double userNodeId, ReplicationData replications, ConnectionManager connectionManager
	)
		throws SQLException
	{
		// committingDatabaseId starts at 0, so the first call with a nonzero id always opens a
		// connection. Calls with the same id cost nothing, which lets every record case call this
		// first without harm.
		if (committingDatabaseId != databaseId)
		{
			committingDatabaseId = databaseId;

			database = connectionManager.getConnection(committingDatabaseId, "rq:CommitRequest.updateConnection");
			caps = database.getDescriptor().getDatabaseType().caps();
			auditWriter = database.getTableDataAudit();

			if (auditWriter != null)
			{
				deleteEngine = database.getDeleteEngine();
			}
			else
			{
				// The new writer is built with the user and session of this request and gets the
				// owner and event ids read so far. Ids that arrive later do not reach it, except
				// through TAG_COMMIT_CURRENT_OWNER_NODE_ID.
				auditWriter = new TableDataAudit(
					ssContext, database, userNodeId, getEffectiveUserID(), 0, 0, getSessionID()
				);

				auditWriter.setBatchMode(true);

				database.transaction(auditWriter);

				// The delete engine is given this request and the shared replication data, so rows
				// it deletes go into the same replication set as the ones handled here.
				deleteEngine = new DeleteEngine(ssContext, connectionManager, replications, userNodeId, this);
				deleteEngine.setAuditWriter(auditWriter);
				database.setDeleteEngine(deleteEngine);

				auditWriter.setOwnerId(ownerId);
				auditWriter.setAuditEventId(eventId);
			}
		}
	}

	/**
	 * Runs the whole commit in one pass over the stream, then commits, sends the result and sends
	 * the change notification. Any Throwable rolls back the connections and the blob store and is
	 * rethrown with the log context attached.
	 */
	@Override
	public void execute()
		throws Throwable
	{
		// In read-only mode the request returns at once: nothing is read, written or answered.
		if (Ini.ReadonlyMode)
		{
			return;
		}

		// Start time of the whole request, compared later with WARN_TABLE_STATS_TIMEOUT.
		long commitRequestTime = System.currentTimeMillis();

		securityChanged = false;

		ServerSideTableStorer ssTable = null;

		// One connection manager covers the whole request. It is committed on success, rolled back
		// in the catch, and released in the finally on every path.
		final ConnectionManager connectionManager =
			ConnectionManager.capture(getRequestSessionID(), this, "rq:CommitRequest");

		try
		{

			// Starts as the request's node id. TAG_MODIFIED_DATABASE_ID can replace it, and the
			// next updateConnection then switches connections.
			double databaseNodeId = getNodeID();
			double userNodeId = getUserID();

			TableDescriptor tableInfo = null;

			int modificationId = 0;
			DoubleSet changedAuthSet = null;

			// The users table id is read once. Records changed in that table outdate cached
			// virtual users and are collected for auth-change events after the commit.
			double usersTableId = new UsersTable(false).getTableID();

			// Collects every appended, modified and deleted row id by table. It is serialized into
			// the change notification after the result is sent.
			ReplicationData replications = new ReplicationData();
			// Queue for plain updates and inserts. Cases that must run a statement at once flush
			// it first, so statements reach the database in stream order.
			SqlCommandBatch modifyCommand = new SqlCommandBatch(this);
			TaggedReader in = createRequestContentReader();

			StringBuilder warnTimeLog = null;
			warnTotalTime = 0;



			// Until the first context switch, flushes run under the request's own server-side
			// context.
			prevContext = ssContext;

			CommitCommand command = new CommitCommand();

			// Holds the bytes from the latest TAG_ORIGINAL_VALUES. A server-side table uses them
			// on the next modify or delete, and they are then cleared unless that table is
			// virtual.
			byte[] originalFields = Empty.byteArray;

			// A tag of 0 ends the stream. Each pass handles one top-level tag and its payload.
			while (in.getNextTag() != 0)
			{
				idle();

				// The same command object is reused for every tag, so it is cleared before each
				// one is built.
				command.clear();

				// The id read by the previous tag is handed on and the local is reset, so a
				// TAG_MODIFICATION_ID applies only to the tag right after it. For example,
				// [MODIFICATION_ID 7][APPEND_RECORD][APPEND_RECORD] gives the first append id 7
				// and the second id 0.
				currentModificationId = modificationId;

				modificationId = 0;

				switch (in.getCurrentTag())
				{
					// Update of one row in the current table: permission check, optional key
					// change, server-side table hook, SQL build, then either direct execution or
					// queuing, followed by audit, replication and users-table bookkeeping.
					case TAG_MODIFY_RECORD:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						// The update is counted before the work. Time spent in applyDelete is
						// charged to deletes, so the stats keep the two apart.
						tableStat.count(TSO.UPDATE);
						tableStat.begin();
						deleteEngine.applyDelete();
						tableStat.update(TSO.DELETE);

						// A table tag must already have set tableInfo, and tableStat above is
						// dereferenced on the same assumption.
						assert tableInfo != null;

						updateContex();

						checkModifyTable(tableInfo);

						double recordId = in.getDouble();
						double newRecordId = 0;

						// An optional TAG_CHANGED_PRIMARY_KEY right after the record id gives the
						// row's new key. Replication records the mapping from old to new.
						if (in.getNextTag() == TAG_CHANGED_PRIMARY_KEY)
						{
							command.silently = false;

							newRecordId = in.getDouble();

							replications.primaryKeyChanged(tableNodeId, newRecordId, recordId);
						}

						// The field list is read as raw bytes so a server-side table can look at
						// it first, and it is then parsed again through a fresh TaggedReader to
						// build the SQL.
						byte[] modifiedFields = in.getRaw(202);

						// A server-side table gets the change together with the original values.
						// For a virtual one that is all that happens: no SQL, audit, replication
						// or users-table handling.
						if (ssTable != null)
						{
							command.silently = false;

							ssTable.applyChange(recordId, modifiedFields, originalFields);

							if (ssTable.virtualTable())
							{
								continue;
							}
						}

						originalFields = null;

						// Builds "update ... set ... where ..." into command and sets avoidBatch
						// when the table uses multiple write protection.
						generateUpdateSql(
							dsContext, database, command, new TaggedReader(modifiedFields), recordId, tableInfo,
							auditWriter, connectionManager, caps
						);

						command.silently = false;

						// Protected updates must see their own row count. The batch is flushed
						// first so order is kept, then the statement runs alone, and any count
						// other than 1 means the row's label no longer matched its start value,
						// which raises the concurrent-change error. For example, a version column
						// expected to be 4 that another session already moved to 5 updates 0 rows.
						if (command.avoidBatch)
						{
							long warnTime = flushModify(prevContext, database, modifyCommand);
							tableStat.update(warnTSO, warnTime);

							command.setTableDescriptor(tableInfo);

							tableStat.begin();
							int updatedRowCount = command.executeUpdate(dsContext, database);
							tableStat.update(TSO.UPDATE);

							if (updatedRowCount != 1)
							{
								StringBuilder msg = new StringBuilder();

								msg.append("Параллельное изменение данных ")
									.append(" [").append(tableInfo.getNodeId()).append("] ")
									.append(tableInfo.getCaption())
									.append(" [row id: ").append(recordId).append("] ");

								throw new CommitException(msg);
							}
						}
						else
						{
							tableStat.begin();
							// Unprotected updates are queued with their record id.
							// pushDsLogCtxIfNeed then records the datasource so log lines from the
							// later flush can name it.
							modifyCommand.add(command, database, recordId, true, dsContext);
							tableStat.update(warnTSO);
							pushDsLogCtxIfNeed();
						}

						// warnTSO is the kind of the last queued statement, and the time of the
						// next flush is charged to it. Before the first queued statement it is
						// null, and TableStat.update then ignores the time.
						warnTSO = TSO.UPDATE;

						// On a key change the audit entry is written under the new id and also
						// carries the old one.
						if (newRecordId == 0)
						{
							auditWriter.registrateModification(
								tableInfo, recordId, AuditModification.MODIFY
							);
						}
						else
						{
							auditWriter.registrateModification(
								tableInfo, newRecordId, AuditModification.MODIFY, recordId
							);
						}

						// The replication kind codes used in this method are 0 for modify, 1 for
						// append and clone, and 2 for delete.
						replications.add(tableNodeId, 0, recordId);

						// A change to a user row outdates that virtual user at once, while the
						// auth-change event is recorded only after the commit succeeds.
						if (usersTableId == tableNodeId)
						{
							VirtualUser.outdateUser(recordId);

							if (changedAuthSet == null)
							{
								changedAuthSet = new DoubleSet();
							}

							changedAuthSet.add(recordId);
						}
					}
					break;

					// Insert of one row in the current table. It needs add permission and is
					// always queued, never run directly.
					case TAG_APPEND_RECORD:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;


						tableStat.count(TSO.INSERT);
						tableStat.begin();
						deleteEngine.applyDelete();
						tableStat.update(TSO.DELETE);

						updateContex();

						assert tableInfo != null;

						checkAddToTable(tableInfo);

						double recordId = in.getDouble();

						ParentRowInfo replicationRowParent = new ParentRowInfo();

						// An optional TAG_APPEND_PARENT after the record id describes the parent
						// row link. It goes only into the replication record.
						if (in.getNextTag() == TAG_APPEND_PARENT)
						{
							LittleEndianDataInputStream stream = new LittleEndianDataInputStream(in.getStream());
							replicationRowParent.setTagUploadedRowLink(stream);
						}

						byte[] modifiedFields = in.getRaw(202);

						// Same server-side table hook as for modify, without original values. A
						// virtual server-side table stops here.
						if (ssTable != null)
						{
							ssTable.applyAppend(recordId, modifiedFields);

							if (ssTable.virtualTable())
							{
								continue;
							}
						}

						// Builds "insert into ... values (...)", including the generated fields
						// and any extracted-text columns.
						generateAppendSqlText(
							dsContext, database, command, new TaggedReader(modifiedFields), recordId, tableInfo,
							auditWriter, connectionManager, caps
						);

						tableStat.begin();
						modifyCommand.add(command, database, dsContext);
						tableStat.update(warnTSO);

						warnTSO = TSO.INSERT;

						pushDsLogCtxIfNeed();

						auditWriter.registrateModification(tableInfo, recordId, AuditModification.APPEND);

						// The parent info read above goes along with the append's replication
						// entry.
						replications.add(tableNodeId, 1, recordId, replicationRowParent);

						// New user rows are only collected for auth events. Unlike modify, no
						// cached virtual user is outdated.
						if (usersTableId == tableNodeId)
						{
							if (changedAuthSet == null)
							{
								changedAuthSet = new DoubleSet();
							}

							changedAuthSet.add(recordId);
						}
					}
					break;

					// Delete of one row through the delete engine. It needs delete permission and
					// flushes the batch first, so earlier queued statements reach the database
					// before the delete.
					case TAG_DELETE_RECORD:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						assert tableInfo != null;

						command.silently = false;

						tableStat.count(TSO.DELETE);
						updateContex();
						checkTableAccess(
							tableInfo, AccessMask.DELETE_DATA,
							"Вам запрещено удаление из таблицы"
						);

						double recordId = in.getDouble();

						long warnTime = flushModify(prevContext, database, modifyCommand);
						tableStat.update(warnTSO, warnTime);

						// The server-side table gets the delete with the original values. A
						// virtual one stops here.
						if (ssTable != null)
						{
							ssTable.applyDelete(recordId, originalFields);
							if (ssTable.virtualTable())
							{
								continue;
							}
						}

						originalFields = null;

						// The blob store is created on the first delete and handed to the delete
						// engine once. Later deletes reuse the same instance.
						if (blobfs == null)
						{
							blobfs = new BFS();
							deleteEngine.setBlobfs(blobfs);
						}

						// The row is passed to the delete engine, while the other record cases
						// call applyDelete before their own work.
						deleteEngine.deleteRow(tableNodeId, recordId);

						auditWriter.registrateModification(tableInfo, recordId, AuditModification.DELETE);

						replications.add(tableNodeId, 2, recordId);
					}
					break;

					// Selects the table for the record tags that follow, loading its descriptor
					// and stats and closing any previous server-side table.
					case TAG_MODIFIED_TABLE_ID:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						double nodeId = in.getDouble();

						// On a switch to a different table, pending deletes and the batch are
						// finished under the old table's stats. Clearing tableStat forces a lookup
						// for the new table below.
						if (tableStat != null && tableInfo != null && tableInfo.getNodeId() != nodeId)
						{
							tableStat.begin();
							deleteEngine.applyDelete();
							tableStat.update(TSO.DELETE);
							long warnTime = flushModify(dsContext, database, modifyCommand);
							tableStat.update(warnTSO, warnTime);
							tableStat = null;
						}

						tableNodeId = nodeId;

						command.silently = false;

						updateContex();

						// The descriptor is reloaded only when the table really changes. A
						// repeated tag for the same table keeps tableInfo and any open server-side
						// table.
						if (tableInfo == null || tableInfo.getNodeId() != tableNodeId)
						{
							// The previous server-side table is saved and closed, and the field is
							// cleared before close, so the finally block never closes it a second
							// time.
							if (ssTable != null)
							{
								ssTable.save();
								ServerSideTableStorer sst = ssTable;
								ssTable = null;
								sst.close();
							}

							BasicNode tableNode = MtdEngine.getValidTranslatedNode(tableNodeId);

							switch (tableNode.getType())
							{
								// regular table node
								case NodeType.TABLE:
									tableInfo = ((TableNode) tableNode).getDescriptor();
									// Regular tables of VIRTUAL kind cannot be written and stop
									// the whole commit.
									if (tableInfo.getKind() == TableDescriptor.Kind.VIRTUAL)
									{
										throw new InformException(
											"Производится запись в таблицу, которая является виртуальной"
										);
									}
									break;

								// server-side table node
								case NodeType.SERVERSIDE_TABLE:
									// A server-side table brings its own descriptor. tableNodeId
									// takes that descriptor's node id, which is the id later used
									// for stats, replication and the users-table check.
									ssTable = new ServerSideTableStorer(dsContext, tableNode, this, connectionManager);
									tableInfo = ssTable.tableDescriptor();
									tableNodeId = tableInfo.getNodeId();
									break;
							}

							// Runs for every real table change, so writing to the users table
							// marks security as changed once the commit is done.
							checkSecurityChanging();
						}

						// Stats are kept per table id in warnStat, so switching away and back adds
						// to the same entry.
						if (tableStat == null)
						{
							tableStat = warnStat.get(tableNodeId);
							if (tableStat == null)
							{
								tableStat = new TableStat(tableNodeId);
								warnStat.add(tableStat);
							}
						}

						if (tableInfo != null)
						{
							// The database id feeds the log context, and the batch gets the
							// descriptor so its row-count errors can name the table.
							currentDatabaseId = tableInfo.getDbId();
							modifyCommand.setTableDesc(tableInfo);
						}
					}
					break;

					// Creates a link between two rows. Only link kinds 0 to 4 are handled: kind 2
					// replaces the relation and is audited, kind 1 updates or inserts the element
					// relation, and the others only flush.
					case TAG_MAKE_LINK:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;

						in.checkCurrentTag(TAG_MAKE_LINK, 36);

						PhenixLinks.LinkRecord link = new PhenixLinks.LinkRecord();
						int linkId = link.setBinaryOptions(in.getRaw());

						// Link kinds outside 0..4 are read and ignored. Kinds 0, 3 and 4 pass the
						// permission check and flush but write nothing.
						if (linkId >= 0 && linkId <= 4)
						{
							// Permission is checked on the right-hand table, which is the one
							// whose link is being created.
							TableDescriptor rightInfo = TableDescriptor.get(link.right.table);
							checkTableAccess(
								rightInfo, AccessMask.MODIFY_DATA, "Вам запрещено создавать новые связи " +
									"для таблицы"
							);

							// tableStat is used without a null check, so a table tag must have
							// come before.
							tableStat.begin();
							deleteEngine.applyDelete();
							tableStat.update(TSO.DELETE);

							updateContex();

							long warnTime = flushModify(prevContext, database, modifyCommand);
							tableStat.update(warnTSO, warnTime);


							// Audit uses the current tableInfo with the right-hand row id.
							if (linkId == 2)
							{
								createLinkedRelation(dsContext, link, database);

								auditWriter.registrateModification(
									tableInfo, link.right.row, AuditModification.LINK_CREATE
								);
							}
							else if (linkId == 1)
							{
								linkElementRelation(dsContext, link, database);
							}
						}
					}
					break;

					// Removes a link. Only kind 2 is handled, through the delete executor with the
					// four parameters in order left table, left row, right table, right row.
					case TAG_DROP_LINK:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;

						in.checkCurrentTag(TAG_DROP_LINK, 36);

						PhenixLinks.LinkRecord link = new PhenixLinks.LinkRecord();
						int linkId = link.setBinaryOptions(in.getRaw());

						if (linkId == 2)
						{
							TableDescriptor rightInfo = TableDescriptor.get(link.right.table);
							checkTableAccess(
								rightInfo, AccessMask.MODIFY_DATA, "Вам запрещено создавать новые связи " +
									"для таблицы"
							);

							tableStat.begin();
							deleteEngine.applyDelete();
							tableStat.update(TSO.DELETE);

							updateContex();

							long warnTime = flushModify(prevContext, database, modifyCommand);
							tableStat.update(warnTSO, warnTime);

							// The executor is closed in finally, so a failed delete still releases
							// it before the rollback in execute.
							SqlExecutor drop = PhenixLinks.createDeleteExecutor(dsContext, linkId, database);
							drop.params.get(0).setDouble(link.left.table);
							drop.params.get(1).setDouble(link.left.row);
							drop.params.get(2).setDouble(link.right.table);
							drop.params.get(3).setDouble(link.right.row);

							try
							{
								drop.executeUpdateCached();
							}
							finally
							{
								drop.close();
							}
						}
					}
					break;

					// Copies an existing row into a new record id with one INSERT ... SELECT that
					// runs at once. The batch is flushed first so the source row reflects the
					// changes queued before it.
					case TAG_CLONE_RECORD:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;

						tableStat.count(TSO.INSERT);
						tableStat.begin();
						deleteEngine.applyDelete();
						tableStat.update(TSO.DELETE);

						updateContex();

						long warnTime = flushModify(prevContext, database, modifyCommand);
						tableStat.update(warnTSO, warnTime);

						assert tableInfo != null;

						checkAddToTable(tableInfo);

						double recordId = in.getDouble();
						// The source record id must follow at once as TAG_CLONE_SOURCE_RECORD,
						// followed by the field overrides.
						double sourceRecordId = in.getDouble(TAG_CLONE_SOURCE_RECORD);

						TaggedReader fieldReader = in.getStreamReader(202);

						generateCloneSqlText(
							dsContext, command, fieldReader, recordId, sourceRecordId, tableInfo, connectionManager
						);

						tableStat.begin();
						// The clone is not batched, so its row count is not checked the way
						// flushModify checks queued statements.
						command.executeUpdate(dsContext, database);
						tableStat.update(TSO.INSERT);

						auditWriter.registrateModification(tableInfo, recordId, AuditModification.APPEND);

						replications.add(tableNodeId, 1, recordId);
					}
					break;

					// Clones a tree of linked elements and, when the current table is the link's
					// left table, the rows related through the update-key links listed in the
					// sub-stream.
					case TAG_CLONE_ELEMENTS:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;

						updateContex();

						PhenixLinks.LinkRecord link = new PhenixLinks.LinkRecord();

						TaggedReader stream = in.getStreamReader();

						stream.checkCurrentTag(TAG_CLONE_ELEMENTS_OPTS, 36);

						// The link record gives the source (left table and row) and the target
						// (right table and row) of the clone.
						link.setBinaryOptions(stream.getRaw(TAG_CLONE_ELEMENTS_OPTS));

						TableDescriptor rightInfo = TableDescriptor.get(link.right.table);

						// Add permission is checked on the right-hand table, which receives the
						// clones.
						checkAddToTable(rightInfo);

						// A table and link-id pair in this list lets cloneRelated follow that
						// link. An empty list means no related rows are cloned.
						ArrayList<LinkInfo> copiedLinks = new ArrayList<>();

						if (stream.getNextTag() == TAG_CLONE_ELEMENTS_LINKS)
						{
							LinkInfo r = null;

							while (stream.next())
							{
								switch (stream.getCurrentTag())
								{
									case TAG_TBL_LINK_TABLE:
									{
										r = new LinkInfo();
										copiedLinks.add(r);

										stream.skip();

										r.table = stream.getDouble(151);
									}
									break;

									case TAG_TBL_LINK_ID:
									{
										assert r != null;
										r.linkId = stream.getInt();
									}
									break;
								}
							}
						}


						// Related rows are cloned only when the current table is the link's left
						// table. cloneRelated starts with an empty clonedRows list.
						if (tableNodeId == link.left.table)
						{
							ArrayList<ClonedRowInfo> clonedRows = new ArrayList<>();

							ClonedRowInfo info = new ClonedRowInfo();
							info.table = link.left.table;
							info.sourceRow = link.left.row;
							info.cloneRow = link.right.row;

							cloneRelated(
								dsContext, tableInfo, link.left.row, link.right.row, database,
								auditWriter, copiedLinks, clonedRows
							);
						}

						// The element tree is cloned on every pass of this case, whether or not
						// related rows were.
						cloneElement(dsContext, database, link, auditWriter);
					}
					break;

					// Changes a relation value across all rows that hold it. The batch is flushed
					// first and the update then runs directly from the values read out of the main
					// stream.
					case TAG_UPDATE_RELATION:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						command.silently = false;

						tableStat.count(TSO.UPDATE);
						tableStat.begin();
						deleteEngine.applyDelete();
						tableStat.update(TSO.DELETE);
						updateContex();
						long warnTime = flushModify(prevContext, database, modifyCommand);
						tableStat.update(warnTSO, warnTime);

						assert tableInfo != null;

						checkModifyTable(tableInfo);

						// Reads the relation header and the new and old values from in itself, so
						// the main reader moves past them.
						generateUpdateLinkSqlText(dsContext, command, in, connectionManager);

						tableStat.begin();

						command.executeUpdate(dsContext, database);

						tableStat.update(TSO.UPDATE);
					}
					break;

					// Switches the connection manager to root mode for the rest of the request.
					// The tag has no payload.
					case TAG_MULTIPLE_DATABASE:
					{
						connectionManager.rootConnectionMode(true);
					}
					break;

					// Only a writer that updateConnection creates after this tag picks the event
					// id up.
					case TAG_AUDIT_EVENT_ID:
					{
						eventId = in.getDouble();
					}
					break;

					// The request owner goes into the server-side context and the request stats,
					// is the fallback when the current owner is 0, and is passed to new audit
					// writers.
					case TAG_COMMIT_OWNER_NODE_ID:
					{
						ownerId = in.getDouble();

						ssContext.ownerId = ownerId;
						rqstat.ownerId = ownerId;
					}
					break;

					// Sets the owner used by the context and the audit writer. A value of 0 falls
					// back to the request owner for the audit writer.
					case TAG_COMMIT_CURRENT_OWNER_NODE_ID:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						double tempDbl = in.getDouble();
						currentOwnerId = tempDbl;

						if (currentOwnerId == 0)
						{
							auditWriter.setOwnerId(ownerId);
						}
						else
						{
							auditWriter.setOwnerId(currentOwnerId);
						}
					}
					break;

					// The datasource uid is used by updateContex and the log context.
					case TAG_COMMIT_CURRENT_UID:
					{
						int tempInt = in.getInt();
						currentUID = tempInt;
					}
					break;

					// Delete by a composite key: the raw key bytes go straight to the delete
					// engine. This case has no server-side table hook, audit entry or replication
					// entry.
					case TAG_DELETE_RECORD_MPK:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);

						assert tableInfo != null;

						command.silently = false;

						tableStat.count(TSO.DELETE);

						updateContex();

						checkTableAccess(
							tableInfo, AccessMask.DELETE_DATA,
							"Вам запрещено удаление из таблицы"
						);

						long warnTime = flushModify(prevContext, database, modifyCommand);
						tableStat.update(warnTSO, warnTime);

						deleteEngine.deleteRow(tableNodeId, in.getRaw());
					}
					break;

					// The message is handed to the delete engine for its reference checks on later
					// deletes.
					case TAG_COMMIT_CHECK_REFERENCES_MESSAGE:
					{
						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);
						deleteEngine.setCheckReferencesMessage(in.getAnsi());
					}
					break;

					// Stored for the next server-side table modify or delete.
					case TAG_ORIGINAL_VALUES:
					{
						originalFields = in.getRaw();
					}
					break;

					// The id takes effect for the next tag only, through currentModificationId at
					// the top of the loop.
					case TAG_MODIFICATION_ID:
					{
						command.silently = false;

						modificationId = in.getInt();
					}
					break;

					// Applies to the next update only if no table tag, changed primary key or
					// server-side table sets the flag back to false first.
					case TAG_MODIFICATION_SILENTLY:
					{
						command.silently = in.getBoolean();
					}
					break;

					// Moves to another database. If a connection is open, everything pending on it
					// (deletes, batch, server-side table, audit) is finished before
					// updateConnection replaces it.
					case TAG_MODIFIED_DATABASE_ID:
					{
						databaseNodeId = in.getDouble();

						// database is null before the first connection, so there is nothing to
						// finish yet.
						if (database != null)
						{
							deleteEngine.applyDelete();

							tableStat.update(TSO.DELETE);
							long warnTime = flushModify(dsContext, database, modifyCommand);
							tableStat.update(warnTSO, warnTime);
							if (ssTable != null)
							{
								ssTable.save();
							}
							auditWriter.flush();
						}

						updateConnection(databaseNodeId, userNodeId, replications, connectionManager);
					}
					break;
				}
			}


			// After the loop the last connection's pending work is finished the same way as on a
			// database switch. The audit flush runs last so it comes after the rows it describes.
			tableStat.begin();

			if (database != null)
			{
				deleteEngine.applyDelete();
				tableStat.update(TSO.DELETE);
				long warnTime = flushModify(dsContext, database, modifyCommand);
				tableStat.update(warnTSO, warnTime);
				if (ssTable != null)
				{
					ssTable.save();
				}
				auditWriter.flush();
			}

			// The database commit comes before the security invalidation, the blob commit and the
			// auth events. If it throws, the catch rolls back the blob store as well.
			connectionManager.commit();

			// Cached security is invalidated only after a successful commit that touched the users
			// table.
			if (securityChanged)
			{
				AccountNode.invalidateSecurity();
			}

			if (blobfs != null)
			{
				blobfs.commit();
			}

			// One auth-change event is written for each user row appended or modified, after the
			// commit.
			if (changedAuthSet != null)
			{
				for (Cursor.Double user : changedAuthSet)
				{
					AuditJournal.registerAuthChangeEvent(
						ssContext, userNodeId, getSessionID(),
						user.value
					);
				}
			}


			// Turns the start time into elapsed milliseconds.
			commitRequestTime = System.currentTimeMillis() - commitRequestTime;

			// Example: a request lasting 6000 ms gives one section per table, followed by a line
			// for the total count and time and a line for the whole request time.
			if (commitRequestTime > WARN_TABLE_STATS_TIMEOUT)
			{
				long warnTotalTime = 0;
				long warnTotalCount = 0;

				// flush also fills each stat's warnTotalTime and warnTotalCount, which are summed
				// here.
				for (TableStat s : warnStat)
				{
					warnTimeLog = s.flush(warnTimeLog, ownerId);
					warnTotalTime += s.warnTotalTime;
					warnTotalCount += s.warnTotalCount;
				}

				if (warnTimeLog != null)
				{
					warnTimeLog.append(
						"\nВсего потрачено времени на удаление, добавление, изменение: ")
						.append(warnTotalCount).append(" шт, ")
						.append(warnTotalTime).append(" миллисекунд");

					warnTimeLog.append(
						"\nОбщее время выполнения запроса: ")
						.append(commitRequestTime).append(" миллисекунд");

					putRequestStateSysLogInfo(warnTimeLog.toString());
				}
			}

			// The result is sent before the notification, so the client's reply does not wait on
			// it.
			sendResult();

			// Notifications go out only when some row was recorded. The replication data is
			// serialized into a tagged buffer and passed with its used size.
			if (!replications.isEmpty())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				TaggedWriter stream = new TaggedWriter(bytes);

				replications.serialize(stream);

				stream.flush();

				AlertingEngine.sendChangeNotification(client(), bytes.internalBuffer(), bytes.size(), 999);
			}
		}
		catch (Throwable ex)
		{
			// The blob store is rolled back before the connections, then the error is rethrown
			// with the log context attached.
			if (blobfs != null)
			{
				blobfs.rollback();
			}

			connectionManager.rollback();

			throw InformException.detail(ex, getLogInfo());
		}
		finally
		{
			// A failure while closing the server-side table is logged and not thrown, so
			// connectionManager.release always runs.
			if (ssTable != null)
			{
				try
				{
					ssTable.close();
				}
				catch (Throwable e)
				{
					Core.logger.error("ssTable.close", e);
				}
			}

			connectionManager.release();
		}
	}


	/**
	 * Reports a queued statement that did not change exactly one row, with the record id cast to
	 * long. For example 12345.0 shows as "[recordId: 12345]".
	 */
	private static void throwUpdateCountError(TableDescriptor tableDescriptor, double recordId)
	{
		throw new CommitException(
			"Попытка изменить уже удаленные записи (таблица:" + tableDescriptor.toString() + ")"
		).detail("[recordId: " + (long) recordId + ']');
	}

	/**
	 * Same error for several rows. A null or empty array gives the message with no detail.
	 */
	private static void throwUpdateCountError(TableDescriptor tableDescriptor, double[] recordIds)
	{
		if (recordIds == null || recordIds.length <= 0)
		{
			throw new CommitException(
				"Попытка изменить уже удаленные записи (таблица:" + tableDescriptor.toString() + ")"
			);
		}

		StringBuilder detail = new StringBuilder();

		// The first separator is ':' and every later one is ','. For example {10, 20} gives
		// "[recordIds: 10, 20]".
		char sep = ':';

		detail.append("[recordIds");

		for (double r : recordIds)
		{
			detail.append(sep).append(' ').append((long) r);

			sep = ',';
		}

		detail.append(']');

		throw new CommitException(
			"Попытка изменить уже удаленные записи " +
				"(таблица:" + tableDescriptor.toString() + ")"
		).detail(detail.toString());
	}

	/**
	 * Runs the queued batch, returns how long it took in ms, and throws when the row counts show a
	 * queued statement that did not change exactly one row.
	 */
	public static long flushModify(
		SSContext context, DatabaseConnection database, SqlCommandBatch modifyCommand
	)
		throws SQLException
	{
		long warnTime = System.currentTimeMillis();

		SqlCommandBatch.BatchResult r = modifyCommand.executeBatch(database, context);

		warnTime = System.currentTimeMillis() - warnTime;

		// A null result means nothing was queued.
		if (r == null)
		{
			return warnTime;
		}

		if (r.result != null)
		{
			boolean checked = true;

			// Every count must be 1. A negative count means the driver did not report a per-row
			// count, so the per-row check stops and the totals check below is used.
			for (int i = 0; i < r.result.length; i++)
			{
				int count = r.result[i];

				if (count < 0)
				{
					checked = false;
					break;
				}

				if (count != 1)
				{
					// When record ids came back, the error names the row at the same index as the
					// failed count.
					if (r.records != null && r.records.length > 0)
					{
						throwUpdateCountError(modifyCommand.getTableDesc(), r.records[i]);
					}
					else
					{
						throwUpdateCountError(modifyCommand.getTableDesc(), r.records);
					}
				}
			}

			if (checked)
			{
				return warnTime;
			}
		}

		// Fallback check: the number of results, the reported update count and the batch count
		// must all match. For example, 3 results with updateCount 2 throws.
		int count = 0;

		if (r.result != null)
		{
			count = r.result.length;
		}

		if ((count != r.updateCount) || (count != r.batchCount) || (r.batchCount != r.updateCount))
		{
			throwUpdateCountError(modifyCommand.getTableDesc(), r.records);
		}

		return warnTime;
	}

	/**
	 * Linear search for an exact match on both table and link id.
	 */
	private boolean isInLinksList(ArrayList<LinkInfo> copiedLinks, double table, int linkId)
	{
		for (LinkInfo i : copiedLinks)
		{
			if (i.linkId == linkId && i.table == table)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * One entry of the TAG_CLONE_ELEMENTS_LINKS list: a table and the link id whose related rows
	 * may be cloned.
	 */
	private static class LinkInfo
	{
		double table = 0;
		int linkId = 0;
	}

	/**
	 * Pairs a source row with its clone for one table. cloneRelated uses these to avoid cloning a
	 * row twice through rings of links.
	 */
	private static class ClonedRowInfo
	{
		double table = 0;
		double sourceRow = 0;
		double cloneRow = 0;
	}

	/**
	 * Returns the clone id when row matches either the source or the clone of an entry, otherwise
	 * 0. Callers read 0 as "not cloned yet".
	 */
	private double findInClonedRows(ArrayList<ClonedRowInfo> clonedRows, double table, double row)
	{
		for (ClonedRowInfo i : clonedRows)
		{
			if (i.table == table && (i.sourceRow == row || i.cloneRow == row))
			{
				return i.cloneRow;
			}
		}

		return 0;
	}

	/**
	 * Recursively copies the rows that point at leftRow through update-key links, pointing each
	 * copy at rightRow instead. Example: cloning row 100 into 200, a related row 5 whose link
	 * field is 100 becomes a new row whose link field is 200, and that new row's own relations are
	 * then cloned the same way.
	 */
	private void cloneRelated(
		SSContext context, TableDescriptor tableInfo, double leftRow, double rightRow,
		DatabaseConnection database, TableDataAudit auditWriter,
		ArrayList<LinkInfo> copiedLinks, ArrayList<ClonedRowInfo> clonedRows
	)
		throws IOException, InformException, SQLException
	{
		checkNull(tableInfo, "tableInfo is null");

		// Only links that update keys, whose field has link type 3 and that appear in copiedLinks,
		// are followed.
		TableLinkList linkList = tableInfo.getLinkList();

		for (LinkDescriptor linkDescriptor : linkList.getLinks())
		{
			if (linkDescriptor.isUpdateKeys())
			{
				for (LinkField linkField : linkDescriptor.getFields())
				{
					if (linkField.getLinkType() == 3)
					{
						if (isInLinksList(copiedLinks, linkDescriptor.getTable(), linkDescriptor.getId()))
						{
							TableDescriptor relInfo = TableDescriptor.get(linkDescriptor.getTable());

							SqlStringBuilder sql = new SqlStringBuilder();

							// Selects the record ids of the related table whose link field equals
							// leftRow.
							sql.append("select ").append(relInfo.getRecordIdField())
								.append(" from ").appendFull(relInfo)
								.append(" where ").append(
									relInfo.getExistingFieldDescriptor(linkField.getFieldId())
								).append("=?");

							// All related ids are read and the statement is closed before any
							// insert or recursion, so no result set stays open while nested
							// statements run on the same connection.
							DoubleSet relatedRows = new DoubleSet();

							PreparedStatement statement = database.prepareStatement(getLogInfo(), sql.toString());

							try
							{
								statement.setQueryTimeout();
								statement.setDouble(1, leftRow);

								ResultSet fetch = statement.executeQuery(context);
								try
								{
									while (fetch.next())
									{
										relatedRows.add(fetch.getDouble(1));
									}
								}
								finally
								{
									fetch.close();
								}
							}
							finally
							{
								statement.close();
							}

							for (Cursor.Double c : relatedRows)
							{
								double relId = c.value;
								double cloned_row_id = 0;
								// Looks the related row up among rows already cloned, by source or
								// by clone id.
								double ring_cloned_row_id = findInClonedRows(clonedRows, relInfo.getNodeId(), relId);

								if (ring_cloned_row_id != 0)
								{
									// When the related row is itself a clone made earlier in this
									// walk, its link field is moved to rightRow instead of being
									// copied again.
									if (ring_cloned_row_id == relId)
									{
										for (FieldDescriptor f : relInfo.getFields())
										{
											if (f.getId() == linkField.getFieldId())
											{
												sql = new SqlStringBuilder();
												sql.append("update ").appendFull(relInfo).append(" set ")
													.append(f)
													.append(" = ? where ")
													.append(relInfo.getRecordIdField())
													.append(" = ?");

												statement = database.prepareStatement(getLogInfo(), sql.toString());
												try
												{
													statement.setDouble(1, rightRow);
													statement.setDouble(2, ring_cloned_row_id);
													statement.executeUpdate(context);
												}
												finally
												{
													statement.close();
												}
											}
										}
									}
								}
								else
								{
									// fields1 holds the target columns and fields2 the select
									// expressions. Both get an entry for every non-virtual column,
									// each with a leading comma.
									SqlStringBuilder fields1 = new SqlStringBuilder();
									SqlStringBuilder fields2 = new SqlStringBuilder();

									// INTERNAL tables get an ID column with a new generated id as
									// a prefix with no comma, so the per-column commas that follow
									// line up.
									if (relInfo.getKind() == TableDescriptor.Kind.INTERNAL)
									{
										fields1.append(relInfo.getRecordIdField());

										cloned_row_id = Core.generateId();
										fields2.append(cloned_row_id);
									}

									for (FieldDescriptor f : relInfo.getFields())
									{
										if (f.isVirtual())
										{
											continue;
										}

										fields1.append(',').append(f);

										// The link field takes rightRow as a literal, an EXTERNAL
										// table's primary key takes a new generated id, and every
										// other column copies itself from the source row.
										if (f.getId() == linkField.getFieldId())
										{
											fields2.append(',').append(rightRow);
										}
										else if (relInfo.getKind() == TableDescriptor.Kind.EXTERNAL &&
											f.isPrimaryKey())
										{
											cloned_row_id = Core.generateId();
											fields2.append(',').append(cloned_row_id);
										}
										else
										{
											fields2.append(',').append(f);
										}
									}

									sql = new SqlStringBuilder();
									sql.append("insert into ").appendFull(relInfo)
										.append(" (");

									// EXTERNAL tables have no ID prefix, so the leading comma of
									// each list becomes a space.
									if (relInfo.getKind() == TableDescriptor.Kind.EXTERNAL)
									{
										if (fields1.length() > 0)
										{
											fields1.setChatAt(0, ' ');
										}
										if (fields2.length() > 0)
										{
											fields2.setChatAt(0, ' ');
										}
									}

									// Example for an INTERNAL table with columns a and link b:
									// "insert into T (ID,a,b) select 777,a,200 from T TSRC1 where
									// TSRC1.ID=5", with the record id column name taken from the
									// descriptor.
									sql.append(fields1).append(") select ")
										.append(fields2)
										.append(" from ").appendFull(relInfo)
										.append(" TSRC1 where TSRC1.")
										.append(relInfo.getRecordIdField())
										.append('=').append(relId);

									statement = database.prepareStatement(getLogInfo(), sql.toString());
									try
									{
										statement.executeUpdate(context);

										// Only rows given a new id are recorded, audited and
										// recursed into. The recursion uses the related table,
										// with the source row as left and the new row as right.
										if (cloned_row_id > 0)
										{
											ClonedRowInfo cloned_row = new ClonedRowInfo();
											clonedRows.add(cloned_row);

											cloned_row.sourceRow = relId;
											cloned_row.cloneRow = cloned_row_id;
											cloned_row.table = relInfo.getNodeId();

											auditWriter.registrateModification(
												relInfo, cloned_row_id, AuditModification.APPEND
											);

											cloneRelated(
												context, relInfo, relId, cloned_row_id, database, auditWriter,
												copiedLinks, clonedRows
											);
										}
									}
									finally
									{
										statement.close();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For an appended blob or file, extracts text from the bytes and adds one column and value to
	 * the insert lists for each configured extraction field. Formats that are unknown (null) or
	 * binary give a null text.
	 */
	private void prepareAppendExtractionTextFields(
		DatabaseCaps caps, AuditInfo auditInfo, TableDescriptor tableInfo, FieldDescriptor fieldInfo,
		double recordId, SqlCommand command, StringBuilder fields, StringBuilder values, char dlm, byte[] blobData
	)
		throws Exception
	{
		String text = null;

		ExtractionDataInfo info = new ExtractionDataInfo(tableInfo, fieldInfo, recordId);
		TextExtractor textExtractor = new TextExtractor(blobData, info);
		TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();

		// binary documents carry no extractable text
		if (format != null && format != TextExtractor.DOCUMENT_FORMAT.DOCUMENT_BINARY)
		{
			text = textExtractor.extractText();
		}

		// With no extraction fields configured nothing is added, although the text has already
		// been extracted.
		IntegerSet extractionFields = fieldInfo.getExtractionTextFields();

		if (extractionFields == null)
		{
			return;
		}

		for (Cursor.Integer c : extractionFields)
		{
			int fieldId = c.value;

			FieldDescriptor extractionFieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

			fields.append(dlm).append(extractionFieldInfo.getRawName());
			values.append(dlm).append(caps.tranformSqlParameter(extractionFieldInfo));

			// The text is cut to the field's maximum when that maximum is above 0. Example:
			// maximum 100 and text of 250 chars gives the first 100 chars, and a null text passes
			// through as null.
			int size = TextExtractor.maxTextLength(extractionFieldInfo);

			if (size > 0 && text != null && text.length() > size)
			{
				command.params.add(new SqlParameter().setString(text.substring(0, size)));
			}
			else
			{
				command.params.add(new SqlParameter().setString(text));
			}

			command.addModifiedField(fieldId);

			// BLOB targets are audited as bytes unless their type is TSVECTOR, in which case they
			// are not audited. Other targets are audited as strings.
			switch (extractionFieldInfo.getType())
			{
				case BLOB:
				{
					if (extractionFieldInfo.getPostgreSQLReviewType() !=
						FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
					{
						auditInfo.setField(extractionFieldInfo);
						auditInfo.setBlob(text != null ? text.getBytes() : null);
					}
				}
				break;

				default:
					auditInfo.setField(extractionFieldInfo);
					auditInfo.setString(text);
			}
		}
	}

	/**
	 * Used when the source blob or file is set to NULL: each extraction field gets a literal NULL
	 * in the insert lists and no parameter.
	 */
	private void prepareAppendExtractionTextFieldsAsNull(
		AuditInfo auditInfo, TableDescriptor tableInfo, IntegerSet extractionFields, SqlCommand command,
		StringBuilder fields, StringBuilder values, char dlm
	)
		throws SQLException
	{
		if (extractionFields == null)
		{
			return;
		}

		for (Cursor.Integer c : extractionFields)
		{
			int fieldId = c.value;

			FieldDescriptor extractionFieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

			fields.append(dlm).append(extractionFieldInfo.getRawName());
			values.append(dlm).append("NULL");

			command.addModifiedField(fieldId);

			auditInfo.setField(extractionFieldInfo);
			auditInfo.setNull();
		}
	}

	/**
	 * Update form of text extraction. It appends "name=placeholder" to the SET text and the text
	 * parameter to command.params in the same order. The first column uses dlm1 and the rest dlm2,
	 * and the count returned tells the caller whether it must switch its own separator to a comma.
	 */
	private int prepareUpdateExtractionTextFields(
		DatabaseCaps caps, AuditInfo auditInfo, TableDescriptor tableInfo, FieldDescriptor fieldInfo,
		double recordId, SqlCommand command, char dlm1, char dlm2, byte[] blobData
	)
		throws Exception
	{
		String text = null;

		ExtractionDataInfo info = new ExtractionDataInfo(tableInfo, fieldInfo, recordId);
		TextExtractor textExtractor = new TextExtractor(blobData, info);
		TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();

		// binary documents carry no extractable text
		if (format != null && format != TextExtractor.DOCUMENT_FORMAT.DOCUMENT_BINARY)
		{
			text = textExtractor.extractText();
		}

		// Example: dlm1 ' ' with two fields gives " f1=?,f2=?" and returns 2, while no configured
		// fields return 0 and add nothing.
		char dlm = dlm1;
		int cnt = 0;

		IntegerSet extractionFields = fieldInfo.getExtractionTextFields();

		if (extractionFields == null)
		{
			return cnt;
		}

		for (Cursor.Integer c : extractionFields)
		{
			int fieldId = c.value;

			FieldDescriptor extractionFieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

			command.sqlText.append(dlm).append(extractionFieldInfo.getRawName());
			command.sqlText.append("=").append(caps.tranformSqlParameter(extractionFieldInfo));

			int size = TextExtractor.maxTextLength(extractionFieldInfo);

			if (size > 0 && text != null && text.length() > size)
			{
				command.params.add(new SqlParameter().setString(text.substring(0, size)));
			}
			else
			{
				command.params.add(new SqlParameter().setString(text));
			}

			command.addModifiedField(fieldId);

			switch (extractionFieldInfo.getType())
			{
				case BLOB:
				{
					if (extractionFieldInfo.getPostgreSQLReviewType() !=
						FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
					{
						auditInfo.setField(extractionFieldInfo);
						auditInfo.setBlob(text != null ? text.getBytes() : null);
					}
				}
				break;

				default:
					auditInfo.setField(extractionFieldInfo);
					auditInfo.setString(text);
			}

			dlm = dlm2;
			cnt++;
		}

		return cnt;
	}

	/**
	 * Update form of the NULL case: it writes "name=NULL" for each extraction field with no
	 * parameter and returns the count for the caller's separator logic.
	 */
	private int prepareUpdateExtractionTextFieldsAsNull(
		AuditInfo auditInfo, TableDescriptor tableInfo, IntegerSet extractionFields, SqlCommand command,
		char dlm1, char dlm2
	)
		throws SQLException
	{
		char dlm = dlm1;
		int cnt = 0;

		if (extractionFields == null)
		{
			return cnt;
		}

		for (Cursor.Integer c : extractionFields)
		{
			int fieldId = c.value;

			FieldDescriptor extractionFieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

			command.sqlText.append(dlm).append(extractionFieldInfo.getRawName());
			command.sqlText.append("=NULL");

			command.addModifiedField(fieldId);

			auditInfo.setField(extractionFieldInfo);
			auditInfo.setNull();

			dlm = dlm2;
			cnt++;
		}

		return cnt;
	}

	/**
	 * Clones a tree of linked elements. It walks down from the link's left row, gives each
	 * descendant a new id, inserts the link rows between the new parents and children, then copies
	 * each descendant row.
	 */
	private void cloneElement(
		SSContext context, DatabaseConnection database, PhenixLinks.LinkRecord link, TableDataAudit auditWriter
	)
		throws InformException, SQLException
	{

		// The list doubles as a breadth-first queue. Entry 0 is the root, whose clone id is the
		// link's right row.
		ArrayList<ClonedElementRecord> sou_elements = new ArrayList<>();

		ClonedElementRecord elem_rec = new ClonedElementRecord();
		sou_elements.add(elem_rec);

		elem_rec.table = link.left.table;
		elem_rec.sourceRow = link.left.row;
		elem_rec.cloneRow = link.right.row;


		// Type-1 select executor with table and row as parameters. Each row it returns names a
		// child element's table and row.
		SqlExecutor selectRight = PhenixLinks.createSelectRightTableExecutor(context, 1, database);

		try
		{
			// The list grows inside the loop, so children found here are visited in later passes
			// until no new ones appear.
			for (int i = 0; i < sou_elements.size(); i++)
			{
				ClonedElementRecord element = sou_elements.get(i);

				double parent_table_id;

				// A non-root element gets its clone id before its children are fetched, so each
				// child can record the new parent id.
				if (i != 0)
				{
					element.cloneRow = Core.generateId();
					parent_table_id = element.table;
				}
				else
				{
					parent_table_id = link.right.table;
				}

				selectRight.params.get(0).setDouble(element.table);
				selectRight.params.get(1).setDouble(element.sourceRow);

				ResultSet fetch = selectRight.executeQueryCached();
				try
				{
					while (fetch.next())
					{
						elem_rec = new ClonedElementRecord();

						sou_elements.add(elem_rec);

						elem_rec.table = fetch.getDouble(1);
						elem_rec.sourceRow = fetch.getDouble(2);

						// A child records the parent's clone id, and the root's children take the
						// link's right table as parent table.
						elem_rec.cloneParentRow = element.cloneRow;
						elem_rec.parentTable = parent_table_id;

						elem_rec.cloneRow = 0;
					}
				}
				finally
				{
					fetch.close();
				}
			}
		}
		finally
		{
			selectRight.close();
		}

		// Only the root means there are no descendants, so nothing is inserted.
		if (sou_elements.size() <= 1)
		{
			return;
		}

		sou_elements.remove(0);

		// One link row per cloned element: parent table, new parent row, element table, new
		// element row.
		SqlExecutor insert = PhenixLinks.createInsertExecutor(ssContext, 1, database);

		try
		{
			for (ClonedElementRecord el : sou_elements)
			{
				insert.params.get(0).setDouble(el.parentTable);
				insert.params.get(1).setDouble(el.cloneParentRow);
				insert.params.get(2).setDouble(el.table);
				insert.params.get(3).setDouble(el.cloneRow);

				insert.executeUpdateCached();
			}
		}
		finally
		{
			insert.close();
		}

		for (ClonedElementRecord el : sou_elements)
		{
			// Elements whose table has no descriptor are skipped for the row copy, though their
			// link row was already inserted.
			TableDescriptor table_info = TableDescriptor.getIfExists(el.table);
			if (table_info == null)
			{
				continue;
			}

			SqlStringBuilder fields = new SqlStringBuilder();

			for (FieldDescriptor f : table_info.getFields())
			{
				if (f.isVirtual())
				{
					continue;
				}

				fields.append(',').append(f);
			}

			SqlStringBuilder sql = new SqlStringBuilder();
			// Columns are all non-virtual fields, each with a leading comma.
			sql.append("insert into ").append(table_info).append(" (");

			// INTERNAL tables put ID first, so ",a,b" follows it directly. Other kinds turn the
			// first comma into a space and copy the columns as they are.
			if (table_info.getKind() == TableDescriptor.Kind.INTERNAL)
			{
				sql.append("ID");
			}
			else
			{
				if (fields.length() > 0)
				{
					fields.setChatAt(0, ' ');
				}
			}

			sql.append(fields).append(") select ");

			if (table_info.getKind() == TableDescriptor.Kind.INTERNAL)
			{
				sql.append(el.cloneRow);
			}

			// Example for an INTERNAL table: "insert into T (ID,a,b) select 555,a,b from T TSRC
			// where TSRC.ID=?" with the source row as the parameter.
			sql.append(fields).append(" from ").append(table_info).append(" TSRC where TSRC.")
				.append(table_info.getRecordIdField())
				.append("=?");

			PreparedStatement statement = database.prepareStatement(getLogInfo(), sql.toString());

			try
			{
				statement.setQueryTimeout();
				statement.setDouble(1, el.sourceRow);
				statement.executeUpdate(context);
			}
			finally
			{
				statement.close();
			}

			auditWriter.registrateModification(table_info, el.cloneRow, AuditModification.APPEND);
		}
	}


	/**
	 * One node of the element walk: its table, source row and new row, plus the parent table and
	 * parent clone row used for its link row.
	 */
	private static class ClonedElementRecord
	{
		double table = 0;
		double parentTable = 0;
		double sourceRow = 0;
		double cloneRow = 0;
		double cloneParentRow = 0;
	}

	/**
	 * Makes the element link for the right-hand row: if the select on the right table and row
	 * finds a row, the left side is updated to the given left table and row, otherwise a new link
	 * row is inserted.
	 */
	private void linkElementRelation(SSContext context, PhenixLinks.LinkRecord link, DatabaseConnection connection)
		throws SQLException
	{
		SqlExecutor select = PhenixLinks.createSelectRightTableExecutor(context, 1, connection);

		try
		{
			select.params.get(0).setDouble(link.right.table);
			select.params.get(1).setDouble(link.right.row);

			ResultSet resultSet = select.executeQueryCached();
			try
			{
				if (resultSet.next())
				{
					SqlExecutor update = PhenixLinks.createUpdateLeftExecutor(
						context, 1,
						connection
					);
					try
					{
						update.params.get(0).setDouble(link.left.table);
						update.params.get(1).setDouble(link.left.row);
						update.params.get(2).setDouble(link.right.table);
						update.params.get(3).setDouble(link.right.row);
						update.executeUpdateCached();
						idle();
					}
					finally
					{
						update.close();
					}
				}
				else
				{
					SqlExecutor insert = PhenixLinks.createInsertExecutor(
						context, 1,
						connection
					);
					try
					{
						insert.params.get(0).setDouble(link.left.table);
						insert.params.get(1).setDouble(link.left.row);
						insert.params.get(2).setDouble(link.right.table);
						insert.params.get(3).setDouble(link.right.row);
						insert.executeUpdateCached();
						idle();
					}
					finally
					{
						insert.close();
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
			select.close();
		}
	}

	/**
	 * Sets a kind-2 relation by first deleting any matching link and then inserting it, so running
	 * it twice still leaves one link row.
	 */
	private void createLinkedRelation(SSContext context, PhenixLinks.LinkRecord link, DatabaseConnection connection)
		throws SQLException
	{
		SqlExecutor drop = PhenixLinks.createDeleteExecutor(context, 2, connection);

		drop.params.get(0).setDouble(link.left.table);
		drop.params.get(1).setDouble(link.left.row);
		drop.params.get(2).setDouble(link.right.table);
		drop.params.get(3).setDouble(link.right.row);

		try
		{
			drop.executeUpdateCached();
		}
		finally
		{
			drop.close();
		}

		SqlExecutor insert = PhenixLinks.createInsertExecutor(context, 2, connection);

		try
		{
			insert.params.get(0).setDouble(link.left.table);
			insert.params.get(1).setDouble(link.left.row);
			insert.params.get(2).setDouble(link.right.table);
			insert.params.get(3).setDouble(link.right.row);

			insert.executeUpdateCached();

			idle();
		}
		finally
		{
			insert.close();
		}
	}

	/**
	 * Decides whether a client value for a generator-backed field is ignored. On insert it always
	 * is. On update it is ignored unless the generator runs on insert only. Example: a TIMESTAMP
	 * field marked insert-only accepts the client's value on update.
	 */
	public static boolean skipSetFieldValue(FieldDescriptor fieldInfo, boolean isInsert)
	{
		switch (fieldInfo.getAutoValueGenerator())
		{
			case TIMESTAMP:
			case USER:
			case EFFECTIVE_USER:
			case COMPUTER_NAME:
			case WINDOWS_USER_NAME:
			case COMPUTER_IP:
			case SESSION:
			case BLOBSIZE:
				if (isInsert)
				{
					return true;
				}
				return !fieldInfo.isCalcValueGeneratorForInsertOnly();

			default:
				return false;
		}
	}

	/**
	 * strongCheck rejects any field backed by one of the listed generators. Abstract fields, which
	 * are not stored in the database, are rejected whatever strongCheck says.
	 */
	public static void checkCanModifyField(TableDescriptor tableInfo, FieldDescriptor fieldInfo, boolean strongCheck)
		throws CommitException
	{
		if (strongCheck)
		{
			switch (fieldInfo.getAutoValueGenerator())
			{
				case TIMESTAMP:
				case USER:
				case EFFECTIVE_USER:
				case COMPUTER_NAME:
				case WINDOWS_USER_NAME:
				case COMPUTER_IP:
				case SESSION:
				case BLOBSIZE:
				{
					StringBuilder msg = new StringBuilder();
					msg.append("Попытка сохранения поля \"").append(fieldInfo.getCaption())
						.append("\"(таблица: ").append(tableInfo.getNodeId())
						.append(", id поля: ").append(fieldInfo.getId())
						.append("), на которое назначен генератор значений(")
						.append(fieldInfo.getAutoValueGenerator()).append(")");

					throw new CommitException(msg);
				}

				default:
					break;
			}
		}

		if (fieldInfo.isAbstract())
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Попытка сохранения поля \"").append(fieldInfo.getCaption())
				.append("\"(таблица: ").append(tableInfo.getNodeId())
				.append(", id поля: ").append(fieldInfo.getId())
				.append("), которое не хранится в СУБД");

			throw new CommitException(msg);
		}
	}

	/**
	 * Public entry to the generated-field step. It has no modification id, request or blob sizes,
	 * so no chunk is sent and BLOBSIZE fields get 0. Checked exceptions are wrapped.
	 */
	public static boolean generateGeneratedField(
		SSContext context, SqlCommand command, char intiComma, ServerSideHost ssHost,
		TableDescriptor tableInfo, IntegerSet modifiedFields, StringBuilder fieldsSql,
		StringBuilder valuesSql, AbstractConnectionManager connectionManager, boolean checkAllGenerators,
		AuditInfo auditInfo
	)
		throws SQLException
	{
		try
		{
			return internalGenerateGeneratedField(
				context, command, intiComma, ssHost, tableInfo, modifiedFields,
				fieldsSql, valuesSql, connectionManager, checkAllGenerators, 0, null, auditInfo, null, false
			);
		}
		catch (Exception e)
		{
			throw InformException.wrap(e);
		}
	}

	/**
	 * Adds generated columns to the SQL being built and returns true if any was added. With
	 * valuesSql null it writes the update form "col=?" into fieldsSql, otherwise the insert form
	 * into the two lists. Values known here are added during the loop, and values needing the
	 * database or host are collected in generatorList and added after it.
	 */
	private static boolean internalGenerateGeneratedField(
		SSContext context, SqlCommand command, char intiComma, ServerSideHost ssHost,
		TableDescriptor tableInfo, IntegerSet modifiedFields, StringBuilder fieldsSql,
		StringBuilder valuesSql, AbstractConnectionManager connectionManager, boolean checkAllGenerators,
		int modificationId, Request request, AuditInfo auditInfo, IntegerDoubleMap blobSizes, boolean isAppend
	)
		throws Exception
	{
		// Parameters must be added in the same order as the placeholders they fill. That order
		// holds because the immediate columns are written during the loop and the collected ones
		// after it.
		boolean result = false;

		double userNodeId = ssHost.getUserID();
		double effectiveUserNodeId = ssHost.getEffectiveUserID();

		FieldValueGenerator generated = null;
		FieldValueGenerator generatorList = null;

		// The caller decides the first separator, for example ' ' for the first SET entry. After
		// the first column written here it is always ','.
		char sqlComma = intiComma;

		for (FieldDescriptor field : tableInfo.getFields())
		{
			FieldDescriptor.AutoValueGenerator generatorType = field.getAutoValueGenerator();

			switch (generatorType)
			{
				case ORACLE_SEQUENCE:
				{
					// Sequence, procedure and max-value generators run only when
					// checkAllGenerators is set, a modified-field set exists and the client did
					// not supply the field. Updates pass false, so they never use them.
					if (!checkAllGenerators || modifiedFields == null || modifiedFields.contains(field.getId()))
					{
						continue;
					}

					if (generatorList == null)
					{
						generatorList = new FieldValueGenerator(tableInfo, connectionManager);
					}

					FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

					g.generator = FieldDescriptor.AutoValueGenerator.ORACLE_SEQUENCE.toInt();
					g.fieldId = field.getId();
					g.name = field.getValueGeneratorName();

					generatorList.add(g);

					command.addModifiedField(field.getId());
				}
				break;

				case ORACLE_PROC:
				{
					if (!checkAllGenerators || modifiedFields == null || modifiedFields.contains(field.getId()))
					{
						continue;
					}

					if (generatorList == null)
					{
						generatorList = new FieldValueGenerator(tableInfo, connectionManager);
					}

					FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

					g.generator = FieldDescriptor.AutoValueGenerator.ORACLE_PROC.toInt();
					g.fieldId = field.getId();
					g.name = field.getValueGeneratorName();

					generatorList.add(g);

					command.addModifiedField(field.getId());
				}
				break;

				case MAX_VALUE:
				{
					if (!checkAllGenerators || modifiedFields == null || modifiedFields.contains(field.getId()))
					{
						continue;
					}

					if (generatorList == null)
					{
						generatorList = new FieldValueGenerator(tableInfo, connectionManager);
					}

					FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

					g.generator = FieldDescriptor.AutoValueGenerator.MAX_VALUE.toInt();
					g.fieldId = field.getId();

					generatorList.add(g);

					command.addModifiedField(field.getId());
				}
				break;

				case TIMESTAMP:
				{
					// Timestamp is written when the generator applies on this operation and either
					// there is no modified-field set, no trigger field (0), or the trigger field
					// was modified. Example: a field watching field 7 is stamped on update only if
					// field 7 is in modifiedFields.
					if ((checkAllGenerators || !field.isCalcValueGeneratorForInsertOnly()) && ((modifiedFields ==
						null || field.getValueGeneratorField() == 0 ||
						modifiedFields.contains(field.getValueGeneratorField()))))
					{
						fieldsSql.append(sqlComma).append(field.getRawName());

						// A null valuesSql means the update form, where the placeholder goes right
						// after the column name.
						if (valuesSql == null)
						{
							fieldsSql.append("=?");
						}
						else
						{
							valuesSql.append(sqlComma).append('?');
						}

						sqlComma = ',';

						SqlParameter param = new SqlParameter();
						double value = DateTime.currentDateTime();
						param.setDateTime(value);
						command.params.add(param);

						if (auditInfo != null)
						{
							auditInfo.setField(field);
							auditInfo.setDateTime(value);
						}

						result = true;

						command.addModifiedField(field.getId());

						// Each value computed here also goes into generated, so the client chunk
						// can report it.
						FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

						g.fieldId = field.getId();
						g.result = param.getDouble();

						if (generated == null)
						{
							generated = new FieldValueGenerator(tableInfo, 0);
						}

						generated.add(g);
					}
				}
				break;

				case USER:
				{
					if ((checkAllGenerators || !field.isCalcValueGeneratorForInsertOnly()) && ((modifiedFields ==
						null || field.getValueGeneratorField() == 0 ||
						modifiedFields.contains(field.getValueGeneratorField()))))
					{
						// DIRECTORY-typed user fields are filled by the generator list. Other
						// types get the user node id directly.
						if (field.getType() == DataType.DIRECTORY)
						{
							if (generatorList == null)
							{
								generatorList = new FieldValueGenerator(tableInfo, connectionManager);
							}

							FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

							g.generator = FieldDescriptor.AutoValueGenerator.USER.toInt();
							g.fieldId = field.getId();

							generatorList.add(g);

							command.addModifiedField(field.getId());
						}
						else
						{
							fieldsSql.append(sqlComma).append(field.getRawName());

							if (valuesSql == null)
							{
								fieldsSql.append("=?");
							}
							else
							{
								valuesSql.append(sqlComma).append('?');
							}

							sqlComma = ',';

							SqlParameter param = new SqlParameter();
							param.setDouble(userNodeId);
							command.params.add(param);

							if (auditInfo != null)
							{
								auditInfo.setField(field);
								auditInfo.setNumber(userNodeId);
							}

							result = true;

							command.addModifiedField(field.getId());

							FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

							g.fieldId = field.getId();
							g.result = param.getDouble();

							if (generated == null)
							{
								generated = new FieldValueGenerator(tableInfo, 0);
							}

							generated.add(g);
						}
					}
				}
				break;
				case EFFECTIVE_USER:
				{
					// Unlike USER, the effective user does not depend on the trigger-field
					// condition.
					if (checkAllGenerators || !field.isCalcValueGeneratorForInsertOnly())
					{
						if (field.getType() == DataType.DIRECTORY)
						{
							if (generatorList == null)
							{
								generatorList = new FieldValueGenerator(tableInfo, connectionManager);
							}

							FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

							g.generator = FieldDescriptor.AutoValueGenerator.EFFECTIVE_USER.toInt();
							g.fieldId = field.getId();

							generatorList.add(g);

							command.addModifiedField(field.getId());
						}
						else
						{
							fieldsSql.append(sqlComma).append(field.getRawName());

							if (valuesSql == null)
							{
								fieldsSql.append("=?");
							}
							else
							{
								valuesSql.append(sqlComma).append('?');
							}

							sqlComma = ',';

							SqlParameter param = new SqlParameter();
							param.setDouble(effectiveUserNodeId);
							command.params.add(param);

							if (auditInfo != null)
							{
								auditInfo.setField(field);
								auditInfo.setNumber(effectiveUserNodeId);
							}

							result = true;

							command.addModifiedField(field.getId());

							FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

							g.fieldId = field.getId();
							g.result = param.getDouble();

							if (generated == null)
							{
								generated = new FieldValueGenerator(tableInfo, 0);
							}

							generated.add(g);
						}
					}
				}
				break;

				case COMPUTER_NAME:
				case WINDOWS_USER_NAME:
				case COMPUTER_IP:
				case SESSION:
				{
					// Host and session values need a modified-field set that does not hold the
					// field. Without a set they are never added.
					if ((checkAllGenerators || !field.isCalcValueGeneratorForInsertOnly()) &&
						(modifiedFields != null && !modifiedFields.contains(field.getId())))
					{
						if (generatorList == null)
						{
							generatorList = new FieldValueGenerator(tableInfo, connectionManager);
						}

						FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

						g.generator = generatorType.toInt();
						g.fieldId = field.getId();

						generatorList.add(g);

						command.addModifiedField(field.getId());
					}
				}
				break;

				case BLOBSIZE:
				{
					if ((checkAllGenerators || !field.isCalcValueGeneratorForInsertOnly()))
					{
						int blobField = field.getValueGeneratorField();

						// Blob size is written when its source blob field was modified, or always
						// on append. The size comes from blobSizes, with 0 when the map or the
						// entry is missing.
						if ((modifiedFields != null && modifiedFields.contains(blobField)) || isAppend)
						{
							FieldDescriptor fd = tableInfo.getFieldDescriptor(blobField);
							if (fd == null)
							{
								continue;
							}

							DataType dt = fd.getType();
							assert dt == DataType.BLOB || dt == DataType.FILE;

							fieldsSql.append(sqlComma).append(field.getRawName());

							if (valuesSql == null)
							{
								fieldsSql.append("=?");
							}
							else
							{
								valuesSql.append(sqlComma).append('?');
							}

							sqlComma = ',';

							SqlParameter param = new SqlParameter();
							double value = (blobSizes != null) ? blobSizes.get(blobField, 0) : 0;
							param.setDouble(value);
							command.params.add(param);
							if (auditInfo != null)
							{
								auditInfo.setField(field);
								auditInfo.setNumber(value);
							}

							result = true;

							command.addModifiedField(field.getId());

							FieldValueGenerator.Generator g = new FieldValueGenerator.Generator();

							g.fieldId = field.getId();
							g.result = param.getDouble();

							if (generated == null)
							{
								generated = new FieldValueGenerator(tableInfo, 0);
							}

							generated.add(g);
						}
					}
				}
				break;

				default:
					break;
			}
		}

		// The collected generators are computed in one go and their results read back, then each
		// is added as a column.
		if (generatorList != null)
		{
			generatorList.generate(context, ssHost);
			generatorList.interpretResult();

			for (FieldValueGenerator.Generator g : generatorList)
			{
				if (generated == null)
				{
					generated = new FieldValueGenerator(tableInfo, 0);
				}

				generated.add(g);

				FieldDescriptor field = tableInfo.getExistingFieldDescriptor(g.fieldId);

				// These columns always start with ',', unlike the immediate ones that follow
				// sqlComma.
				fieldsSql.append(',').append(field.getRawName());

				if (valuesSql == null)
				{
					fieldsSql.append("=?");
				}
				else
				{
					valuesSql.append(',').append('?');
				}

				// A string result is used first, then a big-number result as a string, then the
				// numeric result. The audit gets the same value.
				SqlParameter param = new SqlParameter();

				if (g.stringResult != null)
				{
					param.setString(g.stringResult);

					if (auditInfo != null)
					{
						auditInfo.setField(field);
						auditInfo.setString(g.stringResult);
					}
				}
				else if (g.bigResult != null)
				{
					param.setString(g.bigResult);

					if (auditInfo != null)
					{
						auditInfo.setField(field);
						auditInfo.setString(g.bigResult);
					}
				}
				else
				{
					param.setDouble(g.result);

					if (auditInfo != null)
					{
						auditInfo.setField(field);
						auditInfo.setNumber(g.result);
					}
				}

				command.params.add(param);

				result = true;
			}
		}

		// Generated values go back to the client only for a request with a modification id, and
		// only while the output is under OUT_CHUNK_LIMIT.
		if (generated != null && modificationId != 0 && request != null &&
			request.getOutChunkSize() < OUT_CHUNK_LIMIT)
		{
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(chunk);

			// Chunk layout: the modification id, then for each generated field its id followed by
			// either a string or a number result.
			out.putInt32(TAG_MODIFICATION_ID, modificationId);

			for (FieldValueGenerator.Generator g : generated)
			{
				FieldDescriptor field = tableInfo.getExistingFieldDescriptor(g.fieldId);
				out.putInt32(TAG_MODIFICATION_RESULT_FIELD_ID, field.getId());

				if (g.stringResult != null)
				{
					out.putAnsi(TAG_MODIFICATION_RESULT_STRING, g.stringResult);
				}
				else if (g.bigResult != null)
				{
					out.putAnsi(TAG_MODIFICATION_RESULT_STRING, g.bigResult);
				}
				else
				{
					out.putDouble(TAG_MODIFICATION_RESULT_NUMBER, g.result);
				}
			}

			out.flush();

			request.sendChunk(chunk.internalBuffer(), chunk.size());
		}

		return result;
	}


	/**
	 * Builds "update T set f=? [generated] where f=?" for a relation field, so every row holding
	 * the old value gets the new one. The table and field come from the relation header, not from
	 * the current table.
	 */
	private void generateUpdateLinkSqlText(
		SSContext context, SqlCommand command, TaggedReader in, AbstractConnectionManager connectionManager
	)
		throws Exception
	{
		TableRelationInfo relationInfo = new TableRelationInfo();

		relationInfo.setTagUpdateRelation(new LittleEndianDataInputStream(in.getStream()));

		TableDescriptor tableInfo = TableDescriptor.get(relationInfo.tableNodeId);

		checkModifyTable(tableInfo);

		FieldDescriptor fieldInfo = tableInfo.getExistingFieldDescriptor(relationInfo.fieldId);

		// Generator-backed fields cannot be the target of this update.
		checkCanModifyField(tableInfo, fieldInfo, true);

		String fieldName = fieldInfo.getRawName();

		IntegerSet modifiedField = new IntegerSet();
		modifiedField.add(relationInfo.fieldId);

		command.sqlText.append("update ").appendFull(tableInfo).append(" set ")
			.append(fieldName).append("=?");

		// The first value tag after the header is the new value.
		in.takeNextTag();
		addFieldValueAsParam(in, command.params);

		// Only the relation field counts as modified, so generated columns watching it are
		// refreshed. checkAllGenerators is false.
		internalGenerateGeneratedField(
			context, command, ',', this, tableInfo, modifiedField,
			command.sqlText.getBuilder(), null, connectionManager, false, currentModificationId,
			this, null, null, false
		);

		command.sqlText.append(" where ").append(fieldName).append("=?");

		// The second value tag is the old value, matched in the WHERE clause.
		in.takeNextTag();
		addFieldValueAsParam(in, command.params);
	}

	/**
	 * Builds "insert into T (cols) select exprs from T TSRC where TSRC.key=?". Fields the client
	 * sent get their values, every other stored field without a generator copies itself from the
	 * source row, generators are added, and the last parameter is the source record id.
	 */
	private void generateCloneSqlText(
		SSContext context, SqlCommand command,
		TaggedReader fieldReader, double recordId, double sourceRecordId, TableDescriptor tableInfo,
		AbstractConnectionManager connectionManager
	)
		throws Exception
	{
		StringBuilder fieldsDest = new StringBuilder();
		StringBuilder fieldsSource = new StringBuilder();
		IntegerSet modifiedFields = new IntegerSet();
		boolean primaryKeyAssigned = false;

		// INTERNAL tables always get ID set to the new record id as the first parameter.
		if (tableInfo.getKind() == TableDescriptor.Kind.INTERNAL)
		{
			fieldsDest.append(',').append("ID");
			fieldsSource.append(',').append('?');

			SqlParameter param = new SqlParameter();
			param.setDouble(recordId);
			command.params.add(param);

			primaryKeyAssigned = true;
		}

		FieldDescriptor fieldInfo = null;
		boolean skipField = false;

		while (fieldReader.getNextTag() != 0)
		{
			switch (fieldReader.getCurrentTag())
			{
				case TAG_MODIFIED_FIELD_ID:
				{
					skipField = false;

					int fieldId = fieldReader.getInt();
					String fieldName;
					fieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

					// Generator-backed fields sent by the client are rejected here.
					checkCanModifyField(tableInfo, fieldInfo, true);

					fieldName = fieldInfo.getRawName();

					modifiedFields.add(fieldId);

					fieldsDest.append(',').append(fieldName);

					// On an EXTERNAL table, a client-sent key field counts as the new key, so
					// recordId is not written into it below.
					if (tableInfo.getKind() == TableDescriptor.Kind.EXTERNAL)
					{
						if (tableInfo.getRecordIdField() == fieldInfo)
						{
							primaryKeyAssigned = true;
						}
					}
				}
				break;

				case TAG_NULL:
				{
					if (!skipField)
					{
						fieldsSource.append(',').append("NULL");
					}
				}
				break;

				case TAG_INTEGER_VAL:
				case TAG_DOUBLE_VAL:
				case TAG_STRING_VAL:
				case TAG_DATETIME_VAL:
				case TAG_UNICODE_VAL:
				case TAG_BOOLEAN_VAL:
				{
					if (!skipField)
					{
						addFieldValueAsParam(fieldReader, command.params, fieldInfo);
						fieldsSource.append(',').append('?');
					}
				}
				break;

				case TAG_RAW_DATA_VAL:
				{
					if (!skipField)
					{
						addFieldValueAsParam(fieldReader, command.params, fieldInfo);
						fieldsSource.append(',').append('?');
					}
				}
				break;
			}
		}



		// Copies every remaining stored field that has no generator. The key of an EXTERNAL table
		// gets recordId when the client did not set it.
		for (FieldDescriptor fieldDescriptor : tableInfo.getFields())
		{
			fieldInfo = fieldDescriptor;
			if (fieldInfo.isVirtual())
			{
				continue;
			}
			if (modifiedFields.contains(fieldInfo.getId()))
			{
				continue;
			}
			if (fieldInfo.getAutoValueGenerator() != FieldDescriptor.AutoValueGenerator.NONE)
			{
				continue;
			}

			modifiedFields.add(fieldInfo.getId());

			String fieldName = fieldInfo.getRawName();

			fieldsDest.append(',').append(fieldName);

			if (!primaryKeyAssigned)
			{
				if (tableInfo.getKind() == TableDescriptor.Kind.EXTERNAL)
				{
					if (tableInfo.getRecordIdField() == fieldInfo)
					{
						fieldsSource.append(',').append('?');
						primaryKeyAssigned = true;

						SqlParameter param = new SqlParameter();
						param.setDouble(recordId);
						command.params.add(param);

						continue;
					}
				}
			}

			// Other fields copy their own column from the source row TSRC.
			fieldsSource.append(',').append(fieldName);
		}

		// Generated columns are added to both lists with checkAllGenerators true, as for an
		// append.
		internalGenerateGeneratedField(
			context, command, ',', this, tableInfo, modifiedFields, fieldsDest, fieldsSource,
			connectionManager, true, currentModificationId, this, null, null, false
		);

		// Every entry starts with ',', so the first one becomes a space.
		if (fieldsDest.length() > 0)
		{
			fieldsDest.setCharAt(0, ' ');
		}

		if (fieldsSource.length() > 0)
		{
			fieldsSource.setCharAt(0, ' ');
		}

		// Example: INTERNAL table, client sets a=3, field b is copied: "insert into T( ID,a,b)
		// select  ?,?,b from T TSRC where TSRC.ID=?" with parameters recordId, 3 and
		// sourceRecordId.
		command.sqlText.append("insert into ").appendFull(tableInfo).append('(').append(fieldsDest).append(")" +
			" select ").append(fieldsSource)
			.append(" from ").appendFull(tableInfo).append(" TSRC where TSRC.")
			.append(tableInfo.getRecordIdField().getRawName())
			.append("=?");

		SqlParameter param = new SqlParameter();
		param.setDouble(sourceRecordId);
		command.params.add(param);
	}

	private SqlParameter addFieldValueAsFile(
		SSContext context, DatabaseConnection databaseConnection, boolean modify, TaggedReader fieldReader,
		SqlParameterList params, AuditInfo auditInfo, TableDescriptor table, FieldDescriptor field, double recordId
	)
		throws IOException, SQLException, InformException
	{
		if (blobfs == null)
		{
			blobfs = new BFS();
		}

		SqlParameter param;

		if (fieldReader.getCurrentTag() == TAG_NULL)
		{
			if (modify)
			{
				blobfs.delete(context, databaseConnection, table, field, recordId);
			}

			param = new SqlParameter();
			params.add(param);
			param.setNull();

			fieldReader.skip();

			if (auditInfo != null)
			{
				auditInfo.setNull();
			}
		}
		else
		{
			BFS.checkBlobFSField(table, field);

			byte[] blob = fieldReader.getRaw();

			String blobPoint;

			if (modify)
			{
				blobPoint = blobfs.modify(context, databaseConnection, recordId, table, field, blob);
			}
			else
			{
				blobPoint = blobfs.insert(table.getNodeId(), field, recordId, blob);
			}

			param = new SqlParameter();
			params.add(param);
			param.setString(blobPoint);

			if (auditInfo != null)
			{
				auditInfo.setString(blobPoint);
			}
		}

		return param;
	}

	/**
	 * Stores a FILE field's value and returns the raw bytes, or null for NULL. The SQL parameter
	 * is the location string the blob store returns, and the audit records that string.
	 */
	private byte[] addFieldValueAsFileAndGetBytes(
		SSContext context, DatabaseConnection databaseConnection, boolean modify, TaggedReader fieldReader,
		SqlParameterList params, AuditInfo auditInfo, TableDescriptor table, FieldDescriptor field, double recordId
	)
		throws IOException, SQLException, InformException
	{
		if (blobfs == null)
		{
			blobfs = new BFS();
		}

		SqlParameter param;
		byte[] blob = null;

		if (fieldReader.getCurrentTag() == TAG_NULL)
		{
			// Setting a file to NULL on update deletes the stored file and binds NULL.
			if (modify)
			{
				blobfs.delete(context, databaseConnection, table, field, recordId);
			}

			param = new SqlParameter();
			params.add(param);
			param.setNull();

			fieldReader.skip();

			if (auditInfo != null)
			{
				auditInfo.setNull();
			}
		}
		else
		{
			// Before storing, the field is checked as a blob-store field. An update rewrites the
			// stored file and an insert creates it under the table, field and record.
			BFS.checkBlobFSField(table, field);

			blob = fieldReader.getRaw();

			String blobPoint;

			if (modify)
			{
				blobPoint = blobfs.modify(context, databaseConnection, recordId, table, field, blob);
			}
			else
			{
				blobPoint = blobfs.insert(table.getNodeId(), field, recordId, blob);
			}

			param = new SqlParameter();
			params.add(param);
			param.setString(blobPoint);

			if (auditInfo != null)
			{
				auditInfo.setString(blobPoint);
			}
		}

		return blob;
	}

	/**
	 * The client sends a digest instead of file content. The blob store resolves it to a location
	 * string, which becomes the parameter and the audit value.
	 */
	private SqlParameter addFieldValueAsCheckSum(
		SSContext context, DatabaseConnection databaseConnection, boolean modify, TaggedReader fieldReader,
		SqlParameterList params, AuditInfo auditInfo, TableDescriptor table, FieldDescriptor field, double recordId
	)
		throws IOException, SQLException, InformException
	{
		if (blobfs == null)
		{
			blobfs = new BFS();
		}

		BFS.checkBlobFSField(table, field);

		byte[] digest = fieldReader.getRaw();

		String blobPoint = blobfs.upload(
			context, this, databaseConnection, modify, recordId, table, field, digest
		);

		SqlParameter param = new SqlParameter();
		params.add(param);
		param.setString(blobPoint);

		if (auditInfo != null)
		{
			auditInfo.setString(blobPoint);
		}

		return param;
	}

	/**
	 * Reads one value tag into a new parameter added to params and returns it. The audit, when
	 * given, gets the same value. An unknown tag adds nothing and returns null.
	 */
	private SqlParameter addFieldValueAsParam(
		TaggedReader fieldReader, SqlParameterList params, AuditInfo auditInfo, FieldDescriptor fd
	)
		throws IOException, SQLException, InformException
	{
		SqlParameter param = null;

		switch (fieldReader.getCurrentTag())
		{
			// NULL is bound untyped and the tag's payload is skipped.
			case TAG_NULL:
			{
				param = new SqlParameter();
				params.add(param);
				param.setNull();

				fieldReader.skip();

				if (auditInfo != null)
				{
					auditInfo.setNull();
				}
			}
			break;

			case TAG_INTEGER_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				int vInt = fieldReader.getInt();

				param.setInteger(vInt);

				if (auditInfo != null)
				{
					auditInfo.setNumber(vInt);
				}
			}
			break;

			case TAG_DOUBLE_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				double vDbl = fieldReader.getDouble();

				param.setDouble(vDbl);

				if (auditInfo != null)
				{
					auditInfo.setNumber(vDbl);
				}
			}
			break;

			case TAG_STRING_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				String vStr = fieldReader.getString();

				param.setString(vStr);

				if (auditInfo != null)
				{
					auditInfo.setString(vStr);
				}
			}
			break;

			case TAG_DATETIME_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				double vDateTime = fieldReader.getDouble();

				// Client datetimes are moved to server time when the host is not in the server's
				// time zone. With a field they move only if its format shows time, and without a
				// field they always move.
				if (!DateTime.isServerTimeZoneHost(this))
				{
					if (fd != null)
					{
						if (FormatManager.hasTime(fd.getFormat()))
						{
							vDateTime = FormatManager.toServerTime(vDateTime, fd.getFormat(), this);
						}
					}
					else
					{
						vDateTime = DateTime.toServerTime(vDateTime, this);
					}
				}

				param.setDateTime(vDateTime);

				if (auditInfo != null)
				{
					auditInfo.setDateTime(vDateTime);
				}
			}
			break;

			case TAG_RAW_DATA_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				int blobSize = 0;

				// Raw data depends on the field: geometry is deserialized (null gives a typed
				// geometry NULL), TSVECTOR blobs and TEXT raw types are read as strings, and
				// anything else, including a missing field, is bound as bytes.
				if (fd != null && fd.getType() == DataType.GEOMETRY)
				{
					byte[] blob = fieldReader.getRaw();
					blobSize = blob.length;
					Geometry g = Geometry.deserialize(blob);
					if (g == null)
					{
						param.setNull(SqlDataType.GEOMETRY);
					}
					else
					{
						param.setGeom(g);
					}
				}
				else if (fd != null && fd.getType() == DataType.BLOB &&
					fd.getPostgreSQLReviewType() == FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
				{
					String text = fieldReader.getString();
					blobSize = text.length();
					param.setString(text);
				}
				else
				{

					FieldDescriptor.BlobRawType brt = (fd == null) ? FieldDescriptor.BlobRawType.BINARY :
						fd.getBlobRawType();

					if (brt == FieldDescriptor.BlobRawType.TEXT)
					{
						String text = fieldReader.getString();
						blobSize = text.length();
						param.setString(text);
					}
					else
					{
						byte[] blob = fieldReader.getRaw();

						blobSize = blob.length;
						param.setBlob(blob);

						if (auditInfo != null)
						{
							auditInfo.setBlob(blob);
						}
					}
				}

				// After any value, the audit also gets the size: byte length or string length.
				if (auditInfo != null)
				{
					auditInfo.setNumber(blobSize);
				}
			}
			break;

			case TAG_UNICODE_VAL:
			{
				param = new SqlParameter();
				params.add(param);

				String vUTF = fieldReader.getUnicode();

				param.setUnicode(vUTF);

				if (auditInfo != null)
				{
					auditInfo.setUnicode(vUTF);
				}
			}
			break;

			case TAG_BOOLEAN_VAL:
			{
				param = new SqlParameter();
				params.add(param);
				int v = fieldReader.getByte();

				// Only 0 and 1 are valid booleans. Any other byte stops the commit with
				// IllegalArgumentException.
				if (v == 0)
				{
					param.setBoolean(false);
				}
				else if (v == 1)
				{
					param.setBoolean(true);
				}
				else
				{
					throw new IllegalArgumentException("Ошибка преобразования int->bool " + v + "!=[0,1]");
				}

				if (auditInfo != null)
				{
					auditInfo.setNumber(v);
				}
			}
			break;
		}

		assert param != null;

		return param;
	}

	/**
	 * Value read with no audit and no field, so datetimes are always converted and raw data is
	 * bound as bytes.
	 */
	private SqlParameter addFieldValueAsParam(TaggedReader fieldReader, SqlParameterList params)
		throws IOException, SQLException, InformException
	{
		return addFieldValueAsParam(fieldReader, params, null, null);
	}

	/**
	 * Value read without audit, using the field for datetime and raw-data handling.
	 */
	private SqlParameter addFieldValueAsParam(
		TaggedReader fieldReader, SqlParameterList params, FieldDescriptor fd
	)
		throws IOException, SQLException, InformException
	{
		return addFieldValueAsParam(fieldReader, params, null, fd);
	}

	/**
	 * Builds "insert into T (cols) values (...)". Ordinary columns and values go into fields and
	 * values with command.params, while BLOB and GEOMETRY columns are collected apart and added
	 * after the generated fields, with their parameters added last so placeholders and parameters
	 * stay in the same order.
	 */
	private void generateAppendSqlText(
		SSContext context, DatabaseConnection databaseConnection,
		SqlCommand command, TaggedReader fieldReader, double recordId, TableDescriptor tableInfo,
		TableDataAudit auditWriter, AbstractConnectionManager connectionManager, DatabaseCaps caps
	)
		throws Exception
	{
		FieldDescriptor fieldInfo = null;
		String fieldName = null;
		int fieldId = 0;
		DataType fieldType = null;

		StringBuilder fields = new StringBuilder();
		StringBuilder values = new StringBuilder();

		AuditInfo auditInfo = new AuditInfo(
			auditWriter, tableInfo, recordId, AuditModification.APPEND
		);

		IntegerSet modifiedFields = new IntegerSet();

		SqlStringBuilder blobSql = null;
		SqlParameterList blobParams = null;
		SqlStringBuilder blobValues = null;

		IntegerSet extractionTextFields = null;

		// INTERNAL tables start with ID bound to recordId as parameter 0. TAG_UPDATE_PRIMARY_KEY
		// can later replace it.
		if (tableInfo.getKind() == TableDescriptor.Kind.INTERNAL)
		{
			fields.append(',').append("ID");
			values.append(',').append('?');

			SqlParameter param = new SqlParameter();
			command.params.add(param);
			param.setDouble(recordId);

			auditInfo.setFieldId(-1);
			auditInfo.setNumber(recordId);

			command.addModifiedField(-1);
		}

		// skipField makes the value tags of a skipped field get dropped too.
		boolean skipField = false;

		IntegerDoubleMap blobSizes = null;

		while (fieldReader.getNextTag() != 0)
		{
			switch (fieldReader.getCurrentTag())
			{
				case TAG_MODIFIED_FIELD_ID:
				{
					fieldId = fieldReader.getInt();
					fieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

					checkCanModifyField(tableInfo, fieldInfo, false);

					// Generator-backed and auto-fill fields are skipped on insert, and the
					// database or the generated step fills them.
					skipField = skipSetFieldValue(fieldInfo, true) || fieldInfo.isAutoFill();

					if (skipField)
					{
						continue; 
					}

					modifiedFields.add(fieldId);
					fieldName = fieldInfo.getRawName();
					fieldType = fieldInfo.getType();

					// Only non-blob columns are marked as modified on the command here.
					switch (fieldType)
					{
						case BLOB:
						case GEOMETRY:
						{
							if (blobSql == null)
							{
								blobSql = new SqlStringBuilder();
							}

							blobSql.append(',').append(fieldName);
						}
						break;

						default:
							command.addModifiedField(fieldId);
							fields.append(',').append(fieldName);
					}

					// The audit entry targets this field until the next field tag.
					auditInfo.setField(fieldInfo);
				}
				break;

				case TAG_NULL:
				{
					if (skipField)
					{
						continue;
					}

					checkNull(fieldType, "fieldType is null");

					// NULL blobs and geometries go into the separate list. For a BLOB or FILE its
					// extraction fields are also written as NULL in the main lists.
					switch (fieldType)
					{
						case BLOB:
						{
							if (blobValues == null)
							{
								blobValues = new SqlStringBuilder();
							}

							blobValues.append(',').append("NULL");

							checkNull(fieldInfo, "fieldInfo is null");
							extractionTextFields = fieldInfo.getExtractionTextFields();

							if (extractionTextFields != null)
							{
								prepareAppendExtractionTextFieldsAsNull(
									auditInfo, tableInfo, extractionTextFields,
									command, fields, values, ','
								);
							}
						}
						break;

						case GEOMETRY:
						{
							if (blobValues == null)
							{
								blobValues = new SqlStringBuilder();
							}

							blobValues.append(',').append("NULL");
						}
						break;

						case FILE:
						{
							values.append(',').append("NULL");

							checkNull(fieldInfo, "fieldInfo is null");
							extractionTextFields = fieldInfo.getExtractionTextFields();

							if (extractionTextFields != null)
							{
								prepareAppendExtractionTextFieldsAsNull(
									auditInfo, tableInfo, extractionTextFields,
									command, fields, values, ','
								);
							}
						}
						break;

						default:
							values.append(',').append("NULL");
					}
				}
				break;

				case TAG_RAW_DATA_VAL:
				{
					if (skipField)
					{
						continue;
					}

					byte[] data = null;

					checkNull(fieldType, "fieldType is null");

					switch (fieldType)
					{
						case BLOB:
						{
							SqlParameter param;

							if (blobParams == null)
							{
								blobParams = new SqlParameterList();
							}

							// The blob parameter goes into blobParams, so it is bound after all
							// main-list parameters.
							param = addFieldValueAsParam(fieldReader, blobParams, auditInfo, fieldInfo);

							if (blobValues == null)
							{
								blobValues = new SqlStringBuilder();
							}

							// The blob placeholder comes from the database caps, so it can differ
							// from a plain '?'.
							blobValues.append(',').append(caps.tranformSqlParameter(fieldInfo));

							if (blobSizes == null)
							{
								blobSizes = new IntegerDoubleMap();
							}

							data = param.getBlob();

							checkNull(fieldInfo, "fieldInfo is null");
							blobSizes.put(fieldInfo.getId(), data == null ? 0 : data.length);

							// Text is extracted only from BINARY blobs. The extraction columns go
							// into the main lists, which are bound before the blob parameters.
							if (fieldInfo.getBlobRawType() == FieldDescriptor.BlobRawType.BINARY)
							{
								extractionTextFields = fieldInfo.getExtractionTextFields();

								if (extractionTextFields != null)
									prepareAppendExtractionTextFields(
										caps, auditInfo, tableInfo, fieldInfo,
										recordId, command, fields, values, ',', param.getBlob()
									);
							}
						}
						break;

						case GEOMETRY:
						{
							if (blobParams == null)
							{
								blobParams = new SqlParameterList();
							}

							addFieldValueAsParam(fieldReader, blobParams, auditInfo, fieldInfo);

							if (blobValues == null)
							{
								blobValues = new SqlStringBuilder();
							}

							blobValues.append(',').append('?');
						}
						break;

						// FILE values go straight into the main lists as the stored file's
						// location. The bytes give the size and the extracted text.
						case FILE:
						{
							checkNull(fieldInfo, "fieldInfo is null");

							data = addFieldValueAsFileAndGetBytes(
								context, databaseConnection, false,
								fieldReader, command.params, auditInfo, tableInfo, fieldInfo, recordId
							);

							values.append(',').append('?');

							if (blobSizes == null)
							{
								blobSizes = new IntegerDoubleMap();
							}

							blobSizes.put(fieldInfo.getId(), data == null ? 0 : data.length);

							extractionTextFields = fieldInfo.getExtractionTextFields();

							if (extractionTextFields != null)
							{
								prepareAppendExtractionTextFields(
									caps, auditInfo, tableInfo, fieldInfo, recordId, command, fields, values,
									',', data
								);
							}
						}
						break;

						default:
							addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
							values.append(',').append('?');
					}
				}
				break;

				case TAG_INTEGER_VAL:
				case TAG_DOUBLE_VAL:
				case TAG_STRING_VAL:
				case TAG_DATETIME_VAL:
				case TAG_UNICODE_VAL:
				case TAG_BOOLEAN_VAL:
				{
					if (skipField)
					{
						continue;
					}
					addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
					values.append(',').append('?');
				}
				break;

				// The checksum form stores a file by digest. The size used for BLOBSIZE is read
				// back from the stored file.
				case TAG_BLOB_FILE_CHECKSUM:
				{
					if (skipField)
					{
						continue;
					}

					checkNull(fieldInfo, "fieldInfo is null");


					SqlParameter fileParam = addFieldValueAsCheckSum(
						context, databaseConnection, true,
						fieldReader, command.params, auditInfo, tableInfo, fieldInfo, recordId
					);

					values.append(',').append('?');

					long fileLength = BFS.getFileSize(fieldInfo, fileParam.getString(), 0);

					if (blobSizes == null)
					{
						blobSizes = new IntegerDoubleMap();
					}

					blobSizes.put(fieldInfo.getId(), fileLength);
				}
				break;

				// Replaces the new row's key: parameter 0 takes the value. This needs a parameter
				// to exist already, so the tag cannot come first on a non-INTERNAL table.
				case TAG_UPDATE_PRIMARY_KEY:
				{
					fieldInfo = null;
					fieldReader.skip();
					double key = fieldReader.getDouble(TAG_DOUBLE_VAL);

					if (command.params.isEmpty())
					{
						StringBuilder msg = new StringBuilder();
						msg.append("TAG_UPDATE_PRIMARY_KEY")
							.append(" table: ").append(tableInfo.getNodeId())
							.append(" row: ").append(recordId);
						throw new CommitException(msg);
					}

					command.params.get(0).setDouble(key);
					auditInfo.setFieldId(-1);
					auditInfo.setNumber(key);

					skipField = false;
				}
				break;
			}
		}

		// Generated fields run with all generators and isAppend set, so BLOBSIZE fields are filled
		// from the sizes gathered above.
		internalGenerateGeneratedField(
			context, command, ',', this, tableInfo, modifiedFields,
			fields, values, connectionManager, true, currentModificationId, this, auditInfo, blobSizes, true
		);

		// Blob columns, their values and then their parameters are added after the generated ones.
		if (blobSql != null)
		{
			fields.append(blobSql);
		}

		if (blobValues != null)
		{
			values.append(blobValues);
		}

		if (blobParams != null)
		{
			command.params.addParameters(blobParams);
		}

		// Each list starts with ',' and the first one becomes a space. Example: ID, A=3 and blob B
		// give " ID,A,B" and " ?,?,?" with parameters recordId, 3 and the bytes.
		if (fields.length() > 0)
		{
			fields.setCharAt(0, ' ');
		}

		if (values.length() > 0)
		{
			values.setCharAt(0, ' ');
		}

		command.sqlText.append("insert into ").appendFull(tableInfo).append(" (")
			.append(fields).append(") values (")
			.append(values).append(')');
	}

	/**
	 * Reads one part of a composite key: a field id, then a value tag. The value is kept for the
	 * WHERE clause and later bound as its parameter.
	 */
	private void loadMultiplePrimaryKeyValue(
		ArrayList<ReplicationRecord.Value> pkValues, TableDescriptor tableInfo, TaggedReader in
	)
		throws IOException
	{
		int fieldId = in.getInt();

		FieldDescriptor fieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);

		ReplicationRecord.Value value = new ReplicationRecord.Value(fieldInfo, -1);
		pkValues.add(value);

		switch (in.getNextTag())
		{
			case TAG_NULL:
				value.setNull();
				break;

			case TAG_INTEGER_VAL:
				value.setInteger(in.getInt());
				break;

			case TAG_DOUBLE_VAL:
				value.setDouble(in.getDouble());
				break;

			case TAG_STRING_VAL:
				value.setString(in.getAnsi());
				break;

			case TAG_UNICODE_VAL:
				value.setUnicode(in.getUnicode());
				break;

			case TAG_RAW_DATA_VAL:
				value.setBlob(in.getRaw());
				break;

			// Datetime key parts are always converted to server time using the field's format.
			case TAG_DATETIME_VAL:
			{
				double dateValue = in.getDouble();
				value.setDateTime(FormatManager.toServerTime(dateValue, fieldInfo.getFormat(), this));
			}
			break;
		}
	}

	/**
	 * Builds "update T set ... where key [and labels]". Ordinary assignments are written straight
	 * into the SQL text, blob and geometry assignments are collected in blobSql and added at the
	 * end with their parameters last, and multiple-write-protection labels add end values to SET
	 * and start values to WHERE.
	 */
	private void generateUpdateSql(
		SSContext context, DatabaseConnection databaseConnection, CommitCommand command,
		TaggedReader fieldReader, double recordId, TableDescriptor tableInfo, TableDataAudit auditWriter,
		AbstractConnectionManager connectionManager, DatabaseCaps caps
	)
		throws Exception
	{
		// Protected tables are run alone by execute so their row count can be checked.
		command.avoidBatch = tableInfo.isHasMultipleWriteProtection();

		String fieldName = null;
		FieldDescriptor fieldInfo = null;
		int fieldId = 0;
		// The first SET entry is preceded by a space and the later ones by ','.
		char commaText = ' ';
		SqlParameter addedParam = null;
		ArrayList<ReplicationRecord.Value> pkValues = new ArrayList<>();

		AuditInfo auditInfo = new AuditInfo(
			auditWriter, tableInfo, recordId, AuditModification.MODIFY
		);

		MultipleWriteProtectionInfoList mwp = new MultipleWriteProtectionInfoList();
		
		IntegerSet extractionTextFields = null;

		// When the table has a label for all fields, it is looked up in mwp before the stream is
		// read.
		if (tableInfo.getMwpAllFieldsLabel() != 0)
		{
			FieldDescriptor mwpLabel = tableInfo.getExistingFieldDescriptor(tableInfo.getMwpAllFieldsLabel());

			mwp.get(mwpLabel);
		}

		IntegerSet modifiedFields = new IntegerSet();

		command.sqlText.append("update ").appendFull(tableInfo).append(" set ");

		SqlStringBuilder blobSql = null;
		SqlParameterList blobParams = null;
		boolean hasNonBlobFields = false;
		DataType fieldType = null;
		boolean intricatePK = false;

		boolean skipField = false;

		IntegerDoubleMap blobSizes = null;
		while (fieldReader.getNextTag() != 0)
		{
			switch (fieldReader.getCurrentTag())
			{
				case TAG_MODIFIED_FIELD_ID:
				{
					fieldId = fieldReader.getInt();
					fieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);
					fieldType = fieldInfo.getType();

					checkCanModifyField(tableInfo, fieldInfo, false);

					// Generator-backed fields are skipped on update unless their generator runs on
					// insert only, and auto-fill fields are always skipped.
					skipField = skipSetFieldValue(fieldInfo, false) || fieldInfo.isAutoFill();

					if (skipField)
					{
						continue;
					}

					modifiedFields.add(fieldId);
					fieldName = fieldInfo.getRawName();

					// Blob and geometry assignments go into blobSql, separated by commas, and are
					// not marked as modified on the command.
					switch (fieldType)
					{
						case BLOB:
						case GEOMETRY:
						{
							if (blobSql == null)
							{
								blobSql = new SqlStringBuilder();
							}
							else
							{
								blobSql.append(',');
							}

							blobSql.append(fieldName).append("=");
						}
						break;

						default:
							command.addModifiedField(fieldId);
							// "name=" waits for the value tag that comes next to add its
							// placeholder or NULL.
							command.sqlText.append(commaText).append(fieldName).append("=");

							commaText = ',';
							hasNonBlobFields = true;
					}

					auditInfo.setField(fieldInfo);
				}
				break;

				case TAG_NULL:
				{
					if (skipField)
					{
						continue;
					}

					checkNull(fieldType, "fieldType is null");

					switch (fieldType)
					{
						case BLOB:
						{
							if (blobSql != null)
							{
								blobSql.append("NULL ");
							}
							else
							{
								command.sqlText.append("NULL ");
							}

							auditInfo.setNull();

							checkNull(fieldInfo, "fieldInfo is null");
							extractionTextFields = fieldInfo.getExtractionTextFields();

							// Extraction fields of a NULL blob are also set to NULL. When any were
							// written, the SET text has non-blob entries and later ones need a
							// comma.
							if (extractionTextFields != null && prepareUpdateExtractionTextFieldsAsNull(
								auditInfo, tableInfo, extractionTextFields,
								command, commaText, ',') > 0)
							{
								hasNonBlobFields = true;
								commaText = ',';
							}
						}
						break;

						case GEOMETRY:
						{
							if (blobSql != null)
							{
								blobSql.append("NULL ");
							}
							else
							{
								command.sqlText.append("NULL ");
							}

							auditInfo.setNull();
						}
						break;

						// A NULL file deletes the stored file and binds NULL through the file
						// helper.
						case FILE:
						{
							addFieldValueAsFileAndGetBytes
							(
								context, databaseConnection, true,
								fieldReader, command.params, auditInfo, tableInfo, fieldInfo, recordId
							);

							command.sqlText.append('?');

							auditInfo.setNull();

							checkNull(fieldInfo, "fieldInfo is null");

							extractionTextFields = fieldInfo.getExtractionTextFields();

							if (extractionTextFields != null && prepareUpdateExtractionTextFieldsAsNull(
								auditInfo, tableInfo, extractionTextFields,
								command, commaText, ',') > 0)
							{
								hasNonBlobFields = true;
								commaText = ',';
							}
						}
						break;

						default:
							command.sqlText.append("NULL ");
							auditInfo.setNull();
					}
				}
				break;

				case TAG_INTEGER_VAL:
				case TAG_DOUBLE_VAL:
				case TAG_DATETIME_VAL:
				case TAG_BOOLEAN_VAL:
				{
					if (skipField)
					{
						continue;
					}

					command.sqlText.append('?');

					addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
				}
				break;


				case TAG_STRING_VAL:
				case TAG_UNICODE_VAL:
				{
					if (skipField)
					{
						continue;
					}

					command.sqlText.append('?');

					addedParam = addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);

					// String values longer than the field size stop the commit. Example: 300 chars
					// into a field of size 255 throws with both numbers.
					if (addedParam.getType() == SqlDataType.STRING || addedParam.getType() == SqlDataType.UNICODE)
					{
						if (fieldInfo != null)
						{
							String value = addedParam.getString();

							checkNull(fieldInfo, "fieldInfo is null");

							if (value.length() > fieldInfo.getSize())
							{
								StringBuilder msg = new StringBuilder();

								msg.append("Размер значения поля \"")
									.append(fieldInfo.getCaption())
									.append("\"(таблица: ")
									.append(NumberConverter.doubleToString(tableInfo.getNodeId()))
									.append(", id поля: ").append(fieldInfo.getId()).append(")")
									.append(" слишком велик (фактический: ").append(value.length())
									.append(",  максимальный: ").append(fieldInfo.getSize())
									.append(')');

								throw new CommitException(msg);
							}
						}
					}
				}
				break;

				case TAG_RAW_DATA_VAL:
				{
					if (skipField)
					{
						continue;
					}

					byte[] data = null;

					checkNull(fieldType, "fieldType is null");

					switch (fieldType)
					{
						case BLOB:
						{
							SqlParameter param;

							// With blobSql in use, the placeholder from the caps and the parameter
							// go into the blob lists.
							if (blobSql != null)
							{
								if (blobParams == null)
								{
									blobParams = new SqlParameterList();
								}

								blobSql.append(caps.tranformSqlParameter(fieldInfo));
								param = addFieldValueAsParam(fieldReader, blobParams, auditInfo, fieldInfo);
							}
							else
							{
								command.sqlText.append('?');
								param = addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
							}

							if (blobSizes == null)
							{
								blobSizes = new IntegerDoubleMap();
							}

							data = param.getBlob();

							checkNull(fieldInfo, "fieldInfo is null");

							blobSizes.put(fieldInfo.getId(), (data == null) ? 0 : data.length);

							// Extracted text for BINARY blobs is written as SET entries, with
							// parameters added to command.params now, before any blob parameter.
							if (fieldInfo.getBlobRawType() == FieldDescriptor.BlobRawType.BINARY)
							{
								extractionTextFields = fieldInfo.getExtractionTextFields();

								if (extractionTextFields != null && prepareUpdateExtractionTextFields(
									caps, auditInfo, tableInfo, fieldInfo, recordId,
									command, commaText, ',', param.getBlob()
								) > 0)
								{
									hasNonBlobFields = true;
									commaText = ',';
								}
							}
						}
						break;

						case GEOMETRY:
						{
							if (blobSql != null)
							{
								if (blobParams == null)
								{
									blobParams = new SqlParameterList();
								}

								blobSql.append('?');

								addFieldValueAsParam(fieldReader, blobParams, auditInfo, fieldInfo);
							}
							else
							{
								command.sqlText.append('?');
								addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
							}
						}
						break;

						// A FILE assignment is inline, and its parameter is the location string.
						case FILE:
						{
							command.sqlText.append('?');

							checkNull(fieldInfo, "fieldInfo is null");

							data = addFieldValueAsFileAndGetBytes(
								context, databaseConnection, true,
								fieldReader, command.params, auditInfo, tableInfo, fieldInfo, recordId
							);

							if (blobSizes == null)
							{
								blobSizes = new IntegerDoubleMap();
							}

							blobSizes.put(fieldInfo.getId(), (data == null) ? 0 : data.length);

							extractionTextFields = fieldInfo.getExtractionTextFields();

							if (extractionTextFields != null && prepareUpdateExtractionTextFields(
								caps, auditInfo, tableInfo, fieldInfo, recordId,
								command, commaText, ',', data
							) > 0)
							{
								hasNonBlobFields = true;
								commaText = ',';
							}
						}
						break;

						default:
							command.sqlText.append('?');
							addFieldValueAsParam(fieldReader, command.params, auditInfo, fieldInfo);
					}
				}
				break;

				// Puts "key=" into SET, and the next value tag gives the new key. fieldInfo is
				// cleared so that value is read with no field.
				case TAG_UPDATE_PRIMARY_KEY:
				{
					fieldReader.skip();
					fieldInfo = null;

					FieldDescriptor primaryKeyField = tableInfo.getRecordIdField();
					command.sqlText.append(commaText).append(primaryKeyField.getRawName()).append("=");

					commaText = ',';
					auditInfo.setFieldId(-1);

					hasNonBlobFields = true;

					skipField = false;
				}
				break;

				// Label tags apply to the last field named, through the audit's field id. With no
				// such field they are ignored.
				case TAG_MULTIPLEWRITEPROTECTION_START_LABEL_NULL:
				{
					FieldDescriptor f = tableInfo.getFieldDescriptor(auditInfo.getFieldId());
					if (f == null)
					{
						continue;
					}

					MultipleWriteProtectionInfo l = mwp.get(f);

					l.hasStartLabel = true;
					l.startLabelIsNull = true;
				}
				break;

				case TAG_MULTIPLEWRITEPROTECTION_START_LABEL:
				{
					FieldDescriptor f = tableInfo.getFieldDescriptor(auditInfo.getFieldId());
					if (f == null)
					{
						continue;
					}

					MultipleWriteProtectionInfo l = mwp.get(f);

					l.hasStartLabel = true;
					l.startLabelIsNull = false;
					l.startLabel = fieldReader.getDouble();
				}
				break;

				// The end label fills the placeholder of the label field's pending "name=", so the
				// row gets the new label value.
				case TAG_MULTIPLEWRITEPROTECTION_END_LABEL:
				{
					double value = fieldReader.getDouble();
					FieldDescriptor f = tableInfo.getFieldDescriptor(auditInfo.getFieldId());
					if (f == null)
					{
						continue;
					}

					command.sqlText.append('?');
					MultipleWriteProtectionInfo l = mwp.get(f);
					l.hasEndLabel = true;
					l.endLabel = value;
					SqlParameter param = new SqlParameter();
					command.params.add(param);

					// Labels are bound as integer, datetime or double, depending on the label
					// field's type.
					switch (f.getType())
					{
						case INTEGER:
						{
							param.setInteger((int) value);
						}
						break;

						case DATE_TIME:
						{
							param.setDateTime(value);
						}
						break;

						default:
							param.setDouble(value);
					}

					auditInfo.setNumber(value);
				}
				break;

				// A composite-key value switches the WHERE clause to the multi-column form.
				case TAG_MULTIPLE_PRIMARY_KEY:
				{
					loadMultiplePrimaryKeyValue(pkValues, tableInfo, fieldReader);

					intricatePK = true;
					skipField = false;
				}
				break;

				// The checksum form for a file field in an update. The stored file's size feeds
				// BLOBSIZE.
				case TAG_BLOB_FILE_CHECKSUM:
				{
					command.sqlText.append('?');

					checkNull(fieldInfo, "fieldInfo is null");


					SqlParameter fileParam = addFieldValueAsCheckSum(
						context, databaseConnection, true,
						fieldReader, command.params, auditInfo, tableInfo, fieldInfo, recordId
					);

					long fileLength = BFS.getFileSize(fieldInfo, fileParam.getString(), 0);

					if (blobSizes == null)
					{
						blobSizes = new IntegerDoubleMap();
					}

					blobSizes.put(fieldInfo.getId(), fileLength);
				}
				break;

				default:
			}
		}

		// Silent updates skip generated fields. Otherwise any generated column counts as a
		// non-blob entry that needs a comma before the blob part.
		if (!command.silently && internalGenerateGeneratedField(context, command, commaText,
			this, tableInfo,
			modifiedFields, command.sqlText.getBuilder(), null, connectionManager, false, currentModificationId,
			this, auditInfo, blobSizes, false))
		{
			hasNonBlobFields = true;
		}

		commaText = ',';

		// The blob assignments are added after a comma when something came before them, and their
		// parameters are added after all the others.
		if (blobSql != null)
		{
			if (hasNonBlobFields)
			{
				command.sqlText.append(',');
			}

			command.sqlText.append(blobSql);

			if (blobParams != null)
			{
				command.params.addParameters(blobParams);
			}
		}

		// A table with no primary key cannot be updated.
		ArrayList<FieldDescriptor> pkFields = tableInfo.getPrimaryKeyFields();

		if (pkFields.isEmpty())
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Сохранение данных невозможно")
				.append("\nУ таблицы \"").append(tableInfo.getCaption())
				.append("\" [").append((long) tableInfo.getNodeId())
				.append("] отсутствует первичный ключ");

			throw new InformException(msg.toString());
		}

		command.sqlText.append(" where ");
		FieldDescriptor primaryKeyDescriptor = tableInfo.getRecordIdField();

		// The composite form is used when key values were sent, the key has more than one field,
		// or there is no record-id field. The number of values sent must then equal the number of
		// key fields.
		if (intricatePK || pkFields.size() != 1 || primaryKeyDescriptor == null)
		{
			if (pkFields.size() != pkValues.size())
			{
				StringBuilder msg = new StringBuilder();
				msg.append("Сохранение данных невозможно")
					.append("\nУ таблицы \"").append(tableInfo.getCaption())
					.append("\" [").append((long) tableInfo.getNodeId())
					.append("] не заданы первичные ключи");

				throw new InformException(msg.toString());
			}

			String and = "";

			for (ReplicationRecord.Value v : pkValues)
			{
				command.addModifiedField(v.field.getId());

				command.sqlText.append(and).append(v.field);
				and = " AND ";

				// A NULL key part becomes "IS NULL" with no parameter, so the placeholder count
				// still matches.
				if (v.isNull())
				{
					command.sqlText.append(" IS NULL");
				}
				else
				{
					command.sqlText.append("=?");
					command.params.add(v);
				}
			}
		}
		else
		{
			// Single-key form: the record-id field equals recordId.
			command.sqlText.append(primaryKeyDescriptor.getRawName()).append("=?");
			SqlParameter param = new SqlParameter();
			command.params.add(param);

			param.setDouble(recordId);
			command.addModifiedField(primaryKeyDescriptor.getId());
		}

		// Each label needs both a start and an end, and a non-null start must differ from the end.
		// Example: version 4 to 5 gives "... set ver=? where id=? and ver=?" with 5 and 4, so a
		// row already moved to 5 updates 0 rows.
		if (tableInfo.isHasMultipleWriteProtection())
		{
			if (!mwp.isEmpty())
			{
				StringBuilder msg = new StringBuilder();
				msg.append(" [").append(tableInfo.getNodeId()).append("] ")
					.append(tableInfo.getRawName());

				for (MultipleWriteProtectionInfo l : mwp)
				{
					if (!l.hasStartLabel)
					{
						throw new CommitException(msg.insert(
							0, "Отсутсвует начальное значение метки защиты от " +
								"паралельных изменений данных"
						));
					}

					if (!l.hasEndLabel)
					{
						throw new CommitException(msg.insert(
							0, "Отсутсвует метка защиты от " +
								"паралельных изменений данных"
						));
					}

					if (!l.startLabelIsNull && l.startLabel == l.endLabel)
					{
						throw new CommitException(msg.insert(
							0, "Отсутсвует совпадают начальное " +
								"и конечное значения метки от паралельных изменений данных"
						));
					}

					command.sqlText.append(" and ")
						.append(l.mvpLabel.getRawName());

					// A null start label matches only rows whose label is still NULL.
					if (l.startLabelIsNull)
					{
						command.sqlText.append(" IS NULL");
					}
					else
					{
						SqlParameter param = new SqlParameter();
						command.params.add(param);
						command.sqlText.append("=?");

						switch (l.mvpLabel.getType())
						{
							case INTEGER:
							{
								param.setInteger((int) l.startLabel);
							}
							break;

							case DATE_TIME:
							{
								param.setDateTime(l.startLabel);
							}
							break;

							default:
								param.setDouble(l.startLabel);
						}
						auditInfo.setNumber(l.startLabel);
					}

				}
			}
		}
	}


	/**
	 * Looks up the table node and checks the current security mask against the given permission
	 * bit. Denial throws an InformException with the message and the table id.
	 */
	private void checkTableAccess(TableDescriptor tableInfo, int permission, String message)
		throws InformException
	{
		Node node = MtdEngine.getValidNode(tableInfo.getNodeId());
		if (AccessMask.accessDenied(permission, security().accessMask(node)))
		{
			StringBuilder msg = new StringBuilder();
			msg.append(message).append(" [").append(tableInfo.getNodeId()).append("] ");

			throw new InformException(msg.toString());
		}
	}

	private void checkModifyTable(TableDescriptor tableInfo)
		throws InformException
	{
		// table modification permission bit
		checkTableAccess(
			tableInfo, AccessMask.MODIFY_DATA,
			"Вам запрещено изменение таблицы"
		);
	}

	private void checkAddToTable(TableDescriptor tableInfo)
		throws InformException
	{
		// table insertion permission bit
		checkTableAccess(
			tableInfo, AccessMask.ADD_DATA,
			"Вам запрещено добавление в таблицу"
		);
	}


	/**
	 * Returns the same context text the request log uses. It is passed when preparing statements.
	 */
	public String getLogInfo()
	{
		StringBuilder result = new StringBuilder();
		contextMessage(new LogContext.Builder(result, true));
		return result.toString();
	}

	/**
	 * When a datasource chain exists it reports the newest entry, then one "or" entry per older
	 * one holding only the fields that differ from the newest. Without a chain it reports the
	 * current database, table, owners and uid.
	 */
	@Override
	public void contextMessage(LogContext.Builder out)
	{
		super.contextMessage(out);

		if (dlcHead != null)
		{
			if (dlcHead.database != 0)
			{
				out.append("d", (long) dlcHead.database);
			}

			if (dlcHead.table != 0)
			{
				out.append("t", (long) dlcHead.table);
			}

			if (dlcHead.owner != 0)
			{
				out.append("o", (long) dlcHead.owner);
			}

			if (dlcHead.datasource != 0)
			{
				out.append("uid", dlcHead.datasource);
			}

			for (DatasourceLogContext c = dlcHead.previous; c != null; c = c.previous)
			{
				StringBuilder tmpsb = new StringBuilder();
				tmpsb.append('{');

				LogContext.Builder tmp = new LogContext.Builder(tmpsb, true);

				// Example: newest d=1,t=10 and an older d=1,t=20 give an "or" entry with only
				// t=20.
				if (c.database != 0 && c.database != dlcHead.database)
				{
					tmp.append("d", (long) c.database);
				}

				if (c.table != 0 && c.table != dlcHead.table)
				{
					tmp.append("t", (long) c.table);
				}

				if (c.owner != 0 && c.owner != dlcHead.owner)
				{
					tmp.append("o", (long) c.owner);
				}

				if (c.datasource != 0 && c.datasource != dlcHead.datasource)
				{
					tmp.append("uid", c.datasource);
				}

				tmpsb.append('}');

				out.append("or", tmpsb);
			}

			return;
		}

		if (currentDatabaseId != 0)
		{
			out.append("d", (long) currentDatabaseId);
		}

		if (tableNodeId != 0)
		{
			out.append("t", (long) tableNodeId);
		}

		if (ownerId != 0)
		{
			out.append("o", (long) ownerId);
		}

		if (currentOwnerId != 0)
		{
			out.append("o2", (long) currentOwnerId);
		}

		if (currentUID != 0)
		{
			out.append("uid", currentUID);
		}
	}

	/**
	 * Marks security as changed once the current table is the enabled users table. After that the
	 * check is skipped for the rest of the request.
	 */
	private void checkSecurityChanging()
		throws IOException
	{
		if (securityChanged)
		{
			return;
		}

		if (usersTable == null)
		{
			usersTable = new UsersTable();
		}

		if (usersTable.enabled() && usersTable.getTableID() == tableNodeId)
		{
			securityChanged = true;
		}
	}

	/**
	 * Current table node id, set by the table tag and used by every record case, the context and
	 * the log.
	 */
	private double tableNodeId = 0;
	/**
	 * Database id of the current descriptor, used only for log context.
	 */
	private double currentDatabaseId = 0;
	private double ownerId = 0;
	private double eventId = 0;
	/**
	 * Owner set by TAG_COMMIT_CURRENT_OWNER_NODE_ID. 0 means the request owner applies.
	 */
	private double currentOwnerId = 0;
	private int currentUID = 0;
	/**
	 * Modification id for the tag now being handled, which decides whether generated values go
	 * back to the client.
	 */
	private int currentModificationId = 0;
	/**
	 * Blob store, created lazily by the first delete or file field. It is committed or rolled back
	 * with the request.
	 */
	private BFS blobfs = null;
	private boolean securityChanged;
	private UsersTable usersTable = null;

	/**
	 * One datasource of queued commands, for log messages. The entries form a list from newest to
	 * oldest.
	 */
	private static class DatasourceLogContext
	{
		final DatasourceLogContext previous;
		final double database;
		final double table;
		final double owner;
		final int datasource;

		DatasourceLogContext(DatasourceLogContext previous, double database, double table, double owner, int ds)
		{
			this.previous = previous;
			this.database = database;
			this.table = table;
			this.owner = owner;
			this.datasource = ds;
		}
	}

	private DatasourceLogContext dlcHead;

	/**
	 * Adds a log-context entry when the database, table, effective owner or uid differs from the
	 * newest one. Example: two appends to table 10 then one to table 20 leave two entries, the
	 * newest for 20.
	 */
	private void pushDsLogCtxIfNeed()
	{
		// The effective owner is the current owner when set, otherwise the request owner.
		double ownId = currentOwnerId != 0 ? currentOwnerId : ownerId;

		if (dlcHead == null ||
			(dlcHead.database != currentDatabaseId) || (dlcHead.table != tableNodeId) ||
			(dlcHead.owner != ownId) || (dlcHead.datasource != currentUID))
		{
			dlcHead = new DatasourceLogContext(
				dlcHead, currentDatabaseId, tableNodeId, ownId, currentUID
			);
		}
	}

	/**
	 * Context from the last updateContex call, shared with the delete engine and the audit writer.
	 */
	private SSContext.CommitDatasource dsContext = null;
	private SSContext prevContext = null;

	/**
	 * Id of the database the shared connection state belongs to, compared by updateConnection.
	 */
	private double committingDatabaseId = 0;
	private DatabaseConnection database = null;
	private DatabaseCaps caps = null;

	/**
	 * Audit writer and delete engine for the current connection. Both are replaced together by
	 * updateConnection.
	 */
	private TableDataAudit auditWriter = null;
	private DeleteEngine deleteEngine = null;

	private long warnTotalTime;
	/**
	 * Stats of the current table. It is null right after a table switch until the table tag looks
	 * up its entry again.
	 */
	private TableStat tableStat;
	/**
	 * All table stats of this request, keyed by table node id and logged when the request runs
	 * long.
	 */
	private DoubleHash<TableStat> warnStat = new DoubleHash<>();
	private TSO warnTSO;

	/**
	 * Once the batch has run, the queued commands whose datasources the chain described are gone,
	 * so the chain is dropped.
	 */
	@Override
	public void sqlCommandFlushed(SqlCommandBatch cmd)
	{
		dlcHead = null;
	}

	/**
	 * Counts and times deletes, inserts and updates for one table. It is keyed by table node id in
	 * warnStat.
	 */
	private static class TableStat implements DoubleHash.Entry
	{
		final double tableNodeId;
		long startTime;
		long warnDeleteCount;
		long warnDeleteTime;
		long warnInsertCount;
		long warnInsertTime;
		long warnUpdateCount;
		long warnUpdateTime;

		long warnTotalTime;
		long warnTotalCount;

		TableStat(double tableNodeId)
		{
			this.tableNodeId = tableNodeId;
			warnTotalCount = 0;
			warnTotalTime = 0;

			warnUpdateTime = 0;
			warnUpdateCount = 0;
			warnInsertTime = 0;
			warnInsertCount = 0;
			warnDeleteTime = 0;
			warnDeleteCount = 0;
		}

		/**
		 * Each begin starts one timed section. The update call that ends it gives the kind the
		 * time is charged to.
		 */
		void begin()
		{
			startTime = System.currentTimeMillis();
		}

		/**
		 * Adds the time since the last begin to the given kind. A null kind, as warnTSO is before
		 * anything is queued, adds nothing.
		 */
		void update(TSO tso)
		{
			if (tso == null)
			{
				return;
			}

			switch (tso)
			{
				case DELETE:
					warnDeleteTime += System.currentTimeMillis() - startTime;
					break;
				case INSERT:
					warnInsertTime += System.currentTimeMillis() - startTime;
					break;
				case UPDATE:
					warnUpdateTime += System.currentTimeMillis() - startTime;
					break;
			}
		}

		/**
		 * Adds a time measured elsewhere, such as by flushModify. A null kind is ignored.
		 */
		void update(TSO tso, long time)
		{
			if (tso == null)
			{
				return;
			}

			switch (tso)
			{
				case DELETE:
					warnDeleteTime += time;
					break;
				case INSERT:
					warnInsertTime += time;
					break;
				case UPDATE:
					warnUpdateTime += time;
					break;
			}
		}

		/**
		 * Counts one operation of the given kind. Unlike update, it expects a non-null kind.
		 */
		void count(TSO tso)
		{
			switch (tso)
			{
				case DELETE:
					warnDeleteCount++;
					break;
				case INSERT:
					warnInsertCount++;
					break;
				case UPDATE:
					warnUpdateCount++;
					break;
			}
		}

		/**
		 * Appends this table's section to the long-commit message, starting the message with the
		 * owner header when msg is null. It also sets warnTotalTime and warnTotalCount, which
		 * execute adds up. Example: 2 deletes in 30 ms and 5 inserts in 120 ms give a total of 7
		 * rows in 150 ms.
		 */
		private StringBuilder flush(StringBuilder msg, double ownerId)
		{
			if (msg == null)
			{
				msg = new StringBuilder();
				msg.append("Долгое сохранение модели данных [форма: ").append((long) ownerId).append(']');
			}

			msg.append("\n     Таблица[узел: ").append((long) tableNodeId);
			msg.append(']');

			// Kinds with no count and no time are left out of the section.
			if (warnDeleteCount != 0 || warnDeleteTime != 0)
			{
				msg.append("\n       ").append("Удаление записей ").append(warnDeleteCount)
					.append(" шт, ").append(warnDeleteTime).append(" миллисекунд");
			}

			if (warnUpdateCount != 0 || warnUpdateTime != 0)
			{
				msg.append("\n       ").append("Изменение записей ").append(warnUpdateCount)
					.append(" шт, ").append(warnUpdateTime).append(" миллисекунд");
			}

			if (warnInsertCount != 0 || warnInsertTime != 0)
			{
				msg.append("\n       ").append("Добавление записей ").append(warnInsertCount)
					.append(" шт, ").append(warnInsertTime).append(" миллисекунд");
			}

			warnTotalTime = warnDeleteTime + warnInsertTime + warnUpdateTime;
			warnTotalCount = warnDeleteCount + warnInsertCount + warnUpdateCount;

			msg.append("\n       ").append("Весго записей ").append(warnTotalCount)
				.append(" шт, ").append(warnTotalTime).append(" миллисекунд");

			return msg;
		}

		/**
		 * Key used by DoubleHash to find the stats of a table.
		 */
		@Override
		public double key()
		{
			return tableNodeId;
		}
	}

	/**
	 * Kinds of work tracked by TableStat.
	 */
	private enum TSO
	{
		DELETE,
		INSERT,
		UPDATE
	}

	/**
	 * Throws NullPointerException with the given message, so a malformed stream fails with a named
	 * cause.
	 */
	private static void checkNull(Object obj, String message)
	{
		if (obj == null)
		{
			throw new NullPointerException(message);
		}
	}
}
