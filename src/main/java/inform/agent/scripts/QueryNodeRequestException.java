/*
 * Checked exception that carries either an integer code or a message; the message constructor
 * leaves code at 0.
 */
package inform.agent.scripts;

public class QueryNodeRequestException extends Exception {
	
	public int code=0;
	
	public QueryNodeRequestException(int code){
		super();
		this.code = code;
	}
	
	public QueryNodeRequestException(String message){
		super(message);
	}
}
