/*
 * Reports an object already present in the scheme; type, ID and revision appear only in the
 * message, not in fields.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class ObjectExistsException extends InformException {

	public ObjectExistsException(int type, double iD, int revision) {
		super(String.format("Объект %s с типом %d уже есть в схеме с ревизии %d.",
				NumberConverter.doubleToString(iD), type, revision));
	}

}
