package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.util.Arrays;

/**
 * Node 9, "lost and found". Besides its own children it lists the nodes whose parent is missing
 * from the tree or is not a folder, the nodes that Node.getNodeIDPath places under it.
 */
public class LostFoundNode extends SystemNode {

	public LostFoundNode(NodeRecord record) {
		super(record);
	}

	@Override
	public double[] getChildren(Connector connector) throws InformException {
		double[] children = getChildrenCache();
		if (children == null) {
			children = append(super.getChildren(connector), MtdEngine.getMtdCache().getNodes().getLostNodes());
			setChildrenCache(children);
		}
		return children;
	}

	static double[] append(double[] children, double[] lost) {
		if (lost.length == 0)
			return children;
		double[] result = Arrays.copyOf(children, children.length + lost.length);
		System.arraycopy(lost, 0, result, children.length, lost.length);
		return result;
	}
}
