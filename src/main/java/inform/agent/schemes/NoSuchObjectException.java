/*
 * Reports a scheme object that could not be found and keeps its ID and type for callers; the
 * ID-only constructor stores -1 as the type, and both messages print the ID through
 * NumberConverter.doubleToString.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;

class NoSuchObjectException extends InformException {
	private double id;
	private int type;

	public NoSuchObjectException(int type, double id) {
		super(String.format("Объект %s типа %d в схеме не существует.", 
				NumberConverter.doubleToString(id), type));
		this.type = type;
		this.id = id;
	}

	NoSuchObjectException(double id) {
		super(String.format("Объект %s в схеме не существует.", NumberConverter.doubleToString(id)));
		this.type = -1;
		this.id = id;
	}
	
	public double getId() {
		return id;
	}

	public int getType() {
		return type;
	}
}
