/*
 * Sends mail over SMTP with the jakarta.mail API, using host, username, password, authMechanizm,
 * timeouts and sslProtocols from ScriptableMailConnection. connect builds the session properties,
 * opens the transport and keeps session and tr. send turns a MailMessage into a MimeMessage
 * through MailMessage.createMimeMessage, sends it and stores the resulting message ID back.
 * session and tr stay null until connect succeeds, so send needs a prior connect. encodeAddress
 * MIME-encodes non-ASCII personal names in a list of addresses.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.common.SmartScriptableObject;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;

/**
 * SMTP подключение к серверу.
 */
public class SMTPConnection extends ScriptableMailConnection {

	// известные порты, по которым не надо делать startTLS, а сразу идти на SSL
	private static final int KNOWN_SSL_PORT = 465;

	/**
	 * Format string with one %s for a header name.
	 */
	static final String HEADER_ERROR = "Запрещено использование заголовка '%s' через таблицу headers. Для настройки этого заголовка "
			+ "используйте подходящее js-свойство сообщения.";

	private Session session = null;
	private Transport tr = null;
	private Properties props = null;

	/**
	 * Space-separated mechanism list, placed into mail.smtp.auth.mechanisms by connect.
	 */
	SMTPConnection() {
		authMechanizm = "DIGEST-MD5 LOGIN PLAIN NTLM";
	}

	public String getClassName() {
		return "SMTPConnection";
	}

	@SmartScriptableObject.FunctionTag
	public void connect() throws Exception {
		// Debug mode is on whenever Ini.DebugMail is non-void; if it also contains "auth",
		// authentication is traced too.
		boolean debug = !Strings.isVoid(Ini.DebugMail);
		try {
			if (debug)
				Core.logger.info("DEBUG: getting system properties");
			// System properties act only as defaults, so the puts below override them without
			// changing the system properties.
			props = new Properties(System.getProperties());
			if (debug) {
				props.put("mail.debug", "true");
				if (Ini.DebugMail.contains("auth"))
					props.put("mail.debug.auth", "true");
			}

			props.put("mail.smtp.auth.mechanisms", authMechanizm);
			props.put("mail.smtp.connectiontimeout", connectionTimeout);
			props.put("mail.smtp.timeout", timeout);
			// STARTTLS is always enabled; only port 465 switches to direct SSL below.
			props.put("mail.smtp.starttls.enable", "true");
			// проверка имени сервера по сертификату включена
			props.put("mail.smtp.ssl.checkserveridentity", "true");

			// -1 makes the transport use its default port when host has no ":port".
			int port = -1;
			String hostName = host;
			// Split at the first colon: "smtp.host:465" gives hostName "smtp.host", port 465 and
			// direct SSL. A non-numeric port throws here and is wrapped by the catch.
			int pidx = host.indexOf(':');
			if (pidx != -1) {
				port = Integer.parseInt(host.substring(pidx + 1));
				// The bare name is kept locally, so the host field keeps its port for later
				// connects.
				hostName = host.substring(0, pidx);

				// mail.smtp.ssl.enable, mail.smtp.ssl.protocols -- for known
				// ssl-ports
				if (port == KNOWN_SSL_PORT) {
					props.put("mail.smtp.ssl.enable", "true");

					// Protocols are set only when the list is non-null and non-empty.
					if (!(sslProtocols == null || sslProtocols.isEmpty()))
						props.put("mail.smtp.ssl.protocols", sslProtocols);
				}
			}

			if (debug)
				Core.logger.info("DEBUG: obtaining session instance");
			session = Session.getInstance(props, null);

			props = session.getProperties();

			if (debug) {
				Core.logger.info("DEBUG: configure mail-debugger");
				session.setDebug(true);
				// Debug bytes are collected and logged one line at a time at each CR or LF. flush
				// skips an empty buffer, so CRLF yields one log line, not two. Text is decoded
				// with TaggedWriter.ANSI.
				session.setDebugOut(new PrintStream(new OutputStream() {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					@Override
					public void write(int b) throws IOException {
						if (b == '\n' || b == '\r')
							flush();
						else
							buffer.write(b);
					}

					@Override
					public void flush() throws IOException {
						if (buffer.size() == 0)
							return;
						Core.logger.info(new String(buffer.internalBuffer(), 0, buffer.size(), TaggedWriter.ANSI));
						buffer.reset();
					}
				}, true, "CP1251"));
			}

			// These info lines are logged whether or not debug is on.
			Core.logger.info("DEBUG: obtaining transport");

			tr = session.getTransport("smtp");
			Core.logger.info("DEBUG: transport connecting");
			// A password is passed only together with a non-void username.
			String passwd = Strings.isVoid(username) ? null : password;
			tr.connect(hostName, port, username, passwd);
		} catch (Throwable e) {
			// Any failure closes the transport if one was obtained, and the error is wrapped with
			// the full host string, port included.
			Core.logger.info("DEBUG: catched \"" + e + "\", closing connection");
			if (tr != null)
				tr.close();
			throw InformException.wrap(e, String.format("Ошибка при установленни соединения с SMPT сервером (host: %s, "
					+ "username: %s)", host, username));
		}
	}

	@SmartScriptableObject.FunctionTag
	public void send(MailMessage postMsg) throws Exception {
		final String DEFAULT_HEADERS_LOWER_CASE[] = { "subject", "from", "to", "cc", "bcc" };

		try {
			MimeMessage msg = MailMessage.createMimeMessage(postMsg, session);

			// Recipients come from the built message itself.
			tr.sendMessage(msg, msg.getAllRecipients());

			String msgId = msg.getMessageID();
			postMsg.setMessageID(msgId);

		} catch (InformException e) {
			tr.close();
			throw e;
		} catch (Exception e) {
			tr.close();
			// A null sender address is shown as an empty string.
			throw InformException.wrap(e, String.format("Ошибка при отправке сообщения (адрес получателя: %s, адрес отправителя: %s)",
					postMsg.getToAddress(), postMsg.getFromAddress() == null ? "" : postMsg.getFromAddress()));
		}
	}

	@SmartScriptableObject.FunctionTag
	public void close() throws Exception {
		try {
			// Tolerates close without a connect, since tr is still null then.
			if (tr != null)
				tr.close();
		} catch (Exception e) {
			throw InformException.wrap(e, "Ошибка при закрытии SMTP соединения");
		}
	}

	/**
	 * Shared encoder, created lazily on first use.
	 */
	private static CharsetEncoder usAscIIEncoder = null;

	private static boolean isUSASCII(String v) {
		if (usAscIIEncoder == null) {
			usAscIIEncoder = Charset.forName("US-ASCII").newEncoder();
		}
		// True only when every character fits US-ASCII.
		return usAscIIEncoder.canEncode(v);
	}

	/**
	 * Кодирует личные имена в адресах не в US-ASCII в кодировке windows-1251.
	 * 
	 * @param str
	 *            список адресов
	 * @return закодированный список адресов
	 * @throws UnsupportedEncodingException
	 * @throws AddressException
	 */
	static String encodeAddress(String str) throws UnsupportedEncodingException, AddressException {

		// A pure ASCII list is returned as is, without parsing.
		if (isUSASCII(str))
			return str;

		// Parses a comma-separated list; malformed input throws AddressException.
		InternetAddress[] addresses = InternetAddress.parse(str);
		if (addresses == null)
			return str;

		InternetAddress[] inetAddress = new InternetAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			// Null entries become empty addresses, so the array length and order are kept.
			if ((addresses[i] == null) || (addresses[i].toString() == null))
				inetAddress[i] = new InternetAddress("");
			else {
				// Rebuilt from its string form, so the parsed original is not changed; a personal
				// name is then MIME-encoded in windows-1251.
				InternetAddress ia = new InternetAddress(addresses[i].toString());
				String personal = ia.getPersonal();
				if (personal != null)
					ia.setPersonal(personal, "windows-1251");

				inetAddress[i] = ia;
			}
		}
		// Joins the addresses back into one comma-separated string.
		return InternetAddress.toString(inetAddress);
	}
}
