/*
 * Answers a tagged stream of per-node commands, sending each node's result as its own chunk.
 * execute reads tags in order. A kind tag selects the operation and clears the options; translate,
 * checksum and size tags set options; each node-id tag runs the operation at once and then clears
 * kind and options. Every result goes through the shared writer and is flushed with sendChunk. A
 * failure on one node is logged and sent as that node's error chunk, and may end the loop. A
 * read-only metabase connector is opened on first need and closed when execute finishes.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DslRuntime;
import inform.common.Empty;

import java.util.zip.Adler32;

/**
 * Массовое возвращение контента объектов метабазы.
 * 
 */
public class GetMultipleNodeContents extends Request {

	/**
	 * Values of the kind tag; with any other kind, a node-id tag only resets the state.
	 */
	private static final int GMNC_KIND_CONTENT = 1;
	private static final int GMNC_KIND_CONTENT_IF_MODIFIED = 2;
	private static final int GMNC_KIND_CONF = 3;
	private static final int GMNC_KIND_NODE_INFO = 4;

	/**
	 * Tags read from the request content, one command group after another.
	 */
	private static final int TAG_GMNC_KIND = 1;
	private static final int TAG_GMNC_TRANSLATE = 2;
	private static final int TAG_GMNC_CONTENT_ADLER32 = 3;
	private static final int TAG_GMNC_CONTENT_SIZE = 4;
	private static final int TAG_GMNC_NODE_ID = 5;

	/**
	 * Tags written into result chunks; each chunk begins with an id tag for the node it answers.
	 */
	private static final int TAG_GMNC_RESULT_NODE_ID = 1;
	private static final int TAG_GMNC_RESULT_CONTENT_UNCHANGED = 2;
	private static final int TAG_GMNC_RESULT_CONTENT = 3;
	private static final int TAG_GMNC_RESULT_CONTENT_TIME = 4;
	private static final int TAG_GMNC_RESULT_NODE_INFO_ID = 5;
	private static final int TAG_GMNC_RESULT_NODE_INFO = 6;
	private static final int TAG_GMNC_RESULT_ERROR_TEXT = 7;
	private static final int TAG_GMNC_RESULT_ERROR_DETAILING = 8;
	private static final int TAG_GMNC_RESULT_TRANSLATED_NODE_ID = 9;
	private static final int TAG_GMNC_RESULT_REAL_NODE_ID = 10;

	public GetMultipleNodeContents(RequestHeader rq, boolean typedContent) {
		super(rq, RequestDuration.NORMAL);

		this.typedContent = typedContent;
		// All chunks of one request share this result and its writer, so each sendChunk flushes
		// what the current node wrote.
		requestResult = new RequestResult(this, 8192);
		out = requestResult.getWriter();
	}

	/**
	 * A zero time means no time is known and the time tag is left out; folders reach here with 0.
	 */
	void returnContentUnchanged(long contentTime) throws Exception {
		if (typedContent && translate)
			out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
		else
			out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
		if (contentTime != 0)
			out.putInt64(TAG_GMNC_RESULT_CONTENT_TIME, contentTime);
		out.putEmpty(TAG_GMNC_RESULT_CONTENT_UNCHANGED);
		requestResult.sendChunk();
	}

	void returnContent(double realNodeId, byte[] content, long contentTime) throws Exception {
		if (typedContent && translate)
			out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
		else
			out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
		// Added only when the node was resolved to a different real node, e.g. requested 15.0
		// resolving to 42.0 adds tag 10 with 42.0; sendConf passes nodeId itself, so it never adds
		// it.
		if (nodeId != realNodeId)
			out.putDouble(TAG_GMNC_RESULT_REAL_NODE_ID, realNodeId);
		if (contentTime != 0)
			out.putInt64(TAG_GMNC_RESULT_CONTENT_TIME, contentTime);
		out.putRaw(TAG_GMNC_RESULT_CONTENT, content);
		requestResult.sendChunk();
	}

	/**
	 * Error chunk keyed the same way as a content chunk, so the client can match it to the failed
	 * node.
	 */
	void sendContentError(String message, String detailing) throws Exception {
		if (typedContent && translate)
			out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
		else
			out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
		out.putString(TAG_GMNC_RESULT_ERROR_TEXT, message);
		out.putString(TAG_GMNC_RESULT_ERROR_DETAILING, detailing);
		requestResult.sendChunk();
	}

	private void returnNodeInfo(BasicNode node) throws Exception {
		// Created lazily and shared with sendConf; closed in the finally of execute.
		if (connector == null) {
			connector = new Connector.Metabase();
			connector.markAsReadonly();
		}
		ByteArrayOutputStream resultNodeInfo = new ByteArrayOutputStream();
		TaggedWriter outNodeInfo = new TaggedWriter(resultNodeInfo);
		Node.NodeInfoArg arg = new Node.NodeInfoArg(connector, security(), null, outNodeInfo);
		arg.options = 0;
		node.getNodeInfo(arg);
		outNodeInfo.flush();

		// Keyed by the requested id, even when the info describes the resolved real node.
		out.putDouble(TAG_GMNC_RESULT_NODE_INFO_ID, nodeId);
		out.putRaw(TAG_GMNC_RESULT_NODE_INFO, resultNodeInfo);
		requestResult.sendChunk();
	}

	private void sendContent() throws Exception {
		BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
		// Access is checked on the resolved node: EXECUTE when translating, READ otherwise.
		checkAccess(node, translate ? AccessMask.EXECUTE : AccessMask.READ);

		// Folders have no content, so for them this kind yields only the info chunk; other nodes
		// get a content chunk followed by an info chunk.
		if (node.getType() != NodeType.FOLDER) {
			// запрошено размещение контента
			BasicNode.NodeContent nodeContent = node.getNodeContent(0.0, true);
			if (translate) {
				returnContent(node.getId(), GetNodeContent.translateContent(this, nodeContent.content, true),
						nodeContent.lastContentTime);
			} else {
				// Without translation, DSL content is rendered by DslRuntime, and plain content is
				// sent as stored.
				if (nodeContent.dslContent != null) {
					returnContent(node.getId(), DslRuntime.getContent(this, node, nodeContent.dslContent),
							nodeContent.lastContentTime);
				} else {
					// возврат без заморочек что-то перекодировать на сервере
					returnContent(node.getId(), nodeContent.content, nodeContent.lastContentTime);
				}
			}
		}

		// запрошена отсылка информации об объекте (то есть всегда)
		returnNodeInfo(node);
	}

	/**
	 * Sends only the info chunk for the resolved node.
	 */
	private void sendNodeInfo() throws Exception {
		BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
		returnNodeInfo(node);
	}

	private void sendContentIfModified() throws Exception {
		BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
		checkAccess(node, translate ? AccessMask.EXECUTE : AccessMask.READ);

		// A folder is always answered as unchanged, with time 0, so no time tag is written.
		if (node.getType() == NodeType.FOLDER)
			// нечего возвращать
			returnContentUnchanged(0);
		else {
			BasicNode.NodeContent nodeContent = node.getNodeContent(0.0, true);
			byte[] content = Empty.byteArray;
			if (translate) {
				content = GetNodeContent.translateContent(this, nodeContent.content, true);
			} else {
				if (nodeContent.dslContent != null)
					content = DslRuntime.getContent(this, node, nodeContent.dslContent);
				else
					content = nodeContent.content;
			}
			// Sizes are compared first: client size 100 against content of 120 bytes is a change
			// without computing a checksum; only equal sizes lead to the Adler-32 comparison.
			boolean modified = content.length != clientSize;
			if (!modified) {
				// размеры контента совпали - сравнить контрольные суммы
				Adler32 crc = new Adler32();
				crc.update(content, 0, content.length);
				// clientAdler32 holds the unsigned value, matching the range of getValue.
				modified = clientAdler32 != crc.getValue();
			}
			if (modified)
				// контент модифицировался
				returnContent(node.getId(), content, nodeContent.lastContentTime);
			else
				// контент не изменился
				returnContentUnchanged(nodeContent.lastContentTime);
		}
	}

	private void sendConf() throws Exception {
		if (connector == null) {
			connector = new Connector.Metabase();
			connector.markAsReadonly();
		}
		// The configuration is read through the connector, and commit ends that read before the
		// reply is built.
		MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(nodeId, connector.connection());
		connector.commit();
		// Time 0 leaves out the time tag, and nodeId passed as real id leaves out the real-id tag.
		returnContent(nodeId, conf.content, 0L);
	}

	@Override
	public void execute() throws Throwable {
		try {
			// Set from analyzeThrowable; since next() is called before the flag is checked, one
			// more tag is read before the loop stops.
			boolean interrupted = false;
			TaggedReader in = createRequestContentReader();
			while (in.next() && !interrupted) {
				switch (in.getCurrentTag()) {
				case TAG_GMNC_KIND:
					// режим работы команды
					kind = in.getInt();
					// сбросить значения опций
					nodeId = 0.0;
					// Options from the previous group must not carry over to the new kind.
					translate = false;
					clientAdler32 = 0;
					clientSize = 0;
					break;

				case TAG_GMNC_TRANSLATE:
					// запрошено размещение контента после его трансляции
					translate = true;
					break;

				case TAG_GMNC_CONTENT_ADLER32:
					// контрольная сумма (Адлер-32) контента, имеющегося у клиента; если размер и контрольная
					// сумма совпали с текущим контентом, возвращается тег CONTENT_UNCHANGED, иначе новый контент
					clientAdler32 = in.getInt() & 0xFFFFFFFFL;
					break;

				case TAG_GMNC_CONTENT_SIZE:
					// см. #TAG_GMNC_CONTENT_ADLER32
					clientSize = in.getInt();
					break;

				case TAG_GMNC_NODE_ID:
					// идентификатор объекта, перейти к выполнению
					// операции над INFORM-объектом
					nodeId = in.getDouble();

					try {
						switch (kind) {
						case GMNC_KIND_CONTENT:
							sendContent();
							break;
						case GMNC_KIND_NODE_INFO:
							sendNodeInfo();
							break;
						case GMNC_KIND_CONTENT_IF_MODIFIED:
							sendContentIfModified();
							break;
						case GMNC_KIND_CONF:
							sendConf();
							break;
						}
					} catch (Throwable ex) {
						Core.logger.error(null, ex);
						AnalyzeThrowable analyze = new AnalyzeThrowable();
						interrupted = analyzeThrowable(ex, analyze);

						// отослать ошибку, если ошибка не отослана,
						// то последствие угадать трудно :-(
						sendContentError(analyze.message, analyze.detailing);
					}

					// переинициализация параметров после операции над
					// объектом
					kind = 0;
					nodeId = 0.0;
					translate = false;
					clientAdler32 = 0;
					clientSize = 0;
				}
			}
		} finally {
			// A connector exists only if returnNodeInfo or sendConf ran.
			if (connector != null)
				connector.close();
		}
	}

	/**
	 * Per-node command state, filled from tags and reset after each node id.
	 */
	private int kind = 0;
	private double nodeId = 0.0;
	private boolean translate = false;
	private long clientAdler32 = 0;
	private int clientSize = 0;
	private Connector.Metabase connector = null;

	private final RequestResult requestResult;
	private final TaggedWriter out;

	private final boolean typedContent;
}
