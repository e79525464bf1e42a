/*
 * Applies one incoming replica, read as a tagged stream, to the local metabase and to table data.
 * The constructor resolves the receiving node and its account. process() is then fed readers in
 * stream order and dispatches each tag by the current Stage: INIT header tags, optional
 * table-structure checks, table and other node metadata flushed through a single metabase
 * connection, and then row data streamed through one TableDataIO upload. Tag 99 marks the end and
 * commits. The caller then runs finalizeReplica to verify the end was seen and write the audit
 * record, rollback on failure, and close to drop the replica lock taken in the header. Node and
 * table bookkeeping sets persist across process calls, so commits and deletions take into account
 * every node seen so far.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.TimeZoneOffsetHost;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves exactly one replica. Header flags, processed-node sets and the open
 * connection live in fields across process calls, so the same instance must receive the whole
 * stream in order.
 */
public class ReplicationApplyEngine {
	/**
	 * Resolves the account from the receiving-table row when there is one, otherwise from tag 1 of
	 * the IMPORT node's content. A missing node or account is written to the replication journal
	 * before the constructor throws.
	 */
	public ReplicationApplyEngine(SSContext parentContext, double receivingId, ServerSideHost ssHost, ProgressInfo progressInfo) throws IOException {
		this.receivingId = receivingId;
		this.ssHost = ssHost;
		// Starts from the server host; header tag 34 may replace it before dates and table data
		// are converted.
		this.timeZoneHost = Core.serverTimeZoneHost;
		stage = Stage.INIT;
		audit = new AuditJournal.ReplicationParams();
		audit.opCode = 2;
		audit.timeBeginOperation = DateTime.currentDateTime();
		audit.userNodeId = ssHost.security().id;
		audit.channelId = receivingId;
		commitCount = 0;
		this.progressInfo = progressInfo;
		this.ssContext = new Replication.ReplicaContext(SSContext.getContext(parentContext));
		ssContext.type = "Применение реплики";
		ssContext.channelId = receivingId;

		// Released only in finalizeReplica's finally block; metabase connections are taken from it
		// in process().
		connectionManager = new ConnectionManager(ssContext, "ReplicationApplyEngine", true);
		needUpdateMtdCache = false;
		double accountId = 0;
		String receivingTitle = "";

		ReceivingTable receivingTable = new ReceivingTable();
		// Table nodes whose stated parent does not exist are re-parented here by flushTableNode.
		defaultTableNodeParentId = receivingTable.enabled() ? receivingTable.table().getNodeId() : receivingId;
		SqlParameter[] receivingFields = null;
		try {
			// A null result means there is no row for this receiving id, which selects the
			// node-content fallback below.
			receivingFields = receivingTable.select(ssContext, receivingId);
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
		if (receivingFields != null) {
			// Slot 1 holds the title and slot 2 the account id; a null slot leaves the default, an
			// empty title or account 0.
			SqlParameter field = receivingFields[1];
			if (field != null)
				receivingTitle = field.getString();
			field = receivingFields[2];
			if (field != null)
				accountId = field.getDouble();
		} else {
			Node receiving = MtdEngine.getNode(receivingId);
			// The failure is journaled first because throwDetailError ends the constructor and no
			// later code could record it.
			if (receiving == null || receiving.getType() != NodeType.IMPORT) {
				registerFailed("Не найден узел приема репликации " + NumberConverter.doubleToString(receivingId));
				MtdEngine.throwDetailError("Не найден узел приема репликации", receivingId);
			}
			byte[] receivingContent = receiving.getRealNode().getContent();
			TaggedReader in = new TaggedReader(receivingContent);
			// Only tag 1 is used; if it repeats, the last value wins.
			while (in.next()) {
				int tag = in.getCurrentTag();
				switch (tag) {
					case 1:
						accountId = in.getNodeID();
						break;
					default:
						break;
				}
			}
		}

		AccountNode account = null;
		// Account 0 means none is configured, so UploadParams receives a null account.
		if (accountId != 0) {
			account = MtdEngine.getAccountNode(accountId);
			if (account == null) {
				String text = "Не найден пользователь[" + (long)accountId + "], настроенный в узле приема реплики " +
						receivingTitle + "[" + (long)receivingId + "]";
				registerFailed(text);
				throw new InformException(text);
			}
		}
		uploadParams = new UploadParams(receivingId,account);
		// Auditing of data is on unless header tag 24 turns it off.
		uploadParams.auditData = true;
	}

	/**
	 * Called once for every tag that process() reads.
	 */
	public void idle() {
		ssHost.idle();
	}

	/**
	 * Stays 0 until header tag 20 arrives.
	 */
	public double getReplicaId() {
		return replicaId;
	}

	/**
	 * Holds the id from the last metadata tag 1 or data tag 91, and is used in error texts.
	 */
	public double getProcessingNodeId() {
		return processingNodeId;
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Always throws, so callers can use it as a guard that never returns.
	 */
	public static void throwInvalidReplicationStream(String detailing) throws ApplyException {
		throw new ApplyException(INVALID_REPLICATION).detail(detailing);
	}

	/**
	 * Returns the journal id of the success record, or 0 when nothing was ever committed. The
	 * finally block closes any leftover upload and releases every connection even when the end tag
	 * is missing. Example: a caller size of 1000 and a header size (tag 94) of 4096 give a
	 * recorded size of 4096.
	 */
	public double finalizeReplica(long replicaSize, String fileName) throws InformException, IOException, SQLException {
		double auditID = 0;
		try {
			if (!wasEndOfReplica) {
				throw new ReplicationException("Отсутствует завершающая часть реплики");
			}
			// Usually a no-op after tag 99 has already committed. It still resets the rollback
			// flag and endTime.
			commit();
			// The count sums every commit over the whole replica, including the one at data tag
			// 18, so a replica that changed nothing leaves no success record.
			if (commitCount > 0) {
				commitCount = 0;
				AuditJournal jornal = new AuditJournal(AuditJournal.Journal.REPLICATION);
				audit.timeEndOperation = DateTime.currentDateTime();
				audit.successfullyResult = true;
				if (replicaSize < this.replicaSize) {
					audit.replicaSize = this.replicaSize;
				} else {
					audit.replicaSize = replicaSize;
				}
				// An explicit file name takes precedence over the one sent in header tag 95.
				if (fileName != null) {
					audit.fileName = fileName;
				} else {
					audit.fileName = replicaFileName;
				}
				auditID = jornal.registerReplication(ssContext, audit);
			}
			// Set when a user, group or role node was written, or when the users table received
			// data.
			if (securityChanged)
				AccountNode.invalidateSecurity();
		} finally {
			// The upload is non-null here only if commit failed before clearing it.
			if (upload != null)
				tableData.closeUpload(upload);
			connectionManager.release();
		}
		return auditID;
	}

	/**
	 * Closes the current unit of work: metadata transaction, then data upload, then cache
	 * invalidation. Each part that ran adds 1 to commitCount. The metabase connection is closed,
	 * so the next process() call opens a fresh one.
	 */
	private void commit() throws SQLException, IOException, InformException {
		if (metabaseConnection != null) {
			// A child queued by tag 14 is spared if it arrived as a node of its own in this
			// replica. Example: queued {5,6,7} with 6 processed gives toDelete {5,7} and
			// deleteCount 2.
			double[] list = nodesToDelete.toArray();
			double[] toDelete = new double[list.length];
			int deleteCount = 0;
			for (double id : list) {
				if (!processedNodes.contains(id)) {
					toDelete[deleteCount++] = id;
				}
			}
			if (deleteCount > 0) {
				// The array is sized to the whole queue, so the count tells the callee how many
				// leading slots are valid.
				MetadataNodeReader.rawDeleteNodesTransact(ssContext, ssHost.getUserID(), toDelete, deleteCount, metabaseConnection, ssContext);
				mtdChangeCount++;
			}
			// Deletions, node creates and node updates all share this one transaction.
			metabaseConnection.commit();
			metabaseConnection.close();
			metabaseConnection = null;
			commitCount++;
		}
		if (upload != null) {
			upload.applyEngine.commit();
			tableData.closeUpload(upload);
			upload = null;
			commitCount++;
		}
		// Other sessions' node cache is refreshed only when flushed nodes or deletions were
		// counted since the last commit or rollback.
		if (mtdChangeCount > 0) {
			MtdEngine.invalidate();
			commitCount++;
		}
		mtdChangeCount = 0;
		// Cleared so that a failure after this commit is journaled again.
		rollbackRegistered = false;
		endTime = System.currentTimeMillis();
	}

	/**
	 * Discards uncommitted work: the metabase connection is closed without commit and the upload
	 * is rolled back. Each step is guarded so a failure in one still lets the rest run. Only the
	 * first error since the last commit or process start is written to the journal.
	 */
	public void rollback(Throwable error) {
		// Nested failures reach here twice: a flush method rolls back, then process() catches the
		// rethrown error and rolls back again. The second call arrives with the flag already set,
		// so the journal gets one record.
		if (rollbackRegistered)
			error = null;
		else
			rollbackRegistered = error != null;
		if (metabaseConnection != null) {
			try {
				metabaseConnection.close();
			} catch (Throwable ex) {
				Core.logger.error((String)null, ex);
			}
			metabaseConnection = null;
		}
		if (upload != null) {
			try {
				upload.applyEngine.rollback();
			} catch (Throwable ex) {
				Core.logger.error((String)null, ex);
			}
			try {
				tableData.closeUpload(upload);
			} catch (Throwable ex) {
				Core.logger.error((String)null, ex);
			}
		}
		upload = null;
		// Cached nodes may have been changed by a flushTableNode commit that already happened, so
		// the cache is invalidated even on rollback.
		if (mtdChangeCount > 0)
			MtdEngine.invalidate();
		mtdChangeCount = 0;
		if (error != null)
			registerFailed(AuditJournal.getJournalErrorText(error));
	}

	/**
	 * Journal failures are only logged, so the caller's original error is the one that surfaces.
	 */
	private void registerFailed(String msg) {
		AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
		audit.timeEndOperation = DateTime.currentDateTime();
		audit.successfullyResult = false;
		audit.resultMessage = msg;
		try {
			journal.registerReplication(ssContext, audit);
		} catch (InformException ex) {
			Core.logger.error(null, ex);
		}
	}

	/**
	 * The lock exists only if header tag 26 was processed; it is keyed by the replication node and
	 * the receiving id.
	 */
	public void close() {
		if (lockReplica) {
			LockEngine.unlockReplica(audit.replNodeId, receivingId);
		}
	}

	/**
	 * Runs only after flushTableNode re-parented a table. It invalidates the cache and then checks
	 * once a second, up to 100 times. If the cache never reports loaded, it returns without error.
	 * It logs only when at least two one-second waits were needed.
	 */
	private void waitMtdCache() throws InterruptedException {
		if (needUpdateMtdCache) {
			needUpdateMtdCache = false;
			MtdEngine.invalidate();
			for (int i = 0; i < 100; i++) {
				if (MtdEngine.wasLoaded()) {
					if (i > 1)
						Core.logger.info("Ожидание обновления кеша узлов {} раз (секунд)", i);
					return;
				}
				TimeUnit.SECONDS.sleep(1);
			}
		}
	}

	/**
	 * Can be called many times, each with the next reader of the same replica. A metabase
	 * connection is opened on entry if the previous commit closed it. Tags 100 and 99 are handled
	 * before the stage dispatch in every stage.
	 */
	public void process(TaggedReader in) throws InformException, SQLException {
		rollbackRegistered = false;
		if (metabaseConnection == null) {
			metabaseConnection = connectionManager.getConnection(2.0, "ReplicationApplyEngine");
			metabaseConnection.setPendingDirty();
		}
		try {
			while (in.next()) {
				idle();
				int tag = in.getCurrentTag();
				switch (tag) {
					case 100:
						long minApplyServerVersion = in.getUnsignedInt();
						// Example: if the agent's packed version is below the required number,
						// application stops before any stage work is done.
						if (VersionInfo.toNumber(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE) < minApplyServerVersion) {
							throw new InformException("Для применения реплики требуется сервер с версией не менее " + VersionInfo.toString(minApplyServerVersion));
						}
						break;
					case 99:
						// Returning here leaves any remaining tags in this reader unread.
						wasEndOfReplica = true;
						commit();
						return;
				}
				switch (stage) {
					case INIT: {
						// Every INIT-stage tag restamps all four timers, so they end up reflecting
						// the last header tag.
						long currentTimeMillis = System.currentTimeMillis();
						this.endTime = currentTimeMillis;
						this.dataTime = currentTimeMillis;
						this.metadataTime = currentTimeMillis;
						this.startTime = currentTimeMillis;
						processInit(in);
						break;
					}
					case CHECK_TABLE_STRUCT:
						processCheckTableStruct(in);
						break;
					case TABLE_METADATA:
					case METADATA:
						// Metadata failures are rolled back here so the journal gets the failure.
						// If rollback itself throws, its text is added to the message.
						try {
							processMetadata(in);
						} catch (Throwable ex) {
							try {
								rollback(ex);
							} catch (Throwable ex2) {
								throw ApplyException.remake(null, nodeMessage + "\n" + ex2.toString(), ex);
							}
							throw ApplyException.remake(null, nodeMessage, ex);
						}
						break;
					case TABLE_DATA:
						try {
							processTableData(in);
						} catch (ApplyException ex) {
							throw ex;
						} catch (Throwable ex) {
							throw ApplyException.remake(getApplyTableDataError(processingNodeId), nodeMessage, ex);
						}
						break;
				}
			}
		} catch (CancelRequestException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw ApplyException.remake(null, nodeMessage, ex);
		}
	}

	/**
	 * Builds the text from the node's cached name. Example: id 42 with no cached name yields the
	 * not-found wording containing 42.
	 */
	private String getApplyTableDataError(double tableId) {
		StringBuilder msg = new StringBuilder();
		String caption = MtdEngine.tryGetNodeName(tableId);
		if (caption == null) {
			msg.append("таблица ").append((long)tableId).append(" не найдена");
		} else {
			msg.append("данные таблицы ").append(MtdEngine.tryGetNodeName(tableId)).append(" [").append((long)tableId).append(']');
		}
		return msg.toString();
	}

	/**
	 * Tags 16, 17, 18 and 28 change the stage only after checkInitState passes; the other tags
	 * just record header values. Unknown tags are ignored, which is also how CHECK_TABLE_STRUCT
	 * forwards its non-29 tags.
	 */
	private void processInit(TaggedReader in) throws IOException, TaggedReaderException, ApplyException {
		int tag = in.getCurrentTag();
		switch (tag) {
			case 16: {
				checkInitState();
				stage = Stage.TABLE_METADATA;
				long currentTimeMillis = System.currentTimeMillis();
				this.endTime = currentTimeMillis;
				this.dataTime = currentTimeMillis;
				this.metadataTime = currentTimeMillis;
				break;
			}
			case 17: {
				checkInitState();
				stage = Stage.METADATA;
				long currentTimeMillis = System.currentTimeMillis();
				this.endTime = currentTimeMillis;
				this.dataTime = currentTimeMillis;
				this.metadataTime = currentTimeMillis;
				break;
			}
			// TableDataIO captures timeZoneHost now, so a tag 34 arriving later does not affect
			// the data.
			case 18:
				checkInitState();
				stage = Stage.TABLE_DATA;
				this.dataTime = this.endTime = System.currentTimeMillis();
				tableData = new TableDataIO(ssContext, ssHost, timeZoneHost);
				break;
			case 19:
				replicantId = in.getDouble();
				break;
			// Stores the id in the audit record, this engine and the upload parameters, and sets
			// one of the three required header bits.
			case 20:
				wasEndOfReplica = false;
				audit.replicaId = replicaId = uploadParams.replicaId = in.getDouble();
				auditComment = "Реплика " + NumberConverter.doubleToString(audit.replicaId);
				initSate |= INIT_STATE_REPLICA_ID_RECEIVED;
				Core.logger.info("replica-id: {}", NumberConverter.doubleToString(audit.replicaId));
				break;
			// Converted with the current timeZoneHost, so tag 34 must come first for the offset to
			// apply.
			case 21:
				audit.dataSliceBegin = DateTime.toServerTime(in.getDouble(), timeZoneHost);
				break;
			case 22:
				audit.dataSliceEnd = DateTime.toServerTime(in.getDouble(), timeZoneHost);
				// The extended text and the log line appear only if tag 26 already built
				// nodeMessage.
				if (nodeMessage != null) {
					nodeMessage += ", data-slice-begin: " + DateTime.toString(audit.dataSliceBegin)
							+ ", data-slice-end: " + DateTime.toString(audit.dataSliceEnd);
					Core.logger.info("Приём реплики [replnode-id: {}, receiving-id: {}, back-receiving-id: {}, replica-id: {}, data-slice-begin: {}, data-slice-end: {}]",
							NumberConverter.doubleToString(audit.replNodeId),
							NumberConverter.doubleToString(receivingId), NumberConverter.doubleToString(backReceivingId),
							NumberConverter.doubleToString(replicaId),
							DateTime.toString(audit.dataSliceBegin), DateTime.toString(audit.dataSliceEnd));
				}
				break;
			case 24:
				uploadParams.auditData = false;
				Core.logger.info("Режим репликации: аудит отключен");
				break;
			// Read later both by the table data upload and by the truncation in flushTableNode.
			case 25:
				replaceData = true;
				Core.logger.info("Режим репликации: полное замещение данных");
				break;
			case 26:
				wasEndOfReplica = false;
				// nodeMessage is built from the values known at this point. If tags 20 or 32 come
				// later, it shows 0 for the replica id or back-receiving id.
				initSate |= INIT_STATE_REPLICA_NODE_RECEIVED;
				audit.replNodeId = in.getDouble();
				if (ssContext != null)
					ssContext.nodeId = audit.replNodeId;
				nodeMessage = "\"" + MtdEngine.tryGetNodeName(audit.replNodeId) + "\" через узел приема \"" +
							NumberConverter.doubleToString(receivingId) + "\"[replnode-id: " +
							NumberConverter.doubleToString(audit.replNodeId) + ", receiving-id: " +
							NumberConverter.doubleToString(receivingId) + ", back-receiving-id: " +
							NumberConverter.doubleToString(backReceivingId) + ", replica-id: " +
							NumberConverter.doubleToString(replicaId) + "\"";
				assert !lockReplica;
				// A non-null locker means another apply already holds this replication node and
				// receiving node pair.
				LockEngine.Locker locker = LockEngine.lockReplica(audit.replNodeId, receivingId, ssHost.getUserID());
				if (locker != null)
					throw new ApplyException("Репликация по данному узлу приема уже применяется").detail(nodeMessage);
				lockReplica = true;
				break;
			case 27:
				wasEndOfReplica = false;
				// The stream must be addressed to the receiving node given to the constructor;
				// otherwise nothing is applied.
				double destinationId = in.getDouble();
				if (destinationId != receivingId)
					throw new ApplyException("Заданный узел приема и узел приема реплики не совпадают").detail(nodeMessage);
				initSate |= INIT_STATE_RECEIVER_CHECKED;
				break;
			case 28:
				checkInitState();
				stage = Stage.CHECK_TABLE_STRUCT;
				break;
			case 94:
				replicaSize = in.getLong();
				break;
			case 95:
				replicaFileName = in.getString();
				break;
			case 31:
				// Copied into uploadParams at every data tag 91.
				deferredCheckConstraints = true;
				break;
			case 32:
				backReceivingId = in.getDouble();
				break;
			case 34:
				// The stream's offset is honoured only when time-zone conversion is enabled
				// server-wide.
				if (Core.isTimeZoneConversionUsed)
					timeZoneHost = new TimeZoneOffsetHost(in.getInt());
				break;
		}
	}

	/**
	 * Requires all three header bits. Example: initSate 0x3 (receiver and id) throws the missing
	 * replication node error; 0x7 adds the checked bit to give 0xF, and later calls return at
	 * once.
	 */
	private void checkInitState() throws ApplyException {
		if ((initSate & INIT_STATE_CHECKED) != 0)
			return;
		if ((initSate & INIT_STATE_RECEIVER_CHECKED) == 0)
			throw new ApplyException("Не задан узел приема").detail(nodeMessage);
		if ((initSate & INIT_STATE_REPLICA_ID_RECEIVED) == 0)
			throw new ApplyException("Не задан ID реплики").detail(nodeMessage);
		if ((initSate & INIT_STATE_REPLICA_NODE_RECEIVED) == 0)
			throw new ApplyException("Не задан узел репликации").detail(nodeMessage);
		initSate |= INIT_STATE_CHECKED;
	}

	/**
	 * Each entry carries sub-tag 1 (field id), sub-tag 2 (read and ignored) and sub-tag 3 (caption
	 * for the message). Every listed field must exist in the local table and must not be abstract.
	 */
	private void checkTableStruct(double tableId, byte[] struct) throws IOException {
		TableDescriptor table = TableDescriptor.get(tableId);
		TaggedReader in = new TaggedReader(struct);
		while (in.next()) {
			int fieldId = in.getInt(1);
			in.getInt(2);
			String caption = in.getString(3);
			FieldDescriptor field = table.getFieldDescriptor(fieldId);
			if (field == null) {
				String msg = "Не найдено поле " + caption + " [" + fieldId + "] таблицы " + table.getCaption()
								+ " [" + (long)table.getNodeId() + "]";
				throw new ApplyException(msg);
			} else  if (field.isAbstract()) {
				String msg = "Не найдено физическое поле " + caption + " [" + fieldId + "] таблицы " + table.getCaption()
						+ " [" + (long)table.getNodeId() + "]";
				throw new ApplyException(msg);
			}
		}
	}

	/**
	 * Only tag 29 checks a table; any other tag goes through processInit, so stage tags 16 to 18
	 * can move past this stage.
	 */
	private void processCheckTableStruct(TaggedReader in) throws IOException, InformException {
		int tag = in.getCurrentTag();
		switch (tag) {
			case 29:
				checkTableStruct(in.getDouble(), in.getRaw(202));
				break;
			default:
				processInit(in);
		}
	}

	/**
	 * Tag 1 starts a new node record, tags 2-13 fill it in, and tag 15 flushes it. The content
	 * fields nodeContent and dslContent are reset at tag 1, so a node without tag 13 or 35
	 * carries no content of its own.
	 */
	private void processMetadata(TaggedReader in) throws IOException, InformException, SQLException {
		int tag = in.getCurrentTag();
		switch (tag) {
			// processingNodeId labels error messages until the next tag 1 or 91.
			case 1:
				processingNodeId = in.getDouble();
				dataReplicationFollow = false;
				nodeRecord = new NodeRecord(NodeStatus.MODIFIED);
				nodeRecord.setId(processingNodeId);
				nodeContent = null;
				dslContent = null;
				break;
			case 2:
				nodeRecord.setParentId(in.getDouble());
				break;
			case 3:
				nodeRecord.setType(in.getInt());
				break;
			case 4:
				nodeRecord.setName(in.getAnsi());
				break;
			case 5:
				nodeRecord.setIdentName(in.getAnsi());
				break;
			case 6:
				nodeRecord.setDescription(in.getAnsi());
				break;
			case 7:
				nodeRecord.setOwnerId(in.getDouble());
				break;
			case 8:
				nodeRecord.setOrderNo(in.getInt());
				break;
			case 9:
				// Converted from the stream's double value to Unix time, then shifted by the
				// server offset of the current time-zone host.
				nodeRecord.setCreationTime(DateTime.toUnixTime(in.getDouble()) + DateTime.serverTimeZoneOffset(timeZoneHost));
				break;	
			case 10:
				nodeRecord.setModificationContentTime(DateTime.toUnixTime(in.getDouble()) + DateTime.serverTimeZoneOffset(timeZoneHost));
				break;
			case 11:
				nodeRecord.setModificationUserId(in.getDouble());
				break;
			case 12:
				nodeRecord.setRawAttributes(in.getRaw());
				break;
			case 13:
				nodeContent = in.getRaw();
				break;
			// Children stored locally but absent from the sent list are queued for deletion at
			// commit. Example: local {10,11,12} and sent {10,12} queue 11. The parent is
			// remembered for flushMetadataNode's table handling.
			case 14:
				double[] syncChildren = LittleEndian.toDoubleArray(in.getRaw());
				double[] children = MetadataNodeReader.getNodeChildrenIds(ssContext, metabaseConnection, nodeRecord.getId());
				for (double child : children) {
					boolean missing = true;
					for (double sync : syncChildren) {
						if (child == sync) {
							missing = false;
							break;
						}
					}
					if (missing)
						nodesToDelete.add(child);
				}
				syncChildrenNodes.add(nodeRecord.getId());
				break;
			case 15:
				// In the table stage a repeated node is skipped. The break exits before it is
				// counted or marked.
				if (stage == Stage.TABLE_METADATA) {
					if (processedNodes.contains(nodeRecord.getId())) {
						nodeRecord = null;
						break;
					}
					try {
						flushTableNode();
						if (progressInfo != null) {
							try {
								progressInfo.updateProgress("Метаданные таблицы " + nodeRecord.getName());
							} catch (Exception e) {
								Core.logger.error((String)null, e);
							}
						}
					} catch (Throwable ex) {
						throw ApplyException.remake("Применение метаданных таблицы [таблица: "
								+ NumberConverter.doubleToString(processingNodeId) + "]", nodeMessage, ex);
					}
				} else {
					try {
						// Tables are never skipped here, because flushMetadataNode only reconciles
						// their parent and they were marked processed by the table stage.
						if (nodeRecord.getType() != NodeType.TABLE && processedNodes.contains(nodeRecord.getId())) {
							nodeRecord = null;
							break;
						}
						flushMetadataNode();
						if (progressInfo != null) {
							try {
								progressInfo.updateProgress("Узел " + nodeRecord.getName());
							} catch (Exception e) {
								Core.logger.error((String)null, e);
							}
						}
					} catch (InformException ex) {
						throw ApplyException.remake("Применение метаданных узла [узел: "
								+ NumberConverter.doubleToString(processingNodeId) + "]", nodeMessage, ex);
					}
				}
				// Marking protects the node from tag 14 deletion at commit and makes later
				// duplicates skip.
				processedNodes.add(nodeRecord.getId());
				nodeRecord = null;
				// Drives cache invalidation in commit or rollback.
				mtdChangeCount++;
				break;
			// Inside the metadata stages, stage tags switch directly without re-running
			// checkInitState.
			case 16: {
				stage = Stage.TABLE_METADATA;
				long currentTimeMillis = System.currentTimeMillis();
				this.endTime = currentTimeMillis;
				this.dataTime = currentTimeMillis;
				this.metadataTime = currentTimeMillis;
				break;
			}
			case 17: {
				stage = Stage.METADATA;
				long currentTimeMillis = System.currentTimeMillis();
				this.endTime = currentTimeMillis;
				this.dataTime = currentTimeMillis;
				this.metadataTime = currentTimeMillis;
				break;
			}
			case 18:
				// Pending metadata and deletions are committed before data loading so the upload
				// sees the committed nodes.
				commit();
				stage = Stage.TABLE_DATA;
				this.dataTime = this.endTime = System.currentTimeMillis();
				tableData = new TableDataIO(ssContext, ssHost, timeZoneHost);
				break;
			case 23:
				// Applies to the record opened by the last tag 1, so this tag must come between
				// tags 1 and 15.
				processedNodes.add(nodeRecord.getId());
				try {
					flushAuthentication(in.getStreamReader());
				} catch (Throwable ex) {
					throw ApplyException.remake("Применение аутентификации пользователя [ узел: "
							+ NumberConverter.doubleToString(processingNodeId) + "]", nodeMessage, ex);
				}
				mtdChangeCount++;
				break;
			case 30:
				// Together with replaceData, this makes flushTableNode truncate the existing
				// table.
				dataReplicationFollow = true;
				break;
			case 35:
				// DSL text is sent as UTF-8 bytes; when present it is stored instead of raw
				// content.
				dslContent = new String(in.getRaw(), TaggedWriter.UTF8);
				break;
		}
	}

	/**
	 * Tag 91 starts a table: the first time it opens the upload, and later it ends the previous
	 * table and retargets the same upload. Tag 92 ends a table, tag 93 sets a field filter, and
	 * any other tag is row data. Every tag except 91 requires an open upload.
	 */
	private void processTableData(TaggedReader in) throws IOException, InformException, InterruptedException {
		int tag = in.getCurrentTag();
		switch (tag) {
			case 91:
				double tableId = in.getDouble();
				processingNodeId = tableId;
				String tableNodeName = MtdEngine.tryGetNodeName(tableId);
				Core.logger.info("[ {} ] {} import data", NumberConverter.doubleToString(tableId), tableNodeName);

				if (progressInfo != null) {
					if (tableNodeName == null)
						tableNodeName = "";
					try {
						progressInfo.updateProgress("Данные таблицы " + tableNodeName);
					} catch (Exception e) {
						Core.logger.error((String)null, e);
					}
				}
				checkSecurityChanging(tableId);
				ProcessedTable table = getProcessedTable(tableId);
				// A table whose metadata was updated in this replica was already truncated in
				// flushTableNode, so only insert mode remains. Example: replaceData true with
				// contentReplicated true gives replaceData false and insertData true.
				uploadParams.replaceData = replaceData && !table.contentReplicated;
				uploadParams.insertData = replaceData;
				uploadParams.deferredCheckConstraints = deferredCheckConstraints;

				if (upload == null) {
					// Lets any table re-parented during the metadata stage appear in the node
					// cache before loading starts.
					waitMtdCache();
					try {
						// Starts with no field filter; a following tag 93 replaces it.
						upload = tableData.beginUpload(tableId, table.tableName, table.content, table.dslContent, uploadParams, IntegerSet.EMPTY);
						upload.detailing = nodeMessage;
					} catch (Throwable ex) {
						throw ApplyException.remake(getApplyTableDataError(tableId), nodeMessage, ex);
					}
				} else {
					try {
						upload.applyEngine.endUploadTableData();
					} catch (Throwable ex) {
						throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
					}
					// The same uploadParams object is shared, so the values set above apply to the
					// new table.
					upload.tableId = tableId;
					upload.params = uploadParams;
					upload.applyEngine.setReplaceData(uploadParams.replaceData);
					upload.applyEngine.setInsertData(uploadParams.insertData);
					try {
						upload.tableInfo = new TableDescriptor(tableId, tableNodeName, table.content, table.dslContent);
						upload.fields = IntegerSet.EMPTY;
						upload.applyEngine.beginUploadTableData(upload.tableInfo);
					} catch (Throwable ex) {
						throw ApplyException.remake(getApplyTableDataError(tableId), nodeMessage, ex);
					}
				}
				break;
			case 92:
				if (upload == null)
					throwInvalidReplicationStream(nodeMessage);
				try {
					upload.applyEngine.endUploadTableData();
				} catch (Throwable ex) {
					throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
				}
				break;
			case 93:
				if (upload == null)
					throwInvalidReplicationStream(nodeMessage);
				// Field ids arrive as little-endian doubles and are truncated to int.
				double[] fields = LittleEndian.toDoubleArray(in.getRaw());
				IntegerSet filter = new IntegerSet();
				for (double field : fields)
					filter.add((int)field);
				upload.fields = filter;
				break;
			default:
				if (upload == null)
					throwInvalidReplicationStream(nodeMessage);
				try {
					tableData.processUploadTag(upload, in);
				} catch (Throwable ex) {
					throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
				}
		}
	}

	/**
	 * Holds the structure snapshot that data loading uses for one table, keyed by node id in
	 * processedTables.
	 */
	private static class ProcessedTable implements DoubleHash.Entry {
		ProcessedTable(double id, double parentId) {
			this.id = id;
			this.parentId = parentId;
		}

		@Override
		public double key() {
			return id;
		}

		final double id;
		final double parentId;
		byte[] content = null;
		String dslContent = null;
		String tableName = null;
		/**
		 * True when an existing table's metadata was rewritten in this replica, which removes the
		 * need for a second data replacement.
		 */
		boolean contentReplicated = false;
	}

	/**
	 * Tables without metadata in this replica are described from the current node cache. They are
	 * cached with contentReplicated false, so full replacement applies to them.
	 */
	private ProcessedTable getProcessedTable(double tableId) throws InformException {
		ProcessedTable table = processedTables.get(tableId);
		if (table == null) {
			BasicNode node = MtdEngine.getValidTranslatedNode(tableId);
			BasicNode.NodeContent nodeContent = node.getNodeContent(0, false);
			table = new ProcessedTable(tableId, node.getParentId());
			table.content = nodeContent.content;
			table.dslContent = nodeContent.dslContent;
			table.tableName = node.getName();
			table.contentReplicated = false;
			processedTables.add(table);
		}
		return table;
	}

	/**
	 * Returns null when the table is not restructurable. Otherwise it commits column DDL on the
	 * table's own database, separately from the metabase transaction. The returned set is later
	 * passed to restructTableIndices.
	 */
	private IntegerSet restructTable(TableDescriptor nd, TableDescriptor od) throws SQLException {
		if (Restructure.isRestructurable(nd)) {
			DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructTable");
			try {
				DbScheme scheme = connection.openScheme();
				Statement statement = connection.createStatement();
				try {
					IntegerSet up = Restructure.updateStructure(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
					connection.commit();
					return up;
				} finally {
					statement.close();
				}
			} finally {
				connection.close();
			}
		}
		return null;
	}

	/**
	 * Index DDL runs on a separate connection after the metabase commit, using the set returned by
	 * restructTable.
	 */
	private void restructTableIndices(TableDescriptor nd, TableDescriptor od, IntegerSet up) throws SQLException {
		DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructTableIndices");
		try {
			DbScheme scheme = connection.openScheme();
			Statement statement = connection.createStatement();
			try {
				Restructure.restructureIndices(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER,
						Restructure.Strategy.UPDATE, up, Restructure.Progress.NULL);
				connection.commit();
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Used when node metadata and content match. It re-runs column and index restructuring against
	 * the current descriptor in one connection, with indices only if columns returned a set.
	 */
	private void restructExistingTableNode() throws SQLException {
		TableDescriptor nd = new TableDescriptor(nodeRecord.getId(), nodeRecord.getName(), nodeContent, dslContent);
		if (Restructure.isRestructurable(nd)) {
			TableDescriptor od = TableDescriptor.get(nodeRecord.getId());
			DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructExistingTableNode");
			try {
				DbScheme scheme = connection.openScheme();
				Statement statement = connection.createStatement();
				try {
					IntegerSet up = Restructure.updateStructure(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
					if (up != null)
						Restructure.restructureIndices(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER,
								Restructure.Strategy.UPDATE, up, Restructure.Progress.NULL);
					connection.commit();
				} finally {
					statement.close();
				}
			} finally {
				connection.close();
			}
		}		
	}

	/**
	 * Writes one table node and aligns its physical structure. An identical node takes a shortcut
	 * that only restructures in place. Otherwise the node is written, committed,
	 * index-restructured, reloaded and recorded in processedTables. Failures roll back first; SQL
	 * errors are rethrown as is and others are wrapped.
	 */
	private void flushTableNode() throws SQLException, InformException {
		Core.logger.info("метаданные таблицы " + NumberConverter.doubleToString(nodeRecord.getId()));
		// A missing parent is replaced by the default and flagged, so waitMtdCache refreshes the
		// cache before data loading.
		if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection)) {
			nodeRecord.setParentId(defaultTableNodeParentId);
			needUpdateMtdCache = true;
		}
		if (nodeChanges == null)
			nodeChanges = new MetadataNodeReader.NodeChanges();
		else
			nodeChanges.clear();
		Node oldNode = MtdEngine.getNode(nodeRecord.getId());
		try {
			if (oldNode != null) {
				oldNode.lockBarrier(0);
				// The shortcut needs metadata and content identical to the cached node. The path
				// skips the metabase write and the processedTables entry, so flushMetadataNode
				// later finds the parent through the cache.
				if (!Ini.SkipRestructureIfUnchanged && oldNode.isSame(nodeRecord) && oldNode instanceof BasicNode) {
					BasicNode.NodeContent oldContent = ((BasicNode)oldNode).getNodeContent(0, false);
					if (Arrays.equals(oldContent.content, nodeContent) && Strings.equals(oldContent.dslContent, dslContent)) {
						restructExistingTableNode();
						if (replaceData && dataReplicationFollow) {
							DataReplicationApplyEngine.truncateTableRecords(ssContext, metabaseConnection,
									(TableNode) MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId()), receivingId,
										replicaId, ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
						}
						return;
					}
				}
			}
			// Checked on the metabase transaction, so nodes created earlier in this uncommitted
			// replica count as existing.
			boolean isNewNode = !MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getId(), metabaseConnection);
			if (isNewNode) {
				nodeChanges.setId(nodeRecord.getId());
				nodeChanges.setType(nodeRecord.getType());
				nodeChanges.setCreationTime(nodeRecord.getCreationTime());
			}
			nodeChanges.setParentId(nodeRecord.getParentId());
			nodeChanges.setName(nodeRecord.getName());
			nodeChanges.setIdentName(nodeRecord.getIdentName());
			nodeChanges.setDescription(nodeRecord.getDescription());
			nodeChanges.setOwnerId(nodeRecord.getOwnerId());
			nodeChanges.setOrderNo(nodeRecord.getOrderNo());
			nodeChanges.setModificationContentTime(nodeRecord.getModificationContentTime());
			nodeChanges.setModificationUserId(nodeRecord.getModificationUserId());
			nodeChanges.setRawAttributes(nodeRecord.getRawAttributes());
			// DSL content takes precedence; raw content is written only when no DSL text came.
			if (dslContent != null)
				nodeChanges.setDslContent(dslContent);
			else
				nodeChanges.setContent(nodeContent);
			nodeChanges.setModificationAttributeTime(System.currentTimeMillis());
			nodeChanges.setReplId(replicaId);
			nodeChanges.setReplNodeId(receivingId);

			TableDescriptor nd = new TableDescriptor(nodeRecord.getId(), nodeRecord.getName(), nodeContent, dslContent);
			// A new table is compared to an empty descriptor, so all its columns are created.
			TableDescriptor od = isNewNode ? new TableDescriptor(nodeRecord.getId(), Empty.byteArray)
											: TableDescriptor.get(nodeRecord.getId());
			IntegerSet restructed = null;
			// Example: with SkipRestructureIfUnchanged on, an existing table whose content and DSL
			// match the cache is not restructured, restructed stays null and index work is
			// skipped.
			if (!Ini.SkipRestructureIfUnchanged || isNewNode
					|| !Arrays.equals(nodeContent, MtdEngine.getNodeContent(nodeRecord.getId()))
					|| !Strings.equals(dslContent, MtdEngine.getNodeDslContent(nodeRecord.getId()))) {
				restructed = restructTable(nd, od);
			}
			if (isNewNode) {
				MetadataNodeReader.createNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
						ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
			} else {
				// Existing tables are truncated before the node update when full replacement is on
				// and tag 30 announced data.
				if (replaceData && dataReplicationFollow) {
					DataReplicationApplyEngine.truncateTableRecords(ssContext, metabaseConnection,
							(TableNode) MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId()), receivingId,
							replicaId, ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
				}
				MetadataNodeReader.updateNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
						ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
			}
			// Commits everything pending on the metabase connection, including earlier nodes,
			// while keeping the connection open for the rest of the stage.
			metabaseConnection.commit();
			if (restructed != null)
				restructTableIndices(nd, od, restructed);
			// Forces the cache to load the node just committed.
			MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId());

			ProcessedTable table = new ProcessedTable(nodeRecord.getId(), nodeRecord.getParentId());
			table.content = nodeContent;
			table.dslContent = dslContent;
			table.tableName = nodeRecord.getName();
			table.contentReplicated = !isNewNode;
			processedTables.add(table);
		} catch (SQLException ex) {
			try {
				rollback(ex);
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			throw ex;
		} catch (Throwable ex) {
			try {
				rollback(ex);
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			throw InformException.wrap(ex);
		}
	}

	/**
	 * For tables it only moves the node to a new parent, when that parent exists and differs.
	 * Other nodes need an existing parent and are created or updated; an unchanged existing node
	 * is left alone. Failures roll back and are wrapped.
	 */
	private void flushMetadataNode() throws InformException {
		Core.logger.info("метаданные узла " + NumberConverter.doubleToString(nodeRecord.getId()));
		if (nodeChanges == null)
			nodeChanges = new MetadataNodeReader.NodeChanges();
		else
			nodeChanges.clear();

		try {
			if (nodeRecord.getType() == NodeType.TABLE) {
				double tableParentID = -1;
				ProcessedTable table = processedTables.get(nodeRecord.getId());
				// A processed table missing from processedTables took flushTableNode's
				// identical-node shortcut, so its current parent is read from the cache.
				if (table == null) {
					if (processedNodes.contains(nodeRecord.getId())) {
						tableParentID = MtdEngine.getValidTranslatedNode(nodeRecord.getId()).getParentId();
					} else if (syncChildrenNodes.contains(nodeRecord.getId())) {
						return;
					} else {
						throwInvalidReplicationStream(nodeMessage);
					}
				} else {
					tableParentID = table.parentId;
				}
				if (tableParentID == nodeRecord.getParentId())
					return;
				if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection))
					return;
				nodeChanges.setParentId(nodeRecord.getParentId());
				// Only the parent and replica id are written, so the table's other attributes stay
				// as the table stage left them.
				nodeChanges.setReplId(replicaId);
				MetadataNodeReader.updateNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
						ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
				return;
			}

			if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection))
				MtdEngine.throwDetailError("Вышестоящий узел не найден", nodeRecord.getParentId());
			Node oldNode = MtdEngine.getNode(nodeRecord.getId());

			boolean isNewNode = !MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getId(), metabaseConnection);
			if (isNewNode) {
				nodeChanges.setId(nodeRecord.getId());
				nodeChanges.setType(nodeRecord.getType());
				nodeChanges.setCreationTime(nodeRecord.getCreationTime());
			} else if (oldNode != null) {
				if (oldNode.isSame(nodeRecord) && oldNode instanceof BasicNode) {
					BasicNode.NodeContent oldContent = ((BasicNode)oldNode).getNodeContent(0, false);
					// Nothing is written when attributes and content already match the cached
					// node.
					if (Arrays.equals(oldContent.content, nodeContent) && Strings.equals(oldContent.dslContent, dslContent))
						return;
				}
				oldNode.lockBarrier(0);
			}
			nodeChanges.setParentId(nodeRecord.getParentId());
			nodeChanges.setName(nodeRecord.getName());
			nodeChanges.setIdentName(nodeRecord.getIdentName());
			nodeChanges.setDescription(nodeRecord.getDescription());
			nodeChanges.setOwnerId(nodeRecord.getOwnerId());
			nodeChanges.setOrderNo(nodeRecord.getOrderNo());
			nodeChanges.setModificationContentTime(nodeRecord.getModificationContentTime());
			nodeChanges.setModificationUserId(nodeRecord.getModificationUserId());
			nodeChanges.setRawAttributes(nodeRecord.getRawAttributes());
			if (dslContent != null)
				nodeChanges.setDslContent(dslContent);
			else
				nodeChanges.setContent(nodeContent);
			nodeChanges.setModificationAttributeTime(System.currentTimeMillis());
			nodeChanges.setReplId(replicaId);
			nodeChanges.setReplNodeId(receivingId);

			// Writing any of these node types requires security to be re-read at finalizeReplica.
			switch (nodeRecord.getType()) {
				case NodeType.USER:
				case NodeType.USER_GROUP:
				case NodeType.ROLE:
					securityChanged = true;
					break;
			}

			if (isNewNode) {
				MetadataNodeReader.createNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
						ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
			} else {
				MetadataNodeReader.updateNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
													ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
			}
		} catch (Throwable ex) {
			try {
				rollback(ex);
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Runs only for USER accounts. The node's existing raw attributes are rebuilt: incoming hash
	 * and salt tags replace old ones in place, other tags are copied through, and tags absent
	 * before are appended. The node is updated only if some value is new or different.
	 */
	private void flushAuthentication(TaggedReader in) throws IOException, InformException {
		AccountNode accountNode = MtdEngine.getValidAccountNode(nodeRecord.getId());
		// Fails if the id does not resolve to an account node; the type check then limits this to
		// users.
		if (accountNode.getType() != NodeType.USER)
			return;
		byte[] hash = null, salt = null, sha256Hash = null, sha256Salt = null;
		
		for ( ; in.next(); ) {
			int tag = in.getCurrentTag();
			switch (tag) {
				case 101:
					hash = in.getRaw();
					break;
				case 102:
					salt = in.getRaw();
					break;
				case 121:
					sha256Hash = in.getRaw();
					break;
				case 122:
					sha256Salt = in.getRaw();
					break;
			}
		}
		// only a complete MD5 (16-byte hash, 8-byte salt) or SHA-256 (32-byte hash, 16-byte salt) pair is applied
		if (!((hash != null && hash.length == 16 && salt != null && salt.length == 8)
				|| (sha256Hash != null && sha256Hash.length == 32 && sha256Salt != null && sha256Salt.length == 16)))
			return;
		
		TaggedReader oldAttr = new TaggedReader(accountNode.getRawAttributes());
		ByteArrayOutputStream newRawAttr = new ByteArrayOutputStream();
		TaggedWriter newAttr = new TaggedWriter(newRawAttr);
		boolean hashWritten = false, saltWritten = false, sha256HashWritten = false, sha256SaltWritten = false;
		while (oldAttr.next()) {
			int tag = oldAttr.getCurrentTag();
			switch (tag) {
				case 101:
					if (hash != null) {
						newAttr.putRaw(101, hash);
						hashWritten = true;
						// The old value is read after the new one is written; equality nulls the
						// field so an unchanged value does not force an update. The written flag
						// keeps it from being appended again.
						byte[] bin = oldAttr.getRaw();
						if (Arrays.equals(bin, hash))
							hash = null;
					}
					break;
				case 102:
					if (salt != null) {
						newAttr.putRaw(102, salt);
						saltWritten = true;
						byte[] bin = oldAttr.getRaw();
						if (Arrays.equals(bin, salt))
							salt = null;
					}
					break;
				case 121:
					if (sha256Hash != null) {
						newAttr.putRaw(121, sha256Hash);
						sha256HashWritten = true;
						byte[] bin = oldAttr.getRaw();
						if (Arrays.equals(bin, sha256Hash))
							sha256Hash = null;
					}
					break;
				case 122:
					if (sha256Salt != null) {
						newAttr.putRaw(122, sha256Salt);
						sha256SaltWritten = true;
						byte[] bin = oldAttr.getRaw();
						if (Arrays.equals(bin, sha256Salt))
							sha256Salt = null;
					}
					break;
				default:
					oldAttr.transferTag(newAttr);
			}
		}
		// Example: old attributes without tag 121 and an incoming SHA-256 pair append tags 121 and
		// 122 at the end.
		if (hash != null && !hashWritten)
			newAttr.putRaw(101, hash);
		if (salt != null && !saltWritten)
			newAttr.putRaw(102, salt);
		if (sha256Hash != null && !sha256HashWritten)
			newAttr.putRaw(121, sha256Hash);
		if (sha256Salt != null && !sha256SaltWritten)
			newAttr.putRaw(122, sha256Salt);
		// All four fields being null means every incoming value equalled the old one or was never
		// sent, so no update is made.
		if (hash == null && salt == null && sha256Hash == null && sha256Salt == null)
			return;

		newAttr.flush();
		if (nodeChanges == null)
			nodeChanges = new MetadataNodeReader.NodeChanges();
		else
			nodeChanges.clear();
		nodeChanges.setRawAttributes(newRawAttr.toByteArray());
		nodeChanges.setModificationAttributeTime(System.currentTimeMillis());

		try {
			MetadataNodeReader.updateNodeTransact(ssContext, nodeChanges, nodeRecord.getId(),
					ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection);
		} catch (Throwable ex) {
			try {
				rollback(ex);
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Marks security as changed when data arrives for the enabled users table. Once set, the flag
	 * is never cleared for this instance.
	 */
	private void checkSecurityChanging(double tableNodeId) throws IOException {
		if (securityChanged)
			return;
		if (usersTable == null)
			usersTable = new UsersTable();
		if (usersTable.enabled() && usersTable.getTableID() == tableNodeId)
			securityChanged = true;
	}
	
	/**
	 * Exceptions from updateProgress are logged by the caller and never stop the apply.
	 */
	public interface ProgressInfo {
		void updateProgress(String info) throws Exception;
	}

	/**
	 * The order in which a stream normally moves, although tags 16 to 18 can jump between the
	 * later stages.
	 */
	public enum Stage {
		INIT,
		CHECK_TABLE_STRUCT,
		TABLE_METADATA,
		METADATA,
		TABLE_DATA
	};

	private final Replication.ReplicaContext ssContext;
	private final double receivingId;
	/**
	 * Set by header tag 32 and used only in messages and logs.
	 */
	private double backReceivingId = 0;
	private final ServerSideHost ssHost;
	private TimeZoneHost timeZoneHost = null;
	private long replicaSize = 0;
	private String replicaFileName = null;
	private double replicantId;
	/**
	 * The record between tags 1 and 15; null outside that span.
	 */
	private NodeRecord nodeRecord = null;
	private final double defaultTableNodeParentId;
	private boolean dataReplicationFollow = false, deferredCheckConstraints = false;
	private byte[] nodeContent = null;
	private String dslContent = null;
	/**
	 * Reused by every flush and cleared before each use.
	 */
	private MetadataNodeReader.NodeChanges nodeChanges = null;
	private final AuditJournal.ReplicationParams audit;
	private Stage stage;
	private final AbstractConnectionManager connectionManager;
	/**
	 * Open from the start of process() until commit closes it; null after a commit or rollback.
	 */
	private DatabaseConnection metabaseConnection;
	private TableDataIO tableData = null;
	private TableDataIO.Upload upload = null;
	private UploadParams uploadParams = null;
	/**
	 * Every node id flushed or given authentication in this replica; used for skipping duplicates
	 * and sparing nodes from deletion.
	 */
	private final DoubleSet processedNodes = new DoubleSet();
	/**
	 * Children queued by tag 14; filtered against processedNodes at each commit.
	 */
	private final DoubleSet nodesToDelete = new DoubleSet();
	/**
	 * Parents whose child lists arrived in tag 14.
	 */
	private final DoubleSet syncChildrenNodes = new DoubleSet();
	private final DoubleHash<ProcessedTable> processedTables = new DoubleHash<>();
	private String auditComment = null;
	/**
	 * Counts node writes and deletions since the last commit or rollback.
	 */
	private int mtdChangeCount = 0;
	/**
	 * Accumulated over the replica; finalizeReplica resets it after writing the audit record.
	 */
	private int commitCount;
	private double replicaId = 0;
	private double processingNodeId = 0;
	private final ProgressInfo progressInfo;
	private boolean lockReplica = false;
	/**
	 * Bit set of the header facts required by checkInitState.
	 */
	private int initSate = 0;
	private boolean replaceData = false;
	/**
	 * True once a failure has been journaled since the last commit or process start.
	 */
	private boolean rollbackRegistered = false;
	private boolean securityChanged;
	private UsersTable usersTable = null;
	private boolean needUpdateMtdCache = false;
	/**
	 * Stamped at stage changes and commits.
	 */
	public long startTime;
	long metadataTime, dataTime, endTime;
	/**
	 * Set by tag 99 and cleared by header tags 20, 26 and 27, so a new header requires a new end
	 * tag.
	 */
	private boolean wasEndOfReplica = false;
	/**
	 * Description of the replica built at tag 26; attached to every apply error.
	 */
	private String nodeMessage;

	private static final String INVALID_REPLICATION = "Реплика повреждена или имеет новый формат";

	private static final int INIT_STATE_RECEIVER_CHECKED = 0x00000001,
						INIT_STATE_REPLICA_ID_RECEIVED = 0x00000002,
						INIT_STATE_REPLICA_NODE_RECEIVED = 0x00000004,
						INIT_STATE_CHECKED = 0x00000008;
	
}
