/*
 * Exports one metadata node for replication. It first checks that a non-admin user may write pex
 * files, then parses the download parameters. It writes a tagged result holding the server time
 * zone offset, a fixed binary node header and, when requested, the node's attributes with an
 * optional pin id. Table data is not sent here, and asking for it on a table node fails.
 */
package inform.agent.replication.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.replication.DownloadParams;

public class DownloadNode extends Request
{
	public DownloadNode(RequestHeader rq)
	{
		super(rq, RequestDuration.MIDDLE);
	}

	@Override
	public void execute()
	throws Throwable
	{
		// Admins skip the check; other users need canWritePex in their user interface settings.
		if (security().role() != UserRole.ADMIN) {
			AccountNode.UserInterface ui = security().getUserInterface();
			if (!ui.canWritePex) {
				double userId = getUserID();
				String userName = MtdEngine.tryGetUserName(userId);
				throw new InformException("Пользователю " + userName + " [" + NumberConverter.doubleToString(userId) + "] запрещено выгружать в пекс");
			}
		}

		TaggedReader in = createRequestContentReader();
		DownloadParams params = new DownloadParams();
		params.parse(in);

		RequestResult result = new RequestResult(this);

			TaggedWriter out = result.getWriter();
			out.putInt32(22, DateTime.serverZoneOffset());
		double requestNodeId = getNodeID();
		Node node = MtdEngine.getValidNodeSync(ssContext, requestNodeId);
		ByteArrayOutputStream tagNodeHeader = new ByteArrayOutputStream();
		// The header is 24 little-endian bytes: an 8-byte id, an 8-byte parent id, a 4-byte type,
		// then a 4-byte zero.
		LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(tagNodeHeader);
		data.writeDouble(node.getId());
		data.writeDouble(node.getParentId());
		data.writeInt(node.getType());
		data.writeInt(0);
		data.flush();
		out.putRaw(TAG_DOWNLOAD_NODE_NODE_HEADER, tagNodeHeader);
		if (params.isProcessAttributes()) {
			ByteArrayOutputStream attributes = new ByteArrayOutputStream();
			TaggedWriter writer = new TaggedWriter(attributes);
				writer.putInt32(123, DateTime.serverZoneOffset());
				// The node writes its attributes into a nested tagged stream under tag 13 using
				// its own metabase connector. The connector is committed only when storing
				// succeeds and is closed in either case. A non-zero returned pin id is sent as tag
				// 19.
				Connector.Metabase connector = new Connector.Metabase();
				try {
					double pinId = node.replicationStore(writer, 13, connector, client());
					connector.commit();
					if (pinId != 0) {
						out.putDouble(TAG_DOWNLOAD_NODE_NODE_PIN_ID, pinId);
					}
				}
				finally {
					connector.close();
				}
			writer.flush();
			out.putInt32(22, DateTime.serverZoneOffset());
			out.putRaw(TAG_DOWNLOAD_NODE_ATTRIBUTE_CONTENT, attributes);
		}

		// 12 - тип узла таблицы
		if (node.getType() == NodeType.TABLE && params.getProcessData() != 0) {
			throw new IllegalStateException("Загрузка данных должна выполняться отдельным запросом");
		}

		result.sendResult();
	}

	private static final int TAG_DOWNLOAD_NODE_NODE_HEADER             = 1;
	private static final int TAG_DOWNLOAD_NODE_ATTRIBUTE_CONTENT        = 2;
	private static final int TAG_DOWNLOAD_NODE_NODE_PIN_ID = 19;
}
