/*
 * Gives scripts an IMAP mailbox: connect() opens the inherited store, and the folder functions
 * then work through it. connect() builds mail properties with the system properties as defaults.
 * It splits an optional port off the host, switches on SSL for port 993 and adds debug flags from
 * Ini.DebugMail. The folder functions read the store without checking it, so connect() must
 * succeed first. Creating or deleting a root or inbox folder is refused.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Ini;
import inform.common.SmartScriptableObject;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.util.ArrayList;
import java.util.Properties;

import org.mozilla.javascript.NativeArray;

public class IMAPConnection extends ScriptableReceivingMailConnection {

	private static final int KNOWN_SSL_PORT = 993;

	IMAPConnection() {
		super("IMAP");
	}

	@Override
	public String getClassName() {
		return "IMAPConnection";
	}

	@SmartScriptableObject.FunctionTag
	public void connect() throws MessagingException, InformException {
		try {
			Properties props = new Properties(System.getProperties());
			if (authMechanizm != null && !authMechanizm.isEmpty())
				props.put("mail.imap.auth.mechanisms", authMechanizm);

			props.put("mail.imap.starttls.enable", "true");
			props.put("mail.imap.ssl.checkserveridentity", "true");
			String host = this.host;
			// A port of -1 lets the mail library use its default port when the host has no ":port"
			// suffix.
			int port = -1;
			int pidx;
			if ((pidx = host.indexOf(':')) != -1) {
				port = Integer.parseInt(host.substring(pidx + 1));
				host = host.substring(0, pidx);
				// For example, "host:993" connects to "host" on port 993 over SSL; any other port
				// relies on STARTTLS alone.
				if (port == KNOWN_SSL_PORT){
					props.put("mail.imap.ssl.enable", "true");
					if(sslProtocols != null && !sslProtocols.isEmpty())
						props.put("mail.imap.ssl.protocols", sslProtocols); 
				}
			}

			if (!Strings.isVoid(Ini.DebugMail)) {
				props.put("mail.debug", "true");
				if (Ini.DebugMail.contains("auth"))
					props.put("mail.debug.auth", "true");
			}
			Session session = Session.getInstance(props, null);
			store = session.getStore("imap");
			store.connect(host, port, username, password);
		}
		catch (Throwable t) {
			// Any failure, including a port that is not a number, closes a half-opened store and
			// clears it before the error is wrapped with the host and user name.
			if (store != null)
				store.close();
			store = null;
			throw InformException.wrap(t, String.format(
          "Ошибка при установлении соединения с IMAP сервером (host: %s, username: %s)",
          this.host, username));
		}
	}

	@SmartScriptableObject.FunctionTag
	public Object getFolderNames(Object path) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// A non-string or empty path lists the default folder; only the full names of its direct
		// children are returned.
		String pathStr = (path instanceof String) ? (String) path : null;

		Folder folder = (pathStr == null || pathStr.isEmpty()) ? store.getDefaultFolder() : store.getFolder(pathStr);

		Folder[] folders =
			folder == null ? null : folder.list();
		if (folders != null)
			for (Folder f : folders)
				names.add(f.getFullName());

		return new NativeArray(names.toArray(new String[0]));
	}

	@SmartScriptableObject.FunctionTag
	public Object getFolder(Object path) throws Exception {
		Folder folder;
		String pathStr = (path instanceof String) ? (String) path : "";
		folder = store.getFolder(pathStr);
		// Returns null, not an error, when the named folder does not exist.
		return folder.exists() ? new MailFolder(folder) : null;
	}

	@SmartScriptableObject.FunctionTag
	public Object createFolder(String name) throws MessagingException {
		if (name == null)
			return null;
		if (MailFolder.isRootName(name) || MailFolder.isInboxName(name))
			throw new InformException("Запрещено создание папки с именем '" + name + "'");
		Folder folder = store.getFolder(name);
		if (folder.exists())
			throw new InformException("Папка с именем '" + name + "' уже существует");
		// The new folder can hold both messages and subfolders.
		folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
		return new MailFolder(folder);
	}

	@SmartScriptableObject.FunctionTag
	public void deleteFolder(String name) throws MessagingException {
		if (name == null)
			return;
		if (MailFolder.isRootName(name) || MailFolder.isInboxName(name))
			throw new InformException("Запрещено удаление папки с именем '" + name + "'");
		Folder folder = store.getFolder(name);
		if (!folder.exists())
			throw new InformException("Папки с именем '" + name + "' не существует");
		// Passing true removes the folder's subfolders as well.
		folder.delete(true);
	}
}
