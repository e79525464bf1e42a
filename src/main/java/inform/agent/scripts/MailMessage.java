/*
 * Wraps a jakarta.mail Message as a Rhino scriptable object, so scripts can read its body,
 * addresses, subject, date, headers, flags and attachments, and can also compose outgoing mail.
 * The constructor registers the script functions and properties, then copies every decoded header
 * of the wrapped message into a Headers object. Body text, HTML and attachments are parsed lazily
 * by load(). load() walks the MIME tree through the recursive dumpPart, which passes its depth and
 * an envelope-done flag through instance fields. The first Message that dumpPart meets also fills
 * sender, recipients, subject, date and number through dumpEnvelope. createMimeMessage goes the
 * other way, assembling a MimeMessage for a session from the string address fields, bodies,
 * attachments and headers table.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.document.HTMLParser;
import inform.agent.document.IObserverPicture;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.universalchardet.UniversalDetector;

public class MailMessage extends ScriptableObject implements IObserverPicture{
	/**
	 * Each name is looked up by defineFunctionProperties as a method of this class with the same
	 * name. markDelete uses Rhino's static varargs signature.
	 */
	private static final String[] availJSFunctionsNames = {"markDelete", "toBinary", "saveToBlob", "toAsmoDoc"};
	/**
	 * Each name is bound by defineProperty to bean accessors, for example "text" to
	 * getText/setText and "deleted" to getDeleted/setDeleted.
	 */
	private static final String[] jsRWProperties = {"deleted", "text", "textHtml", "subject", "fromAddress", "toAddress",
		"ccAddress", "bccAddress", "attachments"};
	/**
	 * These are registered READONLY, so scripts can only read them through their getters, for
	 * example "messageID" through getMessageID.
	 */
	private static final String[] jsRProperties = {"dateTime", "headers", "messageID", "toAddressList", "ccAddressList",
			"bccAddressList", "fromAddressList", "flags"};	
	/**
	 * Stays -1 until dumpEnvelope stores the server's message number.
	 */
	private int number = -1;
	private String text = "";
	private String textHtml = "";
	private String subject = "";
	private String toAddress = "";
	private String ccAddress = "";
	private String bccAddress ="";
	private String fromAddress = "";
	private MailRecipientList toAddressList;
	private MailRecipientList ccAddressList;	
	private MailRecipientList bccAddressList;
	private MailRecipientList fromAddressList;
	private Date dateTime;
	/**
	 * Caches the converted value of dateTime. 0 means "not computed yet" and is also what
	 * getDateTime returns when there is no date.
	 */
	private double dateTimeValue = 0;
	private Message msg = null;
	private boolean loaded = false;
	private boolean deleted;
	/**
	 * Filled by dumpPart for a wrapped message, or set by scripts when composing one.
	 */
	private MailAttachmentsList attachments = new MailAttachmentsList();
	/**
	 * Maps each decoded header name to its value. For outgoing mail, string entries written by
	 * scripts are applied by createMimeMessage.
	 */
	private final Headers headers;
	/**
	 * When set by a script, it takes precedence over the wrapped message's own Message-ID in
	 * getMessageID and is written last by createMimeMessage.
	 */
	private String messageId = null;
	/**
	 * Created on first getFlags call, and only for messages from an IMAP folder.
	 */
	private MailFlags flags = null;

	/**
	 * msg may be null for a message composed by a script; initHeaders then returns at once and
	 * turnInMessage reports false. headers must exist before initHeaders runs, because initHeaders
	 * writes into it.
	 */
	MailMessage(Message msg) {
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
		
		for (final String propertyName : jsRWProperties) {
			defineProperty(propertyName, MailMessage.class, 0);
		}
		
		for (final String propertyName : jsRProperties) {
			defineProperty(propertyName, MailMessage.class, ScriptableObject.READONLY);
		}

		this.msg = msg;
		headers = new Headers();
		initHeaders(msg);
		putConstProperty(this, "headers", headers);
	}
	
	public Message internalMessage() {
		return msg;
	}

	/**
	 * Decodes RFC 2047 encoded words in both names and values. A header that occurs several times
	 * keeps only its last value, because putProperty overwrites the earlier entry. Mail errors are
	 * rethrown wrapped in InformException.
	 */
	public void	initHeaders(final Message msg) {
		if (msg == null) {
			return;
		}
		try {
			final Enumeration<Header> msgHeaders = msg.getAllHeaders();
			if (msgHeaders == null) {
				return;
			}

			while (msgHeaders.hasMoreElements()) {
				final Header h = msgHeaders.nextElement();
				if (h == null) {
					continue;
				}
				putProperty(headers, MimeUtility.decodeText(h.getName()), MimeUtility.decodeText(h.getValue()));
			}
		} catch (MessagingException | UnsupportedEncodingException ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Parses the body only once, on first access to text, HTML or attachments. Envelope fields are
	 * filled by dumpEnvelope where a received message is created, so the getters do not wait.
	 */
	private void load() throws Exception {
		if (!loaded && msg != null) {
			// The flag is set before parsing because dumpPart calls getAttachments, which calls
			// load again. With loaded already true, that inner call returns at once instead of
			// recursing.
			loaded = true;
			// -- параметры рекурсивной функции dumpPart передаются через поля объекта
			dumpPartLevel = 0;
			dumpPart(msg, this);
			// File names are decoded only after the whole tree has been walked, so every collected
			// attachment gets it.
			for(final MailAttachment attachment : attachments.getAttc()) {
				attachment.decodeFileName();
			}
		}
	}

	@Override
	public String getClassName() {
		return "MailMessage";
	}

	public void setText(final String value) {
		text = value;
	}

	public String getText() throws Exception {
		load();
		return text;
	}

	public boolean isTextPresent() throws Exception {
		load();
		return text != null && !text.isEmpty();
	}
	
	public String getTextHtml() throws Exception {
		load();
		return textHtml;
	}

	public void setTextHtml(String textHtml) {
		this.textHtml = textHtml;
	}

	public boolean isTextHtmlPresent() throws Exception {
		load();
		return textHtml != null && !textHtml.isEmpty();
	}

	public boolean isTextAndHtmlPresent() throws Exception {
		return isTextPresent() && isTextHtmlPresent();
	}
	
	/**
	 * True only when there is no text, no HTML and no attachment. createMimeMessage refuses to
	 * build such a message.
	 */
	public boolean _isEmpty() throws Exception {
		load();
		return (textHtml == null || textHtml.isEmpty()) && (text == null || text.isEmpty()) && getAttachments().getCount() <= 0;
	}
	
	public String getSubject() throws InformException {
			return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(final String fromAddress) {
		this.fromAddress = fromAddress;
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(final int number) {
		this.number = number;
	}

	/**
	 * Converts the Date's epoch milliseconds through DateTime.fromUnixTime and caches the result.
	 * A null date yields 0 without caching.
	 */
	public double getDateTime() {		
		if (dateTimeValue != 0) {
			return dateTimeValue;
		}
		if (dateTime == null) {
			return 0;
		}
		dateTimeValue = DateTime.fromUnixTime(dateTime.getTime());
		return dateTimeValue;
	}

	public Boolean getDeleted() {
		return isDeleted();
	}
	
	/**
	 * Clears the cache so the next getDateTime converts the new date.
	 */
	public void setDateTime(final Date dateTime) {
		this.dateTime = dateTime;
		this.dateTimeValue = 0;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	/**
	 * Returns null for messages that are not wrapped or not from an IMAP folder. For non-IMAP
	 * messages the protocol check repeats on every call, because flags stays null.
	 */
	public Object getFlags() throws MessagingException {
		if (msg == null)
			return null;
		if (flags == null) {
			if ("imap".equalsIgnoreCase(msg.getFolder().getURLName().getProtocol())) {
				flags = new MailFlags(this, msg, msg.getFlags());
			}
		}
		return flags;
	}
	
	public MailRecipientList getFromAddressList() {
		return fromAddressList;
	}

	/**
	 * A null array gives an empty list, not null. The list getters return null only until the
	 * matching setter has run, normally from dumpEnvelope.
	 */
	public void setFromAddressList(final Address[] addresses) {
		fromAddressList = new MailRecipientList();
		if (addresses != null) {
			for (final Address address : addresses) {
				final MailRecipient recipient = new MailRecipient(address);
				fromAddressList.add(recipient);
			}
		}
	}
	
	public MailRecipientList getToAddressList() {
		return toAddressList;
	}	
	
	public void setToAddressList(final Address[] addresses) {
		toAddressList = new MailRecipientList();	
		if (addresses != null) {
			for (final Address address : addresses) {
				final MailRecipient recipient = new MailRecipient(address);
				toAddressList.add(recipient);
			}
		}	
	}
	
	public MailRecipientList getCcAddressList() {
		return ccAddressList;
	}	

	public void setCcAddressList(final Address[] addresses) {
		ccAddressList = new MailRecipientList();
		if (addresses != null) {
			for (final Address address : addresses) {
				final MailRecipient recipient = new MailRecipient(address);
				ccAddressList.add(recipient);
			}
		}	
	}	
	
	public MailRecipientList getBccAddressList() {
		return bccAddressList;
	}

	public void setBccAddressList(final Address[] addresses) {
		bccAddressList = new MailRecipientList();
		if (addresses != null) {
			for (final Address address : addresses) {
				final MailRecipient recipient = new MailRecipient(address);
				bccAddressList.add(recipient);
			}
		}	
	}	
	
	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(final String toAddress) {
		this.toAddress = toAddress;
	}
	
	public String getCcAddress() {
		return ccAddress;
	}
	
	public void setCcAddress(final String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(final String bccAddress) {
		this.bccAddress = bccAddress;
	}	

	public MailAttachmentsList getAttachments() throws Exception {
		load();
		return attachments;
	}

	public void setAttachments(final MailAttachmentsList attachments) {
		this.attachments = attachments;
	}

	/**
	 * thisObj is the MailMessage the script called on. Only the local deleted flag changes;
	 * nothing here contacts a mail server.
	 */
	public static void markDelete(final Context cx, final Scriptable thisObj, final Object[] args, final Function funObj) throws MessagingException {
		final MailMessage self = (MailMessage) thisObj;
		self.setDeleted(true);
	}

	/**
	 * Serializes the wrapped message in RFC 822 form through writeTo. A composed message with no
	 * wrapped Message throws.
	 */
	public BinaryObject toBinary() throws Exception {
		if (msg == null){
			throw new InformException("toBinary: MailMessage не содержит сообщения");
		}
		final ByteArrayOutputStream bs = new ByteArrayOutputStream();
		msg.writeTo(bs);

		final byte[] content = bs.toByteArray();
		return new BinaryObject(content);
	}

	/**
	 * Passes this object as the picture observer, so inline images in the HTML are fetched through
	 * getImageContentById.
	 */
	public BinaryObject toAsmoDoc() throws Throwable {
		if (msg == null){
			throw new InformException("toBinary: MailMessage не содержит сообщения");
		}
		final byte[] content = HTMLParser.getInstance().parse(getTextHtml(), this);
		return new BinaryObject(content);
	}
	
	/**
	 * Stores the same bytes that toBinary produces into the given field.
	 */
	public void saveToBlob(final DatasourceField field) throws Exception {
		if (field == null){
			throw new InformException("saveToBlob не указано поле");
		}
		final BinaryObject bin = toBinary();
		field.setAsBinary(bin);
	}

	public String getAssignedMessageID() {
		return messageId;
	}
	
	/**
	 * Precedence is script-assigned ID, then the Message-ID of a wrapped MimeMessage, then an
	 * empty string. The local variable msg shadows the field.
	 */
	public String getMessageID() throws Exception {
		if (messageId != null)
			return messageId;
		if (msg instanceof MimeMessage) {
			MimeMessage msg = (MimeMessage) this.msg;
			String result = msg.getMessageID();
			if (result != null)
				return result;
		}
		return "";
	}
	
	public void setMessageID(String messageId) {
		this.messageId = messageId;
	}
	
	public final Headers getHeaders() {
		return headers;
	}
	
	/**
	 * True when this object wraps an existing Message rather than a script-composed one.
	 */
	public boolean turnInMessage() {
		return msg != null;
	}
	
	/**
	 * An empty scriptable holder. Headers live in it as ordinary named properties.
	 */
	static class Headers extends ScriptableObject {
		@Override
		public String getClassName() {
			return "Headers";
		}
	}
	
	/**
	 * Current nesting depth during dumpPart. A depth above 0 means the part sits inside a
	 * multipart or rfc822 container and may be kept as an attachment.
	 */
	int dumpPartLevel = 0;
	/**
	 * Set after the first dumpEnvelope call, so later Message parts do not overwrite the envelope.
	 */
	boolean envelopeDumped;
	
	public static void dumpPart(final Part p, final MailMessage msg) throws Exception {
		// The envelope is read only while envelopeDumped is false and only once, so a nested
		// message/rfc822 part keeps the outer sender, recipients and subject.
		if (!msg.envelopeDumped && p instanceof Message) {
			dumpEnvelope((Message) p, msg);
			msg.envelopeDumped = true;
		}
		
		// Text, HTML and multipart parts clear this flag; a message/rfc822 part leaves it. So a
		// nested message at depth above 0 that has a disposition is also stored as an attachment.
		boolean checkAttachment = msg.dumpPartLevel > 0;
		final String disp = p.getDisposition();
		// A text/plain part with any disposition other than inline, for example "attachment", is
		// kept as an attachment instead of as the body.
		if (p.isMimeType("text/plain") && (disp == null || Part.INLINE.equalsIgnoreCase(disp))) {
			// A later text/plain part overwrites an earlier one, and likewise for HTML. A
			// text/html part becomes the body whatever its disposition.
			msg.setText(p.getContent().toString());
			checkAttachment = false;
		} else if (p.isMimeType("text/html")) {
			msg.setTextHtml(p.getContent().toString());
			checkAttachment = false;
		} else if (p.isMimeType("multipart/*")) {
			final Multipart mp = (Multipart) p.getContent();
			// The depth is raised only while the children are walked, so siblings at the same
			// level see the same depth.
			msg.dumpPartLevel++;
			final int count = mp.getCount();
			for (int i = 0; i < count; i++)
				dumpPart(mp.getBodyPart(i), msg);
			msg.dumpPartLevel--;
			checkAttachment = false;
		} else if (p.isMimeType("message/rfc822")) {
			msg.dumpPartLevel++;
			dumpPart((Part)p.getContent(), msg);
			msg.dumpPartLevel--;
		}
		// A part qualifies if it has any disposition, or if it has none but has a non-void
		// Content-ID. For example, an image with a Content-ID and no disposition is kept, while a
		// part with neither is dropped.
		if (checkAttachment && p instanceof MimeBodyPart) {
			final MimeBodyPart bp = (MimeBodyPart) p;
			boolean existAttachment = disp != null;
			if (disp == null) {
				String contentID = bp.getContentID();
				existAttachment = !Strings.isVoid(contentID);
			}
			if (existAttachment) {
				final MailAttachment at = new MailAttachment();
				at.setContent(bp);
				// getAttachments calls load, which returns at once here because loaded is already
				// true.
				msg.getAttachments().getAttc().add(at);
			}
		}
	}
	
	/**
	 * A null or empty array gives "". Otherwise the addresses are joined into one comma-separated
	 * string in Unicode form.
	 */
	private static String addressListToString(Address[] list) {
		if (list != null && list.length != 0) {
			return InternetAddress.toUnicodeString(list);
		} else {
			return "";
		}
	}
	
	/**
	 * Returns false on the first char above 127. An empty string returns true.
	 */
	public static boolean is7BitEncoding(final String input) {
		for (final char c : input.toCharArray()) {
			if (c > 127) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Recovers a subject whose raw 8-bit bytes arrived undecoded: decodeText leaves it unchanged,
	 * yet it holds chars above 127. Without a Content-Type header the charset is guessed by
	 * detection. Otherwise the charset parameter is applied to all Subject values joined by
	 * spaces. Every other case, including an unsupported charset, falls back to
	 * message.getSubject().
	 */
	private static String getSubjectContent(final Message message) throws MessagingException, IOException {
		final String[] subjectHeader = message.getHeader("Subject");
		if (subjectHeader == null || subjectHeader.length == 0) {
			return "";
		}
		final String subject = subjectHeader[0];
		if (subject != null) {
			if (subject.equals(MimeUtility.decodeText(subject)) && !is7BitEncoding(subject)) {
				final String[] header = message.getHeader("Content-Type");
				final String contentTypeHeader = header != null ? header[0] : null;
				if (contentTypeHeader == null) {
					final byte[] bytes = new byte[subject.length()];
					// This deprecated getBytes overload keeps the low 8 bits of each char. For
					// example, char 0xD0 becomes byte 0xD0, which rebuilds the byte sequence
					// before it is decoded again.
					subject.getBytes(0, subject.length(), bytes, 0);		
					// определяем кодировку в зависимости от строки
					final String encoding = getCharset(subject);
					if (encoding != null) {
						return new String(bytes, Charset.forName(encoding));
					} else {
						return message.getSubject();		
					}
				}
	
				final ContentType type = new ContentType(contentTypeHeader);
				final String charset = type.getParameter("charset");
				if (charset != null && Charset.isSupported(charset)) {		
					// все значения заголовка "Subject" соединяются через пробел
					final String joinSubject = String.join(" ", subjectHeader).trim();
					final byte[] bytes = new byte[joinSubject.length()];
					joinSubject.getBytes(0, joinSubject.length(), bytes, 0);
					return new String(bytes, Charset.forName(charset));
				}
			} else {
				return message.getSubject();
			}
		}
	
		return message.getSubject();
	}
	
	/**
	 * Turns each char into its low byte the same way, then runs charset detection on those bytes.
	 * Returns null when the detector reaches no verdict.
	 */
	public static String getCharset(final String value) {
		final byte[] bytes = new byte[value.length()];
		value.getBytes(0, value.length(), bytes, 0);
		final UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(bytes, 0, bytes.length);
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();
		detector.reset();
		return encoding;
	}
	
	/**
	 * toAddress receives every recipient (To, Cc and Bcc together via getAllRecipients), while the
	 * string fields ccAddress and bccAddress are left as they were. The typed lists keep the three
	 * kinds apart.
	 */
	public static void dumpEnvelope(final Message m, final MailMessage msg) throws Exception {
		msg.setFromAddress(addressListToString(m.getFrom()));
		msg.setToAddress(addressListToString(m.getAllRecipients()));
		msg.setSubject(getSubjectContent(m));
		msg.setDateTime(m.getSentDate());
		msg.setNumber(m.getMessageNumber());
		msg.setFromAddressList(m.getFrom());
		msg.setToAddressList(m.getRecipients(Message.RecipientType.TO));
		msg.setCcAddressList(m.getRecipients(Message.RecipientType.CC));
		msg.setBccAddressList(m.getRecipients(Message.RecipientType.BCC));
	}
	
	@Override
	public byte[] getImageContentById(String cid) throws Throwable {
		byte[] result = null;
		MailAttachmentsList maList = getAttachments();
		for (int i=0; i<maList.getCount();i++) {
			MailAttachment ma = maList.getAttc().get(i);
			if (ma==null) continue;
			String maCid = ma.getContentID();
			if (maCid.startsWith("<"))
				maCid = maCid.substring(1);
			if (maCid.endsWith(">"))
				maCid = maCid.substring(0, maCid.length()-1);
			if (maCid.compareTo(cid)==0) {
				MimeBodyPart part = ma.getContent();
				if (part!=null) {
					byte buf[] = new byte[1024];
					InputStream is = part.getInputStream();
					ByteArrayOutputStream fos = new ByteArrayOutputStream();
					try {	
						int n;
						while ((n = is.read(buf, 0, 1024)) > -1) {
							fos.write(buf, 0, n);
						}
					} finally {
						// Assigning in finally keeps the bytes read before a failure in result,
						// but a read exception still propagates.
						result = fos.toByteArray();
						fos.close();
					}
				}
				break;
			}
		}
		return result;
	}
	
	static MimeMessage createMimeMessage(MailMessage postMsg, Session session) throws Exception {
		// заголовки, которые задавать через таблицу headers запрещено
		final String[] DEFAULT_HEADERS_LOWER_CASE = {"subject", "from", "to", "cc", "bcc"};
		
		MimeMessage msg = new MimeMessage(session);
		// For a composed message, the headers of the fresh MimeMessage are merged into the headers
		// table first.
		if (!postMsg.turnInMessage())
			postMsg.initHeaders(msg);
		
		final String fromAddress = postMsg.getFromAddress();
		if (fromAddress != null && fromAddress.length() > 0) {
			try {
				msg.setFrom(SMTPConnection.encodeAddress(fromAddress));
			} catch (final AddressException e) {
				throw InformException.wrap(e, String.format("Адрес отправителя задан неверно: \"%s\"", fromAddress));
			}
		}
		// A To address is required. It is checked after From, so a bad From address is reported
		// first.
		if (postMsg.getToAddress().isEmpty()) {
			throw new InformException("Не задан адрес получателя!");			
		}
		try {
			msg.setRecipients(Message.RecipientType.TO, SMTPConnection.encodeAddress(postMsg.getToAddress()));
			
			if (!postMsg.getCcAddress().isEmpty())
				msg.addRecipients(Message.RecipientType.CC, SMTPConnection.encodeAddress(postMsg.getCcAddress()));
			if (!postMsg.getBccAddress().isEmpty())
				msg.addRecipients(Message.RecipientType.BCC, SMTPConnection.encodeAddress(postMsg.getBccAddress()));
		} catch (final AddressException e) {
			throw InformException.wrap(e, String.format("Адрес получателя задан неверно: \"%s\"", postMsg.getToAddress()));
		}
		msg.setSubject(postMsg.getSubject());		

		// The emptiness check comes after the address and subject setup, so address errors are
		// raised before this one.
		if (postMsg._isEmpty()) {
			throw new InformException("Пустой контент письма");			
		}

		// Cases: attachments only gives "mixed"; text and HTML without attachments gives
		// "alternative"; text, HTML and attachments gives "mixed" holding an "alternative" part; a
		// single body with attachments goes straight into "mixed". A single body with no
		// attachments uses the simple branch below, preferring HTML.
		if (!postMsg.getAttachments().getAttc().isEmpty() || postMsg.isTextAndHtmlPresent()) {
			// With both text and HTML present they go into an "alternative" container, which is
			// nested in a "mixed" one when attachments are also added.
			final boolean nestBody = postMsg.isTextAndHtmlPresent() && !postMsg.getAttachments().getAttc().isEmpty();
			final Multipart mp = new MimeMultipart(postMsg.isTextAndHtmlPresent() && !nestBody ? "alternative" : "mixed");
			final Multipart body = nestBody ? new MimeMultipart("alternative") : mp;
			if (postMsg.isTextPresent()) {
				final MimeBodyPart text = new MimeBodyPart();
				// Both text and HTML bodies are encoded as windows-1251.
				text.setText(postMsg.getText(), "windows-1251");
				body.addBodyPart(text);
			}
			if (postMsg.isTextHtmlPresent()) {
				final MimeBodyPart text = new MimeBodyPart();
				text.setText(postMsg.getTextHtml(), "windows-1251", "html");
				body.addBodyPart(text);
			}
			if (nestBody) {
				final MimeBodyPart alt = new MimeBodyPart();
				alt.setContent(body);
				mp.addBodyPart(alt);
			}
			//TODO учесть, что может быть пустой список - следовательно, устанавливать mixed или alternative
			final ArrayList<MailAttachment> atts = postMsg.getAttachments().getAttc();
			for (int i = 0; i < atts.size(); i++) {
				// Attachments without content are skipped.
				if (atts.get(i).getContent() != null) {
					final String rawFileName = atts.get(i).getFileName();
					// The file name is encoded only while the part is added. finally restores the
					// raw name on the attachment object, even if adding fails.
					atts.get(i).encodeFileName();
					try {
						mp.addBodyPart(atts.get(i).getContent());
					}
					finally {
						atts.get(i).setFileName(rawFileName);
					}
				}
			}
			msg.setContent(mp);
		} else {
			if (postMsg.isTextHtmlPresent()) {
				msg.setText(postMsg.getTextHtml(), "windows-1251", "html");
			} else if (postMsg.isTextPresent()) {
				msg.setText(postMsg.getText(), "windows-1251");
			}
		}
		// The sent date is always the build time, not the wrapped message's date.
		msg.setSentDate(new Date());
		
		// Only non-empty string values are applied, and setHeader replaces any existing value.
		// Names matching Subject, From, To, Cc or Bcc in any letter case throw, because those come
		// from the message's own properties.
		for (final Object name : postMsg.getHeaders().getIds()) {
			if (name == null || name.toString() == null)
				continue;
			final String nameStr = name.toString();
			if (nameStr.isEmpty())
				continue;
			Object v = postMsg.getHeaders().get(name);
			if (v instanceof String || v instanceof ConsString) {
				String valueStr = v.toString();
				if (valueStr != null && !valueStr.isEmpty()) {
					final String nameStrLCase = nameStr.toLowerCase();
					for (final String s : DEFAULT_HEADERS_LOWER_CASE) {
						if (Strings.equals(nameStrLCase, s)) {
							throw new InformException(String.format(
							"Запрещено использование заголовка '%s' через таблицу headers. Для настройки этого заголовка используйте подходящее js-свойство сообщения.", s));
						}
					}
					msg.setHeader(nameStr, valueStr);
				}
			}
		}
		// saveChanges generates a new Message-ID, so an assigned ID must be set after it or it
		// would be overwritten.
		msg.saveChanges();
		String msgId = postMsg.getAssignedMessageID();
		if (msgId != null)
			msg.setHeader("Message-ID", msgId);
		return msg;
	}
}
