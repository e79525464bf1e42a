package inform.agent.mtd;

import inform.agent.mtd.nodes.Node;

/**
 * Copy of a changed node row read by a sync, together with the cached node it replaces, so the
 * old parent can still be told about the move.
 */
public class SyncNodeRecord extends NodeRecord
{
	public final Node node;

	public SyncNodeRecord(Node node, NodeRecord r)
	{
		// node is the cached node before this row replaces it.
		super(r);
		this.node = node;
	}
}
