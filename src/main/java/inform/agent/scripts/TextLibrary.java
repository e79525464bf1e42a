/*
 * Publishes a script object named Text with helpers that move data between BinaryObject values,
 * Base64 text and strings in a chosen codepage. It also detects a document's format, extracts its
 * text through TextExtractor, and form-URL-encodes binary or string data. Database fields are
 * accepted only when they hold FILE or BLOB data, which is first turned into a BinaryObject.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.mozilla.javascript.Scriptable;

public class TextLibrary extends SmartScriptableObject {

	private static final String MESSAGE_UNKNOWNDATATYPE = "Передаваемый аргумент должен быть бинарным объектом "
	        + "или полем таблицы с типом Blob или BlobFile";

	/**
	 * Each TextExtractor document format becomes a constant named after its enum value that holds
	 * its type id, the same number determineFormat returns.
	 */
	public TextLibrary(Scriptable scope) {
		this.setParentScope(scope);

		for (TextExtractor.DOCUMENT_FORMAT type : TextExtractor.DOCUMENT_FORMAT.values()) {
			putConstProperty(this, type.name(), type.getTypeId());
		}
	}

	@Override
	public String getClassName() {
		return "Text";
	}

	@FunctionTag
	public String binaryToBase64(Object arg) {
		if (arg instanceof BinaryObject) {
			BinaryObject binObj = (BinaryObject)arg;
			return Base64BinString.Encode(binObj.getInternalBuffer(), binObj.getSize());
		}
		return "";
	}

	@FunctionTag
	public BinaryObject base64ToBinary(Object arg) {
		if (arg instanceof String) {
			return new BinaryObject(Base64BinString.Decode((String)arg));
		}
		return null;
	}

	@FunctionTag
	public String binaryToString(BinaryObject arg, Object codepage) {
		Charset cp = toCharset(codepage);

		// The internal buffer can be longer than the stored data, so decoding is bounded by
		// getSize. For example, a 10-byte value that starts with a BOM decodes 7 bytes from offset
		// 3 as UTF-8.
		int offset = 0;
		byte[] buffer = arg.getInternalBuffer();
		int bufferSize = arg.getSize();

		// A UTF-8 BOM overrides the requested codepage and is skipped
		if (bufferSize >= 3 && Memory.hasBomUtf8(buffer)) {
			offset = 3;
			bufferSize -= 3;
			cp = TaggedWriter.UTF8;
		}

		return new String(buffer, offset, bufferSize, cp);
	}

	/**
	 * A non-string codepage, such as an omitted script argument, selects ANSI. Four spellings of
	 * UTF-16 map to little-endian UTF-16, and any other name goes to Charset.forName, which throws
	 * for unknown or malformed names.
	 */
	private Charset toCharset(Object codepage) {

		if (!(codepage instanceof String))
			return TaggedWriter.ANSI;

		String cp = codepage.toString();
		switch (cp) {
			case "utf16":
			case "utf-16":
			case "UTF16":
			case "UTF-16":
				return TaggedWriter.UTF16LE;
			default:
				return Charset.forName(cp);
		}
	}

	@FunctionTag
	public BinaryObject stringToBinary(Object val, Object codepage) {
		String str = val.toString();
		Charset cp = toCharset(codepage);

		return new BinaryObject(str.getBytes(cp));
	}

	@FunctionTag
	public String transform(String template, Object model) throws Throwable {
		throw new InformException("Метод Text.transform устарел и не поддерживается в этой версии агента");
	}

	/**
	 * Returns null for a null argument or for a FILE or BLOB field with no binary content. Any
	 * other type, including fields of other data types, raises an IOException.
	 */
	private TextExtractor createTextExtractor(Object arg) throws Exception {
		if (arg == null)
			return null;

		if (arg instanceof BinaryObject)
		        return new TextExtractor(((BinaryObject)arg).toByteArray());

		if (arg instanceof DatasourceField) {
			DatasourceField field = (DatasourceField)arg;
			switch (field.getDataType()) {
			case FILE:
			case BLOB:
				BinaryObject binary = field.getAsBinary();
				return (binary == null) ? null
				        : new TextExtractor(binary.toByteArray());
			default:
				break;
			}
		}

		throw new IOException(MESSAGE_UNKNOWNDATATYPE);
	}

	@FunctionTag
	public int determineFormat(Object arg) throws Exception {
		TextExtractor textExtractor = createTextExtractor(arg);
		// Zero stands for either no data or an unrecognised format.
		if (textExtractor == null)
			return 0;

		TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();
		return (format == null) ? 0 : format.getTypeId();
	}

	@FunctionTag
	public String extractText(Object arg) throws Exception {
		TextExtractor textExtractor = createTextExtractor(arg);
		return (textExtractor == null) ? null : textExtractor.extractText();
	}

	@FunctionTag
	public String formUrlEncodedStringOf(Object arg) throws Exception {
		String urlEncodedString = "";
		URLCodec codec = new URLCodec();
		byte[] origBytes;
		byte[] resBytes;

		// Only FILE and BLOB fields are replaced by their binary value. Other fields, empty fields
		// and unsupported arguments reach neither branch below and return an empty string.
		if (arg instanceof DatasourceField) {
			DatasourceField field = (DatasourceField)arg;
			switch (field.getDataType()) {
				case FILE:
				case BLOB:
					arg = field.getAsBinary();
					break;
				default:
					break;
			}
		}

		if (arg instanceof BinaryObject) {
			BinaryObject bo = (BinaryObject)arg;
			// Copying only up to getSize keeps unused buffer capacity out of the result. The
			// encoded bytes are plain ASCII: a space becomes + and byte 0xFF becomes %FF.
			origBytes = Arrays.copyOfRange(bo.getInternalBuffer(), 0, bo.getSize());
			resBytes = codec.encode(origBytes);
			urlEncodedString = new String(resBytes, StandardCharsets.US_ASCII);
		} else if (arg instanceof String) {
			try {
				urlEncodedString = codec.encode((String)arg);
			} catch (EncoderException e) {
				throw new InformException(e.getMessage(), e);
			}
		}

		return urlEncodedString;
	}

}
