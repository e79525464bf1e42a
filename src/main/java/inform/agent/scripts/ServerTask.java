/*
 * Module script node whose onExecute handler name is read from tag 3 of its content. setIsolated
 * swaps in a separately captured connection manager once. close runs the base close first and then
 * releases that manager, logging release failures instead of throwing. Clearing the flag keeps a
 * second close from releasing it again.
 */
package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.connect.ConnectionManager;

import java.io.IOException;

public class ServerTask extends ServerSideExecutable {

	private static final int TAG_SS_ONEXECUTE   = 3;

	private String onExecute;
	private boolean isolated = false;

	public ServerTask(SSContext parentConext, double nodeID, ServerSideHost ssHost, AbstractConnectionManager dbManager, Task parent) {
		super(parentConext, 7, nodeID, ssHost, dbManager, parent);
		if (ssContext != null) {
			ssContext.nodeId = nodeID;
			ssContext.script = "module";
		}
		// Exposes the node id to scripts as the read-only moduleID property.
		putConstProperty(this, "moduleID", nodeID);
	}

	@Override
	public void setIsolated() {
		if (isolated) return;
		isolated = true;
		// Replaces the inherited manager; close releases this captured one and sets the field to
		// null.
		dbManager = ConnectionManager.capture(-1, getHost(), "ServerTask::setIsolated");
	}

	@Override
	public void close() {
		try {
			super.close();
		}
		finally {
			if (isolated) {
				isolated = false;
				try {
					dbManager.release();
				}
				catch (Throwable e) {
					Core.logger.error("ServerTask[isolated]::close", e);
				}
				dbManager = null;
			}
		}
	}

	@Override
	protected void loadTag(final int tag, TaggedReader reader) throws IOException, TaggedReaderException {
		switch (tag) {
			case TAG_SS_ONEXECUTE:
				onExecute = reader.getAnsi();
				break;
		}
	}

	@Override
	public String getClassName() {
		return "ServerTask";
	}

	public String getOnExecute() {
		return onExecute;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Returns null when the task has no parameter list.
	 */
	public byte[] getModifiedParameters() throws IOException {
		return parameters != null ? parameters.getModifiedParameters() : null;
	}

}
