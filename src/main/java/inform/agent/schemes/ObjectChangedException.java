/*
 * Reports a revision conflict on a scheme object and keeps the server's actual revision and the
 * client's; the message shows them as actual/client, e.g. 7/5 when the client held revision 5.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class ObjectChangedException extends InformException {
	private int actualRevision;
	private int clientRevision;

	ObjectChangedException(double id, int actualRevision, int clientRevision) {
		super(String.format("Объект %s в схеме был изменен. %d/%d",
				NumberConverter.doubleToString(id),
				actualRevision, clientRevision));
		this.actualRevision = actualRevision;
		this.clientRevision = clientRevision;
	}
	
	public int getActualRevision() {
		return actualRevision;
	}
	
	public int getClientRevision() {
		return clientRevision;
	}
}
