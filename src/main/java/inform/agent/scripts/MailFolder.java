/*
 * Exposes one mail folder to scripts with its full name, parent and message list, and with
 * operations to open it, close it, append to it and move messages out of it. The parent and the
 * message list are built on first access and cached in fields, so later reads return the same
 * objects even if the folder changes afterwards. Messages passed in without an underlying mail
 * message are first turned into a MIME message by MailMessage.createMimeMessage. The root folder,
 * whose full name is empty, and INBOX cannot be renamed.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import org.eclipse.angus.mail.imap.IMAPFolder;

public class MailFolder extends SmartScriptableObject {

	private final Folder folder;
	private MailFolder parent;
	private MailMessagesList messages;

	MailFolder(Folder folder) {
		assert(folder != null);
		this.folder = folder;
	}

	@Override
	public String getClassName() {
		return "MailFolder";
	}

	/**
	 * Возвращает имя текущей папки
	 */
	@PropertyTag
	public String getName() {
		return folder.getFullName();
	}

	/**
	 * Задает новое имя для папки.
	 * 
	 * @param name
	 *            Новое имя для папки.
	 * @throws Exception
	 *             Если папка с таким именем уже существует
	 *             или папку переименовывать запрещено.
	 */
	public void setName(String name) throws Exception {
		// Refuses the root and INBOX; the new name is looked up in the same store, and an existing
		// folder of that name stops the rename.
		if (isRoot() || isInbox())
			throw new InformException("Запрещено изменение имени для папки '"
					+ folder.getFullName() + "'");
		Folder newFolder = folder.getStore().getFolder(name);
		if (!newFolder.exists())
			folder.renameTo(newFolder);
		else
			throw new InformException("Ошибка изменения имени для папки '"
					+ folder.getFullName() + "', папка с именем '"
					+ newFolder.getFullName() + "' уже существует");
	}

	/**
	 * Возвращает родительскую папку.
	 */
	@PropertyTag
	public Object getParent() throws Exception {
		if (parent != null)
			return parent;
		// The top folder has no parent, so the field stays null and the lookup repeats on every
		// call.
		Folder parentFRolder = folder.getParent();
		if (parentFRolder != null)
			parent = new MailFolder(parentFRolder);
		return parent;
	}

	/**
	 * Возвращает список сообщений в текущей папке.
	 */
	@PropertyTag
	public MailMessagesList getMessages() throws Exception {
		if (messages != null)
			return messages;

		// The folder generally has to be opened through open() before this call can succeed.
		Message[] folderMsgs = folder.getMessages();

		messages = new MailMessagesList();
		for (int i = 0; i < folderMsgs.length; i++) {
			Message folderMsg = folderMsgs[i];
			MailMessage msg = new MailMessage(folderMsg);
			// Each wrapper receives the envelope data through dumpEnvelope before it joins the
			// list.
			MailMessage.dumpEnvelope(folderMsg, msg);
			messages.getMsgs().add(msg);
		}
		return messages;
	}

	/**
	 * Открытие папки.
	 */
	@FunctionTag
	public void open() throws MessagingException {
		// Always opened for reading and writing, never read-only.
		folder.open(Folder.READ_WRITE);
	}

	/**
	 * Закрытие папки.
	 */
	@FunctionTag
	public void close() throws MessagingException {
		folder.close();
	}

	@FunctionTag
	public void moveMessage(MailMessage message,MailFolder targetFolder) throws Exception {
		if (message == null)
			return;
		if (targetFolder == null)
			throw new InformException("Не задана папка для переноса сообщения");
		if (!targetFolder.folder.exists())
			throw new InformException("Отсутствует папка с именем '"
					+ targetFolder.folder.getFullName() + "'");
		// Moves happen only for IMAP folders; for any other folder type the call returns without
		// doing anything.
		if (folder instanceof IMAPFolder) {
			Message[] messages = new Message[1];
			messages[0] = message.internalMessage();
			if (messages[0] == null)
				messages[0] = MailMessage.createMimeMessage(message, null);
			((IMAPFolder) folder).moveMessages(messages, targetFolder.folder);
		}
	}

	@FunctionTag
	public void addMessage(MailMessage message) throws Exception {
		if (message == null)
			return;
		Message[] messages = new Message[1];
		messages[0] = message.internalMessage();
		if (messages[0] == null)
			messages[0] = MailMessage.createMimeMessage(message, null);
		folder.appendMessages(messages);
	}

	private boolean isRoot() {
		return isRootName(folder.getFullName());
	}

	private boolean isInbox() {
		return isInboxName(folder.getFullName());
	}

	/**
	 * The root folder of a store is the one with an empty full name.
	 */
	static boolean isRootName(String name) {
		return "".equals(name);
	}

	static boolean isInboxName(String name) {
		return "INBOX".equals(name);
	}
}
