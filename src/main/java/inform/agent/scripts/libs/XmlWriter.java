/*
 * Builds an XML document as text for scripts through chained calls that append to one buffer, and
 * writes it with an XML declaration to a file, a blob field or a binary object. begin and end
 * manage nested elements on a name stack, tag writes a leaf element whose name is kept separately,
 * and attr, text, xml and cdata add to whatever element is open. A small state machine shared by
 * these calls records whether the last header is still open, ended with '>' or fully closed, so
 * closing markup is written lazily by the next call. Reading the result closes any pending element
 * and fails if a begun tag is still open.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class XmlWriter extends SmartScriptableObject {

	/**
	 * StateTagHeaderOpen means '<name' is written and attributes may follow; StateTagHeaderClose
	 * means '>' ended the header and content may follow; StateTagClose means nothing is pending.
	 */
	private enum TagState {
		StateTagHeaderOpen, StateTagHeaderClose, StateTagClose
	}

	/**
	 * Names opened by begin, innermost last; its size sets the indentation, and check fails while
	 * it is not empty.
	 */
	private final ArrayDeque<String> beginEndStack = new ArrayDeque<String>();
	/**
	 * Name of the latest leaf written by tag, used to write its closing tag once it holds text.
	 */
	private String tagStack;
	/**
	 * Body only; the XML declaration is added when saving.
	 */
	private final StringBuffer beginEndStrBuff = new StringBuffer();
	private TagState currentState = TagState.StateTagClose;
	/**
	 * True when the element last opened came from begin, false when it came from tag; decides
	 * whether an open header gets '>' or is self-closed.
	 */
	private boolean lastBeginFlag;
	private Charset _defaultCodepage = null;
	/**
	 * When enabled, append adds the byte length of each piece in the default codepage to
	 * _contentSize; text appended before enabling is not counted.
	 */
	private boolean _calculateSize = false;
	private long _contentSize = 0;

	/**
	 * A void name or the script value 'undefined' falls back to WINDOWS-1251; any name other than
	 * that or UTF-8 makes codepageToCp throw.
	 */
	XmlWriter(String codepage) throws Exception {
		if (Strings.isVoid(codepage) || codepage.equalsIgnoreCase("undefined")) {
			codepage = "WINDOWS-1251";
		}
		_defaultCodepage = Charset.forName(codepageToCp(codepage));
	}

	private XmlWriter append(String text) {
		beginEndStrBuff.append(text);
		if (!_calculateSize)
			return this;
		// A zero total means nothing was counted yet, so the declaration's byte length is added
		// once before the first piece.
		if (_contentSize == 0L)
			_contentSize += getHeader(_defaultCodepage.displayName()).getBytes(_defaultCodepage).length;
		_contentSize += text.getBytes(_defaultCodepage).length;
		return this;
	}

	private void tagHeaderOpen(String text) throws Exception {
		closeIfNeeded();
		appendFormatIfNeeded();
		append("<").append(text);
		currentState = TagState.StateTagHeaderOpen;
	}

	/**
	 * Finishes markup left pending by the previous call: a leaf from tag with an open header
	 * becomes '<a/>', and one whose text was written gets '</a>'. An element from begin with an
	 * open header gets only '>' so children can follow. Nothing changes in StateTagClose.
	 */
	private void closeIfNeeded() {
		if (!lastBeginFlag) {
			switch (currentState) {
			case StateTagHeaderOpen: {

				append("/>");
				
				currentState = TagState.StateTagClose;
				break;
			}
			case StateTagHeaderClose: {
				append("</").append(tagStack).append(">");
				currentState = TagState.StateTagClose;
				break;
				}
			}
		}
		if (lastBeginFlag && currentState == TagState.StateTagHeaderOpen) {
				append(">");
				currentState = TagState.StateTagHeaderClose;
		}
		
	}

	private final char TABS[] = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
			' ', ' ', ' ', ' ' };

	/**
	 * Starts each piece except the very first on a new line, indented two spaces per open begin
	 * tag and taken from TABS in chunks of at most twelve: depth 7 gives 14 spaces as 12 then 2.
	 */
	private void appendFormatIfNeeded() throws Exception {
		// format print
		if (beginEndStrBuff.length() <= 0)
			return;
		append("\r\n");
		if (beginEndStack.isEmpty())
			return;
		int c = beginEndStack.size() * 2;
		int l = TABS.length;
		while (c > l) {
			append(String.valueOf(TABS, 0, l));
			c -= l;
		}
		if (c > 0)
			append(String.valueOf(TABS, 0, c));
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter begin(String aTagName) throws Exception {
		if (aTagName.isEmpty())
			throw new InformException("Пустое имя тега");

		String tagName = replaceSpecChar(aTagName);
		// The header is written before the name is pushed, so its indentation uses the parent's
		// depth; end pops first and so indents the closing tag to match.
		tagHeaderOpen(tagName);
		beginEndStack.addLast(tagName);
		lastBeginFlag = true;

		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter end(Object text) throws Exception {
		if (beginEndStack.isEmpty())
			throw new InformException("Нет открытых тегов");

		String lastTag = beginEndStack.pollLast();
		if (text != Undefined.instance && !lastTag.equals(text))
			throw new InformException("Попытка закрытия тега " + (String) text
					+ " при не закрытом теге " + lastTag);

		switch (currentState) {
		// A begin followed at once by end collapses to '<a/>'; an open leaf from tag is
		// self-closed before the begin tag is closed on its own line.
		case StateTagHeaderOpen: {
			if (lastBeginFlag) {
				append("/>");
				currentState = TagState.StateTagClose;
			} else {
				append("/>");
				appendFormatIfNeeded();
				append("</").append(lastTag).append(">");
				currentState = TagState.StateTagClose;
			}
			break;
		}
		// Content was written: after begin and text, the closing tag goes on a new line; after a
		// leaf from tag holding text, the leaf is closed first using its stored name.
		case StateTagHeaderClose: {
			if (lastBeginFlag) {
				appendFormatIfNeeded();
				append("</").append(lastTag).append(">");
				currentState = TagState.StateTagClose;
			} else {
				append("</").append(tagStack).append(">");
				appendFormatIfNeeded();
				append("</").append(lastTag).append(">");
				currentState = TagState.StateTagClose;
			}
			break;
		}
		case StateTagClose: {
			appendFormatIfNeeded();
			append("</").append(lastTag).append(">");
			currentState = TagState.StateTagClose;
			break;
			}
		}

		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter tag(String aTagName, Object aText) throws Exception {
		if (aTagName.isEmpty())
			throw new InformException("Пустое имя тега");

		// Without text the leaf stays open, so attr and text can still be added and a later call
		// closes it; with text it is finished at once, e.g. tag('a','x') writes '<a>x</a>'.
		if (aText == Undefined.instance) {
			String tagName = replaceSpecChar(aTagName);
			tagHeaderOpen(tagName);
			tagStack = tagName;
			lastBeginFlag = false;
		} else {
			String tagName = replaceSpecChar(aTagName);
			tagHeaderOpen(tagName);
			tagStack = tagName;
			lastBeginFlag = false;
			text(ValueCaster.toString(aText));
			closeIfNeeded();
		}
		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter text(String aText) throws Exception {
		String text = replaceSpecChar(aText);
		// Text written right after a header ends that header first, so it becomes the element's
		// content.
		if (currentState == TagState.StateTagHeaderOpen) {
			append(">");
			currentState = TagState.StateTagHeaderClose;
		}
		append(text);
		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter attr(String aAttrName, String aText) throws Exception {
		String attrName = replaceSpecChar(aAttrName);
		String text = replaceSpecChar(aText);
		// Writes ' name="value"' with both escaped; it forms an attribute only when called while a
		// header is open, right after begin or a tag without text.
		append(" ").append(attrName).append("=\"")
				.append(text).append("\"");
		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter xml(Object xmlWrObj) throws Exception {

		// A nested writer is finished and read through getAsString, which throws if it still has
		// begin tags open; its text is then inserted by the String branch.
		if (xmlWrObj instanceof XmlWriter) {
			XmlWriter xmlWr = (XmlWriter) xmlWrObj;
			xmlWr.closeIfNeeded();
			xml(xmlWr.getAsString());
		}

		// Strings are inserted as they are, without escaping.
		if (xmlWrObj instanceof String) {
			if (currentState == TagState.StateTagHeaderOpen) {
				append(">");
				currentState = TagState.StateTagHeaderClose;
			}

			// xml как есть
			append(String.valueOf(xmlWrObj));
		}

		return this;
	}

	@SmartScriptableObject.FunctionTag
	public XmlWriter cdata(Object xmlWrObj) throws Exception {
		String str = null;

		if (xmlWrObj instanceof XmlWriter) {

			XmlWriter xmlWr = (XmlWriter) xmlWrObj;
			xmlWr.closeIfNeeded();
			str = xmlWr.getAsString();
			if (currentState == TagState.StateTagHeaderOpen) {
				append(">");
				currentState = TagState.StateTagHeaderClose;
			}
		}

		// For non-writer values the open header is closed with ">" before the value is converted
		// to a string. For a nested writer this step is done in the branch above.
		if (str == null) {

			if (currentState == TagState.StateTagHeaderOpen) {
				append(">");
				currentState = TagState.StateTagHeaderClose;
			}
			str = ValueCaster.toString(xmlWrObj);
		}

		// Null or void content writes no CDATA section, although the header may already have been
		// ended above.
		if (!Strings.isVoid(str)) {
			appendFormatIfNeeded();
			// Each "]]>" is split across two CDATA sections so the text cannot end the section
			// early; "a]]>b" becomes "a]]]]><![CDATA[>b" and reads back as the same characters.
			str = str.replace("]]>", "]]]]><![CDATA[>");
			append("<![CDATA[").append(str).append("]]>");
		}

		return this;
	}

	@SmartScriptableObject.PropertyTag
	public String getAsString() throws Exception {

		// Ends any pending element and throws if a begin tag is still open; the declaration is not
		// part of the result.
		closeIfNeeded();
		check();

		return beginEndStrBuff.toString();
	}

	@SmartScriptableObject.PropertyTag
	public String getCodepage() {
		return _defaultCodepage.displayName();
	}

	@SmartScriptableObject.PropertyTag
	public long getContentSize() {
		// Throws unless calculateSize is enabled.
		if (!_calculateSize)
			throw new InformException(
					"Режим вычисления размера содержимого не включен!");
		return _contentSize;
	}

	@SmartScriptableObject.PropertyTag
	public boolean getCalculateSize() {
		return _calculateSize;
	}

	public void setCalculateSize(boolean calculateSize) {
		_calculateSize = calculateSize;
	}

	@Override
	@SmartScriptableObject.FunctionTag
	public String toString() {
		// Same result as getAsString, so converting the writer to a string in script also checks
		// for unclosed tags.
		closeIfNeeded();
		check();
		return beginEndStrBuff.toString();
	}

	String getHeader(String codepage) {
		final String HEADER0 = "<?xml version=\"1.0\" encoding=\"";
		final String HEADER1 = "\"?>\r\n";
		return HEADER0 + codepage.toUpperCase() + HEADER1;
	}

	/**
	 * Maps the two accepted names, ignoring case, to Java charset names.
	 */
	static String codepageToCp(String codepage) throws Exception {
		String cp;
		if (codepage.equalsIgnoreCase("WINDOWS-1251")) {
			cp = "Cp1251";
		} else if (codepage.equalsIgnoreCase("UTF-8")) {
			cp = "UTF-8";
		} else {
			throw new Exception("кодировка " + codepage
					+ " не поддерживается");
		}
		return cp;
	}

	byte[] getBytes(String cp) throws Exception {
		return toString().getBytes(cp);
	}

	void saveToStream(OutputStream stream, String codepage) throws Exception {
		// A null codepage uses the writer's own: the Cp1251 charset's display name upper-cased is
		// WINDOWS-1251, which maps back to Cp1251. The declaration names the chosen codepage, and
		// both declaration and body are encoded with it.
		if (codepage == null) {
			codepage = _defaultCodepage.displayName().toUpperCase();
		} else {
			codepage = codepage.toUpperCase();
		}
		String cp = codepageToCp(codepage);
		stream.write(getHeader(codepage).getBytes(cp));
		stream.write(getBytes(cp));
	}

	@SmartScriptableObject.FunctionTag
	public static Object saveToFile(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {

		XmlWriter self = (XmlWriter) thisObj;
		// args[0] is a path resolved through Core.mountfs and args[1] an optional codepage; the
		// file stream is closed even when writing fails.
		String path = (String) args[0];
		String codepage = null;
		if (args.length > 1) {
			codepage = (String) args[1];
		}

		FileOutputStream fs = new FileOutputStream(
				Core.mountfs.resolvePath(path));
		try {
			self.saveToStream(fs, codepage);
		} finally {
			fs.close();
		}
		return Undefined.instance;
	}

	@SmartScriptableObject.FunctionTag
	public static void saveToBlob(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {

		XmlWriter self = (XmlWriter) thisObj;
		// The first argument must be a BlobField or BlobFileField and is assigned as a
		// DatasourceField; any failure while encoding or assigning is rethrown wrapped, keeping
		// the original as cause.
		if (args.length <= 0
				|| (!(args[0] instanceof BlobField) && !(args[0] instanceof BlobFileField)))
			throw new Exception("Параметр не является полем Blob");

		String codepage = null;
		if (args.length > 1) {
			codepage = (String) args[1];
		}

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {

			self.saveToStream(bs, codepage);

			byte[] content = bs.toByteArray();

			BinaryObject binary = new BinaryObject(content);

			DatasourceField field = (DatasourceField) args[0];
			field.assign(binary);

		} catch (Exception e) {
			throw new Exception("Ошибка при выгрузке вложения в blob", e);
		} finally {
			bs.close();
		}
	}

	@SmartScriptableObject.FunctionTag
	public static Object toBinary(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {

		XmlWriter self = (XmlWriter) thisObj;
		// Optional args[0] selects the codepage; the returned object holds the declaration and
		// body bytes.
		String codepage = null;
		if (args.length > 0)
			codepage = (String) args[0];

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			self.saveToStream(bs, codepage);
			byte[] content = bs.toByteArray();
			BinaryObject blob = new BinaryObject(content);

			return blob;
		} finally {
			bs.close();
		}
	}

	private void check() {
		// Reports the innermost unclosed tag.
		if (!beginEndStack.isEmpty())
			throw new InformException("Обнаружен не закрытый тег "
					+ beginEndStack.peekLast());
	}

	/**
	 * Escapes &, <, > and the double quote; every other character, apostrophe included, passes
	 * unchanged. Applied to tag and attribute names as well as values.
	 */
	private String replaceSpecChar(String text) {
		StringBuilder tmp = new StringBuilder();

		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				tmp.append("&amp;");
				break;
			case '<':
				tmp.append("&lt;");
				break;
			case '>':
				tmp.append("&gt;");
				break;
			case '"':
				tmp.append("&quot;");
				break;
			default:
				tmp.append(c);
			}
		}
		return tmp.toString();
	}
}
