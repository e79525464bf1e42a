/*
 * A modification command whose run makes no change to the scheme or the request.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Request;

public class StartTransactionCommand extends ModificationCommand {

	@Override
	public void run(Scheme scheme, Request request) throws InformException {		
	}

	@Override
	boolean isModificationAllowed(Scheme scheme) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
