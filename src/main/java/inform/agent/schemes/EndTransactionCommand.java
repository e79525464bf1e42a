/*
 * A modification command whose run does nothing; calling isModificationAllowed throws
 * UnsupportedOperationException.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Request;

public class EndTransactionCommand extends ModificationCommand {

    @Override
    public void run(Scheme scheme, Request request) throws InformException {
    }

    @Override
    boolean isModificationAllowed(Scheme scheme) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
