/*
 * Reports a node type for the request's node. It is IMPORT when the receiving table has a row for
 * the id; otherwise it is the type of the metadata node.
 */
package inform.agent.replication.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.replication.ReceivingTable;

public class CheckReplicationReceiver extends Request
{
	public CheckReplicationReceiver(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute()
			throws Throwable
	{
		double receivingId = getNodeID();
		ReceivingTable receivingTable = new ReceivingTable();
		// 23 - тип узла приема репликации
		int nodeType = NodeType.IMPORT;
		// Metadata is consulted only for ids without a receiving-table row.
		if (receivingTable.select(ssContext, receivingId) == null) {
			Node node = MtdEngine.getValidNode(receivingId);
			nodeType = node.getType();
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// The type is sent as a 32-bit int under tag 2.
		out.putInt32(TAG_NODE_TYPE, nodeType);
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	private static final int TAG_NODE_TYPE = 2;
}
