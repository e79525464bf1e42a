/*
 * Handles a request to run a server task module. It reads the request's tagged content and builds
 * a ServerTask, loading it from node content carried in the request or otherwise from metadata. It
 * runs the script and the onExecute handler, refuses to commit while modified rows remain,
 * commits, and then encodes the handler's return value and return parameters. Cleanup runs before
 * anything is sent: node close, connection release, context exit, then the audit event.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.RequestHeader;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ServerTaskRequest extends ScriptableRequest {

	private static final int TAG_SERVER_TASK_MODIFIED_CONSTANTS = 1;
	private static final int TAG_SERVER_TASK_NODE_CONTENT = 2;
	public static final int TAG_SERVER_TASK_RESULT = 3;
	private static final int TAG_SERVER_TASK_DATASOURCE_PROFILE = 4;

	private byte[] constantsContent = null;
	private byte[] inputParametersContent = null;
	private StringBuilder logLine = new StringBuilder();

	public ServerTaskRequest(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		double nodeID = getTranslatedNodeID();

		Node requestNode = MtdEngine.getNode(nodeID);

		AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
		AuditJournal.EventParams audit = null;
		// Auditing happens only when the events journal is enabled and the metadata node exists
		// and asks for event auditing.
		if (journal.isEnabled() && (requestNode != null) && requestNode.isAuditEvents()) {
			audit = new AuditJournal.EventParams();
			audit.userId = getUserID();
			audit.loginId = getSessionID();
			audit.startTime = System.currentTimeMillis();
			audit.code = 3;
			audit.nodeId = nodeID;
		}

		Context cx = Core.asmoJsContextFactory.enterContext();

		AbstractConnectionManager dbManager = null;
		ByteArrayOutputStream result;

		try {
			// Captured for the request's session; it is released in the outer finally, where
			// release errors are logged rather than thrown.
			dbManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:ServerTaskRequest");
			// A node id of 0 means there is no metadata node; error messages then omit the node
			// name.
			Node nodeInfo = nodeID == 0 ? null : MtdEngine.getValidNode(nodeID);
			final ServerTask node = new ServerTask(ssContext, nodeID, this, dbManager, null);

			try {
				topLevelScope = ScriptableRequest.createTopLevelScope(cx, node, this, dbManager);

				// The first pass collects modified constants, the profile flag and input parameter
				// values; a second, fresh reader then searches for embedded node content.
				loadRequestContent(node, createRequestContentReader());

				if (constantsContent != null) {
					node.setConstantsContent(constantsContent);
				}
				byte[] content = getServerTaskFromRequestContent(createRequestContentReader());
				if (content != null) {
					// Content shipped in the request takes precedence over metadata and disables
					// auditing for this run. With neither content nor a metadata node, the task is
					// never loaded.
					node.load(new TaggedReader(new ByteArrayInputStream(content), content.length));
					audit = null;
				}
				else if (nodeInfo != null) {
					node.load();
				}

				if (inputParametersContent != null) {
					node.getParameters().loadParametersValues(node.getConstants(), new TaggedReader(inputParametersContent), this);
				}
				setServerSideExecutable(node);
				node.setParentScope(getTopLevelScope());
				setConstants(node.getConstants());
				Object scriptResult = Undefined.instance;
				node.executeScript(cx);


				if ((node.getOnExecute() == null) || (node.getOnExecute().length() <= 0))
					throw new InformException(String.format("Не назначен обработчик события onExecute%s", (nodeInfo == null) ? "" : (" для " + nodeInfo.toLogString())));

				scriptResult = ScriptableObject.callMethod(node, node.getOnExecute(), Context.emptyArgs);

				// Rows still modified after the handler abort the request instead of being
				// committed. The message lists each distinct table node id once and switches to
				// the plural wording when there is more than one.
				if (dbManager.hasModifications()) {
					StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
					if (nodeInfo != null) {
						message.append(nodeInfo.toLogString());
					}
					Set<Double> dsIds = new HashSet<>();
					String delimiter = "";
					for (Row r : dbManager.getModifiedRows()) {
						dsIds.add(r.getTableDescriptor().getNodeId());
					}
					if (dsIds.size() > 1) {
						message.append(" в таблицах ");
					}
					else {
						message.append(" в таблице ");
					}
					for (Double dsId : dsIds) {
						message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
						delimiter = ", ";
					}
					throw new InformException(message.toString());
				}
				dbManager.commit();

				// Text buffered by appendToLog is written as a single log line, and only after a
				// successful commit.
				if (logLine.length() > 0) {
					writeLogLine(logLine.toString());
				}

				result = prepareParametersAsResult(node, scriptResult);
			}
			finally {
				node.close();
			}
		}
		catch(Throwable ex) {
			// Failures are noted in the audit remark and rethrown unchanged.
			if (audit != null) {
				audit.remark = "Error: " + ex.toString();
			}
			throw ex;
		}
		finally {

			try {
				if (dbManager != null)
					dbManager.release();
			}
			catch (Throwable ex) {
				Core.logger.error(null, ex);
			}

			try {
				Context.exit();
			}
			catch (Throwable ex) {
				Core.logger.error(null, ex);
			}

			// Stop time and registration happen on success and failure alike, after the connection
			// is released.
			if (audit != null) {
				audit.stopTime = System.currentTimeMillis();
				journal.registrateEvent(ssContext, audit);
			}
		}
		// A null result means neither a script result nor return parameters, so a reply without
		// payload is sent.
		if (result != null) {
			sendResult(result.toByteArray());
		}
		else {
			sendResult();
		}
	}

	/**
	 * Scans tags until tag 0 or the first node-content tag and returns that tag's sub-stream
	 * bytes, or null when it is absent.
	 */
	private byte[] getServerTaskFromRequestContent(TaggedReader reader) throws IOException, TaggedReaderException {

		byte[] result = null;
		int tag;

		do {

			tag = reader.getNextTag();
			if (tag == TAG_SERVER_TASK_NODE_CONTENT) {
				result = reader.getSubStreamData();
				break;
			}
		} while (tag != 0);
		return result;
	}

	/**
	 * Reads every tag up to tag 0; tags not listed are not acted on, and a repeated tag overwrites
	 * the earlier value.
	 */
	private void loadRequestContent(Task task, TaggedReader reader) throws IOException, TaggedReaderException {
		int tag;

		do {

			tag = reader.getNextTag();
			switch (tag) {

				case TAG_SERVER_TASK_MODIFIED_CONSTANTS:
					constantsContent = reader.getSubStreamData();
					break;
				case ServerTaskRequest.TAG_SERVER_TASK_DATASOURCE_PROFILE:
					task.setDatasourceProfile();
					break;
				case 153:
					inputParametersContent = reader.getSubStreamData();
					break;
			}
		} while (tag != 0);
	}

	/**
	 * Return parameters are written to a separate buffer first, so the outer writer is only
	 * created when there is something to send. When the script returned a value that serialises to
	 * nothing and there are no return parameters, an empty, non-null stream comes back. Any
	 * profile text goes out as a request-state message, not in the result.
	 */
	private ByteArrayOutputStream prepareParametersAsResult(ServerTask node, Object scriptResult) throws Exception {

		boolean hasReturnParams = false;
		ByteArrayOutputStream subOut = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(subOut);
		for (Parameter p : node.getParameters().values()) {
			if (p.returnValue()) {
				hasReturnParams = true;
				node.getParameters().storeParameter(subWriter, p, true);
			}
		}
		subWriter.flush();

		ByteArrayOutputStream out = null;
		TaggedWriter writer = null;

		if (hasReturnParams || (scriptResult != Undefined.instance)) {
			out = new ByteArrayOutputStream();
			writer = new TaggedWriter(out);
		}

		if (scriptResult != Undefined.instance) {
			byte[] r = TaggedIOLibrary.serializeObject(scriptResult);
			if ((r != null) && (r.length != 0)) {
				writer.putRaw(TAG_SERVER_TASK_RESULT, r);
			}
		}

		if (hasReturnParams) {
			// Return parameters are sent as an empty 153 marker followed by the nested block under
			// tag 202.
			writer.putEmpty(153);
			writer.putRaw(202, subOut);
			writer.flush();
		}

		if (writer != null) {
			writer.flush();
		}

		String profile = node.getProfile();
		if (profile != null) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(o);
			w.putAnsi(13, profile);
			w.flush();
			sendRequestState(o.internalBuffer(), o.size());
		}

		return out;
	}

	/**
	 * Buffers the text instead of logging it, so execute can write it once after the commit.
	 */
	@Override
	public void appendToLog(String msg) throws Exception {
		logLine.append(msg);
	}
}
