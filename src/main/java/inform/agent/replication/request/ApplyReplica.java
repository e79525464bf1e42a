/*
 * Receives a compressed replica from the client in chunks, applies it to the receiving node
 * through ReplicationApplyEngine and returns an optional audit id. execute builds a label for the
 * node and creates the engine. It then passes the request body and every later input chunk to
 * processInputChunk, which inflates each chunk separately. The engine calls back updateProgress,
 * which streams consumed byte counts and messages to the client. On failure the engine is rolled
 * back and the error is rethrown with the node label and any stop or cancel reasons.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.ApplyException;
import inform.agent.replication.ReceivingTable;
import inform.agent.replication.ReplicationApplyEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

public class ApplyReplica extends Request
implements ReplicationApplyEngine.ProgressInfo
{
	/**
	 * Параметр отправляется периодически для отображения в клиенте прогрессе накатывания реплики.
	 * Содержит текущее количество обработанных байт со стороны агента.
	 * Типы: i64
	 */
	public static final int TAG_APPLY_PROGRESS = 1;

	/**
	 * Параметр отправляется клиенту для отображения сообщения в панели загрузки.
	 * Типы: String
	 */
	public static final int TAG_APPLY_MESSAGE = 2;

	private ReplicationApplyEngine applier;

	/**
	 * Label of the form "[id] title", used in log lines and in errors rethrown from execute and
	 * processInputChunk.
	 */
	private String nodeMessage;

	public ApplyReplica(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
		setChunkedInput();
	}

	@Override
	public void execute()
	throws Throwable
	{
        if (Ini.ReadonlyMode){
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

		double receivingId = getNodeID();
		ReceivingTable receivingTable = new ReceivingTable();
		String receivingTitle = "";
		// A row in the receiving table takes precedence, and its second field holds the title. An
		// empty title falls back to the bracketed id: id 5 gives "[5]". Without a row, the node
		// must exist in metadata with IMPORT type.
		SqlParameter[] receivingFields = receivingTable.select(ssContext, receivingId);
		if (receivingFields != null) {
			SqlParameter field = receivingFields[1];
			if (field != null) receivingTitle = field.getString();
			if (Strings.isVoid(receivingTitle)) {
				receivingTitle = "[" + NumberConverter.doubleToString(receivingId) + "]";
			}
		}
		else {
			Node receiving = MtdEngine.getNode(receivingId);
			// 23 - тип узла приема репликации
			if (receiving == null || receiving.getType() != NodeType.IMPORT)
				MtdEngine.throwDetailError("Не найден узел приема репликации", receivingId);

			receivingTitle = receiving.getName();
		}
		nodeMessage = "[" + NumberConverter.doubleToString(receivingId) + "] " + receivingTitle;

		long startTime = System.currentTimeMillis();
		Core.logger.info("--- Начало приема реплики {}", nodeMessage);

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		applier = new ReplicationApplyEngine(ssContext, receivingId, this, this);
		try {
			// The first portion arrives inside the request itself and must be applied before the
			// chunks that follow.
			processInputChunk(getRequestContent());
			processChunkedInput();
			// processedBytes is the total compressed size received. A non-zero audit id is
			// returned under tag 12; otherwise the result is empty.
			double auditId = applier.finalizeReplica(processedBytes, null);
			if (auditId != 0) {
				TaggedWriter out = new TaggedWriter(result);
				out.putDouble(12, auditId);
				out.flush();
				result.flush();
			}
			Core.logger.info("--- Завершение приема реплики {} replicaId: {}", nodeMessage, NumberConverter.doubleToString(applier.getReplicaId()));
			Core.logger.info("Время выполнения реплики {}", System.currentTimeMillis() - startTime);
            if (logReplFile != null) logReplFile.delete();
		}
		catch (Throwable ex) {
			String reason = null;
			// Joins the agent stop reason and this request's cancel reason with a newline. A
			// failure while reading them is only logged, so the original error still propagates.
			try {
				String coreReason = Core.getAgentStopReason();
				String thisReason = getCancelReason();
				if (coreReason != null) reason = coreReason;
				if (thisReason != null) {
					if (reason != null) reason = reason + "\n" + thisReason; else reason = thisReason;
				}
			}
			catch (Throwable e) {
				Core.logger.error(null, e);
			}
			Core.logger.info("--- Ошибка при приеме реплики {} {} replicaId: {}\n node: {} stage: {} {}",
					nodeMessage, reason, NumberConverter.doubleToString(applier.getReplicaId()),
					NumberConverter.doubleToString(applier.getProcessingNodeId()), applier.getStage(), ex);
			try {
				applier.rollback(ex);
			}
			catch (Throwable e) {
				Core.logger.error(null, e);
			}

			throw ApplyException.remake(reason, nodeMessage, ex);
		}
		finally {
			applier.close();
        }

		sendResult(result.internalBuffer(), result.size());
	}

	/**
	 * Appends the raw compressed chunk, tagged TAG_APPLY_PROGRESS, to replica-<replicaId>.bin in
	 * the log folder, creating the file on first use. Write errors are logged rather than thrown,
	 * so saving does not interrupt the apply.
	 */
	private void storeToFile(byte[] chunk) {
		idle();
        try {
			if (logReplFile == null) {
				logReplFile = new File(Ini.LogFolderPath, "replica-" + NumberConverter.doubleToString(applier.getReplicaId()) + ".bin");
			}
			try (FileOutputStream fileOutputStream = new FileOutputStream(logReplFile, true)){
				TaggedWriter out = new TaggedWriter(fileOutputStream);
				out.putRaw(TAG_APPLY_PROGRESS, chunk);
				out.flush();
			}
		}
		catch (Throwable ex) {
			Core.logger.error(null, ex);
		}
	}

	@Override
	protected void processInputChunk(byte[] chunk)
	throws InformException, SQLException, IOException
	{
		if (chunk == null || chunk.length == 0) return;

		// Each chunk is inflated as its own stream. processedBytes counts compressed bytes, and
		// input is kept so updateProgress can see how much of the current chunk is still unread.
		processedBytes += chunk.length;
		input = new ByteArrayInputStream(chunk);
		InflaterInputStream compression = new InflaterInputStream(input);

		try {
			idle();
			applier.process(new TaggedReader(compression));
			if (Ini.ReplSaveStream) storeToFile(chunk);
		}
		catch (Throwable ex) {
			// The failing chunk is saved too, so the stored copy ends with the data that caused
			// the error.
			if (Ini.ReplSaveStream) storeToFile(chunk);

			throw ApplyException.remake(null, nodeMessage, ex);
		}
	}

	private ByteArrayInputStream input = null;

	private long processedBytes = 0;

	private final ByteArrayOutputStream result = new ByteArrayOutputStream();

	private final TaggedWriter out = new TaggedWriter(result);

	private File logReplFile = null;

	@Override
	public void updateProgress(String msg)
	throws Exception
	{
		if (msg != null) out.putString(TAG_APPLY_MESSAGE, msg);
		// Progress is the number of compressed bytes consumed. For example, after chunks of 600
		// and 400 bytes with 150 bytes of the second still unread, progress is 1000 - 150 = 850.
		long progress = processedBytes;
		if (input != null) progress -= input.available();
		out.putLong(TAG_APPLY_PROGRESS, progress);
		out.flush();
		sendChunk(result.internalBuffer(), result.size());
		// Buffer and writer are reset so each chunk carries only this update.
		result.reset();
		out.reset(result);
	}
}
