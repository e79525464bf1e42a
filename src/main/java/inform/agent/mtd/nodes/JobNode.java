package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Job node (type 51). The scheduler reads its content from the metabase itself, so the node needs
 * no behaviour beyond BasicNode.
 */
public class JobNode extends BasicNode {
	public JobNode(NodeRecord record) {
		super(record);
	}
}
