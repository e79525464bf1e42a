/*
 * Exposes a servlet response to scripts as a "Response" object bound to a RequestTask. Scripts set
 * headers through the nested headers object, write text or binary data, set status and charset,
 * and redirect. Each header assignment goes straight to the servlet response, and the last
 * Content-Type is remembered so that text writes can be HTML-escaped. Text is encoded with the
 * charset field cs, which is rebuilt whenever the charset changes. The write methods do nothing
 * once requestTask.needResponse is false.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.web.utils.HtmlUtils;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

class RequestTaskResponse extends SmartScriptableObject {

	private final RequestTask requestTask;

	/**
	 * Each script assignment to a header property sets the servlet header, with null passed on as
	 * null, and then stores the property; the Content-Type value is also kept for
	 * internalWriteText.
	 */
	class Headers extends ScriptableObject {
		private String contentType;

		@Override
		public void put(String name, Scriptable start, Object value) {
			if ("Content-Type".equalsIgnoreCase(name)) {
				contentType = null == value ? null : value.toString();
			}
			rs.setHeader(name, null == value ? null : value.toString());
			super.put(name, start, value);
		}

		@Override
		public String getClassName() {
			return "Headers";
		}
	}

	private final Headers headers = new Headers();
	private final HttpServletResponse rs;
	/**
	 * Encoder for all text output; it must match the response's character encoding, so setCharset
	 * rebuilds it.
	 */
	private Charset cs;
	/**
	 * Empty until the first text write and a single space after it, so consecutive writes come out
	 * space-separated.
	 */
	private String delimiter = "";
	/**
	 * Cached web root for the location property; null means not yet computed.
	 */
	private String location;

	private static final String space = " ";

	/**
	 * headers is a constant property, so scripts can set header fields but cannot replace the
	 * object itself.
	 */
	public RequestTaskResponse(RequestTask requestTask, Scriptable scope) {
		this.requestTask = requestTask;
		setParentScope(scope);
		putConstProperty(this, "headers", headers);
		this.rs = requestTask.resp;
		cs = Charset.forName(rs.getCharacterEncoding());
	}

	/**
	 * The first call writes s unchanged and later calls prefix a space: writing "a" and then "b"
	 * sends "a b". Only the bytes between the buffer's position and its limit are written.
	 */
	private void writeString(String s) throws IOException {
		if (!requestTask.needResponse) { return; }
		if (delimiter.isEmpty()) {
			delimiter = space;
		} else {
			s = delimiter + s;
		}
		ByteBuffer b = cs.encode(s);
		rs.getOutputStream().write(b.array(), b.position(), b.remaining());
	}

	void internalWriteText(String s) throws IOException {
		// Escaping applies when the media type of Content-Type is "text/html", ignoring case and
		// any parameters such as "; charset=UTF-8".
		String ct = headers.contentType;
		if (null != ct && "text/html".equalsIgnoreCase(ct.split(";", 2)[0].trim())) {
			s = HtmlUtils.htmlEnquote(s);
		}
		writeString(s);
	}

	@FunctionTag
	public static Object writeText(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException {
		// Several arguments are joined with single spaces before escaping, so writeText(1, 2)
		// sends "1 2". Zero arguments write nothing and leave the delimiter unchanged.
		RequestTaskResponse self = (RequestTaskResponse)thisObj;
		if (!self.requestTask.needResponse) {
			return Undefined.instance;
		}
		switch (args.length) {
			case 0:
				break;
			case 1:
				self.internalWriteText(ValueCaster.toString(args[0]));
				break;
			default:
				StringBuilder s = null;
				for (Object o : args) {
					if (null == s) {
						s = new StringBuilder();
					} else {
						s.append(' ');
					}
					s.append(ValueCaster.toString(o));
				}
				self.internalWriteText(s.toString());
				break;
		}
		return Undefined.instance;
	}

	@FunctionTag
	public void write(Object o) throws IOException {
		if (!requestTask.needResponse) { return; }
		ServletOutputStream out = rs.getOutputStream();
		// Binary and reader sources are copied raw, with no delimiter or HTML escaping. Readers
		// are drained in 4096-unit chunks until read returns a negative count, and text chunks are
		// encoded with cs.
		if (o instanceof BinaryObject) {
			BinaryObject b = (BinaryObject)o;
			out.write(b.getInternalBuffer(), 0, b.getSize());
		} else if (o instanceof FileSystemLibrary.BinaryReader) {
			FileSystemLibrary.BinaryReader r = (FileSystemLibrary.BinaryReader)o;
			byte[] buffer = new byte[0x1000];
			int l;
			while ((l = r.read(buffer, 0, buffer.length)) >= 0) {
				out.write(buffer, 0, l);
			}
		} else if (o instanceof FileSystemLibrary.TextReader) {
			FileSystemLibrary.TextReader r = (FileSystemLibrary.TextReader)o;
			char[] buffer = new char[0x1000];
			int l;
			while ((l = r.read(buffer, 0, buffer.length)) >= 0) {
				ByteBuffer encoded = cs.encode(new String(buffer, 0, l));
				out.write(encoded.array(), encoded.position(), encoded.remaining());
			}
		} else {
			// Other values go through writeString, so they get the space delimiter but are not
			// HTML-escaped.
			writeString(o.toString());
		}
	}

	@FunctionTag(name = "redirect")
	public void redirect(String to) throws IOException {
		// A path starting with "/" is prefixed with the web root, while redirectRaw sends the
		// target unchanged.
		String r = translateLocation(to);
		rs.sendRedirect(r);
	}

	/**
	 * Normalises the X-Asmo-Web-Root request header: "app/" becomes "/app", a lone "/" becomes "",
	 * and a missing or void header gives "".
	 */
	private String forceGetLocation() {
		String webRoot = requestTask.req.getHeader("X-Asmo-Web-Root");
		if (Strings.isVoid(webRoot)) {
			return "";
		}
		String loc = webRoot;
		if (loc.endsWith("/")) {
			loc = loc.substring(0, webRoot.length() - 1);
		}
		if (loc.isEmpty()) {
			return loc;
		}
		if (!loc.startsWith("/")) {
			loc = '/' + loc;
		}
		return loc;
	}

	@PropertyTag(name = "location")
	public String getLocation() {
		// forceGetLocation never returns null, so the header is read at most once per object.
		if (null == location) {
			location = forceGetLocation();
		}
		return location;
	}

	private String translateLocation(String url) {
		if (url.isEmpty()) { return url; }
		String r = url;
		char firstChar = url.charAt(0);
		if (firstChar == '/') {
			String loc = getLocation();
			if (!loc.isEmpty()) {
				r = loc + url;
			}
		}
		return r;
	}

	@FunctionTag(name = "redirectRaw")
	public void redirectRaw(String to) throws IOException {
		rs.sendRedirect(to);
	}

	@PropertyTag
	public int getStatus() {
		return requestTask.status;
	}

	public void setStatus(int s) {
		// The status is stored on the task as well as on the response, so getStatus reads the
		// task's copy.
		requestTask.status = s;
		rs.setStatus(requestTask.status);
	}

	@PropertyTag
	public String getCharset() {
		return rs.getCharacterEncoding();
	}

	public void setCharset(String v) {
		rs.setCharacterEncoding(v);
		// The encoder is rebuilt from the name the response reports after the change, not from v
		// directly.
		cs = Charset.forName(rs.getCharacterEncoding());
	}

	@Override
	public String getClassName() {
		return "Response";
	}
}
