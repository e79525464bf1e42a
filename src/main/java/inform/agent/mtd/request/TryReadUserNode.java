/*
 * Checks that a user, group or role node can be loaded from the metabase without using the shared
 * metadata cache. It reads the raw node record over a privileged connection and rejects other node
 * types with a detail error. It builds the account node and loads its attributes into a fresh
 * MtdCache, then calls checkLoaded. Success sends an empty result, and a failure surfaces as an
 * exception.
 */
package inform.agent.mtd.request;

import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.AccountNode;

public class TryReadUserNode extends Request {
	public TryReadUserNode(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override public void execute() throws Throwable {
		DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("rq:TryReadUserNode");
		try {
			NodeRecord nodeRecord = new NodeRecord();
			// When no record exists for the id, no check runs and an empty result is still sent.
			if (MetadataNodeReader.loadNodeRecord(null, connection, getNodeID(), nodeRecord)) {
				// only user and group node types are accepted
				switch (nodeRecord.getType()) {
				case NodeType.USER:
				case NodeType.USER_GROUP:
				case NodeType.ROLE:
					break;
				default:
					MtdEngine.throwDetailError("Пользователь или группа не найдены", getNodeID());
				}

				AccountNode node = (AccountNode) MtdCache.createNodeInstance(nodeRecord);
				if (!nodeRecord.isAttributesEmpty()) {
					// A record with no attributes skips loading but still reaches checkLoaded.
					node.load(new MtdCache(), nodeRecord.createAttributesReader());
				}
				node.checkLoaded();
			}
		} finally {
			connection.close();
		}
		sendResult();
	}
}
