/*
 * Exposes XML services to scripts: XSD validation that collects every error and warning, a
 * pull-style reader over a StAX stream, creation of an XmlWriter from a string, and
 * canonicalization of a whole document or of a node chosen by XPath. Script inputs of several
 * kinds are turned into a StreamSource by obj2source. All readers made from one document share a
 * single depth-counting stream wrapper. Each reader has a fixed level, and only the reader that
 * owns the stream may read from it. ChildXmlReader.next first skips whatever the previous sibling
 * left unread, and a reader asked for its child tags turns the rest of its element into a tree of
 * XmlDomTag objects.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.collections.ObjectHash;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.scripts.Task;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlLibrary extends SmartScriptableObject {

	/**
	 * Locale handed to the validator so that parser error texts come out in Russian, matching the
	 * library's own messages.
	 */
	final static Locale LOCALE_RU = new Locale("ru");

	/**
	 * Task that the root readers made by createReader register with, so they can be detached again
	 * on close.
	 */
	private final Task task;
	

	public XmlLibrary(Task task) {
		this.task = task;
	}

	/**
	 * Returns null when no error was reported, even if there were warnings; otherwise it returns
	 * an XmlValidateError. adv, when it is a script object, maps a systemId to the schema text
	 * that is imported or included under that id.
	 */
	@FunctionTag
	public static Object validate(final Object xml, final Object xsd, final Object adv) throws Exception {
		
		// The JDK's own factory: xercesImpl on the class path (for odfdom) would be found first and
		// refuses the JAXP access properties set below.
		SchemaFactory sf = SchemaFactory.newDefaultInstance();
		// Empty strings forbid fetching any external DTD or schema, so imports can only be
		// resolved through adv.
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		if ( adv instanceof NativeObject ) {
			// Answers each resolve request by looking up the systemId in adv; a missing key
			// returns null and leaves the request to the factory's own handling.
			sf.setResourceResolver(new LSResourceResolver() {
				final NativeObject advmap = (NativeObject) adv;
				@Override
				public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
					final Object val = advmap.get(systemId);
					if ( val == Undefined.instance )
						return null;
					
					return new LSInput() {

						@Override
						public String getStringData() {
							// Only string values are supplied as schema text; a value of any other
							// type gives null data.
							return val instanceof String ? (String) val : null;
						}

						@Override
						public void setStringData(String stringData) {
						}

						@Override
						public Reader getCharacterStream() {
							return null;
						}

						@Override
						public void setCharacterStream(Reader characterStream) {
						}

						@Override
						public InputStream getByteStream() {
							return null;
						}

						@Override
						public void setByteStream(InputStream byteStream) {
						}

						@Override
						public String getSystemId() {
							return null;
						}

						@Override
						public void setSystemId(String systemId) {
						}

						@Override
						public String getPublicId() {
							return null;
						}

						@Override
						public void setPublicId(String publicId) {
						}

						@Override
						public String getBaseURI() {
							return null;
						}

						@Override
						public void setBaseURI(String baseURI) {
						}

						@Override
						public String getEncoding() {
							return null;
						}

						@Override
						public void setEncoding(String encoding) {
						}

						@Override
						public boolean getCertifiedText() {
							return false;
						}

						@Override
						public void setCertifiedText(boolean certifiedText) {
						}
					};
				}
			});
		}
		// The schema is compiled once per call, after the resolver is set, so that imports met
		// while compiling go through it.
		Schema s = sf.newSchema(obj2source(xsd));
		
		Validator v = s.newValidator();
		// This is a Xerces property name for the message locale; the JDK's built-in validator is
		// based on Xerces and accepts it.
		v.setProperty("http://apache.org/xml/properties/locale", LOCALE_RU);
		v.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		v.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		
		
		// The handler only collects and never rethrows, so validation goes on past the first error
		// and reports all of them at once.
		final List<SAXParseException> errors = new ArrayList<SAXParseException>();
		final List<SAXParseException> warnings = new ArrayList<SAXParseException>();
		v.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) throws SAXException {
				warnings.add(exception);
			}

			@Override
			public void error(SAXParseException exception) throws SAXException {
				errors.add(exception);
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				errors.add(exception);
			}
		});
		// A fatal error can still end validation with an exception; it is logged and kept with the
		// other errors instead of being passed to the script.
		try {
			v.validate(obj2source(xml));
		} catch (SAXParseException e) {
			Core.logger.error(null, e);
			errors.add(e);
		}
		return errors.isEmpty() ? null : new XmlValidateError(errors, warnings);
	}


	/**
	 * Script-facing result of a failed validation, giving a combined message and indexed access to
	 * the raw SAXParseException objects.
	 */
	private static class XmlValidateError extends SmartScriptableObject {

		/**
		 * Caps on how many entries go into the text message; the count properties and the indexed
		 * accessors still cover every entry.
		 */
		static final int MAX_ERRORS_IN_MESSAGE = 100;
		static final int MAX_WARNINGS_IN_MESSAGE = 20;
		
		final List<SAXParseException> errors;
		final List<SAXParseException> warnings;
		/**
		 * Cached text, built on the first getMessage call.
		 */
		String message_;

		XmlValidateError(List<SAXParseException> errors, List<SAXParseException> warnings) {
			this.errors = errors;
			this.warnings = warnings;
		}

		@PropertyTag
		public String getMessage() {
			if (message_ == null ) {
				StringBuilder msg = new StringBuilder();
				// The "errors:" heading is only written when a warnings section follows; with
				// errors alone the message is just the list.
				if (!warnings.isEmpty())
					msg.append("ошибки:\n");
				ex2builder(errors, MAX_ERRORS_IN_MESSAGE, msg);
				if (!warnings.isEmpty()) {
					msg.append("предупреждения:\n");
					ex2builder(warnings, MAX_WARNINGS_IN_MESSAGE, msg);
				}
				message_ = msg.toString().trim();
			}
			return message_;
		}


		/**
		 * Appends one "[line:column] text" line per exception and shortens the list only when
		 * enough entries are left over.
		 */
		static void ex2builder(List<SAXParseException> exs, int max, StringBuilder to) {
			int ec = 0;
			for (SAXParseException e : exs) {
				to.append('[').append(e.getLineNumber()).append(':').append(e.getColumnNumber()).append("] ")
						.append(e.getMessage()).append('\n');
				if (++ec == max) {
					int left = exs.size() - ec;
					// Stops only if more than a tenth of max remain: with max 100 and 105 errors
					// the 5 extra lines are still printed, while with 120 errors it prints 100 and
					// adds "... and 20 more".
					if (left > max / 10) {
						to.append(" ... и ещё ").append(left).append(" шт.");
						break;
					}
				}
			}
		}
		
		@PropertyTag
		public int getErrorCount() {
			return errors.size();
		}
		@FunctionTag
		public Object error(int index) {
			return errors.get(index);
		}
		
		@PropertyTag
		public int getWarningCount() {
			return warnings.size();
		}
		@FunctionTag
		public Object warning(int index) {
			return warnings.get(index);
		}
	}
	
	
	@FunctionTag
	public Object createReader(Object xml) throws Exception {		
		return createReaderImpl(xml, this.task);
	}
	
	/**
	 * Opens the source, moves to the first start element and returns a RootXmlReader positioned on
	 * it. It throws if the stream holds no element.
	 */
	public static Object createReaderImpl(Object xml, Task task) throws Exception {
		XMLInputFactory f = XMLInputFactory.newFactory();
		// Coalescing merges adjacent text and CDATA into one CHARACTERS event, so the readers get
		// each text run in a single piece.
		f.setProperty(javax.xml.stream.XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		f.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader r = null;
		Closeable closeable = null;
		try {
			StreamSource source = obj2source(xml);
			// The raw stream or reader is kept so the wrapper can close it; StAX readers do not
			// close their underlying input.
			closeable = source.getInputStream();
			if ( closeable == null )
				closeable = source.getReader();
			r = new XMLStreamReader(f.createXMLStreamReader(source), closeable);
			// Ownership of the stream has passed to the wrapper, so the finally block must not
			// close it a second time.
			closeable = null;
			while ( r.hasNext() ) {
				if ( r.next() == javax.xml.stream.XMLStreamConstants.START_ELEMENT ) {
					RootXmlReader result = new RootXmlReader(r, task);
					// Cleared so that finally leaves the stream open for the reader being
					// returned.
					r = null;
					return result;
				}
			}
		} finally {
			// Reached on an exception or when no element was found; it releases whatever is still
			// owned here.
			if ( r != null )
				r.close();
			if (closeable != null)
				closeable.close();
		}
	
		throw new InformException("неожиданный конец потока");
	}
	
	/**
	 * Script entry point that builds an XmlWriter from the given string.
	 */
	@FunctionTag
	public static Object createWriter(String str) throws Exception {
		return new XmlWriter(str);
	}
	
	
	/**
	 * Returns the bytes produced by applying the given canonicalization algorithm to the root
	 * element, or to the first node matched by the XPath expression. It returns null when the
	 * expression matches nothing.
	 */
	@FunctionTag
	public BinaryObject canonicalize(Object data, Object algorithmURI, Object expression) throws Exception {
		// Script data is turned into bytes, using UTF-8 where the input is text.
		byte[] value = CryptoUtils.dataAsBytes(data, "UTF-8" );
		if ( value == null )
			throw new IllegalArgumentException("Не задан документ для каноникализации");
		
		String algorithm = algorithmURI == null ? null : algorithmURI.toString();
		if ( algorithm == null || algorithm.isEmpty() )
			throw new IllegalArgumentException("Не задан алгоритм каноникализации");
		
		// Any value that is not a string, undefined included, means "use the document element".
		String expressionValue = expression instanceof String ? (String) expression : null;
		
		Document doc = CryptoUtils.loadDocument(value);
		Node node = expressionValue == null ? doc.getDocumentElement() : findNode(doc, expressionValue);
		if( node == null )
			return null;
		
		// The Apache XML Security library must be initialized once before Transforms can look up
		// algorithm URIs.
		if (!Init.isInitialized()) 
			Init.init();
		
		XMLSignatureInput xmlInput = new XMLSignatureInput(node);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// A single transform is added, so the loop below runs once and writes its output straight
		// into os.
		Transforms transforms = new Transforms(doc);
		transforms.addTransform(algorithm);
		
		final boolean secureValidation = true;
		// secureValidation turns on the library's secure-processing restrictions for the
		// transform.
		for ( int i = 0, cnt =  transforms.getLength(); i != cnt; ++i )
			 transforms.item(i).performTransform(xmlInput, os, secureValidation);
		
		return new BinaryObject(os.toByteArray());
	}

	/**
	 * Wraps each accepted script value as a StreamSource: strings and text fields become a
	 * character reader, while binary objects, blobs and blob files become a byte stream. Script
	 * file readers are adapted as well, and anything else throws.
	 */
	private static StreamSource obj2source(Object o) throws Exception {
		if (o instanceof String) 
			return new StreamSource(new StringReader((String) o));
		if (o instanceof BinaryObject) 
			return new StreamSource(BinaryObject.toInputStream((BinaryObject) o));
		
		// Field types other than string, unicode, blob and file fall out of the switch and end at
		// the final exception.
		if (o instanceof DatasourceField) {
			DatasourceField field = (DatasourceField) o;
			switch (field.getDataType()) {
			case STRING:
			case UNICODE:
				return new StreamSource(new StringReader(field.getAsString()));
			case BLOB:
				return new StreamSource(BinaryObject.toInputStream(((BlobField) field).getAsBinary()));
			case FILE:
				return new StreamSource(((BlobFileField) o).openFileStream());
			default:
			}
		} 
		// Adapts the script text reader as a java.io.Reader. close does nothing, so closing the
		// parser leaves the script's reader open.
		if (o instanceof FileSystemLibrary.TextReader) {
			return new StreamSource(new Reader() {
				final FileSystemLibrary.TextReader reader = (FileSystemLibrary.TextReader) o;
				@Override
				public int read(char[] cbuf, int off, int len) throws IOException {
					return reader.read(cbuf, off, len);
				}
				@Override
				public void close() {
				}
			});
		} 
		// Adapts the script binary reader as an InputStream, again with a close that does nothing.
		if (o instanceof FileSystemLibrary.BinaryReader) {
			return new StreamSource(new InputStream() {
				final byte[] buff_one = new byte[1];
				final FileSystemLibrary.BinaryReader reader = (FileSystemLibrary.BinaryReader) o;
				@Override
				public int read() throws IOException {
					int r;
					// Loops while zero bytes come back, because a single-byte read must either
					// yield a byte or signal end of stream.
					do {
						r =  reader.read(buff_one, 0, 1);
					} while(r==0);
					
					if ( r < 0 )
						return -1;
			
					// Masks the byte to the 0..255 range so that a byte such as 0xFF is not
					// mistaken for the -1 end marker.
					return buff_one[0] & 0xFF;
				}
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return reader.read(b, off, len);
				}
				
				@Override
				public void close() {
				}
			});
		}
		throw new InformException("ожидается строка, бинарный объект, поле источника данных (строка, Blob или Blob File), поток символов или поток байт");
	}

	/**
	 * StAX delegate shared by all readers of one document. It counts element depth and records
	 * which reader may currently read, and closing it also closes the underlying input.
	 */
	private static class XMLStreamReader extends StreamReaderDelegate {

		final Closeable closeable;
		/**
		 * Reader that last took control of the stream; every other reader is refused by
		 * checkOwner.
		 */
		XmlReader owner;
		/**
		 * Current depth: after the root start tag it is 1, after the start of a root child it is
		 * 2, and each end tag takes it down by one.
		 */
		int level;
		
		XMLStreamReader(javax.xml.stream.XMLStreamReader reader, final Closeable closeable) {
			super(reader);
			this.closeable = closeable;
		}

		/**
		 * Every advance must go through this method, the DOM parsing included, or level would
		 * drift from the real position.
		 */
		@Override
		public int next() throws XMLStreamException {
			int event = super.next();
			switch (event) {
			case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
				level += 1;
				break;
			case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
				level -= 1;
				break;
			default:
			}
			return event;
		}

		/**
		 * Stops a parent reader from reading attributes or children after a child reader has moved
		 * the shared stream past its tag.
		 */
		void checkOwner(XmlReader owner) {
			if (this.owner != owner)
				throw new InformException(LC() + " текущий тег принадлежит другому читателю");
		}

		/**
		 * Takes ownership and skips events until the depth equals the owner's level. This throws
		 * away any part of the previous tag that was left unread, and it throws if the stream ends
		 * first.
		 */
		void skipToLevelAndSetOwner(XmlReader owner) throws XMLStreamException {
			this.owner = owner;
			while( this.level != owner.level && hasNext() )
				next();
			if( this.level != owner.level )
				throw new InformException(LC() + " неожиданный конец потока");
		}
		
		/**
		 * Builds the "[line:column]" prefix used in error messages.
		 */
		String LC() {
			Location l = this.getLocation();
			return "["+l.getLineNumber()+":"+l.getColumnNumber()+"]";
		}

		/**
		 * Closes the StAX reader first and then the raw input it does not own; an IOException is
		 * wrapped as an InformException.
		 */
		@Override
		public void close() throws XMLStreamException {
			super.close();
			if ( closeable != null ) {
				try {
					closeable.close();
				} catch (IOException ex) {
					throw InformException.wrap(ex);
				}
			}
		}
	}

	/**
	 * Shared attribute and child-tag lookup for streaming readers and for DOM tags. Subclasses
	 * fill the fields through needAttributes and needTags.
	 */
	private static abstract class TagScriptableObject extends SmartScriptableObject {
		
		static class Attr {
			/**
			 * Orders attributes by local name with String.compareTo, for sorting and binary
			 * search.
			 */
			final static Comparator<Attr> CMP_BY_NAME = new Comparator<TagScriptableObject.Attr>() {
				@Override
				public int compare(Attr o1, Attr o2) {
					return o1.name.compareTo(o2.name);
				}
			};

			final String name;
			final String value;
			
			Attr(String name, String value) {
				this.name = name;
				this.value = value;
			}
		}
		
		
		/**
		 * Child tags in document order, plus a hash of the same tags by name that is built on the
		 * first lookup by name.
		 */
		List<XmlDomTag> children;
		ObjectHash<XmlDomTag> childrenhash;
		Attr[] attributes;
		/**
		 * Sorted copy used for lookup by name; attributes itself keeps the order used for lookup
		 * by index.
		 */
		Attr[] attributes_sorted;
		


		/**
		 * Rhino varargs form: args[0] is a name or an index, and an optional args[1] is returned
		 * instead of throwing when the attribute is missing.
		 */
		@FunctionTag
		public static Object attr(Context cx, Scriptable self, Object[] args, Function func) {
			Object v = ((TagScriptableObject) self).attr(args[0]);
			if ( v == Undefined.instance ) {
				if (args.length > 1) {
					return args[1];
				} 
				throw new InformException("атрибут '" + args[0] + "' не найден");
			}
			return v;
		}
		
		/**
		 * Returns the value, or Undefined when the attribute is missing or cannot be read at the
		 * stream's current position.
		 */
		Object attr(Object k) {
			needAttributes();
			// Stays null when the stream is no longer on the start tag, so a streaming reader must
			// read its attributes before its text or children.
			if ( this.attributes == null )
				return Undefined.instance;
			
			// Numbers select by position in attributes, with no range check, so an index out of
			// range throws.
			if ( k instanceof Number) {
				return attributes[((Number)k).intValue()].value;
			}
		
			// Sorted lazily once per tag, then reused by later lookups until reset clears it.
			if ( attributes_sorted == null ) {
				attributes_sorted = attributes.clone();
				Arrays.sort(attributes_sorted, Attr.CMP_BY_NAME);
			}
			
			String name = k.toString();
			Attr key = new Attr(name, null);
			int idx = Arrays.binarySearch(this.attributes_sorted, key, Attr.CMP_BY_NAME);
			if( idx >= 0 ) {
				Attr found = attributes_sorted[idx];
				if( found.name.equals(name) ) {
					return found.value;
				}
			}
			
			return Undefined.instance;
		}
		
		/**
		 * Uses the same lookup as attr, so it is false when the attributes can no longer be read
		 * from the stream.
		 */
		@FunctionTag
		public boolean hasAttr(String obj) {
			Object attr = this.attr(obj);
			return !Undefined.isUndefined(attr);
		}
		
		/**
		 * Unlike attr, this dereferences attributes directly.
		 */
		@FunctionTag
		public Object attrName(int idx) {
			needAttributes();
			return attributes[idx].name;
		}

		@PropertyTag
		public int getAttrCount() {
			needAttributes();
			return attributes == null ? 0 : attributes.length;
		}
		

		abstract void needAttributes();

		
		/**
		 * Reading the count forces needTags, which on a streaming reader consumes the rest of the
		 * element.
		 */
		@PropertyTag
		public int getTagCount() throws XMLStreamException {
			needTags();
			return children == null ? 0 : children.size();
		}

		/**
		 * Same convention as attr: args[1] is an optional default returned when no child has the
		 * name.
		 */
		@FunctionTag
		public static Object tag(Context cx, Scriptable self, Object[] args, Function func) throws XMLStreamException {
			Object v = ((TagScriptableObject) self).tag(args[0]);
			if ( v == Undefined.instance ) {
				if (args.length > 1) {
					return args[1];
				} 
				throw new InformException("тег '" + args[0] + "' не найден");
			}
			return v;
			
		}

		/**
		 * Numeric keys index the child list directly; names go through the lazily built hash of
		 * child tags.
		 */
		Object tag(Object k) throws XMLStreamException {
			needTags();
			if ( k instanceof Number ) {
				return children.get(((Number)k).intValue());
			} 
			// Built from children once and cleared by reset, so the hash always matches the
			// current children.
			if( childrenhash == null ) {
				childrenhash = new ObjectHash<XmlDomTag>();
				for(XmlDomTag t : children) 
					childrenhash.add(t);
			}
			String name = k.toString();
			XmlDomTag found = childrenhash.get(name);
			if ( found != null ) {
				return found;
			}
			
			return Undefined.instance;
		}
		
	
		/**
		 * Must fill children, using an empty list rather than null, before tag() uses it.
		 */
		abstract void needTags() throws XMLStreamException;
	}


	/**
	 * Streaming view of the element the shared stream is positioned on. Its name, attributes, text
	 * and children are read only on demand and cached until reset.
	 */
	private static class XmlReader extends TagScriptableObject {

		final XMLStreamReader reader;
		/**
		 * Depth at which this reader's tags start: 0 for the root reader, and the parent's level
		 * plus one for a child reader.
		 */
		final int level;
		String tag;
		String text;
		/**
		 * One ChildXmlReader per parent, reused by every subReader call.
		 */
		ChildXmlReader subreader;

		XmlReader(XMLStreamReader reader, int level) {
			this.reader = reader;
			this.level = level;
		}

		/**
		 * Clears all cached tag data before moving to the next tag, so nothing from the previous
		 * sibling is returned.
		 */
		void reset() {
			text = null;
			tag = null;
			attributes_sorted = attributes = null;
			children = null;
			childrenhash = null;
		}
		
		/**
		 * Guards every accessor: tag is null until next() has found a start element.
		 */
		void tagneed() {
			if ( tag == null )
				throw new InformException("нет текущего тега");
		}

		@PropertyTag
		public String getTagName() {
			tagneed();
			return tag;
		}
		
		/**
		 * Reads attributes from the stream only while it is still on the start tag. Later calls
		 * keep what was cached or leave attributes null.
		 */
		@Override
		void needAttributes() {
			tagneed();
			reader.checkOwner(this);
			
			int e = reader.getEventType();
			if (e != javax.xml.stream.XMLStreamConstants.ATTRIBUTE && e != javax.xml.stream.XMLStreamConstants.START_ELEMENT)
				return;
			
			if ( this.attributes == null ) {
				attributes = new Attr[reader.getAttributeCount()];
				for (int i = 0; i != attributes.length; ++i) {
					attributes[i] = new Attr(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
			}
		}
		
		/**
		 * Turns the rest of the element into XmlDomTag children and keeps its direct text. When
		 * the text was already read by getTagText, the element is used up and it has no children.
		 */
		@Override
		void needTags() throws XMLStreamException {
			tagneed();
			reader.checkOwner(this);
			// Checked first because getTagText consumes up to the end tag, and parsing then would
			// read into the next sibling.
			if ( children == null && text != null )
				children = Collections.<XmlDomTag>emptyList();
			// After parsing, text is also set, so later getTagText calls return the joined direct
			// text without reading further.
			if ( children == null ) {
				StringBuilder txt = new StringBuilder();
				children = XmlDomTag.parse(reader, txt);
				text = txt.toString();
			}
		}

		/**
		 * Reads only plain text content up to the end tag and caches it. A nested start tag
		 * throws, as does a stream that ends before the end tag.
		 */
		@PropertyTag
		public String getTagText() throws XMLStreamException {
			tagneed();
			
			if (text == null) {
				reader.checkOwner(this);
				assert (reader.getEventType() == javax.xml.stream.XMLStreamConstants.START_ELEMENT);
				StringBuilder tmp = new StringBuilder();
	
				// The wrapper's next() is used so that the end tag brings the shared depth back to
				// this reader's level.
				while (reader.hasNext()) {
					switch (reader.next()) {
					case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
						throw new InformException(reader.LC() + " встретился неожиданный тег '" + reader.getLocalName() + "'")
								.detail("при чтении текстового содержимого тега '" + this.tag + "'");
					case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
						return (text = tmp.toString());
					case javax.xml.stream.XMLStreamConstants.CHARACTERS:
						tmp.append(reader.getText());
						break;
					default:
					}
				}
				throw new InformException("неожиданный конец потока");
			}
			return text;
		}

		/**
		 * Returns a reader for the children of the current tag. Its own next() takes ownership of
		 * the stream from this reader.
		 */
		@FunctionTag
		public Object subReader() {
			tagneed();
			reader.checkOwner(this);
			if (subreader == null) {
				subreader = new ChildXmlReader(reader, level + 1);
			}
			// Reset on every call so a reused child reader does not keep the tag it last read.
			subreader.reset();
			return subreader;
		}
		
		/**
		 * Compares only the local name, as namespaces are ignored throughout these readers.
		 */
		@FunctionTag
		public void checkTag(String expectedTagName) {
			tagneed();
			if ( !tag.equals(expectedTagName) ) {
				throw new InformException(reader.LC() + " неверный тег '"+tag+"', ожидается '"+expectedTagName+"'");
			}
		}

	}

	


	/**
	 * Reader for the children of one element; its next() moves from sibling to sibling at its
	 * level.
	 */
	private static class ChildXmlReader extends XmlReader {

		ChildXmlReader(XMLStreamReader reader, int level) {
			super(reader, level);
		}

		/**
		 * Returns true when positioned on the next child start tag, and false once the parent
		 * element ends. Undefined as the argument means any tag name is accepted.
		 */
		@FunctionTag
		public boolean next(final Object expectedTagName) throws XMLStreamException {

			// компенсация не дочитанных тегов
			if ( reader.level < level )
				return false;
			// With level 1 and the previous child left unread at depth 2, this skips to that
			// child's end tag before looking for the next sibling.
			reader.skipToLevelAndSetOwner(this);
			
			while ( reader.hasNext() ) {
				switch (reader.next()) {
				case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
					reset();
					tag = reader.getLocalName();
					// The tag is already taken here, so a mismatch throws with the stream on the
					// unexpected tag.
					if ( expectedTagName != Undefined.instance ) {
						checkTag(expectedTagName.toString());
					}
					return true;
				case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
					// The parent's end tag takes the depth below level, so any later call returns
					// false through the check above.
					return false;
				default:
				}
			}
			// Running out of events after a tag was read means the document was cut off; with no
			// tag read yet, false is returned.
			if (tag != null)
				throw new InformException("неожиданный конец потока");
			return false;
		}
	}

	/**
	 * Reader for the document element and owner of the shared stream. It is registered with the
	 * task and closed through close().
	 */
	private static class RootXmlReader extends XmlReader implements Closeable {

		private final Task task;

		RootXmlReader(XMLStreamReader reader, Task task) {
			super(reader, 0);
			this.task = task;
			assert (reader.getEventType() == javax.xml.stream.XMLStreamConstants.START_ELEMENT);
			// The root owns the stream from the start so that its attributes and text can be read
			// without calling next().
			reader.owner = this;
			tag = reader.getLocalName();
			// Registers with the task so the stream can be handled with the task's other
			// closeables; close() detaches it again.
			task.registerCloseable(this);
		}

		@Override
		@FunctionTag
		public void close() {
			try {
				reader.close();
				task.detachCloseable(this);
			} catch (XMLStreamException ex) {
				throw InformException.wrap(ex);
			}
		}
	}

	/**
	 * Fully built element: name, attributes sorted by name, direct text and child tags are all
	 * read when it is constructed, so later accessors never touch the stream.
	 */
	private static class XmlDomTag extends TagScriptableObject implements ObjectHash.Entry {

		@Override
		public String key() {
			return tag;
		}
		
		static final Attr[] EMPTY_ATTRS = new Attr[0];
		static final XmlDomTag[] EMPTY_TAGS = new XmlDomTag[0];

		final String tag;
		final String text;

		/**
		 * Must be called on a start element and leaves the stream just after the matching end tag.
		 */
		XmlDomTag(XMLStreamReader reader) throws XMLStreamException {
			if (reader.getEventType() != javax.xml.stream.XMLStreamConstants.START_ELEMENT)
				throw new InformException("нет текущего тега");
			this.tag = reader.getLocalName();

			int attrCount = reader.getAttributeCount();
			if (attrCount > 0) {
				attributes = new Attr[attrCount];
				for (int i = 0; i < attrCount; i++) {
					attributes[i] = new Attr(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
				// Sorted here, so numeric attr and attrName indices follow name order instead of
				// document order.
				Arrays.sort(attributes, Attr.CMP_BY_NAME);
			} else {
				attributes = EMPTY_ATTRS;
			}
			StringBuilder txt = new StringBuilder();
			this.children = parse(reader, txt);
			this.text = txt.toString();			
		}
		
		/**
		 * Reads events until the end tag of the current element. It adds each child as an
		 * XmlDomTag and appends the direct text to text.
		 */
		static List<XmlDomTag> parse(XMLStreamReader reader, StringBuilder text) throws XMLStreamException {
			List<XmlDomTag> ch = null;
			boolean run = true; 
			while (run && reader.hasNext()) {
				switch (reader.next()) {
				case javax.xml.stream.XMLStreamConstants.START_ELEMENT:
					if ( ch == null )
						ch = new ArrayList<XmlDomTag>();
					// The constructor consumes the child's whole subtree, end tag included, so
					// this loop only ever sees its own element's end tag.
					ch.add(new XmlDomTag(reader));
					break;
				case javax.xml.stream.XMLStreamConstants.END_ELEMENT:
					// Ends the loop after this one end tag, leaving the stream positioned just
					// past it.
					run = false;
					break;
				case javax.xml.stream.XMLStreamConstants.CHARACTERS:
					text.append(reader.getText());
					break;
				default:
				}
			}
			// An empty list stands for "no children" so callers never get null.
			return ch == null ? Collections.<XmlDomTag>emptyList() : ch; 
		}


		/**
		 * Both are no-ops because the constructor already filled attributes and children.
		 */
		@Override
		void needAttributes() {}		

		@Override
		void needTags() {}		

		@PropertyTag
		public String getTagName() {
			return tag;
		}

		@PropertyTag
		public String getTagText() {
			return text;
		}

		@FunctionTag
		public void checkTag(String expectedTagName) {
			if ( !tag.equals(expectedTagName) ) {
				throw new InformException("неверный тег '"+tag+"', ожидается '"+expectedTagName+"'");
			}
		}

	}
	
	
	
	 /**
	  * Evaluates the XPath with every namespace declared in the document bound to its prefix, and
	  * returns the first matching node in document order or null.
	  */
	 private Node findNode(Document doc, String expression) throws XPathExpressionException {
		 
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// With false the whole element tree is scanned, so prefixes declared on any element can be
		// used in the expression.
		xpath.setNamespaceContext( new UniversalNamespaceContext(doc, false) );
		XPathExpression expr = xpath.compile(expression);
		NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		if ( nodes == null || nodes.getLength() == 0 )
			return null;
		
		return nodes.item(0);
	}	
	
	 /**
	  * Namespace mapping built from the xmlns attributes of a document. A later declaration of the
	  * same prefix or URI replaces the earlier one.
	  */
	 private static class UniversalNamespaceContext implements NamespaceContext {

		private static final String DEFAULT_NS = "DEFAULT";
		/**
		 * Maps kept in both directions for prefix lookup and URI lookup; the default namespace is
		 * stored under the key DEFAULT.
		 */
		private Map<String, String> prefix2Uri = new HashMap<String, String>();
		private Map<String, String> uri2Prefix = new HashMap<String, String>();

		public UniversalNamespaceContext(Document document, boolean toplevelOnly) {
			// examineNode starts at the document element, so comments or processing instructions
			// before the root are not examined.
			examineNode(document.getDocumentElement(), toplevelOnly);
		}

		/**
		 * Records namespace declarations on this element and, unless attributesOnly is set,
		 * recurses into child elements, skipping text and other node types.
		 */
		private void examineNode(Node node, boolean attributesOnly) {
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				storeAttribute((org.w3c.dom.Attr) attribute);
			}

			if (!attributesOnly) {
				NodeList chields = node.getChildNodes();
				for (int i = 0; i < chields.getLength(); i++) {
					Node chield = chields.item(i);
					if (chield.getNodeType() == Node.ELEMENT_NODE)
						examineNode(chield, false);
				}
			}
		}

		private void storeAttribute(org.w3c.dom.Attr attribute) {
			// examine the attributes in namespace xmlns
			if (attribute.getNamespaceURI() != null && attribute.getNamespaceURI().equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				// Default namespace xmlns="uri goes here"
				if (attribute.getNodeName().equals(XMLConstants.XMLNS_ATTRIBUTE)) {
					// The bare xmlns attribute declares the default namespace, which is stored
					// under DEFAULT.
					putInCache(DEFAULT_NS, attribute.getNodeValue());
				} else { // Here comes the prefix definitions
					putInCache(attribute.getLocalName(), attribute.getNodeValue());
				}
			}
		}

		/**
		 * Stores both directions at once, so the two maps are always updated together.
		 */
		private void putInCache(String prefix, String uri) {
		
			prefix2Uri.put(prefix, uri);
			uri2Prefix.put(uri, prefix);
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// A null or empty prefix asks for the default namespace.
			return (prefix == null || prefix.equals("")) ? prefix2Uri.get(DEFAULT_NS) : prefix2Uri.get(prefix);
		}

		@Override
		public String getPrefix(String namespaceURI) {
			return uri2Prefix.get(namespaceURI);
		}

		@Override
		public Iterator getPrefixes(String namespaceURI) {
			
			return null;
		}
	}

}
