/*
 * Node type that adds nothing to BasicNode beyond its constructor.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

public class WebFormNode extends BasicNode {
	public WebFormNode(NodeRecord record) {
		super(record);
	}
}
