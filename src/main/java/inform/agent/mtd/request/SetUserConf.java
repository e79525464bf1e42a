/*
 * Stores a configuration payload for the request's node in the metabase. It builds a conf node
 * from the raw request content and updates it over one metabase connection.
 */
package inform.agent.mtd.request;

import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;

public class SetUserConf extends Request {
	public SetUserConf(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		// In read-only mode it returns at once, writing nothing and sending no reply from here.
		if (Ini.ReadonlyMode) return;
		MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(getNodeID(), getRequestContent());
		Connector.Metabase connector = new Connector.Metabase();
		try {
			conf.update(connector.connection());
		} finally {
			// The connection is closed in finally, so it is released even when the update throws.
			connector.close();
		}
	}
}
