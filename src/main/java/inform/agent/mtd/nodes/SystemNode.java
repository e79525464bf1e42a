/*
 * Rejects modify tag 3 for system nodes and passes every other tag on to the base class.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;
import java.sql.SQLException;

public class SystemNode extends BasicNode {
	
	public SystemNode(NodeRecord record) {
		super(record);
	}

	@Override
	public void loadModifyTag(final int tag, final ModifyNodeArg arg) throws IOException, TaggedReaderException, InformException, SQLException {
		final NodeStatus status = this.status;
		assert status != null;
		switch (tag) {
		// This tag always fails; the message says that this node type cannot be moved.
		case 3: 
			throw new InformException("Невозможно переносить данный тип узла");
		default:
			super.loadModifyTag(tag, arg);
			break;
		}
	}

}
