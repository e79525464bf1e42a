/*
 * Provides the script-side "Log" object with write, writeLine and clear. write sends each argument
 * straight to the host log. writeLine gathers its arguments in its own buffer, then sends the
 * whole line through writeLogLine and empties the buffer. Text from write never passes through
 * that buffer, so the two calls do not share partial lines.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class LogLibrary extends ScriptableObject {

	/**
	 * Names handed to defineFunctionProperties; each needs a matching method on this class.
	 */
	private static final String[] availJSFunctionsNames 
		= new String[] { "write", "writeLine", "clear" };

	private ServerSideHost ssHost;

	/**
	 * Buffer used only by writeLine; it is emptied after each line is sent.
	 */
	private StringBuilder logLine = new StringBuilder();

  LogLibrary(Scriptable scope, ServerSideHost ssHost) {
		this.ssHost = ssHost;
    setParentScope(scope);
    defineFunctionProperties(availJSFunctionsNames, this.getClass(),
				ScriptableObject.EMPTY);
  }

  @Override
  public String getClassName() {
    return "Log";
  }

	@Override
	public String toString() {
		return getClassName();
	}

	public static Object write(Context cx, Scriptable thisObj, 
			Object[] args, Function funObj) throws IOException, InformException, Exception {

		// The cast assumes the function is called with a LogLibrary as this.
		LogLibrary lib = (LogLibrary) thisObj;
		lib.appendToHostLogLine(args);

		return Undefined.instance;
	}

	public static Object writeLine(Context cx, Scriptable thisObj, 
			Object[] args, Function funObj) throws Exception {

		LogLibrary lib = (LogLibrary) thisObj;
		lib.appendToLogLine(args);
		// For example, writeLine("a", "b") sends "a b" and leaves the buffer empty for the next
		// line.
		String msg = lib.logLine.toString();
		lib.logLine.setLength(0);

		lib.ssHost.writeLogLine(msg);

		return Undefined.instance;
	}

	public void clear() {
		;
	}

	private void appendToLogLine(Object[] args) throws InformException {

		// A single space goes between arguments but not before the first, and no arguments gives
		// an empty line.
		String delimiter = "";
		for (Object o: args) {
			logLine.append(delimiter);
			logLine.append(ValueCaster.toString(o));
			delimiter = " ";
		} 
	}

	
	private void appendToHostLogLine(Object[] args) throws InformException, Exception {

		String delimiter = "";
		for (Object o: args) {
			// Each piece goes to the host as it is made, so nothing is buffered here.
			ssHost.appendToLog(delimiter);
			
			ssHost.appendToLog(ValueCaster.toString(o));
			
			delimiter = " ";
		} 
	}

}
