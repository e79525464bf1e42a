package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Script view of a message's flags. Each setter updates the local Flags copy and writes the same
 * flag to the folder on the server.
 */
public class MailFlags extends SmartScriptableObject {
	private final Flags flags;
	private final Message message;

	MailFlags(Scriptable scope, Message message, Flags flags) {
		setParentScope(scope);
		this.message = message;
		this.flags = flags;
	}

	@Override
	public String getClassName() {
		return "MailFlags";
	}

	@PropertyTag
	public boolean getAnswered() {
		return flags.contains(Flags.Flag.ANSWERED);
	}

	public void setAnswered(boolean value) throws MessagingException {
		// Returning early when nothing changes avoids a server round trip. The local set is
		// changed first, so getters show the new value even if setFlags then throws.
		if (getAnswered() == value) return; // ничего менять не надо
		Flags.Flag flag = Flags.Flag.ANSWERED;
		if (value)
			flags.add(flag);// для сохранности
		else
			// значит где-то записано false
			flags.remove(flag); // для сохранности
		// The message must belong to a folder, which has to be open for writing, or setFlags
		// fails.
		message.getFolder().setFlags(new Message[] { message }, new Flags(flag), value);
	}

	@PropertyTag
	public boolean getDeleted() {
		return flags.contains(Flags.Flag.DELETED);
	}

	public void setDeleted(boolean value) throws MessagingException {
		if (getDeleted() == value) return; // ничего менять не надо
		Flags.Flag flag = Flags.Flag.DELETED;
		if (value)
			flags.add(flag);// для сохранности
		else // значит где-то записано false
			flags.remove(flag); // для сохранности
		message.getFolder().setFlags(new Message[] { message }, new Flags(flag), value);
	}

	@PropertyTag
	public boolean getDraft() {
		return flags.contains(Flags.Flag.DRAFT);
	}

	public void setDraft(boolean value) throws MessagingException {
		if (getDraft() == value) return; // ничего менять не надо
		Flags.Flag flag = Flags.Flag.DRAFT;
		if (value)
			flags.add(flag);// для сохранности
		else // значит где-то записано false
			flags.remove(flag); // для сохранности
		message.getFolder().setFlags(new Message[] { message }, new Flags(flag), value);
	}

	@PropertyTag
	public boolean getFlagged() {
		return flags.contains(Flags.Flag.FLAGGED);
	}

	public void setFlagged(boolean value) throws MessagingException {
		if (getFlagged() == value) return; // ничего менять не надо
		Flags.Flag flag = Flags.Flag.FLAGGED;
		if (value)
			flags.add(flag);// для сохранности
		else // значит где-то записано false
			flags.remove(flag); // для сохранности
		message.getFolder().setFlags(new Message[] { message }, new Flags(flag), value);
	}

	/**
	 * RECENT is set by the server, so there is no setter.
	 */
	@PropertyTag
	public boolean getRecent() {
		return flags.contains(Flags.Flag.RECENT);
	}

	@PropertyTag
	public boolean getSeen() {
		return flags.contains(Flags.Flag.SEEN);
	}

	public void setSeen(boolean value) throws MessagingException {
		if (getSeen() == value) return; // ничего менять не надо
		Flags.Flag flag = Flags.Flag.SEEN;
		if (value)
			flags.add(flag);// для сохранности
		else // значит где-то записано false
			flags.remove(flag); // для сохранности
		message.getFolder().setFlags(new Message[] { message }, new Flags(flag), value);
	}

	/**
	 * Возвращает массив строк с пользовательскими флагами сообщения
	 */
	@PropertyTag
	public Object getUserFlags() {
		String[] usrFlags = flags.getUserFlags();
		return new NativeArray(usrFlags);
	}

}
