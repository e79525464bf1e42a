/*
 * Wraps one MIME body part as a scriptable attachment for the JavaScript engine, exposing its file
 * name, content ID, disposition and content type as properties and its load and save operations as
 * functions. The part is created lazily by most setters and loaders, so a fresh attachment has
 * none and its getters return empty strings. Content comes in from a file resolved through the
 * mounted file system, from raw bytes or from a datasource field, and goes out the same ways.
 * encodeFileName and decodeFileName rewrite the part's file name in place between MIME
 * encoded-word form and plain text, and only log failures.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.common.Base64BinString;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailAttachment extends ScriptableObject {
	static class MailAttachmentFunction {
		/**
		 * Names of the JS-callable methods; each must match a public method of MailAttachment,
		 * since the constructor registers them by name.
		 */
		public static final String[] availJSFunctionsNames = {  "loadFromFile"
		                                                     , "saveToFile"          
				                                             , "loadFromBinary"      
				                                             , "loadFromBlob"        
				                                             , "saveToBlob"          
				                                             , "toBinary"            
		};                                                     	
		
	    /**
	     * Rhino resolves each name to a getter and optional setter on MailAttachment, e.g.
	     * "contentID" to getContentID and setContentID.
	     */
	    public static final String[] jsRWProperties = { "fileName",   "asBinary", "contentID",  "disposition" }; // доступные для записи
	    public static final String[] jsROProperties = { "contentType",   "isInline", "isAttachment" }; // доступные только для чтения
	}
	
	/**
	 * Null until a setter or loader creates it; transient, so it is not serialized with the
	 * scriptable object.
	 */
	private transient MimeBodyPart content = null;
	
	/**
	 * Rewrites a non-ASCII file name as one RFC 2047 Base64 encoded word, e.g. a Cyrillic name
	 * becomes "=?UTF-8?B?...?="; ASCII names, a missing name or a missing part are left as they
	 * are.
	 */
	void encodeFileName () {
		try {
			if (null == content) return;
			String fileName = content.getFileName();
			if (null == fileName) return;
			// A pure ASCII name gives identical arrays, while any other character becomes one '?'
			// in US-ASCII but two or more bytes in UTF-8, so the arrays differ.
			byte [] usascii = fileName.getBytes (StandardCharsets.US_ASCII);
			byte [] utf8 = fileName.getBytes (StandardCharsets.UTF_8);
			if (Arrays.equals(usascii, utf8)) return; 			// имя файла в ASCII - ничего не делаем
			
			// кодируем имя файла в UTF-8 для записи в письмо
			fileName = String.format("=?UTF-8?B?%s?=", Base64BinString.Encode(utf8));
			content.setFileName(fileName);
		} catch (Throwable t) {
			Core.logger.error("ошибка кодирования имени вложения",t);
		}
	}
	
	/**
	 * Turns the stored file name into readable text: encoded words are decoded by MimeUtility,
	 * while a raw non-7-bit name is reinterpreted in a charset; errors are logged, never thrown.
	 */
	void decodeFileName () {
		try {
			if (null == content) return;

			String fileName = content.getFileName();
			if (null == fileName) return;
			// decodeText returning the same string means the name holds no encoded word; with
			// non-7-bit characters it is taken as raw header bytes read one per char.
			if (fileName.equals(MimeUtility.decodeText(fileName)) && !MailMessage.is7BitEncoding(fileName)) 
			{
				// имя вложения не закодировано по MIME, но содержит не 7-битные символы:
				// перекодируем байты имени в кодировке из Content-Type или в определённой по имени
				byte [] bytes = new byte[fileName.length()];
				// Keeps only the low byte of each char, which recovers the original header bytes
				// when each byte was read as one char.
				fileName.getBytes(0, fileName.length(), bytes, 0);
				
				String contentType = content.getContentType();
				// When Content-Type names a charset that the JVM supports, the bytes are decoded
				// with it; an unsupported one leaves the name unchanged.
				if (contentType != null  && contentType.contains("charset")) {
					ContentType type = new ContentType(contentType);
					String encoding = type.getParameter("charset");
					if (encoding != null && Charset.isSupported(encoding)) {
						content.setFileName(new String(bytes,Charset.forName(encoding)));
					} else {
						content.setFileName(fileName);
					}
				} else {
					// Without a charset in Content-Type, MailMessage.getCharset picks one from the
					// name itself; null leaves the name unchanged.
					String encoding = MailMessage.getCharset(fileName);
					if (encoding != null ) 
						content.setFileName(new String(bytes,Charset.forName(encoding)));
					else
						content.setFileName(fileName);
				}
			}
			else
				content.setFileName(MimeUtility.decodeText(fileName)); 	
		} catch (Throwable t) {
			Core.logger.error("Ошибка декодирования имени вложения: ",t);
		}
	}
	
	MailAttachment() {
		// Registers the functions and both property lists on this instance; read-only names get
		// READONLY, so scripts cannot change them.
		this.defineFunctionProperties (MailAttachmentFunction.availJSFunctionsNames, getClass(), 0); 
		for (String propertyName : MailAttachmentFunction.jsRWProperties)
			this.defineProperty(propertyName, MailAttachment.class, 0);
		for (String propertyName : MailAttachmentFunction.jsROProperties)
			this.defineProperty(propertyName, MailAttachment.class, ScriptableObject.READONLY);
		
		
	}

	@Override
	public String getClassName() {
		return "MailAttachment";
	}


	public MimeBodyPart getContent() {
		return content;
	}

	public void setContent(MimeBodyPart content) {
		this.content = content;
	}


	/**
	 * Returns an empty string when no part exists, but a part without a name still yields null
	 * from getFileName.
	 */
	public String getFileName()        throws MessagingException { return content != null  ? content.getFileName () : ""; } 
	public void   setFileName(String fileName) throws MessagingException { 
		// Creates the part on first use, so a name can be set before any content is loaded.
		if(content == null) { content = new MimeBodyPart();}
		content.setFileName(fileName); 
	}

	static public String strOrEmpty (String str) { 
		return str != null  ? str : "";
	}

	public String getContentID()        		throws MessagingException { return content != null  ?  strOrEmpty(content.getContentID()) : ""; } 
	public void   setContentID(String id) throws MessagingException { 
		if(content == null) { content = new MimeBodyPart(); }
		content.setContentID(id); 
	}

	/**
	 * Compared without regard to case; with no part or no disposition the value is "", so the
	 * attachment counts as neither inline nor attachment.
	 */
	public boolean isInline()      throws Exception {  String disp = getDisposition(); return disp.equalsIgnoreCase(Part.INLINE);     } 
	public boolean isAttachment() throws Exception {  String disp = getDisposition(); return disp.equalsIgnoreCase(Part.ATTACHMENT); } 
	public boolean getIsInline()     throws Exception { return isInline(); }
	public boolean getIsAttachment() throws Exception { return isAttachment(); }

	public String   getDisposition() throws Exception { return content != null  ? strOrEmpty(content.getDisposition ()) : ""; } 
	/**
	 * Ignored when no part exists, unlike the other setters, which create one.
	 */
	public void   setDisposition(String disp) throws Exception {  if(content != null) content.setDisposition(disp);  } 

	public String getContentType ()  throws Exception { return content != null  ? strOrEmpty(content.getContentType ()) : "";    }

	/**
	 * An optional first argument replaces the part's file name; the name then held by the part is
	 * resolved against the mounted file system and that file becomes the content. Fails when
	 * neither the argument nor an earlier name supplies one.
	 */
	static public void loadFromFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		MailAttachment self = (MailAttachment)thisObj;
		if(self.content == null) { self.content = new MimeBodyPart(); }

		if(args.length > 0 && args[0] instanceof String) self.content.setFileName((String) args[0]); 

		String fileName = self.content.getFileName();
		if(fileName != null) {
			try {
				self.content.attachFile(Core.mountfs.resolve(new File(fileName)));
			} catch(Exception e) {
				throw new Exception(String.format ("Ошибка при загрузке вложения из файла \"%s\"", fileName) , e);
			}
		} else {
			throw new Exception("Не указано имя файла вложения");
		}
	}

	/**
	 * The first argument is the target directory and the second optionally renames the part; the
	 * file is written as directory + "\\" + base name.
	 */
	public static void saveToFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		MailAttachment self = (MailAttachment)thisObj;
		if(self.content == null) { throw new Exception("Вложение не существует"); }
		if(args.length > 0 && args[0] instanceof String) {
			if(args.length > 1 && args[1] instanceof String) self.content.setFileName((String) args[1]); 

			String fileName = self.content.getFileName();
			if(fileName != null) {
				String name = baseName(fileName);
				// Example: "C:/tmp/report.pdf " gives "report.pdf"; names that reduce to "", "."
				// or ".." are refused because they name no file inside the directory.
				if (name.isEmpty() || ".".equals(name) || "..".equals(name))
					throw new Exception(String.format("Недопустимое имя файла вложения \"%s\"", fileName));
				try {
					self.content.saveFile(Core.mountfs.resolve(new File(((String)args[0]) + "\\" + name)));
				} catch(Exception e) {
					throw new Exception(String.format("Ошибка при выгрузке вложения в файл \"%s\"", fileName), e);
				}
			} else {
				throw new Exception("Отсутствует имя файла вложения");
			}
		} else {
			throw new Exception("Не указана точка монтирования для выгрузки вложения");
		}
	}

	private static String baseName(String name) {
		// Takes the later of the last '/' and the last '\\', so both separator styles are
		// stripped; with neither, pos is -1 and the whole name is kept.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(pos + 1).trim();
	}

	public void loadFromBinary(BinaryObject binary) throws Exception {
	    // loadFromBytes always leaves a part in place, so setting the disposition afterwards never
	    // meets null.
	    loadFromBytes(binary.toByteArray());
		content.setDisposition(Part.ATTACHMENT);
	}

	void loadFromBytes(byte[] bytes) throws Exception {
		MailAttachment self = this;
		if(self.content == null) { self.content = new MimeBodyPart(); }

		try {
			// Stores the bytes as generic binary under application/octet-stream, replacing any
			// earlier content and type.
			self.content.setContent(bytes, "application/octet-stream");
		} catch(Exception e) { 
			throw new Exception("Ошибка при загрузке вложения", e); 
		}
	}

	public void loadFromBlob(DatasourceField field) throws Exception {
    	if(field == null) throw new InformException("loadFromBlob не указано поле");
    	
		BinaryObject binary = field.getAsBinary();
		assert(binary != null);
		loadFromBinary(binary);
	}

	public void saveToBlob(DatasourceField field) throws Exception {
    	if(field == null) throw new InformException("saveToBlob не указано поле");
    	
        // With no part, the field receives a BinaryObject that was never loaded.
        BinaryObject bin = toBinary();
    	field.setAsBinary(bin);
    }

	public BinaryObject toBinary() throws Exception {
		BinaryObject result = new BinaryObject();
		// getInputStream yields the content after transfer decoding, so the bytes are the file
		// data rather than its MIME encoding.
		if(content != null) result.loadFromStream(content.getInputStream());
		return result;
	}

	public BinaryObject getAsBinary() throws Exception { return toBinary(); }
	
}
