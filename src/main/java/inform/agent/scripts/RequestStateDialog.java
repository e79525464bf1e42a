/*
 * Holds a stack of Task frames for script progress reporting. Each frame keeps a caption, text,
 * instruction, result text and progress position. Every setter writes the current frame and sends
 * the value to ServerSideHost, while getters read only the local frame. enter pushes a fresh frame
 * and leave pops it, and the host is told about both. The cancel flag is read live from the host.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class RequestStateDialog extends SmartScriptableObject {
	private ServerSideHost ssHost;
	/**
	 * Root frame with a null parent; leave refuses to pop it.
	 */
	private Task task = new Task(null);

	public RequestStateDialog(ServerSideHost ssHost) {
		this.ssHost = ssHost;
	}

	@PropertyTag
	public String getCaption() {
		return task.caption;
	}

	public void setCaption(String caption) throws Exception {
		task.caption = caption;
		ssHost.putRequestStateCaption(caption);
	}

	@PropertyTag
	public String getResultText() {
		return task.resultText;
	}

	public void setResultText(String text) throws Exception {
		task.resultText = text;
		ssHost.putRequestStateResultText(text);
	}

	@PropertyTag
	public String getText() {
		return task.text;
	}

	public void setText(String text) throws Exception {
		task.text = text;
		ssHost.putRequestStateText(text);
	}

	@PropertyTag
	public String getInstruction() {
		return task.instruction;
	}

	public void setInstruction(String instruction) throws Exception {
		task.instruction = instruction;
		ssHost.putRequestStateInstruction(instruction);
	}

	@PropertyTag
	public int getPosition() {
		return task.pos;
	}

	public void setPosition(int pos) throws Exception {
		task.pos = pos;
		ssHost.putRequestStateProgressPosition(pos);
	}

	@FunctionTag
	public void setProgressRange(int min, int max) throws Exception {
		// Position is reset to min before it is sent, so next() counts up from min: after
		// setProgressRange(0, 10), three next() calls send 1, 2, 3.
		task.pos = min;
		ssHost.putRequestStateProgressVisible(true);
		ssHost.putRequestStateProgressMin(min);
		ssHost.putRequestStateProgressMax(max);
		ssHost.putRequestStateProgressPosition(task.pos);
	}

	@FunctionTag
	public void next() throws Exception {
		// Pre-increment sends the new position; nothing compares it with max.
		ssHost.putRequestStateProgressPosition(++task.pos);
	}

	public String getClassName() {
		return "RequestStateDialog";
	}

	@FunctionTag
	public static void writeLog(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		StringBuilder buffer = new StringBuilder();
		{
			boolean spaceNeed = false;
			for (Object o : args) {
				if (spaceNeed)
					buffer.append(' ');
				spaceNeed = true;
				buffer.append(ValueCaster.toString(o));
			}
		}
		((RequestStateDialog) thisObj).ssHost.putRequestStateLog(buffer.toString());
	}

	@FunctionTag
	public void enter() throws Exception {
		// Fields of the new frame start as null or 0, so getters return those until set; the outer
		// frame's values return on leave.
		task = new Task(task);
		ssHost.putRequestStateEnter();
	}

	@FunctionTag
	public void leave() throws Exception {
		// Only the root frame has no parent, so leave() without a matching enter() throws here.
		if (task.parent == null)
			throw new IllegalStateException("requestState stack is empty");
		// The host is told before the local frame is popped, so a failing host call leaves the
		// frame in place.
		ssHost.putRequestStateLeave();
		task = task.parent;
	}

	@PropertyTag
	public boolean getIsCancelled() {
		return ssHost.isCancelled();
	}

	private static class Task {
		private final Task parent;
		private String caption;
		private String text;
		private int pos;
		private String instruction;
		private String resultText;

		public Task(Task parent) {
			this.parent = parent;
		}
	}
}
